package unnamed;

/** The game's fixed texts, icon image ids and the PNG signature that the .dat images leave out. */
public interface GameConstants {
   /** Put back in front of every .dat image. */
   byte[] pngSignature = { (byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A };

   /** The story pages of a new game; '^' breaks a line. */
   String[] storyTexts = {
         "\u6c5f\u6e56\u98ce\u8d77\uff0c\u5996\u517d\u6a2a\u884c\u3002^\u5c11\u5e74\u674e\u8f9e\u4e91\u81ea\u5e7c\u968f\u5e08\u7236\u9690\u5c45\u5c71\u4e2d\uff0c^\u4e00\u65e5\u5e08\u7236\u4e0b\u5c71\u672a\u5f52\u3002",
         "\u674e\u8f9e\u4e91\u80cc\u8d77\u884c\u56ca\uff0c^\u8e0f\u4e0a\u4e86\u5bfb\u5e08\u7684\u9053\u8def\u3002^\u4e00\u573a\u5192\u9669\u5c31\u6b64\u5f00\u59cb\u2026\u2026" };

   /** The five entries of the character menu (state 15), drawn in the 12-pixel font. */
   String[] CHARACTER_MENU_ITEMS = { "\u4eba\u7269", "\u961f\u53cb", "\u6cd5\u5b9d", "\u80cc\u5305", "\u7ed3\u5a5a" };

   /** The five entries of the in-game system menu (state 25), drawn in the 12-pixel font. */
   String[] MENU_ITEMS = { "\u4fdd\u5b58\u6e38\u620f", "\u8d85\u5546\u5e97", "\u8bbe\u7f6e", "\u5e2e\u52a9",
         "\u56de\u4e3b\u83dc\u5355" };

   /** Loading-screen tips. */
   String[] tipTexts = { "\u9762\u5bf9\u4eba\u7269\u6309\u786e\u8ba4\u952e\u53ef\u4ee5\u4ea4\u8c08\u3002",
         "\u6309\u0030\u952e\u53ef\u4ee5\u67e5\u770b\u4efb\u52a1\u63d0\u793a\u3002",
         "\u5de6\u8f6f\u952e\u6253\u5f00\u4eba\u7269\u83dc\u5355\uff0c\u53f3\u8f6f\u952e\u6253\u5f00\u7cfb\u7edf\u83dc\u5355\u3002" };

   /** Equipment effect names by Equipment.effect, drawn in the 12-pixel font. */
   String[] effectNames = { "\u65e0", "\u66b4\u51fb", "\u95ea\u907f", "\u56de\u8840", "\u56de\u6c14",
         "\u51fb\u6655", "\u6bd2\u653b", "\u5f31\u9632" };

   /** Icon image ids: heroes (Hero.iconId), talents (Effect.iconId), items (RecordData.kind),
    * equipment (Equipment.iconId) and treasures (Bullet.imageIndex). */
   int[] heroIconIds = { 108, 109, 110, 111, 112, 113, 114, 115, 116, 117 };
   /**
    * The icon ids run without gaps from 108 to 149: ten heroes, then ten talents, eight items, ten
    * equipment icons and four treasures.
    */
   int[] talentIconIds = { 118, 119, 120, 121, 122, 123, 124, 125, 126, 127 };
   /**
    * Indexed by RecordData.kind, so kind has to stay within 0..7.
    */
   int[] itemIconIds = { 128, 129, 130, 131, 132, 133, 134, 135 };
   /**
    * Indexed by Equipment.iconId, which has to stay within 0..9.
    */
   int[] equipmentIconIds = { 136, 137, 138, 139, 140, 141, 142, 143, 144, 145 };
   /**
    * Indexed by Bullet.imageIndex, which has to stay within 0..3.
    */
   int[] treasureIconIds = { 146, 147, 148, 149 };
}
