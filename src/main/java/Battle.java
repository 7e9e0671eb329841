/*
 * Holds the game's shared state in static fields, which any code can read and change without an
 * instance. The static initializer sets the starting values and then copies the bundled resource
 * "/_bb" into the data buffer. applyBlastDamage scans units up to unitCount, takes health from
 * those near an explosion, and passes any unit whose health falls below zero to killUnit.
 * spawnEffect writes into the effects slot table, reading effectFrames to set each effect's
 * lifetime. effects must be allocated before spawnEffect is first called, because the initializer
 * shown here never assigns it.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Extends Canvas so it can draw to the screen and receive key and pointer events, and implements
 * Runnable so it can be passed to a Thread.
 */
public final class Battle extends Canvas implements Runnable {
   private static byte menuIndex;
   static byte gameState;
   static byte subState;
   private static int[][] tileMap;
   private static byte[][] levelLayout;
   private static short frameCounter;
   static int[] colorTable;
   // frame sequences of the effect types, indexed by effect type
   private static final int[][] effectFrames;
   static Sprite[] sprites;
   static Building[] buildings;
   static Pickup[] pickups;
   static Obstacle[] obstacles;
   static Waypoint[] waypoints;
   static Unit[] units;
   private static int[] bestTime;
   private static int[] bestScore;
   private static int[] bestRank;
   static int score;
   private static byte difficulty;
   static byte[] itemCounts;
   static byte[] itemLevels;
   private static byte currentLevel;
   private static byte[] weaponSlots;
   private static short[] scaleTable;
   private static byte[] weaponDelays;
   static byte[] unlockedLevels;
   private static byte[] levelStars;
   private static short[] skyGradient;
   static byte selectedWeapon;
   private static byte pauseSelection;
   private static int tickCount;
   static int[] keyStates;
   static boolean paused;
   static short[][] modelVertices;
   static final byte[] ammoCapacity;
   static int[] cameraPosition;
   private static short fieldOfView;
   static int[] cameraAngles;
   private static int shakeTimer;
   static int[] targetPosition;
   static boolean soundEnabled;
   static short playerHealth;
   static Projectile[] projectiles;
   private static int[] projectileTimers;
   static int[] lightVector;
   private static Projectile[] enemyProjectiles;
   static byte lockedTarget;
   static int timeLeft;
   private static int[] scratchBuffer;
   static int[] viewport;
   static byte[] textBuffer;
   static byte[] missionGoals;
   static byte messageTimer;
   static byte messageId;
   static byte hudMode;
   static final short[] speedLimits;
   static short[] speeds;
   private static int radarRange;
   private static short[] radarPoints;
   static boolean vibrationEnabled;
   private static boolean[] achievements;
   private static short[] cockpitVertices;
   private static boolean[] enemyVisible;
   private static boolean[] enemyAlerted;
   private static byte[] weaponDamage;
   private static byte[] weaponSpread;
   static int[] depthBuffer;
   private static byte[] leftGunOffsets;
   private static byte[] rightGunOffsets;
   private static byte[] gunHeights;
   private static byte[] centerGunOffsets;
   static String[][] texts;
   private static Random random;
   private static byte fireCooldown;
   private static byte reloadCounter;
   private static byte recoilFrame;
   static byte soundId;
   private static int lastKey;
   private static Building targetBuilding;
   static short heading;
   static int gridStep;
   static int gridStepFixed;
   private static short[] terrainHeights;
   static byte[] terrainTypes;
   static int[][] spawnPoints;
   private static int[] sortOrder;
   static int[] distances;
   private static short[] fogGradient;
   private static int[][] moveDirections;
   private static short turnSpeed;
   static final int[] directionKeys;
   private static byte[] enemyTypes;
   private static byte[] enemyCounts;
   private static byte waveIndex;
   static final int[] waveSchedule;
   static byte[] spawnQueue;
   static short[] altitudes;
   private static short altitude;
   static int distanceTravelled;
   static short pitch;
   private static short roll;
   private static int velocityX;
   private static int velocityY;
   static int velocityZ;
   private static int acceleration;
   static int throttle;
   static int[] hudColors;
   private static int[] exhaustLeft;
   private static int[] exhaustRight;
   private static int[] exhaustFixed;
   private static int[] exhaustCenter;
   static int[][] pathNodes;
   private static int pathIndex;
   private static byte cheatProgress;
   private static byte[] weaponRanges;
   private static byte[] barWidths;
   private static byte[] iconSizes;
   private static short[] weaponCosts;
   static short money;
   private static byte[] weaponOwned;
   private static byte shopSelection;
   private static short[] zoomLevels;
   private static byte missionIndex;
   private static byte briefingPage;
   private static int briefingScroll;
   // effect slots: x, y, z, type, remaining frames, parameter
   private static int[][] effects;
   /**
    * Counts the effect slots in use; spawnEffect refuses new effects once this reaches 15.
    */
   private static short effectCount;
   static byte killCount;
   private static short[] effectScales;
   static byte[][] mapLayers;
   static byte[][] collisionLayers;
   private static boolean loadingDone;
   private static boolean gameOver;
   /**
    * Upper bound for scans over units, such as the one in applyBlastDamage; entries at or past it
    * are ignored.
    */
   static short unitCount;
   static int[] unitOrder;
   private static boolean levelComplete;
   private static byte menuScroll;
   private static byte menuItemCount;
   static int bonus;
   private static short[][] polygons;
   static short fadeLevel;
   static short flashLevel;
   private static int comboTimer;
   static short armor;
   private static int lastTick;
   private static String[] strings;
   private static byte[] data;
   /**
    * The constructor leaves all instance fields at these initial values, so a new canvas starts in
    * state 0 and skips frames at 2.
    */
   private int canvasState = 0;
   private int screenWidth;
   private long lastFrameTime;
   private static long startTime;
   private static MIDlet midlet;
   private Image backBuffer;
   private byte frameSkip = 2;
   private final byte[] keyBuffer = new byte[256];
   private int screenHeight;
   private int keyPressed;
   private int keyReleased;
   private int pointerX;
   private int pointerY;
   private int loadStep;
   private int loadTotal;
   private long pauseTime;
   private int readPosition;
   private byte[] recordData;
   private int[] rgbBuffer;
   private static int instanceCount;
   private static int seed0 = 19526;
   private static long seed1 = 425162596;
   private static int seed2 = 19526;
   private static long seed3 = 318254640;
   private static int seed4 = 466668252;
   private static long seed5 = -1340827931;
   private static int seed6 = 19526;
   private static long seed7 = 1060761828;
   private static int seed8 = 252744381;
   private static long seed9 = 425162596;
   private static int seed10 = 19526;
   private static long seed11 = 19526;
   private static int seed12 = 466469425;
   private static long seed13 = 19526;
   private static int seed14 = 1518368538;
   private static long seed15 = -1340827931;
   private static int seed16 = 19526;
   private static long seed17 = 19526;
   private static int seed18 = 1060761828;
   private static long seed19 = 19526;

