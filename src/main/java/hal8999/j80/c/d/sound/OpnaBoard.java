/*
 * Combines PcgBoard's output with an extended chip that has four option slots and can load and
 * save sample data through files. In each sample call, a timer tick raises bit 4 of the sink only
 * while irqEnabled is set. The recorded path and getLastSample take the chip's direct and cached
 * samples rather than a field of this class. Reset passes the hard flag to the chip and returns
 * interrupts to the masked state.
 */
package hal8999.j80.c.d.sound;

import emu.pc88.ConfigLoader;
import hal8999.j80.peripheral.TapeDecoder;
import hal8999.j80.sound.chip.ExtendedSoundChip;

import java.io.File;

public final class OpnaBoard extends PcgBoard {

  public ExtendedSoundChip opna;

  public TapeDecoder irqSink;
  public boolean irqEnabled;
  public int statusReg;

  public OpnaBoard(final ConfigLoader configLoader, final int getBCD2SHL, final TapeDecoder tapeDecoder) {
    super(configLoader, getBCD2SHL);

    int portBase[] = configLoader.portMappings[0][0];
    this.irqSink = tapeDecoder;
    opna = new ExtendedSoundChip(7987200, configLoader.soundParams[1], portBase[1], portBase[2], portBase[3], portBase[4], false);

    init();
  }

  private void init() {
    this.irqEnabled = false;
    // Starts masked with statusReg at 128, like the other boards that use bit 7 as the mask.
    this.statusReg = irqEnabled ? 0 : 128;
  }

  @Override
  public final void reset(final boolean hard) {
    super.reset(hard);
    this.opna.resetChip(hard);

    init();
  }

  @Override
  public final int generateSample(final int l) {
    // The timers advance regardless of the mask, so timer state keeps moving while interrupts are
    // off.
    if (opna.tickTimers(l)) {
      if (irqEnabled) {
        irqSink.setBit(4);
      }
    }

    return super.generateSample(l) + opna.getSample();
  }

  @Override
  public final int generateAndRecord(final int l) {
    if (opna.tickTimers(l)) {
      if (irqEnabled) {
        irqSink.setBit(4);
      }
    }

    // generateSample adds getSample; this path adds getSampleDirect, and getLastSample adds
    // getCachedSample instead of a value stored here.
    return super.generateAndRecord(l) + opna.getSampleDirect();
  }

  @Override
  public final int getLastSample() {
    return super.getLastSample() + opna.getCachedSample();
  }

  @Override
  public final void setOption(final int id, final int i) {
    // Id 0 goes to PcgBoard's tone volume. Ids 1 to 4 map in order to the chip's configure slots 0
    // to 3, matching the names in getOptionName.
    switch (id) {
      case 0:
        super.setOption(id, i);
        break;
      case 1:
        opna.configure(0, i);
        break;
      case 2:
        opna.configure(1, i);
        break;
      case 3:
        opna.configure(2, i);
        break;
      case 4:
        opna.configure(3, i);
        break;
    }
  }

  @Override
  public final String getOptionName(final int id) {
    switch (id) {
      case 0:
        return super.getOptionName(id);
      case 1:
        return "Onboard OPNA : FM";
      case 2:
        return "Onboard OPNA : SSG";
      case 3:
        return "Onboard OPNA : RHYTHM";
      case 4:
        return "Onboard OPNA : ADPCM";
    }
    return null;
  }

  @Override
  public final File resolveDataFile(final File revisedFile) {
    // Both data hooks use the name "SB2@SYS": this one reads the ADPCM RAM back ("Debug:2") and the
    // path variant writes it ("Dump RAM").
    return opna.loadSample("SB2@SYS", revisedFile, 0L);
  }

  @Override
  public final File resolveDataPath(final File dataPath) {
    return opna.saveSample("SB2@SYS", dataPath, false);
  }
}
