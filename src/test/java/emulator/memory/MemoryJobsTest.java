/*
 * Builds an EmulatorCore from a config file written into the temporary directory, takes its memory
 * and port handler out by field name, and checks reads after writes to memory and I/O ports. Every
 * test must call build or buildModel5 first, because the three fields are set only there and are
 * replaced on each call. ROM images come from rom, whose bytes count up from a chosen value, so a
 * read shows which file and offset it came from. Saving and loading are checked by file length and
 * by the bytes read back.
 */
package emulator.memory;

import static hal8999.util.TempFiles.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import emu.io.RamBank;
import emu.pc88.ConfigLoader;
import emu.pc88.EmulatorCore;
import hal8999.j80.core.cpu.DeviceScheduler;
import hal8999.j80.core.device.PortDevice;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Memory of each model as EmulatorCore builds it, switched through its port map. */
class MemoryJobsTest {
    @TempDir
    Path dir;
    private EmulatorCore core;
    private BankedMemory mem;
    private PortDevice io;

    private ConfigLoader config(String... lines) throws IOException {
        Path cfg = dir.resolve("j80.cfg");
        // Each config starts with SOUND 0 and ends with a newline, and it overwrites the file from
        // any earlier call.
        Files.write(cfg, ("SOUND\t0\n" + String.join("\n", lines) + "\n").getBytes(StandardCharsets.US_ASCII));
        return new ConfigLoader(cfg.toFile(), "/none");
    }

    private void build(String... lines) throws Exception {
        core = new EmulatorCore(config(lines));
        mem = get(core, "memory");
        io = get(core, "portHandler");
    }

    /** Model 5: N-BASIC ROM starts 0x80, N88 ROM starts 0x88. */
    private void buildModel5(String... extra) throws Exception {
        Path r80 = rom("r80", 1, 0x80);
        // The string is joined and then split on newlines, so each extra entry becomes its own
        // config line. With no extras, split drops the trailing empty piece. Each ROM is one byte
        // long, so only address 0 tells the N-BASIC ROM (0x80) from the N88 ROM (0x88).
        build(("R_80\t" + r80 + "\nR_88\t" + rom("r88", 1, 0x88) + "\nR4E1\t" + r80 + "\n" + String.join("\n", extra)).split("\n"));
    }

