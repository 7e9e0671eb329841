/*
 * Builds and loads everything a battle level needs, and turns movement commands into a velocity
 * for the controlled unit. initGame is the single entry point: it allocates tables, loads the
 * level, then reads the 3D models, object meshes, textures and text it needs, and reports progress
 * from 10 up to 100. Model and mesh loaders mark each texture index they use in the crashed array,
 * and loadChunks later reads only the textures marked there. So allocateFlags must run before the
 * loaders, and both loaders must run before loadChunks. loadSettings fills the option flags and
 * per-slot values from ResourceLoader.configData, and the push methods write to the velocity of
 * units[0] or of the unit it names.
 */
import javax.microedition.lcdui.Canvas;

/**
 * All state is static, so a second initGame call replaces the tables of the first one.
 */
public final class Battle extends Canvas implements Runnable {
    static byte stage;
    private static byte[][] charData;
    private static final int[][] cellTable;
    static Animation[] sprites;
    static Entity[] actors;
    static Item[] items;
    static ScriptData[] animations;
    static Unit[] units;
    private static int[] bufferA;
    private static int[] bufferB;
    private static int[] bufferC;
    private static byte textureCount;
    static byte[] counters;
    static byte[] byteBuffer;
    private static short[] cellPaths;
    private static byte[] bArray1;
    private static short[] shortBuffer;
    static int[] lapTimes;
    static boolean demoMode;
    static short[][] animFrames;
    static int[] facing;
    static int[] depth;
    static int[] workBuffer;
    static Vertex[] dialogs;
    private static int[] checkpoints;
    static int[] heights;
    private static Vertex[] dialogs2;
    private static int[] renders;
    static int[] indexB;
    static byte[] bgmData;
    /**
     * Four slots, each set to -1 by initGame before any level data is loaded.
     */
    static byte[] effectTypes;
    static byte phase;
    static byte subPhase;
    static byte step;
    static short[] specialObjects;
    private static boolean[] activeFlags;
    /**
     * One flag per texture id (57). The model and mesh loaders set it, and loadChunks reads it to
     * decide which textures to load.
     */
    private static boolean[] crashed;
    /**
     * One flag per model type (5). Only types whose flag is set have their "un" file read in
     * initGame.
     */
    private static boolean[] finished;
    private static byte[] defaultFlags;
    private static byte[] defaultLimits;
    static int[] coords;
    static String[][] labels2;
    private static Entity player;
    static short reserveSlots;
    private static short[] shortTable;
    static int[][] palettes;
    private static int[] fogColors;
    static int[] spritePalette;
    static int angleIndex;
    static int[] bossPos;
    private static int[] bounds;
    static int[][] entries;
    /**
     * Seven per-slot bits. loadSettings unpacks them from a bitmask and always forces entry 0 to
     * 1.
     */
    private static byte[] cycleTable;
    private static byte mode;
    private static int[][] effectQueue;
    static byte[][] chunks;
    static byte[][] graphics;
    static short extraSlots;
    static int[] angles;
    /**
     * Set to true by every push method.
     */
    private static boolean bounce;
    static int skillIndex;

