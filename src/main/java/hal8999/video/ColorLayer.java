/*
 * Models a colour video layer that prices video-memory reads and writes by the position in the
 * current line, tracks palette and colour state, and marks changed screen cells for redrawing. The
 * constructor, setTimingMode and onLineStart fill the line timing fields, and onRefresh and
 * onDisplayChange then point the active cycle tables at one of the prebuilt ramps. advanceDot
 * moves the dot position along each line, refills the cycle credit at row starts and raises the
 * end-of-area status. drawCodeA, drawCodeB, consumeCyclesAlt and the takeCycle methods spend that
 * credit. Palette writes flow through setPaletteEntry into the level tables, palette2 and
 * updateRenderState, and updatePaletteByMode picks which colour arrays the renderer reads.
 */
package hal8999.video;

import emu.pc88.ConfigLoader;
import hal8999.j80.peripheral.TapeDecoder;

public final class ColorLayer extends VideoRenderer
{
	/**
	 * Each name pair is a read table and its stalled counterpart. The Copy fields are the write
	 * tables chosen by onRefresh, and most of them alias the read array itself. USA5, USA17, MAV5
	 * and MAV17 get separate write ramps that switch later, at 112 and 236.
	 */
	private static final int[] MAR2 = buildRamp( 2, 28 );
	private static final int[] MAR8 = buildRamp( 8, 28 );
	private static final int[] MAR2Copy = MAR2;
	private static final int[] MAR8Copy = MAR8;

	private static final int[] EUS2 = buildRamp( 2, 21 );
	private static final int[] EUS8 = buildRamp( 8, 21 );
	private static final int[] EUS2Copy = EUS2;
	private static final int[] EUS8Copy = EUS8;

	private static final int[] USA2 = buildRamp( 2, 19 );
	private static final int[] USA8 = buildRamp( 8, 19 );
	private static final int[] USA2Copy = USA2;
	private static final int[] USA8Copy = USA8;

	private static final int[] MAV2 = buildRamp( 2, 36 );
	private static final int[] MAV8 = buildRamp( 8, 36 );
	private static final int[] MAV2Copy = MAV2;
	private static final int[] MAV8Copy = MAV8;

	private static final int[] EUV2 = buildRamp( 2, 14 );
	private static final int[] EUV8 = buildRamp( 8, 14 );
	private static final int[] EUV2Copy = EUV2;
	private static final int[] EUV8Copy = EUV8;

	private static final int[] USV2 = buildRamp( 2, 36 );
	private static final int[] USV8 = buildRamp( 8, 36 );
	private static final int[] USV2Copy = USV2;
	private static final int[] USV8Copy = USV8;

	private static final int[] MAR5 = buildRamp( 5, 14 );
	private static final int[] MAR17 = buildRamp( 17, 14 );
	private static final int[] MAR5Copy = MAR5;
	private static final int[] MAR17Copy = MAR17;

	private static final int[] EUS5 = buildRamp( 5, 39 );
	private static final int[] EUS17 = buildRamp( 17, 39 );
	private static final int[] EUS5Copy = EUS5;
	private static final int[] EUS17Copy = EUS17;

	private static final int[] USA5 = buildRamp( 5, 26 );
	private static final int[] USA17 = buildRamp( 17, 26 );
	private static final int[] USA5Copy = buildRamp( 5, 112 );
	private static final int[] USA17Copy = buildRamp( 17, 112 );

	private static final int[] MAV5 = buildRamp( 5, 52 );
	private static final int[] MAV17 = buildRamp( 17, 52 );
	private static final int[] MAV5Copy = buildRamp( 5, 236 );
	private static final int[] MAV17Copy = buildRamp( 17, 236 );

	private static final int[] EUV5 = buildRamp( 5, 136 );
	private static final int[] EUV17 = buildRamp( 17, 136 );
	private static final int[] EUV5Copy = EUV5;
	private static final int[] EUV17Copy = EUV17;

	private static final int[] USV5 = buildRamp( 5, 275 );
	private static final int[] USV17 = buildRamp( 17, 275 );
	private static final int[] USV5Copy = USV5;
	private static final int[] USV17Copy = USV17;

	/*
	 * Table of 325 entries: firstValue + 1 before switchPoint, firstValue from there on
	 */
	private static final int[] buildRamp( final int firstValue, final int switchPoint )
	{
		final int[] table = new int[325];
		int i = 0;
		// For example, buildRamp( 2, 28 ) fills entries 0-27 with 3 and entries 28-324 with 2, so
		// an access early in the line costs one cycle more.
		int v = firstValue + 1;
		while( i < switchPoint ) table[i++] = v;
		--v;
		while( i < table.length ) table[i++] = v;
		return table;
	}

	/**
	 * Holds the last masked value given to setControl, so a repeated write with the same bits
	 * returns at once. reset sets it to 12, which is bits 4 and 8.
	 */
	private int controlBits;

