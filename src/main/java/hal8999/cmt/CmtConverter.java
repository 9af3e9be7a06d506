/*
 * Turns a tab-separated tape script into operations on a CmtBuilder. convertFile opens the script
 * in a detected encoding and hands the reader to convertLines. That method takes each line's first
 * token as a command or file name, records text, titles, timing and USART ops directly, and passes
 * resolved files to format-specific converters. The source directory, IPL name and last resolved
 * file or name carry over between lines. convertFile always ends any open segment and closes the
 * reader, even when conversion fails.
 */
package hal8999.cmt;

import hal8999.j80.cmt.basic.BasLoader;
import audio.ToneGenerator;
import hal8999.util.AppException;
import hal8999.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;


public final class CmtConverter
{
	static
	{
		// Version strings of the converter modules
		String[] versions = { "Cas2Cmt : Version 6.b.2", "Bas2Cmt : Version 6.b.2", "Bin2Cmt : Version 6.b.2",
			TapeConverter.getVersion(), IplConverter.getVersion(), GenericFormat.getVersion(),
			BasConverter.getVersion(), CmtFormatInfo.getVersion() };
	}
	
	/**
	 * File.length is 0 for a missing file as well as an empty one, so both get the same error;
	 * parse errors are rewrapped with the file attached.
	 */
	public static String convertFile(CmtBuilder out, File inputFile, String whitelistLine) throws AppException
	{
		long fileSize = inputFile.length();
		if(fileSize == 0) { throw new AppException("Cas2Cmt", "No Data / File Not Found", inputFile); }
		
		String sourceDir = inputFile.getParent();
		BufferedReader reader = null;
		
		try
		{
			String encoding = Utils.detectEncoding(inputFile);
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(inputFile), encoding));
			
