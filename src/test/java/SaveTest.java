import static org.junit.Assert.*;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Saving and resuming: settings and progress go to the record store through ResourceLoader and
 * come back when the MIDlet starts again. The store lives on in this JVM; a restart is a fresh
 * ResourceLoader class (its static start reads the record) plus loading as GameScreen.run does.
 * The methods run in name order: the first one needs the store still empty.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
	static Object field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	/** Moves down to the item with this action and flag on the current screen and selects it. */
	static void choose(int action, int flag) throws Exception {
		for (int i = 0; i < 20; i++) {
			byte[] actions = (byte[]) field(MenuView.class, "itemActions");
			byte[] flags = (byte[]) field(MenuView.class, "itemFlags");
			final short at = MenuView.cursorIndex;
			if (actions != null && actions[at] == action && flags[at] == flag) {
				Harness.press(53);
				return;
			}
			Harness.press(56);
			Harness.waitFor(() -> MenuView.cursorIndex != at, 5000);
		}
		fail("no item " + action + "/" + flag + " on screen " + MenuView.screenState);
	}

	/** Drops what the game holds in memory and loads the record as a new start of the MIDlet does. */
	static void restart() throws Exception {
		ClassLoader fresh = new ClassLoader(SaveTest.class.getClassLoader()) {
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				Class<?> c = name.equals("ResourceLoader") ? findLoadedClass(name) : super.loadClass(name, resolve);
				if (c != null) {
					return c;
				}
				try (InputStream in = getParent().getResourceAsStream("ResourceLoader.class")) {
					byte[] code = new byte[1 << 16];
					int n = 0;
					for (int r; (r = in.read(code, n, code.length - n)) > 0;) {
						n += r;
					}
					return defineClass(name, code, 0, n);
				} catch (java.io.IOException e) {
					throw new ClassNotFoundException(name, e);
				}
			}
		};
		ResourceLoader.data = (byte[]) field(Class.forName("ResourceLoader", true, fresh), "data");
		// the fields the settings fill, back at their values of a new JVM
		PowerLevel.volume = 100;
		GameScreen.vibrationOn = true;
		GameScreen.progress = 0;
		GameScreen.currentLevel = 0;
		GameScreen.turnSpeed = 0;
		Language.difficulty = 1;
		Battle.loadSettings(false, true);
	}

	// A first run (no record) starts with the defaults; options changed in the menus (turn
	// speed steps 0..4) and the mission reached are saved when the game is left, and come back
	// after a restart.
	@Test
	public void a_settingsAndProgressSurviveARestart() throws Exception {
		Harness.midlet();
		assertNull(javax.microedition.rms.RecordStore.listRecordStores());
		Harness.startGame();
		Harness.waitFor(() -> MenuView.loadProgress > 102, 20000);
		// volume, turn speed, slot, difficulty, mission reached
		assertArrayEquals(new int[] {60, 0, 1, 0, 0}, new int[] {PowerLevel.volume, GameScreen.turnSpeed,
				GameScreen.currentLevel, Language.difficulty, GameScreen.progress});

		Harness.press(53);
		Harness.waitFor(() -> MenuView.menuShown && MenuView.screenState == 0, 20000);
		choose(0, -2); // "Turn on sound?" yes
		Harness.waitFor(() -> MenuView.screenState == 1, 20000);
		choose(2, 0); // options
		Harness.waitFor(() -> MenuView.screenState == 3, 20000);
		choose(0, 1); // sound 60% -> 70%
		choose(0, 2); // vibration off
		Harness.waitFor(() -> PowerLevel.volume == 70 && !GameScreen.vibrationOn, 5000);
		for (int i = 1; i <= 5; i++) {
			choose(0, 4); // turn speed 1, 2, 3, 4, then round to 0
			final int speed = i % 5;
			Harness.waitFor(() -> GameScreen.turnSpeed == speed, 5000);
		}
		Harness.press(52); // and left, round to 4, then 3
		Harness.waitFor(() -> GameScreen.turnSpeed == 4, 5000);
		Harness.press(52);
		Harness.waitFor(() -> GameScreen.turnSpeed == 3, 5000);
		GameScreen.progress = 3; // as nextLevel leaves it on reaching mission 3
		choose(0, 0); // back
		Harness.waitFor(() -> MenuView.screenState == 1, 20000);
		choose(14, 0); // exit
		Harness.waitFor(() -> MenuView.screenState == 8, 20000);
		choose(11, 0); // yes
		Field loop = GameScreen.class.getDeclaredField("worker");
		loop.setAccessible(true);
		((Thread) loop.get(NET_Lizard.canvas)).join(20000); // leaving the loop saves the settings

		restart();
		assertEquals(70, PowerLevel.volume);
		assertFalse(GameScreen.vibrationOn);
		assertEquals(3, GameScreen.progress);
		assertEquals(3, GameScreen.turnSpeed);
	}

	// A level save writes the record of GameScreen.currentLevel (difficulty, weapons as bits,
	// ammo, clips, the weapon in hand, level times) and loading reads that slot's record back;
	// slot 0 (a record zeroed by the options' reset) reads as slot 1; the mission reached is
	// stored capped at 15.
	@Test
	public void b_levelRecordIsReadBackFromItsSlot() throws Exception {
		Harness.midlet();
		byte[] weapons = (byte[]) field(Battle.class, "ownedWeapons");
		GameScreen.currentLevel = 1;
		Language.difficulty = 2;
		Battle.saveProgress(true, false);
		GameScreen.currentLevel = 3;
		Language.difficulty = 1;
		weapons[2] = weapons[6] = 1;
		for (int i = 0; i < 7; i++) {
			Battle.loadedAmmo[i] = (byte) (10 + i);
			Battle.reserveAmmo[i] = (byte) (20 + i);
		}
		Battle.currentWeapon = 3;
		GameScreen.levelScores[0] = 456;
		GameScreen.levelScores[10] = 77;
		GameScreen.progress = 20;
		Battle.saveProgress(true, false);
		Arrays.fill(weapons, (byte) 0);
		Arrays.fill(Battle.loadedAmmo, (byte) 0);
		Arrays.fill(Battle.reserveAmmo, (byte) 0);
		Arrays.fill(GameScreen.levelScores, (short) 0);
		Battle.currentWeapon = 0;

		restart();
		assertEquals(3, GameScreen.currentLevel);
		assertEquals(1, Language.difficulty);
		assertEquals(15, GameScreen.progress);
		assertArrayEquals(new byte[] {1, 0, 1, 0, 0, 0, 1}, weapons);
		assertArrayEquals(new byte[] {10, 11, 12, 13, 14, 15, 16}, Battle.loadedAmmo);
		assertArrayEquals(new byte[] {20, 21, 22, 23, 24, 25, 26}, Battle.reserveAmmo);
		assertEquals(3, Battle.currentWeapon);
		assertEquals(456, GameScreen.levelScores[0]);
		assertEquals(77, GameScreen.levelScores[10]);

		GameScreen.currentLevel = 0;
		Battle.loadSettings(true, false);
		assertEquals(1, GameScreen.currentLevel);
		assertEquals(2, Language.difficulty);
	}

	// The options' reset progress (yes) leaves the running game and the record as a first
	// run: no Continue or Select mission in the main menu, the options' first-run values, and so
	// after the exit's save and a restart.
	@Test
	public void c_resetProgressGivesAFirstRun() throws Exception {
		Harness.midlet();
		GameScreen.progress = 3;
		PowerLevel.volume = 70;
		GameScreen.vibrationOn = GameScreen.autoAim = false;
		GameScreen.turnSpeed = 2;
		Battle.saveProgress(true, true);
		MenuView.screenState = 9; // "Reset progress?"
		MenuView.rebuildMenu();
		MenuView.cursorIndex = 1; // yes
		MenuView.handleSelect();

		for (int i = 0; i < 2; i++) {
			MenuView.screenState = 16; // the screen after the reset, then the main menu
			MenuView.rebuildMenu();
			MenuView.screenState = 1;
			MenuView.rebuildMenu();
			byte[] actions = (byte[]) field(MenuView.class, "itemActions");
			for (byte action : actions) {
				assertTrue(action != 9 && action != 7); // continue, select mission
			}
			assertArrayEquals(new int[] {0, 60, 1, 1, 0}, new int[] {GameScreen.progress, PowerLevel.volume,
					GameScreen.vibrationOn ? 1 : 0, GameScreen.autoAim ? 1 : 0, GameScreen.turnSpeed});
			Battle.saveProgress(false, true); // the exit's save
			GameScreen.autoAim = false;
			restart();
		}
	}
}