	private int lineFeatureEnd;
	private int numberOfLines;
	/**
	 * cyclesPerGraphics is returned when 6 credits are spent, and cyclesPerTextExtra is returned
	 * when 12 are spent. The second is always twice the first.
	 */
	private int cyclesPerGraphics;
	private int cyclesPerTextExtra;
	// active cycle tables, indexed by the position in the line
	private int[] readCyclesStalled;
	private int[] readCyclesStalledNormal;
	private int[] readCyclesStalled400;
	private int[] readCycles;
	private int[] readCyclesNormal;
	private int[] readCycles400;
	private int[] writeCyclesStalled;
	private int[] writeCyclesStalledNormal;
	private int[] writeCyclesStalled400;
	private int[] writeCycles;
	private int[] writeCyclesNormal;
	private int[] writeCycles400;
	private int strideMode;
	private boolean graphicsMode;
	private int characterClock;
	private boolean sourceMode; // true: colours are built from the level tables and paletteColors
	private boolean paletteMode; // true: palette writes carry component levels
	private boolean paletteEnabled; // true: the palette lookup is in use
	private int[] greenLevels; // ARGB green component for each level 0-7
	private int[] redLevels; // ARGB red component for each level 0-7
	private int[] blueLevels; // ARGB blue component for each level 0-7
	private int[] greenIndex; // green level of each palette entry
	private int[] redIndex; // red level of each palette entry
	private int[] blueIndex; // blue level of each palette entry
	/**
	 * Three-bit on/off code per entry: bit 4 means green is nonzero, bit 2 red and bit 1 blue. It
	 * indexes colorTable when sourceMode is false.
	 */
	private int[] colorIndex;
	/**
	 * Nine resolved ARGB colours. mixedColors is built from the level tables and lookupColors from
	 * colorTable. Entry 8 is the extra entry that backColor uses in palette mode.
	 */
	private int[] mixedColors;
	private int[] lookupColors;
	private int[] paletteColors;
	private int[] backColorsByMode;
	/**
	 * While set, setBlinkPage ignores page changes. Setting it through bit 6 of setControl also
	 * clears blinkActive.
	 */
	private boolean freeze;
	/**
	 * Both come from setTimingMode. rgbMode100 forces paletteMode and paletteEnabled on in reset.
	 * rgbMode200 zeroes cyclesPerLine and the line cycle counts, and moves pageBaseOffset to
	 * 0xf000.
	 */
	private boolean rgbMode100;
	private boolean rgbMode200;

	public ColorLayer( final ConfigLoader config,
	                   final int timingFlags,
	                   final TapeDecoder ioport,
	                   final int[] lockNeeded,
	                   final int[] soundEnabled
	                 )
	{
		super( config, ioport, lockNeeded, soundEnabled );

		// loadOperatingParamsFromCycleCount must run before setTimingMode, because setTimingMode
		// computes scanCycles from numberOfLines and lineFeatureEnd.
		strideMode = config.clockCounter.selectedValue;
		loadOperatingParamsFromCycleCount();
		setTimingMode( timingFlags );
		greenLevels = new int[9];
		redLevels = new int[9];
		blueLevels = new int[9];
		greenIndex = new int[9];
		redIndex = new int[9];
		blueIndex = new int[9];
		colorIndex = new int[9];
		mixedColors = new int[9];
		this.lookupColors = new int[9];
		this.paletteColors = new int[9];
		// These nine-entry arrays must exist before reset, because reset calls
		// updatePaletteByMode, which reads and fills them.
		this.backColorsByMode = new int[9];

		planeLayout = config.ioChoice2.selectedValue;
		loadConfigFile( 0, config.crtFiles[0] );
		loadConfigFile( 1, config.crtFiles[1] );

		reset( false );
	}

	@Override public final void reset( final boolean flush )
	{
		resetBuffers( flush );
		// resetRegisters puts the text page back to 0xc000; the timing flags decide it.
		pageBaseOffset = rgbMode200 ? 0xf000 : 0xc000;
		final boolean b = rgbMode100;
		// Restoring controlBits, freeze and the palette flags here means the next setControl call
		// compares against these defaults.
		controlBits = 12;
		freeze = false;
		paletteMode = rgbMode100;
		paletteEnabled = rgbMode100;
		updatePaletteByMode();
		updateCycleBudget();
		updateRowStride();
		markDirty( Integer.MIN_VALUE );
	}

	public final void setControl( final int ctrl )
	{
		int control;

		// Only bits 2, 3, 5 and 6 count. For example, ctrl 0x8c masks to 12, which equals the
		// reset value, so nothing happens.
		if( ( control = ctrl & ( 4 | 8 | 32 | 64 ) ) == controlBits ) return; // nothing changed? do nothing

		controlBits = control;

		// Bit6 toggled?
		boolean b;
		// The XOR is true only when bit 6 differs from the current freeze state, so blinkActive is
		// cleared on the freezing edge and not on every write.
		if( ( b = ( control & 64 ) == 64 ) ^ freeze )
		{
			freeze = b;
			if( b ) blinkActive = false;
		}

		paletteMode = ( control & 32 ) == 32;

		updateCycleBudget();
	}

