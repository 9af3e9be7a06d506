/*
 * Extends the base chip to six FM channels, six rhythm voices and one ADPCM channel, and mixes
 * them with the core's output into one integer sample per call. Register writes come in two banks
 * that share the selected address: writeData covers core, timer, LFO, rhythm-voice and key-on
 * registers plus operator registers of channels 0 to 2, while writeRhythm covers the ADPCM
 * registers plus operator registers of channels 3 to 5. Both banks route operator registers
 * through writeSlot. getSampleDirect stores the core sample in lastCore for getCachedSample, so
 * each stereo pair needs getSampleDirect first. The shifts chosen by configure scale each group
 * before the groups are summed.
 */
package hal8999.j80.sound.chip;

import emu.sound.SoundChip;
import java.io.File;

/**
 * Extends the basic sound chip with three more FM channels, six rhythm voices and an ADPCM channel.
 */
public final class ExtendedSoundChip extends BaseSoundChip {
    /**
     * Maps the low bits of a key-on write to a voice index. Values 0 to 2 select voices 0 to 2,
     * values 4 to 6 select voices 3 to 5, and values 3 and 7 select nothing (-1). Without
     * extendedChannels the write is masked with 0x3, so only voices 0 to 2 can be reached.
     */
    private static final int[] slotChannelMap = {0, 1, 2, -1, 3, 4, 5, -1};

    /**
     * One full sine period in 256 steps with amplitude 32768, because i * PI / 128 spans 2 PI over
     * 256 entries. For example, index 64 gives 32768 and index 192 gives -32768.
     */
    private static final int[] sineTable = new int[256];

    /**
     * Eight rounded LFO rate factors, chosen by the low three bits of register 0x22 and multiplied
     * with lfoStep to get lfoDelta.
     */
    private static final int[] freqTable;

    static {
        for (int i = 0; i < 256; ++i) {
            sineTable[i] = (int) (32768.0 * Math.sin((double) i * (Math.PI / 128.0)));
        }

        freqTable = new int[]{(int) Math.round(150.23996928), (int) Math.round(209.88297215999998),
                (int) Math.round(227.24739072), (int) Math.round(240.45944832), (int) Math.round(259.71130368),
                (int) Math.round(363.52032768000004), (int) Math.round(1815.7142016),
                (int) Math.round(2725.4587392000003)};
    }

    /**
     * Whether key-on writes may address channels 3 to 5.
     */
    private boolean extendedChannels;


    /**
     * Kept because updateRates divides by it. It must be set before resetChip runs, or the
     * division fails.
     */
    private int sampleRate;

    /**
     * The LFO step per sample, scaled by 512.
     */
    private int lfoStep;

    /**
     * Whether LFO is enabled.
     */
    private boolean lfoEnabled;

    /**
     * The LFO phase change per sample.
     */
    private int lfoDelta;

    /**
     * The current LFO phase.
     */
    private int lfoPhase;

    /**
     * The rhythm voices.
     */
    private RhythmVoice[] fmChannels;

    /**
     * Right shift for the rhythm voice output.
     */
    private int fmShift;

    /**
     * The ADPCM channel.
     */
    private AdpcmChannel rhythm;

    private int rhythmShift;

    private int lastCore;

    /**
     * The implicit super() call reaches the empty protected base constructor, so every base field
     * is set up here instead.
     */
    public ExtendedSoundChip(final int currentCycle,
                             final int sampleRate,
                             final int volume,
                             final int coreThreshold,
                             final int fmVolume,
                             final int rhythmVolume,
                             final boolean applyFilter) {
        clockRate = 3_993_600;
        voices = new FmChannel[]{
                new FmChannel(sampleRate),
                new FmChannel(sampleRate),
                new FmChannel(sampleRate),
                new FmChannel(sampleRate),
                new FmChannel(sampleRate),
                new FmChannel(sampleRate)};
        // Case 0 only sets outputShift, so it can run before core exists. configure(1, ...) would
        // need core.
        this.configure(0, volume);
        this.sampleRate = sampleRate;
        core = new SoundChip(clockRate, sampleRate, coreThreshold, 2, false);
        fmChannels = new RhythmVoice[]{
                new RhythmVoice(0),
                new RhythmVoice(1),
                new RhythmVoice(2),
                new RhythmVoice(3),
                new RhythmVoice(4),
                new RhythmVoice(5)};
        // Sets fmShift, the right shift applied to the summed rhythm voices.
        configure(2, fmVolume);

        rhythm = new AdpcmChannel(clockRate, sampleRate);

        // Sets rhythmShift, the right shift applied to the ADPCM output.
        configure(3, rhythmVolume);

        // Must come last: reset calls the overriding updateRates, which divides by sampleRate, and
        // it touches core, voices, fmChannels and rhythm.
        resetChip(false);

    }

