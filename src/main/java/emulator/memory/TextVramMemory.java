/*
 * Memory map with two 32K BIOS planes at 0x0000-0x7FFF, a GVRAM window at 0x8000-0xBFFF switched
 * by enableGvram and resetWritePlane, and main RAM elsewhere. setLock, together with the readCs0
 * and readCs1 flags, decides whether the low 32K comes from a BIOS plane or from readMap and
 * writeMap. The access methods add renderer cycles on every access. GraphicsVramMemory reuses the
 * protected constructor and loadBiosBanks.
 */
package emulator.memory;

import emu.pc88.ConfigLoader;
import hal8999.video.TileRenderer;
import hal8999.util.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class TextVramMemory extends BankedMemory {
  /**
   * Assigned only by the public constructor.
   */
  private TileRenderer renderer;

  protected int[][] planes;
  protected int[] gvram;
  protected boolean gvramEnabled;

  public TextVramMemory(
    ConfigLoader config,
    int waitMode,
    int[] ram,
    int[] gvram,
    TileRenderer renderer
  ) {
    this(new int[2][0x8000], ram, gvram, config.extRamSize, renderer);
    this.renderer = renderer;

    loadBiosBanks(config, planes);

    setWaitMode(waitMode);
    reset(true);
  }

  protected TextVramMemory(
    int[][] banks,
    int[] ram,
    int[] gvram,
    int extRamSize,
    TileRenderer renderer
  ) {
    super(ram, extRamSize, renderer);
    planes = banks;
    this.gvram = gvram;
  }

  /**
   * Plane 0 gets the whole BIOS. Plane 1 copies its first 0x6000 bytes and takes 0x6000-0x7FFF
   * from romNames[5], so the two planes differ only in their top 8K.
   */
  protected final void loadBiosBanks(ConfigLoader config, int[][] p) {
    int[] buf0 = p[0];

    loadBiosRoms(config, buf0);

    int[] buf1 = p[1];

    for (int n = 0; n < 0x6000; n++) { // 0x0000 - 0x5FFF
      buf1[n] = buf0[n];
    }
    loadRom("BIOS[R4II]", buf1, 0x6000, 0x2000, config.romNames[5], config.romOffsets[5]);
  }

  public void reset(boolean coldReset) {
    int i;

    if (coldReset) {
      // Pairs of 0x00, 0xFF fill the space below 0x8000 and pairs of 0xFF, 0x00 fill the space
      // above it, 128 bytes per inner pass.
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

    setLock(0);
    setPortControl(0);
    selectBank(0);

    gvramEnabled = false;

    cycles = 0;
  }

  /**
   * Derives the wait counts from bit 6 of the mode.
   */
  public void setWaitMode(int wwm) {
    waitMain = 1 - ((wwm >>> 6) & 1);
    waitExt = 1;
    waitRom = waitMain;
  }

  /**
   * Bit 0 selects the BIOS plane, bit 1 locks writes.
   */
  public void setLock(int lock) {
    // Bit 0 picks plane 0 or 1 directly.
    biosRom = planes[lock & 1];
    writeLocked = (lock & 0x02) == 0x02;

    readExt = writeLocked || readCs0;
    // Writes below 0x8000 reach writeMap only while the lock is set or readCs1 is on.
    writeExt = writeLocked || readCs1;
  }

  public final void enableGvram() {
    gvramEnabled = true;
  }

  public void resetWritePlane() {
    gvramEnabled = false;
  }

  /**
   * Save dump of "GVRAM#n".
   */
  public final File filterRamStateFile(File f, int n) {
    // The n*8 shift picks plane n's byte from each of the 0x4000 cells.
    int s = n << 3;
    String label = new StringBuffer("GVRAM#").append(n).toString();

    if ((f = Utils.checkWritable(label, f)).isDirectory()) return f;
    Utils.printOutgoing(label, f, false);

    BufferedOutputStream bos = null;

    try {
      bos = new BufferedOutputStream(new FileOutputStream(f, false));
      for (int i = 0; i < 0x4000; i++) {
        bos.write((gvram[i] >>> s) & 0xFF);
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

  protected int readSlow(int i) {
    if (i < 0x8000) {
      // readSlow charges waitExt on every path, while read charges waitRom only for BIOS reads.
      cycles += renderer.takeCyclesAdd(waitExt);
      return readExt ? readMap[i] : biosRom[i];
    }
    if (i < 0xC000 && gvramEnabled) {
      cycles += renderer.takeCyclesAdd(waitExt);
      // Returns the whole packed cell, not a single plane byte.
      return gvram[i & 0x3FFF];
    }
    cycles += renderer.takeCyclesAdd(waitExt);
    return ram[i];
  }

  protected int read(int i) {
    if (i < 0x8000) {
      if (readExt) {
        cycles += renderer.takeCycles();
        return readMap[i];
      }
      cycles += renderer.takeCyclesAdd(waitRom);
      return biosRom[i];
    }
    if (i < 0xC000 && gvramEnabled) {
      cycles += renderer.takeCycles();
      return gvram[i & 0x3FFF];
    }
        
    cycles += renderer.takeCycles();
    return ram[i];
  }

  protected void writeMemory(int i, int d) {
    if (i < 0x8000) {
      // A blocked write still costs the same cycles.
      if (writeExt) {
        cycles += renderer.takeCyclesWide();
        writeMap[i] = d;
      } else {
        cycles += renderer.takeCyclesWide();
      }
    } else if (i < 0xC000 && gvramEnabled) {
      i &= 0x3FFF;
      cycles += renderer.markAndTakeCycles(i);
      // Stores d as the entire cell value.
      gvram[i] = d;
    } else {
      cycles += renderer.takeCyclesWide();
      ram[i] = d;
    }
  }
}
