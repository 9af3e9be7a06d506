/*
 * Models one four-operator FM channel. Register writes go to four FmOperator objects that produce
 * the waveforms, while the channel keeps the frequency registers, the algorithm and the output
 * masks. nextSample runs operator 0, with optional self-feedback from its last two outputs. It
 * then wires the other operators in one of eight arrangements chosen by algorithm and returns the
 * summed outputs; nextSampleModulated does the same with an external modulation input. Frequency
 * writes are stored first and reach the operators according to mode: in mode 0 all four follow
 * operator 4's value, otherwise each uses its own.
 */
package hal8999.j80.sound.chip;

/** FM音源のチャンネル */
public final class FmChannel {
  /** FM音源チャンネルを初期化します。
   * @param pClock オペレータに渡すクロック
   */
  protected FmChannel(int pClock) {
    operators = new FmOperator [] {
      new FmOperator(pClock),
      new FmOperator(pClock),
      new FmOperator(pClock),
      new FmOperator(pClock)
    };
  }

  /** チャンネルを初期化します。
   * */
  protected final void reset() {
    mode = 0;
    for (int i = 0; i < 4; i ++) {
      operators[i].reset();
      frequencyRegs[i] = frequencyHighRegs[i] = 0;
    }
    // A shift of 9 means no feedback; see nextSample.
    prescaleShift = 9;
    algorithm = 0;
    sample = previousSample = 0;
    multiplier = RATE_SHIFT_TABLE[0];
    outputShift = SCALE_TABLE[0];
    leftMask = rightMask = -1;
    lastOutput = 0;
  }

  /** ＬＦＯの設定を全オペレータに渡します。
   * */
  protected final void writeLfo(int pValue) {
    operators[0].writeLfo(pValue);
    operators[1].writeLfo(pValue);
    operators[2].writeLfo(pValue);
    operators[3].writeLfo(pValue);
  }

  /** 各オペレータのキーオン状態を設定します。
   * */
  protected final void keyOn(int pValue) {
    // Bits 4 to 7 key operators 0 to 3. When operator 0's setKeyOn returns true, the feedback
    // history is cleared so feedback restarts from zero.
    if (operators[0].setKeyOn((pValue & 0x10) == 0x10)) {
      sample = previousSample = 0;
    }
    operators[1].setKeyOn((pValue & 0x20) == 0x20);
    operators[2].setKeyOn((pValue & 0x40) == 0x40);
    operators[3].setKeyOn((pValue & 0x80) == 0x80);
  }

  /** 動作を停止させます。
   * */
  protected final void keyOff() {
    // Acts only in modes 2 and above; in modes 0 and 1 it returns without touching the operators.
    if (mode < 2) return;
    operators[0].keyOff();
    operators[1].keyOff();
    operators[2].keyOff();
    operators[3].keyOff();
    sample = previousSample = 0;
  }

  /** 動作モードを設定します。
   * @param pMode 動作モード（2で各オペレータが個別の周波数を持つ）
   */
  protected final void setMode(int pMode) {
    // Only mode 2 turns on each operator's special mode. Frequencies are reapplied only when
    // crossing between mode 0 and a nonzero mode, so switching between two nonzero modes leaves
    // operator frequencies as they are.
    boolean vSpecialMode = pMode == 2;
    operators[0].setSpecialMode(vSpecialMode);
    operators[1].setSpecialMode(vSpecialMode);
    operators[2].setSpecialMode(vSpecialMode);
    operators[3].setSpecialMode(vSpecialMode);
    if (pMode == 0) {
      if (mode > 0) {
        // Back to normal mode: all four operators follow operator 4's frequency again.
        int vFNum = frequencyRegs[3] & 0x07ff;
        int vBlock = frequencyRegs[3]>>>11;
        operators[0].setFrequency(vFNum, vBlock);
        operators[1].setFrequency(vFNum, vBlock);
        operators[2].setFrequency(vFNum, vBlock);
        operators[3].setFrequency(vFNum, vBlock);
      }
    } else if (mode == 0) {
      // Into a special mode: each operator takes its own stored frequency.
      operators[0].setFrequency(frequencyRegs[0] & 0x07ff, frequencyRegs[0]>>>11);
      operators[1].setFrequency(frequencyRegs[1] & 0x07ff, frequencyRegs[1]>>>11);
      operators[2].setFrequency(frequencyRegs[2] & 0x07ff, frequencyRegs[2]>>>11);
      operators[3].setFrequency(frequencyRegs[3] & 0x07ff, frequencyRegs[3]>>>11);
    }
    mode = pMode;
  }

  /** オペレータ4のＦナンバ上位の値を保持します。
   * */
  protected final void setDetune3(int pValue) {
    // The high byte is only cached, with bits 0-5 moved up 8 bits, and nothing reaches the
    // operators until the matching low byte is written, so the high byte must be written first.
    frequencyHighRegs[3] = (pValue & 0x3f) << 8;
  }

