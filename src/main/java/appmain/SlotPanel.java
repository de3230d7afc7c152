package appmain;

import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 该类管理8个槽位的显示和交互
class SlotPanel implements ColorPalette, ImageRegions {
	// 静态引用主程序实例
	private static AppMain context;
	// Static resources
	// 棋子主题图片路径数组
	static final String[] imagePaths = { "/real.png", "/simple.png",
			"/simbol.png" };
	// Sub-components
	// 当前选中槽位的预览组件
	ChessGame game;
	// Global image copies
	static Image[] slotImages; // 各主题的棋子图片数组
	static Image gameWindowImage; // 游戏窗口图片(gamewnd.png)
	static Image numberImage; // 数字字符图片(number.png)
	static Image barImage; // 剩余时间条图片(barrest.png)
	static int themeIndex; // 当前显示的主题索引
	static boolean imagesLoaded; // 标记图片是否已加载
	// 四种字体对象
	static BitmapFont titleFont; // 标题字体
	static BitmapFont nameFont; // 名称字体
	static BitmapFont bodyFont; // 正文字体
	static BitmapFont altFont; // 备用字体
	// Instance state
	int[] slotState; // 每个槽位的显示状态(0-9)
	String[] slotNames; // 每个槽位对应的名称字符串
	int[] slotDirection; // 每个槽位的方向(1或-1)
	int[] slotSide; // 每个槽位所属的一方(1或-1)
	int[] slotCode; // 每个槽位当前的操作代码
	byte[][] slotData; // 每个槽位的详细数据
	int currentIndex; // 当前选中的槽位索引(0-7)

	// Constructor - creates the panel instance with its preview component.
	SlotPanel(AppMain app) throws Exception {
		// context is static, so each new panel replaces it for all instances.
		context = app; // 保存主程序实例引用
		currentIndex = 0; // 当前选中索引初始化为0(即第一个槽位)
		game = new ChessGame(app); // 创建预览组件
		slotState = new int[8]; // 初始化8个槽位的状态数组
		slotNames = new String[8]; // 初始化8个槽位的名称数组
		slotData = new byte[8][]; // 初始化8个槽位的数据数组
		slotDirection = new int[8]; // 初始化8个槽位的方向数组
		slotSide = new int[8]; // 初始化8个槽位的所属方数组
		slotCode = new int[8]; // 初始化8个槽位的操作代码数组

		// 初始化每个槽位为默认状态
		for (int i = 0; i < 8; i++) {
			slotState[i] = 0; // 初始状态为0
			slotNames[i] = ""; // 初始名称为空字符串
			slotData[i] = null; // 初始无额外数据
			slotDirection[i] = 1; // 初始方向为1
			slotSide[i] = 1; // 初始所属方为1
			slotCode[i] = 0; // 初始操作代码为0
		}
	}

	// Load all shared resources once.
	static void loadImages(BaseCanvas owner) throws Exception {
		// 游戏窗口图片,包含各种标记和符号
		gameWindowImage = Image.createImage("/gamewnd.png");
		// 数字图片,包含0-9的数字字符
		numberImage = Image.createImage("/number.png");
		// 剩余时间条图片
		barImage = Image.createImage("/barrest.png");

		// 加载各主题的棋子图片
		slotImages = new Image[imagePaths.length];
		// imagesLoaded turns true only if every image loaded; any createImage failure leaves it
		// false.
		for (int i = 0; i < imagePaths.length; i++) {
			slotImages[i] = Image.createImage(imagePaths[i]);
		}

		// 标记图片已加载完成
		imagesLoaded = true;
	}

