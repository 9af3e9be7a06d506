/*
 * Checks that BASIC text becomes one tokenized tape segment, both through BasLoader.load and
 * through a *BAS line that CmtConverter reads from a script. Expected bytes come from bytes, which
 * mixes literal text with raw values, and are compared with what program cuts from a segment.
 */
package hal8999.j80.cmt.basic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import hal8999.cmt.CmtBuilder;
import hal8999.cmt.CmtConverter;
import hal8999.util.AppException;
import java.io.File;
import java.util.Arrays;
import hal8999.util.TempFiles;
import org.junit.jupiter.api.Test;

/** BASIC text to the tokenized tape block, alone and through a script's *BAS line. */
class BasLoaderTest extends TempFiles {

    /** The program bytes after the 16-byte header, up to the end link. */
    private static int[] program(CmtBuilder tape, int segment) {
        // Drops the first 16 values and the last 11, which the first test shows are all zero; a
        // 60-value segment gives indices 16 to 48.
        int[] data = tape.segmentData[segment];
        return Arrays.copyOfRange(data, 16, data.length - 11);
    }

    /**
     * Each String adds one value per char and each Integer adds itself; the 256-slot buffer limits
     * an expected sequence to 256 values, and copyOf trims it to the n filled.
     */
    private static int[] bytes(Object... parts) {
        int[] out = new int[256];
        int n = 0;
        for (Object p : parts) {
            if (p instanceof String) {
                for (char c : ((String) p).toCharArray()) {
                    out[n++] = c;
                }
            } else {
                out[n++] = (Integer) p;
            }
        }
        return Arrays.copyOf(out, n);
    }

    @Test
    void keywordsBecomeTokensOutsideStringsRemarksAndData() throws Exception {
        // Out of order, a replaced line and a deleted one, as typed into BASIC; lowercase and "?".
        File bas = text("game.bas", "20 DATA TO,1:end\n10 ?\"GOTO\";TAB(3)+LEFT$(A$,1)\r\n"
            + "30 REM PRINT\r30 FORI=1TO2'NEXT\n40 X=1\n40\n\u001a50 END");
        CmtBuilder tape = new CmtBuilder();
        assertEquals("[8021-8058]", BasLoader.load(tape, bas, -1, null, -1, false));
        assertEquals(1, tape.segmentCount);
        int[] data = tape.segmentData[0];
        assertArrayEquals(bytes(0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, "game  "),
            Arrays.copyOf(data, 16));
        assertArrayEquals(new int[11], Arrays.copyOfRange(data, data.length - 11, data.length));
        assertArrayEquals(bytes(
            0x3A, 0x80, 10, 0, 0x91, "\"GOTO\";", 0xCE, "3)", 0xE9, 0xFF, 0x81, "(A$,1)", 0,
            0x47, 0x80, 20, 0, 0x84, " TO,1:", 0x81, 0,
            0x57, 0x80, 30, 0, 0x82, "I", 0xE7, "1", 0xCC, "2", 0xD9, "NEXT", 0), program(tape, 0));
    }

    @Test
    void scriptOptionsSetAddressNameRemarksAndLines() throws Exception {
        text("a.bas", "note\n10 REM abcdef\n");
        text("b.bas", "10 END\nnote\n20 END\n");
        File cas = text("t.cas", "*BAS\ta.bas\t0x9000\tname=GAME\trem=2\t-all\n*BAS\tb.bas\n");
        CmtBuilder tape = new CmtBuilder(0);
        CmtConverter.convertFile(tape, cas, null);
        assertEquals(2, tape.segmentCount);
        assertArrayEquals(bytes("GAME  "), Arrays.copyOfRange(tape.segmentData[0], 10, 16));
        assertArrayEquals(bytes(0x08, 0x90, 10, 0, 0x8F, " a", 0), program(tape, 0));
        // Without -all the program ends at the first line without a number.
        assertArrayEquals(bytes(0x27, 0x80, 10, 0, 0x81, 0), program(tape, 1));
    }

    @Test
    void badInputFails() throws Exception {
        // A file that does not exist fails, and so does line number 70000, which cannot fit a
        // two-byte number field.
        assertThrows(AppException.class, () -> BasLoader.load(new CmtBuilder(), new File(dir, "none.bas"), -1, null, -1, true));
        File big = text("big.bas", "70000 END\n");
        assertThrows(AppException.class, () -> BasLoader.load(new CmtBuilder(), big, -1, null, -1, true));
    }
}
