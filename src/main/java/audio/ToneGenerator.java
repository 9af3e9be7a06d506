package audio;

import hal8999.cmt.CmtBuilder;
import hal8999.util.AppException;
import hal8999.util.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Channel outputs are bit 15 of 16-bit phase accumulators; phase 3 only sounds when outIndex is 3.
 */
public class ToneGenerator
{
	// Clock rate of the chip
	private int clock;

	// Base value that is divided by a period to give a phase step.
	private int baseStep;

	public boolean squareOut;

	public boolean toneOut;

	// Amplification factor of channel 0.
	private int toneAmp;

	// Amplification factor of channels 1 and 2.
	private int noiseAmp;

	// Amplification factors for sound outputs.
	private int[] channelLevel = new int[3];

	// Flag: If true, the sound output is enabled.
	private boolean[] channelEnabled = new boolean[3];

	// Period Settings
	private int[][] periodRegs = new int[4][2];

	// BCD transfer flag.
	// If true : BCD
	private boolean[] bcdPeriod = new boolean[4];

	// State of writing period values
	private int[] periodState = new int[4];

	private int[] phaseStep = new int[4];

	// Phase counters.
	private int[] phase = new int[4];

	public int outIndex;

	public ToneGenerator (final int devClock, final int clockIn, final int levelIn)
	{
		// The fixed device clock 3993600 is used whatever devClock is passed, with squareOff and
		// toneOn false.
		this (3993600, clockIn, levelIn, false, false);
	}

	public ToneGenerator (final int devClock, final int clockIn, final int levelIn, final boolean squareOff, final boolean toneOn)
	{
		clock = clockIn;
		// This is roughly devClock * 65536 / clock, so baseStep / period is the phase step per
		// sample for a tone of devClock / period Hz. devClock must stay below 2^22 so the shift
		// fits an int, and clock must be at least 128. For example, 3993600 and 44100 give
		// 5943962, and period 65536 then gives a step of 90.
		baseStep = (devClock << 9) / (clock >>> 7);
		squareOut = !squareOff;
		toneOut = squareOut || toneOn;
		outIndex = toneOut ? 0 : 3;
		for (int index = 0; index < 3; ++index)
		{
			periodState[index] = 0;
			bcdPeriod[index] = false;
			phaseStep[index] = 0;
		}
		// Counter 3 starts in low-then-high mode with the longest period, 65536.
		periodState[3] = 3;
		bcdPeriod[3] = false;
		phaseStep[3] = baseStep / 65536;

		// A negative level skips setVolume, so every amplitude stays 0 until setVolume is called.
		if (levelIn < 0)
			return;
		setVolume (levelIn);
	}

	// Sets the mixer.
	// mixer & 0x08 : Enable channel 0
	//       & 0x40 : Enable channel 1
	//       & 0x80 : Enable channel 2
	public final void setMixer (final int mixIn)
	{
		// Channels 1 and 2 use noiseAmp, which stays 0 unless toneOut is set.
		channelLevel[0] = (channelEnabled[0] = (mixIn & 8) == 8)
			? toneAmp
			: 0;
		channelLevel[1] = (channelEnabled[1] = (mixIn & 0x40) == 64)
			? noiseAmp
			: 0;
		channelLevel[2] = (channelEnabled[2] = (mixIn & 0x80) == 128)
			? noiseAmp
			: 0;
	}

	// Sets the control word.
	//   bits 7-6 : counter
	//   bits 5-4 : access mode (1: low byte, 2: high byte, 3: low then high byte)
	//   bit  0   : BCD
	// Counter 0 also sets counter 3.
	public final void setControl (final int ctrlIn)
	{
		// Only counters 0-2 are handled; a counter field of 3 is ignored.
		int bitNum = ctrlIn >>> 6;
		switch (bitNum)
		{
			case 0:
				bcdPeriod[0] = (ctrlIn & 1) == 1;
				periodState[0] = (ctrlIn >>> 4) & 3;

				bcdPeriod[3] = bcdPeriod[0];
				periodState[3] = periodState[0];
				break;

			case 1:
			case 2:
				bcdPeriod[bitNum] = (ctrlIn & 1) == 1;
				periodState[bitNum] = (ctrlIn >>> 4) & 3;
				break;
		}
	}

	public final void writePeriod (final int channel, final int data)
	{
		// State 0 ignores writes. States 1 and 2 take one byte each, and states 3 and 4 alternate
		// between low and high bytes.
		switch (periodState[channel])
		{
			case 1: // Set the lower byte of a period.
				periodRegs[channel][0] = data;
				updateStep (channel);
				return;

			case 2: // Set the upper byte of a period.
				periodRegs[channel][1] = data;
				updateStep (channel);
				return;

			case 3: // Set the lower byte of a period.
				periodRegs[channel][0] = data;
				// The step is not updated until the matching high byte arrives.
				periodState[channel] = 4;
				return;

			case 4: // Set the upper byte of a period.
				periodRegs[channel][1] = data;
				updateStep (channel);
				periodState[channel] = 3;
				return;

			// otherwise nothing to do
		}
	}

