// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: only what GameCanvas calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Only getDirectGraphics exists here; Nokia's DirectUtils also offers createImage methods.
 */
public class DirectUtils {

   /** Wraps g; drawing goes through MIDP 2.0 drawRegion with the matching Sprite transform. */
   public static DirectGraphics getDirectGraphics(final Graphics g) {
      return new DirectGraphics() {
         public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), toTransform(manipulation), x, y, anchor);
         }
      };
   }

   static int toTransform(int manipulation) {
      boolean flipH = (manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0;
      boolean flipV = (manipulation & DirectGraphics.FLIP_VERTICAL) != 0;
      int rotation = manipulation & 0x1FFF;
      // A vertical flip is a horizontal flip turned by 180 degrees.
      if (flipV) {
         flipH = !flipH;
         rotation += 180;
      }
      // Nokia turns counter-clockwise, Sprite transforms turn clockwise.
      switch ((360 - rotation % 360) % 360) {
      case 90:
         return flipH ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT90;
      case 180:
         return flipH ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
      case 270:
         return flipH ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT270;
      default:
         return flipH ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
      }
   }
}
