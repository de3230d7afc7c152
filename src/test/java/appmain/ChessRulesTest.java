package appmain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The move rules of ChessGame on set-up positions: en passant against the own king, castling
 * rights, and what a take-back or a step back in review leaves for the next move. Keys are the
 * board's virtual bits: 8 up, 16 down, 2 left, 4 right, 32 FIRE, 64 back (take-back).
 */
public class ChessRulesTest {
    static final int UP = 8, DOWN = 16, LEFT = 2, RIGHT = 4, FIRE = 32, BACK = 64;

    /** A game on the given ranks (8 first): PRNBQK white, prnbqk black, '.' empty. */
    static ChessGame game(int side, String... ranks) {
        ChessGame g = new ChessGame(null);
        g.setupPosition(518);
        g.position.reset();
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                int type = ".PRNBQK".indexOf(Character.toUpperCase(ranks[y].charAt(x)));
                if (type > 0)
                    g.position.setPiece(x, y, type | (Character.isLowerCase(ranks[y].charAt(x)) ? 8 : 0));
            }
        }
        g.position.sideToMove = (byte) side;
        return g;
    }

    /** Plays a move as a drop does: applyMove on the position, kept for take-back, turn handed over. */
    static void play(ChessGame g, int x, int y, int kind) throws Exception {
        int piece = g.position.getPiece(x, y);
        g.moveStack[g.moveCount] = g.applyMove(g.position, ChessGame.packMove(piece, ChessGame.toIndex(x, y), kind, 0));
        g.moveCount++;
        g.position.sideToMove = (byte) -g.position.sideToMove;
    }

    static void keys(ChessGame g, int... keys) throws Exception {
        for (int i = 0; i < keys.length; i++)
            g.processInput(0, keys[i], keys[i]);
    }

    @Test
    public void enPassant() throws Exception {
        // Pin: taking c6 en passant would leave the a5 king to the h5 rook.
        ChessGame g = game(1,
                "....k...",
                "........",
                "........",
                "KPp....r",
                "........",
                "........",
                "........",
                "........");
        g.position.setEnPassantFile(2);
        assertFalse(ChessGame.isBitSet(g.computeTargets(1, 3, g.position, 1), 2, 2));

        // Out of check: the g5 pawn that just moved checks h4, and only fxg6 e.p. removes it.
        g = game(1,
                "........",
                ".....b..",
                ".....k..",
                "....nPp.",
                ".......K",
                "r.......",
                "........",
                "........");
        g.position.setEnPassantFile(6);
        assertTrue(ChessGame.isBitSet(g.computeTargets(5, 3, g.position, 1), 6, 2));
        assertEquals(0, g.evaluateResult());
    }

    @Test
    public void castling() throws Exception {
        // The h1 rook is black and checks the king: no castling, and the rook stays.
        ChessGame g = game(1,
                "k.......",
                "........",
                "........",
                "........",
                "........",
                "........",
                "........",
                "....K..r");
        assertFalse(g.canCastle(g.position, 1, 7));
        // Out of check by the e8 rook, with the own h1 rook.
        g = game(1,
                "k...r...",
                "........",
                "........",
                "........",
                "........",
                "........",
                "........",
                "....K..R");
        assertFalse(g.canCastle(g.position, 1, 7));
        assertTrue(g.canCastle(game(1, "k.......", "........", "........", "........", "........",
                "........", "........", "....K..R").position, 1, 7));
    }

    @Test
    public void takeBackAndReview() throws Exception {
        // White in check from b4 steps Ke2; black looks at its king (castling open) and plays
        // Ke7. Two take-backs later white is in check on e1 again: no castling.
        ChessGame g = game(1,
                "....k..r",
                "........",
                "........",
                "........",
                ".b......",
                "........",
                "........",
                "....K..R");
        g.startSelection();
        play(g, 4, 7, 4);
        keys(g, RIGHT, UP, UP, UP, UP);
        assertEquals(4, g.cursorX);
        assertEquals(0, g.cursorY);
        play(g, 4, 0, 4);
        keys(g, BACK, BACK);
        assertEquals(0, g.moveCount);
        assertEquals(6, g.position.getPiece(4, 7));
        assertEquals(1, g.position.sideToMove);
        keys(g, FIRE, RIGHT, RIGHT);
        assertEquals(5, g.cursorX);
        assertEquals(7, g.cursorY);

        // c2-c4 is reviewed back to the start and the game restarted there: the d5 pawn may not
        // take c6 en passant, and neither after c2-c4 is taken back in the restarted game.
        String[] ranks = {
                "....k...",
                "........",
                "........",
                "..pP....",
                "........",
                "........",
                "..P.....",
                "....K..."};
        g = game(1, ranks);
        play(g, 2, 6, 2);
        g.beginReview();
        g.undoNavigate(0, 0, LEFT);
        g.restart();
        assertFalse(ChessGame.isBitSet(g.computeTargets(3, 3, g.position, 1), 2, 2));
        play(g, 2, 6, 2);
        keys(g, BACK);
        assertEquals(0, g.moveCount);
        assertFalse(ChessGame.isBitSet(g.computeTargets(3, 3, g.position, 1), 2, 2));
    }
}
