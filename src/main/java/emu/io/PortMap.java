/*
 * Decodes I/O port numbers into calls on a DiskController and on side 1 of a PulseChannels pair.
 * Reads of 0xF8, 0xFA and 0xFB and writes of 0xF4 and 0xFB go to the controller. Ports 0xFC to
 * 0xFE read back, and 0xFC to 0xFF write, the link's channel 1. Any other port reads as 0xFF and
 * ignores writes.
 */
package emu.io;

import hal8999.j80.core.device.PortDevice;
import hal8999.j80.disk.DiskController;

public final class PortMap extends PortDevice {
    private DiskController controller;
    /**
     * Always addressed as channel 1, so each write here also lands, crossed over, in channel 0's
     * registers.
     */
    private PulseChannels link;

    public PortMap(DiskController controller, PulseChannels link) {
        super();
        this.controller = controller;
        this.link = link;
    }

    @Override
    protected final int read(int port) {
        switch (port) {
            case 0xF8: {
                return this.controller.readPortF8();
            }
            case 0xFA: {
                return this.controller.readPortFA();
            }
            case 0xFB: {
                return this.controller.readPortFB();
            }
            case 0xFC: {
                return this.link.getPeriodLow(1);
            }
            case 0xFD: {
                return this.link.getPeriodHigh(1);
            }
            case 0xFE: {
                return this.link.getEnvelope(1);
            }
        }
        return 0xFF;
    }

    @Override
    protected final void write(int port, int val) {
        switch (port) {
            case 0xF4: {
                this.controller.writePortF4(val);
                break;
            }
            case 0xFB: {
                this.controller.writePortFB(val);
                break;
            }
            case 0xFC: {
                this.link.setPeriodLow(1, val);
                break;
            }
            case 0xFD: {
                this.link.setPeriodHigh(1, val);
                break;
            }
            case 0xFE: {
                this.link.setEnvelope(1, val);
                break;
            }
            // Port 0xFF has no read case, so reading it falls through to the default 0xFF.
            case 0xFF: {
                this.link.setControl(1, val);
                break;
            }
        }
    }
}
