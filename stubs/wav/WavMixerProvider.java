// Stand-in for the host's sound device (see the class comment); not part of the program.
package wav;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for the host's sound device, for machines without one: a javax.sound.sampled mixer
 * provider (registered in META-INF/services, so it is found only while this folder's build output
 * is on the class path) whose SourceDataLine writes the PCM stream to the WAV file named by the
 * system property j80.wav, and paces the writes at the stream's real-time rate as a sound card's
 * line does. Without the property it offers no mixer. Where a sound card exists, the property
 * javax.sound.sampled.SourceDataLine=wav.WavMixerProvider makes this the default line.
 */
public final class WavMixerProvider extends MixerProvider {
	static final String PROPERTY = "j80.wav";

	private static final Mixer.Info INFO = new Mixer.Info("WAV file", "j80 stand-in",
			"Writes the sound to the file named by -D" + PROPERTY, "1.0") {
	};

	@Override
	public Mixer.Info[] getMixerInfo() {
		return System.getProperty(PROPERTY) == null ? new Mixer.Info[0] : new Mixer.Info[] { INFO };
	}

	@Override
	public Mixer getMixer(Mixer.Info info) {
		if (info != INFO || System.getProperty(PROPERTY) == null) {
			throw new IllegalArgumentException("no such mixer: " + info);
		}
		return new WavMixer();
	}

