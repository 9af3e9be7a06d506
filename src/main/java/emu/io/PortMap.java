package emu.io;

import hal8999.j80.core.device.PortDevice;
import hal8999.j80.disk.DiskController;

/**
 * Routes I/O ports to DiskController and to side 1 of PulseChannels, so these writes appear
 * cross-wired on side 0.
 */
public final class PortMap extends PortDevice {
    private DiskController opn;
    private PulseChannels pulses;

    public PortMap(DiskController opn, PulseChannels pulses) {
        super();
        this.opn = opn;
        this.pulses = pulses;
    }

    @Override
    protected final int read(int port) {
        switch (port) {
            case 0xF8: {
                return this.opn.readPortF8();
            }
            case 0xFA: {
                return this.opn.readPortFA();
            }
            case 0xFB: {
                return this.opn.readPortFB();
            }
            case 0xFC: {
                return this.pulses.getPeriodLow(1);
            }
            case 0xFD: {
                return this.pulses.getPeriodHigh(1);
            }
            case 0xFE: {
                return this.pulses.getEnvelope(1);
            }
        }
        // Unmapped ports read as 0xFF, including the write-only ports 0xF4 and 0xFF.
        return 0xFF;
    }

    @Override
    protected final void write(int port, int val) {
        // Writes to other ports are ignored. 0xFB is both read and written.
        switch (port) {
            case 0xF4: {
                this.opn.writePortF4(val);
                break;
            }
            case 0xFB: {
                this.opn.writePortFB(val);
                break;
            }
            case 0xFC: {
                this.pulses.setPeriodLow(1, val);
                break;
            }
            case 0xFD: {
                this.pulses.setPeriodHigh(1, val);
                break;
            }
            case 0xFE: {
                this.pulses.setEnvelope(1, val);
                break;
            }
            case 0xFF: {
                this.pulses.setControl(1, val);
                break;
            }
        }
    }
}
