package hal8999.j80.core.cpu;

import hal8999.j80.core.device.MemoryDevice;
import hal8999.j80.core.device.PortDevice;
import hal8999.util.Utils;

/**
 * A Z80. step() runs one instruction, one HALT step or one interrupt acceptance and returns its
 * T-states; wait cycles are the memory's own (the caller adds them). Opcodes are decoded by their
 * fields x = bits 7-6, y = bits 5-3, z = bits 2-0 (p = y >> 1, q = y & 1). Register index r: 0 B,
 * 1 C, 2 D, 3 E, 4 H, 5 L, 6 (HL), 7 A. After a DD or FD prefix H, L and (HL) stand for the
 * halves of IX or IY and (IX+d) or (IY+d).
 */
public class DeviceScheduler {
	private static final int CF = 0x01, NF = 0x02, PF = 0x04, XF = 0x08, HF = 0x10, YF = 0x20, ZF = 0x40, SF = 0x80;
	private static final int[] COND = { ZF, CF, PF, SF };
	private static final int[] MODE = { 0, 0, 1, 2 };
	/** S, Z, 5 and 3 of a byte; SZ53P adds its parity as P/V. */
	private static final int[] SZ53 = new int[256];
	private static final int[] SZ53P = new int[256];

	static {
		for (int v = 0; v < 256; v++) {
			SZ53[v] = (v & (SF | YF | XF)) | (v == 0 ? ZF : 0);
			SZ53P[v] = SZ53[v] | ((Integer.bitCount(v) & 1) == 0 ? PF : 0);
		}
	}

	private final MemoryDevice mem;
	private final PortDevice io;
	private final BasLoader irq;

	private int a, f, b, c, d, e, h, l;
	private int af2, bc2, de2, hl2;
	private int ix, iy, sp, pc, i, r;
	private int im;
	private boolean iff1, iff2, halted, eiDelay;
	/** 0 without prefix, 1 after DD (IX), 2 after FD (IY). */
	private int idx;

	public DeviceScheduler(MemoryDevice mem, PortDevice io, BasLoader irq) {
		this.mem = mem;
		this.io = io;
		this.irq = irq;
		a = f = 0xFF;
		sp = 0xFFFF;
		reset();
	}

	public void reset() {
		pc = i = r = im = 0;
		iff1 = iff2 = halted = eiDelay = false;
	}

	public int getPc() {
		return pc;
	}

	/**
	 * Restarts a program loaded from an .n80 file: its image holds RET, entryLo, entryHi at addr
	 * (0xFF3D). The CPU takes the state that RET leaves, PC = entry and SP = addr + 3, without
	 * fetching the stub, whose bank need not be the one mapped at addr.
	 */
	public void poke(int addr, int entry) {
		pc = entry & 0xFFFF;
		sp = (addr + 3) & 0xFFFF;
		halted = false;
	}

	public String dumpRegisters() {
		return "PC=" + Utils.toHex(pc, 2) + " SP=" + Utils.toHex(sp, 2) + " AF=" + Utils.toHex((a << 8) | f, 2)
				+ " BC=" + Utils.toHex(bc(), 2) + " DE=" + Utils.toHex(de(), 2) + " HL=" + Utils.toHex(hl(), 2)
				+ " IX=" + Utils.toHex(ix, 2) + " IY=" + Utils.toHex(iy, 2) + "\nAF'=" + Utils.toHex(af2, 2)
				+ " BC'=" + Utils.toHex(bc2, 2) + " DE'=" + Utils.toHex(de2, 2) + " HL'=" + Utils.toHex(hl2, 2)
				+ " I=" + Utils.toHex(i, 1) + " R=" + Utils.toHex(r, 1) + " IM" + im + " IFF=" + (iff1 ? 1 : 0)
				+ (iff2 ? 1 : 0) + (halted ? " HALT" : "");
	}

