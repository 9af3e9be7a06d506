package hal8999.j80.sound.chip;

/** FM音源のオペレータ */
public final class FmOperator {
  /** オペレータを初期化します。
   * @param pSamplingRate 出力のサンプリングレート
   */
  protected FmOperator(int pSamplingRate) {
    samplingRate = pSamplingRate;
  }

  /** オペレータを初期化します。（動作レートは保持します）
   * */
  protected final void reset() {
    detune = multiple = totalLevel = keyScale = 0;
    attackRate = decayRate = sustainRate = releaseRate = 0;
    sustainEnd = 0;
    ssgMode = 0;
    amEnabled = csmMode = keyed = inverted = false;
    fNumber = block = keyCode = 0;
    phase = 0;
    level = MAX_LEVEL;
    state = RELEASE;
    updatePhaseStep();
    updateRate();
  }

  /** チップ内部のオペレータ動作レートを設定します。
   * @param pRate 動作レート（クロック／(12 * 分周比)）
   */
  protected final void writeLfo(int pRate) {
    // The phase and the envelope advance once per operator cycle at this rate; the envelope
    // generator steps on every third cycle.
    phaseScale = 4096.0 * pRate / samplingRate;
    egScale = pRate / 3.0 / samplingRate;
    updatePhaseStep();
    updateRate();
  }

  /** キーオン／オフを設定します。
   * @return オフからオンに変わった場合true
   */
  protected final boolean setKeyOn(boolean pOn) {
    if (pOn == keyed) return false;
    keyed = pOn;
    if (pOn) startAttack(); else release();
    return pOn;
  }

  /** ＣＳＭモードでタイマーＡが満了した時のキーオン／オフを行います。
   * */
  protected final void keyOff() {
    // In CSM mode the timer keys the operator on and at once off again, so the note restarts and
    // goes straight into its release. A slot keyed on through register 0x28 is left alone.
    if (!csmMode || keyed) return;
    startAttack();
    release();
  }

  /** ＣＳＭモードを設定します。
   * */
  protected final void setSpecialMode(boolean pMode) {
    csmMode = pMode;
  }

  /** Ｆナンバとブロックを設定します。
   * */
  protected final void setFrequency(int pFNumber, int pBlock) {
    fNumber = pFNumber;
    block = pBlock & 0x07;
    // Key code: block, F-number bit 10, and bit 9 of the F-number rounded by bits 8 and 7.
    int vN3 = (pFNumber & 0x400) != 0 ? ((pFNumber & 0x380) != 0 ? 1 : 0) : ((pFNumber & 0x380) == 0x380 ? 1 : 0);
    keyCode = (block << 2) | ((pFNumber >>> 9) & 0x02) | vN3;
    updatePhaseStep();
    updateRate();
  }

  /** レジスタ0x30（ディチューン／マルチプル）を設定します。
   * */
  protected final void setAttack(int pValue) {
    detune = (pValue >>> 4) & 0x07;
    multiple = pValue & 0x0f;
    updatePhaseStep();
  }

  /** レジスタ0x40（トータル・レベル）を設定します。
   * */
  protected final void setDecay(int pValue) {
    // 0.75 dB per step, eight envelope units.
    totalLevel = (pValue & 0x7f) << 3;
  }

  /** レジスタ0x50（キー・スケール／アタック・レート）を設定します。
   * */
  protected final void setSustain(int pValue) {
    keyScale = pValue >>> 6 & 0x03;
    attackRate = pValue & 0x1f;
    updateRate();
  }

  /** レジスタ0x60（ＡＭ／ディケイ・レート）を設定します。
   * */
  protected final void setRelease(int pValue) {
    amEnabled = (pValue & 0x80) == 0x80;
    decayRate = pValue & 0x1f;
    updateRate();
  }

  /** レジスタ0x70（サステイン・レート）を設定します。
   * */
  protected final void setSustainLevel(int pValue) {
    sustainRate = pValue & 0x1f;
    updateRate();
  }

