/*
 * Routes I/O port reads and writes by port number in the same way as PortMapA, sharing its
 * keyboard, cassette, printer, sound board and disk-link ports, but against a MainMemory,
 * VideoRenderer and PcgBoard and with a kanji ROM added. Beyond the shared set it decodes palette,
 * plane, segment and kanji ports, gives 0x50 to 0x5F separate meanings instead of mirrors, and
 * spreads several control writes over more devices. Unmatched ports read 0xFF and drop writes, and
 * every case that calls peripheral needs setPeripheral to have been called first.
 */
package emu.ports;

import emu.pc88.EmulatorCore;
import emu.io.PulseChannels;
import hal8999.j80.peripheral.CassetteDeck;
import hal8999.j80.peripheral.KanjiRom;
import hal8999.j80.peripheral.Keyboard;
import hal8999.j80.peripheral.PrinterUnit;
import hal8999.j80.peripheral.TapeDecoder;
import hal8999.j80.c.d.sound.PcgBoard;
import emulator.memory.MainMemory;
import hal8999.video.VideoRenderer;

public final class PortMapB extends PortHandlerBase {
    private EmulatorCore machine;
    private TapeDecoder interrupts;
    private MainMemory memory;
    private VideoRenderer video;
    private PcgBoard sound;
    private Keyboard keyboard;
    private PrinterUnit printer;
    private CassetteDeck cassette;
    private KanjiRom kanji;
    private PulseChannels diskLink;

