/*
 * Models a banked 64K memory space for an emulated CPU. Reads and writes are routed by address to
 * ROM images, banked ROM, main RAM, a relocatable window at 0x8000-0x83ff, a three-plane graphics
 * RAM at 0xc000-0xffff, and an upper 4K that exists in two arrays. Setters such as setLock,
 * setControl, setBankSelect, setColorMasks, setFlags and setWritePlane update the flags and array
 * references that read, readSlow and writeMemory consult, so each access needs only a few
 * comparisons. Every access adds a wait count plus a value from the ColorLayer to the shared
 * cycles counter. onIdle derives those waits and must run again whenever waitMain or altMap
 * changes.
 */
package emulator.memory;

import emu.pc88.ConfigLoader;
import hal8999.video.ColorLayer;
import hal8999.util.ChoiceList;
import hal8999.util.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class MemoryMap extends MainMemory
{
	/**
	 * One value per 256-byte page, indexed by address >>> 8; reset also reads indices up to 0x10f
	 * for the upper 4K, so the table must hold at least 0x110 entries.
	 */
	private static final int[] FILL_PATTERN = {0, 255, 0, 255, 0, 255, 0, 0, 0, 0, 0, 0, 255, 0, 255, 0, 0, 255, 0, 255, 0, 255,
			0, 0, 0, 0, 255, 0, 255, 0, 255, 0, 0, 255, 0, 255, 0, 0, 0, 0, 0, 0, 255, 0, 255, 0, 255, 0, 0, 255, 0,
			255, 0, 0, 0, 0, 0, 0, 255, 0, 255, 0, 255, 0, 255, 0, 255, 0, 255, 0, 255, 255, 255, 255, 255, 255, 0, 255,
			0, 255, 255, 0, 255, 0, 255, 0, 255, 255, 255, 255, 0, 255, 0, 255, 0, 255, 255, 0, 255, 0, 255, 255, 255,
			255, 255, 255, 0, 255, 0, 255, 0, 255, 255, 0, 255, 0, 255, 255, 255, 255, 255, 255, 0, 255, 0, 255, 0, 255,
			255, 0, 255, 0, 255, 0, 255, 255, 255, 255, 255, 255, 0, 255, 0, 255, 255, 0, 255, 0, 255, 0, 255, 255, 255,
			255, 255, 255, 0, 255, 0, 255, 255, 0, 255, 0, 255, 0, 255, 255, 255, 255, 0, 255, 0, 255, 0, 255, 255, 0,
			255, 0, 255, 255, 255, 255, 255, 255, 0, 255, 0, 255, 0, 255, 0, 255, 0, 255, 0, 255, 0, 0, 0, 0, 0, 0, 255,
			0, 255, 0, 0, 255, 0, 255, 0, 255, 0, 0, 0, 0, 0, 0, 255, 0, 255, 0, 0, 255, 0, 255, 0, 255, 0, 0, 0, 0,
			255, 0, 255, 0, 255, 0, 0, 255, 0, 255, 0, 0, 0, 0, 0, 0, 255, 0, 255, 0, 255, 0, 0, 255, 0, 255, 0, 0, 0,
			0, 0, 0, 255, 0, 255, 0, 255, 0};

	/**
	 * Same layer passed to the superclass; every memory access adds the cycle count it returns.
	 */
	private ColorLayer bus2;
	/**
	 * Bank chosen by control bits 0-1 through BANK_INDICES; it maps 0x6000-0x7fff only while
	 * bankMode is 2 and planeIndex is 1.
	 */
	private int bankSelect2;

	/**
	 * The constructor loads ROM only into banks 10, 11 and 12 (slots 1-3).
	 */
	private static final int[] BANK_INDICES = {2, 10, 11, 12};

	private int attr;
	private boolean specialMode, specialEnabled;
	private int specialOp;

	/**
	 * Each mask holds 0xff in the byte of every plane that gets one kind of update in write op
	 * 0x00; a gvram entry keeps planes in bits 0-7, 8-15 and 16-23.
	 */
	private int colorMask, mask1, mask2, colorMaskX, colorMaskY;
	/**
	 * Whole gvram entry from the last special-mode read; write ops 0x10, 0x20 and 0x30 store it
	 * back.
	 */
	private int latch;

	private boolean altMap, textBankEnabled;
	/**
	 * Only 0xf000-0xffff of altVram is used: that range exists in both ram and altVram, activeVram
	 * is the copy plain accesses use and shadowVram the copy the 0x8000 window reaches.
	 */
	private int[] altVram = new int[0x10000], activeVram, shadowVram;

	private boolean hasInitPattern;
	private int mode;
	private int baseWait, readWait, fetchWait, writeWaitAlt;
	private int readCycles, writeCycles, ioCycles;

// constructor

	public MemoryMap(ConfigLoader conf, int cm1, int[] cm2, int[] cm3, ColorLayer bus2)
	{
		super(new int[13][0x2000], cm2, cm3, conf.extRamSize, bus2);
		this.bus2 = bus2;

		loadBiosRoms(conf, planes, planeBanks);

		// Reads rom name and offset at index bank+9, so banks 10-12 take entries 19-21.
		for(int i = 1; i < 4; i++)
		{
			int k = BANK_INDICES[i];
			loadRom("BIOS[R4E"+i+"]", planeBanks[k], conf.romNames[k+9], conf.romOffsets[k+9]);
		}
		hasInitPattern = conf.atLeast6;

		// Sets waitMain, which onIdle reads next, and altMap, which reset needs to choose its fill
		// layout.
		updateAltMap(cm1);

		ChoiceList clock = conf.clockCounter;
		onIdle(clock.selectedValue);

		reset(true);
	}

	/**
	 * With f set, RAM is refilled before the mapping is restored; with f clear only the mapping,
	 * modes and cycle count are reset.
	 */
	public final void reset(boolean f)
	{
		// initialize internal RAM
		if(f)
		{
			if(hasInitPattern)
			{
				int[] fp = FILL_PATTERN;
				int i=0, p=0, q=0, r=0;
				// Each page starts from its table value in 16-byte runs that alternate value and
				// complement, with an extra flip per 64 bytes, so those blocks begin p, ~p, p, ~p.
				for(; i < 0xf000; ) // 0x0000-0xefff
				{
					p = fp[i>>>8];
					for(int j = i+0x100; i < j; )
					{
						for(int k = i+0x40; i < k; )
						{
							for(int l = i+0x10; i < l; i++) ram[i] = p;
							p ^= 0xff;
						}
						p ^= 0xff;
					}
				}

				// Table rows for ram and altVram are 0x10 pages apart and trade places with
				// altMap, matching the exchange setWaitMode does when altMap changes.
				p = altMap ? 0x10: 0x00;
				for(; i < 0x10000; ) // 0xf000-0xffff
				{
					q = fp[(i>>>8)+p];
					r = fp[(i>>>8)+0x10-p];
					for(int j = i+0x100; i < j; )
					{
						for(int k = i+0x40; i < k; )
						{
							for(int l = i+0x10; i < l; i++) { ram[i] = q; altVram[i] = r; }
							q ^= 0xff;
							r ^= 0xff;
						}
						q ^= 0xff;
						r ^= 0xff;
					}
				}
			}
			else // alternate fill pattern
			{
				// Worked example: 0x0000-0x003f hold 0xff, 0x0040-0x007e hold 0x00, 0x007f is
				// flipped to 0xff, each page and each 32K half start inverted, so 0x0100 begins
				// with 0x00.
				int val = 0xff;
				for(int i = 0; i < 0x10000; ) // 0x0000-0xffff
				{
					for(int j = i + 0x8000; i < j; )
					{
						for(int k = i + 0x100; i < k; )
						{
							for(int l = i + 0x80; i < l; )
							{
								for(int m = i+0x40; i < m; i++) ram[i] = val;
								val ^= 0xff;
							}
							ram[i-1] ^= 0xff;
						}
						val ^= 0xff;
					}
					val ^= 0xff;
				}
				// The alternating 0xaa/0x55 fill lands in whichever array saveMainRam does not
				// dump, and under altMap the page fill moves to altVram.
				if(altMap)
				{
					val = 0xaa;
					for(int i=0xf000; i < 0x10000; i++)
					{
						altVram[i] = ram[i];
						ram[i] = val;
						val ^= 0xff;
					}
				}
				else
				{
					val = 0xaa;
					for(int i=0xf000; i < 0x10000; i++)
					{
						altVram[i] = val;
						val ^= 0xff;
					}
				}
			}
			clearExtBanks();
		}

		// bankMode must be set before setLock, which uses it to pick currentBank2; bankSelect 0xff
		// matches bankMode 1 as setBankSelect defines it.
		bankMode = 1;
		bankSelect2 = BANK_INDICES[0];
		setLock(0x00);
		resetState();

		bankSelect = 0xff;
		planeMask = 0xf8;
		writeShift = 0;
		writeKeepMask = 0xffff00;
		gvramEnabled = false;

		attr = 0;
		specialMode = false;
		specialEnabled = false;
		textBankEnabled = false;

		// textBankEnabled was just cleared, so under altMap activeVram becomes altVram here.
		if(altMap)
		{
			activeVram = textBankEnabled ? ram: altVram;

			if(mode == 1)
			{
				if(textBankEnabled)
				{
					readWait = 2;
					writeWaitAlt = 1;
				}
				else
				{
					readWait = waitRom;
					writeWaitAlt = baseWait;
				}
			}
		}
		else activeVram = ram;

		cycles = 0;
	}

	/**
	 * Mode 0 adds no wait to writes; mode 1 adds one wait to every access and fixes the plane
	 * costs at 3, so with waitMain 1 waitRom, waitExt and baseWait all become 2. Other values keep
	 * mode 0 waits with the fixed plane costs.
	 */
	public final void onIdle(int i)
	{
		mode = i;
		if(mode == 0)
		{
			waitRom = waitMain;
			waitExt = altMap ? waitRom: 1;
			baseWait = 0;
			readWait = waitRom;
			fetchWait = waitExt;
			writeWaitAlt = baseWait;
			readCycles = waitRom;
			writeCycles = waitExt;
			ioCycles = baseWait;
		}
		else if(mode == 1)
		{
			waitRom = 1 + waitMain;
			waitExt = waitRom;
			baseWait = waitRom;
			if(altMap && textBankEnabled)
			{
				readWait = 2;
				fetchWait = readWait;
				writeWaitAlt = 1;
			}
			else
			{
				readWait = waitRom;
				fetchWait = readWait;
				writeWaitAlt = baseWait;
			}
			readCycles = 3;
			writeCycles = 3;
			ioCycles = 3;
		}
		else
		{
			waitRom = waitMain;
			waitExt = altMap ? waitRom: 1;
			baseWait = 0;
			readWait = waitRom;
			fetchWait = waitExt;
			writeWaitAlt = baseWait;
			readCycles = 3;
			writeCycles = 3;
			ioCycles = 3;
		}
	}

	/**
	 * Returns the mode last passed to onIdle, not a cycle count.
	 */
	public final int getWaitCycles()
	{
		return mode;
	}

	/**
	 * updateAltMap has already repointed activeVram and shadowVram, so swapping the two upper 4K
	 * copies keeps each content with its role; onIdle then redoes waits for the new waitMain and
	 * altMap.
	 */
	public final void setWaitMode(int i)
	{
		if(updateAltMap(i))
		{
			for(int k = 0xf000; k < 0x10000; k++)
			{
				int t = ram[k];
				ram[k] = altVram[k];
				altVram[k] = t;
			}
		}
		onIdle(mode);
	}

	private boolean updateAltMap(int i)
	{
		// Bit 6 clear gives 1, set gives 0.
		waitMain = 1 - ((i >>> 6) & 1);

		boolean map0 = altMap;
		// altMap is false only when bits 18-19 read 0b10. The method returns true only when altMap
		// changes. The buffers are set either way: altMap starts false, so the first call may leave
		// it unchanged.
		altMap = (i & 0xc0000) != 0x80000;

		if(altMap)
		{
			shadowVram = altVram;
			activeVram = textBankEnabled ? ram: altVram;
		}
		else
		{
			shadowVram = ram;
			activeVram = ram;
		}

		return map0 != altMap;
	}

	/**
	 * Bit 2 clear selects planes[1], bit 1 locks writes, and the 0x8000 window opens only with
	 * planeIndex 1 and no lock; reset passes 0, giving an open window and readExt equal to
	 * readCs0.
	 */
	public final void setLock(int io71)
	{
		planeIndex = 1 - ((io71 >>> 2) & 1);
		biosRom = planes[planeIndex];
		if(bankMode == 1) currentBank2 = planeBanks[planeIndex];
		else if(bankMode == 2) currentBank2 = planeBanks[planeIndex == 0 ? 0: bankSelect2];
		else currentBank2 = planeBanks[bankMode];
		writeLocked = (io71 & 2) == 2;
		accessEnabled = planeIndex == 1 && !writeLocked;
		readExt = writeLocked || readCs0;
	}

	/**
	 * attr keeps bits 0-6, bits 0-1 choose bankSelect2 and bit 4 clear enables the text bank.
	 */
	public final void setControl(int i)
	{
		attr = i & 0b01111111;

		boolean b;
		// Acts only when bit 6 changes; entering special mode drops the plane selection, and after
		// leaving it plane access stays off until setWritePlane runs.
		if((b = (i & 0x40) == 0x40) ^ specialMode)
		{
			specialMode = b;
			if(specialMode)
			{
				gvramEnabled = false;
				planeMask = 0xf8;
			}
		}

		bankSelect2 = BANK_INDICES[i & 3];

		if(bankMode == 2) currentBank2 = planeBanks[planeIndex == 0 ? 0: bankSelect2];

		b = textBankEnabled;
		textBankEnabled = (i & 0x10) == 0;

		if(altMap && b != textBankEnabled)
		{
			activeVram = textBankEnabled ? ram: altVram;

			if(mode == 1)
			{
				if(textBankEnabled)
				{
					readWait = 2;
					fetchWait = readWait;
					writeWaitAlt = 1;
				}
				else
				{
					readWait = waitRom;
					fetchWait = readWait;
					writeWaitAlt = baseWait;
				}
			}
		}
	}


	/**
	 * Bit pairs 0x11, 0x22 and 0x44 set planes at bits 0-7, 8-15 and 16-23: neither bit clears,
	 * low only sets, high only inverts, both keeps. Example: 0x14 gives mask1 0xff0000, colorMask
	 * 0x00ff00, mask2 0x0000ff.
	 */
	public final void setColorMasks(int i)
	{
		int cm0 = (i & 0x44) == 0 ? 0x00ff0000: 0;
		int cm1 = (i & 0x22) == 0 ? 0x0000ff00: 0;
		int cm2 = (i & 0x11) == 0 ? 0x000000ff: 0;
		colorMask = cm0 | cm1 | cm2;
		mask1 = (i & 0x44) == 0x04 ? 0x00ff0000: 0;
		mask1 |= (i & 0x22) == 0x02 ? 0x0000ff00: 0;
		mask1 |= (i & 0x11) == 0x01 ? 0x000000ff: 0;
		mask2 = (i & 0x44) == 0x40 ? 0x00ff0000: 0;
		mask2 |= (i & 0x22) == 0x20 ? 0x0000ff00: 0;
		mask2 |= (i & 0x11) == 0x10 ? 0x000000ff: 0;
		colorMaskX = (i & 0x44) == 0x44 ? 0x00ff0000: 0;
		colorMaskX |= (i & 0x22) == 0x22 ? 0x0000ff00: 0;
		colorMaskX |= (i & 0x11) == 0x11 ? 0x000000ff: 0;
	}

	/**
	 * Bit 7 enables special access, bits 4-5 pick the write op, and each clear bit among 0-2 puts
	 * 0xff in that plane's byte of colorMaskY, the compare color read uses.
	 */
	public final void setFlags(int i)
	{
		specialEnabled = (i & 0x80) == 0x80;
		specialOp = i & 0x30;
		int a = (i & 0x04) == 0x00 ? 0x00ff0000: 0;
		a |= (i & 0x02) == 0x00 ? 0x0000ff00: 0;
		a |= (i & 0x01) == 0x00 ? 0x000000ff: 0;
		colorMaskY = a;
	}

	/**
	 * Example: n = 2 gives writeShift 16 and writeKeepMask 0x00ffff, so plane writes replace bits
	 * 16-23 only.
	 */
	public final void setWritePlane(int n)
	{
		if(specialMode) return;

		writeShift = n << 3;
		writeKeepMask = 0xffffff ^ (0xff << writeShift);
		planeMask = 0xf8 | (1 << n);
		gvramEnabled = true;
	}

	/**
	 * The lowest clear bit among 0-6 picks bankMode 2 to 8, 0xff picks 1, and other values with
	 * bits 0-6 set pick 9; 0xfb has bit 2 clear, so planeBanks[4] appears at 0x6000-0x7fff.
	 */
	public final void setBankSelect(int i)
	{
		bankSelect = i;

		if(bankSelect == 0xff) bankMode = 0x01;
		else if((bankSelect & 1) == 0) bankMode = 0x02;
		else if((bankSelect & 2) == 0) bankMode = 0x03;
		else if((bankSelect & 4) == 0) bankMode = 0x04;
		else if((bankSelect & 8) == 0) bankMode = 0x05;
		else if((bankSelect & 16) == 0) bankMode = 0x06;
		else if((bankSelect & 32) == 0) bankMode = 0x07;
		else if((bankSelect & 64) == 0) bankMode = 0x08;
		else bankMode = 0x09;

		// Same choice as in setLock; the two must stay in step.
		if(bankMode == 1) currentBank2 = planeBanks[planeIndex];
		else if(bankMode == 2) currentBank2 = planeBanks[planeIndex == 0 ? 0: bankSelect2];
		else currentBank2 = planeBanks[bankMode];
	}

	public final int getAttr()
	{
		return attr;
	}

// file I/O

	public final File saveMainRam(File f)
	{
		// A directory is returned without writing. The dump covers 64K, taking the upper 4K from
		// altVram under altMap. A write error only prints a warning; a failure on close aborts.
		f = Utils.checkWritable("MainRAM", f);
		if(f.isDirectory()) return f;
		Utils.printOutgoing("MainRAM", f, false);

		BufferedOutputStream stream = null;
		try { try
		{
			stream = new BufferedOutputStream(new FileOutputStream(f, false));

			for(int i = 0; i < 0xf000; i++) stream.write(ram[i]);

			int[] cm = altMap ? altVram: ram;
			for(int i = 0xf000; i < 0x10000; i++) stream.write(cm[i]);
		}
		catch(IOException e)
		{
			Utils.printWarningException("MainRAM", e);
		}
		} finally
		{
			try
			{
				if(stream != null) { stream.flush(); stream.close(); }
			}
			catch(IOException e2)
			{
				Utils.abortWithError("MainRAM", e2);
			}
		}
		return f;
	}

	public final File filterMainRamFile(File f)
	{
		f = Utils.checkWritable("TxtVRAM", f);
		if(f.isDirectory()) return f;
		Utils.printOutgoing("TxtVRAM", f, false);

		BufferedOutputStream stream = null;
		try { try
		{
			stream = new BufferedOutputStream(new FileOutputStream(f, false));

			// Writes only the 4K copy that saveMainRam leaves out.
			int[] cm = altMap ? ram: altVram;
			for(int i = 0xf000; i < 0x10000; i++) stream.write(cm[i]);
		}
		catch(IOException e)
		{
			Utils.printWarningException("TxtVRAM", e);
		}
		} finally
		{
			try
			{
				if(stream != null) { stream.flush(); stream.close(); }
			}
			catch(IOException e2)
			{
				Utils.abortWithError("TxtVRAM", e2);
			}
		}
		return f;
	}

	protected final int readCpuState(BufferedInputStream stream) throws IOException
	{
		int i;
		// An early end of stream is reported as an EOFException.
		DataInputStream in = new DataInputStream(stream);
		for(i = 0x8000; i < 0xf000; i++) ram[i] = in.readUnsignedByte();
		// Restores 0x8000-0xff3f, 0x7f40 bytes; the returned word is stored low byte first at
		// 0xff3e, where writeCpuState puts pc.
		for(i = 0xf000; i < 0xff40; i++) activeVram[i] = in.readUnsignedByte();

		return activeVram[0xff3e] | (activeVram[0xff3f] << 8);
	}

	protected final void writeCpuState(BufferedOutputStream stream, int pc) throws IOException
	{
		for(int i = 0x8000; i < 0xf000; i++) stream.write(ram[i]);
		// Stops at 0xff3c, so the fixed byte and pc below replace the stored content of
		// 0xff3d-0xff3f.
		for(int i = 0xf000; i < 0xff3d; i++) stream.write(activeVram[i]);

		stream.write(0xc9);
		stream.write(pc & 0xff);
		stream.write((pc >>> 8) & 0xff);
	}

// memory map

	protected final int readSlow(final int i)
	{
		// Same map as read, but charges waitExt, fetchWait and writeCycles in place of waitRom,
		// readWait and readCycles.
		if(i < 0x6000) { if(readExt) { cycles += waitExt + bus2.takeCycle6(); return readMap[i]; }
						cycles += waitExt + bus2.takeCycle6(); return biosRom[i]; }
		if(i < 0x8000) { if(readExt) { cycles += waitExt + bus2.takeCycle6(); return readMap[i]; }
						cycles += waitExt + bus2.takeCycle6(); return currentBank2[i & 0x1fff]; }
		if(accessEnabled && i < 0x8400)
		{
			int j;
			if((j = ((segmentBase + (i & 0x03ff)) & 0xffff)) < 0xf000)
			{
				cycles += waitExt + bus2.takeCycle6();
				return ram[j];
			}
			cycles += waitExt + bus2.takeCycle6();
			return shadowVram[j];
		}
		// Plane access covers all of 0xc000-0xffff, hiding ram and activeVram there.
		if(i >= 0xc000) { if(specialMode) { if(specialEnabled)
		{
			cycles += bus2.consumeCyclesAlt(writeCycles);
			latch = gvram[i & 0x3fff];
			int a = latch ^ colorMaskY;
			return ((a >>> 16) & (a >>> 8) & a) & 0xff;
		}} else if(gvramEnabled) { cycles += bus2.consumeCyclesAlt(writeCycles); return (gvram[i & 0x3fff] >>> writeShift) & 0xff; }}
		if(i < 0xf000) { cycles += waitExt + bus2.takeCycle6(); return ram[i]; }
		cycles += fetchWait + bus2.takeCycle6(); return activeVram[i];
	}

	protected final int read(final int i)
	{
		if(i < 0x6000) { if(readExt) { cycles += waitRom + bus2.takeCycle6(); return readMap[i]; }
						cycles += waitRom + bus2.takeCycle6(); return biosRom[i]; }
		if(i < 0x8000) { if(readExt) { cycles += waitRom + bus2.takeCycle6(); return readMap[i]; }
						cycles += waitRom + bus2.takeCycle6(); return currentBank2[i & 0x1fff]; }
		// The 1K offset is added to segmentBase and wrapped to 16 bits: segmentBase 0xfe00 with
		// address 0x8300 gives 0x0100, a ram address; results from 0xf000 reach shadowVram.
		if(accessEnabled && i < 0x8400)
		{
			int j;
			if((j = ((segmentBase + (i & 0x03ff)) & 0xffff)) < 0xf000)
			{
				cycles += waitRom + bus2.takeCycle6();
				return ram[j];
			}
			cycles += waitRom + bus2.takeCycle6();
			return shadowVram[j];
		}
		// A special read latches the entry and returns 1 bits only where each plane equals the
		// compare color, e.g. colorMaskY 0x00ff00 marks planes 0 and 2 set, plane 1 clear. With
		// special mode on but not enabled, or plane access off, the access falls through below.
		if(i >= 0xc000) { if(specialMode) { if(specialEnabled)
		{
			cycles += bus2.consumeCyclesAlt(readCycles);
			latch = gvram[i & 0x3fff];
			int a = latch ^ colorMaskY;
			return ((a >>> 16) & (a >>> 8) & a) & 0xff;
		}} else if(gvramEnabled) { cycles += bus2.consumeCyclesAlt(readCycles); return (gvram[i & 0x3fff] >>> writeShift) & 0xff; }}
		if(i < 0xf000) { cycles += waitRom + bus2.takeCycle6(); return ram[i]; }
		cycles += readWait + bus2.takeCycle6(); return activeVram[i];
	}

	protected final void writeMemory(final int i, final int b)
	{
		// All of 0x0000-0x7fff writes through writeMap, whatever readExt selects for reads.
		if(i < 0x8000) { cycles += baseWait + bus2.takeCycle6(); writeMap[i] = b;		return; }
		if(accessEnabled && i < 0x8400)
		{
			int j;
			if((j = ((segmentBase + (i & 0x03ff)) & 0xffff)) < 0xf000)
			{
				cycles += baseWait + bus2.takeCycle6();
				ram[j] = b;
				return;
			}
			cycles += baseWait + bus2.takeCycle6();
			shadowVram[j] = b;
			return;
		}
		if(i >= 0xc000) { if(specialMode) { if(specialEnabled)
		{
			int v = i & 0x3fff;
			cycles += bus2.drawCodeB(v, ioCycles);
			// specialOp keeps only bits 4-5, so these four cases cover every value. Op 0x00 copies
			// b into all three planes: with masks from 0x14 and b 0x0f, plane 2 ORs, plane 1
			// clears and plane 0 XORs 0x0f.
			switch(specialOp)
			{
			case 0x00:
				int a = gvram[v];
				int m = (b << 8) | b | (b << 16);
				gvram[v] = ((a & ~m) & colorMask) | (((a | m) & mask1)) | (((a ^ m) & mask2)) | (a & colorMaskX);
				return;
			// 0x10 stores the latch as is; 0x30 puts latch plane 0 into plane 1 and 0x20 puts
			// latch plane 1 into plane 0, keeping the other planes.
			case 0x10: gvram[v] = latch; return;
			case 0x30: gvram[v] = (gvram[v] & 0xff00ff) | ((latch << 8) & 0xff00); return;
			case 0x20: gvram[v] = (gvram[v] & 0xffff00) | ((latch >>> 8) & 0xff); return;
			}
			return;
		}} else if(gvramEnabled) { int v = i & 0x3fff; cycles += bus2.drawCodeA(v, ioCycles); gvram[v] = (gvram[v] & writeKeepMask) | (b << writeShift); return; }}
		if(i < 0xf000) { cycles += baseWait + bus2.takeCycle6(); ram[i] = b;		return; }
		// Goes to activeVram, so under altMap the text bank flag chooses which copy changes.
		cycles += writeWaitAlt + bus2.takeCycle6(); activeVram[i] = b;
	}
}
