/*
 * Tracks the state of numbered fortress items and a four-slot item bar. Each item has a byte that
 * packs its kind (low nibble, zero meaning not built) and its level (high nibble). Items 8, 17 and
 * 26 can be upgraded over time, and each slot packs an item number with a remaining-use count.
 * startBuild begins an upgrade, update advances it from elapsed seconds and raises the level at
 * 100, and finish steps a level down or removes the item. select spends a slot use and starts an
 * animation that tick advances and deselect ends; save and load must keep the same field order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class Fortress implements GameConstants {

  public Fortress() {
    states = new byte[27];
    progress = new int[3];
    times = new long[2][3];
    slots = new int[4];
    reset();
  }

  public final void reset() {
    for (int i = 0; i < 27; i++)
      states[i] = 0;

    // 20 is kind 4 with level 1 (4 | 1<<4), so items 8, 17 and 26 start built at level 1.
    states[26] = 20;
    states[17] = 20;
    states[8] = 20;

    // Progress 100 marks an upgrade index as idle; update only works on values strictly between 0
    // and 100.
    for (int i = 0; i < 3; i++) {
      progress[i] = 100;
      times[0][i] = 0L;
      times[1][i] = 0L;
    }

    for (int i = 0; i < 4; i++)
      slots[i] = 0;
    
    // Slot 0 gets item 26 and slot 3 gets item 50, one use each.
    assign(26);
    assign(50);

    animating = false;
    // Staggers the drops: drop i waits 16*i ticks before its first spawn.
    for (int i = 0; i < drops.length; i++)
      drops[i][4] = i << 4;
  }

  public final void finish(int item) {
    // The fallthrough maps 26 to index 2, 17 to 1 and 8 to 0, matching progress and times.
    int index = 0;
    if (item == 50) return;

    if (!isBuilt(item)) return;

    int level = getLevel(item);
    switch (item) {
      case 26:
        ++index;
      case 17:
        ++index;
      case 8:
        progress[index] = 100;
        times[0][index] = 0L;
        times[1][index] = 0L;
        // Example: item 17 at level 3 becomes kind 4 level 2, stored as 0x24; level 1 stays at 1.
        --level;
        if (level <= 0)
          level = 1;
        states[item] = 4;
        states[item] |= level << 4;
        break;
      default:
        states[item] = 0;
        break;
    }
  }
  
  /**
   * Layout: 27 state bytes, then an int and two longs per upgradable item, then four slot ints;
   * load reads the same order.
   */
  public final void save(DataOutputStream dos) throws Exception {
    for (int i = 0; i < 27; i++)
      dos.writeByte(states[i]);
    for (int i = 0; i < 3; i++) {
      dos.writeInt(progress[i]);
      dos.writeLong(times[0][i]);
      dos.writeLong(times[1][i]);
    }
    for (int i = 0; i < 4; i++)
      dos.writeInt(slots[i]);
  }
  
  public final void load(DataInputStream dis) throws Exception {
    for (int i = 0; i < 27; i++) states[i] = dis.readByte();
    for (int i = 0; i < 3; i++) {
      progress[i] = dis.readInt();
      times[0][i] = dis.readLong();
      times[1][i] = dis.readLong();
    }
    // render dereferences gauge whenever item 12 is built, so it is created here. Positions are
    // 16.16 fixed point, and because + binds before <<, the y start is (37+n)<<16.
    if (isBuilt(12) && gauge == null) {
      GameStore store = ObrFT.instance.engine.hud.store;
      gauge = new Meter(store);
      gauge.setMotion(store.nextInt(190)<<16,
		   37+store.nextInt(189)<<16,
		   1638400,
		   1277952,
		   20000, 6380);
    }
    for (int i = 0; i < 4; i++) slots[i] = dis.readInt();
  }

  public final void startBuild(int item) {
    // A fresh build starts at level 1; building an already built item keeps its level.
    int level = 1;
    byte state = kindOf(item);
    if (isBuilt(item))
      level = getLevel(item);
    int index = 0;
    switch (item) {
      case 26:
        ++index;
      case 17:
        ++index;
      case 8:
        progress[index] = 1;
        // Backdating by 61 delay units gives an immediate first step: with delay 5 update sees 305
        // seconds, step = (305/60/5)*2 = 2, progress goes from 1 to 3 and 5 seconds carry over.
        times[0][index] = GameStore.elapsedSeconds() - 61*GameStore.getDelay();
        times[1][index] = 0L;
        break;
      case 12:
	// Created once; later builds of item 12 reuse the same gauge.
	if (gauge == null) {
	  GameStore store = ObrFT.instance.engine.hud.store;
	  gauge = new Meter(store);
	  gauge.setMotion(store.nextInt(190)<<16,
		      37+store.nextInt(189)<<16,
		      1638400,
		      1277952,
		      20000, 6380);
	}
      break;
    }
    // Written after the switch, and kindOf ran before any state changed.
    states[item] = state;
    states[item] |= level << 4;
  }

  public final void update() {
    int rate = GameStore.getDelay();
    for (int index = 0; index < 3; index++) {
      if (progress[index] <= 0 || progress[index] >= 100)
        continue;
      // If the clock has not moved forward, restart from now so the added interval is never
      // negative.
      if (GameStore.elapsedSeconds() <= times[0][index])
        times[0][index] = GameStore.elapsedSeconds();
      times[1][index] += GameStore.elapsedSeconds() - times[0][index];
      // A rate of 10000 discards the accumulated time, so no progress is made.
      if (rate == 10000 || times[1][index] < 0L)
	times[1][index] = 0L;
      times[0][index] = GameStore.elapsedSeconds();
      // Each whole period of 60*rate seconds adds two points, and the subtraction removes exactly
      // those periods and keeps the remainder. From 1, fifty periods reach 101, so progress can
      // end above 100.
      long step = (times[1][index] / 60L / rate)*2;
      progress[index] += step;
      times[1][index] -= (step * 60L * rate)/2;
      if (times[1][index] < 0L)
	times[1][index] = 0L;
      if (progress[index] < 100)
        continue;
      switch (index) {
        case 0:
          Hud.showMessage(45);
	  // The level is raised while kind 4 is kept; the level variable is reused by the later cases.
	  byte level = (byte) (getLevel(8) + 1);
          states[8] = (byte) (4 | level<<4);

	  // At new level 2 each grid cell gains a seventh, at level 3 a tenth, otherwise it doubles.
	  // Example: 70 at level 2 becomes 70 + 10 = 80.
	  int divisor = 1;
	  if (getLevel(8) == 2) divisor = 7;
	  else if (getLevel(8) == 3) divisor = 10;
	  for (int x = 0; x < 21; x++) {
	    for (int y = 0; y < 21; y++) {
              Grid.cells[x][y] += Grid.cells[x][y]/divisor;
	    }
	  }
          break;
        case 1:
          Hud.showMessage(44);
          level = (byte) (getLevel(17) + 1);
          states[17] = (byte) (4 | level<<4);
          break;
        case 2:
          Hud.showMessage(43);
          level = (byte) (getLevel(26) + 1);
          states[26] = (byte) (4 | level<<4);
          break;
      }
    }
  }

  /**
   * Non-upgradable items report 0.
   */
  public final int getProgress(int item) {
    switch (item) {
      case 8:
        return progress[0];
      case 17:
        return progress[1];
      case 26:
        return progress[2];
    }
    return 0;
  }

  public final boolean isBuilt(int item) {
    return (states[item] & 15) != 0;
  }
  
  public final int getKind(int item) {
    // Stored kinds 1-4 map to 0-3, 0 (not built) to -1, and higher values pass through unchanged.
    int kind = states[item] & 15;

    switch (kind) {
    default: return kind;
      case 1: return 0;
      case 2: return 1;
      case 3: return 2;
      case 4: return 3;
      case 0: return -1;
    }
  }

  /**
   * Items 18-20 and 21-23 form two groups of three. An item is unblocked only when item 24 is not
   * built and both other members of its group are; any other item is blocked.
   */
  public final boolean isBlocked(int item) {
    if (isBuilt(24))
      return true;
    int alt1;
    int alt2;
    switch (item) {
      case 18:
	alt1 = 20;
	alt2 = 19;
	break;
      case 19:
	alt1 = 20;
	alt2 = 18;
	break;
      case 20:
	alt1 = 19;
	alt2 = 18;
	break;
      case 21:
	alt1 = 22;
	alt2 = 23;
	break;
      case 22:
	alt1 = 21;
	alt2 = 23;
	break;
      case 23:
	alt1 = 22;
	alt2 = 21;
	break;
      default: return true;
    }
    if (isBuilt(alt1) && isBuilt(alt2))
      return false;
    return true;
  }

  private byte kindOf(int item) {
    int alt1;
    int alt2;

    // Item 12 gets kind 1. In a group, neither other member built gives 1, one gives 3 and both
    // give 2; other items get 4.
    switch (item) {
      case 12:
	return 1;
      case 18:
	alt1 = 20;
	alt2 = 19;
	break;
      case 19:
	alt1 = 20;
	alt2 = 18;
	break;
      case 20:
	alt1 = 19;
	alt2 = 18;
	break;
      case 21:
	alt1 = 22;
	alt2 = 23;
	break;
      case 22:
	alt1 = 21;
	alt2 = 23;
	break;
      case 23:
	alt1 = 22;
	alt2 = 21;
	break;
      default: return 4;
    }
    if (isBuilt(alt1) && isBuilt(alt2))
      return 2;
    else if (!isBuilt(alt1) && !isBuilt(alt2))
      return 1;
    else
      return 3;
  }

  public final int getLevel(int item) {
    // The mask drops the sign bits a byte with level 8 or more carries after the shift.
    return states[item] >> 4 & 15;
  }

  public final void select(int spot) {
    int uses = (slots[spot] & 0xFF00) >> 8;
    
    // An unfinished animation is ended first so its item is shown before the new one starts.
    if (animating)
      deselect();

    selected = spot;
    tick = 0;
    Hud hud = ObrFT.instance.engine.hud;
    // Spot 0 always animates and spends nothing; spots 1-3 need a use, and with none only selected
    // changes.
    if (spot == 0) {
      frame = 0;
      animating = true;
      // Centers the animation over the slot, whose left edge is 75+spot*23 as in renderSlots.
      animX = 75+spot*23+11-(GameStore.animWidths[4]>>1);
      animY = 37;
      hud.showItem(slots[spot] & 0xFF);
    }
    else if (uses >= 1) {
      frame = 0;
      animating = true;
      animX = 75+spot*23+11-(GameStore.animWidths[4]>>1);
      animY = 37;
      --uses;
      slots[spot] &= 0xFFFF00FF;
      slots[spot] |= uses << 8;
      // On the last use the item is finished and bits 16-23 are cleared; the item byte remains,
      // but isUnlocked now reports false.
      if (uses == 0) {
	finish(slots[spot] & 0xFF);
	slots[spot] &= 0xFF00FFFF;
      }
    }
  }
  
  /**
   * 0-1 and negatives go to slot 1, 2-4 to slot 2, 5-7 and 50 to slot 3, 26-28 to slot 0, others
   * to -1.
   */
  public static int groupOf(int item) {
    int group= -1;
    if (item <= 1) group = 1;
    else if (item <= 4) group = 2;
    else if (item <= 7 ||
       item == 50) group = 3;
    else if (item >= 26 &&
	     item <= 28) group = 0;
    return group;
  }

  public final boolean isUnlocked(int item) {
    int group = groupOf(item);
    if (group == -1)
      return false;

    int uses = (slots[group] & 0xFF00) >> 8;
    if (uses >= 1)
      return true;

    return false;
  }

  public final int getSlotType(int item) {
    int group = groupOf(item);
    if (group == -1)
      return -1;
    return slots[group] & 0xFF;
  }

  public final void assign(int item) {
    int group = groupOf(item);
    if (group == -1)
      return;

    // Replaces whatever the slot held; the item must fit in the low byte.
    slots[group] = item;
    slots[group] |= 0x00010000;

    switch (item) {
      case 0:
      case 1:
      case 2:
      case 3:
        // Items 0-3 get three uses, others one.
        slots[group] |= 0x00000300;
        break;
      default:
        slots[group] |= 0x00000100;
        break;
    }
  }

  public final void clear(int item) {
    int group = groupOf(item);
    if (group == -1)
      return;

    slots[group] = 0;
  }
  
  public final void render(Graphics g, boolean showGauge) {
    if (animating)
      Images.animSheet.draw(g, GameStore.columnOffsets[frame], GameStore.rowOffsets[selected], animX, animY, GameStore.animWidths[frame], GameStore.animHeights[selected]);
    if (isBuilt(12) && showGauge) {
      int u = 187, v = 0;
      // A negative direction selects the sprite cell 29 pixels to the right.
      if (gauge.dir < 0) u = 216;
      Images.sprites.draw(g, u, v, gauge.posX >> 16, gauge.posY >> 16, 29, 64);
    }
    if (isBuilt(9)) {
      for (int i = 0; i < drops.length; i++) {
	if (drops[i][2] > 0) {
	  int color = drops[i][3];
	  Images.sprites.draw(g, dropX[color], dropY[color], drops[i][0], drops[i][1], dropWidths[color], dropHeights[color]);
	}
      }
    }
  }

  /**
   * Static, reading the shared slots. Unless full, only prevSpot and nextSpot are redrawn;
   * (22-width>>1) centers the icon because subtraction binds first.
   */
  public static void renderSlots(Graphics g, int prevSpot, int nextSpot, boolean full) {
    int x;
    int srcX, srcY, width, height;
    int type;
    for (int spot = 1; spot < 4; spot++) {
      x = 75 + spot*23;
      int uses = (slots[spot] & 0xFF00) >> 8;
      if (uses >= 1) {
	type = slots[spot] & 0xFF;
	if (type == 50) type = 5;
	if (full || spot == prevSpot || spot == nextSpot) {
	  srcX = GameStore.iconX[type];
	  srcY = GameStore.iconY[type];
	  width = GameStore.iconWidths[type];
	  height = GameStore.iconHeights[type];
	  Images.icons.draw(g, srcX, srcY, x+(22-width>>1), 2+(30-height>>1), width, height);
	}
      }
    }
    // Spot 0 draws a fixed bar region instead of its slot's icon.
    if (full || 0 == prevSpot || 0 == nextSpot)
      Images.bar.draw(g, 116, 194, 78, 5, 16, 23);
  }

  public static void renderBar(Graphics g, int h) {
    int x;
    int srcX, srcY, width, height;
    for (int spot = 1; spot < 4; spot++) {
      int uses = (slots[spot] & 0xFF00) >> 8;
      if (uses >= 1) {
	// Spots 1, 2 and 3 land at x 162, 188 and 214.
	x = 134 + (spot+1)*2 + spot*24;
	int type = slots[spot] & 0xFF;
	if (type == 50) type = 5;
	srcX = GameStore.iconX[type];
	srcY = GameStore.iconY[type];
	width = GameStore.iconWidths[type];
	height = GameStore.iconHeights[type];
	Images.icons.draw(g, srcX, srcY, x+(24-width>>1), h+(27-height>>1), width, height);
      }
    }
    Images.bar.draw(g, 116, 194, 140, h+1, 16, 23);
  }

  public final void tick() {
    if (animating) {
      tick++;
      // Frames advance every 7 ticks, so frames 0-5 last about 42 ticks before frame 6 ends the
      // animation; each step moves down half a row.
      if (tick%7 == 0) {
	frame++;
	if (frame == 6)
	  deselect();
	else animY += GameStore.animHeights[selected]>>1;
      }
    }
    if (isBuilt(9)) {
      for (int i = 0; i < drops.length; i++) {
	// Per drop: x, y, active flag, color 0-2, countdown. An active drop rises a pixel per tick
	// until it would reach y 37. After the first spawn the countdown stays negative, so a drop at
	// the top respawns that tick at y 230 and x 3-12.
	if (drops[i][2] > 0 && drops[i][1]-1 > 37) {
	  --drops[i][1];
	} else {
	  if (--drops[i][4] < 0) {
	    drops[i][1] = 230;
	    drops[i][2] = 1;
	    GameStore store = ObrFT.instance.engine.hud.store;
	    int xi = store.nextInt(10);
	    drops[i][0] = 12-xi;
	    drops[i][3] = store.nextInt(3);
	  }
	}
      }
    }
  }

  public final void deselect() {
    if (animating) {
      animating = false;
      // Spot 0 ends by showing item 11 rather than its slot's item.
      if (selected == 0) ObrFT.instance.engine.hud.showItem(11);
      else ObrFT.instance.engine.hud.showItem(slots[selected] & 0xFF);
    }
  }

  /**
   * Static, so all instances and the static render methods share it; each int packs item (low
   * byte), uses (bits 8-15) and bit 16 set by assign.
   */
  private static int[] slots;
  /**
   * One byte per item: kind in the low nibble, level in the high nibble.
   */
  private byte[] states;
  /**
   * Upgrade progress for items 8, 17 and 26 in that order; 100 means idle.
   */
  public int[] progress;
  /**
   * times[0] holds the last clock reading, times[1] accumulated seconds not yet turned into
   * progress.
   */
  private long[][] times;
  private boolean animating;
  private int selected;
  private int frame;
  private int tick;
  private int animX;
  private int animY;
  private int[][] drops = new int[10][5];
  public Meter gauge;
}
