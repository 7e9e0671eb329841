/*
 * Holds a level's shared static state (units, entities, tiles and lookup tables) and the routines
 * that act on it each frame, with units[0] always used as the player and units[unitCount - 1]
 * standing in for it in demo mode. Combat routines place effects relative to a unit's facing, kill
 * units and run their death timers. Respawn routines move long-dead units into a tile that is far
 * from the player. Moving platforms ride under the player, and a 0..255 score is built from the
 * player's distance to listed points. Image resources share one header layout that the three
 * decoding methods each walk on their own.
 */
import javax.microedition.lcdui.Canvas;

public final class Battle extends Canvas implements Runnable
{
	private static byte defaultKind;
	static byte stage;
	private static int[][] grid;
	private static byte[][] charData;
	static int[] depth;
	private static final int[][] cellTable;
	static Animation[] sprites;
	static Entity[] actors;
	static Actor2[] bodies;
	static Tile[] connections;
	static Actor[] units;
	private static int[] indexA;
	private static int[] buffer;
	private static int[] bufferC;
	private static byte healRate;
	static byte[] counters;
	static byte[] byteBuffer;
	private static short[] mapImage;
	static byte[] cellTypes;
	private static short[] cellPaths;
	static boolean demoMode;
	static short[][] animFrames;
	static final byte[] cooldownTable;
	static int[] indexB;
	static int[] bias;
	static boolean paused;
	static int[] heights2;
	private static Vertex[] vertices;
	static int[] universe;
	static byte[] effectTypes;
	static byte cameraMode;
	static byte lastSpriteId;
	/** Triples of (entity index, step count, direction) for moving platforms. */
	static short[] accelTable;
	private static int idleFrames;
	/** Light positions as (x, y, z) triples. */
	private static short[] fallSpeed;
	private static byte[] defaultFlags;
	private static byte[] defaultLimits;
	static int[] heights;
	private static byte alertTimer;
	static short spriteCount;
	private static int[] indexD;
	private static byte[] cycleTable;
	static byte buttonMask;
	static short unitCount;
	private static short[][] frameSizes;

	/**
	 * Claims only the first idle entity whose kind is 51 above the actor's renderMode, so modes
	 * 1..4 map to kinds 52..55; triggerNearbySprites later consumes these entities. The entity is
	 * placed at the actor with z lowered by 100 whole units (6553600 = 100 << 16) and tagged with
	 * the actor's kind. If no entity matches, nothing happens.
	 */
	static void activateSprite(final Actor actor) {
		final Entity[] actors_ = Battle.actors;
		for (int i = 0; i < spriteCount; ++i) {
			final Entity entity;
			if (!(entity = actors_[i]).pending && entity.kind - 51 == actor.renderMode) {
				entity.pending = true;
				entity.posX = actor.x;
				entity.posY = actor.y;
				entity.posZ = actor.z - 6553600;
				entity.value = actor.kind;
				break;
			}
		}
	}

	/**
	 * The steps run in a fixed order: reset progress, release resources, set screen state 15,
	 * clear the overlay flag, then close the store before saving.
	 */
	static final void restartLevel() {
		MenuView.drawingOverlay = true;
		MenuView.loadProgress = 0;
		releaseResources();
		MenuView.screenState = 15;
		MenuView.drawingOverlay = false;
		GameScreen.closeStore();
		GameScreen.saveNow();
	}

	/**
	 * Only acts when the player has an owner link. The partner is cleared through
	 * units[actor.owner] before actor.owner becomes -1, because after that the index could no
	 * longer reach it.
	 */
	static final void clearSelection(final int n) {
		final Actor actor;
		if ((actor = units[0]).owner >= 0) {
			units[actor.owner].owner = -1;
			units[actor.owner].visible = true;
			actor.owner = -1;
			actor.visible = true;
			alertTimer = 0;
		}
	}

