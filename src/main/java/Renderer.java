import java.util.Random;

/**
 * The battle's math, view, shot and collision helper: the 16.16 angle tables, the world to
 * camera transform and projection, mesh transforms and depth sorts for Battle's renderer, the
 * shot rows of Battle.bullets, segment tests against entities, units, portals and walls, and
 * standing actors on the floor of their sector.
 *
 * Angles are whole degrees 0..359. cosTable[a] is 65536 * sin(a) and sinTable[a] is
 * 65536 * cos(a) in the usual sense, which is what every caller's use of the two names needs: the
 * facing vector (-cosTable[a], -sinTable[a]) turns to the right as a grows (rotateRight adds to
 * the yaw), and pitch 270 looks level (the level file's pitch 0 and restPitch), larger pitches
 * looking down. World positions are 16.16; camera space is x right, y up, z ahead, also 16.16.
 */
final class Renderer {
	static final int[] cosTable = new int[360];
	static final int[] sinTable = new int[360];
	/**
	 * Height of an actor's origin above the floor it stands on, 16.16, by typeId: 0 the player,
	 * 1 and 2 soldiers, 3 a vehicle, 4 a wreck. Unit models are drawn from origin minus this. The
	 * player's eye, 70 above its origin and up to 12 more while walking, stays below the top of a
	 * door's opening, 150 above its floor.
	 */
	static final int[] heightTable = {60 << 16, 100 << 16, 100 << 16, 60 << 16, 60 << 16, 100 << 16, 100 << 16, 100 << 16};
	/**
	 * Horizontal hit radius of a unit in whole units, by typeId; see intersectSphere.
	 */
	static final int[] radii = {40, 40, 40, 100, 100, 40, 40, 40};

	// a unit's hit shape reaches this many whole units further up and down than sideways
	private static final int HIT_TALL = 80;
	// how far a walking actor's feet may rise onto a floor, whole units
	private static final int STEP = 48;
	// the player's step a frame, whole units; negative because Battle's push methods write the
	// velocity opposite to the facing (pushForward gives (cos, sin), the facing is (-cos, -sin))
	private static final int PLAYER_SPEED = -12;
	// length of the aim ray of updateAimPoint, whole units
	private static final int AIM_RANGE = 4000;
	// a plane normal (16.16) with a z part above this is a floor, below minus this a ceiling
	private static final int FLAT = 46341;

	private static final Random rng = new Random();
	private static int[] faceKeys = new int[206];
	private static final Vertex rayStart = new Vertex();
	private static final Vertex rayEnd = new Vertex();
	private static final int[] rayDir = new int[3];

	static {
		for (int a = 0; a < 360; ++a) {
			double r = Math.toRadians(a);
			cosTable[a] = (int) Math.floor(Math.sin(r) * 65536.0 + 0.5);
			sinTable[a] = (int) Math.floor(Math.cos(r) * 65536.0 + 0.5);
		}
	}

	private Renderer() {
	}

	/**
	 * The unsigned 16-bit value of two bytes, high byte first; callers fix the sign.
	 */
	static int readShort(byte high, byte low) {
		return (high & 0xff) << 8 | low & 0xff;
	}

	/**
	 * A random int from 0 to n - 1; 0 when n is not positive.
	 */
	static int random(int n) {
		if (n <= 0) {
			return 0;
		}
		return Math.abs(rng.nextInt() % n);
	}

	/**
	 * The angle moved by a random amount from -spread to spread and wrapped into 0..359.
	 */
	static int spreadAngle(int angle, int spread) {
		if (spread > 0) {
			angle += random((spread << 1) + 1) - spread;
		}
		angle %= 360;
		if (angle < 0) {
			angle += 360;
		}
		return angle;
	}

	/**
	 * The 16.16 unit direction of the given pitch and yaw: the facing (-cos yaw, -sin yaw) times
	 * -cos pitch, and -sin pitch in z, as Battle's shot steering builds it.
	 */
	static void toVector(int[] out, int pitch, int yaw) {
		int h = -cosTable[pitch];
		out[0] = (int) ((long) -cosTable[yaw] * h >> 16);
		out[1] = (int) ((long) -sinTable[yaw] * h >> 16);
		out[2] = -sinTable[pitch];
	}

	// ---------------------------------------------------------------- view

	/**
	 * World (worldX, worldY, worldZ) to camera space (x, y, z) from Battle's camera position, yaw
	 * (camAngleX) and pitch, the transform Rasterizer.drawColourSquare writes out.
	 */
	static void transform(Vertex v) {
		int[] cam = Battle.cameraPosition;
		int c = cosTable[Battle.camAngleX];
		int s = sinTable[Battle.camAngleX];
		int cp = cosTable[Battle.pitch];
		int sp = sinTable[Battle.pitch];
		long dx = (long) cam[0] - v.worldX;
		long dy = (long) cam[1] - v.worldY;
		long dz = (long) cam[2] - v.worldZ;
		long ry = dx * c + dy * s >> 16;
		v.x = (int) (dx * s - dy * c >> 16);
		v.z = (int) (dz * sp - ry * cp >> 16);
		v.y = (int) (dz * cp + ry * sp >> 16);
	}

