/*
 * Builds and drives one emulated machine of a family of models numbered 0 to 6. The constructor
 * picks the model from the first filled ROM slot of the ConfigLoader. It then wires a matching
 * sound board, video controller, memory object and port handler around one shared 65536-entry VRAM
 * array, and can add a second CPU for a mini disk unit linked through diskLink. The run method
 * executes on the thread made by start and runs the main CPU in slices of 6656 cycles. Each step's
 * cycles go to the CRTC, the sound output, the cassette timer and the disk CPU, and the printer
 * clock and keyboard tick once per slice. Other threads steer it through volatile flags:
 * waitForPause asks the loop to stop at the next slice boundary and waits for stopped,
 * setFrameDelay or resume lets it continue, and exit ends the thread.
 */
package emu.pc88;

import hal8999.j80.sound.chip.RhythmVoice;
import clock.ClockBase;
import clock.YearClock;
import hal8999.j80.core.cpu.BasLoader;
import hal8999.j80.core.cpu.DeviceScheduler;
import hal8999.j80.disk.DiskController;
import emu.io.PortMap;
import emu.io.PulseChannels;
import emu.io.RamBank;
import hal8999.j80.peripheral.CassetteDeck;
import hal8999.j80.peripheral.KanjiRom;
import hal8999.j80.peripheral.Keyboard;
import hal8999.j80.peripheral.PrinterUnit;
import hal8999.j80.peripheral.TapeDecoder;
import emulator.memory.BankedMemory;
import emulator.memory.GraphicsVramMemory;
import emulator.memory.MainMemory;
import emulator.memory.MemoryMap;
import emulator.memory.TextVramMemory;
import emu.ports.IoRegisterMapA;
import emu.ports.IoRegisterMapB;
import emu.ports.PortHandlerBase;
import emu.ports.PortMapA;
import emu.ports.PortMapB;
import emu.ports.PortMapPrimary;
import emu.ports.PortMapSecondary;
import emu.ports.PortMapperExtended;
import emu.ports.PortMapperPrimary;
import app.sound.output.SoundOutput;
import hal8999.j80.c.d.board.SoundBoard;
import hal8999.j80.sound.SoundChip;
import hal8999.j80.c.d.sound.OnboardOpnBoard;
import hal8999.j80.c.d.sound.OpnPcgBoard;
import hal8999.j80.c.d.sound.OpnaBoard;
import hal8999.j80.c.d.sound.PcgBoard;
import hal8999.j80.c.d.sound.PsgBoard;
import hal8999.j80.c.d.sound.SoundSource;
import hal8999.video.ColorLayer;
import hal8999.video.Crtc;
import hal8999.video.Crtc2;
import hal8999.video.TileLayerRenderer;
import hal8999.video.TileRenderer;
import hal8999.video.VideoRenderer;
import hal8999.util.ChoiceList;
import hal8999.util.Utils;

import java.io.File;

/**
 * Runs as the Runnable of the thread created by start. run chooses its inner loop from model,
 * ready, paused, soundEnabled, dmaMode and recordingOn only when a run begins after a pause, so
 * setters for those values call waitForPause first. Setters that pause, such as reset, selectBank
 * or the file loaders, never resume the VM themselves; a caller must follow up with resume or
 * setFrameDelay.
 */
public final class EmulatorCore implements Runnable {
   /** Host display panel. */
   private ScreenPanel display;

   /** Interrupt source of the main CPU. */
   private TapeDecoder interrupts;

   /** Main memory. */
   private BankedMemory memory;

   /** Video controller. */
   private Crtc crtc;

   /** Sound output. */
   private SoundOutput soundOutput;

   /** Printer. */
   private PrinterUnit printer;

   /** Cassette data recorder. */
   private CassetteDeck cassette;

   /**
    * Assigned in every constructor branch except the model 0 one, where it stays null.
    */
   private KanjiRom kanjiRom;

   /** Keyboard. */
   private Keyboard keyboard;

   /** Main CPU. */
   private DeviceScheduler cpu;

   /**
    * Handed to every port handler and to the disk unit's PortMap. This class enables it from
    * recordingOn only after a disk unit exists, and reset switches it off before resetting the
    * devices.
    */
   private PulseChannels diskLink;

   /** I/O port handler of the main CPU. */
   private PortHandlerBase portHandler;

   /** Selected machine model. */
   private int model;

   /**
    * Settings tables taken from loader.portMappings, indexed first by group, then by that group's
    * entry from bankIndex, then by address. selectBank and selectPrinterBank pass portStates[1][i]
    * and portStates[2][i] to soundOutput, and writeRam and readRam edit the selected table.
    */
   private int[][][] portStates;

   /** Selected entry per settings group. */
   private int[] bankIndex = new int[] { 0, -1, -1 };

   /**
    * Starts from loader.clearOnStart and is flipped by toggleFastMode. reset passes it to crtc,
    * soundOutput, memory and the disk RAM, so a change only matters at the next reset.
    */
   private boolean fastMode;

   /**
    * True only when setSoundMode gets a positive value on a model 6 machine. It selects the run
    * branches that halve the cycles passed on per step, and it clears bit 7 of portMask.
    */
   private boolean soundEnabled;

   /**
    * When set, run takes the advance/throttle path instead of fill/execute and passes the flag to
    * setRealtime and throttle. It also cancels the first-frame sound prefill if it is set when the
    * first pass starts.
    */
   private boolean paused;

   /**
    * Scaling exponent for main CPU cycles. 0 passes them unchanged, a negative value -n multiplies
    * each step's count by 2 to the n, and a positive n divides it by 2 to the n with the remainder
    * carried between steps. Set from loader.ramChoice and by setDmaMode.
    */
   private int dmaMode;

   /** DIP switch bits. */
   private int portMode;

   /**
    * Low six bits of portMode with bits 6 and 7 forced on. It is recomputed wherever portMode
    * changes, in the constructor and in togglePortBit.
    */
   private int portLow;

   /**
    * portMode shifted right by 12, so bits 12 to 19 of the switch word land in bits 0 to 7.
    */
   private int portHigh;

   /**
    * Starts at 0xFF. setSoundMode keeps bits 0 to 6 and sets bit 7 only while soundEnabled is
    * false.
    */
   private int portMask;

   /**
    * Bit 0 of the last setFastMode argument. While it is set, every finished slice calls
    * interrupts.setBit(2); reset clears it.
    */
   private boolean debugTrace;

   /** Cycles carried over into the next slice. */
   private int cycleCarry;

   /**
    * Holds soundOutput.isEnabled after construction, then soundOutput.restartLine at the start of
    * each pass. Together with paused it picks fill/execute or advance/throttle, it decides whether
    * toggleDebugFlag can reach soundOutput, and it is bit 3 of getState.
    */
   private boolean ready;

   /** Mini disk unit memory. */
   private RamBank diskUnit;

   /** Mini disk unit controller. */
   private DiskController diskController;

   /** I/O ports of the mini disk unit. */
   private PortMap diskPorts;

   /** CPU of the mini disk unit. */
   private DeviceScheduler diskCpu;

   /** Whether the mini disk unit is online. */
   private boolean recordingOn;

   /** Virtual machine loop thread. */
   private Thread thread;

   /** True until the first frame has run. */
   private boolean started = true;

   /** If true, the VM loop is active. */
   private volatile boolean running;

   /** Cleared to make the VM loop pause after the current frame. */
   private volatile boolean keepRunning = true;

   /** Set while the VM loop is paused. */
   private volatile boolean stopped;

   /** Millisecond delay between frames. */
   private int frameDelay = 10;

   /** Cleared while the sound board is being exchanged. */
   private boolean allowSound = true;

   /** Cleared while the printer output is being exchanged. */
   private boolean allowPrint = true;

   /** Cycle balance of the disk unit CPU. */
   private int cycleRemainder;

   /** Packed bitflags controlling TRACE display. */
   private int debugFlags;

   /** Builds the switch choices of a model. */
   public static final ChoiceList dipSwitchesFor(int tag) {
      // Returns null for any tag without a case. The constructor only asks for model numbers 0 to
      // 6, all of which have a case; tags 10, 15 and 16 build other option lists that this class
      // never requests itself.
      ChoiceList choices = null;

      switch (tag) {
      case 0:
         // Only the seventh label is filled for model 0; the null entries are passed to ChoiceList
         // as they stand.
         choices = new ChoiceList(
            new String[] { null, null, null, null, null, null, "WAIT" },
            null, 0xFFFFF);
         break;
      case 1:
         choices = new ChoiceList(
            new String[] { "N-BASIC", "SW7", "SW6", "SW5", "SW4", "SW3", "Memory WAIT", "SW1 (no use)" },
            null, 0xFFFFF);
         break;
      case 2:
         // The int array matches the label array in length, 10 entries each, in the same order.
         choices = new ChoiceList(
            new String[] { "N80SR-BASIC", "N-BASIC", null, null, null, null, "Memory WAIT", "Bus 1 Compatible", "N80 : Normal Speed", "SW6 (no use)" },
            new int[] { 1, 0, -1, -1, -1, -1, 6, 9, 8, 7 },
            0xFFFFF);
         break;
      case 3:
      case 4:
         // Models 3 and 4 share one list of 22 labels with 22 ints.
         choices = new ChoiceList(
            new String[] { "TERMINAL", "N-BASIC", null, null, "Memory WAIT", "Disable CMD SING",
               null, "N88 : 80 column", "N88 : 25 line", null, null,
               null, null, "SW1-5 : S ON", "SW1-6 : DEL ON", null,
               "SW2-1 : Parity ON", "SW2-2 : even", "SW2-3 : 8bit", "SW2-4 : StopBit=2", "SW2-5 : X ON", "SW2-6 : Half Duplex" },
            new int[] { 1, 0, 10, -2, 6, 11,
               -2, 2, 3, -1, -1,
               -1, -2, 4, 5, -2,
               12, 13, 14, 15, 16, 17 },
            0xFFFFF);
         break;
      case 5:
         // Model 5 list: 22 labels and 22 ints.
         choices = new ChoiceList(
            new String[] { "TERMINAL", null, null, null, "Memory WAIT", "Disable CMD SING", "Bus 1 Compatible", null, "SW1-10 (no use)", null, "N88 : 80 column", "N88 : 25 line", null, "SW1-4 : S ON", "SW1-5 : DEL ON", null, "SW2-1 : Parity ON", "SW2-2 : even", "SW2-3 : 8bit", "SW2-4 : StopBit=2", "SW2-5 : X ON", "SW2-6 : Half Duplex" },
            new int[] { 1, 10, 18, -2, 6, 11, 9, -1, 7, -2, 2, 3, -2, 4, 5, -2, 12, 13, 14, 15, 16, 17 },
            0xFFFFF);
         break;
      case 6:
         // Same layout as model 5 with one null slot fewer, giving 21 labels and 21 ints.
         choices = new ChoiceList(
            new String[] { "TERMINAL", null, null, "Memory WAIT", "Disable CMD SING", "Bus 1 Compatible", null, "SW1-10 (no use)", null, "N88 : 80 column", "N88 : 25 line", null, "SW1-4 : S ON", "SW1-5 : DEL ON", null, "SW2-1 : Parity ON", "SW2-2 : even", "SW2-3 : 8bit", "SW2-4 : StopBit=2", "SW2-5 : X ON", "SW2-6 : Half Duplex" },
            new int[] { 1, 10, -2, 6, 11, 9, -1, 7, -2, 2, 3, -2, 4, 5, -2, 12, 13, 14, 15, 16, 17 },
            0xFFFFF);
         break;
      case 10:
         // A three-entry selection list rather than a switch mask.
         choices = new ChoiceList(
            new String[] { "4MHz", "8MHz S", "8MHz H" }, 0);
         break;
      case 15:
         choices = new ChoiceList(
            new String[] { "x1/8", "x1/4", "x1/2", "x1", "x2", "x4", "x8", "x16" },
            -3, 0);
         break;
      case 16:
         // The 0x1F mask covers exactly the five trace labels, one bit each.
         choices = new ChoiceList(
            new String[] { "Trace : SYSTEM", "Trace : MEMORY", "Trace : CRTC", "Trace : SOUND", "Trace : DISK" },
            null, 0x1F);
         break;
      default:
         break;
      }

      return choices;
   }

