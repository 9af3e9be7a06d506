/*
 * Routes the CPU's I/O port accesses to ten device objects handed in at construction, plus the
 * peripheral object that read and write reach through this without declaring it here, so it is
 * inherited from PortHandlerBase. read returns one device value, or an OR of several, for each
 * mapped port and 0xFF for the rest; write passes the byte to one or more devices and drops writes
 * to ports with no case. Several low ports read the keyboard yet write to video and sound, and
 * port 230 writes drive four targets at once, so both switches must be checked together whenever a
 * port changes.
 */
package emu.ports;

import emu.pc88.EmulatorCore;
import emu.io.PulseChannels;
import hal8999.j80.peripheral.CassetteDeck;
import hal8999.j80.peripheral.Keyboard;
import hal8999.j80.peripheral.KanjiRom;
import hal8999.j80.peripheral.PrinterUnit;
import hal8999.j80.peripheral.TapeDecoder;
import emulator.memory.MemoryMap;
import hal8999.j80.c.d.sound.OpnPcgBoard;
import hal8999.video.ColorLayer;

// Dispatches CPU I/O port reads and writes to the attached devices.
public final class IoRegisterMapB extends PortHandlerBase {

    /**
     * Supplies the low and high bytes for reads of ports 48 and 49 and receives the fast-mode byte
     * from port 230 writes.
     */
    private EmulatorCore machine;
    /**
     * Used only as the target of port 228 width writes and of the mask built from port 230 writes.
     */
    private TapeDecoder interrupts;
    /**
     * Serves segment, bank, plane and control ports; read takes currentBank straight from its
     * field, while the other values go through getters.
     */
    private MemoryMap memory;
    private ColorLayer video;
    /**
     * Handles ports 12 to 15 and the OPN pair 68 and 69 directly, and also receives bits from port
     * 2, 48, 50 and 64 writes.
     */
    private OpnPcgBoard sound;
    private Keyboard keyboard;
    private PrinterUnit printer;
    private CassetteDeck cassette;
    private KanjiRom kanji;
    /**
     * Adds state bits to the port 64 read and handles ports 252 to 255, always as channel 0.
     */
    private PulseChannels diskLink;

