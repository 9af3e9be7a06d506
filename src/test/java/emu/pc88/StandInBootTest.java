package emu.pc88;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Through the stand-ins of stubs/ (built by mvn into target/stubs): each model's config starts in
 * the program's window, its CPU runs the stand-in ROM and the frame (read back from the program's
 * screenshot, cell by cell against the stand-in font) shows the banner. Needs a display (run under
 * xvfb-run).
 */
class StandInBootTest extends WindowTest {
	private static final String[] BANNER = { "STAND-IN SYSTEM ROM (NOT THE MACHINE'S ROM)", "DATE ",
			"F1 READ TAPE BLOCK  F2 WRITE LINE TO TAPE  F3 READ DISK 1 TRACK 0 SECTOR 1" };
	/** Row 0 once the ROM runs: the banner and the counts of VRTC and clock interrupts taken. */
	private static final Pattern TOP = Pattern.compile(Pattern.quote(BANNER[0]) + " +VRTC (\\w{4}) CLOCK (\\w{4})");


	/** Starts the window as the start class does, on stubs/model.cfg plus the lines given. */
	private void open(String model, String... lines) throws Exception {
		String cfg = Files.readString(Path.of("stubs", model + ".cfg")) + "-PNG\t" + dir + "\n-TMP\t" + dir + "\n"
				+ String.join("\n", lines).replace('|', '\t') + "\n";
		File file = new File(dir, "test.cfg");
		Files.writeString(file.toPath(), cfg);
		open(new ConfigLoader(file, "/res/relay.pcm"), true);
	}

	/** The 25 text rows of a screenshot; each 8x16 cell is the font glyph whose dots it shows. */
	private String[] screen() throws Exception {
		Thread.sleep(300);
		SwingUtilities.invokeAndWait(
				() -> window.actionPerformed(new ActionEvent(window, ActionEvent.ACTION_PERFORMED, "ScreenShot")));
		File[] shots = dir.listFiles((d, n) -> n.endsWith(".png"));
		Arrays.sort(shots);
		String[] rows = new String[25];
		Arrays.fill(rows, "");
		if (shots.length == 0) {
			return rows; // no frame drawn yet
		}
		BufferedImage img = ImageIO.read(shots[shots.length - 1]);
		byte[] font = Files.readAllBytes(Path.of("target", "stubs", "font.rom"));
		int back = img.getRGB(639, 399);
		for (int row = 0; row < 25; row++) {
			StringBuilder text = new StringBuilder();
			for (int col = 0; col < 80; col++) {
				char found = '?';
				for (int code = 0x20; code < 0x7F && found == '?'; code++) {
					boolean plain = true, inverse = true;
					for (int y = 0; y < 8; y++) {
						for (int x = 0; x < 8; x++) {
							boolean dot = img.getRGB(col * 8 + x, row * 16 + y * 2) != back;
							boolean glyph = (font[code * 8 + y] << x & 0x80) != 0;
							plain &= dot == glyph;
							inverse &= dot != glyph;
						}
					}
					found = plain || inverse ? (char) code : '?';
				}
				text.append(found);
			}
			rows[row] = text.toString().stripTrailing();
		}
		return rows;
	}

	/** Screens until row 0 shows the banner and the interrupt counts (the ROM runs from the window's opening). */
	private String[] boot() throws Exception {
		String[] rows = null;
		for (int i = 0; i < 40 && (i == 0 || !TOP.matcher(rows[0]).matches()); i++) {
			rows = screen();
		}
		return rows;
	}

	private void key(int code) throws Exception {
		SwingUtilities.invokeAndWait(() -> window.keyPressed(
				new KeyEvent(window, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED)));
		Thread.sleep(150);
		SwingUtilities.invokeAndWait(() -> window.keyReleased(
				new KeyEvent(window, KeyEvent.KEY_RELEASED, 0, 0, code, KeyEvent.CHAR_UNDEFINED)));
		Thread.sleep(150);
	}

	@ParameterizedTest
	@ValueSource(strings = { "pc8001", "pc8001-enhance1", "pc8001mk2", "pc8001mk2sr", "pc8801", "pc8801mk2",
			"pc8801mk2sr", "pc88-8mhz", "pc88-8mhz-opna" })
	void everyModelBootsTheStandInAndShowsTheBannerWithTheClock(String model) throws Exception {
		open(model);
		String[] rows = boot();
		Matcher was = TOP.matcher(rows[0]);
		assertTrue(was.matches(), rows[0]);
		LocalDate today = LocalDate.now();
		String date = String.format("%02d-%02d  TIME ", today.getMonthValue(), today.getDayOfMonth());
		// the 8 MHz models' clock also keeps the year
		String year = model.startsWith("pc88-") ? today.getYear() + "-" : "";
		assertTrue(rows[1].matches(BANNER[1] + year + date + "\\d\\d:\\d\\d:\\d\\d"), rows[1]);
		assertEquals(BANNER[2], rows[2]);
		// interrupts: the clock's count moves on every model, the VRTC count on all but the two
		// PC-8001s, whose Crtc raises none
		String top = screen()[0];
		Matcher now = TOP.matcher(top);
		assertTrue(now.matches() && !now.group(2).equals(was.group(2))
				&& now.group(1).equals(was.group(1)) == model.matches("pc8001(-enhance1)?"), rows[0] + " / " + top);
	}

