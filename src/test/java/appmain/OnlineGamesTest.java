package appmain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nokia.sm.net.ServerComm;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import snapstub.Assets;
import snapstub.Handler;
import snapstub.SnapServer;

/**
 * The online games against the stand-in server, for pairs of new players whose phones take turns
 * on the one MIDlet: SnapClient keeps the stores in statics, so a switch opens the game list
 * afresh, which reads everything from the server again. The canvas's loop is stopped; each key
 * press runs one frame on the test thread.
 */
public class OnlineGamesTest {
    static final int WHITE_PAWN = 1;
    static final int BLACK_PAWN = 9;

    static SnapServer server;
    static AppMain app;

    @BeforeClass
    public static void start() throws Exception {
        server = Phone.startServer();
        app = Phone.startInEnglish();
        app.running = false;
        Thread.sleep(200);
        BaseCanvas.frameDelay = 10;
        SoundManager.enabled = false;
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** A new account, logged in on a phone of its own. */
    static SnapClient player(String name) throws Exception {
        assertNull(new ServerComm().createUser(name, "secret", null, "1/15/1990", null,
                name + "@b.cd", null, null, "1").getItem("errorCode"));
        SnapClient phone = new SnapClient(GameCanvas.midlet, app);
        assertEquals(0, phone.login(name, "secret"));
        return phone;
    }

    /** This player's phone opens the game list (any message left is dismissed first). */
    static void use(SnapClient phone) throws Exception {
        while (MessageBubble.readIndex != MessageBubble.writeIndex)
            MessageBubble.advance(1);
        SnapClient.userAssetId = "";
        SnapClient.opponentAssetId = "";
        SnapClient.userMeta = "";
        SnapClient.opponentMeta = "";
        SnapClient.userAssetFlag = false;
        SnapClient.opponentAssetFlag = false;
        SnapClient.playerStats = null;
        app.session = phone;
        app.currentUser = phone.getUserName();
        app.openGameList();
        assertEquals(0, app.status);
    }

    static void press(int keyCode) {
        app.keyPressed(keyCode);
        app.keyReleased(keyCode);
        app.tick();
    }

    static void press(String digits) {
        for (int i = 0; i < digits.length(); i++)
            press(digits.charAt(i));
    }

    static int key(int gameAction) {
        return app.getKeyCode(gameAction);
    }

    /** The message shown, dismissed; null when none. */
    static String message() {
        if (MessageBubble.readIndex == MessageBubble.writeIndex)
            return null;
        String shown = MessageBubble.queue[MessageBubble.readIndex];
        MessageBubble.advance(1);
        return shown;
    }

    /** Moves the list's selection to the row and takes it. */
    static void chooseRow(int id) throws Exception {
        for (int i = 0; i < 20 && (app.gameListMenu.getSelected() == null
                || app.gameListMenu.getSelected().elementId != id); i++)
            press(key(Canvas.DOWN));
        assertEquals(id, app.gameListMenu.getSelected().elementId);
        press(Phone.SELECT);
    }

    /** Moves the list's selection to the row and takes the popup's command on it. */
    static void chooseCommand(int row, int command) throws Exception {
        for (int i = 0; i < 20 && app.gameListMenu.getSelected().elementId != row; i++)
            press(key(Canvas.DOWN));
        press(Phone.SOFT_LEFT);
        ScrollableMenu menu = app.popup.menu;
        for (int i = 0; i < 20 && (menu.getSelected() == null
                || menu.getSelected().elementId != command); i++)
            press(key(Canvas.DOWN));
        assertEquals(command, menu.getSelected().elementId);
        press(Phone.SOFT_LEFT);
    }

    /** The other arrow of the pair (the board of black is seen from black's side). */
    static int turned(int keyCode, ChessGame game) {
        if (game.whiteAtBottom)
            return keyCode;
        int[] pairs = {Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT};
        for (int i = 0; i < 4; i++)
            if (keyCode == key(pairs[i]))
                return key(pairs[i ^ 1]);
        return keyCode;
    }

    /**
     * On the board of the open game, moves the cursor to (fx, fy), picks up the piece, steps it
     * to (tx, ty) and drops it; the move is then sent. Returns the message shown on the move.
     */
    static String move(int fx, int fy, int tx, int ty) throws Exception {
        ChessGame game = app.onlineGames.game;
        assertFalse(app.reviewing);
        for (int i = 0; i < 8 && game.cursorY != fy; i++)
            press(turned(key(game.cursorY > fy ? Canvas.UP : Canvas.DOWN), game));
        for (int i = 0; i < 8 && game.cursorX != fx; i++)
            press(turned(key(game.cursorX > fx ? Canvas.LEFT : Canvas.RIGHT), game));
        press(Phone.SELECT);
        assertTrue("no piece taken at " + fx + "," + fy, game.selectedPiece != 0);
        LocalGameTest.app = app;
        int[] keys = LocalGameTest.steps(game, tx, ty);
        for (int i = 0; i < keys.length; i++)
            press(turned(keys[i], game));
        press(Phone.SELECT);
        String shown = message();
        for (int i = 0; i < 10 && !app.reviewing; i++)
            app.tick();
        assertTrue(app.reviewing);
        return shown;
    }

    /** A game between the two in their slots from the start position, made on the first's phone. */
    static void newGame(SnapClient first, int slot, SnapClient other, int otherSlot) throws Exception {
        use(first);
        assertTrue(first.getGameStore().createAsset(slot, other.getUserName(), otherSlot,
                Constants.sequenceLengths));
    }

    /** This player's phone looks for an opponent from its first slot and waits in the pool. */
    static void waitInThePool(SnapClient phone) throws Exception {
        use(phone);
        chooseCommand(AppMain.ROW_SLOT, AppMain.CMD_FIND);
        assertEquals(AppMain.getString(AppMain.TEXT_WAITING), message());
        assertEquals(8, app.onlineGames.slotState[0]);
    }

    /** Who plays white in the slot of this player's game. */
    static boolean playsWhite(SnapClient phone, int slot) throws Exception {
        use(phone);
        return phone.getGameStore().isLocal(slot);
    }

    @Test
    public void theListShowsTheSlotsAsTheServerHasThem() throws Exception {
        SnapClient a = player("lista"), b = player("listb");
        newGame(a, 2, b, 5);
        boolean aWhite = playsWhite(a, 2);
        assertEquals(aWhite ? 1 : 2, app.onlineGames.slotState[2]);
        assertEquals("listb", app.onlineGames.slotNames[2]);
        assertEquals(29, app.getRemainingHours(2));   // of 30 hours for the move
        assertEquals(50, app.getRemainingTenMinutes(2));
        chooseRow(AppMain.ROW_SLOT);   // a free slot: into the pool
        assertEquals(AppMain.getString(AppMain.TEXT_WAITING), message());
        assertEquals(8, app.onlineGames.slotState[0]);
        Image screen = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        app.paintFrame(screen.getGraphics());
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, GameCanvas.screenWidth / 2, 26 * 2 + 12, 1, 1);
        assertTrue((pixel[0] & 0xffffff) != 0x666666);

        use(b);
        assertEquals(aWhite ? 2 : 1, app.onlineGames.slotState[5]);
        assertEquals("lista", app.onlineGames.slotNames[5]);
        assertEquals(0, app.onlineGames.slotState[0]);

        // Leaving the pool frees the slot.
        use(a);
        chooseCommand(AppMain.ROW_SLOT, AppMain.CMD_REMOVE);
        assertEquals(0, app.onlineGames.slotState[0]);

        // A board the server no longer finds (replaced meanwhile) is not fetched: b's phone
        // still keeps the game over a restart.
        Handler fetch = server.handler(0xFB);
        server.register(0xFB, (request, reply) -> reply.error(Assets.NO_MATCH, Assets.NO_MATCH_TEXT));
        try {
            use(b);
        } finally {
            server.register(0xFB, fetch);
        }
        b.saveState(true);
        AppMain.firstRun = true;
        b.loadState();
        assertFalse(AppMain.firstRun);
        assertEquals(1, SnapClient.assetStates[5]);
    }

