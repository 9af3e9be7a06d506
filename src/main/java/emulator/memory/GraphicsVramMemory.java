/*
 * Memory map for a machine with four 32K BIOS planes and a three-plane graphics RAM that has an
 * extended access mode. Each GVRAM cell packs three plane bytes into one 24-bit int, with byte n
 * holding plane n. The setters only update fields. read, readSlow and writeMemory check those
 * fields on each access to choose a BIOS plane, extension memory, GVRAM or main RAM, and they add
 * the renderer's cycle cost. In extended mode with the latch on, a read fills the latch, and later
 * copy writes store it back.
 */
package emulator.memory;

import emu.pc88.ConfigLoader;
import hal8999.video.TileLayerRenderer;

public final class GraphicsVramMemory extends TextVramMemory {
  /**
   * Every access method of this class charges its cycles through this reference.
   */
  private TileLayerRenderer layerRenderer;

  private int planeIndex; //0 or 2
  private int displayPlane; //0,1
  /**
   * Used as the BIOS while planeIndex is 2, and kept while it is 0 so that setControl can switch
   * back to it.
   */
  public int cpuPlane; //3,2
  /**
   * Holds only bits 2, 3, 4, 6 and 7 of the last setControl value.
   */
  public int controlBits;
  /**
   * Bits 3-7 are set, plus bit n of the current write plane; the value is 0xF8 when no plane is
   * selected.
   */
  public int planeMask;
  private int writeShift;
  private int writeKeepMask; //GVRAM[n] & writeKeepMask | value << writeShift

  private boolean extendedMode;

  public boolean latchEnabled;
  public int rasterOp;
  public int rasterMask1;
  public int mask1;
  public int mask2;
  public int rasterMask3;
  public int latchMask;
  /**
   * Full 24-bit cell taken by the last extended latched read; write ops 0x10-0x30 copy from it, so
   * that read must come first.
   */
  private int latch;

  public GraphicsVramMemory(
    ConfigLoader config,
    int waitMode,
    int[] ram,
    int[] gvram,
    TileLayerRenderer renderer
  ) {
    // The protected super constructor does not reset, so reset(true) at the end is the first
    // reset; planes 0 and 1 come from loadBiosBanks.
    super(new int[4][0x8000], ram, gvram, config.extRamSize, renderer);
    this.layerRenderer = renderer;

    loadBiosBanks(config, planes);

    int[] buf2 = planes[2];

    loadRom("BIOS[R_SR]", buf2, config.romNames[8], config.romOffsets[8]);

    int[] buf3 = planes[3];

    // Plane 3 shares its first 24K with plane 2 and differs only in its top 8K, which comes from
    // romNames[9].
    for (int n = 0; n < 0x6000; n++) { // 0x0000 - 0x5FFF
      buf3[n] = buf2[n];
    }
    loadRom("BIOS[R4SR]", buf3, 0x6000, 0x2000, config.romNames[9], config.romOffsets[9]);

    setWaitMode(waitMode);
    reset(true);
  }

  /**
   * Reset memory.
   */
  public final void reset(boolean coldReset) {
    int i, j, k, l, m;

    if (coldReset) {
      // The fill value flips after every 64 bytes, every 256 bytes and every 32K.
      for (i = 0, k = 0xFF; i < 0x10000; k ^= 0xFF) {
        for (j = i + 0x8000; i < j; k ^= 0xFF) {
          for (l = i + 0x0100; i < l; k ^= 0xFF) {
            for (m = i + 0x0040; i < m; ) {
              ram[i++] = k;
            }
          }
        }
      }

      clearExtBanks();
    }

    // planeIndex is cleared before setLock so that setLock installs planes[0] as the BIOS.
    planeIndex = 0;
    cpuPlane = 2;
    setLock(0);
    setPortControl(0);
    selectBank(0);

    planeMask = 0xF8;
    writeShift = 0;
    writeKeepMask = 0xFFFF00;
    gvramEnabled = false;
    controlBits = 0;
    extendedMode = false;
    latchEnabled = false;

    cycles = 0;
  }

  /**
   * Derives the wait counts from bit 6 of the mode.
   */
  public final void setWaitMode(int wwm) {
    // Example: 0x40 gives 0 waits and 0x00 gives 1.
    waitMain = 1 - ((wwm >>> 6) & 1);
    waitRom = waitMain;
    waitExt = 0;
  }

