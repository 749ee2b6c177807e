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
   static final String OUT = "src/main/resources";
   static final String SRC = "src/main/java/unnamed/GameCanvas.java";
   static final String FONT = "/usr/share/fonts/truetype/wqy/wqy-zenhei.ttc";

   public static void main(String[] args) throws Exception {
      String canvas = new String(Files.readAllBytes(Paths.get(SRC)), "UTF-8");
      writeFont("/data/font12.bin", glyphString(canvas, "getTileRow"), 12);
      writeFont("/data/font16.bin", glyphString(canvas, "getSpriteRow"), 16);
      writeUiImages();
      writeHelp();
      writeSounds();
      writeStrings();
   }

   // ---- files -------------------------------------------------------------------------------

   static void write(String path, byte[] data) throws IOException {
      File f = new File(OUT + path);
      f.getParentFile().mkdirs();
      try (FileOutputStream out = new FileOutputStream(f)) {
         out.write(data);
      }
   }

   interface Body {
      void write(DataOutputStream out) throws IOException;
   }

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
         out.writeShort(entries.size());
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
      int at = canvas.indexOf("static short[] " + method);
      Matcher m = Pattern.compile("String targetString = \"((?:\\\\.|[^\"\\\\])*)\"").matcher(canvas);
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
            BufferedImage img = new BufferedImage(16, size, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(font);
            g.setColor(Color.WHITE);
            g.drawString(chars.substring(i, i + 1), 0, g.getFontMetrics().getAscent() - (size > 12 ? 1 : 1));
            for (int r = 0; r < size; ++r) {
               int bits = 0;
               for (int c = 0; c < 16; ++c) {
                  if ((img.getRGB(c, r) & 0xFF) > 127) {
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
         writeDat("/ui/" + ui[0] + ".dat", blank(ui[1], ui[2], 0x404040 + ui[0] * 0x010203));
      }
      // The two strips that hold text: the title-menu labels and the digits of drawImageText.
      writeDat("/ui/61.dat", textStrip(new String[] { "\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f",
            "\u66f4\u591a\u6e38\u620f", "\u58f0\u97f3", "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f" },
            91, 16, 1, 14));
      writeDat("/ui/23.dat", textStrip("0123456789/+".split(""), 6, 9, 12, 9));
      for (int id = 108; id <= 149; ++id) {
         writeDat("/ui/" + id + ".dat", blank(18, 18, 0x707070 + id * 0x020101));
      }
   }

   /** Labels in cells of w x h, cols to a row, drawn white on black in the CJK font. */
   static BufferedImage textStrip(String[] labels, int w, int h, int cols, float size) throws IOException {
      int rows = (labels.length + cols - 1) / cols;
      BufferedImage img = blank(w * cols, h * rows, 0);
      Graphics2D g = img.createGraphics();
      try {
         g.setFont(Font.createFont(Font.TRUETYPE_FONT, new File(FONT)).deriveFont(size));
      } catch (java.awt.FontFormatException e) {
         throw new IOException(e);
      }
      g.setColor(Color.WHITE);
      for (int i = 0; i < labels.length; ++i) {
         int x = i % cols * w + (w - g.getFontMetrics().stringWidth(labels[i])) / 2;
         g.drawString(labels[i], x, i / cols * h + g.getFontMetrics().getAscent() - 1);
      }
      return img;
   }

   static BufferedImage blank(int w, int h, int rgb) {
      BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = img.createGraphics();
      g.setColor(new Color(rgb & 0xFFFFFF));
      g.fillRect(0, 0, w, h);
      return img;
   }

   /** int size, then the PNG without its 8-byte signature. */
   static void writeDat(String path, BufferedImage img) throws IOException {
      write(path, bytes(out -> {
         byte[] png = png(img);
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
         Sequence seq = new Sequence(Sequence.PPQ, 4);
         Track t = seq.createTrack();
         int tick = 0;
         for (int note : tune) {
            t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, note, 90), tick));
            tick += 4;
            t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, note, 0), tick));
         }
         t.add(new MidiEvent(new MetaMessage(0x2F, new byte[0], 0), tick));
         ByteArrayOutputStream b = new ByteArrayOutputStream();
         MidiSystem.write(seq, 0, b);
         entries.add(b.toByteArray());
      }
      write("/data/sound.bin", pack(entries));
   }

   // ---- string table [94]: u16 count, then writeUTF strings ---------------------------------

   static final String[] STRINGS = { "\u63d0\u793a" };

   static void writeStrings() throws IOException {
      write("/data/text.bin", bytes(out -> {
         out.writeShort(STRINGS.length);
         for (String s : STRINGS) {
            out.writeUTF(s);
         }
      }));
   }
}
