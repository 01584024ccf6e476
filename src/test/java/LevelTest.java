import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/**
 * The level jobs, one test each, played with keys through the real MIDlet (GameHarness). Moves are
 * tried on level 3 (index 2, tools/MakeData.java LEVELS[2]); a teleport only puts the hero in front
 * of the spot, the move itself runs from the keys. Level 3 by column (floor top row): 1-8 (15), wall
 * of 4 at 9, 12-16 (12), deadly gap 17, 18-21 (12), walls of 1 at 22 and 2 at 24, 24-29 (9), cliff
 * of 7 at 30, 35-38 (16), walls of 3 at 39 and 5 at 42, 42-45 (8), steps down 2 at 46 and 3 at 48,
 * 48-53 (13), hole 54-57, item 59, exit zone from 62. A body at x stands on columns x/16-1 and
 * x/16, its feet at y = 16 * top - 1. Hero states: 1 stand, 4 fall, 6 run, 8 crawl, 10 hang.
 */
public class LevelTest {

   private static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT,
         RIGHT = GameHarness.RIGHT, FIRE = GameHarness.FIRE, SOFT_L = GameHarness.SOFT_LEFT,
         SOFT_R = GameHarness.SOFT_RIGHT;
   /**
    * The code typed in play; each key is tapped with one frame after press and one after release.
    */
   private static final int[] CHEAT = {GameHarness.STAR, GameHarness.POUND, '1', '3', '7', '9', GameHarness.POUND};

   private GameHarness game;

   @After
   public void stop() {
      if (game != null) {
         game.close();
         assertTrue("errors: " + game.errors(), game.errors().isEmpty());
      }
   }

   // ---- helpers ----

   /** A 38-byte MUM3 record: hints on, levels open, the level Continue starts. */
   private static byte[] save(int levels, int selected) {
      byte[] r = new byte[38];
      r[1] = 1;
      r[4] = (byte) levels;
      r[5] = (byte) selected;
      r[6] = 1;
      return r;
   }

   /** Starts the game and answers the sound question "No". */
   private void start(byte[] save) {
      game = GameHarness.start(save == null ? new GameHarness.Options() : new GameHarness.Options().save(save));
      game.waitUntil("sound question", () -> state() == 6 && menu() == 133, 100);
      // Keys are ignored for 2 frames after loading, as in GameSmokeTest.
      game.waitFrames(3);
      game.tap(FIRE);
      game.waitUntil("main menu", () -> menu() == 0, 20);
      game.waitFrames(2);
   }

   /** Select level (three open), level 3, briefing skipped with the left soft key. */
   private void playLevel3() {
      start(save(3, 0));
      selectLevel(3);
   }

   private void selectLevel(int level) {
      // Main item 2 opens the level list (menu 9), whose row number is the level number: row 3 is
      // level 3, selectedLevel 2.
      game.choose(2);
      assertEquals("level list", 9, menu());
      while (row() != level) game.tap(DOWN);
      game.tap(FIRE);
      game.waitForState(29, 60);
      game.waitFrames(2);
      // The left soft key skips the briefing.
      game.tap(SOFT_L);
      game.waitForState(16, 10);
      game.waitFrames(3);
   }

   private int state() {
      return game.getInt("GameCanvas", "screenState");
   }

   private int menu() {
      return game.getInt("GameCanvas", "menuId");
   }

   private int row() {
      return game.getInt("GameCanvas", "subState");
   }

   private int item(int r) {
      return ((int[]) game.get("GameCanvas", "menuItems"))[r];
   }

   private Object hero() {
      return game.get("GameCanvas", "hero");
   }

   private int hero(String field) {
      return ((Number) game.get(hero(), field)).intValue();
   }

   private int x() {
      // Positions are fixed point with 8 fraction bits.
      return hero("posX") >> 8;
   }

   private int y() {
      return hero("posY") >> 8;
   }

   /** Puts the hero, standing, at (x, y) between two frames, and lets it settle. */
   private void put(int x, int y) {
      game.putHero(x, y);
      game.waitFrames(4);
   }

   private void hold(int key, int frames) {
      game.press(key);
      game.waitFrames(frames);
      game.release(key);
      game.waitFrames(1);
   }

