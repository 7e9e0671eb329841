/*
 * Builds the static world tables of a canvas-based game from one level resource and holds them for
 * other code to read. Only loadLevel is shown. It walks the byte array once, front to back, with a
 * single cursor. It fills the camera values, the tiles with their vertices, faces and sides, the
 * bodies linked to tiles, and the entities grouped per tile. It then fills the units placed per
 * tile, a few small tables, and finally sets up each unit. All results live in static fields.
 * activeFlags, crashed, finished and bossPos are written to but never allocated here, so they must
 * exist before loadLevel runs.
 */
import javax.microedition.lcdui.Canvas;

public final class Battle extends Canvas implements Runnable {

    /**
     * Triples of values, each converted from ten-thousandths to 16.16 fixed point; for example
     * 10000 becomes 65536 (1.0) and 5000 becomes 32768.
     */
    static int[] angleTable;
    private static final int[][] cellTable;
    private static int[] workBuffer;
    static boolean demoMode;
    /**
     * Per tile, 1 when the tile holds an entity of type 3-6 or 34-37; otherwise left 0.
     */
    static int[] heights;
    static final short[] baseSpeeds;
    private static int idleFrames;
    private static short[] fallSpeed;
    /**
     * Per tile, a whole-unit coordinate plus an offset, taken from the entity that also set
     * faceFlags for that tile.
     */
    private static short[] baseY;
    static byte[] faceFlags;
    private static byte[] dashIcons;
    /**
     * Five bytes per entity of type 31: entity index, tile index, an unwritten byte left 0, then 0
     * and 1.
     */
    static byte[] keyStates;
    /**
     * One zeroed slot per type-31 entity, in the same order as the keyStates records.
     */
    static short[] lapScores;
    static int cameraAngle;
    static int camAngleY;
    private static int nitro;
    static int camAngleX;
    /**
     * Read as a 16.16 position for unit 0; after loading it holds that unit's placed position with
     * z raised by 4587520 (70 << 16).
     */
    static int[] bossPos;
    private static int[] cellValues;
    /**
     * Pairs of values scaled by 128/100; for example 100 becomes 128 and 50 becomes 64.
     */
    private static short[] radii;

