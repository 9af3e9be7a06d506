/*
 * Extends SoundSource with a tone chip written through channel, mixer and control ports, plus a
 * constant 2047 offset while sing is active. setType decides from bit 11 of the type whether sing
 * is available at all. setToneEnable switches sing on from bit 7 of the same data that sets the
 * base beep. Each sample is the base output plus the sing level plus one tone-chip sample. The
 * recorded path keeps the added part for getLastSample.
 */
package hal8999.j80.c.d.sound;

import emu.pc88.ConfigLoader;
import audio.ToneGenerator;
import hal8999.util.Utils;

public class PcgBoard extends SoundSource {

  private boolean singEnabled;
  private boolean singActive;
  private ToneGenerator toneChip;
  private int lastOutput2;

  public PcgBoard(final ConfigLoader configLoader, final int getBCD2SHL) {
    super(configLoader);

    int portBase[] = configLoader.portMappings[0][0];
    // Runs during construction, so sing availability is fixed from getBCD2SHL unless setType is
    // called again.
    setType(getBCD2SHL);
    toneChip = new ToneGenerator(3993600, configLoader.soundParams[1], portBase[0]);
  }

  @Override
  public void reset(final boolean hard) {
    super.reset(hard);
    lastOutput2 = 0;
  }

  public final void writePsgAddress(final int data) {
    toneChip.setMixer(data);
  }

  public final void writeChannelA(final int data) {
    toneChip.writePeriod(0, data);
  }

  public final void writeChannelB(final int data) {
    toneChip.writePeriod(1, data);
  }

  public final void writeChannelC(final int data) {
    toneChip.writePeriod(2, data);
  }

  public final void writeNoise(final int data) {
    toneChip.setControl(data);
  }

  @Override
  public final void setToneEnable(final int data) {
    super.setToneEnable(data);
    // Needs both availability and bit 7. For example, 0xA0 turns on the beep (bit 5) and sing,
    // while 0x80 sings without the beep.
    singActive = (singEnabled && ((data & 0x80) == 0x80));
  }

  @Override
  public int generateSample(final int l) {
    return super.generateSample(l)
      + (singActive ? 2047 : 0)
      + toneChip.nextSample();
  }

  @Override
  public int generateAndRecord(final int l) {
    return super.generateAndRecord(l)
      + (lastOutput2 = ((singActive ? 2047 : 0) + toneChip.nextSample()));
  }

  @Override
  public int getLastSample() {
    return super.getLastSample() + lastOutput2;
  }

  @Override
  public void setOption(final int id, final int i) {
    // Only option 0 exists here, setting the tone chip volume; subclasses route their extra ids
    // elsewhere.
    switch (id) {
      case 0:
        toneChip.setVolume(i);
        break;
    }
  }

  @Override
  public String getOptionName(final int id) {
    switch (id) {
      case 0:
        return "PCG8800";
    }
    return null;
  }

  @Override
  public final void setType(final int type) {
    // 0b100000000000 is bit 11, value 2048.
    this.singEnabled = ((type & 0b100000000000) == 0b100000000000);

    Utils.printToggle("CMD SING", singEnabled);
  }
}