	@Override public final void setPaletteEntry( int index, int data )
	{
		if( paletteMode ) // palette writes carry component levels?
		{
			// Entry 0 also tests bit 7, and other entries test only bit 6. For example, index 0
			// with data 0xc5 gives 192, which moves the write to entry 8 and falls through into
			// the green case with level 5. Index 3 with data 0xc5 masks to 64.
			switch( data & ( index == 0 ? 192 : 64 ) ) // which part changed?
			{
				case 192: index = 8; // entry 0 with bit 7 set addresses entry 8
				case 64: // green part only
					// Stores the green level and sets bit 4 of colorIndex only when that level is
					// nonzero, keeping the red and blue bits.
					colorIndex[index] = colorIndex[index] & 3 | ( ( greenIndex[index] = data & 7 ) == 0 ? 0 : 4 );
					break;
				case 128: index = 8; // entry 0 with bit 7 set addresses entry 8
				case 0: // the red+blue portion
					// Bits 3-5 give the red level and bits 0-2 the blue level. For example, data
					// 0x2a gives red 5 and blue 2, so bits 2 and 1 are set and the green bit is
					// kept.
					colorIndex[index] =
					colorIndex[index] & 4 | ( ( redIndex[index] = data >>> 3 & 7 ) == 0 ? 0 : 2 ) | ( ( blueIndex[index] = data & 7 ) == 0 ? 0 : 1 );
					break;
			}

			if( !paletteEnabled ) return; // palette lookup disabled? nothing for us to do

			int c;
			boolean b;
			// Entry 8 only updates the stored colour, because updateColors scans just the eight
			// paletteIndex slots. A change in either place forces the redraw below.
			if( sourceMode )
			{
				if( ( b = ( c = greenLevels[greenIndex[index]] | redLevels[redIndex[index]] | blueLevels[blueIndex[index]] ) != mixedColors[index] ) ) // colour changed?
					mixedColors[index] = c;
				if( index < 8 )
					if( updateColors( index, c ) || b ) b = true;
			} else
			{
				if( ( b = ( c = colorTable[colorIndex[index]] ) != lookupColors[index] ) ) lookupColors[index] = c;
				if( index < 8 )
					if( updateColors( index, c ) || b ) b = true;
			}
			if( !b ) return; // no colour change made? nothing to redraw

		} else
		{
			// Without component writes, only three on/off bits are used. They become level 0 or 7
			// per component when the lookup is enabled.
			data &= 7;

			if( paletteEnabled ) // palette lookup enabled?
			{
				paletteIndex[index] = data;
				colorIndex[index] = data;
				greenIndex[index] = ( data & 4 ) == 0 ? 0 : 7;
				redIndex[index] = ( data & 2 ) == 0 ? 0 : 7;
				blueIndex[index] = ( data & 1 ) == 0 ? 0 : 7;

				int c;
				boolean b;
				if( sourceMode )
				{
					if( ( b = ( c = greenLevels[greenIndex[index]] | redLevels[redIndex[index]] | blueLevels[blueIndex[index]] ) != mixedColors[index] ) )
						mixedColors[index] = c; // colour changed
					if( updateColors( data, mixedColors[data] ) || b ) b = true;
				} else
				{
					if( ( b = ( c = colorTable[data] ) != lookupColors[index] ) ) // colour changed
						lookupColors[index] = colorTable[data];
					if( updateColors( data, lookupColors[data] ) || b ) b = true;
				}
				if( !b ) return; // no change to be made?

			} else
			{
				// With the lookup disabled, the new colour goes straight into palette2 from
				// paletteColors or colorTable, depending on sourceMode.
				if( data == paletteIndex[index] ) return; // unchanged?

				paletteIndex[index] = data;

				// lookup disabled: update the palette directly
				if( sourceMode ) palette2[index] = paletteColors[data];
				else palette2[index] = colorTable[data];
			}
		}

		// Every path that reaches here changed a visible colour. The render state is recomputed so
		// that backColor and planeMask follow the new palette.
		updateRenderState();
		// Force full screen redraw
		markDirty( Integer.MIN_VALUE );
	}

	/*
	 * Update colours used for a palette index
	 * index	index colour to change
	 * color	new colour to use
	 * returns true if any entry changed
	 */
	private boolean updateColors( final int index, final int color )
	{
		// The local paletteIndex counter hides the field of the same name, so the field is read
		// through testerPalette. Every one of the eight slots that maps to index is rewritten, not
		// just the first.
		final int[] testerPalette = paletteIndex;
		boolean changed = false;
		int paletteIndex;
		for( paletteIndex = 0; paletteIndex < 8; ++paletteIndex )
		{
			if( testerPalette[paletteIndex] == index ) // entry use this index?
				if( color != palette2[paletteIndex] ) // saved colour not matching current?
				{
					palette2[paletteIndex] = color; // update stored colour
					changed = true;
				}
		}
		return changed;
	}

