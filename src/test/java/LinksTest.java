/*
 * Starts with the two link keys in the JAD and checks that More games and Partner site both appear
 * in the main menu, and that confirming Partner site sends its link as a platform request, then
 * returns to the menu.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LinksTest {
	@Test
	void linkKeysOfTheJadShowTheirItemsAndOpenTheLink() throws Exception {
		Phone.startToMenu(false, "PortalURL: http://localhost/more", "PartnerURL: http://localhost/partner");
		assertEquals("[Play, Records, More games, Partner site, Settings, Help, About, Exit]", Phone.texts().toString());
		Phone.choose("Partner site");
		Phone.waitFor("the link dialog", () -> Phone.screen().equals("Open the partner site in the browser?"));
		Phone.key(Phone.SOFT1);
		Phone.waitFor("the link", () -> Phone.requests.size() == 1);
		assertEquals("http://localhost/partner", Phone.requests.get(0));
		Phone.waitFor("the main menu", () -> Phone.shows("Play"));
	}
}
