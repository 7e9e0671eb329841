/*
 * Runs one battle level through static state that Renderer, Physics, Overlay, Mission and Game
 * read and write directly, so every array here must be allocated before any method runs and is
 * nulled again by releaseResources. Each frame updateGame places the camera, either at a
 * controlled entity or on actor 0 (or the actor it is mounted on), then damps and applies the yaw
 * and pitch speeds and clamps the angles. processEffects reads entity indices from a collision map
 * and turns them into popups or calls to queueEffect and resolveHits. The spawn helpers fill the
 * shared effectParams and effectPosition arrays and pass them to Renderer. processInput applies
 * eventId to itemStates, objectives or switchFlags according to Mission.saveSlot.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;

public final class Battle extends Canvas implements Runnable {
    static byte gameState;
    /**
     * Bit 0 is set by event 64 and bit 1 by event 65 in save slot 11; event 100 in slot 9 clears
     * it.
     */
    static byte switchFlags;
    private static int[][] grid;
    static int[] params;
    private static final int[][] offsets;
    static SceneObject[] sceneObjects;
    static Entity[] entities;
    static Pickup[] pickups;
    static Trigger[] triggers;
    static ActorModel[] models;
    static Actor[] actors;
    private static int[] counters;
    /**
     * Sign of each sway step; flipped whenever the magnitude of swayOffset leaves the band between
     * 200 and 500.
     */
    private static byte swayDirection;
    private static short[] timers;
    /**
     * One hint per actor: 1 raises pitch, 2 lowers it, 0 means none; updateGame zeroes every entry
     * after reading it, so hints must be set again every frame.
     */
    private static byte[] aimHints;
    private static short[] ids;
    static byte eventId;
    /**
     * Set to 8 by each accepted advanceCycle call, and any non-zero value blocks the next one.
     */
    private static byte switchCooldown;
    private static int selectedSlot;
    static int[] tempVector;
    static short[][] shortTables;
    static int[] buffer;
    private static short swayOffset;
    static int[] positions;
    static int[] velocities;
    static boolean enabled;
    static Vertex[] markers;
    /**
     * Shared scratch array that every spawn helper overwrites before handing it to Renderer; index
     * 6 is written only for hit popups.
     */
    private static int[] effectParams;
    static int[] colors;
    private static Vertex[] spareMarkers;
    /**
     * Index into entities of the entity the camera rides, or -1 to follow the actor instead.
     */
    static byte controlledEntity;
    private static int[] effectPosition;
    static int[] sizes;
    static byte lastEventId;
    static short[] objectives;
    private static short[] delays;
    private static boolean[] visible;
    private static boolean[] used;
    /**
     * Tells clearSlots which of models[1..3] it may touch.
     */
    private static boolean[] modelLoaded;
    static int[] heights;
    static String[][] texts;
    private static Random random;
    private static byte popupCounter;
    private static byte hitCounter;
    private static Entity spareEntity;
    private static short[] indices;
    static byte[] itemStates;
    static int[][] paths;
    private static int[] scratch;
    static int[] pathLengths;
    private static byte[] order;
    private static byte switchLock;
    static int cameraMode;
    /**
     * Signed per-update change of pitch; shrinks toward 0 each update, by 1 while pitchInput is
     * set and by 8 otherwise.
     */
    private static int pitchSpeed;
    private static int yawSpeed;
    static int pitch;
    /**
     * Pitch that the actor camera drifts back to by 2 per update when no aim hint wins.
     */
    private static int restPitch;
    static int yaw;
    static int[] cameraPosition;
    private static int[] weights;
    /**
     * Fifty rows are assumed by clearBullets, which uses element 6 of each row as the slot's
     * in-use value.
     */
    static int[][] bullets;
    static short bulletCount;
    /**
     * An entry of 1 marks a selectable slot; advanceCycle never picks index 0.
     */
    private static byte[] slotAvailable;
    private static byte slotIndex;
    /**
     * Fifteen rows are assumed by clearBullets, which uses element 4 of each row as the in-use
     * value.
     */
    private static int[][] explosions;
    private static short explosionCount;
    private static short[] frameTimes;
    static byte[][] maps;
    static byte[][] layers;
    /**
     * Must be set again before every updateGame call, because the method clears both input flags
     * at its end; while set, speed decays by 1 instead of 8.
     */
    private static boolean yawInput;
    private static boolean pitchInput;
    static short actorCount;
    static int[] direction;
    /**
     * Must be set each frame while moving; updateGame clears it after one bob step.
     */
    private static boolean bobbing;
    private static byte bobHeight;
    private static byte bobStep;
    static int renderMode;

    // Camera update: either from a controlled entity or following the player's actor.
    static final void updateGame() {
        byte enemies = 0;
        Actor hero = actors[0];
        // Turret path: the camera sits exactly at the entity's position with no height lift, and
        // the entity's heading stands in for yaw.
        if (controlledEntity != -1) {
            Entity turret = entities[controlledEntity];
            int turretX = turret.x;
            int turretY = turret.y;
            int turretZ = turret.z;
            cameraPosition[0] = turretX;
            cameraPosition[1] = turretY;
            cameraPosition[2] = turretZ;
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
            if (!Overlay.paused) {
                turret.heading += yawSpeed;
                pitch += pitchSpeed;
            }
            // One add or subtract of 360 keeps the heading in 0..359 only while a step is smaller
            // than 360.
            if (turret.heading < 0) {
                turret.heading += 360;
            }
            if (turret.heading > 359) {
                turret.heading -= 360;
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
            yaw = turret.heading;
            return;
        }
        // A mounted actor: the player takes over the owner's position.
        if (hero.owner != -1) {
            hero = actors[hero.owner];
            Actor player = actors[0];
            player.x = hero.x;
            player.y = hero.y;
            player.z = hero.z;
            player.kind = hero.kind;
        }
        if (!Overlay.paused) {
            // Live actor: the camera is at its position lifted by 70 * 65536 in z, and the facing
            // vector comes from the cos and sin tables indexed by yaw, which the wrap at the end
            // of the previous call keeps in 0..359.
            if (!hero.dead) {
                cameraMode = hero.kind;
                hero.selected = true;
                hero.renderMode = (byte) renderMode;
                hero.facingVector[0] = -Renderer.cos[yaw];
                hero.facingVector[1] = -Renderer.sin[yaw];
                hero.direction = (short) yaw;
                hero.angle = (short) pitch;
                cameraPosition[0] = hero.x;
                cameraPosition[1] = hero.y;
                cameraPosition[2] = hero.z + 70 * 65536;
            } else {
                Actor wthero = hero;
                wthero.selected = true;
                wthero.renderMode = (byte) renderMode;
                wthero.direction = (short) yaw;
                wthero.angle = (short) pitch;
                // Sway ping-pong: moving up from 300 by 10 per update it reaches 500, reverses,
                // and on the way down reverses again at 200.
                if (Math.abs(swayOffset) >= 500 || Math.abs(swayOffset) <= 200) {
                    swayDirection = (byte) (-swayDirection);
                }
                swayOffset += 10 * swayDirection;
                // In frame 20 the camera is set 160 * facingVector behind the actor, otherwise 200
                // * facingVector in front; both add the sway along the yaw direction.
                if (wthero.frame == 20) {
                    cameraPosition[0] = wthero.x - 160 * wthero.facingVector[0] + swayOffset * Renderer.cos[yaw];
                    cameraPosition[1] = wthero.y - 160 * wthero.facingVector[1] + swayOffset * Renderer.sin[yaw];
                    cameraPosition[2] = wthero.z + 70 * 65536;
                } else {
                    cameraPosition[0] = wthero.x + 200 * wthero.facingVector[0] + swayOffset * Renderer.cos[yaw];
                    cameraPosition[1] = wthero.y + 200 * wthero.facingVector[1] + swayOffset * Renderer.sin[yaw];
                    cameraPosition[2] = wthero.z + 70 * 65536;
                }
                int wtox = wthero.x;
                int wtoy = wthero.y;
                int wtoz = wthero.z;
                int wtoxsrc = wtox;
                int wtoysrc = wtoy;
                // Height offset removed here and added back after the move, so the actor ends
                // where it started.
                int wtozsrc = wtoz - Renderer.heightOffset[0];
                // Move the actor to the camera position temporarily to resolve collisions.
                wthero.x = cameraPosition[0];
                wthero.y = cameraPosition[1];
                wthero.z = cameraPosition[2];
                // The actor stands at the camera spot only for this collision move toward its own
                // position; pitch is then read back from the actor's angle.
                Physics.moveWithCollision(wthero, wtoxsrc, wtoysrc, wtozsrc, 20);
                wthero.x = wtoxsrc;
                wthero.y = wtoysrc;
                wthero.z = wtozsrc + Renderer.heightOffset[0];
                pitch = wthero.angle;
                Renderer.setCamera(cameraPosition, cameraMode);
                Renderer.updateView();
                // Turns the view 4 degrees per update while the actor is dead; the wrap below
                // keeps yaw in range.
                yaw += 4;
            }
            // Camera bobbing while moving.
            if (bobbing) {
                // Bob height bounces between the bounds: with step 4 it runs 4, 8, 12, then on
                // reaching 16 the step becomes -4 and two steps are applied, giving 8, so 16 is
                // never kept.
                bobHeight += bobStep;
                if (bobHeight >= 16 || bobHeight <= 0) {
                    bobStep = (byte) (-bobStep);
                    bobHeight += bobStep * 2;
                }
                bobbing = false;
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
            if (Mission.turnDone) {
                // Tilt the pitch towards the nearest actor that carries an aim hint.
                Actor chase = actors[0];
                int mindist = 0;
                for (int i = 1; i < actorCount; ++i) {
                    if (!actors[i].dead && aimHints[i] > 0 && actors[i].state > 2) {
                        Actor target = actors[i];
                        // Distance is the sum of axis differences; the first candidate seeds
                        // mindist and a tie keeps the earlier actor.
                        int dist = Math.abs(target.x - chase.x)
                                + Math.abs(target.y - chase.y)
                                + Math.abs(target.z - chase.z);
                        if (enemies == 0) {
                            mindist = dist;
                            enemies = aimHints[i];
                        } else if (dist < mindist) {
                            mindist = dist;
                            enemies = aimHints[i];
                        }
                    }
                    aimHints[i] = 0;
                }
                // A winning hint other than 1 or 2 holds pitch still, since enemies is non-zero
                // and no easing runs.
                if (enemies == 1) {
                    pitch++;
                }
                if (enemies == 2) {
                    pitch--;
                }
                if (enemies == 0) {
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
            if (!Mission.turnDone) {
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
        if (!Overlay.paused) {
            yaw += yawSpeed;
            pitch += pitchSpeed;
        }
        if (yaw < 0) {
            yaw += 360;
        }
        if (yaw > 359) {
            yaw -= 360;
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
        if (switchLock != 0 || switchCooldown != 0) {
            return;
        }
        switchCooldown = 8;
        int count = 0;
        do {
            // Wraps 4 back to 0, and slot 0 is always passed over. Example: from slot 2 with only
            // slot 4 available it stops at 4. With no slot available the ten steps cover five
            // values twice and end on the starting index, so the selection does not change.
            ++slotIndex;
            if (slotIndex > 4) {
                slotIndex = 0;
            }
            if (slotAvailable[slotIndex] == 1 && slotIndex != 0) {
                break;
            }
            ++count;
        } while (count < 10);
        selectedSlot = slotIndex;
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
            explosions[i][4] = 0;
        }
        bulletCount = 0;
        explosionCount = 0;
    }

    // Gives an order to the nearby type-1 actors.
    static void issueOrder() {
        Actor[] list = actors;
        // Only actors of type 1 with state below 3 that Physics.isNear reports near actor 0 are
        // affected. The loops start at 1 to skip the player and run over the whole array, so every
        // entry must be non-null. Mode 0 sends them to markers[9], read after
        // Renderer.refreshScene runs; mode 1 sends them to the player's position at this moment;
        // mode 2 only clears goal and timer.
        switch (Game.orderMode) {
            case 0:
                Renderer.refreshScene();
                for (int i = 1; i < list.length; i++) {
                    Actor ally = list[i];
                    if (ally.type == 1 && ally.state < 3 && Physics.isNear(actors[0], ally)) {
                        ally.goal = -1;
                        ally.command = 1;
                        ally.targetX = markers[9].x;
                        ally.targetY = markers[9].y;
                        ally.timer = 50;
                    }
                }
                return;
            case 1:
                for (int i = 1; i < list.length; i++) {
                    Actor ally = list[i];
                    if (ally.type == 1 && ally.state < 3 && Physics.isNear(actors[0], ally)) {
                        ally.goal = -1;
                        ally.command = 1;
                        ally.timer = 50;
                        ally.targetX = actors[0].x;
                        ally.targetY = actors[0].y;
                    }
                }
                return;
            case 2:
                for (int i = 1; i < list.length; i++) {
                    Actor ally = list[i];
                    if (ally.type == 1 && ally.state < 3 && Physics.isNear(actors[0], ally)) {
                        ally.goal = -1;
                        ally.timer = 0;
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
        // markers[0] is reused as the effect centre, so its coordinates are overwritten here.
        Vertex spot = markers[0];
        int i = 0;
        while (i < 4) {
            byte index = collisionMap[i];
            if (index >= 0) {
                Entity entity = entities[index];
                if (entity.active) {
                    // Type 9 scatters six type-3 popups around a point half the entity's height
                    // above its base.
                    if (entity.type == 9) {
                        entity.active = false;
                        spot.x = entity.x;
                        spot.y = entity.y;
                        spot.z = entity.z + (entity.height >> 1);
                        spawnPopup(spot.x, spot.y, spot.z, entity.damage, (byte) 3);
                        spawnPopup(spot.x + 50 * 65536, spot.y + 20 * 65536, spot.z, entity.damage, (byte) 3);
                        spawnPopup(spot.x - 50 * 65536, spot.y + 40 * 65536, spot.z, entity.damage, (byte) 3);
                        spawnPopup(spot.x - 30 * 65536, spot.y + 80 * 65536, spot.z, entity.damage, (byte) 3);
                        spawnPopup(spot.x - 50 * 65536, spot.y - 50 * 65536, spot.z, entity.damage, (byte) 3);
                        spawnPopup(spot.x - 40 * 65536, spot.y - 40 * 65536, spot.z, entity.damage, (byte) 3);
                    }
                    // Type 0 queues an effect at the entity itself, then resolves hits from the
                    // raised centre using its damage.
                    if (entity.type == 0) {
                        queueEffect(entity.x, entity.y, entity.z, (byte) 0, entity.damage);
                        entity.active = false;
                        spot.x = entity.x;
                        spot.y = entity.y;
                        spot.z = entity.z + (entity.height >> 1);
                        resolveHits(spot, entity.damage);
                    }
                    collisionMap[i] = -1;
                }
            }
            ++i;
        }
    }

    private static void spawnSpark(int spawnX, int spawnY, int spawnZ, int i3) {
        // Random direction: first angle 180..270, second 0..359.
        Renderer.directionVector(direction, 180 + Math.abs(random.nextInt() % 91), Math.abs(random.nextInt() % 360));
        int[] effect = effectParams;
        int[] outPos = effectPosition;
        outPos[0] = spawnX;
        outPos[1] = spawnY;
        outPos[2] = spawnZ;
        effect[0] = 2;
        effect[1] = i3;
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
        Renderer.addParticle(outPos, direction, effect);
    }

    private static void spawnFlash(int spawnX, int spawnY, int spawnZ, int i3) {
        Renderer.directionVector(direction, 180 + Math.abs(random.nextInt() % 91), Math.abs(random.nextInt() % 360));
        int[] effect = effectParams;
        int[] outPos = effectPosition;
        outPos[0] = spawnX;
        outPos[1] = spawnY;
        outPos[2] = spawnZ;
        effect[0] = 2;
        effect[1] = i3;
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
        Renderer.addParticle(outPos, direction, effect);
    }

    /**
     * Picks a text id from the popup type and rotating counters, then builds the sprite parameters
     * from it. Types other than 0, 1, 3 and above 10 leave direction as the previous call set it.
     */
    private static void spawnPopup(int spawnX, int spawnY, int spawnZ, int dmg, byte type) {
        int offset = 0;
        byte textId;
        if (type == 0) {
            // Type 0 cycles ids 9..12 and rises straight along angle 270.
            textId = (byte) (9 + (popupCounter & 3));
            popupCounter++;
            Renderer.directionVector(direction, 270, Math.abs(random.nextInt() % 360));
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
                Renderer.directionVector(direction, 180 + Math.abs(random.nextInt() % 91), Math.abs(random.nextInt() % 360));
            } else if (type == 3) {
                // The counter is incremented before use, so consecutive calls alternate between
                // ids 59 and 60.
                popupCounter++;
                textId = (byte) (59 + (popupCounter & 1));
                Renderer.directionVector(direction, 180 + Math.abs(random.nextInt() % 91), Math.abs(random.nextInt() % 360));
            } else {
                textId = 58;
            }
        }
        int[] effect = effectParams;
        int[] outPos = effectPosition;
        outPos[0] = spawnX;
        outPos[1] = spawnY;
        outPos[2] = spawnZ;
        // The id is encoded as a negative kind, so id 44 gives -2044.
        effect[0] = -2000 - textId;
        effect[1] = dmg;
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
        Renderer.addSprite(outPos, direction, effect);
    }

    /**
     * Clears fixed animation and frame slots: indices 42, 35, 7 and 15 for type 1; 9, 19 and 29
     * for type 2; 9 for type 3. The same slots are cleared on models[1..3], each only when
     * modelLoaded marks it loaded.
     */
    private static void clearSlots() {
        for (int i = 0; i < actorCount; i++) {
            switch (actors[i].type) {
                case 1:
                    actors[i].animations[42] = null;
                    actors[i].frames[42] = null;
                    actors[i].animations[35] = null;
                    actors[i].frames[35] = null;
                    actors[i].animations[7] = null;
                    actors[i].frames[7] = null;
                    actors[i].animations[15] = null;
                    actors[i].frames[15] = null;
                    break;
                case 2:
                    actors[i].animations[9] = null;
                    actors[i].frames[9] = null;
                    actors[i].animations[19] = null;
                    actors[i].frames[19] = null;
                    actors[i].animations[29] = null;
                    actors[i].frames[29] = null;
                    break;
                case 3:
                    actors[i].animations[9] = null;
                    actors[i].frames[9] = null;
                    break;
            }
        }
        if (modelLoaded[1]) {
            models[1].animations[42] = null;
            models[1].frames[42] = null;

            models[1].animations[35] = null;
            models[1].frames[35] = null;

            models[1].animations[7] = null;
            models[1].frames[7] = null;

            models[1].animations[15] = null;
            models[1].frames[15] = null;
        }
        if (modelLoaded[2]) {
            models[2].animations[9] = null;
            models[2].frames[9] = null;

            models[2].animations[19] = null;
            models[2].frames[19] = null;

            models[2].animations[29] = null;
            models[2].frames[29] = null;
        }
        if (modelLoaded[3]) {
            models[3].animations[9] = null;
            models[3].frames[9] = null;
        }
    }

    // Drops all level data, reporting progress along the way.
    public static final void releaseResources() {
        // Progress moves from 10 to 100 as groups of fields are nulled. Afterwards updateGame,
        // clearBullets, issueOrder and the spawn helpers all read nulled arrays, so they must not
        // run until the level data is assigned again.
        buffer = null;
        Game.gameLoop.setProgress(10);
        releaseFlags();
        Game.gameLoop.setProgress(20);
        sizes = null;
        colors = null;
        effectPosition = null;
        effectParams = null;
        velocities = null;
        spareMarkers = null;
        markers = null;
        tempVector = null;
        positions = null;
        heights = null;
        cameraPosition = null;
        direction = null;
        bullets = null;
        explosions = null;
        aimHints = null;
        scratch = null;
        Game.gameLoop.setProgress(30);
        order = null;
        frameTimes = null;
        itemStates = null;
        indices = null;
        params = null;
        triggers = null;
        delays = null;
        Game.gameLoop.setProgress(40);
        sceneObjects = null;
        entities = null;
        Game.gameLoop.setProgress(50);
        models = null;
        actors = null;
        Game.gameLoop.setProgress(60);
        // Overlay.release is called here and again near the end.
        Overlay.release();
        Game.gameLoop.setProgress(70);
        maps = null;
        paths = null;
        pathLengths = null;
        layers = null;
        shortTables = null;
        Game.gameLoop.setProgress(80);
        spareEntity = null;
        texts = null;
        Game.gameLoop.setProgress(90);
        Overlay.release();
        Game.gameLoop.setProgress(100);
        Game.gameLoop.setProgress(100);
        System.gc();
        System.gc();
    }

    private static void releaseFlags() {
        used = null;
        visible = null;
        modelLoaded = null;
    }

    static final void processInput() {
        // eventId is read according to Mission.saveSlot: a non-negative value usually indexes
        // itemStates and zeroes it, and a negative value usually marks objectives, which come in
        // groups of three where element 1 and element 2 of each group are written. Slots not
        // listed change nothing except lastEventId.
        switch (Mission.saveSlot) {
            case 2:
                itemStates[eventId] = 0;
                break;
            case 3:
                // In slot 3 the first event marks objectives[2]; later events clear their item.
                if (objectives[2] == 0) {
                    objectives[2] = 1;
                    break;
                }
                itemStates[eventId] = 0;
                break;
            case 4:
                if (eventId == -1) {
                    objectives[2] = 1;
                    break;
                }
                itemStates[eventId] = 0;
                break;
            case 5:
                // Slot 5 reacts only to event 18, which clears items 18 and 21 together.
                if (eventId == 18) {
                    itemStates[eventId] = 0;
                    itemStates[21] = 0;
                    break;
                }
                break;
            case 6:
                if (eventId == -1) {
                    objectives[2] = 1;
                    break;
                }
                break;
            case 8:
                if (eventId == -1) {
                    objectives[2] = 1;
                    break;
                }
                break;
            case 9:
                if (eventId == 100) {
                    switchFlags = 0;
                    break;
                }
                if (eventId < 0) {
                    // A negative event stores its magnitude, so -3 sets objectives[2] to 3.
                    objectives[2] = (byte) Math.abs(eventId);
                    break;
                }
                itemStates[eventId] = 0;
                break;
            case 10:
                // Decodes the group: eventId -2 becomes 1, and objectives[5] is set to 1. eventId
                // itself is rewritten, so lastEventId receives the decoded value.
                if (eventId < 0) {
                    eventId = (byte) Math.abs(eventId);
                    eventId = (byte) (eventId - 1);
                    objectives[eventId * 3 + 2] = 1;
                    break;
                }
                itemStates[eventId] = 0;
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
                        itemStates[65] = 0;
                    }
                    break;
                }
                // A negative event clears element 1 of its group if set and marks element 2 with
                // 1; for -1 that is objectives[1] and objectives[2].
                if (eventId < 0) {
                    eventId = (byte) Math.abs(eventId);
                    eventId = (byte) (eventId - 1);
                    if (objectives[eventId * 3 + 1] != 0) {
                        objectives[eventId * 3 + 1] = 0;
                    }
                    objectives[eventId * 3 + 2] = 1;
                    break;
                }
                // A positive event at most 50 marks element 2 of group eventId - 1 with -1, so
                // event 2 writes objectives[5].
                eventId = (byte) (eventId - 1);
                objectives[eventId * 3 + 2] = -1;
                break;
            default:
                break;
        }
        lastEventId = eventId;
    }

}
