/*
 * Emulates one ADPCM sound channel over a sample memory of 262144 entries, one byte per entry.
 * Register writes set the start, end and limit addresses, the playback rate, the panning and a
 * mode, and setMode chooses what happens next. The channel can record step by step or read back
 * through writeData and readSample. It can also play memory back in nextSample, or decode bytes
 * pushed directly through writeData. Playback adds phaseRate to a phase accumulator for each
 * output sample, decodes two 4-bit codes per memory byte with decodeAdpcm, and interpolates
 * linearly between the decoded values. Status bits pass through statusMask and are cleared by
 * writeKeyControl.
 */
package hal8999.j80.sound.chip;

import hal8999.util.Utils;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/** ADPCM音源のチャンネル */
public final class AdpcmChannel {
  /** Mラインアドレス・レジスタ（Start-Address）を設定し、現在のアドレスも同じ値で初期化します。
   * */
  protected final void setStartRegister(int pValue, int pMask) {
    // The mask keeps the register bits that are not being written and pValue supplies the new
    // ones, so a register can be built from separate partial writes.
    startRegister = (startRegister & pMask) | pValue;
    // Converts the register to a byte address: 0x0010 gives 0x10<<5 = 0x200 with wide addressing,
    // otherwise 0x10<<2 = 0x40.
    start = wideAddressing ? (startRegister & 0x1fff) << 5 : startRegister<<2;
    currentAddress = start;
  }

  /** Mラインアドレス・レジスタ（End-Address）を設定します。
   * */
  protected final void setEndRegister(int pValue, int pMask) {
    endRegister = (endRegister & pMask) | pValue;
    // End and limit addresses point at the last byte of their unit, so the low bits are filled in:
    // 0x0010 gives 0x21f wide or 0x43 narrow.
    endAddress = wideAddressing ? ((endRegister & 0x1fff) << 5) | 0x1f : (endRegister<<2) | 3;
  }

  /** Mラインアドレス・レジスタ（Limit-Address）を設定します。
   * */
  protected final void setLimitRegister(int pValue, int pMask) {
    limitRegister = (limitRegister & pMask) | pValue;
    limit = wideAddressing ? ((limitRegister & 0x1fff) << 5) | 0x1f : (limitRegister<<2) | 3;
  }

  /** 再生レート・レジスタを設定し、位相の増分を計算します。
   * */
  protected final void setRateRegister(int pValue, int pMask) {
    rateRegister = (rateRegister & pMask) | pValue;
    // Rates below 2360 are raised to 2360. With rateScale 256 and a register of 2360, phaseRate is
    // 604160 and phaseRatio is 2^26/604160 = 111.
    phaseRate = rateScale * (rateRegister < 2360 ? 2360 : rateRegister);
    phaseRatio = 67108864 / phaseRate;
    // nextSample divides by phaseRatio, so it is kept at least 1 even for very large phase rates.
    if (phaseRatio == 0) phaseRatio = 1;
  }

  /** 出力チャンネルとアドレスの単位を設定します。
   * */
  protected final void applyAddressRegisters(int pValue) {
    // Bit 7 enables left output and bit 6 right output; each mask is all ones or zero and is ANDed
    // with the sample. Bit 1 selects 32-byte units instead of 4-byte units, and all three
    // addresses are recomputed so the change also applies to registers written earlier.
    leftMask = (pValue & 0x80) == 0x80 ? -1 : 0;
    rightMask = (pValue & 0x40) == 0x40 ? -1 : 0;
    wideAddressing = (pValue & 0x02) == 0x02;
    if (wideAddressing) {
      start = (startRegister & 0x1fff) << 5;
      endAddress = ((endRegister & 0x1fff) << 5) | 0x1f;
      limit = ((limitRegister & 0x1fff) << 5) | 0x1f;
    } else {
      start = startRegister<<2;
      endAddress = (endRegister<<2) | 3;
      limit = (limitRegister<<2) | 3;
    }
  }

  /** 演奏状態を設定します。
   * */
  protected final void setMode(int pValue) {
    // Bit 0 stops the channel; otherwise bits 5-6 together with bit 7 choose the mode, for example
    // 0xA0 playback (4), 0x20 reading (2), 0x60 step recording (1) and 0x80 direct decoding (6).
    if ((pValue & 0x01) == 1) {
      mode = -1;
    } else switch (pValue & 0x60) {
      case 0x00:
        if ((pValue & 0x80) == 0x80) {
          mode = 6;
          initDecoder();
          setStatusBits(32);
        } else
          mode = -1;
      break;
      case 0x60:
        if ((pValue & 0x80) == 0x80) {
          mode = 3;
          setStatusBits(32);
        } else {
          mode = 1;
          stepDelay = 8;
        }
      break;
      case 0x40:
        if ((pValue & 0x80) == 0x80) {
          mode = 5;
        } else
          mode = -1;
      break;
      case 0x20:
        if ((pValue & 0x80) == 0x80) {
          mode = 4;
          // Bit 4 requests looping at the end address; decodeState -1 makes the first playback
          // step reinitialise the decoder.
          looping = (pValue & 0x10) == 0x10;
          setStatusBits(32);
          decodeState = -1;
        } else {
          mode = 2;
          // Reading starts with an empty two-entry read-ahead: readSample returns slot 0 and
          // refills slot 1, so the first two reads return 0.
          bufferDelay = 8;
          decodeBuffer[1] = decodeBuffer[0] = 0;
        }
      break;
    default:
      mode = -1;
    }
  }

