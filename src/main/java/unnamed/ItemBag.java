/*
 * Stores objects in an array that doubles when full, with size counting the filled slots at the
 * front; removal shifts later entries down so slots 0 to size-1 stay filled.
 */
package unnamed;

/** A growable list of objects; membership is by identity. */
public class ItemBag {
   public int size;
   private Object[] items = new Object[8];

   public void add(Object o) {
      if (size == items.length) {
         // From 8 the capacity goes 16, 32, 64.
         Object[] grown = new Object[size * 2];
         System.arraycopy(items, 0, grown, 0, size);
         items = grown;
      }
      items[size++] = o;
   }

   public Object get(int i) {
      if (i < 0 || i >= size) {
         throw new ArrayIndexOutOfBoundsException(i);
      }
      return items[i];
   }

   public void removeAt(int i) {
      get(i);
      System.arraycopy(items, i + 1, items, i, size - i - 1);
      items[--size] = null;
   }

   public void remove(Object o) {
      for (int i = 0; i < size; ++i) {
         if (items[i] == o) {
            removeAt(i);
            return;
         }
      }
   }

   public void clear() {
      for (int i = 0; i < size; ++i) {
         items[i] = null;
      }
      size = 0;
   }

   public boolean isEmpty() {
      return size == 0;
   }
}
