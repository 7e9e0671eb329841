import java.lang.reflect.Field;

/**
 * Test helper: runs the game behind the splash's check. MicroEmulator starts headless with the
 * records in memory, the game's MIDlet is created in that context, and the splash's gate is
 * raised by reflection, as markStarted does once the check has passed; the check itself is left
 * as it is. Each test class runs in a JVM of its own (see pom.xml).
 */
final class Harness {
	static NET_Lizard midlet;

	interface Condition {
		boolean holds() throws Exception;
	}

	/** The game's MIDlet with a display, behind the check. */
	static synchronized NET_Lizard midlet() throws Exception {
		if (midlet == null) {
			org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "TestMIDlet"});
			waitFor(new Condition() {
				public boolean holds() {
					return TestMIDlet.started;
				}
			}, 20000);
			midlet = new NET_Lizard();
			Field gate = Battle.class.getDeclaredField("hashSeed");
			gate.setAccessible(true);
			gate.setInt(null, 1);
		}
		return midlet;
	}

	/** Hands over to the game canvas as the splash's end does, and waits for the title screen. */
	static GameScreen startGame() throws Exception {
		midlet().finishSplash();
		midlet.startGame();
		waitFor(new Condition() {
			public boolean holds() {
				return MenuView.loadProgress >= 100 && MenuView.loadProgress <= 102;
			}
		}, 30000);
		return NET_Lizard.canvas;
	}

	/** Presses and releases a key on the game canvas, a frame or two apart. */
	static void press(int key) throws Exception {
		NET_Lizard.canvas.keyPressed(key);
		Thread.sleep(150);
		NET_Lizard.canvas.keyReleased(key);
		Thread.sleep(150);
	}

	/** A static field of MenuView, read by reflection. */
	static Object menu(String name) throws Exception {
		Field field = MenuView.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	/** The labels of the menu on screen. */
	static String[] labels() throws Exception {
		return (String[]) menu("itemLabels");
	}

	/** Moves the cursor down to the item labelled strings[label] and selects it. */
	static void choose(int label) throws Exception {
		for (int i = 0; !GameScreen.strings[label].equals(labels()[MenuView.cursorIndex]); i++) {
			if (i >= labels().length) {
				throw new AssertionError("no item " + GameScreen.strings[label]);
			}
			final int cursor = MenuView.cursorIndex;
			press(56);
			waitFor(() -> MenuView.cursorIndex != cursor, 5000);
		}
		press(53);
	}

	static void waitFor(Condition condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}
}
