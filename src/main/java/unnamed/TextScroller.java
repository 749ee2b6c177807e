package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A hint line in a fixed box: text wider than the box scrolls past from right to left, one pixel
 * a call; with more than one line the text is wrapped and lines past the box roll up in turn.
 */
public class TextScroller {
   private String text;
   private int offset;
   private int ticks;

   public void draw(Graphics g, String s, int x, int y, Font font, int width, int lines) {
      // A new text restarts scrolling and rolling. The comparison uses equals, so a rebuilt string
      // with the same text keeps its place. s must not be null.
      if (!s.equals(text)) {
         text = s;
         offset = 0;
         ticks = 0;
      }
      g.setFont(font);
      g.setColor(0);
      if (lines <= 1) {
         int w = font.stringWidth(s);
         if (w <= width) {
            g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
            return;
         }
         g.drawString(s, x + width - offset, y, Graphics.TOP | Graphics.LEFT);
         // Wraps once the text has fully left the box: a 150-pixel text in a 100-pixel box runs
         // offsets 0..249.
         offset = (offset + 1) % (w + width);
         return;
      }
      String[] rows = GameCanvas.wrapText(s, font, width, '^');
      // Each starting line lasts 30 calls. With 5 rows shown in 3 lines, the start cycles through
      // 0, 1, 2.
      int first = rows.length <= lines ? 0 : ticks / 30 % (rows.length - lines + 1);
      for (int i = 0; i < lines && first + i < rows.length; ++i) {
         g.drawString(rows[first + i], x, y + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
      }
      ++ticks;
   }
}
