/*
 * Emulates a character display controller that turns the shared vram array into pixels. Command,
 * parameter and address bytes arrive through writeCommand, writeData, writeFlags and the byte-pair
 * setters; they set the screen geometry and a ring-shaped name table inside vram. advanceDot is
 * fed elapsed dots, walks a line-start table, refills a per-row cycle credit and, at the
 * frame-skip rate, calls renderFrame. renderFrame decodes each row's characters and attribute
 * pairs into packed tile codes and draws patternTable glyphs into one of several 640x400 bank
 * buffers chosen by name-table address. attachScreen must run before the first render, because it
 * allocates those buffers.
 */
package hal8999.video;

import emu.pc88.ConfigLoader;
import emu.pc88.ScreenPanel;
import hal8999.util.ChoiceList;
import hal8999.util.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class Crtc
{
	/**
	 * Labels indexed by the id given to loadConfigFile; they prefix its log and error messages.
	 */
	private final static String[] displayNames = {"CRT[Digital]","CRT[Analog]"};

	/**
	 * Dot position at which each raster line starts, for up to 480 lines; selectLineTable picks
	 * one table by palMode. The extra entry lets index 480 be read.
	 */
	private static final int[] lineOffsetsStd = new int[481],lineOffsetsAlt = new int[481];

	static
	{
		for(int i = 0;i < lineOffsetsStd.length;i++)
		{
			// Rounded to the nearest dot: entry 2 is (int)(499.82 + 0.5) = 500, and Alt entry 1 is
			// (int)(321.73 + 0.5) = 322.
			lineOffsetsStd[i] = (int)(249.91238f * i + 0.5);
			lineOffsetsAlt[i] = (int)(321.72723f * i + 0.5);
		}
	}

	/**
	 * Builds the option list for setting id 0, 1 or 2; any other id returns null. The selected
	 * value of list 0 feeds setFrameRate and that of list 2 feeds sourceSetting.
	 */
	public static final ChoiceList createOptionList(int id)
	{
		ChoiceList list = null;

		switch(id)
		{
			// Array position is the skip count. Positions 3 and 4 have null labels; setFrameRate
			// would give them stepIncrement 1 (6/4 and 6/5 by integer division), the same rate as
			// skip 5.
			case 0x0000:list = new ChoiceList(
				new String[]{"Frame Skip : 0 (60FPS)","Frame Skip : 1 (30FPS)",
								 "Frame Skip : 2 (20FPS)",null,null,
								 "Frame Skip : 5 (10FPS)"},0);
				break;

			// Plain integer choices 0 to 7, with 0 preselected.
			case 0x0001:list = new ChoiceList(new int[]{0,1,2,3,4,5,6,7},0);
				break;

			// The initial selection is index 1. The chosen value ends up in sourceSetting and is
			// passed on to ScreenPanel.blendFrames.
			case 0x0002:list = new ChoiceList(
				new String[]{"Image Mixer : #0","Image Mixer : #1","Image Mixer : #2"},1);
				break;
		}

		return list;
	}

	/**
	 * Blink phase per frameIndex: a tile with bit 0x2000 has its pattern drawn only where this is
	 * true, so it is hidden in one phase out of four.
	 */
	private static boolean[] frameParityFlags = {true,true,true,false};

	/**
	 * Cursor-reverse phases selected by registerFlags & 3: never (0 and 2), always (1), or every
	 * other frameIndex (3). Bit 0 comes from the cursor latch, so the cursor shows only while the
	 * latch is on.
	 */
	protected final static boolean[][] fieldPatterns = {
		{false,false,false,false},{true ,true ,true ,true },
		{false,false,false,false},{true ,false,true ,false}
	};

	protected ScreenPanel screen;
	protected int paletteBase;
	private int savedScreenState,lastDisplayBank;

	/**
	 * Memory shared with the caller; fetchLineTiles reads it at (address | pageBaseOffset).
	 */
	protected int[] vram;

	/**
	 * Eight row bytes per code, bit 7 being the leftmost pixel. Codes 0x000-0x0ff come from the
	 * font file, 0x100-0x1ff are generated block graphics, and 0x200 upward are PCG patterns.
	 */
	protected int[][] patternTable;
	/**
	 * 0x20 while advanceDot is outside the visible rows, 0x00 inside them.
	 */
	protected int statusRegister;
	/**
	 * writeCommand stores the group (top three bits) and zeroes writeStep; each writeData call
	 * then uses writeStep to pick the parameter and increments it.
	 */
	private int writeStep,registerGroup;
	/**
	 * pendingNameLow and pendingLoadLow hold -1 when the next byte is the low half of a pair,
	 * otherwise the low byte just written. addressPhase alternates the halves returned by
	 * readNameTableByte.
	 */
	private int pendingNameLow,pendingLoadLow,addressPhase;
	private boolean lightPenOn,lightPenHit;
	private int lightPenPhase,lightPenX,lightPenY;

	/**
	 * True only while renderEnabled (start command) and lightPenArmed (writeFlags 0x84) are both
	 * set; any change goes through updateCycleBudget.
	 */
	protected boolean displayEnabled;
	/**
	 * Refilled to cyclesPerLine at each row boundary and consumed in 6- or 12-cycle units by
	 * takeCycle6 and takeCycle12.
	 */
	protected int cycleCredit;

	/**
	 * Both arrays are indexed by frameIndex (0-3). frameFlags gates blinking tiles, and fieldFlags
	 * gates the reversed cursor cell.
	 */
	protected boolean[] frameFlags = Crtc.frameParityFlags,fieldFlags;
	private boolean renderEnabled;

	/**
	 * patternWidth is 8 (80 columns) or 16 (40 columns drawn at double width). attributeState
	 * carries the colour, reverse, hidden and graphics bits from one row to the next.
	 */
	protected int patternWidth,attributeBase,attributeState,screenMode;
	/**
	 * rowStride is the byte length of a name-table row: 80 characters plus two bytes for each
	 * attribute pair (spriteCount, at most 20).
	 */
	protected int spriteCount,rowStride,vTotalLines,visibleRows;
	/**
	 * cellHeight counts raster lines per character row. pixelRowHeight is the matching buffer
	 * height, because each raster line is drawn as two buffer lines.
	 */
	protected int cellHeight,pixelRowHeight,halfRowBytes,rowBytes,rowBytesDouble;

	protected boolean altPalette;
	protected boolean latchedFlag,pendingFlag;
	protected int registerFlags,cursorCol,cursorRow;
	private int scrollLines;

	protected boolean interlaceFlag;

	protected int pendingPattern;
	private boolean lightPenArmed;

	/**
	 * The name table is a ring [nameTableBase, nameTableEnd) of ramBlockSize bytes. Any address
	 * that reaches nameTableEnd is wrapped by subtracting ramBlockSize, and pageBaseOffset is ORed
	 * in before indexing vram.
	 */
	protected int pageBaseOffset,ramBlockSize,nameTableBase,nameTableEnd;

	/**
	 * Row index last given to setRowAddress; -1 after a negative request.
	 */
	private int lineBank;

	/**
	 * lineAddress is the name-table address of the next row fetchLineTiles will read;
	 * fetchLineTiles leaves it just past the rows it consumed.
	 */
	protected int lineAddress,cyclesPerLine;

	private boolean externalSync,externalSyncSecond,blankFlag;

	protected boolean displayFlag;

	/**
	 * borderOffset is 384 or 0. Added to a character code of 0x80 or more, 384 moves it into the
	 * PCG range: 0x85 + 0x180 = 0x205.
	 */
	protected int resetCounter,borderOffset;

	/**
	 * writeByte is the pattern byte and addressLow plus sizeFlag (as bits 8-9) form the pattern
	 * address used by writePattern.
	 */
	protected int writeByte,addressLow,sizeFlag;

	/**
	 * Per bank, flags for pattern codes rewritten since that bank was last drawn.
	 * dirtyMin/dirtyMax bound the flagged range; 511 and the array length mean that nothing is
	 * flagged.
	 */
	protected boolean[][] dirtyRows;
	protected int[] dirtyMax,dirtyMin;

	/**
	 * colorTable holds nine ARGB entries: eight colours plus an extra entry 8 returned by
	 * getPaletteColor(false). The public constructor points palette at the same array.
	 */
	protected int[] colorTable,palette;
	protected int backColor,bankCount,lastRenderBank;
	/**
	 * Each bank's controlWord at its last render, possibly ORed with flag bits from markDirty. A
	 * mismatch with the current controlWord forces a full redraw.
	 */
	protected int[] bankStates;
	/**
	 * Name-table address each bank last showed, or -1 if the bank is free; findBank matches on it.
	 */
	private int[] bankTags;
	/**
	 * Packs the geometry: (visibleRows - 1) << 8, 0x80 for altPalette, patternWidth << 2 (0x20 or
	 * 0x40), and the low five bits of the cell-height register. After reset it is 0x1827.
	 */
	protected int controlWord;
	/**
	 * Round-robin pointer for findBank's replacement. It is advanced before use, so the first miss
	 * after reset takes bank 1.
	 */
	private int nextBankIndex;
	/**
	 * lastDrawn is true while a solid colour, not a page, is on screen; the next page render then
	 * redraws in full.
	 */
	protected boolean needsRefresh,redrawFlag,lastDrawn,palMode;

	private boolean initialized;

	/**
	 * Mixer selection handed to blendFrames.
	 */
	private int sourceSetting;
	/**
	 * lastScroll is the bank mask of the previous dumpBankSelection call and paused blocks a
	 * second blend. attachScreen resets both.
	 */
	private int lastScroll;
	private boolean paused;

	/**
	 * lineStep is the number of raster lines advanced per row event in advanceDot (cellHeight,
	 * doubled under interlace). stepCounter gathers stepIncrement per frame until it reaches 6.
	 */
	protected int lineStep,stepCounter,stepIncrement;
	/**
	 * lineCounter counts completed frames; frameIndex advances once every vTotalLines frames and
	 * wraps at 4, setting the blink and cursor phase.
	 */
	protected int lineCounter,frameIndex;
	/**
	 * Dot counter and the dot position of the next row boundary, both taken from lineStarts.
	 */
	protected int pixelPos,pixelLimit;

	/**
	 * lineEnd is the dot position where a frame ends; visibleLimit is the number of visible raster
	 * lines. Both come from computeLineBounds.
	 */
	protected int[] lineStarts;
	protected int lineEnd,visibleLimit;
	private int lineIndexMax;
	protected int nextLine;

	/**
	 * Scratch used by fetchLineTiles for one row: the 80 character bytes, up to 20 attribute
	 * values, and per-column flags (128 slots, since a column byte is masked with 0x7f).
	 */
	protected int[] rowPatternCodes,spriteAttrs;
	protected boolean[] spritePending;

	/**
	 * One 640x400 ARGB buffer per bank, allocated in attachScreen; pixelLine points at the buffer
	 * being drawn.
	 */
	protected int[][] bankBuffers;
	/**
	 * tileCodes receives this frame's codes and prevTileCodes holds the codes the same buffer was
	 * last drawn with. Both are halves of fieldCache for the current bank.
	 */
	protected int[] pixelLine,tileCodes,prevTileCodes;

	protected boolean[] dirtyLine;
	protected int prevCtl,prevMask;
	protected boolean ctlChanged,maskChanged,frameChanged;

	/**
	 * Two tile-code halves per bank, swapped by bankParity after each render so the older half can
	 * be compared with the newer one.
	 */
	protected int[][][] fieldCache;

	/**
	 * Per-bank copy of the cursor position, blink phase, cursor phase and latch at the last
	 * render, read back by loadBankState.
	 */
	protected int[] bankParity,bankCursorCol,bankCursorRow;
	protected boolean[] bankFrameFlags,bankFieldFlags,bankPendingFlags;

	/**
	 * palette must point at colorTable before loadConfigFile, because updateBackColor reads
	 * palette[0]. reset then sets up the registers.
	 */
	public Crtc(ConfigLoader config,int[] buffer) {this(config,buffer,128);palette = colorTable;loadConfigFile(0,config.crtFiles[0]);reset(false);}

	/**
	 * Builds the tables and loads the ROM patterns; pcgBaseCode sets how many entries beyond 512
	 * patternTable and dirtyRows get.
	 */
	protected Crtc(ConfigLoader config,int[] buffer,int pcgBaseCode)
	{
		bankCount = config.flipInterval;
		vram = buffer;
		sourceSetting = config.mixerCounter.selectedValue;
		bankTags = new int[bankCount];
		bankStates = new int[bankCount];
		colorTable = new int[9];
		setFrameRate(config.skipCounter.selectedValue);
		rowPatternCodes = new int[80];
		spriteAttrs = new int[20];
		spritePending = new boolean[128];
		// Room for 80 codes on each of up to 67 rows, in two halves per bank.
		fieldCache = new int[bankCount][2][80 * 67];
		bankParity = new int[bankCount];
		bankFrameFlags = new boolean[bankCount];
		bankFieldFlags = new boolean[bankCount];
		bankPendingFlags = new boolean[bankCount];
		bankCursorCol = new int[bankCount];
		bankCursorRow = new int[bankCount];
		dirtyRows = new boolean[bankCount][pcgBaseCode + 512];
		dirtyMax = new int[bankCount];
		dirtyMin = new int[bankCount];
		applyConfig(config);
		setLightPen(config.penEnabled);
		patternTable = new int[pcgBaseCode + 512][8];
		// The font fills codes 0x000-0x0ff: 256 codes of 8 bytes each, read from the configured
		// file and offset.
		loadPatternFile("FONT",0x0000,0x0100,config.romNames[2],config.romOffsets[2]);

		// codes 0x100-0x1ff: 2x4 block graphics, each bit covers half a cell horizontally and two pattern rows
		for(int i = 0x0100,n = 0x0200;i < n;i++)
			for(int j = 1,k = 0,m = 8;k < m;k += 2,j <<= 1)
			{
				// For code 0x105, bit 0x1 lights the left half of rows 0-1 and bit 0x4 the left
				// half of rows 4-5, so those rows are 0xf0 and the rest stay 0.
				setPatternByte(((i & j) == 0 ? 0 : 0xf0) | ((i & j << 4) == 0 ? 0 : 0x0f),i,k);
				// The odd row is copied straight into the table rather than through
				// setPatternByte.
				patternTable[i][k + 1] = patternTable[i][k];
			}

		// pcgBaseCode codes start at 0x200, the range that writePattern updates.
		loadPcgFile("PCG+",0x0200,pcgBaseCode,config.romNames[3],config.romOffsets[3]);
	}

	protected void applyConfig(ConfigLoader config)
	{
		displayFlag   = config.pcgEnabled;
		externalSync  = config.newType;
		externalSyncSecond = false;
		resetCounter  = 0;
	}

	/**
	 * Reads size codes of eight bytes each starting at code start. Any code not filled from the
	 * file, whether the file fails to open or reading stops early, is set to 0xff rows in the
	 * finally block.
	 */
	private void loadPatternFile(String name,int start,int size,String path,long offset)
	{
		int index = start,end = start + size;
		BufferedInputStream stream = null;

		try
		{
			stream = new BufferedInputStream(new FileInputStream(path));

			// Skips the header one byte at a time. read() returns -1 at end of file, which & 0xff
			// turns into 0xff.
			for(long i = 0;i < offset;i++) stream.read();

			for(;index < end;index++)
				for(int i = 0;i < 8;i++)
					setPatternByte(stream.read() & 0xff,index,i);
		}

		catch(IOException e) {Utils.printWarningException("CRTC[" + name + "]",e);}

		finally
		{
			if(stream != null)
			{
				try {stream.close();}
				catch(IOException e) {Utils.abortWithError("CRTC[" + name + "]",e);}
			}

			// index stops where reading ended, so only the codes left over are filled.
			for(;index < end;index++)
				for(int i = 0;i < 8;i++)
					setPatternByte(0xff,index,i);
		}
	}

	/**
	 * The start argument is ignored; patterns are always placed from code 0x200.
	 */
	protected void loadPcgFile(String name,int start,int size,String path,long offset) {loadPatternFile(name,0x0200,size,path,offset);}

	/**
	 * Order matters: resetRegisters sets rowStride-independent defaults, then the cycle budget and
	 * row step are derived, and bit 31 in every bank state forces full redraws.
	 */
	public void reset(boolean isNeoType) {resetRegisters();updateCycleBudget();updateRowStride();markDirty(0x8000 << 16);}

	/**
	 * Restores the power-on defaults: 25 rows of 8 lines, 80 columns, the cursor at 0,0, the name
	 * table at 0xc000 with 3000 bytes, and every bank free except bank 0.
	 */
	protected final void resetRegisters()
	{
		resetSignals();

		paletteBase = 0;
		needsRefresh = true;

		// Outside the display area until advanceDot reaches a visible row.
		statusRegister = 0x20;
		writeStep = registerGroup = 0;
		// Both byte-pair sequences restart with their low byte.
		pendingNameLow = pendingLoadLow = -1;
		addressPhase = 0;

		lightPenHit = displayEnabled = renderEnabled = false;

		setPatternWidth(3);
		screenMode = 0;
		spriteCount = 20;
		vTotalLines = 24;
		visibleRows = 25;

		cellHeight     = 8;
		// In the non-PAL layout, buffer height is twice cellHeight: 8 lines give 16 buffer lines
		// per row, so 25 rows fill 400.
		pixelRowHeight = cellHeight << 1;
		halfRowBytes   = cellHeight * 40;
		rowBytes       = cellHeight * 80;
		rowBytesDouble = pixelRowHeight * 80;
		altPalette     = false;

		latchedFlag = false;
		setRegisterFlags(0);

		cursorCol = cursorRow = 0;
		scrollLines = 7;
		interlaceFlag = false;

		selectLineTable();
		computeLineBounds();

		lightPenArmed = false;

		// 3000 bytes equals 25 rows of 120 bytes (80 characters plus 20 attribute pairs).
		pageBaseOffset = 0xc000;
		ramBlockSize = 3000;
		nameTableBase = 0xc000;
		nameTableEnd = nameTableBase + ramBlockSize;

		setRowAddress(0);

		for(int i = 0;i < bankCount;i++)
		{
			bankTags[i] = -1;
			bankStates[i] = 0x80000000;

			// Empty dirty range, matching the test in renderFrame.
			dirtyMax[i] = 511;
			dirtyMin[i] = dirtyRows[i].length;
		}

		lastRenderBank = nextBankIndex = 0;
		// Bank 0 starts tagged with 0xf300, so a page at that address reuses it without eviction.
		bankTags[0] = 0xf300;

		// With defaults: (24 << 8) | 0 | (8 << 2) | 7 = 0x1827.
		controlWord = ((visibleRows - 1) << 8) | (altPalette ? 0x80 : 0x00) | (patternWidth << 2) | (cellHeight - 1);
		redrawFlag = true;
		lastDrawn = false;
	}

	/**
	 * blankFlag starts set; updateBorderOffset then decides whether PCG offsetting applies.
	 */
	protected void resetSignals() {blankFlag = true;updateBorderOffset();}

	/**
	 * Keeps the panel's state from flushImages so attachScreen can restore it on another panel,
	 * and detaches the panel. Calling it twice is harmless.
	 */
	public final void exit() {if(screen == null) return;savedScreenState = screen.flushImages();screen = null;}

	/**
	 * The first call allocates the bank buffers and hands them to img. A later call with a
	 * different panel moves the saved frames to it; the same panel with clear only resets the
	 * panel. Every call clears the blend state and requests a redraw.
	 */
	public final void attachScreen(ScreenPanel img,boolean clear)
	{
		if(!initialized)
		{
			// Each bank gets a full 640x400 ARGB buffer, allocated once for the life of the
			// object.
			bankBuffers = new int[bankCount][640 * 400];
			img.setFrames(bankBuffers,backColor);
			screen = img;
			initialized = true;
			needsRefresh = true;
		}

		else if(img != screen)
		{
			// Restores the frames using the state flushImages returned in exit.
			img.setFramesAt(bankBuffers,lastDisplayBank,savedScreenState);
			ScreenPanel.reset();
			screen = img;
		}

		else if(clear) ScreenPanel.reset();

		// Allows the next dumpBankSelection call and ends a blend pause.
		lastScroll = -1;
		paused = false;
		redrawFlag = true;
	}

	public final void setWriteByte(int value) {writeByte = value;}

	public final void setAddressLow(int address) {addressLow = address;}

	/**
	 * Bits 0-1 give the upper pattern address bits, bit 4 triggers a pattern write, and, in
	 * external-sync mode, bit 2 cleared sets blanking.
	 */
	public void writeControl(int value)
	{
		sizeFlag = value & 0x3;

		// writePattern reads sizeFlag, so it must be stored first.
		if((value & 0x10) == 0x10) writePattern(value);

		if(externalSync)
		{
			// A change in blanking alters the border offset the next fetched rows use.
			boolean blank = (value & 0x4) == 0;

			if(blank ^ blankFlag)
			{
				blankFlag = blank;
				updateBorderOffset();
			}
		}
	}

	/**
	 * Bit 0 selects the column width and bit 1 the default colour bits. A width change flags every
	 * bank for full redraw.
	 */
	public final void setPatternWidth(int value)
	{
		// Parsed as (2 - bit0) << 3: bit 0 = 1 gives 8 (80 columns), bit 0 = 0 gives 16 (40
		// columns).
		int width = 2 - (value & 0x1) << 3;

		if(width != patternWidth)
		{
			patternWidth = width;
			controlWord = (controlWord & ~0x60) | (width << 2);
			markDirty(1 << 30);
		}

		// 0x700000 is colour 7 in bits 20-22 of a tile code; colour-mode attributes OR it in.
		attributeBase = (value & 0x2) == 0 ? 0 : 0x700000;
	}

	/**
	 * Parameter bytes for the group chosen by the last writeCommand. Group 0 steps through row
	 * address, rows, cell height, retrace and attribute setup; group 4 takes the cursor column,
	 * then the row. writeStep advances even for unknown groups.
	 */
	public final void writeData(int value)
	{
		switch(registerGroup)
		{
			case 0x0000:
				switch(writeStep)
				{
					case 0x0000:
						setRowAddress(0);
						break;

					case 0x0001:
						// Top two bits give vTotalLines in units of 8: 0x98 gives ((2 + 1) << 3) =
						// 24, and its low six bits give 0x18 + 1 = 25 rows.
						vTotalLines = ((value >>> 6) + 1) << 3;
						int rows = (value & 0x3f) + 1;

						if(rows != visibleRows)
						{
							visibleRows = rows;
							controlWord = (controlWord & ~0x3f00) | ((value & 0x3f) << 8);
							markDirty(1 << 30);
						}

						break;

					case 0x0002:
						// Bits 5-6 become registerFlags bits 1-2; bit 1 together with the latch
						// selects the cursor pattern in fieldPatterns.
						setRegisterFlags((value & 0x60) >>> 4);
						interlaceFlag = (value & 0x80) == 0x80;

						int oldCellHeight = cellHeight;
						// PAL mode counts the register in buffer lines and halves it; otherwise
						// 0x07 gives cellHeight 8 and 16 buffer lines.
						if(palMode)
						{
							pixelRowHeight = (value & 0x1f) + 1;
							cellHeight = pixelRowHeight >>> 1;
						}

						else
						{
							cellHeight = (value & 0x1f) + 1;
							pixelRowHeight = cellHeight << 1;

						}

						halfRowBytes   = cellHeight * 40;
						rowBytes       = cellHeight * 80;
						rowBytesDouble = pixelRowHeight * 80;

						updateRowStride();

						if(oldCellHeight != cellHeight)
						{
							// Unlike the rows, only a cellHeight change marks banks dirty. Line
							// timing picks the new height up only at the next computeLineBounds
							// call.
							controlWord = (controlWord & ~0x1f) | (value & 0x1f);
							markDirty(1 << 30);
						}

						break;

					case 0x0003:
						// Extra character rows of retrace, added after the visible rows when
						// computeLineBounds sets lineEnd.
						scrollLines = (value >>> 5) + 1;
						break;

					case 0x0004:
						// Modes 0 and 2 carry attribute pairs after each row; other modes have
						// none. For 0x53, mode is 2 and the count is 0x13 + 1 = 20, so rowStride =
						// 80 + 40 = 120.
						screenMode = value >>> 5;

						if(screenMode == 0x0000 || screenMode == 0x0002)
						{
							spriteCount = (value & 0x1f) + 1;
							if(spriteCount > 20) spriteCount = 20;
						}

						else spriteCount = 0;

						rowStride = 80 + (spriteCount << 1);

						updateCycleBudget();
						break;
				}

				break;

			case 0x0004:
				if(writeStep == 0x0000) cursorCol = value;
				else cursorRow = value;

				break;

		}

		// Each parameter byte moves to the next slot; writeCommand sets it back to 0.
		writeStep++;
	}

	/**
	 * Top three bits pick the group: 0 stops display, 1 starts it (bit 0 selects altPalette), 2
	 * rewinds to row 0 and stops unless the low bits are 3, and 4 sets the cursor latch. The byte
	 * also selects where later writeData calls go.
	 */
	public final void writeCommand(int value)
	{
		registerGroup = value >>> 5;
		int operation = value & 0x1f;

		switch(registerGroup)
		{
			case 0x0000:
				// Stopping while displaying moves the row pointer to the row after lineBank.
				renderEnabled = false;

				if(displayEnabled)
				{
					displayEnabled = false;
					updateCycleBudget();
					setRowAddress(lineBank + 1);
				}

				break;

			case 0x0001:
				renderEnabled = true;

				// Display also needs lightPenArmed from writeFlags; whichever arrives second turns
				// it on.
				if(!displayEnabled && lightPenArmed)
				{
					displayEnabled = true;
					updateCycleBudget();
				}

				// Only the palette bit is tracked; it flips the meaning of the reverse bit in
				// renderPageFull and renderPageDirty.
				boolean alt = (operation & 0x1) == 0x1;

				if(alt ^ altPalette)
				{
					altPalette = alt;
					controlWord = (controlWord & ~0x80) | (alt ? 0x80 : 0x00);
				}

				break;

			case 0x0002:
				setRowAddress(0);

				// Low bits 3 keep the display running across the rewind.
				if(operation != 0x0003)
				{
					renderEnabled = false;
					displayEnabled = false;
					updateCycleBudget();
				}

				break;

			case 0x0004:
				// Keeps bits 1-2 from the last parameter and reloads bit 0 from the new latch,
				// which reselects fieldFlags.
				latchedFlag = (operation & 0x1) == 0x1;
				setRegisterFlags(registerFlags & 0x6);

				break;

		}

		// The next writeData goes to the first slot of the new group.
		writeStep = 0;
	}

	/**
	 * Low byte first, then high. Writing 0x00 and then 0xf3 sets nameTableBase to 0xf300. Each
	 * half recomputes the end and the row address at once.
	 */
	public final void writeNameTableByte(int value)
	{
		if(pendingNameLow == -1)
		{
			nameTableBase = (nameTableBase & 0xff00) | value;
			nameTableEnd = nameTableBase + ramBlockSize;
			setRowAddress(lineBank);
			pendingNameLow = value;
		}

		else
		{
			nameTableBase = (nameTableBase & 0x00ff) | (value << 8);
			nameTableEnd = nameTableBase + ramBlockSize;
			setRowAddress(lineBank);
			pendingNameLow = -1;
		}
	}

	/**
	 * Sets ramBlockSize from a 14-bit count written low byte first; the size is count + 1. Low
	 * 0xb7 followed by high 0x0b gives 0x0bb7 + 1 = 3000.
	 */
	public final void writeLoadByte(int value)
	{
		if(pendingLoadLow == -1)
		{
			// A size byte arriving while a name-table pair is half written stops rendering.
			if(pendingNameLow != -1)
			{
				renderEnabled = false;

				if(displayEnabled)
				{
					displayEnabled = false;
					updateCycleBudget();
				}
			}

			// Keeps the previous upper bits until the high byte arrives.
			ramBlockSize = (((ramBlockSize - 1 & 0x3f00) | value) + 1);
			nameTableEnd = nameTableBase + ramBlockSize;
			pendingLoadLow = value;
		}

		else
		{
			ramBlockSize = ((pendingLoadLow | ((value & 0x3f) << 8)) + 1);
			nameTableEnd = nameTableBase + ramBlockSize;
			pendingLoadLow = -1;
		}
	}

	/**
	 * Only bits 7 and 2 matter: 0x84 arms display and recomputes line timing; 0x80 steps the row
	 * back by one and then falls through to disarm; anything else disarms. Both byte-pair
	 * sequences restart afterwards.
	 */
	public final void writeFlags(int value)
	{
		switch(value & 0x84)
		{
			case 0x84:
				lightPenArmed = true;

				if(!displayEnabled && renderEnabled)
				{
					displayEnabled = true;
					updateCycleBudget();
				}

				// Rows, cell height and retrace written since the last arm take effect here in
				// line timing.
				computeLineBounds();
				break;

			case 0x80:
				setRowAddress(lineBank - 1);

			default:
				lightPenArmed = false;

				if(displayEnabled)
				{
					displayEnabled = false;
					updateCycleBudget();
				}

				break;
		}

		pendingNameLow = pendingLoadLow = -1;
	}

	public int getStatusRegister() {return statusRegister;}

	/**
	 * With a hit, reads alternate X then Y, because setLightPenPosition leaves the phase at 1 and
	 * the first toggle makes it 0. Without a hit it returns 0xff.
	 */
	public final int readLightPenCoord()
	{
		if(lightPenHit)
		{
			lightPenPhase ^= 0x1;

			if(lightPenPhase == 0x0000) return lightPenX;
			return lightPenY;
		}

		return 0xff;
	}

	public final int readLightPenStrobe() {return lightPenHit ? 0x1 : 0x0;}

	/**
	 * Alternates halves, starting with the low byte: 0xf300 reads as 0x00, then 0xf3.
	 */
	public final int readNameTableByte()
	{
		 addressPhase ^= 0x1;
		 return addressPhase != 0 ? nameTableBase & 0xff : nameTableBase >>> 8;
	}

	/**
	 * Only resetRegisters calls this here, so a palMode change reaches line timing after a reset.
	 */
	protected final void selectLineTable() {lineStarts = palMode ? Crtc.lineOffsetsAlt : Crtc.lineOffsetsStd;}

	/**
	 * Sets the frame length from visible rows plus retrace rows, clamping to the 480-line table.
	 */
	protected final void computeLineBounds()
	{
		// Defaults give 25 * 8 = 200 visible lines and 7 * 8 = 56 retrace lines, so lineIndexMax
		// is 256 and lineEnd is lineOffsetsStd[256] = 63978.
		visibleLimit = visibleRows * cellHeight;
		int scroll = scrollLines * cellHeight;
		lineIndexMax = visibleLimit + scroll;

		// Too long a frame is cut to 480 lines by shrinking the visible part, so the retrace
		// length is kept.
		if(lineIndexMax >= lineStarts.length)
		{
			System.out.println(visibleLimit + "\t" + scroll + "\t" + displayEnabled);
			lineIndexMax = lineStarts.length - 1;
			visibleLimit = lineIndexMax - scroll;
		}

		lineEnd = lineStarts[lineIndexMax];
	}

	/**
	 * Points lineAddress at a row of the ring: a negative row selects the last row with lineBank
	 * -1, and others are taken modulo visibleRows. With base 0xc000 and rowStride 120, row 3 is
	 * 0xc168.
	 */
	private void setRowAddress(int row)
	{
		int bank,addr;

		if(row < 0)
		{
			bank = -1;
			addr = nameTableBase + (visibleRows - 1) * rowStride;
		}

		else
		{
			bank = row % visibleRows;
			addr = nameTableBase + bank * rowStride;
		}

		lineBank = bank;

		while(addr >= nameTableEnd) addr -= ramBlockSize;

		// The preceding loop wraps addresses past nameTableEnd back into the ring.
		lineAddress = addr;
	}

	/**
	 * Interlace doubles the step, so advanceDot covers two rows' worth of lines per event.
	 */
	protected final void updateRowStride() {lineStep = cellHeight << (interlaceFlag ? 1 : 0);}

	/**
	 * Six cycles per row byte while displaying: 120 bytes give 720, and with display off the
	 * credit is 0.
	 */
	protected void updateCycleBudget() {cyclesPerLine = displayEnabled ? rowStride * 6 : 0;}

	/**
	 * Without external sync the offset follows displayFlag alone; with it, it also needs blanking
	 * or the second option clear.
	 */
	protected void updateBorderOffset() {boolean border = false;if(externalSync) border = displayFlag && (blankFlag || !externalSyncSecond);else border = displayFlag;borderOffset = border ? 384 : 0;}

	/**
	 * Updates one row of a PCG pattern, either copying the matching row of font code 0x80-0xff
	 * (bit 5) or storing writeByte. It flags the code for redraw in every bank.
	 */
	protected void writePattern(int value)
	{
		// index runs 0-0x3ff, eight bytes per code, so code is 0-0x7f and codeGrap 0x200-0x27f;
		// sizeFlag 1 with addressLow 0x13 gives row 3 of code 0x222.
		int index = (sizeFlag << 8) + addressLow,code = index >>> 3;
		int codeGrap = code | 0x200;

		if((value & 0x20) == 0x20)
		{
			int y = index & 0x7,followSize = code | 0x80;
			patternTable[codeGrap][y] = patternTable[followSize][y];
		}

		else setPatternByte(writeByte,codeGrap,index & 0x7);

		// Every bank has to redraw cells using this pattern, so all dirty ranges grow.
		for(int i = 0;i < bankCount;i++)
		{
			dirtyRows[i][codeGrap] = true;
			if(codeGrap > dirtyMax[i]) dirtyMax[i] = codeGrap;
			if(codeGrap < dirtyMin[i]) dirtyMin[i] = codeGrap;
		}
	}

	protected void setPatternByte(int value,int code,int y) {patternTable[code][y] = value;}

	/**
	 * Bit 0 mirrors the cursor latch, and bits 0-1 pick the cursor phase table.
	 */
	protected void setRegisterFlags(int value) {pendingFlag = latchedFlag;registerFlags = value | (pendingFlag ? 0x1 : 0x0);fieldFlags = fieldPatterns[registerFlags & 0x3];}

	/**
	 * The flag bits lie outside the 14 bits controlWord uses, so each bank's next render is a full
	 * one.
	 */
	protected final void markDirty(int flag) {for(int i = 0;i < bankCount;i++) bankStates[i] |= flag;}

	public int takeCycle6() {if(cycleCredit >= 6) {cycleCredit -= 6;return 6;}return 0;}

	/**
	 * Takes 12 cycles when available, otherwise 6, otherwise 0, and reports what was taken.
	 */
	public int takeCycle12()
	{
		if(cycleCredit >= 12)
		{
			cycleCredit -= 12;
			return 12;
		}

		if(cycleCredit >= 6)
		{
			cycleCredit -= 6;
			return 6;
		}

		return 0;
	}

	/**
	 * Always returns dot. Each time pixelPos passes pixelLimit it either starts the next row or,
	 * after the last visible row, ends the frame, steps the blink phase, and renders when
	 * stepCounter reaches 6.
	 */
	public int advanceDot(int dot)
	{
		// Assignment and test in one step; pixelPos keeps the running total.
		if((pixelPos += dot) < pixelLimit) return dot;

		// Inside the visible area: the status reads 0, cycle credit is refilled, and the next
		// boundary is lineStep lines further on.
		if(nextLine < visibleLimit)
		{
			statusRegister = 0x00;
			cycleCredit = cyclesPerLine;
			pixelLimit = lineStarts[nextLine += lineStep];
			return dot;
		}

		// Frame end: pixelLimit 0 makes the very next call start row 0, and pixelPos keeps any
		// overshoot beyond lineEnd.
		statusRegister = 0x20;
		pixelLimit = nextLine = 0;
		pixelPos -= lineEnd;

		// With vTotalLines 24, frameIndex changes every 24 frames, so a full blink cycle spans 96
		// frames.
		if(++lineCounter >= vTotalLines)
		{
			frameIndex = (frameIndex + 1) & 0x3;
			lineCounter = 0;
		}

		// stepIncrement 6 renders every frame, 3 every second, 2 every third, and 1 every sixth.
		if((stepCounter += stepIncrement) < 6) return dot;
		renderFrame();
		stepCounter = 0;
		return dot;
	}

	/**
	 * Draws the current page into the bank tagged with its name-table address, in full or only
	 * changed cells, then stores the bank's snapshot. With display off it shows a solid colour
	 * instead.
	 */
	protected void renderFrame()
	{
		if(displayEnabled)
		{
			// A false result from prepareSurface forces a redraw.
			redrawFlag = !prepareSurface() || redrawFlag;

			// The tag is the row address at render time, ORed with pageBaseOffset as in bankTags.
			int bank = findBank(lineAddress | pageBaseOffset);
			pixelLine = bankBuffers[bank];
			screen.setTargetFrame(bank);

			// New codes go into the half not read as prevTileCodes; the swap below makes them the
			// reference for next time.
			int other = bankParity[bank] ^ 0x1;
			tileCodes = fieldCache[bank][other];

			// Same geometry and no pending flags: only changed cells are drawn, compared against
			// the codes this buffer holds.
			if(controlWord == bankStates[bank])
			{
				loadBankState(bank);
				// A solid colour shown before, or a switch between banks, makes the screen update
				// the whole frame.
				redrawFlag = redrawFlag || lastDrawn || bank != lastRenderBank;

				if(patternWidth == 8) renderPageDirty();
				else renderPageDirtyDouble();
			}

			else if(patternWidth == 8) renderPageFull();
			else renderPageFullDouble();

			// Snapshot of what this bank buffer now shows, read by loadBankState on its next
			// render.
			lastDrawn = redrawFlag = false;
			lastRenderBank = bank;
			bankParity[bank] = other;
			bankStates[bank] = controlWord;
			bankFrameFlags[bank] = frameFlags[frameIndex];
			bankFieldFlags[bank] = fieldFlags[frameIndex];
			bankPendingFlags[bank] = pendingFlag;
			bankCursorCol[bank] = cursorCol;
			bankCursorRow[bank] = cursorRow;

			// dirtyMax above 511 means writePattern flagged PCG codes; only that range is cleared,
			// and only for this bank.
			if(dirtyMax[bank] > 511)
			{
				for(int i = dirtyMin[bank],n = dirtyMax[bank];i <= n;i++) dirtyRows[bank][i] = false;
				dirtyMax[bank] = 511;
				dirtyMin[bank] = dirtyRows[bank].length;
			}
		}

		else setDisplayBank(screenMode != 0x0002 && altPalette ? palette[0x7] : backColor);
	}

	/**
	 * Shows a solid colour unless the same colour is already showing and the background did not
	 * change; lastDrawn then makes the next page render redraw fully.
	 */
	protected final void setDisplayBank(int color) {if(prepareSurface() && lastDrawn && color == lastDisplayBank) return;screen.showSolid(color);lastDisplayBank = color;lastDrawn = true;}

	/**
	 * Applies a pending background change at most once; returns true when nothing was pending.
	 */
	protected final boolean prepareSurface() {if(needsRefresh) {needsRefresh = false;return screen.setBackgroundIfChanged(palette[palMode ? 0 : paletteBase]);}return true;}

	/**
	 * Linear search on the tag. A miss evicts the next bank round-robin and retags it; its old
	 * snapshot stays in place, which is valid because the buffer still holds that image. With one
	 * bank every miss reuses bank 0.
	 */
	protected final int findBank(int address)
	{
		int found = -1;

		for(int i = 0;i < bankCount;i++) if(bankTags[i] == address) {found = i;break;}

		if(found == -1)
		{
			found = nextBankIndex = (nextBankIndex + 1) % bankCount;
			bankTags[found] = address;
		}

		return found;
	}

	/**
	 * Loads the bank's snapshot and works out which cells besides changed codes need redrawing:
	 * the new cursor cell (ctlChanged), the old cursor cell (maskChanged) and blinking cells
	 * (frameChanged).
	 */
	protected final void loadBankState(int bank)
	{
		// prevTileCodes and dirtyLine must point at this bank before the dirty renderers run.
		prevTileCodes = fieldCache[bank][bankParity[bank]];
		dirtyLine = dirtyRows[bank];

		prevCtl = bankCursorCol[bank];
		prevMask = bankCursorRow[bank];

		// Here maskChanged means only that the cursor moved; it is narrowed below.
		maskChanged = prevCtl != cursorCol || prevMask != cursorRow;

		// The cursor cell needs drawing when the latch is on and the cursor moved or its phase
		// changed, or when the latch itself changed.
		ctlChanged = pendingFlag && (maskChanged || (fieldFlags[frameIndex] ^ bankFieldFlags[bank])) || pendingFlag ^ bankPendingFlags[bank];

		// The old cursor position needs drawing only if the cursor moved and was shown there at
		// the last render.
		maskChanged = maskChanged && bankPendingFlags[bank] && bankFieldFlags[bank];

		// Blinking cells redraw when the blink phase differs from the bank's last render.
		frameChanged = frameFlags[frameIndex] ^ bankFrameFlags[bank];
	}

	/**
	 * Redraws all 80 cells of every visible row and fills any unused lines below them. A cell is
	 * inverted when its reverse bit matches patternPlane, XOR when it is the shown cursor cell.
	 */
	protected final void renderPageFull()
	{
		// altPalette flips which value of bit 0x4000 means inverted.
		int patternPlane = altPalette ? 0x0000 : 0x4000,backedBack = backColor;
		boolean frame = frameFlags[frameIndex],field = fieldFlags[frameIndex];
		int lineBase = 0,lineStride = pixelRowHeight * 640,lineCursor = 0,width = pixelRowHeight,line = visibleRows * width;

		// 20 rows of 16 buffer lines use 320, so the last 80 lines take the background colour.
		if(line < 400) fillRect(0,line,640,400 - line,backColor);

		for(int y = 0;y < visibleRows;y++)
		{
			int pixelCursor = 0,codeCursor = lineCursor;
			fetchLineTiles(codeCursor,1);

			// reverseMask is set only on the cursor row and only in a phase where fieldFlags is
			// true.
			for(int reverseMask = field && y == cursorRow ? 0x1 : 0x0,x = 0;x < 80;x++,codeCursor++,pixelCursor += 8)
			{
				int code = tileCodes[codeCursor];

				// The inverted branch swaps the argument order, so the code's colour fills the
				// cell and backColor draws the pattern.
				if((((code & 0x4000) == patternPlane ? 0x1 : 0x0) ^ (reverseMask != 0 && x == cursorCol ? 0x1 : 0x0)) != 0)
					 drawTile(lineBase + pixelCursor,lineStride,code,palette[code >>> 20],backedBack,frame);

				else drawTile(lineBase + pixelCursor,lineStride,code,backedBack,palette[code >>> 20],frame);
			}

			lineBase += lineStride;
			lineCursor += 80;
		}

		screen.refreshAll(0,0,640,400);
	}

	/**
	 * Same as renderPageFull for the 40-column layout: every other code is used and each cell is
	 * 16 pixels wide.
	 */
	protected final void renderPageFullDouble()
{
	int patternPlane = altPalette ? 0x0000 : 0x4000,backedBack = backColor;
	boolean frame = frameFlags[frameIndex],field = fieldFlags[frameIndex];
	int lineBase = 0,lineStride = pixelRowHeight * 640,lineCursor = 0,width = pixelRowHeight,line = visibleRows * width;

	if(line < 400) fillRect(0,line,640,400 - line,backedBack);

	for(int y = 0;y < visibleRows;y++)
	{
		int pixelCursor = 0,codeCursor = lineCursor;
		fetchLineTiles(codeCursor,2);

		for(int reverseMask = field && y == cursorRow ? 0x1 : 0x0,x = 0;x < 80;x += 2,codeCursor += 2,pixelCursor += (8 * 2))
		{
			int code = tileCodes[codeCursor];

			if((((code & 0x4000) == patternPlane ? 0x1 : 0x0) ^ (reverseMask != 0 && x == cursorCol ? 0x1 : 0x0)) != 0)
				 drawTileDouble(lineBase + pixelCursor,lineStride,code,palette[code >>> 20],backedBack,frame);

			else drawTileDouble(lineBase + pixelCursor,lineStride,code,backedBack,palette[code >>> 20],frame);
		}

		lineBase += lineStride;
		lineCursor += 80;
	}

	screen.refreshAll(0,0,640,400);
}

	/**
	 * Redraws only cells that need it, using the state loadBankState set, and reports each drawn
	 * cell to the screen before one repaintDirty. Cells left alone keep the pixels the bank buffer
	 * already holds.
	 */
	protected final void renderPageDirty()
	{
		int patternPlane = altPalette ? 0 : 0x4000,backedBack = backColor;
		boolean frame = frameFlags[frameIndex],field = fieldFlags[frameIndex];
		// Gives the panel the cell size and whether the whole frame must be updated.
		screen.setUpdateRegion(8,pixelRowHeight,redrawFlag);
		int lineBase = 0,lineStride = pixelRowHeight * 640,lineCursor = 0;

		for(int y = 0,screenY = 0;y < visibleRows;y++,screenY += pixelRowHeight)
		{
			int pixelCursor = 0,codeCursor = lineCursor;
			fetchLineTiles(codeCursor,1);

			// rowCursorChanged erases the old cursor on its row; cursorShown draws the new one.
			boolean rowCursorChanged = maskChanged && y == prevMask;
			boolean cursorShown = ctlChanged && y == cursorRow;
			int reverseMask = field && y == cursorRow ? 0x1 : 0x0;

			for(int x = 0;x < 80;x++,codeCursor++,pixelCursor += 8)
			{
				int code = tileCodes[codeCursor];

				// A cell redraws when its code changed, it is a cursor cell, it blinks and the
				// phase changed, or its pattern was rewritten since this bank's last render.
				if(code != prevTileCodes[codeCursor] ||
				(cursorShown && x == cursorCol) || (rowCursorChanged && x == prevCtl) ||
				(frameChanged && (code & 0x2000) == 0x2000) ||
				dirtyLine[code & 0x3ff])
				{
					if((((code & 0x4000) == patternPlane ? 0x1 : 0x0) ^ (reverseMask != 0 && x == cursorCol ? 0x1 : 0x0)) != 0)
						 drawTile(lineBase + pixelCursor,lineStride,code,palette[code >>> 20],backedBack,frame);
					else drawTile(lineBase + pixelCursor,lineStride,code,backedBack,palette[code >>> 20],frame);

					screen.updatePixels(pixelCursor,screenY);
				}
			}

			lineBase += lineStride;
			lineCursor += 80;
		}

		screen.repaintDirty();
	}

	/**
	 * The 40-column counterpart of renderPageDirty: 16-pixel cells and even codes only.
	 */
	protected final void renderPageDirtyDouble()
	{
		int patternPlane = altPalette ? 0x0000 : 0x4000,backedBack = backColor;
		boolean frame = frameFlags[frameIndex],field = fieldFlags[frameIndex];
		screen.setUpdateRegion(8 * 2,pixelRowHeight,redrawFlag);
		int lineBase = 0,lineStride = pixelRowHeight * 640,lineCursor = 0;

		for(int y = 0,screenY = 0;y < visibleRows;y++,screenY += pixelRowHeight)
		{
			int pixelCursor = 0,codeCursor = lineCursor;
			fetchLineTiles(codeCursor,2);

			boolean rowCursorChanged = maskChanged && y == prevMask;
			boolean cursorShown = ctlChanged && y == cursorRow;
			int reverseMask = field && y == cursorRow ? 0x1 : 0x0;

			for(int x = 0;x < 80;x += 2,codeCursor += 2,pixelCursor += (8 * 2))
			{
				int code = tileCodes[codeCursor];

				if(code != prevTileCodes[codeCursor] ||
				(cursorShown && x == cursorCol) || (rowCursorChanged && x == prevCtl) ||
				(frameChanged && (code & 0x2000) == 0x2000) ||
				dirtyLine[code & 0x3ff])
				{
					if((((code & 0x4000) == patternPlane ? 0x1 : 0x0) ^ (reverseMask != 0 && x == cursorCol ? 0x1 : 0x0)) != 0)
						 drawTileDouble(lineBase + pixelCursor,lineStride,code,palette[code >>> 20],backedBack,frame);
					else drawTileDouble(lineBase + pixelCursor,lineStride,code,backedBack,palette[code >>> 20],frame);

					screen.updatePixels(pixelCursor,screenY);
				}
			}

			lineBase += lineStride;
			lineCursor += 80;
		}

		screen.repaintDirty();
	}

	/**
	 * Only y and h are used: whole 640-pixel lines are filled two at a time from line y, so an odd
	 * h fills one extra line.
	 */
	protected final void fillRect(int x,int y,int w,int h,int color)
{
	int lineStep,lineEnd;

	for(lineStep = 0 + y * 640,lineEnd = lineStep + h * 640;lineStep < lineEnd;lineStep += 640 * 2)
		for(int pos = lineStep,limit = lineStep + 640;pos < limit;++pos) pixelLine[pos] = pixelLine[pos + 640] = color;
}

	// bit 0x10000 draws a solid top row, bit 0x20000 a solid bottom row in the foreground colour
	protected void drawTile(int in,int step,int code,int back,int fore,boolean changedFrame)
	{
		// step is the cell height in buffer pixels. Rows beyond 8 pattern rows, or rows of a
		// hidden tile, go to background in the loop below. A cell of 10 lines (step 12800) draws 8
		// pattern rows, then 2 background rows.
		int start = in;
		int fillEnd;

		drawPattern:
		{
			int end,fetchIndex;

			// Bits 0x1000-0x3000 hide the pattern: 0x1000 always, 0x2000 only when changedFrame is
			// false. Upper and under lines are still drawn for hidden tiles.
			switch(code & 0x30000)
			{
				case 0x00000:fillEnd = start + step;if((code & 0x3000) != 0 && (!changedFrame || (code & 0x2000) != 0x2000)) break drawPattern;end = step > 640 * 16 ? start + 640 * 16 : fillEnd;fetchIndex = 0;break;

				// The upper line replaces pattern row 0, so the pattern starts at row 1 two buffer
				// lines down.
				case 0x10000:fillEnd = start + step;pixelLine[start        ] = pixelLine[start + 1] = pixelLine[start + 2] = pixelLine[start + 3] = pixelLine[start + 4] = pixelLine[start + 5] = pixelLine[start + 6] = pixelLine[start + 7] = fore;pixelLine[start + 640] = pixelLine[start + 641] = pixelLine[start + 642] = pixelLine[start + 643] = pixelLine[start + 644] = pixelLine[start + 645] = pixelLine[start + 646] = pixelLine[start + 647] = fore;start += 640 * 2;if((code & 0x3000) != 0 && (!changedFrame || (code & 0x2000) != 0x2000)) break drawPattern;end = step > 640 * 16 ? start + 640 * 14 : fillEnd;fetchIndex = 1;break;

				// The under line takes the cell's last two buffer lines, and fillEnd stops before
				// them; with 8-line cells it covers pattern row 7.
				case 0x20000:fillEnd = start + step - 640 * 2;pixelLine[fillEnd + 640 + 7] = pixelLine[fillEnd + 640 + 6] = pixelLine[fillEnd + 640 + 5] = pixelLine[fillEnd + 640 + 4] = pixelLine[fillEnd + 640 + 3] = pixelLine[fillEnd + 640 + 2] = pixelLine[fillEnd + 640 + 1] = pixelLine[fillEnd + 640] = pixelLine[fillEnd + 7] = pixelLine[fillEnd + 6] = pixelLine[fillEnd + 5] = pixelLine[fillEnd + 4] = pixelLine[fillEnd + 3] = pixelLine[fillEnd + 2] = pixelLine[fillEnd + 1] = pixelLine[fillEnd] = fore;if((code & 0x3000) != 0 && (!changedFrame || (code & 0x2000) != 0x2000)) break drawPattern;end = step > 640 * 16 ? start + 640 * 16 : fillEnd;fetchIndex = 0;break;

				// Both lines: pattern rows 1 to the end, framed at top and bottom.
				default:fillEnd = start + step - 640 * 2;pixelLine[fillEnd + 640 + 7] = pixelLine[fillEnd + 640 + 6] = pixelLine[fillEnd + 640 + 5] = pixelLine[fillEnd + 640 + 4] = pixelLine[fillEnd + 640 + 3] = pixelLine[fillEnd + 640 + 2] = pixelLine[fillEnd + 640 + 1] = pixelLine[fillEnd + 640] = pixelLine[fillEnd + 7] = pixelLine[fillEnd + 6] = pixelLine[fillEnd + 5] = pixelLine[fillEnd + 4] = pixelLine[fillEnd + 3] = pixelLine[fillEnd + 2] = pixelLine[fillEnd + 1] = pixelLine[fillEnd] = fore;pixelLine[start        ] = pixelLine[start + 1] = pixelLine[start + 2] = pixelLine[start + 3] = pixelLine[start + 4] = pixelLine[start + 5] = pixelLine[start + 6] = pixelLine[start + 7] = fore;pixelLine[start + 640] = pixelLine[start + 641] = pixelLine[start + 642] = pixelLine[start + 643] = pixelLine[start + 644] = pixelLine[start + 645] = pixelLine[start + 646] = pixelLine[start + 647] = fore;start += 640 * 2;if((code & 0x3000) != 0 && (!changedFrame || (code & 0x2000) != 0x2000)) break drawPattern;end = step > 640 * 16 ? start + 640 * 14 : fillEnd;fetchIndex = 1;break;

			}

			// Only the low ten bits select the pattern; colour and attribute bits sit above.
			int[] pattern = patternTable[code & 0x3ff];

			// Each pattern row is written to two buffer lines, most significant bit leftmost.
			for(int yEvn;start < end;start += 640 * 2)
			{
				yEvn = pattern[fetchIndex++];
				pixelLine[start + 640    ] = pixelLine[start    ] = (yEvn & (1 << 7)) == 0 ? back : fore;
				pixelLine[start + 640 + 1] = pixelLine[start + 1] = (yEvn & (1 << 6)) == 0 ? back : fore;
				pixelLine[start + 640 + 2] = pixelLine[start + 2] = (yEvn & (1 << 5)) == 0 ? back : fore;
				pixelLine[start + 640 + 3] = pixelLine[start + 3] = (yEvn & (1 << 4)) == 0 ? back : fore;
				pixelLine[start + 640 + 4] = pixelLine[start + 4] = (yEvn & (1 << 3)) == 0 ? back : fore;
				pixelLine[start + 640 + 5] = pixelLine[start + 5] = (yEvn & (1 << 2)) == 0 ? back : fore;
				pixelLine[start + 640 + 6] = pixelLine[start + 6] = (yEvn & (1 << 1)) == 0 ? back : fore;
				pixelLine[start + 640 + 7] = pixelLine[start + 7] = (yEvn & (1 << 0)) == 0 ? back : fore;
			}
		}

		// remaining rows of the cell get the background colour
		for(;start < fillEnd;start += 640 * 2)
		{
			pixelLine[start + 640 + 7] = pixelLine[start + 7] = back;
			pixelLine[start + 640 + 6] = pixelLine[start + 6] = back;
			pixelLine[start + 640 + 5] = pixelLine[start + 5] = back;
			pixelLine[start + 640 + 4] = pixelLine[start + 4] = back;
			pixelLine[start + 640 + 3] = pixelLine[start + 3] = back;
			pixelLine[start + 640 + 2] = pixelLine[start + 2] = back;
			pixelLine[start + 640 + 1] = pixelLine[start + 1] = back;
			pixelLine[start + 640    ] = pixelLine[start    ] = back;
		}
	}

	protected void drawTileDouble(int in,int step,int code,int back,int fore,boolean changedFrame)
	{
		int start = in;
		int fillEnd;

		drawPattern:
		{
			int end,fetchIndex;

			// Same layout rules as drawTile, but each pattern bit fills a 2x2 block so a cell is
			// 16 pixels wide.
			switch(code & 0x30000)
			{
				case 0x00000:fillEnd = start + step;if((code & 0x3000) != 0 && (!changedFrame || (code & 0x2000) != 0x2000)) break drawPattern;end = step > 640 * 16 ? start + 640 * 16 : fillEnd;fetchIndex = 0;break;

				case 0x10000:fillEnd = start + step;pixelLine[start        ] = pixelLine[start + 1] = pixelLine[start +  2] = pixelLine[start +  3] = pixelLine[start +  4] = pixelLine[start +  5] = pixelLine[start +  6] = pixelLine[start +  7] = pixelLine[start +  8] = pixelLine[start +  9] = pixelLine[start + 10] = pixelLine[start + 11] = pixelLine[start + 12] = pixelLine[start + 13] = pixelLine[start + 14] = pixelLine[start + 15] = fore;pixelLine[start + 640] = pixelLine[start + 641] = pixelLine[start + 642] = pixelLine[start + 643] = pixelLine[start + 644] = pixelLine[start + 645] = pixelLine[start + 646] = pixelLine[start + 647] = pixelLine[start + 648] = pixelLine[start + 649] = pixelLine[start + 650] = pixelLine[start + 651] = pixelLine[start + 652] = pixelLine[start + 653] = pixelLine[start + 654] = pixelLine[start + 655] = fore;start += 640 * 2;if((code & 0x3000) != 0 && (!changedFrame || (code & 0x2000) != 0x2000)) break drawPattern;end = step > 640 * 16 ? start + 640 * 14 : fillEnd;fetchIndex = 1;break;

				case 0x20000:fillEnd = start + step - 640 * 2;pixelLine[fillEnd + 640 + 15] = pixelLine[fillEnd + 640 + 14] = pixelLine[fillEnd + 640 + 13] = pixelLine[fillEnd + 640 + 12] = pixelLine[fillEnd + 640 + 11] = pixelLine[fillEnd + 640 + 10] = pixelLine[fillEnd + 640 + 9] = pixelLine[fillEnd + 640 + 8] = pixelLine[fillEnd + 640 + 7] = pixelLine[fillEnd + 640 + 6] = pixelLine[fillEnd + 640 + 5] = pixelLine[fillEnd + 640 + 4] = pixelLine[fillEnd + 640 + 3] = pixelLine[fillEnd + 640 + 2] = pixelLine[fillEnd + 640 + 1] = pixelLine[fillEnd + 640] = pixelLine[fillEnd + 15] = pixelLine[fillEnd + 14] = pixelLine[fillEnd + 13] = pixelLine[fillEnd + 12] = pixelLine[fillEnd + 11] = pixelLine[fillEnd + 10] = pixelLine[fillEnd + 9] = pixelLine[fillEnd + 8] = pixelLine[fillEnd + 7] = pixelLine[fillEnd + 6] = pixelLine[fillEnd + 5] = pixelLine[fillEnd + 4] = pixelLine[fillEnd + 3] = pixelLine[fillEnd + 2] = pixelLine[fillEnd + 1] = pixelLine[fillEnd] = fore;if((code & 0x3000) != 0 && (!changedFrame || (code & 0x2000) != 0x2000)) break drawPattern;end = step > 640 * 16 ? start + 640 * 16 : fillEnd;fetchIndex = 0;break;

				default:fillEnd = start + step - 640 * 2;pixelLine[fillEnd + 640 + 15] = pixelLine[fillEnd + 640 + 14] = pixelLine[fillEnd + 640 + 13] = pixelLine[fillEnd + 640 + 12] = pixelLine[fillEnd + 640 + 11] = pixelLine[fillEnd + 640 + 10] = pixelLine[fillEnd + 640 + 9] = pixelLine[fillEnd + 640 + 8] = pixelLine[fillEnd + 640 + 7] = pixelLine[fillEnd + 640 + 6] = pixelLine[fillEnd + 640 + 5] = pixelLine[fillEnd + 640 + 4] = pixelLine[fillEnd + 640 + 3] = pixelLine[fillEnd + 640 + 2] = pixelLine[fillEnd + 640 + 1] = pixelLine[fillEnd + 640] = pixelLine[fillEnd + 15] = pixelLine[fillEnd + 14] = pixelLine[fillEnd + 13] = pixelLine[fillEnd + 12] = pixelLine[fillEnd + 11] = pixelLine[fillEnd + 10] = pixelLine[fillEnd + 9] = pixelLine[fillEnd + 8] = pixelLine[fillEnd + 7] = pixelLine[fillEnd + 6] = pixelLine[fillEnd + 5] = pixelLine[fillEnd + 4] = pixelLine[fillEnd + 3] = pixelLine[fillEnd + 2] = pixelLine[fillEnd + 1] = pixelLine[fillEnd] = fore;pixelLine[start        ] = pixelLine[start + 1] = pixelLine[start +  2] = pixelLine[start +  3] = pixelLine[start +  4] = pixelLine[start +  5] = pixelLine[start +  6] = pixelLine[start +  7] = pixelLine[start +  8] = pixelLine[start +  9] = pixelLine[start + 10] = pixelLine[start + 11] = pixelLine[start + 12] = pixelLine[start + 13] = pixelLine[start + 14] = pixelLine[start + 15] = fore;pixelLine[start + 640] = pixelLine[start + 641] = pixelLine[start + 642] = pixelLine[start + 643] = pixelLine[start + 644] = pixelLine[start + 645] = pixelLine[start + 646] = pixelLine[start + 647] = pixelLine[start + 648] = pixelLine[start + 649] = pixelLine[start + 650] = pixelLine[start + 651] = pixelLine[start + 652] = pixelLine[start + 653] = pixelLine[start + 654] = pixelLine[start + 655] = fore;start += 640 * 2;if((code & 0x3000) != 0 && (!changedFrame || (code & 0x2000) != 0x2000)) break drawPattern;end = step > 640 * 16 ? start + 640 * 14 : fillEnd;fetchIndex = 1;break;

			}

			int[] pattern = patternTable[code & 0x3ff];

			for(int yEvn;start < end;start += 640 * 2)
			{
				yEvn = pattern[fetchIndex++];
				pixelLine[start + 640 +  1] = pixelLine[start + 640     ] = pixelLine[start +  1] = pixelLine[start     ] = (yEvn & (1 << 7)) == 0 ? back : fore;
				pixelLine[start + 640 +  3] = pixelLine[start + 640 +  2] = pixelLine[start +  3] = pixelLine[start +  2] = (yEvn & (1 << 6)) == 0 ? back : fore;
				pixelLine[start + 640 +  5] = pixelLine[start + 640 +  4] = pixelLine[start +  5] = pixelLine[start +  4] = (yEvn & (1 << 5)) == 0 ? back : fore;
				pixelLine[start + 640 +  7] = pixelLine[start + 640 +  6] = pixelLine[start +  7] = pixelLine[start +  6] = (yEvn & (1 << 4)) == 0 ? back : fore;
				pixelLine[start + 640 +  9] = pixelLine[start + 640 +  8] = pixelLine[start +  9] = pixelLine[start +  8] = (yEvn & (1 << 3)) == 0 ? back : fore;
				pixelLine[start + 640 + 11] = pixelLine[start + 640 + 10] = pixelLine[start + 11] = pixelLine[start + 10] = (yEvn & (1 << 2)) == 0 ? back : fore;
				pixelLine[start + 640 + 13] = pixelLine[start + 640 + 12] = pixelLine[start + 13] = pixelLine[start + 12] = (yEvn & (1 << 1)) == 0 ? back : fore;
				pixelLine[start + 640 + 15] = pixelLine[start + 640 + 14] = pixelLine[start + 15] = pixelLine[start + 14] = (yEvn & (1 << 0)) == 0 ? back : fore;
			}
		}

		for(;start < fillEnd;start += 640 * 2)
		{
			pixelLine[start + 640 + 15] = pixelLine[start + 640 + 14] = pixelLine[start + 15] = pixelLine[start + 14] = back;
			pixelLine[start + 640 + 13] = pixelLine[start + 640 + 12] = pixelLine[start + 13] = pixelLine[start + 12] = back;
			pixelLine[start + 640 + 11] = pixelLine[start + 640 + 10] = pixelLine[start + 11] = pixelLine[start + 10] = back;
			pixelLine[start + 640 +  9] = pixelLine[start + 640 +  8] = pixelLine[start +  9] = pixelLine[start +  8] = back;
			pixelLine[start + 640 +  7] = pixelLine[start + 640 +  6] = pixelLine[start +  7] = pixelLine[start +  6] = back;
			pixelLine[start + 640 +  5] = pixelLine[start + 640 +  4] = pixelLine[start +  5] = pixelLine[start +  4] = back;
			pixelLine[start + 640 +  3] = pixelLine[start + 640 +  2] = pixelLine[start +  3] = pixelLine[start +  2] = back;
			pixelLine[start + 640 +  1] = pixelLine[start + 640    ] = pixelLine[start +  1] = pixelLine[start     ] = back;
		}
	}

	/**
	 * Overlay form of drawTile: only set pattern bits and the upper/under lines are written in
	 * colour line, and the rest of the cell is left untouched. A hidden tile returns without
	 * writing any pixels.
	 */
	protected final void drawTileRow(int start,int size,int code,int line,boolean changedFrame)
	{
		int fetchIndex,end;

		switch(code & 0x30000)
		{
			// No background fill here, so end is just capped at 16 buffer lines.
			case 0x00000:if((code & 0x3000) != 0 && (!changedFrame || (code & 0x2000) != 0x2000)) return;fetchIndex = 0;end = start + (size > 640 * 16 ? 640 * 16 : size);break;

			case 0x10000:end = start + size;pixelLine[start       ] = pixelLine[start + 1] = pixelLine[start + 2] = pixelLine[start + 3] = pixelLine[start + 4] = pixelLine[start + 5] = pixelLine[start + 6] = pixelLine[start + 7] = line;pixelLine[start + 640] = pixelLine[start + 641] = pixelLine[start + 642] = pixelLine[start + 643] = pixelLine[start + 644] = pixelLine[start + 645] = pixelLine[start + 646] = pixelLine[start + 647] = line;start += 640 * 2;if((code & 0x3000) != 0 && (!changedFrame || (code & 0x2000) != 0x2000)) return;fetchIndex = 1;end = size > 640 * 16 ? start + 640 * 14 : end;break;

			// end first marks the under line, then becomes the limit for the pattern loop.
			case 0x20000:end = start + size - 640 * 2;pixelLine[end + 640 + 7] = pixelLine[end + 640 + 6] = pixelLine[end + 640 + 5] = pixelLine[end + 640 + 4] = pixelLine[end + 640 + 3] = pixelLine[end + 640 + 2] = pixelLine[end + 640 + 1] = pixelLine[end + 640] = pixelLine[end + 7] = pixelLine[end + 6] = pixelLine[end + 5] = pixelLine[end + 4] = pixelLine[end + 3] = pixelLine[end + 2] = pixelLine[end + 1] = pixelLine[end] = line;if((code & 0x3000) != 0 && (!changedFrame || (code & 0x2000) != 0x2000)) return;fetchIndex = 0;end = size > 640 * 16 ? start + 640 * 16 : end;break;

			default:end = start + size - 640 * 2;pixelLine[end + 640 + 7] = pixelLine[end + 640 + 6] = pixelLine[end + 640 + 5] = pixelLine[end + 640 + 4] = pixelLine[end + 640 + 3] = pixelLine[end + 640 + 2] = pixelLine[end + 640 + 1] = pixelLine[end + 640] = pixelLine[end + 7] = pixelLine[end + 6] = pixelLine[end + 5] = pixelLine[end + 4] = pixelLine[end + 3] = pixelLine[end + 2] = pixelLine[end + 1] = pixelLine[end] = line;pixelLine[start       ] = pixelLine[start + 1] = pixelLine[start + 2] = pixelLine[start + 3] = pixelLine[start + 4] = pixelLine[start + 5] = pixelLine[start + 6] = pixelLine[start + 7] = line;pixelLine[start + 640] = pixelLine[start + 641] = pixelLine[start + 642] = pixelLine[start + 643] = pixelLine[start + 644] = pixelLine[start + 645] = pixelLine[start + 646] = pixelLine[start + 647] = line;start += 640 * 2;if((code & 0x3000) != 0 && (!changedFrame || (code & 0x2000) != 0x2000)) return;fetchIndex = 1;end = size > 640 * 16 ? start + 640 * 14 : end;break;

		}

		int[] pattern = patternTable[code & 0x3ff];

		for(int yEvn;start < end;start += 640 * 2)
		{
			if(((yEvn = pattern[fetchIndex++]) & (1 << 7)) == (1 << 7)) {pixelLine[start       ] = line;pixelLine[start + 640    ] = line;}
			if(( yEvn & (1 << 6)) != 0) {pixelLine[start +    1] = line;pixelLine[start + 640 + 1] = line;}
			if(( yEvn & (1 << 5)) != 0) {pixelLine[start +    2] = line;pixelLine[start + 640 + 2] = line;}
			if(( yEvn & (1 << 4)) != 0) {pixelLine[start +    3] = line;pixelLine[start + 640 + 3] = line;}
			if(( yEvn & (1 << 3)) != 0) {pixelLine[start +    4] = line;pixelLine[start + 640 + 4] = line;}
			if(( yEvn & (1 << 2)) != 0) {pixelLine[start +    5] = line;pixelLine[start + 640 + 5] = line;}
			if(( yEvn & (1 << 1)) != 0) {pixelLine[start +    6] = line;pixelLine[start + 640 + 6] = line;}
			if(( yEvn & (1 << 0)) != 0) {pixelLine[start +    7] = line;pixelLine[start + 640 + 7] = line;}
		}
	}

	/**
	 * Double-width form of drawTileRow: 16-pixel cells, each set bit written as a 2x2 block.
	 */
	protected final void drawTileRowDouble(int start,int size,int code,int line,boolean changedFrame)
	{
		int fetchIndex,end;

		switch(code & 0x30000)
		{
			case 0x00000:if((code & 0x3000) != 0 && (!changedFrame || (code & 0x2000) != 0x2000)) return;fetchIndex = 0;end = start + (size > 640 * 16 ? 640 * 16 : size);break;

			case 0x10000:end = start + size;pixelLine[start        ] = pixelLine[start + 1] = pixelLine[start +  2] = pixelLine[start +  3] = pixelLine[start +  4] = pixelLine[start +  5] = pixelLine[start +  6] = pixelLine[start +  7] = pixelLine[start +  8] = pixelLine[start +  9] = pixelLine[start + 10] = pixelLine[start + 11] = pixelLine[start + 12] = pixelLine[start + 13] = pixelLine[start + 14] = pixelLine[start + 15] = line;pixelLine[start + 640] = pixelLine[start + 641] = pixelLine[start + 642] = pixelLine[start + 643] = pixelLine[start + 644] = pixelLine[start + 645] = pixelLine[start + 646] = pixelLine[start + 647] = pixelLine[start + 648] = pixelLine[start + 649] = pixelLine[start + 650] = pixelLine[start + 651] = pixelLine[start + 652] = pixelLine[start + 653] = pixelLine[start + 654] = pixelLine[start + 655] = line;start += 640 * 2;if((code & 0x3000) != 0 && (!changedFrame || (code & 0x2000) != 0x2000)) return;fetchIndex = 1;end = size > 640 * 16 ? start + 640 * 14 : end;break;

			case 0x20000:end = start + size - 640 * 2;pixelLine[end + 640 + 15] = pixelLine[end + 640 + 14] = pixelLine[end + 640 + 13] = pixelLine[end + 640 + 12] = pixelLine[end + 640 + 11] = pixelLine[end + 640 + 10] = pixelLine[end + 640 + 9] = pixelLine[end + 640 + 8] = pixelLine[end + 640 + 7] = pixelLine[end + 640 + 6] = pixelLine[end + 640 + 5] = pixelLine[end + 640 + 4] = pixelLine[end + 640 + 3] = pixelLine[end + 640 + 2] = pixelLine[end + 640 + 1] = pixelLine[end + 640] = pixelLine[end + 15] = pixelLine[end + 14] = pixelLine[end + 13] = pixelLine[end + 12] = pixelLine[end + 11] = pixelLine[end + 10] = pixelLine[end + 9] = pixelLine[end + 8] = pixelLine[end + 7] = pixelLine[end + 6] = pixelLine[end + 5] = pixelLine[end + 4] = pixelLine[end + 3] = pixelLine[end + 2] = pixelLine[end + 1] = pixelLine[end] = line;if((code & 0x3000) != 0 && (!changedFrame || (code & 0x2000) != 0x2000)) return;fetchIndex = 0;end = size > 640 * 16 ? start + 640 * 16 : end;break;

			default:end = start + size - 640 * 2;pixelLine[end + 640 + 15] = pixelLine[end + 640 + 14] = pixelLine[end + 640 + 13] = pixelLine[end + 640 + 12] = pixelLine[end + 640 + 11] = pixelLine[end + 640 + 10] = pixelLine[end + 640 + 9] = pixelLine[end + 640 + 8] = pixelLine[end + 640 + 7] = pixelLine[end + 640 + 6] = pixelLine[end + 640 + 5] = pixelLine[end + 640 + 4] = pixelLine[end + 640 + 3] = pixelLine[end + 640 + 2] = pixelLine[end + 640 + 1] = pixelLine[end + 640] = pixelLine[end + 15] = pixelLine[end + 14] = pixelLine[end + 13] = pixelLine[end + 12] = pixelLine[end + 11] = pixelLine[end + 10] = pixelLine[end + 9] = pixelLine[end + 8] = pixelLine[end + 7] = pixelLine[end + 6] = pixelLine[end + 5] = pixelLine[end + 4] = pixelLine[end + 3] = pixelLine[end + 2] = pixelLine[end + 1] = pixelLine[end] = line;pixelLine[start        ] = pixelLine[start + 1] = pixelLine[start +  2] = pixelLine[start +  3] = pixelLine[start +  4] = pixelLine[start +  5] = pixelLine[start +  6] = pixelLine[start +  7] = pixelLine[start +  8] = pixelLine[start +  9] = pixelLine[start + 10] = pixelLine[start + 11] = pixelLine[start + 12] = pixelLine[start + 13] = pixelLine[start + 14] = pixelLine[start + 15] = line;pixelLine[start + 640] = pixelLine[start + 641] = pixelLine[start + 642] = pixelLine[start + 643] = pixelLine[start + 644] = pixelLine[start + 645] = pixelLine[start + 646] = pixelLine[start + 647] = pixelLine[start + 648] = pixelLine[start + 649] = pixelLine[start + 650] = pixelLine[start + 651] = pixelLine[start + 652] = pixelLine[start + 653] = pixelLine[start + 654] = pixelLine[start + 655] = line;start += 640 * 2;if((code & 0x3000) != 0 && (!changedFrame || (code & 0x2000) != 0x2000)) return;fetchIndex = 1;end = size > 640 * 16 ? start + 640 * 14 : end;break;

		}

		int[] pattern = patternTable[code & 0x3ff];

		for(int yEvn;start < end;start += 640 * 2)
		{
			if(((yEvn = pattern[fetchIndex++]) & (1 << 7)) == (1 << 7)) {pixelLine[start     ] = pixelLine[start +  1] = line;pixelLine[start + 640     ] = pixelLine[start + 640 +  1] = line;}
			if(( yEvn & (1 << 6)) != 0) {pixelLine[start +  2] = pixelLine[start +  3] = line;pixelLine[start + 640 +  2] = pixelLine[start + 640 +  3] = line;}
			if(( yEvn & (1 << 5)) != 0) {pixelLine[start +  4] = pixelLine[start +  5] = line;pixelLine[start + 640 +  4] = pixelLine[start + 640 +  5] = line;}
			if(( yEvn & (1 << 4)) != 0) {pixelLine[start +  6] = pixelLine[start +  7] = line;pixelLine[start + 640 +  6] = pixelLine[start + 640 +  7] = line;}
			if(( yEvn & (1 << 3)) != 0) {pixelLine[start +  8] = pixelLine[start +  9] = line;pixelLine[start + 640 +  8] = pixelLine[start + 640 +  9] = line;}
			if(( yEvn & (1 << 2)) != 0) {pixelLine[start + 10] = pixelLine[start + 11] = line;pixelLine[start + 640 + 10] = pixelLine[start + 640 + 11] = line;}
			if(( yEvn & (1 << 1)) != 0) {pixelLine[start + 12] = pixelLine[start + 13] = line;pixelLine[start + 640 + 12] = pixelLine[start + 640 + 13] = line;}
			if(( yEvn & (1 << 0)) != 0) {pixelLine[start + 14] = pixelLine[start + 15] = line;pixelLine[start + 640 + 14] = pixelLine[start + 640 + 15] = line;}
		}
	}

	/**
	 * Writes colour line where pattern bits are clear and into rows past the pattern; set bits and
	 * the upper/under line rows are left untouched. A hidden tile gets its whole area between the
	 * lines filled.
	 */
	protected final void drawTileRowInverted(int start,int size,int code,int line,boolean changedFrame)
	{
		int fillEnd;

		drawPattern:
		{
			int fetchIndex,end;

			switch(code & 0x30000)
			{
				case 0x00000:fillEnd = start + size;if((code & 0x3000) != 0 && (!changedFrame || (code & 0x2000) != 0x2000)) break drawPattern;end = size > 640 * 16 ? start + 640 * 16 : fillEnd;fetchIndex = 0;break;

				// The upper line row is skipped without being written, leaving it as it was.
				case 0x10000:fillEnd = start + size;start += 640 * 2;if((code & 0x3000) != 0 && (!changedFrame || (code & 0x2000) != 0x2000)) break drawPattern;end = size > 640 * 16 ? start + 640 * 14 : fillEnd;fetchIndex = 1;break;

				case 0x20000:fillEnd = start + size - 640 * 2;if((code & 0x3000) != 0 && (!changedFrame || (code & 0x2000) != 0x2000)) break drawPattern;end = size > 640 * 16 ? start + 640 * 16 : fillEnd;fetchIndex = 0;break;

				default:fillEnd = start + size - 640 * 2;start += 640 * 2;if((code & 0x3000) != 0 && (!changedFrame || (code & 0x2000) != 0x2000)) break drawPattern;end = size > 640 * 16 ? start + 640 * 14 : fillEnd;fetchIndex = 1;break;

			}

			int[] pattern = patternTable[code & 0x3ff];

			for(int yEvn;start < end;start += 640 * 2)
			{
				if(((yEvn = pattern[fetchIndex++]) & (1 << 7)) == 0) {pixelLine[start       ] = line;pixelLine[start + 640    ] = line;}
				if(( yEvn & (1 << 6)) == 0) {pixelLine[start +    1] = line;pixelLine[start + 640 + 1] = line;}
				if(( yEvn & (1 << 5)) == 0) {pixelLine[start +    2] = line;pixelLine[start + 640 + 2] = line;}
				if(( yEvn & (1 << 4)) == 0) {pixelLine[start +    3] = line;pixelLine[start + 640 + 3] = line;}
				if(( yEvn & (1 << 3)) == 0) {pixelLine[start +    4] = line;pixelLine[start + 640 + 4] = line;}
				if(( yEvn & (1 << 2)) == 0) {pixelLine[start +    5] = line;pixelLine[start + 640 + 5] = line;}
				if(( yEvn & (1 << 1)) == 0) {pixelLine[start +    6] = line;pixelLine[start + 640 + 6] = line;}
				if(( yEvn & (1 << 0)) == 0) {pixelLine[start +    7] = line;pixelLine[start + 640 + 7] = line;}
			}
		}

		// Cell rows after the pattern, or all rows of a hidden tile, are filled.
		for(;start < fillEnd;start += 640 * 2)
		{
			pixelLine[start +    7] = line;pixelLine[start + 640 + 7] = line;
			pixelLine[start +    6] = line;pixelLine[start + 640 + 6] = line;
			pixelLine[start +    5] = line;pixelLine[start + 640 + 5] = line;
			pixelLine[start +    4] = line;pixelLine[start + 640 + 4] = line;
			pixelLine[start +    3] = line;pixelLine[start + 640 + 3] = line;
			pixelLine[start +    2] = line;pixelLine[start + 640 + 2] = line;
			pixelLine[start +    1] = line;pixelLine[start + 640 + 1] = line;
			pixelLine[start       ] = line;pixelLine[start + 640    ] = line;
		}
	}

	/**
	 * Double-width form of drawTileRowInverted.
	 */
	protected final void drawTileRowInvertedDouble(int start,int size,int code,int line,boolean changedFrame)
	{
		int fillEnd;

		drawPattern:
		{
			int fetchIndex,end;

			switch(code & 0x30000)
			{
				case 0x00000:fillEnd = start + size;if((code & 0x3000) != 0 && (!changedFrame || (code & 0x2000) != 0x2000)) break drawPattern;end = size > 640 * 16 ? start + 640 * 16 : fillEnd;fetchIndex = 0;break;

				case 0x10000:fillEnd = start + size;start += 640 * 2;if((code & 0x3000) != 0 && (!changedFrame || (code & 0x2000) != 0x2000)) break drawPattern;end = size > 640 * 16 ? start + 640 * 14 : fillEnd;fetchIndex = 1;break;

				case 0x20000:fillEnd = start + size - 640 * 2;if((code & 0x3000) != 0 && (!changedFrame || (code & 0x2000) != 0x2000)) break drawPattern;end = size > 640 * 16 ? start + 640 * 16 : fillEnd;fetchIndex = 0;break;

				default:fillEnd = start + size - 640 * 2;start += 640 * 2;if((code & 0x3000) != 0 && (!changedFrame || (code & 0x2000) != 0x2000)) break drawPattern;end = size > 640 * 16 ? start + 640 * 14 : fillEnd;fetchIndex = 1;break;

			}

			int[] pattern = patternTable[code & 0x3ff];

			for(int yEvn;start < end;start += 640 * 2)
			{
				if(((yEvn = pattern[fetchIndex++]) & (1 << 7)) == 0) {pixelLine[start     ] = pixelLine[start +  1] = line;pixelLine[start + 640     ] = pixelLine[start + 640 +  1] = line;}
				if(( yEvn & (1 << 6)) == 0) {pixelLine[start +  2] = pixelLine[start +  3] = line;pixelLine[start + 640 +  2] = pixelLine[start + 640 +  3] = line;}
				if(( yEvn & (1 << 5)) == 0) {pixelLine[start +  4] = pixelLine[start +  5] = line;pixelLine[start + 640 +  4] = pixelLine[start + 640 +  5] = line;}
				if(( yEvn & (1 << 4)) == 0) {pixelLine[start +  6] = pixelLine[start +  7] = line;pixelLine[start + 640 +  6] = pixelLine[start + 640 +  7] = line;}
				if(( yEvn & (1 << 3)) == 0) {pixelLine[start +  8] = pixelLine[start +  9] = line;pixelLine[start + 640 +  8] = pixelLine[start + 640 +  9] = line;}
				if(( yEvn & (1 << 2)) == 0) {pixelLine[start + 10] = pixelLine[start + 11] = line;pixelLine[start + 640 + 10] = pixelLine[start + 640 + 11] = line;}
				if(( yEvn & (1 << 1)) == 0) {pixelLine[start + 12] = pixelLine[start + 13] = line;pixelLine[start + 640 + 12] = pixelLine[start + 640 + 13] = line;}
				if(( yEvn & (1 << 0)) == 0) {pixelLine[start + 14] = pixelLine[start + 15] = line;pixelLine[start + 640 + 14] = pixelLine[start + 640 + 15] = line;}
			}
		}

		for(;start < fillEnd;start += 640 * 2)
		{
			pixelLine[start +  15] = pixelLine[start +  14] = line;
			pixelLine[start + 640 + 15] = pixelLine[start + 640 + 14] = line;
			pixelLine[start +  13] = pixelLine[start +  12] = line;
			pixelLine[start + 640 + 13] = pixelLine[start + 640 + 12] = line;

			pixelLine[start +  11] = pixelLine[start +  10] = line;
			pixelLine[start + 640 + 11] = pixelLine[start +  640 + 10] = line;
			pixelLine[start +   9] = pixelLine[start +   8] = line;
			pixelLine[start +  640 + 9] = pixelLine[start +  640 + 8] = line;

			pixelLine[start +   7] = pixelLine[start +   6] = line;
			pixelLine[start +  640 + 7] = pixelLine[start +  640 + 6] = line;
			pixelLine[start +   5] = pixelLine[start +   4] = line;
			pixelLine[start +  640 + 5] = pixelLine[start +  640 + 4] = line;

			pixelLine[start +   3] = pixelLine[start +   2] = line;
			pixelLine[start +  640 + 3] = pixelLine[start +  640 + 2] = line;
			pixelLine[start +   1] = pixelLine[start       ] = line;
			pixelLine[start +  640 + 1] = pixelLine[start +  640     ] = line;
		}
	}

	/**
	 * Decodes one name-table row into tile codes at tileCodes[offset..offset+79]: character bytes,
	 * then spriteCount attribute pairs (column, value) that switch attributes from that column on.
	 * lineAddress is advanced past what was read.
	 */
	protected void fetchLineTiles(int offset,int step)
	{
		int[] pattern = rowPatternCodes,attr = spriteAttrs;
		boolean[] mask = spritePending;
		int[] cache = tileCodes;

		// A code packs pattern bits 0-9 (0x100 graphics), 0x1000 hidden, 0x2000 blink, 0x4000
		// reverse, 0x10000 upper line, 0x20000 under line, and colour in bits 20-22.
		int address = lineAddress;

		// In interlace mode, odd rows get the hidden code 0x1000 and draw as background; no bytes
		// are consumed for them.
		if(interlaceFlag && ((offset / 80) & 0x1) == 0x1)
			 for(int i = 0;i < 80;i++) cache[offset + i] = 0x1 << 12;

		else
		{
			// character codes of the row
			for(int i = 0;i < 80;i += step)
			{
				// With step 2 only even columns are read, but the address still moves over all 80
				// bytes.
				pattern[i] = vram[address | pageBaseOffset];
				address += step;
				while(address >= nameTableEnd) address -= ramBlockSize;
			}

			// Without attribute pairs, every character gets colour 7 and the border offset when it
			// is 0x80 or above.
			if(spriteCount > 0)
			{
				int unitCode = 0x00;

				// attribute pairs (column, value) that follow the row
				for(int i = 0;i < spriteCount;i++)
				{
					// unitCode ends up as the column byte of the last pair, which the flag test
					// below reads.
					mask[unitCode = vram[address | pageBaseOffset] & 0x7f] = true;
					if(++address == nameTableEnd) address = nameTableBase;
					attr[i] = vram[address | pageBaseOffset];
					if(++address == nameTableEnd) address = nameTableBase;
				}

				// A pending hidden row never carries into the top of a new page.
				if(offset == 0x00) pendingPattern = 0x00;

				// An earlier row's flag hides this whole row; the attribute pairs were still read
				// so the address stays in step.
				if(pendingPattern > 0)
				{
					int padding = pendingPattern;
					for(int i = 0;i < 80;i++)
					{
						cache[offset + i] = padding;
						mask[i] = false;
					}
				}

				else
				{
					// Rows start with the attributes left at the end of the previous row; graphics
					// mode (0x100) turns off the PCG border offset.
					int bind = attributeState,attrIterator = 0,borderFlag = (attributeState & 0x100) == 0 ? borderOffset : 0x00;

					// Colour mode: bit 3 of a value chooses between decoration bits (bits 0-2, 4,
					// 5) and colour bits (5-7, with bit 4 selecting graphics).
					if(screenMode == 0x0002)
						 for(int i = 0;i < 80;i++)
						 {
							 if(mask[i])
							 {
								 int entry = attr[attrIterator++];

								 // Decoration change: the colour and graphics bits are kept, the
								 // rest replaced. Value 0x04 gives reverse (0x4000).
								 if((entry & 0x08) == 0)
								 {
									 bind = (bind & 0x780100) | ((entry & 0x37) << 12);
								 }

								 else
								 {
									 // Colour change: decoration bits are kept. Value 0x48 gives
									 // colour 2 (0x200000); 0x58 also turns on graphics.
									 if((entry & 0x10) == 0)
									 {
										 bind = (bind & 0x37000) | ((entry & 0xe0) << 15) | attributeBase;
										 borderFlag = borderOffset;
									 }

									 else
									 {
										 bind = (bind & 0x37000) | ((entry & 0xe0) << 15) | attributeBase | 0x100;
										 borderFlag = 0x00;
									 }
								 }

								 mask[i] = false;
							 }

							 // Char 0x85 with borderOffset 384 and bind 0x700000 gives 0x700085 +
							 // 0x180 = 0x700205, PCG pattern 0x205. In graphics mode, 0x700185
							 // uses block pattern 0x185.
							 cache[offset + i] = (rowPatternCodes[i] >= 0x80 ? borderFlag : 0x00) + (bind | rowPatternCodes[i]);
						 }

					else
						for(int i = 0;i < 80;i++)
						{
							if(mask[i])
							{
								int entry = attr[attrIterator++];

								// Monochrome form: every value sets the decoration bits with
								// colour 7, and bit 7 selects graphics.
								if((entry & 0x80) == 0)
								{
									bind = ((entry & 0x37) << 12) | 0x700000;
									borderFlag = borderOffset;
								}

								else
								{
									bind = ((entry & 0x37) << 12) | 0x700100;
									borderFlag = 0x00;
								}

								mask[i] = false;
							}

							cache[offset + i] = (rowPatternCodes[i] >= 0x80 ? borderFlag : 0x00) + (bind | rowPatternCodes[i]);
						}

					// Carries colour, reverse, hidden and graphics into the next row; blink and
					// the two lines do not carry.
					attributeState = bind & 0x705100;
				}

				// A last column byte of 0x60-0x6f makes the last value a control flag.
				if((unitCode & 0x70) == 0x60)
				{
					int flagEntry = attr[spriteCount - 1];

					if((flagEntry & 0x01) == 0x01)
					{
						// Flag bit 0 moves the address forward by (row + 1) rows, wrapped into the
						// ring.
						address += ((offset / 80) + 1) * rowStride;

						while(address >= nameTableEnd) address -= ramBlockSize;
					}

					// Flag bit 1 hides every following row of this page until offset 0 clears it.
					if((flagEntry & 0x02) == 0x02) pendingPattern = screenMode == 0x0002 ? 0x1000 : 0x701000;
				}
			}

			else
				 for(int i = 0;i < 80;i++)
					 cache[offset + i] = (0x700000 | rowPatternCodes[i]) + (rowPatternCodes[i] >= 0x80 ? borderOffset : 0x00);
		}

		// renderFrame tags banks with this address at the start of the next frame.
		lineAddress = address;
	}

	public void onLineStart(int y) {}

	public void onLineEnd(int y) {}

	/**
	 * Reads up to nine palette entries from a tab-separated text file: blank lines and lines
	 * starting with // are skipped, and ## prints its second field. Other lines give three
	 * numbers. Any I/O, missing-field or number error stops reading; the finally block then fills
	 * default colours and forces a full redraw. Returns target.
	 */
	public final File loadConfigFile(int id,File target)
{
	Utils.printFileState(displayNames[id],target,false);

	BufferedReader reader = null;

	String token;
	int index = 0;

	try
	{
		reader = new BufferedReader(
			new InputStreamReader(new FileInputStream(target),Utils.detectEncoding(target)));

		// Integer.decode accepts decimal, 0x/# hexadecimal and leading-zero octal.
		while((token = reader.readLine()) != null)
		{
			if(token.length() == 0) continue;

			StringTokenizer parser = new StringTokenizer(token,"\t");
			if(!parser.hasMoreTokens()) continue;
			if((token = parser.nextToken()).startsWith("//")) continue;

			// The text after ## is printed followed by a newline; a bare ## prints just the
			// newline.
			if(token.startsWith("##"))
			{
				if(parser.hasMoreTokens()) Utils.print(parser.nextToken());
				Utils.print("\n");
				continue;
			}

			// Fields are passed to setPaletteEntry as green, red, blue, in that order.
			setPaletteEntry(
				id,index,Integer.decode(token).intValue(),
				Integer.decode(parser.nextToken()).intValue(),
				Integer.decode(parser.nextToken()).intValue());

			// Nine entries fill colorTable; later lines are ignored.
			if(++index == 9) break;
		}
	}

	catch(IOException e) {Utils.printExceptionLog(displayNames[id],e);}
	catch(NoSuchElementException e) {Utils.printExceptionLog(displayNames[id],e);}
	catch(NumberFormatException e) {Utils.printExceptionLog(displayNames[id],e);}

	finally
	{
		if(reader != null)
		{
			try {reader.close();}
			catch(IOException e) {Utils.abortWithError(displayNames[id],e);}
		}

		// Entries index..7 get defaults and entry 8 is gray. Runs even on error, so the palette is
		// always complete.
		initPalette(id,index);
		updateBackColor(id);

		needsRefresh = true;
		markDirty(0x8000 << 16);
	}

	return target;
}

	/**
	 * Packs the components into opaque ARGB; values are not range-checked.
	 */
	protected void setPaletteEntry(int id,int index,int green,int red,int blue) {colorTable[index] = 0xff000000 | (red << 16) | (green << 8) | blue;}

	/**
	 * Default c uses bit 1 as red, bit 2 as green and bit 0 as blue, so 6 is 0xffffff00 and 5 is
	 * 0xff00ffff. Entry 8 becomes 0xff404040.
	 */
	protected void initPalette(int id,int from) {for(int c = from;c < 8;c++) colorTable[c] = 0xff000000 | ((c & 0x2) >>> 1) * (0xff << 16) | ((c & 0x4) >>> 2) * (0xff << 8) | ((c & 0x1) * 0xff);if(from < 9) colorTable[8] = 0xff000000 | (0x40 << 16) | (0x40 << 8) | 0x40;}

	/**
	 * Must run after the palette is filled, since it copies entry 0.
	 */
	protected void updateBackColor(int id) {backColor = palette[0];}

	public void onVBlank(int y) {}

	public boolean isDebugMode() {return false;}

	/**
	 * overscan selects the background entry (0 in PAL mode, otherwise paletteBase); otherwise it
	 * returns entry 8.
	 */
	public final int getPaletteColor(boolean overscan) {return palette[overscan ? (palMode ? 0 : paletteBase) : 8];}

	/**
	 * Integer division: skip 0 gives 6, 1 gives 3, 2 gives 2, and 3-5 give 1, so a frame renders
	 * every 1, 2, 3 or 6 frames.
	 */
	public final void setFrameRate(int interval) {stepIncrement = 6 / (interval + 1);stepCounter = 0;}

	/**
	 * Bit 0 sets displayFlag, bit 1 externalSync and bit 2 externalSyncSecond; it returns the
	 * packed flags as getOptionFlags reads them.
	 */
	public int setOptionFlags(int config) {displayFlag = (config & 0x1) == 0x1;externalSync = (config & 0x2) == 0x2;externalSyncSecond = (config & 0x4) == 0x4;updateBorderOffset();return getOptionFlags();}

	public int getOptionFlags() {return (externalSyncSecond ? 0x4 : 0) | (externalSync ? 0x2 : 0) | (displayFlag ? 0x1 : 0);}

	public final void setSourceSetting(int value) {sourceSetting = value;}

	/**
	 * Does nothing before attachScreen or while a solid colour is shown.
	 */
	public final void saveScreenshot(File dir)
{
	if(!initialized) return;
	if(lastDrawn) return;

	File file = null;

	// Stops at the first name from 00 to 99 that does not exist yet.
	for(int i = 0,n = 100;i < n && (file = new File(dir,Utils.padZeroLeft(i,2) + ".png")).exists();i++) {}

	screen.saveScreenshot(file);
}

	/**
	 * id is a bitmask of banks to list and blend, 0 meaning all. It refuses to run before
	 * attachScreen, when a solid colour is showing, with one bank, for the same mask twice, or
	 * while a blend pause is on.
	 */
	public final boolean dumpBankSelection(int id)
	{
		if(!initialized) return false;
		if(lastDrawn) return false;
		if(bankCount == 1) return false;
		if(id == lastScroll) return false;

		if(paused)
		{
			Utils.printWarning(null,"連続して合成できません(一度pauseを解除してください)");
			return false;
		}

		lastScroll = id;
		// -1 sets every bit, selecting all banks.
		if(id == 0) id = -1;

		int k = 0,flagBank = 0;

		Utils.println("------------------------");

		for(int i = 0;i < bankCount;i++)
		{
			// Marks: * for the last rendered selected bank, + for other selected banks in use, -
			// for selected free banks, and a space for unselected ones; each else belongs to the
			// nearest if.
			if(((id >>> i) & 0x1) == 0x1) if(bankTags[i] >= 0x0000)
			{
				if(i == lastRenderBank) Utils.print("*");
				else Utils.print("+");

				flagBank |= (1 << i);
				k++;
			}

			else Utils.print("-");
			else Utils.print(" ");

			dumpBankInfo(i);
		}

		Utils.println("------------------------");

		// Blending needs at least two banks in use.
		if(k > 1)
		{
			// The bank blendFrames returns gets bit 31, so its next render is full; paused then
			// blocks another blend until attachScreen.
			int i = screen.blendFrames(flagBank,k,sourceSetting,palMode);
			bankStates[i] |= 0x80000000;
			paused = true;
		}

		return true;
	}

	/**
	 * Prints the new state and returns it.
	 */
	private boolean setLightPen(boolean enabled) {Utils.printToggle("LightPen",enabled);lightPenOn = enabled;return enabled;}

	public final boolean toggleLightPen() {return setLightPen(!lightPenOn);}

	public final void clearLightPenHit() {lightPenHit = false;}

	/**
	 * x in pixels becomes a column plus 6 and y becomes a row: x 100, y 40 with 8-pixel cells and
	 * 16-line rows give 18 and 2. It does nothing while the pen is off.
	 */
	public final void setLightPenPosition(int x,int y) {if(!lightPenOn) return;x /= patternWidth;lightPenX = x + 6;lightPenY = y / pixelRowHeight;lightPenPhase = 0x0001;lightPenHit = true;}

	public final void setDebug(boolean b) {}

	/**
	 * Lists every bank with * on the last rendered one; with a single bank it prints nothing and
	 * returns false.
	 */
	public final boolean dumpBanks()
	{
		if(bankCount == 1) return false;

		Utils.println("------------------------");

		for(int i = 0;i < bankCount;i++)
		{
			if(i == lastRenderBank) Utils.print("*");
			else Utils.print(" ");

			dumpBankInfo(i);
		}

		Utils.println("------------------------");

		return true;
	}

	/**
	 * Banks print 1-based with their tag in hex, or dashes when free.
	 */
	private void dumpBankInfo(int bank)
	{
		Utils.print(" VRAM Bank[" + (bank + 1) + "] : ");

		if(bankTags[bank] >= 0x0000) Utils.println("&H" + Utils.toHex(bankTags[bank],2));

		else Utils.println("------");
	}
}
