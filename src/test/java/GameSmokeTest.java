import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Starts the real MIDlet in MicroEmulator and checks that it gets through start-up. */
public class GameSmokeTest {

   private GameHarness game;

   @After
   public void stop() {
      if (game != null) game.close();
   }

   /**
    * Asserts: with the data files in place, start-up (splash, text pages, loading) ends in the
    * main loop: screenState 6 showing menu 133 (the start-up "enable sound?" question). FIRE
    * answers it ("No" is preselected, item 43): the main menu (menu 0) opens and the 38-byte save
    * record of store MUM3 is written with music off. No exception is thrown on the way.
    */
   @Test
   public void startsPastSplashToSoundQuestionThenMainMenu() {
      // Checked first, so a missing data file gives this message rather than a start-up timeout.
      assertNotNull("data file /d1 missing from src/main/resources",
            GameSmokeTest.class.getResource("/d1"));
      game = GameHarness.start();
      // 100 frames cover the splash, the text pages and the loading.
      game.waitUntil("start-up sound question (state 6, menu 133)",
            () -> game.getInt("GameCanvas", "screenState") == 6
                  && game.getInt("GameCanvas", "menuId") == 133, 100);
      game.waitFrames(3); // keys are ignored for 2 frames after loading
      game.tap(GameHarness.FIRE);
      game.waitUntil("main menu", () -> game.getInt("GameCanvas", "menuId") == 0, 20);
      assertEquals(6, game.getInt("GameCanvas", "screenState"));
      byte[] save = game.record();
      assertNotNull("record store MUM3 written", save);
      // The save record is 38 bytes; byte 0 holds the music flag.
      assertEquals(38, save.length);
      assertEquals("music off", 0, save[0]);
      // Any exception logged or printed during the run fails the test.
      assertTrue("errors: " + game.errors(), game.errors().isEmpty());
   }

   /**
    * Asserts: a save record put in store MUM3 before start-up is loaded (unlockedLevels,
    * selectedLevel, best score of level 1), the game writes it back when it exits, and a restart
    * with the same store loads it again.
    */
   @Test
   public void loadsSavedProgressAndKeepsItAcrossRestart() {
      byte[] save = new byte[38];
      save[1] = 1;      // hints on
      save[4] = 3;      // unlockedLevels
      save[5] = 2;      // selectedLevel
      // Bytes 8 and 9 are the best score of level 1, low byte first: 0xd2 + 0x04 * 256 = 210 +
      // 1024 = 1234.
      save[8] = (byte) 0xd2; // best score of level 1 = 1234, little-endian
      save[9] = 0x04;
      game = GameHarness.start(new GameHarness.Options().save(save));
      game.waitUntil("start-up sound question", () -> game.getInt("GameCanvas", "menuId") == 133, 100);
      assertEquals(3, game.getInt("GameCanvas", "unlockedLevels"));
      assertEquals(2, game.getInt("GameCanvas", "selectedLevel"));
      assertEquals(1234, ((int[]) game.get("GameCanvas", "bestScores"))[0]);

      game = game.restart(); // exits through screenState 0, which saves
      game.waitUntil("start-up sound question", () -> game.getInt("GameCanvas", "menuId") == 133, 100);
      assertEquals(3, game.getInt("GameCanvas", "unlockedLevels"));
      // Byte 4 of the record is unlockedLevels, written back when the game exits.
      assertEquals(3, game.record()[4]);
      assertTrue("errors: " + game.errors(), game.errors().isEmpty());
   }
}