	private void updateStep (final int channel)
	{
		// Each byte holds two BCD digits, so a high byte of 0x12 and a low byte of 0x50 give 1250.
		int period =
			(bcdPeriod[channel])
				? ((periodRegs[channel][1] >> 4) * 10 + (periodRegs[channel][1] & 0x0F)) * 100
					+ (periodRegs[channel][0] >> 4) * 10 + (periodRegs[channel][0] & 0x0F)
				: (periodRegs[channel][1] << 8) | periodRegs[channel][0];
		// A period of 0 counts as 65536.
		if (period == 0)
			period = 65536;

		// Periods below 320 silence the channel.
		if (period < 320)
		{
			phaseStep[channel] = 0;
			return;
		}

		phaseStep[channel] = baseStep / period;
	}

	// Gets the next sample value.
	public final int nextSample ()
	{
		// Phases never exceed 0xFFFF, so each term is either 0 or the channel level; levels are
		// zero or negative.
		int val =
			(phase[outIndex] >>> 15) * channelLevel[0]
				+ (phase[1] >>> 15) * channelLevel[1]
				+ (phase[2] >>> 15) * channelLevel[2];
		phase[0] = (phase[0] + phaseStep[0]) & 0xFFFF;
		phase[1] = (phase[1] + phaseStep[1]) & 0xFFFF;
		phase[2] = (phase[2] + phaseStep[2]) & 0xFFFF;
		// Phase 3 advances every sample, even while outIndex is 0.
		phase[3] = (phase[3] + phaseStep[3]) & 0xFFFF;
		return val;
	}

	public final void setVolume (final int levelIn)
	{
		// Levels 1 to 5 give 1024 to 16384, negated; level 0 mutes.
		toneAmp = (levelIn == 0) ? 0 : -(16384 >>> (5 - levelIn));
		updateLevels ();
	}

	public void updateLevels ()
	{
		noiseAmp = toneOut ? toneAmp : 0;
		channelLevel[0] = channelEnabled[0] ? toneAmp : 0;
		channelLevel[1] = channelEnabled[1] ? noiseAmp : 0;
		channelLevel[2] = channelEnabled[2] ? noiseAmp : 0;
	}

	/**
	 * This method always throws.
	 */
	public static void fail (final String msg) throws AppException
	{
		throw new AppException ("Bin2Cmt", msg);
	}

	// Returns the converted actual address.
	public static String encodeFile (final CmtBuilder builderIn, final File fileIn, long startIn, long endIn, final int addrIn, final String sName)
		throws AppException
	{
		final long len = fileIn.length ();
		// File.length also returns 0 for a missing file.
		if (len == 0)
			throw new AppException ("Bin2Cmt", "No Data / File Not Found", fileIn);

		final boolean emptyFName = (sName == null || sName.equals (""));
		int[] hwNameInts = null;
		if (!emptyFName)
			try
			{
				hwNameInts = Utils.parseEscapedChars (sName, 6, 0x20);
			}
			catch (final NumberFormatException ex_)
			{
				throw new AppException ("Bin2Cmt", ex_);
			}

		// Normalize the range.
		if (startIn == -1)
			startIn = 0;
		// A value of -1 selects the whole file; endIn is exclusive and is clamped to the file
		// length.
		if (endIn == -1)
			endIn = len;
		if (endIn > len)
			endIn = len;
		if (endIn <= startIn)
			throw new AppException ("Bin2Cmt", "Illegal Parameter", "Start : " + startIn + "\nEnd : " + (endIn - 1),
				fileIn);

		// Create the segment name.
		final String fParentName = fileIn.getParent ();
		// The label is tab-separated. The start is listed whenever the range is not the whole
		// file, and the inclusive end only when the range stops before the end of the file.
		final String fName =
			"*BIN\t" + fileIn.getName ()
			+ (startIn == 0 && endIn == len
				? ""
				: ("\t0x" + Long.toHexString (startIn).toUpperCase ()))
			+ (endIn == len
				? ""
				: ("\t0x" + Long.toHexString (endIn - 1).toUpperCase ()))
			+ (addrIn == -1
				? ""
				: ("\taddress=0x" + Utils.toHex (addrIn, 2)))
			+ (emptyFName
				? ""
				: ("\tname=" + sName));
		// builderIn is closed in the finally block, on success and on failure alike.
		BufferedInputStream isBin = null;

		try
		{
			isBin = new BufferedInputStream (new FileInputStream (fileIn));
			return encodeStream (builderIn, isBin, startIn, endIn, addrIn, hwNameInts, fName, fParentName);
		}
		catch (final IOException ex_)
		{
			throw new AppException ("Bin2Cmt", ex_, fileIn);
		}
		catch (final AppException ex_)
		{
			throw new AppException (ex_, fileIn);
		}
		finally
		{
			// Close the converted file.
			builderIn.close ();

			// Closes the bin file.
			if (isBin != null)
				try
				{
					isBin.close ();
				}
				catch (final IOException ex_)
				{
					Utils.abortWithError ("Bin2Cmt", ex_);
				}
		}
	}

