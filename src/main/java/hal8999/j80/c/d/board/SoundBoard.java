/*
 * Defines the base sound board that each board class here extends, and a factory that builds a
 * board from a numeric code. The base class answers every hook with a no-op: writes do nothing,
 * reads return 0xFF, render gives 0 and getName null, and the file hooks return their argument.
 * Subclasses override just the hooks their board uses, so callers can drive any board through the
 * same calls.
 */
package hal8999.j80.c.d.board;

import hal8999.j80.peripheral.TapeDecoder;

import hal8999.util.Utils;

import java.io.File;

public class SoundBoard {
    /**
     * Paired codes build two variants of one board: the odd code passes false and the even code
     * true as the last flag. For Pc8801PsgBoard and Ym2203Board, that flag and swap together pick
     * interrupt level 3 or 4, and 0x07 passes swap alone. Any unlisted code, such as 0x08 or 0x0E,
     * yields the null board.
     */
    public static final SoundBoard create(int board, int sampleRate, int[] addresses, TapeDecoder inz, boolean swap) {
        switch (board) {
            case 0x01:
                return new Pc8801PsgBoard(sampleRate, addresses, inz, swap, false);
            
            case 0x02:
                return new Pc8801PsgBoard(sampleRate, addresses, inz, swap, true);
                                                     
            case 0x03:
                return new Ym2203Board(sampleRate, addresses, inz, swap, false);
                
            case 0x04:
                return new Ym2203Board(sampleRate, addresses, inz, swap, true);
                
            case 0x05:
                return new Pc88Ym2203Board(sampleRate, addresses, inz, swap, false);
                
            case 0x06:
                return new Pc88Ym2203Board(sampleRate, addresses, inz, swap, true);
            
            case 0x07:
                return new Ym2608Board(sampleRate, addresses, inz, swap);
                                            
            case 0x09:
                return new Gsx8801Board(sampleRate, addresses);
            
            case 0x0C:
                return new SsgBoard(sampleRate, addresses, 0);
           
            case 0x0D:
                return new SsgBoard(sampleRate, addresses, 1);
            
            case 0x10:
                return new Sn76489Board(sampleRate, addresses);
                
            case 0x11:
                return new PsgCardBoard(sampleRate, addresses, inz);
            
            case 0x12:
                return new Synth12chBoard(sampleRate, addresses);
                
            case 0x13:
                return new PcmBoard(sampleRate, addresses);
                
            default:
                return new SoundBoard((byte) 0);
        }
    }
    
    /**
     * For subclasses; unlike the private constructor it prints nothing, so each subclass prints
     * its own label.
     */
    protected SoundBoard() {}
    
    // placeholder board used when no sound board is installed
    private SoundBoard(byte nullBoard) {
        Utils.printLabeled("BUS", "== Null Board ==");
    }
    
    public void reset2(boolean simple) {}
    public void writeAddress(int e) {}
    public void writeData(int e) {}
    public void writeLatch(int e) {}
    public void writeMode(int e) {}
    public void writeStatus(int e) {}
    public void writeSlot(int e) {}
    public void writeLevel(int e) {}
    public void writeGate(int e) {}
    public void writeSelect(int e) {}
    public void writeTone(int e) {}
    public void writeNoise(int e) {}
    public void writeMixer(int e) {}
    public void writeVolume(int e) {}
    public void writeEnvelope(int e) {}
    public void writePan(int e) {}
    public void writeTimer(int e) {}
    public void writeAddressB(int e) {}
    public void writeDataB(int e) {}
    public void writeAddressC(int e) {}
    public void writeDataC(int e) {}
    public void writeAddressD(int e) {}
    public void writeDataD(int e) {}
    public void writeControl(int e) {}
    public void writeRhythm(int e) {}
    public void writeAdpcm(int e) {}
    public void writeFlag(int e) {}
    public void writeBank(int e) {}
    public void writeCommand(int e) {}
    public void writeChannelA(int e) {}
    public void writeChannelB(int e) {}
    public void writeChannelC(int e) {}
    public void writeChannelD(int e) {}
    public void writeSeek(int e) {}
    public void writeMode2(int e) {}
    public void writeReset(int e) {}
    
    /**
     * Every read hook returns 0xFF unless a board overrides it.
     */
    public int readStatusA() { return 0xFF; }
    public int readStatusB() { return 0xFF; }
    public int readStatusC() { return 0xFF; }
    public int readStatusD() { return 0xFF; }
    public int readCounterA() { return 0xFF; }
    public int readCounterB() { return 0xFF; }
    public int readCounterC() { return 0xFF; }
    public int readCounterD() { return 0xFF; }
    public int readStatus() { return 0xFF; }
    public int readData() { return 0xFF; }
    public int readLevel() { return 0xFF; }
    public int readCountA() { return 0xFF; }
    public int readCountB() { return 0xFF; }
    
    /**
     * A board that does not override these contributes 0 to the mix whatever count it is given.
     */
    public int render(int cycles) { return 0; }
    public int renderAndLatch(int cycles) { return 0; }
    public int getLastOutput() { return 0; }
    public void writeRegister(int id, int value) {}
    public String getName(int id) { return null; }
    
    /**
     * Both file hooks return the given file unchanged unless a board overrides them, as
     * Ym2608Board does.
     */
    public File getSaveFile(File parent) { return parent; }
    public File getLoadFile(File parent) { return parent; }
}
