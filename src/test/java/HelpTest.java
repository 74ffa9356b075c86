/*
 * Opens How to play, then lists the eight game names in order and opens each one's help, which
 * must be headed by the game's name and have more than two lines.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HelpTest {
	@Test
	void howToPlayAndTheHelpOfEachGame() throws Exception {
		Phone.startToMenu(false);
		Phone.choose("Help");
		Phone.choose("How to play");
		Phone.waitFor("how to play", () -> Phone.screen().contains("5 to select"));
		Phone.key(Phone.SOFT2);
		Phone.choose("Games");
		String[] games = {"Quick Count", "Colour Bars", "Colour Cards", "Quick Sums", "Shape Finder", "Word Tap", "Shape Catch", "Reaction"};
		Phone.waitFor("the game list", () -> Phone.shows(games[7]));
		assertEquals(String.join(" ", games), Phone.screen());
		for (String game : games) {
			Phone.choose(game);
			Phone.waitFor("the help of " + game, () -> Phone.texts().get(0).equals(game));
			assertTrue(Phone.texts().size() > 2);
			Phone.key(Phone.SOFT2);
		}
	}
}
