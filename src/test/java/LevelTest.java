import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * The level parser (Battle.initGame and loadLevelData) on the shipped small map lvl1: five rooms
 * joined by four portals, the player's start, the squad mate and three enemies, and the pickups;
 * and a level's door and lift, frame by frame. Parts are found by their kind, not by index.
 */
public class LevelTest {
	// Sectors, portals, start and units come out of the file as its layout says
	@Test
	public void smallLevelIsParsed() throws Exception {
		Harness.startGame();
		Battle.initGame(1);
		assertEquals(6, Battle.sectorCount);
		StringBuilder portals = new StringBuilder();
		for (Portal p : Battle.portals) {
			portals.append(p.sectorA).append('-').append(p.sectorB).append(' ');
		}
		assertEquals("0-1 1-2 1-3 3-4 ", portals.toString());
		Tile hall = Battle.connections[1];
		assertArrayEquals(new int[] {0, 800, 800, 2000, 3}, new int[] {hall.minX >> 16, hall.minY >> 16, hall.maxX >> 16, hall.maxY >> 16, hall.portalCount});

		// the start: position, eye height, yaw 180 as stored, pitch 0 stored as level (270), in sector 0
		assertArrayEquals(new int[] {400, 200, 130, 180, 270, 0}, new int[] {Battle.cameraPosition[0] >> 16,
				Battle.cameraPosition[1] >> 16, Battle.cameraPosition[2] >> 16, Battle.camAngleX, Battle.pitch, Battle.cameraAngle});

		// slot 0 is the player; the file's units follow by sector: code 1 a squad mate, code 21 an enemy (squad 3)
		assertEquals(5, Battle.actorCount);
		StringBuilder units = new StringBuilder();
		for (int i = 0; i < Battle.actorCount; i++) {
			Actor u = Battle.units[i];
			units.append(u.typeId).append('/').append(u.squad).append('@').append(u.kind).append(' ');
		}
		assertEquals("0/1@0 1/1@0 1/3@1 1/3@1 1/3@4 ", units.toString());
		assertEquals(90, Battle.units[4].direction); // stored 270, turned as the loader turns angles

		// entities are grouped by sector; each sector holds its range; a door panel marks its sector
		int[] sectors = new int[6];
		for (int i = 0; i < 6; i++) {
			sectors[i] = Battle.actors[i].tileIndex;
		}
		assertArrayEquals(new int[] {0, 0, 1, 3, 3, 4}, sectors);
		assertArrayEquals(new int[] {3, 5}, new int[] {Battle.connections[3].entityStart, Battle.connections[3].entityEnd});
		assertEquals(1, Battle.doorStates[3]);
		assertEquals(0, Battle.doorStates[1]);
	}

	// Language.trace: a unit that stands up to a unit past a portal's plane, still counted
	// in the room behind it, walks on into the next room, either way
	@Test
	public void unitJustPastAPortalWalksOn() throws Exception {
		Harness.startGame();
		Battle.initGame(1);
		Actor player = Battle.units[0];
		int[][] moves = {{801, 0, 12, 1}, {799, 1, -12, 0}}; // y, sector, step, sector after
		for (int[] m : moves) {
			player.x = 400 << 16;
			player.y = m[0] << 16;
			player.kind = (short) m[1];
			player.pendingMove[1] = m[2] << 16;
			Language.applyPose(player);
			assertArrayEquals(new int[] {m[0] + m[2], m[3]}, new int[] {player.y >> 16, player.kind});
		}
	}

	// The player's weapon (Battle.firePlayerWeapon): an empty load reloads from the reserve, at
	// most the weapon's limit, and fires nothing then; an empty weapon with no reserve does nothing; nothing fires while a reload runs
	@Test
	public void weaponsLoadAndReload() throws Exception {
		Harness.startGame();
		Battle.initGame(1);
		Battle.currentWeapon = 2; // load limit 5
		Battle.loadedAmmo[2] = 0;
		Battle.reserveAmmo[2] = 12;
		int shots = Battle.bulletCount;
		Battle.firePlayerWeapon();
		assertArrayEquals(new int[] {5, 7, 20, shots}, new int[] {Battle.loadedAmmo[2], Battle.reserveAmmo[2], Battle.reloadTimer, Battle.bulletCount});

		Battle.firePlayerWeapon(); // still reloading
		assertEquals(5, Battle.loadedAmmo[2]);

		Battle.reloadTimer = 0;
		Battle.loadedAmmo[2] = 0;
		Battle.reserveAmmo[2] = 3; // less than the limit: all of it
		Battle.firePlayerWeapon();
		assertArrayEquals(new int[] {3, 0}, new int[] {Battle.loadedAmmo[2], Battle.reserveAmmo[2]});

		Battle.reloadTimer = 0;
		Battle.loadedAmmo[2] = 0;
		Battle.firePlayerWeapon(); // empty, no reserve
		assertArrayEquals(new int[] {0, 0, 0, shots}, new int[] {Battle.loadedAmmo[2], Battle.reserveAmmo[2], Battle.reloadTimer, Battle.bulletCount});
	}

