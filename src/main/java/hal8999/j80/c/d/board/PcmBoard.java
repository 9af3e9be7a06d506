/*
 * Emulates a 1-bit PCM output. writeReset sets a target level of 0 or 32640 from bit 0. Each
 * render step moves a filter state toward that level using a step table, then scales it down by a
 * volume shift. Both the shift and the table come from writeRegister, which the constructor calls
 * once for each of the two configured settings.
 */
package hal8999.j80.c.d.board;

import app.sound.output.SoundOutput;
import hal8999.util.Utils;

public final class PcmBoard extends SoundBoard {

  private int level;
  private int volumeShift;
  private int sampleRate;
  private int[] filterTable;
  private int filterState;
  private int lastOutput;

  protected PcmBoard(final int sampleRate, final int[] settings) {
    this.sampleRate = sampleRate;
    filterTable = new int[256];
    Utils.printLabeled("BUS", "1bit PCM (PB0)");

    writeRegister(0, settings[0]);
    writeRegister(1, settings[1]);
  }

  public final void reset2(final boolean bool) {
    level = 0;
    lastOutput = 0;
  }

  public final void writeReset(final int data) {
    level = (data & 1) == 0 ? 0 : 32640;
  }

  public final int render(final int l) {
    // Uses the same table and the same 7 that fillStepTable received in writeRegister.
    filterState = SoundOutput.clampStep(filterTable, 7, filterState, level);
    return filterState >>> volumeShift;
  }

  public final int renderAndLatch(final int l) {
    filterState = SoundOutput.clampStep(filterTable, 7, filterState, level);
    lastOutput = filterState >>> volumeShift;
    return lastOutput;
  }

  public final int getLastOutput() {
    return lastOutput;
  }

  public final void writeRegister(final int id, final int i) {
    switch (id) {
      case 0:
        // Setting 0 shifts by 15, which turns the full level 32640 into 0. Settings 1 to 5 give
        // shifts 4 down to 0; for example, 3 gives 32640 >>> 2 = 8160.
        volumeShift = i == 0 ? 15 : 5 - i;
        break;
      case 1:
        // A setting outside 1 to 5 fills the step table with j left at 0.0.
        double j = 0.0;
        switch (i) {
          case 1:
            j = 6.25e-5;
            break;
          case 2:
            j = 1.25e-4;
            break;
          case 3:
            j = 2.5e-4;
            break;
          case 4:
            j = 5.0e-4;
            break;
          case 5:
            j = 1.0e-3;
            break;
        }

        SoundOutput.fillStepTable(filterTable, 7, sampleRate, j);
        break;
    }
  }

  public final String getName(final int id) {
    switch (id) {
      case 0:
        return "1bit PCM : Volume";
      case 1:
        return "1bit PCM : LPF";
    }
    return null;
  }
}
