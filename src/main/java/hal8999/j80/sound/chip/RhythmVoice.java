/*
 * Plays one of six rhythm samples loaded from 16-bit mono PCM WAV files. Each file is converted
 * once, at the first construction for its index, into log-scale attenuation values. The result is
 * cached in a static table shared by every voice with that index. nextSample adds the voice's
 * level attenuation to each stored value and turns the sum back into linear amplitude through
 * ATTENUATION_TABLE and a shift. setSampleFiles must be called before a voice is built, because
 * cached data is never reloaded.
 */
package hal8999.j80.sound.chip;

import hal8999.util.AppException;
import hal8999.util.Utils;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/** リズム音源のチャンネル */
public final class RhythmVoice {
  protected RhythmVoice(int pIndex) {
    // Indexes 0-5 select a rhythm sample, and index 6 uses the silent fallback that is already in
    // place.
    if (sampleCache[pIndex] == null) loadSample(pIndex);
    this.samples = sampleCache[pIndex];
  }

  /** 音源を初期化します。
   * */
  protected final void reset() {
    active = false;
    sampleIndex = 0;
    // setFineLevel also sets both masks from its argument, here clearing them, so the masks are
    // set to all ones only afterwards.
    setCoarseLevel(63);
    setFineLevel(0);
    leftMask = rightMask = -1;
    lastOutput = 0;
  }

  /** 開始位置をリセットし、演奏状態のオン／オフを設定します。
   * @param pActive 演奏状態
   */
  protected final void setActive(boolean pActive) {
    active = pActive;
    if (active) sampleIndex = 0;
  }

  /** トータル・レベルを設定します。
   * */
  protected final void setCoarseLevel(int pValue) {
    // Levels are attenuations in units where 2048 halves the amplitude. The coarse level adds
    // pValue*256 and the fine level adds (31 - value)*256, so a larger fine value is louder. After
    // reset the total is 63*256 + 31*256 = 24064.
    levelHigh = pValue<<8;
    attenuation = levelHigh + levelLow;
  }

  /** 個別レベルと出力チャンネルを設定します。
   * */
  protected final void setFineLevel(int pValue) {
    levelLow = (0x001f - (pValue & 0x1f))<<8;
    attenuation = levelHigh + levelLow;
    leftMask = (pValue & 0x80) == 0x80 ? -1 : 0;
    rightMask = (pValue & 0x40) == 0x40 ? -1 : 0;
  }

  /** 音源データを出力します。
   * */
  protected final int nextSample() {
    if (!active) return 0;
    int vCurrent = samples[sampleIndex++];
    // When the last sample is taken the voice stops itself, but that sample is still output.
    if (sampleIndex == samples.length) active = false;
    if (vCurrent >= 0) {
      int vValue;
      // Stored values are attenuations that carry the sign of the original sample. A sum of 0x8000
      // or more is silence; otherwise the low 11 bits pick a table entry and the upper bits shift
      // it right by whole halvings. For example, 2048 gives 65536>>>1 = 32768, and 4096+1024 gives
      // table[1024] = 46340 >>> 2 = 11585.
      if ((vValue = vCurrent + attenuation) >= 0x8000) return 0;
      return ATTENUATION_TABLE[vValue & 0x007ff]>>>(vValue>>>11);
    } else {
      int vValue;
      if ((vValue = -vCurrent + attenuation) >= 0x8000) return 0;
      return -(ATTENUATION_TABLE[vValue & 0x007ff]>>>(vValue>>>11));
    }
  }

  /** リズム音のサンプルデータを左チャンネルに出力します。 */
  protected final int outputLeft() {
    return (lastOutput = nextSample()) & leftMask;
  }

  /** リズム音のサンプルデータを右チャンネルに出力します。 */
  protected final int outputRight() {
    return lastOutput & rightMask;
  }

  /**
   * Entry i is 65536*2^(-i/2048), so the table covers one halving, from 65536 down to just above
   * 32768.
   */
  private static final int[] ATTENUATION_TABLE = new int[2048];

  static {
    for (int i = 0; i < ATTENUATION_TABLE.length; i ++)
      ATTENUATION_TABLE[i] = (int) (65536.0 * Math.pow(2.0, -0.00048828125 * i));
  }

  private static String[] rhythmNames = {
    "BassDrum","SnareDrum","TopCymbal","Hi-Hat","TomTom","Rimshot"
  };
  private static File[] sampleFiles = new File[6];
  /**
   * Slots 0-5 cache the converted samples. Slot 6 holds the single value 0x8000, which nextSample
   * turns into 0 for any non-negative attenuation.
   */
  private static int[][] sampleCache = new int[7][];

  static {
    sampleCache[6] = new int[] { 0x8000 };
  }

  public static void setSampleFiles(File[] pFiles) {
    for (int i = 0; i < pFiles.length; i ++) sampleFiles[i] = pFiles[i];
  }

