/*
 * Plays game 1: holds each target bar's colour key until its bar is long enough to finish a round,
 * then holds a wrong colour past ten frames and checks the failure and its time cost.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SequenceScreenRulesTest {
	static ResultScreen game;

	static int get(String name) {
		return Phone.<Integer>field(game, name);
	}

	/**
	 * Column 1 of a playerSeq row is the bar's length.
	 */
	static int length(int bar) {
		return Phone.<int[][]>field(game, "playerSeq")[bar][1];
	}

	@Test
	void theBarsHeldInOrderCompleteARoundAndAWrongColourHeldTooLongFails() throws Exception {
		Phone.startToMenu(false);
		Phone.play(1);
		game = GameCanvas.currentGame;
		int[][] target = Phone.field(game, "targetSeq");
		for (int i = 0; i < target.length; i++) {
			int bar = i;
			Phone.press('1' + target[bar][0]);
			Phone.waitFor("the bar to start", () -> length(bar) > 0);
			Phone.waitFor("the bar's length", () -> length(bar) >= target[bar][1]);
			Phone.release('1' + target[bar][0]);
			// Waiting for the release lets the next press start a new bar.
			Phone.waitFor("the key to be let go", () -> GameCanvas.keyState == 0);
		}
		Phone.waitFor("the round", () -> get("round") == 1);
		assertEquals(0, get("failCount"));

		// Adding one mod 6 always picks another colour, with 5 wrapping to 0.
		int colour = (Phone.<int[][]>field(game, "targetSeq")[0][0] + 1) % 6, left = game.timeLeft + game.time;
		Phone.press('1' + colour);
		Phone.waitFor("the bar to start", () -> length(0) > 0);
		int frames = game.time, held = length(0);
		Phone.waitFor("more than 10 frames", () -> game.time > frames + 10);
		assertTrue(length(0) - held <= game.time - frames + 1, "a held key adds one to its bar a frame");
		Phone.release('1' + colour);
		Phone.waitFor("the fail", () -> get("failCount") == 1);
		assertEquals(1, get("round"));
		// The fail costs 16 from timeLeft plus time.
		assertEquals(left - 16, game.timeLeft + game.time);
	}
}
