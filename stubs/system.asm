; Stand-in for the machine's system ROM (config slots R_80 and R_88): not the machine's ROM.
; A small Z80 program written from the ports and the memory layout the program emulates. It boots
; on every model: the image starts at address 0 in R_80 (0x0000-0x5FFF, models PC-8001 to
; 8001mkIISR boot from it) and in R_88 (0x0000-0x7FFF, the 8801 models boot from it), so one image
; with offset 0 serves every slot. It sets up the CRT controller and the DMA for an 80x25 text
; screen at 0xF300, prints a banner with the calendar clock's date and time, beeps, then echoes
; typed keys on the screen and to the printer port. F1 reads a tape block (up to 128 bytes, as
; long as the tape delivers them) and shows its bytes, F2 writes the line typed so far to the tape
; recorder, F3 reads sector 1 of track 0 of drive 1 through the disk unit (see disk.asm for the
; link protocol) and shows it. Keys, tape, printer and disk are polled; in IM 2 it takes the
; vertical retrace (VRTC, level 1; the PC-8001 models raise none) and the 1/600 s clock (level 2)
; interrupts and shows how many it has taken of each at the top right ("VRTC nnnn CLOCK nnnn",
; hex). Assembled by the build with z80asm into target/stubs/system.rom (its link routines come
; from link.asm).

TVRAM:	equ	0xF300		; text VRAM the DMA reads: 25 rows of 80 codes + 20 attribute pairs
ROWLEN:	equ	120
ROWS:	equ	25
COLS:	equ	80
TVSIZE:	equ	ROWLEN * ROWS
STACK:	equ	0xF000

curcol:	equ	0xE000		; cursor column
currow:	equ	0xE001		; cursor row
p40:	equ	0xE002		; last value written to port 0x40 (strobes, beeper)
linelen: equ	0xE003		; characters in linebuf
dumpn:	equ	0xE004		; bytes on the dump row being printed
dcnt:	equ	0xE005		; bytes left to dump (2)
doff:	equ	0xE007		; offset of the dump row (2)
kprev:	equ	0xE010		; keyboard rows 0-9 held at the last scan, 1 = held (10)
clk:	equ	0xE020		; clock frame: sec, min, hour, day, month/weekday, year (6)
stat:	equ	0xE028		; ST0-ST2 from the disk unit (3)
frames:	equ	0xE030		; VRTC interrupts taken (2)
ticks:	equ	0xE032		; clock interrupts taken (2)
linebuf: equ	0xE040		; line typed since the last RETURN (80)
tbuf:	equ	0xE100		; tape bytes (128)
sbuf:	equ	0xE200		; sector bytes (256)
vectors: equ	0xE300		; IM 2 table: the vector of level n at vectors + 2n (3 words)

	di
	ld	sp, STACK
	jp	start

start:
	xor	a
	out	(0x40), a	; printer, clock and beeper lines low (a first write sets no edge)
	ld	(p40), a
	out	(0xE6), a	; no interrupt source enabled, tape not streaming
	out	(0xE4), a
	ld	a, 0x80
	out	(0x32), a	; 8801mkIISR on: CPU writes at 0xF000 reach the text RAM the DMA reads
	ld	a, 0x01
	out	(0x30), a	; 80 columns, monochrome, cassette motor off
	xor	a		; USART: internal reset, mode byte, command
	out	(0x21), a
	out	(0x21), a
	out	(0x21), a
	ld	a, 0x40
	out	(0x21), a
	ld	a, 0x4E
	out	(0x21), a
	ld	a, 0x15		; transmit and receive enabled
	out	(0x21), a
	ld	hl, curcol
	ld	b, 0x40
clrvar:	ld	(hl), 0
	inc	hl
	djnz	clrvar
	call	cls
	call	crtinit
	call	banner
	call	beep
	ld	hl, vectab
	ld	de, vectors
	ld	bc, 6
	ldir
	ld	a, vectors >> 8
	ld	i, a
	im	2
	ld	a, 0x03
	out	(0xE4), a	; priority width: levels 0-2 pass
	out	(0xE6), a	; clock (bit 0) and VRTC (bit 1) on, tape (bit 2) off
	ei
main:	call	scan
	call	counts
	jr	main

; ---------------------------------------------------------------- interrupts

; The controller passes only the levels below an accepted one until 0xE4 is written again.
; Level 0 (tape receiver) stays off here.
isrvrtc: push	af
	push	hl
	ld	hl, (frames)
	inc	hl
	ld	(frames), hl
	jr	isrend
