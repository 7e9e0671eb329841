/*
 * Plays numbered audio tracks through MMAPI players kept in a static array, one slot per track,
 * and vibrates the display with a rate limit. play either leaves the index in pendingIndex for a
 * minimum-priority worker thread or starts it on the caller's thread; both paths end in
 * startTrack. startTrack stops the current track, loads or advances the player as needed, sets the
 * loop count and volume, and starts it. init must run first, since it sets the owner whose class
 * loads the resources and the instance the worker runs. shutdown stops the worker and releases
 * every player.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays numbered audio tracks through MMAPI players, one slot per track from 0 to
 * GameScreen.menuTrack, either directly or through a minimum-priority worker thread.
 */
public final class PowerLevel implements Runnable {
  /**
   * Slot that startTrack plays with a loop count of 100; -1 matches no slot.
   */
  static int loopIndex = -1;
    private static boolean isActive = false;
    private static GameScreen resourceOwner;
    private static volatile boolean running = true;
    private static boolean initialized = false;
    private static boolean dirty = false;
    private static boolean ready = false;
    /**
     * Declared as Object[] but created as a Player array; every use casts back to Player.
     */
    private static Object[] players;
    private static boolean sequentialPlayback = true;
    /**
     * When true, play only records the index for the worker; when false, it plays at once on the
     * caller's thread.
     */
    private static boolean threadEnabled = true;
    static PowerLevel instance;
    /**
     * Written by play and cleared to -1 by the worker once it takes the request.
     */
    private static int pendingIndex;
    private static int requestedIndex = -1;
    /**
     * Slot of the last track startTrack handled, or -1 before any.
     */
    private static int playingIndex = -1;
    /**
     * run exits once this no longer refers to its own thread, so clearing it in shutdown ends the
     * loop.
     */
    private static volatile Thread worker;
    /**
     * Earliest time, in milliseconds, at which vibrate acts again.
     */
    private static long lastVibrateTime = 0L;
    /**
     * VolumeControl level, 0 to 100, applied whenever a track starts and by applyVolume.
     */
    static int volume = 100;

    // Looks for the .mp3, .wav and .amr variants of the resource, then falls back to MIDI.
    public static void loadPlayer(String path, int index) {
        // attempts is checked after it is incremented, so up to four passes run before the loop
        // gives up.
        int maxAttempts = 3;
        players[index] = null;
        int attempts = 0;
        InputStream stream = null;

        try {
           // Replaces the last four characters, so the path must end in a four-character
           // extension; "/mm.mid" becomes "/mm.mp3".
           path = path.substring(0, path.length() - 4) + ".mp3";
        } catch (Exception e) {
        }

        try {
           try {
              stream = resourceOwner.getClass().getResourceAsStream(path);
           } catch (Exception e) {
           }

           try {
              // After the rename above the path already ends in .mp3, so this step only runs when
              // that rename failed.
              if(stream == null && !path.endsWith(".mp3")) {
                 path = path.substring(0, path.length() - 4) + ".mp3";
                 stream = resourceOwner.getClass().getResourceAsStream(path);
              }
           } catch (Exception e) {
           }

           try {
              if(stream == null && !path.endsWith(".wav")) {
                 path = path.substring(0, path.length() - 4) + ".wav";
                 stream = resourceOwner.getClass().getResourceAsStream(path);
              }
           } catch (Exception e) {
           }

           try {
              if(stream == null && !path.endsWith(".amr")) {
                 path = path.substring(0, path.length() - 4) + ".amr";
                 stream = resourceOwner.getClass().getResourceAsStream(path);
              }
           } catch (Exception e) {
           }
        } catch (OutOfMemoryError e) {
        }

        // If a stream was found, failed attempts retry with the same stream and type.
        boolean retry = true;

        do {
           ++attempts;

           try {
              try {
                 // MIDI is tried only when no other variant was found. Clearing retry first gives
                 // it a single attempt.
                 if(stream == null && !path.endsWith(".mid")) {
                    retry = false;
                    path = path.substring(0, path.length() - 4) + ".mid";
                    stream = resourceOwner.getClass().getResourceAsStream(path);
                 }
              } catch (Exception e) {
              }

              try {
                 // The content type follows the extension that was found, with MIDI as the
                 // default.
                 String contentType = "audio/midi";
                 if(path.endsWith(".amr")) {
                    contentType = "audio/amr";
                 }

                 if(path.endsWith(".wav")) {
                    contentType = "audio/X-wav";
                 }

                 if(path.endsWith(".mp3")) {
                    contentType = "audio/mpeg";
                 }

                 // A failure in any of these three calls leaves retry set for another pass, and
                 // closes a player that was created.
                 players[index] = Manager.createPlayer(stream, contentType);
                 ((Player)players[index]).realize();
                 ((Player)players[index]).prefetch();
                 retry = false;
              } catch (Exception e) {
                 // Closes any half-built player and leaves the slot null.
                 release(index);
              }
           } catch (OutOfMemoryError e) {
           }
        } while(retry && attempts <= maxAttempts);

     }

