/*
 * Writes a 640x400 RGB frame to a PNG file and builds such frames by averaging several captured
 * ones. writePng packs the pixels into scanlines, compresses them with zlib and writes the
 * signature and the IHDR, IDAT and IEND chunks, each with its CRC. mixFrames averages each colour
 * channel over all frames and passes the mean through one of three tone curves held in static
 * tables. When interlaceMode is false, it fills each odd row from the even row above.
 */
package hal8999.j80.ui;

import hal8999.util.Utils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public final class PixelPngExporter {
	/**
	 * Each curve maps a channel value 0..255. Curve 0 is identity, curve 1 multiplies by the
	 * square root of (2 - i/255), and curve 2 multiplies by (2 - i/255). For example, 128 maps to
	 * 128, 156 and 191. The shifted copies place the result in the red or green position, so a
	 * pixel is built by OR.
	 */
	private static int[][] curveTable;
	private static int[][] curveTableShift8;
	private static int[][] curveTableShift16;

	static {
		curveTable = new int[3][256];
		curveTableShift8 = new int[3][256];
		curveTableShift16 = new int[3][256];
		for (int i = 0; i < 256; i++) {
			curveTable[0][i] = i;
			curveTable[1][i] = (int) (Math.pow(2 - i / 255.0, 0.5) * i);
			curveTable[2][i] = (int) ((2 - i / 255.0) * i);
			curveTableShift16[0][i] = (curveTableShift8[0][i] = curveTable[0][i] << 8) << 8;
			curveTableShift16[1][i] = (curveTableShift8[1][i] = curveTable[1][i] << 8) << 8;
			curveTableShift16[2][i] = (curveTableShift8[2][i] = curveTable[2][i] << 8) << 8;
		}
	}

	public static void writePng(File path, int[] pixels) { // export buffer to PNG
		// Each row is one filter byte plus 640 three-byte pixels, and there are 400 rows. The
		// alpha byte of each int pixel is dropped, and pixels must hold at least 256000 entries.
		byte[] temp = new byte[640 * 400 * 3 + 400];
		int curOutPtr = 0;
		int curInPtr = 0;
		for (int i = 0; i < 400; i++) {
			curOutPtr++; // filter type byte 0 (none) at the start of each row
			for (int j = 0; j < 640; j++) {
				temp[curOutPtr++] = (byte) (pixels[curInPtr] >>> 16);
				temp[curOutPtr++] = (byte) (pixels[curInPtr] >>> 8);
				temp[curOutPtr++] = (byte) (pixels[curInPtr++]);
			}
		}

		byte[] blob = temp;
		File filepath = path;

		CRC32 jcrc = new CRC32();
		BufferedOutputStream busw = null;

		try {
			busw = new BufferedOutputStream(new FileOutputStream(filepath, false));

			// write header [signature + IHDR chunk]
			// 640 x 400 size
			// depth 8
			// colour 2 (rgb)
			// others all 0

			byte[] building = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10, // signature
					0, 0, 0, 13, 73, 72, 68, 82, // IHDR size + id
					0, 0, 0x02, -128, // 640' pw
					0, 0, 0x1, -112, // 400' ph
					8, 2, 0, 0, 0, // rest of IHDRdata
					0, 0, 0, 0 }; // IHDR jcrc

			// get jcrc of IHDR
			jcrc.update(building, 12, 17);
			// The CRC covers the chunk type and the 13 data bytes at offsets 12 to 28, and it is
			// stored big-endian in bytes 29 to 32.
			long result = jcrc.getValue();
			building[29] = (byte) ((result >>> 24) & 0xFF);
			building[30] = (byte) ((result >>> 16) & 0xFF);
			building[31] = (byte) ((result >>> 8) & 0xFF);
			building[32] = (byte) ((result) & 0xFF);

			busw.write(building);
			building = blob;

			// compress the scanlines with zlib
			Deflater def = new Deflater(Deflater.BEST_COMPRESSION);
			// A Deflater without nowrap produces the zlib stream that PNG requires; the stream
			// buffer is sized to the whole input.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DeflaterOutputStream dos = new DeflaterOutputStream(baos, def, building.length);
			def.finish();
			dos.write(building, 0, building.length);
			dos.close();
			building = baos.toByteArray();
			baos.close();

			// format a full IDAT chunk
			int len = building.length;
			// Chunk layout is a 4-byte length, a 4-byte type, the data and a 4-byte CRC, hence 12
			// extra bytes.
			blob = new byte[12 + len];
			blob[0] = (byte) (len >>> 24);
			blob[1] = (byte) (len >>> 16);
			blob[2] = (byte) (len >>> 8);
			blob[3] = (byte) (len);
			blob[4] = (byte) 73; // IDAT
			blob[5] = (byte) 68; // IDAT
			blob[6] = (byte) 65; // IDAT
			blob[7] = (byte) 84; // IDAT
			System.arraycopy(building, 0, blob, 8, len);

			jcrc.reset();
			// The CRC spans the type and the data but not the length field.
			jcrc.update(blob, 4, len + 4);
			result = jcrc.getValue();

			// len += 8 moves len to the CRC offset, right after the data.
			blob[len += 8] = (byte) ((result >>> 24) & 0xFF);
			blob[++len] = (byte) ((result >>> 16) & 0xFF);
			blob[++len] = (byte) ((result >>> 8) & 0xFF);
			blob[++len] = (byte) ((result) & 0xFF);

			busw.write(blob);

			// write IEND
			blob = new byte[] { 0, 0, 0, 0, 73, 69, 78, 68, 0, 0, 0, 0 };

			jcrc.reset();
			// IEND has no data, so its CRC covers only the four type bytes.
			jcrc.update(blob, 4, 4);
			result = jcrc.getValue();
			blob[8] = (byte) ((result >>> 24) & 0xFF);
			blob[9] = (byte) ((result >>> 16) & 0xFF);
			blob[10] = (byte) ((result >>> 8) & 0xFF);
			blob[11] = (byte) ((result) & 0xFF);

			busw.write(blob);
		} catch (Exception e) {
			// On failure the partial file is closed and deleted. If the stream was never opened,
			// busw is still null and nothing is deleted.
			Utils.printWarningException("Pixel2Png", e);
			if (busw != null) {
				try {
					busw.close();
				} catch (IOException ignored) {
				}
				busw = null;
				filepath.delete();
			}
		} finally {
			// Reached with a stream only on success; a failing close here aborts instead of
			// warning.
			if (busw != null) {
				try {
					busw.close();
				} catch (IOException e) {
					Utils.abortWithError("Pixel2Png", e);
				}
			}
		}
	}

	public static void mixFrames(int[] out, int[][] sframes, int table, boolean interlaceMode) {
		Utils.printInline(null, "Mixing[Pixel].");

		// table picks curve 0, 1 or 2; any other value throws ArrayIndexOutOfBoundsException.
		int[] table16 = curveTableShift16[table];
		int[] table8 = curveTableShift8[table];
		int[] table0 = curveTable[table];
		int v1, v2, v3, final1, lx, ly;
		// With zero frames, count is 0 and the divisions below throw ArithmeticException.
		int count = sframes.length; // divide by each to finish average

		Utils.printText(".");

		if (interlaceMode) {
			ly = 640 * 400;
			int pixel;
			for (int iy = 0; iy < ly; iy += 640) {
				int px = 0;
				for (lx = 0; lx < 640; lx++, px++) {
					final1 = iy + lx;
					v1 = v2 = v3 = 0;
					for (int i = 0; i < count; i++) {
						pixel = sframes[i][final1];
						// Channels are summed in place. Red stays shifted by 16, so the unsigned
						// shift below keeps the red sum right for up to 257 frames.
						v1 += pixel & 0xFF0000;
						v2 += pixel & 0x00FF00;
						v3 += pixel & 0x0000FF;
					}
					// Example: red 0x10 and 0x30 over two frames sum to 0x400000, shift down to
					// 0x40 and average to 0x20; with curve 0 this becomes 0x200000, and alpha is
					// forced to 0xFF.
					out[final1] = 0xFF000000 | table16[(v1 >>> 16) / count] | table8[(v2 >>> 8) / count] | table0[v3 / count];
				}
			}
		} else { // mix even rows only and copy each into the row below
			ly = 640 * 400;
			int pixel;
			// iy walks the even rows two at a time, and iy2 is the row just below.
			for (int iy = 0, iy2 = 640; iy < ly; iy += 640 * 2, iy2 += 640 * 2) {
				int px = 0;
				for (lx = 0; lx < 640; lx++, px++) {
					final1 = iy + lx;
					v1 = v2 = v3 = 0;
					for (int i = 0; i < count; i++) {
						pixel = sframes[i][final1];
						v1 += pixel & 0xFF0000;
						v2 += pixel & 0x00FF00;
						v3 += pixel & 0x0000FF;
					}
					// Each averaged even-row pixel is written to both rows, so the odd rows of the
					// input frames are never read.
					out[iy2 + px] = out[iy + px] = 0xFF000000 | table16[(v1 >>> 16) / count] | table8[(v2 >>> 8) / count] | table0[v3 / count];
				}
			}
		}

		Utils.printText(".DONE\n");
	}

}
