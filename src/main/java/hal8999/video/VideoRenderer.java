/*
 * Emulates a display controller's mode registers, its CPU cycle stealing and its frame drawing, on
 * top of the Crtc base. Setters such as setDisplayFlags, setColorRegister, setScrollRegister,
 * setPaletteEntry, setAltMode and setBlinkPage update displayMode, renderMode, colorBits and the
 * palettes. Most of them end in updateRenderState, which derives planeMask, backColor and modeKey,
 * or in updateCycleBudget, which sets how many cycles each scan line takes from the CPU. The
 * emulator feeds advanceDot the elapsed cycles; it walks lineStarts, refills or charges
 * cycleCredit per line, and after the last visible line sets status 32, may signal the bus and,
 * every few passes, calls renderFrame. renderFrame picks a bank buffer, compares the current state
 * word with the one saved for that bank, and then redraws either the changed cells or the whole
 * 640x400 area, mixing text tile codes built by fetchLineTiles with pixels from the vram2 graphics
 * words.
 */
package hal8999.video;

import emu.pc88.ConfigLoader;
import hal8999.j80.peripheral.TapeDecoder;
import hal8999.util.ChoiceList;

/**
 * Keeps two tile-code copies per bank in fieldCache, chosen by bankParity, and a saved state word
 * per bank in bankStates. When a frame's state word matches the bank's saved one, only changed
 * cells are drawn; any other word redraws everything. Cell marks from markCellWritten and line
 * marks from writePattern tell the next frame what changed. Fields used here but not declared
 * here, such as pixelPos, cycleCredit, palette and screen, are inherited.
 */
public class VideoRenderer extends Crtc
{
    /**
     * Receives setBit(1) from advanceDot after the last visible line, and only while irqEnabled is
     * set.
     */
    protected TapeDecoder bus;
    /**
     * Bit 1 of the last setIrqEnable value. resetBuffers clears it, so after a reset no bus call
     * happens until the register is written again.
     */
    protected boolean irqEnabled;
    /**
     * Last setDisplayFlags value masked with 0x39. A write with the same masked bits returns at
     * once. Bit 5 is kept here so that a change in it gets past that check, but it never reaches
     * displayMode.
     */
    private int modeBits;
    /**
     * ORed into getStatusRegister's result: 0 when palMode is set, 2 otherwise. resetBuffers and
     * onLineEnd keep it in step with palMode.
     */
    private int statusBase;
    /**
     * Low four bits of the last changing setColorRegister value. In displayMode 2 and above, bits
     * 1 to 3 each hide one byte plane from planeMask. The bits also go into modeKey, so changing
     * them changes the state word and forces a full redraw.
     */
    protected int colorBits;
    /**
     * Masks setScrollRegister values. With 112 (0x70) only bits 4 to 6 pass, so the base computed
     * there is always 0. The constructor widens it to 119 (0x77) when config.isPc8801 is set,
     * letting bits 0 to 2 reach paletteBase.
     */
    private int registerMask = 112;
    /**
     * Graphics words, one int per 8-pixel group. The plane drawers test one byte per plane: masks
     * like 0x808080 cover bits 7, 15 and 23. The drawMono* and drawPlane2Line routines use one bit
     * per pixel, the low byte for the first 200 pixel lines and the high byte for lines after
     * that. resetBuffers(true) zeroes the first 16384 entries.
     */
    private int[] vram2;
    /**
     * Display mode number. Bit 0 copies palMode and bits 1 to 2 come from setDisplayFlags as 0, 2
     * or 4, so the value ranges 0 to 5. updateRenderState treats values below 2 and values of 2 or
     * more differently.
     */
    protected int displayMode;
    /**
     * True when bit 3 of the display flags is clear. renderFrame overlays text on graphics only
     * while it is false. The stall charges and the 8/2 wait costs of the consume methods also need
     * it false.
     */
    protected boolean displayEnabled2;
    /**
     * Set by setBlinkPage and cleared by clearBlink. Together with displayEnabled2 being false, it
     * turns on the per-line stall values in updateCycleBudget and the 8/2 costs in consumeCycle
     * and consumeCyclesAlt.
     */
    protected boolean blinkActive;
    /**
     * Bit 4 of the last changing setAltMode value. While it is set, updateCycleBudget2 makes
     * lineCycles and lineStalls 0, so no line stall is charged.
     */
    protected boolean altMode;
    /**
     * Set true only by updateRenderState, in displayMode 2 and above when hasPalette is true. It
     * blocks the first half of the graphics-only condition in renderFrame.
     */
    protected boolean useColorMask;
    /**
     * True when no plane is left to draw: colorMask is 0 below mode 2, or planeMask is 0 in the
     * palette case above it. renderFrame then skips the text overlay.
     */
    protected boolean blankLine;
    /**
     * False when bit 0 of the last changing setColorRegister value was 1. While it is false and
     * colorMask is nonzero, fetchLineTiles blanks every character code, and setRegisterFlags
     * cannot raise pendingFlag.
     */
    private boolean phaseLocked;
    /**
     * Page given to setBlinkPage. In displayMode 5, markCellWritten marks cells only for pages 0
     * and 1, and page 1 moves the address up by 16000.
     */
    protected int pageSelect;
    /**
     * ANDed into every vram2 word before the plane bits are tested. updateRenderState builds it
     * from colorMask and, in displayMode 2 and above with a palette, from colorBits.
     */
    protected int planeMask;
    /**
     * 254 or 255, ANDed with displayMode below 5 to form renderMode. At 254 bit 0, the palMode
     * bit, is dropped, so displayMode 1 and 3 draw as 0 and 2; mode 5 is never masked. It starts
     * from config.vaOutput and isDebugMode flips it.
     */
    private int phaseMask;
    /**
     * Drawing variant used by renderFrame's switches, 0 to 5. Added to patternWidth (8 or 16) it
     * selects cases 8 to 13 or 16 to 21.
     */
    private int renderMode;
    /**
     * Base for lineCycles: 243 when palMode is set, 178 otherwise. Only setTimingMode sets it.
     */
    protected int scanCycles;
    /**
     * Equal to scanCycles, or 0 while altMode is set. updateCycleBudget copies it into
     * cursorCycles when stalls are active.
     */
    protected int lineCycles;
    /**
     * Credit taken per line while stalls are active: lineCycles / 7 * 6 in integer division. E.g.
     * 243 gives 34 * 6 = 204, and 178 gives 25 * 6 = 150.
     */
    protected int lineStalls;
    /**
     * lineCycles while blinkActive is set and displayEnabled2 is clear, otherwise 0. At each line
     * boundary advanceDot adds it to pixelPos and to its return value, reporting that many extra
     * cycles.
     */
    protected int cursorCycles;
    /**
     * lineStalls under the same condition as cursorCycles, otherwise 0. It is subtracted from
     * cycleCredit at each visible line boundary.
     */
    protected int cursorStalls;
    /**
     * 1024 when bit 4 of the setAttributes value is set, else 0. Added to the pattern address in
     * writePattern, it moves the target line by 128 (1024 / 8).
     */
    private int lineOffset;
    /**
     * Low nibble of the last setAttributes value; updateBorderOffset turns it into resetCounter
     * and borderOffset.
     */
    private int attrBits;
    /**
     * Palette scheme for updatePaletteByMode. 0 uses colorTable through paletteIndex, 1 uses
     * grayPalette with no planes, and 2 to 4 use grayPalette with one byte plane each. Set from
     * config.ioChoice2 at construction and by onVBlank.
     */
    protected int planeLayout;
    /**
     * True for planeLayout 0 and 1. renderFrame's text path needs it together with displayEnabled,
     * and updateRenderState builds a per-plane planeMask only when it is true.
     */
    protected boolean hasPalette;
    /**
     * Bits of a vram2 word that may be shown. It is 0xFFFFFF for planeLayout 0, 0 for 1, and 0xFF
     * shifted by 8 * (planeLayout - 2) for 2 to 4, so layout 3 keeps 0xFF00.
     */
    protected int colorMask;
    /**
     * Eight 3-bit colorTable indices, one per graphics color. resetPaletteIndices sets entry i to
     * i, and setPaletteEntry changes single entries.
     */
    protected int[] paletteIndex;
    /**
     * Bits 4 to 6 of the last masked scroll register value, 0 to 7. In displayMode 2 and above
     * with planeLayout 0, it picks the palette entry used as backColor and fills bits 14 to 16 of
     * controlWord.
     */
    protected int bankIndex;
    /**
     * Nine entries. The first eight hold colorTable[paletteIndex[i]], and the array serves as
     * activePalette in planeLayout 0.
     */
    protected int[] palette2;
    /**
     * Lookup for the 3-bit plane index in drawPaletteLine, drawBlankLine and the drawTextCell*
     * routines: palette2 for planeLayout 0, grayPalette for the others.
     */
    protected int[] activePalette;
    /**
     * Color source for bits 20 and up of a tile code in the two-color cases, and for the
     * foreground (entry 7) in the mono and flush drawers: colorTable for planeLayout 0,
     * grayPalette for the others.
     */
    protected int[] altPalette2;
    /**
     * Nine entries. updateBackColor(0) sets entry 0 to colorTable[0], entries 1 to 7 to
     * colorTable[7] and entry 8 to colorTable[8], so any nonzero plane index shows the entry-7
     * color.
     */
    protected int[] grayPalette;
    /**
     * colorBits-derived bits shifted to bit 20 and up, plus displayMode at bits 17 to 19.
     * renderFrame ORs it into the state word it compares with bankStates, so changing either
     * forces a full redraw.
     */
    protected int modeKey;
    /**
     * Set by markCellWritten whenever it marks a cell. renderFrame clears it after drawing, and
     * the graphics-only flush runs only while it or redrawFlag is set.
     */
    protected boolean dirty;
    /**
     * Visible line index at which advanceDot next refills cycleCredit. It is reset to 0 after the
     * last visible line and moves on by lineStep each time it is reached.
     */
    protected int rowCursor;
    /**
     * Part of the current line's stall still to be charged. advanceDot sets it to lineCycles -
     * cursorCycles at each line boundary and counts it down by the elapsed cycles.
     */
    protected int stealRemainder;

    /**
     * Five labels for a mode chooser, with the first one selected.
     */
    public static final ChoiceList defaultModeList() {
        return new ChoiceList(new String[]{"Color / BW : M (T+0+1+2)", "BW : TEXT", "BW : GVRAM 0",
                "BW : GVRAM 1", "BW : GVRAM 2"}, 0);
    }

    /**
     * Builds a renderer that is ready to run. setTimingMode must come before reset because
     * resetBuffers reads palMode and updateCycleBudget2 reads scanCycles. planeLayout must also be
     * set first, since reset's updatePaletteByMode switches on it.
     */
    public VideoRenderer(ConfigLoader config, int timingFlags, TapeDecoder bus, int[] vram, int[] vram2) {
        this(config, bus, vram, vram2);
        if(config.isPc8801) {
            this.registerMask = 119;
        }

        this.setTimingMode(timingFlags);
        this.planeLayout = config.ioChoice2.selectedValue;
        this.loadConfigFile(0, config.crtFiles[0]);
        // false keeps the contents of the vram2 array the caller passed in.
        this.reset(false);
    }

    /**
     * Shared setup: the Crtc part gets the config, the text memory and 256, and the bus and vram2
     * arrays are kept as given. phaseMask starts at 254 when config.vaOutput is set. paletteIndex
     * has 8 entries, while palette2 and grayPalette have 9.
     */
    protected VideoRenderer(ConfigLoader config, TapeDecoder bus, int[] vram, int[] vram2) {
        super(config, vram, 256);
        this.bus = bus;
        this.vram2 = vram2;
        this.phaseMask = config.vaOutput?254:255;
        this.paletteIndex = new int[8];
        this.palette2 = new int[9];
        this.grayPalette = new int[9];
    }

    /**
     * Copies config.pcgEnabled into displayFlag. resetCounter and borderOffset follow only at the
     * next updateBorderOffset call, e.g. from setAttributes, resetSignals or setOptionFlags.
     */
    protected final void applyFlags(ConfigLoader config) {
        this.displayFlag = config.pcgEnabled;
    }

    /**
     * Full reset in order: registers and buffers, the onDisplayChange hook, the palettes
     * (updatePaletteByMode also runs updateRenderState), the line budget and the row stride. It
     * ends with markDirty(Integer.MIN_VALUE), the same call made after palette and layout changes.
     */
    public void reset(boolean clearVram) {
        this.resetBuffers(clearVram);
        this.onDisplayChange();
        this.updatePaletteByMode();
        this.updateCycleBudget();
        this.updateRowStride();
        this.markDirty(Integer.MIN_VALUE);
    }

    /**
     * Returns the mode registers to their start values; with clearVram true it also zeroes 16384
     * vram2 entries. displayMode keeps only the palMode bit, and displayEnabled2 starts true, so
     * there is no text overlay and no stall until the flags are written.
     */
    protected final void resetBuffers(boolean clearVram) {
        this.resetRegisters();
        this.irqEnabled = false;
        if(clearVram) {
            for(int index = 0; index < 16384; ++index) {
                this.vram2[index] = 0;
            }
        }

        this.modeBits = 0;
        // With palMode true this is 1. phaseMask 254 then gives renderMode 0, and 255 gives 1.
        this.displayMode = 0 | (this.palMode?1:0);
        this.displayEnabled2 = true;
        this.altMode = false;
        this.blinkActive = false;
        this.bankIndex = 0;
        this.renderMode = this.displayMode & this.phaseMask;
        this.statusBase = this.palMode?0:2;
        this.useColorMask = false;
        this.blankLine = false;
        this.phaseLocked = true;
        this.colorBits = 0;
        this.pageSelect = 0;
        this.resetPaletteIndices();
        // isEnabled returns true in this class, so the line budget is recomputed here unless a
        // subclass overrides it.
        if(this.isEnabled()) {
            this.updateCycleBudget2();
        }

    }

    /**
     * Clears the attribute-derived state. With attrBits at 0, updateBorderOffset sets both
     * resetCounter and borderOffset to 0.
     */
    protected final void resetSignals() {
        this.lineOffset = 0;
        this.attrBits = 0;
        this.updateBorderOffset();
    }

    /**
     * Bits 0 to 1 become sizeFlag, the high part of the pattern address. When bit 4 is set,
     * writePattern stores writeByte at once. sizeFlag is set first because writePattern reads it.
     */
    public final void writeControl(int value) {
        this.sizeFlag = value & 3;
        if((value & 0x10) == 16) {
            this.writePattern(value);
        }

    }

    /**
     * Bit 4 adds 1024 to later pattern addresses, and the low nibble sets attrBits. The border
     * offsets are recomputed at once, so the next fetchLineTiles call uses them.
     */
    public final void setAttributes(int value) {
        this.lineOffset = (value & 0x10) == 16?1024:0;
        this.attrBits = value & 0xf;
        this.updateBorderOffset();
    }

    /**
     * Only bits 0, 3, 4 and 5 count. The mode is 0 when bit 4 is set; otherwise it is 4 with bit 0
     * clear and 2 with bit 0 set, plus the palMode bit. E.g. with palMode false, 0x01 gives 2,
     * 0x00 gives 4, and 0x18 gives 0 with displayEnabled2 false.
     */
    public final void setDisplayFlags(int value) {
        int bits;
        if((bits = value & 0x39) == this.modeBits) {
            return;
        }
        this.modeBits = bits;
        int oldMode = this.displayMode;
        this.displayMode = ((bits & 0x10) == 0?((bits & 1) == 0?4:2):0) | (this.palMode?1:0);
        // Same mode means only bit 3 or bit 5 changed. Only the display switch is updated, and the
        // cycle budget only if that switch flipped; the render state stays as it is.
        if(this.displayMode == oldMode) {
            boolean oldEnabled = this.displayEnabled2;
            this.displayEnabled2 = (bits & 8) == 0;
            if(this.displayEnabled2 ^ oldEnabled) {
                this.updateCycleBudget();
            }
            return;
        }
        // displayMode here is at most 5, and only 5 escapes phaseMask. With phaseMask 254 the
        // values 1 and 3 become 0 and 2.
        this.renderMode = this.displayMode < 5?this.displayMode & this.phaseMask:this.displayMode;
        this.displayEnabled2 = (bits & 8) == 0;
        // displayEnabled2 is set before the render state is rebuilt and the budget recomputed.
        // modeKey therefore holds the new mode when the next frame compares bank states.
        this.updateRenderState();
        this.onDisplayChange();
        this.updateCycleBudget();
    }

    /**
     * Bit 4 turns altMode on. updateCycleBudget2 runs before updateCycleBudget because the latter
     * copies lineCycles and lineStalls into the cursor values; in the reverse order the old budget
     * would stay until the next call.
     */
    public final void setAltMode(int value) {
        boolean enabled = (value & 0x10) == 16;
        if(this.altMode != enabled) {
            this.altMode = enabled;
            this.updateCycleBudget2();
            this.updateCycleBudget();
        }
    }

    /**
     * The value is masked with registerMask first. Bits 0 to 2 become paletteBase, and a change
     * sets needsRefresh only outside palMode. Bits 4 to 6 become bankIndex, which matters only for
     * displayMode 2 and above, hence the conditional updateRenderState.
     */
    public final void setScrollRegister(int value) {
        int bits = value & this.registerMask;
        int base = bits & 7;
        if(base != this.paletteBase) {
            this.paletteBase = base;
            if(!this.palMode) {
                this.needsRefresh = true;
            }
        }

        // bits >>> 4 is 0 to 7 with either mask, because bit 3 never passes.
        this.bankIndex = bits >>> 4;
        if(this.displayMode >= 2) {
            this.updateRenderState();
        }

    }

