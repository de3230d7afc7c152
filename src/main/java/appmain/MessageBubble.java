package appmain;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Floating message bubble (centred text panel with optional tail).
 *
 * <p>The bubble is a centred text panel drawn over the game screen. It
 * supports three styles (framed without tail / tail above / tail below)
 * and an 8-slot message queue.</p>
 *
 * <p>The bubble starts showing as soon as the first message is enqueued;
 * subsequent messages wait their turn.</p>
 */
class MessageBubble implements ImageRegions {

    /** Total queue size. */
    private static final int ENTRY_COUNT = 8;
    private static final int STYLE_CENTER = 0;
    private static final int STYLE_LEFT = 1;
    private static final int STYLE_RIGHT = 2;

    static int textHeight;
    static int width;
    static BitmapFont textRenderer;
    static int height;
    /**
     * Holds each queued message's style, which show receives as its style argument.
     */
    static int[] styles;
    static String[] queue;
    static Image partsImage;
    /**
     * readIndex == writeIndex means the ring is empty; pending messages sit from readIndex up to
     * writeIndex.
     */
    static int readIndex;
    static int writeIndex;

    static String[] lines;
    static AppMain game;

    static int boxX;
    static int boxY;
    static int arrowLeftX;
    static int arrowRightX;

    static int textWidth;

    static int style;

    static String savedText;
    static boolean pendingReset;

    /**
     * @param game        owner game
     * @param renderer    bitmap font renderer
     * @param w           screen width in pixels
     * @param h           screen height in pixels
     * @throws java.lang.Exception for IO errors loading the parts image
     */
    static void init(AppMain game, BitmapFont renderer, int w, int h)
            throws Exception {
        MessageBubble.game = game;
        MessageBubble.width = w;
        MessageBubble.height = h;
        textRenderer = renderer;
        partsImage = Image.createImage("/commentparts.png");
        queue = new String[ENTRY_COUNT];
        styles = new int[ENTRY_COUNT];
        readIndex = 0;
        writeIndex = 0;
        lines = null;
        style = 0;
        pendingReset = false;
    }

    /**
     * Convert {@code text} into wrapped lines and compute the bubble geometry
     * for the given display style.
     */
    static void show(String text, int style) {
        // Wrapping at width - 10 leaves room for the 5-pixel frame on each side.
        lines = textRenderer.wrapLines(text, width - 10);
        MessageBubble.style = style;
        if (MessageBubble.style == STYLE_CENTER) {
            SoundManager.playShotSound(AppMain.sounds[4]);
        }
        textWidth = 0;
        int i;
        for (i = 0; i < lines.length; i++) {
            if (textWidth < textRenderer.stringWidth(lines[i])) {
                textWidth = textRenderer.stringWidth(lines[i]);
            }
        }
        textHeight = lines.length * textRenderer.getCharHeight();
        // Centred box. Example: width 240 and textWidth 200 give boxX 20.
        boxX = (width - textWidth) / 2;
        boxY = (height - textHeight) / 2;
        // Tail positions at two and three fifths of the text width, less 10 for the tail's width.
        // Example: textWidth 110 gives 40 and 60.
        arrowLeftX = (textWidth - 10) * 2 / 5;
        arrowRightX = (textWidth - 10) * 3 / 5;
    }

    /**
     * Enqueue {@code text} for display. If the bubble is currently idle, it
     * starts showing right away.
     *
     * @param text    message text (empty / null strings are ignored)
     * @param style   bubble style (no tail / tail above / tail below)
     */
    static void enqueue(String text, int style) {
        if (text == null) {
            return;
        }
        if (text.length() == 0) {
            return;
        }
        // A full ring (seven messages, the shown one included) drops the new message, since an
        // eighth would make the ring read as empty.
        if ((writeIndex + 1) % ENTRY_COUNT == readIndex) {
            return;
        }
        queue[writeIndex] = text;
        styles[writeIndex] = style;
        // The queue was empty, so this message shows at once; pendingReset makes the next advance
        // save the canvas state to restore afterwards.
        if (writeIndex == readIndex) {
            pendingReset = true;
            show(queue[readIndex], styles[readIndex]);
        }
        writeIndex = (writeIndex + 1) % ENTRY_COUNT;
    }

    /**
     * Advance the bubble by one frame.
     *
     * @param acceptKey  non-zero if the user pressed a key (advance / dismiss)
     * @return           true if the bubble can keep updating, false when the
     *                   queue is drained and the bubble should disappear.
     */
    static boolean advance(int acceptKey) {
        if (writeIndex == readIndex) {
            return false;
        }
        if (pendingReset) {
            // Saved once per run of messages, so the state restored at the end is the one from
            // before the first message.
            savedText = GameCanvas.softKeyLabels;
            pendingReset = false;
        }
        // Re-applied every frame while a message is showing.
        game.setSoftKey(AppMain.infoText);
        if (acceptKey != 0) {
            lines = null;
            queue[readIndex] = "";
            styles[readIndex] = 0;
            readIndex = (readIndex + 1) % ENTRY_COUNT;
            // The last message was dismissed, so input is reset and the saved state restored.
            if (writeIndex == readIndex) {
                GameCanvas.resetInput();
                ((GameCanvas) game).setSoftKey(savedText);
                return false;
            }
            show(queue[readIndex], styles[readIndex]);
        }
        return true;
    }

