package emu.ports;

import emu.pc88.EmulatorCore;
import emu.io.PulseChannels;
import hal8999.j80.peripheral.CassetteDeck;
import hal8999.j80.peripheral.KanjiRom;
import hal8999.j80.peripheral.Keyboard;
import hal8999.j80.peripheral.PrinterUnit;
import hal8999.j80.peripheral.TapeDecoder;
import hal8999.j80.c.d.sound.OpnPcgBoard;
import emulator.memory.MemoryMap;
import hal8999.video.ColorLayer;

/**
 * Routes port reads and writes to the devices passed in, with an OpnPcgBoard as soundA. A port not
 * listed reads 0xFF and drops writes, so adding a case changes what software sees on that port.
 * Reads and writes of one port can reach different devices: 0x30 reads from timer but writes go to
 * serial, sprites and soundA.
 */
public final class PortMapPrimary extends PortHandlerBase {

    private EmulatorCore timer;
    private TapeDecoder interrupts;
    private MemoryMap lcd;
    private ColorLayer sprites;
    private OpnPcgBoard soundA;
    private Keyboard keyboard;
    private PrinterUnit printer;
    private CassetteDeck serial;
    private KanjiRom dma;
    private PulseChannels memory;

    /**
     * Every argument is kept by reference and none is checked. A null one fails only as a
     * NullPointerException when a port that uses it is accessed.
     */
    public PortMapPrimary(EmulatorCore timer,
                   TapeDecoder interrupts,
                   MemoryMap lcd,
                   ColorLayer sprites,
                   OpnPcgBoard soundA,
                   Keyboard keyboard,
                   PrinterUnit printer,
                   CassetteDeck serial,
                   KanjiRom dma,
                   PulseChannels memory) {
        this.timer = timer;
        this.interrupts = interrupts;
        this.lcd = lcd;
        this.sprites = sprites;
        this.soundA = soundA;
        this.keyboard = keyboard;
        this.printer = printer;
        this.serial = serial;
        this.dma = dma;
        this.memory = memory;
    }

    @Override
    protected final int read(int port) {
        switch (port) {
            // Ports 0x00 to 0x0E pass their own number as the row index, so port 0x05 reads row 5.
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
            case 0x20: return serial.readPlayByte();
            case 0x21: return serial.nextPulse();
            case 0x30: return timer.getPortLow();
            case 0x31: return timer.getPortHigh();
            // Bitwise OR of both sources, so a bit set by either reads as 1.
            case 0x32: return soundA.statusReg | lcd.getAttr();
            // 0xC4 forces bits 7, 6 and 2 to read as 1 whatever memory.state and the two status
            // calls return.
            case 0x40: return memory.state | printer.getStatus() | sprites.getStatusRegister() | 0xC4;
            case 0x44: return soundA.opn.getStatus();
            case 0x45: return soundA.opn.readStatus();
            case 0x50: return sprites.readLightPenCoord();
            case 0x51: return sprites.readLightPenStrobe();
            case 0x5C: return lcd.getPlaneMask();
            // 0x64 and 0x66 are mirrors for reads. Writes treat them, and 0x65 and 0x67, as pairs
            // the same way.
            case 0x64: return sprites.readNameTableByte();
            case 0x66: return sprites.readNameTableByte();
            case 0x6E: return timer.getPortMask();
            case 0x70: return lcd.getSegment();
            case 0x71: return lcd.getBankSelect();
            // An explicit 0xFF here gives the same result as the default branch.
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
            case 0xE2: return lcd.getIoStatus();
            case 0xE3: return lcd.currentBank;
            case 0xE8: return dma.getGlyphLow();
            case 0xE9: return dma.getGlyphHigh();
            case 0xEC: return dma.getFontMiddle();
            case 0xED: return dma.getFontTop();
            // Only channel 0 of memory is reachable through these ports.
            case 0xFC: return memory.getPeriodLow(0);
            case 0xFD: return memory.getPeriodHigh(0);
            case 0xFE: return memory.getEnvelope(0);
            default: return 0xFF;
        }
    }

