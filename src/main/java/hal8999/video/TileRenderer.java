/*
 * Emulates a text display controller with a graphics layer beneath the text cells: it times
 * display lines, charges memory-access waits, decodes each line's character codes and attribute
 * pairs, and paints whole frames into a bank buffer. Register writers (writeControl,
 * writeControl2, setAttributes, setInterrupt, setOptionFlags) set the mode, colours, pattern-write
 * address and code offsets. advanceDot is fed elapsed dots and refills or drains cycleCredit at
 * line boundaries. After the last visible line it raises status 32, may signal the decoder, and
 * calls renderFrame whenever stepCounter reaches 6. The takeCycles methods spend that credit, and
 * renderFrame picks a painter from mode plus patternWidth; each painter pulls its lines through
 * fetchLineTiles into tileCodes.
 */
package hal8999.video;

import emu.pc88.ConfigLoader;
import hal8999.j80.peripheral.TapeDecoder;

/**
 * Fields used here without a declaration, such as palette, cycleCredit, pixelLine, tileCodes,
 * screen and the per-bank arrays, are inherited; the fields below hold the graphics-layer, palette
 * and stall state this class adds.
 */
public class TileRenderer extends Crtc {
	/**
	 * Only receives setBit(1), from advanceDot when the visible lines end and irqEnabled is set.
	 */
	private TapeDecoder decoder;

	/**
	 * Bit 1 of the last setInterrupt value; cleared by clearRegisters.
	 */
	private boolean irqEnabled;
	/**
	 * Last writeControl2 value with its low two bits dropped; writing the same value again is
	 * ignored.
	 */
	protected int control;
	/**
	 * Graphics-layer bytes, 80 per pair of display lines; the 2-bit painters read four colour
	 * indices per byte and the 1-bit painters read eight pixels. clearRegisters(true) zeroes
	 * 0x4000 entries, so the array must hold at least that many.
	 */
	protected int patternTable2[];

	/**
	 * OR-ed into mode by writeControl2. The public constructor sets 0; with patternWidth 8 or 16,
	 * a value of 4 or more would push mode + patternWidth past every case in renderFrame's
	 * switches, so nothing would be painted.
	 */
	protected int r12base;

	/**
	 * Bit 4 of control clear adds 2 and bit 2 set adds 1, so with r12base 0 the range is 0 to 3: 0
	 * and 1 choose a 2-bit graphics palette, 2 the per-cell-colour 1-bit layer, 3 the
	 * backColor/colorValue 1-bit layer.
	 */
	protected int mode;
	/**
	 * True while bit 3 of control is clear; no line stall is applied then, and renderFrame keys
	 * bank state on controlWord alone.
	 */
	protected boolean lowPriority;
	/**
	 * Set by pause and cleared by resume or clearRegisters; stalls take effect only while it is
	 * set and lowPriority is clear.
	 */
	protected boolean halt;
	/**
	 * Per-line stall in dots; stepShort is the matching credit deduction, 150 for the
	 * constructor's 177.
	 */
	protected int stepLong;
	protected int stepShort;
	/**
	 * Active copies of stepLong and stepShort: equal to them only while halt is set and
	 * lowPriority is clear, zero otherwise.
	 */
	private int curStepLong;
	private int curStepShort;

	/**
	 * 0x400 or 0, added to the pattern-write address; taken from bit 4 of setAttributes.
	 */
	private int attrOffset;
	/**
	 * Low nibble of setAttributes, decoded by updateBorderOffset.
	 */
	private int attrBits;

	/**
	 * Top three bits of control, 0 to 7, used as the index into palette for colorValue.
	 */
	protected int colorIndex;
	protected int colorValue;
	/**
	 * Two four-colour tables for the 2-bit layer: entries 0 to 2 are filled by updatePaletteTable,
	 * entry 3 by updatePalette.
	 */
	protected int palettes[][];
	/**
	 * Row of palettes picked by mode 0 or 1; other modes leave the previous row in place.
	 */
	protected int currentPalette[];
	/**
	 * Packs colorIndex at bit 17 and mode at bit 14. It is part of the state renderFrame compares
	 * with bankStates, so a change of either forces a full repaint instead of an incremental one.
	 */
	protected int stateKey;

	/**
	 * Set when markAndTakeCycles flags a cell; renderFrame clears it after painting.
	 */
	protected boolean dirty;

	/**
	 * nextLine value at which advanceDot next refills cycleCredit; advanced by lineStep and reset
	 * to 0 each frame.
	 */
	private int mark;
	/**
	 * Stall dots still owed for the current line: stepLong minus what was charged when the line
	 * began.
	 */
	private int dot2;

	/**
	 * Builds the renderer with r12base 0 and a 177-dot stall, loads the first configured CRT file,
	 * then resets without clearing patterns.
	 */
	public TileRenderer(ConfigLoader cfg, TapeDecoder pc80, int comp[],
			int pattern[]) {
		this(cfg, pc80, comp, pattern, 256);

		this.r12base = 0x0;
		this.stepLong = 177;
		// Integer division: 177 / 7 = 25, times 6 gives 150. advanceDot uses the same 7-to-6 ratio
		// when it charges leftover stall dots.
		this.stepShort = stepLong / 7 * 6;

		// palette now refers to the same array as colorTable, so a later change through either
		// name is seen by both.
		this.palette = colorTable;

		loadConfigFile(0, cfg.crtFiles[0]);
		// Runs after the fields above are set, because reset derives the palettes and cycle budget
		// from them.
		reset(false);
	}

	protected TileRenderer(ConfigLoader cfg, TapeDecoder pc80, int comp[],
			int tiles[], int mcode) {
		super(cfg, comp, 256);

		this.decoder = pc80;
		this.patternTable2 = tiles;
		// Two rows of four colours; reset fills them through updatePaletteTable.
		this.palettes = new int[2][4];
	}

	/**
	 * Copies the configured flag that updateBorderOffset tests; resetCounter and borderOffset are
	 * not recomputed here.
	 */
	protected void applyConfig(ConfigLoader cfg) {
		this.displayFlag = cfg.pcgEnabled;
	}

	/**
	 * Order matters: clearRegisters sets mode and colorIndex to 0 before updatePaletteTable runs,
	 * so currentPalette becomes palettes[0] and colorValue palette[0]. updateCycleBudget then sees
	 * halt false and zeroes the stall.
	 */
	public void reset(boolean initPatterns) {
		clearRegisters(initPatterns);

		updatePaletteTable();
		updateCycleBudget();
		updateRowStride();
		markDirty(Integer.MIN_VALUE);
	}

	/**
	 * Clears the register state this class owns after the inherited resetRegisters; with
	 * initPatterns the graphics table is zeroed too.
	 */
	protected final void clearRegisters(boolean initPatterns) {
		resetRegisters();
		irqEnabled = false;

		if (initPatterns) {
			for (int i = 0; i < 0x4000; i++) {
				this.patternTable2[i] = 0;
			}
		}

		// control is 0 while mode is 0, so a following writeControl2 whose value masks to 0
		// returns early and mode stays 0, although that value would otherwise give mode 2.
		control = 0;
		mode = 0;
		lowPriority = true;
		halt = false;
		colorIndex = 0;
	}

	/**
	 * Zeroes the attribute offset and bits, which makes updateBorderOffset set resetCounter and
	 * borderOffset to 0.
	 */
	protected void resetSignals() {
		attrOffset = 0;
		attrBits = 0;

		updateBorderOffset();
	}

	/**
	 * Bits 0-1 go to sizeFlag, the high part of the pattern-write address; bit 4 also commits
	 * writeByte at that address. A write without bit 4 only moves the address.
	 */
	public final void writeControl(int data) {
		sizeFlag = data & 0x3;
		if ((data & 0x10) == 0x10) {
			writePattern(data);
		}
	}

	public final void setAttributes(int data) {
		// Example: 0x1A gives attrOffset 0x400 and attrBits 0xA. With displayFlag set,
		// updateBorderOffset then yields resetCounter 0x200 and borderOffset 0x180 - 0x200 =
		// -0x80.
		attrOffset = ((data & 0x10) == 0x10) ? 0x400 : 0;
		attrBits = data & 0xf;
		updateBorderOffset();
	}

	/**
	 * Sets mode, priority and colour from one byte; its low two bits are ignored.
	 */
	public final void writeControl2(int data) {
		int newMode = (data & 0xfc);
		if (newMode == control) {
			return;
		}

		control = newMode;
		// Parsed as r12base | (2 - ((newMode >>> 3) & 2)) | ((newMode >>> 2) & 1). Example: data
		// 0x34 gives newMode 0x34; bit 4 is set so that term is 0, bit 2 is set so mode is 1. Bit
		// 3 is clear, so lowPriority becomes true, and colorIndex is 0x34 >>> 5 = 1.
		mode = r12base | 2 - (newMode >>> 3 & 0x2) | newMode >>> 2 & 0x1;

		boolean oldLow = this.lowPriority;
		this.lowPriority = (newMode & 0x8) == 0;
		colorIndex = newMode >>> 5;

		// colorValue and stateKey are always refreshed. The budget is recomputed only when
		// lowPriority actually flips, because the stall values depend only on halt and
		// lowPriority.
		updatePalette();
		if (this.lowPriority ^ oldLow) {
			updateCycleBudget();
		}
	}