	/**
	 * Camera space to the screen: centre (120, 126), Battle.focalLength, y up. Points at or behind
	 * the eye are taken one step ahead of it.
	 */
	static void project(Vertex v) {
		long z = v.z > 0 ? v.z : 1;
		long f = Battle.focalLength;
		v.screenX = (short) clamp(120L + v.x * f / z);
		v.screenY = (short) clamp(126L - v.y * f / z);
	}

	private static long clamp(long value) {
		return value > 32767 ? 32767 : value < -32768 ? -32768 : value;
	}

	/**
	 * Puts the camera at pos and finds its sector, starting the search at sector.
	 */
	static void setCamera(int[] pos, int sector) {
		int[] cam = Battle.cameraPosition;
		if (pos != cam) {
			cam[0] = pos[0];
			cam[1] = pos[1];
			cam[2] = pos[2];
		}
		Battle.cameraAngle = locate(cam[0] >> 16, cam[1] >> 16, cam[2] >> 16, sector);
	}

	/**
	 * After the camera has moved: Battle.cameraAngle becomes the sector that holds
	 * cameraPosition, which the portal renderer starts from.
	 */
	static void updateView() {
		setCamera(Battle.cameraPosition, Battle.cameraAngle);
	}

	/**
	 * The point the player aims at: the camera's line of sight, yaw and pitch, followed through
	 * the portals to the first wall (or AIM_RANGE units), into Battle.scratchVertices[9] (16.16).
	 */
	static void updateAimPoint() {
		int[] cam = Battle.cameraPosition;
		toVector(rayDir, Battle.pitch, Battle.camAngleX);
		Vertex a = rayStart;
		Vertex b = rayEnd;
		a.x = cam[0];
		a.y = cam[1];
		a.z = cam[2];
		b.x = clampCoord((long) cam[0] + (long) rayDir[0] * AIM_RANGE);
		b.y = clampCoord((long) cam[1] + (long) rayDir[1] * AIM_RANGE);
		b.z = clampCoord((long) cam[2] + (long) rayDir[2] * AIM_RANGE);
		int sector = Battle.cameraAngle;
		int last = -1;
		Tile[] sectors = Battle.connections;
		for (int hop = 0; hop < 32 && sector >= 0 && sector < sectors.length; ++hop) {
			int portal = findPortal(sector, a, b, last);
			if (portal == -1) {
				intersectWalls(sector, a, b);
				break;
			}
			Portal p = Battle.portals[portal];
			sector = p.sectorA == sector ? p.sectorB : p.sectorA;
			last = portal;
		}
		Vertex out = Battle.scratchVertices[9];
		out.x = b.x;
		out.y = b.y;
		out.z = b.z;
	}

	private static int clampCoord(long v) {
		long limit = 32000L << 16;
		return (int) (v > limit ? limit : v < -limit ? -limit : v);
	}

	// ---------------------------------------------------------------- meshes

	/**
	 * A sector's vertices (whole units, n of them) into Battle.transformedVertices.
	 */
	static void transformVertices(short[] vertices, int n) {
		int[] out = Battle.transformedVertices;
		int[] cam = Battle.cameraPosition;
		int c = cosTable[Battle.camAngleX];
		int s = sinTable[Battle.camAngleX];
		int cp = cosTable[Battle.pitch];
		int sp = sinTable[Battle.pitch];
		int end = n * 3;
		for (int i = 0; i < end; i += 3) {
			long dx = (long) cam[0] - ((long) vertices[i] << 16);
			long dy = (long) cam[1] - ((long) vertices[i + 1] << 16);
			long dz = (long) cam[2] - ((long) vertices[i + 2] << 16);
			long ry = dx * c + dy * s >> 16;
			out[i] = (int) (dx * s - dy * c >> 16);
			out[i + 2] = (int) (dz * sp - ry * cp >> 16);
			out[i + 1] = (int) (dz * cp + ry * sp >> 16);
		}
	}

	/**
	 * An entity's mesh into Battle.transformedVertices from vertex vertexOffset on: tilted about x
	 * by rotationX, turned about z by yaw (an unturned mesh faces -y), moved to the entity's
	 * position. The face normals (slots 10..12) are turned the same way into slots 13..15.
	 */
	static void transformEntity(Entity entity, int vertexOffset) {
		transformMesh(entity, vertexOffset, entity.rotationX);
	}

	/**
	 * A shot's mesh, whose rotationX holds 359 minus the shot's pitch and yaw 359 minus the shot's yaw:
	 * like transformEntity, with the tilt taken from level, so the mesh points along the shot.
	 */
	static void transformRotatedEntity(Entity entity) {
		transformMesh(entity, 0, 89 - entity.rotationX);
	}

