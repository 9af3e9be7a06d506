/*
 * Turns writes to a data latch and a control port into actions on a ClockBase device, a SoundChip
 * and an optional paper file. setDataByte latches a byte, and handleControl reacts only to control
 * bits that go from 0 to 1 since its previous call. It passes the latched byte to the host, to the
 * line printer or to the paper file depending on the host status and on mode. getStatus combines a
 * bit from the host with the line printer status, which depends on whether paper is attached.
 */
package hal8999.j80.peripheral;

import clock.ClockBase;
import hal8999.j80.sound.SoundChip;
import hal8999.util.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class PrinterUnit {

    private int dataByte = 0xFF;
    /**
     * Set by every data write and cleared once a control edge has consumed the byte, so a byte is
     * used at most once.
     */
    private boolean dataPending;
    public ClockBase host;
    private int status;
    /**
     * 0 sends every data byte to linePrinter at once, 1 sends it on a strobe, and 2 appends it to
     * the paper file.
     */
    public int mode;
    public SoundChip linePrinter;
    /**
     * Holds the inverted previous control bits, which turns "controlBits & bits" into the set of
     * bits that rose from 0 to 1.
     */
    private int controlBits = 0;

    private String paperPath;
    private BufferedOutputStream paperStream;
    /**
     * 1 while no paper file is attached; passed to linePrinter.read in getStatus.
     */
    private int paperEmpty = 1;
    private int lineCount;
    private int lastByte = 0xFF;

    protected PrinterUnit() {
    }

    public PrinterUnit(ClockBase host) {
        this.host = host;
        reset();
    }

    public final void reset() {
        status = host.beginTransfer();
        close();
    }

    public final void setDataByte(int b)  {
        dataByte = b;
        dataPending = true;
        if (mode == 0) {
            linePrinter.write(dataByte);
        }
    }

    /**
     * For example, previous bits 0x00 and new bits 0x02 give controlBits 0xFF and mask 0x02, so
     * the byte goes to host.command. Holding 0x02 on the next call gives mask 0 and does nothing.
     * The branches are checked in order, so a bit-2 edge takes priority over every other use of
     * the byte.
     */
    public final void handleControl(int bits) {
        int mask = controlBits & bits;
        controlBits = (bits ^ 0xFF);
        if (dataPending) {
            if ((mask & 2) == 2) {
                status = host.command(dataByte);
                dataPending = false;
            } else if (status >= 0) {
                if ((mask & 4) == 4) {
                    status = host.writeBit((dataByte & 8) == 8);
                    dataPending = false;
                }
            } else if ((mask & 4) == 4 && host.setMode(dataByte)) {
                dataPending = false;
            } else if ((mask & 1) == 1) {
                switch (mode) {
                case 1 :
                    linePrinter.write(dataByte);
                    dataPending = false;
                    break;
                case 2 :
                    if (paperPath == null) {
                        // The warning is printed once per paper setting, because lineCount is then
                        // set to 1.
                        if (lineCount == 0) {
                            Utils.printWarning("PRINTER","No Paper");
                            lineCount = 1;
                        }
                    } else {
                        try {
                            if (paperStream == null) {
                                // The file is opened in append mode on the first byte of each
                                // line, and the line number is shown at that point.
                                paperStream = new BufferedOutputStream(new FileOutputStream(paperPath, true));
                                Utils.printInline("PRINTER", "Line " + lineCount++ + "\r");
                            }
                            paperStream.write(dataByte);
                            // A CR followed by LF closes the file, so each finished line is
                            // flushed and the next byte opens the file again.
                            if (lastByte == 0x0D && dataByte == 0x0A) {
                                close();
                            }
                            lastByte = dataByte;
                        } catch (IOException e) {
                            // A write error detaches the paper file, so later bytes only trigger
                            // the no-paper warning.
                            setPaperFile(null);
                        }
                    }
                    dataPending = false;
                }
            }
        } else if ((mask & 4) == 4) {
            status = host.advance();
        }
    }

    public void close() {
        try {
            if (paperStream != null) {
                paperStream.flush();
                paperStream.close();
                paperStream = null;
            }
        } catch (IOException e) {
            Utils.abortWithError("PRINTER", e);
        }
    }

    /**
     * The host bit goes into bit 4, and the line printer supplies the remaining bits from the
     * paper flag.
     */
    public final int getStatus() {
        return (host.readBit() << 4) | linePrinter.read(paperEmpty);
    }

    /**
     * Any open line is flushed first and the line count starts again from 0. A null path detaches
     * the paper, a directory is returned as it is, and only a writable file clears paperEmpty.
     */
    public final File setPaperFile(File path) {
        close();
        lineCount = 0;
        paperEmpty = 1;
        if (path == null) {
            if (paperPath != null) {
                Utils.printRemoved("PRINTER[Paper]", null);
                paperPath = null;
            }
            return null;
        }
        paperPath = null;
        path = Utils.checkWritable("PRINTER[Paper]", path);
        if (path.isDirectory()) {
            return path;
        }
        paperEmpty = 0;
        paperPath = path.getPath();
        Utils.printRemoved("PRINTER[Paper]", paperPath);
        return path;
    }

    public final String getPaperName() {
        return (paperPath == null ? null : new File(paperPath).getName());
    }
}
