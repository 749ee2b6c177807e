package unnamed;

/** A task from table [99]. */
public class Task {
   /**
    * The task is kept here as this text alone.
    */
   public String description;
}
