/*
 * Turns register writes and video memory into 640x400 pixel frames that put an 80-column tile
 * layer together with three-plane bitmap graphics read from patternTable2. setControl, setScroll,
 * setPalette and onLineEnd change mode bits, plane masks and colours through updatePalette,
 * updateOffsets and updatePaletteTable. markAndTakeCycles sets the 0x800 touched flag on cells hit
 * by a memory write and returns a cycle cost. renderFrame picks a bank buffer and compares a state
 * key with the one saved for that bank. It then redraws the whole page, redraws only changed
 * cells, or fills one colour, and every row first passes through fetchLineTiles, which builds tile
 * words from vram.
 */
package hal8999.video;

import emu.pc88.ConfigLoader;
import hal8999.j80.peripheral.TapeDecoder;

// 640x400 renderer for 80-column text over bitmap planes. Tile words carry a touched flag
// at 0x800 and their colour index from bit 20.
public final class TileLayerRenderer extends TileRenderer {

    /**
     * Last accepted control value, kept as value & 0x9c (bits 7, 4, 3 and 2). setControl compares
     * against it to skip repeated writes and to see whether only bit 4 changed.
     */
    private int control2;
    /**
     * Low seven bits of the last scroll write. updatePalette reads 2, 3, 4 or all 7 of them as
     * ctrl3, depending on mode.
     */
    private int scrollOffset;
    /**
     * Set by updatePalette: true in modes 2, 6 and 7 and false in the others. While it is true,
     * the display-off path of renderFrame skips the cached flush and only sets the display bank
     * colour.
     */
    private boolean dualMode;
    /**
     * True when every ctrl3 bit above bit 0 is set for the current mode; in mode 5 that means
     * scrollOffset & 6 == 6. While it is true, renderFrame compares only controlWord and uses the
     * renderPage routines, and modes 4 and 5 take backdrop index 0.
     */
    private boolean flipped;
    /**
     * Cleared by a setScroll value with bit 0 set. While it is false, fetchLineTiles stores zero
     * pattern codes and drops the attribute bits, and setRegisterFlags keeps the pending flag low.
     */
    private boolean spritesEnabled;
    /**
     * Per-lane plane mask for the words at the base index of patternTable2. In mode 5 it is
     * 0xffffff or 0; in modes 6 and 7 it is any mix of the three 8-bit lanes, built from scroll
     * bits 3 to 1.
     */
    private int colorMask;
    /**
     * Plane mask applied to the front word in the 16-pixel composers. Mode 5 copies it from maskB
     * or colorMask, depending on control bit 2.
     */
    private int maskA;
    /**
     * Plane mask for the words 8192 entries further on in patternTable2; drawFourColor16 and
     * blitShaded OR these words in. Mode 5 sets it from scroll bit 2 and mode 7 from bits 6 to 4.
     */
    private int maskB;
    /**
     * Plane mask applied to the back word. Back pixels show only where the front word has no plane
     * bit.
     */
    private int maskC;
    /**
     * limitA and offsetA place the two source blocks: the back word is read at offsetA + i and the
     * front word at limitA + i, because the composers add limitA - offsetA. Mode 5 sets them to
     * 0x2000/0 or 0/0x2000, so colorMask stays on block 0 and maskB on block 0x2000, and only the
     * block that is in front changes.
     */
    private int limitA;
    private int offsetA;
    /**
     * True when control bit 3 is clear, and recomputed only when bits 7, 3 or 2 of the control
     * value change. It picks between the Dual and Layered routines for mode + patternWidth 12, 13,
     * 20 and 21. Under altPalette it makes renderCleared and renderBlankLine fill the whole
     * screen, and makes drawSpritesA, B and C return early.
     */
    private boolean hiColor;
    /**
     * 176 when bit 8 of the last updateBase value is clear, else 0. updateOffsets turns it into
     * stepLong and stepShort.
     */
    private int baseOffset;
    /**
     * Eight 3-bit indexes into colorTable, one per logical colour. reset sets them to the identity
     * 0..7.
     */
    private int[] paletteIndex;
    /**
     * Resolved colours for paletteIndex, read as paletteColor[index] by the composers that decode
     * a 3-bit plane index. updatePaletteTable rebuilds it, and setPalette patches one entry at a
     * time.
     */
    private int[] paletteColor;

    public TileLayerRenderer(ConfigLoader c, int initialCtrl, TapeDecoder bus, int[] vram, int[] attrRam) {
        super(c, bus, vram, attrRam, 256);
        // updateBase writes only baseOffset, so it can run before the arrays are allocated.
        updateBase(initialCtrl);
        paletteIndex = new int[8];
        paletteColor = new int[8];
        this.palette = colorTable;
        loadConfigFile(0, c.crtFiles[0]);
        // reset(false) runs last, so the identity palette and the derived offsets are in place
        // once construction finishes.
        reset(false);
    }

    /**
     * Ignores its argument and zeroes resetCounter and borderOffset. setControl later sets
     * resetCounter again from control bit 4.
     */
    @Override
    protected final void applyConfig(ConfigLoader c) {
        resetCounter = 0;
        borderOffset = 0;
    }

    /**
     * Returns the register state to start values: control, scroll and colour index cleared,
     * r12base 0 so that updateOffsets uses baseOffset, sprites enabled, and an identity palette.
     * mode, hiColor and the plane masks are not set in this method. updatePaletteTable must run
     * after the identity loop so that paletteColor[i] becomes colorTable[i].
     */
    public final void reset(boolean hard) {
        clearRegisters(hard);
        r12base = 0;
        dualMode = false;
        flipped = false;
        spritesEnabled = true;
        control = 0;
        colorIndex = 0;
        control2 = 0;
        scrollOffset = 0;
        for (int i = 0; i < 8; i++) {
            paletteIndex[i] = i;
        }
        // r12base is cleared before updateOffsets, so stepLong takes baseOffset. With baseOffset
        // 176 this gives stepLong 176 and stepShort 150.
        updateOffsets();
        updatePaletteTable();
        updateCycleBudget();
        updateRowStride();
        markDirty(Integer.MIN_VALUE);
    }

    protected final void resetSignals() {}

    /**
     * Keeps bits 7, 4, 3 and 2 of value. A write that leaves all four bits unchanged does nothing.
     */
    public final void setControl(int value) {
        int ctrl = value & 0x9c;

        if (ctrl == control2) {
            return;
        }

        // resetCounter is updated before the check on bits 7, 3 and 2, so it follows bit 4 even on
        // writes that return early.
        resetCounter = (ctrl & 0x10) == 0 ? 0 : 512;

        // When only bit 4 differs, the new value is recorded and the method returns. For example,
        // with control2 0x80, the value 0x90 sets resetCounter to 512 and leaves mode, palette and
        // hiColor unchanged.
        if ((control2 & 0x8c) == (ctrl & 0x8c)) {
            control2 = ctrl;
            return;
        }

        control2 = ctrl;
        // Bit 7 gives r12base 4, moving the mode into 4-7 and pageBaseOffset from 0xC000 to
        // 0x8000. Value 0x88 gives mode 4 | (mode & 3) and hiColor false.
        r12base = (ctrl & 0x80) >>> 5;
        // pageBaseOffset is ORed into every vram address fetchLineTiles reads and into the
        // findBank lookup in renderFrame.
        pageBaseOffset = r12base == 0 ? 49152 : 32768;
        // The low two mode bits survive, so flipping bit 7 moves between mode n and n + 4; for
        // example, mode 1 becomes 5 and mode 6 becomes 2.
        mode = r12base | (mode & 3);
        // updateOffsets reads the new r12base, so it must come after it.
        updateOffsets();
        updateCycleBudget();
        // updatePalette runs after mode and r12base are set, so it derives the masks and keys for
        // the new mode. hiColor is set afterwards, and updatePalette does not read it.
        updatePalette();
        hiColor = (ctrl & 8) == 0;
    }

    public final void setScroll(int value) {
        // Only the low seven bits are stored. A write whose low seven bits match the stored value
        // is ignored entirely, including its bit 0.
        int scroll = value & 0x7f;

        if (scroll == scrollOffset) {
            return;
        }

        scrollOffset = scroll;
        // updatePalette reads scrollOffset for ctrl3, the masks and flipped, so it must run after
        // the store.
        updatePalette();
        // spritesEnabled must be set before setRegisterFlags, which ANDs it with latchedFlag to
        // form bit 0.
        spritesEnabled = (value & 1) == 0;
        // Keeps bits 1 and 2 of registerFlags; bit 0 is rebuilt from the latched flag.
        setRegisterFlags(registerFlags & 6);
    }

    /**
     * i must be 0 to 7, or the array access throws. Only the low three bits of value are used. The
     * new colour goes straight into paletteColor, and updatePalette follows because modes 4 and 5
     * take their backdrop from paletteIndex[0].
     */
    public final void setPalette(int i, int value) {
        int v = value & 7;

        if (v == paletteIndex[i]) {
            return;
        }

        paletteIndex[i] = v;
        paletteColor[i] = colorTable[v];
        updatePalette();
        markDirty(Integer.MIN_VALUE);
    }

    /**
     * Sets halt and recomputes the cycle budget only when halt was clear, so repeated calls return
     * at once.
     */
    public final void freeze() {
        if (halt) {
            return;
        }
        halt = true;
        updateCycleBudget();
    }

    /**
     * Counterpart of freeze: clears halt and recomputes the budget only when halt was set.
     */
    public final void resume() {
        if (!halt) {
            return;
        }
        halt = false;
        updateCycleBudget();
    }

    protected final void setRegisterFlags(int value) {
        // Bit 0 of registerFlags is the latched flag while spritesEnabled. fieldFlags is picked by
        // the low two bits, so fieldPatterns needs 4 entries.
        pendingFlag = latchedFlag && spritesEnabled;
        // The only caller in this class passes registerFlags & 6, so bit 0 of value is already
        // clear and bit 0 comes from pendingFlag alone.
        registerFlags = value | (pendingFlag ? 1 : 0);
        fieldFlags = fieldPatterns[registerFlags & 3];
    }

    /**
     * Derives the colour state for the current mode. Modes 0 to 3 set stateKey from colorIndex and
     * mode and pick a palette. Modes 4 to 7 work out ctrl2 and ctrl3 from control2 and
     * scrollOffset, set flipped, dualMode and the plane masks, and pack the backdrop index psk
     * into controlWord. renderFrame compares these values with the key saved per bank, so a change
     * here makes the next frame on that bank redraw the whole page.
     */
    protected final void updatePalette() {
        // Modes 0 to 3 leave controlWord, flipped and the plane masks as they were. Example:
        // colorIndex 3 in mode 1 gives stateKey (3 << 17) | (1 << 14) = 0x64000.
        if (mode < 4) {
            dualMode = mode == 2;
            stateKey = (colorIndex << 17) | (mode << 14);
            backColor = colorTable[0];
            colorValue = colorTable[colorIndex];

            switch (mode) {
                case 0:
                    // Modes 0 and 1 write colorValue into entry 3 of the palettes table itself, so
                    // palettes[0] or palettes[1] keeps that entry after the mode changes. Modes 2
                    // and 3 keep the current palette.
                    currentPalette = palettes[0];
                    currentPalette[3] = colorValue;
                    return;
                case 1:
                    currentPalette = palettes[1];
                    currentPalette[3] = colorValue;
                    break;
                default:
                    break;
            }
            return;
        }

        int ctrl2;
        int ctrl3;
        int psk;

        switch (mode) {
            // Mode 4 uses scroll bits 0 and 1, and flipped needs bit 1. The backdrop index is
            // paletteIndex[0] unless lowPriority or flipped is set, in which case it is 0.
            case 4:
                ctrl2 = control2 & 0xc;
                ctrl3 = scrollOffset & 3;
                dualMode = false;
                flipped = (ctrl3 & 2) == 2;
                psk = lowPriority || flipped ? 0 : paletteIndex[0];
                break;
            // Mode 5 uses scroll bits 0 to 2, and flipped needs both bits 1 and 2. When bit 2 is
            // clear, maskB keeps all planes of block 0x2000; when bit 1 is clear, colorMask keeps
            // all planes of block 0.
            case 5:
                ctrl2 = control2 & 0xc;
                ctrl3 = scrollOffset & 7;
                dualMode = false;
                flipped = (ctrl3 & 6) == 6;
                maskB = (ctrl3 & 4) == 0 ? 0xffffff : 0;
                colorMask = (ctrl3 & 2) == 0 ? 0xffffff : 0;

                // Control bit 2 chooses the front layer. When set, the front is block 0x2000 under
                // maskB and the back is block 0 under colorMask. When clear, the front is block 0
                // under colorMask and the back is block 0x2000 under maskB.
                if ((ctrl2 & 4) == 4) {
                    maskA = maskB;
                    maskC = colorMask;
                    limitA = 0x2000;
                    offsetA = 0;
                } else {
                    maskA = colorMask;
                    maskC = maskB;
                    limitA = 0;
                    offsetA = 0x2000;
                }

                psk = lowPriority || flipped ? 0 : paletteIndex[0];
                break;
            // Mode 6 uses scroll bits 0 to 3 and forces ctrl2 to 0. Each of bits 3, 2 and 1
            // removes one 8-bit plane lane when set; for example, ctrl3 4 leaves colorMask
            // 0xff00ff.
            case 6:
                ctrl2 = 0;
                ctrl3 = scrollOffset & 15;
                dualMode = true;
                flipped = (ctrl3 & 14) == 14;
                colorMask = ((ctrl3 & 8) == 0 ? 0x00ff0000 : 0)
                        | ((ctrl3 & 4) == 0 ? 0x0000ff00 : 0)
                        | ((ctrl3 & 2) == 0 ? 0x000000ff : 0);
                psk = colorIndex;
                break;
            // Mode 7 uses all seven stored scroll bits. Bits 6 to 4 build maskB for block 0x2000
            // and bits 3 to 1 build colorMask, in the same lane order. flipped needs bits 1 to 6
            // all set, that is ctrl3 0x7e or 0x7f.
            default:
                ctrl2 = 0;
                ctrl3 = scrollOffset & 127;
                dualMode = true;
                flipped = (ctrl3 & 126) == 126;
                maskB = ((ctrl3 & 64) == 0 ? 0x00ff0000 : 0)
                        | ((ctrl3 & 32) == 0 ? 0x0000ff00 : 0)
                        | ((ctrl3 & 16) == 0 ? 0x000000ff : 0);
                colorMask = ((ctrl3 & 8) == 0 ? 0x00ff0000 : 0)
                        | ((ctrl3 & 4) == 0 ? 0x0000ff00 : 0)
                        | ((ctrl3 & 2) == 0 ? 0x000000ff : 0);
                psk = colorIndex;
                break;
        }

        // psk replaces bits 14 to 16 of controlWord, so it must be 0 to 7 to stay inside that
        // field; psk 5 sets 0x14000. The display-off path of renderFrame compares exactly these
        // bits.
        controlWord = (controlWord & ~0x1c000) | (psk << 14);
        // stateKey packs ctrl2 at bit 25, ctrl3 at bit 20 and mode at bit 17. Mode 5 with ctrl2 4
        // and ctrl3 3 gives 0x8000000 | 0x300000 | 0xA0000 = 0x83A0000.
        stateKey = (ctrl2 << 25) | (ctrl3 << 20) | (mode << 17);
        // backColor fills rows below the text and serves as the second colour in the Layered and
        // Two routines.
        backColor = colorTable[psk];
    }

