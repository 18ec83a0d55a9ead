/*
 * Models one fish as nine integer stats plus a tick count and a feed time, layered on the motion
 * state of its superclass. restoreState and spawn set the stats and a random 16.16 position and
 * velocity drawn from this.random. writeState and readState move the same fields in one fixed
 * order. The getters derive sprite, size and table values from the age band in stats[0], the table
 * index in stats[1] and whether the fish is active.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Fish extends Meter {

   public long ticks;
   /**
    * Negative means inactive, because isActive needs it to be zero or more; spawn sets it from
    * elapsedSeconds.
    */
   public long lastFeedTime = -1L;
   public int[] stats;

   public Fish(GameStore rng) {
      super(rng);
      this.stats = new int[9];
      // restoreState stored the passed 0, which would count as fed, so it is set back to -1 to
      // keep a new fish inactive until it is spawned or loaded.
      this.restoreState(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0L);
      this.lastFeedTime = -1L;
   }

   private void resetPosition() {
      // Centred on zero like restoreState's, so loaded fish swim as fast as spawned ones.
      int jitter = -32768 + this.random.nextBits(16);
      int dirX = this.random.nextInt(2) == 0 ? -1 : 1;
      int dirY = this.random.nextInt(2) == 0 ? -1 : 1;
      if (!this.isActive()) {
         // An inactive fish gets a fixed slow velocity and a y near the bottom: subtraction binds
         // tighter than the shift, so this is (214 - r) << 16 with r in 0..8, giving y from 206 to
         // 214 units.
         this.setMotion(this.random.nextInt(190) << 16, 214 - this.random.nextInt(9) << 16, 1638400, 1277952, 1500 * dirX, 800 * dirY);
      } else {
         this.setMotion(this.random.nextInt(190) << 16, this.random.nextInt(214) << 16, 1638400, 1277952, (20000 + jitter) * dirX, (6380 + jitter) * dirY);
      }

   }

   public final void restoreState(int x, int y, int dirX, int dirY, int species, int pattern, int age, int health, int mood, int condition, int cell, int growth, int flags, long feedTime) {
      // nextBits(16) gives 0..65535, so jitter spans -32768..32767 and the x speed factor 20000 +
      // jitter spans -12768..52767 before the sign from dirX is applied.
      int jitter = -32768 + this.random.nextBits(16);
      this.setMotion(x, y, 1638400, 1277952, (20000 + jitter) * dirX, (6380 + jitter) * dirY);
      this.stats[1] = species;
      this.stats[2] = pattern;
      this.stats[0] = age;
      this.stats[6] = health;
      this.stats[7] = mood;
      this.stats[5] = cell;
      this.stats[3] = growth;
      this.stats[8] = flags;
      this.stats[4] = condition;
      this.lastFeedTime = feedTime;
      this.ticks = 0L;
   }

   public final void spawn(int speciesA, int patternA, int speciesB, int patternB, int age) {
      // Puts the fish at x 0..189 and y (214 - r) << 16 with r in 0..38, and averages the parents
      // with integer division, so species 3 and 6 give 4. The feed time is non-negative and
      // stats[6] is 100, so the fish is active at once.
      this.restoreState(this.random.nextInt(190) << 16, 214 - this.random.nextInt(39) << 16, this.random.nextInt(2) == 0 ? -1 : 1, this.random.nextInt(2) == 0 ? -1 : 1, (speciesA + speciesB) / 2, (patternA + patternB) / 2, age, 100, 90, 3, 0, 0, 0, GameStore.elapsedSeconds());
      // Overwrites the 0 just stored in stats[8] with the four parent values, packed one per byte.
      this.setFlags(speciesA, patternA, speciesB, patternB);
   }

   public final void writeState(DataOutputStream out) throws Exception {
      // Writes 9 ints and then two longs, 52 bytes in all; readState must read them in the same
      // order.
      for(int index = 0; index < 9; ++index) {
         out.writeInt(this.stats[index]);
      }

      out.writeLong(this.ticks);
      out.writeLong(this.lastFeedTime);
   }

   public final void readState(DataInputStream in) throws Exception {
      for(int index = 0; index < 9; ++index) {
         this.stats[index] = in.readInt();
      }

      this.ticks = in.readLong();
      this.lastFeedTime = in.readLong();
      // Position is not saved, so a random one is chosen here. This call must follow the reads
      // because resetPosition branches on isActive, which depends on stats[6] and lastFeedTime.
      this.resetPosition();
   }

   public final byte[] getSprite(byte palette) {
      Images images = ObrFT.instance.images;
      // Two images are combined only when stats[0] is at least 20, and the first argument is
      // always recolored with palette. Images.altLayerOrder swaps which of the two images is
      // recolored and placed first. Younger fish share one fixed image.
      return this.stats[0] >= 20 ? (!Images.altLayerOrder ? Images.combine(images.recolor(images.loadData(72 + this.stats[2]), palette), images.loadData(51 + this.stats[1])) : Images.combine(images.recolor(images.loadData(51 + this.stats[1]), palette), images.loadData(72 + this.stats[2]))) : images.loadData(292);
   }

   public final int getBodyHeight() {
      // Uses three age bands from stats[0]: below 6, 6 to 19, and 20 or more. The other size
      // getters, getValue and getCapacity use the same bands.
      return this.stats[0] < 6 ? 21 : (this.stats[0] < 20 ? (this.isActive() ? 35 : 32) : 50);
   }

   public final int getBodyWidth() {
      if (this.stats[0] < 6) {
         return 8;
      } else if (this.stats[0] < 20) {
         return this.isActive() ? GameStore.frameWidths[1][this.stats[1]] : 14;
      } else {
         return this.isActive() ? 39 : GameStore.sizeLevels[this.stats[1]];
      }
   }

   public final int getBodyDepth() {
      if (this.stats[0] < 6) {
         return 8;
      } else if (this.stats[0] < 20) {
         return this.isActive() ? GameStore.frameWidths[1][this.stats[1]] : 14;
      } else {
         return this.isActive() ? GameStore.frameWidths[2][this.stats[1]] : GameStore.sizeLevels[this.stats[1]];
      }
   }

   public final int getStat(int index) {
      return this.stats[index];
   }

   public final void setStat(int index, int value) {
      // Indices 6 and 7 are clamped to 0..100 after they are stored, so setStat(7, -5) stores 0.
      // Every other index is stored unchecked.
      this.stats[index] = value;
      switch(index) {
      case 6:
      case 7:
         if (this.stats[index] < 0) {
            this.stats[index] = 0;
         }

         if (this.stats[index] > 100) {
            this.stats[index] = 100;
         }
      default:
      }
   }

   public final boolean isAdult() {
      return this.stats[0] >= 20;
   }

   public final boolean isActive() {
      return this.stats[6] > 0 && this.lastFeedTime >= 0L;
   }

   public final boolean canEat() {
      return this.isActive() && this.stats[3] > 0 && this.stats[4] == 0;
   }

   public final boolean isSick() {
      return this.isActive() && (this.stats[4] == 1 || this.stats[4] == 2);
   }

   public final boolean canGrow() {
      return this.stats[3] < this.stats[0] && this.stats[4] == 0;
   }

   public final byte getFishSize() {
      return this.isAdult() && this.isActive() ? GameStore.fishSizes[this.stats[1]] : 0;
   }

   // Both values are clamped to 0..20; the first goes in the low half, the second in the high half.
   public final void setCell(int low, int high) {
      if (low < 0) {
         low = 0;
      }

      if (low >= 21) {
         low = 20;
      }

      if (high < 0) {
         high = 0;
      }

      if (high >= 21) {
         high = 20;
      }

      // Both values are clamped first, so setCell(25, -3) stores 20 | 0 << 16 = 20.
      this.stats[5] = low | high << 16;
   }

   public final int getCellX() {
      // Returns the high half, which is setCell's second argument. The 255 mask is enough because
      // setCell keeps that value at 20 or less.
      return this.stats[5] >> 16 & 255;
   }

   public final int getCellY() {
      return this.stats[5] & 255;
   }

   public final short getValue() {
      return this.stats[0] >= 20 ? (this.isActive() ? GameStore.frameOffsets[2][this.stats[1]] : (short)GameStore.bonusValues[this.stats[1]]) : (this.stats[0] >= 6 ? (this.isActive() ? GameStore.frameOffsets[1][this.stats[1]] : 326) : (short)(this.isActive() ? 296 : 304));
   }

   public final int getCapacity() {
      return this.stats[0] >= 20 ? (this.isActive() ? GameStore.richCapacity[this.stats[1]] : GameStore.poorCapacity[this.stats[1]]) : (this.stats[0] >= 6 ? (this.isActive() ? GameStore.levelCapacity[this.stats[1]] : 102) : (this.isActive() ? 100 : 100));
   }

   public final int getCounter(int shift) {
      return this.stats[8] >> shift & 255;
   }

   // Packs four byte values into one int, lowest first.
   public final void setFlags(int first, int second, int third, int fourth) {
      // Each argument must lie in 0..255, or its bits spill into the neighbouring bytes;
      // getCounter(8) reads back the second one.
      this.stats[8] = first | second << 8 | third << 16 | fourth << 24;
   }
}
