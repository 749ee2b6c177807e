/*
 * Starts from a new game on the map and reaches each character-menu screen the way a player does,
 * pressing the left soft key, DOWN once per entry and FIRE, then drives the screen with further
 * presses. Game state is set up and checked through reflection on the canvas: gold, item stacks,
 * the equipment bag, teammates and script variables. Each test covers one screen: equipment,
 * party, treasure, bag, shop and wedding.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The character menu (state 15) and its screens, from the map. */
public class MenuTest extends NewGameTest {

   private Object player() throws Exception {
      return phone.get("player");
   }

   /**
    * Going through Number reads byte, short and int fields alike.
    */
   private int number(Object target, String field) throws Exception {
      return ((Number) Phone.get(target, field)).intValue();
   }

   private int gold() throws Exception {
      return ((Number) phone.get("gold")).intValue();
   }

   /** The left soft key on the map, then the entry's screen. */
   private void openMenu(int entry, int state) throws Throwable {
      phone.press(Phone.LEFT_SOFT);
      phone.waitState(15);
      // The helper takes the menu to open on entry 0, so entry counts the DOWN presses needed.
      for (int i = 0; i < entry; ++i) {
         phone.press(Phone.DOWN);
      }
      phone.press(Phone.FIRE);
      phone.waitState(state);
   }

   private Object stack(int item) throws Throwable {
      return Phone.invoke(phone.get("itemStacks"), "find", item);
   }

   private void addPartner(int template, int gender) throws Throwable {
      // The new partner is last in teammates, so index size-1 is the one whose gender is
      // overwritten.
      phone.call("addPartner", template, false, 3);
      Object party = phone.get("teammates");
      Phone.set(Phone.invoke(party, "get", number(party, "size") - 1), "gender", gender);
   }

   @Test
   public void equipmentInstallsACardAndSellsAnother() throws Throwable {
      phone.call("addItem", 1, false);
      phone.call("addItem", 0, false);
      int attack = number(player(), "attack");
      openMenu(0, 16);
      phone.press(Phone.FIRE);
      // From state 16 one FIRE opens the pick list, state 19.
      assertEquals("the pick list", 19, phone.state());
      phone.press(Phone.FIRE);
      phone.press(Phone.FIRE);
      assertNotNull("installed", phone.get("equippedWeapon"));
      assertEquals("iron sword +12", attack + 12, number(player(), "attack"));
      phone.press(Phone.FIRE);
      phone.press(Phone.DOWN);
      int gold = gold();
      phone.press(Phone.FIRE);
      phone.press(Phone.FIRE);
      // Selling the other card adds its price, 20, and leaves one card in the bag.
      assertEquals("sold at its price", gold + 20, gold());
      assertEquals(1, number(phone.get("equipmentBag"), "size"));
   }

   @Test
   public void thePartyDeploysRestsRefusesToDismissTheFirstTwoAndDismissesOthers() throws Throwable {
      phone.call("startScript", 1, 1);
      phone.waitFor("the elder", () -> (Boolean) phone.get("talkOpen"));
      // NUM5 until the elder's script ends, so later presses reach the menu instead of the talk.
      while ((Boolean) phone.get("isScriptRunning")) {
         phone.press(Phone.NUM5);
      }
      addPartner(0, 0);
      addPartner(2, 1);
      openMenu(1, 17);
      phone.press(Phone.FIRE);
      phone.press(Phone.FIRE);
      Object first = Phone.invoke(phone.get("teammates"), "get", 0);
      assertTrue("deployed", (Boolean) Phone.get(first, "inParty"));
      phone.press(Phone.FIRE);
      phone.press(Phone.FIRE);
      assertFalse("resting", (Boolean) Phone.get(first, "inParty"));
      phone.press(Phone.FIRE);
      phone.press(Phone.DOWN);
      phone.press(Phone.DOWN);
      phone.press(Phone.FIRE);
      assertEquals("\u8be5\u89d2\u8272\u4e0d\u80fd\u89e3\u96c7", phone.get("toastText"));
      phone.press(Phone.FIRE);
      phone.press(Phone.RIGHT_SOFT);
      phone.press(Phone.RIGHT);
      phone.press(Phone.FIRE);
      phone.press(Phone.DOWN);
      phone.press(Phone.DOWN);
      phone.press(Phone.FIRE);
      assertEquals("dismissed", 1, number(phone.get("teammates"), "size"));
      // Gold drops from 3000 to 500 when the offer is taken with the left soft key, a cost of
      // 2500.
      phone.set("gold", 3000);
      phone.press(Phone.DOWN);
      phone.press(Phone.FIRE);
      assertTrue("the offer for a locked cell", (Boolean) phone.get("slotOfferOpen"));
      phone.press(Phone.LEFT_SOFT);
      assertEquals(10, number(phone.canvas, "unlockedSlots"));
      assertEquals(500, gold());
   }

   @Test
   public void aTreasureTurnsTheLeaderIntoItsFormAndBack() throws Throwable {
      short[] variables = (short[]) phone.get("scriptVars");
      // get returns the game's own array, so this write changes the script variable the game
      // reads.
      variables[0] = 2;
      phone.call("addPet", 0, false);
      openMenu(2, 18);
      phone.press(Phone.FIRE);
      assertEquals(7, number(phone.canvas, "avatarId"));
      assertEquals(7, Phone.get(phone.get("playerActor"), "type"));
      phone.press(Phone.FIRE);
      // The second FIRE turns the actor back from type 7 to type 4.
      assertEquals(4, Phone.get(phone.get("playerActor"), "type"));
   }

