/*
 * Starts with DemoMode on and checks that New game goes straight to the demo's closing text with a
 * Buy key and no game, that Buy and the exit goodbye each send the JAD's buy link as a platform
 * request, and that About begins with DEMO.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class DemoModeTest {
	@Test
	void demoModeShowsDemoEndsTheCourseAndOffersTheBuyLinkOnExit() throws Exception {
		Phone.startToMenu(false, "DemoMode: ON", "DemoURL: http://localhost/buy");
		Phone.choose("Play");
		Phone.choose("New game");
		Phone.waitFor("the demo's end", () -> Phone.screen().startsWith("Thank you"));
		assertEquals("Thank you for playing the demo! Buy the full game for all six games.", Phone.screen());
		assertEquals("Buy", Phone.text(Phone.panel().leftCommand));
		assertNull(GameCanvas.currentGame);
		Phone.key(Phone.SOFT1);
		// The platform request is recorded rather than opened, so each Buy press adds exactly one
		// entry.
		Phone.waitFor("the buy link", () -> Phone.requests.size() == 1);
		assertEquals("http://localhost/buy", Phone.requests.get(0));
		Phone.choose("About");
		Phone.waitFor("DEMO", () -> Phone.texts().get(0).equals("DEMO"));
		Phone.key(Phone.SOFT2);
		Phone.choose("Exit");
		Phone.key(Phone.SOFT1);
		Phone.waitFor("the demo goodbye", () -> Phone.screen().equals(GameScreen2.messages[46]));
		Phone.key(Phone.SOFT1);
		Phone.waitFor("the buy link on exit", () -> Phone.requests.size() == 2);
		assertEquals("http://localhost/buy", Phone.requests.get(1));
	}
}
