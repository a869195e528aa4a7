package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScreen extends GameLoader {
	public static String[] hintLines;
	static GameObject menuSheet;
	static GameObject effectSprite;
	static GameObject auxEffect;
	static GameObject fourthItem;
	static GameObject chargeEffect;
	static GameObject frameSheetFull;
	static GameObject frameSheetHalf;
	static Sprite spriteSheet;
	static Sprite frameRegion;
	static Sprite itemIcons;
	static Sprite buttonRegionA;
	static Sprite armorIcon;
	static Sprite buttonRegionC;
	static Sprite buttonRegionD;
	static Sprite backgroundSheet;
	static Sprite buttonRegionF;
	static Sprite buttonRegionG;
	static Sprite buttonRegionH;
	static Image shadowImage;
	static Image barFrame;
	static Image iconImage;
	static Image barFill;
	static Image barTile;
	static int[] levelCounts2 = new int[4];
	static int[] savedBounds = new int[6];
	static String[] productDescriptions = {
			"星辰工坊出品+--龙之怒-圣灵骑士--++全新45度视觉RPG大作，经典古欧洲背景！龙的传说延续骑士的经典，驾驭威龙所向披靡！++",
			"星辰工坊出品+--雷霆战机2012--++未来空间战争，你将成为银河系联合舰队中的一员！重现经典雷电战机，驾驭超级机器人，感受真实的爆炸效果，灵巧的操控感觉，超爽的空中格斗。++",
			"星辰工坊出品+--大话西游之月光宝盒--++原汁原味无厘头，亦步亦趋超爆笑，电影正版授权，星辰工坊年度巨献，只为永远的经典《大话西游》！++" };
	static String[] urlKeys = { "Tj1Url", "Tj2Url", "Tj3Url" };
	static TextPager dialogBox;
	static EquipItem cardMenu;
	static boolean dialogPending;
	static String playerName;
	public static boolean actionPending;
	static String currentHeroName;
	static String[] messages = new String[8];
	static byte[] optionTargets = new byte[8];
	static int score;
	static int lives;
	static int menuState2;
	static int[] layout = new int[6];
	static int highlightIndex;
	static int delay;
	static int actionType;
	static boolean charPanelOpen;
	static int charRecordIndex;
	static int recordOffset;
	static boolean isOver;
	static boolean autoMode;
	static int cursorX;
	static int battleState;
	static int energy;
	static boolean enemySide;
	static int level;
	static BattleUnit actor;
	static int commandCount;
	static int modeCode;
	static int currentScene2;
	static int progress;
	static int selectedIndex;
	static int selectedIndex2;
	static int escapeMode;
	static int activeTab;
	static boolean titleShown;
	static boolean titleReady;
	public static int gameState = 0;
	static int listScroll;
	public static final String[] mainMenuLabels = { "新游戏", "继续游戏", "更多精彩", "声音", "帮助", "关于", "退出" };
	public static boolean menuOpened = false;
	static boolean helpShown = false;
	static boolean aboutShown = false;
	static boolean exitConfirm = false;
	static int creditsTick = 0;
	static int difficulty = 1;
	static int fadeLevel = 0;
	static int fadeStep = 2;
	static boolean soundChanged = false;
	static byte pendingKey = -1;
	static int columnWidth = 60;
	static int bottomBarHeight = 120;
	static int tileCount;
	static int reserved;
	static int animPhase = 0;
	static int animStep = 0;
	static int animTimer = 0;
	static int animSpeed = 1;
	static boolean needsClear = true;
	public static Image backgroundImage;
	public static String[] commandNames;
	public static int cameraX;
	public static int cameraY = 0;
	public static int horizonY = 180;
	public static boolean blendEnabled = false;
	static int overlayColor = 0x99000000;
	public static int perspectiveScale = 1774;
	public static short[][] spriteTable = new short[100][4];
	static boolean fxEnabled = false;
	Image[] dotImages;
	Image dotSource;
	int[][] dotX;
	int[][] dotY;
	int dotRows = 2;
	int dotCols = 3;
	int dotDirection;
	static int[] bonusTable;
	static String[] tabNames = { "角色", "内功", "装备", "物品", "任务", "商城" };
	static boolean inSubMenu = false;
	static boolean inSelection = false;
	static String[] equipTabs = { "装备", "技能" };
	static int blinkFrame;
	int frameCounter = 0;
	int[] cursors = new int[5];
	int selectedItem;
	boolean isDragging = false;
	int buyCount;
	boolean isSelecting = false;
	static String[] optionLabels = { "保存游戏", "读取游戏", "声音", "获取金钱", "神器商店", "获取飞行", "游戏帮助", "回主菜单"};
	static int optionIndex;
	static boolean inSpecialMode = false;
	static int[] offsetsA = { 42, 41, 40, 39 };
	static int[] offsetsB = { -2, 54, -3, -56 };
	static int[] offsetsC = { -56, -7, 57, -6 };
	static int menuState = 0;
	static int[] dotPositions = { 0, -27, 15, -21, 25, -9, 25, 8, 16, 21, 0, 27, -16, 22, -25, 9, -24, -9, -15, -21 };
	static final String[] attrNames = { "天运", "添加人物血上限", "阳极", "添加人物攻击力", "内元", "添加人物蓝上限", "阴聚", "添加人物防御力" };
	static int attrIndex = 0;
	static final String[] statNames = { "血上限", "攻击力", "蓝上限", "防御力" };
	static final int[] statCaps = { 5, 5, 5, 3 };
	static BattleUnit rngHelper = null;
	static int holdCounter;
	static boolean isNight = false;
	public static int repeatDelay = 10;
	static boolean isBusy;
	static boolean isReady;
	static int itemOffset;
	static int listCursor;
	public int targetIndex;
	BattleUnit helperRng = null;
	static boolean buyPending = false;
	static boolean isVip = false;
	static boolean hasDoubleExp = false;
	static int activeTab2 = 1;
	static boolean menuActive = true;
	String[] shopLabels = { "获取金钱", "获取等级卡", "双倍经验卡", "解除等级上限", "获取飞行", "获取打折卡" };
	public final int stateIdle;
	public final int stateRun;
	public final int stateJump;
	public final int stateFall;
	public final int stateHurt;
	public final int stateDead;
	static int focusIndex;
	public static int expMultiplier = 1;
	public static byte flightState = -1;
	public static boolean hasShield = false;
	public static boolean continueRequested = false;
	public static boolean discountEnabled = false;
	static int[] paletteIndex;
	public static final String[] bonusTexts = { "获取游戏币10000两", "获取后全部人物等级提升3级", "获取后经验掉落为原来的2倍", "获取后可解除40级等级上限", "获取后,实现不遇敌", "获取后,支付金币时打4折" };
	Image pageBackground;
	Image pageIcon;
	Image pageFrame;
	public static int gridSize = 40;
	int[] xPoints;
	int[] yPoints;
	int[] dxTable;
	int[] dyTable;
	int startY;
	int[][] spawnTable;
	int bgScroll;
	public static int sessionCount = 0;
	public static boolean isRegistered;
	public static boolean isPurchased;
	int idleTimer;
	public int hudX;
	public int hudY;
	static boolean buyDialogOpen = false;
	int maxHealth;
	String[] menuLabels;
	static String[] yesNoLabels = { "是", "否" };
	int menuCursor;
	static boolean insufficientFunds = false;
	static int dialogWidth = 120;
	static int dialogHeight = 220;
	static String[] dialogLabels = { "金钱不足", "是否发送短信购买金钱？" };
	static int dialogOffset;
	static boolean isHelpOpen = false;
	static int panelWidth = 120;
	static int panelMaxHeight = 220;
	static String[] hintLabels = { "试玩阶段可以随意使", "用复活功能，是否使用？" };
	static String[] confirmLabels = { "是", "否" };
	static int hoverRow;
	static int hoverCol = 0;
	static String[] mainCommands = { "买入", "卖出", "技能", "使用", "战斗商店", "帮助", "关于" };
	public static final String[] actionNames = { "购买", "卖出", "使用", "技能", "取消", "攻击", "逃跑", "防御" };
	static final short[][] commandTable = { { 0, 4, 4, 0 }, { 1, 5, 4, 0 }, { 5, 6, 3, 7, 2, 8, 0, 12, 6, 10, 7, 9, 0, 11 } };
	static boolean isAutoBattle = true;
	static int[] comboCounts = new int[4];
	static int[] comboTimers = new int[4];
	static int[] comboLevels = new int[4];
	static boolean hasSaved = false;
	public static short[] actionCosts;
	static boolean isSoundFx = true;
	static boolean isDebugDraw = false;
	static boolean battleFinished = false;
	static int pauseCounter = 0;
	static int endCounter = 0;
	static boolean isBossFight = false;
	static int bossHp;
	static int bossMaxHp;
	static int[] jumpTable = { 0, 18, 18, 24, 24, 18, 30, 16, 0 };
	static String[][] labelGrid = {{ "[ ", "] ", "{ ", "} " }, { "武器", "盔甲", "坐骑" }};
	static int lastSelected = -1;
	static int lastHover;
	public BattleScreen() {
		this.stateIdle = 0;
		this.stateRun = 1;
		this.stateJump = 2;
		this.stateFall = 3;
		this.stateHurt = 4;
		this.stateDead = 5;
		this.pageBackground = null;
		this.pageIcon = null;
		this.pageFrame = null;
		this.xPoints = new int[] { 35, 88, 140 };
		this.yPoints = new int[] { 16, 14, 5, 1, -3, -2, 0x2 };
		this.dxTable = new int[] { 16, 12, 2, -8, -12 };
		this.dyTable = new int[] { 18, 15, -2, 0 };
		this.startY = 72;
		// Each row holds three value pairs and then a duration; the first and last rows use 500
		// and 1000 where the rest use gridSize. Two rows carry an extra eighth value. All rows
		// read yPoints and dyTable, so those arrays must be built before this one.
		this.spawnTable = new int[][] { { 2, this.yPoints[6], 0, this.yPoints[6], 1, this.yPoints[6], 500 }, { 2, this.yPoints[2], 0, this.yPoints[2], 1, this.yPoints[2], gridSize }, { 2, this.yPoints[1], 0, this.yPoints[1], 1, this.yPoints[1], gridSize },
				{ 2, this.yPoints[0], 0, this.yPoints[0], 1, this.yPoints[0], gridSize, 2 }, { -1, this.dyTable[0], -1, this.dyTable[0], -1, this.dyTable[0], gridSize }, { -1, this.dyTable[0], 5, this.dyTable[0], -1, this.dyTable[0], gridSize },
				{ -1, this.dyTable[0], 5, this.dyTable[1], -1, this.dyTable[0], gridSize }, { -1, this.dyTable[0], 5, this.dyTable[2], -1, this.dyTable[0], gridSize }, { -1, this.dyTable[0], 5, this.dyTable[3], -1, this.dyTable[0], gridSize }, { -1, this.dyTable[0], 5, this.dyTable[0], -1, this.dyTable[0], gridSize },
				{ -1, this.dyTable[0], 5, this.dyTable[1], 5, this.dyTable[0], gridSize, 1 }, { -1, this.dyTable[0], 5, this.dyTable[2], 5, this.dyTable[1], gridSize }, { 5, this.dyTable[0], 5, this.dyTable[3], 5, this.dyTable[2], gridSize }, { 5, this.dyTable[1], 5, this.dyTable[0], 5, this.dyTable[3], gridSize },
				{ 5, this.dyTable[2], 5, this.dyTable[1], 5, this.dyTable[0], gridSize }, { 5, this.dyTable[3], 5, this.dyTable[2], 5, this.dyTable[1], gridSize }, { 5, this.dyTable[0], 5, this.dyTable[3], 5, this.dyTable[2], gridSize }, { 5, this.dyTable[1], 5, this.dyTable[0], 5, this.dyTable[3], gridSize },
				{ 5, this.dyTable[2], 2, this.yPoints[0], 5, this.dyTable[0], gridSize }, { 5, this.dyTable[3], 2, this.yPoints[1], 5, this.dyTable[1], gridSize }, { 5, this.dyTable[0], 2, this.yPoints[2], 5, this.dyTable[2], gridSize },
				{ 5, this.dyTable[1], 2, this.yPoints[3], 5, this.dyTable[3], gridSize }, { 5, this.dyTable[2], 2, this.yPoints[4], 5, this.dyTable[0], gridSize }, { 5, this.dyTable[3], 2, this.yPoints[5], 5, this.dyTable[1], gridSize },
				{ 3, this.yPoints[0], 2, this.yPoints[6], 5, this.dyTable[2], gridSize }, { 3, this.yPoints[1], 2, this.yPoints[6], 5, this.dyTable[3], gridSize }, { 3, this.yPoints[2], 2, this.yPoints[6], 5, this.dyTable[0], gridSize },
				{ 3, this.yPoints[3], 2, this.yPoints[6], 5, this.dyTable[1], gridSize }, { 3, this.yPoints[4], 2, this.yPoints[6], 5, this.dyTable[2], gridSize }, { 3, this.yPoints[5], 2, this.yPoints[6], 5, this.dyTable[3], gridSize },
				{ 4, this.yPoints[0], 2, this.yPoints[6], 3, this.yPoints[6], gridSize }, { 4, this.yPoints[1], 2, this.yPoints[6], 3, this.yPoints[6], gridSize }, { 4, this.yPoints[2], 2, this.yPoints[6], 3, this.yPoints[6], gridSize },
				{ 4, this.yPoints[6], 2, this.yPoints[6], 3, this.yPoints[6], 1000 } };
		this.bgScroll = 0;
		this.idleTimer = 0;
		this.maxHealth = 100;
		this.menuLabels = new String[] { "花费500金币开启宝箱", "开启宝箱" };
		// The sine table is filled last, after all instance tables are in place.
		initSineTable();
	}
	public void onPause() {
	}
	public void onResume() {
	}
	// Slanted falling streaks across the whole screen.
	public static void drawStars(Graphics graphics) {
		int roll = MathUtil.randomRange(0, 100);
		// No int is both above 97 and below 4, so this full-screen flash fill is never drawn.
		if (roll > 97 && roll < 4) {
			graphics.setColor(199 * 256 * 256 + 244 * 256 + 250);
			graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		}
		// The table is built at class load, so this rebuild runs only if spriteTable has been set
		// to null elsewhere.
		if (spriteTable == null) {
			spriteTable = new short[100][4];
			for (int i = 0; i < spriteTable.length; i++) {
				spriteTable[i][0] = (short) MathUtil.randomRange(20, GameCanvas.screenWidth + 50);
				spriteTable[i][1] = (short) MathUtil.randomRange(0, GameCanvas.screenHeight);
				spriteTable[i][2] = (short) MathUtil.randomRange(1, 10);
				spriteTable[i][3] = (short) MathUtil.randomRange(1, 8);
			}
		}
		for (int i = 0; i < spriteTable.length; i++) {
			// A streak that has left the bottom or drifted past the left edge is respawned just
			// above the top, with a new length and a new fall speed.
			if (spriteTable[i][1] > GameCanvas.screenHeight || spriteTable[i][0] < 0) {
				spriteTable[i][0] = (short) MathUtil.randomRange(20, GameCanvas.screenWidth + 50);
				spriteTable[i][1] = (short) -10;
				spriteTable[i][2] = (short) MathUtil.randomRange(1, 15);
				spriteTable[i][3] = (short) MathUtil.randomRange(3, 10);
			}
			spriteTable[i][1] += spriteTable[i][3];
			// Every streak drifts 3 pixels left per frame while it falls by its own speed, which
			// gives the slant of the motion.
			spriteTable[i][0] -= 3;
			graphics.setColor(255 * 256 * 256 + 255 * 256 + 255);
			// The horizontal slant is length * 1024 / perspectiveScale. With the default 1774, a
			// length of 10 leans back about 5 pixels, so a larger perspectiveScale gives more
			// upright streaks.
			graphics.drawLine(spriteTable[i][0], spriteTable[i][1], spriteTable[i][0] - (spriteTable[i][2] << 10) / perspectiveScale, spriteTable[i][1] + spriteTable[i][2]);
		}
	}
	public void drawDots(Graphics graphics) {
		if (dotSource == null) {
			this.dotSource = GameCanvas.loadImage("/res/dian.png");
		}
		// The two dot images and their start positions are built once, on the first frame after
		// the image loads. If loading fails, every later call draws nothing.
		if (this.dotImages == null && this.dotSource != null) {
			// dotImages has dotRows entries but only indexes 0 and 1 are filled, so dotRows must
			// stay 2.
			dotImages = new Image[dotRows];
			dotImages[0] = Image.createImage(dotSource, 0, 0, 11, 11, 0);
			dotImages[1] = Image.createImage(dotSource, 12, 2, 7, 7, 0);
			dotX = new int[dotRows][dotCols];
			dotY = new int[dotRows][dotCols];
			for (int i = 0; i < dotRows; i++) {
				for (int j = 0; j < dotCols; j++) {
					dotX[i][j] = BattleUnit.randomInt(GameCanvas.screenWidth);
					dotY[i][j] = BattleUnit.randomInt(GameCanvas.areaHeight);
				}
			}
		}
		if (dotImages != null) {
			// The direction is re-rolled every frame, so dots jitter left and right instead of
			// drifting one way. The added step is -1 + direction; because nextInt can be negative,
			// direction is -1, 0 or 1, so the step is -2, -1 or 0.
			dotDirection = BattleUnit.rng.nextInt() % 2;
			for (int i = 0; i < dotRows; i++) {
				for (int j = 0; j < dotCols; j++) {
					graphics.drawImage(dotImages[i], dotX[i][j], dotY[i][j], 20);
					dotX[i][j] += -1 + dotDirection;
					dotY[i][j] += 2;
					// A dot that leaves either side is reset to the top at a new random column.
					if (dotX[i][j] < 0 || dotX[i][j] > GameCanvas.screenWidth) {
						dotY[i][j] = 0;
						dotX[i][j] = BattleUnit.randomInt(GameCanvas.screenWidth);
					}
					// A dot that falls past the screen bottom wraps to the top the same way.
					if (dotY[i][j] < 0 || dotY[i][j] >= GameCanvas.screenHeight) {
						dotY[i][j] = 0;
						dotX[i][j] = BattleUnit.randomInt(GameCanvas.screenWidth);
					}
				}
			}
		}
	}
	// Random flickering vertical lines clipped to the background area.
	public void drawAxes(Graphics graphics) {
		// The clip keeps the flicker lines inside the background image, skipping a 22-pixel band
		// at the top and 2 pixels at the bottom. backgroundImage must be non-null here.
		graphics.setClip(0, 20 + 2, GameCanvas.screenWidth, this.backgroundImage.getHeight() - (20 + 4));
		int x1 = BattleUnit.randomInt(GameCanvas.screenWidth);
		int y1 = BattleUnit.randomInt(this.backgroundImage.getHeight());
		// The test % 2 == 0 gives grey for rolls 0 and 2, about two thirds of the time. The % 3 ==
		// 0 test below gives grey only for roll 0. Every other roll draws in black.
		graphics.setColor((BattleUnit.randomInt(3) % 2 == 0) ? 150 * 256 * 256 + 145 * 256 + 141 : 0);
		graphics.drawLine(x1, y1, x1, y1 + BattleUnit.randomInt(5));
		graphics.drawLine(x1, y1, x1, y1);
		int x2 = BattleUnit.randomInt(GameCanvas.screenWidth);
		int y2 = BattleUnit.randomInt(this.backgroundImage.getHeight());
		graphics.setColor((BattleUnit.randomInt(3) % 3 == 0) ? 150 * 256 * 256 + 145 * 256 + 141 : 0);
		graphics.drawLine(x2, y2, x2, y2 + BattleUnit.randomInt(5));
		graphics.drawLine(x2, y2, x2, y2);
		int x3 = BattleUnit.randomInt(GameCanvas.screenWidth);
		int y3 = BattleUnit.randomInt(this.backgroundImage.getHeight());
		graphics.setColor((BattleUnit.randomInt(3) % 2 == 0) ? 150 * 256 * 256 + 145 * 256 + 141 : 0);
		graphics.drawLine(x3, y3, x3, y3 + BattleUnit.randomInt(5));
		graphics.drawLine(x3, y3, x3, y3);
		int x4 = BattleUnit.randomInt(GameCanvas.screenWidth);
		graphics.setColor((BattleUnit.randomInt(3) % 3 == 0) ? 150 * 256 * 256 + 145 * 256 + 141 : 0);
		// These lines run from a random point below y=10 to a random height inside the background,
		// so they can be long and point either way. The clip still trims them.
		graphics.drawLine(x4, 10 + BattleUnit.randomInt(GameCanvas.screenHeight), x4, BattleUnit.randomInt(this.backgroundImage.getHeight()));
		int x5 = BattleUnit.randomInt(GameCanvas.screenWidth);
		graphics.setColor((BattleUnit.randomInt(3) % 3 == 0) ? 150 * 256 * 256 + 145 * 256 + 141 : 0);
		graphics.drawLine(x5, 10 + BattleUnit.randomInt(GameCanvas.screenHeight), x5, BattleUnit.randomInt(this.backgroundImage.getHeight()));
		// The clip is restored so later drawing is not confined to the background band.
		GameCanvas.setClipToScreen(graphics);
	}
	public static void fillRectColor(Graphics graphics, int x, int y, int w, int h, int color) {
		graphics.setColor(color);
		graphics.fillRect(x, y, w, h);
	}
	/**
	 * Draws a tiled bordered panel from spriteSheet: a solid fill, tiled edges, four corner
	 * pieces, then an optional shadow piece. spriteSheet must be loaded before this is called.
	 */
	public static void drawFramePanel(Graphics graphics, int x, int y, int w, int h, boolean withShadow) {
		int[] insets = new int[6];
		// Bounds of frame 0 go into insets; index 2 serves as the border width and index 3 as the
		// border height for every step below.
		spriteSheet.computeBounds(insets, 0);
		graphics.setColor(247 * 256 * 256 + 251 * 256 + 227);
		graphics.fillRect(x + insets[2], y + insets[3], w - 2 * insets[2], h - (insets[3] << 1));
		// Ceiling division so the top and bottom edge tiles cover the whole inner width, with the
		// last tile allowed to overrun. For example, inner width 50 with 12-pixel tiles gives 5
		// tiles, not 4. A zero tile width here would divide by zero.
		int colCount = (w - 2 * insets[2]) % insets[2] == 0 ? (w - 2 * insets[2]) / insets[2] : (w - 2 * insets[2]) / insets[2] + 1;
		for (int col = 0; col < colCount; col++) {
			spriteSheet.drawSequence(graphics, 6, x + insets[2] + col * insets[2], y + insets[2], false);
			spriteSheet.drawSequence(graphics, 7, x + insets[2] + col * insets[2], y + h, false);
		}
		// Same ceiling division for the left and right edge tiles over the inner height, so a
		// partial last row is still drawn.
		int rowCount = (h - (insets[3] << 1)) % insets[3] == 0 ? (h - (insets[3] << 1)) / insets[3] : (h - (insets[3] << 1)) / insets[3] + 1;
		for (int row = 0; row < rowCount; row++) {
			spriteSheet.drawSequence(graphics, 2, x, y + insets[3] * 2 + insets[3] * row, false);
			spriteSheet.drawSequence(graphics, 3, x + w - insets[2], y + insets[3] * 2 + insets[3] * row, false);
		}
		spriteSheet.drawSequence(graphics, 0, x, y + insets[3], false);
		spriteSheet.drawSequence(graphics, 1, x + w - insets[2], y + insets[3], false);
		spriteSheet.drawSequence(graphics, 4, x, y + h, false);
		spriteSheet.drawSequence(graphics, 5, x + w - insets[2], y + h, false);
		// Frame 0's border width and height are saved here because the computeBounds call below
		// overwrites insets with frame 8's bounds.
		int borderW = insets[2];
		int borderH = insets[3];
		spriteSheet.computeBounds(insets, 8);
		// The shadow piece is drawn only when the inner height (h minus two border heights) can
		// hold one full piece of frame 8; insets now holds frame 8's bounds, so borderW and
		// borderH keep frame 0's values for this placement.
		if (withShadow && h - (borderH << 1) >= insets[3]) {
			spriteSheet.drawSequence(graphics, 8, x + w - borderW - insets[2], y + insets[3] + borderW, false);
		}
	}
}
