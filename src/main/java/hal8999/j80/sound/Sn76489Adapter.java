/*
 * Wraps an SN76489 tone chip behind the SoundChip interface. Written bytes are bit-reversed and
 * passed on as register writes, and each sample read pulls the next generated sample from the
 * chip. The latched read also stores that sample so getLastSample can return it again.
 */
package hal8999.j80.sound;

import hal8999.j80.sound.chip.Sn76489;
import hal8999.util.Utils;

public final class Sn76489Adapter extends SoundChip {
	private Sn76489 chip;
	private int lastOutput;

	protected Sn76489Adapter(int rate, int[] optSettings) {
		chip = new Sn76489(3579545, rate, optSettings[0], true);
		Utils.printLabeled("PRN", "Music Adapter [ASCII] - SN76489");
		lastOutput = 0;
	}

	public final void reset() {
		chip.reset();
		lastOutput = 0;
	}

	/**
	 * Example of the reversal: 0x01 becomes 0x80, and 0xC0 becomes 0x03.
	 */
	public final void write(int data) {
		// data lines are wired in reverse bit order
		chip.writeReg(
				(data >>> 7) | ((data & 0x40) >>> 5) | ((data & 0x20) >>> 3) | ((data & 0x10) >>> 1) | ((data & 0x08) << 1) | ((data & 0x04) << 3)
						| ((data & 0x02) << 5) | ((data & 0x01) << 7));
	}

	public final boolean hasSound() {
		return true;
	}

	public final boolean hasSecondOutput() {
		return true;
	}

	public final int readSample(int curTstates) {
		// curTstates is ignored here; the chip advances by exactly one sample per call.
		return chip.nextSample();
	}

	public final int readSampleLatched(int curTstates) {
		return lastOutput = chip.nextSample();
	}

	public final int getLastSample() {
		return lastOutput;
	}

	/**
	 * Only type 0 is handled, and it forwards the volume option straight to the chip; other types
	 * are ignored.
	 */
	public final void setOption(int type, int option) {
		switch (type) {
		case 0: // volume
			chip.setVolume(option);
			break;
		}
	}

	public final String getOptionName(int type) {
		switch (type) {
		case 0: // volume
			return "Music Adapter [ASCII]";
		}
		return null;
	}
}
