import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the game's data archives (placeholder art, text, music and six small levels).
 *
 *    java tools/MakeData.java src/main/resources
 *
 * Archive: u16 LE count (entries + 1), count x u32 LE offsets (the last one closes the last entry),
 * then the entries back to back. Formats follow GameCanvas.loadResources / loadStringBank /
 * loadLevel / buildRoom and Sprite.load.
 */
public class MakeData {

   public static void main(String[] args) throws IOException {
      // With no argument the archives go to src/main/resources, which is created if missing.
      Path dir = Paths.get(args.length > 0 ? args[0] : "src/main/resources");
      Files.createDirectories(dir);
      // Music entries stay in the order of music(), so the indices noted there are the archive's
      // entry numbers.
      write(dir, "s", archive(music()));
      byte[][] b0 = bank0();
      write(dir, "d1", archive(pngTemplate(), menuFont(), b0[0], b0[1], splash()));
      byte[][] b1 = bank1(), b2 = bank2();
      // A null entry adds no bytes: its offset equals the next one, so it reads as an empty entry.
      // The tile-type table is stored twice with the same contents.
      write(dir, "d2", archive(null, buttonFont(), b1[0], b1[1], b2[0], b2[1], TILE_TYPES, TILE_TYPES));
      write(dir, "s200", archive(hero(), enemy(130)));
      write(dir, "s5", archive(null, menuArt(), null, newMark()));
      write(dir, "s201", archive(hints(), shadow(), laser(), doors(), shots(), pickups(), energyBar(), rope(),
            platform(), boss()));
      write(dir, "t1", archive(tiles(0xF863, 0xFE22)));   // levels 1-3
      write(dir, "t0", archive(tiles(0xF668, 0xFF80)));   // levels 4-6
      // a holds six headers then six maps; b holds scripts (0-5), cutscenes (6-11), bank-3 texts
      // (12-17) and bank-3 offsets (18-23).
      byte[][] a = new byte[12][], b = new byte[24][];
      for (int l = 0; l < 6; l++) {
         // Level one's stretch is appended to the course, so it lies between the course and the
         // five exit columns the constructor adds.
         Level lv = new Level(l == 0 ? LEVELS[l] + LevelOne.COURSE : LEVELS[l]);
         // Both LevelOne.add and puzzleTerminal find the exit zone in lv.objects, so they run only
         // after the Level is built.
         byte[] cutscenes = l == 0 ? LevelOne.add(lv) : null;
         if (l == 1) puzzleTerminal(lv, 1);
         a[l] = lv.header();
         a[l + 6] = lv.map();
         b[l] = lv.script();
         // Same framing as LevelOne.add's result: block count, u16 body length, then the body.
         b[l + 6] = cutscenes != null ? cutscenes : new byte[] {1, 2, 0, 42, 5};   // one block: wait 5 frames
         // bank 3: page count of the briefing, the briefing, then the hint texts
         List<String> texts = new ArrayList<>(List.of("1", BRIEFINGS[l]));
         // Hint i lands at bank-3 string i + 2, behind the page count and the briefing; hint zones
         // store that index.
         texts.addAll(lv.hints);
         byte[][] bank = bank(texts.toArray(new String[0]));
         b[l + 12] = bank[0];
         b[l + 18] = bank[1];
      }
      write(dir, "l0a", archive(a));
      write(dir, "l0b", archive(b));
      write(dir, "m1", archive(board()));
   }

   static void write(Path dir, String name, byte[] data) throws IOException {
      // Existing files are overwritten.
      Files.write(dir.resolve(name), data);
      System.out.println(name + ": " + data.length + " bytes");
   }

   // ---------------------------------------------------------------- bytes

   static final class Out extends ByteArrayOutputStream {
      /**
       * ByteArrayOutputStream.write keeps only the low 8 bits, so s(-1) writes FF FF and b(300)
       * writes 44.
       */
      Out b(int v) { write(v); return this; }
      /**
       * s: u16 little endian; i: u32 little endian; be: u32 big endian, as PNG and MIDI need.
       */
      Out s(int v) { write(v); write(v >> 8); return this; }
      Out i(int v) { s(v); s(v >> 16); return this; }
      Out be(int v) { write(v >> 24); write(v >> 16); write(v >> 8); write(v); return this; }
      Out a(byte[] d) { write(d, 0, d.length); return this; }
   }

   static byte[] archive(byte[]... entries) {
      // The count includes the closing offset. Entries of 3 and 5 bytes give count 3, offsets 0,
      // 3, 8, then the 8 data bytes.
      Out o = new Out().s(entries.length + 1);
      int off = 0;
      for (byte[] e : entries) {
         o.i(off);
         off += e == null ? 0 : e.length;
      }
      o.i(off);
      for (byte[] e : entries) {
         if (e != null) o.a(e);
      }
      return o.toByteArray();
   }

   // ---------------------------------------------------------------- strings

   /** Text entry (each string UTF-8 plus one 0 byte) and offsets entry (count, end offsets). */
   static byte[][] bank(String... strings) {
      // Offsets are end offsets in bytes, each string's end counting its 0 byte: "ab", "c" gives
      // text "ab\0c\0" and offsets 2, 2, 5 (count first).
      Out text = new Out(), offs = new Out().s(strings.length);
      for (String s : strings) {
         // The byte length of the UTF-8 form is what counts, not the number of chars.
         text.a(s.getBytes(StandardCharsets.UTF_8)).b(0);
         offs.s(text.size());
      }
      return new byte[][] {text.toByteArray(), offs.toByteArray()};
   }

   static byte[][] bank0() {
      return bank("Placeholder data: the art, text and music of this build are stand-ins.",
            "Arrows walk, UP climbs and jumps, DOWN crouches or lets go, 5 acts.");
   }

   static byte[][] bank1() {
      // Strings are read by index, so the "-" entries hold places; dropping one moves every later
      // string.
      return bank("-", "Continue", "New game", "Select level", "More", "Options", "High scores", "Help",
            "More games", "Website", "About", "Exit", "Music: on", "Music: off", "Hints: on", "Hints: off",
            "Level: easy", "Level: normal", "Level: hard", "-", "-", "-", "Level: easy", "Reset progress",
            "Erase progress?", "Yes", "No", "Yes", "No", "Security panel", "Link the circuit", "-", "Resume",
            "Restart", "Main menu", "Quit game?", "Yes", "No", "Are you sure?", "Yes", "No", "Enable sound?",
            "Yes", "No", "Back", "Select", "Continue", "Next", "Skip", "Menu", "Retry", "-", "1 The Yard",
            "2 The Depot", "3 The Docks", "4 The Vault", "5 The Tower", "6 The Roof",
            "You made it out. Thanks for playing!");
   }

   static byte[][] bank2() {
      // Sixty-six places, all "-" unless set, so every index up to 65 has a string.
      String[] s = new String[66];
      java.util.Arrays.fill(s, "-");
      s[0] = "Select level";
      s[3] = "Energy";
      s[4] = "Level";
      s[5] = "Score";
      s[13] = "Briefing";
      s[16] = "Normal level unlocked!";
      s[17] = "Hard level unlocked!";
      s[19] = "High scores";
      s[20] = "Loading level";
      s[21] = "Level complete";
      s[25] = "Time";
      s[27] = "Penalties: ";
      s[28] = "Score";
      s[30] = "Kills: ";
      s[31] = "Items: ";
      s[33] = "---";
      s[37] = "Total";
      s[39] = "Turn the pieces to link both ends of the circuit.";
      s[40] = "Move the cursor and press 5 to turn a piece. Be quick!";
      s[41] = "Access granted";
      s[42] = "Access denied";
      s[44] = "Loading";
      s[45] = "Congratulations!";
      s[46] = "Please wait";
      s[47] = "You died";
      s[48] = "LEFT and RIGHT walk. UP climbs walls and jumps gaps. At an edge you hang: UP climbs back, "
            + "DOWN lets go. A fall of more than five blocks kills. 7 and 9 roll, 5 acts. Red blocks kill.";
      s[60] = "Action game with placeholder data.";
      s[61] = "Art, text, music and levels are stand-ins.";
      s[62] = "Version v~";
      s[63] = "Press any key";
      s[64] = "5: skip";
      s[65] = "Press 5";
      return bank(s);
   }

