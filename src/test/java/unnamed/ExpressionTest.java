/*
 * Starts one emulated phone for the whole class and calls the game's evalExpression by reflection
 * on a fresh Hero, checking results and that unreadable text throws.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

/** evalExpression, which every hero and player stat goes through. */
public class ExpressionTest {
   private static Phone phone;

   @BeforeClass
   public static void startPhone() throws Exception {
      phone = Phone.start();
   }

   private int eval(Object target, String expr) throws Throwable {
      return ((Integer) phone.call("evalExpression", target, 6, expr)).intValue();
   }

   @Test
   public void statsFollowTheLevelWithPrecedenceAndIntegerDivision() throws Throwable {
      Object hero = phone.newObject("unnamed.Hero");
      Phone.set(hero, "level", 7);
      assertEquals(7 * 12 + 30, eval(hero, "lv*12+30"));
      assertEquals((7 + 3) * 2, eval(hero, "(lv+3)*2"));
      // Integer division: 7/2 truncates to 3.
      assertEquals(3, eval(hero, "lv/2"));
      assertEquals(-4, eval(hero, "-(lv-3)"));
   }

   @Test
   public void unreadableExpressionsThrowExpressionException() throws Throwable {
      Object hero = phone.newObject("unnamed.Hero");
      String[] bad = { "lv+", "(lv", "lv/0", "hp*2", "" };
      for (int i = 0; i < bad.length; ++i) {
         try {
            eval(hero, bad[i]);
            fail("no exception for " + bad[i]);
         } catch (Throwable e) {
            // Compared by name because the exception comes from the emulator's class loader, not
            // the test's; the AssertionError of fail is caught here too, and its name fails this
            // check, so the test still fails.
            assertEquals(bad[i], "unnamed.ExpressionException", e.getClass().getName());
         }
      }
   }
}
