import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ChunkLoader {

    /**
     * Reads the whole resource into a DataStream; null when the resource is missing or unreadable.
     */
    public static DataStream open(String path) {
        InputStream in = ChunkLoader.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            in.close();
            return new DataStream(out.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static PaintableImage createImage(byte[] data, int offset, int length) {
        return new PaintableImage(Image.createImage(data, offset, length));
    }

    public static PaintableImage createRgbImage(int[] pixels, int width, int height) {
        return new PaintableImage(Image.createRGBImage(pixels, width, height, true));
    }

    /**
     * Reads one image record: an unsigned byte count n, then n times a 32-bit length and that many
     * bytes of an encoded image. The images fill dest from index, and slots[index] gets n.
     */
    public static void readImages(DataStream stream, PaintableImage[] dest, byte[] slots, int index, int mode) {
        int count = stream.readByte() & 0xFF;
        for (int i = 0; i < count; i++) {
            byte[] bytes = new byte[stream.readInt()];
            stream.readFully(bytes);
            dest[index + i] = createImage(bytes, 0, bytes.length);
        }
        slots[index] = (byte) count;
    }
}
