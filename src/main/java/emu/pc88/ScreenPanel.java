/*
 * Shows a 640x400 emulated screen in a Swing panel, scaled to the panel size, with each frame
 * backed by a caller-supplied int pixel array wrapped in an animated MemoryImageSource. Callers
 * hand in the arrays, choose a target frame and a block size, push changed blocks with
 * updatePixels, then call repaintDirty, which paints their bounding box and makes the target frame
 * the one displayed. Background colour changes are held back until the next repaint or solid fill.
 * Mouse presses and tooltip lookups are divided by the scale back into 640x400 coordinates and
 * passed to the main window.
 */
package emu.pc88;

import hal8999.util.Utils;
import hal8999.j80.ui.PixelPngExporter;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.MemoryImageSource;
import java.io.File;

import javax.swing.JPanel;

public final class ScreenPanel extends JPanel implements MouseListener {
    private MainWindow mainWin;
    private Container contentPane;
    private Image[] frameImages;
    private MemoryImageSource[] frameSources;
    private int[][] pixelFrames;
    /**
     * currentFrame is the frame paintComponent draws; -1 makes it fill the panel with fillColor
     * instead.
     */
    private int targetFrame, currentFrame, fillColor;
    private boolean backgroundDirty;
    private int backgroundColor;
    private float scale;
    private int width, height;
    private Image overlay;
    
    /**
     * These bounds hold the top-left corners of updated blocks, not their far edges; repaintDirty
     * adds the block size.
     */
    private int dirtyMinX, dirtyMaxX, dirtyMinY, dirtyMaxY;

    private int dirtyWidth, dirtyHeight;

    private boolean fullRedraw;

    public ScreenPanel(final MainWindow w,  int percent) {
        super();
        mainWin = w;
        contentPane = w.getContentPane();
        setScale(percent);
        setOpaque(true);
        setDoubleBuffered(false);
        enableInputMethods(false);
        // Key events on the panel go straight to the main window.
        addKeyListener(w);
        addMouseListener(this);
    }

    /**
     * For example, 150 gives scale 1.5 and a preferred size of 960x600.
     */
    public final void setScale(final int in) {
        scale = in / 100.0f;
        width = (640 * in) / 100;
        height = (400 * in) / 100;
        setPreferredSize(new Dimension(width, height));
    }
    
    public final void setFrames(final int[][] t, final int fill) {
        fillColor = fill;
        createImages(t, true);
    }

    public final void setFramesAt(final int[][] t, final int fill, final int onFrame) {
        fillColor = fill;
        currentFrame = onFrame;
        createImages(t, false);
    }

    private void createImages(final int[][] t, final boolean clear) {
        pixelFrames = t;
        frameSources = new MemoryImageSource[t.length];
        frameImages = new Image[t.length];
        for (int n = 0; n < t.length; n++) {
            int[] wi = t[n];
            // 256000 is 640*400, so each array must hold at least one full screen.
            if (clear)
                for (int i = 0; i < 256000; i++)
                    wi[i] = fillColor;
            final MemoryImageSource mis = new MemoryImageSource(640, 400, wi, 0, 640);
            // Animated sources let later newPixels calls push changed pixels to the images already
            // created.
            mis.setAnimated(true);
            frameSources[n] = mis;
            frameImages[n] = createImage(mis);
        }
    }

    public final int flushImages() {
        for (int i = 0; i < frameImages.length; i++)
            frameImages[i].flush();
        return currentFrame;
    }

    public final void showSolid(final int in) {
        if (backgroundDirty) {
            contentPane.setBackground(new Color(backgroundColor));
            backgroundDirty = false;
        }
        fillColor = in;
        // -1 makes paintComponent fill the panel instead of drawing a frame.
        currentFrame = -1;
        paintImmediately(0, 0, width, height);
    }

    public final void setTargetFrame(final int wi) {
        targetFrame = wi;
    }

    public final void setUpdateRegion(final int w, final int h, final boolean init) {
        dirtyWidth = w;
        dirtyHeight = h;
        fullRedraw = init;
        // In full mode the region spans the whole screen; otherwise it starts empty and grows with each update.
        if (init) {
            dirtyMinX = 0;
            // This is the last corner at which a block still fits. With w=8 it is 632, and
            // repaintDirty then paints a width of 632+8-0=640.
            dirtyMaxX = 640 - w;
            dirtyMinY = 0;
            dirtyMaxY = 400 - h;
        } else {
            // Min above max marks the region as empty, so repaintDirty paints nothing until a
            // block is added.
            dirtyMinX = 640;
            dirtyMaxX = 0;
            dirtyMinY = 400;
            dirtyMaxY = 0;
        }
    }

    public final void updatePixels(final int x, final int y) {
        // The block is always pushed to the image; in full mode only the bounds stay fixed.
        frameSources[targetFrame].newPixels(x, y, dirtyWidth, dirtyHeight);
        if (fullRedraw) return;
        if (x < dirtyMinX) dirtyMinX = x;
        if (x > dirtyMaxX) dirtyMaxX = x;
        if (y < dirtyMinY) dirtyMinY = y;
        if (y > dirtyMaxY) dirtyMaxY = y;
    }

