import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Set;
import java.util.TreeSet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The missions' own levels (lvl2..lvl12, s2..s12) against the level code keyed to the mission
 * (Battle.checkTriggers, processInput, checkExit, updateWorld, linkNearbyUnit).
 */
public class MissionLevelTest {
	private static Actor player() {
		return Battle.units[0];
	}

	/** The game runs behind the check, past its title; its level frames are held. */
	private static void hold() throws Exception {
		if (NET_Lizard.canvas == null) {
			Harness.startGame();
			Harness.waitFor(() -> MenuView.loadProgress > 102 && MenuView.loadProgress < 125, 20000);
			Harness.press(53);
			Field shown = MenuView.class.getDeclaredField("previousState");
			shown.setAccessible(true);
			Harness.waitFor(() -> shown.getByte(null) == 0, 20000);
		}
		GameScreen.worldPaused = true;
		Thread.sleep(200);
	}

	/** Starts mission n as Select mission does, runs its frames, waits for its scene's end. */
	private static void play(int n) throws Exception {
		hold();
		GameScreen.currentLevel = (byte) n;
		Battle.initGame(n);
		MenuView.screenState = 2;
		MenuView.menuShown = false;
		GameScreen.worldPaused = false;
		Harness.waitFor(() -> !ScriptRunner.running, 20000);
	}

	/** Puts the player at (x, y), standing on the floor under height z, facing along angle a. */
	private static void put(int x, int y, int z, int a) {
		Actor spot = new Actor();
		spot.x = x << 16;
		spot.y = y << 16;
		spot.z = z << 16;
		spot.kind = -1;
		Renderer.placeActor(spot);
		Actor p = player();
		p.kind = spot.kind;
		p.x = spot.x;
		p.y = spot.y;
		p.z = spot.z;
		Battle.camAngleX = ((270 - a) % 360 + 360) % 360;
	}

	private static void key(int key, long ms) throws Exception {
		NET_Lizard.canvas.keyPressed(key);
		Thread.sleep(ms);
		NET_Lizard.canvas.keyReleased(key);
		Thread.sleep(100);
	}

	// A mission's script locks the door its switch opens; the locked door holds the player
	// back (checkTriggers), the switch's point lies in a room off the door's side, and 0 there
	// opens the door (processInput)
	@Test
	public void switchOpensTheDoorItsScriptLocks() throws Exception {
		play(2);
		assertEquals(10, Battle.doorStates[9]);
		assertEquals(10, Battle.doorStates[32]);
		put(4700, 2100, 100, 180);
		key(50, 1500);
		assertEquals(8, player().kind);
		assertTrue(player().x >> 16 >= 4650);

		put(4346, 1690, 100, 180);
		Harness.waitFor(() -> Battle.eventId == 9, 5000);
		key(48, 150);
		Harness.waitFor(() -> Battle.doorStates[9] != 10, 5000);
		put(4700, 2100, 100, 180);
		key(50, 1500);
		assertTrue(player().kind != 8 && player().x >> 16 < 4520);
		assertEquals(10, Battle.doorStates[32]);
	}

	// Mission 6 ends only within 500 of its exit spot in the exit sector, which is reached in
	// the vehicle that stands on its doorstep (linkNearbyUnit); the level loads the wreck's model
	@Test
	public void vehicleCarriesThePlayerToTheExitOfMissionSix() throws Exception {
		play(6);
		assertNotNull(Battle.models[4]);
		put(-5750, -16550, 1000, 180);
		Thread.sleep(500);
		final int exit = player().kind;
		assertEquals(exit, Battle.cameraAngle);
		assertEquals(6, GameScreen.currentLevel);

		Actor vehicle = null;
		for (Actor u : Battle.units) {
			vehicle = u.typeId == 3 ? u : vehicle;
		}
		put((vehicle.x >> 16) + 250, vehicle.y >> 16, 1000, 180);
		key(48, 150);
		assertEquals(vehicle, Battle.units[player().partner]);
		int x = vehicle.x;
		NET_Lizard.canvas.keyPressed(50);
		Harness.waitFor(() -> GameScreen.currentLevel != 6, 15000);
		NET_Lizard.canvas.keyReleased(50);
		assertTrue(vehicle.x < x);
		assertEquals(8, GameScreen.currentLevel);
		Harness.waitFor(() -> MenuView.loadProgress == 100 && MenuView.menuShown, 20000);
		Thread.sleep(300);
		Harness.press(53); // mission 8 waits for a key
		Harness.waitFor(() -> !MenuView.menuShown, 20000);
	}