    /**
     * Charges 6 from cycleCredit when at least 6 remain. Under lowPriority the result is 6 when
     * there is credit and 0 without it; otherwise it is 9 with credit and 3 without. Example:
     * credit 8 returns 9 and leaves 2; the next call returns 3 and credit stays 2.
     */
    public final int takeCycles() {
        if (lowPriority) {
            if (cycleCredit >= 6) {
                cycleCredit -= 6;
                return 6;
            }
            return 0;
        } else if (cycleCredit >= 6) {
            cycleCredit -= 6;
            return 9;
        } else {
            return 3;
        }
    }

    /**
     * Flags the text cell that a write to address covers, in every bank, then charges cycles like
     * takeCycles but with 11 and 5 in place of 9 and 3.
     */
    public final int markAndTakeCycles(int address) {
        int offset;
        int stepAddr;
        int tile;

        switch (mode) {
            // In modes 5 and 7 only the low 13 address bits count, so 0x64 and 0x2064 mark the
            // same cell, and offsets from 8000 up are ignored. The column is offset % 40, and the
            // index is doubled onto the even slot the 16-pixel routines read. With halfRowBytes
            // 40, offset 100 gives (2 * 40 + 20) << 1 = 200.
            case 5:
            case 7:
                if ((offset = address & 0x1fff) < 8000) {
                    tile = (offset / halfRowBytes * 40 + offset % 40) << 1;

                    for (stepAddr = 0; stepAddr < bankCount; stepAddr++) {
                        // The flag goes into each bank's cache for its current parity, which is
                        // the cache the display-off path of renderFrame reads. drawSpritesA, B and
                        // C clear the flag after redrawing the cell.
                        fieldCache[stepAddr][bankParity[stepAddr]][tile] |= 0x0800;
                    }

                    // dirty lets the display-off path of renderFrame flush cells even when
                    // redrawFlag is clear.
                    dirty = true;
                }
                break;
            default:
                // Other modes accept addresses below 16000, with the column taken as address % 80.
                // For 16-pixel patterns bit 0 is cleared so that odd columns fold onto the even
                // slot; for example, offset 163 becomes 162.
                if (address < 16000) {
                    offset = address / rowBytes * 80 + address % 80;

                    if (patternWidth == 16) {
                        offset &= 0xfffe;
                    }

                    for (stepAddr = 0; stepAddr < bankCount; stepAddr++) {
                        fieldCache[stepAddr][bankParity[stepAddr]][offset] |= 0x0800;
                    }

                    dirty = true;
                }
                break;
        }

        if (lowPriority) {
            if (cycleCredit >= 6) {
                cycleCredit -= 6;
                return 6;
            }
            return 0;
        } else if (cycleCredit >= 6) {
            cycleCredit -= 6;
            return 11;
        } else {
            return 5;
        }
    }

    /**
     * Draws one frame. With the display on, it renders into the bank buffer found for lineAddress
     * | pageBaseOffset and saves that bank's key, parity, flags and cursor. With the display off,
     * it either flushes touched cells into the last rendered bank or fills the screen with one
     * colour.
     */
    protected final void renderFrame() {
        if (displayEnabled) {
            // Each bank keeps its own tile cache; unchanged layouts only redraw changed cells.
            redrawFlag = !prepareSurface() || redrawFlag;
            // The slot chosen here is handed to screen.setTargetFrame and used as the index into
            // every per-bank array below.
            int slot = findBank(lineAddress | pageBaseOffset);
            pixelLine = bankBuffers[slot];
            screen.setTargetFrame(slot);
            // The frame is built in the cache opposite to bankParity[slot], and parity is stored
            // back at the end, so successive frames on one bank alternate between
            // fieldCache[slot][0] and fieldCache[slot][1].
            int parity = bankParity[slot] ^ 1;
            tileCodes = fieldCache[slot][parity];
            int key;

            // Normal path: the key is controlWord | stateKey. If it equals the bank's saved key,
            // the layout is unchanged and only differing cells are redrawn; otherwise the whole
            // page is redrawn.
            if (!lowPriority && !flipped) {
                if ((key = controlWord | stateKey) == bankStates[slot]) {
                    loadBankState(slot);
                    // A bank switch or lastDrawn also sets redrawFlag, which the window routines
                    // pass to screen.setUpdateRegion.
                    redrawFlag = redrawFlag || lastDrawn || slot != this.lastRenderBank;

                    // The switch value is mode plus patternWidth. For widths 8 and 16 it gives 8
                    // to 15 and 16 to 23, so mode 5 at width 16 gives 21. Modes 0 and 1 share a
                    // routine at each width.
                    switch (mode + patternWidth) {
                        case 8:
                            drawSprites8();
                            break;
                        case 9:
                            drawSprites8();
                            break;
                        case 10:
                            drawSpritesMixed8();
                            break;
                        case 11:
                            drawSpritesBack8();
                            break;
                        case 12:
                            if (hiColor) {
                                drawWindowDual8();
                                break;
                            }
                            drawWindowLayered8();
                            break;
                        case 13:
                            if (hiColor) {
                                drawWindowDualPair8();
                                break;
                            }
                            drawWindowLayeredPair8();
                            break;
                        case 14:
                            drawWindowTwo8();
                            break;
                        case 15:
                            drawWindowFour8();
                            break;
                        case 16:
                            drawSprites16();
                            break;
                        case 17:
                            drawSprites16();
                            break;
                        case 18:
                            drawSpritesMixed16();
                            break;
                        case 19:
                            drawSpritesBack16();
                            break;
                        case 20:
                            if (hiColor) {
                                drawWindowDual16();
                                break;
                            }
                            drawWindowLayered16();
                            break;
                        case 21:
                            if (hiColor) {
                                drawWindowDualMasked16();
                                break;
                            }
                            drawWindowFourBit();
                            break;
                        case 22:
                            drawWindowTwoColor();
                            break;
                        case 23:
                            drawWindowFourBit8();
                            break;
                        default:
                            break;
                    }
                } else {
                    // Key mismatch: renderDual8Lo to renderFourBit16 redraw every cell without
                    // comparing against prevTileCodes, and each ends with screen.refreshAll over
                    // 640x400.
                    switch (mode + patternWidth) {
                        case 8:
                            drawTiles8();
                            break;
                        case 9:
                            drawTiles8();
                            break;
                        case 10:
                            drawMixed8();
                            break;
                        case 11:
                            drawSimple8();
                            break;
                        case 12:
                            if (hiColor) {
                                renderDual8Lo();
                                break;
                            }
                            renderLayered8();
                            break;
                        case 13:
                            if (hiColor) {
                                renderDual8();
                                break;
                            }
                            renderLayeredPair8();
                            break;
                        case 14:
                            renderTwo8();
                            break;
                        case 15:
                            renderFourBit8();
                            break;
                        case 16:
                            drawTiles16();
                            break;
                        case 17:
                            drawTiles16();
                            break;
                        case 18:
                            drawMixed16();
                            break;
                        case 19:
                            drawSimple16();
                            break;
                        case 20:
                            if (hiColor) {
                                renderDual16Lo();
                                break;
                            }
                            renderLayered16();
                            break;
                        case 21:
                            if (hiColor) {
                                renderDual16();
                                break;
                            }
                            renderLayered16Lo();
                            break;
                        case 22:
                            renderTwo16();
                            break;
                        case 23:
                            renderFourBit16();
                            break;
                        default:
                            break;
                    }
                }
            } else if ((key = controlWord) == (bankStates[slot] & 0xbfffffff)) {
                loadBankState(slot);
                redrawFlag = redrawFlag || lastDrawn || slot != this.lastRenderBank;

                if (patternWidth == 8) {
                    renderPageDirty();
                } else {
                    renderPageDirtyDouble();
                }
            } else if (patternWidth == 8) {
                renderPageFull();
            } else {
                renderPageFullDouble();
            }

            // Per-bank bookkeeping for the next frame on this slot. The key decides between a
            // delta and a full redraw, and the flags indexed by frameIndex, the pending flag and
            // the cursor position are recorded with that bank.
            this.lastDrawn = false;
            this.redrawFlag = false;
            this.lastRenderBank = slot;
            // Storing parity makes the next frame on this bank build into the other cache.
            bankParity[slot] = parity;
            bankStates[slot] = key;
            bankFrameFlags[slot] = frameFlags[frameIndex];
            bankFieldFlags[slot] = fieldFlags[frameIndex];
            bankPendingFlags[slot] = pendingFlag;
            bankCursorCol[slot] = cursorCol;
            bankCursorRow[slot] = cursorRow;
            this.dirty = false;
            return;
        }

        // Display off. dualMode (modes 2, 6 and 7), flipped and lowPriority all skip to the
        // single-colour fill at the end.
        if (!lowPriority && !flipped && !dualMode) {
            // In modes 0 to 3, with altPalette set and a screenMode other than 2, the screen takes
            // palette[7], and no bank state is changed.
            if (mode < 4 && screenMode != 2 && altPalette) {
                setDisplayBank(palette[7]);
                return;
            }

            // Draws into lastRenderBank without flipping parity, so it uses the same cache that
            // markAndTakeCycles flags.
            redrawFlag = !prepareSurface() || redrawFlag;
            int slot = this.lastRenderBank;
            pixelLine = bankBuffers[slot];
            screen.setTargetFrame(slot);
            tileCodes = fieldCache[slot][bankParity[slot]];
            int key;

            // Only the psk field of controlWord takes part here. If controlWord has bits outside
            // 14 to 16, the key stored below will not match the next display-on key, and that
            // frame redraws the whole page.
            if ((key = controlWord & 0x1c000 | stateKey) == bankStates[slot]) {
                redrawFlag = redrawFlag || lastDrawn;

                // Nothing is drawn unless a cell was flagged (dirty) or a redraw was requested.
                // Cases exist for modes 0, 1, 3, 4 and 5, because updatePalette sets dualMode for
                // modes 2, 6 and 7. Mode 4 uses drawSpritesA at width 8 and drawSpritesB at 16;
                // mode 5 uses drawSpritesC at both widths.
                if (dirty || redrawFlag) {
                    switch (mode + patternWidth) {
                        case 8:
                            flushTiles8();
                            break;
                        case 9:
                            flushTiles8();
                            break;
                        case 11:
                            flushBack8();
                            break;
                        case 12:
                            drawSpritesA();
                            break;
                        case 13:
                            drawSpritesC();
                            break;
                        case 16:
                            flushTiles16();
                            break;
                        case 17:
                            flushTiles16();
                            break;
                        case 19:
                            flushBack16();
                            break;
                        case 20:
                            drawSpritesB();
                            break;
                        case 21:
                            drawSpritesC();
                            break;
                        default:
                            break;
                    }
                }
            } else {
                // Key mismatch: full repaint for the mode. renderCleared and renderBlankLine also
                // clear touched flags.
                switch (mode) {
                    case 0:
                        drawBlank8();
                        break;
                    case 1:
                        drawBlank8();
                        break;
                    case 3:
                        drawBlank16();
                        break;
                    case 4:
                        renderCleared();
                        break;
                    case 5:
                        renderBlankLine();
                        break;
                    default:
                        break;
                }
            }

            // The flags are cleared and the key is stored, but lastRenderBank and bankParity keep
            // their values.
            this.lastDrawn = false;
            this.redrawFlag = false;
            bankStates[slot] = key;
            dirty = false;
            return;
        }

        // Fill colour: palette[7] under altPalette outside screenMode 2, otherwise the backdrop
        // set by updatePalette.
        setDisplayBank(screenMode != 2 && altPalette ? palette[7] : backColor);
    }

    /**
     * Full redraw with the bitmap under the text. blitPlanes8 paints every graphics pixel
     * opaquely, then each of the 80 cells in a row is drawn over it with drawTileRow or
     * drawTileRowInverted, in the tile's colour palette[tile >>> 20].
     */
    private void renderDual8Lo() {
        // altBit decides which tiles take drawTileRowInverted: those with 0x4000 set, or clear
        // when altPalette is on. The cursor cell swaps the choice.
        int altBit = altPalette ? 0 : 16384;
        boolean frameFlag = frameFlags[frameIndex];
        boolean fieldFlag = fieldFlags[frameIndex];
        int row = 0;
        // pixelStep is the number of ints one text row covers. The composers write two lines of
        // 640 for each source line, so pixelRowHeight 16 gives 10240 ints from 8 source lines.
        int pixelStep = pixelRowHeight * 640;
        int cell = 0;
        // Lines below visibleRows * pixelRowHeight get the backdrop. Twenty rows of 16 lines leave
        // 400 - 320 = 80 lines to fill; twenty-five rows leave none.
        int usedHeight = visibleRows * pixelRowHeight;

        if (usedHeight < 400) {
            fillRect(0, usedHeight, 640, 400 - usedHeight, backColor);
        }

        // The count is in ints, so usedHeight * 640 covers usedHeight lines, doubled lines
        // included.
        blitPlanes8(usedHeight * 640);

        for (int y = 0; y < visibleRows; y++) {
            // fetchLineTiles fills tileCodes[cell..cell + 79] for this row and advances
            // lineAddress, so it must run before the row's cells are read.
            fetchLineTiles(cell, 1);
            // inField is true only on the cursor row, and only when this frame's field flag is
            // set. On that row the cursor column flips the normal/inverted choice.
            boolean inField = fieldFlag && y == cursorRow;
            int col = 0;
            int xPos = 0;

            while (col < 80) {
                int tile = tileCodes[cell];

                if (((tile & 0x4000) == altBit) ^ (inField && col == cursorCol)) {
                    drawTileRowInverted(row + xPos, pixelStep, tile, palette[tile >>> 20], frameFlag);
                } else {
                    drawTileRow(row + xPos, pixelStep, tile, palette[tile >>> 20], frameFlag);
                }

                cell++;
                col++;
                xPos += 8;
            }

            // Moves to the next text row in the buffer; cell has already advanced by 80.
            row += pixelStep;
        }

        // The whole 640x400 area is refreshed, including the filled strip below the text.
        screen.refreshAll(0, 0, 640, 400);
    }

    /**
     * Same flow as renderDual8Lo with 16-pixel tiles: fetchLineTiles steps by 2, only even slots
     * are read, and each tile is drawn double width. Because col runs 0, 2, 4 and so on, the
     * cursor swap takes effect only when cursorCol is even.
     */
    private void renderDual16Lo() {
        int altBit = altPalette ? 0 : 16384;
        boolean frameFlag = frameFlags[frameIndex];
        boolean fieldFlag = fieldFlags[frameIndex];
        int row = 0;
        int pixelStep = pixelRowHeight * 640;
        int cell = 0;
        int usedHeight = visibleRows * pixelRowHeight;

        if (usedHeight < 400) {
            fillRect(0, usedHeight, 640, 400 - usedHeight, backColor);
        }

        blitPlanes8(usedHeight * 640);

        for (int y = 0; y < visibleRows; y++) {
            fetchLineTiles(cell, 2);
            boolean inField = fieldFlag && y == cursorRow;
            int col = 0;
            int xPos = 0;

            while (col < 80) {
                int tile = tileCodes[cell];

                if (((tile & 0x4000) == altBit) ^ (inField && col == cursorCol)) {
                    drawTileRowInvertedDouble(row + xPos, pixelStep, tile, palette[tile >>> 20], frameFlag);
                } else {
                    drawTileRowDouble(row + xPos, pixelStep, tile, palette[tile >>> 20], frameFlag);
                }

                cell += 2;
                col += 2;
                xPos += 16;
            }

            row += pixelStep;
        }

        screen.refreshAll(0, 0, 640, 400);
    }

