/*
 * Collects a tape image as an ordered list of ops, then steps through that list for playback.
 * Converters append text lines, block titles, timing and USART ops, and data segments whose bytes
 * are gathered between beginSegment and endSegment. Each op is a type plus an index into the
 * texts, blocks or segment arrays. buildListing walks the ops to print an outline. seekBlock,
 * runFrom and execOp move opIndex through the same list, updating blockIndex, segmentIndex, pos
 * and status, which getProgressPercent and countTicks then read.
 */
package hal8999.cmt;

import hal8999.util.Utils;


public final class CmtBuilder
{
	/**
	 * Each block is a four-slot array: title at 0, accumulated body at 1, name at 2 and the extra
	 * value at 3; slots 1 to 3 stay null until set.
	 */
	public String[][] blocks;
	public int blockCount;
	
	/**
	 * Bytes of each finished segment, one int per byte, indexed by the argument of type 7 ops; the
	 * parallel seg arrays hold its name, label, title and start address at the same index.
	 */
	public int[][] segmentData;
	public int     segmentCount;
	
	public int opCount;
	
	// Each op is {type, argument}: 0 text, 1 block title, 2 index, 3 blank,
	// 4 space, 5 mark, 6 USART mode, 7 data segment
	public int[][] ops;
	
	/**
	 * Bits ORed in as ops execute: 0x01 segment, 0x02 mark, 0x04 space, 0x08 blank, 0x10 index,
	 * 0x20 block title, and 0x80 when runFrom passes op 0.
	 */
	public int status;
	
	public int sizeLimit;
	
	/**
	 * Segment ops entered since the last block title; a title, seekBlock and a wrap to op 0 reset
	 * it.
	 */
	public int segmentsPlayed;
	
	/**
	 * After execOp returns true, this still points at the segment op just entered, which
	 * countTicks relies on when it looks backwards.
	 */
	public int opIndex;
	
	/**
	 * Read position within segmentData[segmentIndex]; execOp rewinds it to 0 on each segment.
	 */
	public int pos;
	
	public int segmentIndex;
	
	public int blockIndex;
	
	int speedMode = -1;
	
	/**
	 * Staging area for the open segment; bufferLength is -1 when none is open, which makes write
	 * and endSegment do nothing.
	 */
	private int[] buffer;
	private int bufferLength;
	private String[] texts;
	private int textCount;
	private String[] segNames;
	private String segmentLabel;
	private String segmentTitle;
	private long startAddress;
	private String[] segLabels;
	private String[] segTitles;
	private long[] segAddresses;
	
	public static String formatWithCode(String s, int code)
	{
		return s + formatCode(code);
	}
	
	public static String formatWithCodeAndSuffix(String s, int code, String suffix)
	{
		return s + formatCode(code) + suffix;
	}
	
	/**
	 * The high nibble picks the speed and the low nibble the parity, so 0x22 gives "<600,E>"; -1
	 * is treated as 0, giving "<*,N>".
	 */
	public static String formatCode(int code)
	{
		if(code == -1) { code = 0; }
		return speedLabel(code) + parityLabel(code);
	}
	
	/**
	 * Unlike formatCode, keeps -1 and shows it as a question mark, e.g. (-1, 0x01) gives "<?,O>".
	 */
	public static String formatCodes(int speed, int parity)
	{
		return speedLabel(speed) + parityLabel(parity);
	}
	
	private static String speedLabel(int v)
	{
		if(v == -1) { return "<?"; }
		switch(v & 0xF0)
		{
			case 0x10: return "<300";
			case 0x20: return "<600";
			case 0x40: return "<1200";
			default  : return "<*";
		}
	}
	
	private static String parityLabel(int v)
	{
		if(v == -1) { return ",?>"; }
		switch(v & 0x0F)
		{
			case 0x01: return ",O>";
			case 0x02: return ",E>";
			default  : return ",N>";
		}
	}
	
	public static String formatSegment(int[] data, int n)
	{
		return " ["
			+ Utils.arrayToString(data, n)
			+ "]";
	}
	
	public static String formatName(String name)
	{
		return " ["
			+ name + "]";
	}
	
