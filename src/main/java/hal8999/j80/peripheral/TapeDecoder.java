/*
 * Keeps up to eight pending bits and a mask of how many of them count. hasBits is recomputed after
 * every change, so isPending stays current. setBit, which the cassette deck calls with 0, and
 * setMask add or remove bits. consumeBit takes the lowest pending bit and narrows the mask to the
 * bits below it, and extendMask widens the mask one bit at a time.
 */
package hal8999.j80.peripheral;

import hal8999.j80.core.cpu.BasLoader;

public final class TapeDecoder extends BasLoader {

    private int bitState;
    private int bitWidth;
    private int bitMask;
    private boolean hasBits;

    public TapeDecoder() {
        reset();
    }

    public final void reset() {
        bitWidth = 0;
        bitMask = 0;
        bitState = 0;
        hasBits = false;
    }

    public final void setWidth(int data) {
        // Bit value 8 selects all eight bits, otherwise the low three bits give the width; for
        // example, 5 gives width 5 and mask 0x1F.
        bitWidth = ((data & 8) == 8 ? 8 : (data & 7));
        bitMask = 255 >>> (8 - bitWidth);
        hasBits = (bitState & bitMask) != 0;
    }

    public final void setBit(int pos) {
        bitState |= (1 << pos);
        hasBits = (bitState & bitMask) != 0;
    }

    public final void setMask(int inv) {
        bitState &= inv;
        hasBits = (bitState & bitMask) != 0;
    }

    protected final boolean isPending() {
        return hasBits;
    }

    /**
     * For example, state 0b0110 with mask 0xFF clears bit 1, narrows the mask to 1 and returns 2.
     * With nothing pending the loop runs out and returns twice the width.
     */
    protected final int consumeBit() {
        int ff = (bitState & bitMask);
        int bits = 0;
        while (bits < bitWidth) {
            if ((ff & 1) == 1) {
                bitState ^= (1 << bits);
                // When bits is 0 the shift by 8 gives a mask of 0, so no bits count until
                // extendMask widens it.
                bitMask = 255 >>> (8 - bits);
                hasBits = (bitState & bitMask) != 0;
                break;
            }
            ff >>>= 1;
            bits++;
        }
        return (bits << 1);
    }

    protected final void extendMask() {
        bitMask = (bitMask << 1) | 1;
        hasBits = (bitState & bitMask) != 0;
    }
}
