/*
 * Builds each bus board by its code and checks that it stays at one level until a channel-A tone
 * is written through the hooks that stand for that board's ports. play picks the hooks per code,
 * and command and strobe turn a value into a latch write and a select pulse. The later tests drive
 * the code-3 board's FM registers.
 */
package hal8999.j80.c.d.board;

import static hal8999.j80.c.d.sound.BuiltInSoundTest.cycles;
import static hal8999.j80.c.d.sound.BuiltInSoundTest.fmNote;
import static hal8999.j80.c.d.sound.BuiltInSoundTest.peak;
import static hal8999.j80.c.d.sound.BuiltInSoundTest.render;
import static hal8999.j80.c.d.sound.BuiltInSoundTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hal8999.j80.c.d.sound.BuiltInSoundTest.Chip;
import hal8999.j80.peripheral.TapeDecoder;

import java.util.Arrays;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;

/** The bus boards as SoundBoard.create builds them (BUS=n), driven through their port hooks. */
class SoundBoardTest {
    private SoundBoard create(int code) {
        return SoundBoard.create(code, 48000, new int[] { 3, 3, 3, 3 }, new TapeDecoder(), false);
    }

    /** Channel A of an AY-type chip: period 0x40, tone only, full level; the level reads back. */
    private static IntSupplier psg(IntConsumer select, IntConsumer data, IntSupplier read) {
        write((a, d) -> {
            select.accept(a);
            // Selecting before each data byte lets the data reach the latched register. Register 8
            // is selected last, which is why the read hook then returns the level 0x0F.
            data.accept(d);
        }, 0, 0x40, 1, 0, 7, 0x3e, 8, 0x0f);
        return read;
    }

    /** Drives the board's chip through the hooks of its ports; returns its read-back port, if any. */
    private static IntSupplier play(int code, SoundBoard b) {
        switch (code) {
            case 1: case 2: return psg(b::writeAddressB, b::writeDataB, b::readCounterA);
            case 3: case 4: case 7: return psg(b::writeAdpcm, b::writeFlag, b::readData);
            case 5: case 6: return psg(b::writeAddressC, b::writeDataC, b::readCounterB);
            case 9: return psg(b::writeControl, b::writeRhythm, b::readCounterD);
            case 12: case 13: return psg(v -> command(b, v, 0x30), v -> command(b, v, 0x20), null);
            case 16: b.writeChannelB(0x09); return null; // channel 0 at full level
            case 17: return psg(b::writeAddress, b::writeData, null);
            case 18: return psg(v -> strobe(b, v, 0x03), v -> strobe(b, v, 0x02), null);
            // Code 19 from the test's list lands here.
            default: b.writeReset(1); return null;
        }
    }

    private static void command(SoundBoard b, int value, int command) {
        b.writeLevel(value);
        b.writeSelect(command);
        // The value is latched, then the select code pulses back to 0: play uses 0x30 for an
        // address byte and 0x20 for a data byte.
        b.writeSelect(0);
    }

    private static void strobe(SoundBoard b, int value, int mode) {
        b.writeLatch(value);
        b.writeMode(mode);
        // Same pulse through the latch and mode hooks, with mode 3 for an address byte and 2 for a
        // data byte.
        b.writeMode(0);
    }

    @ParameterizedTest
    @ValueSource(ints = { 1, 2, 3, 4, 5, 6, 7, 9, 12, 13, 16, 17, 18, 19 })
    void eachBusBoardSoundsWhatItsPortsAreGiven(int code) {
        SoundBoard b = create(code);
        int[] quiet = render(() -> b.render(83), 480);
        // Equal max and min show a constant output, not necessarily zero.
        assertEquals(quiet[0], Arrays.stream(quiet).max().getAsInt());
        assertEquals(quiet[0], Arrays.stream(quiet).min().getAsInt());
        IntSupplier read = play(code, b);
        int[] s = render(() -> b.render(83), 4800);
        assertTrue(Arrays.stream(s).max().getAsInt() - Arrays.stream(s).min().getAsInt() > 1000);
        if (read != null) assertEquals(0x0f, read.getAsInt());
    }

    private static Chip opn(SoundBoard b) {
        return (a, d) -> {
            b.writeAdpcm(a);
            b.writeFlag(d);
        };
    }

    private static int frequency(SoundBoard b) {
        // 48000 samples at the 48000 Hz rate are one second, so cycles returns Hz.
        return cycles(render(() -> b.render(83), 48000));
    }

    @Test
    void channel3SpecialModeGivesEachOperatorItsOwnFrequency() {
        SoundBoard b = create(3);
        // Operator 1 of channel 3 alone; 0xA2 sets 261 Hz for the channel, 0xA9 369 Hz for operator 1.
        write(opn(b), 0xb2, 0x07, 0x32, 0x01, 0x52, 0x1f, 0xa6, 0x22, 0xa2, 0x69, 0xad, 0x23, 0xa9, 0x69,
                0x27, 0x40, 0x28, 0x12);
        assertEquals(369, frequency(b), 1);
        // Clearing 0x27, whose 0x40 switched the special mode on, sends operator 1 back to the
        // channel's F-number.
        write(opn(b), 0x27, 0x00);
        assertEquals(261, frequency(b), 1);
    }

    @Test
    void operatorMultipleTotalLevelAndSsgEnvelopeFollowTheirRegisters() {
        SoundBoard b = create(3);
        fmNote(opn(b), 0x22, 0x69);
        // fmNote sets multiple 1 through 0x3C. Multiple 0 halves 261 Hz to 130, and 3 triples it
        // to 783.
        write(opn(b), 0x3c, 0x00);
        assertEquals(130, frequency(b), 1);
        write(opn(b), 0x3c, 0x03, 0x4c, 0x08);
        int[] s = render(() -> b.render(83), 48000);
        assertEquals(783, cycles(s), 1);
        // 8 steps of total level are 6 dB.
        assertEquals(2048, peak(s), 16);

        // Decay rate 31 to sustain level 15: silent at once, unless the SSG-type envelope 0x0B
        // holds the level high after its first fall.
        for (int ssg : new int[] { 0x00, 0x0b }) {
            write(opn(b), 0x28, 0x00, 0x4c, 0x00, 0x6c, 0x1f, 0x8c, 0xf8, 0x9c, ssg, 0x28, 0xf0);
            // Keying off first restarts the envelope on each pass, and these dropped samples put
            // the measured window after the first fall.
            render(() -> b.render(83), 4800);
            assertEquals(ssg == 0 ? 0 : 4096, peak(render(() -> b.render(83), 4800)), 16);
        }
    }
}
