package hal8999.j80.cmt.basic;

import hal8999.cmt.CmtBuilder;
import hal8999.util.AppException;
import hal8999.util.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.TreeMap;


/**
 * Turns a BASIC program text into the tape block the machine's BASIC saves: 10 x 0xD3, the 6-char
 * name, then the program as BASIC keeps it in memory (per line a link to the next line, the line
 * number, the text with its keywords as token bytes, and 0x00; both numbers little-endian), the
 * end link 00 00 and nine more zero bytes.
 */
public final class BasLoader
{
	// Keywords of the single-byte tokens, the first one 0x81; null marks an unused code.
	private static final String[] keywords = {
		"END", "FOR", "NEXT", "DATA", "INPUT", "DIM", "READ", "LET",
		"GOTO", "RUN", "IF", "RESTORE", "GOSUB", "RETURN", "REM", "STOP",
		"PRINT", "CLEAR", "LIST", "NEW", "ON", "WAIT", "DEF", "POKE",
		"CONT", "CSAVE", "CLOAD", "OUT", "LPRINT", "LLIST", "CONSOLE", "WIDTH",
		"ELSE", "TRON", "TROFF", "SWAP", "ERASE", "EDIT", "ERROR", "RESUME",
		"DELETE", "AUTO", "RENUM", "DEFSTR", "DEFINT", "DEFSNG", "DEFDBL", "LINE",
		"PRESET", "PSET", "BEEP", "FORMAT", "KEY", "COLOR", "TERM", "MON",
		"CMD", "MOTOR", "POLL", "RBYTE", "WBYTE", "ISET", "IRESET", null,
		null, null, null, null, null, null, null, null,
		null, null, null, "TO", "THEN", "TAB(", "STEP", "USR",
		"FN", "SPC(", "NOT", "ERL", "ERR", "STRING$", "USING", "INSTR",
		"'", "VARPTR", "CSRLIN", "POINT", null, "INKEY$", null, null,
		null, null, null, null, null, ">", "=", "<",
		"+", "-", "*", "/", "^", "AND", "OR", "XOR",
		"EQV", "IMP", "MOD", "\\",
	};
	
	// Keywords of the functions, stored as 0xFF and a second byte, the first one 0x81.
	private static final String[] functions = {
		"LEFT$", "RIGHT$", "MID$", "SGN", "INT", "ABS", "SQR", "RND",
		"SIN", "LOG", "EXP", "COS", "TAN", "ATN", "FRE", "INP",
		"POS", "LEN", "STR$", "VAL", "ASC", "CHR$", "PEEK", "SPACE$",
		"OCT$", "HEX$", "LPOS", "CINT", "CSNG", "CDBL", "FIX",
	};
	
	private static final int TOKEN_DATA = 0x84;
	private static final int TOKEN_REM  = 0x8F;
	private static final int TOKEN_QUOTE = 0xD9;
	
	/**
	 * The title block of a tape made of one file: a rule line, the converter's version, and the
	 * file name as the title, so that loadTape's seekBlock(1) finds it.
	 */
	public static void writeHeader(CmtBuilder out, String version, File file)
	{
		out.addText("================================================");
		out.addText(version);
		out.addTitle(file.getName());
	}
	
	/**
	 * startAddr is where the program text starts in memory (-1: 0x8021), which the links count
	 * from. newName is the tape name, cut or padded with spaces to 6 chars (null: the file name
	 * without its extension). rem >= 0 cuts the text of each remark to that many chars. Lines
	 * without a line number end the program, or with all are skipped. The builder is closed in
	 * every case.
	 */
	public static String load(CmtBuilder out, File file, long startAddr, String newName, int rem, boolean all)
		throws AppException
	{
		long fileSize = file.length();
		// A length of zero covers both an empty file and one that does not exist.
		if(fileSize == 0) { throw new AppException("Bas2Cmt", "No Data / File Not Found", file); }
		
		String name = newName;
		if(name == null)
		{
			name = file.getName();
			if(name.lastIndexOf('.') > 0) { name = name.substring(0, name.lastIndexOf('.')); }
		}
		int[] nameBytes;
		try { nameBytes = Utils.parseEscapedChars(name, 6, 0x20); }
		catch(NumberFormatException e) { throw new AppException("Bas2Cmt", e); }
		
		int address = (startAddr == -1) ? 0x8021 : (int)startAddr;
		String label = "*BAS\t" + file.getName()
			+ (startAddr == -1 ? "" : "\t0x" + Utils.toHex(address, 2))
			+ (newName == null ? "" : "\tname=" + newName)
			+ (rem < 0 ? "" : "\trem=" + rem)
			+ (all ? "\t-all" : "");
		
		BufferedInputStream in = null;
		try
		{
			in = new BufferedInputStream(new FileInputStream(file));
			TreeMap<Integer, byte[]> lines = readLines(in, rem, all);
			
			out.addOp(4, -1);
			out.addOp(5, -1);
			out.addSpeedOp(-1);
			out.beginSegment(label, file.getParent(), -1L);
			
			for(int i = 0; i < 10; i++) { out.write(0xD3); }
			for(int i = 0; i < 6; i++) { out.write(nameBytes[i]); }
			
			int start = address;
			for(Iterator<Integer> it = lines.keySet().iterator(); it.hasNext(); )
			{
				int number = it.next().intValue();
				byte[] text = lines.get(number);
				// The link is the address of the next line: this one's link, number, text and 0.
				address += 2 + 2 + text.length + 1;
				if(address > 0xFFFF) { throw new AppException("Bas2Cmt", "Out of Memory", "Line : " + number); }
				out.write(address & 0xFF);
				out.write(address >>> 8);
				out.write(number & 0xFF);
				out.write(number >>> 8);
				for(int i = 0; i < text.length; i++) { out.write(text[i] & 0xFF); }
				out.write(0);
			}
			// The end link, then the zeros the tape block ends with.
			for(int i = 0; i < 2 + 9; i++) { out.write(0); }
			
			String range = "[" + Utils.toHex(start, 2) + "-" + Utils.toHex(address + 1, 2) + "]";
			out.endSegment(CmtBuilder.formatWithCodeAndSuffix("BASIC", -1, CmtBuilder.formatSegment(nameBytes, 0)));
			out.addOp(5, -1);
			out.addOp(4, -1);
			out.addOp(3, -1);
			return range;
		}
		catch(IOException e)  { throw new AppException("Bas2Cmt", e, file); }
		catch(AppException e) { throw new AppException(e, file); }
		finally
		{
			out.close();
			if(in != null)
			{
				try { in.close(); }
				catch(IOException e) { Utils.abortWithError("Bas2Cmt", e); }
			}
		}
	}
	
