/*
 * Provides a 64K memory map whose first 8K is loaded from a configured ROM, whose 8K to 16K range
 * reads as 255, and whose 16K to 32K range is the only one that accepts writes. Reads are tallied
 * for takeReadCount, which returns and clears the tally. saveToFile dumps the low 32K with the ROM
 * area zeroed.
 */
package emu.io;

import emu.pc88.ConfigLoader;
import hal8999.j80.core.device.MemoryDevice;
import hal8999.util.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class RamBank extends MemoryDevice {
    public int[] ram;
    private int readCount;

    public RamBank(ConfigLoader rombank) {
        super();
        this.ram = new int[65536];
        // A failed ROM load leaves the bank without memory
        if (this.loadRom("BIOS[DISK]", this.ram, 0, 8192, rombank.romNames[4], rombank.romOffsets[4])) {
            this.ram = null;
            return;
        }
        // The gap between ROM and RAM reads as 255 and writeMemory refuses to change it.
        for (int k = 8192; k < 16384; ++k) {
            this.ram[k] = 255;
        }
        this.resetRam(true);
    }

    public final void resetRam(boolean force) {
        if (force) {
            // Fills up to 65535, including the area above 32767 that writeMemory never changes, so
            // that area keeps reading as 255.
            for (int j = 16384; j < this.ram.length; ++j) {
                this.ram[j] = 255;
            }
        }
        this.readCount = 0;
    }

    public final File saveToFile(File diskramFile) {
        File file;
        if ((file = Utils.checkWritable("DiskRAM", diskramFile)).isDirectory()) {
            return file;
        }
        Utils.printOutgoing("DiskRAM", file, false);
        BufferedOutputStream ramOs = null;
        try {
            ramOs = new BufferedOutputStream(new FileOutputStream(file, false));
            // The ROM area is written as zeros, followed by the writable RAM area
            for (int b = 0; b < 16384; ++b) {
                ramOs.write(0);
            }
            for (int b = 16384; b < 32768; ++b) {
                ramOs.write(this.ram[b]);
            }
        } catch (IOException ex) {
            Utils.printWarningException("DiskRAM", ex);
            return file;
        } finally {
            if (ramOs != null) {
                try {
                    ramOs.flush();
                    ramOs.close();
                } catch (IOException ex2) {
                    Utils.abortWithError("DiskRAM", ex2);
                }
            }
        }
        return file;
    }

    @Override
    protected final int readSlow(int adr) {
        ++this.readCount;
        return this.ram[adr];
    }

    @Override
    protected final int read(int adr) {
        // Only ROM and gap reads count here, unlike readSlow, which counts every address.
        if (adr < 16384) {
            ++this.readCount;
        }
        return this.ram[adr];
    }

    @Override
    protected final void writeMemory(int adr, int val) {
        if (adr < 16384 || adr > 32767) {
            return;
        }
        this.ram[adr] = val;
    }

    @Override
    protected final void addWaitShared() {
    }

    @Override
    protected final void addWaitRom() {
    }

    @Override
    protected final void addWaitIo() {
    }

    @Override
    protected final void addWaitRam() {
    }

    /**
     * Returns the reads since the last call or resetRam, then restarts the tally at zero.
     */
    public final int takeReadCount() {
        final int rc = this.readCount;
        this.readCount = 0;
        return rc;
    }
}
