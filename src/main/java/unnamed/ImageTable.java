package unnamed;

/** The tile sheets of each map: imageIds[map][layer] is an entry of pack [33]. */
public class ImageTable {
   /**
    * Two maps with two layers each, and every layer uses sheet entry 0.
    */
   public static final int[][] imageIds = { { 0, 0 }, { 0, 0 } };
   /** Plain-file sheet names, read only by the unused inverted-colour path. */
   public static final String[] paths = { "tiles0.png" };
}