	@Override public final void setBlinkPage( final int i )
	{
		if( freeze ) return; // ignore while frozen

		pageSelect = i;

		// Only the first unfrozen call turns blinking on and recomputes the budget. Later calls
		// only change pageSelect.
		if( blinkActive ) return; // already active? then nothing changes

		blinkActive = true;
		updateCycleBudget();
	}

	@Override protected final void onDisplayChange()
	{
		// Display mode 5 uses the separate 400 tables. Every other mode uses the normal ones. Both
		// sets must already be filled by onRefresh.
		if( displayMode == 5 )
		{
			readCycles = readCycles400;
			readCyclesStalled = readCyclesStalled400;
			writeCycles = writeCycles400;
			writeCyclesStalled = writeCyclesStalled400;
		} else
		{
			readCycles = readCyclesNormal;
			readCyclesStalled = readCyclesStalledNormal;
			writeCycles = writeCyclesNormal;
			writeCyclesStalled = writeCyclesStalledNormal;
		}
	}

	@Override protected final void updateCycleBudget()
	{
		// For example, rowStride 80 gives 480 cycles of credit per row. rgbMode200 or a disabled
		// display gives no credit at all.
		cyclesPerLine = rgbMode200 || !displayEnabled ? 0 : rowStride * 6;
		// The cursor cost is charged only while blinking is active and displayEnabled2 is false.
		// lineCycles and lineStalls must be current, which is why onLineStart calls this last.
		if( !blinkActive || displayEnabled2 )
		{
			cursorCycles = 0;
			cursorStalls = 0;
		} else
		{
			cursorCycles = lineCycles;
			cursorStalls = lineStalls;
		}
	}

	@Override protected final void updateRenderState()
	{
		int mode;
		// Modes below 2 keep only bit 0 of colorBits, OR 0xe, and clear the three bank bits at
		// 14-16 of controlWord.
		if( displayMode < 2 )
		{
			mode = colorBits & 1 | 0xe;
			useColorMask = false;
			blankLine = colorMask == 0;
			planeMask = colorMask;
			backColor = palette[0];
			controlWord &= ~( 7 << 14 );
		} else
		{
			mode = colorBits;
			if( hasPalette )
			{
				useColorMask = true;
				// A clear mode bit keeps a component: bit 8 keeps red 0xff0000, bit 4 keeps green
				// 0xff00 and bit 2 keeps blue 0xff. For example, colorBits 8 gives 0xffff before
				// colorMask is applied.
				planeMask =
				( ( mode & 8 ) == 0 ? 16711680 : 0 ) |
				( ( mode & 4 ) == 0 ? 65280 : 0 ) |
				( ( mode & 2 ) == 0 ? 255 : 0 );
				blankLine = ( planeMask &= colorMask ) == 0; // no active plane left?
			} else
			{
				useColorMask = false;
				blankLine = false;
				planeMask = colorMask;
			}
			if( paletteEnabled )
			{

				// Only planeLayout 0 writes bankIndex into bits 14-16 of controlWord. In palette
				// mode, backColor comes from entry 8 of the active palette.
				if( planeLayout == 0 )
					if( paletteMode )
					{
						backColor = activePalette[8];
						controlWord = controlWord & ~( 7 << 14 ) | this.bankIndex << 14;
					} else
					{
						final int bank = this.bankIndex;
						backColor = palette[bank];
						controlWord = controlWord & ~( 7 << 14 ) | bank << 14;
					}
				else backColor = palette[0];

			} else if( planeLayout == 0 )
			{
				final int bank = this.bankIndex;
				backColor = palette[bank];
				controlWord = controlWord & ~( 7 << 14 ) | bank << 14;
			} else backColor = palette[0];
		}
		// Packs colorBits-derived mode above bit 20 and displayMode at bit 17 into one key.
		modeKey = mode << 20 | displayMode << 17;
	}

	@Override public final int takeCycle6()
	{
		// Spends 6 credits only when that many remain. Otherwise the access is free and credit is
		// unchanged.
		if( cycleCredit >= 6 )
		{
			cycleCredit -= 6;
			return cyclesPerGraphics;
		}
		return 0;
	}

	@Override public final int takeCycle12()
	{
		// Tries the larger charge first. For example, 14 credits returns cyclesPerTextExtra and
		// leaves 2, while 8 credits returns cyclesPerGraphics and leaves 2.
		if( cycleCredit >= 12 )
		{
			cycleCredit -= 12;
			return cyclesPerTextExtra;
		}
		if( cycleCredit >= 6 )
		{
			cycleCredit -= 6;
			return cyclesPerGraphics;
		}
		return 0;
	}

