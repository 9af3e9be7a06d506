/*
 * Main Swing window of a PC-8000-series emulator that ties an EmulatorCore to a ScreenPanel, a
 * menu bar and the host keyboard and mouse. The constructor copies file locations and flags out of
 * ConfigLoader, creates the core, builds every menu, mounts start-up media, and binds hotkeys read
 * from a tab-separated command file. Menu items and hotkeys all send string commands to
 * actionPerformed, which dispatches by prefix to core calls and writes the core's answers back
 * into check boxes, file labels and the title. The arrays tapeFiles, diskFiles, diskSlots and
 * keyMapFiles are shared by most handlers and record what the core has actually accepted. Window
 * resizing snaps the display scale to 25% steps in validate and setScale, and full-screen
 * switching runs through initFullScreen, toggleFullScreen and leaveFullScreen.
 */
package emu.pc88;

import hal8999.j80.gui.util.BasLoader;
import hal8999.j80.ui.BusyMenuBar;
import hal8999.util.ChoiceList;
import hal8999.util.Utils;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import javax.swing.ButtonGroup;
import javax.swing.FocusManager;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.RepaintManager;
import javax.swing.filechooser.FileFilter;

/**
 * Receives menu and hotkey commands through ActionListener and host key presses through
 * KeyListener, and forwards both to the emulator core.
 */
