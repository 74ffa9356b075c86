/*
 * Plays game 6 on the emulated phone: checks that key presses move the board in 12-pixel steps and
 * stop it at the right edge, then steers by predicting falling shapes and drops caught ones until
 * stage 1.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class PuzzleScreenRulesTest {
	static ResultScreen game;

	static int get(String name) {
		return Phone.<Integer>field(game, name);
	}

	/** Holds the key until the board moves and gives how far it went. */
	static int move(int key) {
		int x = get("boardX");
		Phone.press(key);
		Phone.waitFor("the board to move", () -> get("boardX") != x);
		Phone.release(key);
		Phone.pause(150);
		return get("boardX") - x;
	}

	/** Lets go of the key held (0 for none) and holds the wanted one. */
	static int hold(int held, int wanted) {
		// Letting go and waiting for keyState 0 first keeps two keys from being held together.
		if (held != wanted && held != 0) {
			Phone.release(held);
			Phone.waitFor("the key to be let go", () -> GameCanvas.keyState == 0);
		}
		if (held != wanted && wanted != 0) {
			Phone.press(wanted);
		}
		return wanted;
	}

	@Test
	void theBoardMovesCatchesShapesIntoItsSlotsDropsThemAndCompletesThePattern() throws Exception {
		Phone.startToMenu(false);
		Phone.play(6);
		game = GameCanvas.currentGame;
		Phone.waitFor("the play", () -> get("pauseTicks") == 0);
		int width = get("boardWidth"), top = get("boardY"), edge = GameCanvas.screenWidth - width / 2, right = move('6'), left = move('4');
		assertTrue(right > 0 && right % 12 == 0 && left < 0 && left % 12 == 0, right + " " + left);
		hold(0, Phone.RIGHT);
		Phone.waitFor("the right edge", () -> get("boardX") == edge);
		Phone.pause(300);
		assertEquals(edge, get("boardX"));

		boolean dropped = false;
		for (int held = hold(Phone.RIGHT, 0); get("stage") == 0 && game.state == 1; Phone.pause(10)) {
			int[] slots = Phone.field(game, "playerSlots"), key = Phone.field(game, "answerKey");
			boolean caught = false, wrong = false;
			for (int k = 0; k < 3; k++) {
				caught |= slots[k] != -1;
				wrong |= slots[k] != -1 && slots[k] != key[k];
			}
			// Drops on any wrong slot, and on the first catch so that a drop surely happens.
			if (wrong || caught && !dropped) {
				held = hold(hold(held, 0), '5');
				Phone.waitFor("the drop", () -> Arrays.equals(new int[] {-1, -1, -1}, Phone.field(game, "playerSlots")));
				held = hold(held, 0);
				dropped = true;
			}
			int target = get("boardX"), soonest = 99;
			for (int[] item : Phone.<int[][]>field(game, "fallingItems")) {
				// Steps the path until it passes the board's top: x moves by item[4], y by a speed
				// growing by one per step; n counts the steps, at least one.
				int x = item[1] + get("cellWidth") / 2, y = item[2], dy = item[5], n = 0, k = 0;
				for (; n == 0 || y <= top; n++) {
					x += item[4];
					y += dy++;
				}
				// k is the first empty slot wanting this shape, else 3.
				while (k < 3 && (key[k] != item[9] || slots[k] != -1)) {
					k++;
				}
				if (item[0] >= 0 && y < GameCanvas.screenHeight - 20 && n < soonest) {
					soonest = n;
					// A wanted shape goes over the middle of third k, e.g. width 90 and k 1 give x
					// - 45; other shapes are dodged by 20 pixels.
					target = k < 3 ? x - k * width / 3 - width / 6 : x + 20 <= edge ? x + 20 : x - width - 20;
				}
			}
			int diff = target - get("boardX");
			// A 6-pixel dead zone, half a step, keeps the board from swinging past the target.
			held = hold(held, diff > 6 ? Phone.RIGHT : diff < -6 ? Phone.LEFT : 0);
		}
		assertTrue(dropped);
		assertEquals(1, get("stage"));
	}
}
