/*
 * Starts each test inside a battle by walking a new game's leader to the master and talking, then
 * plays the battle with key presses on the emulated phone and reads its state by reflection. Tests
 * overwrite player stats first so that a win, a loss or a heal comes within a few presses.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The battle of state 28, started by the master's script on map 0. */
public class BattleTest extends NewGameTest {
   /**
    * The battle object, read once state 28 is reached; enemies and battle state are read from it.
    */
   private Object campaign;
   /**
    * The leader's y before the talk, checked again once the won battle returns to the map.
    */
   private int standsAt;

   @Before
   public void startTheMastersBattle() throws Throwable {
      // The leader walks to the master and talks to him, as a player does.
      phone.hold(Phone.LEFT, () -> ((Number) Phone.get(leader(), "x")).intValue() <= 120);
      // Stops when the leader's state field reads 5; hold then waits for two more frames, so y is
      // read after the step has ended.
      phone.hold(Phone.DOWN, () -> ((Number) Phone.get(leader(), "state")).intValue() == 5);
      standsAt = ((Number) Phone.get(leader(), "y")).intValue();
      phone.press(Phone.NUM5);
      phone.waitFor("his dialog", () -> (Boolean) phone.get("talkOpen"));
      // These presses move the talk on until the screen reaches state 28; waitState also waits
      // until no scene is loading.
      phone.press(Phone.NUM5);
      phone.press(Phone.NUM5);
      phone.waitState(28);
      campaign = phone.get("campaign");
   }

   private Object leader() throws Exception {
      return phone.get("playerActor");
   }

   private Object[] enemies() throws Exception {
      return (Object[]) Phone.get(campaign, "enemies");
   }

   private int battleState() throws Exception {
      return ((Number) Phone.get(campaign, "state")).intValue();
   }

   private Object player() throws Exception {
      return phone.get("player");
   }

   @Test
   public void theScriptsBattleShowsItsEnemies() throws Throwable {
      Object[] enemies = enemies();
      assertEquals(2, enemies.length);
      assertEquals("\u706b\u9e21", Phone.get(enemies[0], "name"));
      assertEquals(2, Phone.get(enemies[1], "level"));
      // 75 is 1*15+60, the formula's value at level 1.
      assertEquals("max hp from lv*15+60", 75, Phone.get(enemies[0], "maxHp"));
      assertEquals(Campaign.MENU, battleState());
   }

   @Test
   public void winningByAttacksReturnsToTheMapWithGoldExperienceAndThePanel() throws Throwable {
      Phone.set(player(), "attack", 500);
      int gold = ((Number) phone.get("gold")).intValue();
      while (battleState() != Campaign.WON) {
         phone.press(Phone.FIRE);
      }
      phone.press(Phone.FIRE);
      phone.waitState(10);
      assertTrue("reward panel", (Boolean) phone.get("rewardScreenOpen"));
      // Integer division makes 1/5 zero, so the expected gold is the old value plus 5.
      assertEquals(gold + 1 / 5 + 5, phone.get("gold"));
      assertTrue("levelled up", ((Number) Phone.get(player(), "level")).intValue() > 1);
      assertEquals("back where he stood", standsAt, Phone.get(leader(), "y"));
      while ((Boolean) phone.get("rewardScreenOpen")) {
         phone.press(Phone.NUM5);
      }
      assertEquals(10, phone.state());
      // The presses that close the panel must not start a script or open a dialog.
      assertFalse("the closing press talks to nobody", (Boolean) phone.get("isScriptRunning"));
      assertFalse("no dialog", (Boolean) phone.get("talkOpen"));
   }

   @Test
   public void losingReachesTheGameOverScreen() throws Throwable {
      // With hp 1 and no defense or attack the player cannot win, and two presses bring the battle
      // to LOST.
      Phone.set(player(), "hp", 1);
      Phone.set(player(), "defense", 0);
      Phone.set(player(), "attack", 0);
      phone.press(Phone.FIRE);
      phone.press(Phone.FIRE);
      assertEquals(Campaign.LOST, battleState());
      phone.press(Phone.FIRE);
      phone.waitState(13);
   }

   @Test
   public void aPotionFromTheBagHealsAndLeavesTheBag() throws Throwable {
      phone.call("addItemStack", 0, false, 2);
      Phone.set(player(), "hp", 10);
      phone.press(Phone.RIGHT);
      phone.press(Phone.RIGHT);
      phone.press(Phone.FIRE);
      assertEquals(Campaign.BAG, battleState());
      phone.press(Phone.FIRE);
      phone.press(Phone.FIRE);
      Object stack = Phone.invoke(phone.get("itemStacks"), "find", 0);
      assertEquals(1, Phone.get(stack, "count"));
      // From 10, a 50 heal gives 60; the bound of 30 leaves room for the enemy hits that follow.
      assertTrue("healed by 50, then hit at most twice", ((Number) Phone.get(player(), "hp")).intValue() > 30);
      assertEquals(Campaign.MENU, battleState());
   }
}