   static {
      strings = new String[20];
      // The resource loop below fills at most this many bytes, so the buffer length is also the
      // largest resource that can be read.
      data = new byte[20778];
      instanceCount = 0;
      subState = 0;
      frameCounter = 0;
      // Each row's length sets an effect's lifetime: spawnEffect gives type 0 (four frames) 5
      // ticks and type 2 (one frame) 2 ticks.
      effectFrames = new int[][]{{3, 2, 1, 0}, {6, 6}, {4}, {5}, {8, 7}, {9}, {10}, {11}, {12}, {13}, {8, 8, 7, 7}};
      bestTime = new int[]{1999599360};
      bestScore = new int[]{796209152};
      bestRank = new int[]{1718616064};
      itemCounts = new byte[]{0, 0, 0, 0, 0, 0, 0};
      itemLevels = new byte[]{0, 0, 0, 0, 0, 0, 0};
      currentLevel = 1;
      weaponSlots = new byte[]{0, 2, 2, 2, 1};
      short[] engineLevels = {128, 128, 150, 180, 200, 200, 220, 220, 256, 240, 0, 130, 70, 130};
      scaleTable = new short[]{128, 256, 64, 200, 0, 256, 230, 256, 256, 256};
      weaponDelays = new byte[]{0, 70, 70, 0, 0, 0, 0, 0};
      skyGradient = new short[]{120, 10, 120, 20, 120, 30, 140, 40, 160, 80, 150, 255, 150, 255, 150, 255, 200, 255, 200, 255,
            200, 255, 200, 255, 200, 255, 150, 255, 150, 255, 170, 200, 170, 150, 160, 80, 140, 10, 120, 10};
      tickCount = 0;
      paused = false;
      ammoCapacity = new byte[]{6, 4, 9, 2, 20, 4, 5};
      fieldOfView = 490;
      shakeTimer = 0;
      soundEnabled = false;
      // Starts at -1, which is outside every array index, so no target begins locked.
      lockedTarget = -1;
      messageTimer = 0;
      // Starts at -1 with messageTimer at 0, so no message is pending when play begins.
      messageId = -1;
      speedLimits = new short[]{100, 100, 100, 1024, 80, 2000, 100, 2500};
      vibrationEnabled = false;
      cockpitVertices = new short[]{3290, -1650, 135, 1050, 4790, 3430, 1050, -1190, 4642, 1050, 2390, 5857, 3590, 300, 7049, 750,
            2690, 9142, -750, 2690, 9142, -2690, 750, 9142, -750, -2690, 9125, 1050, -2955, 9137, 2840, -1200, 9149,
            750, 2690, 10055, -750, 2690, 10055, -2690, 750, 10055, -750, -2690, 10038, 1050, -2955, 10050};
      weaponDamage = new byte[]{0, 72, 50, 120, 30, 50, 0};
      weaponSpread = new byte[]{0, 9, 5, 30, 5, 10, 0};
      leftGunOffsets = new byte[]{67, -14, 57, -14, 54, -14, 54, -16, 53, -17, 53, -18, 54, -16, 55, -15, 56, -13, 57, -12};
      rightGunOffsets = new byte[]{110, -5, 110, -5, 109, -7, 109, -9, 109, -8, 111, -4, 111, -2, 111, -2, 111, -2, 111, -5};
      gunHeights = new byte[]{53, 53, 50, 48, 46, 46, 48, 52, 56, 58};
      centerGunOffsets = new byte[]{85, -15, 75, -15, 74, -15, 73, -17, 73, -18, 73, -18, 75, -18, 78, -16, 81, -15, 82, -13};
      random = new Random();
      fireCooldown = 0;
      reloadCounter = 0;
      gridStep = 240;
      // Equals gridStep in 16.16 fixed point: 240 << 16 = 15728640, the format the world
      // coordinates use.
      gridStepFixed = 15728640;
      byte[] slotSizes = {5, 5, 5, 5, 5, 5};
      fogGradient = new short[]{70, 0, 70, 0, 70, 0, 90, 40, 100, 80, 150, 255, 150, 255, 150, 255, 200, 255, 200, 255, 200,
            255, 200, 255, 200, 255, 150, 255, 150, 255, 150, 200, 150, 150, 90, 80, 80, 0, 70, 0};
      // Static initializers run in textual order, so this must come after gridStep is set; placed
      // earlier, every gridStep entry would be 0.
      moveDirections = new int[][]{{0, 0, gridStep}, {0, -gridStep, 126}, {0, gridStep, 127}, {gridStep, 0, 120}, {-gridStep, 0, 121}};
      // Same key codes as the third column of moveDirections rows 1 to 4, in the same order.
      directionKeys = new int[]{126, 127, 120, 121};
      enemyCounts = new byte[]{0, 7, 11, 4, 6, 7, 0};
      waveSchedule = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 1, 0, 0, 1, 2, 0, 1, 2,
            0, 1, 2, 0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 1, 2, 3, 4, 0, 1, 2, 3, 4, 1, 2, 3, 4, 5, 0, 1, 2, 3, 1, 2, 3, 4,
            5, 6, 0, 1, 2, 1, 2, 3, 4, 5, 6, 7, 0, 1, 1, 2, 3, 4, 5, 6, 7, 8, 0};
      short[] spawnOffsets = {2100, -1800, 3600, 0, 0, 1500};
      short[] turretOffsets = {-2898, 1500, -900, 4037, 900, 4039, 5285, -1500, 2700, -4014};
      distanceTravelled = 0;
      roll = 0;
      velocityX = 0;
      velocityY = 0;
      exhaustLeft = new int[]{51, 176, 55, 177, 59, 176, 62, 175, 56, 178, 59, 177, 64, 175, 55, 178};
      exhaustRight = new int[]{119, 176, 119, 174, 119, 176, 123, 176, 120, 178, 123, 178, 126, 178, 122, 178};
      exhaustFixed = new int[]{56, 12124160, 59, 12124160, 62, 12058624, 65, 11993088, 58, 12124160, 62, 11993088, 65,
            11927552, 59, 12124160};
      exhaustCenter = new int[]{66, 183, 69, 182, 71, 181, 74, 177, 68, 183, 72, 180, 74, 179, 66, 182};
      int[] blinkColors = {0, 16776960, 16776960, 16776960, 16776960, 255, 0};
      cheatProgress = 0;
      weaponRanges = new byte[]{20, 20, 30, 20, 120, 60, 127};
      barWidths = new byte[]{2, 6, 6, 9, 9, 6, 6, 2, 2};
      iconSizes = new byte[]{8, 10, 10, 11, 8};
      weaponCosts = new short[]{2, 8, 7, 6, 70, 8, 2};
      weaponOwned = new byte[]{1, 0, 0, 0, 0, 0, 0};
      shopSelection = 0;
      zoomLevels = new short[]{128, 256, 256, 256, 256, 256, 256, 256, 256, 256, 256, 256, 256, 256};
      missionIndex = 0;
      briefingPage = 0;
      killCount = 0;
      loadingDone = false;
      gameOver = false;
      menuScroll = 0;
      menuItemCount = 4;
      bonus = 0;
      fadeLevel = 255;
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
   private static void applyBlastDamage(Projectile projectile, short power) {
      // When Mission.skipFirstUnit is set, the scan starts at 1, so unit 0 never takes blast
      // damage.
      for (int index = Mission.skipFirstUnit ? 1 : 0; index < unitCount; index++) {
         Unit unit;
         // Only units still alive, with category at most 2, are considered; anything already dead
         // is left alone, so a unit cannot be killed twice by one blast.
         if ((unit = units[index]).alive && unit.category <= 2) {
            // Subtraction binds tighter than shift, so the 16.16 coordinate difference is taken
            // first and then reduced to whole units before squaring.
            int dx = unit.x - projectile.x >> 16;
            int dy = unit.y - projectile.y >> 16;
            int dz = unit.z - projectile.z >> 16;
            int distanceSquared;
            // The blast radius is 500 whole units (500 squared is 250000). Because &&
            // short-circuits, Physics.canReach is evaluated only for units inside that radius, and
            // power is used only by that check.
            if ((distanceSquared = dx * dx + dy * dy + dz * dz) < 250000 && Physics.canReach(units[index], projectile, power)) {
               // Damage falls off with squared distance, divided by 1024 via the shift. At the
               // centre it is 244; at 300 units it is (250000 - 90000) >> 10 = 156; at 499 units
               // it is 0.
               unit.hitPoints -= 250000 - distanceSquared >> 10;
               // The test is strict, so a unit left at exactly 0 hit points survives this blast.
               if (unit.hitPoints < 0) {
                  unit.destroyed = true;
                  // Death animation is chosen in order: 7 by default, 8 when the blast is behind
                  // the unit, and 6 for category 2, which overrides both.
                  unit.deathAnimation = 7;
                  // blast came from behind the unit
                  if ((projectile.x - unit.x >> 16) * unit.facing[0] + (projectile.y - unit.y >> 16) * unit.facing[1] < 0) {
                     unit.deathAnimation = 8;
                  }
                  if (unit.category == 2) {
                     unit.deathAnimation = 6;
                  }
                  // Resets the animation frame so the newly chosen death animation begins at frame
                  // 0.
                  unit.frame = 0;
                  killUnit(unit, true);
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
   public static final void spawnEffect(int x, int y, int z, byte type, short parameter) {
      if (effectCount < 15) {
         int[][] slots = effects;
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
         slots[slot][5] = parameter;
      }
   }
}
