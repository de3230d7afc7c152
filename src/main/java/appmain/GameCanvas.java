package appmain;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game loop: one frame of update and paint every frameDelay milliseconds, the keys of the
 * frame turned into raw bits (KeyMap) and virtual bits, and the static helpers the screens call.
 */
abstract class GameCanvas extends BaseCanvas implements Runnable {
    static MIDlet midlet;
    static GameCanvas instance;
    static int screenWidth = 240;
    static int screenHeight = 320;
    /** Set while a server request is under way. */
    static boolean waiting;

    /** Raw KeyMap bits held down, and those pressed since the last frame. */
    int heldKeys;
    int pressedKeys;
    /** Raw and virtual bits pressed in this frame. */
    int rawKeys;
    int virtualKeys;
    final Object keyLock = new Object();
    boolean running = true;
    boolean paused;

    GameCanvas(MIDlet owner) {
        midlet = owner;
        instance = this;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        KeyMap.setCanvas(this);
    }

    /** Updates the screens for one frame, with this frame's keys. */
    abstract void update() throws Exception;

    /** Paints the current screens. */
    abstract void paintFrame(Graphics g) throws Exception;

    public void run() {
        while (running) {
            if (paused)
                sleep(frameDelay);
            else
                tick();
        }
    }

    /**
     * One frame of update and paint, then the rest of the frame's time asleep. A request that
     * waits for the server calls it on the frame's own thread.
     */
    void tick() {
        long start = System.currentTimeMillis();
        frameCounter++;
        synchronized (keyLock) {
            rawKeys = pressedKeys;
            pressedKeys = 0;
        }
        virtualKeys = toVirtual(rawKeys);
        try {
            update();
        } catch (Exception e) {
            e.printStackTrace();
        }
        repaintAll();
        sleep(frameDelay - (System.currentTimeMillis() - start));
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms > 10 ? ms : 10);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Keeps the screen alive during a long task on the frame's own thread: paints only, since the
     * task runs inside update() (a selected menu row) and must not take keys again.
     */
    void refresh() {
        repaintAll();
    }

    void shutdown() {
        running = false;
    }

    /**
     * Shown minus hidden, never below 0. The host may send a hide for this canvas after its show
     * when the MIDlet sets it current again, so a flag would leave the loop paused.
     */
    int shownCount;

    public void showNotify() {
        shownCount++;
        paused = false;
    }

    public void hideNotify() {
        if (shownCount > 0)
            shownCount--;
        paused = shownCount == 0;
    }

    protected void keyPressed(int keyCode) {
        int bits = KeyMap.mapKeyCode(keyCode);
        synchronized (keyLock) {
            heldKeys |= bits;
            pressedKeys |= bits;
        }
    }

    protected void keyReleased(int keyCode) {
        heldKeys &= ~KeyMap.mapKeyCode(keyCode);
    }

    /**
     * Raw bits to the bits the menus and the board take: 0x01 left soft, 0x02 LEFT, 0x04 RIGHT,
     * 0x08 UP, 0x10 DOWN, 0x20 FIRE (or the select key, -5), 0x40 right soft.
     */
    static int toVirtual(int raw) {
        int v = 0;
        if ((raw & 0x20000) != 0) v |= 0x01;
        if ((raw & 0x4000) != 0) v |= 0x02;
        if ((raw & 0x8000) != 0) v |= 0x04;
        if ((raw & 0x1000) != 0) v |= 0x08;
        if ((raw & 0x2000) != 0) v |= 0x10;
        if ((raw & 0x90000) != 0) v |= 0x20;
        if ((raw & 0x40000) != 0) v |= 0x40;
        return v;
    }

    protected void paint(Graphics g) {
        try {
            paintFrame(g);
        } catch (Exception e) {
            e.printStackTrace();
        }
        KeyMap.paintSoftKeys(g, true);
    }

    static void repaintAll() {
        if (instance != null) {
            instance.repaint();
            instance.serviceRepaints();
        }
    }

    /** Forgets the keys pressed so far. */
    static void resetInput() {
        if (instance != null) {
            instance.pressedKeys = 0;
            instance.rawKeys = 0;
            instance.virtualKeys = 0;
        }
    }

    static String[] split(String text, String separator) {
        return LayoutItem.split(text, separator);
    }

    /** Blends c1 towards c2 by step of steps, channel by channel. */
    static int blendColor(int c1, int c2, int step, int steps) {
        int c = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int a = (c1 >> shift) & 0xff;
            int b = (c2 >> shift) & 0xff;
            c |= (a + (b - a) * step / steps) << shift;
        }
        return c;
    }

    static void clearBackground(Graphics g) {
        resetClip(g);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }
}