	/**
	 * Runs one instruction (prefixes included), one HALT step or one interrupt acceptance and returns
	 * its T-states. While halted PC stays at the address after the HALT, which an interrupt pushes.
	 * No interrupt is taken right after EI.
	 */
	public int step() {
		if (iff1 && !eiDelay && irq.isPending()) {
			return interrupt();
		}
		eiDelay = false;
		if (halted) {
			countM1();
			mem.haltCycle();
			return 4;
		}
		idx = 0;
		int t = 0;
		int op = m1();
		while (op == 0xDD || op == 0xFD) {
			idx = op == 0xDD ? 1 : 2;
			t += 4;
			op = m1();
		}
		if (op == 0xCB) {
			return t + (idx == 0 ? execCB() : execIndexCB());
		}
		if (op == 0xED) {
			idx = 0;
			return t + execED();
		}
		return t + execMain(op);
	}

	/**
	 * Every mode runs the acknowledge cycle, so the source's consumeBit is called in each (in IM 1
	 * its byte is ignored); TapeDecoder takes that call as the point where the level is served.
	 */
	private int interrupt() {
		iff1 = iff2 = halted = false;
		countM1();
		mem.interruptCycle();
		int bus = irq.consumeBit() & 0xFF;
		push(pc);
		if (im == 2) {
			pc = rd16((i << 8) | bus);
			return 19;
		}
		pc = im == 1 ? 0x38 : bus & 0x38;
		return 13;
	}

	private int execMain(int op) {
		int y = (op >> 3) & 7, z = op & 7, p = y >> 1, q = y & 1;
		int v, ad;
		switch (op >> 6) {
		case 1:
			if (op == 0x76) {
				halted = true;
				return 4;
			}
			if (z == 6) {
				setReg(y, rd(memAddr()));
			} else if (y == 6) {
				ad = memAddr();
				wr(ad, getReg(z));
			} else {
				setRx(y, getRx(z));
				return 4;
			}
			return idx == 0 ? 7 : 15;
		case 2:
			if (z != 6) {
				alu(y, getRx(z));
				return 4;
			}
			alu(y, rd(memAddr()));
			return idx == 0 ? 7 : 15;
		case 0:
			switch (z) {
			case 0:
				if (y < 2) {
					if (y == 1) {
						v = af2;
						af2 = (a << 8) | f;
						a = v >> 8;
						f = v & 0xFF;
					}
					return 4;
				}
				v = (byte) fetchByte();
				if (y == 2) {
					b = (b - 1) & 0xFF;
					if (b == 0) {
						return 8;
					}
				} else if (y > 3 && !cond(y - 4)) {
					return 7;
				}
				pc = (pc + v) & 0xFFFF;
				return y == 2 ? 13 : 12;
			case 1:
				if (q == 0) {
					setRP(p, fetchWord());
					return 10;
				}
				setXY(add16(xy(), getRP(p)));
				return 11;
			case 2:
				switch (y) {
				case 0: wr(bc(), a); return 7;
				case 1: a = rd(bc()); return 7;
				case 2: wr(de(), a); return 7;
				case 3: a = rd(de()); return 7;
				case 4: wr16(fetchWord(), xy()); return 16;
				case 5: setXY(rd16(fetchWord())); return 16;
				case 6: wr(fetchWord(), a); return 13;
				default: a = rd(fetchWord()); return 13;
				}
			case 3:
				setRP(p, getRP(p) + (q == 0 ? 1 : -1));
				return 6;
			case 4:
			case 5:
				if (y != 6) {
					setRx(y, z == 4 ? inc8(getRx(y)) : dec8(getRx(y)));
					return 4;
				}
				ad = memAddr();
				wr(ad, z == 4 ? inc8(rd(ad)) : dec8(rd(ad)));
				return idx == 0 ? 11 : 19;
			case 6:
				if (y != 6) {
					setRx(y, fetchByte());
					return 7;
				}
				ad = memAddr();
				wr(ad, fetchByte());
				return idx == 0 ? 10 : 15;
			default:
				rotateA(y);
				return 4;
			}
		default:
			switch (z) {
			case 0:
				if (!cond(y)) {
					return 5;
				}
				pc = pop();
				return 11;
			case 1:
				if (q == 0) {
					setRP2(p, pop());
					return 10;
				}
				switch (p) {
				case 0: pc = pop(); return 10;
				case 1:
					v = bc2; bc2 = bc(); setBC(v);
					v = de2; de2 = de(); setDE(v);
					v = hl2; hl2 = hl(); setHL(v);
					return 4;
				case 2: pc = xy(); return 4;
				default: sp = xy(); return 6;
				}
			case 2:
				v = fetchWord();
				if (cond(y)) {
					pc = v;
				}
				return 10;
			case 3:
				switch (y) {
				case 0: pc = fetchWord(); return 10;
				case 2:
					v = fetchByte();
					mem.ioCycle();
					io.out(v, a);
					return 11;
				case 3:
					v = fetchByte();
					mem.ioCycle();
					a = io.in(v);
					return 11;
				case 4:
					v = rd16(sp);
					wr16(sp, xy());
					setXY(v);
					return 19;
				case 5: v = de(); setDE(hl()); setHL(v); return 4;
				case 6: iff1 = iff2 = false; return 4;
				default: iff1 = iff2 = eiDelay = true; return 4;
				}
			case 4:
				v = fetchWord();
				if (!cond(y)) {
					return 10;
				}
				push(pc);
				pc = v;
				return 17;
			case 5:
				if (q == 0) {
					push(getRP2(p));
					return 11;
				}
				v = fetchWord();
				push(pc);
				pc = v;
				return 17;
			case 6:
				alu(y, fetchByte());
				return 7;
			default:
				push(pc);
				pc = y << 3;
				return 11;
			}
		}
	}

