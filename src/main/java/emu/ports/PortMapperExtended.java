/*
 * Turns an I/O port address into calls on the collaborators passed to the constructor, plus
 * peripheral. read returns the byte that the addressed device reports. write passes the value to
 * every device wired to that address. Neither method keeps state between calls, so each access
 * depends only on its address and, for writes, its value. Several write ports reach two or three
 * devices in a fixed order, and a read of 0x40 merges three devices into one byte. Addresses are
 * matched exactly, so an int outside 0x00 to 0xff is treated like any other unlisted port.
 */
package emu.ports;

import emu.pc88.EmulatorCore;
import emu.io.PulseChannels;
import hal8999.j80.peripheral.CassetteDeck;
import hal8999.j80.peripheral.KanjiRom;
import hal8999.j80.peripheral.Keyboard;
import hal8999.j80.peripheral.PrinterUnit;
import hal8999.j80.peripheral.TapeDecoder;
import hal8999.j80.c.d.sound.PsgBoard;
import emulator.memory.TextVramMemory;
import hal8999.video.TileRenderer;

/**
 * Port routing for the variant with a kanji glyph source (kanji). Reads of an address not
 * listed return 0xff, and writes to an address not listed are dropped.
 */
public final class PortMapperExtended extends PortHandlerBase {
    /**
     * Supplies the byte read at 0x30 and gets the whole value written at 0xe6 through setFastMode.
     */
    private EmulatorCore machine;
    /**
     * Written at 0xe4 through setWidth and at 0xe6 through setMask, whose mask comes from the low
     * two bits of the value.
     */
    private TapeDecoder interrupts;
    /**
     * Reached at 0xe2, 0xe3, 0x31, 0x5c and 0x5f; a read at 0xe3 takes the public currentBank
     * field directly rather than calling a method.
     */
    private TextVramMemory memory;
    /**
     * Wired to the most ports: 0x00 to 0x03, 0x30, 0x31, 0x40, 0x50 to 0x57, 0x5c, 0x5f, 0x64 to
     * 0x68 and 0xe6.
     */
    private TileRenderer video;
    private PsgBoard sound;
    private Keyboard keyboard;
    private PrinterUnit printer;
    private CassetteDeck cassette;
    /**
     * Used only at 0xe8 to 0xed; reads and writes at the same port call different methods.
     */
    private KanjiRom kanji;
    /**
     * Its public state field is merged into the status read at 0x40, and 0xfc to 0xff reach its
     * channel 0.
     */
    private PulseChannels diskLink;

    /**
     * Stores each collaborator as given with no null check, so a null argument shows up as a
     * NullPointerException only when a port routed to it is first used.
     */
    public PortMapperExtended(EmulatorCore machine,
                              TapeDecoder interrupts,
                              TextVramMemory memory,
                              TileRenderer video,
                              PsgBoard sound,
                              Keyboard keyboard,
                              PrinterUnit printer,
                              CassetteDeck cassette,
                              KanjiRom kanji,
                              PulseChannels diskLink) {
        this.machine = machine;
        this.interrupts = interrupts;
        this.memory = memory;
        this.video = video;
        this.sound = sound;
        this.keyboard = keyboard;
        this.printer = printer;
        this.cassette = cassette;
        this.kanji = kanji;
        this.diskLink = diskLink;
    }