	// The weapon of a type-2 unit in mode 1 is placed from its table on aim frames 10-19
	// only; a unit that aims while still on its idle frame (before its animation steps) is drawn
	@Test
	public void heavyUnitAimingOnAnIdleFrameIsDrawn() throws Exception {
		Harness.startGame();
		Battle.initGame(1);
		Actor unit = Battle.units[1]; // the squad mate, in the camera's sector
		assertEquals(Battle.cameraAngle, unit.kind);
		Battle.models[2] = Battle.models[1]; // un2 is read only for a level that holds a type-2 unit
		unit.typeId = 2;
		unit.armed = true;
		unit.weapon = 1;
		unit.frame = 0;
		Battle.renderFaces(Battle.directionKeys, Battle.cameraAngle);
		Battle.renderScene(Battle.bounds);
	}

	// Portal.NEAR, Portal.clipPolygon, Rasterizer.drawShadedTriangle, Language.step: a wall
	// that reaches the near plane, the camera a unit from it and looking along it, is drawn without
	// the rasterizers' 1/z leaving Battle.reciprocals18; the wall where walking straight into it stops the
	// player is drawn whole, and a walk at a slant into a wall, or into the end of a wall at a
	// portal's side, ends no nearer it than the near plane; the views where walking into a wall at a slant once left the player are drawn too: a
	// span whose 1/z falls steeply to its end, and a face clipped at the screen's left side on its
	// top row
	@Test
	public void wallAtTheNearPlaneIsDrawn() throws Exception {
		Harness.startGame();
		Battle.initGame(1);
		for (int pitch = 200; pitch <= 340; pitch += 20) {
			draw(1, 1 << 16, 1400 << 16, 0, pitch); // the hall, x 0 to 800, along its west wall
		}
		assertTrue(undrawn(0, 784, 400, 270) < 5000); // the start room's east wall, x 800, straight ahead
		Actor player = Battle.units[0];
		place(player, 400, 400, 0);
		for (int i = 0; i < 120; i++) {
			walk(6, 10); // along the hall's east wall, x 800, beyond the doorway
		}
		assertTrue(800 - (player.x >> 16) >= Portal.NEAR >> 16);
		Battle.initGame(2);
		draw(8, 347251787, 91449840, 0, 285);
		draw(9, 297749640, 142845996, 195, 315);
		player = Battle.units[0];
		place(player, 4600, 700, 0);
		for (int i = 0; i < 30; i++) {
			walk(-3, 8); // at the end of the wall between two doorways, (4560, 800), from the start room
		}
		assertTrue(Math.hypot((player.x >> 16) - 4560, (player.y >> 16) - 800) >= Portal.NEAR >> 16);
		startLevel(11);
		// the top floor, 18 from its south wall beside a lift shaft's opening (x -850 to -650); the
		// shafts' openings further along that wall lie beyond the eye's side
		assertTrue(undrawn(39, -870, -3182, 285) < 5000);
		player = Battle.units[0];
		player.z = Battle.connections[5].minZ + (Renderer.heightTable[player.typeId] << 16); // two floors down
		place(player, -2850, 0, 5);
		for (int i = 0; i < 60; i++) {
			walk(-7, 0); // at the end of the wall between two ramps' openings, (-3000, 0)
		}
		assertTrue(Math.hypot((player.x >> 16) + 3000, player.y >> 16) >= Portal.NEAR >> 16);
	}

	/** The view's pixels that a level frame from (x, y) in sector, whole units, leaves undrawn. */
	private static int undrawn(int sector, int x, int y, int yaw) {
		Arrays.fill(Battle.viewScreen, 0x123457);
		draw(sector, x << 16, y << 16, yaw, 270);
		int undrawn = 0;
		for (int i = 0; i < 240 * 250; i++) {
			undrawn += Battle.viewScreen[i] == 0x123457 ? 1 : 0;
		}
		return undrawn;
	}