   /** Holds key until the hero reaches state s. */
   private void holdUntil(int key, int s, int maxFrames) {
      game.press(key);
      game.waitUntil("hero state " + s, () -> hero("state") == s, maxFrames);
      game.release(key);
      game.waitFrames(1);
   }

   private void waitStanding(String what, int x, int y) {
      game.waitUntil(what, () -> hero("state") == 1 && x() == x && y() == y, 40);
   }

   /** The hero's x on the screen's world view (186 world px wide). */
   private int onScreen() {
      return x() + (((Number) game.get(game.get("GameCanvas", "cameraObject"), "posX")).intValue() >> 8);
   }

   private void dies() {
      // A death opens menu 10 in screenState 17 and leaves health at 0.
      game.waitUntil("death menu", () -> state() == 17 && menu() == 10, 60);
      assertEquals(0, hero("health"));
   }

   // ---- jobs ----

   /** New game: loading bar (15), briefing typing out (29); right soft quits; FIRE, FIRE plays level 1. */
   @Test
   public void newGameLoadsAndTypesBriefingThenPlays() {
      start(null);
      game.choose(2);
      game.waitUntil("loading", () -> state() == 15, 5);
      game.waitForState(29, 40);
      game.waitFrames(4);
      int shown = game.getInt("GameCanvas", "textLength");
      String page = (String) game.get("GameCanvas", "statusText");
      assertTrue("typing: " + shown, shown > 0 && shown < page.length());
      game.waitFrames(4);
      assertTrue("more typed", game.getInt("GameCanvas", "textLength") > shown);
      game.tap(SOFT_R);
      game.waitUntil("main menu", () -> state() == 6 && menu() == 0, 30);

      game.waitFrames(3);
      game.choose(2);
      game.waitForState(29, 40);
      game.waitFrames(3);
      game.tap(FIRE);
      assertEquals("FIRE shows the whole page", page.length(), game.getInt("GameCanvas", "textLength"));
      assertEquals(29, state());
      game.tap(FIRE);
      game.waitForState(16, 5);
      assertEquals(0, game.getInt("GameCanvas", "selectedLevel"));
      assertEquals(1, hero("state"));
      assertEquals(100, hero("health"));
   }

   /** HUD: energy bar (73 px at 100, shorter at 50), item icon and count, "Menu" on the left soft key. */
   @Test
   public void hudShowsEnergyItemsAndMenuKey() {
      playLevel3();
      BufferedImage s = game.screenshot();
      assertEquals("full bar", 73, barPixels(s));
      assertEquals("item icon", 0xFFDD22, s.getRGB(102, 142) & 0xFFFFFF);
      assertTrue("item count", lit(s, 116, 139, 126, 149));
      assertTrue("left soft key label", lit(s, 0, 150, 30, 160));
      assertEquals("Menu", game.call("GameCanvas", "menuLabel", 49));
      assertEquals(0, ((int[]) game.get(hero(), "data"))[15]);

      game.set(hero(), "health", 50);
      game.tap(SOFT_L); // the pause menu, then Resume: the HUD is drawn again
      game.waitForState(17, 5);
      game.tap(FIRE);
      game.waitForState(16, 5);
      game.waitFrames(2);
      assertEquals("half bar", 37, barPixels(game.screenshot()));
   }

   /**
    * Counts the pixels of row 145 that are mostly green (green above 0xC0, red below 0x80); the
    * tests expect 73 at health 100 and 37 at 50.
    */
   private static int barPixels(BufferedImage s) {
      int n = 0;
      for (int x = 0; x < 128; x++) {
         int c = s.getRGB(x, 145);
         if ((c >> 8 & 0xFF) > 0xC0 && (c >> 16 & 0xFF) < 0x80) n++;
      }
      return n;
   }

   /**
    * True if any pixel in columns x0 to x1 - 1 and rows y0 to y1 - 1 is not black.
    */
   private static boolean lit(BufferedImage s, int x0, int y0, int x1, int y1) {
      for (int x = x0; x < x1; x++) {
         for (int y = y0; y < y1; y++) {
            if ((s.getRGB(x, y) & 0xFFFFFF) != 0) return true;
         }
      }
      return false;
   }

