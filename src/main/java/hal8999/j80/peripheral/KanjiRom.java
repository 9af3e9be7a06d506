/*
 * Holds two ROM images in one table of 65536 ints: the image read first fills the low 16 bits of
 * each entry and the second fills the high 16 bits. Each entry takes two bytes from its file, with
 * the first byte placed higher. The kanji code and font code are written a byte at a time. Glyph
 * bytes come from the low half, either read straight from the table or from a word latched
 * earlier, and font bytes come from the high half.
 */
package hal8999.j80.peripheral;

import emu.pc88.ConfigLoader;
import hal8999.util.Utils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;

public final class KanjiRom {

    private int kanjiCode;
    private int fontCode;

    private int glyphWord;
    private int[] glyphTable = new int[0x10000];
    private boolean useTable;

    public KanjiRom(ConfigLoader config, boolean doTableLookup) {
        loadRom(1, config.romNames[6], config.romOffsets[6]);
        loadRom(2, config.romNames[7], config.romOffsets[7]);
        useTable = doTableLookup;
        reset();
    }

    /**
     * Skips jim bytes of the file, then reads two bytes per entry into the half chosen by jis.
     * Because read() returns -1 at the end of the file and "& 255" turns that into 255, a short
     * file yields 0xFF bytes. A null path reads nothing, so that whole half is filled by the loop
     * in finally.
     */
    private void loadRom(int jis, String path, long jim) {
        int i = 0;
        BufferedInputStream jiro = null;
        try {
            if (path != null) {
                jiro = new BufferedInputStream(new FileInputStream(path));
                for (long jigo = 0; jigo < jim; jigo++) {
                    jiro.read();
                }
                if (jis == 1) {
                    for (; i < 65536; i++) {
                        glyphTable[i] = (glyphTable[i] & 0xFFFF0000) | ((jiro.read() & 255) << 8) | (jiro.read() & 255);
                    }
                } else {
                    for (; i < 65536; i++) {
                        glyphTable[i] = (glyphTable[i] & 0x0000FFFF) | ((jiro.read() & 255) << 24) | ((jiro.read() & 255) << 16);
                    }
                }
            }
        } catch (IOException e) {
            Utils.printWarningException("KanjiROM[JIS" + jis + "]", e);
        } finally {
            if (jiro != null) {
                try {
                    jiro.close();
                } catch (IOException e) {
                    Utils.abortWithError("KanjiROM[JIS" + jis + "]",e);
                }
            }
            // entries not read from the ROM file are filled with all ones
            int fill = (jis == 1 ? 65535 : -65536);
            for (; i < 65536; i++) {
                glyphTable[i] |= fill;
            }
        }
    }

    public final void reset() {
        kanjiCode = fontCode = 0;
        // With no glyph latched, both glyph bytes read 0xFF.
        glyphWord = 0xFFFF;
    }

    public final void setCodeLow(int data) {
        // For example, setCodeHigh(0x30) followed by setCodeLow(0x21) selects entry 0x3021.
        kanjiCode = (kanjiCode & 0xFF00) | data;
    }

    public final void setCodeHigh(int data) {
        kanjiCode = (kanjiCode & 255) | (data << 8);
    }

    /**
     * Copies the low half of the selected entry so later reads ignore code changes; nothing
     * happens when doLookup is false.
     */
    public final void latchGlyph(boolean doLookup) {
        if (doLookup) {
            glyphWord = (glyphTable[kanjiCode] & 0xFFFF);
        }
    }

    public final void setFontLow(int data) {
        fontCode = (fontCode & 0xFF00) | data;
    }

    public final void setFontHigh(int data) {
        fontCode = (fontCode & 255) | (data << 8);
    }

    /**
     * With table lookup on, the current code is read live and the latched word is ignored.
     */
    public final int getGlyphLow() {
        if (useTable) {
            return (glyphTable[kanjiCode] & 255);
        }
        return (glyphWord & 255);
    }

    public final int getGlyphHigh() {
        if (useTable) {
            return ((glyphTable[kanjiCode] >>> 8) & 255);
        }
        // glyphWord never holds more than 16 bits, so no mask is needed after the shift.
        return (glyphWord >>> 8);
    }

    /**
     * Font bytes come from the high 16 bits, the image loaded second.
     */
    public final int getFontMiddle() {
        return ((glyphTable[fontCode] >>> 16) & 255);
    }

    public final int getFontTop() {
        return (glyphTable[fontCode] >>> 24);
    }
}