    /**
     * level 0 skips the script, asset and label loading steps, and level is also stored as the
     * save slot. Steps run in a fixed order: flags and tables, then loadLevel and setupStage, then
     * models, meshes and textures.
     */
    public static final void initGame(int level) {
        GameScreen.pendingCommand = 0;
        GameScreen.waitingResult = false;
        GameScreen.timer = 5;
        GameScreen.started = false;
        GameScreen.saveSlot = (byte) level;
        bgmData = new byte[4];

        for (int i = 0; i < 4; ++i) {
            bgmData[i] = -1;
        }

        effectTypes = new byte[4];

        for (int i = 0; i < 4; ++i) {
            effectTypes[i] = -1;
        }

        // Fixed-size work tables are allocated here, before loadLevel runs.
        facing = new int[60960];
        MenuView.instance.setProgress(10);
        allocateFlags();
        MenuView.instance.setProgress(15);
        indexB = new int[206];
        heights = new int[206];
        workBuffer = new int[200];
        dialogs2 = new Vertex[10];
        dialogs = new Vertex[10];

        for (int i = 0; i < 10; ++i) {
            dialogs2[i] = new Vertex();
            dialogs[i] = new Vertex();
        }

        // fixed-point reciprocal tables
        lapTimes = new int[641];

        for (int i = 1; i < 641; ++i) {
            // Index 0 stays 0, so a caller dividing by zero through this table gets 0 instead of
            // an exception. For example, entry 3 holds 65536 / 3 = 21845.
            lapTimes[i] = 65536 / i;
        }

        depth = new int[33600];

        for (int i = 1; i < 33600; ++i) {
            // Same idea with a 262144 numerator. For example, entry 4 holds 65536.
            depth[i] = 262144 / i;
        }

        coords = new int[618];
        bossPos = new int[3];
        angles = new int[3];
        entries = new int[50][13];
        effectQueue = new int[15][6];
        fogColors = new int[128];
        MenuView.instance.setProgress(25);
        loadLevel(level);
        MenuView.instance.setProgress(40);
        GameScreen.setupStage(level);
        // The two counts are read only after loadLevel and setupStage return, so these sizes use
        // whatever those calls left in extraSlots and reserveSlots.
        renders = new int[65 + extraSlots + reserveSlots];
        checkpoints = new int[65 + extraSlots + reserveSlots];
        createTextCache();
        loadSprites();
        MenuView.instance.setProgress(45);
        units[0].flags = 1;
        animations = new ScriptData[5];

        for (int type = 0; type < 5; ++type) {
            if (finished[type]) {
                // Model layout: a 12-byte header that is skipped, four 2-byte counts, then vertex
                // frames, faces, per-face normal bytes, UV pairs, UV indices and texture indices.
                byte[] data = ResourceLoader.shared.readBytes("un" + type, -1);
                animations[type] = new ScriptData();
                ScriptData anim = animations[type];
                int offset = 12;
                int vertexCount = Renderer.decodeShort(data[12], data[13]);
                offset += 2;
                int faceCount = Renderer.decodeShort(data[14], data[15]);
                offset += 2;
                int uvCount = Renderer.decodeShort(data[16], data[17]);
                offset += 2;
                // offset is already 18 here and is not advanced. Every later read first adds 2, so
                // the first vertex is read at byte 20.
                int frameCount = Renderer.decodeShort(data[18], data[19]);
                anim.frames = new short[frameCount][];
                anim.normals = new byte[frameCount][];
                anim.count = vertexCount;
                anim.size = faceCount;

                for (int frame = 0; frame < frameCount; ++frame) {
                    anim.normals[frame] = new byte[faceCount * 3];
                    // Each frame has room for 13 more vertices than the file holds. The extra
                    // slots stay zero.
                    anim.frames[frame] = new short[(vertexCount + 13) * 3];
                }

                // Shift binds looser than +, so this is (faceCount + 22) * 16 shorts. Each face
                // uses a 16-short record: 0-2 vertex offsets, 3-8 UV pairs, 9 texture.
                anim.faces = new short[faceCount + 22 << 4];
                int uvLength = uvCount << 1;
                short[] uvs = new short[uvLength];
                int signX = 1;
                int signY = 1;
                // Types 0 to 2 get both X and Y negated in positions and normals, which is a
                // 180-degree turn about the Z axis.
                if (type < 3) {
                    signX = -1;
                }

                if (type < 3) {
                    signY = -1;
                }

                for (int frame = 0; frame < frameCount; ++frame) {
                    for (int v = 0; v < vertexCount; ++v) {
                        offset += 2;
                        anim.frames[frame][v * 3] = (short) (Renderer.decodeShort(data[offset], data[offset + 1]) * signX);
                        offset += 2;
                        anim.frames[frame][v * 3 + 1] = (short) (Renderer.decodeShort(data[offset], data[offset + 1]) * signY);
                        offset += 2;
                        anim.frames[frame][v * 3 + 2] = (short) Renderer.decodeShort(data[offset], data[offset + 1]);
                    }
                }

                int faceEnd = faceCount << 4;

                for (int face = 0; face < faceEnd; face += 16) {
                    offset += 2;
                    // Vertex numbers are multiplied by 3 so that they index straight into the
                    // packed x,y,z frame array.
                    anim.faces[face] = (short) (Renderer.decodeShort(data[offset], data[offset + 1]) * 3);
                    offset += 2;
                    anim.faces[face + 1] = (short) (Renderer.decodeShort(data[offset], data[offset + 1]) * 3);
                    offset += 2;
                    anim.faces[face + 2] = (short) (Renderer.decodeShort(data[offset], data[offset + 1]) * 3);
                }

                int normalEnd = faceCount * 3;
                // After the last face read, offset still points at the first byte of that short.
                // This step moves it to the second byte, so each following pre-increment lands on
                // a new single normal byte.
                ++offset;

                for (int frame = 0; frame < frameCount; ++frame) {
                    for (int n = 0; n < normalEnd; n += 3) {
                        ++offset;
                        anim.normals[frame][n] = (byte) (data[offset] * signX);
                        ++offset;
                        anim.normals[frame][n + 1] = (byte) (data[offset] * signY);
                        ++offset;
                        anim.normals[frame][n + 2] = data[offset];
                    }
                }

                // Steps back one byte so that the next 2-byte pre-increment starts right after the
                // last normal byte.
                --offset;

                for (int uv = 0; uv < uvLength; uv += 2) {
                    offset += 2;
                    // Converts thousandths to a 0-256 texture scale. For example, a stored 500
                    // becomes 256 * 500 / 1000 = 128.
                    uvs[uv] = (short) (int) (256L * Renderer.decodeShort(data[offset], data[offset + 1]) / 1000L);
                    offset += 2;
                    uvs[uv + 1] = (short) (int) (256L * Renderer.decodeShort(data[offset], data[offset + 1]) / 1000L);
                }

                int uvFaceEnd = faceCount << 4;

                for (int face = 0; face < uvFaceEnd; face += 16) {
                    offset += 2;
                    // Each of the three corners gives a UV index. index*2 picks u and index*2+1
                    // picks v from the uvs table.
                    anim.faces[face + 3] = uvs[Renderer.decodeShort(data[offset], data[offset + 1]) << 1];
                    anim.faces[face + 4] = uvs[(Renderer.decodeShort(data[offset], data[offset + 1]) << 1) + 1];
                    offset += 2;
                    anim.faces[face + 5] = uvs[Renderer.decodeShort(data[offset], data[offset + 1]) << 1];
                    anim.faces[face + 6] = uvs[(Renderer.decodeShort(data[offset], data[offset + 1]) << 1) + 1];
                    offset += 2;
                    anim.faces[face + 7] = uvs[Renderer.decodeShort(data[offset], data[offset + 1]) << 1];
                    anim.faces[face + 8] = uvs[(Renderer.decodeShort(data[offset], data[offset + 1]) << 1) + 1];
                }

                // texture index of each face
                for (int face = 0; face < uvFaceEnd; face += 16) {
                    offset += 2;
                    // Stored as a 2-byte value but kept as a byte. It must be below 57 to fit the
                    // crashed array.
                    anim.faces[face + 9] = (byte) Renderer.decodeShort(data[offset], data[offset + 1]);
                    crashed[anim.faces[face + 9]] = true;
                }
            }
        }

        bindUnitModels();
        MenuView.instance.setProgress(50);
        init();
        MenuView.instance.setProgress(55);
        if (level != 0) {
            ScriptRunner.init(level);
        }

        placeObjects(level);
        if (level != 0) {
            loadAssets();
        }

        MenuView.instance.setProgress(60);
        loadChunks();
        MenuView.instance.setProgress(90);
        units[0].dead = units[0].dead;
        clearFlags();
        if (level != 0) {
            loadLabels(level);
        }

        MenuView.instance.setProgress(100);
        if (MenuView.debugFlag3) {
            for (int i = 1; i < 7; ++i) {
                byteBuffer[i] = defaultLimits[i];
                counters[i] = defaultFlags[i];
                cycleTable[i] = 1;
            }
        }

        if (demoMode) {
            ScriptRunner.runLoop();
            if (!Session.active) {
                GameScreen.packet.byteBuffer[1] = 1;
                Session.paused = false;
                GameScreen.waitingResult = true;
            }
        }
    }

