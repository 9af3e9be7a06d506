package hal8999.j80.core.cpu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hal8999.j80.core.device.MemoryDevice;
import hal8999.j80.core.device.PortDevice;
import hal8999.j80.peripheral.TapeDecoder;
import org.junit.jupiter.api.Test;

/** Programs are machine code, their source in the comment beside them. */
class DeviceSchedulerTest {
	private final int[] mem = new int[0x10000];
	private final int[] in = new int[256];
	private final StringBuilder outs = new StringBuilder();
	private int inta, halts, ios, repeats;

	private final MemoryDevice ram = new MemoryDevice() {
		protected int readSlow(int addr) {
			return mem[addr];
		}

		protected int read(int addr) {
			return mem[addr];
		}

		protected void writeMemory(int addr, int value) {
			mem[addr] = value;
		}

		protected void addWaitShared() {
			inta++;
		}

		protected void addWaitRom() {
			halts++;
		}

		protected void addWaitIo() {
			ios++;
		}

		protected void addWaitRam() {
			repeats++;
		}
	};

	private final PortDevice ports = new PortDevice() {
		protected int read(int port) {
			return in[port];
		}

		protected void write(int port, int value) {
			outs.append(String.format("%02X=%02X ", port, value));
		}
	};

	private DeviceScheduler load(BasLoader irq, int addr, String hex) {
		for (int i = 0; i < hex.length(); i += 2) {
			mem[addr + i / 2] = Integer.parseInt(hex.substring(i, i + 2), 16);
		}
		return new DeviceScheduler(ram, ports, irq);
	}

	private DeviceScheduler load(String hex) {
		return load(new BasLoader(0), 0, hex);
	}

	/** Steps until PC is end; returns the T-states. */
	private int run(DeviceScheduler cpu, int end) {
		int t = 0;
		for (int n = 0; cpu.getPc() != end; n++) {
			assertTrue(n < 1000, "runaway at " + cpu.dumpRegisters());
			t += cpu.step();
		}
		return t;
	}

	private int word(int addr) {
		return mem[addr] | (mem[addr + 1] << 8);
	}

	/** The pushed words from 0xFFFE down, as hex. */
	private String stack(int n) {
		StringBuilder s = new StringBuilder();
		for (int i = 1; i <= n; i++) {
			s.append(String.format("%04X ", word(0x10000 - 2 * i)));
		}
		return s.toString().trim();
	}

	@Test
	void arithmeticAndLogicFlags() {
		// ld sp,0 / ld a,7Fh / add a,1 / push af / sub 1 / push af / ld a,15h / add a,27h / daa / push af /
		// sub 15h / daa / push af / scf / ld a,10h / sbc a,0Fh / push af / ld a,10h / cp 20h / push af /
		// and 0Fh / push af / ld hl,7FFFh / ld bc,1 / adc hl,bc / push af / scf / ld hl,8000h / sbc hl,bc /
		// push hl / push af / halt
		DeviceScheduler cpu = load("3100003E7FC601F5D601F53E15C62727F5D61527F5373E10DE0FF53E10FE20F5E60FF5"
				+ "21FF7F010100ED4AF537210080ED42E5F576");
		run(cpu, 53);
		// Overflow and half carry both ways; DAA after an add (15+27=42) and a subtract (42-15=27);
		// SBC to zero; CP takes bits 5/3 from its operand; AND sets H; 16-bit ADC and SBC overflow.
		assertEquals("8094 7F3E 4214 2726 0052 10A3 0054 0094 7FFE 003E", stack(10));
	}

	@Test
	void rotatesShiftsAndBitOnIndexed() {
		// ld sp,0 / xor a / ld ix,2000h / ld iy,2010h / ld (ix+5),81h / rlc (ix+5) / push af /
		// sra (iy-11) / push af / bit 0,(ix+5) / push af / bit 7,(ix+5) / push af /
		// rr (ix+5) with copy to B (DD CB 05 18) / push af / push bc / ld a,81h / rla / push af / halt
		DeviceScheduler cpu = load("310000AFDD210020FD211020DD360581DDCB0506F5FDCBF52EF5DDCB0546F5DDCB057EF5"
				+ "DDCB0518F5C53E8117F576");
		run(cpu, 47);
		// BIT on (IX+d) takes bits 5/3 from the address' high byte (20h) and keeps C.
		assertEquals("0005 0001 0031 0075 0081 8000 0381", stack(7));
		assertEquals(0x80, mem[0x2005]);
	}