	/**
	 * A second pause leaves the budget untouched; the first enables stalls if lowPriority is
	 * clear.
	 */
	public final void pause() {
		if (halt) {
			return;
		}

		halt = true;
		updateCycleBudget();
	}

	/**
	 * Mirrors pause: only a real change of halt recomputes the budget.
	 */
	public void resume() {
		if (!halt) {
			return;
		}

		halt = false;
		updateCycleBudget();
	}

	/**
	 * Only bit 1 matters: 2 or 3 enables the end-of-frame signal, 0 or 1 disables it.
	 */
	public final void setInterrupt(int value) {
		irqEnabled = (value & 2) == 2;
	}

	/**
	 * Six cycles per row-stride unit, or 0 with the display off, so line refills then give no
	 * positive credit. Example: rowStride 80 gives 480.
	 */
	protected final void updateCycleBudget() {
		cyclesPerLine = displayEnabled ? rowStride * 6 : 0;
		if (halt && !lowPriority) {
			curStepLong = stepLong;
			curStepShort = stepShort;
		} else {
			curStepLong = 0;
			curStepShort = 0;
		}
	}

	/**
	 * Acts only when displayFlag is set; otherwise both values are forced to 0 whatever attrBits
	 * holds. Example: attrBits 0xC gives resetCounter 0 and borderOffset 0x180 + 0x80 = 0x200.
	 */
	protected final void updateBorderOffset() {
		if (displayFlag) {
			resetCounter = ((attrBits & 0x2) == 0) ? 0 : 0x200 | ((attrBits & 0x1) << 7);
			borderOffset = (((attrBits & 0x8) == 0) ? 0 : (0x180 + ((attrBits & 0x4) << 5)))
					- ((attrBits & 0x2) << 8);
			return;
		}

		resetCounter = 0;
		borderOffset = 0;
	}

	protected final void writePattern(int data) {
		// Example: sizeFlag 1, addressLow 0x25 and attrOffset 0 give code 0x125, so row 0x24 |
		// 0x200 = 0x224 and byte 5 within it. Every row is at least 0x200, which renderFrame
		// relies on when it tests dirtyMax > 511.
		int code = (sizeFlag << 8) + addressLow + attrOffset;
		int row = (code >>> 3) | 0x200;
		setPatternByte(writeByte, row, code & 0x7);

		// Marks the row in every bank and widens each bank's min/max range, which renderFrame
		// walks when it clears the marks.
		for (int b = 0; b < bankCount; b++) {
			this.dirtyRows[b][row] = true;
			if (row > this.dirtyMax[b]) {
				this.dirtyMax[b] = row;
			}
			if (row < this.dirtyMin[b]) {
				this.dirtyMin[b] = row;
			}
		}
	}

	/**
	 * stateKey is rebuilt first, so renderFrame sees colour or mode changes even in modes 2 and 3,
	 * where the switch below touches no palette row.
	 */
	protected void updatePalette() {
		stateKey = (colorIndex << 17) | (mode << 14);

		backColor = this.palette[0];
		colorValue = this.palette[colorIndex];
		// Slot 3 of the chosen row is the colour the 2-bit layer shows for index 3.
		switch (mode) {
		case 1:
			this.currentPalette = this.palettes[1];
			this.currentPalette[3] = colorValue;
			break;
		case 0:
			this.currentPalette = this.palettes[0];
			this.currentPalette[3] = colorValue;
			break;
		}
	}

	/**
	 * Charges one access against cycleCredit. Unstalled (not halted, lowPriority set, or status
	 * nonzero): 6 credit is spent and 6 returned, or 0 is returned if credit is below 6. Stalled:
	 * 6 is spent and 8 returned, or 2 is returned with credit untouched.
	 */
	public int takeCycles() {
		if (!halt || lowPriority || this.statusRegister != 0) {
			if (cycleCredit < 6) {
				return 0;
			}
			cycleCredit -= 6;
			return 6;
		}

		if (cycleCredit >= 6) {
			cycleCredit -= 6;
			return 8;
		}
		return 2;
	}

	/**
	 * Same rules as takeCycles, but in the unstalled case the caller's cycles are added (cycles +
	 * 6, or cycles alone). In the stalled case they are dropped and 8 or 2 is returned.
	 */
	public final int takeCyclesAdd(int cycles) {
		if (halt && !lowPriority && this.statusRegister == 0) {
			if (cycleCredit >= 6) {
				cycleCredit -= 6;
				return 8;
			}
			return 2;
		}

		if (cycleCredit >= 6) {
			cycleCredit -= 6;
			return cycles + 6;
		}
		return cycles;
	}

	/**
	 * Gives the same results and credit use as takeCycles, but is final while takeCycles can be
	 * overridden.
	 */
	public final int takeCyclesWide() {
		if (!halt || lowPriority || this.statusRegister != 0) {
			if (cycleCredit < 6) {
				return 0;
			}
			cycleCredit -= 6;
			return 6;
		}

		if (cycleCredit >= 6) {
			cycleCredit -= 6;
			return 8;
		}
		return 2;
	}

	/**
	 * Flags a text cell for a graphics-only repaint and charges the access. Example: rowBytes 120
	 * and addr 251 give 251 / 120 = 2, so 2 * 80 + 251 % 80 = 171; with patternWidth 16 this is
	 * cleared to 170, so both halves of a wide cell share the even slot.
	 */
	public int markAndTakeCycles(int addr) {
		if (addr < 16000) {
			// flag the text cell covering this address for redraw
			int code = addr / this.rowBytes * 80 + (addr % 80);
			if (this.patternWidth == 16) {
				code &= 0xfffe;
			}
			for (int b = 0; b < bankCount; b++) {
				// The flag goes into each bank's current-parity cache, which is the same array
				// renderFrame's display-off branch walks with the flush painters.
				this.fieldCache[b][this.bankParity[b]][code] |= 0x800;
			}
			this.dirty = true;
		}

		// Unlike takeCycles, this test ignores halt: any access while lowPriority is clear and
		// status is 0 costs 8 or 2.
		if (!lowPriority && this.statusRegister == 0) {
			if (cycleCredit >= 6) {
				cycleCredit -= 6;
				return 8;
			}
			return 2;
		}

		if (cycleCredit >= 6) {
			cycleCredit -= 6;
			return 6;
		}
		return 0;
	}

	/**
	 * Moves the dot position on and handles line and frame boundaries; the return value is the dot
	 * count actually consumed, stall dots included.
	 */
	public final int advanceDot(int dot) {
		this.pixelPos += dot;
		if (this.pixelPos < pixelLimit) {
			this.dot2 -= dot;
			// A stall that began after this line started still owes dot2, which is charged at once
			// as dot2 / 7 * 6 credit. Example: dot2 177 and dot 4 leave 173, costing 24 * 6 = 144
			// credit, and 177 is returned.
			if (this.dot2 > 0 && curStepLong > 0) {
				int extra = this.dot2 / 7 * 6;
				int num = this.dot2;
				this.cycleCredit -= extra;
				this.pixelPos += num;
				this.dot2 = 0;
				return dot + num;
			}
			return dot;
		}

		// Still inside the visible lines: pixelLimit moves to the next line start and this line's
		// stall is applied.
		if (nextLine < visibleLimit) {
			// At the mark line the status clears and credit is reset to a full line's worth minus
			// the stall; other lines only lose the stall from what remains.
			if (nextLine == mark) {
				this.statusRegister = 0;
				this.cycleCredit = cyclesPerLine - curStepShort;

				this.mark += lineStep;
				this.pixelLimit = lineStarts[++nextLine];
				this.pixelPos += curStepLong;
				// 0 when the stall was applied in full and 177 when none was active, so a stall
				// starting mid-line can still be charged later.
				this.dot2 = stepLong - curStepLong;
				return dot + curStepLong;
			}
			this.cycleCredit -= curStepShort;
			this.pixelLimit = lineStarts[++nextLine];
			this.pixelPos += curStepLong;
			this.dot2 = stepLong - curStepLong;
			return dot + curStepLong;
		}

		// end of the visible lines
		this.statusRegister = 32;
		if (this.irqEnabled) {
			this.decoder.setBit(1);
		}

		this.mark = 0;
		this.pixelLimit = 0;
		this.nextLine = 0;
		// Counters restart for the next pass; pixelPos keeps any overshoot past lineEnd.
		this.pixelPos -= lineEnd;

		// frameIndex cycles 0, 1, 2, 3, advancing once every vTotalLines passes; the painters read
		// frameFlags and fieldFlags at that index.
		if (++lineCounter >= vTotalLines) {
			frameIndex = (frameIndex + 1) & 3;
			lineCounter = 0;
		}

		// Paints only once stepCounter reaches 6: with stepIncrement 3 every second pass paints,
		// with 6 every pass does.
		this.stepCounter += stepIncrement;
		if (this.stepCounter < 6) {
			return dot;
		}

		renderFrame();
		this.stepCounter = 0;
		return dot;
	}

