package appmain;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Board state packed into ints, plus one byte holding both the en-passant file and four per-color,
 * per-side flags. Square (x, y) is nibble x of rows[y].
 */
public class ChessBoard implements ColorPalette, ImageRegions
{
	// one int per board row, 4 bits per square
	int[] rows;
	byte enPassantFile;
	byte savedEnPassantFile;
	// 1 for white, -1 for black
	byte sideToMove;

	/**
	 * Ten orders for the five squares left after both bishops and the queen are placed (2 and 3
	 * twice, 6 once), chosen by the last factor of setPosition's number.
	 */
	static final byte[][] startPatterns =
	{
		{3, 3, 2, 6, 2},
		{3, 2, 3, 6, 2},
		{3, 2, 6, 3, 2},
		{3, 2, 6, 2, 3},
		{2, 3, 3, 6, 2},
		{2, 3, 6, 3, 2},
		{2, 3, 6, 2, 3},
		{2, 6, 3, 3, 2},
		{2, 6, 3, 2, 3},
		{2, 6, 2, 3, 3},
	};

	static Image pieceSheet;

	public ChessBoard()
	{
		reset();
	}

	public ChessBoard(ChessBoard copy)
	{
		reset();
		copyFrom(copy);
	}

	void reset()
	{
		rows = new int[8];
		for(int i = 0; i < 8; i++)
			rows[i] = 0;
		enPassantFile = 0;
		sideToMove = 1;
	}

	// piece codes: pawn 1, bishop 4, queen 5; black pieces have bit 0x08 set
	void setPosition(int pos)
	{
		// fix invalid positions
		while(pos < 0)
			pos += 960;
		// Valid numbers are 0..959 = 4 bishop squares * 4 bishop squares * 6 queen squares * 10
		// patterns. Negatives are wrapped up first because % keeps their sign.
		pos %= 960;
		// The reset happens after normalizing, so the board is always rebuilt from empty.
		reset();
		// setup the bishop pieces
		// The first bishop goes on an odd file (1, 3, 5, 7) and the second on an even file (0, 2,
		// 4, 6), so they never collide.
		int pbish0 = pos % 4 * 2 + 1;
		pos /= 4;
		setPiece(pbish0, 7, 4);
		setPiece(pbish0, 0, 12);
		int pbish1 = pos % 4 * 2;
		pos /= 4;
		setPiece(pbish1, 7, 4);
		setPiece(pbish1, 0, 12);
		// setup the queen piece
		int pqueen = pos % 6;
		// Turns the 0..5 queen choice into a file by skipping occupied squares. For pos 0 both
		// bishops sit on files 1 and 0, so the queen moves past them to file 2.
		for(int i = 0; i <= pqueen; i++)
		{
			if(getPiece(i, 0) != 0)
				pqueen++;
		}
		setPiece(pqueen, 7, 5);
		setPiece(pqueen, 0, 13);
		// setup the remaining pieces
		int pn = pos / 6;
		for(int x = 0, k = 0;x < 8; x++)
		{
			if(getPiece(x, 7) == 0)
			{
				setPiece(x, 7, startPatterns[pn][k]);
				// Black's back rank mirrors white's, with bit 0x08 marking the color.
				setPiece(x, 0, startPatterns[pn][k] | 0x08);
				k++;
			}
			// synthesize the pawns
			setPiece(x, 6, 1);
			setPiece(x, 1, 9);
		} // end for(x)
	} // end setPosition();

	void copyFrom(ChessBoard source)
	{
		for(int i = 0; i < 8; i++)
			rows[i] = source.rows[i];
		enPassantFile = source.enPassantFile;
		sideToMove = source.sideToMove;
	}

	boolean sameAs(ChessBoard board)
	{
		for(int i = 0; i < 8; i++)
		{
			if(rows[i] != board.rows[i])
				return false;
		}
		return true;
	}

	byte[] toBytes()
	{
		// Layout is 8 rows of 4 little-endian bytes, then the en-passant/flag byte, then the side
		// to move (0 white, 1 black). savedEnPassantFile is not included.
		byte[] data = new byte[34];
		for(int i = 0; i < 8; i++)
		{
			for(int j = 0; j < 4; j++)
				data[i * 4 + j] = (byte)((rows[i] >> (8 * j)) & 0xff);
		}
		data[32] = enPassantFile;
		if(sideToMove == 1)
			data[33] = 0;
		else
			data[33] = 1;
		return data;
	}

