import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GamesTest {
	/** Types the answers of the sums: the right one while right is true, else 0. */
	static void answer(int count, boolean right) throws Exception {
		for (int i = 0; i < count; i++) {
			int[][] questions = (int[][]) Phone.field(GameCanvas.activeMenu, "questions");
			int index = (Integer) Phone.field(GameCanvas.activeMenu, "currentIndex");
			Phone.keys(right ? "" + questions[index][3] : "0");
			Phone.pause(150);
		}
	}

	@Test
	void endlessGameFromTheListThenPlayAgainThenBackToTheListWithARecord() throws Exception {
		Phone.startToMenu(false);
		Phone.choose("Play");
		Phone.choose("Games");
		Phone.waitFor("no games", () -> Phone.screen().equals("No games unlocked yet: play the course."));
		Phone.key(Phone.SOFT2);
		TitleScreen.levelData[3][2] = 0;
		Phone.choose("Games");
		Phone.waitFor("the list", () -> Phone.texts().toString().equals("[Quick Sums]"));
		Phone.key(Phone.SELECT);
		Phone.waitFor("the game", () -> GameCanvas.activeMenu instanceof LevelScreen);
		assertEquals(2, GameCanvas.repeatCount);
		Phone.key('5');
		Phone.waitFor("play", () -> GameCanvas.activeMenu.state == 1);
		answer(10, true);
		Phone.waitFor("level 2", () -> (Integer) Phone.field(GameCanvas.activeMenu, "level") == 1);
		answer(10, false);
		Phone.waitFor("the result", () -> GameCanvas.activeMenu.state == 2);
		assertTrue(GameCanvas.activeMenu.pendingRecord > 0);
		Phone.key(Phone.SOFT2);
		Phone.waitFor("the list", () -> Phone.texts().toString().equals("[Quick Sums]"));
		assertEquals(2, TitleScreen.levelData[3][3] >> 23);
	}
}
