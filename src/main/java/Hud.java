import javax.microedition.lcdui.Graphics;

public final class Hud {

   public GameStore store;
   // The spot 0-3 of the slot bar that FIRE uses.
   int cursor;
   /**
    * -1 means no item icon is drawn.
    */
   int item = -1;
   String message;

   public Hud(GameStore store) {
      this.store = store;
   }

   // Static because Fortress.update tells it with no Hud at hand.
   public static void showMessage(int id) {
      // Replaces any earlier message with the data resource of this id, read as text.
      ObrFT.instance.engine.hud.message = Images.toText(ObrFT.instance.images.loadData(id));
   }

   public final void showItem(int item) {
      this.item = item;
   }

   public final void render(Graphics g) {
      Fortress.renderSlots(g, -1, -1, true);
      g.setColor(0xFFFFFF);
      // Spots are 23 pixels apart from x 75, so spot 3 is outlined at x 144.
      g.drawRect(75 + this.cursor * 23, 2, 22, 30);
      if (this.item >= 0) {
         // Drawn from the icon tables as in Fortress.renderSlots, right of the slot bar.
         int type = this.item == 50 ? 5 : this.item;
         // Centred in a 22 by 30 box at x 200. An icon 10 wide lands at x 200 + (12 >> 1) = 206.
         Images.icons.draw(g, GameStore.iconX[type], GameStore.iconY[type], 200 + (22 - GameStore.iconWidths[type] >> 1), 2 + (30 - GameStore.iconHeights[type] >> 1), GameStore.iconWidths[type], GameStore.iconHeights[type]);
      }

      if (this.message != null) {
         g.drawString(this.message, 120, 316, Graphics.BOTTOM | Graphics.HCENTER);
      }
   }
}