	/** The PC-8001 models power on with FF in RAM, so the ROM's own variables must be cleared. */
	@ParameterizedTest
	@ValueSource(strings = { "pc8801", "pc8001" })
	void typedKeysEchoOnTheScreenAndGoToThePrinterAndTheRecorder(String model) throws Exception {
		File paper = new File(dir, "paper.txt"), tape = new File(dir, "rec.cmt");
		Files.writeString(paper.toPath(), "");
		Files.writeString(tape.toPath(), "");
		open(model, "-PRN|" + paper, "-CMT:2|" + tape);
		boot();
		key(KeyEvent.VK_A);
		key(KeyEvent.VK_F2);
		key(KeyEvent.VK_B);
		key(KeyEvent.VK_ENTER);
		String[] rows = screen();
		assertEquals("a", rows[3]);
		assertEquals("TAPE WRITE: 02H BYTES", rows[4]);
		assertEquals("b", rows[5]);
		assertEquals("ab\r\n", Files.readString(paper.toPath()));
		assertEquals("a\r", Files.readString(tape.toPath()));
	}

	/** A BASIC= hotkey is skipped on the models without BASIC versions and bound on those with them. */
	@ParameterizedTest
	@ValueSource(strings = { "pc8001", "pc8801mk2sr" })
	void aBasicHotkeyIsSkippedWithoutBasicVersionsAndBoundWithThem(String model) throws Exception {
		File cmd = new File(dir, "my.cmd");
		Files.writeString(cmd.toPath(), "BASIC=1\t49\t2\n");
		open(model, "-CMD|" + cmd);
		JComponent screen = hal8999.util.TempFiles.get(window, "screen");
		Object bound = screen.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.get(KeyStroke.getKeyStroke(49, 2));
		assertEquals(model.equals("pc8801mk2sr"), bound != null);
	}

	@Test
	void aDiskNamedForAMachineWithoutADiskUnitLeavesTheStartAlone() throws Exception {
		File image = new File(dir, "test.d88");
		Files.write(image.toPath(), new byte[0x2B0]);
		open(ConfigLoaderTest.load(dir, "R_80|target/stubs/system.rom", "-FDD:1|" + image), false);
		assertEquals(0, core.getState() & 4);
	}

	@Test
	void theDiskUnitReadsTheSectorForTheMainCpu() throws Exception {
		// a D88 image holding only track 0 with sector 1 (C 0, H 0, R 1, N 1: 256 bytes)
		ByteBuffer d88 = ByteBuffer.allocate(0x2B0 + 16 + 256).order(ByteOrder.LITTLE_ENDIAN);
		d88.putInt(0x1C, d88.capacity()).putInt(0x20, 0x2B0);
		d88.position(0x2B0);
		d88.put(new byte[] { 0, 0, 1, 1, 1, 0 }).putShort(0x2B0 + 14, (short) 256).position(0x2B0 + 16);
		for (int i = 0; i < 256; i++) {
			d88.put((byte) (i * 7 + 0x41));
		}
		File image = new File(dir, "test.d88");
		Files.write(image.toPath(), d88.array());
		open("pc8801mk2sr", "-FDD:1|" + image);
		boot();
		key(KeyEvent.VK_F3);
		Thread.sleep(1000);
		String[] rows = screen();
		assertEquals("DISK 1 TRACK 0 SECTOR 1", rows[3]);
		assertEquals("0000: 41 48 4F 56 5D 64 6B 72 79 80 87 8E 95 9C A3 AA  AHOV]dkry.......", rows[4]);
		assertEquals("00F0: D1 D8 DF E6 ED F4 FB 02 09 10 17 1E 25 2C 33 3A  ............%,3:", rows[19]);
	}

	@Test
	void theBeepReachesTheWavStandInAt2400Hz() throws Exception {
		File wav = new File(dir, "out.wav");
		System.setProperty("j80.wav", wav.getPath());
		System.setProperty("javax.sound.sampled.SourceDataLine", "wav.WavMixerProvider");
		try {
			open("pc8001");
			boot();
			Thread.sleep(1000);
		} finally {
			System.clearProperty("j80.wav");
			System.clearProperty("javax.sound.sampled.SourceDataLine");
		}
		ByteBuffer pcm = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(48000, pcm.getInt(24));
		// periods of the square wave, counted from one rise past half its height to the next
		int last = -1, periods = 0, length = 0;
		boolean high = false;
		for (int i = 0; 44 + 2 * i + 1 < pcm.limit(); i++) {
			boolean now = pcm.getShort(44 + 2 * i) > 1000;
			if (now && !high) {
				if (last >= 0 && i - last < 100) {
					periods++;
					length += i - last;
				}
				last = i;
			}
			high = now;
		}
		assertTrue(periods > 400, "beep periods: " + periods);
		assertEquals(2400.0, 48000.0 * periods / length, 24.0);
	}
}