   /** Holding forward runs (state 6) and the camera looks ahead; holding back turns and runs back. */
   @Test
   public void walkRunTurnAndCameraLookAhead() {
      playLevel3();
      int standing = onScreen();
      game.press(RIGHT);
      game.waitUntil("running", () -> hero("state") == 6, 5);
      game.waitFrames(5);
      assertTrue("runs forward: " + x(), x() > 90);
      assertTrue("camera scrolled", onScreen() < x());
      game.waitUntil("stopped at the wall", () -> x() == 128, 10);
      game.waitFrames(12);
      assertTrue("looks ahead to the right: " + onScreen() + " < " + standing, onScreen() < standing - 30);
      game.release(RIGHT);

      game.waitFrames(6);
      game.tap(LEFT);
      assertEquals("turned", 1, hero("flags") & 1);
      game.waitFrames(12);
      assertTrue("facing left, the view lies ahead on the left: " + onScreen(), onScreen() > 93);
      game.press(LEFT);
      game.waitUntil("running back", () -> hero("state") == 6 && x() < 100, 10);
      game.release(LEFT);
   }

   /** DOWN crouches, forward crawls (state 8), 9 rolls, UP stands up. */
   @Test
   public void crouchCrawlRollStandUp() {
      playLevel3();
      game.tap(DOWN);
      game.waitFrames(2);
      assertTrue("crouched", (hero("flags") & 0x20000) != 0);
      holdUntil(RIGHT, 8, 10);
      assertEquals("crawl anim", 9, hero("sequence"));
      game.waitUntil("crawled", () -> hero("state") == 1, 10);
      int crawled = x();
      assertTrue("moved: " + crawled, crawled > 64);
      game.tap('9');
      assertEquals("rolls", 8, hero("state"));
      game.waitUntil("rolled on", () -> hero("state") == 1 && x() > crawled, 10);
      assertTrue("still down", (hero("flags") & 0x20000) != 0);
      game.tap(UP);
      game.waitFrames(2);
      assertEquals("stands", 0, hero("flags") & 0x20000);
      assertEquals(0, hero("sequence"));
   }

   /** UP at walls of 1, 2, 3, 4 and 5 tiles: steps up, or jumps to hang and UP again climbs. */
   @Test
   public void climbsWallsOfOneToFiveTiles() {
      // Each row is {x, feet y, wall height, top y}. For {336, 191, 1, 175}: x / 16 = 21 puts the
      // hero on columns 20-21, with feet at 16 * 12 - 1 = 191; on top of the wall of 1, they are
      // at 16 * 11 - 1 = 175.
      int[][] walls = {{336, 191, 1, 175}, {368, 175, 2, 143}, {608, 255, 3, 207}, {128, 239, 4, 175}, {656, 207, 5, 127}};
      playLevel3();
      for (int[] w : walls) {
         put(w[0], w[1]);
         game.tap(w[2] == 2 ? '3' : UP); // 3 jumps up and right as UP does
         game.waitUntil("up the wall of " + w[2], () -> hero("state") == 10 || hero("state") == 1 && y() < w[1], 20);
         if (w[2] >= 4) {
            assertEquals("hangs from the top of " + w[2], 10, hero("state"));
            game.waitFrames(2);
            game.tap(UP);
         }
         // Every climb ends two columns, 32 px, further on, standing.
         waitStanding("two columns on, on top of " + w[2], w[0] + 32, w[3]);
      }
   }

   /** Facing left, a step up and steps down end on whole columns, standing (first frames undone by walls). */
   @Test
   public void movesFacingLeftEndOnWholeColumns() {
      playLevel3();
      put(208, 191);
      game.tap(LEFT);
      assertEquals("turned", 1, hero("flags") & 1);
      game.waitFrames(4);
      put(208, 191);
      game.tap(UP);
      waitStanding("up the wall of 1", 176, 175);
      // Each row is {x, feet y, expected sequence, end x, end y}.
      for (int[] d : new int[][] {{368, 175, 41, 336, 191}, {640, 207, 43, 608, 255}}) {
         put(d[0], d[1]);
         holdUntil(LEFT, 0, 20);
         assertEquals("climbs down", d[2], hero("sequence"));
         waitStanding("down", d[3], d[4]);
         assertEquals("not crouched", 0, hero("flags") & 0x20000);
      }
   }