isrclk:	push	af
	push	hl
	ld	hl, (ticks)
	inc	hl
	ld	(ticks), hl
	jr	isrend
isrnone: push	af
	push	hl
isrend:	ld	a, 0x03
	out	(0xE4), a
	pop	hl
	pop	af
	ei
	reti

vectab:	dw	isrnone, isrvrtc, isrclk

; "VRTC nnnn CLOCK nnnn" at the end of row 0
counts:	ld	hl, (curcol)	; curcol and currow
	push	hl
	ld	hl, COLS - 20
	ld	(curcol), hl
	ld	hl, msgvrtc
	call	puts
	ld	hl, (frames)
	call	puthl
	ld	hl, msgclock
	call	puts
	ld	hl, (ticks)
	call	puthl
	pop	hl
	ld	(curcol), hl
	ret

; ---------------------------------------------------------------- screen

cls:	ld	hl, TVRAM
	ld	c, ROWS
cls1:	ld	b, COLS
cls2:	ld	(hl), 0x20
	inc	hl
	djnz	cls2
	ld	b, ROWLEN - COLS	; attribute pairs: column 0, plain
cls3:	ld	(hl), 0
	inc	hl
	djnz	cls3
	dec	c
	jr	nz, cls1
	xor	a
	ld	(curcol), a
	ld	(currow), a
	ret

crtinit:
	xor	a
	out	(0x51), a	; RESET: display off, five parameters follow
	ld	a, 0xCE
	out	(0x50), a	; 80 characters a row
	ld	a, 0x98
	out	(0x50), a	; blink rate, 25 rows
	ld	b, 0x07		; 8 lines a character row, steady cursor
	in	a, (0x40)
	bit	1, a		; 0 on the 400-line monitor (8801 models): 16 lines a row there
	jr	nz, crt1
	ld	b, 0x0F
crt1:	ld	a, b
	out	(0x50), a
	ld	a, 0xE0
	out	(0x50), a	; 8 character rows of vertical retrace
	ld	a, 0x13
	out	(0x50), a	; monochrome attributes, 20 pairs a row
	xor	a
	out	(0x64), a	; DMA channel 2 address: TVRAM
	ld	a, TVRAM >> 8
	out	(0x64), a
	ld	a, (TVSIZE - 1) & 0xFF
	out	(0x65), a	; byte count - 1, read transfer
	ld	a, 0x80 | ((TVSIZE - 1) >> 8)
	out	(0x65), a
	ld	a, 0x84
	out	(0x68), a	; channel 2 on, autoload
	ld	a, 0x20
	out	(0x51), a	; START DISPLAY
setcur:	ld	a, 0x81
	out	(0x51), a	; LOAD CURSOR POSITION, cursor shown
	ld	a, (curcol)
	out	(0x50), a
	ld	a, (currow)
	out	(0x50), a
	ret

; A = character; 0x0D starts a new line. Keeps BC, DE, HL.
putc:	push	hl
	push	de
	push	bc
	cp	0x0D
	jr	z, newline
	ld	c, a
	call	curaddr
	ld	(hl), c
	ld	a, (curcol)
	inc	a
	cp	COLS
	jr	c, putc1
newline:
	xor	a
	ld	(curcol), a
	ld	a, (currow)
	inc	a
	cp	ROWS
	jr	c, putc2
	call	scroll
	ld	a, ROWS - 1
putc2:	ld	(currow), a
	jr	putc3
putc1:	ld	(curcol), a
putc3:	pop	bc
	pop	de
	pop	hl
	ret

; HL = TVRAM + currow * 120 + curcol
curaddr:
	ld	a, (currow)
	ld	l, a
	ld	h, 0
	add	hl, hl
	add	hl, hl
	add	hl, hl
	ld	d, h
	ld	e, l
	add	hl, hl
	add	hl, hl
	add	hl, hl
	add	hl, hl
	or	a
	sbc	hl, de
	ld	de, TVRAM
	add	hl, de
	ld	a, (curcol)
	ld	e, a
	ld	d, 0
	add	hl, de
	ret

scroll:	ld	hl, TVRAM + ROWLEN
	ld	de, TVRAM
	ld	bc, ROWLEN * (ROWS - 1)
	ldir
	ld	hl, TVRAM + ROWLEN * (ROWS - 1)
	ld	b, COLS
scr1:	ld	(hl), 0x20
	inc	hl
	djnz	scr1
	ret

; HL = zero-terminated text
puts:	ld	a, (hl)
	or	a
	ret	z
	call	putc
	inc	hl
	jr	puts

