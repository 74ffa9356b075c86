/*
 * Opens About and checks for the intro text and the JAD's version 1.0.0 with no DEMO line, then
 * checks that the right soft key returns to the main menu.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class AboutTest {
	@Test
	void aboutTextAndVersion() throws Exception {
		Phone.startToMenu(false);
		Phone.choose("About");
		Phone.waitFor("the about text", () -> Phone.screen().startsWith("Six quick games") && Phone.shows("Version: 1.0.0"));
		assertFalse(Phone.shows("DEMO"));
		Phone.key(Phone.SOFT2);
		Phone.waitFor("the main menu", () -> Phone.shows("Play"));
	}
}
