import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the real GMidlet inside MicroEmulator (headless, file record stores under
 * target/home), presses keys and reads the game's state by reflection through the MIDlet's class
 * loader.
 */
final class Emu {
	/**
	 * Negative codes for the keys, passed straight to the display as key events.
	 */
	static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static final File home = new File("target/home");

	static MIDlet midlet;

	static {
		// Set in the static block so MicroEmulator files land under target/home from the first
		// start.
		System.setProperty("user.home", home.getAbsolutePath());
	}

	/** Starts GMidlet, with empty record stores when fresh, and waits for the title scene. */
	static void start(boolean fresh) throws Exception {
		if(fresh) {
			// Removing the stores makes the game start with default options and scores.
			delete(new File(home, ".microemulator"));
		}
		// Kept so a MIDlet left from an earlier start is not taken for the new one.
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] { "--rms", "file", "GMidlet" });
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != before
				&& MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GMidlet"));
		midlet = MIDletBridge.getCurrentMIDlet();
		// Scene 1 at step 2 is the title waiting for a key.
		waitFor(() -> scene() == 1 && (Integer) get("MainCanvas", "stepInScene") == 2);
	}

	/** Starts GMidlet and opens the main menu after the title's 3 s wait. */
	static void toMenu(boolean fresh) throws Exception {
		start(fresh);
		// The title takes a key only after 3000 ms.
		waitFor(() -> (Integer) get("MainCanvas", "sceneTimer") > 3000);
		key(FIRE);
		waitForScene(2);
	}

	/** Ends a MIDlet that is still running, the way the exit prompt does. */
	static void stop() throws Exception {
		if(midlet != null && scene() != -1) {
			set("MainCanvas", "sceneIndex", -1);
			waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
		}
		midlet = null;
	}

	/** Confirms the exit prompt from the main menu and waits until the MIDlet has ended. */
	static void exit() throws Exception {
		menu(6);
		key(LEFT_SOFT);
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
	}

	static void key(int code) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		// The pauses let the game thread handle the press and the release before the next event.
		Thread.sleep(150);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
		Thread.sleep(150);
	}

	/** Opens main menu entry i (0 continue ... 6 exit) from the main menu. */
	static void menu(int item) throws Exception {
		// No timeout here: item 0 exists only with a saved game, otherwise this loops forever.
		while((Integer) get("MainCanvas", "selectedMenuIndex") != item) {
			key(DOWN);
		}
		key(FIRE);
	}

	static Object canvas() throws Exception {
		return get(midlet, "canvas");
	}

	static int scene() throws Exception {
		return (Integer) get("MainCanvas", "sceneIndex");
	}

	static void waitForScene(int scene) throws Exception {
		waitFor(() -> scene() == scene);
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(Condition c) throws Exception {
		// Every wait fails after 15 s instead of hanging the test.
		long end = System.currentTimeMillis() + 15000;
		while(!c.holds()) {
			if(System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	static Class<?> cls(String name) throws Exception {
		// Loaded through the MIDlet's loader so the statics are the running game's, not a copy on
		// the test class path.
		return Class.forName(name, true, midlet.getClass().getClassLoader());
	}

	private static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(String cls, String name) throws Exception {
		return field(cls(cls), name).get(null);
	}

	static void set(String cls, String name, Object value) throws Exception {
		field(cls(cls), name).set(null, value);
	}

	static Object get(Object o, String name) throws Exception {
		return field(o.getClass(), name).get(o);
	}

	static void set(Object o, String name, Object value) throws Exception {
		field(o.getClass(), name).set(o, value);
	}

	static Object call(String cls, String name, Class<?>[] types, Object... args) throws Exception {
		Method m = cls(cls).getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(null, args);
	}

	private static void delete(File f) {
		File[] files = f.listFiles();
		if(files != null) {
			for(File child : files) {
				delete(child);
			}
		}
		// Children are deleted first because a directory must be empty to delete.
		f.delete();
	}
}