; starts a new line unless the cursor is at its start
fresh:	ld	a, (curcol)
	or	a
	ret	z
	ld	a, 0x0D
	jp	putc

puthl:	ld	a, h
	call	puthex
	ld	a, l
puthex:	push	af
	rrca
	rrca
	rrca
	rrca
	call	hexdig
	pop	af
hexdig:	and	0x0F
	cp	10
	jr	c, hex1
	add	a, 7
hex1:	add	a, 0x30
	jp	putc

; A = 0-99, printed as two decimal digits
putdec:	ld	b, 0x2F
dec1:	inc	b
	sub	10
	jr	nc, dec1
	add	a, 10 + 0x30
	ld	c, a
	ld	a, b
	call	putc
	ld	a, c
	jp	putc

; HL = data, BC = byte count (1 or more): rows of "oooo: xx .. xx  chars"
dump:	ld	(dcnt), bc
	ld	bc, 0
	ld	(doff), bc
dm1:	ld	a, (doff + 1)
	call	puthex
	ld	a, (doff)
	call	puthex
	ld	a, 0x3A
	call	putc
	ld	bc, (dcnt)
	ld	a, b
	or	a
	ld	a, 16
	jr	nz, dm2
	ld	a, c
	cp	16
	jr	c, dm2
	ld	a, 16
dm2:	ld	(dumpn), a
	ld	c, a
	ld	b, 0
	push	hl
	ld	hl, (dcnt)
	or	a
	sbc	hl, bc
	ld	(dcnt), hl
	ld	hl, (doff)
	add	hl, bc
	ld	(doff), hl
	pop	hl
	push	hl
	ld	b, c
dm3:	ld	a, 0x20
	call	putc
	ld	a, (hl)
	inc	hl
	call	puthex
	djnz	dm3
	ld	a, 0x20
	call	putc
	ld	a, 0x20
	call	putc
	pop	hl
	ld	a, (dumpn)
	ld	b, a
dm4:	ld	a, (hl)
	inc	hl
	cp	0x20
	jr	c, dm5
	cp	0x7F
	jr	c, dm6
dm5:	ld	a, 0x2E
dm6:	call	putc
	djnz	dm4
	ld	a, 0x0D
	call	putc
	ld	bc, (dcnt)
	ld	a, b
	or	c
	jr	nz, dm1
	ret

; ---------------------------------------------------------------- banner, clock, beeper

banner:	ld	hl, msgtitle
	call	puts
	call	rdclock
	ld	hl, msgdate
	call	puts
	ld	a, (clk + 5)	; year, only on clocks with 48 bits (ones of 40 bits read 0xFF)
	cp	0xFF
	jr	z, ban1
	ld	a, 0x32
	call	putc
	ld	a, 0x30
	call	putc
	ld	a, (clk + 5)
	call	puthex
	ld	a, 0x2D
	call	putc
ban1:	ld	a, (clk + 4)	; month (binary) in the upper nibble
	rrca
	rrca
	rrca
	rrca
	and	0x0F
	call	putdec
	ld	a, 0x2D
	call	putc
	ld	a, (clk + 3)
	call	puthex
	ld	hl, msgtime
	call	puts
	ld	a, (clk + 2)
	call	puthex
	ld	a, 0x3A
	call	putc
	ld	a, (clk + 1)
	call	puthex
	ld	a, 0x3A
	call	putc
	ld	a, (clk)
	call	puthex
	ld	a, 0x0D
	call	putc
	ld	hl, msgkeys
	call	puts
	jp	setcur

; Calendar clock on ports 0x10/0x40: command 1 loads the time into its shift register, then 48
; bits are read from port 0x40 bit 4, least significant first, one shift clock (port 0x40 bit 2)
; after each. Command 0 ends the transfer, which frees the printer port again.
rdclock:
	ld	a, 1
	call	clkcmd
	ld	hl, clk
	ld	c, 6
rc1:	ld	b, 8
rc2:	in	a, (0x40)
	and	0x10
	add	a, 0xF0		; carry = data bit
	rr	e
	ld	a, (p40)
	or	0x04
	out	(0x40), a
	and	0xFB
	out	(0x40), a
	djnz	rc2
	ld	(hl), e
	inc	hl
	dec	c
	jr	nz, rc1
	xor	a
clkcmd:	out	(0x10), a
	ld	a, (p40)
	or	0x02
	out	(0x40), a	; command strobe
	and	0xFD
	out	(0x40), a
	ret

