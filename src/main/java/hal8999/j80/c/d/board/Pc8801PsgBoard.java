/*
 * Emulates a board of two SoundChip instances on one port, plus programmable period counters. Only
 * the first counter sets bit 4 on the TapeDecoder when it runs out. writeMode2 sets each counter's
 * load mode and BCD flag. The channel and seek hooks feed bytes through writeChannelPair,
 * computePeriod turns the byte pair into a count, and render subtracts the amount it is given from
 * that count on each sample. Reset restores the chips and disarms the counters but keeps the
 * modes, flags and stored bytes.
 */
package hal8999.j80.c.d.board;

import emu.sound.SoundChip;

import hal8999.j80.peripheral.TapeDecoder;

import hal8999.util.Utils;

public final class Pc8801PsgBoard extends SoundBoard {
    private SoundChip
    chipA,
    chipB;
    
    private int[][]
    registerPairs = new int[3][2];
    
    private int[]
    pairModes = new int[4],
    periodCounters = new int[4];
    
    private boolean[]
    bcdFlags = new boolean[4];
    
    private TapeDecoder
    interrupter;
    
    private int
    irqLevel,
    lastOutput;

    protected Pc8801PsgBoard(final int sampleRate, final int[] ports, final TapeDecoder interrupter, final boolean swap, final boolean alt) {
        this.interrupter = interrupter;
        // The level is 3 when exactly one of swap and alt is set, otherwise 4; in this class it
        // feeds only the startup label.
        irqLevel = swap ^ alt ? 0x03:0x04;
        
        chipA = new SoundChip(1996800, sampleRate, ports[0], 0, true);
        chipB = new SoundChip(1996800, sampleRate, ports[0], 0, true);
        
        Utils.printLabeled("BUS", "PC-8801-10 - AY-3-8910 x2 (INT" + irqLevel + ')');
        
        init();
    }
    
    /**
     * A counter of -1 is disarmed: render skips any negative counter, so nothing fires until
     * computePeriod loads a new count.
     */
    private void init() {
        lastOutput = 0;
        
        for (int i = 0; i < 4; i++) {
            periodCounters[i] = -1;
        }
    }
    
    @Override
    public final void reset2(final boolean simple) {
        chipA.reset();
        chipB.reset();
        init();
    }
    
    @Override
    public final void writeAddressB(final int e) {
        chipA.selectRegister(e);
    }
    
    @Override
    public final void writeDataB(final int e) {
        chipA.writeRegister(e);
    }
    
    @Override
    public final void writeAddressC(final int e) {
        chipB.selectRegister(e);
    }
           
    @Override
    public final void writeDataC(final int e) {
        chipB.writeRegister(e);
    }
    
    @Override
    public final void writeChannelC(final int e) {
        writeChannelPair(0, e);
    }
    
    @Override
    public final void writeChannelD(final int e) {
        writeChannelPair(1, e);
    }
    
    @Override
    public final void writeSeek(final int e) {
        writeChannelPair(2, e);
    }
    
    /**
     * The top two bits choose counter 0 to 3, bits 4-5 the load mode and bit 0 BCD counting; for
     * example 0x31 selects counter 0, mode 3, BCD on.
     */
    @Override
    public final void writeMode2(final int e) {
        final int id = e >>> 6;
        bcdFlags[id] = (e & 0x01) == 0x01;
        pairModes[id] = e >>> 4 & 0x03;
    }
    
    @Override
    public final int readCounterA() {
        return chipA.readRegister();
    }
    
    @Override
    public final int readCounterB() {
        return chipB.readRegister();
    }
      
    /**
     * Index 0 of a pair is the low byte and index 1 the high byte. Mode 1 replaces the low byte
     * and mode 2 the high byte, each reloading the counter at once. Mode 3 stores the low byte and
     * marks the high slot with -1, so the next write takes the first branch, fills the high byte
     * and starts counting; otherwise mode 0 leaves the write unused.
     */
    private void writeChannelPair(final int id, final int value) {
        if (registerPairs[id][1] == -1) {
            registerPairs[id][1] = value;
            computePeriod(id);
       
        } else {
        
            switch (pairModes[id]) {
                case 1:
                    registerPairs[id][0] = value;
                    computePeriod(id);
                    break;
            
                case 2:
                    registerPairs[id][1] = value;
                    computePeriod(id);
                    break;
            
                case 3:
                    registerPairs[id][0] = value;
                    registerPairs[id][1] = -1;
                    break;
            }
        }
    }
    
    // period is either a four-digit BCD value or a 16-bit binary value; zero means 0x10000
    private void computePeriod(final int id) {
        // example: bytes 0x12 and 0x34 give 1234 with BCD set and 0x1234 without it
        int period = bcdFlags[id] ? ((registerPairs[id][1] >> 4) * 10 + (registerPairs[id][1] & 0x0F)) * 100
                                   +(registerPairs[id][0] >> 4) * 10 + (registerPairs[id][0] & 0x0F) : (registerPairs[id][1] << 8) +registerPairs[id][0];
    
        if (period == 0) {
            period = 0x10000;
        }
        
        // The count is stored doubled, so a period of 0x1234 (4660) loads 9320 and a zero period
        // loads 0x20000.
        periodCounters[id] = period << 1;
    }
    
    @Override
    public final int render(final int col) {
        // Once counter 0 drops below zero, bit 4 is set and the counter stays negative, so it
        // fires once per load rather than repeating.
        if (periodCounters[0] >= 0 && (periodCounters[0] -= col) < 0)
            interrupter.setBit(4);
        
        return chipA.nextSample() + chipB.nextSample();
    }
    
    /**
     * Same counting as render, with the sample kept in lastOutput.
     */
    @Override
    public final int renderAndLatch(final int col) {
        if (periodCounters[0] >= 0 && (periodCounters[0] -= col) < 0)
            interrupter.setBit(4);
        
        return lastOutput = chipA.nextSample() + chipB.nextSample();
    }
    
    @Override
    public final int getLastOutput() {
        return lastOutput;
    }
    
    /**
     * Id 0 rebuilds the volume tables of both chips; any other id does nothing.
     */
    @Override
    public final void writeRegister(final int id, final int value) {                    
        switch (id) {
            case 0x00:
                chipA.buildVolumeTables(value);
                chipB.buildVolumeTables(value);
                return;
            
            default:
                return;
        }
    }
    
    @Override
    public final String getName(final int id) {       
        switch (id) { 
            case 0x00:
                return "PC-8801-10";
            
            default:
                return null;
        }
    }
}
