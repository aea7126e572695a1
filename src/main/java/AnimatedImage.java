import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * One animation of a FrameSet, played frame by frame. The animation's refs are read from the set
 * when used, so one may be opened before the set is loaded. The top 4 bits of a ref hold how many
 * extra ticks its frame is shown.
 */
public final class AnimatedImage {
    private FrameSet set;
    public int boundsIndex;
    private boolean looping;
    private boolean backward;
    private boolean paused;
    private boolean finished;
    private int frame;
    private int ticks;

    public AnimatedImage(FrameSet set, int anim, boolean loop) {
        this.set = set;
        this.boundsIndex = anim;
        this.looping = loop;
    }

    public final short[] getBounds() {
        return set.bounds[boundsIndex];
    }

    public final int frameCount() {
        short[] refs = set.frameRefs[boundsIndex];
        return refs == null ? 0 : refs.length;
    }

    public final void setLooping(boolean looping) {
        this.looping = looping;
    }

    public final void playForward() {
        backward = false;
    }

    public final void playBackward() {
        backward = true;
    }

    /**
     * Also restarts the frame's time and clears the end of a non-looping run.
     */
    public final void setFrame(int frame) {
        this.frame = frame;
        ticks = 0;
        finished = false;
    }

    public final int frameIndex() {
        return frame;
    }

    /**
     * True once a non-looping animation has shown its last frame for its full time.
     */
    public final boolean isFinished() {
        return finished;
    }

    public final void pause() {
        paused = true;
    }

    public final void resume() {
        paused = false;
    }

    public final void nextFrame() {
        int count = frameCount();
        if (paused || finished || count == 0) {
            return;
        }
        if (frame >= count) {
            frame = count - 1;
        }
        if (++ticks <= (set.frameRefs[boundsIndex][frame] >> 12 & 0xF)) {
            return;
        }
        ticks = 0;
        int next = backward ? frame - 1 : frame + 1;
        if (next < 0 || next >= count) {
            if (!looping) {
                finished = true;
                return;
            }
            next = backward ? count - 1 : 0;
        }
        frame = next;
    }

    /**
     * Draws the current frame's parts at (x, y). Part x offsets are stored times 4. Transform 1
     * mirrors the frame horizontally inside its own bounds.
     */
    public final void draw(Painter painter, int x, int y, int transform) {
        short[] refs = set.frameRefs[boundsIndex];
        if (refs == null || refs.length == 0) {
            return;
        }
        short[] parts = set.partData[refs[frame < refs.length ? frame : refs.length - 1] & 0xfff];
        if (parts == null) {
            return;
        }
        short[] bounds = set.bounds[boundsIndex];
        for (int p = 0; p < parts.length; p += 3) {
            PaintableImage image = set.bank.images[parts[p]];
            if (image == null) {
                continue;
            }
            int partX = parts[p + 1] >> 2;
            int width = image.image.getWidth();
            if (transform == 1) {
                painter.drawImageRegion(image, 0, 0, width, image.image.getHeight(), Sprite.TRANS_MIRROR,
                        x + bounds[0] + bounds[2] - partX - width, y + parts[p + 2], Graphics.TOP | Graphics.LEFT);
            } else {
                painter.drawImage(image, x + partX, y + parts[p + 2], Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
