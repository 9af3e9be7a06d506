/*
 * Swing file chooser filter that accepts directories and files whose lowercased name ends with any
 * listed suffix; the suffixes must be lowercase to match.
 */
package hal8999.util;

import java.io.File;

public final class SuffixListFileFilter extends javax.swing.filechooser.FileFilter {

	private String description;
	private String[] suffixes;

	private SuffixListFileFilter(String description, String[] suffixes) {
		this.description = description;
		this.suffixes = suffixes;
	}

	public final String getDescription() {
		return description;
	}

  	public final boolean accept(File file) {
		if (file.isDirectory()) {
			return true;
		}
		String name = file.getName().toLowerCase();
		// An empty list accepts only directories; the array is kept by reference.
		for (int i = 0; i < suffixes.length; i++) {
			if (name.endsWith(suffixes[i])) {
				return true;
			}
		}
		return false;
	}

	public SuffixListFileFilter(String description, String[] suffixes, byte marker) {
		this(description, suffixes);
	}
}
