package appmain;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Bottom of the canvas chain: clipping, the scroll bar, the soft-key text and the frame timing
 * that every screen shares.
 */
abstract class BaseCanvas extends Canvas {
    /** Origin of the view inside off-screen buffers; kept at 0. */
    static int viewX = 0;
    static int viewY = 0;
    /** Milliseconds per frame. */
    static int frameDelay = 100;

    /** Counts frames; screens blink on its bits. */
    static int frameCounter;

    /** The soft-key labels now shown, as "left,right". */
    static String softKeyLabels = " ";

    /** Scroll bar state, set by needsScrollBar and read by drawScrollBar. */
    static int barHeight;
    static int barLines;
    static int barRows;

    /**
     * Clips to the rectangle and says whether any of it is visible. Callers draw sprite sheets
     * shifted behind the clip, so the clip must really be set.
     */
    static boolean clipTo(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
        return w > 0 && h > 0 && g.getClipWidth() > 0 && g.getClipHeight() > 0;
    }

    /** Resets the clip to the full screen; the screen is not filled. */
    static void resetClip(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Says whether a text of the given lines needs a scroll bar in a body of the given height
     * showing the given rows, and keeps the figures for drawScrollBar.
     */
    static boolean needsScrollBar(int height, int lines, int rows) {
        barHeight = height;
        barLines = lines;
        barRows = rows;
        return lines > rows;
    }

    /** Draws a 7-pixel scroll bar whose thumb stands for the first shown line pos. */
    static void drawScrollBar(Graphics g, int x, int y, int pos) {
        if (barLines <= barRows)
            return;
        int track = barHeight - 2;
        int thumb = track * barRows / barLines;
        if (thumb < 4)
            thumb = 4;
        int maxPos = barLines - barRows;
        if (pos > maxPos)
            pos = maxPos;
        resetClip(g);
        g.setColor(0x999999);
        g.fillRect(x, y + 1, 7, track);
        g.setColor(0xffffff);
        g.fillRect(x + 1, y + 1 + (track - thumb) * pos / maxPos, 5, thumb);
    }

    /** Shows the soft-key labels "left,right". */
    void setSoftKey(String labels) {
        if (labels == null)
            labels = " ";
        softKeyLabels = labels;
        KeyMap.setSoftKeys(labels);
    }
}
