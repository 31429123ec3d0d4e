package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Pixel font read from /font.dat and drawn with fillRect, enlarged by an integer scale.
 * <p>
 * /font.dat is text: lines starting with '#' are comments; the first other line holds the number of
 * rows of every glyph and how many of them stand above the baseline; then each glyph is a line with its
 * character code followed by that many rows of 'X' (ink) and '.' (blank), all of the glyph's width.
 * The baseline is the bottom of the text line; descenders reach into the line below.
 */
public final class BitmapFont {

	public int height;
	public int ascent;
	private final int gap;
	private final int spaceWidth;
	/** Blank rows above the glyphs in a line. */
	private int top;
	private final int scale;
	private final int[] palette;
	private int color;
	private int[][] glyphs = new int[128][];
	private int[] widths = new int[128];

	/**
	 * @param in font data; read to its end, never marked
	 * @param gap blank columns after each glyph
	 * @param lineHeight rows per text line (the baseline is its bottom)
	 * @param spaceWidth width of ' ' in columns
	 * @param unused kept for the callers
	 * @param scale screen pixels per font pixel
	 * @param palette the text colours; setColor picks the nearest of them
	 */
	public BitmapFont(ByteArrayInputStream in, int gap, int lineHeight, int spaceWidth, int unused,
			int scale, int[] palette) {
		this.gap = gap;
		this.spaceWidth = spaceWidth;
		this.scale = scale;
		this.palette = palette;
		color = palette[0];
		StringBuffer data = new StringBuffer();
		for (int c = in.read(); c != -1; c = in.read()) {
			data.append((char) c);
		}
		String text = data.toString();
		int rows = 0, code = -1, row = 0;
		for (int start = 0, end; start < text.length(); start = end + 1) {
			end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String s = text.substring(start, end).trim();
			if (s.length() == 0 || s.charAt(0) == '#') {
				continue;
			}
			if (rows == 0) {
				int space = s.indexOf(' ');
				rows = Integer.parseInt(s.substring(0, space));
				top = lineHeight - Integer.parseInt(s.substring(space + 1).trim());
			} else if (code < 0) {
				code = Integer.parseInt(s);
				ensureCapacity(code);
				glyphs[code] = new int[rows];
				row = 0;
			} else {
				int bits = 0;
				for (int i = 0; i < s.length(); i++) {
					if (s.charAt(i) == 'X') {
						bits |= 1 << i;
					}
				}
				glyphs[code][row++] = bits;
				widths[code] = s.length();
				if (row == rows) {
					code = -1;
				}
			}
		}
		height = lineHeight * scale;
		ascent = height;
	}

	private void ensureCapacity(int code) {
		if (code >= glyphs.length) {
			int[][] g = new int[code + 1][];
			int[] w = new int[code + 1];
			System.arraycopy(glyphs, 0, g, 0, glyphs.length);
			System.arraycopy(widths, 0, w, 0, widths.length);
			glyphs = g;
			widths = w;
		}
	}

	/** The glyph code drawn for c: c itself, ' ', nothing (-1) below 32, or '?' when the font lacks it. */
	private int glyphCode(char c) {
		if (c == ' ') {
			return ' ';
		}
		if (c < ' ') {
			return -1;
		}
		return c < glyphs.length && glyphs[c] != null ? c : '?';
	}

	public final int charWidth(char c) {
		int code = glyphCode(c);
		if (code < 0) {
			return 0;
		}
		return ((code == ' ' ? spaceWidth : widths[code]) + gap) * scale;
	}

	public final int stringWidth(String s, int off, int len) {
		int w = 0;
		for (int i = off; i < off + len; i++) {
			w += charWidth(s.charAt(i));
		}
		return w;
	}

	/** Selects the palette colour nearest to rgb. */
	public final void setColor(int rgb) {
		int best = Integer.MAX_VALUE;
		for (int i = 0; i < palette.length; i++) {
			int r = (palette[i] >> 16 & 0xFF) - (rgb >> 16 & 0xFF);
			int g = (palette[i] >> 8 & 0xFF) - (rgb >> 8 & 0xFF);
			int b = (palette[i] & 0xFF) - (rgb & 0xFF);
			int d = r * r + g * g + b * b;
			if (d < best) {
				best = d;
				color = palette[i];
			}
		}
	}

	public final int drawString(Graphics g, String s, int x, int y, int anchor) {
		return drawSubstring(g, s, 0, s.length(), x, y, anchor, false);
	}

	/** Draws len characters from off at the anchor point (Graphics anchors, 0 = TOP|LEFT); returns the width. */
	public final int drawSubstring(Graphics g, String s, int off, int len, int x, int y, int anchor,
			boolean unused) {
		int w = stringWidth(s, off, len);
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= w / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= w;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= height / 2;
		} else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
			y -= height;
		}
		y += top * scale;
		g.setColor(color);
		for (int i = off; i < off + len; i++) {
			char c = s.charAt(i);
			int code = glyphCode(c);
			if (code > ' ') {
				drawGlyph(g, glyphs[code], x, y);
			}
			x += charWidth(c);
		}
		return w;
	}

	private void drawGlyph(Graphics g, int[] glyph, int x, int y) {
		for (int r = 0; r < glyph.length; r++) {
			int bits = glyph[r];
			int col = 0;
			while (bits != 0) {
				if ((bits & 1) == 0) {
					bits >>>= 1;
					col++;
					continue;
				}
				int start = col;
				while ((bits & 1) != 0) {
					bits >>>= 1;
					col++;
				}
				g.fillRect(x + start * scale, y + r * scale, (col - start) * scale, scale);
			}
		}
	}
}
