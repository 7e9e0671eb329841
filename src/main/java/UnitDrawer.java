public final class UnitDrawer {
    // Frame numbers per unit type, addressed through rangeTable.
    private static byte[][] frameTable = new byte[][]{
        {26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 0, 1, 2, 3, 4, 5, 6, 7,
          8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 22, 23, 24, 25, 20, 25},
         {26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 0, 1, 2, 3, 4, 5, 6, 7,
          8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 22, 23, 24, 25, 20, 25},
         {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24,
          25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 34},
         {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11},
        {0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 3}
     };
    // Per unit type and state: pairs of (frame count, start offset into frameTable).
    private static byte[][] rangeTable = new byte[][]{
        {1, 0, 8, 1, 6, 10, 1, 17, 6, 18, 1, 25, 6, 26, 5, 33, 4, 38, 1, 42, 1, 43},
         {1, 0, 8, 1, 6, 10, 1, 17, 6, 18, 1, 25, 6, 26, 5, 33, 4, 38, 1, 42, 1, 43},
         {1, 0, 8, 1, 1, 10, 8, 11, 1, 20, 8, 21, 5, 30, 1, 35},
         {1, 0, 8, 1, 1, 10, 1, 11},
        {1, 0, 11, 0, 1, 11}
     };

    /**
     * Shared state machine for unit types 0 and 1. It picks the state (animState), advances the
     * frame counter (animStep) within that state and looks up the frame to draw.
     */
    private static void advanceState(Actor actor) {
        // States 7 and above are left as they are, so they play through their run; only the death
        // check below moves them on.
        if(actor.animState < 7) {
            actor.animState = 0;
            if(actor.armed) {
               if(actor.weapon == 1) {
                  actor.animState = 3;
               }

               if(actor.weapon > 1) {
                  actor.animState = 5;
               }
            }

            // Any nonzero velocity component replaces the idle choice above with a moving state.
            if(actor.velocity[0] != 0 || actor.velocity[1] != 0 || actor.velocity[2] != 0) {
               if(actor.flags >= 2 && actor.weapon == 0) {
                  actor.animState = 1;
               } else {
                  // flags selects the moving state: flags 0 gives state 1, and flags 1 gives state
                  // 2.
                  actor.animState = (byte)(1 + actor.flags);
                  if(actor.armed) {
                     if(actor.weapon == 1) {
                        actor.animState = 4;
                        actor.flags = 1;
                     }

                     if(actor.weapon > 1) {
                        actor.animState = 6;
                        actor.flags = 1;
                     }
                  }
               }
            }
        }

        // The wrap test uses >= rather than ==, so an animStep left over from a longer earlier
        // state is also reset. Because the test comes after the increment and before the lookup,
        // animStep is always below the state's frame count when used.
        ++actor.animStep;
        if(actor.animStep >= rangeTable[actor.typeId][actor.animState << 1]) {
            actor.animStep = 0;
            // A dead actor moves on only once its current run has ended: from state 7 to 9, and
            // from any other state to 10. Clearing animating freezes it there, because step then
            // does nothing.
            if(actor.dead) {
                if(actor.animState == 7) {
                    actor.animState = 9;
                } else {
                    actor.animState = 10;
                }

                actor.animating = false;
            }
        }

        // rangeTable holds the pair (count, start) at index 2*animState, and the frame is
        // frameTable[start + animStep]. For type 0, state 2 has count 6 and start 10, so animStep
        // 0..5 shows frames 36..41.
        actor.frame = (short)frameTable[actor.typeId][rangeTable[actor.typeId][(actor.animState << 1) + 1] + actor.animStep];
    }

    /**
     * Advances one animation tick, and does nothing once animating is false.
     */
    static final void step(Actor actor) {
        if (actor.animating) {
            switch (actor.typeId) {
                case 0:
                    advanceState(actor);
                    return;
                case 1:
                    advanceState(actor);
                    return;
                case 2: {
                    // Type 2 keeps states 6 and 7 until they end. Unlike types 0 and 1, weapon
                    // sets the moving state whether or not the actor is armed.
                    if (actor.animState < 6) {
                        actor.animState = 0;
                        if (actor.armed) {
                            if (actor.weapon == 1) {
                                actor.animState = 2;
                            }
                            if (actor.weapon > 1) {
                                actor.animState = 4;
                            }
                        }
                        if (actor.velocity[0] != 0 || actor.velocity[1] != 0 || actor.velocity[2] != 0) {
                            if (actor.flags >= 2 && actor.weapon == 0) {
                                actor.animState = 1;
                            } else {
                                actor.animState = (byte)(1 + actor.flags);
                                if (actor.weapon == 1) {
                                    actor.animState = 3;
                                    actor.flags = 1;
                                }
                                if (actor.weapon > 1) {
                                    actor.animState = 5;
                                    actor.flags = 1;
                                }
                            }
                        }
                    }
                    ++actor.animStep;
                    if (actor.animStep >= rangeTable[actor.typeId][actor.animState << 1]) {
                        actor.animStep = 0;
                        // On death, the one-frame state 7 follows the current run. With count 1
                        // and start 35, it shows frameTable[2][35], which is 34.
                        if (actor.dead) {
                            actor.animState = 7;
                            actor.animating = false;
                        }
                    }
                    actor.frame = (short)frameTable[actor.typeId][rangeTable[actor.typeId][(actor.animState << 1) + 1] + actor.animStep];
                    return;
                }
                case 3: {
                    // A dead type 3 actor keeps its current state instead of being switched to
                    // idle or moving.
                    if (!actor.dead) {
                        if (actor.animState < 2) {
                            actor.animState = 0;
                        }
                        if (actor.velocity[0] != 0 || actor.velocity[1] != 0 || actor.velocity[2] != 0) {
                            actor.animState = 1;
                        }
                    }
                    ++actor.animStep;
                    if (actor.animStep >= rangeTable[actor.typeId][actor.animState << 1]) {
                        actor.animStep = 0;
                        // States above 1 play once and then fall back to idle.
                        if (actor.animState > 1) {
                            actor.animState = 0;
                        }
                        if (actor.dead) {
                            actor.animState = 7;
                            actor.animating = false;
                            // Returning here skips the frame lookup, so state 7 is never used as
                            // an index into rangeTable[3], which has only four states. The frame
                            // drawn last stays unchanged.
                            return;
                        }
                    }
                    actor.frame = (short)frameTable[actor.typeId][rangeTable[actor.typeId][(actor.animState << 1) + 1] + actor.animStep];
                    return;
                }
                case 4: {
                    // Type 4 never changes state while alive; it only cycles through the current
                    // one.
                    ++actor.animStep;
                    if (actor.animStep >= rangeTable[actor.typeId][actor.animState << 1]) {
                        actor.animStep = 0;
                        if (actor.dead) {
                            // State 2 is a single frame with count 1 and start 11, giving
                            // frameTable[4][11], which is 3.
                            actor.animState = 2;
                            actor.animating = false;
                        }
                    }
                    actor.frame = (short)frameTable[actor.typeId][rangeTable[actor.typeId][(actor.animState << 1) + 1] + actor.animStep];
                    break;
                }
            }
        }
    }
}
