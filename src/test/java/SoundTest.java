/*
 * Starts with sound on and checks that menu music stops while another screen hides the game,
 * resumes when it returns, and stops when Settings turns sound off.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.microedition.lcdui.Form;

import org.junit.jupiter.api.Test;

class SoundTest {
	@Test
	void menuMusicPlaysOnlyWhileSoundIsOnAndTheGameIsShown() throws Exception {
		Phone.startToMenu(true);
		Phone.waitFor("the menu music", () -> Phone.playing() == 1);
		// Any other Displayable made current hides the game canvas.
		PlatformMIDlet.display.setCurrent(new Form("Incoming call"));
		Phone.waitFor("silence while hidden", () -> Phone.playing() == 0);
		PlatformMIDlet.display.setCurrent(PlatformMIDlet.canvas);
		Phone.waitFor("the music again", () -> Phone.playing() == 1);
		Phone.choose("Settings");
		Phone.key(Phone.SELECT);
		assertEquals("Sound Off", Phone.focused());
		Phone.waitFor("silence", () -> Phone.playing() == 0);
	}
}
