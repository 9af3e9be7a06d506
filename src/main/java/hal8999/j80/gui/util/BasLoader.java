/*
 * Static Swing helpers for the main window, with no state of their own. Every menu helper goes
 * through the private add method, which sets the action command, listener and optional color and
 * appends the item to the menu. Radio and check-box items get the command prefix plus the entry's
 * value, and getSelection and setSelection read that number back through Utils.getInt to find a
 * button. The chooseFile, openFile and saveFile overloads all end in the six-argument chooseFile.
 */
package hal8999.j80.gui.util;

import hal8999.util.ChoiceList;
import hal8999.util.SuffixFileFilter;
import hal8999.util.SuffixListFileFilter;
import hal8999.util.Utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

/**
 * Swing helpers of the main window: file filters and dialogs, menu items built from choice lists,
 * the look and feel and the cursor.
 */
public final class BasLoader {

	public static final FileFilter createFilter(final String description, final String suffix) {
		return new SuffixFileFilter(description, suffix, (byte) 0);
	}

	public static final FileFilter createFilter(final String description, final String[] suffixes) {
		return new SuffixListFileFilter(description, suffixes, (byte) 0);
	}

	/**
	 * null keeps the current look and feel, "" picks the system one. Only the root pane is
	 * updated, because the frame itself must not be validated before its fields are set.
	 */
	public static final void setLookAndFeel(final JFrame frame, final String name) {
		if (name == null) {
			return;
		}
		try {
			// An empty name is swapped for the platform's system look-and-feel class name before
			// it is set.
			UIManager.setLookAndFeel(name.length() == 0 ? UIManager.getSystemLookAndFeelClassName() : name);
			SwingUtilities.updateComponentTreeUI(frame.getRootPane());
		} catch (Exception e) {
			Utils.printExceptionLog("LookAndFeel", e);
		}
	}

	public static final Cursor createCursor(final Component c, final String resource, final Point hotSpot, final String name) {
		final Toolkit tk = c.getToolkit();
		// Class.getResource resolves a relative path against this class's package; a path starting
		// with "/" is taken from the classpath root.
		return tk.createCustomCursor(tk.getImage(BasLoader.class.getResource(resource)), hotSpot, name);
	}

	public static final JMenuItem addItem(final ActionListener l, final JMenu menu, final String label, final String command, final Color foreground) {
		return add(l, menu, new JMenuItem(label), command, foreground);
	}

	public static final JCheckBoxMenuItem addCheckBox(final ActionListener l, final JMenu menu, final String label, final String command, final boolean selected, final Color foreground) {
		final JCheckBoxMenuItem item = new JCheckBoxMenuItem(label, selected);
		add(l, menu, item, command, foreground);
		return item;
	}

	/**
	 * One check box per entry, indexed by the entry's value (a bit number); checked when that bit of
	 * the selected value is clear. Value -2 adds a separator, -1 and null labels are skipped.
	 */
	public static final JCheckBoxMenuItem[] addCheckBoxes(final ActionListener l, final JMenu menu, final ChoiceList list, final String prefix) {
		// Starting at -1 means an empty list, or one holding only -1 and -2 entries, yields a
		// zero-length array.
		int max = -1;
		for (int i = 0; i < list.value.length; i++) {
			if (list.value[i] > max) {
				max = list.value[i];
			}
		}
		// Indexes with no matching entry stay null, so callers must check each slot. Example:
		// values {0, 3, -2, 1} give max 3 and a length-4 array whose slot 2 is null.
		final JCheckBoxMenuItem[] items = new JCheckBoxMenuItem[max + 1];
		for (int i = 0; i < list.value.length; i++) {
			final int value = list.value[i];
			if (value == -2) {
				menu.addSeparator();
			} else if (value >= 0 && list.labels[i] != null) {
				// Example: selectedValue 0b0101 leaves items 0 and 2 unchecked and checks items 1
				// and 3.
				items[value] = addCheckBox(l, menu, list.labels[i], prefix + value, (list.selectedValue & (1 << value)) == 0, null);
			}
		}
		return items;
	}