    /**
     * Points each unit at the shared arrays of its model type, with type 0 treated as type 1.
     * Units whose model type was not loaded keep the arrays they already had.
     */
    private static void bindUnitModels() {
        for (int i = 0; i < units.length; ++i) {
            byte modelType = units[i].modelType;
            if (modelType == 0) {
                modelType = 1;
            }

            if (animations[modelType] != null) {
                units[i].normals = animations[modelType].normals;
                units[i].frames = animations[modelType].frames;
                units[i].faces = animations[modelType].faces;
            }
        }
    }

    /**
     * The sizes match the loops that read these flags: 57 textures in loadChunks, 59 meshes in
     * loadSprites and 5 model types in initGame.
     */
    private static void allocateFlags() {
        crashed = new boolean[57];
        activeFlags = new boolean[59];
        finished = new boolean[5];
    }

    /**
     * level is 1-based here and is turned into an index into the "tg" string table. Each text is
     * wrapped to a width of 240 with the game font, giving one line array per text.
     */
    private static void loadLabels(int level) {
        --level;
        String[][] allTexts = ResourceLoader.shared.readStrings("tg", 61);
        String[] texts = new String[allTexts[level].length];

        for (int i = 0; i < allTexts[level].length; ++i) {
            texts[i] = new String(allTexts[level][i]);
        }

        labels2 = new String[texts.length][];

        for (int i = 0; i < texts.length; ++i) {
            String text = texts[i];
            labels2[i] = ResourceLoader.shared.wrapText(text, GameScreen.font, 240, true);
        }
    }

