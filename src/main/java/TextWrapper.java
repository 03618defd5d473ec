/*
 * Splits text into lines by accumulated character width and can break inside a word. '^', '\n' and
 * '|' force a break and are not kept. Consecutive forced breaks produce empty lines.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextWrapper {
	private static final char[] breakChars;
	static {
		Font.getFont(32, 0, 8);
		breakChars = (new char[] {':', ',', '.', '?', '!', ' ', ';', '，', '。', '？', '！', '；', '、'});
	}


	public static final String[] wrap(String txt, Font font, int width)
	{
		width = 200;
		Vector vector = new Vector();
		int currentWidth = 0;
		StringBuffer buffer = new StringBuffer();
		for (int index = 0; index < txt.length(); index++) {
			char ch = txt.charAt(index);
			int charWidth = font.charWidth(ch);
			if (ch == '[' || ch == ']' || ch == '~' || ch == '^' || ch == '\n') {
				charWidth = 0;
			}
			if (ch != '^' && ch != '\n' && ch != '|') {
				// Example with a 200 limit and 6-pixel characters: the 34th character brings the
				// width to 204. The first 33 characters become a line, and the 34th starts the
				// next line at width 6. A break character stays on the current line even past the
				// limit.
				if ((currentWidth += charWidth) >= width && isBreakChar(ch) == false) {
					vector.addElement(buffer.toString());
					buffer = new StringBuffer();
					currentWidth = charWidth;
				}
				buffer.append(ch);
			} else {
				vector.addElement(buffer.toString());
				buffer = new StringBuffer();
				currentWidth = 0;
			}
		}

		if (buffer.length() > 0) {
			vector.addElement(buffer.toString());
		}
		String[] lines = new String[vector.size()];
		for (int index = 0; index < lines.length; index++) {
			lines[index] = (String) vector.elementAt(index);
		}
		return lines;
	}


	private static final boolean isBreakChar(char token)
	{
		for (int index = breakChars.length - 1; index >= 0; index--)
			if (token == breakChars[index])
				return true;
		return false;
	}
}