    @Test
    public void findingAnOpponentPairsTwoPlayersOfNearRating() throws Exception {
        SnapClient a = player("poola"), b = player("poolb");
        waitInThePool(a);

        use(b);
        chooseCommand(AppMain.ROW_SLOT + 3, AppMain.CMD_FIND);
        assertEquals(AppMain.getString(AppMain.TEXT_PAIRED), message());
        assertEquals("poola", app.onlineGames.slotNames[3]);
        int bState = app.onlineGames.slotState[3];

        use(a);
        assertEquals("poolb", app.onlineGames.slotNames[0]);
        assertEquals(3 - bState, app.onlineGames.slotState[0]);
        assertTrue(Assets.of(server).find("matchingAny", null, new String[] {"eq"},
                new String[] {"U"}, new String[] {"poola"}).isEmpty());
    }

    @Test
    public void aClaimTheCheckNoLongerFindsLeavesThePlayerWaiting() throws Exception {
        SnapClient a = player("gona"), b = player("gonb");
        waitInThePool(a);
        // The check of b's claim on a's record finds nothing, as when a's record went meanwhile.
        final Handler listing = server.handler(0xFA);
        server.register(0xFA, (request, reply) -> {
            if (request.has(6) && request.param(6).startsWith("gona,"))
                reply.error(Assets.NO_MATCH, Assets.NO_MATCH_TEXT);
            else
                listing.handle(request, reply);
        });
        try {
            use(b);
            chooseCommand(AppMain.ROW_SLOT, AppMain.CMD_FIND);
        } finally {
            server.register(0xFA, listing);
        }
        assertEquals(AppMain.getString(AppMain.TEXT_WAITING), message());
        assertEquals(8, app.onlineGames.slotState[0]);
        assertTrue(b.isLoggedIn());
        chooseCommand(AppMain.ROW_SLOT, AppMain.CMD_REMOVE);
        assertEquals(0, app.onlineGames.slotState[0]);
    }

