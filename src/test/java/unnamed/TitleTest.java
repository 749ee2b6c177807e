/*
 * Each test starts its own Phone at the title menu (state 4) and picks an entry with choose. The
 * entries used are 0 new game, 1 continue, 2 more games, 3 sound (state 7), 4 help (state 6), 5
 * about (state 5) and 6 exit (state 9).
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The start and every job of the title menu, each from a freshly started game. */
public class TitleTest extends PhoneTest {

   @Before
   public void startAtTheTitle() throws Exception {
      phone = Phone.start();
      phone.waitTitleMenu();
   }

   /**
    * Presses RIGHT until selectedMenuItem equals item, then FIRE; from item 0, choosing 3 takes
    * three presses. If item is never reached, the loop does not end.
    */
   private void choose(int item) throws Throwable {
      while (((Number) phone.get("selectedMenuItem")).intValue() != item) {
         phone.press(Phone.RIGHT);
      }
      phone.press(Phone.FIRE);
   }

   @Test
   public void newGameWithoutASaveShowsTheStoryPages() throws Throwable {
      assertEquals(0, phone.get("selectedMenuItem"));
      // 9 is pressed on the title before choosing, yet new game must still open the story pages in
      // state 100.
      phone.press('9');
      choose(0);
      phone.waitState(100);
      String[][] pages = (String[][]) phone.get("storyPages");
      assertTrue(pages[0].length > 1);
   }

   @Test
   public void newGameOverASaveAsksAndThenClearsTheStore() throws Throwable {
      // Writes a one-byte record to "gamesave", so a save exists before new game is chosen. The
      // game must ask first, stay in state 4, and after FIRE leave no save record.
      RecordStore store = RecordStore.openRecordStore("gamesave", true);
      store.addRecord(new byte[] { 1 }, 0, 1);
      store.closeRecordStore();
      choose(0);
      assertTrue("overwrite prompt", (Boolean) phone.get("overwritePromptOpen"));
      assertEquals(4, phone.state());
      phone.press(Phone.FIRE);
      phone.waitState(100);
      assertFalse((Boolean) phone.call("hasSaveRecord"));
   }

   @Test
   public void continueWithoutASaveShowsAToast() throws Throwable {
      choose(1);
      assertEquals("\u5f53\u524d\u65e0\u53ef\u7528\u8fdb\u5ea6", phone.get("toastText"));
      assertEquals(4, phone.state());
   }

   @Test
   public void moreGamesShowsThePageAndTheRightSoftKeyCloses() throws Throwable {
      choose(2);
      assertTrue((Boolean) phone.get("moreGamesOpen"));
      phone.press(Phone.RIGHT_SOFT);
      assertFalse((Boolean) phone.get("moreGamesOpen"));
      assertEquals(4, phone.state());
   }

   /** 声音, then the toggle: the title music plays. */
   private Player turnTheMusicOn() throws Throwable {
      choose(3);
      phone.waitState(7);
      phone.press(Phone.FIRE);
      assertTrue((Boolean) phone.get("isSoundOn"));
      Player music = ((Player[]) phone.get("musicPlayers"))[0];
      assertEquals(Player.STARTED, music.getState());
      return music;
   }

   @Test
   public void soundSettingTurnsTheMusicOnAndOff() throws Throwable {
      assertFalse((Boolean) phone.get("isSoundOn"));
      Player music = turnTheMusicOn();
      phone.press(Phone.FIRE);
      assertFalse((Boolean) phone.get("isSoundOn"));
      // Anything but STARTED counts as stopped, whether paused or closed.
      assertTrue(music.getState() != Player.STARTED);
      phone.press(Phone.RIGHT_SOFT);
      phone.waitState(4);
   }

   @Test
   public void helpAndAboutShowTheirTextScrollingAndGoBack() throws Throwable {
      choose(4);
      phone.waitState(6);
      String[] help = (String[]) phone.get("helpTextLines");
      // The first line must begin like the help text that MakeData.writeHelp puts in help.txt.
      assertTrue(help[0].startsWith("\u64cd\u4f5c\u8bf4\u660e"));
      // Two readings 500 ms apart show the text moving up without any key press.
      int y = ((Number) phone.get("helpTextY")).intValue();
      Thread.sleep(500);
      assertTrue("the text scrolls up", ((Number) phone.get("helpTextY")).intValue() < y);
      phone.press(Phone.RIGHT_SOFT);
      phone.waitTitleMenu();
      choose(5);
      phone.waitState(5);
      assertTrue(((String[]) phone.get("helpTextLines"))[0].startsWith("\u5173\u4e8e"));
      phone.press(Phone.RIGHT_SOFT);
      phone.waitState(4);
   }

   @Test
   public void hidingTheCanvasPausesAndStopsTheMusicAndTheRightSoftKeyResumes() throws Throwable {
      Player music = turnTheMusicOn();
      phone.press(Phone.RIGHT_SOFT);
      phone.waitTitleMenu();
      // showNotify alone must not unpause; only the right soft key resumes the game and restarts
      // the music.
      phone.call("hideNotify");
      assertTrue((Boolean) phone.get("paused"));
      assertTrue(music.getState() != Player.STARTED);
      phone.call("showNotify");
      phone.press(Phone.RIGHT_SOFT);
      assertFalse((Boolean) phone.get("paused"));
      assertEquals(Player.STARTED, music.getState());
   }

   @Test
   public void exitAsksThenShowsTheExitPageAndTheMidletEnds() throws Throwable {
      // Exit asks in state 9. The left soft key confirms and shows the exit page, and the right
      // soft key then ends the midlet.
      choose(6);
      phone.waitState(9);
      phone.press(Phone.LEFT_SOFT);
      assertTrue("exit page", (Boolean) phone.get("exitPageOpen"));
      phone.press(Phone.RIGHT_SOFT);
      phone.waitQuit();
   }

   @Test
   public void theHomepageIsRequestedFromMoreGamesAndTheMidletEnds() throws Throwable {
      // The left soft key on the more-games page requests the homepage, which sets quitRequested
      // and ends the midlet.
      choose(2);
      phone.press(Phone.LEFT_SOFT);
      assertTrue((Boolean) phone.get("quitRequested"));
      phone.waitQuit();
   }
}
