/*
 * Starts the MIDlet and checks that the splash, the sound prompt and the main menu appear in turn,
 * with sound left off.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StartTest {
	@Test
	void splashThenSoundPromptThenMainMenu() throws Exception {
		Phone.start();
		Phone.waitFor("the splash", () -> GameScreen2.instance != null);
		Phone.waitFor("the sound prompt", () -> Phone.shows("Enable sound?") && GameScreen2.instance.state == 2);
		// SOFT2 declines sound, so the flag stays 0 and nothing plays.
		Phone.key(Phone.SOFT2);
		Phone.waitFor("the main menu", () -> Phone.shows("Play"));
		assertEquals(0, GameScreen2.getFlag(2));
		assertEquals(0, Phone.playing());
		assertEquals("[Play, Records, Settings, Help, About, Exit]", Phone.texts().toString());
	}
}
