/*
 * Tests Fish on the booted game. spawned builds each fish from the shared Hud GameStore with fixed
 * parent values and an age. Each test then checks stats, state predicates, clamping setters, body
 * measurements, a save round trip or the sprite bytes against literal expectations. All tests
 * share one MIDlet, so static state such as Images.altLayerOrder must be put back before a test
 * ends.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

// Fish made with the started game's random numbers and images.
public class FishTest {

   // Species (4 + 8) / 2 = 6 and pattern (6 + 10) / 2 = 8.
   static Fish spawned(int age) throws Exception {
      Fish fish = new Fish(Boot.start().engine.hud.store);
      // The four parent values come first and the age last; getCounter below finds them again at
      // bit offsets 0, 8, 16 and 24, in this order.
      fish.spawn(4, 6, 8, 10, age);
      return fish;
   }

   @Test
   public void spawnAveragesTheParentsAndKeepsThem() throws Exception {
      Fish fish = spawned(2);
      assertEquals(6, fish.getStat(1));
      assertEquals(8, fish.getStat(2));
      assertEquals(100, fish.getStat(6));
      assertEquals(90, fish.getStat(7));
      assertEquals(3, fish.getStat(4));
      // Compared within one second because the clock counts whole seconds and spawn may fall on
      // either side of a tick.
      assertTrue(Math.abs(GameStore.elapsedSeconds() - fish.lastFeedTime) <= 1L);
      assertEquals(4, fish.getCounter(0));
      assertEquals(6, fish.getCounter(8));
      assertEquals(8, fish.getCounter(16));
      assertEquals(10, fish.getCounter(24));
   }

   @Test
   public void stateRulesFollowAgeHealthGrowthAndCondition() throws Exception {
      assertFalse(new Fish(Boot.start().engine.hud.store).isActive());
      Fish fish = spawned(25);
      assertTrue(fish.isActive() && fish.isAdult());
      assertFalse(fish.canEat() || fish.isSick() || fish.canGrow());
      fish.setStat(4, 0);
      assertTrue(fish.canGrow());
      fish.setStat(3, 5);
      assertTrue(fish.canEat());
      fish.setStat(4, 2);
      // Stat 4 at 2 marks the fish sick, and sickness blocks eating even though stat 3 is still 5.
      assertTrue(fish.isSick());
      assertFalse(fish.canEat());
      fish.setStat(6, 0);
      // With stat 6 at zero the fish is no longer active, and it is then not reported sick either.
      assertFalse(fish.isActive() || fish.isSick());
   }

   @Test
   public void setStatClampsHealthAndMoodOnly() throws Exception {
      Fish fish = spawned(2);
      // Only stats 6 and 7 are clamped to 0 to 100; stat 3 keeps 150.
      fish.setStat(6, 150);
      fish.setStat(7, -4);
      fish.setStat(3, 150);
      assertEquals(100, fish.getStat(6));
      assertEquals(0, fish.getStat(7));
      assertEquals(150, fish.getStat(3));
      // The first argument is the row: 25 clamps to 20 and -3 to 0, the last and first of Grid's
      // 21 cells.
      fish.setCell(25, -3);
      assertEquals(20, fish.getCellY());
      assertEquals(0, fish.getCellX());
      fish.setCell(5, 9);
      assertEquals(5, fish.getCellY());
      assertEquals(9, fish.getCellX());
   }

   @Test
   public void sizesAndValuesFollowTheStage() throws Exception {
      Fish fish = spawned(0);
      assertArrayEquals(new int[]{8, 8, 21, 296, 100, 0}, measure(fish));
      fish.setStat(0, 10);
      assertArrayEquals(new int[]{11, 11, 35, 72, 100, 0}, measure(fish));
      fish.setStat(0, 25);
      // At age 25 the fish is adult: capacity falls to 0 and size becomes 12.
      assertArrayEquals(new int[]{39, 17, 50, 93, 0, 12}, measure(fish));
      fish.setStat(6, 0);
      assertArrayEquals(new int[]{18, 18, 50, 411, 0, 0}, measure(fish));
      fish.setStat(0, 10);
      // Back at age 10 with stat 6 still zero, the row differs from the earlier one at age 10, so
      // the measurements depend on stat 6 as well as age.
      assertArrayEquals(new int[]{14, 14, 32, 326, 102, 0}, measure(fish));
   }

   /**
    * The fixed order the expected rows use: width, depth, height, value, capacity, size.
    */
   static int[] measure(Fish fish) {
      return new int[]{fish.getBodyWidth(), fish.getBodyDepth(), fish.getBodyHeight(), fish.getValue(), fish.getCapacity(), fish.getFishSize()};
   }

   @Test
   public void stateRoundTripsAndPlacesTheFishAtRandom() throws Exception {
      Fish fish = spawned(12);
      fish.setStat(3, 7);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      fish.writeState(new DataOutputStream(bytes));
      Fish copy = new Fish(Boot.start().engine.hud.store);
      boolean left = false;
      boolean right = false;
      // readState picks a fresh position and speed on each read, so forty reads of the same bytes
      // sample both directions; x stays under 190 and y within 0 to 213 pixels.
      for(int count = 0; count < 40; ++count) {
         copy.readState(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
         assertTrue((copy.posX >> 16) < 190 && (copy.posY >> 16) < 214 && copy.posY >= 0);
         // The speed jitter is centred on zero, as for a spawned fish.
         assertTrue(Math.abs(copy.speedX) <= 20000 + 32767);
         left |= copy.dir < 0;
         right |= copy.dir > 0;
      }

      // Only stats and lastFeedTime must survive the round trip; the position is drawn anew.
      assertArrayEquals(fish.stats, copy.stats);
      assertEquals(fish.lastFeedTime, copy.lastFeedTime);
      // Both directions occur.
      assertTrue(left && right);
   }

   @Test
   public void spriteIsTheYoungDataOrTheRecoloredLayerThenTheOther() throws Exception {
      Images images = Boot.start().images;
      // A fish of age 10 uses data 292 as its sprite, unchanged.
      assertArrayEquals(images.loadData(292), spawned(10).getSprite((byte)0));
      byte[] pattern = images.loadData(80);
      byte[] body = images.loadData(57);
      Fish fish = spawned(25);
      checkLayers(fish.getSprite((byte)0), pattern, body);
      Images.altLayerOrder = true;
      checkLayers(fish.getSprite((byte)0), body, pattern);
      // Put back because the flag is static and every later test in the JVM would see it.
      Images.altLayerOrder = false;
   }

   // The first layer recolored but still a PNG, then the second unchanged.
   static void checkLayers(byte[] sprite, byte[] first, byte[] second) {
      // With palette 0, recolor XORs colour bytes with 0 | 128, which is the change checked at
      // offset 41; decoding the head afterwards shows its PLTE CRC was rewritten.
      assertEquals(first.length + second.length, sprite.length);
      byte[] head = new byte[first.length];
      byte[] tail = new byte[second.length];
      System.arraycopy(sprite, 0, head, 0, head.length);
      System.arraycopy(sprite, head.length, tail, 0, tail.length);
      assertArrayEquals(second, tail);
      // The palette's first colour byte follows the signature, IHDR and PLTE's length and type.
      assertEquals((byte)(first[41] ^ 128), head[41]);
      Image.createImage(head, 0, head.length);
   }
}
