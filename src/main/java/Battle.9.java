/*
 * Runs the per-frame level logic of a Canvas-based game: proximity checks against per-level
 * trigger points, movement of paired door panels, health regeneration, weapon charge and recoil
 * timers, level loading and advancing, saving progress into the Storage byte array, and drawing
 * the focused node. All state lives in static fields shared by these methods. Positions are 16.16
 * fixed point, so values are shifted by 16 to convert to whole units, and distance tests add up
 * absolute axis differences and compare the sum with 19660800, which is 300 << 16. loadLevel must
 * run first, because the per-frame methods index units, entities, doors and the lookup arrays it
 * sets up.
 */
import javax.microedition.lcdui.Canvas;

public final class Battle extends Canvas implements Runnable {
    /**
     * Counts how many times the player's state matched the expected next entry of stateSequence;
     * cleared to 0 for each level.
     */
    private static byte sequenceHits;
    /**
     * Next stateSequence position to match; reset to 1, so advanceSequence never compares entry 0.
     */
    static byte sequenceIndex;
    /**
     * Bit flags read by checkTriggers: on level 11, bit 0 and bit 1 hide switch points 64 and 65
     * once set, and on level 9 any non-zero value enables point 100.
     */
    static byte switchFlags;
    private static int[][] intGrid;
    private static byte[][] modeData;
    /**
     * Grows by 2 on each regenerate call while the player lives and is cleared once it reaches 17
     * or more.
     */
    private static short regenTimer;
    static int[] values;
    private static final int[][] constGrid;
    static Prop[] props;
    static Entity[] entities;
    static Light[] lights;
    static Door[] doors;
    static Emitter[] emitters;
    static Actor[] units;
    private static int[] buffer;
    private static byte status;
    static byte[] clips;
    static byte[] ammo;
    private static short[] shortValues;
    static byte[] stateSequence;
    private static short[] shortBuffer;
    /**
     * Result of checkTriggers: 0 for nothing near, a positive door index, a negative trigger
     * number, or 64, 65 or 100 for switch points; within one call a later match overwrites an
     * earlier one.
     */
    static byte nearbyTrigger;
    /**
     * Recoil animation frame, advanced while recoilTimer runs and capped at 4.
     */
    private static byte recoilFrame;
    static int[] counts;
    static boolean tutorialMode;
    static final byte[] constBytes;
    static int[] offsets;
    private static int[] checkpoints;
    static int[] indices;
    private static Marker[] markers;
    static byte focusEntity;
    private static int[] renderOut;
    static int[] results;
    static byte[] byteValues;
    static byte phase;
    static byte selection;
    static byte step;
    /**
     * checkTriggers reads entry 2 + 3 * n as the state of trigger n, where 0 means it can still
     * fire.
     */
    static short[] triggerStates;
    private static short[] shortData;
    static boolean finished;
    /**
     * Trigger coordinates in whole units, three per trigger in x, y, z order, shifted left by 16
     * before being compared with actor positions.
     */
    private static short[] triggerPositions;
    private static byte[] fullClips;
    private static byte[] fullAmmo;
    static int[] work;
    private static byte counter;
    static byte wave;
    /**
     * Set from units.length in resetLevelState; propBase and effectBase are derived from it.
     */
    private static int unitCount;
    static short extraCount;
    /**
     * Per-door limit in whole units that bounds how far each panel may slide in updateDoors.
     */
    private static short[] doorLimits;
    /**
     * Per-door state; updateDoors skips doors at 10 while checkTriggers only looks at those doors,
     * and updateDoors never overwrites negative values.
     */
    static byte[] doorStates;
    private static int[] temp;
    /**
     * Only entry 0 is read, as the node id that checkExit compares with focusNodeId.
     */
    private static byte[] exitIds;
    /**
     * Per-mode charge step added by addCharge; entry 3 serves every actor whose owner is not -1.
     */
    private static byte[] chargeRates;
    private static byte recoilTimer;
    static byte[] flagBytes;
    static int focusNodeId;
    static short doorCount;
    /**
     * Angle in degrees advanced by rotateSpin and kept within 0 to 359.
     */
    private static short spinAngle;
    static int focusAngleX;
    static int focusAngleY;
    static int[] playerPos;
    private static int[] scratch;
    private static int[] workBuffer;
    static int[][] slotData;
    private static int effectBase;
    private static byte cooldown;
    private static byte[] brakeTable;
    private static byte[] colorIndices;
    private static short[] fadeTable;
    static short timer;
    private static byte[] weaponsOwned;
    private static byte collected;
    private static int propBase;
    private static int[][] effectSlots;
    private static short elapsed;
    static int[] angles;
    static int activeMode;
    static short brightness;

