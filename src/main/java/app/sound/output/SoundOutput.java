/*
 * Turns emulated clock cycles into 16-bit signed big-endian PCM samples by summing a SoundSource,
 * a SoundBoard and a SoundChip, and writes them to a Java Sound SourceDataLine. When the
 * configured buffer length is zero, no line is opened and the class only steps the sources and
 * paces emulation against wall-clock time. create picks a silent, mono or stereo instance from
 * config.soundParams. createEnvelope and createResonance must run before fill, advance or flush,
 * because those methods call board and resonance. fill appends samples to buffer and execute hands
 * them to the line and resets bufferPos; advance and throttle step the sources without output and
 * sleep to hold real-time speed.
 */
package app.sound.output;

import emu.pc88.ConfigLoader;
import hal8999.j80.peripheral.TapeDecoder;
import hal8999.j80.c.d.board.SoundBoard;
import hal8999.j80.sound.SoundChip;
import hal8999.j80.c.d.sound.SoundSource;
import hal8999.util.ChoiceList;
import hal8999.util.Utils;

import java.io.File;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public class SoundOutput {

	////////////////////////////////////////////////////////////////
	// static
	////////////////////////////////////////////////////////////////
	private static String[] levelMarks = { "0 :", "1 : #", "2 : ##", "3 : ###", "4 : ####", "5 : #####" };

	/**
	 * Chip type 0 builds a ChoiceList over levelMarks passing 3, and type 1 builds one over
	 * textual levels passing 0; any other type returns null, so callers must handle that.
	 */
	public static final ChoiceList getLevelChoice(int chipType) {
		
		ChoiceList choiceList = null;
		
		switch(chipType) {
		case 0:
			
			choiceList = new ChoiceList(levelMarks, 3);
			
			break;
		case 1:
			
			choiceList = new ChoiceList(new String[] {
				"none",
				"Level 1",
				"Level 2",
				"Level 3",
				"Level 4",
				"Level 5"
			}, 0);
			
			break;
		default:
			break;
		}
		
		return choiceList;
	}

	// 差分の段数ごとの変化量テーブルを作成する
	public static final void fillStepTable(int[] table, int divBits, int clock, double smoothTime) {

		double value;
		
		// Entry i holds the change allowed for i steps, so the table length caps how many steps
		// clampStep can look up.
		int modBits = table.length;

		// smoothTimeが0の場合は1段あたり(1 << divBits)
		if (smoothTime == 0) {
			
			value = (1 << divBits);
		}
		// それ以外は時定数に応じて減衰させる
		else {
			// For example, with divBits 8 and smoothTime*clock equal to 1, value is (1 - e^-1) *
			// 256 ≈ 161.8; with smoothTime 0 it is exactly 256.
			value =
				(1 - Math.exp(-1 / (smoothTime * clock))) * (1 << divBits);
		}
		for (int i = 0; i < modBits; i++) {
			// Entries grow linearly and are truncated, so entry 0 is always 0; value 161.8 gives
			// 0, 161, 323 and so on.
			table[i] = (int) (value * i);
		}
	}

	// lastValからnewValへ、テーブルの変化量だけ近づけた値を返す
	public static final int clampStep(
		int[] table,
		int  divBits,
		int  lastVal,
		int  newVal) {

		int diff;

		int newSamp = newVal;

		// newValがlastValより小さい場合
		if ((diff = newVal - lastVal) < 0) {

			// ufrac is -diff divided by 2^divBits, rounded up; with divBits 8 and diff -300,
			// 300>>>8 is 1, 256 differs from 300, so ufrac becomes 2 and must be a valid table
			// index.
			int ufrac;

			// 段数を切り上げで求める
			if ((ufrac = (-diff >>> divBits))
				<< divBits
				!= -diff) {
				ufrac++;
			}

			// newValを下回らないように下げる
			if ((newSamp = lastVal - table[ufrac])
				< newVal) {
				// Clamping stops the drop from passing newVal when the table entry is larger than
				// the remaining gap.
				newSamp = newVal;
			}
		}
		// newValがlastVal以上の場合
		else {

			// Same rounded-up step count as the downward case, applied to a non-negative diff;
			// diff 0 gives index 0, and table[0] is 0.
			int lfrac;

			// 段数を切り上げで求める
			if ((lfrac = (diff >>> divBits))
				<< divBits
				!= diff) {
				lfrac++;
			}

			// newValを超えないように上げる
			if ((newSamp = lastVal
				+ table[lfrac])
				> newVal) {
				newSamp = newVal;
			}
		}

		// With non-negative table entries, the result always lies between lastVal and newVal
		// inclusive.
		return newSamp;
	}

	// soundParams: [0]=バッファ長(msec、0で無音), [1]=サンプルレート, [2]=チャンネル数
	public static SoundOutput create(
		ConfigLoader config,
		SoundSource pcm,
		TapeDecoder host) {

		// チャンネル数は1か2のみ
		if(config.soundParams[2] != 1 && config.soundParams[2] != 2) {
			
			// The correction is written back into the shared config, so later readers of
			// soundParams[2] see 1.
			config.soundParams[2] = 1;
		}
		
		// A buffer length of 0 still yields a working instance, but its constructor returns before
		// building a format, buffer or line.
		if (config.soundParams[0] == 0) {
			
			hal8999.util.Utils.printLabeled(
				"SoundIF",
				config.soundParams[1] + "Hz / -silent");

			return new SoundOutput(
				config,
				pcm,
				host);
		}
		// モノラルの場合
		else if (config.soundParams[2] == 1) {
			
			hal8999.util.Utils.printLabeled(
				"SoundIF",
				config.soundParams[1] + "Hz / MONO");

			return new SoundOutput(
				config,
				pcm,
				host);
		}
		// ステレオの場合
		else {

			hal8999.util.Utils.printLabeled(
				"SoundIF",
				config.soundParams[1] + "Hz / STEREO");

			// Only the stereo case uses a subclass, which overrides fill to write two channels per
			// frame.
			return new StereoSoundOutput(
				config,
				pcm,
				host);
		}
	}
	
	// 1サンプルあたりのクロック数
	protected int stepLength;
	/**
	 * Ten consecutive per-sample clock counts whose sum tracks 10 × 3993600 / sampleRate, so
	 * fractional clocks per sample don't drift.
	 */
	protected int stepTable[] = new int[10];
	/**
	 * Index of the table entry to load into stepLength after the current sample.
	 */
	protected int stepIndex;
	private int sampleRate;
	
	// 出力フォーマット
	private AudioFormat format;
	/**
	 * Stays null when silent or when opening failed; isEnabled reports this.
	 */
	private SourceDataLine outputLine;
	/**
	 * Bytes requested from the line, then replaced by the size the line actually granted.
	 */
	private int bufferSize;
	/**
	 * execute sleeps when the line's free space is at or below this many bytes.
	 */
	private int lowWaterMark;
	private boolean waitEnabled;
	protected byte buffer[];
	/**
	 * Cycles received but not yet turned into a sample; after fill or advance it is below
	 * stepLength.
	 */
	protected int state;
	/**
	 * Byte offset of the next write into buffer; execute resets it to 0.
	 */
	protected int bufferPos;
	
	// 音源
	protected SoundSource soundSource;
	protected SoundBoard board;
	protected SoundChip resonance;
	private TapeDecoder host;
	private boolean highQuality;

	// sleepまでに累積したクロック数
	private int currentCycles;

	/**
	 * Counts throttle calls toward the 30th, when timing is re-measured.
	 */
	private int elapsedCount;

	/**
	 * Ring of the last TIME_SAMPLES measurement timestamps, indexed by tableIndex.
	 */
	private long[] nowTime = new long[TIME_SAMPLES];

	private int smoothMsec;

	private int silentMsec;

	private long lastTime;

	/**
	 * Set to captureClock * 199680; throttle divides it by the measured x to get minSleepCycles.
	 */
	private int sleepAdjust;

	private int tableIndex;

	private int[] sleepBefore = new int[TIME_SAMPLES];

	/**
	 * Used in field initializers above its declaration, which Java allows because it is a
	 * compile-time constant.
	 */
	private static final int TIME_SAMPLES = 5;

	// sleep一回あたりの実時間(msec)
	private int captureClock;

	// sleep一回あたりのクロック数
	private int minSleepCycles;

	protected SoundOutput(
		ConfigLoader config,
		SoundSource pcm,
		TapeDecoder host) {

		soundSource = pcm;
		this.host = host;
		highQuality = config.lessThan3;
		sampleRate = config.soundParams[1];

		smoothMsec = config.smoothValue;
		silentMsec = config.silentValue;
		System.out.println("SMOOTH = " + smoothMsec + "msec");
		System.out.println("SILENT = " + silentMsec + "msec");

		// 3.9936MHzのクロックをサンプルごとに分配する
		float value = 3993600.0f / sampleRate;
		// Each entry is the integer growth of the running total; at 44100 Hz value ≈ 90.56 gives
		// 90, 91, 90, 91 and so on.
		float xsum = 0.0f;
		int lastsum = 0;

		for (int i = 0; i < stepTable.length; i++) {

			xsum += value;
			stepTable[i] = (int) (xsum - lastsum);
			lastsum = (int) xsum;
		}
		// stepLength starts at entry 0 and stepIndex points at entry 1, matching the update step
		// of the loops in fill and advance.
		stepIndex = 1;
		stepLength = stepTable[0];

		// 無音の場合
		if (config.soundParams[0] == 0) {
			return;
		}

		int chCount = config.soundParams[2];
		// Bytes per frame: 2 bytes per 16-bit sample times the channel count.
		int bps = (chCount << 1);

		format = new AudioFormat(
				sampleRate,
				16/*ビット数*/,
				chCount/*チャンネル数*/,
				true/*符号付き*/,
				true/*ビッグエンディアン*/);

		// For example, stereo at 44100 Hz with 100 ms gives 4 * 44100 * 100 / 1000 = 17640 bytes.
		bufferSize = (bps * sampleRate * config.soundParams[0] / 1000);

		setThreshold(config.smoothCounter.selectedValue);

		if (openLine()) {
			
			// The buffer is allocated only when the line opened; mono at 44100 Hz gives 2 * 2 *
			// 44100 / 600 = 294 bytes, or 147 frames.
			buffer = new byte[2 * bps * sampleRate / 600];
		}
	}

	private final boolean openLine() {

		// すでに再生オブジェクトが開いている場合
		if (outputLine != null && outputLine.isOpen()) {
			return true;
		}

		// 再生オブジェクトを開く
		try {

			// 再生オブジェクトを生成（すでに存在する場合はスルー）
			if (outputLine == null) {
				outputLine =
					(SourceDataLine) AudioSystem.getLine(
						new DataLine.Info(
							(sourceDataLineClass != null) 
								? sourceDataLineClass 
								: (sourceDataLineClass = loadClass("javax.sound.sampled.SourceDataLine")),
							format));
			}

			outputLine.open(format, bufferSize);
			// 実際に確保できたバッファサイズ
			bufferSize = outputLine.getBufferSize();

		} catch (LineUnavailableException | IllegalArgumentException e) {

			// Failure is logged as a warning and reported through the false return instead of
			// being thrown.
			Utils.printWarningException("SoundIF", e);
			outputLine = null;
		}

		// 再生オブジェクトが正常に生成された場合
		return (outputLine != null);
	}

	// 各音源をリセットし、再生データをフラッシュ
	public final void flush(boolean reset) {

		// board and resonance must already exist, or these calls fail on null.
		soundSource.reset(reset);
		board.reset2(reset);
		resonance.reset();

		// PCM出力が有効でない場合
		if (outputLine == null) {
			return;
		}

		// Queued audio on the line and unwritten bytes in buffer are discarded; state keeps its
		// leftover cycles.
		outputLine.flush();
		bufferPos = 0;
	}

	// 再生処理を終了
	public final void exit() {

		// PCM出力が有効でない場合
		if (outputLine == null) {
			return;
		}

		outputLine.stop();
		outputLine.flush();
		outputLine.close();
	}

	// 再生処理を一時停止
	public final void pause() {

		// PCM出力が有効でない場合
		if (outputLine == null) {

			return;
		}

		outputLine.stop();
	}

	// 再生処理を再開
	public final boolean restartLine() {

		// If there is no line or reopening fails, outputLine is cleared and output stays disabled.
		if (outputLine != null && openLine()) {

			outputLine.start();
			return true;
		}

		outputLine = null;
		return false;
	}

	// サンプルを生成してバッファに書き込む
	public void fill(int max) {
		
		// New cycles are added to the leftover from the previous call.
		state += max;
		
		// Each pass spends stepLength cycles on one sample; e.g. state 200 with steps 90 and 91
		// yields two samples and leaves 19.
		for(; state >= stepLength; stepLength = stepTable[stepIndex], stepIndex = (stepIndex + 1) % stepTable.length) {

			int rsamp;

			// The three sources are summed; sums above 32767 are clamped to 32767.
			if((rsamp = soundSource.generateSample(stepLength)
					 + board.render(stepLength)
					 + resonance.readSample(stepLength)) < -32768) {
				
				rsamp = 32768;
			}
			else if(rsamp > 32767) {
				
				rsamp = 32767;
			}

			// 16bitビッグエンディアン
			buffer[bufferPos]   = (byte) (rsamp >>> 8);
			buffer[bufferPos + 1] = (byte) (rsamp);
			bufferPos += 2;
			state -= stepLength;
		}
	}

	// 再生バッファを出力ラインに書き込む
	public final void execute() throws InterruptedException {
		
		// 出力ラインの空きが少ない場合は待つ
		if (waitEnabled && outputLine.available() <= lowWaterMark) {
			// SourceDataLine.write blocks until all bytes are accepted; this sleep adds extra
			// backoff when the line is nearly full.
			Thread.sleep(smoothMsec);
		}
		outputLine.write(buffer, 0, bufferPos);
		bufferPos = 0;
	}

	public final void setRealtime(boolean realtime) {

		// Realtime mode drops queued audio and leftovers; otherwise the sleep-pacing state is
		// calibrated and reset.
		if (realtime) {

			if (outputLine != null) {

				outputLine.flush();
			}

			state = 0;
			bufferPos = 0;

			return;
		}

		captureClock = calibrate();
		sleepAdjust = captureClock * 199680;
		// 399360 is a tenth of 3993600, the default number of emulated cycles between sleeps.
		minSleepCycles = 399360;

		lastTime = System.currentTimeMillis();
		// Seeds the timestamp ring as if the last five measurements were 50 ms apart, ending now.
		nowTime[TIME_SAMPLES - 1] = lastTime;
		for (int i = TIME_SAMPLES - 1; i > 0; i--) {
			nowTime[i - 1] = nowTime[i] - 50L;
		}

		currentCycles = 0;
		elapsedCount = 0;
		tableIndex = 0;
	}

	// 出力せずに音源を進める
	public final void advance(int util) {
		
		// Same stepping as fill, but samples are discarded so the sources stay in time without
		// output.
		state += util;
		
		for(; state >= stepLength; stepLength = stepTable[stepIndex], stepIndex = (stepIndex + 1) % stepTable.length) {

			soundSource.generateSample(stepLength);
			resonance.readSample(stepLength);
			board.render(stepLength);
			state -= stepLength;
		}
		
		// Only advance feeds currentCycles, which throttle consumes.
		currentCycles += util;
	}

	// 累積クロックに応じてsleepし、実時間に合わせる
	public final void throttle(boolean full)
		throws InterruptedException {

		if (full) {

			return;
		}
		
		// One silentMsec sleep per minSleepCycles; 100000 cycles with 39936 per sleep sleeps twice
		// and keeps 20128.
		while (currentCycles >= minSleepCycles) {

			Thread.sleep(silentMsec);
			currentCycles -= minSleepCycles;
		}
		
		// 30回ごとに経過時間を測り、sleep間隔を調整する
		if (++elapsedCount != 30) {
			return;
		}
		elapsedCount = 0;

		lastTime = System.currentTimeMillis();
		// The cast binds before the division; 100 ms elapsed and sleepBefore 0 give x = 50 - 20 =
		// 30.
		int x = 50 - (int) (lastTime - nowTime[tableIndex] - sleepBefore[tableIndex]) / 5;
		nowTime[tableIndex] = lastTime;
		sleepBefore[tableIndex] = 0;
		tableIndex = (tableIndex + 1) % TIME_SAMPLES;

		// When x is below captureClock, including zero or negative values, the default is restored
		// instead of dividing by it.
		if (x >= captureClock) {

			// For example, captureClock 10 and x 30 give 10 * 199680 / 30 = 66560 cycles per
			// sleep.
			minSleepCycles = sleepAdjust / x;

			for (int i = 0; i < TIME_SAMPLES; i++) {

				sleepBefore[i] += x;
			}

		} else {

			minSleepCycles = 399360;
		}
	}

	public final boolean isEnabled() {
		return outputLine != null;
	}

	public final void setThreshold(int threshold) {
		
		// threshold counts tenths of bufferSize; 17640 bytes with threshold 3 gives 5292, and 0
		// turns waiting off.
		lowWaterMark = bufferSize * threshold / 10;
		waitEnabled = (threshold > 0);
	}

	public final void setParam(int kind, int addr, int data) {
		
		// Kinds 0, 1 and 2 go to the source, board and resonance; other kinds are ignored.
		switch (kind) {
			
		case 0: soundSource.setOption(addr, data); break;
		case 1: board.writeRegister(addr, data); break;
		case 2: resonance.setOption(addr, data); break;
		}
	}

	public final String describeParam(int kind, int addr) {
		
		switch (kind) {
			
		case 0: return soundSource.getOptionName(addr);
		case 1: return board.getName(addr);
		case 2: return resonance.getOptionName(addr);
		}
		// Kinds other than 0, 1 and 2 yield null.
		return null;
	}

	public final boolean toggleEnabled() {
		
		// Flips the flag on soundSource and returns the new value.
		return (soundSource.relaySoundEnabled = !soundSource.relaySoundEnabled);
	}
	
	public final void setVoiceOption(boolean voiceOption) {
		
		soundSource.setPcmPlaying(voiceOption);
	}

	public final void setVoiceType(int pcmType) {
		
		soundSource.setType(pcmType);
	}

	public final SoundBoard createEnvelope(
		int snd,
		int memory[]) {
		
		board = null;
		// Replaces board with one built at this instance's sampleRate; it is returned so the
		// caller can wire it up.
		board = SoundBoard.create(snd, sampleRate, memory, host, highQuality);
		return board;
	}

	public final SoundChip createResonance(int chip, int memory[]) {
		
		resonance = null;
		resonance = SoundChip.create(chip, sampleRate, memory);
		return resonance;
	}

	public final void setDebug(boolean f) {
	}

	public final File resolveFile(
		File file,
		int kind) {

		switch (kind) {
			
		case 0: return soundSource.resolveDataFile(file);
		case 1: return board.getSaveFile(file);
		}
		// Kinds other than 0 and 1 return the file unchanged.
		return file;
	}

	public final File resolveBackupFile(
		File file,
		int kind) {

		switch (kind) {
			
		case 0: return soundSource.resolveDataPath(file);
		case 1: return board.getLoadFile(file);
		}
		return file;
	}

	// sleep一回あたりの実時間(msec)を計測する
	private final int calibrate() {

		// Averages the wall time of one silentMsec sleep; ten sleeps taking 25 ms trigger fifty
		// more, and 120 ms / 50 truncates to 2.
		float value = 0.0f;

		try {

			float interval = 10.0f;

			long start = System.currentTimeMillis();

			Thread.sleep(silentMsec);
			Thread.sleep(silentMsec);
			Thread.sleep(silentMsec);
			Thread.sleep(silentMsec);
			Thread.sleep(silentMsec);
			Thread.sleep(silentMsec);
			Thread.sleep(silentMsec);
			Thread.sleep(silentMsec);
			Thread.sleep(silentMsec);
			Thread.sleep(silentMsec);

			long duration = System.currentTimeMillis() - start;

			// 短すぎる場合は回数を増やして測り直す
			if (duration < 100L) {

				interval = 50.0f;

				start = System.currentTimeMillis();
				Thread.sleep(silentMsec);
				Thread.sleep(silentMsec);
				Thread.sleep(silentMsec);
				Thread.sleep(silentMsec);
				Thread.sleep(silentMsec);
				Thread.sleep(silentMsec);
				Thread.sleep(silentMsec);
				Thread.sleep(silentMsec);
				Thread.sleep(silentMsec);
				Thread.sleep(silentMsec);
				Thread.sleep(silentMsec);
				Thread.sleep(silentMsec);
				Thread.sleep(silentMsec);
				Thread.sleep(silentMsec);
				Thread.sleep(silentMsec);
				Thread.sleep(silentMsec);
				Thread.sleep(silentMsec);
				Thread.sleep(silentMsec);
				Thread.sleep(silentMsec);
				Thread.sleep(silentMsec);
				Thread.sleep(silentMsec);
				Thread.sleep(silentMsec);
				Thread.sleep(silentMsec);
				Thread.sleep(silentMsec);
				Thread.sleep(silentMsec);
				Thread.sleep(silentMsec);
				Thread.sleep(silentMsec);
				Thread.sleep(silentMsec);
				Thread.sleep(silentMsec);
				Thread.sleep(silentMsec);
				Thread.sleep(silentMsec);
				Thread.sleep(silentMsec);
				Thread.sleep(silentMsec);
				Thread.sleep(silentMsec);
				Thread.sleep(silentMsec);
				Thread.sleep(silentMsec);
				Thread.sleep(silentMsec);
				Thread.sleep(silentMsec);
				Thread.sleep(silentMsec);
				Thread.sleep(silentMsec);
				Thread.sleep(silentMsec);
				Thread.sleep(silentMsec);
				Thread.sleep(silentMsec);
				Thread.sleep(silentMsec);
				Thread.sleep(silentMsec);
				Thread.sleep(silentMsec);
				Thread.sleep(silentMsec);
				Thread.sleep(silentMsec);
				Thread.sleep(silentMsec);
				Thread.sleep(silentMsec);

				duration = System.currentTimeMillis() - start;
			}

			value = duration/interval;

		} catch (InterruptedException e) {

			// Interruption is handed to Utils.abortWithError rather than returned.
			Utils.abortWithError(
				"SoundIF",
				e);
		}

		// 最低1msec
		if (value < 1.0f) {

			value = 1.0f;
		}

		return (int) value;
	}

	private static Class sourceDataLineClass;
	
	private static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException classnotfoundexception) {
            // The checked ClassNotFoundException is turned into an unchecked NoClassDefFoundError.
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }
}
