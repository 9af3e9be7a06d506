/*
 * Converts a tape image into builder segments by recognising known block formats in its raw bytes.
 * convertStream first scans the file through a RandomAccessFile, trying the entries of signatures
 * at each offset not inside an already recognised block; the matching helper verifies the block's
 * checksums and writes its type, extent, header and footer lengths, addresses and name into a row
 * of results. Bytes lying between recognised blocks are then handed to a neighbouring block. A
 * second pass reads the same bytes in order from a buffered stream and writes them to the
 * CmtBuilder as named segments, wrapped in the ops listed in formatParams. convert validates the
 * range, runs this, closes the builder, and returns or throws the log condensed by filterLog.
 */
package hal8999.cmt;

import hal8999.util.AppException;
import hal8999.util.Utils;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Holds only static tables and methods; the block type stored in result[0] is the row index into
 * both formatParams and formatNames, so the tables must stay in step.
 */
public final class TapeConverter {

	public static final String getVersion() {
		return "Cmt2Cmt : Version 6.b.5";
	}

	/**
	 * Per block type: column 0 is the speed code passed to addSpeedOp or addParityOp and appended
	 * to the names; column 1 goes to addOp(4) before the block, or addOp(2, -1) when zero; column
	 * 2 goes to addOp(5) before the block; column 3 to addOp(5) after the header; column 4 to
	 * addOp(5) before the footer; columns 5, 6 and 7 to addOp(5), addOp(4) and addOp(3) after the
	 * block. A zero skips the call, while -1 is passed on as a value.
	 */
	private static final int[][] formatParams = {
		// speed code, then the values handed to the builder around each block
		/*  0: unknownFormat    */ {0x00, -1, -1, 0x00, 0x00, -1, -1, -1},
		/*  1: BASIC            */ {0x00, -1, -1, 0x3c0, 0x00, -1, -1, -1},
		/*  2: MONITOR          */ {0x00, -1, -1, 0x00, 0x00, -1, -1, -1},
		/*  3: MONITOR          */ {0x00, -1, -1, 0x1e0, 0x00, -1, -1, -1},
		/*  4: DataFile         */ {0x00, -1, -1, 0x00, 0x00, -1, -1, -1},
		/*  5: GAME-PC          */ {0x20, -1, -1, 0x00, 0x00, -1, -1, -1},
		/*  6: MAI/PROT         */ {0x20, -1, -1, 0x3c0, 0x00, -1, -1, -1},
		/*  7: BondSoft:0x3A    */ {0x00, -1, -1, 0x00, 0x00, -1, -1, -1},
		/*  8: BondSoft:0xAA    */ {0x00, -1, -1, 0x00, 0x00, -1, -1, -1},
		/*  9: BrainMedia       */ {0x20, -1, -1, 0x00, 0x00, -1, -1, -1},
		/* 10: FujiOnkyo:0x6E   */ {0x20, -1, -1, 0x00, 0x00, -1, -1, -1},
		/* 11: KingFLAPPY       */ {0x20, -1, -1, 0x00, 0x00, -1, -1, -1},
		/* 12: BAIKIN           */ {0x20, -1, -1, 0x4e2, 0x4e2, -1, -1, -1},
		/* 13: JumpUP           */ {0x20, -1, -1, 0x00, 0x00, -1, -1, -1},
		/* 14: PacLand          */ {0x20, -1, -1, 0x445c, 0x00, -1, -1, -1},
		/* 15: MOMO#Header      */ {0x20, -1, -1, 0x00, 0x00, -1, -1, -1},
		/* 16: MOMO#Body        */ {0x20, -1, -1, 0x00, 0x00, -1, -1, -1},
		/* 17: NONTAMA/80A      */ {0x00, -1, -1, 0x00, 0x00, -1, -1, -1},
		/* 18: NONTAMA/80B      */ {0x00, -1, -1, 0x00, 0x00, -1, -1, -1},
		/* 19: NONTAMA/88A      */ {0x00, -1, -1, 0x00, 0x00, -1, -1, -1},
		/* 20: NONTAMA/88B      */ {0x00, -1, -1, 0x00, 0x00, -1, -1, -1},
		/* 21: LUM/Ver1         */ {0x00, -1, -1, 0x14b4, 0x00, -1, -1, -1},
		/* 22: LUM/Ver2         */ {0x00, -1, -1, 0x14b4, 0x00, -1, -1, -1},
		/* 23: Mei#Loader       */ {0x20, -1, -1, 0x00, 0x00, -1, -1, -1},
		/* 24: Mei#Main         */ {0x20, -1, -1, 0x00, 0x00, -1, -1, -1},
		/* 25: LRMAIN           */ {0x20, 0x00, 0x1e0, 0x00, 0x00, 0x41a0, 0x00, 0x00},
		/* 26: LRDATA           */ {0x20, 0x00, 0x1e0, 0x1e0, 0x00, 0x41a0, 0x00, 0x00},
		/* 27: TecnoSoft:0x3F   */ {0x00, -1, -1, 0x00, 0x00, -1, -1, -1},
		/* 28: JJ               */ {0x40, -1, -1, 0x00, 0x00, -1, -1, -1},
		/* 29: WestSide:0x3C    */ {0x22, -1, -1, 0x00, 0x00, -1, -1, -1},
		/* 30: Fantasian#1      */ {0x20, -1, -1, 0x00, 0x00, -1, -1, -1},
		/* 31: Fantasian#2      */ {0x20, -1, -1, 0x00, 0x00, -1, -1, -1},
		/* 32: JE6#Loader       */ {0x40, -1, -1, 0x00, 0x00, 0x1770, 0x00, 0x00},
		/* 33: YAMETE!!         */ {0x40, -1, -1, 0x12c, 0x00, -1, -1, -1},
		/* 34: JE6#Data         */ {0x02, 0x00, 0x00, 0xdc, 0x10e, 0x00, 0x00, 0x00},
		/* 35: YAMETE!!         */ {0x40, -1, -1, 0x12c, 0x40, -1, -1, -1},
	};

	/**
	 * Display names per block type; the default path takes them in order for whichever of header,
	 * body and footer are present, type 34 also uses entry 3 for its one-byte separators, and the
	 * log line uses entry 0. Must stay below formatParams, because static initialisers run in
	 * textual order and decodeNames reads that table.
	 */
	private static final String[][] formatNames = {
		/*  0 */ decodeNames(0, new String[]{"unknownFormat"}),
		/*  1 */ decodeNames(1, new String[]{"BASIC", "BASIC"}),
		/*  2 */ decodeNames(2, new String[]{"MONITOR"}),
		/*  3 */ decodeNames(3, new String[]{"MONITOR", "MONITOR"}),
		/*  4 */ decodeNames(4, new String[]{"DataFile"}),
		/*  5 */ decodeNames(5, new String[]{"ASCII:GAME-PC"}),
		/*  6 */ decodeNames(6, new String[]{"ASCII:MAI/PROT", "MAI/PROT"}),
		/*  7 */ decodeNames(7, new String[]{"BondSoft:0x3A"}),
		/*  8 */ decodeNames(8, new String[]{"BondSoft:0xAA"}),
		/*  9 */ decodeNames(9, new String[]{"BrainMedia"}),
		/* 10 */ decodeNames(10, new String[]{"FujiOnkyo:0x6E"}),
		/* 11 */ decodeNames(11, new String[]{"dB-SOFT:KingFLAPPY"}),
		/* 12 */ decodeNames(12, new String[]{"Dempa:BAIKIN", "BAIKIN", "BAIKIN"}),
		/* 13 */ decodeNames(13, new String[]{"Enix:JumpUP"}),
		/* 14 */ decodeNames(14, new String[]{"Enix:PacLand", "PacLand"}),
		/* 15 */ decodeNames(15, new String[]{"Hudson:MOMO#Header"}),
		/* 16 */ decodeNames(16, new String[]{"Hudson:MOMO#Body"}),
		/* 17 */ decodeNames(17, new String[]{"Hudson:NONTAMA/80A"}),
		/* 18 */ decodeNames(18, new String[]{"Hudson:NONTAMA/80B"}),
		/* 19 */ decodeNames(19, new String[]{"Hudson:NONTAMA/88A"}),
		/* 20 */ decodeNames(20, new String[]{"Hudson:NONTAMA/88B"}),
		/* 21 */ decodeNames(21, new String[]{"MicroNet:LUM/Ver1", "LUM/Ver1"}),
		/* 22 */ decodeNames(22, new String[]{"MicroNet:LUM/Ver2", "LUM/Ver2"}),
		/* 23 */ decodeNames(23, new String[]{"SPS:Mei#Loader"}),
		/* 24 */ decodeNames(24, new String[]{"SPS:Mei#Main"}),
		/* 25 */ decodeNames(25, new String[]{"SystemSoft:LRMAIN"}),
		/* 26 */ decodeNames(26, new String[]{"SystemSoft:LRDATA", "LRDATA"}),
		/* 27 */ decodeNames(27, new String[]{"TecnoSoft:0x3F"}),
		/* 28 */ decodeNames(28, new String[]{"TokaiCreate:JJ"}),
		/* 29 */ decodeNames(29, new String[]{"WestSide:0x3C"}),
		/* 30 */ decodeNames(30, new String[]{"XTAL:Fantasian#1"}),
		/* 31 */ decodeNames(31, new String[]{"XTAL:Fantasian#2"}),
		/* 32 */ decodeNames(32, new String[]{"CarryLab:JE6#Loader"}),
		/* 33 */ decodeNames(33, new String[]{"BondSoft:YAMETE!!", "YAMETE!!"}),
		/* 34 */ {	"CarryLab:JE6#Data" + CmtBuilder.formatCodes(-1, formatParams[34][0]),
					"CarryLab:JE6#Data" + CmtBuilder.formatCode(formatParams[34][0]),
					"JE6#Data" + CmtBuilder.formatCode(formatParams[34][0]),
					"JE6#Data" + CmtBuilder.formatCodes(0x20, formatParams[34][0]),
		},
		/* 35 */	{	"BondSoft:YAMETE!!" + CmtBuilder.formatCodes(formatParams[34][0], -1),
					"BondSoft:YAMETE!!" + CmtBuilder.formatCode(formatParams[35][0]),
					"YAMETE!!",
		},
	};