  /** レジスタ0x80（サステイン・レベル／リリース・レート）を設定します。
   * */
  protected final void setKeyScale(int pValue) {
    // 3 dB per step of the sustain level; 15 means 93 dB.
    int vLevel = pValue >>> 4 & 0x0f;
    sustainEnd = (vLevel == 15 ? 31 : vLevel) << 21;
    releaseRate = pValue & 0x0f;
    updateRate();
  }

  /** レジスタ0x90（ＳＳＧタイプ・エンベロープ）を設定します。
   * */
  protected final void setMultiplier(int pValue) {
    ssgMode = (pValue & 0x08) == 0x08 ? pValue & 0x0f : 0;
    if (ssgMode == 0) inverted = false;
    updateRate();
  }

  /** 変調入力なしで次のサンプルを出力します。 */
  protected final int nextSample() {
    return modulateWithLfo(0, 0, 0);
  }

  /** 変調入力を受けて次のサンプルを出力します。 */
  protected final int modulate(int pInput) {
    return modulateWithLfo(pInput, 0, 0);
  }

  /** ＬＦＯ付きで次のサンプルを出力します。 */
  protected final int nextSampleWithLfo(int pPitch, int pAmplitude) {
    return modulateWithLfo(0, pPitch, pAmplitude);
  }

  /** 変調入力とＬＦＯを受けて次のサンプルを出力します。
   * @param pInput 変調入力（出力と同じ単位）
   * @param pPitch 周波数変調（2^17分の1単位）
   * @param pAmplitude 振幅変調（エンベロープ単位の32分の1）
   */
  protected final int modulateWithLfo(int pInput, int pPitch, int pAmplitude) {
    // The output peaks at 2^24, and an input of that size shifts the phase by four cycles (a
    // full 32-bit phase is one cycle), so feedback 7 gives 4 pi.
    int vIndex = (phase + (pInput << 10)) >>> 22;
    int vAttenuation = ((inverted ? Math.max(0, SSG_END - level) : level) >> 16) + totalLevel + (amEnabled ? pAmplitude >> 5 : 0);
    phase += (int) (phaseStep + ((phaseStep * pPitch) >> 17));
    stepEnvelope();
    if (vAttenuation >= 0x3ff) return 0;
    // Log-sine plus attenuation (both in 1/256 octave), back to linear through the exponent table.
    int vLog = LOG_SIN[(vIndex & 0x100) == 0 ? vIndex & 0xff : ~vIndex & 0xff] + (vAttenuation << 2);
    int vOutput = EXP[vLog & 0xff] >>> (vLog >> 8);
    return (vIndex & 0x200) == 0 ? vOutput : -vOutput;
  }

  private void startAttack() {
    phase = 0;
    inverted = (ssgMode & 0x04) != 0;
    attack();
  }

  private void attack() {
    state = ATTACK;
    updateRate();
    // The top rates attack at once.
    if (attackStep < 0) {
      level = 0;
      state = DECAY;
      updateRate();
    }
  }

  private void release() {
    if (inverted) {
      level = SSG_END - level;
      inverted = false;
    }
    state = RELEASE;
    updateRate();
  }

  private void stepEnvelope() {
    if (state == ATTACK) {
      // The attack approaches 0 exponentially: (level + 1) * rate / 16 per envelope step.
      if ((level -= (int) (((long) (level + ONE) * attackStep) >> 24)) <= 0) {
        level = 0;
        state = DECAY;
        updateRate();
      }
      return;
    }
    level += egStep;
    if (state == DECAY && level >= sustainEnd) {
      state = SUSTAIN;
      updateRate();
    }
    if (ssgMode != 0 && state <= SUSTAIN && level >= SSG_END) {
      // SSG-type envelope at the end of its 48 dB span: bit 1 turns the output over, bit 0
      // holds it there (at full level when turned over, silent otherwise), else it attacks again.
      level = SSG_END;
      if ((ssgMode & 0x02) != 0) inverted = !inverted;
      if ((ssgMode & 0x01) != 0) {
        if (!inverted) level = MAX_LEVEL;
        state = HOLD;
        updateRate();
      } else {
        attack();
      }
    } else if (level > MAX_LEVEL) {
      level = MAX_LEVEL;
    }
  }

