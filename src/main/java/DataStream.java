/**
 * Big-endian reader over the whole of a resource held in memory. Reads throw only unchecked
 * exceptions: reading past the end throws ArrayIndexOutOfBoundsException.
 */
public final class DataStream {
    private byte[] data;
    private int pos;

    public DataStream(byte[] data) {
        this.data = data;
    }

    public final int read() {
        return data[pos++] & 0xFF;
    }

    public final int read(byte[] buffer) {
        return read(buffer, 0, buffer.length);
    }

    public final int read(byte[] buffer, int offset, int length) {
        System.arraycopy(data, pos, buffer, offset, length);
        pos += length;
        return length;
    }

    public final void readFully(byte[] buffer) {
        read(buffer, 0, buffer.length);
    }

    public final byte readByte() {
        return data[pos++];
    }

    public final boolean readBoolean() {
        return data[pos++] != 0;
    }

    public final short readShort() {
        return (short) (read() << 8 | read());
    }

    public final int readInt() {
        return read() << 24 | read() << 16 | read() << 8 | read();
    }

    /**
     * An unsigned 16-bit byte count followed by UTF-8 bytes.
     */
    public final String readString() {
        int length = readShort() & 0xFFFF;
        pos += length;
        try {
            return new String(data, pos - length, length, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return new String(data, pos - length, length);
        }
    }

    public final void skip(int count) {
        pos += count;
    }

    /**
     * Moves to an absolute offset from the start of the resource.
     */
    public final void seek(int offset) {
        pos = offset;
    }

    public final boolean atEnd() {
        return pos >= data.length;
    }

    public final void close() {
        data = null;
    }
}
