/*
 * Checks a new game against the data that MakeData writes. The leader starts on map 0 at the first
 * village actor's place, (168, 420). Walking is driven by holding a key until a position or state
 * condition holds. The same leader actor is read again for each check through leader and leaderY.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A new game: the story pages, map 0, walking, and talking to people. */
public class WorldTest extends NewGameTest {

   private Object leader() throws Exception {
      return phone.get("playerActor");
   }

   private int leaderY() throws Exception {
      return ((Number) Phone.get(leader(), "y")).intValue();
   }

   @Test
   public void newGameEntersMapZeroWithTheLeaderOnHisStart() throws Throwable {
      assertEquals(10, phone.state());
      assertEquals(0, phone.get("mapId"));
      assertEquals(4, Phone.get(leader(), "type"));
      assertEquals(168, Phone.get(leader(), "x"));
      assertEquals(420, leaderY());
      assertEquals("\u674e\u8f9e\u4e91", Phone.get(phone.get("player"), "name"));
      Object attack = Phone.get(phone.get("player"), "attack");
      // 9, # and * are pressed on the map to show they leave the player's stats alone.
      for (char key : "9#*".toCharArray()) {
         phone.press(key);
      }
      assertEquals("9, # and * change nothing", attack, Phone.get(phone.get("player"), "attack"));
      assertEquals(0, phone.get("gold"));
   }

   @Test
   public void directionKeysWalkTheLeaderAndAWallStopsHim() throws Throwable {
      phone.hold(Phone.UP, () -> leaderY() <= 380);
      assertTrue(leaderY() <= 380);
      assertEquals("standing, facing up", 0, Phone.get(leader(), "state"));
      // The condition never holds, so DOWN is held for the full 4000 ms.
      phone.hold(Phone.DOWN, () -> false, 4000);
      int stopped = leaderY();
      // Map 0's last row is all wall, and row 29 times 16 px puts its top at y 464. The leader
      // must stop within one half tile above it.
      assertTrue("the wall row starts at y 464", stopped < 464 && stopped >= 456);
      assertEquals(1, Phone.get(leader(), "state"));
   }

   @Test
   public void fireOnAPersonInFrontStartsTheirScriptAndTheirDialog() throws Throwable {
      // The elder stands at y 200; stopping the leader at or above y 224 while facing up puts him
      // in front, so 5 starts script 1.
      phone.hold(Phone.UP, () -> leaderY() <= 224);
      phone.press(Phone.NUM5);
      assertEquals(1, phone.get("scriptIndex"));
      phone.waitFor("the dialog", () -> (Boolean) phone.get("talkOpen"));
      assertEquals("\u6751\u957f", phone.get("dialogTitle"));
      assertEquals(1, Phone.get(phone.call("findObjectById", 1), "state"));
   }

   @Test
   public void aLockedChestAsksFirstAndTheLeftSoftKeyOpensIt() throws Throwable {
      // Brings the leader above the chest at (56, 120), then turns him down until his state reads
      // 5. The 5 key must only raise the prompt, with no script index set; the left soft key then
      // runs script 4, which gives 3 of item 0.
      phone.hold(Phone.UP, () -> leaderY() <= 100);
      phone.hold(Phone.LEFT, () -> ((Number) Phone.get(leader(), "x")).intValue() <= 56);
      phone.hold(Phone.DOWN, () -> ((Number) Phone.get(leader(), "state")).intValue() == 5);
      phone.press(Phone.NUM5);
      assertTrue("the prompt", (Boolean) phone.get("chestPromptOpen"));
      assertEquals(-1, phone.get("scriptIndex"));
      phone.press(Phone.LEFT_SOFT);
      assertEquals(false, phone.get("chestPromptOpen"));
      phone.waitFor("the item", () -> phone.get("toastOpen").equals(true));
      Object stack = Phone.invoke(phone.get("itemStacks"), "find", 0);
      assertEquals(3, Phone.get(stack, "count"));
   }
}