	/** Renders the view from (x, y) (16.16) in sector, the eye 130 above its bottom, as the game does a frame. */
	private static void draw(int sector, int x, int y, int yaw, int pitch) {
		Battle.cameraAngle = sector;
		Battle.cameraPosition[0] = x;
		Battle.cameraPosition[1] = y;
		Battle.cameraPosition[2] = Battle.connections[sector].minZ + (130 << 16);
		Battle.camAngleX = yaw;
		Battle.pitch = pitch;
		Battle.renderFaces(Battle.directionKeys, Battle.cameraAngle);
		Battle.renderScene(Battle.bounds);
	}

	/** Walks the player by one frame's step (as Renderer.update does) along (dx, dy), whole units. */
	private static void walk(int dx, int dy) {
		Actor player = Battle.units[0];
		player.pendingMove[0] = dx << 16;
		player.pendingMove[1] = dy << 16;
		Language.applyPose(player);
	}

	/** Level n loaded as its start leaves it: its scene run to its end. */
	private static void startLevel(int n) throws Exception {
		Harness.startGame();
		Battle.initGame(n);
		for (int i = 0; i < 1000 && ScriptRunner.running; i++) {
			ScriptRunner.step();
		}
	}

	private static void place(Actor actor, int x, int y, int sector) {
		actor.x = x << 16;
		actor.y = y << 16;
		actor.kind = (short) sector;
		Renderer.placeActor(actor);
	}

	// A door (Battle.updateDoors) stays shut while no unit is near, filling its doorway, stops a
	// unit walking into it, opens clear of the doorway when one comes near, lets it through and
	// shuts again once all have gone
	@Test
	public void doorOpensForUnitsNearAndShutsBehindThem() throws Exception {
		startLevel(1);
		Actor player = Battle.units[0];
		int startX = player.x >> 16, startY = player.y >> 16, startSector = player.kind;
		int door = 0;
		while (Battle.doorStates[door] != 1) {
			door++;
		}
		for (int i = 1; i < Battle.actorCount; i++) {
			Battle.units[i].dead = true;
		}
		for (int i = 0; i < 20; i++) {
			Battle.updateDoors();
		}
		assertEquals(1, Battle.doorStates[door]);

		// a portal into the door's sector: the player stands 30 units before it, facing through
		Portal way = null;
		for (Portal p : Battle.portals) {
			if (way == null && (p.sectorA == door || p.sectorB == door)) {
				way = p;
			}
		}
		int side = way.sectorA == door ? way.sectorB : way.sectorA;
		Tile doorTile = Battle.connections[door];
		// shut, its panels fill the doorway, the portal's opening
		int low = Integer.MAX_VALUE, high = Integer.MIN_VALUE;
		for (Vertex v : way.corners) {
			low = Math.min(low, v.worldZ);
			high = Math.max(high, v.worldZ);
		}
		for (int i = doorTile.entityStart; i < doorTile.entityEnd; i++) {
			assertTrue(Battle.actors[i].minZ <= low && Battle.actors[i].maxZ >= high);
		}
		int cx = 0, cy = 0;
		for (Vertex v : way.corners) {
			cx += v.worldX >> 18;
			cy += v.worldY >> 18;
		}
		int dx = way.axis == 1 ? Integer.signum((doorTile.minX + doorTile.maxX >> 17) - cx) : 0;
		int dy = way.axis == 2 ? Integer.signum((doorTile.minY + doorTile.maxY >> 17) - cy) : 0;
		place(player, cx - 30 * dx, cy - 30 * dy, side);
		for (int i = 0; i < 5; i++) {
			walk(12 * dx, 12 * dy);
		}
		assertEquals(side, player.kind);
		assertTrue((player.x >> 16) * dx + (player.y >> 16) * dy <= cx * dx + cy * dy);

		Battle.updateDoors(); // the player is near: it opens
		assertEquals(0, Battle.doorStates[door]);
		for (int i = 0; i < 40 && (player.kind == side || player.kind == door); i++) {
			Battle.updateDoors();
			walk(12 * dx, 12 * dy);
		}
		assertTrue(player.kind != side && player.kind != door);
		for (int i = 0; i < 20; i++) {
			Battle.updateDoors();
		}
		for (int i = doorTile.entityStart; i < doorTile.entityEnd; i++) {
			assertTrue(Battle.actors[i].maxZ <= low || Battle.actors[i].minZ >= high); // open: clear
		}

		place(player, startX, startY, startSector);
		for (int i = 0; i < 20; i++) {
			Battle.updateDoors();
		}
		assertEquals(1, Battle.doorStates[door]);
	}

