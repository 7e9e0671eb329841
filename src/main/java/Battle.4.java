/*
 * Renders the battle view in fixed point. renderFaces walks sector portals recursively, clipping
 * each portal against the four planes of the current screen bounds. For each portal that stays
 * visible it appends a five-int record to the shared bounds array: four bound values, then the
 * sector behind the portal, with listed counting the ints written. renderScene clears every
 * portal's visited flag and draws each recorded sector, from the last record back to the first. It
 * then draws the sector indexed by cameraAngle, empties the list, and overlays either the weapon
 * sprite or a red flash, followed by a fade. blitSprite decodes run-length sprites into the
 * 240-wide screen buffer.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;

public final class Battle extends Canvas implements Runnable {
	static byte stage;
	private static int[][] cellTable;
	private static byte[][] charData;
	static int[] intData;
	private static final int[][] matrix;
	static Prop[] props;
	static Decal[] decals;
	static Portal[] bodies;
	static Sector[] connections;
	static Actor[] hero;
	static byte[] byteData;
	private static byte[] frameOffsets;
	private static short[] framePositions;
	private static short[] altFlashOffsets;
	static byte levelIndex;
	private static byte recoil;
	static int[] viewScreen;
	/**
	 * Indexed by the absolute difference of two plane distances in the clipper; each crossing
	 * weight is a distance times this entry, shifted right by 18.
	 */
	static int[] reciprocals;
	/**
	 * Number of ints written to bounds. It is always a multiple of five, since each visible portal
	 * appends one five-int record, and renderScene sets it back to zero.
	 */
	private static int listed;
	/**
	 * Record buffer filled by renderFaces and read by renderScene: four screen-bound values, then
	 * a sector index, per record.
	 */
	static int[] bounds;
	/**
	 * Spare vertex buffer for the clipper. Passes alternate between this and dialogs2, so after
	 * four planes the clipped polygon ends up in dialogs2.
	 */
	static Vertex[] dialogs;
	static int[] pixels;
	private static Vertex[] dialogs2;
	static byte cameraSlot;
	static int[] xTable;
	static int[] yTable;
	private static Random random;
	/**
	 * Counts down once per frame in the red-flash branch and stops at 0.
	 */
	private static byte hurtTimer;
	static int focalLength;
	static byte[] faceFlags;
	private static int[] fogColors;
	private static short[] flashOffsets;
	private static int[][] objects;
	private static byte busyTimer;
	/**
	 * Successor-index table, read as next[count * 9 + i] for a polygon of count vertices, so the
	 * four-corner first pass reads from offset 36.
	 */
	static final int[] curveIndices;
	static int cameraAngle;
	private static short bobPhase;
	static int[] bossPos;
	private static byte frameNo;
	private static byte[] rockets;
	private static short[] flashTable;
	private static byte weaponDx;
	private static byte weaponDy;
	private static byte bobHeight;
	static int actionState;
	private static short[][] spriteSize;
	/**
	 * Fade level 0..255. While it is below 255 it scales green and blue, and also red unless the
	 * hero is dead.
	 */
	static short fadeAlpha;
	static short drawX;
	static short drawY;

	/*
	 * Walks the portals of a sector, clips each unvisited portal against the
	 * given screen bounds and recurses into the sector behind it.
	 */
	public static final void renderFaces(int[] vertices, int idx) {
		// Allocated per call and reused for each portal. The child call finishes with it before
		// the next iteration overwrites it, and nested calls get their own array.
		int[] nextBounds = new int[4];
		int cnt = connections[idx].portalCount;
		int[] verts = bounds;
		while (--cnt >= 0) {
			byte faceId = connections[idx].portals[cnt];
			Portal dstFace = bodies[faceId];
			short dstFaceId;
			// A portal already passed in this traversal is skipped. This also bounds the
			// recursion, since every descent marks its portal.
			if (bodies[faceId].visited) {
				dstFaceId = -1;
			} else {
				Vertex[] dPrev = dialogs2; // prev&spare vertex buffers
				Vertex[] dSpare = dialogs;
				int[] eye = bossPos;
				// The clipper treats consecutive entries, and the last back to the first, as
				// edges, so this 3, 1, 0, 2 order sets the polygon outline.
				dPrev[0] = dstFace.corners[3];
				dPrev[1] = dstFace.corners[1];
				dPrev[2] = dstFace.corners[0];
				dPrev[3] = dstFace.corners[2];

				// distance of the camera to the portal plane, if it lies within the portal's extent
				int dist;
				// Axis 1, 2 or 3 picks x, y or z. The distance runs from the eye to the first
				// corner along that axis, and is taken only when the eye lies below the largest
				// corner value on both other axes. Failing that test sets a value one above the
				// threshold, forcing the clip path.
				switch (dist = dstFace.axis) {
				case 1:
					if (Math.max(dPrev[0].worldY, Math.max(dPrev[1].worldY, dPrev[2].worldY)) > eye[1]
							&& Math.max(dPrev[0].worldZ, Math.max(dPrev[1].worldZ, dPrev[2].worldZ)) > eye[2]) {
						dist = Math.abs(eye[dist - 1] - dPrev[0].worldX);
						break;
					}
					dist = 9830401;
					break;
				case 2:
					if (Math.max(dPrev[0].worldX, Math.max(dPrev[1].worldX, dPrev[2].worldX)) > eye[0]
							&& Math.max(dPrev[0].worldZ, Math.max(dPrev[1].worldZ, dPrev[2].worldZ)) > eye[2]) {
						dist = Math.abs(eye[dist - 1] - dPrev[0].worldY);
						break;
					}
					dist = 9830401;
					break;
				case 3:
					if (Math.max(dPrev[0].worldY, Math.max(dPrev[1].worldY, dPrev[2].worldY)) > eye[1]
							&& Math.max(dPrev[0].worldX, Math.max(dPrev[1].worldX, dPrev[2].worldX)) > eye[0]) {
						dist = Math.abs(eye[dist - 1] - dPrev[0].worldZ);
						break;
					}
					dist = 9830401;
					break;
				default:
					break;
				}
				// Within the threshold the portal is not clipped: the new record copies the
				// caller's four bounds, so the sector behind is searched through the same window.
				if (dist <= 9830400) {
					// camera is next to the portal: it keeps the current bounds
					dstFace.visited = true;

					verts[listed] = vertices[0];
					verts[listed + 1] = vertices[1];
					verts[listed + 2] = vertices[2];
					verts[listed + 3] = vertices[3];

					// The record's sector is whichever side of the portal is not the current
					// sector.
					if (dstFace.sectorA == idx) {
						verts[listed + 4] = dstFace.sectorB;
						listed = listed + 5;
						dstFaceId = dstFace.sectorB;
					} else {
						verts[listed + 4] = dstFace.sectorA;
						listed = listed + 5;
						dstFaceId = dstFace.sectorA;
					}
				} else {
					for (int i = 3; i >= 0; i--) {
						Geometry.toCamera(dPrev[i]);
					}

					int focal = focalLength;
					int[] recip = reciprocals;
					int[] next = curveIndices;
					int count = 4;
					int outCount = 0;
					int plane = vertices[2];

					// clip against the first side plane
					for (int i = 0; i < count; i++) {
						Vertex from = dPrev[i];
						Vertex to = dPrev[next[i + 36]];
						// Signed distance of each endpoint from the plane built from x against
						// focalLength and z against vertices[2]. A non-negative value is kept, and
						// a sign change along the edge adds one intersection point.
						int dotFrom = (int) ((long) from.x * focal + (long) from.z * plane >> 24);
						int dotTo = (int) ((long) to.x * focal + (long) to.z * plane >> 24);
						Vertex out = dSpare[outCount];
						// After a kept vertex, out moves to the next slot, so a crossing on the
						// same edge is written after it.
						if (dotFrom >= 0) {
							out.x = from.x;
							out.y = from.y;
							out.z = from.z;
							out.u = from.u;
							out.v = from.v;
							outCount++;
							out = dSpare[outCount];
						}
						long wFrom;
						long wTo;
						// Example: dotFrom -2 and dotTo 6 differ by 8, so wFrom is 6 * recip[8]
						// and wTo is 2 * recip[8]. The new point lies a quarter of the way from
						// from to to, exactly where the distance crosses zero.
						if (dotTo - dotFrom > 0) {
							wFrom = dotTo * recip[dotTo - dotFrom];
							wTo = -dotFrom * recip[dotTo - dotFrom];
						} else {
							wFrom = -dotTo * recip[dotFrom - dotTo];
							wTo = dotFrom * recip[dotFrom - dotTo];
						}
						if (dotFrom > 0 && dotTo < 0 || dotTo > 0 && dotFrom < 0) {
							out.x = (int) (from.x * wFrom + to.x * wTo >> 18);
							out.y = (int) (from.y * wFrom + to.y * wTo >> 18);
							out.z = (int) (from.z * wFrom + to.z * wTo >> 18);
							out.u = (short) (from.u * wFrom + to.u * wTo >> 18);
							out.v = (short) (from.v * wFrom + to.v * wTo >> 18);
							outCount++;
						}
					}
					// An empty polygon after any plane means the portal is out of view, and
					// nothing is recorded.
					count = outCount;
					if (count == 0) {
						dstFaceId = -1;
					} else {
						outCount = 0;
						// The remaining passes use vertices[3] with -focal on x, then vertices[1]
						// with focal on y, then vertices[0] with -focal on y.
						plane = vertices[3];

						// clip against the opposite side plane
						for (int i = 0; i < count; i++) {
							Vertex from = dSpare[i];
							Vertex to = dSpare[next[count * 9 + i]];
							int dotFrom = (int) ((long) from.x * -focal + (long) from.z * plane >> 24);
							int dotTo = (int) ((long) to.x * -focal + (long) to.z * plane >> 24);
							Vertex out = dPrev[outCount];
							if (dotFrom >= 0) {
								out.x = from.x;
								out.y = from.y;
								out.z = from.z;
								out.u = from.u;
								out.v = from.v;
								outCount++;
								out = dPrev[outCount];
							}
							long wFrom;
							long wTo;
							if (dotTo - dotFrom > 0) {
								wFrom = dotTo * recip[dotTo - dotFrom];
								wTo = -dotFrom * recip[dotTo - dotFrom];
							} else {
								wFrom = -dotTo * recip[dotFrom - dotTo];
								wTo = dotFrom * recip[dotFrom - dotTo];
							}
							if (dotFrom > 0 && dotTo < 0 || dotTo > 0 && dotFrom < 0) {
								out.x = (int) (from.x * wFrom + to.x * wTo >> 18);
								out.y = (int) (from.y * wFrom + to.y * wTo >> 18);
								out.z = (int) (from.z * wFrom + to.z * wTo >> 18);
								out.u = (short) (from.u * wFrom + to.u * wTo >> 18);
								out.v = (short) (from.v * wFrom + to.v * wTo >> 18);
								outCount++;
							}
						}
						count = outCount;
						if (count == 0) {
							dstFaceId = -1;
						} else {
							outCount = 0;
							plane = vertices[1];

							// clip against the first vertical plane
							for (int i = 0; i < count; i++) {
								Vertex from = dPrev[i];
								Vertex to = dPrev[next[count * 9 + i]];
								int dotFrom = (int) ((long) from.y * focal + (long) from.z * plane >> 24);
								int dotTo = (int) ((long) to.y * focal + (long) to.z * plane >> 24);
								Vertex out = dSpare[outCount];
								if (dotFrom >= 0) {
									out.x = from.x;
									out.y = from.y;
									out.z = from.z;
									out.u = from.u;
									out.v = from.v;
									outCount++;
									out = dSpare[outCount];
								}
								long wFrom;
								long wTo;
								if (dotTo - dotFrom > 0) {
									wFrom = dotTo * recip[dotTo - dotFrom];
									wTo = -dotFrom * recip[dotTo - dotFrom];
								} else {
									wFrom = -dotTo * recip[dotFrom - dotTo];
									wTo = dotFrom * recip[dotFrom - dotTo];
								}
								if (dotFrom > 0 && dotTo < 0 || dotTo > 0 && dotFrom < 0) {
									out.x = (int) (from.x * wFrom + to.x * wTo >> 18);
									out.y = (int) (from.y * wFrom + to.y * wTo >> 18);
									out.z = (int) (from.z * wFrom + to.z * wTo >> 18);
									out.u = (short) (from.u * wFrom + to.u * wTo >> 18);
									out.v = (short) (from.v * wFrom + to.v * wTo >> 18);
									outCount++;
								}
							}
							count = outCount;
							if (count == 0) {
								dstFaceId = -1;
							} else {
								outCount = 0;
								plane = vertices[0];

								// clip against the opposite vertical plane
								for (int i = 0; i < count; i++) {
									Vertex from = dSpare[i];
									Vertex to = dSpare[next[count * 9 + i]];
									int dotFrom = (int) ((long) from.y * -focal + (long) from.z * plane >> 24);
									int dotTo = (int) ((long) to.y * -focal + (long) to.z * plane >> 24);
									Vertex out = dPrev[outCount];
									if (dotFrom >= 0) {
										out.x = from.x;
										out.y = from.y;
										out.z = from.z;
										out.u = from.u;
										out.v = from.v;
										outCount++;
										out = dPrev[outCount];
									}
									long wFrom;
									long wTo;
									if (dotTo - dotFrom > 0) {
										wFrom = dotTo * recip[dotTo - dotFrom];
										wTo = -dotFrom * recip[dotTo - dotFrom];
									} else {
										wFrom = -dotTo * recip[dotFrom - dotTo];
										wTo = dotFrom * recip[dotFrom - dotTo];
									}
									if (dotFrom > 0 && dotTo < 0 || dotTo > 0 && dotFrom < 0) {
										out.x = (int) (from.x * wFrom + to.x * wTo >> 18);
										out.y = (int) (from.y * wFrom + to.y * wTo >> 18);
										out.z = (int) (from.z * wFrom + to.z * wTo >> 18);
										out.u = (short) (from.u * wFrom + to.u * wTo >> 18);
										out.v = (short) (from.v * wFrom + to.v * wTo >> 18);
										outCount++;
									}
								}
								count = outCount;
								if (count == 0) {
									dstFaceId = -1;
								} else {
									// Projection runs only after all four clips, so only points on
									// the kept side of every plane reach it.
									for (int i = count - 1; i >= 0; i--) {
										Geometry.project(dPrev[i]);
									}

									// minZ and maxZ gather the screenY extent, and minY and maxY
									// the screenX extent.
									short maxZ = dPrev[0].screenY;
									short minZ = dPrev[0].screenY;
									short maxY = dPrev[0].screenX;
									short minY = dPrev[0].screenX;

									for (int i = count - 1; i > 0; i--) {
										if (maxY < dPrev[i].screenX) {
											maxY = dPrev[i].screenX;
										}
										if (minY > dPrev[i].screenX) {
											minY = dPrev[i].screenX;
										}
										if (maxZ < dPrev[i].screenY) {
											maxZ = dPrev[i].screenY;
										}
										if (minZ > dPrev[i].screenY) {
											minZ = dPrev[i].screenY;
										}
									}

									// screen bounds of the clipped portal, relative to the screen centre
									verts[listed] = 126 - minZ;
									// Vertical bounds go in slots 0 and 1 and horizontal bounds in
									// 2 and 3, the slots the child's clip passes read. For
									// example, screenX from 100 to 150 gives 21 and 31.
									verts[listed + 1] = maxZ - 126 + 1;
									verts[listed + 2] = 120 - minY + 1;
									verts[listed + 3] = maxY - 120 + 1;

									if (dstFace.sectorA == idx) {
										verts[listed + 4] = dstFace.sectorB;
										listed = listed + 5;
										dstFace.visited = true;
										dstFaceId = dstFace.sectorB;
									} else {
										verts[listed + 4] = dstFace.sectorA;
										listed = listed + 5;
										dstFace.visited = true;
										dstFaceId = dstFace.sectorA;
									}
								}
							}
						}
					}
				}
			}

			if (dstFaceId >= 0) {

				// For a destination sector flagged 1 or negative, its first two portals are marked
				// visited, so the traversal never passes through them.
				if ((faceFlags[dstFaceId] == 1) || (faceFlags[dstFaceId] < 0)) {

					(bodies[connections[dstFaceId].portals[0]]).visited = true;
					(bodies[connections[dstFaceId].portals[1]]).visited = true;
				}

				// The last record is always the one just appended here, because the recursion
				// below has not yet run.
				int last = listed - 5;
				nextBounds[0] = verts[last];
				nextBounds[1] = verts[last + 1];
				nextBounds[2] = verts[last + 2];
				nextBounds[3] = verts[last + 3];

				// A sector value of 999 is rewritten to -1 and not descended into.
				if (verts[last + 4] == 999) {
					verts[last + 4] = -1;
					continue;
				}
				renderFaces(nextBounds, dstFaceId);
			}
		}
	}

	public static final void renderScene(int[] array) {
		// Five planes for renderSector. The four side rows take their third component from each
		// record, in the slot order renderFaces writes.
		int depthCurve[][] = {{0, 0, 1 // top
				}, {0, -focalLength, 0 // left side
				}, {0, focalLength, 0 // right side
				}, {focalLength, 0, 0 // front
				}, {-focalLength, 0, 0 // back
		}};

		Portal fVectors[] = bodies;
		// Clears every visited flag so the next renderFaces traversal starts fresh.
		int cnt = bodies.length;
		while (--cnt >= 0) {
			fVectors[cnt].visited = false;
		}

		// Records run from last appended to first, so later-found sectors are drawn before earlier
		// ones.
		for (cnt = listed - 5; cnt >= 0; cnt -= 5) {
			depthCurve[1][2] = array[cnt];
			depthCurve[2][2] = array[cnt + 1];
			depthCurve[3][2] = array[cnt + 2];
			depthCurve[4][2] = array[cnt + 3];

			renderSector((array[cnt + 4]),
					depthCurve);
		}

		// draw the camera's own sector
		renderSector(cameraAngle, objects);

		listed = 0;

		if (!Renderer.running && !hero[0].dead) {
			// With an owner or a camera slot set, the flash branch runs instead of the weapon.
			if (hero[0].owner == -1 && cameraSlot == -1) {
				// weapon overlay
				int item_state = actionState;
				// flashTable holds an x, y pair per actionState, shifted by weaponDx and weaponDy;
				// state 0 draws no weapon.
				short baseX = flashTable[actionState << 1];
				short baseY = flashTable[(actionState << 1) + 1];
				int fx = baseX + weaponDx;
				int imgY = baseY + weaponDy;
				if (actionState != 0) {
					// States 1, 2 and 3 swap in frame 5, a rockets entry or frame 7. Each falls
					// back to the state's own frame when that frame has no data.
					if (actionState == 1 && busyTimer != 0) {
						item_state = 5;
						if (charData[5] == null) {
							item_state = actionState;
						}
					}
					if (actionState == 2) {
						item_state = rockets[frameNo];
						if (charData[item_state] == null) {
							item_state = actionState;
						}
					}
					if (actionState == 3 && busyTimer != 0) {
						item_state = 7;
						if (charData[7] == null) {
							item_state = actionState;
						}
					}
					if (actionState == 6) {
						item_state += frameOffsets[frameNo];
						fx = framePositions[frameNo << 1];
						imgY = framePositions[(frameNo << 1) + 1];
					}
					int top;
					// During recoil, top is abs(4 - recoil) * 64, e.g. 192 at recoil 1 and 0 at
					// recoil 4.
					if (recoil > 0) {
						top = Math.abs(4 - recoil) << 6;
					} else {
						top = imgY - (bobHeight << 2);
					}

					// weapon bobbing
					int cosIndex = bobPhase << 1;
					// Cosine runs at twice and sine at three times bobPhase. The subtractions keep
					// both indices in 0..359 while bobPhase is below 360; for example, phase 250
					// gives 140 and 30.
					int sinIndex = bobPhase * 3;
					if (cosIndex >= 360) {
						cosIndex -= 360;
					}
					if (sinIndex >= 360) {
						sinIndex -= 360;
						if (sinIndex >= 360) {
							sinIndex -= 360;
						}
					}
					int imgWidth = fx + (13 + (Geometry.cosTable[cosIndex] * 12 >> 16));
					int imgHeight = top - (13 + (Geometry.sinTable[sinIndex] * 12 >> 16));
					// Both values are clamped to 0..256, the fraction range blitSprite maps across
					// the screen.
					if (imgWidth < 0) {
						imgWidth = 0;
					}
					if (imgWidth > 256) {
						imgWidth = 256;
					}
					if (imgHeight < 0) {
						imgHeight = 0;
					}
					if (imgHeight > 256) {
						imgHeight = 256;
					}
					// Flash frames 10 and 11 are drawn first at per-busyTimer offsets, clamped at
					// 0, so the weapon frame covers them.
					if (item_state == 5) {
						int ix;
						if ((ix = imgWidth - flashOffsets[busyTimer << 1]) < 0) {
							ix = 0;
						}
						int iy;
						if ((iy = imgHeight - flashOffsets[(busyTimer << 1) + 1]) < 0) {
							iy = 0;
						}
						blitSprite(viewScreen, 10, ix, iy);
					}
					if (item_state == 7) {
						int ix;
						if ((ix = imgWidth - altFlashOffsets[busyTimer << 1]) < 0) {
							ix = 0;
						}
						int iy;
						if ((iy = imgHeight - altFlashOffsets[(busyTimer << 1) + 1]) < 0) {
							iy = 0;
						}
						blitSprite(viewScreen, 11, ix, iy);
					}
					blitSprite(viewScreen, item_state, imgWidth, imgHeight);
				}
			} else {
				// red flash, flickering while the timer runs down
				int[] screen = viewScreen;
				// Masking with 0xff0000 keeps only red. At 0 every frame is masked, from 1 to 10 a
				// random half of frames, and above 10 none.
				if (hurtTimer <= 10) {
					if (hurtTimer == 0) {
						for (int i = 0; i < 59999; i++) {
							screen[i] &= 0xff0000;
						}
					} else if (Math.abs(random.nextInt() & 1) != 0) {
						for (int i = 0; i < 59999; i++) {
							screen[i] &= 0xff0000;
						}
					}
				}
				if (hurtTimer > 0) {
					hurtTimer--;
				}
			}
		}

		// fade
		if (fadeAlpha != 255) {
			short level;
			if ((level = fadeAlpha) > 255) {
				level = 255;
				fadeAlpha = 255;
			}
			if (level < 0) {
				level = 0;
				fadeAlpha = 0;
			}
			int pixelIndex = 60000;
			int[] screen = viewScreen;
			short redLevel = level;
			int redShift = 8;
			// Red times 1, shifted by 0, stays unchanged, and redShift 0 also stops fadeAlpha from
			// rising.
			if (hero[0].dead) {
				// keep the red channel as it is
				redLevel = 1;
				redShift = 0;
			}
			while (--pixelIndex >= 0) {
				int pixel = screen[pixelIndex];
				// Each channel is scaled by level / 256: at level 128, a green of 200 becomes 100.
				screen[pixelIndex] = (pixel >> 16 & 0xff) * redLevel >> redShift << 16
						| (pixel >> 8 & 0xff) * level >> 8 << 8
						| (pixel & 0xff) * level >> 8;
			}
			if (redShift != 0 && fadeAlpha < 255) {
				fadeAlpha++;
			}
		}
	}

	/*
	 * Draws a run-length encoded sprite into a 240x252 buffer, shaded by the
	 * hero's light level.
	 */
	private static void blitSprite(int[] bg, int frame, int x, int y) {

		int vw = spriteSize[frame][0];
		int vh = spriteSize[frame][1];
		int origW = vw;
		// x and y are 0..256 fractions. For width 80 and x 128, vx is 80; x 256 gives 240 - width.
		// y 0 gives row 250, and larger y lifts the sprite by y * height / 256.
		int vy = 252 - (y * vh >> 8) - 2;
		int vx;
		drawX = (short) (vx = x * (240 - vw) >> 8);
		drawY = (short) vy;

		if (vx < 240 && vx + vw >= 0 && vy < 252 && vy + vh >= 0) {
			// fogColors must hold at least as many entries as this frame's palette.
			int[] cl = cellTable[frame];
			byte[] symbols = charData[frame];
			int[] cl2 = fogColors;

			// sprite shading
			short scFog;
			// Palette channels are scaled by score / 256, with a floor of 30, keeping the top
			// byte; score 128 halves each channel.
			if ((scFog = hero[0].score) < 30) {
				scFog = 30;
			}

			int length = cl.length;
			for (int cnt = 0; cnt < length; cnt++) {
				int cll = cl[cnt];
				cl2[cnt] = (cll & ~0xffffff) + ((cll >> 16 & 0xff) * scFog >> 8 << 16)
						+ ((cll >> 8 & 0xff) * scFog >> 8 << 8) + ((cll & 0xff) * scFog >> 8);
			}

			int startX = 0;
			int startY = 0;
			// vl is the advance after a row's drawn pixels to reach the next row start, so each
			// row totals 240.
			int vl = 240 - vw;
			// Clipping moves the start and narrows vw, while origW keeps the full width for run
			// bookkeeping.
			if (vx < 0) {
				startX = -vx;
				vl -= vx;
				vx = 0;
			}
			if (vy < 0) {
				startY = -vy;
				vy = 0;
			}
			if (vx + vw > 240) {
				vw = 240 - vx;
				vl = 240 - vw;
			}
			if (vy + vh > 252) {
				vh = 252 - vy;
			}

			// run codes
			int ofs = 0;
			int lsize = 0;
			int symbol = 0;
			int pos = vx + vy * 240;
			for (int dy = startY; dy < vh; dy++) {
				for (int dx = startX; dx < vw; dx++) {
					if (lsize == 0) {
						byte code;
						// A non-negative byte is one pixel's palette index. A negative byte -n
						// starts a run whose colour, in the next byte, covers n + 1 pixels, so -3
						// then 5 draws four pixels of colour 5.
						if ((code = symbols[ofs]) < 0) {
							// negative code: run length, colour follows
							lsize = -code;
							ofs++;
						}
						symbol = cl2[symbols[ofs]];
						ofs++;
						// Colour 0 is transparent: the run is skipped by moving pos and dx instead
						// of drawing.
						if (symbol == 0 && lsize > 0) {
							// A transparent run passing the row end carries its rest to the next
							// row. With origW 10, dx 7 and code -5 (six pixels), three are skipped
							// here and lsize becomes 3.
							if (dx + lsize >= origW) {
								lsize = lsize - (origW - dx) + 1;
								pos += origW - dx;
								break;
							}
							pos += lsize + 1;
							dx += lsize;
							lsize = 0;
							continue;
						}
					} else {
						// The carried transparent remainder is skipped in one step when it fits in
						// this row.
						if (symbol == 0 && lsize > 0 && dx + lsize <= origW) {
							pos += lsize;
							dx += lsize - 1;
							lsize = 0;
							continue;
						}
						lsize--;
					}
					// Zero colours are never written, leaving the background visible.
					if (symbol != 0) {
						bg[pos] = symbol;
					}
					pos++;
				}
				pos += vl;
			}
		}
	}
}
