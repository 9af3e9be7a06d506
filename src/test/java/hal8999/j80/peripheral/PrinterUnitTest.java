package hal8999.j80.peripheral;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import clock.ClockBase;
import clock.YearClock;
import hal8999.j80.sound.SoundChip;
import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Port 0x10 data and port 0x40 strobes reach the paper file and the calendar clock. */
class PrinterUnitTest {
    @TempDir
    File dir;

    /** As EmulatorCore builds it, with the plain printer selected (selectPrinterBank). */
    private static PrinterUnit printer(ClockBase clock) {
        PrinterUnit printer = new PrinterUnit(clock);
        printer.linePrinter = SoundChip.create(0, 44100, null);
        printer.mode = 2;
        printer.handleControl(0);
        return printer;
    }

    /** A rising and falling edge of the 0x40 output bits. */
    private static void strobe(PrinterUnit printer, int bits) {
        printer.handleControl(bits);
        printer.handleControl(0);
    }

    @Test
    void bytesLandInPaperFileAtCrLf() throws Exception {
        PrinterUnit printer = printer(new ClockBase());
        File paper = new File(dir, "paper.txt");
        assertEquals(paper, printer.setPaperFile(paper));
        for (int b : new int[] { 'H', 'I' }) {
            printer.setDataByte(b);
            strobe(printer, 1);
        }
        assertEquals(0, paper.length());
        for (int b : new int[] { '\r', '\n' }) {
            printer.setDataByte(b);
            strobe(printer, 1);
        }
        assertArrayEquals("HI\r\n".getBytes(), Files.readAllBytes(paper.toPath()));
    }

    @Test
    void clockAnswersReadCommandWithCurrentTime() {
        for (boolean withYear : new boolean[] { false, true }) {
            LocalDateTime before = LocalDateTime.now().withSecond(0).withNano(0);
            PrinterUnit printer = printer(withYear ? new YearClock() : new ClockBase());
            // Command 1 (read) on bits 0-2 of 0x10, taken by bit 1 of 0x40; bit 2 then clocks out
            // the BCD bits on bit 4 of port 0x40.
            printer.setDataByte(1);
            strobe(printer, 2);
            long bits = 0;
            for (int i = 0; i < 48; i++) {
                bits |= (long) ((printer.getStatus() >> 4) & 1) << i;
                strobe(printer, 4);
            }
            LocalDateTime after = LocalDateTime.now().withSecond(0).withNano(0);
            LocalDateTime read = LocalDateTime.of(after.getYear(), (int) (bits >> 36 & 15),
                bcd(bits >> 24), bcd(bits >> 16), bcd(bits >> 8));
            assertTrue(read.equals(before) || read.equals(after), read.toString());
            if (withYear) {
                assertEquals(after.getYear() % 100, bcd(bits >> 40));
            }
        }
    }

    private static int bcd(long bits) {
        return (int) ((bits >> 4 & 15) * 10 + (bits & 15));
    }
}