   /** UP at the edge of the deadly gap jumps it. */
   @Test
   public void jumpsTheGap() {
      playLevel3();
      // Columns 15-16, at the edge of the deadly gap at 17.
      put(256, 191);
      game.tap(UP);
      assertEquals("jumps", 9, hero("state"));
      game.waitUntil("landed", () -> hero("state") == 1, 20);
      assertTrue("across: " + x(), x() >= 288);
      assertEquals(191, y());
      assertEquals(100, hero("health"));
   }

   /** Forward at the cliff: the hero hangs; UP pulls up, DOWN lets go. Forward at a step of 3 climbs down. */
   @Test
   public void hangsPullsUpLetsGoAndDropsDownSteps() {
      playLevel3();
      // Columns 27-28 with top row 9 (feet at 143); the cliff is at 30.
      put(448, 143);
      holdUntil(RIGHT, 10, 30);
      int hangY = y();
      assertTrue("below the edge: " + hangY, hangY > 143);
      game.waitFrames(2);
      game.tap(UP);
      waitStanding("pulled up", 464, 143);

      holdUntil(RIGHT, 10, 30);
      game.waitFrames(2);
      game.tap(DOWN);
      game.waitUntil("lets go", () -> hero("state") == 4, 5);
      game.waitUntil("lands below", () -> hero("state") == 1, 30);
      // 255 = 16 * 16 - 1, the floor of columns 35-38, top row 16.
      assertEquals(255, y());
      assertEquals(100, hero("health"));

      // Columns 46-47 with top row 10 (feet at 159); the step of 3 leads down to row 13 (feet at
      // 207).
      put(752, 159);
      holdUntil(RIGHT, 0, 20);
      assertEquals("climbs down 3", 43, hero("sequence"));
      waitStanding("down", 784, 207);
   }

   /** Jumping at the hole too wide to clear, the falling hero catches the far edge; UP climbs it. */
   @Test
   public void catchesLedgeWhileFalling() {
      playLevel3();
      // Columns 52-53, just in front of the hole at 54-57.
      put(848, 207);
      game.tap(UP);
      game.waitUntil("falls", () -> hero("state") == 4, 20);
      game.waitUntil("catches the edge", () -> hero("state") == 10, 20);
      assertEquals("hangs with the hands at the top of column 58", 912, x());
      game.waitFrames(2);
      game.tap(UP);
      game.waitUntil("climbed out", () -> hero("state") == 1 && y() == 207, 20);
      assertTrue(x() >= 944);
   }

   /**
    * Deaths by the deadly tile, a fall of 7 tiles and a fall off the map open menu 10. Retry
    * returns to the start or the checkpoint with penalty +1; "Menu" asks, then opens the main menu.
    */
   @Test
   public void deathsOpenDeathMenuRetryOrMenu() {
      playLevel3();
      put(256, 191);
      holdUntil(RIGHT, 0, 20);
      dies();
      game.tap(SOFT_L); // Retry
      game.waitForState(16, 10);
      game.waitFrames(2);
      assertEquals("back at the start", 64, x());
      assertEquals(1, game.getInt("GameCanvas", "penalty"));

      put(464, 143); // on the checkpoint of columns 27-28
      game.tap(UP);
      dies();
      game.tap(SOFT_L);
      game.waitForState(16, 10);
      game.waitFrames(2);
      assertEquals("back at the checkpoint", 448, x());
      assertEquals(2, game.getInt("GameCanvas", "penalty"));

      put(816, 207);
      holdUntil(RIGHT, 10, 30);
      game.waitFrames(2);
      game.tap(DOWN);
      // Dead once the hero is three tile rows below the map's last row.
      game.waitUntil("below the map", () -> y() >> 4 >= game.getInt("GameCanvas", "mapHeight") + 3, 30);
      dies();
      game.tap(SOFT_R); // Menu
      assertEquals("asks first", 139, menu());
      game.tap(UP, FIRE);
      game.waitUntil("main menu", () -> state() == 6 && menu() == 0, 30);
   }

