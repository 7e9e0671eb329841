/**
 * The units' AI and the difficulty: turning and tilting toward a point, sight and reach through
 * the sectors' portals, walking with sector tracking, and the per-frame decisions of every unit
 * other than the player. Positions are 16.16 fixed point, angles degrees 0 to 359.
 */
public final class Language {
	/**
	 * 0 easy, 1 normal, 2 hard; loaded from and saved to the settings record.
	 */
	static byte difficulty = 1;

	// eye height above an actor's feet, and the height the blast and sight lines aim at, in
	// whole units
	private static final int EYE = 60;
	private static final int CHEST = 40;
	// shots leave 35 units above the feet (Battle.fireUnitWeapon)
	private static final int MUZZLE = 35;
	// a walking actor is tested at knee height, so floor steps below it are climbed
	private static final int KNEE = 32;
	// how far, in whole units, a walking actor keeps from walls and shut doors
	private static final int BODY = 16;
	// Manhattan range, in whole units, within which units notice others and take orders
	private static final int SIGHT = 4000;
	private static final int NEAR = 1500;
	private static final int HEAR = 600;

	// the point route steers to, 16.16
	private static int routeX;
	private static int routeY;

	/**
	 * Turns actor.direction toward the 16.16 point (x, y) by at most step degrees.
	 */
	static void turnTowards(Actor actor, int x, int y, int step) {
		int dx = x - actor.x >> 16;
		int dy = y - actor.y >> 16;
		if (dx == 0 && dy == 0) {
			return;
		}
		actor.direction = (short) turn(actor.direction, yawTo(dx, dy), step);
	}

	/**
	 * Turns actor.pitch toward the 16.16 point (x, y, z) by at most step degrees. The
	 * pitch is the one Battle's shot steering reads: the motion is (-cos pitch) along the facing
	 * and (-sin pitch) in z.
	 */
	static void tiltTowards(Actor actor, int x, int y, int z, int step) {
		int dx = x - actor.x >> 16;
		int dy = y - actor.y >> 16;
		int dz = z - actor.z >> 16;
		int h = Renderer.isqrt((long) dx * dx + (long) dy * dy);
		if (h == 0 && dz == 0) {
			return;
		}
		actor.pitch = (short) turn(actor.pitch, bestAngle(h, dz), step);
	}

	/**
	 * True when viewer sees target: within range, in front of viewer (120 degrees) and with no
	 * wall between the two.
	 */
	static boolean canSee(Actor viewer, Actor target) {
		int dx = target.x - viewer.x >> 16;
		int dy = target.y - viewer.y >> 16;
		if (Math.abs(dx) + Math.abs(dy) > SIGHT) {
			return false;
		}
		// the facing vector is 16.16 and of length 1, so the dot product is |d| cos a << 16;
		// cos a >= 1/2 is a view cone of 120 degrees
		long dot = (long) viewer.facingVector[0] * dx + (long) viewer.facingVector[1] * dy;
		if (dot << 1 < (long) Renderer.isqrt((long) dx * dx + (long) dy * dy) << 16) {
			return false;
		}
		return !isBlocked(viewer, target);
	}

	/**
	 * True when a wall stands between from's eye and the chest of to.
	 */
	static boolean isBlocked(Actor from, Actor to) {
		return !clear(from.kind, from.x >> 16, from.y >> 16, (from.z >> 16) + EYE, to.kind, to.x >> 16,
				to.y >> 16, (to.z >> 16) + CHEST);
	}

	/**
	 * True when actor b is close enough to actor a, and in its line of sight, to hear an order.
	 */
	static boolean isNear(Actor a, Actor b) {
		return Math.abs(b.x - a.x >> 16) + Math.abs(b.y - a.y >> 16) < NEAR && !isBlocked(a, b);
	}

	/**
	 * True when a blast at point (16.16), which lies in the given sector, reaches the actor with no
	 * wall between.
	 */
	static boolean canReach(Actor actor, Vertex point, short sector) {
		return clear(sector, point.x >> 16, point.y >> 16, point.z >> 16, actor.kind, actor.x >> 16,
				actor.y >> 16, (actor.z >> 16) + CHEST);
	}