  /** 指定オペレータのＦナンバ上位の値を保持します。
   * */
  protected final void setDetune(int pOperator, int pValue) {
    frequencyHighRegs[pOperator] = (pValue & 0x3f) << 8;
  }

  /** オペレータ4のＦナンバを設定します。通常モードでは全オペレータに反映されます。
   * */
  protected final void setFrequencyOp4(int pValue) {
    // The cached high bits and the low byte form a 14-bit value whose top 3 bits are the block and
    // whose low 11 bits are the F-number. For example, high 0x22 and low 0x69 give 0x2269, which
    // is block 4 with F-number 0x269.
    int vValue = frequencyRegs[3] = frequencyHighRegs[3] | pValue;
    int vBlock = vValue>>>11;
    int vFNum = vValue & 0x07ff;
    operators[3].setFrequency(vFNum, vBlock);
    // Operator 4 is always updated; the other three follow it only in mode 0.
    if (mode > 0) return;
    operators[2].setFrequency(vFNum, vBlock);
    operators[1].setFrequency(vFNum, vBlock);
    operators[0].setFrequency(vFNum, vBlock);
  }

  /** 指定オペレータのＦナンバを設定します。
   * */
  protected final void setFrequencyOp(int pOperator, int pValue) {
    int vValue = frequencyRegs[pOperator] = frequencyHighRegs[pOperator] | pValue;
    // In mode 0 the value is only stored; setMode applies it when a nonzero mode is entered.
    if (mode == 0) return;
    operators[pOperator].setFrequency(vValue & 0x07ff, vValue>>>11);
  }

  /** フィードバックとアルゴリズムを設定します。
   * */
  protected final void setPrescale(int pValue) {
    // Bits 3-5 give a feedback level f and a shift of 9-f, so f = 0 keeps the shift at 9 and
    // disables feedback; bits 0-2 select the algorithm. Clearing the samples keeps the old
    // feedback history out of the new setting.
    prescaleShift = 9 - ((pValue>>>3) & 0x07);
    algorithm = pValue & 0x07;
    sample = previousSample = 0;
  }

  /** オペレータのレジスタを設定します。
   * */
  protected final void setOperatorAttack(int pOperator, int pValue) {
    operators[pOperator].setAttack(pValue);
  }

  /** オペレータのレジスタを設定します。
   * */
  protected final void setOperatorDecay(int pOperator, int pValue) {
    operators[pOperator].setDecay(pValue);
  }

  /** オペレータのレジスタを設定します。
   * */
  protected final void setOperatorSustain(int pOperator, int pValue) {
    operators[pOperator].setSustain(pValue);
  }

  /** オペレータのレジスタを設定します。
   * */
  protected final void setOperatorRelease(int pOperator, int pValue) {
    operators[pOperator].setRelease(pValue);
  }

  /** オペレータのレジスタを設定します。
   * */
  protected final void setOperatorSustainLevel(int pOperator, int pValue) {
    operators[pOperator].setSustainLevel(pValue);
  }

  /** オペレータのレジスタを設定します。
  * */
  protected final void setOperatorKeyScale(int pOperator, int pValue) {
    operators[pOperator].setKeyScale(pValue);
  }

  /** オペレータのレジスタを設定します。
  * */
  protected final void setOperatorMultiplier(int pOperator, int pValue) {
    operators[pOperator].setMultiplier(pValue);
  }

  /** 出力チャンネル選択と変調感度を設定します。
   * */
  protected final void setFeedbackControl(int pValue) {
    // Bits 7 and 6 enable left and right output; bits 0-2 index RATE_SHIFT_TABLE and bits 4-5
    // index SCALE_TABLE, giving the factors used by nextSampleModulated.
    leftMask = (pValue & 0x80) == 0x80 ? -1 : 0;
    rightMask = (pValue & 0x40) == 0x40 ? -1 : 0;
    multiplier = RATE_SHIFT_TABLE[pValue & 0x07];
    outputShift = SCALE_TABLE[(pValue >>> 4) & 0x03];
  }

  /** 次のサンプルデータを出力します。
   */
  protected final int nextSample() {
    // With feedback, operator 0 is modulated by the sum of its last two outputs shifted right by
    // prescaleShift. With f = 7 the shift is 2, so outputs of 1000 and 1200 feed in 550.
    if (prescaleShift == 9) {
      sample = operators[0].nextSample();
    } else {
      int vSignal = (previousSample+sample)>>prescaleShift;
      previousSample = sample;
      sample = operators[0].modulate(vSignal);
    }
    // Algorithm 0 chains operators 0, 1, 2 and 3 in series, and only operator 3's output is
    // returned. Higher numbers split the chain, up to 7, where all four outputs are summed. Where
    // two outputs meet, they are added before they modulate the next operator.
    switch (algorithm) {
      case 0:
        return operators[3].modulate(operators[2].modulate(operators[1].modulate(sample)));
      case 1:
        return operators[3].modulate(operators[2].modulate(sample + operators[1].nextSample()));
      case 2:
        return operators[3].modulate(sample + operators[2].modulate(operators[1].nextSample()));
      case 3:
        return operators[3].modulate(operators[2].nextSample() + operators[1].modulate(sample));
      case 4:
        // Here two separate pairs, 2 into 3 and 0 into 1, are summed.
        return operators[3].modulate(operators[2].nextSample()) + operators[1].modulate(sample);
      case 5:
        return operators[3].modulate(sample) + operators[2].modulate(sample) + operators[1].modulate(sample);
      case 6:
        return operators[3].nextSample() + operators[2].nextSample() + operators[1].modulate(sample);
    default: //case 7:
      return operators[3].nextSample() + operators[2].nextSample() + operators[1].nextSample() + sample;
    }
  }

