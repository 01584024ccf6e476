import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

/**
 * The terminal pipe puzzle (issue 6), one test a job, played with keys through the real MIDlet
 * (GameHarness). Level 2 holds a terminal of board size 1 (5 x 4) and the gate it opens (event
 * 101) before the exit. Each test continues the saved level 2, puts the hero next to the terminal
 * and presses fire there. Board: GameCanvas.boardTiles (bits 1 bottom, 2 left, 4 top, 8 right),
 * the path carved from (0,0) entered at the top to (W-1,H-1) left at the bottom in pathMoves.
 */
public class PuzzleTest {

   private static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT,
         RIGHT = GameHarness.RIGHT, FIRE = GameHarness.FIRE, SOFT_LEFT = GameHarness.SOFT_LEFT,
         SOFT_RIGHT = GameHarness.SOFT_RIGHT;

   private GameHarness game;

   @After
   public void stop() {
      if (game != null) {
         List<Throwable> errors = game.errors();
         game.close();
         assertTrue("errors: " + errors, errors.isEmpty());
      }
   }

   // ---- helpers ----

   private int gi(String field) {
      return game.getInt("GameCanvas", field);
   }

   private int f(Object o, String field) {
      return ((Number) game.get(o, field)).intValue();
   }

   private Object hero() {
      return game.get("GameCanvas", "hero");
   }

   private byte[] tiles() {
      return (byte[]) game.get("GameCanvas", "boardTiles");
   }

   /** The one object of the given type in the level's rooms. */
   private Object object(int type) {
      List<Object> found = new ArrayList<>();
      Object[][] lists = (Object[][]) game.get("GameCanvas", "roomLists");
      byte[] counts = (byte[]) game.get("GameCanvas", "roomListCounts");
      for (int i = 0; i < gi("roomTotal"); i++) {
         for (int j = 0; j < counts[i]; j++) {
            if (f(lists[i][j], "type") == type) found.add(lists[i][j]);
         }
      }
      assertEquals("objects of type " + type, 1, found.size());
      return found.get(0);
   }

   /** Continues the saved level 2 (record: hints on, 2 levels open, level 2 chosen) into play. */
   private void playLevel2() {
      byte[] save = new byte[38];
      save[1] = 1;
      save[4] = 2;
      save[5] = 1;
      save[6] = 1;
      game = GameHarness.start(new GameHarness.Options().save(save));
      game.waitUntil("sound question", () -> gi("screenState") == 6 && gi("menuId") == 133, 100);
      game.waitFrames(3); // keys are ignored for 2 frames after loading
      game.tap(FIRE);
      game.waitUntil("main menu", () -> gi("menuId") == 0, 20);
      // The low 16 bits are the item id; the bits above carry row flags.
      assertEquals("Continue preselected", 1, ((int[]) game.get("GameCanvas", "menuItems"))[gi("subState")] & 0xffff);
      game.tap(FIRE);
      game.waitForState(29, 200);
      // Fire is tapped through the level's opening screens until play (16) begins, up to 40 times.
      for (int i = 0; i < 40 && gi("screenState") != 16; i++) game.tap(FIRE);
      game.waitForState(16, 10);
      assertEquals("level 2", 1, gi("currentLevel"));
   }

   /**
    * Puts the hero 8 px left of the terminal and uses it: hero anim 18, state 28, puzzle play. Every
    * cell of the new board is a pipe piece with two openings.
    */
   private Object enterPuzzle() {
      Object terminal = object(1044);
      // Positions are 8.8 fixed point, so 16 << 8 is 16 px. The hero is moved only when farther
      // than that from the terminal, and 6 frames let it settle.
      if (Math.abs(f(hero(), "posX") - f(terminal, "posX")) > 16 << 8) {
         game.set(hero(), "posX", f(terminal, "posX") - (8 << 8));
         game.waitFrames(6);
      }
      game.press(FIRE);
      game.waitUntil("hero's use animation", () -> f(hero(), "sequence") == 18, 5);
      game.release(FIRE);
      game.waitForState(28, 5);
      game.waitUntil("puzzle play", () -> gi("screenState") == 25 && gi("puzzleState") == 1, 20);
      // Only the low four bits are openings.
      for (byte t : tiles()) assertEquals("openings of tile " + t, 2, Integer.bitCount(t & 0xf));
      return terminal;
   }

