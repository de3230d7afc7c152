package appmain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start: splash, loading, the language picker on the first run, then the main menu. */
public class StartTest {
    @Test
    public void firstRunPicksALanguageThenShowsTheMainMenu() throws Exception {
        AppMain app = Phone.start(AppMain.SCREEN_LANGUAGE);
        assertEquals(240, GameCanvas.screenWidth);
        Phone.down();
        Phone.down();
        Phone.fire();
        // Another language than the default asks for a confirmation first.
        assertEquals(AppMain.SCREEN_LANGUAGE, app.currentScreen);
        Phone.fire();
        Phone.waitForScreen(AppMain.SCREEN_MAIN);
        assertEquals(2, AppMain.language);
        assertTrue(app.mainMenu.getSelected() != null);
    }
}
