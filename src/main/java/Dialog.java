/*
 * Static helpers for clamping, random numbers, reading string arrays and images from a
 * SafeDataInput, and drawing sprite regions, tiled fills, sheet cells, soft keys and progress
 * bars. All drawing goes through Platform.getRenderer(), ending in its drawRegion, drawImage or
 * fillRect, or in TextRenderer for soft-key text. Several public methods only forward to another
 * method with the same arguments. One Random is shared by every random call. The rectangle form of
 * drawTile saves the Graphics clip, narrows it and restores it, so callers keep their own clip
 * afterwards.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Dialog {
	static final char[] charBuffer = new char[16];
	private static final Random random = new Random();

	public static int clamp(int value, int min, int max) {
		// If min is above max, a value below min gives min and any other value gives max; for
		// example, clamp(12, 0, 10) is 10.
		return value < min ? min : (value > max ? max : value);
	}

	public static int computeHeight(int top, int bottom) {
		// Height left between a top and a bottom margin; margins larger than the screen give a
		// negative result.
		return GameScreen2.height - top - bottom;
	}

	public static String toRadixString(int value, int radix) {
		return Integer.toString(value, radix);
	}

	public static int randomInt(int min, int max) {
		// Both ends are inclusive: randomInt(1, 6) asks nextInt(6) for 0..5 and adds 1. When min
		// equals max the result is min, and max below min gives a bound of zero or less, which
		// nextInt rejects with IllegalArgumentException.
		return min + random.nextInt(max - min + 1);
	}

	public static int random(int min, int max) {
		return randomInt(min, max);
	}

	// Shuffles the first count entries of the array.
	public static void shuffleHead(int[] values, int count) {
		// Walks down from the last counted index and swaps each entry with a random one at or
		// below it. A count of 0 or 1 leaves the array as it is, and entries from index count
		// onward are never touched.
		for (int i = count - 1; i > 0; i--) {
			int j = randomInt(0, i);
			int tmp = values[i];
			values[i] = values[j];
			values[j] = tmp;
		}
	}

	public static String[] readStringArray(SafeDataInput in) {
		// The array length comes from a leading short; a negative short throws
		// NegativeArraySizeException before any string is read.
		String[] strings = new String[in.readShort()];
		for (int i = 0; i < strings.length; i++) {
			strings[i] = in.readUTF();
		}
		return strings;
	}

	// Fills the rectangle with the sprite's region, repeated.
	public static void drawTile(int x, int y, int w, int h, Sprite sprite, int sx, int sy, int sw, int sh) {
		// An empty rectangle or cell draws nothing and leaves the clip untouched.
		if (w <= 0 || h <= 0 || sw <= 0 || sh <= 0) {
			return;
		}
		Graphics g = Platform.getRenderer().graphics;
		// The clip is saved here so that it can be restored after the tiling has narrowed it.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		// clipRect intersects with the current clip, so partial tiles are cut at the edge: with w
		// 50 and sw 16, tiles start at offsets 0, 16, 32 and 48, and the last shows only 2 pixels.
		g.clipRect(x, y, w, h);
		for (int ty = y; ty < y + h; ty += sh) {
			for (int tx = x; tx < x + w; tx += sw) {
				drawTile(sprite, sx, sy, sw, sh, tx, ty, Graphics.TOP | Graphics.LEFT);
			}
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * Tiles rather than scales, because it passes straight to the rectangle form of drawTile.
	 */
	public static void stretchRegion(int x, int y, int w, int h, Sprite sprite, int sx, int sy, int sw, int sh) {
		drawTile(x, y, w, h, sprite, sx, sy, sw, sh);
	}

	// Draws one region of the sprite.
	public static void drawTile(Sprite sprite, int sx, int sy, int w, int h, int x, int y, int anchor) {
		if (w > 0 && h > 0) {
			// An anchor of 0 is replaced by TOP|LEFT, so callers can pass 0 for the default.
			Platform.getRenderer().drawRegion(sprite, sx, sy, w, h, 0, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
		}
	}

	public static void drawCorner(Sprite sprite, int sx, int sy, int w, int h, int x, int y, int anchor) {
		drawTile(sprite, sx, sy, w, h, x, y, anchor);
	}

	public static void drawSpriteRegion(Sprite sprite, int sx, int sy, int w, int h, int x, int y, int anchor) {
		drawTile(sprite, sx, sy, w, h, x, y, anchor);
	}

	public static void drawSprite(Sprite sprite, int sx, int sy, int w, int h, int x, int y, int anchor) {
		drawTile(sprite, sx, sy, w, h, x, y, anchor);
	}

	// Draws one cell of a sheet of cols x rows cells.
	public static void drawSpriteFrame(Sprite sprite, int x, int y, int cols, int rows, int frame, int anchor) {
		// Cell size comes from integer division, and frames count along rows: a 128-pixel-wide
		// image with 8 columns has 16-pixel cells, and frame 10 sits at column 2, row 1, so sx is
		// 32.
		int w = sprite.image.getWidth() / cols;
		int h = sprite.image.getHeight() / rows;
		drawTile(sprite, frame % cols * w, frame / cols * h, w, h, x, y, anchor);
	}

	public static void drawDigits(Sprite sprite, int x, int y, int cols, int rows, int frame, int anchor) {
		drawSpriteFrame(sprite, x, y, cols, rows, frame, anchor);
	}

	public static void drawPart(Sprite sprite, int x, int y, int cols, int rows, int frame, int anchor) {
		drawSpriteFrame(sprite, x, y, cols, rows, frame, anchor);
	}

	// The cell of the icon strip sprites[22] that stands for a soft-key label: 3 a tick, 2 a cross.
	public static int indexOfIcon(String label) {
		if (label.equals(GameScreen2.messages[9])) {
			return 3;
		}
		if (label.equals(GameScreen2.messages[10])) {
			return 2;
		}
		return -1;
	}

	private static void drawSoftKey(String label, boolean right) {
		// The right key is anchored one pixel in from the right edge, the left key one pixel in
		// from the left edge.
		int x = right ? GameScreen2.width - 1 : 1;
		int frame = indexOfIcon(label);
		// Labels without an icon are drawn as text in font 3 at the bottom corner. Icons are drawn
		// as a cell of the 8-cell strip sprites[22]; the right icon is moved left by one cell
		// width because drawSpriteFrame is given anchor 0, which draws from the top-left.
		if (frame == -1) {
			TextRenderer.drawText(3, label, x, GameScreen2.height, right ? Graphics.BOTTOM | Graphics.RIGHT : Graphics.BOTTOM | Graphics.LEFT);
		} else {
			int w = GameScreen2.spriteWidth(22) / 8;
			drawSpriteFrame(GameScreen2.sprites[22], right ? x - w : x, GameScreen2.height - GameScreen2.spriteHeight(22), 8, 1, frame, 0);
		}
	}

	/**
	 * left and right are indexes into GameScreen2.messages.
	 */
	public static void drawSoftKeys(int left, int right) {
		// The clip is reset to the full screen so that an earlier clip cannot hide the keys.
		Platform.getRenderer().setClip(0, 0, GameScreen2.width, GameScreen2.height);
		drawSoftKey(GameScreen2.messages[left], false);
		drawSoftKey(GameScreen2.messages[right], true);
	}

	public static void drawSoftKeyIcons(Sprite left, Sprite right) {
		Renderer r = Platform.getRenderer();
		if (left != null) {
			r.drawImage(left, 0, GameScreen2.height, Graphics.BOTTOM | Graphics.LEFT);
		}
		if (right != null) {
			r.drawImage(right, GameScreen2.width, GameScreen2.height, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	public static void drawProgressBar(int x, int y, int w, int h, int fg, int bg, int value, int max) {
		Renderer r = Platform.getRenderer();
		r.setColor(bg);
		r.fillRect(x, y, w, h);
		r.setColor(fg);
		// The filled width is w * value / max after clamping: w 100, value 30 and max 120 give 25.
		// max must be positive, because zero throws ArithmeticException.
		r.fillRect(x, y, w * clamp(value, 0, max) / max, h);
	}

	// An image entry: byte flag, int length, then that many bytes of a PNG (none for an empty entry).
	public static void loadSprite(SafeDataInput in, Sprite[] target, byte[] flags, int index, int variant) {
		// The flag is stored even for an empty entry, and an empty entry leaves target[index] as
		// it was.
		flags[index] = in.readByte();
		int length = in.readInt();
		if (length > 0) {
			byte[] data = new byte[length];
			in.readFully(data);
			target[index] = Platform.loadImage(data, 0, length);
		}
	}

	public static void loadImages(SafeDataInput in, Sprite[] target, byte[] flags, int index, int variant) {
		loadSprite(in, target, flags, index, variant);
	}
}