    /**
     * Reloads a slot that is empty or in state 0, which is Player.CLOSED.
     */
    private static void ensurePlayer(int index) {
        if(players == null) {
           // One slot per track, from 0 through menuTrack inclusive.
           players = new Player[GameScreen.menuTrack + 1];
        }

        if(players[index] == null || ((Player)players[index]).getState() == 0) {
           // Index 5 gives "/5.mp3".
           String path = new StringBuffer().append("/").append(index).append(".mp3").toString();
           if(index == GameScreen.menuTrack) {
              // The last slot uses a MIDI name, which loadPlayer first tries as "/mm.mp3".
              path = "/mm.mid";
           }

           loadPlayer(path, index);
        }

     }

    private PowerLevel(GameScreen owner) {
        resourceOwner = owner;
     
    }

    /**
     * Any missing players are loaded on the caller's thread before the worker starts.
     */
    private static void startThread() {
        if(players == null) {
           preloadAll();
        }

        if(threadEnabled) {
           running = true;
           if(worker == null) {
              worker = new Thread(instance);
              worker.start();
           }

           // Priority 1 is Thread.MIN_PRIORITY, so playback work yields to the game threads.
           if(worker.getPriority() != 1) {
              worker.setPriority(1);
           }

        }
     }
 

    /**
     * Loads each empty slot in order. A slot whose resource cannot be played stays null.
     */
    private static void preloadAll() {
        if (players == null) {
            players = new Player[GameScreen.menuTrack + 1];
        }
        int n = 0;
        while (n < players.length) {
            if (players[n] == null) {
                PowerLevel.ensurePlayer(n);
            }
            ++n;
        }
    }


       public final void run() {
          if(players == null) {
             preloadAll();
          }
 
          int lastIndex = -1;
 
          // Each cycle sleeps about 20 ms in total, so a request from play waits up to one cycle.
          while(running && worker == Thread.currentThread()) {
             if(requestedIndex >= 0 && lastIndex >= 0 && lastIndex != requestedIndex && !isPlaying()) {
                startTrack(requestedIndex, false);
                playingIndex = lastIndex = requestedIndex;
             }
 
             try {
                Thread.sleep(3L);
             } catch (Exception e) {
             }
 
             // Only the last index written before this check is played; earlier requests are
             // overwritten. The request is taken before the track loads, so one made meanwhile
             // waits for the next cycle.
             if(pendingIndex >= 0) {
                lastIndex = pendingIndex;
                pendingIndex = -1;
                playImmediately(lastIndex);
             }
 
             try {
                Thread.sleep(17L);
             } catch (Exception e) {
             }
          }
 
       }

    /**
     * Changes only the player that is currently started. Other players get the new volume when
     * they next start.
     */
    public static final void applyVolume() {
        if (PowerLevel.isPlaying()) {
            try {
                VolumeControl volumeControl = (VolumeControl)((Player)PowerLevel.players[playingIndex]).getControl("VolumeControl");
                volumeControl.setLevel(volume);
            } catch (Exception e) {}
        }
    }

    
    /**
     * With the worker enabled, the track starts on a later worker cycle and not before this
     * returns.
     */
    public static final void play(int index) {
        if(players == null) {
           startThread();
        }
 
        if(threadEnabled) {
           pendingIndex = index;
        } else {
           playImmediately(index);
        }
 
     }

    private static void playImmediately(int index) {
        if(players == null) {
           startThread();
        }
 
        startTrack(index, true);
     }
 

    /**
     * State 400 is STARTED. The slot is cleared even when stop or close throws.
     */
    public static final void release(int index) {
        try {
           if(((Player)players[index]).getState() == 400) {
              ((Player)players[index]).stop();
           }

           ((Player)players[index]).close();
        } catch (Exception e) {
        }
        players[index] = null;
     }

