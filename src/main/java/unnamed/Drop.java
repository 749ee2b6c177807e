package unnamed;

/** A drop entry from table [45]: kind 0 rolls an item, 1 a card, from the comma list candidates. */
public class Drop {
   public byte id;
   /**
    * kind picks what the candidate ids name: items for 0, cards for 1.
    */
   public byte kind;
   public String candidates;
   public byte fallback;
}
