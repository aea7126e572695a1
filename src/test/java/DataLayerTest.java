import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * The data layer on the shipped resources: the sprite set and image bank, /lang's links as the
 * intro opens them, and the bitmap font's widths and glyphs; and the image bank's passes on a
 * small bank of the test's own.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the link test ends the MIDlet, so it runs last
public class DataLayerTest {

    @BeforeClass
    public static void start() {
        Emulator.startToIntro();
    }

    /** A mutable image through GameUtil, filled black, and its painter. */
    private static Object[] blackImage(int w, int h) {
        Object image = Emulator.call("GameUtil", "createImage", w, h);
        Object painter = Emulator.call(image, "createPainter");
        Emulator.call(painter, "setColor", 0);
        Emulator.call(painter, "fillRect", 0, 0, w, h);
        return new Object[] {image, painter};
    }

    private static int[] pixels(Object image, int w, int h) {
        int[] rgb = new int[w * h];
        Emulator.call(Emulator.field(image, "image"), "getRGB", rgb, 0, w, 0, 0, w, h);
        return rgb;
    }

    private static int[] drawAnimation(Object set, int id, int transform) {
        Object[] target = blackImage(16, 16);
        Emulator.call(Emulator.call(set, "openFrame", id, true), "draw", target[1], 8, 8, transform);
        return pixels(target[0], 16, 16);
    }

    @Test
    public void animationsOfTheSpriteSetLoadWithBoundsAndBankImages() {
        Object set = Emulator.create("FrameSet", "sprites");
        Emulator.call(set, "loadHeader");
        assertTrue(((Integer) Emulator.call(set, "frameCount")) > 618);
        Object hero = Emulator.call(set, "openFrame", 4, true);      // hero 0 facing right
        Object enemy = Emulator.call(set, "openFrame", 95, true);
        Object door = Emulator.call(set, "openFrame", 298, true);
        Emulator.call(set, "load");
        Emulator.waitUntil("bank images", () -> (Boolean) Emulator.call(set, "computeBounds"));

        assertArrayEquals(new short[] {-6, -6, 6, 6}, (short[]) Emulator.call(hero, "getBounds"));
        assertArrayEquals(new short[] {-8, -8, 8, 8}, (short[]) Emulator.call(door, "getBounds"));
        assertTrue((Integer) Emulator.call(enemy, "frameCount") >= 1);

        // Drawn at a tile centre (8, 8): the body fills the bounds, the facing mark on the right side;
        // mirrored (transform 1), on the left.
        int[] plain = drawAnimation(set, 4, 0);
        int[] mirrored = drawAnimation(set, 4, 1);
        assertEquals(0xFF000000, plain[0]);
        assertEquals(0xFF000000, plain[15 * 16 + 15]);
        int body = plain[8 * 16 + 6];
        assertNotEquals(0xFF000000, body);
        assertNotEquals(body, plain[7 * 16 + 11]);
        assertEquals(plain[7 * 16 + 11], mirrored[7 * 16 + 4]);
        assertEquals(body, mirrored[7 * 16 + 11]);

        // Heroes, enemies and doors can be told apart by colour.
        int enemyBody = drawAnimation(set, 95, 0)[8 * 16 + 6];
        int doorBody = drawAnimation(set, 298, 0)[8 * 16 + 1];
        assertNotEquals(0xFF000000, doorBody);
        assertNotEquals(body, enemyBody);
        assertNotEquals(body, doorBody);
        assertNotEquals(enemyBody, doorBody);

        // A region away from the image's origin is cut at its source offset, plain and mirrored.
        Object[] sheet = blackImage(16, 8);
        Emulator.call(sheet[1], "setColor", 0xFFFFFF);
        Emulator.call(sheet[1], "fillRect", 8, 0, 8, 8);
        for (int transform : new int[] {0, 2}) {
            Object[] target = blackImage(8, 8);
            Emulator.call(target[1], "drawImageRegion", sheet[0], 8, 0, 8, 8, transform, 0, 0, 20);
            assertEquals(0xFFFFFFFF, pixels(target[0], 8, 8)[0]);
        }
    }

    /**
     * A bank of four images in one data file: 2x1, an empty one (width 0), 1x1 and 1x1. Requests
     * complete a pass, also with an empty image among them and with a request below the last image
     * decoded coming in mid-pass.
     */
    @Test
    public void imageBankPassesEndWithEmptyImagesAndLateRequests() throws Exception {
        File dir = new File(DataLayerTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1);                                       // index: flags 1, count, count + 1 offsets
        out.writeShort(4);
        for (int offset : new int[] {0, 8, 10, 17, 24}) {
            out.writeInt(offset);
        }
        write(new File(dir, "tbi"), bytes);
        out.writeShort(1);                                     // palettes: one of one ARGB colour
        out.writeShort(4);
        out.writeInt(0xFFFF0000);
        write(new File(dir, "tbp"), bytes);
        for (int[] image : new int[][] {{2, 1, 0, 0, 0}, {0}, {1, 1, 0, 0}, {1, 1, 0, 0}}) {
            for (int i = 0; i < image.length; i++) {          // width, height, palette, pixels
                if (i < 3) {
                    out.writeShort(image[i]);
                } else {
                    out.writeByte(image[i]);
                }
            }
        }
        write(new File(dir, "tbd0"), bytes);

        ImageDatLoader bank = new ImageDatLoader("tbi", "tbp", "tbd");
        bank.open();
        bank.requestImage(1);
        bank.requestImage(2);
        assertTrue(updated(bank));
        assertNotNull(bank.images[2]);

        bank.reset();
        bank.setBatchSize(2);
        bank.requestImage(2);
        bank.requestImage(3);
        assertFalse(bank.update());                            // one image a call: 2 is done
        bank.requestImage(0);
        assertTrue(updated(bank));
        assertNotNull(bank.images[0]);
    }