	/** Puts the held player in the middle of the level's exit sector; returns that sector. */
	private static int putAtTheExit() throws Exception {
		Field exits = Battle.class.getDeclaredField("exitSectors");
		exits.setAccessible(true);
		int sector = ((byte[]) exits.get(null))[0];
		Tile exit = Battle.connections[sector];
		put(exit.minX + exit.maxX >> 17, exit.minY + exit.maxY >> 17, exit.maxZ >> 16, 0);
		return sector;
	}

	/** Lets the frames run with the player in the exit sector, until the next mission has begun. */
	private static void leaveByTheExit() throws Exception {
		final int next = GameScreen.currentLevel + 1;
		putAtTheExit();
		GameScreen.worldPaused = false;
		Harness.waitFor(() -> GameScreen.currentLevel == next && MenuView.loadProgress == 100 && MenuView.menuShown, 20000);
		Thread.sleep(300);
		Harness.press(53); // the next mission waits for a key
		Harness.waitFor(() -> !MenuView.menuShown, 20000);
	}

	// Battle.finishUpdate: with the camera in the exit sector, a dead player leaves the
	// level and the saved progress as they were; a living player there goes on to the next mission
	@Test
	public void onlyALivingPlayerLeavesByTheExit() throws Exception {
		play(2);
		hold();
		int progress = GameScreen.progress;
		Battle.cameraAngle = putAtTheExit();
		player().dead = true;
		Thread frameEnd = new Thread(Battle::finishUpdate); // a level change waits for a key
		frameEnd.start();
		frameEnd.join(5000);
		assertEquals(2, GameScreen.currentLevel);
		assertEquals(progress, GameScreen.progress);

		player().dead = false;
		leaveByTheExit();
		assertEquals(3, GameScreen.currentLevel);
	}

	/** Stands the held player on the level's first pickup of the kind and runs the weapon change-over. */
	private static void pickUp(int kind) {
		Entity pickup = null;
		for (Entity e : Battle.actors) {
			pickup = pickup == null && e.active && e.type == kind ? e : pickup;
		}
		put(pickup.x >> 16, pickup.y >> 16, (pickup.z >> 16) + 100, 0);
		Battle.pickUpWeapons();
		for (int i = 0; i < 10; i++) {
			Battle.tickDelayedMode();
		}
	}

	// resetLevelState, advanceCycle: after a win, the next mission's first pickup of a
	// weapon kind not yet owned brings that weapon into the hand
	@Test
	public void weaponPickedUpAfterAWinComesIntoTheHand() throws Exception {
		play(1);
		hold();
		pickUp(52);
		assertEquals(1, Battle.currentWeapon);
		leaveByTheExit();
		hold();
		pickUp(54);
		assertEquals(3, Battle.currentWeapon);
	}

