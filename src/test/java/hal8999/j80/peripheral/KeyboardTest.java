package hal8999.j80.peripheral;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emu.pc88.ConfigLoader;
import java.io.File;
import java.io.IOException;
import hal8999.util.TempFiles;
import org.junit.jupiter.api.Test;

/** Host keys, touch panel clicks and typed files reach the key matrix (ports 0x00-0x0E). */
class KeyboardTest extends TempFiles {

    /** As EmulatorCore builds it for the PC-8001 (slot 0 off) or the mkII (slot 0 on). */
    private Keyboard keyboard(boolean useFirstSlot) throws IOException {
        File key = text("test.key", "65\t2\t1\t0\n66\t20\t0\t0\n67\t255\t0\t0\n");
        return new Keyboard(new ConfigLoader(text("j80.cfg", "-KEY\t" + key.getPath() + "\n"), "/none"),
            useFirstSlot, false);
    }

    /** Reads rows 2 and 8 as the machine does while the queued key plays: modifiers first, then the key. */
    private static void assertQueuedKeyPlays(Keyboard kb, int row8) {
        assertEquals(0xFF, kb.readRow(2));
        assertEquals(row8, kb.readRow(8));
        for (int i = 0; i <= 9000 / 500; i++) {
            kb.tick();
        }
        assertEquals(0xFD, kb.readRow(2));
        assertEquals(row8, kb.readRow(8));
    }

    @Test
    void keyMapPutsHostKeyOnItsRowAndBit() throws IOException {
        Keyboard kb = keyboard(false);
        assertTrue(kb.pressSlot(65));
        assertEquals(0xFD, kb.readRow(2));
        kb.releaseSlot(65);
        assertEquals(0xFF, kb.readRow(2));
        // A row outside the matrix is left unmapped; row 255 names a key slot where there is one.
        assertFalse(kb.pressSlot(66));
        assertFalse(kb.pressSlot(67));
        kb = keyboard(true);
        assertTrue(kb.pressSlot(67));
        kb.tick();
        assertEquals(0x7F, kb.readRow(8));
    }

    /** Kana mode holds the caps key released, also through the clear that loading a key map does. */
    @Test
    void kanaModeKeepsCapsReleasedWhenAKeyMapLoads() throws IOException {
        Keyboard kb = keyboard(false);
        kb.toggleCaps();
        kb.toggleKanaMode();
        assertEquals(0xFF, kb.readRow(8));
        kb.loadMap(0, text("other.key", "65\t2\t1\t0\n"));
        assertEquals(0xFF, kb.readRow(8));
    }

    @Test
    void panelClickPressesItsKeys() throws IOException {
        Keyboard kb = keyboard(false);
        kb.loadMap(1, text("test.pnl", "100\t100\t50\t40\ta\tKey A\n"));
        assertEquals("Key A", kb.lookupMapping(120, 110));
        kb.pressPanel(10, 10);
        assertEquals(0xFF, kb.readRow(2));
        kb.pressPanel(120, 110);
        assertQueuedKeyPlays(kb, 0xFF);
    }

    @Test
    void typerTypesTextFile() throws IOException {
        Keyboard kb = keyboard(false);
        kb.openStream(text("input.txt", "A"));
        assertQueuedKeyPlays(kb, 0xBF);
    }
}
