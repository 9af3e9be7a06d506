/*
 * Plays a tape image to the emulated machine one byte at a time and appends the bytes it sends to
 * a record file, printing a text animation and block headers as it goes. loadTape converts the
 * chosen file into a CmtBuilder, and readPlayByte then walks that builder's segment data, calling
 * updatePlayback to react to the status bits the builder raises. The flags field is shared state:
 * bit value 1 means a record file is set and bit value 2 means a tape is loaded and not paused.
 * nextPulse returns those flags, and it also counts pulses, which gate both recording and
 * non-streaming playback. In streaming mode advanceTimer sets bit 0 of the TapeDecoder at a rate
 * derived from baseRate and speedShift.
 */
package hal8999.j80.peripheral;

import emu.pc88.ConfigLoader;
import audio.ToneGenerator;
import hal8999.j80.cmt.basic.BasLoader;
import hal8999.cmt.BasConverter;
import hal8999.cmt.CmtBuilder;
import hal8999.cmt.CmtConverter;
import hal8999.cmt.GenericFormat;
import hal8999.cmt.TapeConverter;
import hal8999.util.AppException;
import hal8999.util.ChoiceList;
import hal8999.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class CassetteDeck {

    /**
     * The animation shows the next frame once every 256 bytes, when counter wraps to 0, and
     * frameIndex cycles through the four entries with "& 3".
     */
    private static final String[] PLAY_FRAMES = {"[*___*] ", "[* __*] ", "[*_ _*] ", "[*__ *] "};
    private static final String[] RECORD_FRAMES = {"[*___*] *REC\r", "[* __*] *REC\r", "[*_ _*] *REC\r", "[*__ *] *REC\r"};

    private String tapeFileName;
    private CmtBuilder tape;
    private boolean repeatMode;
    private boolean paused;

    private boolean playing;
    /**
     * readPlayByte returns data only while bit value 4 of this byte is set.
     */
    private int controlByte;
    private boolean streaming;

    /**
     * Used as a bit mask against tape.status in seekTitle and updatePlayback, not as a length.
     */
    private int blockSize = 188;
    private int baseRate;
    private int flags;
    /**
     * Byte counter kept in 0..255; an animation frame is printed whenever it is 0.
     */
    private int counter;
    private int frameIndex;
    private String displayName;
    private String displayInfo;

    private String recordPath;
    private RandomAccessFile recordStream;

    private TapeDecoder decoder;

    /**
     * In non-streaming mode nextPulse reports the flags on one call out of every divider calls.
     */
    private int divider;
    private int timer;
    private int jitterLimit;
    /**
     * Cycles that advanceTimer spends doing nothing after a block or segment event before it
     * starts timing bits again.
     */
    private int waitCycles;
    private int pulseCount;
    /**
     * While 0, the next setControlByte call is swallowed and only sets this to 1.
     */
    private int initState;

    /**
     * Either 0 or 1, from bit value 16 of the play control; 1 doubles the divisor used for
     * jitterLimit.
     */
    private int speedShift;
    private String hostCode;


    /**
     * Returns null for any model other than 0 and 2.
     */
    public static final ChoiceList createFormat(int model) {
        ChoiceList format = null;
        switch (model) {
        case 0 :
            format = new ChoiceList(new int[]{1, 2, 4, 6, 8}, "x", "", 1);
            break;
        case 2 :
            format = new ChoiceList(new int[]{0, 1, 2, 3, 4}, "", "", 2);
            break;
        }
        return format;
    }

    /**
     * speedShift is still 0 here, so the first jitterLimit uses the base rate alone.
     */
    public CassetteDeck(ConfigLoader config, TapeDecoder decoder) {
        hostCode = config.configName;
        repeatMode = false;
        setDivider(config.delayCounterB.selectedValue);
        playing = false;
        this.decoder = decoder;
        setBaseRate(config.baudRateCounter.selectedValue);
    }

    /**
     * A running tape gets its status line cleared and its info printed again before the record
     * file is closed; the speed then drops back to the base rate because speedShift is zeroed
     * before setBaseRate recomputes jitterLimit.
     */
    public final void reset() {
        if (playing && tape != null) {
            Utils.clearLine();
            refreshInfo();
        }
        close();
        pulseCount = 0;
        initState = 0;
        speedShift = 0;
        setBaseRate(baseRate);
        playing = false;
    }

    public final void exit() {
        close();
    }

    public final void writeRecordByte(int data) {
        // Nothing is recorded until nextPulse has counted a pulse since the last stop or close,
        // nor while no record file is set.
        if (pulseCount == 0 || recordPath == null) {
            return;
        }
        try {
            // The file is opened on the first recorded byte and positioned at its end, so every
            // recording session appends to what is already there.
            if (recordStream == null) {
                recordStream = new RandomAccessFile(recordPath, "rw");
                recordStream.seek(recordStream.length());
            }
            recordStream.write(data);
            if (counter == 0) {
                Utils.printText(RECORD_FRAMES[frameIndex]);
                frameIndex = (frameIndex + 1) & 3;
            }
            counter = (counter + 1) & 255;
        } catch (IOException e) {
            Utils.abortWithError("CMT[RECORDER]",e);
        }
    }

    /**
     * The first write after a reset, or after a write with bit 64, is dropped. For example, 0x10
     * then 0x44 then 0x04 leaves controlByte at 0x44: the 0x10 only arms the state, the 0x44
     * zeroes pulseCount and disarms it again, and the 0x04 is swallowed.
     */
    public final void setControlByte(int data) {
        if (initState == 0) {
            initState = 1;
            return;
        }
        if ((data & 64) == 64) {
            pulseCount = 0;
            initState = 0;
        }
        controlByte = data;
    }

    /**
     * Bit value 8 switches playing on or off and bit value 16 picks the speed. When playing stops
     * with a tape loaded, the tick count from the tape decides what is printed: a positive count
     * is shown as skipped bytes, zero just refreshes the block output, and a negative count is
     * shown as a percentage.
     */
    public final void setPlayControl(int data) {
        boolean playing0 = playing;
        playing = (data & 8) == 8;
        if (playing) {
            if (!playing0) {
                Utils.printText(PLAY_FRAMES[0] + "    \r");
            }
            counter = 0;
            frameIndex = 0;
        } else {
            if (playing0) {
                Utils.clearLine();
            }
            pulseCount = 0;
            if (playing0 && tape != null) {
                int ticks = tape.countTicks();
                if (ticks > 0) {
                    showInfo(displayName, "<skip:" + ticks + "byte>");
                    updatePlayback();
                } else if (ticks == 0) {
                    updatePlayback();
                } else if (ticks < 0) {
                    showProgress(-ticks);
                }
            }
            // Stopping also closes the record file and zeroes pulseCount, so a new pulse is needed
            // before anything is recorded again.
            close();
        }
        // Speed is recomputed on every call. For example, with baseRate 4, bit 16 set gives 66560
        // / (4 * 2) = 8320 cycles per bit.
        speedShift = (data & 16) >>> 4;
        setBaseRate(baseRate);
    }

    public final void setStreaming(int bit2) {
        streaming = ((bit2 & 4) == 4);
    }

    /**
     * Returns 0xFF with no tape. It returns 0 while control bit value 4 is clear, or while not
     * streaming and no pulse has been counted. Otherwise it returns the byte at the tape position
     * and moves on.
     */
    public final int readPlayByte() {
        if (tape == null) {
            return 0xFF;
        }
        if ((controlByte & 4) == 0) {
            return 0;
        }
        if (!streaming && pulseCount == 0) {
            return 0;
        }

        int data = tape.segmentData[tape.segmentIndex][tape.pos];
        // At the end of a segment the tape runs the op after the current one, which loads the next
        // segment and may set status bits for updatePlayback below.
        if (++tape.pos == tape.segmentData[tape.segmentIndex].length) {
            tape.runFrom(tape.opIndex + 1);
        }

        if (counter == 0) {
            Utils.printText(PLAY_FRAMES[frameIndex] + Utils.padLeft(tape.getProgressPercent(), 3) + "%\r");
            frameIndex = (frameIndex + 1) & 3;
        }
        counter = (counter + 1) & 255;
        updatePlayback();
        return data;
    }

    /**
     * In non-streaming mode the flags are reported only when the count before the increment is a
     * multiple of divider. With divider 3, calls with counts 0, 3 and 6 return the flags and the
     * others return 0.
     */
    public final int nextPulse() {
        if (flags == 0) {
            return 0;
        } else if (streaming) {
            pulseCount++;
            return flags;
        } else if (pulseCount++ % divider == 0) {
            return flags;
        } else {
            return 0;
        }
    }

    /**
     * This runs only while streaming, playing and not paused. Pending waitCycles are used up
     * first. After that the period adds to timer, and each time timer reaches jitterLimit bit 0 of
     * the decoder is set and the remainder is kept. For example, with a limit of 100 and a period
     * of 60, the second call sets the bit and leaves 20.
     */
    public final void advanceTimer(int period) {
        if (!streaming || !playing || (flags & 2) == 0) {
            return;
        }
        if (waitCycles > 0) {
            waitCycles -= period;
            return;
        }
        timer += period;
        if (timer < jitterLimit) {
            return;
        }
        decoder.setBit(0);
        timer -= jitterLimit;
    }

    /**
     * Unloads any current tape and clears the playing flag before anything else, so a failed load
     * leaves no tape. A null path only unloads, and a directory is returned as it is. The
     * converter is picked from the lower-cased extension, and a failure returns the nearest
     * directory instead of the file.
     */
    public final File loadTape(File path, int title) {
        boolean loaded = (tapeFileName != null);
        close();
        tape = null;
        tapeFileName = null;
        flags &= 0xFD;
        if (path == null) {
            if (loaded) {
                Utils.printRemoved("CMT[PLAYER]", null);
            }
            return null;
        }
        path = Utils.checkExisting("CMT[PLAYER]", path);
        if (path.isDirectory()) {
            return path;
        }
        try {
            CmtBuilder newTape;
            String file = path.getPath().toLowerCase();
            // These two extensions are converted into a builder created with 0. All other files
            // get a builder created with 188, a header and a closing rule line.
            if (file.endsWith(".cas") || file.endsWith(".job")) {
                CmtConverter.convertFile(newTape = new CmtBuilder(0), path, hostCode);
            } else {
                newTape = new CmtBuilder(188);
                if (file.endsWith(".cmt")) {
                    BasLoader.writeHeader(newTape, TapeConverter.getVersion(), path);
                    TapeConverter.convert(newTape, path, -1, -1);
                } else if (file.endsWith(".t88")) {
                    BasLoader.writeHeader(newTape, BasConverter.getVersion(), path);
                    BasConverter.convert(newTape, path, -1, -1);
                } else if (file.endsWith(".bas")) {
                    BasLoader.writeHeader(newTape, "Bas2Cmt : Version 6.b.2", path);
                    BasLoader.load(newTape, path, -1, "j80", -1, true);
                } else if (file.endsWith(".bin")) {
                    BasLoader.writeHeader(newTape, "Bin2Cmt : Version 6.b.2", path);
                    ToneGenerator.encodeFile(newTape, path, -1, -1, -1, null);
                } else {
                    BasLoader.writeHeader(newTape, GenericFormat.getVersion(), path);
                    GenericFormat.convert(newTape, path, -1, -1);
                }
                newTape.addText("================================================");
            }
            if (newTape.segmentCount == 0) {
                throw new AppException("CassetteTape", "No Data");
            } else if (newTape.seekBlock(title)) {
                throw new AppException("CassetteTape", "Titlt/Data Not Found", "Title No." + title);
            }
            tape = newTape;
        } catch (AppException e) {
            tape = null;
            Utils.printExceptionLog("CMT[PLAYER]", e);
            return Utils.nearestDirectory(path);
        }
        tapeFileName = path.getName();
        Utils.printRemoved("CMT[PLAYER]", tapeFileName);
        // A fresh tape starts paused if repeat mode is on or the deck was already paused.
        setPaused(repeatMode || paused);
        Utils.print(tape.buildListing(-1, tape.sizeLimit));
        updatePlayback();
        return path;
    }

    /**
     * A negative blockNo goes back, zero goes forward to the next block boundary, and a positive
     * value jumps to that title.
     */
    public final void seekTitle(int blockNo) {
        if (tape == null) {
            return;
        }
        if (blockNo < 0) {
            int back = tape.blockIndex;
            blockNo = tape.blockIndex;
            // Going back restarts the current block. It moves to the previous block only when
            // playback sits at the very start of that block's first segment, and it wraps from
            // block 0 to the last block.
            if (tape.segmentsPlayed == 1 && tape.pos == 0) {
                blockNo--;
                if (blockNo < 0) {
                    blockNo = tape.blockCount - 1;
                }
            }
            int opNo;
            // Finds the first op of kind 1 whose argument is the target block; if none matches,
            // opNo ends at opCount.
            for (opNo = 0; opNo < tape.opCount && (tape.ops[opNo][0] != 1 || tape.ops[opNo][1] != blockNo); opNo++) {
            }
            tape.blockIndex = blockNo;
            tape.segmentsPlayed = 0;
            tape.runFrom(opNo);
            // If the block did not change, bit 16 is set and bit 32 flipped in the status so that
            // updatePlayback still reacts.
            if (tape.blockIndex == back) {
                tape.status |= 16;
                tape.status ^= 32;
            }
        } else if (blockNo == 0) {
            int blockNo0 = blockSize;
            int back = tape.blockIndex;
            do {
                // Runs ops one by one until the tape status has a bit in common with the blockSize
                // mask.
                tape.runFrom(tape.opIndex + 1);
            } while ((tape.status & blockNo0) <= 0);
            // Setting bit 32 and then flipping it always leaves it clear, so only bit 16 is forced
            // here.
            if (tape.blockIndex == back) {
                tape.status |= 32;
                tape.status |= 16;
                tape.status ^= 32;
            }
        } else if (tape.seekBlock(blockNo)) {
            // A title past the last one, or one without data, plays on from where the search
            // stopped: past the last op that wraps to the first segment of the tape.
            tape.runFrom(tape.opIndex);
        }
        setPaused(paused);
        updatePlayback();
    }

    public final void togglePause() {
        if (tape == null) {
            return;
        }
        setPaused(!paused);
        refreshInfo();
    }

    /**
     * Flag bit value 2 is the opposite of paused; advanceTimer and showInfo both read it.
     */
    private void setPaused(boolean pause) {
        paused = pause;
        if (pause) {
            flags &= 0xFD;
        } else {
            flags |= 2;
        }
    }

    /**
     * Reads tape.status and then clears it, so each status change is handled once. Bit 32 prints a
     * new block header with its optional key, panel and extra lines. Bits in the blockSize mask
     * pause the deck when repeat mode is on and set the longer wait. Bit 2 sets half that wait.
     */
    private void updatePlayback() {
        int status = tape.status;
        tape.status = 0;
        if (status == 0) {
            return;
        }
        if ((status & 32) > 0) {
            setPaused(repeatMode || paused);
            Utils.printText("------------------------------------------------\n");
            showInfo("#" + Utils.padLeft(tape.blockIndex + 1, 3), tape.getTitle());
            String str = tape.getName();
            if (str != null) {
                Utils.printLabeled("\t*KEY", str);
            }
            str = tape.getExtra();
            if (str != null) {
                Utils.printLabeled("\t*PNL", str);
            }
            str = tape.getBlockField(tape.blockIndex, 1);
            if (str != null) {
                Utils.println(Utils.prefixLines(str, "\t"));
            }
        }
        if ((status & blockSize) > 0) {
            setPaused(repeatMode || paused);
            waitCycles = 3993600;
        } else if ((status & 2) > 0) {
            waitCycles = 1996800;
        }
        showInfo(Utils.padZeroLeft(tape.segmentsPlayed, 4), tape.getSegmentName());
        // Resetting counter makes the next played byte print an animation frame right away.
        counter = 0;
    }

    /**
     * The label and text are kept so that refreshInfo can print them again; the "> " marker shows
     * that the deck is not paused.
     */
    private void showInfo(String label, String text) {
        displayName = label;
        displayInfo = text;
        if ((flags & 2) == 2) {
            Utils.printLabeled("PLAY[> " + label, text);
        } else {
            Utils.printLabeled("PLAY[] " + label, text);
        }
    }

    /**
     * Prints the progress percentage when it is above zero, otherwise the last info line stored by
     * showInfo.
     */
    private void refreshInfo() {
        int progress = tape.getProgressPercent();
        if (progress > 0) {
            showProgress(progress);
        } else {
            showInfo(displayName, displayInfo);
        }
    }

    private void showProgress(int progress) {
        showInfo(Utils.padLeft(progress, 3) + "%", tape.getSegmentName());
    }

    /**
     * Takes the first field of each block entry in block order; returns null with no tape.
     */
    public final String[] getTitles() {
        if (tape == null) {
            return null;
        }
        String[] titles = new String[tape.blockCount];
        for (int i = 0; i < tape.blockCount; i++) {
            titles[i] = tape.blocks[i][0];
        }
        return titles;
    }

    /**
     * Works like loadTape for the record side: the old file is closed and flag bit value 1 is
     * cleared, a null path only detaches, and a directory is returned as it is. A writable file
     * sets flag bit value 1 again.
     */
    public final File setRecordFile(File path) {
        boolean loaded = (recordPath != null);
        close();
        recordPath = null;
        flags &= 0xFE;
        if (path == null) {
            if (loaded) {
                Utils.printRemoved("CMT[RECORDER]", null);
            }
            return null;
        }
        path = Utils.checkWritable("CMT[RECORDER]", path);
        if (path.isDirectory()) {
            return path;
        }
        recordPath = path.getPath();
        Utils.printRemoved("CMT[RECORDER]", recordPath);
        flags |= 1;
        updateRecordStatus();
        return path;
    }

    private void updateRecordStatus() {
        Utils.printLabeled("*REC[> " + "****", recordPath);
    }

    /**
     * pulseCount is zeroed even when no record file is open, which is why every stop, load or
     * record change needs a new pulse before recording or non-streaming playback.
     */
    private void close() {
        pulseCount = 0;
        if (recordStream == null) {
            return;
        }
        try {
            recordStream.close();
            recordStream = null;
            updateRecordStatus();
        } catch (IOException e) {
            Utils.abortWithError("CMT[RECORDER]",e);
        }
    }

    public final String getFileName(boolean record) {
        if (record) {
            return (recordPath == null ? null : new File(recordPath).getName());
        }
        return (tape == null ? null : new File(tapeFileName).getName());
    }

    /**
     * For example, block index 0, segment 3 and 42% give "No.001-03 :  42% : " plus the title,
     * followed by a tab and "<Keymap:Panel>" when the tape has both names.
     */
    public final String getDisplayText(boolean record) {
        if (record) {
            return (recordPath == null ? null : new File(recordPath).getName());
        }
        if (tape == null) {
            return null;
        }
        String s = "";
        String key = tape.getName();
        String panel = tape.getExtra();
        if (key != null) {
            s = "<Keymap";
            if (panel != null) {
                s += ":Panel";
            }
            s += ">";
        } else if (panel != null) {
            s += "<Panel>";
        }
        if (!s.equals("")) {
            s = "\t" + s;
        }
        return "No." + Utils.padZeroLeft(tape.blockIndex + 1, 3) + "-" + Utils.padZeroLeft(tape.segmentsPlayed, 2) + " : " + Utils.padLeft(tape.getProgressPercent(), 3) + "% : " + tape.getTitle() + s;
    }

    public final String getKeymapName() {
        return (tape == null ? null : tape.getName());
    }

    public final String getPanelName() {
        return (tape == null ? null : tape.getExtra());
    }

    public final boolean toggleRepeat() {
        repeatMode = !repeatMode;
        // Zeroing counter makes the next byte print an animation frame.
        counter = 0;
        return repeatMode;
    }

    public final int setDivider(int data) {
        // For example, data 2 gives divider 3, so one pulse in three is reported.
        divider = data + 1; //divider expression: N+1
        return data;
    }

    public final int setBaseRate(int data) {
        baseRate = data;
        // For example, baseRate 4 with no speed shift gives 66560 / 4 = 16640 cycles per bit.
        jitterLimit = 66560 / (baseRate * (speedShift + 1));
        return data;
    }
}
