package hal8999.cmt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import audio.ToneGenerator;
import java.io.File;
import java.nio.charset.StandardCharsets;
import hal8999.util.TempFiles;
import org.junit.jupiter.api.Test;

/** The converters behind the tape player turn a file into tape segments. */
class TapeConvertersTest extends TempFiles {

    @Test
    void binaryBecomesMonitorRecords() throws Exception {
        // Start 0xC000, exclusive end 0xC003, then three data bytes.
        File bin = write("prog.bin", 0x00, 0xC0, 0x03, 0xC0, 0x01, 0x02, 0x03);
        CmtBuilder tape = new CmtBuilder();
        assertEquals("[C000-C002]", ToneGenerator.encodeFile(tape, bin, -1, -1, -1, null));
        assertEquals(1, tape.segmentCount);
        assertArrayEquals(new int[] { ':', 0xC0, 0x00, 0x40, ':', 3, 1, 2, 3, 0xF7, ':', 0, 0 },
            tape.segmentData[0]);
    }

    /** A T88 file holding the given chunks after its header, then the end chunk. */
    private File t88(int[]... chunks) throws Exception {
        byte[] head = "PC-8801 Tape Image(T88)\0".getBytes(StandardCharsets.US_ASCII);
        int[] file = new int[head.length + 4 + chunks.length * 19];
        int p = 0;
        for (byte b : head) {
            file[p++] = b;
        }
        for (int[] chunk : chunks) {
            System.arraycopy(chunk, 0, file, p, chunk.length);
            p += chunk.length;
        }
        return write("tape.t88", file);
    }

    // Data chunk 0x101: 8 skipped bytes, length 3, two option bytes (0x30 = 600 baud).
    private static final int[] DATA = { 0x01, 0x01, 15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0x30, 0, 0xAA, 0xBB, 0xCC };

    @Test
    void t88DataChunkBecomesSegment() throws Exception {
        CmtBuilder tape = new CmtBuilder();
        BasConverter.convert(tape, t88(DATA), -1, -1);
        assertEquals(1, tape.segmentCount);
        assertArrayEquals(new int[] { 0xAA, 0xBB, 0xCC }, tape.segmentData[0]);
    }

    @Test
    void t88ConversionStopsAtTheGivenEnd() throws Exception {
        CmtBuilder tape = new CmtBuilder();
        // The second data chunk starts at 24 + 19 = 43, the exclusive end given.
        BasConverter.convert(tape, t88(DATA, DATA), -1, 43);
        assertEquals(1, tape.segmentCount);
    }

    @Test
    void parityOpKeepsTheSpeedItIsGiven() {
        CmtBuilder tape = new CmtBuilder();
        tape.addParityOp(0x40, 0x02);
        assertEquals(0x42, tape.speedMode);
    }

    @Test
    void iplListingShowsItsLastAddress() throws Exception {
        CmtBuilder tape = new CmtBuilder();
        IplConverter.convert(tape, "abc");
        // 88 header bytes, the 3 given and a closing zero, loaded from 0xEA68.
        assertEquals("MONITOR:IPL/N<600,N> [EA68-EAC3]", tape.getSegmentName());
    }
}
