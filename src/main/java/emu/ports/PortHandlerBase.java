/*
 * Adds to PortDevice a sound board reference, set through setPeripheral after construction and
 * read directly by subclasses.
 */
package emu.ports;

import hal8999.j80.core.device.PortDevice;
import hal8999.j80.c.d.board.SoundBoard;

public abstract class PortHandlerBase extends PortDevice {
    protected SoundBoard peripheral;

    public final void setPeripheral(SoundBoard peripheral) {
        this.peripheral = peripheral;
    }
}
