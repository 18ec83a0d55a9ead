import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Images {

   public static boolean altLayerOrder = false;
   public static Sheet animSheet;
   public static Sheet sprites;
   public static Sheet icons;
   public static Sheet bar;

   /**
    * Each new Images loads all four sheets into the static fields and replaces any sheets loaded
    * earlier.
    */
   public Images() {
      animSheet = new Sheet("/anim.png");
      sprites = new Sheet("/sprites.png");
      icons = new Sheet("/icons.png");
      bar = new Sheet("/bar.png");
   }

   // Each data id is a resource named by its number.
   public final byte[] loadData(int id) {
      return read("/" + id);
   }

   // A missing resource is a broken build, so it is thrown unchecked.
   private static byte[] read(String name) {
      try {
         InputStream in = Images.class.getResourceAsStream(name);
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buffer = new byte[1024];
         // Copies up to 1024 bytes at a time until read reports the end.
         for(int count = in.read(buffer); count > 0; count = in.read(buffer)) {
            out.write(buffer, 0, count);
         }

         in.close();
         return out.toByteArray();
      } catch (IOException e) {
         throw new RuntimeException(name);
      }
   }

   /**
    * Returns a copy of the PNG data in which every PLTE colour byte is XORed with the palette
    * byte with its top bit set, so that every palette changes the colours; the chunk's CRC is
    * recomputed so the copy still decodes.
    */
   public final byte[] recolor(byte[] data, byte palette) {
      byte[] copy = new byte[data.length];
      System.arraycopy(data, 0, copy, 0, data.length);
      // Chunks follow the 8-byte signature as length, type, data and CRC.
      for(int pos = 8; pos + 8 <= copy.length; pos += readInt(copy, pos) + 12) {
         int length = readInt(copy, pos);
         if (copy[pos + 4] == 'P' && copy[pos + 5] == 'L' && copy[pos + 6] == 'T' && copy[pos + 7] == 'E') {
            for(int index = pos + 8; index < pos + 8 + length; ++index) {
               // palette | 128 always has its top bit set, so even palette 0 flips each colour
               // byte by 128.
               copy[index] ^= palette | 128;
            }

            // The CRC covers the type and the data: length + 4 bytes, starting at the type.
            int crc = crc(copy, pos + 4, length + 4);
            for(int shift = 0; shift < 4; ++shift) {
               // The CRC is stored big-endian, so shift 0 writes the top byte, crc >> 24.
               copy[pos + 8 + length + shift] = (byte)(crc >> 24 - 8 * shift);
            }
            // Only the first PLTE chunk is changed.
            break;
         }
      }

      return copy;
   }

   private static int readInt(byte[] data, int pos) {
      // Big-endian, as PNG stores lengths. The & 255 stops bytes above 127 from sign-extending.
      return (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
   }

   // The CRC-32 that PNG chunks carry, bit by bit since CLDC has no java.util.zip.
   private static int crc(byte[] data, int offset, int length) {
      // CRC-32 starts from all ones and ends inverted.
      int crc = -1;
      for(int index = offset; index < offset + length; ++index) {
         crc ^= data[index] & 255;
         for(int bit = 0; bit < 8; ++bit) {
            // -(crc & 1) is all ones only when the low bit is set, so the polynomial is XORed in
            // only then.
            crc = crc >>> 1 ^ 0xEDB88320 & -(crc & 1);
         }
      }

      return ~crc;
   }

   // One buffer holding first, then second.
   public static byte[] combine(byte[] first, byte[] second) {
      byte[] result = new byte[first.length + second.length];
      System.arraycopy(first, 0, result, 0, first.length);
      System.arraycopy(second, 0, result, first.length, second.length);
      return result;
   }

   public static byte[] toBytes(String text) {
      // toBytes and toText both use the platform's default encoding.
      return text.getBytes();
   }

   public static String toText(byte[] data) {
      return new String(data);
   }

   public static final class Sheet {

      private Image image;

      Sheet(String name) {
         byte[] data = read(name);
         this.image = Image.createImage(data, 0, data.length);
      }

      // Draws the region at srcX, srcY of the sheet, width by height, with its top left at x, y.
      public final void draw(Graphics g, int srcX, int srcY, int x, int y, int width, int height) {
         g.drawRegion(this.image, srcX, srcY, width, height, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
      }
   }
}