   /**
    * Builds the ROM version list for models 5 and 6 from the index that computeBankState gives,
    * and returns null for any other model. The constructor calls it only in the branches that set
    * model 5 or 6. The model 5 list leaves index 2 empty, which matches computeBankState never
    * returning 2 outside model 6.
    */
   private static final ChoiceList romOptionsFor(int tag, int val) {
      ChoiceList choices = null;

      switch (tag) {
      case 5:
         choices = new ChoiceList(
            new String[] { "N-BASIC", "N88-BASIC V1", null, "N88-BASIC V2" }, val);
         break;
      case 6:
         choices = new ChoiceList(
            new String[] { "N-BASIC", "N88-BASIC V1S", "N88-BASIC V1H", "N88-BASIC V2" }, val);
         break;
      default:
         break;
      }

      return choices;
   }

   /**
    * Constructs VM from latest configuration settings.
    */
   public EmulatorCore(ConfigLoader loader) {
      // The constructor both reads and writes loader. Each branch stores the model flags, a model
      // name if none is set, the PCG name, the DIP choice list and the filtered mode back into it.
      fastMode = loader.clearOnStart;
      portStates = loader.portMappings;
      debugFlags = loader.delayCounter.selectedValue;

      // Drum sample files are set statically before any sound board is built.
      RhythmVoice.setSampleFiles(loader.drumSamples);

      SoundSource sound;

      // diskLink, interrupts and cassette are needed by every model, so they exist before the
      // model branch.
      diskLink = new PulseChannels();
      interrupts = new TapeDecoder();
      cassette = new CassetteDeck (loader, interrupts);

      // The same VRAM array is handed to both the video object and the memory object of whichever
      // branch runs.
      int[] vram = new int[65536];

      // The model comes from the first filled ROM slot in the order 19, 10, 8, 5, and with none of
      // these the model 0 branch runs. Under slot 19, enhanceMode 0 or 1 gives model 5, 2 gives
      // model 6, and any other value gives model 6 with an OpnaBoard.
      if (loader.romNames[19] != null) {
         if (loader.enhanceMode < 2) {

            /* PC-8801mkIISR / PC-8801mkIIFR */

            model = configureModel(loader, 5);
            // A default name is written only when the loader has none yet, so a name set elsewhere
            // survives.
            if (loader.enhanceMode == 0) {
               if (loader.modelName == null) {
                  loader.modelName = "PC-8801mkIISR";
               }
            } else if (loader.modelName == null) {
               loader.modelName = "PC-8801mkIIFR";
            }

            loader.pcgName = "PCG8800";

            loader.dipLabel = "DIP/Jumper SW";
            loader.dipChoice = dipSwitchesFor(model);
            // The stored mode is cut to 20 bits and bit 8 is forced on before the DIP choice list
            // filters it. The filtered value becomes both portMode and loader.mode.
            int mode = loader.dipChoice.select(loader.mode & 0xFFFFF | 0x100);

            portMode = loader.mode = mode;

            // Must come after portMode is set, because computeBankState reads it.
            loader.versionChoice = romOptionsFor(model, computeBankState());

            loader.hasPcg = true;

            OpnPcgBoard board;
            // One board object serves twice: as the generic sound source later given to
            // SoundOutput.create, and as the typed board the port handler receives.
            sound = board = new OpnPcgBoard (loader, mode, interrupts);
            // Model 5 gives the printer a ClockBase, while both model 6 branches use a YearClock.
            printer = new PrinterUnit (new ClockBase());
            keyboard = new Keyboard (loader, false, false);

            // The tileset array is shared by the display and the memory map in the same way as
            // vram.
            int[] tileset = new int[16384];
            ColorLayer display = new ColorLayer (loader, mode, interrupts, vram, tileset);

            crtc = display;

            MemoryMap mem = new MemoryMap (loader, mode, vram, tileset, display);

            memory = mem;

            // The second argument is true only for enhanceMode 1.
            kanjiRom = new KanjiRom (loader, loader.enhanceMode == 1);
            // Each model branch chooses its own port handler class. Every one receives this core,
            // the interrupt source, the memory, display and sound board, the keyboard, printer,
            // cassette and diskLink.
            portHandler = new IoRegisterMapB (this, interrupts, mem,

                   display, board, keyboard, printer, cassette, kanjiRom, diskLink);

         } else if (loader.enhanceMode == 2) {

            /* PC-88 (8 MHz) */

            model = configureModel(loader, 6);
            if (loader.modelName == null) {
               loader.modelName = "PC-88(8MHz)";
            }

            loader.pcgName = "PCG8800";

            loader.dipLabel = "DIP/Jumper SW";
            loader.dipChoice = dipSwitchesFor(model);
            int mode = loader.dipChoice.select(loader.mode & 0xFFFFF | 0x100);

            portMode = loader.mode = mode;

            loader.versionChoice = romOptionsFor(model, computeBankState());

            loader.hasPcg = true;

            OpnPcgBoard board;
            sound = board = new OpnPcgBoard (loader, mode, interrupts);
            // Both model 6 branches use a YearClock for the printer and pass true as the last
            // Keyboard argument.
            printer = new PrinterUnit (new YearClock());
            keyboard = new Keyboard (loader, false, true);

            int[] tileset = new int[16384];
            ColorLayer display = new ColorLayer (loader, mode, interrupts, vram, tileset);

            crtc = display;

            MemoryMap mem = new MemoryMap (loader, mode, vram, tileset, display);

            memory = mem;

            // Model 6 always passes true here.
            kanjiRom = new KanjiRom (loader, true);
            portHandler = new PortMapPrimary (this, interrupts, mem,

                   display, board, keyboard, printer, cassette, kanjiRom, diskLink);

         } else {

            /* PC-88 (8 MHz) with OPNA */

            model = configureModel(loader, 6);
            if (loader.modelName == null) {
               loader.modelName = "PC-88(8MHz)+OPNA";
            }

            loader.pcgName = "PCG8800";

            loader.dipLabel = "DIP/Jumper SW";
            loader.dipChoice = dipSwitchesFor(model);
            int mode = loader.dipChoice.select(loader.mode & 0xFFFFF | 0x100);

            portMode = loader.mode = mode;

            loader.versionChoice = romOptionsFor(model, computeBankState());

            loader.hasPcg = true;

            OpnaBoard board;
            // Wiring matches the previous branch except for the OpnaBoard and PortMapSecondary.
            sound = board = new OpnaBoard (loader, mode, interrupts);
            printer = new PrinterUnit (new YearClock());
            keyboard = new Keyboard (loader, false, true);

            int[] tileset = new int[16384];
            ColorLayer display = new ColorLayer (loader, mode, interrupts, vram, tileset);

            crtc = display;

            MemoryMap mem = new MemoryMap (loader, mode, vram, tileset, display);

            memory = mem;

            kanjiRom = new KanjiRom (loader, true);
            portHandler = new PortMapSecondary (this, interrupts, mem,

                   display, board, keyboard, printer, cassette, kanjiRom, diskLink);
         }

      } else if (loader.romNames[10] != null) {

         /* PC-8801 / PC-8801mkII */

         if (loader.enhanceMode == 0) {
            // enhanceMode 0 gives model 3, and any other value gives model 4.
            model = configureModel(loader, 3);
            if (loader.modelName == null) {
               loader.modelName = "PC-8801";
            }
         } else {
            model = configureModel(loader, 4);
            if (loader.modelName == null) {
               loader.modelName = "PC-8801mkII";
            }
         }

         loader.pcgName = "PCG8800";

         loader.dipLabel = "DIP/Jumper SW";
         loader.dipChoice = dipSwitchesFor(model);
         // Here bits 7 to 9, 18 and 19 are forced on before filtering.
         int mode = loader.dipChoice.select(loader.mode & 0xFFFFF | 0xC0380);

         portMode = loader.mode = mode;

         // Unlike the model 5 and 6 branches, models 0 to 4 leave loader.versionChoice untouched.
         loader.hasPcg = true;

         PcgBoard board;
         // PcgBoard is built without the interrupt source that the model 5 and 6 boards receive.
         sound = board = new PcgBoard (loader, mode);
         printer = new PrinterUnit (new ClockBase());
         keyboard = new Keyboard (loader, false, false);

         int[] tileset = new int[16384];
         VideoRenderer display = new VideoRenderer (loader, mode, interrupts, vram, tileset);

         crtc = display;

         MainMemory mem = new MainMemory (loader, mode, vram, tileset, display);

         memory = mem;

         kanjiRom = new KanjiRom (loader, false);
         portHandler = new PortMapB (this, interrupts, mem,

            display, board, keyboard, printer, cassette, kanjiRom, diskLink);

      } else if (loader.romNames[8] != null) {

         /* PC-8001mkIISR */

         model = configureModel(loader, 2);
         if (loader.modelName == null) {
            loader.modelName = "PC-8001mkIISR";
         }

         // Model 2 clears the PCG name and uses an OnboardOpnBoard.
         loader.pcgName = null;

         loader.dipLabel = "DIP SW";
         loader.dipChoice = dipSwitchesFor(model);
         int mode = loader.dipChoice.select(loader.mode & 0xFFFFF | 0xFFC3C);

         portMode = loader.mode = mode;

         loader.hasPcg = true;

         OnboardOpnBoard board;
         sound = board = new OnboardOpnBoard (loader, interrupts);
         printer = new PrinterUnit (new ClockBase());
         keyboard = new Keyboard (loader, true, false);

         int[] tileset = new int[16384];
         TileLayerRenderer display = new TileLayerRenderer (loader, mode, interrupts, vram, tileset);

         crtc = display;

         GraphicsVramMemory mem = new GraphicsVramMemory (loader, mode, vram, tileset, display);

         memory = mem;

         kanjiRom = new KanjiRom (loader, false);
         portHandler = new IoRegisterMapA (this, interrupts, mem,

            display, board, keyboard, printer, cassette, kanjiRom, diskLink);

      } else if (loader.romNames[5] != null) {

         /* PC-8001mkII */

         model = configureModel(loader, 1);
         if (loader.modelName == null) {
            loader.modelName = "PC-8001mkII";
         }

         // Model 1 is the only branch that sets hasPcg to false.
         loader.pcgName = "PCG8200";

         loader.dipLabel = "Mode Select";
         loader.dipChoice = dipSwitchesFor(model);
         int mode = loader.dipChoice.select(loader.mode & 0xFFFFF | 0xFFF00);

         portMode = loader.mode = mode;

         loader.hasPcg = false;

         PsgBoard board;
         sound = board = new PsgBoard (loader);
         printer = new PrinterUnit (new ClockBase());
         keyboard = new Keyboard (loader, true, false);

         int[] tileset = new int[16384];
         // TileRenderer is the one display built without the mode word.
         TileRenderer display = new TileRenderer (loader, interrupts, vram, tileset);

         crtc = display;

         TextVramMemory mem = new TextVramMemory (loader, mode, vram, tileset, display);

         memory = mem;

         kanjiRom = new KanjiRom (loader, false);
         portHandler = new PortMapperExtended (this, interrupts, mem,

                 display, board, keyboard, printer, cassette, kanjiRom, diskLink);

      } else {

         /* PC-8001 */

         model = configureModel(loader, 0);
         if (loader.modelName == null) {
            loader.modelName = "PC-8001";
         }

         // Model 0 sets no dipLabel and builds neither a KanjiRom nor a tileset.
         loader.pcgName = "PCG8100";

         loader.dipChoice = dipSwitchesFor(model);
         int mode = loader.dipChoice.select(loader.mode & 0xFFFFF | 0xFFFBF);

         portMode = loader.mode = mode;

         loader.hasPcg = true;

         PsgBoard board;
         sound = board = new PsgBoard (loader);
         printer = new PrinterUnit (new ClockBase());
         keyboard = new Keyboard (loader, false, false);

         // enhanceMode 1 swaps in Crtc2 and PortMapperPrimary. Memory is a BankedMemory either
         // way, and neither port handler receives a KanjiRom.
         if (loader.enhanceMode == 1) {
            Crtc2 display;
            crtc = display = new Crtc2 (loader, vram);

            memory = new BankedMemory (loader, mode, vram, crtc);

            portHandler = new PortMapperPrimary (this, interrupts, memory,

                        display, board, keyboard, printer, cassette, diskLink);
         } else {
            crtc = new Crtc (loader, vram);

            memory = new BankedMemory (loader, mode, vram, crtc);

            portHandler = new PortMapA (this, interrupts, memory,

                crtc, board, keyboard, printer, cassette, diskLink);
         }
      }

      // The main CPU needs memory, portHandler and interrupts, so it can only be built once the
      // branch has set all three.
      cpu = new DeviceScheduler (memory, portHandler, interrupts);
      // selectBank, selectPrinterBank, setSoundMode and run all depend on this object.
      soundOutput = SoundOutput.create (loader, sound, interrupts);

      ready = soundOutput.isEnabled();

      // For model 0 with enhanceMode 1, entries 12 and 13 of the bus board list are disabled
      // before the bus board selection below is applied.
      if (loader.isPc8001 && loader.enhanceMode == 1) {
         loader.busBoardCounter.disable(12);
         loader.busBoardCounter.disable(13);
      }

      // selectBank and selectPrinterBank need soundOutput and portHandler, so they run after both exist.
      // bankIndex starts at -1 for these groups, so the first call installs a board unless the
      // selection itself is -1.
      selectBank(loader.busBoardCounter.selectedValue);

      selectPrinterBank(loader.prnBoardCounter.selectedValue);

      paused = false;

      dmaMode = loader.ramChoice.selectedValue;

      // portMask must hold its starting value before setSoundMode runs, because that method keeps
      // its low seven bits.
      portMask = 0xff;

      // setSoundMode also forwards the value to memory and crtc. Its waitForPause returns at once
      // here because running is still false.
      setSoundMode(loader.clockCounter.selectedValue);

      // Example: portMode 0x80001 gives portLow 0xC1 and portHigh 0x80.
      portLow = portMode & 0x3f | 0xC0;
      portHigh = portMode >>> 12;

      // A disk unit exists only when ROM slot 4 is filled and its RamBank ends up with RAM.
      // Otherwise diskUnit stays null and the constructor stops before building the disk CPU.
      if (loader.romNames[4] != null) {
         diskUnit = new RamBank (loader);

         if (diskUnit.ram == null) {
            diskUnit = null;
         }
      }

      // diskController, diskPorts and diskCpu stay null on this path. Later code reaches them only
      // after checking diskUnit, or through recordingOn, which can only become true below this
      // point.
      if (diskUnit == null)
         return;

      // This BasLoader serves both as the controller's helper and as the disk CPU's third
      // argument, the slot where the main CPU gets interrupts.
      var autoRunner = new BasLoader (0);

      diskController = new DiskController (loader, autoRunner);

      // The disk CPU's ports reach the controller and the same diskLink the main port handler
      // holds.
      diskPorts = new PortMap (diskController, diskLink);

      diskCpu = new DeviceScheduler (diskUnit, diskPorts, autoRunner);

      // recordingOn is the online flag of the disk unit, and diskLink follows it.
      recordingOn = loader.fddEnabled;
      diskLink.setEnabled(recordingOn);
   }