	/**
	 * Paints one frame into a bank buffer. With the display on, it flips the bank's parity and
	 * repaints either everything or only what changed, depending on whether the saved bank state
	 * matches. With the display off, it repaints flagged graphics cells or fills the screen with
	 * one colour.
	 */
	protected void renderFrame() {
		if (this.displayEnabled) {
			// A false from prepareSurface sets redrawFlag, which stays set until the bookkeeping
			// below clears it.
			this.redrawFlag = !prepareSurface() || this.redrawFlag;

			int pageBank = findBank(this.lineAddress | pageBaseOffset);
			pixelLine = this.bankBuffers[pageBank];
			this.screen.setTargetFrame(pageBank);

			// Codes are decoded into the other parity half, leaving the half used last time as it
			// was.
			int parity = this.bankParity[pageBank] ^ 1;
			this.tileCodes = this.fieldCache[pageBank][parity];
			int newState;
			if (this.lowPriority) {
				newState = this.controlWord;
				// Bit 30 of the stored state is masked out before the comparison, in this path
				// only.
				if (newState == (this.bankStates[pageBank] & 0xbfffffff)) {
					this.loadBankState(pageBank);
					this.redrawFlag = this.redrawFlag || this.lastDrawn
							|| pageBank != this.lastRenderBank;

					if (this.patternWidth == 8) {
						renderPageDirty();
					} else {
						renderPageDirtyDouble();
					}
				} else if (this.patternWidth == 8) {
					renderPageFull();
				} else {
					renderPageFullDouble();
				}
			} else {
				newState = this.controlWord | this.stateKey;
				if (newState == this.bankStates[pageBank]) {
					this.loadBankState(pageBank);
					this.redrawFlag = this.redrawFlag || this.lastDrawn
							|| pageBank != this.lastRenderBank;

					// Key is mode + patternWidth: 8, 9, 16 and 17 draw the 2-bit layer, 10 and 18
					// the per-cell-colour layer, and 11 and 19 the backColor/colorValue layer. Any
					// other key paints nothing.
					switch (this.mode + this.patternWidth) {
					case 8:
						drawSprites8();
						break;
					case 9:
						drawSprites8();
						break;
					case 16:
						drawSprites16();
						break;
					case 10:
						drawSpritesMixed8();
						break;
					case 18:
						drawSpritesMixed16();
						break;
					case 11:
						drawSpritesBack8();
						break;
					case 19:
						drawSpritesBack16();
						break;
					case 17:
						drawSprites16();
						break;
					}
				} else {
					// Same key mapping as above, with painters that redraw every cell.
					switch (this.mode + this.patternWidth) {
					case 8:
						drawTiles8();
						break;
					case 9:
						drawTiles8();
						break;
					case 16:
						drawTiles16();
						break;
					case 10:
						drawMixed8();
						break;
					case 18:
						drawMixed16();
						break;
					case 11:
						drawSimple8();
						break;
					case 19:
						drawSimple16();
						break;
					case 17:
						drawTiles16();
						break;
					}
				}
			}

			// Records what was drawn for this bank, so the next frame can compare state and
			// parity.
			this.lastDrawn = false;
			this.redrawFlag = false;
			this.lastRenderBank = pageBank;
			this.bankParity[pageBank] = parity;
			this.bankStates[pageBank] = newState;
			this.bankFrameFlags[pageBank] = this.frameFlags[this.frameIndex];
			this.bankFieldFlags[pageBank] = this.fieldFlags[this.frameIndex];
			this.bankPendingFlags[pageBank] = this.pendingFlag;
			this.bankCursorCol[pageBank] = this.cursorCol;
			this.bankCursorRow[pageBank] = this.cursorRow;

			// Pattern writes only mark rows of 0x200 or more, so dirtyMax above 511 means a write
			// happened since the last clear. The marks are cleared and the range reset to empty
			// (min past the end, max 511).
			if (this.dirtyMax[pageBank] > 511) {
				for (int row = this.dirtyMin[pageBank]; row <= this.dirtyMax[pageBank]; row++) {
					this.dirtyRows[pageBank][row] = false;
				}
				this.dirtyMax[pageBank] = 511;
				this.dirtyMin[pageBank] = this.dirtyRows[pageBank].length;
			}

			this.dirty = false;
			return;
		}

		// Display off, lowPriority clear and mode not 2: repaint from the last bank's cached
		// codes, unless altPalette forces a flat palette[7] screen.
		if (!this.lowPriority && this.mode != 2) {
			if (this.screenMode != 2 && this.altPalette) {
				setDisplayBank(this.palette[7]);
				return;
			}

			this.redrawFlag = !prepareSurface() || this.redrawFlag;

			int lastBank = this.lastRenderBank;
			pixelLine = this.bankBuffers[lastBank];
			this.screen.setTargetFrame(lastBank);
			// Parity is not flipped here, so these are the cells markAndTakeCycles flagged with
			// 0x800.
			this.tileCodes = this.fieldCache[lastBank][this.bankParity[lastBank]];
			int newState = this.stateKey;
			// Same state: only flagged cells are repainted, and only if something was flagged or a
			// redraw is pending. Keys 10 and 18 (mode 2) never reach this point.
			if (newState == this.bankStates[lastBank]) {
				this.redrawFlag = this.redrawFlag || this.lastDrawn;
				if (this.dirty || this.redrawFlag) {
					switch (this.mode + this.patternWidth) {
					case 8:
						flushTiles8();
						break;
					case 9:
						flushTiles8();
						break;
					case 16:
						flushTiles16();
						break;
					case 17:
						flushTiles16();
						break;
					case 11:
						flushBack8();
						break;
					case 19:
						flushBack16();
						break;
					}
				}
			} else {
				// State changed: mode 0 or 1 repaints the whole 2-bit layer, mode 3 the 1-bit one;
				// other values paint nothing.
				switch (this.mode) {
				case 0:
					drawBlank8();
					break;
				case 3:
					drawBlank16();
					break;
				case 1:
					drawBlank8();
					break;
				}
			}

			this.lastDrawn = false;
			this.redrawFlag = false;
			this.bankStates[lastBank] = newState;
			this.dirty = false;
			return;
		}

		// All remaining cases show one color: palette[7] under the same altPalette rule, otherwise
		// backColor.
		setDisplayBank((this.screenMode != 2 && this.altPalette) ? this.palette[7] : this.backColor);
	}

	/**
	 * Full repaint for key 8 or 9: fills the 2-bit layer for all visible rows, then draws each of
	 * the 80 text cells over it, inverting cells that are flagged or under a blinking cursor.
	 */
	protected final void drawTiles8() {
		// With altPalette off, a cell is special when bit 14 of its code is set; with altPalette
		// on, when bit 14 is clear.
		int specialAttr = this.altPalette ? 0x0 : 16384;
		boolean bg = this.frameFlags[this.frameIndex];
		boolean curBlink = this.fieldFlags[this.frameIndex];

		int offset = 0;
		int step = this.pixelRowHeight * 640;

		int slot2 = 0;
		int t = this.visibleRows * this.pixelRowHeight;
		if (t < 400) {
			fillRect(0, t, 640, 400 - t, this.backColor);
		}
		// The layer is drawn first so the text painted afterwards lands on top of it.
		fillTileRow8(t * 640);

		for (int row = 0; row < this.visibleRows; row++) {
			fetchLineTiles(slot2, 1);
			// Only the cursor row can flash, and only in a frame whose field flag is set.
			boolean curFlash = (curBlink && row == this.cursorRow);

			int xOff = 0;
			for (int x = 0; x < 80; x++) {
				int code = this.tileCodes[slot2];
				// The XOR lets the cursor toggle the cell's own inversion: a special cell under a
				// flashing cursor is drawn normally.
				boolean special = ((code & 0x4000) == specialAttr) ^ (curFlash && x == this.cursorCol);
				if (special) {
					// Bits 20 and up of the code pick the text colour; for example, a code built
					// from state 0x700000 uses palette[7].
					drawTileRowInverted(offset + xOff, step, code, this.palette[code >>> 20], bg);
				} else {
					drawTileRow(offset + xOff, step, code, this.palette[code >>> 20], bg);
				}

				slot2++;
				xOff += 8;
			}
			offset += step;
		}
		this.screen.refreshAll(0, 0, 640, 400);
	}

	/**
	 * Wide-cell version of drawTiles8: 40 cells of 16 pixels, each read from the even slot of its
	 * pair.
	 */
	protected final void drawTiles16() {
		int specialAttr = this.altPalette ? 0x0 : 16384;
		boolean bg = this.frameFlags[this.frameIndex];
		boolean curBlink = this.fieldFlags[this.frameIndex];

		int offset = 0;
		int step = this.pixelRowHeight * 640;

		int slot2 = 0;
		int t = this.visibleRows * this.pixelRowHeight;
		if (t < 400) {
			fillRect(0, t, 640, 400 - t, this.backColor);
		}
		fillTileRow8(t * 640);

		for (int row = 0; row < this.visibleRows; row++) {
			fetchLineTiles(slot2, 2);
			boolean curFlash = (curBlink && row == this.cursorRow);

			int xOff = 0;
			// x counts character columns in steps of two, so the cursor matches only when
			// cursorCol is even.
			for (int x = 0; x < 80; x += 2) {
				int code = this.tileCodes[slot2];
				boolean special = ((code & 0x4000) == specialAttr) ^ (curFlash && x == this.cursorCol);
				if (special) {
					drawTileRowInvertedDouble(offset + xOff, step, code, this.palette[code >>> 20], bg);
				} else {
					drawTileRowDouble(offset + xOff, step, code, this.palette[code >>> 20], bg);
				}

				slot2 += 2;
				xOff += 16;
			}
			offset += step;
		}
		this.screen.refreshAll(0, 0, 640, 400);
	}

