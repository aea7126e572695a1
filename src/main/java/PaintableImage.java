import javax.microedition.lcdui.Image;

public final class PaintableImage {
	Image image;
	boolean mutable;

	protected PaintableImage(Image image) {
		this.image = image;
	}

	/**
	 * Returns null until mutable is set to true.
	 */
	public final Painter createPainter() {
		if (!mutable) {
			return null;
		}
		return new Painter(this);
	}
}
