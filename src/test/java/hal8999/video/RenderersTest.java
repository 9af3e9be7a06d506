package hal8999.video;

import static org.junit.jupiter.api.Assertions.assertEquals;

import emu.pc88.ConfigLoader;
import emu.pc88.EmulatorCore;
import emu.pc88.ScreenPanel;
import hal8999.j80.peripheral.TapeDecoder;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import javax.swing.JPanel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Jobs: text display per model, .rgb and .512 palettes, PCG, screenshot. Each renderer is built
 * as EmulatorCore builds it, set up through its CRTC and DMA calls and run by advanceDot.
 */
class RenderersTest {
    private static final int BLACK = 0xff000000, WHITE = 0xffffffff;
    private static final int TEXT = 0xf300;

    @TempDir
    File dir;

    /** The font lights the leftmost dot of every row of 'A' and nothing else. */
    private ConfigLoader config(String... lines) throws Exception {
        byte[] font = new byte[0x800];
        for (int i = 0; i < 8; i++) {
            font['A' * 8 + i] = (byte) 0x80;
        }
        File fon = new File(dir, "font.rom");
        Files.write(fon.toPath(), font);
        // Palettes come from files in dir only, so the test does not see ./display.
        StringBuilder cfg = new StringBuilder("FONT\t" + fon + "\n-CRT:1\t" + new File(dir, "none.rgb")
            + "\n-CRT:2\t" + new File(dir, "none.512") + "\n");
        for (String line : lines) {
            cfg.append(line).append('\n');
        }
        File file = new File(dir, "test.cfg");
        Files.writeString(file.toPath(), cfg);
        return new ConfigLoader(file, "/none");
    }

    private File file(String name, String text) throws Exception {
        File f = new File(dir, name);
        Files.writeString(f.toPath(), text);
        return f;
    }

    /** Model -1 is model 0 with ENHANCE 1. */
    private static Crtc build(int model, ConfigLoader c, int[] vram) {
        switch (model) {
            case -1: return new Crtc2(c, vram);
            case 0: return new Crtc(c, vram);
            case 1: return new TileRenderer(c, new TapeDecoder(), vram, new int[16384]);
            case 2: return new TileLayerRenderer(c, mode(c, 2, 0xFFC3C), new TapeDecoder(), vram, new int[16384]);
            case 3:
                c.isPc8801 = true;
                return new VideoRenderer(c, mode(c, 3, 0xC0380), new TapeDecoder(), vram, new int[16384]);
            default: return new ColorLayer(c, mode(c, model, 0x100), new TapeDecoder(), vram, new int[16384]);
        }
    }

    private static int mode(ConfigLoader c, int model, int bits) {
        return c.mode = EmulatorCore.dipSwitchesFor(model).select(c.mode & 0xFFFFF | bits);
    }

    /**
     * The window cannot open without a display, so the panel is made without running its
     * constructor: only its frame store is used, and paints are skipped while it is not showing.
     */
    private static ScreenPanel panel() throws Exception {
        Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        f.setAccessible(true);
        Object unsafe = f.get(null);
        ScreenPanel p = (ScreenPanel) unsafe.getClass().getMethod("allocateInstance", Class.class)
            .invoke(unsafe, ScreenPanel.class);
        Field pane = ScreenPanel.class.getDeclaredField("contentPane");
        pane.setAccessible(true);
        pane.set(p, new JPanel());
        return p;
    }

    /**
     * CRTC reset with 80x25 rows of 8-line cells and no attributes, DMA channel 2 over the 2000
     * bytes at dma, display on; then three frames.
     */
    private static int[] show(Crtc crtc, int dma, int... cursor) {
        crtc.writeCommand(0x00);
        for (int p : new int[] { 0xce, 0x98, 0x07, 0x58, 0x20 }) {
            crtc.writeData(p);
        }
        if (cursor.length > 0) {
            crtc.writeCommand(0x81);
            crtc.writeData(cursor[0]);
            crtc.writeData(cursor[1]);
        }
        crtc.writeNameTableByte(dma & 0xff);
        crtc.writeNameTableByte(dma >>> 8);
        crtc.writeLoadByte(1999 & 0xff);
        crtc.writeLoadByte(1999 >>> 8);
        crtc.writeFlags(0x84);
        crtc.writeCommand(0x20);
        for (int dots = 0; dots < 3 * 60000; dots += 50) {
            crtc.advanceDot(50);
        }
        return crtc.bankBuffers[0];
    }

