/*
 * Checks GameStore on the booted game: saving and loading through the in-memory record stores, the
 * delay chosen by save byte 1, the clock, the 16.16 fixed-point helpers and the seeded random
 * numbers. Most of this state is static, so each test sets the values it reads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

// Saving and loading through the started game, settings, clock and arithmetic.
public class GameStoreTest {

   @Test
   public void exitSavesAndTheNextLoadRestores() throws Exception {
      ObrFT game = Boot.start();
      Fortress world = game.engine.world;
      world.reset();
      world.startBuild(12);
      GameStore.score = 1234;
      // commandAction runs destroyApp, which stops the loop and saves; wiping world and score
      // afterwards leaves only loadGame to bring them back.
      game.commandAction(null, game.engine);
      world.reset();
      GameStore.score = 0;
      GameStore.loadGame();
      assertTrue(world.isBuilt(12));
      assertEquals(1234, GameStore.score);
   }

   @Test
   public void anotherStoredVersionLeavesTheDefaults() throws Exception {
      Boot.start();
      GameStore.setSaveByte(21, 1);
      GameStore.score = 555;
      GameStore.saveGame();
      RecordStore store = RecordStore.openRecordStore("ObrFishTycoonDat", false);
      byte[] record = store.getRecord(1);
      // Changing the first byte of record 1 makes the stored version differ, so loadGame keeps the
      // values set after the save: delay 10 and score 1.
      record[0] = '9';
      store.setRecord(1, record, 0, record.length);
      GameStore.setSaveByte(20, 1);
      GameStore.score = 1;
      GameStore.loadGame();
      assertEquals(10, GameStore.getDelay());
      assertEquals(1, GameStore.score);
   }

   @Test
   public void countersSurviveASave() throws Exception {
      Boot.start();
      GameStore.counters[0] = 0x01020304;
      GameStore.counters[12] = 77;
      GameStore.saveGame();
      // Little-endian, counter i at 12 + 4 * i.
      assertEquals(4, GameStore.getSaveByte(12));
      assertEquals(1, GameStore.getSaveByte(15));
      // Counter 12 sits at 12 + 4 * 12 = 60.
      assertEquals(77, GameStore.getSaveByte(60));
      // A negative counter keeps the stored bytes.
      GameStore.counters[12] = -1;
      GameStore.saveGame();
      assertEquals(77, GameStore.getSaveByte(60));
      GameStore.counters[0] = 0;
      GameStore.loadGame();
      assertEquals(0x01020304, GameStore.counters[0]);
      assertEquals(77, GameStore.counters[12]);
   }

   @Test
   public void settingsPickTheDelayAndResetClearsTheirBytes() throws Exception {
      Boot.start();
      // Each value written into save byte 1 picks the delay at the same index; writing 20 last
      // leaves the default of 10.
      int[] bytes = {19, 21, 22, 20};
      int[] delays = {15, 5, 10000, 10};
      for(int index = 0; index < 4; ++index) {
         GameStore.setSaveByte(bytes[index], 1);
         assertEquals(delays[index], GameStore.getDelay());
      }

      // setSaveByte takes the value first and the index second, so resetState clears index 7 but
      // keeps index 12.
      GameStore.setSaveByte(9, 7);
      GameStore.setSaveByte(42, 12);
      GameStore.counters[3] = 9;
      GameStore.resetState();
      assertEquals(0, GameStore.getSaveByte(7));
      assertEquals(42, GameStore.getSaveByte(12));
      assertEquals(0, GameStore.counters[3]);
   }

   @Test
   public void clockCountsWholeSecondsAndNeverGoesBack() throws Exception {
      Boot.start();
      // 5.5 seconds truncate to 5; a start time in the future reads as 0 and is pulled back to no
      // later than now.
      GameStore.startTime = System.currentTimeMillis() - 5500L;
      assertEquals(5L, GameStore.elapsedSeconds());
      GameStore.startTime = System.currentTimeMillis() + 60000L;
      assertEquals(0L, GameStore.elapsedSeconds());
      assertTrue(GameStore.startTime <= System.currentTimeMillis());
   }

   /**
    * Only the last line's zero divisor may throw. In 16.16, 131072 and 98304 are 2.0 and 1.5, and
    * their product 196608 is 3.0.
    */
   @Test(expected = ArithmeticException.class)
   public void fixedPointArithmetic() {
      assertEquals(196608, GameStore.fixedMultiply(131072, 98304));
      assertEquals(-196608, GameStore.fixedMultiply(-131072, 98304));
      assertEquals(98304, GameStore.fixedDivide(196608, 131072));
      GameStore.fixedDivide(65536, 0);
   }

   @Test
   public void seededNumbersMatchJavaRandom() {
      GameStore store = new GameStore(42L);
      Random random = new Random(42L);
      // Each call advances both generators, so the calls must match in order and bound;
      // nextBits(16) equals the top 16 bits of a full nextInt.
      assertEquals(random.nextInt(100), store.nextInt(100));
      assertEquals(random.nextInt(64), store.nextInt(64));
      assertEquals(random.nextInt() >>> 16, store.nextBits(16));
   }
}
