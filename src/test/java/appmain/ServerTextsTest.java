package appmain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nokia.sm.net.ServerComm;
import com.nokia.sm.params.Parameters;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import snapstub.Content;
import snapstub.Handler;
import snapstub.SnapServer;

/**
 * The texts the server serves, shown in the text window: the version notice after log-in, the
 * day's problem (with yesterday's after midnight) and the news in the chosen language, against
 * the stand-in serving a content file.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)   // the "when" cases after the day's problem
public class ServerTextsTest {
    static final long DAY = 24L * 60 * 60 * 1000;
    static final String CONTENT = "[System]\nver = 1.0.0\nen = Version one is here.\n"
            + "fr = La version un est la.\n"
            + "[System]\nver = 0.9\nen = Please update.\n"
            + "[globalNews]\nver = 1.0.0\nlang = 10\ntxt = First news.\n"
            + "[globalNews]\nver = 1.0.0\nlang = 10\ntxt = Second news.\n"
            + "[globalNews]\nver = 1.0.0\nlang = 02\ntxt = Premiere nouvelle.\n"
            + "[globalNews]\nver = 0.9\nlang = 10\ntxt = Old news.\n"
            + "[Problem]\nNO = -1\nN = 3\n"
            + "[Problem]\nNO = 0\ndata:\nWhite mates in one.\nKb6 Qd7 - Ka8\n\n"
            + "[Problem]\nNO = 1\ndata:\nBlack mates in one.\n"
            + "[Problem]\nNO = 2\ndata:\nWhite mates in two.\n";

    static SnapServer server;
    static AppMain app;
    static boolean noticeShown;
    static String noticeTitle;
    static String notice;

    @BeforeClass
    public static void start() throws Exception {
        server = startServer(CONTENT);
        app = logIn();
        noticeShown = app.textShown;
        noticeTitle = ListMenu.titleText;
        notice = shown();
        if (noticeShown)
            Phone.fire();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** The stand-in on the JAD's port, serving the content; a user "dgjm", password "ptwa". */
    static SnapServer startServer(String content) throws Exception {
        SnapServer server = new SnapServer(8976);
        server.start();
        File file = File.createTempFile("content", ".txt");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        out.write(content.getBytes("UTF-8"));
        out.close();
        Content.load(server, file);
        Parameters parameters = new Parameters();
        parameters.set("SNAP-Mobile-Port", "8976");
        parameters.set("stat", "15");
        Parameters.setInstance(parameters);
        new ServerComm().createUser("dgjm", "ptwa", null, "1/15/1990", null, "d@g.jm", null, null, "1");
        return server;
    }

    /** Starts the program in English and logs in. */
    static AppMain logIn() throws Exception {
        AppMain app = Phone.startInEnglish();
        Phone.logIn("3456", "7892");
        // Back on the main menu after the version check.
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return Phone.app.currentScreen == AppMain.SCREEN_MAIN && Phone.app.state != 2;
            }
        });
        Phone.frames(2);
        return app;
    }

    static void waitForText() throws Exception {
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return app.textShown && app.state != 2;
            }
        });
    }

    /** Chooses a main menu row and waits for the text window. */
    static void open(int row) throws Exception {
        Phone.chooseRow(row);
        waitForText();
        Phone.frames(2);
    }

    /** The text window's text, its lines joined by single spaces. */
    static String shown() {
        String text = "";
        for (int i = 0; ListMenu.lines != null && i < ListMenu.lines.length; i++)
            text += " " + ListMenu.lines[i];
        return text.replaceAll("\\s+", " ").trim();
    }

    /** Sets the stand-in's clock to noon of the day; the program reads it afresh. */
    static void serverDay(long day) {
        server.setClockOffset(day * DAY + DAY / 2 - System.currentTimeMillis());
        app.session.timeState = null;
    }

    @Test
    public void theVersionNoticeShowsAfterLogIn() {
        assertTrue(noticeShown);
        assertEquals(AppMain.getString(AppMain.TEXT_NOTICE), noticeTitle);
        assertEquals("Version one is here.", notice);
    }

    @Test(timeout = 120000)
    public void theDaysProblemShowsAndYesterdaysJoinsItPastMidnight() throws Exception {
        // Day 20000: problem 20000 % 3 = 2, the first one seen.
        serverDay(20000);
        open(AppMain.ROW_PROBLEM);
        assertEquals(AppMain.getString(AppMain.TEXT_PROBLEM), ListMenu.titleText);
        assertEquals("White mates in two.", shown());
        Phone.fire();

        // The next day: problem 0, then yesterday's, problem 2.
        serverDay(20001);
        open(AppMain.ROW_PROBLEM);
        assertEquals("White mates in one. Kb6 Qd7 - Ka8 "
                + AppMain.getString(AppMain.TEXT_YESTERDAY) + " White mates in two.", shown());
        assertEquals(0, app.todaysProblem);
        assertEquals(2, app.oldestShownProblem);
        Phone.fire();
    }

    @Test(timeout = 120000)
    public void theNewsShowInTheChosenLanguage() throws Exception {
        open(AppMain.ROW_NEWS);
        assertEquals(AppMain.getString(AppMain.TEXT_NEWS), ListMenu.titleText);
        assertEquals("First news. Second news.", shown());
        Phone.fire();

        MenuTest.app = app;
        MenuTest.openOptions();
        Phone.chooseRow(AppMain.ROW_LANGUAGE);
        Phone.down();
        Phone.fire();
        Phone.waitForScreen(AppMain.SCREEN_MAIN);
        open(AppMain.ROW_NEWS);
        assertEquals("Premiere nouvelle.", shown());
        Phone.fire();
    }

    /** Closes the text window and any dialog over it. */
    static void closeWindows() throws Exception {
        for (int i = 0; i < 5 && (app.textShown || app.dialogShown || SnapClient.pendingDialogs.size() > 0); i++)
            Phone.fire();
    }

    @Test(timeout = 120000)
    public void whenADaysListingFailsTheNextDayStillShowsItsProblem() throws Exception {
        serverDay(20010);
        open(AppMain.ROW_PROBLEM);
        closeWindows();
        Handler listing = server.handler(0xFA);
        server.register(0xFA, (request, reply) -> reply.error(500, "ServerError"));
        serverDay(20011);
        open(AppMain.ROW_PROBLEM);
        closeWindows();
        server.register(0xFA, listing);

        serverDay(20012);
        open(AppMain.ROW_PROBLEM);
        assertTrue(shown(), shown().startsWith("White mates in two."));
        closeWindows();
    }

    @Test(timeout = 120000)
    public void whenTheServerAsksForARetryTheRequestIsSentAgain() throws Exception {
        final int[] calls = new int[1];
        server.register(0x62, (request, reply) -> {
            if (++calls[0] == 1)
                reply.error(999, "ServerBusy");
            else
                reply.set("time", request.server().time());
        });
        // Day 20020: problem 1, within the 20 s that open waits.
        serverDay(20020);
        open(AppMain.ROW_PROBLEM);
        assertEquals(2, calls[0]);
        assertTrue(shown(), shown().startsWith("Black mates in one."));
        closeWindows();
    }

    @Test
    public void aWordAsLongAsALineKeepsToOneLine() {
        // Four characters a line: "abcd" and its space fill the first.
        String[] lines = new BitmapFont(null, 8, 14).wrapLines("abcd efg", 32);
        assertEquals(2, lines.length);
        assertEquals("abcd", lines[0].trim());
        assertEquals("efg", lines[1]);
    }
}