    /**
     * Loads the meshes of object ids whose activeFlags entry is set, then copies mesh data and the
     * "oi" flags onto each actor. Last, it lists the actors of types 40 to 43.
     */
    private static final void loadSprites() {
        sprites = new Animation[59];

        for (int id = 0; id < 59; ++id) {
            if (activeFlags[id]) {
                byte[] data = ResourceLoader.shared.readBytes("o/o" + id, -1);
                sprites[id] = new Animation();
                Animation sprite = sprites[id];
                int offset = 0;
                // The first six 2-byte values are widened to 16.16 fixed point. The first three
                // are also used below as extents for a bounding radius.
                sprite.rotX = Renderer.decodeShort(data[0], data[1]) << 16;
                offset += 2;
                sprite.rotY = Renderer.decodeShort(data[2], data[3]) << 16;
                offset += 2;
                sprite.rotZ = Renderer.decodeShort(data[4], data[5]) << 16;
                offset += 2;
                sprite.posX = Renderer.decodeShort(data[6], data[7]) << 16;
                offset += 2;
                sprite.posY = Renderer.decodeShort(data[8], data[9]) << 16;
                offset += 2;
                sprite.posZ = Renderer.decodeShort(data[10], data[11]) << 16;
                int extentX = sprite.rotX >> 16;
                int extentY = sprite.rotY >> 16;
                int extentZ = sprite.rotZ >> 16;
                int lengthSquared = extentX * extentX + extentY * extentY + extentZ * extentZ;
                int bit = 65536;
                int radius = 0;

                // integer square root, bit by bit
                while ((bit >>= 1) > 0) {
                    if ((radius + bit) * (radius + bit) <= lengthSquared) {
                        radius += bit;
                    }
                }

                // Shift binds looser than *, so this is radius * 3840, and boundsB is radius *
                // 504. For example, radius 5 gives 19200 and 2520.
                sprite.boundsA = (radius << 3) * 240 << 1;
                sprite.boundsB = (radius << 1) * 252;
                offset += 2;
                offset += 2;
                offset += 2;
                offset += 2;
                // These steps take offset from 10 to 20 and skip bytes 12 to 19. The counts are
                // then read at fixed positions 20, 22 and 24, and the first vertex at 26.
                offset += 2;
                int vertexCount = Renderer.decodeShort(data[20], data[21]);
                offset += 2;
                int faceCount = Renderer.decodeShort(data[22], data[23]);
                offset += 2;
                int uvCount = Renderer.decodeShort(data[24], data[25]);
                sprite.vertexCount = vertexCount;
                sprite.vertices = new short[vertexCount * 3];
                sprite.faces = new short[faceCount << 4];
                int uvLength = uvCount << 1;
                int[] uvs = new int[uvLength];
                int index = 0;

                for (int v = 0; v < vertexCount; ++v) {
                    offset += 2;
                    sprite.vertices[index] = (short) Renderer.decodeShort(data[offset], data[offset + 1]);
                    offset += 2;
                    sprite.vertices[index + 1] = (short) Renderer.decodeShort(data[offset], data[offset + 1]);
                    offset += 2;
                    sprite.vertices[index + 2] = (short) Renderer.decodeShort(data[offset], data[offset + 1]);
                    index += 3;
                }

                index = 0;

                for (int face = 0; face < faceCount; ++face) {
                    offset += 2;
                    sprite.faces[index] = (short) (Renderer.decodeShort(data[offset], data[offset + 1]) * 3);
                    offset += 2;
                    sprite.faces[index + 1] = (short) (Renderer.decodeShort(data[offset], data[offset + 1]) * 3);
                    offset += 2;
                    sprite.faces[index + 2] = (short) (Renderer.decodeShort(data[offset], data[offset + 1]) * 3);
                    index += 16;
                }

                index = 0;
                ++offset;

                for (int face = 0; face < faceCount; ++face) {
                    ++offset;
                    // Unlike the models, normals go into slots 10-12 of the face record as signed
                    // bytes, and they are read once, not per frame.
                    sprite.faces[index + 10] = (short) data[offset];
                    ++offset;
                    sprite.faces[index + 11] = (short) data[offset];
                    ++offset;
                    sprite.faces[index + 12] = (short) data[offset];
                    index += 16;
                }

                --offset;
                int scale = 128;
                // Meshes 44 to 51 use twice the UV scale. For example, a stored 50 becomes 128
                // instead of 64.
                if (id >= 44 && id <= 51) {
                    scale = 256;
                }

                for (int uv = 0; uv < uvLength; uv += 2) {
                    offset += 2;
                    uvs[uv] = (int) (scale * Renderer.decodeShort(data[offset], data[offset + 1]) / 100L);
                    offset += 2;
                    uvs[uv + 1] = (int) (scale * Renderer.decodeShort(data[offset], data[offset + 1]) / 100L);
                }

                index = 0;

                for (int face = 0; face < faceCount; ++face) {
                    offset += 2;
                    sprite.faces[index + 3] = (short) uvs[Renderer.decodeShort(data[offset], data[offset + 1]) << 1];
                    sprite.faces[index + 4] = (short) uvs[(Renderer.decodeShort(data[offset], data[offset + 1]) << 1) + 1];
                    offset += 2;
                    sprite.faces[index + 5] = (short) uvs[Renderer.decodeShort(data[offset], data[offset + 1]) << 1];
                    sprite.faces[index + 6] = (short) uvs[(Renderer.decodeShort(data[offset], data[offset + 1]) << 1) + 1];
                    offset += 2;
                    sprite.faces[index + 7] = (short) uvs[Renderer.decodeShort(data[offset], data[offset + 1]) << 1];
                    sprite.faces[index + 8] = (short) uvs[(Renderer.decodeShort(data[offset], data[offset + 1]) << 1) + 1];
                    index += 16;
                }

                index = 0;
                // Moves past the last UV index short. Texture indices then follow as one byte per
                // face, not two.
                offset += 2;

                // texture index of each face
                for (int face = 0; face < faceCount; ++face) {
                    sprite.faces[index + 9] = (short) data[offset];
                    crashed[sprite.faces[index + 9]] = true;
                    ++offset;
                    index += 16;
                }
            }
        }

        byte[] objectInfo = ResourceLoader.shared.readBytes("oi", -1);

        for (int i = 0; i < actors.length; ++i) {
            Entity actor = actors[i];
            // Each type has 4 bytes in "oi". Bytes 0, 1 and 3 set hidden, solid and locked, and
            // byte 2 is not read here.
            if (actor.typeIndex < 120) {
                int infoIndex = actor.typeIndex << 2;
                if (objectInfo[infoIndex] == 1) {
                    actor.hidden = true;
                }

                if (objectInfo[infoIndex + 1] == 1) {
                    actor.solid = true;
                }

                if (objectInfo[infoIndex + 3] == 1) {
                    actor.locked = true;
                }

                Animation sprite = sprites[actor.typeIndex];
                // The actor shares the mesh arrays of its sprite rather than getting its own copy.
                actor.vertices = sprite.vertices;
                actor.faces = sprite.faces;
                actor.rotX = sprite.rotX;
                actor.posX = sprite.posX;
                actor.rotY = sprite.rotY;
                actor.posY = sprite.posY;
                actor.rotZ = sprite.rotZ;
                actor.posZ = sprite.posZ;
            }
        }

        int specialCount = 0;

        // The first pass counts the matches so the array can be sized exactly. The second pass
        // fills in triples of actor index, 0 and 0.
        for (int i = 0; i < actors.length; ++i) {
            if (actors[i].typeIndex > 39 && actors[i].typeIndex < 44) {
                ++specialCount;
            }
        }

        specialObjects = new short[specialCount * 3];
        int slot = 0;

        for (int i = 0; i < actors.length; ++i) {
            if (actors[i].typeIndex > 39 && actors[i].typeIndex < 44) {
                specialObjects[slot * 3] = (short) i;
                specialObjects[slot * 3 + 1] = 0;
                specialObjects[slot * 3 + 2] = 0;
                ++slot;
            }
        }
    }

