/*
 * Turns an I/O port address into calls on the collaborators passed to the constructor, plus
 * peripheral, in the variant built on BankedMemory and Crtc2. read answers from one device per
 * port, except the status port 0x40, which merges three. write passes the value without masking to
 * every device wired to the port, in a fixed left-to-right order. No state is kept between calls,
 * so each access depends only on its address, and ints outside 0x00 to 0xff miss every case.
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
import hal8999.video.Crtc2;

/**
 * Routes one I/O port address to the collaborator that owns it. Reads of an address not listed
 * return 0xff, and writes to an address not listed are dropped.
 */
public final class PortMapperPrimary extends PortHandlerBase {
    private EmulatorCore machine;
    /**
     * Written at 0xe4 through setWidth and at 0xe6, where only value bit 0 affects the mask.
     */
    private TapeDecoder interrupts;
    /**
     * Reached at 0xe2, 0xe3 and 0x31; a read at 0xe3 takes the public currentBank field directly.
     */
    private BankedMemory memory;
    /**
     * Takes the CRTC data and command writes at 0x50 to 0x5f and the extra writes at 0x91 to 0x93.
     */
    private Crtc2 video;
    private PsgBoard sound;
    private Keyboard keyboard;
    private PrinterUnit printer;
    private CassetteDeck cassette;
    private PulseChannels diskLink;