    /**
     * Clears the extended key-on range, then runs the base reset. The base reset calls
     * updateRates(6) through the override here, so lfoStep is recomputed. It then stops the LFO
     * and zeroes its phase and step, resets every rhythm voice and the ADPCM channel, passing
     * andRam through, and clears lastCore so getCachedSample starts from zero.
     */
    public final void resetChip(final boolean andRam) {
        // Chip.
        extendedChannels = false;

        super.reset();

        lfoEnabled = false;
        lfoDelta = lfoPhase = 0;

        for (int i = 0; i < fmChannels.length; ++i) {
            fmChannels[i].reset();
        }

        // Rhythm.
        rhythm.reset(andRam);
        lastCore = 0;
    }

    /**
     * Adds an LFO step per output sample, scaled by 512, to the base rate update. With divider 6,
     * prescaled is 3993600 / 72 = 55466, and at 44100 Hz lfoStep is (55466 << 9) / 44100 = 643.
     * lfoDelta keeps its value until register 0x22 is written again.
     */
    protected final int updateRates(final int divider) {
        int prescaled = super.updateRates(divider);

        lfoStep = (prescaled << 9) / sampleRate;

        return prescaled;
    }

    /**
     * Stores the address only. setAddress would also select core registers below 16 and change the
     * prescaler mode for 0x2d to 0x2f.
     */
    public final void setAddressOnly(final int nextAddress) {
        address = nextAddress;
    }

    public final void writeData(final int data) {
        int channel;

        // Any address at or above 0x30 is an operator or channel register whose low two bits pick
        // the channel; the value 3 selects nothing. For example, 0x4d gives channel 1 and falls
        // into the 0x4c group as a decay write to operator 3.
        if (address >= 0x30) {
            // Operator and channel registers of channels 0 to 2.
            channel = address & 0x3;

            if (channel == 3) {
                return;
            }

            writeSlot(address, channel, data);

            return;
        }

        switch (address) {
            case 0x00:
            case 0x01:
            case 0x02:
            case 0x03:
            case 0x04:
            case 0x05:
            case 0x06:
            case 0x07:
            case 0x08:
            case 0x09:
            case 0x0a:
            case 0x0b:
            case 0x0c:
            case 0x0d:
            case 0x0e:
            case 0x0f: {
                // Registers handled by the core.
                core.writeRegister(data);
                break;
            }
            // Bit 7 chooses the state: clear activates and set deactivates. It applies to each
            // voice whose bit in 0 to 5 is set, and the other voices keep their state. For
            // example, 0x85 deactivates voices 0 and 2.
            case 0x10: {
                // Rhythm voices on/off.
                boolean on = (data & 0x80) == 0;
                if ((data & 0x1) == 0x1) {
                    fmChannels[0].setActive(on);
                }
                if ((data & 0x2) == 0x2) {
                    fmChannels[1].setActive(on);
                }
                if ((data & 0x4) == 0x4) {
                    fmChannels[2].setActive(on);
                }
                if ((data & 0x8) == 0x8) {
                    fmChannels[3].setActive(on);
                }
                if ((data & 0x10) == 0x10) {
                    fmChannels[4].setActive(on);
                }
                if ((data & 0x20) == 0x20) {
                    fmChannels[5].setActive(on);
                }
                break;
            }
            case 0x11: {
                // Coarse level for all rhythm voices.
                int level = ~data & 0x3f;
                fmChannels[0].setCoarseLevel(level);
                fmChannels[1].setCoarseLevel(level);
                fmChannels[2].setCoarseLevel(level);
                fmChannels[3].setCoarseLevel(level);
                fmChannels[4].setCoarseLevel(level);
                fmChannels[5].setCoarseLevel(level);
                break;
            }
            case 0x18:
            case 0x19:
            case 0x1a:
            case 0x1b:
            case 0x1c:
            case 0x1d: {
                // Fine level for one rhythm voice.
                channel = address & 0x7;
                fmChannels[channel].setFineLevel(data);
                break;
            }
            case 0x22: {
                // LFO on/off.
                lfoEnabled = (data & 0x8) == 8;
                if (lfoEnabled) {
                    lfoDelta = (lfoStep * freqTable[data & 0x7]) >>> 9;
                }

                break;
            }
            case 0x24: {
                // Timer A high byte write.
                setTimerA((data << 2) | (timerAValue & 0x3));
                break;
            }
            case 0x25: {
                // Timer A low byte write.
                setTimerA((timerAValue & 0x3fc) | (data & 0x3));
                break;
            }
            case 0x26: {
                // Timer B value.
                setTimerB(data);
                break;
            }
            case 0x27: {
                // Timer control.
                setTimerControl(data);
                // Bits 6 and 7 of the control byte go to channel 2's mode as a value from 0 to 3.
                voices[2].setMode(data >>> 6);
                break;
            }
            case 0x28: {
                // Key on/off on a channel.
                channel = slotChannelMap[data & (extendedChannels ? 0x7 : 0x3)];

                if (channel == -1) {
                    break;
                }

                voices[channel].keyOn(data);
                break;
            }
            case 0x29: {
                // Extended channels active.
                extendedChannels = (data & 0x80) == 128;
                flagBEnabled = (data & 0x2) == 0x2;
                flagAEnabled = (data & 0x1) == 0x1;
                rhythm.writeNoop(data);
                break;
            }
        }
    }