  /** ステータスをクリアするか、ステータスのマスクを設定して該当ビットをクリアします。
   * */
  protected final void writeKeyControl(int pValue) {
    if ((pValue & 0x80) == 0x80) {
      status = 0;
    } else {
      // & binds tighter than ^, so each of the low five bits set in pValue becomes a cleared mask
      // bit. For example, 0x04 gives mask 0xfb, which clears status bit 2 now and blocks it later.
      // Bit 7 instead clears all status without changing the mask.
      statusMask = pValue & 0x1f ^ 0xff;
      status &= statusMask;
    }
  }

  /** データ・レジスタを読み出します。
   * */
  protected final int readSample() {
    switch (mode) {
      case 2:
        int vBuffer = decodeBuffer[0];
        decodeBuffer[0] = decodeBuffer[1];
        // Once currentAddress equals endAddress, no more memory is fetched: slot 1 gets the -1
        // marker, and when that marker has shifted into slot 0 the channel turns idle.
        if (currentAddress == endAddress)
          if (decodeBuffer[0] == -1) {
            mode = 0;
            doneDelay = 12;
          } else {
            decodeBuffer[1] = -1;
            bufferDelay = 8;
          }
        else {
          decodeBuffer[1] = sampleData[currentAddress];
          // The address wraps to 0 after limit, and the 18-bit mask keeps it inside the
          // 262144-entry memory.
          currentAddress = currentAddress == limit ? 0 : (currentAddress + 1) & 0x3ffff;
          bufferDelay = 8;
        }
        return vBuffer;
      case 5:
        return 0xff;
      case 7:
        return 0xff;
      default:
        return 0xff;
    }
  }

  /** ステータスビットを読み出します。
   * */
  protected final int readStatus(int pMask) {
    // In the idle, writing and reading modes, the pending delay value is ORed into status through
    // statusMask on every read. The result is the caller's pMask filtered by statusMask plus the
    // status bits that are set.
    switch (mode) {
      case 0: //IDLING
        setStatusBits(doneDelay);
      break;
      case 1: //WRITING
        setStatusBits(stepDelay);
      break;
      case 2: //READING
        setStatusBits(bufferDelay);
      break;
    }
    return (pMask & statusMask) | status;
  }

  /** ADPCM信号のサンプルデータを出力します。（モノラル出力）
   * */
  protected final int nextSample() {
    switch (mode) {
      case -1:
      case 0: //IDLING
        return 0;
      case 4: //PLAYING RECORDED SOUND
        // Between decoded values, stepAccumulator grows by stepDelta on each call and is added,
        // shifted right by 4, to predictor. With phaseRatio 111, about 27 calls pass before the
        // phase reaches 2^24. By then stepAccumulator is about 27*diff*64/111, roughly diff<<4, so
        // the output lands near the next value.
        if ((phaseAccumulator += phaseRate) < 16777216)
          return ((predictor + ((stepAccumulator += stepDelta)>>4)) * volume)>>8;
        // Each 2^24 of phase consumes one 4-bit code, and the loop handles rates that pass more
        // than one per call. A decode step reads a byte, puts its high nibble's value in slot 0
        // and its low nibble's in slot 1, and ramps from slot 1's old value toward slot 0. A fetch
        // step ramps from slot 0 toward slot 1 and advances the address.
        do {
          if (decodeState != 0) { //DECODE
            if (decodeState == -1) initDecoder();
            int vData = sampleData[currentAddress];
            predictor = decodeBuffer[decodeState];
            decodeBuffer[1] = decodeAdpcm(decodeBuffer[0] = decodeAdpcm(predictor, vData>>>4), vData & 0x0f);
            stepDelta = ((decodeBuffer[stepAccumulator=0] - predictor)<<6) / phaseRatio;
            decodeState = 0;
          } else { //FETCH
            predictor = decodeBuffer[decodeState];
            stepDelta = ((decodeBuffer[decodeState = 1] - predictor)<<6) / phaseRatio;
            stepAccumulator = 0;
            if (currentAddress == endAddress)
              if (!looping) {
                mode = 0;
                doneDelay = 12;
                // Without looping the channel goes idle, and break leaves only the do-while, so
                // the last predictor is still returned.
                break;
              } else {
                // With looping, playback restarts at start, sets status bit 4 and reinitialises
                // the decoder on the next step.
                currentAddress = start;
                setStatusBits(4);
                decodeState = -1;
              }
            else
              currentAddress = currentAddress == limit ? 0 : (currentAddress + 1) & 0x3ffff;
          }
        } while ((phaseAccumulator -= 16777216) >= 16777216);
        return (predictor * volume)>>8;
      case 6: //PLAYING WAVE
        if ((phaseAccumulator += phaseRate) < 16777216)
          return ((predictor + ((stepAccumulator += stepDelta)>>4)) * volume)>>8;
        do {
          // Each step swaps decodeState between 0 and 1 and ramps from one slot's value toward the
          // other's, both filled by writeData; status bit 8 is set on steps that move to slot 0.
          predictor = decodeBuffer[decodeState];
          stepDelta = ((decodeBuffer[decodeState = 1 - decodeState] - predictor)<<6) / phaseRatio;
          stepAccumulator = 0;
          if (decodeState == 0) setStatusBits(8);
        } while ((phaseAccumulator -= 16777216) >= 16777216);
        return (predictor * volume)>>8;
      case 8: //NOP
        return 0;
    default:
      return 0;
    }
  }

