package appmain;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

import com.nokia.sm.params.Parameters;

import snapstub.SnapServer;

/**
 * Runs the MIDlet in MicroEmulator without a window, with the JAD's app properties, and presses
 * its keys. Each test class runs in a JVM of its own (pom: reuseForks false), since the program
 * keeps its state in statics.
 */
class Phone {
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int SELECT = -5;

    static AppMain app;

    /** Starts the program and waits until it shows the given screen. */
    static AppMain start(int screen) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320",
                "--appclassloader", "system", "appmain.appStart", "--propertiesjad", "target/test.jad"});
        waitFor(new Check() {
            public boolean done() {
                return GameCanvas.instance != null;
            }
        });
        app = (AppMain) GameCanvas.instance;
        waitForScreen(screen);
        return app;
    }

    /** Starts the program, takes the first language (English) and waits for the main menu. */
    static AppMain startInEnglish() throws Exception {
        start(AppMain.SCREEN_LANGUAGE);
        fire();
        waitForScreen(AppMain.SCREEN_MAIN);
        return app;
    }

    /**
     * Starts the stand-in server on the JAD's port, and gives the library the JAD's port and
     * heartbeat for requests a test sends before the MIDlet runs.
     */
    static SnapServer startServer() throws Exception {
        SnapServer server = new SnapServer(8976);
        server.start();
        Parameters parameters = new Parameters();
        parameters.set("SNAP-Mobile-Port", "8976");
        parameters.set("stat", "15");
        Parameters.setInstance(parameters);
        return server;
    }

    interface Check {
        boolean done() throws Exception;
    }

    static void waitFor(Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!check.done()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    static void waitForScreen(final int screen) throws Exception {
        waitFor(new Check() {
            public boolean done() {
                return app.currentScreen == screen;
            }
        });
    }

    /** Waits for the given number of frames. */
    static void frames(int count) throws Exception {
        final int end = GameCanvas.frameCounter + count;
        waitFor(new Check() {
            public boolean done() {
                return GameCanvas.frameCounter >= end;
            }
        });
    }

    /** Presses and releases keys, one frame each; digits and '*', '#' are keypad keys. */
    static void press(int keyCode) throws Exception {
        app.keyPressed(keyCode);
        app.keyReleased(keyCode);
        frames(2);
    }

    static void up() throws Exception {
        press(app.getKeyCode(Canvas.UP));
    }

    static void down() throws Exception {
        press(app.getKeyCode(Canvas.DOWN));
    }

    static void left() throws Exception {
        press(app.getKeyCode(Canvas.LEFT));
    }

    static void right() throws Exception {
        press(app.getKeyCode(Canvas.RIGHT));
    }

    static void fire() throws Exception {
        press(SELECT);
    }

    /** Opens the popup menu and selects its row for the given command. */
    static void choosePopup(int command) throws Exception {
        press(SOFT_LEFT);
        ScrollableMenu menu = app.popup.menu;
        for (int i = 0; i < 20 && (menu.getSelected() == null
                || menu.getSelected().tag.getIntAttribute("popupcmd") != command); i++)
            down();
        if (menu.getSelected().tag.getIntAttribute("popupcmd") != command)
            throw new AssertionError("no popup row " + Integer.toHexString(command));
        press(SOFT_LEFT);
    }

    /** Edits LoginScreen's focused field: select, the keypad keys (one press a letter), select. */
    static void edit(String keys) throws Exception {
        fire();
        for (int i = 0; i < keys.length(); i++)
            press(keys.charAt(i));
        fire();
    }

    /** Logs in from the main menu's row and waits for the server's answer. */
    static void logIn(String name, String password) throws Exception {
        chooseRow(AppMain.ROW_LOGIN);
        if (app.currentScreen != AppMain.SCREEN_LOGIN)
            throw new AssertionError("no login screen");
        edit(name);
        down();
        edit(password);
        down();
        down();
        fire();
        waitFor(new Check() {
            public boolean done() {
                return app.state != 2;
            }
        });
        frames(2);
    }

    /** Moves the main menu's selection to the row with the given id and selects it. */
    static void chooseRow(int id) throws Exception {
        for (int i = 0; i < 20 && (app.mainMenu.getSelected() == null
                || app.mainMenu.getSelected().elementId != id); i++)
            down();
        if (app.mainMenu.getSelected().elementId != id)
            throw new AssertionError("no row " + Integer.toHexString(id));
        fire();
    }
}