	// Apply one slot configuration - figures out the state, direction,
	// data and code from the given parameters.
	// 参数说明:
	//   idx: 槽位索引(0-7)
	//   playerType: 槽位类型(0-3)
	//   name: 槽位对应的名称
	//   isRed: 所属方标志(true对应1, false对应-1)
	//   moveMode: 子状态
	//   pieceType: 用于映射操作代码的类型值
	//   info: 未使用
	//   data: 槽位的详细数据
	void setSlot(int idx, int playerType, String name, boolean isRed,
			int moveMode, int pieceType, Date info, byte[] data) {
		// 存储槽位名称
		slotNames[idx] = name;
		// 初始化代码
		slotCode[idx] = 0;
		// 根据isRed参数确定所属方(1或-1)
		if (isRed) {
			slotSide[idx] = 1;
		} else {
			slotSide[idx] = -1;
		}
		// 根据槽位类型进行不同的处理分支
		switch (playerType) {
		case 0:
			// 清空数据,设置为状态0
			slotData[idx] = null;
			slotState[idx] = 0;
			break;
		// slotDirection changes only for moveMode 1 and 2; every other mode keeps the value left
		// by an earlier call.
		case 1:
			// 子状态不为0时保存详细数据
			if (moveMode != 0)
				slotData[idx] = data;
			// With moveMode 0 the earlier slotData is kept rather than cleared. An unlisted
			// moveMode leaves slotState unchanged from the previous call.
			switch (moveMode) {
			case 0:
				slotState[idx] = 0;
				break;
			case 1:
				// 根据所属方选择状态1或2
				if (isRed)
					slotState[idx] = 1;
				else
					slotState[idx] = 2;
				// 方向设置为1
				slotDirection[idx] = 1;
				break;
			case 2:
				if (isRed)
					slotState[idx] = 2;
				else
					slotState[idx] = 1;
				// 方向设置为-1
				slotDirection[idx] = -1;
				break;
			case 3:
				// 根据所属方选择状态3或4
				if (isRed) {
					slotState[idx] = 3;
				} else {
					slotState[idx] = 4;
				}
				// 映射到操作代码
				slotCode[idx] = codeFor(pieceType, playerType, true);
				break;
			case 4:
				// 根据所属方选择状态4或3
				if (isRed) {
					slotState[idx] = 4;
				} else {
					slotState[idx] = 3;
				}
				slotCode[idx] = codeFor(pieceType, playerType, false);
				break;
			case 5:
				slotState[idx] = 5;
				slotCode[idx] = codeFor(pieceType, playerType, false);
				break;
			}
			break;

		// Cases 2 and 3 set the state without regard to isRed, although slotSide was already
		// updated above.
		case 2:
			switch (moveMode) {
			case -1:
				slotState[idx] = 6;
				break;
			case 0:
				slotState[idx] = 7;
				break;
			case 1:
				slotState[idx] = 8;
				break;
			}
			break;

		case 3:
			slotState[idx] = 9;
			break;
		}
	}

	// 将类型值映射为操作代码
	int codeFor(int code, int playerType, boolean isRed) {
		// The boolean picks the 52x or 77x family. setSlot passes true for moveMode 3 and false
		// for 4 and 5, whatever the side.
		switch (code) {
		case 0:
			return 0;
		case 1:
			// 为true时返回521, 否则返回777
			if (isRed)
				return 521;
			else
				return 777;
		// setSlot always passes playerType 1, so from there code 2 gives 522 or 778.
		case 2:
			// playerType为5时返回263
			if (playerType == 5)
				return 263;
			// 其他情况:为true时返回522, 否则返回778
			if (isRed)
				return 522;
			else
				return 778;
		case 3:
			// 为true时返回523, 否则返回779
			if (isRed)
				return 523;
			else
				return 779;
		case 4:
			return 262;
		case 5:
			return 257;
		case 6:
			return 258;
		case 7:
			return 259;
		case 8:
			return 260;
		case 9:
			return 261;
		case 10:
			return 263;
		}
		// 未识别的类型值返回0
		return 0;
	}

	// 选择并显示指定索引槽位的数据
	void select(int index) throws Exception {
		// 更新当前选中的槽位索引
		currentIndex = index;

		// Feed the chosen slot data into the preview
		game.loadGame(slotData[index]);
		// currentIndex is already updated if index is outside 0 to 7 and slotData[index] throws.
		game.startSelection();

		// 所属方为-1且图片已加载时让黑方在下方显示
		if (slotSide[index] == -1 && imagesLoaded) {
			// Black is put at the bottom only for side -1, and only once loadImages has finished.
			game.whiteAtBottom = false;
		} else {
			game.whiteAtBottom = true;
		}
	}