	private int execCB() {
		int op = m1(), y = (op >> 3) & 7, z = op & 7;
		if (z == 6) {
			int ad = hl(), v = rd(ad);
			if ((op >> 6) == 1) {
				bit(y, v, ad >> 8);
				return 12;
			}
			wr(ad, bitOp(op, v));
			return 15;
		}
		if ((op >> 6) == 1) {
			bit(y, getReg(z), getReg(z));
		} else {
			setReg(z, bitOp(op, getReg(z)));
		}
		return 8;
	}

	/** DD CB d op: the last two bytes are plain reads (no M1); a result also goes to register z unless z is 6. */
	private int execIndexCB() {
		int ad = (xy() + (byte) fetchByte()) & 0xFFFF;
		int op = fetchByte(), v = rd(ad);
		if ((op >> 6) == 1) {
			bit((op >> 3) & 7, v, ad >> 8);
			return 16;
		}
		v = bitOp(op, v);
		wr(ad, v);
		if ((op & 7) != 6) {
			setReg(op & 7, v);
		}
		return 19;
	}

	private int execED() {
		int op = m1(), y = (op >> 3) & 7, z = op & 7, p = y >> 1, q = y & 1;
		int v;
		if ((op >> 6) == 2 && z < 4 && y > 3) {
			return block(y, z);
		}
		if ((op >> 6) != 1) {
			return 8;
		}
		switch (z) {
		case 0:
			mem.ioCycle();
			v = io.in(c);
			f = (f & CF) | SZ53P[v];
			if (y != 6) {
				setReg(y, v);
			}
			return 12;
		case 1:
			mem.ioCycle();
			io.out(c, y == 6 ? 0 : getReg(y));
			return 12;
		case 2:
			setHL(q == 0 ? sbc16(getRP(p)) : adc16(getRP(p)));
			return 15;
		case 3:
			v = fetchWord();
			if (q == 0) {
				wr16(v, getRP(p));
			} else {
				setRP(p, rd16(v));
			}
			return 20;
		case 4:
			v = a;
			a = 0;
			a = sub(v, 0);
			return 8;
		case 5:
			// RETN and RETI both copy IFF2 to IFF1. RETI also tells the source that the service
			// routine has ended: TapeDecoder's consumeBit narrowed its mask to the levels below the
			// one accepted, and extendMask re-opens the mask at this end-of-service point.
			iff1 = iff2;
			pc = pop();
			if (y == 1) {
				irq.extendMask();
			}
			return 14;
		case 6:
			im = MODE[y & 3];
			return 8;
		default:
			switch (y) {
			case 0: i = a; return 9;
			case 1: r = a; return 9;
			case 2:
			case 3:
				a = y == 2 ? i : r;
				f = (f & CF) | SZ53[a] | (iff2 ? PF : 0);
				return 9;
			case 4:
			case 5:
				v = rd(hl());
				if (y == 4) {
					wr(hl(), ((a << 4) | (v >> 4)) & 0xFF);
					a = (a & 0xF0) | (v & 0x0F);
				} else {
					wr(hl(), ((v << 4) | (a & 0x0F)) & 0xFF);
					a = (a & 0xF0) | (v >> 4);
				}
				f = (f & CF) | SZ53P[a];
				return 18;
			default:
				return 8;
			}
		}
	}

