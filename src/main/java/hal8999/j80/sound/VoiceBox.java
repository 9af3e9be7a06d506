/*
 * Emulates a voice device that takes 4-bit levels from tagged bytes and reports a toggling phase
 * bit on read. write accepts only bytes with all the 0xD0 bits set and turns their low nibble into
 * a level. Each readSample or readSampleLatched counts down the elapsed tstates, flips phase once
 * per period, and runs the filter toward the level before the volume shift is applied. read
 * exposes phase.
 */
package hal8999.j80.sound;

import hal8999.util.Utils;
import app.sound.output.SoundOutput;

public final class VoiceBox extends SoundChip {
	private int shift;
	private int sampleValue;
	/**
	 * Flips between 0 and 1; read returns it.
	 */
	private int phase;

	/**
	 * Counts down from period; because it starts at 0, the first read after construction flips
	 * phase at once.
	 */
	private int remaining;
	private int period = 181;

	private int filterState;
	private int[] filterTable;
	private int filterOutput;

	private int lastOutput;

	protected VoiceBox(int filterState, int[] options) {
		this.filterState = filterState;
		filterTable = new int[256];

		Utils.printLabeled("PRN", "Voice Box");

		setOption(0, options[0]);
		setOption(1, options[1]);
	}

	public final void reset() {
		sampleValue = 0;
		lastOutput = 0;
	}

	public final void write(int data) {
		// Bytes lacking any of bits 7, 6 and 4 are ignored and keep the previous level.
		if ((data & 0xD0) != 0xD0) {
			return;
		}
		// Low nibble bits are spread out in reverse order: bit 0 to 7, 1 to 5, 2 to 3 and 3 to 1.
		// Example: 0xD1 gives 0x80, shifted to 16384; with all four bits set the result is 0xAA,
		// or 21760.
		sampleValue = (((data & 0x08) >>> 2) | ((data & 0x04) << 1) | ((data & 0x02) << 4) | ((data & 0x01) << 7)) << 7;
	}

	public final int read(int curTstates) {
		return phase;
	}

	public final boolean hasSound() {
		return true;
	}

	public final int readSample(int curTstates) {
		// curTstates is taken as the tstates since the last read. At 100 per call, remaining goes
		// 181, 81, -19, so phase flips every second read and the overshoot is dropped.
		remaining -= curTstates;
		if (remaining <= 0) {
			phase ^= 1;
			remaining = period;
		}
		filterOutput = SoundOutput.clampStep(filterTable, 7, filterOutput, sampleValue);
		return filterOutput >>> shift;
	}

	public final int readSampleLatched(int curTstates) {
		remaining -= curTstates;
		if (remaining <= 0) {
			phase ^= 1;
			remaining = period;
		}
		filterOutput = SoundOutput.clampStep(filterTable, 7, filterOutput, sampleValue);
		return lastOutput = filterOutput >>> shift;
	}

	public final int getLastSample() {
		return lastOutput;
	}

	public final void setOption(int type, int option) {
		switch (type) {
		// Mute shift 15 takes the top level 21760 to 0; option 5 leaves the level unscaled.
		case 0: // volume
			// 0 mutes, 1..5 raise the volume step by step
			shift = (option == 0 ? 0x0F : (5 - option));
			break;
		case 1: {
			// An option outside 1..5 leaves rc at 0 for the table fill.
			double rc = 0;
			switch (option) {
			case 1:
				rc = 1.0 / 16000;
				break;
			case 2:
				rc = 1.0 / 8000;
				break;
			case 3:
				rc = 1.0 / 4000;
				break;
			case 4:
				rc = 1.0 / 2000;
				break;
			case 5:
				rc = 1.0 / 1000;
				break;
			}
			SoundOutput.fillStepTable(filterTable, 7, filterState, rc);
		}
			break;
		}
	}

	public final String getOptionName(int type) {
		switch (type) {
		case 0: // volume
			return "Voice Box : Volume";
		case 1: // lpf
			return "Voice Box : LPF";
		}
		return null;
	}
}