    /**
     * Only a change in the low nibble does anything. The render state is rebuilt from the new
     * colorBits, then phaseLocked takes bit 0 inverted. setRegisterFlags runs last because it
     * reads phaseLocked; it keeps bits 1 and 2 of registerFlags and recomputes bit 0.
     */
    public final void setColorRegister(int value) {
        int bits = value & 0xf;
        if(bits != this.colorBits) {
            this.colorBits = bits;
            this.updateRenderState();
            this.phaseLocked = (value & 1) == 0;
            this.setRegisterFlags(this.registerFlags & 6);
        }
    }

    /**
     * index must be 0 to 7, since paletteIndex has 8 entries, and only the low 3 bits of value
     * count. Only that palette2 entry is refreshed. markDirty(Integer.MIN_VALUE) follows because
     * activePalette may be palette2.
     */
    public void setPaletteEntry(int index, int value) {
        int color = value & 7;
        if(color != this.paletteIndex[index]) {
            this.paletteIndex[index] = color;
            this.palette2[index] = this.colorTable[color];
            this.updateRenderState();
            this.markDirty(Integer.MIN_VALUE);
        }
    }

    /**
     * Records the page for markCellWritten. The first call after clearBlink also turns blinkActive
     * on and recomputes the stall budget; later calls only change the page.
     */
    public void setBlinkPage(int page) {
        this.pageSelect = page;
        if(!this.blinkActive) {
            this.blinkActive = true;
            this.updateCycleBudget();
        }

    }

    /**
     * Turns blinkActive off and drops the stall values to 0 through updateCycleBudget; pageSelect
     * keeps its last value.
     */
    public final void clearBlink() {
        if(this.blinkActive) {
            this.blinkActive = false;
            this.updateCycleBudget();
        }

    }

    /**
     * Bit 1 enables the bus signal after the last visible line; the other bits are ignored.
     */
    public final void setIrqEnable(int value) {
        this.irqEnabled = (value & 2) == 2;
    }

    /**
     * statusRegister is 32 from the end of the visible lines until advanceDot reaches the first
     * refill line, where it becomes 0. statusBase adds 2 outside palMode.
     */
    public final int getStatusRegister() {
        return this.statusRegister | this.statusBase;
    }

    /**
     * Hook with no body here; reset, setDisplayFlags and onLineEnd call it after mode changes.
     */
    protected void onDisplayChange() {
    }

    /**
     * cyclesPerLine is the credit refilled at each refill line. It is rowStride * 6 while
     * displayEnabled is set, e.g. 480 for a rowStride of 80, and 0 otherwise. The cursor values
     * copy lineCycles and lineStalls only while blinkActive is set and displayEnabled2 is clear.
     */
    protected void updateCycleBudget() {
        this.cyclesPerLine = this.displayEnabled?this.rowStride * 6:0;
        if(!this.blinkActive || this.displayEnabled2) {
            this.cursorStalls = this.cursorCycles = 0;
        } else {
            this.cursorCycles = this.lineCycles;
            this.cursorStalls = this.lineStalls;
        }

    }

    /**
     * While displayFlag is set, attrBits bit 1 gives resetCounter 0x200, plus 0x80 from bit 0. Bit
     * 3 gives borderOffset 384, plus 128 from bit 2, and 512 is subtracted when bit 1 is set. E.g.
     * 0xA gives 0x200 and 384 - 512 = -128, and 0xF gives 0x280 and 0. fetchLineTiles reads them
     * as codeBits and codeOffset.
     */
    protected final void updateBorderOffset() {
        if(this.displayFlag) {
            this.resetCounter = (this.attrBits & 2) == 0?0:0x200 | (this.attrBits & 1) << 7;
            this.borderOffset = ((this.attrBits & 8) == 0?0:384 + ((this.attrBits & 4) << 5)) - ((this.attrBits & 2) << 8);
        } else {
            this.resetCounter = this.borderOffset = 0;
        }

    }

    protected final void writePattern(int value) {
        int address = (this.sizeFlag << 8) + this.addressLow + this.lineOffset;
        int line = address >>> 3 | 0x200;
        this.setPatternByte(this.writeByte, line, address & 7);

        // Every bank gets the line marked and its dirtyMin..dirtyMax range widened. line is never
        // below 512, which is why renderFrame clears marks only when dirtyMax passes 511.
        for(int bank = 0; bank < this.bankCount; ++bank) {
            this.dirtyRows[bank][line] = true;
            if(line > this.dirtyMax[bank]) {
                this.dirtyMax[bank] = line;
            }

            if(line < this.dirtyMin[bank]) {
                this.dirtyMin[bank] = line;
            }
        }

    }

    /**
     * pendingFlag is raised only when latchedFlag is set and phaseLocked is true. It becomes bit 0
     * of registerFlags, whose low two bits pick the fieldPatterns row that renderFrame reads as
     * cursorBlink.
     */
    protected final void setRegisterFlags(int flags) {
        this.pendingFlag = this.latchedFlag && this.phaseLocked;
        this.registerFlags = flags | (this.pendingFlag?1:0);
        this.fieldFlags = this.fieldPatterns[this.registerFlags & 3];
    }

    /**
     * Derives blankLine, planeMask, backColor, the bank bits of controlWord and modeKey from
     * displayMode, colorBits, colorMask, hasPalette and bankIndex. It is called after any of these
     * change.
     */
    protected void updateRenderState() {
        int bits;
        if(this.displayMode < 2) {
            // Below mode 2 only colorBits bit 0 survives and bits 1 to 3 are forced on. modeKey
            // therefore ignores the plane bits there, and every plane in colorMask is drawn.
            bits = this.colorBits & 1 | 0xe;
            this.useColorMask = false;
            this.blankLine = this.colorMask == 0;
            this.planeMask = this.colorMask;
            this.backColor = this.palette[0];
            // Clearing bits 14 to 16 removes any bank number that a higher mode put into
            // controlWord.
            this.controlWord &= ~0x1c000;
        } else {
            bits = this.colorBits;
            if(this.hasPalette) {
                this.useColorMask = true;
                // Each of colorBits bits 3, 2 and 1 hides one byte plane when set. E.g. colorBits
                // 0x6 keeps only 0xFF0000, and with planeLayout 1, whose colorMask is 0, the
                // result is 0 and blankLine is set.
                this.planeMask = (((bits & 8) == 0?16711680:0) | ((bits & 4) == 0?65280:0) | ((bits & 2) == 0?255:0)) & this.colorMask;
                this.blankLine = this.planeMask == 0;
            } else {
                this.useColorMask = false;
                this.blankLine = false;
                this.planeMask = this.colorMask;
            }

            // With planeLayout 0 the background is the palette entry chosen by bankIndex, and the
            // bank number goes into bits 14 to 16 of controlWord. Other layouts use entry 0 and
            // leave controlWord alone.
            if(this.planeLayout == 0) {
                int bank = this.bankIndex;
                this.backColor = this.palette[bank];
                this.controlWord = this.controlWord & ~0x1c000 | bank << 14;
            } else {
                this.backColor = this.palette[0];
            }
        }

        // E.g. displayMode 4 with colorBits 0 gives 4 << 17 = 0x80000, and displayMode 0 with
        // colorBits 0 gives 0xE << 20 = 0xE00000.
        this.modeKey = bits << 20 | this.displayMode << 17;
    }

    /**
     * Extra wait for a caller-supplied cost. While stalls are active and statusRegister is 0, it
     * returns 8 when at least 6 credit is left, spending 6, and 2 otherwise. Outside that case it
     * returns cycles + 6 while credit lasts and cycles after that; e.g. cycles 4 with credit 10
     * returns 10 and leaves credit 4.
     */
    public int consumeCyclesAlt(int cycles) {
        if(this.blinkActive && !this.displayEnabled2 && this.statusRegister == 0) {
            if(this.cycleCredit >= 6) {
                this.cycleCredit -= 6;
                return 8;
            } else {
                return 2;
            }
        } else if(this.cycleCredit >= 6) {
            this.cycleCredit -= 6;
            return cycles + 6;
        } else {
            return cycles;
        }
    }

    /**
     * Same choice as consumeCyclesAlt with a base of 0. It returns 8 or 2 while stalls are active
     * in the visible lines, and otherwise 6 while credit lasts and then 0. Each 8 or 6 returned
     * spends 6 credit.
     */
    public final int consumeCycle() {
        if(this.blinkActive && !this.displayEnabled2 && this.statusRegister == 0) {
            if(this.cycleCredit >= 6) {
                this.cycleCredit -= 6;
                return 8;
            } else {
                return 2;
            }
        } else if(this.cycleCredit >= 6) {
            this.cycleCredit -= 6;
            return 6;
        } else {
            return 0;
        }
    }

    /**
     * Marks the cell behind a vram2 write for redraw and returns a wait cost. Addresses of 16000
     * and above mark nothing. Below mode 5 the cell is address / rowBytes rows of 80 plus address
     * % 80; e.g. address 170 with rowBytes 80 gives cell 170. With 16-pixel patterns the cell is
     * rounded down to an even number.
     */
    public final int markCellWritten(int address) {
        if(address < 16000) {
            if(this.displayMode < 5) {
                int cell = address / this.rowBytes * 80 + address % 80;
                if(this.patternWidth == 16) {
                    cell &= 0xfffe;
                }

                for(int bank = 0; bank < this.bankCount; ++bank) {
                    // Bit 11 (0x800) is the mark the flush* routines look for. It goes into the
                    // tile-code copy each bank last drew, and dirty tells renderFrame that a flush
                    // is due.
                    this.fieldCache[bank][this.bankParity[bank]][cell] |= 0x800;
                }

                this.dirty = true;
            } else if(this.pageSelect < 2) {
                if(this.pageSelect == 1) {
                    address += 16000;
                }

                int cell = address / this.rowBytesDouble * 80 + address % 80;
                if(this.patternWidth == 16) {
                    cell &= 0xfffe;
                }

                for(int bank = 0; bank < this.bankCount; ++bank) {
                    this.fieldCache[bank][this.bankParity[bank]][cell] |= 0x800;
                }

                this.dirty = true;
            }
        }

        // Unlike consumeCycle this does not need blinkActive. With displayEnabled2 clear in the
        // visible lines it returns 8 or 2, otherwise 6 or 0, spending 6 credit on 8 and on 6.
        if(!this.displayEnabled2 && this.statusRegister == 0) {
            if(this.cycleCredit >= 6) {
                this.cycleCredit -= 6;
                return 8;
            } else {
                return 2;
            }
        } else if(this.cycleCredit >= 6) {
            this.cycleCredit -= 6;
            return 6;
        } else {
            return 0;
        }
    }

    // Advances the beam; at the end of the visible area raises VBlank and renders a frame.
    public int advanceDot(int cycles) {
        if((this.pixelPos += cycles) < this.pixelLimit) {
            // A new line leaves stealRemainder at lineCycles - cursorCycles, which is 0 while the
            // stall values match. A positive value with cursorCycles above 0 means stalls turned
            // on after the line started, so the rest of the line is charged at once. E.g. 70 left
            // removes 70 / 7 * 6 = 60 credit and returns cycles + 70.
            if((this.stealRemainder -= cycles) > 0 && this.cursorCycles > 0) {
                int remainder = this.stealRemainder;
                this.cycleCredit -= remainder / 7 * 6;
                this.pixelPos += remainder;
                this.stealRemainder = 0;
                return cycles + remainder;
            }

            return cycles;
        }
        // A line boundary was crossed. At a refill line (nextLine equal to rowCursor),
        // statusRegister returns to 0, credit is refilled to cyclesPerLine minus this line's
        // stall, and rowCursor moves on by lineStep. Other lines only lose the stall.
        if(this.nextLine < this.visibleLimit) {
            if(this.nextLine == this.rowCursor) {
                this.statusRegister = 0;
                this.cycleCredit = this.cyclesPerLine - this.cursorStalls;
                this.rowCursor += this.lineStep;
                // nextLine is incremented before the lookup, so lineStarts needs at least
                // visibleLimit + 1 entries.
                this.pixelLimit = this.lineStarts[++this.nextLine];
                this.pixelPos += this.cursorCycles;
                // The stall is added to both position and return value, and the remainder restarts
                // for the new line.
                this.stealRemainder = this.lineCycles - this.cursorCycles;
                return cycles + this.cursorCycles;
            }
            this.cycleCredit -= this.cursorStalls;
            this.pixelLimit = this.lineStarts[++this.nextLine];
            this.pixelPos += this.cursorCycles;
            this.stealRemainder = this.lineCycles - this.cursorCycles;
            return cycles + this.cursorCycles;
        }
        this.statusRegister = 32;
        if(this.irqEnabled) {
            this.bus.setBit(1);
        }

        this.rowCursor = 0;
        this.pixelLimit = 0;
        this.nextLine = 0;
        this.pixelPos -= this.lineEnd;
        // lineCounter counts passes through this point. Every vTotalLines passes, frameIndex steps
        // through 0 to 3; it selects the blink flags renderFrame reads.
        if(++this.lineCounter >= this.vTotalLines) {
            this.frameIndex = this.frameIndex + 1 & 3;
            this.lineCounter = 0;
        }

        // stepCounter adds stepIncrement, and renderFrame runs once it reaches 6, after which it
        // restarts at 0 and any excess is dropped. stepIncrement 6 draws on every pass, 3 or 4 on
        // every second, and 2 on every third.
        if((this.stepCounter += this.stepIncrement) < 6) {
            return cycles;
        }
        this.renderFrame();
        this.stepCounter = 0;
        return cycles;
    }

