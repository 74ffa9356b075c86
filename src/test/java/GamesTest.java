/*
 * Plays Quick Sums as an endless game from the Games list. Ten right answers lift it to level 2,
 * and a wrong round ends it with a pending record. Play again restarts it and saves the record
 * level, and Records then shows it.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GamesTest {
	@Test
	void endlessGameFromTheListPlayAgainBackToTheListAndItsRecord() throws Exception {
		Phone.startToMenu(false);
		Phone.choose("Play");
		Phone.choose("Games");
		Phone.waitFor("no games", () -> Phone.screen().equals("No games unlocked yet: play the course."));
		Phone.key(Phone.SOFT2);
		// A lock value of 0 unlocks the game, so the list now shows Quick Sums.
		TitleScreen.levelData[3][2] = 0;
		// Bits from 23 up of levelData[3][3] hold the record level; seeding it with 1 lets
		// reaching level 2 count as a new record, which the check after Play again reads back as
		// 2.
		TitleScreen.levelData[3][3] = 1 << 23;
		Phone.choose("Games");
		Phone.waitFor("the list", () -> Phone.texts().toString().equals("[Quick Sums]"));
		Phone.key(Phone.SELECT);
		Phone.waitFor("the game", () -> GameCanvas.currentGame instanceof LevelScreen);
		assertEquals(2, GameCanvas.gameMode);
		Phone.key('5');
		Phone.waitFor("play", () -> GameCanvas.currentGame.state == 1);
		CourseTest.answerSums(10);
		// The level field counts from zero, so 1 here is what Records shows as level 2.
		Phone.waitFor("level 2", () -> (Integer) Phone.field(GameCanvas.currentGame, "level") == 1);
		CourseTest.answerSums(0);
		Phone.waitFor("the result", () -> GameCanvas.currentGame.state == 2);
		assertTrue(GameCanvas.currentGame.pendingRecord > 0);
		Phone.key(Phone.SOFT1);
		Phone.waitFor("the game again", () -> GameCanvas.currentGame.state == 0);
		assertEquals(2, TitleScreen.levelData[3][3] >> 23);
		Phone.key('5');
		CourseTest.answerSums(0);
		Phone.waitFor("the result", () -> GameCanvas.currentGame.state == 2);
		Phone.key(Phone.SOFT2);
		Phone.waitFor("the list", () -> Phone.texts().toString().equals("[Quick Sums]"));
		Phone.key(Phone.SOFT2);
		Phone.key(Phone.SOFT2);
		Phone.choose("Records");
		Phone.waitFor("the record", () -> Phone.screen().contains("#5Quick Sums#2: Level reached: 2"));
	}
}