	/**
	 * Full repaint for key 10: each cell's 1-bit graphics use the cell colour and colorValue, then
	 * the text is drawn over them; there is no 2-bit layer pass.
	 */
	protected final void drawMixed8() {
		int specialAttr = this.altPalette ? 0x0 : 16384;
		boolean bg = this.frameFlags[this.frameIndex];
		boolean curBlink = this.fieldFlags[this.frameIndex];

		int offset = 0;
		int step = this.pixelRowHeight * 640;
		int tileBase = 0;
		// 80 pattern bytes cover two display lines, so a text row of pixelRowHeight lines spans
		// pixelRowHeight * 40 bytes. Example: 16 lines give 640.
		int tileStep = (this.pixelRowHeight * 40);

		int slot2 = 0;
		int t = this.visibleRows * this.pixelRowHeight;
		if (t < 400) {
			fillRect(0, t, 640, 400 - t, this.backColor);
		}
		for (int row = 0; row < this.visibleRows; row++) {
			fetchLineTiles(slot2, 1);
			boolean curFlash = (curBlink && row == this.cursorRow);

			int xOff = 0;
			for (int x = 0; x < 80; x++) {
				int code = this.tileCodes[slot2];
				boolean special = ((code & 0x4000) == specialAttr) ^ (curFlash && x == this.cursorCol);
				int col1, col2;

				// Special cells swap the two graphics colours; the text always uses col2, the
				// colour of set graphics bits.
				if (special) {
					col1 = this.palette[code >>> 20];
					col2 = this.colorValue;
				} else {
					col1 = this.colorValue;
					col2 = this.palette[code >>> 20];
				}

				drawTile8(offset + xOff, step, tileBase + x, col1, col2);
				drawTileRow(offset + xOff, step, code, col2, bg);

				slot2++;
				xOff += 8;
			}
			offset += step;
			tileBase += tileStep;
		}
		this.screen.refreshAll(0, 0, 640, 400);
	}

	/**
	 * Wide-cell version of drawMixed8, for key 18.
	 */
	protected final void drawMixed16() {
		int specialAttr = this.altPalette ? 0x0 : 16384;
		boolean bg = this.frameFlags[this.frameIndex];
		boolean curBlink = this.fieldFlags[this.frameIndex];

		int offset = 0;
		int step = this.pixelRowHeight * 640;
		int tileBase = 0;
		int tileStep = (this.pixelRowHeight * 40);

		int slot2 = 0;
		int t = this.visibleRows * this.pixelRowHeight;
		if (t < 400) {
			fillRect(0, t, 640, 400 - t, this.backColor);
		}
		for (int row = 0; row < this.visibleRows; row++) {
			fetchLineTiles(slot2, 2);
			boolean curFlash = (curBlink && row == this.cursorRow);

			int xOff = 0;
			for (int x = 0; x < 80; x += 2) {
				int code = this.tileCodes[slot2];
				boolean special = ((code & 0x4000) == specialAttr) ^ (curFlash && x == this.cursorCol);
				int col1, col2;

				if (special) {
					col1 = this.palette[code >>> 20];
					col2 = this.colorValue;
				} else {
					col1 = this.colorValue;
					col2 = this.palette[code >>> 20];
				}

				drawTile16(offset + xOff, step, tileBase + x, col1, col2);
				drawTileRowDouble(offset + xOff, step, code, col2, bg);

				slot2 += 2;
				xOff += 16;
			}
			offset += step;
			tileBase += tileStep;
		}
		this.screen.refreshAll(0, 0, 640, 400);
	}

	/**
	 * Like drawTiles8, except the layer is 1-bit in backColor and colorValue.
	 */
	protected final void drawSimple8() {
		int specialAttr = this.altPalette ? 0x0 : 16384;
		boolean bg = this.frameFlags[this.frameIndex];
		boolean curBlink = this.fieldFlags[this.frameIndex];

		int offset = 0;
		int step = this.pixelRowHeight * 640;

		int slot2 = 0;
		int t = this.visibleRows * this.pixelRowHeight;
		if (t < 400) {
			fillRect(0, t, 640, 400 - t, this.backColor);
		}
		// The 1-bit layer is filled across all visible rows before any text, so the text drawn
		// below overwrites it.
		fillMask8(t * 640, this.backColor, this.colorValue);

		for (int row = 0; row < this.visibleRows; row++) {
			fetchLineTiles(slot2, 1);
			boolean curFlash = (curBlink && row == this.cursorRow);

			int xOff = 0;
			for (int x = 0; x < 80; x++) {
				int code = this.tileCodes[slot2];
				boolean special = ((code & 0x4000) == specialAttr) ^ (curFlash && x == this.cursorCol);
				if (special) {
					drawTileRowInverted(offset + xOff, step, code, this.palette[code >>> 20], bg);
				} else {
					drawTileRow(offset + xOff, step, code, this.palette[code >>> 20], bg);
				}

				slot2++;
				xOff += 8;
			}
			offset += step;
		}
		this.screen.refreshAll(0, 0, 640, 400);
	}

	/**
	 * Full repaint for key 19. Unlike the other wide painters it passes width 1 to fetchLineTiles,
	 * so every column's code is read while only even slots are drawn.
	 */
	protected final void drawSimple16() {
		int specialAttr = this.altPalette ? 0x0 : 16384;
		boolean bg = this.frameFlags[this.frameIndex];
		boolean curBlink = this.fieldFlags[this.frameIndex];

		int offset = 0;
		int step = this.pixelRowHeight * 640;

		int slot2 = 0;
		int t = this.visibleRows * this.pixelRowHeight;
		if (t < 400) {
			fillRect(0, t, 640, 400 - t, this.backColor);
		}
		fillMask8(t * 640, this.backColor, this.colorValue);

		for (int row = 0; row < this.visibleRows; row++) {
			fetchLineTiles(slot2, 1);
			boolean curFlash = (curBlink && row == this.cursorRow);

			int xOff = 0;
			for (int x = 0; x < 80; x += 2) {
				int code = this.tileCodes[slot2];
				boolean special = ((code & 0x4000) == specialAttr) ^ (curFlash && x == this.cursorCol);
				if (special) {
					drawTileRowInvertedDouble(offset + xOff, step, code, this.palette[code >>> 20], bg);
				} else {
					drawTileRowDouble(offset + xOff, step, code, this.palette[code >>> 20], bg);
				}

				slot2 += 2;
				xOff += 16;
			}
			offset += step;
		}
		this.screen.refreshAll(0, 0, 640, 400);
	}

	/**
	 * Incremental repaint for key 8 or 9: only cells whose code or surrounding state changed are
	 * redrawn, layer first and then text. Each is reported to the screen before one repaintDirty
	 * call.
	 */
	protected final void drawSprites8() {
		int specialAttr = this.altPalette ? 0x0 : 16384;
		boolean bg = this.frameFlags[this.frameIndex];
		boolean curBlink = this.fieldFlags[this.frameIndex];
		// Passes the cell size and redrawFlag to the screen before any cell is reported.
		this.screen.setUpdateRegion(8, this.pixelRowHeight, this.redrawFlag);

		int offset = 0;
		int offset2 = 0;
		int step = this.pixelRowHeight * 640;
		int tileBase = 0;
		int tileStep = (this.pixelRowHeight * 40);

		int slot2 = 0;
		for (int row = 0; row < this.visibleRows; row++) {
			fetchLineTiles(slot2, 1);
			boolean hasMask = this.maskChanged && row == this.prevMask;
			boolean hasCtl = this.ctlChanged && row == cursorRow;
			boolean curFlash = (curBlink && row == this.cursorRow);

			int xOff = 0;
			for (int x = 0; x < 80; x++) {
				int code;
				// A cell is redrawn if its code differs from prevTileCodes, it is the cursor cell
				// after a cursor change, it is the prevCtl column of the prevMask row after a mask
				// change, it has bit 0x2000 while frameChanged is set, or dirtyLine is set for its
				// low 10 bits.
				if ((code = this.tileCodes[slot2]) != this.prevTileCodes[slot2]
						|| (hasCtl && x == this.cursorCol)
						|| (hasMask && x == this.prevCtl)
						|| (this.frameChanged && (code & 0x2000) == 0x2000)
						|| this.dirtyLine[(code & 0x3ff)]) {

					fillTile8(offset + xOff, step, tileBase + x);

					boolean special = ((code & 0x4000) == specialAttr) ^ (curFlash && x == this.cursorCol);
					if (special) {
						drawTileRowInverted(offset + xOff, step, code, this.palette[code >>> 20], bg);
					} else {
						drawTileRow(offset + xOff, step, code, this.palette[code >>> 20], bg);
					}

					// Reports the cell by pixel column and pixel row; offset2 advances by
					// pixelRowHeight per text row.
					this.screen.updatePixels(xOff, offset2);
				}
				slot2++;
				xOff += 8;
			}
			offset += step;
			tileBase += tileStep;
			offset2 += this.pixelRowHeight;
		}
		this.screen.repaintDirty();
	}

