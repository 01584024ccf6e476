import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The object jobs, one test each, played with keys through the real MIDlet (GameHarness) on
 * level 1 (index 0). Its objects lie on the stretch tools/MakeData.java LevelOne adds before the
 * exit; col(i) is that stretch's column i (the decoration drawn into the tile buffer stands on
 * column 1). Floor: feet at FLOOR, except the ledge 72-75 (32 px higher) and the pits 76-80,
 * 86-91, 100-102 (64 px lower). Objects: item 14, zone 16 (event 101), gate 1 at 23, shooter 30
 * (walks left up to gate 1), striker 41, laser 53 (beam over column 52), refill 55, switch 57
 * (event 102 stops the laser), checkpoint 59, deadly gap 61, terminal 64, gate 2 at 68, rope 78,
 * moving platform 86-92, crumbling platform 101, spawner zones 108/109 and spawner 119, cutscene
 * zone 128 (actor on column 132), second striker 141, boss 160. A teleport only puts the hero in
 * front of an object; the job itself runs from the keys. Hero states: 1 stand, 4 fall, 9 jump,
 * 16 on the rope; hero anims 25 strike, 26 takedown, 27 throw, 31 shot, 32 counter, 34 hurt.
 */
public class ObjectsTest {

   private static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT,
         RIGHT = GameHarness.RIGHT, FIRE = GameHarness.FIRE, SOFT_L = GameHarness.SOFT_LEFT,
         SOFT_R = GameHarness.SOFT_RIGHT;
   private static final int FLOOR = 239;

   private GameHarness game;
   private int base;

   @After
   public void stop() {
      if (game != null) {
         game.close();
         // Checked after close so that errors logged anywhere in the run fail the test, even when
         // its asserts passed.
         assertTrue("errors: " + game.errors(), game.errors().isEmpty());
      }
   }

   // ---- helpers ----

   /** Starts level 1 with New game (hints on or off), skipping the briefing with the left soft key. */
   private void play(boolean hints) {
      byte[] save = new byte[38];
      // Byte 1 carries the hints choice; the tests with hints off rely on it.
      save[1] = (byte) (hints ? 1 : 0);
      save[4] = 1;
      save[6] = 1;
      game = GameHarness.start(new GameHarness.Options().save(save));
      game.waitUntil("sound question", () -> gi("screenState") == 6 && gi("menuId") == 133, 100);
      game.waitFrames(3);
      game.tap(FIRE);
      game.waitUntil("main menu", () -> gi("menuId") == 0, 20);
      game.waitFrames(2);
      // Taps DOWN until the selected entry's low 16 bits read 2. The 10-tap cap ends the loop if
      // no entry matches, and FIRE then picks whatever is selected.
      for (int i = 0; i < 10 && (((int[]) game.get("GameCanvas", "menuItems"))[gi("subState")] & 0xffff) != 2; i++) {
         game.tap(DOWN);
      }
      game.tap(FIRE);
      game.waitForState(29, 60);
      game.waitFrames(2);
      game.tap(SOFT_L);
      game.waitForState(16, 10);
      game.waitFrames(3);
      // The first type-1030 object is the decoration on column 1, 24 px right of the stretch's
      // start, so col(i) = base + 16 * i. For example, a decoration at x 1000 gives base 976,
      // col(1) 992 and col(14) 1200.
      base = x(objects(1030).get(0)) - 24;
   }

   private int gi(String field) {
      return game.getInt("GameCanvas", field);
   }

   private int col(int i) {
      return base + 16 * i;
   }

   private Object hero() {
      return game.get("GameCanvas", "hero");
   }

   private int hero(String field) {
      return in(hero(), field);
   }

   private int in(Object o, String field) {
      return ((Number) game.get(o, field)).intValue();
   }

   private int x(Object o) {
      // posX carries 8 fraction bits, so 0x1A80 gives 26. Unlike posX / 256, the shift rounds
      // negative values down rather than toward zero.
      return in(o, "posX") >> 8;
   }

   private int y(Object o) {
      return in(o, "posY") >> 8;
   }

   private int[] data(Object o) {
      return (int[]) game.get(o, "data");
   }

