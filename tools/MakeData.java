import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Writes the game's data files into src/main/resources. Run from the project root:
 * java tools/MakeData.java   (needs the Debian package fonts-wqy-zenhei for the bitmap fonts)
 */
public class MakeData {
   /**
    * All paths are relative to the project root, where the tool must be run.
    */
   static final String OUT = "src/main/resources";
   static final String SRC = "src/main/java/unnamed/GameCanvas.java";
   static final String FONT = "/usr/share/fonts/truetype/wqy/wqy-zenhei.ttc";

   public static void main(String[] args) throws Exception {
      // The bitmap fonts hold exactly the characters of the glyph strings that follow getTileRow
      // and getSpriteRow in this source.
      String canvas = new String(Files.readAllBytes(Paths.get(SRC)), "UTF-8");
      writeFont("/data/font12.bin", glyphString(canvas, "getTileRow"), 12);
      writeFont("/data/font16.bin", glyphString(canvas, "getSpriteRow"), 16);
      writeUiImages();
      writeHelp();
      writeSounds();
      writeAnimations();
      writeMaps();
      writeTables();
      // Runs last, because the scenes written by writeMaps add their texts to STRINGS through
      // str().
      writeStrings();
   }

   // ---- files -------------------------------------------------------------------------------

   static void write(String path, byte[] data) throws IOException {
      File f = new File(OUT + path);
      // Creates missing folders such as /data and /ui.
      f.getParentFile().mkdirs();
      try (FileOutputStream out = new FileOutputStream(f)) {
         out.write(data);
      }
   }

   interface Body {
      void write(DataOutputStream out) throws IOException;
   }

   /**
    * Collects what body writes, in DataOutputStream's big-endian order.
    */
   static byte[] bytes(Body body) throws IOException {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(b);
      body.write(out);
      out.flush();
      return b.toByteArray();
   }

   /** A pack: u16 n, n x {u32 end offset, u16 0xFFFF}, then the entries one after another. */
   static byte[] pack(List<byte[]> entries) throws IOException {
      return bytes(out -> {
         // The count is a u16, so a pack holds at most 65535 entries.
         out.writeShort(entries.size());
         // Offsets are cumulative ends within the data after the header: entries of 3 and 5 bytes
         // give 3, then 8.
         int end = 0;
         for (byte[] e : entries) {
            end += e.length;
            out.writeInt(end);
            out.writeShort(0xFFFF);
         }
         for (byte[] e : entries) {
            out.write(e);
         }
      });
   }

   // ---- bitmap fonts ------------------------------------------------------------------------

   static String glyphString(String canvas, String method) {
      // Looks for the first targetString literal after this method's declaration. A missing method
      // gives -1, which find rejects with an exception.
      int at = canvas.indexOf("static short[] " + method);
      Matcher m = Pattern.compile("String targetString = \"((?:\\\\.|[^\"\\\\])*)\"").matcher(canvas);
      // Without a match, group(1) below throws.
      m.find(at);
      Matcher u = Pattern.compile("\\\\u([0-9a-fA-F]{4})").matcher(m.group(1));
      StringBuffer s = new StringBuffer();
      while (u.find()) {
         u.appendReplacement(s, String.valueOf((char) Integer.parseInt(u.group(1), 16)));
      }
      u.appendTail(s);
      return s.toString();
   }

