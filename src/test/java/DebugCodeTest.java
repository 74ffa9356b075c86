/*
 * Checks that #000* typed on the main menu does nothing, but typed in the Play submenu turns
 * debugMode on. After that, #57* shows all eight games in the Games list.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DebugCodeTest {
	static boolean debug() {
		return Phone.<Boolean>field(GameScreen2.instance, "debugMode");
	}

	@Test
	void codesInASubMenuTurnOnDebugAndUnlockEveryGame() throws Exception {
		Phone.startToMenu(false);
		Phone.keys("#000*");
		assertFalse(debug());
		Phone.choose("Play");
		Phone.waitFor("the play menu", () -> Phone.shows("Games"));
		Phone.keys("#000*");
		assertTrue(debug());
		// Quick Count has no game type, so choosing it must return to the list with no engine
		// running.
		Phone.keys("#57*");
		Phone.choose("Games");
		Phone.waitFor("the game list", () -> Phone.shows("Reaction"));
		assertEquals(8, Phone.texts().size());
		Phone.choose("Quick Count");
		Phone.waitFor("the list again, as Quick Count has no game", () -> GameScreen2.engine == null && Phone.shows("Reaction"));
	}
}
