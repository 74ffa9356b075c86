import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MemoryGameScreenRulesTest {
	/** The index of the card that has the target colour from the target table. */
	static int target(ResultScreen game) {
		int[][] cards = Phone.field(game, "cards");
		int colour = Phone.field(game, "targetColor");
		// Any targetTable other than 1 counts as table 0.
		int table = (Integer) Phone.field(game, "targetTable") == 1 ? 1 : 0;
		for (int i = 0; i < cards.length; i++) {
			if (cards[i][0] == colour && cards[i][1] == table) {
				return i;
			}
		}
		throw new AssertionError("no card has the target colour");
	}

	/** Time left plus time taken, which a frame leaves as it is: it takes a tick from the time left and adds one to the time taken. */
	static int ticks(ResultScreen game) {
		while (true) {
			int time = game.time, timeLeft = game.timeLeft;
			// Reads again if a frame ran between the two reads, so the sum comes from one frame.
			if (time == game.time) {
				return timeLeft + time;
			}
		}
	}

	@Test
	void theTargetCardFromEitherTableIsRightAnyOtherIsAMissCostingFifteenTicks() throws Exception {
		Phone.startToMenu(false);
		Phone.play(2);
		ResultScreen game = GameCanvas.currentGame;
		boolean[] tables = new boolean[2];
		// Answers right until targets from both tables have come up, at most 20 rounds.
		for (int right = 1; right <= 20 && !(tables[0] && tables[1]); right++) {
			tables[(Integer) Phone.field(game, "targetTable") == 1 ? 1 : 0] = true;
			Phone.key('1' + target(game));
			assertEquals(right, (int) Phone.field(game, "correct"));
		}
		assertTrue(tables[0] && tables[1]);
		int before = ticks(game);
		// The next card, wrapping from the ninth to the first, is a wrong one.
		Phone.key('1' + (target(game) + 1) % 9);
		assertEquals(1, (int) Phone.field(game, "miss"));
		// A miss takes 15 ticks off the total.
		assertEquals(before - 15, ticks(game));
	}
}