   /**
    * Stores the model number in loader and derives the flags other code reads from it: lessThan3
    * for 0 to 2, atLeast3 for 3 to 6, atLeast5 for 5 and 6, atLeast6 for 6, isPc8001 only for 0
    * and isPc8801 only for 3. It returns the model so callers can assign it in one statement.
    */
   private static int configureModel(ConfigLoader loader, int model) {
      loader.level = model;
      loader.lessThan3 = model < 3;
      loader.atLeast3 = model >= 3;
      loader.atLeast5 = model >= 5;
      loader.atLeast6 = model >= 6;
      loader.isPc8001 = model == 0;
      loader.isPc8801 = model == 3;

      return model;
   }

   /**
    * Links a ScreenPanel display to Virtual machine.
    * @param  panel   The screen panel.
    */
   public final void attachRenderer(ScreenPanel panel, boolean back) {
      // back selects which panel method receives the palette color, and the same flag is passed to
      // getPaletteColor.
      if (back) {
         panel.setPanelColor(crtc.getPaletteColor(back));
      } else {
         panel.applyBackground(crtc.getPaletteColor(back));
      }
      // run hands this panel to crtc.attachScreen at the start of each pass, setPortLatch and
      // loadDisplayFile refresh its background, and exit sets it back to null.
      display = panel;
   }

   /**
    * Pauses the VM and performs system reset, clearing keypress state.
    */
   public final void reset() {
      // Ignored until run has set running, so a reset before start does nothing.
      if (!running)
         return;

      // Devices are reset only while the loop is parked. reset does not resume it, so the caller
      // must call resume or setFrameDelay afterwards.
      waitForPause();

      Utils.clearLine();
      Utils.printInline("RESET", null);
      // Stops the per-slice interrupts.setBit(2) call that setFastMode may have enabled.
      debugTrace = false;

      // diskLink stays off through the reset and is switched back on below only when a disk unit
      // exists and is online.
      diskLink.setEnabled(false);

      // Passes false here, while pressStop passes true.
      keyboard.resetState(false);

      // kanjiRom is null for the PC-8001 model.
      if (kanjiRom != null) kanjiRom.reset();

      cassette.reset();
      cpu.reset();

      interrupts.reset();

      crtc.reset(fastMode);
      printer.reset();

      // The same fastMode flag goes to crtc, memory and the disk RAM below.
      soundOutput.flush(fastMode);

      memory.reset(fastMode);

      Utils.printText("<Main> ");

      // The disk CPU, controller and RAM are reset in the same pass as the main machine, and only
      // when they exist.
      if (diskUnit != null)  {
         diskCpu.reset();
         diskController.reset();
         diskUnit.resetRam(fastMode);

         diskLink.setEnabled(recordingOn);

         Utils.printText("<Disk>");
      }

      Utils.newLine();
   }

   /**
    * Exits execution of virtual machine.
    */
   public final void exit() {
      // Pausing first leaves the loop waiting in its pause loop. Setting running false and
      // keepRunning true then lets it leave that wait, see running false at the top of the outer
      // loop, and shut down its devices.
      waitForPause();

      running = false;
      keepRunning = true;

      try {
         // Polls every 10 ms until the thread has ended. If no thread was started, isRunning is
         // false and the loop returns at once.
         while (isRunning()) {
            Thread.sleep(10);
         }
      } catch (InterruptedException e) {
         Utils.abortWithError(null, e);
         return;
      } finally {
         // display is cleared even when the wait is interrupted.
         display = null;
      }
   }

   /**
    * Makes the VM pause after the current frame and waits until it has paused.
    */
   public final void waitForPause() {
      // Returns at once before run has started and after exit, when there is no loop to wait for.
      if (!running)

         return;

      // The loop sees this only at a slice boundary. It finishes the current slice, saves its
      // carries, pauses sound and disk, and then sets stopped.
      keepRunning = false;

      try {
         // If the loop is already parked, stopped is already true and the wait ends immediately.
         while (!stopped) {
            Thread.sleep(10);
         }
      } catch (InterruptedException e) {
         Utils.abortWithError(null, e);
         return;
      }
   }

   /**
    * Signals that the VM should start running.
    */
   public final void resume() {
      // Same as setFrameDelay(10), so it also replaces any custom frame delay.
      setFrameDelay(10);
   }

   /**
    * Sets the delay between update frames and lets a paused VM continue.
    */
   public final void setFrameDelay(int msecDelay) {
      // Stored whether or not the VM runs. The parked loop sleeps frameDelay once after it sees
      // keepRunning set, then checks again before resuming.
      frameDelay = msecDelay;

      if (!running)
         return;
      if (keepRunning)
         return;

      // This only undoes a pause request. The loop still waits until allowSound and allowPrint are
      // also true.
      keepRunning = true;
   }

   /**
    * Only bit 0 of level counts: odd values turn debugTrace on and even values turn it off. The
    * change takes effect at the next slice without pausing.
    */
   public final void setFastMode(int level) {
      debugTrace = (level & 1) == 1;
   }

   /**
    * Returns the value last computed by the constructor or togglePortBit.
    */
   public final int getPortLow() {
      return portLow;
   }

   /**
    * Holds bits 12 to 19 of portMode, as computed alongside portLow.
    */
   public final int getPortHigh() {
      return portHigh;
   }

   /**
    * Bit 7 reflects soundEnabled and bits 0 to 6 stay set.
    */
   public final int getPortMask() {
      return portMask;
   }

   /**
    * True while the VM thread exists and is alive, including while it is paused. Only exit ends
    * it.
    */
   private boolean isRunning() {
      if (thread != null && thread.isAlive()) {
         return true;
      }
      return false;
   }

   /**
    * Ignored while the thread is alive. After it has ended, a new thread runs this same object
    * again with its fields as they were left.
    */
   public final void start() {
      if (isRunning())
         return;

      thread = new Thread (this);
      thread.start();
   }