   // ---------------------------------------------------------------- music

   /** Minimal format-0 MIDI file: one program, notes {pitch, ticks} (pitch 0 = rest). */
   static byte[] midi(int program, int[]... notes) {
      // Track begins with delta 0 and a program change on channel 0.
      Out t = new Out().b(0).b(0xC0).b(program);
      int wait = 0;
      for (int[] n : notes) {
         if (n[0] == 0) {
            // A rest only grows the delay in front of the next note-on, or of the end-of-track
            // event.
            wait += n[1];
            continue;
         }
         // Note-on at velocity 100, note-off after the note's ticks.
         vlq(t, wait).b(0x90).b(n[0]).b(100);
         vlq(t, n[1]).b(0x80).b(n[0]).b(0);
         wait = 0;
      }
      vlq(t, wait).b(0xFF).b(0x2F).b(0);
      Out o = new Out();
      // Header length 6, format 0, one track, 96 ticks per quarter note, so {60, 96} lasts one
      // beat.
      o.a("MThd".getBytes(StandardCharsets.US_ASCII)).be(6).b(0).b(0).b(0).b(1).b(0).b(96);
      o.a("MTrk".getBytes(StandardCharsets.US_ASCII)).be(t.size()).a(t.toByteArray());
      return o.toByteArray();
   }

   static Out vlq(Out o, int v) {
      // At most two bytes, so a delay must stay below 16384 ticks. 200 gives 81 48.
      if (v >= 128) o.b(0x80 | v >> 7);
      return o.b(v & 127);
   }

   static byte[][] music() {
      return new byte[][] {
         midi(80, new int[] {60, 48}, new int[] {64, 48}, new int[] {67, 48}, new int[] {72, 96}, new int[] {67, 48},
               new int[] {64, 48}, new int[] {60, 96}),                            // 0 title
         midi(19, new int[] {67, 96}, new int[] {63, 96}, new int[] {60, 192}),       // 1 death
         midi(56, new int[] {60, 32}, new int[] {64, 32}, new int[] {67, 32}, new int[] {72, 128}), // 2 level done
         midi(118, new int[] {45, 24}),                                            // 3 hurt
         midi(127, new int[] {84, 12}),                                            // 4 shot
         midi(9, new int[] {88, 24}),                                              // 5 pickup / terminal
         midi(116, new int[] {40, 24}),                                            // 6 impact
         midi(80, new int[] {72, 24}, new int[] {79, 48}),                         // 7 menu
      };
   }

   // ---------------------------------------------------------------- sprites

   /**
    * Sprite file builder. Modules are flat boxes of one palette colour. Frames are lists of
    * boxes {x, y, w, h, colour} in screen pixels around the anchor, with a rectangle {x, y, w, h}
    * in world pixels (collision box). Animations are lists of {frame, ticks, dx, dy}, dx and dy
    * being the world-pixel offset from the animation's start (root motion).
    */
   static final class Spr {
      /**
       * mods hold {w, h, colour index}, parts {module, x, y}, frames {first part, part count,
       * rect}. anims is sorted so gaps below the highest index can be filled in order.
       */
      final List<int[]> mods = new ArrayList<>(), parts = new ArrayList<>(), frames = new ArrayList<>();
      final TreeMap<Integer, int[][]> anims = new TreeMap<>();

      int module(int w, int h, int c) {
         for (int i = 0; i < mods.size(); i++) {
            int[] m = mods.get(i);
            // Boxes of the same size and colour share one module and so one image.
            if (m[0] == w && m[1] == h && m[2] == c) return i;
         }
         mods.add(new int[] {w, h, c});
         return mods.size() - 1;
      }

      int frame(int[] rect, int[]... boxes) {
         int first = parts.size();
         for (int[] b : boxes) {
            // PNGs are built in 4096-byte buffers, so large boxes are cut into pieces of at most 60x60
            for (int y = 0; y < b[3]; y += 60) {
               for (int x = 0; x < b[2]; x += 60) {
                  // A 112x40 box at -56 becomes a 60x40 piece at -56 and a 52x40 piece at 4.
                  parts.add(new int[] {module(Math.min(60, b[2] - x), Math.min(60, b[3] - y), b[4]), b[0] + x, b[1] + y});
               }
            }
         }
         frames.add(new int[] {first, parts.size() - first, rect[0], rect[1], rect[2], rect[3]});
         return frames.size() - 1;
      }

      void anim(int index, int[]... aframes) {
         anims.put(index, aframes);
      }

      /** Section A: per-module indexed pixels, every module one colour, RLE encoded. */
      byte[] bytes(int... colours) {
         return bytes(new int[][] {colours});
      }

      byte[] bytes(int[][] palettes) {
         // Module width and height are single bytes, so no module may exceed 255 px; the 60 px cut
         // keeps them far below.
         Out o = new Out().s(0).i(0x01000000).s(mods.size());
         for (int[] m : mods) o.b(m[0]).b(m[1]);
         body(o);
         // Palette count, then the length of the first palette: every palette must have that many
         // colours.
         o.s(0x4444).b(palettes.length).b(palettes[0].length);
         for (int[] p : palettes) {
            for (int c : p) o.s(c);
         }
         o.s(0x27F1);
         for (int[] m : mods) {
            Out r = new Out();
            // Runs of at most 127 pixels, each a byte 0x80 | length and the colour index: 11x11 is
            // one run of 121, 60x60 is 28 runs of 127 and one of 44.
            for (int n = m[0] * m[1]; n > 0; n -= 127) r.b(0x80 | Math.min(127, n)).b(m[2]);
            // Each module's encoded data is prefixed by its byte length.
            o.s(r.size()).a(r.toByteArray());
         }
         return o.toByteArray();
      }

      void body(Out o) {
         o.s(parts.size());
         // Module index, x and y are single bytes: indices up to 255 and offsets from -128 to 127.
         for (int[] p : parts) o.b(p[0]).b(p[1]).b(p[2]).b(0);
         o.s(frames.size());
         for (int[] f : frames) o.s(f[1]).s(f[0]);
         // Collision rectangles are single bytes too.
         for (int[] f : frames) o.b(f[2]).b(f[3]).b(f[4]).b(f[5]);
         List<int[][]> list = new ArrayList<>();
         int last = anims.isEmpty() ? -1 : anims.lastKey();
         boolean[] used = new boolean[frames.size()];
         // Every index up to the highest gets an entry; a missing one becomes one tick of frame 0,
         // so later indices keep their place.
         for (int k = 0; k <= last; k++) {
            // The default needs frame 0 to exist whenever there are animations.
            int[][] a = anims.getOrDefault(k, new int[][] {{0, 1, 0, 0}});
            list.add(a);
            for (int[] f : a) used[f[0]] = true;
         }
         // Sprite.load builds images only for modules reached through an animation when there are
         // animations, so frames drawn directly (HUD, shadows) go into one extra animation.
         List<int[]> rest = new ArrayList<>();
         for (int f = 0; f < used.length; f++) {
            if (!used[f]) rest.add(new int[] {f, 1, 0, 0});
         }
         // With no animations at all (the tile sets), nothing is added.
         if (!list.isEmpty() && !rest.isEmpty()) list.add(rest.toArray(new int[0][]));
         int total = 0;
         for (int[][] a : list) total += a.length;
         o.s(total);
         for (int[][] a : list) {
            // Frame, ticks, dx and dy are single bytes; a frame index above 255 keeps bits 8-9 in
            // bits 6-7 of the fifth byte.
            for (int[] f : a) o.b(f[0]).b(f[1]).b(f[2]).b(f[3]).b((f[0] >> 8) << 6);
         }
         o.s(list.size());
         int first = 0;
         for (int[][] a : list) {
            // Each animation: its entry count and the index of its first entry in the flat list
            // above.
            o.s(a.length).s(first);
            first += a.length;
         }
      }
   }

