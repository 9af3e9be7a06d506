/*
 * Emulates a board with two Sn76489 chips on one port, each written through its own hook, and
 * mixes them by adding one sample from each per render call.
 */
package hal8999.j80.c.d.board;

import hal8999.j80.sound.chip.Sn76489;

import hal8999.util.Utils;

public final class Sn76489Board extends SoundBoard {
    private Sn76489
    sn76489A,
    sn76489B;
    
    private int
    lastOutput;
    
    protected Sn76489Board(final int sampleRate, final int[] ports) {
        sn76489A = new Sn76489(3993600, sampleRate, ports[0], true);
        sn76489B = new Sn76489(3993600, sampleRate, ports[0], true);
        
        Utils.printLabeled("BUS", "Addcom Sound Unit - SN76489 x2");        
        lastOutput = 0;
    }
     
    @Override
    public final void reset2(final boolean simple) {
        // Resets both chips and clears the latched sample so getLastOutput reads 0 until the next
        // renderAndLatch.
        sn76489A.reset();
        sn76489B.reset();
        lastOutput = 0;
    }
    
    /**
     * writeCommand feeds the second chip, while writeChannelB below feeds the first.
     */
    @Override
    public final void writeCommand(final int e) {
        sn76489B.writeReg(e);
    }
    
    @Override
    public final void writeChannelB(final int e) {
        sn76489A.writeReg(e);
    }
    
    @Override
    public final int render(final int col) {
        return sn76489A.nextSample() + sn76489B.nextSample();
    }
    
    /**
     * Same mix as render, also kept in lastOutput for getLastOutput.
     */
    @Override
    public final int renderAndLatch(final int col) {
        return lastOutput = sn76489A.nextSample() + sn76489B.nextSample();
    }
    
    @Override
    public final int getLastOutput() {
        return lastOutput;
    }
    
    /**
     * Id 0 sets the same volume on both chips; any other id does nothing.
     */
    @Override
    public final void writeRegister(final int id, final int value) {
        switch (id) {
            case 0x00:
                sn76489A.setVolume(value);
                sn76489B.setVolume(value); 
                return;
            
            default:
                return;
        }
    }
    
    @Override
    public final String getName(final int id) {       
        switch (id) { 
            case 0x00:
                return "Addcom Sound Unit";
            
            default:
                return null;
        }
    }
}
