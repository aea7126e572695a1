/*
 * Holds static font state: setLanguage picks a font resource path and the code point ranges for
 * upper and lower case letters, and load reads a font stream into image entries and per-entry
 * settings. Measuring and drawing go to BitmapFont with the LCDUI font in GameUtil.fonts at the
 * given index, not to the loaded images. An entry can span several consecutive slots, with sizes
 * holding the span and its settings copied across it.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextFont {
	private static int entryCount;
	private static PaintableImage[] fonts;
	/**
	 * Number of consecutive slots each entry covers; load steps through fonts by these spans.
	 */
	private static byte[] sizes;
	private static int upperStart;
	private static int upperEnd;
	private static int upperSpan;
	private static int lowerStart;
	private static int lowerEnd;
	private static int lowerSpan;
	private static byte[] extraData;
	private static String[] glyphNames;
	private static byte[] kerning;
	private static byte[] widths;
	private static byte[] leftBearings;
	private static byte[] topBearings;
	private static byte[] rightBearings;
	private static byte[][] glyphData;
	private static boolean[] flagA;
	private static boolean[] flagB;
	private static byte[] minWidths;
	private static byte[] lineGaps;
	public static String currentPath;
	/**
	 * Reused by drawString and replaced by a larger array when a string is longer than it.
	 */
	private static char[] charBuffer;
	static {
		upperStart = 65;
		upperEnd = 90;
		// The span is 90 - 65 = 25.
		upperSpan = upperEnd - upperStart;
		lowerStart = 97;
		lowerEnd = 122;
		lowerSpan = lowerEnd - lowerStart;
		// The result is discarded.
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		charBuffer = new char[64];
	}

	/**
	 * Other languages fall back to the default path and Latin ranges; "ru" gives upper 1040 to
	 * 1071, a span of 31. Returns true when the path differs from the previous one; a null
	 * language throws from equals.
	 */
	public static boolean setLanguage(String language) {
		String path;
		if (language.equals("el")) {
			path = "/font__el";
			upperStart = 913;
			upperEnd = 937;
			lowerStart = 945;
			lowerEnd = 969;
		} else if (language.equals("ru")) {
			path = "/font__ru";
			upperStart = 1040;
			upperEnd = 1071;
			lowerStart = 1072;
			lowerEnd = 1103;
		} else if (language.equals("de")) {
			path = "/font__de";
			upperStart = 65;
			upperEnd = 90;
			lowerStart = 97;
			lowerEnd = 122;
		} else {
			path = "/font";
			upperStart = 65;
			upperEnd = 90;
			lowerStart = 97;
			lowerEnd = 122;
		}
		upperSpan = upperEnd - upperStart;
		lowerSpan = lowerEnd - lowerStart;
		boolean changed;
		// On a change, loaded font images are dropped but the array keeps its length.
		if ((changed = !path.equals(currentPath)) && fonts != null
				&& fonts.length > 0) {
			for (int idx = fonts.length - 1; idx > -1; idx--) {
				fonts[idx] = null;
			}
		}
		currentPath = path;
		return changed;
	}

	public static void load(DataStream stream, String language) {
		setLanguage(language);
		fonts = new PaintableImage[entryCount = stream.readShort()];
		sizes = new byte[entryCount];
		// i advances by the span stored in sizes[i] after each read, so a 3-slot entry moves i
		// from 0 to 3.
		for (int i = 0; i < entryCount; i += sizes[i]) {
			ChunkLoader.readImages(stream, fonts, sizes, i, -1);
		}
		// These two strings are read only to move past them.
		stream.readString();
		stream.readString();
		// Length-prefixed block; a length of zero reads nothing more.
		if ((extraData = new byte[stream.readShort()]).length > 0) {
			stream.readFully(extraData);
		}
		stream.readShort();
		glyphNames = new String[entryCount];
		kerning = new byte[entryCount];
		widths = new byte[entryCount];
		leftBearings = new byte[entryCount];
		topBearings = new byte[entryCount];
		rightBearings = new byte[entryCount];
		flagA = new boolean[entryCount];
		flagB = new boolean[entryCount];
		glyphData = new byte[entryCount][];
		lineGaps = new byte[entryCount];
		minWidths = new byte[entryCount];
		stream.readShort();
		for (int i = 0; i < entryCount; i++) {
			int span = sizes[i];
			glyphNames[i] = stream.readString();
			flagA[i] = false;
			glyphData[i] = null;
			lineGaps[i] = 0;
			// Count of tagged settings, each a tag byte followed by its value; an unknown tag
			// consumes only the tag byte, so the next byte is read as a tag.
			int entries = stream.readShort();
			while (--entries >= 0) {
				switch (stream.readByte()) {
				case 0:
					flagA[i] = stream.readBoolean();
					continue;
				case 1:
					short len = stream.readShort();
					glyphData[i] = new byte[len];
					if (len > 0) {
						stream.readFully(glyphData[i]);
					}
					// Width comes from bytes 3 and 4 of the glyph block, so 5 and 2 give 7; a
					// later tag 4 overrides it.
					widths[i] = (byte) (glyphData[i][3] + glyphData[i][4]);
					continue;
				case 2:
					lineGaps[i] = stream.readByte();
					continue;
				case 3:
					rightBearings[i] = stream.readByte();
					continue;
				case 4:
					widths[i] = stream.readByte();
					continue;
				case 5:
					leftBearings[i] = stream.readByte();
					continue;
				case 6:
					topBearings[i] = stream.readByte();
					continue;
				case 7:
					flagB[i] = stream.readByte() != 0;
					continue;
				case 8:
					minWidths[i] = stream.readByte();
					continue;
				default:
					continue;
				}
			}
			// A missing or non-positive minimum width falls back to byte 2 of the glyph block.
			if (minWidths[i] <= 0) {
				minWidths[i] = glyphData[i][2];
			}
			// entries spanning several slots share the same settings
			for (; span > 1; span--) {
				// Advancing i here makes the outer loop continue after the span: a sizes[i] of 3
				// copies into the next two slots.
				i++;
				glyphNames[i] = glyphNames[i - 1];
				widths[i] = widths[i - 1];
				kerning[i] = kerning[i - 1];
				flagA[i] = flagA[i - 1];
				glyphData[i] = glyphData[i - 1];
				lineGaps[i] = lineGaps[i - 1];
				minWidths[i] = minWidths[i - 1];
				leftBearings[i] = leftBearings[i - 1];
				topBearings[i] = topBearings[i - 1];
				rightBearings[i] = rightBearings[i - 1];
				flagB[i] = flagB[i - 1];
			}
		}
	}

	public static int fontHeight(int fontIndex) {
		return BitmapFont.getHeight(GameUtil.fonts[fontIndex]);
	}

	public static int measureString(int fontIndex, String text) {
		return BitmapFont.stringWidth(GameUtil.fonts[fontIndex], text);
	}

	public static int measureChar(int fontIndex, char ch) {
		return BitmapFont.charWidth(GameUtil.fonts[fontIndex], ch);
	}

	private static int measureChars(int fontIndex, char[] chars, int offset,
			int length) {
		return BitmapFont.charsWidth(GameUtil.fonts[fontIndex], chars, offset,
				length);
	}

	/**
	 * flags is fixed at TOP | LEFT, so no anchor offset applies and anchor is not read. Text is
	 * drawn at (x, y - 1).
	 */
	public static void drawString(int fontIndex, String text, int x, int y,
			int anchor) {
		// The text is copied into the shared buffer so BitmapFont can draw it as a char range.
		int len = text.length();
		if (charBuffer.length < len) {
			charBuffer = new char[len];
		}
		text.getChars(0, len, charBuffer, 0);
		char[] chars = charBuffer;
		int flags = Graphics.TOP | Graphics.LEFT;
		int py = y;
		int px = x;
		if ((flags & Graphics.BOTTOM) != 0) {
			py -= fontHeight(fontIndex);
		} else if ((flags & Graphics.VCENTER) != 0) {
			py -= fontHeight(fontIndex) >> 1;
		}
		if ((flags & Graphics.RIGHT) != 0) {
			px -= measureChars(fontIndex, chars, 0, len);
		} else if ((flags & Graphics.HCENTER) != 0) {
			px -= measureChars(fontIndex, chars, 0, len) >> 1;
		}
		Painter painter;
		(painter = GameUtil.getPainter()).setColor(GameUtil.fontColors[fontIndex]);
		int top = py - 1;
		painter.graphics.setFont(GameUtil.fonts[fontIndex]);
		BitmapFont.drawChars(painter.graphics, chars, 0, len, px, top, Graphics.TOP | Graphics.LEFT);
	}
}
