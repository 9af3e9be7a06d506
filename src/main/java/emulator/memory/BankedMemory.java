/*
 * Emulates banked memory. Addresses below 0x8000 are served from BIOS ROM, main RAM or one of
 * several 32KB extension banks, and addresses from 0x8000 up always use main RAM. The constructor
 * turns the packed extRamSize nibbles into bankMap/extBankMap and allocates one array per physical
 * bank. selectBank, setPortControl and setLock then choose the readMap/writeMap arrays and the
 * readExt/writeExt enables that read, readSlow and writeMemory consult. Each access adds bus
 * cycles to a counter that takeCycles drains. Other methods save and load main RAM, the upper RAM
 * with an entry address, and the extension banks.
 */
package emulator.memory;

import hal8999.util.Utils;
import emu.pc88.ConfigLoader;
import hal8999.j80.core.device.MemoryDevice;
import hal8999.video.Crtc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class BankedMemory extends MemoryDevice {
	/**
	 * Source of the per-access cycle counts added to cycles on every memory access.
	 */
	private Crtc bus;
	protected int[] biosRom;
	protected int[] ram;
	
	protected boolean writeLocked;
	protected int ioStatus;
	
	protected boolean readCs0;
	protected boolean readCs1;
	
	/**
	 * Stays null when extRamSize enables no bank; otherwise holds one 0x8000-entry array per
	 * physical bank.
	 */
	protected int[][] extBanks;
	
	/**
	 * readMap and writeMap back the lower 32KB window and are either ram or extBanks[extIndex].
	 * Reads and writes switch to them independently through bits 0 and 4 of the port value.
	 */
	protected int[] readMap;
	protected int[] writeMap;
	/**
	 * Holds bankMap[bank] for the selected bank, or 0xFF when that bank has no RAM behind it.
	 */
	public int currentBank;
	/**
	 * Index into extBanks for the selected bank, or -1 when none. setPortControl checks it before
	 * indexing extBanks.
	 */
	protected int extIndex;
	/**
	 * bankMap gives the owning bank number, or -1 for none. A value that differs from the index
	 * marks a mirror. extBankMap gives the physical array index.
	 */
	private int[] bankMap;
	private int[] extBankMap;
	/**
	 * When false, lower-window reads come from biosRom. When writeExt is false, lower-window
	 * writes are dropped.
	 */
	protected boolean readExt;
	protected boolean writeExt;
	
	protected int waitMain;
	protected int waitExt;
	protected int waitRom;
	
	protected int cycles;
	
	
	/**
	 * The maps are built first, then the ROM is filled. The wait mode must be set before
	 * reset(true) clears RAM and selects bank 0.
	 */
	public BankedMemory(ConfigLoader config, int wait, final int[] ram, Crtc bus) {
		this(ram, config.extRamSize, bus);
		biosRom = new int[0x8000];
		loadBiosRoms(config, biosRom);
		
		setWaitMode(wait);
		reset(true);
	}
	
	protected BankedMemory(final int[] ram, final int extRamSize, final Crtc bus) {
		this.ram  = ram;
		this.bus = bus;
		
		bankMap = new int[0x100];
		extBankMap = new int[0x100];
		// extRamSize packs three 4-bit enable masks in its low 12 bits, one for each chip select.
		int cs0Map = extRamSize & 0x0F;
		int cs1Map = (extRamSize >>> 4) & 0x0F;
		int cs2Map = (extRamSize >>> 8) & 0x0F;
		
		// A non-zero CS1 mask drops cs0 bits 0-1, and a non-zero CS2 mask drops bits 2-3, because
		// those cs0 bits select the same bank numbers.
		if (cs1Map != 0) {
			cs0Map &= 0x0C;
		}
		if (cs2Map != 0) {
			cs0Map &= 0x03;
		}
		
		// Map each bank number to a physical bank; -1 means no RAM behind it
		int banks = 0;
		// Example: extRamSize 0x001 gives cs0Map 1. Banks 0-3 get physical 0-3, and bank 4 gets -1
		// since (4>>>2)&3 selects cs0 bit 1. Bank 0x10 maps to bank 0 and reuses physical 0.
		for (int bank=0x00; bank<0x100; bank++) {
			// Bit 3 of the bank number picks the CS2 mask over the CS1 mask, and bank>>>6 picks
			// one of its four bits.
			int map = ((bank & 0x08) == 0x08) ? cs2Map : cs1Map;
			if (map != 0 && ((map >>> (bank >>> 6) & 0x0F & 1) == 1)) {
				bankMap[bank] = bank;
				extBankMap[bank] = banks++;
			} else if (cs0Map != 0 && ((cs0Map >>> (bank >>> 2 & 0x03) & 1) == 1)) {
				bankMap[bank] = bank & 0x0F;
				// Banks above 0x0F mirror their low nibble, whose entry the ascending loop has
				// already filled.
				extBankMap[bank] = (bank > 0x0F) ? extBankMap[bank & 0x0F] : banks++;
			} else {
				bankMap[bank] = extBankMap[bank] = -1;
			}
		}
		
		if (banks > 0) {
			extBanks = new int[banks][];
			for (int i=0; i<extBanks.length; i++) {
				extBanks[i] = new int[0x8000];
			}
			
			if (cs0Map != 0) {
				// Each cs0 bit enables four bank numbers. Banks are 32KB, so beCnt<<5 gives KB;
				// for example, mask 0x3 gives 8 banks and 256KB.
				int beCnt = 0;
				for (int i=0; i<0x04; i++) {
					int f = (cs0Map >>> i) & 1;
					beCnt += 0x04 * f;
				}
				String key = "PC-8801-02N     : ";
				Utils.printLabeled("ExtRAM", key + Utils.padLeft(beCnt << 5, 4) + "KB (" + Utils.padLeft(beCnt, 3) + "bank)");
			}
			
			if (cs1Map != 0) {
				// Each CS1 or CS2 bit covers 0x20 bank numbers, namely the 64 selected by bank>>>6
				// whose bit 3 matches that chip select.
				int beCnt = 0;
				for (int i=0; i<0x04; i++) {
					int f = (cs1Map >>> i) & 1;
					beCnt += 0x20 * f;
				}
				String key = "PIO-8234(CS1=0) : ";
				Utils.printLabeled("ExtRAM", key + (beCnt << 5) + "KB (" + Utils.padLeft(beCnt, 3) + "bank)");
			}
			
			if (cs2Map != 0) {
				int beCnt = 0;
				for (int i=0; i<0x04; i++) {
					int f = (cs2Map >>> i) & 1;
					beCnt += 0x20 * f;
				}
				String key = "PIO-8234(CS1=1) : ";
				Utils.printLabeled("ExtRAM", key + (beCnt << 5) + "KB (" + Utils.padLeft(beCnt, 3) + "bank)");
			}
			
			Utils.printLabeled("ExtRAM", "          TOTAL : " + Utils.padLeft(banks << 5, 4) + "KB (" + Utils.padLeft(banks, 3) + "bank)");
			
			printBankMap();
		}
	}
	
	
	/**
	 * Prints 16 bank numbers per row, split into bit-3-clear and bit-3-set halves. Each cell shows
	 * the physical array index in hex, or "--" when the bank has no RAM.
	 */
	private final void printBankMap() {
		if (extBanks == null) {
			return;
		}
		String part0 = " 00 01 02 03 04 05 06 07";
		String part1 = " 08 09 0A 0B 0C 0D 0E 0F ";
		Utils.println("       |          CS1=0          |          CS1=1          ");
		Utils.println("       |" + part0 + " |" + part1);
		Utils.println("-------+-------------------------+-------------------------");
		for (int i=0x00; i<0x100; i+=0x10) {
			String header = " " + Utils.toHex(i, 1) + "-" + Utils.toHex(i+0x0F, 1);
			Utils.print(header);
			for (int j=i; j<i+0x10; j+=0x08) {
				Utils.print(" |");
				for (int k=j; k<j+0x08; k++) {
					if (extBankMap[k] == -1) {
						Utils.print(" --");
					} else {
						Utils.print(" " + Utils.toHex(extBankMap[k], 1));
					}
				}
			}
			Utils.print("\n");
		}
	}
	
	
	protected static void loadBiosRoms(final ConfigLoader config, final int[] rom) {
		// The first 0x6000 entries come from the first configured image and the next 0x2000 from
		// the second, at their configured offsets.
		loadRom("BIOS[R_80]", rom, 0x0000, 0x6000, config.romNames[0], config.romOffsets[0]);
		loadRom("BIOS[USR0]", rom, 0x6000, 0x2000, config.romNames[1], config.romOffsets[1]);
	}
	
	
	public void reset(boolean clear) {
		if (clear) {
			// Fill RAM with alternating 64-byte blocks of 0xFF and 0x00
			int val = 0xFF;
			// Assumes ram holds at least 0x10000 entries. For example, 0x0000-0x003F becomes 0xFF
			// and 0x0040-0x007F becomes 0x00.
			for (int i=0; i<0x10000;) {
				final int endAddr = i + 0x40;
				for (; i<endAddr; i++) {
					ram[i] = val;
				}
				val ^= 0xFF;
			}
			
			clearExtBanks();
		}
		writeLocked = false;
		// The port value 0 sets readExt and writeExt to false, unless writeLocked is set, so reads
		// from the lower window come from BIOS ROM.
		setPortControl(0x00);
		selectBank(0);
		cycles = 0;
	}
	
	protected final void clearExtBanks() {
		if (extBanks != null) {
			for (int i=0; i<extBanks.length; i++) {
				final int[] bank = extBanks[i];
				for (int addr=0; addr<0x8000; addr++) {
					bank[addr] = 0x00;
				}
			}
		}
	}
	
	
	public void onIdle(int cycles) {
	}
	
	public int getWaitCycles() {
		return 0;
	}
	
	
	public void setWaitMode(int mode) {
		// Bit 6 set means no wait; clear adds one cycle to the ROM wait used by read and the wait
		// used by readSlow.
		waitMain = 1 - ((mode >>> 6) & 1);
		waitExt  = waitMain;
		waitRom  = waitMain;
	}
	
	public void setLock(int value) {
		// Bit 1 of value forces both enables on. With CS0 clear, readMap stays ram, so the lower
		// window then reads main RAM.
		writeLocked = (value & 2) == 2;
		readExt     = writeLocked || readCs0;
		writeExt    = writeLocked || readCs1;
	}
	
	public void setPortControl(int value) {
		// Bits 0 and 4 of the status byte are inverted and all others are forced to 1. For
		// example, 0x01 gives 0xFE and 0x00 gives 0xFF.
		ioStatus = (value ^ 0x11) | 0xEE;
		if (extIndex >= 0) {
			readCs0  = (value & 1) == 1;
			readCs1  = (value & 16) == 16;
			// The ternaries only index extBanks when a select bit is set, so a null extBanks is
			// never touched while both bits are clear.
			readMap  = readCs0 ? extBanks[extIndex] : ram;
			writeMap = readCs1 ? extBanks[extIndex] : ram;
			readExt  = writeLocked || readCs0;
			writeExt = writeLocked || readCs1;
		} else {
			readCs0 = (value & 1) != 0;
			readCs1 = (value & 16) != 0;
			readExt = writeLocked || readCs0;
			writeExt = writeLocked || readCs1;
			writeMap = readMap = ram;
		}
	}
	
	public final void selectBank(int bank) {
		int index;
		// Bank numbers outside 0-0xFF throw, since bankMap has 0x100 entries.
		if ((index = bankMap[bank]) >= 0) {
			extIndex = extBankMap[bank];
			currentBank = index;
			readMap  = readCs0 ? extBanks[extIndex] : ram;
			writeMap = readCs1 ? extBanks[extIndex] : ram;
		} else {
			extIndex = -1;
			currentBank = 0xFF;
			writeMap = readMap = ram;
		}
	}
	
	public final int getIoStatus() {
		return ioStatus;
	}
	
	
	public File saveMainRam(final File file) {
		final String key = "MainRAM";
		File outFile;
		// When the checked file is a directory, nothing is written and it is returned as is.
		if ((outFile = Utils.checkWritable(key, file)).isDirectory()) {
			return outFile;
		}
		Utils.printOutgoing(key, outFile, false);
		BufferedOutputStream binOut = null;
		try {
			binOut = new BufferedOutputStream(new FileOutputStream(outFile, false));
			for (int i=0; i<ram.length; i++) {
				// Each entry is written as its low 8 bits.
				binOut.write(ram[i]);
			}
		} catch (final IOException ex) {
			Utils.printWarningException(key, ex);
		} finally {
			if (binOut != null) {
				try {
					binOut.flush();
					binOut.close();
				} catch (final IOException ex) {
					Utils.abortWithError(key, ex);
				}
			}
		}
		return outFile;
	}
	
	
	public File filterRamStateFile(final File file, int mode) {
		return file;
	}
	
	public File filterMainRamFile(final File file) {
		return file;
	}
	
	
	public final int loadRamCpu(final File file) {
		final String key = "RAM+CPU";
		File infile;
		// A directory gives -1, which is also the result on any read error.
		if ((infile = Utils.checkExisting(key, file)).isDirectory()) {
			return -1;
		}
		Utils.printIncoming(key, infile, false);
		BufferedInputStream ram = null;
		int result = -1;
		try {
			ram = new BufferedInputStream(new FileInputStream(infile));
			result = readCpuState(ram);
		} catch (final IOException ex) {
			result = -1;
			Utils.printWarningException(key, ex);
		} finally {
			if (ram != null) {
				try {
					ram.close();
				} catch (final IOException ex) {
					Utils.abortWithError(key, ex);
				}
			}
		}
		return result;
	}
	
	// Reads the upper 32KB of RAM; the entry address is stored at 0xFF3E-0xFF3F
	protected int readCpuState(final BufferedInputStream ram) throws IOException {
		// 0x7F40 bytes are read. An early end of stream is reported as an EOFException.
		for (int addr=0x8000; addr<0xFF40; addr++) {
			final int b = ram.read();
			if (b < 0) {
				throw new java.io.EOFException();
			}
			this.ram[addr] = b;
		}
		// Little-endian: a low byte of 0x00 at 0xFF3E and 0x40 at 0xFF3F give 0x4000.
		return this.ram[0xFF3E] | (this.ram[0xFF3F] << 8);
	}
	
	public final File saveRamCpu(final File file, int pc) {
		final String key = "RAM+CPU";
		File outFile;
		if ((outFile = Utils.checkWritable(key, file)).isDirectory()) {
			return outFile;
		}
		Utils.printOutgoing(key, outFile, false);
		BufferedOutputStream binOut = null;
		try {
			binOut = new BufferedOutputStream(new FileOutputStream(outFile, false));
			writeCpuState(binOut, pc);
		} catch (final IOException ex) {
			Utils.printWarningException(key, ex);
		} finally {
			if (binOut != null) {
				try {
					binOut.flush();
					binOut.close();
				} catch (final IOException ex) {
					Utils.abortWithError(key, ex);
				}
			}
		}
		return outFile;
	}
	
	protected void writeCpuState(final BufferedOutputStream binOut, int pc) throws IOException {
		// Writes 0x7F3D RAM bytes, then one fixed byte and the little-endian pc at 0xFF3D-0xFF3F.
		// This makes 0x7F40 bytes in the same layout readCpuState reads back.
		for (int addr=0x8000; addr<0xFF3D; addr++) {
			binOut.write(ram[addr]);
		}
		binOut.write(0xC9);
		binOut.write(pc & 0xFF);
		binOut.write((pc >>> 8) & 0xFF);
	}
	
	
	public final File loadExtRam(final File file) {
		// Without extension banks, the file is neither touched nor checked.
		if (extBanks == null) {
			return file;
		}
		final String key = "Ext.RAM";
		File accFile;
		if ((accFile = Utils.checkExisting(key, file)).isDirectory()) {
			return accFile;
		}
		Utils.printIncoming(key, accFile, false);
		BufferedInputStream accIn = null;
		try {
			accIn = new BufferedInputStream(new FileInputStream(accFile));
			
			// 32-byte bitmap of stored banks, bit 0 = lowest bank of each group
			final boolean[] accessed = new boolean[0x100];
			for (int i=0; i<0x100;) {
				int k = accIn.read();
				for (int j=0; j<8; j++) {
					accessed[i++] = (k & 1) == 1;
					k >>>= 1;
				}
			}
			
			for (int i=0; i<0x100; i++) {
				if (accessed[i]) {
					// Blank and mirror banks still consume 0x8000 bytes, so the data of later
					// banks stays aligned with the bitmap.
					if (bankMap[i] != i) {
						if (bankMap[i] == -1)
							Utils.printWarning(key, "Skip Blank Bank (0x" + Utils.toHex(i, 1) + ")");
						else
							Utils.printWarning(key, "Skip Mirror Bank (0x" + Utils.toHex(i, 1) + ")");
						for (int j=0; j<0x8000; j++) {
							accIn.read();
						}
						continue;
					}
					
					final int bank = extBankMap[i];
					// The file holds banks in ascending bank-number order, matching what
					// saveExtRam writes.
					final int[] ram = extBanks[bank];
					for (int j=0; j<0x8000; j++) {
						ram[j] = accIn.read();
					}
				}
			}
		} catch (final IOException ex) {
			Utils.printWarningException(key, ex);
		} finally {
			if (accIn != null) {
				try {
					accIn.close();
				} catch (final IOException ex) {
					Utils.abortWithError(key, ex);
				}
			}
		}
		return accFile;
	}
	
	public final File saveExtRam(final File file) {
		if (extBanks == null) {
			return file;
		}
		final String key = "Ext.RAM";
		File accFile;
		if ((accFile = Utils.checkWritable(key, file)).isDirectory()) {
			return accFile;
		}
		Utils.printOutgoing(key, accFile, false);
		BufferedOutputStream accOut = null;
		try {
			accOut = new BufferedOutputStream(new FileOutputStream(accFile, false));
			
			for (int i=0; i<0x100; i+=8) {
				int k = 0x00;
				// Walking j from 7 down and shifting left puts bank i+0 in bit 0 and bank i+7 in
				// bit 7.
				for (int j=0x07; j>=0x00; j--) {
					final int bank = i + j;
					k <<= 1;
					if (bankMap[bank] == bank) {
						k |= 1;
					}
				}
				accOut.write(k & 0xFF);
			}
			
			for (int i=0; i<0x100; i++) {
				// Only banks that own their storage are written. Mirrors share a physical array,
				// so each array is saved once and the file is 32 bytes plus 32KB per owning bank.
				if (bankMap[i] != i) {
					continue;
				}
				
				final int bank = extBankMap[i];
				final int[] ram = extBanks[bank];
				for (int j=0; j<0x8000; j++) {
					accOut.write(ram[j]);
				}
			}
		} catch (final IOException ex) {
			Utils.printWarningException(key, ex);
		} finally {
			if (accOut != null) {
				try {
					accOut.flush();
					accOut.close();
				} catch (final IOException ex) {
					Utils.abortWithError(key, ex);
				}
			}
		}
		return accFile;
	}
	
	
	/**
	 * Unlike read, this adds waitExt on every access, including upper RAM, on top of the bus
	 * cycles.
	 */
	protected int readSlow(final int addr) {
		if (addr < 0x8000) {
			if (readExt) {
				cycles += waitExt + bus.takeCycle6();
				return readMap[addr];
			} else {
				cycles += waitExt + bus.takeCycle6();
				return biosRom[addr];
			}
		} else {
			cycles += waitExt + bus.takeCycle6();
			return ram[addr];
		}
	}
	
	protected int read(final int addr) {
		if (addr < 0x8000) {
			if (readExt) {
				cycles += bus.takeCycle6();
				return readMap[addr];
			} else {
				// Only BIOS ROM reads carry the extra wait.
				cycles += waitRom + bus.takeCycle6();
				return biosRom[addr];
			}
		} else {
			cycles += bus.takeCycle6();
			return ram[addr];
		}
	}
	
	protected void writeMemory(final int addr, final int value) {
		// Cycles are charged before the enable check, so even a dropped lower-window write costs
		// bus time.
		cycles += bus.takeCycle6();
		if (addr < 0x8000) {
			if (writeExt) {
				writeMap[addr] = value;
			}
		} else {
			ram[addr] = value;
		}
	}
	
	
	protected final void addWaitShared() {
		cycles += bus.takeCycle6();
	}
	
	protected final void addWaitRom() {
		cycles += bus.takeCycle6();
	}
	
	protected final void addWaitIo() {
		// I/O accesses take their count from takeCycle12 instead of takeCycle6.
		cycles += bus.takeCycle12();
	}
	
	protected final void addWaitRam() {
		cycles += bus.takeCycle6();
	}
	
	/**
	 * Returns the cycles counted since the last call and restarts the count at zero.
	 */
	public final int takeCycles() {
		final int result = cycles;
		cycles = 0;
		return result;
	}
}
