package hal8999.j80.sound.chip;

/**
 * Three tone channels and a noise channel, each driven by a 16-bit phase accumulator that advances
 * once per sample.
 */
public final class Sn76489
{
	// -- VARIABLES --

	// Noise clock dividers for noise control values 0 to 2.
	private static final int[] divTable = new int[] { 16, 64, 32 };

	// Conversion table: four-bit value -> relative volume
	private static final int[] attenTable = new int[16];

	// Clock rate of the chip
	private int clock;

	// Step value for the linear counter.
	private int clockStep;

	// Register that is currently being written to.
	private int selected;

	// Registers.
	//
	private int[] regs = new int[8];

	// The step counts and phases.
	//  step phase
	//  |  0
	//  |  |  1
	//  |  |  |  2
	//  |  |  |  |  noise
	//  +--+--+--+--
	private int[] steps = new int[4];

	private int[] phases = new int[4];

	// Noise shift register.
	private int lfsr;

	// Current output bit of the noise generator.
	private int noiseBit;

	// True, when the noise step follows channel 2.
	private boolean syncFlag;

	// Periodic noise, set when bit 0 of the noise control is 0.
	private boolean noisePeriodic;

	// Sign of the output levels.
	//
	private boolean positive;

	private int[] volTable = new int[16];

	// Current output level per channel; index 3 is the noise.
	//
	private int[] volLevel = new int[4];

	// -- METHODS --

	static
	{
		// Only 15 entries are computed, and index 15 is silence. Index 0 gives 16384, and index 8
		// (mix 1) gives about 13000.
		for (int vi = 0; vi < 15; ++vi)
		{
			// The four volume bits are stored in reverse order.
			final int mix = (((vi & 1) << 3) | ((vi & 2) << 1) | ((vi & 4) >>> 1) | (vi >>> 3));
			// Each step attenuates by a factor of 2^(1/3).
			attenTable[vi] = (int) (8192 * 2.0 * Math.pow (2.0, mix / -3.0));
		}
		attenTable[15] = 0;
	}

	public Sn76489 (final int devClock, final int clockIn, final int levelIn, final boolean option)
	{
		clock = clockIn;
		positive = true;
		// This is about devClock * 2048 / clock; divided by a period it makes a tone of devClock /
		// (32 * period) Hz. devClock must stay below 2^26, and clock must be at least 64.
		clockStep = (devClock << (5)) / (clock >>> 6);

		// Period registers 0, 2 and 1 drive channels 0, 1 and 2.
		setStep (0, regs[0]);
		setStep (2, regs[1]);
		setStep (1, regs[2]);

		setNoiseCtrl (regs[3]);
		reset ();

		if (levelIn < 0)
			return;
		setVolume (levelIn);
	}

	public final void reset ()
	{
		int i;

		// Clear the registers.
		regs[0x00] = 0x00;
		regs[0x01] = 0x00;
		regs[0x02] = 0x00;
		regs[0x03] = 0x00;
		regs[0x04] = 0x00;
		regs[0x05] = 0x00;
		regs[0x06] = 0x00;
		regs[0x07] = 0x00;

		// Each register is latched twice with data nibble 0xF, so volumes become 15 (silent),
		// period upper bits become 0x3C0 and noise control becomes 7.
		for (i = 1; i < 31; i += 2)
			writeReg (0xF0 | i);

		// Seed the noise register.
		lfsr = 0x8000;
		noiseBit = 0;
	}