   /** int count, then per glyph size rows of 2 bytes, the leftmost pixel in the top bit. */
   static void writeFont(String path, String chars, int size) throws Exception {
      Font font = Font.createFont(Font.TRUETYPE_FONT, new File(FONT)).deriveFont((float) size);
      write(path, bytes(out -> {
         out.writeInt(chars.length());
         for (int i = 0; i < chars.length(); ++i) {
            // Each glyph is drawn into a 16-pixel-wide cell, and anything past column 16 is cut
            // off.
            BufferedImage img = new BufferedImage(16, size, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(font);
            g.setColor(Color.WHITE);
            g.drawString(chars.substring(i, i + 1), 0, g.getFontMetrics().getAscent() - (size > 12 ? 1 : 1));
            for (int r = 0; r < size; ++r) {
               int bits = 0;
               for (int c = 0; c < 16; ++c) {
                  // Text is white on black without antialiasing, so a blue channel above 127 marks
                  // a set pixel.
                  if ((img.getRGB(c, r) & 0xFF) > 127) {
                     // Column 0 gives 0x8000 and column 15 gives 0x0001. A 12-pixel font takes 24
                     // bytes per glyph.
                     bits |= 0x8000 >> c;
                  }
               }
               out.writeShort(bits);
            }
         }
      }));
   }

   // ---- UI images: blank placeholders in the .dat layout --------------------------------------

   /** id, width, height of every UI image the code draws. */
   static final int[][] UI = {
         { 23, 72, 9 }, { 35, 31, 320 }, { 36, 31, 320 }, { 37, 40, 320 }, { 38, 40, 320 }, { 39, 50, 320 },
         { 40, 48, 320 }, { 41, 194, 60 }, { 42, 196, 60 }, { 43, 226, 90 }, { 44, 136, 24 }, { 50, 200, 100 },
         { 52, 80, 100 }, { 53, 80, 100 }, { 54, 80, 100 }, { 55, 80, 100 }, { 56, 80, 100 }, { 57, 80, 100 },
         { 59, 220, 150 }, { 60, 220, 150 }, { 61, 91, 112 }, { 62, 110, 26 }, { 63, 13, 17 }, { 65, 26, 25 },
         { 66, 17, 15 }, { 68, 148, 50 }, { 69, 200, 36 }, { 70, 8, 12 }, { 71, 60, 16 }, { 73, 58, 28 },
         { 84, 216, 230 }, { 85, 58, 28 }, { 86, 58, 28 }, { 88, 58, 28 }, { 103, 16, 16 }, { 107, 16, 16 },
         { 159, 22, 22 }, { 160, 22, 22 }, { 161, 63, 14 }, { 162, 50, 40 }, { 163, 10, 10 }, { 164, 30, 10 },
         { 165, 9, 6 }, { 166, 5, 7 }, { 167, 37, 16 } };

   static void writeUiImages() throws IOException {
      for (int[] ui : UI) {
         // The colours only tell images apart. A large id carries into the next channel: 167 gives
         // 0xE89035.
         writeDat("/ui/" + ui[0] + ".dat", blank(ui[1], ui[2], 0x404040 + ui[0] * 0x010203));
      }
      // The two strips that hold text: the title-menu labels and the digits of drawImageText.
      writeDat("/ui/61.dat", textStrip(new String[] { "\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f",
            "\u66f4\u591a\u6e38\u620f", "\u58f0\u97f3", "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f" },
            91, 16, 1, cjk(14)));
      // Both strips replace blanks the loop already wrote for ids 61 and 23, so they must come
      // after it. Seven labels in 91 x 16 cells give 91 x 112, and 12 characters in 6 x 9 cells
      // give 72 x 9, the sizes listed in UI.
      writeDat("/ui/23.dat", textStrip("0123456789/+".split(""), 6, 9, 12, new Font(Font.MONOSPACED, Font.BOLD, 10)));
      write("/hint0.png", png(blank(120, 80, 0x806040)));
      // Ids 108 to 149 are 42 blanks of 18 x 18.
      for (int id = 108; id <= 149; ++id) {
         writeDat("/ui/" + id + ".dat", blank(18, 18, 0x707070 + id * 0x020101));
      }
   }

   static Font cjk(float size) throws IOException {
      try {
         return Font.createFont(Font.TRUETYPE_FONT, new File(FONT)).deriveFont(size);
      } catch (java.awt.FontFormatException e) {
         throw new IOException(e);
      }
   }

   /** Labels in cells of w x h, cols to a row, drawn white on black. */
   static BufferedImage textStrip(String[] labels, int w, int h, int cols, Font font) throws IOException {
      // Rows round up, so 7 labels in one column give 7 rows.
      int rows = (labels.length + cols - 1) / cols;
      BufferedImage img = blank(w * cols, h * rows, 0);
      Graphics2D g = img.createGraphics();
      g.setFont(font);
      g.setColor(Color.WHITE);
      for (int i = 0; i < labels.length; ++i) {
         // Centres the label in its cell; a label wider than the cell starts left of it.
         int x = i % cols * w + (w - g.getFontMetrics().stringWidth(labels[i])) / 2;
         g.drawString(labels[i], x, i / cols * h + g.getFontMetrics().getAscent() - 1);
      }
      return img;
   }

   static BufferedImage blank(int w, int h, int rgb) {
      BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = img.createGraphics();
      // Bits above the low 24 are dropped.
      g.setColor(new Color(rgb & 0xFFFFFF));
      g.fillRect(0, 0, w, h);
      return img;
   }

   /** int size, then the PNG without its 8-byte signature. */
   static void writeDat(String path, BufferedImage img) throws IOException {
      write(path, bytes(out -> {
         byte[] png = png(img);
         // The size excludes the 8 signature bytes that are left out: a 100-byte PNG is stored as
         // 92, then 92 bytes.
         out.writeInt(png.length - 8);
         out.write(png, 8, png.length - 8);
      }));
   }

   static byte[] png(BufferedImage img) throws IOException {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      ImageIO.write(img, "png", b);
      return b.toByteArray();
   }

   // ---- help and about text -----------------------------------------------------------------

   /** UTF-16BE after a byte-order mark; every line ends in CR LF; '^' breaks a line on screen. */
   static void writeHelp() throws IOException {
      String[] lines = {
            "\u64cd\u4f5c\u8bf4\u660e^^\u65b9\u5411\u952e\u6216\u0032\u0034\u0036\u0038\u952e\uff1a\u884c\u8d70\u548c\u9009\u62e9^"
                  + "\u0035\u952e\u6216\u5de6\u8f6f\u952e\uff1a\u786e\u8ba4\u3001\u4ea4\u8c08^\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de\u3001\u7cfb\u7edf\u83dc\u5355^"
                  + "\u5730\u56fe\u4e0a\u5de6\u8f6f\u952e\uff1a\u4eba\u7269\u83dc\u5355^\u0030\u952e\uff1a\u67e5\u770b\u4efb\u52a1\u63d0\u793a",
            "\u5173\u4e8e\u672c\u6e38\u620f^^\u4e00\u4e2a\u6c5f\u6e56\u5192\u9669\u6545\u4e8b\u3002^\u674e\u8f9e\u4e91\u4e0b\u5c71\u5bfb\u5e08\uff0c^"
                  + "\u7ed3\u8bc6\u4f19\u4f34\uff0c\u964d\u670d\u5996\u517d\u3002" };
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      // The byte-order mark is written once; getBytes("UTF-16BE") adds none per line.
      b.write(0xFE);
      b.write(0xFF);
      for (String line : lines) {
         b.write((line + "\r\n").getBytes("UTF-16BE"));
      }
      write("/help.txt", b.toByteArray());
   }

   // ---- sounds: a short MIDI tune per sound id ----------------------------------------------

   static final int[][] TUNES = {
         { 60, 64, 67, 72, 67, 64 }, // 0 title
         { 57, 60, 64, 60, 62, 65 }, // 1 world
         { 64, 64, 67, 69, 67, 64 }, // 2 battle
         { 72, 76, 79, 84 } }; // 3 victory

   static void writeSounds() throws Exception {
      List<byte[]> entries = new ArrayList<>();
      for (int[] tune : TUNES) {
         // Four ticks per quarter note, so each note below lasts one quarter.
         Sequence seq = new Sequence(Sequence.PPQ, 4);
         Track t = seq.createTrack();
         int tick = 0;
         for (int note : tune) {
            // Every note is on channel 0 at velocity 90; six notes take 24 ticks.
            t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, note, 90), tick));
            tick += 4;
            t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, note, 0), tick));
         }
         // Meta type 0x2F is end of track, placed where the last note ends.
         t.add(new MidiEvent(new MetaMessage(0x2F, new byte[0], 0), tick));
         ByteArrayOutputStream b = new ByteArrayOutputStream();
         // MIDI file type 0, a single track.
         MidiSystem.write(seq, 0, b);
         entries.add(b.toByteArray());
      }
      write("/data/sound.bin", pack(entries));
   }

   // ---- string table [94]: u16 count, then writeUTF strings ---------------------------------

   static final List<String> STRINGS = new ArrayList<>();

   /** The index of s in the string table, adding it the first time. */
   static int str(String s) {
      // Scripts store these indices, so STRINGS must only grow at its end. Removing or reordering
      // an entry shifts every later text.
      if (!STRINGS.contains(s)) {
         STRINGS.add(s);
      }
      return STRINGS.indexOf(s);
   }

   static void writeStrings() throws IOException {
      write("/data/text.bin", bytes(out -> {
         // The count is a u16.
         out.writeShort(STRINGS.size());
         for (String s : STRINGS) {
            // writeUTF puts a u16 length before modified UTF-8 and throws for a string over 65535
            // bytes.
            out.writeUTF(s);
         }
      }));
   }

   // ---- animations: pack [0] and the images that ImagePaths lists ----------------------------

   /** Animation images (ImagePaths.imagePaths order): cell width, height, colour; two cells each. */
   static final int[][] ANIM_IMAGES = { { 16, 24, 0x2050D0 }, { 16, 24, 0x20A040 }, { 24, 24, 0x8B5A2B },
         { 12, 12, 0xF0D020 } };

   static void writeAnimations() throws IOException {
      for (int i = 0; i < ANIM_IMAGES.length; ++i) {
         int[] a = ANIM_IMAGES[i];
         // Two cells side by side, the second darker, so alternating frames differ.
         BufferedImage img = blank(a[0] * 2, a[1], a[2]);
         Graphics2D g = img.createGraphics();
         g.setColor(new Color(a[2]).darker());
         g.fillRect(a[0], 0, a[0], a[1]);
         writeDat("/anim/" + i + ".dat", img);
      }
      List<byte[]> entries = new ArrayList<>();
      for (int id = 0; id <= 120; ++id) {
         // Ids 4, 7 to 10 and 18 to 22 use image 0, id 6 uses image 2, ids from 100 up use image
         // 3, and the rest use image 1.
         int image = id == 4 || id >= 7 && id <= 10 || id >= 18 && id <= 22 ? 0 : id == 6 ? 2
               : id == 117 || id == 120 || id >= 100 ? 3 : 1;
         // Id 120 is one action of 6 frames; every other id is 8 actions of 2 frames. There are
         // 121 entries in all.
         entries.add(frame(image, id == 120 ? 1 : 8, id == 120 ? 6 : 2));
      }
      write("/data/anim.bin", pack(entries));
   }

   /** u16 length, then one Frame: one image, actions of frames cut from its two cells. */
   static byte[] frame(int image, int actions, int frames) throws IOException {
      int w = ANIM_IMAGES[image][0], h = ANIM_IMAGES[image][1];
      byte[] body = bytes(out -> {
         out.writeByte(0);
         out.writeByte(1);
         out.writeShort(image);
         out.writeByte(actions);
         for (int a = 0; a < actions; ++a) {
            out.writeByte(frames);
            for (int f = 0; f < frames; ++f) {
               out.writeByte(0);
               // Frames alternate between the two cells: with a 16-pixel cell the source x runs 0,
               // 16, 0, 16.
               out.writeShort(f % 2 * w);
               out.writeShort(0);
               out.writeShort(w);
               out.writeShort(h);
               // These offsets put the anchor at the bottom centre: -8, -24 for a 16 x 24 cell.
               out.writeShort(-w / 2);
               out.writeShort(-h);
               out.writeByte(0);
               out.writeByte(a >= 4 || actions == 1 ? 3 : 8);
            }
         }
      });
      return bytes(out -> {
         // The u16 length limits a frame body to 65535 bytes.
         out.writeShort(body.length);
         out.write(body);
      });
   }

   // ---- maps: tile sheets [33], tile maps [91], scenes [34] ---------------------------------

   /** Tiles of the one sheet: grass, path, wall, water (plain fills). */
   static final int[] TILES = { 0x3C8C3C, 0xC8B478, 0x505050, 0x3060C0 };

   /** '#' wall, '.' grass, ':' path, '~' water. */
   static final String[][] MAPS = { {
         "####################",
         "#########::#########",
         "#.......#::#.......#",
         "#.......#::#.......#",
         "#..##...#::#...##..#",
         "#..##..........##..#",
         "#.........::.......#",
         "#.........::.......#",
         "#...####..::..###..#",
         "#...####..::..###..#",
         "#.........::.......#",
         "#.........::.......#",
         "#~~~......::.......#",
         "#~~~......::.......#",
         "#.........::...##..#",
         "#.........::...##..#",
         "#..###....::.......#",
         "#..###....::.......#",
         "#.........::.......#",
         "#.........::.......#",
         "#....:::::::::::...#",
         "#....:::::::::::...#",
         "#.........::.......#",
         "#.........::.......#",
         "#...##....::...##..#",
         "#...##....::...##..#",
         "#.........::.......#",
         "#.........::.......#",
         "#.........::.......#",
         "####################" }, {
         "################",
         "#..............#",
         "#..##......##..#",
         "#..##......##..#",
         "#..............#",
         "#......::......#",
         "#......::......#",
         "#..~~..::..##..#",
         "#..~~..::..##..#",
         "#......::......#",
         "#......::......#",
         "#.##...::...##.#",
         "#.##...::...##.#",
         "#......::......#",
         "#......::......#",
         "#..##..::..##..#",
         "#..##..::..##..#",
         "#......::......#",
         "#......::......#",
         "#......::......#",
         "#......::......#",
         "#######::#######" } };

   static void writeMaps() throws IOException {
      // One row of 16 x 16 tiles. Tile t sits at x 16 * t, so the sheet is 64 x 16.
      BufferedImage sheet = new BufferedImage(16 * TILES.length, 16, BufferedImage.TYPE_INT_RGB);
      for (int t = 0; t < TILES.length; ++t) {
         Graphics2D g = sheet.createGraphics();
         g.setColor(new Color(TILES[t]));
         g.fillRect(16 * t, 0, 16, 16);
      }
      byte[] png = png(sheet);
      List<byte[]> sheets = new ArrayList<>();
      sheets.add(bytes(out -> {
         // The PNG length is a u16, so the sheet must encode in under 64 KB.
         out.writeShort(png.length);
         out.write(png);
      }));
      write("/data/tilesheet.bin", pack(sheets));
      List<byte[]> maps = new ArrayList<>();
      for (String[] rows : MAPS) {
         maps.add(tileMap(rows));
      }
      write("/data/tilemap.bin", pack(maps));
      // The pack index is the map id: village 0, forest 1.
      write("/data/scene.bin", pack(Scenes.all()));
   }

   /** u8 3 layers; each s8 shade, s16 cols, s16 rows, s8 16, s8 16, cells: ground, walls, attributes. */
   static byte[] tileMap(String[] rows) throws IOException {
      // Every row must be as long as the first.
      int cols = rows[0].length();
      return bytes(out -> {
         out.writeByte(3);
         for (int layer = 0; layer < 3; ++layer) {
            out.writeByte(0);
            out.writeShort(cols);
            out.writeShort(rows.length);
            out.writeByte(16);
            out.writeByte(16);
            for (String row : rows) {
               for (char c : row.toCharArray()) {
                  // Sheet order: grass 0, path 1, wall 2, water 3.
                  int tile = c == ':' ? 1 : c == '#' ? 2 : c == '~' ? 3 : 0;
                  if (layer == 0) {
                     // Ground stores the tile index plus one: path is 2 and every other cell is
                     // grass 1, including under walls and water.
                     out.writeShort(c == ':' ? 2 : 1);
                  } else if (layer == 1) {
                     // Walls and water go on the second layer as 3 and 4; every other cell gets 0.
                     out.writeShort(tile >= 2 ? tile + 1 : 0);
                  } else {
                     // One byte per cell here, 1 under walls and water. WorldTest expects the
                     // leader to stop at the bottom wall row.
                     out.writeByte(tile >= 2 ? 1 : 0);
                  }
               }
            }
         }
      });
   }

   // ---- the 12 tables: u8 0, u16 count, records ---------------------------------------------

   static void table(String path, int count, Body records) throws IOException {
      write(path, bytes(out -> {
         out.writeByte(0);
         // The count must equal the number of records written after it.
         out.writeShort(count);
         records.write(out);
      }));
   }

   static void writeTables() throws IOException {
      // [47] equipment: name, description, price, attack, defense, rank, hp, mp, speed, luck, slot
      Object[][] cards = { { "\u6728\u5251", "\u666e\u901a\u7684\u6728\u5251\u3002", 20, 5, 0, 1, 0, 3, 0, 0, 0 },
            { "\u94c1\u5251", "\u950b\u5229\u7684\u94c1\u5251\u3002", 80, 12, 0, 3, 0, 6, 0, 0, 0 },
            { "\u5e03\u8863", "\u7c97\u5e03\u8863\u670d\u3002", 20, 0, 3, 1, 20, 0, 0, 0, 1 },
            { "\u76ae\u7532", "\u7ed3\u5b9e\u7684\u76ae\u7532\u3002", 80, 0, 8, 3, 50, 0, 0, 0, 1 } };
      table("/data/equip.bin", cards.length, out -> {
         for (Object[] c : cards) {
            out.writeUTF((String) c[0]);
            out.writeUTF((String) c[1]);
            out.writeShort((Integer) c[2]);
            out.writeShort((Integer) c[3]);
            out.writeByte((Integer) c[4]);
            out.writeByte((Integer) c[5]);
            out.writeShort((Integer) c[6]);
            out.writeShort((Integer) c[7]);
            out.writeShort((Integer) c[8]);
            out.writeShort((Integer) c[9]);
            out.writeByte((Integer) c[10]);
         }
      });
      // [51] items: name, description, price, quality, category, element, hp restore, mp restore,
      // icon path, success rate, kind (icon), rank, slot
      Object[][] items = { { "\u56de\u8840\u4e39", "\u6062\u590d\u751f\u547d\u3002", 10, 0, 0, 50, 0, "", "0", 0 },
            { "\u56de\u6c14\u4e39", "\u6062\u590d\u9b54\u529b\u3002", 10, 0, 3, 0, 30, "", "0", 1 },
            { "\u6210\u529f\u7b26", "\u63d0\u9ad8\u9a6f\u670d\u6210\u529f\u7387\u3002", 30, 0, 1, 0, 0, "", "20", 2 },
            { "\u94a5\u5319", "\u6253\u5f00\u5b9d\u7bb1\u7684\u94a5\u5319\u3002", 50, 0, 2, 0, 0, "", "0", 3 } };
      table("/data/item.bin", items.length, out -> {
         for (Object[] it : items) {
            out.writeUTF((String) it[0]);
            out.writeUTF((String) it[1]);
            out.writeShort((Integer) it[2]);
            out.writeByte((Integer) it[3]);
            out.writeByte((Integer) it[4]);
            // Element, rank and slot are written as fixed 0, 1 and 0, and the success rate is
            // written as a string.
            out.writeByte(0);
            out.writeShort((Integer) it[5]);
            out.writeShort((Integer) it[6]);
            out.writeUTF((String) it[7]);
            out.writeUTF((String) it[8]);
            out.writeByte((Integer) it[9]);
            out.writeByte(1);
            out.writeByte(0);
         }
      });
      // [99] tasks: skipped text, description
      String[] tasks = { "\u53bb\u5317\u8fb9\u7684\u5e7d\u6797\u5bfb\u627e\u5e08\u7236\u3002",
            "\u56de\u6751\u5411\u6751\u957f\u590d\u547d\u3002" };
      table("/data/task.bin", tasks.length, out -> {
         for (String t : tasks) {
            // The skipped text is left empty.
            out.writeUTF("");
            out.writeUTF(t);
         }
      });
      // [97] skills
      String[] skills = { "\u4e09\u8fde\u65a9", "\u843d\u96f7", "\u51b0\u67f1", "\u65cb\u98ce\u5377",
            "\u7206\u70b8", "\u51c0\u5316" };
      table("/data/skill.bin", skills.length, out -> {
         for (int i = 0; i < skills.length; ++i) {
            out.writeUTF(skills[i]);
            out.writeUTF(skills[i]);
            out.writeByte(0);
            out.writeByte(5); // max level
            out.writeByte(i % 4 + 1); // element
            out.writeShort(10 + 5 * i); // power
            out.writeByte(i == 5 ? 1 : 0); // target: 0 an enemy, 1 the own side
            out.writeByte(i % 2); // range: 0 one, 1 all
            out.writeShort(8 + 4 * i); // damage
            out.writeShort(0);
            out.writeShort(0);
            out.writeByte(0);
            // Skill 0 costs no mp; skill 5 costs 5 + 2 * 5 = 15.
            out.writeShort(i == 0 ? 0 : 5 + 2 * i); // mp cost
            out.writeShort(90); // hit rate
            out.writeByte(10); // crit rate
            out.writeShort(10);
            out.writeByte(i == 5 ? 1 : 0); // type: 0 damage, 1 healing
            out.writeUTF("");
            out.writeShort(0);
            out.writeShort(0);
            out.writeShort(0);
            out.writeShort(0);
            out.writeByte(0);
         }
      });
      // [92] talents: name, description, 3 skipped, bonus expression, type, power, skipped
      String[][] talents = { { "\u751f\u547d", "\u751f\u547d\u4e0a\u9650\u63d0\u9ad8\u3002", "lv*5" },
            { "\u9b54\u529b", "\u9b54\u529b\u4e0a\u9650\u63d0\u9ad8\u3002", "lv*3" },
            { "\u731b\u653b", "\u653b\u51fb\u63d0\u9ad8\u3002", "lv*2" },
            { "\u575a\u5b88", "\u9632\u5fa1\u63d0\u9ad8\u3002", "lv*2" },
            { "\u95ea\u907f", "\u8eb2\u95ea\u7387\u63d0\u9ad8\u3002", "5" },
            { "\u66b4\u51fb", "\u66b4\u51fb\u7387\u63d0\u9ad8\u3002", "5" },
            { "\u5438\u8840", "\u653b\u51fb\u65f6\u56de\u590d\u751f\u547d\u3002", "5" },
            { "\u53cd\u51fb", "\u88ab\u653b\u51fb\u65f6\u53cd\u51fb\u3002", "10" },
            { "\u8fde\u51fb", "\u53ef\u80fd\u518d\u653b\u51fb\u4e00\u6b21\u3002", "10" },
            { "\u795e\u901f", "\u901f\u5ea6\u63d0\u9ad8\u3002", "lv" } };
      table("/data/talent.bin", talents.length, out -> {
         for (int i = 0; i < talents.length; ++i) {
            out.writeUTF(talents[i][0]);
            out.writeUTF(talents[i][1]);
            out.writeByte(0);
            out.writeByte(0);
            out.writeByte(0);
            out.writeUTF(talents[i][2]);
            // A talent's type is its index, 0 to 9.
            out.writeByte(i);
            out.writeByte(10);
            out.writeByte(0);
         }
      });
      // [101] shops: skipped name, item ids, card ids
      String[][] shops = { { "\u6751\u5e97", "0,1,2", "0,2" }, { "\u6797\u5e97", "0,1,3", "1,3" } };
      table("/data/shop.bin", shops.length, out -> {
         for (String[] sh : shops) {
            out.writeUTF(sh[0]);
            out.writeUTF(sh[1]);
            out.writeUTF(sh[2]);
         }
      });
      // [93] the player's growth: 2 skipped texts, skipped byte and short, the attack, defense,
      // hp and mp expressions, skipped byte, growth type, speed expression, skipped int
      table("/data/role.bin", 1, out -> {
         out.writeUTF("\u674e\u8f9e\u4e91");
         out.writeUTF("");
         out.writeByte(0);
         out.writeShort(0);
         // At level 1 these give attack 13, defense 7, hp 100 and mp 40, and the speed expression
         // below gives 6.
         out.writeUTF("lv*3+10");
         out.writeUTF("lv*2+5");
         out.writeUTF("lv*20+80");
         out.writeUTF("lv*10+30");
         out.writeByte(0);
         out.writeByte(0);
         out.writeUTF("lv+5");
         out.writeInt(0);
      });
      // [89] treasures: name, description, kind (avatar type 7 to 10), speed, bonus name, damage
      String[] treasures = { "\u771f\u706b\u8863", "\u56db\u6d77\u74f6", "\u7f1a\u5996\u7d22", "\u795e\u7802" };
      String[] bonuses = { "\u653b\u51fb+", "\u56de\u8840+", "\u9632\u5fa1+", "\u901f\u5ea6+" };
      table("/data/mount.bin", treasures.length, out -> {
         for (int i = 0; i < treasures.length; ++i) {
            out.writeUTF(treasures[i]);
            out.writeUTF(treasures[i]);
            // Kinds 7 to 10 are avatar types; ScriptTest sees type 7 for the first treasure.
            out.writeByte(7 + i);
            out.writeShort(4);
            out.writeUTF(bonuses[i]);
            out.writeShort(5);
         }
      });
      // [46] heroes (partners and enemies): name, title, level, gender, hp, the max hp, max mp and
      // attack expressions, rank, element, the defense expression, skill, talent, the agility
      // expression, 3 notes. Templates 0 and 1 are the partners that cannot be dismissed.
      String[] heroes = { "\u5492\u565c\u725b", "\u841d\u535c\u5154", "\u706b\u9e21", "\u98de\u901f\u72fc",
            "\u8c61\u9f9f", "\u8759\u8760", "\u5251\u9f7f\u864e", "\u91d1\u94b1\u8c79" };
      table("/data/hero.bin", heroes.length, out -> {
         for (int i = 0; i < heroes.length; ++i) {
            out.writeUTF(heroes[i]);
            out.writeUTF("");
            // Levels by template run 1, 1, 2, 2, 3, 3, 4, 4.
            out.writeByte(1 + i / 2);
            out.writeByte(i % 2);
            out.writeShort(40 + 10 * i);
            // Template 0 at level 3 has max hp 3 * 15 + 40 = 85.
            out.writeUTF("lv*15+" + (40 + 10 * i));
            out.writeUTF("lv*5+20");
            out.writeUTF("lv*2+" + (6 + i));
            out.writeUTF(String.valueOf(1 + i % 3));
            out.writeUTF(String.valueOf(1 + i % 4));
            out.writeUTF("lv*2+" + (3 + i));
            out.writeByte(i % 6);
            out.writeByte(i % 10);
            out.writeUTF("lv+" + (3 + i));
            out.writeUTF("");
            out.writeUTF("");
            out.writeUTF("");
         }
      });
      // [95] scene names: name, skipped byte
      String[] scenes = { "\u9752\u77f3\u6751", "\u5e7d\u6797" };
      table("/data/scenename.bin", scenes.length, out -> {
         for (String sc : scenes) {
            out.writeUTF(sc);
            out.writeByte(0);
         }
      });
      // [90] people's names
      String[] npcs = { "\u6751\u957f", "\u6751\u6c11", "\u5b88\u536b" };
      table("/data/npc.bin", npcs.length, out -> {
         for (String n : npcs) {
            out.writeUTF(n);
         }
      });
      // [45] drops: skipped text, id (an enemy template), kind (0 item, 1 card), candidates, fallback
      Object[][] drops = { { 0, 0, "0,1", 0 }, { 1, 1, "0,2", 0 }, { 2, 0, "1,2", 1 } };
      table("/data/drop.bin", drops.length, out -> {
         for (Object[] d : drops) {
            out.writeUTF("");
            out.writeByte((Integer) d[0]);
            out.writeByte((Integer) d[1]);
            out.writeUTF((String) d[2]);
            out.writeByte((Integer) d[3]);
         }
      });
   }
}