    /**
     * Text first, bitmap on top. Each cell goes through drawTile, with palette[tile >>> 20] and
     * backColor swapped by the altBit test. overlayPlanes8 then paints every graphics pixel whose
     * index is not 0 over the text.
     */
    private void renderLayered8() {
        int altBit = altPalette ? 0 : 16384;
        boolean frameFlag = frameFlags[frameIndex];
        boolean fieldFlag = fieldFlags[frameIndex];
        int row = 0;
        int pixelStep = pixelRowHeight * 640;
        int cell = 0;
        int usedHeight = visibleRows * pixelRowHeight;

        if (usedHeight < 400) {
            fillRect(0, usedHeight, 640, 400 - usedHeight, backColor);
        }

        for (int y = 0; y < visibleRows; y++) {
            fetchLineTiles(cell, 1);
            boolean inField = fieldFlag && y == cursorRow;
            int col = 0;
            int xPos = 0;

            while (col < 80) {
                int tile = tileCodes[cell];

                if (((tile & 0x4000) == altBit) ^ (inField && col == cursorCol)) {
                    drawTile(row + xPos, pixelStep, tile, palette[tile >>> 20], backColor, frameFlag);
                } else {
                    drawTile(row + xPos, pixelStep, tile, backColor, palette[tile >>> 20], frameFlag);
                }

                cell++;
                col++;
                xPos += 8;
            }

            row += pixelStep;
        }

        // overlayPlanes8 must follow the tile loop; run before it, the tiles would cover the
        // graphics.
        overlayPlanes8(usedHeight * 640);
        screen.refreshAll(0, 0, 640, 400);
    }

    /**
     * Same as renderLayered8, with double-width tiles on even slots.
     */
    private void renderLayered16() {
        int altBit = altPalette ? 0 : 16384;
        boolean frameFlag = frameFlags[frameIndex];
        boolean fieldFlag = fieldFlags[frameIndex];
        int row = 0;
        int pixelStep = pixelRowHeight * 640;
        int cell = 0;
        int usedHeight = visibleRows * pixelRowHeight;

        if (usedHeight < 400) {
            fillRect(0, usedHeight, 640, 400 - usedHeight, backColor);
        }

        for (int y = 0; y < visibleRows; y++) {
            fetchLineTiles(cell, 2);
            boolean inField = fieldFlag && y == cursorRow;
            int col = 0;
            int xPos = 0;

            while (col < 80) {
                int tile = tileCodes[cell];

                if (((tile & 0x4000) == altBit) ^ (inField && col == cursorCol)) {
                    drawTileDouble(row + xPos, pixelStep, tile, palette[tile >>> 20], backColor, frameFlag);
                } else {
                    drawTileDouble(row + xPos, pixelStep, tile, backColor, palette[tile >>> 20], frameFlag);
                }

                cell += 2;
                col += 2;
                xPos += 16;
            }

            row += pixelStep;
        }

        overlayPlanes8(usedHeight * 640);
        screen.refreshAll(0, 0, 640, 400);
    }

    /**
     * Like renderDual8Lo, but blitPlanes16 gives double-width graphics under pairs of 8-pixel
     * tiles. Each tile of a pair has its own altBit and cursor test.
     */
    private void renderDual8() {
        int altBit = altPalette ? 0 : 16384;
        boolean frameFlag = frameFlags[frameIndex];
        boolean fieldFlag = fieldFlags[frameIndex];
        int row = 0;
        int pixelStep = pixelRowHeight * 640;
        int cell = 0;
        int usedHeight = visibleRows * pixelRowHeight;

        if (usedHeight < 400) {
            fillRect(0, usedHeight, 640, 400 - usedHeight, backColor);
        }

        blitPlanes16(usedHeight * 640);

        for (int y = 0; y < visibleRows; y++) {
            fetchLineTiles(cell, 1);
            boolean inField = fieldFlag && y == cursorRow;
            int col = 0;
            int xPos = 0;

            while (col < 80) {
                int tile = tileCodes[cell];

                if (((tile & 0x4000) == altBit) ^ (inField && col == cursorCol)) {
                    drawTileRowInverted(row + xPos, pixelStep, tile, palette[tile >>> 20], frameFlag);
                } else {
                    drawTileRow(row + xPos, pixelStep, tile, palette[tile >>> 20], frameFlag);
                }

                // The second tile of the pair sits 8 pixels right and tests col + 1 against the
                // cursor, so odd cursor columns also swap here.
                int tile2 = tileCodes[cell + 1];

                if (((tile2 & 0x4000) == altBit) ^ (inField && col + 1 == cursorCol)) {
                    drawTileRowInverted(row + xPos + 8, pixelStep, tile2, palette[tile2 >>> 20], frameFlag);
                } else {
                    drawTileRow(row + xPos + 8, pixelStep, tile2, palette[tile2 >>> 20], frameFlag);
                }

                cell += 2;
                col += 2;
                xPos += 16;
            }

            row += pixelStep;
        }

        screen.refreshAll(0, 0, 640, 400);
    }

    /**
     * Double-width graphics under double-width tiles; only even tile slots are used.
     */
    private void renderDual16() {
        int altBit = altPalette ? 0 : 16384;
        boolean frameFlag = frameFlags[frameIndex];
        boolean fieldFlag = fieldFlags[frameIndex];
        int row = 0;
        int pixelStep = pixelRowHeight * 640;
        int cell = 0;
        int usedHeight = visibleRows * pixelRowHeight;

        if (usedHeight < 400) {
            fillRect(0, usedHeight, 640, 400 - usedHeight, backColor);
        }

        blitPlanes16(usedHeight * 640);

        for (int y = 0; y < visibleRows; y++) {
            fetchLineTiles(cell, 2);
            boolean inField = fieldFlag && y == cursorRow;
            int col = 0;
            int xPos = 0;

            while (col < 80) {
                int tile = tileCodes[cell];

                if (((tile & 0x4000) == altBit) ^ (inField && col == cursorCol)) {
                    drawTileRowInvertedDouble(row + xPos, pixelStep, tile, palette[tile >>> 20], frameFlag);
                } else {
                    drawTileRowDouble(row + xPos, pixelStep, tile, palette[tile >>> 20], frameFlag);
                }

                cell += 2;
                col += 2;
                xPos += 16;
            }

            row += pixelStep;
        }

        screen.refreshAll(0, 0, 640, 400);
    }

    /**
     * Text first with pairs of 8-pixel tiles, then overlayPlanes16 adds double-width graphics
     * wherever the composited index is not 0.
     */
    private void renderLayeredPair8() {
        int altBit = altPalette ? 0 : 16384;
        boolean frameFlag = frameFlags[frameIndex];
        boolean fieldFlag = fieldFlags[frameIndex];
        int row = 0;
        int pixelStep = pixelRowHeight * 640;
        int cell = 0;
        int usedHeight = visibleRows * pixelRowHeight;

        if (usedHeight < 400) {
            fillRect(0, usedHeight, 640, 400 - usedHeight, backColor);
        }

        for (int y = 0; y < visibleRows; y++) {
            fetchLineTiles(cell, 1);
            boolean inField = fieldFlag && y == cursorRow;
            int col = 0;
            int xPos = 0;

            while (col < 80) {
                int tile = tileCodes[cell];

                if (((tile & 0x4000) == altBit) ^ (inField && col == cursorCol)) {
                    drawTile(row + xPos, pixelStep, tile, palette[tile >>> 20], backColor, frameFlag);
                } else {
                    drawTile(row + xPos, pixelStep, tile, backColor, palette[tile >>> 20], frameFlag);
                }

                int tile2 = tileCodes[cell + 1];

                if (((tile2 & 0x4000) == altBit) ^ (inField && col + 1 == cursorCol)) {
                    drawTile(row + xPos + 8, pixelStep, tile2, palette[tile2 >>> 20], backColor, frameFlag);
                } else {
                    drawTile(row + xPos + 8, pixelStep, tile2, backColor, palette[tile2 >>> 20], frameFlag);
                }

                cell += 2;
                col += 2;
                xPos += 16;
            }

            row += pixelStep;
        }

        overlayPlanes16(usedHeight * 640);
        screen.refreshAll(0, 0, 640, 400);
    }

    /**
     * 16-pixel tiles are drawn with drawTileDouble, then overlayPlanes16 goes on top.
     */
    private void renderLayered16Lo() {
        int altBit = altPalette ? 0 : 16384;
        boolean frameFlag = frameFlags[frameIndex];
        boolean fieldFlag = fieldFlags[frameIndex];
        int row = 0;
        int pixelStep = pixelRowHeight * 640;
        int cell = 0;
        int usedHeight = visibleRows * pixelRowHeight;

        if (usedHeight < 400) {
            fillRect(0, usedHeight, 640, 400 - usedHeight, backColor);
        }

        for (int y = 0; y < visibleRows; y++) {
            fetchLineTiles(cell, 2);
            boolean inField = fieldFlag && y == cursorRow;
            int col = 0;
            int xPos = 0;

            while (col < 80) {
                int tile = tileCodes[cell];

                if (((tile & 0x4000) == altBit) ^ (inField && col == cursorCol)) {
                    drawTileDouble(row + xPos, pixelStep, tile, palette[tile >>> 20], backColor, frameFlag);
                } else {
                    drawTileDouble(row + xPos, pixelStep, tile, backColor, palette[tile >>> 20], frameFlag);
                }

                cell += 2;
                col += 2;
                xPos += 16;
            }

            row += pixelStep;
        }

        overlayPlanes16(usedHeight * 640);
        screen.refreshAll(0, 0, 640, 400);
    }

    /**
     * Two colours per cell. drawTwoColor8 gets fg as its off colour and bg as its on colour, so
     * pixels with no plane bit under colorMask take fg; drawTileRow then draws the tile over them
     * in bg. srcStep is pixelRowHeight * 40 words, that is pixelRowHeight / 2 source lines of 80
     * words; 16 gives 640.
     */
    private void renderTwo8() {
        int altBit = altPalette ? 0 : 16384;
        boolean frameFlag = frameFlags[frameIndex];
        boolean fieldFlag = fieldFlags[frameIndex];
        int row = 0;
        int pixelStep = pixelRowHeight * 640;
        int srcRow = 0;
        int srcStep = pixelRowHeight * 40;
        int cell = 0;
        int usedHeight = visibleRows * pixelRowHeight;

        if (usedHeight < 400) {
            fillRect(0, usedHeight, 640, 400 - usedHeight, backColor);
        }

        for (int y = 0; y < visibleRows; y++) {
            fetchLineTiles(cell, 1);
            boolean inField = fieldFlag && y == cursorRow;
            int col = 0;
            int xPos = 0;

            while (col < 80) {
                int tile = tileCodes[cell];
                int fg;
                int bg;

                if (((tile & 0x4000) == altBit) ^ (inField && col == cursorCol)) {
                    fg = palette[tile >>> 20];
                    bg = backColor;
                } else {
                    fg = backColor;
                    bg = palette[tile >>> 20];
                }

                // srcRow + col is the word for this cell on the current 80-word source line.
                drawTwoColor8(row + xPos, pixelStep, srcRow + col, fg, bg);
                drawTileRow(row + xPos, pixelStep, tile, bg, frameFlag);

                cell++;
                col++;
                xPos += 8;
            }

            row += pixelStep;
            srcRow += srcStep;
        }

        screen.refreshAll(0, 0, 640, 400);
    }

    /**
     * Same as renderTwo8 for 16-pixel cells; drawTwoColor16 reads words col and col + 1 of the
     * source line.
     */
    private void renderTwo16() {
        int altBit = altPalette ? 0 : 16384;
        boolean frameFlag = frameFlags[frameIndex];
        boolean fieldFlag = fieldFlags[frameIndex];
        int row = 0;
        int pixelStep = pixelRowHeight * 640;
        int srcRow = 0;
        int srcStep = pixelRowHeight * 40;
        int cell = 0;
        int usedHeight = visibleRows * pixelRowHeight;

        if (usedHeight < 400) {
            fillRect(0, usedHeight, 640, 400 - usedHeight, backColor);
        }

        for (int y = 0; y < visibleRows; y++) {
            fetchLineTiles(cell, 2);
            boolean inField = fieldFlag && y == cursorRow;
            int col = 0;
            int xPos = 0;

            while (col < 80) {
                int tile = tileCodes[cell];
                int fg;
                int bg;

                if (((tile & 0x4000) == altBit) ^ (inField && col == cursorCol)) {
                    fg = palette[tile >>> 20];
                    bg = backColor;
                } else {
                    fg = backColor;
                    bg = palette[tile >>> 20];
                }

                drawTwoColor16(row + xPos, pixelStep, srcRow + col, fg, bg);
                drawTileRowDouble(row + xPos, pixelStep, tile, bg, frameFlag);

                cell += 2;
                col += 2;
                xPos += 16;
            }

            row += pixelStep;
            srcRow += srcStep;
        }

        screen.refreshAll(0, 0, 640, 400);
    }

    /**
     * Four colours per 16 pixels. Each pair of cells gets one drawFourColor16 call, whose left
     * half uses the first cell's fg/bg and whose right half uses the second's. Source lines hold
     * 40 words here, so srcStep is pixelRowHeight * 20 and the word index is srcRow + col / 2.
     */
    private void renderFourBit8() {
        int altBit = altPalette ? 0 : 16384;
        boolean frameFlag = frameFlags[frameIndex];
        boolean fieldFlag = fieldFlags[frameIndex];
        int row = 0;
        int pixelStep = pixelRowHeight * 640;
        int srcRow = 0;
        int srcStep = pixelRowHeight * 20;
        int cell = 0;
        int usedHeight = visibleRows * pixelRowHeight;

        if (usedHeight < 400) {
            fillRect(0, usedHeight, 640, 400 - usedHeight, backColor);
        }

        for (int y = 0; y < visibleRows; y++) {
            fetchLineTiles(cell, 1);
            boolean inField = fieldFlag && y == cursorRow;
            int col = 0;
            int xPos = 0;

            while (col < 80) {
                int tile = tileCodes[cell];
                int fg;
                int bg;

                if (((tile & 0x4000) == altBit) ^ (inField && col == cursorCol)) {
                    fg = palette[tile >>> 20];
                    bg = backColor;
                } else {
                    fg = backColor;
                    bg = palette[tile >>> 20];
                }

                int tile2 = tileCodes[cell + 1];
                int fg2;
                int bg2;

                if (((tile2 & 0x4000) == altBit) ^ (inField && col + 1 == cursorCol)) {
                    fg2 = palette[tile2 >>> 20];
                    bg2 = backColor;
                } else {
                    fg2 = backColor;
                    bg2 = palette[tile2 >>> 20];
                }

                drawFourColor16(row + xPos, pixelStep, srcRow + (col >>> 1), fg, bg, fg2, bg2);
                // Both tile rows are drawn after the bitmap, so text lands on top in each half.
                drawTileRow(row + xPos, pixelStep, tile, bg, frameFlag);
                drawTileRow(row + xPos + 8, pixelStep, tile2, bg2, frameFlag);

                cell += 2;
                col += 2;
                xPos += 16;
            }

            row += pixelStep;
            srcRow += srcStep;
        }

        screen.refreshAll(0, 0, 640, 400);
    }