  /** 次のサンプルデータを出力します。
   * @param pModulator 変調入力
   */
  protected final int nextSampleModulated(int pModulator) {
    // Precedence gives (pModulator*multiplier)>>8, so multiplier 4 turns 256 into 4 and multiplier
    // 0 cancels it. vRounded adds 0x8000 before shifting by outputShift: 0x4000 with shift 7 gives
    // 0xC000>>7 = 384. Both values are passed to every operator call below.
    int vMultiplied = pModulator * multiplier>>8;
    int vRounded = (pModulator + 0x8000)>> outputShift;
    if (prescaleShift == 9) {
      sample = operators[0].nextSampleWithLfo(vMultiplied, vRounded);
    } else {
      int vSignal = (previousSample+sample)>>prescaleShift;
      previousSample = sample;
      sample = operators[0].modulateWithLfo(vSignal, vMultiplied, vRounded);
    }
    // The wiring matches nextSample, with each operator call replaced by its variant that takes
    // the two derived values.
    switch (algorithm) {
      case 0:
        return operators[3].modulateWithLfo(operators[2].modulateWithLfo(operators[1].modulateWithLfo(sample, vMultiplied, vRounded), vMultiplied, vRounded), vMultiplied, vRounded);
      case 1:
        return operators[3].modulateWithLfo(operators[2].modulateWithLfo(sample + operators[1].nextSampleWithLfo(vMultiplied, vRounded), vMultiplied, vRounded), vMultiplied, vRounded);
      case 2:
        return operators[3].modulateWithLfo(operators[2].modulateWithLfo(operators[1].nextSampleWithLfo(vMultiplied, vRounded), vMultiplied, vRounded) + sample, vMultiplied, vRounded);
      case 3:
        return operators[3].modulateWithLfo(operators[2].nextSampleWithLfo(vMultiplied, vRounded) + operators[1].modulateWithLfo(sample, vMultiplied, vRounded), vMultiplied, vRounded);
      case 4:
        return operators[3].modulateWithLfo(operators[2].nextSampleWithLfo(vMultiplied, vRounded), vMultiplied, vRounded) + operators[1].modulateWithLfo(sample, vMultiplied, vRounded);
      case 5:
        return operators[3].modulateWithLfo(sample, vMultiplied, vRounded) + operators[2].modulateWithLfo(sample, vMultiplied, vRounded) + operators[1].modulateWithLfo(sample, vMultiplied, vRounded);
      case 6:
        return operators[3].nextSampleWithLfo(vMultiplied, vRounded) + operators[2].nextSampleWithLfo(vMultiplied, vRounded) + operators[1].modulateWithLfo(sample, vMultiplied, vRounded);
    default: //case 7:
      return operators[3].nextSampleWithLfo(vMultiplied, vRounded) + operators[2].nextSampleWithLfo(vMultiplied, vRounded) + operators[1].nextSampleWithLfo(vMultiplied, vRounded) + sample;
    }
  }

  /** FM音源のサンプルデータを左チャンネルに出力します。 */
  protected final int outputLeft() {
    // outputLeft and outputWithInput are the calls that compute a new sample; outputRight only
    // reuses lastOutput, so one of them must come first.
    return (lastOutput = nextSample()) & leftMask;
  }

  protected final int outputWithInput(int pModulator) {
    return (lastOutput = nextSampleModulated(pModulator)) & leftMask;
  }

  /** FM音源のサンプルデータを右チャンネルに出力します。 */
  protected final int outputRight() {
    return lastOutput & rightMask;
  }

  /**
   * RATE_SHIFT_TABLE is indexed by bits 0-2 and SCALE_TABLE by bits 4-5 of setFeedbackControl; the
   * index 0 entries are the reset values.
   */
  private static final int[] RATE_SHIFT_TABLE = { 0, 1, 2, 4, 6, 12, 24, 48 };
  private static final int[] SCALE_TABLE = { 17, 7, 5, 4 };

  private int mode;
  private final int[] frequencyHighRegs = new int[4];
  /**
   * frequencyRegs holds the combined 14-bit value per operator, and frequencyHighRegs the cached
   * high bits waiting for the low byte.
   */
  private final int[] frequencyRegs = new int[4];
  private int prescaleShift, algorithm, previousSample, sample;
  /**
   * Index 3 is the operator the methods call operator 4.
   */
  private FmOperator[] operators;
  private int multiplier, outputShift;
  private int leftMask, rightMask, lastOutput;
}