; port 0x40 bit 5 gates the 2400 Hz beeper; about 0.2 s at 4 MHz
beep:	ld	a, (p40)
	or	0x20
	ld	(p40), a
	out	(0x40), a
	ld	de, 0x7800
bp1:	dec	de
	ld	a, d
	or	e
	jr	nz, bp1
	ld	a, (p40)
	and	0xDF
	ld	(p40), a
	out	(0x40), a
	ret

; A = byte for the printer: data on port 0x10, strobe on port 0x40 bit 0
prn:	out	(0x10), a
	ld	a, (p40)
	or	0x01
	out	(0x40), a
	and	0xFE
	out	(0x40), a
	ret

; ---------------------------------------------------------------- keyboard

; Reads rows 0-9 (ports 0x00-0x09, a cleared bit is a held key) and acts on each key pressed
; since the last scan. Row 8 holds the modifiers and is only read for SHIFT.
scan:	ld	c, 0
sc1:	ld	a, c
	cp	8
	jr	z, sc5
	in	a, (c)
	cpl
	ld	b, a
	ld	hl, kprev
	ld	e, c
	ld	d, 0
	add	hl, de
	ld	a, (hl)
	ld	(hl), b
	cpl
	and	b
	jr	z, sc5
	ld	b, a
	ld	e, 0
sc2:	srl	b
	jr	nc, sc3
	push	bc
	push	de
	ld	a, c
	add	a, a
	add	a, a
	add	a, a
	add	a, e
	call	key
	pop	de
	pop	bc
sc3:	inc	e
	ld	a, b
	or	a
	jr	nz, sc2
sc5:	inc	c
	ld	a, c
	cp	10
	jr	c, sc1
	ret

; A = row * 8 + bit of a newly pressed key
key:	ld	e, a
	ld	d, 0
	ld	hl, keytab
	in	a, (0x08)
	bit	6, a		; SHIFT
	jr	nz, key1
	ld	hl, keyshift
key1:	add	hl, de
	ld	a, (hl)
	or	a
	ret	z
	cp	0x81
	jp	z, tread
	cp	0x82
	jp	z, twrite
	cp	0x83
	jp	z, dread
	cp	0x0D
	jr	z, enter
	push	af
	call	putc
	call	setcur
	pop	af
	push	af
	call	prn
	pop	af
	ld	hl, linelen
	ld	e, (hl)
	ld	d, a
	ld	a, e
	cp	COLS - 1
	ret	nc
	inc	(hl)
	ld	a, d
	ld	d, 0
	ld	hl, linebuf
	add	hl, de
	ld	(hl), a
	ret

enter:	call	putc
	call	setcur
	ld	a, 0x0D
	call	prn
	ld	a, 0x0A
	call	prn
	xor	a
	ld	(linelen), a
	ret

; ---------------------------------------------------------------- tape (USART on ports 0x20/0x21, motor on port 0x30 bit 3)

; F1: reads up to 128 bytes while the USART reports received data, then shows them
tread:	call	fresh
	ld	a, 0x09
	out	(0x30), a	; motor on
	ld	hl, tbuf
	ld	c, 0
tr1:	ld	b, 0x02		; receiver ready
	call	usartw
	jr	c, tr2
	in	a, (0x20)
	ld	(hl), a
	inc	hl
	inc	c
	ld	a, c
	cp	128
	jr	c, tr1
tr2:	ld	a, 0x01
	out	(0x30), a	; motor off
	push	bc
	ld	hl, msgtread
	call	puts
	pop	bc
	ld	a, c
	or	a
	jr	nz, tr3
	ld	hl, msgnone
	call	puts
	jp	setcur
tr3:	call	puthex
	ld	hl, msghbytes
	call	puts
	ld	b, 0
	ld	hl, tbuf
	call	dump
	jp	setcur

; F2: writes the line typed so far and a CR to the recorder
twrite:	call	fresh
	ld	a, 0x09
	out	(0x30), a
	ld	hl, linebuf
	ld	a, (linelen)
	inc	a
	ld	c, a
	ld	e, a
tw1:	ld	b, 0x01		; transmitter ready (a recorder file is set)
	call	usartw
	jr	c, tw3
	ld	a, c
	dec	a
	ld	a, (hl)
	jr	nz, tw2
	ld	a, 0x0D
tw2:	out	(0x20), a
	inc	hl
	dec	c
	jr	nz, tw1
tw3:	ld	a, 0x01
	out	(0x30), a	; motor off, which also closes the file
	xor	a
	ld	(linelen), a
	ld	hl, msgtwrite
	call	puts
	ld	a, c
	or	a
	jr	z, tw4
	ld	hl, msgnorec
	call	puts
	jp	setcur