	@Test
	void blockMovesComparesAndIo() {
		// ld sp,0 / ld hl,3000h / ld de,3100h / ld bc,3 / ldir / ld hl,3102h / ld bc,3 / ld a,22h /
		// cpdr / push af / push hl / push bc / ld hl,3200h / ld bc,0340h / inir / push af /
		// ld hl,3000h / ld bc,0241h / otir / halt
		DeviceScheduler cpu = load("310000210030110031010300EDB02102310103003E22EDB9F5E5C5210032014003EDB2"
				+ "F5210030014102EDB376");
		mem[0x3000] = 0x11;
		mem[0x3001] = 0x22;
		mem[0x3002] = 0x33;
		in[0x40] = 0x5A;
		run(cpu, 45);
		assertEquals(0x332211, mem[0x3100] | mem[0x3101] << 8 | mem[0x3102] << 16);
		// CPDR stops on the match at 3101h with BC 1 left: Z, N, P/V and the carry it found.
		assertEquals("2247 3100 0001 2244", stack(4));
		assertEquals(0x5A5A5A, mem[0x3200] | mem[0x3201] << 8 | mem[0x3202] << 16);
		assertEquals("41=11 41=22 ", outs.toString());
		assertEquals(2 + 1 + 2 + 1, repeats);
		assertEquals(3 + 2, ios);
	}

	@Test
	void conditionalFlowAndStack() {
		// ld sp,4000h / ld b,0 / ld a,5 / loop: call addb / dec a / jr nz,loop / ld a,b / ld (4104h),a /
		// cp 15 / jp z,ok / halt / ok: ld hl,1234h / push hl / ld hl,5678h / ex (sp),hl / pop de /
		// ld (4100h),hl / ld (4102h),de / or a / call c,bad / call nc,sub2 / jr c,fin / bad: halt /
		// addb: push af / add a,b / ld b,a / pop af / ret / sub2: ret c / scf / ret c / halt /
		// fin: ld (4105h),sp / halt
		DeviceScheduler cpu = load("31004006003E05CD31003D20FA78320441FE0FCA170076213412E5217856E3D1220041"
				+ "ED530241B7DC3000D43600380A76F58047F1C9D837D876ED73054176");
		run(cpu, 63);
		assertEquals(0x1234, word(0x4100));
		assertEquals(0x5678, word(0x4102));
		assertEquals(15, mem[0x4104]);
		assertEquals(0x4000, word(0x4105));
	}

	@Test
	void exchangesAndIndexHalves() {
		// ld a,11h / ex af,af' / ld a,22h / ex af,af' / ld (5000h),a / ld bc,1234h / ld hl,0AAAAh / exx /
		// ld bc,5678h / ld hl,0BBBBh / exx / ld (5001h),bc / ex de,hl / ld (5003h),de / exx /
		// ld (5005h),hl / ld ix,1020h / ld a,ixh / add a,ixl / ld iyl,a / push iy / pop hl /
		// ld (5007h),hl / halt
		DeviceScheduler cpu = load("3E11083E220832005001341221AAAAD901785621BBBBD9ED430150EBED530350D92205"
				+ "50DD212010DD7CDD85FD6FFDE5E122075076");
		run(cpu, 53);
		assertEquals(0x11, mem[0x5000]);
		assertEquals(0x1234, word(0x5001));
		assertEquals(0xAAAA, word(0x5003));
		assertEquals(0xBBBB, word(0x5005));
		assertEquals(0x0030, word(0x5007));
	}

