/*
 * Draws 8-pixel-wide character cells into the shared pixelLine buffer and adds three-plane colour
 * patterns and a one-slot palette override to what Crtc does. Pattern rows are 24-bit ints made of
 * three byte planes. loadPcgFile fills codes from 512 up from a file, and setPatternByte writes
 * rows plane by plane as pixelMode selects. A palette override arrives as two writes,
 * setPendingCode and setControl, in either order; the second write runs flushPending, which
 * patches workTable. selectTable points palette at workTable or colorTable according to altBank,
 * which setOptionFlags toggles and which also sets the code threshold for colour drawing in
 * drawTile and drawTileDouble.
 */
package hal8999.video;

import emu.pc88.ConfigLoader;
import hal8999.util.Utils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;

public final class Crtc2 extends Crtc {

	/**
	 * pendingCode and pendingMode hold -1 while nothing is waiting. pixelMode selects which byte
	 * planes setPatternByte writes. altThreshold is the lowest pattern index (code & 0x3ff) drawn
	 * as a colour pattern.
	 */
	private int pendingCode, pendingMode, pixelMode, altThreshold;

	/**
	 * The one workTable slot now overridden and the colorTable index copied into it. flushPending
	 * restores the old slot before setting a new one, and updateBackColor reapplies this pair
	 * after rebuilding workTable.
	 */
	private int lastSlot, lastValue;

	/**
	 * Copy of the first nine colorTable entries with at most one slot replaced; it serves as
	 * palette while altBank is set.
	 */
	private int[] workTable = new int[9];

	/**
	 * When set, palette is workTable and altThreshold is 0x200; when clear, palette is colorTable
	 * and altThreshold is 0x300. Option flag value 8 reports and changes it.
	 */
	private boolean altBank;

	/**
	 * reset runs after the CRT file is loaded, so register defaults, pending state and palette
	 * selection are all set afterwards.
	 */
	public Crtc2(ConfigLoader config, int[] ps) {
		super(config, ps, 128);

		loadConfigFile(0, config.crtFiles[0]);

		reset(false);
	}

	protected final void applyConfig(ConfigLoader config) {
		super.applyConfig(config);

		altBank = true;
		// altBank was just set true, so this yields 0x200: codes from 512 up, where loadPcgFile
		// stores its patterns, draw as colour patterns until setOptionFlags clears flag value 8.
		altThreshold = altBank ? 0x200 : 0x300;
	}

