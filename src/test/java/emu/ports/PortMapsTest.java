package emu.ports;

import static hal8999.util.TempFiles.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emu.pc88.ConfigLoader;
import emu.pc88.EmulatorCore;
import hal8999.j80.peripheral.Keyboard;
import hal8999.j80.peripheral.TapeDecoder;
import hal8999.video.Crtc;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Each model's port map, as EmulatorCore builds it, reaches the devices of that model. */
class PortMapsTest {
    @TempDir
    Path dir;


    /** Port map class; then config lines, a space for a tab. The ROM files need not exist. */
    @ParameterizedTest
    @ValueSource(strings = { "PortMapA", "PortMapperPrimary;ENHANCE 1", "PortMapperExtended;R4II x",
        "IoRegisterMapA;R_SR x", "PortMapB;R_88 x", "IoRegisterMapB;R4E1 x", "PortMapPrimary;R4E1 x;ENHANCE 2",
        "PortMapSecondary;R4E1 x;ENHANCE 3" })
    void portsReachTheDevicesOfTheModel(String spec) throws Exception {
        String[] p = spec.split(";");
        String lines = "SOUND\t0\nOPTION\t-bus=5\n" + String.join("\n", p).substring(p[0].length()).replace(' ', '\t');
        Path cfg = Files.write(dir.resolve("j80.cfg"), (lines + "\n").getBytes(StandardCharsets.US_ASCII));
        EmulatorCore core = new EmulatorCore(new ConfigLoader(cfg.toFile(), "/none"));
        PortHandlerBase io = get(core, "portHandler");
        assertEquals(p[0], io.getClass().getSimpleName());

        // CRT controller: 0x51 command (load cursor), 0x50 its parameters
        Crtc crtc = get(core, "crtc");
        io.out(0x51, 0x80);
        io.out(0x50, 12);
        io.out(0x50, 5);
        assertEquals(12, (int) get(crtc, "cursorCol"));
        assertEquals(5, (int) get(crtc, "cursorRow"));

        // bus board 5: two PSGs at 0xA0-0xA3, an FM chip at 0xA8-0xAA
        io.out(0xA0, 7);
        io.out(0xA1, 0x38);
        assertEquals(0x38, io.in(0xA1));
        io.out(0xA8, 0);
        io.out(0xA9, 0x55);
        assertEquals(0x55, io.in(0xA9));
        assertEquals(0x00, io.in(0xA8));
        assertEquals(0x80, io.in(0xAA));
        io.out(0xAA, 0x00);
        assertEquals(0x00, io.in(0xAA));

        // keyboard rows; this model's map leaves 0x0B out
        Keyboard keyboard = get(core, "keyboard");
        int rows = p[0].equals("PortMapperExtended") ? 11 : 12;
        for (int row = 0; row < rows; row++) {
            keyboard.resetState(true);
            int up = io.in(row);
            keyboard.handleCode(row << 8 | 0x01);
            assertEquals(up & 0xFE, io.in(row), "row " + row);
        }

        // 0xE4 sets the priority width, bit 0 of 0xE6 masks level 2
        TapeDecoder irq = get(core, "interrupts");
        irq.setBit(2);
        io.out(0xE4, 2);
        assertFalse((boolean) get(irq, "hasBits"));
        io.out(0xE4, 3);
        assertTrue((boolean) get(irq, "hasBits"));
        io.out(0xE6, 0x01);
        assertTrue((boolean) get(irq, "hasBits"));
        io.out(0xE6, 0x00);
        assertFalse((boolean) get(irq, "hasBits"));

        for (int port : new int[] { 0x11, 0x80, 0xC0, 0xF0 }) {
            assertEquals(0xFF, io.in(port), "port " + port);
        }
    }
}
