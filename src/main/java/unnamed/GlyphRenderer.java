package unnamed;

import javax.microedition.lcdui.Graphics;

/** Draws one glyph of the bitmap fonts: rows of 16 bits, two signed bytes each, left pixel first. */
public class GlyphRenderer {
   /** The colours that text is drawn in, by colour index. */
   static final int[] PALETTE = { 0x000000, 0x8B1A1A, 0x1E7B1E, 0x1A1A8B, 0x7A2A8A, 0xE07000, 0x107878,
         0x808080, 0xFFFFFF, 0xE01010, 0x1050E0, 0x20A020, 0xF0E020, 0x4A2E12, 0xC0C0C0, 0xC89010,
         0x7F7F7F };

   /**
    * rows needs 2 * size entries, and color has to index PALETTE.
    */
   public static void drawGlyph(short[] rows, Graphics g, int size, int x, int y, int color) {
      g.setColor(PALETTE[color]);
      for (int r = 0; r < size; ++r) {
         // The high byte comes first. Masking drops the sign of a stored byte, so -128 becomes
         // 0x80.
         int bits = (rows[2 * r] & 0xFF) << 8 | rows[2 * r + 1] & 0xFF;
         for (int c = 0; c < 16; ++c) {
            // >> binds tighter than &, so this tests column c, with column 0 leftmost.
            if ((bits & 0x8000 >> c) != 0) {
               g.fillRect(x + c, y + r, 1, 1);
            }
         }
      }
   }
}