	// Switch between the three display themes (real / simple / symbol).
	static void setTheme(int mode) {
		// 更新当前主题索引
		themeIndex = mode;

		// 替换ChessBoard使用的棋子图片
		ChessBoard.pieceSheet = slotImages[themeIndex];
		// loadImages must have run first or slotImages is null. A failure here is swallowed, so
		// the theme and piece sheet change anyway.
		try {
			ChessGame.loadImages();
		} catch (Exception ex) {
			// Ignore
		}
	}

	// ─────────────────────────────────────────────────────────────────────
	// Drawing routines - all rendering is done here.
	// ─────────────────────────────────────────────────────────────────────

	// Draw the panel background (shadow, border and fill).
	void drawBackdrop(Graphics gc, int x, int y, int side) throws Exception {
		// 重置裁剪区域
		BaseCanvas.resetClip(gc);

		// 绘制阴影 - 向右下偏移3个像素
		gc.setColor(paletteTable[themeIndex][6]);
		// The order shadow, border, fill matters: each rectangle paints over the previous one. The
		// side length is dialogOffsets[side][0] * 8 + 4, so 20 gives 164 px; the shadow shows as a 3 px
		// strip on the right and bottom.
		gc.fillRect(x - 2 + 3, y - 2 + 3, dialogOffsets[side][0] * 8 + 4,
				dialogOffsets[side][0] * 8 + 4);

		// 绘制边框
		gc.setColor(paletteTable[themeIndex][4]);
		gc.fillRect(x - 2, y - 2, dialogOffsets[side][0] * 8 + 4, dialogOffsets[side][0] * 8 + 4);

		// 用内部填充色覆盖中心区域,形成边框效果
		gc.setColor(paletteTable[themeIndex][5]);
		gc.fillRect(x - 1, y - 1, dialogOffsets[side][0] * 8 + 2, dialogOffsets[side][0] * 8 + 2);
	}

	// Draw the status header below the preview window.
	void drawHeader(Graphics gc, int x, int y, int side) throws Exception {
		// 计算状态栏的左上角绘制位置
		int headerX = x - 2;
		// Y坐标在预览区下方2个像素处
		int headerY = y + dialogOffsets[side][0] * 8 + 2;

		// headerY sits on the backdrop's bottom edge. For dialogOffsets[side][0] = 20 the backdrop
		// covers y-2 to y+161, so the header starts at y+162.
		BaseCanvas.resetClip(gc);
		// 绘制状态栏阴影
		gc.setColor(paletteTable[themeIndex][6]);
		// The header is 180x20, the same size as a row panel. The step number below is (moveCount +
		// earlierMoves) / 2 + 1; moveCount 3 and earlierMoves 4 give 7 / 2 + 1 = 4.
		gc.fillRect(headerX + 3, headerY + 3, 180, 20);
		// 填充状态栏背景和边框
		fillPanel(gc, headerX, headerY, 180, 20, paletteTable[themeIndex][15]);

		// Show the step number at the left
		drawNumber(gc, headerX + 36, headerY + 5, (game.moveCount + game.earlierMoves) / 2 + 1);
		// 在数字旁边显示方向标志
		drawFlag(gc, headerX + 37, headerY + 3, game.position.sideToMove);

		// 所属方与当前方向相同时显示固定文本,否则显示槽位名称
		String displayText;
		if (slotSide[currentIndex] == game.position.sideToMove) {
			displayText = AppMain.getString(AppMain.TEXT_YOUR_MOVE);
		} else {
			displayText = slotNames[currentIndex];
		}
		nameFont.drawText(gc, displayText, headerX + 65, headerY + 4, 4 | 16);
	}

	// 绘制数字 - 从右向左逐位显示
	// 每个数字占用8个像素的宽度
	void drawNumber(Graphics gc, int x, int y, int num) {
		// Digits are right-aligned ending at x. For 123 they land at x-24, x-16 and x-8. The
		// do-while makes 0 draw a single "0".
		do {
			// 计算下一个数字字符的位置
			x -= 8;
			// 提取个位数并显示该数字
			drawDigit(gc, x, y, num % 10);
			// 移除已显示的个位数字
			num /= 10;
			// 继续处理剩余的更高位数字,直到num为0(即使num=0也会显示一个0)
		} while (num != 0);
	}

