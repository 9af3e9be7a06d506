package hal8999.j80.disk;

import emu.pc88.ConfigLoader;
import hal8999.j80.core.cpu.BasLoader;
import hal8999.util.Utils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Floppy controller of the mini disk unit (765 type, non-DMA) and its drives holding D88 images.
 * Port 0xFA is the main status: bit 7 RQM (data register ready), bit 6 DIO (1 = to the CPU), bit 5
 * EXM (execution phase), bit 4 CB (command in progress), bits 0-3 a drive seeking or waiting for
 * SENSE INTERRUPT STATUS. Port 0xFB is the data register, a read of 0xF8 the terminal count. The
 * interrupt line is up while a data byte waits in the execution phase, from the end of a READ
 * DATA, WRITE DATA, READ ID or WRITE ID until its first result byte is read, and while a seek end
 * waits for SENSE INTERRUPT STATUS. Without the latency every step is ready at once; with it a
 * seek takes driveWait port accesses per cylinder and each sector driveOffset accesses.
 */
public final class DiskController {
    private static final int COMMAND = 0, READ = 1, WRITE = 2, FORMAT = 3, RESULT = 4;
    private static final Charset SJIS = Charset.forName("SJIS");

    private final BasLoader irq;
    private final int stepWait;
    private final int sectorWait;
    private boolean latency;
    private boolean debug;

    // Drives. Drives holding the same file share its image array, so writes and formats of
    // either are saved together.
    private final File[] files;
    private final byte[][][] disks = new byte[4][][];
    private final int[] images = { -1, -1, -1, -1 };
    private final boolean[] changed = new boolean[4];
    private final int[] cylinders = new int[4];
    private final int[] seeks = { -1, -1, -1, -1 };
    private final int[] seekDelays = new int[4];
    private final int[] nextIds = new int[4];

    // Controller: command bytes, the sector in transfer and the result bytes.
    private int phase;
    private final int[] command = new int[9];
    private int count;
    private int unit, head;
    private final int[] id = new int[4];
    private byte[] image;
    private int data, end, mark, delay;
    private int[] format;
    private final int[] result = new int[7];
    private int resultCount, resultIndex;
    private boolean resultIrq;

    public DiskController(ConfigLoader config, BasLoader irq) {
        this.irq = irq;
        files = new File[config.fddFiles.length];
        stepWait = config.driveWait;
        sectorWait = config.driveOffset;
        latency = config.fddWait;
    }

    public final void reset() {
        phase = COMMAND;
        count = 0;
        delay = 0;
        resultIrq = false;
        Arrays.fill(seeks, -1);
        Arrays.fill(seekDelays, 0);
        irq.setLine(false);
    }

    /** Writes the changed images back to their files. */
    public final void pause() {
        for (int d = 0; d < files.length; d++) {
            save(d);
        }
    }

    /** Toggles the latency and returns its new state. */
    public final boolean isReady() {
        return latency = !latency;
    }

    public final void setDebug(boolean flag) {
        debug = flag;
        Utils.printToggle("Disk[TRACE]", flag);
    }

    /**
     * Ejects the drive's image (saving it when changed) and mounts image of file: -1, an image out
     * of range or one in another drive takes the first free image. Returns file, null after a plain
     * eject, or the nearest directory when nothing could be mounted.
     */
    public final File setImage(int drive, File file, int image) {
        String key = "FDD:" + (drive + 1);
        if (files[drive] != null) {
            save(drive);
            if (file == null) {
                Utils.printRemoved(key, null);
            }
        }
        files[drive] = null;
        disks[drive] = null;
        images[drive] = -1;
        changed[drive] = false;
        if (file == null) {
            return null;
        }
        File checked = Utils.checkExisting(key, file);
        if (checked.isDirectory()) {
            return checked;
        }
        byte[][] disk = null;
        for (int d = 0; d < files.length; d++) {
            if (file.equals(files[d])) {
                disk = disks[d];
            }
        }
        if (disk == null && (disk = load(key, file)) == null) {
            return Utils.nearestDirectory(file);
        }
        if (image < 0 || image >= disk.length || used(file, image)) {
            for (image = 0; image < disk.length && used(file, image); image++) {
            }
        }
        if (image == disk.length) {
            Utils.printWarning(key, "No Free Image");
            return Utils.nearestDirectory(file);
        }
        files[drive] = file;
        disks[drive] = disk;
        images[drive] = image;
        Utils.printLabeled(key, getDriveName(drive, true));
        return file;
    }

