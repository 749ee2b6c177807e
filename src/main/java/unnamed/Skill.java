/*
 * Plain data for one skill, with no behaviour; each field's Java type bounds its values, so byte
 * fields such as maxLevel and critRate hold -128 to 127.
 */
package unnamed;

/** A skill from table [97]. */
public class Skill {
   public byte id;
   public String name;
   public String description;
   public byte maxLevel;
   public byte element;
   public short power;
   public byte target;
   public byte range;
   public short damage;
   public short cooldown;
   public short duration;
   public short mpCost;
   public short hitRate;
   public byte critRate;
   public short speed;
   public byte type;
   public String animName;
   public short value;
   public short value2;
   public short value3;
   public byte flag;
}