    /** Paint the bubble into the supplied graphics context. */
    static void paint(Graphics g) {
        int ix;
        if (writeIndex == readIndex) {
            return;
        }
        GameCanvas.resetClip(g);
        if (style == STYLE_CENTER) {
            g.setColor(0xcccc99);
        } else {
            g.setColor(0xffffff);
        }
        // The three fills leave the four outer corner squares empty for the corner images.
        g.fillRect(boxX, boxY - 5, textWidth, 5);
        g.fillRect(boxX - 5, boxY, textWidth + 10, textHeight);
        g.fillRect(boxX, boxY + textHeight, textWidth, 5);
        g.setColor(0x000000);
        g.fillRect(boxX, boxY - 5, textWidth, 1);
        g.fillRect(boxX, boxY + textHeight + 5 - 1, textWidth, 1);
        g.fillRect(boxX - 5, boxY, 1, textHeight);
        g.fillRect(boxX + textWidth + 5 - 1, boxY, 1, textHeight);
        // The centre style adds a second border line 2 pixels inside the first and uses 6-pixel
        // corners; the other styles use 4-pixel corners.
        if (style == STYLE_CENTER) {
            g.fillRect(boxX, boxY - 5 + 2, textWidth, 1);
            g.fillRect(boxX, boxY + textHeight + 5 - 3, textWidth, 1);
            g.fillRect(boxX - 5 + 2, boxY, 1, textHeight);
            g.fillRect(boxX + textWidth + 5 - 3, boxY, 1, textHeight);
        }
        if (style == STYLE_CENTER) {
            ix = boxX - 6;
            if (GameCanvas.clipTo(g, ix, boxY - 6, 6, 6)) {
                // The whole sheet is drawn shifted by the part's offset so that part lands at the
                // target point.
                g.drawImage(partsImage, ix - cornerRegions[6][0], boxY - 6 - cornerRegions[6][1],
                        Graphics.TOP | Graphics.LEFT);
            }
            ix = boxX + textWidth;
            if (GameCanvas.clipTo(g, ix, boxY - 6, 6, 6)) {
                g.drawImage(partsImage, ix - cornerRegions[7][0], boxY - 6 - cornerRegions[7][1],
                        Graphics.TOP | Graphics.LEFT);
            }
            ix = boxX - 6;
            if (GameCanvas.clipTo(g, ix, boxY + textHeight, 6, 6)) {
                g.drawImage(partsImage, ix - cornerRegions[8][0], boxY + textHeight - cornerRegions[8][1],
                        Graphics.TOP | Graphics.LEFT);
            }
            ix = boxX + textWidth;
            if (GameCanvas.clipTo(g, ix, boxY + textHeight, 6, 6)) {
                g.drawImage(partsImage, ix - cornerRegions[9][0], boxY + textHeight - cornerRegions[9][1],
                        Graphics.TOP | Graphics.LEFT);
            }
        } else {
            ix = boxX - 4;
            if (GameCanvas.clipTo(g, ix, boxY - 4, 4, 4)) {
                g.drawImage(partsImage, ix - cornerRegions[0][0], boxY - 4 - cornerRegions[0][1],
                        Graphics.TOP | Graphics.LEFT);
            }
            ix = boxX + textWidth;
            if (GameCanvas.clipTo(g, ix, boxY - 4, 4, 4)) {
                g.drawImage(partsImage, ix - cornerRegions[1][0], boxY - 4 - cornerRegions[1][1],
                        Graphics.TOP | Graphics.LEFT);
            }
            ix = boxX - 4;
            if (GameCanvas.clipTo(g, ix, boxY + textHeight, 4, 4)) {
                g.drawImage(partsImage, ix - cornerRegions[2][0], boxY + textHeight - cornerRegions[2][1],
                        Graphics.TOP | Graphics.LEFT);
            }
            ix = boxX + textWidth;
            if (GameCanvas.clipTo(g, ix, boxY + textHeight, 4, 4)) {
                g.drawImage(partsImage, ix - cornerRegions[3][0], boxY + textHeight - cornerRegions[3][1],
                        Graphics.TOP | Graphics.LEFT);
            }
        }
        // Text starts at boxX with no inset; the 5-pixel margin lies outside the text area.
        for (ix = 0; ix < lines.length; ix++) {
            textRenderer.drawText(g, lines[ix], boxX, boxY
                    + textRenderer.getCharHeight() * ix, Graphics.TOP
                    | Graphics.LEFT);
        }
        switch (style) {
            case STYLE_LEFT:
                paintLeftArrow(g);
                return;
            case STYLE_RIGHT:
                paintRightArrow(g);
                return;
            default:
                return;
        }
    }

    /** Draw the tail above the bubble, at two fifths of its width. */
    static void paintLeftArrow(Graphics g) {
        int x = boxX + arrowLeftX - 10;
        // The 8-pixel-high tail sits above the top border and overlaps it by 1 pixel so it joins
        // the frame.
        int y = boxY - 5 - 8 + 1;
        if (GameCanvas.clipTo(g, x, y, 10, 8)) {
            g.drawImage(partsImage, x - ImageRegions.cornerRegions[4][0], y
                    - ImageRegions.cornerRegions[4][1],
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Draw the tail below the bubble, at three fifths of its width. */
    static void paintRightArrow(Graphics g) {
        int x = boxX + arrowRightX - 10;
        // Starts on the bottom border line, overlapping it by 1 pixel.
        int y = boxY + textHeight + 5 - 1;
        if (GameCanvas.clipTo(g, x, y, 10, 8)) {
            g.drawImage(partsImage, x - ImageRegions.cornerRegions[5][0], y
                    - ImageRegions.cornerRegions[5][1],
                    Graphics.TOP | Graphics.LEFT);
        }
    }
}
