package unnamed;

import org.junit.Before;

/** A test that starts from a new game on map 0. */
public abstract class NewGameTest extends PhoneTest {
   @Before
   public void startANewGame() throws Throwable {
      // Each test starts its own MIDlet and plays from the title screen.
      phone = Phone.start();
      phone.newGame();
   }
}
