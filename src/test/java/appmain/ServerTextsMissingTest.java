package appmain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import snapstub.SnapServer;

/**
 * The empty paths of the server's texts: nothing served (no notice, no problem, no news), and
 * asset listings failing on the server.
 */
public class ServerTextsMissingTest {
    static SnapServer server;
    static AppMain app;

    @BeforeClass
    public static void start() throws Exception {
        server = ServerTextsTest.startServer("");
        ServerTextsTest.server = server;
        app = ServerTextsTest.logIn();
        ServerTextsTest.app = app;
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** Closes the text window and any dialog over it. */
    static void closeWindows() throws Exception {
        ServerTextsTest.closeWindows();
        assertFalse(app.textShown || app.dialogShown);
    }

    static void assertEmptyTexts() throws Exception {
        ServerTextsTest.open(AppMain.ROW_PROBLEM);
        assertEquals(AppMain.getString(AppMain.TEXT_NO_PROBLEM), ServerTextsTest.shown());
        closeWindows();
        ServerTextsTest.open(AppMain.ROW_NEWS);
        assertEquals(AppMain.getString(AppMain.TEXT_NO_NEWS), ServerTextsTest.shown());
        closeWindows();
    }

    @Test(timeout = 120000)
    public void nothingServedOrFailingListingsShowTheEmptyTexts() throws Exception {
        // Nothing served: no notice after the log-in, no problem, no news.
        assertTrue(app.session.isNoMatch());
        assertFalse(app.textShown);
        assertEmptyTexts();

        // The server fails every listing: an error dialog, no notice, and the same empty texts.
        server.register(0xFA, (request, reply) -> {
            throw new IllegalStateException("asset store down");
        });
        Phone.chooseRow(AppMain.ROW_LOGOUT);
        Phone.logIn("3456", "7892");
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return app.currentScreen == AppMain.SCREEN_MAIN && app.state != 2;
            }
        });
        Phone.frames(2);
        assertTrue(app.session.isNoMatch());
        assertTrue(app.dialogShown);
        assertFalse(app.textShown);
        closeWindows();
        assertEmptyTexts();
    }
}
