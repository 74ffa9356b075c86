/*
 * Checks that Exit asks for confirmation first: the right soft key returns to the menu with the
 * MIDlet still alive, and the left soft key destroys it.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class ExitTest {
	@Test
	void exitAsksFirstAndYesEndsTheMidlet() throws Exception {
		Phone.startToMenu(false);
		Phone.choose("Exit");
		Phone.waitFor("the confirm", () -> Phone.shows("Exit the game?"));
		Phone.key(Phone.SOFT2);
		Phone.waitFor("the main menu", () -> Phone.shows("Play"));
		assertFalse(Phone.destroyed);
		Phone.choose("Exit");
		Phone.waitFor("the confirm", () -> Phone.shows("Exit the game?"));
		Phone.key(Phone.SOFT1);
		Phone.waitFor("the end of the MIDlet", () -> Phone.destroyed);
	}
}
