import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * The start-up and menu jobs, one test each, played with keys from the main menu through the
 * real MIDlet (GameHarness). Menus and item ids: GameCanvas.menuIndexTable and
 * GameScreen.dispatchAction; the 38-byte record: GameCanvas.saveOrLoad.
 */
public class StartupTest {

   private static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT,
         RIGHT = GameHarness.RIGHT, FIRE = GameHarness.FIRE, BACK = GameHarness.SOFT_RIGHT;

   private GameHarness game;

   @After
   public void stop() {
      if (game != null) game.close();
      // Errors are still read after close, so failures logged during shutdown count too.
      assertNoErrors();
   }

   // ---- helpers ----

   /** A 38-byte MUM3 record: hints on, both NEW badges set, the given progress. */
   private static byte[] save(int levels, int unlockedCount, int... scores) {
      byte[] r = new byte[38];
      // Byte 1 is hints and bytes 2 and 3 the NEW badges of items 8 and 9.
      r[1] = r[2] = r[3] = 1;
      r[4] = (byte) levels;
      r[6] = (byte) unlockedCount;
      for (int i = 0; i < scores.length; i++) {
         // Scores are stored little-endian from byte 8, four bytes each. For example, 1234 becomes
         // 0xD2, 0x04, 0, 0.
         for (int b = 0; b < 4; b++) r[8 + 4 * i + b] = (byte) (scores[i] >>> (8 * b));
      }
      return r;
   }

   /** Starts the game and answers the sound question (row 1 "Yes" or the preselected "No"). */
   private void toMainMenu(GameHarness.Options o, boolean music) {
      game = GameHarness.start(o);
      toMainMenu(music);
   }