	// Converts and writes binary data as a computer tape format.
	// Returns the converted actual address.
	public static String encodeStream (final CmtBuilder builderIn, final BufferedInputStream inIn, long startIn,
		final long endIn, int addrIn, final int[] hwNameInts, final String name, final String dirIn)
		throws AppException, IOException
	{
		// Skip to the start offset.
		for (long l = 0; l < startIn; ++l)
		{
			// Reads past the end of the stream are not detected here.
			inIn.read ();
		}

		// Read a start address
		int endAddr;
		// With no address given, the first four bytes after the start offset are the little-endian
		// start and exclusive end addresses. Bytes 00 C0 00 D0 give 0xC000 to 0xD000, and endIn is
		// not used.
		if (addrIn == -1)
		{
			int bIn = inIn.read ();
			if (bIn == -1)
				fail ("Bad BIN File");
			addrIn = bIn;

			bIn = inIn.read ();
			if (bIn == -1)
				fail ("Bad BIN File");
			addrIn += bIn << 8;

			// Read the end address.
			bIn = inIn.read ();
			if (bIn == -1)
				fail ("Bad BIN File");
			endAddr = bIn;

			bIn = inIn.read ();
			if (bIn == -1)
				fail ("Bad BIN File");
			endAddr += (bIn << 8);
		}
		else
			endAddr = addrIn + (int) (endIn - startIn);

		builderIn.addOp (4, -1);
		builderIn.addOp (5, -1);
		builderIn.addSpeedOp (-1);

		builderIn.beginSegment (name, dirIn, -1L);

		// If '(MONITOR)' is to be used :
		// Write an identifier.
		if (hwNameInts != null)
		{
			// hwNameInts must hold at least six entries.
			final String sHWName = Utils.arrayToString (hwNameInts, 0);

			// Write a '$' sign.
			for (int i = 0; i < 3; ++i)
				builderIn.write ('$');

			// Write an identifier.
			for (int i = 0; i < 6; ++i)
				builderIn.write (hwNameInts[i]);

			builderIn.endSegment (
				CmtBuilder.formatWithCodeAndSuffix (
					"MONITOR",
					-1,
					CmtBuilder.formatName (sHWName)));

			builderIn.addOp (5, 0x01E0);
			builderIn.beginSegment ("//\t" + name, dirIn, -1L);
		}

		// Write a start address record.

		// Write a sync byte.
		builderIn.write (':');

		// Write the start address.
		// Two's complement checksum of the address bytes.
		int checksum = -(addrIn >>> 8);
		// Address 0xC000 gives checksum 0x40, so the two address bytes plus the checksum sum to 0
		// modulo 256.
		builderIn.write (addrIn >>> 8);

		checksum -= (addrIn & 0xFF);
		builderIn.write (addrIn & 0xFF);

		// Write a checksum.
		builderIn.write (checksum & 0xFF);

		// Write each data.
		int chunkLen;
		// If endAddr is not above addrIn, no data records are written.
		for (int offset = addrIn; offset < endAddr;
			offset += chunkLen)
		{
			// Each record holds at most 255 bytes, so 600 bytes give records of 255, 255 and 90.
			chunkLen = endAddr - offset;
			if (chunkLen > 255)
				chunkLen = 255;

			// Write a sync byte.
			builderIn.write (':');

			// Write a byte count.
			builderIn.write (chunkLen);
			checksum = 0;

			// Write data.
			//
			for (int i = 0; i < chunkLen; i++)
			{
				final int byteIn = inIn.read ();
				// A short stream fails after part of the record has already been written.
				if (byteIn == -1)
					fail ("Bad BIN File");
				// Each byte contributes 0xFF - byte, so bytes 0x01 and 0x02 give 0xFE + 0xFD,
				// which is written as 0xFB.
				checksum += byteIn ^ 0xFF;
				builderIn.write (byteIn);
			}

			// Write a checksum.
			builderIn.write (checksum & 0xFF);
		}

		// Write an EOF record.

		// Write a sync byte.
		builderIn.write (':');
		builderIn.write (0);
		builderIn.write (0);

		// The end address shown is inclusive.
		final String sAddrInfo = Utils.toHex (addrIn, 2) + "-" + Utils.toHex (endAddr - 1, 2);
		builderIn.endSegment (
			CmtBuilder.formatWithCodeAndSuffix (
				"MONITOR",
				-1,
				CmtBuilder.formatName (sAddrInfo)));
		builderIn.addOp (5, -1);
		builderIn.addOp (4, -1);
		builderIn.addOp (3, -1);

		// Return the converted actual address.
		return "[" + sAddrInfo + "]";
	}
}
