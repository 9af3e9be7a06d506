/*
 * Adds one timer chip on top of SoundSource's beep and relay output. setIrqEnable gates delivery
 * of the chip's timer interrupts to bit 4 of the sink. Each sample call ticks the chip's timers
 * before adding its sample to the base output. generateAndRecord stores the chip's share so that
 * getLastSample returns the same total as the last recorded call.
 */
package hal8999.j80.c.d.sound;

import emu.pc88.ConfigLoader;
import hal8999.j80.peripheral.TapeDecoder;
import hal8999.j80.sound.chip.BaseSoundChip;

public final class OnboardOpnBoard extends SoundSource {

  public BaseSoundChip opn;

  public TapeDecoder irqSink;
  public boolean irqEnabled;
  public int statusReg;

  private int lastOpnOutput;

  public OnboardOpnBoard(final ConfigLoader configLoader, final TapeDecoder tapeDecoder) {
    super(configLoader);

    int portBase[] = configLoader.portMappings[0][0];
    this.irqSink = tapeDecoder;
    opn = new BaseSoundChip(3993600, configLoader.soundParams[1], portBase[1], portBase[2], false);

    init();
  }

  private void init() {
    // Here interrupts start enabled and statusReg starts at 0; setIrqEnable changes them.
    this.irqEnabled = true;
    this.statusReg = irqEnabled ? 0 : 2;

    this.lastOpnOutput = 0;
  }

  @Override
  public final void reset(final boolean hard) {
    super.reset(hard);
    this.opn.reset();

    init();
  }

  public final void setIrqEnable(final int data) {
    // Example: data 0x02 masks and sets statusReg to 2. A later write of 0x00 unmasks and at once
    // raises bit 4 if the chip still has an interrupt pending.
    final boolean tmp = irqEnabled;
    // Only bit 1 is kept; a clear bit 1 enables interrupts.
    irqEnabled = ((statusReg = data & 2) == 0);

    // raise an interrupt that was held back while masked
    if (!tmp && irqEnabled && opn.isIrqPending()) {
      irqSink.setBit(4);
    }
  }

  @Override
  public final int generateSample(final int l) {
    // Timers keep ticking while masked, so an interrupt fired in that time stays pending for
    // setIrqEnable.
    if (opn.tickTimers(l)) {
      if (irqEnabled) {
        irqSink.setBit(4);
      }
    }

    return super.generateSample(l) + opn.getSample();
  }

  @Override
  public final int generateAndRecord(final int l) {
    if (opn.tickTimers(l)) {
      if (irqEnabled) {
        irqSink.setBit(4);
      }
    }

    return super.generateAndRecord(l) + (lastOpnOutput = opn.getSample());
  }

  @Override
  public final int getLastSample() {
    return super.getLastSample() + lastOpnOutput;
  }

  @Override
  public final void setOption(final int id, final int i) {
    // Only ids 1 and 2 are handled, mapped to configure slots 0 and 1. SoundSource's setOption
    // does nothing, so id 0 has no effect.
    switch (id) {
      case 1:
        opn.configure(0, i);
        break;
      case 2:
        opn.configure(1, i);
        break;
    }
  }

  @Override
  public final String getOptionName(final int id) {
    switch (id) {
      case 1:
        return "Onboard OPN : FM";
      case 2:
        return "Onboard OPN : SSG";
    }
    return null;
  }

}