	/**
	 * Appends the type's speed code to each name through CmtBuilder.formatWithCode, rewriting the
	 * given array in place and returning that same array.
	 */
	private static final String[] decodeNames(int i, String[] ss ) {
		final int initialValue = formatParams[i][0];
		for (int j = 0; j < ss.length; j++) {
			ss[j] = CmtBuilder.formatWithCode(ss[j], initialValue);
		}
		return ss;
	}

	// negative entries capture the byte read into result[-1 - entry]
	private static final int[][] signatures = {{211, 211, 211, 211, 211, 211, 211, 211, 211, 211, 211, 211, 211, 211, 211, 211,
			211, 211, 211, 211, 211, 211, 211, 211, 211, 211, 211, 211, 211, 211, 170, -16, -17, -18, -19, -20, -21,
			179, 179, 179, 179, 179, 179, 179, 179, 179, 179, 179, 179, 179, 179, 179, 179, 179, 179, 179, 179, 179,
			179, 179, 179, 179, 179, 179, 179, 179, 179, 170, -12, -13, -14, -15},
			{255, 255, 255, 255, 255, 255, 255, 255, 211, 211, 211, 211, 211, 211, 211, 211, 211, 211, 211, 211, 211,
			211, 211, 211, 70}, {211, 211, 211, 211, 211, 211, 211, 211, 211, 211, 211, 211, 211, 211, 211, 211, 70},
			{211, 211, 211, 211, 211, 211, 211, 211, 211, 211, -16, -17, -18, -19, -20, -21, 58},
			{211, 211, 211, 211, 211, 211, 211, 211, 211, 211, -16, -17, -18, -19, -20, -21},
			{36, 36, 36, -16, -17, -18, -19, -20, -21, 58, 251, 232, 29, 58, 12, 212, 32, 210, 32, 195, 32, 32, 32, 33,
			32, 33, 32, 105, 58, 0, 0, 58, -12, -13, -14, 58},
			{36, 36, 36, -16, -17, -18, -19, -20, -21, 58, -12, -13, -14, 58}, {58, -12, -13, -14, 58, 152},
			{58, -12, -13, -14, 58}, {110, -12, -13, -14, 110}, {170, -12, -13, -14, 170}, {63, -12, -13, -14, 63},
			{60, -12, -13, -14, 60}, {58}, {58}, {185, 185, 185, 185, 185, 185, 185, 185, 185, 185},
			{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 255, 78, 79, 78, 84, 65, 77, 65},
			{76, 85, 77, 59, 70, 79, 85, 78, 68, 58, -16, -17, -18, -19, -20, -21, -22, -23, -24, -25, -26, -27, -28,
			-29, 59, 59}, {128, 128, 128, 128, 128, 128, 66, 65, 73, 75, 73, 78}, {136, 136, 136, 136, 136},
			{156, 156, 156, 156, 156, 156},
			{255, 255, 255, 255, 255, 255, 255, 255, 255, 255, 255, 255, 255, 255, 255, 255, 255, 255, 255, 255, 255,
			255, 255, 255, 255, 255, 255, 255, 255, 255, 255, 255, 255, 255, 255, 255, 255, 255, 255, 85},
			{255, 255, 255, 255, -16, -17, -18, -19, -20, -21, -22, -12, -13, -14, -15}, {40, 40, 40, 40, 78},
			{74, 69, 54},
			{74, 74, 74, 74, 74, 74, 74, 74, 74, 74, 74, 74, 74, 74, 74, 74, 74, 74, 74, 74, 58, -12, -13, -14, -15},
			{35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 35, -16, -17, -18, -19, -20, -21, -22, -23,
			-24, -25, -26, -12, -13, -14, -15}, {35, -12, -13, -14, -15}};

	/**
	 * Pattern matchLum looks for inside a preceding BASIC block; its -1 to -4 entries capture four
	 * bytes into result2[0..3], which are then read as hexadecimal digits of the block size.
	 */
	private static final int[] prefixBytes = {174, 1, 132, 32, 67, 51, 44, 49, 56, 44, 48, 50, 44, 69, 53, 44, 68, 53, 44, 50,
			49, 44, -3, -4, 44, -1, -2, 44, 65, 55, 44, 69, 68, 44, 53, 50, 44, 50, 56, 44, 48, 51, 44, 68, 49, 44, 69,
			49, 44, 67, 57, 0};

	/**
	 * Patterns matchFantasian looks for in the BASIC loader; table 0 captures two bytes into
	 * result2[0..1] and table 1 into result2[2..3], giving a block count in hexadecimal digits.
	 */
	private static final int[][] sequenceTables = {{145, 171, 50, 5, 132, 32, 68, 49, 44, 67, 68, 44, 66, 54, 44, 68, 49, 44, 50,
			49, 44, 48, 44, 49, 44, 54, 44, -1, -2, 44, 67, 68, 44, 52, 54, 44, 68, 49, 44, 67, 68, 44, 66, 54, 44, 68,
			49, 44, 50, 49, 0},
			{196, 171, 60, 5, 132, 32, 48, 44, 68, 53, 44, 54, 44, -3, -4, 44, 67, 68, 44, 52, 54, 44, 68, 49, 44, 67,
			68, 44, 66, 54, 44, 68, 49, 44, 50, 49, 44, 48, 44, 69, 67, 44, 51, 69, 44, 53, 67, 44, 49, 49, 0}};

	/**
	 * Bytes that must directly follow a type 12 body; they are counted into the block, which is
	 * why its footer length is set to 3.
	 */
	private static final int[] trailerBytes = {
		0xaf,0,0xff,};

	/**
	 * Marker matchLum expects after each 128-byte chunk of a chunked block.
	 */
	private static final int[] gapMarker = {
		0x47,0x41,0x50,};// "GAP"

	/**
	 * Marker that ends a chunked block as type 22 when it directly follows a chunk.
	 */
	private static final int[] endMarker = {
		0x45,0x4e,0x44,};// "END"

	/**
	 * Returns the condensed log on success; an AppException from the scan is rethrown with its
	 * NoError entries dropped and the file path appended, and an IOException is wrapped. A zero
	 * length, which File.length also reports for a missing file, is rejected first.
	 */
	public static String convert(CmtBuilder builder, File file, long start, long end) throws AppException {
		long length;
		if ((length = file.length()) == 0L) throw new AppException("Cmt2Cmt", "No Data / File Not Found", file);
		// A start or end of -1 selects the beginning or end of the file; an end past the file is
		// clipped, and an empty or inverted range is rejected, quoting the inclusive last offset
		// end - 1.
		if (start == -1L) start = 0L;
		if (end == -1L) end = length;
		if (end > length) end = length;
		if (end <= start) throw new AppException("Cmt2Cmt", "Illegal Parameter" , "Start : " + start + "\nEnd : " + (end - 1L), file);
		BufferedInputStream r = null;
		String path = file.getParent();
		String title = file.getName();
		try {
			r = new BufferedInputStream(new FileInputStream(file));
			String error = convertStream(builder, r, start, end, file, title, path);
			return filterLog(error, true);
		} catch (IOException e) {
			throw new AppException("Cmt2Cmt", e, file);
		} catch (AppException e) {
			String error = e.getMessage();
			error = filterLog(error, false);
			error += "\tFile : " + file.getPath();
			throw new AppException(error);
		} finally {
			// The builder is closed on every path, including failures; an error while closing the
			// stream aborts through Utils.
			builder.close();
			if (r != null) {
				try {
					r.close();
				} catch (IOException e) {
					Utils.abortWithError("Cmt2Cmt", e);
				}
			}
		}
	}

