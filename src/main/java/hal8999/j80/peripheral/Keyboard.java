/*
 * Emulates a keyboard as an active-low row matrix read through readRow, fed by host key events, a
 * touch-panel grid, kana key sequences and a text stream. loadMap turns a tab-separated key map
 * into data, so that pressSlot and releaseSlot either clear and set matrix bits directly or start
 * per-slot counters that tick walks through keyOutputs. Typed characters become 16-bit codes in
 * the outBuffer ring, and readRow plays the front code in four timed phases that tick advances.
 * loadMap and openStream both begin with resetState(true), so loading discards queued codes, held
 * keys and any open stream.
 */
package hal8999.j80.peripheral;

import emu.pc88.ConfigLoader;
import hal8999.util.ChoiceList;
import hal8999.util.HitGrid;
import hal8999.util.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public final class Keyboard {
	/**
	 * Row 8 bit used for caps; a set bit means released, so a capsMask of 0 keeps caps held down.
	 */
	private static final int KEY_OFF_CAPS =  0x20;
	/**
	 * Row 10 bit used for graph, with the same set-means-released rule as caps.
	 */
	private static final int KEY_OFF_GRAPH = 0x80;
	// per key-code: bits 12-15 = direct character flag, bits 4-11 = combination row, bits 0-3 = combination column
	private static final int[] rowCodes = {64272, 15, 31, 47, 64323, 63, 79, 86, 64289, 111, 127, 143, 159, 175, 64340, 191,
		207, 223, 232, 255, 64306, 271, 279, 303, 309, 335, 64031, 64047, 64063, 64079, 64095, 64271};
	// two-key combinations (row * 9 + column); top byte 0xFF = complete, otherwise index into SHIFT_MAP
	private static final int[] matrixMap = {-16720182, -16720181, -16720180, -16720179, -16720178, 33611467, -1, -1, -1,
		-16777034, -16777028, -16777032, -16777026, -16777030, 33554625, 50331841, -1, -1, -16720192, -16720191,
		-16720190, -16720189, -16720188, 33611457, 33611459, 57028, -1, -16734260, -16734004, -16777012, -16733492,
		-16733236, 33554636, -1, -1, -1, -16720202, -16720201, -16720200, -16720199, -16720198, 33611447, -1, -1,
		-1, -16777014, -16777013, -16777012, -16777011, -16777010, 33554635, -1, -1, -1, -5448004, -16720196,
		-5382468, -5579076, -5316932, 33611452, -1, -1, -1, -16777034, -16777033, -16777032, -16777031, -16777030,
		33554615, -1, -1, -1, -16777049, -16777048, -16777047, -16777046, -16777045, 67108864, -1, -1, -1,
		-16777009, -16777008, -16777007, -16777006, -16777005, 33554640, -1, -1, -1, -16777019, -16777018,
		-16777017, -16777016, -16777015, 33554630, -1, -1, -1, -16719926, -16719925, -16719924, -16719923,
		-16719922, 33611723, -1, -1, -1, -16734280, -16734024, -16777032, -16733512, -16733256, 33554616, -1, 184,
		-1, -16777001, -16777000, -16776999, -16776998, -16776997, 33554648, -1, -1, -1, -16777029, -16777028,
		-16777027, -16777026, -16777025, 33554620, 50331836, -1, -1, -16777024, -16777023, -16777022, -16777021,
		-16777020, 33554625, 33554627, 196, 16777410, -5775693, -5710157, -16720205, -5579085, -5513549, 33611443,
		-1, -1, -1, -16776996, -16734029, -16777037, -16733517, -16777050, 16777395, -1, -1, -1, -16777049,
		-16777048, -16777047, -16777046, -16777045, 67108864, -1, -1, -1, -16777004, -16777038, -16777003,
		-16733518, -16777002, -1, -1, -1, -1, -16720197, -16720196, -16720195, -16720194, -16720193, 33611452, -1,
		-1, -1};
	// third-key additions for pending combinations
	private static final int SHIFT_MAP[] = {10944512, 11010048, 11075584, 11141120, 11206656, 10944512, 11010048, 0, 11141120,
		11206656, 11272192, 11010048, 11337728, 11141120, 11403264, 11272192, 0, 11337728, 11141120, 11403264,
		11272192, 0, 11337728, 0, 11403264};
	// per character: low half = plain key code, high half = alternate key code
	private static final int [] charCodes = {0, 0, -2113633788, 0, 0, 0, 0, -2105507200, 0, -2096987390, 0, -2096609279,
		-2096101375, 25166208, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 134481924, 1208240132, 134350850,
		1208109058, 155191616, 1174554114, 1174685188, 1174947336, 1175471632, 1176520224, 1178617408, 1182811776,
		1191266049, 1191331586, 17057540, 17319688, 18876176, 92276096, 20971840, 121636672, 67073, 132610, 263684,
		525832, 1050128, 2098720, 4195904, 8390272, 16844545, 16910082, 117704452, 117966600, 1192249104,
		1166034304, 1193297696, 1195394880, 33620481, 1107444226, 1107575300, 1107837448, 1108361744, 1109410336,
		1111507520, 1115701888, 1124156161, 1124221698, 1124352772, 1124614920, 1125139216, 1126187808, 1128284992,
		1132479360, 1140933633, 1140999170, 1141130244, 1141392392, 1141916688, 1142965280, 1145062464, 1149256832,
		1157711105, 1157776642, 1157907716, 84411656, 84935952, 85984544, 88081728, 1199589248, 0, 33686018,
		33817092, 34079240, 34603536, 35652128, 37749312, 41943680, 50397953, 50463490, 50594564, 50856712,
		51381008, 52429600, 54526784, 58721152, 67175425, 67240962, 67372036, 67634184, 68158480, 69207072,
		71304256, 75498624, 83952897, 84018434, 84149508, 1158169864, 0, 1159742752, 0, 0, 352589060, 352392449,
		302518792, 339743808, 302256644, 322966336, 320869152, 386930448, 387979040, 386406152, 302060033,
		356521280, 360715648, 335614977, 319820560, 268701700, 287314208, 285282561, 268963848, 268570626,
		386144004, 285479172, 286265616, 390076224, 276828288, 285348098, 268505089, 289411392, 335680514,
		343938176, 302125570, 336073736, 0, 1730176800, 1695048968, 1696621856, 1729128208, 1732273984, 1711367681,
		1711826440, 1646289440, 1712350736, 1713399328, 1715496512, 1719690880, 1728145153, 1728210690, 1694786820,
		621815056, 638068232, 572531232, 638592528, 639641120, 641738304, 605037584, 578822784, 587277057,
		654583556, 570696196, 620832001, 571482640, 604251140, 604054529, 570958344, 604120066, 570565122,
		621028612, 612377728, 604513288, 606086176, 587342594, 637675010, 655370000, 587735816, 574628416,
		608183360, 637806084, 624960832, 629155200, 587473668, 591405888, 622863648, 658515776, 589308704,
		645932672, 654386945, 654452482, 595600256, 588260112, 656418592, 654845704, 662710144, 637609473,
		620897538, 570499585, 621290760, 285741320, 269488144, 270536736, 272633920, 304091680, 335811588,
		303043088, 306188864, 318903042, 327160704, 319034116, 319296264, 310383232, 318837505, 336598032,
		352457986, 337646624, 353375504, 371201568, 373298752, 377493120, 385947393, 386012930, 369169921, 0, 0, 0,
		0, 0, 0, 0, 0};
	// per slot and counter state: (row << 8 | bit mask), -1 = nothing to change
	private static final int keyOutputs[][] = {{2175, -1, 1021, 770, 2176, -1}, {3326, 2239, 2557, 3073, 2306, 2112},
		{3325, 2239, 2555, 3074, 2308, 2112}, {3323, 2239, 2551, 3076, 2312, 2112},
		{3319, 2239, 2543, 3080, 2320, 2112}, {3311, 2239, 2527, 3088, 2336, 2112},
		{3295, 2295, -1, 3104, 2056, -1}, {3263, 2239, 2295, 3136, 2112, 2056}, {3199, 2295, -1, 3200, 2056, -1},
		{3582, 2495, -1, 3329, 2368, -1}, {3581, 2495, -1, 3330, 2368, -1}, {3838, 383, -1, 3585, 384, -1},
		{3837, 383, -1, 3586, 384, -1}, {3835, 2239, -1, 3588, 2112, -1}, {3831, 2239, -1, 3592, 2112, -1}};
	/**
	 * Host key code (0-1023) to mapped code: bits 16 and up index rowCodes (255 = none), bits 8-15
	 * hold the matrix row or 0xFF for a counter slot, and bits 0-7 hold the column bit or slot
	 * number; -1 means unmapped.
	 */
	private int[] data = new int[1024];
	private int[] matrix; // active low: a cleared bit is a pressed key
	/**
	 * Row 8 bits 4, 6 and 7 that readRow passes through from the matrix; a bit removed from this
	 * mask always reads as 0, that is pressed.
	 */
	private int keyMask = 0xD0;
	private int capsMask = KEY_OFF_CAPS;
	private int graphMask = KEY_OFF_GRAPH;
	/**
	 * 0x80 when config.capsEnabled, otherwise 0, in which case toggleGraph can never change
	 * graphMask.
	 */
	private int graphMaskInit;
	/**
	 * Counter states: 0 idle, 1-2 press steps, 3 held, 4-5 release steps.
	 */
	private int[] keyCounters; // -1 = disabled slot
	/**
	 * tick advances only the slots from firstSlot up to endSlot - 1.
	 */
	private int firstSlot;
	private int endSlot;
	private boolean autoFire;
	/**
	 * True only while the auto-fire key is down, and tick flips its bit only then.
	 */
	private boolean autoFireHeld;
	private int autoFirePeriod;
	private int autoFireCount;
	private int autoFireRow;
	private int autoFireBit;
	private boolean kanaMode;
	/**
	 * Combination built by processSequence: up to three character bytes in bits 0-23, and in bits
	 * 24-31 either 0xFF when complete or the SHIFT_MAP row to finish it.
	 */
	private int pendingSeq;
	private int seqState; // 0 = idle, 1 = first key seen, 2 = waiting for third key
	/**
	 * rowCodes index of the first key of a kana sequence.
	 */
	private int seqCode;
	private BufferedInputStream inputStream;
	/**
	 * Set by the first CR from the stream and cleared only by openStream.
	 */
	private boolean lastWasCr;
	private String mapFileName;
	private HitGrid panelMap;
	private int[] outBuffer = new int[512]; // ring buffer of key codes, -1 = empty
	/**
	 * pushChar and pressPanel store at writeIndex and readRow plays the code at readIndex; both
	 * wrap with & 0x1FF over 512 entries.
	 */
	private int writeIndex;
	private int readIndex;
	/**
	 * Rows shown in phases 1-2: everything released except the queued code's key bit, with its
	 * modifiers in row 8.
	 */
	private int[] rowState;
	private int modifierState;
	private boolean inProgress;
	private int tickCount;
	/**
	 * Each playback phase lasts repeatDelay + 1 ticks.
	 */
	private int repeatDelay;
	private int phase;

	/**
	 * Type 0 offers key rates in characters per minute and type 1 shot rates per second; any other
	 * type returns null.
	 */
	public static final ChoiceList createOptions(int type) {
		ChoiceList choices = null;
		switch (type) {
		case 0:
			choices = new ChoiceList(new int [] {250,300,375,500,750,1500,3000}, "", " cpm", 500);
			break;
		case 1:
			choices = new ChoiceList(new int [] {5,10,20}, "", " shots/sec", -10);
			break;
		default:
			break;
		}
		return choices;
	}
	/**
	 * Order matters here: matrix and keyCounters must exist before loadMap, whose resetState
	 * rewrites them. Without useFirstSlot, slot 0 is disabled. A non-extended keyboard has 12 rows
	 * and keeps only slot 0 live, because endSlot is 1.
	 */
	public Keyboard(ConfigLoader config, boolean useFirstSlot, boolean isExtended) {
		keyCounters = new int [15] ;
		graphMaskInit = (config.capsEnabled ? graphMask : 0);
		if (useFirstSlot) firstSlot = 0;
		else {
			keyCounters[0] = -1;
			firstSlot = 1;
		}
		if (isExtended) {
			endSlot = keyCounters.length;
			matrix = new int [15];
			rowState = new int [15];
		} else {
			matrix = new int [12];
			rowState = new int [12];
			for (int i = 1; i < keyCounters.length; i++) keyCounters[i] = -1;
			endSlot = 1;
		}
		// For example -10 gives an auto-fire period of 30 ticks with auto fire left off.
		int rate = config.keyboardChoice3.selectedValue; // negative = rate without enabling
		setAutoFireRateAndEnable(Math.abs(rate), (rate > 0));
		setRepeatDelay(config.keyboardChoice.selectedValue);
		// Map 0 never touches panelMap, so it can load before panelMap is built.
		loadMap(0, config.keyFiles[0]);
		panelMap = new HitGrid(640, 400);
	}
	public final void resetState(boolean hardClear) {
		// A playback in progress forces the full clear even when a soft reset was asked for.
		hardClear |= inProgress;
		seqState = 0;
		close();
		for (int i = 0; i < 512; i++) outBuffer[i] = -1;
		writeIndex = 0;
		readIndex = 0;
		inProgress = false;
		phase = 0;
		if (hardClear) {
			for (int i = 0; i < matrix.length; i++) matrix[i] = 0xFF;
			// After all keys are released, the caps and graph bits are rebuilt from their latched
			// masks, or left released in kana mode.
			matrix[8] = matrix[8] & (0xFF ^ KEY_OFF_CAPS) | (kanaMode ? KEY_OFF_CAPS : capsMask);
			matrix[10] = matrix[10] & (0xFF ^ KEY_OFF_GRAPH) | (kanaMode ? KEY_OFF_GRAPH : graphMask);
			for (int i = 0; i < keyCounters.length; i++) {
				// Disabled slots keep -1 so they stay excluded.
				if (keyCounters[i] != -1) keyCounters[i] = 0;
			}
			Utils.printLabeled("Keyboard", "CLEAR");
		}
	}

	public final int readRow(int row) {
		// The live matrix is shown only when no code is queued; a queued code takes over every
		// row.
		if (outBuffer[readIndex] == -1) {
			if (inputStream == null) {
				// merge rows that share pressed columns until stable (key ghosting)
				int value = matrix[row], prev;
				// Ghosting: a row sharing a pressed column with the value is merged in, repeated
				// until stable because each merge can expose new overlaps. For example, with row 0
				// bit 1 down and row 3 bits 1 and 4 down, reading row 0 also shows bit 4 down.
				// Rows 12-14 never take part.
				do {
					prev = value;
					if ((value |        matrix[ 0]) != 0xFF) value &= matrix[ 0];
					if ((value |        matrix[ 1]) != 0xFF) value &= matrix[ 1];
					if ((value |        matrix[ 2]) != 0xFF) value &= matrix[ 2];
					if ((value |        matrix[ 3]) != 0xFF) value &= matrix[ 3];
					if ((value |        matrix[ 4]) != 0xFF) value &= matrix[ 4];
					if ((value |        matrix[ 5]) != 0xFF) value &= matrix[ 5];
					if ((value |        matrix[ 6]) != 0xFF) value &= matrix[ 6];
					if ((value |        matrix[ 7]) != 0xFF) value &= matrix[ 7];
					// The overlap test for row 8 looks only at bits 0-3 and for row 10 ignores
					// bits 5 and 7, yet a matching row is merged in full.
					if ((value | matrix[ 8] | 0xF0) != 0xFF) value &= matrix[ 8];
					if ((value |        matrix[ 9]) != 0xFF) value &= matrix[ 9];
					if ((value | matrix[10] | 0xA0) != 0xFF) value &= matrix[10];
					if ((value |        matrix[11]) != 0xFF) value &= matrix[11];
				} while (value != prev);
				// Row 8 returns the raw matrix row, not the ghosted value: bits 0-3 and 5 pass,
				// and the others pass only where keyMask allows.
				if (row == 8) return matrix[8] & 0x2F | matrix[8] & keyMask;
				return value;
			}
			// Reads one line per empty-buffer call, ending at CR; at end of stream it closes and
			// queues a 0 code, which plays as an interval with no key down.
			try {
				int in;
				do {
					if ((in = inputStream.read()) == -1) { close(); pushChar(0); break; }
					// Before any CR, an LF is turned into CR and ends the line; after one, each LF
					// is queued as 0.
					if (in == '\n') in = (lastWasCr ? 0 : '\r');
					else if (in == '\r') lastWasCr = true;
					pushChar(in);
				} while (in != '\r');
			} catch (IOException e) { Utils.abortWithError("Keyboard[Util]", e); }
		}
		// Starting a playback: bits 12-15 of the code become the cleared modifier bits of row 8,
		// bits 8-11 pick the row and bits 0-7 are the key bits to clear. For example 0x8380 gives
		// modifierState 0x7F and rowState[3] = 0x7F.
		if (!inProgress) { inProgress = true; phase = 0; tickCount = 0;
			rowState[11] = rowState[10] = rowState[9] = rowState[7] = rowState[6] = rowState[5] = rowState[4] = rowState[3] = rowState[2] = rowState[1] = rowState[0] = 0xFF;
			if (matrix.length > 12) rowState[14] = rowState[13] = rowState[12] = 0xFF;
			int code = outBuffer[readIndex];
			rowState[8] = modifierState = 0xFF ^ (code & 0xF000) >>> 8;
			rowState[(code & 0x0F00) >>> 8] ^= (code & 0xFF); }
		// Phase 0 shows only the modifiers, phases 1-2 show modifiers plus key, and phase 3 shows
		// all released before the code is consumed.
		switch (phase) {
		case 0: return (row == 8) ? modifierState : 0xFF;
		case 1:
		case 2: return rowState[row];
		default: return 0xFF;
		}
	}
	public final void tick() {
		// For example, with repeatDelay 18 each phase lasts 19 ticks, and a code is consumed after
		// 76 ticks.
		if (inProgress) { if (++tickCount > repeatDelay) { tickCount = 0;
			if (++phase == 4) { outBuffer[readIndex] = -1; readIndex = (readIndex + 1) & 0x1FF; inProgress = false; }
		} }
		// Auto fire flips the key's matrix bit every autoFirePeriod + 1 ticks while it is held.
		if (autoFire && autoFireHeld) { if (++autoFireCount > autoFirePeriod) { matrix[autoFireRow] ^= autoFireBit; autoFireCount = 0; } }
		// Press states 1-2 AND their keyOutputs mask into the row, and release states 4-5 OR it
		// in, with 5 returning to idle. State 3 waits for releaseSlot. For slot 0 this clears row
		// 8 bit 7 and then row 3 bit 1, and on release sets row 3 bit 1 and then row 8 bit 7.
		for (int slot = firstSlot; slot < endSlot; slot++) { int state; if ((state = keyCounters[slot]) > 0 && state != 3) { int out = keyOutputs[slot][state];
			if (state < 3) { if (out >= 0) matrix[out >>> 8] &= (out & 0xFF); keyCounters[slot] += 1; } else { if (out >= 0) matrix[out >>> 8] |= (out & 0xFF);
				if (state == 5) keyCounters[slot] = 0; else keyCounters[slot] += 1; } }
		}
	}

	/**
	 * Presses a mapped code: a matrix code clears its bit and arms auto fire if it is that key.
	 * 0xFFFF does nothing. A slot code starts the counter at 1 only from idle, so a busy or
	 * disabled slot ignores it.
	 */
	private void releaseCode(int code0) {
		int code; if ((code = (code0 & 0xFFFF)) < 0xFF00) { int row = code >>> 8, bit = code & 0xFF;
			if (autoFire && row == autoFireRow && bit == autoFireBit) autoFireHeld = true; matrix[row] &= 0xFF ^ bit;
		} else if (code == 0xFFFF) {
		} else { code &= 0xFF; if (keyCounters[code] != 0) return; keyCounters[code] = 1; code = keyOutputs[code][0]; matrix[code >>> 8] &= (code & 0xFF); }
	}
	/**
	 * Kana input: builds two- or three-key combinations from the rowCodes index in bits 16 and up,
	 * queues their characters and falls back to a plain press when a key does not fit.
	 */
	private void processSequence(int code0) {
		// With any of row 8 bits 4-7 held down, the sequence is dropped and the key acts as a
		// plain press.
		if ((matrix[8] & 0xF0) != 0xF0) { releaseCode(code0); seqState = 0; return;
		}
		switch (seqState) {
		// A first key with no index (above 31) presses directly; one whose rowCodes entry has bits
		// 12-15 set queues its character from bits 4-11 at once and stays idle.
		case 0: { seqCode = code0 >>> 16; if (seqCode > 31) { releaseCode(code0); seqState = 0; return; } int conc; if (((conc = rowCodes[seqCode]) & 0xF000) != 0) { pushChar((conc >>> 4) & 0xFF); break; } seqState = 1; break; }
		// The same key twice queues 221 and ends the sequence for index 13, while any other key
		// queues 175 and keeps waiting.
		case 1: { int code1 = code0 >>> 16; if (seqCode == code1) { if (code1 == 13) { pushChar(221); seqState = 0; }
											else { pushChar(175); } break; } int row = rowCodes[seqCode] >>> 4 & 0xFF, col;
			// The first key's bits 4-11 give the row and the second key's bits 0-3 the column,
			// each row being nine wide. For example row 2 and column 3 read matrixMap[21]. An
			// invalid column or a -1 entry presses the key directly.
			if (code1 > 31 || (col = rowCodes[code1] & 15) > 8
				|| (pendingSeq = matrixMap[row * 9 + col]) == -1) { releaseCode(code0); seqState = 0; return; }
			else if ((pendingSeq & 0xFF000000) == 0xFF000000) { flushSequence(); break; }
			else seqState = 2;
			break; }
		// For example, a top byte of 2 with third-key column 3 ORs in SHIFT_MAP[13].
		case 2: { int code1 = code0 >>> 16, mod;
			     // A third-key column of 0-4 picks a SHIFT_MAP entry from the row of five chosen
			     // by the top byte.
			     if (code1 > 31 || (mod  = rowCodes[code1] & 15) > 4)    { releaseCode(code0); seqState = 0; return; }
			else { pendingSeq |= SHIFT_MAP[(pendingSeq >>> 24) * 5 + mod]; flushSequence(); break; } }
		default: break;
		}
	}

	/**
	 * Ignored while a code is still queued, so a tap never piles onto a pending playback.
	 */
	public final void pressPanel(int x, int y) {
		if (outBuffer[readIndex] >= 0) return;
		int index; if ((index = panelMap.indexAt(x, y)) == -1) return;
		long codes = panelMap.dataAt(index); // up to four 16-bit key codes
		// Each 16-bit half is queued even when 0, and a zero half plays as an empty interval.
		for (int i = 0; i < 4; i++) { outBuffer[writeIndex] = (int) (codes & 0xFFFFL); writeIndex = (writeIndex + 1) & 0x1FF; codes >>>= 16; }
	}

	/**
	 * Drops the character with a warning when the next ring slot is still occupied.
	 */
	private void pushChar(int ascii) {
		if (outBuffer[writeIndex] == -1) { outBuffer[writeIndex] = lookupCode(ascii, false); writeIndex = (writeIndex + 1) & 0x1FF;
		} else { Utils.printWarning("Keyboard[Util]", "InnerBuffer FULL"); }
	}
	/**
	 * Queues the three low bytes in order, skipping zero bytes, and ignores the top byte.
	 */
	private void flushSequence() {
		int lb; for (int i = 0; i < 3; i++) { if ((lb = pendingSeq & 0xFF) != 0) pushChar(lb); pendingSeq >>>= 8; }
		seqState = 0;
	}
	/**
	 * The low half of a charCodes entry is the plain code and the high half the prolonged one. A
	 * nonzero character with no entry warns and yields 0.
	 */
	private static int lookupCode(int ascii, boolean prolonged) {
		int code = charCodes[ascii];
		if ((ascii != 0) && (code == 0)) Utils.printWarning("Keyboard[Util]", "SKIP chr$(&h"+Utils.toHex(ascii, 1)+")");
		return prolonged ? (code >>> 16) : (code & 0xFFFF);
	}
	/**
	 * Returns false when the host key is unmapped; otherwise presses it, through the kana sequence
	 * logic when kana mode is on.
	 */
	public final boolean pressSlot(int dataIndex) { if (data[dataIndex] == -1) return false;
		if (kanaMode) processSequence(data[dataIndex]); else releaseCode(data[dataIndex]);
		return true;
	}
	/**
	 * Releases a mapped key, never through the kana logic. A matrix key sets its bit and stops
	 * auto fire. An enabled slot jumps to state 4 from any state and applies its first release
	 * step; a disabled slot is ignored but still reports true.
	 */
	public final boolean releaseSlot(int dataIndex) { if (data[dataIndex] == -1) return false;
		int code; if ((code = (data[dataIndex] & 0xFFFF)) < 0xFF00) { int row = code >>> 8, bit = code & 0xFF;
			if (autoFire && row == autoFireRow && bit == autoFireBit) autoFireHeld = false; matrix[row] |= bit;
		} else if (code == 0xFFFF) {
		} else { code &= 0xFF; if (keyCounters[code] == -1) return true; keyCounters[code] = 4; code = keyOutputs[code][3]; matrix[code >>> 8] |= (code & 0xFF); }
		return true;
	}
	/**
	 * Same as pressSlot, but takes a mapped code directly instead of a host key index.
	 */
	public final void handleCode(int code0) {
		if (kanaMode) processSequence(code0); else releaseCode(code0);
	}
	/**
	 * Returns true when the toggled bits are now forced to read as pressed on row 8.
	 */
	public final boolean toggleKeyMask(int code) { keyMask ^= code; return ((keyMask & code) == 0); }
	/**
	 * Flips the latched caps state and returns true when caps is now held down. In kana mode only
	 * the latch changes, and the matrix picks it up when kana mode ends.
	 */
	public final boolean toggleCaps() { capsMask ^= KEY_OFF_CAPS;
		if (!kanaMode) matrix[8] = (matrix[8] & (0xFF ^ KEY_OFF_CAPS)) | capsMask;
		return (capsMask == 0);
	}
	/**
	 * Same as toggleCaps for graph, but it has no effect when graphMaskInit is 0.
	 */
	public final boolean toggleGraph() { graphMask ^= graphMaskInit;
		if (!kanaMode) matrix[10] = (matrix[10] & (0xFF ^ KEY_OFF_GRAPH)) | graphMask;
		return (graphMask == 0);
	}
	/**
	 * Kana mode forces caps and graph released in the matrix, and leaving it restores their
	 * latched masks.
	 */
	public final boolean toggleKanaMode() { kanaMode = !kanaMode;
		if (kanaMode) {
			matrix[8] = (matrix[8] & (0xFF ^ KEY_OFF_CAPS)) | KEY_OFF_CAPS;
			matrix[10] = (matrix[10] & (0xFF ^ KEY_OFF_GRAPH)) | KEY_OFF_GRAPH;
		} else {
			matrix[8] = (matrix[8] & (0xFF ^ KEY_OFF_CAPS)) | capsMask;
			matrix[10] = (matrix[10] & (0xFF ^ KEY_OFF_GRAPH)) | graphMask;
		}
		return kanaMode;
	}
	/**
	 * A null file only resets; a directory is returned without opening anything. If opening fails
	 * the error is logged and the nearest directory is returned.
	 */
	public final File openStream(File input) { resetState(true);
		if (input == null) return null;
		File file = Utils.checkExisting("Keyboard", input);
		if (file.isDirectory()) return file; Utils.printIncoming("Keyboard", file, false);
		try { inputStream = new BufferedInputStream(new FileInputStream(file)); lastWasCr = false; return file; } catch (IOException e) { Utils.printExceptionLog(null, e); return Utils.nearestDirectory(file); }
	}
	/**
	 * inputStream becomes null only when the close succeeds.
	 */
	private void close() { if (inputStream == null) return;
		try { inputStream.close(); inputStream = null; } catch (IOException e) { Utils.abortWithError("Keyboard[Util]", e); }
	}
	/**
	 * For example 500 cpm gives 18. A cpm of 0 throws ArithmeticException.
	 */
	public final void setRepeatDelay(int cpm) { repeatDelay = (9000 / cpm); }
	public final boolean toggleAutoFire() { return setAutoFire(!autoFire); }
	private boolean setAutoFire(boolean state) { Utils.printToggle("AutoBlaster", state); this.autoFire = state; return this.autoFire; }
	public final boolean setAutoFireRate(int cps) { return setAutoFireRateAndEnable(cps, true); }
	/**
	 * For example 10 shots per second gives 30, so the bit flips every 31 ticks. When
	 * wantsAutoFire is false the current auto-fire state is returned unchanged.
	 */
	private boolean setAutoFireRateAndEnable(int cps, boolean wantsAutoFire) { autoFirePeriod = 300 / cps;
		return wantsAutoFire ? setAutoFire(true) : autoFire;
	}
	// mapid 0 = key map, 1 = touch panel map
	public final File loadMap(int mapid, File input0) { resetState(true);
		// Map 0 is the key map and map 1 the touch-panel map. The reset at entry means loading a
		// map also drops queued codes and releases all keys.
		final String name; BufferedReader s = null;
		// Auto fire defaults to row 9 bit 6 unless the map names another, and every host key
		// starts unmapped.
		if (mapid == 0) { name = "Keymap"; autoFireRow = 9; autoFireBit = 0x40;
		for (int i = 0; i < data.length; i++) { data[i] = -1; }
		} else { name = "TouchPanel"; panelMap.clear(); if (input0 == null) { if (mapFileName != null) { Utils.printRemoved(name, null); mapFileName = null; } return null; } }
		// A directory input is returned with nothing loaded.
		File input = Utils.checkExisting(name, input0); if (input.isDirectory()) return input; Utils.printFileState(name, input, false);
		// Parse errors end the load at the failing line and are logged, and entries read before it
		// stay in effect.
		try { String charset = Utils.detectEncoding(input); s = new BufferedReader(new InputStreamReader(new FileInputStream(input), charset)); String line, l;
			while ((line = s.readLine()) != null) { if (line.length() == 0) continue; StringTokenizer tk = new StringTokenizer(line, "\t");
				// Blank lines and lines whose first tab field starts with // are skipped; a ##
				// line prints its second field and a newline.
				if (!tk.hasMoreTokens() || (l = tk.nextToken()).startsWith("//")) continue; if (l.startsWith("##")) { if (tk.hasMoreTokens()) Utils.print(tk.nextToken()); Utils.print("\n"); continue; }
				// A code of -1 sets the auto-fire row and column. Codes of 1024 or more are
				// reported and skipped.
				if (mapid == 0) { int code; if ((code = Integer.parseInt(l)) == -1) { autoFireRow = Integer.parseInt(tk.nextToken()); autoFireBit = 1 << Integer.parseInt(tk.nextToken()); continue; } if (code >= data.length) { Utils.printLabeled(name, "unknown code = "+line); continue; }
					// Rows outside the matrix are skipped, except -1 and 255. A rowCodes index out
					// of range becomes 255, meaning no kana sequence.
					int row = Integer.parseInt(tk.nextToken()), col = Integer.parseInt(tk.nextToken()), shft = Integer.parseInt(tk.nextToken()); if (row < -1 || row >= matrix.length && row != 255) continue; if (shft < 0 || shft >= rowCodes.length) shft = 255;
					// row 255 (or -1) assigns a counter slot instead of a matrix bit
					if ((row & 0xFF) == 255) { if (col >= 0 && col <= 14 && keyCounters[col] != -1) data[code] = (shft << 16) | (0xFF00) | col; continue ; }
					// A column outside 0-7 leaves the key unmapped.
					if (col >= 0 && col <= 7) data[code] = (shft << 16) | ((row & 0xFF) << 8) | (0x01 << col);
				} else { int code0, row0, col0, shft0; long outcode = 0; code0 = Integer.parseInt(l); row0 = Integer.parseInt(tk.nextToken()); col0 = Integer.parseInt(tk.nextToken());
				shft0 = Integer.parseInt(tk.nextToken());
				l = tk.nextToken();
				// Up to four 16-bit codes are packed from the low bits up. \Xhh and \xhh give the
				// prolonged and plain codes for hex character hh. \p takes three hex digits for
				// modifier, row and bit, so \p837 gives 0x8380. Any other escaped character gives
				// its prolonged code, and a plain character gives its plain code.
				int i0 = 0, i1 = 0; long conc; for (char c; i0 < l.length() ;) {
					if ((c = l.charAt(i0++)) == '\\') { char esc; switch (esc = l.charAt(i0++)) {
					case 'X':  conc =          lookupCode(Integer.parseInt(l.substring(i0, i0 + 2), 16),  true ); i0 += 2; break;
					case 'p':  { int v = Integer.parseInt(l.substring(i0, i0 + 3), 16); conc = (v & 0xF00) << 4 | (v & 0xF0) << 4 | 1 << (v & 7); i0 += 3; break; }
					case 'x':  conc =          lookupCode(Integer.parseInt(l.substring(i0, i0 + 2), 16),  false); i0 += 2; break;
					default:   conc = lookupCode(esc, true); break;
					}} else conc = lookupCode(c, false); outcode |= (conc << i1); if ((i1 += 16) == 64) break; }
				// The label defaults to the key string when no fifth field is given.
				String name1 = l; if (tk.hasMoreTokens()) name1 = tk.nextToken();
				panelMap.add(name1, outcode, code0, row0, col0, shft0); } }
		} catch (IOException e) { Utils.printExceptionLog(name, e); }
		catch (NoSuchElementException e) { Utils.printExceptionLog(name, e); }
		catch (IndexOutOfBoundsException e) { Utils.printExceptionLog(name, e); }
		catch (NumberFormatException e) { Utils.printExceptionLog(name, e); }
		finally { if (s != null) { try { s.close(); } catch (IOException e) { Utils.abortWithError(name, e); } } }
		// Only a touch-panel map records its file name, even when loading stopped early.
		if (mapid == 1) mapFileName = input.getName();
		return input;
	}
	public final String getMapFileName() { return mapFileName; }
	/**
	 * Returns panelMap's label for the touch at (x, y).
	 */
	public final String lookupMapping(int x, int y) { return panelMap.labelAt(x,y); }
}