   private void toMainMenu(boolean music) {
      game.waitUntil("sound question", () -> state() == 6 && menu() == 133, 100);
      game.waitFrames(3); // keys are ignored for 2 frames after loading
      if (music) game.tap(UP);
      game.tap(FIRE);
      game.waitUntil("main menu", () -> menu() == 0, 20);
      game.waitFrames(2);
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

   /** Item id of menu row r. */
   private int item(int r) {
      return ((int[]) game.get("GameCanvas", "menuItems"))[r];
   }

   private boolean hidden(int r) {
      // Bit 0x20000 of an item marks a hidden row; bit 0x10000 marks a locked one.
      return (item(r) & 0x20000) != 0;
   }

   private String label(int id) {
      return (String) game.call("GameCanvas", "menuLabel", id);
   }

   /** Moves down to the row holding item id, as a player does, and selects it. */
   private void key(int... keys) {
      // Two frames give the game loop time to handle the taps before the next check.
      game.tap(keys);
      game.waitFrames(2);
   }

   private void assertScreen(int state, int menu) {
      assertEquals("screenState", state, state());
      if (menu >= 0) assertEquals("menuId", menu, menu());
   }

   /** The title track (0) is playing. */
   private boolean titleMusic() {
      Player[] p = (Player[]) game.get("GameCanvas", "players");
      return game.getBool("GameCanvas", "musicOn") && game.getInt("GameCanvas", "currentTrack") == 0
            && p[0] != null && p[0].getState() == Player.STARTED;
   }

   private boolean silent() {
      for (Player p : (Player[]) game.get("GameCanvas", "players")) {
         if (p != null && p.getState() == Player.STARTED) return false;
      }
      return true;
   }

   private void assertNoErrors() {
      if (game != null) assertTrue("errors: " + game.errors(), game.errors().isEmpty());
   }

   // ---- jobs ----

   /** Splash (state 1), intro pages 0-2 (state 2), loading bar (state 4), then menu 133 on "No". */
   @Test
   public void startupRunsSplashIntroPagesAndLoadingIntoSoundQuestion() throws Exception {
      game = GameHarness.start(new GameHarness.Options().realTimeStart());
      List<String> seen = new ArrayList<>();
      long deadline = System.currentTimeMillis() + 30000;
      String at = "";
      long since = 0;
      // Polls until the sound-question screen (6) comes, or gives up after 30 s.
      for (int s; (s = state()) != 6 && System.currentTimeMillis() < deadline; ) {
         String now = s == 2 ? "2/" + game.getInt("GameCanvas", "pageIndex") : "" + s;
         if (!now.equals(at)) {
            // State 0 comes before the splash and is left out of the sequence.
            if (!now.equals("0")) seen.add(now);
            at = now;
            since = System.currentTimeMillis();
         } else if (System.currentTimeMillis() - since > 50) {
            // end this page's 3-second wait early (it keeps at least 100 ms)
            game.set("GameCanvas", "frameStartTime", System.currentTimeMillis() - 2900L);
            // Long.MAX_VALUE keeps the wait from being shortened more than once per page.
            since = Long.MAX_VALUE;
         }
         Thread.sleep(1);
      }
      assertEquals("[1, 2/0, 2/1, 2/2, 4]", seen.toString());
      game.waitUntil("sound question", () -> menu() == 133, 20);
      assertEquals("\"No\" preselected", 43, item(row()));
      assertFalse(game.getBool("GameCanvas", "musicOn"));
   }

   /** "Yes" turns music on and starts track 0, saves it, and opens the main menu. */
   @Test
   public void soundQuestionYesStartsTitleMusic() {
      toMainMenu(new GameHarness.Options(), true);
      assertScreen(6, 0);
      assertTrue("title track playing", titleMusic());
      assertEquals("music on saved", 1, game.record()[0]);
   }

   /** Continue is hidden until two levels are open; the second row reads New game / Select level. */
   @Test
   public void mainMenuLabelsFollowProgress() {
      toMainMenu(new GameHarness.Options(), false);
      assertTrue("Continue hidden", hidden(1));
      assertEquals("New game", label(item(row())));
      assertEquals("first usable row", 2, row());
      // 11 is Exit, the last row.
      game.tap(UP); // wraps to the last row, skipping hidden Continue
      assertEquals(11, item(row()));

      game.close();
      toMainMenu(new GameHarness.Options().save(save(2, 1)), false);
      assertFalse("Continue shown", hidden(1));
      assertEquals("Select level", label(2));
      assertEquals(1, row());
   }

   /** Options (menu 1) -> Settings (menu 2): music, hints, locked difficulty; saved and loaded. */
   @Test
   public void settingsChangesAreSavedAndLoadedAfterRestart() {
      toMainMenu(new GameHarness.Options(), false);
      game.choose(4);
      assertScreen(6, 1);
      game.choose(5);
      assertScreen(6, 2);
      assertEquals("Music: off", label(12));
      game.choose(12);
      assertTrue("music on starts the title track", titleMusic());
      assertEquals(1, game.record()[0]);
      game.choose(12);
      assertFalse(game.getBool("GameCanvas", "musicOn"));
      assertTrue("music off stops it", silent());
      assertEquals(0, game.record()[0]);
      game.choose(14);
      assertEquals("Hints: off", label(14));
      assertEquals("hints off saved", 0, game.record()[1]);
      assertTrue("difficulty locked", (item(3) & 0x10000) != 0);
      assertEquals("Level: easy", label(16));
      game.tap(DOWN); // skips the locked row
      assertEquals(1, row());
      key(BACK);
      assertScreen(6, 1);
      key(BACK);
      assertScreen(6, 0);

      // The restart keeps the record store, so the settings are read back from it.
      game = game.restart();
      game.waitUntil("sound question", () -> menu() == 133, 100);
      assertFalse("hints off loaded", game.getBool("GameCanvas", "hintsEnabled"));
   }

   /** With a difficulty unlocked, the row cycles through the open difficulties and saves. */
   @Test
   public void difficultyCyclesThroughUnlockedLevels() {
      toMainMenu(new GameHarness.Options().save(save(6, 6)), false);
      game.choose(4);
      game.choose(5);
      assertEquals("enabled", 0, item(3) & 0x10000);
      game.choose(16);
      assertEquals(1, game.getInt("GameCanvas", "difficulty"));
      assertEquals("Level: normal", label(16));
      assertEquals(1, game.record()[7]);
      game.choose(16); // hard is still locked: back to easy
      assertEquals(0, game.getInt("GameCanvas", "difficulty"));
      assertEquals(0, game.record()[7]);
   }

   /** Records (state 7): each open level's best score, the total; back returns to menu 1. */
   @Test
   public void recordsShowsBestScoresAndTotal() {
      toMainMenu(new GameHarness.Options().save(save(2, 1, 1234, 100, 999)), false);
      game.choose(4);
      game.choose(6);
      assertScreen(7, -1);
      // Index 6 holds the total: 1234 + 100 for the two open levels. The third score, 999, is not
      // counted.
      assertEquals("total of the open levels", 1334, ((int[]) game.get("GameCanvas", "bestScores"))[6]);
      key(BACK);
      assertScreen(6, 1);
   }

   /** Help (state 9, one page) and About (state 10, three pages wrapping, version on page 3). */
   @Test
   public void helpAndAboutPages() {
      toMainMenu(new GameHarness.Options().jad("MIDlet-Version", "4.5.6"), false);
      game.choose(4);
      game.choose(7);
      assertScreen(9, -1);
      key(RIGHT);
      assertEquals("one page", 0, game.getInt("GameCanvas", "pageIndex"));
      key(BACK);
      assertScreen(6, 1);
      key(BACK);

      game.choose(10);
      assertScreen(10, -1);
      assertEquals(2, game.getInt("GameCanvas", "lastPage"));
      key(RIGHT, RIGHT);
      assertEquals(2, game.getInt("GameCanvas", "pageIndex"));
      assertEquals("MIDlet-Version", "4.5.6", game.get("GameCanvas", "appVersion"));
      key(RIGHT);
      assertEquals("wraps", 0, game.getInt("GameCanvas", "pageIndex"));
      key(LEFT);
      assertEquals(2, game.getInt("GameCanvas", "pageIndex"));
      key(BACK);
      assertScreen(6, 0);
   }

   /** More games (items 8 and 9): MessageBox page (state 34), music stops, NEW badge saved off. */
   @Test
   public void moreGamesOpensPromoPageAndBackReturns() {
      toMainMenu(new GameHarness.Options(), true);
      game.choose(8);
      assertScreen(34, -1);
      assertTrue("music stopped", silent());
      assertEquals("NEW badge of item 8 saved off", 0, game.record()[2]);
      key(BACK);
      assertScreen(6, 0);
      assertEquals(8, item(row()));

      game.choose(9);
      assertScreen(34, -1);
      assertEquals("NEW badge of item 9 saved off", 0, game.record()[3]);
      key(FIRE);
      assertScreen(6, 0);
   }

   /** Reset progress (menu 141): "No" keeps the save, "Yes" deletes store MUM3. */
   @Test
   public void resetProgressNoKeepsYesDeletesStore() {
      toMainMenu(new GameHarness.Options().save(save(3, 6, 500)), false);
      game.choose(4);
      game.choose(23);
      assertScreen(6, 141);
      assertEquals("\"No\" preselected", 26, item(row()));
      key(FIRE);
      assertScreen(6, 1);
      assertEquals(3, game.record()[4]);

      game.choose(23);
      // UP moves from "No" to "Yes".
      key(UP, FIRE);
      assertScreen(6, 1);
      // records() is null once store MUM3 no longer exists.
      assertNull("store MUM3 deleted", game.records());
      assertEquals(1, game.getInt("GameCanvas", "unlockedLevels"));
      assertEquals(0, ((int[]) game.get("GameCanvas", "bestScores"))[0]);
   }

   /** Exit (menu 132): "No" returns; "Yes" saves and closes the MIDlet. */
   @Test
   public void exitNoReturnsYesSavesAndCloses() throws Exception {
      toMainMenu(new GameHarness.Options().save(save(2, 1)), false);
      game.choose(11);
      assertScreen(6, 132);
      assertEquals("\"No\" preselected", 37, item(row()));
      key(FIRE);
      assertScreen(6, 0);

      // The store is deleted first, so a record found afterwards can only come from the save on
      // exit.
      game.recordStores().deleteRecordStore("MUM3");
      game.choose(11);
      game.tap(UP, FIRE);
      long deadline = System.currentTimeMillis() + 10000;
      while (game.gameThread() != null && System.currentTimeMillis() < deadline) Thread.sleep(20);
      assertNull("game loop ended", game.gameThread());
      assertEquals(0, state());
      assertNotNull("saved on exit", game.record());
      assertEquals(2, game.record()[4]);
      // Once destroyed, the game's MIDlet is no longer the current one.
      assertNotEquals("MIDlet destroyed", game.midlet(), MIDletBridge.getCurrentMIDlet());
   }

   /**
    * Hidden for a second (a call) or paused by the window (pauseApp, then startApp) and shown
    * again: frames come again, music restarts; the screen stays; a confirmation goes back to "No".
    */
   @Test
   public void interruptionResumesWhereItWas() throws Exception {
      toMainMenu(new GameHarness.Options(), true);
      interrupt(false);
      assertScreen(6, 0);
      assertTrue("title track restarted", titleMusic());
      interrupt(true);
      assertScreen(6, 0);
      assertTrue("title track restarted after startApp", titleMusic());

      game.choose(11);
      game.tap(UP);
      assertEquals(36, item(row()));
      interrupt(false);
      assertScreen(6, 132);
      assertEquals("back on \"No\"", 37, item(row()));
   }

   /**
    * Shows another screen, or pauses the MIDlet as the minimised window does; checks the game
    * paused with its music stopped; a second later shows the game again, or starts the MIDlet.
    */
   private void interrupt(boolean window) throws Exception {
      Display display = Display.getDisplay(game.midlet());
      MIDletAccess app = MIDletBridge.getMIDletAccess(game.midlet());
      if (window) {
         app.pauseApp();
      } else {
         game.onEventThread(() -> {
            display.setCurrent(new Form("call"));
            return null;
         });
      }
      // Checked on the event thread, where the hide or pause is handled, up to 50 times.
      for (int i = 0; i < 50 && !game.onEventThread(() -> game.getBool("GameCanvas", "paused")); i++) {
         // An empty task returns only after the events queued before it have run.
         game.onEventThread(() -> null); // until the hide event has run
      }
      assertTrue("paused", game.getBool("GameCanvas", "paused"));
      assertTrue("music stopped", silent());
      Thread.sleep(1000);
      if (window) {
         app.startApp();
      } else {
         game.onEventThread(() -> {
            display.setCurrent((Displayable) game.get("GloftMUM3", "gameCanvas"));
            return null;
         });
      }
      game.waitFrames(2);
   }

   /** * # 1 3 7 9 # in a menu unlocks all levels and difficulties; typed again it resets them. */
   @Test
   public void cheatCodeUnlocksAllThenResets() {
      toMainMenu(new GameHarness.Options(), false);
      int[] code = {GameHarness.STAR, GameHarness.POUND, '1', '3', '7', '9', GameHarness.POUND};
      key(code);
      assertEquals(6, game.getInt("GameCanvas", "unlockedLevels"));
      // 19 is the count with everything open; the reset brings it back to 1.
      assertEquals(19, game.getInt("GameCanvas", "unlockedCount"));
      assertFalse("Continue shown", hidden(1));
      assertEquals("saved", 6, game.record()[4]);
      assertEquals(19, game.record()[6]);

      key(code);
      assertEquals(1, game.getInt("GameCanvas", "unlockedLevels"));
      assertEquals(1, game.getInt("GameCanvas", "unlockedCount"));
      assertTrue("Continue hidden", hidden(1));
      assertEquals(1, game.record()[4]);
   }
}
