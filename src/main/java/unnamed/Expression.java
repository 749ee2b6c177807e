/*
 * A recursive-descent evaluator: evaluate resets the cursor, sum handles + and -, product handles
 * * / and %, and factor handles unary minus, parentheses, integer literals and lv. All levels
 * share text and pos, so each evaluate call must finish before the next one starts.
 */
package unnamed;

/**
 * A stat expression: integers, + - * / %, parentheses, and lv, the target's level
 * (0 for targets without one, such as a role template).
 */
public class Expression {
   private final int level;
   private String text;
   private int pos;

   /**
    * lv is fixed to the target's level at construction; a later level change needs a new
    * Expression.
    */
   public Expression(Object target, int kind) {
      if (target instanceof Hero) {
         level = ((Hero) target).level;
      } else if (target instanceof PlayerData) {
         level = ((PlayerData) target).level;
      } else {
         level = 0;
      }
   }

   public double evaluate(String expr) throws ExpressionException {
      if (expr == null) {
         throw new ExpressionException("no expression");
      }
      text = expr;
      pos = 0;
      double v = sum();
      skipSpaces();
      // Trailing input is rejected: "2 3" parses 2, stops at the 3 and throws.
      if (pos != text.length()) {
         throw new ExpressionException("unexpected '" + text.charAt(pos) + "' in " + text);
      }
      return v;
   }

   private double sum() throws ExpressionException {
      double v = product();
      for (;;) {
         skipSpaces();
         if (eat('+')) {
            v += product();
         } else if (eat('-')) {
            v -= product();
         } else {
            return v;
         }
      }
   }

   private double product() throws ExpressionException {
      double v = factor();
      for (;;) {
         skipSpaces();
         if (eat('*')) {
            v *= factor();
         } else if (eat('/')) {
            double d = factor();
            if (d == 0) {
               throw new ExpressionException("division by zero in " + text);
            }
            // Both operands are truncated to int, so / and % give integer results; for example,
            // 7/2*3 gives 3*3 = 9.
            v = (int) v / (int) d;
         } else if (eat('%')) {
            double d = factor();
            if (d == 0) {
               throw new ExpressionException("division by zero in " + text);
            }
            v = (int) v % (int) d;
         } else {
            return v;
         }
      }
   }

   private double factor() throws ExpressionException {
      skipSpaces();
      if (eat('-')) {
         // Unary minus recurses, so "--3" gives 3 and "-lv" gives the negated level.
         return -factor();
      }
      if (eat('(')) {
         double v = sum();
         skipSpaces();
         if (!eat(')')) {
            throw new ExpressionException("missing ')' in " + text);
         }
         return v;
      }
      int start = pos;
      while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
         ++pos;
      }
      if (pos > start) {
         // A literal too large for int makes parseInt throw NumberFormatException rather than
         // ExpressionException.
         return Integer.parseInt(text.substring(start, pos));
      }
      // lv is tried only when no digits were found; any other character ends in the bad expression
      // error.
      if (text.startsWith("lv", pos)) {
         pos += 2;
         return level;
      }
      throw new ExpressionException("bad expression " + text);
   }

   private boolean eat(char c) {
      if (pos < text.length() && text.charAt(pos) == c) {
         ++pos;
         return true;
      }
      return false;
   }

   private void skipSpaces() {
      while (pos < text.length() && text.charAt(pos) == ' ') {
         ++pos;
      }
   }
}
