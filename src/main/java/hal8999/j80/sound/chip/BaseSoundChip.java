package hal8999.j80.sound.chip;

import emu.sound.SoundChip;

public class BaseSoundChip {
    /**
     * Maps bits 2-3 of an operator register address to a slot index, swapping the middle two:
     * offset 4 goes to slot 2 and offset 8 to slot 1.
     */
    protected static final int[] slotMap = {0, 2, 1, 3};

    /**
     * Maps the low two bits of a special-channel frequency register to an operator of voice 2: 0
     * to 2, 1 to 0, 2 to 1. Callers only index it with 0 to 2.
     */
    protected static final int[] channelMap = {2, 0, 1};

    /**
     * The YM chip clock, in Hz.
     */
    protected int clockRate;

    /**
     * Base value for timer A.
     */
    private int timerABase;

    /**
     * Base value for timer B.
     */
    private int timerBBase;

    /**
     * The selected register number.
     */
    protected int address;

    /**
     * The prescaler mode, selected through registers 0x2d to 0x2f.
     */
    private int mode;

    /**
     * The timer flags of the read status value.
     */
    protected int status;

    /**
     * Whether timer A is running.
     */
    private boolean timerARunning;

    /**
     * Whether timer B is running.
     */
    private boolean timerBRunning;

    /**
     * Whether timer A can generate CPU interrupts.
     */
    private boolean timerAIrqEnabled;

    /**
     * Whether timer B can generate CPU interrupts.
     */
    private boolean timerBIrqEnabled;

    /**
     * Base period value for timer A.
     */
    protected int timerAValue;

    /**
     * Base period value for timer B.
     */
    private int timerBValue;

    /**
     * Scaled period value for timer A.
     */
    private int timerAPeriod;

    /**
     * Scaled period value for timer B.
     */
    private int timerBPeriod;

    /**
     * Timer A clock counter.
     */
    private int timerACounter;

    /**
     * Timer B clock counter.
     */
    private int timerBCounter;

    /**
     * Whether there is a pending CPU interrupt request.
     */
    private boolean irqPending;

    /**
     * Right shift value, depending on the volume setting.
     */
    protected int outputShift;

    /**
     * The FM operator channels.
     */
    protected FmChannel[] voices;

    /**
     * The sound core handling registers 0x00 to 0x0f.
     */
    protected SoundChip core;

    /**
     * Whether to generate IRQ requests for timer B.
     */
    protected boolean flagBEnabled;

    /**
     * Whether to generate IRQ requests for timer A.
     */
    protected boolean flagAEnabled;

    /**
     * Leaves clockRate, voices and core unset. A subclass using this constructor must assign all
     * three before calling reset(), which uses each of them.
     */
    protected BaseSoundChip() {
    }

    /**
     * clockRate must be set before the core is built and before reset(), because reset() derives
     * every rate from it. configure(0, ...) only sets outputShift, so it can run before the core
     * exists.
     */
    public BaseSoundChip(final int currentCycle,
                         final int sampleRate,
                         final int volume,
                         final int coreThreshold,
                         final boolean applyFilter) {
        clockRate = 3_993_600;
        voices = new FmChannel[]{
                new FmChannel(sampleRate),
                new FmChannel(sampleRate),
                new FmChannel(sampleRate)};
        this.configure(0, volume);
        core = new SoundChip(clockRate, sampleRate, coreThreshold, 2, false);
        this.reset();
    }

    /**
     * Sets mode and the rates directly rather than through setMode2, so the prescaler is reapplied
     * even when mode is already 2. The timer values are zeroed first, so updateRates rebuilds the
     * periods from 0. With divider 6, timer A gets 72 * 1024 = 73728 clocks and timer B gets 1152
     * * 256 = 294912.
     */
    public final void reset() {
        // Chip.
        address = 0;
        status = 0;
        timerBValue = timerAValue = 0;
        timerBRunning = timerARunning = false;
        timerBIrqEnabled = timerAIrqEnabled = false;
        irqPending = false;

        // Voices.
        mode = 2;
        core.updateRates(clockRate, 2);
        updateRates(6);
        for (int i = 0; i < voices.length; ++i) {
            voices[i].reset();
        }

        // Core.
        core.reset();
        // Both timer flags may raise IRQs after a reset. Register 0x29 of the extended chip can
        // clear them again.
        flagBEnabled = flagAEnabled = true;
    }