	// Renderer.heightTable: walking through a door's sector, the player's eye (Battle.updateGame),
	// bob included, stays below the top of the opening, and a level shot fired from there through
	// the open door reaches the unit standing beyond it
	@Test
	public void eyeAndShotPassUnderADoorsLintel() throws Exception {
		startLevel(1);
		Actor player = Battle.units[0];
		int door = 0;
		while (Battle.doorStates[door] != 1) {
			door++;
		}
		Portal way = null;
		Portal beyond = null;
		for (Portal p : Battle.portals) {
			if (p.sectorA == door || p.sectorB == door) {
				beyond = way == null ? null : p;
				way = way == null ? p : way;
			}
		}
		int side = way.sectorA == door ? way.sectorB : way.sectorA;
		int room = beyond.sectorA == door ? beyond.sectorB : beyond.sectorA;
		Actor target = null;
		for (int i = 1; i < Battle.actorCount; i++) {
			target = Battle.units[i].kind == room ? Battle.units[i] : target;
		}
		int top = Integer.MIN_VALUE;
		for (Vertex v : way.corners) {
			top = Math.max(top, v.worldZ);
		}
		Tile doorTile = Battle.connections[door];
		int dx = Integer.signum((target.x >> 16) - (way.corners[0].worldX >> 16));
		place(player, (way.corners[0].worldX >> 16) - 30 * dx, target.y >> 16, side);
		Battle.camAngleX = dx > 0 ? 270 : 90; // facing the door and the unit beyond it
		int inside = 0;
		for (int i = 0; i < 20 && player.kind != room; i++) {
			Battle.updateDoors();
			Battle.pushForward();
			Renderer.update();
			Battle.updateGame();
			if (player.kind == door) {
				inside++;
				assertTrue(Battle.cameraPosition[2] < top);
			}
		}
		assertTrue(inside > 1);

		place(player, doorTile.minX + doorTile.maxX >> 17, target.y >> 16, door);
		Battle.updateGame();
		int health = target.health;
		Battle.currentWeapon = 1;
		Battle.loadedAmmo[1] = 5;
		player.spread = 0;
		Battle.firePlayerWeapon();
		for (int i = 0; i < 60; i++) {
			Battle.updatePhysics();
			Battle.tickCooldown();
		}
		assertTrue(target.health < health);
	}

	// Battle.updatePhysics: a shot that strikes a barrel (an entity of kind 0) sets it off
	// and is spent there
	@Test
	public void shotIntoABarrelSetsItOffAndIsSpent() throws Exception {
		startLevel(2);
		Actor player = Battle.units[0];
		for (int i = 1; i < Battle.actorCount; i++) {
			Battle.units[i].dead = true;
		}
		Entity barrel = null;
		for (Entity e : Battle.actors) {
			barrel = barrel == null && e.type == 0 ? e : barrel;
		}
		Tile room = Battle.connections[barrel.tileIndex];
		int dx = (room.minX + room.maxX >> 17) - (barrel.x >> 16), dy = (room.minY + room.maxY >> 17) - (barrel.y >> 16);
		int length = Math.max(1, Math.abs(dx) + Math.abs(dy));
		place(player, (barrel.x >> 16) + dx * 150 / length, (barrel.y >> 16) + dy * 150 / length, barrel.tileIndex);
		Battle.updateGame();
		// aimed at the barrel's middle from the eye
		int[] eye = Battle.cameraPosition, to = {barrel.x - eye[0] >> 16, barrel.y - eye[1] >> 16, (barrel.minZ + barrel.maxZ >> 1) - eye[2] >> 16};
		int[] aim = new int[3];
		long best = Long.MIN_VALUE;
		for (int yaw = 0; yaw < 360; yaw++) {
			for (int pitch = 180; pitch < 360; pitch++) {
				Renderer.toVector(aim, pitch, yaw);
				long dot = (long) aim[0] * to[0] + (long) aim[1] * to[1] + (long) aim[2] * to[2];
				if (dot > best) {
					best = dot;
					Battle.camAngleX = yaw;
					Battle.pitch = pitch;
				}
			}
		}
		boolean[] alive = new boolean[Battle.bullets.length];
		for (int i = 0; i < alive.length; i++) {
			alive[i] = Battle.bullets[i][6] != 0;
		}
		Battle.currentWeapon = 1;
		Battle.loadedAmmo[1] = 5;
		player.spread = 0;
		Battle.firePlayerWeapon();
		int[] shot = null;
		for (int i = 0; i < alive.length; i++) {
			shot = !alive[i] && Battle.bullets[i][6] != 0 ? Battle.bullets[i] : shot;
		}
		int left = -1; // the shot's life at the tick the barrel goes off
		for (int i = 0; i < 8; i++) {
			Battle.updatePhysics();
			Battle.tickCooldown();
			left = left == -1 && !barrel.active ? shot[6] : left;
		}
		assertEquals(0, left);
	}

