/*
 * Reads a tab-separated emulator configuration file into public fields, all within the
 * constructor. The constructor first assigns built-in defaults such as ROM file names, option
 * lists and directories under the working directory. It copies those defaults into local snapshot
 * arrays, then reads the file line by line, dispatching on each line's first token; for most
 * keywords a line with no value restores the snapshot value. SYS, BUS:n and PRN:n values pass
 * through parseChannelValues into portMappings. After reading, the drive tables are cut to the
 * configured drive count and fddChoice is built from that count.
 */
package emu.pc88;

import app.sound.output.SoundOutput;
import hal8999.j80.drive.DriveOptions;
import hal8999.j80.peripheral.CassetteDeck;
import hal8999.j80.peripheral.Keyboard;
import hal8999.video.Crtc;
import hal8999.video.VideoRenderer;
import hal8999.util.ChoiceList;
import hal8999.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/**
 * The constructor is the only entry point and does all the parsing, so every field holds the value
 * it left once construction returns.
 */
public final class ConfigLoader {
	public File tempDir;
	public String configName = null;
	public File cmdFile;
	public boolean fullScreen = false;
	/**
	 * These five values are what a WINDOW line restores for any slot it leaves out.
	 */
	public int[] windowRect = new int[] { -100, 0, 0, 0, 0 };
	public int[] screenRect = new int[5];
	public String lookAndFeel;
	/**
	 * -1 means no colour was configured; a value above 0xFFFFFF is turned back into -1 after the
	 * whole file is read.
	 */
	public int mountMenuFg = -1;
	public int mountMenuBg = -1;

	/**
	 * May be null, so the -vkey option checks it before selecting.
	 */
	private ChoiceList vkeyCounter = MainWindow.getConfig();

	public String[] romNames;
	public long[] romOffsets;
	public boolean powerOn;
	public boolean fddEnabled;
	public int defaultUnit;
	public boolean rtcEnabled;
	public boolean mouseEnabled;
	public boolean joyEnabled;
	public boolean scanEnabled;
	public boolean bootFlag;
	public boolean hiResEnabled;
	public String customName;
	public String ramName;
	public ChoiceList ioChoice;
	public ChoiceList extChoice;
	public int mode;
	public int extRamSize;
	public int enhanceMode;
	public boolean clearOnStart;
	public boolean noWait;
	public ChoiceList ramChoice;
	public ChoiceList clockCounter;
	public ChoiceList delayCounter;
	public boolean debug;
	public File n80Dir;
	public File e88Dir;
	public ChoiceList baudCounter;
	public ChoiceList smoothCounter;
	public int[] soundParams;
	public int smoothValue;
	public int silentValue;
	public int beepValue;
	public boolean fastLoad;
	public InputStream romStream;
	public ChoiceList busBoardCounter;
	public ChoiceList prnBoardCounter;
	public int[][][] portMappings;
	public File[] drumSamples;
	public File[] crtFiles;
	public File screenshotDir;
	public boolean penEnabled;
	public int flipInterval;
	public ChoiceList mixerCounter;
	public ChoiceList skipCounter;
	public boolean pcgEnabled;
	public boolean newType;
	public boolean keyMatrixEnabled;
	public ChoiceList keyboardChoice2;
	public ChoiceList ioChoice2;
	public boolean vaOutput;
	public File[] keyFiles;
	public ChoiceList keyboardChoice;
	public ChoiceList keyboardChoice3;
	public boolean capsEnabled;
	public File[] cmtFiles;
	public boolean tapeEnabled;
	public ChoiceList delayCounterB;
	public ChoiceList baudRateCounter;
	public File printerFile;
	public File[] fddFiles;
	public int[] fddWaits;
	/**
	 * Stays private because it only sets the final length of fddFiles and fddWaits; DRIVE keeps it
	 * within 0..4.
	 */
	private int fddCount;
	public ChoiceList fddChoice;
	public int driveWait;
	public int driveOffset;
	public boolean fddWait;
	// Set by EmulatorCore for the model it builds (modelName only when no SYSTEM line set it)
	public String modelName;
	public String pcgName;
	public String dipLabel;
	public ChoiceList dipChoice;
	public ChoiceList versionChoice;
	public boolean hasPcg;
	public int level;
	public boolean lessThan3;
	public boolean atLeast3;
	public boolean atLeast5;
	public boolean atLeast6;
	public boolean isPc8001;
	public boolean isPc8801;