    @Test
    public void anInvitationIsAcceptedIntoAFreeSlot() throws Exception {
        SnapClient g = player("gama"), d = player("dawt");
        use(d);
        assertTrue(SnapClient.playerStats.uploadRank(0, "-", -1));   // d has played before

        use(g);
        chooseCommand(AppMain.ROW_SLOT + 1, AppMain.CMD_INVITE);
        assertEquals(AppMain.SCREEN_INVITE, app.currentScreen);
        press(Phone.SELECT);
        press("3298");   // d a w t
        press(Phone.SELECT);
        press(key(Canvas.DOWN));
        press(Phone.SELECT);
        assertEquals(AppMain.SCREEN_GAMES, app.currentScreen);
        assertEquals(AppMain.getString(AppMain.TEXT_INVITE_RESULT), message());
        assertEquals(9, app.onlineGames.slotState[1]);
        assertEquals("dawt", app.onlineGames.slotNames[1]);

        use(d);
        assertEquals(1, app.invitationCount);
        chooseRow(AppMain.ROW_INVITATION);
        assertEquals(0, app.invitationCount);
        assertEquals("gama", app.onlineGames.slotNames[0]);
        int dState = app.onlineGames.slotState[0];
        assertTrue(dState == 1 || dState == 2);

        use(g);
        assertEquals("dawt", app.onlineGames.slotNames[1]);
        assertEquals(3 - dState, app.onlineGames.slotState[1]);
    }

    @Test
    public void aMoveIsSentAndTheOpponentSeesItAfterASync() throws Exception {
        SnapClient a = player("movea"), b = player("moveb");
        newGame(a, 0, b, 1);
        SnapClient white = playsWhite(a, 0) ? a : b, black = white == a ? b : a;
        int whiteSlot = white == a ? 0 : 1, blackSlot = 1 - whiteSlot;

        use(white);
        chooseRow(AppMain.ROW_SLOT + whiteSlot);
        assertEquals(AppMain.SCREEN_ONLINE_GAME, app.currentScreen);
        assertFalse(app.reviewing);
        assertNull(move(4, 6, 4, 4));   // e4
        assertEquals(2, app.onlineGames.slotState[whiteSlot]);

        use(black);
        assertEquals(1, app.onlineGames.slotState[blackSlot]);
        chooseRow(AppMain.ROW_SLOT + blackSlot);
        assertEquals(WHITE_PAWN, app.onlineGames.game.position.getPiece(4, 4));
        assertNull(move(4, 1, 4, 3));   // e5

        use(white);
        assertEquals(1, app.onlineGames.slotState[whiteSlot]);
        chooseRow(AppMain.ROW_SLOT + whiteSlot);
        assertEquals(BLACK_PAWN, app.onlineGames.game.position.getPiece(4, 3));
        assertEquals(2, app.onlineGames.game.moveCount);
    }