   /** The level's objects of one type, in room order. */
   private List<Object> objects(int type) {
      List<Object> r = new ArrayList<>();
      Object[][] lists = (Object[][]) game.get("GameCanvas", "roomLists");
      byte[] counts = (byte[]) game.get("GameCanvas", "roomListCounts");
      for (int i = 0; i < gi("roomTotal"); i++) {
         for (int j = 0; j < counts[i]; j++) {
            // Null slots are skipped. The order is room, then slot, so get(0) is the first such
            // object in the level; tests that take get(0) or get(1) depend on that.
            if (lists[i][j] != null && in(lists[i][j], "type") == type) r.add(lists[i][j]);
         }
      }
      return r;
   }

   /** The object of that type at world x. */
   private Object at(int type, int x) {
      for (Object o : objects(type)) {
         // Matches only the exact pixel x, so the callers' offsets (gates and items at +8) must be
         // right.
         if (x(o) == x) return o;
      }
      throw new AssertionError("no object " + type + " at " + x);
   }

   /** Puts the hero, standing, at (x, y) between two frames, and lets it settle. */
   private void put(int x, int y) {
      game.putHero(x, y);
      game.waitFrames(5);
   }

   private void hold(int key, int frames) {
      game.press(key);
      game.waitFrames(frames);
      game.release(key);
      game.waitFrames(2);
   }

   private void until(String what, java.util.function.BooleanSupplier cond, int frames) {
      game.waitUntil(what, cond, frames);
   }

   private boolean is(Object o, String field) {
      return (Boolean) game.get(o, field);
   }

   private boolean facingLeft(Object o) {
      return (in(o, "flags") & 1) != 0;
   }

   // ---- enemies and the hero's attacks ----

   /**
    * The striker patrols (walk anim 6 moves it), spots the hero (state 7), shoots (-10, hero anim
    * 31) and strikes (-15, hero anim 34); a strike from the hero kills it. Behind the opened gate
    * the shooter dies from two of the hero's shots. Both kills are on the results.
    */
   @Test
   public void enemiesPatrolSpotShootStrikeAndDie() {
      play(true);
      Object striker = at(19211, col(41)), shooter = at(19211, col(30));
      put(col(35), FLOOR);
      until("patrol", () -> in(striker, "sequence") == 6 && x(striker) < col(41), 30);
      until("spotted", () -> in(striker, "state") == 7, 60);
      until("shot", () -> hero("sequence") == 31, 60);
      // From 100, the shot takes 10 (90) and the strike 15 (75).
      assertEquals(90, hero("health"));
      until("struck", () -> hero("sequence") == 34, 80);
      assertEquals(75, hero("health"));
      // Within 48 px and in sequence 19, the striker is in the hero's reach.
      until("close", () -> Math.abs(x(striker) - hero("posX") / 256) <= 48 && in(striker, "sequence") == 19, 40);
      game.tap(FIRE);
      assertEquals("hero strike", 25, hero("sequence"));
      until("dead", () -> gi("kills") == 1, 20);

      // Column 16 holds the zone whose event 101 opens gate 1; +4 keeps the hero inside it.
      put(col(16) + 4, FLOOR);   // in the zone: gate 1 opens
      until("gate open", () -> in(at(1045, col(23) + 8), "state") == 4, 20);
      // Capped at 8 shots; the loop stops as soon as the shooter's health reaches 0.
      for (int i = 0; i < 8 && in(shooter, "health") > 0; i++) {
         game.tap(FIRE);
         game.waitFrames(8);
      }
      until("shot dead", () -> gi("kills") == 2, 30);
      Object exit = null;
      for (Object z : objects(1025)) {
         // The exit zone is the one whose data[2] is 255; the hero is put 32 px past it.
         if (data(z)[2] == 255) exit = z;
      }
      put(x(exit) + 32, FLOOR);
      game.waitForState(19, 120);
      assertEquals("kills on the results", 2, gi("kills"));
   }

