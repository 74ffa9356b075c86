/*
 * Turns sound on in Settings, checks that LEFT and RIGHT toggle the flag, then restarts and reads
 * it back from record 0.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SettingsTest {
	@Test
	void soundSettingIsKeptInTheRecordStoreForTheNextStart() throws Exception {
		Phone.startToMenu(false);
		Phone.choose("Settings");
		Phone.waitFor("the sound setting", () -> Phone.shows("Sound Off"));
		Phone.key(Phone.SELECT);
		assertEquals("Sound On", Phone.focused());
		assertEquals(1, GameScreen2.getFlag(2));
		Phone.key(Phone.LEFT);
		assertEquals(0, GameScreen2.getFlag(2));
		Phone.key(Phone.RIGHT);
		assertEquals("Sound On", Phone.focused());
		Phone.key(Phone.SOFT2);
		Phone.waitFor("the main menu", () -> Phone.shows("Play"));
		Phone.restart();
		Phone.waitFor("the next start", () -> Phone.shows("Enable sound?"));
		// Byte 2 of record 0 holds the saved sound flag, the same index as getFlag(2).
		assertEquals(1, Platform.loadRecord(0)[2]);
	}
}