   /**
    * Main loop of the virtual machine.
    * Executes CPU cycles in sync with video output.
    */
   public final void run() {
      // cycle1 counts cycles within the current 6656-cycle slice, cycle2 is what one step passes
      // to the devices, and l is the disk CPU's balance. xlate and half keep the remainders of the
      // divisions described below.
      int cycle1, cycle2, l;
      int delay, shift, xlate, mask, sum, total, half;

      // Set on the VM thread itself, so waitForPause and reset ignore calls made before the thread
      // has begun.
      running = true;

      try {
         for (;;) {
            // Checked once per pass. exit clears running and then releases the pause loop so this
            // break is reached.
            if (!running)
               break;

            // Reattaches the current display on each pass. The second argument is true when a
            // pause request is already pending as the pass begins.
            crtc.attachScreen(display, !keepRunning);

            // Re-read after every pause, so the choice between fill/execute and advance/throttle
            // below can change each time the loop resumes.
            ready = soundOutput.restartLine();
            // started can only change from true to false, and the first pass that is not ready or
            // is paused cancels the prefill for good.
            started = started && ready && !paused;

            if (started) {
               started = false;

               // Prefills the sound output with 30 slices of 6656 cycles each, 199680 cycles in
               // all, before any CPU step.
               for (int i = 0; i < 30; i++) {
                  soundOutput.fill(6656);
                  soundOutput.execute();
               }
            }

            // Below model 3 no CassetteDeck timer is advanced; from model 3 on, each step also
            // feeds cassette.advanceTimer the same cycle count. The halved branch further down
            // needs soundEnabled, which setSoundMode allows only from model 6.
            if (model < 3) {

               // When sound is ready and the VM is not paused, sound is fed with fill per step and
               // execute per slice. Otherwise the else branch calls setRealtime(paused) and uses
               // advance per step and throttle per slice.
               if (ready && !paused) {

                  // A dmaMode of 0 passes each step's cycles through unscaled.
                  if (dmaMode == 0) {
                     // cycle1 starts from the overshoot saved when the previous run ended, so
                     // slices keep their length across pauses.
                     cycle1 = cycleCarry;

                     // The disk test is made once per run, so each branch below repeats the same
                     // loop with and without the disk CPU.
                     if (recordingOn) {
                        // A positive l means the disk CPU still owes cycles; zero or below means
                        // it has run ahead of the main CPU.
                        l = cycleRemainder;
                        for (;;) {
                           // Checked only between slices, so a pause request lets the current
                           // slice finish.
                           if (!keepRunning)
                              break;

                           do {
                              // The CPU step's cycles plus any cycles memory reports are fed to
                              // the CRTC. The count advanceDot returns is what sound, the disk
                              // balance and the slice total use.
                              cycle2 = crtc.advanceDot(cpu.step() + memory.takeCycles());
                              soundOutput.fill(cycle2);
                              l += cycle2;
                              // Runs the disk CPU until its balance drops to zero or below.
                              // Example: l = -1 and cycle2 = 10 give l = 9; disk steps of 4 and
                              // then 6 cycles with no read count bring it to 5 and then -1, which
                              // carries over to the next step.
                              for (; l > 0; l -= diskCpu.step() + diskUnit.takeReadCount())
                                 ;
                           } while ((cycle1 += cycle2) < 6656);

                           // Keeps only the overshoot. For example, cycle1 at 6650 plus a 12-cycle
                           // step reaches 6662, which ends the slice and leaves 6 cycles counted
                           // toward the next one.
                           cycle1 -= 6656;

                           // Runs once per slice, while debugTrace is set.
                           if (debugTrace)
                              interrupts.setBit(2);

                           // Passes the slice's sound on once all its steps have been filled.
                           soundOutput.execute();

                           // The printer clock and keyboard advance once per slice, not once per
                           // step.
                           printer.host.tick();
                           keyboard.tick();
                        }

                        // Saved only when a pause request ends the run, so the next run continues
                        // the same slice count.
                        cycleCarry = cycle1;
                        // The disk balance survives pauses in the same way.
                        cycleRemainder = l;
                     } else {
                        // Same slice loop without the disk CPU; cycleRemainder is left as it was.
                        for (;;) {
                           if (!keepRunning)
                              break;

                           do {
                              cycle2 = crtc.advanceDot(cpu.step() + memory.takeCycles());
                              soundOutput.fill(cycle2);
                           } while ((cycle1 += cycle2) < 6656);

                           cycle1 -= 6656;

                           if (debugTrace)
                              interrupts.setBit(2);

                           soundOutput.execute();

                           printer.host.tick();
                           keyboard.tick();
                        }

                        cycleCarry = cycle1;
                     }

                  } else if (recordingOn) {
                     // delay holds dmaMode for this whole run, and its sign selects multiplying or
                     // dividing the step cycles.
                     delay = dmaMode;
                     cycle1 = cycleCarry;
                     l = cycleRemainder;

                     if (delay < 0) {
                        // A negative delay multiplies each step's cycles by 2 to the -delay, so
                        // delay -2 turns a 4-cycle step into 16.
                        shift = -delay;
                        for (;;) {
                           if (!keepRunning)
                              break;

                           do {
                              // Only the CPU's cycles are scaled; memory.takeCycles is added
                              // unscaled.
                              cycle2 = crtc.advanceDot((cpu.step() << shift) + memory.takeCycles());
                              soundOutput.fill(cycle2);
                              l += cycle2;
                              for (; l > 0; l -= diskCpu.step() + diskUnit.takeReadCount())
                                 ;
                           } while ((cycle1 += cycle2) < 6656);

                           cycle1 -= 6656;

                           if (debugTrace)
                              interrupts.setBit(2);

                           soundOutput.execute();

                           printer.host.tick();
                           keyboard.tick();
                        }
                     } else {
                        // xlate keeps the low bits lost by the right shift. It restarts at 0 on
                        // every resume, while cycle1 and l carry over.
                        xlate = 0;
                        // mask keeps the low delay bits, so delay 2 gives mask 3.
                        mask = (1 << delay) - 1;
                        for (;;) {
                           if (!keepRunning)
                              break;

                           do {
                              // Divides by 2 to the delay and carries the remainder. With delay 2
                              // and xlate 0, a 7-cycle step makes sum 7, passes 1 and keeps xlate
                              // 3; a following 6-cycle step makes sum 9, passes 2 and keeps 1.
                              xlate = (sum = xlate + cpu.step()) & mask;
                              cycle2 = crtc.advanceDot((sum >>> delay) + memory.takeCycles());
                              soundOutput.fill(cycle2);
                              l += cycle2;
                              for (; l > 0; l -= diskCpu.step() + diskUnit.takeReadCount())
                                 ;
                           } while ((cycle1 += cycle2) < 6656);

                           cycle1 -= 6656;

                           if (debugTrace)
                              interrupts.setBit(2);

                           soundOutput.execute();

                           printer.host.tick();
                           keyboard.tick();
                        }
                     }

                     // A single save point covers both shift directions.
                     cycleCarry = cycle1;
                     cycleRemainder = l;

                  } else {
                     // The same scaling as above, without the disk CPU.
                     delay = dmaMode;
                     cycle1 = cycleCarry;

                     if (delay < 0) {
                        shift = -delay;
                        for (;;) {
                           if (!keepRunning)
                              break;

                           do {
                              cycle2 = crtc.advanceDot((cpu.step() << shift) + memory.takeCycles());
                              soundOutput.fill(cycle2);
                           } while ((cycle1 += cycle2) < 6656);

                           cycle1 -= 6656;

                           if (debugTrace)
                              interrupts.setBit(2);

                           soundOutput.execute();

                           printer.host.tick();
                           keyboard.tick();
                        }
                     } else {
                        xlate = 0;
                        // Same remainder handling as the disk variant, with no balance to keep.
                        mask = (1 << delay) - 1;
                        for (;;) {
                           if (!keepRunning)
                              break;

                           do {
                              xlate = (sum = xlate + cpu.step()) & mask;
                              cycle2 = crtc.advanceDot((sum >>> delay) + memory.takeCycles());
                              soundOutput.fill(cycle2);
                           } while ((cycle1 += cycle2) < 6656);

                           cycle1 -= 6656;

                           if (debugTrace)
                              interrupts.setBit(2);

                           soundOutput.execute();

                           printer.host.tick();
                           keyboard.tick();
                        }
                     }

                     cycleCarry = cycle1;
                  }

               } else {
                  // Told once per run, before any step, whether the VM is paused.
                  soundOutput.setRealtime(paused);

                  if (dmaMode == 0) {
                     cycle1 = cycleCarry;

                     if (recordingOn) {
                        l = cycleRemainder;
                        for (;;) {
                           if (!keepRunning)
                              break;

                           do {
                              cycle2 = crtc.advanceDot(cpu.step() + memory.takeCycles());
                              // advance replaces fill on this path.
                              soundOutput.advance(cycle2);
                              l += cycle2;
                              for (; l > 0; l -= diskCpu.step() + diskUnit.takeReadCount())
                                 ;
                           } while ((cycle1 += cycle2) < 6656);

                           cycle1 -= 6656;

                           if (debugTrace)
                              interrupts.setBit(2);

                           // throttle replaces execute at each slice end and receives paused.
                           soundOutput.throttle(paused);

                           printer.host.tick();
                           keyboard.tick();
                        }

                        cycleCarry = cycle1;
                        cycleRemainder = l;
                     } else {
                        for (;;) {
                           if (!keepRunning)
                              break;

                           do {
                              cycle2 = crtc.advanceDot(cpu.step() + memory.takeCycles());
                              soundOutput.advance(cycle2);
                           } while ((cycle1 += cycle2) < 6656);

                           cycle1 -= 6656;

                           if (debugTrace)
                              interrupts.setBit(2);

                           soundOutput.throttle(paused);

                           printer.host.tick();
                           keyboard.tick();
                        }

                        cycleCarry = cycle1;
                     }

                  } else if (recordingOn) {
                     // Scaled variants of the advance/throttle path follow the same layout as the
                     // fill/execute ones above.
                     delay = dmaMode;
                     cycle1 = cycleCarry;
                     l = cycleRemainder;

                     if (delay < 0) {
                        shift = -delay;
                        for (;;) {
                           if (!keepRunning)
                              break;

                           do {
                              cycle2 = crtc.advanceDot((cpu.step() << shift) + memory.takeCycles());
                              soundOutput.advance(cycle2);
                              l += cycle2;
                              for (; l > 0; l -= diskCpu.step() + diskUnit.takeReadCount())
                                 ;
                           } while ((cycle1 += cycle2) < 6656);

                           cycle1 -= 6656;

                           if (debugTrace)
                              interrupts.setBit(2);

                           soundOutput.throttle(paused);

                           printer.host.tick();
                           keyboard.tick();
                        }
                     } else {
                        xlate = 0;
                        mask = (1 << delay) - 1;
                        for (;;) {
                           if (!keepRunning)
                              break;

                           do {
                              xlate = (sum = xlate + cpu.step()) & mask;
                              cycle2 = crtc.advanceDot((sum >>> delay) + memory.takeCycles());
                              soundOutput.advance(cycle2);
                              l += cycle2;
                              for (; l > 0; l -= diskCpu.step() + diskUnit.takeReadCount())
                                 ;
                           } while ((cycle1 += cycle2) < 6656);

                           cycle1 -= 6656;

                           if (debugTrace)
                              interrupts.setBit(2);

                           soundOutput.throttle(paused);

                           printer.host.tick();
                           keyboard.tick();
                        }
                     }

                     cycleCarry = cycle1;
                     cycleRemainder = l;

                  } else {
                     delay = dmaMode;
                     cycle1 = cycleCarry;

                     if (delay < 0) {
                        shift = -delay;
                        for (;;) {
                           if (!keepRunning)
                              break;

                           do {
                              cycle2 = crtc.advanceDot((cpu.step() << shift) + memory.takeCycles());
                              soundOutput.advance(cycle2);
                           } while ((cycle1 += cycle2) < 6656);

                           cycle1 -= 6656;

                           if (debugTrace)
                              interrupts.setBit(2);

                           soundOutput.throttle(paused);

                           printer.host.tick();
                           keyboard.tick();
                        }
                     } else {
                        xlate = 0;
                        mask = (1 << delay) - 1;
                        for (;;) {
                           if (!keepRunning)
                              break;

                           do {
                              xlate = (sum = xlate + cpu.step()) & mask;
                              cycle2 = crtc.advanceDot((sum >>> delay) + memory.takeCycles());
                              soundOutput.advance(cycle2);
                           } while ((cycle1 += cycle2) < 6656);

                           cycle1 -= 6656;

                           if (debugTrace)
                              interrupts.setBit(2);

                           soundOutput.throttle(paused);

                           printer.host.tick();
                           keyboard.tick();
                        }
                     }

                     cycleCarry = cycle1;
                  }
               }

            } else if (!soundEnabled) {

               // Reached for model 3 and above when soundEnabled is false, which is always the
               // case below model 6.
               if (ready && !paused) {

                  if (dmaMode == 0) {
                     cycle1 = cycleCarry;

                     if (recordingOn) {
                        l = cycleRemainder;
                        for (;;) {
                           if (!keepRunning)
                              break;

                           do {
                              cycle2 = crtc.advanceDot(cpu.step() + memory.takeCycles());
                              soundOutput.fill(cycle2);
                              // The cassette timer gets the same count that advanceDot returned,
                              // just as sound and the disk CPU do.
                              cassette.advanceTimer(cycle2);
                              l += cycle2;
                              for (; l > 0; l -= diskCpu.step() + diskUnit.takeReadCount())
                                 ;
                           } while ((cycle1 += cycle2) < 6656);

                           cycle1 -= 6656;

                           if (debugTrace)
                              interrupts.setBit(2);

                           soundOutput.execute();

                           printer.host.tick();
                           keyboard.tick();
                        }

                        cycleCarry = cycle1;
                        cycleRemainder = l;
                     } else {
                        for (;;) {
                           if (!keepRunning)
                              break;

                           do {
                              cycle2 = crtc.advanceDot(cpu.step() + memory.takeCycles());
                              soundOutput.fill(cycle2);
                              cassette.advanceTimer(cycle2);
                           } while ((cycle1 += cycle2) < 6656);

                           cycle1 -= 6656;

                           if (debugTrace)
                              interrupts.setBit(2);

                           soundOutput.execute();

                           printer.host.tick();
                           keyboard.tick();
                        }

                        cycleCarry = cycle1;
                     }

                  } else if (recordingOn) {
                     delay = dmaMode;
                     cycle1 = cycleCarry;
                     l = cycleRemainder;

                     if (delay < 0) {
                        shift = -delay;
                        for (;;) {
                           if (!keepRunning)
                              break;

                           do {
                              // Each scaled step also feeds the cassette timer its post-CRTC
                              // count.
                              cycle2 = crtc.advanceDot((cpu.step() << shift) + memory.takeCycles());
                              soundOutput.fill(cycle2);
                              cassette.advanceTimer(cycle2);
                              l += cycle2;
                              for (; l > 0; l -= diskCpu.step() + diskUnit.takeReadCount())
                                 ;
                           } while ((cycle1 += cycle2) < 6656);

                           cycle1 -= 6656;

                           if (debugTrace)
                              interrupts.setBit(2);

                           soundOutput.execute();

                           printer.host.tick();
                           keyboard.tick();
                        }
                     } else {
                        xlate = 0;
                        mask = (1 << delay) - 1;
                        for (;;) {
                           if (!keepRunning)
                              break;

                           do {
                              xlate = (sum = xlate + cpu.step()) & mask;
                              cycle2 = crtc.advanceDot((sum >>> delay) + memory.takeCycles());
                              soundOutput.fill(cycle2);
                              cassette.advanceTimer(cycle2);
                              l += cycle2;
                              for (; l > 0; l -= diskCpu.step() + diskUnit.takeReadCount())
                                 ;
                           } while ((cycle1 += cycle2) < 6656);

                           cycle1 -= 6656;

                           if (debugTrace)
                              interrupts.setBit(2);

                           soundOutput.execute();

                           printer.host.tick();
                           keyboard.tick();
                        }
                     }

                     cycleCarry = cycle1;
                     cycleRemainder = l;

                  } else {
                     delay = dmaMode;
                     cycle1 = cycleCarry;

                     if (delay < 0) {
                        shift = -delay;
                        for (;;) {
                           if (!keepRunning)
                              break;

                           do {
                              cycle2 = crtc.advanceDot((cpu.step() << shift) + memory.takeCycles());
                              soundOutput.fill(cycle2);
                              cassette.advanceTimer(cycle2);
                           } while ((cycle1 += cycle2) < 6656);

                           cycle1 -= 6656;

                           if (debugTrace)
                              interrupts.setBit(2);

                           soundOutput.execute();

                           printer.host.tick();
                           keyboard.tick();
                        }
                     } else {
                        xlate = 0;
                        mask = (1 << delay) - 1;
                        for (;;) {
                           if (!keepRunning)
                              break;

                           do {
                              xlate = (sum = xlate + cpu.step()) & mask;
                              cycle2 = crtc.advanceDot((sum >>> delay) + memory.takeCycles());
                              soundOutput.fill(cycle2);
                              cassette.advanceTimer(cycle2);
                           } while ((cycle1 += cycle2) < 6656);

                           cycle1 -= 6656;

                           if (debugTrace)
                              interrupts.setBit(2);

                           soundOutput.execute();

                           printer.host.tick();
                           keyboard.tick();
                        }
                     }

                     cycleCarry = cycle1;
                  }

               } else {
                  // As in the model below 3 case, setRealtime runs once before this run's steps.
                  soundOutput.setRealtime(paused);

                  if (dmaMode == 0) {
                     cycle1 = cycleCarry;

                     if (recordingOn) {
                        l = cycleRemainder;
                        for (;;) {
                           if (!keepRunning)
                              break;

                           do {
                              cycle2 = crtc.advanceDot(cpu.step() + memory.takeCycles());
                              soundOutput.advance(cycle2);
                              cassette.advanceTimer(cycle2);
                              l += cycle2;
                              for (; l > 0; l -= diskCpu.step() + diskUnit.takeReadCount())
                                 ;
                           } while ((cycle1 += cycle2) < 6656);

                           cycle1 -= 6656;

                           if (debugTrace)
                              interrupts.setBit(2);

                           soundOutput.throttle(paused);

                           printer.host.tick();
                           keyboard.tick();
                        }

                        cycleCarry = cycle1;
                        cycleRemainder = l;
                     } else {
                        for (;;) {
                           if (!keepRunning)
                              break;

                           do {
                              cycle2 = crtc.advanceDot(cpu.step() + memory.takeCycles());
                              soundOutput.advance(cycle2);
                              cassette.advanceTimer(cycle2);
                           } while ((cycle1 += cycle2) < 6656);

                           cycle1 -= 6656;

                           if (debugTrace)
                              interrupts.setBit(2);

                           soundOutput.throttle(paused);

                           printer.host.tick();
                           keyboard.tick();
                        }

                        cycleCarry = cycle1;
                     }

                  } else if (recordingOn) {
                     delay = dmaMode;
                     cycle1 = cycleCarry;
                     l = cycleRemainder;

                     if (delay < 0) {
                        shift = -delay;
                        for (;;) {
                           if (!keepRunning)
                              break;

                           do {
                              cycle2 = crtc.advanceDot((cpu.step() << shift) + memory.takeCycles());
                              soundOutput.advance(cycle2);
                              cassette.advanceTimer(cycle2);
                              l += cycle2;
                              for (; l > 0; l -= diskCpu.step() + diskUnit.takeReadCount())
                                 ;
                           } while ((cycle1 += cycle2) < 6656);

                           cycle1 -= 6656;

                           if (debugTrace)
                              interrupts.setBit(2);

                           soundOutput.throttle(paused);

                           printer.host.tick();
                           keyboard.tick();
                        }
                     } else {
                        xlate = 0;
                        mask = (1 << delay) - 1;
                        for (;;) {
                           if (!keepRunning)
                              break;

                           do {
                              xlate = (sum = xlate + cpu.step()) & mask;
                              cycle2 = crtc.advanceDot((sum >>> delay) + memory.takeCycles());
                              soundOutput.advance(cycle2);
                              cassette.advanceTimer(cycle2);
                              l += cycle2;
                              for (; l > 0; l -= diskCpu.step() + diskUnit.takeReadCount())
                                 ;
                           } while ((cycle1 += cycle2) < 6656);

                           cycle1 -= 6656;

                           if (debugTrace)
                              interrupts.setBit(2);

                           soundOutput.throttle(paused);

                           printer.host.tick();
                           keyboard.tick();
                        }
                     }

                     cycleCarry = cycle1;
                     cycleRemainder = l;

                  } else {
                     delay = dmaMode;
                     cycle1 = cycleCarry;

                     if (delay < 0) {
                        shift = -delay;
                        for (;;) {
                           if (!keepRunning)
                              break;

                           do {
                              cycle2 = crtc.advanceDot((cpu.step() << shift) + memory.takeCycles());
                              soundOutput.advance(cycle2);
                              cassette.advanceTimer(cycle2);
                           } while ((cycle1 += cycle2) < 6656);

                           cycle1 -= 6656;

                           if (debugTrace)
                              interrupts.setBit(2);

                           soundOutput.throttle(paused);

                           printer.host.tick();
                           keyboard.tick();
                        }
                     } else {
                        xlate = 0;
                        mask = (1 << delay) - 1;
                        for (;;) {
                           if (!keepRunning)
                              break;

                           do {
                              xlate = (sum = xlate + cpu.step()) & mask;
                              cycle2 = crtc.advanceDot((sum >>> delay) + memory.takeCycles());
                              soundOutput.advance(cycle2);
                              cassette.advanceTimer(cycle2);
                           } while ((cycle1 += cycle2) < 6656);

                           cycle1 -= 6656;

                           if (debugTrace)
                              interrupts.setBit(2);

                           soundOutput.throttle(paused);

                           printer.host.tick();
                           keyboard.tick();
                        }
                     }

                     cycleCarry = cycle1;
                  }
               }

            } else if (ready && !paused) {
               // The CPU cycle count is halved; the odd cycle is carried over.

               if (dmaMode == 0) {
                  // half holds the odd cycle left over by halving and restarts at 0 on each
                  // resume.
                  half = 0;
                  cycle1 = cycleCarry;

                  if (recordingOn) {
                     l = cycleRemainder;
                     for (;;) {
                        if (!keepRunning)
                           break;

                        do {
                           // Unlike the unhalved paths, memory.takeCycles is halved here as well.
                           // Example: half 1, a 6-cycle step and no memory cycles give sum 7, pass
                           // 3 and keep half 1; a following 5-cycle step gives sum 6, passes 3 and
                           // keeps 0.
                           half = (sum = half + cpu.step() + memory.takeCycles()) & 1;
                           cycle2 = crtc.advanceDot(sum >>> 1);
                           soundOutput.fill(cycle2);
                           cassette.advanceTimer(cycle2);
                           l += cycle2;
                           for (; l > 0; l -= diskCpu.step() + diskUnit.takeReadCount())
                              ;
                        } while ((cycle1 += cycle2) < 6656);

                        cycle1 -= 6656;

                        if (debugTrace)
                           interrupts.setBit(2);

                        soundOutput.execute();

                        printer.host.tick();
                        keyboard.tick();
                     }

                     cycleCarry = cycle1;
                     cycleRemainder = l;
                  } else {
                     for (;;) {
                        if (!keepRunning)
                           break;

                        do {
                           half = (sum = half + cpu.step() + memory.takeCycles()) & 1;
                           cycle2 = crtc.advanceDot(sum >>> 1);
                           soundOutput.fill(cycle2);
                           cassette.advanceTimer(cycle2);
                        } while ((cycle1 += cycle2) < 6656);

                        cycle1 -= 6656;

                        if (debugTrace)
                           interrupts.setBit(2);

                        soundOutput.execute();

                        printer.host.tick();
                        keyboard.tick();
                     }

                     cycleCarry = cycle1;
                  }

               } else if (recordingOn) {
                  delay = dmaMode;
                  half = 0;
                  cycle1 = cycleCarry;
                  l = cycleRemainder;

                  if (delay < 0) {
                     shift = -delay;
                     for (;;) {
                        if (!keepRunning)
                           break;

                        do {
                           // Scaled CPU cycles and memory cycles are summed before the halving.
                           half = (sum = half + (cpu.step() << shift) + memory.takeCycles()) & 1;
                           cycle2 = crtc.advanceDot(sum >>> 1);
                           soundOutput.fill(cycle2);
                           cassette.advanceTimer(cycle2);
                           l += cycle2;
                           for (; l > 0; l -= diskCpu.step() + diskUnit.takeReadCount())
                              ;
                        } while ((cycle1 += cycle2) < 6656);

                        cycle1 -= 6656;

                        if (debugTrace)
                           interrupts.setBit(2);

                        soundOutput.execute();

                        printer.host.tick();
                        keyboard.tick();
                     }
                  } else {
                     xlate = 0;
                     mask = (1 << delay) - 1;
                     for (;;) {
                        if (!keepRunning)
                           break;

                        do {
                           // Two remainders are kept: xlate for the division by 2 to the delay and
                           // half for the final halving. Example with delay 1: xlate 0 and a
                           // 5-cycle step give total 5, pass 2 and keep xlate 1; with half 0 and
                           // no memory cycles, sum 2 passes 1 and keeps half 0.
                           xlate = (total = xlate + cpu.step()) & mask;
                           half = (sum = half + (total >>> delay) + memory.takeCycles()) & 1;
                           cycle2 = crtc.advanceDot(sum >>> 1);
                           soundOutput.fill(cycle2);
                           cassette.advanceTimer(cycle2);
                           l += cycle2;
                           for (; l > 0; l -= diskCpu.step() + diskUnit.takeReadCount())
                              ;
                        } while ((cycle1 += cycle2) < 6656);

                        cycle1 -= 6656;

                        if (debugTrace)
                           interrupts.setBit(2);

                        soundOutput.execute();

                        printer.host.tick();
                        keyboard.tick();
                     }
                  }

                  cycleCarry = cycle1;
                  cycleRemainder = l;

               } else {
                  delay = dmaMode;
                  half = 0;
                  cycle1 = cycleCarry;

                  if (delay < 0) {
                     shift = -delay;
                     for (;;) {
                        if (!keepRunning)
                           break;

                        do {
                           half = (sum = half + (cpu.step() << shift) + memory.takeCycles()) & 1;
                           cycle2 = crtc.advanceDot(sum >>> 1);
                           soundOutput.fill(cycle2);
                           cassette.advanceTimer(cycle2);
                        } while ((cycle1 += cycle2) < 6656);

                        cycle1 -= 6656;

                        if (debugTrace)
                           interrupts.setBit(2);

                        soundOutput.execute();

                        printer.host.tick();
                        keyboard.tick();
                     }
                  } else {
                     xlate = 0;
                     mask = (1 << delay) - 1;
                     for (;;) {
                        if (!keepRunning)
                           break;

                        do {
                           xlate = (total = xlate + cpu.step()) & mask;
                           half = (sum = half + (total >>> delay) + memory.takeCycles()) & 1;
                           cycle2 = crtc.advanceDot(sum >>> 1);
                           soundOutput.fill(cycle2);
                           cassette.advanceTimer(cycle2);
                        } while ((cycle1 += cycle2) < 6656);

                        cycle1 -= 6656;

                        if (debugTrace)
                           interrupts.setBit(2);

                        soundOutput.execute();

                        printer.host.tick();
                        keyboard.tick();
                     }
                  }

                  cycleCarry = cycle1;
               }

            } else {
               // Halved path with advance and throttle, used when sound is not ready or the VM is
               // paused.
               soundOutput.setRealtime(paused);

               if (dmaMode == 0) {
                  half = 0;
                  cycle1 = cycleCarry;

                  if (recordingOn) {
                     l = cycleRemainder;
                     for (;;) {
                        if (!keepRunning)
                           break;

                        do {
                           half = (sum = half + cpu.step() + memory.takeCycles()) & 1;
                           cycle2 = crtc.advanceDot(sum >>> 1);
                           soundOutput.advance(cycle2);
                           cassette.advanceTimer(cycle2);
                           l += cycle2;
                           for (; l > 0; l -= diskCpu.step() + diskUnit.takeReadCount())
                              ;
                        } while ((cycle1 += cycle2) < 6656);

                        cycle1 -= 6656;

                        if (debugTrace)
                           interrupts.setBit(2);

                        soundOutput.throttle(paused);

                        printer.host.tick();
                        keyboard.tick();
                     }

                     cycleCarry = cycle1;
                     cycleRemainder = l;
                  } else {
                     for (;;) {
                        if (!keepRunning)
                           break;

                        do {
                           half = (sum = half + cpu.step() + memory.takeCycles()) & 1;
                           cycle2 = crtc.advanceDot(sum >>> 1);
                           soundOutput.advance(cycle2);
                           cassette.advanceTimer(cycle2);
                        } while ((cycle1 += cycle2) < 6656);

                        cycle1 -= 6656;

                        if (debugTrace)
                           interrupts.setBit(2);

                        soundOutput.throttle(paused);

                        printer.host.tick();
                        keyboard.tick();
                     }

                     cycleCarry = cycle1;
                  }

               } else if (recordingOn) {
                  delay = dmaMode;
                  half = 0;
                  cycle1 = cycleCarry;
                  l = cycleRemainder;

                  if (delay < 0) {
                     shift = -delay;
                     for (;;) {
                        if (!keepRunning)
                           break;

                        do {
                           // Same halving as the fill path, with advance per step.
                           half = (sum = half + (cpu.step() << shift) + memory.takeCycles()) & 1;
                           cycle2 = crtc.advanceDot(sum >>> 1);
                           soundOutput.advance(cycle2);
                           cassette.advanceTimer(cycle2);
                           l += cycle2;
                           for (; l > 0; l -= diskCpu.step() + diskUnit.takeReadCount())
                              ;
                        } while ((cycle1 += cycle2) < 6656);

                        cycle1 -= 6656;

                        if (debugTrace)
                           interrupts.setBit(2);

                        soundOutput.throttle(paused);

                        printer.host.tick();
                        keyboard.tick();
                     }
                  } else {
                     xlate = 0;
                     mask = (1 << delay) - 1;
                     for (;;) {
                        if (!keepRunning)
                           break;

                        do {
                           xlate = (total = xlate + cpu.step()) & mask;
                           half = (sum = half + (total >>> delay) + memory.takeCycles()) & 1;
                           cycle2 = crtc.advanceDot(sum >>> 1);
                           soundOutput.advance(cycle2);
                           cassette.advanceTimer(cycle2);
                           l += cycle2;
                           for (; l > 0; l -= diskCpu.step() + diskUnit.takeReadCount())
                              ;
                        } while ((cycle1 += cycle2) < 6656);

                        cycle1 -= 6656;

                        if (debugTrace)
                           interrupts.setBit(2);

                        soundOutput.throttle(paused);

                        printer.host.tick();
                        keyboard.tick();
                     }
                  }

                  cycleCarry = cycle1;
                  cycleRemainder = l;

               } else {
                  delay = dmaMode;
                  half = 0;
                  cycle1 = cycleCarry;

                  if (delay < 0) {
                     shift = -delay;
                     for (;;) {
                        if (!keepRunning)
                           break;

                        do {
                           half = (sum = half + (cpu.step() << shift) + memory.takeCycles()) & 1;
                           cycle2 = crtc.advanceDot(sum >>> 1);
                           soundOutput.advance(cycle2);
                           cassette.advanceTimer(cycle2);
                        } while ((cycle1 += cycle2) < 6656);

                        cycle1 -= 6656;

                        if (debugTrace)
                           interrupts.setBit(2);

                        soundOutput.throttle(paused);

                        printer.host.tick();
                        keyboard.tick();
                     }
                  } else {
                     xlate = 0;
                     mask = (1 << delay) - 1;
                     for (;;) {
                        if (!keepRunning)
                           break;

                        do {
                           xlate = (total = xlate + cpu.step()) & mask;
                           half = (sum = half + (total >>> delay) + memory.takeCycles()) & 1;
                           cycle2 = crtc.advanceDot(sum >>> 1);
                           soundOutput.advance(cycle2);
                           cassette.advanceTimer(cycle2);
                        } while ((cycle1 += cycle2) < 6656);

                        cycle1 -= 6656;

                        if (debugTrace)
                           interrupts.setBit(2);

                        soundOutput.throttle(paused);

                        printer.host.tick();
                        keyboard.tick();
                     }
                  }

                  cycleCarry = cycle1;
               }
            }

            // Sound output and the disk controller are paused before stopped is published, so by
            // the time waitForPause returns both pause calls have been made.
            soundOutput.pause();

            // diskController exists whenever diskUnit does.
            if (diskUnit != null) diskController.pause();

            // waitForPause polls this flag. From here until it is cleared, callers may change
            // device state.
            stopped = true;

            // Waits until keepRunning, allowSound and allowPrint all hold, and otherwise polls
            // every 10 ms. selectBank and selectPrinterBank clear their flag before pausing, so a
            // resume request made while they swap boards cannot restart the loop.
            for (;;) {
               if (keepRunning && allowSound && allowPrint) {
                  Thread.sleep(frameDelay);
                  // Rechecked after the frameDelay sleep, so a pause request or board swap that
                  // began during the sleep keeps the loop waiting.
                  if (keepRunning && allowSound && allowPrint) break;
               }

               Thread.sleep(10);
            }

            // Cleared before the next pass, so a waitForPause issued now waits for the next slice
            // boundary.
            stopped = false;
         }
         // Reached only after exit clears running, so devices are shut down on the VM thread
         // itself.
         soundOutput.exit();
         crtc.exit();
         cassette.exit();
         printer.close();
      } catch (InterruptedException e) {
         // Interrupting the thread ends it through Utils.abortWithError.
         Utils.abortWithError(null, e);
         return;
      }
   }

