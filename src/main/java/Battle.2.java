/*
 * Advances the battle's flying bodies and its effect timers, keeping all state in static arrays
 * shared with Renderer, GameScreen and the unit table. updatePhysics walks the fifty slots of
 * bodies2. Debris tumbles and bounces off its sector's planes until it settles, falling kinds drop
 * and are pushed back out of the ground, and shots sweep a segment through entities, units,
 * portals and walls. On impact a shot deals damage, spawns effects and frees its slot, and
 * destroyed entities are recorded by pushHistory. tickTimers counts down the timers held in
 * effectQueue.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;

public final class Battle extends Canvas implements Runnable {
	static byte cameraMode;
	private static int[][] grid;
	private static byte[][] bezierPairs;
	static int[] angleTable;
	private static final int[][] cellTable;
	static Animation[] sprites;
	static Entity[] actors;
	static Actor2[] bodies;
	static Tile[] connections;
	static UnitModel[] unitModels;
	static Actor[] units;
	private static int[] bufferA;
	private static byte[] charData;
	private static short[] shortBuffer;
	private static byte[] byteBuffer2;
	static byte[] effectTypes;
	private static short[] cellPaths;
	static int[] lapTimes;
	static final byte[] cooldownTable;
	static int[] facing;
	static int[] indexB;
	static int[] depth;
	static boolean fadeFlag;
	static Vertex[] dialogs;
	static int[] bounds;
	private static Vertex[] dialogs2;
	static byte cameraSlot;
	static int[] heights;
	static byte[] bgmData;
	static byte[] cellTypes;
	static byte bias;
	static byte fadeLevel;
	static int[] heights2;
	private static Random rng;
	static byte stage;
	/**
	 * Index of the portal the current shot crossed last, -1 before its first crossing; passed back
	 * into Renderer.findPortal.
	 */
	private static short boostTime;
	/**
	 * Sector the swept shot segment is currently being tested in.
	 */
	private static short curKind;
	private static int[] cellValues;
	/**
	 * Body slots as read by updatePhysics: [0..2] position and [3..5] velocity in 16.16, [6]
	 * remaining lifetime (0 means free), [7] sector, [9] kind. For debris, [8] is a step count and
	 * [10], [11] are spin angles. For shots, the low byte of [8] is a velocity shift and the next
	 * byte the shooter (127 for none), [10] holds damage in its second byte and a flag in its low
	 * byte, and [11] holds colour or packed aim.
	 */
	static int[][] bodies2;
	static short currentScore;
	/**
	 * Each row keeps its remaining lifetime at index 4; tickTimers needs effectCount to equal the
	 * number of rows whose lifetime is positive.
	 */
	private static int[][] effectQueue;
	private static short effectCount;
	static short unitCount;

	/**
	 * Steps every live projectile and debris particle held in bodies2.
	 */
	public static final void updatePhysics() {
		int[][] data = bodies2;
		// Slots run from 49 down to 0, so bodies2 must hold at least fifty rows.
		for (int i2 = 49; i2 >= 0; i2--) {
			int[] data2;
			if ((data2 = data[i2])[6] == 0)
				continue;
			// When the lifetime runs out the slot is freed without moving; every freed slot lowers
			// currentScore by one, as the hit paths below also do.
			if (--data2[6] == 0) {
				currentScore--;
			} else if (data2[9] <= -2000) {
				// debris: tumbles, falls and bounces off the sector planes until it settles
				if (data2[8] != 0) {
					int[] normals = angleTable;
					int sector = data2[7];
					// Velocity times step count is the full move for this tick; the shifted copies
					// are its whole-unit parts.
					int velX = data2[3] * data2[8];
					int velY = data2[4] * data2[8];
					int velZ = data2[5] * data2[8];
					int i13 = velX >> 16;
					int i15 = velY >> 16;
					int i17 = velZ >> 16;
					// 1048576 is 16.0 in 16.16, taken off only the vertical part of the new
					// heading as gravity.
					int fallZ = velZ - 1048576;
					data2[10] += 20;
					if (data2[10] > 359)
						data2[10] -= 359;
					data2[11] += 20;
					if (data2[11] > 359)
						data2[11] -= 359;
					// integer square root of the squared speed
					int i18 = i13 * i13 + i15 * i15 + i17 * i17;
					int speed = 0;
					// Bit-by-bit integer square root: components 3, 4, 0 give 25, and speed ends
					// at 5.
					for (int bit = 1073741824; bit != 0; bit >>= 2) {
						int trial = speed | bit;
						speed >>= 1;
						if (i18 >= trial) {
							i18 -= trial;
							speed |= bit;
						}
					}
					// The clamp keeps the index inside lapTimes, which therefore needs 101
					// entries.
					if (speed > 100)
						speed = 100;
					int i20 = lapTimes[speed];
					// Velocity is rescaled by the 16.16 factor lapTimes[speed], and the speed
					// becomes the new step count.
					data2[3] = (int) ((long) velX * i20 >> 16);
					data2[4] = (int) ((long) velY * i20 >> 16);
					data2[5] = (int) ((long) fallZ * i20 >> 16);
					if (speed > 100)
						data2[8] = 100;
					else
						data2[8] = speed;

					int steps = data2[8];
					// Candidate end position, committed only if the debris keeps moving.
					int i11 = data2[0] + data2[3] * steps;
					int i12 = data2[1] + data2[4] * steps;
					int i14 = data2[2] + data2[5] * steps;
					Tile tile = connections[sector];
					int[] tri = tile.pairs;
					short[] pos = tile.points;
					// tile.pairs holds pairs of (normal offset in angleTable, point offset in
					// tile.points), one per bounding plane.
					for (int k = tri.length - 2; k >= 0; k -= 2) {
						int plane = tri[k];
						int point = tri[k + 1];
						long l;
						// A negative signed distance from the plane means the candidate lies
						// behind it.
						if ((l = (long) ((i11 >> 16) - pos[point]) * normals[plane]
								+ (long) ((i12 >> 16) - pos[point + 1]) * normals[plane + 1]
								+ (long) ((i14 >> 16) - pos[point + 2]) * normals[plane + 2]) < 0L) {
							// The candidate is pushed back onto the plane and the velocity is
							// mirrored: bounce is twice n·v, so with normal (0,0,1.0) a vz of -5.0
							// becomes +5.0.
							i11 = (int) (i11 + -(l >> 16) * normals[plane]);
							i12 = (int) (i12 + -(l >> 16) * normals[plane + 1]);
							i14 = (int) (i14 + -(l >> 16) * normals[plane + 2]);
							long bounce = (long) normals[plane] * data2[3] + (long) normals[plane + 1] * data2[4]
									+ (long) normals[plane + 2] * data2[5] >> 16 << 1;
							data2[3] = (int) (data2[3] - (normals[plane] * bounce >> 16));
							data2[4] = (int) (data2[4] - (normals[plane + 1] * bounce >> 16));
							data2[5] = (int) (data2[5] - (normals[plane + 2] * bounce >> 16));
							// Kinds -2000 to -2019 stop at the first contact; lower kinds lose
							// half their steps per bounce.
							if (data2[9] > -2020)
								data2[8] = 0;
							else
								data2[8] >>= 1;
						}
					}
					// Below 3 steps the debris rests: its stored position, not the candidate, is
					// pushed onto the planes and handed to settleDebris, and zero steps keeps it
					// out of this branch afterwards.
					if (data2[8] < 3) {
						Tile tile1 = connections[data2[7]];
						int[] tri1 = tile1.pairs;
						short[] pos1 = tile1.points;
						for (int k = tri1.length - 2; k >= 0; k -= 2) {
							int plane = tri1[k];
							int point = tri1[k + 1];
							long l;
							if ((l = (long) ((data2[0] >> 16) - pos1[point]) * normals[plane]
									+ (long) ((data2[1] >> 16) - pos1[point + 1]) * normals[plane + 1]
									+ (long) ((data2[2] >> 16) - pos1[point + 2]) * normals[plane + 2]) <= 0L) {
								data2[0] = (int) (data2[0] + (-l * normals[plane] >> 16));
								data2[1] = (int) (data2[1] + (-l * normals[plane + 1] >> 16));
								data2[2] = (int) (data2[2] + (-l * normals[plane + 2] >> 16));
							}
						}
						Renderer.settleDebris(data2);
						data2[8] = 0;
					} else {
						data2[0] = i11;
						data2[1] = i12;
						data2[2] = i14;
					}
				}
			} else {
				int[] normals = angleTable;
				Vertex[] lds = dialogs;
				int i;
				// Kinds above 1 only fall and are clamped; they never reach the hit tests below.
				if ((i = data2[9]) > 1) {
					// these kinds fall; kind 2 also fades its colour
					if (i == 2) {
						int x;
						// Red and green each lose 20 per tick, floored at 0, and the low byte is
						// dropped: 0x64C8FF becomes 0x50B400.
						if ((x = (data2[11] >> 16 & 255) - 20) < 0)
							x = 0;
						int y;
						if ((y = (data2[11] >> 8 & 255) - 20) < 0)
							y = 0;
						data2[11] = x << 16 | y << 8;
						// Kind 2 drops by 16.0 per tick, the other falling kinds by 8.0.
						data2[5] -= 524288;
					}
					data2[5] -= 524288;

					Tile tile = connections[data2[7]];
					int[] tri = tile.pairs;
					short[] pos = tile.points;
					// Any plane the body has sunk behind pushes it back onto the surface.
					for (int k = tri.length - 2; k >= 0; k -= 2) {
						int plane = tri[k];
						int point = tri[k + 1];
						long l8;
						if ((l8 = (long) ((data2[0] >> 16) - pos[point]) * normals[plane]
								+ (long) ((data2[1] >> 16) - pos[point + 1]) * normals[plane + 1]
								+ (long) ((data2[2] >> 16) - pos[point + 2]) * normals[plane + 2]) <= 0L) {
							data2[0] = (int) (data2[0] + (-l8 * normals[plane] >> 16));
							data2[1] = (int) (data2[1] + (-l8 * normals[plane + 1] >> 16));
							data2[2] = (int) (data2[2] + (-l8 * normals[plane + 2] >> 16));
						}
					}
				}
				if (i <= 1 || i == -1024) {
					int kind = data2[9];
					int shift = data2[8] & 255;
					// The segment runs from the current position to one velocity step ahead; for
					// kind -2 dialogs[0..2] are not rebuilt here.
					if (kind != -2) {
						Vertex tri1;
						(tri1 = lds[0]).x = data2[0] >> 16;
						tri1.y = data2[1] >> 16;
						tri1.z = data2[2] >> 16;
						tri1.u = data2[3] >> shift;
						tri1.w = data2[4] >> shift;
						tri1.h = data2[5] >> shift;
						Vertex pos1;
						(pos1 = lds[1]).x = data2[0] + data2[3] >> 16;
						pos1.y = data2[1] + data2[4] >> 16;
						pos1.z = data2[2] + data2[5] >> 16;
						Vertex ld1;
						(ld1 = lds[2]).x = 0;
						ld1.y = 0;
						ld1.z = 0;
					}
					boolean bool = false;
					Actor[] requests = units;
					Vertex ld = lds[2];
					Vertex ld1 = lds[0];
					Vertex ld2 = lds[1];
					// The shooter's own unit is left out of the unit tests.
					int shooter = data2[8] >> 8 & 255;
					curKind = (short) data2[7];
					int i47;
					// Range for the sphere test: kind -2 uses the low byte directly, others 1 <<
					// shift, so a shift of 3 gives 8.
					if (data2[9] == -2) {
						i47 = data2[8] & 255;
					} else
						i47 = 1 << (data2[8] & 255);
					boostTime = -1;
					boolean again;
					// Each pass tests one sector; the loop repeats only after a portal crossing,
					// and every hit leaves it.
					hitLoop: do {
						Vertex ld3 = lds[3];
						Entity[] aw2 = actors;
						int i17 = -1;
						int i18 = -1;
						// Entity tests work in 16.16; ld3 starts as a copy of the segment end.
						ld1.x <<= 16;
						ld1.y <<= 16;
						ld1.z <<= 16;
						ld2.x <<= 16;
						ld2.y <<= 16;
						ld2.z <<= 16;
						ld3.x = ld2.x;
						ld3.y = ld2.y;
						ld3.z = ld2.z;
						// Every active entity except type 31 is tested and i17 keeps the last one
						// reporting a hit; on any hit ld3 becomes the segment end, so the unit
						// tests use the shortened segment.
						for (int e = 0; e < aw2.length; e++) {
							Entity aw;
							if ((aw = aw2[e]).active && aw.type != 31) {
								if (i18 == -1) {
									if ((i18 = Renderer.intersectEntity(ld3, ld1, ld2, aw)) != -1)
										i17 = e;
								} else if (Renderer.intersectEntity(ld3, ld1, ld2, aw) != -1)
									i17 = e;
							}
						}
						if (i18 >= 0) {
							ld2.x = ld3.x;
							ld2.y = ld3.y;
							ld2.z = ld3.z;
						}
						ld1.x >>= 16;
						ld1.y >>= 16;
						ld1.z >>= 16;
						ld2.x >>= 16;
						ld2.y >>= 16;
						ld2.z >>= 16;

						int i15 = i17;
						// Only living units in the current sector, other than the shooter, that
						// are visible or have owner 0 can be struck.
						for (int i16 = 0; i16 < unitCount; i16++) {
							Actor lw;
							if ((lw = requests[i16]).kind == curKind && !lw.dead && shooter != i16 && (lw.visible || lw.owner == 0)) {
								ld.x = lw.x >> 16;
								ld.y = lw.y >> 16;
								ld.z = lw.z >> 16;
								ld.range = i47;
								if (Renderer.intersectSphere(ld, Renderer.radii[lw.typeId], ld1, ld2)) {
									bool = true;
									i15 = i16;
								}
							}
						}
						// A unit hit ends the sweep; i15 is the last unit index that reported a
						// hit.
						if (bool) {
							ld2.x <<= 16;
							ld2.y <<= 16;
							ld2.z <<= 16;
							if (requests[i15].typeId != 3) {
								for (int k = 0; k < 4; k++)
									spawnSpark(ld2.x, ld2.y, ld2.z, curKind);
							} else {
								for (int k = 0; k < 4; k++)
									spawnFlash(ld2.x, ld2.y, ld2.z, curKind);
							}

							// Kind 1 explodes on impact and resolveHits handles the blast.
							if (data2[9] == 1) {
								queueEffect(ld2.x, ld2.y, ld2.z, (byte) 0, curKind);
								resolveHits(ld2, curKind);
							} else {
								if ((data2[10] & 255) == 4)
									queueEffect(ld2.x, ld2.y, ld2.z, (byte) 0, curKind);
								if (i15 == 0)
									queueEffect(ld2.x, ld2.y, ld2.z, (byte) 4, curKind);
							}

							currentScore--;
							data2[6] = 0;
							if (!requests[i15].dead) {
								Actor lw16 = requests[i15];
								Vertex explosion = ld2;
								// No damage is dealt while a script runs.
								if (!ScriptRunner.running_flag) {
									// Base damage is the second byte of [10] plus 5 on difficulty
									// 2 against non-zero typeIds, else 1 to 16 at random: a base
									// of 10 gives 11 to 26.
									int damage = data2[10] >> 8 & 255;
									if (Language.difficulty == 2 && lw16.typeId != 0) {
										damage += 5;
									} else
										damage += Math.abs(rng.nextInt() & 0xf) + 1;
									int attacker;
									// Attacker 127 means no unit fired, so no countdown or
									// retaliation applies.
									if ((attacker = data2[8] >> 8 & 255) != 127) {
										if (!units[attacker].dead)
											units[attacker].countdown--;
										// Hits on group 0 by typeId 1 units numbered below 3, or
										// hits between units sharing a number, deal a quarter
										// damage and give back the countdown.
										if (lw16.group == 0 && units[attacker].typeId == 1 && units[attacker].number < 3 || units[attacker].number == lw16.number) {
											units[attacker].countdown++;
											damage >>= 2;
										}
										if (lw16.typeId == units[attacker].typeId && lw16.number == units[attacker].number)
											units[attacker].countdown++;
									}
									// typeId 0 takes reduced damage, 1 and 2 take it in full, 3 is
									// handled here alone, and other typeIds take none.
									switch (lw16.typeId) {
									case 0:
										GameScreen.flushIfEnabled();
										if (!MenuView.debugFlag3) {
											if (Language.difficulty == 0) {
												damage >>= 2;
												break;
											}
											damage >>= 1;
											break;
										}
										break hitLoop;
									case 1:
									case 2:
										break;
									case 3:
										// typeId 3 takes eight times the damage when its owner is
										// in a non-zero group, half otherwise; destroyed, it kills
										// its owner and turns into typeId 4 using unitModels[4].
										if (lw16.owner != -1 && units[lw16.owner].group != 0) {
											lw16.health -= damage << 3;
										} else {
											lw16.health -= damage >> 1;
										}
										if (lw16.health <= 0) {
											lw16.dead = true;
											lw16.visible = true;
											if (lw16.owner != -1) {
												Actor lw2;
												(lw2 = units[lw16.owner]).owner = -1;
												lw2.visible = true;
												lw2.dead = true;
												lw2.health = 0;
												lw2.priority = 7;
												lw2.facing = 0;
											}
											queueEffect(lw16.x, lw16.y, lw16.z, (byte) 0, lw16.kind);
											lw16.owner = -1;
											lw16.modelVertices = unitModels[4].vertices;
											lw16.modelFaces = unitModels[4].faces;
											lw16.modelParts = unitModels[4].parts;
											lw16.typeId = 4;
											lw16.priority = 1;
											lw16.facing = -1;
											lw16.animFrame = 0;
										}
										break hitLoop;
									default:
										break hitLoop;
									}
									// 6225920 is 95.0 in 16.16: an impact more than 95 above the
									// unit's origin kills a non-group-0 unit outright for 300
									// energy, while group 0 takes double damage.
									if (explosion.z - lw16.z > 6225920) {
										if (lw16.group != 0) {
											GameScreen.addEnergy(300);
											lw16.health = -1;
										} else {
											lw16.health -= damage << 1;
										}
										spawnPopup(explosion.x, explosion.y, explosion.z, lw16.kind, (byte) 0);
										spawnPopup(explosion.x, explosion.y, explosion.z, lw16.kind, (byte) 0);
									} else {
										lw16.health -= damage;
									}
									// Attacker 0 earns energy equal to the damage dealt to units
									// numbered above 2.
									if (attacker == 0 && lw16.number > 2)
										GameScreen.addEnergy(damage);
									spawnPopup(explosion.x, explosion.y, explosion.z, lw16.kind, (byte) 0);
									if (lw16.health <= 0) {
										lw16.dead = true;
										lw16.priority = 7;
										// A hit point behind a typeId 1 unit's facing vector
										// selects priority 8 instead of 7.
										if (lw16.typeId == 1 && (explosion.x - lw16.x >> 16) * lw16.facingVector[0]
												+ (explosion.y - lw16.y >> 16) * lw16.facingVector[1] < 0)
											lw16.priority = 8;
										if (lw16.typeId == 2)
											lw16.priority = 6;
										lw16.facing = 0;
										if (data2[10] != 20)
											spawnDeathEffects(lw16, true);
										activateSprite(lw16);
										// A dying group 0 unit clears cameraSlot and sets
										// screenState to 2.
										if (lw16.group == 0) {
											cameraSlot = -1;
											MenuView.screenState = 2;
										}
										break;
									}
									// A struck unit turns on its attacker when it has no target,
									// or when the attacker is no farther in x plus y than its
									// current target; units sharing the attacker's number never
									// switch.
									if (attacker != 127 && lw16.group != 0) {
										if (lw16.target == -1) {
											if (lw16.number != units[attacker].number) {
												lw16.state = 2;
												lw16.target = (byte) attacker;
												lw16.timer = 30;
											}
											break;
										}
										if (lw16.number != units[attacker].number && Math.abs(units[attacker].x - lw16.x)
												+ Math.abs(units[attacker].y - lw16.y) <= Math.abs(units[lw16.target].x
												- lw16.x) + Math.abs(units[lw16.target].y - lw16.y)) {
											lw16.state = 2;
											lw16.target = (byte) attacker;
											lw16.timer = 30;
										}
									}
								}
							}
							break;
						}

						// No unit was hit but an entity was, so i15 holds the entity index.
						if (i15 != -1) {
							Vertex ld16 = ld2;
							Entity entity = actors[i15];
							ld16.x <<= 16;
							ld16.y <<= 16;
							ld16.z <<= 16;
							// Type 0 entities are destroyed with a blast and recorded in the
							// history unless a script runs.
							if (entity.type == 0 && !ScriptRunner.running_flag) {
								queueEffect(ld16.x, ld16.y, ld16.z, (byte) 0, entity.slot);
								entity.active = false;
								resolveHits(ld16, entity.slot);
								pushHistory((byte) i15);
								break;
							}
							// Type 9 entities are destroyed and scatter six popups at whole-unit
							// offsets such as (50,20) and (-30,80).
							if (entity.type == 9) {
								pushHistory((byte) i15);
								entity.active = false;
								spawnPopup(ld16.x, ld16.y, ld16.z, entity.slot, (byte) 3);
								spawnPopup(ld16.x + 3276800, ld16.y + 1310720, ld16.z, entity.slot, (byte) 3);
								spawnPopup(ld16.x - 3276800, ld16.y + 2621440, ld16.z, entity.slot, (byte) 3);
								spawnPopup(ld16.x - 1966080, ld16.y + 5242880, ld16.z, entity.slot, (byte) 3);
								spawnPopup(ld16.x - 3276800, ld16.y - 3276800, ld16.z, entity.slot, (byte) 3);
								spawnPopup(ld16.x - 2621440, ld16.y - 2621440, ld16.z, entity.slot, (byte) 3);
							} else {
								for (int k = 0; k < 4; k++)
									spawnFlash(ld16.x, ld16.y, ld16.z, entity.slot);
								queueEffect(ld16.x, ld16.y, ld16.z,
										(byte) ((data2[10] & 255) == 4 ? 0 : 1), entity.slot);
								if (data2[9] == 1) {
									queueEffect(ld16.x, ld16.y, ld16.z, (byte) 0, entity.slot);
									resolveHits(ld16, entity.slot);
								}
							}

							currentScore--;
							data2[6] = 0;
							break;
						}

						ld1.x <<= 16;
						ld1.y <<= 16;
						ld1.z <<= 16;
						ld2.x <<= 16;
						ld2.y <<= 16;
						ld2.z <<= 16;
						// crossing into a neighbouring sector repeats the tests there
						if ((boostTime = (short) Renderer.findPortal(curKind, ld1, ld2, boostTime)) != -1) {
							if (bodies[boostTime].sectorA == curKind) {
								curKind = bodies[boostTime].sectorB;
							} else {
								curKind = bodies[boostTime].sectorA;
							}
							ld1.x >>= 16;
							ld1.y >>= 16;
							ld1.z >>= 16;
							ld2.x >>= 16;
							ld2.y >>= 16;
							ld2.z >>= 16;
							again = true;
						} else {
							// With no portal left, the body takes the last sector reached, and a
							// wall hit frees the slot.
							data2[7] = curKind;
							if (Renderer.intersectWalls(curKind, ld1, ld2) != -1) {
								for (int k = 0; k < 4; k++)
									spawnFlash(ld2.x, ld2.y, ld2.z, curKind);
								queueEffect(ld2.x, ld2.y, ld2.z, (byte) ((data2[10] & 255) == 4 ? 0 : 1), curKind);
								if (data2[9] == 1) {
									queueEffect(ld2.x, ld2.y, ld2.z, (byte) 0, curKind);
									resolveHits(ld2, curKind);
								}

								currentScore--;
								data2[6] = 0;
							}
							again = false;
						}
					} while (again);
				}

				// The position advances even for a slot freed during this tick.
				if (data2[9] != 1) {
					data2[0] += data2[3];
					data2[1] += data2[4];
					data2[2] += data2[5];
				} else {
					// kind 1 is steered by borrowing its shooter's aiming
					Actor lw;
					(lw = units[data2[8] >> 8 & 255]).angle = (short) (data2[11] >> 16);
					lw.direction = (short) data2[11];
					int oldX = lw.x;
					int oldY = lw.y;
					int oldZ = lw.z;
					lw.x = data2[0];
					lw.y = data2[1];
					lw.z = data2[2];
					Language.turnTowards(lw, lw.screenX, lw.screenY, 10);
					Language.tiltTowards(lw, lw.screenX, lw.screenY, lw.screenZ, 10);
					data2[11] = lw.angle << 16 | lw.direction;
					int shift = data2[8] & 255;
					// The two negations cancel; each component is rebuilt from the tables and
					// shifted by the shot's velocity shift.
					data2[3] = (int) ((long) -Renderer.cosTable[lw.direction] * -Renderer.cosTable[lw.angle] >> 16) << shift;
					data2[4] = (int) ((long) -Renderer.sinTable[lw.direction] * -Renderer.cosTable[lw.angle] >> 16) << shift;
					data2[5] = -Renderer.sinTable[lw.angle] << shift;
					data2[0] += data2[3];
					data2[1] += data2[4];
					data2[2] += data2[5];
					lw.x = oldX;
					lw.y = oldY;
					lw.z = oldZ;
				}
			}
		}
	}

	/**
	 * Counts down every live effectQueue row, stopping after effectCount live rows. With timers
	 * [1,0,3] and a count of 2, row 0 expires and the count drops to 1, row 1 is skipped, and row
	 * 2 goes to 2 and ends the walk.
	 */
	public static final void tickTimers()
	{
		int slot = 0;
		int j = 0;
		int ai[][] = effectQueue;
		do {
			if (j >= effectCount)
				break;
			// Rows already at zero are stepped over without being counted.
			if (ai[slot][4] > 0) {
				ai[slot][4]--;
				// An expired row is not stepped past here; the next pass sees its zero and skips
				// it.
				if (ai[slot][4] <= 0)
					effectCount--;
				else {
					j++;
					slot++;
				}
			} else {
				slot++;
			}
		} while (true);
	}

	/**
	 * Keeps the last four recorded entity indices in bgmData, newest first, so bgmData needs at
	 * least four entries.
	 */
	private static void pushHistory(byte byte0) {
		for (int i = 2; i >= 0; i--)
			bgmData[i + 1] = bgmData[i];

		bgmData[0] = byte0;
	}
}