	/**
	 * Splits the log on newlines, keeps the text after "NoError : " (ten characters) only when
	 * includeNoError is set, and keeps every other non-empty line. Kept NoError texts come first,
	 * then the other lines, and the leading newline is dropped. Example: lines "", "NoError : A"
	 * and "bad" give "A" and "bad" with the flag, just "bad" without.
	 */
	private static String filterLog(String log, boolean includeNoError) {
		String headers_noerror = "";
		String headers = "";
		int end;
		do {
			end = log.indexOf("\n");
			String line;
			if (end >= 0) {
				line = log.substring(0, end);
				log = log.substring(end + 1);
			} else {
				line = log;
			}
			int noerror = line.indexOf("NoError : ");
			if (noerror >= 0) {
				if (includeNoError) {
					headers_noerror += "\n" + line.substring(noerror + 10);
				}
			} else if (!line.equals("")) {
				headers += "\n" + line;
			}
		} while (end != -1);
		String result = headers_noerror + headers;
		if (result.length() == 0) return "";
		return result.substring(1);
	}

	/**
	 * Makes two passes over the same bytes: r2 seeks freely to detect blocks and fill results,
	 * then r, advanced to pos here, is read strictly in order to emit them, so the emission relies
	 * on block extents being contiguous and in file order. Returns the accumulated "NoError : "
	 * lines.
	 */
	private static String convertStream(CmtBuilder builder, BufferedInputStream r, long pos, long eof, File file, String title, String path) throws IOException, AppException {
		String error = "";
		// Advance the sequential stream to the scan start so both readers begin at the same
		// offset.
		for (long p = 0; p < pos; p++) {
			r.read();
		}
		RandomAccessFile r2 = new RandomAccessFile(file, "r");
		r2.seek(pos);
		long fileLen = r2.length();
		// One row of 0x2f ints per block, laid out as described above clearResult; a row whose
		// type is -1 ends the list.
		int[][] results = new int[0x20][0x2f];
		int totalblocks = 0;
		int a = -1;
		// Scratch area for characters that checkData captures from an earlier loader block.
		int[] result2 = new int[4];
		try {
		loop: for (;;) {
			// Candidate row for this offset; captures from each signature tried overwrite it until
			// one verifies.
			final int[] result = results[totalblocks];
			for (int i = 0; i < signatures.length; i++) {
				// The byte at pos is read once per offset, and each signature compares its first
				// entry against it.
				if (i == 0) {
					r2.seek(pos);
					a = r2.read();
					if (a == -1) {
						// Nothing was recognised in the whole scan, so one type 0 block spanning
						// from 0 to the file length is recorded.
						if (totalblocks == 0) {
							result[ 1] = 0x00;
							result[ 2] = (int)fileLen;
							result[ 0] = 0x00;// type
							result[ 5] = 0x00;
							result[ 6] = 0x00;
							result[ 7] = -1;// addrStart
							result[ 8] = -1;// addrEnd
							result[ 9] = 0x00;
							result[10] = 0x00;
							clearResult(result, -1);
							totalblocks++;
						}
						// Sentinel row: type -1 stops the loops below, and its start equals the
						// file length, so the last block's trailing gap is measured up to the end
						// of the file.
						results[totalblocks][1] = (int)fileLen;
						results[totalblocks][0] = -1;// type
						// hand the bytes between blocks to the block before or after
						int[] array;
						int di;
						for (int idx = 0; idx < results.length && (di = (array = results[idx])[0]) != -1; idx++) {
							// Bytes before the first block become its leading gap in [3], and the
							// block start moves to 0.
							if (idx == 0 && array[1] > 0) {
								array[3] = array[1];
								array[1] = 0;
							}
							// Bytes between this block's end and the next block's start; for the
							// last block, up to the sentinel.
							int nontama_gap = results[idx + 1][1] - array[2];
							switch (di) {
							// A type 2 block takes one more byte when its [9] is not negative;
							// when there is no gap, [9] is set to -1.
							case 2:
								if (nontama_gap > 0) {
									int nontama_flag = array[9];
									if (nontama_flag >= 0) {
										array[2]++;
										nontama_gap--;
									}
								} else {
									array[9] = -1;
								}
								break;

							default:
							}
							if (nontama_gap > 0) {
								switch (di) {
								// Types 1 and 17 to 20 absorb part of the zero run that followed
								// them, up to 16 in total counted in [9] and no more than the run
								// length in [14]. Example: [9]=10, [14]=20 and a gap of 30 give a
								// step of min(20, 6)=6, so the end grows by 6 and [9] becomes 16.
								case 1:
								case 17:
								case 18:
								case 19:
								case 20:
									int nontamaSize = array[14];
									int nontamaFlag = 16 - array[9];
									int step;
									if (nontama_gap <= nontamaSize) {
										step = (nontama_gap < nontamaFlag) ? nontama_gap : nontamaFlag;
									} else {
										step = (nontamaSize < nontamaFlag) ? nontamaSize : nontamaFlag;
									}
									array[2] += step;
									array[9] += step;
									nontama_gap -= step;
									break;

								default:
									break;
								}
							}
							// Formats in this list take the remaining gap as their own leading
							// bytes: the next block starts earlier by the gap and records it in
							// [3].
							if (nontama_gap > 0 && idx + 1 < results.length) {
								switch (results[idx + 1][0]) {
								case 13:
								case 14:
								case 17:
								case 18:
								case 19:
								case 20:
								case 23:
								case 24:
									results[idx + 1][1] -= nontama_gap;
									results[idx + 1][3] += nontama_gap;
									nontama_gap = 0;
									break;

								default:
									break;
								}
							}
							// Otherwise the rest stays with this block as trailing bytes, recorded
							// in [4] and included in its end.
							if (nontama_gap > 0) {
								array[2] += nontama_gap;
								array[4] += nontama_gap;
							}
						}
						break loop;
					}
				}
				final int[] sig;
				// A signature matches when its first entry equals the byte at pos and each later
				// non-negative entry equals the next byte; the helper chosen in the switch then
				// verifies the body and returns the offset just past the block, or -1.
				if ((sig = signatures[i])[0] == a) {
					int ss = i;
					long pos2 = pos + 1;
					r2.seek(pos2);
					for (int ii = 1; ii < sig.length; ii++) {
						int b = r2.read();
						if (b == -1) { ss = -1; break; }
						pos2++;
						if (sig[ii] < 0) {
							result[-1 - sig[ii]] = b;
						} else if (sig[ii] != b) {
							ss = -1;
							break;
						}
					}
					// A failed signature or helper falls through to the next signature at the same
					// pos, so table order decides which format wins.
					if (ss == -1) continue;
					switch (ss) {
					case 0: {
						// Size is big-endian from captured [11] and [12]; the block is that many
						// bytes after the signature and is accepted when its last byte exists.
						// Example: 0x01, 0x00 gives 256 bytes.
						long blockEnd = pos2 + (((result[11] << 8) | result[12]) - 1);
						r2.seek(blockEnd);
						if (r2.read() == -1) {
							pos2 = -1L;
						} else {
							result[ 0] = 14;// type
							result[ 5] = 0x25;
							result[ 6] = 0x00;
							result[ 7] = -1;// addrStart
							result[ 8] = -1;// addrEnd
							result[ 9] = 0x00;
							result[10] = 0x00;
							clearResult(result, 6);
							pos2 = blockEnd + 1;
						}
						break;
					}
					case 1:
					case 2:
						// matchMomo takes a body's size from the previous row when that row is a
						// type 15 header.
						if (totalblocks == 0) {
							pos2 = matchMomo(r2, result, pos2, fileLen, null);
							break;
						}
						pos2 = matchMomo(r2, result, pos2, fileLen, results[totalblocks - 1]);
						break;
					case 3:
						pos2 = match88(r2, result, pos2, ss, 1, 26, 0x01, 0x10, 6);
						break;
					case 4:
						pos2 = match00Code(r2, result, pos2);
						break;
					case 5:
						if ((pos2 = match88(r2, result, pos2, ss, 1, 33, 0x13, 0x09, 6)) != -1L) {
							// unscramble the six name characters
							for (int ii = 0; ii < 6; ii++) {
								// Rotate right by one bit, then negate modulo 256. Example: 0x02
								// becomes 0x01 and then 0xff.
								int c = result[ii + 15];
								result[ii + 15] = -((c >>> 1 | c << 7) & 0xff) & 0xff;
							}
						}
						break;
					case 6:
						pos2 = match88(r2, result, pos2, ss, 1, 3, 0x11, 0x09, 6);
						break;
					case 7: {
						// Step back one byte so match88 reads the signature's final byte again as
						// the first record length; step 2 makes sumCode the entry before it.
						long back = pos2 - 1;
						r2.seek(back);
						pos2 = match88(r2, result, back, ss, 2, 7, 0x12, 0, -1);
						break;
					}
					case 8:
						pos2 = match88(r2, result, pos2, ss, 1, 2, 0x10, 0, -1);
						break;
					case 9:
						pos2 = match88(r2, result, pos2, ss, 1, 10, 0x11, 0, -1);
						break;
					case 10:
						pos2 = match88(r2, result, pos2, ss, 1, 8, 0x10, 0, -1);
						break;
					case 11:
						pos2 = match88(r2, result, pos2, ss, 1, 27, 0x11, 0, -1);
						break;
					case 12:
						pos2 = match88(r2, result, pos2, ss, 1, 29, 0x31, 0, -1);
						break;
					case 13:
						pos2 = match88(r2, result, pos2, ss, 1, 25, 0x01, 0, -1);
						break;
					case 14:
						// Needs a BASIC block one or two rows back; the distance selects the
						// sequence table and type 30 or 31.
						if (totalblocks > 0 && results[totalblocks - 1][0] == 1) {
							pos2 = matchFantasian(r2, result, pos2, results[totalblocks - 1], result2, 0);
							break;
						}
						if (totalblocks > 1 && results[totalblocks - 2][0] == 1) {
							pos2 = matchFantasian(r2, result, pos2, results[totalblocks - 2], result2, 1);
							break;
						}
						pos2 = -1L;
						break;
					case 15:
						pos2 = matchAsciiHeader(r2, result, pos2);
						break;
					case 16:
						pos2 = match18(r2, result, pos2, fileLen);
						break;
					case 17:
						if (totalblocks == 0) {
							pos2 = matchLum(r2, result, pos2, fileLen, null, result2);
							break;
						}
						pos2 = matchLum(r2, result, pos2, fileLen, results[totalblocks - 1], result2);
						break;
					case 18: {
						long blockStart = pos2;
						if (read16BE(r2) == -1) {
							pos2 = -1L;
						} else {
							int size;
							if ((size = read16BE(r2)) == -1) {
								pos2 = -1L;
							} else {
								// The second big-endian word is the body size; the block spans the
								// four word bytes plus size, and trailerBytes must follow.
								// Example: size 0x0100 puts the last body byte at blockStart +
								// 259.
								long blockEnd = blockStart + 4L + (size - 1);
								r2.seek(blockEnd);
								if (r2.read() == -1) {
									pos2 = -1L;
								} else if (!matchData(r2, trailerBytes)) {
									pos2 = -1L;
								} else {
									result[ 0] = 12;// type
									result[ 5] = 0x10;
									result[ 6] = 0x03;
									result[ 7] = -1;// addrStart
									result[ 8] = -1;// addrEnd
									result[ 9] = 0x00;
									result[10] = 0x00;
									clearResult(result, -1);
									pos2 = blockEnd + 1 + trailerBytes.length;
								}
							}
						}
						break;
					}
					case 19: {
						long blockStart = pos2;
						int addrStart;
						// Little-endian start and end addresses; the body length is end - start,
						// and a negative range rejects the block.
						if ((addrStart = read16LE(r2)) == -1) {
							pos2 = -1L;
						} else {
							result[7] = addrStart;// addrStart
							int addrEnd;
							if ((addrEnd = read16LE(r2)) == -1) {
								pos2 = -1L;
							} else {
								result[8] = addrEnd;// addrEnd
								int size;
								if ((size = addrEnd - addrStart) < 0) {
									pos2 = -1L;
								} else {
									long blockEnd = blockStart + 4L + (size - 1);
									r2.seek(blockEnd);
									if (r2.read() == -1) {
										pos2 = -1L;
									} else {
										result[ 0] = 9;// type
										result[ 5] = 0x00;
										result[ 6] = 0x00;
										result[ 9] = 0x00;
										result[10] = 0x00;
										clearResult(result, -1);
										pos2 = blockEnd + 1;
									}
								}
							}
						}
						break;
					}
					case 20:
						pos2 = matchCrLf_Sum76(r2, result, pos2);
						break;
					case 21:
						pos2 = matchJumpUp(r2, result, pos2);
						break;
					case 22:
						pos2 = matchJe6Data(r2, result, pos2);
						break;
					case 23:
						pos2 = matchKingFlappy(r2, result, pos2);
						break;
					case 24:
						pos2 = matchJe6Loader(r2, result, pos2);
						break;
					case 25:
						pos2 = matchTokaiJJ(r2, result, pos2);
						break;
					case 26:
						pos2 = matchMeiMain(r2, result, pos2);
						break;
					case 27:
						pos2 = matchMeiLoader(r2, result, pos2);
						break;
					default:
						break;
					}
					// On success pos2 is the offset just past the block; the extent is recorded
					// and scanning resumes there.
					if (pos2 != -1L) {
						result[ 1] = (int)pos;
						result[ 2] = (int)pos2;
						totalblocks++;
						// Grow by 32 rows when full, so a spare row always remains for the
						// sentinel.
						if (totalblocks == results.length) {
							final int[][] dest = results;
							results = new int[totalblocks + 32][];
							System.arraycopy(dest, 0, results, 0, totalblocks);
							for (int ii = totalblocks; ii < results.length; ii++) {
								results[ii] = new int[0x2f];
							}
						}
						// pos2 - 1 because the pos += 1 below follows.
						pos = pos2 - 1;
						break;
					}
				}
			}
			pos += 1;
		}
		} finally {
			r2.close();
		}
		int[] array;
		int di;
		// Emission pass in file order. Header and footer lengths come from [5] and [6]; leading
		// gap bytes in [3] join the header when there is one, and otherwise stay in the body,
		// whose start was already moved back.
		for (int idx = 0; idx < results.length && (di = (array = results[idx])[0]) != -1; idx++) {
			long start = (long)array[1];
			int nontama_left = array[5];
			int nontama_right = array[6];
			int gap = array[3];
			if (nontama_left > 0) {
				nontama_left += gap;
			}
			String[] fileNames = formatNames[di];
			int p = 15;
			// Name characters from [15] are formatted unless [15] is -1.
			String timestamp = (array[15] == -1) ? "" : CmtBuilder.formatSegment(array, p);
			String comment;
			if (array[7] == -1) {
				comment = "";
			} else {
				int extra;
				if ((extra = array[10]) == 0) {
					int addrStart = array[7];
					int addrEnd = array[8];
					// Type 33 packs two ranges, one in the high 16 bits and one in the low, so
					// both are shown.
					if (array[0] == 33) {
						comment = CmtBuilder.formatAddressRange(addrStart & 0xffff, addrEnd & 0xffff)
								+ CmtBuilder.formatAddressRange(addrStart >>> 16, addrEnd >>> 16);
					} else {
						comment = CmtBuilder.formatAddressRange(addrStart, addrEnd);
					}
				} else {
					// With an extra count in [10], the end shown is [8] - 2 and end + extra is
					// shown as a guess. Example: [7]=0x10, [8]=0x20, [10]=5 shows 10-1E(23?).
					int addrEnd = array[8] - 1;
					int addrStart = array[7];
					addrEnd--;
					comment = " [" + Utils.toHex(addrStart, 2) + "-" + Utils.toHex(addrEnd, 2) + "(" + Utils.toHex(addrEnd + extra, 2) + "?)]";
				}
			}
			String crc = "";
			if (formatParams[di][1] != 0) {
				builder.addOp(4, formatParams[di][1]);
			} else {
				builder.addOp(2, -1);
			}
			if (formatParams[di][2] != 0) {
				builder.addOp(5, formatParams[di][2]);
			}
			switch (array[0]) {
			case 34: {
				// The header of [5] bytes is written with a parity op; the body is then split into
				// runs, the first of [6] bytes, each later run 255 bytes, and one separator byte
				// in its own segment between runs. [9] counts the bytes that follow the data.
				int remain = nontama_right;
				if (nontama_right == 0) Utils.printWarning("Cmt2Cmt", "je6=0");
				int count = array[9];
				// The trailing gap is cleared here so the common code after the switch does not
				// emit it again; it is written below as an unknown segment instead.
				gap = array[4];
				array[4] = 0;
				array[2] -= gap;
				// Body bytes exclude the header and the count bytes written after the loop.
				int size = array[2] - array[1] - nontama_left - count;
				builder.addParityOp(32, formatParams[di][0]);
				builder.beginSegment(title, path, start);
				for (int i = 0; i < nontama_left; i++) {
					builder.write(r.read());
				}
				builder.endSegment(fileNames[1] + timestamp);
				start += nontama_left;
				String separator = fileNames[3] + CmtBuilder.formatByteCount(1);
				builder.addOp(5, formatParams[di][3]);
				builder.addSpeedOp(formatParams[di][0]);
				builder.beginSegment(title, path, start);
				int countJe6 = 0x00;
				// every 256th byte is written as its own segment
				for (int i = 0; i < size; i++) {
					if (remain == 0x00) {
						builder.endSegment(fileNames[2] + CmtBuilder.formatByteCount(countJe6));
						builder.addOp(5, formatParams[di][3]);
						builder.addParityOp(32, formatParams[di][0]);
						builder.beginSegment(title, path, start + i);
						builder.write(r.read());
						builder.endSegment(separator);
						builder.addOp(5, formatParams[di][3]);
						builder.addSpeedOp(formatParams[di][0]);
						builder.beginSegment(title, path, start + i + 1L);
						remain = 0xff;
						countJe6 = 0x00;
					} else {
						builder.write(r.read());
						remain--;
						countJe6++;
					}
				}
				// The check byte, plus two more when count is 3.
				builder.write(r.read());
				if (count == 3) {
					builder.write(r.read());
					builder.write(r.read());
				}
				builder.endSegment(fileNames[2] + " (" + countJe6 + " + " + count + "byte)");
				if (gap > 0) {
					builder.addSpeedOp(formatParams[0][0]);
					builder.beginSegment(title, path, array[2]);
					for (int i = 0; i < gap; i++) {
						builder.write(r.read());
					}
					builder.endSegment(formatNames[0][0] + CmtBuilder.formatByteCount(gap));
				}
				builder.addOp(5, formatParams[di][4]);
				break;
			}

			case 35: {
				// The trailing gap stays in [4] for the common code after the switch; the end is
				// pulled back so those bytes are not read here.
				array[2] -= array[4];
				builder.addSpeedOp(formatParams[di][0]);
				builder.beginSegment(title, path, start);
				for (int i = 0; i < nontama_left; i++) {
					builder.write(r.read());
				}
				builder.endSegment(fileNames[1] + timestamp + comment + crc);
				builder.addOp(5, formatParams[di][3]);
				start += nontama_left;
				builder.beginSegment(title, path, start);
				// 26 fixed bytes open the first body segment: 22 bytes, one byte, a big-endian
				// word that seeds kase, and the first mark byte.
				for (int i = 0; i < 0x16; i++) {
					builder.write(r.read());
				}
				builder.write(r.read());
				int high;
				builder.write(high = r.read());
				int low;
				builder.write(low = r.read());
				int kase = (high << 8) | low;
				int mark;
				builder.write(mark = r.read());
				int length = 26;
				String code = CmtBuilder.formatCode(formatParams[di][0]);
				while (true) {
					if (mark != -1) {
						builder.endSegment(fileNames[2] + code + CmtBuilder.formatByteCount(length));
						start += length;
						int speed;
						// Bits 0x30 of the mark choose the low nibble of the next speed under the
						// format's high nibble: with speed 0x40, mark 0x10 gives 0x41, 0x30 gives
						// 0x42 and other values 0x40.
						switch (mark & 0x30) {
						case 0x10:
							speed = (formatParams[di][0] & 0xf0) | 0x01;
							break;
						case 0x30:
							speed = (formatParams[di][0] & 0xf0) | 0x02;
							break;
						default:
							speed = (formatParams[di][0] & 0xf0);
							break;
						}
						builder.addSpeedOp(speed);
						code = CmtBuilder.formatCode(speed);
						builder.beginSegment(title, path, start);
						length = 0;
					}
					builder.write(r.read());
					int lineLength;
					builder.write(lineLength = r.read());
					length += 2;
					// A zero line length reads one more byte; a zero there ends the data,
					// otherwise two bytes and a fresh line length follow.
					if (lineLength == 0x00) {
						int next;
						builder.write(next = r.read());
						length += 1;
						if (next == 0x00) {
							builder.endSegment(fileNames[2] + code + CmtBuilder.formatByteCount(length));
							break;
						}
						builder.write(r.read());
						builder.write(r.read());
						builder.write(lineLength = r.read());
						length += 3;
					}
					for (int i = 0; i < lineLength; i++) {
						builder.write(r.read());
					}
					kase += lineLength;
					builder.write(mark = r.read());
					length += lineLength + 1;
					// While kase has either bit of 0x0300 set, the mark is ignored and the next
					// line continues the current segment.
					if ((kase & 0x0300) != 0) {
						mark = -1;
					}
				}
				break;
			}

			default: {
				int tail;
				// A trailing gap of more than 3 bytes is emitted separately unless a type 32 block
				// follows; otherwise it is absorbed into the footer, or into the body when there
				// is no footer, and [4] is cleared.
				if (array[4] > 3 && results.length > idx + 1 && results[idx + 1][0] != 0x20) {
					tail = 0;
					array[2] -= array[4];
				} else {
					tail = array[4];
					array[4] = 0;
				}
				if (nontama_right > 0) {
					nontama_right += tail;
				}
				// Body length is what remains of the extent after header and footer. Example:
				// [1]=100, [2]=400, header 16 and footer 0 give 284.
				int size = array[2] - array[1] - nontama_left - nontama_right;
				builder.addSpeedOp(formatParams[di][0]);
				int nameIndex = 0;
				if (nontama_left > 0) {
					builder.beginSegment(title, path, start);
					for (int i = 0; i < nontama_left; i++) {
						builder.write(r.read());
					}
					builder.endSegment(fileNames[0] + timestamp + comment + crc);
					if (formatParams[di][3] != 0) {
						builder.addOp(5, formatParams[di][3]);
					}
					nameIndex++;
				}
				builder.beginSegment(title, path, start + nontama_left);
				for (int i = 0; i < size; i++) {
					builder.write(r.read());
				}
				// A body after a header is labelled with its byte count; without a header, it
				// carries the timestamp and address text itself.
				if (nontama_left > 0) {
					builder.endSegment(fileNames[nameIndex] + CmtBuilder.formatByteCount(size));
				} else {
					builder.endSegment(fileNames[nameIndex] + timestamp + comment + crc);
				}
				nameIndex++;
				if (nontama_right > 0) {
					if (formatParams[di][4] != 0) {
						builder.addOp(5, formatParams[di][4]);
					}
					builder.beginSegment(title, path, start + nontama_left + size);
					for (int i = 0; i < nontama_right; i++) {
						builder.write(r.read());
					}
					builder.endSegment(fileNames[nameIndex] + CmtBuilder.formatByteCount(nontama_right));
				}
				break;
			}
			}
			// Ops after the block come from columns 5 to 7.
			if (formatParams[di][5] != 0) {
				builder.addOp(5, formatParams[di][5]);
			}
			if (formatParams[di][6] != 0) {
				builder.addOp(4, formatParams[di][6]);
			}
			if (formatParams[di][7] != 0) {
				builder.addOp(3, formatParams[di][7]);
			}
			// Each block adds one "NoError : " line, which convert passes through filterLog.
			error += "\nNoError : " + fileNames[0] + timestamp + comment + crc;
			// A remaining trailing gap is emitted as an unknown segment, wrapped in ops with value
			// -1.
			if (array[4] > 0) {
				fileNames = formatNames[0];
				builder.addOp(4, -1);
				builder.addOp(5, -1);
				builder.beginSegment(title, path, array[2]);
				for (int i = 0; i < array[4]; i++) {
					builder.write(r.read());
				}
				builder.endSegment(fileNames[0] + CmtBuilder.formatByteCount(array[4]));
				builder.addOp(5, -1);
				builder.addOp(4, -1);
				builder.addOp(3, -1);
				error += "\nNoError : " + fileNames[0];
			}
		}
		return error;
	}