   static int[] box(int x, int y, int w, int h, int c) {
      return new int[] {x, y, w, h, c};
   }

   static int[] rect(int x, int y, int w, int h) {
      return new int[] {x, y, w, h};
   }

   /** Animation frames {frame, ticks, dx, dy}. */
   static int[][] seq(int frame, int ticks, int count) {
      int[][] a = new int[count][];
      for (int i = 0; i < count; i++) a[i] = new int[] {frame, ticks, 0, 0};
      return a;
   }

   static int[] af(int frame, int ticks, int dx, int dy) {
      return new int[] {frame, ticks, dx, dy};
   }

   // Sprite PNG template (GameCanvas: Sprite.pngTemplate = /d1 entry 0): chunk names, IHDR tail,
   // signature and a whole IEND chunk at the offsets Sprite.load copies them from.
   static byte[] pngTemplate() {
      // IHDR tail: bit depth 8, colour type 3 (indexed), then zero compression, filter and
      // interlace. The last word is the CRC-32 of "IEND", fixed because that chunk has no data.
      return new Out().a("IHDRPLTEtRNSIDATIEND".getBytes(StandardCharsets.US_ASCII)).b(8).b(3).b(0).b(0).b(0)
            .b(0x89).b('P').b('N').b('G').b(13).b(10).b(26).b(10).be(0).a("IEND".getBytes(StandardCharsets.US_ASCII))
            .be(0xAE426082).toByteArray();
   }

   static byte[] splash() {
      Spr s = new Spr();
      s.frame(rect(0, 0, 0, 0), box(-50, -30, 100, 60, 0));          // 0 publisher
      s.frame(rect(0, 0, 0, 0), box(-56, -20, 112, 40, 1), box(-40, 24, 80, 6, 0)); // 1 title
      return s.bytes(0xF24A, 0xFC41);
   }

   static byte[] menuArt() {
      Spr s = new Spr();
      s.frame(rect(0, 0, 0, 0), box(-56, 4, 112, 36, 0), box(-40, 42, 80, 4, 1)); // 0 title at (64,2)
      s.frame(rect(0, 0, 0, 0), box(-16, 1, 32, 6, 1));                           // 1 bottom at (64,149)
      return s.bytes(0xFC41, 0xFEC3);
   }

   static byte[] newMark() {
      Spr s = new Spr();
      s.frame(rect(0, 0, 0, 0), box(0, 0, 9, 5, 0));   // blinking mark, right-aligned by its width
      return s.bytes(0xFF22);
   }

   /**
    * Level tiles: module 0 solid, module 1 deadly, module 2 a clear grab mark, 11x11 each (no
    * frames: every module gets an image).
    */
   static byte[] tiles(int solid, int deadly) {
      Spr s = new Spr();
      // Added in this order so module numbers 0-2 match the map's cell values 1-3 and TILE_TYPES.
      s.module(11, 11, 0);
      s.module(11, 11, 1);
      s.module(11, 11, 2);
      return s.bytes(solid, deadly, 0);
   }

   // tile type per tile module (GameCanvas.tileAt): 8 solid, 4 deadly, 6 open space where a
   // falling or jumping hero catches the ledge beside it (same for both stages)
   static final byte[] TILE_TYPES = {8, 4, 6};

   // Hero frames: 0 standing, 1 crouching, 2 lying, 3 hanging (arms up), 4 flash.
   // Screen boxes are 11/16 of the world rectangle; the hero is drawn 7 world px low.
   static final int ST = 0, CR = 1, LY = 2, HG = 3;

   /** Body frames; head is the top row of the standing body, which ends at row -5. */
   static void bodyFrames(Spr s, int head) {
      // The box is 11/16 of the 48 px rectangle: head -37 gives 33 px (rows -37 to -5). The boss's
      // head -31 gives 27 px.
      s.frame(rect(-16, -48, 32, 48), box(-10, head, 20, -4 - head, 0));
      s.frame(rect(-16, -32, 32, 32), box(-10, -26, 20, 22, 0));
      s.frame(rect(-24, -16, 48, 16), box(-16, -14, 32, 10, 0));
      s.frame(rect(-16, -64, 32, 64), box(-10, -48, 20, 44, 0));
      s.frame(rect(-4, -36, 8, 8), box(8, -30, 5, 4, 1));
   }