	@Override public final int consumeCyclesAlt( final int offset )
	{
		// While displayEnabled2 is false and statusRegister is not 32, the cost comes from the
		// position tables. statusRegister becomes 32 when advanceDot reaches the end of the
		// vertical area, and is cleared at a row start.
		if( !displayEnabled2 && statusRegister != 32 )
		{
			if( cycleCredit >= 6 )
			{
				cycleCredit -= 6;
				// characterClock indexes 325-entry tables, so it must stay below 325 here.
				return readCyclesStalled[characterClock];
			}
			return readCycles[characterClock];
		}
		if( cycleCredit >= 6 )
		{
			cycleCredit -= 6;
			return cyclesPerGraphics + offset;
		}
		return offset;
	}

	public final int drawCodeA( final int address, final int c )
	{
		// Only addresses below 16000 touch the screen cache. The cycle charge below applies to
		// every address.
		if( address < 16000 )
		{
			if( displayMode < 5 )
			{
				// Maps the address to the cache entry of its character row. For example,
				// cellHeight 8 and address 1000 give 1000 / 640 * 80 + 1000 % 80 = 120. Bit 0 is
				// cleared for 16-wide patterns so that pairs share one entry.
				int cacheLineBase = address / ( cellHeight * 80 ) * 80 + address % 80;
				if( patternWidth == 16 ) cacheLineBase &= 0xfffe;
				for( int bankIndex = 0; bankIndex < bankCount; ++bankIndex )
					fieldCache[bankIndex][bankParity[bankIndex]][cacheLineBase] |= 0x800;
				dirty = true;
			} else if( pageSelect < 2 )
			{
				// Page 1 shifts the address by 16000 before the row split. pageSelect of 2 or more
				// marks nothing.
				final int off = pageSelect == 1 ? 16000 : 0;
				int cacheLineBase = ( address + off ) / ( pixelRowHeight * 80 ) * 80 + ( address + off ) % 80;
				if( patternWidth == 16 ) cacheLineBase &= 0xfffe;
				for( int bankIndex = 0; bankIndex < bankCount; ++bankIndex )
					fieldCache[bankIndex][bankParity[bankIndex]][cacheLineBase] |= 0x800;
				dirty = true;
			}
		}

		if( !displayEnabled2 && statusRegister != 32 )
		{
			if( cycleCredit >= 6 )
			{
				cycleCredit -= 6;
				return writeCyclesStalled[characterClock];
			}
			return writeCycles[characterClock];
		}
		if( cycleCredit >= 6 )
		{
			cycleCredit -= 6;
			return cyclesPerGraphics + c;
		}
		return c;
	}

	public final int drawCodeB( final int address, final int c )
	{
		if( address < 16000 )
		{
			if( displayMode < 5 )
			{
				int cacheLineBase = address / ( cellHeight * 80 ) * 80 + address % 80;
				if( patternWidth == 16 ) cacheLineBase &= 0xfffe;
				for( int bank = 0; bank < bankCount; ++bank )
					fieldCache[bank][bankParity[bank]][cacheLineBase] |= 0x800;
				dirty = true;
			} else
			{
				// mark both pages
				int cacheLineBase1 = address / ( pixelRowHeight * 80 ) * 80 + address % 80;
				int cacheLineBase2 = address + 16000;
				cacheLineBase2 = cacheLineBase2 / ( pixelRowHeight * 80 ) * 80 + cacheLineBase2 % 80;
				if( patternWidth == 16 )
				{
					cacheLineBase1 &= 0xfffe;
					cacheLineBase2 &= 0xfffe;
				}
				for( int bankIndex = 0; bankIndex < bankCount; ++bankIndex )
				{
					fieldCache[bankIndex][bankParity[bankIndex]][cacheLineBase1] |= 0x800;
					fieldCache[bankIndex][bankParity[bankIndex]][cacheLineBase2] |= 0x800;
				}
				dirty = true;

			}
		}
		if( !displayEnabled2 && statusRegister != 32 )
		{
			if( cycleCredit >= 6 )
			{
				cycleCredit -= 6;
				return writeCyclesStalled[characterClock];
			}
			return writeCycles[characterClock];
		}

		if( cycleCredit >= 6 )
		{
			cycleCredit -= 6;
			return cyclesPerGraphics + c;
		}

		return c;
	}

