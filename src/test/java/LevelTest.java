import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The level parser (Battle.initGame and loadLevelData) on the shipped small map lvl1: five rooms
 * joined by four portals, the player's start, the squad mate and three enemies, and the pickups.
 */
public class LevelTest {
	// rule: sectors, portals, start and units come out of the file as its layout says
	@Test
	public void smallLevelIsParsed() throws Exception {
		Harness.startGame();
		Battle.initGame(1);
		assertEquals(6, Battle.carCount);
		StringBuilder portals = new StringBuilder();
		for (Portal p : Battle.bodies) {
			portals.append(p.sectorA).append('-').append(p.sectorB).append(' ');
		}
		assertEquals("0-1 1-2 1-3 3-4 ", portals.toString());
		Tile hall = Battle.connections[1];
		assertArrayEquals(new int[] {0, 800, 800, 2000, 3}, new int[] {hall.minX >> 16, hall.minY >> 16, hall.maxX >> 16, hall.maxY >> 16, hall.portalCount});

		// the start: position, eye height, yaw 180 as stored, pitch 0 stored as level (270), in sector 0
		assertArrayEquals(new int[] {400, 200, 170, 180, 270, 0}, new int[] {Battle.cameraPosition[0] >> 16,
				Battle.cameraPosition[1] >> 16, Battle.cameraPosition[2] >> 16, Battle.camAngleX, Battle.pitch, Battle.cameraAngle});

		// slot 0 is the player; the file's units follow by sector: code 1 a squad mate, code 21 an enemy (number 3)
		assertEquals(5, Battle.actorCount);
		StringBuilder units = new StringBuilder();
		for (int i = 0; i < Battle.actorCount; i++) {
			Actor u = Battle.units[i];
			units.append(u.typeId).append('/').append(u.number).append('@').append(u.kind).append(' ');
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

	// rules of the player's weapon (Battle.stepUnitAi): an empty load reloads from the reserve, at
	// most the weapon's limit, and fires nothing then; an empty weapon with no reserve does nothing; nothing fires while a reload runs
	@Test
	public void weaponsLoadAndReload() throws Exception {
		Harness.startGame();
		Battle.initGame(1);
		Battle.activeMode = 2; // load limit 5
		Battle.byteBuffer[2] = 0;
		Battle.counters[2] = 12;
		int shots = Battle.currentScore;
		Battle.stepUnitAi();
		assertArrayEquals(new int[] {5, 7, 20, shots}, new int[] {Battle.byteBuffer[2], Battle.counters[2], Battle.busyTimer, Battle.currentScore});

		Battle.stepUnitAi(); // still reloading
		assertEquals(5, Battle.byteBuffer[2]);

		Battle.busyTimer = 0;
		Battle.byteBuffer[2] = 0;
		Battle.counters[2] = 3; // less than the limit: all of it
		Battle.stepUnitAi();
		assertArrayEquals(new int[] {3, 0}, new int[] {Battle.byteBuffer[2], Battle.counters[2]});

		Battle.busyTimer = 0;
		Battle.byteBuffer[2] = 0;
		Battle.stepUnitAi(); // empty, no reserve
		assertArrayEquals(new int[] {0, 0, 0, shots}, new int[] {Battle.byteBuffer[2], Battle.counters[2], Battle.busyTimer, Battle.currentScore});
	}

	// rule: the weapon of a type-2 unit in mode 1 is placed from its table on aim frames 10-19
	// only; a unit that aims while still on its idle frame (before its animation steps) is drawn
	@Test
	public void heavyUnitAimingOnAnIdleFrameIsDrawn() throws Exception {
		Harness.startGame();
		Battle.initGame(1);
		Actor unit = Battle.units[1]; // the squad mate, in the camera's sector
		assertEquals(Battle.cameraAngle, unit.kind);
		Battle.models[2] = Battle.models[1]; // un2 is read only for a level that holds a type-2 unit
		unit.typeId = 2;
		unit.selected = true;
		unit.renderMode = 1;
		unit.frame = 0;
		Battle.renderFaces(Battle.directionKeys, Battle.cameraAngle);
		Battle.renderScene(Battle.bounds);
	}
}
