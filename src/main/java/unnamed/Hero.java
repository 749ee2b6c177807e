/*
 * Keeps one hero's numbers, texts, default skill and effect, and two bags of skills and effects.
 * copyFrom turns a template into a separate party member by copying every field, and restoreHp and
 * restoreMp raise hp or mp while clamping to the maximum.
 */
package unnamed;

/** A hero: a template from table [46] (enemies and partners), or a party member copied from one. */
public class Hero {
   public byte id;
   public String name;
   public String title;
   public int level;
   public int gender;
   public int hp;
   public int mp;
   public int maxHp;
   public int maxMp;
   public int attack;
   public int defense;
   public int agility;
   public int dodgeRate;
   public int exp;
   public int nextExp;
   public int rank;
   public int element;
   public int iconId;
   public int spriteId;
   public int job;
   public int levelBonus;
   public int cardIndex;
   public int rangeMin;
   public int rangeMax;
   public boolean inParty;
   /**
    * The base stat fields hold text rather than numbers; copies share the same String objects,
    * which cannot change.
    */
   public String baseHp;
   public String baseMp;
   public String baseAttack;
   public String baseDefense;
   public String baseAgility;
   public String baseRank;
   public String baseElement;
   public String note1;
   public String note2;
   public String note3;
   public Skill defaultSkill;
   public Effect defaultEffect;
   public ItemBag skills = new ItemBag();
   public ItemBag effects = new ItemBag();

   /** Copies every value of t; the copy gets bags of its own holding the same skills and effects. */
   public void copyFrom(Hero t) {
      id = t.id;
      name = t.name;
      title = t.title;
      level = t.level;
      gender = t.gender;
      hp = t.hp;
      mp = t.mp;
      maxHp = t.maxHp;
      maxMp = t.maxMp;
      attack = t.attack;
      defense = t.defense;
      agility = t.agility;
      dodgeRate = t.dodgeRate;
      exp = t.exp;
      nextExp = t.nextExp;
      rank = t.rank;
      element = t.element;
      iconId = t.iconId;
      spriteId = t.spriteId;
      job = t.job;
      levelBonus = t.levelBonus;
      cardIndex = t.cardIndex;
      rangeMin = t.rangeMin;
      rangeMax = t.rangeMax;
      inParty = t.inParty;
      baseHp = t.baseHp;
      baseMp = t.baseMp;
      baseAttack = t.baseAttack;
      baseDefense = t.baseDefense;
      baseAgility = t.baseAgility;
      baseRank = t.baseRank;
      baseElement = t.baseElement;
      note1 = t.note1;
      note2 = t.note2;
      note3 = t.note3;
      // Copied by reference, so a copy and its template point at the same Skill and Effect
      // objects.
      defaultSkill = t.defaultSkill;
      defaultEffect = t.defaultEffect;
      // Fresh bags, not t's: with shared bags, adding or removing a skill on the copy would change
      // the template too, e.g. removing one of two copied skills leaves the template's bag at size
      // 2.
      skills = new ItemBag();
      effects = new ItemBag();
      for (int i = 0; i < t.skills.size; ++i) {
         skills.add(t.skills.get(i));
      }
      for (int i = 0; i < t.effects.size; ++i) {
         effects.add(t.effects.get(i));
      }
   }

   /** Heals hp, at most to maxHp. */
   public void restoreHp(int value) {
      // Example: hp 90, maxHp 100, value 30 gives 100; a negative value lowers hp, and nothing
      // here keeps it at or above zero.
      hp = Math.min(maxHp, hp + value);
   }

   /** Restores mp, at most to maxMp. */
   public void restoreMp(int value) {
      mp = Math.min(maxMp, mp + value);
   }
}