    public final void repaintDirty() {
        if (dirtyMaxX < dirtyMinX) return;
        // Blocks at x=16 and x=40 with width 8 give a repaint width of 40+8-16=32.
        repaintRegion(dirtyMinX, dirtyMinY, dirtyMaxX + dirtyWidth - dirtyMinX, dirtyMaxY + dirtyHeight - dirtyMinY);
    }

    public final void refreshAll(final int x, final int y, final int w, final int h) {
        // The arguments are ignored; the whole target frame is pushed and repainted.
        frameSources[targetFrame].newPixels(0, 0, 640, 400);
        repaintRegion(0, 0, 640, 400);
    }

    /**
     * The region is given in 640x400 space and scaled to panel pixels. The casts truncate, so at
     * scale 1.5, x=5 becomes 7.
     */
    private void repaintRegion(final int x, final int y, final int w, final int h) {
        if (backgroundDirty) {
            contentPane.setBackground(new Color(backgroundColor));
            backgroundDirty = false;
        }
        // The target becomes current before painting so paintComponent draws the frame just
        // updated.
        currentFrame = targetFrame;
        if (scale == 1.0f)
            paintImmediately(x, y, w, h);
        else
            paintImmediately((int) (scale * x), (int) (scale * y), (int) (scale * w), (int) (scale * h));
    }

    /**
     * Returns true when the colour is unchanged; otherwise it stores the colour for the next
     * repaint.
     */
    public final boolean setBackgroundIfChanged(final int in) {
        if (in == backgroundColor)
            return true;
        backgroundColor = in;
        backgroundDirty = true;
        return false;
    }

    /**
     * Applies the colour at once to both the content pane and the panel.
     */
    public final void applyBackground(final int in) {
        Color c = new Color(in);
        contentPane.setBackground(c);
        backgroundColor = in;
        backgroundDirty = false;
        setBackground(c);
    }

    public static void reset() {}

    public final void setPanelColor(final int in) {
        Color c = new Color(in);
        contentPane.setBackground(c);
        setBackground(c);
    }

    public final int saveScreenshot(final File file) {
        Utils.printOutgoing("ScreenShot", file, false);
        PixelPngExporter.writePng(file, pixelFrames[currentFrame]);
        return currentFrame;
    }

    public final int blendFrames(final int mask, final int frames, final int factor, final boolean test) {
        final int[][] blend = new int[frames][];
        int s = 0;
        // Pick the frames whose bits are set in the mask, lowest bit first.
        for (int i = 0; i < frames; i++) {
            // Mask 0b1010 with frames=2 selects arrays 1 and 3, so the mask needs at least frames
            // set bits.
            for (; ((mask >>> s) & 1) == 0; s++);
            blend[i] = pixelFrames[s++];
        }
        // The blend is written into the current frame's own array and then pushed to its image.
        PixelPngExporter.mixFrames(pixelFrames[currentFrame], blend, factor, test);
        frameSources[currentFrame].newPixels(0, 0, 640, 400);
        paintImmediately(0, 0, width, height);
        return currentFrame;
    }

    public final void setOverlay(final Image img) {
        overlay = img;
        paintImmediately(0, 0, width, height);
    }

    public final String getToolTipText(final MouseEvent e) {
        if (scale == 1.0f) {
            return mainWin.lookupTouch(e.getX(), e.getY());
        } else {
            // Dividing by the scale maps the pointer back to emulated screen coordinates before
            // the lookup.
            return mainWin.lookupTouch((int) (e.getX() / scale), (int) (e.getY() / scale));
        }
    }

    protected final void paintComponent(final Graphics g) {
        if (frameImages == null) {
            super.paintComponent(g);
            if (overlay == null) return;
        } else if (currentFrame < 0) {
            g.setColor(new Color(fillColor));
            g.fillRect(0, 0, width, height);
            if (overlay == null) return;
        } else {
            // The 640x400 source image is stretched to the panel's scaled width and height.
            g.drawImage(frameImages[currentFrame], 0, 0, width, height, 0, 0, 640, 400, null);
            if (overlay == null) return;
        }
        // The overlay is drawn over whatever was painted above it, in each of the three cases.
        g.drawImage(overlay, 0, 0, width, height, 0, 0, 640, 400, null);
    }

    public final void mouseExited(final MouseEvent e) {}

    public final void mouseEntered(final MouseEvent e) {}

    public final void mouseReleased(final MouseEvent e) {
        mainWin.refreshTouchPanel();
    }

    public final void mousePressed(final MouseEvent e) {
        if (scale == 1.0f) {
            mainWin.sendPointer(e.getX(), e.getY());
        } else {
            // At scale 2, a press at (300,100) is sent as (150,50).
            mainWin.sendPointer((int) (e.getX() / scale), (int) (e.getY() / scale));
        }
    }

    public final void mouseClicked(final MouseEvent e) {}
}