/** The map scenes of pack [34]: the people on each map and their scripts. */
class Scenes {
   /** A scene: actors (type, x, y, action, flags, script, effect animation or -1) and scripts. */
   static class Scene {
      /**
       * Each actor is {type, x, y, action, flags, script, effect}, where an effect of -1 means
       * none.
       */
      final List<int[]> actors = new ArrayList<>();
      final List<Script> scripts = new ArrayList<>();

      Scene actor(int type, int x, int y, int action, int script) {
         actors.add(new int[] { type, x, y, action, 0, script, -1 });
         return this;
      }

      /** Gives the last actor an effect sprite (opcodes 18 and 23 use the leader's). */
      Scene effect(int animation) {
         // Changes the last actor added, so it must follow actor() or chest(); on an empty scene
         // it throws.
         actors.get(actors.size() - 1)[6] = animation;
         return this;
      }

      /** A locked chest (flag 32): its script runs once the prompt is answered with the left soft key. */
      Scene chest(int x, int y, int script) {
         actors.add(new int[] { 15, x, y, 0, 32, script, -1 });
         return this;
      }

      /**
       * Scripts are numbered in the order they are added, and actors refer to them by that number.
       */
      Script script(int header) {
         Script s = new Script(header);
         scripts.add(s);
         return s;
      }

