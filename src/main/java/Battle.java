/*
 * Holds the game's shared state in static fields, which any code can read and change without an
 * instance. The static initializer sets the starting values and then copies the bundled resource
 * "/_bb" into the data buffer. applyBlastDamage scans units up to actorCount, takes health from
 * those near an explosion, and passes any unit whose health falls below zero to kill.
 * spawnEffect writes into the effectQueue slot table, reading effectFrames to set each effect's
 * lifetime. effectQueue must be allocated before spawnEffect is first called; the static
 * initializer does not assign it, initGame does.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Extends Canvas so it can draw to the screen and receive key and pointer events, and implements
 * Runnable so it can be passed to a Thread.
 */
public final class Battle extends Canvas implements Runnable {
   /**
    * Counts how many times the player's state matched the expected next entry of routeSectors;
    * cleared to 0 for each level.
    */
   private static byte lastRouteIndex;
   /**
    * Next routeSectors position to match; reset to 1, so advanceSequence never compares entry 0.
    */
   static byte nextRouteIndex;
   /**
    * Bit 0 is set by event 64 and bit 1 by event 65 in level 11; event 100 in level 9 clears
    * it.
    */
   /**
    * Bit flags read by checkTriggers: on level 11, bit 0 and bit 1 hide switch points 64 and 65
    * once set, and on level 9 any non-zero value enables point 100.
    */
   static byte switchFlags;
   private static int[][] framePalettes;
   private static byte[][] frameImages;
   /**
    * Grows by 2 on each regenerate call while the player lives and is cleared once it reaches 17
    * or more.
    */
   private static short regenTimer;
   /**
    * Triples of values, each converted from ten-thousandths to 16.16 fixed point; for example
    * 10000 becomes 65536 (1.0) and 5000 becomes 32768.
    */
   static int[] planeNormals;
   // frame sequences of the effect types, indexed by effect type
   /**
    * Mesh ids per item kind, indexed by column 3 of an item row and by column 4 minus one, so an
    * item is only drawn when column 4 is at least 1.
    */
   private static final int[][] effectFrames;
   static Mesh[] meshes;
   /**
    * Level entities, grouped by tile through each tile's entityStart and entityEnd range.
    */
   static Entity[] actors;
   static Portal[] portals;
   static Tile[] connections;
   static ScriptData[] models;
   /**
    * Index 0 is the unit placed at cameraPosition; the file units follow from index 1.
    */
   static Actor[] units;
   private static int[] bufferA;
   private static int[] bufferB;
   private static int[] bufferC;
   static int lightLevel;
   private static byte textureCount;
   /**
    * Reserve count per weapon mode, moved into loadedAmmo on reload in firePlayerWeapon.
    */
   static byte[] reserveAmmo;
   /**
    * Count loaded per weapon mode; firePlayerWeapon fires on foot only while the entry is nonzero.
    */
   static byte[] loadedAmmo;
   /**
    * Sign of each sway step; flipped whenever the magnitude of swayOffset leaves the band between
    * 200 and 500.
    */
   private static byte swayDirection;
   private static byte[] frameOffsets;
   private static short[] framePositions;
   private static byte[] markerHeights;
   static byte[] routeSectors;
   /**
    * One hint per actor: 1 raises pitch, 2 lowers it, 0 means none; updateGame zeroes every entry
    * after reading it, so hints must be set again every frame.
    */
   /**
    * One byte per unit, allocated zeroed on each load.
    */
   private static byte[] aimHints;
   private static short[] reloadOffsets3;
   /**
    * Result of checkTriggers: 0 for nothing near, a positive door index, a negative trigger
    * number, or 64, 65 or 100 for switch points; within one call a later match overwrites an
    * earlier one.
    */
   static byte eventId;
   /**
    * Set to 8 by each accepted advanceCycle call, and any non-zero value blocks the next one.
    */
   /**
    * Recoil animation frame, advanced while reloadTimer runs and capped at 4.
    */
   /**
    * Countdown for a pending mode change; tickDelayedMode switches currentWeapon to pendingWeapon
    * when it reaches 4.
    */
   private static byte weaponLowerFrame;
   private static int pendingWeapon;
   static int[] reciprocals;
   static boolean demoMode;
   static short[][] textureRects;
   static final byte[] cooldownTable;
   static int[] viewScreen;
   private static short swayOffset;
   /**
    * Indexed by the absolute difference of two plane distances in the clipper; each crossing
    * weight is a distance times this entry, shifted right by 18.
    */
   static int[] reciprocals18;
   /**
    * Number of ints written to bounds. It is always a multiple of five, since each visible portal
    * appends one five-int record, and renderScene sets it back to zero.
    */
   private static int boundsLength;
   /**
    * Record buffer filled by renderFaces and read by renderScene: four screen-bound values, then
    * a sector index, per record.
    */
   static int[] bounds;
   /**
    * When set, room faces and entities get extra light that falls off with squared distance from
    * lightX and lightY.
    */
   static boolean shotFired;
   static short playerHealth;
   /**
    * Spare vertex buffer for the clipper. Passes alternate between this and clipInput, so after
    * four planes the clipped polygon ends up in clipInput.
    */
   static Vertex[] scratchVertices;
   /**
    * Shared scratch array that every spawn helper overwrites before handing it to Renderer; index
    * 6 is written only for hit popups.
    */
   /**
    * Parallel with effectPosition: renderRoom stores a tagged draw index there and its camera
    * distance here, so both must be sized for everything that can share one room.
    */
   /**
    * Six-int parameter block packed for Renderer.spawnShot and overwritten by every shot.
    */
   private static int[] checkpoints;
   /**
    * Per tile, 1 when the tile holds an entity of type 3-6 or 34-37; otherwise left 0.
    */
   static int[] heights;
   private static Vertex[] clipInput;
   /**
    * Index into entities of the entity the camera rides, or -1 to follow the actor instead.
    */
   static byte cameraSlot;
   static int currentTexture;
   private static int[] effectPosition;
   /**
    * Face numbers read after Renderer.sortFaces or sortAllFaces, from the last slot back to the
    * first.
    */
   static int[] faceOrder;
   static byte[] entityHistory;
   /**
    * Four slots, each set to -1 by initGame before any level data is loaded.
    */
   static byte[] peerEntityHistory;
   static byte lastEventId;
   static byte messageId;
   /**
    * 1 while the player stays within reach of a terminal (checkTerminalReach), else 0.
    */
   static byte nearTerminal;
   static final short[] baseHealth;
   /** Triples of (entity index, step count, direction) for moving platforms. */
   /**
    * checkTriggers reads entry 2 + 3 * n as the state of trigger n, where 0 means it can still
    * fire.
    */
   static short[] lifts;
   private static int lightPointCount;
   /** Portal positions as (x, y, z) triples. */
   private static short[] lightPoints;
   static boolean finished;
   /**
    * Indexed by entity type and set when that type occurs; it is not allocated here.
    */
   private static boolean[] meshUsed;
   /**
    * Trigger coordinates in whole units, three per trigger in x, y, z order, shifted left by 16
    * before being compared with actor positions.
    */
   private static short[] triggerPositions;
   /**
    * Set from face flags below 50 and from unit codes 11, 21 and 31; it is not allocated here.
    */
   /**
    * One flag per texture id (57). The model and mesh loaders set it, and loadTextures reads it to
    * decide which textures to load.
    */
   private static boolean[] textureUsed;
   /**
    * Tells clearSlots which of models[1..3] it may touch.
    */
   /**
    * Indexed by reduced unit code and set when that code occurs; it is not allocated here.
    */
   /**
    * One flag per model type (5). Only types whose flag is set have their "un" file read in
    * initGame.
    */
   private static boolean[] modelUsed;
   private static byte[] maxReserve;
   /**
    * Largest count one reload moves from reserveAmmo into loadedAmmo, per weapon mode.
    */
   private static byte[] clipSizes;
   /**
    * Camera-space coordinates as consecutive ints; a face entry is the offset of a vertex's x,
    * with y and z in the next two slots.
    */
   static int[] transformedVertices;
   private static byte[] heavyWeaponOffsets3;
   private static byte[] heavyWeaponOffsets1;
   private static byte[] heavyWeaponOffsets4;
   private static byte[] heavyWeaponOffsets2;
   static String[][] texts;
   private static Random random;
   private static byte popupCounter;
   private static byte hitCounter;
   /**
    * Counts down once per frame in the red-flash branch and stops at 0.
    */
   private static byte hurtTimer;
   static byte respawnDelay;
   /**
    * First tag used for entities in the sort arrays; lower tags are actor numbers.
    */
   /**
    * Set from units.length in resetLevelState; effectIndexBase and bulletIndexBase are derived from it.
    */
   private static int entityIndexBase;
   /**
    * One reused Entity for object models and held weapons, so its fields are overwritten for each
    * such model drawn.
    */
   private static Entity scratchEntity;
   static short spriteCount;
   static int focalLength;
   static int focalLengthFixed;
   /**
    * Per tile, a whole-unit coordinate plus an offset, taken from the entity that also set
    * doorStates for that tile.
    */
   /**
    * Per-door limit in whole units that bounds how far each panel may slide in updateDoors.
    */
   private static short[] doorLimits;
   /**
    * Per-door state; updateDoors skips doors at 10 while checkTriggers only looks at those doors,
    * and updateDoors never overwrites negative values.
    */
   static byte[] doorStates;
   static int[][] palettes;
   private static int[] shadedPalette;
   static int[] spritePalette;
   private static short[] reloadOffsets1;
   private static int[][] screenPlanes;
   /**
    * Index of the portal the current shot crossed last, -1 before its first crossing; passed back
    * into Renderer.findPortal.
    */
   private static short lastPortal;
   static final int[] directionKeys;
   /**
    * Only entry 0 is read, as the node id that checkExit compares with cameraAngle.
    */
   private static byte[] exitSectors;
   /**
    * Per-mode spread step added by addSpread; entry 3 serves every actor whose partner is not -1.
    */
   private static byte[] spreadSteps;
   /**
    * Reload delay; while nonzero, firePlayerWeapon does not fire and tickDelayedMode holds the mode
    * change.
    */
   static byte reloadTimer;
   /**
    * Successor-index table, read as next[count * 9 + i] for a polygon of count vertices, so the
    * four-corner first pass reads from offset 36.
    */
   static final int[] nextIndices;
   /**
    * Five bytes per entity of type 31: entity index, tile index, an unwritten byte left 0, then 0
    * and 1.
    */
   static byte[] turretRecords;
   /**
    * One zeroed slot per type-31 entity, in the same order as the turretRecords records.
    */
   static short[] lapScores;
   /**
    * Tile the swept shot segment is currently being tested in.
    */
   private static short shotSector;
   static int cameraAngle;
   /**
    * Number of tiles; sizes connections, doorStates and doorLimits.
    */
   static short sectorCount;
   /**
    * Angle in degrees advanced by rotateSpin and kept within 0 to 359.
    */
   private static short bobPhase;
   /**
    * Signed per-update change of pitch; shrinks toward 0 each update, by 1 while pitchInput is
    * set and by 8 otherwise.
    */
   private static int pitchSpeed;
   /**
    * Turn drift built up by rotateLeft and rotateRight, clamped to plus or minus 5 << level.
    */
   private static int yawSpeed;
   static int pitch;
   /**
    * Pitch that the actor camera drifts back to by 2 per update when no aim hint wins.
    */
   private static int restPitch;
   static int camAngleX;
   /**
    * Read as a 16.16 position for unit 0; after loading it holds that unit's placed position with
    * z raised by 4587520 (70 << 16).
    */
   static int[] cameraPosition;
   private static int[] weaponOffsets3;
   private static int[] weaponOffsets1;
   private static int[] weaponOffsets4;
   private static int[] weaponOffsets2;
   /**
    * Body slots as read by updatePhysics: [0..2] position and [3..5] velocity in 16.16, [6]
    * remaining lifetime (0 means free), [7] sector, [9] kind. For debris, [8] is a step count and
    * [10], [11] are spin angles. For shots, the low byte of [8] is a velocity shift and the next
    * byte the shooter (127 for none), [10] holds damage in its second byte and a flag in its low
    * byte, and [11] holds colour or packed aim.
    */
   /**
    * Fifty rows are assumed by clearBullets, which uses element 6 of each row as the slot's
    * in-use value.
    */
   static int[][] bullets;
   /**
    * Tags at or above this are decoded as objects; collection assigns them from entityIndexBase +
    * spriteCount + 15, so the two must agree.
    */
   private static int bulletIndexBase;
   /**
    * Shot cooldown taken from cooldownTable on each shot; while nonzero, firePlayerWeapon does
    * nothing.
    */
   private static byte fireCooldown;
   private static byte[] shotDamage;
   private static byte[] colorIndices;
   private static byte[] iconSizes;
   private static short[] shotLifetimes;
   static short bulletCount;
   /**
    * An entry of 1 marks a selectable slot; advanceCycle never picks index 0.
    */
   /**
    * Seven per-slot bits. loadSettings unpacks them from a bitmask and always forces entry 0 to
    * 1.
    */
   private static byte[] ownedWeapons;
   private static byte weaponCursor;
   private static short[] weaponPositions;
   /**
    * shakeX and shakeY are random kicks applied per shot in firePlayerWeapon, within ±70 and ±40,
    * and walked back to zero by decayShake.
    */
   private static byte shakeX;
   private static byte shakeY;
   /**
    * Tags at or above this are decoded as items; collection assigns them from entityIndexBase +
    * spriteCount, so the two must agree.
    */
   private static int effectIndexBase;
   // effect slots: x, y, z, type, remaining frames, parameter
   /**
    * Each row keeps its remaining lifetime at index 4; tickTimers needs effectCount to equal the
    * number of rows whose lifetime is positive.
    */
   /**
    * Fifteen rows are assumed by clearBullets, which uses element 4 of each row as the in-use
    * value.
    */
   private static int[][] effectQueue;
   /**
    * Counts the effect slots in use; spawnEffect refuses new effects once this reaches 15.
    */
   private static short effectCount;
   static byte terminalIndex;
   /**
    * Pairs of values scaled by 128/100; for example 100 becomes 128 and 50 becomes 64.
    */
   private static short[] texCoords;
   static byte[][] textures;
   static byte[][] graphics;
   /**
    * Must be set again before every updateGame call, because the method clears both input flags
    * at its end; while set, speed decays by 1 instead of 8.
    */
   private static boolean yawInput;
   private static boolean pitchInput;
   /**
    * Upper bound for scans over units, such as the one in applyBlastDamage; entries at or past it
    * are ignored.
    */
   static short actorCount;
   static int[] angles;
   /**
    * Must be set each frame while moving; updateGame clears it after one bob step.
    */
   /**
    * Set to true by every push method.
    */
   private static boolean bounce;
   private static byte bobHeight;
   private static byte bobStep;
   static int currentWeapon;
   private static short[][] frameSizes;
   /**
    * Fade level 0..255. While it is below 255 it scales green and blue, and also red unless the
    * hero is dead.
    */
   static short fadeAlpha;
   static short drawX;
   /**
    * Portal position in 16.16 fixed point; only its integer part takes part in distance lighting.
    */
   private static int lightX;
   static short drawY;
   private static int lightY;
   /**
    * Filled by loadResources with decimal strings of payload ints, then rewritten in place by
    * paint one entry per frame; entries 6, 9 and 18 feed the verify methods.
    */
   private static String[] labels;
   private static byte[] data;
   /**
    * The constructor leaves all instance fields at these initial values, so a new canvas starts in
    * state 0 and skips frames at 2.
    */
   /**
    * Next label index paint will decode; it stops at 20.
    */
   private int decodeOffset = 0;
   /**
    * Frame period in ms, and also the step added to decodeMask per frame.
    */
   private int decodeKey = 0x40;
   /**
    * decodeMask total at which the splash ends.
    */
   private long decodeSeed = 0x800L;
   /**
    * Accumulated splash time; after the splash it stays at decodeSeed and is subtracted in the
    * verify methods.
    */
   private static long decodeMask = 0L;
   private static MIDlet midlet = null;
   private Image logo;
   /**
    * Required value of the payload's first byte.
    */
   private byte headerTag = 2;
   /**
    * RC4 permutation state, with pixelX and pixelY as its two running indices.
    */
   private final byte[] keyBuffer = new byte[256];
   private int pixelX;
   private int pixelY;
   /**
    * frameTicks through hashE hold the five SHA-1 chaining words.
    */
   private int frameTicks;
   private int frameIndex;
   private int hashC;
   private int hashD;
   private int hashE;
   /**
    * Bits hashed so far in whole blocks, 512 per block.
    */
   private long byteCount;
   /**
    * Bytes waiting in blockBuffer until a full 64-byte block is available.
    */
   private int bufferLength;
   private byte[] blockBuffer;
   private int[] inputSlots;
   /**
    * Zero until the splash ends, then incremented by markStarted; a value of 1 or more unlocks
    * the gated helpers.
    */
   private static int hashSeed;
   private static int seed0 = 19526;
   private static long seed1 = 425162596;
   private static int seed2 = 19526;
   private static long seed3 = 318254640;
   private static int seed4 = 466668252;
   private static long seed5 = -1340827931;
   /**
    * Constants compared against label hashes in the verify methods.
    */
   private static int cfgSeed6 = 19526;
   private static long seed7 = 1060761828;
   private static int seed8 = 252744381;
   private static long cfgSeed9 = 425162596;
   private static int seed10 = 19526;
   private static long seed11 = 19526;
   private static int seed12 = 466469425;
   private static long seed13 = 19526;
   private static int seed14 = 1518368538;
   private static long seed15 = -1340827931;
   private static int seed16 = 19526;
   private static long seed17 = 19526;
   private static int cfgSeed18 = 1060761828;
   private static long seed19 = 19526;


