import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MemorySequenceScreenRulesTest {
	/** Waits for the round, presses the digit of the cell with the named shape (or of the next cell) and waits for the animation. */
	static void answer(boolean right) {
		Phone.waitFor("a round", () -> GameCanvas.currentGame.state == 1 && (Boolean) Phone.field(GameCanvas.currentGame, "showingSequence"));
		int[] shapes = Phone.field(MemorySequenceScreen.class, "answerOrder");
		int[] cells = Phone.field(MemorySequenceScreen.class, "shapeCodes");
		int round = Phone.field(MemorySequenceScreen.class, "roundIndex");
		int cell = 0;
		// The cell whose shape is the one named for this round.
		while (cells[cell] != shapes[round]) {
			cell++;
		}
		// Keys 1 to 9 pick cells 0 to 8; the next cell, wrapping after 8, is a wrong answer.
		Phone.key('1' + (right ? cell : (cell + 1) % 9));
		Phone.waitFor("the animation", () -> GameCanvas.currentGame.state == 3);
	}

	@Test
	void theCellWithTheNamedShapeIsRightAnyOtherIsAMistakeCostingFifteenTicks() throws Exception {
		Phone.startToMenu(false);
		Phone.playCourse(6);
		answer(true);
		answer(false);
		answer(true);
		ResultScreen game = GameCanvas.currentGame;
		assertEquals(2, (int) Phone.field(MemorySequenceScreen.class, "correctCount"));
		assertEquals(1, (int) Phone.field(MemorySequenceScreen.class, "mistakeCount"));
		// The 705-tick budget less one 15-tick mistake.
		assertEquals(705 - 15, game.timeLeft + game.time);
	}
}