	/**
	 * Wide-cell version of drawSprites8, for keys 16 and 17.
	 */
	protected final void drawSprites16() {
		int specialAttr = this.altPalette ? 0x0 : 16384;
		boolean bg = this.frameFlags[this.frameIndex];
		boolean curBlink = this.fieldFlags[this.frameIndex];
		this.screen.setUpdateRegion(16, this.pixelRowHeight, this.redrawFlag);

		int offset = 0;
		int offset2 = 0;
		int step = this.pixelRowHeight * 640;
		int tileBase = 0;
		int tileStep = (this.pixelRowHeight * 40);

		int slot2 = 0;
		for (int row = 0; row < this.visibleRows; row++) {
			fetchLineTiles(slot2, 2);
			boolean hasMask = this.maskChanged && row == this.prevMask;
			boolean hasCtl = this.ctlChanged && row == cursorRow;
			boolean curFlash = (curBlink && row == this.cursorRow);

			int xOff = 0;
			for (int x = 0; x < 80; x += 2) {
				int code;
				if ((code = this.tileCodes[slot2]) != this.prevTileCodes[slot2]
						|| (hasCtl && x == this.cursorCol)
						|| (hasMask && x == this.prevCtl)
						|| (this.frameChanged && (code & 0x2000) == 0x2000)
						|| this.dirtyLine[(code & 0x3ff)]) {

					fillTile16(offset + xOff, step, tileBase + x);

					boolean special = ((code & 0x4000) == specialAttr) ^ (curFlash && x == this.cursorCol);
					if (special) {
						drawTileRowInvertedDouble(offset + xOff, step, code, this.palette[code >>> 20], bg);
					} else {
						drawTileRowDouble(offset + xOff, step, code, this.palette[code >>> 20], bg);
					}

					this.screen.updatePixels(xOff, offset2);
				}
				slot2 += 2;
				xOff += 16;
			}
			offset += step;
			tileBase += tileStep;
			offset2 += this.pixelRowHeight;
		}
		this.screen.repaintDirty();
	}

	/**
	 * Incremental version of drawMixed8, for key 10.
	 */
	protected final void drawSpritesMixed8() {
		int specialAttr = this.altPalette ? 0x0 : 16384;
		boolean bg = this.frameFlags[this.frameIndex];
		boolean curBlink = this.fieldFlags[this.frameIndex];
		this.screen.setUpdateRegion(8, this.pixelRowHeight, this.redrawFlag);

		int offset = 0;
		int offset2 = 0;
		int step = this.pixelRowHeight * 640;
		int tileBase = 0;
		int tileStep = (this.pixelRowHeight * 40);

		int slot2 = 0;
		for (int row = 0; row < this.visibleRows; row++) {
			fetchLineTiles(slot2, 1);
			boolean hasMask = this.maskChanged && row == this.prevMask;
			boolean hasCtl = this.ctlChanged && row == cursorRow;
			boolean curFlash = (curBlink && row == this.cursorRow);

			int xOff = 0;
			for (int x = 0; x < 80; x++) {
				int code;
				if ((code = this.tileCodes[slot2]) != this.prevTileCodes[slot2]
						|| (hasCtl && x == this.cursorCol)
						|| (hasMask && x == this.prevCtl)
						|| (this.frameChanged && (code & 0x2000) == 0x2000)
						|| this.dirtyLine[(code & 0x3ff)]) {

					boolean special = ((code & 0x4000) == specialAttr) ^ (curFlash && x == this.cursorCol);
					int col1, col2;

					if (special) {
						col1 = this.palette[code >>> 20];
						col2 = this.colorValue;
					} else {
						col1 = this.colorValue;
						col2 = this.palette[code >>> 20];
					}

					drawTile8(offset + xOff, step, tileBase + x, col1, col2);
					drawTileRow(offset + xOff, step, code, col2, bg);
					this.screen.updatePixels(xOff, offset2);
				}

				slot2++;
				xOff += 8;
			}
			offset += step;
			tileBase += tileStep;
			offset2 += this.pixelRowHeight;
		}
		this.screen.repaintDirty();
	}

	/**
	 * Incremental version of drawMixed16, for key 18.
	 */
	protected final void drawSpritesMixed16() {
		int specialAttr = this.altPalette ? 0x0 : 16384;
		boolean bg = this.frameFlags[this.frameIndex];
		boolean curBlink = this.fieldFlags[this.frameIndex];
		this.screen.setUpdateRegion(16, this.pixelRowHeight, this.redrawFlag);

		int offset = 0;
		int offset2 = 0;
		int step = this.pixelRowHeight * 640;
		int tileBase = 0;
		int tileStep = (this.pixelRowHeight * 40);

		int slot2 = 0;
		for (int row = 0; row < this.visibleRows; row++) {
			fetchLineTiles(slot2, 2);
			boolean hasMask = this.maskChanged && row == this.prevMask;
			boolean hasCtl = this.ctlChanged && row == cursorRow;
			boolean curFlash = (curBlink && row == this.cursorRow);

			int xOff = 0;
			for (int x = 0; x < 80; x += 2) {
				int code;
				if ((code = this.tileCodes[slot2]) != this.prevTileCodes[slot2]
						|| (hasCtl && x == this.cursorCol)
						|| (hasMask && x == this.prevCtl)
						|| (this.frameChanged && (code & 0x2000) == 0x2000)
						|| this.dirtyLine[(code & 0x3ff)]) {

					boolean special = ((code & 0x4000) == specialAttr) ^ (curFlash && x == this.cursorCol);
					int col1, col2;

					if (special) {
						col1 = this.palette[code >>> 20];
						col2 = this.colorValue;
					} else {
						col1 = this.colorValue;
						col2 = this.palette[code >>> 20];
					}

					drawTile16(offset + xOff, step, tileBase + x, col1, col2);
					drawTileRowDouble(offset + xOff, step, code, col2, bg);
					this.screen.updatePixels(xOff, offset2);
				}

				slot2 += 2;
				xOff += 16;
			}
			offset += step;
			tileBase += tileStep;
			offset2 += this.pixelRowHeight;
		}
		this.screen.repaintDirty();
	}

	/**
	 * The layer always uses backColor and colorValue, not the cell's colors.
	 */
	protected final void drawSpritesBack8() {
		int specialAttr = this.altPalette ? 0x0 : 16384;
		boolean bg = this.frameFlags[this.frameIndex];
		boolean curBlink = this.fieldFlags[this.frameIndex];
		this.screen.setUpdateRegion(8, this.pixelRowHeight, this.redrawFlag);

		int offset = 0;
		int offset2 = 0;
		int step = this.pixelRowHeight * 640;
		int tileBase = 0;
		int tileStep = (this.pixelRowHeight * 40);

		int slot2 = 0;
		for (int row = 0; row < this.visibleRows; row++) {
			fetchLineTiles(slot2, 1);
			boolean hasMask = this.maskChanged && row == this.prevMask;
			boolean hasCtl = this.ctlChanged && row == cursorRow;
			boolean curFlash = (curBlink && row == this.cursorRow);

			int xOff = 0;
			for (int x = 0; x < 80; x++) {
				int code;
				if ((code = this.tileCodes[slot2]) != this.prevTileCodes[slot2]
						|| (hasCtl && x == this.cursorCol)
						|| (hasMask && x == this.prevCtl)
						|| (this.frameChanged && (code & 0x2000) == 0x2000)
						|| this.dirtyLine[(code & 0x3ff)]) {

					// Key 11: the layer byte is redrawn first, so the text drawn next overwrites
					// it.
					drawTile8(offset + xOff, step, tileBase + x, this.backColor, this.colorValue);

					boolean special = ((code & 0x4000) == specialAttr) ^ (curFlash && x == this.cursorCol);
					if (special) {
						drawTileRowInverted(offset + xOff, step, code, this.palette[code >>> 20], bg);
					} else {
						drawTileRow(offset + xOff, step, code, this.palette[code >>> 20], bg);
					}

					this.screen.updatePixels(xOff, offset2);
				}
				slot2++;
				xOff += 8;
			}
			offset += step;
			tileBase += tileStep;
			offset2 += this.pixelRowHeight;
		}
		this.screen.repaintDirty();
	}

