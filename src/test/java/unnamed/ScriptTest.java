/*
 * Runs the village and forest scene scripts written by Scenes in MakeData, where person n is the
 * n-th actor of the scene. talkTo starts a person's script directly, without walking to them.
 * until polls a condition every 50 ms for up to 30 s, and presses 5 whenever a dialog, toast,
 * scroll or message box is open so that scripts waiting on them move on. finish is until applied
 * to the interpreter stopping. Tests that must check one step in the middle wait on its field with
 * phone.waitFor and answer its boxes themselves.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The map scripts of the scene pack, run through the interpreter as a person starts them. */
public class ScriptTest extends NewGameTest {

   /**
    * Looks the actor up by id and hands its script number, with the id, to startScript.
    */
   private void talkTo(int person) throws Throwable {
      Object actor = phone.call("findObjectById", person);
      phone.call("startScript", Phone.get(actor, "script"), person);
   }

   private boolean running() throws Exception {
      return (Boolean) phone.get("isScriptRunning");
   }

   /** Answers each dialog, toast or scroll with 5 until the condition holds. */
   private void until(String what, Phone.Condition c) throws Throwable {
      // A 30 s deadline; when it passes, the AssertionError names the awaited condition.
      long end = System.currentTimeMillis() + 30000;
      while (!c.holds()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what);
         }
         // 5 is only pressed while one of the four boxes is open. In between, the loop just
         // sleeps, so keys are not sent while nothing is waiting for them.
         if ((Boolean) phone.get("talkOpen") || (Boolean) phone.get("toastOpen")
               || (Boolean) phone.get("scrollOpen") || (Boolean) phone.get("isMsgBoxOpen")) {
            phone.press(Phone.NUM5);
         }
         Thread.sleep(50);
      }
   }

   private void finish() throws Throwable {
      until("the end of the script", () -> !running());
   }

   private short variable(int i) throws Exception {
      return ((short[]) phone.get("scriptVars"))[i];
   }

   /**
    * The elder's script sets variable 0 to 2 and variable 30 to 1, gives 100 gold and sets the
    * marker at x 200. On the second talk, the jump lands on command 9, the reminder dialog, which
    * skips the gold command at index 3.
    */
   @Test
   public void variablesOpenTheMenusAndAJumpSkipsWhatIsDone() throws Throwable {
      talkTo(1);
      finish();
      assertEquals(2, variable(0));
      assertEquals(1, variable(30));
      assertEquals(100, phone.get("gold"));
      assertEquals(200, phone.get("markerX"));
      assertTrue(((String) phone.get("currentTaskText")).length() > 0);
      talkTo(1);
      phone.waitFor("the reminder", () -> (Boolean) phone.get("talkOpen"));
      assertEquals(9, phone.get("commandIndex"));
      finish();
      assertEquals("the reward is not given twice", 100, phone.get("gold"));
   }

   /**
    * Storyteller, script 12. Command 0 is the toast and command 1 the scroll, which takes two 5
    * presses. Command 2 waits for the key, and the 300 ms pause proves it does not advance by
    * itself. The image effect's map data and buffer flag must be gone once the script ends.
    */
   @Test
   public void toastScrollKeyWaitAndImageEffectRunInTurn() throws Throwable {
      talkTo(11);
      phone.waitFor("the toast", () -> (Boolean) phone.get("toastOpen"));
      assertEquals("\u8bf4\u4e66\u5f00\u59cb\u4e86\u3002", phone.get("toastText"));
      phone.press(Phone.NUM5);
      phone.waitFor("the scroll", () -> (Boolean) phone.get("scrollOpen"));
      phone.press(Phone.NUM5);
      phone.press(Phone.NUM5);
      phone.waitFor("the key wait", () -> ((Number) phone.get("commandIndex")).intValue() == 2);
      Thread.sleep(300);
      assertEquals("waits for the 5 key", 2, phone.get("commandIndex"));
      phone.press(Phone.NUM5);
      phone.waitFor("the image effect", () -> phone.get("mapData") != null);
      assertTrue((Boolean) Phone.get(phone.get("playerActor"), "usesBuffer"));
      finish();
      assertNull(phone.get("mapData"));
      assertFalse((Boolean) Phone.get(phone.get("playerActor"), "usesBuffer"));
   }

   /**
    * The old man's script passes through each screen effect in turn. After it ends, every flag
    * must be cleared and his state must be 1, set by his own action command.
    */
   @Test
   public void screenEffectsEachFinishAndClearTheirFlags() throws Throwable {
      talkTo(5);
      until("cinematic mode", () -> (Boolean) phone.get("isCinematic"));
      until("the shake", () -> (Boolean) phone.get("shakeActive"));
      until("the full-screen animation", () -> (Boolean) phone.get("cutsceneOpen"));
      until("the black overlay", () -> ((Number) phone.get("overlayAlpha")).intValue() == 250);
      until("the picture hint", () -> (Boolean) phone.get("hintOpen"));
      finish();
      assertFalse(phone.get("isCinematic").equals(true));
      assertFalse("blink", (Boolean) phone.get("wipeActive"));
      assertFalse("flash", (Boolean) phone.get("flashActive"));
      assertFalse("shake", (Boolean) phone.get("shakeActive"));
      assertEquals(0, phone.get("overlayAlpha"));
      assertEquals("his action", 1, Phone.get(phone.call("findObjectById", 5), "state"));
   }

   /**
    * The child walks to y 300 and back to y 392, hides, teleports to x 200 and is shown again,
    * which must clear flag 16. Opcode 4 then hands over to script 7.
    */
   @Test
   public void peopleWalkVanishTeleportAndHandOverToTheirOwnCommand() throws Throwable {
      Object child = phone.call("findObjectById", 6);
      talkTo(6);
      until("the walk", () -> ((Number) Phone.get(child, "y")).intValue() == 300);
      until("the teleport", () -> ((Number) Phone.get(child, "x")).intValue() == 200);
      until("the second script", () -> ((Number) phone.get("scriptIndex")).intValue() == 7);
      finish();
      assertEquals(392, Phone.get(child, "y"));
      assertFalse((Boolean) Phone.invoke(child, "hasFlag", 16));
   }

   /**
    * The chest gives 3 of item 0 and one card. The priest's save prompt is declined with the right
    * soft key. He adds partner 0 at level 3, teaches it skill 2, gives the player skill 1 and sets
    * variable 0 to 22. The carter's two key waits are answered with 5: the first while riding
    * (type 6), the second in the treasure's form (type 7). Afterwards the leader is type 4 again
    * and holds one treasure.
    */
   @Test
   public void rewardsReachTheBagThePartyAndThePlayer() throws Throwable {
      talkTo(4);
      finish();
      assertEquals(3, Phone.get(Phone.invoke(phone.get("itemStacks"), "find", 0), "count"));
      assertEquals(1, Phone.get(phone.get("equipmentBag"), "size"));
      talkTo(8);
      until("the save prompt", () -> (Boolean) phone.get("scriptSavePromptOpen"));
      phone.press(Phone.RIGHT_SOFT);
      finish();
      Object party = phone.get("teammates");
      assertEquals(1, Phone.get(party, "size"));
      Object partner = Phone.invoke(party, "get", 0);
      assertEquals(3, Phone.get(partner, "level"));
      assertTrue("taught skill 2", (Boolean) phone.call("containsItem", Phone.get(partner, "skills"),
            ((Object[]) phone.get("skillPool"))[2]));
      assertTrue((Boolean) phone.call("containsItem", Phone.get(phone.get("player"), "skills"),
            ((Object[]) phone.get("skillPool"))[1]));
      assertEquals(22, variable(0));
      talkTo(7);
      until("riding", () -> ((Number) Phone.get(phone.get("playerActor"), "type")).intValue() == 6);
      phone.press(Phone.NUM5);
      until("the treasure's form", () -> ((Number) Phone.get(phone.get("playerActor"), "type")).intValue() == 7);
      phone.press(Phone.NUM5);
      finish();
      assertEquals(1, Phone.get(phone.get("treasureList"), "size"));
      assertEquals(4, Phone.get(phone.get("playerActor"), "type"));
   }

   /**
    * The first talk fills the party while unlockedSlots is 1, so the second talk raises the slot
    * offer. Declining it with the right soft key must leave the party at one member.
    */
   @Test
   public void aFullPartyOffersFiveMoreSlots() throws Throwable {
      talkTo(8);
      until("the save prompt", () -> (Boolean) phone.get("scriptSavePromptOpen"));
      phone.press(Phone.RIGHT_SOFT);
      finish();
      phone.set("unlockedSlots", (byte) 1);
      talkTo(8);
      until("the offer", () -> (Boolean) phone.get("slotOfferOpen"));
      phone.press(Phone.RIGHT_SOFT);
      until("the save prompt", () -> (Boolean) phone.get("scriptSavePromptOpen"));
      assertEquals("no partner joins", 1, Phone.get(phone.get("teammates"), "size"));
      phone.press(Phone.RIGHT_SOFT);
      finish();
   }

   /**
    * The guard moves the leader to map 1 at x 128, and the forest's hunter (person 1 there) moves
    * him back to map 0 at y 88, the values in their teleport commands.
    */
   @Test
   public void theGuardLeadsToMapOneAndTheHunterBack() throws Throwable {
      talkTo(3);
      finish();
      phone.waitState(10);
      phone.waitFor("map 1", () -> ((Number) phone.get("mapId")).intValue() == 1 && !running());
      assertEquals(128, Phone.get(phone.get("playerActor"), "x"));
      talkTo(1);
      finish();
      phone.waitState(10);
      phone.waitFor("map 0", () -> ((Number) phone.get("mapId")).intValue() == 0 && !running());
      assertEquals(88, Phone.get(phone.get("playerActor"), "y"));
   }

   @Test
   public void theSavePromptWritesTheRecordStore() throws Throwable {
      talkTo(8);
      until("the save prompt", () -> (Boolean) phone.get("scriptSavePromptOpen"));
      // FIRE accepts the prompt; the toast text and the record store confirm the save.
      phone.press(Phone.FIRE);
      assertEquals("\u4fdd\u5b58\u6210\u529f", phone.get("toastText"));
      assertTrue((Boolean) phone.call("hasSaveRecord"));
   }

   /**
    * The stranger's game-over command leads to state 13, and FIRE from there returns to the title
    * with the player cleared.
    */
   @Test
   public void theStrangerEndsTheGameAndFireReturnsToTheTitle() throws Throwable {
      talkTo(10);
      finish();
      phone.waitState(13);
      phone.press(Phone.FIRE);
      phone.waitTitleMenu();
      assertNull(phone.get("player"));
   }

   /**
    * The master's fight command moves the game to state 28 with a campaign and two enemy
    * templates.
    */
   @Test
   public void theMasterHandsOverToTheBattle() throws Throwable {
      talkTo(9);
      finish();
      phone.waitState(28);
      assertNotNull(phone.get("campaign"));
      assertEquals(2, ((int[]) phone.get("enemyTemplateIds")).length);
   }
}