   /** Pause (left soft, menu 3): Resume, Settings without difficulty, Help, Restart, Exit, Main menu. */
   @Test
   public void pauseMenuItems() {
      playLevel3();
      hold(RIGHT, 4);
      game.tap(SOFT_L);
      assertEquals(17, state());
      assertEquals(3, menu());
      game.choose(32);
      game.waitForState(16, 5);

      game.tap(SOFT_L);
      game.choose(5);
      assertEquals(2, menu());
      assertTrue("no difficulty row", (item(3) & 0x20000) != 0);
      game.tap(SOFT_R);
      assertEquals(3, menu());
      game.choose(7);
      assertEquals("help", 9, state());
      game.tap(SOFT_R);
      assertEquals(3, menu());
      game.choose(11);
      assertEquals("exit asks", 132, menu());
      game.tap(SOFT_R);
      assertEquals(3, menu());

      game.choose(33);
      assertEquals("restart asks", 140, menu());
      game.tap(UP, FIRE);
      game.waitForState(16, 10);
      game.waitFrames(2);
      assertEquals("restarted", 64, x());
      assertEquals(1, game.getInt("GameCanvas", "penalty"));

      game.tap(SOFT_L);
      game.choose(34);
      assertEquals("main menu asks", 139, menu());
      game.tap(UP, FIRE);
      game.waitUntil("main menu", () -> state() == 6 && menu() == 0, 30);
   }

   /** Exit zone: countdown, results (19), best score and the next level saved; "Next" loads level 4. */
   @Test
   public void levelEndShowsResultsSavesAndNextLoads() {
      playLevel3();
      // Columns 58-59, over the item at 59.
      put(944, 207);
      game.tap(FIRE); // takes the item
      game.waitUntil("item taken", () -> ((int[]) game.get(hero(), "data"))[15] == 1, 20);
      game.waitFrames(2);
      game.press(RIGHT);
      game.waitUntil("countdown", () -> game.getBool("GameCanvas", "inCutscene"), 20);
      game.release(RIGHT);
      long countdown = game.frames();
      game.waitForState(19, 60);
      // The countdown lasts at least 30 frames.
      assertTrue("countdown frames", game.frames() - countdown >= 30);
      game.waitFrames(3);
      assertEquals(0, game.getInt("GameCanvas", "penalty"));
      int score = game.getInt("GameCanvas", "scoreValue");
      long secs = game.getInt("GameCanvas", "elapsedTime") / 1000;
      // Example: 42 seconds of play give 1000 - 42 = 958.
      assertEquals("1000 for the item less the seconds", 1000 - secs, score);
      assertEquals(0, game.getInt("GameCanvas", "kills"));
      assertEquals(score, ((int[]) game.get("GameCanvas", "bestScores"))[2]);
      assertEquals(4, game.getInt("GameCanvas", "unlockedLevels"));
      byte[] r = game.record();
      assertEquals("next level saved", 4, r[4]);
      // Best scores take 4 bytes per level from byte 8, low byte first: level index 2 is at bytes
      // 16 and 17.
      assertEquals("score saved", score, (r[16] & 0xFF) | (r[17] & 0xFF) << 8);

      game.tap(FIRE); // Next
      game.waitForState(29, 60);
      assertEquals(3, game.getInt("GameCanvas", "selectedLevel"));
   }

   /** Continue (main entry 1) starts the saved level; Select level lists only the open levels. */
   @Test
   public void continueAndSelectLevel() {
      start(save(3, 1));
      game.choose(1);
      game.waitForState(29, 60);
      assertEquals("Continue: level 2", 1, game.getInt("GameCanvas", "selectedLevel"));
      game.waitFrames(3);
      game.tap(SOFT_R);
      game.waitUntil("main menu", () -> state() == 6 && menu() == 0, 30);

      game.waitFrames(3);
      game.choose(2);
      assertEquals(12, state());
      assertEquals(9, menu());
      // Rows above the open count (3) carry bit 0x10000; rows 1-3 do not.
      for (int r = 1; r <= 6; r++) assertEquals("row " + r, r > 3, (item(r) & 0x10000) != 0);
      selectLevelRow(3);
      assertEquals(2, game.getInt("GameCanvas", "selectedLevel"));
      // Level 3 is 67 columns wide.
      assertEquals(67, game.getInt("GameCanvas", "mapWidth"));
   }