	private static void transformMesh(Entity entity, int vertexOffset, int tilt) {
		tilt %= 360;
		if (tilt < 0) {
			tilt += 360;
		}
		int yaw = entity.yaw % 360;
		if (yaw < 0) {
			yaw += 360;
		}
		// cos and sin of the angles in the usual sense
		int tc = sinTable[tilt];
		int ts = cosTable[tilt];
		int yc = sinTable[yaw];
		int ys = cosTable[yaw];
		short[] v = entity.vertices;
		int[] out = Battle.transformedVertices;
		int[] cam = Battle.cameraPosition;
		int c = cosTable[Battle.camAngleX];
		int s = sinTable[Battle.camAngleX];
		int cp = cosTable[Battle.pitch];
		int sp = sinTable[Battle.pitch];
		int o = vertexOffset * 3;
		for (int i = 0; i < v.length && o + 2 < out.length; i += 3, o += 3) {
			long x1 = (long) v[i] << 16;
			long y0 = (long) v[i + 1] << 16;
			long z0 = (long) v[i + 2] << 16;
			long y1 = y0 * tc - z0 * ts >> 16;
			long z1 = y0 * ts + z0 * tc >> 16;
			long x2 = x1 * yc - y1 * ys >> 16;
			long y2 = x1 * ys + y1 * yc >> 16;
			long dx = (long) cam[0] - (entity.x + x2);
			long dy = (long) cam[1] - (entity.y + y2);
			long dz = (long) cam[2] - (entity.z + z1);
			long ry = dx * c + dy * s >> 16;
			out[o] = (int) (dx * s - dy * c >> 16);
			out[o + 2] = (int) (dz * sp - ry * cp >> 16);
			out[o + 1] = (int) (dz * cp + ry * sp >> 16);
		}
		short[] f = entity.faces;
		for (int k = 0; k + 15 < f.length; k += 16) {
			int nx = f[k + 10];
			int ny = f[k + 11];
			int nz = f[k + 12];
			int ny1 = ny * tc - nz * ts >> 16;
			int nz1 = ny * ts + nz * tc >> 16;
			f[k + 13] = (short) (nx * yc - ny1 * ys >> 16);
			f[k + 14] = (short) (nx * ys + ny1 * yc >> 16);
			f[k + 15] = (short) nz1;
		}
	}

	/**
	 * A unit's current animation frame into Battle.transformedVertices: the model stands with its
	 * feet at z minus heightTable[typeId] and is turned to the unit's direction (as the held
	 * weapon, yaw = 359 - direction). The frame's normals go into slots 13..15 of
	 * faces.
	 */
	static void transformActor(Actor actor) {
		short[][] frames = actor.frames;
		if (frames == null || frames.length == 0) {
			return;
		}
		int frame = actor.frame;
		if (frame < 0 || frame >= frames.length) {
			frame = 0;
		}
		int type = actor.typeId == 0 ? 1 : actor.typeId;
		ScriptData model = Battle.models != null && type < Battle.models.length ? Battle.models[type] : null;
		short[] v = frames[frame];
		int count = model != null ? model.vertexCount : v.length / 3;
		int faceCount = model != null ? model.faceCount : 0;
		int yaw = (359 - actor.direction) % 360;
		if (yaw < 0) {
			yaw += 360;
		}
		int yc = sinTable[yaw];
		int ys = cosTable[yaw];
		int baseZ = actor.z - heightTable[actor.typeId];
		int[] out = Battle.transformedVertices;
		int[] cam = Battle.cameraPosition;
		int c = cosTable[Battle.camAngleX];
		int s = sinTable[Battle.camAngleX];
		int cp = cosTable[Battle.pitch];
		int sp = sinTable[Battle.pitch];
		int end = Math.min(count * 3, Math.min(v.length, out.length));
		for (int i = 0; i + 2 < end; i += 3) {
			long x0 = (long) v[i] << 16;
			long y0 = (long) v[i + 1] << 16;
			long x1 = x0 * yc - y0 * ys >> 16;
			long y1 = x0 * ys + y0 * yc >> 16;
			long dx = (long) cam[0] - (actor.x + x1);
			long dy = (long) cam[1] - (actor.y + y1);
			long dz = (long) cam[2] - (baseZ + ((long) v[i + 2] << 16));
			long ry = dx * c + dy * s >> 16;
			out[i] = (int) (dx * s - dy * c >> 16);
			out[i + 2] = (int) (dz * sp - ry * cp >> 16);
			out[i + 1] = (int) (dz * cp + ry * sp >> 16);
		}
		byte[][] normals = actor.frameNormals;
		short[] f = actor.faces;
		if (normals == null || f == null || frame >= normals.length || normals[frame] == null) {
			return;
		}
		byte[] n = normals[frame];
		for (int k = 0, j = 0; k < faceCount && j + 2 < n.length && (k << 4) + 15 < f.length; ++k, j += 3) {
			int o = k << 4;
			int nx = n[j];
			int ny = n[j + 1];
			f[o + 13] = (short) (nx * yc - ny * ys >> 16);
			f[o + 14] = (short) (nx * ys + ny * yc >> 16);
			f[o + 15] = n[j + 2];
		}
	}