	/**
	 * endAddress is exclusive, so the printed end is endAddress - 1; a negative endAddress prints
	 * ???? for an unknown end.
	 */
	public static String formatAddressRange(int address, int endAddress)
	{
		if(endAddress < 0) { return " ["
			+ Utils.toHex(address, 2)
			+ "-????" + "]";
		}
		return " ["
			+ Utils.toHex(address, 2)
			+ "-"
			+ Utils.toHex(endAddress - 1, 2)
			+ "]";
	}
	
	public static String formatByteCount(int n)
	{
		return " (" + n + "byte)";
	}
	
	public CmtBuilder(int sizeLimit)
	{
		opCount      = 0;
		ops          = new int[32][];
		
		segmentCount = 0;
		segmentsPlayed = 0;
		
		blockCount   = 0;
		blocks       = new String[16][];
		
		textCount    = 0;
		texts        = new String[16];
		
		bufferLength = -1;
		int len = 16;
		segmentData    = new int    [len][];
		segNames       = new String [len];
		segLabels     = new String [len];
		segTitles     = new String [len];
		segAddresses    = new long   [len];
		buffer         = new int[65536];
		
		this.sizeLimit = sizeLimit;
		segmentIndex = blockIndex = opIndex = 0;
		pos = 0;
	}
	
	public CmtBuilder()
	{
		this(255);
	}
	
	/**
	 * Grows the table by 32 slots when full, copying the existing entries, then appends {type,
	 * value}.
	 */
	public void addOp(int type, int value)
	{
		if(opCount == ops.length)
		{
			int[][] newOps = ops;
			ops = new int[opCount + 32][];
			System.arraycopy(newOps, 0, ops, 0, opCount);
		}
		
		ops[opCount] = new int[]{type, value};
		++opCount;
	}
	
	public final void addText(String s)
	{
		if(textCount == texts.length)
		{
			String[] oTexts = texts;
			texts = new String[textCount + 16];
			System.arraycopy(oTexts, 0, texts, 0, textCount);
		}
		texts[textCount] = s;
		addOp(0, textCount);
		++textCount;
	}
	
	/**
	 * appendBody, setBlockName and the converter's *PNL handling all act on the most recently
	 * added block.
	 */
	public final void addTitle(String title)
	{
		if(blockCount == blocks.length)
		{
			String[][] oBlocks = blocks;
			blocks = new String[blockCount + 16][];
			System.arraycopy(oBlocks, 0, blocks, 0, blockCount);
		}
		
		blocks[blockCount] = new String[4];
		blocks[blockCount][0] = title;
		addOp(1, blockCount);
		++blockCount;
	}
	
	/**
	 * Calls made before any title are dropped.
	 */
	public final void appendBody(String body)
	{
		if(blockCount == 0) { return; }
		if(blocks[blockCount - 1][1] == null)
			{ blocks[blockCount - 1][1] = body; }
		else
			{ blocks[blockCount - 1][1] = new StringBuffer().append(blocks[blockCount - 1][1])
				.append(body).toString(); }
	}
	
	public final void setBlockName(String name)
	{
		if(blockCount == 0) { return; }
		
		blocks[blockCount - 1][2] = name;
		
	}
	
	private void allocSegments(int size)
	{
		segmentData    = new int   [size][];
		segNames       = new String[size];
		segLabels      = new String[size];
		segTitles      = new String[size];
		segAddresses   = new long  [size];
	}
	
	/**
	 * Ignored while a segment is open, so its first label, title and start address hold until
	 * endSegment.
	 */
	public final void beginSegment(String label, String title, long startAddress)
	{
		if(bufferLength >= 0) { return; }
		bufferLength = 0;
		
		segmentLabel = label;
		segmentTitle = title;
		this.startAddress = startAddress;
	}
	
	/**
	 * Bytes written with no open segment are discarded; the buffer grows by 32768 entries when
	 * full.
	 */
	public final void write(int b)
	{
		if(bufferLength == -1) { return; }
		if(bufferLength == buffer.length)
		{
			int[] oBuffer = buffer;
			buffer = new int[buffer.length + 32768];
			System.arraycopy(oBuffer, 0, buffer, 0, bufferLength);
		}
		
		buffer[bufferLength++] = b;
	}
	
