/*
 * Emulates a one-bit sound output taken from a single data-line bit chosen at construction. write
 * sets an unsigned target of 0 or 32640 depending on that bit. Each readSample or
 * readSampleLatched moves filterOutput with SoundOutput.clampStep and the step table, then scales
 * it down by the volume shift. setOption fills the shift and the table, and the latched read also
 * stores its result for getLastSample.
 */
package hal8999.j80.sound;

import hal8999.util.Utils;
import app.sound.output.SoundOutput;

public final class OneBitPcm extends SoundChip {
	private int shift;

	private int sampleValue;
	private int bitIndex;
	private int bitMask;
	private int filterState;
	private int[] filterTable;
	private int filterOutput;

	private int lastOutput;

	/**
	 * The factory passes bitIndex 0 or 7, and bitMask selects that bit in each written byte.
	 */
	protected OneBitPcm(int filterState, int[] options, int bitIndex) {
		this.bitIndex = bitIndex;
		bitMask = 1 << bitIndex;

		this.filterState = filterState;
		filterTable = new int[256];

		Utils.printLabeled("PRN", "1bit PCM (PD" + this.bitIndex + ")");

		setOption(0, options[0]);
		setOption(1, options[1]);
	}

	public final void reset() {
		sampleValue = 0;
		lastOutput = 0;
	}

	public final void write(int data) {
		// 255 << 7 is 32640, the full level for a set bit; a clear bit gives 0.
		sampleValue = (data & bitMask) == 0 ? 0 : 255 << 7;
	}

	public final boolean hasSound() {
		return true;
	}

	public final int readSample(int curTstates) {
		filterOutput = SoundOutput.clampStep(filterTable, 7, filterOutput, sampleValue);
		// The level is never negative, so the unsigned shift is used; option 3 gives shift 2, so
		// 32640 becomes 8160.
		return filterOutput >>> shift;
	}

	public final int readSampleLatched(int curTstates) {
		filterOutput = SoundOutput.clampStep(filterTable, 7, filterOutput, sampleValue);
		return lastOutput = filterOutput >>> shift;
	}

	public final int getLastSample() {
		return lastOutput;
	}

	public final void setOption(int type, int option) {
		switch (type) {
		// Mute shift 15 takes 32640 down to 0, since 32640 is below 32768.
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
			// The bit index appears in the option name so the bit 0 and bit 7 variants show as
			// separate entries.
			return "1bit PCM (PD" + bitIndex + ") : Volume";
		case 1: // lpf
			return "1bit PCM (PD" + bitIndex + ") : LPF";
		}
		return null;
	}
}
