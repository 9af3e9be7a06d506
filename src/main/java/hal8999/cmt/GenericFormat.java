/*
 * Copies a byte range of any file unchanged into one CMT segment. convert clamps the range and
 * closes the builder and the stream on every exit. convertStream reads past the bytes before
 * start, writes bytes start to end-1, and labels the segment from the first 37 of them through
 * CmtFormatInfo.decode using the builder's speed mode.
 */
package hal8999.cmt;

import hal8999.util.AppException;
import hal8999.util.Utils;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class GenericFormat {
    // Version
    public static final String getVersion() {
        return "Dat2Cmt : Version 6.b.2";
    }
    /*
     * Main Routine
     */
    public static String convert(CmtBuilder builder, File f, long start, long end) throws AppException {
        // File Check
        long flen = f.length();
        if (flen == 0) {
            throw new AppException("Dat2Cmt", "No Data / File Not Found", f);
        }
        // Param Check
        if (start == -1L) {
            start = 0;
        }
        if (end == -1L || end > flen) {
            end = flen;
        }
        if (end <= start) {
            throw new AppException("Dat2Cmt", "Illegal Parameter", "Start : " + start + "\nEnd : " + (end-1), f);
        }

        String dir = f.getParent();
        String fName = f.getName();
        // Convert
        BufferedInputStream fis = null;
        try {
            fis = new BufferedInputStream(new FileInputStream(f));
            return convertStream(builder, fis, start, end, fName, dir);
        } catch (IOException e) {
            throw new AppException("Dat2Cmt", e, f);
        } finally {
            builder.close();
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Utils.abortWithError("Dat2Cmt", e);
                }
            }
        }

    }
    private static String convertStream(CmtBuilder builder, BufferedInputStream fis, long start, long end, String fName, String dir) throws IOException {
        // Mode
        int mode = builder.speedMode;
        // Write Site Identifier

        builder.beginSegment(fName.toLowerCase().endsWith(".cmt") ? fName : "*CMT\t" + fName, dir, start);
        // Seek
        for (long i = 0; i < start; i++) {
            fis.read();
        }
        // Write
        int b;
        int[] buf = CmtFormatInfo.createBuffer();
        int bufP = 0;
        for (long i = start; i < end; i++) {
            b = fis.read();
            builder.write(b);
            // HEAD保存
            if (bufP < buf.length) {
                buf[bufP++] = b;
            }
        }
        // Write Site Terminator
        builder.endSegment(CmtFormatInfo.decode(buf, bufP, (int)(end - start), mode, fName));
        // Always returns an empty string; the output is in the builder.
        return "";
    }
}