	/**
	 * defaultRom is a classpath resource name opened into romStream; cfgFile is the file parsed.
	 * Relative paths in the file are resolved against the working directory, not against cfgFile's
	 * folder.
	 */
	public ConfigLoader(File cfgFile, String defaultRom) {
		MainWindow.getConfig();
		romNames = new String[] { "PC-8001.ROM", null, "PC-8001.FON", "j80.jar", null, null, null, null, null, null,
				null, null, null, null, null, null, null, null, null, null, null, null };
		// romNames has 22 slots (indices 0..21), and the ROM keywords at the end of the loop map
		// one-to-one onto them; romOffsets runs parallel and starts at zero.
		romOffsets = new long[romNames.length];
		powerOn = false;
		fddEnabled = false;
		// MODE restores this value when its line has no value.
		mode = 0xFFFFF;
		clearOnStart = false;
		noWait = false;
		ramChoice = EmulatorCore.dipSwitchesFor(15);
		clockCounter = EmulatorCore.dipSwitchesFor(10);
		delayCounter = EmulatorCore.dipSwitchesFor(16);
		baudCounter = SoundOutput.getLevelChoice(0);
		smoothCounter = SoundOutput.getLevelChoice(1);
		// soundParams[1] is the rate a BEEP:n or OPNA:n key must equal; with this default only
		// keys ending in :48000 take effect.
		soundParams = new int[] { 100, 48000, 1 };
		smoothValue = 10;
		silentValue = 10;
		beepValue = 0;
		fastLoad = true;
		// The null labels still take positions, so later boards keep fixed indices;
		// portMappings[1] gets one row per label, 20 in all, so BUS:0 to BUS:19 are accepted.
		busBoardCounter = new ChoiceList(new String[] { "== Null Board ==", "PC-8801-10 (JP:88)",
				"PC-8801-10 (JP:80)", "PC-8801-11 (JP1:88)", "PC-8801-11 (JP1:80)", "PC-8801-10+11 (JP1:88)",
				"PC-8801-10+11 (JP1:80)", "PC-8801-23", null, "GSX8800 x2", null, null, "PCS-8081 x4",
				"PCS-8007 x2", null, null, "Addcom Sound Unit", "PSG Card [I/O]", "12ch Synthesizer [Oh!PC]",
				"PPI + 1bit PCM [Oh!PC]" }, 0);
		// PRN:n indexes these six entries, so PRN:0 to PRN:5 are accepted.
		prnBoardCounter = new ChoiceList(new String[] { "Printer", "Music Adapter [ASCII]", "1bit PCM (PD0)",
				"1bit PCM (PD7)", "JAST Sound", "Voice Box" }, 0);
		// [0] system ports, [1] one entry per bus board, [2] one entry per printer-port device
		portMappings = new int[][][] { new int[1][5], new int[busBoardCounter.labels.length][4],
				new int[prnBoardCounter.labels.length][4] };
		// Slots follow the OPNA drum names in order: BassDrum 0, SnareDrum 1, TopCymbal 2, Hi-Hat
		// 3, TomTom 4, Rimshot 5; null means no sample file.
		drumSamples = new File[] { null, null, null, null, null, null };
		penEnabled = false;
		// FLIP falls back to this value for a missing, zero or negative interval.
		flipInterval = 1;
		mixerCounter = Crtc.createOptionList(2);
		skipCounter = Crtc.createOptionList(0);
		pcgEnabled = false;
		newType = false;
		keyMatrixEnabled = false;
		keyboardChoice2 = Crtc.createOptionList(1);
		ioChoice2 = VideoRenderer.defaultModeList();
		vaOutput = false;
		keyboardChoice = Keyboard.createOptions(0);
		keyboardChoice3 = Keyboard.createOptions(1);
		capsEnabled = true;
		tapeEnabled = false;
		delayCounterB = CassetteDeck.createFormat(2);
		baudRateCounter = CassetteDeck.createFormat(0);
		// One wait value per drive, parallel to fddFiles; both hold four entries until they are
		// cut down at the end.
		fddWaits = new int[4];
		fddCount = 2;
		driveWait = 20;
		driveOffset = 115;
		fddWait = false;

		// The working directory is the base for every default path and for every relative path
		// read from the file.
		String appPath = System.getProperty("user.dir");
		Utils.printLabeled("j80cfg", cfgFile.getPath());
		Utils.printLabeled("j80cfg", (new StringBuffer("appPath=")).append(appPath).toString());
		File appDir = new File(appPath);
		tempDir = new File(appPath, "./temp");
		// If a plain file named temp exists, its parent, the working directory, is used instead.
		if (tempDir.isFile()) {
			tempDir = tempDir.getParentFile();
		}
		cmdFile = new File(appPath, "./j80.cmd");
		n80Dir = appDir;
		e88Dir = appDir;
		screenshotDir = new File(appPath, "./screenshot");
		if (screenshotDir.isFile()) {
			screenshotDir = screenshotDir.getParentFile();
		}
		crtFiles = new File[] { new File(appPath, "./display/default.rgb"),
				new File(appPath, "./display/default.512") };
		// Slot 0 is set by -KEY, 1 by -PNL and 2 by -INP; slots 3 and 4 are not assigned by this
		// class.
		keyFiles = new File[] { new File(appPath, "./keymap/106jp.key"), appDir, appDir, null, null };
		cmtFiles = new File[] { appDir, appDir };
		printerFile = appDir;
		fddFiles = new File[] { appDir, appDir, appDir, appDir };
		// getResourceAsStream returns null when the resource is absent, so romStream can be null.
		romStream = getClass().getResourceAsStream(defaultRom);

		// Defaults restored when a config entry has no value
		String[] defaultRomNames = new String[romNames.length];
		// The copy is taken before parsing, so a ROM line with no file restores the built-in name
		// even after an earlier line changed it.
		for (int i = 0; i < romNames.length; i++) {
			defaultRomNames[i] = romNames[i];
		}
		// Index order matters: -CMD uses 0, -CRT:1 1, -PRN 2, -KEY 3, -PNL 4, -INP 5, -N80 6, -E88
		// 7, -CMT:1 8, -CMT:2 9, every -FDD:n 10, -TMP 11, -PNG 12, and -CRT:2 13.
		File[] defaultFiles = { cmdFile, crtFiles[0], printerFile, keyFiles[0], keyFiles[1], keyFiles[2], n80Dir,
				e88Dir, cmtFiles[0], cmtFiles[1], fddFiles[0], tempDir, screenshotDir, crtFiles[1] };
		// MODE uses 0, EXTRAM 1, ENHANCE 2, DRIVE 3 to 5, FLIP 6 and BEEP 7; extRamSize and
		// enhanceMode are not assigned earlier, so their defaults are 0.
		int[] defaultValues = { mode, extRamSize, enhanceMode, fddCount, driveWait, driveOffset, flipInterval,
				beepValue };
		int[] defaultWindow = { windowRect[0], windowRect[1], windowRect[2], windowRect[3], windowRect[4] };
		int[] defaultScreen = { screenRect[0], screenRect[1], screenRect[2], screenRect[3], screenRect[4] };
		int[] defaultSound = { soundParams[0], soundParams[1], soundParams[2] };
		// Both names are still null here, so CONFIG or SYSTEM with no value resets the field to
		// null.
		String[] defaultNames = { configName, modelName };
		// debug is left out, so an OPTION line resets these nine flags but never clears debug once
		// -debug has set it.
		boolean[] defaultFlags = { powerOn, fddEnabled, clearOnStart, fddWait, pcgEnabled, newType, fullScreen,
				penEnabled, vaOutput };

		BufferedReader reader = null;
		try {
			// Every port slot in all three tables starts from the list's current selection, before
			// any SYS, BUS or PRN line overrides it.
			int initialPort = baudCounter.selectedValue;
			for (int bus = 0; bus < portMappings.length; bus++) {
				for (int port = 0; port < portMappings[bus].length; port++) {
					for (int x = 0; x < portMappings[bus][port].length; x++) {
						portMappings[bus][port][x] = initialPort;
					}
				}
			}

			// getCanonicalFile can throw IOException, which skips the whole file, not just this
			// step.
			crtFiles[0] = crtFiles[0].getCanonicalFile();
			crtFiles[1] = crtFiles[1].getCanonicalFile();
			// The detected charset name is handed to InputStreamReader, so non-ASCII paths are
			// decoded as the file was written.
			String encoding = Utils.detectEncoding(cfgFile);

			reader = new BufferedReader(new InputStreamReader(new FileInputStream(cfgFile), encoding));
			String line;
			// Each line holds tab-separated tokens; a token starting with "//" ends the line
			while ((line = reader.readLine()) != null) {
				// A line of only tabs yields no tokens, because StringTokenizer skips delimiters,
				// and is caught by the next check.
				if (line.length() == 0) {
					continue;
				}

				StringTokenizer st = new StringTokenizer(line, "\t");
				if (!st.hasMoreTokens()) {
					continue;
				}

				String token = st.nextToken();
				// Only a token that starts with // is a comment; // inside a token is kept as
				// text.
				if (token.startsWith("//")) {
					continue;
				}

				// Dash keys take an optional path and then an optional integer; number stays 1
				// when absent.
				if (token.startsWith("-")) {
					File file = null;
					int number = 1;
					String value;
					// A third token that is not a number throws NumberFormatException, which ends
					// parsing of the entire file at this line.
					if (st.hasMoreTokens() && !(value = st.nextToken()).startsWith("//")) {
						file = Utils.resolveFile(appPath, value);
						String numberText;
						if (st.hasMoreTokens() && !(numberText = st.nextToken()).startsWith("//")) {
							number = Integer.parseInt(numberText);
						}
					}

					// Each dash key with no path restores its snapshot default instead of leaving
					// the current value.
					if (token.equals("-CMD")) {
						cmdFile = file == null ? defaultFiles[0] : file;
						continue;
					}
					if (token.equals("-CRT:1")) {
						crtFiles[0] = file == null ? defaultFiles[1] : file;
						continue;
					}
					if (token.equals("-CRT:2")) {
						crtFiles[1] = file == null ? defaultFiles[13] : file;
						continue;
					}
					if (token.equals("-PRN")) {
						printerFile = file == null ? defaultFiles[2] : file;
						continue;
					}
					if (token.equals("-KEY")) {
						keyFiles[0] = file == null ? defaultFiles[3] : file;
						continue;
					}
					if (token.equals("-PNL")) {
						keyFiles[1] = file == null ? defaultFiles[4] : file;
						continue;
					}
					if (token.equals("-INP")) {
						keyFiles[2] = file == null ? defaultFiles[5] : file;
						continue;
					}
					if (token.equals("-N80")) {
						n80Dir = file == null ? defaultFiles[6] : file;
						continue;
					}
					if (token.equals("-E88")) {
						e88Dir = file == null ? defaultFiles[7] : file;
						continue;
					}
					if (token.equals("-CMT:2")) {
						cmtFiles[1] = file == null ? defaultFiles[9] : file;
						continue;
					}
					if (token.equals("-CMT:1")) {
						cmtFiles[0] = file == null ? defaultFiles[8] : file;
						continue;
					}
					// Drive numbers are 1-based; -FDD:0 or -FDD:5 is ignored. Example: -FDD:2,
					// disk.d88, 3 sets fddFiles[1] to disk.d88 and fddWaits[1] to 2, and a count
					// of 0 or less stores 0.
					if (token.startsWith("-FDD:")) {
						int drive = Utils.parseAfterColon(token);
						if (drive > 0 && drive <= fddFiles.length) {
							fddFiles[drive - 1] = file == null ? defaultFiles[10] : file;
							fddWaits[drive - 1] = number > 0 ? number - 1 : 0;
						}
						continue;
					}

					// A path naming an existing file is taken to mean that file's folder.
					if (token.equals("-PNG")) {
						if (file == null) {
							screenshotDir = defaultFiles[12];
						} else if (file.isFile()) {
							screenshotDir = file.getParentFile();
						} else {
							screenshotDir = file;
						}
					} else if (token.equals("-TMP")) {
						if (file == null) {
							tempDir = defaultFiles[11];
						} else if (file.isFile()) {
							tempDir = file.getParentFile();
						} else {
							tempDir = file;
						}
					}
					// Dash keys not matched above are skipped without error.
					continue;
				}

				String value;

				// Integer.decode also accepts 0x, # and leading-0 octal forms, so MODE 0x10 gives
				// 16; FLIP and SOUND use parseInt and take decimal only.
				if (token.equals("MODE")) {
					if (st.hasMoreTokens() && !(value = st.nextToken()).startsWith("//")) {
						mode = Integer.decode(value).intValue();
					} else {
						mode = defaultValues[0];
					}
					continue;
				}

				if (token.equals("EXTRAM")) {
					if (st.hasMoreTokens() && !(value = st.nextToken()).startsWith("//")) {
						extRamSize = Integer.decode(value).intValue();
					} else {
						extRamSize = defaultValues[1];
					}
					continue;
				}

				if (token.equals("ENHANCE")) {
					if (st.hasMoreTokens() && !(value = st.nextToken()).startsWith("//")) {
						enhanceMode = Integer.decode(value).intValue();
					} else {
						enhanceMode = defaultValues[2];
					}
					continue;
				}

				if (token.equals("DRIVE")) {
					// All three values are reset first, so values left off the end of a DRIVE line
					// revert to their defaults. A negative wait or offset, or a drive count
					// outside 0..4, also reverts.
					fddCount = defaultValues[3];
					driveWait = defaultValues[4];
					driveOffset = defaultValues[5];
					if (st.hasMoreTokens() && !(value = st.nextToken()).startsWith("//")) {
						fddCount = Integer.decode(value).intValue();
						// fddFiles still has four entries here, so the accepted range is 0..4.
						if (fddCount < 0 || fddCount > fddFiles.length) {
							fddCount = defaultValues[3];
						}
						if (st.hasMoreTokens() && !(value = st.nextToken()).startsWith("//")) {
							driveWait = Integer.decode(value).intValue();
							if (driveWait < 0) {
								driveWait = defaultValues[4];
							}
							if (st.hasMoreTokens() && !(value = st.nextToken()).startsWith("//")) {
								driveOffset = Integer.decode(value).intValue();
								if (driveOffset < 0) {
									driveOffset = defaultValues[5];
								}
							}
						}
					}
					continue;
				}

				if (token.equals("CONFIG")) {
					if (st.hasMoreTokens() && !(value = st.nextToken()).startsWith("//")) {
						configName = value;
					} else {
						configName = defaultNames[0];
					}
					continue;
				}

				if (token.equals("SYSTEM")) {
					if (st.hasMoreTokens() && !(value = st.nextToken()).startsWith("//")) {
						modelName = value;
					} else {
						modelName = defaultNames[1];
					}
					continue;
				}

				if (token.equals("FLIP")) {
					if (st.hasMoreTokens() && !(value = st.nextToken()).startsWith("//")) {
						flipInterval = Integer.parseInt(value);
					} else {
						flipInterval = defaultValues[6];
					}
					if (flipInterval <= 0) {
						flipInterval = defaultValues[6];
					}
					continue;
				}

				// Each of the five slots is read in turn; WINDOW, 10, 20 sets slots 0 and 1 and
				// puts slots 2 to 4 back to their default 0.
				if (token.equals("WINDOW")) {
					for (int i = 0; i < windowRect.length; i++) {
						if (st.hasMoreTokens() && !(value = st.nextToken()).startsWith("//")) {
							windowRect[i] = Integer.parseInt(value);
						} else {
							windowRect[i] = defaultWindow[i];
						}
					}
					continue;
				}

				if (token.equals("SCREEN")) {
					for (int i = 0; i < screenRect.length; i++) {
						if (st.hasMoreTokens() && !(value = st.nextToken()).startsWith("//")) {
							screenRect[i] = Integer.parseInt(value);
						} else {
							screenRect[i] = defaultScreen[i];
						}
					}
					continue;
				}

				if (token.equals("SOUND")) {
					for (int i = 0; i < soundParams.length; i++) {
						if (st.hasMoreTokens() && !(value = st.nextToken()).startsWith("//")) {
							soundParams[i] = Integer.parseInt(value);
						} else {
							soundParams[i] = defaultSound[i];
						}
					}
					continue;
				}

				// A value below 2 is raised to 2; a missing value gives the literal 10, not a
				// snapshot.
				if (token.equals("SMOOTH")) {
					if (st.hasMoreTokens() && !(value = st.nextToken()).startsWith("//")) {
						smoothValue = Integer.parseInt(value);
						if (smoothValue < 2) {
							smoothValue = 2;
						}
					} else {
						smoothValue = 10;
					}
					continue;
				}

				// Zero or negative becomes 1; missing gives 10.
				if (token.equals("SILENT")) {
					if (st.hasMoreTokens() && !(value = st.nextToken()).startsWith("//")) {
						silentValue = Integer.parseInt(value);
						if (silentValue <= 0) {
							silentValue = 1;
						}
					} else {
						silentValue = 10;
					}
					continue;
				}

				// BEEP:<rate> and OPNA:<rate> only apply when <rate> matches the sound sample rate
				if (token.startsWith("BEEP:")) {
					// The match uses soundParams as read so far, so a SOUND line must come before
					// BEEP or OPNA lines for a new rate to take effect.
					if (Utils.parseAfterColon(token) == soundParams[1]) {
						if (st.hasMoreTokens() && !(value = st.nextToken()).startsWith("//")) {
							beepValue = Integer.parseInt(value);
						} else {
							beepValue = defaultValues[7];
						}
						// A negative beep value falls back to the default 0.
						if (beepValue < 0) {
							beepValue = defaultValues[7];
						}
					}
					continue;
				}

				// Unknown drum names are ignored; a known name with no file clears that slot to
				// null.
				if (token.startsWith("OPNA:")) {
					if (Utils.parseAfterColon(token) == soundParams[1]) {
						if (st.hasMoreTokens() && !(value = st.nextToken()).startsWith("//")) {
							int drum = -1;
							if (value.equals("BassDrum")) {
								drum = 0;
							} else if (value.equals("SnareDrum")) {
								drum = 1;
							} else if (value.equals("TopCymbal")) {
								drum = 2;
							} else if (value.equals("Hi-Hat")) {
								drum = 3;
							} else if (value.equals("TomTom")) {
								drum = 4;
							} else if (value.equals("Rimshot")) {
								drum = 5;
							}
							if (drum != -1) {
								if (st.hasMoreTokens() && !(value = st.nextToken()).startsWith("//")) {
									drumSamples[drum] = Utils.resolveFile(appPath, value);
								} else {
									drumSamples[drum] = null;
								}
							}
						}
					}
					continue;
				}

				// A missing value becomes "-1", which parseChannelValues applies to every slot.
				if (token.equals("SYS")) {
					if (!st.hasMoreTokens() || (value = st.nextToken()).startsWith("//")) {
						value = "-1";
					}
					parseChannelValues(portMappings[0][0], value);
					continue;
				}

				if (token.startsWith("BUS:")) {
					int bus = Utils.parseAfterColon(token);
					// An index outside 0 to 19 skips the line.
					if (bus >= 0 && bus < portMappings[1].length) {
						if (!st.hasMoreTokens() || (value = st.nextToken()).startsWith("//")) {
							value = "-1";
						}
						parseChannelValues(portMappings[1][bus], value);
					}
					continue;
				}

				if (token.startsWith("PRN:")) {
					int device = Utils.parseAfterColon(token);
					if (device >= 0 && device < portMappings[2].length) {
						if (!st.hasMoreTokens() || (value = st.nextToken()).startsWith("//")) {
							value = "-1";
						}
						parseChannelValues(portMappings[2][device], value);
					}
					continue;
				}

				// A missing value stores an empty string rather than null.
				if (token.equals("LookAndFeel")) {
					if (st.hasMoreTokens() && !(value = st.nextToken()).startsWith("//")) {
						lookAndFeel = value;
					} else {
						lookAndFeel = "";
					}
					continue;
				}

				// Decoded, so hex works: 0xFF0000 gives 16711680. The range check runs only after
				// all lines are read.
				if (token.equals("MountMenuFG")) {
					if (st.hasMoreTokens() && !(value = st.nextToken()).startsWith("//")) {
						mountMenuFg = Integer.decode(value).intValue();
					} else {
						mountMenuFg = -1;
					}
					continue;
				}

				if (token.equals("MountMenuBG")) {
					if (st.hasMoreTokens() && !(value = st.nextToken()).startsWith("//")) {
						mountMenuBg = Integer.decode(value).intValue();
					} else {
						mountMenuBg = -1;
					}
					continue;
				}

				// The nine flags reset first, so only the last OPTION line's flags count, while
				// list selections made by earlier OPTION lines persist.
				if (token.equals("OPTION")) {
					powerOn = defaultFlags[0];
					fddEnabled = defaultFlags[1];
					clearOnStart = defaultFlags[2];
					fddWait = defaultFlags[3];
					pcgEnabled = defaultFlags[4];
					newType = defaultFlags[5];
					fullScreen = defaultFlags[6];
					penEnabled = defaultFlags[7];
					vaOutput = defaultFlags[8];
					while (st.hasMoreTokens() && !(value = st.nextToken()).startsWith("//")) {
						if (value.equals("-power")) {
							powerOn = true;
							continue;
						}
						if (value.equals("-fdd")) {
							fddEnabled = true;
							continue;
						}
						if (value.equals("-clear")) {
							clearOnStart = true;
							continue;
						}
						if (value.equals("-fddwait")) {
							fddWait = true;
							continue;
						}
						if (value.equals("-pcg")) {
							pcgEnabled = true;
							continue;
						}
						if (value.equals("-newtype")) {
							newType = true;
							continue;
						}
						if (value.equals("-full")) {
							fullScreen = true;
							continue;
						}
						if (value.equals("-pen")) {
							penEnabled = true;
							continue;
						}
						if (value.equals("-vaout")) {
							vaOutput = true;
							continue;
						}
						if (value.equals("-debug")) {
							debug = true;
							continue;
						}
						// These match by prefix and Utils.getInt reads the number from the token;
						// -bus= and -prn= require the equals sign.
						if (value.startsWith("-clock")) {
							clockCounter.select(Utils.getInt(value));
							continue;
						}
						if (value.startsWith("-skip")) {
							skipCounter.select(Utils.getInt(value));
							continue;
						}
						if (value.startsWith("-vkey")) {
							if (vkeyCounter != null) {
								vkeyCounter.select(Utils.getInt(value));
							}
							continue;
						}
						if (value.startsWith("-delay")) {
							delayCounterB.select(Utils.getInt(value));
							continue;
						}
						if (value.startsWith("-baud")) {
							baudRateCounter.select(Utils.getInt(value));
							continue;
						}
						if (value.startsWith("-mixer")) {
							mixerCounter.select(Utils.getInt(value));
							continue;
						}
						if (value.startsWith("-smooth")) {
							smoothCounter.select(Utils.getInt(value));
							continue;
						}
						if (value.startsWith("-bus=")) {
							busBoardCounter.select(Utils.getInt(value));
							continue;
						}
						if (value.startsWith("-prn=")) {
							prnBoardCounter.select(Utils.getInt(value));
							continue;
						}
						if (value.startsWith("-test1=")) {
							Utils.getInt(value);
							continue;
						}
						if (value.startsWith("-test2=")) {
							Utils.getInt(value);
						}
					}
					continue;
				}

				// A non-dash token matching no keyword leaves rom at -1 and is ignored.
				int rom = -1;
				if (token.equals("R_80")) {
					rom = 0;
				} else if (token.equals("USR0")) {
					rom = 1;
				} else if (token.equals("FONT")) {
					rom = 2;
				} else if (token.equals("PCG+")) {
					rom = 3;
				} else if (token.equals("DISK")) {
					rom = 4;
				} else if (token.equals("R4II")) {
					rom = 5;
				} else if (token.equals("JIS1")) {
					rom = 6;
				} else if (token.equals("JIS2")) {
					rom = 7;
				} else if (token.equals("R_SR")) {
					rom = 8;
				} else if (token.equals("R4SR")) {
					rom = 9;
				} else if (token.equals("R_88")) {
					rom = 10;
				} else if (token.equals("R4E0")) {
					rom = 11;
				} else if (token.equals("USR1")) {
					rom = 12;
				} else if (token.equals("USR2")) {
					rom = 13;
				} else if (token.equals("USR3")) {
					rom = 14;
				} else if (token.equals("USR4")) {
					rom = 15;
				} else if (token.equals("USR5")) {
					rom = 16;
				} else if (token.equals("USR6")) {
					rom = 17;
				} else if (token.equals("USR7")) {
					rom = 18;
				} else if (token.equals("R4E1")) {
					rom = 19;
				} else if (token.equals("R4E2")) {
					rom = 20;
				} else if (token.equals("R4E3")) {
					rom = 21;
				}

				if (rom >= 0) {
					if (st.hasMoreTokens() && !(value = st.nextToken()).startsWith("//")) {
						// The offset is optional and decoded, so hex is accepted; it resets to 0
						// when absent.
						romNames[rom] = Utils.resolvePath(appPath, value);
						if (st.hasMoreTokens() && !(value = st.nextToken()).startsWith("//")) {
							romOffsets[rom] = Long.decode(value).longValue();
						} else {
							romOffsets[rom] = 0L;
						}
					} else {
						// With no file given, the name from the snapshot comes back and the offset
						// is cleared.
						romNames[rom] = defaultRomNames[rom];
						romOffsets[rom] = 0L;
					}
				}
			}

			// Negative values other than -1 pass through unchanged.
			if (mountMenuFg > 0xFFFFFF) {
				mountMenuFg = -1;
			}
			if (mountMenuBg > 0xFFFFFF) {
				mountMenuBg = -1;
			}
		} catch (IOException ioe) {
			Utils.printExceptionLog(null, ioe);
		} catch (NumberFormatException nfe) {
			Utils.printExceptionLog(null, nfe);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ioe) {
					// A failure to close goes to Utils.abortWithError rather than the log.
					Utils.abortWithError(null, ioe);
				}
			}
		}

		// Shrink the drive tables to the configured drive count
		File[] oldFddFiles = fddFiles;
		// This runs even after a caught exception; fddCount stays within 0..4, so copying the
		// first fddCount entries stays in bounds. DRIVE 1 leaves a single entry.
		int[] oldFddWaits = fddWaits;
		fddFiles = new File[fddCount];
		fddWaits = new int[fddCount];
		for (int i = 0; i < fddCount; i++) {
			fddFiles[i] = oldFddFiles[i];
			fddWaits[i] = oldFddWaits[i];
		}
		// Built from the final count, so it always matches the length of fddFiles.
		fddChoice = DriveOptions.createOptions(fddCount);
	}

	/**
	 * Fills the array from a comma-separated list: the first value is applied to
	 * every slot, the following values override slots in order, and an empty
	 * field leaves its slot unchanged.
	 */
	private void parseChannelValues(int[] arr, String st) {
		// Commas are returned as tokens, so two commas in a row mark an empty field.
		StringTokenizer st1 = new StringTokenizer(st, ",", true);
		String st2;
		// An empty string yields no tokens and also becomes "-1".
		if (!st1.hasMoreTokens() || (st2 = st1.nextToken()).startsWith("//")) {
			st2 = "-1";
		}
		// A leading comma means the first field is empty; the comma has already been read, so
		// nothing more is skipped. Otherwise the comma after the first value is skipped.
		if (st2.equals(",")) {
			st2 = "-1";
		} else if (st1.hasMoreTokens()) {
			st1.nextToken();
		}
		// The value select returns, not the raw number, fills every slot.
		int x = baudCounter.select(Integer.parseInt(st2));
		for (int counter = 0; counter < arr.length; counter++) {
			arr[counter] = x;
		}
		x = 0;
		// Fields after the first map to slots 0, 1, 2. Trace for 3,,5: every slot gets select(3),
		// the empty second field leaves slot 0 alone, and slot 1 gets select(5).
		while (st1.hasMoreTokens() && !(st2 = st1.nextToken()).startsWith("//")) {
			if (!st2.equals(",")) {
				arr[x] = baudCounter.select(Integer.parseInt(st2));
				if (st1.hasMoreTokens()) {
					st1.nextToken();
				}
			}
			x++;
			// Fields beyond the array length are ignored.
			if (x == arr.length) {
				break;
			}
		}
	}

}
