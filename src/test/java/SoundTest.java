import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SoundTest {
	@Test
	void menuMusicPlaysOnlyWhileSoundIsOn() throws Exception {
		Phone.startToMenu(true);
		Phone.waitFor("the menu music", () -> Phone.playing() == 1);
		Phone.choose("Settings");
		Phone.key(Phone.SELECT);
		assertEquals("Sound Off", Phone.focused());
		Phone.waitFor("silence", () -> Phone.playing() == 0);
	}
}