public final class MainWindow
extends JFrame
implements ActionListener, KeyListener {

	// supported extensions
	private static final String[] cassetteExtensions = {
		".cmt", ".t88", ".cas", ".bas", ".bin"
	};
	/**
	 * Default extension for the recorder save dialog and the only extension in cmtFilter, so
	 * reordering cassetteExtensions changes what the recorder writes.
	 */
	private static final String cassetteExtension = cassetteExtensions[0];
	private static final String[] floppyExtensions = {
		".d88", ".88d", ".dat"
	};

	// file filters
	private static final FileFilter cassetteFilter = BasLoader.createFilter("cmt,t88,cas,bas,bin - CassetteTape Image", cassetteExtensions);
	/**
	 * Used only by the recorder dialog, which offers just the first cassette extension, while the
	 * player accepts every extension in cassetteFilter.
	 */
	private static final FileFilter cmtFilter = BasLoader.createFilter("cmt - CassetteTape Image", cassetteExtension);
	private static final FileFilter floppyFilter = BasLoader.createFilter("d88,88d,dat - FloppyDisk Image", floppyExtensions);
	private static final FileFilter n80Filter = BasLoader.createFilter("n80 - N80 Dump File", ".n80");
	private static final FileFilter e88Filter = BasLoader.createFilter("e88 - ExtRAM(PC-8801-02N) Dump File", ".e88");
	private static final FileFilter keyMapFilter = BasLoader.createFilter("key - Key Map", ".key");
	private static final FileFilter touchPanelFilter = BasLoader.createFilter("pnl - Touch Panel Map", ".pnl");
	private static final FileFilter digitalColorFilter = BasLoader.createFilter("rgb - Digital Color Map", ".rgb");
	private static final FileFilter analogColorFilter = BasLoader.createFilter("512 - Analog Color Map", ".512");


	/**
	 * Owns the emulated machine; nearly every handler calls it and keeps the value it returns as
	 * the new menu or field state.
	 */
	private EmulatorCore core;
	private ScreenPanel screen;

	// menu
	private BusyMenuBar menuBar;
	/**
	 * Toggled by the "Menu" command; updateBuffering shows the menu bar only while this is true
	 * and the window is not in full screen.
	 */
	private boolean menuVisible = true;
	private JCheckBoxMenuItem clearRamItem, boostItem;
	private JCheckBoxMenuItem[] crtItems, pcg8100Items;
	private JCheckBoxMenuItem hiResItem, va88Item, lightPenItem, pcg8x00Item;
	private JCheckBoxMenuItem shiftLockItem, kanaLockItem, capsLockItem, rome2kanaItem, autoBlasterItem;
	private JCheckBoxMenuItem pauseItem, relaySoundItem, driveOnlineItem, resetAutoItem, latencyItem;
	private JCheckBoxMenuItem[] modeItems, debugItems;
	private JCheckBoxMenuItem typerItem, tapePlayerItem, recorderItem, paperItem, normalSpeedItem;
	private JCheckBoxMenuItem[] diskDriveItems;
	private ButtonGroup clockGroup, doublerGroup, crt8801Group, smoothGroup;
	private ButtonGroup blasterGroup, typerGroup, frameSkipGroup, delayGroup;
	private ButtonGroup baudGroup, busGroup, printerGroup, basicGroup, mixerTypeGroup;
	private ButtonGroup[][] volumeGroups;
	private JMenuItem displayItem, keyMapItem, resetItem;
	private JMenu[][] volumeMenus;
	private JMenu searchMenu;
	private JMenuItem[] searchItems;
	private JMenu[] diskMenus;
	private JMenuItem[][] diskItems;

	// state
	private Color foreground, background;
	/**
	 * started stays false until the first RESET, so the window can open with the machine powered
	 * off; start() does nothing while it is false.
	 */
	private boolean started, paused, hasFloppy, kanaLocked, shiftLocked, capsLocked;
	private boolean romajiKana, boost, lightPenActive, touchPanelActive, debug;
	/**
	 * speedShift is a power-of-two exponent shown in the title: 2 shows as x4 and -1 as 1/2;
	 * clockMode 0 omits the 8MHz tag.
	 */
	private int clockMode, speedShift;
	/**
	 * Time of the last handled command, read by the 250 ms repeat filter in actionPerformed.
	 */
	private long lastActionTime = System.currentTimeMillis(), currentTime;
	/**
	 * Hotkey strokes, menu-bar strokes and Alt+mnemonic strokes; keyPressed drops any key matching
	 * one of these so the emulated machine does not also receive it.
	 */
	private KeyStroke[] keyStrokes;
	/**
	 * Index 0 is built from the null.png resource, 1 is the default arrow, 2 is the hand;
	 * updateCursor picks among them.
	 */
	private Cursor[] cursors;

	// full-screen
	private GraphicsDevice gd;
	/**
	 * dmOriginal is captured on entering full screen and restored on leaving; dmFull is the
	 * requested mode, validated once in initFullScreen.
	 */
	private DisplayMode dmOriginal, dmFull;
	private int fullScreenScale;
	private Insets fullScreenInsets;
	/**
	 * fullScreenFailed makes toggleFullScreen a no-op; fullScreenToggling stops validate from
	 * deriving a window scale from the full-screen size.
	 */
	private boolean fullScreenActive, fullScreenFailed, fullScreenToggling;

	// windowing
	private int[] scaleValues;
	/**
	 * Single Insets instance reused by computeInsets, holding the border around the screen scaled
	 * by the current window scale.
	 */
	private Insets insets;
	private GridBagLayout grid;
	private GridBagConstraints gbc;
	/**
	 * Screen plus unscaled border at 100%: 640x400 plus the configured top, left, bottom and right
	 * borders.
	 */
	private int baseWidth, baseHeight;

	// file and counter
	private File[] displayFiles, keyMapFiles, tapeFiles, diskFiles;
	private File printerFile, n80File, e88File;
	/**
	 * Per-drive image index inside the mounted disk file, or -1 when the drive is empty; mountDisk
	 * and ejectDisk keep it in step with the core.
	 */
	private int[] diskSlots;
	/**
	 * Two labels per drive from core.getDiskNamesAt; mountDisk and ejectDisk choose between index
	 * 0 and 1 depending on whether images of the file are still unmounted.
	 */
	private String[][] diskNames;
	private File screenshotDir;

	// debugging
	private File memDir;
	/**
	 * Output files for the Debug:1 dump, all created in the temp directory.
	 */
	private File[] memFiles;
	/**
	 * Set when the full-screen API throws NoSuchMethodError; then raw key codes skip translateKey
	 * and the Swing focus manager is disabled.
	 */
	private boolean swingFocusDisabled;
	private File touchPanelFile;
	private Image touchPanelImage;


	public static final ChoiceList getConfig() { return null; }

	/**
	 * Order matters: initFullScreen must run before the focus setup near the end, the core must
	 * exist before any media is loaded, and disks and tapes are mounted only after the menus exist
	 * because mounting updates menu items.
	 */
	public MainWindow(final ConfigLoader config) {
		// Frame Constructor
		super(GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration());
		BasLoader.setLookAndFeel(this, config.lookAndFeel);

		// local fields
		displayFiles = config.crtFiles;
		keyMapFiles = config.keyFiles;
		tapeFiles = config.cmtFiles;
		diskFiles = config.fddFiles;
		diskSlots = config.fddWaits;
		printerFile = config.printerFile;
		n80File = config.n80Dir;
		e88File = config.e88Dir;
		screenshotDir = config.screenshotDir;
		memDir = config.tempDir;
		started = config.powerOn;
		boost = false;
		speedShift = config.ramChoice.selectedValue;
		lightPenActive = config.penEnabled;
		scaleValues = config.windowRect;
		// A negative configured scale means a fixed-size window: -150 gives a 150% window that
		// cannot be resized.
		boolean resizable = true;
		if (scaleValues[0] < 0) {
			resizable = false;
			scaleValues[0] = -scaleValues[0];
		}
		// Rounds the scale down to a 25% step, e.g. 160 becomes 150, matching the steps used by
		// setScale and validate.
		scaleValues[0] = (scaleValues[0] / 25) * 25;  // スケール指定補正

		// A recorder path that is not an existing file is treated as a directory and created so
		// the save dialog can start there.
		if (!tapeFiles[1].isFile()) {
			tapeFiles[1].mkdirs(); // 未登録ならディレクトリを作成
		}
		// Same rule for the printer path: when it is not a file it is created as a directory.
		if (!printerFile.isFile()) {
			printerFile.mkdirs(); // 未登録ならディレクトリを作成
		}
		screenshotDir.mkdirs(); // 画面キャプチャの出力ディレクトリを作成
		memDir.mkdirs(); // TEMP領域を作成

		// ダンプ先ファイル
		memFiles = new File[11];
		memFiles[0] = new File(memDir, "disk.mem"); // TEMPフォルダに保存
		memFiles[1] = new File(memDir, "main.mem"); // TEMPフォルダに保存
		memFiles[2] = new File(memDir, "main.n80"); // TEMPフォルダに保存
		memFiles[3] = new File(memDir, "extram.e88"); // TEMPフォルダに保存
		memFiles[4] = new File(memDir, "sound.sys.mem"); // TEMPフォルダに保存
		memFiles[5] = new File(memDir, "sound.bus.mem"); // TEMPフォルダに保存
		memFiles[6] = new File(memDir, "sound.prn.mem"); // TEMPフォルダに保存
		memFiles[7] = new File(memDir, "vram.gv0.mem"); // TEMPフォルダに保存
		memFiles[8] = new File(memDir, "vram.gv1.mem"); // TEMPフォルダに保存
		memFiles[9] = new File(memDir, "vram.gv2.mem"); // TEMPフォルダに保存
		memFiles[10] = new File(memDir, "vram.txt.mem"); // TEMPフォルダに保存

		// フルスクリーン・モード設定
		initFullScreen(config);

		// 画面表示出力用
		screen = new ScreenPanel(this, scaleValues[0]);
		// scaleValues is [scale, top, left, bottom, right]; with borders 8,10,8,10 this gives a
		// 660x416 base, the same order computeInsets uses.
		baseWidth = 640 + scaleValues[2] + scaleValues[4];  // 左右の枠を調整
		baseHeight = 400 + scaleValues[1] + scaleValues[3];  // 上下の枠を調整
		// 内部エミュレーション起動
		core = new EmulatorCore(config);
		// Reads the clock mode so the first title already shows the correct 8MHz tag.
		clockMode = core.getSoundMode();
		// Port bits decide initial check states: 0x40000 clear checks Normal Speed, 0x00400 clear
		// checks Hi-Res and enables 88VA output.
		final int portA = core.getMode();

		// Bit 0x04 decides whether the Disk menu exists and disks can be mounted; bit 0x08 gates
		// both the Smooth Patch submenu and the whole Sound menu.
		final int mask = core.getState();
		hasFloppy = (mask & 0x04) == 0x04;
		final boolean hasSmooth = (mask & 0x08) == 0x08;

		// 起動定義を行う
		core.attachRenderer(screen, started);

		// Each start-up file is passed on only if it exists, and the File returned by the core
		// replaces the stored one so the field shows what was accepted.
		if (n80File.isFile()) {
			n80File = core.loadRamCpu(n80File);
		}
		if (e88File.isFile()) {
			e88File = core.loadExtRam(e88File);
		}
		if (tapeFiles[1].isFile()) {
			tapeFiles[1] = core.setRecorderFile(tapeFiles[1]);
		}
		if (keyMapFiles[2].isFile()) {
			keyMapFiles[2] = core.openTyperFile(keyMapFiles[2]);
		}
		// diskNames exists only with a floppy unit; mountDisk and ejectDisk write and read it, and
		// both are only reached when hasFloppy is true.
		if (hasFloppy) {
			diskNames = new String[diskFiles.length][2];
		}
		if (keyMapFiles[1].isFile()) {
			keyMapFiles[1] = core.loadKeyMap(1, keyMapFiles[1]);
		}
		if (printerFile.isFile()) {
			printerFile = core.setPaperFile(printerFile);
		}
		// Runs after the touch-panel map is loaded so touchPanelActive and the tooltip reflect
		// that map.
		updateTouchState();

		cursors = new Cursor[3];
		cursors[0] = BasLoader.createCursor(screen, "/res/null.png", new Point(), "NULL");
		cursors[1] = Cursor.getDefaultCursor();
		cursors[2] = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
		updateCursor();

		// A negative configured colour keeps the look-and-feel default for mounted-media labels.
		if (config.mountMenuFg >= 0) {
			foreground = new Color(config.mountMenuFg); // マウント済みの前景色
		}
		if (config.mountMenuBg >= 0) {
			background = new Color(config.mountMenuBg); // マウント済みの背景色
		}
		JMenu menu;

		// Menu generating
		menuBar = new BusyMenuBar(this);

		// 本体メニュー
		menu = new JMenu(config.modelName);
		menu.setMnemonic('8');
		// The same item reads POWER ON until reset() powers the machine up and renames it.
		resetItem = BasLoader.addItem(this, menu, started ? "RESET" : "POWER ON", "RESET", Color.red);
		clearRamItem = BasLoader.addCheckBox(this, menu, "Clear RAM", "RESET.clear", config.clearOnStart, null);
		menu.addSeparator();
		// PC-8001 DIP switches sit directly in the model menu; other models get BASIC and CLOCK
		// choices (or a Normal Speed box) and a DIP submenu.
		if (config.isPc8001) {
			modeItems = BasLoader.addCheckBoxes(this, menu, config.dipChoice, "MODE:");
		} else {
			if (config.atLeast5) {
				basicGroup = BasLoader.addRadioGroup(this, menu, config.versionChoice, "BASIC=");
				if (config.atLeast6) {
					menu.addSeparator();
					clockGroup = BasLoader.addRadioGroup(this, menu, config.clockCounter, "CLOCK=");
				} else {
					// Normal Speed fires MODE:18, so the generic MODE: handler toggles it and
					// mirrors the result back here.
					normalSpeedItem = BasLoader.addCheckBox(this, menu, "S : Normal Speed", "MODE:18", (portA & 0x40000) == 0, null);
				}
				menu.addSeparator();
			}
			JMenu modes = new JMenu(config.dipLabel);
			modeItems = BasLoader.addCheckBoxes(this, modes, config.dipChoice, "MODE:");
			menu.add(modes);
		}
		menu.addSeparator();
		boostItem = BasLoader.addCheckBox(this, menu, "Boost", "Boost", boost, null);
		final JMenu overDrive = new JMenu("Over Drive");
		doublerGroup = BasLoader.addRadioGroup(this, overDrive, config.ramChoice, "Doubler=");
		menu.add(overDrive);
		if (hasSmooth) {
			final JMenu smoth = new JMenu("Smooth Patch");
			smoothGroup = BasLoader.addRadioGroup(this, smoth, config.smoothCounter, "Smooth=");
			menu.add(smoth);
		}
		menu.addSeparator();
		BasLoader.addItem(this, menu, "Exit", "Exit", Color.red);
		menuBar.add(menu);

		// Video
		menu = new JMenu("Video");
		menu.setMnemonic('V');
		if (config.atLeast5) {
			// crtItems[0] is the digital map and [1] the analog one; the analog entry is listed
			// first and starts selected while digital is cleared.
			crtItems = new JCheckBoxMenuItem[2];
			crtItems[1] = addCheckItem(menu, "Analog Display...", displayFiles[1].getName(), "+CRT:2", "CRT=2");
			menu.addSeparator();
			crtItems[0] = addCheckItem(menu, "Digital Display...", displayFiles[0].getName(), "+CRT:1", "CRT=1");
			crtItems[0].setSelected(false);
		} else {
			// Models below the atLeast5 level get a single Display item and crtItems stays null,
			// which the +CRT: and CRT= handlers test.
			displayItem = addMenuItem(menu, "Display...", displayFiles[0].getName(), "+CRT:1");
		}
		if (config.atLeast3) {
			menu.addSeparator();
			hiResItem = BasLoader.addCheckBox(this, menu, "Hi-Res Display (24kHz)", "MODE:10", (portA & 0x00400) == 0, null);
			va88Item = BasLoader.addCheckBox(this, menu, "88VA type Output", "CRTC88VA", config.vaOutput, null);
			// 88VA output can only be toggled while Hi-Res is on; the MODE:10 handler keeps the
			// enabled state in step.
			va88Item.setEnabled((portA & 0x00400) == 0);
			final JMenu crt8801 = new JMenu("CRT OUT");
			crt8801Group = BasLoader.addRadioGroup(this, crt8801, config.ioChoice2, "CRT8801=");
			menu.add(crt8801);
		}
		menu.addSeparator();
		lightPenItem = BasLoader.addCheckBox(this, menu, "Light Pen", "LightPen", config.penEnabled, null);
		if (config.pcgName != null) {
			if (config.isPc8001) {
				menu.addSeparator();
				pcg8x00Item = BasLoader.addCheckBox(this, menu, config.pcgName, "PCG8X00", config.pcgEnabled, null);
				// Four slots: [0] is filled later by the Sound menu copy of NewType, [3] exists
				// only with enhanceMode 1, so handlers null-check both.
				pcg8100Items = new JCheckBoxMenuItem[4];
				if (config.enhanceMode == 1) {
					pcg8100Items[3] = BasLoader.addCheckBox(this, menu, "Full Dot Color", "PCG8100:3", true, null);
				}
				pcg8100Items[1] = BasLoader.addCheckBox(this, menu, "NewType", "PCG8100:1", config.newType, null);
				pcg8100Items[2] = BasLoader.addCheckBox(this, menu, "SoftwareSW", "PCG8100:2", false, null);
				// SoftwareSW is usable only while NewType is checked; the PCG8100:1 handler
				// re-applies this after each toggle.
				pcg8100Items[2].setEnabled(pcg8100Items[1].isSelected());
			} else {
				menu.addSeparator();
				pcg8x00Item = BasLoader.addCheckBox(this, menu, config.pcgName, "PCG8X00", config.pcgEnabled, null);
			}
		}
		menu.addSeparator();
		final JMenu frameSkip = new JMenu("Frame Skip");
		// The command prefix of each radio group must match a branch in actionPerformed and a
		// validation case in the hotkey parser.
		frameSkipGroup = BasLoader.addRadioGroup(this, frameSkip, config.skipCounter, "FrameSkip=");
		menu.add(frameSkip);
		if (config.flipInterval > 1) {
			menu.addSeparator();
			final JMenu mixerType = new JMenu("Screen Shot");
			mixerTypeGroup = BasLoader.addRadioGroup(this, mixerType, config.mixerCounter, "Mixer.type=");
			menu.add(mixerType);
		}
		menuBar.add(menu);

		// SOUND (Sound volume(SYS), relay sound)
		if (hasSmooth) {
			menu = new JMenu("Sound");
			menu.setMnemonic('S');
			// Row 0 stays an empty array because SYS device menus are never relabelled; rows 1 and
			// 2 hold BUS and PRN menus rebuilt by updateBus and updatePrinter.
			volumeMenus = new JMenu[3][0];
			volumeGroups = new ButtonGroup[3][];
			// システムの音量設定
			relaySoundItem = BasLoader.addCheckBox(this, menu, "Relay Sound", "RelaySound", config.fastLoad, null);
			// Entries stay null for SYS devices without a name; setVolume and the hotkey parser
			// both check for that hole.
			ButtonGroup[] group = volumeGroups[0] = new ButtonGroup[5]; // SYS-Devices
			int[] portMap = config.portMappings[0][0];
			for (int i = 0; i < 5; i++) {
				String devName = core.readDeviceString(0, i); // SYS-Devices
				if (devName != null) {
					JMenu volumeMenu = new JMenu(devName);
					if (pcg8100Items != null) {
						// Each named SYS device menu gets a NewType box, and pcg8100Items[0]
						// refers to the one added last, which the PCG8100:1 handler keeps checked
						// in step.
						pcg8100Items[0] = BasLoader.addCheckBox(this, volumeMenu, "NewType", "PCG8100:1", config.newType, null);
						volumeMenu.addSeparator();
					}
					// baudCounter is one shared ChoiceList; selecting the mapped level before
					// building each group makes that group start on its own volume.
					config.baudCounter.select(portMap[i]);
					group[i] = BasLoader.addRadioGroup(this, volumeMenu, config.baudCounter, new StringBuffer("VolumeSYS:").append(i + 1).append("=").toString());
					menu.add(volumeMenu);
				}
			}
			menu.addSeparator();
			// Bus Boardの音量設定
			JMenu[] volumeMenu = volumeMenus[1] = new JMenu[4];
			group = volumeGroups[1] = new ButtonGroup[4];
			// The BUS volume map is chosen by the currently selected bus board, so switching
			// boards later reads volumes back from the core instead.
			portMap = config.portMappings[1][config.busBoardCounter.selectedValue];
			for (int i = 0; i < 4; i++) {
				String devName = core.readDeviceString(1, i); // BUS-Devices
				boolean flag = (devName != null);
				volumeMenu[i] = new JMenu(flag ? devName : "BUS : == NC ==");
				volumeMenu[i].setEnabled(flag);
				// Slot 0 stays visible even when disconnected so the section never disappears;
				// other unconnected slots are hidden.
				volumeMenu[i].setVisible(flag || i == 0);
				config.baudCounter.select(portMap[i]);
				group[i] = BasLoader.addRadioGroup(this, volumeMenu[i], config.baudCounter, new StringBuffer("VolumeBUS:").append(i + 1).append("=").toString());
				menu.add(volumeMenu[i]);
			}
			menu.addSeparator();
			// Printerの音量設定
			volumeMenu = volumeMenus[2] = new JMenu[4];
			group = volumeGroups[2] = new ButtonGroup[4];
			portMap = config.portMappings[2][config.prnBoardCounter.selectedValue];
			for (int i = 0; i < 4; i++) {
				String devName = core.readDeviceString(2, i); // PRN-Devices
				boolean flag = (devName != null);
				volumeMenu[i] = new JMenu(flag ? devName : "PRN : == NC ==");
				volumeMenu[i].setEnabled(flag);
				volumeMenu[i].setVisible(flag || i == 0);
				config.baudCounter.select(portMap[i]);
				group[i] = BasLoader.addRadioGroup(this, volumeMenu[i], config.baudCounter, new StringBuffer("VolumePRN:").append(i + 1).append("=").toString());
				menu.add(volumeMenu[i]);
			}
			menuBar.add(menu);
		}

		// Keyboard (Shift lock, CAPS Kana, Typer)
		menu = new JMenu("Keyboard");
		menu.setMnemonic('K');
		BasLoader.addItem(this, menu, "Reset", "ResetKEY", null);
		menu.addSeparator();
		// The returned item shows the key-map file name; +KEY and SetMap rewrite its text.
		keyMapItem = addMenuItem(menu, "Key Map..", keyMapFiles[0].getName(), "+KEY");
		shiftLockItem = BasLoader.addCheckBox(this, menu, "SHIFT Lock", "SHIFT", false, null);
		kanaLockItem = BasLoader.addCheckBox(this, menu, "KANA(ALT) Lock", "KANA", false, null);
		if (config.capsEnabled) {
			capsLockItem = BasLoader.addCheckBox(this, menu, "CAPS Lock", "CAPS", false, null);
		}
		menu.addSeparator();
		BasLoader.addItem(this, menu, "Input File...", "+TyperINP", null);
		// Shows the touch-panel name reported by the core; a null name leaves it disabled as "==
		// empty ==".
		typerItem = addCheckItem(menu, "Touch Panel...", core.getTouchPanelName(), "+TyperPNL", "TyperPNL");
		rome2kanaItem = BasLoader.addCheckBox(this, menu, "Rome2Kana", "TyperR2K", false, null);
		final JMenu type = new JMenu("Type Speed");
		typerGroup = BasLoader.addRadioGroup(this, type, config.keyboardChoice, "Typer=");
		menu.add(type);
		menu.addSeparator();
		ChoiceList blaster = config.keyboardChoice3;
		// Auto Blaster starts checked when the configured blaster choice is above zero.
		autoBlasterItem = BasLoader.addCheckBox(this, menu, "Auto Blaster", "Blaster", blaster.selectedValue > 0, null);
		blasterGroup = BasLoader.addRadioGroup(this, menu, blaster, "Blaster=");
		menuBar.add(menu);

		// Tape (player, search, recorder)
		menu = new JMenu("Tape");
		menu.setMnemonic('T');
		tapePlayerItem = addCheckItem(menu, "Player...", core.getTapeFileName(false), "+CMT:1", "CMT:1");
		searchMenu = new JMenu("Search");
		// Eight hidden title slots are created up front; loadTape grows the array when a tape
		// holds more titles, and the Monospaced font keeps titles aligned.
		searchItems = new JMenuItem[8];
		for (int i = 0; i < searchItems.length; i++) {
			searchItems[i] = BasLoader.addItem(this, searchMenu, "", new StringBuffer("CMT:1=").append(i + 1).toString(), null);
			final Font font = searchItems[i].getFont();
			final Font sjistext = new Font("Monospaced", Font.PLAIN, font.getSize());
			searchItems[i].setFont(sjistext);
			searchItems[i].setVisible(false);
		}
		searchMenu.setVisible(false);
		menu.add(searchMenu);
		pauseItem = BasLoader.addCheckBox(this, menu, "Pause Mode", "CMT:1.pause", false, null);
		if (config.atLeast3) {
			final JMenu baud = new JMenu("Tape Speed (INT0)");
			baudGroup = BasLoader.addRadioGroup(this, baud, config.baudRateCounter, "CMT:1.baud=");
			menu.add(baud);
		}
		menu.addSeparator();
		recorderItem = addCheckItem(menu, "Recorder...", core.getTapeFileName(true), "+CMT:2", "CMT:2");
		menu.addSeparator();
		final JMenu delay1 = new JMenu("Data Delay");
		delayGroup = BasLoader.addRadioGroup(this, delay1, config.delayCounterB, "Delay=");
		menu.add(delay1);
		menuBar.add(menu);

		// Disk accessors will generated only if floppy exists (add)
		if (hasFloppy) {
			menu = new JMenu("Disk");
			menu.setMnemonic('D');

			// Arrays are sized for four drives while the loop runs over diskFiles.length, so the
			// configuration must supply at most four drives.
			diskDriveItems = new JCheckBoxMenuItem[4];
			diskMenus = new JMenu[4];
			diskItems = new JMenuItem[4][];
			for (int drive = 0; drive < diskFiles.length; drive++) {
				// The label item sends +FDD:n to open the dialog; the check item sends FDD:n to
				// mount or eject without a dialog.
				diskDriveItems[drive] = addCheckItem(menu, new StringBuffer("Drive ").append(drive + 1).append("...").toString(), null, new StringBuffer("+FDD:").append(drive + 1).toString(), new StringBuffer("FDD:").append(drive + 1).toString());
				diskMenus[drive] = new JMenu();
				if (foreground != null) {
					diskMenus[drive].setForeground(foreground);
				}
				if (background != null) {
					diskMenus[drive].setOpaque(true);
					diskMenus[drive].setBackground(background);
				}

				// Eight image entries per drive sending FDD:d=s with both numbers 1-based;
				// mountDisk appends more when a file holds more images.
				diskItems[drive] = new JMenuItem[8];
				for (int side = 0; side < diskItems[drive].length; side++) {
					diskItems[drive][side] = BasLoader.addItem(this, diskMenus[drive], "", new StringBuffer("FDD:").append(drive + 1).append("=").append(side + 1).toString(), background);
				}
				diskMenus[drive].setVisible(false);
				menu.add(diskMenus[drive]);
				menu.addSeparator();
			}
			BasLoader.addItem(this, menu, "Remove All", "FDD:*", null);
			menu.addSeparator();
			driveOnlineItem = BasLoader.addCheckBox(this, menu, "Drive Online", "FDD", config.fddEnabled, null);
			// Starts checked; reset() reads it to decide whether to set the drive-online state
			// from the drive check boxes.
			resetAutoItem = BasLoader.addCheckBox(this, menu, "Reset > ON/OFF", "FDD.auto", true, null);
			menu.addSeparator();
			latencyItem = BasLoader.addCheckBox(this, menu, "Latency", "FDD.wait", config.fddWait, null);
			menuBar.add(menu);
		}

		// Option Select
		menu = new JMenu("Ex.Bus");
		menu.setMnemonic('E');
		busGroup = BasLoader.addRadioGroup(this, menu, config.busBoardCounter, "BUS=");
		menuBar.add(menu);

		// Printer Option Select
		menu = new JMenu("Printer");
		menu.setMnemonic('P');
		paperItem = addCheckItem(menu, "Paper...", core.getPrinterName(), "+PRN", "PRN");
		menu.addSeparator();
		printerGroup = BasLoader.addRadioGroup(this, menu, config.prnBoardCounter, "PRN=");
		menuBar.add(menu);

		// UTILITY (N80, ExtRAM, Dump, DEBUG)
		menu = new JMenu("Utilities");
		menu.setMnemonic('U');
		BasLoader.addItem(this, menu, "Load N80 File...", "+LoadN80", null);
		BasLoader.addItem(this, menu, "Save N80 File...", "+SaveN80", null);
		// ExtRAM load and save appear only in debug mode with external RAM configured.
		if (config.debug && config.extRamSize > 0) {
			menu.addSeparator();
			BasLoader.addItem(this, menu, "Load ExtRAM...", "+LoadE88", null);
			BasLoader.addItem(this, menu, "Save ExtRAM...", "+SaveE88", null);
		}
		if (config.debug) {
			menu.addSeparator();
			BasLoader.addItem(this, menu, "Dump RAM", "Debug:1", null);
		}
		menu.addSeparator();
		// debugItems is indexed by the number after DEBUG:, which the DEBUG: handler uses
		// directly.
		debugItems = BasLoader.addCheckBoxes(this, menu, config.delayCounter, "DEBUG:");
		menuBar.add(menu);

		// ヘルプ・メニュー
		menu = new JMenu("Help");
		menu.setMnemonic('H');
		BasLoader.addItem(this, menu, "About...", "+About", null);
		menu.addSeparator();
		BasLoader.addItem(this, menu, "Image List...", "+Image", null);
		menuBar.add(menu);


		// 起動時のメディアをセットする(GUIのリフレッシュ)
		if (tapeFiles[0].isFile()) {
			loadTape(tapeFiles[0]); // CMT<PLAYER>
		}
		// Drives without an existing file get slot -1 so later handlers treat them as empty.
		for (int i = 0; i < diskFiles.length; i++) {
			if (hasFloppy && diskFiles[i].isFile()) {
				mountDisk(i, diskFiles[i], diskSlots[i], false);
			} else {
				diskSlots[i] = -1;
			}
		}

		// preference定義ファイルを読み込み
		KeyStroke macro;
		final JComponent root = screen;
		BufferedReader reader = null;
		try {
			// The encoding is detected per file before reading, so the command file need not be in
			// the platform default charset.
			final String encoding = Utils.detectEncoding(config.cmdFile);
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(config.cmdFile), encoding));
			String value;
			while ((value = reader.readLine()) != null) {
				if (value.length() == 0) {
					continue;
				}
				int index;
				final StringTokenizer st = new StringTokenizer(value, "\t");
				if (!st.hasMoreTokens()) {
					continue;
				}
				// Lines whose first field starts with // are comments; a blank first field is
				// skipped by the token check above.
				if ((value = st.nextToken()).startsWith("//")) {
					continue;
				}
				// Each branch drops bindings whose selector does not exist on this model, so a
				// hotkey can never send a command for a missing menu choice.
				if (value.startsWith("MODE:")) {
					if (config.dipChoice.isInvalidAfterColon(value)) {
						continue;
					}
				} else if (value.startsWith("BASIC=")) {
					if (config.versionChoice == null || config.versionChoice.isInvalidAfterEquals(value)) {
						continue;
					}
				} else if (value.startsWith("CLOCK=")) {
					if (config.clockCounter.isInvalidAfterEquals(value)) {
						continue;
					}
				} else if (value.startsWith("Doubler=")) {
					if (config.ramChoice.isInvalidAfterEquals(value)) {
						continue;
					}
				} else if (value.startsWith("DEBUG:")) {
					if (config.delayCounter.isInvalidAfterColon(value)) {
						continue;
					}
				} else if (value.startsWith("CRT8801=")) {
					if (config.ioChoice2.isInvalidAfterEquals(value)) {
						continue;
					}
				} else if (value.startsWith("FrameSkip=")) {
					if (config.skipCounter.isInvalidAfterEquals(value)) {
						continue;
					}
				} else if (value.startsWith("Mixer=")) {
					if (config.keyboardChoice2.isInvalidAfterEquals(value)) {
						continue;
					}
				} else if (value.startsWith("Mixer.type=")) {
					if (config.mixerCounter.isInvalidAfterEquals(value)) {
						continue;
					}
				} else if (value.startsWith("Typer=")) {
					if (config.keyboardChoice.isInvalidAfterEquals(value)) {
						continue;
					}
				} else if (value.startsWith("Blaster=")) {
					if (config.keyboardChoice3.isInvalidAfterEquals(value)) {
						continue;
					}
				} else if (value.startsWith("CMT:1.baud=")) {
					if (config.baudRateCounter.isInvalidAfterEquals(value)) {
						continue;
					}
				} else if (value.startsWith("+FDD:")) {
					if (config.fddChoice.isInvalidAfterColon(value)) {
						continue;
					}
				} else if (value.startsWith("FDD:")) {
					if (config.fddChoice.isInvalidAfterColon(value)) {
						continue;
					}
				} else if (value.startsWith("BUS=")) {
					if (config.busBoardCounter.isInvalidAfterEquals(value)) {
						continue;
					}
				} else if (value.startsWith("PRN=")) {
					if (config.prnBoardCounter.isInvalidAfterEquals(value)) {
						continue;
					}
				} else if (value.startsWith("VolumeSYS:")) {
					// Volume indices are 1-based; SYS also needs a non-null group because unnamed
					// devices leave holes, e.g. VolumeSYS:3 is dropped when device 3 has no name.
					index = Utils.parseAfterColon(value);
					if (volumeGroups == null || index <= 0 || index > volumeGroups[0].length || volumeGroups[0][index - 1] == null) {
						continue;
					}
				} else if (value.startsWith("VolumeBUS:")) {
					index = Utils.parseAfterColon(value);
					if (volumeGroups == null || index <= 0 || index > volumeGroups[1].length) {
						continue;
					}
				} else if (value.startsWith("VolumePRN:")) {
					index = Utils.parseAfterColon(value);
					if (volumeGroups == null || index <= 0 || index > volumeGroups[2].length) {
						continue;
					}
				}
				final String command = value;
				try {
					// A missing or commented key field leaves the command unbound without error; a
					// bad number is logged and only that line is skipped.
					if (st.hasMoreTokens() && !(value = st.nextToken()).startsWith("//")) {
						index = Integer.parseInt(value);
						if (st.hasMoreTokens() && !(value = st.nextToken()).startsWith("//")) {
							macro = KeyStroke.getKeyStroke(index, Integer.parseInt(value));
							// Bindings go on the screen component with WHEN_IN_FOCUSED_WINDOW, so
							// they fire while any part of the window has focus and reach
							// actionPerformed with the command text.
							root.registerKeyboardAction(this, command, macro, JComponent.WHEN_IN_FOCUSED_WINDOW);
						}
					}
				} catch (NumberFormatException nfe) {
					Utils.printExceptionLog(null, nfe);
				}
			}
		} catch (IOException ioe) {
			Utils.printExceptionLog(null, ioe);
		} catch (NumberFormatException iae) {
			Utils.printExceptionLog(null, iae);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ioe) {
					// Failing to close the command file ends the program instead of only logging.
					Utils.abortWithError(null, ioe);
				}
			}
		}

		// ingore event list
		final KeyStroke[] registeredKeys = root.getRegisteredKeyStrokes();
		final int length1 = (registeredKeys == null) ? 0 : registeredKeys.length;
		final KeyStroke[] registeredMenuKeys = menuBar.getRegisteredKeyStrokes();
		final int length2 = (registeredMenuKeys == null) ? 0 : registeredMenuKeys.length;
		// Sizing example: 3 hotkeys, 0 menu-bar strokes and 9 menus give 12 entries; null menus
		// are counted out so no slot is left empty.
		final int size = menuBar.getMenuCount();

		int nullCount = 0;
		for (int i = 0; i < size; i++) {
			if (menuBar.getMenu(i) == null) {
				nullCount++;
			}
		}

		final KeyStroke[] ignoreKeys = new KeyStroke[length1 + length2 + size - nullCount];
		if (registeredKeys != null) {
			for (int i = 0; i < length1; i++) {
				ignoreKeys[i] = registeredKeys[i];
			}
		}
		if (registeredMenuKeys != null) {
			for (int i = 0; i < length2; i++) {
				ignoreKeys[i + length1] = registeredMenuKeys[i];
			}
		}
		// j counts only non-null menus, so mnemonic strokes fill the tail of the array without
		// gaps.
		for (int i = 0, j = 0; i < size; i++) {
			if (menuBar.getMenu(i) != null) {
				ignoreKeys[j + (length1 + length2)] = KeyStroke.getKeyStroke(menuBar.getMenu(i).getMnemonic(), InputEvent.ALT_MASK);
				j++;
			}
		}
		keyStrokes = ignoreKeys;
		updateTitle();

		// show the window
		final Toolkit tk = Toolkit.getDefaultToolkit();
		setIconImage(tk.getImage(getClass().getResource("/res/j80.png")));
		addKeyListener(this);
		// Input methods are off so keys arrive as raw key events rather than composed text.
		enableInputMethods(false);
		// Without the Swing focus manager nothing consumes Tab; otherwise traversal keys are
		// switched off so Tab and Shift+Tab reach keyPressed.
		if (swingFocusDisabled) {
			FocusManager.disableSwingFocusManager();
		} else {
			this.setFocusTraversalKeysEnabled(false);
		}
		setJMenuBar(menuBar);

		final Container cp = getContentPane();
		grid = new GridBagLayout();
		cp.setLayout(grid);

		gbc = new GridBagConstraints();
		// The GridBag insets are the scaled border; leaveFullScreen later puts this same Insets
		// object back.
		gbc.insets = computeInsets();
		grid.setConstraints(screen, gbc);
		cp.add(screen);
		// Buffering and menu visibility are set before pack so the preferred size includes the
		// menu bar.
		updateBuffering();
		setResizable(resizable);
		pack();

		final Dimension d1 = tk.getScreenSize();
		final Dimension d2 = getPreferredSize();
		// Centres horizontally and places the window one third down the screen.
		setLocation((d1.width - d2.width) / 2, (d1.height - d2.height) / 3);

		// Full screen at start-up is entered only after pack, so windowed size and insets exist to
		// return to.
		if (config.fullScreen) {
			toggleFullScreen();
		}
	}

	/**
	 * Adds a label item that opens the dialog and a second item that shows the current file name
	 * with the same command; the second is returned so callers can update its text.
	 */
	private JMenuItem addMenuItem(final JMenu menu, final String label, final String name, final String action) {
		final JMenuItem item1 = BasLoader.addItem(this, menu, label, action, null);
		final JMenuItem item2 = new JMenuItem();
		item2.setActionCommand(action);
		item2.addActionListener(this);
		if (foreground != null) {
			item2.setForeground(foreground);
		}
		if (background != null) {
			item1.setBackground(background);
			item2.setBackground(background);
		}
		menu.add(item1);
		menu.add(item2);
		item2.setText(name);
		return item2;
	}

	/**
	 * Pairs a label item that opens a file dialog with a check item that sends a separate toggle
	 * command; setItemText sets the check item's text, checked and enabled state from the file
	 * name.
	 */
	private JCheckBoxMenuItem addCheckItem(final JMenu menu, final String label, final String name, final String action, final String command) {
		final JMenuItem item1 = BasLoader.addItem(this, menu, label, action, null);
		final JCheckBoxMenuItem item2 = new JCheckBoxMenuItem();
		item2.setActionCommand(command);
		item2.addActionListener(this);
		if (foreground != null) {
			item2.setForeground(foreground);
		}
		if (background != null) {
			item1.setBackground(background);
			item2.setBackground(background);
		}
		menu.add(item1);
		menu.add(item2);
		setItemText(item2, name);
		return item2;
	}

	// 画面周囲の枠をスケールに合わせて計算する
	private Insets computeInsets() {
		final int scale = scaleValues[0];
		if (insets == null) {
			insets = new Insets(scaleValues[1] * scale / 100, scaleValues[2] * scale / 100, scaleValues[3] * scale / 100, scaleValues[4] * scale / 100);
		} else {
			insets.top = scaleValues[1] * scale / 100;
			insets.left = scaleValues[2] * scale / 100;
			insets.bottom = scaleValues[3] * scale / 100;
			insets.right = scaleValues[4] * scale / 100;
		}
		return insets;
	}

	/**
	 * Windowed mode turns RepaintManager double buffering on but off for the root and content
	 * panes; full screen turns it off entirely and hides the menu bar.
	 */
	private void updateBuffering() {
		this.menuBar.setVisible(!fullScreenActive && menuVisible);
		if (!fullScreenActive) {
			RepaintManager.currentManager(this).setDoubleBufferingEnabled(true);
			this.getRootPane().setDoubleBuffered(false);
			((JComponent)getContentPane()).setDoubleBuffered(false);
		} else {
			RepaintManager.currentManager(this).setDoubleBufferingEnabled(false);
		}
		return;
	}

	/**
	 * Resizes the window for a requested scale; ignored in full screen or for a fixed-size window,
	 * and validate then derives the actual scale from the new size.
	 */
	private void setScale(final int scale) {
		if (fullScreenActive || !isResizable()) {
			return;
		}

		int newScale = scale, width, height;
		Dimension actualSize = this.getPreferredSize();
		Dimension desiredSize = this.getSize();
		// A shrink request on a window whose size differs from its preferred size keeps the
		// current scale, which only snaps the window back to that scale's exact size.
		if (scale < scaleValues[0] && (!desiredSize.equals(actualSize))) {
			newScale = scaleValues[0];
		}
		// margin1 and margin2 are whatever the preferred size holds beyond the scaled screen and
		// border, such as the menu bar and frame decorations.
		final int margin1 = actualSize.width - scaleValues[0] * 640 / 100 - insets.left - insets.right;
		final int margin2 = actualSize.height - scaleValues[0] * 400 / 100 - insets.top - insets.bottom;
		// At or below 100% the window returns to the base size plus margins.
		if (newScale <= 100) {
			newScale = 100; //サイズを戻す
			width = baseWidth + margin1;
			height = baseHeight + margin2;
		} else {
			final Dimension s = Toolkit.getDefaultToolkit().getScreenSize();
			width = baseWidth * newScale / 100 + margin1;
			height = baseHeight * newScale / 100 + margin2;
			// スクリーン・サイズに収まるまで縮小する
			while (newScale > 100 && (width > s.width || height > s.height)) {
				newScale -= 25;
				width = baseWidth * newScale / 100 + margin1;
				height = baseHeight * newScale / 100 + margin2;
			}
		}
		// setSize is skipped only when neither the scale nor the window size would change.
		if (newScale != scaleValues[0] || !desiredSize.equals(actualSize)) {
			setSize(new Dimension(width, height));
		}
	}

	/**
	 * screenRect is [scale, width, height, bit depth, refresh rate]; a bit depth of 0 means the
	 * current depth.
	 */
	private void initFullScreen(final ConfigLoader config) {
		int scale = config.screenRect[0];
		int width = config.screenRect[1];
		int height = config.screenRect[2];
		if (scale > 0) {
			// Scales under 100 become 100, others snap to 25% steps; with width and height 0, 150%
			// yields a 960x600 mode. A scale of 0 or less keeps the given size.
			scale = (scale < 100) ? 100 : ((scale / 25) * 25);
			if (width == 0) {
				width = 640 * scale / 100;
			}
			if (height == 0) {
				height = 400 * scale / 100;
			}
		}

		// Full screen counts as failed until an exactly equal DisplayMode is found among the
		// device's modes.
		fullScreenFailed = true;
		swingFocusDisabled = false;
		try {
			gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
			final int bits = gd.getDisplayMode().getBitDepth();
			dmFull = new DisplayMode(width, height, (config.screenRect[3] == 0) ? bits : config.screenRect[3], config.screenRect[4]);
			if (gd.isFullScreenSupported()) {
				final DisplayMode dm[] = gd.getDisplayModes();
				for (int i = 0; i < dm.length; i++) {
					if (dm[i].equals(dmFull)) {
						fullScreenFailed = false;
						break;
					}
				}
				if (fullScreenFailed) {
					Utils.printWarning("FullScreen", new StringBuffer("Not Supported Mode (").append(describeMode(dmFull, scale)).append(")").toString());
					// Lists every available mode so a working width, height, depth and rate can be
					// configured.
					for (int i = 0; i < dm.length; i++) {
						Utils.println(describeMode(dm[i], -1));
					}
					return;
				}
			} else {
				Utils.printWarning("FullScreen", "Not Supported");
				return;
			}
			fullScreenScale = scale;
			fullScreenInsets = new Insets(0, 0, 0, 0);
			Utils.printLabeled("FullScreen", describeMode(dmFull, scale));
		} catch (NoSuchMethodError e) {
			Utils.printWarning("FullScreen", new StringBuffer("Not Supported (Java : ").append(System.getProperty("java.vm.version")).append(")").toString());
			swingFocusDisabled = true;
		}
		return;
	}

	/**
	 * Formats a mode as e.g. "960x600<150%>", then TAB, "32bit", TAB, "60Hz"; a scale under 100
	 * (such as the -1 used for listing) omits the percentage.
	 */
	private static String describeMode(final DisplayMode dm, final int scale) {
		return (new StringBuffer()).append(dm.getWidth()).append("x").append(dm.getHeight()).append(scale < 100 ? "\t" : new StringBuffer("<").append(scale).append("%>\t").toString()).append(dm.getBitDepth()).append("bit\t").append(dm.getRefreshRate()).append("Hz").toString();
	}

	// フルスクリーン・モードの切り替えを行う(再起動じゃない)
	private void toggleFullScreen() {
		if (fullScreenFailed) {
			return;
		}
		core.waitForPause();
		setVisible(false);
		this.menuBar.setVisible(false);
		if (fullScreenActive) {
			leaveFullScreen(true);
		} else {
			// Stays set for the whole full-screen session so validate does not recompute the
			// window scale; only leaveFullScreen clears it.
			fullScreenToggling = true;
			this.screen.setScale(this.fullScreenScale);

			this.gbc.insets = this.fullScreenInsets;
			this.grid.setConstraints(this.screen, this.gbc);

			// 現在の画面モードを記憶して、それを復元するようにしておく
			this.dmOriginal = this.gd.getDisplayMode();
			// setUndecorated may only be called while the frame is not displayable, so the native
			// peer is released first.
			if (this.isDisplayable()) {
				this.removeNotify();
			}

			// ついでにタイトルバーを消す
			this.setUndecorated(true);

			// フルスクリーン・モードへ
			gd.setFullScreenWindow(this);
			// Without display-mode changes the switch is undone without restoring a mode, since
			// none was changed, and full screen is marked failed so later toggles do nothing.
			if (gd.isDisplayChangeSupported()) {
				gd.setDisplayMode(this.dmFull);
				this.fullScreenActive = true;
			} else {
				Utils.printWarning(null, "setDisplayMode() Not Supported");
				leaveFullScreen(false);
				this.fullScreenFailed = true;
			}
		}
		updateBuffering();
		setVisible(true);
	}

	// フルスクリーン・モードから元に戻す
	private void leaveFullScreen(final boolean root) {
		// Puts back the windowed scale and the scaled border that entering full screen replaced.
		this.screen.setScale(this.scaleValues[0]);

		// ウインドウ・スケールを変更する
		this.gbc.insets = this.insets;
		this.grid.setConstraints(this.screen, this.gbc);

		// 記録しておいた画面モードを復元して、セットする
		if (root) {
			this.gd.setDisplayMode(this.dmOriginal);
		}

		// フルスクリーン・モードを解除する
		this.gd.setFullScreenWindow(null);

		// The peer is released again so the title bar can be restored with setUndecorated(false).
		if (this.isDisplayable()) {
			this.removeNotify();
		}

		this.setUndecorated(false);
		this.fullScreenActive = false;
		this.fullScreenToggling = false;
	}

	// UPDATE WINDOW TITLE
	private void updateTitle() {
		// Builds the speed tag: clockMode 0 with speedShift 2 gives " [x4]", with -1 " [1/2]";
		// boost replaces x or 1/ with *; clockMode 1 with shift 1 gives " [8MHz:S x2]".
		String text = (clockMode == 0) ? ((speedShift == 0) ? (boost ? " [*]" : "") : new StringBuffer().append((speedShift > 0) ? (boost ? " [*" : " [x") + (1 << speedShift) : (boost ? " [*/" : " [1/") + (1 << -speedShift)).append("]").toString()) : new StringBuffer().append(boost ? " [*" : " [").append((clockMode == 1) ? "8MHz:S" : "8MHz:H").append((speedShift == 0) ? "]" : new StringBuffer().append((speedShift > 0) ? (" x" + (1 << speedShift)) : (" /" + (1 << -speedShift))).append("]").toString()).toString();
		final String prefix = paused ? "[pause] j80 - PC-8000 Series Emulator" : "j80 - PC-8000 Series Emulator";
		// While romaji-to-kana input is on, the lock indicators are replaced by the <R/KANA> tag.
		if (romajiKana) {
			this.setTitle(new StringBuffer().append(prefix).append(text).append(" <R/KANA>").toString());
		} else {
			this.setTitle(new StringBuffer().append(prefix).append(text).append(kanaLocked ? " [KANA(ALT)]" : "").append(shiftLocked ? " [SHIFT]" : "").append(capsLocked ? " [CAPS]" : "").toString());
		}
	}



	/*##################################################################################################
	##                                                                                                ##
	##                                        EVENT HANDLER                                           ##
	##                                                                                                ##
	##################################################################################################*/

	// 動的リサイズ
	public final void validate() {
		if (!fullScreenToggling) {
			int scale;
			final Dimension actualSize = this.getPreferredSize();
			final Dimension desiredSize = this.getSize();
			final int margin1 = actualSize.width - scaleValues[0]*640/100 - insets.left - insets.right;  // 枠分だけ減算
			final int margin2 = actualSize.height - scaleValues[0]*400/100 - insets.top - insets.bottom;  // 枠分だけ減算
			scale = (desiredSize.width - margin1) * 100 / this.baseWidth;
			int newScale = (desiredSize.height - margin2) * 100 / this.baseHeight;
			newScale = ((scale < newScale) ? scale : newScale) / 25 * 25;
			// A size below 100% resets the scale to 100 and grows the window on any axis that is
			// now too small, so the screen is never drawn below full size.
			if (newScale < 100) {
				Utils.printLabeled("倍率変更", new StringBuffer().append(scaleValues[0]).append("% -> ").append(100).append("% (").append(newScale).append("%)").toString());
				this.scaleValues[0] = 100;
				(this.screen).setScale(100);
				scale = this.baseWidth + margin1;
				final int tempHeight = this.baseHeight + margin2;

				this.gbc.insets = this.computeInsets();
				this.grid.setConstraints(this.screen, this.gbc);

				desiredSize.width = scale > desiredSize.width ? scale : desiredSize.width;
				desiredSize.height = tempHeight > desiredSize.height ? tempHeight : desiredSize.height;
				this.setSize(desiredSize);
			} else if (newScale != this.scaleValues[0]) {

				Utils.printLabeled("倍率変更", new StringBuffer().append(scaleValues[0]).append("% -> ").append(newScale).append("%").toString());
				this.scaleValues[0] = newScale;
				(this.screen).setScale(newScale);
				this.gbc.insets = this.computeInsets();
				this.grid.setConstraints(this.screen, this.gbc);
				this.invalidate();
			}
		}
		super.validate();
		return;
	}

	/**
	 * Opening the window powers on the machine if started, closing exits, and iconifying pauses it
	 * like opening a menu.
	 */
	protected final void processWindowEvent(final WindowEvent e) {
		switch (e.getID()) {
			// 電源投入のトリガ
			case WindowEvent.WINDOW_OPENED:
				start();
				break;
			case WindowEvent.WINDOW_CLOSING:
				exit();
				break;
			case WindowEvent.WINDOW_ICONIFIED:
				menuSelectionChanged(true);
				break;
			case WindowEvent.WINDOW_DEICONIFIED:
				menuSelectionChanged(false);
				break;
		}
	}

	// キーが押された
	public final void keyPressed(final KeyEvent e) {
		final int cmd = e.getKeyCode();
		final int key;
		if (swingFocusDisabled) {
			key = cmd;
		} else {
			key = translateKey(e);
		}
		final int kls = ((key & 0x3000) >>> 8) | (key & 0x3ff);
		if (debug) {
			Utils.printLabeled("Key<Pressed> ", new StringBuffer("key=").append(kls).append(" cmd=").append(cmd).toString());
		}

		// メニューに処理を委譲するか判定する
		final KeyStroke stroke = KeyStroke.getKeyStroke(cmd, e.getModifiers());
		if (keyStrokes != null) {
			for (int i = 0; i < keyStrokes.length; i++) {
				if (keyStrokes[i].equals(stroke)) {
					return;
				}
			}
		}
		core.pressKey(kls);
	}

	// キーが離された(すべて)
	public final void keyReleased(final KeyEvent e) {
		final int kls;
		if (swingFocusDisabled) {
			kls = e.getKeyCode();
		} else {
			kls = translateKey(e);
		}
		final int key = ((kls & 0x3000) >>> 8) | (kls & 0x3ff);
		if (debug) {
			Utils.printLabeled("Key<Released>", new StringBuffer("key=").append(key).toString());
		}
		core.releaseKey(key);
	}

	public final void keyTyped(final KeyEvent e) { }

	// テンキーと右シフトのキーコードを変換する
	private int translateKey(final KeyEvent e) {
		final int keyCode = e.getKeyCode();
		switch (e.getKeyLocation()) {
			case KeyEvent.KEY_LOCATION_RIGHT:
				if (keyCode == KeyEvent.VK_SHIFT) {
					return 0x3FF;
				}
				return keyCode;
			case KeyEvent.KEY_LOCATION_NUMPAD:
				int keyKls;
				switch (keyCode) {
					case KeyEvent.VK_ENTER:
						return 0x3fe;
					case KeyEvent.VK_CLEAR:
						keyKls = 0x65;
						break;
					case KeyEvent.VK_PAGE_UP:
						keyKls = 0x69;
						break;
					case KeyEvent.VK_PAGE_DOWN:
						keyKls = 0x63;
						break;
					case KeyEvent.VK_END:
						keyKls = 0x61;
						break;
					case KeyEvent.VK_HOME:
						keyKls = 0x67;
						break;
					case KeyEvent.VK_LEFT:
						keyKls = 0x64;
						break;
					case KeyEvent.VK_UP:
						keyKls = 0x68;
						break;
					case KeyEvent.VK_RIGHT:
						keyKls = 0x66;
						break;
					case KeyEvent.VK_DOWN:
						keyKls = 0x62;
						break;
					case KeyEvent.VK_DELETE:
						keyKls = 0x6e;
						break;
					case KeyEvent.VK_INSERT:
						keyKls = 0x60;
						break;
					default:
						return keyCode;
				}
				// Before a remapped keypad code is returned, the core is told to clear keys with
				// this mask; keypad keys without a mapping return earlier and skip it.
				core.clearKeys(0xff0840);
				return keyKls;
		}
		return keyCode;
	}

	// マウス座標をタッチパネルまたはライトペンへ送る
	public final void sendPointer(final int x, final int y) {
		if (this.touchPanelActive) {
			core.pressPanel(x, y);
		} else if (this.lightPenActive) {
			this.core.setLightPenPosition(x, y);
		}
	}

	public final void refreshTouchPanel() {
		this.core.clearLightPenHit();
	}

	// メニュー・ホットキーのコマンド処理
	public final void actionPerformed(final ActionEvent e) {
		// Commands arriving while the menu bar reports itself busy are dropped entirely.
		if (menuBar.isBusy()) {
			return;
		}
		currentTime = System.currentTimeMillis();
		// Repeats are throttled: with commands at 0, 200 and 400 ms after the last handled one,
		// the second is dropped and moves the mark to 200, so the third is dropped too.
		if (currentTime - lastActionTime < 250L) { //0.25秒以内のホットキーは無視する
			lastActionTime = currentTime;
			return;
		}

		boolean errorFlag = false;
		File file;
		final String action = e.getActionCommand();
		if (action.startsWith("+")) {
			// The core is paused before any modal dialog; the resume at the end of this method
			// restarts it.
			core.waitForPause();
			if (action.equals("+CMT:1")) {
				file = BasLoader.openFile(this, "DataRecorder [PLAYER]", cassetteFilter, tapeFiles[0]); // CMTファイルをセットする
				if (file != null) {
					loadTape(file);
				}
			} else if (action.equals("+CMT:2")) {
				file = BasLoader.saveFile(this, "DataRecorder [RECORDER]", cmtFilter, tapeFiles[1], cassetteExtension); // CMTファイルをセットする
				if (file != null) {
					tapeFiles[1] = core.setRecorderFile(file);
					setItemText(recorderItem, core.getTapeFileName(true));
				}
			} else if (action.startsWith("+FDD:") && hasFloppy) {
				final int drive = Utils.parseAfterColon(action) - 1;
				// A save dialog is used for drives so a file name can be typed; mountDisk is
				// called with join set so drive 1 may also pick up drive 2.
				file = BasLoader.saveFile(this, new StringBuffer("MiniDiskUnit [DRIVE ").append(drive + 1).append("]").toString(), floppyFilter, diskFiles[drive], floppyExtensions[0]); // DISKファイルをセットする
				if (file != null) {
					mountDisk(drive, file, -1, true);
				}
			} else if (action.equals("+PRN")) {
				file = BasLoader.chooseFile(this, "Printer[PAPER]", null, true, printerFile, null); // PRNファイルをセットする
				if (file != null) {
					printerFile = core.setPaperFile(file);
					setItemText(paperItem, core.getPrinterName());
					// Attaching paper re-runs the printer-bank path with PRN=0 so the printer
					// volume menus are refreshed.
					updatePrinter("PRN=0");
				}
			} else if (action.equals("+TyperINP")) {
				file = BasLoader.chooseFile(this, "TyperINP", null, true, keyMapFiles[2]);
				if (file != null) {
					keyMapFiles[2] = core.openTyperFile(file);
				}
			} else if (action.equals("+LoadN80")) {
				file = BasLoader.openFile(this, "Load N80 File", n80Filter, n80File); // N80ファイルをロードする
				if (file != null) {
					n80File = core.loadRamCpu(file);
				}
			} else if (action.equals("+SaveN80")) {
				file = BasLoader.saveFile(this, "Save N80 File", n80Filter, n80File, ".n80"); // N80ファイルをダンプする
				if (file != null) {
					n80File = core.saveRamCpu(file);
				}
			} else if (action.equals("+LoadE88")) {
				file = BasLoader.openFile(this, "Load ExtRAM (PC-8801-02N)", e88Filter, e88File); // E88ファイルをロードする
				if (file != null) {
					e88File = core.loadExtRam(file);
				}
			} else if (action.equals("+SaveE88")) {
				file = BasLoader.saveFile(this, "Save ExtRAM (PC-8801-02N)", e88Filter, e88File, ".e88"); // E88ファイルをダンプする
				if (file != null) {
					e88File = core.saveExtRam(file);
				}
			} else if (action.equals("+KEY")) {
				file = BasLoader.openFile(this, "Key Map", keyMapFilter, keyMapFiles[0]); // KEYファイルをセットする
				if (file != null) {
					keyMapFiles[0] = core.loadKeyMap(0, file);
					// Choosing a key map by hand drops the override recorded by SetMap in slot 3;
					// slot 4 is the touch-panel counterpart.
					keyMapFiles[3] = null;
					keyMapItem.setText(keyMapFiles[0].getName());
				}
			} else if (action.equals("+TyperPNL")) {
				file = BasLoader.openFile(this, "Touch Panel", touchPanelFilter, keyMapFiles[1]); // PNLファイルをセットする
				if (file != null) {
					keyMapFiles[1] = core.loadKeyMap(1, file);
					keyMapFiles[4] = null;
					setItemText(typerItem, keyMapFiles[1].getName());
					updateTouchState();
				}
			} else if (action.startsWith("+CRT:")) {
				// Without crtItems there is only the single display file at index 0, whatever the
				// command number.
				final int item = (crtItems == null) ? 0 : (Utils.parseAfterColon(action) - 1);
				if (item == 0) {
					file = BasLoader.openFile(this, "Digital Display", digitalColorFilter, displayFiles[0]); // RGBファイルをセットする
				} else {
					file = BasLoader.openFile(this, "Analog Display", analogColorFilter, displayFiles[1]); // 512ファイルをセットする
				}
				if (file != null) {
					displayFiles[item] = core.loadDisplayFile(item, file);
					if (crtItems == null) {
						displayItem.setText(displayFiles[item].getName());
					} else {
						setItemText(crtItems[item], displayFiles[item].getName());
						crtItems[0].setSelected(item == 0);
						crtItems[1].setSelected(item == 1);
					}
					// The frame background follows the screen panel after a colour map is loaded,
					// so the border matches.
					this.setBackground(screen.getBackground());
				}
			} else if (action.equals("+About")) {
				BasLoader.showMessage(this, "j80 - PC-8000 Series Emulator\n" + j80.VERSION + "\nCopyright (c)2000-2013 Taro Example", "j80 - PC-8000 Series Emulator");
			} else if (action.equals("+Image")) {
				BasLoader.showMessage(this, core.buildStatusText(), "j80 - PC-8000 Series Emulator");
			} else {
				errorFlag = true;
			}
		} else if (action.equals("RESET")) {
			reset();
			paused = false;
			// RESET also clears the pause state and hides the paused touch-panel overlay.
			updateTouchImage();
		} else if (action.equals("RESET.clear")) {
			clearRamItem.setSelected(core.toggleFastMode());
		} else if (action.equals("Boost")) {
			boostItem.setSelected(boost = core.toggleDmaPause());
		} else if (action.startsWith("Doubler=")) {
			// The core's answer becomes the exponent shown in the title.
			speedShift = core.setDmaMode(BasLoader.getSelection(doublerGroup, action));
		} else if (action.startsWith("CLOCK=")) {
			if (clockGroup != null) {
				clockMode = core.setSoundMode(BasLoader.getSelection(clockGroup, action));
			}
		} else if (action.startsWith("MODE:")) {
			final int mode = Utils.parseAfterColon(action);
			// The port bit is toggled in the core and its new state is mirrored into the DIP item
			// and into the separate Hi-Res, 88VA and Normal Speed items for bits 10 and 18.
			final boolean mask = core.togglePortBit(mode);
			if (modeItems[mode] != null) {
				modeItems[mode].setSelected(mask);
			}
			if (mode == 10) {
				if (hiResItem != null) {
					hiResItem.setSelected(mask);
				}
				if (va88Item != null) {
					va88Item.setEnabled(mask);
				}
			} else if (mode == 18) {
				if (normalSpeedItem != null) {
					normalSpeedItem.setSelected(mask);
				}
			}
		} else if (action.startsWith("BASIC=")) {
			if (basicGroup != null) {
				core.applyBankMode(BasLoader.getSelection(basicGroup, action));
			}
		} else if (action.startsWith("Smooth=")) {
			core.setRomBank(BasLoader.getSelection(smoothGroup, action));
		} else if (action.equals("Exit")) {
			exit();
		} else if (action.equals("Pause")) {
			if (started) {
				if (action.equals("RESET")) {
					reset();
					paused = false;
				} else {
					paused = core.saveState();
				}
			}
			updateTouchImage();
		} else if (action.startsWith("CRT=")) {
			if (crtItems != null) { // displayItemと排他的
				final int crtMode = Utils.getInt(action);
				// CRT= passes its mode negated (1 becomes -1), while CRT8801= passes its selection
				// unchanged to the same latch call.
				core.setPortLatch(-crtMode);
				crtItems[0].setSelected(crtMode == 1);
				crtItems[1].setSelected(crtMode == 2);
			}
		} else if (action.startsWith("CRT8801=")) {
			if (crt8801Group != null) {
				core.setPortLatch(BasLoader.getSelection(crt8801Group, action));
			}
		} else if (action.equals("CRTC88VA")) {
			if (va88Item != null) {
				va88Item.setSelected(core.isTapeReady());
			}
		} else if (action.startsWith("FrameSkip=")) {
			core.setDeviceState(BasLoader.getSelection(frameSkipGroup, action));
		} else if (action.equals("LightPen")) {
			lightPenItem.setSelected(lightPenActive = core.toggleLightPen());
		} else if (action.equals("PCG8X00")) {
			if (pcg8x00Item != null) {
				pcg8x00Item.setSelected(core.toggleDebugBit(0));
			}
		} else if (action.equals("PCG8100:1")) {
			if (pcg8100Items != null) {
				boolean flag = core.toggleDebugBit(1);
				if (pcg8100Items[0] != null) {
					pcg8100Items[0].setSelected(flag);
				}
				pcg8100Items[1].setSelected(flag);
				pcg8100Items[2].setEnabled(flag);
			}
		} else if (action.equals("PCG8100:2")) {
			if (pcg8100Items != null) {
				pcg8100Items[2].setSelected(core.toggleDebugBit(2));
			}
		} else if (action.equals("PCG8100:3")) {
			if (pcg8100Items != null && pcg8100Items[3] != null) {
				pcg8100Items[3].setSelected(core.toggleDebugBit(3));
			}
		} else if (action.equals("RelaySound")) {
			if (relaySoundItem != null) {
				relaySoundItem.setSelected(core.isWriteProtected());
			}
		} else if (action.startsWith("VolumeSYS:")) {
			if (volumeGroups != null) {
				setVolume(0, action);
			}
		} else if (action.startsWith("VolumeBUS:")) {
			if (volumeGroups != null) {
				setVolume(1, action);
			}
		} else if (action.startsWith("VolumePRN:")) {
			if (volumeGroups != null) {
				setVolume(2, action);
			}
		} else if (action.equals("ResetKEY")) {
			requestFocus();
			core.pressStop();
		} else if (action.startsWith("Typer=")) {
			core.setKeyState(BasLoader.getSelection(typerGroup, action));
		} else if (action.equals("TyperPNL")) {
			// Toggles the touch panel: a loaded panel is removed, otherwise the SetMap override in
			// slot 4 or else the configured file in slot 1 is loaded if it exists.
			if (core.getTouchPanelName() != null) {
				core.loadKeyMap(1, null);
			} else {
				if (keyMapFiles[4] != null) {
					core.loadKeyMap(1, keyMapFiles[4]);
				} else {
					if (keyMapFiles[1].isFile()) {
						core.loadKeyMap(1, keyMapFiles[1]);
					}
				}
			}
			refreshTouchState();
		} else if (action.equals("TyperR2K")) {
			rome2kanaItem.setSelected(romajiKana = core.isCtrlOn());
		} else if (action.equals("SHIFT")) {
			shiftLockItem.setSelected(shiftLocked = core.isSwitchOn(64));  // bit 6のトグルスイッチを調べる
		} else if (action.equals("KANA")) {
			kanaLockItem.setSelected(kanaLocked = core.toggleKeyLock());
		} else if (action.equals("CAPS")) {
			if (capsLockItem != null) {
				capsLockItem.setSelected(capsLocked = core.isShiftOn());
			}
		} else if (action.equals("Blaster")) {
			autoBlasterItem.setSelected(core.isGraphOn());
		} else if (action.startsWith("Blaster=")) {
			autoBlasterItem.setSelected(core.isKeyDown(BasLoader.getSelection(blasterGroup, action)));
		} else if (action.equals("SetMap")) {
			// キーマップ・タッチパネルの変更
			File oldFile = (keyMapFiles[3] != null) ? keyMapFiles[3] : keyMapFiles[0];
			String name = core.getKeymapNameAt(0);
			File newFile;
			if (name == null) {
				keyMapFiles[3] = null;
				newFile = keyMapFiles[0];
			} else {
				newFile = keyMapFiles[3] = new File(name);
			}
			if (!newFile.equals(oldFile)) {
				core.loadKeyMap(0, newFile);
			}
			oldFile = (keyMapFiles[4] != null) ? keyMapFiles[4] : keyMapFiles[1];
			name = core.getKeymapNameAt(1);
			if (name == null) {
				keyMapFiles[4] = null;
				core.loadKeyMap(1, null);
			} else {
				newFile = keyMapFiles[4] = new File(name);
				// A panel that is already loaded from the same file is not reloaded.
				if (core.getTouchPanelName() != null && newFile.equals(oldFile)) {
					;
				} else {
					core.loadKeyMap(1, newFile);
				}
			}
			// A "* " prefix on the label marks a key map chosen through SetMap rather than by the
			// user.
			if (keyMapFiles[3] != null) {
				keyMapItem.setText(new StringBuffer("* ").append(keyMapFiles[3].getName()).toString());
			} else {
				keyMapItem.setText(keyMapFiles[0].getName());
			}
			refreshTouchState();
		} else if (action.startsWith("Delay=")) {
			core.setTapeDivider(BasLoader.getSelection(delayGroup, action));
		} else if (action.equals("CMT:1")) {
			// The player item toggles: a loaded tape is ejected and its search menu hidden,
			// otherwise the last tape file is reloaded if it still exists.
			if (core.getTapeFileName(false) != null) {
				core.loadTape(null, 0x01);
				tapePlayerItem.setSelected(false);
				searchMenu.setVisible(false);
			} else {
				if (tapeFiles[0].isFile()) {
					loadTape(tapeFiles[0]);
				}
			}
		} else if (action.startsWith("CMT:1=")) {
			// Matches the 1-based CMT:1=n commands of the search items built in loadTape.
			final int position = Utils.getInt(action);
			core.seekTapeTitle(position);
		} else if (action.equals("CMT:1+")) {
			core.seekTapeTitle(0);
		} else if (action.equals("CMT:1-")) {
			core.seekTapeTitle(-1);
		} else if (action.equals("CMT:1>")) {
			core.rewindTape();
		} else if (action.equals("CMT:1.pause")) {
			pauseItem.setSelected(core.isTapeMotorOn());
		} else if (action.startsWith("CMT:1.baud=")) {
			if (baudGroup != null) {
				core.setTapeBaudRate(BasLoader.getSelection(baudGroup, action));
			}
		} else if (action.equals("CMT:2")) {
			if (core.getTapeFileName(true) != null) {
				core.setRecorderFile(null);
				recorderItem.setSelected(false);
			} else {
				if (!tapeFiles[1].isDirectory()) {
					tapeFiles[1] = core.setRecorderFile(tapeFiles[1]);
					setItemText(recorderItem, core.getTapeFileName(true));
				}
			}
		} else if (action.startsWith("BUS=")) {
			updateBus(action);
		} else if (action.equals("PRN")) {
			if (core.getPrinterName() != null) {
				core.setPaperFile(null);
				paperItem.setSelected(false);
			} else if (!printerFile.isDirectory()) {
				printerFile = core.setPaperFile(printerFile);
				setItemText(paperItem, core.getPrinterName());
				updatePrinter("PRN=0");
			}
		} else if (action.startsWith("PRN=")) {
			updatePrinter(action);
		} else if (action.equals("Menu")) {
			if (!fullScreenActive) {
				// Showing or hiding the menu bar changes the window height: a window at its
				// preferred height follows the new preferred height, and a taller window is left
				// as it is.
				final boolean newFlag = !menuVisible;
				if (newFlag != menuVisible) {
					final Dimension desiredSize = this.getSize();
					final Dimension actualSize1 = this.getPreferredSize();
					this.menuVisible = newFlag;
					this.menuBar.setVisible(newFlag);
					if (desiredSize.height == actualSize1.height) {
						this.setSize(new Dimension(desiredSize.width, this.getPreferredSize().height));
					} else {
						final Dimension actualSize2 = this.getPreferredSize();
						if (desiredSize.height > actualSize2.height) {
							;
						} else {
							this.setSize(new Dimension(desiredSize.width, actualSize2.height));
						}
					}
				}
			}
		} else if (action.equals("FullScreen")) {
			toggleFullScreen();
		} else if (action.startsWith("Scale-=")) {
			final int delta = Utils.getInt(action);
			if (delta > 0) {
				// The step rounds up to whole 25% units: a delta of 10 moves one step of 25, a
				// delta of 30 moves 50.
				setScale(this.scaleValues[0] - ((delta + 24) / 25) * 25);
			}
		} else if (action.startsWith("Scale+=")) {
			final int delta = Utils.getInt(action);
			if (delta > 0) {
				setScale(this.scaleValues[0] + ((delta + 24) / 25) * 25);
			}
		} else if (action.equals("ScreenShot")) {
			core.saveScreenshot(screenshotDir);
		} else if (action.startsWith("Mixer=")) {
			if (core.checkDevice(Utils.getInt(action))) {
				// When the core reports the device, paused is set so the resume at the end of this
				// method is skipped.
				paused = true;
			}
		} else if (action.startsWith("Mixer.type=")) {
			if (mixerTypeGroup != null) {
				core.setTapeMode(BasLoader.getSelection(mixerTypeGroup, action));
			}
		} else if (action.startsWith("Debug:")) {
			switch (Utils.parseAfterColon(action)) {
				case 0x01:
					core.saveAllFiles(memFiles);
					break;
				case 0x02:
					// Debug:2 reloads ExtRAM and three memory snapshots from files named after
					// drive 1's image path with the extension replaced.
					if (diskFiles[0].isFile()) {
						String oldName = diskFiles[0].getPath();
						oldName = Utils.replaceExtension(oldName, ".e88");
						final String memName = Utils.replaceExtension(oldName, ".mem");
						core.loadExtRam(new File(oldName));
						core.loadSnapshot(new File(memName), 0);
						core.loadSnapshot(new File(memName), 1);
						core.loadSnapshot(new File(memName), 2);
					}
					break;
			}
		} else if (action.startsWith("DEBUG:")) {
			int mask = Utils.parseAfterColon(action);
			final boolean flag = core.toggleDebugFlag(mask);
			if (debugItems != null) {
				debugItems[mask].setSelected(flag);
			}
			// DEBUG:0 also switches this window's own logging of keys and touch coordinates, and
			// prints a legend of modifier masks.
			if (mask == 0) {
				Utils.printToggle("GUI Thread[TRACE]", flag);
				if (flag) {
					Utils.printLabeled(null, "--------------------");
					Utils.printLabeled(null, " SHIFT_MASK     = 1");
					Utils.printLabeled(null, " CTRL_MASK      = 2");
					Utils.printLabeled(null, " META_MASK      = 4");
					Utils.printLabeled(null, " ALT_MASK       = 8");
					Utils.printLabeled(null, " ALT_GRAPH_MASK = 32");
					Utils.printLabeled(null, "--------------------");
				}
				debug = flag;
			}
		} else if (hasFloppy) {
			if (action.equals("FDD")) { // PC-FDD
				driveOnlineItem.setSelected(core.setRecording(!core.isRecording()));
			} else if (action.equals("FDD.auto")) {
				;
			} else if (action.equals("FDD.wait")) {
				latencyItem.setSelected(core.isDiskReady());
			} else if (action.equals("FDD:*")) {
				for (int drive = 0; drive < diskFiles.length; drive++) {
					ejectDisk(drive, true);
				}
			} else if (action.startsWith("FDD:")) {
				// Side -1 is the plain drive toggle: an empty drive remounts its last file, a
				// loaded drive is ejected but keeps the file; FDD:d=s mounts image s.
				final int drive = Utils.parseAfterColon(action) - 1;
				final int side = Utils.getInt(action);
				if (side == -1) {
					if (diskSlots[drive] == -1) {
						if (diskFiles[drive].isFile()) {
							mountDisk(drive, diskFiles[drive], diskSlots[drive], false);
						}
					} else {
						ejectDisk(drive, false);
					}
				} else if (diskFiles[drive].isFile()) {
					mountDisk(drive, diskFiles[drive], side - 1, false);
				}
			}
		} else {
			errorFlag = true;
		}
		if (errorFlag) {
			Utils.printError(null, new StringBuffer("'").append(action).append("' Command Not Found").toString());
		}
		// paused is changed only by RESET, Mixer= and the Pause branch, so every other command
		// resumes emulation here.
		if (!paused) {
			core.resume();
		}
		updateTitle();
		updateCursor();
		lastActionTime = System.currentTimeMillis();
	}

	// VOLUME変更
	private void setVolume(final int port, final String action) {
		final int process = Utils.parseAfterColon(action) - 1;
		if (volumeGroups[port][process] == null) {
			return;
		}
		core.writeRam(port, process, BasLoader.getSelection(volumeGroups[port][process], action));
		return;
	}

	// メニューのテキストをセットする
	private static void setItemText(final JCheckBoxMenuItem item, final String name) {
		if (name == null) {
			item.setText("== empty ==");
			item.setSelected(false);
			item.setEnabled(false);
		} else {
			item.setText(name);
			item.setSelected(true);
			item.setEnabled(true);
		}
		return;
	}

	/**
	 * The label shows the SetMap override with "* ", else the configured panel file when it
	 * exists; the check mark follows whether the core has a panel loaded.
	 */
	private void refreshTouchState() {
		if (keyMapFiles[4] != null) {
			setItemText(typerItem, new StringBuffer("* ").append(keyMapFiles[4].getName()).toString());
		} else {
			if (keyMapFiles[1].isFile()) {
				setItemText(typerItem, keyMapFiles[1].getName());
			} else {
				setItemText(typerItem, null);
			}
		}
		typerItem.setSelected(core.getTouchPanelName() != null);
		updateTouchState();
	}

	// テープをセットする
	private void loadTape(final File file) {
		tapeFiles[0] = core.loadTape(file, 0x01);
		setItemText(tapePlayerItem, core.getTapeFileName(false));
		final String[] diskNames = core.getTapeTitles();
		if (diskNames == null) {
			searchMenu.setVisible(false);
			return;
		}

		JMenuItem[] searchItems1;
		if (diskNames.length >= searchItems.length) {
			searchItems1 = new JMenuItem[diskNames.length];
			for (int i = 0; i < searchItems.length; i++) {
				searchItems1[i] = searchItems[i];
			}
			for (int i = searchItems.length; i < diskNames.length; i++) {
				searchItems1[i] = BasLoader.addItem(this, searchMenu, "", new StringBuffer("CMT:1=").append(i + 1).toString(), null);
				final Font font = searchItems1[i].getFont();
				final Font sjistext = new Font("Monospaced", Font.PLAIN, font.getSize());
				searchItems1[i].setFont(sjistext);
			}
			searchItems = searchItems1;
		}
		for (int i = 0; i < diskNames.length; i++) {
			searchItems[i].setText(diskNames[i]);
			searchItems[i].setVisible(true);
		}
		for (int i = diskNames.length; i < searchItems.length; i++) {
			searchItems[i].setVisible(false);
		}
		searchMenu.setVisible(true);
	}

	// ドライブからディスクを取り出す(isRemoveならファイル登録も外す)
	private void ejectDisk(final int drive, final boolean isRemove) {
		final File oldFile = diskFiles[drive];
		final String[] names = core.getDiskInfo(drive);
		final int side = diskSlots[drive];
		core.setDiskImage(drive, null, 0);

		if (isRemove) {
			this.diskFiles[drive] = Utils.nearestDirectory(oldFile);
			diskSlots[drive] = -1;
			setItemText(diskDriveItems[drive], null);
			diskMenus[drive].setVisible(false);
		} else {
			diskSlots[drive] = -1;
			diskDriveItems[drive].setSelected(false);
			if (names.length > 1) {
				diskDriveItems[drive].setText(diskNames[drive][0]);
				diskItems[drive][side].setEnabled(true);
				diskMenus[drive].setText("== empty ==");
				diskMenus[drive].setVisible(true);
			}
		}

		// The freed image becomes selectable again in every other drive that has the same disk
		// file.
		if (side >= 0) {
			for (int i = 0; i < diskFiles.length; i++) {
				if (i != drive) {
					if ((diskFiles[i].equals(oldFile))) {
						diskDriveItems[i].setText(diskNames[i][0]);
						diskItems[i][side].setEnabled(true);
						diskMenus[i].setVisible(true);
					}
				}
			}
		}
		return;
	}

	// ドライブにディスクを接続させる
	private void mountDisk(final int drive, final File file, final int side, final boolean isJoin) {
		final File oldFile = this.diskFiles[drive];
		final int oldSide = this.diskSlots[drive];
		// The image the drive held before is released first in every drive sharing the old file.
		if (oldFile.isFile() && oldSide >= 0) {
			for (int i = 0; i < diskFiles.length; i++) {
				if (diskFiles[i].equals(oldFile)) {
					diskDriveItems[i].setText(diskNames[i][0]);
					diskItems[i][oldSide].setEnabled(true);
					diskMenus[i].setVisible(true);
				}
			}
		}

		// The core picks the actual slot when side is -1; the recorded slot is read back from the
		// core instead of trusting the request.
		diskFiles[drive] = core.setDiskImage(drive, file, side);
		diskSlots[drive] = core.getDiskStatus(drive);

		if (diskFiles[drive].isFile()) {
			diskNames[drive] = core.getDiskNamesAt(drive);
			final File directory = Utils.nearestDirectory(diskFiles[drive]);
			final String[] names = core.getDiskInfo(drive);
			// The item list is grown when the file holds at least as many images as there are
			// items; the extra items send FDD:d=s with the next 1-based numbers.
			if (names.length >= diskItems[drive].length) {
				final JMenuItem[] array = new JMenuItem[names.length];
				for (int i = 0; i < diskItems[drive].length; i++) {
					array[i] = diskItems[drive][i];
				}
				for (int i = diskItems[drive].length; i < names.length; i++) {
					array[i] = BasLoader.addItem(this, diskMenus[drive], "", new StringBuffer("FDD:").append(drive + 1).append("=").append(i + 1).toString(), background);
				}
				diskItems[drive] = array;
			}
			// mask counts images of this file not mounted in any drive, e.g. a two-image file
			// mounted in drives 1 and 2 gives 0, which hides the image menus.
			int mask = names.length;
			for (int i = 0; i < diskFiles.length; i++) {
				if (!diskFiles[i].equals(diskFiles[drive])) {  // 処理対象外ファイル
					continue;
				}
				if (diskSlots[i] >= 0) {
					mask--;
				}
			}
			setItemText(diskDriveItems[drive], (mask == 0) ? diskNames[drive][0] : diskNames[drive][1]);
			diskMenus[drive].setText(names[diskSlots[drive]]);
			diskMenus[drive].setVisible(mask > 0);

			for (int i = 0; i < diskItems[drive].length; i++) {
				if (i < names.length && names[i] != null) {
					diskItems[drive][i].setText(names[i]);
					diskItems[drive][i].setVisible(true);
				} else {
					diskItems[drive][i].setVisible(false);
				}
				diskItems[drive][i].setEnabled(true);
			}

			for (int i = 0; i < diskFiles.length; i++) {
				if (diskFiles[i].equals(diskFiles[drive])) {
					if (i != drive && diskSlots[i] >= 0) {
						diskItems[drive][diskSlots[i]].setEnabled(false);
					}
					if (diskSlots[i] == -1 && mask == 0) {
						setItemText(diskDriveItems[i], null);
						diskMenus[i].setVisible(false);
						diskFiles[i] = directory;
					} else {
						diskDriveItems[i].setText(mask > 0 ? diskNames[i][0] : diskNames[i][1]);
						diskMenus[i].setVisible(mask > 0);
					}
					diskItems[i][diskSlots[drive]].setEnabled(false);
				} else {
					// Drives whose file no longer exists are reset to the new image's directory
					// and marked empty, so their dialogs start there.
					if (!diskFiles[i].isFile()) {
						diskFiles[i] = directory;
						diskSlots[i] = -1;
					}
				}
			}
			// Mounting a multi-image file into drive 1 through the dialog also fills an empty
			// drive 2 with a free image; the nested call passes join false, so it cannot recurse
			// again.
			if (isJoin && diskFiles.length > 1 && drive == 0 && !diskFiles[1].isFile() && mask > 0) {
				mountDisk(1, file, -1, false);
			}
		} else {
			setItemText(diskDriveItems[drive], null);
			diskMenus[drive].setVisible(false);
		}
		return;
	}

	// 拡張バスのボードを変更
	private void updateBus(final String action) {
		if (core.selectBank(BasLoader.getSelection(busGroup, action))) {
			if (volumeMenus == null) {
				return;
			}
			for (int i = 0; i < 4; i++) {
				final String name = core.readDeviceString(1, i);
				final boolean flag = (name != null);
				volumeMenus[1][i].setText(flag ? name : "BUS : == NC ==");
				volumeMenus[1][i].setEnabled(flag);
				volumeMenus[1][i].setVisible(flag || i == 0);
				BasLoader.setSelection(volumeGroups[1][i], core.readRam(1, i));
			}
		}
		return;
	}

	// プリンタバンクを変更
	private void updatePrinter(final String action) {
		if (core.selectPrinterBank(BasLoader.getSelection(printerGroup, action))) {
			if (volumeMenus == null) {
				return;
			}
			for (int i = 0; i < 4; i++) {
				final String name = core.readDeviceString(2, i);
				final boolean flag = (name != null);
				volumeMenus[2][i].setText(flag ? name : "PRN : == NC ==");
				volumeMenus[2][i].setEnabled(flag);
				volumeMenus[2][i].setVisible(flag || i == 0);
				BasLoader.setSelection(volumeGroups[2][i], core.readRam(2, i));
			}
		}
		return;
	}

	/**
	 * Does nothing until the machine is powered on, so opening the window leaves a powered-off
	 * machine stopped.
	 */
	private void start() {
		if (!this.started) {
			return;
		}
		core.start();
	}

	// リセット
	private void reset() {
		if (!this.started) {
			this.started = true;
			resetItem.setText("RESET");
			start();
		} else if (hasFloppy) {
			if (resetAutoItem.isSelected()) {
				boolean flag = false;
				for (int drive = 0; drive < diskFiles.length; drive++) {
					flag |= diskDriveItems[drive].isSelected();
				}
				driveOnlineItem.setSelected(core.setRecording(flag));
			}
			core.reset();
		} else {
			core.reset();
		}
	}

	// 終了処理を行う
	private void exit() {
		core.exit();
		if (touchPanelImage != null) {
			touchPanelImage.flush();
		}
		if (fullScreenActive) {
			toggleFullScreen();
		}
		System.exit(0);
	}

	// マウスカーソルを変更する
	private void updateCursor() {
		if (!this.started || this.paused) {
			(this.screen).setCursor(this.cursors[1]);
		} else if (this.touchPanelActive) {
			(this.screen).setCursor(this.cursors[2]);
		} else if (this.lightPenActive) {
			(this.screen).setCursor(this.cursors[1]);
		} else {
			(this.screen).setCursor(this.cursors[0]);
		}
	}

	// タッチパネル表示
	private void updateTouchState() {
		// Any non-null tooltip text, even empty, registers the panel with Swing's tooltip manager
		// so tooltips are requested; null unregisters it.
		this.touchPanelActive = (core.getTouchPanelName() != null);
		if (this.touchPanelActive) {
			(this.screen).setToolTipText("");
		} else {
			(this.screen).setToolTipText(null);
		}
		updateTouchImage();
	}

	// ツールチップをセットする
	public final String lookupTouch(final int x, final int y) {
		if (debug) {
			Utils.printInline("TouchPanel", new StringBuffer("X=").append(x).append(" Y=").append(y).append("    \r").toString());
		}
		if (!this.touchPanelActive) {
			return null;
		}
		return core.getPanelText(x, y);
	}

	// 一時停止中はタッチパネルと同名のPNG画像を重ねて表示する
	private void updateTouchImage() {
		if (touchPanelActive && paused) {
			final File activeFile = (keyMapFiles[4] != null) ? keyMapFiles[4] : keyMapFiles[1];
			if (!activeFile.equals(touchPanelFile)) {
				touchPanelFile = activeFile;
				if (touchPanelImage != null) {
					touchPanelImage.flush();
					touchPanelImage = null;
				}
				try {
					final String path = Utils.replaceExtension(touchPanelFile.getCanonicalPath(), ".png");
					final File panelFile = new File(path);
					if (panelFile.exists() && panelFile.isFile()) {
						touchPanelImage = waitForImage(Toolkit.getDefaultToolkit().getImage(path));
					}
				} catch (IOException e) {
					;
				}
			}
			screen.setOverlay(touchPanelImage);
		} else {
			screen.setOverlay((Image)null);
		}
	}

	// 画像の読み込み終了まで待機する
	private Image waitForImage(final Image img) {
		final MediaTracker tracker = new MediaTracker(this);
		tracker.addImage(img, 0);
		try {
			tracker.waitForID(0);
		} catch (InterruptedException ie) {
			;
		}
		return img;
	}

	/**
	 * Opening a menu or iconifying pauses the core and shows the default cursor; closing it
	 * restarts frame delivery unless the user paused, then restores the normal cursor.
	 */
	public final void menuSelectionChanged(final boolean isIncluded) {
		if (isIncluded) {	// 描画を強制停止する
			this.screen.setCursor(cursors[1]); // マウスカーソルを標準に
			this.core.waitForPause();
			return;
		}
		if (!this.paused) {	// 描画を再開する
			this.core.setFrameDelay(100);
		}
		updateCursor();
		return;
	}
}
