import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs the real MIDlet inside MicroEmulator 2.0.4 in the test JVM, without a window, the way
 * {@code org.microemu.app.Headless} does: a {@code Common} with a no-UI display on a 128x160
 * resizable device, an in-memory record store, and the emulator's own MIDlet class loader, which
 * loads the game classes from target/classes and rewrites {@code getResourceAsStream} so the data
 * files are found.
 *
 * Game classes are loaded by that class loader, so a test must never name them directly (that
 * would load a second, idle copy): it reads and writes them by name through {@link #get},
 * {@link #set} and {@link #call}.
 *
 * Only one harness may run at a time (the emulator keeps its state in statics).
 */
public final class GameHarness implements AutoCloseable {

   /** MIDP key codes the game reads (see GameCanvas.mapKey). Digits are '0'..'9'. */
   public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5,
         SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8, STAR = '*', POUND = '#';

   /**
    * Key code of a digit key, the character code of that digit: num(7) gives 55, the code of '7'.
    */
   public static int num(int digit) {
      return '0' + digit;
   }

   /** How to start the game. */
   public static final class Options {
      /**
       * Insertion order is the order of the lines written to the JAD file; "MIDlet-1" is added at
       * launch, so it comes last.
       */
      final Map<String, String> jad = new LinkedHashMap<>();
      /**
       * Null leaves the record store as it is; restart sets it to null so the records are not
       * added a second time.
       */
      byte[][] records;
      boolean fastStart = true;
      /**
       * Set only by restart; when it is not null, it replaces the store manager that initParams
       * made.
       */
      RecordStoreManager rms;
      String midletClass = "GloftMUM3";

      public Options() {
         jad.put("MIDlet-Name", "MUM3");
         jad.put("MIDlet-Vendor", "test");
         jad.put("MIDlet-Version", "1.0.0");
         jad.put("BLOOD", "true");
         jad.put("MicroEdition-Profile", "MIDP-2.0");
         jad.put("MicroEdition-Configuration", "CLDC-1.1");
      }

      /** Sets (or with null removes) a JAD property that getAppProperty returns. */
      public Options jad(String key, String value) {
         if (value == null) jad.remove(key); else jad.put(key, value);
         return this;
      }

      /** Fills record store MUM3 with these records (ids 1..n) before the MIDlet starts. */
      public Options save(byte[]... records) {
         this.records = records;
         return this;
      }

      /**
       * Keeps the real 3-second splash waits. By default the harness ends each startup wait at
       * once (it moves GameCanvas.frameStartTime into the past while screenState is 1, 2 or 4).
       */
      public Options realTimeStart() {
         fastStart = false;
         return this;
      }

      /** Another MIDlet class (for testing the harness itself). */
      public Options midlet(String className) {
         midletClass = className;
         return this;
      }
   }

   /**
    * The harness now started; start closes it first, because the emulator keeps its state in
    * statics.
    */
   private static GameHarness running;

   private final Options options;
   private final Common common;
   private final NoUiDisplayComponent display = new NoUiDisplayComponent();
   private final InputMethod inputMethod = new J2SEInputMethod();
   /**
    * Guards frames, pendingCond, pendingMet, pendingFail and captured; onFrame and waitUntil meet
    * on it.
    */
   private final Object frameLock = new Object();
   private long frames;
   private BooleanSupplier pendingCond;
   private boolean pendingMet;
   private Throwable pendingFail;
   /**
    * Written by screenshot outside frameLock and cleared by onFrame on the event thread, so it is
    * volatile.
    */
   private volatile boolean captureNext;
   private BufferedImage captured;
   private final List<Throwable> errors = new ArrayList<>();
   private final LoggerAppender appender;
   /**
    * Taken once at class load, so close restores the stream that was there before any harness
    * replaced it.
    */
   private static final PrintStream originalErr = System.err;
   private final PrintStream stderr;
   private MIDlet midlet;
   private ClassLoader loader;
   private Thread fastStarter;
   /**
    * Read by the fast-start thread, so it is volatile.
    */
   private volatile boolean closed;

   public static GameHarness start() {
      return start(new Options());
   }

   /**
    * Synchronized on the class, as close is when it clears running, so two starts never overlap.
    */
   public static synchronized GameHarness start(Options options) {
      if (running != null) {
         running.close();
      }
      GameHarness h = new GameHarness(options);
      running = h;
      h.launch();
      return h;
   }

   private GameHarness(Options options) {
      this.options = options;
      // Every logged Throwable is recorded as a game error except ThreadDeath, which the
      // Thread.stop in close raises on the game thread.
      this.appender = event -> {
         Throwable t = event.getThrowable();
         if (t != null && !(t instanceof ThreadDeath)) {
            addError(t);
         }
         if (event.getLevel() >= LoggingEvent.ERROR || t != null) {
            System.err.println("[emulator] " + event.getMessage() + (t != null ? ": " + t : ""));
            if (t != null && !(t instanceof ThreadDeath)) t.printStackTrace();
         }
      };
      // The emulator catches what Canvas.paint, keyPressed and the media players throw and only
      // prints it (Throwable.printStackTrace calls println(Object) with the Throwable itself).
      this.stderr = new PrintStream(originalErr, true) {
         @Override
         public void println(Object x) {
            // Any println(Object) of a Throwable counts as an error; addError drops it if the
            // logger has already reported the same object.
            if (x instanceof Throwable) {
               addError((Throwable) x);
            }
            super.println(x);
         }
      };
      // The context has to return the device display, but the display is built from the context,
      // so this holder is filled after the context exists.
      final DeviceDisplay[] deviceDisplay = new DeviceDisplay[1];
      final FontManager fontManager = new J2SEFontManager();
      EmulatorContext context = new EmulatorContext() {
         public DisplayComponent getDisplayComponent() {
            return display;
         }

         public InputMethod getDeviceInputMethod() {
            return inputMethod;
         }

         public DeviceDisplay getDeviceDisplay() {
            return deviceDisplay[0];
         }

         public FontManager getDeviceFontManager() {
            return fontManager;
         }

         public java.io.InputStream getResourceAsStream(String name) {
            // Resources are looked up through the current MIDlet's class, so the emulator's class
            // loader and its data files are used.
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
         }

         public boolean platformRequest(String url) {
            // No URL is ever opened; the game is told the request failed.
            return false;
         }
      };
      deviceDisplay[0] = new J2SEDeviceDisplay(context);
      common = new Common(context);
   }

   private void launch() {
      // Set before the emulator touches AWT, so no window is ever needed.
      System.setProperty("java.awt.headless", "true");
      // Only this harness's appender sees log events, so each error is recorded once.
      Logger.removeAllAppenders();
      Logger.addAppender(appender);
      // Replaced before the MIDlet starts, so stack traces printed during start-up are caught too.
      System.setErr(stderr);
      // Registered before the MIDlet starts, so the first frames are counted.
      display.addDisplayRepaintListener(this::onFrame);
      try {
         File jad = File.createTempFile("mum3-", ".jad");
         jad.deleteOnExit();
         try (Writer w = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8")) {
            // Added here and not in the Options constructor, so a class set by midlet() is used;
            // the form is name, icon, class, with an empty icon.
            options.jad.put("MIDlet-1", "MUM3,," + options.midletClass);
            for (Map.Entry<String, String> e : options.jad.entrySet()) {
               w.write(e.getKey() + ": " + e.getValue() + "\n");
            }
         }
         List<String> args = new ArrayList<>();
         // The same arguments as the emulator's command line: 128x160 resizable device, in-memory
         // record store, the MIDlet class, and the JAD with its properties.
         String[] a = {"--resizableDevice", "128", "160", "--rms", "memory",
               options.midletClass, "--propertiesjad", jad.getAbsolutePath()};
         for (String s : a) args.add(s);
         DeviceEntry device = new DeviceEntry("Default device", null,
               "org/microemu/device/default/device.xml", true, false);
         common.initParams(args, device, J2SEDevice.class);
         // Comes after initParams, which sets up its own manager from "--rms"; a restart puts back
         // the store of the game before it.
         if (options.rms != null) {
            common.setRecordStoreManager(options.rms);
         }
         // Filled before the MIDlet starts, so its first read finds them; in a new store the ids
         // are 1..n.
         if (options.records != null) {
            RecordStore rs = common.getRecordStoreManager().openRecordStore("MUM3", true);
            for (byte[] r : options.records) rs.addRecord(r, 0, r.length);
            rs.closeRecordStore();
         }
         if (options.fastStart) {
            // Started before the MIDlet, but it does nothing until loader is set at the end of
            // launch.
            startFastStarter();
         }
         common.initMIDlet(true);
      } catch (RuntimeException e) {
         throw e;
      } catch (Exception e) {
         throw new IllegalStateException(e);
      }
      midlet = MIDletBridge.getCurrentMIDlet();
      // A failed start can leave no MIDlet or another one current; the errors gathered so far are
      // put in the message.
      if (midlet == null || !midlet.getClass().getName().equals(options.midletClass)) {
         throw new IllegalStateException("MIDlet " + options.midletClass + " did not start; errors: " + errors());
      }
      // All game classes live in this loader; cls, get and call resolve names through it.
      loader = midlet.getClass().getClassLoader();
   }

   /** Ends the startup busy-waits at once, so that the splash and loading take no real time. */
   private void startFastStarter() {
      fastStarter = new Thread(() -> {
         try {
            boolean started = false; // the canvas may paint before run() sets state 1
            while (!closed) {
               // Until launch has set loader, this only sleeps.
               Class<?> gc = loader == null ? null : tryClass("GameCanvas");
               if (gc != null) {
                  int state = (Integer) field(gc, "screenState").get(null);
                  started |= state != 0;
                  // Ends once start-up is over (state above 4), or when the state is back at 0
                  // after it was nonzero, which is the exit.
                  if (state > 4 || (state == 0 && started)) break;
                  // Zero makes the time since the frame start huge, so the start-up wait of the
                  // current state ends on its next check.
                  field(gc, "frameStartTime").set(null, 0L);
               }
               Thread.sleep(2);
            }
         } catch (Exception e) {
            // the game classes are missing or changed: keep real time
         }
      }, "harness-fast-start");
      // Daemon, so this thread never keeps the JVM running.
      fastStarter.setDaemon(true);
      fastStarter.start();
   }

   /**
    * Called for every painted frame, on the emulator thread that paints it.
    */
   private void onFrame(MutableImage image) {
      synchronized (frameLock) {
         if (captureNext && image instanceof J2SEMutableImage) {
            BufferedImage src = (BufferedImage) ((J2SEMutableImage) image).getImage();
            // The pixels are copied into a new image, so the screenshot no longer depends on the
            // emulator's image after this frame.
            BufferedImage copy = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
            copy.getGraphics().drawImage(src, 0, 0, null);
            captured = copy;
            captureNext = false;
         }
         frames++;
         // The condition is tested once per frame while one is pending and has neither held nor
         // thrown; a throw is kept for waitUntil to report.
         if (pendingCond != null && !pendingMet && pendingFail == null) {
            try {
               pendingMet = pendingCond.getAsBoolean();
            } catch (Throwable t) {
               pendingFail = t;
            }
         }
         // Wakes waitUntil, which checks its condition, the errors and the limits again.
         frameLock.notifyAll();
      }
   }

   // ---- time ----

   /** Number of frames painted so far. */
   public long frames() {
      synchronized (frameLock) {
         return frames;
      }
   }

   /** Waits until n more frames have been painted (about 100 ms each). */
   public void waitFrames(int n) {
      // The target is taken before the wait; the budget is n + 50 frames, so waitFrames(3) waits
      // for 3 frames with at most 53 allowed.
      long target = frames() + n;
      waitUntil(n + " frames", () -> frames() >= target, n + 50);
   }

   /**
    * Waits until cond holds. cond is tested on the emulator's event thread right after each frame
    * is painted (so never halfway through a frame). Fails after maxFrames frames, or at once if
    * the game has thrown.
    */
   public void waitUntil(String what, BooleanSupplier cond, int maxFrames) {
      // frames are the measure; the clock only ends a wait on a game that stopped painting
      long deadline = System.currentTimeMillis() + 10000L + maxFrames * 1000L;
      synchronized (frameLock) {
         long limit = frames + maxFrames;
         // The condition is first tested at the next frame, so a wait always lasts at least one
         // frame, even when it already holds.
         pendingCond = cond;
         pendingMet = false;
         pendingFail = null;
         try {
            while (!pendingMet) {
               if (pendingFail != null) {
                  throw new AssertionError("waiting for " + what + ": condition threw " + pendingFail, pendingFail);
               }
               // Any game error since start ends this wait, including one from before it began;
               // after a game error every later wait fails at once.
               if (!errors().isEmpty()) {
                  throw new AssertionError("waiting for " + what + ": game threw " + errors().get(0), errors().get(0));
               }
               if (frames >= limit || System.currentTimeMillis() > deadline) {
                  throw new AssertionError("timed out after " + maxFrames + " frames waiting for " + what
                        + " (screenState=" + getSafe("GameCanvas", "screenState") + ", menuId="
                        + getSafe("GameCanvas", "menuId") + ", frames=" + frames + ")");
               }
               // A timed wait releases frameLock so onFrame can run, and checks the clock and the
               // errors even when no frame comes.
               frameLock.wait(50);
            }
         } catch (InterruptedException e) {
            throw new AssertionError(e);
         } finally {
            // Cleared in every case, so later frames do not test a condition nobody waits for.
            pendingCond = null;
         }
      }
   }

   /** Waits until GameCanvas.screenState == state. */
   public void waitForState(int state, int maxFrames) {
      waitUntil("screenState " + state, () -> getInt("GameCanvas", "screenState") == state, maxFrames);
   }

   private void addError(Throwable t) {
      synchronized (errors) {
         // Checked by identity: the same Throwable can come both through the logger and through
         // stderr.
         for (Throwable e : errors) if (e == t) return;
         errors.add(t);
      }
   }

   /** Exceptions the emulator logged (including those that ended a MIDlet thread). */
   public List<Throwable> errors() {
      synchronized (errors) {
         return new ArrayList<>(errors);
      }
   }

   // ---- keys ----

   /** Presses a key through the emulator's input path; returns once Canvas.keyPressed has run. */
   public void press(int keyCode) {
      // The key event is queued to the event thread; flushEvents returns only after the handler
      // has run.
      DisplayAccess da = displayAccess();
      da.keyPressed(keyCode);
      flushEvents();
   }

   /** Releases a key; returns once Canvas.keyReleased has run. */
   public void release(int keyCode) {
      DisplayAccess da = displayAccess();
      da.keyReleased(keyCode);
      flushEvents();
   }

   /** Press, one frame, release, one frame. */
   public void tap(int keyCode) {
      press(keyCode);
      waitFrames(1);
      release(keyCode);
      waitFrames(1);
   }

   /** Moves down to the menu row holding item id and selects it. */
   public void choose(int id) {
      // At most 10 DOWN taps; the low 16 bits of a menuItems entry hold the item id.
      for (int i = 0; i < 10 && (menuItem() & 0xffff) != id; i++) {
         tap(DOWN);
         // keys are taken again once the bars have moved (three frames)
         waitUntil("menu bars moved", () -> getInt("GameCanvas", "menuSelection") == -1, 10);
      }
      org.junit.Assert.assertEquals("row of item " + id + " in menu " + getInt("GameCanvas", "menuId"),
            id, menuItem() & 0xffff);
      tap(FIRE);
      waitFrames(2);
   }

   private int menuItem() {
      // subState is the selected row of the current menu.
      return ((int[]) get("GameCanvas", "menuItems"))[getInt("GameCanvas", "subState")];
   }

   /** Puts the hero at world pixel (x, y), both coordinates between the same two frames. */
   public void putHero(int x, int y) {
      Object h = get("GameCanvas", "hero");
      onEventThread(() -> {
         for (String f : new String[] {"posX", "posY"}) {
            field(h.getClass(), f).setInt(h, (f.equals("posX") ? x : y) << 8);
         }
         return null;
      });
   }

   /** Taps keys one after another. */
   public void tap(int... keyCodes) {
      for (int k : keyCodes) tap(k);
   }

   private DisplayAccess displayAccess() {
      DisplayAccess da = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
      if (da == null) throw new IllegalStateException("no display");
      return da;
   }

   /** Waits until the emulator's event thread has handled every event queued so far. */
   private void flushEvents() {
      // The empty job runs behind every event queued before it, so its end means they have all
      // been handled.
      onEventThread(() -> null);
   }

   /**
    * Runs job on the emulator's event thread, which also runs paint and the key handlers, so it
    * happens between two frames; returns its result.
    */
   public <T> T onEventThread(Callable<T> job) {
      try {
         // The private dispatcher field of Display is read by reflection, so a job is queued like
         // any other event.
         Field f = Display.class.getDeclaredField("eventDispatcher");
         f.setAccessible(true);
         EventDispatcher ed = (EventDispatcher) f.get(displayAccess().getDisplay());
         // Slot 0 holds the result, slot 1 what the job threw.
         Object[] result = new Object[2];
         CountDownLatch done = new CountDownLatch(1);
         ed.put(() -> {
            try {
               result[0] = job.call();
            } catch (Throwable t) {
               result[1] = t;
            } finally {
               done.countDown();
            }
         });
         // Five seconds with no job done means the event thread is blocked or dead.
         if (!done.await(5, TimeUnit.SECONDS)) throw new AssertionError("emulator event thread stuck");
         // Runtime exceptions and errors from the job pass unchanged; checked ones come back
         // wrapped in IllegalStateException.
         if (result[1] instanceof RuntimeException) throw (RuntimeException) result[1];
         if (result[1] instanceof Error) throw (Error) result[1];
         if (result[1] != null) throw new IllegalStateException((Throwable) result[1]);
         @SuppressWarnings("unchecked")
         T t = (T) result[0];
         return t;
      } catch (ReflectiveOperationException | InterruptedException e) {
         throw new IllegalStateException(e);
      }
   }

   // ---- game state ----

   public MIDlet midlet() {
      return midlet;
   }

   /** The emulator's MIDlet class loader, which holds the game classes. */
   public ClassLoader loader() {
      return loader;
   }

   public Class<?> cls(String name) {
      Class<?> c = tryClass(name);
      if (c == null) throw new IllegalArgumentException("no game class " + name);
      return c;
   }

   private Class<?> tryClass(String name) {
      try {
         // Initialising the class runs its static initialisers in the game's loader.
         return Class.forName(name, true, loader);
      } catch (ClassNotFoundException e) {
         return null;
      }
   }

   /**
    * Searches the class, then its superclasses, so inherited fields are found; the first match
    * from the subclass up wins.
    */
   private static Field field(Class<?> c, String name) throws NoSuchFieldException {
      for (Class<?> k = c; k != null; k = k.getSuperclass()) {
         try {
            Field f = k.getDeclaredField(name);
            f.setAccessible(true);
            return f;
         } catch (NoSuchFieldException e) {
            // try the superclass
         }
      }
      throw new NoSuchFieldException(c.getName() + "." + name);
   }

   /** Static field of a game class. */
   public Object get(String className, String fieldName) {
      try {
         return field(cls(className), fieldName).get(null);
      } catch (ReflectiveOperationException e) {
         throw new IllegalArgumentException(e);
      }
   }

   /**
    * Only for the timeout message, which must not fail itself; a missing class or field gives "?".
    */
   private Object getSafe(String className, String fieldName) {
      try {
         return get(className, fieldName);
      } catch (RuntimeException e) {
         return "?";
      }
   }

   public int getInt(String className, String fieldName) {
      return ((Number) get(className, fieldName)).intValue();
   }

   public boolean getBool(String className, String fieldName) {
      return (Boolean) get(className, fieldName);
   }

   /** Sets a static field of a game class, between two frames (final fields excepted). */
   public void set(String className, String fieldName, Object value) {
      Field f;
      try {
         f = field(cls(className), fieldName);
      } catch (ReflectiveOperationException e) {
         throw new IllegalArgumentException(e);
      }
      onEventThread(() -> {
         f.set(null, value);
         return null;
      });
   }

   /** Instance field of a game object (for example the GameObject read from GameCanvas.hero). */
   public Object get(Object target, String fieldName) {
      try {
         return field(target.getClass(), fieldName).get(target);
      } catch (ReflectiveOperationException e) {
         throw new IllegalArgumentException(e);
      }
   }

   public void set(Object target, String fieldName, Object value) {
      Field f;
      try {
         f = field(target.getClass(), fieldName);
      } catch (ReflectiveOperationException e) {
         throw new IllegalArgumentException(e);
      }
      onEventThread(() -> {
         f.set(target, value);
         return null;
      });
   }

   /**
    * Calls a method by name and argument count: static if target is a String (the class name),
    * else on the object. It runs on the event thread between two frames.
    */
   public Object call(Object target, String methodName, Object... args) {
      // The first method whose name, argument count and static-ness match is taken, from the
      // subclass up; overloads of the same arity are not told apart by argument types.
      Class<?> c = target instanceof String ? cls((String) target) : target.getClass();
      for (Class<?> k = c; k != null; k = k.getSuperclass()) {
         for (Method m : k.getDeclaredMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == args.length
                  && (target instanceof String) == Modifier.isStatic(m.getModifiers())) {
               m.setAccessible(true);
               return onEventThread(() -> {
                  try {
                     return m.invoke(target instanceof String ? null : target, args);
                  } catch (InvocationTargetException e) {
                     // The exception the game method threw is passed on, wrapped in
                     // IllegalStateException.
                     throw new IllegalStateException(e.getCause());
                  }
               });
            }
         }
      }
      throw new IllegalArgumentException("no method " + methodName + "/" + args.length + " in " + c.getName());
   }

   // ---- record store and screen ----

   /** Records of store MUM3 by id order (ids 1..n; a deleted id gives null), or null if no store. */
   public byte[][] records() {
      try {
         RecordStore rs = common.getRecordStoreManager().openRecordStore("MUM3", false);
         try {
            // Example: three records added and id 2 deleted gives next = 4, an array of 3, and a
            // null at index 1.
            int next = rs.getNextRecordID();
            byte[][] out = new byte[next - 1][];
            for (int id = 1; id < next; id++) {
               try {
                  out[id - 1] = rs.getRecord(id);
               } catch (javax.microedition.rms.InvalidRecordIDException e) {
                  out[id - 1] = null;
               }
            }
            return out;
         } finally {
            rs.closeRecordStore();
         }
      } catch (RecordStoreNotFoundException e) {
         // A store that was never created gives null, not an empty array.
         return null;
      } catch (Exception e) {
         throw new IllegalStateException(e);
      }
   }

   /** The first live record of MUM3, or null. */
   public byte[] record() {
      byte[][] all = records();
      if (all != null) for (byte[] r : all) if (r != null) return r;
      return null;
   }

   /** The record store, kept when {@link #restart} starts the game again. */
   public RecordStoreManager recordStores() {
      return common.getRecordStoreManager();
   }

   /** A copy of the next frame painted (the device screen, 128x160). */
   public BufferedImage screenshot() {
      // onFrame clears the flag once it has copied the frame; if the frame image is not a J2SE
      // image, the wait fails after 20 frames.
      captureNext = true;
      waitUntil("a screenshot", () -> !captureNext, 20);
      synchronized (frameLock) {
         return captured;
      }
   }

   // ---- life cycle ----

   /** Thread running GameCanvas.run, or null. */
   public Thread gameThread() {
      // The game thread is the one with a GameCanvas.run frame on its stack.
      for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
         for (StackTraceElement s : e.getValue()) {
            if (s.getMethodName().equals("run") && s.getClassName().equals("GameCanvas")) {
               return e.getKey();
            }
         }
      }
      return null;
   }

   /**
    * Stops the game the way its exit item does (screenState = 0: the loop ends, saves, and calls
    * destroyApp), waits for the game thread to end, and releases the emulator.
    */
   public void close() {
      // A second close does nothing.
      if (closed) return;
      closed = true;
      try {
         long deadline = System.currentTimeMillis() + 10000L;
         Thread t;
         while ((t = gameThread()) != null && System.currentTimeMillis() < deadline) {
            try {
               Class<?> gc = cls("GameCanvas");
               int state = (Integer) field(gc, "screenState").get(null);
               field(gc, "frameStartTime").set(null, 0L);
               // States 1, 2 and 4 are the start-up waits, so 0 is not set during them;
               // frameStartTime is zeroed on each round, so those waits end and the game reaches a
               // state where 0 is set.
               if (state != 1 && state != 2 && state != 4) field(gc, "screenState").set(null, 0);
            } catch (Exception e) {
               break;
            }
            t.join(20);
         }
         if ((t = gameThread()) != null) {
            t.interrupt();
            t.stop();
         }
         // Skipped when another MIDlet has become current.
         if (MIDletBridge.getCurrentMIDlet() == midlet) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
         }
      } catch (Throwable e) {
         System.err.println("[harness] close: " + e);
      } finally {
         // Runs even when stopping failed, so the next start finds stderr and the logger as they
         // were before.
         inputMethod.dispose();
         try {
            ((java.util.Timer) field(J2SEInputMethod.class, "keyReleasedDelayTimer").get(inputMethod)).cancel();
         } catch (Exception e) {
            // an idle timer thread is left
         }
         Logger.removeAppender(appender);
         System.setErr(originalErr);
         synchronized (GameHarness.class) {
            // Cleared only if no newer harness has taken its place.
            if (running == this) running = null;
         }
      }
   }

   /** Stops this game and starts it again with the same record store and options. */
   public GameHarness restart() {
      // The store manager is taken before close and handed to the new start, which keeps the
      // saves.
      RecordStoreManager rms = recordStores();
      close();
      // The same Options object is reused and changed: rms is set and records cleared, so the
      // records are not added again.
      Options o = options;
      o.rms = rms;
      o.records = null;
      return start(o);
   }
}
