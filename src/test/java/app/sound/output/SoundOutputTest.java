/*
 * These tests build a ConfigLoader from an empty config file in the temporary directory, wrap a
 * built-in OPN or OPNA source in a SoundOutput, and attach boards with createEnvelope and
 * printer-port devices with createResonance. Each test then writes chip registers through the
 * source, a board or a device and checks what comes out: timer status, pending interrupts in the
 * TapeDecoder, RAM dump files, or the peak of rendered samples. The BuiltInSoundTest helpers
 * fmNote, peak, pending and render do the note setup, sampling and measuring.
 */
package app.sound.output;

import static hal8999.j80.c.d.sound.BuiltInSoundTest.fmNote;
import static hal8999.j80.c.d.sound.BuiltInSoundTest.peak;
import static hal8999.j80.c.d.sound.BuiltInSoundTest.pending;
import static hal8999.j80.c.d.sound.BuiltInSoundTest.render;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import emu.pc88.ConfigLoader;
import hal8999.j80.c.d.board.SoundBoard;
import hal8999.j80.c.d.sound.OnboardOpnBoard;
import hal8999.j80.c.d.sound.OpnaBoard;
import hal8999.j80.peripheral.TapeDecoder;
import hal8999.j80.sound.SoundChip;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The output as EmulatorCore creates it (default SOUND: 100 ms, 48000 Hz, mono). */
class SoundOutputTest {
    /**
     * JUnit gives each test its own directory, so the config file and the dump files of one test
     * never meet another's.
     */
    @TempDir
    Path dir;
    /**
     * The sources and the output of a test share this decoder; JUnit makes a new test instance for
     * each test method, so no interrupts carry over between tests.
     */
    private final TapeDecoder irq = new TapeDecoder();

    private ConfigLoader config() throws Exception {
        // An empty config file leaves every setting at its default; only hasPcg and level are set
        // afterwards.
        ConfigLoader c = new ConfigLoader(Files.write(dir.resolve("j80.cfg"), new byte[0]).toFile(), "/none");
        c.hasPcg = true;
        c.level = 6;
        return c;
    }

    @Test
    void withoutAnAudioDeviceTheOutputStartsAndKeepsTimeSilently() throws Exception {
        ConfigLoader c = config();
        OnboardOpnBoard source = new OnboardOpnBoard(c, irq);
        SoundOutput out = SoundOutput.create(c, source, irq);
        // The assumption aborts the test on a machine with an audio device, so the rest only runs
        // on the path that has no output line.
        assumeFalse(out.isEnabled(), "this machine has an audio device");
        out.createEnvelope(3, c.portMappings[1][3]);
        out.createResonance(1, c.portMappings[2][1]);
        out.flush(true);
        // Timer A 1000 on the built-in OPN: 72 * 24 clocks. The sources run without a line.
        source.opn.setAddress(0x24);
        source.opn.writeData(250);
        source.opn.setAddress(0x27);
        source.opn.writeData(0x05);
        out.advance(1000);
        // Status is still 0 after the first 1000 and 1 after the second, so the timer overflow
        // must fall between the two advance calls, which shows the output advances the source even
        // without a line.
        assertEquals(0, source.opn.getStatus());
        out.advance(1000);
        assertEquals(1, source.opn.getStatus());
        // No assertion follows, so the call only has to return without an exception.
        out.throttle(true);
    }

    /** 64 bytes of 0x77 into the ADPCM RAM through the second register pair. */
    private static void record(Pair chip) {
        // Address and data values alternate; the loop below writes them in pairs, then the data
        // loop sends 64 bytes through address 0x08.
        int[] regs = { 0x00, 0x01, 0x01, 0x00, 0x0c, 0xff, 0x0d, 0xff, 0x02, 0, 0x03, 0, 0x04, 0x0f, 0x05, 0, 0x00, 0x60 };
        for (int i = 0; i < regs.length; i += 2) chip.write(regs[i], regs[i + 1]);
        for (int i = 0; i < 64; i++) chip.write(0x08, 0x77);
    }

    /**
     * Lets record drive either the chip inside the source or the bus board through the same
     * sequence of writes.
     */
    private interface Pair {
        void write(int address, int data);
    }

    /**
     * A dump that holds exactly the 64 recorded bytes at its start has 0x77 at index 63, the last
     * byte written, and 0 at index 64, the first byte never written.
     */
    private static void assertRecorded(File dump) throws Exception {
        byte[] b = Files.readAllBytes(dump.toPath());
        assertEquals(262144, b.length);
        assertEquals(0x77, b[63]);
        assertEquals(0, b[64]);
    }