   /**
    * Takedown: FIRE at the back of the shooter held at gate 1 (hero anim 26, enemy 10). Counter:
    * FIRE in the first frames of the striker's blow (32, 12). Throw: turn away from the second
    * striker as it strikes, then the key toward it (27, 9). Each kills.
    */
   @Test
   public void heroTakesDownCountersAndThrows() {
      play(true);
      Object shooter = at(19211, col(30));
      put(col(19), FLOOR);   // near, on the other side of gate 1
      // The shooter walks left and is held at most 26 px right of the gate's x, col(23) + 8.
      until("shooter at the gate", () -> x(shooter) <= col(23) + 8 + 26, 80);
      // 32 px to its right and then facing left puts the hero at the shooter's back.
      put(x(shooter) + 32, FLOOR);
      game.tap(LEFT);
      assertTrue("turned", facingLeft(hero()));
      game.tap(FIRE);
      assertEquals("takedown", 26, hero("sequence"));
      assertEquals(10, in(shooter, "sequence"));
      until("dead", () -> gi("kills") == 1, 20);

      Object striker = at(19211, col(41));
      put(col(35), FLOOR);
      // frame >= 1 waits until the blow has started; FIRE must then land in its first frames.
      until("blow", () -> in(striker, "sequence") == 13 && in(striker, "frame") >= 1, 150);
      int health = hero("health");
      game.tap(FIRE);
      assertEquals("counter", 32, hero("sequence"));
      assertEquals(12, in(striker, "sequence"));
      until("dead", () -> gi("kills") == 2, 20);
      game.waitFrames(10);
      assertEquals("no blow landed", health, hero("health"));

      Object second = at(19211, col(141));
      put(col(135), FLOOR);
      until("blow", () -> in(second, "sequence") == 13, 150);
      // The second striker stands to the right, so LEFT turns away and RIGHT is the key toward it.
      game.tap(LEFT);
      game.tap(RIGHT);
      assertEquals("throw", 27, hero("sequence"));
      assertEquals(9, in(second, "sequence"));
      until("dead", () -> gi("kills") == 3, 20);
   }

   /**
   * Boss: eight shots bring it to two thirds (80), the finisher starts and the prompt shows; a wrong
   * key puts it back to 90; two more shots, then DOWN (crawl under it), UP (onto it), FIRE kills it.
   */
   @Test
   public void bossFinisherAfterTwoThirds() {
      play(true);
      Object boss = at(19211, col(160));
      put(col(153), FLOOR);
      game.waitFrames(25);   // the camera catches up
      // 28 frame pixels; the red bar is 2 px tall, so 2 * 10 pixels means 10 px long.
      assertEquals("bar frame above the boss", 28, pixels(0xFFE400));
      assertEquals("bar 10 px at full health", 2 * 10, pixels(0xFF0000));
      for (int i = 0; i < 30 && !is(boss, "finisherActive"); i++) {
         game.tap(FIRE);
         game.waitFrames(5);
      }
      assertEquals(80, in(boss, "health"));
      // The bar scales with health: at two thirds of full, 10 px becomes 6.
      assertEquals("bar 6 px at two thirds", 2 * 6, pixels(0xFF0000));
      assertEquals("prompt", 1, objects(1057).size());
      game.tap(RIGHT);
      // A wrong key during the finisher sets health to 90, above the two-thirds mark, so two more
      // shots are needed before the finisher can start again.
      assertEquals("wrong key", 90, in(boss, "health"));
      until("finisher off", () -> !is(boss, "finisherActive") && objects(1057).isEmpty(), 5);

      put(col(153), FLOOR);
      for (int i = 0; i < 30 && !is(boss, "finisherActive"); i++) {
         game.tap(FIRE);
         game.waitFrames(5);
      }
      // DOWN only crawls under the boss once it is within 34 px.
      until("boss close", () -> Math.abs(x(boss) - x(hero())) <= 34, 15);
      game.tap(DOWN);
      until("under it", () -> in(boss, "finisherStep") == 1, 15);
      game.tap(UP);
      assertEquals("on top", 64, hero("sequence"));
      game.waitFrames(2);
      game.tap(FIRE);
      until("boss dead", () -> gi("kills") == 1, 20);
      assertEquals(8, in(boss, "sequence"));
   }

