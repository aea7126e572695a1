import javax.microedition.lcdui.Image;

public final class PaintableImage {
	Image image;
	boolean loaded;

	protected PaintableImage(Image image) {
		this.image = image;
	}

	/**
	 * Returns null until loaded is set to true.
	 */
	public final Painter createPainter() {
		if (!loaded) {
			return null;
		}
		return new Painter(this);
	}
}
