import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Sound and vibration options reach PowerLevel. MicroEmulator makes no player for the game's
 * tracks ("audio/X-wav"), so once PowerLevel has started, its slots get recording players (state,
 * loop count, volume level); what PowerLevel does with them is its own. Vibrations are seen in
 * PowerLevel.lastVibrateTime, set when it calls Display.vibrate. Methods run in name order on
 * one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {
	/** The menu track's recorded player: [0] state, [1] loop count, [2] volume level. */
	static int[] menuTrack;

	static Object field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	static Object none(Class<?> type) {
		return type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : type == boolean.class ? false : null;
	}

	static Object player(final int[] rec) {
		rec[0] = Player.PREFETCHED;
		final Object volume = Proxy.newProxyInstance(SoundTest.class.getClassLoader(), new Class[] {VolumeControl.class},
				(p, m, a) -> m.getName().equals("setLevel") ? (rec[2] = (Integer) a[0]) : none(m.getReturnType()));
		return Proxy.newProxyInstance(SoundTest.class.getClassLoader(), new Class[] {Player.class}, (p, m, a) -> {
			switch (m.getName()) {
			case "start": rec[0] = Player.STARTED; return null;
			case "stop": rec[0] = Player.PREFETCHED; return null;
			case "close": rec[0] = Player.CLOSED; return null;
			case "getState": return rec[0];
			case "setLoopCount": rec[1] = (Integer) a[0]; return null;
			case "getControl": return volume;
			default: return none(m.getReturnType());
			}
		});
	}

	/** Moves the cursor down to the item with this action and flag on the current screen. */
	static void cursorTo(int action, int flag) throws Exception {
		for (int i = 0; i < 20; i++) {
			byte[] actions = (byte[]) field(MenuView.class, "itemActions");
			byte[] flags = (byte[]) field(MenuView.class, "itemFlags");
			final short at = MenuView.cursorIndex;
			if (actions != null && actions[at] == action && flags[at] == flag) {
				return;
			}
			Harness.press(56);
			Harness.waitFor(() -> MenuView.cursorIndex != at, 5000);
		}
		fail("no item " + action + "/" + flag + " on screen " + MenuView.screenState);
	}

	static long lastVibration() throws Exception { return (Long) field(PowerLevel.class, "lastVibrateTime"); }

	// "Turn on sound?" no leaves PowerLevel silent at volume 0; turning sound on in the
	// options starts the menu track at that volume, turning it off stops it; switching
	// vibration on makes PowerLevel vibrate, switching it off does not.
	@Test
	public void a_soundAndVibrationOptionsReachPowerLevel() throws Exception {
		Harness.startGame();
		Harness.waitFor(() -> MenuView.loadProgress > 102, 20000);
		Harness.press(53);
		Harness.waitFor(() -> MenuView.menuShown && MenuView.screenState == 0, 20000);
		cursorTo(0, -1);
		Harness.press(53); // no sound
		Harness.waitFor(() -> MenuView.screenState == 1, 20000);
		assertEquals(0, PowerLevel.volume);
		assertNull(field(PowerLevel.class, "players")); // no player made or asked for
		cursorTo(2, 0);
		Harness.press(53); // options
		Harness.waitFor(() -> MenuView.screenState == 3, 20000);
		cursorTo(0, 1);
		Harness.press(53); // sound: off -> 10%: PowerLevel starts and asks for the menu track
		Harness.waitFor(() -> field(PowerLevel.class, "worker") != null
				&& (Integer) field(PowerLevel.class, "pendingIndex") == -1, 10000);
		assertEquals(10, PowerLevel.volume);
		Object[] slots = (Object[]) field(PowerLevel.class, "players");
		for (int i = 0; i < slots.length; i++) {
			slots[i] = player(i == GameScreen.menuTrack ? (menuTrack = new int[3]) : new int[3]);
		}
		Harness.press(52); // sound: 10% -> off
		Harness.waitFor(() -> PowerLevel.volume == 0, 5000);
		Harness.press(54); // sound: off -> 10%
		Harness.waitFor(() -> menuTrack[0] == Player.STARTED, 5000);
		assertEquals(10, menuTrack[2]);
		assertEquals(3, menuTrack[1]);
		Harness.press(52); // sound: 10% -> off
		Harness.waitFor(() -> menuTrack[0] != Player.STARTED, 5000);
		assertEquals(0, PowerLevel.volume);

		cursorTo(0, 2);
		long before = lastVibration();
		Harness.press(53); // vibration off
		Harness.waitFor(() -> !GameScreen.vibrationOn, 5000);
		assertEquals(before, lastVibration());
		Harness.press(53); // vibration on
		Harness.waitFor(() -> GameScreen.vibrationOn, 5000);
		assertTrue(lastVibration() > before);
	}

	// The volume steps by 10 and follows on the playing track; stepping left from off
	// gives 100% and starts the track again, stepping right from 100% turns sound off and stops it.
	@Test
	public void b_volumeWrapsAtBothEnds() throws Exception {
		cursorTo(0, 1);
		Harness.press(52); // off -> 100%
		Harness.waitFor(() -> menuTrack[0] == Player.STARTED, 5000);
		assertEquals(100, PowerLevel.volume);
		Harness.press(52); // 90%
		Harness.waitFor(() -> menuTrack[2] == 90, 5000);
		Harness.press(54);
		Harness.waitFor(() -> menuTrack[2] == 100, 5000);
		Harness.press(54); // 100% -> off
		Harness.waitFor(() -> menuTrack[0] != Player.STARTED, 5000);
		assertEquals(0, PowerLevel.volume);
		assertFalse(GameScreen.soundOn);
	}

	// With vibration on, a hit (GameScreen.vibrateIfEnabled) vibrates at most once per
	// 110 ms buzz plus 7 ms gap; with vibration off it never does.
	@Test
	public void c_vibrationIsThrottledAndOffMeansNone() throws Exception {
		Harness.midlet();
		GameScreen.vibrationOn = true;
		Thread.sleep(150);
		GameScreen.vibrateIfEnabled();
		long first = lastVibration();
		assertTrue(first > System.currentTimeMillis());
		Thread.sleep(50);
		GameScreen.vibrateIfEnabled();
		assertEquals(first, lastVibration());
		Thread.sleep(150);
		GameScreen.vibrationOn = false;
		GameScreen.vibrateIfEnabled();
		assertEquals(first, lastVibration());
		GameScreen.vibrationOn = true;
		GameScreen.vibrateIfEnabled();
		assertTrue(lastVibration() > first);
	}
}
