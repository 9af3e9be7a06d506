/*
 * Swing file chooser filter that accepts directories and files whose lowercased name ends with the
 * suffix, so only a lowercase suffix can match. getDescription supplies the text the chooser
 * lists.
 */
package hal8999.util;

import java.io.File;

public final class SuffixFileFilter extends javax.swing.filechooser.FileFilter {

	private String description;
	private String suffix;
	private SuffixFileFilter(String description, String suffix) {
		this.description = description;
		this.suffix = suffix;
	}

	public final String getDescription() {
		return description;
	}

  	public final boolean accept(File file) {
		if (file.isDirectory() ||
			 file.getName().toLowerCase().endsWith(suffix)){
			return true;
		}
		return false;
	}

	public SuffixFileFilter(String description, String suffix, byte marker) {
		this(description, suffix);
	}
}