	// Language.lookOut, think: a driven vehicle is on its rider's side, so an enemy near it
	// takes it as its target and a squad mate lets it go
	@Test
	public void drivenVehicleIsTakenByTheEnemyNotTheSquad() throws Exception {
		play(7);
		int v = 0;
		Actor enemy = null;
		Actor mate = null;
		for (int i = 1; i < Battle.actorCount; i++) {
			Actor u = Battle.units[i];
			v = u.typeId == 3 ? i : v;
			enemy = u.typeId == 1 && !u.dead && u.squad >= 3 ? u : enemy;
			mate = u.typeId == 1 && !u.dead && u.squad < 3 ? u : mate;
		}
		Actor vehicle = Battle.units[v];
		put((vehicle.x >> 16) + 250, vehicle.y >> 16, 1000, 180);
		key(48, 150);
		assertEquals(v, player().partner);
		hold();
		// on either side of the vehicle, each nearer to it than to the other
		for (Actor u : new Actor[] {enemy, mate}) {
			u.x = vehicle.x + ((u == enemy ? 250 : -250) << 16);
			u.y = vehicle.y;
			u.z = 1000 << 16;
			u.kind = -1;
			Renderer.placeActor(u);
			u.state = 0;
			u.delay = 0;
			u.targetId = -1;
		}
		// the squad mate took the vehicle for a foe while it stood empty
		mate.state = 2;
		mate.targetId = (byte) v;
		Language.update();
		assertEquals(v, enemy.targetId);
		assertTrue(mate.targetId != v);
	}

	// Mission 3's switch and its door 39 lie beyond the lift's upper room: from the start no
	// way leads to them but up the lift's shaft
	@Test
	public void missionThreeReachesItsSwitchOnlyUpTheLift() throws Exception {
		play(3);
		boolean[] seen = new boolean[Battle.sectorCount];
		seen[Battle.actors[Battle.lifts[0]].tileIndex] = true;
		ArrayDeque<Integer> queue = new ArrayDeque<>();
		queue.add((int) player().kind);
		while (!queue.isEmpty()) {
			int s = queue.poll();
			seen[s] = true;
			for (Portal p : Battle.portals) {
				int other = p.sectorA == s ? p.sectorB : p.sectorB == s ? p.sectorA : -1;
				if (other >= 0 && !seen[other]) {
					queue.add(other);
				}
			}
		}
		assertFalse(seen[39]);
		put(-4190, -152, 100, 0);
		assertFalse(seen[player().kind]);
	}

	/** {mission, x, y, height, event, door opened (or -1), objective entry, its value}; in order. */
	private static final int[][] POINTS = {
		{3, -4190, 1800, 100, 1, -1, 2, 1}, {3, -4190, -152, 100, 39, 39},
		{4, 0, 1650, 100, 30, 30}, {4, 67, 10, 100, -1, -1, 2, 1}, {4, 1350, 590, 100, 15, 15},
		{5, -250, 907, 716, 18, 21},
		{6, 1200, 4190, 1000, -1, -1, 2, 1},
		{8, 600, -7210, 100, -1, -1, 2, 1},
		{9, 1190, -5700, 2000, -1, -1, 2, 1}, {9, -141, -7975, 2000, 44, 44},
		{10, 0, 1185, 100, -1, -1, 2, 1}, {10, 2690, -4050, 100, -2, -1, 5, 1}, {10, -2690, -4050, 100, -3, -1, 8, 1},
		{10, 3150, 11250, 100, 45, 45}, {10, -440, 14250, 100, 42, 42},
		{11, 3290, -1650, 135, -1, -1, 2, 1}, {11, 1050, 4790, 3430, -2, -1, 5, 1}, {11, 1050, -1190, 4642, -3, -1, 8, 1},
		{11, 1050, 2390, 5857, -4, -1, 11, 1}, {11, 3590, 300, 7049, -5, -1, 14, 1}, {11, 750, 2690, 9142, -6, -1, 17, 1},
		{11, -750, 2690, 9142, -7, -1, 20, 1}, {11, -2690, 750, 9142, -8, -1, 23, 1}, {11, -750, -2690, 9125, -9, -1, 26, 1},
		{11, 1050, -2955, 9137, -10, -1, 29, 1}, {11, 2840, -1200, 9149, -11, -1, 32, 1}, {11, 2840, -1200, 9149, 5, -1, 14, -1},
		{11, 750, 2690, 10055, 6, -1, 17, -1}, {11, -750, 2690, 10055, 7, -1, 20, -1}, {11, -2690, 750, 10055, 8, -1, 23, -1},
		{11, -750, -2690, 10038, 9, -1, 26, -1}, {11, 462, -284, 10078, 64, -1}, {11, -447, -606, 10078, 65, 65},
	};

