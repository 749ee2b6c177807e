package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite on the map: a scene actor (slot = its record in the scene blob), the leader, a pooled
 * follower or a free-standing animation. Actions 0-3 stand facing up, down, left, right; 4-7 walk.
 * Flags: 8 inactive, 16 not drawn, 32 a locked chest, 64 to be removed.
 * Scene record at actorRecordOffsets[id] in sceneData (big-endian): u16 length (record = 16 + length
 * bytes), u16 animation id, s16 x, s16 y, u8 action, u8 flags, s16 script (-1: none),
 * u16 effect animation (0xFFFF: none), u16 0, then the two clip boxes that loadSceneHeader reads.
 */
public class Actor {
   /**
    * Pixels moved per tick while a direction key is held.
    */
   static final int STEP = 4;

   public int id = -1;
   public int activeIndex = -1;
   public int type;
   public Frame frame;
   public Image[] images;
   public int x;
   public int y;
   public int baseY;
   public int state;
   public int frameIndex;
   public int scale = 1;
   public int[] bounds = new int[4];
   public int width;
   public int height;
   public boolean finished;
   public int direction;
   public Actor effect;
   public boolean usesBuffer;
   public int bufferStart;
   public int bufferEnd;
   public int script = -1;
   private int flags;
   private int ticks;
   private Actor leader;
   /** The locked chest whose prompt is open (GameCanvas.chestPromptOpen). */
   private static Actor chest;

   public void setId(int id) {
      this.id = id;
   }

   /** Builds a scene actor from its record in the current scene blob. */
   public void init() {
      byte[] b = GameCanvas.sceneData;
      int p = GameCanvas.actorRecordOffsets[id];
      init(id, GameCanvas.readUnsigned(b, p + 2, 2), id);
      // Positions are signed 16-bit, so the unsigned read is cast back to short; 0xFFFF becomes
      // -1.
      x = (short) GameCanvas.readUnsigned(b, p + 4, 2);
      y = baseY = (short) GameCanvas.readUnsigned(b, p + 6, 2);
      state = b[p + 8];
      // Flags are masked to 0-255, while the action byte above is taken as signed.
      flags = b[p + 9] & 0xFF;
      // 0xFFFF reads as -1 (no script); talk only considers actors with script >= 0.
      script = (short) GameCanvas.readUnsigned(b, p + 10, 2);
      int effectType = GameCanvas.readUnsigned(b, p + 12, 2);
      if (effectType != 0xFFFF) {
         // The effect starts hidden; render only shows it once flag 16 is cleared, and hides it
         // again when its animation finishes.
         effect = GameCanvas.createObject(effectType, -1, false);
         effect.setFlag(16, true);
      }
      // If several records use the avatarId type, the last one initialised becomes playerActor.
      if (type == GameCanvas.avatarId) {
         GameCanvas.playerActor = this;
      }
   }

   /** Binds the actor to animation type (already loaded) in slot; id is its script id. */
   public Actor init(int slot, int type, int id) {
      // reset clears effect, script and flags first, so a reused pool entry keeps nothing of its
      // previous actor.
      reset();
      activeIndex = slot;
      this.type = type;
      this.id = id;
      frame = GameCanvas.animFrames[type];
      bindImages();
      return this;
   }

   void bindImages() {
      // Frame flag 1 leaves images null, and drawFrame then draws nothing.
      if (frame == null || (frame.flags & 1) != 0) {
         images = null;
         return;
      }
      images = new Image[frame.imageIds.length];
      for (int j = 0; j < images.length; ++j) {
         images[j] = GameCanvas.animImages[frame.imageIds[j]];
      }
   }

   /** Clears the actor back to an unused pool entry. */
   public void reset() {
      flags = 0;
      state = 0;
      frameIndex = 0;
      ticks = 0;
      finished = false;
      leader = null;
      effect = null;
      usesBuffer = false;
      script = -1;
      x = y = baseY = 0;
   }

   /** Starts the animation from its first frame. */
   public void activate() {
      frameIndex = 0;
      ticks = 0;
      finished = false;
      setFlag(64, false);
   }

   public boolean hasFlag(int mask) {
      return (flags & mask) != 0;
   }

   public void setFlag(int mask, boolean on) {
      flags = on ? flags | mask : flags & ~mask;
   }

   public int getAction() {
      return state;
   }

   public void setAction(int action, boolean restart) {
      // A new action or a forced restart rewinds to frame 0; setting the same action without
      // restart keeps the animation running.
      if (action != state || restart) {
         frameIndex = 0;
         ticks = 0;
         finished = false;
      }
      state = action;
      // Only ids inside the saved table are recorded; free-standing actors (id -1) are skipped.
      if (GameCanvas.savedActorActions != null && id >= 0 && id < GameCanvas.savedActorActions.length) {
         GameCanvas.savedActorActions[id] = action;
      }
   }