    /**
     * When windDir is set, defaults are written and saved, and windDir is cleared so the next call
     * takes the loading path. keepSlot keeps the current saveSlot, and loadOptions controls
     * whether option flags are read.
     */
    static final void loadSettings(boolean keepSlot, boolean loadOptions) {
        ResourceLoader.loaded = true;
        ResourceLoader.reset();
        if (GameScreen.windDir) {
            GameScreen.volumeOn = true;
            GameScreen.progress = 0;
            GameScreen.windDir = false;
            GameScreen.turnDone = true;
            PowerLevel.volume = 60;
            GameScreen.saveSlot = 1;
            GameScreen.skillMap = 0;
            GameScreen.animation = 0;

            for (int i = 0; i < GameScreen.unitsReady.length; ++i) {
                GameScreen.unitsReady[i] = 0;
            }

            GameScreen.gameOver = true;
            saveState(false, true);
        } else {
            if (loadOptions) {
                PowerLevel.volume = ResourceLoader.configData[0];
                if (ResourceLoader.configData[1] == 1) {
                    GameScreen.gameOver = true;
                } else {
                    GameScreen.gameOver = false;
                }

                if (ResourceLoader.configData[2] == 1) {
                    // This flag is inverted: a stored 1 clears inEditor.
                    GameScreen.inEditor = false;
                } else {
                    GameScreen.inEditor = true;
                }

                if (ResourceLoader.configData[3] == 1) {
                    GameScreen.turnDone = true;
                } else {
                    GameScreen.turnDone = false;
                }

                GameScreen.skillMap = ResourceLoader.configData[11];
                // Also inverted: only a stored 0 sets flagH.
                if (ResourceLoader.configData[13] == 0) {
                    GameScreen.flagH = true;
                } else {
                    GameScreen.flagH = false;
                }

                if (ResourceLoader.configData[16] == 1) {
                    GameScreen.volumeOn = true;
                } else {
                    GameScreen.volumeOn = false;
                }

                GameScreen.animation = ResourceLoader.configData[20];
                if (ResourceLoader.configData[21] == 1) {
                    // Index 21 is read after index 3, so it decides the final value of turnDone.
                    GameScreen.turnDone = true;
                } else {
                    GameScreen.turnDone = false;
                }
            }

            if (!keepSlot) {
                GameScreen.saveSlot = ResourceLoader.configData[17];
            }

            if (GameScreen.saveSlot == 0) {
                // Slot 0 is treated as slot 1 so that the offset below never falls before the
                // header.
                GameScreen.saveSlot = 1;
            }

            Language.index = ResourceLoader.configData[18];
            GameScreen.progress = ResourceLoader.configData[19];
            // each save slot takes 18 bytes after a 22-byte header
            int offset = 22 + 18 * (GameScreen.saveSlot - 1);
            int mask = 1;
            // Overrides the language read from index 18 with the value stored for the slot.
            Language.index = ResourceLoader.configData[offset];
            ++offset;

            for (int i = 0; i < 7; ++i) {
                // Bit i sets entry i. For example, a byte of binary 101 gives entries 1, 0, 1 for
                // the first three.
                if ((ResourceLoader.configData[offset] & mask) != 0) {
                    cycleTable[i] = 1;
                } else {
                    cycleTable[i] = 0;
                }

                mask <<= 1;
            }

            ++offset;

            for (int i = 0; i < 7; ++i) {
                byteBuffer[i] = ResourceLoader.configData[offset];
                ++offset;
            }

            for (int i = 0; i < 7; ++i) {
                counters[i] = ResourceLoader.configData[offset];
                ++offset;
            }

            cycleTable[0] = 1;
            mode = ResourceLoader.configData[offset];
            ++offset;
            skillIndex = ResourceLoader.configData[offset];

            for (int i = 0; i < GameScreen.unitsReady.length; ++i) {
                // Each entry is built from two bytes, with the first byte as the high part.
                GameScreen.unitsReady[i] = (short) (ResourceLoader.configData[offset] << 8 | ResourceLoader.configData[offset + 1]);
                offset += 2;
            }
        }
    }