	/**
	 * Tries offsets from pos up to eof - match.length and returns true at the first one where the
	 * pattern matches, writing each negative entry's byte into args[-1 - entry]; returns false if
	 * none matches. Bytes captured at failing offsets can remain in args.
	 */
	private static boolean checkData(RandomAccessFile r, long pos, long eof, int[] match, int[] args) throws IOException {
		long last = eof - match.length + 1L;
		for (; pos < last; pos++) {
			boolean ok = true;
			r.seek(pos);
			for (int i = 0; i < match.length; i++) {
				final int a = r.read();
				if (match[i] < 0) {
					args[-1 - match[i]] = a;
				} else if (a != match[i]) {
					ok = false;
					break;
				}
			}
			if (ok) return true;
		}
		return false;
	}

	/**
	 * Counts consecutive zero bytes from the current position; the first non-zero byte, or EOF, is
	 * consumed too, so callers compute offsets from the count rather than from the file pointer.
	 */
	private static int countCode00(RandomAccessFile r, int code) throws IOException {
		int len = 0;
		while (r.read() == 0) len++;
		return len;
	}

	/**
	 * Compares the next data.length bytes in order and stops reading at the first mismatch.
	 */
	private static boolean matchData(RandomAccessFile r, int[] data) throws IOException {
		for (int i = 0; i < data.length; i++) {
			if (r.read() != data[i]) return false;
		}
		return true;
	}