   static byte[] hero() {
      Spr s = new Spr();
      bodyFrames(s, -37);
      // Every index from 0 to 65 first gets a short standing loop; the moves below overwrite
      // theirs, so this fill must come first.
      for (int k = 0; k <= 65; k++) s.anim(k, seq(ST, 2, 2));
      s.anim(0, seq(ST, 4, 2));
      // run: 6 px a tick, offsets counted from the loop start
      int[][] run = new int[8][];
      // dx runs 6, 12, ... 48: one loop moves 48 px.
      for (int i = 0; i < 8; i++) run[i] = af(ST, 1, 6 * (i + 1), 0);
      s.anim(1, run);
      s.anim(2, seq(CR, 4, 1));
      s.anim(4, seq(ST, 2, 1));
      // one-shot moves start at offset 0: when one ends the frame counter wraps to frame 0 once
      // more before the next animation takes over
      s.anim(6, new int[][] {af(ST, 1, 0, 0), af(ST, 1, 12, -10), af(CR, 1, 24, -16), af(CR, 1, 36, -18), af(ST, 1, 48, -14)});
      s.anim(8, new int[][] {af(ST, 1, 0, 0), af(ST, 1, 8, 10), af(CR, 1, 16, 14)});   // jump lands 64 px ahead
      s.anim(9, new int[][] {af(CR, 1, 0, 0), af(CR, 1, 8, 0), af(CR, 1, 16, 0), af(CR, 1, 24, 0), af(CR, 1, 32, 0)});
      s.anim(10, new int[][] {af(CR, 2, 0, 0), af(CR, 2, 4, 0), af(CR, 2, 8, 0)});
      s.anim(11, new int[][] {af(ST, 2, 0, 0), af(CR, 2, 0, 0), af(LY, 0, 0, 0)});
      s.anim(12, seq(ST, 1, 1));
      s.anim(13, seq(HG, 4, 1));
      // climb from hanging onto the ledge: two columns ahead, four rows up
      s.anim(14, new int[][] {af(HG, 1, 0, 0), af(HG, 1, 0, -16), af(CR, 1, 8, -32), af(CR, 1, 16, -48),
            af(CR, 1, 24, -60), af(ST, 1, 32, -64), af(ST, 1, 32, -64)});
      // lower over an edge to hang: played after the turn, so two columns back and four rows down
      s.anim(15, new int[][] {af(ST, 1, 0, 0), af(CR, 1, -4, 8), af(CR, 1, -12, 24), af(HG, 1, -20, 40),
            af(HG, 1, -28, 56), af(HG, 1, -32, 64), af(HG, 1, -32, 64)});
      s.anim(16, seq(ST, 2, 1));
      s.anim(17, new int[][] {af(CR, 2, 0, 0), af(ST, 1, 0, 0)});
      s.anim(18, seq(ST, 2, 3));
      s.anim(19, seq(ST, 2, 3));
      s.anim(25, seq(ST, 2, 3));
      s.anim(26, seq(ST, 2, 4));
      s.anim(27, seq(ST, 2, 4));
      s.anim(28, seq(ST, 2, 4));
      s.anim(30, new int[][] {af(ST, 2, 0, 0), af(CR, 2, 0, 0), af(LY, 0, 0, 0)});
      s.anim(32, seq(ST, 1, 8));
      s.anim(35, new int[][] {af(CR, 3, 0, 0), af(ST, 2, 0, 0)});
      // steps up 1, 2, 3 rows onto the wall two columns ahead; the first frame, played while
      // a move into a wall is still undone, keeps to the hero's columns
      s.anim(36, new int[][] {af(ST, 1, 0, 0), af(CR, 1, 0, -8), af(CR, 1, 16, -16), af(ST, 1, 24, -16), af(ST, 1, 32, -16)});
      s.anim(37, new int[][] {af(ST, 1, 0, 0), af(HG, 1, 0, -8), af(CR, 1, 8, -24), af(CR, 1, 16, -32), af(ST, 1, 32, -32)});
      s.anim(38, new int[][] {af(ST, 1, 0, 0), af(HG, 1, 0, -16), af(HG, 1, 4, -32), af(CR, 1, 16, -48), af(ST, 1, 32, -48)});
      // jump up and hang on a 4-high (net 0) or 5-high (net one row up) wall
      int[][] hang4 = {af(ST, 1, 0, 0), af(ST, 1, 0, -8), af(HG, 1, 0, -12), af(HG, 1, 0, -6), af(HG, 1, 0, 0)};
      int[][] hang5 = {af(ST, 1, 0, 0), af(ST, 1, 0, -12), af(HG, 1, 0, -22), af(HG, 1, 0, -20), af(HG, 1, 0, -16)};
      s.anim(39, hang4);
      s.anim(40, hang5);
      // Anims 57-60 reuse the same arrays as 39 and 40.
      s.anim(57, hang4);
      s.anim(58, hang5);
      s.anim(59, hang4);
      s.anim(60, hang5);
      // steps down 1, 2, 3 rows, one column ahead (the hero is already moved half over the edge);
      // the first frame, played while a move into a wall is still undone, leaves the edge's column
      // whichever way the hero faces (8 px would leave it only facing right)
      s.anim(41, new int[][] {af(ST, 1, 0, 0), af(CR, 1, 10, 8), af(ST, 1, 16, 16)});
      s.anim(42, new int[][] {af(ST, 1, 0, 0), af(CR, 1, 10, 12), af(CR, 1, 12, 24), af(ST, 1, 16, 32)});
      s.anim(43, new int[][] {af(ST, 1, 0, 0), af(CR, 1, 10, 16), af(CR, 1, 12, 32), af(ST, 1, 16, 48)});
      // jump away from a wall while hanging, then fall
      s.anim(48, new int[][] {af(HG, 1, 0, 0), af(ST, 1, 8, -6), af(ST, 1, 16, -10), af(ST, 1, 24, -10)});
      s.anim(49, new int[][] {af(ST, 1, 0, 0), af(ST, 1, 8, 0), af(ST, 1, 16, 4)});
      s.anim(50, seq(4, 1, 2));
      s.anim(51, seq(4, 1, 2));
      s.anim(54, seq(CR, 2, 2));
      s.anim(56, new int[][] {af(HG, 1, 0, 0), af(HG, 1, 0, -8), af(HG, 1, 0, -16)});
      s.anim(61, seq(HG, 4, 1));
      s.anim(62, seq(HG, 4, 1));
      s.anim(63, seq(HG, 4, 1));
      return s.bytes(0xF4AF, 0xFFF8);
   }

   /** Enemy sprite (spriteSet[1]; with fill, it gets enough modules for the 11-step loading bar). */
   static byte[] enemy(int modules) {
      Spr s = new Spr();
      enemyAnims(s, -37);
      while (s.mods.size() < modules) s.mods.add(new int[] {1, 1, 0});
      return s.bytes(0xFD44, 0xFFF8);
   }

   /**
    * Boss (spriteSet[11]): the enemy body; the boss's moves go through GameObject.seqAlias, so
    * it walks with anim 2 and chases with anim 4 (root motion) and strikes with anim 10, which
    * hits on frame 3. Its head is lower, so the health bar drawn above it (rows -35 to -32) shows.
    */
   static byte[] boss() {
      Spr s = new Spr();
      enemyAnims(s, -31);
      // Anims 2 and 4 share the walk array, 3 px a tick, 24 px a loop.
      s.anim(2, s.anims.get(6));
      s.anim(4, s.anims.get(6));
      // Five frames, so frame 3 exists for the hit.
      s.anim(10, seq(ST, 2, 5));
      return s.bytes(0xFB44, 0xFFF8);
   }

   static void enemyAnims(Spr s, int head) {
      bodyFrames(s, head);
      // Indices 0-25 get a standing loop first, then the moves below overwrite theirs.
      for (int k = 0; k <= 25; k++) s.anim(k, seq(ST, 2, 2));
      s.anim(0, seq(ST, 4, 2));
      s.anim(3, new int[][] {af(CR, 2, 0, 0), af(LY, 0, 0, 0)});
      int[][] walk = new int[8][];
      for (int i = 0; i < 8; i++) walk[i] = af(ST, 1, 3 * (i + 1), 0);
      s.anim(6, walk);
      s.anim(19, seq(CR, 2, 2));
      s.anim(20, seq(CR, 2, 2));
      s.anim(21, seq(CR, 2, 2));
      s.anim(22, seq(4, 1, 6));
      s.anim(23, new int[][] {af(CR, 2, 0, 0), af(LY, 0, 0, 0)});
      // strike: it lands on frame 7 (frames 0-4 are the hero's counter window); the dash before
      // it closes in by root motion
      s.anim(13, seq(ST, 1, 9));
      int[][] dash = new int[6][];
      // dx 0, 10, ... 50: the dash closes in by 50 px.
      for (int i = 0; i < 6; i++) dash[i] = af(ST, 1, 10 * i, 0);
      s.anim(14, dash);
   }

   static byte[] hints() {
      Spr s = new Spr();
      for (int k = 0; k < 4; k++) {
         // k & 1 alternates the two palette colours over the four hint frames.
         s.frame(rect(-6, -12, 12, 12), box(-4, -9, 8, 8, k & 1));
         s.anim(k, seq(k, 3, 1));
      }
      return s.bytes(0xFFE3, 0xF8CF);
   }

   static byte[] shadow() {
      Spr s = new Spr();
      s.frame(rect(-8, -2, 16, 3), box(-8, -2, 16, 3, 0));   // 0 near the ground
      s.frame(rect(-5, -1, 10, 2), box(-5, -1, 10, 2, 0));   // 1 far from it
      s.anim(0, seq(0, 1, 1));
      s.anim(1, seq(1, 1, 1));
      return s.bytes(0xF222);
   }

   static byte[] laser() {
      Spr s = new Spr();
      s.frame(rect(-4, -8, 8, 8), box(-3, -6, 6, 6, 0));        // emitter
      s.frame(rect(-15, -1, 14, 11), box(-10, -1, 10, 7, 1));   // beam over the damage box
      s.anim(0, seq(0, 2, 1));
      s.anim(1, new int[][] {af(0, 2, 0, 0), af(1, 1, 0, 0)});
      s.anim(2, seq(1, 2, 2));
      s.anim(3, seq(0, 2, 1));
      return s.bytes(0xF888, 0xFF33);
   }

