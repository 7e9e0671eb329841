import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Mission 1 played by keys from the title: the player turns, walks onto a pickup, shoots an
 * enemy dead and reaches the exit sector, and the game moves on to mission 2.
 */
public class MissionTest {
	private static int intField(Class<?> type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return ((Number) f.get(null)).intValue();
	}

	private static void hold(int key, long ms) throws Exception {
		NET_Lizard.canvas.keyPressed(key);
		Thread.sleep(ms);
		NET_Lizard.canvas.keyReleased(key);
		Thread.sleep(80);
	}

	private static Actor player() {
		return Battle.units[0];
	}

	private static int distance(int x, int y) {
		return (int) Math.hypot(x - (player().x >> 16), y - (player().y >> 16));
	}

	/** Turns by keys 4/6 until the view points at (x, y); yaw 270 - a looks along angle a. */
	private static void face(int x, int y) throws Exception {
		for (int i = 0; i < 40; i++) {
			double a = Math.toDegrees(Math.atan2(y - (player().y >> 16), x - (player().x >> 16)));
			int d = (((int) (270 - a) - Battle.camAngleX) % 360 + 540) % 360 - 180;
			if (Math.abs(d) <= 2) {
				return;
			}
			hold(d > 0 ? 54 : 52, Math.max(10, Math.min(300, Math.abs(d) * 3)));
		}
	}

	/** Walks by key 2 (held) towards (x, y) until near it or until done holds. */
	private static void walkTo(int x, int y, Harness.Condition done) throws Exception {
		for (int i = 0; i < 80 && !done.holds() && distance(x, y) > 60; i++) {
			face(x, y);
			NET_Lizard.canvas.keyPressed(50);
			for (int t = 0; t < 10 && !done.holds(); t++) {
				Thread.sleep(50);
			}
			NET_Lizard.canvas.keyReleased(50);
		}
		assertTrue(done.holds() || distance(x, y) <= 60);
	}

	/** Another living unit near the line of fire to the target (a shot would strike it first). */
	private static boolean blocked(Actor target) {
		double px = player().x >> 16, py = player().y >> 16;
		double dx = (target.x >> 16) - px, dy = (target.y >> 16) - py;
		for (int i = 1; i < Battle.actorCount; i++) {
			Actor u = Battle.units[i];
			double t = (((u.x >> 16) - px) * dx + ((u.y >> 16) - py) * dy) / (dx * dx + dy * dy);
			if (u != target && !u.dead && t > 0 && t < 1.2
					&& Math.hypot(px + t * dx - (u.x >> 16), py + t * dy - (u.y >> 16)) < 100) {
				return true;
			}
		}
		return false;
	}

	// A mission, from the title by keys through a level to the next mission.
	@Test
	public void missionOnePlayedByKeysLeadsToMissionTwo() throws Exception {
		Harness.startGame();
		Harness.waitFor(() -> MenuView.loadProgress > 102 && MenuView.loadProgress < 125, 20000); // logo loop
		Harness.press(53);
		Harness.waitFor(() -> intField(MenuView.class, "previousState") == 0, 20000); // sound?
		Harness.press(53);
		Harness.waitFor(() -> intField(MenuView.class, "previousState") == 1, 20000); // main menu
		Harness.press(53); // "New game"
		Harness.waitFor(() -> intField(MenuView.class, "previousState") == 5, 20000); // difficulty
		Harness.press(53);
		Harness.waitFor(() -> Battle.units != null && MenuView.loadProgress == 100 && MenuView.menuShown, 20000);
		assertEquals(1, GameScreen.currentLevel);
		Thread.sleep(300);
		Harness.press(53); // leaves the briefing
		Harness.waitFor(() -> MenuView.screenState == 2 && !MenuView.menuShown && !GameScreen.worldPaused, 20000);
		Harness.waitFor(() -> !ScriptRunner.running, 20000); // the opening scene

		// turning, then walking onto the weapon pickup (type 52) at 600,500 in sector 0
		Entity pickup = Battle.actors[1];
		assertEquals(52, pickup.type);
		int yaw = Battle.camAngleX;
		int startY = player().y;
		face(600, 500);
		assertTrue(Battle.camAngleX != yaw);
		walkTo(600, 500, () -> !pickup.active);
		assertTrue(player().y > startY);
		assertFalse(pickup.active);
		assertTrue(Battle.loadedAmmo[1] > 0 && Battle.reserveAmmo[1] > 0);

		// firing at the nearest enemy standing still until one dies
		Harness.waitFor(() -> intField(Battle.class, "weaponLowerFrame") == 0, 5000); // weapon change over
		int mode = Battle.currentWeapon;
		int loaded = Battle.loadedAmmo[mode];
		boolean ownShot = false;
		Actor killed = null;
		boolean missed = false;
		for (int round = 0; round < 80 && killed == null; round++) {
			Actor target = null;
			for (int i = 1; i < Battle.actorCount; i++) {
				Actor u = Battle.units[i];
				if (u.squad >= 3 && !u.dead && u.kind < 3 && (target == null
						|| distance(u.x >> 16, u.y >> 16) < distance(target.x >> 16, target.y >> 16))) {
					target = u;
				}
			}
			int tx = target == null ? 0 : target.x >> 16, ty = target == null ? 0 : target.y >> 16;
			if (target != null) {
				face(tx, ty);
			}
			Thread.sleep(100);
			if (target == null || Math.abs((target.x >> 16) - tx) + Math.abs((target.y >> 16) - ty) > 10) {
				continue;
			}
			int d = distance(tx, ty); // weapon 1's shot is tested over 7 ticks of 64 (448): its target's body within that
			if (d < 350 || d > 430 || blocked(target) || missed) { // aside after a miss, as the same aim would miss again
				missed = false;
				hold(d < 350 ? 56 : d > 430 ? 50 : round % 8 < 4 ? 49 : 51, 200);
				continue;
			}
			int health = target.health;
			NET_Lizard.canvas.keyPressed(53);
			for (int t = 0; t < 6; t++, Thread.sleep(20)) {
				for (int[] shot : Battle.bullets) {
					ownShot |= shot[6] > 0 && shot[8] >> 8 == 0; // a live shot of unit 0
				}
			}
			NET_Lizard.canvas.keyReleased(53);
			assertTrue(Battle.loadedAmmo[mode] < loaded || loaded < 0);
			loaded = -1;
			for (int t = 0; t < 300 && killed == null; t++, Thread.sleep(10)) {
				killed = target.dead ? target : null; // watched closely: the dead respawn soon
			}
			missed = killed == null && target.health == health;
		}
		assertTrue(ownShot);
		assertTrue(killed != null);
		assertFalse(player().dead);

		// the exit sector (exitSectors[0] = 2) ends the mission; mission 2 waits for a key
		Harness.Condition left = () -> GameScreen.currentLevel != 1;
		walkTo(400, 900, left);
		walkTo(400, 2300, left);
		Harness.waitFor(() -> GameScreen.currentLevel == 2 && MenuView.loadProgress == 100, 20000);
		Thread.sleep(300);
		Harness.press(53);
		Harness.waitFor(() -> !MenuView.menuShown && MenuView.screenState == 2, 20000);
		assertEquals(2, GameScreen.progress);
	}
}
