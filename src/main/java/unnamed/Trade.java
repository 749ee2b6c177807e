package unnamed;

/** A shop from table [101]: comma lists of item ids and card ids. */
public class Trade {
   public String itemIds;
   public String cardIds;
}