   /**
    * Packs status into bits: 1 running, 2 stopped, 4 disk unit present, 8 sound ready. Example: a
    * parked VM with a disk unit and working sound returns 15.
    */
   public final int getState() {
      return (running ? 1 : 0) | (stopped ? 2 : 0) | (diskUnit != null ? 4 : 0) | (ready ? 8 : 0);
   }

   /**
    * Returns false when the loop is already parked and does nothing else. Otherwise it pauses the
    * loop, calls crtc.dumpBanks, prints the main CPU registers and, if present, the disk CPU
    * registers, and leaves the VM paused.
    */
   public final boolean saveState() {
      if (stopped)
         return false;

      waitForPause();

      crtc.dumpBanks();

      Utils.printLabeled("Main", cpu.dumpRegisters());

      if (diskUnit != null) {
         Utils.printLabeled("Disk", diskCpu.dumpRegisters());
      }

      return true;
   }

   /**
    * Returns the new value, which is first used at the next reset.
    */
   public final boolean toggleFastMode() {
      fastMode = !fastMode;
      return fastMode;
   }

   /**
    * Pauses first because run chooses its scaling branch from dmaMode only when a run begins. The
    * value is stored as given: 0 for unscaled, a negative value to multiply and a positive value
    * to divide.
    */
   public final int setDmaMode(int maskBits) {
      waitForPause();
      dmaMode = maskBits;

      return maskBits;
   }

