/*
 * Loads files of several kinds into CassetteDeck and reads back what the player delivers, polling
 * the USART status as a program would, then checks that the recorder writes a file that plays
 * back. play sets mode, command and motor, then for each byte waits for bit 1 of nextPulse before
 * calling readPlayByte.
 */
package hal8999.j80.peripheral;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emu.pc88.ConfigLoader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.jupiter.api.BeforeEach;
import hal8999.util.TempFiles;
import org.junit.jupiter.api.Test;

/** The tape player feeds a loaded tape to the USART ports, the recorder takes them. */
class CassetteDeckTest extends TempFiles {

    private CassetteDeck deck;

    /**
     * Each test gets a fresh deck with an empty config.
     */
    @BeforeEach
    void build() throws IOException {
        // As EmulatorCore builds it.
        deck = new CassetteDeck(new ConfigLoader(text("j80.cfg", ""), "/none"), new TapeDecoder());
    }

    /** The ROM's way: 0x21 mode and command (receive on), 0x30 motor on, then 0x21 ready, 0x20 data. */
    private int[] play(int n) {
        deck.setControlByte(0x4E);
        deck.setControlByte(0x14);
        deck.setPlayControl(0x08);
        int[] got = new int[n];
        for (int i = 0; i < n; i++) {
            // The cap of 100 pulses turns a deck that never gets ready into a failure instead of a
            // hang.
            int wait = 0;
            while ((deck.nextPulse() & 2) == 0) {
                assertTrue(++wait < 100, "USART never ready");
            }
            got[i] = deck.readPlayByte();
        }
        return got;
    }

    @Test
    void basTextPlaysAsTokenizedProgram() throws IOException {
        File bas = text("prog.bas", "10 PRINT \"GOTO\":GOTO 10\r\n20 REM PRINT\r\n");
        assertEquals(bas, deck.loadTape(bas, 1));
        assertArrayEquals(new String[] { "prog.bas" }, deck.getTitles());
        int[] head = { 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 'j', '8', '0', ' ', ' ', ' ' };
        int[] lines = { 0x33, 0x80, 10, 0, 0x91, ' ', '"', 'G', 'O', 'T', 'O', '"', ':', 0x89, ' ', '1', '0', 0,
            0x3F, 0x80, 20, 0, 0x8F, ' ', 'P', 'R', 'I', 'N', 'T', 0 };
        int[] got = play(head.length + lines.length + 11);
        assertArrayEquals(head, Arrays.copyOf(got, 16));
        assertArrayEquals(lines, Arrays.copyOfRange(got, 16, 16 + lines.length));
        assertArrayEquals(new int[11], Arrays.copyOfRange(got, 16 + lines.length, got.length));
    }

    @Test
    void binT88CmtAndScriptPlayTheirBytes() throws IOException {
        File bin = write("prog.bin", 0x00, 0xC0, 0x03, 0xC0, 0x01, 0x02, 0x03);
        deck.loadTape(bin, 1);
        // The leading 00 C0 comes out as C0 00 in the first record; each record's last byte brings
        // its sum to zero modulo 256, as 3+1+2+3+0xF7 = 0x100, and an empty record ends the data.
        assertArrayEquals(new int[] { ':', 0xC0, 0x00, 0x40, ':', 3, 1, 2, 3, 0xF7, ':', 0, 0 }, play(13));

        int[] t88 = new int[24 + 19 + 4];
        byte[] sig = "PC-8801 Tape Image(T88)".getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < sig.length; i++) {
            t88[i] = sig[i];
        }
        int[] chunk = { 0x01, 0x01, 15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0x30, 0, 0xAA, 0xBB, 0xCC };
        // The chunk starts after a 24-byte signature field, and only its last three bytes are
        // played.
        System.arraycopy(chunk, 0, t88, 24, chunk.length);
        deck.loadTape(write("tape.t88", t88), 1);
        assertArrayEquals(new int[] { 0xAA, 0xBB, 0xCC }, play(3));

        deck.loadTape(write("raw.cmt", 0x11, 0x22, 0x33, 0x44), 1);
        assertArrayEquals(new int[] { 0x11, 0x22, 0x33, 0x44 }, play(4));

        // A script plays its listed files back to back, the raw one before the binary.
        deck.loadTape(text("t.cas", "*TITLE\tfirst\nraw.cmt\n*TITLE\tsecond\nprog.bin\n"), 1);
        assertArrayEquals(new int[] { 0x11, 0x22, 0x33, 0x44, ':', 0xC0 }, play(6));
    }

    @Test
    void searchFindsTitles() throws IOException {
        write("raw.cmt", 0x11, 0x22, 0x33, 0x44);
        write("prog.bin", 0x00, 0xC0, 0x01, 0xC0, 0x05);
        deck.loadTape(text("t.cas", "*TITLE\tfirst\nraw.cmt\n*TITLE\tsecond\nprog.bin\n"), 1);
        assertArrayEquals(new String[] { "first", "second" }, deck.getTitles());
        // Title 2 starts at the binary; seekTitle(-1) then replays from that same title's start.
        deck.seekTitle(2);
        assertArrayEquals(new int[] { ':', 0xC0, 0x00, 0x40 }, play(4));
        deck.seekTitle(-1);
        assertArrayEquals(new int[] { ':', 0xC0 }, play(2));
        // A title past the last one goes on from the start of the tape.
        deck.seekTitle(3);
        assertArrayEquals(new int[] { 0x11, 0x22, 0x33, 0x44, ':' }, play(5));
    }

    @Test
    void recorderAppendsToCmtThatLoadsBack() throws IOException {
        // With a tape playing and no record file, a write to 0x20 is dropped.
        deck.loadTape(write("raw.cmt", 0x55), 1);
        play(1);
        deck.writeRecordByte(0x99);
        deck.loadTape(null, 0);

        File rec = new File(dir, "rec.cmt");
        assertEquals(rec, deck.setRecordFile(rec));
        // Each session turns the motor on, pulses once, writes and turns it off; the file ends up
        // with both sessions in order and nothing from the dropped write.
        for (int[] session : new int[][] { { 0x11, 0x22 }, { 0x33 } }) {
            deck.setPlayControl(0x08);
            deck.nextPulse();
            for (int b : session) {
                deck.writeRecordByte(b);
            }
            deck.setPlayControl(0x00);
        }
        assertArrayEquals(new byte[] { 0x11, 0x22, 0x33 }, Files.readAllBytes(rec.toPath()));
        // The recorded file loads as a raw tape and plays its bytes unchanged.
        deck.loadTape(rec, 1);
        assertArrayEquals(new int[] { 0x11, 0x22, 0x33 }, play(3));
    }
}
