package unnamed;

/** The player's growth template from table [93]: the stat expressions and the growth type. */
public class DialogBox {
   public String attackExpr;
   public String defenseExpr;
   public String hpExpr;
   public String mpExpr;
   public String speedExpr;
   /**
    * Each expression string uses the Expression syntax, where lv is the target's level.
    */
   public byte growthType;
}
