import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

class DebugCodeTest {
	static boolean debug() throws Exception {
		Field field = GameScreen2.class.getDeclaredField("debugMode");
		field.setAccessible(true);
		return field.getBoolean(GameScreen2.instance);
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
		Phone.keys("#57*");
		Phone.choose("Games");
		Phone.waitFor("the game list", () -> Phone.shows("Reaction"));
		assertEquals(8, Phone.texts().size());
	}
}
