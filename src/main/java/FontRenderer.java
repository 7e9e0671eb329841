import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the game's text with the platform's system font (plain, medium size). Text is drawn in
 * the colour textColour, whatever colour the Graphics holds; the Graphics' colour and font are
 * put back after each call. Anchors are those of Graphics.drawString (20 is TOP | LEFT).
 */
final class FontRenderer {
	/** Height of one line of text in pixels; set when a FontRenderer is made. */
	static int lineHeight;

	/** Text colour as 0xRRGGBB; -1 (all bits set) is white. */
	int textColour = -1;

	private final Font font;

	FontRenderer() {
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		lineHeight = font.getHeight();
	}

	/** Gives the height of one line of text in pixels, as lineHeight holds it. */
	int height() {
		return lineHeight;
	}

	/** Gives the width of s in pixels. */
	int stringWidth(String s) {
		return s == null ? 0 : font.stringWidth(s);
	}

	/** Draws s at (x, y) placed by anchor. */
	void draw(Graphics g, String s, int x, int y, int anchor) {
		if (s == null) {
			return;
		}
		int colour = g.getColor();
		Font previous = g.getFont();
		g.setColor(textColour & 0xFFFFFF);
		g.setFont(font);
		g.drawString(s, x, y, anchor);
		g.setFont(previous);
		g.setColor(colour);
	}

	/**
	 * Draws the len characters of s from offset on at (x, y) placed by anchor; len is cut to the
	 * characters s has.
	 */
	void draw(Graphics g, String s, int offset, int len, int x, int y, int anchor) {
		if (s == null || offset < 0 || offset >= s.length()) {
			return;
		}
		if (len > s.length() - offset) {
			len = s.length() - offset;
		}
		if (len <= 0) {
			return;
		}
		int colour = g.getColor();
		Font previous = g.getFont();
		g.setColor(textColour & 0xFFFFFF);
		g.setFont(font);
		g.drawSubstring(s, offset, len, x, y, anchor);
		g.setFont(previous);
		g.setColor(colour);
	}
}