      byte[] bytes() throws IOException {
         // Distinct actor types and effect animations in first-seen order, skipping -1. The
         // village gives 4, 100, 11, 12, 13, 15 and so on.
         List<Integer> types = new ArrayList<>();
         for (int[] a : actors) {
            for (int t : new int[] { a[0], a[6] }) {
               if (t >= 0 && !types.contains(t)) {
                  types.add(t);
               }
            }
         }
         return MakeData.bytes(out -> {
            out.writeByte(0);
            out.writeShort(types.size());
            for (int t : types) {
               out.writeShort(t);
            }
            out.writeShort(actors.size());
            for (int[] a : actors) {
               // Every actor record starts with a fixed 16.
               out.writeShort(16);
               out.writeShort(a[0]);
               out.writeShort(a[1]);
               out.writeShort(a[2]);
               out.writeByte(a[3]);
               out.writeByte(a[4]);
               out.writeShort(a[5]);
               // 0xFFFF stands for no effect.
               out.writeShort(a[6] < 0 ? 0xFFFF : a[6]);
               out.writeShort(0);
               for (int k = 0; k < 8; ++k) {
                  // The eight shorts run -8, -8, 16, 16, -8, -8, 16, 16.
                  out.writeShort(k % 4 < 2 ? -8 : 16);
               }
            }
            out.writeByte(0);
            // Counts are single bytes: at most 255 scripts per scene and 255 arguments per
            // command.
            out.writeByte(scripts.size());
            for (Script s : scripts) {
               out.writeShort(s.header);
               // One more than the commands, counting the terminator written below.
               out.writeShort(s.commands.size() + 1);
               for (int[] c : s.commands) {
                  out.writeByte(c[0]);
                  out.writeByte(c.length - 1);
                  for (int k = 1; k < c.length; ++k) {
                     // Every argument is a u16; text arguments are STRINGS indices.
                     out.writeShort(c[k]);
                  }
               }
               // The interpreter never runs a script's last command: a terminator.
               out.writeByte(-1);
               out.writeByte(0);
            }
         });
      }
   }

