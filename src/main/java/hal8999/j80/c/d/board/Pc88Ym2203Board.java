/*
 * Emulates a sound board with two tone chips, each reached through an address and data port pair,
 * and one timer chip whose interrupts go to a bit on the shared sink. Port writes go straight to
 * the chips. writeBank gates interrupt delivery and keeps the gate state for readLevel. Each
 * render call ticks the timer chip, raises the configured bit if a timer fires while enabled, and
 * sums one sample from every chip. renderAndLatch also keeps that sum for getLastOutput.
 */
package hal8999.j80.c.d.board;

import hal8999.j80.peripheral.TapeDecoder;
import hal8999.j80.sound.chip.BaseSoundChip;
import emu.sound.SoundChip;
import hal8999.util.Utils;

public final class Pc88Ym2203Board extends SoundBoard {

  private SoundChip psg1;
  private SoundChip psg2;

  private BaseSoundChip opn;
  private TapeDecoder tapeDec;
  /**
   * Sink bit number: 3 when exactly one of irqSelect and irqInvert is true, 4 when both are equal.
   */
  private int irqBit;
  private boolean irqEnabled;
  /**
   * Keeps only bit 7 of the last bank write: 0 means enabled, 128 means masked.
   */
  private int statusReg;
  private int lastOutput;

  protected Pc88Ym2203Board(final int sampleRate, final int[] volumes, final TapeDecoder tapeDecoder, final boolean irqSelect, final boolean irqInvert) {
    psg1 = new SoundChip(1996_800, sampleRate, volumes[0], 0, true);
    psg2 = new SoundChip(1996_800, sampleRate, volumes[0], 0, true);
    Utils.printLabeled("BUS", "PC-8801-10 - AY-3-8910 x2");

    tapeDec = tapeDecoder;
    irqBit = (irqSelect ^ irqInvert) ? 3 : 4;
    opn = new BaseSoundChip(3993_600, sampleRate, volumes[1], volumes[2], false);
    Utils.printLabeled("   ", "PC-8801-11 - YM2203 (INT" + irqBit + ")");

    init();
  }

  private void init() {
    irqEnabled = false;
    // Starts masked, so readLevel returns 128 until a bank write clears bit 7.
    statusReg = irqEnabled ? 0 : 128;
    lastOutput = 0;
  }

  public final void reset2(final boolean bool) {
    psg1.reset();
    psg2.reset();
    opn.reset();
    init();
  }

  public final void writeAddressB(final int data) {
    psg1.selectRegister(data);
  }

  public final void writeDataB(final int data) {
    psg1.writeRegister(data);
  }

  public final void writeAddressC(final int data) {
    psg2.selectRegister(data);
  }

  public final void writeDataC(final int data) {
    psg2.writeRegister(data);
  }

  public final void writeAdpcm(final int data) {
    opn.setAddress(data);
  }

  public final void writeFlag(final int data) {
    opn.writeData(data);
  }

  public final void writeBank(final int data) {
    final boolean tmp = irqEnabled;
    // Example: data 0x80 masks and sets statusReg to 128; data 0x00 enables and sets it to 0.
    irqEnabled = ((statusReg = data & 128) == 0);

    // raise an interrupt that was held back while masked
    if (!tmp && irqEnabled && opn.isIrqPending()) {
      tapeDec.setBit(irqBit);
    }
  }

  public final int readCounterA() {
    return psg1.readRegister();
  }

  public final int readCounterB() {
    return psg2.readRegister();
  }

  public final int readStatus() {
    return opn.getStatus();
  }

  public final int readData() {
    return opn.readStatus();
  }

  public final int readLevel() {
    return statusReg;
  }

  public final int render(final int ticks) {
    // The timer chip is ticked even while masked, so a pending interrupt survives for writeBank to
    // deliver.
    if (opn.tickTimers(ticks) && irqEnabled) {
      tapeDec.setBit(irqBit);
    }
    return psg1.nextSample() + psg2.nextSample() + opn.getSample();
  }

  public final int renderAndLatch(final int ticks) {
    if (opn.tickTimers(ticks) && irqEnabled) {
      tapeDec.setBit(irqBit);
    }
    lastOutput = psg1.nextSample() + psg2.nextSample() + opn.getSample();
    return lastOutput;
  }

  public final int getLastOutput() {
    return lastOutput;
  }

  /**
   * Id 0 rebuilds the volume tables of both tone chips at once. Ids 1 and 2 go to configure slots
   * 0 and 1 of the timer chip. Other ids are ignored.
   */
  public final void writeRegister(final int id, final int i) {
    switch (id) {
      case 0:
        psg1.buildVolumeTables(i);
        psg2.buildVolumeTables(i);
        break;
      case 1:
        opn.configure(0, i);
        break;
      case 2:
        opn.configure(1, i);
        break;
    }
  }

  public final String getName(final int id) {
    switch (id) {
      case 0:
        return "PC-8801-10";
      case 1:
        return "PC-8801-11 : FM";
      case 2:
        return "PC-8801-11 : SSG";
    }
    return null;
  }
}