    /**
     * Draws one frame into a bank buffer by one of three paths: text over graphics when
     * displayEnabled and hasPalette are set, graphics only when planes are shown, or a flat fill.
     * The first two compare a state word with the one saved for the bank to choose between drawing
     * changed cells and drawing everything, then save the new word.
     */
    protected final void renderFrame() {
        if(this.displayEnabled && this.hasPalette) {
            // A failed prepareSurface sets redrawFlag; a flag already set stays set.
            // setUpdateRegion later receives the flag.
            this.redrawFlag = !this.prepareSurface() || this.redrawFlag;
            // The bank comes from the current text address, and its buffer becomes pixelLine, the
            // array every draw routine writes into.
            int bank = this.findBank(this.lineAddress | this.pageBaseOffset);
            this.pixelLine = this.bankBuffers[bank];
            this.screen.setTargetFrame(bank);
            // Tile codes for this frame go into the other copy of the bank's fieldCache. The copy
            // index is stored back in bankParity only at the end, so markCellWritten keeps marking
            // the copy that was last drawn.
            int parity = this.bankParity[bank] ^ 1;
            this.tileCodes = this.fieldCache[bank][parity];
            int state;
            // Text is overlaid only while displayEnabled2 is clear and some plane is visible.
            // Otherwise the page routines further down draw the text.
            if(!this.displayEnabled2 && !this.blankLine) {
                // A matching state word means controlWord and modeKey equal what this bank last
                // showed, so only changed cells are drawn.
                if((state = this.controlWord | this.modeKey) == this.bankStates[bank]) {
                    // same mode as the last frame of this bank: redraw changed cells only
                    this.loadBankState(bank);
                    // redrawFlag is also forced when lastDrawn is set or the bank differs from the
                    // one drawn last time.
                    this.redrawFlag = this.redrawFlag || this.lastDrawn || bank != this.lastRenderBank;
                    // renderMode 0 to 5 plus patternWidth 8 or 16 gives cases 8 to 13 and 16 to
                    // 21. Mode 0 paints both lines of each pair from the palette, mode 1 leaves
                    // every second line in backColor, modes 2 and 4 share renderDirect, mode 3
                    // uses flat cells, and mode 5 uses mono cells.
                    switch(this.renderMode + this.patternWidth) {
                    case 8: {
                        // invertMask is 0x4000 unless altPalette is set. A cell is drawn inverted
                        // when its bit 14 equals invertMask, XOR the blinking cursor being on it,
                        // so altPalette flips which bit value inverts.
                        int invertMask = this.altPalette?0:16384;
                        // blink and cursorBlink come from the flag tables at frameIndex, so
                        // blinking follows the 0 to 3 cycle that advanceDot advances.
                        boolean blink = this.frameFlags[this.frameIndex];
                        boolean cursorBlink = this.fieldFlags[this.frameIndex];
                        this.screen.setUpdateRegion(8, this.pixelRowHeight, this.redrawFlag);
                        int pixelOffset = 0;
                        int rowPixels = this.pixelRowHeight * 640;
                        int vramOffset = 0;
                        // drawTextCell reads one vram2 entry per two pixel lines and steps 80
                        // entries at a time, so a row of h lines uses 40 * h entries; h = 16 gives
                        // 640.
                        int vramRowStep = this.pixelRowHeight * 40;
                        int tile = 0;
                        int row = 0;
                        int y = 0;
                        while(row < this.visibleRows) {
                            // fetchLineTiles runs for every row, unchanged or not, because it
                            // advances lineAddress and the attribute state that the next row
                            // starts from.
                            this.fetchLineTiles(tile, 1);
                            // maskRow picks the row named by prevMask when maskChanged is set, and
                            // pairs it with column prevCtl. ctlRow picks the cursor row when
                            // ctlChanged is set, paired with cursorCol. Both cells are repainted.
                            boolean maskRow = this.maskChanged && row == this.prevMask;
                            boolean ctlRow = this.ctlChanged && row == this.cursorRow;
                            boolean cursorRowHit = cursorBlink && row == this.cursorRow;
                            for(int col = 0; col < 80; col++) {
                                int code;
                                // A cell is redrawn when its code differs from prevTileCodes, when
                                // it is one of those two cursor cells, when frameChanged is set
                                // and the code has bit 13, or when a line of its pattern (the low
                                // 10 bits) was rewritten.
                                if((code = this.tileCodes[tile]) != this.prevTileCodes[tile] || ctlRow && col == this.cursorCol
                                        || maskRow && col == this.prevCtl || this.frameChanged && (code & 0x2000) == 8192
                                        || this.dirtyLine[code & 0x3ff]) {
                                    int x = col << 3;
                                    // Graphics go down first and the glyph row is drawn over them;
                                    // in the reverse order the graphics would cover the text.
                                    this.drawTextCell(pixelOffset + x, rowPixels, vramOffset + col);
                                    if(((code & 0x4000) == invertMask) ^ (cursorRowHit && col == this.cursorCol)) {
                                        // Bits 20 and up of the code pick the text color from
                                        // palette.
                                        this.drawTileRowInverted(pixelOffset + x, rowPixels, code, this.palette[code >>> 20], blink);
                                    } else {
                                        this.drawTileRow(pixelOffset + x, rowPixels, code, this.palette[code >>> 20], blink);
                                    }
                                    // Each repainted cell is reported at its pixel position before
                                    // repaintDirty runs for the frame.
                                    this.screen.updatePixels(x, y);
                                }
                                tile++;
                            }
                            pixelOffset += rowPixels;
                            vramOffset += vramRowStep;
                            row++;
                            y += this.pixelRowHeight;
                        }
                        this.screen.repaintDirty();
                        break;
                    }
                    case 9: {
                        int invertMask = this.altPalette?0:16384;
                        boolean blink = this.frameFlags[this.frameIndex];
                        boolean cursorBlink = this.fieldFlags[this.frameIndex];
                        this.screen.setUpdateRegion(8, this.pixelRowHeight, this.redrawFlag);
                        int pixelOffset = 0;
                        int rowPixels = this.pixelRowHeight * 640;
                        int vramOffset = 0;
                        int vramRowStep = this.pixelRowHeight * 40;
                        int tile = 0;
                        int row = 0;
                        int y = 0;
                        while(row < this.visibleRows) {
                            this.fetchLineTiles(tile, 1);
                            boolean maskRow = this.maskChanged && row == this.prevMask;
                            boolean ctlRow = this.ctlChanged && row == this.cursorRow;
                            boolean cursorRowHit = cursorBlink && row == this.cursorRow;
                            for(int col = 0; col < 80; col++) {
                                int code;
                                if((code = this.tileCodes[tile]) != this.prevTileCodes[tile] || ctlRow && col == this.cursorCol
                                        || maskRow && col == this.prevCtl || this.frameChanged && (code & 0x2000) == 8192
                                        || this.dirtyLine[code & 0x3ff]) {
                                    int x = col << 3;
                                    // Same as case 8, except that drawTextCellAlt leaves the
                                    // second line of each pair in backColor.
                                    this.drawTextCellAlt(pixelOffset + x, rowPixels, vramOffset + col);
                                    if(((code & 0x4000) == invertMask) ^ (cursorRowHit && col == this.cursorCol)) {
                                        this.drawTileRowInverted(pixelOffset + x, rowPixels, code, this.palette[code >>> 20], blink);
                                    } else {
                                        this.drawTileRow(pixelOffset + x, rowPixels, code, this.palette[code >>> 20], blink);
                                    }
                                    this.screen.updatePixels(x, y);
                                }
                                tile++;
                            }
                            pixelOffset += rowPixels;
                            vramOffset += vramRowStep;
                            row++;
                            y += this.pixelRowHeight;
                        }
                        this.screen.repaintDirty();
                        break;
                    }
                    case 10:
                        this.renderDirect();
                        break;
                    case 11: {
                        int invertMask = this.altPalette?0:16384;
                        boolean blink = this.frameFlags[this.frameIndex];
                        boolean cursorBlink = this.fieldFlags[this.frameIndex];
                        this.screen.setUpdateRegion(8, this.pixelRowHeight, this.redrawFlag);
                        int pixelOffset = 0;
                        int rowPixels = this.pixelRowHeight * 640;
                        int vramOffset = 0;
                        int vramRowStep = this.pixelRowHeight * 40;
                        int tile = 0;
                        int row = 0;
                        int y = 0;
                        while(row < this.visibleRows) {
                            this.fetchLineTiles(tile, 1);
                            boolean maskRow = this.maskChanged && row == this.prevMask;
                            boolean ctlRow = this.ctlChanged && row == this.cursorRow;
                            boolean cursorRowHit = cursorBlink && row == this.cursorRow;
                            for(int col = 0; col < 80; col++) {
                                int code;
                                if((code = this.tileCodes[tile]) != this.prevTileCodes[tile] || ctlRow && col == this.cursorCol
                                        || maskRow && col == this.prevCtl || this.frameChanged && (code & 0x2000) == 8192
                                        || this.dirtyLine[code & 0x3ff]) {
                                    int x = col << 3;
                                    int background;
                                    int foreground;
                                    // Here the two colors swap instead of the glyph being
                                    // inverted. Normally the foreground is altPalette2 at bits 20
                                    // and up and the background is backColor; inverted cells
                                    // reverse them.
                                    if(((code & 0x4000) == invertMask) ^ (cursorRowHit && col == this.cursorCol)) {
                                        background = this.altPalette2[code >>> 20];
                                        foreground = this.backColor;
                                    } else {
                                        background = this.backColor;
                                        foreground = this.altPalette2[code >>> 20];
                                    }
                                    // drawFlatCell paints the plane pixels in these two colors on
                                    // the first line of each pair and background on the second.
                                    // The glyph row then uses the same foreground.
                                    this.drawFlatCell(pixelOffset + x, rowPixels, vramOffset + col, background, foreground);
                                    this.drawTileRow(pixelOffset + x, rowPixels, code, foreground, blink);
                                    this.screen.updatePixels(x, y);
                                }
                                tile++;
                            }
                            pixelOffset += rowPixels;
                            vramOffset += vramRowStep;
                            row++;
                            y += this.pixelRowHeight;
                        }
                        this.screen.repaintDirty();
                        break;
                    }
                    case 12:
                        this.renderDirect();
                        break;
                    case 13: {
                        int invertMask = this.altPalette?0:16384;
                        boolean blink = this.frameFlags[this.frameIndex];
                        boolean cursorBlink = this.fieldFlags[this.frameIndex];
                        this.screen.setUpdateRegion(8, this.pixelRowHeight, this.redrawFlag);
                        int pixelOffset = 0;
                        int rowPixels = this.pixelRowHeight * 640;
                        int vramOffset = 0;
                        // drawMonoCell reads one entry per pixel line, so a row of h lines uses 80
                        // * h entries.
                        int vramRowStep = this.pixelRowHeight * 80;
                        int tile = 0;
                        // Rows past 400 pixel lines are not drawn. E.g. 25 rows of 20 lines (500)
                        // stop after 400 / 20 = 20 rows, and fetchLineTiles still runs for the
                        // rest to keep the address moving.
                        int drawnRows = this.visibleRows * this.pixelRowHeight > 400?400 / this.pixelRowHeight:this.visibleRows;
                        int row = 0;
                        int y = 0;
                        while(row < this.visibleRows) {
                            this.fetchLineTiles(tile, 1);
                            if(row < drawnRows) {
                                boolean maskRow = this.maskChanged && row == this.prevMask;
                                boolean ctlRow = this.ctlChanged && row == this.cursorRow;
                                boolean cursorRowHit = cursorBlink && row == this.cursorRow;
                                for(int col = 0; col < 80; col++) {
                                    int code;
                                    if((code = this.tileCodes[tile]) != this.prevTileCodes[tile] || ctlRow && col == this.cursorCol
                                            || maskRow && col == this.prevCtl || this.frameChanged && (code & 0x2000) == 8192
                                            || this.dirtyLine[code & 0x3ff]) {
                                        int x = col << 3;
                                        int background;
                                        int foreground;
                                        if(((code & 0x4000) == invertMask) ^ (cursorRowHit && col == this.cursorCol)) {
                                            background = this.altPalette2[code >>> 20];
                                            foreground = this.backColor;
                                        } else {
                                            background = this.backColor;
                                            foreground = this.altPalette2[code >>> 20];
                                        }
                                        this.drawMonoCell(pixelOffset + x, rowPixels, vramOffset + col, background, foreground);
                                        this.drawTileRow(pixelOffset + x, rowPixels, code, foreground, blink);
                                        this.screen.updatePixels(x, y);
                                    }
                                    tile++;
                                }
                                pixelOffset += rowPixels;
                                vramOffset += vramRowStep;
                            }
                            row++;
                            y += this.pixelRowHeight;
                        }
                        this.screen.repaintDirty();
                        break;
                    }
                    case 16: {
                        int invertMask = this.altPalette?0:16384;
                        boolean blink = this.frameFlags[this.frameIndex];
                        boolean cursorBlink = this.fieldFlags[this.frameIndex];
                        // 16-pixel patterns: tiles and columns step by 2 and fetchLineTiles reads
                        // every second character, so a row holds 40 cells.
                        this.screen.setUpdateRegion(16, this.pixelRowHeight, this.redrawFlag);
                        int pixelOffset = 0;
                        int rowPixels = this.pixelRowHeight * 640;
                        int vramOffset = 0;
                        int vramRowStep = this.pixelRowHeight * 40;
                        int tile = 0;
                        int row = 0;
                        int y = 0;
                        while(row < this.visibleRows) {
                            this.fetchLineTiles(tile, 2);
                            boolean maskRow = this.maskChanged && row == this.prevMask;
                            boolean ctlRow = this.ctlChanged && row == this.cursorRow;
                            boolean cursorRowHit = cursorBlink && row == this.cursorRow;
                            for(int col = 0; col < 80; col += 2) {
                                int code;
                                if((code = this.tileCodes[tile]) != this.prevTileCodes[tile] || ctlRow && col == this.cursorCol
                                        || maskRow && col == this.prevCtl || this.frameChanged && (code & 0x2000) == 8192
                                        || this.dirtyLine[code & 0x3ff]) {
                                    int x = col << 3;
                                    this.drawTextCell16(pixelOffset + x, rowPixels, vramOffset + col);
                                    if(((code & 0x4000) == invertMask) ^ (cursorRowHit && col == this.cursorCol)) {
                                        // The Double tile routines are used for the 16-pixel
                                        // width; the palette and inversion rules are those of the
                                        // 8-pixel cases.
                                        this.drawTileRowInvertedDouble(pixelOffset + x, rowPixels, code, this.palette[code >>> 20], blink);
                                    } else {
                                        this.drawTileRowDouble(pixelOffset + x, rowPixels, code, this.palette[code >>> 20], blink);
                                    }
                                    this.screen.updatePixels(x, y);
                                }
                                tile += 2;
                            }
                            pixelOffset += rowPixels;
                            vramOffset += vramRowStep;
                            row++;
                            y += this.pixelRowHeight;
                        }
                        this.screen.repaintDirty();
                        break;
                    }
                    case 17: {
                        int invertMask = this.altPalette?0:16384;
                        boolean blink = this.frameFlags[this.frameIndex];
                        boolean cursorBlink = this.fieldFlags[this.frameIndex];
                        this.screen.setUpdateRegion(16, this.pixelRowHeight, this.redrawFlag);
                        int pixelOffset = 0;
                        int rowPixels = this.pixelRowHeight * 640;
                        int vramOffset = 0;
                        int vramRowStep = this.pixelRowHeight * 40;
                        int tile = 0;
                        int row = 0;
                        int y = 0;
                        while(row < this.visibleRows) {
                            this.fetchLineTiles(tile, 2);
                            boolean maskRow = this.maskChanged && row == this.prevMask;
                            boolean ctlRow = this.ctlChanged && row == this.cursorRow;
                            boolean cursorRowHit = cursorBlink && row == this.cursorRow;
                            for(int col = 0; col < 80; col += 2) {
                                int code;
                                if((code = this.tileCodes[tile]) != this.prevTileCodes[tile] || ctlRow && col == this.cursorCol
                                        || maskRow && col == this.prevCtl || this.frameChanged && (code & 0x2000) == 8192
                                        || this.dirtyLine[code & 0x3ff]) {
                                    int x = col << 3;
                                    // As case 16, but drawTextCell16Alt leaves the second line of
                                    // each pair in backColor.
                                    this.drawTextCell16Alt(pixelOffset + x, rowPixels, vramOffset + col);
                                    if(((code & 0x4000) == invertMask) ^ (cursorRowHit && col == this.cursorCol)) {
                                        this.drawTileRowInvertedDouble(pixelOffset + x, rowPixels, code, this.palette[code >>> 20], blink);
                                    } else {
                                        this.drawTileRowDouble(pixelOffset + x, rowPixels, code, this.palette[code >>> 20], blink);
                                    }
                                    this.screen.updatePixels(x, y);
                                }
                                tile += 2;
                            }
                            pixelOffset += rowPixels;
                            vramOffset += vramRowStep;
                            row++;
                            y += this.pixelRowHeight;
                        }
                        this.screen.repaintDirty();
                        break;
                    }
                    case 18:
                        this.renderDirect16();
                        break;
                    case 19: {
                        int invertMask = this.altPalette?0:16384;
                        boolean blink = this.frameFlags[this.frameIndex];
                        boolean cursorBlink = this.fieldFlags[this.frameIndex];
                        this.screen.setUpdateRegion(16, this.pixelRowHeight, this.redrawFlag);
                        int pixelOffset = 0;
                        int rowPixels = this.pixelRowHeight * 640;
                        int vramOffset = 0;
                        int vramRowStep = this.pixelRowHeight * 40;
                        int tile = 0;
                        int row = 0;
                        int y = 0;
                        while(row < this.visibleRows) {
                            this.fetchLineTiles(tile, 2);
                            boolean maskRow = this.maskChanged && row == this.prevMask;
                            boolean ctlRow = this.ctlChanged && row == this.cursorRow;
                            boolean cursorRowHit = cursorBlink && row == this.cursorRow;
                            for(int col = 0; col < 80; col += 2) {
                                int code;
                                if((code = this.tileCodes[tile]) != this.prevTileCodes[tile] || ctlRow && col == this.cursorCol
                                        || maskRow && col == this.prevCtl || this.frameChanged && (code & 0x2000) == 8192
                                        || this.dirtyLine[code & 0x3ff]) {
                                    int x = col << 3;
                                    int background;
                                    int foreground;
                                    if(((code & 0x4000) == invertMask) ^ (cursorRowHit && col == this.cursorCol)) {
                                        background = this.altPalette2[code >>> 20];
                                        foreground = this.backColor;
                                    } else {
                                        background = this.backColor;
                                        foreground = this.altPalette2[code >>> 20];
                                    }
                                    // 16-pixel form of case 11, with flat graphics under the
                                    // glyph.
                                    this.drawFlatCell16(pixelOffset + x, rowPixels, vramOffset + col, background, foreground);
                                    this.drawTileRowDouble(pixelOffset + x, rowPixels, code, foreground, blink);
                                    this.screen.updatePixels(x, y);
                                }
                                tile += 2;
                            }
                            pixelOffset += rowPixels;
                            vramOffset += vramRowStep;
                            row++;
                            y += this.pixelRowHeight;
                        }
                        this.screen.repaintDirty();
                        break;
                    }
                    case 20:
                        this.renderDirect16();
                        break;
                    case 21: {
                        int invertMask = this.altPalette?0:16384;
                        boolean blink = this.frameFlags[this.frameIndex];
                        boolean cursorBlink = this.fieldFlags[this.frameIndex];
                        this.screen.setUpdateRegion(16, this.pixelRowHeight, this.redrawFlag);
                        int pixelOffset = 0;
                        int rowPixels = this.pixelRowHeight * 640;
                        int vramOffset = 0;
                        // 16-pixel form of case 13: 80 * h entries per row and the same 400-line
                        // clamp.
                        int vramRowStep = this.pixelRowHeight * 80;
                        int tile = 0;
                        int drawnRows = this.visibleRows * this.pixelRowHeight > 400?400 / this.pixelRowHeight:this.visibleRows;
                        int row = 0;
                        int y = 0;
                        while(row < this.visibleRows) {
                            this.fetchLineTiles(tile, 2);
                            if(row < drawnRows) {
                                boolean maskRow = this.maskChanged && row == this.prevMask;
                                boolean ctlRow = this.ctlChanged && row == this.cursorRow;
                                boolean cursorRowHit = cursorBlink && row == this.cursorRow;
                                for(int col = 0; col < 80; col += 2) {
                                    int code;
                                    if((code = this.tileCodes[tile]) != this.prevTileCodes[tile] || ctlRow && col == this.cursorCol
                                            || maskRow && col == this.prevCtl || this.frameChanged && (code & 0x2000) == 8192
                                            || this.dirtyLine[code & 0x3ff]) {
                                        int x = col << 3;
                                        int background;
                                        int foreground;
                                        if(((code & 0x4000) == invertMask) ^ (cursorRowHit && col == this.cursorCol)) {
                                            background = this.altPalette2[code >>> 20];
                                            foreground = this.backColor;
                                        } else {
                                            background = this.backColor;
                                            foreground = this.altPalette2[code >>> 20];
                                        }
                                        this.drawMonoCell16(pixelOffset + x, rowPixels, vramOffset + col, background, foreground);
                                        this.drawTileRowDouble(pixelOffset + x, rowPixels, code, foreground, blink);
                                        this.screen.updatePixels(x, y);
                                    }
                                    tile += 2;
                                }
                                pixelOffset += rowPixels;
                                vramOffset += vramRowStep;
                            }
                            row++;
                            y += this.pixelRowHeight;
                        }
                        this.screen.repaintDirty();
                        break;
                    }
                    default:
                        break;
                    }
                } else {
                    // mode changed: redraw the whole screen
                    switch(this.renderMode + this.patternWidth) {
                    case 8: {
                        int invertMask = this.altPalette?0:16384;
                        boolean blink = this.frameFlags[this.frameIndex];
                        boolean cursorBlink = this.fieldFlags[this.frameIndex];
                        int pixelOffset = 0;
                        int rowPixels = this.pixelRowHeight * 640;
                        int tile = 0;
                        int height;
                        if((height = this.visibleRows * this.pixelRowHeight) < 400) {
                            this.fillRect(0, height, 640, 400 - height, this.backColor);
                        }
                        // The graphics for the whole text height are painted in one pass first,
                        // then each tile's glyph goes over them.
                        this.drawPaletteLine(height * 640);
                        for(int row = 0; row < this.visibleRows; row++) {
                            this.fetchLineTiles(tile, 1);
                            boolean cursorRowHit = cursorBlink && row == this.cursorRow;
                            int col = 0;
                            int x = 0;
                            while(col < 80) {
                                int code;
                                if((((code = this.tileCodes[tile]) & 0x4000) == invertMask) ^ (cursorRowHit && col == this.cursorCol)) {
                                    this.drawTileRowInverted(pixelOffset + x, rowPixels, code, this.palette[code >>> 20], blink);
                                } else {
                                    this.drawTileRow(pixelOffset + x, rowPixels, code, this.palette[code >>> 20], blink);
                                }
                                tile++;
                                col++;
                                x += 8;
                            }
                            pixelOffset += rowPixels;
                        }
                        // The full 640x400 area is passed on at once instead of cell by cell.
                        this.screen.refreshAll(0, 0, 640, 400);
                        break;
                    }
                    case 9: {
                        int invertMask = this.altPalette?0:16384;
                        boolean blink = this.frameFlags[this.frameIndex];
                        boolean cursorBlink = this.fieldFlags[this.frameIndex];
                        int pixelOffset = 0;
                        int rowPixels = this.pixelRowHeight * 640;
                        int tile = 0;
                        int height;
                        if((height = this.visibleRows * this.pixelRowHeight) < 400) {
                            this.fillRect(0, height, 640, 400 - height, this.backColor);
                        }
                        // drawBlankLine leaves every second line in backColor, matching the
                        // per-cell drawTextCellAlt of case 9.
                        this.drawBlankLine(height * 640);
                        for(int row = 0; row < this.visibleRows; row++) {
                            this.fetchLineTiles(tile, 1);
                            boolean cursorRowHit = cursorBlink && row == this.cursorRow;
                            int col = 0;
                            int x = 0;
                            while(col < 80) {
                                int code;
                                if((((code = this.tileCodes[tile]) & 0x4000) == invertMask) ^ (cursorRowHit && col == this.cursorCol)) {
                                    this.drawTileRowInverted(pixelOffset + x, rowPixels, code, this.palette[code >>> 20], blink);
                                } else {
                                    this.drawTileRow(pixelOffset + x, rowPixels, code, this.palette[code >>> 20], blink);
                                }
                                tile++;
                                col++;
                                x += 8;
                            }
                            pixelOffset += rowPixels;
                        }
                        this.screen.refreshAll(0, 0, 640, 400);
                        break;
                    }
                    case 10:
                        // Modes 2 and 4 with 8-pixel cells use renderPlanarPalette.
                        this.renderPlanarPalette();
                        break;
                    case 11: {
                        int invertMask = this.altPalette?0:16384;
                        boolean blink = this.frameFlags[this.frameIndex];
                        boolean cursorBlink = this.fieldFlags[this.frameIndex];
                        int pixelOffset = 0;
                        int rowPixels = this.pixelRowHeight * 640;
                        int vramOffset = 0;
                        int vramRowStep = this.pixelRowHeight * 40;
                        int tile = 0;
                        int height;
                        if((height = this.visibleRows * this.pixelRowHeight) < 400) {
                            this.fillRect(0, height, 640, 400 - height, this.backColor);
                        }
                        int row = 0;
                        while(row < this.visibleRows) {
                            this.fetchLineTiles(tile, 1);
                            boolean cursorRowHit = cursorBlink && row == this.cursorRow;
                            int col = 0;
                            int x = 0;
                            while(col < 80) {
                                int code;
                                int background;
                                int foreground;
                                if((((code = this.tileCodes[tile]) & 0x4000) == invertMask) ^ (cursorRowHit && col == this.cursorCol)) {
                                    background = this.altPalette2[code >>> 20];
                                    foreground = this.backColor;
                                } else {
                                    background = this.backColor;
                                    foreground = this.altPalette2[code >>> 20];
                                }
                                // No one-pass graphics fill here: each cell paints its graphics in
                                // its own swapped colors before its glyph.
                                this.drawFlatCell(pixelOffset + x, rowPixels, vramOffset + col, background, foreground);
                                this.drawTileRow(pixelOffset + x, rowPixels, code, foreground, blink);
                                tile++;
                                col++;
                                x += 8;
                            }
                            pixelOffset += rowPixels;
                            vramOffset += vramRowStep;
                            row++;
                            int rowHeight = this.pixelRowHeight;
                        }
                        this.screen.refreshAll(0, 0, 640, 400);
                        break;
                    }
                    case 12:
                        this.renderPlanarPalette();
                        break;
                    case 13: {
                        int invertMask = this.altPalette?0:16384;
                        boolean blink = this.frameFlags[this.frameIndex];
                        boolean cursorBlink = this.fieldFlags[this.frameIndex];
                        int pixelOffset = 0;
                        int rowPixels = this.pixelRowHeight * 640;
                        int vramOffset = 0;
                        int vramRowStep = this.pixelRowHeight * 80;
                        int tile = 0;
                        int height;
                        if((height = this.visibleRows * this.pixelRowHeight) < 400) {
                            this.fillRect(0, height, 640, 400 - height, this.backColor);
                        }
                        // Same 400-line clamp as in the incremental case.
                        int drawnRows = height > 400?400 / this.pixelRowHeight:this.visibleRows;
                        int row = 0;
                        while(row < this.visibleRows) {
                            this.fetchLineTiles(tile, 1);
                            if(row < drawnRows) {
                                boolean cursorRowHit = cursorBlink && row == this.cursorRow;
                                int col = 0;
                                int x = 0;
                                while(col < 80) {
                                    int code;
                                    int background;
                                    int foreground;
                                    if((((code = this.tileCodes[tile]) & 0x4000) == invertMask) ^ (cursorRowHit && col == this.cursorCol)) {
                                        background = this.altPalette2[code >>> 20];
                                        foreground = this.backColor;
                                    } else {
                                        background = this.backColor;
                                        foreground = this.altPalette2[code >>> 20];
                                    }
                                    this.drawMonoCell(pixelOffset + x, rowPixels, vramOffset + col, background, foreground);
                                    this.drawTileRow(pixelOffset + x, rowPixels, code, foreground, blink);
                                    tile++;
                                    col++;
                                    x += 8;
                                }
                                pixelOffset += rowPixels;
                                vramOffset += vramRowStep;
                            }
                            row++;
                            int rowHeight = this.pixelRowHeight;
                        }
                        this.screen.refreshAll(0, 0, 640, 400);
                        break;
                    }
                    case 16: {
                        int invertMask = this.altPalette?0:16384;
                        boolean blink = this.frameFlags[this.frameIndex];
                        boolean cursorBlink = this.fieldFlags[this.frameIndex];
                        int pixelOffset = 0;
                        int rowPixels = this.pixelRowHeight * 640;
                        int tile = 0;
                        int height;
                        if((height = this.visibleRows * this.pixelRowHeight) < 400) {
                            this.fillRect(0, height, 640, 400 - height, this.backColor);
                        }
                        // As in case 8, graphics are painted in one pass before the glyphs.
                        this.drawPaletteLine(height * 640);
                        for(int row = 0; row < this.visibleRows; row++) {
                            this.fetchLineTiles(tile, 2);
                            boolean cursorRowHit = cursorBlink && row == this.cursorRow;
                            int col = 0;
                            int x = 0;
                            while(col < 80) {
                                int code;
                                if((((code = this.tileCodes[tile]) & 0x4000) == invertMask) ^ (cursorRowHit && col == this.cursorCol)) {
                                    this.drawTileRowInvertedDouble(pixelOffset + x, rowPixels, code, this.palette[code >>> 20], blink);
                                } else {
                                    this.drawTileRowDouble(pixelOffset + x, rowPixels, code, this.palette[code >>> 20], blink);
                                }
                                // Stepping col by 2 and x by 16 keeps tile and column in line with
                                // the 16-pixel fetch.
                                tile += 2;
                                col += 2;
                                x += 16;
                            }
                            pixelOffset += rowPixels;
                        }
                        this.screen.refreshAll(0, 0, 640, 400);
                        break;
                    }
                    case 17: {
                        int invertMask = this.altPalette?0:16384;
                        boolean blink = this.frameFlags[this.frameIndex];
                        boolean cursorBlink = this.fieldFlags[this.frameIndex];
                        int pixelOffset = 0;
                        int rowPixels = this.pixelRowHeight * 640;
                        int tile = 0;
                        int height;
                        if((height = this.visibleRows * this.pixelRowHeight) < 400) {
                            this.fillRect(0, height, 640, 400 - height, this.backColor);
                        }
                        this.drawBlankLine(height * 640);
                        for(int row = 0; row < this.visibleRows; row++) {
                            this.fetchLineTiles(tile, 2);
                            boolean cursorRowHit = cursorBlink && row == this.cursorRow;
                            int col = 0;
                            int x = 0;
                            while(col < 80) {
                                int code;
                                if((((code = this.tileCodes[tile]) & 0x4000) == invertMask) ^ (cursorRowHit && col == this.cursorCol)) {
                                    this.drawTileRowInvertedDouble(pixelOffset + x, rowPixels, code, this.palette[code >>> 20], blink);
                                } else {
                                    this.drawTileRowDouble(pixelOffset + x, rowPixels, code, this.palette[code >>> 20], blink);
                                }
                                tile += 2;
                                col += 2;
                                x += 16;
                            }
                            pixelOffset += rowPixels;
                        }
                        this.screen.refreshAll(0, 0, 640, 400);
                        break;
                    }
                    case 18:
                        // Modes 2 and 4 with 16-pixel cells use renderPlanarPalette16.
                        this.renderPlanarPalette16();
                        break;
                    case 19: {
                        int invertMask = this.altPalette?0:16384;
                        boolean blink = this.frameFlags[this.frameIndex];
                        boolean cursorBlink = this.fieldFlags[this.frameIndex];
                        int pixelOffset = 0;
                        int rowPixels = this.pixelRowHeight * 640;
                        int vramOffset = 0;
                        int vramRowStep = this.pixelRowHeight * 40;
                        int tile = 0;
                        int height;
                        if((height = this.visibleRows * this.pixelRowHeight) < 400) {
                            this.fillRect(0, height, 640, 400 - height, this.backColor);
                        }
                        int row = 0;
                        while(row < this.visibleRows) {
                            this.fetchLineTiles(tile, 2);
                            boolean cursorRowHit = cursorBlink && row == this.cursorRow;
                            int col = 0;
                            int x = 0;
                            while(col < 80) {
                                int code;
                                int background;
                                int foreground;
                                if((((code = this.tileCodes[tile]) & 0x4000) == invertMask) ^ (cursorRowHit && col == this.cursorCol)) {
                                    background = this.altPalette2[code >>> 20];
                                    foreground = this.backColor;
                                } else {
                                    background = this.backColor;
                                    foreground = this.altPalette2[code >>> 20];
                                }
                                // 16-pixel flat cells, two vram2 entries each.
                                this.drawFlatCell16(pixelOffset + x, rowPixels, vramOffset + col, background, foreground);
                                this.drawTileRowDouble(pixelOffset + x, rowPixels, code, foreground, blink);
                                tile += 2;
                                col += 2;
                                x += 16;
                            }
                            pixelOffset += rowPixels;
                            vramOffset += vramRowStep;
                            row++;
                            int rowHeight = this.pixelRowHeight;
                        }
                        this.screen.refreshAll(0, 0, 640, 400);
                        break;
                    }
                    case 20:
                        this.renderPlanarPalette16();
                        break;
                    case 21:
                        // Mode 5 with 16-pixel cells uses renderPlanarPalette16Wide.
                        this.renderPlanarPalette16Wide();
                        break;
                    default:
                        break;
                    }
                }
            } else if((state = this.controlWord) == (this.bankStates[bank] & 0xbfffffff)) {
                this.loadBankState(bank);
                this.redrawFlag = this.redrawFlag || this.lastDrawn || bank != this.lastRenderBank;
                if(this.patternWidth == 8) {
                    this.renderPageDirty();
                } else {
                    this.renderPageDirtyDouble();
                }
            } else if(this.patternWidth == 8) {
                this.renderPageFull();
            } else {
                this.renderPageFullDouble();
            }

            // Per-bank record of this frame: copy parity, state word, blink flags, pendingFlag and
            // cursor position. lastDrawn and redrawFlag are cleared because this frame has drawn
            // what they asked for.
            this.lastDrawn = false;
            this.redrawFlag = false;
            this.lastRenderBank = bank;
            this.bankParity[bank] = parity;
            this.bankStates[bank] = state;
            this.bankFrameFlags[bank] = this.frameFlags[this.frameIndex];
            this.bankFieldFlags[bank] = this.fieldFlags[this.frameIndex];
            this.bankPendingFlags[bank] = this.pendingFlag;
            this.bankCursorCol[bank] = this.cursorCol;
            this.bankCursorRow[bank] = this.cursorRow;
            // dirtyMax above 511 means writePattern recorded lines since the last clear. The
            // bank's dirtyRows flags in dirtyMin..dirtyMax are cleared, and the range is set back
            // to empty: min past every line, max at 511.
            if(this.dirtyMax[bank] > 511) {
                for(int line = this.dirtyMin[bank]; line <= this.dirtyMax[bank]; ++line) {
                    this.dirtyRows[bank][line] = false;
                }

                this.dirtyMax[bank] = 511;
                this.dirtyMin[bank] = this.dirtyRows[bank].length;
            }
            // dirty is cleared because every marked change has now been drawn.
            this.dirty = false;
            return;
        }
        // Graphics-only path, reached when the text path is not taken. The condition reads as
        // (displayEnabled2 clear, planes visible and no per-plane mask) or (mode 2 and above with
        // a nonzero colorMask).
        if(!this.displayEnabled2 && !this.blankLine && !this.useColorMask || this.displayMode >= 2 && this.colorMask > 0) {
            // Outside screenMode 2 with altPalette set, the whole display takes palette entry 7
            // and nothing is drawn.
            if(this.screenMode != 2 && this.altPalette) {
                this.setDisplayBank(this.palette[7]);
                return;
            }
            // graphics only, drawn into the last used bank
            this.redrawFlag = !this.prepareSurface() || this.redrawFlag;
            // findBank is not called here. The bank drawn last is reused, and tileCodes point at
            // its last-drawn copy, where markCellWritten left its marks.
            int bank = this.lastRenderBank;
            this.pixelLine = this.bankBuffers[bank];
            this.screen.setTargetFrame(bank);
            this.tileCodes = this.fieldCache[bank][this.bankParity[bank]];
            int state;
            // controlWord counts only through its bank bits 14 to 16 in this comparison.
            if((state = this.controlWord & 0x1c000 | this.modeKey) == this.bankStates[bank]) {
                this.redrawFlag = this.redrawFlag || this.lastDrawn;
                // With the same state, only cells marked with bit 11 are redrawn, and only when a
                // mark was made or a full refresh is pending.
                if(this.dirty || this.redrawFlag) {
                    // The cases follow renderMode as in the text path: 8/16 paint both lines from
                    // the palette, 9/17 leave alternate lines in background, 10, 12, 18 and 20
                    // paint two colors on both lines, 11/19 two colors on alternate lines, and
                    // 13/21 the mono layout.
                    switch(this.renderMode + this.patternWidth) {
                    case 8:
                        this.flushTextCells();
                        break;
                    case 9:
                        this.flushTextCellsAlt();
                        break;
                    case 10:
                        this.flushColorCells();
                        break;
                    case 11:
                        this.flushColorCellsAlt();
                        break;
                    case 12:
                        this.flushColorCells();
                        break;
                    case 13:
                        this.flushColorCellsWide();
                        break;
                    case 16:
                        this.flushTextCells16();
                        break;
                    case 17:
                        this.flushTextCells16Alt();
                        break;
                    case 18:
                        this.flushColorCells16();
                        break;
                    case 19:
                        this.flushColorCells16Alt();
                        break;
                    case 20:
                        this.flushColorCells16();
                        break;
                    case 21:
                        this.flushColorCells16Wide();
                        break;
                    default:
                        break;
                    }
                }
            } else {
                // The state changed, so the whole area is redrawn by renderMode, with modes 2 and
                // 4 sharing drawMonoLine.
                switch(this.renderMode) {
                case 0:
                    this.drawBlankPlane();
                    break;
                case 1:
                    this.drawBlankPlaneAlt();
                    break;
                case 2:
                    this.drawMonoLine();
                    break;
                case 3:
                    this.drawMonoLineAlt();
                    break;
                case 4:
                    this.drawMonoLine();
                    break;
                case 5:
                    this.drawPlane2Line();
                    break;
                default:
                    break;
                }
            }

            this.lastDrawn = false;
            this.redrawFlag = false;
            // Unlike the text path, bankParity and lastRenderBank stay unchanged here.
            this.bankStates[bank] = state;
            this.dirty = false;
            return;
        }
        // Nothing is visible: the display becomes palette entry 7 in the altPalette case outside
        // screenMode 2, and backColor otherwise.
        this.setDisplayBank(this.screenMode != 2 && this.altPalette?this.palette[7]:this.backColor);
    }