	@Override public final int advanceDot( final int dotCount )
	{
		// While the position is still inside the line, the dots simply advance the clock and
		// reduce stealRemainder.
		if( ( pixelPos += dotCount ) < pixelLimit )
		{
			characterClock += dotCount;
			stealRemainder -= dotCount;
			if( stealRemainder > 0 && cursorCycles > 0 )
			{
				final int d = stealRemainder;
				// Once the step overshoots while cursor cycles are charged, the leftover dots are
				// added to the position. Credit falls by 6 for each full 7, so 14 leftover dots
				// cost 12.
				cycleCredit -= stealRemainder / 7 * 6;
				characterClock += d;
				pixelPos += stealRemainder;
				stealRemainder = 0;
				return dotCount + d;
			}
			return dotCount;
		} else // end of horizontal active area
		{
			// Each row end loads the next row start from lineStarts, charges the cursor cycles,
			// and resets stealRemainder to the part of lineCycles not yet charged.
			if( nextLine < visibleLimit )
			{
				if( nextLine == rowCursor )
				{
					statusRegister = 0;
					// On the row the cursor points at, credit is refilled to cyclesPerLine minus
					// the stalls, and rowCursor moves on by lineStep.
					cycleCredit = cyclesPerLine - cursorStalls;
					rowCursor += lineStep;
					characterClock = pixelPos - pixelLimit + cursorCycles;
					// lineStarts must have at least visibleLimit + 1 entries.
					pixelLimit = lineStarts[++nextLine];
					pixelPos += cursorCycles;
					stealRemainder = lineCycles - cursorCycles;
					return dotCount + cursorCycles;
				}
				cycleCredit -= cursorStalls;
				characterClock = pixelPos - pixelLimit + cursorCycles;
				pixelLimit = lineStarts[++nextLine];
				pixelPos += cursorCycles;
				stealRemainder = lineCycles - cursorCycles;
				return dotCount + cursorCycles;
			} else // end of vertical active area
			{
				// Marks the end of the active area and raises bus bit 1 if interrupts are enabled,
				// then rewinds the position counters for the next pass.
				statusRegister = 32;
				if( irqEnabled ) bus.setBit( 1 );
				rowCursor = 0;
				pixelLimit = 0;
				nextLine = 0;
				pixelPos -= lineEnd;
				if( ++lineCounter >= vTotalLines )
				{
					// frameIndex cycles through 0-3, one step per vTotalLines passes.
					frameIndex = ( frameIndex + 1 ) & 0x03;
					lineCounter = 0;
				}

				// A frame is presented only once stepCounter reaches 6, after which the count
				// restarts from 0.
				if( ( stepCounter += stepIncrement ) < 6 ) return dotCount; // not yet time to present a frame
				renderFrame();
				stepCounter = 0;

				return dotCount;
			}
		}
	}

	@Override public final void onLineStart( final int m )
	{
		strideMode = m;
		// Operating parameters must be loaded first, because updateCycleBudget2 reads scanCycles.
		// onRefresh must fill the tables before onDisplayChange picks among them, and
		// updateCycleBudget runs last because it reads lineCycles.
		loadOperatingParamsFromCycleCount();
		if( isEnabled() ) updateCycleBudget2();
		onRefresh();
		onDisplayChange();
		updateCycleBudget();
	}

	/*
	 * Set the line timing parameters for the current stride mode
	 */
	private void loadOperatingParamsFromCycleCount()
	{
		// Any other strideMode keeps the previous values.
		switch( strideMode )
		{
			case 0:
				lineFeatureEnd = 199;
				numberOfLines = 273;
				cyclesPerGraphics = 6;
				break;
			case 1:
			case 2:
				lineFeatureEnd = 199;
				numberOfLines = 276;
				cyclesPerGraphics = 12;
				break;
		}

		// For example, strideMode 1 gives cyclesPerGraphics 12 and cyclesPerTextExtra 24.
		cyclesPerTextExtra = cyclesPerGraphics + cyclesPerGraphics;
		// Here palMode may still hold its old value; setTimingMode recomputes scanCycles after
		// setting palMode.
		scanCycles = palMode ? numberOfLines : lineFeatureEnd;
	}

	@Override protected final void setTimingMode( final int flags )
	{
		// These flags are active when their bit is clear, except 0x40000 (high speed), which is
		// active when set, as in MemoryMap's altMap. rgbMode200 is true whenever rgbMode100 is.
		palMode = ( flags & 0x0400 ) == 0;
		selectLineTable();
		computeLineBounds();

		// graphicsMode and palMode together choose the tables in onRefresh, so onLineStart must
		// run onRefresh again after these change.
		graphicsMode = ( flags & 0x40 ) == 0;
		rgbMode100 = ( flags & 0x80000 ) == 0;
		rgbMode200 = rgbMode100 || ( flags & 0x40000 ) == 0x40000;
		scanCycles = palMode ? numberOfLines : lineFeatureEnd;

		if( rgbMode200 ) pageBaseOffset = 0xf000;
		else pageBaseOffset = 0xc000;
	}

	@Override protected final void updateCycleBudget2()
	{
		if( rgbMode200 ) return;

		// For example, scanCycles 199 gives lineCycles 199 and lineStalls 28 * 6 = 168. altMode
		// zeroes both.
		lineCycles = altMode ? 0 : scanCycles;
		lineStalls = lineCycles / 7 * 6;
	}