	/**
	 * Wide-cell version of drawSpritesBack8, for key 19.
	 */
	protected final void drawSpritesBack16() {
		int specialAttr = this.altPalette ? 0x0 : 16384;
		boolean bg = this.frameFlags[this.frameIndex];
		boolean curBlink = this.fieldFlags[this.frameIndex];
		this.screen.setUpdateRegion(16, this.pixelRowHeight, this.redrawFlag);

		int offset = 0;
		int offset2 = 0;
		int step = this.pixelRowHeight * 640;
		int tileBase = 0;
		int tileStep = (this.pixelRowHeight * 40);

		int slot2 = 0;
		for (int row = 0; row < this.visibleRows; row++) {
			fetchLineTiles(slot2, 2);
			boolean hasMask = this.maskChanged && row == this.prevMask;
			boolean hasCtl = this.ctlChanged && row == cursorRow;
			boolean curFlash = (curBlink && row == this.cursorRow);

			int xOff = 0;
			for (int x = 0; x < 80; x += 2) {
				int code;
				if ((code = this.tileCodes[slot2]) != this.prevTileCodes[slot2]
						|| (hasCtl && x == this.cursorCol)
						|| (hasMask && x == this.prevCtl)
						|| (this.frameChanged && (code & 0x2000) == 0x2000)
						|| this.dirtyLine[(code & 0x3ff)]) {

					drawTile16(offset + xOff, step, tileBase + x, this.backColor, this.colorValue);

					boolean special = ((code & 0x4000) == specialAttr) ^ (curFlash && x == this.cursorCol);
					if (special) {
						drawTileRowInvertedDouble(offset + xOff, step, code, this.palette[code >>> 20], bg);
					} else {
						drawTileRowDouble(offset + xOff, step, code, this.palette[code >>> 20], bg);
					}

					this.screen.updatePixels(xOff, offset2);
				}
				slot2 += 2;
				xOff += 16;
			}
			offset += step;
			tileBase += tileStep;
			offset2 += this.pixelRowHeight;
		}
		this.screen.repaintDirty();
	}

	/**
	 * Full repaint of the 2-bit layer alone, used with the display off; no text is drawn, and
	 * 0x800 flags are cleared.
	 */
	protected final void drawBlank8() {
		int pageStep = this.patternWidth >>> 3;

		int offset = 0;
		int t = this.visibleRows * this.pixelRowHeight;
		if (t < 400) {
			fillRect(0, t, 640, 400 - t, this.backColor);
		}

		fillTileRow8(t * 640);

		// Clears bit 0x800, and anything from bit 24 up, in every pageStep-th code whose index is
		// below t, the pixel height of the text area. pageStep is 1 for 8-pixel cells and 2 for
		// 16-pixel ones.
		while (offset < t) {
			this.tileCodes[offset] &= 0xfff7ff;
			offset += pageStep;
		}
		this.screen.refreshAll(0, 0, 640, 400);
	}

	/**
	 * Same as drawBlank8, but with the 1-bit layer in backColor and colorValue.
	 */
	protected final void drawBlank16() {
		int pageStep = this.patternWidth >>> 3;

		int offset = 0;
		int t = this.visibleRows * this.pixelRowHeight;
		if (t < 400) {
			fillRect(0, t, 640, 400 - t, this.backColor);
		}

		fillMask8(t * 640, this.backColor, this.colorValue);

		while (offset < t) {
			this.tileCodes[offset] &= 0xfff7ff;
			offset += pageStep;
		}
		this.screen.refreshAll(0, 0, 640, 400);
	}

	/**
	 * Display-off repaint for key 8 or 9: redraws the 2-bit layer under each cell flagged 0x800
	 * and clears the flag, leaving unflagged cells as they are in the bank buffer.
	 */
	protected final void flushTiles8() {
		this.screen.setUpdateRegion(8, this.pixelRowHeight, this.redrawFlag);

		int offset = 0;
		int offset2 = 0;
		int step = this.pixelRowHeight * 640;
		int tileBase = 0;
		int tileStep = (this.pixelRowHeight * 40);

		int slot2 = 0;
		int t = this.visibleRows * this.pixelRowHeight;
		// row counts pixel lines in text-row steps and x counts pixels, so slot2 advances one code
		// per 8 pixels, matching markAndTakeCycles' row * 80 + column numbering.
		for (int row = 0; row < t; row += this.pixelRowHeight) {
			for (int x = 0; x < 640; x += 8) {
				int code;
				if (((code = this.tileCodes[slot2]) & 0x800) == 0x800) {
					fillTile8(offset + x, step, tileBase + (x >>> 3));
					this.screen.updatePixels(x, offset2);
					this.tileCodes[slot2] &= 0xfff7ff;
				}
				slot2++;
			}
			offset += step;
			tileBase += tileStep;
			offset2 += this.pixelRowHeight;
		}
		this.screen.repaintDirty();
	}

	/**
	 * Wide version of flushTiles8: one code per 16 pixels, read from the even slot of each pair.
	 */
	protected final void flushTiles16() {
		this.screen.setUpdateRegion(16, this.pixelRowHeight, this.redrawFlag);

		int offset = 0;
		int offset2 = 0;
		int step = this.pixelRowHeight * 640;
		int tileBase = 0;
		int tileStep = (this.pixelRowHeight * 40);

		int slot2 = 0;
		int t = this.visibleRows * this.pixelRowHeight;
		for (int row = 0; row < t; row += this.pixelRowHeight) {
			for (int x = 0; x < 640; x += 16) {
				int code;
				if (((code = this.tileCodes[slot2]) & 0x800) == 0x800) {
					// x >>> 3 is even here, so fillTile16 reads that pattern byte and the next.
					fillTile16(offset + x, step, tileBase + (x >>> 3));
					this.screen.updatePixels(x, offset2);
					this.tileCodes[slot2] &= 0xfff7ff;
				}
				slot2 += 2;
			}
			offset += step;
			tileBase += tileStep;
			offset2 += this.pixelRowHeight;
		}
		this.screen.repaintDirty();
	}

	/**
	 * Like flushTiles8, but redraws the 1-bit layer in backColor and colorValue; for key 11.
	 */
	protected final void flushBack8() {
		this.screen.setUpdateRegion(8, this.pixelRowHeight, this.redrawFlag);
		int offset = 0;
		int offset2 = 0;
		int step = this.pixelRowHeight * 640;
		int tileBase = 0;
		int tileStep = (this.pixelRowHeight * 40);

		int slot2 = 0;
		int t = this.visibleRows * this.pixelRowHeight;
		for (int row = 0; row < t; row += this.pixelRowHeight) {
			for (int x = 0; x < 640; x += 8) {
				int code;
				if (((code = this.tileCodes[slot2]) & 0x800) == 0x800) {
					drawTile8(offset + x, step, tileBase + (x >>> 3), this.backColor, this.colorValue);
					this.screen.updatePixels(x, offset2);
					this.tileCodes[slot2] &= 0xfff7ff;
				}
				slot2++;
			}
			offset += step;
			tileBase += tileStep;
			offset2 += this.pixelRowHeight;
		}
		this.screen.repaintDirty();
	}

	/**
	 * Wide version of flushBack8, for key 19.
	 */
	protected final void flushBack16() {
		this.screen.setUpdateRegion(16, this.pixelRowHeight, this.redrawFlag);

		int offset = 0;
		int offset2 = 0;
		int step = this.pixelRowHeight * 640;
		int tileBase = 0;
		int tileStep = (this.pixelRowHeight * 40);

		int slot2 = 0;
		int t = this.visibleRows * this.pixelRowHeight;
		for (int row = 0; row < t; row += this.pixelRowHeight) {
			for (int x = 0; x < 640; x += 16) {
				int code;
				if (((code = this.tileCodes[slot2]) & 0x800) == 0x800) {
					drawTile16(offset + x, step, tileBase + (x >>> 3), this.backColor, this.colorValue);
					this.screen.updatePixels(x, offset2);
					this.tileCodes[slot2] &= 0xfff7ff;
				}
				slot2 += 2;
			}
			offset += step;
			tileBase += tileStep;
			offset2 += this.pixelRowHeight;
		}
		this.screen.repaintDirty();
	}

	// each pattern byte holds four 2-bit color indices, drawn as 2x2 pixel blocks
	private final void fillTileRow8(int height) {
		// Paints the 2-bit layer from the start of the buffer down to pixel index height, one
		// pattern byte per 8 pixels.
		int offset = 0;
		int right = 632;
		int slot = 0;
		// Being a do-while, at least one byte is drawn even when height is 0.
		do {
			int p = this.patternTable2[slot++];

			this.pixelLine[offset + 640] = this.pixelLine[offset] = this.currentPalette[(p >>> 6) & 0x3];
			this.pixelLine[offset + 641] = this.pixelLine[offset + 1] = this.currentPalette[(p >>> 6) & 0x3];

			this.pixelLine[offset + 642] = this.pixelLine[offset + 2] = this.currentPalette[(p >>> 4) & 0x3];
			this.pixelLine[offset + 643] = this.pixelLine[offset + 3] = this.currentPalette[(p >>> 4) & 0x3];

			this.pixelLine[offset + 644] = this.pixelLine[offset + 4] = this.currentPalette[(p >>> 2) & 0x3];
			this.pixelLine[offset + 645] = this.pixelLine[offset + 5] = this.currentPalette[(p >>> 2) & 0x3];

			this.pixelLine[offset + 646] = this.pixelLine[offset + 6] = this.currentPalette[(p & 0x3)];
			this.pixelLine[offset + 647] = this.pixelLine[offset + 7] = this.currentPalette[(p & 0x3)];

			// After the byte at column 632 ends a line pair, the second line (already written
			// through +640) is skipped. Example: offset 632 becomes 1280 and right becomes 1912.
			if (offset < right) {
				offset += 8;
			} else {
				offset += 8 + 640;
				right += 1280;
			}
		} while (offset < height);
	}

