package unnamed;

/** A shop from table [101]: comma lists of item ids and equipment ids. */
public class Trade {
   /**
    * Kept as raw comma-separated text and not parsed here.
    */
   public String itemIds;
   public String equipmentIds;
}
