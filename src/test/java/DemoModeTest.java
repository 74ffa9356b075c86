import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DemoModeTest {
	@Test
	void demoModeShowsDemoAndOffersTheBuyLinkOnExit() throws Exception {
		Phone.startToMenu(false, "DemoMode: ON", "DemoURL: http://localhost/buy");
		Phone.choose("About");
		Phone.waitFor("DEMO", () -> Phone.texts().get(0).equals("DEMO"));
		Phone.key(Phone.SOFT2);
		Phone.choose("Exit");
		Phone.key(Phone.SOFT1);
		Phone.waitFor("the demo goodbye", () -> Phone.screen().equals(GameScreen2.messages[46]));
		Phone.key(Phone.SOFT1);
		Phone.waitFor("the buy link", () -> Phone.requests.size() == 1);
		assertEquals("http://localhost/buy", Phone.requests.get(0));
	}
}