   /** Milliseconds of the 50 s puzzle time used so far. */
   private long used() {
      return System.currentTimeMillis() - (Long) game.get("GameCanvas", "puzzleStart");
   }

   /** Makes only ms of the puzzle time remain. */
   private void leaveTime(long ms) {
      // Moves the start back so that used() becomes 50000 - ms. For example, with 3000 ms used and
      // ms = 25000, the start moves back by 22000 and used() reads 25000.
      game.set("GameCanvas", "puzzleStart", (Long) game.get("GameCanvas", "puzzleStart") - (50000 - ms - used()));
   }

   /**
    * Quarter turns move each opening one side round: bottom 1 to left 2 to top 4 to right 8 and
    * back to 1. The precedence is bits << (turns % 4), and bits shifted past 8 wrap to the low
    * end. For example, rot(8, 1) = 16, which becomes 1. Two turns give the opposite side (1 and 4,
    * 2 and 8).
    */
   private static int rot(int bits, int turns) {
      int s = bits << turns % 4;
      return s & 0xf | s >> 4 & 0xf;
   }

   private void moveCursor(int col, int row) {
      while (gi("cursorCol") < col) game.tap(RIGHT);
      while (gi("cursorCol") > col) game.tap(LEFT);
      while (gi("cursorRow") < row) game.tap(DOWN);
      while (gi("cursorRow") > row) game.tap(UP);
   }

   /** Turns each path cell, with the cursor keys and fire, into the piece that joins its neighbours. */
   private void solve() {
      byte[] moves = (byte[]) game.get("GameCanvas", "pathMoves");
      int w = gi("boardW"), col = 0, row = 0;
      for (int k = 1; k < gi("pathLength") && gi("puzzleState") == 1; k++) {
         // The piece opens on the side it was entered from (the opposite of the previous move) and
         // on the side of the next move. A move down (1) then right (8) gives top 4 | right 8 =
         // 12.
         int want = rot(moves[k - 1], 2) | moves[k], turns = 0;
         while (rot(tiles()[row * w + col], turns) != want) assertTrue("piece fits", ++turns < 4);
         moveCursor(col, row);
         // fire until the piece fits: a tap pressed while a frame reads the keys is not seen
         for (int i = 0; i < 8 && tiles()[row * w + col] != want && gi("puzzleState") == 1; i++) game.tap(FIRE);
         col += moves[k] == 8 ? 1 : moves[k] == 2 ? -1 : 0;
         row += moves[k] == 1 ? 1 : moves[k] == 4 ? -1 : 0;
      }
   }

   /** Follows the pipe from a cell entered on side dir, marking cells, as the game traces it. */
   private static void trace(byte[] t, boolean[] lit, int w, int h, int col, int row, int dir) {
      // The walk stops on a cell that has no opening on the entered side, or on one already
      // marked. This keeps a looping pipe from running forever.
      for (int i = row * w + col; (t[i] & dir) != 0 && !lit[i]; i = row * w + col) {
         lit[i] = true;
         // Of the cell's two openings, the one not entered through is the way out.
         int out = t[i] & ~dir;
         if (out == 1 && row < h - 1) row++;
         else if (out == 2 && col > 0) col--;
         else if (out == 4 && row > 0) row--;
         else if (out == 8 && col < w - 1) col++;
         else return;
         // The next cell is entered on the side opposite the way out.
         dir = rot(out, 2);
      }
   }