	/**
	 * Sorts keys[lo..hi] ascending, moving idx along with them.
	 */
	static void sort(int[] keys, int[] idx, int lo, int hi) {
		while (lo < hi) {
			if (hi - lo < 12) {
				for (int i = lo + 1; i <= hi; ++i) {
					int k = keys[i];
					int d = idx[i];
					int j = i - 1;
					while (j >= lo && keys[j] > k) {
						keys[j + 1] = keys[j];
						idx[j + 1] = idx[j];
						--j;
					}
					keys[j + 1] = k;
					idx[j + 1] = d;
				}
				return;
			}
			int pivot = keys[lo + hi >>> 1];
			int i = lo;
			int j = hi;
			while (i <= j) {
				while (keys[i] < pivot) {
					++i;
				}
				while (keys[j] > pivot) {
					--j;
				}
				if (i <= j) {
					int t = keys[i];
					keys[i] = keys[j];
					keys[j] = t;
					t = idx[i];
					idx[i] = idx[j];
					idx[j] = t;
					++i;
					--j;
				}
			}
			// recurse into the smaller part, loop over the larger
			if (j - lo < hi - i) {
				sort(keys, idx, lo, j);
				lo = i;
			} else {
				sort(keys, idx, i, hi);
				hi = j;
			}
		}
	}

	/**
	 * The first count faces (16 shorts each) into Battle.faceOrder, nearest first, by the summed
	 * camera depth of their corners in transformed; Battle draws them from the last slot back.
	 */
	static void sortFaces(short[] faces, int[] transformed, int count) {
		int[] order = Battle.faceOrder;
		if (count > order.length) {
			count = order.length;
		}
		if (faceKeys.length < count) {
			faceKeys = new int[count];
		}
		int[] keys = faceKeys;
		for (int i = 0; i < count; ++i) {
			int o = i << 4;
			keys[i] = (transformed[faces[o] + 2] >> 2) + (transformed[faces[o + 1] + 2] >> 2) + (transformed[faces[o + 2] + 2] >> 2);
			order[i] = i;
		}
		sort(keys, order, 0, count - 1);
	}

	/**
	 * sortFaces over every face of the array.
	 */
	static void sortAllFaces(short[] faces, int[] transformed) {
		sortFaces(faces, transformed, faces.length >> 4);
	}

	// ---------------------------------------------------------------- shots

	/**
	 * Takes a free row of Battle.bullets (life [6] zero) for a shot or particle: pos in [0..2],
	 * vel shifted left by the low byte of p[2] in [3..5], [6] life p[3], [7] sector p[1], [8] p[2]
	 * (shooter << 8 | shift, 127 = none), [9] kind p[0], [10] p[4] (damage << 8 | type), [11] p[5]
	 * (colour or pitch << 16 | yaw), [12] 1. Nothing happens when all fifty rows are in use.
	 */
	static void spawnShot(int[] pos, int[] vel, int[] p) {
		int[] row = freeRow();
		if (row == null) {
			return;
		}
		int shift = p[2] & 255;
		row[0] = pos[0];
		row[1] = pos[1];
		row[2] = pos[2];
		row[3] = vel[0] << shift;
		row[4] = vel[1] << shift;
		row[5] = vel[2] << shift;
		row[6] = p[3];
		row[7] = p[1];
		row[8] = p[2];
		row[9] = p[0];
		row[10] = p[4];
		row[11] = p[5];
		row[12] = 1;
		++Battle.bulletCount;
	}

	/**
	 * Takes a free row of Battle.bullets for a tumbling piece (kind p[0] at most -2000): pos,
	 * the 16.16 unit direction vel in [3..5], [6] life p[3], [7] sector p[1], [8] speed in whole
	 * units a tick p[2], [9] kind, [10] and [11] spin angles p[4], p[5], [12] texture shift p[6].
	 */
	static void addSprite(int[] pos, int[] vel, int[] p) {
		int[] row = freeRow();
		if (row == null) {
			return;
		}
		row[0] = pos[0];
		row[1] = pos[1];
		row[2] = pos[2];
		row[3] = vel[0];
		row[4] = vel[1];
		row[5] = vel[2];
		row[6] = p[3];
		row[7] = p[1];
		row[8] = p[2];
		row[9] = p[0];
		row[10] = p[4];
		row[11] = p[5];
		row[12] = p.length > 6 ? p[6] : 1;
		++Battle.bulletCount;
	}

	private static int[] freeRow() {
		int[][] rows = Battle.bullets;
		for (int i = 0; i < rows.length; ++i) {
			if (rows[i][6] == 0) {
				return rows[i];
			}
		}
		return null;
	}

	/**
	 * A piece that has come to rest: it stops and lies flat (no tilt), keeping its heading.
	 */
	static void settleDebris(int[] row) {
		row[3] = 0;
		row[4] = 0;
		row[5] = 0;
		row[11] = 0;
	}

	// ---------------------------------------------------------------- collision