    /**
     * Second register bank, sharing the selected address with writeData.
     */
    public final void writeRhythm(final int data) {
        int channel;

        // The same slot layout as writeData, offset by 3 so that channels 0 to 2 here reach voices
        // 3 to 5.
        if (address >= 0x30) {
            // Operator and channel registers of channels 3 to 5.
            channel = address & 0x3;

            if (channel == 3) {
                return;
            }

            writeSlot(address, channel + 3, data);

            return;
        }


        switch (address) {
            case 0x00: {
                rhythm.setMode(data);
                break;
            }
            case 0x01: {
                rhythm.applyAddressRegisters(data);
                break;
            }
            // Sixteen-bit ADPCM registers are written a byte at a time. The low byte goes in
            // unshifted with mask 0xff00, and the high byte is shifted up by 8 with mask 0x00ff;
            // each mask is the complement of the byte being written.
            case 0x02: {
                // Start address low byte.
                rhythm.setStartRegister(data, 0xff00);
                break;
            }
            case 0x03: {
                // Start address high byte.
                rhythm.setStartRegister(data << 8, 0x00ff);
                break;
            }
            case 0x04: {
                // End address low byte.
                rhythm.setEndRegister(data, 0xff00);
                break;
            }
            case 0x05: {
                // End address high byte.
                rhythm.setEndRegister(data << 8, 0x00ff);
                break;
            }
            case 0x06: {
                AdpcmChannel.clearStatics();
                break;
            }
            case 0x07: {
                AdpcmChannel.clearStatics();
                break;
            }
            case 0x08: {
                // Sample data.
                rhythm.writeData(data);
                break;
            }
            case 0x09: {
                // Sample rate low byte.
                rhythm.setRateRegister(data, 0xff00);
                break;
            }
            case 0x0a: {
                // Sample rate high byte.
                rhythm.setRateRegister(data << 8, 0x00ff);
                break;
            }
            case 0x0b: {
                // Master level.
                rhythm.setLevel(data);
                break;
            }
            case 0x0c: {
                // Limit address low byte.
                rhythm.setLimitRegister(data, 0xff00);
                break;
            }
            case 0x0d: {
                // Limit address high byte.
                rhythm.setLimitRegister(data << 8, 0x00ff);
                break;
            }
            case 0x0e: {
                // Status flush.
                rhythm.flushStatus();
                break;
            }
            case 0x0f: {
                AdpcmChannel.idleStatics();
                break;
            }
            case 0x10: {
                rhythm.writeKeyControl(data);
                break;
            }
        }
    }

