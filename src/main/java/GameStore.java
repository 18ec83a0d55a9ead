/*
 * Persists progress in two MIDP record stores and holds shared lookup tables, 16.16 fixed-point
 * helpers and a random generator. loadGame must run first: it reads the version and app
 * properties, and creates record 1 in each store when the store is empty. Only when the stored
 * version matches does it restore the byte buffer, the counters, and the world, score and start
 * time. saveGame packs the counters into the buffer and rewrites both records in the same layout.
 * Each instance is a generator whose 48-bit seed is advanced by nextBits, which nextInt builds on.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class GameStore implements GameConstants {

   /**
    * Saved after the version bytes in the data record. Byte 1 selects getDelay's result,
    * resetState clears bytes 5 to 11, and counter i fills bytes 12 + 4i to 15 + 4i, so the 13
    * counters reach byte 63.
    */
   private static byte[] saveBuffer = new byte[]{-1, 20, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   /**
    * Copied to and from saveBuffer only by packCounters and unpackCounters, so changes here reach
    * storage only on the next saveGame.
    */
   static int[] counters = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   /**
    * Null until loadGame fills it. writeStore writes it first, so writeStore fails inside its own
    * catch if it runs before loadGame.
    */
   static byte[] versionBytes = null;
   public static boolean initialized = false;
   /**
    * Base time for elapsedSeconds; it is stored in the game record after the world and the score.
    */
   public static long startTime;
   /**
    * Starting value; it is replaced when a save with a matching version is loaded.
    */
   public static int score = 300;
   public static boolean moreGames = false;
   static long currentTime;
   /**
    * Both setSeed and nextBits mask the seed, so only its low 48 bits are ever kept.
    */
   private long seed;
   public static final long[] seedTable = new long[]{313667234042880L, 314740942179841L, 315827518376706L, 316922701351427L, 318000721298692L, 319134558981381L, 320208317646598L};
   public static final int[] costTable = new int[]{44, 104, 22, 38, 54, 104, 22, 89, 37, 15};
   public static final int[] valueTable = new int[]{180, 45, 132, 132, 132, 45, 180, 180, 154, 217};
   public static final int[] sizeTable = new int[]{6, 7, 8, 8, 5, 7, 11, 13, 7, 7};
   public static final int[] gapTable = new int[]{37, 30, 22, 22, 22, 30, 37, 26, 26, 26};
   public static final int[] priceTable = new int[]{44, 105, 80, 80, 64, 105, 59, 51, 22, 16};
   public static final int[] rateTable = new int[]{180, 45, 108, 108, 132, 45, 180, 154, 154, 217};
   public static final byte[] flagTable = new byte[]{1, 0, 1, 1, 1, 1, 1, 1, 1, 1};
   public static final byte[] zeroTable = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   public static final int[] xOffsets = new int[]{0, 22, 60, 22, 15, 76};
   public static final int[] yOffsets = new int[]{0, 0, 80, 45, 0, 132};
   public static final int[] lengthTable = new int[]{15, 104, 71, 82, 7, 15};
   public static final int[] speedTable = new int[]{244, 45, 8, 35, 215, 22};
   public static final int[] frameTable = new int[]{89, 98, 107};
   public static final int[] delayTable = new int[]{206, 206, 206};
   public static final int[] animTable = new int[]{1, 1, 93, 187, 145, 24, 17, 57, -1, 2, 107, 106, 0, 56, 147};
   public static final int[] blockTable = new int[]{0, 132, 1, 0, 2, 0, 126, 25, -1, 91, 5, 92, 47, 98, 65};
   public static final int[] codeTable = new int[]{14, 10, 13, 29, 42, 32, 39, 49, -1, 54, 38, 41, 56, 50, 98};
   public static final int[] dataTable = new int[]{45, 34, 23, 64, 62, 45, 41, 71, -1, 34, 82, 75, 43, 69, 102};
   public static final int[] hueTable = new int[]{81, 81, 102, 60, 60};
   public static final int[] tintTable = new int[]{98, 88, 88, 98, 88};
   public static final int[] cueTable = new int[]{29, 104, 104, 56, 83, 110};
   public static final int[] shadeTable = new int[]{217, 156, 132, 217, 217, 217};
   public static final int[] mixTable = new int[]{27, 27, 27, 27, 27, 27};
   public static final int[] bumpTable = new int[]{24, 24, 24, 24, 24, 24};
   public static final int[] rowOffsets = new int[]{0, 19, 47, 77};
   public static final int[] columnOffsets = new int[]{0, 13, 26, 40, 57, 78};
   // Each entry packs two 16-bit values as (high << 16) | low.
   public static final int[] packedRanges = new int[]{65536, 196610, 327684, 458758, 589832, 720906, 851980, 983054, 1114128, 1245202, 1376276,
                1507350, 1638424, 1769498, 1900572, 2031646, 2162720, 2293794, 2424868, 2555942, 2687016, 2818090,
                2949164, 3080238, 3211312, 3342386, 3473460, 3604534, 3735608, 3866682, 3997756, 4128830, 4259904,
                4390978, 5701718, 4522052, 4653126, 4718662, 4784198, 4849734, 4915270, 4980806, 5046342, 5177422,
                5308496, 5439570, 5570644, 10027160, 10092696, 10158232, 10289308, 10420382, 10551456, 10682530,
                10813604};
   /**
    * Fish.getCapacity and getValue index these per-entry tables by stats[1], choosing among them
    * by age band and by whether the fish is active.
    */
   static final int[] levelCapacity = new int[]{100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100};
   static final int[] richCapacity = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   static final int[] poorCapacity = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   static final int[] bonusValues = new int[]{411, 411, 411, 411, 411, 411, 411, 380, 411, 380, 429, 380, 380, 429, 429, 411, 380, 380, 380, 411, 429};
   static final int[] sizeLevels = new int[]{18, 18, 18, 18, 18, 18, 18, 31, 18, 31, 30, 31, 31, 30, 30, 18, 31, 31, 31, 18, 30};
   static final int[] tierCounts = new int[]{100, 100, 100};
   static final int[] slotOffsets = new int[]{340, 351, 362};
   /**
    * Row 0 is empty; Fish reads only rows 1 and 2, indexed by stats[1].
    */
   static final byte[][] frameWidths = new byte[][]{new byte[0], {11, 13, 10, 12, 13, 13, 11, 18, 14, 12, 21, 23, 15, 15, 17, 14, 13, 13, 13, 9, 16}, {15, 14, 10, 17, 17, 20, 17, 25, 19, 16, 23, 30, 24, 19, 18, 16, 20, 17, 13, 11, 19}};
   static final short[][] frameOffsets = new short[][]{new short[0], {0, 11, 24, 34, 46, 59, 72, 83, 101, 115, 127, 148, 171, 186, 201, 218, 232, 245, 258, 271, 280}, {0, 15, 29, 39, 56, 73, 93, 110, 135, 154, 170, 193, 223, 247, 266, 284, 300, 320, 337, 350, 361}};
   static final short[] frameStarts = new short[]{0, 27, 51, 75, 103, 128, 152, 176, 200, 225, 248, 270, 307, 331, 358, 391, 417, 438, 466, 0, 493};
   static final short[] frameLengths = new short[]{27, 24, 24, 28, 25, 24, 24, 24, 25, 23, 22, 37, 24, 27, 33, 26, 21, 28, 27, 0, 39};
   static final short[] frameFlags = new short[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   public static final int[] iconX = new int[]{62, 97, 24, 24, 95, 78, 78, 38, 76, 101, 24, 3, 83, 79, 38, 58, 58, 38, 77, 66, 99, 58, 24, 91, 24, -1, 45};
   public static final int[] iconY = new int[]{0, 47, 48, 72, 23, 72, 90, 92, 0, 71, 96, 108, 24, 48, 48, 70, 94, 71, 108, 24, 95, 48, 24, 0, 0, -1, 24};
   public static final int[] iconWidths = new int[]{14, 14, 14, 14, 16, 18, 18, 18, 15, 10, 12, 21, 12, 18, 18, 20, 18, 20, 21, 17, 14, 21, 21, 21, 38, -1, 21};
   public static final int[] iconHeights = new int[]{24, 24, 24, 24, 24, 18, 18, 18, 24, 24, 24, 13, 24, 24, 23, 24, 23, 21, 15, 24, 24, 22, 24, 23, 24, -1, 24};
   public static final int[] animHeights = new int[]{19, 28, 30, 21};
   static final byte[] fishSizes = new byte[]{11, 12, 15, 11, 10, 11, 12, 8, 11, 13, 11, 4, 8, 10, 11, 12, 13, 13, 14, 14, 12};
   public static final int[] animWidths = new int[]{13, 13, 14, 17, 21, 31};
   public static final int[] fishSpeeds = new int[]{0, 240, 0, -1, 100, 60, 81, 120, -1, 42, 51, 56, 180, 185, 165};
   public static final int[] fishTimes = new int[]{280, 280, 120, -1, 271, 271, 271, 286, -1, 290, 290, 290, 290, 290, 290};
   public static final boolean[] fishFlags = new boolean[]{true, false, true, false, true, true, true, true, false, false, false, false, true, true, true};
   public static final int[] angleSteps = new int[]{30, 90, 150, 210, 30, 90, 150, 210, 30, 90, 150, 210, 30, 90, 150, 210, 30, 210};
   public static final int[] angleRanges = new int[]{25, 25, 25, 25, 75, 75, 75, 75, 126, 126, 126, 126, 177, 177, 177, 177, 227, 227};
   public static final int[] segmentStarts = new int[]{0, 27, 49, 74, 97, 118};
   public static final int[] segmentZeros = new int[]{0, 0, 0, 0, 0, 0};
   public static final int[] segmentLengths = new int[]{27, 22, 25, 23, 21, 18};
   public static final int[] padTable = new int[]{0, 0, 0, 0};
   public static final int[] bandStarts = new int[]{27, 0, 54, 81};
   public static final int[] bandSizes = new int[]{24, 24, 24, 24};
   public static final int[] bandSteps = new int[]{27, 27, 27, 27};

   /**
    * All generator state comes from the seed, so equal initial seeds produce equal sequences.
    */
   public GameStore(long initialSeed) {
      this.setSeed(initialSeed);
   }

   public static byte[] loadGame() {
      // Any non-null More-Games property sets the flag, whatever its value.
      if (ObrFT.instance.getAppProperty("More-Games") != null) {
         moreGames = true;
      }

      // A one-byte placeholder that becomes record 1 of a new game store and is what loadGame
      // returns when nothing is loaded.
      byte[] gameData = new byte[]{0};
      versionBytes = Images.toBytes(ObrFT.instance.getAppProperty("MIDlet-Version"));
      byte[] storedVersion = new byte[versionBytes.length];
      boolean versionChanged = false;

      try {
         RecordStore dataStore = RecordStore.openRecordStore("ObrFishTycoonDat", true);
         // An empty store gets a record of the current version and the default buffer through
         // addRecord; saveGame later overwrites it with setRecord(1).
         if (dataStore.getNumRecords() == 0) {
            writeStore(dataStore, false);
         } else {
            byte[] record = dataStore.getRecord(1);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
            DataInputStream dataStream = new DataInputStream(byteStream);
            dataStream.read(storedVersion);
            // The stored version is read at the current version's length and compared as text. On
            // a match the rest of the record fills saveBuffer and the counters are rebuilt; on a
            // mismatch the defaults stay and the game record is not read.
            if (Images.toText(storedVersion).equals(Images.toText(versionBytes))) {
               dataStream.read(saveBuffer);
               unpackCounters();
            } else {
               versionChanged = true;
            }
         }

         dataStore.closeRecordStore();

         RecordStore gameStore = RecordStore.openRecordStore("ObrFishTycoonGame", true);
         // A new store receives the placeholder, so record 1 exists for saveGame's setRecord. An
         // existing record is parsed only if the version matched.
         if (gameStore.getNumRecords() == 0) {
            gameStore.addRecord(gameData, 0, gameData.length);
         } else if (!versionChanged) {
            gameData = gameStore.getRecord(1);
            readState(gameData);
         }

         gameStore.closeRecordStore();
      } catch (Exception e) {
      }

      // Returns either the placeholder or the raw stored game record. Any storage or parse failure
      // above is swallowed, leaving whatever state had been reached.
      return gameData;
   }

   public static void saveGame() {
      try {
         RecordStore dataStore = RecordStore.openRecordStore("ObrFishTycoonDat", true);
         // Counters must be packed before the data record is rewritten so that the record carries
         // their current values.
         packCounters();
         // Overwrites record 1 created by loadGame. If that record is missing, setRecord throws
         // and the outer catch skips the game record as well.
         writeStore(dataStore, true);
         dataStore.closeRecordStore();
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         DataOutputStream dataStream = new DataOutputStream(byteStream);

         try {
            // Writes the world, the score and the start time in the order readState reads them
            // back.
            ObrFT.instance.engine.world.save(dataStream);
            dataStream.writeInt(score);
            dataStream.writeLong(startTime);
            byte[] gameData = byteStream.toByteArray();
            byteStream.close();
            dataStream.close();
            RecordStore gameStore = RecordStore.openRecordStore("ObrFishTycoonGame", true);
            gameStore.setRecord(1, gameData, 0, gameData.length);
            gameStore.closeRecordStore();
         } catch (Exception ignored) {
         }
      } catch (Exception e) {
      }
   }

   /**
    * Builds a record of versionBytes followed by saveBuffer. With replace false it is appended,
    * which in an empty store makes it record 1; with replace true it overwrites record 1.
    */
   private static void writeStore(RecordStore store, boolean replace) {
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream dataStream = new DataOutputStream(byteStream);

      try {
         dataStream.write(versionBytes);
         dataStream.write(saveBuffer);
         byte[] record = byteStream.toByteArray();
         if (!replace) {
            store.addRecord(record, 0, record.length);
         } else {
            store.setRecord(1, record, 0, record.length);
         }

         byteStream.close();
         dataStream.close();
      } catch (Exception e) {
      }

   }

   public static int getSaveByte(int index) {
      // Returns the signed byte, so stored values above 127 come back negative.
      return saveBuffer[index];
   }

   public static void setSaveByte(int value, int index) {
      // Keeps only the low 8 bits, so 200 is stored as -56.
      saveBuffer[index] = (byte)value;
   }

   private static void readState(byte[] data) {
      DataInputStream dataStream = null;
      ByteArrayInputStream byteStream = null;

      try {
         if (data != null) {
            byteStream = new ByteArrayInputStream(data);
            dataStream = new DataInputStream(byteStream);
            // Reads in the order saveGame writes: world, then an int score, then a long start
            // time. A record too short for these reads throws, and the exception is ignored.
            ObrFT.instance.engine.world.load(dataStream);
            score = dataStream.readInt();
            startTime = dataStream.readLong();
         }

         if (byteStream != null) {
            byteStream.close();
         }

         if (dataStream != null) {
            dataStream.close();
         }
      } catch (Exception e) {
      }

   }

   public static long elapsedSeconds() {
      currentTime = System.currentTimeMillis();
      // If the clock is behind startTime, startTime moves to now so the result is never negative.
      // For example, startTime 1000 and now 6500 give 5 seconds.
      if (currentTime < startTime) {
         startTime = currentTime;
      }

      return (currentTime - startTime) / 1000L;
   }

   // Stores each non-negative counter little-endian in the save buffer.
   private static void packCounters() {
      // Counter i is written at 8 + i + offset with offset 4 + 3i, which is byte 12 + 4i, so
      // counter 1 fills bytes 16 to 19.
      int offset = 4;

      for(int index = 0; index < counters.length; ++index) {
         int value = counters[index];
         // A negative counter is not written, so its four bytes keep their previous contents.
         if (value >= 0) {
            saveBuffer[8 + index + offset] = (byte)(value & 255);
            saveBuffer[8 + index + 1 + offset] = (byte)(value >> 8 & 255);
            saveBuffer[8 + index + 2 + offset] = (byte)(value >> 16 & 255);
            saveBuffer[8 + index + 3 + offset] = (byte)(value >> 24 & 255);
         }

         offset += 3;
      }

   }

   private static void unpackCounters() {
      int offset = 4;

      for(int index = 0; index < counters.length; ++index) {
         // Reads the same little-endian layout packCounters writes, with each byte masked to avoid
         // sign extension.
         counters[index] = (saveBuffer[8 + index + offset] & 255) | (saveBuffer[8 + index + 1 + offset] & 255) << 8 | (saveBuffer[8 + index + 2 + offset] & 255) << 16 | (saveBuffer[8 + index + 3 + offset] & 255) << 24;
         offset += 3;
      }

   }

   public static int getDelay() {
      // Save byte 1 starts at 20 in the default buffer, which gives the default of 10.
      switch(getSaveByte(1)) {
      case 19:
         return 15;
      case 21:
         return 5;
      case 22:
         return 10000;
      default:
         return 10;
      }
   }

   public static void resetState() {
      int index;
      for(index = 0; index < 7; ++index) {
         setSaveByte(0, 5 + index);
      }

      // Only the in-memory counters are zeroed; their bytes in saveBuffer change on the next
      // packCounters.
      for(index = 0; index < counters.length; ++index) {
         counters[index] = 0;
      }

   }

   // 16.16 fixed-point multiplication.
   public static int fixedMultiply(int left, int right) {
      // The product is formed in 64 bits before the shift, so 1.5 (98304) times 2.0 (131072) gives
      // 196608, which is 3.0.
      return (int)((long)left * right >> 16);
   }

   // 16.16 fixed-point division.
   public static int fixedDivide(int dividend, int divisor) {
      // Shifting the dividend up 32 and the quotient down 16 keeps 16 fractional bits, so 196608 /
      // 131072 gives 98304, that is 3.0 / 2.0 = 1.5. A zero divisor throws ArithmeticException.
      return (int)(((long)dividend << 32) / divisor >> 16);
   }

   // 48-bit linear congruential generator.
   private void setSeed(long newSeed) {
      // Scrambles the seed with the multiplier and masks it to 48 bits, the same seeding
      // java.util.Random uses.
      this.seed = (newSeed ^ 25214903917L) & 281474976710655L;
   }

   public final int nextBits(int bits) {
      // Computes seed * 25214903917 + 11 modulo 2^48 and returns the top bits requested, so
      // nextBits(16) yields 0..65535.
      this.seed = this.seed * 25214903917L + 11L & 281474976710655L;
      return (int)(this.seed >>> 48 - bits);
   }

   public final int nextInt(int bound) {
      int bits;
      // A power-of-two bound scales a 31-bit draw and keeps its top bits, so nextInt(2) returns
      // the top bit as 0 or 1.
      if ((bound & -bound) == bound) {
         return (int)((long)bound * this.nextBits(31) >> 31);
      } else {
         int result;
         // For other bounds, a draw is rejected when bits - result + bound - 1 overflows to
         // negative, which happens only in the final partial block of size bound. This keeps small
         // results from being favoured, so nextInt(190) returns 0..189 uniformly.
         do {
            bits = this.nextBits(31);
            result = bits % bound;
         } while(bits - result + (bound - 1) < 0);

         return result;
      }
   }
}