    /**
     * One double-width cell per 16 pixels. blitShaded uses the same fg/bg for the whole word, read
     * at col / 2 on 40-word lines.
     */
    private void renderFourBit16() {
        int altBit = altPalette ? 0 : 16384;
        boolean frameFlag = frameFlags[frameIndex];
        boolean fieldFlag = fieldFlags[frameIndex];
        int row = 0;
        int pixelStep = pixelRowHeight * 640;
        int srcRow = 0;
        int srcStep = pixelRowHeight * 20;
        int cell = 0;
        int usedHeight = visibleRows * pixelRowHeight;

        if (usedHeight < 400) {
            fillRect(0, usedHeight, 640, 400 - usedHeight, backColor);
        }

        for (int y = 0; y < visibleRows; y++) {
            fetchLineTiles(cell, 2);
            boolean inField = fieldFlag && y == cursorRow;
            int col = 0;
            int xPos = 0;

            while (col < 80) {
                int tile = tileCodes[cell];
                int fg;
                int bg;

                if (((tile & 0x4000) == altBit) ^ (inField && col == cursorCol)) {
                    fg = palette[tile >>> 20];
                    bg = backColor;
                } else {
                    fg = backColor;
                    bg = palette[tile >>> 20];
                }

                blitShaded(row + xPos, pixelStep, srcRow + (col >>> 1), fg, bg);
                drawTileRowDouble(row + xPos, pixelStep, tile, bg, frameFlag);

                cell += 2;
                col += 2;
                xPos += 16;
            }

            row += pixelStep;
            srcRow += srcStep;
        }

        screen.refreshAll(0, 0, 640, 400);
    }

    // Cell-by-cell update: only cells that changed, sit under the cursor or blink are redrawn.
    private void drawWindowDual8() {
        int altBit = altPalette ? 0 : 16384;
        boolean frameFlag = frameFlags[frameIndex];
        boolean fieldFlag = fieldFlags[frameIndex];
        // setUpdateRegion takes the cell width, the row height and redrawFlag. Each redrawn cell
        // reports its top-left pixel with updatePixels, and repaintDirty flushes them once at the
        // end.
        screen.setUpdateRegion(8, pixelRowHeight, redrawFlag);
        int row = 0;
        int pixelStep = pixelRowHeight * 640;
        int srcRow = 0;
        int srcStep = pixelRowHeight * 40;
        int cell = 0;
        int pixelRow = 0;

        for (int y = 0; y < visibleRows; y++) {
            fetchLineTiles(cell, 1);
            // clipped marks the cell at row prevMask, column prevCtl when maskChanged is set;
            // cursorChanged marks the cursor cell when ctlChanged is set. Both force a redraw of
            // that cell even when its tile word is unchanged.
            boolean clipped = maskChanged && y == prevMask;
            boolean cursorChanged = ctlChanged && y == cursorRow;
            boolean inField = fieldFlag && y == cursorRow;

            for (int col = 0; col < 80; col++) {
                int tile;

                // A cell is redrawn when its tile word differs from prevTileCodes, when it is one
                // of the two marked cells, or when frameChanged is set and the tile has bit
                // 0x2000.
                if ((tile = tileCodes[cell]) != prevTileCodes[cell]
                        || cursorChanged && col == cursorCol
                        || clipped && col == prevCtl
                        || frameChanged && (tile & 0x2000) == 8192) {
                    int xPos = col << 3;
                    // The bitmap cell is painted first so that the tile row drawn next lands on
                    // top, as in renderDual8Lo.
                    drawTiles8Line(row + xPos, pixelStep, srcRow + col);

                    if (((tile & 0x4000) == altBit) ^ (inField && col == cursorCol)) {
                        drawTileRowInverted(row + xPos, pixelStep, tile, palette[tile >>> 20], frameFlag);
                    } else {
                        drawTileRow(row + xPos, pixelStep, tile, palette[tile >>> 20], frameFlag);
                    }

                    // pixelRow counts real pixel lines (it grows by pixelRowHeight), while row
                    // counts ints in the buffer.
                    screen.updatePixels(xPos, pixelRow);
                }

                cell++;
            }

            row += pixelStep;
            srcRow += srcStep;
            pixelRow += pixelRowHeight;
        }

        screen.repaintDirty();
    }

    /**
     * Delta form of renderLayered8: drawTile, then overlayCell8, so graphics pixels with an index
     * other than 0 stay on top of the text in each redrawn cell.
     */
    private void drawWindowLayered8() {
        int altBit = altPalette ? 0 : 16384;
        boolean frameFlag = frameFlags[frameIndex];
        boolean fieldFlag = fieldFlags[frameIndex];
        screen.setUpdateRegion(8, pixelRowHeight, redrawFlag);
        int row = 0;
        int pixelStep = pixelRowHeight * 640;
        int srcRow = 0;
        int srcStep = pixelRowHeight * 40;
        int cell = 0;
        int pixelRow = 0;

        for (int y = 0; y < visibleRows; y++) {
            fetchLineTiles(cell, 1);
            boolean clipped = maskChanged && y == prevMask;
            boolean cursorChanged = ctlChanged && y == cursorRow;
            boolean inField = fieldFlag && y == cursorRow;

            for (int col = 0; col < 80; col++) {
                int tile;

                if ((tile = tileCodes[cell]) != prevTileCodes[cell]
                        || cursorChanged && col == cursorCol
                        || clipped && col == prevCtl
                        || frameChanged && (tile & 0x2000) == 8192) {
                    int xPos = col << 3;

                    if (((tile & 0x4000) == altBit) ^ (inField && col == cursorCol)) {
                        drawTile(row + xPos, pixelStep, tile, palette[tile >>> 20], backColor, frameFlag);
                    } else {
                        drawTile(row + xPos, pixelStep, tile, backColor, palette[tile >>> 20], frameFlag);
                    }

                    overlayCell8(row + xPos, pixelStep, srcRow + col);
                    screen.updatePixels(xPos, pixelRow);
                }

                cell++;
            }

            row += pixelStep;
            srcRow += srcStep;
            pixelRow += pixelRowHeight;
        }

        screen.repaintDirty();
    }

    /**
     * Delta form of renderDual8 on pairs of 8-pixel cells. One blitMasked16 call paints the
     * 16-pixel bitmap word, then both tiles are drawn over it.
     */
    private void drawWindowDualPair8() {
        int altBit = altPalette ? 0 : 16384;
        boolean frameFlag = frameFlags[frameIndex];
        boolean fieldFlag = fieldFlags[frameIndex];
        screen.setUpdateRegion(16, pixelRowHeight, redrawFlag);
        int row = 0;
        int pixelStep = pixelRowHeight * 640;
        // maskRow starts at offsetA and moves pixelRowHeight * 20 words per text row; maskOffset
        // is the distance from the back word to the front word.
        int maskRow = offsetA;
        int maskStep = pixelRowHeight * 20;
        int maskOffset = limitA - offsetA;
        int cell = 0;
        int pixelRow = 0;

        for (int y = 0; y < visibleRows; y++) {
            fetchLineTiles(cell, 1);
            boolean clipped = maskChanged && y == prevMask;
            boolean cursorChanged = ctlChanged && y == cursorRow;
            boolean inField = fieldFlag && y == cursorRow;

            for (int col = 0; col < 80; col += 2) {
                int nextCol = col + 1;
                int nextCell = cell + 1;
                int tile = tileCodes[cell];
                int tile2 = tileCodes[nextCell];

                // The pair is redrawn when either tile changed or either column is marked. The
                // frameChanged clause needs bit 0x2000 on both tiles.
                if (tile != prevTileCodes[cell] || tile2 != prevTileCodes[nextCell]
                        || cursorChanged && (col == cursorCol || nextCol == cursorCol)
                        || clipped && (col == prevCtl || nextCol == prevCtl)
                        || frameChanged && (tile & 0x2000) == 8192 && (tile2 & 0x2000) == 8192) {
                    int xPos = col << 3;
                    blitMasked16(row + xPos, pixelStep, maskRow + (col >>> 1), maskOffset);

                    if (((tile & 0x4000) == altBit) ^ (inField && col == cursorCol)) {
                        drawTileRowInverted(row + xPos, pixelStep, tile, palette[tile >>> 20], frameFlag);
                    } else {
                        drawTileRow(row + xPos, pixelStep, tile, palette[tile >>> 20], frameFlag);
                    }

                    if (((tile2 & 0x4000) == altBit) ^ (inField && nextCol == cursorCol)) {
                        drawTileRowInverted(row + xPos + 8, pixelStep, tile2, palette[tile2 >>> 20], frameFlag);
                    } else {
                        drawTileRow(row + xPos + 8, pixelStep, tile2, palette[tile2 >>> 20], frameFlag);
                    }

                    // updatePixels gets the pair's left pixel; setUpdateRegion was given width 16
                    // to match.
                    screen.updatePixels(xPos, pixelRow);
                }

                cell += 2;
            }

            row += pixelStep;
            maskRow += maskStep;
            pixelRow += pixelRowHeight;
        }

        screen.repaintDirty();
    }

    /**
     * Delta form of renderLayeredPair8: both tiles are drawn, then overlayMasked16 goes on top.
     */
    private void drawWindowLayeredPair8() {
        int altBit = altPalette ? 0 : 16384;
        boolean frameFlag = frameFlags[frameIndex];
        boolean fieldFlag = fieldFlags[frameIndex];
        screen.setUpdateRegion(16, pixelRowHeight, redrawFlag);
        int row = 0;
        int pixelStep = pixelRowHeight * 640;
        int maskRow = offsetA;
        int maskStep = pixelRowHeight * 20;
        int maskOffset = limitA - offsetA;
        int cell = 0;
        int pixelRow = 0;

        for (int y = 0; y < visibleRows; y++) {
            fetchLineTiles(cell, 1);
            boolean clipped = maskChanged && y == prevMask;
            boolean cursorChanged = ctlChanged && y == cursorRow;
            boolean inField = fieldFlag && y == cursorRow;

            for (int col = 0; col < 80; col += 2) {
                int nextCol = col + 1;
                int nextCell = cell + 1;
                int tile = tileCodes[cell];
                int tile2 = tileCodes[nextCell];

                if (tile != prevTileCodes[cell] || tile2 != prevTileCodes[nextCell]
                        || cursorChanged && (col == cursorCol || nextCol == cursorCol)
                        || clipped && (col == prevCtl || nextCol == prevCtl)
                        || frameChanged && (tile & 0x2000) == 8192 && (tile2 & 0x2000) == 8192) {
                    int xPos = col << 3;

                    if (((tile & 0x4000) == altBit) ^ (inField && col == cursorCol)) {
                        drawTile(row + xPos, pixelStep, tile, palette[tile >>> 20], backColor, frameFlag);
                    } else {
                        drawTile(row + xPos, pixelStep, tile, backColor, palette[tile >>> 20], frameFlag);
                    }

                    if (((tile2 & 0x4000) == altBit) ^ (inField && nextCol == cursorCol)) {
                        drawTile(row + xPos + 8, pixelStep, tile2, palette[tile2 >>> 20], backColor, frameFlag);
                    } else {
                        drawTile(row + xPos + 8, pixelStep, tile2, backColor, palette[tile2 >>> 20], frameFlag);
                    }

                    // col / 2 selects the single 16-pixel word that covers both cells of the pair.
                    overlayMasked16(row + xPos, pixelStep, maskRow + (col >>> 1), maskOffset);
                    screen.updatePixels(xPos, pixelRow);
                }

                cell += 2;
            }

            row += pixelStep;
            maskRow += maskStep;
            pixelRow += pixelRowHeight;
        }

        screen.repaintDirty();
    }

    /**
     * Delta form of renderTwo8, one 8-pixel cell at a time.
     */
    private void drawWindowTwo8() {
        int altBit = altPalette ? 0 : 16384;
        boolean frameFlag = frameFlags[frameIndex];
        boolean fieldFlag = fieldFlags[frameIndex];
        screen.setUpdateRegion(8, pixelRowHeight, redrawFlag);
        int row = 0;
        int pixelStep = pixelRowHeight * 640;
        int srcRow = 0;
        int srcStep = pixelRowHeight * 40;
        int cell = 0;
        int pixelRow = 0;

        for (int y = 0; y < visibleRows; y++) {
            fetchLineTiles(cell, 1);
            boolean clipped = maskChanged && y == prevMask;
            boolean cursorChanged = ctlChanged && y == cursorRow;
            boolean inField = fieldFlag && y == cursorRow;

            for (int col = 0; col < 80; col++) {
                int tile;

                if ((tile = tileCodes[cell]) != prevTileCodes[cell]
                        || cursorChanged && col == cursorCol
                        || clipped && col == prevCtl
                        || frameChanged && (tile & 0x2000) == 8192) {
                    int xPos = col << 3;
                    int fg;
                    int bg;

                    if (((tile & 0x4000) == altBit) ^ (inField && col == cursorCol)) {
                        fg = palette[tile >>> 20];
                        bg = backColor;
                    } else {
                        fg = backColor;
                        bg = palette[tile >>> 20];
                    }

                    drawTwoColor8(row + xPos, pixelStep, srcRow + col, fg, bg);
                    drawTileRow(row + xPos, pixelStep, tile, bg, frameFlag);
                    screen.updatePixels(xPos, pixelRow);
                }

                cell++;
            }

            row += pixelStep;
            srcRow += srcStep;
            pixelRow += pixelRowHeight;
        }

        screen.repaintDirty();
    }