    /**
     * Full redraw for modes 2 and 4 with 8-pixel cells. Each cell gets its plane pixels in two
     * colors on both lines of every pair, then its glyph. The area below the text is filled with
     * backColor, and rows past 400 lines are skipped.
     */
    private void renderPlanarPalette() {
        int invertMask = this.altPalette?0:16384;
        boolean blink = this.frameFlags[this.frameIndex];
        boolean cursorBlink = this.fieldFlags[this.frameIndex];
        int pixelOffset = 0;
        int rowPixels = this.pixelRowHeight * 640;
        int vramOffset = 0;
        int vramRowStep = this.pixelRowHeight * 40;
        int tile = 0;
        int height;
        if((height = this.visibleRows * this.pixelRowHeight) < 400) {
            this.fillRect(0, height, 640, 400 - height, this.backColor);
        }
        // E.g. 25 rows of 20 lines make 500 > 400, so 20 rows are drawn while fetchLineTiles still
        // runs for all 25.
        int drawnRows = height > 400?400 / this.pixelRowHeight:this.visibleRows;
        int row = 0;
        while(row < this.visibleRows) {
            this.fetchLineTiles(tile, 1);
            if(row < drawnRows) {
                boolean cursorRowHit = cursorBlink && row == this.cursorRow;
                int col = 0;
                int x = 0;
                while(col < 80) {
                    int code;
                    int background;
                    int foreground;
                    if((((code = this.tileCodes[tile]) & 0x4000) == invertMask) ^ (cursorRowHit && col == this.cursorCol)) {
                        background = this.altPalette2[code >>> 20];
                        foreground = this.backColor;
                    } else {
                        background = this.backColor;
                        foreground = this.altPalette2[code >>> 20];
                    }
                    this.drawColorCell(pixelOffset + x, rowPixels, vramOffset + col, background, foreground);
                    this.drawTileRow(pixelOffset + x, rowPixels, code, foreground, blink);
                    tile++;
                    col++;
                    x += 8;
                }
                pixelOffset += rowPixels;
                vramOffset += vramRowStep;
            }
            row++;
            int rowHeight = this.pixelRowHeight;
        }
        this.screen.refreshAll(0, 0, 640, 400);
    }

