; Stand-in for the disk unit's ROM (config slot DISK): not the disk unit's firmware.
; A small Z80 program for the disk unit's CPU, written from the memory and ports the program
; emulates for it: ROM at 0x0000-0x1FFF, RAM at 0x4000-0x7FFF, the floppy controller's main status
; on 0xFA, its data register on 0xFB and the terminal count on reading 0xF8, and side 1 of the
; parallel link to the main CPU on 0xFC-0xFF. It answers read-sector and write-sector requests of
; the main CPU by driving the controller (non-DMA, polled; interrupts stay off).
; Link (routines in link.asm): port A out (0xFC) is the other side's port B in (0xFD); bits 4-7 of
; port C, set and reset through 0xFF, are the other side's bits 0-3 of port C (0xFE). Bit 4 says
; "data valid", bit 5 "data taken": a byte goes over in four phases (valid on, taken on, valid
; off, taken off).
; Request from the main CPU: command (1 = read, 2 = write), drive (0-3), track, side, sector,
; and for a write the 256 data bytes. Answer: ST0, ST1, ST2 of the controller (0xFF when it did
; not answer), then for a read without error (ST0 bits 7-6 clear) the 256 data bytes.
; Sectors are taken as MFM with 256 bytes (N = 1). Assembled by the build with z80asm into
; target/stubs/disk.rom.

drive:	equ	0x4000
track:	equ	0x4001
side:	equ	0x4002
sector:	equ	0x4003
res:	equ	0x4010		; result bytes of the last controller command (7)
buf:	equ	0x4100		; sector data (256)

	di
	ld	sp, 0x8000
	ld	a, 0x03		; SPECIFY: step rate / head unload, head load / non-DMA
	call	fdcout
	ld	a, 0xDF
	call	fdcout
	ld	a, 0x03
	call	fdcout

loop:	call	recv
	jr	c, loop
	cp	1
	jr	z, rdcmd
	cp	2
	jr	z, wrcmd
	jr	loop

rdcmd:	call	params
	jr	c, loop
	call	seek
	jr	c, rd1
	ld	a, 0x46		; READ DATA, MFM
	call	xfer
rd1:	call	status
	jr	c, loop
	ld	a, (res)
	and	0xC0
	jr	nz, loop
	ld	hl, buf
	ld	b, 0
rd2:	ld	a, (hl)
	call	send
	jr	c, loop
	inc	hl
	djnz	rd2
	jr	loop

wrcmd:	call	params
	jr	c, loop
	ld	hl, buf
	ld	b, 0
wr1:	call	recv
	jr	c, loop
	ld	(hl), a
	inc	hl
	djnz	wr1
	call	seek
	jr	c, wr2
	ld	a, 0x45		; WRITE DATA, MFM
	call	xfer
wr2:	call	status
	jr	loop

; drive, track, side, sector from the main CPU; carry set on timeout
params:	ld	hl, drive
	ld	b, 4
pa1:	call	recv
	ret	c
	ld	(hl), a
	inc	hl
	djnz	pa1
	ret

; ST0-ST2 to the main CPU; carry set on timeout
status:	ld	hl, res
	ld	b, 3
st1:	ld	a, (hl)
	call	send
	ret	c
	inc	hl
	djnz	st1
	ret

; ---------------------------------------------------------------- controller

; A = HD/US byte: side * 4 + drive
unitsel: ld	a, (side)
	add	a, a
	add	a, a
	ld	b, a
	ld	a, (drive)
	or	b
	ret

; RECALIBRATE, then SEEK to the track; carry set on failure (res holds ST0)
seek:	ld	hl, res
	ld	b, 7
sk0:	ld	(hl), 0xFF
	inc	hl
	djnz	sk0
	ld	a, 0x07
	call	fdcout
	ret	c
	ld	a, (drive)
	call	fdcout
	ret	c
	call	skwait
	ret	c
	ld	a, 0x0F
	call	fdcout
	ret	c
	call	unitsel
	call	fdcout
	ret	c
	ld	a, (track)
	call	fdcout
	ret	c
; SENSE INTERRUPT STATUS until the seek end; carry set on an abnormal end or timeout
skwait:	ld	de, 0
sw1:	ld	a, 0x08
	call	fdcout
	ret	c
	call	result
	ret	c
	ld	a, (res)
	cp	0x80		; nothing pending yet
	jr	z, sw2
	bit	5, a		; seek end
	jr	z, sw2
	and	0xC0
	ret	z
	scf
	ret
sw2:	dec	de
	ld	a, d
	or	e
	jr	nz, sw1
	scf
	ret

; A = READ DATA or WRITE DATA command: sends it with its 8 parameters, moves 256 bytes between
; buf and the data register while the controller is in its execution phase, then the terminal
; count, then reads the result into res
xfer:	call	fdcout
	ret	c
	call	unitsel
	call	fdcout
	ret	c
	ld	a, (track)	; C
	call	fdcout
	ret	c
	ld	a, (side)	; H
	call	fdcout
	ret	c
	ld	a, (sector)	; R
	call	fdcout
	ret	c
	ld	a, 1		; N: 256 bytes
	call	fdcout
	ret	c
	ld	a, (sector)	; EOT: this sector only
	call	fdcout
	ret	c
	ld	a, 0x0E		; GPL
	call	fdcout
	ret	c
	ld	a, 0xFF		; DTL
	call	fdcout
	ret	c
	ld	hl, buf
	ld	de, 256
xf1:	call	rqm
	ret	c
	bit	5, a		; execution phase over: result already waiting
	jr	z, result
	bit	6, a
	jr	z, xf2
	in	a, (0xFB)	; read: controller to CPU
	ld	(hl), a
	jr	xf3
xf2:	ld	a, (hl)		; write: CPU to controller
	out	(0xFB), a
xf3:	inc	hl
	dec	de
	ld	a, d
	or	e
	jr	nz, xf1
	in	a, (0xF8)	; terminal count
; result phase: reads bytes into res while the controller offers them; carry set on timeout
result:	ld	hl, res
	ld	b, 7
re1:	call	rqm
	ret	c
	bit	6, a
	ret	z		; controller waits for a command again
	in	a, (0xFB)
	ld	(hl), a
	inc	hl
	djnz	re1
	ret

; A = command or parameter byte for the controller; carry set on timeout
fdcout:	push	bc
	ld	b, a
	call	rqm
	jr	c, fo1
	bit	6, a
	scf
	jr	nz, fo1		; the controller has bytes for the CPU: not taking commands
	ld	a, b
	out	(0xFB), a
	or	a
fo1:	pop	bc
	ret

; waits for RQM (main status bit 7); returns A = main status, carry set after about 5 s
rqm:	push	de
	push	hl
	ld	l, 6
rq0:	ld	de, 0
rq1:	in	a, (0xFA)
	or	a
	jp	m, rq2
	dec	de
	ld	a, d
	or	e
	jr	nz, rq1
	dec	l
	jr	nz, rq0
	scf
	jr	rq3
rq2:	or	a
rq3:	pop	hl
	pop	de
	ret

; ---------------------------------------------------------------- link

	include	"stubs/link.asm"	; path from the project root, where the build runs z80asm