	public static final ButtonGroup addRadioGroup(final ActionListener l, final JMenu menu, final ChoiceList list, final String prefix) {
		final ButtonGroup group = new ButtonGroup();
		for (int i = 0; i < list.labels.length; i++) {
			if (list.labels[i] == null) {
				continue;
			}
			// The selection is matched against the array index i, not the value. Skipped null
			// labels do not shift the index.
			final JRadioButtonMenuItem item = new JRadioButtonMenuItem(list.labels[i], i == list.selectedIndex);
			// The enabled array must be at least as long as labels.
			item.setEnabled(list.enabled[i]);
			add(l, menu, item, prefix + list.value[i], null);
			group.add(item);
		}
		return group;
	}

	/**
	 * Selects the button whose command is the action and returns the value after "=", or -1 when
	 * no button matches.
	 */
	public static final int getSelection(final ButtonGroup group, final String action) {
		for (Enumeration<AbstractButton> e = group.getElements(); e.hasMoreElements();) {
			final AbstractButton button = e.nextElement();
			// The whole command string must match exactly, so the action has to carry the same
			// prefix the group was built with.
			if (action.equals(button.getActionCommand())) {
				button.setSelected(true);
				return Utils.getInt(action);
			}
		}
		return -1;
	}

	public static final void setSelection(final ButtonGroup group, final int value) {
		for (Enumeration<AbstractButton> e = group.getElements(); e.hasMoreElements();) {
			final AbstractButton button = e.nextElement();
			// The first button whose parsed number equals the value is selected. If none matches,
			// the current selection is left as it was.
			if (Utils.getInt(button.getActionCommand()) == value) {
				button.setSelected(true);
				return;
			}
		}
	}

	public static final File openFile(final Component parent, final String title, final FileFilter filter, final File current) {
		return chooseFile(parent, title, filter, true, current, null);
	}

	public static final File saveFile(final Component parent, final String title, final FileFilter filter, final File current, final String extension) {
		return chooseFile(parent, title, filter, false, current, extension);
	}

	public static final File chooseFile(final Component parent, final String title, final FileFilter filter, final boolean open, final File current) {
		return chooseFile(parent, title, filter, open, current, null);
	}

	/**
	 * Returns null on cancel. A name the filter does not accept gets the extension appended.
	 */
	public static final File chooseFile(final Component parent, final String title, final FileFilter filter, final boolean open, final File current, final String extension) {
		final JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle(title);
		if (filter != null) {
			chooser.setFileFilter(filter);
		}
		if (current != null) {
			// A directory only sets the starting folder, while a file is preselected together with
			// its folder.
			if (current.isDirectory()) {
				chooser.setCurrentDirectory(current);
			} else {
				chooser.setSelectedFile(current);
			}
		}
		final int result = open ? chooser.showOpenDialog(parent) : chooser.showSaveDialog(parent);
		if (result != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		File file = chooser.getSelectedFile();
		// When an extension is given, filter must be non-null because it decides whether to
		// append. Example: with extension ".txt", a name "notes" that the filter rejects becomes
		// "notes.txt", and an accepted name is kept as typed.
		if (extension != null && !filter.accept(file)) {
			file = new File(file.getPath() + extension);
		}
		return file;
	}

	public static final void showMessage(final Component parent, final String message, final String title) {
		JOptionPane.showMessageDialog(parent, message, title, JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * A null foreground leaves the look and feel's default color. The item is appended at the end
	 * of the menu.
	 */
	private static JMenuItem add(final ActionListener l, final JMenu menu, final JMenuItem item, final String command, final Color foreground) {
		item.setActionCommand(command);
		item.addActionListener(l);
		if (foreground != null) {
			item.setForeground(foreground);
		}
		menu.add(item);
		return item;
	}
}
