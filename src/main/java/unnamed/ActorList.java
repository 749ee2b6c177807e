package unnamed;

/** The owned item stacks: one RecordData per item id, kept in the order they were added. */
public class ActorList {
   public int size;
   public RecordData[] items = new RecordData[0];

   /** Adds a stack of count 0 for the id unless one exists; a bad id throws. */
   public void add(int id) {
      // Ids stay unique: adding an existing id leaves its stack and count unchanged.
      if (find(id) != null) {
         return;
      }
      RecordData stack = new RecordData(id);
      if (size == items.length) {
         // The array grows 8 slots at a time; clear drops it, so the next add reallocates.
         RecordData[] grown = new RecordData[size + 8];
         System.arraycopy(items, 0, grown, 0, size);
         items = grown;
      }
      items[size++] = stack;
   }

   public RecordData find(int id) {
      for (int i = 0; i < size; ++i) {
         if (items[i].id == id) {
            return items[i];
         }
      }
      return null;
   }

   public void clear() {
      items = new RecordData[0];
      size = 0;
   }
}