    /**
     * Delta form of renderFourBit8; each cell's fg/bg pair feeds one half of drawFourColor16.
     */
    private void drawWindowFour8() {
        int altBit = altPalette ? 0 : 16384;
        boolean frameFlag = frameFlags[frameIndex];
        boolean fieldFlag = fieldFlags[frameIndex];
        screen.setUpdateRegion(16, pixelRowHeight, redrawFlag);
        int row = 0;
        int pixelStep = pixelRowHeight * 640;
        int srcRow = 0;
        int srcStep = pixelRowHeight * 20;
        int cell = 0;
        int pixelRow = 0;

        for (int y = 0; y < visibleRows; y++) {
            fetchLineTiles(cell, 1);
            boolean clipped = maskChanged && y == prevMask;
            boolean cursorChanged = ctlChanged && y == cursorRow;
            boolean inField = fieldFlag && y == cursorRow;

            for (int col = 0; col < 80; col += 2) {
                int nextCol = col + 1;
                int nextCell = cell + 1;
                int tile = tileCodes[cell];
                int tile2 = tileCodes[nextCell];

                if (tile != prevTileCodes[cell] || tile2 != prevTileCodes[nextCell]
                        || cursorChanged && (col == cursorCol || nextCol == cursorCol)
                        || clipped && (col == prevCtl || nextCol == prevCtl)
                        || frameChanged && (tile & 0x2000) == 8192 && (tile2 & 0x2000) == 8192) {
                    int xPos = col << 3;
                    int fg;
                    int bg;

                    if (((tile & 0x4000) == altBit) ^ (inField && col == cursorCol)) {
                        fg = palette[tile >>> 20];
                        bg = backColor;
                    } else {
                        fg = backColor;
                        bg = palette[tile >>> 20];
                    }

                    int fg2;
                    int bg2;

                    if (((tile2 & 0x4000) == altBit) ^ (inField && nextCol == cursorCol)) {
                        fg2 = palette[tile2 >>> 20];
                        bg2 = backColor;
                    } else {
                        fg2 = backColor;
                        bg2 = palette[tile2 >>> 20];
                    }

                    drawFourColor16(row + xPos, pixelStep, srcRow + (col >>> 1), fg, bg, fg2, bg2);
                    drawTileRow(row + xPos, pixelStep, tile, bg, frameFlag);
                    drawTileRow(row + xPos + 8, pixelStep, tile2, bg2, frameFlag);
                    screen.updatePixels(xPos, pixelRow);
                }

                cell += 2;
            }

            row += pixelStep;
            srcRow += srcStep;
            pixelRow += pixelRowHeight;
        }

        screen.repaintDirty();
    }

    /**
     * Delta form of renderDual16, with blitTile16Line painting the two bitmap words of each
     * 16-pixel cell.
     */
    private void drawWindowDual16() {
        int altBit = altPalette ? 0 : 16384;
        boolean frameFlag = frameFlags[frameIndex];
        boolean fieldFlag = fieldFlags[frameIndex];
        screen.setUpdateRegion(16, pixelRowHeight, redrawFlag);
        int row = 0;
        int pixelStep = pixelRowHeight * 640;
        int srcRow = 0;
        int srcStep = pixelRowHeight * 40;
        int cell = 0;
        int pixelRow = 0;

        for (int y = 0; y < visibleRows; y++) {
            fetchLineTiles(cell, 2);
            boolean clipped = maskChanged && y == prevMask;
            boolean cursorChanged = ctlChanged && y == cursorRow;
            boolean inField = fieldFlag && y == cursorRow;

            for (int col = 0; col < 80; col += 2) {
                int tile;

                if ((tile = tileCodes[cell]) != prevTileCodes[cell]
                        || cursorChanged && col == cursorCol
                        || clipped && col == prevCtl
                        || frameChanged && (tile & 0x2000) == 8192) {
                    int xPos = col << 3;
                    blitTile16Line(row + xPos, pixelStep, srcRow + col);

                    if (((tile & 0x4000) == altBit) ^ (inField && col == cursorCol)) {
                        drawTileRowInvertedDouble(row + xPos, pixelStep, tile, palette[tile >>> 20], frameFlag);
                    } else {
                        drawTileRowDouble(row + xPos, pixelStep, tile, palette[tile >>> 20], frameFlag);
                    }

                    screen.updatePixels(xPos, pixelRow);
                }

                cell += 2;
            }

            row += pixelStep;
            srcRow += srcStep;
            pixelRow += pixelRowHeight;
        }

        screen.repaintDirty();
    }

    /**
     * Delta form of renderLayered16: drawTileDouble, then overlayCell16.
     */
    private void drawWindowLayered16() {
        int altBit = altPalette ? 0 : 16384;
        boolean frameFlag = frameFlags[frameIndex];
        boolean fieldFlag = fieldFlags[frameIndex];
        screen.setUpdateRegion(16, pixelRowHeight, redrawFlag);
        int row = 0;
        int pixelStep = pixelRowHeight * 640;
        int srcRow = 0;
        int srcStep = pixelRowHeight * 40;
        int cell = 0;
        int pixelRow = 0;

        for (int y = 0; y < visibleRows; y++) {
            fetchLineTiles(cell, 2);
            boolean clipped = maskChanged && y == prevMask;
            boolean cursorChanged = ctlChanged && y == cursorRow;
            boolean inField = fieldFlag && y == cursorRow;

            for (int col = 0; col < 80; col += 2) {
                int tile;

                if ((tile = tileCodes[cell]) != prevTileCodes[cell]
                        || cursorChanged && col == cursorCol
                        || clipped && col == prevCtl
                        || frameChanged && (tile & 0x2000) == 8192) {
                    int xPos = col << 3;

                    if (((tile & 0x4000) == altBit) ^ (inField && col == cursorCol)) {
                        drawTileDouble(row + xPos, pixelStep, tile, palette[tile >>> 20], backColor, frameFlag);
                    } else {
                        drawTileDouble(row + xPos, pixelStep, tile, backColor, palette[tile >>> 20], frameFlag);
                    }

                    overlayCell16(row + xPos, pixelStep, srcRow + col);
                    screen.updatePixels(xPos, pixelRow);
                }

                cell += 2;
            }

            row += pixelStep;
            srcRow += srcStep;
            pixelRow += pixelRowHeight;
        }

        screen.repaintDirty();
    }

    /**
     * Delta form used for mode 5 with hiColor at width 16: blitMasked16 paints the double-width
     * bitmap, then a double-width tile row goes over it.
     */
    private void drawWindowDualMasked16() {
        int altBit = altPalette ? 0 : 16384;
        boolean frameFlag = frameFlags[frameIndex];
        boolean fieldFlag = fieldFlags[frameIndex];
        screen.setUpdateRegion(16, pixelRowHeight, redrawFlag);
        int row = 0;
        int pixelStep = pixelRowHeight * 640;
        int maskRow = offsetA;
        int maskStep = pixelRowHeight * 20;
        int maskOffset = limitA - offsetA;
        int cell = 0;
        int pixelRow = 0;

        for (int y = 0; y < visibleRows; y++) {
            fetchLineTiles(cell, 2);
            boolean clipped = maskChanged && y == prevMask;
            boolean cursorChanged = ctlChanged && y == cursorRow;
            boolean inField = fieldFlag && y == cursorRow;

            for (int col = 0; col < 80; col += 2) {
                int tile;

                if ((tile = tileCodes[cell]) != prevTileCodes[cell]
                        || cursorChanged && col == cursorCol
                        || clipped && col == prevCtl
                        || frameChanged && (tile & 0x2000) == 8192) {
                    int xPos = col << 3;
                    blitMasked16(row + xPos, pixelStep, maskRow + (col >>> 1), maskOffset);

                    if (((tile & 0x4000) == altBit) ^ (inField && col == cursorCol)) {
                        drawTileRowInvertedDouble(row + xPos, pixelStep, tile, palette[tile >>> 20], frameFlag);
                    } else {
                        drawTileRowDouble(row + xPos, pixelStep, tile, palette[tile >>> 20], frameFlag);
                    }

                    screen.updatePixels(xPos, pixelRow);
                }

                cell += 2;
            }

            row += pixelStep;
            maskRow += maskStep;
            pixelRow += pixelRowHeight;
        }

        screen.repaintDirty();
    }

    /**
     * Delta form of renderLayered16Lo: drawTileDouble, then overlayMasked16 over the cell. Here
     * parity is the tile index and steps by 2 over the even slots.
     */
    private void drawWindowFourBit() {
        int altBit = altPalette ? 0 : 16384;
        boolean frameFlag = frameFlags[frameIndex];
        boolean fieldFlag = fieldFlags[frameIndex];
        screen.setUpdateRegion(16, pixelRowHeight, redrawFlag);
        int row = 0;
        int pixelStep = pixelRowHeight * 640;
        int maskRow = offsetA;
        int surfaceStep = pixelRowHeight * 20;
        int maskLimit = limitA - offsetA;
        int parity = 0;
        int pixelRow = 0;

        for (int y = 0; y < visibleRows; y++) {
            fetchLineTiles(parity, 2);
            boolean clipped = maskChanged && y == prevMask;
            boolean cursorChanged = ctlChanged && y == cursorRow;
            boolean inField = fieldFlag && y == cursorRow;

            for (int col = 0; col < 80; col += 2) {
                int tile;

                if ((tile = tileCodes[parity]) != prevTileCodes[parity]
                        || cursorChanged && col == cursorCol
                        || clipped && col == prevCtl
                        || frameChanged && (tile & 0x2000) == 8192) {
                    int xPos = col << 3;

                    if (((tile & 0x4000) == altBit) ^ (inField && col == cursorCol)) {
                        drawTileDouble(row + xPos, pixelStep, tile, palette[tile >>> 20], backColor, frameFlag);
                    } else {
                        drawTileDouble(row + xPos, pixelStep, tile, backColor, palette[tile >>> 20], frameFlag);
                    }

                    overlayMasked16(row + xPos, pixelStep, maskRow + (col >>> 1), maskLimit);
                    screen.updatePixels(xPos, pixelRow);
                }

                parity += 2;
            }

            row += pixelStep;
            maskRow += surfaceStep;
            pixelRow += pixelRowHeight;
        }

        screen.repaintDirty();
    }

    /**
     * Delta form of renderTwo16; parity is the even tile index.
     */
    private void drawWindowTwoColor() {
        int altBit = altPalette ? 0 : 16384;
        boolean frameFlag = frameFlags[frameIndex];
        boolean fieldFlag = fieldFlags[frameIndex];
        screen.setUpdateRegion(16, pixelRowHeight, redrawFlag);
        int row = 0;
        int pixelStep = pixelRowHeight * 640;
        int srcRow = 0;
        int srcStep = pixelRowHeight * 40;
        int parity = 0;
        int pixelRow = 0;

        for (int y = 0; y < visibleRows; y++) {
            fetchLineTiles(parity, 2);
            boolean clipped = maskChanged && y == prevMask;
            boolean cursorChanged = ctlChanged && y == cursorRow;
            boolean inField = fieldFlag && y == cursorRow;

            for (int col = 0; col < 80; col += 2) {
                int tile;

                if ((tile = tileCodes[parity]) != prevTileCodes[parity]
                        || cursorChanged && col == cursorCol
                        || clipped && col == prevCtl
                        || frameChanged && (tile & 0x2000) == 8192) {
                    int xPos = col << 3;
                    int fg;
                    int bg;

                    if (((tile & 0x4000) == altBit) ^ (inField && col == cursorCol)) {
                        fg = palette[tile >>> 20];
                        bg = backColor;
                    } else {
                        fg = backColor;
                        bg = palette[tile >>> 20];
                    }

                    drawTwoColor16(row + xPos, pixelStep, srcRow + col, fg, bg);
                    drawTileRowDouble(row + xPos, pixelStep, tile, bg, frameFlag);
                    screen.updatePixels(xPos, pixelRow);
                }

                parity += 2;
            }

            row += pixelStep;
            srcRow += srcStep;
            pixelRow += pixelRowHeight;
        }

        screen.repaintDirty();
    }

    /**
     * Delta form of renderFourBit16, using blitShaded on 40-word lines.
     */
    private void drawWindowFourBit8() {
        int altBit = altPalette ? 0 : 16384;
        boolean frameFlag = frameFlags[frameIndex];
        boolean fieldFlag = fieldFlags[frameIndex];
        screen.setUpdateRegion(16, pixelRowHeight, redrawFlag);
        int row = 0;
        int pixelStep = pixelRowHeight * 640;
        int srcRow = 0;
        int surfaceStep = pixelRowHeight * 20;
        int parity = 0;
        int pixelRow = 0;

        for (int y = 0; y < visibleRows; y++) {
            fetchLineTiles(parity, 2);
            boolean clipped = maskChanged && y == prevMask;
            boolean cursorChanged = ctlChanged && y == cursorRow;
            boolean inField = fieldFlag && y == cursorRow;

            for (int col = 0; col < 80; col += 2) {
                int tile;

                if ((tile = tileCodes[parity]) != prevTileCodes[parity]
                        || cursorChanged && col == cursorCol
                        || clipped && col == prevCtl
                        || frameChanged && (tile & 0x2000) == 8192) {
                    int xPos = col << 3;
                    int fg;
                    int bg;

                    if (((tile & 0x4000) == altBit) ^ (inField && col == cursorCol)) {
                        fg = palette[tile >>> 20];
                        bg = backColor;
                    } else {
                        fg = backColor;
                        bg = palette[tile >>> 20];
                    }

                    blitShaded(row + xPos, pixelStep, srcRow + (col >>> 1), fg, bg);
                    drawTileRowDouble(row + xPos, pixelStep, tile, bg, frameFlag);
                    screen.updatePixels(xPos, pixelRow);
                }

                parity += 2;
            }

            row += pixelStep;
            srcRow += surfaceStep;
            pixelRow += pixelRowHeight;
        }

        screen.repaintDirty();
    }

    /**
     * Full repaint for mode 4 with the display off, followed by a pass that masks tile words with
     * 0xfff7ff to drop the touched flag. The pass steps by patternWidth / 8, that is 1 or 2 slots.
     */
    private void renderCleared() {
        int step = patternWidth >>> 3;
        int pixelRows = visibleRows * pixelRowHeight;

        // Under altPalette outside screenMode 2, hiColor paints the whole screen in palette[7].
        // Otherwise the graphics are drawn with index 0 shown as palette[7].
        if (screenMode != 2 && altPalette) {
            if (hiColor) {
                fillRect(0, 0, 640, 400, palette[7]);
            } else {
                int color = palette[7];

                if (pixelRows < 400) {
                    fillRect(0, pixelRows, 640, 400 - pixelRows, color);
                }

                // paletteColor[0] is swapped only for the blit and restored right after, so later
                // composers see the normal index-0 colour.
                int backup = paletteColor[0];
                paletteColor[0] = color;
                blitPlanes8(pixelRows * 640);
                paletteColor[0] = backup;
            }
        } else {
            if (pixelRows < 400) {
                fillRect(0, pixelRows, 640, 400 - pixelRows, backColor);
            }

            blitPlanes8(pixelRows * 640);
        }

        for (int i = 0; i < pixelRows; i += step) {
            tileCodes[i] &= 0xfff7ff;
        }

        screen.refreshAll(0, 0, 640, 400);
    }

    /**
     * Mode 5 counterpart of renderCleared, using double-width blitPlanes16. Touched flags are
     * cleared on even slots only.
     */
    private void renderBlankLine() {
        int pixelRows = visibleRows * pixelRowHeight;

        if (screenMode != 2 && altPalette) {
            if (hiColor) {
                fillRect(0, 0, 640, 400, palette[7]);
            } else {
                int color = palette[7];

                if (pixelRows < 400) {
                    fillRect(0, pixelRows, 640, 400 - pixelRows, color);
                }

                int backup = paletteColor[0];
                paletteColor[0] = color;
                blitPlanes16(pixelRows * 640);
                paletteColor[0] = backup;
            }
        } else {
            if (pixelRows < 400) {
                fillRect(0, pixelRows, 640, 400 - pixelRows, backColor);
            }

            blitPlanes16(pixelRows * 640);
        }

        for (int i = 0; i < pixelRows; i += 2) {
            tileCodes[i] &= 0xfff7ff;
        }

        screen.refreshAll(0, 0, 640, 400);
    }