	// 绘制单个字符 - 数字位图中每个字符占8像素宽
	void drawDigit(Graphics gc, int x, int y, int index) {
		// 仅在裁剪区域内时绘制
		if (BaseCanvas.clipTo(gc, x, y, 8, 11)) {
			// x坐标减去index*8来选择对应字符
			gc.drawImage(numberImage, x - (8 * index), y, 4 | 16);
		}
	}

	// 绘制方向标志
	void drawFlag(Graphics gc, int x, int y, int dir) {
		// 将方向(1或其他)转换为矩形区域索引
		int rectIndex;
		// Only dir 1 picks rect 0; every other value, not just -1, picks rect 1.
		if (dir == 1)
			rectIndex = 0;
		else
			rectIndex = 1;
		// 仅在裁剪区域内时绘制
		if (BaseCanvas.clipTo(gc, x, y, frameRegions[rectIndex][2], frameRegions[rectIndex][3])) {
			gc.drawImage(gameWindowImage, x - frameRegions[rectIndex][0], y - frameRegions[rectIndex][1], 4 | 16);
		}
	}

	// Draw the preview of the selected slot.
	void drawSlot(Graphics gc, int x, int y) throws Exception {
		game.drawPieces(gc, x, y, 0);
	}

	// Reload the preview.
	void refresh() throws Exception {
		game.startSelection();
	}

	// Pass a key to the game of this slot.  Returns true once a move
	// was made; the slot code is then updated with the side to move
	// temporarily reversed.
	boolean playMove(int keyBits, int keyCode, int event) throws Exception {
		// The side to move is negated only while evaluateResult() is read, so the stored code is
		// taken from the opposite side's view. It is negated back before returning, so sideToMove
		// is unchanged afterwards. Unary minus yields an int, hence the cast back to byte.
		if (game.handleAction(keyBits, keyCode, event)) {
			// 临时反转方向
			game.position.sideToMove = (byte) (-game.position.sideToMove);
			// 更新槽位代码
			slotCode[currentIndex] = game.evaluateResult();
			// 恢复方向
			game.position.sideToMove = (byte) (-game.position.sideToMove);
			return true;
		}
		return false;
	}

	// Commit the chosen action to the board store.
	void commitChoice(SnapClient net, int x, int y) throws Exception {
		game.toggleSide();
		// action和detail记录当前的操作信息
		int action = -1, detail = 0;
		// 获取最后操作状态
		slotCode[currentIndex] = game.evaluateResult();
		// 将操作代码翻译成动作和明细值
		switch (getCode()) {
		// getCode() reads slotCode, so the refresh from game.evaluateResult() just above must come
		// first.
		case 0:
			// 根据该槽位是否被标记选择动作
			action = net.getGameStore().isLocal(currentIndex) ? 2 : 1;
			detail = 0;
			break;
		case 521:
			action = 3;
			detail = 1;
			break;
		case 777:
			action = 4;
			detail = 1;
			break;
		case 262:
			action = 5;
			detail = 4;
			break;
		case 257:
			action = 5;
			detail = 5;
			break;
		case 258:
			action = 5;
			detail = 6;
			break;
		case 259:
			action = 5;
			detail = 7;
			break;
		case 260:
			action = 5;
			detail = 8;
			break;
		case 261:
			action = 5;
			detail = 9;
			break;
		// Codes 522, 778, 523, 779 and 263 land here and keep action -1 and detail 0, unless the
		// occupied-cell check below changes them.
		default:
			// 其他代码被忽略
			break;
		}

		// An occupied cell always gets detail 3, whatever the switch chose. The action is replaced
		// only when the cell is also locked; otherwise the switch's action is kept.
		if (!net.getGameStore().hasTimeLeft(currentIndex)) {
			detail = 3;
			if (net.getGameStore().isActive(currentIndex)) {
				// 已标记时动作为4,否则为3
				if (net.getGameStore().isLocal(currentIndex))
					action = 4;
				else
					action = 3;
			}
		}

		// Apply the action to the board store
		net.getGameStore().updateAsset(currentIndex, game.saveState(), action, x, y,
				detail);
	}

