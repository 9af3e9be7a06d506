/*
 * Memory map with two 24K BIOS planes at 0x0000-0x5FFF, ten 8K banks at 0x6000-0x7FFF, a 1K window
 * at 0x8000 into main RAM shifted by a segment register, and one GVRAM plane at a time at
 * 0xC000-0xFFFF. setLock, setBankSelect, setSegment and setPortControl derive the lookup fields
 * biosRom, currentBank2, accessEnabled, readExt and readMap. read, readSlow and writeMemory decode
 * each address against those fields and add renderer cycles. filterRamStateFile dumps one plane of
 * the packed GVRAM to a file.
 */
package emulator.memory;

import emu.pc88.ConfigLoader;
import hal8999.video.VideoRenderer;
import hal8999.util.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class MainMemory extends BankedMemory {

  // -------------------------------------------------------------------------
  // ROM Loading
  // -------------------------------------------------------------------------

  private static boolean loadRom(String label, int[] planeA, int[] planeB, String filename, long offset) {
    BufferedInputStream bis = null;
    boolean hasError = false;
    int i = 0;
    int j = 0;

    try {
      if (filename != null) {
        bis = new BufferedInputStream(new FileInputStream(filename));
        // The offset is skipped one read() call per byte; an offset past the end just reaches end
        // of file.
        for (long k = 0; k < offset; k++) bis.read();

        for (; i < PAGE_COUNT24; i++) {
          planeA[i] = bis.read() & 0xFF;
        }
        for (; j < PAGE_COUNT8; j++) {
          planeB[j] = bis.read() & 0xFF;
        }
      }
    } catch (IOException e) {
      Utils.printWarningException(label, e);
      hasError = true;
    } finally {
      if (bis != null) {
        try {
          bis.close();
        } catch (IOException e) {
          Utils.abortWithError(label, e);
        }
      }
      // Whatever could not be read stays filled with 0xFF.
      for (; i < PAGE_COUNT24; i++) planeA[i] = 0xFF;
      for (; j < PAGE_COUNT8; j++) planeB[j] = 0xFF;
    }
    return hasError;
  }

  // -------------------------------------------------------------------------
  // Constants
  // -------------------------------------------------------------------------

  private static final int PAGE_COUNT8 = 0x2000;
  /**
   * PAGE_COUNT16 is the number of GVRAM cells, and each cell carries three plane bytes.
   */
  private static final int PAGE_COUNT16 = 0x4000;
  private static final int PAGE_COUNT24 = 0x6000;
  private static final int ROM_PLANES = 2;
  /**
   * Banks 0 and 1 follow planeIndex in mode 1, banks 0 and 2 follow it in mode 2, and banks 3-9
   * are picked directly by modes 3-9.
   */
  private static final int TOTAL_PLANES = 10;

  // -------------------------------------------------------------------------
  // Instance State
  // -------------------------------------------------------------------------

  private VideoRenderer renderer;

  protected int[][] planes;
  protected int[][] planeBanks;
  /**
   * The 8K bank seen at 0x6000-0x7FFF.
   */
  protected int[] currentBank2;
  /**
   * Set to 1 when setLock bit 2 is clear and 0 when it is set.
   */
  protected int planeIndex;
  protected int bankMode;
  protected int bankSelect;

  protected int[] gvram;
  protected boolean gvramEnabled;
  protected int planeMask;
  protected int writeShift;
  protected int writeKeepMask;

  private int segment;
  protected int segmentBase;
  /**
   * True while planeIndex is 1 and writes are not locked; it opens the segment window at
   * 0x8000-0x83FF.
   */
  protected boolean accessEnabled;

  // -------------------------------------------------------------------------
  // Constructors and Lifecycle
  // -------------------------------------------------------------------------

  public MainMemory(
    ConfigLoader config,
    int waitMode,
    int[] ram,
    int[] gvram,
    VideoRenderer renderer
  ) {
    // The protected constructor allocates the arrays; ROM loading then fills them, and reset(true)
    // runs last.
    this(
      new int[TOTAL_PLANES][PAGE_COUNT8],
      ram,
      gvram,
      config.extRamSize,
      renderer
    );

    loadBiosRoms(config, planes, planeBanks);

    setWaitMode(waitMode);
    reset(true);
  }

  protected MainMemory(
    int[][] banks,
    int[] ram,
    int[] gvram,
    int extRamSize,
    VideoRenderer renderer
  ) {
    super(ram, extRamSize, renderer);
    this.renderer = renderer;

    planes = new int[ROM_PLANES][PAGE_COUNT24];
    planeBanks = banks;
    this.gvram = gvram;
  }

  protected static void loadBiosRoms(
    ConfigLoader config,
    int[][] roms,
    int[][] banks
  ) {
    loadRom("BIOS[R_80]", roms[0], config.romNames[0], config.romOffsets[0]);
    loadRom("BIOS[USR0]", banks[0], config.romNames[1], config.romOffsets[1]);
    // One file supplies both a BIOS plane (its first 0x6000 bytes) and bank 1 (the next 0x2000).
    loadRom("BIOS[R_88]", roms[1], banks[1], config.romNames[10], config.romOffsets[10]);
    loadRom("BIOS[R4E0]", banks[2], config.romNames[11], config.romOffsets[11]);
    // Banks 3-9 use entries 12-18; e.g. n = 3 gives the label "BIOS[USR1]" and reads romNames[12].
    for (int n = 3; n < TOTAL_PLANES; n++) {
      loadRom(
        new StringBuffer("BIOS[USR").append(n - 2).append("]").toString(),
        banks[n],
        config.romNames[n + 9],
        config.romOffsets[n + 9]
      );
    }
  }

  @Override
  public void reset(boolean coldReset) {
    int i;

    if (coldReset) {
      // The lower 32K alternates 0x00, 0xFF and the upper 32K alternates 0xFF, 0x00; each inner
      // pass fills 128 bytes.
      for (i = 0; i < 0x8000; ) {
        for (int k = i + 128; i < k; ) {
          ram[i++] = 0x00;
          ram[i++] = 0xFF;
        }
        ram[i - 1] = ram[i - 1];
      }
      for (; i < 0x10000; ) {
        for (int k = i + 128; i < k; ) {
          ram[i++] = 0xFF;
          ram[i++] = 0x00;
        }
        ram[i - 1] = ram[i - 1];
      }

      clearExtBanks();
    }

    // bankMode is set before setLock so that setLock maps planeBanks[planeIndex]. setLock(0) then
    // gives plane 1, bank 1 and an open segment window.
    bankMode = 1;
    setLock(0);
    resetState();
    // setBankSelect maps 0xFF to bankMode 1, which matches the mode set above.
    bankSelect = 0xFF;
    planeMask = 0xF8;
    writeShift = 0;
    writeKeepMask = 0xFFFF00;
    gvramEnabled = false;
    cycles = 0;
  }

  protected final void resetState() {
    // Same status value that setPortControl uses when no extension bank exists.
    ioStatus = 0xFF;
    readCs0 = readCs1 = readExt = false;
    selectBank(0);
  }

  // -------------------------------------------------------------------------
  // Bank Register Accessors
  // -------------------------------------------------------------------------

  /**
   * Derives the wait counts from bit 6 of the mode.
   */
  public void setWaitMode(int wwm) {
    // Bit 6 set means no wait and clear means one; waitExt stays 1 and is charged on each
    // readSlow.
    waitMain = 1 - ((wwm >>> 6) & 1);
    waitExt = 1;
    waitRom = waitMain;
  }

  /**
   * Bit 2 selects the BIOS plane, bit 1 locks writes.
   */
  public void setLock(int lock) {
    // Bit 2 is inverted: 0x04 selects plane 0 and 0x00 selects plane 1.
    planeIndex = 1 - ((lock >>> 2) & 1);
    biosRom = planes[planeIndex];

    // Modes 3-9 keep their own bank, so only modes 1 and 2 depend on the BIOS plane.
    if (bankMode == 1) {
      currentBank2 = planeBanks[planeIndex];
    } else if (bankMode == 2) {
      currentBank2 = planeBanks[(planeIndex == 0) ? 0 : 2];
    }
    writeLocked = (lock & 0x02) == 0x02;
    // With lock 0x02 the window closes, and 0x8000-0x83FF reaches plain RAM.
    accessEnabled = (planeIndex == 1) && !writeLocked;
    readExt = writeLocked || readCs0;
  }

  public void setWritePlane(int planeNo) {
    // Example planeNo = 2: shift 16, keep mask 0x00FFFF, planeMask 0xFC.
    writeShift = planeNo << 3;
    writeKeepMask = 0xFFFFFF ^ (255 << writeShift);

    planeMask = 0xF8 | (1 << planeNo);
    gvramEnabled = true;
  }

  public final void resetWritePlane() {
    gvramEnabled  = false;
    planeMask = 0xF8;
  }

  public final void setSegment(int s) {
    // Example s = 0x12 gives base 0x1200, so 0x8005 reads ram[0x1205].
    segmentBase = (segment = s) << 8;
  }

  /**
   * The lowest cleared bit selects the bank; 0xFF selects the default one.
   */
  public void setBankSelect(int e) {
    bankSelect = e;

    // Bits are tested from bit 0 up, so the lowest cleared bit wins. e = 0xFB has bits 0 and 1 set
    // and bit 2 clear, so it gives mode 4 and bank 4; e = 0x7F gives mode 9.
    if (e == 0xFF) {
      bankMode = 1;
    } else if ((e & 0x01) == 0x00) {
      bankMode = 2;
    } else if ((e & 0x02) == 0x00) {
      bankMode = 3;
    } else if ((e & 0x04) == 0x00) {
      bankMode = 4;
    } else if ((e & 0x08) == 0x00) {
      bankMode = 5;
    } else if ((e & 0x10) == 0x00) {
      bankMode = 6;
    } else if ((e & 0x20) == 0x00) {
      bankMode = 7;
    } else if ((e & 0x40) == 0x00) {
      bankMode = 8;
    } else {
      bankMode = 9;
    }
    if (bankMode == 1) {
      currentBank2 = planeBanks[planeIndex];
    } else if (bankMode == 2) {
      currentBank2 = planeBanks[(planeIndex == 0) ? 0 : 2];
    } else {
      currentBank2 = planeBanks[bankMode];
    }
  }

  public final void incrementSegment() {
    // Wraps 0xFF to 0.
    setSegment((segment + 1) & 0xFF);
  }

  public final void setPortControl(int c) {
    // If extIndex is below 0 there is no extension bank, so the maps stay unchanged and the status
    // reads 0xFF.
    if (extIndex >= 0) {
      // Bits 0 and 4 read back inverted and all others read as 1; e.g. c = 0x01 gives 0x10 | 0xEE
      // = 0xFE.
      ioStatus = ((c ^ 0x11) | 0xEE);
      // Bit 0 chooses extension or main RAM for reads, and bit 4 chooses it for writes.
      readMap = (readCs0 = ((c & 0x01) == 0x01)) ? extBanks[extIndex] : ram;
      writeMap = (readCs1 = ((c & 0x10) == 0x10)) ? extBanks[extIndex] : ram;

      readExt = writeLocked || readCs0;
    } else {
      ioStatus = 0xFF;
      readCs0 = ((c & 0x01) == 0x01);
      readCs1 = ((c & 0x10) == 0x10);
      readExt = writeLocked || readCs0;
    }
  }

  // -------------------------------------------------------------------------
  // Register Getters
  // -------------------------------------------------------------------------

  public final int getPlaneMask() {
    return planeMask;
  }

  public final int getSegment() {
    return segment;
  }

  public final int getBankSelect() {
    return bankSelect;
  }

  // -------------------------------------------------------------------------
  // State Persistence
  // -------------------------------------------------------------------------

  public final File filterRamStateFile(File f, int n) {
    // n is the plane number 0-2, and its byte lane is shifted down by n*8.
    int s = n << 3;
    String label = new StringBuffer("GVRAM#").append(n).toString();

    // A directory returned by checkWritable is passed back and nothing is written.
    if ((f = Utils.checkWritable(label, f)).isDirectory()) return f;
    Utils.printOutgoing(label, f, false);

    BufferedOutputStream bos = null;

    try {
      bos = new BufferedOutputStream(new FileOutputStream(f, false));
      // One byte per cell, 0x4000 bytes in all. A write error only warns, while a flush or close
      // error aborts.
      for (int i = 0; i < PAGE_COUNT16; i++) {
        bos.write((gvram[i] >>> s) & 255);
      }
    } catch (IOException e) {
      Utils.printWarningException(label, e);
    } finally {
      if (bos != null) {
        try {
          bos.flush();
          bos.close();
        } catch (IOException e) {
          Utils.abortWithError(label, e);
        }
      }
    }
    return f;
  }

  // -------------------------------------------------------------------------
  // Memory Access
  // -------------------------------------------------------------------------

  protected int readSlow(int i) {
    // readSlow charges waitExt and read charges waitRom, both before the address is decoded.
    cycles += renderer.consumeCyclesAlt(waitExt);

    if (i < 0x6000) {
      return readExt ? readMap[i] : biosRom[i];
    }
    if (i < 0x8000) {
      // The bank offset is the low 13 bits; e.g. 0x6123 becomes index 0x0123.
      return readExt ? readMap[i] : currentBank2[i & 0x1FFF];
    }
    if (accessEnabled && i < 0x8400) {
      // The window wraps at 64K: s = 0xFF with 0x8200 gives (0xFF00 + 0x200) & 0xFFFF = 0x0100.
      return ram[(segmentBase + (i & 0x03FF)) & 0xFFFF];
    }
    if (gvramEnabled && i >= 0xC000) {
      // Only the byte of the plane chosen by setWritePlane is returned.
      return (gvram[i & 0x3FFF] >>> writeShift) & 0xFF;
    }
    return ram[i];
  }

  protected int read(int i) {
    cycles += renderer.consumeCyclesAlt(waitRom);

    if (i < 0x6000) {
      return readExt ? readMap[i] : biosRom[i];
    }
    if (i < 0x8000) {
      return readExt ? readMap[i] : currentBank2[i & 0x1FFF];
    }
    if (accessEnabled && i < 0x8400) {
      return ram[(segmentBase + (i & 0x03FF)) & 0xFFFF];
    }
    if (gvramEnabled && i >= 0xC000) {
      return (gvram[i & 0x3FFF] >>> writeShift) & 0xFF;
    }
    return ram[i];
  }

  protected void writeMemory(int i, int d) {
    if (i < 0x8000) {
      cycles += renderer.consumeCycle();
      // Writes below 0x8000 go to writeMap, never into the ROM arrays.
      writeMap[i] = d;
    } else if (accessEnabled && i < 0x8400) {
      cycles += renderer.consumeCycle();
      ram[(segmentBase + (i & 0x03FF)) & 0xFFFF] = d;
    } else if (gvramEnabled && i >= 0xC000) {
      i &= 0x3FFF;
      // The cycle cost uses the cell index, and writeKeepMask keeps the other planes' bytes.
      cycles += renderer.markCellWritten(i);
      gvram[i] = (gvram[i] & writeKeepMask) | (d << writeShift);
    } else {
      cycles += renderer.consumeCycle();
      ram[i] = d;
    }
  }
}