   /** spriteSet[5]: terminals, gates, decoration; two palettes (stage 1 loads palette 1 only). */
   static byte[] doors() {
      Spr s = new Spr();
      s.frame(rect(-8, -16, 16, 16), box(-5, -11, 11, 11, 0));   // 0 decoration
      s.frame(rect(-6, -64, 12, 64), box(-4, -44, 8, 44, 1));    // 1 gate closed
      s.frame(rect(-6, -64, 12, 24), box(-4, -44, 8, 16, 1));    // 2 gate open
      s.frame(rect(-8, -24, 16, 24), box(-5, -16, 11, 16, 2));   // 3 terminal ready
      s.frame(rect(-8, -24, 16, 24), box(-5, -16, 11, 16, 0));   // 4 terminal used
      s.anim(0, seq(0, 2, 1));
      s.anim(3, seq(1, 2, 1));
      s.anim(4, new int[][] {af(1, 2, 0, 0), af(2, 2, 0, 0)});
      s.anim(5, seq(2, 2, 1));
      s.anim(6, seq(3, 2, 2));
      s.anim(7, seq(4, 2, 1));
      // Both palettes have three colours, the length written for all of them.
      return s.bytes(new int[][] {{0xF777, 0xF953, 0xF3C3}, {0xF667, 0xFA64, 0xF4D4}});
   }

   static byte[] shots() {
      Spr s = new Spr();
      s.frame(rect(-4, -2, 8, 4), box(-3, -1, 6, 2, 0));
      s.frame(rect(-4, -2, 8, 4), box(-3, -1, 6, 2, 1));
      s.anim(0, seq(0, 2, 1));
      s.anim(1, seq(1, 2, 1));
      return s.bytes(0xFFF5, 0xFF83);
   }

   static byte[] pickups() {
      Spr s = new Spr();
      s.frame(rect(-6, -12, 12, 12), box(-4, -8, 8, 8, 0));   // 0 item
      s.frame(rect(-5, -5, 10, 10), box(-4, -4, 9, 9, 0));    // 1 HUD icon at (102,142)
      s.frame(rect(-3, -6, 6, 6), box(-2, -5, 4, 4, 1));      // 2 sparkle
      s.anim(0, seq(0, 3, 1));
      s.anim(1, new int[][] {af(0, 8, 0, 0), af(2, 2, 0, 0)});   // frame 0 must last 7 ticks or more
      s.anim(2, seq(2, 2, 2));
      s.anim(3, seq(2, 2, 2));
      s.anim(4, seq(2, 2, 1));
      s.anim(5, new int[][] {af(0, 8, 0, 0), af(2, 2, 0, 0)});
      s.anim(6, seq(0, 3, 1));
      s.anim(7, seq(2, 2, 2));   // effect of a pickup taken on touch
      return s.bytes(0xFFD2, 0xFFFF);
   }

   static byte[] energyBar() {
      Spr s = new Spr();
      s.frame(rect(0, 0, 73, 4), box(0, 4, 73, 4, 0));   // 0 empty, at (12,140)
      s.frame(rect(0, 0, 73, 4), box(0, 4, 73, 4, 1));   // 1 full, clipped to the energy
      s.anim(0, seq(0, 1, 1));
      s.anim(1, seq(1, 1, 1));
      return s.bytes(0xF511, 0xF3D3);
   }

   static byte[] rope() {
      Spr s = new Spr();
      s.frame(rect(-2, 0, 4, 9), box(-1, 0, 3, 6, 0));
      // Anims 0-8 all show the one rope frame.
      for (int k = 0; k <= 8; k++) s.anim(k, seq(0, 1, 1));
      return s.bytes(0xFA85);
   }

   static byte[] platform() {
      Spr s = new Spr();
      // top 16 px above the origin: a moving one at y = 16 * (row + 1) (11/16-exact endpoints)
      // and a standing one at 16 * row + 15 both lie on the tops of row's tiles
      s.frame(rect(-24, -16, 48, 8), box(-16, -11, 33, 6, 0));
      for (int k = 0; k <= 4; k++) s.anim(k, seq(0, 2, 1));
      // Replaces the anim 4 set by the loop above: 14 one-tick frames.
      s.anim(4, seq(0, 1, 14));   // crumbling: its tiles clear after frame 11
      return s.bytes(0xF897);
   }

   /**
    * Pipe-puzzle board (GameCanvas drawBoard and friends), cells of 13 px drawn from their
    * top-left corner. Anim mask + 0 / 2 / 3 is a piece (mask 0, 4, 8, ... for the openings 5, 10,
    * 3, 9, 12, 6; bit 1 bottom, 2 left, 4 top, 8 right), 26 + that the lit piece, 24 the cursor,
    * 25 the panel (at 64,80), 50 / 51 the start above cell (0,0), 52 / 53 the end below the last.
    */
   static byte[] board() {
      Spr s = new Spr();
      int[] openings = {5, 10, 3, 9, 12, 6};
      int[] plain = new int[6], lit = new int[6];
      for (int i = 0; i < 6; i++) {
         // Frames come in pairs, plain then lit, in the order of openings.
         plain[i] = s.frame(rect(0, 0, 13, 13), pipe(openings[i], 0));
         lit[i] = s.frame(rect(0, 0, 13, 13), pipe(openings[i], 1));
      }
      // Four 1 px edges of the 13 px cell, colour 2.
      int cursor = s.frame(rect(0, 0, 13, 13), box(0, 0, 13, 1, 2), box(0, 12, 13, 1, 2), box(0, 1, 1, 11, 2), box(12, 1, 1, 11, 2));
      int panel = s.frame(rect(0, 0, 0, 0), box(-46, -49, 92, 98, 3));   // x 18-110, y 31-129: every board and its ends
      int start = s.frame(rect(0, 0, 0, 0), box(-32, -20, 3, 10, 1));
      int end = s.frame(rect(0, 0, 0, 0), box(29, 42, 3, 10, 1));
      for (int i = 0; i < 6; i++) {
         for (int k = 0; k < 4; k++) {
            // Piece i uses anims 4i to 4i + 3 and 26 + 4i to 29 + 4i: opening 3 (i 2) gets 8-11
            // and 34-37. k 2 and 3 show the plain piece, then the lit one.
            s.anim(i * 4 + k, k < 2 ? seq(plain[i], 1, 1) : new int[][] {af(plain[i], 1, 0, 0), af(lit[i], 1, 0, 0)});
            s.anim(26 + i * 4 + k, seq(lit[i], 1, 1));
         }
      }
      // Two frames of 3 ticks of the same cursor frame.
      s.anim(24, new int[][] {af(cursor, 3, 0, 0), af(cursor, 3, 0, 0)});
      s.anim(25, seq(panel, 1, 1));
      s.anim(50, seq(start, 1, 1));
      s.anim(51, seq(start, 2, 3));
      s.anim(52, seq(end, 1, 1));
      s.anim(53, seq(end, 2, 3));
      return s.bytes(0xF9AB, 0xF5E5, 0xFFF3, 0xF223);
   }

   /**
    * Puts a puzzle terminal (kind 40, p1 = board size index) and the gate its solving opens
    * (event 101) before the exit zone: the gate on the column before the exit's, the terminal on
    * the column left of the gate.
    */
   static void puzzleTerminal(Level lv, int size) {
      int exit = 0;
      for (int[] o : lv.objects) {
         // Same rule as LevelOne.add: the exit zone's x / 16 - 1 is the first exit column. With no
         // such zone exit stays 0.
         if (o[0] == 11 && o[5] == 255) exit = o[1] / 16 - 1;
      }
      for (int c : new int[] {exit - 2, exit - 1}) {
         int top = 0;
         while (lv.map[c + top * lv.width] == 0) top++;
         lv.objects.add(c == exit - 1 ? new int[] {41, c * 16 + 8, top * 16 - 1, 101, 0}
               : new int[] {40, c * 16 + 8, top * 16 - 1, 0, size, 101, -1, 0, 0});
      }
   }