	// Commit the default action to the board store.
	void commitDefault(SnapClient net, int x, int y) throws Exception {
		// The default commit always stores detail 2: action 4 for direction 1, otherwise 3.
		int action = -1;
		// 根据方向决定动作
		if (game.position.sideToMove == 1) {
			action = 4;
		} else
			action = 3;
		net.getGameStore().updateAsset(currentIndex, game.saveState(), action, x,
				y, 2);
	}

	// Start reviewing the moves of the preview.
	void beginReview() throws Exception {
		game.beginReview();
	}

	// Draw the card view (backdrop + cursor + header).
	void drawCard(Graphics gc, int x, int y) throws Exception {
		// 绘制面板背景(阴影+边框)
		drawBackdrop(gc, x, y, 1);
		// 绘制游标
		game.drawBoard(gc, x, y, 1);
		// 绘制状态栏
		drawHeader(gc, x, y, 1);
	}

	// Get the currently stored code for this slot.
	int getCode() throws Exception {
		return slotCode[currentIndex];
	}

	// Restart the preview.
	void restart() throws Exception {
		game.restart();
	}

	// Returns the game result after a key in the game on this phone.
	int processInput(int keyBits, int keyCode, int event) throws Exception {
		return game.processInput(keyBits, keyCode, event);
	}

	// Draw the card view (same layout as drawCard).
	void drawCardPlain(Graphics gc, int x, int y) throws Exception {
		// 绘制面板背景(阴影+边框)
		drawBackdrop(gc, x, y, 1);
		// 绘制游标
		game.drawBoard(gc, x, y, 1);
		// 绘制状态栏
		drawHeader(gc, x, y, 1);
	}

	// Release the preview.
	void flush() throws Exception {
		game.clearPosition();
	}

	// Steps the reviewed game back or forward; returns the result of a forward step.
	int stepReview(int keyBits, int keyCode, int event) throws Exception {
		return game.undoNavigate(keyBits, keyCode, event);
	}

	// Draw the card with optional arrow indicators.
	// Arrows are hidden while bit 2 of the frame counter is set.
	void drawCardWithHint(Graphics gc, int x, int y, boolean hint) throws Exception {
		// 绘制面板背景
		drawBackdrop(gc, x, y, 1);
		// 绘制当前帧
		game.drawSelection(gc, x, y, 1);
		// 绘制状态栏
		drawHeader(gc, x, y, 1);
		if (hint && (BaseCanvas.frameCounter & 2) == 0) {
			drawArrows(gc, x, y, 1);
		}
	}

	// Draw the left/right arrows flanking the step number.
	void drawArrows(Graphics gc, int x, int y, int side) throws Exception {
		// arrowY must match headerY in drawHeader or the arrows drift off the header. Glyphs 10
		// and 11 of the number strip hold the arrows.
		int arrowX = x - 2;
		// Y坐标与drawHeader中的一样
		int arrowY = y + dialogOffsets[side][0] * 8 + 2;

		// 当前帧大于0时绘制向左箭头(表示可以后退)
		if (game.moveCount > 0)
			drawDigit(gc, arrowX + 4, arrowY + 5, 10);
		// 当前帧未到最后一帧时绘制向右箭头(表示可以前进)
		if (game.moveCount < game.undoFloor)
			drawDigit(gc, arrowX + 55, arrowY + 5, 11);
	}

	// 返回预览组件是否处于最后一步
	boolean isAtLastMove() {
		return game.isAtUndoFloor();
	}

