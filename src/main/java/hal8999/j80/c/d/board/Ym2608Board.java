/*
 * Emulates a board with one ExtendedSoundChip on four ports. It uses the same address, data and
 * bit-7 interrupt gate as Ym2203Board, and adds rhythm access and file hooks for the chip's sample
 * memory. render ticks the chip timers and returns its sample. The latched sample lives in the
 * chip rather than in this class.
 */
package hal8999.j80.c.d.board;

import hal8999.j80.sound.chip.ExtendedSoundChip;

import hal8999.j80.peripheral.TapeDecoder;

import hal8999.util.Utils;

import java.io.File;

public final class Ym2608Board extends SoundBoard {
    private ExtendedSoundChip
    chip;
 
    private TapeDecoder
    interrupter;
    
    private boolean
    irqEnabled;
    
    private int
    statusRegister,
    irqLevel;

    protected Ym2608Board(final int sampleRate, final int[] ports, final TapeDecoder interrupter, final boolean alt) {
        this.interrupter = interrupter;
        // Level 3 when alt is set, otherwise 4.
        irqLevel = alt ? 0x03:0x04;
        
        chip = new ExtendedSoundChip(7987200, sampleRate, ports[0], ports[1], ports[2], ports[3], false);
        Utils.printLabeled("BUS", "PC-8801-23 - YM2608 (INT" + irqLevel + ')');
        
        init();
    }
    
    /**
     * Unlike Ym2203Board, interrupts start enabled with statusRegister 0, and each reset2 enables
     * them again.
     */
    private void init() {
        irqEnabled = true;
        statusRegister = irqEnabled ? 0 : 0x80;
    }
    
    @Override
    public final void reset2(final boolean simple) {
        // simple is passed on to the chip's own reset.
        chip.resetChip(simple);
        init();
    }
    
    @Override
    public final void writeAdpcm(final int e) {
        chip.setAddress(e);
    }
    
    @Override
    public final void writeFlag(final int e) {
        chip.writeData(e);
    }
    
    /**
     * Bit 7 clear enables the interrupt; when it is enabled again, a request the chip already
     * reports as pending sets the bit at once.
     */
    @Override
    public final void writeBank(final int e) {
        final boolean prev = irqEnabled;
        statusRegister = e & 0x80;
        irqEnabled = (statusRegister == 0);
        
        if (!prev && irqEnabled) {
            if (chip.isIrqPending()) {
                interrupter.setBit(irqLevel);
            }
        }
    }
    
    /**
     * writeCommand sets a chip address without data, and writeChannelA below writes rhythm data.
     */
    @Override
    public final void writeCommand(final int e) {
        chip.setAddressOnly(e);
    }
    
    @Override
    public final void writeChannelA(final int e) {
        chip.writeRhythm(e);
    }
    
    @Override
    public final int readStatus() {
        return chip.getStatus();
    }
    
    @Override
    public final int readData() {
        return chip.readStatus();
    }
    
    @Override
    public final int readLevel() {
        return statusRegister;
    }
    
    /**
     * The two count reads return the chip's rhythm level and rhythm volume.
     */
    @Override
    public final int readCountA() {
        return chip.getRhythmLevel();
    }
    
    @Override
    public final int readCountB() {
        return chip.getRhythmVolume();
    }
    
    @Override
    public final int render(final int col) {
        if (chip.tickTimers(col) && irqEnabled) {
            interrupter.setBit(irqLevel);
        }
                                       
        return chip.getSample();
    }
    
    /**
     * Takes the sample from getSampleDirect; getLastOutput asks the chip for getCachedSample,
     * since this class keeps no lastOutput field.
     */
    @Override
    public final int renderAndLatch(final int col) {
        if (chip.tickTimers(col) && irqEnabled) {
            interrupter.setBit(irqLevel);
        }
                                       
        return chip.getSampleDirect();
    }
    
    @Override
    public final int getLastOutput() {
        return chip.getCachedSample();
    }
    
    /**
     * Ids 0 to 3 go to the chip's configure with the same id, matching the FM, SSG, RHYTHM and
     * ADPCM names in getName; any other id does nothing.
     */
    @Override
    public final void writeRegister(final int id, final int value) {                       
        switch (id) {
            case 0x00:
                chip.configure(0, value);
                return;
            
            case 0x01:
                chip.configure(1, value);
                return;
            
            case 0x02:
                chip.configure(2, value);
                return;
            
            case 0x03:
                chip.configure(3, value);
                return;
            
            default:
                return;
        }
    }
    
    @Override
    public final String getName(final int id) {       
        switch (id) { 
            case 0x00:
                return "PC-8801-23 : FM";
            
            case 0x01:
                return "PC-8801-23 : SSG";
            
            case 0x02:
                return "PC-8801-23 : RHYTHM";
            
            case 0x03:
                return "PC-8801-23 : ADPCM";
            
            default:
                return null;
        }
    }
    
    @Override
    public final File getSaveFile(final File fileName) {
        // reached from SoundOutput.resolveFile ("Debug:2"), so it reads the ADPCM RAM back;
        // getLoadFile is reached from "Dump RAM" and writes it under the same tag
        return chip.loadSample("SB2@BUS", fileName, 0L);
    }
    
    @Override
    public final File getLoadFile(final File fileName) {
        return chip.saveSample("SB2@BUS", fileName, false);
    }
}
