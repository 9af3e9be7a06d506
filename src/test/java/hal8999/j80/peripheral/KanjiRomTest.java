package hal8999.j80.peripheral;

import static org.junit.jupiter.api.Assertions.assertEquals;

import emu.pc88.ConfigLoader;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Glyph bytes of the JIS1 and JIS2 ROM files come back through ports 0xE8-0xED. */
class KanjiRomTest {
    @TempDir
    File dir;

    private File rom(String name, int seed) throws Exception {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            for (int i = 0; i < 0x1000; i++) {
                out.write(i * seed);
            }
        }
        return f;
    }

    @Test
    void romBytesComeBackThroughPorts() throws Exception {
        File cfg = new File(dir, "j80.cfg");
        Files.write(cfg.toPath(), ("JIS1\t" + rom("jis1.rom", 3).getPath() + "\nJIS2\t" + rom("jis2.rom", 5).getPath()
            + "\t0x10\n").getBytes(StandardCharsets.US_ASCII));
        ConfigLoader config = new ConfigLoader(cfg, "/none");
        // Without table lookup (most models) a write to 0xEA latches the glyph; with it, reads are direct.
        for (boolean lookup : new boolean[] { false, true }) {
            KanjiRom kanji = new KanjiRom(config, lookup);
            kanji.setCodeLow(0x23);                                 // out 0xE8
            kanji.setCodeHigh(0x01);                                // out 0xE9
            kanji.latchGlyph(true);                                 // out 0xEA
            assertEquals((0x247 * 3) & 0xFF, kanji.getGlyphLow());  // in 0xE8
            assertEquals((0x246 * 3) & 0xFF, kanji.getGlyphHigh()); // in 0xE9
            kanji.setFontLow(0x23);                                 // out 0xEC
            kanji.setFontHigh(0x01);                                // out 0xED
            assertEquals((0x257 * 5) & 0xFF, kanji.getFontMiddle()); // in 0xEC, 16 bytes in
            assertEquals((0x256 * 5) & 0xFF, kanji.getFontTop());    // in 0xED
            kanji.setCodeHigh(0x10);
            kanji.latchGlyph(true);
            assertEquals(0xFF, kanji.getGlyphLow());                // past the end of the file
        }
    }
}
