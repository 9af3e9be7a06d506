/*
 * Starts the emulator: reads the configuration from the file named by the first argument, or
 * j80.cfg, then opens the main window.
 */
package emu.pc88;

import hal8999.util.Utils;

import java.io.File;

import javax.swing.SwingUtilities;

/**
 * Start: j80 [config file]. Without an argument ./j80.cfg is read.
 */
public final class j80 {
	public static final String VERSION = "Version 1.0";

	public static void main(final String[] args) {
		Utils.printJavaInfo();
		final ConfigLoader config = new ConfigLoader(new File(args.length > 0 ? args[0] : "j80.cfg"), "/res/relay.pcm");
		// Swing components are built on the event dispatch thread, after the configuration has
		// been read.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new MainWindow(config).setVisible(true);
			}
		});
	}
}