    /**
     * reg & 0xfc drops the channel bits, so one label covers a whole register group. (reg >>> 2) &
     * 0x3 picks the operator column, which slotMap remaps so that columns 1 and 2 swap; for
     * example, 0x34 reaches slot 2.
     */
    private void writeSlot(final int reg,
                           final int channel,
                           final int data) {
        switch (reg & 0xfc) {
            case 0x30:
            case 0x34:
            case 0x38:
            case 0x3c: {
                voices[channel].setOperatorAttack(slotMap[(reg >>> 2) & 0x3], data);
                break;
            }
            case 0x40:
            case 0x44:
            case 0x48:
            case 0x4c: {
                voices[channel].setOperatorDecay(slotMap[(reg >>> 2) & 0x3], data);
                break;
            }
            case 0x50:
            case 0x54:
            case 0x58:
            case 0x5c: {
                voices[channel].setOperatorSustain(slotMap[(reg >>> 2) & 0x3], data);
                break;
            }
            case 0x60:
            case 0x64:
            case 0x68:
            case 0x6c: {
                voices[channel].setOperatorRelease(slotMap[(reg >>> 2) & 0x3], data);
                break;
            }
            case 0x70:
            case 0x74:
            case 0x78:
            case 0x7c: {
                voices[channel].setOperatorSustainLevel(slotMap[(reg >>> 2) & 0x3], data);
                break;
            }
            case 0x80:
            case 0x84:
            case 0x88:
            case 0x8c: {
                // Sustain level/release rate registers.
                voices[channel].setOperatorKeyScale(slotMap[(reg >>> 2) & 0x3], data);
                break;
            }
            case 0x90:
            case 0x94:
            case 0x98:
            case 0x9c: {
                // SSG-type envelope registers.
                voices[channel].setOperatorMultiplier(slotMap[(reg >>> 2) & 0x3], data);
                break;
            }
            case 0xa0: {
                // Frequency low byte for operator 4.
                voices[channel].setFrequencyOp4(data);
                break;
            }
            case 0xa4: {
                // Frequency high byte for operator 4.
                switch (channel) {
                    case 0: {
                        voices[0].setDetune3(data);
                        break;
                    }
                    case 1: {
                        voices[1].setDetune3(data);
                        break;
                    }
                    case 2: {
                        voices[2].setDetune3(data);
                        break;
                    }
                    case 3: {
                        voices[3].setDetune3(data);
                        break;
                    }
                    case 4: {
                        voices[4].setDetune3(data);
                        break;
                    }
                    case 5: {
                        voices[5].setDetune3(data);
                        break;
                    }
                }
                break;
            }
            case 0xa8: {
                // Slot X frequency low byte for the special channel.
                if (channel >= 3) {
                    return;
                }

                voices[2].setFrequencyOp(channelMap[channel], data);

                break;
            }
            case 0xac: {
                // Slot X frequency high byte for the special channel.
                if (channel >= 3) {
                    return;
                }

                voices[2].setDetune(channelMap[channel], data);

                break;
            }
            case 0xb0: {
                // The algorithm and feedback value for the channel.
                voices[channel].setPrescale(data);
                break;
            }
            case 0xb4:
            case 0xb5:
            case 0xb6: {
                // Left/right output and LFO control.
                voices[channel].setFeedbackControl(data);
                break;
            }
        }
    }

    /**
     * Keeps bits 0, 1 and 7 of status. Bits 0 and 1 are the timer A and B flags set by tickTimers.
     */
    public final int getStatus() {
        return status & 0x83;
    }

    /**
     * Addresses below 16 read the core register, 0xff reads 0x01, and every other address reads 0.
     */
    public final int readStatus() {
        if (address < 16) {
            return core.readRegister();
        }

        if (address == 0xff) {
            return 0x01;
        }

        return 0x00;
    }

    public final int getRhythmLevel() {
        // Passes the current timer status to the ADPCM channel, which builds the returned value.
        return rhythm.readStatus(status);
    }

    public final int getRhythmVolume() {
        return rhythm.readSample();
    }

    /**
     * The core sample is added unscaled, while each other group is summed first and then shifted
     * by its own amount. For example, with volume 3, outputShift is 12, so an FM sum of 40960 adds
     * 10.
     */
    public final int getSample() {
        if (lfoEnabled) {
            // The phase wraps at 21 bits and its top 8 bits index sineTable. With a delta of 188,
            // one LFO cycle spans about 2^21 / 188, or roughly 11155, samples. It advances once
            // per call, and every channel gets the same value.
            lfoPhase = (lfoPhase + lfoDelta) & 0x1f_ffff;
            int lfoValue = sineTable[lfoPhase >>> 13];

            return core.nextSample() +
                    ((voices[0].nextSampleModulated(lfoValue)
                            + voices[1].nextSampleModulated(lfoValue)
                            + voices[2].nextSampleModulated(lfoValue)
                            + voices[3].nextSampleModulated(lfoValue)
                            + voices[4].nextSampleModulated(lfoValue)
                            + voices[5].nextSampleModulated(lfoValue)) >> outputShift) +
                    ((fmChannels[0].nextSample()
                            + fmChannels[1].nextSample()
                            + fmChannels[2].nextSample()
                            + fmChannels[3].nextSample()
                            + fmChannels[4].nextSample()
                            + fmChannels[5].nextSample()) >> fmShift) +
                    (rhythm.nextSample() >> rhythmShift);
        }
        return core.nextSample() + ((voices[0].nextSample()
                + voices[1].nextSample()
                + voices[2].nextSample()
                + voices[3].nextSample()
                + voices[4].nextSample()
                + voices[5].nextSample()) >> outputShift) +
                ((fmChannels[0].nextSample()
                        + fmChannels[1].nextSample()
                        + fmChannels[2].nextSample()
                        + fmChannels[3].nextSample()
                        + fmChannels[4].nextSample()
                        + fmChannels[5].nextSample()) >> fmShift) +
                (rhythm.nextSample() >> rhythmShift);

    }

