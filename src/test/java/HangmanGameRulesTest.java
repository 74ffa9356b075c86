/*
 * Plays the word game of course step 7 by multi-tap. A fully typed word counts as correct. 0
 * clears the letters typed so far. A word with its last letter changed counts as wrong. The
 * in-game menu then still shows one correct word and the expected total of ticks.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class HangmanGameRulesTest {
	/**
	 * Keypad digit for each letter from A to Z: S, at index 18, maps to 7.
	 */
	static final String KEYS = "22233344455566677778889999";

	/** Types the letters by multi-tap, waiting for a letter to be accepted when the next is on the same key. */
	static void type(String letters) {
		char last = 0;
		for (char c : letters.toCharArray()) {
			char key = KEYS.charAt(c - 'A');
			if (key == last) {
				// Waits before a second letter on the same key, so the previous letter is accepted
				// instead of cycling on.
				Phone.pause(1600);
			}
			// Presses the key once for each letter from the key's first letter up to c: C needs
			// three presses of 2, and S four presses of 7.
			for (int i = KEYS.indexOf(key); i <= c - 'A'; i++) {
				Phone.key(key);
			}
			last = key;
		}
	}

	/** The word on show, once it has slid in. */
	static String nextWord(HangmanGame game) {
		Phone.waitFor("the word", () -> !Phone.<Boolean>field(HangmanGame.class, "sliding") && game.state == 1);
		int stage = Phone.field(game, "stage");
		// Words are labels from index 42 on, in the order of wordOrder, and stage counts from 1.
		return TitleScreen.labels[Phone.<int[]>field(game, "wordOrder")[stage - 1] + 42];
	}

	@Test
	void multiTapWordCountsAndZeroClearsWithAPenalty() throws Exception {
		Phone.startToMenu(false);
		Phone.playCourse(7);
		HangmanGame game = (HangmanGame) GameCanvas.currentGame;
		type(nextWord(game));
		Phone.waitFor("the word counted", () -> Phone.<Integer>field(game, "correctCount") == 1);

		String word = nextWord(game);
		type(word.substring(0, 1));
		Phone.key('0');
		Phone.waitFor("the word cleared", () -> Phone.<char[]>field(HangmanGame.class, "typedChars")[0] == ' ' && !HangmanGame.dropping);
		// The last letter is swapped for one that differs from it, so the typed word is always
		// wrong.
		type(word.substring(0, word.length() - 1) + (word.endsWith("A") ? "B" : "A"));
		Phone.waitFor("the wrong word counted", () -> Phone.<Integer>field(game, "wrongCount") == 1);
		Phone.key(Phone.SOFT1);
		Phone.waitFor("the in-game menu", () -> Phone.shows("Continue"));
		assertEquals(1, (int) Phone.<Integer>field(game, "correctCount"));
		assertEquals(1691 - 141, game.timeLeft + game.time);
	}
}
