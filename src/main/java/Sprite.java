/*
 * Wraps one LCDUI Image so that drawing code can pass it around as a Sprite.
 */
import javax.microedition.lcdui.Image;

public final class Sprite {
	Image image;

	public Sprite(Image image) {
		this.image = image;
	}
}
