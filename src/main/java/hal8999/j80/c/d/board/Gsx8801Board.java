/*
 * Emulates a sound board built from four SoundChip instances in two pairs, where each pair shares
 * one port and one volume setting. The CPU side drives each chip through an address hook that
 * selects a register and a data hook that writes it, and reads the selected register back through
 * the matching readCounter hook. render adds one sample from every chip. writeRegister rebuilds
 * the volume tables of one pair at a time, keyed by the same ids that getName labels.
 */
package hal8999.j80.c.d.board;

import emu.sound.SoundChip;

import hal8999.util.Utils;

public final class Gsx8801Board extends SoundBoard {
    private SoundChip
    psgA,
    psgB,
    psgC,
    psgD;
    
    private int
    lastOutput;

    /**
     * Chips A and B take ports[0] and chips C and D take ports[1], so ports needs at least two
     * entries; the last constructor flag is true for the first pair and false for the second.
     */
    protected Gsx8801Board(final int sampleRate, final int[] ports) {
        psgA = new SoundChip(1996800, sampleRate, ports[0], 0, true);
        psgB = new SoundChip(1996800, sampleRate, ports[0], 0, true);
        
        Utils.printLabeled("BUS", "GSX8801 #1 - AY38910 x2");        
        
        psgC = new SoundChip(1996800, sampleRate, ports[1], 0, false);
        psgD = new SoundChip(1996800, sampleRate, ports[1], 0, false);
        
        Utils.printLabeled("   ", "GSX8801 #2 - AY38910 x2");        
        lastOutput = 0;
    }
    
    /**
     * Resets all four chips and clears the latched sample so getLastOutput reads 0 until the next
     * renderAndLatch.
     */
    @Override
    public final void reset2(final boolean simple) {
        psgA.reset();
        psgB.reset();
        psgC.reset();
        psgD.reset();
        lastOutput = 0;
    }
    
    @Override
    public final void writeAddressB(final int e) {
        psgA.selectRegister(e);
    }
    
    @Override
    public final void writeDataB(final int e) {
        psgA.writeRegister(e);
    }
    
    @Override
    public final void writeAddressC(final int e) {
        psgB.selectRegister(e);
    }
           
    @Override
    public final void writeDataC(final int e) {
        psgB.writeRegister(e);
    }
    
    @Override
    public final void writeAddressD(final int e) {
        psgC.selectRegister(e);
    }
    
    @Override
    public final void writeDataD(final int e) {
        psgC.writeRegister(e);
    }
    
    /**
     * The control and rhythm hooks act as the address and data pair of the fourth chip:
     * writeControl picks the register that a following writeRhythm fills.
     */
    @Override
    public final void writeControl(final int e) {
        psgD.selectRegister(e);
    }
    
    @Override
    public final void writeRhythm(final int e) {
        psgD.writeRegister(e);
    }
    
    @Override
    public final int readCounterA() {
        return psgA.readRegister();
    }
    
    @Override
    public final int readCounterB() {
        return psgB.readRegister();
    }
    
    @Override
    public final int readCounterC() {
        return psgC.readRegister();
    }
    
    @Override
    public final int readCounterD() {
        return psgD.readRegister();
    }
    
    /**
     * Mixes by plain integer addition of one sample per chip, A to D, with no scaling; each call
     * advances all four chips by one sample.
     */
    @Override
    public final int render(final int col) {
        return psgA.nextSample()
              +psgB.nextSample()
              +psgC.nextSample()
              +psgD.nextSample();
    }
    
    /**
     * Same mix as render, also stored in lastOutput for getLastOutput.
     */
    @Override
    public final int renderAndLatch(final int col) {
        return lastOutput = psgA.nextSample()
                           +psgB.nextSample()
                           +psgC.nextSample()
                           +psgD.nextSample();
    }
    
    @Override
    public final int getLastOutput() {
        return lastOutput;
    }
    
    /**
     * Id 0 rebuilds the volume tables of chips A and B, id 1 those of C and D; any other id does
     * nothing.
     */
    @Override
    public final void writeRegister(final int id, final int value) {                    
        switch (id) {
            case 0x00:
                psgA.buildVolumeTables(value);
                psgB.buildVolumeTables(value);
                return;
            
            case 0x01:
                psgC.buildVolumeTables(value);
                psgD.buildVolumeTables(value);
                return;
            
            default:
                return;
        }
    }
    
    @Override
    public final String getName(final int id) {       
        switch (id) { 
            case 0x00:
                return "GSX8800 : #1";
            
            case 0x01:
                return "GSX8800 : #2";
            
            default:
                return null;
        }
    }
}
