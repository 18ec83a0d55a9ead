import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The game's canvas: the tank with the world in it and the Hud over it, and the loop that runs them.
public final class Engine extends Canvas implements Runnable {

   public Fortress world;
   public Hud hud;
   boolean running = true;

   public Engine(long seed) {
      this.world = new Fortress();
      this.hud = new Hud(new GameStore(seed));
      // The game draws for the whole 240x320 screen.
      this.setFullScreenMode(true);
   }

   /**
    * Ticks and updates the world, then repaints, with a 50 ms sleep each pass, so at most about
    * twenty passes a second. The loop ends after the pass in which running turns false.
    */
   public void run() {
      while(this.running) {
         this.world.tick();
         this.world.update();
         this.repaint();
         try {
            Thread.sleep(50L);
         } catch (InterruptedException e) {
         }
      }
   }

   protected void paint(Graphics g) {
      // The tank's water.
      g.setColor(0x1E5A96);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      this.world.render(g, true);
      // The Hud is drawn last, so it sits over the world.
      this.hud.render(g);
   }

   protected void keyPressed(int keyCode) {
      switch(this.getGameAction(keyCode)) {
      case LEFT:
         if (this.hud.cursor > 0) {
            --this.hud.cursor;
         }
         break;
      case RIGHT:
         // The cursor stays within the four spots 0 to 3.
         if (this.hud.cursor < 3) {
            ++this.hud.cursor;
         }
         break;
      case FIRE:
         // FIRE hands the cursor's spot to the world.
         this.world.select(this.hud.cursor);
      }

      this.repaint();
   }
}
