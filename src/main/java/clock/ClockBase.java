/*
 * Keeps a software time-of-day clock (seconds, minutes, hours, day and zero-based month) that
 * starts from the system calendar and is advanced by tick. The time is exchanged one bit at a time
 * as a packed BCD word. beginTransfer parks shift at -1, and command either starts a read at bit 0
 * or decodes the word that writeBit has collected. The bits and shift fields are shared by the
 * read and write paths.
 */
package clock;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class ClockBase
{
	protected static final int[] daysInMonth = {
		31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

	protected long baseBits;
	protected long bits;
	protected int shift;
	protected int seconds;
	protected int min;
	protected int hours;
	protected int dayOfMonth;
	protected int monthIndex;
	protected int tickCount;

	public ClockBase ()
	{
		init ();
	}

	protected void init ()
	{
		// Every encoded word is ORed onto this pattern: bits 32-35 and 40-63 are ones, and bits
		// 36-39 stay clear for the month digit.
		baseBits = 0xFFFFFF0F00000000L;

		Calendar cal = new GregorianCalendar ();

		seconds = cal.get( Calendar.SECOND );
		min = cal.get( Calendar.MINUTE );
		hours = cal.get( Calendar.HOUR_OF_DAY );

		dayOfMonth = cal.get( Calendar.DAY_OF_MONTH );
		// Calendar.MONTH is zero-based, so January is 0 here; readBit adds 1 when encoding.
		monthIndex = cal.get( Calendar.MONTH );
	}

	public int beginTransfer ()
	{
		tickCount = 0;
		shift = -1;
		return -1;
	}

	public int command (final int bitCom)
	{
		switch (bitCom & 7)
		{
			case 1: // Retrieve Time
				shift = 0;
				break;
			case 2: // Set Time
				// Each field is two BCD nibbles, so a low byte of 0x59 gives 5*10+9 = 59 seconds.
				seconds = (int) ((10 * ((bits >>> 4) & 15)) + (bits & 15));
				min = (int) ((10 * ((bits >>> 12) & 15)) + ((bits >>> 8) & 15));
				hours = (int) ((10 * ((bits >>> 20) & 15)) + ((bits >>> 16) & 15));
				dayOfMonth = (int) ((10 * ((bits >>> 28) & 15)) + ((bits >>> 24) & 15));
				monthIndex = (int) ((bits >>> 36) & 15) - 1;
				if (monthIndex == -1)
					monthIndex = 11;
				// A day of 0 becomes the length of the preceding month, such as 28 when monthIndex
				// is 2.
				if (dayOfMonth == 0)
					dayOfMonth = daysInMonth[(monthIndex + 11) % 12];

				// Nibbles can hold values up to 15, so fields may overflow: 75 seconds carries 1
				// minute and leaves 15.
				min += seconds / 60;
				hours += min / 60;
				dayOfMonth += hours / 24;

				seconds = seconds % 60;
				min = min % 60;
				hours = hours % 24;
				monthIndex = monthIndex % 12;

				// Folds surplus days into the following months, wrapping December to January;
				// February always counts 28 days here.
				for (int daysInMonth = ClockBase.daysInMonth[monthIndex];
					 dayOfMonth > daysInMonth;
					 daysInMonth = ClockBase.daysInMonth[monthIndex])
				{
					dayOfMonth -= daysInMonth;
					if (++monthIndex == 12)
						monthIndex = 0;
				}

				tickCount = 0;
				break;

			case 0:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			default:
				shift = -1;
				break;
		}
		return shift;
	}

	public boolean setMode (final int i)
	{
		return false;
	}

	public int writeBit (final boolean bitIn)
	{
		// Bit 0 starts a fresh word from baseBits before setting the incoming bit at position
		// shift.
		if (shift == 0)
			bits = baseBits;
		if (bitIn)
			bits |= (1L << shift);
		return ++shift;
	}

	public int advance ()
	{
		return ++shift;
	}

	public int readBit ()
	{
		// With no transfer active, only the parity of the seconds is readable.
		if (shift == -1)
			return (seconds & 1);
		if (shift == 0)
		{
			// Encode the current time as BCD.
			bits =	baseBits |
					(((long) (monthIndex + 1)) << 36) |
					(((long) (((dayOfMonth / 10) << 4) | (dayOfMonth % 10))) << 24) |
					(((long) (((hours / 10) << 4) | (hours % 10))) << 16) |
					(((long) (((min / 10) << 4) | (min % 10))) << 8) |
					(((seconds / 10) << 4) | (seconds % 10));
		}
		return (int) ((bits >> shift) & 1);
	}

	public void tick ()
	{
		// Only every 600th call advances the time, with the carries rippling up to the month.
		if (++tickCount < 600) // 600 ticks per second
			return;
		tickCount = 0;

		if (++seconds == 60)
		{
			seconds = 0;
			if (++min == 60)
			{
				min = 0;
				if (++hours == 24)
				{
					hours = 0;
					if (++dayOfMonth > daysInMonth[monthIndex])
					{
						dayOfMonth = 1;
						if (++monthIndex == 12)
							monthIndex = 0;
					}
				}
			}
		}
	}
}
