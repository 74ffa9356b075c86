/*
 * Opens Records, checks that all eight games show as unplayed with no left command, then plants a
 * record and resets everything through the confirm dialog.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class RecordsTest {
	@Test
	void everyGameListedAndRecordsResetAfterConfirm() throws Exception {
		Phone.startToMenu(false);
		Phone.choose("Records");
		Phone.waitFor("the records", () -> Phone.shows("Records"));
		// The -1 limit keeps a trailing match counted.
		assertEquals(8, Phone.screen().split("Not played yet", -1).length - 1);
		assertNull(Phone.panel().leftCommand);
		Phone.key(Phone.SOFT2);

		// Level 2 goes above bit 23 and 700 below, which the screen shows as level 2, time 00:49.
		TitleScreen.levelData[3][3] = 2 << 23 | 700;
		Phone.choose("Records");
		Phone.waitFor("the record", () -> Phone.screen().contains("#5Quick Sums#2: Level reached: 2 Time: 00:49"));
		Phone.key(Phone.SOFT1);
		Phone.waitFor("the confirm", () -> Phone.shows("Reset all records?"));
		Phone.key(Phone.SOFT1);
		Phone.waitFor("the records reset", () -> Phone.screen().split("Not played yet", -1).length == 9);
		assertEquals(0, TitleScreen.levelData[3][3]);
	}
}