	/**
	 * Skips skipSize bytes, then reads type16x16 patterns into patternTable from index 512. Each
	 * pattern is 8 rows of three bytes, packed low byte first into one 24-bit row; for example,
	 * bytes 0x01 0x02 0x03 give row 0x030201.
	 */
	protected final void loadPcgFile(String key, int type8x16, int type16x16,
			String fileName, long skipSize) {
		int i = 512, l = i + type16x16;

		BufferedInputStream in = null;

		try {
			in = new BufferedInputStream(new FileInputStream(fileName));

			for (long j = 0; j < skipSize; j++) {
				in.read();
			}

			for (int p; i < l; i++) {
				for (int j = 0; j < 8; j++) {
					// At end of stream read returns -1, and -1 & 0xff is 0xff, so a short file
					// fills the remaining rows with 0xff bytes instead of throwing.
					p = (in.read() & 0xff);
					p |= (in.read() & 0xff) << 8;
					p |= (in.read() & 0xff) << 16;

					patternTable[i][j] = p;
				}
			}
		} catch (IOException e) {
			// A read failure only warns. i still indexes the pattern being read, so the finally
			// block refills it along with all the later ones.
			Utils.printWarningException("CRTC[" + key + "]", e);
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
				Utils.abortWithError("CRTC[" + key + "]", e);
			}

			// patterns that could not be read are filled white
			for (; i < l; i++) {
				// 0x00ffffff sets all three planes. That is palette index 7, which the colour path
				// replaces with fc, and in mono drawing every bit is set, so these cells show the
				// foreground colour on either path.
				for (int j = 0; j < 8; j++) {
					patternTable[i][j] = 0x00ffffff;
				}
			}
		}
	}

	public final void reset(boolean power) {
		resetRegisters();

		// -1 in both means no half of a palette override is waiting.
		pendingMode = pendingCode = -1;
		// Mode 3 makes setPatternByte copy arg into all three planes.
		pixelMode = 3;

		// Slot 0 with value 0 makes the override copy colorTable[0] over itself, so nothing
		// differs.
		lastSlot = lastValue = 0;

		selectTable();
		updateCycleBudget();
		updateRowStride();
		markDirty(0x80000000);
	}

	public final void setPendingCode(int data) {
		// If the mode half arrived first, this call completes the pair.
		pendingCode = data;

		if (pendingMode != -1)
			flushPending();
	}

	public final void setControl(int data) {
		// pixelMode takes the bits above bit 5; for a byte value that gives 0 to 3.
		pixelMode = (data >> 6);
		pendingMode = (data & 3);

		// Modes 0 and 3 cancel a waiting mode but keep a waiting code, so a later mode 1 or 2 can
		// still pair with it.
		if (pendingMode == 0 || pendingMode == 3) {
			pendingMode = -1;
		} else if (pendingCode != -1) {
			flushPending();
		}
	}

	public static void noOp() {
	}

	private void flushPending() {
		// Mode 1 addresses slots 4 to 7 and mode 2 addresses slots 0 to 3, chosen by the low two
		// code bits. Code bits 2 to 4 pick the colorTable source. Example: mode 1 with code 0x0E
		// gives i = (1 << 2) | 2 = 6 and j = 14 >>> 2 = 3, so workTable[6] = colorTable[3].
		int i = (((2 - pendingMode) << 2) | (pendingCode & 3));
		int j = ((pendingCode & 31) >>> 2);

		pendingMode = pendingCode = -1;

		// Restoring the previous slot first keeps at most one slot different from colorTable.
		workTable[lastSlot] = colorTable[lastSlot];
		workTable[i] = colorTable[j];

		lastSlot = i;
		lastValue = j;

		// Only with altBank is workTable the live palette, so the background and redraw are
		// refreshed only then.
		if (altBank) {
			backColor = palette[0];
			markDirty(0x80000000);
		}
	}

	/**
	 * The low byte always receives arg. Mode 1 also writes the middle byte, mode 2 the high byte
	 * and mode 3 all three, and planes not selected keep their bits. Example: mode 2 with arg 0x3C
	 * on row 0x123456 gives 0x3C343C. Any other pixelMode leaves the row unchanged.
	 */
	protected final void setPatternByte(int arg, int code, int y) {
		switch (pixelMode) {
		case 0:
			patternTable[code][y] = (patternTable[code][y] & 0x00ffff00)
					| arg;
			break;
		case 1:
			patternTable[code][y] = (patternTable[code][y] & 0x00ff0000)
					| (arg << 8) | arg;
			break;
		case 2:
			patternTable[code][y] = (patternTable[code][y] & 0x0000ff00)
					| (arg << 16) | arg;
			break;
		case 3:
			patternTable[code][y] = (arg << 16) | (arg << 8) | arg;
			break;
		}
	}

	/**
	 * Each pattern row fills two adjacent 640-wide lines, so a row step is 1280 and inc is the
	 * cell height in buffer offsets. At most 8 pattern rows are drawn and the final loop fills any
	 * rows below them with the background; for example, inc = 1280 * 10 draws 8 rows and fills 2.
	 */
	protected final void drawTile(int pl, int inc, int code, int backColor,
			int fc, boolean source) {
		int end, dat, tempColor;

		// With source false, either bit 0x1000 or 0x2000 blanks the cell; with source true, only
		// 0x1000 without 0x2000 does. A blank cell is filled entirely with colorTable[0].
		if ((code & 0x3000) != 0 && (!source || (code & 0x2000) != 0x2000)) {
			end = pl + inc;
			backColor = colorTable[0];
		} else if ((code & 0x3ff) >= altThreshold) {
			// colour pattern: three bit planes select the palette entry
			int[] pt = patternTable[code & 0x3ff];

			// palette[7] is swapped for fc while this pattern draws, so index-7 pixels take the
			// foreground colour. It is restored after the loop.
			tempColor = palette[7];
			palette[7] = fc;
			end = pl + inc;

			int limit = (inc > 640 * 8 * 2) ? pl + 640 * 8 * 2 : end;

			for (int j = 0, plane1, plane2; pl < limit; pl += 640 * 2) {
				dat = pt[j++];
				// Pixel n takes bit 7-n of each byte. The shifts line up the middle and high byte
				// bits as index bits 1 and 2; for example, row 0x00FF00 gives index 2 for every
				// pixel.
				plane1 = dat >>> 7;
				plane2 = dat >>> 14;

				pixelLine[pl + 640] = pixelLine[pl] = palette[((dat & 0x80) | (plane1 & 0x100) | (plane2 & 0x200)) >>> 7];
				pixelLine[pl + 641] = pixelLine[pl + 1] = palette[((dat & 0x40) | (plane1 & 0x80) | (plane2 & 0x100)) >>> 6];
				pixelLine[pl + 642] = pixelLine[pl + 2] = palette[((dat & 0x20) | (plane1 & 0x40) | (plane2 & 0x80)) >>> 5];
				pixelLine[pl + 643] = pixelLine[pl + 3] = palette[((dat & 0x10) | (plane1 & 0x20) | (plane2 & 0x40)) >>> 4];
				pixelLine[pl + 644] = pixelLine[pl + 4] = palette[((dat & 8) | (plane1 & 0x10) | (plane2 & 0x20)) >>> 3];
				pixelLine[pl + 645] = pixelLine[pl + 5] = palette[((dat & 4) | (plane1 & 8) | (plane2 & 0x10)) >>> 2];
				pixelLine[pl + 646] = pixelLine[pl + 6] = palette[((dat & 2) | (plane1 & 4) | (plane2 & 8)) >>> 1];
				pixelLine[pl + 647] = pixelLine[pl + 7] = palette[(dat & 1) | (plane1 & 2) | (plane2 & 4)];
			}

			palette[7] = tempColor;
			// The fill below the pattern uses palette[0], not the passed background.
			backColor = palette[0];
		} else {
			int[] pt = patternTable[code & 0x3ff];
			int limit, j;

			// Bit 0x10000 replaces pattern row 0 with a solid foreground line. Bit 0x20000 paints
			// the cell's last line pair in fc and moves end back one row so the fill stops above
			// it. With both bits set, both are done.
			switch (code & 0x30000) {
			case 0x00000:
				end = pl + inc;
				limit = (inc > 640 * 8 * 2) ? pl + 640 * 8 * 2 : end;
				j = 0;
				break;
			case 0x10000:
				end = pl + inc;

				// top line in the foreground colour
				pixelLine[pl + 647] = pixelLine[pl + 646] = pixelLine[pl + 645] = pixelLine[pl + 644] = pixelLine[pl + 643] = pixelLine[pl + 642] = pixelLine[pl + 641] = pixelLine[pl + 640] = pixelLine[pl + 7] = pixelLine[pl + 6] = pixelLine[pl + 5] = pixelLine[pl + 4] = pixelLine[pl + 3] = pixelLine[pl + 2] = pixelLine[pl + 1] = pixelLine[pl] = fc;

				pl += 640 * 2;
				// Seven rows, because pl has already moved past the top line.
				limit = (inc > 640 * 8 * 2) ? pl + 640 * 7 * 2 : end;
				j = 1;
				break;
			case 0x20000:
				// end points at the last line pair of the whole cell, which lies below pattern row
				// 7 when inc is more than eight rows.
				end = pl + inc - 640 * 2;

				// bottom line in the foreground colour
				pixelLine[end + 647] = pixelLine[end + 646] = pixelLine[end + 645] = pixelLine[end + 644] = pixelLine[end + 643] = pixelLine[end + 642] = pixelLine[end + 641] = pixelLine[end + 640] = pixelLine[end + 7] = pixelLine[end + 6] = pixelLine[end + 5] = pixelLine[end + 4] = pixelLine[end + 3] = pixelLine[end + 2] = pixelLine[end + 1] = pixelLine[end] = fc;

				limit = (inc > 640 * 8 * 2) ? pl + 640 * 8 * 2 : end;
				j = 0;
				break;
			default:
				end = pl + inc - 640 * 2;

				// top and bottom lines in the foreground colour
				pixelLine[end + 647] = pixelLine[end + 646] = pixelLine[end + 645] = pixelLine[end + 644] = pixelLine[end + 643] = pixelLine[end + 642] = pixelLine[end + 641] = pixelLine[end + 640] = pixelLine[end + 7] = pixelLine[end + 6] = pixelLine[end + 5] = pixelLine[end + 4] = pixelLine[end + 3] = pixelLine[end + 2] = pixelLine[end + 1] = pixelLine[end] = fc;
				pixelLine[pl + 647] = pixelLine[pl + 646] = pixelLine[pl + 645] = pixelLine[pl + 644] = pixelLine[pl + 643] = pixelLine[pl + 642] = pixelLine[pl + 641] = pixelLine[pl + 640] = pixelLine[pl + 7] = pixelLine[pl + 6] = pixelLine[pl + 5] = pixelLine[pl + 4] = pixelLine[pl + 3] = pixelLine[pl + 2] = pixelLine[pl + 1] = pixelLine[pl] = fc;

				pl += 640 * 2;
				limit = (inc > 640 * 8 * 2) ? pl + 640 * 7 * 2 : end;
				j = 1;
				break;
			}

			for (; pl < limit; pl += 640 * 2) {
				dat = pt[j++];

				pixelLine[pl + 640] = pixelLine[pl] = ((dat
						& 0x80) == 0) ? backColor : fc;
				pixelLine[pl + 641] = pixelLine[pl + 1] = ((dat & 0x40) == 0) ? backColor
						: fc;
				pixelLine[pl + 642] = pixelLine[pl + 2] = ((dat & 0x20) == 0) ? backColor
						: fc;
				pixelLine[pl + 643] = pixelLine[pl + 3] = ((dat & 0x10) == 0) ? backColor
						: fc;
				pixelLine[pl + 644] = pixelLine[pl + 4] = ((dat & 8) == 0) ? backColor
						: fc;
				pixelLine[pl + 645] = pixelLine[pl + 5] = ((dat & 4) == 0) ? backColor
						: fc;
				pixelLine[pl + 646] = pixelLine[pl + 6] = ((dat & 2) == 0) ? backColor
						: fc;
				pixelLine[pl + 647] = pixelLine[pl + 7] = ((dat & 1) == 0) ? backColor
						: fc;
			}
		}

		// Fills from where drawing stopped down to end; in the blank branch this is the whole
		// cell.
		for (; pl < end; pl += 640 * 2) {
			pixelLine[pl + 647] = pixelLine[pl + 646] = pixelLine[pl + 645] = pixelLine[pl + 644] = pixelLine[pl + 643] = pixelLine[pl + 642] = pixelLine[pl + 641] = pixelLine[pl + 640] = pixelLine[pl + 7] = pixelLine[pl + 6] = pixelLine[pl + 5] = pixelLine[pl + 4] = pixelLine[pl + 3] = pixelLine[pl + 2] = pixelLine[pl + 1] = pixelLine[pl] = backColor;
		}
	}

	/**
	 * Works like drawTile, but each pattern pixel is two columns wide, so a cell covers 16
	 * columns; pixel n writes columns 2n and 2n+1 on both lines.
	 */
	protected final void drawTileDouble(int pl, int inc, int code, int backColor,
			int fc, boolean source) {
		int end, dat, tempColor;

		if ((code & 0x3000) != 0 && (!source || (code & 0x2000) != 0x2000)) {
			end = pl + inc;
			backColor = colorTable[0];
		} else if ((code & 0x3ff) >= altThreshold) {
			// colour pattern: three bit planes select the palette entry
			int[] pt = patternTable[code & 0x3ff];

			tempColor = palette[7];
			palette[7] = fc;
			end = pl + inc;

			int limit = (inc > 640 * 8 * 2) ? pl + 640 * 8 * 2 : end;

			for (int j = 0, k, plane1, plane2; pl < limit; pl += 640 * 2) {
				dat = pt[j++];
				plane1 = dat >>> 7;
				plane2 = dat >>> 14;

				k = palette[((dat & 0x80) | (plane1 & 0x100) | (plane2 & 0x200)) >>> 7];
				pixelLine[pl] = pixelLine[pl + 1] = pixelLine[pl + 640] = pixelLine[pl + 641] = k;
				k = palette[((dat & 0x40) | (plane1 & 0x80) | (plane2 & 0x100)) >>> 6];
				pixelLine[pl + 2] = pixelLine[pl + 3] = pixelLine[pl + 642] = pixelLine[pl + 643] = k;
				k = palette[((dat & 0x20) | (plane1 & 0x40) | (plane2 & 0x80)) >>> 5];
				pixelLine[pl + 4] = pixelLine[pl + 5] = pixelLine[pl + 644] = pixelLine[pl + 645] = k;
				k = palette[((dat & 0x10) | (plane1 & 0x20) | (plane2 & 0x40)) >>> 4];
				pixelLine[pl + 6] = pixelLine[pl + 7] = pixelLine[pl + 646] = pixelLine[pl + 647] = k;
				k = palette[((dat & 8) | (plane1 & 0x10) | (plane2 & 0x20)) >>> 3];
				pixelLine[pl + 8] = pixelLine[pl + 9] = pixelLine[pl + 648] = pixelLine[pl + 649] = k;
				k = palette[((dat & 4) | (plane1 & 8) | (plane2 & 0x10)) >>> 2];
				pixelLine[pl + 10] = pixelLine[pl + 11] = pixelLine[pl + 650] = pixelLine[pl + 651] = k;
				k = palette[((dat & 2) | (plane1 & 4) | (plane2 & 8)) >>> 1];
				pixelLine[pl + 12] = pixelLine[pl + 13] = pixelLine[pl + 652] = pixelLine[pl + 653] = k;
				k = palette[(dat & 1) | (plane1 & 2) | (plane2 & 4)];
				pixelLine[pl + 14] = pixelLine[pl + 15] = pixelLine[pl + 654] = pixelLine[pl + 655] = k;
			}

			palette[7] = tempColor;
			backColor = palette[0];
		} else {
			int[] pt = patternTable[code & 0x3ff];
			int limit, j;

			switch (code & 0x30000) {
			case 0x00000:
				end = pl + inc;
				limit = (inc > 640 * 8 * 2) ? pl + 640 * 8 * 2 : end;
				j = 0;
				break;
			case 0x10000:
				end = pl + inc;

				// top line in the foreground colour
				pixelLine[pl + 655] = pixelLine[pl + 654] = pixelLine[pl + 653] = pixelLine[pl + 652] = pixelLine[pl + 651] = pixelLine[pl + 650] = pixelLine[pl + 649] = pixelLine[pl + 648] = pixelLine[pl + 647] = pixelLine[pl + 646] = pixelLine[pl + 645] = pixelLine[pl + 644] = pixelLine[pl + 643] = pixelLine[pl + 642] = pixelLine[pl + 641] = pixelLine[pl + 640] = pixelLine[pl + 15] = pixelLine[pl + 14

						] = pixelLine[pl + 13] = pixelLine[pl + 12] = pixelLine[pl + 11] = pixelLine[pl + 10] = pixelLine[pl + 9] = pixelLine[pl + 8] = pixelLine[pl + 7] = pixelLine[pl + 6] = pixelLine[pl + 5] = pixelLine[pl + 4] = pixelLine[pl + 3] = pixelLine[pl + 2] = pixelLine[pl + 1]

						= pixelLine[pl] = fc;

				pl += 640 * 2;
				limit = (inc > 640 * 8 * 2) ? pl + 640 * 7 * 2 : end;
				j = 1;
				break;
			case 0x20000:
				end = pl + inc - 640 * 2;

				// bottom line in the foreground colour
				pixelLine[end + 655] = pixelLine[end + 654] = pixelLine[end + 653] = pixelLine[end + 652] = pixelLine[end + 651] = pixelLine[end + 650] = pixelLine[end + 649] = pixelLine[end + 648] = pixelLine[end + 647] = pixelLine[end + 646] = pixelLine[end + 645] = pixelLine[end + 644] = pixelLine[end + 643] = pixelLine[end + 642] = pixelLine[end + 641] = pixelLine[end + 640] = pixelLine[end + 15] = pixelLine[end + 14

						] = pixelLine[end + 13] = pixelLine[end + 12] = pixelLine[end + 11] = pixelLine[end + 10] = pixelLine[end + 9] = pixelLine[end + 8] = pixelLine[end + 7] = pixelLine[end + 6] = pixelLine[end + 5] = pixelLine[end + 4] = pixelLine[end + 3] = pixelLine[end + 2] = pixelLine[end + 1]

						= pixelLine[end] = fc;

				limit = (inc > 640 * 8 * 2) ? pl + 640 * 8 * 2 : end;
				j = 0;
				break;
			default:
				end = pl + inc - 640 * 2;

				// top and bottom lines in the foreground colour
				pixelLine[end + 655] = pixelLine[end + 654] = pixelLine[end + 653] = pixelLine[end + 652] = pixelLine[end + 651] = pixelLine[end + 650] = pixelLine[end + 649] = pixelLine[end + 648] = pixelLine[end + 647] = pixelLine[end + 646] = pixelLine[end + 645] = pixelLine[end + 644] = pixelLine[end + 643] = pixelLine[end + 642] = pixelLine[end + 641] = pixelLine[end + 640] = pixelLine[end + 15] = pixelLine[end + 14

						] = pixelLine[end + 13] = pixelLine[end + 12] = pixelLine[end + 11] = pixelLine[end + 10] = pixelLine[end + 9] = pixelLine[end + 8] = pixelLine[end + 7] = pixelLine[end + 6] = pixelLine[end + 5] = pixelLine[end + 4] = pixelLine[end + 3] = pixelLine[end + 2] = pixelLine[end + 1]

						= pixelLine[end] = fc;
				pixelLine[pl + 655] = pixelLine[pl + 654] = pixelLine[pl + 653] = pixelLine[pl + 652] = pixelLine[pl + 651] = pixelLine[pl + 650] = pixelLine[pl + 649] = pixelLine[pl + 648] = pixelLine[pl + 647] = pixelLine[pl + 646] = pixelLine[pl + 645] = pixelLine[pl + 644] = pixelLine[pl + 643] = pixelLine[pl + 642] = pixelLine[pl + 641] = pixelLine[pl + 640] = pixelLine[pl + 15] = pixelLine[pl + 14

						] = pixelLine[pl + 13] = pixelLine[pl + 12] = pixelLine[pl + 11] = pixelLine[pl + 10] = pixelLine[pl + 9] = pixelLine[pl + 8] = pixelLine[pl + 7] = pixelLine[pl + 6] = pixelLine[pl + 5] = pixelLine[pl + 4] = pixelLine[pl + 3] = pixelLine[pl + 2] = pixelLine[pl + 1]

						= pixelLine[pl] = fc;

				pl += 640 * 2;
				limit = (inc > 640 * 8 * 2) ? pl + 640 * 7 * 2 : end;
				j = 1;
				break;
			}

			for (; pl < limit; pl += 640 * 2) {
				dat = pt[j++];

				pixelLine[pl] = pixelLine[pl + 1] = pixelLine[pl + 640] = pixelLine[pl + 641] = ((dat
						& 0x80) == 0) ? backColor : fc;
				pixelLine[pl + 2] = pixelLine[pl + 3] = pixelLine[pl + 642] = pixelLine[pl + 643] = ((dat & 0x40) == 0) ? backColor
						: fc;
				pixelLine[pl + 4] = pixelLine[pl + 5] = pixelLine[pl + 644] = pixelLine[pl + 645] = ((dat & 0x20) == 0) ? backColor
						: fc;
				pixelLine[pl + 6] = pixelLine[pl + 7] = pixelLine[pl + 646] = pixelLine[pl + 647] = ((dat & 0x10) == 0) ? backColor
						: fc;
				pixelLine[pl + 8] = pixelLine[pl + 9] = pixelLine[pl + 648] = pixelLine[pl + 649] = ((dat & 8) == 0) ? backColor
						: fc;
				pixelLine[pl + 10] = pixelLine[pl + 11] = pixelLine[pl + 650] = pixelLine[pl + 651] = ((dat & 4) == 0) ? backColor
						: fc;
				pixelLine[pl + 12] = pixelLine[pl + 13] = pixelLine[pl + 652] = pixelLine[pl + 653] = ((dat & 2) == 0) ? backColor
						: fc;
				pixelLine[pl + 14] = pixelLine[pl + 15] = pixelLine[pl + 654] = pixelLine[pl + 655] = ((dat & 1) == 0) ? backColor
						: fc;
			}
		}

		for (; pl < end; pl += 640 * 2) {
			pixelLine[pl + 655] = pixelLine[pl + 654] = pixelLine[pl + 653] = pixelLine[pl + 652] = pixelLine[pl + 651] = pixelLine[pl + 650] = pixelLine[pl + 649] = pixelLine[pl + 648] = pixelLine[pl + 647] = pixelLine[pl + 646] = pixelLine[pl + 645] = pixelLine[pl + 644] = pixelLine[pl + 643] = pixelLine[pl + 642] = pixelLine[pl + 641] = pixelLine[pl + 640] = pixelLine[pl + 15] = pixelLine[pl + 14

					] = pixelLine[pl + 13] = pixelLine[pl + 12] = pixelLine[pl + 11] = pixelLine[pl + 10] = pixelLine[pl + 9] = pixelLine[pl + 8] = pixelLine[pl + 7] = pixelLine[pl + 6] = pixelLine[pl + 5] = pixelLine[pl + 4] = pixelLine[pl + 3] = pixelLine[pl + 2] = pixelLine[pl + 1]

					= pixelLine[pl] = backColor;
		}
	}

	protected final void updateBackColor(int arg) {
		// Rebuilds workTable from colorTable and then reapplies the current override, so it
		// survives changes to the base colours.
		for (int i = 0; i < 9; i++) {
			workTable[i] = colorTable[i];
		}

		workTable[lastSlot] = colorTable[lastValue];

		selectTable();
	}

	private void selectTable() {
		// palette refers to the chosen array itself, so writes that flushPending makes to
		// workTable show through palette at once.
		palette = altBank ? workTable : colorTable;
		backColor = palette[0];
	}

	public final int setOptionFlags(int flags) {
		super.setOptionFlags(flags);

		boolean sa = ((flags & 8) == 8);

		// Threshold, palette and redraw change only when flag value 8 differs from the current
		// altBank.
		if (sa != altBank) {
			altBank = sa;
			altThreshold = altBank ? 0x200 : 0x300;

			selectTable();

			markDirty(0x80000000);
		}

		return getOptionFlags();
	}

	public final int getOptionFlags() {
		// Adds altBank back as value 8 to the base class flags.
		int f = (altBank ? 8 : 0) | super.getOptionFlags();

		return f;
	}
}