	// Draw one row of the slot list (name + status icons for that slot).
	// 根据不同的状态使用不同的颜色和图标
	void drawRow(Graphics gc, int x, int y, int idx) {
		// 微调坐标位置
		y += 3;
		// State 1 rows are drawn at x-10 and all others at x+10, a 20 px shift that tells state 1
		// apart.
		x += 30;
		// 获取该槽位的名称字符串
		String name = slotNames[idx];
		// 获取该槽位的所属方
		int dir = slotSide[idx];

		// 获取该槽位当前的状态
		int state = slotState[idx];

		// 各状态使用的背景颜色
		int bgA = paletteTable[themeIndex][11];
		int bgB = paletteTable[themeIndex][12];
		int bgC = paletteTable[themeIndex][13];
		switch (state) {
		// States 0 and 6 to 9 return early. States 0 and 6 to 8 show context.getLabel(state);
		// state 9 shows the slot name. Any other state draws nothing.
		case 0:
			fillPanel(gc, x + 10, y, 180, 20, bgC);
			drawPlainName(gc, x + 10, y,
					context.getLabel(state));
			return;
		case 1:
			fillPanel(gc, x - 10, y, 180, 20, bgA);
			// 绘制所属方标记
			drawMarkers(gc, x - 10, y, dir);
			// 绘制该槽位的名称
			drawName(gc, x - 10, y, name, false);
			drawTick(gc, x - 10, y, 3);
			drawHighlight(gc, x - 10, y, 0);
			// 绘制剩余时间等级图标
			drawRank(gc, x - 10, y, idx);
			break;
		case 2:
			fillPanel(gc, x + 10, y, 180, 20, bgB);
			drawMarkers(gc, x + 10, y, dir);
			drawName(gc, x + 10, y, name, true);
			drawTick(gc, x + 10, y, 4);
			drawHighlight(gc, x + 10, y, 1);
			drawRank(gc, x + 10, y, idx);
			break;
		case 3:
			fillPanel(gc, x + 10, y, 180, 20, bgB);
			drawMarkers(gc, x + 10, y, dir);
			drawName(gc, x + 10, y, name, true);
			drawTick(gc, x + 10, y, 0);
			drawButton(gc, x + 10, y, 1);
			break;
		case 4:
			fillPanel(gc, x + 10, y, 180, 20, bgB);
			drawMarkers(gc, x + 10, y, dir);
			drawName(gc, x + 10, y, name, true);
			drawTick(gc, x + 10, y, 0);
			drawButton(gc, x + 10, y, 0);
			break;
		case 5:
			fillPanel(gc, x + 10, y, 180, 20, bgB);
			drawMarkers(gc, x + 10, y, dir);
			drawName(gc, x + 10, y, name, true);
			drawTick(gc, x + 10, y, 1);
			break;
		case 6:
		case 7:
		case 8: // 这三种状态绘制文本标签和右侧图标
			fillPanel(gc, x + 10, y, 180, 20, bgC);
			drawPlainName(gc, x + 10, y,
					context.getLabel(state));
			drawCross(gc, x + 10, y, 2);
			return;
		case 9:
			fillPanel(gc, x + 10, y, 180, 20, bgC);
			drawPlainName(gc, x + 10, y, name);
			drawCross(gc, x + 10, y, 3);
			return;

		}
	}

	// Draw a filled row panel (background with borders).
	void fillPanel(Graphics gc, int x, int y, int w, int h, int fill) {
		// 重置裁剪区域以允许完整绘制
		BaseCanvas.resetClip(gc);
		// Outer outline
		gc.setColor(paletteTable[themeIndex][8]);
		gc.fillRect(x + 0, y + 0, 1, h - 1);
		gc.fillRect(x + 1, y + 0, w - 2, 1);
		gc.fillRect(x + 3, y + h - 3, w - 6, 1);
		gc.fillRect(x + w - 3, y + 3, 1, h - 5);
		// Mid border
		gc.setColor(paletteTable[themeIndex][9]);
		gc.fillRect(x + 1, y + 2, 1, h - 4);
		gc.fillRect(x + w - 2, y + 2, 1, h - 4);
		gc.fillRect(x + 1, y + 1, w - 2, 1);
		gc.fillRect(x + 1, y + h - 2, w - 2, 1);
		// Inner border
		gc.setColor(paletteTable[themeIndex][10]);
		gc.fillRect(x + 2, y + 2, 1, h - 4);
		gc.fillRect(x + 3, y + 2, w - 5, 1);
		gc.fillRect(x + 0, y + h - 1, w - 1, 1);
		gc.fillRect(x + w - 1, y + 0, 1, h);
		// Interior fill - 用指定颜色填充内部区域
		gc.setColor(fill);
		// The interior is 6 px smaller each way, so a 180x20 panel fills 174x14 at (x+3, y+3). w
		// and h need to be at least 6.
		gc.fillRect(x + 3, y + 3, w - 6, h - 6);
	}

