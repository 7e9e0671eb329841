/*
 * Runs the game's full-screen canvas and its one worker thread. show() starts run(), which loads
 * text and images, plays the loading and title screens until key 5 is pressed, and then loops
 * every few milliseconds: it applies held keys, handles the single pending lastKey, and calls
 * runFrame. runFrame steps the world through stepWorld, repaints synchronously and pads the frame
 * to 77 ms. keyPressed and keyReleased feed the keyMask bitmask and lastKey, and paint chooses a
 * screen from noticeState, loading, MenuView.menuShown and inMiniGame. When Battle.demoMode is
 * set, stepWorld also swaps fixed-layout byte packets with a peer through link.inBuffer and
 * link.outBuffer, and the server and client write different layouts.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable {
    /**
     * Created in run() and shared with MenuView, so it is null until the worker thread has
     * started.
     */
    static FontRenderer font;
    private boolean singleShotKey;
    /**
     * Set when the press came from a game-action or soft key, so the text-entry screen
     * (screenState 15) can skip it instead of adding a digit.
     */
    private boolean remappedKey;
    /**
     * Set for every key other than star, pound and 0. Such a key keeps acting on each loop pass
     * until something sets consumeKey.
     */
    private boolean repeatingKey;
    /**
     * Key code after remapping in keyPressed, with 0 meaning no press is waiting for the main
     * loop.
     */
    int lastKey;
    /**
     * Starts true so that a release with no press pending only clears lastKey. keyPressed clears
     * it, and the main loop sets it once the press has been acted on.
     */
    private boolean keyHandled;
    /**
     * Lines of the text resource, split by wrapText at width 0, and read by fixed index, such as
     * 29 for the waiting notice and 49 for the title prompt.
     */
    static String[] strings;
    /**
     * Carries the peer connection's byte buffers and flags. It stays null if the DialogState
     * constructor throws.
     */
    static DialogState link;
    /**
     * Filled in run() with 11 entries, 10 through 19 and then 20, and read through getCode.
     */
    static short[] levelScores;
    static short score;
    static int menuTrack = 11;
    /**
     * Counts packet exchanges still to pass before incoming peer state is applied. Code in this
     * class only ever decrements it, stopping at 0.
     */
    static int syncCountdown = 5;
    /**
     * Set in runFrame once the peer's byte 1 reads 1. Until then, linked frames drop incoming
     * packets without stepping the world.
     */
    static boolean peerReady;
    static boolean gameOver;
    static boolean worldPaused = true;
    static boolean started;
    static boolean running = true;
    static boolean autoAim = true;
    /**
     * True until run() finishes startup. While it is set, paint draws only the progress bar, the
     * title and the spinner screens.
     */
    private static boolean loading = true;
    /**
     * 0 or 1. It picks whether keys 1/3 or keys 7/9 strafe, as the held-key block in run() shows.
     */
    static byte keyLayout;
    /**
     * Cycles 2, 1, 0 while the linked unit's health is low, and the HUD bars are drawn red
     * whenever it is non-zero.
     */
    static byte blinkPhase;
    static boolean moduleReady;
    /**
     * Asks the main loop to clear lastKey after its next pass, so a handled press does not repeat.
     */
    static boolean consumeKey;
    /**
     * Shared by several screens: the loading spinner counts it from 0 to 3, and the cinematic bars
     * grow it up to 8 and shrink it back to 0.
     */
    static int animFrame;
    private static Image logoImage;
    private static Image titleImage;
    private static boolean trackPlaying;
    private static Image splashImage;
    /**
     * -1 shows no notice, 1 shows the waiting text that playTrack uses during player setup, and
     * any other positive value shows the loading text.
     */
    private static byte noticeState = -1;
    static boolean smoothTurning = true;
    static boolean pendingInit = true;
    static boolean eventFired;
    static String appTag = "clone";
    static boolean inMiniGame;
    static int progress;
    static boolean vibrationOn = true;
    static boolean musicOn;
    static boolean soundOn = true;
    /**
     * Held-key bits, set in keyPressed and cleared in keyReleased: 0x1 for key 2, 0x2 for key 8,
     * 0x4 for key 4, 0x8 for key 6, 0x10 for key 1, 0x20 for key 3, 0x40 for key 5, 0x80 for key 7
     * and 0x100 for key 9.
     */
    private static short keyMask;
    /**
     * A link command for handleCommands, where 1 asks for a restart and 2 ends the match. It is
     * reset to 0 once it has been sent.
     */
    static byte pendingCommand;
    /**
     * Counts linked frames since the last packet arrived, and is reset when one does.
     */
    private static int frameCounter;
    static byte repeatDelay;
    /**
     * The right soft key (-7) is turned into this code, so it works as the pound key.
     */
    private int hashKey = KEY_POUND;
    static byte turnSpeed;
    private static String[] labels;
    private static Image[] digitImages;
    private static boolean ordersOpen;
    static int showOverlay = 1;
    /**
     * Starts at 6, so playLevelMusic probes resources for the count only after something sets it
     * negative.
     */
    private static byte trackCount = 6;
    static byte currentLevel;
    /**
     * Running total of frame time in ms, including the sleep that pads each frame.
     */
    static int elapsed;
    private Thread worker;
    /**
     * Horizontal centre of the 240-pixel screen, used by the crosshair and the health bars.
     */
    static int screenCenterX = 120;
    /**
     * Vertical centre of the crosshair, in screen pixels.
     */
    private static int screenCenterYBase = 160;
    static boolean firstRun;
    static byte maxTurnSpeed = 4;
    static byte animation;
    static boolean musicOff;
    static boolean invertY;
    static int kills;
    static int shotsFired;
    static int shotsHit;
    /**
     * Each of these one-int arrays is passed to ResourceLoader.decode to build a resource name at
     * run time.
     */
    private static int[] titleKeys = {1953300480};
    private static int[] imageKeysA = {1644167168};
    private static int[] imageKeysB = {1852571648};
    private static int[] imageKeysC = {1869742080};
    private static int[] imageKeysD = {1869766502};
    private static int[] imageKeysE = {1819934720};
    private static int[] recordNameKeys = {795700480};
    private static int[] recordSuffixKeys = {778922340};

    /**
     * The worker thread is created here but only started by show().
     */
    public GameScreen() {
        this.remappedKey = false;
        this.lastKey = 0;
        this.keyHandled = true;
        this.worker = new Thread(this);
        // Everything is drawn for the whole 240x320 screen.
        setFullScreenMode(true);
    }

    /**
     * Advances the game world by one tick, unless Battle reports it paused. It moves the turn
     * pointer, updates each actor, and in linked mode swaps a packet with the peer. Then it runs
     * the shared door, lift, physics, trigger and pickup updates. If handleCommands ends or
     * reloads the match, it returns early and skips those shared updates for that tick.
     */
    private void stepWorld() {
        if (!Battle.isPaused()) {
            ScriptRunner.checkCondition();
            Battle.turnIndex++;
            // Slot 0 is skipped when the turn pointer wraps and there is more than one actor. For
            // example, with 4 actors, a turnIndex of 3 becomes 4, which wraps to 1.
            if (Battle.turnIndex >= Battle.actorCount) {
                if(Battle.actorCount > 1) {
	                Battle.turnIndex = 1;
                } else {
	                Battle.turnIndex = 0;
                }
            }

            Battle.advanceTurn();
            Battle.updateWorld();
            ScriptRunner.step();
            Actor[] actorArray = Battle.units;
            for (int i = 0; i < Battle.actorCount; i++) {
                Actor actor = actorArray[i];

                // While a script is running, each actor's lastZ counts down toward 0 in place of
                // the usual pose update.
                if (ScriptRunner.running) {
                    if (actor.lastZ > 0) {
	                    actor.lastZ--;
                    }
                } else {
	                Language.applyPose(actor);
                }

                // Every living, active actor other than slot 0 is linked to the player in slot 0
                // and to whoever holds the current turn.
                if(i != 0) {                
                    if(!actor.dead) {
                        if(actor.active) {
                            Renderer.linkActor(actor, 0);
                            Renderer.linkActor(actorArray[i], Battle.turnIndex);
                        }
                    }
                }

                Renderer.transformActor(actor);
                if (!actor.dead) {
	                Renderer.keepInSector(i);
                }

                if (actor.active) {
	                Battle.decaySpread(actor);
                }

                Battle.decayCountdown(actor);
            }

            // Linked mode. Between packets, peers are moved along their last known move codes.
            // When a packet arrives, the server and the client each read the other's layout and
            // fill in their own.
            if(Battle.demoMode) {

                    frameCounter++;
                    if(started) {
                    
                        // No new packet this tick: the last received move code is replayed so that
                        // remote actors keep moving smoothly.
                        if (link.connected && !link.dataReady ) {
                            if(link.isServer) {
                                
                                // On the server, the last slot is the client's player, and byte 10
                                // of the client packet is that player's move code.
                                byte moveCode = link.inBuffer[10];
                                
                                Actor actor = Battle.units[Battle.actorCount - 1];
    
                                // Move codes: 0 leaves velocity as it is, 1 and -1 move along or
                                // against facing, 2 moves along (fy, -fx) and any other code along
                                // (-fy, fx). With facing (1, 0), code 2 gives velocity (0, -1) and
                                // code 3 gives (0, 1).
                                if(moveCode == 0) {
                        
                                } else if(moveCode == -1 || moveCode == 1) {
                                    actor.velocity[0] = actor.facingVector[0] * moveCode;
                                    actor.velocity[1] = actor.facingVector[1] * moveCode;
                                } else if(moveCode == 2) {
                                    actor.velocity[0] = actor.facingVector[1];
                                    actor.velocity[1] = -actor.facingVector[0];
                                } else {
                                    actor.velocity[0] = -actor.facingVector[1];
                                    actor.velocity[1] = actor.facingVector[0];
                                }
                                
                            } else {
                            
                                // Each actor record is 19 bytes, starting at offset 7
                                int offset = 7;
                            
                                // The client reads the same movement code from every 19-byte actor
                                // record. Record i starts at 7 + 19 * i, so the code sits at 17 +
                                // 19 * i. Record 0 is this device's own player and is not applied,
                                // as on the packet path.
                                for (int i = 0; i < Battle.actorCount; i++) {
                                    Actor actor = Battle.units[i];
                                    
                                    byte moveCode = link.inBuffer[offset + 10];
                                    
                                    if(moveCode == 0 || i == 0) {
        
                                    } else if(moveCode == -1 || moveCode == 1) {
                                        actor.velocity[0] = actor.facingVector[0] * moveCode;
                                        actor.velocity[1] = actor.facingVector[1] * moveCode;
                                    } else if(moveCode == 2) {
                                        actor.velocity[0] = actor.facingVector[1];
                                        actor.velocity[1] = -actor.facingVector[0];
                                    } else {
                                        actor.velocity[0] = -actor.facingVector[1];
                                        actor.velocity[1] = actor.facingVector[0];
                                    }
                                    
                                    offset += 19;
                                }
                            
                            }
                        }
                    
                        // A fresh packet has arrived. The server reads the client layout: bytes
                        // 0-5 position, 6-7 angle, 8 sector, 9 anim, 10 move, 11 frame, 12 weapon,
                        // 13 speed, 14 shot or command, 15-18 effect history, and then one health
                        // byte per actor from 19.
                        if (link.connected && link.dataReady) {
        
                            frameCounter = 0;
                            
                            if(link.isServer) {
                                
                                Actor[] actors = Battle.units;
                                
                                Actor actor = actors[Battle.actorCount - 1];
                                
                                // Incoming state is applied only after syncCountdown reaches
                                // zero. syncCountdown starts at 5 and drops once per exchanged
                                // packet, so the first exchanges only carry outgoing data.
                                if(syncCountdown == 0) {
                                    // Each coordinate arrives as a signed 16-bit whole number and
                                    // becomes 16.16 fixed point. For example, bytes 0x01 0x2C give
                                    // 300, stored as 300 << 16. Because the high byte keeps its
                                    // sign, bytes 0xFF 0xF6 give -10.
                                    actor.x = ((link.inBuffer[0] << 8) | (link.inBuffer[1] & 0xff)) << 16;
                                    actor.y = ((link.inBuffer[2] << 8) | (link.inBuffer[3] & 0xff)) << 16;
                                    actor.z = ((link.inBuffer[4] << 8) | (link.inBuffer[5] & 0xff)) << 16;
                                    
                                    if(!actor.dead) {
                                        short remoteAngle = (short)((link.inBuffer[6] << 8) | (link.inBuffer[7] & 0xff));
                                        // Remote bytes can hold any value, so the angle and the
                                        // sector are range-checked before they index cosTable,
                                        // sinTable or connections.
                                        if(isValidAngle(remoteAngle)) {
                                            actor.direction = remoteAngle;
                                            // facingVector is kept as the negated cosine and sine
                                            // of direction, which is what the move-code rules
                                            // above build velocity from.
                                            actor.facingVector[0] = -Renderer.cosTable[actor.direction];
                                            actor.facingVector[1] = -Renderer.sinTable[actor.direction];
                                        }
                                        if(isValidSector(link.inBuffer[8])) {
                                            actor.kind = (short)link.inBuffer[8];
                                        }
                                        
                                        actor.animState = link.inBuffer[9];
                                    }
                                    
                                    byte moveCode = link.inBuffer[10];
                                    
                                    if(moveCode != 0) {
                                        if(moveCode == -1 || moveCode == 1) {
                                            actor.velocity[0] = actor.facingVector[0] * moveCode;
                                            actor.velocity[1] = actor.facingVector[1] * moveCode;
                                        } else if(moveCode == 2) {
                                            actor.velocity[0] = actor.facingVector[1];
                                            actor.velocity[1] = -actor.facingVector[0];
                                        } else {
                                            actor.velocity[0] = -actor.facingVector[1];
                                            actor.velocity[1] = actor.facingVector[0];
                                        }
                                    
                                        // Speed is taken only when the peer is moving, and
                                        // pendingMove is set to speed times the unit direction.
                                        actor.speed = link.inBuffer[13];
                                    
                                        actor.pendingMove[0] = actor.speed * actor.velocity[0];
                                        actor.pendingMove[1] = actor.speed * actor.velocity[1];
                                    }

                                    actor.frame = link.inBuffer[11];
                                    actor.weapon = link.inBuffer[12];
                                
                                    // A non-zero weapon id means armed. The client sends only
                                    // Battle.currentWeapon here, with no separate flag.
                                    if (actor.weapon != 0) {
                                        actor.armed = true;
                                    } else {
                                        actor.armed = false;
                                    }
                                
                                    // The client packs Battle.shotFired into bit 0 of byte 14, so
                                    // a value of 1 means the peer fired on that frame. Values 2
                                    // and 3 in this byte are commands, which handleCommands reads.
                                    if (link.inBuffer[14] == 1) // случилось событие
                                    {
                                        Battle.fireUnitWeapon(actors[Battle.actorCount - 1]);
                                    }
                                
                                    // The peer's four effect-history bytes are replayed through
                                    // processEffects, so that its effects also appear on this
                                    // device.
                                    Battle.peerEntityHistory[0] = link.inBuffer[15];
                                    Battle.peerEntityHistory[1] = link.inBuffer[16];
                                    Battle.peerEntityHistory[2] = link.inBuffer[17];
                                    Battle.peerEntityHistory[3] = link.inBuffer[18];
                                
                                    Battle.processEffects(Battle.peerEntityHistory);
                                
                                    int healthIndex = 19;
                                
                                    // Health bytes follow the actor order and are applied only to
                                    // living actors outside the local player's squad. A value of 0
                                    // or below kills the actor: -125 marks an inactive body and
                                    // triggers death effects, and any other value is the negated
                                    // death animState. A positive value can only lower health. For
                                    // example, 40 against a current 60 sets health to 40, while 80
                                    // is ignored.
                                    for (int i = 0; i < Battle.actorCount; i++) {
                                        Actor ac = actors[i];
                                    
                                        if(!ac.dead && ac.squad != Battle.units[0].squad) {
                                            byte value = link.inBuffer[healthIndex];
                                        
                                            if(value <= 0) {
                                                ac.health = 0;
                                                if (value == -125) {
                                                    ac.health = -31; 
                                                    Battle.spawnDeathEffects(ac, true);
                                                } else {
                                                    ac.animState = (byte)-value;
                                                }
                                            } else if (value < ac.health ) {
                                                ac.health = value;
                                            }
                                        
                                            // A unit whose health has dropped to 0 or below is
                                            // marked dead once here, and its weapon is dropped.
                                            if(ac.health <= 0) {
                                                ac.dead = true;
                                                ac.animStep = 0;
                                            
                                                Battle.dropWeapon(ac);
                                            }
                                        }
                                    
                                        healthIndex++;
                                    }
                                }
                            
                                // Server header: bit 0 of byte 0 is the shot flag, which
                                // handleCommands may overwrite with 2 or 3. Byte 1 is lastEventId
                                // and bytes 3-6 are the effect history. The 19-byte actor records
                                // follow from byte 7.
                                link.outBuffer[0] = 0;
                                link.outBuffer[0] |= Battle.shotFired ? 1 : 0;
                                link.outBuffer[1] = Battle.lastEventId;

                                link.outBuffer[3] = Battle.entityHistory[0];
                                link.outBuffer[4] = Battle.entityHistory[1];
                                link.outBuffer[5] = Battle.entityHistory[2];
                                link.outBuffer[6] = Battle.entityHistory[3];

                                // Each actor record is 19 bytes, starting at offset 7
                                int recordOffset = 7;
                            
                                // Slots 0 and actorCount - 1 are swapped when writing. Each device
                                // keeps its own player in slot 0 and its peer in the last slot, so
                                // after the swap every record lands in the slot the client uses
                                // for that actor.
                                for (int i = 0; i < Battle.actorCount; i++) {
                                    Actor ac = actors[i];

				    if(i == 0) {
					ac = actors[Battle.actorCount - 1];
				    }
				    
    				    if(i == Battle.actorCount - 1) {
    					ac = actors[0];
    				    }
            				    
                                    // Only the whole part of each 16.16 coordinate is sent, as two
                                    // bytes. For example, x = 300 << 16 sends 0x01 and 0x2C.
                                    int x = ac.x >> 16;
                                    int y = ac.y >> 16;
                                    int z = ac.z >> 16;
                                
                                    link.outBuffer[recordOffset] = (byte)(x >> 8);
                                    link.outBuffer[recordOffset + 1] = (byte)x;
                                
                                    link.outBuffer[recordOffset + 2] = (byte)(y >> 8);
                                    link.outBuffer[recordOffset + 3] = (byte)y;
                                
                                    link.outBuffer[recordOffset + 4] = (byte)(z >> 8);
                                    link.outBuffer[recordOffset + 5] = (byte)z;
                                
                                    // The record for this device's own player carries the camera
                                    // yaw, Battle.camAngleX, instead of the actor's direction.
                                    if(i == Battle.actorCount - 1) {
                                        link.outBuffer[recordOffset + 6] = (byte)(Battle.camAngleX >> 8);
                                        link.outBuffer[recordOffset + 7] = (byte)Battle.camAngleX;
                                    } else {
                                        link.outBuffer[recordOffset + 6] = (byte)(ac.direction >> 8);
                                        link.outBuffer[recordOffset + 7] = (byte)ac.direction;
                                    }

                                    link.outBuffer[recordOffset + 8] = (byte)ac.kind;
                                    link.outBuffer[recordOffset + 9] = ac.animState;

                                    // Turns velocity back into a move code by comparing the x
                                    // component only. Zero velocity gives 0, vx equal to fx gives
                                    // 1, vx equal to -fx gives -1, vx equal to fy gives 2, and
                                    // anything else gives 3. The decoding at the top of this
                                    // method reverses these rules.
                                    if(ac.velocity[0] == 0 && ac.velocity[1] == 0 && ac.velocity[2] == 0) {
                                        link.outBuffer[recordOffset + 10] = 0;
                                    } else {
                                        link.outBuffer[recordOffset + 10] = 1;
                                    
                                        if(ac.velocity[0] != ac.facingVector[0]) {
                                        
                                            if(ac.velocity[0] == -ac.facingVector[0]) {
                                                link.outBuffer[recordOffset + 10] = -1;
                                            } else if(ac.velocity[0] == ac.facingVector[1]) {
                                                link.outBuffer[recordOffset + 10] = 2;
                                            } else {
                                                link.outBuffer[recordOffset + 10] = 3;
                                            }
                                        } else {
                                            link.outBuffer[recordOffset + 10] = 1;
                                        }

                                        // Byte 17 carries speed, and it is written only on frames
                                        // when the actor moves.
                                        link.outBuffer[recordOffset + 17] = (byte) ac.speed;
                                    }

                                    link.outBuffer[recordOffset + 11] = (byte) ac.frame;

                                    // The weapon byte holds the weapon id in its low 7 bits and
                                    // the armed state in the top bit. The client decodes it with &
                                    // 0x7f and a sign test. For the server's own player, armed is
                                    // taken to mean currentWeapon is non-zero.
                                    link.outBuffer[recordOffset +12] = ac.weapon;
                                
                                    if(i == Battle.actorCount - 1) {
                                        link.outBuffer[recordOffset + 12] = (byte)Battle.currentWeapon;
                                        if(Battle.currentWeapon != 0) {
                                            link.outBuffer[recordOffset + 12] |= 0x80;
                                        }
                                    } else {
                                        if(ac.armed) {
                                            link.outBuffer[recordOffset + 12] |= 0x80;
                                        }
                                    }

                                    // Byte 13 records how a dead actor died. It is filled in only
                                    // while it still reads 0, with animState 9 sent as 8 and 10 as
                                    // 7, and with -1 for an inactive body. It goes back to 0 once
                                    // the actor is alive.
                                    if(ac.dead) {
                                        if(link.outBuffer[recordOffset + 13] == 0) {
                                            link.outBuffer[recordOffset + 13] = ac.animState;
                                            if(link.outBuffer[recordOffset + 13] == 9) {
                                                link.outBuffer[recordOffset + 13] = 8;
                                            }
                                            if(link.outBuffer[recordOffset + 13] == 10) {
                                                link.outBuffer[recordOffset + 13] = 7;
                                            }
    
                                            if(!ac.active) {
                                                link.outBuffer[recordOffset + 13] = -1;
                                            }
                                        }
                                    } else {
                                        link.outBuffer[recordOffset + 13] = 0;
                                    }
				    
    				    // Units outside the local squad send their health, floored at -101.
    				    // Members of the squad send 101, which the client reads as the signal to
    				    // revive a dead unit.
    				    if(ac.squad != Battle.units[0].squad) {
        				    if(ac.health < -101) { 
					    link.outBuffer[recordOffset + 14] = -101;          
        				    } else {
					    link.outBuffer[recordOffset + 14] = (byte)ac.health;
        				    }
                                    } else {
    				        link.outBuffer[recordOffset + 14] = 101;
        			    }
                                    
                                    link.outBuffer[recordOffset + 15] = ac.flags;
                                    link.outBuffer[recordOffset + 16] = ac.index;
                                
                                    recordOffset += 19;
                                }
                            } else {
                                Actor actor = Battle.units[0];
                                int x = actor.x >> 16;
                                int y = actor.y >> 16;
                                int z = actor.z >> 16;

                                link.outBuffer[0] = (byte)(x >> 8);
                                link.outBuffer[1] = (byte)x;
                                link.outBuffer[2] = (byte)(y >> 8);
                                link.outBuffer[3] = (byte)y;
                                link.outBuffer[4] = (byte)(z >> 8);
                                link.outBuffer[5] = (byte)z;
                                link.outBuffer[6] = (byte)(Battle.camAngleX >> 8);
                                link.outBuffer[7] = (byte)Battle.camAngleX;
                                link.outBuffer[8] = (byte)Battle.cameraAngle;
                                link.outBuffer[9] = actor.animState;

                                if(actor.velocity[0] == 0 && actor.velocity[1] == 0 && actor.velocity[2] == 0) {
                                    link.outBuffer[10] = 0;
                                } else {
                                    link.outBuffer[10] = 1;

                                    if(actor.velocity[0] != actor.facingVector[0]) {
                                        if(actor.velocity[0] == -actor.facingVector[0]) {
                                            link.outBuffer[10] = -1;
                                        } else if(actor.velocity[0] == actor.facingVector[1]) {
                                            link.outBuffer[10] = 2;
                                        } else {
                                            link.outBuffer[10] = 3;
                                        }
                                    } else {
                                        link.outBuffer[10] = 1;
                                    }
                                }

                                link.outBuffer[11] = (byte) actor.frame;
                                link.outBuffer[12] = (byte)Battle.currentWeapon;
                                link.outBuffer[13] = (byte) actor.speed;

                                Actor[] actors = Battle.units;

                                link.outBuffer[14] = 0;
                                link.outBuffer[14] |= Battle.shotFired ? 1 : 0;
                                link.outBuffer[15] = Battle.entityHistory[0];
                                link.outBuffer[16] = Battle.entityHistory[1];
                                link.outBuffer[17] = Battle.entityHistory[2];
                                link.outBuffer[18] = Battle.entityHistory[3];

                                // One health byte per actor, starting at offset 19
                                int healthIndex = 19;

                                // Health bytes use the same slot swap as the server's records, so
                                // the server can read them in its own slot order.
                                for (int i = 0; i < Battle.actorCount; i++) {
                                    actor = actors[i];

                                    if(i == 0) {
                                        actor = actors[Battle.actorCount - 1];
                                    }

                                    if(i == Battle.actorCount - 1) {
                                        actor = actors[0];
                                    }

                                    // A dead actor sends its negated animState, or -125 if it is
                                    // inactive, which are the two cases the server's health loop
                                    // decodes.
                                    int health = actor.health;
                                    if(health < 0) {
                                        health = -actor.animState;
                                        if(!actor.active) {
                                            health = -125;
                                        }
                                    }

                                    link.outBuffer[healthIndex] = (byte)health;
                                    healthIndex++;
                                }

                                // As on the server, incoming state is ignored until
                                // syncCountdown has counted down to zero.
                                if(syncCountdown == 0) {
                                    if(link.inBuffer[0] == 1) {
                                        Battle.fireUnitWeapon(actors[Battle.actorCount - 1]);
                                    }

                                    Battle.peerEntityHistory[0] = link.inBuffer[3];
                                    Battle.peerEntityHistory[1] = link.inBuffer[4];
                                    Battle.peerEntityHistory[2] = link.inBuffer[5];
                                    Battle.peerEntityHistory[3] = link.inBuffer[6];

                                    Battle.processEffects(Battle.peerEntityHistory);

                                    // Each actor record is 19 bytes, starting at offset 7
                                    int base = 7;

                                    // The server has already swapped slots, so record i describes
                                    // local slot i.
                                    for (int i = 0; i < Battle.actorCount; i++) {
                                        Actor other = actors[i];

                                        // Reported health can only lower the health of a living
                                        // unit. It never raises it.
                                        if(link.inBuffer[base + 14] < other.health && !actors[i].dead) {
                                            other.health = link.inBuffer[base + 14];
                                        }

                                        // Slot 0, the local player, is never overwritten. The last
                                        // slot, the server's player, is skipped only while it is
                                        // dead here.
                                        if(i != 0 && (i != Battle.actorCount - 1 || !actors[i].dead)) {
                                            // A dead unit whose health byte reads 101 (sent for
                                            // members of the server's squad) is revived through
                                            // resetUnit.
                                            if(other.dead && link.inBuffer[base + 14] == 101) {
                                                Battle.resetUnit(other);
                                                link.outBuffer[base + other.squad] = (byte)other.health;
                                            }

                                            other.x = ((link.inBuffer[base] << 8) | (link.inBuffer[base + 1] & 0xff)) << 16;
                                            other.y = ((link.inBuffer[base + 2] << 8) | (link.inBuffer[base + 3] & 0xff)) << 16;
                                            other.z = ((link.inBuffer[base + 4] << 8) | (link.inBuffer[base + 5] & 0xff)) << 16;
                                            short remoteAngle = (short)((link.inBuffer[base + 6] << 8) | (link.inBuffer[base + 7] & 0xff));
                                            if(isValidAngle(remoteAngle)) {
                                                other.direction = remoteAngle;
                                                other.facingVector[0] = -Renderer.cosTable[other.direction];
                                                other.facingVector[1] = -Renderer.sinTable[other.direction];
                                            }
                                            if(isValidSector(link.inBuffer[base + 8])) {
                                                other.kind = (short)link.inBuffer[base + 8];
                                            }

                                            if(!other.dead) {
                                                other.animState = link.inBuffer[base + 9];
                                            }

                                            byte moveCode = link.inBuffer[base + 10];

                                            if(moveCode != 0) {
                                                if(moveCode == -1 || moveCode == 1) {
                                                    other.velocity[0] = other.facingVector[0] * moveCode;
                                                    other.velocity[1] = other.facingVector[1] * moveCode;
                                                } else if(moveCode == 2) {
                                                    other.velocity[0] = other.facingVector[1];
                                                    other.velocity[1] = -other.facingVector[0];
                                                } else {
                                                    other.velocity[0] = -other.facingVector[1];
                                                    other.velocity[1] = other.facingVector[0];
                                                }

                                                other.speed = link.inBuffer[base + 17];
                                                other.pendingMove[0] = other.speed * other.velocity[0];
                                                other.pendingMove[1] = other.speed * other.velocity[1];
                                            } else {
                                                other.velocity[0] = 0;
                                                other.velocity[1] = 0;
                                            }

                                            other.frame = link.inBuffer[base + 11];
                                            other.weapon = (byte)(link.inBuffer[base + 12] & 0x7f);

                                            if(link.inBuffer[base + 12] < 0) {
                                                other.armed = true;
                                            } else {
                                                other.armed = false;
                                            }
                                        }

                                        // A non-zero death byte kills a unit that is still alive.
                                        // Its anim defaults to 7, or 6 for typeId 2, and is
                                        // replaced by the byte when that byte is 0 or above. A
                                        // negative byte instead sets health to -31 and triggers
                                        // death effects.
                                        if(link.inBuffer[base + 13] != 0 && !other.dead) {
                                            other.dead = true;
                                            other.animState = 7;
                                            if(other.typeId == 2) {
                                                other.animState = 6;
                                            }
                                            other.health = -1;

                                            if(link.inBuffer[base + 13] >= 0) {
                                                other.animState = link.inBuffer[base + 13];
                                            } else {
                                                other.health = -31;
                                                Battle.spawnDeathEffects(other, true);
                                            }

                                            other.animStep = 0;
                                            Battle.dropWeapon(other);
                                        }

                                        other.flags = link.inBuffer[base + 15];
                                        other.index = link.inBuffer[base + 16];
                                        base += 19;
                                    }

                                    // A new non-zero event id from the server triggers the same
                                    // processInput as the local key 0. The player is then moved to
                                    // the centre of the host player's sector. For example, minX
                                    // 100 and maxX 300 give x = (100 + 300) >> 1 = 200.
                                    if(link.inBuffer[1] != 0 && Battle.eventId != link.inBuffer[1]) {
                                        Battle.eventId = link.inBuffer[1];
                                        Battle.processInput();

                                        // Move the local player into the host's sector
                                        if(Battle.units[0].kind != Battle.units[Battle.actorCount - 1].kind) {
                                            Tile sector = Battle.connections[Battle.units[Battle.actorCount - 1].kind];
                                            Battle.units[0].x = sector.minX + sector.maxX >> 1;
                                            Battle.units[0].y = sector.minY + sector.maxY >> 1;
                                            Battle.units[0].z = sector.minZ + sector.maxZ >> 1;
                                            Battle.units[0].kind = Battle.units[Battle.actorCount - 1].kind;
                                        }
                                    }
                                }
                            }

                            // When a command ends or restarts the match, the rest of the frame is
                            // skipped. The dataReady flag and syncCountdown are then left for the
                            // reloaded state.
                            if(handleCommands()) {
                                return;
                            }

                            // Marks the packet as used, so the next tick takes the between-packets
                            // path until the link sets dataReady again.
                            link.dataReady = false;
                            if(syncCountdown > 0) {
                                syncCountdown--;
                            }
                        }
                    } else {
        
                        // Handshake before the match starts. Every packet is answered with byte 0
                        // set to 1, and play starts once the peer's byte 0 is also 1.
                        if(link.connected && link.dataReady) {
                            link.outBuffer[0] = 1;
                            if(link.inBuffer[0] == 1) {
                                started = true;
                            }
                            link.dataReady = false;
                        }
                    }
            }

            Battle.decayShake();

            for (int i = 0; i < Battle.actorCount; i++) {
                UnitDrawer.step(actorArray[i]);
            }

            // Language.update and respawning run only in single play or on the server, so the
            // client does not spawn units the server never sent.
            if(!Battle.demoMode || link.isServer) {
                Language.update();

                // After a successful respawn, the next one waits 100 ticks, which is at least 7.7
                // s at the 77 ms minimum frame.
                if (Battle.respawnDelay > 0) {
                    Battle.respawnDelay--;
                } else {
                    if(Battle.nextRouteIndex < Battle.routeSectors.length && Battle.respawnUnit()) {
                        Battle.respawnDelay = 100;
                    }
                }
            }
        
            Renderer.update();
            Battle.rotateSpin();
            Battle.updateDoors();
            Battle.updateLifts();

            Battle.updatePhysics();
            Battle.tickTimers();
            Battle.checkTriggers();
            
            // Recoil is updated only while reloadTimer is non-zero.
            if(Battle.reloadTimer != 0) {
                Battle.updateRecoil();
            }
            
            Battle.updateGame();

            Battle.pickUpWeapons();
            Battle.advanceSequence();

            Battle.finishUpdate();
        }
    }


    /**
     * Runs one frame in one of three modes. The mini-game updates its own state. Single play steps
     * and renders only while it is not paused. Linked play waits for the peer's ready byte and
     * then steps every frame. If the link drops after the peer was ready, it leaves linked mode
     * for menu state -1. The frame then repaints synchronously and sleeps to fill 77 ms.
     */
    void runFrame() {
        long startTime = Battle.currentTime();
        if (inMiniGame) {
            Campaign.update();
        } else if (!Battle.demoMode) {
            if (!worldPaused) {
                stepWorld();
                Battle.updatePlayerLight();
                Battle.renderFaces(Battle.directionKeys, Battle.cameraAngle);
                Battle.renderScene(Battle.bounds);
            }
        } else if (link.connected) {
            if (!peerReady) {
                if (link.inBuffer[1] == 1) {
                    peerReady = true;
                } else {
                    // Packets that arrive before the peer is ready are dropped by clearing
                    // dataReady.
                    link.dataReady = false;
                }
            } else {
                stepWorld();
                // a command that ended the match has released the level: nothing is left to draw
                if (!worldPaused) {
                    Battle.updatePlayerLight();
                    Battle.renderFaces(Battle.directionKeys, Battle.cameraAngle);
                    Battle.renderScene(Battle.bounds);
                }
            }
        } else {
            if (peerReady) {
                MenuView.enterState((byte) -1);
                Battle.demoMode = false;
            }
        }

        // serviceRepaints waits for paint to finish, so the measured frame time includes drawing.
        repaint();
        serviceRepaints();

        long endTime;
        long delta;
        // Each frame is padded to at least 77 ms
        short cycleTime = 77;
        
        endTime = Battle.currentTime();
        delta = endTime - startTime;
        // elapsed always grows by at least 77 per frame. For example, a 30 ms frame adds 30 here
        // and 47 below, then sleeps 47 ms.
        elapsed += delta;

        if (delta < (long) cycleTime) {
            elapsed += cycleTime - delta;
            try {
                Thread.sleep(cycleTime - delta);
            } catch (Exception e) {
            }
        }
    }

    /**
     * The Screen area is reset to the full 320-pixel height before the overlay is cleared. A
     * failure in setArea is ignored, so the overlay is cleared anyway.
     */
    static final void clearOverlay() {
        try {
            Screen.setArea(0, 320);
        } catch (Exception e) {
        }
        Screen.setOverlay(null);
    }

    /**
     * Works like clearOverlay, but clears Screen's image.
     */
    static final void clearImage() {
        try {
            Screen.setArea(0, 320);
        } catch (Exception e) {
        }
        Screen.setImage((Image) null);
    }

    // Adds score scaled by difficulty outside multiplayer, capped at 30000
    static void addScore(int amount) {
        if (!Battle.demoMode) {
            // Scaled by (difficulty + 1) / 4 with an arithmetic shift. For example, 100 points at
            // difficulty 1 give 100 * 2 >> 2 = 50.
            score += amount * (Language.difficulty + 1) >> 2;
        }
        // The cap is checked in every mode, linked play included.
        if (score > 30000) {
            score = 30000;
        }
    }

    // Draws the black top and bottom bars; when animating, advances the bar frame up to 8
    static final void drawBars(Graphics g, boolean animate) {
        // The bars cover rows 0-33 and 284-319, leaving the 250-row view that paint copies in at
        // row 34.
        g.setColor(0);
        g.fillRect(0, 0, 240, 34);
        g.fillRect(0, 284, 240, 36);

        if (animate && ++animFrame > 8) {
            animFrame = 8;
        }
    }

    /**
     * Stores the value as a byte and repaints at once, so the bar moves during a blocking load on
     * this thread.
     */
    final void setProgress(int val) {
        MenuView.loadProgress = (byte) val;
        repaint();
        serviceRepaints();
    }

    /**
     * Makes this canvas current and starts the worker. It must run once, since a thread cannot be
     * started twice.
     */
    final void show() {
        Display.getDisplay(NET_Lizard.instance).setCurrent(this);
        worker.start();
    }

    /**
     * If the canvas is hidden during play, the menu opens and the world pauses, so play does not
     * go on unseen.
     */
    public final void hideNotify() {
        super.hideNotify();
        if (!MenuView.menuShown && !worldPaused) {
            MenuView.menuShown = true;
            worldPaused = true;
        }
    }

    static final String zeroText() {
        return "0";
    }

    /**
     * Valid for indices 0 to 10 once run() has filled levelScores; before that the array is null.
     */
    static final int getCode(int index) {
        return levelScores[index];
    }

    /**
     * Game-action codes are remapped to the number keys: -1 to 2, -2 to 8, -3 to 4, -4 to 6, and
     * -5 or -6 to 5. The right soft key -7 maps to hashKey. remappedKey records that the press came
     * from one of these keys rather than a digit.
     */
    protected final void keyPressed(int keyCode) {
        int key = keyCode;

        // The input and screen handlers get the press first, and only a press neither of them
        // claims changes the key state here.
        if (!InputHandler.handleKeyPressed(keyCode) && !Screen.handleKeyPressed(keyCode)) {
            remappedKey = false;

            if (key == -1) {
                key = KEY_NUM2;
                remappedKey = true;
            }
            if (key == -2) {
                key = KEY_NUM8;
                remappedKey = true;
            }
            if (key == -3) {
                key = KEY_NUM4;
                remappedKey = true;
            }
            if (key == -4) {
                key = KEY_NUM6;
                remappedKey = true;
            }
            // -5 and -6 both become key 5, the fire and select key.
            if (key == -6 || key == -5) {
                remappedKey = true;
            }

            if (key == -6 || key == -5) {
                key = KEY_NUM5;
            }

            if (key == -7) {
                key = hashKey;
                remappedKey = true;
            }

            // Each digit sets its held bit, and the bit stays set until the matching release. This
            // lets the main loop act on held keys every tick.
            if (key == KEY_NUM2) {
                keyMask |= 0x1;
            }
            if (key == KEY_NUM8) {
                keyMask |= 0x2;
            }
            if (key == KEY_NUM4) {
                keyMask |= 0x4;
            }
            if (key == KEY_NUM6) {
                keyMask |= 0x8;
            }
            if (key == KEY_NUM1) {
                keyMask |= 0x10;
            }
            if (key == KEY_NUM3) {
                keyMask |= 0x20;
            }
            if (key == KEY_NUM5) {
                keyMask |= 0x40;
            }
            if (key == KEY_NUM7) {
                keyMask |= 0x80;
            }
            if (key == KEY_NUM9) {
                keyMask |= 0x100;
            }

            // Star, pound, 0 and the soft key act once per press. All other keys are marked as
            // repeating.
            if (key == KEY_STAR || key == hashKey || key == KEY_NUM0) {
                singleShotKey = true;
                repeatingKey = false;
            } else {
                singleShotKey = false;
                repeatingKey = true;
            }

            keyHandled = false;
            lastKey = key;
        }
    }

    /**
     * A release with no unconsumed press clears lastKey. Otherwise consumeKey is set, so the main
     * loop clears lastKey after handling it.
     */
    protected final void keyReleased(int keyCode) {
        if (InputHandler.handleKeyReleased()) {
            return;
        }

        if (keyHandled) {
            lastKey = 0;
        } else {
            consumeKey = true;
        }

        // Only when Screen does not claim the release is the held bit cleared. The raw game-action
        // code and its digit clear the same bit. Keys with no bit, such as -7, change nothing
        // here.
        if (!Screen.handleKeyReleased()) {
            switch (keyCode) {
            case -6:
            case -5:
            case KEY_NUM5:
                keyMask &= ~0x40;
                break;
            case -4:
            case KEY_NUM6:
                keyMask &= ~0x8;
                break;
            case -3:
                keyMask &= ~0x4;
                break;
            case KEY_NUM4:
                keyMask &= ~0x4;
                break;
            case -2:
                keyMask &= ~0x2;
                break;
            case KEY_NUM7:
                keyMask &= ~0x80;
                break;
            case KEY_NUM8:
                keyMask &= ~0x2;
                break;
            case KEY_NUM9:
                keyMask &= ~0x100;
                break;
            case -1:
                keyMask &= ~0x1;
                break;
            case KEY_NUM2:
                keyMask &= ~0x1;
                break;
            case KEY_NUM1:
                keyMask &= ~0x10;
                break;
            case KEY_NUM3:
                keyMask &= ~0x20;
                break;
            }
        }
    }

    /**
     * Loads the numbered track for the level into slot 0, then plays it if musicOn is set.
     */
    static void playLevelMusic(int level) {
        // Nothing happens with sound off. With sound on but music off, only the final
        // playTrackIfAllowed check below is skipped.
        if (!soundOn) {
            return;
        }

        if (soundOn && musicOn) {

            try {
                // Initialize PowerLevel if needed
                if (PowerLevel.instance == null) {
                    PowerLevel.init(NET_Lizard.canvas);
                }
                
                    // Inside this block musicOn is always true, so loopIndex ends up 0 here.
                    if (musicOn) {
                        PowerLevel.loopIndex = 0;
                    } else {
                        PowerLevel.loopIndex = -1;
                    }
                    // Track resource names are built as the decoded prefix, then the track number,
                    // then the decoded suffix.
                    String trackPrefix = ResourceLoader.decode(recordNameKeys);
                
                    // The track count is probed only when trackCount is negative. It counts upward
                    // until a resource of that name reports no data.
                    if (trackCount < 0) {
                        trackCount = 0;
                
                        do {
                            int dataLength = ResourceLoader.instance
                                    .resourceSize(  trackPrefix + trackCount + ResourceLoader.decode(recordSuffixKeys));
                            if (dataLength <= 0) {
                                break;
                            }
                
                            trackCount++;
                        } while (true);
                    }
                
                    if (trackCount > 0) {
                        // Levels cycle through six tracks, with level 16 forced to track 5. The
                        // result then wraps into the available count. For example, level 9 gives
                        // track 2, and with 2 tracks that becomes 0.
                        int track = (level - 1) % 6;
                        if (level == 16) {
                            track = 5;
                        }
                
                        // Repeated subtraction works as a modulo of trackCount for the
                        // non-negative track values that reach it.
                        if (track >= trackCount) {
                            do {
                                track -= trackCount;
                            } while (track >= trackCount);
                        }
                
                        try {
                            // Slot 0 is released before the new track is loaded into it. A failure
                            // there is ignored.
                            PowerLevel.release(0);
                        } catch (Exception e) {
                        }
                
                        PowerLevel.loadPlayer(trackPrefix + track + ResourceLoader.decode(recordSuffixKeys), 0);
                    }
                
            } catch (Exception e) {
            }

            // Clearing noticeState stops paint from showing the notice screens.
            noticeState = -1;
        }

        // Calls playTrackIfAllowed(0), which playTrack turns down while currentLevel is 0 or
        // below, since 0 is below menuTrack.
        if (musicOn) {
            playTrackIfAllowed(0);
        }
    }

    /**
     * The forced flag lets the menu track through, because non-forced calls reject tracks at or
     * above menuTrack.
     */
    public static final void playMenuMusic() {
        playTrack(menuTrack, true);
    }

    /**
     * Returns an empty string until run() has filled labels.
     */
    static final String getLabel(int index) {
        return labels == null ? "" : labels[index];
    }

    /**
     * Draws one screen per call, checked in order: a screen claimed by InputHandler or Screen, a
     * notice, the startup screens, the in-game view and HUD, the mini-game, or the menu. Any
     * exception is swallowed, so a failed draw leaves that frame partly drawn instead of stopping
     * the worker thread.
     */
    public final void paint(Graphics g) {
        try {
            if (InputHandler.paint(g)) {
                return;
            }

            if (Screen.paint(g)) {
                return;
            }

            // noticeState 1 shows the wrapped waiting text and a caption. Any other positive value
            // shows the loading text. Both draw over the whole 240x320 screen and skip normal
            // painting.
            if (noticeState > 0) {
                if (noticeState == 1) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);

                    String[] text = ResourceLoader.instance.wrapText(strings[29], font, 240, true);
                    int lineHeight = font.height();
                    // Centres the wrapped text within a 160-pixel band that starts at y 120. For
                    // example, 3 lines of 16 px start at 120 + (160 - 48) / 2 = 176.
                    int startY = screenCenterX + ((screenCenterYBase - text.length * lineHeight) >> 1);

                    for (int i = 0; i < text.length; i++) {
                        font.draw(g, text[i],
                                240 - font.stringWidth(text[i]) >> 1,
                                startY + i * lineHeight, 20);
                    }

                    font.draw(g, strings[13],
                            240 - font.stringWidth(strings[13]) >> 1,
                            320 - font.height() >> 1, 20);
                } else {
                    String loadingText = ResourceLoader.instance.loadText("se");
                    String[] lines = ResourceLoader.instance.wrapText(loadingText, font, 240, true);
                    int lineHeight = font.height();
                    // The loading text is centred vertically. For example, 4 lines of 15 px start
                    // at (320 - 60) >> 1 = 130.
                    int startY = 320 - lines.length * lineHeight >> 1;

                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);

                    for (int i = 0; i < lines.length; i++) {
                        font.draw(g, lines[i],
                                240 - font.stringWidth(lines[i]) >> 1,
                                startY + lineHeight * i, 20);
                    }
                }
                return;
            }

            // Startup screens, chosen by MenuView.loadProgress. Below 100 is the progress bar,
            // with the first image shown once. From 100 up is the title loop that run() drives.
            if (loading) {
                if (MenuView.loadProgress >= 100) {
                    int offset = 0;
                    // Above 105 the logo slides. Its y is 320 - (h + 5) + offset * (h - 5) / 20,
                    // so with a 45-px logo it sits at 310 for progress 125 and rises to 270 by
                    // progress 105.
                    if (MenuView.loadProgress > 105) {
                        offset = MenuView.loadProgress - 105;
                    }

                    if (titleImage != null) {
                        g.drawImage(titleImage, 0, 0, 20);

                        if (MenuView.loadProgress == 100) {
                            font.draw(g, strings[49],
                                    240 - font.stringWidth(strings[49]) >> 1,
                                    320 - font.height() >> 1, 20);
                        }

                        g.setClip(0, 0, 240, 320);

                        // Switching 100 and 101 on each paint makes the prompt blink once run()
                        // has lowered progress to 101.
                        if (MenuView.loadProgress == 100) {
                            MenuView.loadProgress = 101;
                        } else if (MenuView.loadProgress == 101) {
                            MenuView.loadProgress = 100;
                        }

                        // From 102 upward the logo is drawn before the spinner, and below 102
                        // after it, so at that point the logo ends up on top.
                        if (MenuView.loadProgress >= 102) {
                            g.drawImage(logoImage,
                                    240 - logoImage.getWidth() >> 1,
                                    320 - (logoImage.getHeight() + 5) + offset * (logoImage.getHeight() - 5) / 20,
                                    20);
                        }

                        // The spinner moves one frame per paint through frames 0 to 3.
                        animFrame++;
                        if (animFrame >= 4) {
                            animFrame = 0;
                        }

                        if (digitImages != null) {
                            g.drawImage(digitImages[animFrame],
                                    240 - digitImages[animFrame].getWidth(),
                                    320 - digitImages[animFrame].getHeight(),
                                    20);
                        }

                        if (MenuView.loadProgress < 102) {
                            g.drawImage(logoImage,
                                    240 - logoImage.getWidth() >> 1,
                                    320 - (logoImage.getHeight() + 5) + offset * (logoImage.getHeight() - 5) / 20,
                                    20);
                        }
                    }
                } else if (titleImage != null) {
                    // The first image is drawn once, centred on black, and then released. Later
                    // paints in this phase fall through to the progress bar.
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    g.drawImage(titleImage,
                            240 - titleImage.getWidth() >> 1,
                            320 - titleImage.getHeight() >> 1,
                            20);
                    titleImage = null;
                } else {
                    g.setColor(48698);
                    g.fillRect(30, 302, 180, 1);
                    g.setColor(65280);
                    // The bar grows to 180 px at 100%. For example, progress 50 draws a 90-px bar.
                    g.fillRect(30, 300, 180 * MenuView.loadProgress / 100, 5);
                }
                return;
            }

            if (!MenuView.menuShown) {
                // Copies the 240x250 rendered view from Battle.viewScreen into the area between
                // the two bars.
                g.drawRGB(Battle.viewScreen, 0, 240, 0, 34, 240, 250, false);

                if (animFrame != 0) {
                    // At the largest animFrame of 8, the bars reach 17 * 8 >> 3 = 17 px into the
                    // view from the top and the bottom.
                    int bars = 17 * animFrame >> 3;
                    g.setColor(0);
                    g.fillRect(0, 34, 240, bars);
                    g.fillRect(0, 284 - bars, 240, bars);
                }

                if (ScriptRunner.running) {
                    drawBars(g, true);
                    MenuView.drawScrollingText(g);
                    return;
                }

                // HUD for when the player is linked to a unit or looking through a camera. It
                // shows a four-corner crosshair, and then either the camera caption or the linked
                // unit's health bars.
                if (Battle.units[0].partner != -1 || Battle.cameraSlot != -1) {
                    Actor actor = Battle.units[0];

                    // The corner ticks sit 6 + spread pixels from the centre, so a wider spread
                    // pushes them further out.
                    int size = 6 + actor.spread;
                    int color = blinkPhase != 0 ? 0xFF0000 : 0;

                    g.setColor(color);
                    g.fillRect(0, 284, 240, 36);
                    g.fillRect(0, 0, 240, 34);
                    g.setColor(65280);
                    g.fillRect(0, 284, 240, 1);
                    g.fillRect(0, 34, 240, 1);

                    g.setColor(16777215);
                    g.fillRect(screenCenterX - 5 - size, screenCenterYBase - size, 5, 1);
                    g.fillRect(screenCenterX - size, screenCenterYBase - 5 - size, 1, 5);
                    g.fillRect(screenCenterX + size, screenCenterYBase - size, 5, 1);
                    g.fillRect(screenCenterX + size, screenCenterYBase - 5 - size, 1, 5);
                    g.fillRect(screenCenterX - 5 - size, screenCenterYBase + size, 5, 1);
                    g.fillRect(screenCenterX - size, screenCenterYBase + size, 1, 5);
                    g.fillRect(screenCenterX + size, screenCenterYBase + size, 5, 1);
                    g.fillRect(screenCenterX + size, screenCenterYBase + size, 1, 5);

                    if (Battle.cameraSlot != -1) {
                        String text = strings[57] + " " + Battle.cameraSlot;
                        font.draw(g, text,
                                240 - font.stringWidth(text) >> 1,
                                34 - font.height() >> 1, 20);
                        return;
                    }

                    Actor owner = Battle.units[actor.partner];
                    // Red rises and green falls as health drops. For example, health 512 gives red
                    // (1024 - 512) >> 2 = 128 and green (511) >> 2 = 127.
                    g.setColor(1024 - owner.health >> 2 << 16 | owner.health - 1 >> 2 << 8);

                    int barCount = owner.health >> 6;
                    if ((owner.health & 1023) != 0) {
                        barCount++;
                    }

                    for (int i = 0; i < barCount; i++) {
                        g.fillRect(screenCenterX + (i << 3), 295, 7, 17);
                        g.fillRect(screenCenterX - (i << 3), 295, 7, 17);
                    }

                    // The filled width scales health out of 1024 to 128 px. For example, health
                    // 512 gives 64, and the rest of the bar is painted in the bar colour.
                    int filled = 128 * owner.health >> 10;
                    g.setColor(color);
                    g.fillRect(screenCenterX + filled, 295, 128 - filled, 17);
                    g.fillRect(screenCenterX - 128 + 7, 295, 128 - filled, 17);

                    // While health is below 120, blinkPhase steps 2, 1, 0 on each paint, so the
                    // bars show red on two of every three paints.
                    if (owner.health < 120) {
                        blinkPhase--;
                    }

                    if (blinkPhase < 0) {
                        blinkPhase = 2;
                    }
                } else {
                    // Normal HUD: health, ammo, the weapon sprite on firing frames, soft-key
                    // icons, the orders panel, linked-mode notices and a four-dot crosshair.
                    String text;

                    Actor actor = Battle.units[0];

                    // Shrinks the cinematic bars one step per paint once a script has ended.
                    if (animFrame > 0) {
                        animFrame--;
                    }

                    g.setColor(0);
                    g.fillRect(0, 284, 240, 36);
                    g.fillRect(0, 0, 240, 34);

                    if (actor.health > 0) {
                        text = "" + actor.health;
                        font.draw(g, text, 35,
                                320 - (34 + FontRenderer.lineHeight >> 1), 20);
                    }

                    // Shows loaded and reserve ammo, right-aligned to leave 29 px for the soft-key
                    // icon.
                    if (Battle.currentWeapon != 0) {
                        text = Battle.loadedAmmo[Battle.currentWeapon] + "/"
                                + Battle.reserveAmmo[Battle.currentWeapon];
                        font.draw(g, text,
                                240 - font.stringWidth(text) - 2 - 27,
                                286 + (34 - font.height() >> 1), 20);
                    }

                    // The weapon sprite is drawn only on frames when a shot was fired, and never
                    // for weapon 0 or 6.
                    if (Battle.shotFired) {
                        int itemX = Battle.drawX;
                        int itemY = Battle.drawY + 34;

                        if (Battle.currentWeapon != 0 && Battle.currentWeapon != 6
                                && MenuView.spriteSheet != null && MenuView.spriteFrames != null) {
                            MenuView.drawSprite(g, Battle.currentWeapon, itemX, itemY);
                        }
                    }

                    // The top bar is filled again, covering any part of the sprite that reached
                    // above the view.
                    g.setClip(0, 0, 240, 320);
                    g.setColor(16777215);
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 34);

                    MenuView.drawBackIcon(g, 1, 290, 27, 27);
                    MenuView.drawSoftKeyIcon(g, 212, 290, 27, 27);

                    if (ordersOpen) {
                        MenuView.drawSidePanel(g);
                    }

                    // The server shows the waiting text and skips the rest of the HUD until the
                    // client reports ready.
                    if (Battle.demoMode && link.isServer && !peerReady) {
                        font.draw(g, strings[62],
                                240 - font.stringWidth(strings[62]) >> 1,
                                320 - FontRenderer.lineHeight >> 1, 20);
                        return;
                    }

                    if (Battle.eventId != 0 && (!Battle.demoMode || link.isServer)) {
                        font.draw(g, strings[26],
                                240 - font.stringWidth(strings[26]) >> 1,
                                286 - FontRenderer.lineHeight, 20);
                    }

                    if (Battle.demoMode) {
                        g.drawImage(splashImage, 240 - splashImage.getWidth(), 0, 20);
                    }

                    // The four dots sit spread pixels from the centre, so they widen as the aim
                    // spread grows.
                    g.setColor(16777215);
                    g.fillRect(screenCenterX, screenCenterYBase + actor.spread, 1, 1);
                    g.fillRect(screenCenterX, screenCenterYBase - actor.spread, 1, 1);
                    g.fillRect(screenCenterX + actor.spread, screenCenterYBase, 1, 1);
                    g.fillRect(screenCenterX - actor.spread, screenCenterYBase, 1, 1);
                }
            } else if (inMiniGame) {
                Campaign.paint(g);
            } else {
                drawBars(g, false);

                // The menu background is cleared unless a load screen is showing with progress at
                // something other than 10.
                if (!MenuView.loadScreenShown || MenuView.loadProgress == 10) {
                    g.setColor(0);
                    g.fillRect(0, 34, 240, 252);
                }

                MenuView.render(g);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Remote angles index both trig tables, so the angle must fit the shorter of the two.
     */
    private static boolean isValidAngle(int angle) {
        return angle >= 0 && angle < Renderer.cosTable.length && angle < Renderer.sinTable.length;
    }

    /**
     * Returns false while connections is null, as well as for any value out of range.
     */
    private static boolean isValidSector(int sector) {
        return Battle.connections != null && sector >= 0 && sector < Battle.connections.length;
    }

    /**
     * Runs the link's command protocol and returns true when the caller must end the frame. Server
     * commands travel in byte 0 of its packet and client commands in byte 14, with 2 meaning
     * restart and 3 meaning end. The end and acknowledge paths block this thread until one more
     * packet arrives or the link drops.
     */
    private static boolean handleCommands() {
        if (link.isServer) {
            // Restart request: the server sends 2 and keeps running. It reloads only once the
            // client echoes 2 back in byte 14.
            if (pendingCommand == 1) {
                link.outBuffer[0] = 2;
                pendingCommand = 0;
            }
            // Ending clears dataReady and waits for one more exchange, so the end code is actually
            // sent before the menu opens.
            if (pendingCommand == 2) {
                pendingCommand = 0;
                link.outBuffer[0] = 3;
                link.dataReady = false;

                // Waits in 20 ms steps until the peer has answered or the link is gone, so the
                // command is sent before ending.
                do {
                    try {
                        Thread.sleep(20);
                    } catch (Exception e) {
                    }
                } while (!link.dataReady && link.connected);
                MenuView.enterState((byte) -1);
                return true;
            }

            // The client has ended the match.
            if (link.inBuffer[14] == 3) {
                MenuView.enterState((byte) -1);
                return true;
            }

            if (link.inBuffer[14] == 2) {
                // Both buffers are zeroed, so the command bytes do not trigger again after the
                // reload.
                for (int i = 0; i < link.outBuffer.length; i++) {
                    link.outBuffer[i] = 0;
                }
                for (int i = 0; i < link.inBuffer.length; i++) {
                    link.inBuffer[i] = 0;
                }

                MenuView.loadScreenShown = true;
                MenuView.loadProgress = 0;
                MenuView.menuShown = true;

                // Reloading is bracketed by loadScreenShown, so the menu paint treats the screen as busy
                // during the load.
                Battle.loadLevel(currentLevel);
                MenuView.loadScreenShown = false;

                // Play resumes straight away on the reloaded level.
                worldPaused = false;
                return true;
            }
        } else {
            // The server has ended the match.
            if (link.inBuffer[0] == 3) {
                MenuView.enterState((byte) -1);
                return true;
            }

            if (pendingCommand == 2) {
                pendingCommand = 0;
                link.outBuffer[14] = 3;
                link.dataReady = false;

                do {
                    try {
                        Thread.sleep(20);
                    } catch (Exception e) {
                    }
                } while (!link.dataReady && link.connected);
                MenuView.enterState((byte) -1);
                return true;
            }

            // The server asked for a restart. The client echoes 2 and waits for one exchange so
            // the server sees the echo, then reloads the same level.
            if (link.inBuffer[0] == 2) {
                link.outBuffer[14] = 2;
                link.dataReady = false;

                do {
                    try {
                        Thread.sleep(20);
                    } catch (Exception e) {
                    }
                } while (!link.dataReady && link.connected);
                MenuView.loadScreenShown = true;
                MenuView.loadProgress = 0;
                MenuView.menuShown = true;
                Battle.loadLevel(currentLevel);
                MenuView.loadScreenShown = false;
                worldPaused = false;
                return true;
            }
        }

        return false;
    }

    /**
     * Worker thread body. It loads text, the link and images, runs a 10-step progress bar, then
     * shows the title until key 5 is pressed. After setting up the input modules it loops every 7
     * ms or so, applying held keys, handling lastKey and running a frame, until running is
     * cleared. It then stops sound, saves and quits.
     */
    public final void run() {
        try {
            Thread.sleep(100);
        } catch (Exception e) {
        }

        String text = ResourceLoader.instance.loadText(ResourceLoader.decode(titleKeys));
        font = new FontRenderer();
        font.textColour = -1;
        // Width 0 and false are the arguments used to split the text resource into lines for
        // strings.
        strings = ResourceLoader.instance.wrapText(text, font, 0, false);
        MenuView.gameLoop = this;
        // MenuView shares this canvas and its font.
        MenuView.labelHeight = (MenuView.font = font).height();

        try {
            // Linked play needs this object, and a failed construction leaves link null.
            link = new DialogState(385);
        } catch (Throwable t) {
            link = null;
        }

        try {
            // Failing to load this image clears running, so the main loop below never runs, but
            // the rest of startup still goes ahead.
            titleImage = ResourceLoader.loadImage(ResourceLoader.decode(imageKeysE));
        } catch (Exception e) {
            running = false;
        }

        repaint();
        serviceRepaints();

        // Runs 10 times, as i goes from 10 down to 1. It adds 10 each time with 200 ms pauses, so
        // progress climbs to 100 in about 2 s.
        for (int i = 11; --i > 0;) {
            repaint();
            serviceRepaints();
            MenuView.loadProgress += 10;

            try {
                Thread.sleep(200);
            } catch (Exception e) {
            }
        }

        titleImage = null;

        try {
            Thread.sleep(100);
        } catch (Exception e) {
        }

        MenuView.loadResources();
        // labels takes strings 31 to 40 plus string 60, and levelScores takes 10 to 19 plus 20.
        labels = new String[11];
        levelScores = new short[11];

        for (int i = 0; i < 10; i++) {
            labels[i] = strings[i + 31];
            levelScores[i] = (byte) (i + 10);
        }

        labels[10] = strings[60];
        levelScores[10] = 20;

        Battle.loadSettings(false, true);
        Campaign.init();

        try {
            titleImage = ResourceLoader.loadImage(ResourceLoader.decode(imageKeysC));
        } catch (Exception e) {
        }

        // Four spinner frames are named by the decoded name plus 0 to 3. If any one fails, all are
        // dropped and paint skips the spinner.
        digitImages = new Image[4];
        try {
            for (int i = 0; i < 4; i++) {
                digitImages[i] = ResourceLoader.loadImage(ResourceLoader.decode(imageKeysD)
                        + i);
            }
        } catch (Exception e) {
            digitImages = null;
        }

        try {
            logoImage = ResourceLoader.loadImage(ResourceLoader.decode(imageKeysD));
        } catch (Exception e) {
            logoImage = null;
        }

        // 125 starts the logo slide, which paint draws from the offset above 105.
        MenuView.loadProgress = 125;
        if (titleImage != null) {
            lastKey = 0;
            // Waits for key 5, which the fire keys -5 and -6 also produce, repainting every 200
            // ms. This loop is skipped if the title image failed to load.
            for (;;) {
                repaint();
                serviceRepaints();

                if (lastKey == KEY_NUM5) {
                    break;
                }

                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                }

                // From 125, progress falls by one each pass to 102, about 4.6 s, and is then set
                // to 101 so the prompt starts blinking.
                if (MenuView.loadProgress > 102) {
                    MenuView.loadProgress--;
                } else if (MenuView.loadProgress == 102) {
                    MenuView.loadProgress = 101;
                }
            }
        }

        logoImage = null;
        digitImages = null;
        titleImage = null;

        splashImage = ResourceLoader.loadImage(ResourceLoader.decode(imageKeysA));

        try {
            logoImage = ResourceLoader.loadImage(ResourceLoader.decode(imageKeysB));
        } catch (Exception e) {
            running = false;
        }

        // Play starts in the menu with the world paused, and clearing loading switches paint over
        // to the menu.
        worldPaused = true;
        MenuView.menuShown = true;
        loading = false;

        Screen.init(this, font);
        InputHandler.init(this, font);

        moduleReady = InputHandler.isReady();

        if (InputHandler.shouldExit()) {
            NET_Lizard.quit();
        } else {
            for (lastKey = 0; running;) {
                // InputHandler.update is given a non-short-circuit boolean. It is true when the
                // menu is not on screens 2, 6 or 7 and init is pending, or whenever loadScreenShown is
                // set.
                if (moduleReady
                        && InputHandler
                                .update((MenuView.screenState != 2
                                        && MenuView.screenState != 6
                                        && MenuView.screenState != 7)
                                        & pendingInit | MenuView.loadScreenShown)) {
                    // When InputHandler.update returns true, an open level is left for menu state
                    // -1 and pendingInit is set again.
                    if (currentLevel != 0) {
                        MenuView.enterState((byte) -1);
                    }

                    pendingInit = true;
                }

                // While InputHandler is busy, only repaints happen: no keys are read and no frames
                // run.
                if (InputHandler.isBusy()) {
                    repaint();
                    serviceRepaints();
                    try {
                        Thread.sleep(7);
                    } catch (Exception e) {
                    }
                } else {
                    try {
                        Thread.sleep(7);
                    } catch (Exception e) {
                    }

                    // Held keys act on every pass, but only during play with a live player and
                    // with no orders panel, menu or script in the way.
                    if (keyMask != 0 && !ordersOpen && !MenuView.menuShown
                            && !ScriptRunner.running
                            && Battle.units != null
                            && !Battle.units[0].dead) {
                        // Key 2 walks forward, or tilts up while looking through a camera.
                        if ((keyMask & 0x1) != 0) {
                            if (Battle.cameraSlot == -1) {
                                Battle.pushForward();
                            } else {
                                Battle.increasePitch(turnSpeed);
                            }
                        }

                        if ((keyMask & 0x2) != 0) {
                            if (Battle.cameraSlot == -1) {
                                Battle.pushBack();
                            } else {
                                Battle.decreasePitch(turnSpeed);
                            }
                        }

                        if ((keyMask & 0x4) != 0) {
                            // Turning passes turnSpeed plus 2 as its argument.
                            Battle.rotateLeft((byte) (turnSpeed + 2));
                        }

                        if ((keyMask & 0x8) != 0) {
                            Battle.rotateRight((byte) (turnSpeed + 2));
                        }

                        // keyLayout swaps whether keys 1/3 or 7/9 strafe, while the other pair
                        // looks up and down.
                        if ((keyMask & 0x10) != 0) {
                            if (keyLayout == 0) {
                                Battle.pushLeft();
                            } else {
                                Battle.increaseViewAngle();
                            }
                        }

                        if ((keyMask & 0x20) != 0) {
                            if (keyLayout == 0) {
                                Battle.pushRight();
                            } else {
                                Battle.decreaseViewAngle();
                            }
                        }

                        // Key 5 fires the player's weapon, or the mounted one while a camera slot
                        // is active.
                        if ((keyMask & 0x40) != 0) {
                            if (Battle.cameraSlot == -1) {
                                Battle.firePlayerWeapon();
                            } else {
                                Battle.fireMountedWeapon();
                            }
                        }

                        if ((keyMask & 0x80) != 0) {
                            if (keyLayout == 1) {
                                Battle.pushLeft();
                            } else {
                                Battle.increaseViewAngle();
                            }
                        }

                        if ((keyMask & 0x100) != 0) {
                            if (keyLayout == 1) {
                                Battle.pushRight();
                            } else {
                                Battle.decreaseViewAngle();
                            }
                        }
                    }

                    if (lastKey != 0) {
                        // A key is consumed at most once per press. keyHandled tells the next
                        // release that the press was already handled.
                        if (singleShotKey || repeatingKey) {
                            keyHandled = true;
                            int left = 0;
                            int right = 0;
                            int up = 0;
                            int down = 0;
                            boolean fire = false;

                            // Text entry screen: each digit adds its number, pound adds '#', and
                            // remapped keys add nothing. When the text reaches 8 characters it is
                            // cleared. For example, "1234567" followed by 8 becomes 8 characters
                            // long and is reset to "".
                            if (MenuView.screenState == 15) {
                                MenuView.inputEnabled = false;

                                if (lastKey == KEY_POUND && !remappedKey) {
                                    MenuView.inputText += '#';
                                } else if (!remappedKey) {
                                    // lastKey - KEY_NUM0 is an int, so the digit's number is
                                    // appended. For example, key 5 appends "5".
                                    MenuView.inputText += lastKey - KEY_NUM0;
                                    consumeKey = true;
                                }

                                if (MenuView.inputText.length() >= 8) {
                                    MenuView.inputText = "";
                                }
                            }

                            switch (lastKey) {
                            case KEY_NUM2:
                                up = 1;
                                break;
                            case KEY_NUM4:
                                left = 1;
                                break;
                            case KEY_NUM5:
                                fire = true;
                                MenuView.inputEnabled = true;
                                break;
                            case KEY_NUM6:
                                right = 1;
                                break;
                            case KEY_NUM8:
                                down = 1;
                                break;
                            }

                            keyActions: {
                                // Pound closes the mini-game without a back action. On the text
                                // screen only a remapped pound, the right soft key, goes back, so
                                // a typed '#' stays in the text.
                                if (lastKey == KEY_POUND) {
                                    if (inMiniGame) {
                                        inMiniGame = false;
                                        break keyActions;
                                    }
                                    if (MenuView.screenState != 15) {
                                        MenuView.handleBack();
                                    } else if (remappedKey) {
                                        MenuView.handleBack();
                                    }
                                }

                                if (lastKey == KEY_STAR && !MenuView.menuShown) {
                                    ordersOpen = !ordersOpen;
                                }

                                // Key 0 answers a pending event, or else links or unlinks a nearby
                                // unit and refreshes the zoom and view.
                                if (lastKey == KEY_NUM0 && !MenuView.menuShown) {
                                    if (Battle.eventId != 0) {
                                        Battle.processInput();
                                    } else {
                                        if (Battle.units[0].partner == -1) {
                                            Battle.linkNearbyUnit(0);
                                        } else {
                                            Battle.unlinkPartner(0);
                                        }

                                        Battle.updateZoom();
                                        Battle.refreshView();
                                    }
                                }

                                if (!MenuView.menuShown) {
                                    // In the orders panel, keys 8 and 2 cycle the selection
                                    // through 0, 1 and 2 (down from 2 gives 0, up from 0 gives 2),
                                    // and key 5 issues the order and closes the panel.
                                    if (ordersOpen) {
                                        if (fire) {
                                            ordersOpen = false;
                                            Battle.issueOrder();
                                        }

                                        if (down != 0 && ++MenuView.selectedSlot >= 3) {
                                            MenuView.selectedSlot = 0;
                                        }

                                        if (up != 0 && --MenuView.selectedSlot < 0) {
                                            MenuView.selectedSlot = 2;
                                        }

                                        consumeKey = true;
                                    }
                                } else if (inMiniGame) {
                                    if (fire) {
                                        Campaign.confirm();
                                    }

                                    if (left != 0) {
                                        Campaign.moveGun(true);
                                    }

                                    if (right != 0) {
                                        Campaign.moveGun(false);
                                    }
                                } else {
                                    if (up != 0) {
                                        MenuView.moveUp();
                                    }

                                    if (down != 0) {
                                        MenuView.moveDown();
                                    }

                                    if (left != 0) {
                                        MenuView.adjustLeft();
                                        consumeKey = true;
                                    }

                                    if (right != 0) {
                                        MenuView.adjustRight();
                                        consumeKey = true;
                                    }

                                    if (fire) {
                                        MenuView.handleSelect();
                                        consumeKey = true;
                                    }
                                }
                            }

                            // Handled keys are cleared so they do not repeat on the next tick. A
                            // held key without consumeKey set keeps acting.
                            if (consumeKey) {
                                lastKey = 0;
                                consumeKey = false;
                            }

                            singleShotKey = false;
                        }
                    } else {
                        // With no key pending, repeatDelay is reset. If InputHandler.consumeIdle
                        // returns true, this pass ends without running a frame.
                        repeatDelay = 0;

                        if (moduleReady && InputHandler.consumeIdle()) {
                            continue;
                        }
                    }

                    // Battle.shotFired is cleared after the frame, so it marks only the one frame
                    // that sends it and draws the weapon sprite.
                    MenuView.rebuildMenu();
                    runFrame();
                    Battle.shotFired = false;
                }
            }

            // Runs once the loop ends: sound is stopped and progress saved before quitting.
            PowerLevel.shutdown();
            Battle.saveProgress(false, true);
            NET_Lizard.quit();
        }
    }

    /**
     * Runs one frame on the thread that shows the canvas, ignoring any exception.
     */
    public final void showNotify() {
        super.showNotify();
        try {
            runFrame();
        } catch (Exception e) {
        }
    }

    /**
     * A track below menuTrack is skipped while currentLevel is 0 or below. Tracks at or above
     * menuTrack need forced set. The first use initializes the player behind a 3-second waiting screen.
     */
    private static void playTrack(int track, boolean forced) {
        if (currentLevel <= 0 && track < menuTrack) {
            return;
        }
        if (!forced && track >= menuTrack) {
            return;
        }
        if (!soundOn) {
            return;
        }

        // On first use the waiting notice is painted at once, then the player is set up, followed
        // by a 3-second pause before playback.
        if (PowerLevel.instance == null) {
            noticeState = 1;
            NET_Lizard.canvas.repaint();
            NET_Lizard.canvas.serviceRepaints();
            PowerLevel.init(NET_Lizard.canvas);

            try {
                Thread.sleep(3000);
            } catch (Exception e) {
            }
        }

        // musicOn decides loopIndex: 0 when set, -1 when not.
        if (musicOn) {
            PowerLevel.loopIndex = 0;
        } else {
            PowerLevel.loopIndex = -1;
        }

        // A forced call always plays the menuTrack track, whatever track was passed in.
        if (!forced) {
            PowerLevel.play(track);
        } else {
            PowerLevel.play(menuTrack);
        }

        // Clears the notice so paint goes back to its usual screens.
        noticeState = -1;
    }

    /**
     * Track 0 always reaches playTrack. Tracks at or above menuTrack reach it too, but playTrack
     * rejects them because they are not forced. For example, with musicOn set, track 3 is ignored,
     * while with musicOn clear it plays if soundOn is set and currentLevel is above 0.
     */
    private static void playTrackIfAllowed(int track) {
        // With musicOn set, a non-zero track below menuTrack is ignored here.
        if (musicOn && track != 0 && track < menuTrack) {
            return;
        }
        playTrack(track, false);
    }

    public static void stopSound() {
        PowerLevel.stopAll();
    }

    static final void playSound(int track) {
        // Track 0 is never requested through here.
        if (track != 0) {
            playTrackIfAllowed(track);
        }
    }

    static final void vibrateIfEnabled() {
        // Vibration errors are ignored, so a device without vibration does not interrupt the
        // caller.
        if (vibrationOn) {
            try {
                PowerLevel.vibrate();
            } catch (Exception e) {
            }
        }
    }
}