    // 检查玩家是否靠近当前关卡的触发点
    static final void checkTriggers() {
        // Runs only outside the tutorial or after it is completed; otherwise nearbyTrigger keeps
        // its previous value, because the clear on the next line is skipped.
        if (!tutorialMode || Tutorial.completed) {
            Actor player = units[0];
            // Cleared each call, so a point counts as near only while the player stays within 300
            // units of it.
            nearbyTrigger = 0;
            switch (GameState.level) {
                case 2:
                    if (doorStates[9] == 10) {
                        // While the door is in state 10 and the player is in the matching state,
                        // the player's x is clamped so it cannot pass the closed door's line; the
                        // other clamps below follow the same pattern on x or y.
                        if (player.state == 8 && player.x < 304742400) {
                            player.x = 304742400;
                        }
                        // Example: with the player at x = 284819456 and y = 110755840 + 19595264,
                        // the sum is 19595264, just under 19660800, so door 9 becomes the near
                        // point.
                        if (Math.abs(player.x - 284819456) + Math.abs(player.y - 110755840) < 19660800) {
                            nearbyTrigger = 9;
                        }
                    }
                    if (doorStates[32] == 10) {
                        if (player.state == 31 && player.x < -285081600) {
                            player.x = -285081600;
                        }
                        if (Math.abs(player.x + 281280512) + Math.abs(player.y - 235274240) < 19660800) {
                            nearbyTrigger = 32;
                        }
                        // Door 32 is checked after door 9, so when both are in range door 32 wins.
                        return;
                    }
                    return;
                case 3:
                    // Until trigger state 2 leaves 0, only the first point is offered and the door
                    // check below is skipped.
                    if (triggerStates[2] == 0) {
                        if (Math.abs(player.x + 274595840) + Math.abs(player.y - 117964800) < 19660800) {
                            nearbyTrigger = 1;
                        }
                        return;
                    }
                    if (doorStates[39] == 10) {
                        if (player.x > 6553600) {
                            player.x = 6553600;
                        }
                        if (Math.abs(player.x + 274595840) + Math.abs(player.y + 9961472) < 19660800) {
                            nearbyTrigger = 39;
                        }
                    }
                    return;
                case 4:
                    if (doorStates[15] == 10) {
                        if (player.state == 13 && player.y > -134348800) {
                            player.y = -134348800;
                        }
                        if (Math.abs(player.x - 88473600) + Math.abs(player.y - 38666240) < 19660800) {
                            nearbyTrigger = 15;
                        }
                    }
                    if (doorStates[30] == 10) {
                        if (player.state == 29 && player.y < 108134400) {
                            player.y = 108134400;
                        }
                        if (Math.abs(player.x) + Math.abs(player.y - 108134400) < 19660800) {
                            nearbyTrigger = 30;
                        }
                        return;
                    }
                    // Reached only when door 30 is not in state 10, because the block above
                    // returns early.
                    if (triggerStates[2] == 0 && Math.abs(player.x - 4390912) + Math.abs(player.y - 655360) < 19660800) {
                        nearbyTrigger = -1;
                    }
                    return;
                case 5:
                    if (doorStates[18] == 10) {
                        if ((player.state == 13 || player.state == 23) && player.x > 68812800) {
                            player.x = 68812800;
                        }
                        // This level also compares z, so the distance is a three-axis sum.
                        if (Math.abs(player.x + 16384000) + Math.abs(player.y - 59441152) + Math.abs(player.z - 46923776)
                                < 19660800) {
                            nearbyTrigger = 18;
                        }
                        return;
                    }
                    return;
                case 6:
                    if (triggerStates[2] == 0) {
                        if (Math.abs(player.x - 78643200) + Math.abs(player.y - 274595840) + Math.abs(player.z - 65536000)
                                < 19660800) {
                            nearbyTrigger = -1;
                        }
                        return;
                    }
                    break;
                case 8:
                    if (triggerStates[2] == 0) {
                        if (Math.abs(player.x - 39321600) + Math.abs(player.y + 472514560) < 19660800) {
                            nearbyTrigger = -1;
                        }
                        return;
                    }
                    return;
                case 9:
                    // Checks run in a fixed order of trigger, door 44, then switch point, so a
                    // later match in range takes priority.
                    if (triggerStates[2] == 0 && Math.abs(player.x - 77987840) + Math.abs(player.y + 373555200) < 19660800) {
                        nearbyTrigger = -1;
                    }
                    if (doorStates[44] == 10) {
                        if (player.state == 45 && player.y < -522649600) {
                            player.y = -522649600;
                        }
                        if (Math.abs(player.x + 9240576) + Math.abs(player.y + 530186240) < 19660800) {
                            nearbyTrigger = 44;
                        }
                    }
                    if (switchFlags != 0) {
                        if (Math.abs(player.x + 29818880) + Math.abs(player.y + 294256640) < 19660800) {
                            nearbyTrigger = 100;
                        }
                        return;
                    }
                    return;
                case 10:
                    if (triggerStates[2] == 0 && Math.abs(player.x) + Math.abs(player.y - 77660160) < 19660800) {
                        nearbyTrigger = -1;
                    }
                    // Triggers 2, 5 and 8 in triggerStates map to -1, -2 and -3; if several are in
                    // range, the last one checked wins.
                    if (triggerStates[5] == 0 && Math.abs(player.x - 176291840) + Math.abs(player.y + 265420800) < 19660800) {
                        nearbyTrigger = -2;
                    }
                    if (triggerStates[8] == 0 && Math.abs(player.x + 176291840) + Math.abs(player.y + 265420800) < 19660800) {
                        nearbyTrigger = -3;
                    }
                    if (doorStates[42] == 10) {
                        if (player.state == 41 && player.x < -104857600) {
                            player.x = -104857600;
                        }
                        if (Math.abs(player.x + 28835840) + Math.abs(player.y - 933888000) < 19660800) {
                            nearbyTrigger = 42;
                        }
                    }
                    if (doorStates[45] == 10) {
                        if (player.state == 41 && player.y > 792985600) {
                            player.y = 792985600;
                        }
                        if (Math.abs(player.x - 206438400) + Math.abs(player.y - 737280000) < 19660800) {
                            nearbyTrigger = 45;
                        }
                        return;
                    }
                    return;
                case 11:
                    // First pass: triggers 0 to 10 are active when their state is 0 or -1, take
                    // coordinates from triggerPositions[3n..3n+2], and report as -(n + 1), so
                    // trigger 0 gives -1.
                    for (int trigger = 0; trigger < 11; trigger++) {
                        if ((triggerStates[2 + trigger * 3] == 0 || triggerStates[2 + trigger * 3] == -1)
                                && Math.abs(player.x - (triggerPositions[trigger * 3] << 16))
                                + Math.abs(player.y - (triggerPositions[trigger * 3 + 1] << 16))
                                + Math.abs(player.z - (triggerPositions[trigger * 3 + 2] << 16)) < 19660800) {
                            nearbyTrigger = (byte) -(trigger + 1);
                        }
                    }
                    // Second pass, run only if no negative trigger matched: triggers 5 to 9 count
                    // when their state is 0 or 1, read coordinates 15 entries further on, and
                    // report a positive n.
                    if (nearbyTrigger == 0) {
                        for (int trigger = 5; trigger < 10; trigger++) {
                            if ((triggerStates[2 + trigger * 3] == 0 || triggerStates[2 + trigger * 3] == 1) && Math.abs(player.x
                                    - (triggerPositions[trigger * 3 + 15] << 16))
                                    + Math.abs(player.y - (triggerPositions[trigger * 3 + 1 + 15] << 16))
                                    + Math.abs(player.z - (triggerPositions[trigger * 3 + 2 + 15] << 16)) < 19660800) {
                                nearbyTrigger = (byte) trigger;
                            }
                        }
                    }
                    if (doorStates[65] == 10 && player.state == 39 && player.x > 128450560) {
                        player.x = 128450560;
                    }
                    // Switch points 64 and 65 are checked last and override any trigger match
                    // while their flag bit is still clear.
                    if ((switchFlags & 1) == 0 && Math.abs(player.x - 30277632) + Math.abs(player.y + 18612224)
                            + Math.abs(player.z - 660471808) < 19660800) {
                        nearbyTrigger = 64;
                    }
                    if ((switchFlags & 2) == 0 && Math.abs(player.x + 29294592) + Math.abs(player.y + 39714816)
                            + Math.abs(player.z - 660471808) < 19660800) {
                        nearbyTrigger = 65;
                    }
                    return;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Lights an entity by its distance from the centroid of three vertices: idx[start..start+2]
     * give offsets into vals, where x sits at the offset and y one entry after it. The squared
     * distance in whole units is scaled by 65536 and shifted right 28, which amounts to dividing
     * it by 4096; that value is capped at 255 and subtracted from 255 before base is added.
     * Example: dx = 64 and dy = 0 give 4096, shade 1, result base + 254. With dx = 1024, shade
     * caps at 255 and the result is just base. The final sum is capped at 255 as well.
     */
    private static int computeShade(short[] vals, short[] idx, int start, int base, Entity entity) {
        int shade = 0;

        int dx = (entity.x >> 16) -
                (vals[idx[start]] + vals[idx[start + 1]] + vals[idx[start + 2]]) / 3;
        int dy = (entity.y >> 16) -
                (vals[idx[start] + 1] + vals[idx[start + 1] + 1] + vals[idx[start + 2] + 1]) / 3;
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
        if (GameState.level >= 12) {
            Game.screen = 29;
            Game.blockInput = true;
            GameState.loading = true;
            return true;
        }
        // Records the time of the level just finished in levelTimes before the counter moves on.
        GameState.levelTimes[GameState.level - 1] = GameState.levelTime;
        // 第 6、7 关被跳过
        if (++GameState.level == 6 || GameState.level == 7) {
            GameState.level = 8;
        }
        // Saves with the new level number, so the per-level record is written at the slot of the
        // level about to start.
        saveProgress(true, false);
        if (GameState.maxLevel < GameState.level) {
            GameState.maxLevel = GameState.level;
        }
        // Input is blocked and the loading flags are set before the old level is unloaded, and all
        // of them are cleared only after startLevel and the key reset, so no input reaches a
        // half-built level.
        Game.blockInput = true;
        GameState.loading = true;
        Game.loadingScreen = true;
        Game.progressValue = 0;
        unloadLevel();
        Game.progressValue = 0;
        startLevel(GameState.level);
        Game.resetKeys();
        Game.screen = 2;
        Game.loadingScreen = false;
        Game.blockInput = false;
        GameState.loading = false;
        return false;
    }

    /**
     * Runs the exit logic when the focused node is the exit node in exitIds[0]. Returns true only
     * if nextLevel reports that the game has ended.
     */
    static final boolean checkExit() {
        boolean advanced = false;
        if (focusNodeId == exitIds[0]) {
            if (GameState.level == 6) {
                // Levels 6 and 7 need the player within 500 units (32768000 is 500 << 16) of a
                // fixed spot as well, and always return false whether or not they advance.
                if (Math.abs(-345178112 - playerPos[0]) + Math.abs(-1060110336 - playerPos[1]) < 32768000) {
                    nextLevel();
                }
                return false;
            }
            if (GameState.level == 7) {
                if (Math.abs(-967966720 - playerPos[0]) + Math.abs(-452198400 - playerPos[1]) < 32768000) {
                    nextLevel();
                }
                return false;
            }
            if (!tutorialMode) {
                advanced = nextLevel();
            } else {
                // In tutorial mode the level is not advanced; exitState 2 is set instead.
                GameState.exitState = 2;
            }
        }
        return advanced;
    }

    /**
     * Moves through stateSequence one step each time the player's current state equals the
     * expected entry; a mismatch leaves the position unchanged, and the length check stops it past
     * the end.
     */
    static void advanceSequence() {
        if (sequenceIndex < stateSequence.length && units[0].state == stateSequence[sequenceIndex]) {
            sequenceHits++;
            sequenceIndex++;
        }
    }

    // 移动每扇门的两块门板
    public static final void updateDoors() {
        // For each door made of exactly two entities and not in state 10, this slides one panel
        // and its partner 20 units per call (1310720 is 20 << 16) in opposite directions, clamped
        // by doorLimits. Types 3 to 6 and 34 to 37 decide which entity is the panel; doors whose
        // first entity has any other type are skipped.
        Door[] doorList = doors;
        Entity panel = null;
        Entity[] entityList = entities;
        for (int index = 0; index < doorCount; index++) {
            Door door;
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
                // When isInverted(door) is true, the panel moves down by 20 but not below limit -
                // 300 * scale. Otherwise it moves up by 20 and is clamped to limit - 150 * scale.
                // Example: scale 1, limit 400, panel at 240 rises to 260, which is over 250, so it
                // is set to 250.
                if (isInverted(door)) {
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
                if (isInverted(door)) {
                    // The partner moves the opposite way: in the inverted case up by 20 to at most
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
     * Owner -1 means the charge step is chosen by activeMode when weaponSource is 0, or by the
     * actor's weapon otherwise; every other owner uses entry 3. Charge is capped at 15.
     */
    private static void addCharge(Actor actor) {
        if (actor.owner == -1) {
            actor.charge += chargeRates[actor.weaponSource == 0 ? activeMode : (int) actor.weapon];
        } else {
            actor.charge += chargeRates[3];
        }
        if (actor.charge > 15) {
            actor.charge = 15;
        }
    }

    /**
     * Each call while recoilTimer is positive uses up one tick and moves the frame on, up to 4.
     * Mode 1 with modeData[5] present, or mode 3 with modeData[7] present, holds the frame at 0.
     */
    static final void updateRecoil() {
        if (recoilTimer > 0) {
            recoilTimer--;
            if (++recoilFrame >= 4) {
                recoilFrame = 4;
            }
            if (activeMode == 1 && modeData[5] != null) {
                recoilFrame = 0;
            }
            if (activeMode == 3 && modeData[7] != null) {
                recoilFrame = 0;
            }
        }
    }

    /**
     * Clears per-level counters, input and score state, and hint flags and timers before a level
     * starts. It needs units to be loaded, since the index bases are derived from its length.
     */
    private static void resetLevelState(int level) {
        GameState.levelTime = 0;
        step = 0;
        Game.keyState = 0;
        Game.keyPressed = 0;
        Game.lives = 5;
        Game.score = 0;
        Game.combo = 0;
        Game.menuOpen = false;
        collected = 0;
        GameState.retries = 5;
        if (GameState.hints != null) {
            int length = GameState.hints.flags.length;
            for (int i = 0; i < length; i++) {
                GameState.hints.flags[i] = 0;
                GameState.hints.timers[i] = 0;
            }
        }
        selection = -1;
        focusEntity = -1;
        nearbyTrigger = 0;
        sequenceHits = 0;
        // Starts at 1, not 0, so entry 0 of stateSequence is skipped.
        sequenceIndex = 1;
        GameState.kills = 0;
        counter = 0;
        GameState.shotsFired = 0;
        GameState.shotsHit = 0;
        wave = 0;
        // The three bases are chained and narrowed to short: unitCount = units.length, propBase =
        // unitCount + extraCount, effectBase = propBase + 15. Example: 8 units and extraCount 4
        // give 8, 12 and 27.
        effectBase = (short) ((propBase = (short) ((unitCount = (short) units.length) + extraCount)) + 15);
        if (level != 0) {
            // Level 0 keeps its script state; every other level resets it.
            Script.reset();
        }
        finished = false;
        elapsed = 0;
        timer = 0;
        angles = new int[3];
        recoilTimer = 0;
        brightness = 255;
        phase = 0;
        regenTimer = 0;
    }

    public static final void loadLevel(int level) {
        GameState.exitState = 0;
        GameState.tutorialStarted = false;
        GameState.retries = 5;
        GameState.paused = false;
        Game.loadingScreen = true;
        Game.progressValue = 0;
        // Drops the previous level's arrays before the loaders build new ones, advancing the
        // progress bar between steps.
        doors = null;
        Game.progressBar.setProgress(10);
        lights = null;
        Game.progressBar.setProgress(20);
        units = null;
        Game.progressBar.setProgress(40);
        props = null;
        Game.progressBar.setProgress(50);
        entities = null;
        Game.progressBar.setProgress(60);
        angles = null;
        effectSlots = null;
        angles = new int[3];
        // Fresh buffers for each level: 50 slot records of 13 ints and 15 effect slots of 6 ints.
        slotData = new int[50][13];
        effectSlots = new int[15][6];
        loadWorld();
        Game.progressBar.setProgress(65);
        loadUnits(level);
        Game.progressBar.setProgress(70);
        // Relies on loadUnits having filled units; entry 0 is the player, and controlType 1 is
        // given only to it.
        units[0].controlType = 1;
        initUnits();
        initEntities();
        Game.progressBar.setProgress(80);
        initDoors();
        Game.progressBar.setProgress(90);
        initProps();
        // Has to follow loadUnits and the init calls, since it reads units.length and extraCount
        // to set the index bases.
        resetLevelState(level);
        Game.progressBar.setProgress(100);
        // Loads saved progress before the level number is assigned to GameState.level on the next
        // line.
        loadProgress(true, false);
        Game.progressBar.setProgress(101);
        GameState.level = (byte) level;
        if (Game.unlockAll) {
            // Unlock-all fills weapon slots 1 to 6 with full ammo and clips and marks them owned;
            // slot 0 is left as loaded.
            for (int i = 1; i < 7; i++) {
                ammo[i] = fullAmmo[i];
                clips[i] = fullClips[i];
                weaponsOwned[i] = 1;
            }
        }
        if (tutorialMode) {
            Script.start();
            // The first hint is raised only when the tutorial has not been completed before.
            if (!Tutorial.completed) {
                GameState.hints.flags[1] = 1;
                Tutorial.waiting = false;
                GameState.tutorialStarted = true;
            }
        }
        Game.loadingScreen = false;
        GameState.loading = false;
        Game.blockInput = false;
    }

    static final void rotateSpin() {
        // Adds 6 degrees per call and subtracts 360 on reaching it, so one full turn takes 60
        // calls.
        if ((spinAngle += 6) >= 360) {
            spinAngle -= 360;
        }
    }

    // 每关记录占 18 字节, 从偏移 22 开始
    static final void saveProgress(boolean levelData, boolean settings) {
        // Settings bytes are 0 to 3, 11 to 13, 15 and 16. Muted, music off and hints off are
        // stored inverted, so a 1 there means the feature is on.
        if (settings) {
            Storage.data[0] = (byte) Audio.volume;
            Storage.data[1] = (byte) (GameState.vibration ? 1 : 0);
            Storage.data[2] = (byte) (GameState.muted ? 0 : 1);
            Storage.data[3] = (byte) (GameState.hardMode ? 1 : 0);
            Storage.data[11] = GameState.language;
            Storage.data[12] = (byte) (GameState.musicOff ? 0 : 1);
            Storage.data[13] = (byte) (GameState.hintsOff ? 0 : 1);
            if (GameState.invertY) {
                Storage.data[15] = 1;
            } else {
                Storage.data[15] = 0;
            }
            if (GameState.autoFire) {
                Storage.data[16] = 1;
            } else {
                Storage.data[16] = 0;
            }
        }
        // Byte 19 always holds the highest level reached, capped at 15, whatever the flags say.
        Storage.data[19] = (byte) GameState.maxLevel;
        if (Storage.data[19] > 15) {
            Storage.data[19] = 15;
        }
        if (levelData) {
            Storage.data[17] = GameState.level;
            Storage.data[18] = Player.character;
            Storage.data[20] = GameState.costume;
            if (GameState.hardMode) {
                Storage.data[21] = 1;
            } else {
                Storage.data[21] = 0;
            }
            int bit = 1;
            // Per-level record: character, a weapon bitmask, 7 ammo bytes, 7 clip bytes, the
            // collected count, then the active mode. Example: level 3 starts at 22 + 36 = 58.
            int offset = 22 + 18 * (GameState.level - 1);
            Storage.data[offset] = Player.character;
            offset++;
            Storage.data[offset] = 0;
            for (int i = 0; i < 7; i++) {
                // Bit i of the mask is set when weaponsOwned[i] is non-zero, so weapon 2 sets bit
                // 4.
                Storage.data[offset] = (byte) (Storage.data[offset] | (weaponsOwned[i] == 0 ? 0 : bit));
                bit <<= 1;
            }
            offset++;
            for (int i = 0; i < 7; i++) {
                Storage.data[offset] = ammo[i];
                offset++;
            }
            for (int i = 0; i < 7; i++) {
                Storage.data[offset] = clips[i];
                offset++;
            }
            Storage.data[offset] = collected;
            offset++;
            Storage.data[offset] = (byte) activeMode;
            for (int i = 0; i < GameState.levelTimes.length; i++) {
                // Each level time is stored as two bytes, high byte first, so only the low 16 bits
                // of each time are kept.
                Storage.data[offset] = (byte) (GameState.levelTimes[i] >> 8);
                Storage.data[offset + 1] = (byte) GameState.levelTimes[i];
                offset += 2;
            }
        }
        // Marks the data changed and flushes it right away, so each save reaches Storage before
        // the call returns.
        Storage.dirty = true;
        Storage.flush();
    }

    public static final void drawFocus() {
        // Draws the focused entity with the stored focus angles and passes focusNodeId as the
        // fourth argument, which drawNode puts into params[1].
        drawNode(entities[focusEntity], focusAngleX, focusAngleY, focusNodeId);
    }

    public static final void tickCooldown() {
        if (cooldown > 0) {
            cooldown--;
        }
    }

    /**
     * Reuses the shared checkpoints and renderOut arrays, so each call overwrites the previous
     * call's parameters. The angles are converted with toFixed(…, 10) into the shared angles
     * array, and the draw position is the entity position offset by those values.
     */
    static final void drawNode(Entity entity, int angleX, int angleY, int angleZ) {
        int[] params = checkpoints;
        int[] out = renderOut;
        Renderer.setAngles(angles, Renderer.toFixed(angleX, 10), Renderer.toFixed(angleY, 10));
        out[0] = entity.x + angles[0];
        out[1] = entity.y + angles[1];
        out[2] = entity.z + angles[2];
        params[0] = 0;
        params[1] = angleZ;
        // The colour word ORs colorIndices[1] into the fixed bits 32512.
        params[2] = 32512 | colorIndices[1];
        params[3] = fadeTable[1];
        // The low byte of the flags is 3, or 4 in mode 5, with brakeTable[1] shifted into bits 8
        // and up.
        int flagBits = (brakeTable[1] << 8) | 3;
        if (activeMode == 5) {
            flagBits = (brakeTable[1] << 8) | 4;
        }
        params[4] = flagBits;
        // Both angles go into one int: angleX in the high 16 bits and angleY in the low bits.
        params[5] = angleX << 16 | angleY;
        Renderer.drawNodeParts(out, angles, params);
    }
}
