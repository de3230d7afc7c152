package appmain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.nokia.sm.net.ServerComm;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import snapstub.Accounts;
import snapstub.SnapServer;

/**
 * Logging in, creating an account and logging out through LoginScreen and SnapClient, against
 * the stand-in server on the JAD's port. Names are typed with one press per letter:
 * keys 2-9 give a, d, g, j, m, p, t, w; key 1 gives '.' and, pressed twice, '@'.
 */
public class AccountTest {
    static SnapServer server;
    static AppMain app;

    @BeforeClass
    public static void start() throws Exception {
        server = Phone.startServer();
        // An account made as any client makes one: "dgjm", password "ptwa", e-mail d@g.jm.
        assertEquals(null, new ServerComm().createUser("dgjm", "ptwa", null, "1/15/1990", null,
                "d@g.jm", null, null, "1").getItem("errorCode"));
        app = Phone.startInEnglish();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Before
    public void loggedOutOnTheMainMenu() throws Exception {
        Accounts.of(server).setMinAge(13);
        if (app.session.isLoggedIn())
            Phone.chooseRow(AppMain.ROW_LOGOUT);
        assertEquals(AppMain.SCREEN_MAIN, app.currentScreen);
    }

    /** Waits until the request sent is answered (the program's state is 2 while it waits). */
    static void waitForServer() throws Exception {
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return app.state != 2;
            }
        });
        Phone.frames(2);
    }

    /** Fills both account pages (date of birth 1/15/1990) and agrees to the terms. */
    static void createAccount(String name, String password, String email) throws Exception {
        Phone.chooseRow(AppMain.ROW_LOGIN);
        Phone.up();
        Phone.fire();
        assertEquals(1, LoginScreen.screen);
        Phone.edit(name);
        Phone.down();
        Phone.edit(password);
        Phone.down();
        Phone.edit(password);
        Phone.down();
        Phone.fire();
        assertEquals(2, LoginScreen.screen);
        Phone.edit(email);
        Phone.down();
        Phone.edit("01");
        Phone.down();
        Phone.edit("15");
        Phone.down();
        Phone.edit("1990");
        Phone.down();
        Phone.fire();
        assertEquals(3, LoginScreen.screen);
        Phone.fire();
        waitForServer();
    }

    static boolean rowShown(int id) {
        for (int i = 0; i < app.mainMenu.visibleItems.length; i++)
            if (app.mainMenu.visibleItems[i].elementId == id)
                return true;
        return false;
    }

    static void assertLoggedInAs(String name) throws Exception {
        Phone.waitForScreen(AppMain.SCREEN_MAIN);
        assertTrue(app.session.isLoggedIn());
        assertEquals(name, app.currentUser);
        assertTrue(rowShown(AppMain.ROW_LOGOUT));
        assertFalse(rowShown(AppMain.ROW_LOGIN));
        assertEquals(1, server.sessionsOf(name).size());
    }

    /** The error page shows the text of the login document's error node for the code. */
    static void assertErrorShown(String code) {
        assertEquals(6, LoginScreen.screen);
        String shown = "";
        for (int i = 0; i < LoginScreen.bodyLines.length; i++)
            shown += LoginScreen.bodyLines[i];
        for (int i = 0; i < LoginScreen.document.children.length; i++) {
            XmlNode node = LoginScreen.document.children[i];
            if (node.hasTag("error") && node.getAttribute("code").equals(code)) {
                assertEquals(node.children[0].text, shown.trim());
                return;
            }
        }
        throw new AssertionError("no error node " + code);
    }

    @Test(timeout = 120000)
    public void createsAnAccountAndIsLoggedInAsIt() throws Exception {
        createAccount("2345", "6789", "2113145");
        assertLoggedInAs("adgj");
        assertEquals("a@d.gj", Accounts.of(server).find("adgj").email());
    }

    @Test(timeout = 120000)
    public void logsIn() throws Exception {
        Phone.logIn("3456", "7892");
        assertLoggedInAs("dgjm");
    }

    @Test(timeout = 120000)
    public void logsOutFromThePopup() throws Exception {
        Phone.logIn("3456", "7892");
        assertLoggedInAs("dgjm");
        for (int i = 0; i < 20 && !app.mainMenu.getSelected().tag.hasTag("navi"); i++)
            Phone.down();
        Phone.fire();
        Phone.choosePopup(0x10011);
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse(app.session.isLoggedIn());
        assertTrue(rowShown(AppMain.ROW_LOGIN));
        assertFalse(rowShown(AppMain.ROW_LOGOUT));
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return server.sessionsOf("dgjm").isEmpty();
            }
        });
    }

    @Test(timeout = 300000)
    public void refusalsShowTheirErrorPage() throws Exception {
        // A wrong password; the error goes back to the sign-in page.
        Phone.logIn("3456", "789");
        assertErrorShown("4");
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(0, LoginScreen.screen);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(AppMain.SCREEN_MAIN, app.currentScreen);
        assertFalse(app.session.isLoggedIn());

        // A taken name goes back to the first account page.
        createAccount("3456", "2789", "2113145");
        assertErrorShown("6");
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(1, LoginScreen.screen);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_RIGHT);

        // An e-mail address already used goes back to the second account page.
        createAccount("4567", "2389", "3114156");
        assertErrorShown("13");
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(2, LoginScreen.screen);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_RIGHT);

        // Younger than the server's minimum age leaves the pages.
        Accounts.of(server).setMinAge(99);
        createAccount("5678", "2349", "5116178");
        assertErrorShown("12");
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(AppMain.SCREEN_MAIN, app.currentScreen);
        assertFalse(app.session.isLoggedIn());
        assertEquals(null, Accounts.of(server).find("jmpt"));
        assertNotNull(Accounts.of(server).find("dgjm"));
    }
}