	// Draw the two side markers at the left of a row.
	void drawMarkers(Graphics gc, int x, int y, int side) {
		// leftIndex和rightIndex用于选择在rects数组中的索引
		int leftIndex, rightIndex;
		// Side 1 uses rects 0 and 3, any other side 1 and 2. Rects 0 and 1 are the same ones
		// drawFlag uses.
		if (side == 1) {
			leftIndex = 0;
			rightIndex = 3;
		} else {
			leftIndex = 1;
			rightIndex = 2;
		}
		// 绘制第一个标记
		int markerX = x + checkRegions[0][0];
		int markerY = y + checkRegions[0][1];
		// 仅在裁剪区域内时绘制
		if (BaseCanvas.clipTo(gc, markerX, markerY, frameRegions[leftIndex][2], frameRegions[leftIndex][3])) {
			gc.drawImage(gameWindowImage, markerX - frameRegions[leftIndex][0], markerY - frameRegions[leftIndex][1], 4 | 16);
		}
		// 绘制第二个标记
		markerX = x + checkRegions[1][0];
		markerY = y + checkRegions[1][1];
		if (BaseCanvas.clipTo(gc, markerX, markerY, frameRegions[rightIndex][2], frameRegions[rightIndex][3])) {
			gc.drawImage(gameWindowImage, markerX - frameRegions[rightIndex][0], markerY - frameRegions[rightIndex][1], 4 | 16);
		}
	}

	// Draw the slot name text.
	void drawName(Graphics gc, int x, int y, String label, boolean useAlt) {
		// useAlt true selects nameFont and false selects altFont. Only state 1 rows pass false.
		if (useAlt)
			nameFont.drawText(gc, label, x + 59, y + 5, 4 | 16);
		else
			altFont.drawText(gc, label, x + 59, y + 5, 4 | 16);
	}

	// Draw plain text further left (used for rows without markers).
	void drawPlainName(Graphics gc, int x, int y, String label) {
		nameFont.drawText(gc, label, x + 19, y + 5, 4 | 16);
	}

	// Draw the right-side indicator
	void drawCross(Graphics gc, int x, int y, int idx) {
		x += tailRegions[1][0];
		y += tailRegions[1][1];
		if (BaseCanvas.clipTo(gc, x, y, 13, 12))
			gc.drawImage(gameWindowImage, x - numberRegions[idx][0], y - numberRegions[idx][1], 4 | 16);
	}

	// Draw the left-side indicator
	void drawTick(Graphics gc, int x, int y, int idx) {
		x += tailRegions[0][0];
		y += tailRegions[0][1];
		if (BaseCanvas.clipTo(gc, x, y, 13, 12))
			gc.drawImage(gameWindowImage, x - numberRegions[idx][0], y - numberRegions[idx][1], 4 | 16);
	}

	// Draw the action button
	void drawButton(Graphics gc, int x, int y, int idx) {
		// iconRegion holds the source x, y, w, h in [0..3], then one x,y offset pair per button
		// from index 4. idx 1 reads [6] and [7].
		x += iconRegion[4 + 2 * idx];
		y += iconRegion[4 + 2 * idx + 1];
		if (BaseCanvas.clipTo(gc, x, y, iconRegion[2], iconRegion[3]))
			gc.drawImage(gameWindowImage, x - iconRegion[0], y - iconRegion[1], 4 | 16);
	}

