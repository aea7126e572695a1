import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtil {
    public static Graphics graphics;
    public static Painter painter;
    /**
     * Per text font id: the platform font that BitmapFont measures and draws with, and its colour.
     */
    public static Font[] fonts;
    public static int[] fontColors;

    /**
     * Runs once on the game thread before the game screen exists.
     */
    public static void init() {
        painter = new Painter();
        fonts = new Font[Theme.palette.length];
        for (int i = 0; i < fonts.length; i++) {
            fonts[i] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        fontColors = Theme.palette;
    }

    public static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    public static Painter getPainter() {
        return painter;
    }

    public static DataStream openStream(String path) {
        return ChunkLoader.open(path);
    }

    /**
     * A mutable image that can be painted on through createPainter. It starts black (a new mutable
     * image is white), so what nothing draws on it shows as the screen round the map.
     */
    public static PaintableImage createImage(int width, int height) {
        Image blank = Image.createImage(width, height);
        blank.getGraphics().fillRect(0, 0, width, height);
        PaintableImage image = new PaintableImage(blank);
        image.mutable = true;
        return image;
    }
}
