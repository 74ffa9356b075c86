import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/** Runs the real MIDlet in MicroEmulator's headless phone and presses its keys. */
final class Phone {
	/**
	 * Key codes sent by the device's buttons; each must match a button, or button() fails.
	 */
	static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, SOFT1 = -21, SOFT2 = -22;

	static final List<String> requests = new ArrayList<>();
	static volatile boolean destroyed;
	private static String[] jad;

	static {
		try {
			// A unique temp name made into an empty directory, giving each test JVM its own
			// user.home.
			File home = File.createTempFile("phone", "");
			home.delete();
			home.mkdirs();
			System.setProperty("user.home", home.getPath());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Starts the MIDlet with these JAD lines ("Key: value"); the host's link requests and end are recorded. */
	static void start(String... jadLines) throws Exception {
		jad = jadLines;
		File file = File.createTempFile("program", ".jad");
		file.deleteOnExit();
		try (FileWriter out = new FileWriter(file)) {
			// Fixed header lines; the About test expects this version.
			out.write("MIDlet-1: Program,,PlatformMIDlet\nMIDlet-Name: Program\nMIDlet-Vendor: Program\nMIDlet-Version: 1.0.0\n");
			for (String line : jadLines) {
				out.write(line + "\n");
			}
		}
		// The system class loader makes the MIDlet's classes the same ones the tests read
		// directly.
		Headless.main(new String[] {"--device", "device/device.xml", "--propertiesjad", file.getPath(), "--rms", "file", "--usesystemclassloader", "PlatformMIDlet"});
		MicroEmulator host = MIDletBridge.getMicroEmulator();
		// Link requests and the MIDlet's end are only recorded, never passed on; platformRequest
		// returns false, and every other call goes to the host.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Phone.class.getClassLoader(), new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
			if (method.getName().equals("platformRequest")) {
				requests.add((String) args[0]);
				return false;
			}
			if (method.getName().equals("notifyDestroyed")) {
				destroyed = true;
				return null;
			}
			return method.invoke(host, args);
		}));
	}

	/** Ends the MIDlet's loop and starts it again on the same record stores. */
	static void restart() throws Exception {
		MainCanvas.requestExit();
		// Waits up to 10 s for the old loop to end before starting again.
		Phone.<Thread>field(MainCanvas.class, "thread").join(10000);
		// Cleared so waits after the new start cannot see the old instance.
		GameScreen2.instance = null;
		destroyed = false;
		start(jad);
	}

	/** Starts, answers the "Enable sound?" prompt and waits for the main menu. */
	static void startToMenu(boolean sound, String... jadLines) throws Exception {
		start(jadLines);
		waitFor("the sound prompt", () -> shows(GameScreen2.messages[34]) && GameScreen2.instance.state == 2);
		key(sound ? SOFT1 : SOFT2);
		waitFor("the main menu", () -> shows(GameScreen2.messages[38]) && shows(GameScreen2.messages[1]));
	}

	/** Presses and releases the phone's button that sends this key code. */
	static void key(int code) {
		press(code);
		// Held, then followed by a pause, so the game loop sees both the press and the release.
		pause(120);
		release(code);
		pause(200);
	}

	private static J2SEButton button(int code) {
		for (Object button : DeviceFactory.getDevice().getButtons()) {
			if (((J2SEButton) button).getKeyCode() == code) {
				return (J2SEButton) button;
			}
		}
		throw new AssertionError("no button sends " + code);
	}

	static void press(int code) {
		((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonPressed(button(code), (char) Math.max(code, 0));
	}

	static void release(int code) {
		((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonReleased(button(code), (char) Math.max(code, 0));
	}

	/** Presses the keys typed as phone keys: digits, '*' and '#'. */
	static void keys(String typed) {
		for (char c : typed.toCharArray()) {
			key(c);
		}
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static void waitFor(String what, BooleanSupplier condition) {
		// Gives up after 30 s, naming the wait and what the screen shows.
		long end = System.currentTimeMillis() + 30000;
		while (!holds(condition)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + "; screen shows " + texts());
			}
			pause(50);
		}
	}

	private static boolean holds(BooleanSupplier condition) {
		try {
			return condition.getAsBoolean();
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** A private field of the object, or a private static field when the object is a class. */
	@SuppressWarnings("unchecked")
	static <T> T field(Object target, String name) {
		try {
			Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
			// Walks up the superclasses to the one declaring the name; an unknown name runs past
			// Object and throws NullPointerException.
			while (!java.util.Arrays.stream(type.getDeclaredFields()).anyMatch(f -> f.getName().equals(name))) {
				type = type.getSuperclass();
			}
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			// A null receiver reads the static field.
			return (T) field.get(target instanceof Class ? null : target);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static TextPanel panel() {
		return GameScreen2.instance == null ? null : (TextPanel) field(GameScreen2.instance, "activeWidget");
	}

	static String text(Node node) {
		// The caption, when captionIndex is not -1, comes first with a space.
		String prefix = node.captionIndex == -1 ? "" : node.labels[node.captionIndex] + " ";
		// valueType 4 shows the value as is, 3 a label, 6 a label picked through an int array; any
		// other type shows only the caption.
		if (node.valueType == 4) {
			return prefix + node.value;
		}
		if (node.valueType == 3) {
			return prefix + node.labels[node.labelIndex];
		}
		if (node.valueType == 6) {
			return prefix + node.labels[((int[]) node.value)[node.index]];
		}
		return prefix;
	}

	/** The lines of the panel that is current, or an empty list while a game runs. */
	static List<String> texts() {
		List<String> lines = new ArrayList<>();
		TextPanel panel = panel();
		if (panel != null) {
			// Reads a copy, so the game thread can change the items meanwhile.
			for (Object node : new ArrayList<Object>(panel.items)) {
				lines.add(text((Node) node));
			}
		}
		return lines;
	}

	/** The panel's lines joined by spaces. */
	static String screen() {
		return String.join(" ", texts());
	}

	/** How many clips play now on the sound device. */
	static int playing() {
		int count = 0;
		for (Mixer.Info info : AudioSystem.getMixerInfo()) {
			for (Line line : AudioSystem.getMixer(info).getSourceLines()) {
				if (line instanceof Clip && ((Clip) line).isRunning()) {
					count++;
				}
			}
		}
		return count;
	}

	static boolean shows(String line) {
		return texts().contains(line);
	}

	static String focused() {
		TextPanel panel = panel();
		return panel == null || panel.focusedItem == null ? null : text(panel.focusedItem);
	}

	/** Free play: unlocks the game of levelData[level], starts it from Play > Games and presses 5. */
	static void play(int level) {
		// A zero in column 2 unlocks the level's game.
		TitleScreen.levelData[level][2] = 0;
		choose("Play");
		choose("Games");
		// Column 1 holds the label index of the game's name.
		choose(TitleScreen.labels[TitleScreen.levelData[level][1]]);
		waitFor("the game", () -> GameCanvas.currentGame != null && GameCanvas.currentGame.state == 0);
		key('5');
		waitFor("the game to start", () -> GameCanvas.currentGame.state == 1);
	}

	/** The course from step (as a saved course would be): Play > Continue, then 5 on the tip and 5 on the game. */
	static void playCourse(int step) {
		GameCanvas.courseStep = step;
		// Marks a course in progress so the play menu offers Continue, messages[31].
		setStatic(TitleScreen.class, "courseInProgress", 1);
		choose("Play");
		choose(GameScreen2.messages[31]);
		waitFor("the tip", () -> GameCanvas.gameType == 2);
		key('5');
		waitFor("the game", () -> GameCanvas.gameType != 2 && GameCanvas.currentGame.state == 0);
		key('5');
		waitFor("the game to start", () -> GameCanvas.currentGame.state == 1);
	}

	static void setStatic(Class<?> type, String name, int value) {
		try {
			// Only the class's own fields, not inherited ones.
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.setInt(null, value);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** Moves the focus down to the item and selects it. */
	static void choose(String item) {
		waitFor(item, () -> shows(item));
		// Moves only down, at most 12 times; an item the focus cannot reach fails the test.
		for (int i = 0; i < 12 && !item.equals(focused()); i++) {
			key(DOWN);
		}
		if (!item.equals(focused())) {
			throw new AssertionError(item + " cannot be focused; screen shows " + texts());
		}
		key(SELECT);
	}
}