   @Test
   public void theBagUsesSellsAndBuys() throws Throwable {
      phone.call("addItemStack", 0, false, 2);
      Phone.set(player(), "hp", 10);
      openMenu(3, 19);
      phone.press(Phone.FIRE);
      phone.press(Phone.FIRE);
      phone.press(Phone.FIRE);
      // 10 + 50 = 60, and the stack drops from 2 to 1.
      assertEquals("healed by 50", 60, number(player(), "hp"));
      assertEquals(1, number(stack(0), "count"));
      int gold = gold();
      phone.press(Phone.FIRE);
      phone.press(Phone.DOWN);
      phone.press(Phone.FIRE);
      phone.press(Phone.DOWN);
      phone.press(Phone.FIRE);
      // DOWN then FIRE picks the prompt's second choice, which closes it without selling.
      assertFalse("取消 drops the sell prompt", (Boolean) phone.get("sellConfirmOpen"));
      phone.press(Phone.FIRE);
      phone.press(Phone.DOWN);
      phone.press(Phone.FIRE);
      assertEquals("asked again, not sold", gold, gold());
      phone.press(Phone.FIRE);
      // The confirming FIRE sells the last one: gold rises by the price 10 and the count reaches
      // 0.
      assertEquals("sold at its price", gold + 10, gold());
      assertEquals(0, number(stack(0), "count"));
      phone.set("gold", 1000);
      phone.press(Phone.FIRE);
      phone.press(Phone.FIRE);
      phone.press(Phone.RIGHT);
      phone.press(Phone.FIRE);
      // Two at five times the price of 10 cost 2 * 5 * 10 = 100.
      assertEquals("two bought at five times the price", 1000 - 100, gold());
      assertEquals(2, number(stack(0), "count"));
   }

   @Test
   public void theShopSellsAnItemAndTheScriptGoesOn() throws Throwable {
      phone.set("gold", 1000);
      phone.call("startScript", 2, 2);
      phone.waitFor("the shopkeeper", () -> (Boolean) phone.get("talkOpen"));
      phone.press(Phone.NUM5);
      phone.press(Phone.NUM5);
      phone.waitState(19);
      phone.press(Phone.RIGHT);
      phone.press(Phone.FIRE);
      phone.press(Phone.FIRE);
      assertEquals(1, number(stack(1), "count"));
      // Item 1 costs 50 here, taken from 1000.
      assertEquals(1000 - 50, gold());
      phone.press(Phone.RIGHT);
      phone.press(Phone.RIGHT);
      phone.press(Phone.FIRE);
      phone.press(Phone.FIRE);
      assertEquals("a card", 1, number(phone.get("equipmentBag"), "size"));
      assertTrue("the toast of the card", (Boolean) phone.get("toastOpen"));
      // NUM5 closes the card's toast before RIGHT_SOFT leaves the shop for the map, where the
      // script opens its farewell talk.
      phone.press(Phone.NUM5);
      phone.press(Phone.RIGHT_SOFT);
      phone.waitState(10);
      phone.waitFor("the farewell", () -> (Boolean) phone.get("talkOpen"));
   }

   @Test
   public void theWeddingMarriesTwoPartnersForAFeeAndSaves() throws Throwable {
      short[] variables = (short[]) phone.get("scriptVars");
      // Written straight into the game's array, as in the treasure test, before the wedding entry
      // is opened.
      variables[0] = 22;
      addPartner(2, 0);
      // Genders 0 and 1 give one partner of each.
      addPartner(3, 1);
      phone.set("gold", 1000);
      openMenu(4, 39);
      phone.press(Phone.FIRE);
      phone.waitState(17);
      phone.press(Phone.FIRE);
      phone.press(Phone.FIRE);
      phone.waitFor("the left partner", () -> phone.get("leftPartner") != null);
      phone.press(Phone.RIGHT);
      phone.press(Phone.FIRE);
      phone.waitState(17);
      phone.press(Phone.FIRE);
      phone.press(Phone.FIRE);
      phone.waitFor("the right partner", () -> phone.get("rightPartner") != null);
      phone.press(Phone.DOWN);
      phone.press(Phone.FIRE);
      // The fee is read only once the game has set it above zero, then checked against the gold.
      phone.waitFor("the fee", () -> ((Number) phone.get("weddingFee")).intValue() > 0);
      int fee = ((Number) phone.get("weddingFee")).intValue();
      phone.press(Phone.FIRE);
      assertEquals(1000 - fee, gold());
      phone.waitFor("the child", () -> phone.get("ceremonySprite") == null);
      Object party = phone.get("teammates");
      // The two partners leave a single teammate whose rank is 4.
      assertEquals(1, number(party, "size"));
      assertEquals("the child's rank", 4, number(Phone.invoke(party, "get", 0), "rank"));
      assertTrue("saved", (Boolean) phone.call("hasSaveRecord"));
   }
}
