package appmain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * A game on this phone played with the device's keys, from the main menu of the MIDlet running
 * in MicroEmulator's headless device: moves of both sides, a capture, castling, a take-back, a
 * check and a mate, the review of the game, and back to the menu.
 */
public class LocalGameTest {
    static AppMain app;

    static ChessGame game() {
        return app.localGame.game;
    }

    /**
     * Moves the cursor to (fx, fy), picks up the piece, steps it to (tx, ty) and drops it. Returns
     * the message shown on the move (dismissed with a key), or null.
     */
    static String move(int fx, int fy, int tx, int ty) throws Exception {
        ChessGame g = game();
        while (g.cursorY > fy) Phone.up();
        while (g.cursorY < fy) Phone.down();
        while (g.cursorX > fx) Phone.left();
        while (g.cursorX < fx) Phone.right();
        Phone.fire();
        assertEquals(g.position.sideToMove, ChessGame.sideOf(g.selectedPiece));
        int[] keys = steps(g, tx, ty);
        for (int i = 0; i < keys.length; i++)
            Phone.press(keys[i]);
        assertEquals(tx, g.cursorX);
        assertEquals(ty, g.cursorY);
        int side = g.position.sideToMove;
        Phone.fire();
        String shown = null;
        if (MessageBubble.readIndex != MessageBubble.writeIndex) {
            shown = MessageBubble.queue[MessageBubble.readIndex];
            Phone.press(Canvas.KEY_NUM0);
        }
        Phone.frames(2);
        assertEquals(-side, g.position.sideToMove);
        return shown;
    }

    /**
     * The arrow keys that step the held piece from its square to (tx, ty): a search over the move
     * kinds the piece's moveTable links, taking each step as tryStep does (white at the bottom).
     */
    static int[] steps(ChessGame g, int tx, int ty) throws Exception {
        int piece = g.selectedPiece;
        byte[][] table = ChessGame.moveTable[(piece & 7) - 1];
        int side = ChessGame.sideOf(piece);
        int[] arrows = {app.getKeyCode(Canvas.UP), app.getKeyCode(Canvas.LEFT),
                app.getKeyCode(Canvas.DOWN), app.getKeyCode(Canvas.RIGHT)};
        int[] from = new int[table.length];
        int[] key = new int[table.length];
        java.util.Arrays.fill(from, -1);
        int[] queue = new int[table.length];
        int head = 0, tail = 1;
        from[0] = 0;
        while (head < tail) {
            int kind = queue[head++];
            for (int m = 0; m < 4; m++) {
                int next = table[kind][side == -1 ? (m + 2) % 4 : m];
                if (next < 0)
                    continue;
                int x = g.fromX + ChessGame.pieceDx(piece, next);
                int y = g.fromY + ChessGame.pieceDy(piece, next);
                if ((piece & 7) == 1 && next != 1 && !ChessGame.isBitSet(g.targets, x, y)) {
                    next = 1;
                    x = g.fromX;
                    y = g.fromY - side;
                }
                boolean castle = x > 10 || y > 10;
                if (castle) {
                    int flag = (y > 10) == (side == 1) ? 1 : 2;
                    if ((g.castleFlags & flag) == 0)
                        continue;
                    x = (y > 10) == (side == 1) ? 2 : 6;
                    y = side == 1 ? 7 : 0;
                } else if (!ChessBoard.isValidSquare(x, y)) {
                    continue;
                }
                if (from[next] >= 0)
                    continue;
                from[next] = kind;
                key[next] = arrows[m];
                queue[tail++] = next;
                if (x == tx && y == ty && (castle || ChessGame.isBitSet(g.targets, x, y))) {
                    int n = 0;
                    for (int k = next; k != 0; k = from[k])
                        n++;
                    int[] keys = new int[n];
                    for (int k = next; k != 0; k = from[k])
                        keys[--n] = key[k];
                    return keys;
                }
            }
        }
        throw new AssertionError("no way to " + tx + "," + ty);
    }

    @Test
    public void playGame() throws Exception {
        app = Phone.startInEnglish();
        BaseCanvas.frameDelay = 10;
        Phone.chooseRow(AppMain.ROW_LOCAL_GAME);
        assertEquals(AppMain.SCREEN_LOCAL_GAME, app.currentScreen);
        ChessGame g = game();
        assertEquals(6, g.position.getPiece(4, 7));
        assertEquals(14, g.position.getPiece(4, 0));
        assertEquals(1, g.position.sideToMove);

        assertNull(move(4, 6, 4, 4));   // e4
        assertNull(move(4, 1, 4, 3));   // e5
        assertNull(move(6, 7, 5, 5));   // Nf3
        assertNull(move(3, 1, 3, 2));   // d6
        assertNull(move(5, 7, 2, 4));   // Bc4
        assertNull(move(2, 0, 6, 4));   // Bg4
        assertNull(move(4, 7, 6, 7));   // O-O
        assertEquals(6, g.position.getPiece(6, 7));
        assertEquals(2, g.position.getPiece(5, 7));
        assertNull(move(6, 1, 6, 2));   // g6
        assertNull(move(1, 7, 2, 5));   // Nc3
        assertNull(move(0, 1, 0, 2));   // a6, taken back with key 5
        Phone.press(Canvas.KEY_NUM5);
        assertEquals(9, g.position.getPiece(0, 1));
        assertEquals(0, g.position.getPiece(0, 2));
        assertEquals(-1, g.position.sideToMove);
        assertNull(move(7, 1, 7, 2));   // h6
        assertNull(move(5, 5, 4, 3));   // Nxe5
        assertNull(move(6, 4, 3, 7));   // Bxd1
        assertEquals(12, g.position.getPiece(3, 7));
        assertEquals(AppMain.getString(1024), move(2, 4, 5, 1));   // Bxf7+
        assertNull(move(4, 0, 4, 1));   // Ke7
        assertEquals(AppMain.getString(521), move(2, 5, 3, 3));   // Nd5#
        assertTrue(app.reviewing);
        assertEquals(15, g.moveCount);

        // Review: one move back and forward again.
        Phone.left();
        assertEquals(14, g.moveCount);
        assertEquals(3, g.position.getPiece(2, 5));
        Phone.right();
        assertEquals(15, g.moveCount);
        assertEquals(3, g.position.getPiece(3, 3));

        // The board is drawn in the middle of the screen.
        Image screen = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        app.paintFrame(screen.getGraphics());
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 1, 1);
        assertNotEquals(0x666666, pixel[0] & 0xffffff);

        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(AppMain.SCREEN_MAIN, app.currentScreen);

        // Eight messages while the first shows: it and the six waiting behind it stay.
        for (int i = 0; i < 8; i++)
            MessageBubble.enqueue("m" + i, 0);
        for (int i = 0; i < 7; i++) {
            assertEquals("m" + i, MessageBubble.queue[MessageBubble.readIndex]);
            MessageBubble.advance(1);
        }
        assertEquals(MessageBubble.writeIndex, MessageBubble.readIndex);
    }
}