	/**
	 * Redraws the 2-bit layer under one 8-pixel cell. Each pass writes one byte to two lines, then
	 * moves two lines down (1280) and one pattern row on (0x50 = 80 bytes) until step pixels are
	 * covered. Example: step 10240 takes 8 passes.
	 */
	private final void fillTile8(int offset, int step, int slot) {
		int max = offset + step;
		do {
			int p = this.patternTable2[slot];

			this.pixelLine[offset + 640] = this.pixelLine[offset] = this.currentPalette[(p >>> 6) & 0x3];
			this.pixelLine[offset + 641] = this.pixelLine[offset + 1] = this.currentPalette[(p >>> 6) & 0x3];

			this.pixelLine[offset + 642] = this.pixelLine[offset + 2] = this.currentPalette[(p >>> 4) & 0x3];
			this.pixelLine[offset + 643] = this.pixelLine[offset + 3] = this.currentPalette[(p >>> 4) & 0x3];

			this.pixelLine[offset + 644] = this.pixelLine[offset + 4] = this.currentPalette[(p >>> 2) & 0x3];
			this.pixelLine[offset + 645] = this.pixelLine[offset + 5] = this.currentPalette[(p >>> 2) & 0x3];

			this.pixelLine[offset + 646] = this.pixelLine[offset + 6] = this.currentPalette[(p & 0x3)];
			this.pixelLine[offset + 647] = this.pixelLine[offset + 7] = this.currentPalette[(p & 0x3)];

			offset += 1280;
			slot += 0x50;
		} while (offset < max);
	}

	/**
	 * Same as fillTile8 for a 16-pixel cell, reading bytes slot and slot + 1 on each pass.
	 */
	private final void fillTile16(int offset, int step, int slot) {
		int max = offset + step;
		do {
			int p = this.patternTable2[slot];

			this.pixelLine[offset + 640] = this.pixelLine[offset] = this.currentPalette[(p >>> 6) & 0x3];
			this.pixelLine[offset + 641] = this.pixelLine[offset + 1] = this.currentPalette[(p >>> 6) & 0x3];

			this.pixelLine[offset + 642] = this.pixelLine[offset + 2] = this.currentPalette[(p >>> 4) & 0x3];
			this.pixelLine[offset + 643] = this.pixelLine[offset + 3] = this.currentPalette[(p >>> 4) & 0x3];

			this.pixelLine[offset + 644] = this.pixelLine[offset + 4] = this.currentPalette[(p >>> 2) & 0x3];
			this.pixelLine[offset + 645] = this.pixelLine[offset + 5] = this.currentPalette[(p >>> 2) & 0x3];

			this.pixelLine[offset + 646] = this.pixelLine[offset + 6] = this.currentPalette[(p & 0x3)];
			this.pixelLine[offset + 647] = this.pixelLine[offset + 7] = this.currentPalette[(p & 0x3)];

			int p2 = this.patternTable2[slot + 1];

			this.pixelLine[offset + 640 + 8] = this.pixelLine[offset + 8] = this.currentPalette[(p2 >>> 6) & 0x3];
			this.pixelLine[offset + 640 + 9] = this.pixelLine[offset + 8 + 1] = this.currentPalette[(p2 >>> 6) & 0x3];

			this.pixelLine[offset + 640 + 10] = this.pixelLine[offset + 8 + 2] = this.currentPalette[(p2 >>> 4) & 0x3];
			this.pixelLine[offset + 640 + 11] = this.pixelLine[offset + 8 + 3] = this.currentPalette[(p2 >>> 4) & 0x3];

			this.pixelLine[offset + 640 + 12] = this.pixelLine[offset + 8 + 4] = this.currentPalette[(p2 >>> 2) & 0x3];
			this.pixelLine[offset + 640 + 13] = this.pixelLine[offset + 8 + 5] = this.currentPalette[(p2 >>> 2) & 0x3];

			this.pixelLine[offset + 640 + 14] = this.pixelLine[offset + 8 + 6] = this.currentPalette[(p2 & 0x3)];
			this.pixelLine[offset + 640 + 15] = this.pixelLine[offset + 8 + 7] = this.currentPalette[(p2 & 0x3)];

			offset += 1280;
			slot += 0x50;
		} while (offset < max);
	}

	// each pattern bit selects one of two colors, drawn two pixels tall
	private final void fillMask8(int height, int color1, int color2) {
		int offset = 0;
		int right = 632;
		int slot = 0;
		do {
			int p = this.patternTable2[slot++];
			// Bit 7 is the leftmost pixel; a clear bit gives color1, a set bit color2.
			this.pixelLine[offset + 640] = this.pixelLine[offset] = ((p & 0x80) == 0) ? color1 : color2;
			this.pixelLine[offset + 641] = this.pixelLine[offset + 1] = ((p & 0x40) == 0) ? color1
					: color2;
			this.pixelLine[offset + 642] = this.pixelLine[offset + 2] = ((p & 0x20) == 0) ? color1
					: color2;
			this.pixelLine[offset + 643] = this.pixelLine[offset + 3] = ((p & 0x10) == 0) ? color1
					: color2;
			this.pixelLine[offset + 644] = this.pixelLine[offset + 4] = ((p & 0x8) == 0) ? color1 : color2;
			this.pixelLine[offset + 645] = this.pixelLine[offset + 5] = ((p & 0x4) == 0) ? color1 : color2;
			this.pixelLine[offset + 646] = this.pixelLine[offset + 6] = ((p & 0x2) == 0) ? color1 : color2;
			this.pixelLine[offset + 647] = this.pixelLine[offset + 7] = ((p & 0x1) == 0) ? color1 : color2;
			// Same line-pair stepping as fillTileRow8.
			if (offset < right) {
				offset += 8;
			} else {
				offset += 8 + 640;
				right += 1280;
			}
		} while (offset < height);
	}

	/**
	 * 1-bit version of fillTile8: bit 7 is leftmost, clear bits give color1 and set bits color2,
	 * and each pixel is doubled vertically.
	 */
	private final void drawTile8(int offset, int step, int slot, int color1, int color2) {
		int max = offset + step;
		do {
			int p = this.patternTable2[slot];
			this.pixelLine[offset + 640] = this.pixelLine[offset] = ((p & 0x80) == 0) ? color1 : color2;
			this.pixelLine[offset + 641] = this.pixelLine[offset + 1] = ((p & 0x40) == 0) ? color1
					: color2;
			this.pixelLine[offset + 642] = this.pixelLine[offset + 2] = ((p & 0x20) == 0) ? color1
					: color2;
			this.pixelLine[offset + 643] = this.pixelLine[offset + 3] = ((p & 0x10) == 0) ? color1
					: color2;
			this.pixelLine[offset + 644] = this.pixelLine[offset + 4] = ((p & 0x8) == 0) ? color1 : color2;
			this.pixelLine[offset + 645] = this.pixelLine[offset + 5] = ((p & 0x4) == 0) ? color1 : color2;
			this.pixelLine[offset + 646] = this.pixelLine[offset + 6] = ((p & 0x2) == 0) ? color1 : color2;
			this.pixelLine[offset + 647] = this.pixelLine[offset + 7] = ((p & 0x1) == 0) ? color1 : color2;
			offset += 1280;
			slot += 0x50;
		} while (offset < max);
	}

	/**
	 * Two-byte version of drawTile8 for 16-pixel cells.
	 */
	private final void drawTile16(int offset, int step, int slot, int color1, int color2) {
		int max = offset + step;
		do {
			int p = this.patternTable2[slot];
			this.pixelLine[offset + 640] = this.pixelLine[offset] = ((p & 0x80) == 0) ? color1 : color2;
			this.pixelLine[offset + 641] = this.pixelLine[offset + 1] = ((p & 0x40) == 0) ? color1
					: color2;
			this.pixelLine[offset + 642] = this.pixelLine[offset + 2] = ((p & 0x20) == 0) ? color1
					: color2;
			this.pixelLine[offset + 643] = this.pixelLine[offset + 3] = ((p & 0x10) == 0) ? color1
					: color2;
			this.pixelLine[offset + 644] = this.pixelLine[offset + 4] = ((p & 0x8) == 0) ? color1 : color2;
			this.pixelLine[offset + 645] = this.pixelLine[offset + 5] = ((p & 0x4) == 0) ? color1 : color2;
			this.pixelLine[offset + 646] = this.pixelLine[offset + 6] = ((p & 0x2) == 0) ? color1 : color2;
			this.pixelLine[offset + 647] = this.pixelLine[offset + 7] = ((p & 0x1) == 0) ? color1 : color2;

			int p2 = this.patternTable2[slot + 1];

			this.pixelLine[offset + 640 + 8] = this.pixelLine[offset + 8] = ((p2 & 0x80) == 0) ? color1
					: color2;
			this.pixelLine[offset + 640 + 9] = this.pixelLine[offset + 8 + 1] = ((p2 & 0x40) == 0) ? color1
					: color2;
			this.pixelLine[offset + 640 + 10] = this.pixelLine[offset + 8 + 2] = ((p2 & 0x20) == 0) ? color1
					: color2;
			this.pixelLine[offset + 640 + 11] = this.pixelLine[offset + 8 + 3] = ((p2 & 0x10) == 0) ? color1
					: color2;

			this.pixelLine[offset + 640 + 12] = this.pixelLine[offset + 8 + 4] = ((p2 & 0x8) == 0) ? color1
					: color2;
			this.pixelLine[offset + 640 + 13] = this.pixelLine[offset + 8 + 5] = ((p2 & 0x4) == 0) ? color1
					: color2;
			this.pixelLine[offset + 640 + 14] = this.pixelLine[offset + 8 + 6] = ((p2 & 0x2) == 0) ? color1
					: color2;
			this.pixelLine[offset + 640 + 15] = this.pixelLine[offset + 8 + 7] = ((p2 & 0x1) == 0) ? color1
					: color2;

			offset += 1280;
			slot += 0x50;
		} while (offset < max);
	}