    /**
     * Recomputes both timer periods from the stored timer values. Counters that are already
     * running are left alone, so a new period only applies at the next start or re-arm. Example:
     * divider 6 gives bases 72 and 1152, and 3993600 / 72 = 55466. Divider 2 gives 3993600 / 24 =
     * 166400.
     */
    protected int updateRates(final int divider) {
        timerABase = 12 * divider;
        timerBBase = 192 * divider;
        setTimerA(timerAValue);
        setTimerB(timerBValue);
        final int prescaled = clockRate / (12 * divider);
        for (int i = 0; i < voices.length; ++i) {
            voices[i].writeLfo(prescaled);
        }
        return prescaled;
    }

    /**
     * Registers 0x2d to 0x2f act when they are selected, with no data write. 0x2d and 0x2e OR bits
     * into the mode, so selecting both gives mode 3 in either order. 0x2f clears the mode to 0.
     */
    public final void setAddress(final int nextAddress) {
        address = nextAddress;
        if (address < 16) {
            core.selectRegister(address);
        } else {
            switch (address) {
                case 0x2d: {
                    setMode2(mode | 2);
                    break;
                }
                case 0x2e: {
                    setMode2(mode | 1);
                    break;
                }
                case 0x2f: {
                    setMode2(0);
                    break;
                }
            }
        }
    }

    /**
     * Returning early on an unchanged mode keeps repeated selections from rebuilding the rates.
     * Modes 0 and 1 use core divider 0 and FM divider 2. Mode 2 uses 2 and 6, and mode 3 uses 1
     * and 3.
     */
    private final void setMode2(final int nextMode) {
        if (nextMode == mode) {
            // Nothing to do.
            return;
        }
        mode = nextMode;

        switch (mode) {
            case 0: {
                core.updateRates(clockRate, 0);
                updateRates(2);
                break;
            }
            case 1: {
                System.out.println("FM:1/2 - SSG:1/1");
                core.updateRates(clockRate, 0);
                updateRates(2);
                break;
            }
            case 2: {
                core.updateRates(clockRate, 2);
                updateRates(6);
                break;
            }
            case 3: {
                core.updateRates(clockRate, 1);
                updateRates(3);
                break;
            }
        }
    }