    /**
     * Takes the same devices as PortMapA plus kanji and stores each reference unchecked, so a null
     * one fails only when a port that uses it is accessed.
     */
    public PortMapB(EmulatorCore machine, TapeDecoder interrupts, MainMemory memory,
                    VideoRenderer video, PcgBoard sound, Keyboard keyboard,
                    PrinterUnit printer, CassetteDeck cassette, KanjiRom kanji, PulseChannels diskLink) {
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
     * Returns one byte per port from a single switch; ports with no case fall to default and read
     * 0xFF.
     */
    @Override
    protected final int read(int port) {
        switch (port) {
            // Keyboard rows map one-to-one again: port n, for n from 0x00 to 0x0B, reads row n.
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
            // Unlike PortMapA, where these read 0xFF, 0x30 and 0x31 read from machine.
            case 0x30: return machine.getPortLow();
            case 0x31: return machine.getPortHigh();
            // 0xC4 (binary 11000100) forces bits 7, 6 and 2 on; unlike the 0xC6 used in PortMapA
            // it leaves bit 1 to the disk-link, printer and video status, so that bit can read as
            // 0 here.
            case 0x40: return 0xC4 | diskLink.state | printer.getStatus() | video.getStatusRegister();
            case 0x50: return video.readLightPenCoord();
            case 0x51: return video.readLightPenStrobe();
            // Reading 0x5C returns the plane mask, but writing 0x5C selects write plane 0; 0x5D to
            // 0x5F have no read case and read 0xFF.
            case 0x5C: return memory.getPlaneMask();
            case 0x64: case 0x66: return video.readNameTableByte();
            // These two reads pair with the setSegment and setBankSelect writes on the same ports;
            // 0x78 is write-only and reads 0xFF.
            case 0x70: return memory.getSegment();
            case 0x71: return memory.getBankSelect();
            case 0x89: return 0xFF;
            // Status, counter and level reads from 0x92 to 0xAD use the inherited peripheral and
            // match PortMapA port for port.
            case 0x92: return peripheral.readStatusA();
            case 0x96: return peripheral.readStatusB();
            case 0x9A: return peripheral.readStatusC();
            case 0x9E: return peripheral.readStatusD();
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
            // Reads of 0xE8 and 0xE9 return glyph bytes while writes to the same ports set the
            // code; 0xEC and 0xED likewise read font middle and top but write font low and high.
            case 0xE8: return kanji.getGlyphLow();
            case 0xE9: return kanji.getGlyphHigh();
            case 0xEC: return kanji.getFontMiddle();
            case 0xED: return kanji.getFontTop();
            // Only disk-link channel 0 is addressed; 0xFF is handled only on writes and reads as
            // 0xFF.
            case 0xFC: return diskLink.getPeriodLow(0);
            case 0xFD: return diskLink.getPeriodHigh(0);
            case 0xFE: return diskLink.getEnvelope(0);
            default: return 0xFF;
        }
    }

    /**
     * Sends value to the matching device or devices; ports with no case, or whose case is only a
     * break, drop the write.
     */
    @Override
    protected final void write(int port, int value) {
        switch (port) {
            case 0x00: video.setWriteByte(value); break;
            case 0x01: video.setAddressLow(value); break;
            case 0x02: video.writeControl(value); sound.writePsgAddress(value); break;
            // 0x03 is handled only in this map; PortMapA has no case for it and drops the write.
            case 0x03: video.setAttributes(value); break;
            case 0x0C: sound.writeChannelA(value); break;
            case 0x0D: sound.writeChannelB(value); break;
            case 0x0E: sound.writeChannelC(value); break;
            case 0x0F: sound.writeNoise(value); break;
            case 0x10: printer.setDataByte(value); break;
            case 0x20: cassette.writeRecordByte(value); break;
            case 0x21: cassette.setControlByte(value); break;
            case 0x30: cassette.setPlayControl(value); video.setPatternWidth(value); sound.setBank(value); break;
            // Besides the memory lock, 0x31 sets video display flags from the same byte, memory
            // first.
            case 0x31: memory.setLock(value); video.setDisplayFlags(value); break;
            // 0x40 reaches three devices here, with the video alternate mode called between
            // printer and sound.
            case 0x40: printer.handleControl(value); video.setAltMode(value); sound.setToneEnable(value); break;
            // There is no mirroring here. Only 0x50 (parameter) and 0x51 (command) reach the
            // controller, and 0x52 to 0x5F each have their own meaning.
            case 0x50: video.writeData(value); break;
            case 0x51: video.writeCommand(value); break;
            case 0x52: video.setScrollRegister(value); break;
            case 0x53: video.setColorRegister(value); break;
            // Ports 0x54 to 0x5B select palette entries 0 to 7 by port, e.g. 0x57 writes entry 3,
            // and value is the data given to that entry.
            case 0x54: video.setPaletteEntry(0, value); break;
            case 0x55: video.setPaletteEntry(1, value); break;
            case 0x56: video.setPaletteEntry(2, value); break;
            case 0x57: video.setPaletteEntry(3, value); break;
            case 0x58: video.setPaletteEntry(4, value); break;
            case 0x59: video.setPaletteEntry(5, value); break;
            case 0x5A: video.setPaletteEntry(6, value); break;
            case 0x5B: video.setPaletteEntry(7, value); break;
            // The plane number comes from the port's low bits, not from the value
            case 0x5C: case 0x5D: case 0x5E: memory.setWritePlane(port & 3); video.setBlinkPage(port & 3); break;
            // 0x5F would give 3 from its low bits but is handled on its own: it resets the write
            // plane and clears blinking, ignoring value.
            case 0x5F: memory.resetWritePlane(); video.clearBlink(); break;
            case 0x64: case 0x66: video.writeNameTableByte(value); break;
            case 0x65: case 0x67: video.writeLoadByte(value); break;
            case 0x68: video.writeFlags(value); break;
            case 0x70: memory.setSegment(value); break;
            case 0x71: memory.setBankSelect(value); break;
            // 0x78 ignores value and only advances the segment, so each write steps it once.
            case 0x78: memory.incrementSegment(); break;
            case 0x80: break;
            case 0x81: break;
            // Sound board writes from 0x82 to 0xD1 are identical to those in PortMapA, including
            // the ignored ports.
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
            // One byte updates four devices in order: fast mode, video IRQ enable and cassette
            // streaming each get it whole, and the mask sets bits 3 to 7 while moving value bit 0
            // to bit 2, keeping bit 1 and moving bit 2 to bit 0; e.g. value 0x05 gives 0xF8 | 0x04
            // | 0x01 = 0xFD and value 0x03 gives 0xFE.
            case 0xE6: machine.setFastMode(value); video.setIrqEnable(value); cassette.setStreaming(value); interrupts.setMask((0xF8 | (value & 1) << 2 | (value & 2) | ((value & 4) >>> 2))); break;
            case 0xE8: kanji.setCodeLow(value); break;
            case 0xE9: kanji.setCodeHigh(value); break;
            // 0xEA and 0xEB ignore value and latch with true and false respectively, so only the
            // port chosen matters.
            case 0xEA: kanji.latchGlyph(true); break;
            case 0xEB: kanji.latchGlyph(false); break;
            case 0xEC: kanji.setFontLow(value); break;
            case 0xED: kanji.setFontHigh(value); break;
            // Only disk-link channel 0 is written, as in PortMapA.
            case 0xFC: diskLink.setPeriodLow(0, value); break;
            case 0xFD: diskLink.setPeriodHigh(0, value); break;
            case 0xFE: diskLink.setEnvelope(0, value); break;
            case 0xFF: diskLink.setControl(0, value); break;
            default: break;
        }
    }

}
