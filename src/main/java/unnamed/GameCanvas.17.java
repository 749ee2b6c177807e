package unnamed;

import game.Main;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameConstants {
   public static Font font = Font.getFont(0, 0, 8);
   public static Font largeFont;
   public static final int screenWidth;
   public static final int lineHeight;
   public static boolean paused;
   public static Main game;
   public static int currentMenu;
   public static boolean dialogOpen2;
   public boolean dirty2;
   public static Image backgroundImage;
   public static Graphics screenGraphics;
   public static boolean depthSortEnabled;

   public static void drawSpriteRegion(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor, boolean toScreenBuffer, int originX, int originY) {
      int offset = computeAnchorOffset(anchor, transform, width, height);
      // The high 16 bits hold the x offset; the mask removes sign bits the arithmetic shift would
      // carry in, so a packed x of 0x8000 or more is read as positive here.
      int drawX = x - ((short)(offset >> 16) & '\uffff');
      int drawY = y - (short)(offset & '\uffff');
      if(toScreenBuffer) {
         // The buffer target is placed relative to the background image: its horizontal centre and
         // its bottom edge line up with the (originX, originY) point.
         screenGraphics.drawRegion(image, srcX, srcY, width, height, transform, drawX - originX + backgroundImage.getWidth() / 2, drawY - originY + backgroundImage.getHeight(), 20);
      } else {
         graphics.drawRegion(image, srcX, srcY, width, height, transform, drawX, drawY, 20);
      }

   }

   public static void drawFrame(Graphics graphics, int frame, Image image, int x, int y, int transform, int anchor, int frameWidth, int frameHeight) {
      // A frame of -1 means nothing is drawn.
      if(frame != -1) {
         // Frames are laid out row-major in a grid; with a 100-pixel-wide image and 20-pixel
         // frames, frame 7 sits at column 2, row 1, which is source (40, frameHeight).
         int columns = image.getWidth() / frameWidth;
         drawSpriteRegion(graphics, image, frame % columns * frameWidth, frame / columns * frameHeight, frameWidth, frameHeight, transform, x, y, anchor, false, x, y);
      }
   }

   // Draws text using a strip of glyph images; glyphs are looked up by their position in the charset string.
   public static void drawImageText(Graphics graphics, Image image, String text, String charset, int x, int y, int charWidth, int charHeight, int anchor, int spacing, int minDigits) {
      StringBuffer buffer = new StringBuffer();
      buffer.append(text);

      // Left-pads with zeros up to minDigits, so "7" with minDigits 3 is drawn as "007"; longer
      // text is never truncated.
      for(int length = buffer.length(); length < minDigits; ++length) {
         buffer.insert(0, "0");
      }

      String padded = buffer.toString();
      int length = padded.length();
      // The anchor width includes one extra spacing beyond the glyph cells, so centred or
      // right-anchored text is shifted by that spacing as well.
      int offset = computeAnchorOffset(anchor, 0, length * charWidth + spacing, charHeight);
      int drawX = x - ((offset & ~0xffff) >> 16);
      int drawY = y - (offset & '\uffff');

      for(int index = 0; index < length; drawX += charWidth + spacing) {
         int glyph;
         // Characters missing from the charset still advance the pen, leaving a blank cell.
         if((glyph = charset.indexOf(padded.charAt(index))) != -1) {
            drawSpriteRegion(graphics, image, glyph * charWidth, 0, charWidth, charHeight, 0, drawX, drawY, 0, false, 0, 0);
         }

         ++index;
      }

   }

   public static void fillScreen(Graphics graphics, int color) {
      graphics.setColor(color);
      graphics.fillRect(0, 0, 240, 320);
   }

   // Returns the anchor offset packed as (x << 16) | y.
   private static int computeAnchorOffset(int anchor, int transform, int width, int height) {
      int offsetX = 0;
      int offsetY = 0;
      // Transform bit 4 swaps axes, so the width and height used for anchoring are exchanged
      // before the offsets are computed.
      if((transform & 4) != 0) {
         int swap = width;
         width = height;
         height = swap;
      }

      // Anchor bit 64 is rejected outright; bits 1 and 8 choose horizontal centre or right, and
      // bits 2 and 32 choose vertical centre or bottom.
      if((anchor & 64) != 0) {
         throw new IllegalArgumentException();
      } else {
         if((anchor & 1) != 0) {
            offsetX = width >> 1;
         } else if((anchor & 8) != 0) {
            offsetX = width;
         }

         if((anchor & 2) != 0) {
            offsetY = height >> 1;
         } else if((anchor & 32) != 0) {
            offsetY = height;
         }

         return offsetX << 16 | offsetY;
      }
   }

   public static String[] wrapText(String text, Font textFont, int maxWidth, char lineBreak) {
      Vector lines = new Vector();

      try {
         // A trailing lineBreak is appended so the final segment is always emitted by the break
         // branch.
         String source = (new StringBuffer(String.valueOf(text))).append(lineBreak).toString();
         int breakPos = 0;
         int lineStart = 0;

         for(int index = 0; index < source.length(); ++index) {
            char current;
            boolean isBreak = (current = source.charAt(index)) == lineBreak;
            // Characters at or above 255 count as break points themselves, so text in such scripts
            // can wrap between any two characters.
            if((current == ' ' || current == ',') && isNarrowChar(current) || isBreak || !isNarrowChar(current)) {
               breakPos = index;
            }

            boolean overflow;
            // On overflow the line ends just before the current character, which starts the next
            // line; after a break character, lineStart skips past it.
            if((overflow = textFont.stringWidth(source.substring(lineStart, index + 1)) > maxWidth) || isBreak) {
               if(overflow) {
                  breakPos = index;
               }

               lines.addElement(source.substring(lineStart, breakPos));
               if(isBreak) {
                  lineStart = breakPos + 1;
               } else {
                  lineStart = breakPos;
               }
            }
         }
      } catch (Exception e) {
         logMessage("subS");
      }

      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   private static boolean isNarrowChar(char c) {
      return (short)c < 255;
   }

   // Reads a UTF-16 text resource (after its 2-byte marker) into lines.
   private static String[] readLines(String path) {
      StringBuffer buffer = new StringBuffer();
      Vector lines = new Vector();

      try {
         DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
         // The first two bytes are skipped as a marker before UTF-16 chars are read.
         stream.skip(2L);

         char current;
         // A char is never -1, so this loop ends only through EOFException.
         while((current = stream.readChar()) != -1) {
            if(current == '\n') {
               // The last buffered character before each newline is dropped, which assumes CRLF
               // line endings; an empty line before a newline would throw here.
               buffer.deleteCharAt(buffer.length() - 1);
               lines.addElement(buffer.toString());
               buffer.delete(0, buffer.length());
            } else {
               buffer.append(current);
            }
         }

         stream.close();
      } catch (EOFException e) {
         ;
      } catch (IOException e) {
         logMessage(path);
      }

      // Text after the last newline is kept as a final line.
      if(buffer.length() > 0) {
         lines.addElement(buffer.toString());
      }

      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   public static void drawArrowLeft(Graphics graphics, int x, int y) {
      drawFrame(graphics, 0, getCachedImage(161), x, y - 14, 0, 20, 21, 14);
   }

   private static void drawArrowRightAlt(Graphics graphics, int x, int y) {
      drawFrame(graphics, 1, getCachedImage(161), x - 21, y - 14, 0, 20, 21, 14);
   }

   private static void drawArrowCenter(Graphics graphics, int x, int y) {
      drawFrame(graphics, 2, getCachedImage(161), x, y - 14, 0, 20, 21, 14);
   }

   public static void drawArrowRight(Graphics graphics, int x, int y) {
      drawFrame(graphics, 1, getCachedImage(161), x - 21, y - 14, 0, 20, 21, 14);
   }

   private void mergeSortSprites(Actor[] sprites, int count) {
      if(count > 1) {
         int leftCount = count >> 1;
         int rightCount = count - (count >> 1);
         Actor[] left = new Actor[leftCount];
         Actor[] right = new Actor[rightCount];

         for(int i = 0; i < leftCount; ++i) {
            left[i] = sprites[i];
         }

         for(int i = leftCount; i < count; ++i) {
            right[i - leftCount] = sprites[i];
         }

         this.mergeSortSprites(left, leftCount);
         this.mergeSortSprites(right, rightCount);
         // Without depth sorting, sprites are ordered by posY times scale through the merge; with
         // it, each pair is swapped when their frame boxes overlap on the bottom and right edges,
         // the first one's top or left already lies past the second's far edge, and the two
         // halves' merge order is not used.
         if(!depthSortEnabled) {
            mergeSprites(sprites, left, right, leftCount, rightCount);
         } else {
            for(int i = 0; i < count; ++i) {
               for(int j = i + 1; j < count; ++j) {
                  int firstOffset = getFrameOffset(sprites[i].spriteId, sprites[i].frameIndex * sprites[i].scale);
                  // getFrameOffset packs the left in the high 16 bits and the top in the low 16
                  // bits; both are read back as signed shorts.
                  short firstTop = (short)(firstOffset & '\uffff');
                  short firstLeft = (short)(firstOffset >> 16 & '\uffff');
                  int firstRight = firstLeft + sprites[i].bounds[2];
                  int firstBottom = firstTop + sprites[i].bounds[3];
                  int secondOffset = getFrameOffset(sprites[j].spriteId, sprites[j].frameIndex * sprites[j].scale);
                  short secondTop = (short)(secondOffset & '\uffff');
                  short secondLeft = (short)(secondOffset >> 16 & '\uffff');
                  int secondRight = secondLeft + sprites[j].bounds[2];
                  int secondBottom = secondTop + sprites[j].bounds[3];
                  if(firstBottom > secondTop && firstRight > secondLeft && (firstTop >= secondBottom || firstLeft >= secondRight)) {
                     Actor swap = sprites[j];
                     sprites[j] = sprites[i];
                     sprites[i] = swap;
                  }
               }
            }
         }
      }

   }

   private static void mergeSprites(Actor[] target, Actor[] left, Actor[] right, int leftCount, int rightCount) {
      int leftIndex = 0;
      int rightIndex = 0;

      for(int index = 0; index < leftCount + rightCount; ++index) {
         // A tie in isSpriteSmaller takes the left element, so equal keys keep their input order.
         if(leftIndex < leftCount && rightIndex < rightCount && isSpriteSmaller(left[leftIndex], right[rightIndex])) {
            target[index] = left[leftIndex];
            ++leftIndex;
         } else if(leftIndex < leftCount && rightIndex < rightCount && !isSpriteSmaller(left[leftIndex], right[rightIndex])) {
            target[index] = right[rightIndex];
            ++rightIndex;
         } else if(leftIndex >= leftCount) {
            target[index] = right[rightIndex];
            ++rightIndex;
         } else if(rightIndex >= rightCount) {
            target[index] = left[leftIndex];
            ++leftIndex;
         }
      }

   }

   private static int[] getImagePixels(Image image) {
      int width = image.getWidth();
      int height = image.getHeight();
      int[] pixels = new int[width * height];
      image.getRGB(pixels, 0, width, 0, 0, width, height);
      return pixels;
   }

   private static Image createImageFromPixels(int[] pixels, int width, int height) {
      return Image.createRGBImage(pixels, width, height, true);
   }

   // Inverts RGB channels, keeping alpha; opaque white becomes fully transparent first.
   private static Image invertImageColors(Image image) {
      int width = image.getWidth();
      int height = image.getHeight();
      int[] pixels = getImagePixels(image);

      for(int row = 0; row < height; ++row) {
         for(int col = 0; col < width; ++col) {
            // Opaque white (-1) is first made fully transparent white, so it ends as transparent
            // black after inversion.
            if(pixels[row * width + col] == -1) {
               pixels[row * width + col] = 16777215;
            }

            int pixel = pixels[row * width + col];
            // Each colour channel becomes 255 minus itself while alpha is kept; for example,
            // opaque 0xFF102030 becomes 0xFFEFDFCF.
            pixels[row * width + col] = (pixel & ~0xffffff) >> 24 << 24 | 255 - ((pixel & 16711680) >> 16) << 16 | 255 - ((pixel & '\uff00') >> 8) << 8 | 255 - (pixel & 255);
         }
      }

      return createImageFromPixels(pixels, width, height);
   }

   private static boolean isSpriteSmaller(Actor first, Actor second) {
      return first.posY * first.scale <= second.posY * second.scale;
   }

}