    /**
     * Parses the level resource "lvl" + levelNo into the world tables:
     * tiles, bodies, entities, actors and cell types. Values are stored as
     * pairs of bytes; positions are converted to 16.16 fixed point.
     */
    private static void loadLevel(int levelNo) {
        // Cleared on every load so a value from an earlier level does not carry over; among the
        // shown cases only level 9 sets it.
        bonusFlags = 0;

        if (levelNo == 9) {
            bonusFlags = 61;
        }

        byte[] itsLevelData = Resources.instance.loadFile(new StringBuffer().append("lvl").append(levelNo).toString(), -1);
        // Cursor rule used throughout: ptr sits on the first byte of the last pair read, and each
        // read first adds 2. ptr 0 is therefore the leading dashpad count.
        int ptr = 0;

        int dashpadCount;
        // The array is replaced only when the count is non-zero; the loop below then reads that
        // many pairs, keeping one byte of each.
        if ((dashpadCount = Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1])) != 0) {
            dashIcons = new byte[dashpadCount];
        }

        for (int i = 0; i < dashpadCount; i++) {
            ptr += 2;
            dashIcons[i] = (byte) Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1]);
        }

        ptr += 2;
        bossPos[0] = Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1]) << 16;
        ptr += 2;
        bossPos[1] = Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1]) << 16;
        ptr += 2;
        bossPos[2] = Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1]) << 16;
        ptr += 2;
        camAngleY = Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1]);
        ptr += 2;
        // Raw values above 361 are 16-bit negatives. Raw 65446 becomes -90, which the next branch
        // turns into 90; raw 90 becomes 360 - 90 = 270; raw 0 becomes 360, which is then folded to
        // 0.
        if ((camAngleX = Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1])) > 361) {
            camAngleX -= 65536;
        }

        if (camAngleY > 361) {
            camAngleY -= 65536;
        }

        if (camAngleX < 0) {
            camAngleX = -camAngleX;
        } else {
            camAngleX = 360 - camAngleX;
        }

        if (camAngleX == 360) {
            camAngleX = 0;
        }

        // Same folding around 270: -90 gives 180, 90 gives 180, 270 gives 0.
        if (camAngleY < 0) {
            camAngleY += 270;
        } else {
            camAngleY = 270 - camAngleY;
        }

        if (camAngleY == 360) {
            camAngleY = 0;
        }

        nitro = 270;
        ptr += 2;
        carCount = (short) Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1]);
        ptr += 2;
        int angleCount;
        // The count is the total number of ints, not of triples, and the loop steps by 3, so the
        // file must supply a multiple of three.
        angleTable = new int[angleCount = Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1])];

        for (int i = 0; i < angleCount; i += 3) {
            ptr += 2;
            angleTable[i] = (int) (65536 * Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1]) / 10000L);
            ptr += 2;
            angleTable[i + 1] = (int) (65536 * Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1]) / 10000L);
            ptr += 2;
            angleTable[i + 2] = (int) (65536 * Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1]) / 10000L);
        }

        ptr += 2;
        int radiusCount;
        // The count is the total number of shorts, read two per step, so it must be even.
        radii = new short[radiusCount = Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1])];

        for (int i = 0; i < radiusCount; i += 2) {
            ptr += 2;
            radii[i] = (short) (int) (128 * Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1]) / 100L);
            ptr += 2;
            radii[i + 1] = (short) (int) (128 * Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1]) / 100L);
        }

        // carCount is the tile count; every later per-tile array (faceFlags, baseY, the entity and
        // unit groups) is indexed by the same tile number.
        connections = new Tile[carCount];
        faceFlags = new byte[carCount];

        for (int i = 0; i < carCount; i++) {
            connections[i] = new Tile();
        }

        for (int i = 0; i < carCount; i++) {
            ptr += 2;
            // Bounding box corners are whole units shifted into 16.16.
            connections[i].minX = Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1]) << 16;
            ptr += 2;
            connections[i].minY = Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1]) << 16;
            ptr += 2;
            connections[i].minZ = Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1]) << 16;
            ptr += 2;
            connections[i].maxX = Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1]) << 16;
            ptr += 2;
            connections[i].maxY = Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1]) << 16;
            ptr += 2;
            connections[i].maxZ = Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1]) << 16;
            ptr += 2;
            int vertexCount = Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1]);
            ptr += 2;
            int sectorCount = Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1]);
            connections[i].vertexIdx = new short[vertexCount * 3];
            connections[i].vertexCount = vertexCount;
            // Each face takes 7 shorts: three vertex offsets, three doubled side indices and a
            // combined speed/flag value in slot 6.
            connections[i].faceData = new short[sectorCount * 7];
            connections[i].faceCount = sectorCount;

            for (int j = 0; j < vertexCount; j++) {
                ptr += 2;
                connections[i].vertexIdx[j * 3] = (short) Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1]);
                ptr += 2;
                connections[i].vertexIdx[j * 3 + 1] = (short) Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1]);
                ptr += 2;
                connections[i].vertexIdx[j * 3 + 2] = (short) Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1]);
            }
            short[] faces = connections[i].faceData;
            for (int k = 0; k < sectorCount; k++) {
                int offset = k * 7;
                ptr += 2;
                // Vertex indices are multiplied by 3 so they point straight at the x of a vertex
                // in vertexIdx, which stores three shorts per vertex.
                connections[i].faceData[offset] = (short) (Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1]) * 3);
                ptr += 2;
                connections[i].faceData[offset + 1] = (short) (Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1]) * 3);
                ptr += 2;
                connections[i].faceData[offset + 2] = (short) (Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1]) * 3);
            }

            ptr += 2;

            int sideCount = Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1]);
            connections[i].pairData = new int[sideCount << 1];
            for (int j = 0; j < sideCount; j++) {
                ptr += 2;
                connections[i].pairData[j << 1] = Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1]) * 3;
                ptr += 2;
                // The second entry of each side is the first vertex offset of the face named by
                // the file. The face loop above must therefore have run already, and that face
                // index must be below sectorCount.
                connections[i].pairData[(j << 1) + 1] = faces[Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1]) * 7];
            }

            for (int k = 0; k < sectorCount; k++) {
                int offset = k * 7;
                ptr += 2;
                // Indices are doubled, the same stride pairData uses for its two-int entries.
                connections[i].faceData[offset + 3] = (short) (Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1]) << 1);
                ptr += 2;
                connections[i].faceData[offset + 4] = (short) (Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1]) << 1);
                ptr += 2;
                connections[i].faceData[offset + 5] = (short) (Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1]) << 1);
            }

            // Face flags are stored one byte each from here on
            ptr++;

            for (int k = 0; k < sectorCount; k++) {
                ptr++;
                int flag;
                // Bytes are signed in Java; adding 256 recovers the unsigned value, so 0xC8 reads
                // as 200 rather than -56.
                if ((flag = itsLevelData[ptr]) < 0) {
                    flag += 256;
                }

                connections[i].faceData[k * 7 + 6] = (short) flag;

                // Here slot 6 still holds only the flag. Any flag below 50 marks crashed[flag],
                // which the unit codes further down also set.
                if (connections[i].faceData[k * 7 + 6] < 50) {
                    crashed[connections[i].faceData[k * 7 + 6]] = true;
                }
            }

            for (int k = 0; k < sectorCount; k++) {
                ptr++;
                int value;
                int speed;
                // ptr moves one byte per face while only the low 8 bits of each read are kept, so
                // each face consumes one byte. Speeds below 70 are raised to 70.
                if ((speed = (value = Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1])) & 0xff) < 70) {
                    speed = 70;
                }

                int low = connections[i].faceData[k * 7 + 6] & 0xff;
                // The speed goes in the high byte and the flag, read back from the earlier loop,
                // in the low byte; flag 12 with speed byte 40 becomes 70 << 8 | 12 = 17932. The
                // flag loop must run first.
                connections[i].faceData[k * 7 + 6] = (short) (speed << 8 | low);
            }

            // The byte-wise loops leave ptr on the last byte consumed. Stepping back one byte
            // makes the next ptr += 2 land on the byte right after it, restoring the pair cursor
            // rule.
            ptr--;
        }

        ptr += 2;
        int bodyCount;
        bodies = new Actor2[bodyCount = Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1])];

        for (int i = 0; i < bodyCount; i++) {
            bodies[i] = new Actor2();
            bodies[i].corners[0] = new Vertex();
            bodies[i].corners[1] = new Vertex();
            bodies[i].corners[2] = new Vertex();
            bodies[i].corners[3] = new Vertex();
        }

        for (int i = 0; i < bodyCount; i++) {
            for (int j = 0; j < 4; j++) {
                ptr += 2;
                bodies[i].corners[j].x = Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1]) << 16;
                ptr += 2;
                bodies[i].corners[j].y = Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1]) << 16;
                ptr += 2;
                bodies[i].corners[j].z = Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1]) << 16;
            }

            ptr += 2;
            // Three axis values, scaled like angleTable, are used only to choose shapeType: the
            // first non-zero axis wins (x=1, y=2, z=3). If all three are zero, shapeType is left
            // unchanged.
            int nx = (int) (65536 * Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1]) / 10000L);
            ptr += 2;
            int ny = (int) (65536 * Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1]) / 10000L);
            ptr += 2;
            int nz = (int) (65536 * Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1]) / 10000L);
            ptr += 2;
            // The file stores tile numbers one-based, so subtracting 1 gives the index into
            // connections.
            bodies[i].connA = (short) (Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1]) - 1);
            ptr += 2;
            bodies[i].connB = (short) (Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1]) - 1);

            if (nx != 0) {
                bodies[i].shapeType = 1;
            } else if (ny != 0) {
                bodies[i].shapeType = 2;
            } else if (nz != 0) {
                bodies[i].shapeType = 3;
            }
        }

        // Links run both ways: each body index is appended to the bodyRefs of both its tiles, and
        // bodyCount counts the entries used.
        for (int i = 0; i < bodyCount; i++) {
            if (bodies[i].connA < 999) {
                connections[bodies[i].connA].bodyRefs[connections[bodies[i].connA].bodyCount] = (byte) i;
                connections[bodies[i].connA].bodyCount++;
            }

            if (bodies[i].connB < 999) {
                connections[bodies[i].connB].bodyRefs[connections[bodies[i].connB].bodyCount] = (byte) i;
                connections[bodies[i].connB].bodyCount++;
            }
        }

        ptr += 2;
        actors = new Entity[spriteCount = (short) Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1])];
        // baseY is sized by tiles, not by entities, because it is indexed by tile number below.
        baseY = new short[carCount];

        for (int i = 0; i < spriteCount; i++) {
            actors[i] = new Entity();
        }

        int itemCount = 0;

        for (int i = 0; i < carCount; i++) {
            ptr += 2;
            int itemsVal = Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1]);
            // Entities are stored tile by tile, so each tile keeps the half-open range of its
            // entities. With 3 on tile 0 and 2 on tile 1, the ranges are [0,3) and [3,5).
            connections[i].pendingStart = (short) itemCount;
            connections[i].pendingEnd = (short) (itemCount + itemsVal);

            for (int j = 0; j < itemsVal; j++) {
                actors[itemCount].tileIndex = (short) i;
                ptr += 2;
                actors[itemCount].x = Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1]) << 16;
                ptr += 2;
                actors[itemCount].y = Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1]) << 16;
                ptr += 2;
                actors[itemCount].z = Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1]) << 16;
                ptr += 2;
                actors[itemCount].angleY = Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1]);
                ptr += 2;
                actors[itemCount].angleX = (short) Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1]);

                // Angles are folded the same way as the camera angles. A raw angleY of 90 becomes
                // 360 - 90 = 270, and 0 becomes 360 and then 0.
                if (actors[itemCount].angleX > 360) {
                    actors[itemCount].angleX = 65536 - actors[itemCount].angleX;
                }

                if (actors[itemCount].angleY > 360) {
                    actors[itemCount].angleY = 65536 - actors[itemCount].angleY;
                }

                if (actors[itemCount].angleX < 0) {
                    actors[itemCount].angleX += 360;
                }

                if (actors[itemCount].angleY < 0) {
                    actors[itemCount].angleY += 360;
                } else {
                    actors[itemCount].angleY = 360 - actors[itemCount].angleY;
                }

                if (actors[itemCount].angleY == 360) {
                    actors[itemCount].angleY = 0;
                }

                ptr += 2;
                actors[itemCount].type = (byte) Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1]);

                if (actors[itemCount].type > 2 && actors[itemCount].type < 7 || actors[itemCount].type > 33 && actors[itemCount].type < 38) {
                    faceFlags[i] = 1;

                    // Types 3-6 use z plus 150, types 34-35 use y plus 300, and types 36-37 use x
                    // plus 300, all as whole units after >> 16.
                    if (actors[itemCount].type < 10) {
                        baseY[i] = (short) ((actors[itemCount].z >> 16) + 150);
                    } else if (actors[itemCount].type < 36) {
                        baseY[i] = (short) ((actors[itemCount].y >> 16) + 300);
                    } else {
                        baseY[i] = (short) ((actors[itemCount].x >> 16) + 300);
                    }
                }

                // Records that this entity type occurs in the level; the type byte must be a valid
                // index into activeFlags.
                activeFlags[actors[itemCount].type] = true;
                ptr += 2;
                actors[itemCount].strength = (short) Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1]);

                // Only the low byte counts, read as unsigned and then raised to at least 70,
                // matching the face speed rule.
                if (actors[itemCount].strength < 0) {
                    actors[itemCount].strength = (short) (actors[itemCount].strength + 256);
                }

                actors[itemCount].strength = (short) (actors[itemCount].strength & 0xff);

                if (actors[itemCount].strength < 70) {
                    actors[itemCount].strength = 70;
                }

                ptr += 2;
                itemCount++;
            }
        }

        // Two passes: the first counts type-31 entities so both arrays can be sized exactly, and
        // the second fills one record per entity in entity order.
        keyStates = null;
        lapScores = null;
        int lapItemCount = 0;

        for (int i = 0; i < actors.length; i++) {
            if (actors[i].type == 31) {
                lapItemCount++;
            }
        }

        keyStates = new byte[lapItemCount * 5];
        lapScores = new short[lapItemCount];
        int lapItemIdx = 0;

        for (int i = 0; i < actors.length; i++) {
            if (actors[i].type == 31) {
                keyStates[lapItemIdx * 5] = (byte) i;
                keyStates[lapItemIdx * 5 + 1] = (byte) actors[i].tileIndex;
                keyStates[lapItemIdx * 5 + 3] = 0;
                keyStates[lapItemIdx * 5 + 4] = 1;
                lapItemIdx++;
            }
        }

        // Shrink each tile's body reference list to the number actually used
        for (int i = 0; i < connections.length; i++) {
            // bodyRefs arrives larger than needed; only the first bodyCount entries were written
            // by the linking loop, and those are copied into an array of exactly that size.
            byte[] old = connections[i].bodyRefs;
            connections[i].bodyRefs = null;
            int count = connections[i].bodyCount;
            connections[i].bodyRefs = new byte[count];

            for (int n = 0; n < count; n++) {
                connections[i].bodyRefs[n] = old[n];
            }
        }

        ptr += 2;
        // Slot 0 is reserved for the unit placed at bossPos, hence the extra one. Demo mode adds
        // one more slot, which the file loop below never fills, so it keeps only its layer and
        // defaults.
        actorCount = (short) (Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1]) + 1);

        if (demoMode) {
            actorCount++;
        }

        hitState = new byte[actorCount];
        units = new Actor[actorCount];

        for (int i = 0; i < actorCount; i++) {
            units[i] = new Actor();
            // layer starts equal to the unit's own index.
            units[i].layer = (byte) i;
        }

        // File units fill slots from 1 upward, grouped by tile in the same order as the entities.
        int actorIdx = 1;
        units[0].x = bossPos[0];
        units[0].y = bossPos[1];
        units[0].z = bossPos[2];

        for (int i = 0; i < carCount; i++) {
            ptr += 2;
            int refCount = Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1]);

            for (int j = 0; j < refCount; j++) {
                Actor unit = units[actorIdx];
                ptr += 2;
                unit.x = Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1]) << 16;
                ptr += 2;
                unit.y = Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1]) << 16;
                ptr += 2;
                unit.z = Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1]) << 16;
                ptr += 2;
                unit.typeId = (byte) Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1]);
                int code = unit.typeId;

                for (int k = 0; k < spriteCount; k++) {
                    Entity ent;
                    // Entities of type 52-55 that share x and y with the unit and lie within 30
                    // whole units in z attach to it. renderMode becomes 1-4, and the entity is
                    // marked unavailable so it is not used on its own.
                    if ((ent = actors[k]).type > 51 && ent.type < 56 && ent.x == unit.x && ent.y == unit.y && Math.abs(ent.z - unit.z >> 16) <= 30) {
                        unit.renderMode = (byte) (ent.type - 51);
                        ent.available = false;
                    }
                }

                // The tens group sets number only when the remainder is 1: 11, 21 and 31 give 2, 3
                // and 4 and mark the matching crashed slot. Values below 11 pass through
                // unchanged; 23 becomes 3.
                if (code > 30) {
                    code -= 30;

                    if (code == 1) {
                        unit.number = 4;
                        crashed[4] = true;
                    }
                } else if (code > 20) {
                    code -= 20;

                    if (code == 1) {
                        unit.number = 3;
                        crashed[3] = true;
                    }
                } else if (code > 10) {
                    code -= 10;

                    if (code == 1) {
                        unit.number = 2;
                        crashed[2] = true;
                    }
                }

                // Remainders 2, 3 and 4 set number 5, 6 and 6, so code 23 ends with number 6.
                if (code == 2) {
                    unit.number = 5;
                }

                if (code == 3 || code == 4) {
                    unit.number = 6;
                }

                // typeId keeps only the reduced code. finished records which codes occur, and
                // baseSpeeds is later indexed by this same reduced value.
                unit.typeId = (byte) code;
                finished[code] = true;
                ptr += 2;
                int angle;
                // Same sign and fold rule as camAngleX: raw 90 gives 270, -90 gives 90, and 0
                // gives 0.
                if ((angle = Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1])) > 360) {
                    angle -= 65536;
                }

                int cosInput;
                if (angle < 0) {
                    cosInput = -angle;
                } else {
                    cosInput = 360 - angle;
                }

                if (cosInput == 360) {
                    cosInput = 0;
                }

                // Both table values are negated before being stored as the facing vector;
                // direction keeps the folded angle used as the table index.
                unit.facingVector[0] = -Util.sinTable[cosInput];
                unit.facingVector[1] = -Util.cosTable[cosInput];
                unit.direction = (short) cosInput;
                // kind holds the tile index the unit was listed under.
                unit.kind = (short) i;
                actorIdx++;
            }
        }

        for (int i = 0; i < units.length; i++) {
            // Starting health comes from baseSpeeds indexed by the reduced type, so every typeId
            // must be within that table.
            units[i].health = baseSpeeds[units[i].typeId];
        }

        ptr += 2;
        // The count is cast to byte before sizing the array, so it must stay below 128; each entry
        // is three shorts.
        idleFrames = (byte) Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1]);
        fallSpeed = new short[idleFrames * 3];

        for (int i = 0; i < idleFrames; i++) {
            ptr += 2;
            fallSpeed[i * 3] = (short) Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1]);
            ptr += 2;
            fallSpeed[i * 3 + 1] = (short) Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1]);
            ptr += 2;
            fallSpeed[i * 3 + 2] = (short) Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1]);
        }

        // One pair is skipped without being read before the cell count.
        ptr += 2;
        ptr += 2;
        int cells;
        cellTypes = new byte[cells = Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1])];

        for (int i = 0; i < cells; i++) {
            ptr += 2;
            cellTypes[i] = (byte) Util.readShort(itsLevelData[ptr], itsLevelData[ptr + 1]);
        }

        // Stays 0 until the last iteration of the loop below, where unit 0 supplies it.
        cameraAngle = 0;

        // Units are processed from the highest index down, so unit 0 is initialised and placed
        // last. Its placed tile and position then feed cameraAngle and bossPos, and its direction
        // is set from camAngleX.
        for (int i = actorCount - 1; i >= 0; i--) {
            Util.initActor(units[i]);
            Util.placeActor(units[i]);

            if (i == 0) {
                cameraAngle = units[i].kind;
                bossPos[0] = units[0].x;
                bossPos[1] = units[0].y;
                bossPos[2] = units[0].z + 4587520;
                units[0].direction = (short) camAngleX;
            } else {
                // Every other unit gets a random starting stage from Util.random(10).
                units[i].stage = (byte) Util.random(10);
            }
        }

        units[0].kind = (short) cameraAngle;
    }

    /**
     * Number of tiles; sizes connections, faceFlags and baseY.
     */
    static short carCount;

    /**
     * Level entities, grouped by tile through each tile's pendingStart and pendingEnd range.
     */
    static Entity[] actors;
    static short spriteCount;
    static Tile[] connections;
    /**
     * Index 0 is the unit placed at bossPos; the file units follow from index 1.
     */
    static Actor[] units;
    static short actorCount;
    static byte[] cellTypes;
    /**
     * One byte per unit, allocated zeroed on each load.
     */
    private static byte[] hitState;
    static Actor2[] bodies;
    /**
     * Indexed by entity type and set when that type occurs; it is not allocated here.
     */
    private static boolean[] activeFlags;
    /**
     * Set from face flags below 50 and from unit codes 11, 21 and 31; it is not allocated here.
     */
    private static boolean[] crashed;
    /**
     * Indexed by reduced unit code and set when that code occurs; it is not allocated here.
     */
    private static boolean[] finished;
    static byte stage;
    static byte bonusFlags;

}
