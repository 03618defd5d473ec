/*
 * Draws and measures text. drawText uses the platform Font, takes its colour from the static
 * colorMode, and wraps long strings with TextWrapper at 200 pixels. wrapChars, measureFrom and
 * measure instead lay text out against the glyph metrics of a loaded SpriteSheet and a character
 * table. colorMode and noWrap are static, so every instance shares them.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TextRenderer implements GameTables {
	SpriteSheet imageSet;
	private int spacing;
	int maxWidth;
	private String charTable;
	private int letterGap;
	int lineHeight;
	private String lastText;
	private char[] lastChars;
	private int lastWidth;
	Font font;
	public static int colorMode;
	public static boolean noWrap;

	TextRenderer(String path, int frames, String text, int gap) {
		this.font = Font.getFont(0, 0, 8);
		this.imageSet = new SpriteSheet(path, frames);
		this.setup(text, gap);
	}

	TextRenderer(String path, int frames, String text, int gap, int[] palette) {
		this.font = Font.getFont(0, 0, 8);
		Image image = Codec.loadImage(path, palette);
		this.imageSet = new SpriteSheet(image, 25);
		this.setup(text, 1);
	}

	TextRenderer(SpriteSheet source, String path, String chars, int gap, int[] palette) {
		this.font = Font.getFont(0, 0, 8);
		this.imageSet = source.copy();
		if (palette != null) {
			this.imageSet.image = Codec.loadImage(path, palette);
		} else {
			try {
				this.imageSet.image = Image.createImage(path);
			} catch (Exception ex) {
			}
		}
		this.setup(chars, 1);
	}

	private void setup(String chars, int gap) {
		for (int i = 0; i < this.imageSet.frameCount; ++i) {
			// maxWidth collects the tallest glyph extent (offsetY plus clipHeight). spacing
			// collects the widest (offsetX plus clipWidth) and is halved below to give the width
			// of a space.
			this.maxWidth = Math.max(this.maxWidth, this.imageSet.offsetY[i] + this.imageSet.clipHeight[i]);
			this.spacing = Math.max(this.spacing, this.imageSet.offsetX[i] + this.imageSet.clipWidth[i]);
		}
		this.charTable = chars;
		this.letterGap = gap;
		this.lineHeight = this.maxWidth + 1;
		this.spacing >>= 1;
	}

	final void drawText(Graphics g, String text, int x, int y, int align) {
		g.setFont(this.font);
		if (colorMode == 2) {
			g.setColor(0xFFCC00);
		} else if (colorMode == 3) {
			g.setColor(0xFF00);
		} else if (text.equals("更多游戏")) {
			g.setColor(0xff0000);
		} else {
			g.setColor(0xFF3333);
		}
		// Strings longer than 11 characters are wrapped unless noWrap is set. Wrapped lines sit 20
		// pixels apart and honour only HCENTER and RIGHT.
		if (text.length() > 11 && !noWrap) {
			String[] array = TextWrapper.wrap(text, font, 200);
			for (int i = 0; i < array.length; i++) {
				int x2 = x;
				if ((align & Graphics.HCENTER) != 0) {
					x2 = x - charWidth(array[i]) / 2;
				}
				if ((align & Graphics.RIGHT) != 0) {
					x2 -= charWidth(array[i]);
				}
				g.drawString(array[i], x2, y + i * 20, 0);
			}
		} else {
			// Clearing noWrap here means setting it affects only the next call.
			noWrap = false;
			if ((align & Graphics.VCENTER) != 0) {
				y -= this.font.getHeight() / 2;
			}
			if ((align & Graphics.HCENTER) != 0) {
				x -= this.charWidth(text) / 2;
			}
			if ((align & Graphics.RIGHT) != 0) {
				x -= this.charWidth(text);
			}
			if ((align & Graphics.BOTTOM) != 0) {
				y -= this.font.getHeight();
			}
			g.drawString(text, x, y, 0);
		}
	}

	final char[] wrapChars(final String text, final int width) {
		// A repeat call with the same text and width returns the cached array, so callers share
		// one array.
		if (text.equals(this.lastText) && this.lastWidth == width) {
			return lastChars;
		}
		final int length = text.length();
		int lineWidth = 0;
		final char[] charArray = text.toCharArray();
		for (int i = 0; i < length; ++i) {
			if (charArray[i] == ' ') {
				int next = i + 1;
				int wordWidth = 0;
				if (next < length) {
					while (charArray[next] != ' ' && charArray[next] != '\n' && lineWidth + wordWidth <= width) {
						final int index = this.charIndex(charArray[next]);
						wordWidth += this.imageSet.clipWidth[index < 0 ? 0 : index] + this.letterGap;
						if (++next >= length) {
							break;
						}
					}
				}
				// Example with width 50, spacing 4, gap 1 and glyphs 9 wide, for "ab cd": at the
				// space the line is 20 and the next word 20. The total 45 fits, so the space
				// stays.
				if (lineWidth + wordWidth + this.spacing + this.letterGap > width) {
					charArray[i] = '\n';
				} else {
					lineWidth += this.spacing + this.letterGap;
				}
			}
			if (charArray[i] != ' ' && charArray[i] != '\n') {
				final int index = this.charIndex(charArray[i]);
				lineWidth += this.imageSet.clipWidth[index < 0 ? 0 : index] + this.letterGap;
			} else if (charArray[i] == '\n') {
				lineWidth = 0;
			}
		}
		this.lastText = text;
		this.lastChars = charArray;
		this.lastWidth = width;
		return charArray;
	}

	final int textWidth(String s) {
		// Estimates width as the length times one reference glyph's width, so every character
		// counts the same.
		return s.length() * this.font.stringWidth("\u6ca1");
	}

	final int measureFrom(final char[] array, int pos) {
		int widest = 0;
		int lineWidth = 0;
		while (pos < array.length) {
			final char c = array[pos++];
			int charWidth;
			if (c == ' ') {
				charWidth = this.spacing;
			} else if (c == '\n') {
				widest = Math.max(widest, lineWidth);
				lineWidth = 0;
				continue;
			} else {
				final int index = this.charIndex(c);
				charWidth = this.imageSet.clipWidth[index < 0 ? 0 : index];
			}
			// The last character adds no trailing gap, but a line closed by a newline keeps its
			// final gap.
			if (pos >= array.length) {
				lineWidth += charWidth;
			} else {
				lineWidth += charWidth + this.letterGap;
			}
		}
		return Math.max(widest, lineWidth);
	}

	final int charWidth(String s) {
		return s.length() * this.font.stringWidth("\u798f");
	}

	final int measure(final char[] array) {
		final int length = array.length;
		int height = this.lineHeight;
		for (int i = 0; i < length; ++i) {
			if (array[i] == '\n') {
				// Each newline adds a line plus 4 pixels. For example, lineHeight 10 with two
				// newlines gives 10 + 14 + 14 = 38.
				height += this.lineHeight + 4;
			}
		}
		return height;
	}

	final int lineCount(String s) {
		String[] array = TextWrapper.wrap(s, font, 200);
		// Returns the wrapped height in pixels at 20 per line, not the number of lines.
		return array.length * 20;
	}

	private int charIndex(char c) {
		int indexOf;
		if ((indexOf = this.charTable.indexOf(c)) >= 0) {
			return indexOf;
		}
		if (Character.isLowerCase(c)) {
			return this.charTable.indexOf(Character.toUpperCase(c));
		}
		if (Character.isUpperCase(c)) {
			return this.charTable.indexOf(Character.toLowerCase(c));
		}
		return indexOf;
	}

	static {
		colorMode = 0;
		noWrap = false;
	}
}
