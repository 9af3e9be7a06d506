/*
 * Static helpers for console messages, fixed-width number text, path handling and parsing of
 * setting strings. Every log formatter funnels into formatLog, which builds a bracketed ERROR or
 * WARNING header with an optional command and appends tab-indented details through prefixLines.
 * The print methods write these strings to standard output. checkFile and detectEncoding report
 * problems through the same formatters, and abortWithError ends the process after logging.
 */
package hal8999.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public final class Utils {

  public static void printJavaInfo() {
	String item;
        item = new StringBuffer("java.version      : ").append(System.getProperty("java.version")).toString();
	System.out.println(item);
        item = new StringBuffer("java.vendor       : ").append(System.getProperty("java.vendor")).toString();
	System.out.println(item);
        item = new StringBuffer("java.vm.name      : ").append(System.getProperty("java.vm.name")).toString();
	System.out.println(item);
        item = new StringBuffer("java.vm.version   : ").append(System.getProperty("java.vm.version")).toString();
	System.out.println(item);
        item = new StringBuffer("java.vm.vendor    : ").append(System.getProperty("java.vm.vendor")).toString();
	System.out.println(item);
  }

  /**
   * Row 0 serves ERROR and row 1 serves WARNING. The columns are the header opening, the header
   * closing and the prefix placed before an exception message.
   */
  private static final String[][] messageTemplates = {{"[** ERROR", " **]", "Error : "}, {"[++ WARNING", " ++]", "Note : "}};

  private static final char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

  /**
   * digits counts bytes, two hex characters each, filled from the right with unsigned shifts:
   * toHex(255, 2) gives "00FF" and toHex(-1, 1) gives "FF".
   */
  public static String toHex(int value, int digits) {
	int len = digits << 1;
	char[] chars = new char[len];
	int remainder = value;
	for (int i = len - 1; i >= 0; i--) {
		chars[i] = hexDigits[remainder & 0x0f];
		remainder >>>= 4;
	}
	return new String(chars);
  }

  /**
   * 0 and every negative value give 1; 1234 gives 4.
   */
  public static int digitCount(int value) {
	int count = 1;
	while ((value = (value/10)) > 0) {
		count++;
	}
	return count;
  }

  /**
   * Longer text is returned whole; padLeft(42, 5) gives "   42".
   */
  public static String padLeft(int value, int len) {
	String str = "" + value;
	int extra = len - str.length();
	for (int i = 0; i < extra; i++) {
		str = new StringBuffer(" ").append(str).toString();
	}
	return str;
  }

  public static String padZeroLeft(int value, int len) {
	String str = "" + value;
	int extra = len - str.length();
	for (int i = 0; i < extra; i++) {
		str = new StringBuffer("0").append(str).toString();
	}
	return str;
  }

  public static String padRight(String str, int len) {
	int extra = len - str.length();
	for (int i = 0; i < extra; i++) {
		str = new StringBuffer().append(str).append(" ").toString();
	}
	return str;
  }

  /**
   * The second argument is used as the start index.
   */
  public static String arrayToString(int[] ar, int terminator) {
	return charsToString(ar, terminator, ar.length);
  }

  /**
   * Reads from index termination up to length, stops at the first 0 and keeps only each value's
   * low byte, decoded with the platform charset; {72, 105, 0, 88} from 0 gives "Hi".
   */
  public static String charsToString(int[] chars, int termination, int length) {
	byte[] bytes = new byte[length - termination];
	int idx = 0;
	for (int i = termination; i < length; i++) {
		if (chars[i] == 0) {
			break;
		}
		bytes[idx++] = (byte)chars[i];
	}
	return new String(bytes, 0, idx);
  }

  /**
   * Newlines are kept as tokens. flag is true at a line start, and a text token clears it so the
   * newline ending that line is skipped instead of adding an empty line. "a\n\nb" with a tab gives
   * "\ta\n\t\n\tb"; a trailing newline is dropped, and empty input returns null.
   */
  public static String prefixLines(String str, String p) {
	String prefixed = null;
	StringTokenizer st = new StringTokenizer(str, "\n", true);
	String item;
	boolean flag = true;
	while (st.hasMoreTokens()) {
		item = st.nextToken();
		if (flag) {
			if (item.equals("\n")) {
				if (prefixed == null) {
					prefixed = p;
				} else {
					prefixed = new StringBuffer().append(prefixed).append("\n").append(p).toString();
				}
				flag = true;
			} else {
				if (prefixed == null) {
					prefixed = new StringBuffer().append(p).append(item).toString();
				} else {
					prefixed = new StringBuffer().append(prefixed).append("\n").append(p).append(item).toString();
				}
                                flag = false;
			}
		} else {
			flag = true;
                }
	}
	return prefixed;
  }

  /**
   * The text after the last dot is removed only when that dot lies in the last path element and is
   * not its first character, and then ext is appended. With separator /, "dir/a.txt" becomes
   * "dir/a.bin" for ".bin", while "dir/.rc" becomes "dir/.rc.bin".
   */
  public static String replaceExtension(String str, String ext) {
	int i = str.lastIndexOf(System.getProperty("file.separator"));
	int j = -1;
	if ((j = str.lastIndexOf(".")) - i > 1) {
		str = str.substring(0, j);
	}
	str = new StringBuffer().append(str).append(ext).toString();
	return str;
  }

  /**
   * A leading "<AppPath>" is stripped and swaps cwd for the user.dir property; absolute paths
   * ignore cwd. Canonicalization resolves "." and ".." and may throw IOException.
   */
  public static String resolvePath(String cwd, String path) throws IOException {
	File file;
	if (path.startsWith("<AppPath>")) {
		cwd = System.getProperty("user.dir");
		path = path.substring(9);
	}
	File f = new File(path);
	if (f.isAbsolute()) {
		file = f;
	} else {
		file = new File(cwd, path);
	}
	return file.getCanonicalPath();
  }

  public static File resolveFile(String cwd, String path) throws IOException {
	return new File(resolvePath(cwd, path));
  }

  /**
   * Returns null when neither the file nor any of its ancestors is a directory.
   */
  public static File nearestDirectory(File file) {
	for (; file != null; file = file.getParentFile()) {
		if (file.isDirectory()) {
			return file;
		}
	}
	return null;
  }

  public static File checkExisting(String command, File file) {
	return checkFile(command, file, false);
  }

  public static File checkWritable(String command, File file) {
	return checkFile(command, file, true);
  }

  /**
   * Returns the file when it is usable. Otherwise it logs an error and returns the nearest
   * existing directory, or null. In write mode a missing file is first created empty.
   */
  private static File checkFile(String command, File file, boolean write) {
	if (!file.exists()) {
		if (!write) {
			printFileLog(command, "File Not Found", file);
			return nearestDirectory(file);
		} else {
			try {
				file.createNewFile();
			} catch(IOException e) {
				printExceptionLog(command, e);
				return nearestDirectory(file);
			}
		}
	} else if (!file.isFile()) {
		printFileLog(command, "Not Normal File", file);
		return nearestDirectory(file);
	}
	if (write && !file.canWrite()) {
		printFileLog(command, "Read Only File", file);
		return nearestDirectory(file);
	}
	return file;
  }

  /**
   * Only the first line is read, using the platform charset. The text after "*encoding" up to the
   * next tab names the charset, e.g. "*encoding\tUTF-8" gives "UTF-8"; without the marker, SJIS is
   * assumed and a warning is printed.
   */
  public static String detectEncoding(File file) throws IOException {
	String encoding = null;
	BufferedReader reader = null;
	try {
		String line;
		reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
		line = reader.readLine();
		int i;
		if (line != null && (i = line.indexOf("*encoding")) >= 0) {
			line = line.substring(i + 9);
			StringTokenizer st = new StringTokenizer(line, "\t");
			if (st.hasMoreTokens()) {
				encoding = st.nextToken();
			}
		}
	} finally {
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
				// A failure while closing ends the process here.
				abortWithError(null, e);
                        }
		}
	}
	if (encoding == null) {
		encoding = "SJIS";
		println(formatFileLog(WARNING, null, "Encoding -> " + encoding, file));
	}
	return encoding;
  }

  /**
   * A backslash takes the next character literally, and "\xHH" gives a hex code; "A\x41" with len
   * 4 and padding 0 gives {65, 65, 0, 0}. Negative padding returns only the codes read, except
   * that -1 returns null when the input exceeds len codes; padding of 0 or more fills the unused
   * slots.
   */
  public static int[] parseEscapedChars(String str, int len, int padding) {
	int[] chars = new int[len];
	int count = 0;
	int length = str.length();
	int ch, i = 0;
	int hlen;
	while (i < length) {
		if (count == len) {
			if (padding == -1) {
				return null;
			}
			break;
		}
		switch((ch = str.charAt(i++))) {
		case '\\':
			hlen = 2;
			// A trailing backslash is kept as code 92, a single remaining character is taken
			// literally, and with exactly two left an "x" reads one hex digit.
			switch (length - i) {
			case 0:
				break;
			case 1:
				ch = str.charAt(i++);
				break;
			case 2:
				hlen = 1;
			default:
				ch = str.charAt(i++);
				if (ch != 'x') {
					break;
				}
				ch = Integer.parseInt(str.substring(i, i + hlen), 16);
				i += hlen;
				break;
			}
			break;
		default:
			break;
		}
		chars[count] = ch;
		count++;
	}
	if (padding >= 0) {
		int idx = count;
		while (idx < chars.length) {
			chars[idx] = padding;
			idx++;
		}
		return chars;
	} else {
		int[] data = new int[count];
		System.arraycopy(chars, 0, data, 0, count);
		return data;
        }
  }

  /**
   * Decodes the text between the first colon and the next "=", or the end, with Integer.decode, so
   * hex forms work: "mode:0x10=on" gives 16. No colon or an empty field gives 0.
   */
  public static int parseAfterColon(String str) {
	int i, j;
	if ((i = str.indexOf(":") + 1) == 0) {
		return 0;
	}
	if ((j = str.indexOf("=", i)) == -1) {
		j = str.length();
	}
	if (j - i == 0) {
		return 0;
	}
	return Integer.decode(str.substring(i, j));
  }

  /**
   * Decodes all text after the first "=": no "=" or nothing after it gives -1, "size=12" gives 12,
   * and other text throws NumberFormatException.
   */
  public static int getInt(String sub) {
	int index = -1;
	if ((index = sub.indexOf("=")) < 0 ) {
		return -1;
	}
	if (sub.length() - index == 1) {
		return -1;
	}
	return Integer.decode(sub.substring(index + 1));
  }

  public static final int ERROR   = 0;
  public static final int WARNING = 1;

  /**
   * formatLog(ERROR, "load", "Bad", "x\ny") gives "[** ERROR(load) : Bad **]" followed by "\tx"
   * and "\ty" on their own lines.
   */
  protected static String formatLog(int type, String command, String msg, String details) {
	String head = messageTemplates[type][0];
	if (command != null) {
		head = new StringBuffer().append(head).append("(").append(command).append(")").toString();
	}
	head = new StringBuffer().append(head).append(" : ").append(msg).append(messageTemplates[type][1]).toString();
	if (details != null) {
		head = new StringBuffer().append(head).append("\n").append(prefixLines(details, "\t")).toString();
        }
	return head;
  }

  protected static String formatLogWithFile(int type, String command, String msg, String details, File file) {
	// A null details is appended as the text "null".
	return formatLog(type, command, msg, new StringBuffer().append(details).append("\nFile : ").append(file.getPath()).toString());
  }

  protected static String formatFileLog(int type, String command, String msg, File file) {
	return formatLog(type, command, msg, new StringBuffer("File : ").append(file.getPath()).toString());
  }

  protected static String formatSimpleLog(int type, String command, String msg) {
	return formatLog(type, command, msg, (String)null);
  }

  /**
   * The header message is the exception's simple class name, cut from toString before ": " and
   * after the last dot, so java.io.IOException gives IOException. The exception's message goes
   * into details behind the template's "Error : " or "Note : " prefix.
   */
  protected static String formatExceptionLog(int type, String command, Exception e, String details) {
	String name = e.toString();
	int index;
	if ((index = name.indexOf(": ")) >= 0) {
			name = name.substring(0, index);
	}
	   if ((index  = name.lastIndexOf(".")) >= 0) {
		name = name.substring(index + 1);
	   }
	String msg = new StringBuffer().append(messageTemplates[type][2]).append(e.getMessage()).toString();
	if (details != null) {
		msg = new StringBuffer().append(msg).append("\n").append(details).toString();
        }
	return formatLog(type, command, name, msg);
  }

  protected static String formatExceptionFileLog(int type, String command, Exception e, File file) {
	return formatExceptionLog(type, command, e, new StringBuffer("File : ").append(file.getPath()).toString());
  }

  protected static String formatExceptionSimpleLog(int type, String command, Exception e) {
	return formatExceptionLog(type, command, e, (String)null);
  }

  protected static String formatExceptionAtFile(Exception e, File file) {
        return new StringBuffer().append(e.getMessage()).append("\n\tFile : ").append(file.getPath()).toString();
  }

  public static void print(String msg) {
	System.out.print(msg);
  }

  public static void println(String msg) {
	System.out.println(msg);
  }

  /**
   * A null label prints msg alone; a null msg prints only the label and " : ".
   */
  public static void printLabeled(String labeled, String msg) {
	if (labeled == null) {
		System.out.println(msg);
		return;
	}
	if (msg == null) {
		System.out.println(new StringBuffer().append(labeled).append(" : ").toString());
		return;
	}
	System.out.println(new StringBuffer().append(labeled).append(" : ").append(msg).toString());
  }

  public static void printToggle(String labeled, boolean flag) {
	printLabeled(labeled, flag ? "enabled" : "disabled");
  }

  public static void printRemoved(String labeled, String msg) {
	if (msg == null) {
		msg = ">> removed";
        }
	printLabeled(labeled, msg);
  }

  public static void printFileState(String labeled, File file, boolean success) {
	if (file == null) {
		printRemoved(labeled, null);
	} else {
		printRemoved(labeled, file.getName());
        }
  }

  public static void printUpdated(String labeled) {
	printLabeled(labeled, ">> updated");
  }

  public static void printIncoming(String labeled, File file, boolean success) {
	String filename = file.getName();
	String msg = new StringBuffer("<< ").append(filename).toString();
	printLabeled(labeled, msg);
  }

  public static void printOutgoing(String labeled, File file, boolean success) {
	String filename = file.getName();
	String msg = new StringBuffer(">> ").append(filename).toString();
	printLabeled(labeled, msg);
  }

  public static void printFileLog(String labeled, String msg, File file) {
	msg = formatFileLog(ERROR, labeled, msg, file);
	System.out.println(msg);
  }

  public static void printError(String labeled, String msg) {
	msg = formatLog(ERROR, labeled, msg, (String)null);
	System.out.println(msg);
  }

  public static void printWarning(String labeled, String msg) {
	msg = formatLog(WARNING, labeled, msg, (String)null);
	System.out.println(msg);
  }

  /**
   * A label with a null msg prints only "label : "; without a label, a null msg prints "null".
   */
  public static void printInline(String labeled, String msg) {
	if (labeled != null) {
		System.out.print(new StringBuffer().append(labeled).append(" : ").toString());
		if (msg == null) {
			return;
                }
	}
	System.out.print(msg);
  }

  public static void printText(String msg) {
	System.out.print(msg);
  }

  /**
   * Carriage return, spaces, then carriage return blank the console line and leave the cursor at
   * its start.
   */
  public static void clearLine() {
	System.out.print("\r                                                                              \r");
  }

  public static void newLine() {
	System.out.print("\n");
  }

  public static void printExceptionLog(String command, Exception e) {
	String msg = formatExceptionLog(ERROR, command, e, (String)null);
	println(msg);
  }

  public static void printWarningException(String command, Exception e) {
	String msg = formatExceptionLog(WARNING, command, e, (String)null);
	println(msg);
  }

  /**
   * Exits the JVM with status 1, so it never returns.
   */
  public static void abortWithError(String command, Exception e) {
	printExceptionLog(command, e);
	println("==================");
	println("== ABnormal END ==");
	println("==================");
	System.exit(1);
  }

}
