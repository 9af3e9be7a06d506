/*
 * Emulates a board of four SoundChip instances sharing one port, driven through two hooks.
 * writeLatch holds a data byte, and writeMode either stores a mode byte or, when given zero,
 * applies the held byte to the chips the mode byte selects. render mixes one sample from each chip
 * by addition.
 */
package hal8999.j80.c.d.board;

import emu.sound.SoundChip;

import hal8999.util.Utils;

public final class Synth12chBoard extends SoundBoard {
    private SoundChip[]
    chips = new SoundChip[4];
    
    private int
    dataLatch,
    modeLatch,
    lastOutput;

    /**
     * All four chips take ports[0]; the first two pass true as the last flag and the other two
     * false.
     */
    protected Synth12chBoard(final int sampleRate, final int[] ports) {
        chips[0] = new SoundChip(1996800, sampleRate, ports[0], 0, true);
        chips[1] = new SoundChip(1996800, sampleRate, ports[0], 0, true);
        chips[2] = new SoundChip(1996800, sampleRate, ports[0], 0, false);
        chips[3] = new SoundChip(1996800, sampleRate, ports[0], 0, false);
        
        Utils.printLabeled("BUS", "12ch Synthesizer [Oh!PC] - AY38910 x4");
        init();
    }
    
    private void init() {
        // Both latches start at 0xFF, so a zero written to writeMode right after reset makes every
        // chip select register 0xFF.
        dataLatch = 0xFF;
        modeLatch = 0xFF;
        lastOutput = 0;
    }
     
    @Override
    public final void reset2(final boolean simple) {
        chips[0].reset();
        chips[1].reset();
        chips[2].reset();
        chips[3].reset();
        init();
    }
    
    @Override
    public final void writeLatch(final int value) {
        dataLatch = value;
    }
    
    /**
     * Bits 2i and 2i+1 of modeLatch steer chip i: 3 selects a register, 2 writes data, and 0 or 1
     * leaves the chip alone. For example, 0x0B selects on chip 0, writes on chip 1 and skips chips
     * 2 and 3. Because zero is the strobe, modeLatch never holds zero.
     */
    @Override
    public final void writeMode(final int status) {
        if (status == 0) {
            for (int i = 0; i < 4; i++) {
                switch (modeLatch >>> (i << 1) & 3) { 
                    case 2:
                        chips[i].writeRegister(dataLatch);
                        break;
                        
                    case 3:
                        chips[i].selectRegister(dataLatch);
                        break;
                }
            }
        } else {
            modeLatch = status;
        }
    }
    
    @Override
    public final int render(final int col) {
        return chips[0].nextSample()
              +chips[1].nextSample()
              +chips[2].nextSample()
              +chips[3].nextSample();
    }
    
    /**
     * Same sum as render, kept in lastOutput for getLastOutput.
     */
    @Override
    public final int renderAndLatch(final int col) {
        return lastOutput = chips[0].nextSample()
                           +chips[1].nextSample()
                           +chips[2].nextSample()
                           +chips[3].nextSample();
    }
    
    @Override
    public final int getLastOutput() {
        return lastOutput;
    }
    
    /**
     * Id 0 rebuilds the volume tables on all four chips; any other id does nothing.
     */
    @Override
    public final void writeRegister(final int id, final int value) {
        switch (id) {
            case 0x00:
                chips[0].buildVolumeTables(value);
                chips[1].buildVolumeTables(value);
                chips[2].buildVolumeTables(value);
                chips[3].buildVolumeTables(value);
                return;
            
            default:
                return;
        }
    }
    
    @Override
    public final String getName(final int id) {
        switch (id) { 
            case 0x00:
                return "12ch Synthesizer [Oh!PC]";
            
            default:
                return null;
        }
    }
}
