; Link to the other CPU (PulseChannels), included by system.asm and disk.asm (part of the stand-in
; ROMs, not the machine's). Port A out (0xFC) is the other side's port B in (0xFD); bits 4-7 of
; port C, set and reset through 0xFF, are the other side's bits 0-3 of port C (0xFE). Bit 4: data
; valid, bit 5: data taken. Both sides run the same four-phase handshake with these routines.

; A = byte; carry set on timeout. Keeps B, HL.
send:	push	bc
	out	(0xFC), a
	ld	a, 0x09
	out	(0xFF), a	; data valid
	ld	c, 0x02
	call	waiton		; other side took it
	ld	a, 0x08
	out	(0xFF), a
	jr	c, snd1
	ld	c, 0x02
	call	waitoff
snd1:	pop	bc
	ret

; returns A = byte; carry set on timeout. Keeps B, HL.
recv:	push	bc
	ld	c, 0x01
	call	waiton		; other side's data valid
	jr	c, rcv1
	in	a, (0xFD)
	ld	b, a
	ld	a, 0x0B
	out	(0xFF), a	; data taken
	ld	c, 0x01
	call	waitoff
	ld	a, 0x0A
	out	(0xFF), a
	ld	a, b
rcv1:	pop	bc
	ret

; C = port C bit mask; wait until set (waiton) or clear (waitoff); carry set after about 3 s
waiton:	push	de
	push	hl
	ld	l, 4
wn0:	ld	de, 0
wn1:	in	a, (0xFE)
	and	c
	jr	nz, wok
	dec	de
	ld	a, d
	or	e
	jr	nz, wn1
	dec	l
	jr	nz, wn0
	jr	wto
waitoff:
	push	de
	push	hl
	ld	l, 4
wf0:	ld	de, 0
wf1:	in	a, (0xFE)
	and	c
	jr	z, wok
	dec	de
	ld	a, d
	or	e
	jr	nz, wf1
	dec	l
	jr	nz, wf0
wto:	scf
	jr	wx
wok:	or	a
wx:	pop	hl
	pop	de
	ret