    // Redraws only the 8-pixel cells whose touched flag (0x800) is set.
    private void drawSpritesA() {
        // paletteColor[0] is replaced by palette[7] for the flush and restored at the end. The
        // hiColor case returns before setUpdateRegion, so no repaintDirty is owed and the flags
        // stay set.
        int backup = paletteColor[0];

        if (screenMode != 2 && altPalette) {
            if (hiColor) {
                return;
            }

            paletteColor[0] = palette[7];
        }

        // From here on the routine owes the repaintDirty at the end. The cell width 8 matches the
        // x step below.
        screen.setUpdateRegion(8, pixelRowHeight, redrawFlag);
        int row = 0;
        int pixelStep = pixelRowHeight * 640;
        int tileRow = 0;
        int tileStep = pixelRowHeight * 40;
        int parity = 0;
        int usedHeight = visibleRows * pixelRowHeight;

        // parity counts tile slots, 80 per text row, the same numbering markAndTakeCycles uses for
        // 8-pixel patterns.
        for (int y = 0; y < usedHeight; y += pixelRowHeight) {
            for (int x = 0; x < 640; x += 8) {
                // Only flagged cells are repainted, and each flag is cleared once its cell is
                // drawn, so a cell is drawn again only after a new write marks it.
                if ((tileCodes[parity] & 0x800) == 2048) {
                    drawTiles8Line(row + x, pixelStep, tileRow + (x >>> 3));
                    screen.updatePixels(x, y);
                    tileCodes[parity] &= 0xfff7ff;
                }

                parity++;
            }

            row += pixelStep;
            tileRow += tileStep;
        }

        // Restores entry 0 before repaintDirty; the early return above happens before the swap, so
        // no restore is needed there.
        paletteColor[0] = backup;
        screen.repaintDirty();
    }

    // Redraws only the 16-pixel cells whose touched flag (0x800) is set.
    private void drawSpritesB() {
        // Same scheme as drawSpritesA for 16-pixel cells. Slots advance by 2, matching the even
        // slots markAndTakeCycles marks, and tileRow + x / 8 gives the first of the two words
        // blitTile16Line reads.
        int backup = paletteColor[0];

        if (screenMode != 2 && altPalette) {
            if (hiColor) {
                return;
            }

            paletteColor[0] = palette[7];
        }

        screen.setUpdateRegion(16, pixelRowHeight, redrawFlag);
        int row = 0;
        int pixelStep = pixelRowHeight * 640;
        int tileRow = 0;
        int tileStep = pixelRowHeight * 40;
        int parity = 0;
        int usedHeight = visibleRows * pixelRowHeight;

        for (int y = 0; y < usedHeight; y += pixelRowHeight) {
            for (int x = 0; x < 640; x += 16) {
                if ((tileCodes[parity] & 0x800) == 2048) {
                    blitTile16Line(row + x, pixelStep, tileRow + (x >>> 3));
                    screen.updatePixels(x, y);
                    tileCodes[parity] &= 0xfff7ff;
                }

                parity += 2;
            }

            row += pixelStep;
            tileRow += tileStep;
        }

        paletteColor[0] = backup;
        screen.repaintDirty();
    }

    // Redraws only the masked 16-pixel cells whose touched flag (0x800) is set.
    private void drawSpritesC() {
        // Same scheme with blitMasked16: one word per 16 pixels at maskStart + x / 16, with
        // maskStart advancing pixelRowHeight * 20 per text row.
        int backup = paletteColor[0];

        if (screenMode != 2 && altPalette) {
            if (hiColor) {
                return;
            }

            paletteColor[0] = palette[7];
        }

        screen.setUpdateRegion(16, pixelRowHeight, redrawFlag);
        int row = 0;
        int pixelStep = pixelRowHeight * 640;
        int maskStart = offsetA;
        int maskStep = pixelRowHeight * 20;
        int maskLimit = limitA - offsetA;
        int parity = 0;
        int usedHeight = visibleRows * pixelRowHeight;

        for (int y = 0; y < usedHeight; y += pixelRowHeight) {
            for (int x = 0; x < 640; x += 16) {
                if ((tileCodes[parity] & 0x800) == 2048) {
                    blitMasked16(row + x, pixelStep, maskStart + (x >>> 4), maskLimit);
                    screen.updatePixels(x, y);
                    tileCodes[parity] &= 0xfff7ff;
                }

                parity += 2;
            }

            row += pixelStep;
            maskStart += maskStep;
        }

        paletteColor[0] = backup;
        screen.repaintDirty();
    }

    // The pixel composers below read three bit planes packed 7 bits apart in one word and
    // write every pixel to two frame-buffer lines 640 ints apart.

    // Whole page, 8 pixels per word; pixels with colour index 0 are left untouched.
    private void overlayPlanes8(int count) {
        // count is the number of ints to cover, usedHeight * 640. src runs straight through, 80
        // words per line. pos moves 8 per word; at lineEnd (632, the last group of a line) it
        // jumps by 648 to the start of the line after the doubled one, so 632 becomes 1280 and
        // lineEnd becomes 1912.
        int pos = 0;
        int lineEnd = 632;
        int src = 0;

        do {
            int word = patternTable2[src++];
            int shifted = word >>> 7;
            int shifted2 = shifted >>> 7;
            int index;

            // The index gathers bit 7 of each of the three plane bytes. For word 0x800080, bits 7
            // and 23 give 0x80 | 0x200 = 0x280, which shifted right by 7 is 5. Index 0 is skipped,
            // leaving whatever the text put there.
            if ((index = word & 0x80 | shifted & 0x100 | shifted2 & 0x200) > 0) {
                pixelLine[pos + 640] = pixelLine[pos] = paletteColor[index >>> 7];
            }
            if ((index = word & 0x40 | shifted & 0x80 | shifted2 & 0x100) > 0) {
                pixelLine[pos + 641] = pixelLine[pos + 1] = paletteColor[index >>> 6];
            }
            if ((index = word & 0x20 | shifted & 0x40 | shifted2 & 0x80) > 0) {
                pixelLine[pos + 642] = pixelLine[pos + 2] = paletteColor[index >>> 5];
            }
            if ((index = word & 0x10 | shifted & 0x20 | shifted2 & 0x40) > 0) {
                pixelLine[pos + 643] = pixelLine[pos + 3] = paletteColor[index >>> 4];
            }
            if ((index = word & 8 | shifted & 0x10 | shifted2 & 0x20) > 0) {
                pixelLine[pos + 644] = pixelLine[pos + 4] = paletteColor[index >>> 3];
            }
            if ((index = word & 4 | shifted & 8 | shifted2 & 0x10) > 0) {
                pixelLine[pos + 645] = pixelLine[pos + 5] = paletteColor[index >>> 2];
            }
            if ((index = word & 2 | shifted & 4 | shifted2 & 8) > 0) {
                pixelLine[pos + 646] = pixelLine[pos + 6] = paletteColor[index >>> 1];
            }
            if ((index = word & 1 | shifted & 2 | shifted2 & 4) > 0) {
                pixelLine[pos + 647] = pixelLine[pos + 7] = paletteColor[index];
            }

            // At the end of a line skip the doubled line below it.
            if (pos < lineEnd) {
                pos += 8;
            } else {
                pos += 648;
                lineEnd += 1280;
            }
        } while (pos < count);
    }

    // Whole page, 8 pixels per word, opaque.
    private void blitPlanes8(int count) {
        // Same walk as overlayPlanes8, but every pixel is written, index 0 as paletteColor[0].
        // renderCleared and renderBlankLine rely on this to show palette[7] through a swapped
        // entry 0.
        int pos = 0;
        int lineEnd = 632;
        int src = 0;

        do {
            int word = patternTable2[src++];
            int shifted = word >>> 7;
            int shifted2 = shifted >>> 7;
            pixelLine[pos + 640] = pixelLine[pos] = paletteColor[(word & 0x80 | shifted & 0x100 | shifted2 & 0x200) >>> 7];
            pixelLine[pos + 641] = pixelLine[pos + 1] = paletteColor[(word & 0x40 | shifted & 0x80 | shifted2 & 0x100) >>> 6];
            pixelLine[pos + 642] = pixelLine[pos + 2] = paletteColor[(word & 0x20 | shifted & 0x40 | shifted2 & 0x80) >>> 5];
            pixelLine[pos + 643] = pixelLine[pos + 3] = paletteColor[(word & 0x10 | shifted & 0x20 | shifted2 & 0x40) >>> 4];
            pixelLine[pos + 644] = pixelLine[pos + 4] = paletteColor[(word & 8 | shifted & 0x10 | shifted2 & 0x20) >>> 3];
            pixelLine[pos + 645] = pixelLine[pos + 5] = paletteColor[(word & 4 | shifted & 8 | shifted2 & 0x10) >>> 2];
            pixelLine[pos + 646] = pixelLine[pos + 6] = paletteColor[(word & 2 | shifted & 4 | shifted2 & 8) >>> 1];
            // Bit 0 of each plane byte is the rightmost pixel of the group, so the index needs no
            // shift.
            pixelLine[pos + 647] = pixelLine[pos + 7] = paletteColor[word & 1 | shifted & 2 | shifted2 & 4];

            if (pos < lineEnd) {
                pos += 8;
            } else {
                pos += 648;
                lineEnd += 1280;
            }
        } while (pos < count);
    }

    // One 8-pixel cell column, opaque.
    private void drawTiles8Line(int row, int count, int tileStart) {
        // Paints one 8-pixel cell of bitmap for a text row. count is pixelStep, so the loop runs
        // pixelStep / 1280 times, writing two lines each time and moving tileStart 80 words down
        // to the next source line.
        int end = count + row;

        do {
            int word = patternTable2[tileStart];
            int shifted = word >>> 7;
            int shifted2 = shifted >>> 7;
            pixelLine[row + 640] = pixelLine[row] = paletteColor[(word & 0x80 | shifted & 0x100 | shifted2 & 0x200) >>> 7];
            pixelLine[row + 641] = pixelLine[row + 1] = paletteColor[(word & 0x40 | shifted & 0x80 | shifted2 & 0x100) >>> 6];
            pixelLine[row + 642] = pixelLine[row + 2] = paletteColor[(word & 0x20 | shifted & 0x40 | shifted2 & 0x80) >>> 5];
            pixelLine[row + 643] = pixelLine[row + 3] = paletteColor[(word & 0x10 | shifted & 0x20 | shifted2 & 0x40) >>> 4];
            pixelLine[row + 644] = pixelLine[row + 4] = paletteColor[(word & 8 | shifted & 0x10 | shifted2 & 0x20) >>> 3];
            pixelLine[row + 645] = pixelLine[row + 5] = paletteColor[(word & 4 | shifted & 8 | shifted2 & 0x10) >>> 2];
            pixelLine[row + 646] = pixelLine[row + 6] = paletteColor[(word & 2 | shifted & 4 | shifted2 & 8) >>> 1];
            pixelLine[row + 647] = pixelLine[row + 7] = paletteColor[word & 1 | shifted & 2 | shifted2 & 4];
            row += 1280;
            tileStart += 80;
        } while (row < end);
    }

    // One 8-pixel cell column; pixels with colour index 0 are left untouched.
    private void overlayCell8(int row, int count, int tileStart) {
        // Same walk as drawTiles8Line, but pixels with index 0 keep what the tile left there.
        int end = count + row;

        do {
            int word = patternTable2[tileStart];
            int shifted = word >>> 7;
            int shifted2 = shifted >>> 7;
            int index;

            if ((index = word & 0x80 | shifted & 0x100 | shifted2 & 0x200) > 0) {
                pixelLine[row + 640] = pixelLine[row] = paletteColor[index >>> 7];
            }
            if ((index = word & 0x40 | shifted & 0x80 | shifted2 & 0x100) > 0) {
                pixelLine[row + 641] = pixelLine[row + 1] = paletteColor[index >>> 6];
            }
            if ((index = word & 0x20 | shifted & 0x40 | shifted2 & 0x80) > 0) {
                pixelLine[row + 642] = pixelLine[row + 2] = paletteColor[index >>> 5];
            }
            if ((index = word & 0x10 | shifted & 0x20 | shifted2 & 0x40) > 0) {
                pixelLine[row + 643] = pixelLine[row + 3] = paletteColor[index >>> 4];
            }
            if ((index = word & 8 | shifted & 0x10 | shifted2 & 0x20) > 0) {
                pixelLine[row + 644] = pixelLine[row + 4] = paletteColor[index >>> 3];
            }
            if ((index = word & 4 | shifted & 8 | shifted2 & 0x10) > 0) {
                pixelLine[row + 645] = pixelLine[row + 5] = paletteColor[index >>> 2];
            }
            if ((index = word & 2 | shifted & 4 | shifted2 & 8) > 0) {
                pixelLine[row + 646] = pixelLine[row + 6] = paletteColor[index >>> 1];
            }
            if ((index = word & 1 | shifted & 2 | shifted2 & 4) > 0) {
                pixelLine[row + 647] = pixelLine[row + 7] = paletteColor[index];
            }

            row += 1280;
            tileStart += 80;
        } while (row < end);
    }

    // One 16-pixel cell column from two words, opaque.
    private void blitTile16Line(int row, int count, int tileStart) {
        // Two consecutive words give 16 single-width pixels. Used for 16-pixel cells on the
        // 80-word line layout.
        int end = count + row;

        do {
            int word = patternTable2[tileStart];
            int shifted = word >>> 7;
            int shifted2 = shifted >>> 7;
            pixelLine[row + 640] = pixelLine[row] = paletteColor[(word & 0x80 | shifted & 0x100 | shifted2 & 0x200) >>> 7];
            pixelLine[row + 641] = pixelLine[row + 1] = paletteColor[(word & 0x40 | shifted & 0x80 | shifted2 & 0x100) >>> 6];
            pixelLine[row + 642] = pixelLine[row + 2] = paletteColor[(word & 0x20 | shifted & 0x40 | shifted2 & 0x80) >>> 5];
            pixelLine[row + 643] = pixelLine[row + 3] = paletteColor[(word & 0x10 | shifted & 0x20 | shifted2 & 0x40) >>> 4];
            pixelLine[row + 644] = pixelLine[row + 4] = paletteColor[(word & 8 | shifted & 0x10 | shifted2 & 0x20) >>> 3];
            pixelLine[row + 645] = pixelLine[row + 5] = paletteColor[(word & 4 | shifted & 8 | shifted2 & 0x10) >>> 2];
            pixelLine[row + 646] = pixelLine[row + 6] = paletteColor[(word & 2 | shifted & 4 | shifted2 & 8) >>> 1];
            pixelLine[row + 647] = pixelLine[row + 7] = paletteColor[word & 1 | shifted & 2 | shifted2 & 4];
            // The second word fills pixels 8 to 15 of the cell.
            word = patternTable2[tileStart + 1];
            shifted = word >>> 7;
            shifted2 = shifted >>> 7;
            pixelLine[row + 648] = pixelLine[row + 8] = paletteColor[(word & 0x80 | shifted & 0x100 | shifted2 & 0x200) >>> 7];
            pixelLine[row + 649] = pixelLine[row + 9] = paletteColor[(word & 0x40 | shifted & 0x80 | shifted2 & 0x100) >>> 6];
            pixelLine[row + 650] = pixelLine[row + 10] = paletteColor[(word & 0x20 | shifted & 0x40 | shifted2 & 0x80) >>> 5];
            pixelLine[row + 651] = pixelLine[row + 11] = paletteColor[(word & 0x10 | shifted & 0x20 | shifted2 & 0x40) >>> 4];
            pixelLine[row + 652] = pixelLine[row + 12] = paletteColor[(word & 8 | shifted & 0x10 | shifted2 & 0x20) >>> 3];
            pixelLine[row + 653] = pixelLine[row + 13] = paletteColor[(word & 4 | shifted & 8 | shifted2 & 0x10) >>> 2];
            pixelLine[row + 654] = pixelLine[row + 14] = paletteColor[(word & 2 | shifted & 4 | shifted2 & 8) >>> 1];
            pixelLine[row + 655] = pixelLine[row + 15] = paletteColor[word & 1 | shifted & 2 | shifted2 & 4];
            row += 1280;
            tileStart += 80;
        } while (row < end);
    }

