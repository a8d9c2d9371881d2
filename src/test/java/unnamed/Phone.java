package unnamed;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

import app.App;

/**
 * Starts the real MIDlet once per test JVM in MicroEmulator's headless phone, and drives it with
 * the key codes of keymap.bin as the phone sends them.
 */
public abstract class Phone {
	/**
	 * The negative codes are the arrow and soft keys as the phone sends them; THRUST is the '5'
	 * key.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, BACK = -7, THRUST = '5';

	static DisplayManager dm;

	@BeforeClass
	public static void boot() {
		// Only the first test class in a JVM boots the MIDlet, and later ones share its running
		// state.
		if (DisplayManager.instance == null) {
			// With --rms memory, records live in memory only, so each JVM starts with none.
			Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "app.App" });
			waitFor("the MIDlet shows its first screen", () -> DisplayManager.instance != null && DisplayManager.instance.currentScreen != null);
		}
		dm = DisplayManager.instance;
	}

	static void waitFor(String what, BooleanSupplier cond) {
		// Waits up to 40 s, polling every 5 ms.
		long end = System.currentTimeMillis() + 40000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting until " + what);
			}
			sleep(5);
		}
	}

	/** A short press, as the menu reads it at once. */
	static void tap(int code) {
		dm.keyPressed(code);
		dm.keyReleased(code);
	}

	/** Holds a key until the game loop has seen what it should do. */
	static void hold(int code, String what, BooleanSupplier until) {
		dm.keyPressed(code);
		// The key is released even on timeout, so a later test never sees it held.
		try {
			waitFor(what, until);
		} finally {
			dm.keyReleased(code);
		}
	}

	static Object get(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static void set(Object o, String name, Object value) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			f.set(o, value);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static int state(Screen s) {
		// state is a private byte field, read by reflection.
		return ((Byte) get(s, "state")).intValue();
	}

	static boolean on(Screen s) {
		return dm.currentScreen == s;
	}

	/** The main menu, language chosen (English on a first run), cursor on New game. */
	static void menu() {
		MenuScreen m = App.menuScreen;
		long end = System.currentTimeMillis() + 40000;
		// Steps toward the menu on New game from any screen, giving up after 40 s.
		while (!(on(m) && state(m) == 3 && m.menuCursor == 0) && System.currentTimeMillis() < end) {
			if (on(m) && state(m) == 3) {
				// On a first run, picks language 1, whose texts use the _en suffix.
				if (m.menuCursor == 12 && App.firstRun) {
					m.selectedLanguage = 1;
					tap(SELECT);
				} else if (m.menuCursor > 8) {
					tap(BACK);
				} else {
					m.menuCursor = 0;
				}
			} else if (on(App.optionsScreen) && state(App.optionsScreen) != 6) {
				hold(BACK, "play is left", () -> !on(App.optionsScreen));
			} else if (on(App.textScreen)) {
				hold(SELECT, "the text is left", () -> !on(App.textScreen));
			} else {
				sleep(50);
			}
		}
		// On failure, reports the screen and play state that were reached.
		waitFor("the menu, from " + dm.currentScreen + " play state " + state(App.optionsScreen), () -> on(m) && state(m) == 3 && m.menuCursor == 0);
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static MenuScreen m() {
		return App.menuScreen;
	}

	static OptionsScreen play() {
		return App.optionsScreen;
	}

	static TileMap map() {
		return (TileMap) get(App.optionsScreen, "map");
	}

	/** A new game from the menu at a start level; level 1 shows the help first. */
	static void newGame(int level) {
		menu();
		tap(SELECT);
		// Set directly, so any level can be chosen, even one past savedLevel.
		play().startLevel = (short) level;
		tap(SELECT);
		if (level == 1) {
			hold(SELECT, "the help is closed", () -> on(play()));
		}
		waitFor("the level title", () -> on(play()) && state(play()) == 1);
	}

	/** Past the level title and the gift goal, into play. */
	static void startPlay() {
		hold(THRUST, "the goal", () -> state(play()) != 1);
		// State 2, the gift goal, does not always follow the title.
		if (state(play()) == 2) {
			hold(THRUST, "play", () -> state(play()) == 3);
		}
	}
}