	/**
	 * Decodes one text line into tileCodes[offset .. offset + 79] and moves lineAddress on to the
	 * next line's data. offset is the row's first cell index (row * 80); width is 1 for 8-pixel
	 * cells and 2 for 16-pixel ones.
	 */
	protected void fetchLineTiles(int offset, int width) {
		// With interlaceFlag set, odd rows are filled with code 4096 and lineAddress is not
		// advanced, so the next even row reads the data this row would have used.
		if (this.interlaceFlag && ((offset / 80) & 1) == 1) {
			for (int x = 0; x < 80; x++) {
				this.tileCodes[offset + x] = 4096;
			}
			return;
		}

		int ret = 0;
		int addr = this.lineAddress;

		// Reads one character code per cell; with width 2 only the even columns of rowPatternCodes
		// are refreshed. addr wraps back by ramBlockSize once it reaches nameTableEnd.
		for (int x = 0; x < 80; x += width) {
			this.rowPatternCodes[x] = this.vram[addr | pageBaseOffset];
			addr += width;
			while (addr >= nameTableEnd) {
				addr -= ramBlockSize;
			}
		}

		// Each pair is a column byte, whose low 7 bits mark where the attribute starts, followed
		// by an attribute byte. Pairs wrap to nameTableBase instead of by ramBlockSize.
		if (this.spriteCount > 0) {
			// attribute pairs follow the 80 character codes of the line
			for (int i = 0; i < this.spriteCount; i++) {
				ret = this.vram[addr | pageBaseOffset] & 0x7f;
				this.spritePending[ret] = true;
				if (++addr == nameTableEnd) {
					addr = nameTableBase;
				}
				this.spriteAttrs[i] = this.vram[addr | pageBaseOffset];
				if (++addr == nameTableEnd) {
					addr = nameTableBase;
				}
			}

			// A fill request lasts from the line after the one that set it until the end of the
			// frame; row 0 clears it.
			if (offset == 0) {
				this.pendingPattern = 0;
			}
			// Once a fill is requested, every cell of the row gets the fill code and this line's
			// attributes are discarded.
			if (this.pendingPattern > 0) {
				int spriteCode = this.pendingPattern;
				for (int x = 0; x < 80; x++) {
					this.tileCodes[offset + x] = spriteCode;
					this.spritePending[x] = false;
				}
			} else {
				int state = this.attributeState;
				int sp2 = 0;
				int off = 0;

				// Bit 0x100 in the carried state turns the code offset off; otherwise resetCounter
				// is merged in, and codes 128 and up get borderOffset added.
				if ((state & 0x100) == 0) {
					state |= this.resetCounter;
					off = this.borderOffset;
				}

				// Attributes are applied at each marked column, taken from spriteAttrs in column
				// order. Each stays in force to the end of the line and carries into the next line
				// through attributeState.
				if (this.screenMode == 2) {
					for (int x = 0; x < 80; x++) {
						if (this.spritePending[x]) {
							int sa;
							if (((sa = this.spriteAttrs[sp2++]) & 0x8) == 0) {
								// Bit 3 clear: the bits in 0x37000 are replaced from attribute
								// bits 0-2, 4 and 5, and colour and the other kept bits stay.
								state = (state & 0x780380) | ((sa & 0x37) << 12);
							} else if ((sa & 0x10) == 0) {
								// Bit 3 set: those bits stay and the colour comes from bits 5-7,
								// moved into bits 20-22. Example: 0xA8 gives 0xA0 << 15 =
								// 0x500000, so palette[5]. Bit 4 chooses between the border offset
								// and the 0x100 no-offset state.
								state = (state & 0x37000) | ((sa & 0xe0) << 15) | this.attributeBase
										| this.resetCounter;
								off = this.borderOffset;
							} else {
								state = (state & 0x37000) | ((sa & 0xe0) << 15) | this.attributeBase
										| 0x100;
								off = 0;
							}
							this.spritePending[x] = false;
						}

						// Codes below 128 never receive the offset; with off 0x180, code 0x85
						// becomes (state | 0x85) + 0x180.
						if (this.rowPatternCodes[x] < 128) {
							this.tileCodes[offset + x] = state | this.rowPatternCodes[x];
						} else {
							this.tileCodes[offset + x] = (state | this.rowPatternCodes[x]) + off;
						}
					}
				} else {
					// Other screen modes: colour is always 7. Attribute bit 7 set selects 0x100
					// with no offset; clear merges in resetCounter and borderOffset.
					for (int x = 0; x < 80; x++) {
						if (this.spritePending[x]) {
							int sa;
							if (((sa = this.spriteAttrs[sp2++]) & 0x80) == 0) {
								state = 0x700000 | ((sa & 0x37) << 12) | this.resetCounter;
								off = this.borderOffset;
							} else {
								state = 0x700100 | ((sa & 0x37) << 12);
								off = 0;
							}
							this.spritePending[x] = false;
						}

						if (this.rowPatternCodes[x] < 128) {
							this.tileCodes[offset + x] = state | this.rowPatternCodes[x];
						} else {
							this.tileCodes[offset + x] = (state | this.rowPatternCodes[x]) + off;
						}
					}
				}
				// Only the colour, bit 0x100 and the bits in 0x5000 carry over into the next line.
				this.attributeState = state & 0x705100;
			}

			// When the last pair's column byte has (ret & 0x70) == 0x60, for example 0x65, the
			// last attribute byte can skip data or request a fill.
			if ((ret & 0x70) == 0x60) {
				int sa;
				if (((sa = this.spriteAttrs[this.spriteCount - 1]) & 0x1) == 1) {
					// Skips (row + 1) * rowStride bytes; on row 2 with rowStride 120 that is 360,
					// then wrapped by ramBlockSize.
					addr += (offset / 80 + 1) * this.rowStride;
					while (addr >= nameTableEnd) {
						addr -= ramBlockSize;
					}
				}
				if ((sa & 0x2) == 2) {
					// Fill code for the following rows: 0x1000 in screenMode 2, otherwise 0x701000
					// with colour 7.
					this.pendingPattern = (this.screenMode == 2) ? 0x1000 : 0x701000;
				}
			}
		}else {
			// No attribute pairs: every cell gets colour 7 and resetCounter, and codes 128 and up
			// also get borderOffset.
			int state = 0x700000 | this.resetCounter;
			for (int x = 0; x < 80; x++) {
				if (this.rowPatternCodes[x] < 128) {
					this.tileCodes[offset + x] = state | this.rowPatternCodes[x];
				} else {
					this.tileCodes[offset + x] = (state | this.rowPatternCodes[x]) + this.borderOffset;
				}
			}
		}
		// Stored so the next call continues from the end of this line's data, any skip included.
		this.lineAddress = addr;
	}

	/**
	 * Rebuilds the palette tables after the inherited update, so the graphics layer and colorValue
	 * follow the new colours.
	 */
	protected void updateBackColor(int data) {
		super.updateBackColor(data);
		updatePaletteTable();
	}

	/**
	 * Splits palette into even entries 0, 2 and 4 for mode 0 and odd entries 1, 3 and 5 for mode
	 * 1; updatePalette then fills slot 3 with colorValue.
	 */
	protected void updatePaletteTable() {
		this.palettes[0][0] = this.palette[0];
		this.palettes[0][1] = this.palette[2];
		this.palettes[0][2] = this.palette[4];

		this.palettes[1][0] = this.palette[1];
		this.palettes[1][1] = this.palette[3];
		this.palettes[1][2] = this.palette[5];

		updatePalette();
	}

	/**
	 * Bit 0 sets displayFlag; the border offsets are recomputed at once, and the new flag is
	 * returned as 0 or 1.
	 */
	public final int setOptionFlags(int str) {
		this.displayFlag = ((str & 0x1) == 1);
		updateBorderOffset();
		return getOptionFlags();
	}

	/**
	 * Reports displayFlag as bit 0.
	 */
	public final int getOptionFlags() {
		return (this.displayFlag) ? 1 : 0;
	}
}
