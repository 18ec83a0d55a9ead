import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class ObrFT extends MIDlet implements CommandListener {

   public static ObrFT instance;
   public Images images;
   public Engine engine;

   protected void startApp() {
      // A resumed MIDlet keeps its game.
      if (this.engine == null) {
         // instance is set before anything is built, so the code reached from here can find the
         // game through it.
         instance = this;
         this.images = new Images();
         // The Hud must exist before loading, since a saved item 12 reaches hud.store.
         this.engine = new Engine(System.currentTimeMillis());
         GameStore.loadGame();
         this.engine.addCommand(new Command("Exit", Command.EXIT, 1));
         this.engine.setCommandListener(this);
         // The loop starts only after loading, so it never ticks a world that has not been loaded.
         new Thread(this.engine).start();
      }

      Display.getDisplay(this).setCurrent(this.engine);
   }

   protected void pauseApp() {
   }

   // Runs on Exit and when the host ends the MIDlet, so the game is saved either way.
   protected void destroyApp(boolean unconditional) {
      // The loop ends after its current pass, and saving does not wait for it.
      this.engine.running = false;
      GameStore.saveGame();
   }

   public void commandAction(Command command, Displayable displayable) {
      this.destroyApp(true);
      // Exit is the only command added, so any command ends the game.
      this.notifyDestroyed();
   }
}
