package unnamed;

/** One queued message box text. */
public class Message {
   /**
    * Set by whoever queues the box; nothing here checks it for null.
    */
   public String text;
}
