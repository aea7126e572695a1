/*
 * Wraps an LCDUI Graphics taken either from a mutable image or assigned from outside, as
 * GameCanvas.paint does for GameUtil.painter. drawImageRegion draws untransformed regions by
 * clipping the whole image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class Painter {
	Graphics graphics;

	protected Painter() {
	}

	protected Painter(PaintableImage image) {
		this.graphics = image.image.getGraphics();
	}

	public final void drawImage(PaintableImage image, int x, int y, int anchor) {
		graphics.drawImage(image.image, x, y, anchor);
	}

	public final void drawImageRegion(PaintableImage image, int srcX,
			int srcY, int width, int height, int transform, int x, int y,
			int anchor) {
		// Anchors are resolved by hand here. Clipping then shows only the width x height region at
		// srcX, srcY. HCENTER with width 20 at x 50 gives a left edge of 40.
		if (transform == Sprite.TRANS_NONE) {
			if ((anchor & Graphics.HCENTER) != 0) {
				x -= width / 2;
			} else if ((anchor & Graphics.RIGHT) != 0) {
				x -= width;
			}
			if ((anchor & Graphics.VCENTER) != 0) {
				y -= height / 2;
			} else if ((anchor & Graphics.BOTTOM) != 0) {
				y -= height;
			}
			int clipY = y;
			int clipX = x;
			int clipH = height;
			int clipW = width;
			int offY = srcY;
			int offX = srcX;
			graphics.setClip(clipX, clipY, clipW, clipH);
			// Offsetting by srcX, srcY lines the region up with the clip: srcX 16 at left edge 40
			// draws the image from x 24.
			graphics.drawImage(image.image, clipX - offX, clipY - offY, Graphics.TOP | Graphics.LEFT);
			// The clip is then reset to the full screen, so any clip set before the call is lost.
			graphics.setClip(0, 0, GameCanvas.screenWidth,
					GameCanvas.screenHeight);
			return;
		}
		// Transformed regions go to drawRegion, which applies the anchor itself.
		graphics.drawRegion(image.image, srcX, srcY, width, height, transform, x, y,
				anchor);
	}

	public final void setColor(int color) {
		graphics.setColor(color);
	}

	public final void drawLine(int x1, int y1, int x2, int y2) {
		graphics.drawLine(x1, y1, x2, y2);
	}

	public final void drawRect(int x, int y, int width, int height) {
		graphics.drawRect(x, y, width, height);
	}

	public final void fillRect(int x, int y, int width, int height) {
		graphics.fillRect(x, y, width, height);
	}

	public final void setClip(int x, int y, int width, int height) {
		graphics.setClip(x, y, width, height);
	}
}