	// Each point a mission's code tests lies in a room reachable from the start; standing
	// there gives its event (checkTriggers), and 0 does what the code does (processInput): the
	// door it names (a sector holding a door's two panels) opens, or its lift is called
	@Test
	public void eachTriggerAndSwitchIsReachedAndActs() throws Exception {
		hold();
		int level = 0;
		boolean[] reached = null;
		for (int[] t : POINTS) {
			if (t[0] != level) {
				level = t[0];
				GameScreen.currentLevel = (byte) level;
				Battle.initGame(level);
				ScriptRunner.runLoop();
				reached = reachable(player().kind);
			}
			GameScreen.currentLevel = (byte) level;
			put(t[1], t[2], t[3], 0);
			String at = "mission " + level + " at " + t[1] + "," + t[2];
			assertTrue(at, reached[player().kind]);
			Battle.checkTriggers();
			assertEquals(at, t[4], Battle.eventId);
			Battle.processInput();
			if (t[5] >= 0) {
				Tile door = Battle.connections[t[5]];
				assertEquals(at, 2, door.entityEnd - door.entityStart);
				int kind = Battle.actors[door.entityStart].type;
				assertTrue(at, kind > 2 && kind < 7 || kind > 33 && kind < 38);
				assertEquals(at, 0, Battle.doorStates[t[5]]);
			}
			if (t.length > 6) {
				assertEquals(at, t[7], Battle.lifts[t[6]]);
				int lift = Battle.actors[Battle.lifts[t[6] - 2]].type;
				assertTrue(at, lift > 39 && lift < 44);
			}
		}
		assertEquals(3, Battle.switchFlags);
	}

	/** The sectors joined to the start sector through portals. */
	private static boolean[] reachable(int start) {
		boolean[] seen = new boolean[Battle.sectorCount];
		seen[start] = true;
		for (boolean grown = true; grown;) {
			grown = false;
			for (Portal p : Battle.portals) {
				if (seen[p.sectorA] != seen[p.sectorB]) {
					seen[p.sectorA] = seen[p.sectorB] = grown = true;
				}
			}
		}
		return seen;
	}

	// Mission 9 (updateWorld): the spinner turns by switchFlags each frame until its switch
	// stops it; units in the fan room are pulled to its centre and die, those above (the player at
	// its start among them) are left
	@Test
	public void spinnerTurnsAndItsRoomPullsUnitsIn() throws Exception {
		hold();
		GameScreen.currentLevel = 9;
		Battle.initGame(9);
		Entity spinner = null;
		for (Entity e : Battle.actors) {
			spinner = e.type == 29 ? e : spinner;
		}
		Actor inFan = null;
		for (int i = 1; i < Battle.actorCount; i++) {
			Actor u = Battle.units[i];
			inFan = u.kind == spinner.tileIndex ? u : inFan;
		}
		int turn = spinner.yaw;
		int start = player().x;
		for (int i = 0; i < 200 && !inFan.dead; i++) {
			Battle.updateWorld();
			Language.applyPose(inFan);
			Language.applyPose(player());
		}
		assertTrue(inFan.dead);
		assertEquals(start, player().x);
		assertTrue(spinner.yaw != turn);
		for (int i = 1; i < Battle.actorCount; i++) {
			assertTrue(Battle.units[i] == inFan || !Battle.units[i].dead);
		}
		put(-455, -4490, 2000, 0);
		Battle.checkTriggers();
		Battle.processInput();
		turn = spinner.yaw;
		Battle.updateWorld();
		assertEquals(turn, spinner.yaw);
	}

