package hal8999.j80.c.d.sound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emu.pc88.ConfigLoader;
import hal8999.j80.peripheral.TapeDecoder;
import hal8999.j80.sound.chip.BaseSoundChip;
import hal8999.j80.sound.chip.RhythmVoice;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.IntSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The model's built-in sound sources, built and flagged as EmulatorCore builds them (48000 Hz).
 * The signal helpers are shared with the bus board and output tests.
 */
public class BuiltInSoundTest {
    @TempDir
    Path dir;

    private ConfigLoader config(int... sysVolumes) throws Exception {
        Path cfg = Files.write(dir.resolve("j80.cfg"), new byte[0]);
        ConfigLoader c = new ConfigLoader(cfg.toFile(), "/none");
        c.hasPcg = true;
        c.level = 2;
        if (sysVolumes.length > 0) c.portMappings[0][0] = sysVolumes;
        return c;
    }

    private OnboardOpnBoard opn() throws Exception {
        OnboardOpnBoard b = new OnboardOpnBoard(config(), new TapeDecoder());
        b.setToneEnable(0);
        return b;
    }

    public static int[] render(IntSupplier s, int n) {
        int[] v = new int[n];
        for (int i = 0; i < n; i++) v[i] = s.getAsInt();
        return v;
    }

    /** Rising crossings of the middle level: the frequency over one second of samples. */
    public static int cycles(int[] s) {
        int mid = (Arrays.stream(s).max().getAsInt() + Arrays.stream(s).min().getAsInt()) / 2, n = 0;
        for (int i = 1; i < s.length; i++) if (s[i - 1] <= mid && s[i] > mid) n++;
        return n;
    }

    public static int peak(int[] s) {
        return Arrays.stream(s).map(Math::abs).max().getAsInt();
    }

    /** A register pair: address port, then data port. */
    public interface Chip {
        void write(int address, int data);
    }

    public static void write(Chip chip, int... pairs) {
        for (int i = 0; i < pairs.length; i += 2) chip.write(pairs[i], pairs[i + 1]);
    }

    static void write(BaseSoundChip chip, int... pairs) {
        write((a, d) -> {
            chip.setAddress(a);
            chip.writeData(d);
        }, pairs);
    }

    @Test
    void beepSounds2400HzWhileBit5IsSet() throws Exception {
        OnboardOpnBoard b = opn();
        assertEquals(0, peak(render(() -> b.generateSample(83), 4800)));
        b.setToneEnable(0x20);
        assertEquals(2400, cycles(render(() -> b.generateSample(83), 48000)), 1);
    }

    @Test
    void ssgToneFollowsItsPeriod() throws Exception {
        OnboardOpnBoard b = opn();
        // Period 284 on channel A, tone only, full level: 3993600 / (32 * 284) = 439.4 Hz.
        write(b.opn, 0, 284 & 0xff, 1, 284 >> 8, 7, 0x3e, 8, 0x0f);
        int[] s = render(() -> b.generateSample(83), 48000);
        assertEquals(439, cycles(s), 1);
        assertEquals(4096, peak(s));
    }

    /** Channel 1, algorithm 7 with only operator 4 sounding: attack 31, sustain level 0, release 8. */
    public static void fmNote(Chip chip, int fnumHigh, int fnumLow) {
        // After a reset every attack rate is 0, so the other operators stay silent.
        write(chip, 0xb0, 0x07, 0x3c, 0x01, 0x5c, 0x1f, 0x8c, 0x08, 0xa4, fnumHigh, 0xa0, fnumLow, 0x28, 0xf0);
    }

    @Test
    void fmNoteSoundsAtItsFNumberAndBlockAndDiesAfterKeyOff() throws Exception {
        OnboardOpnBoard b = opn();
        // F-number 0x269, block 4: 617 * 2^3 * (3993600 / 72) / 2^20 = 261.1 Hz.
        fmNote((a, d) -> write(b.opn, a, d), 0x22, 0x69);
        int[] s = render(() -> b.generateSample(83), 48000);
        assertEquals(261, cycles(s), 1);
        // A full-level carrier at FM volume 3 peaks as high as a full-level SSG channel.
        assertEquals(4096, peak(s), 16);
        write(b.opn, 0x28, 0x00);
        int early = peak(render(() -> b.generateSample(83), 4800));
        int later = peak(render(() -> b.generateSample(83), 4800));
        assertTrue(early > 4 * later && later > 0, early + " > " + later);
        render(() -> b.generateSample(83), 48000);
        assertEquals(0, peak(render(() -> b.generateSample(83), 4800)));
    }

