/*
 * Checks the live game: startup, the painted tank and key handling. paint is called into an
 * offscreen 240 by 320 image, and single pixels are compared with the water fill and with colours
 * from the sprite and icon sheets. Sleeps let the loop thread tick the world every 50 ms.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

// The started game, with its loop running.
public class GameTest {

   /**
    * The colour the sprite sheet shows at the probed gauge and drop pixels.
    */
   static final int SPRITES = 0x50BE5A;

   @Test
   public void startLoadsTheGameAndShowsTheCanvas() throws Exception {
      ObrFT game = Boot.start();
      assertSame(game.engine, Display.getDisplay(game).getCurrent());
      assertEquals("1.0.0", Images.toText(GameStore.versionBytes));
      assertTrue(Arrays.asList(RecordStore.listRecordStores()).containsAll(Arrays.asList("ObrFishTycoonDat", "ObrFishTycoonGame")));
      assertEquals(50, game.engine.world.getSlotType(50));
   }

   @Test
   public void tankShowsTheGaugeRisingDropsAndTheSlotBar() throws Exception {
      Engine engine = Boot.start().engine;
      engine.world.reset();
      engine.world.startBuild(12);
      engine.world.startBuild(9);
      // Keeps the gauge clear of the drops, which rise at x 3 to 22.
      engine.world.gauge.posX = 100 << 16;
      // The loop ticks the drops up from y 230.
      Thread.sleep(600L);
      Image image = Image.createImage(240, 320);
      engine.paint(image.getGraphics());
      int gaugeX = engine.world.gauge.posX >> 16;
      int gaugeY = engine.world.gauge.posY >> 16;
      // Read after the sleep, since the loop may have moved the gauge.
      assertEquals(SPRITES, Boot.pixel(image, gaugeX + 14, gaugeY + 32));
      boolean drop = false;
      for(int x = 3; x < 22; ++x) {
         for(int y = 38; y < 225; ++y) {
            drop |= Boot.pixel(image, x, y) == SPRITES;
         }
      }

      assertTrue(drop);
      // The bar graphic stands for spot 0, item 50's icon is in spot 3, the cursor is on spot 0.
      assertEquals(0xA0A0AA, Boot.pixel(image, 86, 16));
      assertEquals(0xF0DC3C, Boot.pixel(image, 155, 17));
      // The left edge of the cursor rectangle, at 75 + 0 * 23.
      assertEquals(0xFFFFFF, Boot.pixel(image, 75, 16));
      assertEquals(0x1E5A96, Boot.pixel(image, 30, 1));
   }

   @Test
   public void fireOnSpotThreeSpendsItsUseAndShowsTheItem() throws Exception {
      Engine engine = Boot.start().engine;
      engine.world.reset();
      // Five presses stop at the cap of 3; LEFT then gives 2 and RIGHT gives 3 again.
      for(int press = 0; press < 5; ++press) {
         engine.keyPressed(engine.getKeyCode(Canvas.RIGHT));
      }

      engine.keyPressed(engine.getKeyCode(Canvas.LEFT));
      engine.keyPressed(engine.getKeyCode(Canvas.RIGHT));
      assertEquals(3, engine.hud.cursor);
      // FIRE calls select(3), spending the use of item 50's slot.
      engine.keyPressed(engine.getKeyCode(Canvas.FIRE));
      assertFalse(engine.world.isUnlocked(50));
      // The animation runs 42 ticks, then the Hud shows the item.
      for(int wait = 0; wait < 100 && engine.hud.item != 50; ++wait) {
         Thread.sleep(50L);
      }

      assertEquals(50, engine.hud.item);
      Image image = Image.createImage(240, 320);
      engine.paint(image.getGraphics());
      // The item's icon is drawn to the right of the bar, from x 200, and spot 3 now shows water
      // because its slot is spent.
      assertEquals(0xF0DC3C, Boot.pixel(image, 210, 16));
      assertEquals(0x1E5A96, Boot.pixel(image, 155, 17));
   }
}
