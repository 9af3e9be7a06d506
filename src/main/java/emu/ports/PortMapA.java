/*
 * Routes I/O port reads and writes, by port number, to the keyboard, cassette, printer, video,
 * sound, memory, interrupts and disk-link objects passed in at construction, and to the inherited
 * sound board. read returns an 8-bit value for a port, and write forwards a value to one or more
 * devices. The same port number often reaches different devices for reading and for writing, and
 * some writes fan one byte out to several devices. The inherited peripheral must be set through
 * setPeripheral before any port case that calls it is used, because it is dereferenced without a
 * null check.
 */
package emu.ports;

import emu.pc88.EmulatorCore;
import emu.io.PulseChannels;
import hal8999.j80.peripheral.CassetteDeck;
import hal8999.j80.peripheral.Keyboard;
import hal8999.j80.peripheral.PrinterUnit;
import hal8999.j80.peripheral.TapeDecoder;
import hal8999.j80.c.d.sound.PsgBoard;
import emulator.memory.BankedMemory;
import hal8999.video.Crtc;

public final class PortMapA extends PortHandlerBase {
    private EmulatorCore machine;
    private TapeDecoder interrupts;
    private BankedMemory memory;
    private Crtc video;
    private PsgBoard sound;
    private Keyboard keyboard;
    private PrinterUnit printer;
    private CassetteDeck cassette;
    private PulseChannels diskLink;

    /**
     * Stores each device reference as given; none is checked for null, so a null device fails only
     * when a port that uses it is accessed.
     */
    public PortMapA(EmulatorCore machine, TapeDecoder interrupts, BankedMemory memory,
                    Crtc video, PsgBoard sound, Keyboard keyboard,
                    PrinterUnit printer, CassetteDeck cassette, PulseChannels diskLink) {
        this.machine = machine;
        this.interrupts = interrupts;
        this.memory = memory;
        this.video = video;
        this.sound = sound;
        this.keyboard = keyboard;
        this.printer = printer;
        this.cassette = cassette;
        this.diskLink = diskLink;
    }

    /**
     * Returns the byte for port from a single switch in which every case returns directly;
     * unmatched ports fall to default and read 0xFF, the same as the explicit 0xFF cases.
     */
    @Override
    protected final int read(int port) {
        switch (port) {
            // Ports 0x00 through 0x0B map one-to-one onto keyboard rows 0 to 11, e.g. port 0x0A
            // reads row 10.
            case 0x00: return keyboard.readRow(0);
            case 0x01: return keyboard.readRow(1);
            case 0x02: return keyboard.readRow(2);
            case 0x03: return keyboard.readRow(3);
            case 0x04: return keyboard.readRow(4);
            case 0x05: return keyboard.readRow(5);
            case 0x06: return keyboard.readRow(6);
            case 0x07: return keyboard.readRow(7);
            case 0x08: return keyboard.readRow(8);
            case 0x09: return keyboard.readRow(9);
            case 0x0A: return keyboard.readRow(10);
            case 0x0B: return keyboard.readRow(11);
            case 0x20: return cassette.readPlayByte();
            case 0x21: return cassette.nextPulse();
            // The constant forces bits 7, 6, 2 and 1 on (0xC6 is binary 11000110) whatever the
            // devices return; the other bits come from OR-ing disk-link state, printer status and
            // the video status register, so a bit set by any one source reads as set.
            case 0x40: return 0xC6 | diskLink.state | printer.getStatus() | video.getStatusRegister();
            case 0x50: return video.readLightPenCoord();
            case 0x51: return video.readLightPenStrobe();
            // Both 0x64 and 0x66 read the same name table byte; the odd ports 0x65 and 0x67 have
            // no read case and read 0xFF.
            case 0x64: case 0x66: return video.readNameTableByte();
            case 0x89: return 0xFF;
            // These status reads, and the counter and level reads below, go through the inherited
            // peripheral, which stays null until setPeripheral is called.
            case 0x92: return peripheral.readStatusA();
            case 0x96: return peripheral.readStatusB();
            case 0x9A: return peripheral.readStatusC();
            case 0x9E: return peripheral.readStatusD();
            // Even ports 0xA0 to 0xA6 read 0xFF while the odd ones read counters A to D; writes to
            // these same ports go to the address and data methods instead.
            case 0xA0: return 0xFF;
            case 0xA1: return peripheral.readCounterA();
            case 0xA2: return 0xFF;
            case 0xA3: return peripheral.readCounterB();
            case 0xA4: return 0xFF;
            case 0xA5: return peripheral.readCounterC();
            case 0xA6: return 0xFF;
            case 0xA7: return peripheral.readCounterD();
            case 0xA8: return peripheral.readStatus();
            case 0xA9: return peripheral.readData();
            case 0xAA: return peripheral.readLevel();
            case 0xAB: return 0xFF;
            case 0xAC: return peripheral.readCountA();
            case 0xAD: return peripheral.readCountB();
            case 0xAE: return 0xFF;
            case 0xAF: return 0xFF;
            case 0xE2: return memory.getIoStatus();
            case 0xE3: return memory.currentBank;
            // Only channel 0 of the disk link is reached; 0xFF has no read case, so reading it
            // gives the default 0xFF even though writing it sets the control value.
            case 0xFC: return diskLink.getPeriodLow(0);
            case 0xFD: return diskLink.getPeriodHigh(0);
            case 0xFE: return diskLink.getEnvelope(0);
            default: return 0xFF;
        }
    }