	/**
	 * Always false while a script runs. Otherwise it is true when any living unit lies within 450
	 * whole units of the tile's centre, comparing squared distances against 202500 (450 * 450).
	 * The difference is taken in 16.16 form and shifted down before squaring so the product stays
	 * within int range.
	 */
	private static boolean isOccupied(final Tile tile) {
		if (ScriptRunner.running) {
			return false;
		}
		final Actor[] units = Battle.units;
		final int n = tile.minX + tile.maxX >> 1;
		final int n2 = tile.minY + tile.maxY >> 1;
		for (int i = 0; i < units.length; ++i) {
			if (!units[i].dead) {
				final int n3 = n - units[i].x >> 16;
				final int n4 = n2 - units[i].y >> 16;
				final int n5;
				if ((n5 = n3 * n3 + n4 * n4) < 202500) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Skipped only in demo mode with no active dialog. The first kind-12 entity within a summed
	 * per-axis distance of 400 whole units of the player has its index stored in buttonMask, and
	 * the screen switches to state 25.
	 */
	static final void checkExit() {
		if (!demoMode || DialogState.active) {
			final Entity[] array = Battle.actors;
			for (int i = 0; i < spriteCount; ++i) {
				final Entity entity;
				if (array[i].kind == 12 && Math.abs((entity = array[i]).posX - Battle.units[0].x >> 16) + Math.abs(entity.posY - Battle.units[0].y >> 16) + Math.abs(entity.posZ - Battle.units[0].z >> 16) < 400) {
					buttonMask = (byte) i;
					MenuView.screenState = 25;
					MenuView.actionPending = true;
					GameScreen.sessionActive = true;
					return;
				}
			}
		}
	}

	/**
	 * Each case rotates a fixed (forward, side) offset by the actor's direction through the cos
	 * and sin tables. For example, case 1 adds 146 along -cos and -1 along sin to x, and lifts z
	 * by a constant less heightTable[typeId]. Modes 1..3 queue effect 3 and mode 4 queues effect
	 * 9.
	 */
	static final void fireWeapon(final Actor actor) {
		if (actor.typeId < 2) {
			switch (actor.renderMode) {
				case 1: {
					Battle.queueEffect(actor.x + 146 * -Renderer.cosTable[actor.direction] + -1 * Renderer.sinTable[actor.direction], actor.y + 146 * -Renderer.sinTable[actor.direction] + -1 * -Renderer.cosTable[actor.direction], actor.z + 12713984 - Renderer.heightTable[actor.typeId], (byte) 3, actor.kind);
					break;
				}
				case 2: {
					Battle.queueEffect(actor.x + 131 * -Renderer.cosTable[actor.direction] + -26 * Renderer.sinTable[actor.direction], actor.y + 131 * -Renderer.sinTable[actor.direction] + -26 * -Renderer.cosTable[actor.direction], actor.z + 12648448 - Renderer.heightTable[actor.typeId], (byte) 3, actor.kind);
					break;
				}
				case 3: {
					Battle.queueEffect(actor.x + 120 * -Renderer.cosTable[actor.direction] + -26 * Renderer.sinTable[actor.direction], actor.y + 120 * -Renderer.sinTable[actor.direction] + -26 * -Renderer.cosTable[actor.direction], actor.z + 12779520 - Renderer.heightTable[actor.typeId], (byte) 3, actor.kind);
					break;
				}
				case 4: {
					Battle.queueEffect(actor.x + 135 * -Renderer.cosTable[actor.direction] + -37 * Renderer.sinTable[actor.direction], actor.y + 135 * -Renderer.sinTable[actor.direction] + -37 * -Renderer.cosTable[actor.direction], actor.z + 13107200 - Renderer.heightTable[actor.typeId], (byte) 9, actor.kind);
					break;
				}
				default:
					break;
			}
		} else if (actor.typeId == 2) {
			switch (actor.renderMode) {
				case 1: {
					Battle.queueEffect(actor.x + 135 * -Renderer.cosTable[actor.direction] + -5 * Renderer.sinTable[actor.direction], actor.y + 135 * -Renderer.sinTable[actor.direction] + -5 * -Renderer.cosTable[actor.direction], actor.z + 12779520 - Renderer.heightTable[actor.typeId], (byte) 3, actor.kind);
					break;
				}
				case 2: {
					Battle.queueEffect(actor.x + 147 * -Renderer.cosTable[actor.direction] + -13 * Renderer.sinTable[actor.direction], actor.y + 147 * -Renderer.sinTable[actor.direction] + -13 * -Renderer.cosTable[actor.direction], actor.z + 12582912 - Renderer.heightTable[actor.typeId], (byte) 3, actor.kind);
					break;
				}
				case 3: {
					Battle.queueEffect(actor.x + 122 * -Renderer.cosTable[actor.direction] + -12 * Renderer.sinTable[actor.direction], actor.y + 122 * -Renderer.sinTable[actor.direction] + -12 * -Renderer.cosTable[actor.direction], actor.z + 12517376 - Renderer.heightTable[actor.typeId], (byte) 3, actor.kind);
					break;
				}
				case 4: {
					Battle.queueEffect(actor.x + 133 * -Renderer.cosTable[actor.direction] + -26 * Renderer.sinTable[actor.direction], actor.y + 133 * -Renderer.sinTable[actor.direction] + -26 * -Renderer.cosTable[actor.direction], actor.z + 13107200 - Renderer.heightTable[actor.typeId], (byte) 9, actor.kind);
					break;
				}
				default:
					break;
			}
		} else {
			// Types above 2 ignore renderMode. Priority 3 and priority 2 use the same forward
			// offset, with the side offset of 130 mirrored in sign.
			if (actor.priority == 3) {
				Battle.queueEffect(actor.x + 100 * -Renderer.cosTable[actor.direction] + 130 * Renderer.sinTable[actor.direction], actor.y + 100 * -Renderer.sinTable[actor.direction] + 130 * -Renderer.cosTable[actor.direction], actor.z + 19595264 - Renderer.heightTable[actor.typeId], (byte) 9, actor.kind);
			}
			if (actor.priority == 2) {
				Battle.queueEffect(actor.x + 100 * -Renderer.cosTable[actor.direction] - 130 * Renderer.sinTable[actor.direction], actor.y + 100 * -Renderer.sinTable[actor.direction] - 130 * -Renderer.cosTable[actor.direction], actor.z + 19595264 - Renderer.heightTable[actor.typeId], (byte) 9, actor.kind);
			}
		}
	}

	/**
	 * Never runs during a script. The candidate starts as the last unit and is replaced by any
	 * dead unit with typeId below 3 and lower health among indices 1..n-1. In demo mode the last
	 * unit is left out of the scan but can still be chosen as the starting candidate.
	 */
	static boolean tryRelocateUnit() {
		if (ScriptRunner.running) {
			return false;
		}
		final Actor[] units = Battle.units;
		Actor actor = Battle.units[unitCount - 1];
		int n = unitCount;
		if (demoMode) {
			--n;
		}
		for (int i = 1; i < n; ++i) {
			final Actor actor2;
			if ((actor2 = units[i]).typeId < 3 && actor2.dead) {
				if (actor2.health < actor.health) {
					actor = units[i];
				}
			}
		}
		// Relocation needs health below -100, so a unit must have been dead for a while, given
		// that decayCountdown lowers health by one per call.
		if (actor.dead && actor.health < -100) {
			byte b = stage;
			if (actor.number < 3) {
				b = defaultKind;
			}
			// Units numbered below 3 respawn in the defaultKind tile; all others use the current
			// stage's tile.
			final Tile tile = connections[cellTypes[b]];
			final short kind = actor.kind;
			final int n2 = actor.x;
			final int n5 = actor.y;
			final int n7 = actor.z;
			actor.kind = (short) cellTypes[b];
			// Picks a random point inside the tile's bounds, then snaps it to the ground before
			// testing it.
			actor.x = tile.minX + Renderer.randomOffset(tile.maxX - tile.minX);
			actor.y = tile.minY + Renderer.randomOffset(tile.maxY - tile.minY);
			actor.z = tile.baseZ + Renderer.randomOffset(tile.topZ - tile.baseZ);
			Renderer.snapToGround(actor);
			// The spot is kept only if it is at least 700 whole units from the player, measured as
			// summed x/y distance, and either isBlocked returns false or canSee returns true.
			if (Math.abs(actor.x - Battle.units[0].x >> 16) + Math.abs(actor.y - Battle.units[0].y >> 16) >= 700 && (!Language.isBlocked(actor, Battle.units[0]) || Language.canSee(Battle.units[0], actor))) {
				resetUnit(actor);
				cameraMode = actor.layer;
				// applyMode runs with cursorIndex forced to 1, and the caller's index is restored
				// afterwards.
				if (actor.number < 3) {
					final short currentSlot2 = MenuView.cursorIndex;
					MenuView.cursorIndex = 1;
					applyMode();
					MenuView.cursorIndex = currentSlot2;
				}
				return true;
			}
			// Rejected spots roll back the kind and position, so a later call can try a new random
			// point.
			actor.kind = (byte) kind;
			actor.x = n2;
			actor.y = n5;
			actor.z = n7;
		}
		return false;
	}

	/**
	 * Reads the width (0), the height (1) or the compression flag (2) from an image header.
	 */
	private static int readHeaderValue(final byte[] array, final byte b) {
		// Byte 5 is the unsigned palette count, and entries take 4 bytes when byte 3 is 1 and 3
		// bytes otherwise. With 16 three-byte entries, n4 is 53, the width is the big-endian pair
		// at 54..55 and the height is at 56..57. Selector 2 returns byte 4 as signed, and any
		// other selector returns the palette count.
		int n = 0;
		if (array[3] == 1) {
			n = 1;
		}
		if (b == 2) {
			return array[4];
		}
		int n2;
		if ((n2 = array[5]) < 0) {
			n2 += 256;
		}
		int n4;
		if (n != 0) {
			n4 = 5 + (n2 << 2);
		} else {
			n4 = 5 + n2 * 3;
		}
		if (b == 0) {
			++n4;
			short b2;
			if ((b2 = (short) array[n4]) < 0) {
				b2 += 256;
			}
			++n4;
			short b3;
			if ((b3 = (short) array[n4]) < 0) {
				b3 += 256;
			}
			n2 = (b2 << 8 | b3);
		}
		if (b == 1) {
			n4 += 2;
			++n4;
			short b4;
			if ((b4 = (short) array[n4]) < 0) {
				b4 += 256;
			}
			++n4;
			short b5;
			if ((b5 = (short) array[n4]) < 0) {
				b5 += 256;
			}
			n2 = (b4 << 8 | b5);
		}
		return n2;
	}

	/**
	 * Consumes pending entities of kinds 52..55 whose summed per-axis distance to the player is
	 * under 290 whole units (19005440 = 290 << 16). Each entity fires once because pending is
	 * cleared.
	 */
	public static final void triggerNearbySprites() {
		final Actor actor;
		final int x = (actor = units[0]).x;
		final int y = actor.y;
		final int z = actor.z;
		final Entity[] actors_ = actors;
		for (int i = 0; i < spriteCount; ++i) {
			final Entity entity;
			if ((entity = actors_[i]).pending && entity.kind > 51 && entity.kind < 56 && Math.abs(entity.posX - x) + Math.abs(entity.posY - y) + Math.abs(entity.posZ - z) < 19005440) {
				entity.pending = false;
				final int n2 = entity.kind - 51;
				// The first trigger for a slot starts its cycle with both counters set to the
				// slot's default limit. Later triggers add twice the limit, capped at
				// defaultFlags. For example, a limit of 5, a counter of 3 and a cap of 12 give 3 +
				// 10 = 13, which is cut to 12.
				if (cycleTable[n2] == 0) {
					cycleTable[n2] = 1;
					byteBuffer[n2] = defaultLimits[n2];
					counters[n2] = defaultLimits[n2];
					advanceCycle();
				} else {
					int n4;
					if ((n4 = counters[n2] + (defaultLimits[n2] << 1)) > defaultFlags[n2]) {
						n4 = defaultFlags[n2];
					}
					counters[n2] = (byte) n4;
				}
			}
		}
	}

	/**
	 * Once a unit is dead, its health serves as a timer that drops by one per call until -600. At
	 * that point the body is hidden and the count stops.
	 */
	static void decayCountdown(final Actor actor) {
		if (actor.dead && actor.health > -600) {
			--actor.health;
			if (actor.health <= -600) {
				actor.visible = false;
			}
		}
	}

	/**
	 * Does nothing for a unit that is already dead. Priority becomes 7 or 8 from the low bit of b,
	 * and is always 7 for typeId 2.
	 */
	static void kill(final Actor actor, final byte b, final byte b2) {
		if (!actor.dead) {
			spawnPopup(actor.x, actor.y, actor.z, actor.kind, (byte) 0);
			actor.dead = true;
			actor.priority = (byte) (7 + (b & 0x1));
			if (actor.typeId == 2) {
				actor.priority = 7;
			}
			actor.facing = 0;
			// When bit 0 of b2 is set, health is set to -120, below the -30 threshold, so
			// spawnDeathEffects takes its burst path at once. Otherwise the unit gets four sparks
			// and keeps its health.
			if ((b2 & 0x1) == 0x1) {
				actor.health = -120;
				spawnDeathEffects(actor, true);
			} else {
				for (int i = 0; i < 4; ++i) {
					spawnSpark(actor.x, actor.y, actor.z, actor.kind);
				}
			}
		}
	}

	/**
	 * Only types 0..2 with health below -30 react. The body is hidden, and the unit gets 8
	 * number-based popups, 7 popups of type 0, two type-10 effects 64 whole units apart in z, and
	 * one type-2 popup 128 units off.
	 */
	static void spawnDeathEffects(final Actor actor, final boolean b) {
		switch (actor.typeId) {
			case 0:
			case 1:
			case 2: {
				if (actor.health < -30) {
					actor.visible = false;
					for (int i = 0; i < 8; ++i) {
						spawnPopup(actor.x, actor.y, actor.z, actor.kind, (byte) (10 + actor.number));
					}
					for (int j = 0; j < 7; ++j) {
						spawnPopup(actor.x, actor.y, actor.z, actor.kind, (byte) 0);
					}
					Battle.queueEffect(actor.x, actor.y, actor.z - 4194304, (byte) 10, actor.kind);
					Battle.queueEffect(actor.x, actor.y, actor.z, (byte) 10, actor.kind);
					spawnPopup(actor.x, actor.y, actor.z - 8388608, actor.kind, (byte) 2);
					break;
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Each accelTable triple moves its entity only while the direction is nonzero and the rider
	 * stands inside the entity's square radius and within 400 whole units in z.
	 */
	static final void updateHitChecks() {
		if (accelTable != null) {
			Actor actor = Battle.units[0];
			for (int i = 0; i < accelTable.length; i += 3) {
				if (accelTable[i + 2] != 0) {
					final Entity entity = actors[accelTable[i]];
					if (demoMode) {
						actor = Battle.units[unitCount - 1];
					}
					if (entity.posX - entity.radius < actor.x && entity.posX + entity.radius > actor.x && entity.posY - entity.radius < actor.y && entity.posY + entity.radius > actor.y && Math.abs(actor.z - entity.posZ) <= 26214400) {
						// A negative direction lowers posZ by 10 whole units per call until
						// probeStep returns 2. The entity then snaps to its tile's baseZ and the
						// triple is zeroed, so it stops for good.
						if (accelTable[i + 2] < 0) {
							entity.posZ -= 655360;
							if (Renderer.probeStep(entity) == 2) {
								entity.posZ = connections[entity.value].baseZ;
								accelTable[i + 2] = 0;
								accelTable[i + 1] = 0;
							}
						} else if (accelTable[i + 1] < 2) {
							entity.posZ += 655360;
							if (Renderer.probeStep(entity) == 1) {
								++accelTable[i + 1];
								if (accelTable[i + 1] >= 2) {
									accelTable[i + 1] = 2;
									entity.posZ = connections[entity.value].baseZ;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Builds a 0..255 score for the player, and pausing forces it to 255. For each of idleFrames
	 * points, (65536 * d²) >> 30 equals d² >> 14 and is capped at 255, and 255 minus that is
	 * added. A point 64 units away adds 255, while one 2048 units away (2048² >> 14 = 256) adds
	 * nothing.
	 */
	public static final void updateShading() {
		final int n = idleFrames * 3;
		final Actor actor = units[0];
		final short[] array = fallSpeed;
		final int n2 = units[0].x >> 16;
		final int n3 = units[0].y >> 16;
		final int n4 = units[0].z >> 16;
		if (paused) {
			actor.score = 255;
			return;
		}
		actor.score = 0;
		for (int i = 0; i < n; i += 3) {
			final int n5 = n2 - array[i];
			final int n8 = n3 - array[i + 1];
			final int n7 = n4 - array[i + 2];
			int n6;
			if ((n6 = (int) (65536L * (n5 * n5 + n8 * n8 + n7 * n7) >> 30)) > 255) {
				n6 = 255;
			}
			actor.score += 255 - n6;
			if (actor.score > 255) {
				actor.score = 255;
				break;
			}
			if (actor.score < 20) {
				actor.score = 30;
			}
		}
		if (actor.score < 0) {
			actor.score = 0;
		}
		// In save slot 4 two more sources are added, entities 0 and 13, using only x/y distance
		// and a gentler >> 28 falloff (d² >> 12).
		if (GameScreen.saveSlot == 4) {
			final int n10 = n2 - (actors[0].posX >> 16);
			final int n11 = n3 - (actors[0].posY >> 16);
			int n13;
			if ((n13 = (int) (65536L * (n10 * n10 + n11 * n11) >> 28)) > 255) {
				n13 = 255;
			}
			actor.score += 255 - n13;
			if (actor.score > 255) {
				actor.score = 255;
			}
			if (actor.score < 20) {
				actor.score = 20;
			}
			final int n14 = n2 - (actors[13].posX >> 16);
			final int n15 = n3 - (actors[13].posY >> 16);
			int n16;
			if ((n16 = (int) (65536L * (n14 * n14 + n15 * n15) >> 28)) > 255) {
				n16 = 255;
			}
			actor.score += 255 - n16;
			if (actor.score > 255) {
				actor.score = 255;
			}
			if (actor.score < 20) {
				actor.score = 30;
			}
		}
	}

	/**
	 * Only slots 1..11 are filled and slot 0 stays null. A resource that is not found leaves its
	 * palette, pixels and sizes empty or zero. Each slot's path is the bufferC path with the slot
	 * number appended.
	 */
	private static void loadAssets() {
		charData = new byte[12][];
		grid = new int[12][];
		frameSizes = new short[36][3];
		for (int i = 1; i < 12; ++i) {
			final byte[] array;
			if ((array = ResourceLoader.archive.readBytes(new StringBuffer().append(ResourceLoader.pathFor(bufferC)).append(i).toString(), -1)) != null) {
				grid[i] = decodePalette(array);
				charData[i] = decodeImage(array, false, 0, 0, 0, 0);
				frameSizes[i][0] = (short) readHeaderValue(array, (byte) 0);
				frameSizes[i][1] = (short) readHeaderValue(array, (byte) 1);
				frameSizes[i][2] = (short) readHeaderValue(array, (byte) 2);
			}
		}
	}

	/**
	 * Entries start at offset 6. Three-byte entries become RGB with a zero top byte. Four-byte
	 * entries whose first byte is zero become 0, and all others become opaque 0xFF-alpha colours.
	 */
	private static int[] decodePalette(final byte[] array) {
		int n = 0;
		if (array[3] == 1) {
			n = 1;
		}
		int n6 = 4;
		++n6;
		int n4;
		if ((n4 = array[5]) < 0) {
			n4 += 256;
		}
		final int[] array2 = new int[n4];
		if (n == 0) {
			for (int i = 0; i < n4; ++i) {
				++n6;
				final int n7 = (array[n6] & 0xFF) << 16;
				++n6;
				final int n8 = n7 | (array[n6] & 0xFF) << 8;
				++n6;
				array2[i] = (n8 | (array[n6] & 0xFF));
			}
		} else {
			for (int j = 0; j < n4; ++j) {
				++n6;
				if (array[n6] != 0) {
					++n6;
					final int n9 = 0xFF000000 | (array[n6] & 0xFF) << 16;
					++n6;
					final int n10 = n9 | (array[n6] & 0xFF) << 8;
					++n6;
					array2[j] = (n10 | (array[n6] & 0xFF));
				} else {
					n6 += 3;
					array2[j] = 0;
				}
			}
		}
		return array2;
	}

	/**
	 * Returns the pixel data of an image, or only the n3 x n4 rectangle at (n, n2) when b is true.
	 */
	private static byte[] decodeImage(final byte[] array, final boolean b, final int n, final int n2, final int n3, final int n4) {
		int n5 = 0;
		if (array[3] == 1) {
			n5 = 1;
		}
		int n6 = 0;
		if (array[4] == 1) {
			n6 = 1;
		}
		int n7;
		if ((n7 = array[5]) < 0) {
			n7 += 256;
		}
		int n8;
		if (n5 != 0) {
			n8 = 5 + (n7 << 2);
		} else {
			n8 = 5 + n7 * 3;
		}
		byte[] array16;
		if (!b) {
			++n8;
			final int n10 = array[n8] << 8;
			++n8;
			int n12 = n10 | array[n8];
			++n8;
			final int n14 = array[n8] << 8;
			++n8;
			int n16 = n14 | array[n8];
			if (n12 < 0) {
				n12 += 256;
			}
			if (n16 < 0) {
				n16 += 256;
			}
			++n8;
			// An uncompressed image copies exactly width * height bytes. A compressed image,
			// flagged by byte 4 being 1, copies every remaining byte unchanged to the end of the
			// array.
			if (n6 == 0) {
				final int n17;
				array16 = new byte[n17 = (n12 * n16)];
				for (int i = 0; i < n17; ++i) {
					++n8;
					array16[i] = array[n8];
				}
			} else {
				++n8;
				final int n20;
				array16 = new byte[n20 = (array.length - n8)];
				for (int j = 0; j < n20; ++j) {
					array16[j] = array[n8++];
				}
			}
		} else {
			// Row k of the rectangle comes from source row n2 + k, columns n through n + n3 - 1,
			// using the stored width as the row stride.
			int n23 = 0;
			++n8;
			final int n25 = array[n8] << 8;
			++n8;
			int n27 = n25 | array[n8];
			++n8;
			++n8;
			if (n27 < 0) {
				n27 += 256;
			}
			array16 = new byte[n3 * n4];
			int n28 = n8 + (n2 * n27 + n);
			++n28;
			++n28;
			for (int k = 0; k < n4; ++k) {
				final int n30 = k * n27 + n28;
				for (int l = 0; l < n3; ++l) {
					array16[n23] = array[n30 + l];
					++n23;
				}
			}
		}
		return array16;
	}

	/**
	 * Each 6-byte record of the "cu" resource becomes a row of unsigned shorts. Trailing bytes
	 * beyond a multiple of 6 are ignored, and the record count is returned.
	 */
	private static final int loadColorTable() {
		final byte[] array;
		final int n;
		final short count = (short) (n = (array = ResourceLoader.archive.readBytes("cu", -1)).length / 6);
		animFrames = new short[n][6];
		for (int i = 0; i < n; ++i) {
			final int n3 = i * 6;
			for (int j = 0; j < 6; ++j) {
				animFrames[i][j] = (short) array[n3 + j];
				if (animFrames[i][j] < 0) {
					animFrames[i][j] = (short) (animFrames[i][j] + 256);
				}
			}
		}
		return count;
	}

}
