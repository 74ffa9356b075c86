/*
 * Draws and measures text in eight font slots, each pairing an index into Platform.fonts with an
 * RGB colour; load replaces both tables from a stream. A string can embed '#' and a digit 0 to 7
 * to switch slot part way through. run walks those segments, either summing their widths or
 * drawing them from left to right. drawText first turns a right or centred anchor into a left x,
 * because segments are placed from the left edge.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
	static final String resourcePath = "/fonts";
	/**
	 * These are defaults until load runs; every entry must be a valid index into Platform.fonts.
	 */
	private static final byte[] faces = {0, 1, 2, 3, 4, 5, 3, 1};
	private static final int[] colours = {0xffffff, 0xffff00, 0xffffff, 0xffffff, 0xffffff, 0xffd040, 0xffffff, 0xffffff};

	public static boolean isAvailable() {
		return Platform.fonts != null;
	}

	public static void load(SafeDataInput in) {
		// Each slot reads one byte face and then one int colour, in slot order.
		for (int id = 0; id < faces.length; id++) {
			faces[id] = in.readByte();
			colours[id] = in.readInt();
		}
	}

	private static Font font(int id) {
		return Platform.fonts[faces[id]];
	}

	public static int fontHeight(int id) {
		return font(id).getHeight();
	}

	public static int getHeight(int id) {
		return fontHeight(id);
	}

	public static int lineHeight(int id) {
		return fontHeight(id);
	}

	public static int charWidth(int id, char c) {
		return font(id).charWidth(c);
	}

	public static int measureChars(int id, char[] chars, int offset, int length) {
		return textWidth(id, new String(chars, offset, length));
	}

	public static void drawChars(int id, char[] chars, int offset, int length, int x, int y, int anchor) {
		drawText(id, new String(chars, offset, length), x, y, anchor);
	}

	public static int stringWidth(int id, String s) {
		return textWidth(id, s);
	}

	public static void drawString(int id, String s, int x, int y, int anchor) {
		drawText(id, s, x, y, anchor);
	}

	private static boolean isSwitch(String s, int i) {
		// A '#' at the end of the string, or one followed by anything but 0 to 7, stays as literal
		// text.
		return s.charAt(i) == '#' && i + 1 < s.length() && s.charAt(i + 1) >= '0' && s.charAt(i + 1) <= '7';
	}

	// Width of the text, or draws it from x when g is given; "#d" switches to font d.
	private static int run(Graphics g, int id, String s, int x, int y, int anchor) {
		int width = 0;
		int start = 0;
		// The loop runs one step past the end so that the last segment is flushed; for example,
		// "ab#1cd" gives "ab" in the starting slot, then "cd" in slot 1.
		for (int i = 0; i <= s.length(); i++) {
			if (i < s.length() && !isSwitch(s, i)) {
				continue;
			}
			String part = s.substring(start, i);
			if (g != null && part.length() > 0) {
				g.setFont(font(id));
				g.setColor(colours[id]);
				g.drawString(part, x + width, y, anchor);
			}
			// Empty segments, such as two switches in a row, add no width.
			width += font(id).stringWidth(part);
			if (i < s.length()) {
				// The pre-increment steps onto the digit, and the loop's own increment then moves
				// past it.
				id = s.charAt(++i) - '0';
				start = i + 1;
			}
		}
		return width;
	}

	public static int textWidth(int id, String s) {
		return run(null, id, s, 0, 0, 0);
	}

	public static void drawText(int id, String s, int x, int y, int anchor) {
		if ((anchor & Graphics.RIGHT) != 0) {
			x -= textWidth(id, s);
		} else if ((anchor & Graphics.HCENTER) != 0) {
			x -= textWidth(id, s) / 2;
		}
		// The caller's vertical anchor is kept, with TOP as the default, and drawing is always
		// left-anchored because x already holds the left edge.
		int vertical = anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE);
		run(Platform.getRenderer().graphics, id, s, x, y, (vertical == 0 ? Graphics.TOP : vertical) | Graphics.LEFT);
	}
}
