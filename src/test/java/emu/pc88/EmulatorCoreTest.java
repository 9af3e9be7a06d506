/*
 * Each test writes an ENHANCE line, a MODE line and one ROM line per slot name into a config,
 * builds an EmulatorCore from it, and checks the model name and settings it chooses. The crtc and
 * portHandler fields are read by name through TempFiles.get, and only the simple class name of
 * each value is compared.
 */
package emu.pc88;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The ROM slots and ENHANCE select the model, its renderer and its port map. */
class EmulatorCoreTest {
	@TempDir
	File dir;

	private ConfigLoader config(String slots, int enhance, int mode) throws Exception {
		StringBuilder lines = new StringBuilder("ENHANCE|" + enhance + "\nMODE|" + mode + "\n");
		// An empty slots string splits into a single empty string, which the isEmpty check skips,
		// so that row has no ROM lines.
		for (String slot : slots.split(" ")) {
			if (!slot.isEmpty()) {
				lines.append(slot).append('|').append(new File(dir, slot + ".rom")).append('\n');
			}
		}
		// All the lines travel as one argument; load still turns each '|' into a tab.
		return ConfigLoaderTest.load(dir, lines.toString());
	}

	private static String field(EmulatorCore core, String name) throws Exception {
		return hal8999.util.TempFiles.get(core, name).getClass().getSimpleName();
	}

	@ParameterizedTest
	@CsvSource({
		"'', 0, PC-8001, Crtc, PortMapA",
		"'', 1, PC-8001, Crtc2, PortMapperPrimary",
		"R4II, 0, PC-8001mkII, TileRenderer, PortMapperExtended",
		"R_SR, 0, PC-8001mkIISR, TileLayerRenderer, IoRegisterMapA",
		"R_88, 0, PC-8801, VideoRenderer, PortMapB",
		"R_88, 1, PC-8801mkII, VideoRenderer, PortMapB",
		"R4E1 R_88, 0, PC-8801mkIISR, ColorLayer, IoRegisterMapB",
		"R4E1, 1, PC-8801mkIIFR, ColorLayer, IoRegisterMapB",
		"R4E1, 2, PC-88(8MHz), ColorLayer, PortMapPrimary",
		"R4E1 R4II, 3, PC-88(8MHz)+OPNA, ColorLayer, PortMapSecondary" })
	void slotsAndEnhanceSelectTheModel(String slots, int enhance, String name, String crtc, String ports)
			throws Exception {
		// Every row uses the same MODE value, so only the slots and ENHANCE vary.
		ConfigLoader c = config(slots, enhance, 0xFFFFF);
		EmulatorCore core = new EmulatorCore(c);
		assertEquals(name, c.modelName);
		assertEquals(crtc, field(core, "crtc"));
		assertEquals(ports, field(core, "portHandler"));
	}

	@Test
	void basicVersionOfTheEightMegahertzModelReadsBackAsSet() throws Exception {
		// N88-BASIC V1H (index 2) at start, then V1S (index 1) chosen from the menu
		ConfigLoader c = config("R4E1", 2, 0xC0001);
		EmulatorCore core = new EmulatorCore(c);
		assertEquals(2, c.versionChoice.selectedValue);
		// applyBankMode returns the mode value for version index 1; feeding it back as MODE into a
		// new core must select that version again.
		int mode = core.applyBankMode(1);
		ConfigLoader again = config("R4E1", 2, mode);
		new EmulatorCore(again);
		assertEquals(1, again.versionChoice.selectedValue);
	}
}