    /** Channel 2's note, with channel 1's F-number high byte written between its own two bytes. */
    @Test
    void eachFmChannelKeepsItsOwnFNumberHighByte() throws Exception {
        OnboardOpnBoard b = opn();
        OpnaBoard a = new OpnaBoard(config(), 0, new TapeDecoder());
        a.setToneEnable(0);
        Chip[] chips = { (r, d) -> write(b.opn, r, d), (r, d) -> write(a.opna, r, d) };
        IntSupplier[] outputs = { () -> b.generateSample(83), () -> a.generateSample(83) };
        for (int i = 0; i < chips.length; i++) {
            write(chips[i], 0xb1, 0x07, 0x3d, 0x01, 0x5d, 0x1f, 0x8d, 0x08, 0xa5, 0x22, 0xa4, 0x00, 0xa1, 0x69,
                    0x28, 0xf1);
            assertEquals(261, cycles(render(outputs[i], 48000)), 1);
        }
    }

    @Test
    void port33Bit1MasksTheTimerInterruptAndUnmaskingRaisesTheHeldOne() throws Exception {
        OnboardOpnBoard b = opn();
        b.setIrqEnable(0x02);
        assertEquals(2, b.statusReg);
        // Timer A 1023 (72 clocks), running, flag enabled.
        write(b.opn, 0x24, 0xff, 0x25, 0x03, 0x27, 0x05);
        b.generateSample(100);
        assertEquals(0, pending(b.irqSink));
        b.setIrqEnable(0x00);
        assertEquals(0, b.statusReg);
        assertEquals(0x10, pending(b.irqSink));
    }

    public static int pending(TapeDecoder t) throws ReflectiveOperationException {
        Field f = TapeDecoder.class.getDeclaredField("bitState");
        f.setAccessible(true);
        return f.getInt(t);
    }

    /** A mono 16-bit RIFF/WAVE file of a 1 kHz square at 48000 Hz. */
    private File wave() throws Exception {
        ByteBuffer b = ByteBuffer.allocate(44 + 9600).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + 9600).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(48000).putInt(96000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(9600);
        for (int i = 0; i < 4800; i++) b.putShort((short) ((i / 24 & 1) == 0 ? 16000 : -16000));
        return Files.write(dir.resolve("bd.wav"), b.array()).toFile();
    }

    /** Voices load their samples once, when the first one is built. */
    private static void sampleFiles(File... files) throws ReflectiveOperationException {
        Field cache = RhythmVoice.class.getDeclaredField("sampleCache");
        cache.setAccessible(true);
        Arrays.fill((int[][]) cache.get(null), 0, 6, null);
        RhythmVoice.setSampleFiles(files);
    }

    @Test
    void aSampleFileEndingBeforeItsDataPlaysSilence() throws Exception {
        sampleFiles(Files.write(dir.resolve("bd.wav"), "RIFF\0\0\0\0WAVE".getBytes()).toFile());
        OpnaBoard b = assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> new OpnaBoard(config(3, 3, 3, 3, 3), 0, new TapeDecoder()));
        b.setToneEnable(0);
        write(b.opna, 0x11, 0x3f, 0x18, 0xdf, 0x10, 0x01);
        assertEquals(0, peak(render(() -> b.generateSample(83), 2400)));
    }

    @Test
    void opnaRhythmAndAdpcmPlayAtTheirOwnSystemVolumes() throws Exception {
        sampleFiles(wave());
        // SYS volumes: 1 FM, 2 SSG, 3 RHYTHM (silent here), 4 ADPCM.
        OpnaBoard b = new OpnaBoard(config(3, 3, 3, 0, 3), 0, new TapeDecoder());
        b.setToneEnable(0);
        // Rhythm total level 0 dB, bass drum at full level on both sides, key on.
        write(b.opna, 0x11, 0x3f, 0x18, 0xdf, 0x10, 0x01);
        assertTrue(peak(render(() -> b.generateSample(83), 2400)) <= 1);
        b.setOption(3, 3);
        b.opna.writeData(0x01);
        assertTrue(peak(render(() -> b.generateSample(83), 2400)) > 1000);

        // Rhythm off; 64 bytes recorded into ADPCM RAM through the second register pair, then played.
        write(b.opna, 0x10, 0x81);
        Chip second = (a, d) -> {
            b.opna.setAddressOnly(a);
            b.opna.writeRhythm(d);
        };
        write(second, 0x00, 0x01, 0x01, 0xc0, 0x0c, 0xff, 0x0d, 0xff, 0x02, 0, 0x03, 0, 0x04, 0x0f, 0x05, 0,
                0x09, 0xe6, 0x0a, 0x4c, 0x0b, 0xff, 0x00, 0x60);
        for (int i = 0; i < 64; i++) second.write(0x08, 0x77);
        write(second, 0x02, 0, 0x00, 0xa0);
        assertTrue(peak(render(() -> b.generateSample(83), 2400)) > 1000);
    }
}
