/*
 * Drives the booted game's Fortress with its loop stopped; Boot.quietWorld also resets the world,
 * so each test starts clean and calls update by hand. Progress entries are set to 99 so that the
 * next update finishes an upgrade. Levels, kinds, slots, the Hud message and an offscreen render
 * of the bar are then checked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

// Upgrades, builds, slots and saves on the started game's world, its loop stopped.
public class FortressTest {

   /**
    * Writes 20 back into save byte 1, the setting for delay 10, since save bytes are static and
    * some tests change the rate.
    */
   @After
   public void defaultRate() {
      GameStore.setSaveByte(20, 1);
   }

   @Test
   public void finishedUpgradeRaisesTheLevelTellsTheHudAndGrowsTheGrid() throws Exception {
      Fortress world = Boot.quietWorld();
      // Read first because earlier tests may already have grown the cells from their start of 70.
      int cell = Grid.cells[4][7];
      // Progress index 0 serves item 8 here, while the tests below use index 1 for item 17 and
      // index 2 for item 26.
      world.startBuild(8);
      world.progress[0] = 99;
      world.update();
      assertEquals(2, world.getLevel(8));
      assertEquals("45", ObrFT.instance.engine.hud.message);
      // Level 2 adds a seventh.
      assertEquals(cell + cell / 7, Grid.cells[4][7]);
      world.startBuild(26);
      world.progress[2] = 99;
      world.update();
      assertEquals("43", ObrFT.instance.engine.hud.message);
      assertEquals(cell + cell / 7, Grid.cells[4][7]);
   }

   @Test
   public void upgradeStepsByTheRate() throws Exception {
      Fortress world = Boot.quietWorld();
      // startBuild banks 61 steps of time, worth 2 points at any rate but 10000.
      GameStore.setSaveByte(21, 1);
      // Starting a build leaves progress at 1, so the two banked points make 3 at delay 5, while
      // at delay 10000 item 26 stays at 1.
      world.startBuild(17);
      world.update();
      assertEquals(3, world.getProgress(17));
      GameStore.setSaveByte(22, 1);
      world.startBuild(26);
      world.update();
      assertEquals(1, world.getProgress(26));
   }

   @Test
   public void buildsTakeTheirKindFromTheTrioAndKeepTheirLevel() throws Exception {
      Fortress world = Boot.quietWorld();
      // The first of items 18 to 20 built takes kind 0 and blocks item 18. Later ones take kinds 2
      // and then 1, which lifts that block and blocks item 21, and building item 24 blocks item 18
      // again.
      world.startBuild(18);
      assertEquals(0, world.getKind(18));
      assertTrue(world.isBlocked(18));
      world.startBuild(19);
      assertEquals(2, world.getKind(19));
      world.startBuild(20);
      assertEquals(1, world.getKind(20));
      assertFalse(world.isBlocked(18));
      assertTrue(world.isBlocked(21));
      world.startBuild(5);
      assertEquals(3, world.getKind(5));
      world.startBuild(24);
      assertTrue(world.isBlocked(18));
      world.startBuild(12);
      // Building item 12 creates the gauge at a y of 37 pixels or more.
      assertNotNull(world.gauge);
      assertTrue((world.gauge.posY >> 16) >= 37);
      assertEquals(-1, world.getKind(7));
   }

   @Test
   public void finishDropsTheLevelNeverBelowOneAndClearsOtherItems() throws Exception {
      Fortress world = Boot.quietWorld();
      world.startBuild(17);
      world.progress[1] = 99;
      world.update();
      // Building an item again keeps its level and restarts its progress at 1.
      world.startBuild(17);
      assertEquals(2, world.getLevel(17));
      assertEquals(1, world.getProgress(17));
      // finish lowers the level by one, never below 1, and sets progress to 100; for item 5 it
      // removes the build.
      world.finish(17);
      assertEquals(1, world.getLevel(17));
      assertEquals(100, world.getProgress(17));
      world.finish(17);
      assertEquals(1, world.getLevel(17));
      world.startBuild(5);
      world.finish(5);
      assertFalse(world.isBuilt(5));
   }

   @Test
   public void slotsCountTheirUses() throws Exception {
      Fortress world = Boot.quietWorld();
      assertEquals(1, Fortress.groupOf(0));
      assertEquals(2, Fortress.groupOf(4));
      assertEquals(3, Fortress.groupOf(50));
      assertEquals(0, Fortress.groupOf(27));
      assertEquals(-1, Fortress.groupOf(9));
      // assign gives slot 2 uses that last through two selects; the third select locks it, while
      // its type stays until clear.
      world.assign(2);
      world.select(2);
      world.select(2);
      assertTrue(world.isUnlocked(2));
      world.select(2);
      assertFalse(world.isUnlocked(2));
      assertEquals(2, world.getSlotType(2));
      world.clear(2);
      assertEquals(0, world.getSlotType(2));
      assertEquals(-1, world.getSlotType(9));
      // Spot 0 never spends its use.
      world.select(0);
      assertTrue(world.isUnlocked(26));
   }

   @Test
   public void barDrawsTheIconsOfUsableSlots() throws Exception {
      Boot.quietWorld().assign(1);
      Image image = Image.createImage(240, 320);
      // Drawn at y 100 into a fresh mutable image, which MIDP fills white, so the white probe
      // between the icons is the empty spot 2.
      Fortress.renderBar(image.getGraphics(), 100);
      // Item 1 in spot 1, item 50 in spot 3, the bar graphic beside them.
      assertEquals(0xF0DC3C, Boot.pixel(image, 174, 112));
      assertEquals(0xF0DC3C, Boot.pixel(image, 226, 112));
      assertEquals(0xFFFFFF, Boot.pixel(image, 200, 112));
      assertEquals(0xA0A0AA, Boot.pixel(image, 148, 110));
   }

   @Test
   public void saveAndLoadRoundTripTheWorld() throws Exception {
      Fortress world = Boot.quietWorld();
      world.startBuild(12);
      world.startBuild(19);
      world.assign(1);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      world.save(new DataOutputStream(bytes));
      world.reset();
      world.gauge = null;
      // load must rebuild the gauge from the saved build of item 12, since the gauge was set to
      // null.
      world.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
      assertTrue(world.isBuilt(12));
      assertNotNull(world.gauge);
      assertEquals(0, world.getKind(19));
      assertEquals(1, world.getSlotType(1));
      assertTrue(world.isUnlocked(1));
   }
}
