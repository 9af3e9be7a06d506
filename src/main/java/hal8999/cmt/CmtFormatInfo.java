/*
 * Detects a known format in the head bytes of a tape segment and builds the segment's label.
 * decode slides over each start offset in the buffer and tries signatures 1 to 14 in order; fixed
 * entries must match, and negative entries capture bytes into opt. Some matches then need a
 * checksum or content check before their name from formatNames is combined with mode. With no
 * accepted match, the label is the caller's file name plus the byte count.
 */
package hal8999.cmt;

public final class CmtFormatInfo {
    // Version
    public static final String getVersion() {
        return "CmtUtil : Version 6.b.2";
    }
    // AutoDetect
    private static final String[][] formatNames = {
        {
            "unknownFormat", // 0
            "Enix:PacLand", // 1
            "Hudson:MOMO", // 2
            "BASIC", // 3
            null,    // 4 - : "MONITOR", "BondSoft:YAMETE!!"
            "YAMETE!!", // 5
            "BondSoft:0x3A", // 6
            "MONITOR",  // 7
            "FujiOnkyo:0x6E", // 8
            "BondSoft:0xAA", // 9
            "TecnoSoft:0x3F", // 10
            "WestSide:0x3C", // 11
            "DataFile", // 12
            "CarryLab:JE6#Loader", // 13
            "CarryLab:JE6#Data", // 14
        },
        {
            "MONITOR", // 0
            "BondSoft:YAMETE!!", // 1
        }
    };
    // 負の値 -n はその位置のデータを opt[n-1] に取り出す
    private static final int[][] signatures = {
        { // 0 : unknownFormat - Never used
            0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F,
        },
        { // 1 : Enix:PacLand
            0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3,
            0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xAA, -5,
            -6, -7, -8, -9, -10
        },
        { // 2 : Hudson:MOMO
            0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3,
        },
        { // 3 : BASIC
            0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, -5, -6, -7, -8, -9, -10,
        },
        { // 4 : MONITOR / BondSoft:YAMETE!!
            0x24, 0x24, 0x24, -5, -6, -7, -8, -9, -10,
        },
        { // 5 : YAMETE!!
            0x3A, -1, -2, -3, 0x3A, 0x0C, 0xD4, 0x20, 0xD2, 0x20, 0xC3, 0x20, 0x20, 0x20, 0x21, 0x20, 
            0x21, 0x20, 0x69, 0x3A, 0x00, 0x00, 0x3A,
        },
        { // 6 : BondSoft:0x3A
            0x3A, -1, -2, -3, 0x3A, 0x98,
        },
        { // 7 : MONITOR
            0x3A, -1, -2, -3, 0x3A,
        },
        { // 8 : FujiOnkyo:0x6E
            0x6E, -1, -2, -3, 0x6E,
        },
        { // 9 : BondSoft:0xAA
            0xAA, -1, -2, -3, 0xAA,
        },
        { // 10 : TecnoSoft:0x3F
            0x3F, -1, -2, -3, 0x3F,
        },
        { // 11 : WestSide:0x3C
            0x3C, -1, -2, -3, 0x3C,
        },
        { // 12 : DataFile
            0x9C, 0x9C, 0x9C, 0x9C, 0x9C, 0x9C,
        },
        { // 13 : CarryLab:JE6#Loader
            0x4A, 0x45, 0x36,
        },
        { // 14 : CarryLab:JE6#Data
            0xFF, 0xFF, 0xFF, 0xFF, -5, -6, -7, -8, -9, -10
        }
    };
    // 最長シグネチャ長
    public static int[] createBuffer() {
        return new int[37];
    }
    public static String decode(int[] buf, int bufLength, int originalLen, int mode, String fileName) {
        // Captures land in opt[0..9], and opt is not cleared between attempts.
        int[] opt = new int[20];
        // The outer loop walks start offsets and the inner loop walks signatures, so the earliest
        // offset wins, and at one offset the lowest signature number wins.
        for (int i = 0; i < bufLength; i++) {
            int restLen = bufLength - i;
            for (int j = 1; j < signatures.length; j++) {
                // 判別シグネチャ長より少ないデータ量は判別しない
                if (restLen < signatures[j].length) {
                    continue;
                }
                // ptr1 is both the match flag (-1 on a mismatch) and the format index used by the
                // switch.
                int ptr1 = j;
                int ptr2 = i;
                for (int k = 0; k < signatures[j].length; k++) {
                    int s = signatures[j][k];
                    if (s < 0) {
                        opt[-s-1] = buf[ptr2];
                        ptr2++;
                    } else {
                        if (s != buf[ptr2]) {
                            ptr1 = -1;
                            break;
                        }
                        ptr2++;
                    }
                }
                if (ptr1 != -1) {
                    switch (ptr1) {
                        case 1: // Enix:PacLand
                        case 3: // BASICだがOptionDataを出力する
                            return CmtBuilder.formatWithCodeAndSuffix(formatNames[0][ptr1], mode, CmtBuilder.formatSegment(opt, 4));
                        case 4: // MONITOR
                            // AutoDetect : YAMETE!キーの成りきりチェック
                            boolean yamete = false;
                            if ((opt[5] == 0x1D && opt[8] == 0x1D) // YAMETE!
                                || (opt[4] == 0x79 && opt[6] == 0x19) // 成りきり YAMETE!
                            ) {
                                yamete = true;
                                // 右1ビット回転して符号反転
                                for (int q = 4; q < opt.length; q++) {
                                    // For example 0x02 rotates to 0x01 and negates to 0xFF, while
                                    // 0x00 stays 0x00; the loop covers opt[4] through opt[19].
                                    opt[q] = -(0xff & (opt[q] << 7 | opt[q] >>> 1)) & 0xff;
                                }
                            }
                            return CmtBuilder.formatWithCodeAndSuffix(formatNames[1][yamete?1:0], mode, CmtBuilder.formatSegment(opt, 4));
                        // Falls through into the checksum test, after relabelling index 6 as 7
                        // when the captured address is 0xEA68.
                        case 6:	// BondSoft:0x3A
                            if ((opt[0]<<8 | opt[1]) == 0xEA68) {
                                ptr1 = 7;
                            }
                        case 7:	// MONITOR
                        case 8:	// FujiOnkyo:0x6E
                        case 9: // BondSoft:0xAA
                        case 10:// TecnoSoft:0x3F
                        case 11:// WestSide:0x3C
                            // opt[2] must make the three bytes sum to zero mod 256: 0xEA plus 0x68
                            // is 0x152, so verify is 0xAE. A failed check only breaks out of the
                            // switch, so the next signature is tried.
                            int verify = (0x100 - ((opt[0]+opt[1]) & 0xff)) & 0xff;
                            if (opt[2] == verify) {
                                return CmtBuilder.formatWithCodeAndSuffix(formatNames[0][ptr1], mode, CmtBuilder.formatAddressRange((opt[0]<<8|opt[1]), -1));
                            }
                            break;

                        case 14:// CarryLab:JE6#Data
                            // Accepted only when the buffer holds exactly 10 bytes, the
                            // signature's length, and opt[4] is neither 0xFF nor 0xD3.
                            if (bufLength == 10 && opt[4] != 0xFF && opt[4] != 0xD3) {
                                return CmtBuilder.formatWithCodeAndSuffix(formatNames[0][ptr1], mode, CmtBuilder.formatSegment(opt, 4));
                            }
                            break;
                        // Signatures 2, 5, 12 and 13 need no further check and give only the name.
                        default:
                            return CmtBuilder.formatWithCode(formatNames[0][ptr1], mode);
                    }
                }
                // 不明な形式だったので次へ
            }
        }
        // シグネチャのマッチなし
        return CmtBuilder.formatWithCodeAndSuffix(fileName, mode, CmtBuilder.formatByteCount(originalLen));
    }
}
