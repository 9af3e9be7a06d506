/*
 * Combines PcgBoard's beep, relay, tone chip and sing output with one timer chip reached through
 * writeOpnAddress and writeOpnData. setIrqControl uses bit 7 to mask or unmask the chip's
 * interrupts, which are delivered to bit 4 of the sink. Each sample call ticks the chip before
 * adding its sample to the inherited output. Option 0 goes to PcgBoard's tone volume; options 1
 * and 2 go to the chip.
 */
package hal8999.j80.c.d.sound;

import emu.pc88.ConfigLoader;
import hal8999.j80.peripheral.TapeDecoder;
import hal8999.j80.sound.chip.BaseSoundChip;

public final class OpnPcgBoard extends PcgBoard {

  public BaseSoundChip opn;

  private TapeDecoder irqSink;
  private boolean irqEnabled;
  public int statusReg;

  private int lastOpnOutput;

  public OpnPcgBoard(final ConfigLoader configLoader, final int getBCD2SHL, final TapeDecoder tapeDecoder) {
    super(configLoader, getBCD2SHL);

    int portBase[] = configLoader.portMappings[0][0];
    this.irqSink = tapeDecoder;
    opn = new BaseSoundChip(3993600, configLoader.soundParams[1], portBase[1], portBase[2], false);

    init();
  }

  private void init() {
    this.irqEnabled = false;
    // Starts masked with statusReg at 128 until setIrqControl writes a value with bit 7 clear.
    this.statusReg = irqEnabled ? 0 : 128;

    this.lastOpnOutput = 0;
  }

  @Override
  public final void reset(final boolean hard) {
    super.reset(hard);
    opn.reset();

    init();
  }

  public final void setIrqControl(final int data) {
    final boolean tmp = irqEnabled;
    // Example: 0x80 masks and sets statusReg to 128; 0x00 enables and sets it to 0.
    irqEnabled = ((statusReg = data & 128) == 0);

    // raise an interrupt that was held back while masked
    if (!tmp && irqEnabled && opn.isIrqPending()) {
      irqSink.setBit(4);
    }
  }

  public final void writeOpnAddress(final int data) {
    opn.setAddress(data);
  }

  public final void writeOpnData(final int data) {
    opn.writeData(data);
  }

  @Override
  public final int generateSample(final int l) {
    // Ticking happens even while masked, so a timer interrupt stays pending until setIrqControl
    // unmasks.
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

    // The chip sample is stored so that getLastSample returns this call's total without rendering
    // again.
    return super.generateAndRecord(l) + (lastOpnOutput = opn.getSample());
  }

  @Override
  public final int getLastSample() {
    return super.getLastSample() + lastOpnOutput;
  }

  @Override
  public final void setOption(final int id, final int i) {
    switch (id) {
      case 0:
        super.setOption(id, i);
        break;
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
      case 0:
        return super.getOptionName(id);
      case 1:
        return "Onboard OPN : FM";
      case 2:
        return "Onboard OPN : SSG";
    }
    return null;
  }

}