   /** Red pixels of the timer bar (screen row 8). */
   private static int barWidth(BufferedImage img) {
      int n = 0;
      for (int x = 0; x < 128; x++) {
         if ((img.getRGB(x, 8) & 0xffffff) == 0xff0000) n++;
      }
      return n;
   }

   // ---- jobs ----

   /**
    * Fire at the terminal: the hero's use animation, the puzzle title screen (state 28) that loads
    * /m1, then the board of the terminal's size (index 1: 5 x 4) with a carved path from the top of
    * (0,0) to the bottom of (4,3), every cell a two-opening pipe, the path's pieces turned at random.
    */
   @Test
   public void fireAtTerminalOpensPuzzleWithShuffledBoard() {
      playLevel2();
      Object terminal = enterPuzzle();
      assertEquals("board size index", 1, ((int[]) game.get(terminal, "data"))[0]);
      assertEquals("puzzle's terminal", terminal, game.get("GameCanvas", "puzzleObject"));
      int w = gi("boardW"), h = gi("boardH");
      assertEquals("board width", 5, w);
      assertEquals("board height", 4, h);
      byte[] moves = (byte[]) game.get("GameCanvas", "pathMoves");
      int len = gi("pathLength"), col = 0, row = 0;
      assertEquals("enters (0,0) from the top", 1, moves[0]);
      assertEquals("leaves the last cell at the bottom", 1, moves[len - 1]);
      Set<Integer> cells = new HashSet<>();
      int turned = 0;
      for (int k = 1; k < len; k++) {
         // cells.add is false on a revisited cell, so the carved path never crosses itself.
         assertTrue("path stays on the board", col >= 0 && col < w && row >= 0 && row < h && cells.add(row * w + col));
         // Counts path cells whose piece is not already in its joining orientation.
         if (tiles()[row * w + col] != (rot(moves[k - 1], 2) | moves[k])) turned++;
         col += moves[k] == 8 ? 1 : moves[k] == 2 ? -1 : 0;
         row += moves[k] == 1 ? 1 : moves[k] == 4 ? -1 : 0;
      }
      // The last move leads down out of (w-1, h-1), one row below the board. For a 5 x 4 board
      // that is index 4 * 5 + 4 = 24.
      assertEquals("path ends below the last cell", h * w + w - 1, row * w + col);
      assertTrue("path pieces shuffled", turned > 0);
   }

   /**
    * Arrows and 2/4/6/8 move the cursor and stop at the board's edges; fire turns the piece under
    * it a quarter (bits shifted one place round) and the cells joined to either end light up
    * (boardVisited, drawn in the lit colour).
    */
   @Test
   public void cursorMovesAndFireTurnsPieceAndLightsJoinedCells() {
      playLevel2();
      enterPuzzle();
      // Each entry is {key, column after it, row after it}. LEFT and UP at (0,0) check that the
      // cursor stops at the edge.
      int[][] steps = {{LEFT, 0, 0}, {UP, 0, 0}, {RIGHT, 1, 0}, {GameHarness.num(6), 2, 0}, {DOWN, 2, 1},
            {GameHarness.num(8), 2, 2}, {GameHarness.num(4), 1, 2}, {GameHarness.num(2), 1, 1}, {LEFT, 0, 1}, {UP, 0, 0}};
      for (int[] s : steps) {
         game.tap(s[0]);
         assertEquals("column after key " + s[0], s[1], gi("cursorCol"));
         assertEquals("row after key " + s[0], s[2], gi("cursorRow"));
      }
      int w = gi("boardW"), h = gi("boardH"), x = gi("boardX"), y = gi("boardY");
      BufferedImage frame = game.screenshot();
      for (int i = 0; i < w * h; i++) {
         // Cells are 13 px apart; the top-left pixel of each cell is where the cursor frame shows
         // yellow.
         boolean yellow = (frame.getRGB(x + i % w * 13, y + i / w * 13) & 0xffff00) == 0xffff00;
         assertEquals("cursor frame drawn only on its cell, not on cell " + i, i == 0, yellow);
      }
      int litStart = 0;
      for (int turn = 0; turn < 4; turn++) {
         int before = tiles()[0];
         game.tap(FIRE);
         assertEquals("quarter turn", rot(before, 1), tiles()[0]);
         boolean[] lit = new boolean[w * h];
         // Lit cells are those joined to the exit side of the end cell (entered at the bottom) and
         // to the entry of (0,0) (entered at the top).
         trace(tiles(), lit, w, h, w - 1, h - 1, 1);
         trace(tiles(), lit, w, h, 0, 0, 4);
         assertArrayEquals("lit cells", lit, (boolean[]) game.get("GameCanvas", "boardVisited"));
         BufferedImage img = game.screenshot();
         for (int i = 0; i < w * h; i++) {
            // cells are redrawn only under the cursor, so only lit cells and (0,0) are checked
            int green = img.getRGB(x + i % w * 13 + 6, y + i / w * 13 + 6) >> 8 & 0xff;
            if (lit[i] || i == 0) assertEquals("cell " + i + " drawn lit", lit[i], green > 0xd0);
         }
         if (lit[0]) litStart++;
      }
      // Over four quarter turns, a two-opening piece opens to the top in exactly two, so (0,0)
      // must be lit in at least two of them.
      assertTrue("(0,0) lit in the two turns it opens to the top", litStart >= 2);
   }