	/**
	 * Sends the actor walking to the 16.16 point (x, y) at speed whole units a frame; update walks
	 * it there. For delay frames it does not turn aside to fight.
	 */
	static void moveActor(Actor actor, int x, int y, int speed, int delay) {
		actor.goalX = x;
		actor.goalY = y;
		actor.targetId = -1;
		actor.state = 1;
		actor.delay = (byte) delay;
		actor.speed = speed;
		turnTowards(actor, x, y, 360);
		face(actor);
	}

	/**
	 * Keeps the facing vector in step with the direction, and carries out the move that others
	 * left in pendingMove this frame (a pull, or a peer's motion), through the sectors.
	 */
	static void applyPose(Actor actor) {
		face(actor);
		int[] move = actor.pendingMove;
		if (move[0] != 0 || move[1] != 0) {
			walk(actor, move[0], move[1]);
		}
		move[0] = 0;
		move[1] = 0;
		move[2] = 0;
	}

	/**
	 * Runs the AI of units 1 to actorCount - 1 (the peer's slot, the last one, is left out in a
	 * match). delay counts down to the next decision or shot. State 0 waits and looks out for a
	 * foe; 1 walks to (goalX, goalY); 2 and 3 fight targetId (2 also after a hit, 3 is an enemy
	 * of the player's side that found a foe itself), walking closer while it is far and, once
	 * out of sight, to the spot it was last seen.
	 */
	static void update() {
		Actor[] units = Battle.units;
		if (units == null) {
			return;
		}
		int count = Battle.actorCount;
		if (Battle.demoMode) {
			--count;
		}
		for (int i = 1; i < count; ++i) {
			Actor actor = units[i];
			// dead units stand still; those mounted or driven are left to their partner
			if (actor.dead) {
				stop(actor);
				continue;
			}
			if (actor.partner != -1) {
				continue;
			}
			if (actor.delay > 0) {
				--actor.delay;
			}
			think(actor, i);
		}
	}

	private static void think(Actor actor, int index) {
		Actor[] units = Battle.units;
		int level = difficulty < 0 ? 0 : difficulty > 2 ? 2 : difficulty;
		Actor target = null;
		if (actor.state == 2 || actor.state == 3) {
			if (actor.targetId >= 0 && actor.targetId < Battle.actorCount && !units[actor.targetId].dead) {
				target = units[actor.targetId];
				// a vehicle driven by the actor's own side is let go; a rider is reached through
				// the vehicle that carries it
				if (target.typeId == 3 && target.partner != -1 && friendly(target) == (actor.squad < 3)) {
					target = null;
					actor.state = 0;
					actor.targetId = -1;
				} else if (target.typeId < 3 && target.partner != -1 && !target.visible) {
					target = units[target.partner];
				}
			} else {
				actor.state = 0;
				actor.targetId = -1;
			}
		}
		if (actor.state == 1) {
			actor.armed = false;
			int dx = actor.goalX - actor.x >> 16;
			int dy = actor.goalY - actor.y >> 16;
			if (Math.abs(dx) + Math.abs(dy) < 40) {
				actor.state = 0;
				stop(actor);
			} else {
				route(actor, actor.goalX, actor.goalY);
				turnTowards(actor, routeX, routeY, 20);
				if (actor.speed <= 0) {
					actor.speed = walkSpeed(actor, level);
				}
				if (!forward(actor)) {
					actor.state = 0;
				}
			}
			// once the order's delay has run out the unit may take up a fight
			if (actor.delay == 0) {
				actor.delay = (byte) (4 + Renderer.random(6));
				lookOut(actor, index, level);
			}
			return;
		}
		if (target == null) {
			stop(actor);
			actor.armed = false;
			if (actor.delay == 0) {
				actor.delay = (byte) (4 + Renderer.random(6));
				lookOut(actor, index, level);
			}
			return;
		}
		actor.speed = walkSpeed(actor, level);
		boolean armed = actor.weapon != 0 || actor.typeId == 3;
		if (target.visible || target.partner == 0) {
			if (!isBlocked(actor, target)) {
				actor.goalX = target.x;
				actor.goalY = target.y;
				turnTowards(actor, target.x, target.y, 8 + 4 * level);
				tiltTowards(actor, target.x, target.y, target.z + (CHEST - MUZZLE << 16), 10);
				face(actor);
				actor.armed = armed;
				int dx = target.x - actor.x >> 16;
				int dy = target.y - actor.y >> 16;
				// closes in while far, and stands to fire once near
				if (Math.abs(dx) + Math.abs(dy) > 700) {
					forward(actor);
				} else {
					stop(actor);
				}
				if (armed && actor.delay == 0 && Math.abs(diff(yawTo(dx, dy), actor.direction)) < 15) {
					// spread of the shot in degrees, smaller on harder levels
					actor.spread = (byte) (6 - 2 * level);
					Battle.fireUnitWeapon(actor);
					actor.delay = (byte) (14 - 4 * level + Renderer.random(10) + (actor.weapon == 4 ? 20 : 0));
				}
				return;
			}
		}
		// out of sight: go to where the target was last seen, and give up there
		int dx = actor.goalX - actor.x >> 16;
		int dy = actor.goalY - actor.y >> 16;
		route(actor, actor.goalX, actor.goalY);
		turnTowards(actor, routeX, routeY, 20);
		if (Math.abs(dx) + Math.abs(dy) < 40 || !forward(actor)) {
			actor.state = 0;
			actor.targetId = -1;
			actor.armed = false;
			stop(actor);
		}
	}