   /**
    * Spawner: the zones arm it and lock the camera (bars come in and stay); the lock holds while
    * the hero waits at the edge of the view; it sends its three enemies one after another, each
    * shot down; then the lock is released and the bars go.
    */
   @Test
   public void spawnerLocksArenaUntilItsEnemiesAreGone() {
      play(true);
      put(col(105), FLOOR);
      game.press(RIGHT);
      until("locked", () -> game.getBool("GameCanvas", "cameraLock"), 20);
      game.release(RIGHT);
      until("bars in", () -> gi("lockBarsState") == 2, 20);
      // Kept to prove at the end that the camera never moved while locked.
      int camX = gi("camX");
      Object spawner = objects(17420).get(0);
      // The hero waits 80 frames at the edge of the view; the lock must hold and the spawner keep
      // an owner with no kill yet.
      for (int i = 0; i < 8; i++) {
         game.waitFrames(10);
         assertTrue("lock held while the first enemy lives", game.getBool("GameCanvas", "cameraLock")
               && game.get(spawner, "owner") != null && gi("kills") == 0);
      }
      BufferedImage s = game.screenshot();
      // The bars are 12 rows each: rows 22-33 at the top and 118-129 at the bottom, both black at
      // x 64.
      for (int y = 0; y < 12; y++) {
         assertEquals("top bar, row " + y, 0, s.getRGB(64, 22 + y) & 0xFFFFFF);
         assertEquals("bottom bar, row " + y, 0, s.getRGB(64, 129 - y) & 0xFFFFFF);
      }
      // The cap of 600 taps of 2 frames bounds the wait; the lock must hold until the third kill.
      for (int i = 0; i < 600 && gi("kills") < 3; i++) {
         game.tap(FIRE);
         game.waitFrames(2);
         assertTrue("lock held, kills " + gi("kills") + ", spawners " + objects(17420).size(),
               gi("kills") == 3 || game.getBool("GameCanvas", "cameraLock"));
      }
      assertEquals(3, gi("kills"));
      assertEquals("camera held", camX, gi("camX"));
      until("released", () -> !game.getBool("GameCanvas", "cameraLock") && gi("lockBarsState") == 0, 120);
      // The spawner's health counts the enemies it has left to send.
      assertEquals("spawns left", 0, in(objects(17420).get(0), "health"));
   }

   // ---- pickups, zones, gates, hazards ----

   /** FIRE over the item: item counter +1 (1000 points each on the results); the refill restores energy. */
   @Test
   public void pickupsAddItemsAndRestoreEnergy() {
      play(true);
      put(col(14) + 8, FLOOR);
      game.tap(FIRE);
      assertEquals("pick-up move", 35, hero("sequence"));
      // data[15] is the hero's item counter.
      until("item", () -> data(hero())[15] == 1, 20);
      Object item = at(1040, col(14) + 8);
      until("taken", () -> in(item, "state") == 4, 20);

      put(col(52) + 8, FLOOR);   // in the laser
      until("hurt", () -> hero("health") < 100, 60);
      put(col(55) + 8, FLOOR);
      game.tap(FIRE);
      until("refilled", () -> hero("health") == 100, 20);
      // The refill restores energy only; the item count stays at 1.
      assertEquals(1, data(hero())[15]);
   }

   /** Hints on: the hint zone shows its bank-3 text and the sign is drawn; hints off: neither. */
   @Test
   public void hintZoneAndSignOnlyWithHints() {
      for (boolean hints : new boolean[] {true, false}) {
         play(hints);
         Object zone = at(1027, col(9));
         put(col(7), FLOOR);
         game.waitFrames(20);   // the camera catches up
         assertEquals(hints ? 1 : 0, signPixels());
         game.press(RIGHT);
         game.waitFrames(6);
         game.release(RIGHT);
         if (hints) {
            until("hint text", () -> gi("focusItem") == data(zone)[4], 10);
         } else {
            game.waitFrames(10);
            assertEquals(-1, gi("focusItem"));
         }
         // play() replaces game, so each pass closes its own harness.
         game.close();
      }
      // Both harnesses are already closed, so stop() then does nothing.
      game = null;
   }

   /** 1 if the sign (hint sprite colour FFEE33 box) is on screen. */
   private int signPixels() {
      // Gives 0 or 1 rather than a pixel count, so the assertion does not depend on the sprite's
      // size.
      return pixels(0xFFEE33) > 0 ? 1 : 0;
   }

   /** Pixels of that colour on the next frame. */
   private int pixels(int rgb) {
      BufferedImage s = game.screenshot();
      int n = 0;
      for (int y = 0; y < s.getHeight(); y++) {
         for (int x = 0; x < s.getWidth(); x++) {
            if ((s.getRGB(x, y) & 0xFFFFFF) == rgb) n++;
         }
      }
      return n;
   }