    /**
     * Left half of a stereo pair. It advances the core once and stores that sample in lastCore for
     * getCachedSample.
     */
    public final int getSampleDirect() {
        if (lfoEnabled) {
            lfoPhase = (lfoPhase + lfoDelta) & 0x1f_ffff;
            int lfoValue = sineTable[lfoPhase >>> 13];

            this.lastCore = core.nextSample();
            return lastCore +
                    ((voices[0].outputWithInput(lfoValue)
                            + voices[1].outputWithInput(lfoValue)
                            + voices[2].outputWithInput(lfoValue)
                            + voices[3].outputWithInput(lfoValue)
                            + voices[4].outputWithInput(lfoValue)
                            + voices[5].outputWithInput(lfoValue)) >> outputShift) +
                    ((fmChannels[0].outputLeft()
                            + fmChannels[1].outputLeft()
                            + fmChannels[2].outputLeft()
                            + fmChannels[3].outputLeft()
                            + fmChannels[4].outputLeft()
                            + fmChannels[5].outputLeft()) >> fmShift) +
                    (rhythm.outputLeft() >> rhythmShift);
        }
        lastCore = core.nextSample();
        return lastCore + ((voices[0].outputLeft()
                + voices[1].outputLeft()
                + voices[2].outputLeft()
                + voices[3].outputLeft()
                + voices[4].outputLeft()
                + voices[5].outputLeft()) >> outputShift) +
                ((fmChannels[0].outputLeft()
                        + fmChannels[1].outputLeft()
                        + fmChannels[2].outputLeft()
                        + fmChannels[3].outputLeft()
                        + fmChannels[4].outputLeft()
                        + fmChannels[5].outputLeft()) >> fmShift) +
                (rhythm.outputLeft() >> rhythmShift);

    }

    /**
     * Right half of a stereo pair. It reuses lastCore instead of calling core.nextSample again and
     * has no LFO branch, so it does not advance lfoPhase.
     */
    public final int getCachedSample() {
        return lastCore + ((voices[0].outputRight()
                + voices[1].outputRight()
                + voices[2].outputRight()
                + voices[3].outputRight()
                + voices[4].outputRight()
                + voices[5].outputRight()) >> outputShift) +
                ((fmChannels[0].outputRight()
                        + fmChannels[1].outputRight()
                        + fmChannels[2].outputRight()
                        + fmChannels[3].outputRight()
                        + fmChannels[4].outputRight()
                        + fmChannels[5].outputRight()) >> fmShift) +
                (rhythm.outputRight() >> rhythmShift);

    }

    /**
     * Cases 0 and 1 go to the base class. Case 2 sets fmShift to 6 - what, for example 2 gives 4,
     * and 0 gives 20. Case 3 sets rhythmShift to 5 - what, and 0 gives 16. Other selectors are
     * ignored.
     */
    public final void configure(final int thingy, final int what) {
        switch (thingy) {
            case 0:
            case 1: {
                super.configure(thingy, what);
                break;
            }
            case 2: {
                if (what == 0) {
                    fmShift = 20;
                } else {
                    fmShift = 6 - what;
                }
                break;
            }
            case 3: {
                if (what == 0) {
                    rhythmShift = 16;
                } else {
                    rhythmShift = 5 - what;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Delegates to the ADPCM channel and returns the File it reports.
     */
    public final File loadSample(final String name,
                                 final File directory,
                                 final long resetCycle) {
        return rhythm.loadSample(name, directory, 0L);
    }

    public final File saveSample(final String name,
                                 final File directory,
                                 boolean flush) {
        return rhythm.saveSample(name, directory, false);
    }
}