    /**
     * 16-pixel form of renderPlanarPalette: drawColorCell16 covers two vram2 entries per cell, and
     * the loop steps by 2.
     */
    private void renderPlanarPalette16() {
        int invertMask = this.altPalette?0:16384;
        boolean blink = this.frameFlags[this.frameIndex];
        boolean cursorBlink = this.fieldFlags[this.frameIndex];
        int pixelOffset = 0;
        int rowPixels = this.pixelRowHeight * 640;
        int vramOffset = 0;
        int vramRowStep = this.pixelRowHeight * 40;
        int tile = 0;
        int height;
        if((height = this.visibleRows * this.pixelRowHeight) < 400) {
            this.fillRect(0, height, 640, 400 - height, this.backColor);
        }
        int drawnRows = height > 400?400 / this.pixelRowHeight:this.visibleRows;
        int row = 0;
        while(row < this.visibleRows) {
            this.fetchLineTiles(tile, 2);
            if(row < drawnRows) {
                boolean cursorRowHit = cursorBlink && row == this.cursorRow;
                int col = 0;
                int x = 0;
                while(col < 80) {
                    int code;
                    int background;
                    int foreground;
                    if((((code = this.tileCodes[tile]) & 0x4000) == invertMask) ^ (cursorRowHit && col == this.cursorCol)) {
                        background = this.altPalette2[code >>> 20];
                        foreground = this.backColor;
                    } else {
                        background = this.backColor;
                        foreground = this.altPalette2[code >>> 20];
                    }
                    this.drawColorCell16(pixelOffset + x, rowPixels, vramOffset + col, background, foreground);
                    this.drawTileRowDouble(pixelOffset + x, rowPixels, code, foreground, blink);
                    tile += 2;
                    col += 2;
                    x += 16;
                }
                pixelOffset += rowPixels;
                vramOffset += vramRowStep;
            }
            row++;
            int rowHeight = this.pixelRowHeight;
        }
        this.screen.refreshAll(0, 0, 640, 400);
    }

    /**
     * Full 16-pixel redraw for mode 5, using drawMonoCell16 with a row step of 80 * h entries.
     */
    private void renderPlanarPalette16Wide() {
        int invertMask = this.altPalette?0:16384;
        boolean blink = this.frameFlags[this.frameIndex];
        boolean cursorBlink = this.fieldFlags[this.frameIndex];
        int pixelOffset = 0;
        int rowPixels = this.pixelRowHeight * 640;
        int vramOffset = 0;
        int vramRowStep = this.pixelRowHeight * 80;
        int tile = 0;
        int height;
        if((height = this.visibleRows * this.pixelRowHeight) < 400) {
            this.fillRect(0, height, 640, 400 - height, this.backColor);
        }
        int drawnRows = height > 400?400 / this.pixelRowHeight:this.visibleRows;
        int row = 0;
        while(row < this.visibleRows) {
            this.fetchLineTiles(tile, 2);
            if(row < drawnRows) {
                boolean cursorRowHit = cursorBlink && row == this.cursorRow;
                int col = 0;
                int x = 0;
                while(col < 80) {
                    int code;
                    int background;
                    int foreground;
                    if((((code = this.tileCodes[tile]) & 0x4000) == invertMask) ^ (cursorRowHit && col == this.cursorCol)) {
                        background = this.altPalette2[code >>> 20];
                        foreground = this.backColor;
                    } else {
                        background = this.backColor;
                        foreground = this.altPalette2[code >>> 20];
                    }
                    this.drawMonoCell16(pixelOffset + x, rowPixels, vramOffset + col, background, foreground);
                    this.drawTileRowDouble(pixelOffset + x, rowPixels, code, foreground, blink);
                    tile += 2;
                    col += 2;
                    x += 16;
                }
                pixelOffset += rowPixels;
                vramOffset += vramRowStep;
            }
            row++;
            int rowHeight = this.pixelRowHeight;
        }
        this.screen.refreshAll(0, 0, 640, 400);
    }

    /**
     * Incremental form of renderPlanarPalette, with the same per-cell redraw test as renderFrame's
     * inline cases.
     */
    private void renderDirect() {
        int invertMask = this.altPalette?0:16384;
        boolean blink = this.frameFlags[this.frameIndex];
        boolean cursorBlink = this.fieldFlags[this.frameIndex];
        this.screen.setUpdateRegion(8, this.pixelRowHeight, this.redrawFlag);
        int pixelOffset = 0;
        int rowPixels = this.pixelRowHeight * 640;
        int vramOffset = 0;
        int vramRowStep = this.pixelRowHeight * 40;
        int tile = 0;
        int drawnRows = this.visibleRows * this.pixelRowHeight > 400?400 / this.pixelRowHeight:this.visibleRows;
        int row = 0;
        int y = 0;
        while(row < this.visibleRows) {
            this.fetchLineTiles(tile, 1);
            if(row < drawnRows) {
                boolean maskRow = this.maskChanged && row == this.prevMask;
                boolean ctlRow = this.ctlChanged && row == this.cursorRow;
                boolean cursorRowHit = cursorBlink && row == this.cursorRow;
                for(int col = 0; col < 80; col++) {
                    int code;
                    if((code = this.tileCodes[tile]) != this.prevTileCodes[tile] || ctlRow && col == this.cursorCol || maskRow && col == this.prevCtl
                            || this.frameChanged && (code & 0x2000) == 8192 || this.dirtyLine[code & 0x3ff]) {
                        int x = col << 3;
                        int background;
                        int foreground;
                        if(((code & 0x4000) == invertMask) ^ (cursorRowHit && col == this.cursorCol)) {
                            background = this.altPalette2[code >>> 20];
                            foreground = this.backColor;
                        } else {
                            background = this.backColor;
                            foreground = this.altPalette2[code >>> 20];
                        }
                        this.drawColorCell(pixelOffset + x, rowPixels, vramOffset + col, background, foreground);
                        this.drawTileRow(pixelOffset + x, rowPixels, code, foreground, blink);
                        this.screen.updatePixels(x, y);
                    }
                    tile++;
                }
                pixelOffset += rowPixels;
                vramOffset += vramRowStep;
            }
            row++;
            y += this.pixelRowHeight;
        }
        this.screen.repaintDirty();
    }

    /**
     * Incremental form of renderPlanarPalette16.
     */
    private void renderDirect16() {
        int invertMask = this.altPalette?0:16384;
        boolean blink = this.frameFlags[this.frameIndex];
        boolean cursorBlink = this.fieldFlags[this.frameIndex];
        this.screen.setUpdateRegion(16, this.pixelRowHeight, this.redrawFlag);
        int pixelOffset = 0;
        int rowPixels = this.pixelRowHeight * 640;
        int vramOffset = 0;
        int vramRowStep = this.pixelRowHeight * 40;
        int tile = 0;
        int drawnRows = this.visibleRows * this.pixelRowHeight > 400?400 / this.pixelRowHeight:this.visibleRows;
        int row = 0;
        int y = 0;
        while(row < this.visibleRows) {
            this.fetchLineTiles(tile, 2);
            if(row < drawnRows) {
                boolean maskRow = this.maskChanged && row == this.prevMask;
                boolean ctlRow = this.ctlChanged && row == this.cursorRow;
                boolean cursorRowHit = cursorBlink && row == this.cursorRow;
                for(int col = 0; col < 80; col += 2) {
                    int code;
                    if((code = this.tileCodes[tile]) != this.prevTileCodes[tile] || ctlRow && col == this.cursorCol || maskRow && col == this.prevCtl
                            || this.frameChanged && (code & 0x2000) == 8192 || this.dirtyLine[code & 0x3ff]) {
                        int x = col << 3;
                        int background;
                        int foreground;
                        if(((code & 0x4000) == invertMask) ^ (cursorRowHit && col == this.cursorCol)) {
                            background = this.altPalette2[code >>> 20];
                            foreground = this.backColor;
                        } else {
                            background = this.backColor;
                            foreground = this.altPalette2[code >>> 20];
                        }
                        this.drawColorCell16(pixelOffset + x, rowPixels, vramOffset + col, background, foreground);
                        this.drawTileRowDouble(pixelOffset + x, rowPixels, code, foreground, blink);
                        this.screen.updatePixels(x, y);
                    }
                    tile += 2;
                }
                pixelOffset += rowPixels;
                vramOffset += vramRowStep;
            }
            row++;
            y += this.pixelRowHeight;
        }
        this.screen.repaintDirty();
    }

    /**
     * Full graphics-only redraw for renderMode 0: backColor below the text rows, the palette
     * colors of the planes on both lines of every pair, then the marks cleared.
     */
    private void drawBlankPlane() {
        int step = this.patternWidth >>> 3;
        int height;
        if((height = this.visibleRows * this.pixelRowHeight) < 400) {
            this.fillRect(0, height, 640, 400 - height, this.backColor);
        }

        this.drawPaletteLine(height * 640);

        // Clears bit 11, and any bits from 24 up, of tileCodes entries 0 up to height, stepping by
        // patternWidth >>> 3 (1 or 2). Old marks then do not cause a flush on a later frame.
        for(int index = 0; index < height; index += step) {
            this.tileCodes[index] &= 0xfff7ff;
        }

        this.screen.refreshAll(0, 0, 640, 400);
    }

    /**
     * renderMode 1 form: drawBlankLine leaves every second line in backColor.
     */
    private void drawBlankPlaneAlt() {
        int step = this.patternWidth >>> 3;
        int height;
        if((height = this.visibleRows * this.pixelRowHeight) < 400) {
            this.fillRect(0, height, 640, 400 - height, this.backColor);
        }

        this.drawBlankLine(height * 640);

        for(int index = 0; index < height; index += step) {
            this.tileCodes[index] &= 0xfff7ff;
        }

        this.screen.refreshAll(0, 0, 640, 400);
    }

    /**
     * renderModes 2 and 4: a pixel takes the entry-7 color when any plane left in planeMask has
     * its bit set, and backColor otherwise. Both lines of each pair are written.
     */
    private void drawMonoLine() {
        int step = this.patternWidth >>> 3;
        int height;
        if((height = this.visibleRows * this.pixelRowHeight) < 400) {
            this.fillRect(0, height, 640, 400 - height, this.backColor);
        }

        int foreground = this.altPalette2[7];
        int background = this.backColor;
        int end = height * 640;
        int offset = 0;
        // wrapAt marks the last 8-pixel group of the current line pair. At that group the step is
        // 648 instead of 8, skipping the second line; e.g. offset 632 becomes 1280 and wrapAt
        // moves to 1912.
        int wrapAt = 632;
        int vramIndex = 0;

        do {
            int data = this.vram2[vramIndex++] & this.planeMask;
            this.pixelLine[offset + 640] = this.pixelLine[offset] = (data & 0x808080) == 0?background:foreground;
            this.pixelLine[offset + 1] = this.pixelLine[offset + 641] = (data & 0x404040) == 0?background:foreground;
            this.pixelLine[offset + 2] = this.pixelLine[offset + 642] = (data & 0x202020) == 0?background:foreground;
            this.pixelLine[offset + 3] = this.pixelLine[offset + 643] = (data & 0x101010) == 0?background:foreground;
            this.pixelLine[offset + 4] = this.pixelLine[offset + 644] = (data & 0x80808) == 0?background:foreground;
            this.pixelLine[offset + 5] = this.pixelLine[offset + 645] = (data & 0x40404) == 0?background:foreground;
            this.pixelLine[offset + 6] = this.pixelLine[offset + 646] = (data & 0x20202) == 0?background:foreground;
            this.pixelLine[offset + 7] = this.pixelLine[offset + 647] = (data & 0x10101) == 0?background:foreground;
            if(offset < wrapAt) {
                offset += 8;
            } else {
                offset += 648;
                wrapAt += 1280;
            }
        } while(offset < end);

        for(int index = 0; index < height; index += step) {
            this.tileCodes[index] &= 0xfff7ff;
        }

        this.screen.refreshAll(0, 0, 640, 400);
    }

    /**
     * renderMode 3: the same pixels on the first line of each pair, backColor on the second.
     */
    private void drawMonoLineAlt() {
        int step = this.patternWidth >>> 3;
        int height;
        if((height = this.visibleRows * this.pixelRowHeight) < 400) {
            this.fillRect(0, height, 640, 400 - height, this.backColor);
        }

        int foreground = this.altPalette2[7];
        int background = this.backColor;
        int end = height * 640;
        int offset = 0;
        int wrapAt = 632;
        int vramIndex = 0;

        do {
            int data = this.vram2[vramIndex++] & this.planeMask;
            this.pixelLine[offset] = (data & 0x808080) == 0?background:foreground;
            this.pixelLine[offset + 1] = (data & 0x404040) == 0?background:foreground;
            this.pixelLine[offset + 2] = (data & 0x202020) == 0?background:foreground;
            this.pixelLine[offset + 3] = (data & 0x101010) == 0?background:foreground;
            this.pixelLine[offset + 4] = (data & 0x80808) == 0?background:foreground;
            this.pixelLine[offset + 5] = (data & 0x40404) == 0?background:foreground;
            this.pixelLine[offset + 6] = (data & 0x20202) == 0?background:foreground;
            this.pixelLine[offset + 7] = (data & 0x10101) == 0?background:foreground;
            this.pixelLine[offset + 640] = background;
            this.pixelLine[offset + 641] = background;
            this.pixelLine[offset + 642] = background;
            this.pixelLine[offset + 643] = background;
            this.pixelLine[offset + 644] = background;
            this.pixelLine[offset + 645] = background;
            this.pixelLine[offset + 646] = background;
            this.pixelLine[offset + 647] = background;
            if(offset < wrapAt) {
                offset += 8;
            } else {
                offset += 648;
                wrapAt += 1280;
            }
        } while(offset < end);

        for(int index = 0; index < height; index += step) {
            this.tileCodes[index] &= 0xfff7ff;
        }

        this.screen.refreshAll(0, 0, 640, 400);
    }

