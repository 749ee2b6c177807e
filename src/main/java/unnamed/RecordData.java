package unnamed;

/** An item template from table [51], or an owned stack of one (count). */
public class RecordData {
   public short id;
   public String name;
   public String description;
   public short price;
   public byte quality;
   public byte category;
   public byte element;
   public short hpRestore;
   public short mpRestore;
   public String iconPath;
   public String successRate;
   public byte kind;
   public byte rank;
   public byte slot;
   public int count;

   public RecordData() {
   }

   /** A stack of count 0 copied from the template itemPool[id]. */
   public RecordData(int id) {
      // id has to index a loaded template. count is not copied, so the new stack starts at 0.
      RecordData t = GameCanvas.itemPool[id];
      this.id = t.id;
      name = t.name;
      description = t.description;
      price = t.price;
      quality = t.quality;
      category = t.category;
      element = t.element;
      hpRestore = t.hpRestore;
      mpRestore = t.mpRestore;
      iconPath = t.iconPath;
      successRate = t.successRate;
      kind = t.kind;
      rank = t.rank;
      slot = t.slot;
   }
}
