package unnamed;

/** The player character 李辞云. */
public class PlayerData {
   public String name;
   public int roleId;
   public byte growthType;
   public int level;
   public int exp;
   public int nextExp;
   public int hp;
   public int mp;
   public int maxHp;
   public int maxMp;
   public int attack;
   public int defense;
   public ItemBag skills = new ItemBag();

   /** Attack with the active treasure's damage bonus (a percentage); treasure may be null. */
   public int getAttack(Bullet treasure) {
      // An integer percentage, rounded toward zero: attack 50 with a bonus of 15 gives 50 +
      // 750/100 = 57.
      return treasure == null ? attack : attack + attack * treasure.damageBonus / 100;
   }

   /** Defense with the active treasure's defense bonus (a percentage); treasure may be null. */
   public int getDefense(Bullet treasure) {
      // Defense 30 with a bonus of 10 gives 30 + 3 = 33.
      return treasure == null ? defense : defense + defense * treasure.defenseBonus / 100;
   }

   /** Heals hp, at most to maxHp. */
   public void restoreHp(int value) {
      // Same clamp as Hero.restoreHp: a negative value lowers hp with no floor.
      hp = Math.min(maxHp, hp + value);
   }

   /** Restores mp, at most to maxMp. */
   public void restoreMp(int value) {
      mp = Math.min(maxMp, mp + value);
   }
}
