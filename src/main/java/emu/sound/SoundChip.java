/*
 * Emulates a three-channel square-wave generator with a shared noise source and envelope,
 * programmed through 16 registers chosen by selectRegister. Register writes turn periods and
 * divisors into per-sample fixed-point steps scaled from baseStep and envelopeBaseStep, which
 * updateRates derives from the clock and sample rates. Each nextSample call sums the channels
 * whose tone and noise bits are both high, then advances the phases, the envelope and the noise
 * LFSR.
 */
package emu.sound;

public final class SoundChip {
    private boolean expMode;
    private boolean invert;
    /**
     * Phase increment per unit of period: a channel's step is baseStep / period, added to its
     * 16-bit phase each sample.
     */
    private int baseStep;
    private int sampleRate;
    private int regIndex;
    private int envelopeShape;
    /**
     * Bits 16 and up give the envelope position 0..63, and nextSample keeps the value below 64 <<
     * 16.
     */
    private int envelopeAccum;
    private int noiseAccum;
    private int noiseLfsr;
    private int noiseDivisor;
    private int envelopeDivisor;
    private int noiseStep;
    private int envelopeStep;
    private int envelopeBaseStep;

    private int[] regs;
    /**
     * Control register bits, where 1 means off: bits 0..2 gate tone on channels 0..2, and bits
     * 3..5 gate noise.
     */
    private int[] gates;
    private int[] toneStep;
    private int[] phase;
    private int[] noiseBits;
    private int[] phaseStep;
    private int[] periods;
    private int[] envelopeIndex;
    /**
     * The volumeTable row each channel reads in nextSample; fixed-volume rows repeat one level
     * across all 64 slots, so the envelope position has no effect on them.
     */
    private int[][] channelTable;
    private int[][] volumeTable;
    private static final int[] wrapBits;
    private static final int[] expTable;
    private static final int[] linearTable;

    static {

        // Indexed by envelopeShape: when the envelope passes step 63, 0x200000 (32 << 16) restarts
        // it in the continuation half of the row and 0 restarts the whole curve.
        wrapBits = new int[]{
                0x000000, 0x000000, 0x000000, 0x000000,
                0x000000, 0x000000, 0x000000, 0x000000,
                0x000000, 0x000000, 0x000000, 0x000000,
                0x000000, 0x000000, 0x000000, 0x000000,
                0x200000, 0x200000, 0x200000, 0x200000,
                0x200000, 0x200000, 0x200000, 0x200000,
                0x000000, 0x200000, 0x000000, 0x200000,
                0x000000, 0x200000, 0x000000, 0x200000
        };

        expTable = new int[32];
        expTable[0] = 0;
        // Index 31 is 16384 and each lower index is 2^-0.25 smaller, e.g. index 27 is 8192.
        for (int j = 1; j < 32; j++) {
            expTable[j] = (int) (16384 * Math.pow(2, -1 * (31 - j) * 0.25));
        }

        linearTable = new int[32];
        linearTable[0] = linearTable[1] = 0;
        for (int j = 2; j < 32; j++) {
            // Each pair 2k, 2k+1 takes expTable's odd entry, so fixed volume k steps by half an
            // octave, e.g. volume 14 gives 11585.
            linearTable[j] = expTable[j | 1];
        }
    }

    public final void updateRates(int clockRate, int expMode) {
        // The shift applies after the subtraction: clockRate << (9 - expMode). sampleRate must be
        // at least 32, or a divisor here is zero. Tone and noise steps derive from baseStep, and
        // the envelope step from envelopeBaseStep, so they are recomputed below.
        baseStep = (clockRate << 9 - expMode) / (sampleRate >>> 4);
        envelopeBaseStep = (clockRate << 9 - expMode) / (sampleRate >>> 5);
        this.setPeriod(0, this.periods[0]);
        this.setPeriod(1, this.periods[1]);
        this.setPeriod(2, this.periods[2]);
        this.setNoiseDivisor(this.noiseDivisor);
        this.setEnvelopeDivisor(this.envelopeDivisor);
    }

