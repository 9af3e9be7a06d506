/*
 * Emulates a board with one BaseSoundChip on two ports whose timers can set an interrupt bit on
 * the TapeDecoder. writeAdpcm and writeFlag pass an address and then data to the chip, and
 * writeBank gates the interrupt with bit 7. render ticks the chip timers by the amount it is given
 * before fetching a sample.
 */
package hal8999.j80.c.d.board;

import hal8999.j80.sound.chip.BaseSoundChip;

import hal8999.j80.peripheral.TapeDecoder;

import hal8999.util.Utils;

public final class Ym2203Board extends SoundBoard {
    private BaseSoundChip
    fmChip;
 
    private TapeDecoder
    interrupter;
    
    private boolean
    irqEnabled;
    
    private int
    statusRegister,
    irqLevel,
    lastOutput;

    protected Ym2203Board(final int sampleRate, final int[] ports, final TapeDecoder interrupter, final boolean alt1, final boolean alt2) {
        this.interrupter = interrupter;
        // Level 3 when exactly one of alt1 and alt2 is set, otherwise 4.
        irqLevel = alt1 ^ alt2 ? 0x03:0x04;
        
        fmChip = new BaseSoundChip(3993600, sampleRate, ports[0], ports[1], false);
        Utils.printLabeled("BUS", "PC-8801-11 - YM2203 (INT" + irqLevel + ')');
        
        init();
    }
    
    /**
     * Interrupts start disabled, so readLevel returns 0x80 until writeBank clears bit 7.
     */
    private void init() {
        irqEnabled = false;
        statusRegister = irqEnabled ? 0 : 0x80;
        lastOutput = 0;
    }
    
    @Override
    public final void reset2(final boolean simple) {
        fmChip.reset();
        init();
    }
    
    @Override
    public final void writeAdpcm(final int e) {
        fmChip.setAddress(e);
    }
    
    @Override
    public final void writeFlag(final int e) {
        fmChip.writeData(e);
    }
    
    /**
     * Bit 7 clear enables the interrupt, and readLevel returns the byte masked to bit 7. When the
     * interrupt goes from disabled to enabled, a request the chip already reports as pending sets
     * the bit at once.
     */
    @Override
    public final void writeBank(final int e) {
        final boolean prev = irqEnabled;
        statusRegister = e & 0x80;
        irqEnabled = (statusRegister == 0);
        
        if (!prev && irqEnabled) {
            if (fmChip.isIrqPending()) {
                interrupter.setBit(irqLevel);
            }
        }
    }
    
    @Override
    public final int readStatus() {
        return fmChip.getStatus();
    }
    
    @Override
    public final int readData() {
        return fmChip.readStatus();
    }
    
    @Override
    public final int readLevel() {
        return statusRegister;
    }
    
    @Override
    public final int render(final int col) {
        // A timer event while disabled sets nothing here; it takes effect only if the chip still
        // reports it pending when writeBank enables again.
        if (fmChip.tickTimers(col) && irqEnabled) {
            interrupter.setBit(irqLevel);
        }
                                       
        return fmChip.getSample();
    }
    
    @Override
    public final int renderAndLatch(final int col) {
        if (fmChip.tickTimers(col) && irqEnabled) {
            interrupter.setBit(irqLevel);
        }
                                                     
        return lastOutput = fmChip.getSample();
    }
    
    @Override
    public final int getLastOutput() {
        return lastOutput;
    }
    
    @Override
    public final void writeRegister(final int id, final int value) {                       
        switch (id) {
            case 0x00:
                fmChip.configure(0, value);
                return;
            
            case 0x01:
                fmChip.configure(1, value);
                return;
            
            default:
                return;
        }
    }
    
    @Override
    public final String getName(final int id) {       
        switch (id) { 
            case 0x00:
                return "PC-8801-11 : FM";
            
            case 0x01:
                return "PC-8801-11 : SSG";
            
            default:
                return null;
        }
    }
}