    public final int getStatus(int drive) {
        return images[drive];
    }

    public final String[] getInfo(int drive) {
        byte[][] disk = disks[drive];
        String[] names = new String[disk == null ? 0 : disk.length];
        for (int i = 0; i < names.length; i++) {
            int n = 0;
            while (n < 17 && disk[i][n] != 0) {
                n++;
            }
            names[i] = new String(disk[i], 0, n, SJIS).trim();
            if (names[i].length() == 0) {
                names[i] = "[" + (i + 1) + "]";
            }
        }
        return names;
    }

    /** [0] the file name, [1] the file and image names. */
    public final String[] getNames(int drive) {
        return new String[] { getDriveName(drive, false), getDriveName(drive, true) };
    }

    public final String getDriveName(int drive, boolean withImage) {
        if (drive >= files.length) {
            return null;
        }
        if (files[drive] == null) {
            return "";
        }
        return withImage ? files[drive].getName() + " : " + getInfo(drive)[images[drive]] : files[drive].getName();
    }

    /** Terminal count: ends the execution phase. */
    public final int readPortF8() {
        if (phase == READ || phase == WRITE) {
            finish(0, 0, mark, true);
        } else if (phase == FORMAT) {
            finish(0, 0, 0, false);
        }
        tick();
        update();
        return 0xFF;
    }

    public final int readPortFA() {
        tick();
        int status = 0;
        for (int d = 0; d < 4; d++) {
            status |= seeks[d] >= 0 ? 1 << d : 0;
        }
        switch (phase) {
        case COMMAND:
            status |= count == 0 ? 0x80 : 0x90;
            break;
        case READ:
            status |= delay == 0 ? 0xF0 : 0x30;
            break;
        case WRITE:
        case FORMAT:
            status |= delay == 0 ? 0xB0 : 0x30;
            break;
        default:
            status |= 0xD0;
        }
        update();
        return status;
    }

    public final int readPortFB() {
        tick();
        int value = 0xFF;
        if (phase == READ && delay == 0 && data < end) {
            value = image[data++] & 0xFF;
        } else if (phase == RESULT) {
            value = result[resultIndex++];
            resultIrq = false;
            if (resultIndex == resultCount) {
                phase = COMMAND;
                count = 0;
            }
        }
        update();
        return value;
    }

    /** The drive and density mode: images are read the same way in every mode. */
    public final void writePortF4(int value) {
        if (debug) {
            Utils.printLabeled("FDC", "mode " + Utils.toHex(value, 1));
        }
    }

    public final void writePortFB(int value) {
        tick();
        if (phase == COMMAND) {
            command[count++] = value;
            if (count == length(command[0])) {
                execute();
            }
        } else if (phase == WRITE && delay == 0 && data < end) {
            image[data++] = (byte) value;
            changed[unit] = true;
        } else if (phase == FORMAT && delay == 0) {
            format[count++] = value;
            id[(count - 1) & 3] = value;
            if (count == format.length) {
                formatTrack();
            }
        }
        update();
    }

    private static int length(int c) {
        switch (c & 0x1F) {
        case 0x05:
        case 0x06:
            return 9;
        case 0x0D:
            return 6;
        case 0x03:
        case 0x0F:
            return 3;
        case 0x04:
        case 0x07:
        case 0x0A:
            return 2;
        default:
            return 1;
        }
    }

