package unnamed;

/** A stat expression that cannot be read. */
public class ExpressionException extends Exception {
   /**
    * Checked, so every caller that reads an expression has to handle the failure.
    */
   public ExpressionException(String message) {
      super(message);
   }
}