	/**
	 * Low byte first; returns -1 if either byte is missing, which no 16-bit value can equal.
	 */
	private static int read16LE(RandomAccessFile r) throws IOException {
		int a = r.read();
		if (a == -1) return -1;
		int b = r.read();
		if (b == -1) return -1;
		return (b << 8) | a;
	}

	/**
	 * High byte first; returns -1 if either byte is missing.
	 */
	private static int read16BE(RandomAccessFile r) throws IOException {
		int a = r.read();
		if (a == -1) return -1;
		int b = r.read();
		if (b == -1) return -1;
		return (a << 8) | b;
	}

	// result layout: [0] type, [1]/[2] block start/end in the file, [3]/[4] bytes before/after the block,
	// [5]/[6] header/footer length, [7]/[8] address range, [9]/[10] format specific counts,
	// [11..14] captured header bytes, [15..] name characters
	private static void clearResult(int[] result, int start) {
		// A start of -1 marks the row as unnamed through [15]; otherwise the first start name
		// characters are kept and [15 + start] to the end are zeroed. Example: start 6 keeps
		// [15..20] and clears [21..46].
		if (start == -1) {
			result[15] = -1;// no name
		} else {
			for (int i = start + 15; i < result.length; i++) {
				result[i] = 0;
			}
		}
	}

