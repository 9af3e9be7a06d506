/*
 * Emulates two board layouts chosen by n. With n == 0 there are four tone chips, each with its own
 * volume. Any other n gives two pairs of chips sharing one volume per pair. Data ports fill
 * primaryData and secondaryData. Command ports go through writeRegister2, which either latches a
 * command or replays the latched one as a register select or write. Port methods for a feature the
 * layout lacks do nothing. Each render call advances a phase counter that drives the status bit
 * and sums one sample from all four chips.
 */
package hal8999.j80.c.d.board;

import emu.sound.SoundChip;
import hal8999.util.Utils;

public final class SsgBoard extends SoundBoard {

  private boolean isPcs8081;
  private boolean isPcs8007;
  /**
   * Command bits are 0x30 in the four-chip layout and 0xF0 in the paired layout. Only the paired
   * layout can latch 0x80 or 0xC0, which address the second chip of a pair.
   */
  private int commandMask;
  /**
   * Maps channel l to a chip. Shift 0 gives chip l. Shift 1 gives chip 2l, or 2l+1 for the
   * secondary commands.
   */
  private int chipShift;
  private int[] primaryData;
  private int[] secondaryData;
  /**
   * Latched command per channel. After init it is 0xff, which matches no case, so an execute write
   * with no command latched does nothing.
   */
  private int[] lastCommand;
  private int phase;
  private int timerBit;
  private SoundChip[] chips = new SoundChip[4];
  private int lastOutput;

  /**
   * m holds volume settings. The four-chip layout reads m[0] to m[3]; the paired layout reads m[0]
   * and m[1].
   */
  protected SsgBoard(final int l, final int[] m, final int n) {
    isPcs8081 = n == 0;
    isPcs8007 = !isPcs8081;
    commandMask = isPcs8081 ? 0b110000 : 0b1111_0000;
    chipShift = isPcs8081 ? 0 : 1;

    if (isPcs8081) {
      chips[0] = new SoundChip(1789_772, l, m[0], 0, true);
      chips[1] = new SoundChip(1789_772, l, m[1], 0, true);
      chips[2] = new SoundChip(1789_772, l, m[2], 0, false);
      chips[3] = new SoundChip(1789_772, l, m[3], 0, false);
      primaryData = new int[4];
      secondaryData = new int[4];
      lastCommand = new int[4];
      Utils.printLabeled("BUS", "PCS-8081 #1 - AY-3-8910");
      Utils.printLabeled("   ", "PCS-8081 #2 - AY-3-8910");
      Utils.printLabeled("   ", "PCS-8081 #3 - AY-3-8910");
      Utils.printLabeled("   ", "PCS-8081 #4 - AY-3-8910");
    } else {
      chips[0] = new SoundChip(1789_772, l, m[0], 0, true);
      chips[1] = new SoundChip(1789_772, l, m[0], 0, true);
      chips[2] = new SoundChip(1789_772, l, m[1], 0, false);
      chips[3] = new SoundChip(1789_772, l, m[1], 0, false);
      primaryData = new int[2];
      secondaryData = new int[2];
      lastCommand = new int[2];
      Utils.printLabeled("BUS", "PCS-8007 #1 - AY-3-8910 x2");
      Utils.printLabeled("   ", "PCS-8007 #2 - AY-3-8910 x2");
    }

    init();
  }

  private void init() {
    for (int idx = 0; idx < primaryData.length; ++idx) {
      primaryData[idx] = 0xff;
      secondaryData[idx] = 0xff;
      lastCommand[idx] = 0xff;
    }

    phase = 0;
    timerBit = 0;
    lastOutput = 0;
  }

  public final void reset2(final boolean bool) {
    chips[0].reset();
    chips[1].reset();
    chips[2].reset();
    chips[3].reset();
    init();
  }

  public final void writeLevel(final int data) {
    primaryData[0] = data;
  }

  public final void writeGate(final int data) {
    if (isPcs8007) {
      secondaryData[0] = data;
    }
  }

  public final void writeSelect(final int data) {
    writeRegister2(0, data);
  }

  public final void writeTone(final int data) {
    primaryData[1] = data;
  }