	/**
	 * Copies exactly bufferLength entries so the shared buffer can be reused. An empty segment
	 * adds nothing, not even an op; otherwise the five seg arrays grow together by 16 and a type 7
	 * op is appended.
	 */
	public final void endSegment(String name)
	{
		if(bufferLength == -1) { return; }
		
		String label     = this.segmentLabel;
		String title     = this.segmentTitle;
		long begin       = this.startAddress;
		
		
		int[] seg    = buffer;
		int   length = bufferLength;
		
		bufferLength = -1;
		
		if(length == 0) { return; }
		
		int[] out = new int[length];
			
		for(int i = 0; i < length; i++)
		{
			out[i] = seg[i];
		}
		
		if(out.length == 0) { return; }
		
		
			
			if(segmentCount == segmentData.length)
			{
				int[][] oSet = segmentData;
				String[] oNames    = segNames;
				String[] oLabels = segLabels;
				String[] oTitles     = segTitles;
				long[] oSAddress = segAddresses;
				allocSegments(segmentData.length + 16);
				
				for(int i = 0; i < segmentCount; i++)
				{
					
					segmentData    [i] =    oSet[i];
					segNames       [i] =  oNames[i];
					segLabels      [i] = oLabels[i];
					segTitles      [i] = oTitles[i];
					segAddresses    [i] = oSAddress[i];
				}
			}
			segmentData[segmentCount] = out;
			segNames[segmentCount]    = name;
			segLabels[segmentCount]   = label;
			segTitles[segmentCount]   = title;
			
			
			// Share the string instance of an equal title already stored
			if(title != null)
			{
				int t = 0;
				
				
				while(t < segmentCount && title != segTitles[t])
				{
					if(title.equals(segTitles[t]))
					{
						segTitles[segmentCount] = segTitles[t];
						break;
					}
					++t;
				}
				
			}
			segAddresses[segmentCount] = begin;
			addOp(7, segmentCount);
			++segmentCount;
	}
	
	public final void close()
	{
		endSegment(null);
	}
	
	public final void addSpeedOp(int speedMode)
	{
		this.speedMode = speedMode;
		addOp(6, speedMode);
	}
	
	public final void addParityOp(int speed, int parity)
	{
		if(parity == -1) { parity = 0; }
		
		// The & binds before the |. For example speed 0x20 and parity 0x02 give 0x22.
		speedMode = speed | parity & 0xF;
		addOp(6, speedMode);
	}
	
	// The first argument is not used.
	public final String buildListing(int headStatus, int opt)
	{
		// Text ops print verbatim; each block prints its 1-based number, padded to the digit count
		// of blockCount, then its title and indented body. A segment name prints only when the
		// local status ANDed with opt is nonzero. status starts at 0x80, gains a bit per title,
		// index, blank, space or mark, and becomes 0x01 after a segment, so opt 0x21 lists
		// segments that follow a title or another segment. opt 0 also selects the deeper
		// indentation.
		StringBuffer buf = new StringBuffer();
		String bl = "\t", ts = "";
		int digits = Utils.digitCount(blockCount);
		int t;
		int eItem;
		int status = 0x80;
		
		for(int i = 0; i < opCount; i++)
		{
			t      = ops[i][1];
			eItem  = ops[i][0];
			
			switch(eItem)
			{
				case 0: { buf.append(texts[t]).append("\n"); break; }
				
				
				case 1:
				{
					if(opt == 0) { ts = "\t#"; bl = "\t\t"; }
					else          { ts = "#" ; bl = "\t"; }
					buf.append(ts).append(Utils.padLeft((t + 1), digits)).append(" : ").append(blocks[t][0]) .append("\n");
					
					if(blocks[t][1] != null)
					{
						buf.append(Utils.prefixLines(blocks[t][1], bl)).append("\n");
					}
					
					status |= 0x20;
					
					break;
				}
				
				case 4:
				{
					status |= 0x04;
					break;
				}
				
				case 3:
				{
					status |= 0x08; break;
				}
				
				case 5:
				{
					status |= 0x02; break;
				}
				
				case 7:
				{
					if((status & opt) > 0) { buf.append("\t").append(segNames[t] ).append("\n"); }
					status = 0x01;
					break; 
				}
				
				case 2  : { status |= 0x10;
				}
				default            : { break; }
			}
			
		}
		
		return buf.toString();
	}
	