	@Test
	void im2InterruptThroughTapeDecoder() {
		TapeDecoder levels = new TapeDecoder();
		levels.setWidth(8);
		levels.setBit(2);
		// 00 ld sp,8000h / ld a,10h / ld i,a / im 2 / ei / 0A hlt: halt / jr hlt /
		// 100 ei / nop / reti
		DeviceScheduler cpu = load(levels, 0, "3100803E10ED47ED5EFB7618FD");
		load(levels, 0x100, "FB00ED4D");
		mem[0x1004] = 0x00;
		mem[0x1005] = 0x01;
		run(cpu, 0x0A);
		// No interrupt right after EI: the HALT runs first.
		assertEquals(4, cpu.step());
		assertEquals(0x0B, cpu.getPc());
		// Level 2 gives vector 1004h; the HALT is left and its next address pushed.
		assertEquals(19, cpu.step());
		assertEquals(0x100, cpu.getPc());
		assertEquals(0x0B, word(0x7FFE));
		assertEquals(1, inta);
		// While level 2 is served its mask keeps a new level 2 request out, until RETI.
		levels.setBit(2);
		assertEquals(4 + 4 + 14, cpu.step() + cpu.step() + cpu.step());
		assertEquals(0x0B, cpu.getPc());
		assertEquals(19, cpu.step());
		assertEquals(0x100, cpu.getPc());
	}

	@Test
	void im1AndIm0OnPlainLine() {
		// The bus byte D7h is RST 10h.
		BasLoader line = new BasLoader(0xD7);
		// 00 ld sp,8000h / im 1 / ei / nop; 38 im 0 / ei / nop
		DeviceScheduler cpu = load(line, 0, "310080ED56FB00");
		load(line, 0x38, "ED46FB00");
		line.setLine(true);
		run(cpu, 7);
		assertEquals(13, cpu.step());
		assertEquals(0x38, cpu.getPc());
		run(cpu, 0x3C);
		assertEquals(13, cpu.step());
		assertEquals(0x10, cpu.getPc());
		assertEquals(0x3C, word(0x7FFC));
	}

	@Test
	void tStateTotalOfShortProgram() {
		// ld b,3 / l: djnz l / ld ix,1000h / ld a,(ix+1) / inc (ix+2) / out (10h),a / in a,(11h) /
		// push ix / pop iy / call s / jp e / s: ret / e: ld bc,1 / ld hl,1000h / ld de,1100h / ldir / halt
		DeviceScheduler cpu = load("060310FEDD210010DD7E01DD3402D310DB11DDE5FDE1CD1C00C31D00C9010100210010"
				+ "110011EDB076");
		int t = run(cpu, 41);
		assertEquals(7 + 34 + 14 + 19 + 23 + 11 + 11 + 15 + 14 + 17 + 10 + 10 + 30 + 16 + 4, t);
		// A HALT step: 4 T-states, PC stays.
		assertEquals(4, cpu.step());
		assertEquals(41, cpu.getPc());
		assertEquals(1, halts);
		assertEquals(2, ios);
	}

	@Test
	void resetState() {
		BasLoader line = new BasLoader(0x20);
		// 00 ld a,i / ld (4000h),a / ld a,r / ld (4001h),a / im 2 / ld a,55h / ld i,a / ei / nop / 12 nop
		DeviceScheduler cpu = load(line, 0, "ED57320040ED5F320140ED5E3E55ED47FB0000");
		mem[0x5520] = 0x34;
		mem[0x5521] = 0x12;
		run(cpu, 0x12);
		line.setLine(true);
		assertEquals(19, cpu.step());
		assertEquals(0x1234, cpu.getPc());
		cpu.reset();
		assertEquals(0, cpu.getPc());
		// Interrupts off, I 0 and R counting from 0 (five M1 fetches by LD A,R).
		run(cpu, 0x0A);
		assertEquals(0, mem[0x4000]);
		assertEquals(5, mem[0x4001]);
	}

	@Test
	void pokeRestartsAtSavedEntry() {
		// An .n80 image ends with RET, entry at 0FF3Dh; the entry does ld a,5Ah / push af.
		DeviceScheduler cpu = load(new BasLoader(0), 0xFF3D, "C93412");
		load(new BasLoader(0), 0x1234, "3E5AF5");
		cpu.poke(0xFF3D, 0x1234);
		assertEquals(0x1234, cpu.getPc());
		run(cpu, 0x1237);
		// The stack is where the RET would have left it, at 0FF40h.
		assertEquals(0x5A, mem[0xFF3F]);
	}
}