			return convertLines(out, reader, whitelistLine, sourceDir);
		}
		catch(IOException e)     { throw new AppException("Cas2Cmt", e, inputFile); }
		catch(AppException e)    { throw new AppException(e, inputFile); }
		finally
		{
			out.close();
			
			if(reader != null)
			{
				try { reader.close(); }
				catch(IOException e) { Utils.abortWithError("Cas2Cmt", e); }
			}
		}
	}
	
	/**
	 * A line is skipped when empty, when its first token starts with //, or when a needed argument
	 * is missing; a // token ends the arguments. The result is always an empty string.
	 */
	private static String convertLines(CmtBuilder out, BufferedReader reader,
	                                   String whitelistLine, String sourceDir) throws AppException
	{
		String blockTitle   = " < No Title >";
		String iplName      = null;
		String name         = null;
		File   file         = null;
		String source       = sourceDir;
		int    lineNo       = 0;
		int    blockCounter = -1;
		String line         = "";
		
		try
		{
			while( (line = reader.readLine()) != null)
			{
				++lineNo;
				
				if(line.length() == 0)      { continue; }
				
				StringTokenizer tokenizer = new StringTokenizer(line, "\t");
				if( ! tokenizer.hasMoreTokens()) { continue; }
				
				String token = tokenizer.nextToken();
				if(token.startsWith("//")) { continue; }
				
				if(token.startsWith("##"))
				{
					if(tokenizer.hasMoreTokens()) { out.addText( tokenizer.nextToken() ); }
					else                          { out.addText( "" ); }
					continue;
				}
				else if(token.equals("*SRC"))
				{
					if(tokenizer.hasMoreTokens())
					{
						String path = tokenizer.nextToken();
						if(path.startsWith("//")) { continue; }
						// Paths resolve against the script's own directory, so relative *SRC lines
						// do not stack on each other.
						source = Utils.resolvePath(sourceDir, path);
					}
					continue;
				}
				else if(token.equals("*TITLE"))
				{
					++blockCounter;
					
					String title;
					if( ! tokenizer.hasMoreTokens() || (title = tokenizer.nextToken()).startsWith("//"))
					{
						title = " < Title Not Defined >";
					}
					
					blockTitle = title;
					out.addTitle(blockTitle);
					continue;
				}
				else if(token.equals("*OUT") || token.equals("*OBJ"))
				{
					continue;
				}
				
				// Every command other than text, *SRC, *TITLE, *OUT and *OBJ first ensures a
				// default untitled block, so ops before the first *TITLE still belong to a block.
				if(blockCounter == -1)
				{
					out.addTitle(blockTitle);
					blockCounter = 0;
				}
				
				// Each %% line adds one body line, trailing newline included, to the current
				// block.
				if(token.startsWith("%%"))
				{
					if(tokenizer.hasMoreTokens()) { out.appendBody( tokenizer.nextToken() ); }
					out.appendBody("\n");
					continue;
	      		}
				
				// Codes below 20 are timing and mode ops, 20 to 33 load data, and 40 and 41 attach
				// names to the block.
				int type;
	      		if(token.startsWith("*"))
	      		{
					if     (token.equals("*USART"))   { type = 0; }
					else if(token.equals("*MARK"))    { type = 10; }
					else if(token.equals("*SPACE"))   { type = 11; }
					else if(token.equals("*BLANK"))   { type = 12; }
					else if(token.equals("*INDEX"))   { type = 13; }
					
					else if(token.equals("*IPL"))     { type = 20; }
					else if(token.equals("*BIN"))     { type = 30; }
					else if(token.equals("*BAS"))     { type = 31; }
					else if(token.equals("*T88"))     { type = 32; }
					else if(token.equals("*CMT"))     { type = 33; }
					
					else if(token.equals("*KEY"))     { type = 40; }
					else if(token.equals("*PNL"))     { type = 41; }
					else { continue; }
					
					// Commands from *IPL on take a file or name argument
					if(type >= 20)
					{
						if( ! tokenizer.hasMoreTokens()) { continue; }
						token = tokenizer.nextToken();
						if(token.startsWith("//")) { continue; }
						
						switch(type)
						{
							case 20: iplName = token; break;
							
							case 40:
							case 41: name = Utils.resolvePath(source, token); break;
							
							default: file = Utils.resolveFile(source, token); break;
						}
					}
	      		}
	      		else
	      		{
	      			// A bare file name picks its loader by extension, ignoring case; any other
	      			// extension is loaded as *CMT.
	      			String lower;
	      			
	      			if( (lower = token.toLowerCase()).endsWith(".bin"))  { type = 30; }
	      			else if(lower.endsWith(".bas"))  { type = 31; }
	      			else if(lower.endsWith(".t88"))  { type = 32; }
	      			else                             { type = 33; }
	      			
					file = Utils.resolveFile(source, token);
	      		}
				
				switch(type)
				{
					case 13: // *INDEX
					{
						// An absent or commented-out index is recorded as -1.
						int index = -1;
						if(tokenizer.hasMoreTokens())
						{
							token = tokenizer.nextToken();
							if( ! token.startsWith("//")) { index = Integer.parseInt(token); }
						}
						
						out.addOp(2, index);
						break;
					}
					
					case 31: // *BAS
					{
						// Options may come in any order; any other token is read as the start
						// address through Long.decode, which accepts forms such as 0x8000, and a
						// later one replaces an earlier one.
						int   rem    = -1;
						boolean all  = false;
						long startAddr  = -1;
						String newName = null;
						
						while(tokenizer.hasMoreTokens())
						{
							token = tokenizer.nextToken();
							if(token.startsWith("//"))        { break; }
							else if(token.equals("-all"))     { all = true; }
							else if(token.startsWith("name=")){ newName = token.substring("name=".length()); }
							else if(token.startsWith("rem="))
							{
								rem = Utils.getInt(token);
							}
							else
							{
								startAddr = Long.decode(token).longValue();
							}
						}
						
						BasLoader.load(out, file, startAddr, newName, rem, all);
						break;
					}
					
					case 33: // *CMT
					case 32: // *T88
					{
						long startAddr = -1;
						long endAddr   = -1;
						if(tokenizer.hasMoreTokens())
						{
							token = tokenizer.nextToken();
							
							if( ! token.startsWith("//"))
							{
								startAddr  = Long.decode(token).longValue();
								if(tokenizer.hasMoreTokens() && ! (token = tokenizer.nextToken()).startsWith("//"))
								{
									// The end is given inclusive and stored one past it, so 0x80FF
									// becomes 0x8100.
									endAddr = Long.decode(token).longValue() + 1;
								}
							}
						}
						
						// *T88 uses the generic reader only when both addresses are given, and
						// *CMT whenever a start is given; otherwise each uses its own format
						// converter.
						if      (type == 32)
						{
							if(startAddr != -1 && endAddr != -1)
							{
								GenericFormat.convert(out, file, startAddr, endAddr);
							}
							else
							{
								BasConverter.convert(out, file, startAddr, endAddr);
							}
						}
						else if(type == 33)
						{
							if(startAddr != -1)
							{
								GenericFormat.convert(out, file, startAddr, endAddr);
							}
							else
							{
								TapeConverter.convert(out, file, startAddr, endAddr);
							}
						}
						break;
					}
					
					case 30: // *BIN
					{
						long startAddr  = -1;
						long endAddr    = -1;
						int  emuAddr    = -1;
						String extName = null;
						
						while(tokenizer.hasMoreTokens())
						{
							token = tokenizer.nextToken();
							if(token.startsWith("//")) { break; }
							else if(token.startsWith("name="))    { extName = token.substring("name=".length()); }
							else if(token.startsWith("address=")) { emuAddr = Utils.getInt(token); }
							else
							{
								// The first bare number is the start and the second the inclusive
								// end, stored plus one; further numbers are ignored.
								if(startAddr == -1) { startAddr  = Long.decode(token).longValue(); }
								else if(endAddr == -1)  { endAddr = Long.decode(token).longValue() + 1; }
							}
						}
						ToneGenerator.encodeFile(out, file, startAddr, endAddr, emuAddr, extName);
						break;
					}
					
					case 40: // *KEY
					{
						// name holds the path from the *KEY argument. If more tokens follow, the
						// block gets that name only when one of them equals whitelistLine, never
						// when whitelistLine is null; with no more tokens, it always gets the
						// name.
						if(tokenizer.hasMoreTokens() && ! (token = tokenizer.nextToken()).startsWith("//"))
						{
							if(whitelistLine != null) do
							{
								if(token.equals(whitelistLine))
								{
									out.setBlockName(name);
									break;
								}
							} while(tokenizer.hasMoreTokens() && ! (token = tokenizer.nextToken()).startsWith("//"));
						}
						else { out.setBlockName(name); }
						break;
					}
					
					case 41: // *PNL
					{
						if(out.blockCount != 0)
						{
							// Stores the resolved path in the current block's extra slot, where
							// getExtra reads it.
							out.blocks[out.blockCount - 1][3] = name;
						}
						break;
					}
					
					case 20: // *IPL
					{
						IplConverter.convert(out, iplName);
						break;
					}
					
					
					case 0: // *USART
					{
						// Speed flags fill the high nibble and parity the low one, a later flag
						// replacing an earlier one: -600 -even gives 0x22, shown as "<600,E>".
						// With no flags the op carries -1.
						int speed  = -1;
						int parity = -1;
						
						while(tokenizer.hasMoreTokens())
						{
							token = tokenizer.nextToken();
							if(token.startsWith("//"))      { break; }
							else if(token.equals("-300"))   { speed  = 0x10; }
							else if(token.equals("-600"))   { speed  = 0x20; }
							else if(token.equals("-1200"))  { speed  = 0x40; }
							else if(token.equals("-odd"))   { parity = 0x01; }
							else if(token.equals("-even"))  { parity = 0x02; }
						}
						
						if(speed != -1 || parity != -1)
						{
							speed  = (speed  == -1) ? 0x00 : speed;
							parity = (parity == -1) ? 0x00 : parity;
							out.addSpeedOp(speed | parity);
						}
						else { out.addSpeedOp(-1); }
						break;
					}
					
					case 11: // *SPACE
					{
						int ticks = parseTicks(tokenizer, false);
						out.addOp(4, ticks);
						break;
					}
					
					case 10: // *MARK
					{
						int ticks = parseTicks(tokenizer, true);
						out.addOp(5, ticks);
						break;
					}
					
					case 12: // *BLANK
					{
						int ticks = parseTicks(tokenizer, false);
						out.addOp(3, ticks);
						break;
					}
					
					default:
					{
						break;
					}
				}
			}
		}
		catch(IOException e) { throw new AppException("Cas2Cmt", e, "Line(" + lineNo + ") : " + line); }
		catch(NumberFormatException e) { throw new AppException("Cas2Cmt", e, "Line(" + lineNo + ") : " + line); }
		catch(AppException e) { throw new AppException("Cas2Cmt", "Converter Error","Error : " + e.getMessage() + "\nTitle : " + blockTitle + "\nLine(" + lineNo + ") : " + line); }
		
		return "";
		
	}
	
	/**
	 * Ntick gives N, Nmsec gives N*4800/1000 and Nsec gives N*4800; msec is tested first because
	 * it contains sec. A bare number is doubled for a mark and quadrupled otherwise, so 250msec
	 * gives 1200 and a bare 3 gives 6 or 12. A missing or commented-out value gives -1.
	 */
	private static int parseTicks(StringTokenizer tokenizer, boolean isMark)
	{
		String token;
		if( ! tokenizer.hasMoreTokens()) { return -1; }
		else if( (token = tokenizer.nextToken()).startsWith("//")) { return -1; }
		
		int end;
		if((end = token.indexOf("tick")) >= 0)
		{
			return Integer.parseInt( token.substring(0, end) );
		}
		else if((end = token.indexOf("msec")) >= 0)
		{
			return (Integer.parseInt( token.substring(0, end) ) * 4800) / 1000;
		}
		else if((end = token.indexOf("sec")) >= 0)
		{
			return Integer.parseInt( token.substring(0, end) ) * 4800;
		}
		else
		{
			if(isMark)  { return Integer.parseInt(token) << 1; }
			else        { return Integer.parseInt(token) << 2; }
		}
	}
}