  /** ADPCM信号のサンプルデータを左チャンネルに出力します。 */
  protected final int outputLeft() {
    // Only this method advances the channel; outputRight repeats the cached value, so the left
    // call must come first for each sample.
    return (lastOutput = nextSample()) & leftMask;
  }

  /** ADPCM信号のサンプルデータを右チャンネルに出力します。 */
  protected final int outputRight() {
    return lastOutput & rightMask;
  }

  /** ADPCMデコーダを初期化します。 */
  private final void initDecoder() {
    // The predictor starts at 0 and the step size delta at its floor of 0x7f; decodeState 1 makes
    // the next playback step decode a fresh byte.
    decodeBuffer[1] = 0;
    decodeState = 1;
    predictor = 0;
    delta = 0x7f;
  }

  /** 出力レベルを設定します。
   * */
  protected final void setLevel(int pValue) {
    // Output is (value * volume) >> 8, so level 255 gives volume 256 and passes samples unscaled,
    // while level 0 scales them to 1/256.
    volume = pValue + 1;
  }

  protected AdpcmChannel(int pClock, int pSamplingRate) {
    // rateScale must be set before setRateRegister uses it.
    rateScale = ((pClock / 72)<<8) / pSamplingRate;
    setRateRegister(0, 0);
    sampleData = new int[262144];
  }

  /** 音源を初期化します。
   * @param pBothChannels メモリの内容も初期化します。
   */
  protected final void reset(boolean pBothChannels) {
    // When pBothChannels is set, sample memory is zeroed. The start, end, limit and rate registers
    // keep their values, but the derived addresses are reset to cover the whole memory.
    if (pBothChannels)
      for (int p = 0; p < sampleData.length; p ++)
        sampleData[p] = 0;
    mode = -1;
    status = 0;
    // 0xe3 leaves status bits 2-4 (values 4, 8 and 16) masked until writeKeyControl changes the
    // mask.
    statusMask = 0xe3;
    start = 0;
    endAddress = limit = 262143;
    looping = false;
    currentAddress = 0;
    phaseAccumulator = 0;
    leftMask = rightMask = -1;
    lastOutput = 0;
  }

  /** マスクに従ってステータスビットをセットします。 */
  private void setStatusBits(int pValue) {
    status |= pValue & statusMask;
  }

  /** データ・レジスタへの書き込みを行います。
   * */
  protected final void writeData(int pValue) {
    switch (mode) {
      case 1: //STEP-RECORDING
        // Each written byte is stored and the address advances; at the end address the byte is
        // still stored, then the channel turns idle with doneDelay ready for readStatus.
        sampleData[currentAddress] = pValue;
        if (currentAddress == endAddress) {
          mode = 0;
          doneDelay = 12;
        } else {
          currentAddress = currentAddress == limit ? 0 : (currentAddress + 1) & 0x3ffff;
          stepDelay = 8;
        }
      break;
      case 6: //ENCODING
        // A written byte becomes two decoded values, the high nibble into slot 0 and the low
        // nibble into slot 1, continuing from the current predictor and delta.
        decodeBuffer[1] = decodeAdpcm(decodeBuffer[0] = decodeAdpcm(predictor, pValue>>>4), pValue & 0x0f);
        decodeState = 1;
        setStatusBits(32);
      break;
    }
  }