	public final void writeReg (final int data)
	{
		// A set bit 0 marks a latch byte: bits 3-1 pick the register and bits 7-4 carry the data.
		if ((data & 1) == 1)
		{
			selected = (data >>> 1) & 7;
			switch (selected)
			{
				case 0x00:
					regs[0] = (regs[0] & 0x3F) | ((data & 0xF0) << 2);
					setStep (0, regs[0]);
					break;
				case 0x02:
					regs[2] = (regs[2] & 0x3F) | ((data & 0xF0) << 2);
					setStep (1, regs[2]);
					break;
				case 0x01:
					regs[1] = (regs[1] & 0x3F) | ((data & 0xF0) << 2);
					setStep (2, regs[1]);
					// In sync mode the noise step follows channel 2.
					if (syncFlag)
						steps[3] = steps[2];
					break;

				case 0x04:
					// Volume registers 4, 6 and 5 drive channels 0, 1 and 2, and register 7 drives
					// the noise.
					regs[4] = data >>> 4;
					volLevel[0] = volTable[regs[4]];
					break;
				case 0x05:
					regs[5] = data >>> 4;
					volLevel[2] = volTable[regs[5]];
					break;
				case 0x06:
					regs[6] = data >>> 4;
					volLevel[1] = volTable[regs[6]];
					break;
				case 0x07:
					regs[7] = data >>> 4;
					volLevel[3] = volTable[regs[7]];
					break;

				case 0x03:
					regs[3] = data >>> 5;
					setNoiseCtrl (regs[3]);
					break;
			}
			return;
		}

		// Data byte: sets the low six bits of the selected period.

		switch (selected)
		{
			case 0x00:
				// Bits 1-0 of a data byte are dropped.
				regs[0] = (regs[0] & 0x3C0) | ((data & 0xFC) >>> 2);
				setStep (0, regs[0]);
				break;

			case 0x02:
				regs[2] = (regs[2] & 0x3C0) | ((data & 0xFC) >>> 2);
				setStep (1, regs[2]);
				break;

			case 0x01:
				regs[1] = (regs[1] & 0x3C0) | ((data & 0xFC) >>> 2);
				setStep (2, regs[1]);
				if (syncFlag)
					steps[3] = steps[2];
				break;
		}
	}

	/**
	 * Register bit 0 becomes divisor bit 9, so a register value of 1 gives a divisor of 512.
	 */
	private void setStep (final int channel, final int data)
	{
		// Reverse the ten bits of the period.
		final int divisor = ((data & 0x01) << 9)
			| ((data & 0x02) << 7)
			| ((data & 0x04) << 5)
			| ((data & 0x08) << 3)
			| ((data & 0x10) << 1)
			| ((data & 0x20) >>> 1)
			| ((data & 0x40) >>> 3)
			| ((data & 0x80) >>> 5)
			| ((data & 0x100) >>> 7)
			| ((data & 0x200) >>> 9);

		// Avoiding the divide by zero.
		steps[channel] = clockStep / (0 == divisor ? 1 : divisor);
	}

	private void setNoiseCtrl (final int data)
	{
		noisePeriodic = (data & 1) == 0;
		// The division ratio is the value with the last bit eliminated.
		// A ratio index of 3 makes the noise follow channel 2.
		//
		if ((syncFlag = ((data >>> 1) == 0x03)))
			steps[3] = steps[2];
		else
			steps[3] = clockStep / divTable[data >>> 1];
	}

	public final int nextSample ()
	{
		final int val =
			((phases[0] >>> (15)) * volLevel[0])
			+ ((phases[1] >>> (15)) * volLevel[1])
			+ ((phases[2] >>> (15)) * volLevel[2])
			+ ((noiseBit) * volLevel[3]);

		phases[0] += steps[0];
		phases[0] &= 0xFFFF;
		phases[1] += steps[1];
		phases[1] &= 0xFFFF;
		phases[2] += steps[2];
		phases[2] &= 0xFFFF;
		phases[3] += steps[3];
		// At most one noise shift happens per sample, however large steps[3] is.
		if (phases[3] >= 0x10000)
		{
			// Shift the noise register.
			lfsr = noisePeriodic
				? ((lfsr >>> 1) | ((lfsr << 15)))
				: ((lfsr >>> (1) | (((lfsr << 12) ^ (lfsr << 15)) & 0x8000)));
			noiseBit = lfsr & 1;
			phases[3] &= 0xFFFF;
		}
		return val;
	}

	// Sets the output volume.
	public final void setVolume (final int levelIn)
	{
		int i;

		int vi;
		final int sc = positive ? +1 : -1;

		// Level 0 shifts by 15, which silences every entry; levels 1 to 5 shift by 4 down to 0.
		if (levelIn == 0)
			vi = 15;
		else
			vi = 5 - levelIn;

		for (i = 0; i < 16; i++)
			volTable[i] = sc * (attenTable[i] >>> vi);

		volLevel[0] = volTable[regs[4]];
		volLevel[1] = volTable[regs[6]];
		volLevel[2] = volTable[regs[5]];
		volLevel[3] = volTable[regs[7]];
	}
}
