package hal8999.j80.core.device;

import hal8999.util.Utils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Memory as a CPU sees it. Subclasses implement the protected hooks; the CPU, in another package,
 * calls the public bridges, which pass addresses as 0x0000-0xFFFF and values as 0x00-0xFF.
 */
public abstract class MemoryDevice {

	/**
	 * Fills dest[offset..offset+length) from file, after skipping fileOffset bytes. A null file
	 * name fills 0xFF and is no error; bytes the file does not hold stay 0xFF. Returns true only
	 * when reading failed, after a warning.
	 */
	public static boolean loadRom(String label, int[] dest, int offset, int length, String file, long fileOffset) {
		boolean failed = false;
		int i = offset;
		final int end = offset + length;
		BufferedInputStream in = null;
		try {
			if (file != null) {
				in = new BufferedInputStream(new FileInputStream(file));
				for (long k = 0; k < fileOffset; k++) {
					in.read();
				}
				for (int b; i < end && (b = in.read()) != -1; i++) {
					dest[i] = b;
				}
			}
		} catch (IOException e) {
			Utils.printWarningException(label, e);
			failed = true;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Utils.abortWithError(label, e);
				}
			}
			for (; i < end; i++) {
				dest[i] = 0xFF;
			}
		}
		return failed;
	}

	/** Fills the whole of dest, as loadRom above. */
	public static boolean loadRom(String label, int[] dest, String file, long fileOffset) {
		return loadRom(label, dest, 0, dest.length, file, fileOffset);
	}

	/** Opcode fetch (M1 cycle), prefix bytes included. */
	protected abstract int readSlow(int addr);

	/** Data read: operands, stack, interrupt vector table. */
	protected abstract int read(int addr);

	protected abstract void writeMemory(int addr, int value);

	/** Bus cycle of an interrupt acknowledge. */
	protected abstract void addWaitShared();

	/** Bus cycle of a HALT step, which fetches no opcode. */
	protected abstract void addWaitRom();

	/** Bus cycle of an I/O port access. */
	protected abstract void addWaitIo();

	/** Bus cycle of the extra internal step when a block instruction repeats. */
	protected abstract void addWaitRam();

	public final int fetch(int addr) {
		return readSlow(addr & 0xFFFF) & 0xFF;
	}

	public final int readByte(int addr) {
		return read(addr & 0xFFFF) & 0xFF;
	}

	public final void writeByte(int addr, int value) {
		writeMemory(addr & 0xFFFF, value & 0xFF);
	}

	public final void interruptCycle() {
		addWaitShared();
	}

	public final void haltCycle() {
		addWaitRom();
	}

	public final void ioCycle() {
		addWaitIo();
	}

	public final void internalCycle() {
		addWaitRam();
	}
}
