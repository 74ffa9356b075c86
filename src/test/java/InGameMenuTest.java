/*
 * Starts the game of levelData[3] and checks that the in-game menu pauses it, that Continue
 * resumes play, that Settings and Help open and close, and that Quit game confirms and returns to
 * the main menu with no engine.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class InGameMenuTest {
	@Test
	void continueSettingsHelpAndQuitGame() throws Exception {
		Phone.startToMenu(false);
		Phone.play(3);
		Phone.key(Phone.SOFT1);
		Phone.waitFor("the in-game menu", () -> Phone.texts().toString().equals("[Continue, Settings, Help, Quit game]"));
		int time = GameCanvas.currentGame.time;
		// Time must not move while the menu is open; it is checked again after half a second.
		Phone.pause(500);
		assertEquals(time, GameCanvas.currentGame.time);
		Phone.choose("Continue");
		// More than three ticks after Continue shows that the clock is running again.
		Phone.waitFor("the game to go on", () -> GameCanvas.currentGame.time > time + 3);
		assertEquals(1, GameCanvas.currentGame.state);

		Phone.key(Phone.SOFT1);
		Phone.choose("Settings");
		Phone.waitFor("the settings", () -> Phone.shows("Sound Off"));
		Phone.key(Phone.SOFT2);
		Phone.choose("Help");
		Phone.choose("How to play");
		Phone.waitFor("how to play", () -> Phone.screen().contains("5 to select"));
		Phone.key(Phone.SOFT2);
		// Two backs: from How to play to Help, then from Help to the in-game menu.
		Phone.key(Phone.SOFT2);
		Phone.choose("Quit game");
		Phone.waitFor("the confirm", () -> Phone.shows("Quit to the main menu?"));
		Phone.key(Phone.SOFT1);
		Phone.waitFor("the main menu", () -> Phone.shows("Play") && Phone.shows("Exit"));
		assertTrue(GameScreen2.engine == null);
	}
}