    @Override
    protected final void write(int port, int value) {
        switch (port) {
            // Ports 0x00 to 0x03 are keyboard rows on read but go to sprites and soundA on write.
            case 0x00: sprites.setWriteByte(value); break;
            case 0x01: sprites.setAddressLow(value); break;
            // Where several handlers share a port, each gets the same byte in the order shown.
            case 0x02:
                sprites.writeControl(value);
                soundA.writePsgAddress(value);
                break;
            case 0x03: sprites.setAttributes(value); break;
            case 0x0C: soundA.writeChannelA(value); break;
            case 0x0D: soundA.writeChannelB(value); break;
            case 0x0E: soundA.writeChannelC(value); break;
            case 0x0F: soundA.writeNoise(value); break;
            case 0x10: printer.setDataByte(value); break;
            case 0x20: serial.writeRecordByte(value); break;
            case 0x21: serial.setControlByte(value); break;
            case 0x30:
                serial.setPlayControl(value);
                sprites.setPatternWidth(value);
                soundA.setBank(value);
                break;
            case 0x31:
                lcd.setLock(value);
                sprites.setDisplayFlags(value);
                break;
            // Reading 0x32 does not simply return this value. It returns soundA.statusReg ORed
            // with lcd.getAttr().
            case 0x32:
                soundA.setIrqControl(value);
                sprites.setControl(value);
                lcd.setControl(value);
                break;
            case 0x34: lcd.setColorMasks(value); break;
            case 0x35: lcd.setFlags(value); break;
            case 0x40:
                printer.handleControl(value);
                sprites.setAltMode(value);
                soundA.setToneEnable(value);
                break;
            // Only one address/data pair exists here, so 0x46 and 0x47 fall to the default on both
            // read and write.
            case 0x44: soundA.writeOpnAddress(value); break;
            case 0x45: soundA.writeOpnData(value); break;
            case 0x50: sprites.writeData(value); break;
            case 0x51: sprites.writeCommand(value); break;
            case 0x52: sprites.setScrollRegister(value); break;
            case 0x53: sprites.setColorRegister(value); break;
            case 0x54: sprites.setPaletteEntry(0, value); break;
            case 0x55: sprites.setPaletteEntry(1, value); break;
            case 0x56: sprites.setPaletteEntry(2, value); break;
            case 0x57: sprites.setPaletteEntry(3, value); break;
            case 0x58: sprites.setPaletteEntry(4, value); break;
            case 0x59: sprites.setPaletteEntry(5, value); break;
            case 0x5A: sprites.setPaletteEntry(6, value); break;
            case 0x5B: sprites.setPaletteEntry(7, value); break;
            // port & 3 turns 0x5C, 0x5D and 0x5E into 0, 1 and 2, and value is ignored. 0x5F would
            // give 3, but it has its own case that resets instead.
            case 0x5C: case 0x5D: case 0x5E:
                lcd.setWritePlane(port & 3);
                sprites.setBlinkPage(port & 3);
                break;
            case 0x5F: lcd.resetWritePlane(); sprites.clearBlink(); break;
            case 0x64: sprites.writeNameTableByte(value); break;
            case 0x65: sprites.writeLoadByte(value); break;
            case 0x66: sprites.writeNameTableByte(value); break;
            case 0x67: sprites.writeLoadByte(value); break;
            case 0x68: sprites.writeFlags(value); break;
            case 0x70: lcd.setSegment(value); break;
            case 0x71: lcd.setBankSelect(value); break;
            // value is ignored here.
            case 0x78: lcd.incrementSegment(); break;
            // Ports with only a break accept the write and drop it, the same as an unlisted port.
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
            case 0xE2: lcd.setPortControl(value); break;
            case 0xE3: lcd.selectBank(value); break;
            case 0xE4: interrupts.setWidth(value); break;
            // Only interrupts gets a reordered value. For example, 0x01 gives mask 0xFC, 0x06
            // gives 0xFB and 0xF0 gives 0xF8. Bits above 2 never matter, because 0xF8 already sets
            // them.
            case 0xE6:
                timer.setFastMode(value);
                sprites.setIrqEnable(value);
                serial.setStreaming(value);
                // bits 0 and 2 swap places, bit 1 stays, upper bits always set
                interrupts.setMask(0xF8 | (value & 1) << 2 | value & 2 | (value & 4) >>> 2);
                break;
            case 0xE8: dma.setCodeLow(value); break;
            case 0xE9: dma.setCodeHigh(value); break;
            // The port alone selects the flag passed to latchGlyph. value is ignored for 0xEA and
            // 0xEB.
            case 0xEA: dma.latchGlyph(true); break;
            case 0xEB: dma.latchGlyph(false); break;
            case 0xEC: dma.setFontLow(value); break;
            case 0xED: dma.setFontHigh(value); break;
            // Channel 0 only, matching the reads. 0xFF has no read case, so reading it back gives
            // 0xFF from the default branch.
            case 0xFC: memory.setPeriodLow(0, value); break;
            case 0xFD: memory.setPeriodHigh(0, value); break;
            case 0xFE: memory.setEnvelope(0, value); break;
            case 0xFF: memory.setControl(0, value); break;
        }
    }

}
