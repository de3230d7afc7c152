package appmain;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The program's canvas: it starts the screens, feeds them the keys of each frame, paints them,
 * and owns the menus (ItemRenderer) with the popup menu and the dialogs drawn over them.
 */
class AppMain extends GameCanvas implements ItemRenderer {
    // Screens. 2 and 3 are the main menu and the game list; 0xe and 0xf are reached from the
    // popup's commands 0x10001 and 0x10002; 0x42 and 0x44 take the popup's select without a menu.
    static final int SCREEN_SPLASH = 0x20;
    static final int SCREEN_LOADING = 0x21;
    static final int SCREEN_LANGUAGE = 0x22;
    static final int SCREEN_MAIN = 2;
    static final int SCREEN_GAMES = 3;
    static final int SCREEN_FRIENDS = 0xe;
    static final int SCREEN_RANKS = 0xf;
    static final int SCREEN_LOCAL_GAME = 0x42;

    /** Main menu rows (their id), each opening one job. */
    static final int ROW_LOCAL_GAME = 0x201;
    static final int ROW_ONLINE_GAMES = 0x202;
    static final int ROW_FRIENDS = 0x203;
    static final int ROW_RANKINGS = 0x204;
    static final int ROW_PROFILE = 0x205;
    static final int ROW_PROBLEM = 0x206;
    static final int ROW_NEWS = 0x207;
    static final int ROW_LOGIN = 0x208;
    static final int ROW_LOGOUT = 0x209;
    static final int ROW_SOUND = 0x301;
    static final int ROW_PIECES = 0x302;
    static final int ROW_LANGUAGE = 0x303;

    /** A row's class: 1 shown only when logged in, 2 only when logged out. */
    static final int CLASS_LOGGED_IN = 1;
    static final int CLASS_LOGGED_OUT = 2;

    static final int LOADING_STEPS = 5;

    /** Texts of the local game: the header's turn text and the game's soft keys. */
    static final int TEXT_YOUR_MOVE = 0x4200000;
    static final int TEXT_GAME_KEYS = 0x4200001;
    /** Texts of the text window: titles, soft keys and the empty paths. */
    static final int TEXT_PROBLEM = 0x4300000;
    static final int TEXT_YESTERDAY = 0x4300001;
    static final int TEXT_NO_PROBLEM = 0x4300002;
    static final int TEXT_NEWS = 0x4300003;
    static final int TEXT_NO_NEWS = 0x4300004;
    static final int TEXT_NOTICE = 0x4300005;
    static final int TEXT_WINDOW_KEYS = 0x4300006;

    static BitmapFont fontWhite;
    static BitmapFont fontSmall;
    static XmlNode editTextXml;
    static SoundPlayer[] sounds;
    static String infoText = " ";
    static boolean firstRun = true;
    static boolean resumeFlag;
    static XmlNode stringTable;
    static int language;

    MIDlet midletOwner;
    SnapClient session;
    String currentUser = "";
    /** 2 while a request waits for the server; the screens are then only painted. */
    int state;
    int status;
    int currentScreen = SCREEN_SPLASH;
    int popupFlags;
    int popupCommand;
    int popupArg;
    int pendingGameId = -1;
    int pendingTableId = -1;
    int pieceSet;

    SplashScreen splash;
    ProgressPanel progress;
    int loadingStep;
    LanguageMenu languageMenu;
    /** The screen the language picker returns to; -1 on the first run. */
    int languageReturn = -1;
    ScrollableMenu mainMenu;
    ScrollableMenu gameListMenu;
    PopupMenuPanel popup;
    boolean dialogShown;
    /** The text window (ListMenu) is shown over the screen. */
    boolean textShown;
    /** The game on this phone, and whether it is being reviewed. */
    SlotPanel localGame;
    boolean reviewing;

    AppMain(MIDlet owner) {
        super(owner);
        midletOwner = owner;
    }

    // ------------------------------------------------------------------ resources

    /** The resource path of a file for the chosen language, or the shared one. */
    static String localizePath(String name) {
        String path = "/" + LanguageMenu.languageCodes[language] + "/" + name;
        if (AppMain.class.getResourceAsStream(path) != null)
            return path;
        return "/" + name;
    }