    /**
     * Stores each reference as given with no checks, so a null device only fails, with a
     * NullPointerException, when a port that dereferences it is accessed.
     */
    public IoRegisterMapB(EmulatorCore machine, TapeDecoder interrupts, MemoryMap memory, ColorLayer video, OpnPcgBoard sound, Keyboard keyboard, PrinterUnit printer, CassetteDeck cassette, KanjiRom kanji, PulseChannels diskLink) {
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
     * Returns the byte the CPU sees for an input from port. Explicit 0xFF cases such as 137 and
     * 160 give the same result as the default branch.
     */
    protected final int read(int port) {
        switch(port) {
            // Ports 0 to 11 read the keyboard row with the same number, for example port 3 reads
            // row 3, although writes to ports 0 to 3 go to video and sound.
            case 0:
                return this.keyboard.readRow(0);
            case 1:
                return this.keyboard.readRow(1);
            case 2:
                return this.keyboard.readRow(2);
            case 3:
                return this.keyboard.readRow(3);
            case 4:
                return this.keyboard.readRow(4);
            case 5:
                return this.keyboard.readRow(5);
            case 6:
                return this.keyboard.readRow(6);
            case 7:
                return this.keyboard.readRow(7);
            case 8:
                return this.keyboard.readRow(8);
            case 9:
                return this.keyboard.readRow(9);
            case 10:
                return this.keyboard.readRow(10);
            case 11:
                return this.keyboard.readRow(11);
            case 32:
                return this.cassette.readPlayByte();
            case 33:
                return this.cassette.nextPulse();
            // Ports 48 and 49 together expose the core's low and high bytes.
            case 48:
                return this.machine.getPortLow();
            case 49:
                return this.machine.getPortHigh();
            case 50:
                // The sound status and the memory attribute are ORed, so a bit set by either
                // source reads as 1 and the CPU cannot tell which one set it.
                return this.sound.statusReg | this.memory.getAttr();
            // 0xC4 forces bits 7, 6 and 2 high on every read, so bit 1 is left to the disk link,
            // printer and video contributions, which can only add 1 bits.
            case 64:
                return 0xC4
                        | this.diskLink.state
                        | this.printer.getStatus()
                        | this.video.getStatusRegister();
            case 68:
                return this.sound.opn.getStatus();
            case 69:
                return this.sound.opn.readStatus();
            case 80:
                return this.video.readLightPenCoord();
            case 81:
                return this.video.readLightPenStrobe();
            case 92:
                return this.memory.getPlaneMask();
            // Ports 100 and 102 read the same name-table byte; 101 and 103 have no read case and
            // return 0xFF.
            case 100:
                return this.video.readNameTableByte();
            case 102:
                return this.video.readNameTableByte();
            // Ports 112 and 113 read back the segment and bank select through getters, matching
            // the setters on the same write ports.
            case 112:
                return this.memory.getSegment();
            case 113:
                return this.memory.getBankSelect();
            case 137:
                return 0xFF;
            // Ports 146 to 175 query the inherited peripheral object. Between 160 and 167, even
            // ports return 0xFF and odd ports return counters A to D in turn, so port 165 gives
            // readCounterC.
            case 146:
                return this.peripheral.readStatusA();
            case 150:
                return this.peripheral.readStatusB();
            case 154:
                return this.peripheral.readStatusC();
            case 158:
                return this.peripheral.readStatusD();
            case 160:
                return 0xFF;
            case 161:
                return this.peripheral.readCounterA();
            case 162:
                return 0xFF;
            case 163:
                return this.peripheral.readCounterB();
            case 164:
                return 0xFF;
            case 165:
                return this.peripheral.readCounterC();
            case 166:
                return 0xFF;
            case 167:
                return this.peripheral.readCounterD();
            case 168:
                return this.peripheral.readStatus();
            case 169:
                return this.peripheral.readData();
            case 170:
                return this.peripheral.readLevel();
            case 171:
                return 0xFF;
            case 172:
                return this.peripheral.readCountA();
            case 173:
                return this.peripheral.readCountB();
            case 174:
                return 0xFF;
            case 175:
                return 0xFF;
            case 226: // port control
                return this.memory.getIoStatus();
            case 227:
                // Reads the currentBank field directly, whereas writes to this port go through
                // selectBank.
                return this.memory.currentBank;
            case 232: // LSB of 16-bit font entry, data read from here
                return this.kanji.getGlyphLow();
            case 233: // MSB of 16-bit font entry, data read from here
                return this.kanji.getGlyphHigh();
            // Reads of 236 and 237 return font middle and top bytes, while writes to the same
            // ports set the low and high bytes of the font address counter.
            case 236:
                return this.kanji.getFontMiddle();
            case 237:
                return this.kanji.getFontTop();
            case 252: // 16-bit sound generator period, LSB
                // Every disk link read passes channel 0; port 255 has a write case but no read
                // case and so reads 0xFF.
                return this.diskLink.getPeriodLow(0);
            case 253: // 16-bit sound generator period, MSB
                return this.diskLink.getPeriodHigh(0);
            case 254: // envelope generator control
                return this.diskLink.getEnvelope(0);
            default:
                // Any port not listed, including every value above 255, reads as all ones.
                return 0xFF;
        }
    }

    /**
     * Delivers value to the device or devices behind port. When one port drives several devices,
     * each receives the same unmodified byte in the order the calls appear. Ports with an empty
     * case and ports with no case discard the byte.
     */
    protected final void write(int port, int value) {
        switch(port) {
            // Writes to ports 0 to 3 go to video and sound even though reads of the same ports
            // return keyboard rows.
            case 0:
                this.video.setWriteByte(value);
                return;
            case 1:
                this.video.setAddressLow(value);
                return;
            case 2:
                // Port 2 is the one low port with two targets: the video control and the PSG
                // address latch get the same byte.
                this.video.writeControl(value);
                this.sound.writePsgAddress(value);
                return;
            case 3:
                this.video.setAttributes(value);
                return;
            // Ports 12 to 14 write sound channels A to C in order, and port 15 writes the noise
            // setting.
            case 12:
                this.sound.writeChannelA(value);
                return;
            case 13:
                this.sound.writeChannelB(value);
                return;
            case 14:
                this.sound.writeChannelC(value);
                return;
            case 15:
                this.sound.writeNoise(value);
                return;
            case 16: // printer data register
                this.printer.setDataByte(value);
                return;
            case 32:
                this.cassette.writeRecordByte(value);
                return;
            case 33:
                this.cassette.setControlByte(value);
                return;
            case 48:
                // Port 48 fans out to three devices, cassette play control, video pattern width
                // and sound bank, and each receives the full byte.
                this.cassette.setPlayControl(value);
                video.setPatternWidth(value);
                this.sound.setBank(value);
                return;
            case 49:
                // Port 49 sets the memory lock and the video display flags from the same byte;
                // reading port 49 instead returns the core's high byte.
                this.memory.setLock(value);
                video.setDisplayFlags(value);
                return;
            case 50:
                // Port 50 goes to the sound interrupt control first, then video control, then
                // memory control; a read of port 50 returns sound status ORed with the memory
                // attribute.
                this.sound.setIrqControl(value);
                this.video.setControl(value);
                this.memory.setControl(value);
                return;
            case 52:
                this.memory.setColorMasks(value);
                return;
            case 53:
                this.memory.setFlags(value);
                return;
            case 64:
                // Port 64 writes reach the printer control, the video alternate mode and the sound
                // tone enable, in that order.
                this.printer.handleControl(value);
                this.video.setAltMode(value);
                this.sound.setToneEnable(value);
                return;
            case 68: // address
                this.sound.writeOpnAddress(value);
                return;
            case 69: // data
                this.sound.writeOpnData(value);
                return;
            case 80:
                this.video.writeData(value);
                return;
            case 81:
                this.video.writeCommand(value);
                return;
            // Port 82 sets the scroll register and port 83 the color register, and ports 84 to 91
            // then select palette entries 0 to 7.
            case 82:
                this.video.setScrollRegister(value);
                return;
            case 83:
                this.video.setColorRegister(value);
                return;
            case 84: // palette color 0
                this.video.setPaletteEntry(0, value);
                return;
            case 85: // palette color 1
                this.video.setPaletteEntry(1, value);
                return;
            case 86: // palette color 2
                this.video.setPaletteEntry(2, value);
                return;
            case 87: // palette color 3
                this.video.setPaletteEntry(3, value);
                return;
            case 88: // palette color 4
                this.video.setPaletteEntry(4, value);
                return;
            case 89: // palette color 5
                this.video.setPaletteEntry(5, value);
                return;
            case 90: // palette color 6
                this.video.setPaletteEntry(6, value);
                return;
            case 91: // palette color 7
                this.video.setPaletteEntry(7, value);
                return;
            case 92:
            case 93:
            case 94:
                // port & 3 maps 92, 93 and 94 to 0, 1 and 2, and that same number becomes both the
                // write plane and the blink page; the written value is ignored.
                this.memory.setWritePlane(port & 3);
                this.video.setBlinkPage(port & 3);
                return;
            case 95:
                // Port 95 would give 3 under port & 3, but it has its own case that resets the
                // write plane and clears the blink page.
                this.memory.resetWritePlane();
                this.video.clearBlink();
                return;
            case 100:
                this.video.writeNameTableByte(value);
                return;
            case 101:
                this.video.writeLoadByte(value);
                return;
            case 102:
                this.video.writeNameTableByte(value);
                return;
            case 103:
                this.video.writeLoadByte(value);
                return;
            case 104:
                this.video.writeFlags(value);
                return;
            // The segment can be set on port 112 or stepped with port 120, and reading port 112
            // returns it.
            case 112:
                this.memory.setSegment(value);
                return;
            case 113:
                this.memory.setBankSelect(value);
                return;
            case 120:
                // The written value is ignored; only the fact that port 120 was written matters.
                this.memory.incrementSegment();
                return;
            // Ports 128, 129, 136, 137, 147 and the other cases holding only a return accept the
            // byte and ignore it, exactly as the default branch does.
            case 128:
                return;
            case 129:
                return;
            case 130:
                // Ports 130 to 209 feed the inherited peripheral object with one write method per
                // port; ports 176 to 195 and 200 to 207 have no case and fall to the default.
                this.peripheral.writeAddress(value);
                return;
            case 131:
                this.peripheral.writeData(value);
                return;
            case 132:
                this.peripheral.writeLatch(value);
                return;
            case 133:
                this.peripheral.writeMode(value);
                return;
            case 134:
                this.peripheral.writeStatus(value);
                return;
            case 135:
                this.peripheral.writeSlot(value);
                return;
            case 136:
                return;
            case 137:
                return;
            case 144:
                this.peripheral.writeLevel(value);
                return;
            case 145:
                this.peripheral.writeGate(value);
                return;
            case 146:
                this.peripheral.writeSelect(value);
                return;
            case 147:
                return;
            case 148:
                this.peripheral.writeTone(value);
                return;
            case 149:
                this.peripheral.writeNoise(value);
                return;
            case 150:
                this.peripheral.writeMixer(value);
                return;
            case 151:
                return;
            case 152:
                this.peripheral.writeVolume(value);
                return;
            case 153:
                return;
            case 154:
                this.peripheral.writeEnvelope(value);
                return;
            case 155:
                return;
            case 156:
                this.peripheral.writePan(value);
                return;
            case 157:
                return;
            case 158:
                this.peripheral.writeTimer(value);
                return;
            case 159:
                return;
            case 160:
                this.peripheral.writeAddressB(value);
                return;
            case 161:
                this.peripheral.writeDataB(value);
                return;
            case 162:
                this.peripheral.writeAddressC(value);
                return;
            case 163:
                this.peripheral.writeDataC(value);
                return;
            case 164:
                this.peripheral.writeAddressD(value);
                return;
            case 165:
                this.peripheral.writeDataD(value);
                return;
            case 166:
                this.peripheral.writeControl(value);
                return;
            case 167:
                this.peripheral.writeRhythm(value);
                return;
            case 168:
                this.peripheral.writeAdpcm(value);
                return;
            case 169:
                this.peripheral.writeFlag(value);
                return;
            case 170:
                this.peripheral.writeBank(value);
                return;
            case 171:
                return;
            case 172:
                this.peripheral.writeCommand(value);
                return;
            case 173:
                this.peripheral.writeChannelA(value);
                return;
            case 174:
                return;
            case 175:
                this.peripheral.writeChannelB(value);
                return;
            case 196:
                this.peripheral.writeChannelC(value);
                return;
            case 197:
                this.peripheral.writeChannelD(value);
                return;
            case 198:
                this.peripheral.writeSeek(value);
                return;
            case 199:
                this.peripheral.writeMode2(value);
                return;
            case 208:
                return;
            case 209:
                this.peripheral.writeReset(value);
                return;
            case 210:
                return;
            case 211:
                return;
            case 212:
                return;
            case 226:
                // Reads of 226 and 227 return getIoStatus and currentBank, so what a write here
                // stores is not necessarily what a read returns.
                this.memory.setPortControl(value);
                return;
            case 227: // select bank
                this.memory.selectBank(value);
                return;
            case 228:
                this.interrupts.setWidth(value);
                return;
            // Port 230 sets fast mode, the video interrupt enable and cassette streaming, then
            // builds a mask that keeps bits 7 to 3 set (0xF8). Value bit 0 moves to mask bit 2,
            // bit 1 stays at bit 1, and bit 2 shifts down to bit 0; higher value bits are dropped.
            // For example value 1 gives 0xFC, value 4 gives 0xF9, and value 7 gives 0xFF.
            case 230:
                this.machine.setFastMode(value);
                this.video.setIrqEnable(value);
                this.cassette.setStreaming(value);
                this.interrupts.setMask(0xF8 | ((value & 1) << 2) | (value & 2) | (value & 4) >>> 2);
                return;
            case 232: // LSB of 16-bit font entry
                this.kanji.setCodeLow(value);
                return;
            case 233: // MSB of 16-bit font entry
                this.kanji.setCodeHigh(value);
                return;
            case 234: // Latch font data
                // Ports 234 and 235 ignore value; the port number alone decides whether latchGlyph
                // receives true or false.
                this.kanji.latchGlyph(true);
                return;
            case 235:
                this.kanji.latchGlyph(false);
                return;
            case 236: // LSB of font-ROM address counter
                this.kanji.setFontLow(value);
                return;
            case 237: // MSB of font-ROM address counter
                this.kanji.setFontHigh(value);
                return;
            case 252: // 16-bit sound generator period, LSB
                // Ports 252 to 255 all address disk link channel 0, so no other channel is
                // reachable through this map.
                this.diskLink.setPeriodLow(0, value);
                return;
            case 253: // 16-bit sound generator period, MSB
                this.diskLink.setPeriodHigh(0, value);
                return;
            case 254: // envelope generator control
                this.diskLink.setEnvelope(0, value);
                return;
            case 255: // sound control register
                this.diskLink.setControl(0, value);
                return;
            default:
                return;
        }
    }

}
