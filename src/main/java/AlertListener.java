/*
 * Any command, on whatever displayable this listener is set on, switches the display back to the
 * shared main canvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class AlertListener implements CommandListener {

	public void commandAction(Command command, Displayable displayable) {
		PlatformMIDlet.display.setCurrent(PlatformMIDlet.canvas);
	}
}