   static int[][] pipe(int bits, int c) {
      List<int[]> b = new ArrayList<>();
      b.add(box(0, 0, 13, 13, 3));   // the panel colour under the pipe, so a piece wipes the cursor frame
      // Vertical arms cover rows 0-7 and 5-12, horizontal ones columns 0-7 and 5-12, so they
      // overlap in the middle. 5 (1 | 4) is a straight vertical pipe, 10 a horizontal one.
      if ((bits & 4) != 0) b.add(box(5, 0, 3, 8, c));
      if ((bits & 1) != 0) b.add(box(5, 5, 3, 8, c));
      if ((bits & 2) != 0) b.add(box(0, 5, 8, 3, c));
      if ((bits & 8) != 0) b.add(box(5, 5, 8, 3, c));
      return b.toArray(new int[0][]);
   }

   // ---------------------------------------------------------------- fonts (atlas sprites)

   /**
    * Font sprite: frame = character code (0-255). Each glyph is a flat box of the character's
    * width; its frame rectangle width is the advance (menuSprite's advance gets +1 at load).
    */
   static byte[] font(int height, int capTop, int capH, int lowTop, int lowH, int gap, int space, int[] rgbs) {
      List<int[]> mods = new ArrayList<>();
      // Font modules are {x, y, w, h}, all at 0, 0: each reads the top-left of one single-colour
      // image.
      mods.add(new int[] {0, 0, 4, height});   // module 0 sets the font height
      Out parts = new Out(), heads = new Out(), rects = new Out();
      int nparts = 0, maxW = 4;
      for (int c = 0; c < 256; c++) {
         int w = 0;
         List<int[]> boxes = new ArrayList<>();
         // Codes 1-32 (space too) and 127-159 get no boxes but still a rectangle, so they keep an
         // advance.
         if (c == 0 || c > 32 && c < 127 || c >= 160) {
            w = glyphWidth(c);
            // Only ASCII lowercase letters take the shorter lowercase box.
            if (Character.isLowerCase(c) && c < 128) {
               boxes.add(new int[] {0, lowTop, w, lowH});
            } else if (c == '.' || c == ',') {
               boxes.add(new int[] {0, capTop + capH - 1, 1, c == ',' ? 2 : 1});
            } else if (c == ':' || c == ';') {
               boxes.add(new int[] {0, capTop + 1, 1, 1});
               boxes.add(new int[] {0, capTop + capH - 1, 1, 1});
            } else if (c == '-' || c == '~' || c == '=' || c == '+') {
               boxes.add(new int[] {0, capTop + capH / 2, w, 1});
            } else if (c == '_') {
               boxes.add(new int[] {0, height - 1, w, 1});
            } else if (c == '\'' || c == '"') {
               boxes.add(new int[] {0, capTop, w, 2});
            } else {
               boxes.add(new int[] {0, capTop, w, capH});
            }
         }
         heads.s(boxes.size()).s(nparts);
         for (int[] b : boxes) {
            int m = -1;
            for (int i = 0; i < mods.size(); i++) {
               // Modules are matched by size alone, since every glyph has the same single colour.
               if (mods.get(i)[2] == b[2] && mods.get(i)[3] == b[3]) m = i;
            }
            if (m < 0) {
               mods.add(new int[] {0, 0, b[2], b[3]});
               m = mods.size() - 1;
            }
            // maxW tracks the widest box so the image built from it covers every module.
            maxW = Math.max(maxW, b[2]);
            parts.b(m).b(b[0]).b(b[1]).b(0);
            nparts++;
         }
         // Space advances by space, every other code by width + gap: 'm' in the menu font is 5 + 0
         // here, 6 after the load adds 1.
         rects.b(0).b(0).b(c == ' ' ? space : w + gap).b(height);
      }
      Out o = new Out().s(0).i(0x20000000).s(mods.size());
      for (int[] m : mods) o.b(m[0]).b(m[1]).b(m[2]).b(m[3]);
      o.s(nparts).a(parts.toByteArray()).s(256).a(heads.toByteArray()).a(rects.toByteArray()).s(0).s(0);
      byte[] png = png(maxW, height);
      o.s(png.length).a(png).b(rgbs.length).b(1);
      for (int rgb : rgbs) {
         byte[] col = {(byte)(rgb >> 16), (byte)(rgb >> 8), (byte)rgb};
         // Each colour comes with ready CRCs for a one-entry PLTE chunk and for a tRNS chunk of
         // 255, which is fully opaque.
         o.a(col).be(crc("PLTE", col)).b(255).be(crc("tRNS", new byte[] {(byte)255}));
      }
      return o.toByteArray();
   }

   static int glyphWidth(int c) {
      if ("iIl!|.,:;'".indexOf(c) >= 0) return 1;
      if ("j1()[]`".indexOf(c) >= 0) return 2;
      if ("frt\"".indexOf(c) >= 0) return 3;
      if ("mwMW@%".indexOf(c) >= 0) return 5;
      return 4;
   }

   static byte[] menuFont() {
      // advance = width + 1 (added at load), 8 px lines
      return font(8, 1, 6, 3, 4, 0, 2, new int[] {0xE8E8E8, 0xFFD040});
   }

   static byte[] buttonFont() {
      return font(8, 0, 7, 2, 5, 1, 4, new int[] {0xFFFFFF, 0xFFD040, 0x80D0FF, 0x909090});
   }

   /** Indexed PNG, one palette entry, all pixels index 0; PLTE and tRNS right after IHDR. */
   static byte[] png(int w, int h) {
      Out o = new Out().b(0x89).b('P').b('N').b('G').b(13).b(10).b(26).b(10);
      // 8-bit indexed image with no interlace.
      chunk(o, "IHDR", new Out().be(w).be(h).b(8).b(3).b(0).b(0).b(0).toByteArray());
      chunk(o, "PLTE", new byte[3]);
      chunk(o, "tRNS", new byte[] {(byte)255});
      Deflater d = new Deflater();
      // Raw data is h rows of a filter byte 0 and w index bytes, all zero: 48 bytes for the fonts'
      // 5x8 image.
      d.setInput(new byte[(w + 1) * h]);
      d.finish();
      byte[] buf = new byte[1024];
      // One deflate call into 1024 bytes; the compressed image must fit in that buffer.
      int n = d.deflate(buf);
      chunk(o, "IDAT", java.util.Arrays.copyOf(buf, n));
      chunk(o, "IEND", new byte[0]);
      return o.toByteArray();
   }

   static void chunk(Out o, String type, byte[] data) {
      // Length, type, data, then the CRC over type and data, as PNG requires.
      o.be(data.length).a(type.getBytes(StandardCharsets.US_ASCII)).a(data).be(crc(type, data));
   }

   static int crc(String type, byte[] data) {
      CRC32 c = new CRC32();
      c.update(type.getBytes(StandardCharsets.US_ASCII));
      c.update(data);
      // The cast keeps the low 32 bits, which be() writes whole.
      return (int)c.getValue();
   }

   // ---------------------------------------------------------------- levels

