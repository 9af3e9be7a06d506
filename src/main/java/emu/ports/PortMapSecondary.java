/*
 * Translates port reads and writes into device calls, with the sound board's fields opna,
 * statusReg, irqEnabled and irqSink read and assigned directly instead of through board methods.
 * The 0x32 write keeps statusReg and irqEnabled in step and sets bit 4 on irqSink when enabling
 * meets a pending request, so the order of those assignments matters. Apart from 0x32 and 0x44 to
 * 0x47, every port routes to the same calls as in PortMapPrimary, the peripheral range included.
 */
package emu.ports;

import emu.pc88.EmulatorCore;
import emu.io.PulseChannels;
import hal8999.j80.peripheral.CassetteDeck;
import hal8999.j80.peripheral.KanjiRom;
import hal8999.j80.peripheral.Keyboard;
import hal8999.j80.peripheral.PrinterUnit;
import hal8999.j80.peripheral.TapeDecoder;
import hal8999.j80.c.d.sound.OpnaBoard;
import emulator.memory.MemoryMap;
import hal8999.video.ColorLayer;

/**
 * Same port layout as PortMapPrimary, but with an OpnaBoard as sound. Its 0x32 write handles the
 * interrupt enable inline, and 0x46 and 0x47 are live. Any port not listed reads 0xFF and drops
 * writes. Reads and writes of one port can reach different devices: 0x30 reads from machine but
 * writes to cassette, video and sound.
 */
public final class PortMapSecondary extends PortHandlerBase {

    private EmulatorCore machine;
    /**
     * Receives only the 0xE4 width and the bit-reordered 0xE6 mask; no port reads anything back
     * from it.
     */
    private TapeDecoder interrupts;
    private MemoryMap memory;
    private ColorLayer video;
    /**
     * Read and written field by field: both read and write use statusReg and opna, and the 0x32
     * write also assigns irqEnabled and calls irqSink.
     */
    private OpnaBoard sound;
    private Keyboard keyboard;
    private PrinterUnit printer;
    private CassetteDeck cassette;
    private KanjiRom kanji;
    /**
     * Feeds its state into the 0x40 read and exposes channel 0 on ports 0xFC to 0xFF.
     */
    private PulseChannels diskLink;

