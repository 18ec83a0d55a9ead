public interface GameConstants {

   /**
    * The sprite sheet region of each of the three drop colours: x, y, width and height.
    */
   int[] dropX = new int[]{75, 66, 56};
   int[] dropY = new int[]{0, 0, 0};
   int[] dropWidths = new int[]{7, 9, 10};
   int[] dropHeights = new int[]{7, 9, 10};
}