    /**
     * renderMode 5: one bit per pixel, planeMask not applied, one vram2 entry per 8 pixels in
     * plain row order.
     */
    private void drawPlane2Line() {
        int step = this.patternWidth >>> 3;
        int height;
        if((height = this.visibleRows * this.pixelRowHeight) < 400) {
            this.fillRect(0, height, 640, 400 - height, this.backColor);
        }

        int foreground = this.altPalette2[7];
        int background = this.backColor;
        int end = height * 640;
        int offset = 0;
        int vramIndex = 0;
        // lowerEnd is 128000, which is 200 lines of 640, or end when that is smaller.
        int lowerEnd = end < 128000?end:128000;

        // the lower 200 lines come from the low byte, the rest from the high byte
        do {
            int data = this.vram2[vramIndex++];
            this.pixelLine[offset] = (data & 0x80) == 0?background:foreground;
            this.pixelLine[offset + 1] = (data & 0x40) == 0?background:foreground;
            this.pixelLine[offset + 2] = (data & 0x20) == 0?background:foreground;
            this.pixelLine[offset + 3] = (data & 0x10) == 0?background:foreground;
            this.pixelLine[offset + 4] = (data & 8) == 0?background:foreground;
            this.pixelLine[offset + 5] = (data & 4) == 0?background:foreground;
            this.pixelLine[offset + 6] = (data & 2) == 0?background:foreground;
            this.pixelLine[offset + 7] = (data & 1) == 0?background:foreground;
            offset += 8;
        } while(offset < lowerEnd);

        int upperIndex = vramIndex - 16000;
        for(; offset < end; offset += 8) {
            int data = this.vram2[upperIndex++];
            this.pixelLine[offset] = (data & 0x8000) == 0?background:foreground;
            this.pixelLine[offset + 1] = (data & 0x4000) == 0?background:foreground;
            this.pixelLine[offset + 2] = (data & 0x2000) == 0?background:foreground;
            this.pixelLine[offset + 3] = (data & 0x1000) == 0?background:foreground;
            this.pixelLine[offset + 4] = (data & 0x800) == 0?background:foreground;
            this.pixelLine[offset + 5] = (data & 0x400) == 0?background:foreground;
            this.pixelLine[offset + 6] = (data & 0x200) == 0?background:foreground;
            this.pixelLine[offset + 7] = (data & 0x100) == 0?background:foreground;
        }

        for(int index = 0; index < height; index += step) {
            this.tileCodes[index] &= 0xfff7ff;
        }

        this.screen.refreshAll(0, 0, 640, 400);
    }

    /**
     * Graphics-only flush for renderMode 0. Only cells with bit 11 set are redrawn, and their mark
     * is then cleared. Glyphs are not drawn in this path.
     */
    private void flushTextCells() {
        this.screen.setUpdateRegion(8, this.pixelRowHeight, this.redrawFlag);
        int pixelOffset = 0;
        int rowPixels = this.pixelRowHeight * 640;
        int vramOffset = 0;
        int vramRowStep = this.pixelRowHeight * 40;
        int tile = 0;
        int height = this.visibleRows * this.pixelRowHeight;

        for(int y = 0; y < height; y += this.pixelRowHeight) {
            for(int x = 0; x < 640; x += 8) {
                int code;
                if(((code = this.tileCodes[tile]) & 0x800) == 2048) {
                    // vramOffset + x / 8 is this column's vram2 entry in the current row band.
                    this.drawTextCell(pixelOffset + x, rowPixels, vramOffset + (x >>> 3));
                    this.screen.updatePixels(x, y);
                    this.tileCodes[tile] &= 0xfff7ff;
                }

                ++tile;
            }

            pixelOffset += rowPixels;
            vramOffset += vramRowStep;
        }

        this.screen.repaintDirty();
    }

    /**
     * 16-pixel form: x steps by 16 and tile by 2, so only even tiles are checked, and x >>> 3 is
     * the even column of each pair.
     */
    private void flushTextCells16() {
        this.screen.setUpdateRegion(16, this.pixelRowHeight, this.redrawFlag);
        int pixelOffset = 0;
        int rowPixels = this.pixelRowHeight * 640;
        int vramOffset = 0;
        int vramRowStep = this.pixelRowHeight * 40;
        int tile = 0;
        int height = this.visibleRows * this.pixelRowHeight;

        for(int y = 0; y < height; y += this.pixelRowHeight) {
            for(int x = 0; x < 640; x += 16) {
                int code;
                if(((code = this.tileCodes[tile]) & 0x800) == 2048) {
                    this.drawTextCell16(pixelOffset + x, rowPixels, vramOffset + (x >>> 3));
                    this.screen.updatePixels(x, y);
                    this.tileCodes[tile] &= 0xfff7ff;
                }

                tile += 2;
            }

            pixelOffset += rowPixels;
            vramOffset += vramRowStep;
        }

        this.screen.repaintDirty();
    }

    /**
     * Flush for renderMode 1, leaving the second line of each pair in backColor.
     */
    private void flushTextCellsAlt() {
        this.screen.setUpdateRegion(8, this.pixelRowHeight, this.redrawFlag);
        int pixelOffset = 0;
        int rowPixels = this.pixelRowHeight * 640;
        int vramOffset = 0;
        int vramRowStep = this.pixelRowHeight * 40;
        int tile = 0;
        int height = this.visibleRows * this.pixelRowHeight;

        for(int y = 0; y < height; y += this.pixelRowHeight) {
            for(int x = 0; x < 640; x += 8) {
                int code;
                if(((code = this.tileCodes[tile]) & 0x800) == 2048) {
                    this.drawTextCellAlt(pixelOffset + x, rowPixels, vramOffset + (x >>> 3));
                    this.screen.updatePixels(x, y);
                    this.tileCodes[tile] &= 0xfff7ff;
                }

                ++tile;
            }

            pixelOffset += rowPixels;
            vramOffset += vramRowStep;
        }

        this.screen.repaintDirty();
    }

    /**
     * 16-pixel flush for renderMode 1.
     */
    private void flushTextCells16Alt() {
        this.screen.setUpdateRegion(16, this.pixelRowHeight, this.redrawFlag);
        int pixelOffset = 0;
        int rowPixels = this.pixelRowHeight * 640;
        int vramOffset = 0;
        int vramRowStep = this.pixelRowHeight * 40;
        int tile = 0;
        int height = this.visibleRows * this.pixelRowHeight;

        for(int y = 0; y < height; y += this.pixelRowHeight) {
            for(int x = 0; x < 640; x += 16) {
                int code;
                if(((code = this.tileCodes[tile]) & 0x800) == 2048) {
                    this.drawTextCell16Alt(pixelOffset + x, rowPixels, vramOffset + (x >>> 3));
                    this.screen.updatePixels(x, y);
                    this.tileCodes[tile] &= 0xfff7ff;
                }

                tile += 2;
            }

            pixelOffset += rowPixels;
            vramOffset += vramRowStep;
        }

        this.screen.repaintDirty();
    }

    /**
     * Flush for renderModes 2 and 4, in backColor and altPalette2[7] on both lines of each pair.
     */
    private void flushColorCells() {
        this.screen.setUpdateRegion(8, this.pixelRowHeight, this.redrawFlag);
        int pixelOffset = 0;
        int rowPixels = this.pixelRowHeight * 640;
        int vramOffset = 0;
        int vramRowStep = this.pixelRowHeight * 40;
        int tile = 0;
        int height = this.visibleRows * this.pixelRowHeight;

        for(int y = 0; y < height; y += this.pixelRowHeight) {
            for(int x = 0; x < 640; x += 8) {
                int code;
                if(((code = this.tileCodes[tile]) & 0x800) == 2048) {
                    this.drawColorCell(pixelOffset + x, rowPixels, vramOffset + (x >>> 3), this.backColor, this.altPalette2[7]);
                    this.screen.updatePixels(x, y);
                    this.tileCodes[tile] &= 0xfff7ff;
                }

                ++tile;
            }

            pixelOffset += rowPixels;
            vramOffset += vramRowStep;
        }

        this.screen.repaintDirty();
    }

    /**
     * 16-pixel flush for renderModes 2 and 4.
     */
    private void flushColorCells16() {
        this.screen.setUpdateRegion(16, this.pixelRowHeight, this.redrawFlag);
        int pixelOffset = 0;
        int rowPixels = this.pixelRowHeight * 640;
        int vramOffset = 0;
        int vramRowStep = this.pixelRowHeight * 40;
        int tile = 0;
        int height = this.visibleRows * this.pixelRowHeight;

        for(int y = 0; y < height; y += this.pixelRowHeight) {
            for(int x = 0; x < 640; x += 16) {
                int code;
                if(((code = this.tileCodes[tile]) & 0x800) == 2048) {
                    this.drawColorCell16(pixelOffset + x, rowPixels, vramOffset + (x >>> 3), this.backColor, this.altPalette2[7]);
                    this.screen.updatePixels(x, y);
                    this.tileCodes[tile] &= 0xfff7ff;
                }

                tile += 2;
            }

            pixelOffset += rowPixels;
            vramOffset += vramRowStep;
        }

        this.screen.repaintDirty();
    }

    /**
     * Flush for renderMode 3: two colors on the first line of each pair, background on the second.
     */
    private void flushColorCellsAlt() {
        this.screen.setUpdateRegion(8, this.pixelRowHeight, this.redrawFlag);
        int pixelOffset = 0;
        int rowPixels = this.pixelRowHeight * 640;
        int vramOffset = 0;
        int vramRowStep = this.pixelRowHeight * 40;
        int tile = 0;
        int height = this.visibleRows * this.pixelRowHeight;

        for(int y = 0; y < height; y += this.pixelRowHeight) {
            for(int x = 0; x < 640; x += 8) {
                int code;
                if(((code = this.tileCodes[tile]) & 0x800) == 2048) {
                    this.drawFlatCell(pixelOffset + x, rowPixels, vramOffset + (x >>> 3), this.backColor, this.altPalette2[7]);
                    this.screen.updatePixels(x, y);
                    this.tileCodes[tile] &= 0xfff7ff;
                }

                ++tile;
            }

            pixelOffset += rowPixels;
            vramOffset += vramRowStep;
        }

        this.screen.repaintDirty();
    }

    /**
     * 16-pixel flush for renderMode 3.
     */
    private void flushColorCells16Alt() {
        this.screen.setUpdateRegion(16, this.pixelRowHeight, this.redrawFlag);
        int pixelOffset = 0;
        int rowPixels = this.pixelRowHeight * 640;
        int vramOffset = 0;
        int vramRowStep = this.pixelRowHeight * 40;
        int tile = 0;
        int height = this.visibleRows * this.pixelRowHeight;

        for(int y = 0; y < height; y += this.pixelRowHeight) {
            for(int x = 0; x < 640; x += 16) {
                int code;
                if(((code = this.tileCodes[tile]) & 0x800) == 2048) {
                    this.drawFlatCell16(pixelOffset + x, rowPixels, vramOffset + (x >>> 3), this.backColor, this.altPalette2[7]);
                    this.screen.updatePixels(x, y);
                    this.tileCodes[tile] &= 0xfff7ff;
                }

                tile += 2;
            }

            pixelOffset += rowPixels;
            vramOffset += vramRowStep;
        }

        this.screen.repaintDirty();
    }

    /**
     * Flush for renderMode 5 using drawMonoCell, whose row band spans 80 * h entries.
     */
    private void flushColorCellsWide() {
        this.screen.setUpdateRegion(8, this.pixelRowHeight, this.redrawFlag);
        int pixelOffset = 0;
        int rowPixels = this.pixelRowHeight * 640;
        int vramOffset = 0;
        int vramRowStep = this.pixelRowHeight * 80;
        int tile = 0;
        int height = this.visibleRows * this.pixelRowHeight;

        for(int y = 0; y < height; y += this.pixelRowHeight) {
            for(int x = 0; x < 640; x += 8) {
                int code;
                if(((code = this.tileCodes[tile]) & 0x800) == 2048) {
                    this.drawMonoCell(pixelOffset + x, rowPixels, vramOffset + (x >>> 3), this.backColor, this.altPalette2[7]);
                    this.screen.updatePixels(x, y);
                    this.tileCodes[tile] &= 0xfff7ff;
                }

                ++tile;
            }

            pixelOffset += rowPixels;
            vramOffset += vramRowStep;
        }

        this.screen.repaintDirty();
    }

    /**
     * 16-pixel flush for renderMode 5.
     */
    private void flushColorCells16Wide() {
        this.screen.setUpdateRegion(16, this.pixelRowHeight, this.redrawFlag);
        int pixelOffset = 0;
        int rowPixels = this.pixelRowHeight * 640;
        int vramOffset = 0;
        int vramRowStep = this.pixelRowHeight * 80;
        int tile = 0;
        int height = this.visibleRows * this.pixelRowHeight;

        for(int y = 0; y < height; y += this.pixelRowHeight) {
            for(int x = 0; x < 640; x += 16) {
                int code;
                if(((code = this.tileCodes[tile]) & 0x800) == 2048) {
                    this.drawMonoCell16(pixelOffset + x, rowPixels, vramOffset + (x >>> 3), this.backColor, this.altPalette2[7]);
                    this.screen.updatePixels(x, y);
                    this.tileCodes[tile] &= 0xfff7ff;
                }

                tile += 2;
            }

            pixelOffset += rowPixels;
            vramOffset += vramRowStep;
        }

        this.screen.repaintDirty();
    }

    /**
     * Paints the graphics area from pixel 0 up to end with activePalette colors, both lines of
     * each pair alike. At least one group is written even when end is 0.
     */
    private final void drawPaletteLine(int end) {
        int offset = 0;
        int wrapAt = 632;
        int vramIndex = 0;

        do {
            int data = this.vram2[vramIndex++] & this.planeMask;
            int data7 = data >>> 7;
            int data14 = data7 >>> 7;
            // The palette index takes one bit from each byte plane: plane 0 gives bit 0, plane 1
            // bit 1 and plane 2 bit 2. E.g. data 0x800080 gives (0x80 | 0x200) >>> 7 = 5.
            this.pixelLine[offset + 640] = this.pixelLine[offset] = this.activePalette[(data & 0x80 | data7 & 0x100 | data14 & 0x200) >>> 7];
            this.pixelLine[offset + 1] = this.pixelLine[offset + 641] = this.activePalette[(data & 0x40 | data7 & 0x80 | data14 & 0x100) >>> 6];
            this.pixelLine[offset + 2] = this.pixelLine[offset + 642] = this.activePalette[(data & 0x20 | data7 & 0x40 | data14 & 0x80) >>> 5];
            this.pixelLine[offset + 3] = this.pixelLine[offset + 643] = this.activePalette[(data & 0x10 | data7 & 0x20 | data14 & 0x40) >>> 4];
            this.pixelLine[offset + 4] = this.pixelLine[offset + 644] = this.activePalette[(data & 8 | data7 & 0x10 | data14 & 0x20) >>> 3];
            this.pixelLine[offset + 5] = this.pixelLine[offset + 645] = this.activePalette[(data & 4 | data7 & 8 | data14 & 0x10) >>> 2];
            this.pixelLine[offset + 6] = this.pixelLine[offset + 646] = this.activePalette[(data & 2 | data7 & 4 | data14 & 8) >>> 1];
            this.pixelLine[offset + 7] = this.pixelLine[offset + 647] = this.activePalette[data & 1 | data7 & 2 | data14 & 4];
            if(offset < wrapAt) {
                offset += 8;
            } else {
                offset += 648;
                wrapAt += 1280;
            }
        } while(offset < end);

    }

    /**
     * One 8-pixel column of a text row. Each pass paints a line pair from one entry, then moves
     * 1280 pixels and 80 entries down until length is covered; e.g. length 10240 (16 lines) takes
     * 8 passes. The do-loop runs at least once, even for length 0.
     */
    private final void drawTextCell(int offset, int length, int vramIndex) {
        int end = length + offset;

        do {
            int data = this.vram2[vramIndex] & this.planeMask;
            int data7 = data >>> 7;
            int data14 = data7 >>> 7;
            this.pixelLine[offset + 640] = this.pixelLine[offset] = this.activePalette[(data & 0x80 | data7 & 0x100 | data14 & 0x200) >>> 7];
            this.pixelLine[offset + 1] = this.pixelLine[offset + 641] = this.activePalette[(data & 0x40 | data7 & 0x80 | data14 & 0x100) >>> 6];
            this.pixelLine[offset + 2] = this.pixelLine[offset + 642] = this.activePalette[(data & 0x20 | data7 & 0x40 | data14 & 0x80) >>> 5];
            this.pixelLine[offset + 3] = this.pixelLine[offset + 643] = this.activePalette[(data & 0x10 | data7 & 0x20 | data14 & 0x40) >>> 4];
            this.pixelLine[offset + 4] = this.pixelLine[offset + 644] = this.activePalette[(data & 8 | data7 & 0x10 | data14 & 0x20) >>> 3];
            this.pixelLine[offset + 5] = this.pixelLine[offset + 645] = this.activePalette[(data & 4 | data7 & 8 | data14 & 0x10) >>> 2];
            this.pixelLine[offset + 6] = this.pixelLine[offset + 646] = this.activePalette[(data & 2 | data7 & 4 | data14 & 8) >>> 1];
            this.pixelLine[offset + 7] = this.pixelLine[offset + 647] = this.activePalette[data & 1 | data7 & 2 | data14 & 4];
            offset += 1280;
            vramIndex += 80;
        } while(offset < end);

    }