	/**
	 * Picks the nearest foe the actor can see, preferring the player, and takes it as target; a
	 * driven vehicle is a foe or a friend as its rider is.
	 */
	private static void lookOut(Actor actor, int index, int level) {
		Actor[] units = Battle.units;
		boolean friend = actor.squad < 3;
		int best = -1;
		int bestDistance = 0;
		for (int i = 0; i < Battle.actorCount; ++i) {
			Actor other = units[i];
			if (i == index || other.dead || friendly(other) == friend || !other.visible && other.partner != 0) {
				continue;
			}
			int distance = Math.abs(other.x - actor.x >> 16) + Math.abs(other.y - actor.y >> 16);
			if (i == 0) {
				distance >>= 1;
			}
			// a foe close by is heard even from behind
			if ((best == -1 || distance < bestDistance)
					&& (distance < HEAR ? !isBlocked(actor, other) : canSee(actor, other))) {
				best = i;
				bestDistance = distance;
			}
		}
		if (best != -1) {
			actor.targetId = (byte) best;
			actor.state = (byte) (friend ? 2 : 3);
			// reaction time before the first shot
			actor.delay = (byte) (12 - 4 * level + Renderer.random(6));
		}
	}

	/**
	 * True when the unit fights on the player's side (squad below 3); a vehicle that is driven
	 * fights on its rider's.
	 */
	private static boolean friendly(Actor unit) {
		if (unit.typeId == 3 && unit.partner != -1) {
			unit = Battle.units[unit.partner];
		}
		return unit.squad < 3;
	}

	private static int walkSpeed(Actor actor, int level) {
		return (actor.typeId == 3 ? 14 : 10) + 2 * level;
	}