	/**
	 * Accepts any bytes until ten consecutive zeros and ends the block right after the tenth; the
	 * zeros after that are counted into [14] for the gap pass, and [9]=10 records the zeros
	 * already included.
	 */
	private static long match00Code(RandomAccessFile r, int[] result, long pos) throws IOException {
		int count = 0;
		for (;;) {
			final int a = r.read();
			if (a == -1) break;
			pos++;
			if (a == 0) {
				count++;
				if (count == 10) {
					result[14] = countCode00(r, 0x00);
					result[0 ] = 0x01;// type
					result[5 ] = 0x10;
					result[6 ] = 0x00;
					result[7 ] = -1;// addrStart
					result[8 ] = -1;// addrEnd
					result[9 ] = 0x0a;
					result[10] = 0x00;
					clearResult(result, 6);
					return pos;
				}
			} else {
				count = 0;
			}
		}
		return -1;
	}

	/**
	 * Walks records made of a length byte, that many data bytes, a checksum and the sumCode byte,
	 * until a zero length byte. codeType bit 0x10 takes a load address from the header, bit 0x20
	 * expects one extra byte per record, and the low nibble selects how the byte after the zero
	 * length is read. Returns the offset just past the terminator.
	 */
	private static long match88(RandomAccessFile r, int[] result, long pos, int type, int step, int formatType, int codeType, int loadNest, int skipCount) throws IOException {
		if ((codeType & 0x10) == 0x10) {
			// Header check: [13] must equal minus ([11] + [12]) modulo 256. Example: 0xC0, 0x00
			// needs 0x40.
			if (((-result[11] - result[12]) & 0xff) != result[13]) return -1;
			result[7] = result[8] = (result[11] << 8) | result[12];
		} else {
			result[8] = 0x00;
			result[7] = 0x00;
		}
		// sumCode is the signature entry that sits step places from its end; step 1 gives the last
		// entry.
		final int sumCode = signatures[type][signatures[type].length - step];
		int flag = 1;
		int zeroCount = 0;
		int a;
		while ((a = r.read()) != -1) {
			long next = pos + 1;
			scan: {
				if (a == 0x00) {
					int b = r.read();
					result[9] = b;
					if ((codeType & 0x0f) != 0) {
						if (b == -1) return -1;
						next++;
						switch (codeType & 0x0f) {
						// Low nibble 2: a zero ends the block, as type 2 when no non-zero byte
						// came before; a non-zero byte is taken as a further record length.
						case 0x02:
							a = b;
							if (b == 0x00) {
								if (zeroCount == 0) {
									formatType = 0x02;
								}
								break;
							}
							zeroCount++;
							break scan;
						// Low nibble 3: once a 0x3a byte is seen, flag 2 continues records
						// prefixed by sumCode and a word, and a zero ends the block as type 35.
						// Before that, the first terminator must be followed by sumCode, a
						// big-endian word that becomes the low 16 bits of both addresses, one
						// byte, sumCode again and a length; the next terminator ends the block as
						// type 33.
						case 0x03:
							if (b == 0x3a) { flag = 2; }
							if (flag == 2) {
								if (b == 0x00) {
									formatType = 35;
									break;
								}
								if (b != sumCode) return -1;
								if (read16LE(r) == -1) return -1;
								if ((a = r.read()) == -1) return -1;
								next += 3;
								break scan;
							}
							formatType = 33;
							if (b != 0x00) return -1;
							if (flag != 0) {
								if (r.read() != sumCode) return -1;
								int word;
								if ((word = read16BE(r)) == -1) return -1;
								result[7] = (result[7] << 16) | word;
								result[8] = (result[8] << 16) | word;
								if (r.read() == -1) return -1;
								if (r.read() != sumCode) return -1;
								if ((a = r.read()) == -1) return -1;
								next += 6;
								flag--;
								break scan;
							}
							break;
						default:
							break;
						}
					}
					// A block whose end address equals its start, meaning no data bytes were
					// counted, is rejected.
					if (result[8] == result[7]) return -1;
					if ((codeType & 0x10) == 0x00) {
						result[7] = -1;// addrStart
						result[8] = -1;// addrEnd
					}
					result[0 ] = formatType;// type
					result[5 ] = loadNest;
					result[6 ] = 0x00;
					result[10] = 0x00;
					clearResult(result, skipCount);
					return next;
				}
			}
			// Checksum is the sum of each byte XOR 0xff, compared on its low 8 bits. Example:
			// bytes 0x00 and 0x01 give 0xff + 0xfe = 0x1fd, checked as 0xfd.
			int rsum = 0x00;
			for (int i = 0; i < a; i++) {
				int b;
				if ((b = r.read()) == -1) return -1;
				rsum += b ^ 0xff;
			}
			if ((codeType & 0x20) == 0x20) {
				if (r.read() == -1) return -1;
				next++;
			}
			long blockEnd = next + a;
			if (r.read() != (rsum & 0xff)) return -1;
			// Only the low 16 bits of the end address grow, so a packed high half survives.
			// Example: end 0xC000 plus a record of 0x80 gives 0xC080.
			result[8] = (result[8] & ~0xffff) | ((result[8] & 0xffff) + a);
			if (r.read() != sumCode) return -1;
			pos = blockEnd + 2;
		}
		return -1;
	}

	/**
	 * Copies the bytes after the signature, skipping CR, into the name area from [15] until a CR
	 * LF pair, and ends the block after the LF; the last three slots become dots when the text
	 * overflows the row. Example: ten characters then CR LF leave count 25, so clearResult(10)
	 * keeps those ten.
	 */
	private static long matchCrLf_Sum76(RandomAccessFile r, int[] result, long pos) throws IOException {
		int prev = 0x9c;
		int count = 0x0f;
		int a;
		while ((a = r.read()) != -1) {
			pos++;
			if (prev == 0x0d && a == 0x0a) {
				if (count > result.length) {
					result[result.length - 3] = '.';
					result[result.length - 2] = '.';
					result[result.length - 1] = '.';
				}
				result[0 ] = 0x04;// type
				result[5 ] = 0x00;
				result[6 ] = 0x00;
				result[7 ] = -1;// addrStart
				result[8 ] = -1;// addrEnd
				result[9 ] = 0x00;
				result[10] = 0x00;
				clearResult(result, count - 15);
				return pos;
			}
			prev = a;
			if (a != 0x0d) {
				if (count < result.length) {
					result[count] = a;
				}
				count++;
			}
		}
		return -1;
	}

	/**
	 * The header is three little-endian words, start, end and a third, whose six bytes are summed
	 * to 8 bits. The body of end - start bytes is tried against four checksum layouts in this
	 * order, and the first that fits picks the type: a leading header-sum byte then a chained XOR
	 * sum (18), 256-byte groups with additive sums (19), the chained sum without the leading byte
	 * (17), or additive sums per 65536 bytes (20). Eight zeros must follow, and any further zeros
	 * are counted into [14].
	 */
	private static long match18(RandomAccessFile r, int[] result, long pos, long eof) throws IOException {
		int a, b;
		if ((a = read16LE(r)) == -1) return -1;
		result[7 ] = a;// addrStart
		int sum = (a & 0xff) + (a >>> 8);
		if ((b = read16LE(r)) == -1) return -1;
		result[8 ] = b;// addrEnd
		sum += (b & 0xff) + (b >>> 8);
		int size = b - a;
		if (size < 0) return -1;
		if ((a = read16LE(r)) == -1) return -1;
		sum += (a & 0xff) + (a >>> 8);
		pos += 6;
		sum = sum & 0xff;
		int id = -1;
		long next = -1L;
		if ((next = checkSum(r, pos, size, sum)) != -1) {
			id = 18;
		} else if ((next = checkBlockSums(r, pos, size, 256)) != -1) {
			id = 19;
		} else if ((next = checkSum(r, pos, size, -1)) != -1) {
			id = 17;
		} else if ((next = checkBlockSums(r, pos, size, 65536)) != -1) {
			id = 20;
		}
		if (id == -1) return -1;
		for (int i = 0; i < 8; i++) {
			if ((a = r.read()) != 0x00) return -1;
		}
		next += 8;
		final int length0 = countCode00(r, 0x00);
		result[14] = length0;
		result[0 ] = id;// type
		result[5 ] = 0x00;
		result[6 ] = 0x00;
		result[9 ] = 0x08;
		result[10] = 0x00;
		clearResult(result, -1);
		return next;
	}

