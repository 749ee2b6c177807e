package unnamed;

/** A talent from table [92]; value is the stat expression of its bonus. */
public class Effect {
   public byte id;
   public String name;
   public String description;
   /**
    * value is evaluated as an Expression, so lv reads the target's level.
    */
   public String value;
   public byte type;
   public byte power;
   public byte iconId;
}