    @Test
    void dumpRamWritesTheAdpcmRamAndDebug2ReadsItBack() throws Exception {
        // Pass 0 records and dumps into sys and bus; pass 1 loads those files into fresh chips,
        // then dumps again into sys2 and bus2, so the second pair of files can only hold what was
        // loaded.
        File sys = dir.resolve("sys.mem").toFile(), bus = dir.resolve("bus.mem").toFile();
        for (int pass = 0; pass < 2; pass++) {
            ConfigLoader c = config();
            OpnaBoard source = new OpnaBoard(c, 0, irq);
            SoundOutput out = SoundOutput.create(c, source, irq);
            // On pass 1 nothing is written to the board, so whatever its dump holds must have come
            // from resolveFile.
            SoundBoard board = out.createEnvelope(7, c.portMappings[1][7]);
            if (pass == 0) {
                record((a, d) -> {
                    source.opna.setAddressOnly(a);
                    source.opna.writeRhythm(d);
                });
                record((a, d) -> {
                    board.writeCommand(a);
                    board.writeChannelA(d);
                });
            } else {
                // EmulatorCore.loadSnapshot ("Debug:2") into fresh chips
                out.resolveFile(sys, 0);
                out.resolveFile(bus, 1);
                // The names are switched only after loading, because the dump below must not
                // overwrite the files it has just read.
                sys = dir.resolve("sys2.mem").toFile();
                bus = dir.resolve("bus2.mem").toFile();
            }
            // EmulatorCore.saveAllFiles ("Dump RAM")
            out.resolveBackupFile(sys, 0);
            out.resolveBackupFile(bus, 1);
            assertRecorded(sys);
            assertRecorded(bus);
        }
    }

    @Test
    void opnBusBoardInterruptsOnInt4OfA8801AndInt3OfA8001OnceUnmasked() throws Exception {
        for (boolean pc8001 : new boolean[] { false, true }) {
            ConfigLoader c = config();
            c.lessThan3 = pc8001;
            // This local decoder hides the field, so each pass starts with no pending interrupts
            // left over from the previous model.
            TapeDecoder irq = new TapeDecoder();
            SoundBoard b = SoundOutput.create(c, new OnboardOpnBoard(c, irq), irq).createEnvelope(3, c.portMappings[1][3]);
            // Timer A 1023 (72 clocks), running, flag enabled; the board starts masked.
            int[] regs = { 0x24, 0xff, 0x25, 0x03, 0x27, 0x05 };
            // Even entries go through writeAdpcm and odd entries through writeFlag, one pair at a
            // time.
            for (int i = 0; i < regs.length; i += 2) {
                b.writeAdpcm(regs[i]);
                b.writeFlag(regs[i + 1]);
            }
            // After rendering, status 0x01 and an empty pending set show the timer has fired but
            // the masked board has raised nothing.
            b.render(100);
            assertEquals(0x01, b.readStatus());
            assertEquals(0x80, b.readLevel());
            assertEquals(0, pending(irq));
            b.writeBank(0x00);
            // Clearing the bank register unmasks the board: the pending value is 1 << 4 = 16 on
            // the 8801 and 1 << 3 = 8 on the 8001.
            assertEquals(1 << (pc8001 ? 3 : 4), pending(irq));
        }
    }

    /** PRN=1..5: Music Adapter (data lines reversed), 1-bit PCM on PD0 and PD7, JAST Sound, Voice Box. */
    @ParameterizedTest
    @CsvSource({ "1, 0x90", "2, 0x01", "3, 0x80", "4, 0xff", "5, 0xd1" })
    void eachPrinterPortDeviceSoundsTheByteItIsGiven(int type, String data) throws Exception {
        ConfigLoader c = config();
        SoundOutput out = SoundOutput.create(c, new OnboardOpnBoard(c, irq), irq);
        SoundChip device = out.createResonance(type, c.portMappings[2][type]);
        // Before any byte is written, 480 samples have a peak of 0.
        assertEquals(0, peak(render(() -> device.readSample(83), 480)));
        device.write(Integer.decode(data));
        int[] s = render(() -> device.readSample(83), 4800);
        // Only the spread between the highest and lowest of 4800 samples is tested, so the check
        // holds whichever way each device's signal is offset.
        assertTrue(Arrays.stream(s).max().getAsInt() - Arrays.stream(s).min().getAsInt() > 1000);
    }

    @Test
    void volumeLevelsScaleEachPart() throws Exception {
        ConfigLoader c = config();
        OnboardOpnBoard source = new OnboardOpnBoard(c, irq);
        source.setToneEnable(0);
        SoundOutput out = SoundOutput.create(c, source, irq);
        SoundBoard psg = out.createEnvelope(1, c.portMappings[1][1]);
        psg.writeAddressB(8);
        psg.writeDataB(0x0f);
        fmNote((a, d) -> {
            source.opn.setAddress(a);
            source.opn.writeData(d);
        }, 0x22, 0x69);
        // Every step of two levels multiplies the peak by 4 (1024, 4096, 16384), so each level
        // doubles it, and level 0 silences the part.
        int[] levels = { 0, 1, 3, 5 };
        int[] expected = { 0, 1024, 4096, 16384 };
        for (int i = 0; i < levels.length; i++) {
            // VolumeBUS:1 on PC-8801-10, VolumeSYS:2 (FM) on the built-in OPN
            out.setParam(1, 0, levels[i]);
            out.setParam(0, 1, levels[i]);
            // The PSG peak must match within 1 and the FM peak within 16.
            assertEquals(expected[i], peak(render(() -> psg.render(83), 480)), 1);
            assertEquals(expected[i], peak(render(() -> source.generateSample(83), 480)), 16);
        }
        // The parameter set on index 0, 1 above is the one described as FM.
        assertTrue(out.describeParam(0, 1).endsWith("FM"));
    }
}