   /** As setAction; hold keeps the last frame once the action has played (script opcode 15). */
   public void setAction(int action, boolean restart, boolean hold) {
      setAction(action, restart);
      setFlag(128, hold);
   }

   /** This actor trails leader: it stays where the leader is. */
   public void follow(Actor leader) {
      this.leader = leader;
      if (leader != null) {
         copyPosition(leader);
      }
   }

   public void copyPosition(Actor other) {
      x = other.x;
      y = other.y;
      baseY = other.baseY;
   }

   /** Advances the animation by one tick; finished is set when the last frame has been shown. */
   public void nextFrame() {
      short[] r = frame == null ? null : frame.get(state, frameIndex);
      if (r == null) {
         finished = true;
         return;
      }
      // r[8] is how many ticks the frame stays; values below 1 count as 1. Example: r[8] = 3
      // advances on every third call.
      if (++ticks < Math.max(1, r[8])) {
         return;
      }
      ticks = 0;
      // The frame count comes from row state % rects.length, so an action beyond the table wraps.
      int count = frame.rects[state % frame.rects.length].length;
      if (frameIndex + 1 >= count) {
         finished = true;
         // With hold (flag 128) the last frame stays on screen and finished stays true.
         if (hasFlag(128)) {
            return;
         }
         frameIndex = 0;
      } else {
         ++frameIndex;
      }
   }

   /** Draws the actor at its map position, minus the camera. */
   public void render(Graphics g) {
      if (hasFlag(16)) {
         return;
      }
      drawAt(g, x - GameCanvas.cameraX, y - GameCanvas.cameraY, false, false, false);
      // The effect is moved onto the actor on every draw and advances one frame per render.
      if (effect != null && !effect.hasFlag(16)) {
         effect.copyPosition(this);
         effect.render(g);
         effect.nextFrame();
         if (effect.finished) {
            effect.setFlag(16, true);
         }
      }
   }

   /** Draws the current frame with its foot at screen (sx, sy); flip mirrors it. */
   public void drawAt(Graphics g, int sx, int sy, boolean flip, boolean unused1, boolean unused2) {
      drawFrame(g, sx, sy, state, frameIndex, flip);
   }

   /** Draws the first frame of action at screen (sx, sy). */
   public void draw(Graphics g, int sx, int sy, int action, boolean flip, boolean unused1, boolean unused2) {
      drawFrame(g, sx, sy, action, 0, flip);
   }

   private void drawFrame(Graphics g, int sx, int sy, int action, int index, boolean flip) {
      short[] r = frame == null ? null : frame.get(action, index);
      if (r == null || images == null || r[0] >= images.length || images[r[0]] == null) {
         return;
      }
      // Flipping toggles transform bit 2 and mirrors the offset: left = -(offset + width).
      // Example: offset 5, width 10 gives left -15, so the frame spans -15..-5 instead of 5..15.
      int transform = flip ? r[7] ^ 2 : r[7];
      int left = flip ? -r[5] - r[3] : r[5];
      // width, height and bounds describe the last frame drawn, relative to the foot.
      width = r[3];
      height = r[4];
      bounds[0] = left;
      bounds[1] = r[6];
      bounds[2] = r[3];
      bounds[3] = r[4];
      // Only frames in [bufferStart, bufferEnd) go through the actor buffer, and only while a map
      // is loaded; the buffer is cleared to black first and the map is drawn at the foot
      // afterwards.
      boolean toBuffer = usesBuffer && GameCanvas.mapData != null && index >= bufferStart && index < bufferEnd;
      if (toBuffer) {
         GameCanvas.actorBufferGraphics.setColor(0);
         GameCanvas.actorBufferGraphics.fillRect(0, 0, GameCanvas.actorBufferImage.getWidth(),
               GameCanvas.actorBufferImage.getHeight());
      }
      GameCanvas.drawSpriteRegion(g, images[r[0]], r[1], r[2], r[3], r[4], transform, sx + left, sy + r[6], 20,
            toBuffer, sx, sy);
      if (toBuffer) {
         GameCanvas.mapData.draw(g, sx, sy);
      }
   }