    /** A text of the string table, by its id; empty when the table has none. */
    static String getString(int id) {
        try {
            if (stringTable == null)
                stringTable = new XmlNode(AppMain.class, localizePath("strings.xml"));
            for (int i = 0; i < stringTable.children.length; i++) {
                XmlNode node = stringTable.children[i];
                if (node.getIntAttribute("id") == id)
                    return node.children == null ? "" : node.children[0].text;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /** One start-up step a frame, shown on the progress bar. */
    void loadStep(int step) throws Exception {
        switch (step) {
            case 0:
                fontWhite = new BitmapFont(Image.createImage("/font_bk.png"), 8, 14);
                fontSmall = new BitmapFont(Image.createImage("/font_bks.png"), 6, 12);
                ScrollableMenu.regularFont = fontWhite;
                ScrollableMenu.boldFont = fontWhite;
                break;
            case 1:
                XmlNode list = new XmlNode(getClass(), "/sounds.xml");
                sounds = new SoundPlayer[list.children.length];
                for (int i = 0; i < sounds.length; i++)
                    sounds[i] = new SoundPlayer(list.children[i]);
                SoundPlayer.setScreen(this);
                SoundManager.enabledMask = 3;
                SoundManager.defaultVolume = SoundManager.sfxVolume = 100;
                SoundManager.init(this);
                break;
            case 2:
                session = new SnapClient(midletOwner, this);
                break;
            case 3:
                ListMenu.init(this, fontWhite, screenWidth * 7 / 8, screenHeight * 3 / 4);
                break;
            case 4:
                SlotPanel.nameFont = fontWhite;
                SlotPanel.altFont = fontSmall;
                MessageBubble.init(this, fontWhite, screenWidth, screenHeight - KeyMap.barHeight);
                SlotPanel.loadImages(this);
                SlotPanel.setTheme(pieceSet);
                break;
        }
    }

    /** Builds the menus in the chosen language. */
    void openMenus() throws Exception {
        stringTable = null;
        mainMenu = new ScrollableMenu(this, screenWidth, screenHeight - KeyMap.barHeight);
        mainMenu.open(new XmlNode(getClass(), localizePath("mainMenu.xml")));
        PopupMenuPanel.init(this, fontWhite, screenWidth, screenHeight);
        popup = new PopupMenuPanel();
        showScreen(SCREEN_MAIN);
    }

    void showScreen(int screen) {
        currentScreen = screen;
        if (screen == SCREEN_MAIN)
            showTitle(mainMenu.node.getAttribute("softkey"));
    }

    // ------------------------------------------------------------------ frames

    void update() throws Exception {
        if (state == 2)
            return;
        int keys = virtualKeys;
        switch (currentScreen) {
            case SCREEN_SPLASH:
                if (splash == null)
                    splash = new SplashScreen(midlet, screenWidth, screenHeight);
                if (!splash.tickFrame()) {
                    splash = null;
                    progress = new ProgressPanel(screenWidth, screenHeight,
                            new XmlNode(getClass(), "/loading.xml"));
                    currentScreen = SCREEN_LOADING;
                }
                return;
            case SCREEN_LOADING:
                loadStep(loadingStep++);
                if (loadingStep == LOADING_STEPS) {
                    progress = null;
                    if (firstRun)
                        openLanguageMenu(-1);
                    else
                        openMenus();
                }
                return;
            case SCREEN_LANGUAGE:
                updateLanguage(keys);
                return;
        }
        if (updateOverlays(keys))
            return;
        if (popupFlags != 0) {
            // The popup's select and back act on the screen below it.
            keys = popupFlags;
            popupFlags = 0;
        } else if ((keys & 0x01) != 0) {
            popup.show(0x20, currentMenu());
            return;
        }
        switch (currentScreen) {
            case SCREEN_MAIN:
                mainMenu.handleKey(keys, keys);
                break;
            case SCREEN_LOCAL_GAME:
                updateLocalGame(keys);
                break;
        }
    }

    /** The dialogs and the popup take the keys before the screen; true when one did. */
    boolean updateOverlays(int keys) throws Exception {
        if (dialogShown) {
            if (PopupBox.handleKey(keys, keys) != 0) {
                PopupBox.hide();
                dialogShown = false;
            }
            return true;
        }
        if (SnapClient.pendingDialogs.size() > 0) {
            com.nokia.sm.net.ItemList dialog =
                    (com.nokia.sm.net.ItemList) SnapClient.pendingDialogs.elementAt(0);
            SnapClient.pendingDialogs.removeElementAt(0);
            dialogShown = session.showDialog(dialog) != 0;
            return dialogShown;
        }
        if (textShown) {
            if (ListMenu.handleKey(keys, keys) != 0) {
                ListMenu.dismiss();
                textShown = false;
            }
            return true;
        }
        if (popup.visible) {
            popup.handlePress(keys, keys);
            return popupFlags == 0;
        }
        return false;
    }

    /** The menu under the popup, whose selection decides the popup's select. */
    ScrollableMenu currentMenu() {
        switch (currentScreen) {
            case SCREEN_MAIN:
                return mainMenu;
            case SCREEN_GAMES:
                return gameListMenu;
        }
        return null;
    }

    void openLanguageMenu(int returnScreen) throws Exception {
        languageReturn = returnScreen;
        languageMenu = new LanguageMenu(this, screenWidth, screenHeight, language);
        currentScreen = SCREEN_LANGUAGE;
    }

    void updateLanguage(int keys) throws Exception {
        if (languageReturn < 0 ? languageMenu.handleConfirm(keys, keys)
                : languageMenu.handleKeyAndApply(keys, keys)) {
            language = languageMenu.selectedIndex;
            // The news are kept for the language they were fetched in.
            SnapClient.stringTable = null;
            languageMenu = null;
            firstRun = false;
            openMenus();
        }
    }

    void paintFrame(Graphics g) throws Exception {
        resetClip(g);
        switch (currentScreen) {
            case SCREEN_SPLASH:
                if (splash != null)
                    splash.paintOffscreen(g);
                return;
            case SCREEN_LOADING:
                if (progress != null)
                    progress.paint(g, loadingStep, LOADING_STEPS, false);
                return;
            case SCREEN_LANGUAGE:
                languageMenu.paintOverlay(g);
                return;
            case SCREEN_MAIN:
                drawBackground(g);
                mainMenu.paintItems(g, 0, 0);
                break;
            case SCREEN_LOCAL_GAME:
                paintLocalGame(g);
                break;
        }
        resetClip(g);
        popup.paint(g, true);
        if (textShown)
            ListMenu.paint(g, screenWidth / 2, screenHeight / 2, true);
        if (dialogShown)
            PopupBox.paint(g, screenWidth / 2, screenHeight / 2, true);
    }

    void drawBackground(Graphics g) {
        resetClip(g);
        g.setColor(0x666666);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /** Forgets the keys and any popup command left over. */
    void resetState() {
        resetInput();
        popupFlags = 0;
        popupCommand = 0;
        popupArg = 0;
    }

    // ------------------------------------------------------------------ ItemRenderer

    public void load(LayoutItem item) throws Exception {
        boolean loggedIn = session != null && session.isLoggedIn();
        if (item.classId == CLASS_LOGGED_IN && !loggedIn
                || item.classId == CLASS_LOGGED_OUT && loggedIn)
            item.focused = 2;
        switch (item.elementId) {
            case ROW_SOUND:
                item.setValue(SoundManager.enabled ? 1 : 0);
                break;
            case ROW_PIECES:
                item.setValue(pieceSet);
                break;
        }
    }

    public void setState(LayoutItem item, int change) {
        int step = change == 210 ? 1 : -1;
        switch (item.elementId) {
            case ROW_SOUND:
                SoundManager.enabled = !SoundManager.enabled;
                if (!SoundManager.enabled)
                    SoundManager.stopPlaying();
                break;
            case ROW_PIECES:
                pieceSet = (pieceSet + step + 3) % 3;
                SlotPanel.setTheme(pieceSet);
                break;
        }
    }

    public String getLabel(LayoutItem item, int op) {
        return "";
    }

    public void draw(Graphics g, int x, int y, LayoutItem item, boolean use) {
    }

    public String getDetail(LayoutItem item, int user, int data) {
        return "";
    }

    public void drawDetail(Graphics g, int x, int y, LayoutItem item) throws Exception {
    }

    public void open(LayoutItem item) throws Exception {
    }

    public void bind(LayoutItem item, XmlNode config) throws Exception {
    }

    /** A selected row of a menu or a command of the popup. */
    public void close(LayoutItem item) throws Exception {
        int id = item.elementId;
        if (item.tag.hasAttribute("popupcmd"))
            id = item.tag.getIntAttribute("popupcmd");
        switch (id) {
            case ROW_LANGUAGE:
                openLanguageMenu(SCREEN_MAIN);
                break;
            case ROW_LOCAL_GAME:
                openLocalGame();
                break;
            case ROW_PROBLEM:
                openProblem();
                break;
            case ROW_NEWS:
                openNews();
                break;
        }
    }

    // ------------------------------------------------------------------ local game

    /** A game for two on this phone, from the normal start position, white at the bottom. */
    void openLocalGame() throws Exception {
        localGame = new SlotPanel(this);
        localGame.setSlot(0, 0, getString(TEXT_YOUR_MOVE), true, 0, 0, null, null);
        localGame.select(0);
        reviewing = false;
        currentScreen = SCREEN_LOCAL_GAME;
        showTitle(getString(TEXT_GAME_KEYS));
    }

    /**
     * Arrows and FIRE pick up, step and drop a piece; key 5 takes back (or puts a held piece
     * back); * reviews the game. A result ends the game in review: LEFT and RIGHT step through
     * the moves, FIRE plays on from the move shown. Back leaves to the main menu.
     */
    void updateLocalGame(int keys) throws Exception {
        SoundManager.process();
        if (MessageBubble.writeIndex != MessageBubble.readIndex) {
            // A shown message takes the keys; any key dismisses it.
            MessageBubble.advance(keys | rawKeys);
            return;
        }
        if ((keys & 0x40) != 0) {
            localGame = null;
            showScreen(SCREEN_MAIN);
            return;
        }
        ChessGame game = localGame.slot;
        if (reviewing) {
            if ((keys & 0x21) != 0) {
                if (localGame.canUndo())
                    localGame.refresh();
                else
                    localGame.settle();
                reviewing = false;
            } else {
                localGame.measure(keys, keys, keys);
            }
            return;
        }
        if ((rawKeys & 0x400) != 0 && game.mode == 0 && game.nextMode == 0) {
            localGame.finish();
            reviewing = true;
            return;
        }
        int side = game.position.sideToMove;
        int moves = game.moveCount;
        int code = (rawKeys & 0x20) != 0 ? 0x40 : keys;
        int result = localGame.probe(rawKeys, code, code);
        // A mate was announced when the move was made; processInput returns 0 for it.
        if (result == 0 && side != game.position.sideToMove && moves == game.moveCount)
            result = game.evaluateResult();
        if (result != 0) {
            if (result != 777 && result != 521)
                MessageBubble.enqueue(getPieceInfo(result), 0);
            localGame.finish();
            reviewing = true;
        }
    }

    void paintLocalGame(Graphics g) throws Exception {
        drawBackground(g);
        int size = ImageRegions.dialogOffsets[1][0] * 8;
        int x = (screenWidth - size) / 2;
        int y = (screenHeight - KeyMap.barHeight - size - 24) / 2 + 2;
        if (reviewing)
            localGame.drawCardWithHint(g, x, y, true);
        else
            localGame.drawCard(g, x, y);
        MessageBubble.paint(g);
    }

    // ------------------------------------------------------------------ texts from the server

    /** Shows a text in the text window over the current screen. */
    void showText(String title, String text) {
        ListMenu.show(title, text, getString(TEXT_WINDOW_KEYS));
        textShown = true;
    }

    /** The day's problem, with yesterday's after it when the player saw yesterday's. */
    void openProblem() {
        if (SnapClient.stringTable == null)
            SnapClient.stringTable = new ProblemFetcher(session);
        String text = "";
        if (SnapClient.stringTable.fetchDailyProblem())
            for (int i = 0; i < ProblemFetcher.problemTexts.length; i++)
                if (ProblemFetcher.problemTexts[i] != null)
                    text += (i == 0 ? "" : "\n \n" + getString(TEXT_YESTERDAY) + "\n")
                            + ProblemFetcher.problemTexts[i];
        showText(getString(TEXT_PROBLEM), text.length() == 0 ? getString(TEXT_NO_PROBLEM) : text);
    }

    /** The news for the chosen language. */
    void openNews() {
        String[] news = session.getMenuItems();
        String text = "";
        for (int i = 0; news != null && i < news.length; i++)
            text += (i == 0 ? "" : "\n \n") + news[i];
        showText(getString(TEXT_NEWS), news == null ? getString(TEXT_NO_NEWS) : text);
    }

    /** After a log-in: the server's notice for this version in the player's language, if any. */
    void showVersionNotice() {
        session.checkAplVersion();
        if (!session.isNoMatch() && SnapClient.assetLevelValue.length() > 0)
            showText(getString(TEXT_NOTICE), SnapClient.assetLevelValue);
    }

    // ------------------------------------------------------------------ game state

    String getPieceInfo(int code) {
        return getString(code);
    }

    String getLabel(int slotState) {
        return getString(0x1000100 + slotState);
    }

    int getRemainingHours(int slot) {
        return -1;
    }

    int getRemainingTenMinutes(int slot) {
        return -1;
    }

    void writeGameState(DataOutputStream out) throws Exception {
    }

    void readGameState(DataInputStream in) throws Exception {
    }
}