   /**
    * Level courses, left to right. Fn: n columns of floor; Uk / Dk: the floor steps up / down k
    * rows (a step down of 4 or more is a cliff: walk to its edge to hang); G: a one-column gap with
    * deadly blocks two rows down (jump it); P: a two-column pit two rows deep; O: a four-column hole
    * without a bottom, too wide to clear (jump, fall, and catch the far edge); Hi: a hint zone
    * showing HINT_TEXTS[i - 2] (kept in bank 3 after the briefing); C: a checkpoint; I: an item. The
    * course ends with five columns holding the exit zone, and walls close both ends.
    */
   static final String[] LEVELS = {
      "F6 H2 F2 U1 F2 U2 F2 U3 F5 H4 F2 D1 F2 D2 F2 D3 F3 H5 F2 G C F5 H3 F2 U4 F3 U5 F3 C H6 F3 D7 F4 P F3",
      "F6 H5 F2 G F4 H2 F1 U2 F3 D2 F3 U3 F3 D1 F2 D2 F3 C H3 F2 U4 F4 H6 F2 D7 F4 U1 F2 U5 F4 D3 F3 P F3",
      "F6 H3 F2 U4 F3 D1 F3 H5 F2 G F4 U1 F2 U2 F3 C H6 F3 D7 F3 P F4 U3 F3 U5 F4 D2 F2 D3 F4 H7 F2 O F1 I F2",
      "F6 H2 F2 U3 F3 U1 F3 H4 F2 D2 F3 D1 F3 H5 F2 G F2 C F2 U5 F3 D3 F3 U4 F4 H6 F2 D7 F4 P F1 I F2",
      "F6 H5 F2 G F4 U2 F3 U3 F3 H3 F2 U4 F3 C H6 F3 D7 F3 U1 F3 D3 F3 U5 F4 D1 F2 P F4 D2 F1 I F2",
      "F6 H3 F2 U5 F4 D3 F2 D1 F3 H5 F2 G F4 U1 F2 U3 F3 U4 F4 C H6 F3 D7 F3 P F3 U2 F3 D2 F4 G F2 I F3",
   };

   static final String[] BRIEFINGS = {
      "Get across the yard to the gate on the right. Climb the crates, jump the red gap and hang from the edge of the drop.",
      "The depot is full of stacked cargo. Keep moving right and mind the red floor.",
      "Cross the docks to the far gate. The big drop can only be taken from a hanging start.",
      "The vault corridors go up and down. Find the exit on the right.",
      "The tower has high walls. Jump to catch their tops, then climb.",
      "Last stretch over the roof. Reach the exit on the right to get out.",
   };

   static final String[] HINT_TEXTS = {
      "Press UP at a low wall to climb it.",
      "Walls of four or five blocks: press UP to jump and hang, then UP again to climb.",
      "Walk off a low step to climb down it.",
      "Press UP at the edge of the gap to jump it. Red blocks kill.",
      "Too deep to jump down. Walk to the edge to hang, then press DOWN to let go.",
      "No way down there. Jump, grab the far edge as you fall, then press UP.",
   };

   static final class Level {
      final List<int[]> objects = new ArrayList<>();
      final List<String> hints = new ArrayList<>();
      int width, height, start;
      byte[] map;

      Level(String spec) {
         List<int[]> cols = new ArrayList<>();   // {floor top row (relative), deadly}
         cols.add(new int[] {0, 0});               // left wall, set below
         int h = 0;
         List<int[]> marks = new ArrayList<>();  // {kind, column, value}
         for (String t : spec.split(" ")) {
            char k = t.charAt(0);
            // Tokens without a number (G, P, O, C, I) get n = 0.
            int n = t.length() > 1 ? Integer.parseInt(t.substring(1)) : 0;
            if (k == 'F') {
               for (int i = 0; i < n; i++) cols.add(new int[] {h, 0});
            } else if (k == 'U') {
               // Rows grow downward, so a step up makes the relative row smaller.
               h -= n;
            } else if (k == 'D') {
               h += n;
            } else if (k == 'G') {
               // Two rows lower, with its top cell made deadly below.
               cols.add(new int[] {h + 2, 1});
            } else if (k == 'P') {
               cols.add(new int[] {h + 2, 0});
               cols.add(new int[] {h + 2, 0});
            } else if (k == 'O') {
               // Type 2 columns get no cells at all: the fill below skips them.
               for (int i = 0; i < 4; i++) cols.add(new int[] {h, 2});
            } else {
               marks.add(new int[] {k, cols.size(), n});
            }
         }
         // First of the five exit columns.
         int exit = cols.size();
         for (int i = 0; i < 5; i++) cols.add(new int[] {h, 0});
         cols.add(new int[] {0, 0});               // right wall
         int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
         // The walls are left out; they are solid from row 0 anyway.
         for (int i = 1; i < cols.size() - 1; i++) {
            min = Math.min(min, cols.get(i)[0]);
            max = Math.max(max, cols.get(i)[0]);
         }
         // the highest floor is at row 8, so every row the climbing code probes lies in the map
         int shift = 8 - min;
         width = cols.size();
         // Three rows of floor under the lowest top. A course whose tops span rows -5 to 7 gets
         // shift 13 and height 23.
         height = max + shift + 3;
         map = new byte[width * height];
         int[] top = new int[width];
         for (int x = 0; x < width; x++) {
            boolean wall = x == 0 || x == width - 1;
            top[x] = wall ? 0 : cols.get(x)[0] + shift;
            // Fills from the column's top down to the bottom row.
            for (int y = top[x]; y < height && (wall || cols.get(x)[1] != 2); y++) map[x + y * width] = 1;
            if (!wall && cols.get(x)[1] == 1) map[x + top[x] * width] = 2;
         }
         // grab marks at both edges of a hole: above the edge and the two cells beside it
         for (int x = 1; x < width - 1; x++) {
            for (int side = -1; side <= 1; side += 2) {
               int open = x + side;
               if (cols.get(x)[1] != 2 && cols.get(open)[1] == 2) {
                  // One cell above the edge, and in the open column the cell level with the edge's
                  // top and the one above it.
                  map[x + (top[x] - 1) * width] = 3;
                  map[open + top[x] * width] = 3;
                  map[open + (top[x] - 1) * width] = 3;
               }
            }
         }
         // Each map cell is 16 world px.
         int px = width * 16, py = height * 16;
         objects.add(new int[] {100, 1, 0, 0, 0, px - 1, py});    // room 0: everything but the hero
         objects.add(new int[] {100, 0, 0, 0, 0, px, py});        // room 1 (last): the hero
         objects.add(new int[] {0, 4 * 16, (top[3] - 2) * 16, 0, 0}); // hero on columns 3-4, facing right
         for (int[] m : marks) {
            int x = m[1] * 16;
            if (m[0] == 'H') {
               // hint zone 3 columns wide: the top box shows bank-3 string n while the hero is in it
               hints.add(HINT_TEXTS[m[2] - 2]);
               // Starts one column before the mark, 3 columns (48 px) wide, the full height.
               // hints.size() + 1 is the bank-3 index of the hint just added: the first hint is
               // string 2.
               objects.add(new int[] {13, x - 16, 0, 0, 0, 48, py, -1, hints.size() + 1});
            } else if (m[0] == 'I') {
               // an item (1000 points), taken with 5
               objects.add(new int[] {67, x + 8, top[m[1]] * 16 - 1, 111});
            } else {
               // checkpoint: a restart from here puts the hero on the next column boundary
               objects.add(new int[] {12, x, 0, 32, py, x + 16, (top[m[1] + 1] - 2) * 16, 0, 0});
            }
         }
         // exit: event 255 ends the level when the hero reaches the last columns
         objects.add(new int[] {11, (exit + 1) * 16, 0, 4 * 16, py, 255, 0, 1});
      }

      byte[] header() {
         // Cell value 0 maps to -1 and values 1-3 to tile modules 0-2.
         return new Out().s(width).s(height).b(4).s(-1).s(0).s(1).s(2).toByteArray();   // 0 empty, 1 solid, 2 deadly, 3 grab mark
      }