	/**
	 * Reads size bytes in groups of blockSize, each followed by its 8-bit additive sum; the last
	 * group may be short. Example: size 300 with groups of 256 reads 256 + 1 + 44 + 1 bytes and
	 * returns pos + 302.
	 */
	private static long checkBlockSums(RandomAccessFile r, long pos, int size, int blockSize) throws IOException {
		r.seek(pos);
		do {
			int sum = 0;
			for (int i = 0; i < blockSize; i++) {
				int a = r.read();
				if (a == -1) return -1;
				sum += a;
				size--;
				pos++;
				if (size == 0) break;
			}
			int a = r.read();
			if (a != (sum & 0xff)) return -1;
			pos++;
		} while (size != 0);
		return pos;
	}

	/**
	 * An optional leading byte must equal sumCode when that is not negative; then size bytes are
	 * summed, each XOR the byte before it (the first XOR 0xa3), and a final byte must equal the
	 * sum's low 8 bits. Example: 0xa3, 0x10 sum to 0x00 + 0xb3.
	 */
	private static long checkSum(RandomAccessFile r, long pos, int size, int sumCode) throws IOException {
		r.seek(pos);
		if (sumCode >= 0) {
			int a = r.read();
			if (a != sumCode) return -1;
			pos++;
		}
		int sum = 0;
		int reg = 0xa3;
		for (int i = 0; i < size; i++) {
			int a = r.read();
			if (a == -1) return -1;
			sum += a ^ reg;
			reg = a;
		}
		pos += size;
		int a = r.read();
		if (a != (sum & 0xff)) return -1;
		pos++;
		return pos;
	}

	/**
	 * Records of 256 bytes, an additive sum byte and a flag byte; a zero flag ends the data. Up to
	 * 17 zeros after that are counted and included in the block, and [9] is that count plus one.
	 */
	private static long matchJumpUp(RandomAccessFile r, int[] result, long pos) throws IOException {
		int flag;
		do {
			int sum = 0;
			for (int i = 0; i < 256; i++) {
				int a;
				if ((a = r.read()) == -1) return -1;
				sum += a;
			}
			if (r.read() != (sum & 0xff)) return -1;
			pos += 257;
			if ((flag = r.read()) == -1) return -1;
			pos++;
		} while (flag != 0);
		int zeros = 0;
		for (int i = 0; i < 17 && r.read() == 0; i++) {
			zeros++;
		}
		long next = pos + zeros;
		result[0 ] = 13;// type
		result[5 ] = 0x00;
		result[6 ] = 0x00;
		result[7 ] = -1;// addrStart
		result[8 ] = -1;// addrEnd
		result[9 ] = zeros + 1;
		result[10] = 0x00;
		clearResult(result, -1);
		return next;
	}

	/**
	 * The 23 header bytes are each decoded by XOR 0xff and then a left rotation by one bit; the
	 * size sits at 17-18 and the load address at 19-20, both little-endian, and a decoded sum byte
	 * and the value 78 follow. Data comes in 1024-byte blocks checked the same way. Example: raw
	 * 0xfe decodes to 0x02.
	 */
	private static long matchKingFlappy(RandomAccessFile r, int[] result, long pos) throws IOException {
		result[7] = 0;
		int size = 0;
		int sum = 0;
		for (int i = 0; i < 23; i++) {
			int a;
			if ((a = r.read()) == -1) return -1;
			int v = a ^ 0xff;
			int b = v << 1 & 0xff | v >>> 7;
			if (i == 17) {
				size = b;
			} else if (i == 18) {
				size |= b << 8;
			} else if (i == 19) {
				result[7] = b;
			} else if (i == 20) {
				result[7] |= b << 8;
			}
			sum += b;
		}
		if (r.read() != (sum & 0xff)) return -1;
		if (r.read() != 78) return -1;
		result[8] = result[7] + size;
		long next = pos + 25;
		do {
			int blockSum = 0;
			for (int i = 0; i < 1024; i++) {
				int a;
				if ((a = r.read()) == -1) return -1;
				int v = a ^ 0xff;
				blockSum += v << 1 & 0xff | v >>> 7;
				size--;
				next++;
				if (size == 0) break;
			}
			if (r.read() != (blockSum & 0xff)) return -1;
			next++;
		} while (size != 0);
		result[0 ] = 11;// type
		result[5 ] = 0x00;
		result[6 ] = 0x00;
		result[9 ] = 0x00;
		result[10] = 0x00;
		clearResult(result, -1);
		return next;
	}

	/**
	 * The first size is little-endian from captured [13] and [14]. Each block is followed by a
	 * 16-bit little-endian sum and a mark; a mark of 58 means two more words follow, the second
	 * giving the next size, and any other mark ends the data after it.
	 */
	private static long matchTokaiJJ(RandomAccessFile r, int[] result, long pos) throws IOException {
		int size = result[14] << 8 | result[13];
		long next;
		while (true) {
			int sum = 0;
			for (int i = 0; i < size; i++) {
				int a;
				if ((a = r.read()) == -1) return -1;
				sum += a;
			}
			long blockEnd = pos + size;
			if (read16LE(r) != (sum & 0xffff)) return -1;
			int mark;
			if ((mark = r.read()) == -1) return -1;
			next = blockEnd + 3;
			if (mark != 58) break;
			read16LE(r);
			size = read16LE(r);
			pos = next + 4;
		}
		result[0 ] = 28;// type
		result[5 ] = 0x00;
		result[6 ] = 0x00;
		result[7 ] = -1;// addrStart
		result[8 ] = -1;// addrEnd
		result[9 ] = 0x00;
		result[10] = 0x00;
		clearResult(result, -1);
		return next;
	}

	/**
	 * The byte after the signature must make the four captured header bytes sum to zero modulo
	 * 256, and [11], [12] give the size little-endian. Data uses a subtracted sum and is followed
	 * by a zero byte; further zeros are counted into [9] and included. Example: header 0x10, 0, 0,
	 * 0 needs 0xf0 and gives 16 data bytes.
	 */
	private static long matchMeiLoader(RandomAccessFile r, int[] result, long pos) throws IOException {
		int check = -result[11] - result[12] - result[13] - result[14];
		if (r.read() != (check & 0xff)) return -1;
		long next = pos + 1;
		int size = result[12] << 8 | result[11];
		int sum = 0;
		for (int i = 0; i < size; i++) {
			int a;
			if ((a = r.read()) == -1) return -1;
			sum -= a;
		}
		next += size;
		if (r.read() != (sum & 0xff)) return -1;
		next++;
		if (r.read() != 0) return -1;
		next++;
		int zeros = countCode00(r, 0);
		next += zeros;
		result[0 ] = 23;// type
		result[5 ] = 0x00;
		result[6 ] = 0x00;
		result[7 ] = -1;// addrStart
		result[8 ] = -1;// addrEnd
		result[9 ] = zeros;
		result[10] = 0x00;
		clearResult(result, -1);
		return next;
	}

	/**
	 * The check byte is the sum of the eleven name characters, each XOR 0xff; the data is [12] + 1
	 * blocks of 256 bytes, each with a subtracted sum byte. Example: [12]=3 reads 4 blocks, 1028
	 * bytes.
	 */
	private static long matchMeiMain(RandomAccessFile r, int[] result, long pos) throws IOException {
		int check = 0;
		for (int i = 0; i < 11; i++) {
			check += result[i + 15] ^ 0xff;
		}
		if (r.read() != (check & 0xff)) return -1;
		long next = pos + 1;
		int blocks = result[12] + 1;
		for (int i = 0; i < blocks; i++) {
			int sum = 0;
			for (int j = 0; j < 256; j++) {
				int a;
				if ((a = r.read()) == -1) return -1;
				sum -= a;
			}
			if (r.read() != (sum & 0xff)) return -1;
			next += 257;
		}
		result[0 ] = 24;// type
		result[5 ] = 0x00;
		result[6 ] = 0x00;
		result[7 ] = -1;// addrStart
		result[8 ] = -1;// addrEnd
		result[9 ] = 0x00;
		result[10] = 0x00;
		clearResult(result, -1);
		return next;
	}

	/**
	 * Thirty printable or zero characters followed by a big-endian size make a type 6 block of
	 * size + 32 bytes when its last two bytes are 13 and 0. Otherwise the bytes after the
	 * signature are read again as a big-endian length, and the block covers that word plus length
	 * bytes as unnamed type 5.
	 */
	private static long matchAsciiHeader(RandomAccessFile r, int[] result, long pos) throws IOException {
		int type = -1;
		for (int i = 0; i < 30; i++) {
			int a;
			if ((a = r.read()) < 32 && a != 0) {
				type = 5;
				break;
			}
			result[i + 15] = a;
		}
		int size;
		if (type == -1 && (size = read16BE(r)) != -1) {
			r.seek(pos + 32L + size - 2L);
			if (r.read() == 13 && r.read() == 0) {
				long next = pos + (size + 32);
				result[0 ] = 6;// type
				result[5 ] = 0x28;
				result[6 ] = 0x00;
				result[7 ] = -1;// addrStart
				result[8 ] = -1;// addrEnd
				result[9 ] = 0x00;
				result[10] = 0x00;
				clearResult(result, 30);
				return next;
			}
		}
		r.seek(pos);
		int length;
		if ((length = read16BE(r)) == -1) return -1;
		long blockEnd = pos + (length + 2 - 1);
		r.seek(blockEnd);
		if (r.read() == -1) return -1;
		result[0 ] = 5;// type
		result[5 ] = 0x00;
		result[6 ] = 0x00;
		result[7 ] = -1;// addrStart
		result[8 ] = -1;// addrEnd
		result[9 ] = 0x00;
		result[10] = 0x00;
		clearResult(result, -1);
		return blockEnd + 1;
	}

