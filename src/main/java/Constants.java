/**
 * Holds one shared int constant, MENU_MUSIC, whose value is zero.
 */
public final class Constants {
	static final int MENU_MUSIC = 0;
}