	/** LDI/CPI/INI/OUTI (y 4), their decrementing forms (y 5) and repeating forms (y 6, 7). */
	private int block(int y, int z) {
		int dir = (y & 1) == 0 ? 1 : -1;
		int v, n;
		boolean again;
		switch (z) {
		case 0:
			v = rd(hl());
			wr(de(), v);
			setDE(de() + dir);
			setHL(hl() + dir);
			setBC(bc() - 1);
			n = v + a;
			f = (f & (SF | ZF | CF)) | (n & XF) | ((n << 4) & YF) | (bc() != 0 ? PF : 0);
			again = bc() != 0;
			break;
		case 1:
			v = rd(hl());
			int res = (a - v) & 0xFF, half = (a ^ v ^ res) & HF;
			setHL(hl() + dir);
			setBC(bc() - 1);
			n = res - (half >> 4);
			f = (f & CF) | NF | (SZ53[res] & (SF | ZF)) | half | (n & XF) | ((n << 4) & YF) | (bc() != 0 ? PF : 0);
			again = bc() != 0 && res != 0;
			break;
		case 2:
			mem.ioCycle();
			v = io.in(c);
			wr(hl(), v);
			setHL(hl() + dir);
			b = (b - 1) & 0xFF;
			blockIoFlags(v, v + ((c + dir) & 0xFF));
			again = b != 0;
			break;
		default:
			b = (b - 1) & 0xFF;
			v = rd(hl());
			mem.ioCycle();
			io.out(c, v);
			setHL(hl() + dir);
			blockIoFlags(v, v + l);
			again = b != 0;
			break;
		}
		if (y < 6 || !again) {
			return 16;
		}
		pc = (pc - 2) & 0xFFFF;
		mem.internalCycle();
		return 21;
	}

	private void blockIoFlags(int v, int k) {
		f = SZ53[b] | ((v >> 6) & NF) | (k > 0xFF ? HF | CF : 0) | (SZ53P[(k & 7) ^ b] & PF);
	}

	// ALU and flags

	private void alu(int op, int v) {
		switch (op) {
		case 0: a = add(v, 0); break;
		case 1: a = add(v, f & CF); break;
		case 2: a = sub(v, 0); break;
		case 3: a = sub(v, f & CF); break;
		case 4: a &= v; f = SZ53P[a] | HF; break;
		case 5: a ^= v; f = SZ53P[a]; break;
		case 6: a |= v; f = SZ53P[a]; break;
		default: sub(v, 0); f = (f & ~(XF | YF)) | (v & (XF | YF)); break;
		}
	}

	private int add(int v, int cy) {
		int res = a + v + cy;
		f = SZ53[res & 0xFF] | ((res >> 8) & CF) | ((a ^ v ^ res) & HF) | (((a ^ res) & (v ^ res) & 0x80) >> 5);
		return res & 0xFF;
	}

	private int sub(int v, int cy) {
		int res = a - v - cy;
		f = SZ53[res & 0xFF] | NF | ((res >> 8) & CF) | ((a ^ v ^ res) & HF) | (((a ^ v) & (a ^ res) & 0x80) >> 5);
		return res & 0xFF;
	}

	private int inc8(int v) {
		v = (v + 1) & 0xFF;
		f = (f & CF) | SZ53[v] | (v == 0x80 ? PF : 0) | ((v & 0x0F) == 0 ? HF : 0);
		return v;
	}

	private int dec8(int v) {
		f = (f & CF) | NF | ((v & 0x0F) == 0 ? HF : 0);
		v = (v - 1) & 0xFF;
		f |= SZ53[v] | (v == 0x7F ? PF : 0);
		return v;
	}