	/**
	 * Sets (routeX, routeY) to the 16.16 point (x, y) when the way there is straight, and else to
	 * the middle of the first portal on the fewest-portal way from the actor's sector to the
	 * sector that holds the point.
	 */
	private static void route(Actor actor, int x, int y) {
		routeX = x;
		routeY = y;
		Tile[] sectors = Battle.connections;
		Portal[] portals = Battle.portals;
		int start = actor.kind;
		int z = (actor.z >> 16) + KNEE;
		if (start < 0 || start >= sectors.length
				|| trace(start, actor.x >> 16, actor.y >> 16, z, x >> 16, y >> 16, z, -1) >= 0) {
			return;
		}
		int goal = -1;
		for (int i = 0; i < sectors.length && goal == -1; ++i) {
			Tile tile = sectors[i];
			if (x >= tile.minX && x <= tile.maxX && y >= tile.minY && y <= tile.maxY) {
				goal = i;
			}
		}
		if (goal == -1 || goal == start) {
			return;
		}
		// breadth-first over the sectors through the upright portals; via[s] is the portal by
		// which s was first reached
		int[] via = new int[sectors.length];
		int[] queue = new int[sectors.length];
		for (int i = 0; i < via.length; ++i) {
			via[i] = -1;
		}
		via[start] = -2;
		int head = 0;
		int tail = 0;
		queue[tail++] = start;
		while (head < tail && via[goal] == -1) {
			int s = queue[head++];
			Tile tile = sectors[s];
			for (int k = 0; k < tile.portalCount; ++k) {
				int p = tile.portals[k] & 0xff;
				Portal portal = portals[p];
				int other = portal.sectorA == s ? portal.sectorB : portal.sectorA;
				if (portal.axis != 3 && other >= 0 && other < sectors.length && via[other] == -1) {
					via[other] = p;
					queue[tail++] = other;
				}
			}
		}
		if (via[goal] == -1) {
			return;
		}
		// back from the goal to the sector next to the start
		int s = goal;
		int p;
		while (true) {
			p = via[s];
			Portal portal = portals[p];
			int back = portal.sectorA == s ? portal.sectorB : portal.sectorA;
			if (back == start) {
				break;
			}
			s = back;
		}
		Vertex[] c = portals[p].corners;
		routeX = (c[0].worldX >> 2) + (c[1].worldX >> 2) + (c[2].worldX >> 2) + (c[3].worldX >> 2);
		routeY = (c[0].worldY >> 2) + (c[1].worldY >> 2) + (c[2].worldY >> 2) + (c[3].worldY >> 2);
	}

	/**
	 * Walks the actor one step of its speed along its facing; false when a wall stops it.
	 */
	private static boolean forward(Actor actor) {
		face(actor);
		actor.velocity[0] = actor.facingVector[0];
		actor.velocity[1] = actor.facingVector[1];
		actor.velocity[2] = 0;
		if (walk(actor, actor.speed * actor.facingVector[0], actor.speed * actor.facingVector[1])) {
			return true;
		}
		stop(actor);
		return false;
	}

	private static void stop(Actor actor) {
		actor.velocity[0] = 0;
		actor.velocity[1] = 0;
		actor.velocity[2] = 0;
	}

	private static void face(Actor actor) {
		actor.facingVector[0] = -Renderer.cosTable[actor.direction];
		actor.facingVector[1] = -Renderer.sinTable[actor.direction];
	}

	/**
	 * Moves the actor by (dx, dy) (16.16) through the portals of its sector, sliding along one
	 * axis when the full move meets a wall, and stands it on the floor; false when it cannot move.
	 */
	private static boolean walk(Actor actor, int dx, int dy) {
		return step(actor, dx, dy) || dx != 0 && step(actor, dx, 0) || dy != 0 && step(actor, 0, dy);
	}

	private static boolean step(Actor actor, int dx, int dy) {
		int x = actor.x >> 16;
		int y = actor.y >> 16;
		int z = (actor.z >> 16) + KNEE;
		int nx = actor.x + dx >> 16;
		int ny = actor.y + dy >> 16;
		if (nx == x && ny == y) {
			return false;
		}
		int sector = trace(actor.kind, x, y, z, nx, ny, z, -1);
		if (sector < 0) {
			return false;
		}
		// a point a body's width ahead must be open too, so that walls and shut doors are not
		// walked into
		int length = Renderer.isqrt((long) (nx - x) * (nx - x) + (long) (ny - y) * (ny - y));
		if (reach(actor.kind, x, y, z, nx + (nx - x) * BODY / length, ny + (ny - y) * BODY / length) < 0) {
			return false;
		}
		// a door whose panels have met (Battle.updateDoors, state 1) is not walked into
		if (sector != actor.kind && Battle.doorStates[sector] == 1) {
			return false;
		}
		int oldX = actor.x;
		int oldY = actor.y;
		int oldZ = actor.z;
		short oldSector = actor.kind;
		actor.x += dx;
		actor.y += dy;
		actor.kind = (short) sector;
		Renderer.placeActor(actor);
		// all round the spot where it comes to stand, at its knee there (below a drop too), each
		// eighth of the ring a body's width out stays open where it was open before the move; so
		// walls, jamb corners and shut doors are kept that far off, and a unit that already stands
		// nearer one can still walk away from it
		int knee = (actor.z >> 16) + KNEE;
		for (int a = 0; a < 360; a += 45) {
			if (!around(actor.kind, nx, ny, knee, a) && around(oldSector, x, y, z, a)) {
				actor.x = oldX;
				actor.y = oldY;
				actor.z = oldZ;
				actor.kind = oldSector;
				return false;
			}
		}
		return true;
	}