   /**
    * Flipped while the loop is parked. The new value picks between the fill/execute and
    * advance/throttle paths when the loop resumes.
    */
   public final boolean toggleDmaPause() {
      waitForPause();
      paused = !paused;

      return paused;
   }

   /**
    * Below model 6 any value becomes 0. Example on model 6: value 2 sets soundEnabled and turns
    * portMask 0xFF into 0x7F, and value 0 restores bit 7. The possibly forced value is also passed
    * to memory and crtc and returned.
    */
   public final int setSoundMode(int maskBits) {
      waitForPause();

      if (model < 6) {
         maskBits = 0;
      }

      soundEnabled = maskBits > 0;
      portMask = portMask & 0x7f | (soundEnabled ? 0 : 0x80);

      memory.onIdle(maskBits);
      crtc.onLineStart(maskBits);

      return maskBits;
   }

   /**
    * Read back from memory rather than from a field here.
    */
   public final int getSoundMode() {
      return memory.getWaitCycles();
   }

   /**
    * Flips one bit of portMode and notifies only the devices tied to that bit. Bit 6 reaches
    * memory and crtc, bit 8 crtc, bits 10, 18 and 19 memory and crtc from model 3 on, and bit 11
    * the sound output from model 3 on. portLow and portHigh are recomputed in every case, and the
    * method returns true when the bit is now clear. Example: bit 0 on 0x80000 gives 0x80001 and
    * portLow 0xC1, and returns false.
    */
   public final boolean togglePortBit(int bit) {
      int index = 1 << bit;
      portMode ^= index;

      switch (bit) {
      case 6:
         memory.setWaitMode(portMode);
         crtc.onLineEnd(portMode);
         break;
      case 8:
         crtc.onLineEnd(portMode);
         break;
      case 10:
      case 18:
      case 19:
         // Below model 3 the bit is flipped, but no device is told.
         if (model < 3) break;

         memory.setWaitMode(portMode);
         crtc.onLineEnd(portMode);
         break;
      case 11:
         if (model < 3) break;

         soundOutput.setVoiceType(portMode);
         break;
      default:
         break;
      }
      portLow = portMode & 0x3F | 0xC0;
      portHigh = portMode >>> 12;

      return (portMode & index) == 0;
   }

