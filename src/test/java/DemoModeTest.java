import org.junit.jupiter.api.Test;

class DemoModeTest {
	@Test
	void demoModeShowsDemo() throws Exception {
		Phone.startToMenu(false, "DemoMode: ON");
		Phone.choose("About");
		Phone.waitFor("DEMO", () -> Phone.texts().get(0).equals("DEMO"));
	}
}
