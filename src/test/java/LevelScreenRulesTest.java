/*
 * Answers the Quick Sums of course step 4 key by key and checks the right and wrong counts. Six
 * right out of ten loses and seven wins, with Play again in between.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LevelScreenRulesTest {
	/** Answers the ten sums digit by digit, the first right ones right and the rest 0. */
	static void answer(LevelScreen game, int right) {
		for (int i = 0; i < 10; i++) {
			String typed = i < right ? "" + Phone.<int[][]>field(game, "questions")[i][3] : "0";
			// Two-digit answers are typed as two keys; after the first, currentIndex must still be
			// i, so the game is waiting for the second digit.
			Phone.keys(typed.substring(0, 1));
			if (typed.length() == 2) {
				Phone.pause(150);
				assertEquals(i, (int) Phone.<Integer>field(game, "currentIndex"));
				Phone.keys(typed.substring(1));
			}
			int next = i + 1;
			// A copy of i + 1, because the lambda needs an effectively final value.
			Phone.waitFor("sum " + next + " answered", () -> Phone.<Integer>field(game, "currentIndex") == next);
		}
		Phone.waitFor("the result", () -> game.state == 2);
	}

	@Test
	void twoDigitAnswersRightAndWrongCountsAndSevenOfTenPassTraining() throws Exception {
		Phone.startToMenu(false);
		Phone.playCourse(4);
		LevelScreen game = (LevelScreen) GameCanvas.currentGame;
		assertEquals(0, GameCanvas.gameMode);
		answer(game, 6);
		assertEquals(6, (int) Phone.<Integer>field(game, "correctCount"));
		assertEquals(4, (int) Phone.<Integer>field(game, "wrongCount"));
		assertFalse(game.won);

		// The left soft key on the result plays again, which returns the game to state 0.
		Phone.key(Phone.SOFT1);
		Phone.waitFor("the game again", () -> game.state == 0);
		Phone.key('5');
		Phone.waitFor("play", () -> game.state == 1);
		answer(game, 7);
		assertEquals(7, (int) Phone.<Integer>field(game, "correctCount"));
		assertEquals(3, (int) Phone.<Integer>field(game, "wrongCount"));
		assertTrue(game.won);
	}
}
