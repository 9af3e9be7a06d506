/*
 * Each test opens the main window on a config with an R_88 ROM and screenshot and temp directories
 * inside dir, where window, core and dir come from WindowTest. Commands go through actionPerformed
 * on the event thread, and the state is then checked on the core or on the menu items, which are
 * found by their text. The key map test also runs a helper thread that picks a file in the open
 * dialog.
 */
package emu.pc88;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Menu commands reach the machine. Needs a display (run under xvfb-run). */
class MainWindowTest extends WindowTest {
	@BeforeEach
	void open() throws Exception {
		String p = dir.getPath();
		open(ConfigLoaderTest.load(dir, "R_88|" + p + "/n88.rom", "-PNG|" + p, "-TMP|" + p), false);
	}

	/** Commands closer than 250 ms to the previous one are dropped, so each waits first. */
	private void command(String action) throws Exception {
		// 300 ms is more than the 250 ms window; invokeAndWait blocks until the handler has run,
		// so assertions right after see its effect.
		Thread.sleep(300);
		SwingUtilities.invokeAndWait(
				() -> window.actionPerformed(new ActionEvent(window, ActionEvent.ACTION_PERFORMED, action)));
	}

	private JMenuItem item(String label) {
		JMenuBar bar = window.getJMenuBar();
		// Searches the top-level menus in order and returns the first match, or null if no item
		// has the label.
		for (int i = 0; i < bar.getMenuCount(); i++) {
			JMenuItem found = find(bar.getMenu(i), label);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static JMenuItem find(JMenu menu, String label) {
		for (Component c : menu.getMenuComponents()) {
			// Submenus are searched first, by recursion; since JMenu is itself a JMenuItem, a
			// submenu whose own text matches is returned when nothing inside it matches.
			if (c instanceof JMenu && find((JMenu) c, label) != null) {
				return find((JMenu) c, label);
			}
			if (c instanceof JMenuItem && label.equals(((JMenuItem) c).getText())) {
				return (JMenuItem) c;
			}
		}
		return null;
	}

	@Test
	void clearRamAndLightPenToggle() throws Exception {
		command("RESET.clear");
		assertTrue(item("Clear RAM").isSelected());
		// The same command is sent twice, and the item must be selected after the first and
		// cleared after the second.
		command("LightPen");
		assertTrue(item("Light Pen").isSelected());
		command("LightPen");
		assertFalse(item("Light Pen").isSelected());
	}

	@Test
	void busCommandPutsTheBoardOnTheBusWhileRunning() throws Exception {
		// Before the command, device string 1, 0 is null because no board is on the bus.
		assertNull(core.readDeviceString(1, 0));
		core.start();
		command("BUS=3");
		assertEquals("PC-8801-11 : FM", core.readDeviceString(1, 0));
		assertTrue(item("PC-8801-11 (JP1:88)").isSelected());
		// the VM thread survives exchanges while it runs
		for (int i = 0; i < 40; i++) {
			core.selectBank(i % 2 == 0 ? 1 : 3);
			core.resume();
		}
		Thread.sleep(500);
		assertTrue(hal8999.util.TempFiles.<Thread>get(core, "thread").isAlive());
	}

	@Test
	void keyCommandLoadsTheChosenMapIntoTheKeyboard() throws Exception {
		File map = new File(dir, "test.key");
		// One tab-separated line; key 1000 is the one pressKey checks before and after the map is
		// loaded.
		Files.writeString(map.toPath(), "1000\t2\t1\t255\n");
		assertFalse(core.pressKey(1000));
		// The helper is started before the command so that it is already polling when the dialog
		// opens during the command.
		Thread chooser = new Thread(() -> approve(map));
		chooser.start();
		command("+KEY");
		chooser.join();
		assertTrue(core.pressKey(1000));
		assertNotNull(item("test.key"));
	}

	/** Picks the file in the open dialog once it shows. */
	private static void approve(File file) {
		// Up to 200 tries at 50 ms, about 10 seconds; if no chooser shows, it returns without
		// approving and the later pressKey assertion fails.
		for (int tries = 0; tries < 200; tries++) {
			for (Window w : Window.getWindows()) {
				JFileChooser fc = w.isShowing() ? chooser(w) : null;
				if (fc != null) {
					// The chooser is changed on the event thread; approving the selection closes
					// the dialog with the given file.
					SwingUtilities.invokeLater(() -> {
						fc.setSelectedFile(file);
						fc.approveSelection();
					});
					return;
				}
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private static JFileChooser chooser(Container c) {
		// Depth-first search of the component tree that returns the first JFileChooser found, or
		// null.
		for (Component child : c.getComponents()) {
			if (child instanceof JFileChooser) {
				return (JFileChooser) child;
			}
			if (child instanceof Container && chooser((Container) child) != null) {
				return chooser((Container) child);
			}
		}
		return null;
	}
}