  protected final void flushStatus() {
    switch (mode) {
      case 8: //NOP
      break;
    }
  }

  protected final void writeNoop(int pValue) {}

  protected final File loadSample(String pLabel, File pFile, long pOffset) {
    File vFile;
    // A directory result is returned at once and nothing is loaded.
    if ((vFile = Utils.checkExisting(pLabel, pFile)).isDirectory()) return vFile;
    Utils.printIncoming(pLabel, vFile, false);
    BufferedInputStream vInputStream = null;
    try {
      vInputStream = new BufferedInputStream(new FileInputStream(vFile));
      // The offset is skipped one byte at a time. read returns -1 at end of file and & 0xff turns
      // that into 0xff, so memory past a short file fills with 0xff.
      for (long s = 0; s < pOffset; s ++) vInputStream.read();
			for (int p = 0; p < sampleData.length; p ++)
        sampleData[p] = vInputStream.read() & 0xff;
    } catch (IOException pException) {
      Utils.printWarningException(pLabel, pException);
    } finally {
      // A close failure goes to Utils.abortWithError, while a read failure only prints a warning
      // and keeps whatever was loaded.
      if (vInputStream != null) try { vInputStream.close(); } catch (IOException pException) { Utils.abortWithError(pLabel, pException); }
    }
    return vFile;
  }

  protected final File saveSample(String pLabel, File pFile, boolean pAppending) {
    File vFile;
    if ((vFile = Utils.checkWritable(pLabel, pFile)).isDirectory()) return vFile;
    Utils.printOutgoing(pLabel, vFile, false);
    BufferedOutputStream vOutputStream = null;
    try {
      vOutputStream = new BufferedOutputStream(new FileOutputStream(vFile, pAppending));
			for (int p = 0; p < sampleData.length; p ++)
        vOutputStream.write(sampleData[p]);
    } catch (IOException pException) {
      Utils.printWarningException(pLabel, pException);
    } finally {
      if (vOutputStream != null) try { vOutputStream.flush(); vOutputStream.close(); } catch (IOException pException) { Utils.abortWithError(pLabel, pException); };
    }
    return vFile;
  }

  protected static void clearStatics() {}
  protected static void idleStatics() {}

  private static final int[] STEP_ADJUST = {
    0x39, 0x39, 0x39, 0x39, 0x4d, 0x66, 0x80, 0x99
  };

  /** ADPCMデータを1ニブル分デコードし、予測値と量子化幅を更新します。
   * */
  private int decodeAdpcm(int pOutput, int pCommand) {
    // The low three bits give the magnitude v and bit 3 the sign. The step is delta*(2v+1)/8, then
    // delta is scaled by STEP_ADJUST[v]/64 and kept within 0x7f..0x6000. For example, delta 127
    // with code 7 adds 127*15>>>3 = 238 and sets delta to 127*153>>>6 = 303. Code 3 adds 111 and
    // leaves delta at the 127 floor.
    int vValue = pCommand & 0x07;
    int vTemp = (delta * ((vValue<<1) + 1))>>>3;
    if ((pCommand & 0x08) == 0) {
      // The result is clamped to the signed 16-bit range in both directions.
      if ((pOutput += vTemp) > Short.MAX_VALUE) pOutput = Short.MAX_VALUE;
    } else {
      if ((pOutput -= vTemp) < Short.MIN_VALUE) pOutput = Short.MIN_VALUE;
    }
    delta = (delta * STEP_ADJUST[vValue])>>>6;
    if (delta < 0x7f)
      delta = 0x7f;
    else if (delta > 0x6000)
      delta = 0x6000;
    return pOutput;
  }

  /**
   * Holds one int per byte of sample memory; advancing addresses wrap with 0x3ffff.
   */
  private final int[] sampleData;
  private int startRegister, endRegister, limitRegister;
  private int rateRegister, rateScale;
  /**
   * mode -1 means stopped, 0 idle after finishing, 1 step recording, 2 reading, 4 playback and 6
   * direct decoding; other values output silence.
   */
  private int mode, start, endAddress, limit, currentAddress, volume;
  private boolean looping, wideAddressing;
  /**
   * The three delays are ORed into status by readStatus in modes 0, 1 and 2.
   */
  private int status, statusMask, doneDelay, stepDelay, bufferDelay;
  /**
   * In playback and direct decoding it holds the two decoded values of a byte; in reading mode it
   * is the read-ahead pair, with -1 marking the end.
   */
  private final int[] decodeBuffer = new int[2];
  private int decodeState, delta, predictor;
  /**
   * phaseAccumulator counts up to 2^24 per code, while stepAccumulator and stepDelta drive the
   * interpolation.
   */
  private int phaseRate, phaseAccumulator, stepAccumulator, stepDelta, phaseRatio;
  private int leftMask, rightMask, lastOutput;
}
