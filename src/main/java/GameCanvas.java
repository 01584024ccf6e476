/*
 * Runs a whole handset game on one canvas, as a screen state machine. run() loads the splash,
 * fonts and string banks from packed resource archives and then loops about every 100 ms,
 * repainting each time. paint() turns key callbacks into a per-frame mask of newly pressed keys
 * and dispatches on screenState. The screens are splash pages, menus, a level loader that does one
 * step per frame, play, scripted cutscenes, a pipe-rotation puzzle, results and an ending. All
 * fields are static and are read and written directly by the helper classes it calls; menus are
 * entered and left through the pushScreen/popScreen stack. Settings, unlock progress and best
 * scores persist in a 38-byte record-store record.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so run() can be the game thread. It also implements CommandListener, whose
 * two commands are fed back through keyPressed as key codes -6 and -7.
 */
final class GameCanvas extends Canvas implements Runnable, CommandListener {
   static String appVersion;
   private static String versionKey;
   /**
    * Screen id that paint() dispatches on. 0 ends the loop in run(), which then saves and destroys
    * the app. Any value above 15 sets playedGame.
    */
   static int screenState;
   /**
    * Screen that the timed screen 20 switches to when its time runs out.
    */
   private static int pendingScreen;
   /**
    * Screen that opened the in-game menu 17. The values 16 and 25 make that menu clear the screen
    * and redraw its footer when redrawFlags is set.
    */
   static int returnScreen;
   static int screenFrame;
   /**
    * Written by hideNotify/showNotify on the UI thread and polled by the run() loop and waitMillis
    * on the game thread, hence volatile.
    */
   private static volatile boolean paused;
   private static Sprite splashSprite;
   static Sprite menuSprite;
   static Sprite buttonSprite;
   private static Sprite levelSprite;
   static Sprite[] spriteSet;
   private static Sprite menuAssetSprite;
   static Sprite backSprite;
   static GameObject cameraObject;
   static GameObject hero;
   static GameObject lockTrigger;
   static int unusedCounter;
   /**
    * Key masks of the secret sequence, and how many of them have been matched in a row (see
    * checkKonami).
    */
   private static int[] cheatKeys;
   private static int cheatKeyIndex;
   private static boolean allLevelsUnlocked;
   /**
    * Flips on every completed secret sequence. The ending countdown starts only on completions
    * where it was already true.
    */
   public static boolean konamiHit;
   /**
    * 0 during play. paint() sets it to 1 when the hero's death sequence has finished, which opens
    * end menu 10 instead of the pause menu.
    */
   static int endState;
   static boolean hintsEnabled;
   /**
    * Bit set of pending repaint work, with -1 meaning a full redraw. During scripted cutscenes bit
    * 1 is the top bar and bit 2 is the bottom bar. checkKonami sets bit 4.
    */
   static int redrawFlags;
   static int[][] menuIndexTable;
   private static int resourceCount;
   /**
    * Offset table and entries of the archive last opened by loadResources. Callers must keep any
    * entry they need before clearResourceData drops the arrays.
    */
   private static int[] resourceOffsets;
   private static byte[][] resourceData;
   private static DataInputStream resourceStream;
   static boolean musicOn;
   static boolean firstRun;
   static boolean saveFlag;
   static int stepCounter;
   private static long frameStartTime;
   static Graphics screenGraphics;
   private static int loadProgress;
   /**
    * The three stacks run in parallel and are filled by pushScreen. stackTop is -1 when they are
    * empty, and each array holds 11 entries.
    */
   static int[] screenStack;
   private static int[] menuIdStack;
   private static int[] subStateStack;
   static int stackTop;
   static int menuId;
   static int subState;
   static int[] menuItems;
   static int usableRows;
   private static int[] loadBars;
   static int firstPage;
   static int lastPage;
   static int pageIndex;
   static boolean levelDone;
   static int unlockedLevels;
   static int unlockedCount;
   static int difficulty;
   static int selectedLevel;
   static int selectedStage;
   static int kills;
   static int deaths;
   static int shots;
   static int hits;
   static int coins;
   static int bonus;
   static int penalty;
   /**
    * One best score per level in slots 0 to 5. Slot 6 is recomputed as the total on the records
    * screen.
    */
   static int[] bestScores;
   private static byte[] bestRanks;
   private static int[] levelStageTable;
   static boolean needsRedraw;
   static int typewriterPage;
   static int typewriterLastPage;
   static int textLength;
   static String statusText;
   private static long timerBase;
   private static long timerStart;
   private static Sprite boardSprite;
   static int rowCount;
   /**
    * Bits of the HUD to repaint. Any of the low 16 bits clears the top strip and bit 1 draws the
    * focus text; 0x10000 is the bottom panel and 0x20000 the energy bar. -1 repaints everything.
    */
   static int hudFlags;
   private static int lastPick;
   private static int lastPickPrev;
   private static int pickTimer;
   /**
    * lockBarsState 1 grows the letterbox bars one step per frame up to 4 and then becomes 2
    * (held). State 3 shrinks them back to 0, where drawing stops.
    */
   private static int lockBarsStep;
   static int lockBarsState;
   static int flashFrames;
   static int focusItem;
   public static int cameraLockTimer;
   private static GameObject[] levelObjects;
   private static int levelObjectIndex;
   private static GameObject[] secondaryObjects;
   private static int secondaryCount;
   static GameObject[] terminalObjects;
   static int terminalCount;
   static GameObject[] gateObjects;
   static int gateCount;
   private static GameObject[] decorationObjects;
   private static int decorationCount;
   static GameObject[] poolObjects;
   static int pooledCount;
   static int pooledFree;
   static GameObject[] enemyPool;
   private static boolean objectsChanged;
   /**
    * Per-tile-id collision types of the current stage, taken from levelData. tileAt indexes it
    * with a value from tileIds.
    */
   private static byte[] tileTypes;
   private static byte[][] levelData;
   static int mapWidth;
   static int mapHeight;
   private static int mapArea;
   /**
    * Maps a map byte to a tileset image id. A negative id marks an empty tile.
    */
   private static short[] tileIds;
   /**
    * After loadLevel decodes it, one byte per tile in row-major order, mapWidth bytes per row.
    */
   private static byte[] tileMap;
   private static Image[] tileImages;
   private static int currentLevel;
   /**
    * Snapshots from saveCheckpoint. Element 0 of each snapshot is compared with object.slot when
    * buildRoom replays them.
    */
   private static int[][] savedObjects;
   private static int savedObjectCount;
   static int checkpointLevel;
   private static int savedTick;
   private static int startX;
   private static int startY;
   private static boolean startFacing;
   private static int checkpointEvent;
   static int[] checkpointStats;
   static boolean registering;
   private static int objectIdCounter;
   private static int removedCount;
   /**
    * Slot ids of script-created objects removed since the level was built, at most 80. buildRoom
    * refills it from checkpointRemovedIds on a restart.
    */
   private static int[] removedIds;
   private static int checkpointRemovedCount;
   private static int[] checkpointRemovedIds;
   static int loadPhase;
   /**
    * levelScript holds the object placement records read by buildRoom. levelScriptBytes holds the
    * cutscene bytecode read by startCutscene and updateCutscene.
    */
   private static byte[] levelScript;
   private static byte[] levelScriptBytes;
   static boolean inCutscene;
   static int cutsceneFrames;
   static int cutsceneIndex;
   /**
    * scriptPos and scriptEnd bound the running cutscene's bytes, scriptCursor is the next
    * instruction and scriptWait counts frames left in a wait.
    */
   private static int scriptPos;
   private static int scriptEnd;
   private static int scriptCursor;
   private static int scriptOps;
   private static int scriptWait;
   /**
    * Cutscene camera position in the same 8-bit fixed point as the object positions. It is copied
    * to the real camera when the script ends or is skipped.
    */
   static int camX;
   static int camY;
   private static int panTargetX;
   private static int panTargetY;
   private static int panSteps;
   /**
    * Sixteen actor slots and 32 byte registers, allocated per scripted cutscene and dropped by
    * endCutscene.
    */
   private static GameObject[] cutsceneActors;
   private static int[] cutsceneRegs;
   private static int captionTimer;
   private static int captionId;
   static boolean cameraLock;
   /**
    * Camera target while the camera is locked, set by event 248. updateCamera steps toward its
    * negation.
    */
   private static int targetX;
   private static int targetY;
   /**
    * Frames each direction has been held. updateCamera uses them to ease the look-ahead pan in
    * over 6 frames.
    */
   private static int leftHold;
   private static int rightHold;
   private static int upHold;
   /**
    * 143 by 160 offscreen buffer. Static screens are drawn into it once and then blitted every
    * frame.
    */
   static Image frameImage;
   static Graphics frameGraphics;
   static int lastCamY;
   static int lastCamX;
   static int lastCamTileY;
   static int lastCamTileX;
   private static int viewX;
   private static int viewY;
   private static int viewWidth;
   private static int viewHeight;
   static int camOffsetX;
   static int camOffsetY;
   static boolean viewMoved;
   static boolean invulnerable;
   /**
    * keysDown is written by the key callbacks. keysHeld is the snapshot taken at the start of the
    * last paint, and keyEdge holds the keys newly down in that snapshot.
    */
   static int keysHeld;
   static int keyEdge;
   private static int keysDown;
   /**
    * Bits released before paint had seen them pressed. paint clears all of keysDown at the end of
    * the frame when any are set.
    */
   private static int keysReleased;
   private static int keyIgnoreFrames;
   /**
    * Up to five string banks, each raw UTF-8 bytes plus a table of end offsets (see getString).
    */
   private static byte[][] stringBytes;
   private static short[][] stringOffsets;
   private static boolean messageBoxInitialized;
   private static long lastTick;
   private static boolean playedGame;
   private static int[] sineTable;
   static int scoreValue;
   private static boolean difficultyUnlocked;
   /**
    * One collision bit per map tile, set by setTileBlocked and read by tileAt.
    */
   private static byte[] collisionBits;
   static GameObject carrier;
   static GameObject puzzleObject;
   static long hintShownAt;
   static boolean bloodEnabled;
   static long elapsedTime;
   static long pauseTime;
   static boolean redrawAll;
   private static long puzzleLimit;
   static long puzzleStart;
   static long idleStart;
   static int menuLabelPalette;
   static int menuSelection;
   static int menuRedraw;
   static int marqueeOffset;
   static boolean skipFrame;
   /**
    * One player slot per track. currentTrack is the playing slot or -1; pendingTrack remembers a
    * track to restart when the app is shown again.
    */
   static Player[] players;
   private static byte[][] musicData;
   static int currentTrack;
   static int pendingTrack;
   private static final Random random;
   private static int puzzleTimer;
   /**
    * Each cell is a 4-bit mask of pipe openings. As stepPath moves, bit 1 leads to the next row, 2
    * to the previous column, 4 to the previous row and 8 to the next column.
    */
   private static byte[] boardTiles;
   private static boolean[] boardVisited;
   private static int cursorRow;
   private static int cursorCol;
   private static int prevRow;
   private static int prevCol;
   private static int pathLength;
   /**
    * Directions of the generated solution path, one per cell, with an extra 1 at both ends for the
    * entry and the exit.
    */
   private static byte[] pathMoves;
   private static byte[] boardSizes;
   private static int boardW;
   private static int boardH;
   private static int pathMax;
   private static int boardX;
   private static int boardY;
   static int puzzleState;
   private static int walkCol;
   private static int walkRow;
   private static int walkDir;
   private static boolean puzzleSolved;
   private static GameObject pieceSprite;
   private static GameObject cursorSprite;
   private static GameObject startSprite;
   private static GameObject endSprite;
   private static boolean walking;
   private static int walkFrame;
   private static boolean startDone;
   private static Command cmdBack;
   private static Command cmdExit;
   private static int nextScreen;
   private static int prevScreen;
   private static int lastScreen;
   private static int queuedScreen;
   /**
    * roomObjects holds up to 20 room objects of type 1124, and roomLists holds up to 20 objects
    * per room. activeRooms lists the rooms that updateRooms found overlapping the view.
    */
   private static GameObject[] roomObjects;
   private static int roomTotal;
   static GameObject[][] roomLists;
   static byte[] roomListCounts;
   static byte[] activeRooms;
   static int activeRoomCount;
   static boolean viewRefresh;

   GameCanvas() {
      // The music bytes are loaded up front so that playMusic can build a player at any later
      // point.
      loadSoundData();
   }

   public final void resume() {
      // Only a real pause is undone, so a resume without a preceding hideNotify does not re-run
      // the screen handling in showNotify.
      if(paused) {
         showNotify();
      }
   }

   public final void pause() {
      hideNotify();
   }

   public static void shutdown() {
      // Stops and closes every player, then clears the current Displayable.
      stopMusic();
      Display.getDisplay(GloftMUM3.instance).setCurrent(null);
   }

   protected final void hideNotify() {
      // The idle and pause start times are only taken when unset (-1), so repeated hide calls keep
      // the first timestamp and time in menus is measured from it.
      paused = true;
      if(idleStart == -1L) {
         idleStart = System.currentTimeMillis();
      }

      if(pauseTime == -1L) {
         pauseTime = System.currentTimeMillis();
      }

      // The playing track is recorded in pendingTrack before it is stopped, so showNotify can
      // restart it.
      saveMusicState();
      if(players != null && currentTrack >= 0 && players[currentTrack] != null) {
         try {
            players[currentTrack].stop();
         } catch (Exception e) {}

         currentTrack = -1;
      }
   }

   protected final void showNotify() {
      paused = false;
      // pendingTrack is cleared only when start() succeeds. A failed restart leaves it set for the
      // next showNotify.
      if(players != null && pendingTrack >= 0) {
         currentTrack = pendingTrack;

         try {
            players[pendingTrack].start();
            pendingTrack = -1;
         } catch (Exception e) {}
      }

      redrawFlags = -1;
      hudFlags = -1;
      // Drops all key state and ignores keys for one frame, so a key that woke the device does not
      // act on the menu.
      setKeyIgnore(1);
      // buildRoom sets skipFrame and the main loop clears it before each repaint. While it is set,
      // the per-screen handling below is skipped.
      if(skipFrame) {
         return;
      }

      switch(screenState) {
      // Falls through into case 6 with no break, so the pause menu also resets its frame count and
      // runs the menu id check below.
      case 17:
         if(menuId == 3) {
            GameScreen.setMenuSelection(3, 1);
         }

         screenFrame = 0;
      case 6: {
         screenFrame = 0;
         int id;
         // ORing in 0x80 makes menu id 4 match 132 as well. Ids 132, 139, 140 and 141 reopen with
         // their sub-state set to 2 and nothing selected.
         if((id = menuId | 0x80) == 132 || id == 139 || id == 140 || id == 141) {
            subState = 2;
            menuSelection = -1;
            menuRedraw = 6;
            redrawFlags = -1;
         }
         break;
      }
      case 12:
         screenFrame = 0;
         break;
      case 16:
         // When the game is shown again during play, the pause menu opens and the music is stopped
         // while its track is kept in pendingTrack.
         if(endState == 0) {
            // Returning during play opens the pause menu, except during the level-end countdown
            // (cutsceneIndex -1) once cutsceneFrames is 60 or less, other than at 2.
            if(cutsceneIndex != -1 || cutsceneFrames == 2 || cutsceneFrames > 60) {
               pushScreen();
               returnScreen = screenState;
               screenState = 17;
               GameScreen.setMenuSelection(3, 1);
            }

            saveMusicState();
            if(players != null && currentTrack >= 0) {
               try {
                  players[currentTrack].stop();
               } catch (Exception e) {}
            }
         }
         break;
      case 23:
      case 24:
      case 25:
         // All three puzzle screens go to the puzzle pause menu through pausePuzzle.
         pausePuzzle();
         break;
      default:
         break;
      }

      if(menuId == 133) {
         subState = 2;
         menuSelection = -1;
         menuRedraw = 6;
         redrawFlags = -1;
      }
   }

   private static void waitMillis(long millis) {
      // Busy-waits with Thread.yield until millis have passed since frameStartTime. While paused
      // it keeps resetting frameStartTime, so the full wait starts over after a resume. A clock
      // that moves backwards gives a negative elapsed time, which ends the wait.
      long elapsed;
      do {
         if(paused) {
            frameStartTime = System.currentTimeMillis();
         }

         elapsed = System.currentTimeMillis() - frameStartTime;
         Thread.yield();
      } while(elapsed >= 0L && elapsed < millis);
   }