  private static void loadSample(int pIndex) {
    // A missing file, an I/O error or a rejected WAV header leaves the slot pointing at the silent
    // fallback instead of failing.
    String vLabel = new StringBuffer("RHYTHM[").append(rhythmNames[pIndex]).append("]").toString();
    File vFile;
    if ((vFile = sampleFiles[pIndex]) == null) {
      Utils.printWarning(vLabel, "UnDefined");
      sampleCache[pIndex] = sampleCache[6];
      return;
    }
    BufferedInputStream vInputStream = null;
    try {
      vInputStream = new BufferedInputStream(new FileInputStream(vFile));
      int[] vFormat = readWav(vInputStream, null);
      // vFormat[1] here is the data chunk size in bytes, with two bytes per 16-bit sample.
      int[] vData = new int[vFormat[1]>>>1];
      double vDenominator = Math.log(0.00048828125);
      int vValue;
      // Each sample becomes 2048*log2(32768/|v|), since 22528/11 = 2048 and the denominator is
      // log(2^-11). Full scale 32768 gives 0 and 16384 gives 2048, which the table maps back to
      // 65536 and 32768. Zero becomes 0x8000, which plays as silence. Negative samples are read as
      // unsigned values, restored to their magnitude before the log, and stored negated.
      for (int i = 0; i < vData.length; i ++)
        if ((vValue = readLittleEndian(vInputStream, 2)) == 0)
          vData[i] = 0x8000;
        else if ((vValue & 0x00008000) == 0x00008000) //負数
          vData[i] = -(int) (22528.0*Math.log(-(vValue-0x00010000)*(1.0/0x8000))/vDenominator);
        else //正数
          vData[i] = (int) (22528.0*Math.log(vValue*(1.0/0x8000))/vDenominator);
      sampleCache[pIndex] = vData;
    } catch (IOException pException) {
      Utils.printWarningException(vLabel, pException);
      sampleCache[pIndex] = sampleCache[6];
    } catch (AppException pException) {
      Utils.printWarningException(vLabel, pException);
      sampleCache[pIndex] = sampleCache[6];
    } finally {
      if (vInputStream != null) try { vInputStream.close(); } catch (IOException pException) { Utils.abortWithError(vLabel, pException); }
    }
  }

  static private final int[] readWav(BufferedInputStream pInputStream, String pLabel) throws AppException, IOException {
    int vChunkId, vChunkSize;
    int[] vFormat = null;
    String vError = "'RIFF' Chunk Error";
    // Checks the RIFF tag and then the form type, then walks the chunks until the data chunk. It
    // returns the sample-rate field and the data size, leaving the stream at the first data byte.
    if (readLittleEndian(pInputStream, 4) != 0x46464952) throw new AppException(null, vError);
    vChunkSize = readLittleEndian(pInputStream, 4);
    vChunkId = readLittleEndian(pInputStream, 4);
    if (vChunkId != 0x45564157) throw new AppException(null, vError);
    while (true) {
      vChunkId = readLittleEndian(pInputStream, 4);
      vChunkSize = readLittleEndian(pInputStream, 4);
      // readLittleEndian yields -1 at the end of the stream, so running out of chunks is an error.
      if (vChunkId == -1) throw new AppException(null, vError);
      switch (vChunkId) {
      case 0x61746164: //'data'
        if (vFormat == null) throw new AppException(null, "XXX");
        return new int[] { vFormat[2], vChunkSize };
      case 0x20746d66: //'fmt '
        vError = "'fmt ' Subchunk Error";
        vFormat = new int[6];
        if ((vFormat[0] = readLittleEndian(pInputStream, 2)) == -1) throw new AppException(null, vError);
        if ((vFormat[1] = readLittleEndian(pInputStream, 2)) == -1) throw new AppException(null, vError);
        if ((vFormat[2] = readLittleEndian(pInputStream, 4)) == -1) throw new AppException(null, vError);
        if ((vFormat[3] = readLittleEndian(pInputStream, 4)) == -1) throw new AppException(null, vError);
        if ((vFormat[4] = readLittleEndian(pInputStream, 2)) == -1) throw new AppException(null, vError);
        if ((vFormat[5] = readLittleEndian(pInputStream, 2)) == -1) throw new AppException(null, vError);
        // Only format 1 with one channel and 16 bits per sample is accepted; the message lists
        // each field and marks the unsupported ones.
        if (vFormat[0] != 1 || vFormat[1] != 1 || vFormat[5] != 16) throw new AppException(null, vError, new StringBuffer("AudioFormat = ").append(vFormat[0]).append(vFormat[0] == 1 ? "" : " (Unsupported)").append("\nNumChannels = ").append(vFormat[1]).append(vFormat[1] == 1 ? "" : " (Unsupported)").append("\nBitsPerSample = ").append(vFormat[5]).append(vFormat[5] == 16 ? "" : " (Unsupported)").toString());
        // Skips any fmt bytes beyond the 16 already read.
        for (int i = 16; i < vChunkSize; i ++) if (pInputStream.read() == -1) throw new AppException(null, vError);
      break;
      default:
        vError = "'????' Subchunk Error";
        // Unknown chunks are skipped byte by byte.
        for (int i = 0; i < vChunkSize; i ++) if (pInputStream.read() == -1) throw new AppException(null, vError);
      break;
      }
    }
  }

  private static final int readLittleEndian(BufferedInputStream pInputStream, int pBytes) throws IOException {
    int vValue, vResult = 0;
    for (int i = 0; i < pBytes; i ++) {
      // Bytes are assembled low byte first, so 0x34 then 0x12 gives 0x1234; a short read returns
      // -1 for the whole value.
      if ((vValue = pInputStream.read()) == -1) return -1;
      vResult |= vValue<<(i * 8);
    }
    return vResult;
  }

  private final int[] samples;
  private boolean active;
  /**
   * sampleIndex is the next position to play, and both level setters keep attenuation equal to
   * levelHigh + levelLow.
   */
  private int sampleIndex, levelHigh, levelLow, attenuation;
  private int leftMask, rightMask, lastOutput;
}
