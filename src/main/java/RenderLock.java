/*
 * Base for playable sources, each of which adds itself to a static list when constructed. release
 * halts the current source, if there is one, then frees every registered source.
 */
import java.util.Vector;

public abstract class RenderLock {
	static RenderLock current;
	private static final Vector sources = new Vector();
	int loopCount = 1;

	RenderLock() {
		sources.addElement(this);
	}

	public abstract void play();

	public abstract void halt();

	abstract void free();

	public final void setLoopCount(int loops) {
		loopCount = loops;
	}

	public static void stopCurrent() {
		if (current != null) {
			current.halt();
		}
	}

	public static void release() {
		stopCurrent();
		for (int i = 0; i < sources.size(); i++) {
			((RenderLock) sources.elementAt(i)).free();
		}
	}
}
