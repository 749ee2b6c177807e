package unnamed;

import org.junit.After;

/** A test on a freshly started phone; the game's loop is ended after each test. */
public abstract class PhoneTest {
   /**
    * Set by each subclass before a test; stop() needs it non-null.
    */
   protected Phone phone;

   @After
   public void stop() throws Exception {
      phone.stop();
   }
}
