/**
 * Base for screens; widget actions do nothing unless a subclass overrides the callback.
 */
public abstract class Screen {

	protected void onWidgetAction(TextPanel widget, int action) {
	}
}