    /**
     * Decodes against the address last given to setAddress, and ignores addresses that are not
     * listed. In the operator registers, bits 0-1 give the channel and bits 2-3 the operator
     * through slotMap. Example: 0x36 is channel 2, operator 1, slot 2.
     */
    public void writeData(final int data) {
        int operator;
        int channel;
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
                // Bits 6-7 pick the mode of voice 2, while setTimerControl reads only bits 0-5.
                voices[2].setMode(data >>> 6);
                break;
            }
            case 0x28: {
                // Key on/off on a channel.
                channel = data & 0x3;
                if (channel == 3) {
                    break;
                }
                voices[channel].keyOn(data);
                break;
            }
            case 0x30:
            case 0x31:
            case 0x32:
            case 0x34:
            case 0x35:
            case 0x36:
            case 0x38:
            case 0x39:
            case 0x3a:
            case 0x3c:
            case 0x3d:
            case 0x3e: {
                // Detune/multiple registers.
                operator = (address >>> 2) & 0x3;
                channel = address & 0x3;
                voices[channel].setOperatorAttack(slotMap[operator], data);
                break;
            }
            case 0x40:
            case 0x41:
            case 0x42:
            case 0x44:
            case 0x45:
            case 0x46:
            case 0x48:
            case 0x49:
            case 0x4a:
            case 0x4c:
            case 0x4d:
            case 0x4e: {
                operator = (address >>> 2) & 0x3;
                channel = address & 0x3;
                voices[channel].setOperatorDecay(slotMap[operator], data);
                break;
            }
            case 0x50:
            case 0x51:
            case 0x52:
            case 0x54:
            case 0x55:
            case 0x56:
            case 0x58:
            case 0x59:
            case 0x5a:
            case 0x5c:
            case 0x5d:
            case 0x5e: {
                operator = (address >>> 2) & 0x3;
                channel = address & 0x3;
                voices[channel].setOperatorSustain(slotMap[operator], data);
                break;
            }
            case 0x60:
            case 0x61:
            case 0x62:
            case 0x64:
            case 0x65:
            case 0x66:
            case 0x68:
            case 0x69:
            case 0x6a:
            case 0x6c:
            case 0x6d:
            case 0x6e: {
                operator = (address >>> 2) & 0x3;
                channel = address & 0x3;
                voices[channel].setOperatorRelease(slotMap[operator], data);
                break;
            }
            case 0x70:
            case 0x71:
            case 0x72:
            case 0x74:
            case 0x75:
            case 0x76:
            case 0x78:
            case 0x79:
            case 0x7a:
            case 0x7c:
            case 0x7d:
            case 0x7e: {
                operator = (address >>> 2) & 0x3;
                channel = address & 0x3;
                voices[channel].setOperatorSustainLevel(slotMap[operator], data);
                break;
            }
            case 0x80:
            case 0x81:
            case 0x82:
            case 0x84:
            case 0x85:
            case 0x86:
            case 0x88:
            case 0x89:
            case 0x8a:
            case 0x8c:
            case 0x8d:
            case 0x8e: {
                // Sustain level/release rate registers.
                operator = (address >>> 2) & 0x3;
                channel = address & 0x3;
                voices[channel].setOperatorKeyScale(slotMap[operator], data);
                break;
            }
            case 0x90:
            case 0x91:
            case 0x92:
            case 0x94:
            case 0x95:
            case 0x96:
            case 0x98:
            case 0x99:
            case 0x9a:
            case 0x9c:
            case 0x9d:
            case 0x9e: {
                // SSG-type envelope registers.
                operator = (address >>> 2) & 0x3;
                channel = address & 0x3;
                voices[channel].setOperatorMultiplier(slotMap[operator], data);
                break;
            }
            case 0xa0:
            case 0xa1:
            case 0xa2: {
                // Frequency low byte for operator 4.
                channel = address & 0x3;
                voices[channel].setFrequencyOp4(data);
                break;
            }
            case 0xa4: {
                // Frequency high byte for operator 4.
                voices[0].setDetune3(data);
                break;
            }
            case 0xa5: {
                voices[1].setDetune3(data);
                break;
            }
            case 0xa6: {
                voices[2].setDetune3(data);
                break;
            }
            case 0xa8:
            case 0xa9:
            case 0xaa: {
                // Frequency low byte for the special channel.
                channel = channelMap[address & 0x3];
                voices[2].setFrequencyOp(channel, data);
                break;
            }
            case 0xac:
            case 0xad:
            case 0xae: {
                // Frequency high byte for the special channel.
                channel = channelMap[address & 0x3];
                voices[2].setDetune(channel, data);
                break;
            }
            case 0xb0:
            case 0xb1:
            case 0xb2: {
                // The algorithm and feedback value for the channel.
                channel = address & 0x3;
                voices[channel].setPrescale(data);
                break;
            }
        }
    }

    /**
     * The timer expires after (1024 - value) steps of timerABase clocks. With base 72 and value
     * 1000, that is 72 * 24 = 1728. A running counter keeps its current count.
     */
    protected final void setTimerA(final int value) {
        timerAValue = value;
        timerAPeriod = timerABase * (1024 - timerAValue);
    }

    /**
     * With base 1152 and value 200, the period is 1152 * 56 = 64512 clocks.
     */
    protected final void setTimerB(final int value) {
        timerBValue = value;
        timerBPeriod = timerBBase * (256 - timerBValue);
    }

    /**
     * A counter is loaded only when its run bit changes from 0 to 1, so rewriting a set run bit
     * does not restart the timer. Clearing a run bit stops the timer but keeps its counter and
     * status flag.
     */
    protected final void setTimerControl(final int value) {
        // Run/stop control.
        if ((value & 0x1) == 1) {
            if (!timerARunning) {
                // Start timer A.
                timerARunning = true;
                timerACounter = timerAPeriod;

            }
        } else {
            timerARunning = false;

        }

        if ((value & 0x2) == 2) {
            if (!timerBRunning) {
                // Start timer B.
                timerBRunning = true;
                timerBCounter = timerBPeriod;

            }
        } else {
            timerBRunning = false;
        }

        // IRQ generation control.
        timerAIrqEnabled = (value & 0x4) == 0x4;
        timerBIrqEnabled = (value & 0x8) == 0x8;

        // Flag reset.
        if ((value & 0x10) == 0x10) {
            status &= ~0x1;
        }

        if ((value & 0x20) == 0x20) {
            status &= ~0x2;
        }

        // Recomputed only from status and the flagX gates, not from the IRQ enable bits. Disabling
        // IRQ generation therefore keeps a pending request, and only the reset bits 0x10 and 0x20
        // remove it.
        irqPending = ((flagAEnabled && (status & 0x1) == 0x1) || (flagBEnabled && (status & 0x2) == 0x2));
    }

    public final boolean isIrqPending() {
        return irqPending;
    }

    /**
     * Only the core registers can be read here. All other addresses read 0, and the timer flags
     * come from getStatus().
     */
    public int readStatus() {
        if (address < 16) {
            return core.readRegister();
        }

        return 0;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Ticks the internal timers; sets CPU IRQ requests if the timers expire.
     *
     * @param cycles The number of cycles that have passed since the last tick.
     *
     * @return Whether an IRQ was generated on this call.
     */
    public final boolean tickTimers(final int cycles) {
        // Each timer counts down by the given cycles and expires at zero or below. A flag is set
        // only if its IRQ enable bit is on and the flag is clear, so an unacknowledged flag is not
        // signalled again.
        boolean irq = false;

        if (timerARunning) {
            timerACounter -= cycles;

            if (timerACounter <= 0) {

                // Voice 2 is keyed off on every timer A expiry, whatever the IRQ settings.
                voices[2].keyOff();

                if (timerAIrqEnabled && (status & 0x1) == 0) {
                    // Set timer A flag.
                    status |= 0x1;
                    irq = flagAEnabled;
                    irqPending |= flagAEnabled;
                }

                // Re-arm and make sure we don't lose clocks.
                do {
                    // Adds whole periods until the counter is positive, so a long tick raises at
                    // most one flag and keeps the phase. Example: period 1728, counter 100, 4000
                    // cycles gives -3900, then 1284 after three additions. The loop ends only
                    // while timerAPeriod is positive.
                    timerACounter += timerAPeriod;

                } while (timerACounter <= 0);

            }
        }

        if (timerBRunning) {
            timerBCounter -= cycles;

            if (timerBCounter <= 0) {
                if (timerBIrqEnabled && (status & 0x2) == 0) {
                    // Set timer B flag.
                    status |= 0x2;
                    irq |= flagBEnabled;
                    irqPending |= flagBEnabled;
                }

                // Re-arm and make sure we don't lose clocks.
                do {
                    timerBCounter += timerBPeriod;
                } while (timerBCounter <= 0);

            }
        }

        return irq;
    }

    /**
     * Only the FM sum is scaled by outputShift. The core sample is added unscaled.
     */
    public int getSample() {
        return core.nextSample() +
                ((voices[0].nextSample() + voices[1].nextSample() + voices[2].nextSample()) >> outputShift);
    }

    public void configure(final int thingy, final int what) {
        switch (thingy) {
            case 0: {
                // Volume
                if (what == 0) {
                    // Volume 0 shifts the FM sum right by 29 bits, which nearly silences it. Other
                    // volumes give 15 - volume, so volume 3 shifts by 12.
                    outputShift = 29;
                } else {
                    outputShift = 12 - what + 3;
                }
                break;
            }
            case 1: {
                // Core volume
                core.buildVolumeTables(what);
            }
        }
    }
}