   /** The red timer bar is 118 px wide at the start and shrinks with the time used of 50 s. */
   @Test
   public void timerBarShrinksOverFiftySeconds() {
      playLevel2();
      enterPuzzle();
      int full = barWidth(game.screenshot());
      // A few pixels of tolerance cover time already used before the screenshot. The same goes for
      // half of 118 (59) and a tenth (11.8).
      assertTrue("full bar " + full, full >= 114 && full <= 118);
      leaveTime(25000);
      int half = barWidth(game.screenshot());
      assertTrue("half bar " + half, half >= 56 && half <= 59);
      leaveTime(5000);
      int tenth = barWidth(game.screenshot());
      assertTrue("tenth bar " + tenth, tenth >= 9 && tenth <= 12);
      assertEquals("still playing", 1, gi("puzzleState"));
   }

   /**
    * Solving it: the flow runs through the joined pipe (state 3, (0,0) to the end cell), the success
    * screen (state 4) waits for fire, which returns to play with the energy given back, the
    * terminal used and its gate opened: the hero walks through it.
    */
   @Test
   public void solvingRunsFlowThenFireReturnsAndOpensGate() {
      playLevel2();
      Object terminal = enterPuzzle();
      Object gate = object(1045);
      assertEquals("gate closed", 0, f(gate, "state"));
      solve();
      Set<Integer> flowed = new HashSet<>();
      game.waitUntil("success screen", () -> {
         // Cells the flow passes are keyed as row * 10 + col.
         if (gi("puzzleState") == 3) flowed.add(gi("walkRow") * 10 + gi("walkCol"));
         return gi("puzzleState") == 4;
      }, 100);
      assertTrue("solved", game.getBool("GameCanvas", "puzzleSolved"));
      boolean[] joined = new boolean[20];
      // Traced back from the end cell entered at the bottom; 34 is row 3, column 4.
      trace(tiles(), joined, 5, 4, 4, 3, 1);
      Set<Integer> pipe = new HashSet<>();
      for (int i = 0; i < 20; i++) {
         if (joined[i]) pipe.add(i / 5 * 10 + i % 5);
      }
      assertTrue("pipe joins the end cell to (0,0) " + pipe, pipe.contains(34) && pipe.contains(0));
      assertEquals("flow ran through the whole pipe", pipe, flowed);
      game.waitFrames(3);
      assertEquals("waits for fire", 4, gi("puzzleState"));
      game.tap(FIRE);
      game.waitForState(16, 5);
      assertEquals("energy back", 100, f(hero(), "health"));
      game.waitUntil("gate open", () -> f(gate, "state") == 4, 30);
      assertEquals("terminal used", 2, f(terminal, "state"));
      game.press(RIGHT);
      game.waitUntil("hero past the gate", () -> f(hero(), "posX") > f(gate, "posX"), 30);
      game.release(RIGHT);
   }