	/**
	 * True when, at height z, the points a body's width from (px, py) in sector s at angles a and
	 * a + 45 (degrees) are reached, and the edge of the ring between them from each end: so the end
	 * of a wall between two rays is met too, even within trace's one unit of slack at either end.
	 */
	private static boolean around(int s, int px, int py, int z, int a) {
		int b = (a + 45) % 360;
		int ax = px + (Renderer.cosTable[a] * BODY >> 16);
		int ay = py + (Renderer.sinTable[a] * BODY >> 16);
		int bx = px + (Renderer.cosTable[b] * BODY >> 16);
		int by = py + (Renderer.sinTable[b] * BODY >> 16);
		int endA = reach(s, px, py, z, ax, ay);
		int endB = reach(s, px, py, z, bx, by);
		return endA >= 0 && endB >= 0 && reach(endA, ax, ay, z, bx, by) >= 0 && reach(endB, bx, by, z, ax, ay) >= 0;
	}

	/**
	 * The sector where the segment from (px, py) in sector s to (qx, qy), at height z (whole
	 * units), ends; -1 when it meets a wall or ends in a door's sector other than s that is shut
	 * (state 1) or locked (state 10).
	 */
	private static int reach(int s, int px, int py, int z, int qx, int qy) {
		int end = trace(s, px, py, z, qx, qy, z, -1);
		return end == s || end >= 0 && Battle.doorStates[end] != 1 && Battle.doorStates[end] != 10 ? end : -1;
	}

	/**
	 * True when the segment from (px, py, pz) in sector from to (qx, qy, qz) in sector to passes
	 * through portals only (whole units).
	 */
	private static boolean clear(int from, int px, int py, int pz, int to, int qx, int qy, int qz) {
		return trace(from, px, py, pz, qx, qy, qz, to) == to;
	}

	/**
	 * Follows the segment P-Q from sector s through the portals it crosses. Sectors are convex, so
	 * it ends in the sector goal (when goal >= 0) as soon as it gets there, or in the sector that
	 * holds Q; it returns -1 when the segment leaves a sector through a wall.
	 */
	private static int trace(int s, int px, int py, int pz, int qx, int qy, int qz, int goal) {
		Tile[] sectors = Battle.connections;
		Portal[] portals = Battle.portals;
		int entered = -1;
		long reached = 0;
		for (int hop = 0; hop < 32; ++hop) {
			if (s < 0 || s >= sectors.length) {
				return -1;
			}
			if (s == goal || Renderer.inside(sectors[s], qx, qy, qz)) {
				return s;
			}
			Tile tile = sectors[s];
			int next = -1;
			int nextSector = -1;
			long nearest = 65537;
			for (int k = 0; k < tile.portalCount; ++k) {
				int p = tile.portals[k] & 0xff;
				Portal portal = portals[p];
				int other = portal.sectorA == s ? portal.sectorB : portal.sectorA;
				if (p == entered || other < 0 || other >= sectors.length) {
					continue;
				}
				long t = cross(portal, tile, px, py, pz, qx, qy, qz);
				if (t >= reached && t < nearest) {
					nearest = t;
					next = p;
					nextSector = other;
				}
			}
			if (next == -1) {
				return -1;
			}
			entered = next;
			reached = nearest;
			s = nextSector;
		}
		return -1;
	}

