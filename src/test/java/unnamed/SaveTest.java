/*
 * Tests the in-game system menu by pressing keys through Phone and then reading or calling game
 * members by name with Phone.get, Phone.set and Phone.call. openSystemMenu is the shared entry
 * point: it opens the menu, waits for state 25 and moves the cursor to a row. saveFromTheMenu and
 * backToTheTitle are built on it, and the continue test chains them to round-trip a whole save.
 * The rows used are 0 save, 1 super shop, 2 settings, 3 help and 4 back to the title.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The in-game system menu (state 25): saving, the super shop, settings, help, back to the title. */
public class SaveTest extends NewGameTest {

   /**
    * Opens the menu with the right soft key and moves down from the top row. Entry 0 fires the
    * first row without any DOWN press, and entry 4 presses DOWN four times.
    */
   private void openSystemMenu(int entry) throws Throwable {
      phone.press(Phone.RIGHT_SOFT);
      phone.waitState(25);
      for (int i = 0; i < entry; ++i) {
         phone.press(Phone.DOWN);
      }
      phone.press(Phone.FIRE);
   }

   /**
    * Reads a field through a Number cast, so a byte, short or int field compares as an int.
    */
   private int number(Object target, String field) throws Exception {
      return ((Number) Phone.get(target, field)).intValue();
   }

   /**
    * Calls get(i) on the collection held in the named field, for example the first sword in
    * equipmentBag.
    */
   private Object bag(String name, int i) throws Throwable {
      return Phone.invoke(phone.get(name), "get", i);
   }

   /**
    * FIRE must land on the open confirm box for the record to be written. The 5 key then dismisses
    * the toast, and the wait for state 10 puts the game back on the map before the caller
    * continues.
    */
   private void saveFromTheMenu() throws Throwable {
      openSystemMenu(0);
      assertTrue("the confirm box", (Boolean) phone.get("menuSaveConfirmOpen"));
      phone.press(Phone.FIRE);
      assertEquals("\u4fdd\u5b58\u6210\u529f", phone.get("toastText"));
      phone.press(Phone.NUM5);
      phone.waitState(10);
   }

   /**
    * Row 4 must first raise the exit confirmation; FIRE accepts it and the game returns to the
    * title menu.
    */
   private void backToTheTitle() throws Throwable {
      openSystemMenu(4);
      assertTrue((Boolean) phone.get("isExitConfirm"));
      phone.press(Phone.FIRE);
      phone.waitTitleMenu();
   }

   @Test
   public void savingAsksThenWritesTheRecordStore() throws Throwable {
      // The record store starts without a save, so the later true can only come from this save.
      assertFalse((Boolean) phone.call("hasSaveRecord"));
      saveFromTheMenu();
      assertTrue((Boolean) phone.call("hasSaveRecord"));
   }

