import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

// Starts the real MIDlet once per test JVM, headless, with its record stores in memory.
final class Boot {

   static ObrFT start() throws Exception {
      if (ObrFT.instance == null) {
         // The system class loader lets the tests and the MIDlet share ObrFT's statics. The record
         // stores last only as long as this JVM.
         Headless.main(new String[]{"--appclassloader", "system", "--rms", "memory", "--propertiesjad", Boot.class.getResource("/test.jad").getPath(), "ObrFT"});
         // The canvas is shown through the emulator's event queue.
         while(!ObrFT.instance.engine.isShown()) {
            Thread.sleep(10L);
         }
      }

      return ObrFT.instance;
   }

   // Stops the game loop, for tests that step the world themselves.
   static Fortress quietWorld() throws Exception {
      Engine engine = start().engine;
      engine.running = false;
      // The loop sleeps 50 ms a pass, which leaves it time to see running as false before the
      // reset.
      Thread.sleep(150L);
      engine.world.reset();
      return engine.world;
   }

   static int pixel(Image image, int x, int y) {
      int[] rgb = new int[1];
      image.getRGB(rgb, 0, 1, x, y, 1, 1);
      // Drops the alpha byte, so the result compares with plain RGB colours.
      return rgb[0] & 0xFFFFFF;
   }
}