	/**
	 * Segment a-b (16.16) against the entity's box (its min/max extents around its position,
	 * turned by yaw). On a hit nearer to a than the point already in hit, hit becomes the
	 * entry point and the distance from a in whole units is returned; otherwise -1. A segment that
	 * starts inside the box does not hit it.
	 */
	static int intersectEntity(Vertex hit, Vertex a, Vertex b, Entity entity) {
		int yaw = entity.yaw % 360;
		if (yaw < 0) {
			yaw += 360;
		}
		// turn the segment back by the entity's heading, into its box's frame (whole units)
		int yc = sinTable[yaw];
		int ys = cosTable[yaw];
		long ax0 = (long) a.x - entity.x >> 16;
		long ay0 = (long) a.y - entity.y >> 16;
		long bx0 = (long) b.x - entity.x >> 16;
		long by0 = (long) b.y - entity.y >> 16;
		long ax = ax0 * yc + ay0 * ys >> 16;
		long ay = -ax0 * ys + ay0 * yc >> 16;
		long bx = bx0 * yc + by0 * ys >> 16;
		long by = -bx0 * ys + by0 * yc >> 16;
		long az = (long) a.z - entity.z >> 16;
		long bz = (long) b.z - entity.z >> 16;
		// entry and exit fractions, 16.16
		long enter = 0;
		long leave = 65536;
		long[] lo = {entity.minX >> 16, entity.minY >> 16, entity.minZ >> 16};
		long[] hi = {entity.maxX >> 16, entity.maxY >> 16, entity.maxZ >> 16};
		long[] from = {ax, ay, az};
		long[] to = {bx, by, bz};
		boolean inside = true;
		for (int k = 0; k < 3; ++k) {
			long p = from[k];
			long d = to[k] - p;
			if (p < lo[k] || p > hi[k]) {
				inside = false;
			}
			if (d == 0) {
				if (p < lo[k] || p > hi[k]) {
					return -1;
				}
				continue;
			}
			long t0 = (lo[k] - p << 16) / d;
			long t1 = (hi[k] - p << 16) / d;
			if (t0 > t1) {
				long t = t0;
				t0 = t1;
				t1 = t;
			}
			if (t0 > enter) {
				enter = t0;
			}
			if (t1 < leave) {
				leave = t1;
			}
			if (enter > leave) {
				return -1;
			}
		}
		if (inside) {
			return -1;
		}
		int x = a.x + (int) ((long) (b.x - a.x) * enter >> 16);
		int y = a.y + (int) ((long) (b.y - a.y) * enter >> 16);
		int z = a.z + (int) ((long) (b.z - a.z) * enter >> 16);
		long nx = x - a.x >> 16;
		long ny = y - a.y >> 16;
		long nz = z - a.z >> 16;
		long hx = hit.x - a.x >> 16;
		long hy = hit.y - a.y >> 16;
		long hz = hit.z - a.z >> 16;
		long near = nx * nx + ny * ny + nz * nz;
		if (near > hx * hx + hy * hy + hz * hz) {
			return -1;
		}
		hit.x = x;
		hit.y = y;
		hit.z = z;
		return isqrt(near);
	}

	/**
	 * Segment a-b (whole units) against a unit standing at centre (whole units): a shape radius
	 * wide and radius + HIT_TALL high each way. The segment is cut to centre.range units from a
	 * when that is positive. On a hit, b becomes the point where the segment enters the shape,
	 * so later tests only count nearer units.
	 */
	static boolean intersectSphere(Vertex centre, int radius, Vertex a, Vertex b) {
		if (radius <= 0) {
			return false;
		}
		long tall = radius + HIT_TALL;
		// squash z so the shape becomes a ball of the given radius
		long ax = a.x - centre.x;
		long ay = a.y - centre.y;
		long az = (long) (a.z - centre.z) * radius / tall;
		long dx = b.x - a.x;
		long dy = b.y - a.y;
		long dz = (long) (b.z - a.z) * radius / tall;
		long len2 = dx * dx + dy * dy + dz * dz;
		long limit = 65536;
		if (centre.range > 0 && len2 > 0) {
			long len = isqrt(len2);
			if (len > centre.range) {
				limit = ((long) centre.range << 16) / len;
			}
		}
		long r2 = (long) radius * radius;
		long t;
		if (ax * ax + ay * ay + az * az <= r2) {
			t = 0;
		} else {
			if (len2 == 0) {
				return false;
			}
			// solve |A + tD| = r for the smaller t (16.16)
			long bq = ax * dx + ay * dy + az * dz;
			if (bq >= 0) {
				return false;
			}
			long cq = ax * ax + ay * ay + az * az - r2;
			long disc = bq * bq - len2 * cq;
			if (disc < 0) {
				return false;
			}
			long root = isqrt(disc);
			t = ((-bq - root) << 16) / len2;
			if (t < 0) {
				t = 0;
			}
			if (t > limit) {
				return false;
			}
		}
		b.x = a.x + (int) ((b.x - a.x) * t >> 16);
		b.y = a.y + (int) ((b.y - a.y) * t >> 16);
		b.z = a.z + (int) ((b.z - a.z) * t >> 16);
		return true;
	}

	/**
	 * The portal of sector that segment a-b (16.16) passes through nearest to a, leaving out
	 * lastPortal (the one it came in by); -1 when there is none.
	 */
	static int findPortal(int sector, Vertex a, Vertex b, int lastPortal) {
		Tile[] sectors = Battle.connections;
		if (sector < 0 || sector >= sectors.length) {
			return -1;
		}
		Tile tile = sectors[sector];
		Portal[] portals = Battle.portals;
		int best = -1;
		long nearest = 65537;
		for (int k = 0; k < tile.portalCount; ++k) {
			int index = tile.portals[k] & 0xff;
			if (index == lastPortal) {
				continue;
			}
			long t = crossing(portals[index], a, b);
			if (t >= 0 && t < nearest) {
				nearest = t;
				best = index;
			}
		}
		return best;
	}

