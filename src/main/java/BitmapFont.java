/*
 * Draws text from prebuilt bitmap glyphs in place of the MIDP platform font, and falls back to the
 * platform font for characters that have no glyph. A static initializer loads every table from one
 * resource. fontIndex turns a Font into a table index, and findCharIndex finds a character's glyph
 * row. The width methods and drawChars then pick the glyph record whose font bit set includes that
 * index. drawChars expands the record's 2-bit pixels into the shared pixelBuffer, draws them with
 * drawRGB and advances the pen by the record's advance.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// MIDP font cache
public final class BitmapFont {
    /**
     * Shared scratch space for decoded pixels, sized by the first int of the resource. It must
     * hold four ints per bitmap byte of the largest glyph record, because drawChars writes four
     * pixels for each byte.
     */
    private static int[] pixelBuffer;
    /**
     * Indexed by the value that fontIndex computes. Its entry is the index used for lineHeights,
     * baselines and the font bit sets inside each glyph record.
     */
    private static byte[] fontIndexMap;
    private static byte[] lineHeights;
    private static byte[] baselines;
    /**
     * Must be sorted ascending for the binary search in findCharIndex. A character's position here
     * is also its row in glyphData and in the two glyph caches.
     */
    private static char[] charCodes;
    private static byte[][][] glyphData;
    private static Image[][] glyphImages;
    private static boolean[][] glyphCached;
    /**
     * Stored with the alpha byte forced on, so that drawChars can compare it with g.getColor()
     * after applying the same OR.
     */
    private static int transparentColor;
    private static int advanceOffset;
    private static int widthOffset;
    private static int heightOffset;
    /**
     * Each shade table maps a 2-bit pixel value to an ARGB int. Entry 0 is 0, which has zero
     * alpha, so drawRGB with alpha processing leaves those pixels undrawn.
     */
    private static int[] shadesDefault = new int[]{0, -10027060, -16757146, -13697111};
    private static int[] shadesWhite = new int[]{0, -1, -16663095, -1};
    private static int[] shadesAlt = new int[]{0, -10030337, -16757146, -13697537};
    static {
        try {
            // Every value is read in a fixed order, so this sequence must match the resource's
            // layout exactly. Each array is preceded by an int giving its length.
            InputStream is = "".getClass().getResourceAsStream("/com.yi.qu.font.res");
            DataInputStream dis = new DataInputStream(is);
            
            int charCount;
            // Initialize pixel buffer
            pixelBuffer = new int[dis.readInt()];
            
            // Read lookup tables
            fontIndexMap = new byte[dis.readInt()];
            dis.readFully(fontIndexMap);
            lineHeights = new byte[dis.readInt()];
            dis.readFully(lineHeights);
            baselines = new byte[dis.readInt()];
            dis.readFully(baselines);
            
            // Read character codes
            charCount = dis.readInt();
            charCodes = new char[charCount];
            for(int i = 0; i < charCodes.length; ++i) {
                charCodes[i] = dis.readChar();
            }
            
            // Read glyph bitmap data
            glyphData = new byte[dis.readInt()][][];
            // The layout is glyphData[charIndex][type][record]. A record holds the advance at
            // advanceOffset, the width at widthOffset and the height at heightOffset, with
            // bitmap bytes after that.
            for(int i = 0; i < glyphData.length; ++i) {
                glyphData[i] = new byte[dis.readInt()][];
                for(int j = 0; j < glyphData[i].length; ++j) {
                    glyphData[i][j] = new byte[dis.readInt()];
                    dis.readFully(glyphData[i][j]);
                }
            }
            
            // Initialize glyph image cache
            glyphCached = new boolean[dis.readInt()][];
            glyphImages = new Image[glyphCached.length][];
            for(int i = 0; i < glyphCached.length; ++i) {
                glyphCached[i] = new boolean[dis.readInt()];
                glyphImages[i] = new Image[glyphCached[i].length];
            }
            
            // Read metrics
            transparentColor = dis.readInt() | 0xFF000000;
            dis.readInt(); // skip
            advanceOffset = dis.readInt();
            widthOffset = dis.readInt();
            heightOffset = dis.readInt();
            
            dis.close();
        } catch (Exception e) {
            // A read failure is printed and then swallowed, which leaves the later fields null.
            // The first font call then throws a NullPointerException.
            System.out.println(e);
        }
    }

    private static final int fontIndex(Font font) {
        // & binds tighter than |, so this is face | (style without underline) | size. With the
        // MIDP constants, a proportional bold small font gives 64 | 1 | 8 = 73, and underlined
        // text shares the entry of its plain form.
        return fontIndexMap[font.getFace() | font.getStyle() & ~Font.STYLE_UNDERLINED | font.getSize()];
    }

    private static final int findCharIndex(char ch) {
        int low = 0;
        int high = charCodes.length - 1;

        // Binary search
        while(low <= high) {
            // + binds tighter than >>, so this is the midpoint (low + high) / 2. An empty
            // charCodes skips the loop entirely and yields -1.
            int mid = low + high >> 1;
            if (charCodes[mid] < ch) {
                low = mid + 1;
            } else {
                // Reached only when charCodes[mid] >= ch, so this test amounts to equality.
                if (charCodes[mid] <= ch) {
                    return mid;
                }
                high = mid - 1;
            }
        }
        return -1;
    }

    public static final int getHeight(Font font) {
        // The same cell height table is used by drawChars for vertical anchoring and for centring
        // each glyph.
        return lineHeights[fontIndex(font)];
    }

    public static final int charWidth(Font font, char ch) {
        int idx = fontIndex(font);
        return glyphWidth(font, findCharIndex(ch), idx, ch);
    }

    public static final int charsWidth(Font font, char[] chars, int offset, int length) {
        return rangeWidth(font, fontIndex(font), chars, offset, length);
    }

    public static final int stringWidth(Font font, String str) {
        int idx = fontIndex(font);
        // The string is copied into a char array so that it can share rangeWidth with charsWidth.
        return rangeWidth(font, idx, str.toCharArray(), 0, str.length());
    }

    private static final int glyphWidth(Font font, int charIndex, int idx, char ch) {
        if (charIndex < 0) {
            // A character with no glyph row takes the platform font's own width.
            return font.charWidth(ch);
        } else {
            int typeCount = glyphData[charIndex].length;
            // A record starts with a bit set of the fonts that use this type: byte idx >> 3, bit
            // idx & 7. For idx 81 that is byte 10, bit mask 2.
            int byteIndex = idx >> 3;
            int indexMask = 1 << idx - (byteIndex << 3);

            for(int t = 0; t < typeCount; ++t) {
                // Records are tried in order and the first one whose bit set includes the index
                // wins, so one record can serve several fonts.
                if ((glyphData[charIndex][t][byteIndex] & indexMask) != 0) {
                    return glyphData[charIndex][t][advanceOffset];
                }
            }

            // Reached when the glyph row has no record whose bit set includes this font index.
            throw new RuntimeException("font type is no defined");
        }
    }

    private static final int rangeWidth(Font font, int idx, char[] chars, int offset, int length) {
        int width = 0;
        // count is one past the last index, so a zero length sums nothing and returns 0. Indices
        // are checked only by the array itself.
        int count = length + offset;

        for(int i = offset; i < count; ++i) {
            width += glyphWidth(font, findCharIndex(chars[i]), idx, chars[i]);
        }

        return width;
    }

    public static final void drawChars(Graphics g, char[] chars, int offset, int length, int x, int y, int anchor) {
        Font font = g.getFont();
        int idx = fontIndex(font);

        // Calculate start position based on anchor
        x -= (anchor & Graphics.RIGHT) == 0 ? (anchor & Graphics.HCENTER) == 0 ? 0 : rangeWidth(font, idx, chars, offset, length) >>> 1 : rangeWidth(font, idx, chars, offset, length);
        // BOTTOM shifts up by the full cell height, VCENTER by half of it, and BASELINE by the
        // baselines entry.
        y -= (anchor & Graphics.BOTTOM) == 0 ? (anchor & Graphics.VCENTER) == 0 ? (anchor & Graphics.BASELINE) == 0 ? 0 : (int) baselines[idx] : lineHeights[idx] >>> 1 : (int) lineHeights[idx];
        
        int count = length + offset;

        for(int i = offset; i < count; ++i) {
            int advance = 0;
            int charIndex = findCharIndex(chars[i]);
            char ch = chars[i];
            // Each character starts from the current pen position. The centring below shifts only
            // this copy, so x itself advances by the bare advance.
            int offsetX = x;
            int offsetY = y;
            
            Font ogfont = g.getFont();
            int cellHeight = lineHeights[idx];
            
            if (charIndex < 0) {
                // The platform glyph is drawn TOP|LEFT and centred in the cell: a 16-pixel
                // cell and a 12-pixel font give +2.
                g.drawChar(ch, offsetX, offsetY + (cellHeight - ogfont.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                advance = ogfont.charWidth(ch);
            } else {
                int typeCount = glyphData[charIndex].length;
                int byteIndex = idx >> 3;
                int indexMask = 1 << idx - (byteIndex << 3);
                boolean drawn = false;

                for(int t = 0; t < typeCount; ++t) {
                    if ((glyphData[charIndex][t][byteIndex] & indexMask) != 0) {
                        drawn = true;
                        // The advance comes from the matched record even when the bitmap is taken
                        // from a linked record.
                        int twidth = glyphData[charIndex][t][advanceOffset];
                        byte[] bytes;
                        // A negative width entry links to the glyph whose bitmap is shared
                        int glyph = t;
                        
                        if (glyphData[charIndex][t][widthOffset] < 0) {                           
                            glyph = -glyphData[charIndex][t][widthOffset];
                            bytes = glyphData[charIndex][glyph];
                        } else {
                            bytes = glyphData[charIndex][t];
                        }
                        
                        byte h = bytes[heightOffset];
                        byte w = bytes[widthOffset];
                        // - binds tighter than >>, so the bitmap is centred within its advance: an
                        // advance of 10 and a width of 7 give +1.
                        offsetX += twidth - w >> 1;
                        offsetY += (cellHeight - h) >> 1;
                        
                        int clipX = g.getClipX();
                        int clipY = g.getClipY();
                        int clipW = g.getClipWidth();
                        int clipH = g.getClipHeight();
                        
                        // Glyphs lying wholly outside the clip rectangle are not drawn, but the
                        // pen still moves by their advance.
                        if (offsetX + w >= clipX && offsetY + h >= clipY && offsetX < clipX + clipW && offsetY < clipY + clipH) {
                            int color = g.getColor() | 0xFF000000;
                            
                            // The pixel path runs unless the colour equals transparentColor and a
                            // cached image exists for this record; in that case the cached image
                            // is drawn instead.
                            if (color != transparentColor || glyphImages == null || glyphImages[charIndex][glyph] == null) {
                                // << binds looser than *, so the threshold is h * w * 16 bytes. A
                                // 12 by 10 glyph needs 1920 free bytes before cached images are
                                // dropped and the collector is asked to run.
                                if (Runtime.getRuntime().freeMemory() < h * w << 4) {                            
                                    for(int k = 0; k < glyphImages.length; ++k) {
                                        for(int l = 0; l < glyphImages[k].length; ++l) {
                                            glyphImages[k][l] = null;
                                        }
                                    }
                                    System.gc();
                                }

                                int b = bytes.length;
                                // pidx starts at four pixels per bitmap byte and the loop fills
                                // the buffer backwards. Three bitmap bytes give 12 and fill
                                // indices 11 down to 0, so the top two bits of each byte become
                                // its leftmost pixel.
                                int pidx = (bytes.length - heightOffset - 1) << 2;
                                int start = heightOffset + 1;
                                int[] shades;
                                // Only exact colour matches pick the white or the alternate shade
                                // table. Every other colour uses the default table, so the drawn
                                // shades do not otherwise follow g.getColor().
                                if (color == -1) {
                                    shades = shadesWhite;
                                } else if (color == -13697111) {
                                    shades = shadesAlt;
                                } else {
                                    shades = shadesDefault;
                                }

                                // Each byte packs four 2-bit shade indices
                                while(b-- > start) {
                                    byte v = bytes[b];
                                    pixelBuffer[--pidx] = shades[v & 3];
                                    pixelBuffer[--pidx] = shades[v >>> 2 & 3];
                                    pixelBuffer[--pidx] = shades[v >>> 4 & 3];
                                    pixelBuffer[--pidx] = shades[v >>> 6 & 3];
                                }
                            
                                // The scan length is w, so the buffer is read from index 0 as h
                                // rows of w pixels.
                                g.drawRGB(pixelBuffer, 0, w, offsetX, offsetY, w, h, true);
                                
                                if (color == transparentColor && glyphImages != null && glyphCached != null) {
                                    glyphCached[charIndex][glyph] = true;
                                }
                            } else {
                                g.drawImage(glyphImages[charIndex][glyph], offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
                                if (glyphCached != null) {
                                    glyphCached[charIndex][glyph] = true;
                                }
                            }
                        }
                        
                        advance = twidth;
                        break;
                    }
                }

                if (!drawn) {
                    throw new RuntimeException("font type is no defined");
                }
            }
            
            // Platform-font characters advance by the platform width, and bitmap characters by the
            // record's advance.
            x += advance;
        }
    }
}
