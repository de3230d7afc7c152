package appmain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nokia.sm.net.ServerComm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import snapstub.Assets;
import snapstub.SnapServer;

/**
 * The players' rank and points records (PlayerStats) and the scores reported after a finished
 * online game, through SnapClient and the stand-in server. The frame loop is stopped: a request
 * ticks the frames on its caller's thread.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoresTest {
    static SnapServer server;
    static AppMain app;

    @BeforeClass
    public static void start() throws Exception {
        server = Phone.startServer();
        new ServerComm().createUser("anna", "pass1", null, "1/15/1990", null, "a@b.cd", null, null, "1");
        new ServerComm().createUser("carl", "pass3", null, "1/15/1990", null, "c@b.cd", null, null, "1");
        app = Phone.startInEnglish();
        app.running = false;
        Thread.sleep(300);
        BaseCanvas.frameDelay = 10;
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** The user's rank records on the server. */
    static int rankRecords(String user) {
        return Assets.of(server).find("userInfo", null, new String[] {"eq"},
                new String[] {Constants.rankTags[0]}, new String[] {user}).size();
    }

    @Test(timeout = 120000)
    public void a_aFinishedGameIsSavedAndReported() throws Exception {
        SnapClient anna = app.session;
        assertEquals(0, anna.login("anna", "pass1"));
        assertTrue(anna.initPlayerStats());
        // anna's game against bert, ended in state 3 on her own record (she won), result code 1.
        finishedGame(anna, 0, "bert");

        assertTrue(anna.applyMatchResult(0));

        // Equal ratings: the winner gains 5 x 15 rank points, each side 20 experience.
        assertTrue(anna.fetchRankings(0, 0, null));
        assertArrayEquals(new String[] {"anna"}, anna.rankingNames);
        assertEquals(1075, anna.rankingValues[0]);
        assertTrue(anna.fetchRankings(1, 2, "anna"));
        assertEquals(1, anna.rankingValues[0]);
        assertTrue(anna.fetchRankings(1, 1, "anna"));
        assertEquals(20, anna.rankingValues[0]);

        PlayerStats loser = new PlayerStats("bert", anna, 0, "-");
        assertTrue(loser.sync());
        assertEquals(925, loser.score);
        assertEquals(1, loser.losses);
        assertEquals(20, loser.experience);
    }

    /** A finished game in the slot, as the record store keeps it: the user against the other. */
    static void finishedGame(SnapClient user, int slot, String other) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(user.getUserName());
        out.writeInt(slot);
        out.writeUTF(other);
        out.writeInt(4);
        out.writeInt(3);
        out.writeInt(30);
        out.writeInt(5);
        out.writeUTF(DateFormatter.formatDate(System.currentTimeMillis()));
        out.writeInt(1);
        out.writeInt(0);
        out.writeUTF("1");
        out.writeInt(1);
        out.write(0);
        user.getGameStore().readAsset(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), slot);
    }

    @Test(timeout = 120000)
    public void a_bAGapBeyondTheLastStepTakesTheLastRow() throws Exception {
        SnapClient anna = app.session;
        int before = SnapClient.playerStats.score;
        PlayerStats strong = new PlayerStats("dave", anna, 0, "-");
        strong.score = before + 1200;
        assertTrue(strong.uploadRank(0, "", -1));
        finishedGame(anna, 1, "dave");

        assertTrue(anna.applyMatchResult(1));

        // The weaker side won: 5 x 43 (the row of a gap of 1000 and more).
        assertEquals(before + 5 * 43, SnapClient.playerStats.score);
    }

    @Test(timeout = 120000)
    public void b_theRankRecordIsCreatedReplacedDedupedAndAnErrorFails() throws Exception {
        SnapClient carl = new SnapClient(GameCanvas.midlet, app);
        assertEquals(0, carl.login("carl", "pass3"));

        // No record yet: the defaults stay, and only the points record is created.
        PlayerStats stats = new PlayerStats("carl", carl, 0, "-");
        assertTrue(stats.sync());
        assertNull(stats.assetId);
        assertNotNull(stats.pointAssetId);
        assertEquals(1000, stats.score);

        // A second save replaces the first record.
        assertTrue(stats.sendScores(1100, 2, 1, 0, 40, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        assertNotNull(stats.assetId);
        assertTrue(stats.sendScores(1150, 3, 1, 0, 60, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        assertEquals(1, rankRecords("carl"));
        PlayerStats read = new PlayerStats("carl", carl, 0, "-");
        assertTrue(read.sync());
        assertEquals(stats.assetId, read.assetId);
        assertEquals(1150, read.score);
        assertEquals(3, read.wins);
        assertEquals(5, read.timeouts);
        assertEquals(stats.date, read.date);

        // A record written by another phone that did not know the first: the newest is kept.
        PlayerStats other = new PlayerStats("carl", carl, 0, "-");
        other.score = 1200;
        assertTrue(other.uploadRank(0, "", -1));
        assertTrue(read.sync());
        assertEquals(other.assetId, read.assetId);
        assertEquals(1200, read.score);
        assertEquals(1, rankRecords("carl"));

        // An error reply to the listing.
        server.register(0xFA, (request, reply) -> reply.error(500, "ServerError"));
        PlayerStats failed = new PlayerStats("carl", carl, 0, "-");
        assertFalse(failed.sync());
        assertFalse(failed.synced);
    }

    @Test
    public void c_aRecordSavedAtMidnightIsDatedTheNewDay() throws Exception {
        long midnight = 31 * 24 * 3600000L - TimeZone.getDefault().getRawOffset();
        assertEquals("1970.02.01", DateFormatter.formatDate(midnight).substring(0, 10));
    }
}
