import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * A level's terminal (an entity of kind 12) in the running game: its screen (25) opens when the
 * player comes within reach and lets the player go with '#'; from it a turret (kind 31) is
 * looked through and fired from, the level's briefing is read and the mini-game is played.
 * Parts are found by their kind; the player is moved next to them.
 */
public class TerminalTest {
	/** Waits until the game's loop has built screen state and run some frames after it. */
	private static void shows(final int state) throws Exception {
		Harness.waitFor(() -> MenuView.screenState == state && (Byte) Harness.menu("previousState") == state, 10000);
		final int frame = GameScreen.elapsed;
		Harness.waitFor(() -> GameScreen.elapsed > frame + 400, 10000);
		assertEquals(state, MenuView.screenState);
	}

	private static int find(int kind) {
		int i = 0;
		while (Battle.actors[i].type != kind) {
			i++;
		}
		return i;
	}

	/** Stands the unit in the entity's sector, a little way from it towards the sector's middle. */
	private static void moveNear(Actor unit, Entity entity, int away) {
		Tile tile = Battle.connections[entity.tileIndex];
		int dx = (tile.minX + tile.maxX >> 17) - (entity.x >> 16);
		int dy = (tile.minY + tile.maxY >> 17) - (entity.y >> 16);
		int length = Math.max(1, Math.abs(dx) + Math.abs(dy));
		unit.x = entity.x + (dx * away / length << 16);
		unit.y = entity.y + (dy * away / length << 16);
		unit.kind = entity.tileIndex;
		Renderer.placeActor(unit);
	}

	// A terminal's screen, from reaching it to walking away and back
	@Test
	public void terminalOpensOnEachVisitAndOffersItsScreens() throws Exception {
		Harness.startGame();
		Harness.waitFor(() -> MenuView.loadProgress > 102 && MenuView.loadProgress < 125, 20000);
		Harness.press(53);
		Harness.waitFor(() -> (Byte) Harness.menu("previousState") == 0, 20000); // sound?
		Harness.press(53);
		Harness.waitFor(() -> (Byte) Harness.menu("previousState") == 1, 20000); // main menu
		Harness.press(53); // "New game"
		Harness.waitFor(() -> (Byte) Harness.menu("previousState") == 5, 20000); // difficulty
		Harness.press(53);
		Harness.waitFor(() -> Battle.units != null && MenuView.loadProgress == 100 && MenuView.menuShown, 20000);
		Thread.sleep(300);
		Harness.press(53); // leaves the briefing
		shows(2);
		Harness.waitFor(() -> !ScriptRunner.running, 20000); // the level's opening scene

		Actor player = Battle.units[0];
		int startX = player.x, startY = player.y;
		short startSector = player.kind;
		int terminal = find(12);
		moveNear(player, Battle.actors[terminal], 150);
		shows(25);
		assertEquals(terminal, Battle.terminalIndex);

		// Briefing: the level's text, whose lines all fit on the screen; back with '#'
		Harness.choose(54);
		shows(28);
		assertTrue(Harness.labels().length > 0);
		MenuView.render(Image.createImage(240, 320).getGraphics());
		Harness.press(35);
		shows(25);

		// Terminal: the mini-game, left with '#' back to the terminal's screen
		Harness.choose(55);
		Harness.waitFor(() -> GameScreen.inMiniGame, 5000);
		Harness.press(35);
		Harness.waitFor(() -> !GameScreen.inMiniGame, 5000);
		shows(25);

		// Cameras: a turret's view, held while the player stands at the terminal; it fires at an
		// enemy standing in front of it
		int turret = find(31);
		Harness.choose(53);
		shows(26);
		Harness.choose(57);
		shows(27);
		Harness.choose(58);
		Harness.waitFor(() -> Battle.cameraSlot != -1, 5000);
		assertEquals(turret, Battle.cameraSlot);
		shows(27);
		assertFalse(GameScreen.worldPaused);
		assertEquals(turret, Battle.cameraSlot);

		Entity gun = Battle.actors[turret];
		Tile room = Battle.connections[gun.tileIndex];
		Actor enemy = null;
		for (int i = 1; i < Battle.actorCount; i++) {
			if (enemy == null && Battle.units[i].squad >= 3 && !Battle.units[i].dead) {
				enemy = Battle.units[i];
			}
		}
		int yaw = Battle.camAngleX;
		int distance = 300;
		while (!Renderer.inside(room, (gun.x >> 16) - distance * Renderer.cosTable[yaw] / 65536,
				(gun.y >> 16) - distance * Renderer.sinTable[yaw] / 65536, (room.minZ >> 16) + 50)) {
			distance -= 10;
			assertTrue(distance > 40);
		}
		enemy.x = gun.x - distance * Renderer.cosTable[yaw];
		enemy.y = gun.y - distance * Renderer.sinTable[yaw];
		enemy.kind = gun.tileIndex;
		enemy.state = 0;
		enemy.targetId = -1;
		enemy.delay = 127; // stands still a while
		Renderer.placeActor(enemy);
		int down = gun.z - enemy.z >> 16;
		Battle.pitch = 270 + (int) Math.round(Math.toDegrees(Math.atan2(down, distance)));
		int health = enemy.health;
		for (int i = 0; i < 20 && enemy.health == health && !enemy.dead; i++) {
			Harness.press(53);
		}
		assertTrue(enemy.health < health || enemy.dead);
		assertEquals(turret, Battle.cameraSlot);

		// '#' leaves the view for the list, then the terminal's screen, then the level
		Harness.press(35);
		shows(26);
		assertEquals(-1, Battle.cameraSlot);
		Harness.press(35);
		shows(25);
		Harness.press(35);
		shows(2); // not opened again while the player stays at the terminal

		// away, and back: it opens again
		player.x = startX;
		player.y = startY;
		player.kind = startSector;
		Renderer.placeActor(player);
		shows(2);
		moveNear(player, Battle.actors[terminal], 150);
		shows(25);
		Harness.press(35);
		shows(2);
	}
}
