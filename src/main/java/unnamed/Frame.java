package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One animation of pack [0]. Entry layout (big-endian):
 * u8 flags (bit 0: no images); u8 n, n x u16 image id (into ImagePaths.imagePaths);
 * u8 actions; per action u8 frames; per frame
 * u8 image (index into imageIds), s16 srcX, s16 srcY, s16 width, s16 height,
 * s16 offsetX, s16 offsetY (top-left relative to the actor's position), u8 transform, u8 ticks.
 */
public class Frame {
   public int flags;
   public int[] imageIds;
   /** rects[action][frame] = {image, srcX, srcY, width, height, offsetX, offsetY, transform, ticks} */
   public short[][][] rects;

   /**
    * Reads one entry in the order given in the class comment. A short read makes DataInputStream
    * throw EOFException and leaves the fields read so far set.
    */
   public void load(DataInputStream in) throws IOException {
      flags = in.readUnsignedByte();
      imageIds = new int[in.readUnsignedByte()];
      for (int i = 0; i < imageIds.length; ++i) {
         imageIds[i] = in.readUnsignedShort();
      }
      rects = new short[in.readUnsignedByte()][][];
      for (int a = 0; a < rects.length; ++a) {
         rects[a] = new short[in.readUnsignedByte()][9];
         for (int f = 0; f < rects[a].length; ++f) {
            short[] r = rects[a][f];
            // The image index, transform and ticks are unsigned bytes (0..255), so they fit in a
            // short without going negative.
            r[0] = (short) in.readUnsignedByte();
            for (int k = 1; k < 7; ++k) {
               r[k] = in.readShort();
            }
            r[7] = (short) in.readUnsignedByte();
            r[8] = (short) in.readUnsignedByte();
         }
      }
   }

   /** The frame of an action, actions and frames wrapping round. */
   public short[] get(int action, int frame) {
      // Returns null before load or when there are no actions.
      if (rects == null || rects.length == 0) {
         return null;
      }
      // Wraps instead of bounds-checking: with 3 actions, action 4 reads actions[1]. A negative
      // action or frame still throws.
      short[][] frames = rects[action % rects.length];
      return frames.length == 0 ? null : frames[frame % frames.length];
   }
}