   /**
    * Time running out: failure (state 4, not solved) with the death menu (10). Its Menu asks to quit
    * (139) and No comes back; Retry returns to the checkpoint saved at the terminal with the
    * terminal usable again (penalty +1). After a second time-out, Menu then Yes goes to the main menu.
    */
   @Test
   public void timeOutShowsDeathMenuRetryReturnsToTerminalMenuQuits() {
      playLevel2();
      Object terminal = enterPuzzle();
      // Compared in whole pixels, since >> 8 drops the fixed-point fraction.
      int heroX = f(hero(), "posX") >> 8;
      assertEquals("checkpoint saved at the terminal", heroX, gi("startX") >> 8);
      // With 300 ms left, the time-out comes within the 20-frame wait.
      leaveTime(300);
      game.waitUntil("failure", () -> gi("puzzleState") == 4, 20);
      assertFalse("not solved", game.getBool("GameCanvas", "puzzleSolved"));
      assertEquals("death menu", 10, gi("menuId"));
      game.waitFrames(2);
      game.tap(SOFT_RIGHT);
      game.waitUntil("quit question", () -> gi("menuId") == 139, 5);
      assertEquals("No preselected", 2, gi("subState"));
      game.tap(FIRE);
      game.waitUntil("death menu again", () -> gi("menuId") == 10, 5);
      assertEquals(25, gi("screenState"));
      game.tap(SOFT_LEFT);
      game.waitForState(16, 10);
      game.waitFrames(3);
      assertEquals("penalty", 1, gi("penalty"));
      assertEquals("same level", 1, gi("currentLevel"));
      assertEquals("back at the terminal", heroX, f(hero(), "posX") >> 8);
      assertNotSame("objects rebuilt", terminal, object(1044));
      assertEquals("terminal usable", 1, f(object(1044), "state"));
      assertTrue("hero alive", f(hero(), "health") > 0);

      enterPuzzle();
      leaveTime(300);
      game.waitUntil("failure", () -> gi("puzzleState") == 4 && gi("menuId") == 10, 20);
      game.waitFrames(2);
      game.tap(SOFT_RIGHT);
      game.waitUntil("quit question", () -> gi("menuId") == 139, 5);
      // UP moves from the preselected "No" to "Yes".
      game.tap(UP);
      game.tap(FIRE);
      game.waitUntil("main menu", () -> gi("screenState") == 6 && gi("menuId") == 0, 30);
   }

   /** Left soft pauses the puzzle (state 17, menu 6); Resume gives the paused time back. */
   @Test
   public void leftSoftPausesAndResumeGivesPausedTimeBack() {
      playLevel2();
      enterPuzzle();
      game.waitFrames(5);
      game.tap(SOFT_LEFT);
      // Measured after the pause key, so only time counted during and after the pause is compared.
      long before = used(), pausedAt = System.currentTimeMillis();
      game.waitUntil("pause menu", () -> gi("screenState") == 17 && gi("menuId") == 6, 5);
      assertEquals("Resume preselected", 32, ((int[]) game.get("GameCanvas", "menuItems"))[gi("subState")] & 0xffff);
      game.waitFrames(30);
      game.tap(FIRE);
      long paused = System.currentTimeMillis() - pausedAt;
      game.waitForState(25, 5);
      assertEquals("still playing", 1, gi("puzzleState"));
      assertTrue("paused " + paused + " ms", paused > 2000);
      long gained = used() - before;
      // Less than half the paused time may be counted; counting the whole pause would exceed it.
      assertTrue("time used across the pause " + gained + " ms", gained >= 0 && gained < paused / 2);
   }
}
