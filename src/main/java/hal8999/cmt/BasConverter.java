/*
 * Converts a chunked tape image into CMT segments that are fed to a CmtBuilder. convert checks and
 * clamps the byte range, opens the file, and closes the builder and the stream on every exit.
 * convertStream checks the 4-byte header and skips to start, then reads chunk after chunk: an id
 * and a size, timing chunks turned into builder ops, and data chunks copied byte by byte into a
 * segment. Each data segment's label comes from CmtFormatInfo.decode on that chunk's first bytes.
 * Reading stops at an end chunk or once the tracked offset reaches end.
 */
package hal8999.cmt;

import hal8999.util.AppException;
import hal8999.util.Utils;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class BasConverter {
    // Version
    public static final String getVersion() {
        return "T882Cmt : Version 6.b.1";
    }
    /**
     * Always throws, so code after a call runs only when the check passed.
     */
    private static void fail(String failMsg) throws AppException {
        throw new AppException("T882Cmt", failMsg);
    }
    /*
     * Main Routine
     */
    public static String convert(CmtBuilder builder, File f, long start, long end) throws AppException {
        // File Check
        long flen = f.length();
        // 24 bytes is the smallest file accepted, and the same 8+16 is the lowest start offset, so
        // chunk parsing never begins inside those bytes.
        if (flen < (8+16)) {
            throw new AppException("T882Cmt", "No Data / File Not Found", f);
        }
        // Param Check
        if (start < (8+16)) {
            start = (8+16);
        }
        // -1 means read to the end of the file, and a larger end is cut to the file length, so end
        // is an exclusive offset inside the file.
        if (end == -1L) {
            end = flen;
        }
        if (end > flen) {
            end = flen;
        }
        // The message shows end-1, the last offset that would be read; start 24 with end 24
        // reports End : 23.
        if (end <= start) {
            throw new AppException("T882Cmt", "Illegal Parameter", "Start : " + start + "\nEnd : " + (end-1), f);
        }

        String dir = f.getParent();
        String fName = f.getName();
        // Convert : InputStream
        BufferedInputStream fis = null;
        // builder.close() runs in finally on success and on every failure; parse AppExceptions are
        // rethrown with the file attached and IOExceptions are wrapped the same way.
        try {
            fis = new BufferedInputStream(new FileInputStream(f));
            return convertStream(builder, fis, start, end, fName, dir);
        } catch (IOException e) {
            throw new AppException("T882Cmt", e, f);
        } catch (AppException e) {
            throw new AppException(e, f);
        } finally {
            builder.close();
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    // A failure while closing the stream goes to Utils.abortWithError instead of
                    // being thrown.
                    Utils.abortWithError("T882Cmt", e);
                }
            }
        }

    }
    private static String convertStream(CmtBuilder builder, BufferedInputStream fis, long start, long end, String fName, String dir) throws AppException, IOException {
        // Convert
        String result = "";
        // Common
        long i = 0;
        // pos is the file offset of the current chunk and i that of its body. They label segments
        // and pos ends the range at end, while reading follows the stream.
        long pos = start;
        // dLen counts the data bytes copied across all data chunks; a zero count at the end chunk
        // gives "No CMT Data". counter numbers data chunks for the DataTag fallback label.
        long dLen = 0;
        // The head buffer is reused for every data chunk; cl restarts at 0 per chunk, so stale
        // bytes past cl are never passed to decode.
        int[] buf = CmtFormatInfo.createBuffer();
        int b;
        int counter = 0;

        // Header : "PC-8"
        if (readLittleEndian(fis, 4) != 0x382D4350 || !skip(fis, pos-4)) {
            fail("Bad T88 File");
        }
        
        // Chunks
        while (true) {
            int chunkId;
            int chunkSize;
            // ChunkId
            chunkId = readLittleEndian(fis, 2);
            if (chunkId == -1) {
                fail("Bad T88 File");
            }
            // Data Size
            chunkSize = readLittleEndian(fis, 2);
            if (chunkSize == -1) {
                fail("Bad T88 File");
            }
            // A chunk that starts at or past end closes the range, as the end chunk does.
            if (pos >= end) {
                chunkId = 0;
            }
            // PlayBack Head
            i = pos + 4;
            // Process by ID
            switch (chunkId) {
            case 0x000: // END
                if (dLen == 0) {
                    fail("No CMT Data");
                }
                return result;
            case 0x100:
            case 0x102:
            case 0x103:
                // Timing chunks skip 4 bytes and then read a 4-byte little-endian value. Values of
                // 47 or less add no op, and a value whose top byte is 0x80 or more reads as
                // negative and is dropped too. Ids 0x102 and 0x103 map to op codes 4 and 5, and
                // 0x100 maps to 3.
                if (!skip(fis, 4)) {
                        fail("Bad T88 File");
                }
                b = readLittleEndian(fis, 4);
                if (b == -1) {
                        fail("Bad T88 File");
                }
                if (b > 47) {
                    switch (chunkId) {
                    case 0x102:
                            builder.addOp(4,b);
                        break;
                    case 0x103:
                        builder.addOp(5,b);
                        break;
                    default:
                        builder.addOp(3,b);
                        break;
                    }
                }
                // pos moves by the declared chunk size plus the 4 id and size bytes.
                pos += chunkSize + 4;
                break;
            case 0x101: // data
                // A data chunk body has 8 skipped bytes, a 16-bit byte count bps and two option
                // bytes, 12 bytes before the data, which is why i gains 12.
                if (!skip(fis, 4)) {
                        fail("Bad T88 File");
                }
                if (!skip(fis, 4)) {
                        fail("Bad T88 File");
                }
                counter++;
                // Data Length
                int bps = readLittleEndian(fis, 2);
                if (bps == -1) {
                        fail("Bad T88 File");
                }
                // Opt
                b = fis.read();
                if (b == -1) {
                        fail("Bad T88 File");
                }
                // When bits 0x30 are both set the speed is 1, or 2 if 0x40 is also set; otherwise
                // it is 0. For example 0x70 gives 2, 0x30 gives 1 and 0x20 gives 0.
                int speed = ((b & 0x30) == 0x30) ? ((b & 0x40) == 0x40) ? 2 : 1 : 0;
                b = fis.read();
                if (b == -1) {
                        fail("Bad T88 File");
                }
                // Bit 0 of the second option byte adds 0x40 to speed, otherwise 0x20 is added:
                // speed 1 with 0x01 gives 0x41, and speed 0 with 0x00 gives 0x20.
                int baud = (b & 1) == 1 ? speed | 0x40 : speed | 0x20;
                i += 12;
                builder.addSpeedOp(baud);
                builder.beginSegment(fName, dir, i);
                int dClen = bps;
                int cl = 0;
                // Every data byte goes to the builder, but only the first 37 (the buffer size) are
                // kept for detection, while dClen passes the full count.
                for (int idx = 0; idx < dClen; idx++) {
                    b = fis.read();
                    if (b == -1) {
                            fail("Bad T88 File");
                    }
                    builder.write(b);
                    // HEAD保存
                    if (cl < buf.length) {
                        buf[cl++] = b;
                    }
                    dLen++;
                }
                builder.endSegment(CmtFormatInfo.decode(buf, cl, dClen, baud, "DataTag#" + Utils.padZeroLeft(counter, 3)));
                
                // The next chunk offset is the body offset plus bps, not derived from chunkSize:
                // pos 24 gives i 40, and with bps 100 the next pos is 140.
                pos = i + bps;
                break;
            default:
                    // Unknown ids are skipped by their declared size.
                    if (!skip(fis, chunkSize)) {
                        fail("Bad T88 File");
                    }
                pos += chunkSize + 4;
                break;
            }
        }
    }
    /**
     * Returns false as soon as the stream ends before len bytes have been read.
     */
    private static boolean skip(BufferedInputStream fis, long len) throws IOException {
        boolean result = true;
        for (long i = 0; i < len; i++) {
            if (fis.read() == -1) {
                result = false;
                break;
            }
        }
        return result;
    }
    /**
     * Assembles len bytes low byte first, so 0x01 then 0x01 give 0x0101. The end of the stream at
     * any byte returns -1 and drops the bytes already read.
     */
    private static int readLittleEndian(BufferedInputStream fis, int len) throws IOException {
        int res = 0;
        for (int i = 0; i < len; i++) {
            int b = fis.read();
            if (b == -1) {
                res = -1;
                break;
            }
            res |= b << (i*8);
        }
        return res;
    }
}
