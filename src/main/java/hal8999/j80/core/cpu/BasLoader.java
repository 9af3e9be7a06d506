package hal8999.j80.core.cpu;

/**
 * Interrupt source of a Z80: one line that a device raises and clears, and the byte it puts on the
 * data bus when the CPU accepts it. TapeDecoder overrides the hooks with the main CPU's priority
 * controller.
 */
public class BasLoader {
	private final int vector;
	private boolean line;

	protected BasLoader() {
		this(0);
	}

	public BasLoader(int vector) {
		this.vector = vector;
	}

	public void setLine(boolean raised) {
		line = raised;
	}

	/** Asked at each instruction boundary while interrupts are enabled. */
	protected boolean isPending() {
		return line;
	}

	/** Asked once when the CPU accepts the interrupt: the low byte of the IM 2 vector address. */
	protected int consumeBit() {
		return vector;
	}

	/** Told when the CPU ends a service routine with RETI. */
	protected void extendMask() {
	}

	public void reset() {
		line = false;
	}
}