    /**
     * Only creates the player entity.
     */
    private static void createTextCache() {
        player = new Entity();
    }

    /**
     * Loads a palette and image for each texture id marked in crashed, then cuts the sprite sheet
     * into images. Progress goes from 60 toward 90 while this runs.
     */
    private static void loadChunks() {
        textureCount = 0;
        chunks = new byte[57][];
        palettes = new int[57][];
        int shownProgress = 0;

        for (int id = 0; id < 57; ++id) {
            if (crashed[id]) {
                ++textureCount;

                try {
                    // Any exception here leaves chunks[id] and palettes[id] null, and loading goes
                    // on with the next id.
                    byte[] data = ResourceLoader.shared.readBytes(ResourceLoader.nameFor(bufferA) + id, -1);
                    palettes[id] = decodePalette(data);
                    chunks[id] = decodeImage(data, false, 0, 0, 0, 0);
                    // Progress is reported only when the step grows. For example, id 19 gives 19 *
                    // 30 / 57 = 10, which shows as 70.
                    if (id * 30 / 57 > shownProgress) {
                        shownProgress = id * 30 / 57;
                        MenuView.instance.setProgress(shownProgress + 60);
                    }
                } catch (Exception ignored) {
                    // a texture that fails to load is skipped
                }
            }
        }

        graphics = new byte[91][];
        byte[] sheet = ResourceLoader.shared.readBytes(ResourceLoader.nameFor(bufferB), -1);
        // animFrames is read only after this call returns, and its four values per image give the
        // region of the sheet to decode.
        int imageCount = loadColorTable();
        spritePalette = decodePalette(sheet);

        for (int i = 0; i < imageCount; ++i) {
            graphics[i] = decodeImage(sheet, true, animFrames[i][0], animFrames[i][1], animFrames[i][2], animFrames[i][3]);
        }

        MenuView.loadResources();
    }

