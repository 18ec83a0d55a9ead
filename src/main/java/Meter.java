/**
 * Something that sits in the tank at a 16.16 fixed-point position with a size and a speed.
 */
public class Meter {

   public GameStore random;
   /**
    * Fixed point 16.16: the pixel is posX >> 16, so x 100 is stored as 100 << 16 = 6553600.
    */
   public int posX;
   public int posY;
   public int width;
   public int height;
   public int speedX;
   public int speedY;
   // -1 when facing left, 1 when facing right.
   public int dir;

   public Meter(GameStore random) {
      this.random = random;
   }

   public final void setMotion(int x, int y, int width, int height, int speedX, int speedY) {
      this.posX = x;
      this.posY = y;
      this.width = width;
      this.height = height;
      this.speedX = speedX;
      this.speedY = speedY;
      // A speedX of zero faces right.
      this.dir = speedX < 0 ? -1 : 1;
   }
}
