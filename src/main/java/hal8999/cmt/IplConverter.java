/*
 * Builds one CMT segment from a short byte string given as escaped text. convert parses the
 * string, and convertBytes puts an 88-byte fixed header in front, then writes a leader,
 * checksummed blocks of up to 255 bytes, and a trailer. The segment is wrapped in builder ops 4, 5
 * and speed 32 before it and ops 5, 4, 3 after it.
 */
package hal8999.cmt;

import hal8999.util.AppException;
import hal8999.util.Utils;

public final class IplConverter {
    // IPL Generate
    private static final int[] iplHeader = new int[] {
        0x01,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
        0x00,0x00,0x00,0x00,0x09,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
        0x00,0x00,0x00,0x00,0x61,0x75,0x74,0x6F,0x20,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
        0x00,0x00,0x00,0x00,0x67,0x6F,0x20,0x74,0x6F,0x20,0x00,0x00,0x00,0x00,0x00,0x00,
        0x00,0x00,0x00,0x00,0x6C,0x69,0x73,0x74,0x20,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
        0x00,0x00,0x00,0x00,0x72,0x75,0x6E,0x0D,
    };

    
    // Version
    public static final String getVersion() {
        return "Ipl2Cmt : Version 6.b.2";
    }
    /*
     * IPL from string
     */
    public static String convert(CmtBuilder builder, String iplString) throws AppException {
        if (iplString == null || iplString.length() == 0) {
            throw new AppException("Ipl2Cmt", "No Data", "IPL String Not Found");
        }
        // Numbers Read
        int[] data;
        try {
            data = Utils.parseEscapedChars(iplString, (int)'[', -1);
        } catch (NumberFormatException e) {
            throw new AppException("Ipl2Cmt", e);
        }
        // A null result from the parser is reported as a string that is too long.
        if (data == null) {
            throw new AppException("Ipl2Cmt", "IPL String Too Long", "IPL : " + iplString);
        }
        return convertBytes(builder, data, "*IPL\t" + iplString, null);
    }
    /*
     * IPL from byte array
     */
    private static String convertBytes(CmtBuilder builder, int[] raw, String fName, String dir) {
        // Generate
        int numOfBytes = iplHeader.length + raw.length + 1;
        int endAddr = numOfBytes + 0xEA68 - 1;
        int[] data = new int[numOfBytes];
        System.arraycopy(raw, 0, data, iplHeader.length, raw.length);
        System.arraycopy(iplHeader, 0, data, 0, iplHeader.length);
        
        builder.addOp(4, -1);
        builder.addOp(5, -1);
        // 32 is 0x20, the same value BasConverter produces for speed 0 with the option bit clear.
        builder.addSpeedOp(32);

        // Beginning CMT SITE
        builder.beginSegment(fName, null, -1);

        // LEADER
        builder.write(0x3A);
        builder.write(0xEA);
        builder.write(0x68);
        builder.write(0xAE);

        // DATA : 最大255バイトずつのブロック
        int counter = 0;
        while (numOfBytes > 0) {
            // For example, 300 bytes go out as a 255-byte block followed by a 45-byte block.
            int dLen = numOfBytes > 0xFF ? 0xFF : numOfBytes;
                
            builder.write(0x3A);
            builder.write(dLen);
            int checkSum = 0;
            for (int i = 0; i < dLen; i++) {
                builder.write(data[counter]);
                // The checksum adds 0xFF minus each byte and keeps the low 8 bits: bytes 0x01 and
                // 0x00 give 0xFE+0xFF = 0x1FD, written as 0xFD.
                checkSum += 0xFF-data[counter];
                counter++;
            }
            builder.write(checkSum & 0xFF);
            numOfBytes -= dLen;
        }
        // TRAILER
        builder.write(0x3A);
        builder.write(0x00);
        builder.write(0x00);
        builder.endSegment(CmtBuilder.formatWithCodeAndSuffix("MONITOR:IPL/N", 32, CmtBuilder.formatAddressRange(0xEA68, endAddr + 1)));

        builder.addOp(5, -1); // RESET
        builder.addOp(4, -1); // RESET
        builder.addOp(3, -1); // RESET
        return "[IPL]";
    }
}