  /**
   * Bit 0 selects the display plane, bit 1 locks writes.
   */
  public final void setLock(int lock) {
    displayPlane = lock & 1;

    // The BIOS follows displayPlane only while planeIndex is 0; with planeIndex 2 the cpuPlane
    // choice stays in place.
    if (planeIndex == 0) {
      biosRom = planes[displayPlane];
    }
    writeLocked = (lock & 0x02) == 0x02;

    // A write lock sends low-32K reads to readMap and writes to writeMap, just as readCs0 and
    // readCs1 do.
    readExt = writeLocked || readCs0;
    writeExt = writeLocked || readCs1;
  }

  /**
   * Bit 6 enables the extended GVRAM access, bit 7 switches the BIOS plane.
   */
  public final void setControl(int controlBits) {
    this.controlBits = controlBits & 0xDC;

    extendedMode = (controlBits & 0x40) == 0x40;

    // Bit 7 becomes planeIndex 0 or 2: 0x80 >>> 6 = 2.
    int i = (controlBits & 0x80) >>> 6;

    // If the index is unchanged, biosRom is not reassigned.
    if (i == planeIndex) return;
    planeIndex = i;

    if (planeIndex == 0) {
      biosRom = planes[displayPlane];
    } else {
      biosRom = planes[cpuPlane];
    }
  }

  public final void setWritePlane(int n) {
    // Example n = 1: shift 8, keep mask 0xFF00FF, planeMask 0xFA; n is taken as 0-2, the three
    // byte lanes of a cell.
    writeShift = n << 3;
    writeKeepMask = 0xFFFFFF ^ (255 << writeShift);

    planeMask = 0xF8 | (1 << n);
    gvramEnabled = true;
  }

  public final void resetWritePlane() {
    gvramEnabled  = false;
    planeMask = 0xF8;
  }

  /**
   * Each plane takes a bit pair (0x40/0x04, 0x20/0x02, 0x10/0x01): 00 clears, low bit only sets,
   * high bit only inverts and both keep the plane on extended writes.
   */
  public final void setColorMasks(int i) {
    // Each byte lane falls into exactly one of the four masks, so the terms of write op 0 never
    // overlap and together cover all 24 bits. Example i = 0x14: lane 2 sees 0x04 and goes to
    // mask1, lane 1 sees 0x00 and goes to rasterMask1, lane 0 sees 0x10 and goes to mask2.
    rasterMask1  = (i & 0x44) == 0x00 ? 0xFF0000 : 0;
    rasterMask1 |= (i & 0x22) == 0x00 ? 0x00FF00 : 0;
    rasterMask1 |= (i & 0x11) == 0x00 ? 0x0000FF : 0;
    mask1  = (i & 0x44) == 0x04 ? 0xFF0000 : 0;
    mask1 |= (i & 0x22) == 0x02 ? 0x00FF00 : 0;
    mask1 |= (i & 0x11) == 0x01 ? 0x0000FF : 0;
    mask2  = (i & 0x44) == 0x40 ? 0xFF0000 : 0;
    mask2 |= (i & 0x22) == 0x20 ? 0x00FF00 : 0;
    mask2 |= (i & 0x11) == 0x10 ? 0x0000FF : 0;
    rasterMask3  = (i & 0x44) == 0x44 ? 0xFF0000 : 0;
    rasterMask3 |= (i & 0x22) == 0x22 ? 0x00FF00 : 0;
    rasterMask3 |= (i & 0x11) == 0x11 ? 0x0000FF : 0;
  }

  /**
   * Bit 7 enables the latch, bits 4-5 pick the write op, and bits 0-2 are the plane values
   * extended reads compare with.
   */
  public final void setFlags(int i) {
    latchEnabled = (i & 0x80) == 0x80;
    rasterOp = i & 0x30;
    // A cleared compare bit puts 0xFF in that lane so the XOR in read inverts it. Example: bits
    // 0-2 = 101 gives 0x00FF00.
    latchMask  = (i & 0x04) == 0x00 ? 0xFF0000 : 0;
    latchMask |= (i & 0x02) == 0x00 ? 0x00FF00 : 0;
    latchMask |= (i & 0x01) == 0x00 ? 0x0000FF : 0;
  }

  /**
   * Selects plane 3 or 2 by bit 0.
   */
  public final void setCpuPlane(int prc) {
    // Bit 0 set selects plane 2 and clear selects plane 3. The change reaches biosRom at once only
    // while planeIndex is 2.
    cpuPlane = 3 - (prc & 1);
    if (planeIndex == 2) {
      biosRom = planes[cpuPlane];
    }
  }