	/**
	 * An index past the last block is clamped to the last block.
	 */
	public String getBlockField(int n, int type)
	{
		if(n >= blockCount) { n = blockCount - 1; }
		return blocks[n][type];
	}
	
	final public String getTitle() { return getBlockField(blockIndex, 0); }
	final public String getName()  { return getBlockField(blockIndex, 2); }
	
	public final String getExtra() {
		return getBlockField(blockIndex, 3);
	}
	
	/**
	 * Partial progress is kept within 1 to 99, so only pos 0 gives 0 and only the full length
	 * gives 100: pos 1 of 300 gives 1 and pos 299 of 300 gives 99.
	 */
	public final int getProgressPercent()
	{
		int percent;
		
		if(pos == 0)
			{ percent = 0; }
		else if(pos == this.segmentData[segmentIndex].length)
			{ percent = 100; }
		else
		{
			percent = pos * 100 / this.segmentData[segmentIndex].length;
			if(percent == 0) { percent = 1; }
			else if(percent == 100) { percent = 99; }
		}
		
		return percent;
	}
	
	final public String getSegmentName() { return segNames[segmentIndex]; }
	
	/**
	 * block is 1-based. Returns false once a segment inside the block becomes current; returns
	 * true if the block has no title op or if the next title or the list end comes before any
	 * segment.
	 */
	public final boolean seekBlock(int block)
	{
		--block;
		
		for(opIndex = 0; opIndex < opCount; opIndex++)
		{
			if(ops[opIndex][0] == 1 && ops[opIndex][1] == block)
			{
				blockIndex        = block;
				segmentsPlayed = 0;
				break;
			}
		}
		if(opIndex == opCount) { return true; }
		
		while(opIndex < opCount)
		{
			if(execOp()) { return false; }
			if(blockIndex != block) { break; }
			++opIndex;
		}
		
		
		return true;
	}
	
	/**
	 * Sums the bytes left in a run of back-to-back segments from the current one, skipping USART
	 * ops between them. At pos 0, if the nearest earlier non-USART op is not a segment, it returns
	 * 0. Once the sum passes 16 it returns the negated progress percent. Otherwise it jumps to the
	 * op after the run, restarting at op 0 after the list end, and returns the sum: 4 bytes left,
	 * then a 5-byte segment, then a blank gives 9.
	 */
	public final int countTicks()
	{
		if(pos == 0)
		{
			for(int i = opIndex - 1; i >= 0; --i)
			{
				if(ops[i][0] == 6) { continue; }
				if(ops[i][0] == 7) { break; }
				return 0;
			}
		}
		
		int ticks = this.segmentData[segmentIndex].length - pos;
		
		int i = opIndex;
		
		while(true)
		{
			if(ticks > 16) { return -getProgressPercent(); }
			
			if(++i == opCount) { i = 0; break; }
			
			if     (ops[i][0] == 7) { ticks += this.segmentData[ops[i][1]].length; continue; }
			else if(ops[i][0] == 6) { continue; }
			
			break;
		}
		
		runFrom(i);
		
		return ticks;
	}
	
	/**
	 * Wraps past the last op to op 0, and each pass through op 0 resets the block, segment and
	 * played count; it returns only when an op enters a segment.
	 */
	public void runFrom(int start)
	{
		opIndex = start;
		
		while(true)
		{
			if(opIndex == opCount) { opIndex = 0; }
			if(opIndex == 0)
			{
				blockIndex        = 0;
				segmentsPlayed = 0;
				segmentIndex                   = 0;
				status |= 0x80;
			}
			if(execOp() == true) { return; }
			++opIndex;
		}
		
	}
	
	/**
	 * Only a segment op returns true, after selecting that segment and rewinding pos.
	 */
	private final boolean execOp()
	{
		int arg1 = ops[opIndex][1];
		
		switch(ops[opIndex][0])
		{
			case 1        : { blockIndex        = arg1; segmentsPlayed = 0;
				status |= 0x20; break; }
			case 2      : { status |= 0x10     ; break; }
			case 3      : { status |= 0x08     ; break; }
			case 4      : { status |= 0x04     ; break; }
			case 5       : { status |= 0x02      ; break; }
			case 7        : {
					
				
				++segmentsPlayed; segmentIndex = arg1; pos = 0;
				status |= 0x01;
				return true;
			}
			default                 : { break; }
		}
		
		return false;
	}
}