    // One 16-pixel cell column from two words; pixels with colour index 0 are left untouched.
    private void overlayCell16(int row, int count, int tileStart) {
        // Two-word form that leaves index-0 pixels alone; drawWindowLayered16 calls it after
        // drawing the tile.
        int end = count + row;

        do {
            int word = patternTable2[tileStart];
            int shifted = word >>> 7;
            int shifted2 = shifted >>> 7;
            int index;

            if ((index = word & 0x80 | shifted & 0x100 | shifted2 & 0x200) > 0) {
                pixelLine[row + 640] = pixelLine[row] = paletteColor[index >>> 7];
            }
            if ((index = word & 0x40 | shifted & 0x80 | shifted2 & 0x100) > 0) {
                pixelLine[row + 641] = pixelLine[row + 1] = paletteColor[index >>> 6];
            }
            if ((index = word & 0x20 | shifted & 0x40 | shifted2 & 0x80) > 0) {
                pixelLine[row + 642] = pixelLine[row + 2] = paletteColor[index >>> 5];
            }
            if ((index = word & 0x10 | shifted & 0x20 | shifted2 & 0x40) > 0) {
                pixelLine[row + 643] = pixelLine[row + 3] = paletteColor[index >>> 4];
            }
            if ((index = word & 8 | shifted & 0x10 | shifted2 & 0x20) > 0) {
                pixelLine[row + 644] = pixelLine[row + 4] = paletteColor[index >>> 3];
            }
            if ((index = word & 4 | shifted & 8 | shifted2 & 0x10) > 0) {
                pixelLine[row + 645] = pixelLine[row + 5] = paletteColor[index >>> 2];
            }
            if ((index = word & 2 | shifted & 4 | shifted2 & 8) > 0) {
                pixelLine[row + 646] = pixelLine[row + 6] = paletteColor[index >>> 1];
            }
            if ((index = word & 1 | shifted & 2 | shifted2 & 4) > 0) {
                pixelLine[row + 647] = pixelLine[row + 7] = paletteColor[index];
            }

            word = patternTable2[tileStart + 1];
            shifted = word >>> 7;
            shifted2 = shifted >>> 7;

            if ((index = word & 0x80 | shifted & 0x100 | shifted2 & 0x200) > 0) {
                pixelLine[row + 648] = pixelLine[row + 8] = paletteColor[index >>> 7];
            }
            if ((index = word & 0x40 | shifted & 0x80 | shifted2 & 0x100) > 0) {
                pixelLine[row + 649] = pixelLine[row + 9] = paletteColor[index >>> 6];
            }
            if ((index = word & 0x20 | shifted & 0x40 | shifted2 & 0x80) > 0) {
                pixelLine[row + 650] = pixelLine[row + 10] = paletteColor[index >>> 5];
            }
            if ((index = word & 0x10 | shifted & 0x20 | shifted2 & 0x40) > 0) {
                pixelLine[row + 651] = pixelLine[row + 11] = paletteColor[index >>> 4];
            }
            if ((index = word & 8 | shifted & 0x10 | shifted2 & 0x20) > 0) {
                pixelLine[row + 652] = pixelLine[row + 12] = paletteColor[index >>> 3];
            }
            if ((index = word & 4 | shifted & 8 | shifted2 & 0x10) > 0) {
                pixelLine[row + 653] = pixelLine[row + 13] = paletteColor[index >>> 2];
            }
            if ((index = word & 2 | shifted & 4 | shifted2 & 8) > 0) {
                pixelLine[row + 654] = pixelLine[row + 14] = paletteColor[index >>> 1];
            }
            if ((index = word & 1 | shifted & 2 | shifted2 & 4) > 0) {
                pixelLine[row + 655] = pixelLine[row + 15] = paletteColor[index];
            }

            row += 1280;
            tileStart += 80;
        } while (row < end);
    }

    // Whole page at double width: the front plane set (maskA) covers the back one (maskC);
    // pixels with colour index 0 are left untouched.
    private void overlayPlanes16(int count) {
        // Each word gives 8 pixels drawn 2x2, so one 640-pixel line takes 40 words. pos jumps from
        // lineEnd 624 by 656 to skip the doubled line. The back word is read at offsetA + i and
        // the front word at limitA + i.
        int pos = 0;
        int lineEnd = 624;
        int tileStart = offsetA;
        int maskStep = limitA - offsetA;

        do {
            int front = patternTable2[tileStart + maskStep] & maskA;
            int back = patternTable2[tileStart++] & maskC;
            // spread | spread >>> 8 holds, in each of the three plane lanes, the OR of all three
            // front planes at each pixel, so back bits show only where the front has no plane set.
            // Example: front 0x80 with back 0x808080 gives on = 0x80, colour index 1.
            int spread = front | front >>> 8 | front << 16;
            int on = front | back & ~(spread | spread >>> 8);
            int shifted = on >>> 7;
            int shifted2 = shifted >>> 7;
            int index;

            if ((index = on & 0x80 | shifted & 0x100 | shifted2 & 0x200) > 0) {
                pixelLine[pos + 641] = pixelLine[pos + 640] = pixelLine[pos + 1] = pixelLine[pos] = paletteColor[index >>> 7];
            }
            if ((index = on & 0x40 | shifted & 0x80 | shifted2 & 0x100) > 0) {
                pixelLine[pos + 643] = pixelLine[pos + 642] = pixelLine[pos + 3] = pixelLine[pos + 2] = paletteColor[index >>> 6];
            }
            if ((index = on & 0x20 | shifted & 0x40 | shifted2 & 0x80) > 0) {
                pixelLine[pos + 645] = pixelLine[pos + 644] = pixelLine[pos + 5] = pixelLine[pos + 4] = paletteColor[index >>> 5];
            }
            if ((index = on & 0x10 | shifted & 0x20 | shifted2 & 0x40) > 0) {
                pixelLine[pos + 647] = pixelLine[pos + 646] = pixelLine[pos + 7] = pixelLine[pos + 6] = paletteColor[index >>> 4];
            }
            if ((index = on & 8 | shifted & 0x10 | shifted2 & 0x20) > 0) {
                pixelLine[pos + 649] = pixelLine[pos + 648] = pixelLine[pos + 9] = pixelLine[pos + 8] = paletteColor[index >>> 3];
            }
            if ((index = on & 4 | shifted & 8 | shifted2 & 0x10) > 0) {
                pixelLine[pos + 651] = pixelLine[pos + 650] = pixelLine[pos + 11] = pixelLine[pos + 10] = paletteColor[index >>> 2];
            }
            if ((index = on & 2 | shifted & 4 | shifted2 & 8) > 0) {
                pixelLine[pos + 653] = pixelLine[pos + 652] = pixelLine[pos + 13] = pixelLine[pos + 12] = paletteColor[index >>> 1];
            }
            if ((index = on & 1 | shifted & 2 | shifted2 & 4) > 0) {
                pixelLine[pos + 655] = pixelLine[pos + 654] = pixelLine[pos + 15] = pixelLine[pos + 14] = paletteColor[index];
            }

            if (pos < lineEnd) {
                pos += 16;
            } else {
                pos += 656;
                lineEnd += 1280;
            }
        } while (pos < count);
    }

    /**
     * Per-cell form of overlayPlanes16: one word per 16 pixels and 40 words per source line, with
     * maskStep the distance from the back word to the front word.
     */
    private void overlayMasked16(int row, int count, int tileStart, int maskStep) {
        int end = count + row;

        do {
            int front = patternTable2[tileStart + maskStep] & maskA;
            int back = patternTable2[tileStart] & maskC;
            int spread = front | front >>> 8 | front << 16;
            int on = front | back & ~(spread | spread >>> 8);
            int shifted = on >>> 7;
            int shifted2 = shifted >>> 7;
            int index;

            if ((index = on & 0x80 | shifted & 0x100 | shifted2 & 0x200) > 0) {
                pixelLine[row + 641] = pixelLine[row + 640] = pixelLine[row + 1] = pixelLine[row] = paletteColor[index >>> 7];
            }
            if ((index = on & 0x40 | shifted & 0x80 | shifted2 & 0x100) > 0) {
                pixelLine[row + 643] = pixelLine[row + 642] = pixelLine[row + 3] = pixelLine[row + 2] = paletteColor[index >>> 6];
            }
            if ((index = on & 0x20 | shifted & 0x40 | shifted2 & 0x80) > 0) {
                pixelLine[row + 645] = pixelLine[row + 644] = pixelLine[row + 5] = pixelLine[row + 4] = paletteColor[index >>> 5];
            }
            if ((index = on & 0x10 | shifted & 0x20 | shifted2 & 0x40) > 0) {
                pixelLine[row + 647] = pixelLine[row + 646] = pixelLine[row + 7] = pixelLine[row + 6] = paletteColor[index >>> 4];
            }
            if ((index = on & 8 | shifted & 0x10 | shifted2 & 0x20) > 0) {
                pixelLine[row + 649] = pixelLine[row + 648] = pixelLine[row + 9] = pixelLine[row + 8] = paletteColor[index >>> 3];
            }
            if ((index = on & 4 | shifted & 8 | shifted2 & 0x10) > 0) {
                pixelLine[row + 651] = pixelLine[row + 650] = pixelLine[row + 11] = pixelLine[row + 10] = paletteColor[index >>> 2];
            }
            if ((index = on & 2 | shifted & 4 | shifted2 & 8) > 0) {
                pixelLine[row + 653] = pixelLine[row + 652] = pixelLine[row + 13] = pixelLine[row + 12] = paletteColor[index >>> 1];
            }
            if ((index = on & 1 | shifted & 2 | shifted2 & 4) > 0) {
                pixelLine[row + 655] = pixelLine[row + 654] = pixelLine[row + 15] = pixelLine[row + 14] = paletteColor[index];
            }

            row += 1280;
            tileStart += 40;
        } while (row < end);
    }

    /**
     * Opaque whole-page form of overlayPlanes16; pixels with index 0 get paletteColor[0].
     */
    private void blitPlanes16(int count) {
        int pos = 0;
        int lineEnd = 624;
        int tileStart = offsetA;
        int maskStep = limitA - offsetA;

        do {
            int front = patternTable2[tileStart + maskStep] & maskA;
            int back = patternTable2[tileStart++] & maskC;
            int spread = front | front >>> 8 | front << 16;
            int on = front | back & ~(spread | spread >>> 8);
            int shifted = on >>> 7;
            int shifted2 = shifted >>> 7;
            pixelLine[pos + 641] = pixelLine[pos + 640] = pixelLine[pos + 1] = pixelLine[pos] = paletteColor[(on & 0x80 | shifted & 0x100 | shifted2 & 0x200) >>> 7];
            pixelLine[pos + 643] = pixelLine[pos + 642] = pixelLine[pos + 3] = pixelLine[pos + 2] = paletteColor[(on & 0x40 | shifted & 0x80 | shifted2 & 0x100) >>> 6];
            pixelLine[pos + 645] = pixelLine[pos + 644] = pixelLine[pos + 5] = pixelLine[pos + 4] = paletteColor[(on & 0x20 | shifted & 0x40 | shifted2 & 0x80) >>> 5];
            pixelLine[pos + 647] = pixelLine[pos + 646] = pixelLine[pos + 7] = pixelLine[pos + 6] = paletteColor[(on & 0x10 | shifted & 0x20 | shifted2 & 0x40) >>> 4];
            pixelLine[pos + 649] = pixelLine[pos + 648] = pixelLine[pos + 9] = pixelLine[pos + 8] = paletteColor[(on & 8 | shifted & 0x10 | shifted2 & 0x20) >>> 3];
            pixelLine[pos + 651] = pixelLine[pos + 650] = pixelLine[pos + 11] = pixelLine[pos + 10] = paletteColor[(on & 4 | shifted & 8 | shifted2 & 0x10) >>> 2];
            pixelLine[pos + 653] = pixelLine[pos + 652] = pixelLine[pos + 13] = pixelLine[pos + 12] = paletteColor[(on & 2 | shifted & 4 | shifted2 & 8) >>> 1];
            pixelLine[pos + 655] = pixelLine[pos + 654] = pixelLine[pos + 15] = pixelLine[pos + 14] = paletteColor[on & 1 | shifted & 2 | shifted2 & 4];

            if (pos < lineEnd) {
                pos += 16;
            } else {
                pos += 656;
                lineEnd += 1280;
            }
        } while (pos < count);
    }

    /**
     * Opaque per-cell form, called by drawWindowDualPair8, drawWindowDualMasked16 and
     * drawSpritesC.
     */
    private void blitMasked16(int row, int count, int tileStart, int maskStep) {
        int end = count + row;

        do {
            int front = patternTable2[tileStart + maskStep] & maskA;
            int back = patternTable2[tileStart] & maskC;
            int spread = front | front >>> 8 | front << 16;
            int on = front | back & ~(spread | spread >>> 8);
            int shifted = on >>> 7;
            int shifted2 = shifted >>> 7;
            pixelLine[row + 641] = pixelLine[row + 640] = pixelLine[row + 1] = pixelLine[row] = paletteColor[(on & 0x80 | shifted & 0x100 | shifted2 & 0x200) >>> 7];
            pixelLine[row + 643] = pixelLine[row + 642] = pixelLine[row + 3] = pixelLine[row + 2] = paletteColor[(on & 0x40 | shifted & 0x80 | shifted2 & 0x100) >>> 6];
            pixelLine[row + 645] = pixelLine[row + 644] = pixelLine[row + 5] = pixelLine[row + 4] = paletteColor[(on & 0x20 | shifted & 0x40 | shifted2 & 0x80) >>> 5];
            pixelLine[row + 647] = pixelLine[row + 646] = pixelLine[row + 7] = pixelLine[row + 6] = paletteColor[(on & 0x10 | shifted & 0x20 | shifted2 & 0x40) >>> 4];
            pixelLine[row + 649] = pixelLine[row + 648] = pixelLine[row + 9] = pixelLine[row + 8] = paletteColor[(on & 8 | shifted & 0x10 | shifted2 & 0x20) >>> 3];
            pixelLine[row + 651] = pixelLine[row + 650] = pixelLine[row + 11] = pixelLine[row + 10] = paletteColor[(on & 4 | shifted & 8 | shifted2 & 0x10) >>> 2];
            pixelLine[row + 653] = pixelLine[row + 652] = pixelLine[row + 13] = pixelLine[row + 12] = paletteColor[(on & 2 | shifted & 4 | shifted2 & 8) >>> 1];
            pixelLine[row + 655] = pixelLine[row + 654] = pixelLine[row + 15] = pixelLine[row + 14] = paletteColor[on & 1 | shifted & 2 | shifted2 & 4];
            row += 1280;
            tileStart += 40;
        } while (row < end);
    }