	// where along a-b (16.16, 0..65536) it passes through the portal's opening, or -1
	private static long crossing(Portal portal, Vertex a, Vertex b) {
		Vertex[] c = portal.corners;
		long plane;
		long start;
		long end;
		switch (portal.axis) {
		case 1:
			plane = c[0].worldX;
			start = a.x;
			end = b.x;
			break;
		case 2:
			plane = c[0].worldY;
			start = a.y;
			end = b.y;
			break;
		case 3:
			plane = c[0].worldZ;
			start = a.z;
			end = b.z;
			break;
		default:
			return -1;
		}
		if (start == end || (start - plane ^ end - plane) >= 0 && end != plane) {
			return -1;
		}
		long t = (plane - start << 16) / (end - start);
		if (t < 0 || t > 65536) {
			return -1;
		}
		long x = a.x + (((long) b.x - a.x) * t >> 16);
		long y = a.y + (((long) b.y - a.y) * t >> 16);
		long z = a.z + (((long) b.z - a.z) * t >> 16);
		long minX = c[0].worldX, maxX = minX, minY = c[0].worldY, maxY = minY, minZ = c[0].worldZ, maxZ = minZ;
		for (int i = 1; i < 4; ++i) {
			minX = Math.min(minX, c[i].worldX);
			maxX = Math.max(maxX, c[i].worldX);
			minY = Math.min(minY, c[i].worldY);
			maxY = Math.max(maxY, c[i].worldY);
			minZ = Math.min(minZ, c[i].worldZ);
			maxZ = Math.max(maxZ, c[i].worldZ);
		}
		long slack = 65536;
		if (portal.axis != 1 && (x < minX - slack || x > maxX + slack)
				|| portal.axis != 2 && (y < minY - slack || y > maxY + slack)
				|| portal.axis != 3 && (z < minZ - slack || z > maxZ + slack)) {
			return -1;
		}
		return t;
	}

	/**
	 * Where segment a-b (16.16) leaves sector through one of its bounding planes: b becomes that
	 * point and the plane's slot in planes is returned; -1 when b is still inside.
	 */
	static int intersectWalls(int sector, Vertex a, Vertex b) {
		Tile[] sectors = Battle.connections;
		if (sector < 0 || sector >= sectors.length) {
			return -1;
		}
		Tile tile = sectors[sector];
		int[] planes = tile.planes;
		if (planes == null) {
			return -1;
		}
		int[] normals = Battle.planeNormals;
		short[] points = tile.vertices;
		int hit = -1;
		long first = 65537;
		for (int k = planes.length - 2; k >= 0; k -= 2) {
			int n = planes[k];
			int p = planes[k + 1];
			long da = plane(normals, n, points, p, a.x >> 16, a.y >> 16, a.z >> 16);
			long db = plane(normals, n, points, p, b.x >> 16, b.y >> 16, b.z >> 16);
			if (db >= 0) {
				continue;
			}
			long t = da <= 0 ? 0 : (da << 16) / (da - db);
			if (t < first) {
				first = t;
				hit = k;
			}
		}
		if (hit != -1) {
			b.x = a.x + (int) (((long) b.x - a.x) * first >> 16);
			b.y = a.y + (int) (((long) b.y - a.y) * first >> 16);
			b.z = a.z + (int) (((long) b.z - a.z) * first >> 16);
		}
		return hit;
	}

	// signed distance of a whole-unit point from a sector plane, 16.16; positive inside
	private static long plane(int[] normals, int n, short[] points, int p, int x, int y, int z) {
		return (long) (x - points[p]) * normals[n] + (long) (y - points[p + 1]) * normals[n + 1]
				+ (long) (z - points[p + 2]) * normals[n + 2];
	}

	/**
	 * A moving platform against its sector: 2 when it has come down to the floor, 1 when a unit
	 * standing on it would meet the ceiling (its eye, 70 above it and up to 12 more while walking,
	 * and the near plane) after one more rise of 10, which Battle.updateLifts still makes after
	 * this first answer of 1; else 0.
	 */
	static int probeStep(Entity entity) {
		Tile[] sectors = Battle.connections;
		if (entity.tileIndex < 0 || entity.tileIndex >= sectors.length) {
			return 0;
		}
		Tile tile = sectors[entity.tileIndex];
		if (entity.z <= tile.minZ) {
			return 2;
		}
		if (entity.z + entity.maxZ + heightTable[0] + (70 + 12 + 10 << 16) + Portal.NEAR >= tile.maxZ) {
			return 1;
		}
		return 0;
	}

	// ---------------------------------------------------------------- actors

