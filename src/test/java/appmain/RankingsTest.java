package appmain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nokia.sm.net.ServerComm;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import snapstub.SnapServer;

/**
 * The rankings and the player's profile, opened from the main menu, against the stand-in server
 * on the JAD's port. Eleven other players have reported their rank points from their phones; the
 * player "dgjm" (keys 3456, password 7892) has played and reported through PlayerStats.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RankingsTest {
    static final String[] OTHERS = {"ann", "bob", "cat", "dan", "eve", "fay", "gus", "hal", "ivy", "jon", "kim"};
    static final int[] OTHERS_RP = {1500, 1450, 1400, 1350, 1300, 1250, 1200, 1100, 1050, 1000, 950};
    /** Experience points: ann, bob and kim have some. */
    static final String[] OTHERS_EX = {"100", "50", null, null, null, null, null, null, null, null, "300"};
    static final String EMPTY = "---------------";
    static SnapServer server;
    static AppMain app;
    static boolean played;

    @BeforeClass
    public static void start() throws Exception {
        server = Phone.startServer();
        new ServerComm().createUser("dgjm", "ptwa", null, "1/15/1990", null, "d@g.jm", null, null, "1");
        for (int i = 0; i < OTHERS.length; i++) {
            ServerComm phone = new ServerComm();
            phone.createUser(OTHERS[i], "pass", null, "1/15/1990", null, OTHERS[i] + "@x.yz", null, null, "1");
            phone.extendedLogin(OTHERS[i], "pass", null, null, 44001, null, null, -1, 1, null, 0, true, null);
            phone.reportScores(44001, "RP", "" + OTHERS_RP[i], OTHERS_EX[i] == null ? null : "EX", OTHERS_EX[i],
                    null, null, null, null);
        }
        app = Phone.startInEnglish();
        Phone.logIn("3456", "7892");
        Phone.waitForScreen(AppMain.SCREEN_MAIN);
        assertTrue(app.session.isLoggedIn());
    }

    /**
     * The player's finished games, saved as applyMatchResult saves them. A request ticks the
     * frames on its caller's thread, so the frame loop stops meanwhile.
     */
    static void playerHasPlayed() throws Exception {
        if (played)
            return;
        played = true;
        app.running = false;
        Thread.sleep(300);
        assertTrue(new PlayerStats("dgjm", app.session, 0, "-").sendScores(1150, 6, 2, 1, 200, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        app.running = true;
        new Thread(app).start();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }


    /** Waits until a request started by the last key has been answered. */
    static void settle() throws Exception {
        Phone.frames(2);
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return app.state != 2;
            }
        });
        Phone.frames(2);
    }

    static void assertRow(int row, int rank, String name, int value) {
        assertEquals(name, RankScreen.names[row]);
        assertEquals(rank, RankScreen.ranks[row]);
        assertEquals(value, RankScreen.values[row]);
    }

    @Test(timeout = 120000)
    public void a_showsTheTopTenAndTheRowsAroundThePlayerForEachStat() throws Exception {
        // Before the player's first game: no rows around the player.
        Phone.chooseRow(AppMain.ROW_RANKINGS);
        settle();
        assertRow(9, 10, "jon", 1000);
        Phone.fire();
        settle();
        for (int i = 0; i < 10; i++)
            assertRow(i, 0, EMPTY, 0);
        Phone.press(Phone.SOFT_RIGHT);

        playerHasPlayed();
        Phone.chooseRow(AppMain.ROW_RANKINGS);
        settle();
        assertEquals(AppMain.SCREEN_RANKS, app.currentScreen);
        assertEquals("Top 10: Rank points", RankScreen.title);
        for (int i = 0; i < 7; i++)
            assertRow(i, i + 1, OTHERS[i], OTHERS_RP[i]);
        assertRow(7, 8, "dgjm", 1150);
        assertRow(8, 9, "hal", 1100);
        assertRow(9, 10, "ivy", 1050);
        assertEquals(0, RankScreen.selectedRow);

        // Select: five rows above the player, four below, the player's row selected.
        Phone.fire();
        settle();
        assertEquals("Around me: Rank points", RankScreen.title);
        assertRow(0, 3, "cat", 1400);
        assertRow(5, 8, "dgjm", 1150);
        assertRow(9, 12, "kim", 950);
        assertEquals(5, RankScreen.selectedRow);

        // RIGHT: the next stat, experience, around the player.
        Phone.right();
        settle();
        assertEquals("Around me: Experience", RankScreen.title);
        assertRow(0, 1, "kim", 300);
        assertRow(1, 2, "dgjm", 200);
        assertRow(2, 3, "ann", 100);
        assertRow(3, 4, "bob", 50);
        assertRow(4, 0, EMPTY, 0);
        assertEquals(1, RankScreen.selectedRow);

        // Moving between rows wraps around the ten rows.
        Phone.down();
        assertEquals(2, RankScreen.selectedRow);
        Phone.up();
        Phone.up();
        Phone.up();
        assertEquals(9, RankScreen.selectedRow);

        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(AppMain.SCREEN_MAIN, app.currentScreen);
        assertEquals("Menu,Back", app.softKeyLabels);
    }

    @Test(timeout = 120000)
    public void b_theProfileShowsThePlayersRecords() throws Exception {
        playerHasPlayed();
        Phone.chooseRow(AppMain.ROW_PROFILE);
        settle();
        InputBox window = app.profile.box;
        assertEquals("My profile", window.text);
        String shown = "";
        for (int i = 0; i < window.scroller.visibleItems.length; i++) {
            String[] lines = window.scroller.visibleItems[i].lines;
            for (int j = 0; lines != null && j < lines.length; j++)
                shown += lines[j] + "|";
        }
        String[] date = GameCanvas.split(SnapClient.playerStats.date, ".");
        assertEquals(3, date.length);
        assertEquals("dgjm|Player|Rank points: 1150|Experience: 200|Wins: 6|Losses: 2|Draws: 1|Since: "
                + date[1] + "/" + date[2] + "/" + date[0] + "|", shown);
        assertEquals("OK,Back", app.softKeyLabels);

        Phone.press(Phone.SOFT_RIGHT);
        assertNull(app.profile);
        assertEquals(AppMain.SCREEN_MAIN, app.currentScreen);
        assertEquals("Menu,Back", app.softKeyLabels);
    }
}
