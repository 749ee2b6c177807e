/*
 * Plain data record for one treasure: the table fields, the owner's progress (level, exp, nextExp,
 * active), and the bonus fields that Campaign.treasureBonus recomputes from kind and level.
 */
package unnamed;

/** A treasure or mount (法宝) from table [89]. */
public class Bullet {
   public byte id;
   public String name;
   public String description;
   public byte kind;
   public short speed;
   public String skillName;
   public short damage;
   public byte imageIndex;
   public byte elementType;
   public int level;
   public int exp;
   public int nextExp;
   public boolean active;
   public int attackBonus;
   public int defenseBonus;
   public int agilityBonus;
   public int hpBonus;
   public int damageBonus;
   public int healBonus;
   public int speedBonus;
}
