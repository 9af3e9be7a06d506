/*
 * Stereo form of SoundOutput: construction is left to the base class, and fill writes two 16-bit
 * big-endian values per frame, 4 bytes each, matching the base class's buffer sizing for two
 * channels.
 */
package app.sound.output;

import emu.pc88.ConfigLoader;
import hal8999.j80.peripheral.TapeDecoder;
import hal8999.j80.c.d.sound.SoundSource;

public final class StereoSoundOutput extends SoundOutput {

	protected StereoSoundOutput(
		ConfigLoader config,
		SoundSource pcm,
		TapeDecoder host) {

		super(config, pcm, host);
	}

	// 左右2チャンネル分のサンプルを生成してバッファに書き込む
	public final void fill(int max) {

		state += max;

		int rsamp;

		for(; state >= stepLength; stepLength = stepTable[stepIndex], stepIndex = (stepIndex + 1) % stepTable.length) {

			if((rsamp = soundSource.generateAndRecord(stepLength)
					 + board.renderAndLatch(stepLength)
					 + resonance.readSampleLatched(stepLength)) < -32768) {

				rsamp = 32768;
			} else if(rsamp > 32767) {

				rsamp = 32767;
			}

			buffer[bufferPos]   = ((byte) (rsamp >>> 8));
			buffer[bufferPos + 1] = ((byte) (rsamp));

			// もう一方のチャンネル
			int sub;

			// The second channel comes from each source's last-sample getters, so it must be read
			// right after the recording calls above.
			if((sub = soundSource.getLastSample() + board.getLastOutput() + resonance.getLastSample()) < -32768) {

				sub = 32768;
			} else if(sub > 32767) {

				sub = 32767;
			}

			buffer[bufferPos + 2] = ((byte) (sub >>> 8));
			buffer[bufferPos + 3] = ((byte) (sub));

			bufferPos += 4;
			state -= stepLength;
		}
	}
}
