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
    /** The board of an online game, and LoginScreen's friendmatch form (invite a friend). */
    static final int SCREEN_ONLINE_GAME = 0x44;
    static final int SCREEN_INVITE = 0x45;
    /** LoginScreen: log in, a new account. */
    static final int SCREEN_LOGIN = 0x30;
    /** LoginScreen's add-friend form (its screen 4). */
    static final int SCREEN_ADD_FRIEND = 0x31;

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

    static final int LOADING_STEPS = 6;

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
    static final int TEXT_MESSAGES = 0x4300007;
    /**
     * Texts of the rankings: the two views, the soft keys, and the stat names in the order of
     * Constants.reportCodes (TEXT_STATS + stat); the profile window's soft keys.
     */
    static final int TEXT_TOP = 0x4100003;
    static final int TEXT_AROUND = 0x4100004;
    static final int TEXT_RANK_KEYS = 0x4100005;
    static final int TEXT_STATS = 0x4100010;
    static final int TEXT_PROFILE_KEYS = 0x10000D;

    /**
     * Game list rows: ROW_SLOT + slot for the 8 slots, ROW_INVITATION + n for the invitations
     * received (PopupMenuPanel takes ids 0x04xx04xx as games); the list's popup commands (popupcls
     * 0x03xxxxxx, their id the command).
     */
    static final int ROW_SLOT = 0x4000400;
    static final int ROW_INVITATION = 0x4010400;
    static final int CMD_FIND = 0x3000001;
    static final int CMD_FIND_ANY = 0x3000002;
    static final int CMD_INVITE = 0x3000003;
    static final int CMD_RESIGN = 0x3000004;
    static final int CMD_REMOVE = 0x3000005;
    static final int CMD_REFRESH = 0x3000006;
    /** Texts of the online games; TEXT_INVITE_RESULT + AssetStore.createAsset's result. */
    static final int TEXT_INVITED_BY = 0x4400000;
    static final int TEXT_NO_SLOT = 0x4400001;
    static final int TEXT_PAIRED = 0x4400002;
    static final int TEXT_WAITING = 0x4400003;
    static final int TEXT_FAILED = 0x4400004;
    static final int TEXT_NOT_SENT = 0x4400005;
    static final int TEXT_INVITE_RESULT = 0x4500000;
    /**
     * The friends screen: a friend's row (MenuManager.buildMarkup), the list's popup command
     * (popupcls 0x0Exxxxxx), the chat's soft keys, and the dialog of a friend request (event 308).
     */
    static final int ROW_FRIEND = 0x3000000;
    static final int CMD_REMOVE_FRIEND = 0xE000001;
    static final int TEXT_CHAT_KEYS = 0xE00000;
    static final int TEXT_SEND_KEYS = 0xE00001;
    static final int DIALOG_FRIEND_REQUEST = 308;
    /** The game list asks the server for changes this often (ms). */
    static final long SYNC_MILLIS = 30000;

    static BitmapFont fontWhite;
    static BitmapFont fontSmall;
    static XmlNode editTextXml;
    static SoundPlayer[] sounds;
    static String infoText = " ";
    static boolean firstRun = true;
    static boolean resumeFlag;
    static XmlNode stringTable;
    static int language;

    SnapClient session;
    String currentUser = "";
    /** 2 while a request waits for the server; the screens are then only painted. */
    int state;
    int status;
    int currentScreen = SCREEN_SPLASH;
    int popupFlags;
    int popupCommand;
    int popupArg;
    int todaysProblem = -1;
    int oldestShownProblem = -1;
    int pieceSet;
    /** The game on this phone as ChessGame.saveState wrote it, to resume after a restart. */
    byte[] savedGame;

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
    /**
     * The rankings: top 10 (0) or around the player (1), the stat, and the screen and soft keys
     * to go back to.
     */
    int rankMode;
    int rankStat;
    int ranksReturn;
    String ranksReturnKeys;
    /** The profile window shown over the screen, and the soft keys to give back when it closes. */
    XmlTemplate profile;
    String profileReturnKeys;
    /** The game on this phone, and whether it is being reviewed. */
    SlotPanel localGame;
    boolean reviewing;
    /**
     * The online games' 8 slots, the number of invitations received, when the list next asks the
     * server for changes, and the slot an invitation goes to.
     */
    SlotPanel onlineGames;
    int invitationCount;
    long nextSync;
    int inviteSlot;
    /** The friend list, whether the chosen friend's chat is shown, and the dialog shown. */
    ScrollableMenu friendMenu;
    boolean chatting;
    com.nokia.sm.net.ItemList shownDialog;

    AppMain(MIDlet owner) {
        super(owner);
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
                session = new SnapClient(midlet, this);
                session.loadState();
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
            case 5:
                if (TextEntry.modeIcon == null)
                    new TextEntry(screenWidth, screenHeight);
                XmlNode login = new XmlNode(getClass(), localizePath("login.xml"));
                for (int i = 0; i < login.children.length; i++)
                    if (login.children[i].hasTag("editmsg"))
                        editTextXml = login.children[i];
                FriendPanel.font = fontSmall;
                FriendPanel.smallFont = fontSmall;
                FriendPanel.init(editTextXml, screenWidth, screenHeight - KeyMap.barHeight);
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

    /** Shows a screen; back on the main menu, the state is kept in case the program is left. */
    void showScreen(int screen) {
        currentScreen = screen;
        if (screen == SCREEN_MAIN) {
            setSoftKey(mainMenu.node.getAttribute("softkey"));
            session.saveState(true);
        }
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
            case SCREEN_LOGIN:
                if (!updateOverlays(keys))
                    updateLogin();
                return;
            case SCREEN_ADD_FRIEND:
                if (!updateOverlays(keys))
                    updateAddFriend();
                return;
            case SCREEN_INVITE:
                if (!updateOverlays(keys))
                    updateInvite();
                return;
        }
        if (session.isLoggedIn())
            takeFriendEvents();
        if (updateOverlays(keys))
            return;
        if (currentScreen == SCREEN_FRIENDS) {
            followFriends();
            if (chatting) {
                updateChat();
                return;
            }
        }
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
            case SCREEN_GAMES:
                updateGameList(keys);
                break;
            case SCREEN_ONLINE_GAME:
                updateOnlineGame(keys);
                break;
            case SCREEN_FRIENDS:
                updateFriends(keys);
                break;
            case SCREEN_RANKS:
                updateRanks(keys);
                break;
        }
    }

    /** The dialogs and the popup take the keys before the screen; true when one did. */
    boolean updateOverlays(int keys) throws Exception {
        if (dialogShown) {
            int answer = PopupBox.handleKey(keys, keys);
            if (answer != 0) {
                PopupBox.hide();
                dialogShown = false;
                if (shownDialog.getInteger("code") == DIALOG_FRIEND_REQUEST)
                    answerFriend(shownDialog.getString("name"), answer == 1);
            }
            return true;
        }
        if (SnapClient.pendingDialogs.size() > 0) {
            com.nokia.sm.net.ItemList dialog =
                    (com.nokia.sm.net.ItemList) SnapClient.pendingDialogs.elementAt(0);
            SnapClient.pendingDialogs.removeElementAt(0);
            shownDialog = dialog;
            dialogShown = session.showDialog(dialog) != 0;
            return dialogShown;
        }
        if (profile != null) {
            if ((keys & 0x61) != 0) {
                profile = null;
                setSoftKey(profileReturnKeys);
            } else {
                profile.scrollKey(keys, keys);
            }
            return true;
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
            case SCREEN_FRIENDS:
                return friendMenu;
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
            SnapClient.problemFetcher = null;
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
                MenuManager.drawUnreadIcon(g, screenWidth - 2, 10);
                break;
            case SCREEN_FRIENDS:
                paintFriends(g);
                break;
            case SCREEN_LOCAL_GAME:
                paintBoard(g, localGame);
                break;
            case SCREEN_GAMES:
                drawBackground(g);
                gameListMenu.paintItems(g, 0, 0);
                MessageBubble.paint(g);
                break;
            case SCREEN_ONLINE_GAME:
                paintBoard(g, onlineGames);
                break;
            case SCREEN_INVITE:
                LoginScreen.paintScreen(g, screenWidth / 2, (screenHeight - KeyMap.barHeight) / 2);
                break;
            case SCREEN_ADD_FRIEND:
            case SCREEN_LOGIN:
                LoginScreen.paintScreen(g, screenWidth / 2, (screenHeight - KeyMap.barHeight) / 2);
                break;
            case SCREEN_RANKS:
                // Dark, so that the selected row's grey stands out.
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                RankScreen.paint(g, (screenWidth - 240) / 2, (screenHeight - KeyMap.barHeight - 213) / 2);
                break;
        }
        resetClip(g);
        popup.paint(g, true);
        if (textShown)
            ListMenu.paint(g, screenWidth / 2, screenHeight / 2, true);
        if (profile != null)
            profile.draw(g, screenWidth / 2, (screenHeight - KeyMap.barHeight) / 2, true);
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
            item.mark = 2;
        if ((item.elementId & ~0xff) == ROW_INVITATION)
            item.mark = (item.elementId & 0xff) < invitationCount ? 0 : 2;
        if (item.tag.hasAttribute("popupcls") && item.mark == 0 && currentScreen == SCREEN_GAMES
                && !gameCommandShown(item.elementId))
            item.mark = 2;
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
        session.saveState(true);
    }

    public String getLabel(LayoutItem item, int op) {
        return "";
    }

    /** A row of the game list: a slot, or an invitation received. */
    public void draw(Graphics g, int x, int y, LayoutItem item, boolean use) {
        if ((item.elementId & ~0xff) == ROW_SLOT) {
            onlineGames.drawRow(g, x, y, item.elementId & 0xff);
        } else if ((item.elementId & ~0xff) == ROW_INVITATION) {
            onlineGames.fillPanel(g, x + 40, y + 3, 180, 20,
                    ColorPalette.paletteTable[SlotPanel.themeIndex][13]);
            onlineGames.drawPlainName(g, x + 40, y + 3, getString(TEXT_INVITED_BY) + " "
                    + session.getInvitationStore().getName(item.elementId & 0xff));
        } else if (item.elementId == ROW_FRIEND) {
            MenuManager.drawEntry(g, x, y, item);
        }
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
        if ((id & ~0xff00ff) == ROW_SLOT) {
            chooseGameRow(id);
            return;
        }
        switch (id) {
            case ROW_ONLINE_GAMES:
                openGameList();
                break;
            case CMD_FIND:
            case CMD_FIND_ANY:
            case CMD_INVITE:
            case CMD_RESIGN:
            case CMD_REMOVE:
            case CMD_REFRESH:
                gameCommand(id);
                break;
            case ROW_LANGUAGE:
                openLanguageMenu(SCREEN_MAIN);
                break;
            case ROW_LOCAL_GAME:
                openLocalGame();
                break;
            case ROW_LOGIN:
            case 0x10010:
                openLogin();
                break;
            case ROW_LOGOUT:
            case 0x10011:
                logOut();
                break;
            case ROW_FRIENDS:
            case 0x10001:
                openFriends();
                break;
            case ROW_FRIEND:
                openChat(item);
                break;
            case CMD_REMOVE_FRIEND:
                removeFriend();
                break;
            case 0x10012:
                openAddFriend();
                break;
            case ROW_PROBLEM:
                openProblem();
                break;
            case ROW_NEWS:
                openNews();
                break;
            case ROW_RANKINGS:
            case 0x10002:
                openRanks();
                break;
            case ROW_PROFILE:
                openProfile();
                break;
        }
    }

    // ------------------------------------------------------------------ local game

    /** A game for two on this phone, from the normal start position, white at the bottom. */
    void openLocalGame() throws Exception {
        localGame = new SlotPanel(this);
        localGame.setSlot(0, 0, getString(TEXT_YOUR_MOVE), true, 0, 0, null, null);
        localGame.select(0);
        if (resumeFlag)
            localGame.game.loadGame(savedGame);
        resumeFlag = false;
        reviewing = false;
        currentScreen = SCREEN_LOCAL_GAME;
        setSoftKey(getString(TEXT_GAME_KEYS));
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
            savedGame = localGame.game.saveState();
            resumeFlag = true;
            localGame = null;
            showScreen(SCREEN_MAIN);
            return;
        }
        ChessGame game = localGame.game;
        if (reviewing) {
            if ((keys & 0x21) != 0) {
                if (localGame.isAtLastMove())
                    localGame.refresh();
                else
                    localGame.restart();
                reviewing = false;
            } else {
                localGame.stepReview(keys, keys, keys);
            }
            return;
        }
        if ((rawKeys & 0x400) != 0 && game.mode == 0 && game.nextMode == 0) {
            localGame.beginReview();
            reviewing = true;
            return;
        }
        int side = game.position.sideToMove;
        int moves = game.moveCount;
        int code = (rawKeys & 0x20) != 0 ? 0x40 : keys;
        int result = localGame.processInput(rawKeys, code, code);
        if (moves != game.moveCount)
            session.saveState(true);
        // A mate was announced when the move was made; processInput returns 0 for it.
        if (result == 0 && side != game.position.sideToMove && moves == game.moveCount)
            result = game.evaluateResult();
        if (result != 0) {
            if (result != 777 && result != 521)
                MessageBubble.enqueue(getString(result), 0);
            localGame.beginReview();
            reviewing = true;
        }
    }

    /** The board of a game on this phone or of an online game, with the online game's clock. */
    void paintBoard(Graphics g, SlotPanel board) throws Exception {
        drawBackground(g);
        int size = ImageRegions.dialogOffsets[1][0] * 8;
        int x = (screenWidth - size) / 2;
        int y = (screenHeight - KeyMap.barHeight - size - 24) / 2 + 2;
        if (reviewing)
            board.drawCardWithHint(g, x, y, true);
        else
            board.drawCard(g, x, y);
        board.drawStatus(g, x + 172, y + size + 6);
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
        if (SnapClient.problemFetcher == null)
            SnapClient.problemFetcher = new ProblemFetcher(session);
        String text = "";
        if (SnapClient.problemFetcher.fetchDailyProblem())
            for (int i = 0; i < ProblemFetcher.problemTexts.length; i++)
                if (ProblemFetcher.problemTexts[i] != null)
                    text += (i == 0 ? "" : "\n \n" + getString(TEXT_YESTERDAY) + "\n")
                            + ProblemFetcher.problemTexts[i];
        showText(getString(TEXT_PROBLEM), text.length() == 0 ? getString(TEXT_NO_PROBLEM) : text);
    }

    /** The news for the chosen language. */
    void openNews() {
        String[] news = session.getNews();
        showText(getString(TEXT_NEWS), news == null ? getString(TEXT_NO_NEWS) : join(news));
    }

    /** The texts one under another, a blank line between them. */
    static String join(String[] texts) {
        String text = "";
        for (int i = 0; texts != null && i < texts.length; i++)
            text += (i == 0 ? "" : "\n \n") + texts[i];
        return text;
    }

    /**
     * After a log-in: the messages that waited for it, then the server's notice for this version
     * in the player's language, if any; both in one window.
     */
    void showVersionNotice() {
        session.checkAplVersion();
        String text = join(session.getMessages());
        String title = getString(text.length() == 0 ? TEXT_NOTICE : TEXT_MESSAGES);
        if (!session.isNoMatch() && SnapClient.versionNotice.length() > 0)
            text += (text.length() == 0 ? "" : "\n \n" + getString(TEXT_NOTICE) + "\n")
                    + SnapClient.versionNotice;
        if (text.length() > 0)
            showText(title, text);
    }

    // ------------------------------------------------------------------ log in

    /** Opens LoginScreen with the login document; remembered credentials are filled in. */
    void openLogin() throws Exception {
        popup.hide();
        if (TextEntry.modeIcon == null)
            new TextEntry(screenWidth, screenHeight);
        XmlNode document = new XmlNode(getClass(), localizePath("login.xml"));
        LoginScreen.open(this, document, LoginScreen.rememberFlag ? LoginScreen.loginName : null,
                LoginScreen.loginPassword, LoginScreen.rememberFlag, session);
        editTextXml = LoginScreen.editMsgItem;
        currentScreen = SCREEN_LOGIN;
    }

    /** LoginScreen takes the raw keys; it ends with back (1) or after logging in (2). */
    void updateLogin() throws Exception {
        int result = LoginScreen.handleKeys(rawKeys, heldKeys, rawKeys);
        if (result == 0)
            return;
        if (session.isLoggedIn())
            currentUser = session.getUserName();
        mainMenu.reload();
        showScreen(SCREEN_MAIN);
        if (result == 2)
            showVersionNotice();
    }

    /** Ends the session on the server; the menu shows the logged-out rows again. */
    void logOut() throws Exception {
        session.clearSession();
        // The next user gets records of their own.
        SnapClient.playerStats = null;
        mainMenu.reload();
        showScreen(SCREEN_MAIN);
    }

    // ------------------------------------------------------------------ online games

    /**
     * The game list (screen 3): the 8 slots, each a game (opponent, whose turn, time left), a
     * wait in the opponent pool, an invitation sent, or free; below them the invitations
     * received. Opening it reads everything from the server again.
     */
    void openGameList() throws Exception {
        if (onlineGames == null)
            onlineGames = new SlotPanel(this);
        gameListMenu = new ScrollableMenu(this, screenWidth, screenHeight - KeyMap.barHeight);
        gameListMenu.open(new XmlNode(getClass(), localizePath("gameList.xml")));
        currentScreen = SCREEN_GAMES;
        setSoftKey(gameListMenu.node.getAttribute("softkey"));
        syncGames(true);
    }

    /**
     * Brings the stores in step with the server: all of them afresh (full), or as SnapClient's
     * change flag (userUpFlg) asks, with the invitations received. The clocks show only while in
     * step (status 0, else 2).
     */
    boolean syncGames(boolean full) throws Exception {
        boolean synced;
        if (full) {
            session.initPlayerStats();
            session.clearCaches();
            synced = session.syncAssetsFast();
        } else {
            synced = session.syncAssetsSlow() && session.getInvitationStore().loadNames();
        }
        status = synced ? 0 : 2;
        nextSync = System.currentTimeMillis() + SYNC_MILLIS;
        fillSlots();
        return synced;
    }

    /** The slots from the store that holds each (SnapClient.assetStates), and the invitations. */
    void fillSlots() throws Exception {
        BattleAssetManager games = session.getGameStore();
        for (int i = 0; i < 8; i++) {
            int owner = SnapClient.assetStates == null ? 0 : SnapClient.assetStates[i];
            if (owner == 1)
                onlineGames.setSlot(i, 1, games.getOpponent(i), games.isLocal(i), games.getState(i),
                        games.getEndReason(i), null, games.fetchBuffer(i));
            else if (owner == 2)
                onlineGames.setSlot(i, 2, "", true, session.getPoolStore().getTypeForTable(i), 0,
                        null, null);
            else if (owner == 3)
                onlineGames.setSlot(i, 3, session.getInvitationStore().getOwner(i), true, 0, 0, null,
                        null);
            else
                onlineGames.setSlot(i, 0, "", true, 0, 0, null, null);
        }
        invitationCount = session.getInvitationStore().getCount();
        gameListMenu.layoutItems();
    }

    /** The slot if it is free, else the first free one, else -1. */
    int freeSlot(int slot) {
        if (slot >= 0 && SnapClient.assetStates[slot] == 0)
            return slot;
        for (int i = 0; i < 8; i++)
            if (SnapClient.assetStates[i] == 0)
                return i;
        return -1;
    }

    void say(String text) {
        MessageBubble.enqueue(text, 0);
    }

    /** Up and down choose a row, FIRE takes it; the list asks for changes every SYNC_MILLIS. */
    void updateGameList(int keys) throws Exception {
        if (MessageBubble.writeIndex != MessageBubble.readIndex) {
            MessageBubble.advance(keys | rawKeys);
            return;
        }
        if ((keys & 0x40) != 0) {
            showScreen(SCREEN_MAIN);
            return;
        }
        if (System.currentTimeMillis() > nextSync) {
            syncGames(false);
            return;
        }
        gameListMenu.handleKey(keys, keys);
    }

    /**
     * A row taken: a game opens on its board, a free slot looks for an opponent (near the
     * player's rating), an invitation received is accepted into a free slot.
     */
    void chooseGameRow(int id) throws Exception {
        if ((id & ~0xff) == ROW_INVITATION) {
            int slot = freeSlot(-1);
            if (slot < 0) {
                say(getString(TEXT_NO_SLOT));
                return;
            }
            AssetStore invitations = session.getInvitationStore();
            if (!invitations.removeAsset(invitations.getName(id & 0xff), true, slot))
                say(getString(TEXT_FAILED));
            syncGames(false);
            return;
        }
        int slot = id & 0xff;
        int slotState = onlineGames.slotState[slot];
        if (slotState == 0)
            findOpponent(slot, 1);
        else if (slotState <= 5)
            openOnlineGame(slot);
    }

    /** Whether a command of the list's popup applies to the chosen row. */
    boolean gameCommandShown(int command) throws Exception {
        int id = gameListMenu.getSelected().elementId;
        int slotState = (id & ~0xff) == ROW_SLOT ? onlineGames.slotState[id & 0xff] : -1;
        switch (command) {
            case CMD_RESIGN:
                return slotState == 1;
            case CMD_REMOVE:
                return slotState < 0 || slotState >= 3;
        }
        return true;
    }

    /** A command of the list's popup on the chosen row. */
    void gameCommand(int command) throws Exception {
        popup.hide();
        int id = gameListMenu.getSelected().elementId;
        int slot = (id & ~0xff) == ROW_SLOT ? id & 0xff : -1;
        switch (command) {
            case CMD_FIND:
                findOpponent(slot, 1);
                break;
            case CMD_FIND_ANY:
                findOpponent(slot, 0);
                break;
            case CMD_INVITE:
                openInvite(slot);
                break;
            case CMD_RESIGN:
                onlineGames.select(slot);
                onlineGames.commitDefault(session, onlineGames.game.moveCount, 0);
                syncGames(false);
                sayResult(slot);
                break;
            case CMD_REMOVE:
                if (slot < 0) {
                    AssetStore invitations = session.getInvitationStore();
                    invitations.removeAsset(invitations.getName(id & 0xff), false, -1);
                } else if (SnapClient.assetStates[slot] == 1) {
                    session.getGameStore().deleteAsset(slot);
                } else if (SnapClient.assetStates[slot] == 2) {
                    session.getPoolStore().deleteAsset(slot);
                } else if (SnapClient.assetStates[slot] == 3) {
                    session.getInvitationStore().deleteAsset(slot);
                }
                syncGames(false);
                break;
            case CMD_REFRESH:
                syncGames(true);
                break;
        }
    }

    /**
     * The opponent pool (mode 1: a player of a near rating, 0: anyone): paired at once with a
     * waiting player, or waiting in the slot until one pairs with this player.
     */
    void findOpponent(int slot, int mode) throws Exception {
        slot = freeSlot(slot);
        if (slot < 0) {
            say(getString(TEXT_NO_SLOT));
            return;
        }
        boolean done = session.getPoolStore().uploadWithRetry(mode, slot, SnapClient.playerStats,
                session.getGameStore());
        syncGames(false);
        if (!done)
            say(getString(TEXT_FAILED));
        else
            say(getString(SnapClient.assetStates[slot] == 1 ? TEXT_PAIRED : TEXT_WAITING));
    }

    /** A finished game's result, as the slot shows it. */
    void sayResult(int slot) {
        if (onlineGames.slotState[slot] >= 3 && onlineGames.slotState[slot] <= 5)
            say(getString(onlineGames.slotCode[slot]));
    }

    /** Invite a friend: LoginScreen's friendmatch form asks for the name. */
    void openInvite(int slot) throws Exception {
        inviteSlot = slot < 0 ? 0 : slot;
        if (TextEntry.modeIcon == null)
            new TextEntry(screenWidth, screenHeight);
        LoginScreen.open(this, new XmlNode(getClass(), localizePath("login.xml")),
                LoginScreen.rememberFlag ? LoginScreen.loginName : null, LoginScreen.loginPassword,
                LoginScreen.rememberFlag, session);
        editTextXml = LoginScreen.editMsgItem;
        LoginScreen.showPrompt(null);
        currentScreen = SCREEN_INVITE;
    }

    /** The form ends with back (3) or the invite button (4), which sends the invitation. */
    void updateInvite() throws Exception {
        int result = LoginScreen.handlePromptKeys(rawKeys, heldKeys, rawKeys);
        if (result == 0)
            return;
        currentScreen = SCREEN_GAMES;
        setSoftKey(gameListMenu.node.getAttribute("softkey"));
        if (result == 4) {
            int code = session.getInvitationStore().createAsset(LoginScreen.messageText, inviteSlot);
            syncGames(false);
            say(getString(TEXT_INVITE_RESULT + code));
        }
    }

    /**
     * The board of an online game, from its record. On the player's turn a move is made as on
     * this phone and sent when dropped; otherwise (and after the move) the game is reviewed with
     * LEFT and RIGHT. A finished game shows its result.
     */
    void openOnlineGame(int slot) throws Exception {
        onlineGames.select(slot);
        reviewing = onlineGames.slotState[slot] != 1;
        if (reviewing)
            onlineGames.beginReview();
        sayResult(slot);
        currentScreen = SCREEN_ONLINE_GAME;
        setSoftKey(getString(TEXT_GAME_KEYS));
    }

    void updateOnlineGame(int keys) throws Exception {
        SoundManager.process();
        if (MessageBubble.writeIndex != MessageBubble.readIndex) {
            MessageBubble.advance(keys | rawKeys);
            return;
        }
        if ((keys & 0x40) != 0) {
            currentScreen = SCREEN_GAMES;
            setSoftKey(gameListMenu.node.getAttribute("softkey"));
            return;
        }
        if (reviewing) {
            onlineGames.stepReview(keys, keys, keys);
            return;
        }
        int code = (rawKeys & 0x20) != 0 ? 0x40 : keys;
        if (!onlineGames.playMove(rawKeys, code, code))
            return;
        int slot = onlineGames.currentIndex;
        onlineGames.commitChoice(session, onlineGames.game.moveCount, 0);
        syncGames(false);
        if (onlineGames.slotState[slot] == 1) {
            // Not sent: the board goes back to the game's record.
            say(getString(TEXT_NOT_SENT));
            onlineGames.select(slot);
            return;
        }
        // A mate was announced when the move was made.
        if (onlineGames.slotCode[slot] != 521 && onlineGames.slotCode[slot] != 777)
            sayResult(slot);
        onlineGames.beginReview();
        reviewing = true;
    }

    // ------------------------------------------------------------------ rankings and profile

    /** The rankings, first the top 10 by the first stat. */
    void openRanks() throws Exception {
        popup.hide();
        if (currentScreen != SCREEN_RANKS) {
            ranksReturn = currentScreen;
            ranksReturnKeys = softKeyLabels;
        }
        RankScreen.font = fontWhite;
        rankMode = 0;
        rankStat = 0;
        currentScreen = SCREEN_RANKS;
        setSoftKey(getString(TEXT_RANK_KEYS));
        showRanks();
    }

    /**
     * Fills the table from the server: the top 10, or the rows around the player with the
     * player's row selected. A failed or empty list leaves RankScreen.init's empty rows.
     */
    void showRanks() throws Exception {
        RankScreen.init(this, screenWidth, screenHeight);
        RankScreen.title = getString(rankMode == 0 ? TEXT_TOP : TEXT_AROUND) + ": " + getString(TEXT_STATS + rankStat);
        RankScreen.selectedRow = 0;
        if (!session.fetchRankings(rankMode, rankStat, session.getUserName()))
            return;
        for (int i = 0; i < session.rankingNames.length && i < 10; i++) {
            RankScreen.ranks[i] = session.rankingRanks[i];
            RankScreen.names[i] = session.rankingNames[i];
            RankScreen.values[i] = session.rankingValues[i];
            if (rankMode == 1 && session.rankingNames[i].equals(session.getUserName()))
                RankScreen.selectedRow = i;
        }
    }

    /** UP and DOWN move between rows, LEFT and RIGHT change the stat, select changes the view. */
    void updateRanks(int keys) throws Exception {
        int result = RankScreen.handleKey(keys, keys);
        if (result == 2) {
            showScreen(ranksReturn);
            setSoftKey(ranksReturnKeys);
        } else if (result == 1) {
            rankMode = 1 - rankMode;
            showRanks();
        } else if ((keys & 0x06) != 0) {
            int count = Constants.reportCodes.length;
            rankStat = (rankStat + ((keys & 0x04) != 0 ? 1 : count - 1)) % count;
            showRanks();
        }
    }

    /** The player's profile window, from the rank and points records kept on the server. */
    void openProfile() throws Exception {
        if (!session.initPlayerStats())
            return;
        if (InputBox.canvas == null)
            InputBox.init(this, fontWhite, screenWidth * 7 / 8, screenHeight * 3 / 4);
        if (XmlTemplate.template == null)
            XmlTemplate.template = new XmlNode(getClass(), localizePath("profile.xml"));
        PlayerStats stats = SnapClient.playerStats;
        profile = new XmlTemplate(stats.getUserId());
        profile.rank = stats.rank;
        profile.extraText = stats.label == null || stats.label.length() == 0 ? null : stats.label;
        profile.score = stats.score;
        profile.experience = stats.experience;
        profile.wins = stats.wins;
        profile.losses = stats.losses;
        profile.draws = stats.draws;
        profile.dateText = stats.date;
        profile.show();
        profileReturnKeys = softKeyLabels;
        setSoftKey(getString(TEXT_PROFILE_KEYS));
    }

    // ------------------------------------------------------------------ friends

    /**
     * The friends screen: MenuManager's rows (template friendList.xml) for SnapClient.buddyList;
     * a friend's panel keeps its chat while the list is shown again.
     */
    void openFriends() throws Exception {
        popup.hide();
        FriendPanel[] panels = MenuManager.entries;
        MenuManager.loadTemplate(getClass(), localizePath("friendList.xml"));
        MenuManager.entries = panels;
        loadFriends();
        friendMenu = new ScrollableMenu(this, screenWidth, screenHeight - KeyMap.barHeight);
        friendMenu.open(new XmlNode(MenuManager.buildMarkup()));
        chatting = false;
        currentScreen = SCREEN_FRIENDS;
        setSoftKey(friendMenu.node.getAttribute("softkey"));
    }

    /**
     * MenuManager's panels for the buddy list as it is now (presence, in this game); the panel
     * of a friend who was there already is kept, with its messages.
     */
    void loadFriends() {
        FriendPanel[] old = MenuManager.entries;
        MenuManager.loadEntries(session);
        for (int i = 0; i < MenuManager.count; i++) {
            FriendPanel panel = MenuManager.entries[i];
            for (int j = 0; old != null && j < old.length; j++) {
                if (old[j].title.equals(panel.title)) {
                    old[j].setMode(panel.mode, panel.marked);
                    MenuManager.entries[i] = old[j];
                }
            }
        }
    }

    /**
     * The events SnapClient.processEvents kept: a message (306) goes to the friend's panel and
     * marks the row unread; a friend request (308) is asked in a dialog. Presence (307), answers
     * (309) and removals (310) are in the buddy list already.
     */
    void takeFriendEvents() {
        java.util.Vector events = session.getPendingRequests();
        while (events.size() > 0) {
            com.nokia.sm.net.ItemList event = (com.nokia.sm.net.ItemList) events.elementAt(0);
            events.removeElementAt(0);
            switch (event.getInteger("id")) {
                case 306:
                    loadFriends();
                    MenuManager.setEntryText(session.stripDomain(event.getString("fromName")),
                            event.getString("message"));
                    break;
                case 308:
                    String name = session.stripDomain(event.getString("fromUserName"));
                    com.nokia.sm.net.ItemList dialog = new com.nokia.sm.net.ItemList();
                    dialog.setItem("code", new Integer(DIALOG_FRIEND_REQUEST));
                    dialog.setItem("str", name + " " + session.getDialogText(DIALOG_FRIEND_REQUEST)
                            + " " + event.getString("message"));
                    dialog.setItem("name", name);
                    SnapClient.pendingDialogs.addElement(dialog);
                    break;
            }
        }
    }

    /** Select on the request's dialog accepts, the right key declines. */
    void answerFriend(String name, boolean accept) throws Exception {
        if (accept) {
            // Taken as online, as for an accepted request of ours (event 309); added first, so
            // the presence the server sends on accepting finds them in the list.
            session.buddyList.add(new Buddy(name, 1));
            session.acceptBuddy(name);
        } else {
            session.declineBuddy(name);
        }
    }

    /** While the screen is shown the rows follow the buddy list; a friend gone ends the chat. */
    void followFriends() throws Exception {
        int count = MenuManager.count;
        loadFriends();
        if (MenuManager.count != count)
            friendMenu.open(new XmlNode(MenuManager.buildMarkup()));
        if (chatting && MenuManager.findEntry(MenuManager.getSelectedUid()) != MenuManager.selected) {
            chatting = false;
            setSoftKey(friendMenu.node.getAttribute("softkey"));
        }
    }

    void updateFriends(int keys) throws Exception {
        if ((keys & 0x40) != 0) {
            showScreen(SCREEN_MAIN);
            return;
        }
        friendMenu.handleKey(keys, keys);
    }

    /** A friend's row: their chat (FriendPanel), FIRE writes, back returns to the list. */
    void openChat(LayoutItem item) throws Exception {
        MenuManager.selectEntry(item);
        MenuManager.activateSelected();
        chatting = true;
        setSoftKey(getString(TEXT_CHAT_KEYS));
    }

    /** The chat takes the keys; a message written is sent to the friend. */
    void updateChat() throws Exception {
        int result = MenuManager.handleSelectedKey(virtualKeys, rawKeys, heldKeys, rawKeys);
        if (result == 2)
            session.sendBuddyMessage(MenuManager.getSelectedUid(), MenuManager.getLastSent(), false);
        if (result == 4) {
            chatting = false;
            setSoftKey(friendMenu.node.getAttribute("softkey"));
        } else if (result != 0) {
            setSoftKey(getString(FriendPanel.inputActive ? TEXT_SEND_KEYS : TEXT_CHAT_KEYS));
        }
    }

    void paintFriends(Graphics g) throws Exception {
        drawBackground(g);
        if (chatting) {
            MenuManager.drawSelected(g, 0, 0);
            TextEntry.paintGrid(g, screenWidth, screenHeight);
        } else {
            friendMenu.paintItems(g, 0, 0);
            MenuManager.drawUnreadIcon(g, screenWidth - 2, 10);
        }
    }

    /** The popup's remove command on the chosen friend; the other side gets event 310. */
    void removeFriend() throws Exception {
        popup.hide();
        LayoutItem row = friendMenu.getSelected();
        if (row != null)
            session.removeBuddy(row.tag.getAttribute("uid"));
    }

    /** LoginScreen's add-friend form: the name and a message. */
    void openAddFriend() throws Exception {
        openLogin();
        LoginScreen.showResult(null);
        currentScreen = SCREEN_ADD_FRIEND;
    }

    /** Send asks the server (SnapClient.requestBuddy); a refused name shows its dialog. */
    void updateAddFriend() throws Exception {
        int result = LoginScreen.handleResultKeys(rawKeys, heldKeys, rawKeys);
        if (result == 3 || result == 4 && session.requestBuddy(LoginScreen.messageText, LoginScreen.secondText)
                && SnapClient.pendingDialogs.size() == 0)
            showScreen(SCREEN_MAIN);
    }

    // ------------------------------------------------------------------ game state

    String getLabel(int slotState) {
        return getString(0x1000100 + slotState);
    }

    /** Hours left for the slot's move; -1 without a clock (no server time yet, or none left). */
    int getRemainingHours(int slot) {
        long left = timeLeft(slot);
        return left < 0 ? -1 : (int) (left / 3600000L);
    }

    /** The minutes past those hours, in whole tens (the clock shows them as two digits). */
    int getRemainingTenMinutes(int slot) {
        long left = timeLeft(slot);
        return left < 0 ? -1 : (int) (left % 3600000L / 600000L) * 10;
    }

    /** BattleAssetManager.getTimeLeft, only once a server time is known (painting asks no server). */
    long timeLeft(int slot) {
        if (session == null || session.timeState == null || session.timeState[0] < 0)
            return -1;
        return session.getGameStore().getTimeLeft(slot);
    }

    /**
     * The state kept in the record store: the settings, the daily problem's ids, the remembered
     * log-in, the game on this phone, then each online slot's owner (SnapClient.assetStates) and that owner's record.
     * readGameState reads the same order.
     */
    void writeGameState(DataOutputStream out) throws Exception {
        out.writeByte(language);
        out.writeBoolean(SoundManager.enabled);
        out.writeByte(pieceSet);
        out.writeInt(todaysProblem);
        out.writeInt(oldestShownProblem);
        out.writeBoolean(LoginScreen.rememberFlag);
        if (LoginScreen.rememberFlag) {
            out.writeUTF(LoginScreen.loginName);
            out.writeUTF(LoginScreen.loginPassword);
        }
        byte[] game = localGame != null ? localGame.game.saveState() : savedGame;
        out.writeInt(game == null ? -1 : game.length);
        if (game != null)
            out.write(game);
        for (int slot = 0; slot < 8; slot++) {
            int owner = SnapClient.assetStates == null ? 0 : SnapClient.assetStates[slot];
            out.writeByte(owner);
            if (owner == 1)
                session.getGameStore().writeAsset(out, slot);
            else if (owner == 2)
                session.getPoolStore().writeAssetRecord(out, slot);
            else if (owner == 3)
                session.getInvitationStore().writeAsset(out, slot);
        }
    }

    void readGameState(DataInputStream in) throws Exception {
        language = in.readByte();
        SoundManager.enabled = in.readBoolean();
        pieceSet = in.readByte();
        todaysProblem = in.readInt();
        oldestShownProblem = in.readInt();
        if (LoginScreen.rememberFlag = in.readBoolean()) {
            LoginScreen.loginName = in.readUTF();
            LoginScreen.loginPassword = in.readUTF();
        }
        int length = in.readInt();
        if (length >= 0) {
            savedGame = new byte[length];
            in.readFully(savedGame);
            resumeFlag = true;
        }
        session.resetState();
        for (int slot = 0; slot < 8; slot++) {
            int owner = in.readByte();
            SnapClient.assetStates[slot] = owner;
            if (owner == 1)
                session.getGameStore().readAsset(in, slot);
            else if (owner == 2)
                session.getPoolStore().readAssetRecord(in, slot);
            else if (owner == 3)
                session.getInvitationStore().readAsset(in, slot);
        }
        firstRun = false;
    }

    /** Keeps the state for the next run. */
    void shutdown() {
        if (session != null)
            session.saveState(true);
        super.shutdown();
    }
}
