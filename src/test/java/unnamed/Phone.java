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
   public final ClassLoader loader;
   public final Class<?> canvasClass;
   public final Object canvas;

   private Phone(ClassLoader loader, Class<?> canvasClass, Object canvas) {
      this.loader = loader;
      this.canvasClass = canvasClass;
      this.canvas = canvas;
   }

   public static Phone start() throws Exception {
      Headless.main(new String[] { "game.Main" });
      long end = System.currentTimeMillis() + 30000;
      while (System.currentTimeMillis() < end) {
         MIDlet midlet = MIDletBridge.getCurrentMIDlet();
         if (midlet != null) {
            ClassLoader loader = midlet.getClass().getClassLoader();
            Object canvas = loader.loadClass("game.Main").getField("canvas").get(null);
            if (canvas != null) {
               return new Phone(loader, loader.loadClass("unnamed.GameCanvas"), canvas);
            }
         }
         Thread.sleep(50);
      }
      throw new AssertionError("the MIDlet did not start");
   }

   public Object newObject(String className) throws Exception {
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
      for (Method m : canvasClass.getDeclaredMethods()) {
         if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
            m.setAccessible(true);
            try {
               return m.invoke(canvas, args);
            } catch (InvocationTargetException e) {
               throw e.getCause();
            }
         }
      }
      throw new NoSuchMethodException(name);
   }

   private static Field field(Class<?> c, String name) throws NoSuchFieldException {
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