    /**
     * Only stores the references and checks none of them, so a null device shows up as a
     * NullPointerException the first time a port that reaches it is used.
     */
    public PortMapSecondary(EmulatorCore machine,
                     TapeDecoder interrupts,
                     MemoryMap memory,
                     ColorLayer video,
                     OpnaBoard sound,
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
     * Returns the byte for a port from a single switch. Ports 0x00 to 0x0E pass their own number
     * as the keyboard row, so 0x0A reads keyboard.readRow(0x0A); 0x0F and every unlisted port
     * return 0xFF.
     */
    @Override
    protected final int read(int port) {
        switch (port) {
            case 0x00: return keyboard.readRow(0x00);
            case 0x01: return keyboard.readRow(0x01);
            case 0x02: return keyboard.readRow(0x02);
            case 0x03: return keyboard.readRow(0x03);
            case 0x04: return keyboard.readRow(0x04);
            case 0x05: return keyboard.readRow(0x05);
            case 0x06: return keyboard.readRow(0x06);
            case 0x07: return keyboard.readRow(0x07);
            case 0x08: return keyboard.readRow(0x08);
            case 0x09: return keyboard.readRow(0x09);
            case 0x0A: return keyboard.readRow(0x0A);
            case 0x0B: return keyboard.readRow(0x0B);
            case 0x0C: return keyboard.readRow(0x0C);
            case 0x0D: return keyboard.readRow(0x0D);
            case 0x0E: return keyboard.readRow(0x0E);
            case 0x20: return cassette.readPlayByte();
            case 0x21: return cassette.nextPulse();
            case 0x30: return machine.getPortLow();
            case 0x31: return machine.getPortHigh();
            // Because write stores only bit 7 in sound.statusReg, bit 7 here reflects the last
            // write to 0x32, ORed with memory.getAttr().
            case 0x32: return sound.statusReg | memory.getAttr();
            // 0xC4 forces bits 7, 6 and 2 to read as 1 whatever diskLink.state and the two status
            // calls return.
            case 0x40: return diskLink.state | printer.getStatus() | video.getStatusRegister() | 0xC4;
            // Each of 0x44 to 0x47 reads a separate status call on sound.opna.
            case 0x44: return sound.opna.getStatus();
            case 0x45: return sound.opna.readStatus();
            case 0x46: return sound.opna.getRhythmLevel();
            case 0x47: return sound.opna.getRhythmVolume();
            case 0x50: return video.readLightPenCoord();
            case 0x51: return video.readLightPenStrobe();
            case 0x5C: return memory.getPlaneMask();
            // 0x64 and 0x66 are aliases for the same name-table read.
            case 0x64: return video.readNameTableByte();
            case 0x66: return video.readNameTableByte();
            case 0x6E: return machine.getPortMask();
            case 0x70: return memory.getSegment();
            case 0x71: return memory.getBankSelect();
            // Explicit 0xFF cases give the same result as default. Within 0xA0 to 0xA7 the even
            // ports read 0xFF and the odd ports read counters.
            case 0x89: return 0xFF;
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
            // Reads the currentBank field directly, while a write to 0xE3 goes through selectBank.
            case 0xE3: return memory.currentBank;
            // Reads of these kanji ports return glyph or font bytes, while writes to the same
            // ports set code or font inputs.
            case 0xE8: return kanji.getGlyphLow();
            case 0xE9: return kanji.getGlyphHigh();
            case 0xEC: return kanji.getFontMiddle();
            case 0xED: return kanji.getFontTop();
            // Only channel 0 of diskLink is reachable through these ports.
            case 0xFC: return diskLink.getPeriodLow(0);
            case 0xFD: return diskLink.getPeriodHigh(0);
            case 0xFE: return diskLink.getEnvelope(0);
            default: return 0xFF;
        }
    }

    /**
     * Forwards the byte to one or more devices per port in the written order. Empty cases and
     * unlisted ports behave alike: the write has no effect. Only 0x32 touches sound fields inline;
     * every other case is a plain forward.
     */
    @Override
    protected final void write(int port, int value) {
        switch (port) {
            // Ports 0x00 to 0x03 are keyboard rows on read but go to video and sound on write.
            case 0x00: video.setWriteByte(value); break;
            case 0x01: video.setAddressLow(value); break;
            // 0x02 is split: video takes the value as a control byte and sound takes it as the PSG
            // register address.
            case 0x02:
                video.writeControl(value);
                sound.writePsgAddress(value);
                break;
            case 0x03: video.setAttributes(value); break;
            case 0x0C: sound.writeChannelA(value); break;
            case 0x0D: sound.writeChannelB(value); break;
            case 0x0E: sound.writeChannelC(value); break;
            case 0x0F: sound.writeNoise(value); break;
            case 0x10: printer.setDataByte(value); break;
            case 0x20: cassette.writeRecordByte(value); break;
            case 0x21: cassette.setControlByte(value); break;
            // All three calls receive the full value, so one byte sets cassette play control,
            // video pattern width and sound bank together.
            case 0x30:
                cassette.setPlayControl(value);
                video.setPatternWidth(value);
                sound.setBank(value);
                break;
            case 0x31:
                memory.setLock(value);
                video.setDisplayFlags(value);
                break;
            case 0x32: {
                // bit 7 clear enables the interrupt; a request already pending is raised at once
                boolean wasEnabled = sound.irqEnabled;
                // This write leaves statusReg at 0 or 0x80 and sets irqEnabled to true exactly
                // when it is 0. Writing 0x7F stores 0 and enables; writing 0x80 stores 0x80 and
                // disables.
                sound.irqEnabled = (sound.statusReg = value & 0x80) == 0;
                // wasEnabled limits the raise to a disabled-to-enabled change. With a request
                // pending, writing 0x00 twice sets bit 4 only on the first write, and a disabling
                // write never clears the bit here.
                if (!wasEnabled && sound.irqEnabled && sound.opna.isIrqPending()) {
                    sound.irqSink.setBit(4);
                }
                // video and memory get the full byte, not just bit 7, after the interrupt check.
                video.setControl(value);
                memory.setControl(value);
                break;
            }
            case 0x34: memory.setColorMasks(value); break;
            case 0x35: memory.setFlags(value); break;
            // The 0x40 write goes to printer, video and sound, while the 0x40 read combines
            // diskLink, printer and video status.
            case 0x40:
                printer.handleControl(value);
                video.setAltMode(value);
                sound.setToneEnable(value);
                break;
            // Two address/data pairs, 0x44/0x45 and 0x46/0x47, each going to its own pair of calls
            // on sound.opna.
            case 0x44: sound.opna.setAddress(value); break;
            case 0x45: sound.opna.writeData(value); break;
            // Reads of 0x46 and 0x47 return the rhythm level and volume rather than echoing what
            // these writes set.
            case 0x46: sound.opna.setAddressOnly(value); break;
            case 0x47: sound.opna.writeRhythm(value); break;
            case 0x50: video.writeData(value); break;
            case 0x51: video.writeCommand(value); break;
            case 0x52: video.setScrollRegister(value); break;
            case 0x53: video.setColorRegister(value); break;
            // 0x54 to 0x5B select palette entries 0 to 7, with the entry equal to the port minus
            // 0x54.
            case 0x54: video.setPaletteEntry(0, value); break;
            case 0x55: video.setPaletteEntry(1, value); break;
            case 0x56: video.setPaletteEntry(2, value); break;
            case 0x57: video.setPaletteEntry(3, value); break;
            case 0x58: video.setPaletteEntry(4, value); break;
            case 0x59: video.setPaletteEntry(5, value); break;
            case 0x5A: video.setPaletteEntry(6, value); break;
            case 0x5B: video.setPaletteEntry(7, value); break;
            // port & 3 turns 0x5C, 0x5D and 0x5E into 0, 1 and 2, and the value is ignored. 0x5F
            // resets and clears instead of passing 3.
            case 0x5C: case 0x5D: case 0x5E:
                memory.setWritePlane(port & 3);
                video.setBlinkPage(port & 3);
                break;
            case 0x5F: memory.resetWritePlane(); video.clearBlink(); break;
            // 0x64/0x66 both write a name-table byte and 0x65/0x67 both write a load byte.
            case 0x64: video.writeNameTableByte(value); break;
            case 0x65: video.writeLoadByte(value); break;
            case 0x66: video.writeNameTableByte(value); break;
            case 0x67: video.writeLoadByte(value); break;
            case 0x68: video.writeFlags(value); break;
            case 0x70: memory.setSegment(value); break;
            case 0x71: memory.setBankSelect(value); break;
            // Ignores the value and only advances the segment that 0x70 sets and reads.
            case 0x78: memory.incrementSegment(); break;
            // Empty cases from here to 0xD4 accept the write and do nothing, the same as an
            // unlisted port.
            case 0x80: break;
            case 0x81: break;
            // 0x82 to 0xD1 go to the inherited peripheral field. 0xC4 here is a write target even
            // though a read of 0xC4 returns 0xFF.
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
            // 0xA0/0xA1, 0xA2/0xA3 and 0xA4/0xA5 are address/data pairs, and on read the address
            // port of each returns 0xFF.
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
            // 0xE4 and 0xE6 are the only ports that reach interrupts.
            case 0xE4: interrupts.setWidth(value); break;
            // The first three calls get the raw value; only interrupts gets the reordered mask.
            case 0xE6:
                machine.setFastMode(value);
                video.setIrqEnable(value);
                cassette.setStreaming(value);
                // bits 0 and 2 swap places, bit 1 stays, upper bits always set
                interrupts.setMask(0xF8 | (value & 1) << 2 | value & 2 | (value & 4) >>> 2);
                break;
            case 0xE8: kanji.setCodeLow(value); break;
            case 0xE9: kanji.setCodeHigh(value); break;
            // 0xEA and 0xEB ignore the value and differ only in the boolean passed to latchGlyph.
            case 0xEA: kanji.latchGlyph(true); break;
            case 0xEB: kanji.latchGlyph(false); break;
            case 0xEC: kanji.setFontLow(value); break;
            case 0xED: kanji.setFontHigh(value); break;
            case 0xFC: diskLink.setPeriodLow(0, value); break;
            case 0xFD: diskLink.setPeriodHigh(0, value); break;
            case 0xFE: diskLink.setEnvelope(0, value); break;
            // 0xFF is write-only here: its read falls to default and returns 0xFF.
            case 0xFF: diskLink.setControl(0, value); break;
        }
    }

}
