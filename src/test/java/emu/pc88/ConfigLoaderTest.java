/*
 * These tests write config lines to a temporary file and check the fields that ConfigLoader fills
 * from them. The static load helper is package-visible and also builds the configs used by
 * EmulatorCoreTest and MainWindowTest.
 */
package emu.pc88;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The config file fills the fields the machine and the window read. */
class ConfigLoaderTest {
	@TempDir
	File dir;

	/**
	 * Tests write '|' for the tab that separates fields; the trailing newline ends the last line.
	 */
	static ConfigLoader load(File dir, String... lines) throws IOException {
		File cfg = new File(dir, "test.cfg");
		Files.writeString(cfg.toPath(), String.join("\n", lines).replace('|', '\t') + "\n");
		return new ConfigLoader(cfg, "/res/relay.pcm");
	}

	@Test
	void readsSlotsModeSoundOptionsAndDrives() throws IOException {
		// A canonical path keeps the file names equal to the strings stored in romNames and
		// fddFiles.
		String p = dir.getCanonicalPath() + "/";
		ConfigLoader c = load(dir, "R_88|" + p + "n88.rom|0x100", "JIS1|" + p + "kanji1.rom", "MODE|0x80001",
				"SOUND|50|44100|2", "OPTION|-power|-fdd|-clear|-pen|-bus=3|-prn=2", "-FDD:2|" + p + "b.d88|3",
				"DRIVE|3|30|100", "SYSTEM|MyPC", "BUS:3|5,,9");
		// R_88 fills slot 10 and JIS1 slot 6; the third field of R_88 gives the hexadecimal offset
		// 0x100.
		assertEquals(p + "n88.rom", c.romNames[10]);
		assertEquals(0x100, c.romOffsets[10]);
		assertEquals(p + "kanji1.rom", c.romNames[6]);
		assertEquals(0x80001, c.mode);
		assertArrayEquals(new int[] { 50, 44100, 2 }, c.soundParams);
		assertTrue(c.powerOn && c.fddEnabled && c.clearOnStart && c.penEnabled);
		assertEquals(3, c.busBoardCounter.selectedValue);
		assertEquals(2, c.prnBoardCounter.selectedValue);
		// DRIVE|3 sets the length of the drive list; the -FDD:2 line puts its image at index 1.
		assertEquals(3, c.fddFiles.length);
		assertEquals(new File(p + "b.d88"), c.fddFiles[1]);
		assertEquals(2, c.fddWaits[1]);
		assertEquals(30, c.driveWait);
		assertEquals(100, c.driveOffset);
		// With three drives, +FDD:3 is accepted and FDD:4 is refused.
		assertFalse(c.fddChoice.isInvalidAfterColon("+FDD:3"));
		assertTrue(c.fddChoice.isInvalidAfterColon("FDD:4"));
		assertEquals("MyPC", c.modelName);
		// volume levels 0..5: 9 is no level and falls back to the default 3; the empty field keeps 5
		assertArrayEquals(new int[] { 5, 3, 5, 5 }, c.portMappings[1][3]);
		assertTrue(c.capsEnabled);
	}

	@Test
	void pngAndTmpWithoutPathRestoreTheirOwnDefaults() throws IOException {
		String cwd = System.getProperty("user.dir");
		// Each of -PNG and -TMP appears first with a path and then alone, and the bare line puts
		// back the default under user.dir.
		ConfigLoader c = load(dir, "-PNG|" + dir.getPath(), "-TMP|" + dir.getPath(), "-PNG", "-TMP");
		assertEquals(new File(cwd, "./screenshot"), c.screenshotDir);
		assertEquals(new File(cwd, "./temp"), c.tempDir);
	}

	@Test
	void noDrivesGiveAnEmptyDriveList() throws IOException {
		// With zero drives even drive 1 is refused.
		ConfigLoader c = load(dir, "DRIVE|0");
		assertEquals(0, c.fddFiles.length);
		assertTrue(c.fddChoice.isInvalidAfterColon("FDD:1"));
	}

	@Test
	void aDriveCountAboveFourFallsBackToTwoDrives() throws IOException {
		assertEquals(2, load(dir, "DRIVE|5").fddFiles.length);
	}
}