    /**
     * Stores each collaborator as given with no null check, so a null argument fails only when a
     * port routed to it is first used.
     */
    public PortMapperPrimary(EmulatorCore machine,
                             TapeDecoder interrupts,
                             BankedMemory memory,
                             Crtc2 video,
                             PsgBoard sound,
                             Keyboard keyboard,
                             PrinterUnit printer,
                             CassetteDeck cassette,
                             PulseChannels diskLink) {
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
     * Keyboard rows 0 to 11 map one-to-one onto ports 0x00 to 0x0B, one row more than the kanji
     * mapper reads.
     */
    protected final int read(int addr) {
        switch (addr) {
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
            // OR-ing onto 0xc6 lets each device add bits but never clear the fixed ones: with all
            // three devices at 0x00 the port reads 0xc6, and with one at 0x08 it reads 0xce.
            case 0x40:
                // bits 1, 2, 6 and 7 always read as set
                return 0xc6 | diskLink.state
                            | printer.getStatus()
                            | video.getStatusRegister();
            case 0x50: return video.readLightPenCoord();
            case 0x51: return video.readLightPenStrobe();
            case 0x64: return video.readNameTableByte();
            // This case, the other explicit 0xff returns in 0xa0 to 0xaf, and 0x89 give the same
            // result as the default branch.
            case 0xa0: return 0xff;
            case 0xa4: return 0xff;
            case 0xa5: return peripheral.readCounterC();
            case 0xa6: return 0xff;
            case 0xa7: return peripheral.readCounterD();
            case 0xa8: return peripheral.readStatus();
            case 0xa9: return peripheral.readData();
            case 0xaa: return peripheral.readLevel();
            case 0xab: return 0xff;
            case 0xac: return peripheral.readCountA();
            case 0xad: return peripheral.readCountB();
            case 0xae: return 0xff;
            case 0xaf: return 0xff;
            case 0xe2: return memory.getIoStatus();
            case 0xe3: return memory.currentBank;
            // Switch case order does not matter, so 0x66 reads exactly like 0x64.
            case 0x66: return video.readNameTableByte();
            // Only channel 0 of diskLink is reachable here. 0xff can be written but reads back
            // 0xff through the default.
            case 0xfc: return diskLink.getPeriodLow(0);
            case 0xfd: return diskLink.getPeriodHigh(0);
            case 0xfe: return diskLink.getEnvelope(0);
            case 0x89: return 0xff;
            // Counters A and B are read at 0xa1 and 0xa3, while C and D are read at 0xa5 and 0xa7,
            // so the counter reads sit on the odd ports of the 0xa0 to 0xa7 block.
            case 0xa1: return peripheral.readCounterA();
            case 0xa3: return peripheral.readCounterB();
            default: return 0xff;
        }
    }

    /**
     * Each listed port calls its devices left to right with the same value; unlisted ports and the
     * empty cases drop it.
     */
    protected final void write(int addr, int value) {
        switch (addr) {
            case 0x00: video.setWriteByte(value); break;
            case 0x01: video.setAddressLow(value); break;
            // One write reaches two devices, video first and then sound.
            case 0x02: video.writeControl(value); sound.writePsgAddress(value); break;
            case 0x0c: sound.writeChannelA(value); break;
            case 0x0d: sound.writeChannelB(value); break;
            case 0x0e: sound.writeChannelC(value); break;
            case 0x0f: sound.writeNoise(value); break;
            case 0x10: printer.setDataByte(value); break;
            case 0x20: cassette.writeRecordByte(value); break;
            case 0x21: cassette.setControlByte(value); break;
            // One byte sets cassette play control, video pattern width and the sound bank, in that
            // order.
            case 0x30: cassette.setPlayControl(value); video.setPatternWidth(value); sound.setBank(value); break;
            // Only memory gets 0x31 here; video is not told about it.
            case 0x31: memory.setLock(value); break;
            // The printer control handler runs before sound.setToneEnable, and both get the same
            // byte.
            case 0x40: printer.handleControl(value); sound.setToneEnable(value); break;
            // Only the low address bit selects the target, so all eight even ports alias
            // writeData (parameters) and all eight odd ports alias writeCommand.
            case 0x50,0x52,0x54,0x56,0x58,0x5a,0x5c,0x5e: video.writeData(value); break;
            case 0x51,0x53,0x55,0x57,0x59,0x5b,0x5d,0x5f: video.writeCommand(value); break;
            // 0x64 and 0x66 both reach writeNameTableByte, and 0x65 and 0x67 both reach
            // writeLoadByte.
            case 0x64: video.writeNameTableByte(value); break;
            case 0x65: video.writeLoadByte(value); break;
            case 0x66: video.writeNameTableByte(value); break;
            case 0x67: video.writeLoadByte(value); break;
            case 0x68: video.writeFlags(value); break;
            // Empty cases such as this one, 0x81, 0x88, 0x89 and the others up to 0xd4 behave just
            // like unlisted ports.
            case 0x80: break;
            case 0x81: break;
            case 0x82: peripheral.writeAddress(value); break;
            case 0x83: peripheral.writeData(value); break;
            case 0x84: peripheral.writeLatch(value); break;
            case 0x85: peripheral.writeMode(value); break;
            case 0x86: peripheral.writeStatus(value); break;
            case 0x87: peripheral.writeSlot(value); break;
            case 0x88: break;
            case 0x89: break;
            case 0xa0: peripheral.writeAddressB(value); break;
            case 0xa1: peripheral.writeDataB(value); break;
            case 0xa2: peripheral.writeAddressC(value); break;
            case 0xa3: peripheral.writeDataC(value); break;
            case 0xa4: peripheral.writeAddressD(value); break;
            case 0xa5: peripheral.writeDataD(value); break;
            case 0xa6: peripheral.writeControl(value); break;
            case 0xa7: peripheral.writeRhythm(value); break;
            case 0xa8: peripheral.writeAdpcm(value); break;
            case 0xa9: peripheral.writeFlag(value); break;
            case 0xaa: peripheral.writeBank(value); break;
            case 0xab: break;
            case 0xac: peripheral.writeCommand(value); break;
            case 0xad: peripheral.writeChannelA(value); break;
            case 0xae: break;
            case 0xaf: peripheral.writeChannelB(value); break;
            case 0xc4: peripheral.writeChannelC(value); break;
            case 0xc5: peripheral.writeChannelD(value); break;
            case 0xc6: peripheral.writeSeek(value); break;
            case 0xc7: peripheral.writeMode2(value); break;
            case 0xd0: break;
            case 0xd1: peripheral.writeReset(value); break;
            case 0xd2: break;
            case 0xd3: break;
            case 0xd4: break;
            // Only 0x91 to 0x93 are wired in the 0x90 range here, all to video; writes to the rest
            // of 0x90 to 0x9f are dropped.
            case 0x91: video.setPendingCode(value); break;
            case 0x92: video.setControl(value); break;
            // The written value is discarded, and the call is static, so it does not go through
            // the video instance.
            case 0x93: Crtc2.noOp(); break;
            case 0xe2: memory.setPortControl(value); break;
            case 0xe3: memory.selectBank(value); break;
            case 0xe4: interrupts.setWidth(value); break;
            // The mask is 0xfb with value bit 0 copied into mask bit 2, so value 0 gives 0xfb and
            // value 1 gives 0xff; mask bit 1 stays set whatever the value, and setFastMode gets
            // the whole value first.
            case 0xe6: machine.setFastMode(value); interrupts.setMask(0xfb | ((value & 1) << 2)); break;
            // All four diskLink ports address channel 0; the period is set as two separate bytes,
            // low at 0xfc and high at 0xfd.
            case 0xfc: diskLink.setPeriodLow(0, value); break;
            case 0xfd: diskLink.setPeriodHigh(0, value); break;
            case 0xfe: diskLink.setEnvelope(0, value); break;
            case 0xff: diskLink.setControl(0, value); break;
        }
    }
}