    /**
     * Keyboard rows 0 to 10 map one-to-one onto ports 0x00 to 0x0A, so 0x0B is not a keyboard row
     * in this mapper and reads 0xff through the default.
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
            case 0x20: return cassette.readPlayByte();
            case 0x21: return cassette.nextPulse();
            case 0x30: return machine.getPortLow();
            // The three device values are OR-ed onto 0xc6, so a device can add bits but never
            // clear the fixed ones: if all three report 0x00 the port reads 0xc6, and one
            // reporting 0x01 makes it 0xc7.
            case 0x40:
                // bits 1, 2, 6 and 7 always read as set
                return 0xc6 | diskLink.state
                        | printer.getStatus()
                        | video.getStatusRegister();
            case 0x50: return video.readLightPenCoord();
            case 0x51: return video.readLightPenStrobe();
            case 0x64: return video.readNameTableByte();
            // This case and the other explicit 0xff returns in the 0xa0 to 0xaf block give the
            // same result as the default branch.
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
            // A read at a kanji port does not return what was written there: 0xec is written
            // through setFontLow but read through getFontMiddle, and 0xe8 is written as a code
            // byte but read as a glyph byte.
            case 0xe8: return kanji.getGlyphLow();
            case 0xe9: return kanji.getGlyphHigh();
            case 0xec: return kanji.getFontMiddle();
            case 0xed: return kanji.getFontTop();
            // Case order has no effect in a Java switch, so 0x66 reads exactly like 0x64, through
            // readNameTableByte.
            case 0x66: return video.readNameTableByte();
            // Only channel 0 of diskLink is reachable. 0xff is write-only and reads 0xff.
            case 0xfc: return diskLink.getPeriodLow(0);
            case 0xfd: return diskLink.getPeriodHigh(0);
            case 0xfe: return diskLink.getEnvelope(0);
            // Only 0x92, 0x96, 0x9a and 0x9e have read cases in the 0x90 to 0x9f range; the other
            // ports there read 0xff through the default, although most of them accept writes.
            case 0x92: return peripheral.readStatusA();
            case 0x96: return peripheral.readStatusB();
            case 0x9a: return peripheral.readStatusC();
            case 0x9e: return peripheral.readStatusD();
            case 0xa1: return peripheral.readCounterA();
            case 0xa3: return peripheral.readCounterB();
            default: return 0xff;
        }
    }

    /**
     * Passes value to each device wired to addr without masking it; when one port reaches several
     * devices, they are called left to right as written and each gets the same value.
     */
    protected final void write(int addr, int value) {
        switch (addr) {
            case 0x00: video.setWriteByte(value); break;
            case 0x01: video.setAddressLow(value); break;
            // One byte goes to video.writeControl and then to sound.writePsgAddress.
            case 0x02: video.writeControl(value); sound.writePsgAddress(value); break;
            case 0x03: video.setAttributes(value); break;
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
            // 0x31 goes to both memory and video, memory first.
            case 0x31: memory.setLock(value); video.writeControl2(value); break;
            // The printer control handler runs before sound.setToneEnable, and both get the same
            // byte.
            case 0x40: printer.handleControl(value); sound.setToneEnable(value); break;
            // Only 0x50 to 0x57 alias to the two video ports here, with the low bit choosing the
            // target. 0x58 to 0x5f are dropped, except 0x5c and 0x5f.
            case 0x50,0x52,0x54,0x56: video.writeData(value); break;
            case 0x51,0x53,0x55,0x57: video.writeCommand(value); break;
            // The written value is ignored; only the address matters. memory changes its GVRAM
            // state before video is notified.
            case 0x5c: memory.enableGvram(); video.pause(); break;
            case 0x5f: memory.resetWritePlane(); video.resume(); break;
            // 0x64 and 0x66 both reach writeNameTableByte, and 0x65 and 0x67 both reach
            // writeLoadByte, matching the paired reads at 0x64 and 0x66.
            case 0x64: video.writeNameTableByte(value); break;
            case 0x65: video.writeLoadByte(value); break;
            case 0x66: video.writeNameTableByte(value); break;
            case 0x67: video.writeLoadByte(value); break;
            case 0x68: video.writeFlags(value); break;
            // Empty cases such as this one, 0x81, 0x88, 0x89 and the others up to 0xd4 act just
            // like unlisted ports: the value is dropped.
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
            // The 0x90 to 0x9f write block goes to peripheral, in contrast with the primary
            // mapper, where 0x91 to 0x93 go to video.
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
            case 0xe2: memory.setPortControl(value); break;
            case 0xe3: memory.selectBank(value); break;
            case 0xe4: interrupts.setWidth(value); break;
            // Bits 0 and 3 to 7 of the mask are always set (0xf9); value bit 0 is copied into mask
            // bit 2 and value bit 1 into mask bit 1. So value 0 gives 0xf9, 1 gives 0xfd, 2 gives
            // 0xfb and 3 gives 0xff. machine and video get the whole value before the mask is set.
            case 0xe6: machine.setFastMode(value); video.setInterrupt(value); interrupts.setMask(0xf9 | ((value & 1) << 2) | (value & 2)); break;
            case 0xe8: kanji.setCodeLow(value); break;
            case 0xe9: kanji.setCodeHigh(value); break;
            // The written value is ignored: 0xea calls latchGlyph(true) and 0xeb calls
            // latchGlyph(false), so which port is hit is the only input.
            case 0xea: kanji.latchGlyph(true); break;
            case 0xeb: kanji.latchGlyph(false); break;
            case 0xec: kanji.setFontLow(value); break;
            case 0xed: kanji.setFontHigh(value); break;
            // The period is written as two separate bytes, low at 0xfc and high at 0xfd, and each
            // is read back at the same port.
            case 0xfc: diskLink.setPeriodLow(0, value); break;
            case 0xfd: diskLink.setPeriodHigh(0, value); break;
            case 0xfe: diskLink.setEnvelope(0, value); break;
            case 0xff: diskLink.setControl(0, value); break;
        }
    }
}
