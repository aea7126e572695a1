/**
 * Shared static theme values: a three-colour palette, font size and line height.
 */
public final class Theme {

    public static int[] palette = {0xFFFFFF, 0x3AC6A1, 0x2EFFA9};
    public static int fontSize = 11;
    public static int lineHeight = 11;

}
