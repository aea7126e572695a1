public final class TextUtil {

    /**
     * A signed 16-bit count followed by that many strings.
     */
    public static String[] readStringList(DataStream stream) {
        String[] list = new String[stream.readShort()];
        for (int i = 0; i < list.length; i++) {
            list[i] = stream.readString();
        }
        return list;
    }

    public static String toRadixString(int value, int radix) {
        return Integer.toString(value, radix);
    }
}
