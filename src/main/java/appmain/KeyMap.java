/*
 * Turns device key codes into single-bit flags so several keys can be combined in one int, and
 * paints a bar of soft-key labels along the bottom of the screen in the platform default font. All
 * state is static. setCanvas must be called before mapKeyCode, because codes not matched directly
 * are resolved through the canvas's game actions. setSoftKeys parses the labels and sets
 * needsRedraw, and paintSoftKeys draws only when that flag is set or a redraw is forced.
 */
package appmain;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class KeyMap {
    static final Font font = Font.getFont(0, 0, 0);
    static final int lineHeight = font.getHeight() + 1;
    /**
     * Two pixels taller than the font, so text drawn 1 pixel below the bar's top gets a margin on
     * both sides.
     */
    static final int barHeight = font.getHeight() + 2;
    static GameCanvas canvas;
    static boolean active;
    static boolean showStatus;
    static int pointer = 0;
    static String leftSoftText = " ";
    static String rightSoftText = " ";
    static boolean hasSoftKeys = false;
    static boolean needsRedraw = false;

    KeyMap() throws Exception {
    }

    static void setCanvas(GameCanvas parentCanvas) {
        canvas = parentCanvas;
        setActive(active);
    }

    static void reset() {
    }

    static void setActive(boolean isActive) {
        active = isActive;
    }

    static void setShowStatus(boolean show) {
        showStatus = show;
    }

    /**
     * The position changes only while showStatus is on; resetPointer clears it unconditionally.
     */
    static void setPointer(int position) {
        if (showStatus) {
            pointer = position;
        }
    }

    static void resetPointer() {
        pointer = 0;
    }

    /**
     * Digits 0 to 9 map to bits 0 to 9 (1 to 512), star to 1024 and pound to 2048; the listed
     * negative codes map to higher bits. Code -10 and the FIRE action both yield 65536.
     */
    static int mapKeyCode(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM0:
                return 1;
            case Canvas.KEY_NUM1:
                return 2;
            case Canvas.KEY_NUM2:
                return 4;
            case Canvas.KEY_NUM3:
                return 8;
            case Canvas.KEY_NUM4:
                return 16;
            case Canvas.KEY_NUM5:
                return 32;
            case Canvas.KEY_NUM6:
                return 64;
            case Canvas.KEY_NUM7:
                return 128;
            case Canvas.KEY_NUM8:
                return 256;
            case Canvas.KEY_NUM9:
                return 512;
            case Canvas.KEY_STAR:
                return 1024;
            case Canvas.KEY_POUND:
                return 2048;
            case -50:
                return 4194304;
            case -10:
                return 65536;
            case -8:
                return 2097152;
            case -7:
                return 262144;
            case -6:
                return 131072;
            case -5:
                return 524288;
        }

        // A code matched above never reaches getGameAction, so a digit key returns its digit bit
        // even if the device also gives it a game action.
        switch (canvas.getGameAction(keyCode)) {
            case Canvas.UP:
                return 4096;
            case Canvas.DOWN:
                return 8192;
            case Canvas.LEFT:
                return 16384;
            case Canvas.RIGHT:
                return 32768;
            case Canvas.FIRE:
                return 65536;
        }

        return 0;
    }

    /**
     * "Back,Send" sets the left label to "Back" and the right label to "Send"; an empty label
     * becomes a single space, and labels past the second are ignored.
     */
    static void setSoftKeys(String softKeyLabels) {
        String[] labels = GameCanvas.split(softKeyLabels, ",");
        leftSoftText = " ";
        rightSoftText = " ";

        if (labels != null) {
            if (labels.length >= 1) {
                leftSoftText = labels[0];
                if (leftSoftText.length() == 0)
                    leftSoftText = " ";
            }

            if (labels.length >= 2) {
                rightSoftText = labels[1];
                if (rightSoftText.length() == 0)
                    rightSoftText = " ";
            }
        }

        hasSoftKeys = false;
        hasSoftKeys = true;
        needsRedraw = true;
    }

    static void paintSoftKeys(Graphics g, boolean forceRedraw) {
        if (!(needsRedraw || forceRedraw)) return;
        // Resetting translation and clip puts the bar at the absolute bottom of the screen
        // whatever the caller's state was; the caller's translation and clip stay reset
        // afterwards.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(16777215);
        g.fillRect(0, GameCanvas.screenHeight - barHeight, GameCanvas.screenWidth, barHeight);
        g.setColor(0);
        g.drawString(leftSoftText, 1, GameCanvas.screenHeight - barHeight + 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(rightSoftText, GameCanvas.screenWidth - 1, GameCanvas.screenHeight - barHeight + 1, Graphics.TOP | Graphics.RIGHT);
        // Clearing the flag makes later unforced calls skip drawing until labels change.
        needsRedraw = false;
    }
}
