/*
 * Turns each written byte into a signed 16-bit target level and runs it through a step-table
 * filter every time the mixer reads a sample. write sets the target. readSample and
 * readSampleLatched move filterOutput toward it with SoundOutput.clampStep and scale the result by
 * the volume shift. getLastSample repeats the latched value. setOption fills both the shift and
 * the table, so the constructor calls it for both option types before any read.
 */
package hal8999.j80.sound;

import hal8999.util.Utils;
import app.sound.output.SoundOutput;

public final class JastSound extends SoundChip {
	private int shift;

	private int sampleValue;
	private int filterState;
	private int[] filterTable;
	private int filterOutput;

	private int lastOutput;

	/**
	 * filterState receives the value SoundChip.create passes as the sample rate, and it is used
	 * only to fill the step table.
	 */
	protected JastSound(int filterState, int[] options) {
		this.filterState = filterState;
		filterTable = new int[256];

		Utils.printLabeled("PRN", "JAST Sound");

		setOption(0, options[0]);
		setOption(1, options[1]);
	}

	/**
	 * Clears the target and the latched sample but leaves filterOutput and the table as they are.
	 */
	public final void reset() {
		sampleValue = 0;
		lastOutput = 0;
	}

	public final void write(int data) {
		// 0x80 is the centre: 0x00 gives -32768 and 0xFF gives 32512.
		sampleValue = (data - 0x80) << 8;
	}

	public final boolean hasSound() {
		return true;
	}

	public final int readSample(int curTstates) {
		filterOutput = SoundOutput.clampStep(filterTable, 8, filterOutput, sampleValue);
		// An arithmetic shift keeps the sign of the signed level.
		return filterOutput >> shift;
	}

	public final int readSampleLatched(int curTstates) {
		filterOutput = SoundOutput.clampStep(filterTable, 8, filterOutput, sampleValue);
		return lastOutput = filterOutput >> shift;
	}

	public final int getLastSample() {
		return lastOutput;
	}

	public final void setOption(int type, int option) {
		switch (type) {
		// Option 1 gives shift 4 and option 5 gives 0; mute uses 16, which shifts out almost all
		// of the ±32768 range.
		case 0: // volume
			// 0 mutes, 1..5 raise the volume step by step
			shift = option == 0 ? 16 : 5 - option;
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
			SoundOutput.fillStepTable(filterTable, 8, filterState, rc);
		}
			break;
		}
	}

	public final String getOptionName(int type) {
		switch (type) {
		case 0: // volume
			return "JAST Sound : Volume";
		case 1: // lpf
			return "JAST Sound : LPF";
		}
		return null;
	}
}