   /**
    * Gate 1, closed, stops the hero 24 px before it, the shooter 24 px behind it, and the hero's
    * shots; the zone's event opens it (anim 4, then open). Gate 2 opens from the terminal (FIRE).
    */
   @Test
   public void gatesBlockUntilAnEventOpensThem() {
      play(true);
      Object gate = at(1045, col(23) + 8), shooter = at(19211, col(30));
      put(col(19), FLOOR);
      // A window of 20 to 26 px, not a single x, because the shooter's stop point is checked while
      // it is still walking (sequence 6).
      until("shooter held", () -> x(shooter) >= x(gate) + 20 && in(shooter, "sequence") == 6
            && x(shooter) <= x(gate) + 26, 60);
      hold(RIGHT, 20);
      assertEquals("hero held", x(gate) - 24, x(hero()));
      put(col(19), FLOOR);
      game.tap(FIRE);
      game.waitFrames(15);
      // Health still at 10 means no shot got past the closed gate.
      assertEquals("shot stopped", 10, in(shooter, "health"));
      // Every pooled shot must also be gone, not still in flight.
      for (Object shot : (Object[]) game.get("GameCanvas", "poolObjects")) {
         assertFalse(is(shot, "alive"));
      }
      assertEquals(0, in(gate, "state"));
      // Six frames left from column 19 reach the zone on column 16.
      hold(LEFT, 6);   // back into the zone
      until("open", () -> in(gate, "state") == 4, 20);
      until("shooter through", () -> x(shooter) < x(gate), 60);

      Object gate2 = at(1045, col(68) + 8);
      put(col(64) + 8, FLOOR);
      game.tap(FIRE);
      assertEquals("terminal used", 18, hero("sequence"));
      until("gate 2 open", () -> in(gate2, "state") == 4, 30);
   }

   /**
    * The laser cycles idle (0), warning (1), beam (2, 3); standing in it takes 20 a hit, only in
    * states 2 and 3. The switch's event (102) stops it: no more damage.
    */
   @Test
   public void laserCyclesHurtsAndAnEventStopsIt() {
      play(true);
      Object laser = objects(1053).get(0);
      // Indexed by state; a state outside 0-3 would throw here.
      boolean[] seen = new boolean[4];
      put(col(50), FLOOR);
      for (int i = 0; i < 60; i++) {
         seen[in(laser, "state")] = true;
         game.waitFrames(1);
      }
      assertTrue("cycle", seen[0] && seen[1] && seen[2] && seen[3]);
      until("beam", () -> in(laser, "state") == 2, 60);
      put(col(52) + 8, FLOOR);
      until("hurt", () -> hero("health") < 100, 10);
      // Hits of 20 from 100 leave multiples of 20 (80, 60 ...).
      assertEquals("20 a hit", 0, hero("health") % 20);
      put(col(57) + 8, FLOOR);
      game.tap(FIRE);
      // data[5] reading 0 is what this test takes as the laser being stopped by event 102.
      until("switch taken", () -> data(laser)[5] == 0, 20);
      put(col(52) + 8, FLOOR);
      int health = hero("health");
      game.waitFrames(60);
      assertEquals("stopped", health, hero("health"));
   }

   /**
    * The rope: a jump from the ledge into it catches it (state 16), it swings; DOWN lets go into
    * the pit; caught again, UP jumps off onto the far side.
    */
   @Test
   public void ropeIsCaughtSwingsAndIsLeft() {
      play(true);
      Object rope = objects(1054).get(0);
      for (int leave : new int[] {DOWN, UP}) {
         // The ledge over columns 72-75 is 32 px above FLOOR.
         put(col(74), FLOOR - 32);
         hold(RIGHT, 3);   // to the edge
         // The hero must come to rest at the edge before the jump.
         game.waitFrames(12);
         game.tap(UP);
         until("caught", () -> hero("state") == 16, 10);
         assertEquals(x(rope), x(hero()));
         until("swings", () -> data(rope)[1] >= 20, 20);
         assertTrue(x(hero()) > x(rope));
         game.tap(leave);
         until("left", () -> hero("state") == 1, 30);
         // DOWN drops into pit 76-80, 64 px below FLOOR; UP lands on the floor beyond it.
         assertEquals(leave == DOWN ? FLOOR + 64 : FLOOR, y(hero()));
         assertTrue(leave == DOWN ? x(hero()) < col(81) : x(hero()) >= col(81) + 16);
      }
   }