	/**
	 * Stands the actor on the floor: kind becomes the sector under it (its own sector first,
	 * then the neighbours, then any), the one whose floor is highest within a step of its feet,
	 * and z that floor plus heightTable[typeId]; with none, the highest within a step of its
	 * origin, so that it steps up onto a floor above its feet. A lift (entity kinds 40 to 43)
	 * under it within a step of its origin is its floor there, so that it is stepped onto in the
	 * same way; from a floor more than a step above the sector's own (the room above a lift's
	 * shaft), one up to the sector's ceiling is, so that a lift that a ride up left anywhere up to
	 * its top of travel is stepped onto from the room above. An actor over no sector is left as it
	 * is.
	 */
	static void placeActor(Actor actor) {
		Tile[] sectors = Battle.connections;
		if (sectors == null || sectors.length == 0) {
			return;
		}
		int x = actor.x >> 16;
		int y = actor.y >> 16;
		int originHeight = heightTable[actor.typeId];
		int feet = actor.z - originHeight >> 16;
		int z = actor.z >> 16;
		int hint = actor.kind;
		int best = -1;
		int bestFloor = 0;
		int pass = 0;
		// pass 0: own sector and its neighbours; pass 1: every sector
		while (best == -1 && pass < 2) {
			int count = pass == 0 ? 1 + (hint >= 0 && hint < sectors.length ? sectors[hint].portalCount : 0) : sectors.length;
			int lowest = -1;
			int lowestFloor = 0;
			int reach = -1;
			int reachFloor = 0;
			for (int i = 0; i < count; ++i) {
				int s = pass == 1 ? i : i == 0 ? hint : neighbour(hint, i - 1);
				if (s < 0 || s >= sectors.length || !insideWalls(sectors[s], x, y)) {
					continue;
				}
				int ground = floorAt(sectors[s], x, y);
				int top = feet > ground + STEP ? sectors[s].maxZ >> 16 : z + STEP;
				int floor = liftAt(sectors[s], x, y, top, ground);
				if (floor <= feet + STEP && (best == -1 || floor > bestFloor)) {
					best = s;
					bestFloor = floor;
				}
				if (floor <= top && (reach == -1 || floor > reachFloor)) {
					reach = s;
					reachFloor = floor;
				}
				if (lowest == -1 || floor < lowestFloor) {
					lowest = s;
					lowestFloor = floor;
				}
			}
			if (best == -1) {
				best = reach;
				bestFloor = reachFloor;
			}
			if (best == -1) {
				best = lowest;
				bestFloor = lowestFloor;
			}
			++pass;
		}
		if (best == -1) {
			return;
		}
		actor.kind = (short) best;
		actor.z = (bestFloor << 16) + originHeight;
	}

	/**
	 * The top of the highest lift in the sector whose square (the half-size maxX around it, as
	 * Battle.updateLifts takes its rider) holds the whole-unit point and whose top is at most
	 * reach, when above floor; else floor.
	 */
	private static int liftAt(Tile tile, int x, int y, int reach, int floor) {
		Entity[] entities = Battle.actors;
		for (int i = tile.entityStart; i < tile.entityEnd; ++i) {
			Entity lift = entities[i];
			int top = lift.z + lift.maxZ >> 16;
			if (lift.type > 39 && lift.type < 44 && Math.abs(x - (lift.x >> 16)) < lift.maxX >> 16
					&& Math.abs(y - (lift.y >> 16)) < lift.maxX >> 16 && top > floor && top <= reach) {
				floor = top;
			}
		}
		return floor;
	}

	/**
	 * Readies a unit at level load, before placeActor: facing vector from its direction, no
	 * motion, its home point (goalX, goalY) and aim point where it stands.
	 */
	static void initActor(Actor actor) {
		int d = actor.direction % 360;
		if (d < 0) {
			d += 360;
		}
		actor.direction = (short) d;
		actor.facingVector[0] = -cosTable[d];
		actor.facingVector[1] = -sinTable[d];
		for (int i = 0; i < 3; ++i) {
			actor.velocity[i] = 0;
			actor.pendingMove[i] = 0;
		}
		actor.speed = 0;
		actor.frame = 0;
		actor.goalX = actor.x;
		actor.goalY = actor.y;
		actor.lastZ = 0;
		actor.aimX = actor.x;
		actor.aimY = actor.y;
		actor.aimZ = actor.z;
	}

	/**
	 * Aims the actor at unit index when that unit is its target: its aim point (aimX, Y, Z,
	 * which its homing shots steer to in Battle.updatePhysics) follows the unit.
	 */
	static void linkActor(Actor actor, int index) {
		if (index < 0 || index >= Battle.actorCount || actor.targetId != index) {
			return;
		}
		Actor target = Battle.units[index];
		if (target.dead) {
			return;
		}
		actor.aimX = target.x;
		actor.aimY = target.y;
		actor.aimZ = target.z;
	}

	/**
	 * Keeps unit index in the right sector: when it stands outside the walls of its own sector
	 * (kind), after a pull or a teleport, it is placed again.
	 */
	static void keepInSector(int index) {
		Actor actor = Battle.units[index];
		Tile[] sectors = Battle.connections;
		if (actor.kind < 0 || actor.kind >= sectors.length || !insideWalls(sectors[actor.kind], actor.x >> 16, actor.y >> 16)) {
			placeActor(actor);
		}
	}

