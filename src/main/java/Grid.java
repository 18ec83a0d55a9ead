public final class Grid {

   // The tank's 21 by 21 cells, each starting at 70; finishing item 8 grows them.
   public static int[][] cells = new int[21][21];

   static {
      // Runs once, when the class loads.
      for(int x = 0; x < 21; ++x) {
         for(int y = 0; y < 21; ++y) {
            cells[x][y] = 70;
         }
      }
   }
}
