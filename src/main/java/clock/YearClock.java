/*
 * Extends the BCD clock with a two-digit year and leap Februaries. A transfer here is 48 bits
 * long. Command 7 acts on the mode given to setMode: mode 1 starts a read and mode 2 decodes the
 * written word. When writeBit or advance passes bit 47, the transfer ends: shift goes back to -1
 * and mode becomes 32 or 48, which tells whether a write or a read finished.
 */
package clock;

import java.util.Calendar;
import java.util.GregorianCalendar;

public final class YearClock extends ClockBase
{
	private int mode;
	private int year;

	protected final void init ()
	{
		// Bits 36-47 are clear for the month and year digits, while bits 32-35 and 48-63 are ones.
		baseBits = 0xFFFF000F00000000L;

		Calendar cal = new GregorianCalendar ();

		seconds = cal.get( Calendar.SECOND );
		min = cal.get( Calendar.MINUTE );
		hours = cal.get( Calendar.HOUR_OF_DAY );

		dayOfMonth = cal.get( Calendar.DAY_OF_MONTH );
		monthIndex = cal.get( Calendar.MONTH );
		year = cal.get( Calendar.YEAR ) % 100;
	}

	public final int beginTransfer ()
	{
		mode = 0;
		return super.beginTransfer ();
	}

	public final int command (final int bitCom)
	{
		switch (bitCom & 7)
		{
			case 1: // Retrieve Time
				shift = 0;
				break;

			case 2: // Set Time
				// Unlike mode 2 under command 7, this case decodes the word but leaves shift
				// unchanged.
				decodeBcd ();
				break;

			case 7:
				switch (mode)
				{
					case 1:
						shift = 0; // Retrieve Time
						break;

					case 2:
						decodeBcd (); // Set Time
						shift = -1;
						break;

					default:
						shift = -1;
						break;
				}
				break;

			case 0:
			case 3:
			case 4:
			case 5:
			case 6:
			default:
				shift = -1;
				break;
		}
		return shift;
	}

	public final boolean setMode (final int i)
	{
		mode = i;
		return true;
	}

	public final int writeBit (final boolean bitIn)
	{
		if (shift == 0)
			bits = baseBits;
		if (bitIn)
			bits |= (1L << shift);
		// The 48th written bit completes the word, so the transfer closes.
		if (++shift != 48)
			return shift;
		mode = 32;
		return shift = -1;
	}

	private void decodeBcd ()
	{
		seconds = (int) ((10 * ((bits >>> 4) & 15)) + (bits & 15));
		min = (int) ((10 * ((bits >>> 12) & 15)) + ((bits >>> 8) & 15));
		hours = (int) ((10 * ((bits >>> 20) & 15)) + ((bits >>> 16) & 15));
		dayOfMonth = (int) ((10 * ((bits >>> 28) & 15)) + ((bits >>> 24) & 15));
		monthIndex = (int) ((bits >>> 36) & 15) - 1;
		year = (int) ((10 * ((bits >>> 44) & 15)) + ((bits >>> 40) & 15));

		if (monthIndex == -1)
		{
			monthIndex = 11;
			// Month 0 stands for December of the year before, so year 00 becomes 99.
			year = (year + 99) % 100;
		}

		if (dayOfMonth == 0)
			dayOfMonth = daysIn (year, (monthIndex + 11) % 12);

		min += seconds / 60;
		hours += min / 60;
		dayOfMonth += hours / 24;

		// A month nibble of 13 or more gives monthIndex 12 or above; for example, 13 gives 12,
		// which adds one year and wraps to January.
		year = (year + (monthIndex / 12)) % 100;

		seconds = seconds % 60;
		min = min % 60;
		hours = hours % 24;
		monthIndex = monthIndex % 12;

		for (int daysInMonth = daysIn (year, monthIndex);
			 dayOfMonth > daysInMonth;
			 daysInMonth = daysIn (year, monthIndex))
		{
			dayOfMonth -= daysInMonth;
			++monthIndex;
			if (monthIndex == 12)
			{
				monthIndex = 0;
				++year;
				if (year == 100)
					year = 0;
			}
		}

		tickCount = 0;
	}

	public final int advance ()
	{
		++shift;
		if (shift != 48)
			return shift;
		// A read also ends after 48 bits, and mode 48 marks that it ran to the end.
		mode = 48;
		shift = -1;
		return -1;
	}

	public final int readBit ()
	{
		if (shift == -1)
			return seconds & 1;
		if (shift == 0)
		{
			// Encode the current date and time as BCD.
			bits =
				baseBits |
				(((long) (((year / 10) << 4) | (year % 10))) << 40) |
				((long) (monthIndex + 1)) << 36 |
				(((long) (((dayOfMonth / 10) << 4) | (dayOfMonth % 10))) << 24) |
				(((long) (((hours / 10) << 4) | (hours % 10))) << 16) |
				(((long) (((min / 10) << 4) | (min % 10))) << 8) |
					(((seconds / 10) << 4) | (seconds % 10));
		}
		return (int) ((bits >> shift) & 1);
	}

	public final void tick ()
	{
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

					if (++dayOfMonth > daysIn (year, monthIndex))
					{
						dayOfMonth = 1;

						if (++monthIndex == 12)
						{
							monthIndex = 0;

							if (++year == 100)
								year = 0;
						}
					}
				}
			}
		}
	}

	private static int daysIn (final int year, final int month)
	{
		// February gets 29 days when the year is divisible by 4, except year 00.
		return month == 1 && (year % 4) == 0 && year != 0 ? (daysInMonth[month] + 1) : daysInMonth[month];
	}
}