   /** Per-frame logic: followers keep to their leader; the leader walks with the direction keys. */
   public void tick() {
      // Followers copy the leader only while flag 8 is set.
      if (leader != null && leader != this && hasFlag(8)) {
         copyPosition(leader);
      }
      // While the chest prompt is open, the leader only answers it and does not walk.
      if (this == GameCanvas.playerActor && GameCanvas.chestPromptOpen) {
         answerChest();
         return;
      }
      if (this != GameCanvas.playerActor || GameCanvas.screenState != 10 || GameCanvas.isScriptRunning
            || GameCanvas.talkOpen || GameCanvas.isMsgBoxOpen || GameCanvas.rewardScreenOpen) {
         return;
      }
      // Keys are tested in the order up, down, left, right (directions 0-3); the first one held
      // wins.
      int dir = GameCanvas.isKeyHeld(260) ? 0 : GameCanvas.isKeyHeld(2056) ? 1
            : GameCanvas.isKeyHeld(513) ? 2 : GameCanvas.isKeyHeld(1026) ? 3 : -1;
      if (dir == -1) {
         // Releasing the keys turns a walking action (4-7) back into standing in the same
         // direction.
         if (state >= 4) {
            setAction(state - 4, true);
         }
         if (GameCanvas.isKeyPressed(144)) {
            talk();
         }
         return;
      }
      if (state != dir + 4) {
         setAction(dir + 4, true);
      }
      int nx = x + (dir == 2 ? -STEP : dir == 3 ? STEP : 0);
      int ny = y + (dir == 0 ? -STEP : dir == 1 ? STEP : 0);
      // The step is all or nothing: a blocked target point keeps both x and y.
      if (!isBlocked(nx, ny)) {
         x = nx;
         y = baseY = ny;
      }
   }

   /** A wall on the attribute layer (layer 2), or the map edge. */
   static boolean isBlocked(int px, int py) {
      // Only the target point is tested; any tile index >= 0 there on layer 2 counts as a wall.
      return px < 0 || py < 0 || px >= GameCanvas.mapPixelWidth || py >= GameCanvas.mapPixelHeight
            || GameCanvas.getTileAt(px, py, 2, false, false) >= 0;
   }

   /** Starts the script of the first visible actor in front of the leader. */
   private void talk() {
      // state is a standing action here, since tick has reverted walking. The probe lies 20 px
      // ahead; an actor within 15 px of it on both axes is reached.
      int fx = x + (state == 2 ? -20 : state == 3 ? 20 : 0);
      int fy = y + (state == 0 ? -20 : state == 1 ? 20 : 0);
      for (int i = 0; i < GameCanvas.activeActorCount; ++i) {
         Actor a = GameCanvas.actors[i];
         if (a != this && a.script >= 0 && !a.hasFlag(8) && Math.abs(a.x - fx) < 16 && Math.abs(a.y - fy) < 16) {
            // A locked chest opens the prompt instead of running its script; the script runs only
            // if answerChest accepts.
            if (a.hasFlag(32)) {
               chest = a;
               GameCanvas.chestPromptOpen = true;
               return;
            }
            // The actor turns toward the leader before its script starts.
            a.setAction(GameCanvas.directionToActor(x, y, a), true);
            GameCanvas.startScript(a.script, a.id);
            return;
         }
      }
   }

   /** The locked-chest prompt: the left soft key opens the chest and runs its script, the right one leaves it. */
   private void answerChest() {
      if (GameCanvas.isKeyPressed(32)) {
         GameCanvas.chestPromptOpen = false;
         // Clearing flag 32 keeps the chest from prompting again.
         chest.setFlag(32, false);
         GameCanvas.startScript(chest.script, chest.id);
      } else if (GameCanvas.isKeyPressed(64)) {
         GameCanvas.chestPromptOpen = false;
      }
   }

   /** Script opcode 4: the person's own command; cmd is the script it runs next (-1 ends). */
   public void runCommand(int cmd) {
      // The running script is cleared before the next one starts; cmd -1 just ends it.
      GameCanvas.resetScript();
      if (cmd >= 0) {
         GameCanvas.startScript(cmd, id);
      }
   }

   /** Asks updateActors to make the avatarId actor the leader, creating one if the map has none. */
   public static void refreshLeader() {
      boolean present = false;
      for (int i = 0; i < GameCanvas.activeActorCount; ++i) {
         // Only actors still bound to a slot (activeIndex != -1) count as present.
         present |= GameCanvas.actors[i].type == GameCanvas.avatarId && GameCanvas.actors[i].activeIndex != -1;
      }
      if (!present) {
         // The created actor trails the current playerActor until updateActors picks the leader.
         GameCanvas.createObject(GameCanvas.avatarId, 0, true).follow(GameCanvas.playerActor);
      }
      GameCanvas.leaderRefreshRequested = true;
   }
}