    private Path rom(String name, int length, int first) throws IOException {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            // The cast keeps the low 8 bits, so first 1 with length 0x20 gives bytes 0x01 to 0x20.
            b[i] = (byte) (first + i);
        }
        return Files.write(dir.resolve(name), b);
    }


    @Test
    void romsLoadFromTheirOffsetAndPadShortOrMissingFilesWithFF() throws Exception {
        build("R_80\t" + rom("r80", 0x20, 1) + "\t0x10", "USR0\t" + dir.resolve("absent.rom"));
        // Offset 0x10 skips sixteen file bytes. Address 0 reads file byte 0x10, which is 0x11, and
        // 0x0F reads the last byte, 0x20. Past the file's end the image reads 0xFF, and so does
        // the absent USR0 file at 0x6000.
        assertEquals(0x11, mem.readByte(0x0000));
        assertEquals(0x20, mem.readByte(0x000F));
        assertEquals(0xFF, mem.readByte(0x0010));
        assertEquals(0xFF, mem.readByte(0x6000));

        RamBank disk = new RamBank(config("DISK\t" + rom("disk", 4, 0x30)));
        // The disk bytes run 0x30-0x33, so offset 4 is already padding, and an absent disk file
        // leaves ram null.
        assertEquals(0x33, disk.readByte(0x0003));
        assertEquals(0xFF, disk.readByte(0x0004));
        assertNull(new RamBank(config("DISK\t" + dir.resolve("absent.rom"))).ram);
    }

    @Test
    void port31ChoosesEitherBasicRomOrRam() throws Exception {
        buildModel5();
        mem.writeByte(0x0000, 0x5A);
        // The write lands in the RAM under the ROM, since it reads back only after 0x31 gets 0x02.
        assertEquals(0x88, mem.readByte(0x0000));
        io.out(0x31, 0x04);
        assertEquals(0x80, mem.readByte(0x0000));
        io.out(0x31, 0x02);
        assertEquals(0x5A, mem.readByte(0x0000));
    }

    @Test
    void portsE2AndE3MapAnExtendedRamBankBelow8000() throws Exception {
        buildModel5("EXTRAM\t0x1");
        io.out(0x31, 0x02);
        int main = mem.readByte(0x0100);
        io.out(0xE3, 1);
        io.out(0xE2, 0x11);
        mem.writeByte(0x0100, 0x77);
        // 0xE2 reads back as the complement of what was written (0x11 gives 0xEE), while 0xE3
        // returns the bank number as written.
        assertEquals(0xEE, io.in(0xE2));
        assertEquals(1, io.in(0xE3));
        io.out(0xE3, 2);
        assertEquals(0x00, mem.readByte(0x0100));
        io.out(0xE3, 1);
        assertEquals(0x77, mem.readByte(0x0100));
        io.out(0xE2, 0x00);
        assertEquals(main, mem.readByte(0x0100));
    }

    /** 0x8FFFF clears the separate text RAM (DIP bits 18-19 = 10). */
    @ParameterizedTest
    @ValueSource(strings = { "0xFFFFF", "0x8FFFF" })
    void textWindowShowsTheSegmentAt8000(String mode) throws Exception {
        buildModel5("MODE\t" + mode);
        mem.writeByte(0x1234, 0x21);
        mem.writeByte(0xF010, 0x42);
        io.out(0x70, 0x12);
        // The window shows the segment whose base is the value of 0x70 times 0x100, so 0x12 maps
        // 0x8034 onto 0x1234.
        assertEquals(0x21, mem.readByte(0x8034));
        io.out(0x70, 0xEF);
        // Writing 0x78 steps 0x70 on by one, from 0xEF to 0xF0, which moves the window to 0xF000.
        io.out(0x78, 0);
        assertEquals(0xF0, io.in(0x70));
        assertEquals(0x42, mem.readByte(0x8010));
        mem.writeByte(0x8011, 0x43);
        assertEquals(0x43, mem.readByte(0xF011));
    }

    @Test
    void ports5CTo5FSelectTheGvramPlane() throws Exception {
        buildModel5();
        int ram = mem.readByte(0xC000);
        io.out(0x5D, 0);
        mem.writeByte(0xC000, 0xAA);
        assertEquals(0xFA, io.in(0x5C));
        io.out(0x5C, 0);
        assertEquals(0x00, mem.readByte(0xC000));
        io.out(0x5D, 0);
        assertEquals(0xAA, mem.readByte(0xC000));
        io.out(0x5F, 0);
        // 0x5F shows main RAM again: the byte read before any plane was chosen.
        assertEquals(ram, mem.readByte(0xC000));
    }

    @Test
    void model2ExtendedGvramWritesUseTheMasksOfPorts34And35() throws Exception {
        build("R_SR\t" + rom("rsr", 1, 0));
        io.out(0x33, 0x40);
        io.out(0x35, 0x80);
        // plane 0 set, plane 1 inverted, plane 2 cleared
        io.out(0x34, 0x21);
        // With the planes starting at zero, plane 0 and plane 1 become 0x0F and plane 2 stays
        // 0x00. Comparing with 1,1,0 matches only the low four bits, giving 0x0F. Comparing with
        // 1,1,1 fails on plane 2 everywhere, giving 0x00.
        mem.writeByte(0x8000, 0x0F);
        // reads compare all three planes with bits 0-2
        io.out(0x35, 0x83);
        assertEquals(0x0F, mem.readByte(0x8000));
        io.out(0x35, 0x87);
        assertEquals(0x00, mem.readByte(0x8000));
    }

    @Test
    void n80SaveThenLoadRestoresRamAndTheEntry() throws Exception {
        buildModel5();
        DeviceScheduler cpu = get(core, "cpu");
        cpu.poke(0xFF3D, 0x1234);
        int entry = cpu.getPc();
        mem.writeByte(0x9000, 0x11);
        mem.writeByte(0xF100, 0x22);
        File f = dir.resolve("a.n80").toFile();
        core.saveRamCpu(f);
        assertEquals(0x7F40, f.length());

        // The reset and the zeroed bytes ensure the checked values can come only from the file.
        // The entry stored low byte first at 0xFF3E-0xFF3F must equal the PC.
        cpu.reset();
        mem.writeByte(0x9000, 0);
        mem.writeByte(0xF100, 0);
        core.loadRamCpu(f);
        assertEquals(0x11, mem.readByte(0x9000));
        assertEquals(0x22, mem.readByte(0xF100));
        assertEquals(entry, mem.readByte(0xFF3E) | mem.readByte(0xFF3F) << 8);
        assertEquals(entry, cpu.getPc());
    }

    @Test
    void e88KeepsEachOwnBankBehindItsBitmap() throws Exception {
        buildModel5("EXTRAM\t0x1");
        io.out(0xE2, 0x11);
        for (int bank = 0; bank < 4; bank++) {
            io.out(0xE3, bank);
            mem.writeByte(0x0010, 0x40 + bank);
        }
        File f = dir.resolve("x.e88").toFile();
        core.saveExtRam(f);
        byte[] d = Files.readAllBytes(f.toPath());
        // banks 0-3 have storage; 0x10-0x13 ... mirror them and are left out
        assertEquals(32 + 4 * 0x8000, d.length);
        // The first header byte is the bitmap of banks kept. Kept banks follow as 0x8000 bytes
        // each, so bank 2's byte 0x10 sits at 32 + 0x10000 + 0x10.
        assertEquals(0x0F, d[0]);
        assertEquals(0x00, d[2]);
        assertEquals(0x42, d[32 + 2 * 0x8000 + 0x10]);

        mem.reset(true);
        io.out(0xE2, 0x11);
        io.out(0xE3, 2);
        assertEquals(0x00, mem.readByte(0x0010));
        core.loadExtRam(f);
        assertEquals(0x42, mem.readByte(0x0010));
    }

    @Test
    void dumpRamWritesEachImage() throws Exception {
        buildModel5("EXTRAM\t0x1");
        String[] names = { "disk.mem", "main.mem", "main.n80", "extram.e88", "b0", "b1", "b2", "vram.gv0.mem",
                "vram.gv1.mem", "vram.gv2.mem", "vram.txt.mem" };
        // Each size belongs to the name at the same index, and -1 leaves that file's length
        // unchecked.
        int[] sizes = { -1, 0x10000, 0x7F40, 32 + 4 * 0x8000, -1, -1, -1, 0x4000, 0x4000, 0x4000, 0x1000 };
        File[] files = new File[names.length];
        for (int i = 0; i < names.length; i++) {
            files[i] = dir.resolve(names[i]).toFile();
        }
        core.saveAllFiles(files);
        for (int i = 0; i < names.length; i++) {
            if (sizes[i] >= 0) {
                assertEquals(sizes[i], files[i].length(), names[i]);
            }
        }
    }
}
