public interface GameConstants {

   /**
    * The three arrays each hold one value per entry for a three-entry set.
    */
   int[] colorTable = new int[]{75, 66, 56};
   int[] zeroVector = new int[]{0, 0, 0};
   int[] radii = new int[]{7, 9, 10};
   int[] speeds = new int[]{7, 9, 10};
}