   /**
    * Startup runs in order: two splash images and two text pages, about 3 seconds each, asset
    * loading with a progress bar, and then the main loop. The main loop repaints about every 100 ms
    * until screenState becomes 0, and then saves and exits.
    */
   public final void run() {
      // Done once. The two menu flags mark menu 0's entries 3 and 4 when the message box is not
      // ready or not loaded.
      if(!messageBoxInitialized) {
         MessageBox.init(GloftMUM3.instance, this, 128, 160);
         messageBoxInitialized = true;
         if(!MessageBox.isReady()) {
            setMenuFlag(true);
         }

         if(!MessageBox.isLoaded()) {
            setMenuFlag(false);
         }
      }

      try {
         // "true" or an empty value turns blood on. If the property is missing, getAppProperty
         // returns null, equals throws, and the catch keeps the default of true.
         bloodEnabled = GloftMUM3.instance.getAppProperty("BLOOD").equals("true")
               || GloftMUM3.instance.getAppProperty("BLOOD").equals("");
      } catch (Exception e) {}

      // In /d1, entry 0 is the shared PNG template, 1 the menu font, 2 and 3 string bank 0, and 4
      // the splash sheet. Everything that must survive is taken before clearResourceData.
      loadResources("/d1");
      Sprite.pngTemplate = resourceData[0];
      (menuSprite = new Sprite()).wide = true;
      menuSprite.load(resourceData[1], 0, 3, false);
      menuSprite.resetLineSpacing(3);
      loadStringBank(0, 2, 3);
      (splashSprite = new Sprite()).load(resourceData[4], 0, 1, false);
      screenState = 1;
      repaintNow();
      frameStartTime = System.currentTimeMillis();
      waitMillis(3000L);
      screenState = 2;
      pageIndex = 0;
      repaintNow();
      frameStartTime = System.currentTimeMillis();
      clearResourceData();
      GameObject.target = null;
      Sprite.spriteCount[0] = 0;
      waitMillis(3000L);
      pageIndex++;
      repaintNow();
      frameStartTime = System.currentTimeMillis();
      waitMillis(3000L);
      pageIndex++;
      repaintNow();
      frameStartTime = System.currentTimeMillis();
      // The offscreen buffer is created here because screen 4 and every later static screen draw
      // into it.
      frameGraphics = (frameImage = Image.createImage(143, 160)).getGraphics();
      // Settings are loaded before the menus are built, since musicOn, hintsEnabled and the unlock
      // counts decide their labels.
      saveOrLoad(false);
      appVersion = GloftMUM3.instance.getAppProperty(versionKey);
      loadResources("/d2");

      // Entries 6 and 7 of /d2 are the two stage collision tables. Frame 16 of the level loader
      // picks one by selectedStage.
      for(int i = 0; i < 2; i++) {
         levelData[i] = resourceData[i + 6];
      }

      loadStringBank(1, 2, 3);
      loadStringBank(2, 4, 5);
      (buttonSprite = new Sprite()).wide = true;
      buttonSprite.load(resourceData[1], 0, 15, false);
      buttonSprite.computeLineSpacing();
      clearResourceData();
      System.gc();
      waitMillis(3000L);
      // Screen 4 blits the cleared buffer and draws a progress bar out of 11. Each
      // advanceLoadProgress call bumps the count and repaints at once.
      screenState = 4;
      frameGraphics.setClip(0, 0, 128, 160);
      frameGraphics.setColor(0);
      frameGraphics.fillRect(0, 0, 128, 160);
      loadProgress = 0;
      advanceLoadProgress();
      menuSprite.freeSecondaryImages(1);
      splashSprite = null;
      System.gc();
      Sprite.extended = true;
      (spriteSet = new Sprite[12])[0] = new Sprite();
      spriteSet[1] = new Sprite();
      loadResources("/s200");
      spriteSet[0].pinned = true;
      advanceLoadProgress();
      spriteSet[0].load(resourceData[0], 0, 1, true);
      advanceLoadProgress();
      Sprite.initialized = true;
      Sprite.tickEnabled = true;
      spriteSet[1].load(resourceData[1], 0, 1, true);
      advanceLoadProgress();
      Sprite.extended = false;
      clearResourceData();
      advanceLoadProgress();
      // At -1, advanceLoadProgress stops counting and repainting.
      loadProgress = -1;
      screenState = 6;
      musicOn = false;
      GameScreen.setMenuSelection(133, 2);
      setKeyIgnore(2);
      // Because nowMillis starts at 0, the first pass sees a gap of more than 3000 ms and, on
      // screen 6, runs hideNotify and showNotify once.
      long nowMillis = 0L;
      stepCounter = 0;

      while(screenState != 0) {
         if(!paused) {
            if(keyIgnoreFrames > 0) {
               keyIgnoreFrames--;
            }

            lastTick = nowMillis;
            // a long gap between frames means the device was suspended
            if((nowMillis = System.currentTimeMillis()) - lastTick > 3000L) {
               // The resume handling is skipped on the loading, results, timed and level-start
               // screens. These must not be interrupted by the pause menu.
               switch(screenState) {
               case 4:
               case 15:
               case 19:
               case 20:
               case 33:
                  break;
               default:
                  hideNotify();
                  showNotify();
                  break;
               }
            }

            skipFrame = false;
            repaintNow();

            // Frame pacing: it yields until 100 ms have passed since the frame started, about ten
            // frames a second. A clock moving backwards ends the wait at once.
            long elapsed;
            do {
               Thread.yield();
            } while((elapsed = System.currentTimeMillis() - nowMillis) >= 0L && elapsed < 100L);
         }
      }

      // Reached only after a screen sets screenState to 0. Settings are written before the app is
      // destroyed.
      saveOrLoad(true);
      GloftMUM3.instance.destroyApp(true);
   }

   private void repaintNow() {
      this.repaint();
      this.serviceRepaints();
   }

   public final void paint(Graphics g) {
      // keys that went down since the previous frame
      keyEdge = ~keysHeld & keysDown;
      keysHeld = keysDown;
      // Key state is still sampled while paused, so the edge mask stays consistent when drawing
      // resumes.
      if(paused) {
         return;
      }

      screenGraphics = g;
      g.setClip(0, 0, 128, 160);
      // playedGame tells popScreen to restart the menu music when it returns to the main menu.
      if(screenState > 15) {
         playedGame = true;
      }

      screens:
      switch(screenState) {
      case 1:
         screenGraphics.setColor(16777215);
         screenGraphics.fillRect(0, 0, 128, 160);
         splashSprite.drawFrame(screenGraphics, 0, 64, 80, 0, 0, 0);
         break;
      // Page 0 is the second splash image. Pages 1 and 2 show strings 0 and 1 of bank 0 as wrapped
      // text.
      case 2:
         if(pageIndex == 0) {
            screenGraphics.setColor(16777215);
            screenGraphics.fillRect(0, 0, 128, 160);
            splashSprite.drawFrame(screenGraphics, 1, 64, 80, 0, 0, 0);
            break;
         }

         screenGraphics.setColor(0);
         screenGraphics.fillRect(0, 0, 128, 160);
         menuSprite.setPalette(0);
         menuSprite.drawWrappedText(screenGraphics, getString(0, pageIndex - 1), 64, 80, 122, Graphics.HCENTER | Graphics.VCENTER);
         break;
      case 4:
         screenGraphics.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
         drawProgress(11);
         break;
      case 6:
         // On frame 1 the buffer and load bars are cleared, and screenFrame is bumped again so the
         // footer is drawn in that same frame. Later frames only blit and run the menu.
         screenFrame++;
         ensureMenuSprites(false);
         if(screenFrame == 1) {
            System.gc();
            frameGraphics.setClip(0, 0, 128, 160);
            frameGraphics.setColor(0);
            frameGraphics.fillRect(0, 0, 128, 160);
            if(loadBars == null) {
               loadBars = new int[10];
            }

            for(int i = 0; i < 10; i++) {
               loadBars[i] = 0;
            }

            menuRedraw = 6;
            screenFrame++;
         }

         if(screenFrame == 2) {
            System.gc();
            frameGraphics.setClip(0, 0, 128, 160);
            frameGraphics.setColor(0);
            frameGraphics.fillRect(0, 150, 128, 10);
            // The last two menuItems entries are the right and left soft-key labels.
            drawFooter(frameGraphics, menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);
         }

         drawMenuBackground();
         GameScreen.handleMenuInput();
         break;
      case 7:
         screenFrame++;
         // 0x28000 combines the bits of key codes -8 and -7. Either one leaves the records screen
         // and blanks the buffer for the screen beneath.
         if((keyEdge & 0x28000) != 0) {
            popScreen();
            redrawFlags = -1;
            frameGraphics.setClip(0, 0, 128, 160);
            frameGraphics.setColor(0);
            frameGraphics.fillRect(0, 0, 128, 160);
            break;
         }

         // The records table is drawn into the buffer only on the first frame and then blitted
         // every frame.
         if(screenFrame == 1) {
            drawTitle(19, -1, 44, 51, false);
            GameScreen.drawFramedPanel(frameGraphics, 34, 8, 4, 65, false);
            frameGraphics.setColor(19329);
            // Slot 6 is rebuilt as the sum of the unlocked levels' best scores. Locked levels show
            // a placeholder string instead of a score.
            bestScores[6] = 0;
            menuSprite.drawText(frameGraphics, getString(2, 4), 8, 27, Graphics.TOP | Graphics.LEFT);
            menuSprite.drawText(frameGraphics, getString(2, 5), 119, 27, Graphics.TOP | Graphics.RIGHT);

            for(int i = 0; i < 6; i++) {
               if(i < unlockedLevels) {
                  bestScores[6] += bestScores[i];
                  menuSprite.drawText(frameGraphics, getString(1, i + 52), 8, 50 + (i << 3), Graphics.TOP | Graphics.LEFT);
                  menuSprite.drawText(frameGraphics, "" + bestScores[i], 119, 50 + (i << 3), Graphics.TOP | Graphics.RIGHT);
               } else {
                  menuSprite.drawText(frameGraphics, getString(1, i + 52), 8, 50 + (i << 3), Graphics.TOP | Graphics.LEFT);
                  menuSprite.drawText(frameGraphics, getString(2, 33), 119, 50 + (i << 3), Graphics.TOP | Graphics.RIGHT);
               }
            }

            menuSprite.drawText(frameGraphics, getString(2, 37), 8, 114, Graphics.TOP | Graphics.LEFT);
            menuSprite.drawText(frameGraphics, "" + bestScores[6], 119, 114, Graphics.TOP | Graphics.RIGHT);
         }

         screenGraphics.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
         break;
      case 8:
         GameScreen.updateCutscenePages();
         break;
      case 9:
         GameScreen.updateTextPages();
         break;
      case 10:
         GameScreen.updateTextPages();
         break;
      case 12:
         updateLevelSelect();
         break;
      case 15:
         // Loading is spread over 20 frames, one step per repaint, so the bar (loadProgress of 20)
         // updates between the heavy steps.
         loadProgress = ++screenFrame;
         if(screenFrame == 1 || redrawFlags != 0) {
            redrawFlags = 0;
         }

         frameGraphics.setClip(0, 0, 128, 160);
         frameGraphics.setColor(0);
         frameGraphics.fillRect(0, 0, 128, 160);
         screenGraphics.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
         drawProgress(20);
         if(screenFrame == 2) {
            resetGame(true);
            stopMusic();
            System.gc();
            break;
         }

         if(screenFrame == 3) {
            loadSoundData();
            break;
         }

         if(screenFrame == 4) {
            loadResources("/s201");
            break;
         }

         // Frames 5 to 14 load spriteSet slots 2 to 11 from /s201 entries 0 to 9, dropping each
         // entry once it is loaded. Slot 5 passes 2 on stage 1, and slots 6 and 11 pass true.
         if(screenFrame >= 5 && screenFrame <= 14) {
            int index = screenFrame - 5 + 2;
            Sprite.extended = true;
            spriteSet[index] = new Sprite();
            if(index == 5 && selectedStage == 1) {
               spriteSet[index].load(resourceData[index - 2], 0, 2, false);
            } else if(index != 6 && index != 11) {
               spriteSet[index].load(resourceData[index - 2], 0, 1, false);
            } else {
               spriteSet[index].load(resourceData[index - 2], 0, 1, true);
            }

            resourceData[index - 2] = null;
            break;
         }

         if(screenFrame == 15) {
            clearResourceData();
            Sprite.extended = false;
            break;
         }

         // Frame 16 creates fresh object containers and the hero (type 18954 at the origin). It
         // also sets the camera and target statics that GameObject reads.
         if(screenFrame == 16) {
            tileTypes = levelData[selectedStage];
            levelObjects = new GameObject[0];
            secondaryObjects = new GameObject[0];
            terminalObjects = new GameObject[6];
            gateObjects = new GameObject[6];
            decorationObjects = new GameObject[10];
            GameObject.camera = cameraObject = new GameObject();
            GameObject.target = hero = new GameObject(18954, 0, 0, 0, null);
            break;
         }

         if(screenFrame == 17) {
            loadLevel(selectedLevel);
            break;
         }

         // The stage tileset comes from /t plus the stage number. Level 7 loads it with 2.
         // buildTileImages keeps only the tile images and drops the sprite.
         if(screenFrame == 18) {
            loadResources("/t" + selectedStage);
            levelSprite = new Sprite();
            if(selectedLevel == 7) {
               levelSprite.load(resourceData[0], 0, 2, false);
            } else {
               levelSprite.load(resourceData[0], 0, 1, false);
            }

            clearResourceData();
            buildTileImages();
            break;
         }

         if(screenFrame == 19) {
            // Flags 3 clear the checkpoint and objects, then reset the counters and build the room
            // from the script.
            resetFlags(3);
            saveOrLoad(true);
            setKeyIgnore(2);
            break;
         }

         // The level clock starts here, and screen 29 runs the typewriter intro before play.
         if(screenFrame == 20) {
            elapsedTime = System.currentTimeMillis();
            pauseTime = -1L;
            screenState = 29;
            screenFrame = 0;
            loadProgress = 0;
         }
         break;
      case 16:
         // Time spent outside play is removed from the level time by moving the start forward by
         // the length of the pause.
         if(pauseTime != -1L) {
            elapsedTime += System.currentTimeMillis() - pauseTime;
            pauseTime = -1L;
         }

         updateObjects();
         if(screenState == 16) {
            updateCamera();
            // The world is drawn except during the ending countdown (cutsceneIndex -1) once it has
            // dropped below 60 frames.
            if(cutsceneIndex != -1 || !inCutscene || cutsceneFrames >= 60) {
               GameScreen.renderWorld();
            }

            if(inCutscene) {
               // In the ending countdown the screen is blanked and a banner is shown. Counting
               // down by 2 per frame brings cutsceneFrames to 2 or less, where updateCutscene
               // scores the level.
               if(cutsceneIndex == -1 && cutsceneFrames <= 60) {
                  drawFooter(screenGraphics, 51, 51);
                  screenGraphics.setClip(0, 0, 128, 160);
                  screenGraphics.setColor(0);
                  screenGraphics.fillRect(0, 0, 128, 160);
                  screenGraphics.setColor(5843207);
                  screenGraphics.fillRect(0, 70, 128, 20);
                  screenGraphics.setColor(10247478);
                  screenGraphics.drawLine(0, 70, 128, 70);
                  screenGraphics.drawLine(0, 70, 128, 70);
                  buttonSprite.setPalette(1);
                  buttonSprite.drawText(screenGraphics, getString(2, 21), 64, 80, Graphics.HCENTER | Graphics.VCENTER);
                  if(cutsceneFrames > 0) {
                     cutsceneFrames -= 2;
                  }
               } else {
                  screenGraphics.setClip(0, 0, 128, 160);
                  int topHeight = 11;
                  int bottomHeight = 13;
                  if(cutsceneFrames > 0) {
                     if((cutsceneFrames -= 2) < 0) {
                        cutsceneFrames = 0;
                     }

                     int holdFrames = cutsceneIndex == -1 ? 60 : 9;
                     int endFrames = cutsceneIndex == -1 ? 70 : 19;
                     // The bars open over the countdown. With cutsceneFrames 30 and a hold of 60,
                     // the height is (30 + 2) * 59 / 11 = 171.
                     int height = (cutsceneFrames >= holdFrames ? endFrames - cutsceneFrames : cutsceneFrames + 2) * 59 / 11;
                     // Past the hold point both bars take the computed height. Before it, each bar
                     // only grows beyond its resting height of 11 or 13.
                     if(cutsceneFrames >= holdFrames) {
                        topHeight = height;
                        bottomHeight = height;
                     } else {
                        if(height > 11) {
                           topHeight = height;
                        }

                        if(height > 13) {
                           bottomHeight = height;
                        }
                     }

                     // Both bars are marked for redraw while they are still moving.
                     redrawFlags |= 3;
                  }

                  if((redrawFlags & 1) != 0) {
                     redrawFlags &= ~1;
                     screenGraphics.setColor(0);
                     screenGraphics.fillRect(0, 0, 128, topHeight + 22);
                     screenGraphics.setColor(-16777012);
                     screenGraphics.drawLine(0, topHeight + 21, 128, topHeight + 21);
                     screenGraphics.setColor(-16777097);
                     screenGraphics.fillRect(0, topHeight + 19, 128, 2);
                     if(captionId != -1) {
                        screenGraphics.setColor(4883629);
                        menuSprite.drawWrappedText(screenGraphics, getString(3, captionId), 16, 14, 112, Graphics.LEFT | Graphics.VCENTER);
                     }
                  }

                  if((redrawFlags & 2) != 0) {
                     redrawFlags &= ~2;
                     screenGraphics.setColor(0);
                     screenGraphics.fillRect(0, 140 - bottomHeight, 128, bottomHeight + 20);
                     screenGraphics.setColor(-16777012);
                     screenGraphics.drawLine(0, 140 - bottomHeight, 128, 140 - bottomHeight);
                     screenGraphics.setColor(-16777097);
                     screenGraphics.fillRect(0, 141 - bottomHeight, 128, 2);
                  }

                  // cutsceneActors is non-null only during a scripted cutscene, so the hint and
                  // footer appear there and not in the ending countdown.
                  if(cutsceneActors != null) {
                     menuSprite.drawText(screenGraphics, getString(2, 64), 64, 157, Graphics.BOTTOM | Graphics.HCENTER);
                     if(screenState != 17) {
                        drawFooter(screenGraphics, 48, 49);
                     }
                  }
               }
            } else {
               // lastPick is kept only while pickTimer runs. Any change to it forces a redraw of
               // the bottom HUD through the high bits.
               if(pickTimer > 0) {
                  pickTimer--;
               } else {
                  lastPick = -1;
               }

               if(lastPickPrev != lastPick) {
                  hudFlags |= 0xffff0000;
                  lastPickPrev = lastPick;
               }

               screenGraphics.setClip(0, 0, 128, 160);
               if(lockBarsState != 0) {
                  // The world view is repainted every frame, so the bars are drawn on every frame
                  // of the lock too.
                  if(lockBarsState == 1 && ++lockBarsStep >= 4) {
                     lockBarsState = 2;
                  }

                  // Each bar step is 3 pixels, so step 4 gives 12-pixel bars. With focus text
                  // showing, the top bar starts below it at 36 and loses 14 pixels.
                  int height = lockBarsStep * 3;
                  int top = 22;
                  screenGraphics.setColor(0);
                  screenGraphics.fillRect(0, 130 - height, 128, height);
                  if(focusItem != -1) {
                     height -= 14;
                     top = 36;
                  }

                  if(height > 0) {
                     screenGraphics.fillRect(0, top, 128, height);
                  }

                  if(lockBarsState == 3) {
                     if(--lockBarsStep <= 0) {
                        lockBarsState = 0;
                     }

                     hudFlags |= 0xffff0000;
                  }
               }

               Sprite energyBar = spriteSet[8];
               // The HUD is drawn only while the hero has type 18954. cameraLockTimer counts down
               // here once per frame.
               if(hero.type == 18954) {
                  cameraLockTimer--;
                  if((hudFlags & 0xffff) != 0) {
                     screenGraphics.setColor(0);
                     screenGraphics.fillRect(0, 0, 128, 22);
                  }

                  if((hudFlags & 0x10000) != 0) {
                     screenGraphics.setColor(0);
                     screenGraphics.fillRect(0, 130, 128, 30);
                     String count = "" + hero.data[15];
                     spriteSet[7].drawFrame(screenGraphics, 1, 102, 142, 0, 0, 0);
                     menuSprite.drawText(screenGraphics, count, 118, 140, Graphics.TOP | Graphics.LEFT);
                     if(screenState != 17) {
                        drawFooter(screenGraphics, 51, 49);
                     }

                     menuSprite.drawText(screenGraphics, getString(2, 3), 18, 133, Graphics.TOP | Graphics.LEFT);
                  }

                  if((hudFlags & 0x20000) != 0) {
                     int width;
                     // Health 100 gives 73 pixels and health 50 gives 37. Health 0 gives 1, which
                     // is forced to 0 so an empty bar shows no sliver.
                     if((width = hero.health * 72 / 100 + 1) == 1) {
                        width = 0;
                     }

                     energyBar.drawFrame(screenGraphics, 0, 12, 140, 0, 0, 0);
                     // The clip limits the filled frame to the first width pixels after x 12.
                     screenGraphics.setClip(0, 0, width + 12, 160);
                     energyBar.drawFrame(screenGraphics, 1, 12, 140, 0, 0, 0);
                     screenGraphics.setClip(0, 0, 128, 160);
                  }

                  if(focusItem != -1 && (hudFlags & 1) != 0) {
                     screenGraphics.setColor(2826511);
                     screenGraphics.fillRect(0, 0, 128, 36);
                     screenGraphics.setColor(6112796);
                     screenGraphics.drawLine(0, 34, 128, 34);
                     screenGraphics.setColor(0);
                     screenGraphics.drawLine(0, 35, 128, 35);
                     // focusItem -1 means no text. Other negative values index bank 2 by their
                     // negation, and non-negative values index bank 3.
                     if(focusItem >= 0) {
                        menuSprite.drawWrappedText(screenGraphics, getString(3, focusItem), 10, 17, 116, Graphics.LEFT | Graphics.VCENTER);
                     } else {
                        menuSprite.drawWrappedText(screenGraphics, getString(2, -focusItem), 10, 17, 116, Graphics.LEFT | Graphics.VCENTER);
                     }
                  }

                  // All HUD bits are cleared after drawing, so later frames repaint only what
                  // something marks again.
                  hudFlags = 0;
               }

               screenGraphics.setColor(0);
               screenGraphics.drawLine(0, 130, 128, 130);
            }

            animateObjects();
            if(needsRedraw) {
               needsRedraw = false;
               screenGraphics.setColor(0);
               screenGraphics.fillRect(0, 0, 128, 160);
               hudFlags = -1;
            }

            // When the hero's state-2 sequence finishes, endState becomes 1, and the check below
            // opens end menu 10.
            if(endState == 0 && hero.state == 2 && hero.isSequenceDone()) {
               endState = 1;
            }

            if(checkKonami()) {
               // The ending cutscene starts on every second completed sequence: the first
               // completion only sets konamiHit, and the next one starts it and clears the flag.
               if(konamiHit) {
                  startCutscene(-1);
               }

               konamiHit = !konamiHit;
            }

            // Opens menu 17 on key bit 0x10000 during play or during a scripted cutscene, and at
            // once when the level has ended. The music is stopped but remembered.
            if(!inCutscene && endState == 0 && (keyEdge & 0x10000) != 0 || inCutscene && (keyEdge & 0x10000) != 0 && cutsceneIndex != -1 || endState == 1) {
               pushScreen();
               returnScreen = screenState;
               screenState = 17;
               saveMusicState();
               if(players != null && currentTrack >= 0) {
                  try {
                     if(players[currentTrack] != null) {
                        players[currentTrack].stop();
                     }
                  } catch (Exception e) {}
               }

               if(endState == 0) {
                  GameScreen.setMenuSelection(3, 1);
               } else {
                  playMusic(1);
                  deaths = 0;
                  GameScreen.setMenuSelection(10, 1);
               }

               redrawFlags = -1;
            }
         }
         break;
      case 17: {
         screenFrame++;
         // Only tracks 7 and 1 keep playing under this menu. The idle and pause clocks start if
         // they are not already running.
         if(currentTrack != 7 && currentTrack != 1) {
            stopMusic();
         }

         if(idleStart == -1L) {
            idleStart = System.currentTimeMillis();
         }

         if(pauseTime == -1L) {
            pauseTime = System.currentTimeMillis();
         }

         redrawAll = true;
         // A finished result walk (state 3) goes back to 2, so the path is searched and the walk
         // restarts when the puzzle resumes.
         if(puzzleState == 3) {
            puzzleState = 2;
         }

         if(menuId != 10) {
            screenGraphics.setClip(0, 0, 128, 160);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 160);
            drawFooter(screenGraphics, menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);
         }

         if(screenFrame == 1) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 143, 22);
            frameGraphics.setClip(0, 0, 143, 121);
            lastCamX = -1;
            lastCamY = -1;
            hudFlags = -1;
            menuRedraw = 6;
            // The end menu (10) draws the world once behind its panel and then keeps it, drawing
            // only the lower panel each frame.
            if(menuId == 10) {
               updateObjects();
               GameScreen.renderWorld();
               animateObjects();
               screenGraphics.setClip(0, 0, 128, 160);
            }
         }