    /**
     * Forwards value to the device or devices for port; writes to ports with no case, or whose
     * case is only a break, are dropped without effect.
     */
    @Override
    protected final void write(int port, int value) {
        switch (port) {
            // Ports 0x00 to 0x02 go to video on writes, whereas reads of the same ports return
            // keyboard rows.
            case 0x00: video.setWriteByte(value); break;
            case 0x01: video.setAddressLow(value); break;
            // The same byte goes to both video control and the PSG address, video first; neither
            // call receives a masked value.
            case 0x02: video.writeControl(value); sound.writePsgAddress(value); break;
            case 0x0C: sound.writeChannelA(value); break;
            case 0x0D: sound.writeChannelB(value); break;
            case 0x0E: sound.writeChannelC(value); break;
            case 0x0F: sound.writeNoise(value); break;
            case 0x10: printer.setDataByte(value); break;
            case 0x20: cassette.writeRecordByte(value); break;
            case 0x21: cassette.setControlByte(value); break;
            // One write to 0x30 updates three devices with the same unmasked byte, in this order.
            case 0x30: cassette.setPlayControl(value); video.setPatternWidth(value); sound.setBank(value); break;
            case 0x31: memory.setLock(value); break;
            // Writes to 0x40 reach the printer and tone enable, while reads of 0x40 return the
            // combined status byte built in read.
            case 0x40: printer.handleControl(value); sound.setToneEnable(value); break;
            // Only bit 0 of the port matters across 0x50 to 0x5F. Even ports send parameters and odd
            // ports send commands, so one pair is mirrored eight times.
            case 0x50: case 0x52: case 0x54: case 0x56: case 0x58: case 0x5A: case 0x5C: case 0x5E:
                video.writeData(value); break;
            case 0x51: case 0x53: case 0x55: case 0x57: case 0x59: case 0x5B: case 0x5D: case 0x5F:
                video.writeCommand(value); break;
            // Bit 0 of the port chooses the target: even 0x64 and 0x66 write the name table byte
            // that read returns, and odd 0x65 and 0x67 write the load byte.
            case 0x64: case 0x66: video.writeNameTableByte(value); break;
            case 0x65: case 0x67: video.writeLoadByte(value); break;
            case 0x68: video.writeFlags(value); break;
            case 0x80: break;
            case 0x81: break;
            // Writes from 0x82 through 0xD1 that are not plain breaks go to the inherited
            // peripheral; ports such as 0x80, 0x88 and 0x93 are accepted and ignored.
            case 0x82: peripheral.writeAddress(value); break;
            case 0x83: peripheral.writeData(value); break;
            case 0x84: peripheral.writeLatch(value); break;
            case 0x85: peripheral.writeMode(value); break;
            case 0x86: peripheral.writeStatus(value); break;
            case 0x87: peripheral.writeSlot(value); break;
            case 0x88: break;
            case 0x89: break;
            case 0x90: peripheral.writeLevel(value); break;
            case 0x91: peripheral.writeGate(value); break;
            case 0x92: peripheral.writeSelect(value); break;
            case 0x93: break;
            case 0x94: peripheral.writeTone(value); break;
            case 0x95: peripheral.writeNoise(value); break;
            case 0x96: peripheral.writeMixer(value); break;
            case 0x97: break;
            case 0x98: peripheral.writeVolume(value); break;
            case 0x99: break;
            case 0x9A: peripheral.writeEnvelope(value); break;
            case 0x9B: break;
            case 0x9C: peripheral.writePan(value); break;
            case 0x9D: break;
            case 0x9E: peripheral.writeTimer(value); break;
            case 0x9F: break;
            case 0xA0: peripheral.writeAddressB(value); break;
            case 0xA1: peripheral.writeDataB(value); break;
            case 0xA2: peripheral.writeAddressC(value); break;
            case 0xA3: peripheral.writeDataC(value); break;
            case 0xA4: peripheral.writeAddressD(value); break;
            case 0xA5: peripheral.writeDataD(value); break;
            case 0xA6: peripheral.writeControl(value); break;
            case 0xA7: peripheral.writeRhythm(value); break;
            case 0xA8: peripheral.writeAdpcm(value); break;
            case 0xA9: peripheral.writeFlag(value); break;
            case 0xAA: peripheral.writeBank(value); break;
            case 0xAB: break;
            case 0xAC: peripheral.writeCommand(value); break;
            case 0xAD: peripheral.writeChannelA(value); break;
            case 0xAE: break;
            case 0xAF: peripheral.writeChannelB(value); break;
            case 0xC4: peripheral.writeChannelC(value); break;
            case 0xC5: peripheral.writeChannelD(value); break;
            case 0xC6: peripheral.writeSeek(value); break;
            case 0xC7: peripheral.writeMode2(value); break;
            case 0xD0: break;
            case 0xD1: peripheral.writeReset(value); break;
            case 0xD2: break;
            case 0xD3: break;
            case 0xD4: break;
            case 0xE2: memory.setPortControl(value); break;
            case 0xE3: memory.selectBank(value); break;
            case 0xE4: interrupts.setWidth(value); break;
            // Fast mode receives the whole byte, but the interrupts mask keeps every bit set
            // except bit 2, which copies bit 0 of value: value 1 gives 0xFF and value 0 gives
            // 0xFB.
            case 0xE6: machine.setFastMode(value); interrupts.setMask(0xFB | ((value & 1) << 2)); break;
            case 0xFC: diskLink.setPeriodLow(0, value); break;
            case 0xFD: diskLink.setPeriodHigh(0, value); break;
            case 0xFE: diskLink.setEnvelope(0, value); break;
            case 0xFF: diskLink.setControl(0, value); break;
            default: break;
        }
    }

}
