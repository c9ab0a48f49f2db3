/*
 * Plays sound chunks through MMAPI Player objects held in four slots, with parallel arrays
 * recording each slot's sound id, format index and volume. The constructor builds those arrays and
 * starts a worker thread, so it has to run before any other method touches them. requestPlay posts
 * an id that the worker passes to startSound. startSound reuses a slot that already holds the id;
 * otherwise loadSound reads the chunk, picks a MIME type from its first two bytes and creates a
 * player in the next round-robin slot. canPlayNow, releasePlayers and stopSound read or change the
 * shared playing flag and the players' states.
 */
package game4;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements Runnable, PlayerListener {
   public static SoundPlayer instance;
   public static boolean enabled;
   private static boolean playing = false;
   private static Player[] players;
   private static short[] soundIds;
   private static byte[] soundTypes;
   private static byte[] volumes;
   /**
    * Slot of the last started player, or -1 before any start; startSound refuses to start anything
    * while this player is in the STARTED state (400).
    */
   private static int activePlayer = -1;
   /**
    * Slot that loadSound fills next; it cycles 0, 1, 2, 3, 0, so a fifth loaded sound replaces the
    * player in slot 0.
    */
   public static byte nextSlot;
   private static boolean running;
   public static int currentSoundId = -1;
   public static int pendingStops;
   private static int slotCount = 2;
   private static int requestedSound;
   private static int currentVolume;
   private static long playStartTime = 0L;
   public static long nowTime = 0L;
   public static long lastPlayTime;
   private static int minLength = 0;
   private static int defaultCount = 1;
   /**
    * First-byte signatures: a match at index i selects mimeTypes[i], except at index 0, where the
    * second byte is also checked against magicB.
    */
   private static byte[] magicA = new byte[]{77, 82, 35, 73};
   private static byte[] magicB = new byte[]{84, 77};
   private static String[] mimeTypes = new String[]{"audio/midi", "audio/x-wav", "audio/amr", "audio/mp3", "audio/mmf"};

   /**
    * Forgets every slot's id and type and any pending request, but leaves the Player objects in
    * place; it also sets running so the worker loop keeps going.
    */
   public static void clearSlots() {
      requestedSound = -1;

      for(int i = 0; i < 4; ++i) {
         soundIds[i] = -1;
         soundTypes[i] = -1;
      }

      nextSlot = 0;
      running = true;
   }

   private static int loadSound(int soundId) {
      ByteArrayInputStream stream = new ByteArrayInputStream(GameCanvas.readChunk(soundId));
      byte slot = nextSlot;
      stream.reset();
      int first = stream.read();
      int second = stream.read();
      int typeIndex = -1;

      int i;
      // Example: a first byte of 82 matches magicA[1] and gives typeIndex 1 (audio/x-wav); a first
      // byte of 77 followed by 77 matches magicB[1] and gives 1 << 2 = 4 (audio/mmf). A 77
      // followed by a byte in neither table leaves -1.
      for(i = 0; i < magicA.length; ++i) {
         if (first == magicA[i]) {
            if (first == 77) {
               for(int j = 0; j < magicB.length; ++j) {
                  if (second == magicB[j]) {
                     typeIndex = j << 2;
                  }
               }
            } else {
               typeIndex = i;
            }
         }
      }

      if (typeIndex != -1) {
         // Rewinds to the first byte so the player receives the whole chunk, including the two
         // bytes read for detection.
         stream.reset();

         try {
            // The slot's old player, if any, is released before it is replaced.
            if (players[slot] != null) {
               players[slot].close();
            }
            players[slot] = Manager.createPlayer(stream, mimeTypes[typeIndex]);
            soundIds[slot] = (short)soundId;
            soundTypes[slot] = (byte)typeIndex;
            ++nextSlot;
            if (nextSlot > 3) {
               nextSlot = 0;
            }

            return slot;
         } catch (Exception e) {
         }
      }

      // An unknown format and a failed createPlayer both report -1, and in both cases nextSlot is
      // left unchanged.
      slot = -1;
      return slot;
   }

   /**
    * Hands the id to the worker thread. Only the latest request is kept. instance must already
    * exist, since synchronizing on null throws.
    */
   public static void requestPlay(int soundId) {
      // Ids outside the chunk table, and any request while sound is disabled, are dropped without
      // waking the worker.
      if (enabled && soundId >= 0 && soundId < GameCanvas.chunkFiles.length) {
         synchronized(instance) {
            requestedSound = soundId;
            instance.notify();
         }
      }

   }

   public static void play(int soundId) {
      startSound(soundId, 1, 1);
   }

   public static void handleEvent(int soundId, int volume) {
      startSound(soundId, 1, volume);
   }

   private static void startSound(int soundId, int loopCount, int volume) {
      // Calls within 5 ms of the last successful start are ignored, as are calls made while the
      // active player is still playing.
      if (System.currentTimeMillis() - lastPlayTime < 5L) {
         return;
      }
      if (!enabled) {
         return;
      }
      if (activePlayer != -1 && enabled && players[activePlayer].getState() == 400) {
         return;
      }
      try {
         int found = -1;
         int deallocCount = 1;
         int closeCount = 1;

         int slot;
         for(slot = 0; slot < 4; ++slot) {
            if (players[slot] != null) {
               int state = players[slot].getState();
               // A slot holding this id counts as loaded unless its player is closed (state 0); if
               // that player is already playing, nothing more is done.
               if (soundIds[slot] == soundId && state != 0) {
                  found = slot;
                  if (state == 400) {
                     return;
                  }
               } else {
                  // Release other players: unrealized ones at once, realized or prefetched ones once too many are held
                  release: {
                     // Closed players (0) are cleared from their slot. Realized (200) and
                     // prefetched (300) players only raise a counter, and are deallocated or
                     // closed once it passes 10. Unrealized (100) and started (400) players are
                     // kept.
                     switch(state) {
                     case 0:
                        break release;
                     case 200:
                        break;
                     case 300:
                        ++deallocCount;
                        if (deallocCount > 10) {
                           players[slot].deallocate();
                           break;
                        }
                        continue;
                     default:
                        continue;
                     }

                     ++closeCount;
                     if (closeCount <= 10) {
                        continue;
                     }
                     players[slot].close();
                  }

                  players[slot] = null;
                  soundIds[slot] = -1;
                  soundTypes[slot] = -1;
               }
            }
         }

         // Reuses the matching slot when one was found; otherwise the chunk is loaded into a new
         // slot.
         slot = found;
         if (found == -1) {
            slot = loadSound(soundId);
         }

         if (slot > -1) {
            players[slot].setLoopCount(1);
            volumes[slot] = (byte)volume;
            players[slot].start();
            playing = true;
            // playStartTime feeds canPlayNow, while lastPlayTime feeds the 5 ms throttle at the
            // top.
            playStartTime = System.currentTimeMillis();
            currentSoundId = soundId;
            activePlayer = slot;
            lastPlayTime = System.currentTimeMillis();
            currentVolume = 100;
         }
      } catch (Exception e) {
      }
   }

   /**
    * True while a start is marked playing and, for the listed ids, the time since it began is
    * within a cap: 30000 ms for 232, 9000 for 236, 8000 for 251 and 4000 for the rest. Unlisted
    * ids have no cap. Example: with playStartTime 10000 and nowTime 14500, id 233 gives 4500 >
    * 4000, so false.
    */
   public static boolean canPlayNow() {
      if (!enabled) {
         return false;
      } else if (!playing) {
         return false;
      } else {
         switch(currentSoundId) {
         case 232:
            if (nowTime - playStartTime > 30000L) {
               return false;
            }
            break;
         case 233:
            if (nowTime - playStartTime > 4000L) {
               return false;
            }
            break;
         case 234:
            if (nowTime - playStartTime > 4000L) {
               return false;
            }
            break;
         case 235:
            if (nowTime - playStartTime > 4000L) {
               return false;
            }
            break;
         case 236:
            if (nowTime - playStartTime > 9000L) {
               return false;
            }
            break;
         case 242:
            if (nowTime - playStartTime > 4000L) {
               return false;
            }
            break;
         case 243:
            if (nowTime - playStartTime > 4000L) {
               return false;
            }
            break;
         case 244:
            if (nowTime - playStartTime > 4000L) {
               return false;
            }
            break;
         case 245:
            if (nowTime - playStartTime > 4000L) {
               return false;
            }
            break;
         case 246:
            if (nowTime - playStartTime > 4000L) {
               return false;
            }
            break;
         case 247:
            if (nowTime - playStartTime > 4000L) {
               return false;
            }
            break;
         case 248:
            if (nowTime - playStartTime > 4000L) {
               return false;
            }
            break;
         case 249:
            if (nowTime - playStartTime > 4000L) {
               return false;
            }
            break;
         case 250:
            if (nowTime - playStartTime > 4000L) {
               return false;
            }
            break;
         case 251:
            if (nowTime - playStartTime > 8000L) {
               return false;
            }
         }

         return true;
      }
   }

   /**
    * Stops, deallocates and closes each player that is neither unrealized (100) nor closed (0).
    * The closed players stay in their slots, and a later startSound clears them and reloads on
    * demand. An error on one slot is ignored and the loop moves on.
    */
   public static void releasePlayers() {
      if (enabled) {
         try {
            for(int i = 0; i < 4; ++i) {
               int slot = i;
               if (enabled) {
                  try {
                     if (players[slot] != null) {
                        int state = players[slot].getState();
                        if (state != 100 && state != 0) {
                           players[slot].stop();
                           playing = false;
                           players[slot].deallocate();
                           players[slot].close();
                        }
                     }
                  } catch (Exception ignored) {
                  }
               }
            }
         } catch (Exception ignored) {
         }
      }

   }

   /**
    * Stops the players that hold the given sound; they stay loaded for the next start.
    */
   public static void stopSound(int soundId) {
      for(int i = 0; i < 4; ++i) {
         if (players[i] != null && soundIds[i] == soundId) {
            try {
               // A failing stop is ignored, and playing is cleared either way.
               players[i].stop();
            } catch (Exception ignored) {
            }
            playing = false;
         }
      }
   }

   public SoundPlayer() {
      // The arrays must exist before clearSlots writes into them. Size 4 matches every slot loop.
      players = new Player[4];
      soundIds = new short[4];
      soundTypes = new byte[4];
      volumes = new byte[4];
      clearSlots();
      Thread thread;
      (thread = new Thread(this)).setPriority(10);
      thread.start();
   }

   /**
    * Plays the posted id and clears it, then checks again without waiting; when nothing is posted,
    * it waits on this object until requestPlay notifies it.
    */
   public final void run() {
      while(running) {
         if (requestedSound != -1) {
            startSound(requestedSound, 1, 1);
            requestedSound = -1;
         } else {
            synchronized(this) {
               try {
                  this.wait();
               } catch (Exception ignored) {
               }
               continue;
            }
         }
         continue;
      }

   }

   /**
    * Player events are ignored; player states are read through getState instead.
    */
   public final void playerUpdate(Player player, String event, Object data) {
   }
}