  public final void writeNoise(final int data) {
    if (isPcs8007) {
      secondaryData[1] = data;
    }
  }

  public final void writeMixer(final int data) {
    writeRegister2(1, data);
  }

  public final void writeVolume(final int data) {
    if (isPcs8081) {
      primaryData[2] = data;
    }
  }

  public final void writeEnvelope(final int data) {
    if (isPcs8081) {
      writeRegister2(2, data);
    }
  }

  public final void writePan(final int data) {
    if (isPcs8081) {
      primaryData[3] = data;
    }
  }

  public final void writeTimer(final int data) {
    if (isPcs8081) {
      writeRegister2(3, data);
    }
  }

  public final int readStatusA() {
    return timerBit;
  }

  public final int readStatusB() {
    return timerBit;
  }

  /**
   * In the paired layout the third and fourth status ports read 0xff instead of the timer bit.
   */
  public final int readStatusC() {
    return isPcs8007 ? 0xff : timerBit;
  }

  public final int readStatusD() {
    return isPcs8007 ? 0xff : timerBit;
  }

  // a write with no command bits executes the latched command, otherwise the command is latched
  private void writeRegister2(final int l, final int data) {
    int tmp;

    // Example in the paired layout: writeSelect(0x30) latches 0x30. A following writeSelect(0x05)
    // has no bits in 0xF0, so chip 0 selects the register stored in primaryData[0].
    if ((tmp = data & commandMask) == 0) {
      switch (lastCommand[l]) {
        case 0x20:
          chips[l << chipShift].writeRegister(primaryData[l]);
          break;
        case 0x30:
          chips[l << chipShift].selectRegister(primaryData[l]);
          break;
        case 0x80:
          chips[(l << chipShift) | 1].writeRegister(secondaryData[l]);
          break;
        case 0xc0:
          chips[(l << chipShift) | 1].selectRegister(secondaryData[l]);
          break;
      }
    } else {
      lastCommand[l] = tmp;
    }
  }

  public final int render(final int l) {
    // One subtraction handles one wrap; for example, phase 800 plus l 10 gives 810, which becomes
    // 6.
    if ((phase += l) >= 804) {
      phase -= 804;
    }

    // The bit is 1 for phase 0 to 535 and 0 for 536 to 803, so it is high for 536 of every 804
    // units.
    timerBit = phase < 536 ? 1 : 0;

    return chips[0].nextSample() + chips[1].nextSample() + chips[2].nextSample() + chips[3].nextSample();
  }

  public final int renderAndLatch(final int l) {
    if ((phase += l) >= 804) {
      phase -= 804;
    }

    timerBit = phase < 536 ? 1 : 0;
    lastOutput = chips[0].nextSample() + chips[1].nextSample() + chips[2].nextSample() + chips[3].nextSample();

    return lastOutput;
  }

  public final int getLastOutput() {
    return lastOutput;
  }

  /**
   * Four-chip layout: ids 0 to 3 each rebuild one chip. Paired layout: id 0 rebuilds chips 0 and
   * 1, and id 1 rebuilds chips 2 and 3. Other ids are ignored.
   */
  public final void writeRegister(final int id, final int i) {
    if (isPcs8081) {
      switch (id) {
        case 0:
          chips[0].buildVolumeTables(i);
          break;
        case 1:
          chips[1].buildVolumeTables(i);
          break;
        case 2:
          chips[2].buildVolumeTables(i);
          break;
        case 3:
          chips[3].buildVolumeTables(i);
          break;
      }
    } else {
      switch (id) {
        case 0:
          chips[0].buildVolumeTables(i);
          chips[1].buildVolumeTables(i);
          break;
        case 1:
          chips[2].buildVolumeTables(i);
          chips[3].buildVolumeTables(i);
          break;
      }
    }
  }

  public final String getName(final int id) {
    switch (id) {
      case 0:
        return isPcs8081 ? "PCS-8081 : #1" : "PCS-8007 : #1";
      case 1:
        return isPcs8081 ? "PCS-8081 : #2" : "PCS-8007 : #2";
      case 2:
        return isPcs8081 ? "PCS-8081 : #3" : null;
      case 3:
        return isPcs8081 ? "PCS-8081 : #4" : null;
    }
    return null;
  }
}