	private int add16(int x, int v) {
		int res = x + v;
		f = (f & (SF | ZF | PF)) | ((res >> 16) & CF) | (((x ^ v ^ res) >> 8) & HF) | ((res >> 8) & (XF | YF));
		return res & 0xFFFF;
	}

	private int adc16(int v) {
		int x = hl(), res = x + v + (f & CF);
		f = ((res >> 16) & CF) | (((x ^ v ^ res) >> 8) & HF) | (((x ^ res) & (v ^ res) & 0x8000) >> 13)
				| ((res >> 8) & (SF | XF | YF)) | ((res & 0xFFFF) == 0 ? ZF : 0);
		return res & 0xFFFF;
	}

	private int sbc16(int v) {
		int x = hl(), res = x - v - (f & CF);
		f = NF | ((res >> 16) & CF) | (((x ^ v ^ res) >> 8) & HF) | (((x ^ v) & (x ^ res) & 0x8000) >> 13)
				| ((res >> 8) & (SF | XF | YF)) | ((res & 0xFFFF) == 0 ? ZF : 0);
		return res & 0xFFFF;
	}

	/** RLCA RRCA RLA RRA DAA CPL SCF CCF. */
	private void rotateA(int y) {
		int keep = f & (SF | ZF | PF), cy;
		switch (y) {
		case 0: cy = a >> 7; a = ((a << 1) | cy) & 0xFF; break;
		case 1: cy = a & 1; a = (a >> 1) | (cy << 7); break;
		case 2: cy = a >> 7; a = ((a << 1) | (f & CF)) & 0xFF; break;
		case 3: cy = a & 1; a = (a >> 1) | ((f & CF) << 7); break;
		case 4: daa(); return;
		case 5: a ^= 0xFF; f = (f & (SF | ZF | PF | CF)) | HF | NF | (a & (XF | YF)); return;
		case 6: f = keep | CF | (a & (XF | YF)); return;
		default: f = keep | ((f & CF) != 0 ? HF : CF) | (a & (XF | YF)); return;
		}
		f = keep | cy | (a & (XF | YF));
	}

	private void daa() {
		int fix = 0, cy = f & CF, low = a & 0x0F;
		if ((f & HF) != 0 || low > 9) {
			fix = 6;
		}
		if (cy != 0 || a > 0x99) {
			fix |= 0x60;
			cy = CF;
		}
		boolean half = (f & NF) != 0 ? (f & HF) != 0 && low < 6 : low > 9;
		a = ((f & NF) != 0 ? a - fix : a + fix) & 0xFF;
		f = SZ53P[a] | cy | (f & NF) | (half ? HF : 0);
	}

	/** CB group x 0 (rotates and shifts, by y), 2 (RES) and 3 (SET); not BIT. */
	private int bitOp(int op, int v) {
		int y = (op >> 3) & 7, cy;
		switch (op >> 6) {
		case 2: return v & ~(1 << y);
		case 3: return v | (1 << y);
		default: break;
		}
		switch (y) {
		case 0: cy = v >> 7; v = (v << 1) | cy; break;
		case 1: cy = v & 1; v = (v >> 1) | (cy << 7); break;
		case 2: cy = v >> 7; v = (v << 1) | (f & CF); break;
		case 3: cy = v & 1; v = (v >> 1) | ((f & CF) << 7); break;
		case 4: cy = v >> 7; v <<= 1; break;
		case 5: cy = v & 1; v = (v >> 1) | (v & 0x80); break;
		case 6: cy = v >> 7; v = (v << 1) | 1; break;
		default: cy = v & 1; v >>= 1; break;
		}
		v &= 0xFF;
		f = SZ53P[v] | cy;
		return v;
	}

	/** Bits 5 and 3 come from xy: the register itself, or the high byte of the address for memory. */
	private void bit(int y, int v, int xy) {
		v &= 1 << y;
		f = (f & CF) | HF | (xy & (XF | YF)) | (v == 0 ? ZF | PF : v & SF);
	}

	private boolean cond(int y) {
		return ((f & COND[y >> 1]) != 0) == ((y & 1) != 0);
	}

	// Registers

	private int bc() {
		return (b << 8) | c;
	}