	/**
	 * Where along P-Q (16.16, 0 to 65536) the segment passes out of tile through the portal's
	 * opening, or -1; 0 when P stands on or up to one unit past the portal's plane.
	 */
	private static long cross(Portal portal, Tile tile, int px, int py, int pz, int qx, int qy, int qz) {
		Vertex[] c = portal.corners;
		int plane;
		int start;
		int delta;
		int inner;
		switch (portal.axis) {
		case 1:
			plane = c[0].worldX >> 16;
			start = px;
			delta = qx - px;
			inner = (tile.minX >> 16) + (tile.maxX >> 16) >> 1;
			break;
		case 2:
			plane = c[0].worldY >> 16;
			start = py;
			delta = qy - py;
			inner = (tile.minY >> 16) + (tile.maxY >> 16) >> 1;
			break;
		case 3:
			plane = c[0].worldZ >> 16;
			start = pz;
			delta = qz - pz;
			inner = (tile.minZ >> 16) + (tile.maxZ >> 16) >> 1;
			break;
		default:
			return -1;
		}
		// only a move out of the tile's side of the plane crosses it
		if ((long) (plane - inner) * delta <= 0) {
			return -1;
		}
		// a start on or up to one unit past the plane crosses at once
		long t = Math.max(0, ((long) (plane - start) << 16) / delta);
		if (t > 65536 || t == 0 && Math.abs(plane - start) > 1) {
			return -1;
		}
		// the crossing point must lie within the corners' extent, one unit of slack
		int x = px + (int) ((qx - px) * t >> 16);
		int y = py + (int) ((qy - py) * t >> 16);
		int z = pz + (int) ((qz - pz) * t >> 16);
		int minX = c[0].worldX;
		int maxX = minX;
		int minY = c[0].worldY;
		int maxY = minY;
		int minZ = c[0].worldZ;
		int maxZ = minZ;
		for (int i = 1; i < 4; ++i) {
			minX = Math.min(minX, c[i].worldX);
			maxX = Math.max(maxX, c[i].worldX);
			minY = Math.min(minY, c[i].worldY);
			maxY = Math.max(maxY, c[i].worldY);
			minZ = Math.min(minZ, c[i].worldZ);
			maxZ = Math.max(maxZ, c[i].worldZ);
		}
		if (portal.axis != 1 && (x < (minX >> 16) - 1 || x > (maxX >> 16) + 1)
				|| portal.axis != 2 && (y < (minY >> 16) - 1 || y > (maxY >> 16) + 1)
				|| portal.axis != 3 && (z < (minZ >> 16) - 1 || z > (maxZ >> 16) + 1)) {
			return -1;
		}
		return t;
	}

	/**
	 * The yaw whose facing vector (-cos, -sin) points along (dx, dy).
	 */
	private static int yawTo(int dx, int dy) {
		return bestAngle(dx, dy);
	}

	/**
	 * The angle a for which -(cos a * u + sin a * v) is largest, that is (-cos a, -sin a) points
	 * along (u, v): every 8 degrees first, then degree by degree around the best.
	 */
	private static int bestAngle(int u, int v) {
		int best = 0;
		long bestValue = Long.MIN_VALUE;
		for (int a = 0; a < 360; a += 8) {
			long value = -((long) Renderer.cosTable[a] * u + (long) Renderer.sinTable[a] * v);
			if (value > bestValue) {
				bestValue = value;
				best = a;
			}
		}
		int centre = best;
		for (int d = -7; d <= 7; ++d) {
			int a = (centre + d + 360) % 360;
			long value = -((long) Renderer.cosTable[a] * u + (long) Renderer.sinTable[a] * v);
			if (value > bestValue) {
				bestValue = value;
				best = a;
			}
		}
		return best;
	}

	/**
	 * from turned toward to by at most step degrees, in 0..359.
	 */
	private static int turn(int from, int to, int step) {
		int d = diff(to, from);
		if (d > step) {
			d = step;
		} else if (d < -step) {
			d = -step;
		}
		return (from + d + 360) % 360;
	}

	/**
	 * to - from folded into -180..179.
	 */
	private static int diff(int to, int from) {
		int d = (to - from) % 360;
		if (d < -180) {
			d += 360;
		} else if (d >= 180) {
			d -= 360;
		}
		return d;
	}
}