	/**
	 * Reads 34 bytes starting at offset, so data must hold at least offset + 34 bytes. Any nonzero
	 * side byte means black.
	 */
	void fromBytes(byte[] data, int offset) throws Exception
	{
		for(int i = 0; i < 8; i++)
		{
			rows[i] = 0;
			for(int j = 0; j < 4; j++)
			{
				rows[i] |=
					((data[i * 4 + j + offset] & 0xff) << (8 * j));
			}
		}
		enPassantFile = data[32 + offset];
		if(data[33 + offset] == 0)
			sideToMove = 1;
		else
			sideToMove = -1;
	}

	void saveEnPassantFile()
	{
		savedEnPassantFile = enPassantFile;
	}

	void restoreEnPassantFile()
	{
		enPassantFile = savedEnPassantFile;
	}

	void setEnPassantFile(int f)
	{
		if(f < 0)
			f = 0;
		else if(f >= 8)
			f = 0;
		else
			f = f | 0x08;
		// Only the high nibble changes, so the four flag bits in the low nibble survive. For f = 5
		// the nibble is 0x0D, giving 0xD0 | flags.
		enPassantFile = (byte)((enPassantFile & 0x0f) |
			((f << 4) & 0x0f0));
	} // end setEnPassant();

	int getEnPassantFile()
	{
		// Bit 0x80 marks a valid file. Sign extension from >> on the negative byte is removed by
		// the & 0x07.
		if((enPassantFile & 0x80) == 0)
			return -1;
		return ((enPassantFile >> 4) & 0x07);
	} // end getEnPassant();

	void clearFlag(int color, int side)
	{
		// Flag bit = 2 for black + 1 for side < 4, giving four distinct bits 0..3. Any color other
		// than -1 counts as white.
		int bitoff = 0;
		if(color == -1)
			bitoff += 2;
		if(side < 4)
			bitoff += 1;
		enPassantFile = (byte)(enPassantFile & ~(1 << bitoff));
	}

	void setFlag(int color, int side)
	{
		int bitoff = 0;
		if(color == -1)
			bitoff += 2;
		if(side < 4)
			bitoff += 1;
		enPassantFile = (byte)(enPassantFile | (1 << bitoff));
	}

	boolean isFlagClear(int color, int side)
	{
		int bitoff = 0;
		if(color == -1)
			bitoff += 2;
		if(side < 4)
			bitoff += 1;
		if((enPassantFile & (1 << bitoff)) != 0)
			return false;
		else
			return true;
	}

	// ChessBoard Low Level Functions ********************

	void setPiece(int x, int y, int piece)
	{
		if(!isValidSquare(x, y))
			return;
		clearPiece(x, y);
		// The old nibble is cleared first so bits of the previous piece cannot merge with the new
		// one. Squares off the board are ignored.
		rows[y] |= (piece & 0x0f) << 4 * x;
	}

	byte getPiece(int x, int y)
	{
		if(!isValidSquare(x, y))
			return 0;
		// The mask also drops sign-extended bits when x = 7 reaches the top nibble.
		return (byte)(rows[y] >> (4 * x) & 0x0f);
	}

	void clearPiece(int x, int y)
	{
		if(!isValidSquare(x, y))
			return;
		rows[y] &= ~(15 << 4 * x);
	}

	// returns 0 for an empty square, 1 for white and -1 for black
	int getPieceColor(int x, int y)
	{
		if(!isValidSquare(x, y))
			return 0;
		byte piece = getPiece(x, y);
		if(piece == 0)
			return 0;
		if((piece & 0x08) == 0)
			return 1;
		return -1;
	}

	static boolean isValidSquare(int x, int y)
	{
		if(x < 0) return false;
		if(x > 7) return false;
		if(y < 0) return false;
		if(y > 7) return false;
		return true;
	} // end isValidSquare();

	// ChessBoard Draw Methods ****************************

	// draw the chess board tiles and highlight
	static void drawBoard(Graphics g, int x0, int y0, int res)
		throws Exception
	{
		for(int x = 0; x < 8; x++)
		{
			for(int y = 0; y < 8; y++)
			{
				// x + y parity picks the dark or light tile. The board itself is always drawn
				// unflipped.
				drawTile(g, x0 + toScreenCoord(x, res, true),
					y0 + toScreenCoord(y, res, true), x + y, res, 0);
			} // end for
		} // end for
	} // end drawBoard();

