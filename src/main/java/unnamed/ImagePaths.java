package unnamed;

/** The animation images, by the image ids that Frame entries list (no leading '/'). */
public class ImagePaths {
   /**
    * Frame image ids index this array, so id 4 or above has no path.
    */
   public static final String[] imagePaths = { "anim/0.png", "anim/1.png", "anim/2.png", "anim/3.png" };
}