      byte[] map() {
         Out o = new Out();
         // Pairs {count 1-127, value} over the cells in row order (x + y * width): 200 zeros give
         // 127 0 then 73 0.
         for (int i = 0; i < map.length;) {
            int n = 1;
            while (i + n < map.length && map[i + n] == map[i] && n < 127) n++;
            o.b(n).b(map[i]);
            i += n;
         }
         return o.toByteArray();
      }

      byte[] script() {
         Out o = new Out();
         for (int[] v : objects) {
            // Each object is its field count as a byte, then every field as a u16; -1 is written
            // FF FF.
            o.b(v.length);
            for (int x : v) o.s(x);
         }
         return o.toByteArray();
      }
   }

   /**
    * Level 1's objects: a stretch of course added before the exit, holding one of each object
    * kind in the order the player meets them (i = column from the stretch's start): decorations,
    * a hint zone and sign, an item, a zone opening gate 1 (i 0-24); a shooter behind the gate, a
    * striker, a laser, an energy refill and the switch stopping the laser, a checkpoint, a deadly
    * gap (16-61); a terminal opening gate 2, a rope from a ledge across a pit (hanging, the hero
    * is higher than the far side, so a jump off the rope lands there), a moving platform over a pit, a
    * crumbling platform over a pit (61-102); a spawner arena, a cutscene, a striker (103-145); the
    * boss (146-180). Each part has its own room.
    */
   static final class LevelOne {
      /**
       * The leading space makes the stretch split as its own tokens after the last token of
       * LEVELS[0].
       */
      static final String COURSE = " F61 G F10 U2 F4 D6 F5 U4 F5 D4 F6 U4 F8 D4 F3 U4 F78";
      /**
       * 61 + 1 (G) + 10 + 4 + 5 + 5 + 6 + 8 + 3 + 78; U and D add no columns. It must change with
       * COURSE.
       */
      static final int LENGTH = 181;   // columns of COURSE

      static Level lv;
      static int s;

      static int x(int i) {
         return (s + i) * 16;
      }

      /** Feet height of a body standing on column i. */
      static int feet(int i) {
         int top = 0;
         while (lv.map[s + i + top * lv.width] == 0) top++;
         return top * 16 - 1;
      }

      static void o(int... v) {
         lv.objects.add(v);
      }

      /** Adds the objects and returns the level's cutscene entry. */
      static byte[] add(Level level) {
         lv = level;
         for (int[] o : lv.objects) {
            // The stretch's 181 columns end right before the first exit column.
            if (o[0] == 11 && o[5] == 255) s = o[1] / 16 - 1 - LENGTH;   // the exit starts a column before its zone
         }
         // f is the floor of columns 0-60, 62-71 and 103-180 alike: the steps from 72 on net to
         // zero rows (-2 +6 -4 +4 -4 +4 -4).
         int py = lv.height * 16, f = feet(0), c = x(0) + 8;
         int[][] rooms = {{0, 25}, {16, 61}, {61, 103}, {103, 146}, {146, LENGTH}};
         for (int r = 0; r < rooms.length; r++) {
            // The stretch's five rooms go to the front of the list, ahead of the level's own two.
            lv.objects.add(r, new int[] {100, x(rooms[r][0]), 0, 0, 0, x(rooms[r][1]) - x(rooms[r][0]), py});
         }
         lv.hints.add("Signs like this mark things to use: press 5 over an item to take it.");
         // Bank-3 index of the text just added, as Level's hint zones compute it.
         int hint = lv.hints.size() + 1;
         // A: the decoration drawn into the tile buffer comes first in its room
         o(10, c + 16, f, 6, -1, -1, 0, 0, 0);
         o(15, x(3), f);
         o(24, x(5) + 8, f - 24);
         o(65, x(7) + 8, f);
         o(13, x(9), 0, 0, 0, 48, py, -1, hint);
         o(14, x(10) + 8, f - 20, 0, 0, 1);
         o(67, x(14) + 8, f, 111);                                    // item
         o(11, x(16), 0, 16, py, 101, 1, 1);                          // zone: event 101
         o(41, x(23) + 8, f, 101, 0);                                 // gate 1, closed
         // B: shooter walking up to gate 1, striker, laser (stopped by event 102), refill, switch
         o(1, x(30), f, x(18), x(34), 10, 10, 1, 0, 0);
         o(1, x(41), f, x(38), x(44), 10, 10, 1, 2, 1);
         o(23, x(53), f - 24, 0, 0, 4, 30, 0, 102, 0, 1);             // beam over column 52
         o(67, x(55) + 8, f, 555);                                    // energy refill
         o(67, x(57) + 8, f, 222, 102, 0);                            // switch: event 102, value 0
         // f + 1 - 32 equals (top - 2) * 16, the restart height Level's checkpoints use.
         o(12, x(59), 0, 32, py, x(60), f + 1 - 32, 0, 0);            // checkpoint before the gap
         // C: terminal and gate 2 (event 103), rope, moving platform, crumbling platform
         o(40, x(64) + 8, f, 0, 0, 103, -1, 0, 0);
         o(41, x(68) + 8, f, 103, 0);
         // Columns 72-75 stand two rows above f and the pit 76-80 four rows below it.
         o(68, x(78), feet(72) + 1 - 96, 5, 30);                      // from the ledge 72-75 over the pit 76-80
         // f + 17 is 16 * (top + 1) and f + 16 is 16 * top + 15, the two platform heights that sit
         // level with the floor's tiles.
         int y = f + 17;                                              // endpoints in 11/16 px
         // Every value is a multiple of 16, so * 11 / 16 is exact: 16 k gives 11 k.
         o(69, x(86), y, 0, 0, 0, x(86) * 11 / 16, y * 11 / 16, x(92) * 11 / 16, y * 11 / 16, 0, 0);
         o(69, x(101) + 8, f + 16, 1, 0, 1, -1);                      // covers the pit of columns 100-102
         // D: zone arming the spawner (105), then the arena lock (248); cutscene 0 (event 251)
         o(11, x(108), 0, 16, py, 105, 1, 1);
         o(11, x(109) + 4, 0, 16, py, 248, 60, 1);
         o(4, x(119), f, 105, x(115), x(118), 10, 10, 0, 0, 0, 0, 3020);   // patrols inside the locked view
         o(11, x(128), 0, 16, py, 251, 0, 1);
         o(1, x(141), f, x(138), x(144), 10, 10, 1, 2, 1);            // a second striker
         // E: the boss
         o(72, x(160), f, x(156), x(164), 10, 10, 1, 4, 0);

         // cutscene 0: pan to the actor (slot 0, the hero's sprite) standing on columns 131-132,
         // two captions; the hero then takes the actor's place
         lv.hints.add("The door ahead opens. Someone is waiting on the other side.");
         lv.hints.add("Get past the guards and take the way out on the right.");
         // ax is the boundary of columns 131-132; ay adds the hero's 7 px drawing offset. cap and
         // cap + 1 are the bank-3 indices of the two captions just added.
         int ax = x(132), ay = f + 7, cap = lv.hints.size();
         Out body = new Out();
         body.b(11).s(ax - 93).s(ay - 140).b(8);
         body.b(21).b(0).b(0).b(0).s(ax).s(ay).b(1);
         body.b(43).b(3).b(cap);
         // 42 waits, as in the default cutscene entry where 42, 5 waits five frames.
         body.b(42).b(20);
         body.b(43).b(3).b(cap + 1);
         body.b(42).b(20);
         body.b(43).b(2).b(1);
         // One block: count 1, u16 body length, then the body.
         return new Out().b(1).s(body.size()).a(body.toByteArray()).toByteArray();
      }
   }
}