  private void updateRate() {
    int vRate;
    switch (state) {
      case ATTACK: vRate = attackRate; break;
      case DECAY: vRate = decayRate; break;
      case SUSTAIN: vRate = sustainRate; break;
      case RELEASE: vRate = (releaseRate << 1) + 1; break;
      default: vRate = 0; break;
    }
    // Rate r gives 2r plus the key scaling offset, at most 63; r = 0 stands still.
    if (vRate != 0) vRate = Math.min(63, (vRate << 1) + (keyCode >>> (3 - keyScale)));
    double vStep = RATE_TABLE[vRate] * egScale;
    if (ssgMode != 0 && (state == DECAY || state == SUSTAIN)) vStep *= 4;
    egStep = (int) (vStep * ONE);
    attackStep = vRate >= 62 ? -1 : (int) (vStep * (1 << 20));
  }

  private void updatePhaseStep() {
    int vDetune = DETUNE[(detune & 0x03) << 5 | keyCode];
    int vBase = ((fNumber << block) >> 1) + ((detune & 0x04) == 0 ? vDetune : -vDetune);
    // Multiple 0 halves the frequency.
    phaseStep = (long) (vBase * (multiple == 0 ? 0.5 : multiple) * phaseScale);
  }

  private static final int ATTACK = 0, DECAY = 1, SUSTAIN = 2, RELEASE = 3, HOLD = 4;
  /** エンベロープ1段（0.09375dB）の固定小数点値 */
  private static final int ONE = 1 << 16;
  private static final int MAX_LEVEL = 0x3ff << 16;
  private static final int SSG_END = 0x200 << 16;

  /** 1/4周期分の対数サイン（1/256オクターブ単位） */
  private static final int[] LOG_SIN = new int[256];
  /** 対数から線形への変換テーブル */
  private static final int[] EXP = new int[256];
  /** レート0～63のエンベロープ・ステップあたりの変化量 */
  private static final double[] RATE_TABLE = new double[64];
  /** ディチューン1～3のキーコード別の変化量（0は変化なし） */
  private static final int[] DETUNE = {
    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 6, 6, 7, 8, 8, 8, 8,
    1, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 6, 6, 7, 8, 8, 9, 10, 11, 12, 13, 14, 16, 16, 16, 16,
    2, 2, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 6, 6, 7, 8, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 20, 22, 22, 22, 22
  };

  static {
    for (int i = 0; i < 256; i ++) {
      LOG_SIN[i] = (int) Math.round(-Math.log(Math.sin((i + 0.5) * Math.PI / 512.0)) / Math.log(2.0) * 256.0);
      EXP[i] = (int) Math.round(Math.pow(2.0, 24.0 - i / 256.0));
    }
    // Rates 0 to 47 step at (4 + r % 4) / 8 every 2^(11 - r / 4) envelope steps, 48 and up by
    // (4 + r % 4) / 4 * 2^(r / 4 - 12) each step, and 60 to 63 by 8.
    for (int i = 1; i < 64; i ++)
      RATE_TABLE[i] = i >= 60 ? 8.0 : (4 + (i & 3)) * Math.pow(2.0, (i >> 2) - 14);
  }

  private final int samplingRate;
  private double phaseScale, egScale;
  private int detune, multiple, totalLevel, keyScale;
  private int attackRate, decayRate, sustainRate, releaseRate, sustainEnd, ssgMode;
  private boolean amEnabled, csmMode, keyed, inverted;
  private int fNumber, block, keyCode;
  private int phase;
  private long phaseStep;
  private int state, level, egStep, attackStep;
}