	/** Signed or unsigned 8- and 16-bit PCM, mono or stereo, any rate. */
	static boolean supports(AudioFormat f) {
		return (f.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED)
				|| f.getEncoding().equals(AudioFormat.Encoding.PCM_UNSIGNED))
				&& (f.getSampleSizeInBits() == 8 || f.getSampleSizeInBits() == 16)
				&& (f.getChannels() == 1 || f.getChannels() == 2);
	}

	/** Members common to the mixer and its line; neither has controls. */
	abstract static class BaseLine implements Line {
		private final Line.Info info;
		protected boolean open;

		BaseLine(Line.Info info) {
			this.info = info;
		}

		public Line.Info getLineInfo() {
			return info;
		}

		public boolean isOpen() {
			return open;
		}

		public Control[] getControls() {
			return new Control[0];
		}

		public boolean isControlSupported(Control.Type control) {
			return false;
		}

		public Control getControl(Control.Type control) {
			throw new IllegalArgumentException("no control " + control);
		}

		public void addLineListener(LineListener listener) {
		}

		public void removeLineListener(LineListener listener) {
		}
	}

	static final class WavMixer extends BaseLine implements Mixer {
		private static final DataLine.Info LINE = new DataLine.Info(SourceDataLine.class, new AudioFormat[] {
				new AudioFormat(AudioSystem.NOT_SPECIFIED, 16, 1, true, true),
				new AudioFormat(AudioSystem.NOT_SPECIFIED, 16, 2, true, true),
				new AudioFormat(AudioSystem.NOT_SPECIFIED, 16, 1, true, false),
				new AudioFormat(AudioSystem.NOT_SPECIFIED, 16, 2, true, false) },
				AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

		WavMixer() {
			super(new Line.Info(Mixer.class));
		}

		public Mixer.Info getMixerInfo() {
			return INFO;
		}

		public Line.Info[] getSourceLineInfo() {
			return new Line.Info[] { LINE };
		}

		public Line.Info[] getTargetLineInfo() {
			return new Line.Info[0];
		}

		public Line.Info[] getSourceLineInfo(Line.Info info) {
			return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
		}

		public Line.Info[] getTargetLineInfo(Line.Info info) {
			return new Line.Info[0];
		}

		public boolean isLineSupported(Line.Info info) {
			if (!info.getLineClass().isAssignableFrom(WavLine.class)) {
				return false;
			}
			if (info instanceof DataLine.Info) {
				for (AudioFormat f : ((DataLine.Info) info).getFormats()) {
					if (!supports(f)) {
						return false;
					}
				}
			}
			return true;
		}

		public Line getLine(Line.Info info) throws LineUnavailableException {
			if (!isLineSupported(info)) {
				throw new IllegalArgumentException("not supported: " + info);
			}
			AudioFormat[] formats = info instanceof DataLine.Info ? ((DataLine.Info) info).getFormats() : new AudioFormat[0];
			return new WavLine(formats.length > 0 ? formats[0] : new AudioFormat(48000, 16, 1, true, true));
		}

		public int getMaxLines(Line.Info info) {
			return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
		}

		public Line[] getSourceLines() {
			return new Line[0];
		}

		public Line[] getTargetLines() {
			return new Line[0];
		}

		public void synchronize(Line[] lines, boolean maintainSync) {
			throw new IllegalArgumentException("no synchronization");
		}

		public void unsynchronize(Line[] lines) {
			throw new IllegalArgumentException("no synchronization");
		}

		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
			return false;
		}

		public void open() {
			open = true;
		}

		public void close() {
			open = false;
		}
	}

	/**
	 * The line: each write goes to the file at once (16-bit samples turned little-endian, 8-bit
	 * ones unsigned, as WAV keeps them) and the header's sizes are brought up to date, so the file
	 * is complete whenever the program stops. Written bytes count as played at the stream's byte
	 * rate from start(); a write waits while more than the buffer size is unplayed.
	 */
	static final class WavLine extends BaseLine implements SourceDataLine {
		private AudioFormat format;
		private int bufferSize;
		private RandomAccessFile file;
		private long written;
		private long played;
		private long startNanos;
		private boolean running;

		WavLine(AudioFormat format) {
			super(new DataLine.Info(SourceDataLine.class, format));
			this.format = format;
		}

		public void open() throws LineUnavailableException {
			open(format);
		}

		public void open(AudioFormat format) throws LineUnavailableException {
			open(format, (int) format.getFrameRate() * format.getFrameSize() / 2);
		}

		public synchronized void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
			if (open) {
				return;
			}
			if (!supports(format) || format.getFrameRate() <= 0) {
				throw new IllegalArgumentException("not supported: " + format);
			}
			this.format = format;
			this.bufferSize = bufferSize > 0 ? bufferSize : (int) format.getFrameRate() * format.getFrameSize() / 2;
			String name = System.getProperty(PROPERTY);
			if (name == null) {
				throw new LineUnavailableException("-D" + PROPERTY + " names no file");
			}
			try {
				file = new RandomAccessFile(name, "rw");
				file.setLength(0);
				byte[] header = new byte[44];
				put(header, 0, 0x46464952, 4);	// "RIFF"
				put(header, 8, 0x45564157, 4);	// "WAVE"
				put(header, 12, 0x20746D66, 4);	// "fmt "
				put(header, 16, 16, 4);
				put(header, 20, 1, 2);		// PCM
				put(header, 22, format.getChannels(), 2);
				put(header, 24, (int) format.getFrameRate(), 4);
				put(header, 28, (int) format.getFrameRate() * format.getFrameSize(), 4);
				put(header, 32, format.getFrameSize(), 2);
				put(header, 34, format.getSampleSizeInBits(), 2);
				put(header, 36, 0x61746164, 4);	// "data"
				file.write(header);
				updateHeader();
			} catch (IOException e) {
				throw (LineUnavailableException) new LineUnavailableException(e.toString()).initCause(e);
			}
			written = played = 0;
			open = true;
		}

		public synchronized void close() {
			if (!open) {
				return;
			}
			open = running = false;
			try {
				file.close();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		public int write(byte[] b, int off, int len) {
			len -= len % format.getFrameSize();
			byte[] out = new byte[len];
			boolean sixteen = format.getSampleSizeInBits() == 16;
			boolean signed8 = format.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED);
			for (int i = 0; i < len; i++) {
				if (sixteen) {
					out[i] = b[off + (format.isBigEndian() ? i ^ 1 : i)];
				} else {
					out[i] = (byte) (signed8 ? b[off + i] + 0x80 : b[off + i]);
				}
			}
			synchronized (this) {
				if (!open) {
					return 0;
				}
				try {
					file.write(out);
					written += len;
					updateHeader();
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
			try {
				while (queued() > bufferSize) {
					Thread.sleep(1);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return len;
		}

		private void updateHeader() throws IOException {
			long end = file.getFilePointer();
			byte[] size = new byte[4];
			put(size, 0, (int) (36 + written), 4);
			file.seek(4);
			file.write(size);
			put(size, 0, (int) written, 4);
			file.seek(40);
			file.write(size);
			file.seek(end);
		}

		private static void put(byte[] b, int p, int value, int n) {
			for (int i = 0; i < n; i++) {
				b[p + i] = (byte) (value >> (8 * i));
			}
		}

		/** Unplayed bytes; a starved line plays silence, so it never counts ahead of the writes. */
		private synchronized long queued() {
			if (running) {
				long now = System.nanoTime();
				played += (long) ((now - startNanos) / 1e9 * format.getFrameRate()) * format.getFrameSize();
				startNanos = now - (long) ((now - startNanos) % (1e9 / format.getFrameRate()));
				if (played > written) {
					played = written;
				}
			}
			return running ? written - played : 0;
		}

		public void drain() {
			try {
				while (running && queued() > 0) {
					Thread.sleep(1);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		public synchronized void flush() {
			played = written;
		}

		public synchronized void start() {
			if (!running) {
				running = true;
				startNanos = System.nanoTime();
			}
		}

		public synchronized void stop() {
			queued();
			running = false;
		}

		public synchronized boolean isRunning() {
			return running;
		}

		public boolean isActive() {
			return isRunning();
		}

		public AudioFormat getFormat() {
			return format;
		}

		public int getBufferSize() {
			return bufferSize;
		}

		public int available() {
			return (int) Math.max(0, bufferSize - queued());
		}

		public int getFramePosition() {
			return (int) getLongFramePosition();
		}

		public synchronized long getLongFramePosition() {
			queued();
			return played / format.getFrameSize();
		}

		public long getMicrosecondPosition() {
			return (long) (getLongFramePosition() * 1e6 / format.getFrameRate());
		}

		public float getLevel() {
			return AudioSystem.NOT_SPECIFIED;
		}
	}
}