    // Two colours per cell: a set bit in any plane of colorMask selects "on".
    private void drawTwoColor8(int row, int count, int tileStart, int off, int on) {
        // off and on are colours, not indexes. colorMask clears the disabled plane lanes before
        // the test. Source lines are 80 words, one word per 8-pixel cell.
        int end = count + row;

        do {
            int bits = patternTable2[tileStart] & colorMask;
            // 0x808080 tests bit 7 of all three lanes at once, which is the leftmost pixel; any
            // set lane gives on.
            pixelLine[row + 640] = pixelLine[row] = (bits & 0x808080) == 0 ? off : on;
            pixelLine[row + 641] = pixelLine[row + 1] = (bits & 0x404040) == 0 ? off : on;
            pixelLine[row + 642] = pixelLine[row + 2] = (bits & 0x202020) == 0 ? off : on;
            pixelLine[row + 643] = pixelLine[row + 3] = (bits & 0x101010) == 0 ? off : on;
            pixelLine[row + 644] = pixelLine[row + 4] = (bits & 0x80808) == 0 ? off : on;
            pixelLine[row + 645] = pixelLine[row + 5] = (bits & 0x40404) == 0 ? off : on;
            pixelLine[row + 646] = pixelLine[row + 6] = (bits & 0x20202) == 0 ? off : on;
            pixelLine[row + 647] = pixelLine[row + 7] = (bits & 0x10101) == 0 ? off : on;
            row += 1280;
            tileStart += 80;
        } while (row < end);
    }

    /**
     * 16-pixel form that reads words tileStart and tileStart + 1 from 80-word lines.
     */
    private void drawTwoColor16(int row, int count, int tileStart, int off, int on) {
        int end = count + row;

        do {
            int bits = patternTable2[tileStart] & colorMask;
            pixelLine[row + 640] = pixelLine[row] = (bits & 0x808080) == 0 ? off : on;
            pixelLine[row + 641] = pixelLine[row + 1] = (bits & 0x404040) == 0 ? off : on;
            pixelLine[row + 642] = pixelLine[row + 2] = (bits & 0x202020) == 0 ? off : on;
            pixelLine[row + 643] = pixelLine[row + 3] = (bits & 0x101010) == 0 ? off : on;
            pixelLine[row + 644] = pixelLine[row + 4] = (bits & 0x80808) == 0 ? off : on;
            pixelLine[row + 645] = pixelLine[row + 5] = (bits & 0x40404) == 0 ? off : on;
            pixelLine[row + 646] = pixelLine[row + 6] = (bits & 0x20202) == 0 ? off : on;
            pixelLine[row + 647] = pixelLine[row + 7] = (bits & 0x10101) == 0 ? off : on;
            bits = patternTable2[tileStart + 1] & colorMask;
            pixelLine[row + 648] = pixelLine[row + 8] = (bits & 0x808080) == 0 ? off : on;
            pixelLine[row + 649] = pixelLine[row + 9] = (bits & 0x404040) == 0 ? off : on;
            pixelLine[row + 650] = pixelLine[row + 10] = (bits & 0x202020) == 0 ? off : on;
            pixelLine[row + 651] = pixelLine[row + 11] = (bits & 0x101010) == 0 ? off : on;
            pixelLine[row + 652] = pixelLine[row + 12] = (bits & 0x80808) == 0 ? off : on;
            pixelLine[row + 653] = pixelLine[row + 13] = (bits & 0x40404) == 0 ? off : on;
            pixelLine[row + 654] = pixelLine[row + 14] = (bits & 0x20202) == 0 ? off : on;
            pixelLine[row + 655] = pixelLine[row + 15] = (bits & 0x10101) == 0 ? off : on;
            row += 1280;
            tileStart += 80;
        } while (row < end);
    }

    // Double-width pixels; the left half uses off/on, the right half offRight/onRight.
    private void drawFourColor16(int row, int count, int tileStart, int off, int on, int offRight, int onRight) {
        // bits combines the base word under colorMask with the word 8192 entries on under maskB.
        // Each bit becomes a 2x2 pixel block, so one word spans two 8-pixel cells: bits 7 to 4
        // form the left cell and bits 3 to 0 the right.
        int end = count + row;

        do {
            int bits = patternTable2[tileStart] & colorMask | patternTable2[tileStart + 8192] & maskB;
            pixelLine[row + 641] = pixelLine[row + 640] = pixelLine[row + 1] = pixelLine[row] = (bits & 0x808080) == 0 ? off : on;
            pixelLine[row + 643] = pixelLine[row + 642] = pixelLine[row + 3] = pixelLine[row + 2] = (bits & 0x404040) == 0 ? off : on;
            pixelLine[row + 645] = pixelLine[row + 644] = pixelLine[row + 5] = pixelLine[row + 4] = (bits & 0x202020) == 0 ? off : on;
            pixelLine[row + 647] = pixelLine[row + 646] = pixelLine[row + 7] = pixelLine[row + 6] = (bits & 0x101010) == 0 ? off : on;
            pixelLine[row + 649] = pixelLine[row + 648] = pixelLine[row + 9] = pixelLine[row + 8] = (bits & 0x80808) == 0 ? offRight : onRight;
            pixelLine[row + 651] = pixelLine[row + 650] = pixelLine[row + 11] = pixelLine[row + 10] = (bits & 0x40404) == 0 ? offRight : onRight;
            pixelLine[row + 653] = pixelLine[row + 652] = pixelLine[row + 13] = pixelLine[row + 12] = (bits & 0x20202) == 0 ? offRight : onRight;
            pixelLine[row + 655] = pixelLine[row + 654] = pixelLine[row + 15] = pixelLine[row + 14] = (bits & 0x10101) == 0 ? offRight : onRight;
            row += 1280;
            tileStart += 40;
        } while (row < end);
    }

    /**
     * Same as drawFourColor16, with one colour pair for all 16 pixels.
     */
    private void blitShaded(int row, int count, int tileStart, int off, int on) {
        int end = count + row;

        do {
            int bits = patternTable2[tileStart] & colorMask | patternTable2[tileStart + 8192] & maskB;
            pixelLine[row + 641] = pixelLine[row + 640] = pixelLine[row + 1] = pixelLine[row] = (bits & 0x808080) == 0 ? off : on;
            pixelLine[row + 643] = pixelLine[row + 642] = pixelLine[row + 3] = pixelLine[row + 2] = (bits & 0x404040) == 0 ? off : on;
            pixelLine[row + 645] = pixelLine[row + 644] = pixelLine[row + 5] = pixelLine[row + 4] = (bits & 0x202020) == 0 ? off : on;
            pixelLine[row + 647] = pixelLine[row + 646] = pixelLine[row + 7] = pixelLine[row + 6] = (bits & 0x101010) == 0 ? off : on;
            pixelLine[row + 649] = pixelLine[row + 648] = pixelLine[row + 9] = pixelLine[row + 8] = (bits & 0x80808) == 0 ? off : on;
            pixelLine[row + 651] = pixelLine[row + 650] = pixelLine[row + 11] = pixelLine[row + 10] = (bits & 0x40404) == 0 ? off : on;
            pixelLine[row + 653] = pixelLine[row + 652] = pixelLine[row + 13] = pixelLine[row + 12] = (bits & 0x20202) == 0 ? off : on;
            pixelLine[row + 655] = pixelLine[row + 654] = pixelLine[row + 15] = pixelLine[row + 14] = (bits & 0x10101) == 0 ? off : on;
            row += 1280;
            tileStart += 40;
        } while (row < end);
    }

    // Builds one text row of tile words from the name table and its attribute bytes.
    protected final void fetchLineTiles(int rowStart, int tileWidth) {
        // With interlaceFlag set, odd text rows (rowStart / 80 odd, such as 80 or 240) are filled
        // with 4096. The method then returns without reading vram or moving lineAddress.
        if (interlaceFlag && (rowStart / 80 & 1) == 1) {
            for (int i = 0; i < 80; i++) {
                tileCodes[rowStart + i] = 4096;
            }
            return;
        }

        // romAddr walks the name table from lineAddress. Every read ORs in pageBaseOffset, and
        // reaching nameTableEnd wraps the address back by ramBlockSize.
        int romAddr = lineAddress;
        int rommask;

        if (spritesEnabled) {
            for (int i = 0; i < 80; i += tileWidth) {
                // With 16-pixel tiles only the even entries of rowPatternCodes are written here.
                rowPatternCodes[i] = vram[romAddr | pageBaseOffset];
                romAddr += tileWidth;

                while (romAddr >= nameTableEnd) {
                    romAddr -= ramBlockSize;
                }
            }

            // rommask 55 (binary 110111) is the set of attribute bits copied to bit 12 and up
            // below. With sprites disabled it is 0, so those bits drop out.
            rommask = 55;
        } else {
            for (int i = 0; i < 80; i += tileWidth) {
                rowPatternCodes[i] = 0;
                romAddr += tileWidth;

                while (romAddr >= nameTableEnd) {
                    romAddr -= ramBlockSize;
                }
            }

            rommask = 0;
        }

        // After the codes come spriteCount pairs: a column byte (low 7 bits) and an attribute
        // byte. Each column sets spritePending, and the attributes are kept in read order. These
        // reads wrap to nameTableBase when they reach nameTableEnd exactly.
        if (spriteCount > 0) {
            int column = 0;

            for (int i = 0; i < spriteCount; i++) {
                column = vram[romAddr | pageBaseOffset] & 0x7f;
                spritePending[column] = true;
                romAddr++;

                if (romAddr == nameTableEnd) {
                    romAddr = nameTableBase;
                }

                spriteAttrs[i] = vram[romAddr | pageBaseOffset];
                romAddr++;

                if (romAddr == nameTableEnd) {
                    romAddr = nameTableBase;
                }
            }

            // pendingPattern carries across rows and is cleared on the first row of each frame.
            if (rowStart == 0) {
                pendingPattern = 0;
            }

            // A pending pattern fills the whole row and discards this row's attributes.
            if (pendingPattern > 0) {
                int pattern = pendingPattern;

                for (int i = 0; i < 80; i++) {
                    tileCodes[rowStart + i] = pattern;
                    spritePending[i] = false;
                }
            } else {
                // attr carries across rows through attributeState. When its bit 0x100 is clear,
                // resetCounter is ORed in.
                int attr = (attributeState & 0x100) == 0 ? attributeState | resetCounter : attributeState;
                int attrIndex = 0;

                if (screenMode == 2) {
                    for (int i = 0; i < 80; i++) {
                        // Attributes apply in column order: the n-th pending column, counting left
                        // to right, takes spriteAttrs[n], and attr holds until the next pending
                        // column.
                        if (spritePending[i]) {
                            int sprattr;

                            // Bit 3 clear keeps bits 0x780100 of attr and puts the masked
                            // attribute at bit 12. Bit 3 set keeps 0x37000 and takes the colour
                            // index from attribute bits 5 to 7, so 0xA8 gives 0x500000, index 5;
                            // bit 4 then picks 0x100 instead of resetCounter.
                            if (((sprattr = spriteAttrs[attrIndex++]) & 8) == 0) {
                                attr = attr & 0x780100 | (sprattr & rommask) << 12;
                            } else if ((sprattr & 0x10) == 0) {
                                attr = attr & 0x37000 | (sprattr & 0xe0) << 15 | attributeBase | resetCounter;
                            } else {
                                attr = attr & 0x37000 | (sprattr & 0xe0) << 15 | attributeBase | 0x100;
                            }

                            spritePending[i] = false;
                        }

                        tileCodes[rowStart + i] = attr | rowPatternCodes[i];
                    }
                } else {
                    for (int i = 0; i < 80; i++) {
                        if (spritePending[i]) {
                            int sprattr;

                            // Outside screenMode 2, each pending column sets colour index 7
                            // (0x700000), and bit 7 of the attribute picks 0x100 instead of
                            // resetCounter.
                            if (((sprattr = spriteAttrs[attrIndex++]) & 0x80) == 0) {
                                attr = (sprattr & rommask) << 12 | 0x700000 | resetCounter;
                            } else {
                                attr = (sprattr & rommask) << 12 | 0x700100;
                            }

                            spritePending[i] = false;
                        }

                        tileCodes[rowStart + i] = attr | rowPatternCodes[i];
                    }
                }

                // Only bits 0x705100 carry into the next row.
                attributeState = attr & 0x705100;
            }

            // column holds the last pair's column byte. Values 0x60 to 0x6F make the last
            // attribute act on the following rows: bit 0 moves romAddr ahead (rowStart / 80 + 1) *
            // rowStride, and bit 1 sets pendingPattern.
            if ((column & 0x70) == 96) {
                int sprattr = spriteAttrs[spriteCount - 1];

                if ((sprattr & 1) == 1) {
                    romAddr += (rowStart / 80 + 1) * rowStride;

                    while (romAddr >= nameTableEnd) {
                        romAddr -= ramBlockSize;
                    }
                }

                if ((sprattr & 2) == 2) {
                    // 7344128 equals 0x701000, so tile >>> 20 gives colour index 7 for those rows,
                    // while screenMode 2 uses plain 4096.
                    pendingPattern = screenMode == 2 ? 4096 : 7344128;
                }
            }
        } else {
            // With no attribute pairs, every cell gets colour index 7 plus resetCounter.
            int attr = 0x700000 | resetCounter;

            for (int i = 0; i < 80; i++) {
                tileCodes[rowStart + i] = attr | rowPatternCodes[i];
            }
        }

        // Storing romAddr makes the next call start after the bytes this row used, attribute pairs
        // included.
        lineAddress = romAddr;
    }

    /**
     * Bit 8 of value picks baseOffset, and the offsets and cycle budget are then recomputed from
     * it.
     */
    public final void onLineEnd(int value) {
        updateBase(value);
        updateOffsets();
        updateCycleBudget();
    }

    /**
     * Bit 8 clear gives 176 and set gives 0; for example, 0x100 gives 0.
     */
    private void updateBase(int value) {
        baseOffset = (value >>> 8 & 1) == 0 ? 176 : 0;
    }

    /**
     * stepLong is baseOffset only while r12base is 0 (control bit 7 clear), otherwise 0. stepShort
     * is stepLong / 7 * 6 in integer arithmetic, so 176 gives 25 * 6 = 150.
     */
    private void updateOffsets() {
        stepLong = r12base == 0 ? baseOffset : 0;
        stepShort = stepLong / 7 * 6;
    }

    /**
     * After the superclass call, paletteColor is rebuilt from colorTable, so the plane composers
     * see any change made there.
     */
    protected final void updateBackColor(int color) {
        super.updateBackColor(color);
        updatePaletteTable();
    }

    /**
     * Resolves each paletteIndex entry through colorTable before the superclass step. setPalette's
     * direct write to paletteColor produces the same value this rebuild would.
     */
    protected final void updatePaletteTable() {
        for (int i = 0; i < 8; i++) {
            paletteColor[i] = colorTable[paletteIndex[i]];
        }

        super.updatePaletteTable();
    }
}
