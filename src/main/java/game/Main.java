package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/** The MIDlet: creates the game canvas, shows it, and ends when the game quits. */
public class Main extends MIDlet {
   public static GameCanvas canvas;
   public static Main instance;

   protected void startApp() {
      if (canvas == null) {
         instance = this;
         canvas = new GameCanvas(this);
      }
      Display.getDisplay(this).setCurrent(canvas);
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
   }

   public void quit() {
      destroyApp(true);
      notifyDestroyed();
   }
}
