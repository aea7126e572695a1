/*
 * Wraps and draws text with the TextFont helpers. wrapText breaks a string into lines at '^'
 * markers and where adding a character would reach the width. drawParagraph and getTextHeight lay
 * those lines lineHeight apart, and drawText shifts each line by its anchor bits before drawing it
 * with offsetY added.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextLayout {

	/**
	 * Static, so every call shares one buffer; it collects lines and is emptied before wrapText
	 * returns them.
	 */
	private static Vector wordBuffer = new Vector();

	private int offsetY;
	private int fontHeight;
	private int lineHeight;
	private int font;

	public final void setup(int font, int offsetY) {
		this.font = font;
		// setLineGap adds fontHeight and getLineGap subtracts it; getTextHeight and drawParagraph step
		// lines by lineHeight, so setLineGap should come first.
		this.fontHeight = TextFont.fontHeight( this.font );
		this.offsetY = offsetY;
	}

	public final int getTextHeight(String text, int width) {
		String[] lines;

		lines = wrapText( text, width );
		// Three wrapped lines at a lineHeight of 13 give 39.
		return lines.length * ( this.lineHeight );
	}

	public final int getLineHeight() {
		return this.lineHeight;
	}

	public final int getTextWidth(String text) {
		return measureWidth( text );
	}

	public final void setLineGap(int gap) {
		this.lineHeight = this.fontHeight + gap;
	}
	
	public final int getLineGap() {
		return (this.lineHeight - this.fontHeight);
	}

	public final void drawParagraph(Painter g, String text, int x, int y, int width, int height, int anchor) {
		String[] lines;
		int i;

		lines = wrapText( text, width );
		for( i = 0; i < lines.length; i++ ) {
			drawText( g, lines[i], x, y + ( ( i * ( this.lineHeight ) ) ), width, anchor );
		}

	}

	// Splits text into lines at '^' and wherever the width would be exceeded
	public static String[] wrapText(String text, int width) {
		try {
			// Text that fits and has no '^' comes back as one line; measuring always uses font 0.
			if( TextFont.measureString( 0, text ) <= width ) {
				String[] result;

				if( text.indexOf( "^" ) == -1 ) {
					result = new String[1];
					result[0] = text;
					return result;
				}
			}

			StringBuffer buffer = new StringBuffer();
			char[] chars = text.toCharArray();
			int currentWidth = 0;

			for( int i = 0; i < chars.length; i++ ) {
				if( chars[i] == '^' ) {
					// A '^' ends the current line, but one with nothing pending adds no empty
					// line.
					if( ( currentWidth > 0 ) || ( buffer.length() != 0 ) ) {
						wordBuffer.addElement( buffer.toString() );
						buffer.delete( 0, buffer.length() );

					}
					currentWidth = 0;
					continue;
				}
				currentWidth += TextFont.measureChar( 0, chars[i] );
				// With width 10 and characters 4 wide, "abcd" reaches 12 at 'c', so "ab" becomes a
				// line and "cd" is added at the last character.
				if( currentWidth >= width ) {
					wordBuffer.addElement( buffer.toString() );
					buffer.delete( 0, buffer.length() );
					currentWidth = TextFont.measureChar( 0, chars[i] );
				}
				buffer.append( chars[i] );
				if( i == ( chars.length - 1 ) ) {
					wordBuffer.addElement( buffer.toString() );
					buffer.delete( 0, buffer.length() );
					currentWidth = 0;
				}
			}

			String[] output = new String[wordBuffer.size()];
			for( int j = 0; j < wordBuffer.size(); j++ ) {
				output[j] = (String) wordBuffer.elementAt( j );
			}
			wordBuffer.removeAllElements();
			return output;
		} catch( Exception ex ) {
			ex.printStackTrace();
		}
		return null;
	}

	private int measureWidth(String text) {
		return TextFont.measureString( this.font, text );
	}

	public final void drawText(Painter g, String text, int x, int y, int width, int anchor) {
		if( ( anchor & 0x2 ) != 0 ) {

			// Shift binds looser than minus, so this adds half the spare width: width 100 with
			// text 60 wide moves x by 20.
			x += width - measureWidth( text ) >> 1;

		} else if( ( anchor & 0x4 ) != 0 ) {

			x = width - measureWidth( text ) - x;
		}
		
		TextFont.drawString( this.font, text, x, y + this.offsetY, Graphics.TOP | Graphics.LEFT );

		// The clip is reset to the whole screen after every line.
		g.setClip( 0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight );
	}
}