    /**
     * Requests are cleared first so the worker does not start a track while the players are being
     * released.
     */
    public static void shutdown() {
        pendingIndex = -1;
        requestedIndex = -1;
        if(threadEnabled) {
           running = false;

           try {
              // Waits a little longer than one worker cycle for the loop to see running as false.
              Thread.sleep(33L);
           } catch (Exception e) {
           }
           worker = null;
        }

        if(players != null) {
           try {
              for(int i = 0; i < players.length; ++i) {
                 release(i);
              }
           } catch (Exception e) {
           }
        }

        // With players null, the next play rebuilds every player through startThread.
        players = null;
     }

    /**
     * With start false, the player is only prepared and rewound, but playingIndex still moves to
     * it.
     */
    private static void startTrack(int index, boolean start) {
        // A lower track does not interrupt one that is still playing, unless that one is the last slot or track 3 or 4.
        if (sequentialPlayback && PowerLevel.isPlaying() && index < playingIndex && !(playingIndex == GameScreen.menuTrack) && !(playingIndex == 3) && !(playingIndex == 4)) {
           return;
        }
 
        // Stopping the current track comes first, even when it is the same slot, so the rewind
        // below restarts it.
        if(playingIndex >= 0) {
           stopTrack(playingIndex);
        }
 
        int loopCount;
        try {
           if(players[index] == null) {
              ensurePlayer(index);
           }
 
           if(players[index] != null) {
              // The state checks run in sequence, so a freshly reloaded player is realized and
              // then prefetched in the same call. States 100 and 200 are UNREALIZED and REALIZED.
              if(((Player)players[index]).getState() == 0) {
                 ensurePlayer(index);
              }
 
              if(((Player)players[index]).getState() == 100) {
                 ((Player)players[index]).realize();
              }
 
              if(((Player)players[index]).getState() == 200) {
                 ((Player)players[index]).prefetch();
              }
           }
        } catch (Exception e) {
        }
 
        // A negative media time is clipped to zero, which rewinds the track.
        try {
           ((Player)players[index]).setMediaTime(-1L);
        } catch (Exception e) {
        }
 
        if(start) {
           try {
              // The last slot loops 3 times and every other track plays once. loopIndex comes
              // last, so it wins when the same slot matches both.
              loopCount = 1;
              if(index == GameScreen.menuTrack) {
                 loopCount = 3;
              }
              if (index == loopIndex) {
                  loopCount = 100;
              }
              ((Player)players[index]).setLoopCount(loopCount);
           } catch (Exception e) {
           }
        }
 
        try {
           VolumeControl volumeControl = (VolumeControl)((Player)players[index]).getControl("VolumeControl");
           volumeControl.setLevel(volume);
        } catch (Exception e) {
        }
 
        try {
           if(start) {
              ((Player)players[index]).start();
           }
 
           // Not reached if start throws, so playingIndex keeps the earlier slot.
           playingIndex = index;
        } catch (Exception e) {
        }
     }

    public static final void init(GameScreen owner) {
        instance = new PowerLevel(owner);
     }
 

    /**
     * Any exception, for example when players is null, counts as not playing.
     */
    private static boolean isPlaying() {
        try {
           return playingIndex >= 0 && players[playingIndex] != null && ((Player)players[playingIndex]).getState() == 400;
        } catch (Exception e) {
           return false;
        }
     }

    /**
     * Only started players are stopped. They stay prefetched so they can be started again without
     * reloading.
     */
    private static void stopTrack(int index) {
        if(index >= 0 && players[index] != null) {
           try {
              if(((Player)players[index]).getState() == 400) {
                 ((Player)players[index]).stop();
              }
           } catch (Exception e) {
           }
 
        }
     }
 

    public static void stopAll() {
        if(players != null) {
           try {
              for(int i = 0; i < players.length; ++i) {
                 stopTrack(i);
              }
           } catch (Exception e) {
           }
 
        }
     }
 
    /**
     * Calls are ignored until 117 ms after the last accepted one.
     */
    public static void vibrate() {
        int duration = 110;
        long now;
       if((now = System.currentTimeMillis()) >= lastVibrateTime) {
          try {
             Display.getDisplay(NET_Lizard.instance).vibrate(duration);
          } catch (Exception e) {
          }

          // A vibration at time 1000 blocks calls until 1117.
          lastVibrateTime = now + duration + 7L;
       }

     }
 }
