// j80.cmd: hotkeys. command TAB key code (java.awt.event.KeyEvent.VK_*) TAB modifiers (SHIFT 1, CTRL 2, META 4, ALT 8)
Pause	19	0
ScreenShot	123	0
FullScreen	122	0
Menu	122	1
Scale-=1	34	2
Scale+=1	33	2
CMT:1-	112	2
CMT:1+	113	2
CMT:1>	114	2
SetMap	115	2
Mixer=0	123	1
Debug:2	123	2