    @Test
    public void gamesEndByMateAndByResignationForBothPlayers() throws Exception {
        SnapClient a = player("enda"), b = player("endb");
        newGame(a, 0, b, 0);
        SnapClient white = playsWhite(a, 0) ? a : b, black = white == a ? b : a;
        int[][] moves = {{5, 6, 5, 5}, {4, 1, 4, 3}, {6, 6, 6, 4}};   // f3 e5 g4
        SnapClient mover = white;
        for (int i = 0; i < moves.length; i++, mover = mover == white ? black : white) {
            use(mover);
            chooseRow(AppMain.ROW_SLOT);
            move(moves[i][0], moves[i][1], moves[i][2], moves[i][3]);
        }
        use(black);
        chooseRow(AppMain.ROW_SLOT);
        assertEquals(AppMain.getString(777), move(3, 0, 7, 4));   // Qh4#
        assertEquals(3, app.onlineGames.slotState[0]);
        assertTrue(SnapClient.playerStats.score > 1000);

        use(white);
        assertEquals(4, app.onlineGames.slotState[0]);
        assertTrue(SnapClient.playerStats.score < 1000);
        chooseRow(AppMain.ROW_SLOT);
        assertEquals(AppMain.getString(777), message());
        press(Phone.SOFT_RIGHT);
        chooseCommand(AppMain.ROW_SLOT, AppMain.CMD_REMOVE);
        assertEquals(0, app.onlineGames.slotState[0]);

        // The second game: white resigns on its turn.
        newGame(white, 1, black, 1);
        SnapClient resigner = playsWhite(white, 1) ? white : black;
        use(resigner);
        chooseCommand(AppMain.ROW_SLOT + 1, AppMain.CMD_RESIGN);
        String resigned = AppMain.getString(778);
        assertEquals(resigned, message());
        assertEquals(4, app.onlineGames.slotState[1]);
        use(resigner == white ? black : white);
        assertEquals(3, app.onlineGames.slotState[1]);
        chooseRow(AppMain.ROW_SLOT + 1);
        assertEquals(resigned, message());
    }

    @Test
    public void invitationsAndMovesAreRefusedWhereTheRulesSaySo() throws Exception {
        SnapClient a = player("refa"), b = player("refb"), c = player("refc");
        use(b);
        assertTrue(SnapClient.playerStats.uploadRank(0, "-", -1));
        use(c);
        assertTrue(SnapClient.playerStats.uploadRank(0, "-", -1));
        use(a);
        assertEquals(1, a.getInvitationStore().createAsset("nobody", 0));
        assertEquals(0, a.getInvitationStore().createAsset("refb", 0));
        assertEquals(4, a.getInvitationStore().createAsset("refb", 1));   // already invited

        // Declined: the slot of the invitation is free again.
        use(b);
        assertTrue(b.getInvitationStore().removeAsset("refa", false, -1));
        use(a);
        assertEquals(0, app.onlineGames.slotState[0]);
        // Withdrawn: the invited player no longer sees it.
        assertEquals(0, a.getInvitationStore().createAsset("refc", 0));
        use(a);
        assertTrue(a.getInvitationStore().deleteAsset(0));
        use(c);
        assertEquals(0, app.invitationCount);

        // A game in progress: no invitation, and no move while it is not the player's turn.
        newGame(a, 0, b, 0);
        SnapClient waiting = playsWhite(a, 0) ? b : a;
        String opponent = waiting == a ? "refb" : "refa";
        use(waiting);
        assertEquals(2, waiting.getInvitationStore().createAsset(opponent, 1));
        assertFalse(waiting.getGameStore().updateAsset(0, Constants.sequenceLengths, 1, 1, 0, 0));
        assertEquals(2, app.onlineGames.slotState[0]);

        // No free slot.
        for (int slot = 1; slot < 8; slot++)
            assertTrue(waiting.getGameStore().createAsset(slot, "refc", slot, Constants.sequenceLengths));
        use(waiting);
        assertEquals(6, waiting.getInvitationStore().createAsset("refc", 0));
        chooseCommand(AppMain.ROW_SLOT, AppMain.CMD_FIND_ANY);
        assertEquals(AppMain.getString(AppMain.TEXT_NO_SLOT), message());
    }

    @Test
    public void syncEndsAGameOutOfTimeAndDropsADuplicateRecord() throws Exception {
        SnapClient a = player("synca"), b = player("syncb"), c = player("syncc");
        newGame(a, 0, b, 0);
        use(a);
        boolean aWhite = a.getGameStore().isLocal(0);
        // A second record for a's slot 0, made by c: the later one goes.
        newGame(c, 0, a, 0);
        use(a);
        assertEquals("syncb", app.onlineGames.slotNames[0]);
        assertTrue(Assets.of(server).find("battleState", null, new String[] {"eq"},
                new String[] {"UF"}, new String[] {"syncc"}).isEmpty());
        assertTrue(Assets.of(server).find("battleState", null, new String[] {"eq"},
                new String[] {"US"}, new String[] {"syncc"}).isEmpty());

        // White's move is not made within 30 hours: black's phone, seeing it, ends the game.
        server.setClockOffset(31L * 3600 * 1000);
        try {
            SnapClient black = aWhite ? b : a;
            black.timeState = null;
            use(black);
            assertEquals(3, app.onlineGames.slotState[0]);
            assertEquals(779, app.onlineGames.slotCode[0]);
            use(aWhite ? a : b);
            assertEquals(4, app.onlineGames.slotState[0]);
        } finally {
            server.setClockOffset(0);
        }
    }
}