    private void execute() {
        if (debug) {
            String text = "";
            for (int i = 0; i < count; i++) {
                text += Utils.toHex(command[i], 1) + " ";
            }
            Utils.printLabeled("FDC", text);
        }
        unit = command[1] & 3;
        head = command[1] >> 2 & 1;
        phase = COMMAND;
        count = 0;
        image = unit < files.length && files[unit] != null ? disks[unit][images[unit]] : null;
        switch (command[0] & 0x1F) {
        case 0x03: // SPECIFY: the step and head times are not used
            break;
        case 0x04: // SENSE DRIVE STATUS
            setResult(1, head << 2 | unit | (unit < files.length ? 0x08 : 0) | (cylinders[unit] == 0 ? 0x10 : 0)
                    | (image != null ? 0x20 : 0) | (image != null && isProtected() ? 0x40 : 0), 0);
            break;
        case 0x07: // RECALIBRATE
        case 0x0F: // SEEK
            int target = (command[0] & 0x1F) == 0x07 ? 0 : command[2];
            seekDelays[unit] = latency ? stepWait * Math.abs(target - cylinders[unit]) : 0;
            seeks[unit] = (image != null ? 0x20 : 0x68) | head << 2 | unit;
            cylinders[unit] = target;
            break;
        case 0x08: // SENSE INTERRUPT STATUS
            for (int d = 0; d < 4; d++) {
                if (seeks[d] >= 0 && seekDelays[d] == 0) {
                    setResult(2, seeks[d], cylinders[d]);
                    seeks[d] = -1;
                    return;
                }
            }
            setResult(1, 0x80, 0);
            break;
        case 0x05: // WRITE DATA
        case 0x06: // READ DATA
            System.arraycopy(command, 2, id, 0, 4);
            if (image == null) {
                finish(0x48, 0, 0, false);
            } else if ((command[0] & 0x1F) == 0x05 && isProtected()) {
                finish(0x40, 0x02, 0, false);
            } else {
                phase = (command[0] & 0x1F) == 0x06 ? READ : WRITE;
                locate();
            }
            break;
        case 0x0A: // READ ID
            int p = image == null ? 0 : track(image, cylinders[unit] * 2 + head), n = p == 0 ? 0 : get16(image, p + 4);
            if (image == null) {
                finish(0x48, 0, 0, false);
            } else if (n == 0) {
                finish(0x40, 0x01, 0, false);
            } else {
                for (int i = nextIds[unit]++ % n; i > 0; i--) {
                    p += 16 + get16(image, p + 14);
                }
                for (int i = 0; i < 4; i++) {
                    id[i] = image[p + i] & 0xFF;
                }
                finish(0, 0, 0, false);
            }
            break;
        case 0x0D: // WRITE ID
            if (image == null) {
                finish(0x48, 0, 0, false);
            } else if (isProtected()) {
                finish(0x40, 0x02, 0, false);
            } else {
                phase = FORMAT;
                format = new int[command[3] * 4];
                delay = latency ? sectorWait : 0;
                if (format.length == 0) {
                    formatTrack();
                }
            }
            break;
        default:
            setResult(1, 0x80, 0);
        }
    }

    private boolean isProtected() {
        return image[0x1A] != 0 || !files[unit].canWrite();
    }

    /** Finds sector id on the track under the head, or ends with missing address mark or no data. */
    private void locate() {
        int p = track(image, cylinders[unit] * 2 + head), n = p == 0 ? 0 : get16(image, p + 4);
        if (n == 0) {
            finish(0x40, 0x01, 0, false);
            return;
        }
        for (int i = 0; i < n && p + 16 <= image.length; i++, p += 16 + get16(image, p + 14)) {
            if ((image[p] & 0xFF) == id[0] && (image[p + 1] & 0xFF) == id[1] && (image[p + 2] & 0xFF) == id[2]
                    && (image[p + 3] & 0xFF) == id[3]) {
                data = p + 16;
                end = Math.min(data + get16(image, p + 14), image.length);
                mark = image[p + 7] != 0 ? 0x40 : 0;
                delay = latency ? sectorWait : 0;
                return;
            }
        }
        finish(0x40, 0x04, 0, false);
    }

    /** Counts a port access: latency, and the step to the next sector after a whole sector. */
    private void tick() {
        for (int d = 0; d < 4; d++) {
            if (seekDelays[d] > 0) {
                seekDelays[d]--;
            }
        }
        if (delay > 0) {
            delay--;
        } else if ((phase == READ || phase == WRITE) && data == end) {
            if (id[2] == command[6]) {
                finish(0x40, 0x80, mark, true);
            } else {
                id[2]++;
                locate();
            }
        }
    }

    private void update() {
        boolean line = resultIrq || phase == FORMAT && delay == 0 || (phase == READ || phase == WRITE) && delay == 0 && data < end;
        for (int d = 0; d < 4; d++) {
            line |= seeks[d] >= 0 && seekDelays[d] == 0;
        }
        irq.setLine(line);
    }

    /** Result of a transfer: status, and the sector id (the next one when next is set). */
    private void finish(int st0, int st1, int st2, boolean next) {
        if (next && id[2] == command[6]) {
            id[0]++;
            id[2] = 1;
        } else if (next) {
            id[2]++;
        }
        setResult(7, st0 | head << 2 | unit, st1, st2, id[0] & 0xFF, id[1], id[2] & 0xFF, id[3]);
        resultIrq = true;
    }