    /**
     * owner -1 means units[0] moves itself. Otherwise the unit it names gets the velocity. Forward
     * is (cos, sin) of angleIndex, and the other push methods turn that vector.
     */
    static final void pushForward() {
        if (units[0].owner == -1) {
            units[0].velocity[0] = Renderer.cosTable[angleIndex];
            units[0].velocity[1] = Renderer.sinTable[angleIndex];
        } else {
            units[units[0].owner].velocity[0] = Renderer.cosTable[angleIndex];
            units[units[0].owner].velocity[1] = Renderer.sinTable[angleIndex];
        }

        bounce = true;
    }

    /**
     * Forward turned a quarter clockwise: (sin, -cos). With cos c and sin s, forward (c, s)
     * becomes (s, -c).
     */
    static final void pushRight() {
        if (units[0].owner == -1) {
            units[0].velocity[0] = Renderer.sinTable[angleIndex];
            units[0].velocity[1] = -Renderer.cosTable[angleIndex];
        } else {
            units[units[0].owner].velocity[0] = Renderer.sinTable[angleIndex];
            units[units[0].owner].velocity[1] = -Renderer.cosTable[angleIndex];
        }

        bounce = true;
    }

    /**
     * The opposite of pushRight: (-sin, cos), a quarter turn counter-clockwise from forward.
     */
    static final void pushLeft() {
        if (units[0].owner == -1) {
            units[0].velocity[0] = -Renderer.sinTable[angleIndex];
            units[0].velocity[1] = Renderer.cosTable[angleIndex];
        } else {
            units[units[0].owner].velocity[0] = -Renderer.sinTable[angleIndex];
            units[units[0].owner].velocity[1] = Renderer.cosTable[angleIndex];
        }

        bounce = true;
    }

    /**
     * Forward negated. For example, forward (c, s) becomes (-c, -s).
     */
    static final void pushBack() {
        if (units[0].owner == -1) {
            units[0].velocity[0] = -Renderer.cosTable[angleIndex];
            units[0].velocity[1] = -Renderer.sinTable[angleIndex];
        } else {
            units[units[0].owner].velocity[0] = -Renderer.cosTable[angleIndex];
            units[units[0].owner].velocity[1] = -Renderer.sinTable[angleIndex];
        }

        bounce = true;
    }
}
