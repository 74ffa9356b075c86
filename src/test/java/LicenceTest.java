/*
 * Starts the MIDlet with licence checking on, against a local HTTP server. A body of "expired"
 * shows a "License: expired" alert, and dismissing it destroys the MIDlet with no panel left. Once
 * the server is stopped, the same start shows "License: connection failed" and also ends.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.InetSocketAddress;

import javax.microedition.lcdui.Alert;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class LicenceTest {
	@Test
	void noValidAnswerOrNoLicenceServerEndsTheMidlet() throws Exception {
		// Port 0 lets the system pick a free port, which is read back for the licence address.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "expired".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			Phone.start("EnableMRC: ON", "CarrierDeviceId: 42", "LicenseURL: http://127.0.0.1:" + server.getAddress().getPort() + "/check?game=1");
			Phone.waitFor("the licence alert", () -> PlatformMIDlet.display != null && PlatformMIDlet.display.getCurrent() instanceof Alert);
			assertEquals("License: expired", ((Alert) PlatformMIDlet.display.getCurrent()).getTitle());
			Phone.key(Phone.SOFT2);
			Phone.waitFor("the end of the MIDlet", () -> Phone.destroyed);
			assertNull(Phone.panel());
		} finally {
			server.stop(0);
		}
		// The server has stopped, but its port is still read from the old address, so the second
		// start cannot connect.
		Phone.destroyed = false;
		Phone.start("EnableMRC: ON", "LicenseURL: http://127.0.0.1:" + server.getAddress().getPort() + "/check?game=1");
		Phone.waitFor("the second licence alert", () -> PlatformMIDlet.display.getCurrent() instanceof Alert && ((Alert) PlatformMIDlet.display.getCurrent()).getTitle().equals("License: connection failed"));
		// The key is pressed again on each poll until the alert is gone, as a single press may
		// arrive before the alert takes keys.
		Phone.waitFor("the alert to close", () -> {
			Phone.key(Phone.SOFT2);
			return !(PlatformMIDlet.display.getCurrent() instanceof Alert);
		});
		Phone.waitFor("the end of the MIDlet", () -> Phone.destroyed);
	}
}
