package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs game.Main in MicroEmulator (headless, in-memory record store) as the phone does, and
 * reaches the game's classes through the emulator's MIDlet class loader by reflection.
 */
public class Phone {
   public final MIDlet midlet;
   public final ClassLoader loader;
   public final Class<?> canvasClass;
   public final Object canvas;

   private Phone(MIDlet midlet, ClassLoader loader, Class<?> canvasClass, Object canvas) {
      this.midlet = midlet;
      this.loader = loader;
      this.canvasClass = canvasClass;
      this.canvas = canvas;
   }

   public static Phone start() throws Exception {
      // Remembered so that the loop waits for a new MIDlet, not one left over from an earlier
      // start.
      MIDlet old = MIDletBridge.getCurrentMIDlet();
      // Uses a 240x320 screen, with game.Main as the MIDlet class to run.
      Headless.main(new String[] { "--resizableDevice", "240", "320", "game.Main" });
      long end = System.currentTimeMillis() + 30000;
      while (System.currentTimeMillis() < end) {
         MIDlet midlet = MIDletBridge.getCurrentMIDlet();
         if (midlet != null && midlet != old) {
            // The game's classes have to come from the MIDlet's loader; the test's own copies
            // would be different classes.
            ClassLoader loader = midlet.getClass().getClassLoader();
            Object canvas = loader.loadClass("game.Main").getField("canvas").get(null);
            // canvas stays null until the MIDlet has built it, so polling goes on for up to 30 s.
            if (canvas != null) {
               return new Phone(midlet, loader, loader.loadClass("unnamed.GameCanvas"), canvas);
            }
         }
         Thread.sleep(50);
      }
      throw new AssertionError("the MIDlet did not start");
   }

   /** Ends the game's loop, as quitting does, so that the next start gets the screen. */
   public void stop() throws Exception {
      set("quitRequested", true);
      // A fixed pause so the loop can see the flag and end.
      Thread.sleep(300);
   }

   /** Waits until the emulator has ended the MIDlet. */
   public void waitQuit() throws Exception {
      waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
   }

   /** Key codes as the emulator sends them. */
   public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6,
         RIGHT_SOFT = -7, NUM0 = '0', NUM5 = '5';

   public interface Condition {
      boolean holds() throws Exception;
   }

   /** Waits up to 20 s for the condition. */
   public void waitFor(String what, Condition c) throws Exception {
      // Polls every 20 ms for up to 20 s.
      long end = System.currentTimeMillis() + 20000;
      while (!c.holds()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what);
         }
         Thread.sleep(20);
      }
   }

   /** Presses a key and holds it until the game's loop has read it, then lets it go. */
   public void press(int keyCode) throws Throwable {
      call("keyPressed", keyCode);
      long end = System.currentTimeMillis() + 3000;
      // Stops waiting once heldKeys is set, once keyMask is clear, or after 3 s.
      while (((Number) get("heldKeys")).intValue() == 0 && ((Number) get("keyMask")).intValue() != 0
            && System.currentTimeMillis() < end) {
         Thread.sleep(10);
      }
      // Released only after the loop has read it, so a short press is not lost between frames.
      call("keyReleased", keyCode);
      waitFor("the key to be let go", () -> ((Number) get("heldKeys")).intValue() == 0);
      Thread.sleep(100);
   }

   /** Holds a key until the condition holds, at most ms milliseconds, then lets it go. */
   public void hold(int keyCode, Condition until, long ms) throws Throwable {
      call("keyPressed", keyCode);
      long end = System.currentTimeMillis() + ms;
      while (!until.holds() && System.currentTimeMillis() < end) {
         Thread.sleep(10);
      }
      call("keyReleased", keyCode);
      waitFor("the key to be let go", () -> ((Number) get("heldKeys")).intValue() == 0);
      // the loop reads the keys before it updates the game: wait until it has read them twice more
      for (int read = 0; read < 2; ++read) {
         // The tick is boxed, so it is compared with equals, not ==.
         final Object tick = get("pressTicks");
         waitFor("the next frame", () -> !tick.equals(get("pressTicks")));
      }
   }

   public void hold(int keyCode, Condition until) throws Throwable {
      // Holds for at most 10 s by default.
      hold(keyCode, until, 10000);
   }

   /** From the title: 开始游戏, both story pages, then the world once the map has faded in. */
   public void newGame() throws Throwable {
      waitTitleMenu();
      press(FIRE);
      for (int page = 0; page < 2; ++page) {
         waitState(100);
         // Presses only once overlayAlpha has reached 1.
         waitFor("the page to fade in", () -> ((Number) get("overlayAlpha")).intValue() == 1);
         press(FIRE);
      }
      waitState(10);
      // Both the fade and the opening script have to be over before a test presses keys.
      waitFor("the map to fade in", () -> !((Boolean) get("fadeFull")) && !((Boolean) get("isScriptRunning")));
   }

   public int state() throws Exception {
      return ((Number) get("screenState")).intValue();
   }

   public void waitState(final int state) throws Exception {
      // A scene that is still loading does not count as being in the state yet.
      waitFor("state " + state, () -> state() == state && !((Boolean) get("isSceneLoading")));
   }

   /** Waits until the title screen shows its menu. */
   public void waitTitleMenu() throws Exception {
      waitState(4);
      // The menu shows once titleStep reaches 20.
      waitFor("the title menu", () -> ((Number) get("titleStep")).intValue() >= 20);
   }

   public Object newObject(String className) throws Exception {
      // Loaded through the MIDlet's loader so that the object is of the game's own class.
      return loader.loadClass(className).newInstance();
   }

   public Object get(String name) throws Exception {
      return field(canvasClass, name).get(canvas);
   }

   public void set(String name, Object value) throws Exception {
      field(canvasClass, name).set(canvas, value);
   }

   public static Object get(Object target, String name) throws Exception {
      return field(target.getClass(), name).get(target);
   }

   public static void set(Object target, String name, Object value) throws Exception {
      field(target.getClass(), name).set(target, value);
   }

   /** Calls a GameCanvas method by name and argument count; its own exceptions are rethrown. */
   public Object call(String name, Object... args) throws Throwable {
      return invoke(canvas, name, args);
   }

   /** Calls a method of target (of its class, by name and argument count). */
   public static Object invoke(Object target, String name, Object... args) throws Throwable {
      // Takes the first match by name and argument count: overloads with the same count are not
      // told apart, and only the target's own class is searched.
      for (Method m : target.getClass().getDeclaredMethods()) {
         if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
            m.setAccessible(true);
            try {
               return m.invoke(target, args);
            } catch (InvocationTargetException e) {
               // Unwrapped so that tests see the game's own exception, such as
               // ExpressionException.
               throw e.getCause();
            }
         }
      }
      throw new NoSuchMethodException(name);
   }

   private static Field field(Class<?> c, String name) throws NoSuchFieldException {
      // Walks up the superclasses, because getDeclaredField sees only one class.
      for (; c != null; c = c.getSuperclass()) {
         try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f;
         } catch (NoSuchFieldException e) {
            // look in the superclass
         }
      }
      throw new NoSuchFieldException(name);
   }
}
