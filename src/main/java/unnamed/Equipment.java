/*
 * Card data: the template fields read from the table, plus ownerId and equipped, which mark an
 * owned copy.
 */
package unnamed;

/** An equipment card: a template from table [47], or an owned copy of one (ownerId, equipped). */
public class Equipment {
   public short id;
   public String name;
   public String description;
   public short price;
   public short attack;
   public byte defense;
   public byte rank;
   public short hp;
   public short mp;
   public short speed;
   public short luck;
   public byte slot;
   public byte iconId;
   public byte effect;
   public int ownerId;
   public boolean equipped;

   /**
    * Copies every template field into a new card but leaves ownerId at 0 and equipped false, so
    * the caller assigns ownership after copying.
    */
   public Equipment copy() {
      Equipment c = new Equipment();
      c.id = id;
      c.name = name;
      c.description = description;
      c.price = price;
      c.attack = attack;
      c.defense = defense;
      c.rank = rank;
      c.hp = hp;
      c.mp = mp;
      c.speed = speed;
      c.luck = luck;
      c.slot = slot;
      c.iconId = iconId;
      c.effect = effect;
      return c;
   }
}