    private static void write(File file, ByteArrayOutputStream bytes) throws Exception {
        file.deleteOnExit();
        Files.write(file.toPath(), bytes.toByteArray());
        bytes.reset();
    }

    private static boolean updated(ImageDatLoader bank) {
        for (int i = 0; i < 5; i++) {
            if (bank.update()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void langLinksResolveThroughTheApplicationPropertiesAndReachOpenUrl() throws Exception {
        String portal = null;
        for (String line : Files.readAllLines(Paths.get("app.jad"))) {
            if (line.startsWith("PortalURL:")) {
                portal = line.substring("PortalURL:".length()).trim();
            }
        }
        assertEquals("en", ((String[]) Emulator.get("AppConfig.languages"))[0]);
        assertEquals(portal, Emulator.get("AppConfig.portalUrl"));
        // "jad:PortalURL|prefix" gives the prefix, "&url=" and the property's value encoded.
        assertEquals("http://portal.example/visit&url=" + portal.replace(":", "%3a").replace("/", "%2f"),
                Emulator.get("AppConfig.visitUrl"));

        // '#' in the intro hands the portal link to the platform (recorded here) and ends the MIDlet.
        MicroEmulator real = MIDletBridge.getMicroEmulator();
        List<String> requests = new ArrayList<>();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        requests.add((String) args[0]);
                        return false;
                    }
                    return method.invoke(real, args);
                }));
        try {
            Emulator.sleep(400);
            Emulator.press('#');
            Emulator.waitUntil("platform request", () -> !requests.isEmpty());
        } finally {
            MIDletBridge.setMicroEmulator(real);
        }
        assertEquals(portal, requests.get(0));
        Emulator.waitUntil("MIDlet ended",
                () -> !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GameMidlet"));
    }

    @Test
    public void bitmapFontMeasuresByTheFileAdvanceAndDrawsGlyphs() throws Exception {
        // The advance of font slot 0 for 'H', read from the font file as BitmapFont lays it out.
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/com.yi.qu.font.res"));
        in.readInt();
        for (int table = 0; table < 3; table++) {
            in.skipBytes(in.readInt());
        }
        char[] codes = new char[in.readInt()];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = in.readChar();
        }
        byte[][] records = new byte[in.readInt()][];
        for (int i = 0; i < records.length; i++) {
            for (int t = in.readInt(); t > 0; t--) {       // the last type read stands for the char
                in.readFully(records[i] = new byte[in.readInt()]);
            }
        }
        for (int i = in.readInt(); i > 0; i--) {
            in.readInt();
        }
        in.readInt();
        in.readInt();
        int advanceOffset = in.readInt();
        int advance = records[new String(codes).indexOf('H')][advanceOffset];

        assertEquals(5 * advance, Emulator.call("TextFont", "measureString", 0, "HHHHH"));
        int width = (Integer) Emulator.call("TextFont", "measureString", 0, "Hi!");
        assertTrue(width > 2 * advance && width <= 3 * advance);

        // Drawn through TextFont's painter onto an image: glyph pixels in the measured width only.
        Object[] target = blackImage(40, 16);
        synchronized (Emulator.get("GameCanvas.instance")) {        // paint is not drawing meanwhile
            Object screenPainter = Emulator.get("GameUtil.painter");
            Emulator.set("GameUtil", "painter", target[1]);
            try {
                Emulator.call("TextFont", "drawString", 0, "Hi!", 4, 4, 20);
            } finally {
                Emulator.set("GameUtil", "painter", screenPainter);
            }
        }
        int[] rgb = pixels(target[0], 40, 16);
        int inside = 0, outside = 0;
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 40; x++) {
                if (rgb[y * 40 + x] != 0xFF000000) {
                    if (x >= 4 && x < 4 + width) {
                        inside++;
                    } else {
                        outside++;
                    }
                }
            }
        }
        assertTrue(inside > 10);
        assertEquals(0, outside);

        // Each text font id measures with its own font, here for a character the bitmap font lacks.
        Font[] fonts = (Font[]) Emulator.get("GameUtil.fonts");
        Font font1 = fonts[1];
        fonts[1] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        try {
            assertEquals(fonts[1].charWidth('\u00c9'), Emulator.call("TextFont", "measureChar", 1, '\u00c9'));
        } finally {
            fonts[1] = font1;
        }

        // The intro's bottom line shows text in the font colour.
        int colour = ((int[]) Emulator.get("GameUtil.fontColors"))[0] | 0xFF000000;
        BufferedImage screen = Emulator.screen();
        int textPixels = 0;
        for (int y = screen.getHeight() - 16; y < screen.getHeight(); y++) {
            for (int x = 0; x < screen.getWidth(); x++) {
                textPixels += (screen.getRGB(x, y) | 0xFF000000) == colour ? 1 : 0;
            }
        }
        assertTrue(textPixels > 20);
    }
}
