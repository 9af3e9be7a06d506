package hal8999.j80.core.device;

/**
 * I/O ports as a CPU sees them. Subclasses implement the protected hooks; the CPU, in another
 * package, calls the public bridges, which pass ports and values as 0x00-0xFF.
 */
public abstract class PortDevice {

	protected abstract int read(int port);

	protected abstract void write(int port, int value);

	public final int in(int port) {
		return read(port & 0xFF) & 0xFF;
	}

	public final void out(int port, int value) {
		write(port & 0xFF, value & 0xFF);
	}
}
