/*
 * Holds two three-register port sets, sides 0 and 1, where ch ^ 1 names the opposite side. Each
 * setter updates its own side and mirrors the value into the other side, with ports 0 and 1
 * swapped and port 2's nibbles exchanged, so what one side writes the other reads back. setEnabled
 * resets every register and the public state together.
 */
package emu.io;

/**
 * Two cross-connected port sets: a write to one side's first port is seen on the
 * other side's second port and vice versa, and the third port is split by nibble.
 */
public final class PulseChannels {
    public int state;

    private int[][] registers;


    public PulseChannels() {
        this.registers = new int[2][3];
        this.setEnabled(false);
    }

    public final void setPeriodLow(int ch, int val) {
        int ch2 = ch ^ 1;
        registers[ch][0] = val;
        registers[ch2][1] = val;
    }

    public final void setPeriodHigh(int ch, int val) {
        int ch2 = ch ^ 1;
        registers[ch][1] = val;
        registers[ch2][0] = val;
    }

    public final void setEnvelope(int ch, int val) {
        int ch2 = ch ^ 1;
        // E.g. val 0xA7 on side 1 puts 0xA into side 1's high nibble and into side 0's low nibble,
        // and the low bits of val are dropped.
        registers[ch][2] = (val & 0xF0) | (registers[ch][2] & 0xF);
        registers[ch2][2] = (registers[ch2][2] & 0xF0) | (val >>> 4);
    }

    public final void setControl(int ch, int val) {
        int ch2 = ch ^ 1;
        if ((val & 0x80) == 0) {
            // Single bit set/reset on the third port
            int v = (val >>> 1) & 7;
            if ((val & 1) == 0) {
                registers[ch][2] &= (0xFF7F >>> (7 - v));
                // Bit v on this side maps to bit (v + 4) & 7 on the other, e.g. val 0x0B (v 5, bit
                // 0 set) sets bit 5 here and bit 1 there.
                registers[ch2][2] &= (0xFF7F >>> (3 + (v & 4) - (v & 3)));
            } else {
                registers[ch][2] |= (0x80 >>> (7 - v));
                registers[ch2][2] |= (0x80 >>> (3 + (v & 4) - (v & 3)));
            }
        } else {
            // With bit 7 set, the value's other bits are ignored and only the opposite side is
            // cleared.
            registers[ch2][0] = registers[ch2][1] = 0;
            registers[ch2][2] &= 0xF0;
        }
    }

    public final int getPeriodLow(int ch) {
        return registers[ch][0];
    }

    public final int getPeriodHigh(int ch) {
        return registers[ch][1];
    }

    public final int getEnvelope(int ch) {
        return registers[ch][2];
    }

    public final void setEnabled(boolean enabled) {
        if (enabled) {
            registers[0][0] = registers[0][1] = registers[0][2] = 0;
            registers[1][0] = registers[1][1] = registers[1][2] = 0;
            state = 0;
        } else {
            registers[0][0] = registers[0][1] = registers[0][2] = 0xFF;
            registers[1][0] = registers[1][1] = registers[1][2] = 0xFF;
            state = 0x08;
        }
    }
}