   /** A script: header 1 runs when the map is entered, 0 when its person is spoken to. */
   static class Script {
      final int header;
      final List<int[]> commands = new ArrayList<>();

      Script(int header) {
         this.header = header;
      }

      /**
       * The first value is the opcode and the rest are its arguments.
       */
      Script op(int... command) {
         commands.add(command);
         return this;
      }

      /** Opcode 5: a dialog (type 0) with a portrait, a toast (1) or a scroll (2). */
      Script say(String title, String text, int portrait, int type) {
         // The title and text are stored as string-table indices, added the first time they
         // appear.
         return op(5, MakeData.str(title), MakeData.str(text), portrait, type);
      }
   }

   static int str(String s) {
      return MakeData.str(s);
   }

   static List<byte[]> all() throws IOException {
      List<byte[]> scenes = new ArrayList<>();
      // The pack order is the map id.
      scenes.add(village().bytes());
      scenes.add(forest().bytes());
      return scenes;
   }

   /** Map 0, the village: a person for each group of script commands. */
   static Scene village() {
      Scene s = new Scene();
      // Actor ids follow the order of actor() and chest() calls, and the tests find people by
      // those ids.
      s.actor(4, 168, 420, 0, -1).effect(100); // 0 the leader's start
      s.actor(11, 168, 200, 1, 1); // 1 the elder: variables, jumps, task, marker, gold
      s.actor(12, 72, 320, 3, 2); // 2 the shopkeeper
      s.actor(13, 200, 56, 1, 3); // 3 the guard at the north exit: to map 1
      s.chest(56, 120, 4); // 4 a locked chest: an item stack and a card
      s.actor(16, 280, 248, 2, 5).effect(100); // 5 the old man: screen effects
      s.actor(17, 232, 392, 2, 6); // 6 the child: walking, teleport, hiding
      s.actor(23, 40, 264, 3, 8); // 7 the carter: vehicle, music, treasure, avatar
      s.actor(24, 280, 120, 2, 9); // 8 the priest: skill, partner, teaching, save
      s.actor(25, 120, 440, 0, 10); // 9 the master: the two battles
      s.actor(26, 40, 440, 3, 11); // 10 the stranger: game over
      s.actor(27, 280, 440, 2, 12); // 11 the storyteller: toast, scroll, key wait, image effect
      // 0 entry: fade in with the place name; the music starts.
      s.script(1).op(7, 0).op(12, 1, 0);
      // 1 the elder: the first talk sets the story variables that open the party and treasure
      // menus, updates the task (0 key) and shows the exit; later talks jump to a reminder.
      s.script(0).op(1, 0, 0, 0, 2, 0, 8)
            .say("\u6751\u957f", "\u5b69\u5b50\uff0c\u4f60\u5e08\u7236\u5f80\u5317\u8fb9\u7684\u5e7d\u6797\u53bb\u4e86\u3002", 1, 0)
            .op(9, 0).op(25, 100, 5).op(0, 0, 0, 0, 2, 0).op(0, 30, 0, 0, 1, 0).op(10, 200, 40).op(2, 9)
            .op(3).say("\u6751\u957f", "\u5feb\u53bb\u5e7d\u6797\u5427\u3002", 1, 0);
      // 2 the shopkeeper: the village shop, then the script goes on.
      s.script(0).say("\u5e97\u4e3b", "\u8981\u4e70\u70b9\u4ec0\u4e48\u5417\uff1f", 2, 0).op(32, 0)
            .say("\u5e97\u4e3b", "\u6b22\u8fce\u518d\u6765\u3002", 2, 0);
      // 3 the guard: fade out and go to map 1.
      s.script(0).say("\u5b88\u536b", "\u5317\u8fb9\u5c31\u662f\u5e7d\u6797\u3002", 3, 0).op(7, 1).op(11, 1, 128, 320, 0);
      // 4 the chest: three potions and a card; the chest disappears.
      s.script(0).op(30, 0, 3).op(31, 1).op(13, 4, 1, 0);
      // 5 the old man: cinematic mode, the camera on him, blink, flash, shake, a full-screen
      // animation, the black overlay, a picture hint, his own action and an emote.
      s.script(0).op(36, 0).op(14, 5, 0).say("\u8001\u8005", "\u770b\u597d\u4e86\uff01", 4, 0)
            .op(8, 0, 6).op(8, 1, 10).op(8, 2, 12).op(35, 101, 0, 20).op(37, 0, 0).op(37, 0, 1)
            .op(22, 0, 0, str("\u5e7d\u6797\u91cc\u6709\u5996\u517d\u51fa\u6ca1\u3002")).op(15, 5, 1, 0).op(18, 5, 0)
            .op(14, 0, 0).op(36, 1);
      // 6 the child: walks off and back, vanishes, reappears somewhere else, then hands over to
      // its own command (opcode 4), which runs script 7.
      s.script(0).say("\u5c0f\u5b69", "\u6765\u6293\u6211\u5440\uff01", 5, 0).op(17, 6, 232, 300).op(17, 6, 232, 392)
            .op(13, 6, 1, 0).op(16, 6, 200, 392).op(13, 6, 0, 1).op(4, 7);
      // 7 the child's second script, reached through opcode 4 of script 6.
      s.script(0).say("\u5c0f\u5b69", "\u6293\u4e0d\u5230\u6211\uff01", 5, 0);
      // 8 the carter: rides with the leader on the cart and back, plays a tune, gives a treasure
      // and lets the leader take its form, then back to his own.
      s.script(0).say("\u8f66\u592b", "\u4e0a\u8f66\u5427\uff01", 6, 0).op(19, 1).op(12, 3, 0)
            .op(6, 7).op(19, 0).op(12, 1, 0).op(28, 0).op(29, 1).op(6, 7).op(29, 0);
      // 9 the priest: a skill, a partner (the party has room for five, then he offers more
      // slots), a skill for the first partner, the wedding opened, and the save prompt.
      s.script(0).say("\u9053\u4eba", "\u6211\u6765\u6559\u4f60\u672c\u4e8b\u3002", 3, 0).op(26, 1).op(27, 0, 3)
            .op(39, 0, 2).op(0, 0, 0, 0, 22, 0).op(33).op(38).op(20);
      // 10 the master: a fight (opcode 23); talked to again after winning, a story fight with its
      // talk (opcode 24).
      s.script(0).op(1, 2, 4, 0, 0, 0, 4).say("\u6b66\u5e08", "\u6765\u6bd4\u8bd5\u4e00\u4e0b\uff01", 4, 0)
            .op(0, 2, 0, 0, 1, 0).op(23, 0, 1, 2, 2, 3, 1, 2).op(2, 6).op(3)
            .op(24, 0, 0, 1, 6, 0, 3, 0, str("\u6b66\u5e08"), 1, str("\u770b\u62db\uff01"), str("\u4e0d\u9519\u4e0d\u9519\uff01"),
                  0, str("\u6b66\u5e08\u8d25\u4e86"), str("\u518d\u6765\u6311\u6218\u5427"));
      // 11 the stranger: game over.
      s.script(0).say("\u9ed1\u8863\u4eba", "\u4f60\u8d70\u9519\u8def\u4e86\u2026\u2026", 6, 0).op(21);
      // 12 the storyteller: a toast, a scroll, a wait for the 5 key, and the image effect on the
      // leader while he talks.
      s.script(0).say("\u63d0\u793a", "\u8bf4\u4e66\u5f00\u59cb\u4e86\u3002", 0, 1)
            .say("", "\u5f88\u4e45\u5f88\u4e45\u4ee5\u524d\uff0c^\u6c5f\u6e56\u4e0a\u6709\u4e00\u4f4d\u5c11\u5e74\u2026\u2026", 0, 2)
            .op(6, 7).op(34, 0, 0, 2, 0, 1, 4).say("\u8bf4\u4e66\u4eba", "\u770b\uff0c\u4f60\u4e00\u95ea\u4e00\u95ea\u7684\uff01", 2, 0)
            .op(34, 1, 0, 0, 0, 0, 0);
      return s;
   }

   /** Map 1, the forest: a hunter who leads back to the village. */
   static Scene forest() {
      Scene s = new Scene();
      // The same point the guard sends the leader to: 128, 320.
      s.actor(4, 128, 320, 0, -1).effect(100);
      s.actor(14, 128, 120, 1, 1);
      s.script(1).op(7, 0).op(12, 2, 0);
      // Opcode 11 here sends the leader to map 0 at 200, 88.
      s.script(0).say("\u730e\u4eba", "\u8fd9\u91cc\u5c31\u662f\u5e7d\u6797\uff0c\u6211\u9001\u4f60\u56de\u6751\u3002", 4, 0)
            .op(7, 1).op(11, 0, 200, 88, 1);
      return s;
   }
}