    /**
     * Two adjacent entries fill the 16 pixels of a wide cell, with the same index rule for each.
     */
    private final void drawTextCell16(int offset, int length, int vramIndex) {
        int end = length + offset;

        do {
            int data = this.vram2[vramIndex] & this.planeMask;
            int data7 = data >>> 7;
            int data14 = data7 >>> 7;
            this.pixelLine[offset + 640] = this.pixelLine[offset] = this.activePalette[(data & 0x80 | data7 & 0x100 | data14 & 0x200) >>> 7];
            this.pixelLine[offset + 1] = this.pixelLine[offset + 641] = this.activePalette[(data & 0x40 | data7 & 0x80 | data14 & 0x100) >>> 6];
            this.pixelLine[offset + 2] = this.pixelLine[offset + 642] = this.activePalette[(data & 0x20 | data7 & 0x40 | data14 & 0x80) >>> 5];
            this.pixelLine[offset + 3] = this.pixelLine[offset + 643] = this.activePalette[(data & 0x10 | data7 & 0x20 | data14 & 0x40) >>> 4];
            this.pixelLine[offset + 4] = this.pixelLine[offset + 644] = this.activePalette[(data & 8 | data7 & 0x10 | data14 & 0x20) >>> 3];
            this.pixelLine[offset + 5] = this.pixelLine[offset + 645] = this.activePalette[(data & 4 | data7 & 8 | data14 & 0x10) >>> 2];
            this.pixelLine[offset + 6] = this.pixelLine[offset + 646] = this.activePalette[(data & 2 | data7 & 4 | data14 & 8) >>> 1];
            this.pixelLine[offset + 7] = this.pixelLine[offset + 647] = this.activePalette[data & 1 | data7 & 2 | data14 & 4];
            int next = this.vram2[vramIndex + 1] & this.planeMask;
            int next7 = next >>> 7;
            int next14 = next7 >>> 7;
            this.pixelLine[offset + 8] = this.pixelLine[offset + 648] = this.activePalette[(next & 0x80 | next7 & 0x100 | next14 & 0x200) >>> 7];
            this.pixelLine[offset + 9] = this.pixelLine[offset + 649] = this.activePalette[(next & 0x40 | next7 & 0x80 | next14 & 0x100) >>> 6];
            this.pixelLine[offset + 10] = this.pixelLine[offset + 650] = this.activePalette[(next & 0x20 | next7 & 0x40 | next14 & 0x80) >>> 5];
            this.pixelLine[offset + 11] = this.pixelLine[offset + 651] = this.activePalette[(next & 0x10 | next7 & 0x20 | next14 & 0x40) >>> 4];
            this.pixelLine[offset + 12] = this.pixelLine[offset + 652] = this.activePalette[(next & 8 | next7 & 0x10 | next14 & 0x20) >>> 3];
            this.pixelLine[offset + 13] = this.pixelLine[offset + 653] = this.activePalette[(next & 4 | next7 & 8 | next14 & 0x10) >>> 2];
            this.pixelLine[offset + 14] = this.pixelLine[offset + 654] = this.activePalette[(next & 2 | next7 & 4 | next14 & 8) >>> 1];
            this.pixelLine[offset + 15] = this.pixelLine[offset + 655] = this.activePalette[next & 1 | next7 & 2 | next14 & 4];
            offset += 1280;
            vramIndex += 80;
        } while(offset < end);

    }

    /**
     * Like drawPaletteLine, except that the second line of every pair is backColor.
     */
    private final void drawBlankLine(int end) {
        int offset = 0;
        int wrapAt = 632;
        int vramIndex = 0;

        do {
            int data = this.vram2[vramIndex++] & this.planeMask;
            int data7 = data >>> 7;
            int data14 = data7 >>> 7;
            this.pixelLine[offset] = this.activePalette[(data & 0x80 | data7 & 0x100 | data14 & 0x200) >>> 7];
            this.pixelLine[offset + 1] = this.activePalette[(data & 0x40 | data7 & 0x80 | data14 & 0x100) >>> 6];
            this.pixelLine[offset + 2] = this.activePalette[(data & 0x20 | data7 & 0x40 | data14 & 0x80) >>> 5];
            this.pixelLine[offset + 3] = this.activePalette[(data & 0x10 | data7 & 0x20 | data14 & 0x40) >>> 4];
            this.pixelLine[offset + 4] = this.activePalette[(data & 8 | data7 & 0x10 | data14 & 0x20) >>> 3];
            this.pixelLine[offset + 5] = this.activePalette[(data & 4 | data7 & 8 | data14 & 0x10) >>> 2];
            this.pixelLine[offset + 6] = this.activePalette[(data & 2 | data7 & 4 | data14 & 8) >>> 1];
            this.pixelLine[offset + 7] = this.activePalette[data & 1 | data7 & 2 | data14 & 4];
            int background = this.backColor;
            this.pixelLine[offset + 640] = background;
            this.pixelLine[offset + 641] = background;
            this.pixelLine[offset + 642] = background;
            this.pixelLine[offset + 643] = background;
            this.pixelLine[offset + 644] = background;
            this.pixelLine[offset + 645] = background;
            this.pixelLine[offset + 646] = background;
            this.pixelLine[offset + 647] = background;
            if(offset < wrapAt) {
                offset += 8;
            } else {
                offset += 648;
                wrapAt += 1280;
            }
        } while(offset < end);

    }

    /**
     * One-column form of drawBlankLine, used for the incremental redraw of renderMode 1.
     */
    private final void drawTextCellAlt(int offset, int length, int vramIndex) {
        int end = length + offset;

        do {
            int data = this.vram2[vramIndex] & this.planeMask;
            int data7 = data >>> 7;
            int data14 = data7 >>> 7;
            this.pixelLine[offset] = this.activePalette[(data & 0x80 | data7 & 0x100 | data14 & 0x200) >>> 7];
            this.pixelLine[offset + 1] = this.activePalette[(data & 0x40 | data7 & 0x80 | data14 & 0x100) >>> 6];
            this.pixelLine[offset + 2] = this.activePalette[(data & 0x20 | data7 & 0x40 | data14 & 0x80) >>> 5];
            this.pixelLine[offset + 3] = this.activePalette[(data & 0x10 | data7 & 0x20 | data14 & 0x40) >>> 4];
            this.pixelLine[offset + 4] = this.activePalette[(data & 8 | data7 & 0x10 | data14 & 0x20) >>> 3];
            this.pixelLine[offset + 5] = this.activePalette[(data & 4 | data7 & 8 | data14 & 0x10) >>> 2];
            this.pixelLine[offset + 6] = this.activePalette[(data & 2 | data7 & 4 | data14 & 8) >>> 1];
            this.pixelLine[offset + 7] = this.activePalette[data & 1 | data7 & 2 | data14 & 4];
            int background = this.backColor;
            this.pixelLine[offset + 640] = background;
            this.pixelLine[offset + 641] = background;
            this.pixelLine[offset + 642] = background;
            this.pixelLine[offset + 643] = background;
            this.pixelLine[offset + 644] = background;
            this.pixelLine[offset + 645] = background;
            this.pixelLine[offset + 646] = background;
            this.pixelLine[offset + 647] = background;
            offset += 1280;
            vramIndex += 80;
        } while(offset < end);

    }

    /**
     * 16-pixel form of drawTextCellAlt; all 16 second-line pixels take backColor.
     */
    private final void drawTextCell16Alt(int offset, int length, int vramIndex) {
        int end = length + offset;

        do {
            int data = this.vram2[vramIndex] & this.planeMask;
            int data7 = data >>> 7;
            int data14 = data7 >>> 7;
            this.pixelLine[offset] = this.activePalette[(data & 0x80 | data7 & 0x100 | data14 & 0x200) >>> 7];
            this.pixelLine[offset + 1] = this.activePalette[(data & 0x40 | data7 & 0x80 | data14 & 0x100) >>> 6];
            this.pixelLine[offset + 2] = this.activePalette[(data & 0x20 | data7 & 0x40 | data14 & 0x80) >>> 5];
            this.pixelLine[offset + 3] = this.activePalette[(data & 0x10 | data7 & 0x20 | data14 & 0x40) >>> 4];
            this.pixelLine[offset + 4] = this.activePalette[(data & 8 | data7 & 0x10 | data14 & 0x20) >>> 3];
            this.pixelLine[offset + 5] = this.activePalette[(data & 4 | data7 & 8 | data14 & 0x10) >>> 2];
            this.pixelLine[offset + 6] = this.activePalette[(data & 2 | data7 & 4 | data14 & 8) >>> 1];
            this.pixelLine[offset + 7] = this.activePalette[data & 1 | data7 & 2 | data14 & 4];
            int next = this.vram2[vramIndex + 1] & this.planeMask;
            int next7 = next >>> 7;
            int next14 = next7 >>> 7;
            this.pixelLine[offset + 8] = this.activePalette[(next & 0x80 | next7 & 0x100 | next14 & 0x200) >>> 7];
            this.pixelLine[offset + 9] = this.activePalette[(next & 0x40 | next7 & 0x80 | next14 & 0x100) >>> 6];
            this.pixelLine[offset + 10] = this.activePalette[(next & 0x20 | next7 & 0x40 | next14 & 0x80) >>> 5];
            this.pixelLine[offset + 11] = this.activePalette[(next & 0x10 | next7 & 0x20 | next14 & 0x40) >>> 4];
            this.pixelLine[offset + 12] = this.activePalette[(next & 8 | next7 & 0x10 | next14 & 0x20) >>> 3];
            this.pixelLine[offset + 13] = this.activePalette[(next & 4 | next7 & 8 | next14 & 0x10) >>> 2];
            this.pixelLine[offset + 14] = this.activePalette[(next & 2 | next7 & 4 | next14 & 8) >>> 1];
            this.pixelLine[offset + 15] = this.activePalette[next & 1 | next7 & 2 | next14 & 4];
            int background = this.backColor;
            this.pixelLine[offset + 640] = background;
            this.pixelLine[offset + 641] = background;
            this.pixelLine[offset + 642] = background;
            this.pixelLine[offset + 643] = background;
            this.pixelLine[offset + 644] = background;
            this.pixelLine[offset + 645] = background;
            this.pixelLine[offset + 646] = background;
            this.pixelLine[offset + 647] = background;
            this.pixelLine[offset + 648] = background;
            this.pixelLine[offset + 649] = background;
            this.pixelLine[offset + 650] = background;
            this.pixelLine[offset + 651] = background;
            this.pixelLine[offset + 652] = background;
            this.pixelLine[offset + 653] = background;
            this.pixelLine[offset + 654] = background;
            this.pixelLine[offset + 655] = background;
            offset += 1280;
            vramIndex += 80;
        } while(offset < end);

    }

    /**
     * Two-color cell: a pixel is foreground when any plane left in planeMask has its bit set; e.g.
     * 0x808080 tests bit 7 of all three planes. Both lines of each pair are written.
     */
    private final void drawColorCell(int offset, int length, int vramIndex, int background, int foreground) {
        int end = length + offset;

        do {
            int data = this.vram2[vramIndex] & this.planeMask;
            this.pixelLine[offset + 640] = this.pixelLine[offset] = (data & 0x808080) == 0?background:foreground;
            this.pixelLine[offset + 1] = this.pixelLine[offset + 641] = (data & 0x404040) == 0?background:foreground;
            this.pixelLine[offset + 2] = this.pixelLine[offset + 642] = (data & 0x202020) == 0?background:foreground;
            this.pixelLine[offset + 3] = this.pixelLine[offset + 643] = (data & 0x101010) == 0?background:foreground;
            this.pixelLine[offset + 4] = this.pixelLine[offset + 644] = (data & 0x80808) == 0?background:foreground;
            this.pixelLine[offset + 5] = this.pixelLine[offset + 645] = (data & 0x40404) == 0?background:foreground;
            this.pixelLine[offset + 6] = this.pixelLine[offset + 646] = (data & 0x20202) == 0?background:foreground;
            this.pixelLine[offset + 7] = this.pixelLine[offset + 647] = (data & 0x10101) == 0?background:foreground;
            offset += 1280;
            vramIndex += 80;
        } while(offset < end);

    }

    /**
     * 16-pixel form of drawColorCell, reading two adjacent entries per line pair.
     */
    private final void drawColorCell16(int offset, int length, int vramIndex, int background, int foreground) {
        int end = length + offset;

        do {
            int data = this.vram2[vramIndex] & this.planeMask;
            this.pixelLine[offset + 640] = this.pixelLine[offset] = (data & 0x808080) == 0?background:foreground;
            this.pixelLine[offset + 1] = this.pixelLine[offset + 641] = (data & 0x404040) == 0?background:foreground;
            this.pixelLine[offset + 2] = this.pixelLine[offset + 642] = (data & 0x202020) == 0?background:foreground;
            this.pixelLine[offset + 3] = this.pixelLine[offset + 643] = (data & 0x101010) == 0?background:foreground;
            this.pixelLine[offset + 4] = this.pixelLine[offset + 644] = (data & 0x80808) == 0?background:foreground;
            this.pixelLine[offset + 5] = this.pixelLine[offset + 645] = (data & 0x40404) == 0?background:foreground;
            this.pixelLine[offset + 6] = this.pixelLine[offset + 646] = (data & 0x20202) == 0?background:foreground;
            this.pixelLine[offset + 7] = this.pixelLine[offset + 647] = (data & 0x10101) == 0?background:foreground;
            int next = this.vram2[vramIndex + 1] & this.planeMask;
            this.pixelLine[offset + 8] = this.pixelLine[offset + 648] = (next & 0x808080) == 0?background:foreground;
            this.pixelLine[offset + 9] = this.pixelLine[offset + 649] = (next & 0x404040) == 0?background:foreground;
            this.pixelLine[offset + 10] = this.pixelLine[offset + 650] = (next & 0x202020) == 0?background:foreground;
            this.pixelLine[offset + 11] = this.pixelLine[offset + 651] = (next & 0x101010) == 0?background:foreground;
            this.pixelLine[offset + 12] = this.pixelLine[offset + 652] = (next & 0x80808) == 0?background:foreground;
            this.pixelLine[offset + 13] = this.pixelLine[offset + 653] = (next & 0x40404) == 0?background:foreground;
            this.pixelLine[offset + 14] = this.pixelLine[offset + 654] = (next & 0x20202) == 0?background:foreground;
            this.pixelLine[offset + 15] = this.pixelLine[offset + 655] = (next & 0x10101) == 0?background:foreground;
            offset += 1280;
            vramIndex += 80;
        } while(offset < end);

    }

    /**
     * As drawColorCell, but the second line of each pair is always background.
     */
    private final void drawFlatCell(int offset, int length, int vramIndex, int background, int foreground) {
        int end = length + offset;

        do {
            int data = this.vram2[vramIndex] & this.planeMask;
            this.pixelLine[offset] = (data & 0x808080) == 0?background:foreground;
            this.pixelLine[offset + 1] = (data & 0x404040) == 0?background:foreground;
            this.pixelLine[offset + 2] = (data & 0x202020) == 0?background:foreground;
            this.pixelLine[offset + 3] = (data & 0x101010) == 0?background:foreground;
            this.pixelLine[offset + 4] = (data & 0x80808) == 0?background:foreground;
            this.pixelLine[offset + 5] = (data & 0x40404) == 0?background:foreground;
            this.pixelLine[offset + 6] = (data & 0x20202) == 0?background:foreground;
            this.pixelLine[offset + 7] = (data & 0x10101) == 0?background:foreground;
            this.pixelLine[offset + 640] = background;
            this.pixelLine[offset + 641] = background;
            this.pixelLine[offset + 642] = background;
            this.pixelLine[offset + 643] = background;
            this.pixelLine[offset + 644] = background;
            this.pixelLine[offset + 645] = background;
            this.pixelLine[offset + 646] = background;
            this.pixelLine[offset + 647] = background;
            offset += 1280;
            vramIndex += 80;
        } while(offset < end);

    }

    /**
     * 16-pixel form of drawFlatCell.
     */
    private final void drawFlatCell16(int offset, int length, int vramIndex, int background, int foreground) {
        int end = length + offset;

        do {
            int data = this.vram2[vramIndex] & this.planeMask;
            this.pixelLine[offset] = (data & 0x808080) == 0?background:foreground;
            this.pixelLine[offset + 1] = (data & 0x404040) == 0?background:foreground;
            this.pixelLine[offset + 2] = (data & 0x202020) == 0?background:foreground;
            this.pixelLine[offset + 3] = (data & 0x101010) == 0?background:foreground;
            this.pixelLine[offset + 4] = (data & 0x80808) == 0?background:foreground;
            this.pixelLine[offset + 5] = (data & 0x40404) == 0?background:foreground;
            this.pixelLine[offset + 6] = (data & 0x20202) == 0?background:foreground;
            this.pixelLine[offset + 7] = (data & 0x10101) == 0?background:foreground;
            int next = this.vram2[vramIndex + 1] & this.planeMask;
            this.pixelLine[offset + 8] = (next & 0x808080) == 0?background:foreground;
            this.pixelLine[offset + 9] = (next & 0x404040) == 0?background:foreground;
            this.pixelLine[offset + 10] = (next & 0x202020) == 0?background:foreground;
            this.pixelLine[offset + 11] = (next & 0x101010) == 0?background:foreground;
            this.pixelLine[offset + 12] = (next & 0x80808) == 0?background:foreground;
            this.pixelLine[offset + 13] = (next & 0x40404) == 0?background:foreground;
            this.pixelLine[offset + 14] = (next & 0x20202) == 0?background:foreground;
            this.pixelLine[offset + 15] = (next & 0x10101) == 0?background:foreground;
            this.pixelLine[offset + 640] = background;
            this.pixelLine[offset + 641] = background;
            this.pixelLine[offset + 642] = background;
            this.pixelLine[offset + 643] = background;
            this.pixelLine[offset + 644] = background;
            this.pixelLine[offset + 645] = background;
            this.pixelLine[offset + 646] = background;
            this.pixelLine[offset + 647] = background;
            this.pixelLine[offset + 648] = background;
            this.pixelLine[offset + 649] = background;
            this.pixelLine[offset + 650] = background;
            this.pixelLine[offset + 651] = background;
            this.pixelLine[offset + 652] = background;
            this.pixelLine[offset + 653] = background;
            this.pixelLine[offset + 654] = background;
            this.pixelLine[offset + 655] = background;
            offset += 1280;
            vramIndex += 80;
        } while(offset < end);

    }

