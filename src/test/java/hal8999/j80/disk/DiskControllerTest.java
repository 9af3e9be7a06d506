/*
 * Drives DiskController only through its ports, as a program would: command bytes go to port FB
 * while port FA's status bits tell whether the controller wants or offers a byte, results come
 * back from FB, and a read of F8 ends a data transfer. setUp writes one file holding two small
 * images and mounts the first in drive 0 before each test. The Line subclass keeps the last
 * interrupt level set, so tests can check when the controller raises and clears it.
 */
package hal8999.j80.disk;

import static org.junit.jupiter.api.Assertions.*;

import emu.pc88.ConfigLoader;
import hal8999.j80.core.cpu.BasLoader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiskControllerTest {
    static final class Line extends BasLoader {
        boolean up;

        @Override
        public void setLine(boolean raised) {
            up = raised;
        }
    }

    @TempDir
    File dir;
    File file;
    Line line = new Line();
    DiskController fdc;

    /** An image of four tracks (cylinders 0-1, both heads), four 256-byte sectors each filled with track * 16 + R. */
    static byte[] image(String name, boolean protect) {
        // 0x2B0 header bytes plus 16 sectors of 272 bytes (16-byte ID and 256 data), 5040 in all,
        // which put32 stores little-endian at 0x1C as B0 13 00 00.
        int len = 0x2B0 + 4 * 4 * 272;
        byte[] b = new byte[len];
        System.arraycopy(name.getBytes(), 0, b, 0, name.length());
        b[0x1A] = (byte) (protect ? 0x10 : 0);
        put32(b, 0x1C, len);
        for (int t = 0; t < 4; t++) {
            put32(b, 0x20 + t * 4, 0x2B0 + t * 4 * 272);
            for (int r = 1; r <= 4; r++) {
                // Track 3, R=4 starts at 0x2B0 + (3*4+3)*272 and every data byte holds 3*16+4 =
                // 52, the value a later read checks; the ID bytes make tracks 0-3 C0H0, C0H1,
                // C1H0, C1H1.
                int p = 0x2B0 + (t * 4 + r - 1) * 272;
                b[p] = (byte) (t / 2);
                b[p + 1] = (byte) (t % 2);
                b[p + 2] = (byte) r;
                b[p + 3] = 1;
                b[p + 4] = 4;
                b[p + 15] = 1;
                Arrays.fill(b, p + 16, p + 272, (byte) (t * 16 + r));
            }
        }
        return b;
    }

    static void put32(byte[] b, int p, int v) {
        for (int i = 0; i < 4; i++) {
            b[p + i] = (byte) (v >> i * 8);
        }
    }

    @BeforeEach
    void setUp() throws IOException {
        File cfg = new File(dir, "j80.cfg");
        Files.writeString(cfg.toPath(), "DRIVE\t2\n");
        file = new File(dir, "two.d88");
        byte[] one = image("ONE", false), two = image("TWO", true);
        byte[] all = Arrays.copyOf(one, one.length + two.length);
        System.arraycopy(two, 0, all, one.length, two.length);
        Files.write(file.toPath(), all);
        fdc = new DiskController(new ConfigLoader(cfg, "/none"), line);
        fdc.reset();
        assertEquals(file, fdc.setImage(0, file, 0));
    }

    /**
     * Before each byte the two top status bits must read ready with data flowing into the
     * controller, so a byte sent in the wrong phase fails the test.
     */
    int[] command(int... bytes) {
        for (int b : bytes) {
            assertEquals(0x80, fdc.readPortFA() & 0xC0);
            fdc.writePortFB(b);
        }
        return result();
    }

    /**
     * Collects bytes while the top nibble reads 0xD0; it returns an empty array when the
     * controller is still in execution or has nothing to report.
     */
    int[] result() {
        int[] r = new int[0];
        while ((fdc.readPortFA() & 0xF0) == 0xD0) {
            r = Arrays.copyOf(r, r.length + 1);
            r[r.length - 1] = fdc.readPortFB();
        }
        return r;
    }

    /** Sends READ DATA or WRITE DATA (N=1), moves bytes while the main status asks, then the terminal count. */
    int[] transfer(int cmd, int unit, int c, int h, int r, int eot, byte[] buf) {
        for (int b : new int[] { cmd, unit, c, h, r, 1, eot, 0x1B, 0xFF }) {
            fdc.writePortFB(b);
        }
        int n = 0;
        // Bits 0xA0 mark a byte waiting during execution and bit 0x40 picks the direction, into
        // buf for a read or out of buf for a write; the interrupt line must be up for each byte.
        for (int st; n < buf.length && ((st = fdc.readPortFA()) & 0xA0) == 0xA0; n++) {
            assertTrue(line.up);
            if ((st & 0x40) != 0) {
                buf[n] = (byte) fdc.readPortFB();
            } else {
                fdc.writePortFB(buf[n]);
            }
        }
        // A transfer that starts must move the whole buffer before the F8 read; one refused at
        // once moves nothing and skips that read.
        if (n > 0) {
            assertEquals(buf.length, n);
            fdc.readPortF8();
        }
        assertTrue(line.up);
        return result();
    }

    @Test
    void readsSectorAndReportsMissingOnes() {
        assertArrayEquals(new int[0], command(0x0F, 0, 1));
        assertArrayEquals(new int[] { 0x20, 1 }, command(0x08));
        byte[] buf = new byte[256];
        // Reading up to EOT=3 leaves the result at the next cylinder, C=2 and R=1; the data are
        // track 2 (C1H0) filled with 2*16+3.
        assertArrayEquals(new int[] { 0, 0, 0, 2, 0, 1, 1 }, transfer(0x46, 0, 1, 0, 3, 3, buf));
        byte[] want = new byte[256];
        Arrays.fill(want, (byte) (2 * 16 + 3));
        assertArrayEquals(want, buf);
        assertFalse(line.up);
        // a missing sector, a missing track, an empty drive
        assertArrayEquals(new int[] { 0x40, 0x04, 0, 1, 0, 9, 1 }, transfer(0x46, 0, 1, 0, 9, 9, buf));
        // Drive 1 has no image, so no byte moves and the result comes at once.
        assertArrayEquals(new int[] { 0x49, 0, 0, 0, 0, 1, 1 }, transfer(0x46, 1, 0, 0, 1, 1, buf));
        // no terminal count after the last sector: end of cylinder
        for (int b : new int[] { 0x46, 0, 1, 0, 4, 1, 4, 0x1B, 0xFF }) {
            fdc.writePortFB(b);
        }
        for (int i = 0; i < 256; i++) {
            fdc.readPortFB();
        }
        assertArrayEquals(new int[] { 0x40, 0x80, 0, 2, 0, 1, 1 }, result());
        command(0x0F, 0, 20);
        command(0x08);
        // Cylinder 20 lies past the four tracks and reports 0x01 in the second result byte.
        assertArrayEquals(new int[] { 0x40, 0x01, 0, 20, 0, 1, 1 }, transfer(0x46, 0, 20, 0, 1, 1, buf));
    }

    @Test
    void seekAndRecalibrateRaiseSenseInterruptStatus() {
        assertArrayEquals(new int[] { 0x80 }, command(0x08));
        // A recalibrate raises the line at once and sets status bit 0; the next sense reports
        // cylinder 0 and clears the line.
        command(0x07, 0);
        assertTrue(line.up);
        assertEquals(0x01, fdc.readPortFA() & 0x0F);
        assertArrayEquals(new int[] { 0x20, 0 }, command(0x08));
        assertFalse(line.up);
        assertArrayEquals(new int[] { 0x80 }, command(0x1F));
        assertTrue(fdc.isReady());
        command(0x0F, 0, 2);
        assertFalse(line.up);
        assertArrayEquals(new int[] { 0x80 }, command(0x08));
        // The seek to cylinder 2 finishes only after more status reads; forty are enough here.
        for (int i = 0; i < 40; i++) {
            fdc.readPortFA();
        }
        assertTrue(line.up);
        assertArrayEquals(new int[] { 0x20, 2 }, command(0x08));
    }

    @Test
    void writeIsSavedAtPauseUnlessProtected() throws IOException {
        byte[] buf = new byte[256];
        Arrays.fill(buf, (byte) 0xA5);
        // The written sector reaches the file only at pause; 0x2B0+16+255 is the last data byte of
        // the first image's first sector.
        assertArrayEquals(new int[] { 0, 0, 0, 1, 0, 1, 1 }, transfer(0x45, 0, 0, 0, 1, 1, buf));
        fdc.pause();
        assertEquals((byte) 0xA5, Files.readAllBytes(file.toPath())[0x2B0 + 16 + 255]);
        assertEquals(file, fdc.setImage(0, file, 1));
        // The second image carries the protect flag, so nothing moves and the result reports 0x02.
        assertArrayEquals(new int[] { 0x40, 0x02, 0, 0, 0, 1, 1 }, transfer(0x45, 0, 0, 0, 1, 1, buf));
    }

    @Test
    void formatGrowsTrackAndKeepsTheOthers() throws IOException {
        // No result yet: the controller stays in execution for four ID bytes (C, H, R, N) per
        // sector, eight sectors here.
        assertArrayEquals(new int[0], command(0x4D, 0, 1, 8, 0x1B, 0xE5));
        for (int r = 1; r <= 8; r++) {
            for (int b : new int[] { 0, 0, r, 1 }) {
                assertEquals(0xB0, fdc.readPortFA() & 0xF0);
                fdc.writePortFB(b);
            }
        }
        assertEquals(0, result()[0]);
        // Ejecting and remounting reads the image back from the file, so the 0xE5 fill below comes
        // from what was saved.
        fdc.setImage(0, null, 0);
        assertEquals(file, fdc.setImage(0, file, 0));
        byte[] buf = new byte[256];
        assertEquals(0, transfer(0x46, 0, 0, 0, 8, 8, buf)[0]);
        assertEquals((byte) 0xE5, buf[0]);
        command(0x0F, 0, 1);
        command(0x08);
        // Unit byte 4 with H=1 reaches track 3, which keeps its old fill, and both images are
        // still listed.
        assertArrayEquals(new int[] { 4, 0, 0, 2, 1, 1, 1 }, transfer(0x46, 4, 1, 1, 4, 4, buf));
        assertEquals((byte) (3 * 16 + 4), buf[0]);
        assertEquals(2, fdc.getInfo(0).length);
    }

    @Test
    void imagesMountChooseAndEject() {
        assertArrayEquals(new String[] { "ONE", "TWO" }, fdc.getInfo(0));
        assertEquals(file, fdc.setImage(1, file, -1));
        assertEquals(1, fdc.getStatus(1));
        assertEquals("two.d88 : TWO", fdc.getDriveName(1, true));
        // A file that does not exist returns the folder it would be in.
        assertEquals(file.getParentFile(), fdc.setImage(1, new File(dir, "none.d88"), 0));
        // Ejecting returns null and empties status, info and name; drive 2 is past the two
        // configured drives and gets null.
        assertNull(fdc.setImage(0, null, 0));
        assertEquals(-1, fdc.getStatus(0));
        assertEquals(0, fdc.getInfo(0).length);
        assertEquals("", fdc.getDriveName(0, true));
        assertNull(fdc.getDriveName(2, true));
    }
}