   /** The moving platform carries the hero across its pit; the crumbling one falls after contact and comes back. */
   @Test
   public void platformsCarryAndCrumble() {
      play(true);
      List<Object> platforms = objects(31);
      // Room order: the moving platform (86-92) comes before the crumbling one (101).
      Object moving = platforms.get(0), crumbling = platforms.get(1);
      put(col(84), FLOOR);
      hold(RIGHT, 6);
      until("carried to the far side", () -> x(moving) == col(92), 60);
      assertEquals(1, hero("state"));
      assertEquals(FLOOR, y(hero()));
      assertTrue("on it", Math.abs(x(hero()) - x(moving)) <= 24);

      put(col(98), FLOOR);
      hold(RIGHT, 8);
      until("crumbles", () -> in(crumbling, "state") == 4, 20);
      until("falls in", () -> y(hero()) == FLOOR + 64, 30);
      // The platform is back only when its state is 0 and flag 0x800000 is clear.
      until("back", () -> in(crumbling, "state") == 0 && (in(crumbling, "flags") & 0x800000) == 0, 80);
      put(col(101) + 8, FLOOR);
      game.waitFrames(5);
      assertEquals("stands on it again", FLOOR, y(hero()));
   }

   /**
    * Checkpoint: item taken and gate 1 opened by its zone before it; past it the hero dies in the
    * deadly gap; Retry puts him back at the checkpoint with the item still taken and the gate open.
    */
   @Test
   public void checkpointRetryKeepsEarlierChanges() {
      play(true);
      put(col(14) + 8, FLOOR);
      game.tap(FIRE);
      until("item", () -> data(hero())[15] == 1, 20);
      put(col(16) + 4, FLOOR);
      Object gate = at(1045, col(23) + 8);
      until("gate open", () -> in(gate, "state") == 4, 20);
      put(col(58), FLOOR);
      // 12 frames carry the hero from column 58 over checkpoint 59 into the gap at 61.
      hold(RIGHT, 12);   // over the checkpoint, into the gap
      until("death menu", () -> gi("screenState") == 17 && gi("menuId") == 10, 90);
      game.waitFrames(3);
      game.tap(SOFT_L);
      game.waitForState(16, 30);
      game.waitFrames(5);
      // Retry restarts at column 60.
      assertEquals("back at the checkpoint", col(60), x(hero()));
      // One death and retry leave a penalty of 1.
      assertEquals(1, gi("penalty"));
      assertEquals(1, data(hero())[15]);
      assertEquals("item gone", 4, in(at(1040, col(14) + 8), "state"));
      assertEquals("gate open", 4, in(at(1045, col(23) + 8), "state"));
   }

   /**
    * Cutscene: its zone starts it; the camera pans to the actor, which appears, and the first
    * caption shows; FIRE goes to the second; right soft skips the rest; the hero stands where
    * the actor did and moves again.
    */
   @Test
   public void cutscenePansShowsActorCaptionsAndSkips() {
      play(true);
      put(col(126), FLOOR);
      game.press(RIGHT);
      until("started", () -> game.getBool("GameCanvas", "inCutscene"), 20);
      game.release(RIGHT);
      int actorX = col(132);
      // camX is negated and in 8.8 fixed point; the pan ends with the actor 93 px from the view's
      // left. For example, actorX 2100 means camX >> 8 == -2007.
      until("panned", () -> gi("camX") >> 8 == -(actorX - 93), 30);
      Object actor = ((Object[]) game.get("GameCanvas", "cutsceneActors"))[0];
      assertNotNull("actor", actor);
      assertEquals(actorX, x(actor));
      int first = gi("captionId");
      assertTrue("caption", first > 0);
      game.tap(FIRE);
      until("next caption", () -> gi("captionId") == first + 1, 5);
      game.tap(SOFT_R);
      until("ended", () -> !game.getBool("GameCanvas", "inCutscene"), 5);
      game.waitFrames(3);
      // On skipping, the hero takes the actor's place.
      assertEquals(actorX, x(hero()));
      assertEquals(FLOOR, y(hero()));
      hold(RIGHT, 5);
      assertTrue("plays", x(hero()) > actorX);
   }
}
