/*
 * Tracks whether the menu bar has an open selection and forwards each change to the main window.
 */
package hal8999.j80.ui;

import emu.pc88.MainWindow;

import javax.swing.JMenuBar;

public final class BusyMenuBar extends JMenuBar {
	private MainWindow host;
	private boolean menuBusy;

	public BusyMenuBar(MainWindow host) {
		this.host = host;
	}

	public final boolean isBusy() {
		return menuBusy;
	}

	/**
	 * Swing calls this when the selection enters or leaves the bar; isBusy reports the last value
	 * received.
	 */
	@Override
	public final void menuSelectionChanged(boolean isIncluded) {
		menuBusy = isIncluded;
		host.menuSelectionChanged(isIncluded);
	}
}