         int optTop = 80;
         if(menuId == 10) {
            optTop = 146;
         } else if(returnScreen == 25) {
            optTop = 80;
         }

         if(menuId == 10) {
            screenGraphics.setColor(16777215);
            screenGraphics.drawLine(0, 120, 128, 120);
            screenGraphics.setColor(7829367);
            screenGraphics.drawLine(0, 121, 128, 121);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 122, 128, 38);
            buttonSprite.setPalette(1);
            buttonSprite.drawWrappedText(screenGraphics, getString(2, 47), 64, 123, 128, Graphics.TOP | Graphics.HCENTER);
            drawFooter(screenGraphics, 49, 50);
            GameScreen.handleMenuInput();
            break;
         }

         if(redrawFlags != 0 && returnScreen == 25) {
            screenGraphics.setClip(0, 0, 128, 160);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 160);
            drawFooter(screenGraphics, menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);
         } else if(redrawFlags != 0 && returnScreen == 16) {
            screenGraphics.setClip(0, 0, 128, 160);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 160);
            drawFooter(screenGraphics, menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);
         }

         GameScreen.drawMenuItems(screenGraphics, optTop);
         redrawFlags = 0;
         GameScreen.handleMenuInput();
         break;
      }
      case 19:
         if(++screenFrame == 1) {
            drawTitle(21, -1, 51, 47, true);
            GameScreen.drawFramedPanel(frameGraphics, 28, 15, 5, 55, true);
            // Each row shows the term it adds to the score. 65 seconds displays as 1:05 and counts
            // -65; kills count 200 each, hero.data[15] 1000 each and penalties -500 each.
            drawRow(frameGraphics, 48, getString(2, 25) + " " + elapsedTime / 1000L / 60L
                  + (elapsedTime / 1000L % 60L > 9L ? ":" : ":0") + elapsedTime / 1000L % 60L,
                  -(int)(elapsedTime / 1000L));
            drawRow(frameGraphics, 58, getString(2, 30) + kills, 200 * kills);
            drawRow(frameGraphics, 68, getString(2, 31) + hero.data[15], hero.data[15] * 1000);
            drawRow(frameGraphics, 78, getString(2, 27) + penalty, -500 * penalty);
            drawRow(frameGraphics, 101, getString(2, 28), scoreValue);
            frameGraphics.setColor(15909932);
            frameGraphics.drawLine(8, 108, 118, 108);
            redrawFlags = -1;
         }

         // Saving waits for frame 2, so the results are already on screen during the record-store
         // write.
         if(screenFrame == 2) {
            saveOrLoad(true);
            System.gc();
         }

         redrawFlags = 0;
         screenGraphics.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
         if(screenFrame % 16 < 8) {
            buttonSprite.setPalette(1);
         }

         // 0x14020 combines the bits of key codes -6 and -5 and number key 5. After level 5 the
         // ending (37) follows; otherwise the next level loads through 33. Both paths free the
         // level first.
         if((keyEdge & 0x14020) != 0) {
            if(selectedLevel == 5) {
               screenState = 37;
               screenFrame = 0;
            } else {
               selectedLevel++;
               screenState = 33;
               screenFrame = 0;
            }

            resetGame(false);
            stopMusic();
            System.gc();
            ensureMenuSprites(true);
            releaseSprites();
            hero = null;
            GameObject.target = null;
            GameObject.camera = null;
            cameraObject = null;
         }
         break;
      case 20: {
         if((redrawFlags & 1) != 0) {
            frameGraphics.setClip(0, 0, 128, 160);
            frameGraphics.setColor(0);
            frameGraphics.fillRect(0, 0, 128, 160);
            screenGraphics.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            drawLoadingText();
         }

         long now = System.currentTimeMillis();
         // The timer starts on the screen's first frame. The screen leaves after timerBase ms, or
         // on a key once at least one second has passed.
         if(timerStart < 0L) {
            timerStart = now;
         }

         if(keyEdge != 0 && now - timerStart >= 1000L || now - timerStart >= timerBase) {
            screenState = pendingScreen;
            redrawFlags = -1;
         }
         break;
      }
      case 25:
         // Puzzle states: 0 first draw, 1 play against the clock, 2 search the path for the
         // result, 3 animate the result, 4 result menu, 5 finish.
         switch(puzzleState) {
         case 0:
            drawPuzzleFrame();
            drawBoard();
            drawVisited(false);
            puzzleState = 1;
            puzzleStart = System.currentTimeMillis();
            break;
         case 1:
            drawPuzzleFrame();
            drawBoard();
            drawVisited(false);
            drawFooter(screenGraphics, 51, 49);
            // When the cursor has moved, the cell it left is redrawn before the cursor is drawn at
            // its new cell.
            if(prevCol != cursorCol || prevRow != cursorRow) {
               redrawCell(prevRow, prevCol);
               prevCol = cursorCol;
               prevRow = cursorRow;
            }

            redrawCell(cursorRow, cursorCol);
            drawSprite(screenGraphics, cursorSprite, 24, boardX + cursorCol * 13, boardY + cursorRow * 13);
            cursorSprite.advanceFrame();
            puzzleTimer++;
            // Running out of time fails the puzzle. break screens leaves the outer switch, so the
            // pause check after this switch is skipped in that frame.
            if(System.currentTimeMillis() - puzzleStart >= puzzleLimit) {
               puzzleState = 2;
               puzzleSolved = false;
               break screens;
            }

            // Each mask pairs a number key with a key code: 0x2040 moves to the next column,
            // 0x1010 the previous column, 0x404 the previous row and 0x900 the next row. 0x4020
            // rotates the cell.
            if((keyEdge & 0x2040) != 0) {
               if(cursorCol < boardW - 1) {
                  prevCol = cursorCol;
                  cursorCol++;
               }
            } else if((keyEdge & 0x1010) != 0) {
               if(cursorCol > 0) {
                  prevCol = cursorCol;
                  cursorCol--;
               }
            } else if((keyEdge & 0x404) != 0) {
               if(cursorRow > 0) {
                  prevRow = cursorRow;
                  cursorRow--;
               }
            } else if((keyEdge & 0x900) != 0) {
               if(cursorRow < boardH - 1) {
                  prevRow = cursorRow;
                  cursorRow++;
               }
            } else if((keyEdge & 0x4020) != 0) {
               // A one-step rotation moves each opening to the next bit, so 1 becomes 2, 2 becomes
               // 4, 4 becomes 8 and 8 becomes 1.
               boardTiles[cursorRow * boardW + cursorCol] = rotateBits(boardTiles[cursorRow * boardW + cursorCol], 1);
               clearVisited();
               if(randomInt(0, 100) < 20 && puzzleTimer > 15) {
                  puzzleTimer = 0;
               }

               // The board is solved when a walk that enters the last cell from side 1 leaves the
               // first cell through side 4 off the board. The music stops at once.
               if(searchPath(boardW - 1, boardH - 1, 1, 0, 0, 4)) {
                  puzzleSolved = true;
                  stopMusic();
                  puzzleState = 2;
               }

               // The walk from the first cell also marks the cells it reaches. Together with the
               // marks from the first walk, drawVisited highlights both.
               searchPath(0, 0, 4, boardW - 1, boardH - 1, 1);
            }
            break;
         case 2:
            drawPuzzleFrame();
            drawFooter(screenGraphics, 51, 49);
            // The marks are rebuilt from a single walk starting at the last cell, so only that
            // chain is highlighted while the result plays.
            resetPath();
            searchPath(boardW - 1, boardH - 1, 1, 0, 0, 4);
            drawBoard();
            drawVisited(false);
            clearVisited();
            puzzleState = 3;
            break;
         case 3:
            drawPuzzleFrame();
            drawFooter(screenGraphics, 51, 49);
            if(puzzleSolved) {
               // When solved, the start animation plays to its end once. Then the piece animation
               // plays on each cell, and each completed cycle steps one cell along the path.
               if(!startDone) {
                  drawSprite(screenGraphics, startSprite, 51, boardX + 37, boardY + 10);
                  startSprite.advanceFrame();
                  if(!startSprite.isSequenceDone()) {
                     break;
                  }

                  startDone = true;
               }

               boolean reachedEnd;
               walk: {
                  if(walking) {
                     if(!stepPath()) {
                        reachedEnd = true;
                        break walk;
                     }

                     walkFrame = pickFrame(walkCol, walkRow, walkDir);
                     walking = false;
                  }

                  drawSprite(screenGraphics, pieceSprite, pieceFrame(boardTiles[walkRow * boardW + walkCol]) + walkFrame,
                        boardX + walkCol * 13, boardY + walkRow * 13);
                  pieceSprite.advanceFrame();
                  if(pieceSprite.isSequenceDone()) {
                     walking = true;
                     pieceSprite.setSequence(0);
                  }

                  reachedEnd = false;
               }

               // When the walk can step no further, the end animation plays, and its end moves the
               // puzzle to the result state.
               if(reachedEnd) {
                  drawSprite(screenGraphics, endSprite, 53, boardX + boardW * 13 - 37, boardY + boardH * 13 - 42);
                  endSprite.advanceFrame();
                  if(endSprite.isSequenceDone()) {
                     puzzleState = 4;
                     startDone = false;
                  }
               }
               break;
            }

            // Reached only when the puzzle failed: it goes straight to the result state with end
            // menu 10 and its music.
            puzzleState = 4;
            playMusic(1);
            deaths = 0;
            GameScreen.setMenuSelection(10, 1);
            redrawFlags = -1;
            break;
         case 4:
            redrawAll = true;
            drawPuzzleFrame();
            if(puzzleSolved) {
               drawFooter(screenGraphics, 51, 46);
               // After a success, key 0x4020 or 0x10000 returns to play through finishPuzzle and
               // frees the board.
               if((keyEdge & 0x4020) != 0 || (keyEdge & 0x10000) != 0) {
                  finishPuzzle(puzzleSolved);
                  clearPuzzle();
               }

               buttonSprite.drawText(screenGraphics, getString(2, 41), 64, 80, Graphics.TOP | Graphics.HCENTER);
               break;
            }

            if(menuId == 10) {
               drawPuzzleFrame();
               drawBoard();
            }

            buttonSprite.drawText(screenGraphics, getString(2, 42), 64, 80, Graphics.TOP | Graphics.HCENTER);
            if(menuId != 10) {
               hudFlags = -1;
               screenGraphics.setColor(0);
               screenGraphics.fillRect(0, 0, 128, 160);
               menuRedraw |= 2;
               GameScreen.drawMenuItems(screenGraphics, 73);
               drawFooter(screenGraphics, 44, 45);
            } else {
               drawFooter(screenGraphics, 49, 50);
            }

            GameScreen.handleMenuInput();
            break;
         case 5:
            finishPuzzle(puzzleSolved);
            clearPuzzle();
            hudFlags = -1;
            break;
         default:
            break;
         }

         // Bit 0x10000 opens the puzzle pause menu in every state except the result menu, which
         // has its own handling.
         if((keyEdge & 0x10000) != 0 && puzzleState != 4) {
            pausePuzzle();
            break;
         }

         redrawAll = false;
         break;
      case 28:
         // Frames 1 and 5 draw the panel into the buffer with different body text. The bar shows
         // screenFrame out of 8.
         if(++screenFrame == 1 || screenFrame == 5) {
            drawTitleBar(29, -1, 51, 51, 1);
            GameScreen.drawFramedPanel(frameGraphics, 30, 15, 5, 60, false);
            buttonSprite.setPalette(0);
            buttonSprite.drawText(frameGraphics, getString(1, 30), 64, 35, Graphics.TOP | Graphics.HCENTER);
            if(screenFrame == 1) {
               menuSprite.drawWrappedText(frameGraphics, getString(2, 39), 12, 50, 104, Graphics.TOP | Graphics.LEFT);
            } else {
               menuSprite.drawWrappedText(frameGraphics, getString(2, 40), 12, 50, 104, Graphics.TOP | Graphics.LEFT);
            }
         }

         screenGraphics.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
         if(screenFrame >= 1) {
            loadProgress = screenFrame;
            drawProgress(8);
         }

         if(screenFrame != 2) {
            if(screenFrame == 3) {
               // initPuzzle runs at frame 3 and again at frame 7. The board sprite is loaded at
               // frame 5, so only the second run gives the board pieces the new sheet.
               initPuzzle();
               break;
            }

            if(screenFrame >= 4 && screenFrame <= 8) {
               int step;
               if((step = screenFrame - 4) == 0) {
                  loadResources("/m1");
               } else if(step == 1) {
                  (boardSprite = new Sprite()).load(resourceData[0], 0, 1, false);
               } else if(step == 2) {
                  clearResourceData();
               } else if(step == 4) {
                  drawPuzzleBackground();
               } else if(step == 3) {
                  initPuzzle();
               }

               System.gc();
               break;
            }

            if(screenFrame == 9) {
               // 28 minus 3 gives 25, the puzzle screen.
               screenState -= 3;
            }
         }
         break;
      case 29:
         GameScreen.updateTypewriter();
         break;
      case 33:
         screenFrame++;
         // selectedLevel is clamped to the unlocked range before loading, so a stale saved value
         // cannot pick a locked level.
         if(selectedLevel > unlockedLevels - 1) {
            selectedLevel = unlockedLevels - 1;
         }

         if(selectedLevel < 0) {
            selectedLevel = 0;
         }

         startLevelLoad();
         break;
      case 34: {
         drawFooter(screenGraphics, 51, 51);
         MessageBox.draw(g);
         int action = 0;
         // Key masks are translated into the action codes MessageBox.handleInput expects. When it
         // returns true, the box is closed by popping the screen.
         if((keyEdge & 0x404) != 0) {
            action = 21;
         } else if((keyEdge & 0x900) != 0) {
            action = 32;
         } else if((keyEdge & 0x1010) != 0) {
            action = 23;
         } else if((keyEdge & 0x2040) != 0) {
            action = 24;
         } else if((keyEdge & 0x8000) != 0) {
            action = 26;
         } else if((keyEdge & 0x14020) != 0) {
            action = 25;
         }

         if(MessageBox.handleInput(action)) {
            popScreen();
         }
         break;
      }
      case 37:
         GameScreen.updateEndingScreen();
         break;
      case 38:
         screenGraphics.setColor(0);
         screenGraphics.fillRect(0, 0, 128, 160);
         menuSprite.drawWrappedText(screenGraphics, getString(1, 58), 64, 53, 128, Graphics.HCENTER | Graphics.VCENTER);
         // The prompt is shown in the first 4 of every 8 frames, which makes it blink.
         if((screenFrame++ & 7) < 4) {
            menuSprite.drawWrappedText(screenGraphics, getString(2, 63), 64, 106, 128, Graphics.HCENTER | Graphics.VCENTER);
         }

         // After 10 frames any key leaves for menu 6. If the message box is ready, the game is
         // reset and the message box screen 34 is pushed on top, saving on the first run.
         if(screenFrame > 10 && keyEdge != 0) {
            screenState = 6;
            if(MessageBox.isReady()) {
               pushScreen();
               stopMusic();
               resetGame(true);
               MessageBox.show(getString(2, 44), 0);
               if(firstRun) {
                  firstRun = false;
                  saveOrLoad(true);
               }

               screenState = 34;
            }
         }
         break;
      default:
         break;
      }

      // If a key was released before paint saw it, all keys clear now, after one frame of being
      // seen. Otherwise bits 0x8000 and 0x10000 are cleared after one frame so that holding them
      // acts as a single press.
      if(keysReleased != 0) {
         keysDown = 0;
      } else {
         if((keyEdge & 0x8000) != 0) {
            keysDown &= ~0x8000;
         }

         if((keyEdge & 0x10000) != 0) {
            keysDown &= ~0x10000;
         }
      }

      keysReleased = 0;
      screenGraphics = null;
   }

   static int abs(int x) {
      if(x > 0) {
         return x;
      }

      return -x;
   }

   public static int sinDeg(int deg) {
      int angle;
      // Java's % keeps the sign, so -30 becomes 330 here. The later steps fold any angle into 0 to
      // 90 using sine symmetry.
      if((angle = deg % 360) < 0) {
         angle += 360;
      }

      if(angle <= 90) {
         return sinTable(angle);
      }

      if(angle <= 180) {
         return sinTable(180 - angle);
      }

      if(angle <= 270) {
         // For example, 210 degrees gives -sinTable(30), which is -127.
         return -sinTable(angle - 180);
      }

      return -sinTable(360 - angle);
   }

   public static int cosDeg(int deg) {
      // cos(d) = sin(90 - d), so this uses the same table and folding.
      return sinDeg(90 - deg);
   }

   // sine of 0..90 degrees scaled to 256, interpolated from a table in 9-degree steps
   private static int sinTable(int deg) {
      if(deg == 90) {
         return sineTable[10];
      }

      // At 30 degrees: step 3 and rest 3 give 116 + 3 * (150 - 116) / 9 = 127. 90 is handled above
      // because step 10 would read past the table.
      int step = deg / 9;
      int rest = deg % 9;
      int delta = sineTable[step + 1] - sineTable[step];
      return sineTable[step] + rest * delta / 9;
   }

   static void setKeyIgnore(int frames) {
      // keyPressed and keyRepeated ignore input until the run loop has counted frames down to 0.
      // The masks are zeroed so nothing held carries over.
      keyIgnoreFrames = frames;
      keysHeld = 0;
      keyEdge = 0;
      keysDown = 0;
   }

   protected final void keyPressed(int key) {
      if(keyIgnoreFrames > 0) {
         return;
      }

      // keysDown is replaced rather than ORed, so only the most recently pressed key counts.
      keysDown = mapKey(key);
   }

   protected final void keyRepeated(int key) {
      if(keyIgnoreFrames > 0) {
         return;
      }

      keysDown = mapKey(key);
   }

   protected final void keyReleased(int key) {
      int mask = mapKey(key);
      // If paint has already seen the key, it is cleared now. Otherwise the release is recorded,
      // so the press still lasts one frame before paint clears it.
      if((keysHeld & mask) != 0) {
         keysDown &= ~mask;
         return;
      }

      keysReleased |= mask;
   }

   private static int mapKey(int key) {
      // Each key gets its own bit. The number keys 0 to 9 take bits 0 to 9, codes -1 to -8 take
      // bits 10 to 17, star and pound bits 18 and 19, and codes 10 and 11 bits 20 and 21. Unmapped
      // keys give 0.
      switch(key) {
      case -8:
         return 131072;
      case -7:
         return 32768;
      case -6:
         return 65536;
      case -5:
         return 16384;
      case -4:
         return 8192;
      case -3:
         return 4096;
      case -2:
         return 2048;
      case -1:
         return 1024;
      case 10:
         return 1048576;
      case 11:
         return 2097152;
      case KEY_POUND:
         return 524288;
      case KEY_STAR:
         return 262144;
      case KEY_NUM0:
         return 1;
      case KEY_NUM1:
         return 2;
      case KEY_NUM2:
         return 4;
      case KEY_NUM3:
         return 8;
      case KEY_NUM4:
         return 16;
      case KEY_NUM5:
         return 32;
      case KEY_NUM6:
         return 64;
      case KEY_NUM7:
         return 128;
      case KEY_NUM8:
         return 256;
      case KEY_NUM9:
         return 512;
      default:
         return 0;
      }
   }

   static void applyEvent(int event, int value) {
      // Event 2 sets the caption timer and 3 the caption, 100 to 199 go to objects with a matching
      // eventId, 251 and 255 start cutscenes, and 248 locks or releases the camera.
      if(event == 2) {
         captionTimer = value;
         return;
      }

      if(event == 3) {
         captionId = value;
         redrawFlags |= 1;
         return;
      }

      // Every listed object in every room is checked, not only active rooms, so off-screen objects
      // receive the event too.
      if(event >= 100 && event <= 199) {
         for(int i = 0; i < roomTotal; i++) {
            for(int j = 0; j < roomListCounts[i]; j++) {
               GameObject object;
               if((object = roomLists[i][j]).eventId == event) {
                  object.onEvent(value);
               }
            }
         }
      } else {
         if(event == 251) {
            // The ending (-1) is refused while the camera is locked or either neighbouring enemy
            // has view flag 4. Numbered cutscenes always start.
            if(value == -1 && (cameraLock || GameObject.enemyBehind != null && GameObject.enemyBehind.hasViewFlag(4) || GameObject.enemyAhead != null && GameObject.enemyAhead.hasViewFlag(4))) {
               return;
            }

            startCutscene(value);
            return;
         }

         if(event == 255) {
            if(!cameraLock && (GameObject.enemyBehind == null || !GameObject.enemyBehind.hasViewFlag(4)) && (GameObject.enemyAhead == null || !GameObject.enemyAhead.hasViewFlag(4))) {
               startCutscene(-1);
               return;
            }

            return;
         }

         if(event == 248) {
            // Values of 1 or more other than 10 lock the camera for value frames. Every other
            // value falls through to unlock it.
            if(value >= 1 && value != 10) {
               // In the four listed sequences the hero goes to state 4 with sequence 16. Otherwise
               // it is reset to state 1, with sequence 0 or 2 chosen by flag 0x20000.
               if(hero.sequence != 20 && hero.sequence != 22 && hero.sequence != 24 && hero.sequence != 21) {
                  hero.resetState();
                  hero.state = 1;
                  if((hero.flags & 0x20000) == 0) {
                     hero.setSequence(0);
                  } else {
                     hero.setSequence(2);
                  }
               } else {
                  hero.state = 4;
                  hero.setSequence(16);
                  hero.data[4] = 0;
               }

               hero.flags &= 0xdfffffff;
               // Bars already growing or held are left as they are. Hidden or shrinking bars start
               // growing again.
               if(lockBarsState == 0 || lockBarsState == 3) {
                  lockBarsState = 1;
               }

               // An active lock trigger is dropped first and the camera snapped to its follow
               // position, so the lock starts from there.
               if(lockTrigger != null) {
                  lockTrigger = null;
                  updateCamera();
                  cameraObject.posX = camOffsetX;
                  cameraObject.posY = camOffsetY;
               }

               // The lock keeps the current horizontal view and places the hero 104 pixels (26624
               // in fixed point) below the top of the view.
               targetX = -cameraObject.posX;
               targetY = hero.posY - 26624;
               cameraObject.posY = -targetY;
               cameraLock = true;
               cameraLockTimer = value;
               return;
            }

            cameraLock = false;
         }
      }
   }

   static void registerObject(GameObject object) {
      // While buildRoom runs, slots are handed out in script order, so a rebuild gives each object
      // the same id. Ids on the checkpoint removal list are not stored again.
      if(registering) {
         object.slot = objectIdCounter++;

         for(int i = 0; i < checkpointRemovedCount; i++) {
            if(object.slot == checkpointRemovedIds[i]) {
               return;
            }
         }
      } else {
         object.slot = -1;
      }

      // Type 1124 objects are rooms. They go into roomObjects, up to 20, and are not added to any
      // room list.
      if(object.type == 1124) {
         if(roomTotal < 20) {
            roomObjects[roomTotal++] = object;
         }

         return;
      }

      if(object.mode == -1) {
         if(levelObjectIndex < 0) {
            levelObjects[levelObjectIndex] = object;
            levelObjectIndex++;
            return;
         }
      } else {
         if(object.mode == 0) {
            secondaryObjects[secondaryCount % 0] = object;
            secondaryCount++;
            return;
         }

         // Most objects join the first room whose bounds contain them. The search stops before the
         // last room, which receives types 8 and 18954 directly; objects that fit no room are not
         // stored.
         if(object.type != 8 && object.type != 18954) {
            boolean placed = false;

            for(int room = 0; room < roomTotal - 1; room++) {
               if(GameObject.containsPoint(object.posX, object.posY, roomObjects[room].bounds) && roomListCounts[room] < 20) {
                  roomLists[room][roomListCounts[room]++] = object;
                  placed = true;
                  break;
               }
            }

            if(!placed) {
               return;
            }
         } else {
            roomLists[roomTotal - 1][roomListCounts[roomTotal - 1]++] = object;
         }

         // The three typed lists are filled only during a room build, so objects created later are
         // not added to them.
         object.viewFlags = 5;
         if(registering) {
            if(object.type == 1044) {
               terminalObjects[terminalCount] = object;
               terminalCount++;
            }

            if(object.type == 1045) {
               gateObjects[gateCount] = object;
               gateCount++;
            }

            if(object.type == 1046) {
               decorationObjects[decorationCount] = object;
               decorationCount++;
            }
         }
      }
   }

   /**
    * Marks an object for removal rather than unlinking it. updateObjects compacts the lists after
    * the frame. The id is recorded so a checkpoint restart will not recreate the object. Types 7
    * and 28 that are pooled are only deactivated.
    */
   static void removeObject(GameObject object) {
      if(object == null) {
         return;
      }

      if(object.pooled) {
         object.posX = 0;
         object.posY = 0;
         object.viewFlags = 0;
         object.flags = 0;
         if(object.type == 7 || object.type == 28) {
            object.alive = false;
            return;
         }
      }

      // Only script-created objects (slot not -1) are recorded, and only while the 80-entry list
      // has room.
      if(object.slot != -1 && removedCount < removedIds.length) {
         removedIds[removedCount++] = object.slot;
      }

      object.flags |= 0x80000;
      objectsChanged = true;
   }

   // one bit per tile, most significant bit first
   static void setTileBlocked(int x, int y, boolean blocked) {
      int index = x + y * mapWidth;
      if(blocked) {
         // For example, at index 10 this sets bit 1 << 5 in byte 1.
         collisionBits[index / 8] |= 1 << 7 - index % 8;
         return;
      }

      collisionBits[index / 8] &= ~(1 << 7 - index % 8);
   }

   private static void loadLevel(int level) {
      currentLevel = level;
      // /l0b entry level is the placement script and entry level + 6 the cutscene bytes. Entries
      // level + 12 and + 18 become string bank 3.
      loadResources("/l0b");
      levelScript = resourceData[level + 0];
      levelScriptBytes = resourceData[level + 6];
      loadStringBank(3, level + 12, level + 18);
      clearResourceData();
      loadResources("/l0a");
      byte[] header = resourceData[level + 0];
      tileMap = resourceData[level + 6];
      clearResourceData();
      // Header layout: width and height as little-endian shorts, a tile count byte at 4, then that
      // many image ids as shorts.
      mapWidth = readShort(header, 0);
      mapHeight = readShort(header, 2);
      mapArea = mapWidth * mapHeight;
      // run-length decoding: a set high bit starts a literal run, otherwise one byte is repeated
      byte[] packed = tileMap;
      byte[] unpacked = new byte[mapArea];
      int length = packed.length;
      int src = 0;
      int dst = 0;

      while(src < length) {
         int control;
         // Control 0x83 copies the next 3 bytes as they are. Control 0x05 followed by 7 writes
         // five 7s.
         if(((control = packed[src++] & 0xff) & 0x80) != 0) {
            int count = control & 0x7f;
            while(count-- > 0) {
               unpacked[dst++] = packed[src++];
            }
            continue;
         }

         int count = control & 0x7f;
         byte value = packed[src++];
         while(count-- > 0) {
            unpacked[dst++] = value;
         }
      }

      tileMap = unpacked;
      collisionBits = null;
      // One bit per tile, rounded up, all clear. Blocks are set later with setTileBlocked.
      collisionBits = new byte[tileMap.length / 8 + 1];
      int tileCount;
      tileIds = new short[tileCount = header[4] & 0xff];
      int i = 0;
      int offset = 5;

      while(i < tileCount) {
         tileIds[i] = readShort(header, offset);
         i++;
         offset += 2;
      }

      // The camera is reset so frame 17 does not start the new map at the previous level's
      // position.
      cameraObject.posX = 0;
      cameraObject.posY = 0;
   }

   private static void buildTileImages() {
      tileImages = new Image[tileIds.length];

      for(int i = 0; i < tileIds.length; i++) {
         // Tiles with a negative id get no image, and drawTile skips them.
         if(tileIds[i] >= 0) {
            tileImages[i] = levelSprite.getImage(tileIds[i], 0);
         }
      }

      // Only the tile images are kept; the sprite is dropped to free memory.
      levelSprite = null;
   }

   static void buildRoom() {
      // skipFrame keeps showNotify from running screen handling until the run loop clears it
      // before the next repaint.
      skipFrame = true;
      objectIdCounter = 0;
      registering = true;
      int pos = 0;
      int[] values = new int[17];
      int[] params = new int[14];
      byte[] script = levelScript;
      loadPhase = 0;
      deaths = 0;

      while(pos < script.length) {
         for(int i = 0; i < 17; i++) {
            values[i] = 0;
         }

         // Each record is a count byte followed by that many little-endian signed shorts. Kind, x
         // and y come first, then up to 14 params; unused params stay 0.
         int count = script[pos++] & 0xff;

         for(int i = 0; i < count; i++) {
            values[i] = (short)((script[pos++] & 0xff) + ((script[pos++] & 0xff) << 8));
         }

         int kind = values[0];
         int x = values[1];
         int y = values[2];

         for(int i = 0; i < 14; i++) {
            params[i] = values[i + 3];
         }

         int typeId = -1;
         int spriteIndex = -1;
         switch(kind) {
         case 0:
            loadPhase = 1;
            // A saved checkpoint position (startX not -1) overrides the script's start, so a
            // restart puts the hero back there. Positions are stored with 8 fractional bits.
            if(startX == -1 && startY == -1) {
               startX = x << 8;
               startY = y << 8;
               startFacing = params[0] != 0;
            }

            registerObject(hero);
            hero.reset(18954, startX, startY, startFacing, params[1]);
            updateCamera();
            cameraObject.posX = camOffsetX;
            cameraObject.posY = camOffsetY;
            lastCamX = -1;
            lastCamY = -1;
            break;
         case 1:
            typeId = 19211;
            spriteIndex = 1;
            break;
         case 4:
         case 70:
         case 71:
            typeId = 17420;
            spriteIndex = 1;
            break;
         case 10:
            typeId = 1030;
            spriteIndex = -1;
            break;
         case 11:
            typeId = 1025;
            spriteIndex = -1;
            break;
         case 12:
            typeId = 1026;
            spriteIndex = -1;
            break;
         case 13:
            typeId = 1027;
            spriteIndex = 2;
            break;
         case 14:
            typeId = 1028;
            spriteIndex = 2;
            break;
         case 15:
            typeId = 14;
            spriteIndex = 1;
            break;
         case 23:
            typeId = 1053;
            spriteIndex = 4;
            break;
         case 24:
            typeId = 1042;
            spriteIndex = 4;
            break;
         case 40:
            typeId = 1044;
            spriteIndex = 5;
            break;
         case 41:
            typeId = 1045;
            spriteIndex = 5;
            break;
         case 65:
            typeId = 1046;
            spriteIndex = 5;
            break;
         case 67:
            typeId = 1040;
            spriteIndex = 7;
            break;
         case 68:
            typeId = 1054;
            spriteIndex = 9;
            break;
         case 69:
            typeId = 31;
            spriteIndex = 10;
            break;
         case 72:
            typeId = 19211;
            spriteIndex = 11;
            break;
         case 100:
            typeId = 1124;
            spriteIndex = -1;
            break;
         default:
            break;
         }

         // Kinds without a mapping keep typeId -1 and create nothing. Several kinds share a type
         // and differ only in sprite slot.
         if(typeId >= 0) {
            new GameObject(typeId, spriteIndex, x, y, params);
         }
      }

      registering = false;
      // Rebuilding the checkpoint's level re-applies the removal list and the saved object states.
      // Stationary crumbling type-31 platforms go back to their whole pose.
      if(checkpointLevel == selectedLevel) {
         for(int i = 0; i < checkpointRemovedCount; i++) {
            removedIds[i] = checkpointRemovedIds[i];
         }

         removedCount = checkpointRemovedCount;

         for(int i = 0; i < roomTotal; i++) {
            for(int j = 0; j < roomListCounts[i]; j++) {
               GameObject object = roomLists[i][j];

               for(int k = 0; k < savedObjectCount; k++) {
                  if(savedObjects[k][0] == object.slot) {
                     object.loadState(savedObjects[k]);
                     if(object.type == 31 && object.crumbles && !object.isMoving) {
                        object.flags &= ~0x800000;
                        object.state = 0;
                        object.sequence = object.isWide ? 2 : 0;
                     }
                  }
               }
            }
         }

         stepCounter = savedTick;
      }

      // The event saved with the checkpoint is replayed with value 1, restoring for example a
      // camera lock.
      if(checkpointEvent != 0) {
         applyEvent(checkpointEvent, 1);
      }

      // Active rooms are computed for the new camera position before the first tick.
      updateRooms();
      System.gc();
   }

   static void releaseSprites() {
      if(spriteSet != null) {
         // Slots 0 and 1 are kept; only the per-level slots are freed.
         for(int i = 2; i < 12; i++) {
            spriteSet[i] = null;
         }
      }
   }

   static void drawTile(Graphics g, int index, int x, int y) {
      if(index >= 0 && index < mapArea) {
         int tile;
         // A tile value of 255 or a tile without an image draws nothing. Indices outside the map
         // are ignored.
         if((tile = tileMap[index] & 0xff) >= 0 && tile != 255 && tileImages[tile] != null) {
            g.drawImage(tileImages[tile], x, y, Graphics.TOP | Graphics.LEFT);
         }

         return;
      }
   }

   static int larger(int a, int b) {
      return Math.max(a, b);
   }

   static void setFocusItem(int index) {
      focusItem = index;
      // Setting the low 16 bits makes the next frame clear the top strip and redraw the focus
      // text.
      hudFlags |= 0xffff;
   }

   private static void resetFlags(int flags) {
      // Bit 1 clears the checkpoint and objects, bit 2 resets the counters and rebuilds the room,
      // and bit 4 resumes play. Flags 255 keep the penalty count.
      if((flags & 1) != 0) {
         clearCheckpoint();
         clearObjects();
      }

      if((flags & 2) != 0) {
         deaths = 0;
         shots = 0;
         kills = 0;
         coins = 0;
         hits = 0;
         bonus = 0;
         hero.data[15] = 0;
         GameObject.resetDone = false;
         if(flags != 255) {
            penalty = 0;
         }

         buildRoom();
      }

      if((flags & 4) != 0) {
         setKeyIgnore(0);
         lastCamX = -1;
         lastCamY = -1;
         needsRedraw = true;
         screenState = 16;
      }
   }

   private static void releaseLevel() {
      // The map, scripts and level strings are dropped. The checkpoint survives only when it
      // belongs to the level still selected.
      if(cameraObject != null) {
         cameraObject.posX = 0;
         cameraObject.posY = 0;
      }

      camOffsetX = 0;
      camOffsetY = 0;
      tileIds = null;
      tileMap = null;
      tileImages = null;
      levelScriptBytes = null;
      levelScript = null;
      stringOffsets[3] = null;
      stringBytes[3] = null;
      System.gc();
      currentLevel = -1;
      if(checkpointLevel != selectedLevel) {
         clearCheckpoint();
      }

      System.gc();
      clearObjects();
   }

   private static void clearObjects() {
      // The object lists are emptied and their counts reset. The HUD, camera and cutscene state go
      // back to the values a fresh level expects.
      levelObjectIndex = 0;
      secondaryCount = 0;
      if(roomLists != null) {
         for(int i = 0; i < roomTotal; i++) {
            for(int j = 0; j < roomListCounts[i]; j++) {
               roomLists[i][j] = null;
            }

            roomListCounts[i] = 0;
         }
      }

      if(terminalObjects != null) {
         for(int i = 0; i < 6; i++) {
            terminalObjects[i] = null;
         }
      }

      terminalCount = 0;
      if(gateObjects != null) {
         for(int i = 0; i < 6; i++) {
            gateObjects[i] = null;
         }
      }

      gateCount = 0;
      if(decorationObjects != null) {
         for(int i = 0; i < 10; i++) {
            decorationObjects[i] = null;
         }
      }

      decorationCount = 0;
      if(poolObjects != null) {
         for(int i = 0; i < poolObjects.length; i++) {
            poolObjects[i] = null;
         }
      }

      pooledCount = 0;
      pooledFree = 0;
      if(enemyPool != null) {
         for(int i = 0; i < 10; i++) {
            enemyPool[i] = null;
         }
      }

      if(roomObjects != null) {
         for(int i = 0; i < 20; i++) {
            roomObjects[i] = null;
         }

         roomTotal = 0;
      }

      if(roomLists != null) {
         for(int i = 0; i < 20; i++) {
            for(int j = 0; j < 20; j++) {
               roomLists[i][j] = null;
            }
         }

         for(int i = 0; i < 20; i++) {
            roomListCounts[i] = 0;
         }

         activeRoomCount = 0;
      }

      endState = 0;
      cameraLockTimer = -1;
      lockBarsStep = 0;
      lockBarsState = 0;
      hudFlags = -1;
      lastCamX = -1;
      lastCamY = -1;
      lastCamTileX = -1;
      lastCamTileY = -1;
      inCutscene = false;
      captionId = -1;
      focusItem = -1;
      cameraLock = false;
      lockTrigger = null;
      System.gc();
   }

   private static void clearCheckpoint() {
      // startX and startY of -1 tell buildRoom to use the script's start position.
      startX = -1;
      startY = -1;
      startFacing = false;
      checkpointEvent = 0;
      savedObjects = null;
      removedCount = 0;
      savedObjectCount = 0;
      checkpointRemovedCount = 0;
      checkpointStats[0] = 0;
   }

   /**
    * Records the restart state. x and y are in pixels and are stored in fixed point. Up to 80
    * object snapshots are taken, skipping the hero, types 1042 and 1053, and type-19211 objects
    * outside states 2 and 3. The current removal list is copied so buildRoom can replay it.
    */
   static void saveCheckpoint(int x, int y, boolean facing, int event) {
      startX = x << 8;
      startY = y << 8;
      startFacing = facing;
      checkpointEvent = event;
      // Slot 0 marks the checkpoint as valid. finishPuzzle restores the hero's health from slot 7.
      checkpointStats[0] = 1;
      checkpointStats[1] = hero.data[5];
      checkpointStats[2] = hero.data[15];
      checkpointStats[3] = hero.data[13];
      checkpointStats[4] = hero.data[14];
      checkpointStats[7] = hero.health;
      checkpointStats[9] = shots;
      checkpointStats[10] = kills;
      checkpointLevel = selectedLevel;
      savedObjectCount = 0;
      savedObjects = new int[80][];
      System.gc();

      for(int i = 0; i < roomTotal; i++) {
         for(int j = 0; j < roomListCounts[i]; j++) {
            GameObject object;
            if(((object = roomLists[i][j]).type == 19211 && (object.state == 3 || object.state == 2) || object.type != 19211) && object.type != 18954
                  && object.type != 1042 && object.type != 1053) {
               savedObjects[savedObjectCount] = object.saveState();
               savedObjectCount++;
            }
         }
      }

      for(int i = 0; i < removedCount; i++) {
         checkpointRemovedIds[i] = removedIds[i];
      }

      checkpointRemovedCount = removedCount;
      savedTick = stepCounter;
   }

   static void updateObjects() {
      // stepCounter advances once per frame, and buildRoom restores it from a checkpoint.
      objectsChanged = false;
      stepCounter++;
      if(inCutscene) {
         updateCutscene();
      }

      // Pooled objects tick first, whatever room they are in, and only while alive.
      for(int i = 0; i < pooledCount; i++) {
         if(poolObjects[i].alive) {
            poolObjects[i].tick();
         }
      }

      for(int i = 0; i < activeRoomCount; i++) {
         byte room = activeRooms[i];

         for(int j = 0; j < roomListCounts[room]; j++) {
            GameObject object;
            // Objects skip their tick when marked removed, when they are the hero during a
            // cutscene, or when they have type 1030. The rest tick when they carry flag 0x40000000
            // or view flag 1.
            if(((object = roomLists[room][j]).flags & 0x80000) == 0 && (!inCutscene || object.type != 18954) && object.type != 1030
                  && ((object.flags & 0x40000000) != 0 || object.hasViewFlag(1))) {
               object.tick();
            }
         }
      }

      // Marked objects are compacted out after all ticks, so removal during a tick does not shift
      // the lists being walked. Example: A, B marked, C becomes A, C with count 2.
      if(objectsChanged) {
         for(int i = 0; i < activeRoomCount; i++) {
            byte room = activeRooms[i];
            int kept = 0;

            for(int j = 0; j < roomListCounts[room]; j++) {
               if((roomLists[room][j].flags & 0x80000) != 0) {
                  roomLists[room][j].alive = false;
                  roomLists[room][j] = null;
               } else {
                  if(kept != j) {
                     roomLists[room][kept] = roomLists[room][j];
                     roomLists[room][j] = null;
                  }

                  kept++;
               }
            }

            roomListCounts[room] = (byte)kept;
         }
      }
   }

   static void updateCamera() {
      if(cameraLock) {
         // While locked, the camera moves 2048 (8 pixels) per frame toward the target and snaps
         // once it is within 8 pixels.
         if(abs(camOffsetX + targetX) > 2048) {
            if(camOffsetX < -targetX) {
               camOffsetX += 2048;
            } else {
               camOffsetX -= 2048;
            }
         } else {
            camOffsetX = -targetX;
         }

         if(abs(camOffsetY + targetY) > 2048) {
            if(camOffsetY < -targetY) {
               camOffsetY += 2048;
               return;
            }

            camOffsetY -= 2048;
            return;
         }

         camOffsetY = -targetY;
         return;
      }

      if(inCutscene) {
         return;
      }

      GameObject player;
      // Without a hero there is nothing to follow, so the screen is popped.
      if((player = hero) == null) {
         popScreen();
         return;
      }

      int x;
      int offset;
      if(GameObject.enemyBehind != null && GameObject.enemyAhead != null) {
         x = -player.posX;
         offset = 23808;
      } else if(player.state != 6 && player.state != 11) {
         x = -player.posX;
         // The hero sits 62 or 124 pixels from the left edge depending on facing flag 1. Between
         // two enemies or in states 6 and 11 it is centred at 93.
         offset = (player.flags & 1) == 0 ? 15872 : 31744;
      } else {
         x = -player.posX;
         offset = 23808;
      }

      camOffsetX = x + offset;
      camOffsetY = -player.posY + 26624;
      if(!cameraLock && hero.health <= 0) {
         camOffsetX = -player.posX + 23808;
      }

      if(hero.state != 9 && hero.state != 4 && hero.state != 8) {
         if((keysHeld & 0x1010) != 0) {
            leftHold++;
         } else {
            leftHold = 0;
         }

         if((keysHeld & 0x2040) != 0) {
            rightHold++;
         } else {
            rightHold = 0;
         }

         if((keysHeld & 0x404) != 0) {
            upHold++;
         } else {
            upHold = 0;
         }

         // Held direction keys shift the view up to 48 pixels sideways and 16 up, easing in over 6
         // frames. After 3 frames held, the shift is 6144, which is 24 pixels.
         camOffsetX = (camOffsetX += leftHold < 6 ? 12288 * leftHold / 6 : 12288) - (rightHold < 6 ? 12288 * rightHold / 6 : 12288);
         camOffsetY += upHold < 6 ? 4096 * upHold / 6 : 4096;
      }
   }

   static int tileAt(int x, int y) {
      // Returns -1 outside the map and 8 for a blocked tile. Otherwise it gives 0 for tiles
      // without an image id and the stage table's type for the rest.
      if(x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
         int index = x + y * mapWidth;
         if((collisionBits[index / 8] >> 7 - index % 8 & 1) == 1) {
            return 8;
         }

         short tile;
         if((tile = tileIds[tileMap[x + y * mapWidth] & 0xff]) < 0) {
            return 0;
         }

         return tileTypes[tile];
      }

      return -1;
   }

   // archive layout: entry count, a table of 32-bit offsets, then the entries
   private static boolean loadResources(String path) {
      try {
         resourceStream = new DataInputStream("".getClass().getResourceAsStream(path));
         resourceCount = resourceStream.read() & 0xff;
         resourceCount += (resourceStream.read() & 0xff) << 8;
         resourceOffsets = new int[resourceCount];

         for(int i = 0; i < resourceCount; i++) {
            resourceOffsets[i] = resourceStream.read() & 0xff;
            resourceOffsets[i] += (resourceStream.read() & 0xff) << 8;
            resourceOffsets[i] += (resourceStream.read() & 0xff) << 16;
            resourceOffsets[i] += (resourceStream.read() & 0xff) << 24;
         }

         resourceData = new byte[resourceCount][];

         // Each entry's size is the gap to the next offset, so the last offset only marks the end
         // and its slot stays null.
         for(int i = 0; i < resourceCount - 1; i++) {
            int size;
            if((size = resourceOffsets[i + 1] - resourceOffsets[i]) > 0) {
               resourceData[i] = new byte[size];
               resourceStream.readFully(resourceData[i]);
            }
         }

         resourceStream.close();
         resourceStream = null;
         System.gc();
      } catch (Exception e) {}

      return true;
   }

   private static void clearResourceData() {
      resourceOffsets = null;
      resourceData = null;
      resourceCount = 0;
      System.gc();
   }

   final void advanceLoadProgress() {
      // Negative progress means no loading screen is up, so no repaint is forced.
      if(loadProgress >= 0) {
         loadProgress++;
         this.repaintNow();
      }
   }

   /**
    * The bar grows from the centre. With loadProgress 5 of 20, half is 16, so it is 32 pixels wide.
    */
   private static void drawProgress(int total) {
      drawLoadingText();
      int half = 64 * loadProgress / total;
      screenGraphics.setColor(15003129);
      screenGraphics.fillRect(64 - half, 149, half << 1, 6);
      screenGraphics.setColor(5996927);
      screenGraphics.drawRect(64 - half - 1, 148, (half << 1) + 1, 7);
   }

   private static void drawLoadingText() {
      String text = getString(2, 44);
      // The text gets 0 to 3 dots, cycling with the load progress. Centring uses the width
      // measured before the dots are added.
      int dots = loadProgress % 4;
      menuSprite.measureText(text);

      while(dots-- > 0) {
         text = text + ".";
      }

      menuSprite.drawText(screenGraphics, text, 128 - Sprite.textWidth >> 1, 147, Graphics.BOTTOM | Graphics.LEFT);
   }

   private static void startLevelLoad() {
      textLength = (statusText = getString(2, 20)).length();
      screenState = 15;
      redrawFlags = -1;
      // Each level maps to a stage, which picks the collision table and the tileset file.
      selectedStage = levelStageTable[selectedLevel];
      GameScreen.showHintDialog();
      screenFrame = 0;
      stopMusic();
   }

   private static short readShort(byte[] data, int offset) {
      // Little-endian and signed. Callers mask with 0xffff where they need an unsigned value.
      return (short)(data[offset++] & 0xff | (data[offset] & 0xff) << 8);
   }

   private static int readInt(byte[] data, int offset) {
      // Little-endian 32-bit read; the cutscene flag opcodes use it for their masks.
      return data[offset++] & 0xff | (data[offset++] & 0xff) << 8 | (data[offset++] & 0xff) << 16 | (data[offset] & 0xff) << 24;
   }

   static void openScreen(int id) {
      pushScreen();
      GameScreen.setMenuSelection(id, 1);
      redrawFlags = -1;
   }

   static String menuLabel(int id) {
      // Labels 12 and 14 show string id or id + 1 depending on the setting. 16 shows string 22
      // until 6 levels are counted, then id + difficulty. 2 shows string 2 or 3 depending on
      // unlocked levels.
      if(id == 12) {
         return getString(1, musicOn ? id : id + 1);
      } else if(id == 23) {
         return getString(1, id);
      } else if(id == 14) {
         return getString(1, hintsEnabled ? id : id + 1);
      } else if(id == 16) {
         return unlockedCount < 6 ? getString(1, 22) : getString(1, id + difficulty);
      } else {
         return id == 2 ? getString(1, unlockedLevels < 2 ? 2 : 3) : getString(1, id);
      }
   }

   static void drawMenuBar(int item, int y, int width, boolean selected) {
      if(selected) {
         screenGraphics.setColor(16711680);
      } else {
         screenGraphics.setColor(5843207);
      }

      screenGraphics.fillRect(0, y, width, 7);
      screenGraphics.setColor(0);
      // The bar is framed by two lines above and two below, starting 2 pixels above y and ending 8
      // below.
      screenGraphics.drawLine(0, y - 2, 127, y - 2);
      screenGraphics.drawLine(0, y + 12 - 4, 127, y + 12 - 4);
      screenGraphics.setColor(15909932);
      screenGraphics.drawLine(0, y - 1, 127, y - 1);
      screenGraphics.drawLine(0, y + 12 - 5, 127, y + 12 - 5);
   }

   // advances through the secret key sequence; true once it has been entered completely
   static boolean checkKonami() {
      // A wrong key restarts the sequence, and frames with no new key leave it where it is.
      // redrawFlags bit 4 is set on completion.
      if((keyEdge & cheatKeys[cheatKeyIndex]) != 0) {
         if(++cheatKeyIndex == cheatKeys.length) {
            redrawFlags |= 4;
            cheatKeyIndex = 0;
            return true;
         }
      } else if(keyEdge != 0) {
         cheatKeyIndex = 0;
      }

      return false;
   }

   static void toggleAllLevels() {
      // Turning it off drops back to one level and marks the save as a first run. Turning it on
      // opens all 6 levels and sets the unlock count to 19.
      if(allLevelsUnlocked) {
         allLevelsUnlocked = false;
         unlockedLevels = 1;
         unlockedCount = 1;
         firstRun = true;
         saveFlag = true;
      } else {
         allLevelsUnlocked = true;
         unlockedLevels = 6;
         unlockedCount = 19;
      }

      updateContinueItem();
      saveOrLoad(true);
      System.gc();
   }

   static void resetSave() {
      hintsEnabled = true;
      unlockedLevels = 1;
      unlockedCount = 1;
      selectedLevel = 0;
      difficulty = 0;

      for(int i = 0; i < 6; i++) {
         bestScores[i] = 0;
      }

      for(int i = 0; i < 6; i++) {
         bestRanks[i] = 0;
      }

      updateContinueItem();

      try {
         // The record store is deleted first. Unless both first-run flags are set, a fresh record
         // is then written from the reset values.
         RecordStore.deleteRecordStore("MUM3");
      } catch (Exception e) {}

      if(!firstRun || !saveFlag) {
         saveOrLoad(true);
         System.gc();
      }
   }

   static void updateContinueItem() {
      // Bit 0x20000 is set on menu 0's entry 1 while only one level is unlocked, and cleared
      // otherwise.
      if(unlockedLevels <= 1) {
         menuIndexTable[0][1] |= 0x20000;
         return;
      }

      menuIndexTable[0][1] &= ~0x20000;
   }

   private static void drawMenuBackground() {
      frameGraphics.setClip(0, 0, 128, 160);
      screenGraphics.setClip(0, 0, 128, 160);
      screenGraphics.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      // Frames 0 and 1 of the menu sheet are drawn at the top and bottom edges, and the items
      // start at y 97.
      menuAssetSprite.drawFrame(screenGraphics, 0, 64, 2, 0, 0, 0);
      menuAssetSprite.drawFrame(screenGraphics, 1, 64, 149, 0, 0, 0);
      GameScreen.drawMenuItems(screenGraphics, 97);
   }

   private static void ensureMenuSprites(boolean skipLoad) {
      // It loads only when either menu sprite is missing. Per-level sprites are freed first. With
      // skipLoad it only frees them, as the results screen does before the next level loads.
      if(menuAssetSprite == null || backSprite == null) {
         if(spriteSet != null) {
            releaseSprites();
         }

         if(!skipLoad) {
            loadResources("/s5");
            (menuAssetSprite = new Sprite()).load(resourceData[1], 0, 1, false);
            (backSprite = new Sprite()).load(resourceData[3], 0, 1, false);
            clearResourceData();
            frameGraphics.setClip(0, 0, 128, 160);
            frameGraphics.setColor(0);
            frameGraphics.fillRect(0, 0, 128, 160);
            if(loadBars == null) {
               loadBars = new int[10];
            }

            for(int i = 0; i < 10; i++) {
               loadBars[i] = 0;
            }
         }
      }
   }

   private static void updateLevelSelect() {
      if(++screenFrame == 1) {
         drawMenuBackground();

         for(int i = 0; i <= 6; i++) {
            // Items for levels beyond the unlocked count get bit 0x10000.
            if(unlockedLevels < i) {
               menuItems[i] |= 0x10000;
            }
         }
      }

      if(selectedLevel < 0) {
         selectedLevel = 0;
      }

      if(selectedLevel > unlockedLevels - 1) {
         selectedLevel = unlockedLevels - 1;
      }

      // The confirm key picks the level from subState - 1, clears the checkpoint, keeps this
      // screen on the stack and starts loading.
      if((keyEdge & 0x14020) != 0 && unlockedLevels > subState - 1) {
         selectedLevel = subState - 1;
         pushScreen();
         checkpointLevel = -1;
         startLevelLoad();
         return;
      }

      drawTitle(0, -1, 44, 45, false);
      if(screenFrame == 1) {
         screenGraphics.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      }

      GameScreen.drawMenuItems(screenGraphics, 73);
      GameScreen.handleMenuInput();
      // Key codes -7 and -8 go back, with keys ignored for two frames so the press does not act on
      // the previous menu.
      if((keyEdge & 0x28000) != 0) {
         popScreen();
         screenFrame = 0;
         setKeyIgnore(2);
         redrawFlags = -1;
         return;
      }
   }

   static void drawFooter(Graphics g, int rightLabel, int leftLabel) {
      g.setClip(0, 0, 128, 160);
      // Label id 51 means no label on that side.
      if(rightLabel != 51) {
         menuSprite.drawText(g, getString(1, rightLabel), 126, 159, Graphics.BOTTOM | Graphics.RIGHT);
      }

      if(leftLabel != 51) {
         menuSprite.drawText(g, getString(1, leftLabel), 2, 159, Graphics.BOTTOM | Graphics.LEFT);
      }
   }

   static void drawTitle(int title, int subtitle, int rightLabel, int leftLabel, boolean unused) {
      // The subtitle is replaced by -1, and getString returns "" for a negative index. Labels come
      // from bank 2.
      drawTitleBar(title, -1, rightLabel, leftLabel, 2);
   }

   private static void drawTitleBar(int title, int subtitle, int rightLabel, int leftLabel, int bank) {
      // Draws into the buffer only on a screen's first frame; later frames only blit it.
      if(screenFrame == 1) {
         frameGraphics.setClip(0, 0, 128, 160);
         frameGraphics.setColor(0);
         frameGraphics.fillRect(0, 0, 128, 160);
         buttonSprite.setPalette(1);
         buttonSprite.drawText(frameGraphics, getString(bank, title), 64, 12, Graphics.HCENTER | Graphics.VCENTER);
         menuSprite.drawText(frameGraphics, getString(bank, subtitle), 62, 27, Graphics.TOP | Graphics.HCENTER);
         drawFooter(frameGraphics, rightLabel, leftLabel);
      }
   }

   static void pushScreen() {
      // Pushing a screen also switches to track 7. The stack has 11 slots and the new screen
      // starts with sub-state 1 and no selection.
      playMusic(7);
      stackTop++;
      screenStack[stackTop] = screenState;
      menuIdStack[stackTop] = menuId;
      subStateStack[stackTop] = subState;
      subState = 1;
      menuSelection = -1;
      screenFrame = 0;
   }

   static void popScreen() {
      // With the stack empty, popping returns to play (16).
      if(stackTop == -1) {
         screenState = 16;
         return;
      }

      if((screenState = screenStack[stackTop]) == 6 && playedGame) {
         playMusic(0);
         playedGame = false;
      }

      GameScreen.setMenuSelection(menuIdStack[stackTop], subStateStack[stackTop]);
      stackTop--;
      screenFrame = 0;
   }

   static void enterPuzzle(int unused) {
      // The hero's position is converted from fixed point to pixels. saveCheckpoint shifts it
      // back, so a failed puzzle restarts the player at the puzzle.
      saveCheckpoint(hero.posX >> 8, hero.posY >> 8, (hero.flags & 1) != 0, checkpointEvent);
      System.gc();
      screenState = 28;
      screenFrame = 0;
   }

   private static void finishPuzzle(boolean solved) {
      clearPuzzleSprites();
      // Health comes back from the checkpoint. A failure sets it to 0. A success updates the
      // puzzle object and fires event 251 with its data[2] when that value is from 0 to 99.
      hero.health = checkpointStats[7];
      if(!solved) {
         hero.health = 0;
      } else {
         puzzleObject.data[5] = -2;
         puzzleObject.setSequence(7);
         puzzleObject.state = 0;
         if(puzzleObject.data[2] < 100 && puzzleObject.data[2] >= 0) {
            applyEvent(251, puzzleObject.data[2]);
         }
      }

      lastCamX = -1;
      lastCamY = -1;
      needsRedraw = true;
      screenState = 16;
   }

   private static void drawPuzzleBackground() {
      drawSprite(frameGraphics, pieceSprite, 25, 64, 80);
   }

   private static void clearPuzzle() {
      puzzleStart = 0L;
      boardTiles = null;
      boardVisited = null;
      pathMoves = null;
      puzzleSolved = false;
   }

   /**
    * Builds a puzzle board whose size comes from the boardSizes pairs indexed by
    * puzzleObject.data[0]. Size 2 reads entries 4 and 5, giving 6 by 4. The board is centred on a
    * 6 by 4 area of 13-pixel cells: boardX = 24 + (6 - w) * 6, so a 4-wide board starts at 36.
    */
   private static void initPuzzle() {
      int size = puzzleObject.data[0];
      boardW = boardSizes[size << 1];
      boardH = boardSizes[(size << 1) + 1];
      // Caps the path search depth, for example (6 - 1) * 4 = 20 on a 6 by 4 board.
      pathMax = boardW >= boardH ? (boardW - 1) * boardH : boardW * (boardH - 1);
      boardX = 24 + (6 - boardW) * 6;
      boardY = 53 + (4 - boardH) * 6;
      boardTiles = new byte[boardW * boardH];
      boardVisited = new boolean[boardW * boardH];
      pathMoves = new byte[pathMax + 1];

      for(int row = 0; row < boardH; row++) {
         for(int col = 0; col < boardW; col++) {
            // Every cell starts as a random piece with two different openings. If both draws
            // match, the second moves to the next bit.
            int first = randomInt(0, 4);
            int second = randomInt(0, 4);
            if(first == second) {
               second = (second + 1) % 4;
            }

            boardTiles[row * boardW + col] = (byte)(1 << first | 1 << second);
         }
      }

      pathLength = 0;
      // The path starts and ends with move 1, so the first cell opens on side 4 and the last cell
      // on side 1, matching the walk that checks for a solution.
      pathMoves[pathLength++] = 1;
      pathDfs(0, 0, pathLength, boardW - 1, boardH - 1);
      pathMoves[pathLength++] = 1;
      int col = 0;
      int row = 0;

      // lay a guaranteed solution along the generated path
      for(int i = 1; i < pathLength; i++) {
         // Each path cell joins the side it entered from (the previous move turned by 2) with the
         // side of its own move.
         int bits = rotateBits(pathMoves[i - 1], 2) | pathMoves[i];
         boardTiles[row * boardW + col] = (byte)bits;
         if(pathMoves[i] == 2) {
            col--;
         } else if(pathMoves[i] == 8) {
            col++;
         } else if(pathMoves[i] == 4) {
            row--;
         } else if(pathMoves[i] == 1) {
            row++;
         }
      }

      clearVisited();

      for(int i = 0; i < boardH * boardW; i++) {
         // Every cell is then turned a random number of steps, which scrambles the solution and
         // keeps it reachable by rotations.
         boardTiles[i] = rotateBits(boardTiles[i], randomInt(0, 4));
      }

      pieceSprite = new GameObject();
      cursorSprite = new GameObject();
      startSprite = new GameObject();
      endSprite = new GameObject();
      pieceSprite.sheet = boardSprite;
      cursorSprite.sheet = pieceSprite.sheet;
      startSprite.sheet = cursorSprite.sheet;
      endSprite.sheet = cursorSprite.sheet;
      cursorRow = 0;
      cursorCol = 0;
      prevRow = 0;
      prevCol = 0;
      clearVisited();
      // The initial walks mark the cells already connected to each end, so the first draw
      // highlights them.
      searchPath(boardW - 1, boardH - 1, 1, 0, 0, 4);
      searchPath(0, 0, 4, boardW - 1, boardH - 1, 1);
      puzzleState = 0;
      redrawAll = true;
   }

   private static void clearPuzzleSprites() {
      boardSprite = null;
      pieceSprite = null;
      cursorSprite = null;
      startSprite = null;
      endSprite = null;
      System.gc();
   }

   private static void pausePuzzle() {
      // At the result menu only the music is stopped; no pause menu is pushed.
      if(puzzleState != 4) {
         pushScreen();
         returnScreen = screenState;
         screenState = 17;
         GameScreen.setMenuSelection(6, 1);
      }

      stopMusic();
      redrawFlags = -1;
   }

   private static void saveOrLoad(boolean save) {
      RecordStore store = null;

      try {
         // Only the first record is used. Saving replaces it or adds it when the store is empty.
         RecordEnumeration records = (store = RecordStore.openRecordStore("MUM3", true)).enumerateRecords(null, null, false);
         if(save) {
            // Layout: 8 single bytes (flags, level counts and difficulty), 6 little-endian ints of
            // best scores and 6 rank bytes, 38 in all.
            byte[] data = new byte[38];
            int pos = 0;
            data[pos++] = musicOn ? (byte)1 : (byte)0;
            data[pos++] = hintsEnabled ? (byte)1 : (byte)0;
            data[pos++] = firstRun ? (byte)1 : (byte)0;
            data[pos++] = saveFlag ? (byte)1 : (byte)0;
            data[pos++] = (byte)unlockedLevels;
            data[pos++] = (byte)selectedLevel;
            data[pos++] = (byte)unlockedCount;
            data[pos++] = (byte)difficulty;

            for(int i = 0; i < 6; i++) {
               int score = bestScores[i];
               data[pos++] = (byte)score;
               data[pos++] = (byte)(score >>> 8);
               data[pos++] = (byte)(score >>> 16);
               data[pos++] = (byte)(score >>> 24);
            }

            for(int i = 0; i < 6; i++) {
               data[pos++] = bestRanks[i];
            }

            if(records.hasNextElement()) {
               store.setRecord(records.nextRecordId(), data, 0, data.length);
            } else {
               store.addRecord(data, 0, data.length);
            }
         } else {
            byte[] record;
            // A record of any other length is ignored, which leaves the defaults in place.
            if(records.hasNextElement() && (record = store.getRecord(records.nextRecordId())).length == 38) {
               int pos = 0;
               musicOn = record[pos++] != 0;
               hintsEnabled = record[pos++] != 0;
               firstRun = record[pos++] != 0;
               saveFlag = record[pos++] != 0;
               unlockedLevels = record[pos++] & 0xff;
               selectedLevel = record[pos++] & 0xff;
               unlockedCount = record[pos++] & 0xff;
               difficulty = record[pos++] & 0xff;

               for(int i = 0; i < 6; i++) {
                  bestScores[i] = readInt(record, pos);
                  pos += 4;
               }

               for(int i = 0; i < 6; i++) {
                  bestRanks[i] = record[pos++];
               }
            }
         }

         records.destroy();
      } catch (Exception e) {}

      // The store is closed in a separate try, so it is closed even after a failed read or write.
      try {
         if(store != null) {
            store.closeRecordStore();
         }
      } catch (Exception e) {}

      System.gc();
   }

   static void releaseMedia() {
      stopMusic();
      System.gc();
   }

   public static void saveMusicState() {
      // Only a track that is actually playing is remembered for showNotify.
      if(players != null && currentTrack >= 0 && players[currentTrack] != null && players[currentTrack].getState() == Player.STARTED) {
         pendingTrack = currentTrack;
      }
   }

   private static void loadSoundData() {
      loadResources("/s");

      try {
         if(musicData == null) {
            musicData = new byte[8][];
         }

         if(players == null) {
            players = new Player[8];
         }

         for(int i = 0; i < 8; i++) {
            // Slots that are already filled are kept, so calling this again on a level load does
            // not replace them.
            if(musicData[i] == null) {
               musicData[i] = resourceData[i];
            }
         }
      } catch (Exception e) {}

      clearResourceData();
   }

   /**
    * Does nothing when music is off, while track 0 is playing, or when the requested track is
    * already playing. Otherwise all players are closed and a fresh MIDI player is built from the
    * stored bytes.
    */
   static void playMusic(int track) {
      try {
         if(!musicOn || track < 0) {
            return;
         }

         if(players != null && players[0] != null && currentTrack == 0 && players[0].getState() == Player.STARTED) {
            return;
         }

         if(currentTrack != -1 && players[currentTrack] != null && currentTrack == track && players[currentTrack].getState() == Player.STARTED) {
            return;
         }

         stopMusic();
         ByteArrayInputStream stream;
         (stream = new ByteArrayInputStream(musicData[track])).reset();
         players[track] = Manager.createPlayer(stream, "audio/midi");
         players[track].realize();
         players[track].prefetch();
         players[track].start();
         currentTrack = track;
      } catch (Exception e) {}
   }

   static void stopMusic() {
      if(players != null) {
         // Every player is stopped if running and then closed and dropped. playMusic builds a new
         // one each time.
         for(int i = 0; i < 8; i++) {
            if(players[i] != null) {
               try {
                  if(players[i].getState() == Player.STARTED) {
                     players[i].stop();
                  }

                  players[i].close();
                  players[i] = null;
               } catch (MediaException e) {}
            }
         }
      }
   }

   private static void loadStringBank(int bank, int textEntry, int offsetEntry) {
      stringBytes[bank] = resourceData[textEntry];
      // The offset entry holds a count short followed by that many string end offsets, and it is
      // freed once copied.
      short count = readShort(resourceData[offsetEntry], 0);
      stringOffsets[bank] = new short[count];

      for(int i = 0; i < count; i++) {
         stringOffsets[bank][i] = readShort(resourceData[offsetEntry], i + 1 << 1);
      }

      resourceData[offsetEntry] = null;
   }

   static String getString(int bank, int index) {
      if(bank >= 0 && bank < 5 && stringBytes[bank] != null) {
         if(index >= 0 && index < stringOffsets[bank].length) {
            // String i runs from the end of string i - 1 to its own end minus one byte. With
            // offsets 5 and 12, string 1 starts at 5 and is 6 bytes long.
            int start = index == 0 ? 0 : stringOffsets[bank][index - 1] & 0xffff;
            int length;
            if((length = (stringOffsets[bank][index] & 0xffff) - start - 1) == 0) {
               return "";
            }

            String text = null;

            // A decoding failure returns null rather than "".
            try {
               text = new String(stringBytes[bank], start, length, "UTF-8");
            } catch (Exception e) {}

            return text;
         }

         return "";
      }

      return "";
   }

   static void startCutscene(int index) {
      // A new sequence opens over 19 frames, or 70 for the ending. A call while one is running
      // keeps the current count.
      if(!inCutscene) {
         inCutscene = true;
         cutsceneFrames = 19;
         if(index < 0) {
            cutsceneFrames = 70;
         }
      }

      // The ending uses no script. It freezes the hero (flag 0x20000000) and starts the cutscene
      // camera from the current view, rounded down to whole pixels.
      if(index < 0) {
         cutsceneIndex = -1;
         hero.flags |= 0x20000000;
         camX = cameraObject.posX & ~0xff;
         camY = cameraObject.posY & ~0xff;
         panTargetX = 0;
         panTargetY = 0;
         panSteps = 0;
         return;
      }

      cutsceneIndex = 0;
      // From byte 1 on, cutscenes are stored one after another, each as a length short followed by
      // that many bytes. Index 2 skips the first two.
      scriptPos = 1;
      scriptEnd = readShort(levelScriptBytes, scriptPos);

      while(cutsceneIndex < index) {
         cutsceneIndex++;
         scriptPos += 2 + scriptEnd;
         scriptEnd = readShort(levelScriptBytes, scriptPos);
      }

      scriptPos += 2;
      scriptEnd += scriptPos;
      scriptCursor = scriptPos;
      scriptOps = 0;
      scriptWait = 0;
      hero.flags |= 0x20000000;
      camX = cameraObject.posX & ~0xff;
      camY = cameraObject.posY & ~0xff;
      panTargetX = 0;
      panTargetY = 0;
      panSteps = 0;
      cutsceneActors = new GameObject[16];
      cutsceneRegs = new int[32];
      hudFlags = -1;
      // Cutscene 1 of level 0 runs two steps at once, ending at frame count 8, which is below the
      // 9-frame opening.
      if(index == 1 && currentLevel == 0) {
         cutsceneFrames = 9;
         updateCutscene();
         cutsceneFrames = 8;
         updateCutscene();
      }
   }

   static void endCutscene() {
      if(!inCutscene) {
         return;
      }

      // The hero regains control, and the objects whose type has bit 0x100 lose the freeze flag
      // 0x800000.
      inCutscene = false;
      captionId = -1;
      hero.flags |= 0x80000000;
      hero.flags &= 0xdfffffff;
      hero.flags &= ~0x800000;
      hero.state = 1;
      hero.setSequence(0);

      for(int i = 0; i < activeRoomCount; i++) {
         byte room = activeRooms[i];

         for(int j = 0; j < roomListCounts[room]; j++) {
            GameObject object;
            if(((object = roomLists[room][j]).type & 0x100) != 0) {
               object.flags &= ~0x800000;
            }
         }
      }

      // The hero takes actor 0's facing and a position 7 pixels (1792) above it, so a script can
      // leave the hero where it wants.
      if(cutsceneActors != null && cutsceneActors[0] != null) {
         if((cutsceneActors[0].flags & 1) != 0) {
            hero.flags |= 1;
         } else {
            hero.flags &= ~1;
         }

         hero.posX = cutsceneActors[0].posX;
         hero.posY = cutsceneActors[0].posY - 1792;
      }

      cutsceneActors = null;
      cutsceneRegs = null;
      setKeyIgnore(0);
   }

   /**
    * Runs one frame of the current sequence. When cutsceneIndex is -1, it counts down the ending and
    * then scores the level. Otherwise it steps the level's bytecode script. Frame counts of 9 or
    * more are still the opening transition, and the script does not run during them.
    */
   static void updateCutscene() {
      int holdFrames = cutsceneIndex == -1 ? 60 : 9;
      // On the hold frame the hero loses flag 0x80000000 and gains the freeze flag 0x800000.
      if(cutsceneFrames == holdFrames) {
         hero.flags &= 0x7fffffff;
         hero.flags |= 0x800000;
      }

      if(cutsceneIndex == -1) {
         if(cutsceneFrames <= 2) {
            if(inCutscene) {
               endCutscene();
            }

            playMusic(2);
            // The score is the level time in seconds taken as a penalty, plus 200 per kill, plus
            // 1000 per hero.data[15], minus 500 per penalty, floored at 0. Example: 120 s, 5
            // kills, stats 2, penalty 1 gives -120 + 1000 + 2000 - 500 = 2380.
            if((scoreValue = -(int)((elapsedTime = System.currentTimeMillis() - elapsedTime) / 1000L) + 200 * kills + 1000 * hero.data[15]
                  - 500 * penalty) < 0) {
               scoreValue = 0;
            }

            int rank;
            // With difficulty 1 the score is multiplied by 3/2. Ranks 1 to 4 begin at 3720, 6696,
            // 11160 and 13392, so 2380 gives rank 0.
            if((scoreValue = scoreValue * (difficulty + 2) / 2) * 100 / 25 < 14880) {
               rank = 0;
            } else if(scoreValue * 100 / 45 < 14880) {
               rank = 1;
            } else if(scoreValue * 100 / 75 < 14880) {
               rank = 2;
            } else if(scoreValue * 100 / 90 < 14880) {
               rank = 3;
            } else {
               rank = 4;
            }

            if(scoreValue > bestScores[selectedLevel]) {
               bestScores[selectedLevel] = scoreValue;
               bestRanks[selectedLevel] = (byte)rank;
            }

            // Finishing a level unlocks the next one, up to 6.
            if(unlockedLevels <= selectedLevel + 1) {
               unlockedLevels = selectedLevel + 2;
            }

            if(unlockedLevels > 6) {
               unlockedLevels = 6;
            }

            // Finishing level 5 raises the unlock count to 6 on difficulty 0 or 12 on difficulty
            // 1, setting difficultyUnlocked only when it grows.
            if(selectedLevel == 5) {
               difficultyUnlocked = false;
               if(difficulty == 0 && unlockedCount < 6) {
                  difficultyUnlocked = true;
                  unlockedCount = 6;
               } else if(difficulty == 1 && unlockedCount < 12) {
                  difficultyUnlocked = true;
                  unlockedCount = 12;
               }
            }

            saveOrLoad(true);
            screenState = 19;
            screenFrame = 0;
         }

         return;
      }

      if(cutsceneFrames >= 9) {
         return;
      }

      // The caption timer counts down only on frame 0 and clears the caption when it reaches 0.
      if(cutsceneFrames == 0 && captionTimer > 0 && --captionTimer == 0) {
         captionId = -1;
         redrawFlags |= 1;
      }

      if(scriptCursor == scriptEnd && scriptWait == 0) {
         endCutscene();
         camOffsetX = camX;
         camOffsetY = camY;
         cameraObject.posX = camX;
         cameraObject.posY = camY;
         return;
      }

      // Key 0x8000 runs the whole rest of the script at once, through recursive calls, until it
      // ends.
      if((keyEdge & 0x8000) != 0) {
         captionId = -1;
         setKeyIgnore(0);

         while(scriptCursor != scriptEnd || scriptWait != 0) {
            updateCutscene();
         }

         return;
      }

      // Action fast-forwards only until the script shows a new text item (captionId changes) or
      // ends. Camera state is copied every step, so the view lands where the script left it.
      if((keyEdge & 0x4020) != 0) {
         captionId = -1;
         setKeyIgnore(0);

         while((scriptCursor != scriptEnd || scriptWait != 0) && captionId == -1) {
            updateCutscene();
            camOffsetX = camX;
            camOffsetY = camY;
            cameraObject.posX = camX;
            cameraObject.posY = camY;
         }

         return;
      }

      if(panSteps > 0) {
         // Eases the camera toward the pan target. Each step covers 1/panSteps of the remaining
         // distance. With 4 steps from 0 to 400, the positions are 100, 200, 300 and 400.
         camX = ((panSteps - 1) * camX + panTargetX) / panSteps;
         camY = ((panSteps - 1) * camY + panTargetY) / panSteps;
         panSteps--;
      }

      for(int i = 0; i < 16; i++) {
         GameObject actor;
         if((actor = cutsceneActors[i]) != null && (actor.flags & 0x20000000) == 0) {
            // Actors with flag 0x8000000 restart their animation when it finishes, so they loop.
            if((actor.flags & 0x8000000) != 0 && actor.isSequenceDone()) {
               actor.reset();
               actor.subframe = 0;
               actor.frame = 0;
            }

            actor.advanceFrame();
         }
      }

      // Instructions run back to back in one frame until a wait, a blocked opcode 41, or the end
      // of the script.
      do {
         if(scriptWait > 0) {
            scriptWait--;
            return;
         }

         if(scriptCursor >= scriptEnd) {
            return;
         }

         int opStart = scriptCursor;
         byte op = levelScriptBytes[scriptCursor++];
         scriptOps++;
         switch(op) {
         // Opcode 11 pans to x, y + 22 in pixels over the given number of steps. 0 steps jumps
         // there at once.
         case 11: {
            short x = readShort(levelScriptBytes, scriptCursor);
            scriptCursor += 2;
            int y = readShort(levelScriptBytes, scriptCursor) + 22;
            scriptCursor += 2;
            int steps = levelScriptBytes[scriptCursor++] & 0xff;
            panTargetX = -(x << 8);
            panTargetY = -(y << 8);
            if(steps == 0) {
               camX = panTargetX;
               camY = panTargetY;
            }

            panSteps = steps;
            break;
         }
         // Opcode 21 creates an actor in a slot from a type, position and pose. One byte after the
         // slot is skipped, and type 0 also gets flag 0x4000000.
         case 21: {
            int slot = levelScriptBytes[scriptCursor++] & 0xff;
            scriptCursor++;
            int type = levelScriptBytes[scriptCursor++] & 0xff;
            short x = readShort(levelScriptBytes, scriptCursor);
            scriptCursor += 2;
            short y = readShort(levelScriptBytes, scriptCursor);
            scriptCursor += 2;
            int pose = levelScriptBytes[scriptCursor++] & 0xff;
            cutsceneActors[slot] = new GameObject(type, x, y, pose);
            if(type == 0) {
               cutsceneActors[slot].flags |= 0x4000000;
            }
            break;
         }
         case 22: {
            int slot = levelScriptBytes[scriptCursor++] & 0xff;
            cutsceneActors[slot] = null;
            break;
         }
         case 23: {
            int slot = levelScriptBytes[scriptCursor++] & 0xff;
            int mask = readInt(levelScriptBytes, scriptCursor);
            scriptCursor += 4;
            cutsceneActors[slot].flags |= mask;
            break;
         }
         case 24: {
            int slot = levelScriptBytes[scriptCursor++] & 0xff;
            int mask = readInt(levelScriptBytes, scriptCursor);
            scriptCursor += 4;
            cutsceneActors[slot].flags &= ~mask;
            break;
         }
         case 25: {
            int slot = levelScriptBytes[scriptCursor++] & 0xff;
            int pose;
            // 255 in either pose byte means "none". If both are none, the animation runs on;
            // otherwise the actor is held on that sequence and frame.
            if((pose = levelScriptBytes[scriptCursor++] & 0xff) == 255) {
               pose = -1;
            }

            int frame;
            if((frame = levelScriptBytes[scriptCursor++] & 0xff) == 255) {
               frame = -1;
            }

            if(pose < 0 && frame < 0) {
               cutsceneActors[slot].subframe = 0;
               break;
            }

            cutsceneActors[slot].sequence = pose;
            cutsceneActors[slot].frame = frame;
            cutsceneActors[slot].subframe = -1;
            break;
         }
         case 26: {
            int slot = levelScriptBytes[scriptCursor++] & 0xff;
            int pose = levelScriptBytes[scriptCursor++] & 0xff;
            cutsceneActors[slot].setSequence(pose);
            break;
         }
         // Opcode 27 picks the sequence by adding a register value, which opcode 46 sets.
         case 27: {
            int slot = levelScriptBytes[scriptCursor++] & 0xff;
            int pose = levelScriptBytes[scriptCursor++] & 0xff;
            int reg = levelScriptBytes[scriptCursor++] & 0xff;
            cutsceneActors[slot].setSequence(pose + cutsceneRegs[reg]);
            break;
         }
         case 29: {
            int slot = levelScriptBytes[scriptCursor++] & 0xff;
            cutsceneActors[slot].reset();
            break;
         }
         case 30: {
            int slot = levelScriptBytes[scriptCursor++] & 0xff;
            short x = readShort(levelScriptBytes, scriptCursor);
            scriptCursor += 2;
            short y = readShort(levelScriptBytes, scriptCursor);
            scriptCursor += 2;
            // Script coordinates are pixels and are converted to the 8-bit fixed point that
            // objects use.
            cutsceneActors[slot].posX = x << 8;
            cutsceneActors[slot].posY = y << 8;
            break;
         }
         case 33: {
            int slot = levelScriptBytes[scriptCursor++] & 0xff;
            int speed = levelScriptBytes[scriptCursor++] & 0xff;
            cutsceneActors[slot].substate = speed;
            break;
         }
         case 41: {
            int slot = levelScriptBytes[scriptCursor++] & 0xff;
            if(!cutsceneActors[slot].isSequenceDone()) {
               // wait on this instruction until the animation finishes
               scriptCursor = opStart;
               scriptOps--;
               return;
            }
            break;
         }
         case 42:
            // Opcode 42 waits that many frames. The wait is counted down at the top of the loop on
            // later frames.
            scriptWait = levelScriptBytes[scriptCursor++] & 0xff;
            break;
         case 43:
            applyEvent(levelScriptBytes[scriptCursor++] & 0xff, levelScriptBytes[scriptCursor++] & 0xff);
            break;
         case 46: {
            int reg = levelScriptBytes[scriptCursor++] & 0xff;
            int value = levelScriptBytes[scriptCursor++] & 0xff;
            cutsceneRegs[reg] = value;
            break;
         }
         default:
            break;
         }
      } while(scriptCursor != scriptEnd);
   }

   static void drawCutscene() {
      // Only scripted cutscenes have actors, and they are not drawn during the opening transition.
      if(cutsceneIndex == -1) {
         return;
      }

      if(cutsceneFrames >= 9) {
         return;
      }

      // Drawn from slot 15 down, so lower slots end up on top.
      for(int i = 15; i >= 0; i--) {
         if(cutsceneActors[i] != null) {
            cutsceneActors[i].draw(screenGraphics);
         }
      }
   }

   private static void resetGame(boolean releaseHero) {
      // The menu, puzzle and level sprites are freed along with all level data. The hero and
      // camera are dropped only when releaseHero is true.
      menuAssetSprite = null;
      backSprite = null;
      clearPuzzleSprites();
      releaseSprites();
      releaseLevel();
      clearCheckpoint();
      levelObjects = null;
      secondaryObjects = null;
      terminalObjects = null;
      gateObjects = null;
      decorationObjects = null;
      poolObjects = null;
      GameObject.enemyBehind = null;
      GameObject.enemyAhead = null;
      lockTrigger = null;
      if(releaseHero) {
         hero = null;
         GameObject.target = null;
         GameObject.camera = null;
         cameraObject = null;
      }

      System.gc();
   }

   /**
    * Returns min + |n| % (max - min), so the result runs from min to max - 1.
    * When max is 0, min is ignored and 0 is returned.
    */
   private static int randomInt(int min, int max) {
      if(max != 0) {
         int value;
         if((value = random.nextInt()) < 0) {
            value = -value;
         }

         return min + value % (max - min);
      }

      return max;
   }

   private static void setWalk(int col, int row, int dir) {
      walkCol = col;
      walkRow = row;
      walkDir = dir;
   }

   private static boolean searchPath(int fromCol, int fromRow, int fromDir, int toCol, int toRow, int toDir) {
      // Walks until stepPath stops, then compares where it stopped. An exit off the board keeps
      // walkDir as the exit side, so toDir names the side the pipe leaves through.
      setWalk(fromCol, fromRow, fromDir);

      while(stepPath()) {
      }

      if(walkCol == toCol && walkRow == toRow && walkDir == toDir) {
         return true;
      }

      return false;
   }

   /**
    * Walks one tile along the pipe. The current tile must have an opening on walkDir, the side the
    * walk enters from. The walk leaves through the tile's other opening. It returns false when the
    * entry side is closed, when the tile was already visited (which stops loops), or when the exit
    * would leave the board.
    */
   private static boolean stepPath() {
      int index = walkRow * boardW + walkCol;
      if((boardTiles[index] & walkDir) != 0) {
         walkDir = boardTiles[index] & ~walkDir;
         if(boardVisited[index]) {
            return false;
         }

         boardVisited[index] = true;
         switch(walkDir) {
         case 1:
            if(walkRow < boardH - 1) {
               walkRow++;
               break;
            }

            return false;
         case 2:
            if(walkCol > 0) {
               walkCol--;
               break;
            }

            return false;
         case 4:
            if(walkRow > 0) {
               walkRow--;
               break;
            }

            return false;
         case 8:
            if(walkCol < boardW - 1) {
               walkCol++;
               break;
            }

            return false;
         default:
            break;
         }

         // The exit side becomes the entry side of the next cell: exit 8 is entered as 2, and exit
         // 1 as 4.
         walkDir = rotateBits(walkDir, 2);
         return true;
      }

      return false;
   }

   private static boolean pathDfs(int col, int row, int depth, int targetCol, int targetRow) {
      // The depth limit ends branches that are getting too long. The visit mark is undone when
      // backtracking, so other branches can use the cell.
      if(depth >= pathMax) {
         return false;
      }

      if(col >= 0 && col < boardW && row >= 0 && row < boardH) {
         if(boardVisited[row * boardW + col]) {
            return false;
         }

         if(col == targetCol && row == targetRow) {
            pathLength = depth;
            return true;
         }

         // The first direction is random and the rest follow by rotation, so all four are tried in
         // a random cyclic order.
         byte dir = (byte)(1 << randomInt(0, 4));
         boardVisited[row * boardW + col] = true;

         for(int i = 0; i < 4; i++) {
            switch(dir) {
            case 1:
               if(pathDfs(col, row + 1, depth + 1, targetCol, targetRow)) {
                  pathMoves[depth] = dir;
                  return true;
               }
               break;
            case 2:
               if(pathDfs(col - 1, row, depth + 1, targetCol, targetRow)) {
                  pathMoves[depth] = dir;
                  return true;
               }
               break;
            case 4:
               if(pathDfs(col, row - 1, depth + 1, targetCol, targetRow)) {
                  pathMoves[depth] = dir;
                  return true;
               }
               break;
            case 8:
               if(pathDfs(col + 1, row, depth + 1, targetCol, targetRow)) {
                  pathMoves[depth] = dir;
                  return true;
               }
               break;
            default:
               break;
            }

            dir = rotateBits(dir, 1);
         }

         boardVisited[row * boardW + col] = false;
         return false;
      }

      return false;
   }

   // rotates a 4-bit direction mask
   private static byte rotateBits(int bits, int steps) {
      int shifted;
      // The mask is shifted and the bits pushed past bit 3 wrap to the bottom. For 9 by one step,
      // 18 gives 2 | 1 = 3.
      return (byte)((shifted = bits << steps % 4) & 0xf | shifted >> 4 & 0xf);
   }

   private static void clearVisited() {
      for(int row = 0; row < boardH; row++) {
         for(int col = 0; col < boardW; col++) {
            boardVisited[row * boardW + col] = false;
         }
      }
   }

   private static int pieceFrame(int bits) {
      // Only the six two-opening masks have frames, 4 apart. Any other mask gives -1.
      int frame = -1;
      if(bits == 5) {
         frame = 0;
      } else if(bits == 10) {
         frame = 4;
      } else if(bits == 3) {
         frame = 8;
      } else if(bits == 9) {
         frame = 12;
      } else if(bits == 12) {
         frame = 16;
      } else if(bits == 6) {
         frame = 20;
      }

      return frame;
   }

   private static void drawPuzzleFrame() {
      idleStart = -1L;
      // Normally only the timer strip is refreshed from the buffer. A full redraw first repaints
      // the background into the buffer.
      if(!redrawAll) {
         screenGraphics.setClip(4, 4, 120, 8);
      } else {
         frameGraphics.setClip(0, 0, 128, 160);
         drawPuzzleBackground();
      }

      screenGraphics.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      screenGraphics.setClip(0, 0, 128, 160);
      if(puzzleState == 1) {
         screenGraphics.setColor(16770048);
         screenGraphics.fillRect(4, 4, 120, 8);
         screenGraphics.setColor(4399623);
         screenGraphics.fillRect(5, 5, 118, 6);
         // The red fill shows the time left out of 50 seconds across 118 pixels; 25 seconds left
         // gives 59 pixels.
         int width = (int)((puzzleLimit - System.currentTimeMillis() + puzzleStart) * 118L / 50000L);
         screenGraphics.setColor(16711680);
         screenGraphics.fillRect(5, 5, width, 6);
      }
   }

   private static void drawVisitedCell(int row, int col, boolean visible) {
      byte bits;
      // A highlighted cell uses the piece frame plus 26. Pieces without a frame are not drawn.
      int frame = pieceFrame(bits = boardTiles[row * boardW + col]) >= 0 ? pieceFrame(bits) + 26 : 0;
      if(visible && frame != 0) {
         drawSprite(screenGraphics, pieceSprite, frame, boardX + col * 13, boardY + row * 13);
      }
   }

   private static void drawVisited(boolean unused) {
      for(int row = 0; row < boardH; row++) {
         for(int col = 0; col < boardW; col++) {
            if(boardVisited[row * boardW + col]) {
               drawVisitedCell(row, col, true);
            }
         }
      }
   }

   private static void redrawCell(int row, int col) {
      drawCellIfChanged(row, col, boardTiles[row * boardW + col]);
      drawVisitedCell(row, col, boardVisited[row * boardW + col]);
   }

   private static void drawCellIfChanged(int row, int col, int bits) {
      int frame;
      if((frame = pieceFrame(bits)) >= 0) {
         // A piece is drawn only on the cursor cell, on the cell the cursor left, or when
         // everything is redrawn, which keeps per-frame drawing small.
         if(col == prevCol && row == prevRow || col == cursorCol && row == cursorRow || redrawAll) {
            drawSprite(screenGraphics, pieceSprite, frame, boardX + col * 13, boardY + row * 13);
            return;
         }
      } else {
         // A cell without a piece that the cursor has just left is restored from the background
         // buffer.
         if(col == prevCol && row == prevRow && !redrawAll) {
            screenGraphics.setClip(boardX + col * 13 + 1, boardY + row * 13 + 1, 12, 12);
            screenGraphics.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            return;
         }

         if(col == cursorCol && row == cursorRow && !redrawAll) {
            drawSprite(screenGraphics, pieceSprite, frame, boardX + col * 13, boardY + row * 13);
         }
      }
   }

   private static void drawBoard() {
      int index = 0;

      for(int row = 0; row < boardH; row++) {
         for(int col = 0; col < boardW; col++) {
            drawCellIfChanged(row, col, boardTiles[index]);
            index++;
         }
      }

      drawSprite(screenGraphics, startSprite, 50, boardX + 37, boardY + 10);
      drawSprite(screenGraphics, endSprite, 52, boardX + boardW * 13 - 37, boardY + boardH * 13 - 42);
   }

   private static void drawSprite(Graphics g, GameObject object, int pose, int x, int y) {
      try {
         // Errors in drawing are printed and then ignored, so the frame continues.
         object.setSequence(pose);
         object.render(g, x, y);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private static void resetPath() {
      for(int row = 0; row < boardH; row++) {
         for(int col = 0; col < boardW; col++) {
            boardVisited[row * boardW + col] = false;
         }
      }

      clearVisited();
      // The result walk starts at the last cell, entering from side 1, just like the solution
      // check.
      setWalk(boardW - 1, boardH - 1, 1);
      walkFrame = pickFrame(walkCol, walkRow, walkDir);
      walking = false;
      startDone = false;
   }

   private static int pickFrame(int col, int row, int dir) {
      int frame;
      // Frame 2 when the entry bit is lower than the exit bit, otherwise 3, so the animation runs
      // in the walk's direction.
      if(dir < (boardTiles[row * boardW + col] & ~dir)) {
         frame = 2;
      } else {
         frame = 3;
      }

      return frame;
   }

   public final void commandAction(Command command, Displayable displayable) {
      // The two commands are turned into the soft-key codes, so they reach paint as key bits
      // 0x10000 and 0x8000.
      if(command == cmdExit) {
         keyPressed(-6);
         return;
      }

      if(command == cmdBack) {
         keyPressed(-7);
      }
   }

   public static GameObject createObject(int typeId, int spriteIndex, int x, int y, int[] data) {
      GameObject object = null;
      // Type 7 reuses the first pooled object that is not alive. If none is free, poolObjects[0]
      // is returned as it is.
      if(typeId == 7) {
         int i;
         for(i = 0; i < pooledCount; i++) {
            if(!poolObjects[i].alive) {
               (object = poolObjects[i]).flags = 0;
               object.initAsShot(spriteIndex, x, y, data);
               object.alive = true;
               break;
            }
         }

         if(i == pooledCount) {
            object = poolObjects[0];
         }

         return object;
      }

      if(typeId == 28) {
         return null;
      }

      // Type 19211 takes a dead slot from the ten-entry enemy pool and registers it in a room.
      if(typeId == 19211) {
         for(int i = 0; i < 10; i++) {
            if(!enemyPool[i].alive) {
               (object = enemyPool[i]).flags = 0;
               object.initEnemy(x, y, data);
               object.alive = true;
               break;
            }
         }

         registerObject(object);
         return object;
      }

      return new GameObject(typeId, spriteIndex, x, y, data);
   }

   public static void updateRooms() {
      // The event box is the camera view in fixed point, 186 by 157 pixels. Rooms with objects
      // that overlap it become active.
      GameObject.eventBox[0] = -cameraObject.posX;
      GameObject.eventBox[1] = -cameraObject.posY;
      GameObject.eventBox[2] = -cameraObject.posX + 47616;
      GameObject.eventBox[3] = -cameraObject.posY + 40192;
      activeRoomCount = 0;

      for(byte room = 0; room < roomTotal; room++) {
         if(roomListCounts[room] > 0 && GameObject.intersects(roomObjects[room].bounds, GameObject.eventBox)) {
            activeRooms[activeRoomCount++] = room;
         }
      }
   }

   private static void setMenuFlag(boolean first) {
      if(first) {
         // true marks menu 0's entry 3 and false marks entry 4, both with bit 0x20000.
         menuIndexTable[0][3] |= 0x20000;
         return;
      }

      menuIndexTable[0][4] |= 0x20000;
   }

   static void restartGame(boolean unused) {
      resetGame(true);
   }

   static void startTimedScreen(String text, long duration, int nextState) {
      // The text and duration arguments are not used. The screen leaves after timerBase ms, which
      // is 0 here.
      timerBase = 0L;
      timerStart = -1L;
      pendingScreen = nextState;
      screenFrame = 0;
      screenState = 20;
      redrawFlags = 1;
   }

   static void resetWith(int flags) {
      resetFlags(flags);
   }

   static int getViewX() {
      return viewX;
   }

   static int getViewY() {
      return viewY;
   }

   static int getViewWidth() {
      return viewWidth;
   }

   static int getViewHeight() {
      return viewHeight;
   }

   static void resetLevel() {
      releaseLevel();
   }

   static void drawSeparator(Graphics g, int y) {
      g.setColor(16777215);
      g.drawLine(0, y, 128, y);
   }

   static void drawPageCounter() {
      frameGraphics.setColor(0);
      frameGraphics.fillRect(44, 150, 41, 10);
      // Shows the page as 1-based, for example "1 / 2" for page 0 of pages 0 and 1.
      menuSprite.drawText(frameGraphics, "" + (pageIndex + 1) + " / " + (lastPage + 1), 64, 154, Graphics.BOTTOM | Graphics.HCENTER);
      drawFooter(frameGraphics, 44, 47);
   }

   static void drawRow(Graphics g, int y, String label, int value) {
      menuSprite.drawText(g, label, 9, y, Graphics.TOP | Graphics.LEFT);
      menuSprite.drawText(g, "" + value, 119, y, Graphics.TOP | Graphics.RIGHT);
   }

   static void saveProgress(boolean unused) {
      saveOrLoad(true);
   }

   static boolean isDifficultyUnlocked() {
      return difficultyUnlocked;
   }

   static void animateObjects() {
      for(int i = 0; i < activeRoomCount; i++) {
         byte room = activeRooms[i];

         for(int j = 0; j < roomListCounts[room]; j++) {
            GameObject object;
            // During a cutscene every object in an active room animates, even when it would not
            // tick.
            if(((object = roomLists[room][j]).flags & 0x40000000) != 0 || object.hasViewFlag(1) || inCutscene) {
               object.advanceFrame();
            }
         }
      }
   }

   static int setViewX(int value) {
      viewX = 0;
      return 0;
   }

   static int setViewY(int value) {
      viewY = value;
      return value;
   }

   static int setViewWidth(int value) {
      viewWidth = 128;
      return 128;
   }

   static int setViewHeight(int value) {
      viewHeight = value;
      return value;
   }

   static void resetBoard() {
      clearObjects();
   }

   static {
      // Names the JAD attribute that run() reads into appVersion.
      versionKey = "MIDlet-Version";
      screenFrame = 0;
      paused = false;
      cheatKeys = new int[]{262144, 524288, 2, 8, 128, 512, 524288};
      hintsEnabled = true;
      redrawFlags = -1;
      menuIndexTable = new int[][]{{51, 1, 2, 8, 9, 4, 10, 11, 51, 45}, {4, 5, 7, 6, 23, 44, 45},
                                   {5, 12, 14, 16, 44, 45}, {51, 32, 5, 7, 33, 34, 11, 44, 45},
                                   {35, 36, 37, 44, 45}, {41, 42, 43, 51, 45}, {51, 32, 5, 7, 34, 11, 44, 45},
                                   {51, 27, 28, 51, 45}, {29, 30, 44, 45},
                                   {51, 52, 53, 54, 55, 56, 57, 51, 45}, {51, 51, 49, 50}, {38, 39, 40, 44, 45},
                                   {38, 39, 40, 44, 45}, {24, 25, 26, 44, 45}};
      musicOn = false;
      firstRun = true;
      saveFlag = true;
      loadProgress = -1;
      screenStack = new int[11];
      menuIdStack = new int[11];
      subStateStack = new int[11];
      stackTop = -1;
      firstPage = 0;
      lastPage = 1;
      bestScores = new int[7];
      bestRanks = new byte[7];
      // Level to stage mapping used by startLevelLoad.
      levelStageTable = new int[]{1, 1, 1, 0, 0, 0, 0, 0};
      needsRedraw = false;
      unlockedLevels = 1;
      unlockedCount = 1;
      selectedLevel = 0;
      hudFlags = -1;
      lastPick = -1;
      lastPickPrev = -1;
      focusItem = -1;
      levelData = new byte[2][];
      currentLevel = -1;
      checkpointLevel = -1;
      startX = -1;
      startY = -1;
      startFacing = false;
      checkpointEvent = 0;
      checkpointStats = new int[12];
      removedIds = new int[80];
      checkpointRemovedIds = new int[80];
      loadPhase = 0;
      levelScript = null;
      leftHold = 0;
      rightHold = 0;
      upHold = 0;
      viewMoved = true;
      stringBytes = new byte[5][];
      stringOffsets = new short[5][];
      messageBoxInitialized = false;
      playedGame = false;
      // Sine values from 0 to 90 degrees in 9-degree steps, scaled to 256.
      sineTable = new int[]{0, 40, 79, 116, 150, 181, 207, 228, 243, 253, 256};
      difficultyUnlocked = false;
      carrier = hero;
      puzzleObject = null;
      hintShownAt = 0L;
      bloodEnabled = true;
      redrawAll = true;
      // The puzzle time limit is 50 seconds.
      puzzleLimit = 50000L;
      puzzleStart = 0L;
      currentTrack = -1;
      pendingTrack = -1;
      // Seeded from the clock, so boards differ between runs.
      random = new Random(System.currentTimeMillis());
      boardSizes = new byte[]{4, 4, 5, 4, 6, 4, 5, 5, 7, 4, 6, 5, 7, 5, 6, 6};
      boardW = 6;
      boardH = 4;
      pathMax = 20;
      boardX = 24;
      boardY = 53;
      startDone = false;
      nextScreen = -1;
      prevScreen = -1;
      lastScreen = -1;
      queuedScreen = -1;
      roomObjects = new GameObject[20];
      roomTotal = 0;
      roomLists = new GameObject[20][20];
      roomListCounts = new byte[20];
      activeRooms = new byte[20];
      activeRoomCount = 0;
      viewRefresh = false;
   }
}
