/*
 * Emulates a card with one SoundChip and four interval counters that set bits on the TapeDecoder.
 * Counters 0 to 3 are programmed through writeLatch, writeMode, writeStatus and writeSlot. Each
 * takes a control byte, and when that byte has bit 2 set, a period byte after it. render steps
 * every running counter by the amount it is given, with counter 3 able to count expiries of
 * counter 2 instead, and then returns one chip sample.
 */
package hal8999.j80.c.d.board;

import emu.sound.SoundChip;

import hal8999.j80.peripheral.TapeDecoder;

import hal8999.util.Utils;

public final class PsgCardBoard extends SoundBoard {
    private SoundChip
    psg;
    
    /**
     * Per-counter control byte; bit 2 set means the next write to that counter is a period, and it
     * is cleared once the period arrives.
     */
    private int[]
    controls = new int[4];
    
    /**
     * active makes a counter count down in render, held[3] makes counter 3 count counter 2
     * expiries, and invert lets an expiry set the counter's bit.
     */
    private boolean[]
    active = new boolean[4],
    held = new boolean[4],
    invert = new boolean[4];
     
    private int[]
    channelNumbers = new int[4],
    periods = new int[4],
    counters = new int[4];
    
    private TapeDecoder
    interrupter;
    
    private int
    lastOutput;

    protected PsgCardBoard(final int sampleRate, final int[] ports, final TapeDecoder interrupter) {
        this.interrupter = interrupter;
        psg = new SoundChip(1996800, sampleRate, ports[0], 0, true);
        Utils.printLabeled("BUS", "PSG Card [I/O] - AY-3-8912/8910");
        // Channel numbers change only here and in writeLatch, so reset keeps them.
        channelNumbers[3] = channelNumbers[2] = channelNumbers[1] = channelNumbers[0] = 0;
        init();
    }
    
    private void init() {
        lastOutput = 0;
        controls[3] = controls[2] = controls[1] = controls[0] = 0;
        active[3] = active[2] = active[1] = active[0] = false;
        held[3] = held[2] = held[1] = held[0] = false;
        invert[3] = invert[2] = invert[1] = invert[0] = false;
    }
     
    @Override
    public final void reset2(final boolean simple) {
        psg.reset();
        init();
    }
    
    @Override
    public final void writeAddress(final int value) {
        psg.selectRegister(value);
    }
           
    @Override
    public final void writeData(final int value) {
        psg.writeRegister(value);
    }
    
    /**
     * While counter 0 expects a control byte, an even value programs no counter but sets the four
     * bit numbers to (value & 0xF8) >>> 1 with 0 to 3 ORed in; for example 0x28 gives 0x14, 0x15,
     * 0x16 and 0x17.
     */
    @Override
    public final void writeLatch(final int value) {
        if ((controls[0] & 0x04) == 0) {
            if ((value & 1) != 0) {
                writeChannelRegister(0, value);
            
            } else {
                // set channel numbers for all
                final int number = (value & 0xF8) >>> 1;
                channelNumbers[0] = number;
                channelNumbers[1] = number | 1;
                channelNumbers[2] = number | 2;
                channelNumbers[3] = number | 3;
            }
             
        } else {
            writeChannelRegister(0, value);
        }
    }
    
    @Override
    public final void writeMode(final int value) {
        writeChannelRegister(1, value);
    }
    
    @Override
    public final void writeStatus(final int value) {
        writeChannelRegister(2, value);
    }
    
    @Override
    public final void writeSlot(final int value) {
        writeChannelRegister(3, value);
    }
    
    /**
     * A control write records the byte, takes bit 7 as invert, and stops the counter when bit 1 is
     * set. A period write with control bit 6 clear shifts the byte left 4, or 8 if bit 5 is set
     * (0x10 gives 256 or 4096), and starts the counter. With bit 6 set, the raw byte becomes a
     * held count that only counter 3 uses. Control bit 1 also reloads the counter now; without it
     * the counter carries on from its old count.
     */
    private void writeChannelRegister(final int id, final int value) {
        if ((controls[id] & 0x04) == 0) {
            controls[id] = value;
            invert[id] = (value & 0x80) == 0x80;
            
            if ((value & 0x02) == 0x02) {
                held[id] = active[id] = false;
            }
        
        } else {
            if ((controls[id] & 0x40) == 0) {
                periods[id] = value << ((controls[id] & 0x20) == 0 ? 4:8);
                active[id] = true;
                held[id] = false;
            
            } else {
                periods[id] = value;
                held[id] = true;
                active[id] = false;
            }
            
            if ((controls[id] & 0x02) == 0x02) {
                counters[id] = periods[id];
            }
            
            // Clears bit 2 so the following write is taken as a control byte again.
            controls[id] = controls[id] & 0xFB;
        }
    }
       
    @Override
    public final int render(final int col) {
    
        // On reaching zero or below, a counter reloads its full period, dropping the overshoot,
        // and sets its bit only when invert is set.
        if (active[0] && (counters[0] -= col) <= 0) {
            if (invert[0]) {
                interrupter.setBit(channelNumbers[0]);
            }
            counters[0] = periods[0];
        }
        
        if (active[1] && (counters[1] -= col) <= 0) {
            if (invert[1]) {
                interrupter.setBit(channelNumbers[1]);
            }
            counters[1] = periods[1];
        }
        
        if (active[2] && (counters[2] -= col) <= 0) {
        
            // Each expiry of counter 2 takes one from a held counter 3, so a held count of 3 fires
            // on every third counter 2 expiry.
            if (held[3] && --counters[3] <= 0) {
                if (invert[3]) {
                    interrupter.setBit(channelNumbers[3]);
                }
                counters[3] = periods[3];
            }
        
            counters[2] = periods[2];
        }
        
        if (active[3] && (counters[3] -= col) <= 0) {
            if (invert[3]) {
                interrupter.setBit(channelNumbers[3]);
            }
            counters[3] = periods[3];
        }
        
        return psg.nextSample();
    }
    
    /**
     * Same counter stepping as render, with the sample kept in lastOutput.
     */
    @Override
    public final int renderAndLatch(final int col) {
        if (active[0] && (counters[0] -= col) <= 0) {
            if (invert[0]) {
                interrupter.setBit(channelNumbers[0]);
            }
            counters[0] = periods[0];
        }
        
        if (active[1] && (counters[1] -= col) <= 0) {
            if (invert[1]) {
                interrupter.setBit(channelNumbers[1]);
            }
            counters[1] = periods[1];
        }
        
        if (active[2] && (counters[2] -= col) <= 0) {
        
            if (held[3] && --counters[3] <= 0) {
                if (invert[3]) {
                    interrupter.setBit(channelNumbers[3]);
                }
                counters[3] = periods[3];
            }
        
            counters[2] = periods[2];
        }
        
        if (active[3] && (counters[3] -= col) <= 0) {
            if (invert[3]) {
                interrupter.setBit(channelNumbers[3]);
            }
            counters[3] = periods[3];
        }
        
        return lastOutput = psg.nextSample();
    }
    
    @Override
    public final int getLastOutput() {
        return lastOutput;
    }
    
    /**
     * Id 0 rebuilds the chip's volume tables; any other id does nothing.
     */
    @Override
    public final void writeRegister(final int id, final int value) {                
        switch (id) {
            case 0x00:
                psg.buildVolumeTables(value);
                return;
            
            default:
                return;
        }
    }
    
    @Override
    public final String getName(final int id) {       
        switch (id) { 
            case 0x00:
                return "PSG Card [I/O]";
            
            default:
                return null;
        }
    }
}