   /**
    * Changes one value in each saved part, saves, leaves to the title and continues. Every value
    * read after the reload must therefore have come back from the record.
    */
   @Test
   public void continueBringsBackEverySavedPart() throws Throwable {
      Object player = phone.get("player");
      phone.call("addProgress", 0, 2);
      Phone.set(player, "exp", 1234);
      Phone.set(player, "hp", 77);
      Phone.set(player, "mp", 33);
      phone.call("addSkill", 4, false);
      phone.set("gold", 4321);
      short[] variables = (short[]) phone.get("scriptVars");
      variables[0] = 22;
      variables[77] = -5;
      phone.call("addItemStack", 1, false, 7);
      phone.call("addItem", 1, false);
      phone.call("addItem", 2, false);
      Object sword = bag("equipmentBag", 0);
      Phone.set(sword, "equipped", true);
      phone.set("equippedWeapon", sword);
      // Recomputes the player's stats with the sword equipped, so the attack captured below
      // includes it.
      phone.call("updateUnitStats", sword, null);
      phone.call("addPet", 1, false);
      Phone.set(bag("treasureList", 0), "level", 3);
      Phone.set(bag("treasureList", 0), "active", true);
      phone.call("addPartner", 0, false, 4);
      phone.call("addPartner", 3, false, 6);
      Object hero = bag("teammates", 1);
      Phone.set(hero, "inParty", true);
      Phone.set(hero, "hp", 21);
      // Gives the partner a third skill, the count checked after loading.
      Phone.invoke(Phone.get(hero, "skills"), "add", ((Object[]) phone.get("skillPool"))[5]);
      phone.call("showTaskUpdate", 1);
      phone.press(Phone.NUM5);
      phone.set("isRiding", true);
      phone.set("rideChangePending", true);
      // Riding only takes effect once the pending change turns the leader actor into type 6, so
      // the test waits for that before saving.
      phone.waitFor("riding", () -> number(phone.get("playerActor"), "type") == 6);
      int x = number(phone.get("playerActor"), "x");
      int attack = number(player, "attack");
      int heroAttack = number(hero, "attack");
      // A snapshot copy: variables is the live array, and the comparison after loading needs the
      // values as they were at save time.
      short[] saved = variables.clone();
      saveFromTheMenu();
      backToTheTitle();
      // A null player shows the world was torn down, so nothing below can be a leftover of the old
      // game.
      assertNull(phone.get("player"));
      assertEquals("继续游戏 is chosen when a save exists", 1, phone.get("selectedMenuItem"));
      phone.press(Phone.FIRE);
      phone.waitState(10);
      // Waits until no script is running, so the map's entry script is done before the fields are
      // read.
      phone.waitFor("the map", () -> !(Boolean) phone.get("isScriptRunning"));

      player = phone.get("player");
      assertEquals(3, number(player, "level"));
      assertEquals(1234, number(player, "exp"));
      assertEquals(77, number(player, "hp"));
      assertEquals(33, number(player, "mp"));
      assertEquals("attack with the sword", attack, number(player, "attack"));
      assertEquals(5, number(Phone.get(player, "skills"), "size"));
      assertEquals(4321, number(phone.canvas, "gold"));
      assertArrayEquals(saved, (short[]) phone.get("scriptVars"));
      assertEquals(7, number(Phone.invoke(phone.get("itemStacks"), "find", 1), "count"));
      assertEquals(2, number(phone.get("equipmentBag"), "size"));
      assertEquals(1, number(phone.get("equippedWeapon"), "id"));
      assertTrue((Boolean) Phone.get(phone.get("equippedWeapon"), "equipped"));
      Object pet = bag("treasureList", 0);
      assertEquals(3, number(pet, "level"));
      assertTrue((Boolean) Phone.get(pet, "active"));
      assertEquals(2, number(phone.get("teammates"), "size"));
      hero = bag("teammates", 1);
      assertEquals(6, number(hero, "level"));
      assertEquals(21, number(hero, "hp"));
      assertEquals(heroAttack, number(hero, "attack"));
      assertTrue((Boolean) Phone.get(hero, "inParty"));
      assertEquals(3, number(Phone.get(hero, "skills"), "size"));
      assertEquals(1, number(Phone.get(hero, "effects"), "size"));
      assertTrue("riding", (Boolean) phone.get("isRiding"));
      assertEquals(6, number(phone.get("playerActor"), "type"));
      assertEquals(x, number(phone.get("playerActor"), "x"));
      // When taskTable has no entry 1, the expected task text is null; otherwise it is that
      // entry's description.
      assertEquals(((Object[]) phone.get("taskTable"))[1] == null ? null
            : Phone.get(((Object[]) phone.get("taskTable"))[1], "description"), phone.get("currentTaskText"));
   }

   @Test
   public void theSuperShopSellsNothingAndTheRightSoftKeyGoesBack() throws Throwable {
      // No sale may happen, so the gold must match after leaving the shop.
      int gold = number(phone.canvas, "gold");
      openSystemMenu(1);
      phone.waitState(30);
      phone.press(Phone.FIRE);
      phone.press(Phone.RIGHT_SOFT);
      phone.waitState(25);
      assertEquals(gold, number(phone.canvas, "gold"));
   }

   /**
    * After returning from settings, the cursor is still on row 2, so one DOWN reaches row 3, which
    * opens state 6. Two right soft presses then go back to state 25 and to the map (state 10).
    */
   @Test
   public void settingsAndHelpOpenFromTheMenuAndComeBack() throws Throwable {
      openSystemMenu(2);
      phone.waitState(7);
      phone.press(Phone.RIGHT_SOFT);
      phone.waitState(25);
      phone.press(Phone.DOWN);
      phone.press(Phone.FIRE);
      phone.waitState(6);
      phone.press(Phone.RIGHT_SOFT);
      phone.waitState(25);
      phone.press(Phone.RIGHT_SOFT);
      phone.waitState(10);
   }

   /**
    * Leaves the world with gold and an equipped weapon, then checks that a new game carries none
    * of them over.
    */
   @Test
   public void backToTheTitleTearsTheWorldDownAndANewGameStartsClean() throws Throwable {
      phone.set("gold", 999);
      phone.call("addItem", 1, false);
      Object sword = bag("equipmentBag", 0);
      phone.set("equippedWeapon", sword);
      backToTheTitle();
      assertNull("the map is unloaded", phone.get("sceneAnimIds"));
      assertNull(phone.get("equippedWeapon"));
      phone.newGame();
      assertEquals(0, number(phone.canvas, "gold"));
      assertEquals(0, number(phone.get("equipmentBag"), "size"));
      // 13 is what the role table's attack expression lv*3+10 gives for lv 1, with no weapon
      // equipped.
      assertEquals(13, number(phone.get("player"), "attack"));
   }
}
