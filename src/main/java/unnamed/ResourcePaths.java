/*
 * Fills a 168-entry table when the class loads: every index first gets a UI image path named by
 * its number, then chosen indices are overwritten with data file paths.
 */
package unnamed;

/** Every resource the game opens by index: the data files and the UI images share one array. */
public class ResourcePaths {
   public static final String[] resourcePaths = new String[168];

   static {
      for (int i = 0; i < resourcePaths.length; ++i) {
         resourcePaths[i] = "/ui/" + i + ".png";
      }
      // The overrides must follow the loop, which would otherwise replace them; unlisted indices
      // keep their image path, e.g. 50 stays /ui/50.png while 51 becomes /data/item.bin.
      resourcePaths[0] = "/data/anim.bin";
      resourcePaths[33] = "/data/tilesheet.bin";
      resourcePaths[34] = "/data/scene.bin";
      resourcePaths[45] = "/data/drop.bin";
      resourcePaths[46] = "/data/hero.bin";
      resourcePaths[47] = "/data/equip.bin";
      resourcePaths[48] = "/data/font12.bin";
      resourcePaths[49] = "/data/font16.bin";
      resourcePaths[51] = "/data/item.bin";
      resourcePaths[89] = "/data/mount.bin";
      resourcePaths[90] = "/data/npc.bin";
      resourcePaths[91] = "/data/tilemap.bin";
      resourcePaths[92] = "/data/talent.bin";
      resourcePaths[93] = "/data/role.bin";
      resourcePaths[94] = "/data/text.bin";
      resourcePaths[95] = "/data/scenename.bin";
      resourcePaths[96] = "/data/sound.bin";
      resourcePaths[97] = "/data/skill.bin";
      resourcePaths[99] = "/data/task.bin";
      resourcePaths[101] = "/data/shop.bin";
   }
}