    public SoundChip(int clockRate, int sampleRate, int sndVolume, int expMode, boolean invert) {
        this.regs = new int[16];
        this.gates = new int[6];
        this.toneStep = new int[3];
        this.phase = new int[3];
        this.noiseBits = new int[3];
        this.phaseStep = new int[3];
        this.periods = new int[3];
        this.envelopeIndex = new int[3];
        this.channelTable = new int[3][64];
        this.volumeTable = new int[32][64];
        this.sampleRate = sampleRate;
        this.expMode = expMode != 0;
        this.invert = invert;
        // Runs before reset so that baseStep is set when reset's writes derive steps; expMode 2
        // shifts by 7 and any other value by 8.
        this.updateRates(clockRate, expMode == 2 ? 2 : 1);
        this.reset();
        if (sndVolume < 0) {
            // A negative volume skips table building, so every level stays zero until
            // buildVolumeTables runs.
            return;
        }
        this.buildVolumeTables(sndVolume);
    }

    public final void reset() {
        // Goes through writeRegister so that steps, gates and channel rows follow; register 7 at 0
        // turns every gate on.
        for (int j = 0; j < 14; j++) {
            this.selectRegister(j);
            this.writeRegister(0);
        }
        for (int k = 14; k < 16; k++) {
            this.selectRegister(k);
            this.writeRegister(255);
        }
        // The seed must be nonzero, because an all-zero register would shift in only zeros.
        this.noiseLfsr = 0x3FFFF;
    }

    public final void selectRegister(int regNum) {
        this.regIndex = regNum & 0x0F;
    }

    public final void writeRegister(int value) {
        this.regs[this.regIndex] = value;
        switch (this.regIndex) {
            case 0: // Fall through. Period Low
            case 2: // Fall through. Period Low
            case 4: { // Period Low
                int j = this.regIndex >>> 1;
                this.setPeriod(j, this.periods[j] & 0xF00 | value);
                break;
            }
            case 1: // Fall through. Period High
            case 3: // Fall through. Period High
            case 5: { // Period High
                int j = this.regIndex >>> 1;
                this.setPeriod(j, this.periods[j] & 0xFF | (value & 0xF) << 8);
                break;
            }
            case 6: { // Noise Tune
                this.setNoiseDivisor(value & 0x1F);
                break;
            }
            case 7: { // Control
                // Tone gates act at once through setToneGate, but noise gates act only when
                // nextSample next clocks the LFSR.
                this.gates[0] = value & 1;
                this.setToneGate(0, this.gates[0] == 0);
                this.gates[1] = value >>> 1 & 1;
                this.setToneGate(1, this.gates[1] == 0);
                this.gates[2] = value >>> 2 & 1;
                this.setToneGate(2, this.gates[2] == 0);
                this.gates[3] = value >>> 3 & 1;
                this.gates[4] = value >>> 4 & 1;
                this.gates[5] = value >>> 5 & 1;
                break;
            }
            case 8: // Fall through. Amplitude A
            case 9: // Fall through. Amplitude B
            case 10: { // Amplitude C
                int j = this.regIndex & 3;
                // Bit 4 switches the channel to the current envelope row; otherwise bits 0..3 pick
                // the fixed volume.
                this.envelopeIndex[j] = (value & 0x10) == 0 ? value & 0xF : this.envelopeShape;
                this.channelTable[j] = this.volumeTable[this.envelopeIndex[j]];
                break;
            }
            case 11: { // Env Tune Low
                this.setEnvelopeDivisor(this.envelopeDivisor & 0xFF00 | value);
                break;
            }
            case 12: { // Env Tune High
                this.setEnvelopeDivisor(this.envelopeDivisor & 0xFF | value << 8);
                break;
            }
            case 13: { // Env Shape
                // Bit 4 lifts shapes to rows 16..31; only channels already in envelope mode switch
                // rows, and clearing envelopeAccum restarts the curve at step 0.
                this.envelopeShape = (value & 0xF) | 0x10;
                if (this.envelopeIndex[0] > 15) {
                    this.envelopeIndex[0] = this.envelopeShape;
                    this.channelTable[0] = this.volumeTable[this.envelopeShape];
                }
                if (this.envelopeIndex[1] > 15) {
                    this.envelopeIndex[1] = this.envelopeShape;
                    this.channelTable[1] = this.volumeTable[this.envelopeShape];
                }
                if (this.envelopeIndex[2] > 15) {
                    this.envelopeIndex[2] = this.envelopeShape;
                    this.channelTable[2] = this.volumeTable[this.envelopeShape];
                }
                this.envelopeAccum = 0;
                break;
            }
            case 14: // I/O port A
            case 15: // I/O port B
                break;
        }
    }