	@Override protected final boolean isEnabled()
	{
		if( !rgbMode200 ) return true;
		// This check has a side effect: under rgbMode200 it zeroes the line counts before
		// reporting the layer as not enabled.
		lineCycles = 0;
		lineStalls = 0;
		return false;
	}

	@Override protected final void onRefresh()
	{
		// In palMode each branch sets its own 400 tables and returns. The other paths fall to the
		// end, where the 400 tables alias the normal ones.
		switch( strideMode )
		{
			case 0:
				if( palMode )
				{
					if( graphicsMode )
					{
						readCyclesNormal = EUV2;
						readCyclesStalledNormal = EUV8;
						writeCyclesNormal = EUV2Copy;
						writeCyclesStalledNormal = EUV8Copy;
						readCycles400 = USV2;
						readCyclesStalled400 = USV8;
						writeCycles400 = USV2Copy;
						writeCyclesStalled400 = USV8Copy;
						return;
					}
					readCyclesNormal = USA2;
					readCyclesStalledNormal = USA8;
					writeCyclesNormal = USA2Copy;
					writeCyclesStalledNormal = USA8Copy;
					readCycles400 = MAV2;
					readCyclesStalled400 = MAV8;
					writeCycles400 = MAV2Copy;
					writeCyclesStalled400 = MAV8Copy;
					return;
				}
				if( graphicsMode )
				{
					readCyclesNormal = EUS2;
					readCyclesStalledNormal = EUS8;
					writeCyclesNormal = EUS2Copy;
					writeCyclesStalledNormal = EUS8Copy;
				} else
				{
					readCyclesNormal = MAR2;
					readCyclesStalledNormal = MAR8;
					writeCyclesNormal = MAR2Copy;
					writeCyclesStalledNormal = MAR8Copy;
				}
				break;
			case 1:
			case 2:
				if( palMode )
				{
					if( graphicsMode )
					{
						readCyclesNormal = EUV5;
						readCyclesStalledNormal = EUV17;
						writeCyclesNormal = EUV5Copy;
						writeCyclesStalledNormal = EUV17Copy;
						readCycles400 = USV5;
						readCyclesStalled400 = USV17;
						writeCycles400 = USV5Copy;
						writeCyclesStalled400 = USV17Copy;
						return;
					}
					readCyclesNormal = USA5;
					readCyclesStalledNormal = USA17;
					writeCyclesNormal = USA5Copy;
					writeCyclesStalledNormal = USA17Copy;
					readCycles400 = MAV5;
					readCyclesStalled400 = MAV17;
					writeCycles400 = MAV5Copy;
					writeCyclesStalled400 = MAV17Copy;
					return;
				}
				if( graphicsMode )
				{
					readCyclesNormal = EUS5;
					readCyclesStalledNormal = EUS17;
					writeCyclesNormal = EUS5Copy;
					writeCyclesStalledNormal = EUS17Copy;
				} else
				{
					readCyclesNormal = MAR5;
					readCyclesStalledNormal = MAR17;
					writeCyclesNormal = MAR5Copy;
					writeCyclesStalledNormal = MAR17Copy;
				}
				break;
		}
		readCycles400 = readCyclesNormal;
		readCyclesStalled400 = readCyclesStalledNormal;
		writeCycles400 = writeCyclesNormal;
		writeCyclesStalled400 = writeCyclesStalledNormal;
	}

	// Sets one colour of palette set 1 from its green, red and blue levels; set 0 is handled by the base class
	@Override protected final void setPaletteEntry( final int set, final int index, final int g3, final int r3, final int b3 )
	{
		if( set == 0 )
		{
			super.setPaletteEntry( set, index, g3, r3, b3 );
			return;
		}

		// Entry 8 stores one full colour. Entries 0-7 store separate alpha-tagged components, so
		// ORing one of each gives a complete ARGB value.
		if( index == 8 )
			paletteColors[8] = 0xff000000 | r3 << 16 | g3 << 8 | b3;
		else
		{
			redLevels[index] = 0xff000000 | r3 << 16;
			greenLevels[index] = 0xff000000 | g3 << 8;
			blueLevels[index] = 0xff000000 | b3;
		}
	}

	@Override protected final void initPalette( final int setNo, final int n )
	{
		if( setNo == 0 )
		{
			super.initPalette( setNo, n );
			return;
		}

		for( int i = n; i < 8; ++i )
		{
			// Fills only levels n-7 with an even ramp, keeping lower levels. For example, level 3
			// is 3 * 255 / 7 = 109.
			final int v = i * 255 / 7;
			redLevels[i] = 0xff000000 | v << 16;
			greenLevels[i] = 0xff000000 | v << 8;
			blueLevels[i] = 0xff000000 | v;
		}

		final int g0 = greenLevels[0];
		final int r0 = redLevels[0];
		final int b0 = blueLevels[0];
		final int g7 = greenLevels[7];
		final int r7 = redLevels[7];
		final int b7 = blueLevels[7];

		// The eight base colours use only levels 0 and 7: bit 4 picks green, bit 2 red and bit 1
		// blue.
		for( int index = 0; index < 8; ++index )
			paletteColors[index] = 0xff000000 | ( ( index & 4 ) == 0 ? g0 : g7 ) | ( ( index & 2 ) == 0 ? r0 : r7 ) | ( ( index & 1 ) == 0 ? b0 : b7 );
		// Entry 8 gets its default grey only when fewer than nine entries were given.
		if( n < 9 ) paletteColors[8] = 0xff404040;
	}