	// draw a 64bit bitfield
	void drawMask(Graphics g, int x0, int y0, byte[] bits,
		int res, boolean dir) throws Exception
	{
		for(int x = 0; x < 8; x++)
		{
			for(int y = 0; y < 8; y++)
			{
				// bits must have 8 entries, one byte per board row, with bit x for column x.
				if((bits[y] & (1 << x)) != 0)
				{
					drawTile(g, x0 + toScreenCoord(x, res, dir),
						y0 + toScreenCoord(y, res, dir), x + y, res, 1);
				}
			} // end for
		} // end for
	} // end drawMask();

	// draw the highlighted mask
	void drawHighlight(Graphics g, int x0, int y0, byte[] mask,
		int res, boolean dir) throws Exception
	{
		for(int x = 0; x < 8; x++)
		{
			for(int y = 0; y < 8; y++)
			{
				if((mask[y] & (1 << x)) != 0)
				{
					drawTile(g, x0 + toScreenCoord(x, res, dir),
						y0 + toScreenCoord(y, res, dir), x + y, res, 2);
				} // end if
			} // end for(y)
		} // end for(x)
	} // end drawHighlight();

	// draw a single tile of the chess board
	static void drawTile(Graphics g, int x0, int y0, int darkLight,
		int res, int type) throws Exception
	{
		// The second tile shade sits one tile height below the first in the sheet.
		int dl = darkLight % 2;
		int imgX0 = arrowRegions[res][type][0];
		int imgY0 = arrowRegions[res][type][1] +
			(dl * dialogOffsets[res][0]);
		if(GameCanvas.clipTo(g, x0, y0, dialogOffsets[res][0],
				dialogOffsets[res][0]))
		{
			// The whole sheet is shifted so its region at (imgX0, imgY0) lands at (x0, y0).
			g.drawImage(pieceSheet, (x0 - imgX0), (y0 - imgY0),
				Graphics.LEFT | Graphics.TOP);
		}
	} // end drawTile(Grpahics, int, int, int, int, int);

	// draw all pieces on the board
	void drawPieces(Graphics g, int x0, int y0,
		int res, boolean dir)
	{
		for (int x = 0; x < 8; x++)
		{
			if (dir)
			{
				for (int y = 0; y < 8; y++)
				{
					drawPiece(g, x0 + toScreenCoord(x, res, dir),
						y0 + toScreenCoord(y, res, dir),
						getPiece(x, y), res);
				} // end for(y)
			} // end if
			else
			{
				// When flipped, rows are visited from 7 down so that, as in the other branch,
				// drawing always goes top to bottom on screen. Lower pieces then overlap the
				// raised tops of the ones above.
				for (int y = 7; y >= 0; y--)
				{
					drawPiece(g, x0 + toScreenCoord(x, res, dir),
						y0 + toScreenCoord(y, res, dir),
						getPiece(x, y), res);
				} // end for(y)
			} // end else
		} // end for
	} // end drawPieces();

	// draw a chess piece to the graphics context, given its position
	static void drawPiece(Graphics g, int x0, int y0, int piece, int res)
	{
		// skip empty squares
		if (piece == 0)
			return;
		// calculate image region of chess piece
		int imgX = buttonRegions[res][0] +
			(((piece & 0x07) - 1) * dialogOffsets[res][0]);
		// Black pieces (bit 0x08 set) take the first sheet row and white pieces the second. The
		// column is the piece code minus one.
		int imgY = buttonRegions[res][1] +
			((1 - ((piece >> 3) & 0x01)) * dialogOffsets[res][1]);
		// Piece images are taller than a tile, so they are raised by the difference to align their
		// bottoms with the tile.
		int offs = dialogOffsets[res][1] - dialogOffsets[res][0];
		if (GameCanvas.clipTo(g, x0, y0 - offs, dialogOffsets[res][0],
			dialogOffsets[res][1]))
		{
			g.drawImage(pieceSheet, (x0 - imgX), (y0 - offs - imgY),
				Graphics.LEFT | Graphics.TOP);
		}
	} // end drawPiece();

	// convert game board coordinate to screen coordinate
	static int toScreenCoord(int coord, int res, boolean misc)
	{
		if(!misc)
			coord = 7 - coord;
		return coord * dialogOffsets[res][0];
	}
}
