package appmain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The state kept in the RecordStore "SNAP" by SnapClient.saveState/loadState through AppMain:
 * the settings and the game on this phone come back; no record or a damaged one is a first run.
 */
public class PersistenceTest {
    static AppMain app;

    @BeforeClass
    public static void start() throws Exception {
        app = Phone.start(AppMain.SCREEN_LANGUAGE);
        LocalGameTest.app = app;
        Phone.down();
        Phone.fire();
        Phone.fire();
        Phone.waitForScreen(AppMain.SCREEN_MAIN);
    }

    /** Forgets what a restart forgets, then reads the record back. */
    static void restart() {
        AppMain.language = 0;
        AppMain.firstRun = true;
        AppMain.resumeFlag = false;
        app.pieceSet = 0;
        app.savedGame = null;
        SoundManager.enabled = false;
        LoginScreen.rememberFlag = false;
        LoginScreen.loginName = null;
        app.session.loadState();
    }

    @Test
    public void settingsAndTheGameOnThisPhoneSurviveARestart() throws Exception {
        MenuTest.app = app;
        MenuTest.openOptions();
        Phone.fire();
        Phone.down();
        Phone.right();
        Phone.press(Phone.SOFT_RIGHT);
        boolean sound = SoundManager.enabled;
        // as the login screen leaves them after "remember me"
        LoginScreen.rememberFlag = true;
        LoginScreen.loginName = "ann";
        LoginScreen.loginPassword = "secret";
        Phone.chooseRow(AppMain.ROW_LOCAL_GAME);
        LocalGameTest.move(4, 6, 4, 4);
        LocalGameTest.move(4, 1, 4, 3);
        restart();
        assertFalse(AppMain.firstRun);
        assertEquals(1, AppMain.language);
        assertEquals(1, app.pieceSet);
        assertEquals(sound, SoundManager.enabled);
        assertTrue(LoginScreen.rememberFlag);
        assertEquals("ann", LoginScreen.loginName);
        assertEquals("secret", LoginScreen.loginPassword);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.chooseRow(AppMain.ROW_LOCAL_GAME);
        assertEquals(2, app.localGame.game.moveCount);
        Phone.press(Phone.SOFT_RIGHT);
    }

    @Test
    public void noRecordOrADamagedOneIsAFirstRun() throws Exception {
        RecordStore.deleteRecordStore("SNAP");
        restart();
        assertTrue(AppMain.firstRun);
        RecordStore store = RecordStore.openRecordStore("SNAP", true);
        store.addRecord(new byte[] {3, 1}, 0, 2);
        store.closeRecordStore();
        restart();
        assertTrue(AppMain.firstRun);
    }
}
