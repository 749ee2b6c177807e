package unnamed;

import javax.microedition.lcdui.Graphics;

/** The battle of state 28. The fight itself is still to be written (its own issue). */
public class Campaign {
   public static boolean heroChanged;
   public static boolean useRequested;
   public static RecordData pendingItem;
   public static boolean specialUseRequested;

   private final boolean story;
   private GameCanvas canvas;
   private int[][] roster;
   private int state;

   public Campaign(boolean story) {
      this.story = story;
   }

   public void start(GameCanvas canvas, int leaderMode, int[][] roster, int place) {
      this.canvas = canvas;
      this.roster = roster;
   }

   public void setState(int state) {
      this.state = state;
   }

   public void handleInput() {
   }

   public void draw(Graphics g) {
   }

   public void dispose() {
      roster = null;
      canvas = null;
   }
}
