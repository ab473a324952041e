import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Plays the MIDlet in MicroEmulator's Headless host as a player would: keys go through the
 * host's display to the canvas, and time is counted in frames of the game's own loop. Each test
 * class runs in a JVM of its own, so each starts the game afresh. The host loads the game's
 * classes itself (it rewrites their resource loading), so the tests read and call them by name:
 * get("Actor.current.lives").
 */
final class Phone {
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;
	// The states seen while the game started
	static final List<Integer> bootStates = new ArrayList<Integer>();
	// The host's loader of the game's classes
	static ClassLoader game;

	/**
	 * Starts the game and answers the sound question, then waits for the main menu.
	 */
	static void start(final boolean sound) {
		Headless.main(new String[] { "--quiet", "--propertiesjad", "target/ts.jad", "TS" });
		Phone.game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		for (int i = 0; i < 400 && state() != 5; ++i) {
			if (Phone.bootStates.isEmpty() || Phone.bootStates.get(Phone.bootStates.size() - 1) != state()) {
				Phone.bootStates.add(state());
				if (state() == 29) {
					tap(sound ? RIGHT_SOFT : LEFT_SOFT);
				}
			}
			frames(1);
		}
		Phone.bootStates.add(state());
	}

	// Starts a stage as the stage list does, with the given spy
	static void play(final int stage, final int spy) {
		set("GameCanvas.stage", stage);
		call("GameCanvas.changeState", 3);
		for (int i = 0; i < spy; ++i) {
			press('6');
		}
		press('5');
		until(11, 40);
		frames(2);
	}

	// Back to the main menu as its entries do, the cursor on the first entry
	static void menu() {
		call("GameCanvas.changeState", 5);
		set("GameCanvas.menuIndex", 0);
	}

	// Where the actor of a scene record is in the pool, -1 while it is not in play
	static int slot(final int record) {
		return ((short[])get("GameCanvas.actorSlots"))[record];
	}

	// The flags byte of a scene record as the stage keeps it
	static int flags(final int record) {
		return ((byte[])get("GameCanvas.sceneData"))[2 + record * 20 + 4];
	}

	// Puts the spy somewhere on the stage, in pixels
	static void teleport(final int x) {
		set("Actor.current.posX", x << 8);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static void tap(final int key) {
		display().keyPressed(key);
		display().keyReleased(key);
	}

	// Taps, each followed by enough frames that the same key counts again
	static void press(final int... keys) {
		for (final int key : keys) {
			tap(key);
			frames(7);
		}
	}

	static void hold(final int key, final int frames) {
		display().keyPressed(key);
		frames(frames);
		display().keyReleased(key);
		frames(1);
	}

	static void sleep(final long millis) {
		try {
			Thread.sleep(millis);
		} catch (final InterruptedException ex) {
			throw new AssertionError(ex);
		}
	}

	static void frames(final int count) {
		for (int i = 0; i < count; ++i) {
			final Object start = get("GameCanvas.frameStartTime");
			final long end = System.currentTimeMillis() + 10000;
			while (start.equals(get("GameCanvas.frameStartTime")) && System.currentTimeMillis() < end) {
				Thread.yield();
			}
		}
	}

	// Waits up to the given number of frames for the state
	static void until(final int state, final int frames) {
		for (int i = 0; i < frames && state() != state; ++i) {
			frames(1);
		}
		assertTrue("state " + state() + " instead of " + state, state() == state);
	}

	static int state() {
		return (Integer)get("GameCanvas.state");
	}

	// A static field of a game class, or what it holds: "Actor.current.posX", "GameCanvas.actorPool[3].kind"
	static Object get(final String path) {
		try {
			final String[] names = path.split("[.\\[\\]]+");
			Object value = null;
			Class<?> type = Phone.game.loadClass(names[0]);
			for (int i = 1; i < names.length; ++i) {
				if (Character.isDigit(names[i].charAt(0))) {
					value = Array.get(value, Integer.parseInt(names[i]));
				} else {
					final Field field = (value == null ? type : value.getClass()).getDeclaredField(names[i]);
					field.setAccessible(true);
					value = field.get(value);
				}
			}
			return value;
		} catch (final Exception ex) {
			throw new AssertionError(path, ex);
		}
	}

	static int number(final String path) {
		return ((Number)get(path)).intValue();
	}

	static void set(final String path, final Object value) {
		final int dot = path.lastIndexOf('.');
		final String owner = path.substring(0, dot);
		run(() -> {
			try {
				final Object target = owner.indexOf('.') < 0 ? null : get(owner);
				final Class<?> type = target == null ? Phone.game.loadClass(owner) : target.getClass();
				final Field field = type.getDeclaredField(path.substring(dot + 1));
				field.setAccessible(true);
				field.set(target, value);
			} catch (final Exception ex) {
				throw new AssertionError(path, ex);
			}
		});
	}

	// Calls a static method of a game class between two frames: call("GameCanvas.changeState", 5)
	static void call(final String path, final Object... arguments) {
		run(() -> {
			try {
				final Class<?> type = Phone.game.loadClass(path.substring(0, path.indexOf('.')));
				for (final Method method : type.getDeclaredMethods()) {
					if (method.getName().equals(path.substring(path.indexOf('.') + 1)) && method.getParameterCount() == arguments.length) {
						method.setAccessible(true);
						method.invoke(null, arguments);
					}
				}
			} catch (final Exception ex) {
				throw new AssertionError(path, ex);
			}
		});
	}

	// Runs between two frames, on the thread that paints
	static void run(final Runnable runnable) {
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(runnable);
		frames(2);
	}
}