	// 绘制红色高亮矩形
	void drawHighlight(Graphics gc, int x, int y, int idx) {
		// 重置裁剪区域
		BaseCanvas.resetClip(gc);
		// 设置矩形填充颜色为红色
		gc.setColor(0xFF0000);
		// slotRegions[idx][0], [1]: 矩形相对于(x,y)的偏移量
		// slotRegions[idx][2], [3]: 矩形的宽度和高度
		gc.fillRect(x + slotRegions[idx][0], y + slotRegions[idx][1], slotRegions[idx][2], slotRegions[idx][3]);
	}

	// Draw the rank icon for a row, chosen from the remaining time.
	void drawRank(Graphics gc, int x, int y, int idx) {
		if (context.status == 2)
			return;

		// A negative hour value means there is no time to show.
		int hours = context.getRemainingHours(idx);
		int tenMinutes = context.getRemainingTenMinutes(idx);

		if (hours < 0)
			return;

		// 确定等级
		int rank;
		// Ladder by hours: 0h with 0 tens of minutes gives 4, under 3h gives 3, under 6h gives 2,
		// under 12h gives 1, else 0. Five hours gives rank 2. It must stay in step with
		// drawStatus.
		if (hours == 0 && tenMinutes == 0)
			rank = 4;
		else if (hours < 3)
			rank = 3;
		else if (hours < 6)
			rank = 2;
		else if (hours < 12)
			rank = 1;
		else
			rank = 0;

		// digitRegions[rank] gives the source corner in gameWindowImage of a 7x11 icon.
		if (BaseCanvas.clipTo(gc, x + 169, y + 5, 7, 11))
			gc.drawImage(gameWindowImage, x + 169 - digitRegions[rank][0], y + 5 - digitRegions[rank][1], 4 | 16);
	}

	// Draw the remaining-time bar for the current slot.
	void drawStatus(Graphics gc, int x, int y) {
		int state = slotState[currentIndex];

		// 仅在状态1或2时绘制
		if (state != 1 && state != 2)
			return;

		// 获取剩余时间(小时和十分钟)
		int hours = context.getRemainingHours(currentIndex);
		int tenMinutes = context.getRemainingTenMinutes(currentIndex);

		// 如果没有时间信息,则不绘制
		if (hours < 0)
			return;

		// 确定等级
		int rank;
		// Same ladder as drawRank; rank selects a 12 px row of barImage.
		if (hours == 0 && tenMinutes == 0)
			rank = 4;
		else if (hours < 3)
			rank = 3;
		else if (hours < 6)
			rank = 2;
		else if (hours < 12)
			rank = 1;
		else
			rank = 0;

		// Two bar pieces come from barImage columns 73 (10 wide) and 70 (3 wide), both on the
		// rank's row.
		int left = x - 41;
		int top = y;
		if (BaseCanvas.clipTo(gc, left, top, 10, 12))
			gc.drawImage(barImage, left - 73, top - 12 * rank, 4 | 16);

		left = x - 17;
		if (BaseCanvas.clipTo(gc, left, top, 3, 12))
			gc.drawImage(barImage, left - 70, top - 12 * rank, 4 | 16);

		// 绘制剩余小时
		drawTwoDigits(gc, x - 31, y, hours, rank);

		// 绘制剩余十分钟
		drawTwoDigits(gc, x - 14, y, tenMinutes, rank);
	}

	// Draw a two-digit number using barrest digits
	// at the bar's y level for each rank.
	void drawTwoDigits(Graphics gc, int x, int y, int val, int rank) {
		// 绘制十位数字
		int rectIndex = val / 10;
		// Digits are 7x12 cells. For val 47 the tens glyph 4 is offset 28 px and the units glyph
		// 7, at x+7, is offset 49 px.
		if (BaseCanvas.clipTo(gc, x, y, 7, 12))
			gc.drawImage(barImage,
					x - 7 * rectIndex, y - 12 * rank, 4 | 16);

		// 绘制个位数字
		rectIndex = val % 10;
		if (BaseCanvas.clipTo(gc, x + 7, y, 7, 12))
			gc.drawImage(barImage,
					x + 7 - 7 * rectIndex, y - 12 * rank,
					4 | 16);
	}
}