   public final int getMode() {
      return portMode;
   }

   /**
    * Drives bits 0, 18 and 19 of portMode to the pattern for a ROM version index, calling
    * togglePortBit only for bits that differ so each bit's device notifications still run. On
    * model 6, index 0 gives bit 0 clear, 18 clear and 19 set; 1 sets 0 and 19; 2 sets all three; 3
    * sets 0 and 18 with 19 clear. Other indexes and models below 5 change nothing. Returns the
    * resulting portMode.
    */
   public final int applyBankMode(int index) {
      if (model == 6) {
         switch (index) {
         case 0:
            if ((portMode & 0x1) == 1) togglePortBit(0);

            if ((portMode & 0x40000) == 0x40000) togglePortBit(18);

            if ((portMode & 0x80000) == 0) togglePortBit(19);

            break;
         case 1:
            if ((portMode & 0x1) == 0) togglePortBit(0);

            if ((portMode & 0x40000) == 0x40000) togglePortBit(18);

            if ((portMode & 0x80000) == 0) togglePortBit(19);

            break;
         case 2:
            if ((portMode & 0x1) == 0) togglePortBit(0);

            if ((portMode & 0x40000) == 0) togglePortBit(18);

            if ((portMode & 0x80000) == 0) togglePortBit(19);

            break;
         case 3:
            if ((portMode & 0x1) == 0) togglePortBit(0);

            if ((portMode & 0x40000) == 0) togglePortBit(18);

            if ((portMode & 0x80000) == 0x80000) togglePortBit(19);

            break;
         default:
            break;
         }
      } else if (model == 5) {
         // Model 5 never touches bit 18, and indexes 1 and 2 produce the same bits, which
         // computeBankState reads back as 1.
         switch (index) {
         case 0:
            if ((portMode & 0x1) == 1) togglePortBit(0);

            if ((portMode & 0x80000) == 0) togglePortBit(19);

            break;
         case 1:
         case 2:
            if ((portMode & 0x1) == 0) togglePortBit(0);

            if ((portMode & 0x80000) == 0) togglePortBit(19);

            break;
         case 3:
            if ((portMode & 0x1) == 0) togglePortBit(0);

            if ((portMode & 0x80000) == 0x80000) togglePortBit(19);

            break;
         default:
            break;
         }
      }
      return portMode;
   }

   /**
    * Maps bits 0, 18 and 19 of portMode to a ROM version index, and bit 0 clear always gives 0.
    * For model 6, bit 19 set with bit 18 clear gives 1, both set gives 2, and anything else gives
    * 3, the indexes applyBankMode takes. Other models give 1 when bits 0 and 19 are both set, else 3.
    */
   private int computeBankState() {
      if (model == 6) {
         if ((portMode & 1) == 0) {
            return 0;
         }
         // The mask 0xC0001 keeps exactly bits 0, 18 and 19.
         switch (portMode & 0xC0001) {
         case 0x80001:
            return 1;
         case 0xC0001:
            return 2;
         default:
            return 3;
         }
      }
      if ((portMode & 1) == 0) {
         return 0;
      }
      if ((portMode & 0x80001) == 0x80001) {
         return 1;
      }
      return 3;
   }

   /**
    * Writes into the group's selected table and passes the same values to soundOutput.setParam.
    * bankIndex[bank] must be a valid entry: groups 1 and 2 hold -1 until selectBank or
    * selectPrinterBank succeeds, and indexing with -1 throws ArrayIndexOutOfBoundsException.
    */
   public final void writeRam(int bank, int addr, int data) {
      int[] chunk = portStates[bank][bankIndex[bank]];
      chunk[addr] = data;

      soundOutput.setParam(bank, addr, data);
   }

   /**
    * Reads the same table writeRam edits, under the same index rule, without calling soundOutput.
    */
   public final int readRam(int bank, int addr) {
      int[] chunk = portStates[bank][bankIndex[bank]];

      return chunk[addr];
   }

   /**
    * Answered entirely by soundOutput; no table here is read.
    */
   public final String readDeviceString(int device, int addr) {
      return soundOutput.describeParam(device, addr);
   }

   public final boolean isWriteProtected() {
      return soundOutput.toggleEnabled();
   }

   /**
    * Forwarded to soundOutput.setThreshold without pausing the VM.
    */
   public final void setRomBank(int bank) {
      soundOutput.setThreshold(bank);
   }

   /**
    * Installs sound board entry index; -1 or the entry already selected is ignored. allowSound is
    * cleared before pausing, so the parked loop cannot resume while createEnvelope builds the
    * board from portStates[1][index] and the port handler receives it. Returns true when a board
    * was installed, and the VM stays paused afterwards.
    */
   public final boolean selectBank(int index) {
      if (index == -1)
         return false;
      if (index == bankIndex[1])
         return false;

      allowSound = false;
      waitForPause();

      // Recorded before the board is built, so writeRam and readRam on group 1 use the new table
      // from now on.
      bankIndex[1] = index;

      SoundBoard board = soundOutput.createEnvelope(index, portStates[1][index]);

      portHandler.setPeripheral(board);

      allowSound = true;

      return true;
   }

   /**
    * Installs entry index of group 2 as the printer's line printer, with the same -1 and duplicate
    * checks and the same pause guard as selectBank, here through allowPrint.
    */
   public final boolean selectPrinterBank(int index) {
      if (index == -1)
         return false;
      if (index == bankIndex[2])
         return false;

      allowPrint = false;
      waitForPause();

      bankIndex[2] = index;

      SoundChip board = soundOutput.createResonance(index, portStates[2][index]);
      PrinterUnit host = printer;

      host.linePrinter = board;

      // printer.mode becomes 0 or 1 for a board with sound, depending on whether it has a second
      // output, and 2 for a board without sound.
      if (board.hasSound()) {
         host.mode = board.hasSecondOutput() ? 1 : 0;
      } else {
         host.mode = 2;
      }

      allowPrint = true;

      return true;
   }

   /**
    * Forwards the value to crtc.onVBlank without pausing the VM.
    */
   public final void setPortLatch(int value) {
      crtc.onVBlank(value);

      // Needs an attached display while the VM is not running; unlike loadDisplayFile, this does
      // not check for null.
      if (!running) {
         display.applyBackground(crtc.getPaletteColor(running));
      }
   }

   public final boolean isTapeReady() {
      return crtc.isDebugMode();
   }

   public final void setTapeMode(int value) {
      crtc.setSourceSetting(value);
   }