	/** The highest opening of the lift's shaft, into the room above. */
	private static Portal topOpening(Entity lift) {
		Portal top = null;
		for (Portal p : Battle.portals) {
			if ((p.sectorA == lift.tileIndex || p.sectorB == lift.tileIndex) && (top == null || p.corners[0].worldZ > top.corners[0].worldZ)) {
				top = p;
			}
		}
		return top;
	}

	// Renderer.placeActor, probeStep: a lift left above the floor of the room above after a
	// ride up, as high as its top of travel, where the eye bobbing on it stays under the shaft's
	// ceiling, is stepped onto from that floor, and the call at the top (mission 11's, for its
	// fifth lift) lowers it with the player standing on it
	@Test
	public void liftLeftAboveTheTopFloorIsBoardedAndCalledDown() throws Exception {
		startLevel(11);
		Entity lift = Battle.actors[Battle.lifts[12]];
		Tile shaft = Battle.connections[lift.tileIndex];
		Portal top = topOpening(lift);
		int above = top.sectorA == lift.tileIndex ? top.sectorB : top.sectorA;
		Actor player = Battle.units[0];
		place(player, lift.x >> 16, lift.y >> 16, lift.tileIndex);
		Battle.lifts[14] = 1; // its call: ridden up to the first answer of its top of travel
		for (int i = 0; i < 400 && Battle.lifts[13] == 0; i++) {
			Renderer.update();
			Battle.updateLifts();
		}
		Renderer.update();
		assertTrue(player.z + (70 + 12 << 16) + Portal.NEAR < shaft.maxZ);
		place(player, 2840, -1200, above); // the call at the top, once its own lift's call is made
		for (int i = 0; i < 2; i++) {
			Battle.checkTriggers();
			Battle.processInput();
		}
		assertEquals(-1, Battle.lifts[14]);

		int dx = Integer.signum((lift.x - top.corners[0].worldX) >> 16);
		place(player, (top.corners[0].worldX >> 16) - 20 * dx, lift.y >> 16, above);
		for (int i = 0; i < 10 && player.kind != lift.tileIndex; i++) {
			walk(12 * dx, 0);
		}
		assertEquals(lift.tileIndex, player.kind);
		for (int i = 0; i < 400 && Battle.lifts[14] != 0; i++) {
			Renderer.update();
			assertEquals(lift.z + lift.maxZ, player.z - Renderer.heightTable[0]);
			Battle.updateLifts();
		}
		assertEquals(shaft.minZ, lift.z);
		Renderer.update();
		assertEquals(lift.z + lift.maxZ, player.z - Renderer.heightTable[0]);
	}

	// A lift (Battle.updateLifts) started by its event carries the player standing on it
	// up its shaft, pressed against its wall, with the eye below the shaft's ceiling, and
	// the player steps off onto the floor of the room above (mission 3's lift, the way to the rest
	// of its level)
	@Test
	public void liftCarriesThePlayerUpToTheRoomAbove() throws Exception {
		startLevel(3);
		Entity lift = Battle.actors[Battle.lifts[0]];
		Tile shaft = Battle.connections[lift.tileIndex];
		Portal top = topOpening(lift);
		int above = top.sectorA == lift.tileIndex ? top.sectorB : top.sectorA;
		Actor player = Battle.units[0];
		place(player, (shaft.maxX >> 16) - 12, lift.y >> 16, lift.tileIndex);

		Battle.lifts[2] = 1; // its event
		for (int i = 0; i < 200 && Battle.lifts[1] == 0; i++) {
			player.velocity[0] = -65536; // pressed against the wall
			Renderer.update();
			assertEquals(lift.z + lift.maxZ >> 16, player.z - Renderer.heightTable[0] >> 16);
			assertTrue(player.z + (70 << 16) + Portal.NEAR < shaft.maxZ);
			Battle.updateLifts();
		}
		assertTrue((lift.z >> 16) > Battle.connections[above].minZ >> 16);

		int dy = Integer.signum((top.corners[0].worldY - lift.y) >> 16);
		for (int i = 0; i < 30 && player.kind != above; i++) {
			walk(0, 12 * dy);
		}
		assertEquals(above, player.kind);
		assertEquals(Battle.connections[above].minZ, player.z - Renderer.heightTable[0]);
	}
}
