/*
 * Base for the devices attached to the printer port. create maps a device type code to a subclass.
 * Any other code gives a base instance: its reset and write do nothing, it reports no sound, its
 * sample reads return 0 and its option names are null.
 */
package hal8999.j80.sound;

import hal8999.util.Utils;

public class SoundChip {
	/**
	 * Types 2 and 3 are one-bit PCM on bit 0 and on bit 7; sampleRate becomes the first
	 * constructor argument of each filtered device.
	 */
	public static final SoundChip create(int type, int sampleRate, int[] optSettings) {
		switch (type) {
		case 1:
			return new Sn76489Adapter(sampleRate, optSettings);
		case 2:
			return new OneBitPcm(sampleRate, optSettings, 0);
		case 3:
			return new OneBitPcm(sampleRate, optSettings, 7);
		case 4:
			return new JastSound(sampleRate, optSettings);
		case 5:
			return new VoiceBox(sampleRate, optSettings);
		default:
			return new SoundChip((byte) 0);
		}
	}

	protected SoundChip() {
		// used by subclasses
	}

	/**
	 * The byte parameter only separates this constructor from the protected one used by
	 * subclasses.
	 */
	private SoundChip(byte unused) {
		// plain printer port without a sound device
		Utils.printLabeled("PRN", "== PRINTER ==");
	}

	public void reset() {
	}

	public void write(int data) {
	}

	/**
	 * Returns its argument unchanged; VoiceBox overrides this to return its phase bit.
	 */
	public int read(int curTstates) {
		return curTstates;
	}

	public boolean hasSound() {
		return false;
	}

	public boolean hasSecondOutput() {
		return false;
	}

	public int readSample(int curTstates) {
		return 0;
	}

	public int readSampleLatched(int curTstates) {
		return 0;
	}

	public int getLastSample() {
		return 0;
	}

	public void setOption(int type, int option) {
	}

	public String getOptionName(int type) {
		return null;
	}
}
