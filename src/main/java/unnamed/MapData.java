package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The image effect of script opcode 34: an actor is drawn into image, and the image reaches the
 * screen through draw. Mode 0 draws it as it is, 1 blinks it, 2 shakes it sideways; speed is
 * the number of frames a blink or shake step lasts.
 */
public class MapData {
   private static int speed = 1;
   public int mode;
   private final Image image;
   private int ticks;

   public MapData(Image image) {
      this.image = image;
   }

   public static void setSpeed(int frames) {
      // Shared by every instance. It is at least 1 so that the division in draw never divides by
      // zero.
      speed = Math.max(1, frames);
   }

   /** Draws the image with its bottom centre at (x, y). */
   public void draw(Graphics g, int x, int y) {
      // step advances once every speed draws. With speed 3, draws 0-2 are step 0 and draws 3-5 are
      // step 1.
      int step = ticks++ / speed;
      if (mode == 1 && step % 2 == 1) {
         return;
      }
      int dx = mode == 2 ? (step % 2 == 0 ? -2 : 2) : 0;
      g.drawImage(image, x + dx, y, Graphics.BOTTOM | Graphics.HCENTER);
   }
}