	// The shipped levels as a whole: each loads every mesh and model it names, starts
	// with its scene (fade-in and its whole text, whose last page stays while drawn on), fires no
	// pickup on its first frame, and keeps out of mission 9's pull unless it is mission 9; together
	// they hold every unit type and every entity kind with behaviour; a scene's camera (opcode 108)
	// moves sideways, square to its view, by sub-code 1
	@Test
	public void levelsLoadWithTheirScenesAndHoldEveryKind() throws Exception {
		hold();
		Field owned = Battle.class.getDeclaredField("ownedWeapons");
		owned.setAccessible(true);
		Set<Integer> kinds = new TreeSet<>();
		Set<Integer> types = new TreeSet<>();
		Graphics g = Image.createImage(240, 320).getGraphics();
		for (int n = 1; n <= 12; n++) {
			GameScreen.currentLevel = (byte) n;
			Battle.initGame(n);
			Battle.pickUpWeapons();
			byte[] weapons = (byte[]) owned.get(null);
			assertEquals("mission " + n, 0, weapons[1] + weapons[2] + weapons[3] + weapons[4]);
			ScriptRunner.step();
			assertTrue(ScriptRunner.running && MenuView.showScrollingText && Battle.fadeAlpha < 255);
			// the scene lasts until its text is typed whole (a frame: the step, then the drawing)
			String[] last = Battle.texts[Battle.texts.length - 1];
			while (ScriptRunner.running) {
				MenuView.drawScrollingText(g);
				ScriptRunner.step();
			}
			assertTrue("mission " + n, MenuView.pageIndex == Battle.texts.length - 1 && MenuView.lineCount == last.length);
			for (int i = 0; i < 20; i++) {
				MenuView.drawScrollingText(g);
			}
			assertEquals(Battle.texts.length - 1, MenuView.pageIndex);
			// no sector but mission 9's reaches updateWorld's pull: a unit's origin between 1700
			// and 2000 high, x between -2100 and 4200, within 3900 of (1800, -3300)
			for (Tile t : Battle.connections) {
				long dx = Math.max(t.minX >> 16, Math.min(1800, t.maxX >> 16)) - 1800;
				long dy = Math.max(t.minY >> 16, Math.min(-3300, t.maxY >> 16)) + 3300;
				assertTrue("mission " + n, n == 9 || t.minZ >> 16 >= 2000 || t.maxZ >> 16 <= 1700 || t.minX >> 16 >= 4200
						|| t.maxX >> 16 <= -2100 || dx * dx + dy * dy >= 3900 * 3900);
			}
			for (Entity e : Battle.actors) {
				kinds.add((int) e.type);
			}
			for (int i = 1; i < Battle.actorCount; i++) {
				types.add((int) Battle.units[i].typeId);
			}
			Battle.releaseResources();
		}
		assertEquals("[1, 2, 3, 4]", types.toString());
		for (int k : new int[] {0, 3, 4, 5, 6, 9, 10, 11, 12, 29, 31, 34, 35, 36, 37, 40, 41, 42, 43}) {
			assertTrue("kind " + k, kinds.contains(k));
		}
		for (int k = 44; k < 59; k++) {
			assertTrue("kind " + k, kinds.contains(k));
		}
		assertFalse(kinds.contains(59));

		Battle.initGame(1);
		Field script = ScriptRunner.class.getDeclaredField("script");
		script.setAccessible(true);
		script.set(null, new short[][] {{108, 1, 10}});
		ScriptRunner.reset();
		Battle.camAngleX = 45;
		int x = Battle.cameraPosition[0], y = Battle.cameraPosition[1];
		ScriptRunner.step();
		long dx = Battle.cameraPosition[0] - x >> 16, dy = Battle.cameraPosition[1] - y >> 16;
		assertTrue(dx * dx + dy * dy >= 100);
		assertEquals(0, dx * Renderer.cosTable[45] + dy * Renderer.sinTable[45] >> 16, 1);
	}
}
