/*
 * Runs one chess game. It holds a start board, a live position and a list of packed moves. Key
 * presses become cursor moves, piece pick-up, move-kind choice and promotion choice, and moves are
 * played, undone and replayed with castling, en passant and promotion. Input goes through
 * processInput or handleAction, which map the key, apply any mode queued by setMode and dispatch
 * on mode; a finished move passes through commitMove into modes 9 and 10 before the turn passes.
 * takeBackMove can undo a move only when given the value applyMove returned, which moveStack
 * keeps, and neither method changes sideToMove, so their callers flip it. Legal targets come from
 * markMoves, canCastle and a king-safety filter in computeTargets, and evaluateResult turns the
 * position and move list into an end code.
 */
package appmain;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChessGame implements ColorPalette, ImageRegions
{

	/**
	 * Packed moves played from the start board, in order. Entries past moveCount are kept, so
	 * undoNavigate can replay them up to undoFloor.
	 */
	int[] moveStack;
	int moveCount;
	/**
	 * Start-position id. Below 960, board.setPosition rebuilds the board from the id alone; from
	 * 960 up, saveBoard stores the whole board.
	 */
	int positionId;
	/**
	 * The moveCount at the time beginReview ran; undoNavigate never steps forward past it.
	 */
	int undoFloor;
	/**
	 * Start position as loaded. position below is the live copy that moves are played on, and
	 * clearPosition copies this back into it.
	 */
	ChessBoard board;
	/**
	 * Overlay holding only the held piece or a castling preview, drawn in mode 1.
	 */
	ChessBoard highlight;
	ChessBoard position;
	boolean whiteAtBottom;
	/**
	 * 0 is cursor mode, 1 means a piece is held and a move is being chosen, 2 is the promotion
	 * menu, and 9 and 10 follow a played move. setMode only queues nextMode; applyMode moves it
	 * in.
	 */
	int mode;
	int nextMode;
	int prevMode;
	int cursorX;
	int cursorY;
	/**
	 * Move kind chosen so far for the held piece: entry pieceDir - 1 of its pieceOffsets row. 0
	 * means it has not moved.
	 */
	int pieceDir;
	int selectedPiece;
	/**
	 * Index 0 to 3 into promoteTypes, also the column framed by drawPromotionMenu.
	 */
	int promoteChoice;
	int fromX;
	int fromY;
	/**
	 * Eight-byte square bitmap of the squares the piece under the cursor can reach.
	 */
	byte[] targets;
	/**
	 * Whether the piece under the cursor belongs to the side to move; drawBoard uses it to pick
	 * how targets are shaded.
	 */
	boolean canMove;
	/**
	 * Bit 1 allows castling with the file-0 rook and bit 2 with the file-7 rook, for a king under
	 * the cursor. It is recomputed on each cursor move.
	 */
	byte castleFlags;
	/**
	 * Files of the king and the outer rooks, found on row 7 by setupPosition; both back ranks use
	 * them.
	 */
	int kingX;
	int leftRookX;
	int rightRookX;
	/**
	 * The last move before restart dropped the list, or -1. It seeds the en passant file once undo
	 * reaches move zero.
	 */
	int savedMove;
	int earlierMoves;
	private static AppMain app;
	/**
	 * One row per piece type minus one, and entry dir - 1 is move kind dir. The low nibble gives
	 * dx and the high nibble dy; in each nibble bit 3 is the sign and bits 0-2 the distance, as
	 * pieceDx and pieceDy decode it. A nibble of 8 (minus zero) is the castling sentinel.
	 */
	static final byte[][] pieceOffsets =
	{
	{
		-112, -96, -111, -103
	},
	{
		1, 2, 3, 4, 5, 6, 7, 9,
		10, 11, 12, 13, 14, 15, 16, 32,
		48, 64, 80, 96, 112, -112, -96, -80,
		-64, -48, -32, -16
	},
	{
		18, -110, 26, -102, 33, 41, -95, -87
	},
	{
		17, 34, 51, 68, 85, 102, 119, -103,
		-86, -69, -52, -35, -18, -1, -111, -94,
		-77, -60, -43, -26, -9, 25, 42, 59, 76, 93, 110, 127
	},
	{
		1, 2, 3, 4, 5, 6, 7,
		9, 10, 11, 12, 13, 14, 15, 16, 32, 48, 64, 80, 96, 112, -112,
		-96, -80, -64, -48, -32, -16, 17, 34, 51, 68, 85, 102, 119, -103,
		-86, -69, -52, -35, -18, -1, -111, -94, -77, -60, -43, -26, -9, 25,
		42, 59, 76, 93, 110, 127
	},
	{
		1, 9, 16, -112, 17, -103, -111, 25,
		-128, 8
	}
	};
	/**
	 * Indexed by piece type minus one, then the current move kind, then a direction 0-3 from
	 * mapKeyToAction. Each row holds one entry per kind, kind 0 included. The value is the next
	 * move kind, and -2 means there is none in that direction.
	 */
	static final byte[][][] moveTable =
	{
	{
		{
			1, 4, -2, 3
		},
		{
			2, 4, -2, 3
		},
		{
			-2, 4, 1, 3
		},
		{
			2, 1, 1, -2
		},
		{
			2, -2, 1, 1
		}
	},
	{
		{
			22, 8, 15, 1
		},
		{
			22, 0, 15, 2
		},
		{
			22, 1, 15, 3
		},
		{
			22, 2, 15, 4
		},
		{
			22, 3, 15, 5
		},
		{
			22, 4, 15, 6
		},
		{
			22, 5, 15, 7
		},
		{
			22, 6, 15, -2
		},
		{
			22, 9, 15, 0
		},
		{
			22, 10, 15, 8
		},
		{
			22, 11, 15, 9
		},
		{
			22, 12, 15, 10
		},
		{
			22, 13, 15, 11
		},
		{
			22, 14, 15, 12
		},
		{
			22, -2, 15, 13
		},
		{
			0, 8, 16, 1
		},
		{
			15, 8, 17, 1
		},
		{
			16, 8, 18, 1
		},
		{
			17, 8, 19, 1
		},
		{
			18, 8, 20, 1
		},
		{
			19, 8, 21, 1
		},
		{
			20, 8, -2, 1
		},
		{
			23, 8, 0, 1
		},
		{
			24, 8, 22, 1
		},
		{
			25, 8, 23, 1
		},
		{
			26, 8, 24, 1
		},
		{
			27, 8, 25, 1
		},
		{
			28, 8, 26, 1
		},
		{
			-2, 8, 27, 1
		}
	},
	{
		{
			8, 3, 5, 2
		},
		{
			2, 5, 5, -2
		},
		{
			7, 7, 1, -2
		},
		{
			4, -2, 6, 6
		},
		{
			8, -2, 3, 8
		},
		{
			1, 6, -2, 1
		},
		{
			3, 3, -2, 5
		},
		{
			-2, 8, 2, 2
		},
		{
			-2, 4, 4, 7
		}
	},
	{
		{
			8, 22, 1, 15
		},
		{
			0, 0, 2, 2
		},
		{
			1, 1, 3, 3
		},
		{
			2, 2, 4, 4
		},
		{
			3, 3, 5, 5
		},
		{
			4, 4, 6, 6
		},
		{
			5, 5, 7, 7
		},
		{
			6, 6, -2, -2
		},
		{
			9, 9, 0, 0
		},
		{
			10, 10, 8, 8
		},
		{
			11, 11, 9, 9
		},
		{
			12, 12, 10, 10
		},
		{
			13, 13, 11, 11
		},
		{
			14, 14, 12, 12
		},
		{
			-2, -2, 13, 13
		},
		{
			16, 0, 0, 16
		},
		{
			17, 15, 15, 17
		},
		{
			18, 16, 16, 18
		},
		{
			19, 17, 17, 19
		},
		{
			20, 18, 18, 20
		},
		{
			21, 19, 19, 21
		},
		{
			-2, 20, 20, -2
		},
		{
			0, 23, 23, 0
		},
		{
			22, 24, 24, 22
		},
		{
			23, 25, 25, 23
		},
		{
			24, 26, 26, 24
		},
		{
			25, 27, 27, 25
		},
		{
			26, 28, 28, 26
		},
		{
			27, -2, -2, 27
		}
	},
	{
		{
			22, 8, 15, 1
		},
		{
			43, 0, 29, 2
		},
		{
			43, 1, 29, 3
		},
		{
			43, 2, 29, 4
		},
		{
			43, 3, 29, 5
		},
		{
			43, 4, 29, 6
		},
		{
			43, 5, 29, 7
		},
		{
			43, 6, 29, -2
		},
		{
			36, 9, 50, 0
		},
		{
			36, 10, 50, 8
		},
		{
			36, 11, 50, 9
		},
		{
			36, 12, 50, 10
		},
		{
			36, 13, 50, 11
		},
		{
			36, 14, 50, 12
		},
		{
			36, -2, 50, 13
		},
		{
			0, 50, 16, 29
		},
		{
			15, 50, 17, 29
		},
		{
			16, 50, 18, 29
		},
		{
			17, 50, 19, 29
		},
		{
			18, 50, 20, 29
		},
		{
			19, 50, 21, 29
		},
		{
			20, 50, -2, 29
		},
		{
			23, 36, 0, 43
		},
		{
			24, 36, 22, 43
		},
		{
			25, 36, 23, 43
		},
		{
			26, 36, 24, 43
		},
		{
			27, 36, 25, 43
		},
		{
			28, 36, 26, 43
		},
		{
			-2, 36, 27, 43
		},
		{
			1, 15, 30, 30
		},
		{
			29, 29, 31, 31
		},
		{
			30, 30, 32, 32
		},
		{
			31, 31, 33, 33
		},
		{
			32, 32, 34, 34
		},
		{
			33, 33, 35, 35
		},
		{
			34, 34, -2, -2
		},
		{
			37, 37, 8, 22
		},
		{
			38, 38, 36, 36
		},
		{
			39, 39, 37, 37
		},
		{
			40, 40, 38, 38
		},
		{
			41, 41, 39, 39
		},
		{
			42, 42, 40, 40
		},
		{
			-2, -2, 41, 41
		},
		{
			44, 22, 1, 44
		},
		{
			45, 43, 43, 45
		},
		{
			46, 44, 44, 46
		},
		{
			47, 45, 45, 47
		},
		{
			48, 46, 46, 48
		},
		{
			49, 47, 47, 49
		},
		{
			-2, 48, 48, -2
		},
		{
			8, 51, 51, 15
		},
		{
			50, 52, 52, 50
		},
		{
			51, 53, 53, 51
		},
		{
			52, 54, 54, 52
		},
		{
			53, 55, 55, 53
		},
		{
			54, 56, 56, 54
		},
		{
			55, -2, -2, 55
		}
	},
	{
		{
			4, 2, 3, 1
		},
		{
			7, 0, 5, 10
		},
		{
			6, 9, 8, 0
		},
		{
			0, 8, -2, 5
		},
		{
			-2, 6, 0, 7
		},
		{
			1, 3, -2, -2
		},
		{
			-2, -2, 2, 4
		},
		{
			-2, 4, 1, -2
		},
		{
			2, -2, -2, 3
		},
		{
			-2, -2, -2, 2
		},
		{
			-2, 1, -2, -2
		}
	}
	};
	/**
	 * Piece types offered on promotion, in menu order. promoteType ORs the mover's side bit onto
	 * the chosen one.
	 */
	static final byte[] promoteTypes =
	{
		2, 3, 4, 5
	};
	byte[] pieceValues =
	{
	-18, -17, -17, -17, -17, -17, -18, -18, -17, -17, -17, -17, -18, -18,
	-18, -17, -17, -17, -18, -18, -18, -18, -17, -17, -18, -18, -18, -18,
	-18, -17, -18, -18, -18, -18, -18, -17, -18, -18, -18, -18, -17, -17,
	-18, -18, -18, -17, -17, -17, -18, -18, -17, -17, -17, -17, -18, -17,
	-17, -17, -17, -17
	};
	static Image cursorImage;
	static Image overlayImage;
	/**
	 * Pre-rendered empty boards, one per tile size in dialogOffsets, built by loadImages.
	 */
	static Image[] boardImages;

	/**
	 * Stores the owner in a static field, so all instances share the last one given, then resets
	 * to an empty game.
	 */
	ChessGame(AppMain appMainRef)
	{
		app = appMainRef;
		initState();
	}

	void initState()
	{
		// 310 slots leave room past the 300-move limit that evaluateResult reports.
		moveStack = new int[310];
		for (int i = 0; i < 310; i++)
		{
			moveStack[i] = 0;
		}
		moveCount = 0;
		earlierMoves = 0;
		positionId = 518;
		board = new ChessBoard();
		position = new ChessBoard();
		highlight = new ChessBoard();
		whiteAtBottom = true;
		mode = 0;
		nextMode = 0;
		prevMode = 0;
		targets = newBitmap();
		canMove = true;
		cursorX = 3;
		cursorY = 4;
		pieceDir = 0;
		selectedPiece = 0;
		fromX = cursorX;
		fromY = cursorY;
	}

	/**
	 * Must run before any draw method, since they all blit boardImages[tileIndex]. Each image is
	 * eight tiles square, so a 16-pixel tile gives 128 by 128 pixels.
	 */
	static void loadImages()
		throws Exception
	{
		boardImages = new Image[2];
		for (int tile = 0; tile < 2; tile++)
		{
			boardImages[tile] = Image.createImage(ImageRegions.dialogOffsets[tile][0] * 8, ImageRegions.dialogOffsets[tile][0] * 8);
			ChessBoard.drawBoard(boardImages[tile].getGraphics(), 0, 0, tile);
		}
	}

	/**
	 * Starts a fresh game from a position id. initState clears everything first, then the start
	 * board is built and copied into position, then the castling files are found.
	 */
	void setupPosition(int position)
	{
		initState();
		positionId = position;
		board.setPosition(positionId);
		this.position.copyFrom(board);

		kingX = 4;
		leftRookX = 0;
		rightRookX = 7;

		// If no matching piece is found, the defaults 4, 0 and 7 stay. Only the side-1 codes (6
		// for the king, 2 for a rook) are matched on row 7, and the files found also serve row 0.
		for (int x = 0; x < 8; x++)
		{
			if (board.getPiece(x, 7) == 6)
			{
				kingX = x;
				break;
			}
		}
		// The left rook is the first code 2 from file 0 and the right rook the first from file 7.
		// With only one rook, both end up on its file.
		for (int x = 0; x < 8; x++)
		{
			if (board.getPiece(x, 7) == 2)
			{
				leftRookX = x;
				break;
			}
		}
		for (int x = 7; x >= 0; x--)
		{
			if (board.getPiece(x, 7) == 2)
			{
				rightRookX = x;
				break;
			}
		}
	}

	/**
	 * Bytes 0-1 hold the position id, high byte first. For ids below 960 the move list starts at
	 * offset 2; otherwise bytes 2 to 35 hold the board and moves start at 36. Replaying never
	 * flips sideToMove, so an odd count flips it once at the end: 3 moves from side 1 leave side
	 * -1 to move.
	 */
	void loadGame(byte[] data)
		throws Exception
	{
		int positionId = readPosition(data, 0);
		if (positionId < 960)
		{
			readMoves(data, 2);
		}
		else
		{
			readBoard(data, 2);
			readMoves(data, 36);
		}

		if (moveCount % 2 != 0)
		{
			if (position.sideToMove == 1)
			{
				position.sideToMove = -1;
			}
			else
			{
				position.sideToMove = 1;
			}
		}
	}

	/**
	 * Null or short data falls back to id 518. Either way setupPosition has reset the game before
	 * any moves are read. Example: bytes 0x03, 0xC0 give 960.
	 */
	int readPosition(byte[] data, int offset)
		throws Exception
	{
		if (data == null)
		{
			setupPosition(518);
			return 518;
		}
		if (data.length <= offset)
		{
			setupPosition(518);
			return 518;
		}
		int position = (data[offset + 0] << 8 & 0xff00) | data[offset + 1] & 0xff;
		setupPosition(position);
		return position;
	}

	/**
	 * Replaces the start board with the saved one and copies it into position. With null or
	 * too-short data, the board built by setupPosition stays.
	 */
	void readBoard(byte[] data, int offset)
		throws Exception
	{
		if (data == null)
		{
			return;
		}
		if (data.length <= offset)
		{
			return;
		}
		board.fromBytes(data, offset);
		position.copyFrom(board);
	}

	/**
	 * The count is two bytes, low byte first, unlike the moves that follow it: 0x05, 0x00 means 5.
	 * Saved moves keep only bits 0-15, so applyMove rebuilds the piece and capture bits from
	 * position while replaying, and its result is what moveStack stores. A count larger than the
	 * data or than 310 throws ArrayIndexOutOfBoundsException.
	 */
	void readMoves(byte[] data, int offset)
		throws Exception
	{
		if (data == null)
		{
			return;
		}
		if (data.length <= offset + 2)
		{
			return;
		}
		moveCount = (data[offset] & 0xff) + (data[offset + 1] << 8 & 0xff00);
		for (int i = 0; i < moveCount; i++)
		{
			moveStack[i] = applyMove(position, data[i * 2 + offset + 2] << 8 & 0xff00 | data[i * 2 + offset + 3] & 0xff);
		}
	}

	/**
	 * Concatenates saveHeader, saveBoard and saveMoves in the order loadGame reads them. saveBoard
	 * gives null for ids below 960, and it is then left out.
	 */
	byte[] saveState()
	{
		int totalLen = 0;
		byte[] header = saveHeader();
		byte[] boardData = saveBoard();
		byte[] moves = saveMoves();
		if (header != null)
		{
			totalLen += header.length;
		}
		if (boardData != null)
		{
			totalLen += boardData.length;
		}
		if (moves != null)
		{
			totalLen += moves.length;
		}
		byte[] buffer = new byte[totalLen];
		int offset = 0;
		if (header != null)
		{
			for (int i = 0; i < header.length; i++)
			{
				buffer[i + offset] = header[i];
			}
			offset += header.length;
		}
		if (boardData != null)
		{
			for (int i = 0; i < boardData.length; i++)
			{
				buffer[i + offset] = boardData[i];
			}
			offset += boardData.length;
		}
		if (moves != null)
		{
			for (int i = 0; i < moves.length; i++)
			{
				buffer[i + offset] = moves[i];
			}
		}
		return buffer;
	}

	/**
	 * Position id, high byte first: 960 gives 0x03, 0xC0.
	 */
	byte[] saveHeader()
	{
		byte[] header = new byte[2];
		header[0] = (byte) ((positionId & 0xff00) >> 8 & 0xff);
		header[1] = (byte) (positionId & 0xff);
		return header;
	}

	byte[] saveBoard()
	{
		if (positionId < 960)
		{
			return null;
		}
		return board.toBytes();
	}

	/**
	 * The count goes low byte first, then each move's low 16 bits high byte first. The piece,
	 * capture and en passant bits above bit 15 are dropped and rebuilt by applyMove on load; move
	 * 0x1000B4 writes 0x00, 0xB4.
	 */
	byte[] saveMoves()
	{
		byte[] moves = new byte[moveCount * 2 + 2];
		moves[0] = (byte) (moveCount & 0xff);
		moves[1] = (byte) (moveCount >> 8 & 0xff);
		for (int i = 0; i < moveCount; i++)
		{
			moves[i * 2 + 2] = (byte) ((moveStack[i] & 0xff00) >> 8 & 0xff);
			moves[i * 2 + 3] = (byte) (moveStack[i] & 0xff);
		}
		return moves;
	}

	/**
	 * Returns to cursor mode with no earlier moves and recomputes the targets. setMode followed by
	 * applyMode makes mode 0 take effect at once. The cursor lands on the last move's destination,
	 * or on file 3, rank 4.
	 */
	void startSelection()
		throws Exception
	{
		earlierMoves = 0;
		setMode(0);
		applyMode();
		cursorX = 3;
		cursorY = 4;
		if (moveCount > 0)
		{
			setCursorFromMove(moveStack[moveCount - 1]);
		}
		targets = computeTargets(cursorX, cursorY, position, position.sideToMove);
		canMove = position.getPieceColor(cursorX, cursorY) == position.sideToMove;
	}

	/**
	 * Maps the key, activates any queued mode and acts on it. It never flips sideToMove, so unlike
	 * processInput it does not pass the turn.
	 */
	boolean handleAction(int keyBits, int keyCode, int event)
		throws Exception
	{
		int mapped = mapKeyToAction(keyBits, keyCode, event);
		applyMode();
		switch (mode)
		{
			case 0:
				onKeyPress(mapped);
				break;
			case 1:
				handleMoveKey(mapped);
				break;
			case 2:
				handleMenu(keyBits, keyCode, event);
				break;
			// Mode 9 waits 400 ms when sound is on and queues 10; the next call, in mode 10,
			// returns true. So a played move is reported two calls after commitMove.
			case 9:
				if (SoundManager.enabled)
				{
					try
					{
						Thread.sleep(400L);
					}
					catch (Exception ignored)
					{
					}
				}
				setMode(10);
				break;
			case 10:
				return true;
		}
		return false;
	}

	/**
	 * Takes back the last move and returns to mode 1 with a piece held. The from square is cleared
	 * as at pick-up, using fromX and fromY as they stand. sideToMove is left unchanged.
	 */
	void undoMove()
		throws Exception
	{
		if (moveCount <= 0)
		{
			return;
		}
		takeBackMove(position, moveStack[moveCount - 1]);
		// The en passant file comes from the move before the one taken back; index -1 falls back
		// to savedMove.
		setEnPassantFromMoves(position, moveStack, moveCount - 2);
		position.restoreEnPassantFile();
		moveCount--;
		position.clearPiece(fromX, fromY);
		setMode(1);
	}

	/**
	 * Passes the turn without a move and refreshes the targets of the piece under the cursor.
	 */
	void toggleSide()
	{
		position.sideToMove = (byte) -position.sideToMove;
		targets = computeTargets(cursorX, cursorY, position, position.sideToMove);
		canMove = position.getPieceColor(cursorX, cursorY) == position.sideToMove;
	}

	/**
	 * Cursor-mode handler used by handleAction: action 4 picks up the piece under the cursor, and
	 * the other actions move the cursor.
	 */
	void onKeyPress(int mode)
		throws Exception
	{
		switch (mode)
		{
			case 4:
				// Pick-up needs an own piece with at least one legal target.
				if (position.getPieceColor(cursorX, cursorY) != position.sideToMove || !anyBitSet(targets))
				{
					break;
				}
				selectedPiece = position.getPiece(cursorX, cursorY);
				// The held piece leaves position and lives in highlight until it is dropped, so it
				// is drawn only through the blinking overlay.
				position.clearPiece(cursorX, cursorY);
				fromX = cursorX;
				fromY = cursorY;
				highlight.reset();
				highlight.setPiece(fromX, fromY, selectedPiece);
				pieceDir = 0;
				setMode(1);
				break;
			default:
				if (moveCursor(mode))
				{
					// Castling bits are refreshed only when the cursor lands on a king; tryStep
					// reads them.
					castleFlags = 0;
					targets = computeTargets(cursorX, cursorY, position, position.sideToMove);
					canMove = position.getPieceColor(cursorX, cursorY) == position.sideToMove;
					if ((position.getPiece(cursorX, cursorY) & 7) == 6)
					{
						if (canCastle(position, position.sideToMove, 0))
						{
							castleFlags |= 1;
						}
						if (canCastle(position, position.sideToMove, 7))
						{
							castleFlags |= 2;
						}
					}
				}
				break;
		}
	}

	/**
	 * Handles keys while a piece is held: action 4 drops or plays it, 5 cancels, and 0-3 step
	 * through move kinds via tryStep.
	 */
	void handleMoveKey(int mode)
		throws Exception
	{
		switch (mode) 
		{
			case 4:
				// Kind 0 means the piece never moved, so it goes back on its square.
				if (pieceDir == 0)
				{
					highlight.clearPiece(fromX, fromY);
					position.setPiece(fromX, fromY, selectedPiece);
					setMode(0);
					break;
				}
				// Castling kinds 9 and 10 are accepted without consulting targets, because tryStep
				// already gated them on castleFlags. Any other kind needs the cursor square to be
				// a legal target; otherwise the key does nothing.
				if (((selectedPiece & 7) == 6 && (pieceDir == 9 || pieceDir == 10)) || isBitSet(targets, cursorX, cursorY))
				{
					if (pawnPromotionReady(position, selectedPiece, toIndex(fromX, fromY), pieceDir))
					{
						// A pawn reaching the last rank opens the menu on choice 3 instead of
						// moving, and handleMenu plays the move.
						promoteChoice = 3;
						setMode(2);
						break;
					}
					SoundManager.playShotSound(AppMain.sounds[7]);
					// The packed move is replaced by applyMove's result, which adds the piece and
					// capture bits takeBackMove needs.
					moveStack[moveCount] = packMove(selectedPiece, toIndex(fromX, fromY), pieceDir, 0);
					moveStack[moveCount] = applyMove(position, moveStack[moveCount]);
					moveCount++;
					commitMove();
				}
				break;
			case 5:
				cursorX = fromX;
				cursorY = fromY;
				position.setPiece(fromX, fromY, selectedPiece);
				selectedPiece = 0;
				setMode(0);
				break;
			default:
				tryStep(mode, targets, selectedPiece);
				break;
		}
	}

	/**
	 * Promotion menu. Bit 64 goes back to choosing the move, bits 33 play it with the framed
	 * piece, and bits 2 and 4 move the frame left or right with wrap-around (0 minus one gives 3).
	 * The tests are separate ifs, so one event can do several of these.
	 */
	void handleMenu(int keyBits, int keyCode, int event)
		throws Exception
	{
		if ((event & 64) != 0)
		{
			setMode(1);
		}
		if ((event & 33) != 0)
		{
			moveStack[moveCount] = packMove(selectedPiece, toIndex(fromX, fromY), pieceDir, promoteChoice);
			moveStack[moveCount] = applyMove(position, moveStack[moveCount]);
			moveCount++;
			commitMove();
		}
		if ((event & 2) != 0)
		{
			promoteChoice--;
			if (promoteChoice < 0)
			{
				promoteChoice = 3;
			}
		}
		if ((event & 4) != 0)
		{
			promoteChoice++;
			if (promoteChoice >= 4)
			{
				promoteChoice = 0;
			}
		}
	}

	/**
	 * Flips sideToMove only around evaluateResult, so the result is for the side about to move,
	 * then restores it. The real flip happens when processInput sees mode 9 or 10. Checkmate codes
	 * 777 and 521 show their own text; otherwise a check on that side shows text 1024.
	 */
	void commitMove()
		throws Exception
	{
		position.sideToMove = (byte) -position.sideToMove;
		int checkStatus = evaluateResult();
		position.sideToMove = (byte) -position.sideToMove;
		if (checkStatus == 777 || checkStatus == 521)
		{
			MessageBubble.enqueue(AppMain.getString(checkStatus), 0);
		}
		else if (isKingInCheck(position, -position.sideToMove))
		{
			MessageBubble.enqueue(AppMain.getString(1024), 0);
		}
		setMode(9);
	}

	/**
	 * Moves the held piece to the kind moveTable gives for its current kind and the pressed
	 * direction, updating the cursor, pieceDir and highlight. Returns true when the cursor square
	 * changed or a castling kind was taken. Returns false for directions outside 0-3, a -2 entry,
	 * a refused castle or a square off the board.
	 */
	boolean tryStep(int direction, byte[] targets, int piece)
		throws Exception
	{
		if (direction < 0)
		{
			return false;
		}
		if (direction >= 4)
		{
			return false;
		}
		if (sideOf(piece) == -1)
		{
			// For side -1, pieceDx and pieceDy negate every offset, so the key is turned half
			// round to match: 0 becomes 2 and 3 becomes 1.
			direction = (direction + 2) % 4;
		}
		int oldCursorX = cursorX;
		int oldCursorY = cursorY;
		byte targetDir = moveTable[(piece & 7) - 1][pieceDir][direction];
		if (targetDir < 0)
		{
			return false;
		}
		// pieceDx and pieceDy return 100 for a castling kind, which pushes startX or startY past
		// 10 below.
		int startX = fromX + pieceDx(piece, targetDir);
		int startY = fromY + pieceDy(piece, targetDir);
		// A pawn kind whose square is not in the targets bitmap falls back to kind 1.
		// handleMoveKey checks targets again on drop.
		if ((piece & 7) == 1 && targetDir != 1 && !isBitSet(this.targets, startX, startY))
		{
			targetDir = 1;
			startX = fromX + pieceDx(piece, targetDir);
			startY = fromY + pieceDy(piece, targetDir);
		}
		// The 100 sentinel selects castling. For side 1, castleFlags bit 1 allows this branch; for
		// side -1, bit 2 does. The branch below swaps the two bits.
		if (startY > 10)
		{
			if (sideOf(piece) == -1)
			{
				if ((castleFlags & 2) == 0)
				{
					return false;
				}
			}
			else if ((castleFlags & 1) == 0)
			{
				return false;
			}
			pieceDir = targetDir;
			highlight.reset();
			// With these arguments, side 1 castles to file 2 with the file-0 rook on row 7, and
			// side -1 castles to file 6 with the file-7 rook on row 0. The branch below does the
			// opposite pairing.
			placeCastleRooks(highlight, sideOf(piece) == 1, sideOf(piece) == 1);
			return true;
		}
		if (startX > 10)
		{
			if (sideOf(piece) == -1)
			{
				if ((castleFlags & 1) == 0)
				{
					return false;
				}
			}
			else if ((castleFlags & 2) == 0)
			{
				return false;
			}
			pieceDir = targetDir;
			highlight.reset();
			placeCastleRooks(highlight, sideOf(piece) == -1, sideOf(piece) == 1);
			return true;
		}
		if (!ChessBoard.isValidSquare(startX, startY))
		{
			return false;
		}
		cursorX = startX;
		cursorY = startY;
		pieceDir = targetDir;
		highlight.reset();
		highlight.setPiece(cursorX, cursorY, selectedPiece);
		return oldCursorX != cursorX || oldCursorY != cursorY;
	}

	/**
	 * Draws the castled king and rook onto board, normally highlight, and moves the cursor to the
	 * king. queenSide puts the king on file 2 and the rook on 3, taking the rook from leftRookX;
	 * otherwise the king goes to 6 and the rook to 5 from rightRookX. bottom selects row 7 and
	 * side 1, else row 0 and side -1.
	 */
	void placeCastleRooks(ChessBoard board, boolean queenSide, boolean bottom)
	{
		int row;
		int side;
		if (bottom)
		{
			row = 7;
			side = 1;
		}
		else
		{
			row = 0;
			side = -1;
		}
		if (queenSide)
		{
			board.clearPiece(leftRookX, row);
			board.setPiece(2, row, makePiece(6, side));
			board.setPiece(3, row, makePiece(2, side));
			cursorX = 2;
			cursorY = row;
		}
		else
		{
			board.clearPiece(rightRookX, row);
			board.setPiece(6, row, makePiece(6, side));
			board.setPiece(5, row, makePiece(2, side));
			cursorX = 6;
			cursorY = row;
		}
	}

	/**
	 * Keeps the position but drops the move list. savedMove keeps the last move so its en passant
	 * file can be restored after undoing back to the start, and earlierMoves keeps the old count.
	 */
	void restart()
		throws Exception
	{
		setMode(0);
		applyMode();
		if (moveCount > 0)
		{
			earlierMoves = moveCount;
			savedMove = moveStack[moveCount - 1];
			moveCount = 0;
			// The list no longer holds the last move, so the en passant file is taken from the
			// kept copy.
			setEnPassantFrom(position, savedMove);
			setCursorFromMove(savedMove);
			targets = computeTargets(cursorX, cursorY, position, position.sideToMove);
			canMove = position.getPieceColor(cursorX, cursorY) == position.sideToMove;
		}
		else
		{
			earlierMoves = 0;
			startSelection();
			// -1 tells setEnPassantFrom that there is no earlier move.
			savedMove = -1;
		}
	}

	/**
	 * Cursor-mode handler used by processInput. It works like onKeyPress, and action 5 also takes
	 * back the last move, leaving the cursor on that move's start square.
	 */
	void handleAltKey(int mode)
		throws Exception
	{
		switch (mode)
		{
			case 4:
				if (position.getPieceColor(cursorX, cursorY) != position.sideToMove || !anyBitSet(targets))
				{
					break;
				}
				selectedPiece = position.getPiece(cursorX, cursorY);
				position.clearPiece(cursorX, cursorY);
				fromX = cursorX;
				fromY = cursorY;
				highlight.reset();
				highlight.setPiece(fromX, fromY, selectedPiece);
				pieceDir = 0;
				setMode(1);
				break;
			case 5:
				if (moveCount > 0)
				{
					takeBackMove(position, moveStack[moveCount - 1]);
					// setCursorFromMove fills fromX and fromY from the move; the next two lines
					// copy them into the cursor.
					setCursorFromMove(moveStack[moveCount - 1]);
					cursorX = fromX;
					cursorY = fromY;
					// takeBackMove leaves sideToMove alone, so it is flipped back here.
					position.sideToMove = (byte) -position.sideToMove;
					setEnPassantFromMoves(position, moveStack, moveCount - 2);
					moveCount--;
					if (moveCount == 0 && savedMove != -1)
					{
						setEnPassantFrom(position, savedMove);
					}
					targets = computeTargets(cursorX, cursorY, position, position.sideToMove);
					canMove = position.getPieceColor(cursorX, cursorY) == position.sideToMove;
				}
				// Falls through, so castling availability is recomputed for the restored position.
			default:
				if (mode == 5 || moveCursor(mode))
				{
					castleFlags = 0;
					targets = computeTargets(cursorX, cursorY, position, position.sideToMove);
					canMove = position.getPieceColor(cursorX, cursorY) == position.sideToMove;
					if ((position.getPiece(cursorX, cursorY) & 7) == 6)
					{
						if (canCastle(position, position.sideToMove, 0))
						{
							castleFlags |= 1;
						}
						if (canCastle(position, position.sideToMove, 7))
						{
							castleFlags |= 2;
						}
					}
				}
				break;
		}
	}

	/**
	 * Main input entry: maps the key, activates the queued mode and dispatches. In mode 9 or 10
	 * the next key passes the turn, returns to cursor mode and reports evaluateResult. Checkmate
	 * codes, already shown by commitMove, return 0, as does a game with no result.
	 */
	int processInput(int keyBits, int keyCode, int event)
		throws Exception
	{
		int mapped = mapKeyToAction(keyBits, keyCode, event);
		applyMode();
		switch(mode) 
		{
			case 0:
				handleAltKey(mapped);
				break;
			case 1:
				handleMoveKey(mapped);
				break;
			case 2:
				handleMenu(keyBits, keyCode, event);
				break;
			case 9:
			case 10:
				position.sideToMove = (byte) -position.sideToMove;
				targets = computeTargets(cursorX, cursorY, position, position.sideToMove);
				canMove = position.getPieceColor(cursorX, cursorY) == position.sideToMove;
				setMode(0);
				int check = evaluateResult();
				if (check == 777 || check == 521)
				{
					break;
				}
				return check;
		}
		return 0;
	}

	/**
	 * Starts stepping through the game. The current count becomes undoFloor, the forward limit for
	 * undoNavigate, and the last move is marked. clearCursor runs first, so with no moves nothing
	 * is marked.
	 */
	void beginReview()
		throws Exception
	{
		earlierMoves = 0;
		undoFloor = moveCount;
		cursorX = 3;
		cursorY = 4;
		clearCursor();
		if (moveCount > 0)
		{
			setCursorFromMove(moveStack[moveCount - 1]);
		}
	}

	/**
	 * Puts position back to the start board and moveCount to 0, while moveStack keeps its entries
	 * for undoNavigate to replay up to undoFloor.
	 */
	void clearPosition()
	{
		position.copyFrom(board);
		moveCount = 0;
		clearCursor();
	}

	/**
	 * Only pressed is read: bit 2 steps one move back, bit 4 one move forward. Forward replays
	 * moveStack entries as stored and returns evaluateResult for the new position; every other
	 * case returns 0.
	 */
	int undoNavigate(int action, int keyCode, int pressed)
		throws Exception
	{
		if ((pressed & 2) != 0)
		{
			moveCount--;
			// Stepping back past the start pins moveCount at 0 and clears the square marks.
			if (moveCount < 0)
			{
				moveCount = 0;
				clearCursor();
			}
			else
			{
				takeBackMove(position, moveStack[moveCount]);
				setCursorFromMove(moveStack[moveCount]);
				// The en passant file comes from the move before the undone one; index -1 uses
				// savedMove.
				setEnPassantFromMoves(position, moveStack, moveCount - 1);
				position.sideToMove = (byte) -position.sideToMove;
			}
		}
		else if ((pressed & 4) != 0)
		{
			if (moveCount < undoFloor)
			{
				applyMove(position, moveStack[moveCount]);
				setCursorFromMove(moveStack[moveCount]);
				moveCount++;
				position.sideToMove = (byte) -position.sideToMove;
				return evaluateResult();
			}
			// At undoFloor the count stays there and nothing is replayed.
			moveCount = undoFloor;
		}
		return 0;
	}

	boolean isAtUndoFloor()
	{
		if (moveCount >= undoFloor)
		{
			return true;
		}
		return false;
	}

	/**
	 * -1 puts both marks off the board, so drawSquareMark skips them.
	 */
	void clearCursor()
	{
		cursorX = -1;
		cursorY = -1;
		fromX = -1;
		fromY = -1;
	}

	/**
	 * Marks a move for display: fromX and fromY get its start square, cursorX and cursorY its
	 * destination. Castling has no plain offset, so the king's home file and target file are used.
	 * Kind 9 for side 1 or kind 10 for side -1 puts the king on file 2; the other two cases put it
	 * on file 6.
	 */
	void setCursorFromMove(int move)
		throws Exception
	{
		// Drops the capture and en passant bits and keeps the square, kind, promotion and piece
		// bits.
		move &= 0xf00fff;
		byte piece = pieceType(move);
		byte direction = moveKind(move);
		fromX = toFile(squareIndex(move));
		fromY = toRank(squareIndex(move));
		cursorX = fromX + pieceDx(piece, direction);
		cursorY = fromY + pieceDy(piece, direction);
		if ((piece & 7) == 6 && (direction == 9 || direction == 10))
		{
			boolean shortCastle = true;
			int row = sideOf(piece) == -1 ? 0 : 7;
			if (direction == 9 && sideOf(piece) == -1)
			{
				shortCastle = false;
			}
			if (direction == 10 && sideOf(piece) == 1)
			{
				shortCastle = false;
			}
			if (shortCastle)
			{
				fromX = kingX;
				fromY = row;
				cursorX = 2;
				cursorY = row;
			}
			else
			{
				fromX = kingX;
				fromY = row;
				cursorX = 6;
				cursorY = row;
			}
		}
	}

	/**
	 * Queues a mode. mode becomes 0 at once, and nextMode holds the target until applyMode runs;
	 * processInput and handleAction both run it before dispatching. Drawing in between sees mode
	 * 0.
	 */
	void setMode(int mode)
	{
		this.mode = 0;
		nextMode = mode;
		prevMode = 0;
	}

	/**
	 * Makes a queued mode current and keeps the one it replaced in prevMode. Does nothing when
	 * they already match.
	 */
	void applyMode()
	{
		if (mode != nextMode)
		{
			prevMode = mode;
			mode = nextMode;
		}
	}

	/**
	 * Result for position.sideToMove, tested in this order. No legal move gives 777 if side 1 is
	 * in check, 521 if side -1 is, and 262 otherwise. Then come 257 for bare material, 259 or 258
	 * for a threefold repetition with or without perpetual check, 260 for 100 moves without a pawn
	 * move or capture, 261 at 300 moves, else 0.
	 */
	int evaluateResult()
		throws Exception
	{
		if (hasNoLegalMove(position, position.sideToMove))
		{
			if (isKingInCheck(position, position.sideToMove))
			{
				if (position.sideToMove == 1)
				{
					return 777;
				}
				return 521;
			}
			return 262;
		}

		if (isInsufficientMaterial(position))
		{
			return 257;
		}
		if (isThreefoldRepetition(position, moveStack, moveCount))
		{
			if (isPerpetualCheck(position, moveStack, moveCount))
			{
				return 259;
			}
			return 258;
		}

		if (isFiftyMoveRule(moveStack, moveCount))
		{
			return 260;
		}

		if (moveCount >= 300)
		{
			return 261;
		}
		return 0;
	}

	/**
	 * Returns 4 to pick up or drop, 5 to cancel, 0 to 3 for up, left, down and right as moveCursor
	 * reads them, or -1. Both axes reverse when whiteAtBottom is false.
	 */
	int mapKeyToAction(int keyBits, int keyCode, int event)
	{
		int mode = -1;
		if (keyCode == 1)
		{
			mode = 4;
		}
		else if (keyCode == 32)
		{
			mode = 4;
		}
		else if (keyCode == 64)
		{
			mode = 5;
		}
		else if (whiteAtBottom)
		{
			if ((event & 8) != 0)
			{
				mode = 0;
			}
			else if ((event & 16) != 0)
			{
				mode = 2;
			}
			else if ((event & 2) != 0)
			{
				mode = 1;
			}
			else if ((event & 4) != 0)
			{
				mode = 3;
			}
		}
		else if ((event & 8) != 0)
		{
			mode = 2;
		}
		else if ((event & 16) != 0)
		{
			mode = 0;
		}
		else if ((event & 2) != 0)
		{
			mode = 3;
		}
		else if ((event & 4) != 0)
		{
			mode = 1;
		}
		return mode;
	}

	/**
	 * Steps one square, clamped to 0-7. Returns false when the cursor was already at that edge.
	 */
	boolean moveCursor(int direction)
	{
		int x = cursorX;
		int y = cursorY;
		switch (direction)
		{
			case 0:
				cursorY--;
				if (cursorY < 0)
				{
					cursorY = 0;
				}
				break;
			case 1:
				cursorX--;
				if (cursorX < 0)
				{
					cursorX = 0;
				}
				break;
			case 2:
				cursorY++;
				if (cursorY >= 8)
				{
					cursorY = 7;
				}
				break;
			case 3:
				cursorX++;
				if (cursorX >= 8)
				{
					cursorX = 7;
				}
				break;
		}
		return x != cursorX || y != cursorY;
	}

	/**
	 * A piece code is the type in bits 0-2, plus 8 for side -1. Type 6 for side -1 gives 14, the
	 * code findKing looks for.
	 */
	static byte makePiece(int type, int side)
	{
		byte packed = (byte) type;
		if (side == -1)
		{
			packed = (byte) (packed | 8);
		}
		return packed;
	}

	/**
	 * Reads makePiece's side bit back: 0 for an empty square, -1 when bit 8 is set, else 1.
	 */
	static byte sideOf(int piece)
	{
		if (piece == 0)
		{
			return 0;
		}
		if ((piece & 8) != 0)
		{
			return -1;
		}
		return 1;
	}

	/**
	 * File offset of move kind dir, from the low nibble of the pieceOffsets entry, multiplied by
	 * the piece's side. Example: nibble 0x9 has the sign bit and distance 1, so it gives -1 for
	 * side 1 and +1 for side -1. Kind 0 gives 0, and a nibble of 8 gives the castling sentinel
	 * 100.
	 */
	static int pieceDx(int piece, int dir)
		throws Exception
	{
		if (dir == 0)
		{
			return 0;
		}

		byte side = sideOf(piece);
		byte offset = pieceOffsets[(piece & 7) - 1][dir - 1];
		int positive = (offset & 8) != 0 ? -1 : 1;
		int distance = offset & 7;

		if (positive == -1 && distance == 0)
		{
			return 100;
		}
		return distance * positive * side;
	}

	/**
	 * Same decoding on the high nibble gives the rank offset. Example: entry 0xA0 has high nibble
	 * 0xA, giving -2 for side 1.
	 */
	static int pieceDy(int piece, int dir)
	{
		if (dir == 0)
		{
			return 0;
		}

		byte side = sideOf(piece);
		byte offset = (byte) ((pieceOffsets[(piece & 7) - 1][dir - 1] & 0xf0) >> 4 & 0xf);
		int positive = (offset & 8) != 0 ? -1 : 1;
		int distance = offset & 7;

		if (positive == -1 && distance == 0)
		{
			return 100;
		}
		return distance * positive * side;
	}

	/**
	 * Returns the squares the piece at x, y may reach: markMoves adds its normal moves, and a king
	 * also gets the castling squares canCastle allows. For a piece of color, each target is tried
	 * on a copy and dropped if it leaves color's king in check; pieces of the other side keep the
	 * unfiltered set. An empty square gives an empty bitmap.
	 */
	byte[] computeTargets(int x, int y, ChessBoard board, int color)
	{
		byte[] targets = newBitmap();
		byte piece = board.getPiece(x, y);
		if (piece == 0)
		{
			return targets;
		}
		int side = board.getPieceColor(x, y);
		markMoves(targets, x, y, piece, board, side);
		if ((piece & 7) == 6)
		{
			if (side == -1)
			{
				if (canCastle(board, side, 0))
				{
					markSlide(targets, board, 2, 0, side);
				}
				if (canCastle(board, side, 7))
				{
					markSlide(targets, board, 6, 0, side);
				}
			}
			else
			{
				if (canCastle(board, side, 0))
				{
					markSlide(targets, board, 2, 7, side);
				}
				if (canCastle(board, side, 7))
				{
					markSlide(targets, board, 6, 7, side);
				}
			}
		}
		if (side == color)
		{
			ChessBoard trial = new ChessBoard();

			for (int testX = 0; testX < 8; testX++)
			{
				for (int testY = 0; testY < 8; testY++)
				{
					if (isBitSet(targets, testX, testY))
					{
						trial.copyFrom(board);
						movePiece(trial, x, y, testX, testY);
						// A pawn moving diagonally onto an empty square is capturing en passant,
						// so the pawn beside it on the start rank is removed too before testing
						// check.
						if ((piece & 7) == 1 && testX != x && board.getPiece(testX, testY) == 0)
						{
							trial.clearPiece(testX, y);
						}
						if (isKingInCheck(trial, color))
						{
							clearBit(targets, testX, testY);
						}
					}
				}
			}
		}
		return targets;
	}

	// Bits 0-5 hold the square, 6-11 the move kind (for pawns 10-11 the promotion choice), 20-23 the piece.
	static int packMove(int piece, int square, int dir, int promoteIndex)
	{
		// Example: piece 1 on square 52 with kind 2 and choice 0 packs to 52 | 2 << 6 | 1 << 20 =
		// 0x1000B4.
		int move = 0 | square & 0x3f | (dir & 0x3f) << 6 & 0xfc0;
		if ((piece & 7) == 1)
		{
			// Only pawns store a promotion choice. For other pieces, bits 10-11 still belong to
			// the move kind.
			move |= (promoteIndex & 3) << 10 & 0xc00;
		}
		move |= (piece & 0xf) << 20 & 0xf00000;
		return move;
	}

	/**
	 * Reverses applyMove on board, given its returned value. It needs the piece in bits 20-23, the
	 * captured code in bits 16-19 and the en passant bit. The original piece goes back to its
	 * start square, which also undoes a promotion, and castling flags set for a king or rook
	 * leaving home are cleared. sideToMove and the en passant file are left to the caller.
	 */
	void takeBackMove(ChessBoard board, int move)
		throws Exception
	{
		byte piece = pieceType(move);
		byte pieceDirection = moveKind(move);
		byte side = sideOf(piece);
		int fromX = toFile(squareIndex(move));
		int fromY = toRank(squareIndex(move));
		int toX = fromX + pieceDx(piece, pieceDirection);
		int toY = fromY + pieceDy(piece, pieceDirection);
		if ((piece & 7) == 6 && (pieceDirection == 9 || pieceDirection == 10))
		{
			boolean shortCastle = true;
			int row = side == -1 ? 0 : 7;
			if (pieceDirection == 9 && side == -1)
			{
				shortCastle = false;
			}
			if (pieceDirection == 10 && side == 1)
			{
				shortCastle = false;
			}
			if (shortCastle)
			{
				board.clearFlag(side, 0);
				board.clearFlag(side, 7);
				board.clearPiece(2, row);
				board.clearPiece(3, row);
				board.setPiece(leftRookX, row, makePiece(2, side));
				board.setPiece(kingX, row, makePiece(6, side));
			}
			else
			{
				board.clearFlag(side, 0);
				board.clearFlag(side, 7);
				board.clearPiece(6, row);
				board.clearPiece(5, row);
				board.setPiece(rightRookX, row, makePiece(2, side));
				board.setPiece(kingX, row, makePiece(6, side));
			}
		}
		else
		{
			if (isEnPassantCapture(move))
			{
				// The pawn taken en passant stood one rank behind the destination as seen from the
				// mover: toY + 1 for side 1, toY - 1 for side -1.
				board.setPiece(toX, toY + sideOf(piece), capturedPiece(move));
				board.clearPiece(toX, toY);
			}
			else
			{
				if (capturedPiece(move) == 0)
				{
					board.clearPiece(toX, toY);
				}
				else
				{
					board.setPiece(toX, toY, capturedPiece(move));
				}
			}
			board.setPiece(fromX, fromY, piece);
		}
		if ((piece & 7) == 6)
		{
			int row = side == -1 ? 0 : 7;
			if (fromX == kingX && fromY == row)
			{
				board.clearFlag(side, 0);
				board.clearFlag(side, 7);
			}
		}
		else if ((piece & 7) == 2)
		{
			int row = side == -1 ? 0 : 7;
			if (fromX == leftRookX && fromY == row)
			{
				board.clearFlag(side, 0);
			}
			if (fromX == rightRookX && fromY == row)
			{
				board.clearFlag(side, 7);
			}
		}
	}

	/**
	 * Plays a move on board and returns it with the real piece and capture bits filled in.
	 * moveStack must hold this returned value so takeBackMove can undo the move. Castling flags are
	 * set once the king or a rook leaves its recorded home file on its back rank. sideToMove is
	 * never changed here, so every caller flips it.
	 */
	int applyMove(ChessBoard board, int move)
		throws Exception
	{
		// Drops any old capture bits, so replaying a stored move rebuilds them from the board.
		int info = move & 0xf00fff;
		int captured = 0;
		board.saveEnPassantFile();
		int fromX = toFile(squareIndex(info));
		int fromY = toRank(squareIndex(info));
		// The piece is read from the board, so saved moves without piece bits still replay; the
		// stored code is used only when the start square is empty.
		byte piece = board.getPiece(fromX, fromY);
		if (piece == 0)
		{
			piece = pieceType(info);
		}
		byte side = sideOf(piece);
		move = info & 0xfff | piece << 20 & 0xf00000;
		byte pieceDirection = moveKind(move);
		int toX = fromX + pieceDx(piece, pieceDirection);
		int toY = fromY + pieceDy(piece, pieceDirection);
		// Kind 9 for side 1 or kind 10 for side -1 takes the king to file 2 and the rook from
		// leftRookX; the other two cases use file 6 and rightRookX.
		if ((piece & 7) == 6 && (pieceDirection == 9 || pieceDirection == 10))
		{
			boolean shortCastle = true;
			int row = side == -1 ? 0 : 7;
			if (pieceDirection == 9 && side == -1)
			{
				shortCastle = false;
			}
			if (pieceDirection == 10 && side == 1)
			{
				shortCastle = false;
			}
			if (shortCastle)
			{
				board.setFlag(side, 0);
				board.setFlag(side, 7);
				board.clearPiece(leftRookX, row);
				board.clearPiece(kingX, row);
				board.setPiece(2, row, makePiece(6, side));
				board.setPiece(3, row, makePiece(2, side));
			}
			else
			{
				board.setFlag(side, 0);
				board.setFlag(side, 7);
				board.clearPiece(rightRookX, row);
				board.clearPiece(kingX, row);
				board.setPiece(6, row, makePiece(6, side));
				board.setPiece(5, row, makePiece(2, side));
			}
		}
		else
		{
			board.clearPiece(fromX, fromY);
			captured = board.getPiece(toX, toY);
			if ((piece & 7) == 1 && captured == 0 && pieceDx(piece, pieceDirection) != 0)
			{
				// After the shift below, the 256 lands in bit 24 and flags the en passant capture
				// for takeBackMove.
				captured = board.getPiece(toX, toY + sideOf(piece)) + 256;
				board.clearPiece(toX, toY + sideOf(piece));
			}
			// A pawn reaching the last rank becomes promoteType(move): the choice in bits 10-11
			// with the mover's side bit.
			if (pawnPromotionReady(board, piece, toIndex(fromX, fromY), pieceDirection))
			{
				board.setPiece(toX, toY, promoteType(move));
			}
			else
			{
				board.setPiece(toX, toY, piece);
			}
		}
		// A set flag marks castling on that side as lost: canCastle needs it clear, and
		// takeBackMove clears it again.
		if ((piece & 7) == 6)
		{
			int row = side == -1 ? 0 : 7;
			if (fromX == kingX && fromY == row)
			{
				board.setFlag(side, 0);
				board.setFlag(side, 7);
			}
		}
		else if ((piece & 7) == 2)
		{
			int row = side == -1 ? 0 : 7;
			if (fromX == leftRookX && fromY == row)
			{
				board.setFlag(side, 0);
			}
			if (fromX == rightRookX && fromY == row)
			{
				board.setFlag(side, 7);
			}
		}
		// Bits 16-19 get the captured piece code, and bit 24 gets the en passant marker (the 256
		// added above). capturedPiece and isEnPassantCapture read these back. Example: capturing piece 9
		// adds 0x90000.
		move |= captured << 16 & 0x10f0000;
		setEnPassantFrom(board, move);
		return move;
	}

	/**
	 * Re-derives the en passant file from moves[index]. A negative index takes it from savedMove.
	 */
	void setEnPassantFromMoves(ChessBoard board, int[] moves, int index)
		throws Exception
	{
		if (index < 0)
		{
			setEnPassantFrom(board, savedMove);
			return;
		}
		setEnPassantFrom(board, moves[index] & 0xf00fff);
	}

	/**
	 * Sets board's en passant file to the destination file of a pawn move of kind 2. It is set to
	 * -1 for any other move, and for move -1, which stands for no move.
	 */
	void setEnPassantFrom(ChessBoard board, int move)
		throws Exception
	{
		if (move == -1)
		{
			board.setEnPassantFile(-1);
			return;
		}

		byte piece = pieceType(move);
		byte pieceDirection = moveKind(move);
		int toX = toFile(squareIndex(move)) + pieceDx(piece, pieceDirection);
		if ((piece & 7) == 1 && pieceDirection == 2)
		{
			board.setEnPassantFile(toX);
		}
		else
		{
			board.setEnPassantFile(-1);
		}
	}

	static byte squareIndex(int move)
	{
		return (byte) (move & 0x3f);
	}

	static byte pieceType(int move)
	{
		int bits = (move & 0xf00000) >> 20 & 0xf;
		return (byte) bits;
	}

	/**
	 * Bits 6-11 hold the kind; for pawns only bits 6-9 count, because 10-11 hold the promotion
	 * choice.
	 */
	static byte moveKind(int move)
	{
		int bits = (move & 0xfc0) >> 6 & 0x3f;
		if ((pieceType(move) & 7) == 1)
		{
			bits &= 0xf;
		}
		return (byte) bits;
	}

	/**
	 * Piece chosen for a pawn promotion: choice bits 3 with piece 9 give promoteTypes[3] | 8 = 13.
	 * Moves by other pieces give 0.
	 */
	static byte promoteType(int move)
	{
		int bits = (move & 0xc00) >> 10 & 0x3;
		byte piece = pieceType(move);
		if ((pieceType(move) & 7) != 1)
		{
			return 0;
		}
		return (byte) (promoteTypes[bits] | piece & 8);
	}

	/**
	 * Captured piece code from bits 16-19, or 0 when nothing was taken.
	 */
	static byte capturedPiece(int move)
	{
		int bits = (move & 0xf0000) >> 16 & 0xf;
		return (byte) bits;
	}

	/**
	 * Bit 24, which is set by the 256 that applyMove adds for an en passant capture.
	 */
	static boolean isEnPassantCapture(int move)
	{
		return (move & 0x1000000) != 0;
	}

	/**
	 * Moves a piece with no capture bookkeeping; used on trial boards.
	 */
	static void movePiece(ChessBoard board, int fromX, int fromY, int toX, int toY)
	{
		byte piece = board.getPiece(fromX, fromY);
		board.clearPiece(fromX, fromY);
		board.setPiece(toX, toY, piece);
	}

	/**
	 * Tally by piece code, so getPiece must return 0 to 15. Index 0 counts empty squares.
	 */
	static int[] countPieces(ChessBoard board)
	{
		int[] counts = new int[16];
		for (int i = 0; i < 16; i++)
		{
			counts[i] = 0;
		}
		for (int x = 0; x < 8; x++)
		{
			for (int y = 0; y < 8; y++)
			{
				counts[board.getPiece(x, y)]++;
			}
		}
		return counts;
	}

	/**
	 * True when a pawn's move of kind dir from fromIndex lands on rank 0 for side 1 or rank 7 for
	 * side -1.
	 */
	static boolean pawnPromotionReady(ChessBoard board, int piece, int fromIndex, int dir)
	{
		if ((piece & 7) != 1)
		{
			return false;
		}
		byte side = sideOf(piece);
		int toY = toRank(fromIndex) + pieceDy(piece, dir);
		if (side == 1)
		{
			return toY == 0;
		}
		return toY == 7;
	}

	/**
	 * Undoes moves on a copy, newest first, and counts the positions sameAs current; two matches
	 * plus the current position make three. The walk stops at the first capture, en passant
	 * included, since earlier positions had more pieces. Only moves[0..length) are examined.
	 */
	boolean isThreefoldRepetition(ChessBoard current, int[] moves, int length)
		throws Exception
	{
		int count = length;
		int unchanged = 0;
		ChessBoard trial = new ChessBoard(current);
		while (count > 0)
		{
			count--;
			if (capturedPiece(moves[count]) != 0)
			{
				break;
			}
			takeBackMove(trial, moves[count]);
			if (current.sameAs(trial))
			{
				unchanged++;
				if (unchanged >= 2)
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True when the side that just moved gives check now, and the positions two and four plies
	 * back equal the current one and showed the same check. It reads moves[length - 4], so it
	 * needs at least four moves; evaluateResult calls it only after a repetition.
	 */
	boolean isPerpetualCheck(ChessBoard current, int[] moves, int length)
		throws Exception
	{
		ChessBoard trial = new ChessBoard(current);
		if (!isKingInCheck(trial, -trial.sideToMove))
		{
			return false;
		}

		takeBackMove(trial, moves[length - 1]);
		takeBackMove(trial, moves[length - 2]);
		if (!current.sameAs(trial))
		{
			return false;
		}
		if (!isKingInCheck(trial, -trial.sideToMove))
		{
			return false;
		}

		takeBackMove(trial, moves[length - 3]);
		takeBackMove(trial, moves[length - 4]);
		if (!current.sameAs(trial))
		{
			return false;
		}
		if (!isKingInCheck(trial, -trial.sideToMove))
		{
			return false;
		}

		return true;

	}

	/**
	 * True when the last 100 entries, 50 per side, hold no pawn move and no capture. Fewer than
	 * 100 moves gives false.
	 */
	boolean isFiftyMoveRule(int[] moves, int length)
	{
		if (length < 100)
		{
			return false;
		}
		for (int i = 1; i <= 100; i++)
		{
			int move = moves[length - i];
			if ((pieceType(move) & 7) == 1)
			{
				return false;
			}
			if (capturedPiece(move) != 0)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * True when no piece of color has a target left after computeTargets' king-safety filter.
	 */
	boolean hasNoLegalMove(ChessBoard board, int color)
	{
		for (int y = 0; y < 8; y++)
		{
			for (int x = 0; x < 8; x++)
			{
				if (board.getPieceColor(x, y) == color && anyBitSet(computeTargets(x, y, board, color)))
				{
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Builds the opposing side's attack map and tests color's king square. With no king on the
	 * board the answer is false.
	 */
	boolean isKingInCheck(ChessBoard board, int color)
	{
		byte[] attacks = newBitmap();
		int kingIndex = findKing(board, color);
		if (kingIndex < 0)
		{
			return false;
		}
		markAttacks(attacks, board, -color);
		return isBitSet(attacks, toFile(kingIndex), toRank(kingIndex));
	}

	/**
	 * True only when no pawn, rook or queen remains (codes 1, 2, 5 and 9, 10, 13) and each side
	 * has at most one knight or bishop in all. King and bishop against king and knight qualifies.
	 */
	static boolean isInsufficientMaterial(ChessBoard board)
	{
		int[] counts = countPieces(board);

		if (counts[1] > 0)
		{
			return false;
		}
		if (counts[2] > 0)
		{
			return false;
		}
		if (counts[3] > 1)
		{
			return false;
		}
		if (counts[4] > 1)
		{
			return false;
		}
		if (counts[5] > 0)
		{
			return false;
		}
		if (counts[6] > 1)
		{
			return false;
		}
		if (counts[9] > 0)
		{
			return false;
		}
		if (counts[10] > 0)
		{
			return false;
		}
		if (counts[11] > 1)
		{
			return false;
		}
		if (counts[12] > 1)
		{
			return false;
		}
		if (counts[13] > 0)
		{
			return false;
		}
		if (counts[14] > 1)
		{
			return false;
		}

		if (counts[3] + counts[4] > 1)
		{
			return false;
		}
		if (counts[11] + counts[12] > 1)
		{
			return false;
		}

		return true;
	}

	/**
	 * Checks castling for color toward leftRookX (fileIndex below 4) or rightRookX. The flag for
	 * fileIndex must be clear, and that rook and a king must stand on their home files. With both
	 * lifted off a copy, every square from the king's file to its target (2 or 6) must be empty
	 * and unattacked, and every square from the rook's file to its target (3 or 5) empty.
	 */
	boolean canCastle(ChessBoard board, int color, int fileIndex)
	{
		if (!board.isFlagClear(color, fileIndex))
		{
			return false;
		}
		int row;
		int targetKingX;
		int targetRookX;
		int rookX;
		if (color == 1)
		{
			row = 7;
		}
		else
		{
			row = 0;
		}
		if (fileIndex < 4)
		{
			targetKingX = 2;
			targetRookX = 3;
			rookX = leftRookX;
		}
		else
		{
			targetKingX = 6;
			targetRookX = 5;
			rookX = rightRookX;
		}
		int currentKingX = kingX;
		byte[] attacks = newBitmap();
		ChessBoard trial = new ChessBoard(board);
		if (trial.getPiece(rookX, row) != makePiece(2, color))
		{
			return false;
		}
		if ((trial.getPiece(currentKingX, row) & 7) != 6)
		{
			return false;
		}
		// Lifting both pieces keeps the king and rook from blocking their own paths.
		trial.clearPiece(currentKingX, row);
		trial.clearPiece(rookX, row);
		markAttacks(attacks, trial, -color);
		int step;
		if (currentKingX >= targetKingX)
		{
			step = -1;
		}
		else
		{
			step = 1;
		}
		// Starting one step before the king includes the king's own square, so castling out of
		// check fails. A king on 4 heading to 2 checks 4, 3 and 2.
		int x = currentKingX - step;
		do
		{
			x += step;
			if (trial.getPiece(x, row) != 0)
			{
				return false;
			}
			if (isBitSet(attacks, x, row))
			{
				return false;
			}
		} while (x != targetKingX);

		if (rookX >= targetRookX)
		{
			step = -1;
		}
		else
		{
			step = 1;
		}
		x = rookX - step;
		do
		{
			x += step;
			if (trial.getPiece(x, row) != 0)
			{
				return false;
			}
		} while (x != targetRookX);

		return true;
	}

	/**
	 * Returns the index y * 8 + x of the first king of color, or -1.
	 */
	static int findKing(ChessBoard board, int color)
	{
		int king;
		if (color == 1)
		{
			king = 6;
		}
		else
		{
			king = 14;
		}
		for (int x = 0; x < 8; x++)
		{
			for (int y = 0; y < 8; y++)
			{
				if (board.getPiece(x, y) == king)
				{
					return toIndex(x, y);
				}
			}
		}
		return -1;
	}

	/**
	 * (3, 5) gives index 43; toFile(43) is 3 and toRank(43) is 5.
	 */
	static int toIndex(int x, int y)
	{
		return y * 8 + x;
	}

	static int toFile(int index)
	{
		return index % 8;
	}

	static int toRank(int index)
	{
		return index / 8;
	}

	/**
	 * Eight bytes, one per rank y; bit x marks file x.
	 */
	static byte[] newBitmap()
	{
		byte[] bits = new byte[8];
		for (int i = 0; i < 8; i++)
		{
			bits[i] = 0;
		}
		return bits;
	}

	/**
	 * Off-board squares are ignored, so callers may pass neighbours of edge squares. (3, 5) sets
	 * bits[5] |= 0x08.
	 */
	static void setBit(byte[] bits, int x, int y)
	{
		if (!ChessBoard.isValidSquare(x, y))
		{
			return;
		}
		bits[y] = (byte) (bits[y] | (byte) (1 << x));
	}

	static void clearBit(byte[] bits, int x, int y)
	{
		if (!ChessBoard.isValidSquare(x, y))
		{
			return;
		}
		bits[y] = (byte) (bits[y] & (byte) (~(1 << x)));
	}

	static boolean isBitSet(byte[] bits, int x, int y)
	{
		if (!ChessBoard.isValidSquare(x, y))
		{
			return false;
		}
		if ((bits[y] & (byte) (1 << x)) == 0)
		{
			return false;
		}
		return true;
	}

	static boolean anyBitSet(byte[] bits)
	{
		return (bits[0] | bits[1] | bits[2] | bits[3] | bits[4] | bits[5] | bits[6] | bits[7]) != 0;
	}

	/**
	 * Marks every square that pieces of color attack. A pawn marks only its two forward diagonals,
	 * empty or not, since a push is not a capture; other pieces go through markMoves.
	 */
	void markAttacks(byte[] attacks, ChessBoard board, int color)
	{
		for (int x = 0; x < 8; x++)
		{
			for (int y = 0; y < 8; y++)
			{
				if (board.getPieceColor(x, y) == color)
				{
					int piece = board.getPiece(x, y) & 7;
					switch (piece)
					{
						case 1:
							markSlide(attacks, board, x + 1, y - 1 * color, color);
							markSlide(attacks, board, x - 1, y - 1 * color, color);
							break;
						default:
							markMoves(attacks, x, y, piece, board, color);
							break;
					}
				}
			}
		}
	}

	/**
	 * Adds one piece's moves to attacks, including squares held by the enemy and stopping at own
	 * pieces. Pawns move toward y - color. A diagonal capture needs an enemy there, and en passant
	 * needs the board's file next to a pawn on rank 3 for side 1 or rank 4 for side -1. The double
	 * step starts on rank 6 or 1 with both squares empty.
	 */
	void markMoves(byte[] attacks, int x, int y, int piece, ChessBoard board, int color)
	{
		switch (piece & 7)
		{
			case 0:
				break;
			case 1:
				if (board.getPieceColor(x + 1, y - 1 * color) == -color)
				{
					markSlide(attacks, board, x + 1, y - 1 * color, color);
				}
				if (board.getPieceColor(x - 1, y - 1 * color) == -color)
				{
					markSlide(attacks, board, x - 1, y - 1 * color, color);
				}
				if (color == 1 && y == 3)
				{
					if (board.getEnPassantFile() == x + 1)
					{
						markSlide(attacks, board, x + 1, y - 1, color);
					}
					if (board.getEnPassantFile() == x - 1)
					{
						markSlide(attacks, board, x - 1, y - 1, color);
					}
				}
				if (color == -1 && y == 4)
				{
					if (board.getEnPassantFile() == x + 1)
					{
						markSlide(attacks, board, x + 1, y + 1, color);
					}
					if (board.getEnPassantFile() == x - 1)
					{
						markSlide(attacks, board, x - 1, y + 1, color);
					}
				}
				if (board.getPieceColor(x, y - 1 * color) == 0)
				{
					markSlide(attacks, board, x, y - 1 * color, color);
					if ((color == 1 && y == 6 || color == -1 && y == 1) && board.getPieceColor(x, y - 2 * color) == 0)
					{
						markSlide(attacks, board, x, y - 2 * color, color);
					}
				}
				break;
			case 2:
				markRay(attacks, board, x, y, 0, 1, color);
				markRay(attacks, board, x, y, 0, -1, color);
				markRay(attacks, board, x, y, 1, 0, color);
				markRay(attacks, board, x, y, -1, 0, color);
				break;
			case 3:
				markSlide(attacks, board, x + 1, y + 2, color);
				markSlide(attacks, board, x + 1, y - 2, color);
				markSlide(attacks, board, x - 1, y + 2, color);
				markSlide(attacks, board, x - 1, y - 2, color);
				markSlide(attacks, board, x + 2, y + 1, color);
				markSlide(attacks, board, x + 2, y - 1, color);
				markSlide(attacks, board, x - 2, y + 1, color);
				markSlide(attacks, board, x - 2, y - 1, color);
				break;
			case 4:
				markRay(attacks, board, x, y, 1, 1, color);
				markRay(attacks, board, x, y, 1, -1, color);
				markRay(attacks, board, x, y, -1, 1, color);
				markRay(attacks, board, x, y, -1, -1, color);
				break;
			case 5:
				markRay(attacks, board, x, y, 0, 1, color);
				markRay(attacks, board, x, y, 0, -1, color);
				markRay(attacks, board, x, y, 1, 0, color);
				markRay(attacks, board, x, y, -1, 0, color);
				markRay(attacks, board, x, y, 1, 1, color);
				markRay(attacks, board, x, y, 1, -1, color);
				markRay(attacks, board, x, y, -1, 1, color);
				markRay(attacks, board, x, y, -1, -1, color);
				break;
			case 6:
				markSlide(attacks, board, x + 1, y + 1, color);
				markSlide(attacks, board, x, y + 1, color);
				markSlide(attacks, board, x - 1, y + 1, color);
				markSlide(attacks, board, x + 1, y, color);
				markSlide(attacks, board, x - 1, y, color);
				markSlide(attacks, board, x + 1, y - 1, color);
				markSlide(attacks, board, x, y - 1, color);
				markSlide(attacks, board, x - 1, y - 1, color);
				break;
		}
	}

	/**
	 * Walks from the square next to x, y in steps of dx, dy. It marks empty squares and the first
	 * enemy, and stops before an own piece or the board edge.
	 */
	static void markRay(byte[] attacks, ChessBoard board, int x, int y, int dx, int dy, int color)
	{
		int cx = x + dx;
		int cy = y + dy;
		while (ChessBoard.isValidSquare(cx, cy))
		{
			if (!markSlide(attacks, board, cx, cy, color))
			{
				break;
			}
			if (board.getPieceColor(cx, cy) == -color)
			{
				break;
			}
			cx += dx;
			cy += dy;
		}
	}

	/**
	 * Marks x, y unless it holds a piece of color, which is the only case that returns false;
	 * markRay stops on it.
	 */
	static boolean markSlide(byte[] attacks, ChessBoard board, int x, int y, int color)
	{
		int piece = board.getPieceColor(x, y);
		if (piece == -color)
		{
			setBit(attacks, x, y);
			return true;
		}
		if (piece == color)
		{
			return false;
		}
		setBit(attacks, x, y);
		return true;
	}

	/**
	 * Cursor frames and the held piece switch colour or visibility with bit 0 of
	 * GameCanvas.frameCounter.
	 */
	void drawBoard(Graphics g, int originX, int originY, int tileIndex)
		throws Exception
	{
		g.drawImage(boardImages[tileIndex], originX, originY, Graphics.TOP | Graphics.LEFT);
		// canMove chooses drawMask for a movable own piece and drawHighlight otherwise, both with
		// the same targets.
		if (canMove)
		{
			position.drawMask(g, originX, originY, targets, tileIndex, whiteAtBottom);
		}
		else
		{
			position.drawHighlight(g, originX, originY, targets, tileIndex, whiteAtBottom);
		}
		// Square frames are drawn before the pieces, so the pieces sit on top of them.
		switch (mode)
		{
			case 0:
				drawSquareMark(g, originX, originY, cursorX, cursorY, tileIndex, whiteAtBottom, 16711680, 10027008);
				break;
			case 1:
				drawSquareMark(g, originX, originY, fromX, fromY, tileIndex, whiteAtBottom, 255, 153);
				drawSquareMark(g, originX, originY, cursorX, cursorY, tileIndex, whiteAtBottom, 16711680, 10027008);
				break;
			case 2:
				drawSquareMark(g, originX, originY, cursorX, cursorY, tileIndex, whiteAtBottom, 10027008, 10027008);
				break;
		}
		position.drawPieces(g, originX, originY, tileIndex, whiteAtBottom);
		switch (mode)
		{
			case 1:
				if ((GameCanvas.frameCounter & 1) != 0)
				{
					highlight.drawPieces(g, originX, originY, tileIndex, whiteAtBottom);
				}
				break;
			case 2:
				drawPromotionMenu(g, originX, originY, tileIndex);
				break;
		}
	}

	/**
	 * Board and pieces only, with no targets or cursor frames.
	 */
	void drawPieces(Graphics g, int originX, int originY, int tileIndex)
		throws Exception
	{
		g.drawImage(boardImages[tileIndex], originX, originY, Graphics.TOP | Graphics.LEFT);
		position.drawPieces(g, originX, originY, tileIndex, whiteAtBottom);
	}

	/**
	 * Shows one move as a frame on fromX, fromY and another on cursorX, cursorY, as set by
	 * setCursorFromMove. Each frame has equal on and off colours, so neither blinks.
	 */
	void drawSelection(Graphics g, int originX, int originY, int tileIndex)
		throws Exception
	{
		g.drawImage(boardImages[tileIndex], originX, originY, Graphics.TOP | Graphics.LEFT);
		drawSquareMark(g, originX, originY, fromX, fromY, tileIndex, whiteAtBottom, 255, 255);
		drawSquareMark(g, originX, originY, cursorX, cursorY, tileIndex, whiteAtBottom, 16711680, 16711680);
		position.drawPieces(g, originX, originY, tileIndex, whiteAtBottom);
	}

	/**
	 * Draws a 6-by-3-tile box one tile right and 2.5 tiles down from the origin: 16 and 40 pixels
	 * for 16-pixel tiles. The four choices sit in its middle row from the second column in
	 * promoteTypes order, carrying the held piece's side bit. The frame at promoteChoice therefore
	 * marks the piece handleMenu will play.
	 */
	void drawPromotionMenu(Graphics g, int originX, int originY, int tileIndex)
		throws Exception
	{
		int tile = ImageRegions.dialogOffsets[tileIndex][0];
		originX += tile;
		originY += tile * 5 / 2;
		for (int y = 0; y < 3; y++)
		{
			for (int x = 0; x < 6; x++)
			{
				ChessBoard.drawTile(g, originX + x * tile, originY + y * tile, y + x, tileIndex, 0);
			}
		}
		GameCanvas.resetClip(g);
		g.setColor(0);
		g.drawRect(originX, originY, tile * 6 - 1, tile * 3 - 1);
		int startX = originX + tile;
		int startY = originY + tile;

		drawFrame(g, startX + promoteChoice * tile, startY, tile, tile, 16711680, 10027008);
		ChessBoard.drawPiece(g, startX + tile * 0, startY, 2 + (selectedPiece & 8), tileIndex);
		ChessBoard.drawPiece(g, startX + tile * 1, startY, 3 + (selectedPiece & 8), tileIndex);
		ChessBoard.drawPiece(g, startX + tile * 2, startY, 4 + (selectedPiece & 8), tileIndex);
		ChessBoard.drawPiece(g, startX + tile * 3, startY, 5 + (selectedPiece & 8), tileIndex);
	}

	/**
	 * Frames square x, y in screen orientation; negative coordinates, as set by clearCursor, draw
	 * nothing. x may also be 8, which is drawn 4 pixels further right.
	 */
	static void drawSquareMark(Graphics g, int originX, int originY, int x, int y, int tileIndex, boolean whiteAtBottom, int onColor, int offColor)
	{
		if (x < 0)
		{
			return;
		}
		if (x >= 9)
		{
			return;
		}
		if (y < 0)
		{
			return;
		}
		if (y >= 8)
		{
			return;
		}
		if (x == 8)
		{
			originX += 4;
		}
		int drawX = originX + ChessBoard.toScreenCoord(x, tileIndex, whiteAtBottom);
		int drawY = originY + ChessBoard.toScreenCoord(y, tileIndex, whiteAtBottom);
		int tile = ImageRegions.dialogOffsets[tileIndex][0];
		drawFrame(g, drawX, drawY, tile, tile, onColor, offColor);
	}

	/**
	 * Draws a 2-pixel border inside w by h, in onColor on odd frames and offColor on even ones.
	 */
	static void drawFrame(Graphics g, int x, int y, int w, int h, int onColor, int offColor)
	{
		GameCanvas.resetClip(g);
		if ((GameCanvas.frameCounter & 1) != 0)
		{
			g.setColor(onColor);
		}
		else
		{
			g.setColor(offColor);
		}
		g.fillRect(x, y, 2, h);
		g.fillRect(x, y, w, 2);
		g.fillRect(x + w - 2, y, 2, h);
		g.fillRect(x, y + h - 2, w, 2);
	}
}
