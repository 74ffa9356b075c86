/*
 * Walks the course end to end. New game opens the tip at step 2. Quick Sums at step 4 needs seven
 * of ten right to unlock its game and move on to step 6. A restart on the same record stores
 * resumes there through Continue. Finishing the last step returns to the menu with a fresh course.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CourseTest {
	/** Answers the ten sums of Quick Sums, the first right ones right and the rest wrong. */
	static void answerSums(int right) {
		for (int i = 0; i < 10; i++) {
			// Both values are read again for every sum, because currentIndex moves on after each
			// answer; column 3 of a question holds its answer.
			int[][] questions = Phone.field(GameCanvas.currentGame, "questions");
			int index = Phone.field(GameCanvas.currentGame, "currentIndex");
			Phone.keys(i < right ? "" + questions[index][3] : "0");
			// Gives the game time to take the answer before the next one is read.
			Phone.pause(150);
		}
	}

	@Test
	void newGameTipsTrainingGoalsUnlockingAndContinueAfterRestart() throws Exception {
		Phone.startToMenu(false);
		Phone.choose("Play");
		Phone.choose("New game");
		Phone.waitFor("the tip", () -> GameCanvas.gameType == 2);
		assertEquals(2, GameCanvas.courseStep);
		Phone.key('5');
		Phone.waitFor("the first game", () -> GameCanvas.currentGame instanceof SequenceScreen);
		assertEquals(0, GameCanvas.gameMode);
		Phone.key(Phone.SOFT1);
		Phone.choose("Quit game");
		Phone.key(Phone.SOFT1);
		Phone.waitFor("the main menu", () -> Phone.shows("Play"));

		// Six right is one short of the pass mark, so levelData[3][2] stays 127 and the game
		// remains locked.
		Phone.playCourse(4);
		assertTrue(GameCanvas.currentGame instanceof LevelScreen);
		answerSums(6);
		Phone.waitFor("the result", () -> GameCanvas.currentGame.state == 2);
		Phone.key(Phone.SOFT2);
		Phone.waitFor("the main menu after failing", () -> Phone.shows("Play") && Phone.shows("Exit"));
		assertEquals(127, TitleScreen.levelData[3][2]);

		Phone.playCourse(4);
		// Seven right passes; 5 on the result then goes to the tip of step 6 and sets the lock
		// value to 0.
		answerSums(7);
		Phone.waitFor("the result", () -> GameCanvas.currentGame.state == 2);
		Phone.key('5');
		Phone.waitFor("the next tip", () -> GameCanvas.gameType == 2 && GameCanvas.courseStep == 6);
		assertEquals(0, TitleScreen.levelData[3][2]);

		// The restart keeps the record stores, so Continue must bring back step 6 and its game.
		Phone.restart();
		Phone.waitFor("the sound prompt", () -> Phone.shows("Enable sound?") && GameScreen2.instance.state == 2);
		Phone.key(Phone.SOFT2);
		Phone.choose("Play");
		Phone.choose("Continue");
		Phone.waitFor("the saved tip", () -> GameCanvas.gameType == 2 && GameCanvas.courseStep == 6);
		Phone.key('5');
		Phone.waitFor("the saved step's game", () -> GameCanvas.currentGame instanceof MemorySequenceScreen);
		assertEquals(0, TitleScreen.levelData[3][2]);
		Phone.key(Phone.SOFT1);
		Phone.choose("Quit game");
		Phone.key(Phone.SOFT1);

		// Jumping to step 9 means Continue shows the last tip at step 10, after which 5 ends the
		// course; the Play menu then shows only New game and Games, with courseStep back at 0.
		GameCanvas.courseStep = 9;
		Phone.choose("Play");
		Phone.choose("Continue");
		Phone.waitFor("the last tip", () -> GameCanvas.gameType == 2 && GameCanvas.courseStep == 10);
		Phone.key('5');
		Phone.waitFor("the main menu at the end", () -> Phone.shows("Exit"));
		Phone.choose("Play");
		Phone.waitFor("the play menu of a new course", () -> Phone.texts().toString().equals("[New game, Games]"));
		assertEquals(0, GameCanvas.courseStep);
	}
}