	@Override protected final void resetPaletteIndices()
	{
		super.resetPaletteIndices();

		for( int index = 0; index < 8; ++index )
		{
			// Restores the identity mapping: each of entries 0-7 gets full or zero components from
			// its own bits, and colorIndex equals the entry number. Entry 8 is left as it was.
			greenIndex[index] = ( index & 4 ) == 0 ? 0 : 7;
			redIndex[index] = ( index & 2 ) == 0 ? 0 : 7;
			blueIndex[index] = ( index & 1 ) == 0 ? 0 : 7;
			colorIndex[index] = index;
		}
	}

	@Override protected final void updateBackColor( final int nSetMode )
	{
		// Also records sourceMode. For set 1, entry 0 keeps colour 0 and entries 1-7 all take
		// colour 7, so any lit pixel shows one colour.
		if( sourceMode = nSetMode == 1 ) // set 1? then build its single-plane colours
		{
			backColorsByMode[0] = paletteColors[0];
			final int last = paletteColors[7];
			for( int i = 1; i < 8; ++i ) backColorsByMode[i] = last;
			backColorsByMode[8] = paletteColors[8];
		}

		super.updateBackColor( nSetMode );
	}

	@Override protected final void updatePaletteByMode()
	{
		switch( planeLayout )
		{
			// With the lookup enabled, all nine entries are rebuilt from the current levels or
			// colorTable, and palette2 maps each of the eight slots through paletteIndex.
			case 0: // full palette
				if( paletteEnabled )
				{

					if( sourceMode )
					{
						for( int index = 0; index < 9; ++index )
							mixedColors[index] = greenLevels[greenIndex[index]] | redLevels[redIndex[index]] | blueLevels[blueIndex[index]];
						for( int index = 0; index < 8; ++index )
							palette2[index] = mixedColors[paletteIndex[index]];
						activePalette = mixedColors;
						altPalette2 = palette2;
						palette = paletteColors;
					} else
					{
						for( int index = 0; index < 9; ++index )
							lookupColors[index] = colorTable[colorIndex[index]];
						for( int index = 0; index < 8; ++index )
							palette2[index] = lookupColors[paletteIndex[index]];
						activePalette = lookupColors;
						altPalette2 = palette2;
						palette = colorTable;
					}
				} else if( sourceMode )
				{
					for( int index = 0; index < 8; ++index )
						palette2[index] = paletteColors[paletteIndex[index]];
					activePalette = palette2;
					altPalette2 = paletteColors;
					palette = paletteColors;
				} else
				{
					for( int index = 0; index < 8; ++index )
						palette2[index] = colorTable[paletteIndex[index]];
					activePalette = palette2;
					altPalette2 = colorTable;
					palette = colorTable;
				}
				hasPalette = true;
				colorMask = 0xffffff;
				break;

			case 1: // all planes, no colour
				// Layout 1 falls through into the single-plane cases to share their palette
				// choice, and then skips the mask change below.
				hasPalette = true;
				colorMask = 0;
			case 2: // blue plane only
			case 3: // green plane only
			case 4: // red plane only
				if( sourceMode )
				{
					activePalette = backColorsByMode;
					altPalette2 = backColorsByMode;
					palette = backColorsByMode;
				} else
				{
					activePalette = grayPalette;
					altPalette2 = grayPalette;
					palette = grayPalette;
				}
				if( planeLayout != 1 ) // single plane? mask out the other components
				{
					hasPalette = false;
					// For example, layout 2 gives 0xff, layout 3 gives 0xff00 and layout 4 gives
					// 0xff0000.
					colorMask = 0xff << ( planeLayout - 2 << 3 );
				}
				break;
		}
		updateRenderState(); // picked new palette, update render state
	}

	@Override public final void onVBlank( final int m )
	{
		// -2 and -1 only switch sourceMode. Any other value becomes planeLayout, and both paths
		// rebuild the palette.
		switch( m )
		{
			case -2:
				sourceMode = true;
				break;
			case -1:
				sourceMode = false;
				break;
			default:
				planeLayout = m; // select the colour plane layout
		}
		updatePaletteByMode();

		// Force full screen redraws
		needsRefresh = true;
		markDirty( Integer.MIN_VALUE );
	}
}