    public final int readRegister() {
        return this.regs[this.regIndex];
    }

    /**
     * phaseStep[] holds the increment nextSample adds to phase. enabled=true corresponds to a 0
     * control bit.
     */
    private void setToneGate(int channel, boolean enabled) {
        if (enabled) {
            // With no playable period, bit 15 is set and stays set, so the channel's level is
            // gated only by noise.
            if (this.toneStep[channel] == 0) {
                this.phase[channel] |= 0x8000;
            }
            this.phaseStep[channel] = this.toneStep[channel];
        } else {
            this.phase[channel] |= 0x8000;
            this.phaseStep[channel] = 0;
        }
    }

    private void setPeriod(int channel, int period) {
        this.periods[channel] = period;
        // Steps above 32768, more than half the phase range, are treated like period 0; e.g.
        // baseStep 1000000 and period 564 give 1773, which flips bit 15 about every 18.5 samples.
        if (period != 0 && (this.toneStep[channel] = this.baseStep / period) <= 32768) {
            // A disabled tone keeps phaseStep 0 and picks up toneStep when setToneGate re-enables
            // it.
            if (this.gates[channel] == 0) {
                this.phaseStep[channel] = this.toneStep[channel];
            }
        } else {
            this.toneStep[channel] = 0;
            this.phaseStep[channel] = 0;
            if (this.gates[channel] == 0) {
                // Setting bit 15 holds an enabled channel whose period cannot be played high.
                this.phase[channel] |= 0x8000;
            }
        }
    }

    private void setNoiseDivisor(int divisor) {
        if (divisor == 0) {
            // 0 acts as 1, the fastest noise clock, and avoids a division by zero.
            divisor = 1;
        }
        this.noiseDivisor = divisor;
        this.noiseStep = this.baseStep / divisor;
    }

    private void setEnvelopeDivisor(int divisor) {
        if (divisor == 0) {
            // 0 acts as 65536, the slowest envelope, one past the 16-bit register maximum.
            divisor = 65536;
        }
        this.envelopeDivisor = divisor;
        this.envelopeStep = this.envelopeBaseStep / this.envelopeDivisor;
    }