    private void setResult(int n, int... values) {
        System.arraycopy(values, 0, result, 0, n);
        resultCount = n;
        resultIndex = 0;
        phase = RESULT;
        if (debug) {
            String text = "";
            for (int i = 0; i < n; i++) {
                text += Utils.toHex(result[i], 1) + " ";
            }
            Utils.printLabeled("FDC", "-> " + text);
        }
    }

    /** Builds the track from the ids written and rebuilds the image around it. */
    private void formatTrack() {
        int size = 128 << (command[2] & 7), sectors = command[3];
        byte[] fresh = new byte[sectors * (16 + size)];
        for (int s = 0, p = 0; s < sectors; s++, p += 16 + size) {
            for (int i = 0; i < 4; i++) {
                fresh[p + i] = (byte) format[s * 4 + i];
            }
            put(fresh, p + 4, sectors, 2);
            fresh[p + 6] = (byte) ((command[0] & 0x40) != 0 ? 0x00 : 0x40);
            put(fresh, p + 14, size, 2);
            Arrays.fill(fresh, p + 16, p + 16 + size, (byte) command[5]);
        }
        int t = cylinders[unit] * 2 + head;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(image, 0, 0x2B0);
        int[] offsets = new int[164];
        for (int i = 0; i < 164; i++) {
            int p = track(image, i), length = 0;
            for (int s = 0, n = p == 0 ? 0 : get16(image, p + 4); s < n && p + length + 16 <= image.length; s++) {
                length += 16 + get16(image, p + length + 14);
            }
            length = Math.min(length, image.length - p);
            if (i == t ? sectors > 0 : length > 0) {
                offsets[i] = out.size();
                out.write(i == t ? fresh : image, i == t ? 0 : p, i == t ? fresh.length : length);
            }
        }
        byte[] rebuilt = out.toByteArray();
        put(rebuilt, 0x1C, rebuilt.length, 4);
        for (int i = 0; i < 164; i++) {
            put(rebuilt, 0x20 + i * 4, offsets[i], 4);
        }
        disks[unit][images[unit]] = image = rebuilt;
        changed[unit] = true;
        finish(0, 0, 0, false);
    }

    /** Offset of the track in the image, 0 for none (also past a header shorter than 0x2B0). */
    private static int track(byte[] img, int t) {
        int first = get32(img, 0x20) == 0 ? 0x2B0 : get32(img, 0x20), p;
        if (t >= 164 || 0x24 + t * 4 > first || (p = get32(img, 0x20 + t * 4)) + 16 > img.length || p < 0) {
            return 0;
        }
        return p;
    }

    private static int get16(byte[] b, int p) {
        return b[p] & 0xFF | (b[p + 1] & 0xFF) << 8;
    }

    private static int get32(byte[] b, int p) {
        return get16(b, p) | get16(b, p + 2) << 16;
    }

    private static void put(byte[] b, int p, int value, int n) {
        for (int i = 0; i < n; i++) {
            b[p + i] = (byte) (value >> i * 8);
        }
    }

    private boolean used(File file, int image) {
        for (int d = 0; d < files.length; d++) {
            if (file.equals(files[d]) && images[d] == image) {
                return true;
            }
        }
        return false;
    }

    /** Splits the file into its images; null (after a warning) when it holds none. */
    private static byte[][] load(String key, File file) {
        ArrayList<byte[]> list = new ArrayList<>();
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] all = in.readAllBytes();
            for (int p = 0, size; p + 0x2B0 <= all.length; p += size) {
                if ((size = get32(all, p + 0x1C)) < 0x2B0 || size > all.length - p) {
                    Utils.printWarning(key, "Broken Image No." + (list.size() + 1));
                    break;
                }
                list.add(Arrays.copyOfRange(all, p, p + size));
            }
        } catch (IOException e) {
            Utils.printWarningException(key, e);
            return null;
        }
        if (list.isEmpty()) {
            Utils.printFileLog(key, "No Disk Image", file);
            return null;
        }
        return list.toArray(new byte[0][]);
    }

    private void save(int drive) {
        if (!changed[drive]) {
            return;
        }
        String key = "FDD:" + (drive + 1);
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(files[drive]))) {
            for (byte[] img : disks[drive]) {
                out.write(img);
            }
        } catch (IOException e) {
            Utils.printWarningException(key, e);
            return;
        }
        for (int d = 0; d < files.length; d++) {
            if (disks[d] == disks[drive]) {
                changed[d] = false;
            }
        }
        Utils.printUpdated(key);
    }
}