tw4:	ld	a, e
	call	puthex
	ld	hl, msghbytes
	call	puts
	jp	setcur

; B = status bit of port 0x21 to wait for; carry set after about 0.3 s without it
usartw:	push	de
	ld	de, 0x4000
uw1:	in	a, (0x21)
	and	b
	jr	nz, uw2
	dec	de
	ld	a, d
	or	e
	jr	nz, uw1
	scf
uw2:	pop	de
	ret

; ---------------------------------------------------------------- disk unit (link on ports 0xFC-0xFF)

; F3: asks the disk unit for track 0, side 0, sector 1 of drive 1 and shows the 256 bytes
dread:	call	fresh
	in	a, (0x40)
	and	0x08		; disk unit off line
	jr	z, dr1
	ld	hl, msgoffl
	call	puts
	jp	setcur
dr1:	ld	hl, dreq
	ld	b, 5
dr2:	ld	a, (hl)
	call	send
	jr	c, drfail
	inc	hl
	djnz	dr2
	ld	hl, stat
	ld	b, 3
dr3:	call	recv
	jr	c, drfail
	ld	(hl), a
	inc	hl
	djnz	dr3
	ld	a, (stat)
	and	0xC0
	jr	nz, drerr
	ld	hl, sbuf
	ld	b, 0
dr4:	call	recv
	jr	c, drfail
	ld	(hl), a
	inc	hl
	djnz	dr4
	ld	hl, msgdisk
	call	puts
	ld	hl, sbuf
	ld	bc, 256
	call	dump
	jp	setcur
drfail:	ld	hl, msgnoresp
	call	puts
	jp	setcur
drerr:	ld	hl, msgderr
	call	puts
	ld	hl, stat
	ld	b, 3
de1:	ld	a, 0x20
	call	putc
	ld	a, (hl)
	inc	hl
	call	puthex
	djnz	de1
	ld	a, 0x0D
	call	putc
	jp	setcur

dreq:	db	1, 0, 0, 0, 1	; read; drive 0, track 0, side 0, sector 1

	include	"stubs/link.asm"	; path from the project root, where the build runs z80asm

; ---------------------------------------------------------------- tables and texts

; ASCII for row * 8 + bit, plain and with SHIFT; 0x81-0x83 = f1-f3, 0 = no action
keytab:	db	"01234567"
	db	"89*+=,.", 0x0D
	db	"@abcdefg"
	db	"hijklmno"
	db	"pqrstuvw"
	db	0x78, 0x79, 0x7A, 0x5B, 0x5C, 0x5D, 0x5E, 0x2D	; xyz[\]^-
	db	"01234567"
	db	"89:;,./_"
	db	0, 0, 0, 0, 0, 0, 0, 0
	db	0, 0x81, 0x82, 0x83, 0, 0, 0x20, 0
keyshift:
	db	"01234567"
	db	"89*+=,.", 0x0D
	db	"@ABCDEFG"
	db	"HIJKLMNO"
	db	"PQRSTUVW"
	db	"XYZ{|}~="
	db	0, 0x21, 0x22, 0x23, 0x24, 0x25, 0x26, 0x27	; !"#$%&'"
	db	"()*+<>?_"
	db	0, 0, 0, 0, 0, 0, 0, 0
	db	0, 0x81, 0x82, 0x83, 0, 0, 0x20, 0

msgtitle: db	"STAND-IN SYSTEM ROM (NOT THE MACHINE'S ROM)", 0x0D, 0
msgvrtc: db	"VRTC ", 0
msgclock: db	" CLOCK ", 0
msgdate: db	"DATE ", 0
msgtime: db	"  TIME ", 0
msgkeys: db	"F1 READ TAPE BLOCK  F2 WRITE LINE TO TAPE  F3 READ DISK 1 TRACK 0 SECTOR 1", 0x0D, 0
msgtread: db	"TAPE READ: ", 0
msgtwrite: db	"TAPE WRITE: ", 0
msghbytes: db	"H BYTES", 0x0D, 0
msgnone: db	"NO DATA", 0x0D, 0
msgnorec: db	"NO RECORDER FILE", 0x0D, 0
msgoffl: db	"DISK UNIT OFF LINE", 0x0D, 0
msgnoresp: db	"DISK UNIT NOT RESPONDING", 0x0D, 0
msgderr: db	"DISK ERROR ST0-ST2:", 0
msgdisk: db	"DISK 1 TRACK 0 SECTOR 1", 0x0D, 0
