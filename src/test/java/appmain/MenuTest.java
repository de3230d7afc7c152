/*
 * Drives the main menu through key presses on one app started for the class. The tests open
 * Options, toggle sound and step through piece sets, check that rows needing a login stay hidden
 * while logged out, and leave a submenu through the popup.
 */
package appmain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu, the popup menu and the options, through the keys. */
public class MenuTest {
    static AppMain app;

    @BeforeClass
    public static void start() throws Exception {
        app = Phone.startInEnglish();
    }

    /** Opens Options from the root menu and returns its submenu's node. */
    static XmlNode openOptions() throws Exception {
        // Backs out to the root menu, then steps down at most twenty rows to the row tagged
        // "navi".
        while (app.mainMenu.node.parent != null)
            Phone.press(Phone.SOFT_RIGHT);
        for (int i = 0; i < 20 && !app.mainMenu.getSelected().tag.hasTag("navi"); i++)
            Phone.down();
        Phone.fire();
        return app.mainMenu.node;
    }

    @Test
    public void optionsChangeSoundAndPiecesAndBackReturnsToTheRoot() throws Exception {
        XmlNode options = openOptions();
        assertTrue(options.hasTag("navi"));
        boolean sound = SoundManager.enabled;
        // Firing Options' first row toggles sound.
        Phone.fire();
        assertEquals(!sound, SoundManager.enabled);
        Phone.down();
        assertEquals(AppMain.ROW_PIECES, app.mainMenu.getSelected().elementId);
        // Two right presses bring the piece set to 2, and one left brings it to 1.
        Phone.right();
        Phone.right();
        assertEquals(2, app.pieceSet);
        Phone.left();
        assertEquals(1, app.pieceSet);
        Phone.press(Phone.SOFT_RIGHT);
        assertNull(app.mainMenu.node.parent);
    }

    @Test
    public void rowsNeedingALoginAreHiddenWhileLoggedOut() throws Exception {
        // No test here logs in, so the logged-in rows must be absent.
        assertFalse(app.session.isLoggedIn());
        for (int i = 0; i < app.mainMenu.visibleItems.length; i++)
            assertTrue(app.mainMenu.visibleItems[i].classId != AppMain.CLASS_LOGGED_IN);
    }

    @Test
    public void popupBackLeavesASubmenu() throws Exception {
        openOptions();
        // Popup command 3 closes the popup and leaves the submenu; two frames pass before the root
        // check.
        Phone.choosePopup(3);
        assertFalse(app.popup.visible);
        Phone.frames(2);
        assertNull(app.mainMenu.node.parent);
    }
}
