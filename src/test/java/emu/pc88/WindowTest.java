package emu.pc88;

import java.awt.GraphicsEnvironment;
import java.io.File;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.io.TempDir;

/** For tests: the main window as the start class opens it (skipped without a display), closed after each test. */
abstract class WindowTest {
	@TempDir
	File dir;
	MainWindow window;
	EmulatorCore core;

	void open(ConfigLoader config, boolean visible) throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
		SwingUtilities.invokeAndWait(() -> {
			window = new MainWindow(config);
			window.setVisible(visible);
		});
		core = hal8999.util.TempFiles.get(window, "core");
	}

	@AfterEach
	void close() throws Exception {
		if (window != null) {
			// a VM thread that died would make exit wait for ever
			Thread exit = new Thread(core::exit);
			exit.setDaemon(true);
			exit.start();
			exit.join(10000);
			SwingUtilities.invokeAndWait(window::dispose);
		}
	}
}
