/*
 * Extends SoundSource with a tone chip that also receives the config's pcg flag and type. Channel
 * A writes go to period slots 0 and 3. setPcmPlaying switches the chip's output index between 0
 * and 3 unless the chip is in square output mode. Each sample adds the chip output to the base
 * beep and relay sum. The recorded path keeps the chip part for getLastSample.
 */
package hal8999.j80.c.d.sound;

import emu.pc88.ConfigLoader;
import audio.ToneGenerator;

public final class PsgBoard extends SoundSource {

  private ToneGenerator toneChip;
  private String boardName;
  private int lastChipOutput;

  public PsgBoard(final ConfigLoader configLoader) {
    super(configLoader);

    int[] portBase;

    portBase = configLoader.portMappings[0][0];
    boardName = configLoader.pcgName;
    toneChip = new ToneGenerator(3993600, configLoader.soundParams[1], portBase[0], configLoader.hasPcg, configLoader.newType);
  }

  @Override
  public final void reset(final boolean hard) {
    super.reset(hard);
    lastChipOutput = 0;
  }

  public final void writePsgAddress(final int data) {
    toneChip.setMixer(data);
  }

  public final void writeChannelA(final int data) {
    toneChip.writePeriod(0, data);
    // Slot 3 mirrors channel A; setPcmPlaying selects index 3 when the flag is false.
    toneChip.writePeriod(3, data);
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

  public final int generateSample(final int l) {
    return super.generateSample(l) + toneChip.nextSample();
  }

  public final int generateAndRecord(final int l) {
    return super.generateAndRecord(l) + (lastChipOutput = toneChip.nextSample());
  }

  public final int getLastSample() {
    return super.getLastSample() + lastChipOutput;
  }

  public final void setOption(final int id, final int i) {
    switch (id) {
      case 0:
        toneChip.setVolume(i);
        break;
    }
  }

  public final String getOptionName(final int id) {
    switch (id) {
      case 0:
        // Option 0's label is the config's pcgName.
        return boardName;
    }
    return null;
  }

  @Override
  public final void setPcmPlaying(final boolean enabled) {
    final ToneGenerator chip = this.toneChip;
    // Skipped while squareOut is set. Otherwise toneOut follows the flag, outIndex becomes 0 when
    // enabled or 3 when not, and updateLevels runs after both fields have changed.
    if (!chip.squareOut) {
      chip.toneOut = enabled;
      chip.outIndex = chip.toneOut ? 0 : 3;
      chip.updateLevels();
    }
  }
}