	private int de() {
		return (d << 8) | e;
	}

	private int hl() {
		return (h << 8) | l;
	}

	private void setBC(int v) {
		b = (v >> 8) & 0xFF;
		c = v & 0xFF;
	}

	private void setDE(int v) {
		d = (v >> 8) & 0xFF;
		e = v & 0xFF;
	}

	private void setHL(int v) {
		h = (v >> 8) & 0xFF;
		l = v & 0xFF;
	}

	/** HL, IX or IY by the prefix. */
	private int xy() {
		return idx == 0 ? hl() : idx == 1 ? ix : iy;
	}

	private void setXY(int v) {
		v &= 0xFFFF;
		if (idx == 0) {
			setHL(v);
		} else if (idx == 1) {
			ix = v;
		} else {
			iy = v;
		}
	}

	/** BC, DE, HL (IX, IY), SP. */
	private int getRP(int p) {
		return p == 0 ? bc() : p == 1 ? de() : p == 2 ? xy() : sp;
	}

	private void setRP(int p, int v) {
		switch (p) {
		case 0: setBC(v); break;
		case 1: setDE(v); break;
		case 2: setXY(v); break;
		default: sp = v & 0xFFFF; break;
		}
	}

	/** As getRP, with AF in place of SP. */
	private int getRP2(int p) {
		return p == 3 ? (a << 8) | f : getRP(p);
	}

	private void setRP2(int p, int v) {
		if (p == 3) {
			a = v >> 8;
			f = v & 0xFF;
		} else {
			setRP(p, v);
		}
	}

	private int getReg(int n) {
		switch (n) {
		case 0: return b;
		case 1: return c;
		case 2: return d;
		case 3: return e;
		case 4: return h;
		case 5: return l;
		default: return a;
		}
	}

	private void setReg(int n, int v) {
		switch (n) {
		case 0: b = v; break;
		case 1: c = v; break;
		case 2: d = v; break;
		case 3: e = v; break;
		case 4: h = v; break;
		case 5: l = v; break;
		default: a = v; break;
		}
	}

	/** getReg with H and L read as IXH/IXL or IYH/IYL after a prefix. */
	private int getRx(int n) {
		if (idx == 0 || n < 4 || n > 5) {
			return getReg(n);
		}
		int v = idx == 1 ? ix : iy;
		return n == 4 ? v >> 8 : v & 0xFF;
	}

	private void setRx(int n, int v) {
		if (idx == 0 || n < 4 || n > 5) {
			setReg(n, v);
			return;
		}
		int x = idx == 1 ? ix : iy;
		setXY(n == 4 ? (v << 8) | (x & 0xFF) : (x & 0xFF00) | v);
	}

	// Bus

	private void countM1() {
		r = (r & 0x80) | ((r + 1) & 0x7F);
	}

	private int m1() {
		int op = mem.fetch(pc);
		pc = (pc + 1) & 0xFFFF;
		countM1();
		return op;
	}

	private int fetchByte() {
		int v = mem.readByte(pc);
		pc = (pc + 1) & 0xFFFF;
		return v;
	}

	private int fetchWord() {
		int v = fetchByte();
		return v | (fetchByte() << 8);
	}

	/** (HL), or (IX+d)/(IY+d) after a prefix, reading d. */
	private int memAddr() {
		return idx == 0 ? hl() : (xy() + (byte) fetchByte()) & 0xFFFF;
	}

	private int rd(int addr) {
		return mem.readByte(addr);
	}

	private void wr(int addr, int v) {
		mem.writeByte(addr, v);
	}

	private int rd16(int addr) {
		return rd(addr) | (rd(addr + 1) << 8);
	}

	private void wr16(int addr, int v) {
		wr(addr, v & 0xFF);
		wr(addr + 1, v >> 8);
	}

	/** High byte first, at SP - 1, as the Z80 writes it. */
	private void push(int v) {
		sp = (sp - 1) & 0xFFFF;
		wr(sp, v >> 8);
		sp = (sp - 1) & 0xFFFF;
		wr(sp, v & 0xFF);
	}

	private int pop() {
		int v = rd16(sp);
		sp = (sp + 2) & 0xFFFF;
		return v;
	}
}