   static {
      labels = new String[20];
      // The resource loop below fills at most this many bytes, so the buffer length is also the
      // largest resource that can be read.
      data = new byte[20778];
      hashSeed = 0;
      switchFlags = 0;
      regenTimer = 0;
      // Each row's length sets an effect's lifetime: spawnEffect gives type 0 (four frames) 5
      // ticks and type 2 (one frame) 2 ticks.
      effectFrames = new int[][]{{3, 2, 1, 0}, {6, 6}, {4}, {5}, {8, 7}, {9}, {10}, {11}, {12}, {13}, {8, 8, 7, 7}};
      bufferA = new int[]{1999599360};
      bufferB = new int[]{796209152};
      bufferC = new int[]{1718616064};
      reserveAmmo = new byte[]{0, 0, 0, 0, 0, 0, 0};
      loadedAmmo = new byte[]{0, 0, 0, 0, 0, 0, 0};
      swayDirection = 1;
      frameOffsets = new byte[]{0, 2, 2, 2, 1};
      short[] engineLevels = {128, 128, 150, 180, 200, 200, 220, 220, 256, 240, 0, 130, 70, 130};
      framePositions = new short[]{128, 256, 64, 200, 0, 256, 230, 256, 256, 256};
      markerHeights = new byte[]{0, 70, 70, 0, 0, 0, 0, 0};
      reloadOffsets3 = new short[]{120, 10, 120, 20, 120, 30, 140, 40, 160, 80, 150, 255, 150, 255, 150, 255, 200, 255, 200, 255,
            200, 255, 200, 255, 200, 255, 150, 255, 150, 255, 170, 200, 170, 150, 160, 80, 140, 10, 120, 10};
      pendingWeapon = 0;
      demoMode = false;
      cooldownTable = new byte[]{6, 4, 9, 2, 20, 4, 5};
      swayOffset = 490;
      boundsLength = 0;
      shotFired = false;
      // Starts at -1, which is outside every array index, so no target begins locked.
      cameraSlot = -1;
      lastEventId = 0;
      // Starts at -1 with lastEventId at 0, so no message is pending when play begins.
      messageId = -1;
      baseHealth = new short[]{100, 100, 100, 1024, 80, 2000, 100, 2500};
      finished = false;
      triggerPositions = new short[]{3290, -1650, 135, 1050, 4790, 3430, 1050, -1190, 4642, 1050, 2390, 5857, 3590, 300, 7049, 750,
            2690, 9142, -750, 2690, 9142, -2690, 750, 9142, -750, -2690, 9125, 1050, -2955, 9137, 2840, -1200, 9149,
            750, 2690, 10055, -750, 2690, 10055, -2690, 750, 10055, -750, -2690, 10038, 1050, -2955, 10050};
      maxReserve = new byte[]{0, 72, 50, 120, 30, 50, 0};
      clipSizes = new byte[]{0, 9, 5, 30, 5, 10, 0};
      heavyWeaponOffsets3 = new byte[]{67, -14, 57, -14, 54, -14, 54, -16, 53, -17, 53, -18, 54, -16, 55, -15, 56, -13, 57, -12};
      heavyWeaponOffsets1 = new byte[]{110, -5, 110, -5, 109, -7, 109, -9, 109, -8, 111, -4, 111, -2, 111, -2, 111, -2, 111, -5};
      heavyWeaponOffsets4 = new byte[]{53, 53, 50, 48, 46, 46, 48, 52, 56, 58};
      heavyWeaponOffsets2 = new byte[]{85, -15, 75, -15, 74, -15, 73, -17, 73, -18, 73, -18, 75, -18, 78, -16, 81, -15, 82, -13};
      random = new Random();
      popupCounter = 0;
      hitCounter = 0;
      focalLength = 240;
      // Equals focalLength in 16.16 fixed point: 240 << 16 = 15728640, the format the world
      // coordinates use.
      focalLengthFixed = 15728640;
      byte[] slotSizes = {5, 5, 5, 5, 5, 5};
      reloadOffsets1 = new short[]{70, 0, 70, 0, 70, 0, 90, 40, 100, 80, 150, 255, 150, 255, 150, 255, 200, 255, 200, 255, 200,
            255, 200, 255, 200, 255, 150, 255, 150, 255, 150, 200, 150, 150, 90, 80, 80, 0, 70, 0};
      // Static initializers run in textual order, so this must come after focalLength is set; placed
      // earlier, every focalLength entry would be 0.
      screenPlanes = new int[][]{{0, 0, focalLength}, {0, -focalLength, 126}, {0, focalLength, 127}, {focalLength, 0, 120}, {-focalLength, 0, 121}};
      // Same key codes as the third column of screenPlanes rows 1 to 4, in the same order.
      directionKeys = new int[]{126, 127, 120, 121};
      spreadSteps = new byte[]{0, 7, 11, 4, 6, 7, 0};
      nextIndices = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 1, 0, 0, 1, 2, 0, 1, 2,
            0, 1, 2, 0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 1, 2, 3, 4, 0, 1, 2, 3, 4, 1, 2, 3, 4, 5, 0, 1, 2, 3, 1, 2, 3, 4,
            5, 6, 0, 1, 2, 1, 2, 3, 4, 5, 6, 7, 0, 1, 1, 2, 3, 4, 5, 6, 7, 8, 0};
      short[] spawnOffsets = {2100, -1800, 3600, 0, 0, 1500};
      short[] turretOffsets = {-2898, 1500, -900, 4037, 900, 4039, 5285, -1500, 2700, -4014};
      cameraAngle = 0;
      bobPhase = 0;
      pitchSpeed = 0;
      yawSpeed = 0;
      weaponOffsets3 = new int[]{51, 176, 55, 177, 59, 176, 62, 175, 56, 178, 59, 177, 64, 175, 55, 178};
      weaponOffsets1 = new int[]{119, 176, 119, 174, 119, 176, 123, 176, 120, 178, 123, 178, 126, 178, 122, 178};
      weaponOffsets4 = new int[]{56, 12124160, 59, 12124160, 62, 12058624, 65, 11993088, 58, 12124160, 62, 11993088, 65,
            11927552, 59, 12124160};
      weaponOffsets2 = new int[]{66, 183, 69, 182, 71, 181, 74, 177, 68, 183, 72, 180, 74, 179, 66, 182};
      int[] blinkColors = {0, 16776960, 16776960, 16776960, 16776960, 255, 0};
      fireCooldown = 0;
      shotDamage = new byte[]{20, 20, 30, 20, 120, 60, 127};
      colorIndices = new byte[]{2, 6, 6, 9, 9, 6, 6, 2, 2};
      iconSizes = new byte[]{8, 10, 10, 11, 8};
      shotLifetimes = new short[]{2, 8, 7, 6, 70, 8, 2};
      ownedWeapons = new byte[]{1, 0, 0, 0, 0, 0, 0};
      weaponCursor = 0;
      weaponPositions = new short[]{128, 256, 256, 256, 256, 256, 256, 256, 256, 256, 256, 256, 256, 256};
      shakeX = 0;
      shakeY = 0;
      terminalIndex = 0;
      yawInput = false;
      pitchInput = false;
      bobHeight = 0;
      bobStep = 4;
      currentWeapon = 0;
      fadeAlpha = 255;
      Object placeholder = null;
      byte[] buffer = new byte[20778];
      try {
         // Goes through the String class to reach getResourceAsStream, and the leading slash makes
         // the path start at the root of the application's archive. If the resource is absent the
         // stream is null, read then throws, and the catch leaves data all zeros.
         InputStream in = "".getClass().getResourceAsStream("/_bb");
         // a single read may return fewer bytes than requested
         int offset = 0;
         int count;
         // Stops when the buffer is full or read returns -1 at end of stream. For example, a read
         // of 16384 bytes followed by one of 4394 fills all 20778.
         while (offset < data.length && (count = in.read(data, offset, data.length - offset)) > 0) {
            offset += count;
         }
         in.close();
      } catch (Exception e) {}
   }

   public Battle() {}

   // damages every living unit of category up to 2 that is within reach of the blast
   private static void applyBlastDamage(Vertex centre, short sector) {
      // When MenuView.cheatMode is set, the scan starts at 1, so unit 0 never takes blast
      // damage.
      for (int index = MenuView.cheatMode ? 1 : 0; index < actorCount; index++) {
         Actor unit;
         // Only units still alive, with category at most 2, are considered; anything already dead
         // is left alone, so a unit cannot be killed twice by one blast.
         if (!(unit = units[index]).dead && unit.typeId <= 2) {
            // Subtraction binds tighter than shift, so the 16.16 coordinate difference is taken
            // first and then reduced to whole units before squaring.
            int dx = unit.x - centre.x >> 16;
            int dy = unit.y - centre.y >> 16;
            int dz = unit.z - centre.z >> 16;
            int distanceSquared;
            // The blast radius is 500 whole units (500 squared is 250000). Because &&
            // short-circuits, Language.canReach is evaluated only for units inside that radius, and
            // sector is used only by that check.
            if ((distanceSquared = dx * dx + dy * dy + dz * dz) < 250000 && Language.canReach(units[index], centre, sector)) {
               // Damage falls off with squared distance, divided by 1024 via the shift. At the
               // centre it is 244; at 300 units it is (250000 - 90000) >> 10 = 156; at 499 units
               // it is 0.
               unit.health -= 250000 - distanceSquared >> 10;
               // The test is strict, so a unit left at exactly 0 hit points survives this blast.
               if (unit.health < 0) {
                  unit.dead = true;
                  // Death animation is chosen in order: 7 by default, 8 when the blast is behind
                  // the unit, and 6 for category 2, which overrides both.
                  unit.animState = 7;
                  // blast came from behind the unit
                  if ((centre.x - unit.x >> 16) * unit.facingVector[0] + (centre.y - unit.y >> 16) * unit.facingVector[1] < 0) {
                     unit.animState = 8;
                  }
                  if (unit.typeId == 2) {
                     unit.animState = 6;
                  }
                  // Resets the animation frame so the newly chosen death animation begins at frame
                  // 0.
                  unit.frame = 0;
                  spawnDeathEffects(unit, true);
               }
            }
         }
      }
   }

   /**
    * Puts an effect of the given type at x, y, z into the first free slot, where a free slot is
    * one whose remaining-frame count is not positive. The request is dropped when 15 effects are
    * active. type must be a valid index into effectFrames, from 0 to 10, or the lifetime lookup
    * throws.
    */
   public static final void spawnEffect(int x, int y, int z, byte type, short sector) {
      if (effectCount < 15) {
         int[][] slots = effectQueue;
         int slot = 0;
         // The slot scan below has no bound, so it depends on effectCount matching the number of
         // slots with frames left, and on effects having at least 15 rows.
         effectCount++;
         // find the first free slot
         for (; slots[slot][4] > 0; slot++) {}
         slots[slot][0] = x;
         slots[slot][1] = y;
         slots[slot][2] = z;
         slots[slot][3] = type;
         // One tick longer than the frame sequence; type 10 has four frames, so its slot stays
         // busy for 5 ticks.
         slots[slot][4] = effectFrames[type].length + 1;
         // Stored unchanged in slot index 5; the short widens to int without loss.
         slots[slot][5] = sector;
      }
   }

   /*
    * Advances the battle's flying bodies and its effect timers, keeping all state in static arrays
    * shared with Renderer, GameScreen and the unit table. updatePhysics walks the fifty slots of
    * bullets. Debris tumbles and bounces off its sector's planes until it settles, falling kinds drop
    * and are pushed back out of the ground, and shots sweep a segment through entities, units,
    * portals and walls. On impact a shot deals damage, spawns effects and frees its slot, and
    * destroyed entities are recorded by pushHistory. tickTimers counts down the timers held in
    * effectQueue.
    */


	/**
	 * Steps every live projectile and debris particle held in bullets.
	 */
	public static final void updatePhysics() {
		// Slots run from 49 down to 0, so bullets must hold at least fifty rows.
		for (int slot = 49; slot >= 0; slot--) {
			int[] row;
			if ((row = bullets[slot])[6] == 0)
				continue;
			// When the lifetime runs out the slot is freed without moving; every freed slot lowers
			// bulletCount by one, as the hit paths below also do.
			if (--row[6] == 0) {
				bulletCount--;
			} else if (row[9] <= -2000) {
				// debris: tumbles, falls and bounces off the sector planes until it settles
				if (row[8] != 0) {
					int[] normals = planeNormals;
					int sector = row[7];
					// Velocity times step count is the full move for this tick; the shifted copies
					// are its whole-unit parts.
					int velX = row[3] * row[8];
					int velY = row[4] * row[8];
					int velZ = row[5] * row[8];
					int wholeX = velX >> 16;
					int wholeY = velY >> 16;
					int wholeZ = velZ >> 16;
					// 1048576 is 16.0 in 16.16, taken off only the vertical part of the new
					// heading as gravity.
					int fallZ = velZ - 1048576;
					row[10] += 20;
					if (row[10] > 359)
						row[10] -= 359;
					row[11] += 20;
					if (row[11] > 359)
						row[11] -= 359;
					// integer square root of the squared speed
					int squaredSpeed = wholeX * wholeX + wholeY * wholeY + wholeZ * wholeZ;
					int speed = 0;
					// Bit-by-bit integer square root: components 3, 4, 0 give 25, and speed ends
					// at 5.
					for (int bit = 1073741824; bit != 0; bit >>= 2) {
						int trial = speed | bit;
						speed >>= 1;
						if (squaredSpeed >= trial) {
							squaredSpeed -= trial;
							speed |= bit;
						}
					}
					// The clamp keeps the index inside reciprocals, which therefore needs 101
					// entries.
					if (speed > 100)
						speed = 100;
					int scale = reciprocals[speed];
					// Velocity is rescaled by the 16.16 factor reciprocals[speed], and the speed
					// becomes the new step count.
					row[3] = (int) ((long) velX * scale >> 16);
					row[4] = (int) ((long) velY * scale >> 16);
					row[5] = (int) ((long) fallZ * scale >> 16);
					if (speed > 100)
						row[8] = 100;
					else
						row[8] = speed;

					int steps = row[8];
					// Candidate end position, committed only if the debris keeps moving.
					int nextX = row[0] + row[3] * steps;
					int nextY = row[1] + row[4] * steps;
					int nextZ = row[2] + row[5] * steps;
					Tile tile = connections[sector];
					int[] pairs = tile.planes;
					short[] points = tile.vertices;
					// tile.planes holds pairs of (normal offset in planeNormals, point offset in
					// tile.vertices), one per bounding plane.
					for (int k = pairs.length - 2; k >= 0; k -= 2) {
						int plane = pairs[k];
						int point = pairs[k + 1];
						long distance;
						// A negative signed distance from the plane means the candidate lies
						// behind it.
						if ((distance = (long) ((nextX >> 16) - points[point]) * normals[plane]
								+ (long) ((nextY >> 16) - points[point + 1]) * normals[plane + 1]
								+ (long) ((nextZ >> 16) - points[point + 2]) * normals[plane + 2]) < 0L) {
							// The candidate is pushed back onto the plane and the velocity is
							// mirrored: bounce is twice n·v, so with normal (0,0,1.0) a vz of -5.0
							// becomes +5.0.
							nextX = (int) (nextX + -(distance >> 16) * normals[plane]);
							nextY = (int) (nextY + -(distance >> 16) * normals[plane + 1]);
							nextZ = (int) (nextZ + -(distance >> 16) * normals[plane + 2]);
							long bounce = (long) normals[plane] * row[3] + (long) normals[plane + 1] * row[4]
									+ (long) normals[plane + 2] * row[5] >> 16 << 1;
							row[3] = (int) (row[3] - (normals[plane] * bounce >> 16));
							row[4] = (int) (row[4] - (normals[plane + 1] * bounce >> 16));
							row[5] = (int) (row[5] - (normals[plane + 2] * bounce >> 16));
							// Kinds -2000 to -2019 stop at the first contact; lower kinds lose
							// half their steps per bounce.
							if (row[9] > -2020)
								row[8] = 0;
							else
								row[8] >>= 1;
						}
					}
					// Below 3 steps the debris rests: its stored position, not the candidate, is
					// pushed onto the planes and handed to settleDebris, and zero steps keeps it
					// out of this branch afterwards.
					if (row[8] < 3) {
						Tile restTile = connections[row[7]];
						int[] restPairs = restTile.planes;
						short[] restPoints = restTile.vertices;
						for (int k = restPairs.length - 2; k >= 0; k -= 2) {
							int plane = restPairs[k];
							int point = restPairs[k + 1];
							long distance;
							if ((distance = (long) ((row[0] >> 16) - restPoints[point]) * normals[plane]
									+ (long) ((row[1] >> 16) - restPoints[point + 1]) * normals[plane + 1]
									+ (long) ((row[2] >> 16) - restPoints[point + 2]) * normals[plane + 2]) <= 0L) {
								row[0] = (int) (row[0] + (-distance * normals[plane] >> 16));
								row[1] = (int) (row[1] + (-distance * normals[plane + 1] >> 16));
								row[2] = (int) (row[2] + (-distance * normals[plane + 2] >> 16));
							}
						}
						Renderer.settleDebris(row);
						row[8] = 0;
					} else {
						row[0] = nextX;
						row[1] = nextY;
						row[2] = nextZ;
					}
				}
			} else {
				int[] normals = planeNormals;
				int kind;
				// Kinds above 1 only fall and are clamped; they never reach the hit tests below.
				if ((kind = row[9]) > 1) {
					// these kinds fall; kind 2 also fades its colour
					if (kind == 2) {
						int red;
						// Red and green each lose 20 per tick, floored at 0, and the low byte is
						// dropped: 0x64C8FF becomes 0x50B400.
						if ((red = (row[11] >> 16 & 255) - 20) < 0)
							red = 0;
						int green;
						if ((green = (row[11] >> 8 & 255) - 20) < 0)
							green = 0;
						row[11] = red << 16 | green << 8;
						// Kind 2 drops by 16.0 per tick, the other falling kinds by 8.0.
						row[5] -= 524288;
					}
					row[5] -= 524288;

					Tile tile = connections[row[7]];
					int[] pairs = tile.planes;
					short[] points = tile.vertices;
					// Any plane the body has sunk behind pushes it back onto the surface.
					for (int k = pairs.length - 2; k >= 0; k -= 2) {
						int plane = pairs[k];
						int point = pairs[k + 1];
						long distance;
						if ((distance = (long) ((row[0] >> 16) - points[point]) * normals[plane]
								+ (long) ((row[1] >> 16) - points[point + 1]) * normals[plane + 1]
								+ (long) ((row[2] >> 16) - points[point + 2]) * normals[plane + 2]) <= 0L) {
							row[0] = (int) (row[0] + (-distance * normals[plane] >> 16));
							row[1] = (int) (row[1] + (-distance * normals[plane + 1] >> 16));
							row[2] = (int) (row[2] + (-distance * normals[plane + 2] >> 16));
						}
					}
				}
				if (kind <= 1 || kind == -1024) {
					int shift = row[8] & 255;
					// The segment runs from the current position to one velocity step ahead; for
					// kind -2 scratchVertices[0..2] are not rebuilt here.
					if (kind != -2) {
						Vertex start;
						(start = scratchVertices[0]).x = row[0] >> 16;
						start.y = row[1] >> 16;
						start.z = row[2] >> 16;
						start.worldX = row[3] >> shift;
						start.worldY = row[4] >> shift;
						start.worldZ = row[5] >> shift;
						Vertex end;
						(end = scratchVertices[1]).x = row[0] + row[3] >> 16;
						end.y = row[1] + row[4] >> 16;
						end.z = row[2] + row[5] >> 16;
						Vertex centre;
						(centre = scratchVertices[2]).x = 0;
						centre.y = 0;
						centre.z = 0;
					}
					boolean unitHit = false;
					Vertex centre = scratchVertices[2];
					Vertex start = scratchVertices[0];
					Vertex end = scratchVertices[1];
					// The shooter's own unit is left out of the unit tests.
					int shooter = row[8] >> 8 & 255;
					shotSector = (short) row[7];
					int range;
					// Range for the sphere test: kind -2 uses the low byte directly, others 1 <<
					// shift, so a shift of 3 gives 8.
					if (row[9] == -2) {
						range = row[8] & 255;
					} else
						range = 1 << (row[8] & 255);
					lastPortal = -1;
					boolean again;
					// Each pass tests one sector; the loop repeats only after a portal crossing,
					// and every hit leaves it.
					hitLoop: do {
						Vertex hitPoint = scratchVertices[3];
						int hitEntity = -1;
						int entityDistance = -1;
						// Entity tests work in 16.16; hitPoint starts as a copy of the segment end.
						start.x <<= 16;
						start.y <<= 16;
						start.z <<= 16;
						end.x <<= 16;
						end.y <<= 16;
						end.z <<= 16;
						hitPoint.x = end.x;
						hitPoint.y = end.y;
						hitPoint.z = end.z;
						// Every active entity except type 31 is tested and hitEntity keeps the last one
						// reporting a hit; on any hit hitPoint becomes the segment end, so the unit
						// tests use the shortened segment.
						for (int e = 0; e < actors.length; e++) {
							Entity entity;
							if ((entity = actors[e]).active && entity.type != 31) {
								if (entityDistance == -1) {
									if ((entityDistance = Renderer.intersectEntity(hitPoint, start, end, entity)) != -1)
										hitEntity = e;
								} else if (Renderer.intersectEntity(hitPoint, start, end, entity) != -1)
									hitEntity = e;
							}
						}
						if (entityDistance >= 0) {
							end.x = hitPoint.x;
							end.y = hitPoint.y;
							end.z = hitPoint.z;
						}
						start.x >>= 16;
						start.y >>= 16;
						start.z >>= 16;
						end.x >>= 16;
						end.y >>= 16;
						end.z >>= 16;

						int hitIndex = hitEntity;
						// Only living units in the current sector, other than the shooter, that
						// are visible or have partner 0 can be struck.
						for (int unitIndex = 0; unitIndex < actorCount; unitIndex++) {
							Actor unit;
							if ((unit = units[unitIndex]).kind == shotSector && !unit.dead && shooter != unitIndex && (unit.visible || unit.partner == 0)) {
								centre.x = unit.x >> 16;
								centre.y = unit.y >> 16;
								centre.z = unit.z >> 16;
								centre.range = range;
								if (Renderer.intersectSphere(centre, Renderer.radii[unit.typeId], start, end)) {
									unitHit = true;
									hitIndex = unitIndex;
								}
							}
						}
						// A unit hit ends the sweep; hitIndex is the last unit index that reported a
						// hit.
						if (unitHit) {
							end.x <<= 16;
							end.y <<= 16;
							end.z <<= 16;
							if (units[hitIndex].typeId != 3) {
								for (int k = 0; k < 4; k++)
									spawnSpark(end.x, end.y, end.z, shotSector);
							} else {
								for (int k = 0; k < 4; k++)
									spawnFlash(end.x, end.y, end.z, shotSector);
							}

							// Kind 1 explodes on impact and applyBlastDamage handles the blast.
							if (row[9] == 1) {
								spawnEffect(end.x, end.y, end.z, (byte) 0, shotSector);
								applyBlastDamage(end, shotSector);
							} else {
								if ((row[10] & 255) == 4)
									spawnEffect(end.x, end.y, end.z, (byte) 0, shotSector);
								if (hitIndex == 0)
									spawnEffect(end.x, end.y, end.z, (byte) 4, shotSector);
							}

							bulletCount--;
							row[6] = 0;
							if (!units[hitIndex].dead) {
								Actor victim = units[hitIndex];
								// No damage is dealt while a script runs.
								if (!ScriptRunner.running) {
									// Base damage is the second byte of [10] plus 5 on difficulty
									// 2 against non-zero typeIds, else 1 to 16 at random: a base
									// of 10 gives 11 to 26.
									int damage = row[10] >> 8 & 255;
									if (Language.difficulty == 2 && victim.typeId != 0) {
										damage += 5;
									} else
										damage += Math.abs(random.nextInt() & 0xf) + 1;
									int attacker;
									// Attacker 127 means no unit fired, so no countdown or
									// retaliation applies.
									if ((attacker = row[8] >> 8 & 255) != 127) {
										if (!units[attacker].dead)
											units[attacker].size--;
										// Hits on unit 0 (the player) by typeId 1 units numbered below 3, or
										// hits between units sharing a squad, deal a quarter
										// damage and give back the countdown.
										if (victim.slot == 0 && units[attacker].typeId == 1 && units[attacker].squad < 3 || units[attacker].squad == victim.squad) {
											units[attacker].size++;
											damage >>= 2;
										}
										if (victim.typeId == units[attacker].typeId && victim.squad == units[attacker].squad)
											units[attacker].size++;
									}
									// typeId 0 takes reduced damage, 1 and 2 take it in full, 3 is
									// handled here alone, and other typeIds take none.
									switch (victim.typeId) {
									case 0:
										GameScreen.vibrateIfEnabled();
										if (!MenuView.cheatMode) {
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
										// typeId 3 takes eight times the damage when its partner is
										// not unit 0, half otherwise; destroyed, it kills
										// its partner and turns into typeId 4 using models[4].
										if (victim.partner != -1 && units[victim.partner].slot != 0) {
											victim.health -= damage << 3;
										} else {
											victim.health -= damage >> 1;
										}
										if (victim.health <= 0) {
											victim.dead = true;
											victim.visible = true;
											if (victim.partner != -1) {
												Actor ownerUnit;
												(ownerUnit = units[victim.partner]).partner = -1;
												ownerUnit.visible = true;
												ownerUnit.dead = true;
												ownerUnit.health = 0;
												ownerUnit.animState = 7;
												ownerUnit.animStep = 0;
											}
											spawnEffect(victim.x, victim.y, victim.z, (byte) 0, victim.kind);
											victim.partner = -1;
											victim.frames = models[4].frames;
											victim.faces = models[4].faces;
											victim.frameNormals = models[4].frameNormals;
											victim.typeId = 4;
											victim.animState = 1;
											victim.animStep = -1;
											victim.frame = 0;
										}
										break hitLoop;
									default:
										break hitLoop;
									}
									// 6225920 is 95.0 in 16.16: an impact more than 95 above the
									// unit's origin kills any unit but 0 outright for 300
									// score, while unit 0 takes double damage.
									if (end.z - victim.z > 6225920) {
										if (victim.slot != 0) {
											GameScreen.addScore(300);
											victim.health = -1;
										} else {
											victim.health -= damage << 1;
										}
										spawnPopup(end.x, end.y, end.z, victim.kind, (byte) 0);
										spawnPopup(end.x, end.y, end.z, victim.kind, (byte) 0);
									} else {
										victim.health -= damage;
									}
									// Attacker 0 earns score equal to the damage dealt to units
									// numbered above 2.
									if (attacker == 0 && victim.squad > 2)
										GameScreen.addScore(damage);
									spawnPopup(end.x, end.y, end.z, victim.kind, (byte) 0);
									if (victim.health <= 0) {
										victim.dead = true;
										victim.animState = 7;
										// A hit point behind a typeId 1 unit's facing vector
										// selects animState 8 instead of 7.
										if (victim.typeId == 1 && (end.x - victim.x >> 16) * victim.facingVector[0]
												+ (end.y - victim.y >> 16) * victim.facingVector[1] < 0)
											victim.animState = 8;
										if (victim.typeId == 2)
											victim.animState = 6;
										victim.animStep = 0;
										if (row[10] != 20)
											spawnDeathEffects(victim, true);
										dropWeapon(victim);
										// Unit 0 dying clears cameraSlot and sets
										// screenState to 2.
										if (victim.slot == 0) {
											cameraSlot = -1;
											MenuView.screenState = 2;
										}
										break;
									}
									// A struck unit turns on its attacker when it has no target,
									// or when the attacker is no farther in x plus y than its
									// current target; units sharing the attacker's squad never
									// switch.
									if (attacker != 127 && victim.slot != 0) {
										if (victim.targetId == -1) {
											if (victim.squad != units[attacker].squad) {
												victim.state = 2;
												victim.targetId = (byte) attacker;
												victim.delay = 30;
											}
											break;
										}
										if (victim.squad != units[attacker].squad && Math.abs(units[attacker].x - victim.x)
												+ Math.abs(units[attacker].y - victim.y) <= Math.abs(units[victim.targetId].x
												- victim.x) + Math.abs(units[victim.targetId].y - victim.y)) {
											victim.state = 2;
											victim.targetId = (byte) attacker;
											victim.delay = 30;
										}
									}
								}
							}
							break;
						}

						// No unit was hit but an entity was, so hitIndex holds the entity index.
						if (hitIndex != -1) {
							Entity entity = actors[hitIndex];
							end.x <<= 16;
							end.y <<= 16;
							end.z <<= 16;
							// Type 0 entities are destroyed with a blast and recorded in the
							// history unless a script runs; the shot is spent.
							if (entity.type == 0 && !ScriptRunner.running) {
								spawnEffect(end.x, end.y, end.z, (byte) 0, entity.tileIndex);
								entity.active = false;
								applyBlastDamage(end, entity.tileIndex);
								pushHistory((byte) hitIndex);
								bulletCount--;
								row[6] = 0;
								break;
							}
							// Type 9 entities are destroyed and scatter six popups at whole-unit
							// offsets such as (50,20) and (-30,80).
							if (entity.type == 9) {
								pushHistory((byte) hitIndex);
								entity.active = false;
								spawnPopup(end.x, end.y, end.z, entity.tileIndex, (byte) 3);
								spawnPopup(end.x + 3276800, end.y + 1310720, end.z, entity.tileIndex, (byte) 3);
								spawnPopup(end.x - 3276800, end.y + 2621440, end.z, entity.tileIndex, (byte) 3);
								spawnPopup(end.x - 1966080, end.y + 5242880, end.z, entity.tileIndex, (byte) 3);
								spawnPopup(end.x - 3276800, end.y - 3276800, end.z, entity.tileIndex, (byte) 3);
								spawnPopup(end.x - 2621440, end.y - 2621440, end.z, entity.tileIndex, (byte) 3);
							} else {
								for (int k = 0; k < 4; k++)
									spawnFlash(end.x, end.y, end.z, entity.tileIndex);
								spawnEffect(end.x, end.y, end.z,
										(byte) ((row[10] & 255) == 4 ? 0 : 1), entity.tileIndex);
								if (row[9] == 1) {
									spawnEffect(end.x, end.y, end.z, (byte) 0, entity.tileIndex);
									applyBlastDamage(end, entity.tileIndex);
								}
							}

							bulletCount--;
							row[6] = 0;
							break;
						}

						start.x <<= 16;
						start.y <<= 16;
						start.z <<= 16;
						end.x <<= 16;
						end.y <<= 16;
						end.z <<= 16;
						// crossing into a neighbouring sector repeats the tests there
						if ((lastPortal = (short) Renderer.findPortal(shotSector, start, end, lastPortal)) != -1) {
							if (portals[lastPortal].sectorA == shotSector) {
								shotSector = portals[lastPortal].sectorB;
							} else {
								shotSector = portals[lastPortal].sectorA;
							}
							start.x >>= 16;
							start.y >>= 16;
							start.z >>= 16;
							end.x >>= 16;
							end.y >>= 16;
							end.z >>= 16;
							again = true;
						} else {
							// With no portal left, the body takes the last sector reached, and a
							// wall hit frees the slot.
							row[7] = shotSector;
							if (Renderer.intersectWalls(shotSector, start, end) != -1) {
								for (int k = 0; k < 4; k++)
									spawnFlash(end.x, end.y, end.z, shotSector);
								spawnEffect(end.x, end.y, end.z, (byte) ((row[10] & 255) == 4 ? 0 : 1), shotSector);
								if (row[9] == 1) {
									spawnEffect(end.x, end.y, end.z, (byte) 0, shotSector);
									applyBlastDamage(end, shotSector);
								}

								bulletCount--;
								row[6] = 0;
							}
							again = false;
						}
					} while (again);
				}

				// The position advances even for a slot freed during this tick.
				if (row[9] != 1) {
					row[0] += row[3];
					row[1] += row[4];
					row[2] += row[5];
				} else {
					// kind 1 is steered by borrowing its shooter's aiming
					Actor shooterUnit;
					(shooterUnit = units[row[8] >> 8 & 255]).pitch = (short) (row[11] >> 16);
					shooterUnit.direction = (short) row[11];
					int oldX = shooterUnit.x;
					int oldY = shooterUnit.y;
					int oldZ = shooterUnit.z;
					shooterUnit.x = row[0];
					shooterUnit.y = row[1];
					shooterUnit.z = row[2];
					Language.turnTowards(shooterUnit, shooterUnit.aimX, shooterUnit.aimY, 10);
					Language.tiltTowards(shooterUnit, shooterUnit.aimX, shooterUnit.aimY, shooterUnit.aimZ, 10);
					row[11] = shooterUnit.pitch << 16 | shooterUnit.direction;
					int shift = row[8] & 255;
					// The two negations cancel; each component is rebuilt from the tables and
					// shifted by the shot's velocity shift.
					row[3] = (int) ((long) -Renderer.cosTable[shooterUnit.direction] * -Renderer.cosTable[shooterUnit.pitch] >> 16) << shift;
					row[4] = (int) ((long) -Renderer.sinTable[shooterUnit.direction] * -Renderer.cosTable[shooterUnit.pitch] >> 16) << shift;
					row[5] = -Renderer.sinTable[shooterUnit.pitch] << shift;
					row[0] += row[3];
					row[1] += row[4];
					row[2] += row[5];
					shooterUnit.x = oldX;
					shooterUnit.y = oldY;
					shooterUnit.z = oldZ;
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
		int counted = 0;
		do {
			if (counted >= effectCount)
				break;
			// Rows already at zero are stepped over without being counted.
			if (effectQueue[slot][4] > 0) {
				effectQueue[slot][4]--;
				// An expired row is not stepped past here; the next pass sees its zero and skips
				// it.
				if (effectQueue[slot][4] <= 0)
					effectCount--;
				else {
					counted++;
					slot++;
				}
			} else {
				slot++;
			}
		} while (true);
	}

	/**
	 * Keeps the last four recorded entity indices in entityHistory, newest first, so entityHistory
	 * needs at least four entries.
	 */
	private static void pushHistory(byte entityIndex) {
		for (int i = 2; i >= 0; i--)
			entityHistory[i + 1] = entityHistory[i];

		entityHistory[0] = entityIndex;
	}

   /*
    * Runs one battle level through static state that Renderer, Language, ScriptRunner, GameScreen and
    * MenuView read and write directly, so every array here must be allocated before any method runs and is
    * nulled again by releaseResources. Each frame updateGame places the camera, either at a
    * controlled entity or on actor 0 (or the actor it is mounted on), then damps and applies the yaw
    * and pitch speeds and clamps the angles. processEffects reads entity indices from a collision map
    * and turns them into popups, effects (spawnEffect) and blasts (applyBlastDamage). The spawn
    * helpers fill the shared checkpoints and effectPosition arrays and pass them to Renderer.
    * processInput applies eventId to doorStates, lifts or switchFlags according to GameScreen.currentLevel.
    */


    // Camera update: either from a controlled entity or following the player's actor.
    static final void updateGame() {
        byte aimHint = 0;
        Actor hero = units[0];
        // Turret path: the camera sits exactly at the entity's position with no height lift, and
        // the entity's heading stands in for yaw.
        if (cameraSlot != -1) {
            Entity turret = actors[cameraSlot];
            cameraPosition[0] = turret.x;
            cameraPosition[1] = turret.y;
            cameraPosition[2] = turret.z;
            Renderer.updateView();
            // Damping: with the key held the speed loses 1 per update, otherwise 8, clamped so it
            // stops at 0 and never changes sign. Example: yawSpeed 20 released gives 12, 4, then
            // 0.
            if (yawSpeed > 0) {
                if (yawInput) {
                    yawSpeed--;
                } else {
                    yawSpeed -= 8;
                    if (yawSpeed < 0) {
                        yawSpeed = 0;
                    }
                }
            }
            if (yawSpeed < 0) {
                if (yawInput) {
                    yawSpeed++;
                } else {
                    yawSpeed += 8;
                    if (yawSpeed > 0) {
                        yawSpeed = 0;
                    }
                }
            }
            if (pitchSpeed > 0) {
                if (pitchInput) {
                    pitchSpeed--;
                } else {
                    pitchSpeed -= 8;
                    if (pitchSpeed < 0) {
                        pitchSpeed = 0;
                    }
                }
            }
            if (pitchSpeed < 0) {
                if (pitchInput) {
                    pitchSpeed++;
                } else {
                    pitchSpeed += 8;
                    if (pitchSpeed > 0) {
                        pitchSpeed = 0;
                    }
                }
            }
            // While paused the speeds still decay but the angles do not move.
            if (!ScriptRunner.running) {
                turret.yaw += yawSpeed;
                pitch += pitchSpeed;
            }
            // One add or subtract of 360 keeps the heading in 0..359 only while a step is smaller
            // than 360.
            if (turret.yaw < 0) {
                turret.yaw += 360;
            }
            if (turret.yaw > 359) {
                turret.yaw -= 360;
            }
            // The turret pitch range, 210..329, is narrower than the 180..359 the actor path
            // allows.
            if (pitch > 329) {
                pitch = 329;
            }
            if (pitch < 210) {
                pitch = 210;
            }
            yawInput = false;
            pitchInput = false;
            // Copying the heading into yaw keeps the facing when control returns to the actor; the
            // return skips the actor-path damping below so it does not run twice.
            camAngleX = turret.yaw;
            return;
        }
        // A mounted actor: the player takes over the partner's position.
        if (hero.partner != -1) {
            hero = units[hero.partner];
            Actor player = units[0];
            player.x = hero.x;
            player.y = hero.y;
            player.z = hero.z;
            player.kind = hero.kind;
        }
        if (!ScriptRunner.running) {
            // Live actor: the camera is at its position lifted by 70 * 65536 in z, and the facing
            // vector comes from the cos and sin tables indexed by yaw, which the wrap at the end
            // of the previous call keeps in 0..359.
            if (!hero.dead) {
                cameraAngle = hero.kind;
                hero.armed = true;
                hero.weapon = (byte) currentWeapon;
                hero.facingVector[0] = -Renderer.cosTable[camAngleX];
                hero.facingVector[1] = -Renderer.sinTable[camAngleX];
                hero.direction = (short) camAngleX;
                hero.pitch = (short) pitch;
                cameraPosition[0] = hero.x;
                cameraPosition[1] = hero.y;
                cameraPosition[2] = hero.z + 70 * 65536;
            } else {
                hero.armed = true;
                hero.weapon = (byte) currentWeapon;
                hero.direction = (short) camAngleX;
                hero.pitch = (short) pitch;
                // Sway ping-pong: moving up from 300 by 10 per update it reaches 500, reverses,
                // and on the way down reverses again at 200.
                if (Math.abs(swayOffset) >= 500 || Math.abs(swayOffset) <= 200) {
                    swayDirection = (byte) (-swayDirection);
                }
                swayOffset += 10 * swayDirection;
                // In frame 20 the camera is set 160 * facingVector behind the actor, otherwise 200
                // * facingVector in front; both add the sway along the yaw direction.
                if (hero.frame == 20) {
                    cameraPosition[0] = hero.x - 160 * hero.facingVector[0] + swayOffset * Renderer.cosTable[camAngleX];
                    cameraPosition[1] = hero.y - 160 * hero.facingVector[1] + swayOffset * Renderer.sinTable[camAngleX];
                    cameraPosition[2] = hero.z + 70 * 65536;
                } else {
                    cameraPosition[0] = hero.x + 200 * hero.facingVector[0] + swayOffset * Renderer.cosTable[camAngleX];
                    cameraPosition[1] = hero.y + 200 * hero.facingVector[1] + swayOffset * Renderer.sinTable[camAngleX];
                    cameraPosition[2] = hero.z + 70 * 65536;
                }
                int savedX = hero.x;
                int savedY = hero.y;
                // Height offset removed here and added back after the move, so the actor ends
                // where it started.
                int savedZ = hero.z - Renderer.heightTable[0];
                // Move the actor to the camera position temporarily to resolve collisions.
                hero.x = cameraPosition[0];
                hero.y = cameraPosition[1];
                hero.z = cameraPosition[2];
                // The actor stands at the camera spot only for this collision move toward its own
                // position; pitch is then read back from the actor's pitch.
                Language.tiltTowards(hero, savedX, savedY, savedZ, 20);
                hero.x = savedX;
                hero.y = savedY;
                hero.z = savedZ + Renderer.heightTable[0];
                pitch = hero.pitch;
                Renderer.setCamera(cameraPosition, cameraAngle);
                Renderer.updateView();
                // Turns the view 4 degrees per update while the actor is dead; the wrap below
                // keeps yaw in range.
                camAngleX += 4;
            }
            // Camera bobbing while moving.
            if (bounce) {
                // Bob height bounces between the bounds: with step 4 it runs 4, 8, 12, then on
                // reaching 16 the step becomes -4 and two steps are applied, giving 8, so 16 is
                // never kept.
                bobHeight += bobStep;
                if (bobHeight >= 16 || bobHeight <= 0) {
                    bobStep = (byte) (-bobStep);
                    bobHeight += bobStep * 2;
                }
                bounce = false;
            } else {
                // Not bobbing: the step is made positive and the height sinks to 0 by that step,
                // never below.
                if (bobStep < 0) {
                    bobStep = (byte) (-bobStep);
                }
                if (bobHeight > 0) {
                    bobHeight -= bobStep;
                }
                if (bobHeight < 0) {
                    bobHeight = 0;
                }
            }
            // The bob lift is added after the camera position is chosen, in both the live and dead
            // cases.
            cameraPosition[2] += 65536 * bobHeight;
            if (GameScreen.autoAim) {
                // Tilt the pitch towards the nearest actor that carries an aim hint.
                Actor player = units[0];
                int mindist = 0;
                for (int i = 1; i < actorCount; ++i) {
                    if (!units[i].dead && aimHints[i] > 0 && units[i].state > 2) {
                        Actor target = units[i];
                        // Distance is the sum of axis differences; the first candidate seeds
                        // mindist and a tie keeps the earlier actor.
                        int dist = Math.abs(target.x - player.x)
                                + Math.abs(target.y - player.y)
                                + Math.abs(target.z - player.z);
                        if (aimHint == 0) {
                            mindist = dist;
                            aimHint = aimHints[i];
                        } else if (dist < mindist) {
                            mindist = dist;
                            aimHint = aimHints[i];
                        }
                    }
                    aimHints[i] = 0;
                }
                // A winning hint other than 1 or 2 holds pitch still, since aimHint is non-zero
                // and no easing runs.
                if (aimHint == 1) {
                    pitch++;
                }
                if (aimHint == 2) {
                    pitch--;
                }
                if (aimHint == 0) {
                    if (pitch < restPitch) {
                        pitch += 2;
                        if (pitch > restPitch) {
                            pitch = restPitch;
                        }
                    }
                    if (pitch > restPitch) {
                        pitch -= 2;
                        if (pitch < restPitch) {
                            pitch = restPitch;
                        }
                    }
                }
            }
            if (!GameScreen.autoAim) {
                // Eases back 2 per update without passing the rest value; with restPitch 270 and
                // pitch 275 it goes 273, 271, 270.
                if (pitch < restPitch) {
                    pitch += 2;
                    if (pitch > restPitch) {
                        pitch = restPitch;
                    }
                }
                if (pitch > restPitch) {
                    pitch -= 2;
                    if (pitch < restPitch) {
                        pitch = restPitch;
                    }
                }
            }
        }
        // Same damping as the turret path, now applied to the actor camera.
        if (yawSpeed > 0) {
            if (yawInput) {
                yawSpeed--;
            } else {
                yawSpeed -= 8;
                if (yawSpeed < 0) {
                    yawSpeed = 0;
                }
            }
        }
        if (yawSpeed < 0) {
            if (yawInput) {
                yawSpeed++;
            } else {
                yawSpeed += 8;
                if (yawSpeed > 0) {
                    yawSpeed = 0;
                }
            }
        }
        if (pitchSpeed > 0) {
            if (pitchInput) {
                pitchSpeed--;
            } else {
                pitchSpeed -= 8;
                if (pitchSpeed < 0) {
                    pitchSpeed = 0;
                }
            }
        }
        if (pitchSpeed < 0) {
            if (pitchInput) {
                pitchSpeed++;
            } else {
                pitchSpeed += 8;
                if (pitchSpeed > 0) {
                    pitchSpeed = 0;
                }
            }
        }
        if (!ScriptRunner.running) {
            camAngleX += yawSpeed;
            pitch += pitchSpeed;
        }
        if (camAngleX < 0) {
            camAngleX += 360;
        }
        if (camAngleX > 359) {
            camAngleX -= 360;
        }
        // The actor camera pitch is clamped to 180..359, while yaw wraps instead.
        if (pitch > 359) {
            pitch = 359;
        }
        if (pitch < 180) {
            pitch = 180;
        }
        yawInput = false;
        pitchInput = false;
    }

    // Selects the next available slot (1..4), trying at most ten times.
    public static final void advanceCycle() {
        // A non-zero lock or cooldown makes the call do nothing, so the selection stays put.
        if (reloadTimer != 0 || weaponLowerFrame != 0) {
            return;
        }
        weaponLowerFrame = 8;
        int count = 0;
        do {
            // Wraps 4 back to 0, and slot 0 is always passed over. Example: from slot 2 with only
            // slot 4 available it stops at 4. With no slot available the ten steps cover five
            // values twice and end on the starting index, so the selection does not change.
            ++weaponCursor;
            if (weaponCursor > 4) {
                weaponCursor = 0;
            }
            if (ownedWeapons[weaponCursor] == 1 && weaponCursor != 0) {
                break;
            }
            ++count;
        } while (count < 10);
        pendingWeapon = weaponCursor;
    }

    /**
     * Marks every bullet and explosion row unused and resets both counts; it needs bullets and
     * explosions allocated with at least 50 and 15 rows.
     */
    static void clearBullets() {
        for (int i = 0; i < 50; i++) {
            bullets[i][6] = 0;
        }
        for (int i = 0; i < 15; i++) {
            effectQueue[i][4] = 0;
        }
        bulletCount = 0;
        effectCount = 0;
    }

    // Gives an order to the nearby type-1 actors.
    static void issueOrder() {
        // Only actors of type 1 with state below 3 that Language.isNear reports near actor 0 are
        // affected. The loops start at 1 to skip the player and run over the whole array, so every
        // entry must be non-null. Mode 0 sends them to markers[9], read after
        // Renderer.updateAimPoint runs; mode 1 sends them to the player's position at this moment;
        // mode 2 only clears goal and timer.
        switch (MenuView.selectedSlot) {
            case 0:
                Renderer.updateAimPoint();
                for (int i = 1; i < units.length; i++) {
                    Actor ally = units[i];
                    if (ally.typeId == 1 && ally.state < 3 && Language.isNear(units[0], ally)) {
                        ally.targetId = -1;
                        ally.state = 1;
                        ally.goalX = scratchVertices[9].x;
                        ally.goalY = scratchVertices[9].y;
                        ally.delay = 50;
                    }
                }
                return;
            case 1:
                for (int i = 1; i < units.length; i++) {
                    Actor ally = units[i];
                    if (ally.typeId == 1 && ally.state < 3 && Language.isNear(units[0], ally)) {
                        ally.targetId = -1;
                        ally.state = 1;
                        ally.delay = 50;
                        ally.goalX = units[0].x;
                        ally.goalY = units[0].y;
                    }
                }
                return;
            case 2:
                for (int i = 1; i < units.length; i++) {
                    Actor ally = units[i];
                    if (ally.typeId == 1 && ally.state < 3 && Language.isNear(units[0], ally)) {
                        ally.targetId = -1;
                        ally.delay = 0;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks the first four entries of collisionMap; a negative entry is empty. An entry naming an
     * active entity is handled and reset to -1, while one naming an inactive entity is left in
     * place.
     */
    static final void processEffects(byte[] collisionMap) {
        // scratchVertices[0] is reused as the effect centre, so its coordinates are overwritten here.
        Vertex spot = scratchVertices[0];
        int i = 0;
        while (i < 4) {
            byte index = collisionMap[i];
            if (index >= 0) {
                Entity entity = actors[index];
                if (entity.active) {
                    // Type 9 scatters six type-3 popups around a point half the entity's height
                    // above its base.
                    if (entity.type == 9) {
                        entity.active = false;
                        spot.x = entity.x;
                        spot.y = entity.y;
                        spot.z = entity.z + (entity.maxZ >> 1);
                        spawnPopup(spot.x, spot.y, spot.z, entity.tileIndex, (byte) 3);
                        spawnPopup(spot.x + 50 * 65536, spot.y + 20 * 65536, spot.z, entity.tileIndex, (byte) 3);
                        spawnPopup(spot.x - 50 * 65536, spot.y + 40 * 65536, spot.z, entity.tileIndex, (byte) 3);
                        spawnPopup(spot.x - 30 * 65536, spot.y + 80 * 65536, spot.z, entity.tileIndex, (byte) 3);
                        spawnPopup(spot.x - 50 * 65536, spot.y - 50 * 65536, spot.z, entity.tileIndex, (byte) 3);
                        spawnPopup(spot.x - 40 * 65536, spot.y - 40 * 65536, spot.z, entity.tileIndex, (byte) 3);
                    }
                    // Type 0 queues an effect at the entity itself, then resolves hits from the
                    // raised centre using its damage.
                    if (entity.type == 0) {
                        spawnEffect(entity.x, entity.y, entity.z, (byte) 0, entity.tileIndex);
                        entity.active = false;
                        spot.x = entity.x;
                        spot.y = entity.y;
                        spot.z = entity.z + (entity.maxZ >> 1);
                        applyBlastDamage(spot, entity.tileIndex);
                    }
                    collisionMap[i] = -1;
                }
            }
            ++i;
        }
    }

    private static void spawnSpark(int spawnX, int spawnY, int spawnZ, int sector) {
        // Random direction: first angle 180..270, second 0..359.
        Renderer.toVector(angles, 180 + Math.abs(random.nextInt() % 91), Math.abs(random.nextInt() % 360));
        int[] effect = checkpoints;
        int[] outPos = effectPosition;
        outPos[0] = spawnX;
        outPos[1] = spawnY;
        outPos[2] = spawnZ;
        effect[0] = 2;
        effect[1] = sector;
        effect[2] = (4 + Math.abs(random.nextInt() & 1));
        effect[3] = 5;
        effect[4] = 3;
        // Red is 70..325 before the cap at 240; multiplying by 65536 puts it in the third byte of
        // the colour.
        int red = Math.abs(random.nextInt() & 0xff) + 70;
        if (red > 240) {
            red = 240;
        }
        effect[5] = red * 65536;
        Renderer.spawnShot(outPos, angles, effect);
    }

    private static void spawnFlash(int spawnX, int spawnY, int spawnZ, int sector) {
        Renderer.toVector(angles, 180 + Math.abs(random.nextInt() % 91), Math.abs(random.nextInt() % 360));
        int[] effect = checkpoints;
        int[] outPos = effectPosition;
        outPos[0] = spawnX;
        outPos[1] = spawnY;
        outPos[2] = spawnZ;
        effect[0] = 2;
        effect[1] = sector;
        effect[2] = (4 + Math.abs(random.nextInt() & 1));
        effect[3] = 10;
        effect[4] = 2;
        // Green is 100..355 before the cap at 255; with green 150 the colour is 255 * 65536 + 150
        // * 256, that is 0xFF9600.
        int green = Math.abs(random.nextInt() & 0xff) + 100;
        if (green > 255) {
            green = 255;
        }
        effect[5] = 255 * 65536 + green * 256;
        Renderer.spawnShot(outPos, angles, effect);
    }

    /**
     * Picks a text id from the popup type and rotating counters, then builds the sprite parameters
     * from it. Types other than 0, 1, 3 and above 10 leave direction as the previous call set it.
     */
    private static void spawnPopup(int spawnX, int spawnY, int spawnZ, int sector, byte type) {
        int offset = 0;
        byte textId;
        if (type == 0) {
            // Type 0 cycles ids 9..12 and rises straight along angle 270.
            textId = (byte) (9 + (popupCounter & 3));
            popupCounter++;
            Renderer.toVector(angles, 270, Math.abs(random.nextInt() % 360));
        } else {
            // A type above 10 carries an offset: type 13 becomes a type-1 popup with offset 3.
            if (type > 10) {
                offset = type - 10;
                type = 1;
            }
            if (type == 1) {
                // Hit popups cycle ids 44..51 through the low three bits of hitCounter.
                textId = (byte) (44 + (hitCounter & 7));
                hitCounter++;
                Renderer.toVector(angles, 180 + Math.abs(random.nextInt() % 91), Math.abs(random.nextInt() % 360));
            } else if (type == 3) {
                // The counter is incremented before use, so consecutive calls alternate between
                // ids 59 and 60.
                popupCounter++;
                textId = (byte) (59 + (popupCounter & 1));
                Renderer.toVector(angles, 180 + Math.abs(random.nextInt() % 91), Math.abs(random.nextInt() % 360));
            } else {
                textId = 58;
            }
        }
        int[] effect = checkpoints;
        int[] outPos = effectPosition;
        outPos[0] = spawnX;
        outPos[1] = spawnY;
        outPos[2] = spawnZ;
        // The id is encoded as a negative kind, so id 44 gives -2044.
        effect[0] = -2000 - textId;
        effect[1] = sector;
        // Ids below 20 or above 57 get 50, others 100, and id 58 is then forced to 0; the next
        // value is 250 for ids below 20 and 400 otherwise.
        effect[2] = textId < 20 || textId > 57 ? 50 : 100;
        effect[3] = textId < 20 ? 250 : 400;
        effect[4] = Math.abs(random.nextInt() % 359);
        if (textId == 58) {
            effect[2] = 0;
        }
        effect[5] = Math.abs(random.nextInt() % 359);
        // Element 6 is written only for hit ids 44..51; other popups leave it as an earlier call
        // set it.
        if (textId > 43 && textId < 52) {
            effect[6] = offset;
        }
        Renderer.addSprite(outPos, angles, effect);
    }

    /**
     * Clears fixed animation and frame slots: indices 42, 35, 7 and 15 for type 1; 9, 19 and 29
     * for type 2; 9 for type 3. The same slots are cleared on models[1..3], each only when
     * modelUsed marks it loaded.
     */
    private static void clearSlots() {
        for (int i = 0; i < actorCount; i++) {
            switch (units[i].typeId) {
                case 1:
                    units[i].frameNormals[42] = null;
                    units[i].frames[42] = null;
                    units[i].frameNormals[35] = null;
                    units[i].frames[35] = null;
                    units[i].frameNormals[7] = null;
                    units[i].frames[7] = null;
                    units[i].frameNormals[15] = null;
                    units[i].frames[15] = null;
                    break;
                case 2:
                    units[i].frameNormals[9] = null;
                    units[i].frames[9] = null;
                    units[i].frameNormals[19] = null;
                    units[i].frames[19] = null;
                    units[i].frameNormals[29] = null;
                    units[i].frames[29] = null;
                    break;
                case 3:
                    units[i].frameNormals[9] = null;
                    units[i].frames[9] = null;
                    break;
            }
        }
        if (modelUsed[1]) {
            models[1].frameNormals[42] = null;
            models[1].frames[42] = null;

            models[1].frameNormals[35] = null;
            models[1].frames[35] = null;

            models[1].frameNormals[7] = null;
            models[1].frames[7] = null;

            models[1].frameNormals[15] = null;
            models[1].frames[15] = null;
        }
        if (modelUsed[2]) {
            models[2].frameNormals[9] = null;
            models[2].frames[9] = null;

            models[2].frameNormals[19] = null;
            models[2].frames[19] = null;

            models[2].frameNormals[29] = null;
            models[2].frames[29] = null;
        }
        if (modelUsed[3]) {
            models[3].frameNormals[9] = null;
            models[3].frames[9] = null;
        }
    }

    // Drops all level data, reporting progress along the way.
    public static final void releaseResources() {
        // Progress moves from 10 to 100 as groups of fields are nulled. Afterwards updateGame,
        // clearBullets, issueOrder and the spawn helpers all read nulled arrays, so they must not
        // run until the level data is assigned again.
        viewScreen = null;
        MenuView.gameLoop.setProgress(10);
        releaseFlags();
        MenuView.gameLoop.setProgress(20);
        faceOrder = null;
        heights = null;
        effectPosition = null;
        checkpoints = null;
        bounds = null;
        clipInput = null;
        scratchVertices = null;
        reciprocals = null;
        reciprocals18 = null;
        transformedVertices = null;
        cameraPosition = null;
        angles = null;
        bullets = null;
        effectQueue = null;
        aimHints = null;
        shadedPalette = null;
        MenuView.gameLoop.setProgress(30);
        exitSectors = null;
        texCoords = null;
        doorStates = null;
        doorLimits = null;
        planeNormals = null;
        connections = null;
        lightPoints = null;
        MenuView.gameLoop.setProgress(40);
        meshes = null;
        actors = null;
        MenuView.gameLoop.setProgress(50);
        models = null;
        units = null;
        MenuView.gameLoop.setProgress(60);
        // ScriptRunner.release is called here and again near the end.
        ScriptRunner.clearScript();
        MenuView.gameLoop.setProgress(70);
        textures = null;
        palettes = null;
        spritePalette = null;
        graphics = null;
        textureRects = null;
        MenuView.gameLoop.setProgress(80);
        scratchEntity = null;
        texts = null;
        MenuView.gameLoop.setProgress(90);
        ScriptRunner.clearScript();
        MenuView.gameLoop.setProgress(100);
        MenuView.gameLoop.setProgress(100);
        System.gc();
        System.gc();
    }

    private static void releaseFlags() {
        textureUsed = null;
        meshUsed = null;
        modelUsed = null;
    }

    static final void processInput() {
        // eventId is read according to GameScreen.currentLevel: a non-negative value usually indexes
        // doorStates and zeroes it, and a negative value usually marks lifts, which come in
        // groups of three where element 1 and element 2 of each group are written. Slots not
        // listed change nothing except lastEventId.
        switch (GameScreen.currentLevel) {
            case 2:
                doorStates[eventId] = 0;
                break;
            case 3:
                // In slot 3 the first event marks lifts[2]; later events clear their item.
                if (lifts[2] == 0) {
                    lifts[2] = 1;
                    break;
                }
                doorStates[eventId] = 0;
                break;
            case 4:
                if (eventId == -1) {
                    lifts[2] = 1;
                    break;
                }
                doorStates[eventId] = 0;
                break;
            case 5:
                // Slot 5 reacts only to event 18, which clears items 18 and 21 together.
                if (eventId == 18) {
                    doorStates[eventId] = 0;
                    doorStates[21] = 0;
                    break;
                }
                break;
            case 6:
                if (eventId == -1) {
                    lifts[2] = 1;
                    break;
                }
                break;
            case 8:
                if (eventId == -1) {
                    lifts[2] = 1;
                    break;
                }
                break;
            case 9:
                if (eventId == 100) {
                    switchFlags = 0;
                    break;
                }
                if (eventId < 0) {
                    // A negative event stores its magnitude, so -3 sets lifts[2] to 3.
                    lifts[2] = (byte) Math.abs(eventId);
                    break;
                }
                doorStates[eventId] = 0;
                break;
            case 10:
                // Decodes the group: eventId -2 becomes 1, and lifts[5] is set to 1. eventId
                // itself is rewritten, so lastEventId receives the decoded value.
                if (eventId < 0) {
                    eventId = (byte) Math.abs(eventId);
                    eventId = (byte) (eventId - 1);
                    lifts[eventId * 3 + 2] = 1;
                    break;
                }
                doorStates[eventId] = 0;
                break;
            case 11:
                // Events 64 and 65 each set one switch bit; item 65 is cleared only once both are
                // set, in either order.
                if (eventId > 50) {
                    if (eventId == 64) {
                        switchFlags |= 0x1;
                    }
                    if (eventId == 65) {
                        switchFlags |= 0x2;
                    }
                    if (switchFlags == 3) {
                        doorStates[65] = 0;
                    }
                    break;
                }
                // A negative event clears element 1 of its group if set and marks element 2 with
                // 1; for -1 that is lifts[1] and lifts[2].
                if (eventId < 0) {
                    eventId = (byte) Math.abs(eventId);
                    eventId = (byte) (eventId - 1);
                    if (lifts[eventId * 3 + 1] != 0) {
                        lifts[eventId * 3 + 1] = 0;
                    }
                    lifts[eventId * 3 + 2] = 1;
                    break;
                }
                // A positive event at most 50 marks element 2 of group eventId - 1 with -1, so
                // event 2 writes lifts[5].
                eventId = (byte) (eventId - 1);
                lifts[eventId * 3 + 2] = -1;
                break;
            default:
                break;
        }
        lastEventId = eventId;
    }

   /*
    * Renders the battle view in fixed point. renderFaces walks sector portals recursively, clipping
    * each portal against the four planes of the current screen bounds. For each portal that stays
    * visible it appends a five-int record to the shared bounds array: four bound values, then the
    * sector behind the portal, with boundsLength counting the ints written. renderScene clears every
    * portal's visited flag and draws each recorded sector, from the last record back to the first. It
    * then draws the sector indexed by cameraAngle, empties the list, and overlays either the weapon
    * sprite or a red flash, followed by a fade. blitSprite decodes run-length sprites into the
    * 240-wide screen buffer.
    */


	/*
	 * Walks the portals of a sector, clips each unvisited portal against the
	 * given screen bounds and recurses into the sector behind it.
	 */
	public static final void renderFaces(int[] clipBounds, int sector) {
		// Allocated per call and reused for each portal. The child call finishes with it before
		// the next iteration overwrites it, and nested calls get their own array.
		int[] nextBounds = new int[4];
		int cnt = connections[sector].portalCount;
		int[] records = bounds;
		while (--cnt >= 0) {
			byte portalId = connections[sector].portals[cnt];
			Portal portal = portals[portalId];
			short nextSector;
			// A portal already passed in this traversal is skipped. This also bounds the
			// recursion, since every descent marks its portal.
			if (portals[portalId].visited) {
				nextSector = -1;
			} else {
				Vertex[] dPrev = clipInput; // prev&spare vertex buffers
				Vertex[] dSpare = scratchVertices;
				int[] eye = cameraPosition;
				// The clipper treats consecutive entries, and the last back to the first, as
				// edges, so this 3, 1, 0, 2 order sets the polygon outline.
				dPrev[0] = portal.corners[3];
				dPrev[1] = portal.corners[1];
				dPrev[2] = portal.corners[0];
				dPrev[3] = portal.corners[2];

				// distance of the camera to the portal plane, if it lies within the portal's extent
				int dist;
				// Axis 1, 2 or 3 picks x, y or z. The distance runs from the eye to the first
				// corner along that axis, and is taken only when the eye lies within the corners'
				// extent, edges included, on both other axes. Failing that test sets a value one
				// above the threshold, forcing the clip path.
				switch (dist = portal.axis) {
				case 1:
					if (Math.max(dPrev[0].worldY, Math.max(dPrev[1].worldY, dPrev[2].worldY)) >= eye[1]
							&& Math.min(dPrev[0].worldY, Math.min(dPrev[1].worldY, dPrev[2].worldY)) <= eye[1]
							&& Math.max(dPrev[0].worldZ, Math.max(dPrev[1].worldZ, dPrev[2].worldZ)) >= eye[2]
							&& Math.min(dPrev[0].worldZ, Math.min(dPrev[1].worldZ, dPrev[2].worldZ)) <= eye[2]) {
						dist = Math.abs(eye[dist - 1] - dPrev[0].worldX);
						break;
					}
					dist = 9830401;
					break;
				case 2:
					if (Math.max(dPrev[0].worldX, Math.max(dPrev[1].worldX, dPrev[2].worldX)) >= eye[0]
							&& Math.min(dPrev[0].worldX, Math.min(dPrev[1].worldX, dPrev[2].worldX)) <= eye[0]
							&& Math.max(dPrev[0].worldZ, Math.max(dPrev[1].worldZ, dPrev[2].worldZ)) >= eye[2]
							&& Math.min(dPrev[0].worldZ, Math.min(dPrev[1].worldZ, dPrev[2].worldZ)) <= eye[2]) {
						dist = Math.abs(eye[dist - 1] - dPrev[0].worldY);
						break;
					}
					dist = 9830401;
					break;
				case 3:
					if (Math.max(dPrev[0].worldY, Math.max(dPrev[1].worldY, dPrev[2].worldY)) >= eye[1]
							&& Math.min(dPrev[0].worldY, Math.min(dPrev[1].worldY, dPrev[2].worldY)) <= eye[1]
							&& Math.max(dPrev[0].worldX, Math.max(dPrev[1].worldX, dPrev[2].worldX)) >= eye[0]
							&& Math.min(dPrev[0].worldX, Math.min(dPrev[1].worldX, dPrev[2].worldX)) <= eye[0]) {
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
					portal.visited = true;

					records[boundsLength] = clipBounds[0];
					records[boundsLength + 1] = clipBounds[1];
					records[boundsLength + 2] = clipBounds[2];
					records[boundsLength + 3] = clipBounds[3];

					// The record's sector is whichever side of the portal is not the current
					// sector.
					if (portal.sectorA == sector) {
						records[boundsLength + 4] = portal.sectorB;
						boundsLength = boundsLength + 5;
						nextSector = portal.sectorB;
					} else {
						records[boundsLength + 4] = portal.sectorA;
						boundsLength = boundsLength + 5;
						nextSector = portal.sectorA;
					}
				} else {
					for (int i = 3; i >= 0; i--) {
						Renderer.transform(dPrev[i]);
					}

					int focal = focalLength;
					int[] recip = reciprocals18;
					int[] next = nextIndices;
					int count = 4;
					int outCount = 0;
					int plane = clipBounds[2];

					// clip against the first side plane
					for (int i = 0; i < count; i++) {
						Vertex from = dPrev[i];
						Vertex to = dPrev[next[i + 36]];
						// Signed distance of each endpoint from the plane built from x against
						// focalLength and z against clipBounds[2]. A non-negative value is kept, and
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
							out.texU = from.texU;
							out.texV = from.texV;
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
							out.texU = (short) (from.texU * wFrom + to.texU * wTo >> 18);
							out.texV = (short) (from.texV * wFrom + to.texV * wTo >> 18);
							outCount++;
						}
					}
					// An empty polygon after any plane means the portal is out of view, and
					// nothing is recorded.
					count = outCount;
					if (count == 0) {
						nextSector = -1;
					} else {
						outCount = 0;
						// The remaining passes use clipBounds[3] with -focal on x, then clipBounds[1]
						// with focal on y, then clipBounds[0] with -focal on y.
						plane = clipBounds[3];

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
								out.texU = from.texU;
								out.texV = from.texV;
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
								out.texU = (short) (from.texU * wFrom + to.texU * wTo >> 18);
								out.texV = (short) (from.texV * wFrom + to.texV * wTo >> 18);
								outCount++;
							}
						}
						count = outCount;
						if (count == 0) {
							nextSector = -1;
						} else {
							outCount = 0;
							plane = clipBounds[1];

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
									out.texU = from.texU;
									out.texV = from.texV;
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
									out.texU = (short) (from.texU * wFrom + to.texU * wTo >> 18);
									out.texV = (short) (from.texV * wFrom + to.texV * wTo >> 18);
									outCount++;
								}
							}
							count = outCount;
							if (count == 0) {
								nextSector = -1;
							} else {
								outCount = 0;
								plane = clipBounds[0];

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
										out.texU = from.texU;
										out.texV = from.texV;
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
										out.texU = (short) (from.texU * wFrom + to.texU * wTo >> 18);
										out.texV = (short) (from.texV * wFrom + to.texV * wTo >> 18);
										outCount++;
									}
								}
								count = outCount;
								if (count == 0) {
									nextSector = -1;
								} else {
									// Projection runs only after all four clips, so only points on
									// the kept side of every plane reach it.
									for (int i = count - 1; i >= 0; i--) {
										Renderer.project(dPrev[i]);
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
									records[boundsLength] = 126 - minZ;
									// Vertical bounds go in slots 0 and 1 and horizontal bounds in
									// 2 and 3, the slots the child's clip passes read. For
									// example, screenX from 100 to 150 gives 21 and 31.
									records[boundsLength + 1] = maxZ - 126 + 1;
									records[boundsLength + 2] = 120 - minY + 1;
									records[boundsLength + 3] = maxY - 120 + 1;

									if (portal.sectorA == sector) {
										records[boundsLength + 4] = portal.sectorB;
										boundsLength = boundsLength + 5;
										portal.visited = true;
										nextSector = portal.sectorB;
									} else {
										records[boundsLength + 4] = portal.sectorA;
										boundsLength = boundsLength + 5;
										portal.visited = true;
										nextSector = portal.sectorA;
									}
								}
							}
						}
					}
				}
			}

			if (nextSector >= 0) {

				// For a destination sector flagged 1 or negative, its first two portals are marked
				// visited, so the traversal never passes through them.
				if ((doorStates[nextSector] == 1) || (doorStates[nextSector] < 0)) {

					(portals[connections[nextSector].portals[0]]).visited = true;
					(portals[connections[nextSector].portals[1]]).visited = true;
				}

				// The last record is always the one just appended here, because the recursion
				// below has not yet run.
				int last = boundsLength - 5;
				nextBounds[0] = records[last];
				nextBounds[1] = records[last + 1];
				nextBounds[2] = records[last + 2];
				nextBounds[3] = records[last + 3];

				// A sector value of 999 is rewritten to -1 and not descended into.
				if (records[last + 4] == 999) {
					records[last + 4] = -1;
					continue;
				}
				renderFaces(nextBounds, nextSector);
			}
		}
	}

	public static final void renderScene(int[] records) {
		// Five planes for renderRoom. The four side rows take their third component from each
		// record, in the slot order renderFaces writes.
		int planes[][] = {{0, 0, 1 // top
				}, {0, -focalLength, 0 // left side
				}, {0, focalLength, 0 // right side
				}, {focalLength, 0, 0 // front
				}, {-focalLength, 0, 0 // back
		}};

		// Clears every visited flag so the next renderFaces traversal starts fresh.
		int cnt = portals.length;
		while (--cnt >= 0) {
			portals[cnt].visited = false;
		}

		// Records run from last appended to first, so later-found sectors are drawn before earlier
		// ones.
		for (cnt = boundsLength - 5; cnt >= 0; cnt -= 5) {
			planes[1][2] = records[cnt];
			planes[2][2] = records[cnt + 1];
			planes[3][2] = records[cnt + 2];
			planes[4][2] = records[cnt + 3];

			renderRoom((records[cnt + 4]),
					planes);
		}

		// draw the camera's own sector
		renderRoom(cameraAngle, screenPlanes);

		boundsLength = 0;

		if (!ScriptRunner.running && !units[0].dead) {
			// With a partner or a camera slot set, the flash branch runs instead of the weapon.
			if (units[0].partner == -1 && cameraSlot == -1) {
				// weapon overlay
				int frame = currentWeapon;
				// weaponPositions holds an x, y pair per currentWeapon, shifted by shakeX and shakeY;
				// state 0 draws no weapon.
				short baseX = weaponPositions[currentWeapon << 1];
				short baseY = weaponPositions[(currentWeapon << 1) + 1];
				int weaponX = baseX + shakeX;
				int weaponY = baseY + shakeY;
				if (currentWeapon != 0) {
					// States 1, 2 and 3 swap in frame 5, a rockets entry or frame 7. Each falls
					// back to the state's own frame when that frame has no data.
					if (currentWeapon == 1 && reloadTimer != 0) {
						frame = 5;
						if (frameImages[5] == null) {
							frame = currentWeapon;
						}
					}
					if (currentWeapon == 2) {
						frame = colorIndices[fireCooldown];
						if (frameImages[frame] == null) {
							frame = currentWeapon;
						}
					}
					if (currentWeapon == 3 && reloadTimer != 0) {
						frame = 7;
						if (frameImages[7] == null) {
							frame = currentWeapon;
						}
					}
					if (currentWeapon == 6) {
						frame += frameOffsets[fireCooldown];
						weaponX = framePositions[fireCooldown << 1];
						weaponY = framePositions[(fireCooldown << 1) + 1];
					}
					int top;
					// During recoil, top is abs(4 - recoil) * 64, e.g. 192 at recoil 1 and 0 at
					// recoil 4.
					if (weaponLowerFrame > 0) {
						top = Math.abs(4 - weaponLowerFrame) << 6;
					} else {
						top = weaponY - (bobHeight << 2);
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
					int spriteX = weaponX + (13 + (Renderer.cosTable[cosIndex] * 12 >> 16));
					int spriteY = top - (13 + (Renderer.sinTable[sinIndex] * 12 >> 16));
					// Both values are clamped to 0..256, the fraction range blitSprite maps across
					// the screen.
					if (spriteX < 0) {
						spriteX = 0;
					}
					if (spriteX > 256) {
						spriteX = 256;
					}
					if (spriteY < 0) {
						spriteY = 0;
					}
					if (spriteY > 256) {
						spriteY = 256;
					}
					// Flash frames 10 and 11 are drawn first at per-reloadTimer offsets, clamped at
					// 0, so the weapon frame covers them.
					if (frame == 5) {
						int ix;
						if ((ix = spriteX - reloadOffsets1[reloadTimer << 1]) < 0) {
							ix = 0;
						}
						int iy;
						if ((iy = spriteY - reloadOffsets1[(reloadTimer << 1) + 1]) < 0) {
							iy = 0;
						}
						blitSprite(viewScreen, 10, ix, iy);
					}
					if (frame == 7) {
						int ix;
						if ((ix = spriteX - reloadOffsets3[reloadTimer << 1]) < 0) {
							ix = 0;
						}
						int iy;
						if ((iy = spriteY - reloadOffsets3[(reloadTimer << 1) + 1]) < 0) {
							iy = 0;
						}
						blitSprite(viewScreen, 11, ix, iy);
					}
					blitSprite(viewScreen, frame, spriteX, spriteY);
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
			if (units[0].dead) {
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

		int vw = frameSizes[frame][0];
		int vh = frameSizes[frame][1];
		int origW = vw;
		// x and y are 0..256 fractions. For width 80 and x 128, vx is 80; x 256 gives 240 - width.
		// y 0 gives row 250, and larger y lifts the sprite by y * height / 256.
		int vy = 252 - (y * vh >> 8) - 2;
		int vx;
		drawX = (short) (vx = x * (240 - vw) >> 8);
		drawY = (short) vy;

		if (vx < 240 && vx + vw >= 0 && vy < 252 && vy + vh >= 0) {
			// shadedPalette must hold at least as many entries as this frame's palette.
			int[] palette = framePalettes[frame];
			byte[] symbols = frameImages[frame];
			int[] shaded = shadedPalette;

			// sprite shading
			short brightness;
			// Palette channels are scaled by light / 256, with a floor of 30, keeping the top
			// byte; light 128 halves each channel.
			if ((brightness = units[0].light) < 30) {
				brightness = 30;
			}

			int length = palette.length;
			for (int cnt = 0; cnt < length; cnt++) {
				int colour = palette[cnt];
				shaded[cnt] = (colour & ~0xffffff) + ((colour >> 16 & 0xff) * brightness >> 8 << 16)
						+ ((colour >> 8 & 0xff) * brightness >> 8 << 8) + ((colour & 0xff) * brightness >> 8);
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
			int runLength = 0;
			int symbol = 0;
			int pos = vx + vy * 240;
			for (int dy = startY; dy < vh; dy++) {
				for (int dx = startX; dx < vw; dx++) {
					if (runLength == 0) {
						byte code;
						// A non-negative byte is one pixel's palette index. A negative byte -n
						// starts a run whose colour, in the next byte, covers n + 1 pixels, so -3
						// then 5 draws four pixels of colour 5.
						if ((code = symbols[ofs]) < 0) {
							// negative code: run length, colour follows
							runLength = -code;
							ofs++;
						}
						symbol = shaded[symbols[ofs]];
						ofs++;
						// Colour 0 is transparent: the run is skipped by moving pos and dx instead
						// of drawing.
						if (symbol == 0 && runLength > 0) {
							// A transparent run passing the row end carries its rest to the next
							// row. With origW 10, dx 7 and code -5 (six pixels), three are skipped
							// here and runLength becomes 3.
							if (dx + runLength >= origW) {
								runLength = runLength - (origW - dx) + 1;
								pos += origW - dx;
								break;
							}
							pos += runLength + 1;
							dx += runLength;
							runLength = 0;
							continue;
						}
					} else {
						// The carried transparent remainder is skipped in one step when it fits in
						// this row.
						if (symbol == 0 && runLength > 0 && dx + runLength <= origW) {
							pos += runLength;
							dx += runLength - 1;
							runLength = 0;
							continue;
						}
						runLength--;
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

   /*
    * Renders one room of the 3D scene onto the Canvas. It first transforms, clips and fan-draws the
    * room's own textured faces. It then gathers every actor, entity, item and object standing in that
    * room, sorts them by Manhattan distance to the camera and draws each model face by face. The
    * scene data lives in static fields shared with Renderer, Rasterizer and Actor2, including the
    * scratch triangle and clip buffers, the transformed-vertex buffer and the sort arrays, so calls
    * must not overlap. The caller's clip planes are clamped in place, then used both to clip faces
    * and to reject whole entity models whose bounds fall outside them.
    */


   /**
    * Planes row 0 is tested against depth, rows 1 and 2 against y and z, rows 3 and 4 against x
    * and z, as the bound tests below show.
    */
   private static final void renderRoom(int room, int[][] planes) {
      // The z parts of planes 1 and 2 are capped at 126 and of plane 3 at 120; the writes go into
      // the caller's array, so they outlast the call.
      if(planes[1][2] > 126) {
         planes[1][2] = 126;
      }

      if(planes[2][2] > 126) {
         planes[2][2] = 126;
      }

      if(planes[3][2] > 120) {
         planes[3][2] = 120;
      }

      // room geometry: 7 shorts per face (3 vertex indices, 3 texture coordinate indices, light/texture)
      short[] tileVertices = connections[room].vertices;
      short[] tileFaces = connections[room].faces;
      // faceEnd counts shorts, not faces: with faceCount 10 the loop visits face = 0, 7, ..., 63.
      int faceEnd = connections[room].faceCount * 7;
      Vertex[] triangle = clipInput;
      Vertex[] clipped = scratchVertices;
      Vertex v0 = triangle[0];
      Vertex v1 = triangle[1];
      Vertex v2 = triangle[2];
      Vertex first = clipped[0];
      // Fills transformedVertices with the room's vertices in camera space; the face loop reads
      // them through projected.
      Renderer.transformVertices(tileVertices, connections[room].vertexCount);
      int[] projected = transformedVertices;
      // Only the integer parts of the light position are compared with raw tile vertex
      // coordinates.
      int lightCellX = lightX >> 16;
      int lightCellY = lightY >> 16;

      for(int face = 0; face < faceEnd; face += 7) {
         // Each vertex index is the offset of its x in projected; the tex entries likewise point
         // at a u, v pair in texCoords.
         short index0 = tileFaces[face];
         v0.x = projected[index0];
         int next0 = index0 + 1;
         v0.y = projected[next0];
         next0++;
         v0.z = projected[next0];
         short index1 = tileFaces[face + 1];
         v1.x = projected[index1];
         int next1 = index1 + 1;
         v1.y = projected[next1];
         next1++;
         v1.z = projected[next1];
         short index2 = tileFaces[face + 2];
         v2.x = projected[index2];
         int next2 = index2 + 1;
         v2.y = projected[next2];
         next2++;
         v2.z = projected[next2];
         short tex0 = tileFaces[face + 3];
         v0.texU = texCoords[tex0];
         v0.texV = texCoords[tex0 + 1];
         short tex1 = tileFaces[face + 4];
         v1.texU = texCoords[tex1];
         v1.texV = texCoords[tex1 + 1];
         short tex2 = tileFaces[face + 5];
         v2.texU = texCoords[tex2];
         v2.texV = texCoords[tex2 + 1];
         int vertexCount;
         // clipPolygon writes the clipped polygon into clipped and returns its vertex count; zero
         // means the triangle lies wholly outside the planes, and lighting is skipped.
         if((vertexCount = Portal.clipPolygon(clipped, triangle, planes)) > 0) {
            // The seventh short packs light in bits 8 to 15 and texture in bits 0 to 7: 0x2A05
            // gives light 42 and texture 5.
            lightLevel = tileFaces[face + 6] >> 8 & 0xff;
            if(shotFired) {
               // Distance is taken from the face's first vertex in raw room coordinates, not the
               // transformed ones.
               int dx = lightCellX - tileVertices[tileFaces[face]];
               int dy = lightCellY - tileVertices[tileFaces[face] + 1];
               int baseLight = lightLevel;
               int distance;
               // The long product equals (dx*dx + dy*dy) >> 12: dx = 640, dy = 0 gives 409600 >>
               // 12 = 100, so 155 is added to the base light before the cap at 255; at 255 or more
               // nothing is added.
               if((distance = (int)(65536L * (dx * dx + dy * dy) >> 28)) > 255) {
                  distance = 255;
               }

               int light;
               if((light = baseLight + (255 - distance)) > 255) {
                  light = 255;
               }

               lightLevel = light;
            }

            // In stage 4 the face light is adjusted further from entities 0 and 13 through
            // computeShade.
            if(GameScreen.currentLevel == 4) {
               lightLevel = computeShade(tileVertices, tileFaces, face, lightLevel, actors[0]);
               lightLevel = computeShade(tileVertices, tileFaces, face, lightLevel, actors[13]);
            }
         }

         // Fan-triangulates the clipped polygon around clipped[0], drawing n - 2 triangles; for n
         // = 5 the two decrements leave 3 and the loop draws (0,3,4), (0,2,3) and (0,1,2).
         if(vertexCount-- > 0) {
            currentTexture = tileFaces[face + 6] & 0xff;
            vertexCount--;

            while(--vertexCount >= 0) {
               Rasterizer.drawShadedTriangle(first, clipped[vertexCount + 1], clipped[vertexCount + 2]);
            }
         }
      }

      // collect everything in this room, keyed by distance to the camera
      int[] indices = effectPosition;
      int[] keys = checkpoints;
      int camX = cameraPosition[0];
      int camY = cameraPosition[1];
      int camZ = cameraPosition[2];
      // Tags mark the kind by range: actors keep their own number, entities add entityBase, effects
      // add entityBase + spriteCount, objects add that plus 15.
      int entityBase = entityIndexBase;
      int count = 0;
      int[][] effectList = effectQueue;
      int[][] objectList = bullets;
      int effectsSeen = 0;
      int effectSlot = 0;
      // Actor 0 joins the sort only when dead; otherwise the scan stops at actor 1.
      int firstActor = 1;
      if(units[0].dead) {
         firstActor = 0;
      }

      for(int actorIndex = actorCount - 1; actorIndex >= firstActor; actorIndex--) {
         Actor actor;
         // An actor is collected when it is visible and its kind, the room it stands in, equals
         // this room number.
         if((actor = units[actorIndex]).visible && room == actor.kind) {
            indices[count] = actorIndex;
            // Keys are Manhattan distances: offsets 3, -4 and 0 from the camera give key 7.
            keys[count] = Math.abs(actor.x - camX) + Math.abs(actor.y - camY) + Math.abs(actor.z - camZ);
            count++;
         }
      }

      for(int entityIndex = 0; entityIndex < spriteCount; entityIndex++) {
         Entity entity;
         if((entity = actors[entityIndex]).active && entity.tileIndex == room) {
            indices[count] = entityIndex + entityBase;
            keys[count] = Math.abs(entity.x - camX) + Math.abs(entity.y - camY) + Math.abs(entity.z - camZ);
            count++;
         }
      }

      int effectBase = entityBase + spriteCount;

      // Slots with column 4 equal to zero are empty and skipped without counting; effectCount must
      // equal the occupied slots, or the scan runs past the table.
      while(effectsSeen < effectCount) {
         if(effectList[effectSlot][4] == 0) {
            effectSlot++;
            continue;
         }

         // Column 5 holds the effect's room and columns 0 to 2 its position.
         if(effectList[effectSlot][5] == room) {
            indices[count] = effectSlot + effectBase;
            keys[count] = Math.abs(effectList[effectSlot][0] - camX) + Math.abs(effectList[effectSlot][1] - camY) + Math.abs(effectList[effectSlot][2] - camZ);
            count++;
         }

         effectsSeen++;
         effectSlot++;
      }

      // Objects start 15 tags after the first effect tag, so effect slot numbers must stay below
      // 15 to keep the two ranges apart.
      int objectBase = effectBase + 15;
      int objectsSeen = 0;
      int objectSlot = 0;

      while(objectsSeen < bulletCount) {
         // Column 6 zero marks an empty object slot and column 7 holds the room; bulletCount must
         // equal the occupied slots, as with effects.
         if(objectList[objectSlot][6] == 0) {
            objectSlot++;
            continue;
         }

         if(objectList[objectSlot][7] == room) {
            indices[count] = objectSlot + objectBase;
            keys[count] = Math.abs(objectList[objectSlot][0] - camX) + Math.abs(objectList[objectSlot][1] - camY) + Math.abs(objectList[objectSlot][2] - camZ);
            count++;
         }

         objectsSeen++;
         objectSlot++;
      }

      // Sorts keys over slots 0 to count - 1 with indices carried along; with count 0 the range is
      // empty and nothing is drawn.
      Renderer.sort(keys, indices, 0, count - 1);
      int[][] effectTable = effectQueue;
      int[][] objectTable = bullets;
      int[][] spriteTable = effectFrames;
      Entity[] entityList = actors;
      int[] transformed = transformedVertices;
      Vertex[] corners = clipInput;
      Vertex[] polygon = scratchVertices;
      Vertex c0 = corners[0];
      Vertex c1 = corners[1];
      Vertex c2 = corners[2];
      Vertex start = polygon[0];
      int[] sorted = effectPosition;
      int[] order = faceOrder;
      int entityStart = entityIndexBase;
      int effectStart = effectIndexBase;
      int objectStart = bulletIndexBase;
      // Camera sines and cosines carry 16 fraction bits, as the >> 16 shifts show, and rotate face
      // normals into camera space below.
      int yawCos = Renderer.sinTable[camAngleX];
      int yawSin = Renderer.cosTable[camAngleX];
      int pitchCos = Renderer.sinTable[pitch];
      int pitchSin = Renderer.cosTable[pitch];

      // draw back to front
      for(int slot = count - 1; slot >= 0; slot--) {
         int index;
         short[] faces;
         int faceCount;
         boolean cull;
         int actorModel;
         boolean shaded;
         // Tags are decoded from the highest range down, which relies on effectIndexBase and
         // bulletIndexBase matching the offsets used when collecting.
         if(sorted[slot] >= objectStart) {
            index = sorted[slot] - objectStart;
            // Column 9 picks the drawing: -2019 to -2000 is sprite 0 to 19, lower values a model
            // numbered -v - 2000, above 1 a span fill, otherwise model 56 + v.
            if(objectTable[index][9] <= -2000) {
               if(objectTable[index][9] > -2020) {
                  Rasterizer.drawTexturedPoly(-objectTable[index][9] - 2000, objectTable[index][0], objectTable[index][1], objectTable[index][2], planes);
                  continue;
               }

               Entity model;
               (model = scratchEntity).type = (byte)(-objectTable[index][9] - 2000);
               // Model numbers above 58 drop by 49: column 9 of -2060 gives 60 and then model 11.
               if(model.type > 58) {
                  model.type -= 49;
               }

               model.faces = meshes[model.type].faces;
               model.vertices = meshes[model.type].vertices;
               faces = model.faces;
               faceCount = meshes[model.type].faces.length >> 4;
               model.x = objectTable[index][0];
               model.y = objectTable[index][1];
               model.z = objectTable[index][2];
               // Model 58 always draws with rotationX 0.
               model.rotationX = model.type == 58 ? 0 : objectTable[index][11];
               model.yaw = objectTable[index][10];
               Renderer.transformEntity(model, 0);
               cull = true;
               actorModel = 0;
               shaded = false;
            } else {
               if(objectTable[index][9] > 1) {
                  Rasterizer.drawColourSquare(objectTable[index], planes);
                  continue;
               }

               Entity model;
               (model = scratchEntity).type = (byte)(56 + objectTable[index][9]);
               model.faces = meshes[model.type].faces;
               model.vertices = meshes[model.type].vertices;
               faces = model.faces;
               faceCount = meshes[model.type].faces.length >> 4;
               model.x = objectTable[index][0];
               model.y = objectTable[index][1];
               model.z = objectTable[index][2];
               // Column 11 packs two angles in its high and low halves, each taken as 359 minus
               // the value: 0x005A002D gives rotationX 269 and yaw 314.
               model.rotationX = 359 - (objectTable[index][11] >> 16);
               model.yaw = 359 - (objectTable[index][11] & 0xffff);
               Renderer.transformRotatedEntity(model);
               actorModel = 0;
               // Only model 56, from column 9 equal to 0, is drawn without back-face culling.
               if(objectTable[index][9] == 0) {
                  cull = false;
               } else {
                  cull = true;
               }

               shaded = false;
            }
         } else {
            if(sorted[slot] >= effectStart) {
               int effect = sorted[slot] - effectStart;
               // Effects are flat sprites picked by type and by column 4 minus one, drawn at once
               // without the face pass.
               Rasterizer.drawTexturedPoly(spriteTable[effectTable[effect][3]][effectTable[effect][4] - 1], effectTable[effect][0], effectTable[effect][1], effectTable[effect][2], planes);
               continue;
            }

            if(sorted[slot] >= entityStart) {
               index = sorted[slot] - entityStart;
               Entity entity;
               shaded = (entity = entityList[index]).shaded;
               faces = entity.faces;
               // Face arrays hold 16 shorts per face, so 320 shorts give 20 faces.
               faceCount = entity.faces.length >> 4;
               boolean outside;
               // Models 40 to 43 skip the bounds test and are always transformed.
               if(entity.type <= 39 || entity.type >= 44) {
                  // skip models whose bounds lie outside the view planes
                  Mesh model = meshes[entity.type];
                  // The camera-relative offset is rotated by yaw, then by pitch, with long
                  // products in 16.16 fixed point, and shifted down again to whole units for the
                  // plane tests.
                  int rotatedX = (int)((long)(cameraPosition[0] - entity.x) * Renderer.sinTable[camAngleX] - (long)(cameraPosition[1] - entity.y) * Renderer.cosTable[camAngleX] >> 16);
                  int rotatedY = (int)((long)(cameraPosition[0] - entity.x) * Renderer.cosTable[camAngleX] + (long)(cameraPosition[1] - entity.y) * Renderer.sinTable[camAngleX] >> 16);
                  int depth = (int)((long)(cameraPosition[2] - entity.z) * Renderer.sinTable[pitch] - (long)rotatedY * Renderer.cosTable[pitch] >> 16);
                  int height = (int)((long)(cameraPosition[2] - entity.z) * Renderer.cosTable[pitch] + (long)rotatedY * Renderer.sinTable[pitch] >> 16);
                  int viewX = rotatedX >> 16;
                  int viewY = height >> 16;
                  int viewZ;
                  // The entity is rejected when its depth lies on the wrong side of plane 0, or
                  // its centre lies more than boundY outside plane 1 or 2, or more than boundX
                  // outside plane 3 or 4.
                  if((long)(viewZ = depth >> 16) * planes[0][2] <= 0L
                        || (long)viewY * planes[1][1] + (long)viewZ * planes[1][2] <= -model.boundY
                        || (long)viewY * planes[2][1] + (long)viewZ * planes[2][2] <= -model.boundY
                        || (long)viewX * planes[3][0] + (long)viewZ * planes[3][2] <= -model.boundX
                        || (long)viewX * planes[4][0] + (long)viewZ * planes[4][2] <= -model.boundX) {
                     outside = true;
                  } else {
                     outside = false;
                  }
               } else {
                  outside = false;
               }

               if(outside) {
                  continue;
               }

               Renderer.transformEntity(entity, 0);
               // Entity light starts from its own brightness; distance lighting uses the integer
               // part of the 16.16 offset, with the same falloff and cap at 255 as room faces.
               lightLevel = entity.brightness;
               if(shotFired) {
                  int dx = lightX - entity.x >> 16;
                  int dy = lightY - entity.y >> 16;
                  int distance;
                  if((distance = (int)(65536L * (dx * dx + dy * dy) >> 28)) > 255) {
                     distance = 255;
                  }

                  if((lightLevel += 255 - distance) > 255) {
                     lightLevel = 255;
                  }
               }

               cull = entity.cullBackFaces;
               actorModel = 0;
            } else {
               index = sorted[slot];
               // Actors draw from their faces; typeId 0 borrows the face count of model 1.
               faces = units[index].faces;
               if(units[index].typeId != 0) {
                  faceCount = models[units[index].typeId].faceCount;
               } else {
                  faceCount = models[1].faceCount;
               }

               Renderer.transformActor(units[index]);
               // The weapon is attached only for living, armed actors with typeId below 3 and a
               // nonzero weapon.
               if(!units[index].dead && units[index].typeId < 3 && units[index].armed && units[index].weapon != 0) {
                  // attach the held weapon model to the actor's faces
                  Entity weapon = scratchEntity;
                  Actor actor = units[index];
                  // Types 0 and 1 read pairs from the weaponOffsets1..4 tables at frame step times
                  // two: the first value pushes along the facing direction through -sin and -cos,
                  // the second gives height in whole units shifted to 16.16. Mode 1 uses frames 0
                  // to 7, modes 2 to 4 frames 8 to 15 plus a fixed sideways shift.
                  if(actor.typeId < 2) {
                     switch(actor.weapon) {
                     case 1:
                        if(actor.frame < 8) {
                           weapon.x = actor.x + weaponOffsets1[actor.frame << 1] * -Renderer.cosTable[actor.direction];
                           weapon.y = actor.y + weaponOffsets1[actor.frame << 1] * -Renderer.sinTable[actor.direction];
                           weapon.z = actor.z + (weaponOffsets1[(actor.frame << 1) + 1] << 16) - Renderer.heightTable[actor.typeId];
                        }
                        break;
                     case 2: {
                        int step;
                        if((step = actor.frame - 8) >= 0 && step <= 7) {
                           int offset = step << 1;
                           weapon.x = actor.x + weaponOffsets2[offset] * -Renderer.cosTable[actor.direction] + -26 * Renderer.sinTable[actor.direction];
                           weapon.y = actor.y + weaponOffsets2[offset] * -Renderer.sinTable[actor.direction] + -26 * -Renderer.cosTable[actor.direction];
                           weapon.z = actor.z + (weaponOffsets2[offset + 1] << 16) - Renderer.heightTable[actor.typeId];
                        }
                        break;
                     }
                     case 3: {
                        int step;
                        if((step = actor.frame - 8) >= 0 && step <= 7) {
                           int offset = step << 1;
                           weapon.x = actor.x + weaponOffsets3[offset] * -Renderer.cosTable[actor.direction] + -26 * Renderer.sinTable[actor.direction];
                           weapon.y = actor.y + weaponOffsets3[offset] * -Renderer.sinTable[actor.direction] + -26 * -Renderer.cosTable[actor.direction];
                           weapon.z = actor.z + (weaponOffsets3[offset + 1] << 16) - Renderer.heightTable[actor.typeId];
                        }
                        break;
                     }
                     case 4: {
                        int step;
                        if((step = actor.frame - 8) >= 0 && step <= 7) {
                           int offset = step << 1;
                           weapon.x = actor.x + weaponOffsets4[offset] * -Renderer.cosTable[actor.direction] + -37 * Renderer.sinTable[actor.direction];
                           weapon.y = actor.y + weaponOffsets4[offset] * -Renderer.sinTable[actor.direction] + -37 * -Renderer.cosTable[actor.direction];
                           weapon.z = actor.z + 11927552 - Renderer.heightTable[actor.typeId];
                        }
                        break;
                     }
                     default:
                        break;
                     }
                  } else if(actor.typeId == 2) {
                     switch(actor.weapon) {
                     case 1: {
                        int step;
                        if((step = actor.frame - 10) >= 0 && step <= 9) {
                           weapon.x = actor.x + heavyWeaponOffsets1[step << 1] * -Renderer.cosTable[actor.direction] + heavyWeaponOffsets1[(step << 1) + 1] * Renderer.sinTable[actor.direction];
                           weapon.y = actor.y + heavyWeaponOffsets1[step << 1] * -Renderer.sinTable[actor.direction] + heavyWeaponOffsets1[(step << 1) + 1] * -Renderer.cosTable[actor.direction];
                           weapon.z = actor.z + 11599872 - Renderer.heightTable[actor.typeId];
                        }
                        break;
                     }
                     case 2: {
                        int step;
                        if((step = actor.frame - 20) >= 0 && step <= 20) {
                           int offset = step << 1;
                           weapon.x = actor.x + heavyWeaponOffsets2[offset] * -Renderer.cosTable[actor.direction] + heavyWeaponOffsets2[offset + 1] * Renderer.sinTable[actor.direction];
                           weapon.y = actor.y + heavyWeaponOffsets2[offset] * -Renderer.sinTable[actor.direction] + heavyWeaponOffsets2[offset + 1] * -Renderer.cosTable[actor.direction];
                           weapon.z = actor.z + 11796480 - Renderer.heightTable[actor.typeId];
                        }
                        break;
                     }
                     case 3: {
                        int step;
                        if((step = actor.frame - 20) >= 0 && step <= 20) {
                           int offset = step << 1;
                           weapon.x = actor.x + heavyWeaponOffsets3[offset] * -Renderer.cosTable[actor.direction] + heavyWeaponOffsets3[offset + 1] * Renderer.sinTable[actor.direction];
                           weapon.y = actor.y + heavyWeaponOffsets3[offset] * -Renderer.sinTable[actor.direction] + heavyWeaponOffsets3[offset + 1] * -Renderer.cosTable[actor.direction];
                           weapon.z = actor.z + 11337728 - Renderer.heightTable[actor.typeId];
                        }
                        break;
                     }
                     case 4: {
                        int step;
                        int offset;
                        if((step = actor.frame - 20) >= 0 && step <= 20 && (offset = step << 1) < 10) {
                           weapon.x = actor.x + heavyWeaponOffsets4[offset] * -Renderer.cosTable[actor.direction] + -26 * Renderer.sinTable[actor.direction];
                           weapon.y = actor.y + heavyWeaponOffsets4[offset] * -Renderer.sinTable[actor.direction] + -26 * -Renderer.cosTable[actor.direction];
                           weapon.z = actor.z + 11927552 - Renderer.heightTable[actor.typeId];
                        }
                        break;
                     }
                     default:
                        break;
                     }
                  }

                  // When the frame is outside a mode's range, the position keeps whatever
                  // scratchEntity last held; only rotation, model and faces are always refreshed.
                  weapon.rotationX = 0;
                  weapon.yaw = 359 - units[index].direction;
                  // Modes 1 to 4 select weapon models 52 to 55.
                  weapon.type = (byte)(units[index].weapon + 51);
                  byte type;
                  if((type = units[index].typeId) == 0) {
                     type = 1;
                  }

                  weapon.faces = meshes[weapon.type].faces;
                  weapon.vertices = meshes[weapon.type].vertices;
                  // The weapon's vertices are transformed after the actor's own, starting at the
                  // actor's vertex count, so its face indices shift by three slots per vertex: 40
                  // actor vertices give a shift of 120.
                  Renderer.transformEntity(weapon, models[type].vertexCount);
                  int weaponFaces = weapon.faces.length >> 4;
                  // Weapon faces are appended to faces right after the actor's faceCount
                  // faces, so faces needs room for both; faceCount then covers the weapon too.
                  int target = faceCount << 4;
                  short source = 0;
                  short vertexOffset = (short)(models[type].vertexCount * 3);

                  for(int copied = 0; copied < weaponFaces; copied++) {
                     System.arraycopy(weapon.faces, source, faces, target, 16);
                     faces[target] += vertexOffset;
                     faces[target + 1] += vertexOffset;
                     faces[target + 2] += vertexOffset;
                     target += 16;
                     source += 16;
                  }

                  faceCount += weaponFaces;
               }

               shaded = false;
               // actorModel marks an actor draw for the face sort, texture choice and marker step
               // below.
               actorModel = 1;
               cull = true;
            }
         }

         // Actor draws sort only faceCount faces, since faces may be longer; other models sort
         // their whole face array.
         if(actorModel != 0) {
            Renderer.sortFaces(faces, transformed, faceCount);
         } else {
            // For non-actor models, textures below 6 are shifted by column 12 of the object row at
            // index, minus one.
            if((currentTexture = faces[9]) < 6) {
               currentTexture += objectTable[index][12] - 1;
            }

            Renderer.sortAllFaces(faces, transformed);
         }

         // 16 shorts per face: 3 vertex indices, 6 texture coordinates, texture, ..., normal at 13..15
         for(int faceSlot = faceCount - 1; faceSlot >= 0; faceSlot--) {
            int offset = order[faceSlot] << 4;
            short base;
            // Culling rotates the face normal in place by yaw and then pitch, so the stored normal
            // is overwritten each time; the z step must read slot 14 after the yaw rotation writes
            // it and before the pitch rotation replaces it.
            if(cull) {
               short normalX = faces[offset + 13];
               short normalY = faces[offset + 14];
               short normalZ = faces[offset + 15];
               faces[offset + 13] = (short)(normalX * yawCos - normalY * yawSin >> 16);
               faces[offset + 14] = (short)(normalX * yawSin + normalY * yawCos >> 16);
               faces[offset + 15] = (short)(normalZ * pitchCos - faces[offset + 14] * pitchSin >> 16);
               faces[offset + 14] = (short)(normalZ * pitchSin + faces[offset + 14] * pitchCos >> 16);
               base = faces[offset];
               // A face is dropped when the dot product of its rotated normal and its first
               // camera-space vertex is zero or less.
               if((long)faces[offset + 13] * transformed[base] + (long)faces[offset + 14] * transformed[base + 1]
                     + (long)faces[offset + 15] * transformed[base + 2] <= 0L) {
                  continue;
               }
            } else {
               base = faces[offset];
            }

            c0.x = transformed[base];
            int next0 = base + 1;
            c0.y = transformed[next0];
            next0++;
            c0.z = transformed[next0];
            short index1 = faces[offset + 1];
            c1.x = transformed[index1];
            int next1 = index1 + 1;
            c1.y = transformed[next1];
            next1++;
            c1.z = transformed[next1];
            short index2 = faces[offset + 2];
            c2.x = transformed[index2];
            int next2 = index2 + 1;
            c2.y = transformed[next2];
            next2++;
            c2.z = transformed[next2];
            // offset moves past the three vertex indices through the six texture coordinates and
            // ends on the texture slot at 9.
            offset += 3;
            c0.texU = faces[offset];
            offset++;
            c0.texV = faces[offset];
            offset++;
            c1.texU = faces[offset];
            offset++;
            c1.texV = faces[offset];
            offset++;
            c2.texU = faces[offset];
            offset++;
            c2.texV = faces[offset];
            offset++;
            int clippedCount;
            // As with room faces, an n-vertex clipped polygon becomes n - 2 fan triangles around
            // polygon[0]; the two decrements set that count.
            int result = clippedCount = Portal.clipPolygon(polygon, corners, planes);
            clippedCount--;
            if(result != 0) {
               if(actorModel != 0) {
                  // Actor faces with texture above 6 are drawn shaded; the rest use the actor's
                  // squad as texture.
                  if((currentTexture = faces[offset]) > 6) {
                     clippedCount--;

                     while(--clippedCount >= 0) {
                        Rasterizer.drawShadedTriangle(start, polygon[clippedCount + 1], polygon[clippedCount + 2]);
                     }
                  } else {
                     currentTexture = units[index].squad;
                     clippedCount--;

                     while(--clippedCount >= 0) {
                        Rasterizer.drawTriangle(start, polygon[clippedCount + 1], polygon[clippedCount + 2]);
                     }
                  }
               } else if(currentTexture > 6) {
                  if(!shaded) {
                     clippedCount--;

                     while(--clippedCount >= 0) {
                        Rasterizer.drawAffineTriangle(start, polygon[clippedCount + 1], polygon[clippedCount + 2]);
                     }
                  } else {
                     clippedCount--;

                     while(--clippedCount >= 0) {
                        Rasterizer.drawShadedTriangle(start, polygon[clippedCount + 1], polygon[clippedCount + 2]);
                     }
                  }
               } else {
                  clippedCount--;

                  while(--clippedCount >= 0) {
                     Rasterizer.drawTriangle(start, polygon[clippedCount + 1], polygon[clippedCount + 2]);
                  }
               }
            }
         }

         if(actorModel != 0) {
            // project a marker point above a drawn actor
            Actor actor;
            // The marker is only projected when this model drew something, as Rasterizer.drawCount
            // counts, and never for typeId 4.
            if(Rasterizer.drawCount != 0 && (actor = units[index]).typeId != 4) {
               Vertex marker;
               (marker = new Vertex()).worldX = actor.x;
               marker.worldY = actor.y;
               // The point sits markerHeights[typeId] whole units above the actor, shifted to
               // 16.16.
               marker.worldZ = actor.z + (markerHeights[actor.typeId] << 16);
               Renderer.transform(marker);
               // Points at or behind z = 0 are skipped, leaving the actor's state unchanged.
               if(marker.z > 0) {
                  // Perspective divide by z scaled by focalLength, offset by 120 across and 126
                  // down, with y flipped.
                  marker.screenX = (short)(int)(120L + (long)marker.x * focalLength / marker.z);
                  marker.screenY = (short)(int)(126L - (long)marker.y * focalLength / marker.z);
                  // State is 3 when screenY lies from 122 to 130, 1 when it is at least 131 and 2
                  // when at most 121: screenY 140 gives 1 and 100 gives 2.
                  aimHints[index] = 3;
                  if(marker.screenY - 5 >= 126) {
                     aimHints[index] = 1;
                  }

                  if(marker.screenY + 5 <= 126) {
                     aimHints[index] = 2;
                  }
               }
            }
         }

         // Reset after every model so the marker test only sees the current model's draws.
         Rasterizer.drawCount = 0;
      }
   }

   /*
    * Holds a level's shared static state (units, entities, tiles and lookup tables) and the routines
    * that act on it each frame, with units[0] always used as the player and units[actorCount - 1]
    * standing in for it in demo mode. Combat routines place effects relative to a unit's facing, kill
    * units and run their death timers. Respawn routines move long-dead units into a tile that is far
    * from the player. Moving platforms ride under the player, and a 0..255 light is built from the
    * player's distance to listed points. Image resources share one header layout that the three
    * decoding methods each walk on their own.
    */


	/**
	 * Claims only the first idle entity whose kind is 51 above the actor's weapon, so modes
	 * 1..4 map to kinds 52..55; pickUpWeapons later consumes these entities. The entity is
	 * placed at the actor with z lowered by 100 whole units (6553600 = 100 << 16) and tagged with
	 * the actor's kind. If no entity matches, nothing happens.
	 */
	static void dropWeapon(final Actor actor) {
		for (int i = 0; i < spriteCount; ++i) {
			final Entity entity;
			if (!(entity = actors[i]).active && entity.type - 51 == actor.weapon) {
				entity.active = true;
				entity.x = actor.x;
				entity.y = actor.y;
				entity.z = actor.z - 6553600;
				entity.tileIndex = actor.kind;
				break;
			}
		}
	}

	/**
	 * The steps run in a fixed order: show the load screen, release resources, set screen state
	 * 15, hide the load screen, then stop the sound before the menu music starts.
	 */
	static final void restartLevel() {
		MenuView.loadScreenShown = true;
		MenuView.loadProgress = 0;
		releaseResources();
		MenuView.screenState = 15;
		MenuView.loadScreenShown = false;
		GameScreen.stopSound();
		GameScreen.playMenuMusic();
	}

	/**
	 * Only acts when the player has a partner link. The partner is cleared through
	 * units[actor.partner] before actor.partner becomes -1, because after that the index could no
	 * longer reach it.
	 */
	static final void unlinkPartner(final int n) {
		final Actor actor;
		if ((actor = units[0]).partner >= 0) {
			units[actor.partner].partner = -1;
			units[actor.partner].visible = true;
			actor.partner = -1;
			actor.visible = true;
			hurtTimer = 0;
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
		final int centerX = tile.minX + tile.maxX >> 1;
		final int centerY = tile.minY + tile.maxY >> 1;
		for (int i = 0; i < units.length; ++i) {
			if (!units[i].dead) {
				final int dx = centerX - units[i].x >> 16;
				final int dy = centerY - units[i].y >> 16;
				final int distanceSquared;
				if ((distanceSquared = dx * dx + dy * dy) < 202500) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Skipped only in demo mode when DialogState.hosting is unset. The first kind-12 entity within
	 * a summed per-axis distance of 400 whole units of the player has its index stored in
	 * terminalIndex, and the screen switches to state 25, once each time the player comes within that
	 * reach: nearTerminal stays 1 until no terminal is within reach.
	 */
	static final void checkTerminalReach() {
		if (!demoMode || DialogState.hosting) {
			for (int i = 0; i < spriteCount; ++i) {
				final Entity entity;
				if (actors[i].type == 12 && Math.abs((entity = actors[i]).x - Battle.units[0].x >> 16) + Math.abs(entity.y - Battle.units[0].y >> 16) + Math.abs(entity.z - Battle.units[0].z >> 16) < 400) {
					if (nearTerminal != 0) {
						return;
					}
					nearTerminal = 1;
					terminalIndex = (byte) i;
					MenuView.screenState = 25;
					MenuView.menuShown = true;
					GameScreen.worldPaused = true;
					return;
				}
			}
			nearTerminal = 0;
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
			switch (actor.weapon) {
				case 1: {
					Battle.spawnEffect(actor.x + 146 * -Renderer.cosTable[actor.direction] + -1 * Renderer.sinTable[actor.direction], actor.y + 146 * -Renderer.sinTable[actor.direction] + -1 * -Renderer.cosTable[actor.direction], actor.z + 12713984 - Renderer.heightTable[actor.typeId], (byte) 3, actor.kind);
					break;
				}
				case 2: {
					Battle.spawnEffect(actor.x + 131 * -Renderer.cosTable[actor.direction] + -26 * Renderer.sinTable[actor.direction], actor.y + 131 * -Renderer.sinTable[actor.direction] + -26 * -Renderer.cosTable[actor.direction], actor.z + 12648448 - Renderer.heightTable[actor.typeId], (byte) 3, actor.kind);
					break;
				}
				case 3: {
					Battle.spawnEffect(actor.x + 120 * -Renderer.cosTable[actor.direction] + -26 * Renderer.sinTable[actor.direction], actor.y + 120 * -Renderer.sinTable[actor.direction] + -26 * -Renderer.cosTable[actor.direction], actor.z + 12779520 - Renderer.heightTable[actor.typeId], (byte) 3, actor.kind);
					break;
				}
				case 4: {
					Battle.spawnEffect(actor.x + 135 * -Renderer.cosTable[actor.direction] + -37 * Renderer.sinTable[actor.direction], actor.y + 135 * -Renderer.sinTable[actor.direction] + -37 * -Renderer.cosTable[actor.direction], actor.z + 13107200 - Renderer.heightTable[actor.typeId], (byte) 9, actor.kind);
					break;
				}
				default:
					break;
			}
		} else if (actor.typeId == 2) {
			switch (actor.weapon) {
				case 1: {
					Battle.spawnEffect(actor.x + 135 * -Renderer.cosTable[actor.direction] + -5 * Renderer.sinTable[actor.direction], actor.y + 135 * -Renderer.sinTable[actor.direction] + -5 * -Renderer.cosTable[actor.direction], actor.z + 12779520 - Renderer.heightTable[actor.typeId], (byte) 3, actor.kind);
					break;
				}
				case 2: {
					Battle.spawnEffect(actor.x + 147 * -Renderer.cosTable[actor.direction] + -13 * Renderer.sinTable[actor.direction], actor.y + 147 * -Renderer.sinTable[actor.direction] + -13 * -Renderer.cosTable[actor.direction], actor.z + 12582912 - Renderer.heightTable[actor.typeId], (byte) 3, actor.kind);
					break;
				}
				case 3: {
					Battle.spawnEffect(actor.x + 122 * -Renderer.cosTable[actor.direction] + -12 * Renderer.sinTable[actor.direction], actor.y + 122 * -Renderer.sinTable[actor.direction] + -12 * -Renderer.cosTable[actor.direction], actor.z + 12517376 - Renderer.heightTable[actor.typeId], (byte) 3, actor.kind);
					break;
				}
				case 4: {
					Battle.spawnEffect(actor.x + 133 * -Renderer.cosTable[actor.direction] + -26 * Renderer.sinTable[actor.direction], actor.y + 133 * -Renderer.sinTable[actor.direction] + -26 * -Renderer.cosTable[actor.direction], actor.z + 13107200 - Renderer.heightTable[actor.typeId], (byte) 9, actor.kind);
					break;
				}
				default:
					break;
			}
		} else {
			// Types above 2 ignore weapon. animState 3 and animState 2 use the same forward
			// offset, with the side offset of 130 mirrored in sign.
			if (actor.animState == 3) {
				Battle.spawnEffect(actor.x + 100 * -Renderer.cosTable[actor.direction] + 130 * Renderer.sinTable[actor.direction], actor.y + 100 * -Renderer.sinTable[actor.direction] + 130 * -Renderer.cosTable[actor.direction], actor.z + 19595264 - Renderer.heightTable[actor.typeId], (byte) 9, actor.kind);
			}
			if (actor.animState == 2) {
				Battle.spawnEffect(actor.x + 100 * -Renderer.cosTable[actor.direction] - 130 * Renderer.sinTable[actor.direction], actor.y + 100 * -Renderer.sinTable[actor.direction] - 130 * -Renderer.cosTable[actor.direction], actor.z + 19595264 - Renderer.heightTable[actor.typeId], (byte) 9, actor.kind);
			}
		}
	}

	/**
	 * Never runs during a script. The candidate starts as the last unit and is replaced by any
	 * dead unit with typeId below 3 and lower health among indices 1..n-1. In demo mode the last
	 * unit is left out of the scan but can still be chosen as the starting candidate.
	 */
	static boolean respawnUnit() {
		if (ScriptRunner.running) {
			return false;
		}
		Actor actor = Battle.units[actorCount - 1];
		int scanEnd = actorCount;
		if (demoMode) {
			--scanEnd;
		}
		for (int i = 1; i < scanEnd; ++i) {
			final Actor unit;
			if ((unit = units[i]).typeId < 3 && unit.dead) {
				if (unit.health < actor.health) {
					actor = units[i];
				}
			}
		}
		// Relocation needs health below -100, so a unit must have been dead for a while, given
		// that decayCountdown lowers health by one per call.
		if (actor.dead && actor.health < -100) {
			byte cellIndex = nextRouteIndex;
			if (actor.squad < 3) {
				cellIndex = lastRouteIndex;
			}
			// Units numbered below 3 respawn in the lastRouteIndex tile; all others use the current
			// nextRouteIndex tile.
			final Tile tile = connections[routeSectors[cellIndex]];
			final short oldKind = actor.kind;
			final int oldX = actor.x;
			final int oldY = actor.y;
			final int oldZ = actor.z;
			actor.kind = (short) routeSectors[cellIndex];
			// Picks a random point inside the tile's bounds, then snaps it to the ground before
			// testing it.
			actor.x = tile.minX + Renderer.random(tile.maxX - tile.minX);
			actor.y = tile.minY + Renderer.random(tile.maxY - tile.minY);
			actor.z = tile.minZ + Renderer.random(tile.maxZ - tile.minZ);
			Renderer.placeActor(actor);
			// The spot is kept only if it is at least 700 whole units from the player, measured as
			// summed x/y distance, and either isBlocked returns false or canSee returns true.
			if (Math.abs(actor.x - Battle.units[0].x >> 16) + Math.abs(actor.y - Battle.units[0].y >> 16) >= 700 && (!Language.isBlocked(actor, Battle.units[0]) || Language.canSee(Battle.units[0], actor))) {
				resetUnit(actor);
				messageId = actor.slot;
				// issueOrder runs with cursorIndex forced to 1, and the caller's index is restored
				// afterwards.
				if (actor.squad < 3) {
					final short savedCursor = MenuView.cursorIndex;
					MenuView.cursorIndex = 1;
					issueOrder();
					MenuView.cursorIndex = savedCursor;
				}
				return true;
			}
			// Rejected spots roll back the kind and position, so a later call can try a new random
			// point.
			actor.kind = (byte) oldKind;
			actor.x = oldX;
			actor.y = oldY;
			actor.z = oldZ;
		}
		return false;
	}

	/**
	 * Reads the width (0), the height (1) or the compression flag (2) from an image header.
	 */
	private static int readHeaderValue(final byte[] data, final byte selector) {
		// Byte 5 is the unsigned palette count, and entries take 4 bytes when byte 3 is 1 and 3
		// bytes otherwise. With 16 three-byte entries, offset is 53, the width is the big-endian
		// pair at 54..55 and the height is at 56..57. Selector 2 returns byte 4 as signed, and any
		// other selector returns the palette count.
		int fourByteEntries = 0;
		if (data[3] == 1) {
			fourByteEntries = 1;
		}
		if (selector == 2) {
			return data[4];
		}
		int value;
		if ((value = data[5]) < 0) {
			value += 256;
		}
		int offset;
		if (fourByteEntries != 0) {
			offset = 5 + (value << 2);
		} else {
			offset = 5 + value * 3;
		}
		if (selector == 0) {
			++offset;
			short high;
			if ((high = (short) data[offset]) < 0) {
				high += 256;
			}
			++offset;
			short low;
			if ((low = (short) data[offset]) < 0) {
				low += 256;
			}
			value = (high << 8 | low);
		}
		if (selector == 1) {
			offset += 2;
			++offset;
			short high;
			if ((high = (short) data[offset]) < 0) {
				high += 256;
			}
			++offset;
			short low;
			if ((low = (short) data[offset]) < 0) {
				low += 256;
			}
			value = (high << 8 | low);
		}
		return value;
	}

	/**
	 * Consumes active entities of kinds 52..55 whose summed per-axis distance to the player is
	 * under 290 whole units (19005440 = 290 << 16). Each entity fires once because active is
	 * cleared.
	 */
	public static final void pickUpWeapons() {
		final Actor actor;
		final int x = (actor = units[0]).x;
		final int y = actor.y;
		final int z = actor.z;
		for (int i = 0; i < spriteCount; ++i) {
			final Entity entity;
			if ((entity = actors[i]).active && entity.type > 51 && entity.type < 56 && Math.abs(entity.x - x) + Math.abs(entity.y - y) + Math.abs(entity.z - z) < 19005440) {
				entity.active = false;
				final int slot = entity.type - 51;
				// The first trigger for a slot starts its cycle with both counters set to the
				// slot's default limit. Later triggers add twice the limit, capped at
				// maxReserve. For example, a limit of 5, a counter of 3 and a cap of 12 give 3 +
				// 10 = 13, which is cut to 12.
				if (ownedWeapons[slot] == 0) {
					ownedWeapons[slot] = 1;
					loadedAmmo[slot] = clipSizes[slot];
					reserveAmmo[slot] = clipSizes[slot];
					advanceCycle();
				} else {
					int total;
					if ((total = reserveAmmo[slot] + (clipSizes[slot] << 1)) > maxReserve[slot]) {
						total = maxReserve[slot];
					}
					reserveAmmo[slot] = (byte) total;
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
	 * Does nothing for a unit that is already dead. animState becomes 7 or 8 from the low bit of b,
	 * and is always 7 for typeId 2.
	 */
	static void kill(final Actor actor, final byte b, final byte b2) {
		if (!actor.dead) {
			spawnPopup(actor.x, actor.y, actor.z, actor.kind, (byte) 0);
			actor.dead = true;
			actor.animState = (byte) (7 + (b & 0x1));
			if (actor.typeId == 2) {
				actor.animState = 7;
			}
			actor.animStep = 0;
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
	 * squad-based popups, 7 popups of type 0, two type-10 effects 64 whole units apart in z, and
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
						spawnPopup(actor.x, actor.y, actor.z, actor.kind, (byte) (10 + actor.squad));
					}
					for (int j = 0; j < 7; ++j) {
						spawnPopup(actor.x, actor.y, actor.z, actor.kind, (byte) 0);
					}
					Battle.spawnEffect(actor.x, actor.y, actor.z - 4194304, (byte) 10, actor.kind);
					Battle.spawnEffect(actor.x, actor.y, actor.z, (byte) 10, actor.kind);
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
	 * Each lifts triple moves its entity only while the direction is nonzero and the rider
	 * stands inside the entity's square radius (maxX, its mesh's extent) and within 400 whole
	 * units in z.
	 */
	static final void updateLifts() {
		if (lifts != null) {
			Actor actor = Battle.units[0];
			for (int i = 0; i < lifts.length; i += 3) {
				if (lifts[i + 2] != 0) {
					final Entity entity = actors[lifts[i]];
					if (demoMode) {
						actor = Battle.units[actorCount - 1];
					}
					if (entity.x - entity.maxX < actor.x && entity.x + entity.maxX > actor.x && entity.y - entity.maxX < actor.y && entity.y + entity.maxX > actor.y && Math.abs(actor.z - entity.z) <= 26214400) {
						// A negative direction lowers z by 10 whole units per call until
						// probeStep returns 2. The entity then snaps to its tile's minZ and the
						// triple is zeroed, so it stops for good.
						if (lifts[i + 2] < 0) {
							entity.z -= 655360;
							if (Renderer.probeStep(entity) == 2) {
								entity.z = connections[entity.tileIndex].minZ;
								lifts[i + 2] = 0;
								lifts[i + 1] = 0;
							}
						} else if (lifts[i + 1] < 2) {
							entity.z += 655360;
							if (Renderer.probeStep(entity) == 1) {
								++lifts[i + 1];
								if (lifts[i + 1] >= 2) {
									lifts[i + 1] = 2;
									entity.z = connections[entity.tileIndex].minZ;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Builds a 0..255 light for the player, and shotFired forces it to 255. For each of
	 * lightPointCount points, (65536 * d²) >> 30 equals d² >> 14 and is capped at 255, and 255
	 * minus that is added. A point 64 units away adds 255, while one 2048 units away
	 * (2048² >> 14 = 256) adds nothing.
	 */
	public static final void updatePlayerLight() {
		final int end = lightPointCount * 3;
		final Actor actor = units[0];
		final int playerX = units[0].x >> 16;
		final int playerY = units[0].y >> 16;
		final int playerZ = units[0].z >> 16;
		if (shotFired) {
			actor.light = 255;
			return;
		}
		actor.light = 0;
		for (int i = 0; i < end; i += 3) {
			final int dx = playerX - lightPoints[i];
			final int dy = playerY - lightPoints[i + 1];
			final int dz = playerZ - lightPoints[i + 2];
			int falloff;
			if ((falloff = (int) (65536L * (dx * dx + dy * dy + dz * dz) >> 30)) > 255) {
				falloff = 255;
			}
			actor.light += 255 - falloff;
			if (actor.light > 255) {
				actor.light = 255;
				break;
			}
			if (actor.light < 20) {
				actor.light = 30;
			}
		}
		if (actor.light < 0) {
			actor.light = 0;
		}
		// In level 4 two more sources are added, entities 0 and 13, using only x/y distance
		// and a gentler >> 28 falloff (d² >> 12).
		if (GameScreen.currentLevel == 4) {
			final int dx0 = playerX - (actors[0].x >> 16);
			final int dy0 = playerY - (actors[0].y >> 16);
			int falloff0;
			if ((falloff0 = (int) (65536L * (dx0 * dx0 + dy0 * dy0) >> 28)) > 255) {
				falloff0 = 255;
			}
			actor.light += 255 - falloff0;
			if (actor.light > 255) {
				actor.light = 255;
			}
			if (actor.light < 20) {
				actor.light = 20;
			}
			final int dx13 = playerX - (actors[13].x >> 16);
			final int dy13 = playerY - (actors[13].y >> 16);
			int falloff13;
			if ((falloff13 = (int) (65536L * (dx13 * dx13 + dy13 * dy13) >> 28)) > 255) {
				falloff13 = 255;
			}
			actor.light += 255 - falloff13;
			if (actor.light > 255) {
				actor.light = 255;
			}
			if (actor.light < 20) {
				actor.light = 30;
			}
		}
	}

	/**
	 * Only slots 1..11 are filled and slot 0 stays null. A resource that is not found leaves its
	 * palette, pixels and sizes empty or zero. Each slot's path is the bufferC path with the slot
	 * number appended.
	 */
	private static void loadAssets() {
		frameImages = new byte[12][];
		framePalettes = new int[12][];
		frameSizes = new short[36][3];
		for (int i = 1; i < 12; ++i) {
			final byte[] data;
			if ((data = ResourceLoader.instance.readBytes(new StringBuffer().append(ResourceLoader.decode(bufferC)).append(i).toString(), -1)) != null) {
				framePalettes[i] = decodePalette(data);
				frameImages[i] = decodeImage(data, false, 0, 0, 0, 0);
				frameSizes[i][0] = (short) readHeaderValue(data, (byte) 0);
				frameSizes[i][1] = (short) readHeaderValue(data, (byte) 1);
				frameSizes[i][2] = (short) readHeaderValue(data, (byte) 2);
			}
		}
	}

	/**
	 * Entries start at offset 6. Three-byte entries become RGB with a zero top byte. Four-byte
	 * entries whose first byte is zero become 0, and all others become opaque 0xFF-alpha colours.
	 */
	private static int[] decodePalette(final byte[] data) {
		int fourByteEntries = 0;
		if (data[3] == 1) {
			fourByteEntries = 1;
		}
		int offset = 4;
		++offset;
		int count;
		if ((count = data[5]) < 0) {
			count += 256;
		}
		final int[] palette = new int[count];
		if (fourByteEntries == 0) {
			for (int i = 0; i < count; ++i) {
				++offset;
				final int red = (data[offset] & 0xFF) << 16;
				++offset;
				final int redGreen = red | (data[offset] & 0xFF) << 8;
				++offset;
				palette[i] = (redGreen | (data[offset] & 0xFF));
			}
		} else {
			for (int j = 0; j < count; ++j) {
				++offset;
				if (data[offset] != 0) {
					++offset;
					final int red = 0xFF000000 | (data[offset] & 0xFF) << 16;
					++offset;
					final int redGreen = red | (data[offset] & 0xFF) << 8;
					++offset;
					palette[j] = (redGreen | (data[offset] & 0xFF));
				} else {
					offset += 3;
					palette[j] = 0;
				}
			}
		}
		return palette;
	}

	/**
	 * Returns the pixel data of an image, or only the width x height rectangle at (x, y) when crop
	 * is true.
	 */
	private static byte[] decodeImage(final byte[] data, final boolean crop, final int x, final int y, final int width, final int height) {
		int fourByteEntries = 0;
		if (data[3] == 1) {
			fourByteEntries = 1;
		}
		int compressed = 0;
		if (data[4] == 1) {
			compressed = 1;
		}
		int paletteCount;
		if ((paletteCount = data[5]) < 0) {
			paletteCount += 256;
		}
		int offset;
		if (fourByteEntries != 0) {
			offset = 5 + (paletteCount << 2);
		} else {
			offset = 5 + paletteCount * 3;
		}
		byte[] pixels;
		if (!crop) {
			++offset;
			final int widthHigh = data[offset] << 8;
			++offset;
			int imageWidth = widthHigh | data[offset] & 0xff;
			++offset;
			final int heightHigh = data[offset] << 8;
			++offset;
			int imageHeight = heightHigh | data[offset] & 0xff;
			if (imageWidth < 0) {
				imageWidth += 256;
			}
			if (imageHeight < 0) {
				imageHeight += 256;
			}
			++offset;
			// An uncompressed image copies exactly width * height bytes. A compressed image,
			// flagged by byte 4 being 1, copies every remaining byte unchanged to the end of the
			// array.
			if (compressed == 0) {
				final int size;
				pixels = new byte[size = (imageWidth * imageHeight)];
				for (int i = 0; i < size; ++i) {
					++offset;
					pixels[i] = data[offset];
				}
			} else {
				++offset;
				final int size;
				pixels = new byte[size = (data.length - offset)];
				for (int j = 0; j < size; ++j) {
					pixels[j] = data[offset++];
				}
			}
		} else {
			// Row k of the rectangle comes from source row y + k, columns x through x + width - 1,
			// using the stored width as the row stride.
			int target = 0;
			++offset;
			final int widthHigh = data[offset] << 8;
			++offset;
			int imageWidth = widthHigh | data[offset];
			++offset;
			++offset;
			if (imageWidth < 0) {
				imageWidth += 256;
			}
			pixels = new byte[width * height];
			int start = offset + (y * imageWidth + x);
			++start;
			++start;
			for (int k = 0; k < height; ++k) {
				final int rowStart = k * imageWidth + start;
				for (int l = 0; l < width; ++l) {
					pixels[target] = data[rowStart + l];
					++target;
				}
			}
		}
		return pixels;
	}

	/**
	 * Each 6-byte record of the "cu" resource becomes a row of unsigned shorts. Trailing bytes
	 * beyond a multiple of 6 are ignored, and the record count is returned.
	 */
	private static final int loadTextureRects() {
		final byte[] data;
		final int recordCount;
		final short count = (short) (recordCount = (data = ResourceLoader.instance.readBytes("cu", -1)).length / 6);
		textureRects = new short[recordCount][6];
		for (int i = 0; i < recordCount; ++i) {
			final int base = i * 6;
			for (int j = 0; j < 6; ++j) {
				textureRects[i][j] = (short) data[base + j];
				if (textureRects[i][j] < 0) {
					textureRects[i][j] = (short) (textureRects[i][j] + 256);
				}
			}
		}
		return count;
	}

   /*
    * Builds the static world tables of a canvas-based game from one level resource and holds them for
    * other code to read. loadLevelData walks the byte array once, front to back, with a
    * single cursor. It fills the camera values, the tiles with their vertices, faces and sides, the
    * portals linked to tiles, and the entities grouped per tile. It then fills the units placed per
    * tile, a few small tables, and finally sets up each unit. All results live in static fields.
    * meshUsed, textureUsed, modelUsed and cameraPosition are written to but never allocated here,
    * so they must exist before loadLevelData runs.
    */


    /**
     * Parses the level resource "lvl" + levelNo into the world tables:
     * tiles, portals, entities, actors and cell types. Values are stored as
     * pairs of bytes; positions are converted to 16.16 fixed point.
     */
    private static void loadLevelData(int levelNo) {
        // Cleared on every load so a value from an earlier level does not carry over; only level 9
        // sets it here.
        switchFlags = 0;

        if (levelNo == 9) {
            switchFlags = 61;
        }

        byte[] levelData = ResourceLoader.instance.readBytes(new StringBuffer().append("lvl").append(levelNo).toString(), -1);
        // Cursor rule used throughout: ptr sits on the first byte of the last pair read, and each
        // read first adds 2. ptr 0 is therefore the leading dashpad count.
        int ptr = 0;

        int dashpadCount;
        // The array is replaced only when the count is non-zero; the loop below then reads that
        // many pairs, keeping one byte of each.
        if ((dashpadCount = Renderer.readShort(levelData[ptr], levelData[ptr + 1])) != 0) {
            exitSectors = new byte[dashpadCount];
        }

        for (int i = 0; i < dashpadCount; i++) {
            ptr += 2;
            exitSectors[i] = (byte) Renderer.readShort(levelData[ptr], levelData[ptr + 1]);
        }

        ptr += 2;
        cameraPosition[0] = Renderer.readShort(levelData[ptr], levelData[ptr + 1]) << 16;
        ptr += 2;
        cameraPosition[1] = Renderer.readShort(levelData[ptr], levelData[ptr + 1]) << 16;
        ptr += 2;
        cameraPosition[2] = Renderer.readShort(levelData[ptr], levelData[ptr + 1]) << 16;
        ptr += 2;
        pitch = Renderer.readShort(levelData[ptr], levelData[ptr + 1]);
        ptr += 2;
        // Raw values above 361 are 16-bit negatives. Raw 65446 becomes -90, which the next branch
        // turns into 90; raw 90 becomes 360 - 90 = 270; raw 0 becomes 360, which is then folded to
        // 0.
        if ((camAngleX = Renderer.readShort(levelData[ptr], levelData[ptr + 1])) > 361) {
            camAngleX -= 65536;
        }

        if (pitch > 361) {
            pitch -= 65536;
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
        if (pitch < 0) {
            pitch += 270;
        } else {
            pitch = 270 - pitch;
        }

        if (pitch == 360) {
            pitch = 0;
        }

        restPitch = 270;
        ptr += 2;
        sectorCount = (short) Renderer.readShort(levelData[ptr], levelData[ptr + 1]);
        ptr += 2;
        int angleCount;
        // The count is the total number of ints, not of triples, and the loop steps by 3, so the
        // file must supply a multiple of three.
        planeNormals = new int[angleCount = Renderer.readShort(levelData[ptr], levelData[ptr + 1])];

        for (int i = 0; i < angleCount; i += 3) {
            ptr += 2;
            planeNormals[i] = (int) (65536 * Renderer.readShort(levelData[ptr], levelData[ptr + 1]) / 10000L);
            ptr += 2;
            planeNormals[i + 1] = (int) (65536 * Renderer.readShort(levelData[ptr], levelData[ptr + 1]) / 10000L);
            ptr += 2;
            planeNormals[i + 2] = (int) (65536 * Renderer.readShort(levelData[ptr], levelData[ptr + 1]) / 10000L);
        }

        ptr += 2;
        int radiusCount;
        // The count is the total number of shorts, read two per step, so it must be even.
        texCoords = new short[radiusCount = Renderer.readShort(levelData[ptr], levelData[ptr + 1])];

        for (int i = 0; i < radiusCount; i += 2) {
            ptr += 2;
            texCoords[i] = (short) (int) (128 * Renderer.readShort(levelData[ptr], levelData[ptr + 1]) / 100L);
            ptr += 2;
            texCoords[i + 1] = (short) (int) (128 * Renderer.readShort(levelData[ptr], levelData[ptr + 1]) / 100L);
        }

        // sectorCount is the tile count; every later per-tile array (doorStates, doorLimits, the entity and
        // unit groups) is indexed by the same tile number.
        connections = new Tile[sectorCount];
        doorStates = new byte[sectorCount];

        for (int i = 0; i < sectorCount; i++) {
            connections[i] = new Tile();
        }

        for (int i = 0; i < sectorCount; i++) {
            ptr += 2;
            // Bounding box corners are whole units shifted into 16.16.
            connections[i].minX = Renderer.readShort(levelData[ptr], levelData[ptr + 1]) << 16;
            ptr += 2;
            connections[i].minY = Renderer.readShort(levelData[ptr], levelData[ptr + 1]) << 16;
            ptr += 2;
            connections[i].minZ = Renderer.readShort(levelData[ptr], levelData[ptr + 1]) << 16;
            ptr += 2;
            connections[i].maxX = Renderer.readShort(levelData[ptr], levelData[ptr + 1]) << 16;
            ptr += 2;
            connections[i].maxY = Renderer.readShort(levelData[ptr], levelData[ptr + 1]) << 16;
            ptr += 2;
            connections[i].maxZ = Renderer.readShort(levelData[ptr], levelData[ptr + 1]) << 16;
            ptr += 2;
            int vertexCount = Renderer.readShort(levelData[ptr], levelData[ptr + 1]);
            ptr += 2;
            int faceCount = Renderer.readShort(levelData[ptr], levelData[ptr + 1]);
            connections[i].vertices = new short[vertexCount * 3];
            connections[i].vertexCount = vertexCount;
            // Each face takes 7 shorts: three vertex offsets, three doubled side indices and a
            // combined light/texture value in slot 6.
            connections[i].faces = new short[faceCount * 7];
            connections[i].faceCount = faceCount;

            for (int j = 0; j < vertexCount; j++) {
                ptr += 2;
                connections[i].vertices[j * 3] = (short) Renderer.readShort(levelData[ptr], levelData[ptr + 1]);
                ptr += 2;
                connections[i].vertices[j * 3 + 1] = (short) Renderer.readShort(levelData[ptr], levelData[ptr + 1]);
                ptr += 2;
                connections[i].vertices[j * 3 + 2] = (short) Renderer.readShort(levelData[ptr], levelData[ptr + 1]);
            }
            short[] faces = connections[i].faces;
            for (int k = 0; k < faceCount; k++) {
                int offset = k * 7;
                ptr += 2;
                // Vertex indices are multiplied by 3 so they point straight at the x of a vertex
                // in vertices, which stores three shorts per vertex.
                connections[i].faces[offset] = (short) (Renderer.readShort(levelData[ptr], levelData[ptr + 1]) * 3);
                ptr += 2;
                connections[i].faces[offset + 1] = (short) (Renderer.readShort(levelData[ptr], levelData[ptr + 1]) * 3);
                ptr += 2;
                connections[i].faces[offset + 2] = (short) (Renderer.readShort(levelData[ptr], levelData[ptr + 1]) * 3);
            }

            ptr += 2;

            int sideCount = Renderer.readShort(levelData[ptr], levelData[ptr + 1]);
            connections[i].planes = new int[sideCount << 1];
            for (int j = 0; j < sideCount; j++) {
                ptr += 2;
                connections[i].planes[j << 1] = Renderer.readShort(levelData[ptr], levelData[ptr + 1]) * 3;
                ptr += 2;
                // The second entry of each side is the first vertex offset of the face named by
                // the file. The face loop above must therefore have run already, and that face
                // index must be below faceCount.
                connections[i].planes[(j << 1) + 1] = faces[Renderer.readShort(levelData[ptr], levelData[ptr + 1]) * 7];
            }

            for (int k = 0; k < faceCount; k++) {
                int offset = k * 7;
                ptr += 2;
                // Indices are doubled, the same stride planes uses for its two-int entries.
                connections[i].faces[offset + 3] = (short) (Renderer.readShort(levelData[ptr], levelData[ptr + 1]) << 1);
                ptr += 2;
                connections[i].faces[offset + 4] = (short) (Renderer.readShort(levelData[ptr], levelData[ptr + 1]) << 1);
                ptr += 2;
                connections[i].faces[offset + 5] = (short) (Renderer.readShort(levelData[ptr], levelData[ptr + 1]) << 1);
            }

            // Face textures are stored one byte each from here on
            ptr++;

            for (int k = 0; k < faceCount; k++) {
                ptr++;
                int texture;
                // Bytes are signed in Java; adding 256 recovers the unsigned value, so 0xC8 reads
                // as 200 rather than -56.
                if ((texture = levelData[ptr]) < 0) {
                    texture += 256;
                }

                connections[i].faces[k * 7 + 6] = (short) texture;

                // Here slot 6 still holds only the texture. Any texture below 50 marks
                // textureUsed[texture], which the unit codes further down also set.
                if (connections[i].faces[k * 7 + 6] < 50) {
                    textureUsed[connections[i].faces[k * 7 + 6]] = true;
                }
            }

            for (int k = 0; k < faceCount; k++) {
                ptr++;
                int light;
                // ptr moves one byte per face while only the low 8 bits of each read are kept, so
                // each face consumes one byte. Light values below 70 are raised to 70.
                if ((light = Renderer.readShort(levelData[ptr], levelData[ptr + 1]) & 0xff) < 70) {
                    light = 70;
                }

                int texture = connections[i].faces[k * 7 + 6] & 0xff;
                // The light goes in the high byte and the texture, read back from the earlier loop,
                // in the low byte; texture 12 with light byte 40 becomes 70 << 8 | 12 = 17932. The
                // texture loop must run first.
                connections[i].faces[k * 7 + 6] = (short) (light << 8 | texture);
            }

            // The byte-wise loops leave ptr on the last byte consumed. Stepping back one byte
            // makes the next ptr += 2 land on the byte right after it, restoring the pair cursor
            // rule.
            ptr--;
        }

        ptr += 2;
        int bodyCount;
        portals = new Portal[bodyCount = Renderer.readShort(levelData[ptr], levelData[ptr + 1])];

        for (int i = 0; i < bodyCount; i++) {
            portals[i] = new Portal();
            portals[i].corners[0] = new Vertex();
            portals[i].corners[1] = new Vertex();
            portals[i].corners[2] = new Vertex();
            portals[i].corners[3] = new Vertex();
        }

        for (int i = 0; i < bodyCount; i++) {
            for (int j = 0; j < 4; j++) {
                ptr += 2;
                portals[i].corners[j].worldX = Renderer.readShort(levelData[ptr], levelData[ptr + 1]) << 16;
                ptr += 2;
                portals[i].corners[j].worldY = Renderer.readShort(levelData[ptr], levelData[ptr + 1]) << 16;
                ptr += 2;
                portals[i].corners[j].worldZ = Renderer.readShort(levelData[ptr], levelData[ptr + 1]) << 16;
            }

            ptr += 2;
            // Three axis values, scaled like planeNormals, are used only to choose axis: the
            // first non-zero axis wins (x=1, y=2, z=3). If all three are zero, axis is left
            // unchanged.
            int nx = (int) (65536 * Renderer.readShort(levelData[ptr], levelData[ptr + 1]) / 10000L);
            ptr += 2;
            int ny = (int) (65536 * Renderer.readShort(levelData[ptr], levelData[ptr + 1]) / 10000L);
            ptr += 2;
            int nz = (int) (65536 * Renderer.readShort(levelData[ptr], levelData[ptr + 1]) / 10000L);
            ptr += 2;
            // The file stores tile numbers one-based, so subtracting 1 gives the index into
            // connections.
            portals[i].sectorA = (short) (Renderer.readShort(levelData[ptr], levelData[ptr + 1]) - 1);
            ptr += 2;
            portals[i].sectorB = (short) (Renderer.readShort(levelData[ptr], levelData[ptr + 1]) - 1);

            if (nx != 0) {
                portals[i].axis = 1;
            } else if (ny != 0) {
                portals[i].axis = 2;
            } else if (nz != 0) {
                portals[i].axis = 3;
            }
        }

        // Links run both ways: each body index is appended to the portals of both its tiles, and
        // portalCount counts the entries used.
        for (int i = 0; i < bodyCount; i++) {
            if (portals[i].sectorA < 999) {
                connections[portals[i].sectorA].portals[connections[portals[i].sectorA].portalCount] = (byte) i;
                connections[portals[i].sectorA].portalCount++;
            }

            if (portals[i].sectorB < 999) {
                connections[portals[i].sectorB].portals[connections[portals[i].sectorB].portalCount] = (byte) i;
                connections[portals[i].sectorB].portalCount++;
            }
        }

        ptr += 2;
        actors = new Entity[spriteCount = (short) Renderer.readShort(levelData[ptr], levelData[ptr + 1])];
        // doorLimits is sized by tiles, not by entities, because it is indexed by tile number below.
        doorLimits = new short[sectorCount];

        for (int i = 0; i < spriteCount; i++) {
            actors[i] = new Entity();
        }

        int entityIndex = 0;

        for (int i = 0; i < sectorCount; i++) {
            ptr += 2;
            int tileEntityCount = Renderer.readShort(levelData[ptr], levelData[ptr + 1]);
            // Entities are stored tile by tile, so each tile keeps the half-open range of its
            // entities. With 3 on tile 0 and 2 on tile 1, the ranges are [0,3) and [3,5).
            connections[i].entityStart = (short) entityIndex;
            connections[i].entityEnd = (short) (entityIndex + tileEntityCount);

            for (int j = 0; j < tileEntityCount; j++) {
                actors[entityIndex].tileIndex = (short) i;
                ptr += 2;
                actors[entityIndex].x = Renderer.readShort(levelData[ptr], levelData[ptr + 1]) << 16;
                ptr += 2;
                actors[entityIndex].y = Renderer.readShort(levelData[ptr], levelData[ptr + 1]) << 16;
                ptr += 2;
                actors[entityIndex].z = Renderer.readShort(levelData[ptr], levelData[ptr + 1]) << 16;
                ptr += 2;
                actors[entityIndex].yaw = Renderer.readShort(levelData[ptr], levelData[ptr + 1]);
                ptr += 2;
                actors[entityIndex].rotationX = (short) Renderer.readShort(levelData[ptr], levelData[ptr + 1]);

                // Angles are folded the same way as the camera angles. A raw yaw of 90
                // becomes 360 - 90 = 270, and 0 becomes 360 and then 0.
                if (actors[entityIndex].rotationX > 360) {
                    actors[entityIndex].rotationX = 65536 - actors[entityIndex].rotationX;
                }

                if (actors[entityIndex].yaw > 360) {
                    actors[entityIndex].yaw = 65536 - actors[entityIndex].yaw;
                }

                if (actors[entityIndex].rotationX < 0) {
                    actors[entityIndex].rotationX += 360;
                }

                if (actors[entityIndex].yaw < 0) {
                    actors[entityIndex].yaw += 360;
                } else {
                    actors[entityIndex].yaw = 360 - actors[entityIndex].yaw;
                }

                if (actors[entityIndex].yaw == 360) {
                    actors[entityIndex].yaw = 0;
                }

                ptr += 2;
                actors[entityIndex].type = (byte) Renderer.readShort(levelData[ptr], levelData[ptr + 1]);

                if (actors[entityIndex].type > 2 && actors[entityIndex].type < 7 || actors[entityIndex].type > 33 && actors[entityIndex].type < 38) {
                    doorStates[i] = 1;

                    // Types 3-6 use z plus 150, types 34-35 use y plus 300, and types 36-37 use x
                    // plus 300, all as whole units after >> 16.
                    if (actors[entityIndex].type < 10) {
                        doorLimits[i] = (short) ((actors[entityIndex].z >> 16) + 150);
                    } else if (actors[entityIndex].type < 36) {
                        doorLimits[i] = (short) ((actors[entityIndex].y >> 16) + 300);
                    } else {
                        doorLimits[i] = (short) ((actors[entityIndex].x >> 16) + 300);
                    }
                }

                // Records that this entity type occurs in the level; the type byte must be a valid
                // index into meshUsed.
                meshUsed[actors[entityIndex].type] = true;
                ptr += 2;
                actors[entityIndex].brightness = (short) Renderer.readShort(levelData[ptr], levelData[ptr + 1]);

                // Only the low byte counts, read as unsigned and then raised to at least 70,
                // matching the face light rule.
                if (actors[entityIndex].brightness < 0) {
                    actors[entityIndex].brightness = (short) (actors[entityIndex].brightness + 256);
                }

                actors[entityIndex].brightness = (short) (actors[entityIndex].brightness & 0xff);

                if (actors[entityIndex].brightness < 70) {
                    actors[entityIndex].brightness = 70;
                }

                ptr += 2;
                entityIndex++;
            }
        }

        // Two passes: the first counts type-31 entities so both arrays can be sized exactly, and
        // the second fills one record per entity in entity order.
        turretRecords = null;
        lapScores = null;
        int type31Count = 0;

        for (int i = 0; i < actors.length; i++) {
            if (actors[i].type == 31) {
                type31Count++;
            }
        }

        turretRecords = new byte[type31Count * 5];
        lapScores = new short[type31Count];
        int type31Index = 0;

        for (int i = 0; i < actors.length; i++) {
            if (actors[i].type == 31) {
                turretRecords[type31Index * 5] = (byte) i;
                turretRecords[type31Index * 5 + 1] = (byte) actors[i].tileIndex;
                turretRecords[type31Index * 5 + 3] = 0;
                turretRecords[type31Index * 5 + 4] = 1;
                type31Index++;
            }
        }

        // Shrink each tile's body reference list to the number actually used
        for (int i = 0; i < connections.length; i++) {
            // portals arrives larger than needed; only the first portalCount entries were written
            // by the linking loop, and those are copied into an array of exactly that size.
            byte[] old = connections[i].portals;
            connections[i].portals = null;
            int count = connections[i].portalCount;
            connections[i].portals = new byte[count];

            for (int n = 0; n < count; n++) {
                connections[i].portals[n] = old[n];
            }
        }

        ptr += 2;
        // Slot 0 is reserved for the unit placed at cameraPosition, hence the extra one. Demo mode adds
        // one more slot, which the file loop below never fills, so it keeps only its slot and
        // defaults.
        actorCount = (short) (Renderer.readShort(levelData[ptr], levelData[ptr + 1]) + 1);

        if (demoMode) {
            actorCount++;
        }

        aimHints = new byte[actorCount];
        units = new Actor[actorCount];

        for (int i = 0; i < actorCount; i++) {
            units[i] = new Actor();
            // slot starts equal to the unit's own index.
            units[i].slot = (byte) i;
        }

        // File units fill slots from 1 upward, grouped by tile in the same order as the entities.
        int actorIdx = 1;
        units[0].x = cameraPosition[0];
        units[0].y = cameraPosition[1];
        units[0].z = cameraPosition[2];

        for (int i = 0; i < sectorCount; i++) {
            ptr += 2;
            int unitCount = Renderer.readShort(levelData[ptr], levelData[ptr + 1]);

            for (int j = 0; j < unitCount; j++) {
                Actor unit = units[actorIdx];
                ptr += 2;
                unit.x = Renderer.readShort(levelData[ptr], levelData[ptr + 1]) << 16;
                ptr += 2;
                unit.y = Renderer.readShort(levelData[ptr], levelData[ptr + 1]) << 16;
                ptr += 2;
                unit.z = Renderer.readShort(levelData[ptr], levelData[ptr + 1]) << 16;
                ptr += 2;
                unit.typeId = (byte) Renderer.readShort(levelData[ptr], levelData[ptr + 1]);
                int code = unit.typeId;

                for (int k = 0; k < spriteCount; k++) {
                    Entity ent;
                    // Entities of type 52-55 that share x and y with the unit and lie within 30
                    // whole units in z attach to it. weapon becomes 1-4, and the entity is
                    // marked unavailable so it is not used on its own.
                    if ((ent = actors[k]).type > 51 && ent.type < 56 && ent.x == unit.x && ent.y == unit.y && Math.abs(ent.z - unit.z >> 16) <= 30) {
                        unit.weapon = (byte) (ent.type - 51);
                        ent.active = false;
                    }
                }

                // The tens group sets squad only when the remainder is 1: 11, 21 and 31 give 2, 3
                // and 4 and mark the matching textureUsed slot. Values below 11 pass through
                // unchanged; 23 becomes 3.
                if (code > 30) {
                    code -= 30;

                    if (code == 1) {
                        unit.squad = 4;
                        textureUsed[4] = true;
                    }
                } else if (code > 20) {
                    code -= 20;

                    if (code == 1) {
                        unit.squad = 3;
                        textureUsed[3] = true;
                    }
                } else if (code > 10) {
                    code -= 10;

                    if (code == 1) {
                        unit.squad = 2;
                        textureUsed[2] = true;
                    }
                }

                // Remainders 2, 3 and 4 set squad 5, 6 and 6, so code 23 ends with squad 6.
                if (code == 2) {
                    unit.squad = 5;
                }

                if (code == 3 || code == 4) {
                    unit.squad = 6;
                }

                // typeId keeps only the reduced code. modelUsed records which codes occur, and
                // baseHealth is later indexed by this same reduced value.
                unit.typeId = (byte) code;
                modelUsed[code] = true;
                ptr += 2;
                int angle;
                // Same sign and fold rule as camAngleX: raw 90 gives 270, -90 gives 90, and 0
                // gives 0.
                if ((angle = Renderer.readShort(levelData[ptr], levelData[ptr + 1])) > 360) {
                    angle -= 65536;
                }

                int direction;
                if (angle < 0) {
                    direction = -angle;
                } else {
                    direction = 360 - angle;
                }

                if (direction == 360) {
                    direction = 0;
                }

                // Both table values are negated before being stored as the facing vector;
                // direction keeps the folded angle used as the table index.
                unit.facingVector[0] = -Renderer.cosTable[direction];
                unit.facingVector[1] = -Renderer.sinTable[direction];
                unit.direction = (short) direction;
                // kind holds the tile index the unit was listed under.
                unit.kind = (short) i;
                actorIdx++;
            }
        }

        for (int i = 0; i < units.length; i++) {
            // Starting health comes from baseHealth indexed by the reduced type, so every typeId
            // must be within that table.
            units[i].health = baseHealth[units[i].typeId];
        }

        ptr += 2;
        // The count is cast to byte before sizing the array, so it must stay below 128; each entry
        // is three shorts.
        lightPointCount = (byte) Renderer.readShort(levelData[ptr], levelData[ptr + 1]);
        lightPoints = new short[lightPointCount * 3];

        for (int i = 0; i < lightPointCount; i++) {
            ptr += 2;
            lightPoints[i * 3] = (short) Renderer.readShort(levelData[ptr], levelData[ptr + 1]);
            ptr += 2;
            lightPoints[i * 3 + 1] = (short) Renderer.readShort(levelData[ptr], levelData[ptr + 1]);
            ptr += 2;
            lightPoints[i * 3 + 2] = (short) Renderer.readShort(levelData[ptr], levelData[ptr + 1]);
        }

        // One pair is skipped without being read before the cell count.
        ptr += 2;
        ptr += 2;
        int cellCount;
        routeSectors = new byte[cellCount = Renderer.readShort(levelData[ptr], levelData[ptr + 1])];

        for (int i = 0; i < cellCount; i++) {
            ptr += 2;
            routeSectors[i] = (byte) Renderer.readShort(levelData[ptr], levelData[ptr + 1]);
        }

        // Stays 0 until the last iteration of the loop below, where unit 0 supplies it.
        cameraAngle = 0;

        // Units are processed from the highest index down, so unit 0 is initialised and placed
        // last. Its placed tile and position then feed cameraAngle and cameraPosition, and its direction
        // is set from camAngleX.
        for (int i = actorCount - 1; i >= 0; i--) {
            Renderer.initActor(units[i]);
            Renderer.placeActor(units[i]);

            if (i == 0) {
                cameraAngle = units[i].kind;
                cameraPosition[0] = units[0].x;
                cameraPosition[1] = units[0].y;
                cameraPosition[2] = units[0].z + 4587520;
                units[0].direction = (short) camAngleX;
            } else {
                // Every other unit gets a random starting delay from Renderer.random(10).
                units[i].delay = (byte) Renderer.random(10);
            }
        }

        units[0].kind = (short) cameraAngle;
    }

   /*
    * Builds and loads everything a battle level needs, and turns movement commands into a velocity
    * for the controlled unit. initGame is the single entry point: it allocates tables, loads the
    * level, then reads the 3D models, object meshes, textures and text it needs, and reports
    * progress from 10 up to 100. Model and mesh loaders mark each texture index they use in the
    * textureUsed array, and loadTextures later reads only the textures marked there. So
    * allocateFlags must run before the loaders, and both loaders must run before loadTextures.
    * loadSettings fills the option flags and per-slot values from ResourceLoader.data, and the push
    * methods write to the velocity of units[0] or of the unit it names.
    */
   /**
    * All state is static, so a second initGame call replaces the tables of the first one.
    */


    /**
     * level 0 skips the script, asset and label loading steps, and level is also stored as
     * GameScreen.currentLevel. Steps run in a fixed order: flags and tables, then loadLevelData and
     * GameScreen.playLevelMusic, then models, meshes and textures.
     */
    public static final void initGame(int level) {
        GameScreen.pendingCommand = 0;
        GameScreen.peerReady = false;
        GameScreen.syncCountdown = 5;
        GameScreen.started = false;
        GameScreen.currentLevel = (byte) level;
        entityHistory = new byte[4];

        for (int i = 0; i < 4; ++i) {
            entityHistory[i] = -1;
        }

        peerEntityHistory = new byte[4];

        for (int i = 0; i < 4; ++i) {
            peerEntityHistory[i] = -1;
        }

        // Fixed-size work tables are allocated here, before loadLevelData runs.
        viewScreen = new int[60960];
        MenuView.gameLoop.setProgress(10);
        allocateFlags();
        MenuView.gameLoop.setProgress(15);
        faceOrder = new int[206];
        heights = new int[206];
        bounds = new int[200];
        clipInput = new Vertex[10];
        scratchVertices = new Vertex[10];

        for (int i = 0; i < 10; ++i) {
            clipInput[i] = new Vertex();
            scratchVertices[i] = new Vertex();
        }

        // fixed-point reciprocal tables
        reciprocals = new int[641];

        for (int i = 1; i < 641; ++i) {
            // Index 0 stays 0, so a caller dividing by zero through this table gets 0 instead of
            // an exception. For example, entry 3 holds 65536 / 3 = 21845.
            reciprocals[i] = 65536 / i;
        }

        reciprocals18 = new int[33600];

        for (int i = 1; i < 33600; ++i) {
            // Same idea with a 262144 numerator. For example, entry 4 holds 65536.
            reciprocals18[i] = 262144 / i;
        }

        transformedVertices = new int[618];
        cameraPosition = new int[3];
        angles = new int[3];
        bullets = new int[50][13];
        effectQueue = new int[15][6];
        shadedPalette = new int[128];
        MenuView.gameLoop.setProgress(25);
        loadLevelData(level);
        MenuView.gameLoop.setProgress(40);
        GameScreen.playLevelMusic(level);
        // The two counts are read only after loadLevelData and GameScreen.playLevelMusic return, so
        // these sizes use whatever those calls left in actorCount and spriteCount.
        effectPosition = new int[65 + actorCount + spriteCount];
        checkpoints = new int[65 + actorCount + spriteCount];
        createScratchEntity();
        loadMeshes();
        MenuView.gameLoop.setProgress(45);
        units[0].flags = 1;
        models = new ScriptData[5];

        for (int type = 0; type < 5; ++type) {
            if (modelUsed[type]) {
                // Model layout: a 12-byte header that is skipped, four 2-byte counts, then vertex
                // frames, faces, per-face normal bytes, UV pairs, UV indices and texture indices.
                byte[] data = ResourceLoader.instance.readBytes("un" + type, -1);
                models[type] = new ScriptData();
                ScriptData model = models[type];
                int offset = 12;
                int vertexCount = Renderer.readShort(data[12], data[13]);
                offset += 2;
                int faceCount = Renderer.readShort(data[14], data[15]);
                offset += 2;
                int uvCount = Renderer.readShort(data[16], data[17]);
                offset += 2;
                // offset is already 18 here and is not advanced. Every later read first adds 2, so
                // the first vertex is read at byte 20.
                int frameCount = Renderer.readShort(data[18], data[19]);
                model.frames = new short[frameCount][];
                model.frameNormals = new byte[frameCount][];
                model.vertexCount = vertexCount;
                model.faceCount = faceCount;

                for (int frame = 0; frame < frameCount; ++frame) {
                    model.frameNormals[frame] = new byte[faceCount * 3];
                    // Each frame has room for 13 more vertices than the file holds. The extra
                    // slots stay zero.
                    model.frames[frame] = new short[(vertexCount + 13) * 3];
                }

                // Shift binds looser than +, so this is (faceCount + 22) * 16 shorts. Each face
                // uses a 16-short record: 0-2 vertex offsets, 3-8 UV pairs, 9 texture.
                model.faces = new short[faceCount + 22 << 4];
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
                        model.frames[frame][v * 3] = (short) (Renderer.readShort(data[offset], data[offset + 1]) * signX);
                        offset += 2;
                        model.frames[frame][v * 3 + 1] = (short) (Renderer.readShort(data[offset], data[offset + 1]) * signY);
                        offset += 2;
                        model.frames[frame][v * 3 + 2] = (short) Renderer.readShort(data[offset], data[offset + 1]);
                    }
                }

                int faceEnd = faceCount << 4;

                for (int face = 0; face < faceEnd; face += 16) {
                    offset += 2;
                    // Vertex numbers are multiplied by 3 so that they index straight into the
                    // packed x,y,z frame array.
                    model.faces[face] = (short) (Renderer.readShort(data[offset], data[offset + 1]) * 3);
                    offset += 2;
                    model.faces[face + 1] = (short) (Renderer.readShort(data[offset], data[offset + 1]) * 3);
                    offset += 2;
                    model.faces[face + 2] = (short) (Renderer.readShort(data[offset], data[offset + 1]) * 3);
                }

                int normalEnd = faceCount * 3;
                // After the last face read, offset still points at the first byte of that short.
                // This step moves it to the second byte, so each following pre-increment lands on
                // a new single normal byte.
                ++offset;

                for (int frame = 0; frame < frameCount; ++frame) {
                    for (int n = 0; n < normalEnd; n += 3) {
                        ++offset;
                        model.frameNormals[frame][n] = (byte) (data[offset] * signX);
                        ++offset;
                        model.frameNormals[frame][n + 1] = (byte) (data[offset] * signY);
                        ++offset;
                        model.frameNormals[frame][n + 2] = data[offset];
                    }
                }

                // Steps back one byte so that the next 2-byte pre-increment starts right after the
                // last normal byte.
                --offset;

                for (int uv = 0; uv < uvLength; uv += 2) {
                    offset += 2;
                    // Converts thousandths to a 0-256 texture scale. For example, a stored 500
                    // becomes 256 * 500 / 1000 = 128.
                    uvs[uv] = (short) (int) (256L * Renderer.readShort(data[offset], data[offset + 1]) / 1000L);
                    offset += 2;
                    uvs[uv + 1] = (short) (int) (256L * Renderer.readShort(data[offset], data[offset + 1]) / 1000L);
                }

                int uvFaceEnd = faceCount << 4;

                for (int face = 0; face < uvFaceEnd; face += 16) {
                    offset += 2;
                    // Each of the three corners gives a UV index. index*2 picks u and index*2+1
                    // picks v from the uvs table.
                    model.faces[face + 3] = uvs[Renderer.readShort(data[offset], data[offset + 1]) << 1];
                    model.faces[face + 4] = uvs[(Renderer.readShort(data[offset], data[offset + 1]) << 1) + 1];
                    offset += 2;
                    model.faces[face + 5] = uvs[Renderer.readShort(data[offset], data[offset + 1]) << 1];
                    model.faces[face + 6] = uvs[(Renderer.readShort(data[offset], data[offset + 1]) << 1) + 1];
                    offset += 2;
                    model.faces[face + 7] = uvs[Renderer.readShort(data[offset], data[offset + 1]) << 1];
                    model.faces[face + 8] = uvs[(Renderer.readShort(data[offset], data[offset + 1]) << 1) + 1];
                }

                // texture index of each face
                for (int face = 0; face < uvFaceEnd; face += 16) {
                    offset += 2;
                    // Stored as a 2-byte value but kept as a byte. It must be below 57 to fit the
                    // textureUsed array.
                    model.faces[face + 9] = (byte) Renderer.readShort(data[offset], data[offset + 1]);
                    textureUsed[model.faces[face + 9]] = true;
                }
            }
        }

        bindUnitModels();
        MenuView.gameLoop.setProgress(50);
        clearSlots();
        MenuView.gameLoop.setProgress(55);
        if (level != 0) {
            ScriptRunner.loadScript(level);
        }

        resetLevelState(level);
        if (level != 0) {
            loadAssets();
        }

        MenuView.gameLoop.setProgress(60);
        loadTextures();
        MenuView.gameLoop.setProgress(90);
        releaseFlags();
        if (level != 0) {
            loadTexts(level);
        }

        MenuView.gameLoop.setProgress(100);
        if (MenuView.cheatMode) {
            for (int i = 1; i < 7; ++i) {
                loadedAmmo[i] = clipSizes[i];
                reserveAmmo[i] = maxReserve[i];
                ownedWeapons[i] = 1;
            }
        }

        if (demoMode) {
            ScriptRunner.runLoop();
            if (!DialogState.hosting) {
                GameScreen.link.outBuffer[1] = 1;
                DialogState.open = false;
                GameScreen.peerReady = true;
            }
        }
    }

    /**
     * Points each unit at the shared arrays of its model type, with type 0 treated as type 1.
     * Units whose model type was not loaded keep the arrays they already had.
     */
    private static void bindUnitModels() {
        for (int i = 0; i < units.length; ++i) {
            byte modelType = units[i].typeId;
            if (modelType == 0) {
                modelType = 1;
            }

            if (models[modelType] != null) {
                units[i].frameNormals = models[modelType].frameNormals;
                units[i].frames = models[modelType].frames;
                units[i].faces = models[modelType].faces;
            }
        }
    }

    /**
     * The sizes match the loops that read these flags: 57 textures in loadTextures, 59 meshes in
     * loadMeshes and 5 model types in initGame.
     */
    private static void allocateFlags() {
        textureUsed = new boolean[57];
        meshUsed = new boolean[59];
        modelUsed = new boolean[5];
    }

    /**
     * level is 1-based here and is turned into an index into the "tg" string table. Each text is
     * wrapped to a width of 240 with the game font, giving one line array per text.
     */
    private static void loadTexts(int level) {
        --level;
        String[][] allTexts = ResourceLoader.instance.readStrings("tg", 61);
        String[] levelTexts = new String[allTexts[level].length];

        for (int i = 0; i < allTexts[level].length; ++i) {
            levelTexts[i] = new String(allTexts[level][i]);
        }

        texts = new String[levelTexts.length][];

        for (int i = 0; i < levelTexts.length; ++i) {
            texts[i] = ResourceLoader.instance.wrapText(levelTexts[i], GameScreen.font, 240, true);
        }
    }

    /**
     * Loads the meshes of object ids whose meshUsed entry is set, then copies mesh data and the
     * "oi" flags onto each actor. Last, it lists the actors of types 40 to 43.
     */
    private static final void loadMeshes() {
        meshes = new Mesh[59];

        for (int id = 0; id < 59; ++id) {
            if (meshUsed[id]) {
                byte[] data = ResourceLoader.instance.readBytes("o/o" + id, -1);
                meshes[id] = new Mesh();
                Mesh sprite = meshes[id];
                int offset = 0;
                // The first six 2-byte values are widened to 16.16 fixed point. The first three
                // are also used below as extents for a bounding radius.
                sprite.maxX = Renderer.readShort(data[0], data[1]) << 16;
                offset += 2;
                sprite.maxY = Renderer.readShort(data[2], data[3]) << 16;
                offset += 2;
                sprite.maxZ = Renderer.readShort(data[4], data[5]) << 16;
                offset += 2;
                sprite.minX = Renderer.readShort(data[6], data[7]) << 16;
                offset += 2;
                sprite.minY = Renderer.readShort(data[8], data[9]) << 16;
                offset += 2;
                sprite.minZ = Renderer.readShort(data[10], data[11]) << 16;
                int extentX = sprite.maxX >> 16;
                int extentY = sprite.maxY >> 16;
                int extentZ = sprite.maxZ >> 16;
                int lengthSquared = extentX * extentX + extentY * extentY + extentZ * extentZ;
                int bit = 65536;
                int radius = 0;

                // integer square root, bit by bit
                while ((bit >>= 1) > 0) {
                    if ((radius + bit) * (radius + bit) <= lengthSquared) {
                        radius += bit;
                    }
                }

                // Shift binds looser than *, so this is radius * 3840, and boundY is radius *
                // 504. For example, radius 5 gives 19200 and 2520.
                sprite.boundX = (radius << 3) * 240 << 1;
                sprite.boundY = (radius << 1) * 252;
                offset += 2;
                offset += 2;
                offset += 2;
                offset += 2;
                // These steps take offset from 10 to 20 and skip bytes 12 to 19. The counts are
                // then read at fixed positions 20, 22 and 24, and the first vertex at 26.
                offset += 2;
                int vertexCount = Renderer.readShort(data[20], data[21]);
                offset += 2;
                int faceCount = Renderer.readShort(data[22], data[23]);
                offset += 2;
                int uvCount = Renderer.readShort(data[24], data[25]);
                sprite.vertexCount = vertexCount;
                sprite.vertices = new short[vertexCount * 3];
                sprite.faces = new short[faceCount << 4];
                int uvLength = uvCount << 1;
                int[] uvs = new int[uvLength];
                int index = 0;

                for (int v = 0; v < vertexCount; ++v) {
                    offset += 2;
                    sprite.vertices[index] = (short) Renderer.readShort(data[offset], data[offset + 1]);
                    offset += 2;
                    sprite.vertices[index + 1] = (short) Renderer.readShort(data[offset], data[offset + 1]);
                    offset += 2;
                    sprite.vertices[index + 2] = (short) Renderer.readShort(data[offset], data[offset + 1]);
                    index += 3;
                }

                index = 0;

                for (int face = 0; face < faceCount; ++face) {
                    offset += 2;
                    sprite.faces[index] = (short) (Renderer.readShort(data[offset], data[offset + 1]) * 3);
                    offset += 2;
                    sprite.faces[index + 1] = (short) (Renderer.readShort(data[offset], data[offset + 1]) * 3);
                    offset += 2;
                    sprite.faces[index + 2] = (short) (Renderer.readShort(data[offset], data[offset + 1]) * 3);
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
                    uvs[uv] = (int) (scale * Renderer.readShort(data[offset], data[offset + 1]) / 100L);
                    offset += 2;
                    uvs[uv + 1] = (int) (scale * Renderer.readShort(data[offset], data[offset + 1]) / 100L);
                }

                index = 0;

                for (int face = 0; face < faceCount; ++face) {
                    offset += 2;
                    sprite.faces[index + 3] = (short) uvs[Renderer.readShort(data[offset], data[offset + 1]) << 1];
                    sprite.faces[index + 4] = (short) uvs[(Renderer.readShort(data[offset], data[offset + 1]) << 1) + 1];
                    offset += 2;
                    sprite.faces[index + 5] = (short) uvs[Renderer.readShort(data[offset], data[offset + 1]) << 1];
                    sprite.faces[index + 6] = (short) uvs[(Renderer.readShort(data[offset], data[offset + 1]) << 1) + 1];
                    offset += 2;
                    sprite.faces[index + 7] = (short) uvs[Renderer.readShort(data[offset], data[offset + 1]) << 1];
                    sprite.faces[index + 8] = (short) uvs[(Renderer.readShort(data[offset], data[offset + 1]) << 1) + 1];
                    index += 16;
                }

                index = 0;
                // Moves past the last UV index short. Texture indices then follow as one byte per
                // face, not two.
                offset += 2;

                // texture index of each face
                for (int face = 0; face < faceCount; ++face) {
                    sprite.faces[index + 9] = (short) data[offset];
                    textureUsed[sprite.faces[index + 9]] = true;
                    ++offset;
                    index += 16;
                }
            }
        }

        byte[] objectInfo = ResourceLoader.instance.readBytes("oi", -1);

        for (int i = 0; i < actors.length; ++i) {
            Entity actor = actors[i];
            // Each type has 4 bytes in "oi". Bytes 0, 1 and 3 set cullBackFaces, shaded and
            // locked, and byte 2 is not read here.
            if (actor.type < 120) {
                int infoIndex = actor.type << 2;
                if (objectInfo[infoIndex] == 1) {
                    actor.cullBackFaces = true;
                }

                if (objectInfo[infoIndex + 1] == 1) {
                    actor.shaded = true;
                }

                if (objectInfo[infoIndex + 3] == 1) {
                    actor.locked = true;
                }

                Mesh sprite = meshes[actor.type];
                // The actor shares the mesh arrays of its sprite rather than getting its own copy.
                actor.vertices = sprite.vertices;
                actor.faces = sprite.faces;
                actor.maxX = sprite.maxX;
                actor.minX = sprite.minX;
                actor.maxY = sprite.maxY;
                actor.minY = sprite.minY;
                actor.maxZ = sprite.maxZ;
                actor.minZ = sprite.minZ;
            }
        }

        int specialCount = 0;

        // The first pass counts the matches so the array can be sized exactly. The second pass
        // fills in triples of actor index, 0 and 0.
        for (int i = 0; i < actors.length; ++i) {
            if (actors[i].type > 39 && actors[i].type < 44) {
                ++specialCount;
            }
        }

        lifts = new short[specialCount * 3];
        int slot = 0;

        for (int i = 0; i < actors.length; ++i) {
            if (actors[i].type > 39 && actors[i].type < 44) {
                lifts[slot * 3] = (short) i;
                lifts[slot * 3 + 1] = 0;
                lifts[slot * 3 + 2] = 0;
                ++slot;
            }
        }
    }

    /**
     * When firstRun is set, defaults are written and saved, and firstRun is cleared so the next call
     * takes the loading path. keepSlot keeps currentLevel, and loadOptions controls
     * whether option flags are read.
     */
    static final void loadSettings(boolean keepSlot, boolean loadOptions) {
        ResourceLoader.dirty = true;
        ResourceLoader.sync();
        if (GameScreen.firstRun) {
            GameScreen.vibrationOn = true;
            GameScreen.progress = 0;
            GameScreen.firstRun = false;
            GameScreen.autoAim = true;
            PowerLevel.volume = 60;
            GameScreen.currentLevel = 1;
            GameScreen.turnSpeed = 0;
            GameScreen.animation = 0;

            for (int i = 0; i < GameScreen.levelScores.length; ++i) {
                GameScreen.levelScores[i] = 0;
            }

            GameScreen.gameOver = true;
            saveProgress(false, true);
        } else {
            if (loadOptions) {
                PowerLevel.volume = ResourceLoader.data[0];
                if (ResourceLoader.data[1] == 1) {
                    GameScreen.gameOver = true;
                } else {
                    GameScreen.gameOver = false;
                }

                if (ResourceLoader.data[2] == 1) {
                    // This flag is inverted: a stored 1 clears inMiniGame.
                    GameScreen.inMiniGame = false;
                } else {
                    GameScreen.inMiniGame = true;
                }

                if (ResourceLoader.data[3] == 1) {
                    GameScreen.autoAim = true;
                } else {
                    GameScreen.autoAim = false;
                }

                GameScreen.turnSpeed = ResourceLoader.data[11];
                // Also inverted: only a stored 0 sets eventFired.
                if (ResourceLoader.data[13] == 0) {
                    GameScreen.eventFired = true;
                } else {
                    GameScreen.eventFired = false;
                }

                if (ResourceLoader.data[16] == 1) {
                    GameScreen.vibrationOn = true;
                } else {
                    GameScreen.vibrationOn = false;
                }

                GameScreen.animation = ResourceLoader.data[20];
                if (ResourceLoader.data[21] == 1) {
                    // Index 21 is read after index 3, so it decides the final value of autoAim.
                    GameScreen.autoAim = true;
                } else {
                    GameScreen.autoAim = false;
                }
            }

            if (!keepSlot) {
                GameScreen.currentLevel = ResourceLoader.data[17];
            }

            if (GameScreen.currentLevel == 0) {
                // Slot 0 is treated as slot 1 so that the offset below never falls before the
                // header.
                GameScreen.currentLevel = 1;
            }

            Language.difficulty = ResourceLoader.data[18];
            GameScreen.progress = ResourceLoader.data[19];
            // each level takes 18 bytes after a 22-byte header
            int offset = 22 + 18 * (GameScreen.currentLevel - 1);
            int mask = 1;
            // Overrides the language read from index 18 with the value stored for the slot.
            Language.difficulty = ResourceLoader.data[offset];
            ++offset;

            for (int i = 0; i < 7; ++i) {
                // Bit i sets entry i. For example, a byte of binary 101 gives entries 1, 0, 1 for
                // the first three.
                if ((ResourceLoader.data[offset] & mask) != 0) {
                    ownedWeapons[i] = 1;
                } else {
                    ownedWeapons[i] = 0;
                }

                mask <<= 1;
            }

            ++offset;

            for (int i = 0; i < 7; ++i) {
                loadedAmmo[i] = ResourceLoader.data[offset];
                ++offset;
            }

            for (int i = 0; i < 7; ++i) {
                reserveAmmo[i] = ResourceLoader.data[offset];
                ++offset;
            }

            ownedWeapons[0] = 1;
            weaponCursor = ResourceLoader.data[offset];
            ++offset;
            currentWeapon = ResourceLoader.data[offset];
            ++offset;

            for (int i = 0; i < GameScreen.levelScores.length; ++i) {
                // Each entry is built from two bytes, with the first byte as the high part.
                GameScreen.levelScores[i] = (short) (ResourceLoader.data[offset] << 8 | ResourceLoader.data[offset + 1] & 0xff);
                offset += 2;
            }
        }
    }

    /**
     * Only creates the player entity.
     */
    private static void createScratchEntity() {
        scratchEntity = new Entity();
    }

    /**
     * Loads a palette and image for each texture id marked in textureUsed, then cuts the sprite sheet
     * into images. Progress goes from 60 toward 90 while this runs.
     */
    private static void loadTextures() {
        textureCount = 0;
        textures = new byte[57][];
        palettes = new int[57][];
        int shownProgress = 0;

        for (int id = 0; id < 57; ++id) {
            if (textureUsed[id]) {
                ++textureCount;

                try {
                    // Any exception here leaves textures[id] and palettes[id] null, and loading goes
                    // on with the next id.
                    byte[] data = ResourceLoader.instance.readBytes(ResourceLoader.decode(bufferA) + id, -1);
                    palettes[id] = decodePalette(data);
                    textures[id] = decodeImage(data, false, 0, 0, 0, 0);
                    // Progress is reported only when the step grows. For example, id 19 gives 19 *
                    // 30 / 57 = 10, which shows as 70.
                    if (id * 30 / 57 > shownProgress) {
                        shownProgress = id * 30 / 57;
                        MenuView.gameLoop.setProgress(shownProgress + 60);
                    }
                } catch (Exception ignored) {
                    // a texture that fails to load is skipped
                }
            }
        }

        graphics = new byte[91][];
        byte[] sheet = ResourceLoader.instance.readBytes(ResourceLoader.decode(bufferB), -1);
        // textureRects is read only after this call returns, and its four values per image give the
        // region of the sheet to decode.
        int imageCount = loadTextureRects();
        spritePalette = decodePalette(sheet);

        for (int i = 0; i < imageCount; ++i) {
            graphics[i] = decodeImage(sheet, true, textureRects[i][0], textureRects[i][1], textureRects[i][2], textureRects[i][3]);
        }

        MenuView.loadResources();
    }

    /**
     * partner -1 means units[0] moves itself. Otherwise the unit it names gets the velocity. Forward
     * is (cos, sin) of camAngleX, and the other push methods turn that vector.
     */
    static final void pushForward() {
        if (units[0].partner == -1) {
            units[0].velocity[0] = Renderer.cosTable[camAngleX];
            units[0].velocity[1] = Renderer.sinTable[camAngleX];
        } else {
            units[units[0].partner].velocity[0] = Renderer.cosTable[camAngleX];
            units[units[0].partner].velocity[1] = Renderer.sinTable[camAngleX];
        }

        bounce = true;
    }

    /**
     * Forward turned a quarter clockwise: (sin, -cos). With cos c and sin s, forward (c, s)
     * becomes (s, -c).
     */
    static final void pushRight() {
        if (units[0].partner == -1) {
            units[0].velocity[0] = Renderer.sinTable[camAngleX];
            units[0].velocity[1] = -Renderer.cosTable[camAngleX];
        } else {
            units[units[0].partner].velocity[0] = Renderer.sinTable[camAngleX];
            units[units[0].partner].velocity[1] = -Renderer.cosTable[camAngleX];
        }

        bounce = true;
    }

    /**
     * The opposite of pushRight: (-sin, cos), a quarter turn counter-clockwise from forward.
     */
    static final void pushLeft() {
        if (units[0].partner == -1) {
            units[0].velocity[0] = -Renderer.sinTable[camAngleX];
            units[0].velocity[1] = Renderer.cosTable[camAngleX];
        } else {
            units[units[0].partner].velocity[0] = -Renderer.sinTable[camAngleX];
            units[units[0].partner].velocity[1] = Renderer.cosTable[camAngleX];
        }

        bounce = true;
    }

    /**
     * Forward negated. For example, forward (c, s) becomes (-c, -s).
     */
    static final void pushBack() {
        if (units[0].partner == -1) {
            units[0].velocity[0] = -Renderer.cosTable[camAngleX];
            units[0].velocity[1] = -Renderer.sinTable[camAngleX];
        } else {
            units[units[0].partner].velocity[0] = -Renderer.cosTable[camAngleX];
            units[units[0].partner].velocity[1] = -Renderer.sinTable[camAngleX];
        }

        bounce = true;
    }

   /*
    * Runs the per-frame level logic of a Canvas-based game: proximity checks against per-level
    * trigger points, movement of paired door panels, health regeneration, weapon spread and recoil
    * timers, level loading and advancing, saving progress into the ResourceLoader byte array, and drawing
    * the focused node. All state lives in static fields shared by these methods. Positions are 16.16
    * fixed point, so values are shifted by 16 to convert to whole units, and distance tests add up
    * absolute axis differences and compare the sum with 19660800, which is 300 << 16. loadLevel must
    * run first, because the per-frame methods index units, entities, doors and the lookup arrays it
    * sets up.
    */


    // 检查玩家是否靠近当前关卡的触发点
    static final void checkTriggers() {
        // Runs only outside the tutorial or after it is completed; otherwise eventId keeps
        // its previous value, because the clear on the next line is skipped.
        if (!demoMode || DialogState.hosting) {
            Actor player = units[0];
            // Cleared each call, so a point counts as near only while the player stays within 300
            // units of it.
            eventId = 0;
            switch (GameScreen.currentLevel) {
                case 2:
                    if (doorStates[9] == 10) {
                        // While the door is in state 10 and the player is in the matching state,
                        // the player's x is clamped so it cannot pass the closed door's line; the
                        // other clamps below follow the same pattern on x or y.
                        if (player.kind == 8 && player.x < 304742400) {
                            player.x = 304742400;
                        }
                        // Example: with the player at x = 284819456 and y = 110755840 + 19595264,
                        // the sum is 19595264, just under 19660800, so door 9 becomes the near
                        // point.
                        if (Math.abs(player.x - 284819456) + Math.abs(player.y - 110755840) < 19660800) {
                            eventId = 9;
                        }
                    }
                    if (doorStates[32] == 10) {
                        if (player.kind == 31 && player.x < -285081600) {
                            player.x = -285081600;
                        }
                        if (Math.abs(player.x + 281280512) + Math.abs(player.y - 235274240) < 19660800) {
                            eventId = 32;
                        }
                        // Door 32 is checked after door 9, so when both are in range door 32 wins.
                        return;
                    }
                    return;
                case 3:
                    // Until trigger state 2 leaves 0, only the first point is offered and the door
                    // check below is skipped.
                    if (lifts[2] == 0) {
                        if (Math.abs(player.x + 274595840) + Math.abs(player.y - 117964800) < 19660800) {
                            eventId = 1;
                        }
                        return;
                    }
                    if (doorStates[39] == 10) {
                        if (player.x > 6553600) {
                            player.x = 6553600;
                        }
                        if (Math.abs(player.x + 274595840) + Math.abs(player.y + 9961472) < 19660800) {
                            eventId = 39;
                        }
                    }
                    return;
                case 4:
                    if (doorStates[15] == 10) {
                        if (player.kind == 13 && player.y > -134348800) {
                            player.y = -134348800;
                        }
                        if (Math.abs(player.x - 88473600) + Math.abs(player.y - 38666240) < 19660800) {
                            eventId = 15;
                        }
                    }
                    if (doorStates[30] == 10) {
                        if (player.kind == 29 && player.y < 108134400) {
                            player.y = 108134400;
                        }
                        if (Math.abs(player.x) + Math.abs(player.y - 108134400) < 19660800) {
                            eventId = 30;
                        }
                        return;
                    }
                    // Reached only when door 30 is not in state 10, because the block above
                    // returns early.
                    if (lifts[2] == 0 && Math.abs(player.x - 4390912) + Math.abs(player.y - 655360) < 19660800) {
                        eventId = -1;
                    }
                    return;
                case 5:
                    if (doorStates[18] == 10) {
                        if ((player.kind == 13 || player.kind == 23) && player.x > 68812800) {
                            player.x = 68812800;
                        }
                        // This level also compares z, so the distance is a three-axis sum.
                        if (Math.abs(player.x + 16384000) + Math.abs(player.y - 59441152) + Math.abs(player.z - 46923776)
                                < 19660800) {
                            eventId = 18;
                        }
                        return;
                    }
                    return;
                case 6:
                    if (lifts[2] == 0) {
                        if (Math.abs(player.x - 78643200) + Math.abs(player.y - 274595840) + Math.abs(player.z - 65536000)
                                < 19660800) {
                            eventId = -1;
                        }
                        return;
                    }
                    break;
                case 8:
                    if (lifts[2] == 0) {
                        if (Math.abs(player.x - 39321600) + Math.abs(player.y + 472514560) < 19660800) {
                            eventId = -1;
                        }
                        return;
                    }
                    return;
                case 9:
                    // Checks run in a fixed order of trigger, door 44, then switch point, so a
                    // later match in range takes priority.
                    if (lifts[2] == 0 && Math.abs(player.x - 77987840) + Math.abs(player.y + 373555200) < 19660800) {
                        eventId = -1;
                    }
                    if (doorStates[44] == 10) {
                        if (player.kind == 45 && player.y < -522649600) {
                            player.y = -522649600;
                        }
                        if (Math.abs(player.x + 9240576) + Math.abs(player.y + 530186240) < 19660800) {
                            eventId = 44;
                        }
                    }
                    if (switchFlags != 0) {
                        if (Math.abs(player.x + 29818880) + Math.abs(player.y + 294256640) < 19660800) {
                            eventId = 100;
                        }
                        return;
                    }
                    return;
                case 10:
                    if (lifts[2] == 0 && Math.abs(player.x) + Math.abs(player.y - 77660160) < 19660800) {
                        eventId = -1;
                    }
                    // Triggers 2, 5 and 8 in lifts map to -1, -2 and -3; if several are in
                    // range, the last one checked wins.
                    if (lifts[5] == 0 && Math.abs(player.x - 176291840) + Math.abs(player.y + 265420800) < 19660800) {
                        eventId = -2;
                    }
                    if (lifts[8] == 0 && Math.abs(player.x + 176291840) + Math.abs(player.y + 265420800) < 19660800) {
                        eventId = -3;
                    }
                    if (doorStates[42] == 10) {
                        if (player.kind == 41 && player.x < -104857600) {
                            player.x = -104857600;
                        }
                        if (Math.abs(player.x + 28835840) + Math.abs(player.y - 933888000) < 19660800) {
                            eventId = 42;
                        }
                    }
                    if (doorStates[45] == 10) {
                        if (player.kind == 41 && player.y > 792985600) {
                            player.y = 792985600;
                        }
                        if (Math.abs(player.x - 206438400) + Math.abs(player.y - 737280000) < 19660800) {
                            eventId = 45;
                        }
                        return;
                    }
                    return;
                case 11:
                    // First pass: triggers 0 to 10 are active when their state is 0 or -1, take
                    // coordinates from triggerPositions[3n..3n+2], and report as -(n + 1), so
                    // trigger 0 gives -1.
                    for (int trigger = 0; trigger < 11; trigger++) {
                        if ((lifts[2 + trigger * 3] == 0 || lifts[2 + trigger * 3] == -1)
                                && Math.abs(player.x - (triggerPositions[trigger * 3] << 16))
                                + Math.abs(player.y - (triggerPositions[trigger * 3 + 1] << 16))
                                + Math.abs(player.z - (triggerPositions[trigger * 3 + 2] << 16)) < 19660800) {
                            eventId = (byte) -(trigger + 1);
                        }
                    }
                    // Second pass, run only if no negative trigger matched: triggers 5 to 9 count
                    // when their state is 0 or 1, read coordinates 15 entries further on, and
                    // report a positive n.
                    if (eventId == 0) {
                        for (int trigger = 5; trigger < 10; trigger++) {
                            if ((lifts[2 + trigger * 3] == 0 || lifts[2 + trigger * 3] == 1) && Math.abs(player.x
                                    - (triggerPositions[trigger * 3 + 15] << 16))
                                    + Math.abs(player.y - (triggerPositions[trigger * 3 + 1 + 15] << 16))
                                    + Math.abs(player.z - (triggerPositions[trigger * 3 + 2 + 15] << 16)) < 19660800) {
                                eventId = (byte) trigger;
                            }
                        }
                    }
                    if (doorStates[65] == 10 && player.kind == 39 && player.x > 128450560) {
                        player.x = 128450560;
                    }
                    // Switch points 64 and 65 are checked last and override any trigger match
                    // while their flag bit is still clear.
                    if ((switchFlags & 1) == 0 && Math.abs(player.x - 30277632) + Math.abs(player.y + 18612224)
                            + Math.abs(player.z - 660471808) < 19660800) {
                        eventId = 64;
                    }
                    if ((switchFlags & 2) == 0 && Math.abs(player.x + 29294592) + Math.abs(player.y + 39714816)
                            + Math.abs(player.z - 660471808) < 19660800) {
                        eventId = 65;
                    }
                    return;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Lights an entity by its distance from the centroid of three vertices: faces[start..start+2]
     * give offsets into vertices, where x sits at the offset and y one entry after it. The squared
     * distance in whole units is scaled by 65536 and shifted right 28, which amounts to dividing
     * it by 4096; that value is capped at 255 and subtracted from 255 before base is added.
     * Example: dx = 64 and dy = 0 give 4096, shade 1, result base + 254. With dx = 1024, shade
     * caps at 255 and the result is just base. The final sum is capped at 255 as well.
     */
    private static int computeShade(short[] vertices, short[] faces, int start, int base, Entity entity) {
        int shade = 0;

        int dx = (entity.x >> 16) -
                (vertices[faces[start]] + vertices[faces[start + 1]] + vertices[faces[start + 2]]) / 3;
        int dy = (entity.y >> 16) -
                (vertices[faces[start] + 1] + vertices[faces[start + 1] + 1] + vertices[faces[start + 2] + 1]) / 3;
        if ((shade = (int) ((65536L * (dx * dx + dy * dy)) >> 28)) > 255) {
            shade = 255;
        }

        int result;
        if ((result = base + (255 - shade)) > 255) {
            result = 255;
        }
        return result;
    }

    // 切换到下一关
    static final boolean nextLevel() {
        // From level 12 or later there is no next level: it switches to screen 29 and returns
        // true, the only case where the result is true.
        if (GameScreen.currentLevel >= 12) {
            MenuView.screenState = 29;
            MenuView.menuShown = true;
            GameScreen.worldPaused = true;
            return true;
        }
        // Records the score of the level just finished in GameScreen.levelScores before the counter
        // moves on.
        GameScreen.levelScores[GameScreen.currentLevel - 1] = GameScreen.score;
        // 第 6、7 关被跳过
        if (++GameScreen.currentLevel == 6 || GameScreen.currentLevel == 7) {
            GameScreen.currentLevel = 8;
        }
        if (GameScreen.progress < GameScreen.currentLevel) {
            GameScreen.progress = GameScreen.currentLevel;
        }
        // Saves with the new level number, so the per-level record is written at the slot of the
        // level about to start, with the mission reached.
        saveProgress(true, false);
        // Input is blocked and the loading flags are set before the old level is unloaded, and all
        // of them are cleared only after initGame and the key reset, so no input reaches a
        // half-built level.
        MenuView.menuShown = true;
        GameScreen.worldPaused = true;
        MenuView.loadScreenShown = true;
        MenuView.loadProgress = 0;
        releaseResources();
        MenuView.loadProgress = 0;
        initGame(GameScreen.currentLevel);
        MenuView.runWaitLoop();
        MenuView.screenState = 2;
        MenuView.loadScreenShown = false;
        MenuView.menuShown = false;
        GameScreen.worldPaused = false;
        return false;
    }

    /**
     * Runs the exit logic when the focused node is the exit node in exitSectors[0]. Returns true only
     * if nextLevel reports that the game has ended.
     */
    static final boolean checkExit() {
        boolean advanced = false;
        if (cameraAngle == exitSectors[0]) {
            if (GameScreen.currentLevel == 6) {
                // Levels 6 and 7 need the player within 500 units (32768000 is 500 << 16) of a
                // fixed spot as well, and always return false whether or not they advance.
                if (Math.abs(-345178112 - cameraPosition[0]) + Math.abs(-1060110336 - cameraPosition[1]) < 32768000) {
                    nextLevel();
                }
                return false;
            }
            if (GameScreen.currentLevel == 7) {
                if (Math.abs(-967966720 - cameraPosition[0]) + Math.abs(-452198400 - cameraPosition[1]) < 32768000) {
                    nextLevel();
                }
                return false;
            }
            if (!demoMode) {
                advanced = nextLevel();
            } else {
                // In tutorial mode the level is not advanced; pendingCommand 2 is set instead.
                GameScreen.pendingCommand = 2;
            }
        }
        return advanced;
    }

    /**
     * Moves through routeSectors one step each time the player's current state equals the
     * expected entry; a mismatch leaves the position unchanged, and the length check stops it past
     * the end.
     */
    static void advanceSequence() {
        if (nextRouteIndex < routeSectors.length && units[0].kind == routeSectors[nextRouteIndex]) {
            lastRouteIndex++;
            nextRouteIndex++;
        }
    }

    // 移动每扇门的两块门板
    public static final void updateDoors() {
        // For each door made of exactly two entities and not in state 10, this slides one panel
        // and its partner 20 units per call (1310720 is 20 << 16) in opposite directions, clamped
        // by doorLimits. Types 3 to 6 and 34 to 37 decide which entity is the panel; doors whose
        // first entity has any other type are skipped.
        Tile[] doorList = connections;
        Entity panel = null;
        Entity[] entityList = actors;
        for (int index = 0; index < sectorCount; index++) {
            Tile door;
            if ((door = doorList[index]).entityEnd - door.entityStart == 2 && doorStates[index] != 10) {
                Entity partner;
                if ((partner = entityList[door.entityStart]).type > 2 && partner.type < 7) {
                    if (entityList[door.entityStart].type != 3 && entityList[door.entityStart].type != 5) {
                        partner = entityList[door.entityStart + 1];
                        panel = entityList[door.entityStart];
                    } else {
                        panel = entityList[door.entityStart + 1];
                        partner = entityList[door.entityStart];
                    }
                } else {
                    if (partner.type <= 33 || partner.type >= 38) {
                        continue;
                    }
                    if (partner.type == 34) {
                        partner = entityList[door.entityStart];
                        panel = entityList[door.entityStart + 1];
                    }
                    if (partner.type == 35) {
                        panel = entityList[door.entityStart];
                        partner = entityList[door.entityStart + 1];
                    }
                    if (partner.type == 36) {
                        panel = entityList[door.entityStart];
                        partner = entityList[door.entityStart + 1];
                    }
                    if (partner.type == 37) {
                        partner = entityList[door.entityStart];
                        panel = entityList[door.entityStart + 1];
                    }
                }
                int pos;
                int scale;
                // Picks the axis from the panel type: y for types 34 and 35, x for types above 10,
                // otherwise z. The x and y axes use scale 2, which doubles the travel range and
                // the panel span.
                if (panel.type != 34 && panel.type != 35) {
                    if (panel.type > 10) {
                        pos = panel.x;
                        scale = 2;
                    } else {
                        pos = panel.z;
                        scale = 1;
                    }
                } else {
                    pos = panel.y;
                    scale = 2;
                }
                int target;
                int low;
                int high;
                // While isOccupied(door) is true, the panel moves down by 20 (the door opens) but not
                // below limit - 300 * scale. Otherwise it moves up by 20 and is clamped to limit - 150
                // * scale, where the panels meet.
                // Example: scale 1, limit 400, panel at 240 rises to 260, which is over 250, so it
                // is set to 250.
                if (isOccupied(door)) {
                    if ((target = pos - 1310720) >> 16 >= doorLimits[index] - scale * 300) {
                        low = target;
                        // The panel's bounds always span 150 * scale units (9830400 is 150 << 16)
                        // from its new position.
                        high = target + scale * 9830400;
                    } else {
                        target = (doorLimits[index] << 16) - scale * 19660800;
                        low = target;
                        high = target + scale * 9830400;
                    }
                } else {
                    if ((target = pos + 1310720) >> 16 > doorLimits[index] - scale * 150) {
                        target = (doorLimits[index] << 16) - scale * 9830400;
                    }
                    low = target;
                    high = target + scale * 9830400;
                }
                int partnerPos;
                int partnerScale;
                if (panel.type != 34 && panel.type != 35) {
                    if (panel.type > 10) {
                        panel.minX = low;
                        panel.maxX = high;
                        panel.x = target;
                        partnerPos = partner.x;
                        partnerScale = 2;
                    } else {
                        panel.minZ = low;
                        panel.maxZ = high;
                        panel.z = target;
                        partnerPos = partner.z;
                        partnerScale = 1;
                    }
                } else {
                    panel.minY = low;
                    panel.maxY = high;
                    panel.y = target;
                    partnerPos = partner.y;
                    partnerScale = 2;
                }
                // Nonnegative states are reset to 0 on every pass and set to 1 below only when the
                // partner reaches its clamp, so state 1 means fully moved on this call.
                if (doorStates[index] >= 0) {
                    doorStates[index] = 0;
                }
                int partnerTarget;
                int partnerLow;
                int partnerHigh;
                if (isOccupied(door)) {
                    // The partner moves the opposite way: in the occupied case up by 20 to at most
                    // the limit; otherwise down by 20 to no lower than limit - 150 * scale, which
                    // is also the point where state 1 is set.
                    if ((partnerTarget = partnerPos + 1310720) >> 16 <= doorLimits[index]) {
                        partnerLow = partnerTarget;
                        partnerHigh = partnerTarget + partnerScale * 9830400;
                    } else {
                        partnerTarget = doorLimits[index] << 16;
                        partnerLow = partnerTarget;
                        partnerHigh = partnerTarget + partnerScale * 9830400;
                    }
                } else if ((partnerTarget = partnerPos - 1310720) >> 16 < doorLimits[index] - partnerScale * 150) {
                    partnerLow = partnerTarget = (doorLimits[index] << 16) - partnerScale * 9830400;
                    partnerHigh = partnerTarget + partnerScale * 9830400;
                    if (doorStates[index] >= 0) {
                        doorStates[index] = 1;
                    }
                } else {
                    partnerLow = partnerTarget;
                    partnerHigh = partnerTarget + partnerScale * 9830400;
                }
                // The partner gets the same axis as the panel, chosen by the panel's type, so both
                // entities slide along one axis.
                if (panel.type != 34 && panel.type != 35) {
                    if (panel.type > 10) {
                        partner.minX = partnerLow;
                        partner.maxX = partnerHigh;
                        partner.x = partnerTarget;
                    } else {
                        partner.minZ = partnerLow;
                        partner.maxZ = partnerHigh;
                        partner.z = partnerTarget;
                    }
                } else {
                    partner.minY = partnerLow;
                    partner.maxY = partnerHigh;
                    partner.y = partnerTarget;
                }
            }
        }
    }

    static final void regenerate() {
        // Health grows only while the player is alive; because the check is short-circuited, the
        // timer also pauses while dead. From 0 the timer reaches 18 on the ninth call, which adds
        // one health point, capped at 100.
        if (!units[0].dead && (regenTimer += 2) >= 17) {
            regenTimer = 0;
            units[0].health++;
            if (units[0].health > 100) {
                units[0].health = 100;
            }
        }
    }

    /**
     * Partner -1 means the spread step is chosen by currentWeapon when slot is 0, or by the
     * actor's weapon otherwise; every other partner uses entry 3. Spread is capped at 15.
     */
    private static void addSpread(Actor actor) {
        if (actor.partner == -1) {
            actor.spread += spreadSteps[actor.slot == 0 ? currentWeapon : (int) actor.weapon];
        } else {
            actor.spread += spreadSteps[3];
        }
        if (actor.spread > 15) {
            actor.spread = 15;
        }
    }

    /**
     * Each call while reloadTimer is positive uses up one tick and moves the frame on, up to 4.
     * Mode 1 with frameImages[5] present, or mode 3 with frameImages[7] present, holds the frame at 0.
     */
    static final void updateRecoil() {
        if (reloadTimer > 0) {
            reloadTimer--;
            if (++weaponLowerFrame >= 4) {
                weaponLowerFrame = 4;
            }
            if (currentWeapon == 1 && frameImages[5] != null) {
                weaponLowerFrame = 0;
            }
            if (currentWeapon == 3 && frameImages[7] != null) {
                weaponLowerFrame = 0;
            }
        }
    }

    /**
     * Clears per-level counters, input and score state, and hint flags and timers before a level
     * starts, and sets the weapon-cycle cursor to the weapon in hand, so that a pickup moves on
     * from it. It needs units to be loaded, since the index bases are derived from its length.
     */
    private static void resetLevelState(int level) {
        GameScreen.score = 0;
        nearTerminal = 0;
        MenuView.pageIndex = 0;
        MenuView.lineCount = 0;
        MenuView.delayTicks = 5;
        MenuView.charIndex = 0;
        MenuView.firstLine = 0;
        MenuView.showScrollingText = false;
        weaponCursor = (byte) currentWeapon;
        GameScreen.syncCountdown = 5;
        if (GameScreen.link != null) {
            int length = GameScreen.link.outBuffer.length;
            for (int i = 0; i < length; i++) {
                GameScreen.link.outBuffer[i] = 0;
                GameScreen.link.inBuffer[i] = 0;
            }
        }
        messageId = -1;
        cameraSlot = -1;
        eventId = 0;
        lastRouteIndex = 0;
        // Starts at 1, not 0, so entry 0 of routeSectors is skipped.
        nextRouteIndex = 1;
        GameScreen.kills = 0;
        popupCounter = 0;
        GameScreen.shotsFired = 0;
        GameScreen.shotsHit = 0;
        respawnDelay = 0;
        // The three bases are chained and narrowed to short: entityIndexBase = units.length, effectIndexBase =
        // entityIndexBase + spriteCount, bulletIndexBase = effectIndexBase + 15. Example: 8 units and spriteCount 4
        // give 8, 12 and 27.
        bulletIndexBase = (short) ((effectIndexBase = (short) ((entityIndexBase = (short) units.length) + spriteCount)) + 15);
        if (level != 0) {
            // Level 0 keeps its script state; every other level resets it.
            ScriptRunner.reset();
        }
        finished = false;
        effectCount = 0;
        bulletCount = 0;
        angles = new int[3];
        reloadTimer = 0;
        fadeAlpha = 255;
        lastEventId = 0;
        regenTimer = 0;
    }

    public static final void loadLevel(int level) {
        GameScreen.pendingCommand = 0;
        GameScreen.peerReady = false;
        GameScreen.syncCountdown = 5;
        GameScreen.started = false;
        MenuView.loadScreenShown = true;
        MenuView.loadProgress = 0;
        // Drops the previous level's arrays before the loaders build new ones, advancing the
        // progress bar between steps.
        connections = null;
        MenuView.gameLoop.setProgress(10);
        portals = null;
        MenuView.gameLoop.setProgress(20);
        units = null;
        MenuView.gameLoop.setProgress(40);
        meshes = null;
        MenuView.gameLoop.setProgress(50);
        actors = null;
        MenuView.gameLoop.setProgress(60);
        angles = null;
        effectQueue = null;
        angles = new int[3];
        // Fresh buffers for each level: 50 slot records of 13 ints and 15 effect slots of 6 ints.
        bullets = new int[50][13];
        effectQueue = new int[15][6];
        allocateFlags();
        MenuView.gameLoop.setProgress(65);
        loadLevelData(level);
        MenuView.gameLoop.setProgress(70);
        // Relies on loadLevelData having filled units; entry 0 is the player, and flags 1 is
        // given only to it.
        units[0].flags = 1;
        bindUnitModels();
        loadMeshes();
        MenuView.gameLoop.setProgress(80);
        clearSlots();
        MenuView.gameLoop.setProgress(90);
        createScratchEntity();
        // Has to follow loadLevelData and the model and mesh binding, since it reads units.length and spriteCount
        // to set the index bases.
        resetLevelState(level);
        MenuView.gameLoop.setProgress(100);
        // Loads saved progress before the level number is assigned to GameScreen.currentLevel on
        // the next line.
        loadSettings(true, false);
        MenuView.gameLoop.setProgress(101);
        GameScreen.currentLevel = (byte) level;
        if (MenuView.cheatMode) {
            // Unlock-all fills weapon slots 1 to 6 with full ammo and clips and marks them owned;
            // slot 0 is left as loaded.
            for (int i = 1; i < 7; i++) {
                loadedAmmo[i] = clipSizes[i];
                reserveAmmo[i] = maxReserve[i];
                ownedWeapons[i] = 1;
            }
        }
        if (demoMode) {
            ScriptRunner.runLoop();
            // The first hint is raised only when the tutorial has not been completed before.
            if (!DialogState.hosting) {
                GameScreen.link.outBuffer[1] = 1;
                DialogState.open = false;
                GameScreen.peerReady = true;
            }
        }
        MenuView.loadScreenShown = false;
        GameScreen.worldPaused = false;
        MenuView.menuShown = false;
    }

    static final void rotateSpin() {
        // Adds 6 degrees per call and subtracts 360 on reaching it, so one full turn takes 60
        // calls.
        if ((bobPhase += 6) >= 360) {
            bobPhase -= 360;
        }
    }

    // 每关记录占 18 字节, 从偏移 22 开始
    static final void saveProgress(boolean levelData, boolean settings) {
        // Settings bytes are 0 to 3, 11 to 13, 15 and 16. Muted, music off and hints off are
        // stored inverted, so a 1 there means the feature is on.
        if (settings) {
            ResourceLoader.data[0] = (byte) PowerLevel.volume;
            ResourceLoader.data[1] = (byte) (GameScreen.gameOver ? 1 : 0);
            ResourceLoader.data[2] = (byte) (GameScreen.inMiniGame ? 0 : 1);
            ResourceLoader.data[3] = (byte) (GameScreen.autoAim ? 1 : 0);
            ResourceLoader.data[11] = GameScreen.turnSpeed;
            ResourceLoader.data[12] = (byte) (GameScreen.musicOff ? 0 : 1);
            ResourceLoader.data[13] = (byte) (GameScreen.eventFired ? 0 : 1);
            if (GameScreen.invertY) {
                ResourceLoader.data[15] = 1;
            } else {
                ResourceLoader.data[15] = 0;
            }
            if (GameScreen.vibrationOn) {
                ResourceLoader.data[16] = 1;
            } else {
                ResourceLoader.data[16] = 0;
            }
        }
        // Byte 19 always holds the highest level reached, capped at 15, whatever the flags say.
        ResourceLoader.data[19] = (byte) GameScreen.progress;
        if (ResourceLoader.data[19] > 15) {
            ResourceLoader.data[19] = 15;
        }
        if (levelData) {
            ResourceLoader.data[17] = GameScreen.currentLevel;
            ResourceLoader.data[18] = Language.difficulty;
            ResourceLoader.data[20] = GameScreen.animation;
            if (GameScreen.autoAim) {
                ResourceLoader.data[21] = 1;
            } else {
                ResourceLoader.data[21] = 0;
            }
            int bit = 1;
            // Per-level record: character, a weapon bitmask, 7 ammo bytes, 7 clip bytes, the
            // collected count, then the current weapon. Example: level 3 starts at 22 + 36 = 58.
            int offset = 22 + 18 * (GameScreen.currentLevel - 1);
            ResourceLoader.data[offset] = Language.difficulty;
            offset++;
            ResourceLoader.data[offset] = 0;
            for (int i = 0; i < 7; i++) {
                // Bit i of the mask is set when ownedWeapons[i] is non-zero, so weapon 2 sets bit
                // 4.
                ResourceLoader.data[offset] = (byte) (ResourceLoader.data[offset] | (ownedWeapons[i] == 0 ? 0 : bit));
                bit <<= 1;
            }
            offset++;
            for (int i = 0; i < 7; i++) {
                ResourceLoader.data[offset] = loadedAmmo[i];
                offset++;
            }
            for (int i = 0; i < 7; i++) {
                ResourceLoader.data[offset] = reserveAmmo[i];
                offset++;
            }
            ResourceLoader.data[offset] = weaponCursor;
            offset++;
            ResourceLoader.data[offset] = (byte) currentWeapon;
            offset++;
            for (int i = 0; i < GameScreen.levelScores.length; i++) {
                // Each level time is stored as two bytes, high byte first, so only the low 16 bits
                // of each time are kept.
                ResourceLoader.data[offset] = (byte) (GameScreen.levelScores[i] >> 8);
                ResourceLoader.data[offset + 1] = (byte) GameScreen.levelScores[i];
                offset += 2;
            }
        }
        // Marks the data changed and flushes it right away, so each save reaches ResourceLoader before
        // the call returns.
        ResourceLoader.dirty = true;
        ResourceLoader.sync();
    }

    public static final void fireMountedWeapon() {
        // Fires from the mounted entity, actors[cameraSlot], along the view's pitch and camAngleX,
        // and passes cameraAngle as the fourth argument, which fireFromEntity puts into params[1].
        fireFromEntity(actors[cameraSlot], pitch, camAngleX, cameraAngle);
    }

    public static final void tickCooldown() {
        if (fireCooldown > 0) {
            fireCooldown--;
        }
    }

    /**
     * Reuses the shared checkpoints and effectPosition arrays, so each call overwrites the previous
     * call's parameters. The angles are converted with Renderer.spreadAngle(…, 10) into the shared
     * angles array, and the draw position is the entity position offset by those values.
     */
    static final void fireFromEntity(Entity entity, int angleX, int angleY, int sector) {
        int[] params = checkpoints;
        int[] out = effectPosition;
        Renderer.toVector(angles, Renderer.spreadAngle(angleX, 10), Renderer.spreadAngle(angleY, 10));
        out[0] = entity.x + angles[0];
        out[1] = entity.y + angles[1];
        out[2] = entity.z + angles[2];
        params[0] = 0;
        params[1] = sector;
        // The colour word ORs colorIndices[1] into the fixed bits 32512.
        params[2] = 32512 | colorIndices[1];
        params[3] = shotLifetimes[1];
        // The low byte of the flags is 3, or 4 in mode 5, with shotDamage[1] shifted into bits 8
        // and up.
        int flagBits = (shotDamage[1] << 8) | 3;
        if (currentWeapon == 5) {
            flagBits = (shotDamage[1] << 8) | 4;
        }
        params[4] = flagBits;
        // Both angles go into one int: angleX in the high 16 bits and angleY in the low bits.
        params[5] = angleX << 16 | angleY;
        Renderer.spawnShot(out, angles, params);
    }

   /*
    * Runs a timed splash screen that decrypts a bundled payload and shows its logo, then hands
    * control to the MIDlet. It also holds the static battle state and the per-frame routines for
    * firing, camera turning and unit physics. The constructor decrypts the payload and fills labels
    * and the logo; the payload is RC4-encrypted with a key derived by SHA-1 from a salt and a
    * built-in key, and carries a SHA-1 check. run repaints about every 64 ms until decodeMask reaches
    * decodeSeed, while paint decodes one label per frame. markStarted then bumps hashSeed, which
    * gates currentTime, openResource and currentDisplayable. The battle routines share static arrays
    * such as units, checkpoints and angles as both state and scratch.
    */

	/**
	 * Called from run once the splash has finished. The cast requires the MIDlet to be the game's
	 * own MIDlet class, and run swallows any exception thrown here.
	 */
	public void shutdownGame()	throws Exception
	{
		((NET_Lizard)midlet).finishSplash();
		((NET_Lizard)midlet).startGame();
	}

	private void updateFrame()
	{

	}

	/**
	 * Resources are loaded before the canvas becomes current, so a failed load has already called
	 * notifyDestroyed. decodeMask is static and is reset so each new splash runs its full length.
	 * The loop itself starts only when startThread is called.
	 */
	public Battle( MIDlet midlet )	
	{
		decodeMask = 0L;
		Battle.midlet = midlet;

		this.loadResources();
		this.setFullScreenMode( true );

		Display.getDisplay( Battle.midlet ).setCurrent( this );
	}

	public void run( )
	{
		// Each pass adds decodeKey (64) to decodeMask, so with decodeSeed 0x800 the loop runs 2048
		// / 64 = 32 frames, about two seconds when each frame is padded to 64 ms.
		while( decodeMask < decodeSeed )
		{
			// While the canvas is hidden the loop spins without advancing decodeMask, so hidden
			// time does not count toward the splash.
			if( !isShown() )
			{
				continue;
			}

			long l2 = System.currentTimeMillis();

			updateFrame();

			this.repaint();
			this.serviceRepaints();

			// Only the remainder of the 64 ms slot is slept; a slow frame still advances
			// decodeMask by a full step.
			int i2 = (int)( System.currentTimeMillis() - l2 );
			if( i2 < decodeKey )
			{
				try
				{
					Thread.sleep( decodeKey - i2 );
				}
				catch( Exception ignored )
				{
				}

				decodeMask += decodeKey;
			}
			else
			{
				decodeMask += decodeKey;
			}
		}

		// hashSeed must rise before shutdownGame so the gated helpers stop returning their
		// defaults once the game starts, and paint stops drawing the splash.
		markStarted();

		try
		{
			shutdownGame( );
		}
		catch( Exception ignored )
		{
		}
	}

	/**
	 * Runs the splash loop on a new thread; call it once after construction.
	 */
	public void startThread()
	{
		new Thread( this ).start();
	}

	/**
	 * Spawns shots for an actor using its own angles and weapon, following the same layout as
	 * firePlayerWeapon. It works on the static checkpoints and effectPosition arrays through
	 * locals, so every call overwrites their contents.
	 */
	static final void fireUnitWeapon( Actor actor )
	{
		int[] params = checkpoints;
		int[] origin = effectPosition;

		Renderer.toVector( angles, Renderer.spreadAngle( actor.pitch, actor.spread ), Renderer.spreadAngle( actor.direction, actor.spread ) );
		addSpread( actor );

		// Units of type 3 are set to animStep -1 and animState 2 or 3, chosen by the low bit of
		// slot, whenever they fire.
		if( actor.typeId == 3 )
		{
			actor.animStep = -1;
			actor.animState = (byte) ( 2 + (actor.slot & 1) );
		}

		// Shot origin is the actor position plus the direction vector, with z raised by 0x230000,
		// which is 35 whole units in the 16.16 fixed point used for positions.
		origin[ 0 ] = actor.x + angles[ 0 ];
		origin[ 1 ] = actor.y + angles[ 1 ];
		origin[ 2 ] = actor.z + 0x230000 + angles[ 2 ];

        fireWeapon( actor );

		// Layout: [0] flag for weapon 4, [1] kind, [2] slot above the colour index, [3] shotLifetimes
		// entry, [4] shotDamage entry << 8 with 4 when currentWeapon is 5 and 3 otherwise, [5] pitch
		// << 16 | direction.
		params[ 0 ] = actor.weapon == 4 ? 1 : 0;
		params[ 1 ] = actor.kind;
		params[ 2 ] = actor.slot << 8 | colorIndices[ actor.weapon ];
		params[ 3 ] = shotLifetimes[ actor.weapon ];
		params[ 4 ] = ( shotDamage[ actor.weapon ] << 8 ) | (currentWeapon == 5 ? 4 : 3);
		params[ 5 ] = (actor.pitch << 16) | actor.direction;

		Renderer.spawnShot( origin, angles, params );

		// Weapon 2 adds two more shots whose directions use spread + 3, three shots in all.
		if( actor.weapon == 2 )
		{
			Renderer.toVector( angles, Renderer.spreadAngle( actor.pitch, actor.spread + 3 ), Renderer.spreadAngle( actor.direction, actor.spread + 3 ) );
			Renderer.spawnShot( origin, angles, params );

			Renderer.toVector( angles, Renderer.spreadAngle( actor.pitch, actor.spread + 3 ), Renderer.spreadAngle( actor.direction, actor.spread + 3 ) );
			Renderer.spawnShot( origin, angles, params );
		}
	}

	/**
	 * Fires the weapon of units[0], or of the unit it controls, handling load and reload, random
	 * kick and camera follow.
	 */
	public static final void firePlayerWeapon()
	{
		Actor hero;

		// Nothing fires in mode 0 without a linked unit, during cooldown, during a pending mode
		// change, or while reloading.
		if( ( currentWeapon == 0 && units[ 0 ].partner == -1 ) || fireCooldown != 0 || weaponLowerFrame != 0 || reloadTimer != 0 )
		{
			return;
		}

		// On foot an empty load reloads instead of firing. With a limit of 10, a reserve of 4
		// moves all 4, while a reserve of 25 moves 10 and leaves 15. Either way reloadTimer = 20
		// delays the next shot; an empty load with no reserve simply returns.
		if( ( hero = units[ 0 ] ).partner == -1 )
		{
			if( currentWeapon != 0 )
			{
				boolean canFire = false;

				if( loadedAmmo[ currentWeapon ] == 0 )
				{
					if( reserveAmmo[ currentWeapon ] == 0 )
					{
						canFire = false;
					}
					else
					{
						if( clipSizes[ currentWeapon ] > reserveAmmo[ currentWeapon ] )
						{
							loadedAmmo[ currentWeapon ] = reserveAmmo[ currentWeapon ];
							reserveAmmo[ currentWeapon ] = 0;
						}
						else
						{
							reserveAmmo[ currentWeapon ] -= clipSizes[ currentWeapon ];
							loadedAmmo[ currentWeapon ] = clipSizes[ currentWeapon ];
						}

						reloadTimer = 20;
					}
				}
				else
				{
					--loadedAmmo[ currentWeapon ];
					canFire = true;
				}

				if( !canFire )
				{
					return;
				}
			}
		}
		else
		{
			// When units[0].partner is set, the linked unit fires instead and, since its partner is
			// set too, always uses weapon mode 3 with no load check.
			hero = units[ units[ 0 ].partner ];
		}

		int weaponMode = currentWeapon;
		if( hero.partner != -1 )
		{
			weaponMode = 3;
		}

		GameScreen.playSound( weaponMode );

		fireCooldown = cooldownTable[ weaponMode ];

		Renderer.toVector( angles, Renderer.spreadAngle( pitch, units[ 0 ].spread ), Renderer.spreadAngle( camAngleX, units[ 0 ].spread ) );

		addSpread( units[ 0 ] );

		// shakeY drops by 16 to 31 per shot and is floored at -40.
		if( ( shakeY += -Math.abs( random.nextInt() & 0xf ) - 16 ) < -40 )
		{
			shakeY = -40;
		}

		if( shakeY > 40 )
		{
			shakeY = 40;
		}

		// Mode 4 always kicks shakeX upward; other modes pick a random sign. The step is 16 to
		// 31, clamped to ±70.
		int sign = 1;
		if( currentWeapon != 4 && ( random.nextInt() & 1 ) == 0 )
		{
			sign = -1;
		}

		if( ( shakeX += sign * ( ( random.nextInt() & 0xf ) + 16 ) ) < -70 )
		{
			shakeX = -70;
		}

		if( shakeX > 70 )
		{
			shakeX = 70;
		}

		checkpoints[ 0 ] = weaponMode == 4 ? 1 : 0;
		checkpoints[ 1 ] = units[ 0 ].kind;
		checkpoints[ 2 ] = ( hero.slot ) << 8 | colorIndices[ weaponMode ];
		checkpoints[ 3 ] = shotLifetimes[ weaponMode ];
		checkpoints[ 4 ] = shotDamage[ weaponMode ] << 8 | (weaponMode == 5 ? 4 : 3);
		// Direction here comes from the camera angles, not from the firing unit's own angles.
		checkpoints[ 5 ] = (pitch << 16) | camAngleX;

		Renderer.spawnShot( cameraPosition, angles, checkpoints );

		if( weaponMode == 2 )
		{
			Renderer.toVector( angles, Renderer.spreadAngle( pitch, units[ 0 ].spread + 3 ), Renderer.spreadAngle( camAngleX, units[ 0 ].spread + 3 ) );

			Renderer.spawnShot( cameraPosition, angles, checkpoints );

			Renderer.toVector( angles, Renderer.spreadAngle( pitch, units[ 0 ].spread + 3 ), Renderer.spreadAngle( camAngleX, units[ 0 ].spread + 3 ) );

			Renderer.spawnShot( cameraPosition, angles, checkpoints );
		}

		// The shot's light stands at the firing unit, and shotFired is raised after every shot.
		lightX = hero.x;
		lightY = hero.y;

		shotFired = true;
	}

	/**
	 * Moves shakeX and shakeY 5 toward zero per call without overshooting; for example, 3
	 * would become -2 and is set to 0 instead.
	 */
	public static final void decayShake()
	{
		if( shakeX > 0 && ( shakeX -= 5 ) < 0 )
		{
			shakeX = 0;
		}

		if( shakeX < 0 && ( shakeX += 5 ) > 0 )
		{
			shakeX = 0;
		}

		if( shakeY > 0 && ( shakeY -= 5 ) < 0 )
		{
			shakeY = 0;
		}

		if( shakeY < 0 && ( shakeY += 5 ) > 0 )
		{
			shakeY = 0;
		}
	}

	/**
	 * spread never drops below zero; it is the value the fire routines pass to
	 * Renderer.spreadAngle.
	 */
	public static final void decaySpread( Actor actor )
	{
		if( actor.spread > 0 )
		{
			actor.spread--;
		}
	}
    
	/**
	 * The mode change waits while reloadTimer runs. currentWeapon switches on the call that takes
	 * weaponLowerFrame from 5 to 4, and the countdown then continues to 0, still blocking fire.
	 */
	static final void tickDelayedMode()
	{
		if( weaponLowerFrame > 0 && reloadTimer == 0 )
		{
			if( --weaponLowerFrame == 4 )
			{
				currentWeapon = pendingWeapon;
			}
		}
	}

	/**
	 * Spins type-29 entities by switchFlags degrees per call, and pulls live units toward a fixed
	 * point, killing those that reach it.
	 */
	public static final void updateWorld()
	{
		for( int i = 0; i < spriteCount; ++i )
		{
			Entity renderable;
			
			if( ( renderable = actors[ i ] ).type == 29 )
			{
				renderable.yaw += switchFlags;
				if( renderable.yaw > 359 )
				{
					renderable.yaw -= 360;
				}
			}
		}

		// Positions are 16.16 fixed point; only units with z from 1700 to 2000 and x from -2100 to
		// 4200 whole units are affected.
		for( int i = 0; i < actorCount; ++i )
		{
			Actor actor;
			if( ( actor = units[ i ] ).dead || actor.z <= 111411200 || actor.z >= 131072000 || actor.x <= -137625600 || actor.x >= 275251200 )
			{
				continue;
			}

			// Offsets from the point (1800, -3300); only units within radius 3900 are pulled,
			// since 3900² = 15210000.
			int dx = ( actor.x >> 0x10 ) - 1800;
			int dy = ( actor.y >> 0x10 ) + 3300;

			int distanceSquared = dx * dx + dy * dy;
			if( distanceSquared < 15210000 )
			{
				// integer square root of distanceSquared
				int root = 0;

				// bit walks the even powers of two down from 2^30, and root ends as
				// floor(sqrt(distanceSquared)); for example, distanceSquared = 1000000 gives 1000.
				for( int bit = 1 << 30; bit != 0; bit >>= 2 )
				{
					int trial = root | bit;
					root >>= 1;
					if( distanceSquared >= trial )
					{
						distanceSquared -= trial;
						root |= bit;
					}
				}

				// Units within 30 of the centre, or past x = 1800 (117964800 in fixed point), die
				// with health -100 and death effects.
				if( root < 30 || actor.x > 117964800 )
				{
					actor.dead = true;
					actor.animState = 7;
					actor.animStep = 0;
					actor.health = -100;

					spawnDeathEffects(actor, true);
				}
				else
				{
					// root is at least 30 here, so the division is defined. The pull is the unit
					// direction (offset << 16) / root times (3900 - root) >> 7, growing toward the
					// centre: root 1000 and dx 600 give 39321 * 22 = 865062, about 13.2 units off
					// pendingMove[0].
					actor.pendingMove[ 0 ] -= ( dx << 0x10 ) / root * ( ( 3900 - root ) >> 7 );
					actor.pendingMove[ 1 ] -= ( dy << 0x10 ) / root * ( ( 3900 - root ) >> 7 );
				}
			}
		}
	}

	/**
	 * Only in levels 6 and 7, links units[0] to the first unowned type-3 unit within Manhattan
	 * distance 400 whole units. Each records the other in partner, both are hidden and hurtTimer is
	 * set to 15; firePlayerWeapon then fires through the linked unit.
	 */
	static final void linkNearbyUnit( int index )
	{
		Actor actor,hero=units[ 0 ];
		if( GameScreen.currentLevel == 7 || GameScreen.currentLevel == 6 )
		{
			for( int i = 0; i < actorCount; ++i )
			{
				if( units[ i ].typeId == 3 && ( actor = units[ i ] ).partner == -1 )
				{
					if( ( Math.abs( (actor.x - hero.x ) >> 0x10 ) + Math.abs( ( actor.y - hero.y ) >> 0x10 ) + Math.abs( ( actor.z - hero.z  ) >> 0x10 ) ) < 400 )
					{
						hero.partner = (byte) i;
						actor.partner = 0;

						actor.visible = false;
						hero.visible = false;
						hurtTimer = 15;
						return;
					}
				}
			}
		}
	}
    
	/**
	 * restPitch moves in steps of 2 and is kept within 180 to 359 by this method and
	 * increaseViewAngle.
	 */
	static final void decreaseViewAngle()
	{
		if( ( restPitch -= 2 ) < 180 )
		{
			restPitch = 180;
		}
	}

	static final void increaseViewAngle()
	{
		if( ( restPitch += 2 ) > 359 )
		{
			restPitch = 359;
		}
	}
    
	/**
	 * pitchSpeed grows by level + 2 up to 5 << level; level 2 steps by 4 to a cap of 20.
	 * decreasePitch mirrors this down to -(5 << level).
	 */
	static final void increasePitch( int level )
	{
		pitchInput = true;

		if( ( pitchSpeed += level + 2 ) > ( 5 << level ) )
		{
			pitchSpeed = 5 << level;
		}
	}

	/**
	 * While GameScreen.smoothTurning is set, yawSpeed drifts by level + 1 per call; once it passes
	 * -5 << level it is clamped and that call does not rotate. Otherwise camAngleX turns by level
	 * and wraps into 0 to 359, so 1 minus 3 gives 358.
	 */
	static final void rotateLeft( int level )
	{
		yawInput = true;

		if( GameScreen.smoothTurning )
		{
			yawSpeed -= level + 1;
		}

		if( yawSpeed < -5 << level )
		{
			yawSpeed = -5 << level;
		}
		else if( ( camAngleX -= level ) < 0 )
		{
			camAngleX += 360;
		}
	}

	/**
	 * Mirrors rotateLeft: yawSpeed is capped at 5 << level and camAngleX wraps when it passes 359.
	 */
	static final void rotateRight( int level )
	{
		yawInput = true;

		if( GameScreen.smoothTurning )
		{
			yawSpeed += level + 1;
		}

		if( yawSpeed > 5 << level )
		{
			yawSpeed = 5 << level;
		}
		else if( ( camAngleX += level ) > 359 )
		{
			camAngleX -= 360;
		}
	}

	static final void decreasePitch(int level)
	{
		pitchInput = true;

		if( ( pitchSpeed -= level + 2 ) < -5 << level )
		{
			pitchSpeed = -5 << level;
		}
	}
    
	/**
	 * Restores a unit for reuse; health comes from baseHealth for its type, and targetId -1 means
	 * no target.
	 */
	static void resetUnit( Actor actor )
	{
		actor.goalX = 0;
		actor.goalY = 0;

		actor.dead = false;
		actor.visible = true;
		actor.animating = true;
		actor.armed = false;

		actor.health = baseHealth[ actor.typeId ];
		actor.state = 0;
		actor.animState = 0;
		actor.animStep = 0;
		actor.frame = 0;
		actor.targetId = -1;
	}
    
	/**
	 * Clears the load, reserve and ownedWeapons entries for modes 1 to 6; slot 0 is left unchanged.
	 */
	static void clearWeapons()
	{
		for( int i = 1; i < 7; ++i )
		{
			ownedWeapons[ i ] = 0;
			loadedAmmo[ i ] = 0;
			reserveAmmo[ i ] = 0;
		}

		currentWeapon = 0;
	}

	/**
	 * RC4 key schedule over keyBuffer; the & 0xff applied after summing signed bytes keeps k
	 * within 0 to 255. Resetting pixelX and pixelY starts the rc4Crypt keystream from its
	 * beginning.
	 */
	private void initRc4Key( byte key[] )
	{
		for( int i = 0; i < 256; i++ )
		{
			keyBuffer[ i ] = ((byte) (i));
		}
        
		for( int j = 0, k = 0; j < 256; j++ )
		{
			k = k + keyBuffer[j] + key[j % key.length] & 0xff;
			byte tmp = keyBuffer[j];
			keyBuffer[ j ] = keyBuffer[ k ];
			keyBuffer[ k ] = tmp;
		}

		pixelX = 0;
		pixelY = 0;
	}
	/**
	 * Starts at 147 and folds the bytes from last to first: multiply by 147, then XOR the byte.
	 * For "ab", 21609 ^ 98 = 21515, then 3162705 ^ 97 = 3162672; overflow wraps silently.
	 */
	private static final int hashString( String s )
	{
		int i = 147;
		byte[] bytes = s.getBytes();
		try
		{
			for( int i1 = bytes.length; i1 > 0; )
			{
				i *= 147;
				i ^= bytes[ --i1 ];
			}
		}
		catch( Exception ignored )
		{
		}
		return i;
	}
    
	/**
	 * Returns 0 until markStarted has run.
	 */
	public static long currentTime()
	{
		return hashSeed >= 1 ? System.currentTimeMillis( ) : 0L;
	}
    
	/**
	 * Returns null until the splash ends. With a class, the name resolves relative to that class;
	 * without one, a leading slash makes the name absolute and String's class loads it.
	 */
	public static InputStream openResource( Class type, String s )
	{
		if( hashSeed >= 1 )
		{
			if( type != null )
			{
				return type.getResourceAsStream( s );
			}
			if( !s.startsWith( "/" ) )
			{
				s = "/".concat( String.valueOf( s ) );
			}
			return "".getClass().getResourceAsStream( s );
		}
		else
		{
			return null;
		}
	}
    
	/**
	 * Each char becomes (c - 1) XOR its index; for example, code 0x35 at index 2 gives 0x34 ^ 2 =
	 * 0x36.
	 */
	private String decodeString( String s )
	{
		char chars[] = new char[ s.length() ];
		s.getChars( 0, s.length(), chars, 0 );
		int i = ( char ) 0;
		for( int j = 0; j < chars.length; j++ )
		{
			chars[ j ] = ( char ) ( chars[ j ] - 1 ^ i++ );
		}
		return new String( chars );
	}
    
	/**
	 * XORs k bytes from input[i..] into output[j..] with the RC4 keystream, continuing from pixelX
	 * and pixelY, so successive calls form one stream.
	 */
	private void rc4Crypt( byte input[], int i, byte output[], int j, int k )
	{
		int x = pixelX;
		int y = pixelY;
		for( int l = 0; l < k; l++ )
		{
			x = x + 1 & 0xff;
			y = y + keyBuffer[x] & 0xff;
			byte tmp = keyBuffer[x];
			keyBuffer[x] = keyBuffer[y];
			keyBuffer[y] = tmp;
			output[ j + l ] = ( byte ) ( input[ i + l ] ^ keyBuffer[ ( keyBuffer[ x ] + keyBuffer[ y ] ) & 0xff ] );
		}
		pixelX = x;
		pixelY = y;
	}
	/**
	 * Loads the SHA-1 initial words and fresh buffers; it must run before updateSha1, because
	 * finishSha1 frees the buffers.
	 */
	private final void initSha1()
	{
		frameTicks = 0x67452301;
		frameIndex = 0xefcdab89;
		hashC = 0x98badcfe;
		hashD = 0x10325476;
		hashE = 0;
		byteCount = 0L;
		bufferLength = 0;
		hashE = -1009589776; // 0xc3d2e1f0
		blockBuffer = new byte[ 64 ];
		inputSlots = new int[ 80 ];
	}
	/**
	 * Stores i big-endian at off to off+3; readInt is its inverse.
	 */
	private static void writeInt( byte buf[], int off, int i )
	{
		buf[ off++ ] = (byte) ( i >>> 24 );
		buf[ off++ ] = (byte) ( i >>> 16 );
		buf[ off++ ] = (byte) ( i >>> 8 );
		buf[ off++ ] = (byte) i;
	}

	/**
	 * Compresses one 64-byte block at off: big-endian words, a schedule expanded to 80 by XOR and
	 * rotate-left-1, then four 20-step rounds with the SHA-1 functions and constants.
	 */
	private void processSha1Block( byte[] buf, int off )
	{
		int[] w = this.inputSlots;

		int t = 0;
		while( t < 16 ){
			w[ t ] = ( buf[ off ] << 24 ) | ( (buf[ off + 1 ] & 0xff) << 16 ) | ( (buf[ off + 2 ] & 0xff) << 8 ) | (buf[ off + 3 ] & 0xff);
			t++;
			off += 4;
		}

		for( int i = 16; i < 80; i++ )
		{
			int x = w[ i - 3 ] ^ w[ i - 8 ] ^ w[ i - 14 ] ^ w[ i - 16 ];
			w[ i ] = ( x << 1 ) | (x >>> 31);
		}

		int va = frameTicks;
		int vb = frameIndex;
		int vc = hashC;
		int vd = hashD;
		int ve = hashE;
		int tmp;
		for( tmp = 0; tmp < 20; tmp++ )
		{
			int temp = ( ( va << 5 ) | ( va >>> 27 ) ) + ( ( vb & vc ) | ( ~vb & vd ) ) + ve + w[ tmp ] + 1518500249;
			ve = vd;
			vd = vc;
			vc = ( vb << 30 ) | (vb >>> 2);
			vb = va;
			va = temp;
		}
		for( ; tmp < 40; tmp++ )
		{
			int temp = ( ( va << 5 ) | ( va >>> 27 ) ) + ( vb ^ vc ^ vd ) + ve + w[ tmp ] + 1859775393;
			ve = vd;
			vd = vc;
			vc = ( vb << 30 ) | ( vb >>> 2 );
			vb = va;
			va = temp;
		}

		for( ; tmp < 60; tmp++ )
		{
			int temp = ( ( va << 5 ) | ( va >>> 27 ) ) + ( ( vb & vc ) | ( vb & vd ) | ( vc & vd ) ) + ve + w[ tmp ] - 1894007588;
			ve = vd;
			vd = vc;
			vc = ( vb << 30 ) | ( vb >>> 2 );
			vb = va;
			va = temp;
		}

		for( ; tmp < 80; tmp++ )
		{
			int temp = ( ( va << 5 ) | ( va >>> 27 ) ) + ( vb ^ vc ^ vd ) + ve + w[ tmp ] - 899497514;
			ve = vd;
			vd = vc;
			vc = ( vb << 30 ) | ( vb >>> 2 );
			vb = va;
			va = temp;
		}
		// The round result is added into the chaining words; byteCount counts bits, so it rises by
		// 512 per block.
		frameTicks += va;
		frameIndex += vb;
		hashC += vc;
		hashD += vd;
		hashE += ve;
		byteCount += 0x200L;
	}
	/**
	 * Pads with 0x80, zeros to byte 56, then the bit length big-endian. If the 0x80 lands past 56,
	 * say with 60 bytes buffered, zeros fill that block and the length goes in one more. Buffers
	 * are then freed, so a second call skips padding and rewrites the same digest.
	 */
	private final void finishSha1( byte[] digest, int digestOff )
	{
		byte[] padBuf = this.blockBuffer;

		if( padBuf != null )
		{
			int bufLen = this.bufferLength;
			// bufLen counts bytes, so shifting it by 3 adds the buffered bits.
			long bitCount = this.byteCount + (bufLen << 3);

			padBuf[ bufLen++ ] = ( byte ) -128;
			if( bufLen > 56 )
			{
				for( ; bufLen < 64; bufLen++ )
				{
					padBuf[ bufLen ] = 0;
				}
				processSha1Block( padBuf, 0 );
				bufLen = 0;
			}
			for( ; bufLen < 56; bufLen++ )
			{
				padBuf[ bufLen ] = 0;
			}
			writeInt( padBuf, 56, (int) ( bitCount >> 32 ) );
			writeInt( padBuf, 60, (int) bitCount );
			processSha1Block( padBuf, 0 );
			blockBuffer = null;
			inputSlots = null;
		}

		writeInt( digest, digestOff, frameTicks );
		writeInt( digest, digestOff + 4, frameIndex );
		writeInt( digest, digestOff + 8, hashC );
		writeInt( digest, digestOff + 12, hashD );
		writeInt( digest, digestOff + 16, hashE );
	}
	private final byte[] digestSha1()
	{
		byte[] digestBuf = new byte[ 20 ];
		finishSha1( digestBuf, 0 );
		return digestBuf;
	}
    
	/**
	 * Tops up a partial block first, hashes whole blocks straight from data, then buffers the
	 * rest; with 50 buffered and 30 new, 14 complete the block and 16 are kept.
	 */
	private final void updateSha1( byte[] data, int off, int len )
	{
		if( bufferLength > 0 )
		{
			int fillLen = 64 - bufferLength;
			if( len >= fillLen )
			{
				System.arraycopy( data, off, blockBuffer, bufferLength, fillLen );
				processSha1Block( blockBuffer, 0 );
				bufferLength = 0;
				off += fillLen;
				len -= fillLen;
			}
		}
		while( len >= 64 )
		{
			processSha1Block( data, off );
			off += 64;
			len -= 64;
		}
		System.arraycopy( data, off, blockBuffer, bufferLength, len );
		bufferLength += len;
	}

	/**
	 * Null until the splash ends, or while nothing is current.
	 */
	public static Displayable currentDisplayable()
	{
		return Display.getDisplay( midlet ).getCurrent( ) == null ? null : ( hashSeed < 1 ? null : Display.getDisplay( midlet ).getCurrent( ) );
	}

	private void markStarted()
	{
		hashSeed++;
	}

	private static int readInt( byte[] buf, int off )
	{
		return ( ( buf[ off ] & 0xff ) << 24 ) | ( ( buf[ off + 1 ] & 0xff ) << 16 ) | ( ( buf[ off + 2 ] & 0xff ) << 8 ) | ( buf[ off + 3 ] & 0xff );
	}

	// Layout: header byte, 7 salt bytes, RC4 body (length, marker, content), trailing 20-byte SHA-1 check
	private byte[] decryptPayload( byte[] key, byte[] data )
	{
		// The SHA-1 of the 7 salt bytes followed by the key becomes the RC4 key for everything
		// from byte 8 on.
		int totalLen = data.length;
		// 36 is the smallest valid size: 8 header bytes, 8 for length and marker, and 20 for the
		// hash.
		if( totalLen < 36 || data[ 0 ] != headerTag )
		{
			throw new IllegalArgumentException();
		}

		initSha1();
		updateSha1( data, 1, 7 );
		updateSha1( key, 0, key.length );
		initRc4Key( digestSha1() );

		byte[] plain = new byte[ totalLen - 8 ];
		rc4Crypt( data, 8, plain, 0, totalLen - 8 );

		// The check hashes the 8 plain header bytes plus the decrypted body ahead of the hash and
		// compares the result with the last 20 decrypted bytes. With 100 input bytes, plain is 92
		// long, 72 are hashed and plain[72..92) is compared.
		initSha1();
		updateSha1( data, 0, 8 );
		updateSha1( plain, 0, totalLen - 28 );

		byte[] expectedHash = digestSha1();
		for( int i = 0; i < 20; i++ )
		{
			if( expectedHash[ i ] != plain[ totalLen - 28 + i ] )
			{
				throw new IllegalArgumentException();
			}
		}

		// declaredLen sizes the result, but the copy is always totalLen - 36 bytes, 64 for 100
		// input bytes; if declaredLen is smaller, arraycopy throws and loadPayload returns null.
		int declaredLen = readInt( plain, 0 );
		int marker = readInt( plain, 4 );
		byte[] result = new byte[ declaredLen ];

		if( marker == 0xffffffff )
		{
			System.arraycopy( plain, 8, result, 0, totalLen - 36 );
		}
		else
		{
			throw new IllegalArgumentException();
		}

		return result;
	}

	/**
	 * Builds the 16-byte key from two decoded 8-char literals and returns null on any failure,
	 * including a bad tag, size or hash.
	 */
	private byte[] loadPayload()
	{
		try
		{
			byte[] keyPart1 = new byte[ 16 ];
			byte[] prefix1 = decodeString( "57<2chee" ).getBytes();
			System.arraycopy( prefix1, 0, keyPart1, 0, 8 );

			byte[] keyPart2 = decodeString( "17g;h>a@" ).getBytes();
			System.arraycopy( keyPart2, 0, keyPart1, 8, 8 );

			return decryptPayload( keyPart1, data );
		}
		catch( Exception ignored )
		{
			return null;
		}
	}
	/**
	 * labels gets one decimal string per big-endian int from the start of the payload, and the
	 * logo is decoded from byte 0x50 on. A null payload fails at the first read, and any exception
	 * clears data and destroys the MIDlet.
	 */
	private void loadResources()
	{
		try
		{
			data = loadPayload( );
			int p = 0;
			for( int i = 0; i < labels.length; i++ )
			{
				labels[ i ] = "".concat( String.valueOf( ( ((data[p] & 0xff) << 24 )| ((data[p+1] & 0xff) << 16) | ((data[p+2] & 0xff) << 8) | (data[p+3] & 0xff)) ) );
				p += 4;
			}

            this.logo = Image.createImage(data, 0x50, data.length - 0x50);

			data = null;

            if( this.logo == null )
			{
				midlet.notifyDestroyed( );
			}
		}
		catch( Exception ignored )
		{
			data = null;
			midlet.notifyDestroyed( );
		}
	}
	/**
	 * Draws s in white with a one-pixel black outline by first stamping it black at the four
	 * neighbouring offsets; anchor 20 is TOP | LEFT.
	 */
	private static final void DrawEffect( Graphics graphics, String s, int x, int y )
	{
		graphics.setColor( 0 );

		graphics.drawString( s, x, y - 1, 20 );
		graphics.drawString( s, x - 1, y, 20 );
		graphics.drawString( s, x + 1, y, 20 );
		graphics.drawString( s, x, y + 1, 20 );

		graphics.setColor( 0xffffff );
		graphics.drawString( s, x, y, 20 );
	}

	/**
	 * Draws only during the splash. Each call decodes the next of the first 20 labels, clears to
	 * black and centres the logo with anchor 3, HCENTER | VCENTER.
	 */
	public void paint( Graphics g )
	{
		if( hashSeed < 1 )
		{
			if( this.decodeOffset < 20 )
			{
				labels[ this.decodeOffset ] = this.decodeString( labels[ this.decodeOffset ] );
				this.decodeOffset += 1;
			}

			g.setColor( 0 );
			g.fillRect( 0, 0, this.getWidth(), this.getHeight() );

			g.setColor( 0xffffff );
			if( this.logo != null )
			{
				g.drawImage( this.logo, this.getWidth() / 2, this.getHeight() / 2, 3 );
			}
		}
	}

	/**
	 * True when the stored constant differs from the hash of labels[9] minus decodeMask; the
	 * result depends on decodeMask having reached its final value and on paint having decoded the
	 * label.
	 */
	public static boolean verifyCheck9()
	{
		return cfgSeed9 != hashString( labels[ 9 ] ) - decodeMask;
	}

	/**
	 * Same test as verifyCheck9, applied to labels[18] and cfgSeed18.
	 */
	public static boolean verifyCheck18()
	{
		return cfgSeed18 != hashString(labels[18]) - decodeMask;
	}

	/**
	 * Same test as verifyCheck9, applied to labels[6] and cfgSeed6.
	 */
	public static boolean verifyCheck6()
	{
		return cfgSeed6 != hashString(labels[6]) - decodeMask;
	}

	/**
	 * Set by a script that holds the battle (ScriptRunner's pause and resume); while it is set
	 * GameScreen skips the whole simulation step of a frame.
	 */
	private static boolean held;
	/**
	 * The unit whose turn it is this frame; GameScreen moves it round 1..actorCount-1.
	 */
	static int turnIndex;

	static boolean isPaused() {
		return held;
	}

	static void pause() {
		held = true;
	}

	static void resume() {
		held = false;
	}

	/**
	 * A unit's turn: when the live unit at turnIndex has lost sight of its target, it forgets it
	 * and goes back to its idle state.
	 */
	static void advanceTurn() {
		Actor actor = units[turnIndex];
		if (turnIndex > 0 && !actor.dead && actor.targetId >= 0 && !Language.canSee(actor, units[actor.targetId])) {
			actor.targetId = -1;
			actor.state = 0;
		}
	}

	/**
	 * A script's mode for one unit: mode becomes its AI state and value its AI delay; mode 0 also
	 * drops its target.
	 */
	static void applyMode(Actor actor, byte mode, byte value) {
		actor.state = mode;
		actor.delay = value;
		if (mode == 0) {
			actor.targetId = -1;
		}
	}

	/**
	 * The end of a frame: the pending weapon change, the shot cooldown, the player's regeneration,
	 * and, while the player lives, the level exits and the terminals within reach.
	 */
	static void finishUpdate() {
		tickDelayedMode();
		tickCooldown();
		regenerate();
		if (!units[0].dead && !checkExit()) {
			checkTerminalReach();
		}
	}

	/**
	 * After the player mounts or leaves a unit, the camera takes the new eye height and view.
	 */
	static void updateZoom() {
		Renderer.placeActor(units[0]);
	}

	static void refreshView() {
		Renderer.updateView();
	}
}