  @Override
  protected final int readSlow(int i) {
    // Below 0x8000 a read takes extension memory through readMap when readExt is set; otherwise it
    // reads the selected BIOS plane with an extra waitRom.
    if (i < 0x8000) {
      if (readExt) {
        cycles += layerRenderer.takeCyclesWide();
        return readMap[i];
      }
      cycles += waitRom + layerRenderer.takeCyclesWide();
      return biosRom[i];
    }
    if (i < 0xC000) {
      // In extended mode with the latch off, reads fall through to main RAM.
      if (extendedMode) {
        if (latchEnabled) {
          cycles += layerRenderer.takeCycles();
          latch = gvram[i & 0x3FFF];
          // A result bit is 1 only where all three planes match the compare colour. With 101, bit
          // b is set when plane 2 has 1, plane 1 has 0 and plane 0 has 1.
          int t = latch ^ latchMask;

          return ((t >>> 16) & (t >>> 8) & t) & 0xFF;
        }
      } else if (gvramEnabled) {
        cycles += layerRenderer.takeCycles();
        // 0x8000-0xBFFF maps to cells 0-0x3FFF, and only the selected plane's byte is returned.
        return (gvram[i & 0x3FFF] >>> writeShift) & 0xFF;
      }
    }
    cycles += layerRenderer.takeCyclesWide();
    return ram[i];
  }

  @Override
  protected final int read(int i) {
    if (i < 0x8000) {
      if (readExt) {
        cycles += layerRenderer.takeCyclesWide();
        return readMap[i];
      }
      cycles += waitRom + layerRenderer.takeCyclesWide();
      return biosRom[i];
    }
    if (i < 0xC000) {
      if (extendedMode) {
        if (latchEnabled) {
          cycles += layerRenderer.takeCycles();
          latch = gvram[i & 0x3FFF];
          int t = latch ^ latchMask;

          return ((t >>> 16) & (t >>> 8) & t) & 0xFF;
        }
      } else if (gvramEnabled) {
        cycles += layerRenderer.takeCycles();
        return (gvram[i & 0x3FFF] >>> writeShift) & 0xFF;
      }
    }
    cycles += layerRenderer.takeCyclesWide();
    return ram[i];
  }

  @Override
  protected final void writeMemory(int i, int d) {
    if (i < 0x8000) {
      cycles += layerRenderer.takeCyclesWide();
      // Cycles are charged even when writeExt is off and the byte is dropped.
      if (!writeExt) return;
      writeMap[i] = d;
      return;
    }
    if (i < 0xC000) {
      if (extendedMode) {
        if (latchEnabled) {
          i &= 0x3FFF;
          cycles += layerRenderer.markAndTakeCycles(i);
          switch (rasterOp) {
            case 0x00:
              int dst = gvram[i];
              // The data byte is copied into all three lanes so that each plane combines with the
              // same bits.
              int src = (d << 0) | (d << 8) | (d << 16);
              gvram[i] =
                 (dst & ~src      &         rasterMask1)
                |((dst | src)     &         mask1)
                |((dst ^ src)     &         mask2)
                | (dst            &         rasterMask3);
              return;
            case 0x10: gvram[i] =                            latch;                 return;
            // Op 0x20 puts latch byte 1 into plane 0, and op 0x30 puts latch byte 0 into plane 1.
            // For latch 0x123456, 0x20 writes 0x34 to the low byte and 0x30 writes 0x56 to the
            // middle byte.
            case 0x20: gvram[i] = (gvram[i] & 0xFFFF00) | (((latch) >>> 8) & 0xFF); return;
            case 0x30: gvram[i] = (gvram[i] & 0xFF00FF) | ((latch << 8) & 0xFF00);  return;
          }
          return;
        }
      } else if (gvramEnabled) {
        i &= 0x3FFF;
        cycles += layerRenderer.markAndTakeCycles(i);
        // d is expected to be 0-255; a wider value would spill into the next plane's byte.
        gvram[i] = (gvram[i] & writeKeepMask) | (d << writeShift);
        return;
      }
    }
    // Extended mode with the latch off, or GVRAM disabled, writes main RAM at the full address.
    cycles += layerRenderer.takeCyclesWide();
    ram[i] = d;
  }
}