    /**
     * One column of a mode-5 row: one entry per pixel line, moving 640 pixels and 80 entries per
     * step. Lines within the first 128000 pixels read the low byte; later ones read the high byte
     * of the entry 16000 earlier, e.g. entry 16005 maps to 5. planeMask is not applied, and length
     * 0 draws nothing.
     */
    private final void drawMonoCell(int offset, int length, int vramIndex, int background, int foreground) {
        int end = length + offset;
        int lowerEnd = end < 128000?end:128000;

        while(offset < lowerEnd) {
            int data = this.vram2[vramIndex];
            this.pixelLine[offset] = (data & 0x80) == 0?background:foreground;
            this.pixelLine[offset + 1] = (data & 0x40) == 0?background:foreground;
            this.pixelLine[offset + 2] = (data & 0x20) == 0?background:foreground;
            this.pixelLine[offset + 3] = (data & 0x10) == 0?background:foreground;
            this.pixelLine[offset + 4] = (data & 8) == 0?background:foreground;
            this.pixelLine[offset + 5] = (data & 4) == 0?background:foreground;
            this.pixelLine[offset + 6] = (data & 2) == 0?background:foreground;
            this.pixelLine[offset + 7] = (data & 1) == 0?background:foreground;
            offset += 640;
            vramIndex += 80;
        }

        int upperIndex = vramIndex - 16000;
        while(offset < end) {
            int data = this.vram2[upperIndex];
            this.pixelLine[offset] = (data & 0x8000) == 0?background:foreground;
            this.pixelLine[offset + 1] = (data & 0x4000) == 0?background:foreground;
            this.pixelLine[offset + 2] = (data & 0x2000) == 0?background:foreground;
            this.pixelLine[offset + 3] = (data & 0x1000) == 0?background:foreground;
            this.pixelLine[offset + 4] = (data & 0x800) == 0?background:foreground;
            this.pixelLine[offset + 5] = (data & 0x400) == 0?background:foreground;
            this.pixelLine[offset + 6] = (data & 0x200) == 0?background:foreground;
            this.pixelLine[offset + 7] = (data & 0x100) == 0?background:foreground;
            offset += 640;
            upperIndex += 80;
        }
    }

    /**
     * 16-pixel form of drawMonoCell, with two adjacent entries per line in each half.
     */
    private final void drawMonoCell16(int offset, int length, int vramIndex, int background, int foreground) {
        int end = length + offset;
        int lowerEnd = end < 128000?end:128000;

        while(offset < lowerEnd) {
            int data = this.vram2[vramIndex];
            this.pixelLine[offset] = (data & 0x80) == 0?background:foreground;
            this.pixelLine[offset + 1] = (data & 0x40) == 0?background:foreground;
            this.pixelLine[offset + 2] = (data & 0x20) == 0?background:foreground;
            this.pixelLine[offset + 3] = (data & 0x10) == 0?background:foreground;
            this.pixelLine[offset + 4] = (data & 8) == 0?background:foreground;
            this.pixelLine[offset + 5] = (data & 4) == 0?background:foreground;
            this.pixelLine[offset + 6] = (data & 2) == 0?background:foreground;
            this.pixelLine[offset + 7] = (data & 1) == 0?background:foreground;
            int next = this.vram2[vramIndex + 1];
            this.pixelLine[offset + 8] = (next & 0x80) == 0?background:foreground;
            this.pixelLine[offset + 9] = (next & 0x40) == 0?background:foreground;
            this.pixelLine[offset + 10] = (next & 0x20) == 0?background:foreground;
            this.pixelLine[offset + 11] = (next & 0x10) == 0?background:foreground;
            this.pixelLine[offset + 12] = (next & 8) == 0?background:foreground;
            this.pixelLine[offset + 13] = (next & 4) == 0?background:foreground;
            this.pixelLine[offset + 14] = (next & 2) == 0?background:foreground;
            this.pixelLine[offset + 15] = (next & 1) == 0?background:foreground;
            offset += 640;
            vramIndex += 80;
        }

        int upperIndex = vramIndex - 16000;
        while(offset < end) {
            int data = this.vram2[upperIndex];
            this.pixelLine[offset] = (data & 0x8000) == 0?background:foreground;
            this.pixelLine[offset + 1] = (data & 0x4000) == 0?background:foreground;
            this.pixelLine[offset + 2] = (data & 0x2000) == 0?background:foreground;
            this.pixelLine[offset + 3] = (data & 0x1000) == 0?background:foreground;
            this.pixelLine[offset + 4] = (data & 0x800) == 0?background:foreground;
            this.pixelLine[offset + 5] = (data & 0x400) == 0?background:foreground;
            this.pixelLine[offset + 6] = (data & 0x200) == 0?background:foreground;
            this.pixelLine[offset + 7] = (data & 0x100) == 0?background:foreground;
            int next = this.vram2[upperIndex + 1];
            this.pixelLine[offset + 8] = (next & 0x8000) == 0?background:foreground;
            this.pixelLine[offset + 9] = (next & 0x4000) == 0?background:foreground;
            this.pixelLine[offset + 10] = (next & 0x2000) == 0?background:foreground;
            this.pixelLine[offset + 11] = (next & 0x1000) == 0?background:foreground;
            this.pixelLine[offset + 12] = (next & 0x800) == 0?background:foreground;
            this.pixelLine[offset + 13] = (next & 0x400) == 0?background:foreground;
            this.pixelLine[offset + 14] = (next & 0x200) == 0?background:foreground;
            this.pixelLine[offset + 15] = (next & 0x100) == 0?background:foreground;
            offset += 640;
            upperIndex += 80;
        }
    }

    // Builds the 80 tile codes of one text row from the character codes and their attribute pairs.
    protected final void fetchLineTiles(int tileOffset, int step) {
        // With interlaceFlag set, odd rows (tileOffset / 80 odd) get code 4096 in every column.
        // lineAddress is not advanced, so the next row continues from the same address.
        if(this.interlaceFlag && (tileOffset / 80 & 1) == 1) {
            for(int col = 0; col < 80; col++) {
                this.tileCodes[tileOffset + col] = 4096;
            }
            return;
        }
        int address = this.lineAddress;
        int codeBits;
        int codeOffset;
        int attrMask;
        // When phase is not locked and planes are on, every character becomes 0 and attrMask
        // becomes 0. The address still walks past the row so that the attribute pairs are read
        // from the right place.
        if(!this.phaseLocked && this.colorMask != 0) {
            codeBits = 0;
            codeOffset = 0;
            for(int col = 0; col < 80; col += step) {
                this.rowPatternCodes[col] = 0;
                address += step;
                // An address past nameTableEnd is wound back by ramBlockSize, repeatedly, until it
                // lies inside.
                while(address >= this.nameTableEnd) {
                    address -= this.ramBlockSize;
                }
            }
            attrMask = 0;
        } else {
            codeBits = this.resetCounter;
            codeOffset = this.borderOffset;
            for(int col = 0; col < 80; col += step) {
                // Characters are read with pageBaseOffset ORed in. With step 2 only the even
                // columns of rowPatternCodes are written.
                this.rowPatternCodes[col] = this.vram[address | this.pageBaseOffset];
                address += step;
                while(address >= this.nameTableEnd) {
                    address -= this.ramBlockSize;
                }
            }
            // attrMask 55 (0x37) keeps bits 0 to 2 and bits 4 to 5 of an attribute value.
            attrMask = 55;
        }

        // Attribute pairs follow the characters: spriteCount pairs of a 7-bit position byte and a
        // value byte, wrapping to nameTableBase at nameTableEnd. Each position sets spritePending
        // for the column where its value takes effect, and the values are kept in order in
        // spriteAttrs.
        if(this.spriteCount > 0) {
            int lastPosition = 0;
            for(int index = 0; index < this.spriteCount; index++) {
                lastPosition = this.vram[address | this.pageBaseOffset] & 0x7f;
                this.spritePending[lastPosition] = true;
                address++;
                if(address == this.nameTableEnd) {
                    address = this.nameTableBase;
                }
                this.spriteAttrs[index] = this.vram[address | this.pageBaseOffset];
                address++;
                if(address == this.nameTableEnd) {
                    address = this.nameTableBase;
                }
            }

            // pendingPattern is cleared at the first row of a frame. Once set by a final
            // attribute, it fills every later row with one code.
            if(tileOffset == 0) {
                this.pendingPattern = 0;
            }

            if(this.pendingPattern > 0) {
                int pattern = this.pendingPattern;
                for(int col = 0; col < 80; col++) {
                    this.tileCodes[tileOffset + col] = pattern;
                    this.spritePending[col] = false;
                }
            } else {
                int attribute;
                int offset;
                // Bit 8 of the carried attribute decides whether codeBits and codeOffset apply.
                if((this.attributeState & 0x100) == 0) {
                    attribute = this.attributeState | codeBits;
                    offset = codeOffset;
                } else {
                    attribute = this.attributeState;
                    offset = 0;
                }

                int attrIndex = 0;
                // In screenMode 2, a value with bit 3 clear replaces the bits from 12 up using
                // attrMask and keeps bits 0x780380. With bit 3 set, bits 5 to 7 go to color bits
                // 20 to 22, e.g. 0xE8 gives color 7, and bit 4 chooses bit 8 with no offset or
                // codeBits with codeOffset.
                if(this.screenMode == 2) {
                    for(int col = 0; col < 80; col++) {
                        if(this.spritePending[col]) {
                            int value;
                            if(((value = this.spriteAttrs[attrIndex++]) & 8) == 0) {
                                attribute = attribute & 0x780380 | (value & attrMask) << 12;
                            } else if((value & 0x10) == 0) {
                                attribute = attribute & 0x37000 | (value & 0xe0) << 15 | this.attributeBase | codeBits;
                                offset = codeOffset;
                            } else {
                                attribute = attribute & 0x37000 | (value & 0xe0) << 15 | this.attributeBase | 0x100;
                                offset = 0;
                            }
                            this.spritePending[col] = false;
                        }

                        // Codes of 128 and above get the offset added after the OR. E.g. code 200
                        // with codeOffset -128 ends up with 72 in its low byte.
                        if(this.rowPatternCodes[col] < 128) {
                            this.tileCodes[tileOffset + col] = attribute | this.rowPatternCodes[col];
                        } else {
                            this.tileCodes[tileOffset + col] = (attribute | this.rowPatternCodes[col]) + offset;
                        }
                    }
                } else {
                    // In other screen modes the color is 7. Bit 7 clear sets bits 12 and up from
                    // the value and adds codeBits; bit 7 set adds bit 8 and no offset.
                    for(int col = 0; col < 80; col++) {
                        if(this.spritePending[col]) {
                            int value;
                            if(((value = this.spriteAttrs[attrIndex++]) & 0x80) == 0) {
                                attribute = (value & attrMask) << 12 | 0x700000 | codeBits;
                                offset = codeOffset;
                            } else {
                                attribute = (value & attrMask) << 12 | 0x700100;
                                offset = 0;
                            }
                            this.spritePending[col] = false;
                        }

                        if(this.rowPatternCodes[col] < 128) {
                            this.tileCodes[tileOffset + col] = attribute | this.rowPatternCodes[col];
                        } else {
                            this.tileCodes[tileOffset + col] = (attribute | this.rowPatternCodes[col]) + offset;
                        }
                    }
                }

                // Only bits 0x705100 carry on to the next row: color bits 20 to 22, bits 12 and
                // 14, and bit 8.
                this.attributeState = attribute & 0x705100;
            }

            // A final position in 0x60 to 0x6F acts on its value. Bit 0 moves the address ahead by
            // (row + 1) * rowStride, and bit 1 starts pendingPattern for the rows that follow.
            if((lastPosition & 0x70) == 96) {
                int lastAttr;
                if(((lastAttr = this.spriteAttrs[this.spriteCount - 1]) & 1) == 1) {
                    address += (tileOffset / 80 + 1) * this.rowStride;
                    while(address >= this.nameTableEnd) {
                        address -= this.ramBlockSize;
                    }
                }

                if((lastAttr & 2) == 2) {
                    this.pendingPattern = this.screenMode == 2?4096:7344128;
                }
            }
        } else {
            // No attribute pairs: every cell gets color 7 plus codeBits, and codes of 128 and
            // above get codeOffset.
            int attribute = 0x700000 | codeBits;
            for(int col = 0; col < 80; col++) {
                if(this.rowPatternCodes[col] < 128) {
                    this.tileCodes[tileOffset + col] = attribute | this.rowPatternCodes[col];
                } else {
                    this.tileCodes[tileOffset + col] = (attribute | this.rowPatternCodes[col]) + codeOffset;
                }
            }
        }

        // Saved so that the next row continues after this row's characters and attributes.
        this.lineAddress = address;
    }

    /**
     * Applies new timing flags. When palMode flips, bit 0 of displayMode follows it while bits 1
     * to 2 stay, renderMode and the render state are rebuilt, and statusBase is updated. The hooks
     * and the cycle budget are refreshed in every case.
     */
    public final void onLineEnd(int timingFlags) {
        boolean oldPalMode = this.palMode;
        this.setTimingMode(timingFlags);
        if(this.isEnabled()) {
            this.updateCycleBudget2();
        }

        if(oldPalMode ^ this.palMode) {
            this.needsRefresh = true;
            this.displayMode = this.displayMode & 6 | (this.palMode?1:0);
            this.renderMode = this.displayMode < 5?this.displayMode & this.phaseMask:this.displayMode;
            this.updateRenderState();
            this.statusBase = this.palMode?0:2;
        }

        this.onRefresh();
        this.onDisplayChange();
        this.updateCycleBudget();
    }

    /**
     * palMode is set when bit 10 (0x400) is clear. The line table and bounds are rebuilt before
     * scanCycles is chosen; e.g. flags 0x400 give palMode false and 178.
     */
    protected void setTimingMode(int timingFlags) {
        this.palMode = (timingFlags & 0x400) == 0;
        this.selectLineTable();
        this.computeLineBounds();
        this.scanCycles = this.palMode?243:178;
    }

    /**
     * Zero while altMode is set; otherwise scanCycles 243 give lineCycles 243 and lineStalls 204.
     */
    protected void updateCycleBudget2() {
        this.lineCycles = this.altMode?0:this.scanCycles;
        this.lineStalls = this.lineCycles / 7 * 6;
    }

    /**
     * Returns true in this class; an override returning false skips the budget refresh in
     * resetBuffers and onLineEnd.
     */
    protected boolean isEnabled() {
        return true;
    }

    /**
     * Hook with no body here; onLineEnd calls it before onDisplayChange.
     */
    protected void onRefresh() {
    }

    /**
     * Identity mapping: entry i holds color i.
     */
    protected void resetPaletteIndices() {
        for(int index = 0; index < 8; ++index) {
            this.paletteIndex[index] = index;
        }

    }

    /**
     * Mode 0 rebuilds grayPalette: colorTable[0] at index 0, colorTable[7] at 1 to 7 and
     * colorTable[8] at 8. Any mode then reapplies the current layout's palettes.
     */
    protected void updateBackColor(int mode) {
        if(mode == 0) {
            this.grayPalette[0] = this.colorTable[0];
            int white = this.colorTable[7];

            for(int index = 1; index < 8; ++index) {
                this.grayPalette[index] = white;
            }

            this.grayPalette[8] = this.colorTable[8];
        }

        this.updatePaletteByMode();
    }

    /**
     * Points activePalette, altPalette2 and palette at the arrays for planeLayout and sets
     * hasPalette and colorMask; an unknown layout leaves all of them unchanged. The render state
     * is rebuilt last because planeMask and backColor depend on these values.
     */
    protected void updatePaletteByMode() {
        switch(this.planeLayout) {
        case 0:
            // Layout 0 refreshes palette2 from paletteIndex on every call, so mappings set through
            // setPaletteEntry are kept.
            for(int index = 0; index < 8; ++index) {
                this.palette2[index] = this.colorTable[this.paletteIndex[index]];
            }

            this.activePalette = this.palette2;
            this.altPalette2 = this.colorTable;
            this.palette = this.colorTable;
            this.hasPalette = true;
            this.colorMask = 16777215;
            break;
        case 1:
            this.activePalette = this.grayPalette;
            this.altPalette2 = this.grayPalette;
            this.palette = this.grayPalette;
            this.hasPalette = true;
            this.colorMask = 0;
            break;
        case 2:
        case 3:
        case 4:
            this.activePalette = this.grayPalette;
            this.altPalette2 = this.grayPalette;
            this.palette = this.grayPalette;
            this.hasPalette = false;
            // (planeLayout - 2) << 3 is 0, 8 or 16, so layouts 2, 3 and 4 keep the low, middle and
            // high byte plane.
            this.colorMask = 255 << (this.planeLayout - 2 << 3);
            break;
        default:
            break;
        }

        this.updateRenderState();
    }

    /**
     * Sets planeLayout to layout, reapplies the palettes and calls markDirty(Integer.MIN_VALUE).
     */
    public void onVBlank(int layout) {
        this.planeLayout = layout;
        this.updatePaletteByMode();
        this.markDirty(Integer.MIN_VALUE);
    }

    /**
     * Toggles phaseMask between 255 and 254 and returns true when it is now 254. renderMode is
     * recomputed, and markDirty called, only for odd displayMode; displayMode 5 escapes the mask
     * and stays 5.
     */
    public final boolean isDebugMode() {
        this.phaseMask ^= 1;
        if((this.displayMode & 1) == 1) {
            this.renderMode = this.displayMode < 5?this.displayMode & this.phaseMask:this.displayMode;
            this.markDirty(Integer.MIN_VALUE);
        }

        return this.phaseMask == 254;
    }

    /**
     * Bit 0 sets displayFlag. The border offsets are recomputed at once, and the resulting option
     * word is returned.
     */
    public final int setOptionFlags(int flags) {
        this.displayFlag = (flags & 1) == 1;
        this.updateBorderOffset();
        return this.getOptionFlags();
    }

    /**
     * Only bit 0 is defined: 1 while displayFlag is set.
     */
    public final int getOptionFlags() {
        return this.displayFlag?1:0;
    }
}