    /** 'A' at row r, column col: 8 dots wide, 16 lines high (rows doubled). */
    private static void assertGlyph(int[] px, int r, int col, int fore, int back) {
        int at = r * 16 * 640 + col * 8;
        assertEquals(fore, px[at], "left dot, top line");
        assertEquals(fore, px[at + 15 * 640], "left dot, bottom line");
        assertEquals(back, px[at + 1], "next dot");
        assertEquals(back, px[at + 8], "next cell");
    }

    @ParameterizedTest
    @ValueSource(ints = { -1, 0, 1, 2, 3, 5 })
    void textInVramIsDrawnWithTheFontGlyphs(int model) throws Exception {
        int[] vram = new int[65536];
        Crtc crtc = build(model, config(), vram);
        crtc.attachScreen(panel(), true);
        vram[TEXT + 2 * 80 + 5] = 'A';
        // A program defines a PCG row before the screen starts.
        crtc.setWriteByte(0xff);
        crtc.setAddressLow(0);
        crtc.writeControl(0x10);
        int[] px = show(crtc, TEXT);
        assertGlyph(px, 2, 5, WHITE, BLACK);
        assertEquals(BLACK, px[0]);
    }

    @Test
    void rgbPaletteFileSetsTheColours() throws Exception {
        // green red blue per line for entries 0-7; entry 7 is the text colour, 0 the background.
        StringBuilder rgb = new StringBuilder("0x00\t0x00\t0x40\n");
        for (int i = 1; i < 7; i++) {
            rgb.append("0\t0\t0\n");
        }
        rgb.append("0x11\t0x22\t0x33\n");
        File f = file("my.rgb", rgb.toString());
        int[] vram = new int[65536];
        Crtc crtc = build(3, config("-CRT:1\t" + f), vram);
        crtc.attachScreen(panel(), true);
        vram[TEXT] = 'A';
        assertGlyph(show(crtc, TEXT), 0, 0, 0xff221133, 0xff000040);
    }

    @Test
    void colorLayerTakesAnAnalogPalette() throws Exception {
        StringBuilder levels = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            levels.append("0\t0\t0\n");
        }
        levels.append("0x10\t0x20\t0x30\n");
        File f = file("my.512", levels.toString());
        int[] vram = new int[65536];
        Crtc crtc = build(5, config("-CRT:2\t" + f), vram);
        crtc.attachScreen(panel(), true);
        vram[TEXT] = 'A';
        assertGlyph(show(crtc, TEXT), 0, 0, 0xff201030, BLACK);
    }

    @Test
    void colorLayerReadsTextFromItsPageAfterAReset() throws Exception {
        // With these switches the text page is 0xf000, so DMA address 0x0300 reads 0xf300.
        int[] vram = new int[65536];
        Crtc crtc = build(5, config(), vram);
        crtc.reset(false);
        crtc.attachScreen(panel(), true);
        vram[TEXT] = 'A';
        assertGlyph(show(crtc, 0x0300), 0, 0, WHITE, BLACK);
    }

    @Test
    void pcgPatternWrittenBeforeTheFirstFrameIsDrawn() throws Exception {
        int[] vram = new int[65536];
        Crtc crtc = build(0, config("OPTION\t-pcg"), vram);
        crtc.attachScreen(panel(), true);
        // Code 0x80 shows PCG pattern 0; rows 0-7 all dots on.
        for (int y = 0; y < 8; y++) {
            crtc.setWriteByte(0xff);
            crtc.setAddressLow(y);
            crtc.writeControl(0x10);
        }
        vram[TEXT + 1] = 0x80;
        int[] px = show(crtc, TEXT);
        assertEquals(WHITE, px[8]);
        assertEquals(WHITE, px[15 + 15 * 640]);
        assertEquals(BLACK, px[16]);
    }

    @Test
    void cursorShowsOnModel2() throws Exception {
        int[] vram = new int[65536];
        Crtc crtc = build(2, config(), vram);
        crtc.attachScreen(panel(), true);
        int[] px = show(crtc, TEXT, 3, 1);
        // The blank cell under the cursor is drawn reversed.
        assertEquals(WHITE, px[16 * 640 + 3 * 8 + 4]);
        assertEquals(BLACK, px[16 * 640 + 4 * 8 + 4]);
    }

    @Test
    void screenshotWrites640x400Png() throws Exception {
        int[] vram = new int[65536];
        Crtc crtc = build(0, config(), vram);
        crtc.attachScreen(panel(), true);
        vram[TEXT] = 'A';
        show(crtc, TEXT);
        crtc.saveScreenshot(dir);
        BufferedImage png = ImageIO.read(new File(dir, "00.png"));
        assertEquals(640, png.getWidth());
        assertEquals(400, png.getHeight());
        assertEquals(WHITE, png.getRGB(0, 15));
        assertEquals(BLACK, png.getRGB(1, 0));
    }
}