   private void selectLevelRow(int level) {
      while (row() != level) game.tap(DOWN);
      game.tap(FIRE);
      game.waitForState(29, 60);
      game.waitFrames(2);
      game.tap(SOFT_L);
      game.waitForState(16, 10);
   }

   /** Finishing level 6: end text (37), title page (38), then the main menu; normal difficulty opens. */
   @Test
   public void endingAfterLevelSix() {
      start(save(6, 5));
      game.choose(2);
      selectLevelRow(6);
      game.waitFrames(3);
      put(896, 239);
      game.press(RIGHT);
      game.waitUntil("countdown", () -> game.getBool("GameCanvas", "inCutscene"), 20);
      game.release(RIGHT);
      game.waitForState(19, 60);
      game.waitFrames(3);
      game.tap(FIRE);
      game.waitForState(37, 5);
      game.waitForState(38, 40);
      assertEquals("normal unlocked", 6, game.getInt("GameCanvas", "unlockedCount"));
      // Byte 6 of the record follows unlockedCount.
      assertEquals(6, game.record()[6]);
      game.waitFrames(12);
      game.tap(FIRE);
      game.waitUntil("main menu", () -> state() == 6 || state() == 34, 10);
      if (state() == 34) game.tap(SOFT_R); // the promotion page comes first when MessageBox is ready
      game.waitUntil("main menu", () -> state() == 6 && menu() == 0, 10);
   }

   /** * # 1 3 7 9 # in play: the hero survives a fall of 7 tiles; typed again, the level ends. */
   @Test
   public void cheatCodeInPlay() {
      playLevel3();
      game.tap(CHEAT);
      assertTrue(game.getBool("GameCanvas", "konamiHit"));
      game.waitUntil("standing", () -> hero("state") == 1, 20);
      put(464, 143);
      if ((hero("flags") & 1) != 0) game.tap(RIGHT); // the code's 1 and 3 turned the hero
      game.tap(UP);
      game.waitUntil("falls", () -> hero("state") == 4, 20);
      game.waitUntil("lands", () -> hero("state") == 1, 40);
      assertTrue("far down: " + y(), y() >= 255);
      assertNotEquals("alive", 0, hero("health"));
      assertEquals(16, state());

      game.tap(CHEAT);
      assertFalse(game.getBool("GameCanvas", "konamiHit"));
      game.waitForState(19, 60);
   }

   /**
    * A level sprite loaded with two palettes, the first without a transparent colour and the second
    * with one, builds the images of both: each palette's PNG gets its own chunks (the door sprite of
    * /s201, one colour of its palette 1 made transparent).
    */
   @Test
   public void spriteLoadsPalettesWithAndWithoutTransparency() throws Exception {
      start(null);
      byte[] a = Files.readAllBytes(Paths.get("src/main/resources/s201"));
      // The file starts with a 2-byte little-endian count n of 4-byte offsets; the data begins
      // after them, at 2 + 4n (n = 10 gives 42); entries 3 and 4 bound the door sprite.
      int head = 2 + 4 * ((a[0] & 0xff) + ((a[1] & 0xff) << 8));
      byte[] doors = Arrays.copyOfRange(a, head + le(a, 2 + 4 * 3), head + le(a, 2 + 4 * 4));
      int pal = 0;
      while (!(doors[pal] == 0x44 && doors[pal + 1] == 0x44 && doors[pal + 2] == 2)) pal++;
      doors[pal + 4 + 3 * 2 + 1] &= 0x0f; // palette 1, colour 0: alpha 0
      java.lang.reflect.Constructor<?> c = game.cls("Sprite").getDeclaredConstructor();
      c.setAccessible(true);
      Object sprite = c.newInstance();
      game.call(sprite, "load", doors, 0, 3, false);
      Object[][][] images = (Object[][][]) game.get(sprite, "images");
      for (int p = 0; p < 2; p++) assertNotNull("palette " + p, images[p][0][0]);
   }

   /**
    * Little-endian 32-bit int: the bytes 0x2A, 0, 0, 0 give 42.
    */
   private static int le(byte[] b, int i) {
      return b[i] & 0xff | (b[i + 1] & 0xff) << 8 | (b[i + 2] & 0xff) << 16 | (b[i + 3] & 0xff) << 24;
   }
}
