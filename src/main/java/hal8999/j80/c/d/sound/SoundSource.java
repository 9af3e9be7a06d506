/*
 * Base sound source that plays a 2400 Hz beep from a precomputed wave table, plus relay clicks
 * from 1024 samples read from a ROM stream. The constructor sizes and fills the table as a plain
 * square or a sum of harmonics, then loads the relay samples. setBank starts one half of the relay
 * samples when the relay state changes. Each sample call advances both the beep and the relay
 * positions. Subclasses add their chips on top and override the option, type and file hooks, which
 * here do nothing or return their argument.
 */
package hal8999.j80.c.d.sound;

import emu.pc88.ConfigLoader;
import hal8999.util.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;

public class SoundSource {

  private boolean beepOn;
  private int wavePos;
  private int waveLength;
  private int[] waveTable;
  private int relayState;
  public boolean relaySoundEnabled;
  private boolean relayPlaying;
  private int relayPos;
  private int relayEnd;
  private int[] relaySample;
  private int relayStep;
  private int lastOutput;

  public SoundSource(final ConfigLoader config) {
    final int sampleRate = config.soundParams[1];
    beepOn = config.hasPcg;
    // When hasPcg is set the relay starts with bit 3 set (8), so a first setBank with bit 3 set
    // plays no click.
    relayState = config.hasPcg ? 8 : 0;

    // smallest number of 2400 Hz beep cycles that spans a whole number of samples
    int cycles;
    float d;
    // Example at 44100 Hz: cycles 1 to 7 give fractional d, such as 18.375 and 55.125. Cycles 8
    // gives 147.0 and breaks, so waveLength is 147. If no count up to 32 fits, cycles ends at 33.
    for (cycles = 1; cycles <= 32; cycles++) {
      d = (sampleRate * cycles) / 2400.0f;
      if (Math.round((d - Math.round(d)) * 100) == 0) {
        break;
      }
    }

    waveLength = Math.round((sampleRate * cycles) / 2400.0f);
    waveTable = new int[waveLength];

    if (config.beepValue == 0) {
      for (int i = 0; i < waveLength; i++) {
        final double u = ((2.0 * Math.PI) * cycles) / waveLength;
        // 2047 for the positive half of each cycle and 0 otherwise; using i + 1 shifts the phase
        // by one sample.
        waveTable[i] = (Math.sin(u * (i + 1)) > 0) ? 2047 : 0;
      }
    } else {
      for (int i = 0; i < waveLength; i++) {
        final double u = ((2.0 * Math.PI) * cycles) / waveLength;
        double value = 0;
        // square wave built from the first beepValue odd harmonics
        for (int k = 0; k < config.beepValue; k++) {
          value += (1.0 / (2 * k + 1)) * Math.sin(u * (2 * k + 1) * i);
        }
        // The 4/π-scaled sum swings around ±1, so the result centres on 1023 with an amplitude of
        // about 1023.
        waveTable[i] = (int) (((4.0 / Math.PI) * (value)) * (1023.0) + 1023.0);
      }
    }

    relaySoundEnabled = config.fastLoad;
    relaySample = new int[1024];

    BufferedInputStream stream = null;
    try {
      stream = new BufferedInputStream(config.romStream);
      // The model level picks a 1024-byte block, split into two 512-entry halves by setBank.
      stream.skip(1024 * config.level);
      for (int i = 0; i < 1024; ++i) {
        // Each byte is read as signed and shifted left 4, giving -2048 to 2032. A read past the
        // end (-1) becomes -16.
        relaySample[i] = ((byte) stream.read()) << 4;
      }
    } catch (final IOException e) {
      Utils.printWarningException("RELAY", e);
    } finally {
      if (stream != null) {
        try {
          stream.close();
        } catch (final IOException ee) {
          Utils.abortWithError("RELAY", ee);
        }
      }
    }

    // Above 24000 Hz every relay entry plays; otherwise every second one does, so a 512-entry half
    // lasts 512 or 256 output samples.
    relayStep = sampleRate > 24_000 ? 1 : 2;
  }

  public void reset(final boolean hard) {
    lastOutput = 0;
  }

  // switching the relay plays one half of the relay sample, chosen by the new state
  public final void setBank(final int data) {
    final int bank = data & 8;
    // Only a change in bit 3 plays a click; repeated writes with the same bit 3 return here.
    if ((relayState ^ bank) == 0) {
      return;
    }
    // Clearing bit 3 plays entries 512 to 1023 and setting it plays 0 to 511. When
    // relaySoundEnabled is false nothing plays, but relayState still updates.
    if (bank == 0) {
      relayPos = 512;
      relayEnd = 1024;
    } else {
      relayPos = 0;
      relayEnd = 512;
    }
    relayPlaying = relaySoundEnabled;
    relayState = bank;
  }

  public void setToneEnable(final int data) {
    beepOn = ((data & 0x20) == 32);
  }

  public int generateSample(final int l) {
    int v = beepOn ? waveTable[wavePos] : 0;
    // wavePos advances even while the beep is off, so the beep phase keeps running.
    wavePos = (wavePos + 1) % waveLength;
    if (relayPlaying) {
      v += relaySample[relayPos];
      relayPos += relayStep;
      relayPlaying = (relayPos < relayEnd);
    }
    return v;
  }

  public int generateAndRecord(int l) {
    lastOutput = beepOn ? waveTable[wavePos] : 0;
    wavePos = (wavePos + 1) % waveLength;
    if (relayPlaying) {
      lastOutput += relaySample[relayPos];
      relayPos += relayStep;
      relayPlaying = (relayPos < relayEnd);
    }
    return lastOutput;
  }

  public int getLastSample() {
    return lastOutput;
  }

  public void setOption(final int id, final int i) {

  }

  public String getOptionName(final int id) {
    return null;
  }

  public void setPcmPlaying(final boolean b) {
  }

  public void setType(final int type) {
  }

  public File resolveDataFile(final File revisedFile) {
    return revisedFile;
  }

  public File resolveDataPath(final File dataPath) {
    return dataPath;
  }
}