   /**
    * Pausing means the loop makes no advanceDot calls while crtc writes the file, and the VM stays
    * paused afterwards.
    */
   public final void saveScreenshot(File file) {
      waitForPause();

      crtc.saveScreenshot(file);
   }

   /**
    * Pauses, then returns crtc.dumpBankSelection for the device, leaving the VM paused.
    */
   public final boolean checkDevice(int device) {
      waitForPause();
      return crtc.dumpBankSelection(device);
   }

   public final void setDeviceState(int value) {
      crtc.setFrameRate(value);
   }

   /**
    * Flips one CRTC option bit and reports on the word that crtc.setOptionFlags returns, which may
    * differ from the one requested. Bit 1 is also passed on to soundOutput.setVoiceOption. Returns
    * true when the bit is set in the returned flags.
    */
   public final boolean toggleDebugBit(int bit) {
      int value = crtc.getOptionFlags();
      int index = 1 << bit;

      value = crtc.setOptionFlags(value ^ index);

      boolean set = (value & index) == index;
      if (bit == 1) {
         soundOutput.setVoiceOption((value & 0x2) == 0x2);
      }

      return set;
   }

   public final boolean toggleLightPen() {
      return crtc.toggleLightPen();
   }

   public final void setLightPenPosition(int x, int y) {
      crtc.setLightPenPosition(x, y);
   }

   public final void clearLightPenHit() {
      crtc.clearLightPenHit();
   }

   /**
    * Keyboard calls like this run on the caller's thread without pausing the VM.
    */
   public final boolean pressKey(int code) {
      return keyboard.pressSlot(code);
   }

   public final boolean releaseKey(int code) {
      return keyboard.releaseSlot(code);
   }

   public final void clearKeys(int value) {
      keyboard.handleCode(16713792);
   }

   public final boolean isShiftOn() {
      return keyboard.toggleGraph();
   }

   public final boolean isSwitchOn(int value) {
      return keyboard.toggleKeyMask(0x40);
   }

   public final boolean isCtrlOn() {
      return keyboard.toggleKanaMode();
   }

   public final boolean isGraphOn() {
      return keyboard.toggleAutoFire();
   }

   public final boolean toggleKeyLock() {
      return keyboard.toggleCaps();
   }

   public final boolean isKeyDown(int value) {
      return keyboard.setAutoFireRate(value);
   }

   public final void setKeyState(int value) {
      keyboard.setRepeatDelay(value);
   }

   /**
    * Passes true to resetState, while reset passes false.
    */
   public final void pressStop() {
      keyboard.resetState(true);
   }

   public final void pressPanel(int value, int target) {
      keyboard.pressPanel(value, target);
   }

   public final String getPanelText(int value, int target) {
      return keyboard.lookupMapping(value, target);
   }

   public final void rewindTape() {
      cassette.togglePause();
   }

   public final boolean isTapeMotorOn() {
      return cassette.toggleRepeat();
   }

   public final int setTapeDivider(int value) {
      return cassette.setDivider(value);
   }

   public final int setTapeBaudRate(int value) {
      return cassette.setBaseRate(value);
   }

   public final boolean isRecording() {
      return recordingOn;
   }

   /**
    * Switches the disk unit online or offline. Without a disk unit it returns false and changes
    * nothing, and an unchanged value returns at once without pausing. Going online resets the disk
    * CPU, controller and RAM, with true as the RAM reset flag, before the link is enabled; going
    * offline leaves their state as it is.
    */
   public final boolean setRecording(boolean value) {
      if (diskUnit == null) return false;
      if (recordingOn == value) return value;

      // Stored before the pause, but the loop keeps the branch it chose at the start of its run,
      // so the new value takes effect only after it resumes.
      recordingOn = value;
      waitForPause();
      if (recordingOn) {
         diskCpu.reset();
         diskController.reset();
         diskUnit.resetRam(true);
      }
      diskLink.setEnabled(recordingOn);
      return recordingOn;
   }

   /**
    * Returns false without a disk unit.
    */
   public final boolean isDiskReady() {
      if (diskUnit == null)
         return false;

      return diskController.isReady();
   }

   public final File loadTape(File file, int index) {
      waitForPause();

      return cassette.loadTape(file, 1);
   }

   public final String[] getTapeTitles() {
      return cassette.getTitles();
   }

   /**
    * Index 0 and 1 select the two names the cassette provides, and any other index gives null.
    */
   public final String getKeymapNameAt(int index) {
      switch (index) {
      case 0:
         return cassette.getKeymapName();

      case 1:
         return cassette.getPanelName();

      default:
         return null;
      }
   }

   public final void seekTapeTitle(int index) {
      waitForPause();
      cassette.seekTitle(index);
   }

   public final File setRecorderFile(File file) {
      waitForPause();
      return cassette.setRecordFile(file);
   }

   /**
    * Without a disk unit the given file comes back unchanged. Otherwise the VM is paused and the
    * controller's result is returned.
    */
   public final File setDiskImage(int drive, File file, int image) {
      if (diskUnit == null) return file;

      waitForPause();

      return diskController.setImage(drive, file, image);
   }

   /**
    * Returns -1 when no disk unit exists.
    */
   public final int getDiskStatus(int index) {
      if (diskUnit == null) return -1;

      return diskController.getStatus(index);
   }

   /**
    * Returns null when no disk unit exists.
    */
   public final String[] getDiskInfo(int index) {
      if (diskUnit == null) return null;

      return diskController.getInfo(index);
   }

   /**
    * Like openTyperFile and loadKeyMap, this pauses before handing the file over and leaves the VM
    * paused.
    */
   public final File setPaperFile(File file) {
      waitForPause();

      return printer.setPaperFile(file);
   }

   public final File openTyperFile(File file) {
      waitForPause();

      return keyboard.openStream(file);
   }

   public final File loadKeyMap(int index, File file) {
      waitForPause();

      return keyboard.loadMap(index, file);
   }

   /**
    * After loading, a VM whose loop is not running has its panel background refreshed here, since
    * run is not calling attachScreen. The refresh happens only when a panel is attached.
    */
   public final File loadDisplayFile(int index, File file) {
      waitForPause();

      File result = crtc.loadConfigFile(index, file);

      if (!running && display != null) {
         display.applyBackground(crtc.getPaletteColor(running));
      }

      return result;
   }

   public final String getTouchPanelName() {
      return keyboard.getMapFileName();
   }

   public final String getTapeFileName(boolean recorder) {
      return cassette.getFileName(recorder);
   }

   public final String[] getDiskNamesAt(int index) {
      if (diskUnit == null) return null;

      return diskController.getNames(index);
   }

   public final String getPrinterName() {
      return printer.getPaperName();
   }

   /**
    * Builds a multi-line report: the cassette player and recorder, then up to four drives when a
    * disk unit exists, then the printer. Missing names are shown as nodata.
    */
   public final String buildStatusText() {
      String text, line, indent = "    ", nodata = "  == empty ==";
      int c;

      text = "Data Recorder\n"
            + indent + "Player : " + (((line = cassette.getDisplayText(false)) != null) ? line : nodata) + "\n"
            + indent + "Recorder : " + (((line = cassette.getDisplayText(true)) != null) ? line : nodata) + "\n";

      // ---------- print disk status

      if (diskUnit != null) {
         text += "Mini Disk Unit";

         if (!recordingOn) {
            text += "  ( offline )";
         }

         text += "\n";

         for (c = 0; c < 4; c++) {
            // A null drive name ends the list early, and an empty name is shown as an empty drive.
            if ((line = diskController.getDriveName(c, true)) == null) break;

            if (line.equals("")) line = nodata;

            text += indent + "Drive [" + (c + 1) + "] : " + line + "\n";
         }
      }

      // ---------- print status of printer

      text += "Printer";

      // Modes 0 and 1 are the values selectPrinterBank sets for a board with sound.
      if (printer.mode < 2) {
         text += "  ( offline )";
      }

      text += "\n"
            + indent + "Paper : " + ((line = printer.getPaperName()) != null ? line : nodata) + "\n";

      return text;
   }

   /**
    * Flips bit flagId of debugFlags and returns true when that bit is now clear. Flag 1 only
    * prints the state, 2 goes to crtc, 3 to soundOutput only when ready, and 4 to the disk
    * controller only when one exists; 3 and 4 report false when their device is missing. Example:
    * debugFlags 0 with flagId 2 becomes 4, state is false, and crtc.setDebug(false) runs.
    */
   public final boolean toggleDebugFlag(int flagId) {
      int bit = 1 << flagId;
      debugFlags ^= bit;
      boolean state = (debugFlags & bit) == 0;

      switch (flagId) {
      case 1:
         Utils.printToggle("Memory[TRACE]", state);
         break;
      case 2:
         crtc.setDebug(state);
         break;
      case 3:
         if (ready)
            soundOutput.setDebug(state);
         else
            state = false;
         break;
      case 4:
         if (diskUnit != null)
            diskController.setDebug(state);
         else
            state = false;
         break;
      default:
         break;
      }

      return state;
   }

   /**
    * Pauses, then writes by index: files[1] to files[3] and files[7] to files[10] go to memory,
    * files[4] to files[6] to soundOutput, and files[0] to the disk RAM only when a disk unit
    * exists. The array needs at least 11 entries, and the main CPU's PC goes along with files[2].
    */
   public final void saveAllFiles(File[] files) {
      waitForPause();

      memory.saveMainRam(files[1]);
      memory.saveRamCpu(files[2], cpu.getPc());
      memory.filterRamStateFile(files[7], 0);
      memory.filterRamStateFile(files[8], 1);
      memory.filterRamStateFile(files[9], 2);
      memory.filterMainRamFile(files[10]);

      memory.saveExtRam(files[3]);

      soundOutput.resolveBackupFile(files[4], 0);
      soundOutput.resolveBackupFile(files[5], 1);
      soundOutput.resolveBackupFile(files[6], 2);

      if (diskUnit != null)
         diskUnit.saveToFile(files[0]);
   }

   /**
    * When memory.loadRamCpu returns a value of 0 or more, that value is passed to cpu.poke with a
    * fixed first argument; a negative result leaves the CPU alone. The given file is returned in
    * every case.
    */
   public final File loadRamCpu(File file) {
      waitForPause();

      int param;

      if ((param = memory.loadRamCpu(file)) >= 0) {
         cpu.poke(65341, param);
      }

      return file;
   }

   /**
    * Same save that saveAllFiles makes for files[2], passing the current PC.
    */
   public final File saveRamCpu(File file) {
      waitForPause();
      int monitor = cpu.getPc();
      return memory.saveRamCpu(file, monitor);
   }

   /**
    * Pauses first and leaves the VM paused, as the matching save does.
    */
   public final File loadExtRam(File file) {
      waitForPause();

      return memory.loadExtRam(file);
   }

   public final File saveExtRam(File file) {
      waitForPause();

      return memory.saveExtRam(file);
   }

   /**
    * Pauses, then lets soundOutput.resolveFile handle the file under the given id.
    */
   public final File loadSnapshot(File file, int id) {
      waitForPause();

      return soundOutput.resolveFile(file, id);
   }
}