	/**
	 * Lines end at CR, LF or CR LF, and the text at 0x1A or the end of the file. As when typed
	 * into BASIC, a later line replaces one with the same number, and a number alone deletes it.
	 */
	private static TreeMap<Integer, byte[]> readLines(BufferedInputStream in, int rem, boolean all)
		throws IOException, AppException
	{
		TreeMap<Integer, byte[]> lines = new TreeMap<Integer, byte[]>();
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int lineNo = 0;
		int c;
		do
		{
			c = in.read();
			if(c != -1 && c != 0x1A && c != '\r' && c != '\n') { line.write(c); continue; }
			if(c == '\r') { in.mark(1); if(in.read() != '\n') { in.reset(); } }
			++lineNo;
			byte[] text = line.toByteArray();
			line.reset();
			
			int p = 0;
			while(p < text.length && text[p] == ' ') { p++; }
			if(p == text.length) { continue; }
			if(text[p] < '0' || text[p] > '9')
			{
				if(all) { continue; }
				break;
			}
			int number = 0;
			while(p < text.length && text[p] >= '0' && text[p] <= '9')
			{
				number = number * 10 + (text[p++] - '0');
				if(number > 65529)
				{
					throw new AppException("Bas2Cmt", "Illegal Line Number", "Line(" + lineNo + ") : " + new String(text));
				}
			}
			while(p < text.length && text[p] == ' ') { p++; }
			if(p == text.length) { lines.remove(Integer.valueOf(number)); }
			else                 { lines.put(Integer.valueOf(number), crunch(text, p, rem)); }
		} while(c != -1 && c != 0x1A);
		return lines;
	}
	
	/**
	 * Outside strings, remarks and DATA, the longest keyword at each position becomes its token,
	 * in upper or lower case, and "?" stands for PRINT; every other byte is kept as it is.
	 */
	private static byte[] crunch(byte[] text, int p, int rem)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		boolean data = false;
		while(p < text.length)
		{
			int c = text[p] & 0xFF;
			if(c == '"')
			{
				// A string runs to its closing quote or the end of the line.
				do { out.write(text[p++]); } while(p < text.length && text[p] != '"');
				if(p < text.length) { out.write(text[p++]); }
				continue;
			}
			if(data)
			{
				data = (c != ':');
				out.write(c);
				p++;
				continue;
			}
			int token = -1;
			int length = 0;
			if(c == '?') { token = 0x91; length = 1; }
			for(int i = 0; i < keywords.length; i++)
			{
				if(keywords[i] != null && keywords[i].length() > length && matches(text, p, keywords[i]))
				{
					token = 0x81 + i;
					length = keywords[i].length();
				}
			}
			for(int i = 0; i < functions.length; i++)
			{
				if(functions[i].length() > length && matches(text, p, functions[i]))
				{
					token = 0xFF81 + i;
					length = functions[i].length();
				}
			}
			if(token == -1)
			{
				out.write(c);
				p++;
				continue;
			}
			if(token > 0xFF) { out.write(0xFF); }
			out.write(token & 0xFF);
			p += length;
			if(token == TOKEN_REM || token == TOKEN_QUOTE)
			{
				// The rest of the line is the remark, cut to rem chars when rem is set.
				int end = (rem < 0 || text.length - p < rem) ? text.length : p + rem;
				out.write(text, p, end - p);
				break;
			}
			data = (token == TOKEN_DATA);
		}
		return out.toByteArray();
	}
	
	private static boolean matches(byte[] text, int p, String keyword)
	{
		if(p + keyword.length() > text.length) { return false; }
		for(int i = 0; i < keyword.length(); i++)
		{
			int c = text[p + i] & 0xFF;
			if(c >= 'a' && c <= 'z') { c -= 0x20; }
			if(c != keyword.charAt(i)) { return false; }
		}
		return true;
	}
}