	/**
	 * The player's part of a frame: units[0], or the unit it rides, walks by PLAYER_SPEED times
	 * the velocity the push methods left (which is then cleared), and stays on the floor, also
	 * standing or stopped by a wall (a lift carries it); and the aim point of units[0] becomes the
	 * spot updateAimPoint finds.
	 */
	static void update() {
		Actor[] units = Battle.units;
		if (units == null || units.length == 0) {
			return;
		}
		Actor player = units[0];
		Actor hero = player.partner == -1 ? player : units[player.partner];
		int[] v = hero.velocity;
		if (!hero.dead && !ScriptRunner.running) {
			if (v[0] != 0 || v[1] != 0) {
				hero.speed = PLAYER_SPEED;
				hero.pendingMove[0] += PLAYER_SPEED * v[0];
				hero.pendingMove[1] += PLAYER_SPEED * v[1];
				Language.applyPose(hero);
			}
			placeActor(hero);
		}
		v[0] = 0;
		v[1] = 0;
		v[2] = 0;
		if (Battle.connections != null && Battle.scratchVertices != null) {
			updateAimPoint();
			Vertex aim = Battle.scratchVertices[9];
			player.aimX = aim.x;
			player.aimY = aim.y;
			player.aimZ = aim.z;
		}
	}

	/**
	 * A unit's move in a scripted scene: its velocity (16.16 a frame, set by the script) is
	 * walked through the sectors and it stands on the floor.
	 */
	static void moveScriptedActor(Actor actor) {
		if (actor.dead || actor.velocity[0] == 0 && actor.velocity[1] == 0) {
			return;
		}
		actor.pendingMove[0] += actor.velocity[0];
		actor.pendingMove[1] += actor.velocity[1];
		Language.applyPose(actor);
	}

	// the sector on the other side of portal slot k of sector s, or -1
	private static int neighbour(int s, int k) {
		Tile[] sectors = Battle.connections;
		if (s < 0 || s >= sectors.length || k >= sectors[s].portalCount) {
			return -1;
		}
		Portal portal = Battle.portals[sectors[s].portals[k] & 0xff];
		return portal.sectorA == s ? portal.sectorB : portal.sectorA;
	}

	/**
	 * The sector holding the whole-unit point, searched from hint (then its neighbours, then
	 * all); hint when none does.
	 */
	private static int locate(int x, int y, int z, int hint) {
		Tile[] sectors = Battle.connections;
		if (sectors == null) {
			return hint;
		}
		if (hint >= 0 && hint < sectors.length) {
			if (inside(sectors[hint], x, y, z)) {
				return hint;
			}
			for (int k = 0; k < sectors[hint].portalCount; ++k) {
				int s = neighbour(hint, k);
				if (s >= 0 && s < sectors.length && inside(sectors[s], x, y, z)) {
					return s;
				}
			}
		}
		for (int s = 0; s < sectors.length; ++s) {
			if (inside(sectors[s], x, y, z)) {
				return s;
			}
		}
		return hint;
	}

	// on the inner side of every plane (one unit of slack), or within the box without planes
	static boolean inside(Tile tile, int x, int y, int z) {
		int[] planes = tile.planes;
		if (planes == null || planes.length == 0) {
			return x >= tile.minX >> 16 && x <= tile.maxX >> 16 && y >= tile.minY >> 16 && y <= tile.maxY >> 16
					&& z >= tile.minZ >> 16 && z <= tile.maxZ >> 16;
		}
		int[] normals = Battle.planeNormals;
		for (int k = planes.length - 2; k >= 0; k -= 2) {
			if (plane(normals, planes[k], tile.vertices, planes[k + 1], x, y, z) < -65536L) {
				return false;
			}
		}
		return true;
	}

	// inside the box across and on the inner side of every plane that is not a floor or ceiling
	private static boolean insideWalls(Tile tile, int x, int y) {
		if (x < (tile.minX >> 16) - 1 || x > (tile.maxX >> 16) + 1 || y < (tile.minY >> 16) - 1 || y > (tile.maxY >> 16) + 1) {
			return false;
		}
		int[] planes = tile.planes;
		if (planes == null) {
			return true;
		}
		int[] normals = Battle.planeNormals;
		short[] points = tile.vertices;
		for (int k = planes.length - 2; k >= 0; k -= 2) {
			int n = planes[k];
			int p = planes[k + 1];
			if (Math.abs(normals[n + 2]) > FLAT) {
				continue;
			}
			if ((long) (x - points[p]) * normals[n] + (long) (y - points[p + 1]) * normals[n + 1] < -65536L) {
				return false;
			}
		}
		return true;
	}

	// the highest floor plane under the whole-unit point, or the box's bottom
	private static int floorAt(Tile tile, int x, int y) {
		int[] planes = tile.planes;
		int floor = Integer.MIN_VALUE;
		if (planes != null) {
			int[] normals = Battle.planeNormals;
			short[] points = tile.vertices;
			for (int k = planes.length - 2; k >= 0; k -= 2) {
				int n = planes[k];
				int p = planes[k + 1];
				int nz = normals[n + 2];
				if (nz <= FLAT) {
					continue;
				}
				long across = (long) (x - points[p]) * normals[n] + (long) (y - points[p + 1]) * normals[n + 1];
				int z = points[p + 2] - (int) (across / nz);
				if (z > floor) {
					floor = z;
				}
			}
		}
		return floor == Integer.MIN_VALUE ? tile.minZ >> 16 : floor;
	}

	static int isqrt(long n) {
		long root = 0;
		for (long bit = 1L << 62; bit != 0; bit >>= 2) {
			long trial = root | bit;
			root >>= 1;
			if (n >= trial) {
				n -= trial;
				root |= bit;
			}
		}
		return (int) root;
	}
}