    public final int nextSample() {
        final int k = this.envelopeAccum >>> 16;
        // Each channel adds its level only while phase bit 15 and its noise bit are both 1.
        // noiseBits start at 0, so output is zero until the noise clock first overflows.
        final int out = (this.phase[0] >>> 15 & this.noiseBits[0]) * this.channelTable[0][k] + (this.phase[1] >>> 15 & this.noiseBits[1]) * this.channelTable[1][k] + (this.phase[2] >>> 15 & this.noiseBits[2]) * this.channelTable[2][k];
        this.phase[0] += this.phaseStep[0];
        this.phase[0] &= 65535;
        this.phase[1] += this.phaseStep[1];
        this.phase[1] &= 65535;
        this.phase[2] += this.phaseStep[2];
        this.phase[2] &= 65535;
        this.envelopeAccum += this.envelopeStep;
        if (this.envelopeAccum >= 4194304) {
            // Keeps the position within 32 steps and ORs in wrapBits, e.g. 0x400100 becomes
            // 0x200100 (step 32) for shape 16 and 0x000100 (step 0) for shape 24.
            this.envelopeAccum = (this.envelopeAccum & 0x1FFFFF | wrapBits[this.envelopeShape]);
        }
        this.noiseAccum += this.noiseStep;
        // The LFSR advances at most once per sample, and the mask below keeps only the remainder
        // under 65536.
        if (this.noiseAccum >= 65536) {
            // 18-bit LFSR with taps at bits 16 and 13
            this.noiseLfsr = (this.noiseLfsr << 1 & 0x3FFFF | ((this.noiseLfsr >>> 16 ^ this.noiseLfsr >>> 13) & 1));
            final int m = this.noiseLfsr & 1;
            // A gate bit of 1 forces the noise bit high, which removes noise from that channel.
            this.noiseBits[0] = (this.gates[3] | m);
            this.noiseBits[1] = (this.gates[4] | m);
            this.noiseBits[2] = (this.gates[5] | m);
            this.noiseAccum &= 65535;
        }
        return out;
    }

    public final void buildVolumeTables(int baseVolume) {
        // Rows are filled in place, so channelTable entries that already point at them pick up the
        // new levels without any register writes.
        final int[][] volumeTable = this.volumeTable;
        final boolean expMode = this.expMode;
        final boolean invert = this.invert;
        int shift;
        // Each volume unit doubles the levels: 5 keeps the full 16384 and 4 halves it, while 0
        // shifts by 15 so every level becomes zero.
        if (baseVolume == 0) {
            shift = 15;
        } else {
            shift = 5 - baseVolume;
        }
        final int v = invert ? 1 : -1;
        for (int k = 0; k < 16; k++) {
            // Fixed volume k reads linearTable[2k], e.g. volume 15 at shift 0 stores -16384 in all
            // 64 slots.
            final int sign = v * (linearTable[k << 1] >>> shift);
            for (int j = 0; j < 64; j++) {
                volumeTable[k][j] = sign;
            }
        }
        int incr = 0;
        int j = 0;
        int initPos = 0;
        final int[] volsPtr = expMode ? expTable : linearTable;
        // Envelope tables: the first 32 steps are the initial ramp, the next 32 the continuation.
        for (int i = 16; i < 32; i++) {
            // Shape bits: bit 3 continues the curve after the first ramp, bit 2 ramps up rather
            // than down, and bits 1 and 0 choose how the second half moves.
            final boolean addDelta = (i & 8) == 8;
            final boolean startPeak = (i & 4) == 4;
            final boolean peakHold = (i & 2) == 2;
            final boolean appendPeak = (i & 1) == 1;
            final int dir = startPeak ? 1 : -1;
            final int zeroLevel = (dir == 1) ? 0 : 31;
            int l = 0;
            int offset = 0;
            while (l < 32) {
                offset = dir * l;
                volumeTable[i][l] = v * (volsPtr[zeroLevel + offset] >>> shift);
                l++;
            }
            if (addDelta) {
                // With bit 0, the second half holds the ramp's start level if bit 1 is set, or its
                // end level otherwise; without bit 0, bit 1 runs the ramp backward and its absence
                // repeats it, e.g. shape 30 falls from 31 to 0 after rising.
                initPos = (appendPeak ? (peakHold ? zeroLevel : (zeroLevel + offset)) : (peakHold ? (zeroLevel + offset) : zeroLevel));
                incr = (appendPeak ? 0 : (peakHold ? (-dir) : dir));
            } else {
                // Without bit 3, the second half stays at index 0, which is the zero level.
                initPos = 0;
                incr = 0;
            }
            int step = 0;
            while (l < 64) {
                volumeTable[i][l] = v * (volsPtr[initPos + step * incr] >>> shift);
                l++;
                step++;
            }
        }
    }
}