	/**
	 * With a BASIC block just before that contains prefixBytes, the four captured characters read
	 * as hexadecimal, minus 0x1000, give the body size, and the zeros after it are included.
	 * Otherwise the body is read as 128-byte chunks each followed by gapMarker; endMarker after a
	 * chunk ends it as type 22, and without it the block runs to eof with [10] holding the bytes
	 * beyond 26.
	 */
	private static long matchLum(RandomAccessFile r, int[] result, long pos, long eof, int[] prev, int[] result2) throws IOException {
		long next;
		if (prev == null || prev[0] != 1 || !checkData(r, prev[1], prev[2], prefixBytes, result2)) {
			long p = pos;
			long q;
			// skip "GAP" markers placed every 128 bytes
			while (true) {
				q = p + 128L;
				r.seek(q);
				if (!matchData(r, gapMarker)) break;
				p = q + gapMarker.length;
			}
			r.seek(q);
			if (matchData(r, endMarker)) {
				long blockEnd = q + endMarker.length;
				result[0 ] = 22;// type
				result[5 ] = 0x1a;
				result[6 ] = 0x00;
				result[7 ] = -1;// addrStart
				result[8 ] = -1;// addrEnd
				result[9 ] = 0x00;
				result[10] = 0x00;
				clearResult(result, 14);
				return blockEnd;
			}
			int rest = (int)(eof - pos);
			next = eof;
			result[8 ] = -1;// addrEnd
			result[9 ] = 0x00;
			result[10] = rest - 26;
		} else {
			int size;
			// Example: characters 2, 0, 0, 0 give 0x2000 - 0x1000 = 4096 bytes; a value below
			// 0x1000 rejects the block.
			if ((size = Integer.decode("0x" + Utils.charsToString(result2, 0, 4)) - 0x1000) < 0) return -1;
			long blockEnd = pos + (size - 1);
			r.seek(blockEnd);
			if (r.read() == -1) return -1;
			int zeros = countCode00(r, 0);
			next = blockEnd + 1 + zeros;
			result[8 ] = size;
			result[9 ] = zeros;
			result[10] = 0x00;
		}
		result[0 ] = 21;// type
		result[5 ] = 0x1a;
		result[6 ] = 0x00;
		result[7 ] = -1;// addrStart
		clearResult(result, 14);
		return next;
	}

	/**
	 * The byte after the signature selects a header (1) or a body (2), and any other value
	 * rejects. A header has 32 bytes with the size at 18-19 little-endian, an XOR check byte and a
	 * counted zero run. A body after a type 15 header uses that size with an XOR check; otherwise
	 * it runs to eof with [10] set to the remaining bytes minus 2.
	 */
	private static long matchMomo(RandomAccessFile r, int[] result, long pos, long eof, int[] prev) throws IOException {
		int kind;
		if ((kind = r.read()) == -1) return -1;
		long next = pos + 1;
		if (kind == 1) {
			int size = 0;
			int sum = 0;
			for (int i = 0; i < 32; i++) {
				int a;
				if ((a = r.read()) == -1) return -1;
				if (i == 18) {
					size = a;
				} else if (i == 19) {
					size |= a << 8;
				}
				sum ^= a;
			}
			next += 32;
			if (r.read() != (sum & 0xff)) return -1;
			next++;
			int zeros = countCode00(r, 0);
			next += zeros;
			result[0 ] = 15;// type
			result[5 ] = 0x00;
			result[6 ] = 0x00;
			result[7 ] = -1;// addrStart
			result[8 ] = size;
			result[9 ] = zeros;
			result[10] = 0x00;
			clearResult(result, -1);
			return next;
		}
		if (kind == 2) {
			long blockEnd;
			if (prev != null && prev[0] == 15) {
				int size = prev[8];
				int sum = 0;
				for (int i = 0; i < size; i++) {
					int a;
					if ((a = r.read()) == -1) return -1;
					sum ^= a;
				}
				next += size;
				if (r.read() != (sum & 0xff)) return -1;
				blockEnd = next + 1;
				result[8 ] = size;
				result[10] = 0x00;
			} else {
				int rest = (int)(eof - next);
				blockEnd = eof;
				result[8 ] = -1;// addrEnd
				result[10] = rest - 2;
			}
			result[0 ] = 16;// type
			result[5 ] = 0x00;
			result[6 ] = 0x00;
			result[7 ] = -1;// addrStart
			result[9 ] = 0x00;
			clearResult(result, -1);
			return blockEnd;
		}
		return -1;
	}

	/**
	 * Searches the loader block's bytes for the sequence table; its two captured characters give,
	 * in hexadecimal, how many 256-byte blocks with additive sum bytes follow pos. Example: "0A"
	 * means 10 blocks, 2570 bytes.
	 */
	private static long matchFantasian(RandomAccessFile r, int[] result, long pos, int[] loader, int[] result2, int index) throws IOException {
		if (checkData(r, loader[1], loader[2], sequenceTables[index], result2)) {
			int blocks = Integer.decode("0x" + Utils.charsToString(result2, index << 1, (index << 1) + 2));
			r.seek(pos);
			for (int i = 0; i < blocks; i++) {
				int sum = 0;
				for (int j = 0; j < 256; j++) {
					int a;
					if ((a = r.read()) == -1) return -1;
					sum += a;
				}
				if (r.read() != (sum & 0xff)) return -1;
				pos += 257;
			}
			result[0 ] = (index == 0) ? 30 : 31;// type
			result[5 ] = 0x00;
			result[6 ] = 0x00;
			result[7 ] = -1;// addrStart
			result[8 ] = -1;// addrEnd
			result[9 ] = 0x00;
			result[10] = 0x00;
			clearResult(result, -1);
			return pos;
		}
		return -1;
	}

	/**
	 * Scans to the first run of at least four 255 bytes that is followed by another byte or EOF,
	 * and ends the block before the last four 255s, which are where the data block signature
	 * begins. With no such run, the block reaches the file end.
	 */
	private static long matchJe6Loader(RandomAccessFile r, int[] result, long pos) throws IOException {
		int count = 0;
		while (true) {
			int a = r.read();
			pos++;
			if (a == 255) {
				count++;
				continue;
			}
			if (a == -1 || count >= 4) break;
			count = 0;
		}
		long blockEnd = pos - 1;
		if (count >= 4) {
			blockEnd -= 4;
		}
		result[0 ] = 32;// type
		result[5 ] = 0x00;
		result[6 ] = 0x00;
		result[7 ] = -1;// addrStart
		result[8 ] = -1;// addrEnd
		result[9 ] = 0x00;
		result[10] = 0x00;
		clearResult(result, -1);
		return blockEnd;
	}

	/**
	 * Rejects a capture whose [15] is 255. [11] and [12] give the size big-endian and [21] the
	 * block number; the header bytes and the data are XORed together, and the check byte must
	 * bring the total to 255. Two 255 bytes must follow, or up to two when the size is 0.
	 */
	private static long matchJe6Data(RandomAccessFile r, int[] result, long pos) throws IOException {
		if (result[15] == 255) return -1;
		int number = result[21];
		int size = result[11] << 8 | result[12];
		int headerSum;
		int sum = headerSum = number ^ result[11] ^ result[12] ^ result[13] ^ result[14];
		for (int i = 0; i < size; i++) {
			int a;
			if ((a = r.read()) == -1) return -1;
			sum ^= a;
		}
		long next = pos + size;
		int a;
		if ((a = r.read()) == -1) return -1;
		if ((sum ^ a) != 255) return -1;
		next++;
		int tail;
		if (size == 0) {
			tail = 0;
			for (int i = 0; i < 2 && r.read() == 255; i++) {
				tail++;
			}
		} else {
			if (r.read() != 255) return -1;
			if (r.read() != 255) return -1;
			tail = 2;
		}
		next += tail;
		// name suffix " #nnn" from the block number
		result[21] = 32;
		result[22] = 35;
		// Example: block number 7 gives " #007".
		result[23] = 48 + number / 100;
		result[24] = 48 + number / 10 % 10;
		result[25] = 48 + number % 10;
		result[0 ] = 34;// type
		result[5 ] = 0x0a;
		// [6] is the length of the first body run before a separator byte in the emission pass,
		// and [9] counts the check byte plus the tail bytes. Example: a header sum of 0x20 gives a
		// first run of 0x24.
		result[6 ] = headerSum + 4 & 0xff;
		result[7 ] = -1;// addrStart
		result[8 ] = -1;// addrEnd
		result[9 ] = tail + 1;
		result[10] = 0x00;
		clearResult(result, 11);
		return next;
	}

}
