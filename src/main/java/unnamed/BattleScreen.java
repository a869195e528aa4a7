/*
 * Runs the game's per-frame scene machine and most of its menu screens: updateScene switches on
 * currentScene, draws that scene and reads its keys, and setScene or changeScene moves between
 * scenes while loading what the next one needs. Nearly all state lives in static fields that
 * persist across frames, so a menu opened on one frame is drawn and handled on later frames until
 * clearPending or a key closes it; that covers dialog rows in messages, optionTargets and layout,
 * and the shop list in cardMenu. Item and skill data are rows of 13 shorts in
 * GameTables.itemTable, addressed either as id * 13 + field or through a stored record offset +
 * field. Field play, the pause tabs, the system menu and the turn-based battle in paintBattle all
 * run inside scene 6, while shops, save records and dialog prompts have scenes of their own.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Central scene state machine: updateScene draws the current scene and handles its key input, and
 * most screen state lives in statics shared with other screens.
 */
// Dialog boxes, reward messages, the paged text panel and a sine table.
public class BattleScreen extends GameLoader {
	/**
	 * Wrapped lines of one randomly picked tip. changeScene fills it when the loading scene
	 * starts, and updateScene draws it under the progress bar on every loading frame.
	 */
	public static String[] hintLines;
	/**
	 * Left null until the first switch to scene 4. changeScene tests it to run the one-time menu
	 * asset setup, and its sheet becomes spriteSheet, the source of almost every frame, bar and
	 * cursor piece drawn here.
	 */
	static GameObject menuSheet;
	static GameObject memberSpriteA;
	static GameObject memberSpriteB;
	/**
	 * Sprite for the party row under the cursor, created with variant 4 and shown with animation
	 * typeId + 4. memberSpriteA and memberSpriteB draw the first and second unselected rows,
	 * chosen by drawPlayerPanel's plainIndex.
	 */
	static GameObject cursorMemberSprite;
	/**
	 * Effect object for battle command 11. It is created on first use, rendered at three offsets
	 * around the leader in battle state 11, then released and set back to null when that state
	 * ends.
	 */
	static GameObject chargeEffect;
	/**
	 * Frame drawn 76 pixels above the directional battle menu; its sheet is kept as frameRegion
	 * for the menu background.
	 */
	static GameObject frameSheetFull;

    // Highlight drawn over the selected slot of the directional menu.
	static GameObject menuSlotHighlight;
	/**
	 * Shared menu sheet. Sequences 0 to 8 build panels in drawFramePanel, 10 to 13 the cursor
	 * brackets and 32 to 34 the one-pixel bar fills; other sequences are icons and markers.
	 * computeBounds on a sequence puts its width in entry 2 and its height in entry 3.
	 */
	static Sprite spriteSheet;

    // Background of the directional menu.
	static Sprite frameRegion;
	/**
	 * Icon sheet for items; the sequence drawn for an item is field 8 of its itemTable row.
	 */
	static Sprite itemIcons;
	/**
	 * portraitA to portraitH are loaded together in changeScene the first time the menu opens.
	 * drawCharPanel picks one by the low byte of a page entry, and paintBattle picks one by the
	 * acting member's typeId.
	 */
	static Sprite portraitA;
	static Sprite portraitB;
	static Sprite portraitC;
	static Sprite portraitD;
	static Sprite portraitE;
	static Sprite portraitF;
	static Sprite portraitG;
	static Sprite portraitH;
	/**
	 * Main menu background, loaded when scene 4 is entered and set back to null when the loading
	 * scene starts.
	 */
	static Image shadowImage;
	/**
	 * barTile, barFrame, iconImage and barFill are cut once from the same loading sheet in
	 * changeScene and drawn by the loading scene.
	 */
	static Image barFrame;
	static Image iconImage;
	static Image barFill;
	static Image barTile;
	/**
	 * List rectangle for drawShop and buildShopList as x, y, width and height; drawShop rewrites
	 * it on every call before using it.
	 */
	static int[] listRect = new int[4];

    // Copy of the dialog bounds used while drawing.
	static int[] savedBounds = new int[6];
	/**
	 * Three promotional text blocks in which '+' marks a line break; urlKeys holds one key for
	 * each, in the same order.
	 */
	static String[] productDescriptions = {
			"星辰工坊出品+--龙之怒-圣灵骑士--++全新45度视觉RPG大作，经典古欧洲背景！龙的传说延续骑士的经典，驾驭威龙所向披靡！++",
			"星辰工坊出品+--雷霆战机2012--++未来空间战争，你将成为银河系联合舰队中的一员！重现经典雷电战机，驾驭超级机器人，感受真实的爆炸效果，灵巧的操控感觉，超爽的空中格斗。++",
			"星辰工坊出品+--大话西游之月光宝盒--++原汁原味无厘头，亦步亦趋超爆笑，电影正版授权，星辰工坊年度巨献，只为永远的经典《大话西游》！++" };
	static String[] urlKeys = { "Tj1Url", "Tj2Url", "Tj3Url" };

    // Text pager for the panel text.
	static TextPager dialogBox;

    // Item used for sizing dialog areas (uses rowHeight metric).
	static EquipItem cardMenu;
	/**
	 * Set by changeScene when dialog scene 11, 12, 13 or 16 is entered. drawDialog loads the text
	 * into dialogBox once and clears it, so the text is laid out only on the first frame of the
	 * dialog.
	 */
	static boolean dialogPending;
	/**
	 * Text shown under a shop list by drawItemLabel. updateItemLabel sets it, and it becomes empty
	 * when nothing is selected.
	 */
	static String itemLabelText;

    // True when a dialog is displayed and awaiting input.
	public static boolean actionPending;

    // Title shown above the dialog's lines.
	static String dialogTitle;

    // Message text lines for each option row.
	static String[] messages = new String[8];

    // Action codes mapped to each option row in the dialog box.
	static byte[] optionTargets = new byte[8];

    // Item record offset or unit index the dialog acts on.
	static int dialogTarget;

    // Number of visible option rows in the dialog box.
	static int dialogRowCount;

    // Dialog kind; 2 selects the directional menu.
	static int dialogMenuIndex;

    // Dialog box layout: x, y, width, height and two extra values.
	static int[] layout = new int[6];

    // Selected row, or -1 when the dialog has no selection.
	static int highlightIndex;
	/**
	 * Reset to 0 by showMenu each time a dialog opens.
	 */
	static int delay;

    // Last selected action code, -1 for none.
	static int actionType;

    // True while the text panel is open.
	static boolean charPanelOpen;

    // Record index shown in the panel.
	static int charRecordIndex;

    // Record offset within the record (for paging).
	static int recordOffset;

    // True when the portrait is drawn on the left side.
	static boolean portraitOnLeft;
	/**
	 * True while a battle runs. setBattleMode sets it and passes it to TileMap; while it is set,
	 * scene 6 calls paintBattle every frame and skips the free field keys.
	 */
	static boolean autoMode;
	/**
	 * Team slot whose reward is being shown. The reward pages step it through the party, and
	 * setBattleMode seeds it with the slot passed in.
	 */
	static int cursorX;
	/**
	 * State of the battle machine in paintBattle: 0 waits for a command, 1 acts on it, 2 picks a
	 * target, 3 applies, 4 waits for the animation, 5, 6 and 100 run an enemy turn, 7 shows
	 * rewards, 8 flees, and 11 and 17 are timed pauses.
	 */
	static int battleState;
	/**
	 * During a command this is the itemTable record offset of the chosen skill or item, or 0 for a
	 * plain attack; in states 7 and 8 it is reused as a frame counter.
	 */
	static int energy;
	/**
	 * True when the chosen action targets team 1, the enemies, rather than the party.
	 */
	static boolean enemySide;
	/**
	 * Team slot of the current target while one is being chosen; in reward state 7 it is the
	 * reward page number instead.
	 */
	static int level;
	/**
	 * Unit at slot level of the target team; paintBattle state 3 applies the action to it.
	 */
	static BattleUnit actor;
	static int commandCount;
	/**
	 * Start mode passed to startGame: -3 starts a new game and -2 loads from saveSlot. Both become
	 * -1 when a chapter has to be started from its first level.
	 */
	static int modeCode;
	/**
	 * Scene number that updateScene switches on. It is set through changeScene, except that scenes
	 * 0, 1 and 7 also set it directly.
	 */
	static int currentScene;
	/**
	 * Chapter index into GameConstants.chapterData; entry 0 of that chapter's row is the level
	 * loaded when the chapter starts.
	 */
	static int progress;
	/**
	 * Scene that was current when scene 8, 9, 18, 19 or 24 was entered; scenes 8 and 9 go back to
	 * it when closed.
	 */
	static int selectedIndex;
	/**
	 * Team 1 slot of the enemy taking its turn.
	 */
	static int actingEnemyIndex;
	/**
	 * Page index that scenes 14 and 15 pass to drawShop: 0 buy, 1 sell, 2 skills, 3 items, 4
	 * battle shop.
	 */
	static int shopMode;
	/**
	 * Pause tab 0 to 5, matching tabNames; drawTab dispatches on it.
	 */
	static int activeTab;
	static boolean titleShown;
	static boolean titleReady;
	/**
	 * Frame counter shared by the splash and logo scenes. Because of the post-increment tests,
	 * scene 1 holds while the old value is 0 to 40, and scene 2 continues from 42 until the old
	 * value passes 80, so the logo stays about 39 frames.
	 */
	public static int gameState = 0;
	/**
	 * Main menu entry 0 to 6 shown at the bottom; scrollSelection moves it.
	 */
	static int listScroll;
	public static final String[] mainMenuLabels = { "新游戏", "继续游戏", "更多精彩", "声音", "帮助", "关于", "退出" };
	public static boolean menuOpened = false;
	static boolean helpShown = false;
	static boolean aboutShown = false;
	static boolean exitConfirm = false;
	/**
	 * Credits ticks. Line i of the credits is drawn at screenHeight + i * 25 - creditsTick *
	 * creditsSpeed.
	 */
	static int creditsTick = 0;
	static int creditsSpeed = 1;
	/**
	 * Height of the top black bar while the scrolling sequence fades in. It grows by fadeStep per
	 * frame until it reaches 60, and the bottom bar is drawn twice as tall.
	 */
	static int fadeLevel = 0;
	static int fadeStep = 2;
	static boolean soundChanged = false;
	static byte pendingKey = -1;
	/**
	 * Final height of the top letterbox bar, and the top of the map clip while letterboxMode is
	 * set.
	 */
	static int columnWidth = 60;
	/**
	 * Final height of the bottom letterbox bar; captions are drawn inside it.
	 */
	static int bottomBarHeight = 120;
	/**
	 * Pixels added to the top bar height on each frame while the letterbox animates.
	 */
	static int tileCount;
	static int reserved;
	/**
	 * animPhase and animStep are the current top and bottom bar heights of the letterbox
	 * animation. animTimer counts caption frames, and animSpeed is the caption scroll in pixels
	 * per frame.
	 */
	static int animPhase = 0;
	static int animStep = 0;
	static int animTimer = 0;
	static int animSpeed = 1;
	/**
	 * Asks for one full black clear at the end of the next field frame; set when a new game
	 * starts.
	 */
	static boolean needsClear = true;
	/**
	 * Picture shown at the top of the intro. When it is set, drawAxes draws specks over it, and
	 * intro mode 0 stops the text with its last line on screen instead of wrapping.
	 */
	public static Image backgroundImage;
	public static String[] storyLines;
	/**
	 * Y of the first intro line. It falls by 2 each frame, and the wrap mode decides where it
	 * resets.
	 */
	public static int storyScrollY;
	public static int storyWrapMode = 0;
	/**
	 * Distance above the screen top that the intro text passes before short text wraps back to the
	 * bottom.
	 */
	public static int horizonY = 180;
	/**
	 * When set, the field and flight scenes cover the screen with overlayPixels filled with
	 * overlayColor.
	 */
	public static boolean blendEnabled = false;
    // ARGB color of the translucent full-screen overlay
	static int overlayColor = 0x99000000;
	/**
	 * Divisor for the sideways slant of each star streak: a streak of length 10 ends (10 << 10) /
	 * 1774 = 5 pixels to the left of its head.
	 */
	public static int perspectiveScale = 1774;
	/**
	 * Star streaks, each holding x, y, length and fall speed. The field scene nulls it when the
	 * stars stop, so drawStars seeds a fresh set the next time.
	 */
	public static short[][] spriteTable = new short[100][4];
	static boolean fxEnabled = false;
	/**
	 * Two particle images cut from one source, with dotRows rows of dotCols positions each in dotX
	 * and dotY; all are built on the first drawDots call that has the image.
	 */
	Image[] dotImages;
	Image dotSource;
	int[][] dotX;
	int[][] dotY;
	int dotRows = 2;
	int dotCols = 3;
	int dotDirection;
    // full-screen ARGB buffer drawn over the scene
	static int[] overlayPixels;
	static String[] tabNames = { "角色", "内功", "装备", "物品", "任务", "商城" };
	/**
	 * True while the system menu replaces the field in scene 6.
	 */
	static boolean inSubMenu = false;
	/**
	 * True while the pause tabs replace the field in scene 6.
	 */
	static boolean inSelection = false;
	static String[] equipTabs = { "装备", "技能" };
	/**
	 * Frame counter for drawCursorBlink, shared by every call.
	 */
	static int blinkFrame;
	int equipCategory = 0; // selected item category row
	int[] cursors = new int[5]; // cursor position in each item category
	int selectedItem; // item id under the cursor
	boolean pickingMember = false; // choosing who receives the selected item
	/**
	 * Index into the usable array that drawItemMenu rebuilds each frame, not an item id.
	 */
	int itemCursor;
	/**
	 * True while drawItemMenu shows the recipient picker for the item at itemCursor.
	 */
	boolean isSelecting = false;
	static String[] optionLabels = { "保存游戏", "读取游戏", "声音", "获取金钱", "神器商店", "获取飞行", "游戏帮助", "回主菜单"};
	/**
	 * Selected system menu row. Rows 0 and 1 open the record scene with it unchanged, so there it
	 * means 0 save and 1 load, choosing both the recordTitles entry and scene 19's action.
	 */
	static int optionIndex;
	/**
	 * True while the system menu shows shop page 7 in place of its rows.
	 */
	static boolean inSpecialMode = false;
	/**
	 * For each training type 0 to 3: the sprite sequence of its marker, and that marker's x and y
	 * offset from the training figure.
	 */
	static int[] trainIconFrames = { 42, 41, 40, 39 };
	static int[] trainIconDx = { -2, 54, -3, -56 };
	static int[] trainIconDy = { -56, -7, 57, -6 };
	/**
	 * State of drawUpgradeMenu: 0 picks a hero, 1 picks a type, 2 confirms the cost.
	 */
	static int menuState = 0;
	/**
	 * Ten (dx, dy) pairs around the training figure, one per training level; entries i * 2 and i *
	 * 2 + 1 place the dot for level i.
	 */
	static int[] dotPositions = { 0, -27, 15, -21, 25, -9, 25, 8, 16, 21, 0, 27, -16, 22, -25, 9, -24, -9, -15, -21 };
	/**
	 * Name and effect pairs per training type; type t uses index t * 2 for its name and t * 2 + 1
	 * for its effect.
	 */
	static final String[] attrNames = { "天运", "添加人物血上限", "阳极", "添加人物攻击力", "内元", "添加人物蓝上限", "阴聚", "添加人物防御力" };
	static int textScrollY = 0;
	static final String[] statNames = { "血上限", "攻击力", "蓝上限", "防御力" };
	static final int[] trainPercentPerLevel = { 5, 5, 5, 3 };
	/**
	 * Hero shown by the training screen, fetched again from traineeIndex on every frame.
	 */
	static BattleUnit trainee = null;
	static int traineeIndex;
	static boolean isNight = false;
	/**
	 * Horizontal offset of marquee text in drawTextLine. List moves set it to 10, 15 or 20 so the
	 * scroll restarts near the left.
	 */
	public static int textScrollX = 10;
	/**
	 * True while paintEquipScreen lists the items that fit one equipment slot.
	 */
	static boolean isBusy;
	/**
	 * True while paintEquipScreen shows the target picker for a healing skill.
	 */
	static boolean isReady;
	/**
	 * First visible row of a windowed list; the selected entry is itemOffset + listCursor.
	 */
	static int itemOffset;
	/**
	 * Row within the visible window of the current list.
	 */
	static int listCursor;
	/**
	 * Party slot chosen in the recipient pickers; up and down wrap it over teamCounts[0].
	 */
	public int targetIndex;
	/**
	 * Party member under the cursor in paintEquipScreen's list, kept for its detail view.
	 */
	BattleUnit selectedMember = null;
	/**
	 * itemGridActive and equipGridActive are set while the item or equipment grid has the keys;
	 * menuActive is set while the tab row has them instead.
	 */
	static boolean itemGridActive = false;
	static boolean equipGridActive = false;
	/**
	 * False shows paintEquipScreen's party list; true shows the chosen member's equipment or skill
	 * view.
	 */
	static boolean memberDetailShown = false;
	/**
	 * Detail view of paintEquipScreen: 1 equipment, 2 skills.
	 */
	static int memberTab = 1;
	static boolean menuActive = true;
	/**
	 * Six purchase rows of the shop tab. paletteIndex maps each visible row to one of these, and
	 * bonusTexts holds the matching descriptions.
	 */
	String[] shopLabels = { "获取金钱", "获取等级卡", "双倍经验卡", "解除等级上限", "获取飞行", "获取打折卡" };
	public final int stateIdle;
	public final int stateRun;
	public final int stateJump;
	public final int stateFall;
	public final int stateHurt;
	public final int stateDead;
	/**
	 * Absolute row itemOffset + listCursor of the shop tab, updated by moveSelection(true) and
	 * read on confirm.
	 */
	static int focusIndex;

    // Multiplier applied to experience gain.
	public static int expMultiplier = 1;
	/**
	 * -1 while the story has not opened flight, 0 when it can be bought, 1 once owned; the '*' key
	 * flies only at 1.
	 */
	public static byte flightState = -1;
	public static boolean hasShield = false;
	public static boolean continueRequested = false;

    // When true, shops charge 40% of the price.
	public static boolean discountEnabled = false;
	/**
	 * Maps each visible shop-tab row to a shopLabels index. Scene 6 refills it as 0, 1, 2 and so
	 * on whenever the tabs or the system menu open.
	 */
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
    /**
     * Top-left corner of the purchase panel, recomputed by drawMenuPanel on every frame.
     */
    public int hudX, hudY;
	/**
	 * True while the field shows the treasure purchase panel or, when insufficientFunds is also
	 * set, the money dialog.
	 */
	static boolean buyDialogOpen = false;
	static boolean inFieldMode = true;
	static boolean noClamp;
	/**
	 * While set, the leader's visibility flips on every field frame.
	 */
	static boolean blinkOn;
	/**
	 * Set by refreshParty so that the next idle field frame caches the leader's stats again.
	 */
	static boolean needsStats;
	/**
	 * Set when the leader lands after flying, cleared when flight starts.
	 */
	static boolean flagSet;
	/**
	 * Set while flight is pending or a landing is refused; cleared on landing.
	 */
	static boolean pendingDialog;
	static boolean waitingChoice;
	static boolean promptVisible;
	/**
	 * Party row under the cursor in paintEquipScreen; it wraps over teamCounts[0].
	 */
	static int cursor;
	/**
	 * Party slot whose stats the shop pages show; opening the system menu resets it to 0.
	 */
	static int memberIndex;
	static int scrollOffset;
	static int skillOffset;
	/**
	 * Leader's stats 20, 25, 11 and 16, cached on an idle field frame after refreshParty.
	 */
	static int statStrength;
	static int statAgility;
	static int statVitality;
	static int statSpirit;
	/**
	 * costAttack and costDefense sum fields 10 and 11 over the items in the leader's stats 2, 4
	 * and 6; costSpeed adds fields 11, 10 and 2 of the item in stat 2 alone.
	 */
	static int costAttack;
	static int costDefense;
	static int costSpeed;
	/**
	 * Record screen titles, indexed by optionIndex 0 or 1.
	 */
	static String[] recordTitles = { "\u4fdd\u5b58\u6e38\u620f", "\u8bfb\u53d6\u6e38\u620f" };
	/**
	 * Height in pixels of the purchase panel in drawMenuPanel; the panel is also centred on it.
	 */
	int maxHealth;
	/**
	 * Prompt lines of the purchase panel: entry 0 when the object needs gold, entry 1 when it
	 * needs a purchase.
	 */
	String[] menuLabels;
	static String[] yesNoLabels = { "是", "否" };
	/**
	 * Row 0 or 1 of the purchase panel; it wraps.
	 */
	int menuCursor;
	/**
	 * Set when a purchase fails for lack of gold. The money dialog is drawn over the screen until
	 * a choice in it clears the flag.
	 */
	static boolean insufficientFunds = false;
	/**
	 * drawMoneyDialog passes dialogHeight as the panel width and dialogWidth as its height, giving
	 * a 220 by 120 panel.
	 */
	static int dialogWidth = 120;
	static int dialogHeight = 220;
	static String[] dialogLabels = { "金钱不足", "是否发送短信购买金钱？" };
	/**
	 * Row of the money dialog: 0 buy, 1 close.
	 */
	static int dialogOffset;
	/**
	 * Set once the revive prompt has been answered, so drawSkillDialog is not shown again.
	 */
	static boolean isHelpOpen = false;
	/**
	 * drawSkillDialog passes panelMaxHeight as the panel width and panelWidth as its height,
	 * giving a 220 by 120 panel.
	 */
	static int panelWidth = 120;
	static int panelMaxHeight = 220;
	static String[] hintLabels = { "试玩阶段可以随意使", "用复活功能，是否使用？" };
	static String[] confirmLabels = { "是", "否" };
	/**
	 * Row of the revive prompt.
	 */
	static int hoverRow;
	static int hoverCol = 0;
	/**
	 * Titles of shop pages, indexed by the page number given to drawShop.
	 */
	static String[] mainCommands = { "买入", "卖出", "技能", "使用", "战斗商店", "帮助", "关于" };
	public static final String[] actionNames = { "购买", "卖出", "使用", "技能", "取消", "攻击", "逃跑", "防御" };

    // Pairs of (name index, action code) for each menu.
	static final short[][] commandTable = { { 0, 4, 4, 0 }, { 1, 5, 4, 0 }, { 5, 6, 3, 7, 2, 8, 0, 12, 6, 10, 7, 9, 0, 11 } };
	static boolean isAutoBattle = true;

    // Experience held back per unit slot while at the level cap.
	static int[] comboCounts = new int[4];

    // Selected slot of the directional menu per unit slot.
	static int[] menuSlots = new int[4];
	/**
	 * Last skill cursor per typeId, restored when the skill list is rebuilt with resetListCursor
	 * set.
	 */
	static int[] skillCursors = new int[4];
	/**
	 * Set when a skill is chosen in scene 15, so battle state 2 shows that skill's description
	 * banner; cleared on cancel or when the action is applied.
	 */
	static boolean hasSaved = false;

    // Sine table scaled by 1024, one entry per degree.
	public static short[] sineTable;
	/**
	 * While set, a lost battle with no event flag shows the revive prompt.
	 */
	static boolean isSoundFx = true;
	static boolean isDebugDraw = false;
	static boolean battleFinished = false;
	/**
	 * Frames that battle state 17 has waited; the turn passes on at 8.
	 */
	static int pauseCounter = 0;
	/**
	 * Frames that battle state 11 has waited; the rewards start once it passes 9.
	 */
	static int endCounter = 0;
	/**
	 * Chosen by pickSkill on an enemy turn. True runs script 2 in place and shows numbers over
	 * every living party member; false moves the enemy to its target and runs script 3.
	 */
	static boolean enemyUsesSkill = false;
	/**
	 * Width and offset of the scrolling description banner in battle state 2; handleCursor sets
	 * helpTextX to 15 to restart it.
	 */
	static int helpTextWidth;
	static int helpTextX;
	/**
	 * Upward lift in pixels of damage numbers for frames 1 to 8. Entry 0 is used for a critical
	 * hit, which keeps the number still.
	 */
	static int[] jumpTable = { 0, 18, 18, 24, 24, 18, 30, 16, 0 };
	/**
	 * Row 0 holds the labels that describeStats puts before fields 0 to 3; row 1 names the first
	 * three equipment slots.
	 */
	static String[][] labelGrid = {{ "[ ", "] ", "{ ", "} " }, { "武器", "盔甲", "坐骑" }};
	/**
	 * -1 when no wipe runs; otherwise how far the stripes have slid, in pixels.
	 */
	static int wipeOffset = -1;
	static int wipeStep;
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
		// The rows copy entries of yPoints and dyTable, so those arrays must be assigned above
		// this line. Each row holds three pairs of a value and an offset followed by gridSize, 500
		// or 1000, and two rows carry an eighth value.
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
		// Rebuilds the shared static sineTable each time an instance is made; sinValue and
		// cosValue read it.
		initSineTable();
	}
	public void onPause() {
	}
	public void onResume() {
	}
	// Slanted falling streaks across the whole screen.
	public static void drawStars(Graphics graphics) {
		int roll = MathUtil.randomRange(0, 100);
		if (roll > 97 && roll < 4) {
			graphics.setColor(199 * 256 * 256 + 244 * 256 + 250);
			graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		}
		// Seeds 100 streaks on the first call after the table was nulled. x goes up to screenWidth
		// + 50, so streaks can enter from beyond the right edge as they drift left.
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
			// A streak that has fallen below the screen or drifted past the left edge restarts 10
			// pixels above the top with a new x, length and speed.
			if (spriteTable[i][1] > GameCanvas.screenHeight || spriteTable[i][0] < 0) {
				spriteTable[i][0] = (short) MathUtil.randomRange(20, GameCanvas.screenWidth + 50);
				spriteTable[i][1] = (short) -10;
				spriteTable[i][2] = (short) MathUtil.randomRange(1, 15);
				spriteTable[i][3] = (short) MathUtil.randomRange(3, 10);
			}
			// Each frame a streak falls by its speed (entry 3) and drifts 3 pixels left.
			spriteTable[i][1] += spriteTable[i][3];
			spriteTable[i][0] -= 3;
			graphics.setColor(255 * 256 * 256 + 255 * 256 + 255);
			// The line runs from the head down by the length and left by (length << 10) /
			// perspectiveScale, which gives the slant.
			graphics.drawLine(spriteTable[i][0], spriteTable[i][1], spriteTable[i][0] - (spriteTable[i][2] << 10) / perspectiveScale, spriteTable[i][1] + spriteTable[i][2]);
		}
	}
	/**
	 * Loads the source image on first use; if loading gives null, nothing is built or drawn.
	 */
	public void drawDots(Graphics graphics) {
		if (dotSource == null) {
			this.dotSource = GameCanvas.loadImage("/res/dian.png");
		}
		if (this.dotImages == null && this.dotSource != null) {
			// dotRows must match the two images cut here: image 0 is an 11-pixel piece and image 1
			// a 7-pixel one.
			dotImages = new Image[dotRows];
			dotImages[0] = Image.createImage(dotSource, 0, 0, 11, 11, 0);
			dotImages[1] = Image.createImage(dotSource, 12, 2, 7, 7, 0);
			dotX = new int[dotRows][dotCols];
			dotY = new int[dotRows][dotCols];
			for (int i = 0; i < dotRows; i++) {
				for (int j = 0; j < dotCols; j++) {
					dotX[i][j] = BattleUnit.randomInt(GameCanvas.screenWidth);
					dotY[i][j] = BattleUnit.randomInt(GameCanvas.screenHeight);
				}
			}
		}
		if (dotImages != null) {
			// nextInt() % 2 can be -1, 0 or 1 because nextInt may be negative, so every dot steps
			// -2, -1 or 0 in x this frame, all in the same direction.
			dotDirection = BattleUnit.rng.nextInt() % 2;
			for (int i = 0; i < dotRows; i++) {
				for (int j = 0; j < dotCols; j++) {
					graphics.drawImage(dotImages[i], dotX[i][j], dotY[i][j], Graphics.TOP | Graphics.LEFT);
					dotX[i][j] += -1 + dotDirection;
					dotY[i][j] += 2;
					// A dot leaving either side, or reaching the bottom, restarts at the top with
					// a new x.
					if (dotX[i][j] < 0 || dotX[i][j] > GameCanvas.screenWidth) {
						dotY[i][j] = 0;
						dotX[i][j] = BattleUnit.randomInt(GameCanvas.screenWidth);
					}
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
		// Needs backgroundImage, and updateScene calls this only when it is set. The clip starts
		// 22 pixels down and ends 24 short of the picture height.
		graphics.setClip(0, 20 + 2, GameCanvas.screenWidth, this.backgroundImage.getHeight() - (20 + 4));
		int x1 = BattleUnit.randomInt(GameCanvas.screenWidth);
		int y1 = BattleUnit.randomInt(this.backgroundImage.getHeight());
		// Each of the first three specks is a vertical line of up to the random length, coloured
		// grey or black by a random test.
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
		// The last two lines run from a random y on the screen to a random y within the picture,
		// trimmed by the clip.
		graphics.drawLine(x4, 10 + BattleUnit.randomInt(GameCanvas.screenHeight), x4, BattleUnit.randomInt(this.backgroundImage.getHeight()));
		int x5 = BattleUnit.randomInt(GameCanvas.screenWidth);
		graphics.setColor((BattleUnit.randomInt(3) % 3 == 0) ? 150 * 256 * 256 + 145 * 256 + 141 : 0);
		graphics.drawLine(x5, 10 + BattleUnit.randomInt(GameCanvas.screenHeight), x5, BattleUnit.randomInt(this.backgroundImage.getHeight()));
		GameCanvas.setClipToScreen(graphics);
	}
	public static void fillRectColor(Graphics graphics, int x, int y, int w, int h, int color) {
		graphics.setColor(color);
		graphics.fillRect(x, y, w, h);
	}
	public static void drawFramePanel(Graphics graphics, int x, int y, int w, int h, boolean withShadow) {
		int[] insets = new int[6];
		// computeBounds on sequence 0 gives the border piece width in insets[2] and its height in
		// insets[3]; the edge and corner pieces are all placed using that size.
		spriteSheet.computeBounds(insets, 0);
		graphics.setColor(247 * 256 * 256 + 251 * 256 + 227);
		// The inside is filled first so that the border pieces draw over its edges.
		graphics.fillRect(x + insets[2], y + insets[3], w - 2 * insets[2], h - (insets[3] << 1));
		// Ceiling division, so a partial tile covers the remainder: an inner width of 84 with
		// 8-pixel pieces is 10 remainder 4, so 11 tiles.
		int colCount = (w - 2 * insets[2]) % insets[2] == 0 ? (w - 2 * insets[2]) / insets[2] : (w - 2 * insets[2]) / insets[2] + 1;
		for (int col = 0; col < colCount; col++) {
			spriteSheet.drawSequence(graphics, 6, x + insets[2] + col * insets[2], y + insets[3], false);
			spriteSheet.drawSequence(graphics, 7, x + insets[2] + col * insets[2], y + h, false);
		}
		int rowCount = (h - (insets[3] << 1)) % insets[3] == 0 ? (h - (insets[3] << 1)) / insets[3] : (h - (insets[3] << 1)) / insets[3] + 1;
		for (int row = 0; row < rowCount; row++) {
			// Side pieces start two piece heights down, below the top corner row.
			spriteSheet.drawSequence(graphics, 2, x, y + insets[3] * 2 + insets[3] * row, false);
			spriteSheet.drawSequence(graphics, 3, x + w - insets[2], y + insets[3] * 2 + insets[3] * row, false);
		}
		spriteSheet.drawSequence(graphics, 0, x, y + insets[3], false);
		spriteSheet.drawSequence(graphics, 1, x + w - insets[2], y + insets[3], false);
		spriteSheet.drawSequence(graphics, 4, x, y + h, false);
		spriteSheet.drawSequence(graphics, 5, x + w - insets[2], y + h, false);
		int borderW = insets[2];
		int borderH = insets[3];
		// insets is reused for sequence 8. The shadow piece is drawn only when withShadow is set
		// and the inner height is at least that piece's height, and it is placed at the bottom
		// right inside the border.
		spriteSheet.computeBounds(insets, 8);
		if (withShadow && h - (borderH << 1) >= insets[3]) {
			spriteSheet.drawSequence(graphics, 8, x + w - borderW - insets[2], y + insets[3] + borderW, false);
		}
	}
	static final int SECTION_COUNT = 6; // 6 top tabs

	// -------- Tab drawing --------
	public static void drawTabs(Graphics graphics) {
		// Tabs sit 35 pixels apart from x 20; the active one uses fonts[4] and the rest fonts[0].
		for (int tabIdx = 0; tabIdx < BattleScreen.SECTION_COUNT; tabIdx++) {
			if (tabIdx == activeTab) {
				fonts[4].draw(tabNames[tabIdx], graphics, 20 + 35 * tabIdx,
						25, Graphics.TOP | Graphics.LEFT);
			} else {
				fonts[0].draw(tabNames[tabIdx], graphics, 20 + 35 * tabIdx,
						25, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/*
	 * Character panel: portrait, name, level, HP/MP/EXP bars, crit/attack/defence
	 */
	public static void drawPlayerPanel(Graphics graphics, int panelX, int panelY, boolean selected,
			BattleUnit player, int plainIndex) {
		// --- Header row ---
		if (selected) {
			// plainIndex picks memberSpriteA (0) or memberSpriteB (1) for unselected rows, so two
			// rows do not share one object's animation state; any other value draws no sprite.
			cursorMemberSprite.setAnimation(player.typeId + 4, 1039);
			cursorMemberSprite.setPixelPosition(panelX + 33, panelY + 50, false);
			cursorMemberSprite.draw(graphics);
		} else if (plainIndex == 0) {
			memberSpriteA.setAnimation(player.typeId, 1039);
			memberSpriteA.setPixelPosition(panelX + 33, panelY + 50, false);
			memberSpriteA.draw(graphics);
		} else if (plainIndex == 1) {
			memberSpriteB.setAnimation(player.typeId, 1039);
			memberSpriteB.setPixelPosition(panelX + 33, panelY + 50, false);
			memberSpriteB.draw(graphics);
		}
		// The name is texts[stat 8], centred under the sprite.
		fonts[0]
				.draw(BattleScreen.texts[player.getStat(8)], graphics,
						panelX + 7 + 25,
						panelY + 55 + fonts[0].getHeight(),
						Graphics.TOP | Graphics.HCENTER);

		// Player level
		if (player.getStat(0) >= 99) {
			// Caps the level at 99 by writing it back to the unit, a change made while drawing.
			player.setStat(0, 99);
		}
		fonts[0].draw("等级" + player.getStat(0) + "级",
				graphics, panelX + 57, panelY + 10 + fonts[0].getHeight(),
				Graphics.TOP | Graphics.LEFT);
		fonts[1].draw("" + player.getStat(0),
				graphics, panelX + 57 + 28, panelY + 12
						+ fonts[1].getHeight(), Graphics.TOP | Graphics.LEFT);

		// --- HP / MP / EXP / Crit / POW / DEF ---
		final int roleInfoGap = 18;
		fonts[0].draw(
				"体力",
				graphics,
				panelX + 57,
				panelY
						+ 10
						+ roleInfoGap
						+ fonts[0].getHeight(),
				Graphics.TOP | Graphics.LEFT);
		fonts[1].draw(
				player.getStat(10) + "/"
						+ player.getStat(11), graphics,
				panelX + 85, panelY + 12
						+ roleInfoGap + fonts[1].getHeight(),
				Graphics.TOP | Graphics.LEFT);
		// Stat 10 over stat 11, scaled to a 62-pixel bar drawn one column at a time: 150 of 300
		// gives 31 columns.
		int barLength = ((player.getStat(10) * 62 / player
				.getStat(11)));
		for (int i = 0; i < 62; i++) {
			if (i < barLength) {
				spriteSheet.drawSequence(graphics, 34, panelX
						+ 85
						+ i, panelY + 12 + roleInfoGap
						+ fonts[1].getHeight()
						+ 3, false);
			}
		}
		// MP
		int roleInfoGap2 = 18 * 2;

		fonts[0].draw(
				"真气",
				graphics,
				panelX + 57,
				panelY
						+ 10
						+ roleInfoGap2
						+ fonts[0].getHeight(),
				Graphics.TOP | Graphics.LEFT);
		fonts[1].draw(
				player.getStat(15) + "/"
						+ player.getStat(16), graphics,
				panelX + 85, panelY + 12
						+ roleInfoGap2
						+ fonts[1].getHeight(),
				Graphics.TOP | Graphics.LEFT);
		// The same 62-pixel bar for stat 15 over stat 16.
		barLength = ((player.getStat(15) * 62 / player
				.getStat(16)));
		for (int i = 0; i < 62; i++) {
			if (i < barLength) {
				spriteSheet.drawSequence(graphics, 33, panelX
						+ 85
						+ i, panelY + 12 + roleInfoGap2
						+ fonts[1].getHeight()
						+ 3, false);
			}
		}
		// EXP
		int roleInfoGap3 = 18 * 3;
		fonts[0].draw(
				"经验",
				graphics,
				panelX + 57,
				panelY
						+ 10
						+ roleInfoGap3
						+ fonts[0].getHeight(),
				Graphics.TOP | Graphics.LEFT);
		// Shows stat 1 against levelExp for the current level, or against 0 once the level is past
		// the end of the table.
		fonts[1].draw(
				player.getStat(1) + "/"
						+ (player.getStat(0) >= GameTables.levelExp.length ? 0 : GameTables.levelExp[player.getStat(0)]), graphics,
				panelX + 85, panelY + 12
						+ roleInfoGap3
						+ fonts[1].getHeight(),
				Graphics.TOP | Graphics.LEFT);
		// Past the end of the exp table there is no requirement to divide by, so the bar is full.
		barLength = player.getStat(0) >= GameTables.levelExp.length ? 62 : ((player.getStat(1) * 62 / GameTables.levelExp[player.getStat(0)]));
		for (int i = 0; i < 62; i++) {
			if (i < barLength) {
				spriteSheet.drawSequence(graphics, 32, panelX
						+ 85
						+ i, panelY + 12 + roleInfoGap3
						+ fonts[1].getHeight()
						+ 3, false);
			}
		}

		// Crit (sum over the equipped items in slots 2, 4 and 6)
		fonts[0].draw("暴击", graphics, panelX + 153, panelY
				+ 10 + fonts[0].getHeight(),
				Graphics.TOP | Graphics.LEFT);
		// Stats 2, 4 and 6 hold item ids, and crit is the sum of field 11 over those three items.
		int critPower = GameTables.itemTable[player.getStat(2)
				* 13 + 11]
				+ (GameTables.itemTable[player.getStat(4)
						* 13 + 11])
				+ GameTables.itemTable[player.getStat(6)
						* 13 + 11];
		fonts[1].draw("" + critPower, graphics,
				panelX + 188, panelY + 13
						+ fonts[1].getHeight(), Graphics.TOP | Graphics.LEFT);

		fonts[0].draw("攻击", graphics, panelX + 153, panelY
				+ 28 + fonts[0].getHeight(),
				Graphics.TOP | Graphics.LEFT);
		// Attack and defence show stats 20 and 25 as the unit already holds them.
		fonts[1].draw("" + player.getStat(20),
				graphics, panelX + 188, panelY + 31
						+ fonts[1].getHeight(), Graphics.TOP | Graphics.LEFT);

		fonts[0].draw("防御", graphics, panelX + 153, panelY
				+ 46 + fonts[0].getHeight(),
				Graphics.TOP | Graphics.LEFT);
		fonts[1].draw("" + player.getStat(25),
				graphics, panelX + 188, panelY + 49
						+ fonts[1].getHeight(), Graphics.TOP | Graphics.LEFT);
		drawGold(graphics);

	}

	// -------- Panel background --------
	public static void fillRect(Graphics graphics, int x, int y, int w, int h) {
		// Saves the drawing colour and restores it at the end, so the caller's colour is kept.
		int saveColor = graphics.getColor();
		final int borderColor = 0xE0E6BD;
		final int lightEdge = 0xF7FBE3;
		final int midColor = 0xCAD7A8;
		final int innerInset = 3;
		// Outer border
		graphics.setColor(borderColor);
		// Three layers: the border colour over the whole rectangle, a light one-pixel frame inset
		// by 1, then the fill inset by 3 on each side.
		graphics.fillRect(x, y, w, h);
		// Inner frame
		graphics.setColor(lightEdge);
		graphics.drawRect(x + 1, y + 1, w - 3, h - 3);
		// Fill
		graphics.setColor(midColor);
		graphics.fillRect(x + innerInset, y + innerInset, w - 2 * innerInset,
				h - 2 * innerInset);
		graphics.setColor(saveColor);
	}

	public static void drawCursorBlink(Graphics graphics, int x, int y, int w,
			int h) {
		// Decorative brackets around selected item
		final int bracketInset = -3;
		int[] offs = new int[6];
		// After this update blinkFrame cycles 1 to 8 then 0, a cycle of 9 calls. On values 0 and 8
		// the brackets move 3 pixels outward, a two-call pulse. The counter is shared, so two
		// cursors on one screen advance it twice per frame.
		if (blinkFrame++ == 8) {
			blinkFrame = 0;
		}
		// Sequence 10 gives the bracket size. The left pair is placed at x and the right pair at x
		// + w minus the bracket width.
		spriteSheet.computeBounds(offs, 0x0a);
		spriteSheet.drawSequence(
				graphics,
				0x0a,
				x + (blinkFrame % 8 == 0 ? bracketInset : 0),
				y + offs[3], false);
		spriteSheet.drawSequence(
				graphics,
				12,
				x + (blinkFrame % 8 == 0 ? bracketInset : 0),
				y + h, false);

		spriteSheet.drawSequence(graphics, 0x0b, x + w - offs[2] +
				(blinkFrame % 8 == 0 ? -bracketInset : 0), y + offs[3],
				false);

		spriteSheet.drawSequence(graphics, 13, x + w - offs[2] +
				(blinkFrame % 8 == 0 ? -bracketInset : 0), y + h, false);
	}

	/*
	 * Gold indicator at the bottom of the screen
	 */
	public static void drawGold(Graphics graphics) {
		// The gold icon and amount sit 4 pixels above the bottom edge.
		final int goldY = GameCanvas.screenHeight - 4;

		spriteSheet.drawSequence(graphics, (21), 80, goldY, false);
		fonts[1].draw("" + BattleUnit.gold, graphics, 100,
				goldY - 1, Graphics.TOP | Graphics.LEFT);
	}

	/*
	 * Footer confirm/back buttons
	 */
	public static void drawConfirmButtons(Graphics graphics, String left, String right,
			int width, int height) {
		final int margin = 0;
		int[] offs = new int[6];
		spriteSheet.computeBounds(offs, 0x09);
		// yyy is the bottom of a box of the given height centred on the screen: height 220 on a
		// 320-high screen gives 270, and passing screenHeight puts the buttons on the bottom edge.
		int yyy = GameCanvas.screenHeight - ((GameCanvas.screenHeight - height) >> 1);
		int x1 = (GameCanvas.screenWidth - width) >> 1;
		int x2 = x1 + width;
		// A null or empty label leaves that side without a button.
		if (left != null && !"".equals(left)) {
			spriteSheet.drawSequence(graphics, 0x09, x1 + margin, yyy, false);
			fonts[0].draw(left, graphics, margin + x1 + 6, yyy - 4, Graphics.TOP | Graphics.LEFT);
		}
		if (right != null && !"".equals(right)) {
			spriteSheet.drawSequence(graphics, 0x09, x2 - margin - offs[2], yyy,
					false);
			fonts[0].draw(right, graphics,
					x2 - margin - 6, yyy - 4, Graphics.TOP | Graphics.RIGHT);
		}
	}

	public static void drawWindow(Graphics graphics, boolean withGold) {
		// Clears the whole screen and builds the standard window: a header panel 36 high, a middle
		// panel down to 20 above the bottom, and the two buttons on the bottom edge. withGold only
		// decides whether the middle panel gets the shadow piece.
		final int headerH = 36;
		final int footerH = 20;

		// 0) Full-screen backdrop
		final int bgColor = 0x304B30;
		fillRectColor(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, bgColor);

		// 1) Header panel
		drawFramePanel(graphics, 0, 0, GameCanvas.screenWidth, headerH, false);

		// 2) Middle panel between header and footer
		drawFramePanel(graphics, 0, headerH, GameCanvas.screenWidth, GameCanvas.screenHeight - headerH - footerH, withGold);
		// 3) Bottom confirm/back bar

		drawConfirmButtons(graphics, "确定", "返回", GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	public int countOwnedItems() {
		// Counts held item ids from 1 whose field 6 is an equipment slot type 0 to 4. Scene 6 only
		// hands the keys to the equipment grid when this is above zero.
		int count = 0;
		for (int i = 1; i < BattleUnit.itemCounts.length; i++) {
			if (BattleUnit.itemCounts[i] > 0 && typeOf(i) != -1) { // owned and has a valid type
				count++;
			}
		}
		return count;
	}

	/**
	 * Two modes share this method: while pickingMember it draws the recipient picker and handles its
	 * keys, otherwise the item grid. Category lists are rebuilt from BattleUnit.itemCounts on every
	 * call, so they always match current holdings.
	 */
	public void drawItemScreen(Graphics graphics) {
		/* 物品界面 */
		int[][] categoryLists = new int[5][37];
		if (pickingMember) {
			{// 窗口总高宽
				// Size of the picker panel, which is centred on the screen.
				final int PW = 240, PH = 180;

				// 居中后的左上角
				final int PX = (GameCanvas.centerX) - (PW / 2);
				final int PY = (GameCanvas.centerY) - (PH / 2);
				fillRectColor(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0x304B30); // 背景纯色

				drawFramePanel(graphics, PX, PY, PW, PH, true);
				// 2) 底部确定/返回
				drawConfirmButtons(graphics, "确定", "返回", PW, PH + 40);

				// One row per party member, 26 pixels apart from PY + 72.
				for (int i = 0; i < BattleUnit.teamCounts[0]; ++i) {
					BattleUnit member = BattleUnit.getTeamUnit(0, i);
					if (member == null) {
						continue;
					}
					// The switch below compares the item equipped in the matching slot (stat 2 for
					// type 0, 3 for 1, 4 for 2, 5 for 3, 6 for 4) with the selected item on fields
					// 2 and 3. The flag is 1 when the new item is higher and 2 when it is lower,
					// and the gap goes beside it.
					int difference = 0;
					int difference2 = 0;
					int difference3 = 0;
					int difference4 = 0;
					// 与此人已装备的同类物品比较攻击、防御
					switch (GameTables.itemTable[selectedItem * 13 + 6]) {
						case 0x00:
							// 武器
							if (GameTables.itemTable[member.getStat(2) * 13 + 2] > GameTables.itemTable[selectedItem * 13 + 2]) {
								difference3 = 2;
								difference4 = GameTables.itemTable[member.getStat(2) * 13 + 2]
										- GameTables.itemTable[selectedItem * 13 + 2];
							} else if (GameTables.itemTable[member.getStat(2) * 13 + 2] < GameTables.itemTable[selectedItem * 13 + 2]) {
								difference3 = 1;
								difference4 = (GameTables.itemTable[selectedItem * 13 + 2]
										- GameTables.itemTable[member.getStat(2) * 13 + 2]);
							}
							if (GameTables.itemTable[member.getStat(2) * 13 + 3] > GameTables.itemTable[selectedItem * 13 + 3]) {
								difference = 2;
								difference2 = (GameTables.itemTable[member.getStat(2) * 13 + 3]
										- GameTables.itemTable[selectedItem * 13 + 3]);
							} else if (GameTables.itemTable[member.getStat(2) * 13 + 3] < GameTables.itemTable[selectedItem * 13 + 3]) {
								difference = 1;
								difference2 = (GameTables.itemTable[selectedItem * 13 + 3]
										- GameTables.itemTable[member.getStat(2) * 13 + 3]);
							}
							break;
						case 0x01: // 防具
						case 0x03: // 帽子
							int index = 0;
							if (GameTables.itemTable[selectedItem * 13 + 6] == 0x01) {
								index = 3;
							} else {
								index = 5;
							}
							if (GameTables.itemTable[member.getStat(index) * 13 + 2] > GameTables.itemTable[selectedItem * 13 + 2]) {
								difference3 = 2;
								difference4 = GameTables.itemTable[member.getStat(index) * 13 + 2]
										- GameTables.itemTable[selectedItem * 13 + 2];
							} else if (GameTables.itemTable[member.getStat(index) * 13 + 2] < GameTables.itemTable[selectedItem * 13 + 2]) {
								difference3 = 1;
								difference4 = (GameTables.itemTable[selectedItem * 13 + 2]
										- GameTables.itemTable[member.getStat(index) * 13 + 2]);
							}
							if (GameTables.itemTable[member.getStat(index) * 13 + 3] > GameTables.itemTable[selectedItem * 13 + 3]) {
								difference = 2;
								difference2 = (GameTables.itemTable[member.getStat(index) * 13 + 3]
										- GameTables.itemTable[selectedItem * 13 + 3]);
							} else if (GameTables.itemTable[member.getStat(index) * 13 + 3] < GameTables.itemTable[selectedItem * 13 + 3]) {
								difference = 1;
								difference2 = (GameTables.itemTable[selectedItem * 13 + 3]
										- GameTables.itemTable[member.getStat(index) * 13 + 3]);
							}
							break;
						case 0x02: // 饰品
						case 0x04: // 鞋子
							if (GameTables.itemTable[selectedItem * 13 + 6] == 0x02) {
								index = 4;
							} else {
								index = 6;
							}
							if (GameTables.itemTable[member.getStat(index) * 13 + 2] > GameTables.itemTable[selectedItem * 13 + 2]) {
								difference3 = 2;
								difference4 = GameTables.itemTable[member.getStat(index) * 13 + 2]
										- GameTables.itemTable[selectedItem * 13 + 2];
							} else if (GameTables.itemTable[member.getStat(index) * 13 + 2] < GameTables.itemTable[selectedItem * 13 + 2]) {
								difference3 = 1;
								difference4 = (GameTables.itemTable[selectedItem * 13 + 2]
										- GameTables.itemTable[member.getStat(index) * 13 + 2]);
							}
							if (GameTables.itemTable[member.getStat(index) * 13 + 3] > GameTables.itemTable[selectedItem * 13 + 3]) {
								difference = 2;
								difference2 = (GameTables.itemTable[member.getStat(index) * 13 + 3]
										- GameTables.itemTable[selectedItem * 13 + 3]);
							} else if (GameTables.itemTable[member.getStat(index) * 13 + 3] < GameTables.itemTable[selectedItem * 13 + 3]) {
								difference = 1;
								difference2 = (GameTables.itemTable[selectedItem * 13 + 3]
										- GameTables.itemTable[member.getStat(index) * 13 + 3]);
							}
							break;
						default:
							break;
					}
					// Only the row at targetIndex gets the marker, and its comparison text is
					// drawn only when checkCategory accepts the member's typeId for the item's
					// field 9.
					if (i == targetIndex) {
						spriteSheet.drawSequence(graphics, 28, PX + 10, PY
								+ 72 + 26 * i, false);

						if (checkCategory(BattleUnit.getTeamUnit(0, targetIndex).typeId,
								GameTables.itemTable[selectedItem * 13 + 9])) {
							graphics.setColor(0);
							drawBattleStats(graphics, PX - 5, PY, i, selectedItem, member);
						}
					}
					// 展示名字
					fonts[0].draw(BattleScreen.texts[member.getStat(8)],
							graphics, PX + 24, PY + 72 + 26
									* i, 0);

				}
				// Three separator lines are drawn whatever the party size.
				for (int i = 0; i < 3; ++i) {
					graphics.setColor(0x84A382);
					graphics.drawLine(
							PX + 24,
							PY + 72 + 26 * i + 1,
							PX + PW - 24,
							PY + 72 + 26 * i + 1);
				}
				fonts[0].draw("给谁使用:", graphics, PX + 24, PY
						+ 32, 0);

				// 选择
				if (GameCanvas.consumeKey(16388) || GameCanvas.consumeKey(16389) || GameCanvas.consumeKey(53)) {
					// 卸下此人原有的同类装备，换上选中的物品
					switch (GameTables.itemTable[selectedItem * 13 + 6]) {
						// Confirm (keys 16388 and 16389, or the 5 key, MIDP code 53) equips the
						// item in the member's matching slot; types other than 0 to 4 do nothing.
						case 0x00:
							// 武器
						case 0x01:
							// 防具
						case 0x02:
							// 饰品
						case 0x03:
							// 帽子
						case 0x04:
							// 鞋子
							final int i = GameTables.itemTable[selectedItem * 13 + 6];
							// Field 6 of the item is its slot type t, and stat 2 + t holds the id
							// currently equipped there.
							BattleUnit member = BattleUnit.getTeamUnit(0, targetIndex);
							int index = member.getStat(2 + i);
							// If checkCategory refuses the member, or the member's level is below
							// field 12, a message shows and the method returns before anything
							// changes.
							if (!checkCategory(member.typeId, GameTables.itemTable[selectedItem * 13 + 9])) {
								// 不合适
								showMessage("请选择此人对应的装备");
								return;
							} else if (member.getStat(0) < GameTables.itemTable[selectedItem * 13 + 12]) {
								showMessage("人物等级不够");
								return;
							}
							// The order matters: the slot is emptied and its old item returned to
							// the bag, then the new item is set and one removed from the bag, with
							// stats recalculated after each step. An empty slot holds id 0, so a
							// returned empty lands in itemCounts[0], which every list skips by
							// starting at 1.
							BattleUnit.getTeamUnit(0, targetIndex).setStat(2 + i, 0);
							BattleUnit.addItem(index, 1); // 将装备物品放回背包中
							BattleUnit.getTeamUnit(0, targetIndex).recalcStats(true);
							BattleUnit.getTeamUnit(0, targetIndex).setStat(2 + i, selectedItem);
							BattleUnit.addItem(selectedItem, -1); // 物品栏中移除该物品，并改变状态
							BattleUnit.getTeamUnit(0, targetIndex).recalcStats(true);
							// 若已经全部取出了
							if (BattleUnit.itemCounts[selectedItem] <= 0
									|| cursors[equipCategory] == categoryLists[equipCategory][36]) {
								// 换到当前列表的上一位置
								cursors[equipCategory]--;
								// The cursor steps back when the stack has run out or the cursor
								// sat at the old count, because categoryLists was built before
								// this change; it stops at 0.
								if (cursors[equipCategory] < 0) {
									cursors[equipCategory] = 0;
								}
							}
							pickingMember = false;
							break;
						default:
							break;
					}
				}
				// Up and down move the target and wrap over teamCounts[0]; back closes the picker
				// without equipping.
				if (GameCanvas.consumeKey(16384)) {
					targetIndex--;
					if (targetIndex < 0) {
						targetIndex = BattleUnit.teamCounts[0] - 1;
					}
				}
				if (GameCanvas.consumeKey(16385)) {
					targetIndex++;
					if (targetIndex > BattleUnit.teamCounts[0] - 1) {
						targetIndex = 0;
					}
				}
				if (GameCanvas.consumeKey(16390)) {
					// 取消
					pickingMember = false;
				}
			}
		} else {
			// Grid of 84 cells, 12 per row, with 17-pixel columns and 18-pixel rows.
			drawWindow(graphics, true);
			drawTabs(graphics);
			final int startX = 27;
			final int startY = 50;

			// 物品格子：7行，每行12格
			for (int j = 0; j < 84; j++) {
				graphics.setColor(0x84A382);
				graphics.fillRect(
						startX + j % 12 * 17,
						startY + j / 12 * 18,
						16, 16);
				graphics.setColor(0xCAD7A8);
				graphics.fillRect(
						startX + 1 + j % 12 * 17,
						startY + 1 + j / 12 * 18,
						14, 14);
			}
			// The labels at offsets 0, 54, 72, 90 and 108 mark rows 0, 3, 4, 5 and 6, matching the
			// row formula used for the icons below.
			fonts[0].draw("武",
					graphics, 10, startY + 2
							+ fonts[0].getHeight(),
					Graphics.TOP | Graphics.LEFT);
			fonts[0].draw("防",
					graphics, 10, startY + 2 + 54
							+ fonts[0].getHeight(),
					Graphics.TOP | Graphics.LEFT);
			fonts[0].draw("饰",
					graphics, 10, startY + 2 + 72
							+ fonts[0].getHeight(),
					Graphics.TOP | Graphics.LEFT);
			fonts[0].draw("帽",
					graphics, 10, startY + 2 + 90
							+ fonts[0].getHeight(),
					Graphics.TOP | Graphics.LEFT);
			fonts[0].draw("鞋",
					graphics, 10, startY + 2 + 108
							+ fonts[0].getHeight(),
					Graphics.TOP | Graphics.LEFT);

			// Each held id goes into the list for its slot type; items of any other type are left
			// out.
			for (int i = 1; i < BattleUnit.itemCounts.length; i++) {
				// 持有的物品按类型放入对应列表，[36] 存放个数
				if (BattleUnit.itemCounts[i] > 0) {
					if (isTypeZero(i)) {
						categoryLists[0][36]++;
						categoryLists[0][categoryLists[0][36] - 1] = i;
					} else if (isTypeOne(i)) {
						categoryLists[1][36]++;
						categoryLists[1][categoryLists[1][36] - 1] = i;
					} else if (isTypeTwo(i)) {
						categoryLists[2][36]++;
						categoryLists[2][categoryLists[2][36] - 1] = i;
					} else if (isTypeThree(i)) {
						categoryLists[3][36]++;
						categoryLists[3][categoryLists[3][36] - 1] = i;
					} else if (isTypeFour(i)) {
						categoryLists[4][36]++;
						categoryLists[4][categoryLists[4][36] - 1] = i;
					}
				}
			}
			// An empty current category moves on by one per call, wrapping past 4 to 0, so a run
			// of empty lists is skipped over a few frames.
			if (equipCategory <= 4 && categoryLists[equipCategory][36] == 0) {
				equipCategory++;
			}
			if (equipCategory > 4) {
				equipCategory = 0;
			}
			for (int i = 0; i < categoryLists.length; i++) {
				for (int j = 0; j < categoryLists[i][36]; ++j) {
					// Only the category under the cursor, and only while equipGridActive is set, gets the
					// highlight, the description and the selectedItem update.
					if (equipCategory == i && equipGridActive) {
						graphics.setColor(0);
						// The row of category i is (i < 1 ? i * 2 : i + 2): category 0 starts at
						// row 0 and may use rows 0 to 2, while categories 1 to 4 start at rows 3,
						// 4, 5 and 6. The cursor adds cursor / 12 rows and cursor % 12 columns.
						graphics.drawRect(
								startX - 1 + cursors[i] % 12 * 17,
								startY - 1 + (i < 1 ? i * 2 : i + 2) * 18 + cursors[i] / 12 * 18,
								17,
								17);
						// 显示物品名与描述
						graphics.drawString(
								texts[GameTables.itemTable[categoryLists[i][cursors[i]] * 13 + 4]],
								12,
								startY + 126 + 10,
								Graphics.TOP | Graphics.LEFT);
						String description = "";
						// Category 0 shows attack, 1 and 3 show defence, and 2 and 4 show both,
						// each followed by fields 11 and 10, then the item's text field 5 and its
						// required level, field 12.
						switch (i) {
							case 0:
								description = description +
										("攻击:+" + GameTables.itemTable[categoryLists[i][cursors[i]]
										* 13 + 2]
										+ ","
										+ "暴击:+" + GameTables.itemTable[categoryLists[i][cursors[i]]
												* 13 + 11]
										+ ","
										+ "暴击率:+"
										+ GameTables.itemTable[categoryLists[i][cursors[i]]
												* 13 + 10]);
								break;
							case 1:
							case 3:
								description = description +
										("防御:+" + GameTables.itemTable[categoryLists[i][cursors[i]]
										* 13 + 3]
										+ ","
										+ "暴击:+" + GameTables.itemTable[categoryLists[i][cursors[i]]
												* 13 + 11]
										+ ","
										+ "暴击率:+"
										+ GameTables.itemTable[categoryLists[i][cursors[i]]
												* 13 + 10]);
								break;
							case 2:
							case 4:
								description = description +
										("攻击:+" + GameTables.itemTable[categoryLists[i][cursors[i]]
										* 13 + 2]
										+ ","
										+ "防御:+" + GameTables.itemTable[categoryLists[i][cursors[i]]
												* 13 + 3]
										+ ","
										+ "暴击:+" + GameTables.itemTable[categoryLists[i][cursors[i]]
												* 13 + 11]
										+ ","
										+ "暴击率:+"
										+ GameTables.itemTable[categoryLists[i][cursors[i]]
												* 13 + 10]);
								break;
							default:
								break;
						}

						description = description +
								"," + texts[GameTables.itemTable[categoryLists[i][cursors[i]] * 13 + 5]];
						String[] results = TextUtils.wrapText(description + "  所需等级:"
								+ GameTables.itemTable[categoryLists[i][cursors[i]] * 13 + 12],
								GameCanvas.screenWidth - 20, GameCanvas.font);
						for (int k = 0; k < results.length; k++) {
							graphics.drawString(results[k],
									12, startY + 126 + 10
											+ (GameCanvas.font.getHeight() * (k + 1)),
									Graphics.TOP | Graphics.LEFT);
						}

						// selectedItem is set only here, so it follows the cursor only while the
						// grid has the keys.
						selectedItem = categoryLists[i][cursors[i]];
					}

					itemIcons.drawSequence(graphics, GameTables.itemTable[categoryLists[i][j] * 13 + 8],
							startX + 2 + 17
									* (j % 12),
							startY + 2 + (i < 1 ? i * 2 : i + 2) * 18
									+ ((j / 12) * 18), false);
					// 显示个数
					fonts[1].draw(
							"" + BattleUnit.itemCounts[categoryLists[i][j]], graphics,
							startX + 14 + 17
									* (j % 12),
							startY + 2 + 12 + (i < 1 ? i * 2 : i + 2) * 18 + ((j / 12) * 18),
							(Graphics.TOP | Graphics.RIGHT));
				}
			}

			graphics.setColor(0x84A382);
			graphics.fillRect(
					5,
					startY + 126 + 5,
					GameCanvas.screenWidth - 10, 2);

			if (equipGridActive && !pickingMember) {
				// 下一项
				if (GameCanvas.consumeKey(16385)) {
					// Key 16385, down in the other lists, moves to the next non-empty category,
					// wrapping past 4 to 0, and resets every category cursor to 0.
					equipCategory++;
					while (equipCategory <= 4 && categoryLists[equipCategory][36] == 0) {
						equipCategory++;
					}
					if (equipCategory > 4) {
						equipCategory = 0;
					}
					cursors[4] = cursors[3] = cursors[2] = cursors[1] = cursors[0] = 0;
				}
				if (GameCanvas.consumeKey(16384)) {
					// Key 16384 moves back past empty categories; moving before the first one
					// leaves the grid and gives the keys back to the tab row.
					equipCategory--;
					while (equipCategory >= 0 && categoryLists[equipCategory][36] == 0) {
						equipCategory--;
					}
					if (equipCategory < 0) {
						equipCategory = 0;
						equipGridActive = false;
						menuActive = true;
					}
					cursors[4] = cursors[3] = cursors[2] = cursors[1] = cursors[0] = 0;
				}
				// 16386 and 16387 move within the category, wrapping over its count.
				if (GameCanvas.consumeKey(16386)) {
					cursors[equipCategory]--;
					if (cursors[equipCategory] < 0) {
						cursors[equipCategory] = categoryLists[equipCategory][36] - 1;
					}
				}
				if (GameCanvas.consumeKey(16387)) {
					cursors[equipCategory]++;
					if (cursors[equipCategory] >= categoryLists[equipCategory][36]) {
						cursors[equipCategory] = 0;
					}
				}
				// Back leaves the grid and resets the cursors and the category.
				if (GameCanvas.consumeKey(16390)) {
					equipGridActive = false;
					menuActive = true;
					cursors[4] = cursors[3] = cursors[2] = cursors[1] = cursors[0] = 0;
					equipCategory = 0;

				}
				// 是否使用这部分装备
				if (GameCanvas.consumeKey(16389) || GameCanvas.consumeKey(16388)) {
					// Confirm opens the recipient picker only when the current category has an
					// item.
					if (categoryLists[equipCategory][36] > 0) {
						pickingMember = true;
						targetIndex = 0;
					}
				}
			}
			// 金钱
			drawGold(graphics);
		}
	}


    // Set to make drawShop rebuild its list once (read and cleared in drawShop).
   static boolean rebuildShopList;
   static boolean resetListCursor;

   public void drawBattleStats(Graphics graphics, int x, int y, int row, int itemId, BattleUnit battleUnit) {
      // getStatDiff returns equipped minus new, so a negative value means the new item is higher:
      // equipped attack 10 against 15 gives -5, shown as an increase of 5.
      int diff = this.getStatDiff(battleUnit, itemId, 2);
      String attackText;
      if (diff < 0) {
         attackText = "攻升" + -diff;
      } else if (diff > 0) {
         attackText = "攻降" + diff;
      } else {
         attackText = "攻不变";
      }

      diff = this.getStatDiff(battleUnit, itemId, 3);
      String statsText;
      if (diff < 0) {
         statsText = attackText + ",防升" + -diff;
      } else if (diff > 0) {
         statsText = attackText + ",防降" + diff;
      } else {
         statsText = attackText + ",防不变";
      }

      // Drawn on the member's row, 25 pixels apart from y + 56.
      graphics.drawString(statsText, x + 80, y + 56 + 25 * row, Graphics.TOP | Graphics.LEFT);
   }

   // Difference between the stat of the item currently equipped in the item's slot and the given item.
   public int getStatDiff(BattleUnit battleUnit, int itemId, int statIndex) {
      // Field 6 is the slot type t, and stat 2 + t holds the equipped item's id; an empty slot
      // reads row 0.
      short slot = GameTables.itemTable[itemId * 13 + 6];
      return GameTables.itemTable[battleUnit.getStat(2 + slot) * 13 + statIndex]
              - GameTables.itemTable[itemId * 13 + statIndex];
   }

   public boolean isUsableItem(int itemId) {
      // Field 6 of 5 or 6 marks an item for the item tab; type 6 is listed there but refused when
      // used.
      return GameTables.itemTable[itemId * 13 + 6] == 6 || GameTables.itemTable[itemId * 13 + 6] == 5;
   }

   public int countUsableItems() {
      int i;
      int count = 0;

      // Index 0 of itemCounts is never counted, so item id 0 is never listed. The same test is
      // repeated in drawItemMenu, and the two must stay in step or the usable array is sized
      // wrong.
      for(i = 1; i < BattleUnit.itemCounts.length; ++i) {
         if (BattleUnit.itemCounts[i] > 0 && this.isUsableItem(i)) {
            ++count;
         }
      }

      return count;
   }

   public void drawItemMenu(Graphics graphics) {
      // usable maps grid position to item id, and itemCursor indexes into it. The array is rebuilt
      // every frame, so a stack that reaches zero drops out and the items after it shift down one
      // place.
      int[] usable = new int[this.countUsableItems()];
      int count = 0;

      for(int i = 1; i < BattleUnit.itemCounts.length; ++i) {
         if (BattleUnit.itemCounts[i] > 0 && this.isUsableItem(i)) {
            usable[count++] = i;
         }
      }

      if (this.isSelecting) {
         int panelWidth = 170;
         int panelHeight = 180;
         // Picker panel 170 by 180, centred on the screen.
         int panelX = GameCanvas.centerX - panelWidth / 2;
         int panelY = GameCanvas.centerY - panelHeight / 2;
         fillRectColor(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 3164976);
         drawFramePanel(graphics, panelX, panelY, panelWidth, panelHeight, true);
         drawConfirmButtons(graphics, "确定", "返回", panelWidth, panelHeight + 40);
         // When the item's field 6 is -2, every party row is highlighted, not just the one at
         // targetIndex.
         boolean highlightAll = GameTables.itemTable[usable[this.itemCursor] * 13 + 6] == -2;

         for(int row = 0; row < BattleUnit.teamCounts[0]; ++row) {
            BattleUnit battleUnit = BattleUnit.getTeamUnit(0, row);
            if (battleUnit != null) {
               if (row == this.targetIndex || highlightAll) {
                  spriteSheet.drawSequence(graphics, 28, panelX + 10, panelY + 72 + 26 * row, false);
               }

               fonts[0].draw(texts[battleUnit.getStat(8)], graphics, panelX + 24, panelY + 72 + 26 * row, 0);
               // Frames for the stat 10 and stat 15 bars; the fills are drawn column by column
               // below.
               drawSelectionBar(graphics, panelX + 85, panelY + 63 + 9 + 26 * row, 50);
               drawSelectionBar(graphics, panelX + 85, panelY + 62 + 26 * row, 50);

               for(int step = 0; step < 50; ++step) {
                  // Each 50-pixel bar fills value * 50 / max columns: 120 of 400 gives 15.
                  if (step < battleUnit.getStat(10) * 50 / battleUnit.getStat(11)) {
                     spriteSheet.drawSequence(graphics, 34, panelX + 85 + 3 + step, panelY + 59 + 26 * row, false);
                  }

                  if (step < battleUnit.getStat(15) * 50 / battleUnit.getStat(16)) {
                     spriteSheet.drawSequence(graphics, 33, panelX + 85 + 3 + step, panelY + 60 + 9 + 26 * row, false);
                  }
               }
            }
         }

         // Three separators are drawn whatever the party size.
         for(int i = 0; i < 3; ++i) {
            graphics.setColor(8692610);
            graphics.drawLine(panelX + 24, panelY + 73 + 26 * i, panelX + panelWidth - 24, panelY + 73 + 26 * i);
         }

         fonts[0].draw("给谁使用：", graphics, panelX + 24, panelY + 32, 0);
         if (GameCanvas.consumeKey(16390)) {
            this.isSelecting = false;
         }

         if (GameCanvas.consumeKey(16384)) {
            --this.targetIndex;
            if (this.targetIndex < 0) {
               this.targetIndex = BattleUnit.teamCounts[0] - 1;
            }
         }

         if (GameCanvas.consumeKey(16385)) {
            ++this.targetIndex;
            if (this.targetIndex > BattleUnit.teamCounts[0] - 1) {
               this.targetIndex = 0;
            }
         }

         if (GameCanvas.consumeKey(16389) || GameCanvas.consumeKey(16388) || GameCanvas.consumeKey(53)) {
            // The stack count drops before the effect is worked out.
            --BattleUnit.itemCounts[usable[this.itemCursor]];
            int maxHp = BattleUnit.getTeamUnit(0, this.targetIndex).getStat(11);
            // HP gain is a percentage of the target's stat 11 from field 0 plus a flat amount from
            // field 2: a maximum of 400 with 25% and 50 gives 150. MP uses fields 1 and 3 with
            // stat 16 in the same way.
            int hpGain = maxHp * GameTables.itemTable[usable[this.itemCursor] * 13 + 0]
                    / 100
                    + GameTables.itemTable[usable[this.itemCursor] * 13 + 0 + 2];
            System.out.println("hp::" + maxHp + ",基数：" + GameTables.itemTable[usable[this.itemCursor]
                    * 13 + 0 + 2]);
            int maxMp = BattleUnit.getTeamUnit(0, this.targetIndex).getStat(16);
            int mpGain = maxMp * GameTables.itemTable[usable[this.itemCursor] * 13 + 1]
                    / 100
                    + GameTables.itemTable[usable[this.itemCursor] * 13 + 1 + 2];
            System.out.println("hp::" + maxHp + ",基数：" + GameTables.itemTable[usable[this.itemCursor]
                    * 13 + 1 + 2]);
            System.out.println("addhp:" + hpGain + ",,addmp::" + mpGain);
            BattleUnit.getTeamUnit(0, this.targetIndex).addStat(10, hpGain);
            BattleUnit.getTeamUnit(0, this.targetIndex).addStat(15, mpGain);
            // countUsableItems is counted again after the use. If the stack is gone and the cursor
            // equals the new count, it was on the last entry and steps back: with three usable
            // items, the cursor at 2 and that stack emptied, the count becomes 2 and the cursor 1.
            // At -1 the grid closes.
            if (BattleUnit.itemCounts[usable[this.itemCursor]] <= 0 && this.itemCursor == this.countUsableItems()) {
               --this.itemCursor;
               if (this.itemCursor < 0) {
                  this.isSelecting = false;
                  itemGridActive = false;
                  menuActive = true;
               }
            }

            // The picker closes after every use.
            this.isSelecting = false;
         }
      } else {
         drawWindow(graphics, true);
         drawTabs(graphics);
         int gridY = 50;
         int gridX = 10;

         // 39 cells, 13 per row, with 17-pixel columns and 21-pixel rows.
         for(int i = 0; i < 39; ++i) {
            graphics.setColor(8692610);
            graphics.fillRect(gridX + i % 13 * 17, gridY + i / 13 * 21, 16, 16);
            graphics.setColor(13293480);
            graphics.fillRect(gridX + 1 + i % 13 * 17, gridY + 1 + i / 13 * 21, 14, 14);
         }

         for(int slot = 0; slot < usable.length; ++slot) {
            if (slot == this.itemCursor && itemGridActive) {
               graphics.setColor(0);
               graphics.drawRect(gridX - 1 + this.itemCursor % 13 * 17, this.itemCursor
                       / 13 * 21 + gridY - 1, 17, 17);
               graphics.drawString(texts[GameTables.itemTable[usable[this.itemCursor] * 13
                       + 4]], gridX + 2, gridY + 63 + 10, 20);
               String description = "";
               // Type 5 shows its price and the effect chosen by field 10: 0 restores HP and MP as
               // a flat part plus a percent, and 1 to 3 cure a status. Other types show their text
               // field 5.
               if (GameTables.itemTable[usable[this.itemCursor] * 13 + 6] == 5) {
                  short cureType = GameTables.itemTable[usable[this.itemCursor] * 13 + 10];
                  switch(cureType) {
                     case 0:
                        if (GameTables.itemTable[usable[this.itemCursor] * 13 + 0] > 0) {
                           description = description + " 恢复血气"
                                   + GameTables.itemTable[usable[this.itemCursor] * 13 + 0 + 2] + "+"
                                   + GameTables.itemTable[usable[this.itemCursor] * 13 + 0] + "%";
                        }

                        if (GameTables.itemTable[usable[this.itemCursor] * 13 + 1] > 0) {
                           description = description + " 恢复真气"
                                   + GameTables.itemTable[usable[this.itemCursor] * 13 + 1 + 2] + "+"
                                   + GameTables.itemTable[usable[this.itemCursor] * 13 + 1] + "%";
                        }
                        break;
                     case 1:
                        description = description + " 解除人物死亡状态";
                        break;
                     case 2:
                        description = description + " 解除人物中毒状态";
                        break;
                     case 3:
                        description = description + " 解除人物昏睡状态";
                  }

                  description = "价格:" + GameTables.itemTable[usable[this.itemCursor] * 13 + 7] + description;
               } else {
                  description = description + texts[GameTables.itemTable[usable[this.itemCursor] * 13 + 5]];
               }

               String[] lines = TextUtils.wrapText(description, GameCanvas.screenWidth - (gridX + 2) * 2, GameCanvas.font);

               for(int line = 0; line < lines.length; ++line) {
                  int lineNumber = line + 1;
                  graphics.drawString(lines[line], gridX + 2, gridY + 63 + 10 + GameCanvas.font.getHeight() * lineNumber, Graphics.TOP | Graphics.LEFT);
               }
            }

            // Icons come from field 8, and the count is drawn right-aligned in the cell.
            itemIcons.drawSequence(graphics, GameTables.itemTable[usable[slot] * 13 + 8], gridX + 2 + 17 * (slot % 13), gridY + 2 + 21 * (slot / 13), false);
            fonts[1].draw("" + BattleUnit.itemCounts[usable[slot]], graphics, gridX + 14 + 17 * (slot % 13), gridY + 2 + 12 + 21 * (slot / 13), 24);
         }

         graphics.setColor(8692610);
         graphics.fillRect(5, gridY + 63 + 5, GameCanvas.screenWidth - 10, 2);
         if (itemGridActive) {
            if (GameCanvas.consumeKey(16386)) {
               // The cursor wraps over the current number of usable items. If there are none, the
               // count minus one leaves itemCursor at -1.
               --this.itemCursor;
               if (this.itemCursor < 0) {
                  this.itemCursor = this.countUsableItems() - 1;
               }
            }

            if (GameCanvas.consumeKey(16387)) {
               ++this.itemCursor;
               if (this.itemCursor > this.countUsableItems() - 1) {
                  this.itemCursor = 0;
               }
            }

            // Up or back leaves the grid; inside it the cursor moves with 16386 and 16387.
            if (GameCanvas.consumeKey(16384) || GameCanvas.consumeKey(16390)) {
               itemGridActive = false;
               menuActive = true;
            }

            // Type 6 items, and items with a non-zero field 10 (the status cures), are refused
            // with a message; the rest open the picker at the first member.
            if (GameCanvas.consumeKey(16389) || GameCanvas.consumeKey(16388)) {
               if (GameTables.itemTable[usable[this.itemCursor] * 13 + 6] == 6) {
                  showMessage("特殊物品,不能使用");
               } else if (GameTables.itemTable[usable[this.itemCursor] * 13 + 10] != 0) {
                  showMessage("战斗中使用的物品");
               } else {
                  this.isSelecting = true;
                  this.targetIndex = 0;
               }
            }
         }

         drawGold(graphics);
      }

   }

   public static void drawSystemMenu(Graphics graphics) {
      // inSpecialMode switches between the system rows and shop page 7; the shop half reads its
      // own keys.
      if (!inSpecialMode) {
         drawWindow(graphics, true);
         fonts[0].draw("系统", graphics, GameCanvas.centerX, 25, 17);

         for(int index = 0; index < optionLabels.length; ++index) {
            String label = optionLabels[index];
            // Row 2 adds the sound state to its label.
            if (index == 2) {
               label = label + (soundOn ? "开启" : "关闭");
            }

            fonts[0].draw(label, graphics, GameCanvas.centerX, 80 + 20 * index, 17);
            if (index == optionIndex) {
               int[] bounds = new int[6];
               spriteSheet.computeBounds(bounds, 27);
               // The arrows from sequences 27 and 28 sit 30 pixels either side of centre; the
               // width of sequence 27 keeps the left one clear of the text.
               spriteSheet.drawSequence(graphics, 27, GameCanvas.centerX - 30 - bounds[2], 80 + 20 * index, false);
               spriteSheet.drawSequence(graphics, 28, GameCanvas.centerX + 30, 80 + 20 * index, false);
            }
         }

         drawGold(graphics);
         if (GameCanvas.consumeKey(16389)) {
            // Rows 0 and 1 open the record scene and leave optionIndex at 0 or 1, which chooses
            // saving or loading there.
            switch(optionIndex) {
               case 0:
               case 1:
                  setScene(19);
                  break;
               case 2:
                  // Turning sound off stops it; turning it on replays the current sound unless a
                  // battle is running.
                  soundOn = !soundOn;
                  if (!soundOn) {
                     stopSound();
                     break;
                  }

                  if (autoMode) {
                     break;
                  }

                  playCurrentSound();
                  break;
               case 3:
                  // Row 3 opens the purchase screen on item 0.
                  PurchaseScreen.itemIndex = 0;
                  setScene(18);
                  break;
               case 4:
                  // Row 4 shows shop page 7, and the two flags make drawShop rebuild the list with
                  // the cursor at the top.
                  rebuildShopList = true;
                  resetListCursor = true;
                  inSpecialMode = true;
                  break;
               case 5:
                  // Flight can only be bought at flightState 0; -1 and 1 show a message and
                  // return.
                  if (flightState == -1) {
                     showMessage("还未开启剧情");
                     return;
                  }

                  if (flightState == 1) {
                     showMessage("您已经获得了飞行");
                     return;
                  }

                  PurchaseScreen.itemIndex = 5;
                  setScene(18);
                  break;
               case 6:
                  setScene(8);
                  break;
               // Row 6 opens the help page and row 7 the return-to-menu confirmation.
               case 7:
                  setScene(16);
            }
         }

         // Back leaves the menu only when no dialog is open, since an open dialog uses that key.
         if (!actionPending && GameCanvas.consumeKey(16390)) {
            inSubMenu = false;
            TileMap.initPending = true;
         }

         if (GameCanvas.consumeKey(16385)) {
            ++optionIndex;
            if (optionIndex >= optionLabels.length) {
               optionIndex = 0;
            }
         }

         if (GameCanvas.consumeKey(16384)) {
            --optionIndex;
            if (optionIndex < 0) {
               optionIndex = optionLabels.length - 1;
            }
         }
      } else {
         drawShop(graphics, 7);
         if (insufficientFunds) {
            drawMoneyDialog(graphics);
         }

         if (actionPending) {
            updateAndDraw(graphics);
         } else {
            if (!insufficientFunds) {
               updateCard(cardMenu, 7);
            }

            // Confirm key 32772 or 16389 buys one; back leaves the shop.
            if (!GameCanvas.consumeKey(32772) && !GameCanvas.consumeKey(16389)) {
               if (GameCanvas.consumeKey(16390)) {
                  inSpecialMode = false;
               }
            } else {
               // offset of the selected item's record in the item table
               int record = cardMenu.getSelectedCell(0);
               // The price is field 7, or 40% of it with the discount card: 1000 costs 400. A
               // stack already at 99 refuses the purchase.
               if (BattleUnit.gold - (discountEnabled ? GameTables.itemTable[record + 7] * 4 / 10 : (int)GameTables.itemTable[record + 7]) >= 0) {
                  if (BattleUnit.itemCounts[record / 13] >= 99) {
                     showMessage("包中该物品已满");
                  } else {
                     BattleUnit.gold -= discountEnabled ? GameTables.itemTable[record + 7] * 4 / 10 : (int)GameTables.itemTable[record + 7];
                     BattleUnit.addItem(record / 13, 1);
                  }
               } else if (BattleUnit.gold - (discountEnabled ? GameTables.itemTable[record + 7] * 4 / 10 : (int)GameTables.itemTable[record + 7]) < 0) {
                  insufficientFunds = true;
               }
            }
         }
      }

   }

   public static boolean isEventFlagSet() {
      // Reads entry 9 of PurchaseScreen.unlocked; several battle and menu paths branch on it.
      return PurchaseScreen.unlocked[9];
   }

   public static void drawScrollBar(Sprite sprite, Graphics graphics, int x, int y, int height, int total, int position) {
      int[] capBounds = new int[6];
      // The top cap (sequence 22) and the bottom cap (24) frame a track of sequence 23, drawn once
      // per pixel between them.
      sprite.computeBounds(capBounds, 22);
      sprite.drawSequence(graphics, 22, x, y + capBounds[3], false);
      sprite.drawSequence(graphics, 24, x, y + height, false);
      int[] bounds = new int[6];
      sprite.computeBounds(bounds, 23);

      for(int i = 0; i < height - 2 * capBounds[3]; ++i) {
         sprite.drawSequence(graphics, 23, x, y + capBounds[3] + bounds[3] + i, false);
      }

      // The position is capped at total, then scaled to the track length minus the thumb: height
      // 100, caps of 4, thumb 8, total 11 and position 5 give 5 * 84 / 10 = 42 pixels.
      int thumbOffset = position;
      if (thumbOffset >= total) {
         thumbOffset = total;
      }

      sprite.computeBounds(bounds, 25);
      thumbOffset = thumbOffset * (height - 2 * capBounds[3] - bounds[3]) / (total - 1);
      sprite.drawSequence(graphics, 25, x, y + capBounds[3] + bounds[3] + thumbOffset, false);
   }

   public static void drawListMenu(Graphics graphics) {
      drawWindow(graphics, true);
      drawTabs(graphics);
      // Three visible rows 23 pixels apart from y 66.
      int top = 66;
      int left = 30;

      int row;
      for(row = 0; row < 3; ++row) {
         if (row == listCursor) {
            graphics.setColor(13293480);
            graphics.fillRect(left, top + 23 * row - GameCanvas.font.getHeight(), GameCanvas.screenWidth - 2 * left, GameCanvas.font.getHeight() + 2);
         }

         graphics.setColor(8692610);
         graphics.drawLine(left, top + 23 * row, GameCanvas.screenWidth - (left + 1), top + 23 * row);
      }

      graphics.setColor(0);
      row = 0;

      for(int entry = itemOffset; entry < itemOffset + 3; ++entry) {
         if (entry < BattleUnit.taskList.size()) {
            // A task entry with id t uses texts[260 + 2 * t] as its title and texts[261 + 2 * t]
            // as its description: id 3 uses 266 and 267.
            graphics.drawString(texts[260 + 2 * Integer.parseInt(BattleUnit.taskList.elementAt(entry).toString())], left + 3, top + 23 * row, Graphics.BOTTOM | Graphics.LEFT);
         }

         ++row;
      }

      graphics.setColor(8692610);
      graphics.fillRect(5, top - 10 + 69, GameCanvas.screenWidth - 10, 2);
      graphics.setColor(0);
      if (BattleUnit.taskList.size() > 0 && itemOffset + listCursor < BattleUnit.taskList.size()) {
         drawScrollTextPlus(graphics, texts[261 + 2 * Integer.parseInt(BattleUnit.taskList.elementAt(itemOffset + listCursor).toString())], 10, GameCanvas.screenHeight - 190, GameCanvas.screenWidth - 20, 160, true);
      }

      if (GameCanvas.consumeKey(16384)) {
         // Each list move sets textScrollY and textScrollX to 15.
         textScrollY = 15;
         textScrollX = 15;
         // At the top row, up scrolls the window first. At the bottom row, down scrolls it, capped
         // at size - 3 so three rows stay filled, and the cursor is then clamped to the rows that
         // exist.
         if (listCursor == 0) {
            --itemOffset;
            if (itemOffset < 0) {
               itemOffset = 0;
            }
         }

         --listCursor;
         if (listCursor < 0) {
            listCursor = 0;
         }
      }

      if (GameCanvas.consumeKey(16385)) {
         textScrollY = 15;
         textScrollX = 15;
         if (listCursor == 2) {
            ++itemOffset;
            if (itemOffset > BattleUnit.taskList.size() - 3) {
               itemOffset = BattleUnit.taskList.size() - 3;
               if (itemOffset < 0) {
                  itemOffset = 0;
               }
            }
         }

         ++listCursor;
         if (listCursor > 2) {
            listCursor = 2;
         }

         if (listCursor > BattleUnit.taskList.size() - 1) {
            listCursor = BattleUnit.taskList.size() - 1;
            if (listCursor < 0) {
               listCursor = 0;
            }
         }
      }

      drawGold(graphics);
   }

   public void drawItemDetail(Graphics graphics, int y, int itemId) {
      // A panel two text lines high; each non-zero stat of the item adds its label to the text.
      drawFramePanel(graphics, 10, y, GameCanvas.screenWidth - 20, GameCanvas.font.getHeight() * 2 + 10, false);
      graphics.setColor(0);
      String text = "";
      short attack = GameTables.itemTable[itemId * 13 + 2];
      if (attack != 0) {
         text = text + "攻击:+" + attack + " ";
      }

      short defense = GameTables.itemTable[itemId * 13 + 3];
      if (defense != 0 && attack != 0) {
         text = text + "防御:+" + defense + " ";
      } else if (defense != 0) {
         text = text + "防御:+" + defense + " ";
      }

      short critPower = GameTables.itemTable[itemId * 13 + 11];
      if (critPower != 0) {
         text = text + "暴击力:+" + critPower + " ";
      }

      short critRate = GameTables.itemTable[itemId * 13 + 10];
      if (critRate != 0 && defense != 0) {
         text = text + "暴击率:+" + critRate + " ";
      } else if (critRate != 0) {
         text = text + "暴击率:+" + critRate + " ";
      }

      drawScrollTextPlus(graphics, text, 15, y + 10, GameCanvas.screenWidth - 40, GameCanvas.font.getHeight() + 20, false);
   }


    // =========================
    // 队伍成员选择、装备与技能界面
    // =========================
    public void paintEquipScreen(Graphics graphics) {
        int y = 0;
        // memberDetailShown picks the view. While it is false the member list is shown; keys 16388 or
        // 16389 set it, and key 16390 in the other view clears it.
        if (!memberDetailShown) {
            // 显示队伍成员
            drawWindow(graphics, true);
            drawTabs(graphics);

            y += 45;
            int i2 = 0;
            // i2 counts unselected rows, so the first one gets memberSpriteA and the second
            // memberSpriteB.
            for (int i3 = 0; i3 < BattleUnit.teamCounts[0]; i3++) {
                drawFramePanel(graphics, 10, 50 + 80 * i3, GameCanvas.screenWidth - 20, 78, false);
                BattleUnit unit = BattleUnit.getTeamUnit(0, i3);
                if (i3 == cursor) {
                    drawPlayerPanel(graphics, 1, y + 80 * i3, true, unit, -1);
                    drawCursorBlink(graphics, 10, 50 + 80 * i3, GameCanvas.screenWidth - 20, 78);
                    // selectedMember follows the cursor so that the detail view opens on that
                    // member.
                    selectedMember = unit;
                } else {
                    drawPlayerPanel(graphics, 1, y + 80 * i3, false, unit, i2++);
                }
            }
            // Up and down wrap the cursor over the party and reset the list window.
            if (GameCanvas.consumeKey(16384)) {
                cursor--;
                if (cursor < 0) {
                    cursor = BattleUnit.teamCounts[0] - 1;
                }
                itemOffset = 0;
                listCursor = 0;
            }
            if (GameCanvas.consumeKey(16385)) {
                cursor++;
                if (cursor >= BattleUnit.teamCounts[0]) {
                    cursor = 0;
                }
                itemOffset = 0;
                listCursor = 0;
            }
            if (GameCanvas.consumeKey(16388) || GameCanvas.consumeKey(16389)) {
                memberDetailShown = true;
            }

        } else {
            // 显示装备/技能
            if (memberTab == 1) {
                // 显示装备
                drawWindow(graphics, true);
                if (!isBusy) {
                    for (int i2 = 1; i2 <= 2; i2++) {
                        if (i2 == memberTab) {
                            fonts[4].draw(equipTabs[i2 - 1], graphics, 20 + (38 * (i2 - 1)), 25, 20);
                        } else {
                            fonts[0].draw(equipTabs[i2 - 1], graphics, 20 + (38 * (i2 - 1)), 25, 20);
                        }
                    }
                    y += 45;
                    fonts[0].draw(texts[selectedMember.getStat(8)], graphics, GameCanvas.centerX, y + fonts[0].getHeight(), 17);
                    graphics.setColor(8692610);
                    graphics.fillRect(5, y + 5 + fonts[0].getHeight(), GameCanvas.screenWidth - 10, 2);
                    // Five slot rows 23 pixels apart; the cursor row gets a filled highlight.
                    for (int i2 = 0; i2 < 5; i2++) {
                        if (i2 == listCursor) {
                            graphics.setColor(13293480);
                            graphics.fillRect(67, y + 30 + 23 * i2 - 2, GameCanvas.screenWidth - 134 + 30, GameCanvas.font.getHeight() + 2);
                        }
                        graphics.setColor(8692610);
                        graphics.drawLine(67, y + 49 + 23 * i2, GameCanvas.screenWidth - 68 + 30, y + 49 + 23 * i2);
                    }
                    for (int i2 = 0; i2 < 5; i2++) {
                        graphics.setColor(8692610);
                        graphics.fillRect(33, y + 31 + (i2 * 23), 20, 20);
                        graphics.setColor(13293480);
                        graphics.fillRect(34, y + 32 + (i2 * 23), 18, 18);
                    }
                    // Each slot shows a fixed icon frame from itemIcons.
                    itemIcons.drawSequence(graphics, 4, 37, y + 35, false);
                    itemIcons.drawSequence(graphics, 14, 37, y + 35 + 23, false);
                    itemIcons.drawSequence(graphics, 21, 37, y + 35 + 46, false);
                    itemIcons.drawSequence(graphics, 24, 37, y + 35 + 69, false);
                    itemIcons.drawSequence(graphics, 30, 37, y + 35 + 92, false);
                    graphics.setColor(0);
                    for (int i3 = 0; i3 < 5; i3++) {
                        // Name of the item in stat 2 + slot; a name field of -1, as on the empty
                        // item row, draws an empty string.
                        short s1 = GameTables.itemTable[(selectedMember.getStat(2 + i3) * 13) + 4];
                        graphics.drawString(s1 == -1 ? "" : texts[s1], 67, y + 49 + 23 * i3, Graphics.BOTTOM | Graphics.LEFT);
                    }
                    // The description below follows the slot under the cursor.
                    short s1 = GameTables.itemTable[(selectedMember.getStat(2 + listCursor) * 13) + 4];
                    y += 146;
                    graphics.setColor(8692610);
                    graphics.fillRect(5, y + fonts[0].getHeight(), GameCanvas.screenWidth - 10, 2);
                    if (s1 != -1) {
                        graphics.setColor(0);
                        String s2 = "";
                        // Slot 0 shows attack and crit; 1 and 3 show defence and crit; 2 and 4
                        // show attack, defence and crit. Each part appears only when it is
                        // non-zero.
                        switch (listCursor) {
                            case 0: {
                                short s3 = GameTables.itemTable[(selectedMember.getStat(2 + listCursor) * 13) + 2];
                                if (s3 != 0) {
                                    s2 = s2 + "攻击:+" + s3 + " ";
                                }
                                short s4 = GameTables.itemTable[(selectedMember.getStat(2 + listCursor) * 13) + 11];
                                if (s4 != 0) {
                                    s2 = s2 + "暴击:+" + s4 + " ";
                                }
                                short s5 = GameTables.itemTable[(selectedMember.getStat(2 + listCursor) * 13) + 10];
                                if (s5 != 0) {
                                    s2 = s2 + "暴击率：+" + s5 + "";
                                }
                                break;
                            }
                            case 1:
                            case 3: {
                                short s3 = GameTables.itemTable[(selectedMember.getStat(2 + listCursor) * 13) + 3];
                                if (s3 != 0) {
                                    s2 = s2 + "防御:+" + s3 + " ";
                                }

                                short s4 = GameTables.itemTable[(selectedMember.getStat(2 + listCursor) * 13) + 11];
                                if (s4 != 0) {
                                    s2 = s2 + "暴击:+" + s4 + " ";
                                }

                                short s5 = GameTables.itemTable[(selectedMember.getStat(2 + listCursor) * 13) + 10];
                                if (s5 != 0) {
                                    s2 = s2 + "暴击率：+" + s5 + "";
                                }
                                break;
                            }
                            case 2:
                            case 4: {
                                short s3 = GameTables.itemTable[(selectedMember.getStat(2 + listCursor) * 13) + 2];
                                if (s3 != 0) {
                                    s2 = s2 + "攻击:+" + s3 + " ";
                                }
                                short s4 = GameTables.itemTable[(selectedMember.getStat(2 + listCursor) * 13) + 3];
                                if (s4 != 0) {
                                    s2 = s2 + "防御:+" + s4 + " ";
                                }
                                short s5 = GameTables.itemTable[(selectedMember.getStat(2 + listCursor) * 13) + 11];
                                if (s5 != 0) {
                                    s2 = s2 + "暴击:+" + s5 + " ";
                                }
                                short s6 = GameTables.itemTable[(selectedMember.getStat(2 + listCursor) * 13) + 10];
                                if (s6 != 0) {
                                    s2 = s2 + "暴击率：+" + s6 + "%";
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        drawScrollTextAt(graphics, s2, 10, GameCanvas.screenHeight - 115, GameCanvas.screenWidth - 20, 80, true);

                    }
                    // In the slot view the cursor clamps to 0–4 instead of wrapping. Each press
                    // also reloads textScrollY and textScrollX.
                    if (GameCanvas.consumeKey(16384)) {
                        textScrollY = 20;
                        textScrollX = 20;
                        listCursor--;
                        if (listCursor < 0) {
                            listCursor = 0;
                        }
                    }
                    if (GameCanvas.consumeKey(16385)) {
                        textScrollY = 20;
                        textScrollX = 20;
                        listCursor++;
                        if (listCursor > 4) {
                            listCursor = 4;
                        }
                    }
                    // Opening a slot loads the matching items with collectByType(member, slot) and
                    // starts that list at its top.
                    if (GameCanvas.consumeKey(16388) || GameCanvas.consumeKey(16389)) {
                        isBusy = true;
                        collectByType(selectedMember, listCursor);
                        itemOffset = 0;
                        listCursor = 0;
                    }
                } else {
                    // Rows that fit below the title: (screenHeight - 160) / (font height + 4). A
                    // 320-high screen with a 16-pixel font gives 8, and the loops draw i2 + 1
                    // rows.
                    int i2 = (GameCanvas.screenHeight - 160) / (GameCanvas.font.getHeight() + 4);
                    drawOutlinedText(graphics, "装备列表", GameCanvas.centerX, 25 - GameCanvas.font.getHeight(), 13226929, 726029, 17);
                    // Here selectedIds holds item ids, read as id * 13 + field, as filled by
                    // collectByType.
                    if (this.selectedIds != null && this.selectedIds.length > 0) {
                        for (int i3 = itemOffset; i3 < i2 + itemOffset + 1; i3++) {
                            if (i3 < this.selectedIds.length) {
                                if (itemOffset + listCursor == i3) {
                                    graphics.setColor(13293480);
                                    graphics.fillRect(10, 50 + (GameCanvas.font.getHeight() + 4) * (i3 - itemOffset), GameCanvas.screenWidth - 20, GameCanvas.font.getHeight() + 4);
                                }

                                graphics.setColor(0);
                                String itemName = texts[GameTables.itemTable[this.selectedIds[i3] * 13 + 4]];

                                // itemCounts holds the count carried for each item id. A count of 0
                                // or less leaves out the "x n" label.
                                byte count = BattleUnit.itemCounts[this.selectedIds[i3]];
                                if (count > 0) {
                                    graphics.drawString("x " + count + " ", GameCanvas.screenWidth - 10, 50 + (GameCanvas.font.getHeight() + 4) * (i3 - itemOffset) + 3, Graphics.TOP | Graphics.RIGHT);
                                }

                                graphics.drawString(itemName, 10, 50 + (GameCanvas.font.getHeight() + 4) * (i3 - itemOffset) + 2, 0);
                                graphics.setColor(8692610);
                                graphics.drawLine(10, 50 + (GameCanvas.font.getHeight() + 4) * (i3 - itemOffset + 1) - 2, GameCanvas.screenWidth - 11, 50 + (GameCanvas.font.getHeight() + 4) * (i3 - itemOffset + 1) - 2);
                            }
                        }
                    }
                    // The detail panel sits under the selected row.
                    for (int i3 = itemOffset; i3 < i2 + itemOffset + 1; i3++) {
                        if (i3 < this.selectedIds.length && itemOffset + listCursor == i3) {
                            drawItemDetail(graphics, 60 + (GameCanvas.font.getHeight() + 4) * (i3 - itemOffset + 1), this.selectedIds[i3]);
                        }
                    }
                    // Confirm equips the entry. After the level check, the old item in stat 2 +
                    // type goes back to the bag, one of the new one is taken, the slot is set,
                    // stats are recalculated and the list is rebuilt. If the rebuilt list is
                    // shorter, the cursor is pulled back onto its last entry.
                    if ((GameCanvas.consumeKey(16388) || GameCanvas.consumeKey(16389)) && this.selectedIds != null && this.selectedIds.length > 0) {
                        if (selectedMember.getStat(0) < GameTables.itemTable[(this.selectedIds[listCursor + itemOffset] * 13) + 12]) {
                            showMessage("等级不够,无法装备");
                            return;
                        }
                        // 先卸下旧的装备
                        BattleUnit.addItem(selectedMember.getStat(2 + GameTables.itemTable[(this.selectedIds[listCursor + itemOffset] * 13) + 6]), 1);
                        // 再装备新的
                        int i3 = this.selectedIds[listCursor + itemOffset];
                        BattleUnit.addItem(i3, -1);
                        // 设置装备
                        selectedMember.setStat(2 + GameTables.itemTable[(this.selectedIds[listCursor + itemOffset] * 13) + 6], i3);
                        // 重新计算属性
                        selectedMember.recalcStats(true);
                        collectByType(selectedMember, GameTables.itemTable[(this.selectedIds[listCursor + itemOffset] * 13) + 6]);
                        // 重置索引
                        if (listCursor + itemOffset > this.selectedIds.length - 1) {
                            listCursor = this.selectedIds.length - 1 - itemOffset;
                        }
                    }
                    if (GameCanvas.consumeKey(16390)) {
                        isBusy = false;
                        itemOffset = 0;
                        listCursor = 0;
                    }
                    if (GameCanvas.consumeKey(16384)) {
                        if (listCursor == 0) {
                            itemOffset--;
                            if (itemOffset < 0) {
                                itemOffset = 0;
                            }
                        }
                        listCursor--;
                        if (listCursor < 0) {
                            listCursor = 0;
                        }
                    }
                    if (GameCanvas.consumeKey(16385)) {
                        // At the last visible row, down scrolls the window, capped so the last
                        // entry ends the window; the cursor is then clamped to i2 and to the list
                        // length.
                        if (listCursor != this.selectedIds.length - 1 && listCursor == i2) {
                            itemOffset++;
                            if (itemOffset + i2 >= this.selectedIds.length - 1) {
                                itemOffset = (this.selectedIds.length - i2) - 1;
                            }
                        }
                        listCursor++;
                        if (listCursor > i2) {
                            listCursor = i2;
                        }
                        if (listCursor > this.selectedIds.length - 1) {
                            listCursor = this.selectedIds.length - 1;
                        }
                    }
                }
            }
            if (memberTab == 2) {
                if (isReady) {
                    int i2 = 170;
                    int i3 = 180;
                    int i4 = GameCanvas.centerX - i2 / 2;
                    int i5 = GameCanvas.centerY - i3 / 2;
                    fillRectColor(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 3164976);
                    drawFramePanel(graphics, i4, i5, i2, i3, true);
                    drawConfirmButtons(graphics, "确定", "返回", i2, i3 + 40);
                    // In the skill view selectedIds holds record offsets, read as offset + field
                    // and filled by collectSlots. A field 6 of -2 marks a whole-party skill, so
                    // every row is marked.
                    boolean allTargets = GameTables.itemTable[this.selectedIds[listCursor + itemOffset] + 6] == -2;
                    for (int i6 = 0; i6 < BattleUnit.teamCounts[0]; i6++) {
                        BattleUnit unit = BattleUnit.getTeamUnit(0, i6);
                        if (unit != null) {
                            if (i6 == this.targetIndex || allTargets) {
                                spriteSheet.drawSequence(graphics, 28, i4 + 10, i5 + 72 + 26 * i6, false);
                            }
                            fonts[0].draw(texts[unit.getStat(8)], graphics, i4 + 24, i5 + 72 + 26 * i6, 0);
                            drawSelectionBar(graphics, i4 + 85, i5 + 63 + 9 + 26 * i6, 50);
                            drawSelectionBar(graphics, i4 + 85, i5 + 62 + 26 * i6, 50);
                            for (int i7 = 0; i7 < 50; i7++) {
                                if (i7 < unit.getStat(10) * 50 / unit.getStat(11)) {
                                    spriteSheet.drawSequence(graphics, 34, i4 + 85 + 3 + i7, i5 + 59 + 26 * i6, false);
                                }
                                if (i7 < unit.getStat(15) * 50 / unit.getStat(16)) {
                                    spriteSheet.drawSequence(graphics, 33, i4 + 85 + 3 + i7, i5 + 60 + 9 + 26 * i6, false);
                                }
                            }
                        }
                    }
                    for (int i6 = 0; i6 < 3; i6++) {
                        graphics.setColor(8692610);
                        graphics.drawLine(i4 + 24, i5 + 73 + 26 * i6, i4 + i2 - 24, i5 + 73 + 26 * i6);
                    }
                    fonts[0].draw("给谁使用:", graphics, i4 + 24, i5 + 32, 0);
                    if (GameCanvas.consumeKey(16390)) {
                        isReady = false;
                    }
                    if (GameCanvas.consumeKey(16384)) {
                        targetIndex--;
                        if (targetIndex < 0) {
                            targetIndex = BattleUnit.teamCounts[0] - 1;
                        }
                    }
                    if (GameCanvas.consumeKey(16385)) {
                        targetIndex++;
                        if (targetIndex > BattleUnit.teamCounts[0] - 1) {
                            targetIndex = 0;
                        }
                    }
                    if (GameCanvas.consumeKey(16389) || GameCanvas.consumeKey(16388) || GameCanvas.consumeKey(53)) {
                        short s1 = GameTables.itemTable[this.selectedIds[listCursor + itemOffset] + 7];
                        // The caster pays field 7 from stat 15 only when the cost is positive and
                        // affordable; otherwise confirm does nothing.
                        if (selectedMember.getStat(15) >= s1 && s1 > 0) {
                            selectedMember.addStat(15, -s1);
                            // The heal is field 0 percent of the chosen target's stat 11: 30% of
                            // 400 gives 120. A whole-party skill gives that same amount to every
                            // member.
                            int i6 = BattleUnit.getTeamUnit(0, targetIndex).getStat(11) * GameTables.itemTable[this.selectedIds[listCursor + itemOffset]] / 100;
                            if (!allTargets) {
                                BattleUnit.getTeamUnit(0, targetIndex).addStat(10, i6);
                            } else {
                                for (int i7 = 0; i7 < BattleUnit.teamCounts[0]; i7++) {
                                    BattleUnit.getTeamUnit(0, i7).addStat(10, i6);
                                }
                            }
                            isReady = false;
                        }
                    }
                } else {
                    drawWindow(graphics, true);
                    for (int i2 = 1; i2 <= 2; i2++) {
                        if (i2 == memberTab) {
                            fonts[4].draw(equipTabs[i2 - 1], graphics, 20 + (38 * (i2 - 1)), 25, 20);
                        } else {
                            fonts[0].draw(equipTabs[i2 - 1], graphics, 20 + (38 * (i2 - 1)), 25, 20);
                        }
                    }
                    // The skill list is rebuilt from the member on every frame.
                    collectSlots(selectedMember);
                    int i2 = 40;
                    String s1 = selectedMember.getStat(15) + "/" + selectedMember.getStat(16);
                    fonts[1].draw(s1, graphics, GameCanvas.screenWidth - 10, i2 + 19, 24);
                    fonts[0].draw("真气：", graphics, 22, i2 + 22, 0);
                    drawSelectionBar(graphics, 60, i2 + 5 + 15, 90);
                    for (int i3 = 0; i3 < 90; i3++) {
                        // MP bar of 90 columns, filled stat 15 * 90 / stat 16.
                        if (i3 < (90 * selectedMember.getStat(15)) / selectedMember.getStat(16)) {
                            spriteSheet.drawSequence(graphics, 33, 63 + i3, i2 + 17, false);
                        }
                    }
                    graphics.setColor(8692610);
                    graphics.fillRect(5, i2 + 10 + fonts[0].getHeight(), GameCanvas.screenWidth - 10, 2);
                    i2 += 10;
                    for (int i3 = 0; i3 < 3; i3++) {
                        graphics.setColor(8692610);
                        graphics.fillRect(33, i2 + 31 + (i3 * 23), 20, 20);
                        graphics.setColor(13293480);
                        graphics.fillRect(34, i2 + 32 + (i3 * 23), 18, 18);
                    }
                    itemIcons.drawSequence(graphics, 46, 37, i2 + 35, false);
                    itemIcons.drawSequence(graphics, 46, 37, i2 + 35 + 23, false);
                    itemIcons.drawSequence(graphics, 46, 37, i2 + 35 + 46, false);
                    for (int i3 = 0; i3 < 3; i3++) {
                        if (i3 == listCursor) {
                            graphics.setColor(13293480);
                            graphics.fillRect(67, i2 + 49 + 23 * i3 - GameCanvas.font.getHeight(), GameCanvas.screenWidth - 134 + 30, GameCanvas.font.getHeight() + 2);
                        }
                        graphics.setColor(8692610);
                        graphics.drawLine(67, i2 + 50 + 23 * i3, GameCanvas.screenWidth - 68 + 30, i2 + 50 + 23 * i3);
                    }
                    int offset = 0;
                    graphics.setColor(0);
                    // Three visible skill rows starting at itemOffset.
                    for (int i3 = itemOffset; i3 < itemOffset + 3; i3++) {
                        if (i3 < this.selectedIds.length) {
                            graphics.drawString(texts[GameTables.itemTable[this.selectedIds[i3] + 4]], 67, i2 + 49 + 24 * offset, Graphics.BOTTOM | Graphics.LEFT);
                        }
                        offset++;
                    }
                    i2 += 100;
                    graphics.setColor(8692610);
                    graphics.fillRect(5, i2 + fonts[0].getHeight(), GameCanvas.screenWidth - 10, 2);
                    graphics.setColor(0);
                    // A member with no healing skill has an empty list: no detail, nothing to confirm.
                    if (this.selectedIds.length > 0) {
                        String s2 = "耗真气:" + GameTables.itemTable[this.selectedIds[listCursor + itemOffset] + 7];
                        // Field 6 of -1 is labelled a single-target heal and anything else a
                        // whole-party heal; field 0 is the percent.
                        String s4  = s2 + (GameTables.itemTable[this.selectedIds[listCursor + itemOffset] + 6] == -1 ? "单体加血气" : "全体加血气") + GameTables.itemTable[this.selectedIds[listCursor + itemOffset] + 0] + "%";
                        // 逐字绘制，超出宽度时换行
                        int i7 = 0;
                        int i8 =0;

                        // Lays the text out one character at a time: i8 is the running width, and
                        // the x is i8 modulo the line width. When i8 modulo the width falls below
                        // the last character's width, the text has just wrapped and the line count
                        // rises. With width 194 and 12-pixel characters, i8 going from 192 to 204
                        // wraps, and the next character starts at 23 + 10.
                        for(int i9 = 0; i9 < s4.length(); ++i9) {
                            graphics.drawString(String.valueOf(s4.charAt(i9)), 23 + i8 % (GameCanvas.screenWidth - 46), i2 + 20 + i7 * GameCanvas.font.getHeight(), Graphics.TOP | Graphics.LEFT);
                            i8 += GameCanvas.font.charWidth(s4.charAt(i9));
                            if (i8 % (GameCanvas.screenWidth - 46) < GameCanvas.font.charWidth(s4.charAt(i9))) {
                                ++i7;
                            }
                        }
                        // Confirm opens the target picker at the first member.
                        if (GameCanvas.consumeKey(16388) || GameCanvas.consumeKey(16389)) {
                            isReady = true;
                            targetIndex = 0;
                        }
                    }
                    if (GameCanvas.consumeKey(16384)) {
                        if (listCursor == 0) {
                            itemOffset--;
                            if (itemOffset < 0) {
                                itemOffset = 0;
                            }
                        }
                        listCursor--;
                        if (listCursor < 0) {
                            listCursor = 0;
                        }
                    }
                    if (GameCanvas.consumeKey(16385)) {
                        // Moving down from row 2 scrolls the window by one. The offset is capped
                        // at length-3 so three rows stay filled.
                        if (listCursor == 2) {
                            itemOffset++;
                            if (itemOffset > this.selectedIds.length - 3) {
                                itemOffset = this.selectedIds.length - 3;
                            }
                        }
                        listCursor++;
                        if (listCursor > 2) {
                            listCursor = 2;
                        }
                        if (listCursor > this.selectedIds.length - 1) {
                            listCursor = this.selectedIds.length - 1;
                        }
                    }
                }
            }
            // Left and right change the detail view and back returns to the party list, but only
            // while neither the slot list nor the target picker is open.
            if (!isBusy && !isReady) {
                if (GameCanvas.consumeKey(16386)) {
                    textScrollY = 15;
                    textScrollX = 15;
                    memberTab--;
                    if (memberTab < 1) {
                        memberTab = 2;
                    }
                    itemOffset = 0;
                    listCursor = 0;
                }
                if (GameCanvas.consumeKey(16387)) {
                    textScrollY = 15;
                    textScrollX = 15;
                    memberTab++;
                    if (memberTab > 2) {
                        memberTab = 1;
                    }
                    itemOffset = 0;
                    listCursor = 0;
                }
                if (GameCanvas.consumeKey(16390)) {
                    itemOffset = 0;
                    listCursor = 0;
                    memberDetailShown = false;
                }
            }
        }
    }

    /**
     * Draws wrapped text clipped to the box, with '+' as the break when splitOnPlus is set. Text
     * taller than the box scrolls up one pixel per call through the shared textScrollY, then
     * restarts near the bottom. Text that fits resets textScrollY to 0.
     */
    static void drawScrollTextPlus(Graphics graphics, String infoText, int x, int y, int width, int height, boolean splitOnPlus) {
        graphics.setClip(x, y, width, height);
        String[] lines;
        if (splitOnPlus) {
            lines = TextUtils.wrapDelimited(infoText, '+', width - 4, graphics.getFont());
        } else {
            lines = TextUtils.wrapText(infoText, width - 4, graphics.getFont());
        }
        if (infoText != null && lines.length > 0) {
            // Lines scroll only when they overflow: 6 lines of 16 pixels plus 2 is 98, over a
            // height of 80. textScrollY then falls by 1 per call until the block has passed the
            // top (98 + textScrollY below 0, at -99) and restarts at the height minus one line,
            // 64.
            if (2 + lines.length * graphics.getFont().getHeight() > height) {
                textScrollY--;
                if (2 + lines.length * graphics.getFont().getHeight() + textScrollY < 0) {
                    textScrollY = height - graphics.getFont().getHeight();
                }
            } else {
                textScrollY = 0;
            }
            graphics.setColor(0);
            for (int i = 0; i < lines.length; i++) {
                // Only lines that overlap the box are drawn; the clip trims their edges.
                if ((i + 1) * graphics.getFont().getHeight() + textScrollY > 0 && i * graphics.getFont().getHeight() + textScrollY < height) {
                    graphics.drawString(lines[i], x + 2, y + 2 + i * graphics.getFont().getHeight() + textScrollY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        GameCanvas.setClipToScreen(graphics);
    }

    /**
     * Same as drawScrollTextPlus, but breaks on '@'. Because both share textScrollY, switching
     * between them carries the scroll position over.
     */
    static void drawScrollTextAt(Graphics graphics, String infoText, int x, int y, int width, int height, boolean splitOnAtSign) {
        graphics.setClip(x, y, width, height);
        String[] lines;
        if (splitOnAtSign) {
            lines = TextUtils.wrapDelimited(infoText, '@', width - 4, graphics.getFont());
        } else {
            lines = TextUtils.wrapText(infoText, width - 4, graphics.getFont());
        }
        if (infoText != null && lines.length > 0) {
            // Same rule as drawScrollTextPlus: textScrollY falls by one per call only while the
            // lines overflow the height.
            if (2 + lines.length * graphics.getFont().getHeight() > height) {
                textScrollY--;
                if (2 + lines.length * graphics.getFont().getHeight() + textScrollY < 0) {
                    textScrollY = height - graphics.getFont().getHeight();
                }
            } else {
                textScrollY = 0;
            }
            graphics.setColor(0);
            for (int i = 0; i < lines.length; i++) {
                if ((i + 1) * graphics.getFont().getHeight() + textScrollY > 0 && i * graphics.getFont().getHeight() + textScrollY < height) {
                    graphics.drawString(lines[i], x + 2, y + 2 + i * graphics.getFont().getHeight() + textScrollY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        GameCanvas.setClipToScreen(graphics);
    }


    // State 0: pick a hero, 1: pick a training type, 2: confirm spending points or gold.
    public static void drawUpgradeMenu(Graphics gfx) {
        drawWindow(gfx, false);
        drawTabs(gfx);
        // Sequence 38 is the training figure; its height places the separator under it.
        int[] bounds = new int[6];
        spriteSheet.computeBounds(bounds, 38);
        int spriteX = GameCanvas.centerX + 25;
        int spriteY = 55 + (bounds[3] >> 1);
        int sepY = 55 + bounds[3];
        spriteSheet.drawSequence(gfx, 38, spriteX, spriteY, false);
        gfx.setColor(8692610);
        gfx.fillRect(5, sepY + 5, GameCanvas.screenWidth - 10, 2);
        drawGold(gfx);
        // Fetched from traineeIndex on every frame, so switching heroes needs no other update.
        trainee = BattleUnit.getTeamUnit(0, traineeIndex);
        String text = texts[trainee.getStat(8)];
        drawFramePanel(gfx, 15, 48, 50, 170, false);
        // Hero column: names and sprites 52 pixels apart, with the blinking brackets around the
        // chosen one.
        for (int i = 0; i < BattleUnit.teamCounts[0]; i++) {
            if (i == traineeIndex) {
                drawCursorBlink(gfx, 15, 55 + i * 53, 50, 50);
            }
            fonts[0].draw(texts[BattleUnit.getTeamUnit(0, i).getStat(8)], gfx, 20, 100 + i * 52, 20);
            memberSpriteA.sheet.drawSequence(gfx, 8 + BattleUnit.getTeamUnit(0, i).typeId, 38, 80 + i * 52, false);
        }
        drawProgressDots(gfx, spriteX, spriteY, trainee);
        if (menuState == 0) {
            gfx.setColor(0);
            String[] lines = TextUtils.wrapText(text + ":天运" + trainee.trainLevels[0] + "层, 内元" + trainee.trainLevels[2] + "层, 阳极" + trainee.trainLevels[1] + "层, 阴聚" + trainee.trainLevels[3] + "层", GameCanvas.screenWidth - 20, GameCanvas.font);
            for (int i = 0; i < lines.length; i++) {
                gfx.drawString(lines[i], 10, sepY + 10 + i * GameCanvas.font.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
            drawTextLine(gfx, "上下键可选择主角,确定键可查看内功系统", 10, GameCanvas.screenHeight - 50, GameCanvas.screenWidth - 20, 20);
            // Confirm moves to type selection and takes the keys from the tab row.
            if (GameCanvas.consumeKey(16389) || GameCanvas.consumeKey(16388)) {
                menuState = 1;
                menuActive = false;
                textScrollX = 10;
            }
            if (GameCanvas.consumeKey(16385)) {
                traineeIndex++;
                if (traineeIndex >= BattleUnit.teamCounts[0]) {
                    traineeIndex = 0;
                }
                textScrollX = 10;
            }
            if (GameCanvas.consumeKey(16384)) {
                traineeIndex--;
                if (traineeIndex < 0) {
                    traineeIndex = BattleUnit.teamCounts[0] - 1;
                }
                textScrollX = 10;
            }
        } else if (menuState == 1) {
            // trainingType is used here as the training type index 0..3, and it selects the
            // matching entry of trainIconFrames, trainIconDx and trainIconDy.
            spriteSheet.drawSequence(gfx, trainIconFrames[trainee.trainingType], spriteX + trainIconDx[trainee.trainingType], spriteY + trainIconDy[trainee.trainingType], false);
            gfx.setColor(0);
            // Each training type i uses attrNames[i * 2] for its name, and its per-level bonus is
            // trainPercentPerLevel[i] percent.
            String detail = text + ":" + attrNames[trainee.trainingType * 2] + "->" + trainee.trainLevels[trainee.trainingType] + "层,每层能提升" + statNames[trainee.trainingType] + trainPercentPerLevel[trainee.trainingType] + "%";
            // The total bonus is the level times the per-level percent: 4 levels of type 0 at 5%
            // give 20%.
            if (trainee.trainLevels[trainee.trainingType] > 0) {
                detail = detail + "共提升了" + (trainee.trainLevels[trainee.trainingType] * trainPercentPerLevel[trainee.trainingType]) + "%";
            }
            String[] lines = TextUtils.wrapText(detail, GameCanvas.screenWidth - 20, GameCanvas.font);
            for (int i = 0; i < lines.length; i++) {
                gfx.drawString(lines[i], 10, sepY + 10 + i * GameCanvas.font.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
            drawTextLine(gfx, "左右键可选择类型,确定键可分配点数", 10, GameCanvas.screenHeight - 50, GameCanvas.screenWidth - 20, 20);
            // Back returns to hero selection, gives the keys back to the tab row and resets the
            // type to 0.
            if (GameCanvas.consumeKey(16390)) {
                menuState = 0;
                menuActive = true;
                trainee.trainingType = 0;
            }
            if (GameCanvas.consumeKey(16388) || GameCanvas.consumeKey(16389)) {
                // A level above 9 counts as full, so each type tops out at 10.
                if (trainee.trainLevels[trainee.trainingType] > 9) {
                    showMessage(attrNames[trainee.trainingType * 2] + "已经满级");
                    return;
                }
                menuState = 2;
            }
            if (GameCanvas.consumeKey(16386)) {
                textScrollX = 10;
                trainee.trainingType--;
                if (trainee.trainingType < 0) {
                    // Left and right wrap around the four types, so the index always stays within
                    // trainIconFrames.length.
                    trainee.trainingType = trainIconFrames.length - 1;
                }
            }
            if (GameCanvas.consumeKey(16387)) {
                textScrollX = 10;
                trainee.trainingType++;
                if (trainee.trainingType > trainIconFrames.length - 1) {
                    trainee.trainingType = 0;
                }
            }
        } else if (menuState == 2) {
            int width = GameCanvas.screenWidth;
            int height = 180;
            int px = GameCanvas.centerX - (width >> 1);
            int py = GameCanvas.centerY - (height >> 1);
            fillRectColor(gfx, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 3164976);
            drawFramePanel(gfx, px, py, width, height, true);
            drawConfirmButtons(gfx, "确定", "返回", GameCanvas.screenWidth, height + 40);
            String confirmText = "";
            // Missing potential points are paid with 3000 gold each.
            if (trainee.potentialPoints >= costTable[trainee.trainLevels[trainee.trainingType]]) {
                confirmText = confirmText + "将使用" + costTable[trainee.trainLevels[trainee.trainingType]] + "点潜能";
                confirmText = confirmText + "+提升" + attrNames[trainee.trainingType * 2] + "至" + (trainee.trainLevels[trainee.trainingType] + 1) + "级";
                confirmText = confirmText + "+现有潜能" + trainee.potentialPoints + "点";
            } else if (trainee.potentialPoints > 0) {
                // With a cost of 5 and 3 points held, the text offers the 3 points plus (5 - 3) *
                // 3000 = 6000 gold.
                confirmText = confirmText + "潜能点不足,将使用" + trainee.potentialPoints + "点潜能和" + ((costTable[trainee.trainLevels[trainee.trainingType]] - trainee.potentialPoints) * 3000) + "金币";
                confirmText = confirmText + "+提升" + attrNames[trainee.trainingType * 2] + "至" + (trainee.trainLevels[trainee.trainingType] + 1) + "级";
                confirmText = confirmText + "+现有潜能" + trainee.potentialPoints + "点,金币" + BattleUnit.gold;
            } else {
                confirmText = confirmText + "潜能点不足,将使用" + (costTable[trainee.trainLevels[trainee.trainingType]] * 3000) + "金币";
                confirmText = confirmText + "+提升" + attrNames[trainee.trainingType * 2] + "至" + (trainee.trainLevels[trainee.trainingType] + 1) + "级";
                confirmText = confirmText + "+现有金币" + BattleUnit.gold;
            }
            drawScrollTextPlus(gfx, confirmText, px + 10, py + 50, width - 20, height - 60, true);
            if (insufficientFunds) {
                drawMoneyDialog(gfx);
            }
            if (GameCanvas.consumeKey(16390)) {
                menuState = 1;
                textScrollX = 10;
            }
            // Payment follows the same three cases as the text. Without enough gold the money
            // dialog opens and nothing is spent.
            if (GameCanvas.consumeKey(16388) || GameCanvas.consumeKey(16389)) {
                if (trainee.potentialPoints >= costTable[trainee.trainLevels[trainee.trainingType]]) {
                    trainee.potentialPoints -= costTable[trainee.trainLevels[trainee.trainingType]];
                } else if (trainee.potentialPoints > 0) {
                    if (BattleUnit.gold < (costTable[trainee.trainLevels[trainee.trainingType]] - trainee.potentialPoints) * 3000) {
                        insufficientFunds = true;
                        return;
                    } else {
                        BattleUnit.gold -= (costTable[trainee.trainLevels[trainee.trainingType]] - trainee.potentialPoints) * 3000;
                        // Mixed payment uses up every potential point, so potentialPoints ends at zero
                        // rather than going negative.
                        trainee.potentialPoints = 0;
                    }
                } else if (BattleUnit.gold < costTable[trainee.trainLevels[trainee.trainingType]] * 3000) {
                    insufficientFunds = true;
                    return;
                } else {
                    BattleUnit.gold -= costTable[trainee.trainLevels[trainee.trainingType]] * 3000;
                }
                menuState = 1;
                textScrollX = 10;
                trainee.trainLevels[trainee.trainingType]++;
                // The trained hero's stats are recalculated so the new level counts at once.
                trainee.recalcStats(true);
            }
        }
    }

    // Scrolls the text leftwards inside the clip area, restarting from the right edge.
    public static void drawTextLine(Graphics gfx, String text, int x, int y, int width, int height) {
        gfx.setClip(x, y, width, height);
        int savedColor = gfx.getColor();
        gfx.setColor(0);
        int textWidth = GameCanvas.font.stringWidth(text);
        // textScrollX is the current x offset of the text. Once the text has scrolled fully off
        // the left edge it restarts at the right edge of the clip, and setting it to 10 elsewhere
        // restarts the scroll near the left.
        if (--textScrollX + textWidth < 0) {
            textScrollX = width;
        }
        gfx.drawString(text, x + textScrollX, y, Graphics.TOP | Graphics.LEFT);
        gfx.setColor(savedColor);
        GameCanvas.setClipToScreen(gfx);
    }

    public static void drawProgressDots(Graphics gfx, int x, int y, BattleUnit unit) {
        // One filled dot (sequence 35) is drawn for each level reached, from dotPositions pair 0
        // upward; nothing is drawn if the level is above 10. Level 3 fills pairs 0 to 2.
        for (int i = 0; i < unit.trainLevels[unit.trainingType] && unit.trainLevels[unit.trainingType] <= 10; i++) {
            spriteSheet.drawSequence(gfx, 35, x + dotPositions[i * 2], y + dotPositions[i * 2 + 1], false);
        }
        // Below level 10 an outline dot (sequence 36) marks pair level, the next one to be gained.
        if (unit.trainLevels[unit.trainingType] < 10) {
            spriteSheet.drawSequence(gfx, 36, x + dotPositions[unit.trainLevels[unit.trainingType] * 2], y + dotPositions[unit.trainLevels[unit.trainingType] * 2 + 1], false);
        }
    }

    public static void drawSelectionBar(Graphics gfx, int x, int y, int width) {
        int oldColor = gfx.getColor();
        gfx.setColor(0);
        // An outline 3 pixels tall starting 6 above y and width + 1 wide, surrounding the
        // one-pixel bar columns that callers draw from x + 3.
        gfx.drawRect(x + 2, y - 6, width + 1, 3);
        gfx.setColor(oldColor);
    }

    public int typeOf(int slot) {
        // Maps field 6 to the equipment slot types 0 to 4, or to -1 for anything else.
        if (GameTables.itemTable[slot * 13 + 6] == 0) {
            return 0;
        }
        if (GameTables.itemTable[slot * 13 + 6] == 1) {
            return 1;
        }
        if (GameTables.itemTable[slot * 13 + 6] == 2) {
            return 2;
        }
        if (GameTables.itemTable[slot * 13 + 6] == 3) {
            return 3;
        }
        if (GameTables.itemTable[slot * 13 + 6] == 4) {
            return 4;
        }
        return -1;
    }

    public boolean isTypeZero(int slot) {
        return typeOf(slot) == 0;
    }

    public boolean isTypeOne(int slot) {
        return typeOf(slot) == 1;
    }

    public boolean isTypeTwo(int slot) {
        return typeOf(slot) == 2;
    }

    public boolean isTypeThree(int slot) {
        return typeOf(slot) == 3;
    }

    public boolean isTypeFour(int slot) {
        return typeOf(slot) == 4;
    }

    public void drawTab(Graphics gfx, int index) {
        // Tabs 0 to 3 and 5 show the open dialog in place of their content while actionPending is
        // set; tab 4 always draws the task list.
        switch (index) {
            case 0: {
                if (actionPending) {
                    updateAndDraw(gfx);
                    break;
                } else {
                    paintEquipScreen(gfx);
                    break;
                }
            }
            case 1: {
                if (actionPending) {
                    updateAndDraw(gfx);
                    break;
                } else {
                    BattleScreen.drawUpgradeMenu(gfx);
                    break;
                }
            }
            case 2: {
                if (actionPending) {
                    updateAndDraw(gfx);
                    break;
                } else {
                    drawItemScreen(gfx);
                    break;
                }
            }
            case 3: {
                if (actionPending) {
                    updateAndDraw(gfx);
                    break;
                } else {
                    drawItemMenu(gfx);
                    break;
                }
            }
            case 4: {
                drawListMenu(gfx);
                break;
            }
            case 5: {
                if (actionPending) {
                    updateAndDraw(gfx);
                    break;
                } else {
                    drawSkillPanel(gfx);
                    break;
                }
            }
        }
    }

    public static void drawRecords(Graphics gfx) {
        drawWindow(gfx, true);
        fonts[0].draw(recordTitles[optionIndex], gfx, GameCanvas.centerX, 25, 17);
        // One panel per save string; the string "null" marks an empty slot.
        int recordCount = saveStrings.length;
        for (int i = 0; i < recordCount; i++) {
            drawFramePanel(gfx, 15, 50 + 80 * i, GameCanvas.screenWidth - 30, 70, false);
            gfx.setColor(0);
            if (!saveStrings[i].equals("null")) {
                // A saved record holds two lines separated by "t".
                int sep = saveStrings[i].indexOf("t");
                drawOutlinedText(gfx, saveStrings[i].substring(0, sep), 22, 40 + 80 * i + 20, 13226929, 726029, 20);
                drawOutlinedText(gfx, saveStrings[i].substring(sep + 1), 22, 40 + 80 * i + 40, 13226929, 726029, 20);
            } else {
                drawOutlinedText(gfx, "暂无记录", GameCanvas.centerX, 30 + 80 * i + (80 - GameCanvas.font.getHeight() >> 1) + 10 + 2, 13226929, 726029, 17);
            }
            // The blinking brackets mark saveSlot, and up and down wrap it over the records.
            if (i == saveSlot) {
                drawCursorBlink(gfx, 15, 50 + 80 * i, GameCanvas.screenWidth - 30, 70);
            }
        }
        if (GameCanvas.consumeKey(16384)) {
            saveSlot--;
            if (saveSlot < 0) {
                saveSlot = recordCount - 1;
            }
        }
        if (GameCanvas.consumeKey(16385)) {
            saveSlot++;
            if (saveSlot > recordCount - 1) {
                saveSlot = 0;
            }
        }
    }

    // Moves the cursor through a list showing at most eight rows, scrolling at the edges.
    public void moveSelection(boolean updateFocus) {
        // Up at the top row scrolls the window first. Down at row 7 scrolls it, capped at length -
        // 8 and at 0, so a list of 6 keeps itemOffset at 0.
        if (GameCanvas.consumeKey(16384)) {
            textScrollY = 20;
            textScrollX = 20;
            if (listCursor == 0) {
                itemOffset--;
                if (itemOffset < 0) {
                    itemOffset = 0;
                }
            }
            listCursor--;
            if (listCursor < 0) {
                listCursor = 0;
            }
            if (updateFocus) {
                focusIndex = itemOffset + listCursor;
            }
        }
        if (GameCanvas.consumeKey(16385)) {
            textScrollY = 20;
            textScrollX = 20;
            if (listCursor == 7) {
                itemOffset++;
                if (itemOffset > paletteIndex.length - 8) {
                    itemOffset = paletteIndex.length - 8;
                    if (itemOffset < 0) {
                        itemOffset = 0;
                    }
                }
            }
            listCursor++;
            if (listCursor > 7) {
                listCursor = 7;
            }
            if (listCursor > paletteIndex.length - 1) {
                listCursor = paletteIndex.length - 1;
                if (listCursor < 0) {
                    listCursor = 0;
                }
            }
            if (updateFocus) {
                focusIndex = itemOffset + listCursor;
            }
        }
    }

    public void drawSkillPanel(Graphics gfx) {
        drawWindow(gfx, true);
        drawTabs(gfx);
        int startY = 66;
        int spacing = 23;
        int i = 0;
        int xx = 30;
        // One line per entry of paletteIndex, 23 pixels apart from y 66, with the cursor row
        // highlighted.
        while (i < paletteIndex.length) {
            if (i == listCursor) {
                gfx.setColor(13293480);
                gfx.fillRect(xx, startY + spacing * i - GameCanvas.font.getHeight(), GameCanvas.screenWidth - xx * 2, GameCanvas.font.getHeight() + 2);
            }
            gfx.setColor(8692610);
            gfx.drawLine(xx, startY + spacing * i, GameCanvas.screenWidth - (xx + 1), startY + spacing * i);
            i++;
        }
        int row = 0;
        gfx.setColor(0);
        i = 0;
        while (i < paletteIndex.length) {
            gfx.drawString(shopLabels[paletteIndex[i]], xx + 3, startY + spacing * row, Graphics.BOTTOM | Graphics.LEFT);
            ++i;
            ++row;
        }
        gfx.setColor(8692610);
        gfx.fillRect(5, startY - 10 + spacing * paletteIndex.length, GameCanvas.screenWidth - 10, 2);
        // The text follows the selected row; rows 1 to 5 replace it with a status line when the
        // card is already owned or cannot be used.
        String text = bonusTexts[paletteIndex[listCursor + itemOffset]] + ".";
        switch (listCursor + itemOffset) {
            case 1: {
                // Row 1 is the level card. It reports a full level, or the 40 cap when hardMode is
                // off, both at maxLevel and when three more levels would pass it.
                if (BattleUnit.teams[0][0].stats[0] == BattleUnit.maxLevel && BattleUnit.hardMode) {
                    text = "您已经满级,无需再获取";
                    break;
                } else {
                    if (BattleUnit.teams[0][0].stats[0] == BattleUnit.maxLevel && !BattleUnit.hardMode) {
                        text = "您已达到40级等级上限,无法继续获取等级,请先到商城中解除等级上限(满级为99级)";
                        break;
                    }
                    if (BattleUnit.teams[0][0].stats[0] + 3 > BattleUnit.maxLevel && BattleUnit.hardMode) {
                        text = "本游戏满级为99级,您的等级已接近上限,无需再获取等级";
                        break;
                    } else if (BattleUnit.teams[0][0].stats[0] + 3 > BattleUnit.maxLevel && !BattleUnit.hardMode) {
                        text = "即将达到40级等级上限,无法继续获取等级,请先到商城中解除等级上限(满级为99级)";
                        break;
                    } else {
                        break;
                    }
                }
            }
            case 2: {
                if (expMultiplier == 2) {
                    text = "已经打开双倍经验!";
                    break;
                }
                break;
            }
            case 3: {
                if (BattleUnit.hardMode) {
                    text = "已经解除等级上限的限制!";
                    break;
                }
                break;
            }
            case 4: {
                if (flightState == 1) {
                    text = "已获得飞行模式,按*号键开启,再次按*号键关闭!";
                    break;
                } else if (flightState == -1) {
                    text = text + "(剧情未开启)";
                    break;
                }
                break;
            }
            case 5: {
                if (discountEnabled) {
                    text = "已经拥有打折卡!";
                    break;
                }
                break;
            }
        }
        drawScrollTextPlus(gfx, text, 10, GameCanvas.screenHeight - 120, GameCanvas.screenWidth - 20, 90, true);
        // A pending level-up becomes a result dialog here: the first line gives the new level,
        // then one line per learned skill until a 0 entry. The dialog opens with kind -2 and no
        // selection.
        if (BattleUnit.leveledUp) {
            int cursor = 0;
            dialogTitle = texts[BattleUnit.teams[0][0].getStat(8)];
            messages[cursor] = "恭喜升级到" + LevelUpInfo.newLevel + "级";
            ++cursor;
            if (LevelUpInfo.learnedSkills != null && LevelUpInfo.learnedSkills.length != 0) {
                int length = LevelUpInfo.learnedSkills.length;
                i = 0;
                while (i < length) {
                    if (LevelUpInfo.learnedSkills[i] == 0) {
                        break;
                    } else {
                        ++cursor;
                        // Skill i goes into messages[i + 1], after the level line.
                        messages[i + 1] = "学会技能:" + getItemName(LevelUpInfo.learnedSkills[i] * 13);
                    }
                    ++i;
                }
            }
            BattleUnit.leveledUp = false;
            if (LevelUpInfo.levelUpData != null) {
                LevelUpInfo.levelUpData = null;
            }
            showMenu(cursor, dialogTitle, -1, -2);
        }
        moveSelection(true);
        if (GameCanvas.consumeKey(16390)) {
            inSelection = false;
        }
        // Confirm maps row 0 to purchase item 0, 1 to 1, 2 to 3, 3 to 10, 4 to 5 and 5 to 6. A row
        // that is owned or blocked breaks out of the switch before setScene, so nothing opens.
        if (GameCanvas.consumeKey(16389)) {
            switch (focusIndex) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5: {
                    if (focusIndex == 0) {
                        PurchaseScreen.itemIndex = 0;
                    }
                    if (focusIndex == 2) {
                        if (expMultiplier == 2) {
                            break;
                        }
                        PurchaseScreen.itemIndex = 3;
                    }
                    if (focusIndex == 3) {
                        if (BattleUnit.hardMode) {
                            break;
                        }
                        PurchaseScreen.itemIndex = 10;
                    }
                    if (focusIndex == 4) {
                        if (flightState != 0) {
                            break;
                        }
                        PurchaseScreen.itemIndex = 5;
                    }
                    if (focusIndex == 1) {
                        if (BattleUnit.teams[0][0].stats[0] == BattleUnit.maxLevel) {
                            break;
                        }
                        if (BattleUnit.teams[0][0].stats[0] + 3 > BattleUnit.maxLevel) {
                            break;
                        }
                        PurchaseScreen.itemIndex = 1;
                    }
                    if (focusIndex == 5) {
                        if (discountEnabled) {
                            break;
                        }
                        PurchaseScreen.itemIndex = 6;
                    }
                    setScene(18);
                    break;
                }
            }
        }
        drawGold(gfx);
    }

    static boolean isTileAt(int tile) {
        // Tile coordinates are pixels shifted right by 4, i.e. 16-pixel tiles: x 200 is column 12.
        return TileMap.tileAt(0, BattleUnit.leader.pixelX >> 4, BattleUnit.leader.pixelY >> 4) == tile;
    }

    static boolean isInMapArea() {
        return TileMap.hasTriggerAt(BattleUnit.leader.collisionBox);
    }

    static byte getFlag(int flag) {
        // Event flag byte for the given index; the field reads it with the level number to decide
        // whether flight is allowed there.
        return BattleUnit.eventFlags[flag];
    }
    static Image menuBackground;
    static int auxTimer;
    static int auxValue;
    static boolean needsRedraw;
    public static final String[] mainMenuItems = {"\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u66f4\u591a\u7cbe\u5f69",
            "\u58f0\u97f3", "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa"};
    public static boolean inGame = false;
    static boolean inIntro = false;
    static boolean introSkippable = false;
    static boolean scrolling = false;
    static boolean captionsActive = false;
    static byte letterboxMode = -1;
    static int bottomStep;
    static boolean starsShown = false;
    static boolean menuLocked = false;

    /**
     * Called once per frame. It always returns true, and it increments loadStage on every call
     * before the switch, whatever the scene.
     */
    public boolean updateScene(Graphics g2) {
        g2.setFont(GameCanvas.font);
        // loadStage is also the loading scene's progress; changeScene sets it to -1, so this
        // increment starts the first loading frame at 0.
        ++loadStage;
        switch (currentScene) {
            case 16: {
                // Return-to-menu confirmation: 16389 unloads the map, resets the tab grids and
                // goes to scene 4, and 16390 goes back to the field.
                drawDialog(g2, "\u786e\u5b9a\u8fd4\u56de\u4e3b\u83dc\u5355\u5417\uff1f\u672a\u4fdd\u5b58\u7684\u6e38\u620f\u6570\u636e\u5c06\u4f1a\u4e22\u5931\u3002", "\u662f", "\u5426", true);
                if (GameCanvas.consumeKey(16389)) {
                    TileMap.unload();
                    equipGridActive = false;
                    itemGridActive = false;
                    menuActive = true;
                    setScene(4);
                    break;
                }
                if (!GameCanvas.consumeKey(16390)) break;
                setScene(6);
                break;
            }
            case 1: {
                // Splash screen. currentScene is set directly to 2, so keys are not cleared and
                // gameState carries on counting.
                fillRectColor(g2, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 16748544);
                g2.drawImage(splashImage, GameCanvas.centerX, GameCanvas.centerY - (splashImage.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
                // Stays while the old counter is 0 to 40, i.e. 41 frames, then loads the game data
                // once.
                if (gameState++ <= 40) break;
                loadGameData();
                currentScene = 2;
                break;
            }
            case 2: {
                fillRectColor(g2, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 16777215);
                g2.drawImage(logoImage, GameCanvas.centerX, GameCanvas.centerY - (logoImage.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
                if (gameState++ <= 80) break;
                setScene(13);
                break;
            }
            case 0: {
                // Scene 0 only advances to the splash.
                currentScene = 1;
                break;
            }
            case 5: {
                System.out.println("levelId::" + currentLevel);
                // loadLevelStep takes the stage and returns the new one. The bar clip widens to
                // loadStage percent of the width: 50 on a 240-wide screen gives 120 pixels.
                loadStage = loadLevelStep(currentLevel, loadStage);
                fillRectColor(g2, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
                g2.setClip(0, GameCanvas.screenHeight * 2 / 3 - 20, loadStage * GameCanvas.screenWidth / 100, barFill.getHeight());
                int fillNumber = GameCanvas.screenWidth % barTile.getWidth() == 0 ? GameCanvas.screenWidth / barTile.getWidth() : GameCanvas.screenWidth / barTile.getWidth() + 1;
                for (int col = 0; col < fillNumber; ++col) {
                    g2.drawImage(barTile, col * barTile.getWidth(), GameCanvas.screenHeight * 2 / 3 - 19, Graphics.TOP | Graphics.LEFT);
                }
                g2.drawImage(barFrame, GameCanvas.centerX, GameCanvas.screenHeight * 2 / 3 - 19, Graphics.TOP | Graphics.HCENTER);
                GameCanvas.setClipToScreen(g2);
                // barFill is drawn at the clip's right edge as the moving head of the bar.
                g2.drawImage(barFill, loadStage * GameCanvas.screenWidth / 100, GameCanvas.screenHeight * 2 / 3 - 20, Graphics.TOP | Graphics.HCENTER);
                g2.setColor(0);
                for (int line = 0; line < hintLines.length; ++line) {
                    drawColoredText(g2, hintLines[line], GameCanvas.screenHeight / 2 + 25 * line + 10);
                }
                // The loading scene ends only when loadLevelStep returns exactly 110. Any other
                // value stays on this scene.
                if (loadStage != 110) break;
                // The map is reset before the field scene starts drawing it.
                TileMap.reset();
                setScene(6);
                break;
            }
            case 18: {
                MessageBox.show(g2);
                break;
            }
            case 11: {
                // Load prompt: back returns to the menu, and 16389 opens the record screen.
                drawDialog(g2, "\u8bfb\u53d6\u4e0a\u6b21\u4fdd\u5b58\u7684\u6e38\u620f\u5417\uff1f", "\u662f", "\u5426", true);
                if (GameCanvas.consumeKey(16390)) {
                    setScene(4);
                    break;
                }
                if (!GameCanvas.consumeKey(16389)) break;
                setScene(19);
                break;
            }
            case 13: {
                drawDialog(g2, "\u662f\u5426\u5f00\u542f\u97f3\u4e50", "\u662f", "\u5426", true);
                // The splash and logo images are not needed after this prompt and are released.
                if (splashImage != null) {
                    splashImage = null;
                    logoImage = null;
                }
                // Key 16390 or 32772 chooses silence and 16389 chooses sound; both go on to the
                // main menu.
                if (GameCanvas.consumeKey(16390) || GameCanvas.consumeKey(32772)) {
                    soundOn = false;
                    setScene(4);
                    break;
                }
                if (!GameCanvas.consumeKey(16389)) break;
                soundOn = true;
                setScene(4);
                break;
            }
            case 12: {
                drawDialog(g2, "\u786e\u5b9a\u8981\u9000\u51fa\u5417\uff1f", "\u662f", "\u5426", true);
                if (GameCanvas.consumeKey(16390)) {
                    setScene(4);
                    break;
                }
                if (!GameCanvas.consumeKey(16389)) break;
                // A confirmed exit stops the canvas.
                GameCanvas.stop();
                break;
            }
            case 4: {
                // Both axes move the menu entry (flags 3), which wraps over 0 to 6.
                this.scrollSelection(3);
                g2.drawImage(shadowImage, GameCanvas.centerX, 0, Graphics.TOP | Graphics.HCENTER);
                this.drawDots(g2);
                GameCanvas.setClipToScreen(g2);
                // Only the current entry is drawn; entry 3 shows the sound state after its label.
                String label = mainMenuItems[listScroll];
                if (listScroll == 3) {
                    label = label + (soundOn ? "\u5f00\u542f" : "\u5173\u95ed");
                }
                fonts[0].draw(label, g2, GameCanvas.centerX + 46, GameCanvas.screenHeight - 26, 17);
                if (!GameCanvas.consumeKey(32772)) break;
                switch (listScroll) {
                    case 0: {
                        // New game resets training and saved stats, then startGame(-3, 0) starts
                        // chapter 0.
                        BattleUnit.resetTraining();
                        BattleUnit.resetSavedStats();
                        startGame(-3, 0);
                        MessageBox.dismiss();
                        BattleUnit.keyMoveEnabled = true;
                        blendEnabled = false;
                        needsClear = true;
                        // An owned flight (1) is reset to -1 with hasShield set. An available
                        // flight (0) with the event flag set grants hasShield and
                        // continueRequested. Either way flightState ends at -1.
                        if (flightState == 1) {
                            flightState = -1;
                            hasShield = true;
                            break;
                        }
                        if (flightState == 0 && this.isEventFlagSet()) {
                            hasShield = true;
                            continueRequested = true;
                        }
                        flightState = -1;
                        break;
                    }
                    case 1: {
                        // optionIndex is set after setScene, which reads it only when coming from
                        // scene 11; drawRecords reads it on the next frame, so this selects
                        // loading.
                        setScene(19);
                        optionIndex = 1;
                        break;
                    }
                    case 3: {
                        // Flips the sound flag and tests the new value. Turning sound off calls
                        // stopSound, and turning it on calls playSound(5, -1).
                        if (!(soundOn = !soundOn)) {
                            stopSound();
                            break;
                        }
                        playSound(5, -1);
                        break;
                    }
                    case 4: {
                        setScene(8);
                        break;
                    }
                    case 5: {
                        setScene(9);
                        break;
                    }
                    case 6: {
                        setScene(12);
                        break;
                    }
                    case 2: {
                        // Opens a web page through TextLoader on its own thread.
                        this.openUrl("http://studio.example", false);
                    }
                }
                break;
            }
            case 19: {
                drawRecords(g2);
                if (GameCanvas.consumeKey(16388) || GameCanvas.consumeKey(16389)) {
                    if (optionIndex == 0) {
                        // Saving writes the status line, the timestamps, the game data, the player
                        // state and the tasks, all under saveKeys[saveSlot].
                        saveStrings[saveSlot] = buildStatusText();
                        saveTimeRecords();
                        BattleUnit.saveGame(saveKeys[saveSlot], 2);
                        savePlayerState(saveKeys[saveSlot]);
                        BattleUnit.saveTasks(saveKeys[saveSlot]);
                    } else if (optionIndex == 1 && !saveStrings[saveSlot].equals("null")) {
                        // Loading is skipped for an empty slot. startGame(-2, 0) reads the slot
                        // and switches to the loading scene, and inSubMenu is cleared so that back
                        // leads to the main menu afterwards.
                        loadPlayerState(saveKeys[saveSlot]);
                        BattleUnit.loadTasks(saveKeys[saveSlot]);
                        startGame(-2, 0);
                        MessageBox.dismiss();
                        BattleUnit.keyMoveEnabled = true;
                        inSubMenu = false;
                    }
                }
                if (!GameCanvas.consumeKey(16390)) break;
                // Back returns to the field when the screen was opened from the system menu,
                // otherwise to the main menu.
                if (inSubMenu) {
                    setScene(6);
                    break;
                }
                setScene(4);
                break;
            }
            case 6: {
                int i;
                if (inSelection) {
                    // A pending message box is dismissed with the confirm key before the tab is
                    // drawn.
                    if (MessageBox.hasPending && GameCanvas.consumeKey(32772)) {
                        clearPending();
                        MessageBox.hasPending = false;
                        MessageBox.pendingInfo = null;
                    }
                    this.drawTab(g2, activeTab);
                    // Tab keys work only while the tab row has the keys, no lock is set and no
                    // dialog is open. Each switch resets the list window and restarts both text
                    // scrolls.
                    if (menuActive && !menuLocked && !actionPending) {
                        if (GameCanvas.consumeKey(16386)) {
                            --activeTab;
                            if (activeTab < 0) {
                                activeTab = 5;
                            }
                            listCursor = 0;
                            itemOffset = 0;
                            focusIndex = 0;
                            textScrollY = 15;
                            textScrollX = 15;
                        }
                        if (GameCanvas.consumeKey(16387)) {
                            if (++activeTab > 5) {
                                activeTab = 0;
                            }
                            listCursor = 0;
                            itemOffset = 0;
                            focusIndex = 0;
                            textScrollY = 15;
                            textScrollX = 15;
                        }
                        // Down or confirm hands the keys to the grid of tab 2 or 3, but only when
                        // that grid has something to show; other tabs keep them.
                        if (GameCanvas.consumeKey(16385) || GameCanvas.consumeKey(16389) || GameCanvas.consumeKey(16388)) {
                            switch (activeTab) {
                                case 2: {
                                    i = countOwnedItems();
                                    if (i == 0) break;
                                    equipGridActive = true;
                                    menuActive = false;
                                    break;
                                }
                                case 3: {
                                    i = this.countUsableItems();
                                    if (i <= 0) break;
                                    itemGridActive = true;
                                    menuActive = false;
                                    this.itemCursor = 0;
                                }
                            }
                        }
                        // Back closes the tabs and lets TileMap resume.
                        if (GameCanvas.consumeKey(16390)) {
                            inSelection = false;
                            TileMap.initPending = true;
                            listCursor = 0;
                            itemOffset = 0;
                        }
                    }
                } else if (inSubMenu) {
                    // The system menu is replaced by the dialog while one is open.
                    if (actionPending) {
                        updateAndDraw(g2);
                    } else {
                        drawSystemMenu(g2);
                    }
                } else if (buyDialogOpen) {
                    // Treasure purchase: the money dialog takes over after a failed payment.
                    if (insufficientFunds) {
                        drawMoneyDialog(g2);
                    } else {
                        this.drawMenuPanel(g2);
                    }
                } else if (!inIntro) {
                    // Keys are discarded while the wipe transition runs.
                    if (wipeOffset >= 0) {
                        GameCanvas.clearKeys();
                    }
                    if (blinkOn) {
                        BattleUnit.leader.isShown = !BattleUnit.leader.isShown;
                    }
                    // The map is drawn first, and every later layer paints over it.
                    TileMap.renderFrame(g2);
                    if (letterboxMode != -1) {
                        switch (letterboxMode) {
                            // Mode 0 grows the bars by tileCount and bottomStep per frame until
                            // the top one reaches columnWidth, then keeps both bars full and clips
                            // drawing to the band between them. With columnWidth 60 and a step of
                            // 4 that takes 15 frames.
                            case 0: {
                                if (BattleScreen.animPhase < columnWidth) {
                                    BattleScreen.animPhase += BattleScreen.tileCount;
                                    BattleScreen.animStep += BattleScreen.bottomStep;
                                    g2.setColor(0);
                                    g2.fillRect(0, 0, GameCanvas.screenWidth, BattleScreen.animPhase);
                                    g2.fillRect(0, GameCanvas.screenHeight - BattleScreen.animStep, GameCanvas.screenWidth, BattleScreen.animStep);
                                    break;
                                }
                                g2.setColor(0);
                                g2.fillRect(0, 0, GameCanvas.screenWidth, columnWidth);
                                g2.fillRect(0, GameCanvas.screenHeight - bottomBarHeight, GameCanvas.screenWidth, bottomBarHeight);
                                g2.setClip(0, columnWidth, GameCanvas.screenWidth, GameCanvas.screenHeight - columnWidth - bottomBarHeight);
                                break;
                            }
                            case 1: {
                                // Mode 1 keeps stepping while the top bar is above columnWidth,
                                // then settles in the same way.
                                if (BattleScreen.animPhase > columnWidth) {
                                    BattleScreen.animPhase += BattleScreen.tileCount;
                                    BattleScreen.animStep += BattleScreen.bottomStep;
                                    g2.setColor(0);
                                    g2.fillRect(0, 0, GameCanvas.screenWidth, BattleScreen.animPhase);
                                    g2.fillRect(0, GameCanvas.screenHeight - BattleScreen.animStep, GameCanvas.screenWidth, BattleScreen.animStep);
                                    break;
                                }
                                g2.setColor(0);
                                g2.fillRect(0, 0, GameCanvas.screenWidth, columnWidth);
                                g2.fillRect(0, GameCanvas.screenHeight - bottomBarHeight, GameCanvas.screenWidth, bottomBarHeight);
                                g2.setClip(0, columnWidth, GameCanvas.screenWidth, GameCanvas.screenHeight - columnWidth - bottomBarHeight);
                            }
                        }
                    }
                    if (captionsActive) {
                        ++BattleScreen.animTimer;
                        g2.setClip(0, GameCanvas.screenHeight - bottomBarHeight + 5, GameCanvas.screenWidth, bottomBarHeight - 5);
                        g2.setColor(10462616);
                        if (storyLines != null) {
                            for (i = 0; i < storyLines.length; ++i) {
                                if (GameCanvas.screenHeight + i * 25 - BattleScreen.animTimer * BattleScreen.animSpeed <= GameCanvas.centerY || GameCanvas.screenHeight + i * 25 - BattleScreen.animTimer * BattleScreen.animSpeed >= GameCanvas.screenHeight) continue;
                                g2.drawString(storyLines[i], GameCanvas.centerX, GameCanvas.screenHeight + i * 25 - BattleScreen.animTimer * BattleScreen.animSpeed, Graphics.TOP | Graphics.HCENTER);
                            }
                        }
                        // The clip goes back to the band between the letterbox bars.
                        g2.setClip(0, columnWidth, GameCanvas.screenWidth, GameCanvas.screenHeight - columnWidth - bottomBarHeight);
                    }
                    if (scrolling) {
                        // Fade-in: the top bar grows by fadeStep up to 60 and the bottom one is
                        // twice as tall; a negative step that takes it below 0 ends the sequence.
                        if (fadeLevel < 60) {
                            fadeLevel += fadeStep;
                            if (fadeLevel < 0) {
                                scrolling = false;
                            }
                            g2.setColor(0);
                            g2.fillRect(0, 0, GameCanvas.screenWidth, fadeLevel);
                            g2.fillRect(0, GameCanvas.screenHeight - fadeLevel * 2, GameCanvas.screenWidth, fadeLevel * 2);
                            g2.setClip(0, GameCanvas.screenHeight - fadeLevel * 2 + 5, GameCanvas.screenWidth, fadeLevel * 2 - 5);
                        } else {
                            // After the fade, fixed bars of 60 and 120 pixels stay while the
                            // credits scroll inside the bottom one.
                            ++creditsTick;
                            g2.setColor(0);
                            g2.fillRect(0, 0, GameCanvas.screenWidth, 60);
                            g2.fillRect(0, GameCanvas.screenHeight - 120, GameCanvas.screenWidth, 120);
                            g2.setClip(0, GameCanvas.screenHeight - 120 + 5, GameCanvas.screenWidth, 115);
                            g2.setColor(10462616);
                            if (storyLines != null) {
                                for (i = 0; i < storyLines.length; ++i) {
                                    // Credits scroll up by creditsSpeed pixels per creditsTick. For
                                    // example, tick 100, creditsSpeed 1 and line 0 on a 320-high
                                    // screen give y = 220. Off-screen lines are clipped rather
                                    // than skipped.
                                    g2.drawString(storyLines[i], GameCanvas.centerX, GameCanvas.screenHeight + i * 25 - creditsTick * creditsSpeed, Graphics.TOP | Graphics.HCENTER);
                                }
                            }
                            g2.setClip(0, 60, GameCanvas.screenWidth, GameCanvas.screenHeight - 60 - 120);
                        }
                    }
                    // Both overlays share overlayPixels. blendEnabled fills it with overlayColor
                    // and starsShown with its own colour, each only when it allocates it, and each
                    // frees it only when the other flag is off.
                    if (blendEnabled) {
                        if (overlayPixels == null) {
                            overlayPixels = new int[GameCanvas.screenWidth * GameCanvas.screenHeight];
                            for (i = 0; i < GameCanvas.screenWidth * GameCanvas.screenHeight; ++i) {
                                BattleScreen.overlayPixels[i] = overlayColor;
                            }
                        }
                        g2.drawRGB(overlayPixels, 0, GameCanvas.screenWidth, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true);
                    } else if (!starsShown && overlayPixels != null) {
                        overlayPixels = null;
                    }
                    if (starsShown) {
                        if (overlayPixels == null) {
                            overlayPixels = new int[GameCanvas.screenWidth * GameCanvas.screenHeight];
                            for (i = 0; i < GameCanvas.screenWidth * GameCanvas.screenHeight; ++i) {
                                BattleScreen.overlayPixels[i] = 1429209088;
                            }
                        }
                        g2.drawRGB(overlayPixels, 0, GameCanvas.screenWidth, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true);
                        drawStars(g2);
                    } else {
                        if (spriteTable != null) {
                            spriteTable = null;
                        }
                        if (!blendEnabled && overlayPixels != null) {
                            overlayPixels = null;
                        }
                    }
                    // Layers drawn over the map, in order: text panel, battle, dialog, then the
                    // wipe.
                    if (charPanelOpen) {
                        drawCharPanel(g2);
                    }
                    if (autoMode) {
                        paintBattle(g2);
                    }
                    if (actionPending && !inIntro) {
                        updateAndDraw(g2);
                    }
                    if (wipeOffset >= 0) {
                        drawTransition(g2);
                    }
                    if (TileMap.fading) {
                        // Leaving a map: the stars stop and the map is unloaded before the next
                        // scene is chosen.
                        starsShown = false;
                        TileMap.unload();
                        // TileMap.fadeTarget picks the exit: values 0..levelCount-2 load that level, -2
                        // opens the load prompt, and anything else returns to the main menu with
                        // inGame cleared.
                        if (TileMap.fadeTarget >= 0 && TileMap.fadeTarget < levelCount - 1) {
                            currentLevel = TileMap.fadeTarget;
                            setScene(5);
                        } else if (TileMap.fadeTarget == -2) {
                            setScene(11);
                        } else {
                            inGame = false;
                            setScene(4);
                        }
                    } else if (!(autoMode || actionPending || BattleUnit.eventRunning || starsShown)) {
                        // Field input is read only when no battle, dialog, event or stars are
                        // active. The leader's stats are cached once after refreshParty.
                        if (needsStats) {
                            needsStats = false;
                            statStrength = BattleUnit.leader.getStat(20);
                            statAgility = BattleUnit.leader.getStat(25);
                            statVitality = BattleUnit.leader.getStat(11);
                            statSpirit = BattleUnit.leader.getStat(16);
                            // GameTables.itemTable is laid out in rows of 13 values. The row index is the item
                            // id, and offsets 10 and 11 are summed over the items in stats 2, 4
                            // and 6. For example, item 3 reads indexes 49 and 50.
                            costAttack = GameTables.itemTable[BattleUnit.leader.getStat(2) * 13 + 10] + GameTables.itemTable[BattleUnit.leader.getStat(4) * 13 + 10] + GameTables.itemTable[BattleUnit.leader.getStat(6) * 13 + 10];
                            costDefense = GameTables.itemTable[BattleUnit.leader.getStat(2) * 13 + 11] + GameTables.itemTable[BattleUnit.leader.getStat(4) * 13 + 11] + GameTables.itemTable[BattleUnit.leader.getStat(6) * 13 + 11];
                            costSpeed = GameTables.itemTable[BattleUnit.leader.getStat(2) * 13 + 11] + GameTables.itemTable[BattleUnit.leader.getStat(2) * 13 + 10] + GameTables.itemTable[BattleUnit.leader.getStat(2) * 13 + 2];
                        }
                        // 16389 opens the system menu: changeScene(7) sets inSubMenu and keeps
                        // currentScene at 6. Every path here that opens a menu refills
                        // paletteIndex as 0 to 5.
                        if (GameCanvas.consumeKey(16389)) {
                            setScene(7);
                            BattleScreen.paletteIndex = new int[shopLabels.length];
                            for (int slot = 0; slot < BattleScreen.paletteIndex.length; ++slot) {
                                BattleScreen.paletteIndex[slot] = slot;
                            }
                        } else if (GameCanvas.consumeKey(16390)) {
                            // Back opens the tabs at the last tab. The 7, 1 and 9 number keys
                            // (MIDP codes 55, 49 and 57) open tabs 4, 1 and 5 with the list at its
                            // top.
                            inSelection = true;
                            BattleScreen.paletteIndex = new int[shopLabels.length];
                            for (int slot = 0; slot < BattleScreen.paletteIndex.length; ++slot) {
                                BattleScreen.paletteIndex[slot] = slot;
                            }
                        } else if (GameCanvas.consumeKey(55)) {
                            inSelection = true;
                            BattleScreen.paletteIndex = new int[shopLabels.length];
                            for (int slot = 0; slot < BattleScreen.paletteIndex.length; ++slot) {
                                BattleScreen.paletteIndex[slot] = slot;
                            }
                            itemOffset = 0;
                            listCursor = 0;
                            focusIndex = 0;
                            activeTab = 4;
                        } else if (GameCanvas.consumeKey(49)) {
                            inSelection = true;
                            BattleScreen.paletteIndex = new int[shopLabels.length];
                            for (int slot = 0; slot < BattleScreen.paletteIndex.length; ++slot) {
                                BattleScreen.paletteIndex[slot] = slot;
                            }
                            itemOffset = 0;
                            listCursor = 0;
                            focusIndex = 0;
                            activeTab = 1;
                        } else if (GameCanvas.consumeKey(57)) {
                            inSelection = true;
                            BattleScreen.paletteIndex = new int[shopLabels.length];
                            for (int slot = 0; slot < BattleScreen.paletteIndex.length; ++slot) {
                                BattleScreen.paletteIndex[slot] = slot;
                            }
                            itemOffset = 0;
                            listCursor = 0;
                            focusIndex = 0;
                            activeTab = 5;
                        } else if (GameCanvas.consumeKey(42) && BattleUnit.leader.isActive) {
                            // The '*' key (MIDP code 42) starts flight only when owned. If
                            // getFlag(currentLevel) is not -1, a message from LevelData blocks it
                            // on this level; otherwise the leader enters state 9, is hidden and
                            // scene 20 starts.
                            System.out.println("\u98de\u884c\u98de\u884c\uff01:::" + flightState);
                            if (flightState == 1) {
                                if (getFlag(currentLevel) != -1) {
                                    pendingDialog = false;
                                    showMessage(LevelData.noFlightMessages[LevelData.noFlightMessageIndex[currentLevel]]);
                                } else {
                                    pendingDialog = true;
                                    BattleUnit.leader.setState(9);
                                    flagSet = false;
                                    BattleUnit.leader.isShown = false;
                                    setScene(20);
                                }
                            } else if (flightState == -1) {
                                showMessage("\u5267\u60c5\u672a\u5f00\u542f\uff01");
                            } else {
                                showMessage("\u529f\u80fd\u672a\u5f00\u542f,\u5de6\u952e\u83dc\u5355\u8d2d\u4e70");
                            }
                        } else if (BattleUnit.nearestEnemy != null && (GameCanvas.consumeKey(32772) || BattleUnit.nearestEnemy.isTapped(BattleUnit.tapBox))) {
                            // Interaction with the nearest object, by the confirm key or a tap.
                            // Type 174 opens the purchase panel when its animationId needs buying
                            // and it is not paid for, is ignored from animationId 93 upward, and
                            // is granted otherwise; any other type is engaged and its text panel
                            // opened.
                            switch (BattleUnit.nearestEnemy.typeId) {
                                case 174: {
                                    if (BattleUnit.isItemId(BattleUnit.nearestEnemy.animationId) && !isPurchased) {
                                        buyDialogOpen = true;
                                        TileMap.initPending = false;
                                        break;
                                    }
                                    if (BattleUnit.isSkillId(BattleUnit.nearestEnemy.animationId) && !isPurchased && !isRegistered) {
                                        buyDialogOpen = true;
                                        TileMap.initPending = false;
                                        break;
                                    }
                                    if (BattleUnit.nearestEnemy.animationId >= 93) break;
                                    BattleUnit.grantItem(BattleUnit.nearestEnemy);
                                    break;
                                }
                                default: {
                                    BattleUnit.leader.engage(BattleUnit.nearestEnemy);
                                    openCharPanel(BattleUnit.nearestEnemy.getDialogIndex());
                                }
                            }
                        }
                    }
                    // The one-time clear paints the whole frame black after everything else, so
                    // the first field frame after a new game is blank.
                    if (needsClear) {
                        needsClear = false;
                        g2.setColor(0);
                        g2.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    }
                } else {
                    g2.setColor(0);
                    g2.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    // Intro text scrolls up 2 pixels per frame. storyWrapMode picks the wrap rule: text
                    // shorter than the screen wraps back to the bottom after passing -horizonY,
                    // and longer text stops with its last line on screen.
                    storyScrollY -= 2;
                    switch (storyWrapMode) {
                        case 0: {
                            if (backgroundImage != null) {
                                // With a picture the text stops once its last line is on screen;
                                // without one it wraps to the bottom after passing -horizonY.
                                if (storyScrollY < GameCanvas.screenHeight - storyLines.length * 25) {
                                    storyScrollY = GameCanvas.screenHeight - storyLines.length * 25;
                                }
                            } else if (storyScrollY < -horizonY) {
                                storyScrollY = GameCanvas.screenHeight;
                            }
                            // When the intro can be skipped, back ends it and the skip label is
                            // drawn at the bottom right.
                            if (introSkippable) {
                                if (GameCanvas.consumeKey(16390)) {
                                    inIntro = false;
                                }
                                drawConfirmButtons(g2, null, "\u8df3\u8fc7", GameCanvas.screenWidth, GameCanvas.screenHeight);
                                break;
                            }
                            break;
                        }
                        case 1: {
                            // Modes 1 and 2 wrap text shorter than the screen and stop longer text
                            // with its last line on screen: 20 lines of 25 pixels, 500 in all,
                            // stop at 320 - 500 = -180.
                            if (storyLines.length * 25 < GameCanvas.screenHeight) {
                                if (storyScrollY < -horizonY) {
                                    storyScrollY = GameCanvas.screenHeight;
                                }
                            } else if (storyScrollY < GameCanvas.screenHeight - storyLines.length * 25) {
                                storyScrollY = GameCanvas.screenHeight - storyLines.length * 25;
                            }
                            if (introSkippable) {
                                if (GameCanvas.consumeKey(16390)) {
                                    inIntro = false;
                                }
                                drawConfirmButtons(g2, null, "\u8df3\u8fc7", GameCanvas.screenWidth, GameCanvas.screenHeight);
                                break;
                            }
                            break;
                        }
                        case 2: {
                            if (storyLines.length * 25 < GameCanvas.screenHeight) {
                                if (storyScrollY < -horizonY) {
                                    storyScrollY = GameCanvas.screenHeight;
                                }
                            } else if (storyScrollY < GameCanvas.screenHeight - storyLines.length * 25) {
                                storyScrollY = GameCanvas.screenHeight - storyLines.length * 25;
                            }
                            if (introSkippable) {
                                if (GameCanvas.consumeKey(16390)) {
                                    inIntro = false;
                                }
                                drawConfirmButtons(g2, null, "\u8df3\u8fc7", GameCanvas.screenWidth, GameCanvas.screenHeight);
                                break;
                            }
                            break;
                        }
                    }
                    if (storyLines != null) {
                        g2.setColor(10462616);
                        for (i = 0; i < storyLines.length; ++i) {
                            // Only lines whose slot lies within the screen are drawn, each 35
                            // pixels above its slot.
                            if (storyScrollY + i * 25 > GameCanvas.screenHeight || storyScrollY + i * 25 < 0) continue;
                            g2.drawString(storyLines[i], GameCanvas.centerX, storyScrollY + i * 25 - 35, Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                    if (BattleScreen.backgroundImage != null) {
                        g2.setColor(0);
                        // The picture band is cleared and drawn over the text, so the text scrolls
                        // under it, then the specks are added.
                        g2.fillRect(0, 0, GameCanvas.screenWidth, BattleScreen.backgroundImage.getHeight() + 20);
                        g2.drawImage(BattleScreen.backgroundImage, GameCanvas.screenWidth / 2, BattleScreen.backgroundImage.getHeight() / 2 + 10, Graphics.VCENTER | Graphics.HCENTER);
                        this.drawAxes(g2);
                    }
                }
                break;
            }
            case 20: {
                // Flight scene: the map updates and draws itself, and the dialog and overlay go on
                // top.
                TileMap.updateAndRender(g2);
                if (actionPending) {
                    updateAndDraw(g2);
                }
                if (blendEnabled) {
                    if (overlayPixels == null) {
                        overlayPixels = new int[GameCanvas.screenWidth * GameCanvas.screenHeight];
                        for (int pixel = 0; pixel < GameCanvas.screenWidth * GameCanvas.screenHeight; ++pixel) {
                            BattleScreen.overlayPixels[pixel] = overlayColor;
                        }
                    }
                    g2.drawRGB(overlayPixels, 0, GameCanvas.screenWidth, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true);
                } else if (overlayPixels != null) {
                    overlayPixels = null;
                }
                // '*' lands, except on tile 10 or over a trigger area, where a message asks for
                // another spot and flight continues.
                if (GameCanvas.consumeKey(42)) {
                    if (isTileAt(10) || isInMapArea()) {
                        pendingDialog = true;
                        showMessage("\u8bf7\u9009\u62e9\u6b63\u786e\u7684\u964d\u843d\u70b9.");
                        break;
                    }
                    pendingDialog = false;
                    flagSet = true;
                    BattleUnit.leader.setState(1);
                    BattleUnit.leader.isShown = true;
                    setScene(6);
                }
                break;
            }
            case 8: 
            case 9: {
                // Help and about (pages 5 and 6) scroll while up or down is held; any confirm or
                // back returns to the scene that opened them.
                scrollTextPage(cardMenu);
                drawShop(g2, currentScene == 8 ? 5 : 6);
                if (!GameCanvas.consumeKey(16389) && !GameCanvas.consumeKey(32772) && !GameCanvas.consumeKey(16390)) break;
                changeScene(selectedIndex, currentScene == 8 ? 3 : 4);
                break;
            }
            case 14: {
                // Town shop, with page 0 buy and page 1 sell.
                drawShop(g2, shopMode);
                if (insufficientFunds) {
                    drawMoneyDialog(g2);
                }
                if (actionPending) {
                    updateAndDraw(g2);
                    break;
                }
                switch (shopMode) {
                    case 0: 
                    case 1: {
                        if (GameCanvas.consumeKey(32772) || GameCanvas.consumeKey(16389)) {
                            // getSelectedCell(0) is the record offset of the entry, id * 13, so
                            // offset / 13 is the item id.
                            int itemIndex = cardMenu.getSelectedCell(0);
                            // getSelectedCell results of 0 or below are not acted on. Mode 1 sells and
                            // mode 0 buys.
                            if (itemIndex > 0) {
                                if (shopMode == 1) {
                                    openCommandMenu(1, itemIndex, GameTables.itemTable[itemIndex + 4]);
                                    break;
                                }
                                if (BattleUnit.itemCounts[itemIndex / 13] >= 99) {
                                    showMessage("\u5305\u4e2d\u8be5\u7269\u54c1\u5df2\u6ee1");
                                    break;
                                }
                                // The price as a long with the discount applied: a price of 250
                                // costs 100 with the card.
                                long cost = discountEnabled ? GameTables.itemTable[itemIndex + 7] * 4 / 10 : (long)GameTables.itemTable[itemIndex + 7];
                                if (cost <= (long)BattleUnit.gold) {
                                    openCommandMenu(0, itemIndex, GameTables.itemTable[itemIndex + 4]);
                                } else {
                                    insufficientFunds = true;
                                }
                                break;
                            }
                        }
                        if (insufficientFunds) break;
                        // List keys are handled only when no purchase dialog and no money dialog
                        // took them.
                        updateCard(cardMenu, shopMode);
                        break;
                    }
                }
                // Left and right both advance the mode by one, and wrapIndexRange keeps it within
                // the range 0..1.
                if (!GameCanvas.consumeKey(16386) && !GameCanvas.consumeKey(16387)) {
                    if (GameCanvas.consumeKey(16390)) {
                        setScene(6);
                    }
                    break;
                }
                // Left or right flips between buy and sell: 1 + 1 = 2 wraps to 0, and the list is
                // rebuilt.
                shopMode = MathUtil.wrapIndexRange(shopMode + 1, 0, 2);
                rebuildShopList = true;
                needsRedraw = true;
                break;
            }
            case 15: {
                // Battle list scene with pages 2 skills, 3 items and 4 battle shop, opened from
                // the battle command states.
                drawShop(g2, shopMode);
                if (insufficientFunds) {
                    drawMoneyDialog(g2);
                }
                if (actionPending) {
                    updateAndDraw(g2);
                } else {
                    if (!insufficientFunds) {
                        updateCard(cardMenu, shopMode);
                    }
                    if (GameCanvas.consumeKey(32772) || GameCanvas.consumeKey(16389)) {
                        if (shopMode == 2) {
                            hasSaved = true;
                        }
                        // getSelectedCell result: a negative value means nothing is selected and resets
                        // battleState without acting.
                        energy = cardMenu.getSelectedCell(0);
                        if (energy < 0) {
                            battleState = 0;
                            break;
                        }
                        BattleUnit user = BattleUnit.getTeamUnit(0, actingMember);
                        // A skill needs field 7 of stat 15 from the acting member.
                        if (shopMode == 2 && user.getStat(15) < GameTables.itemTable[energy + 7]) {
                            showMessage("\u771f\u6c14\u4e0d\u8db3");
                            break;
                        }
                        // A cure item (field 10 of 1, 2 or 3) is refused when no member is in the
                        // matching state 0, 1 or 2.
                        if (shopMode == 3 && GameTables.itemTable[energy + 10] != 0) {
                            if (GameTables.itemTable[energy + 10] == 1 && !BattleUnit.teamAny(0, (byte)0)) {
                                showMessage("\u65e0\u4eba\u6b7b\u4ea1");
                                break;
                            }
                            if (GameTables.itemTable[energy + 10] == 2 && !BattleUnit.teamAny(0, (byte)1)) {
                                showMessage("\u65e0\u4eba\u4e2d\u6bd2");
                                break;
                            }
                            if (GameTables.itemTable[energy + 10] == 3 && !BattleUnit.teamAny(0, (byte)2)) {
                                showMessage("\u65e0\u4eba\u660f\u7761");
                                break;
                            }
                        }
                        // The page sets actionType: 7 for a skill, 8 for an item.
                        if (shopMode == 2) {
                            actionType = 7;
                        } else if (shopMode == 3) {
                            actionType = 8;
                        }
                        // The battle shop buys one at once, at 40% with the card, and stays on the
                        // list; without enough gold the money dialog opens.
                        if (shopMode == 4 && BattleUnit.gold - (discountEnabled ? GameTables.itemTable[energy + 7] * 4 / 10 : (int)GameTables.itemTable[energy + 7]) >= 0) {
                            if (BattleUnit.itemCounts[energy / 13] >= 99) {
                                showMessage("\u5305\u4e2d\u8be5\u7269\u54c1\u5df2\u6ee1");
                                break;
                            }
                            BattleUnit.gold -= discountEnabled ? GameTables.itemTable[energy + 7] * 4 / 10 : (int)GameTables.itemTable[energy + 7];
                            BattleUnit.addItem(energy / 13, 1);
                            break;
                        }
                        if (shopMode == 4 && BattleUnit.gold - (discountEnabled ? GameTables.itemTable[energy + 7] * 4 / 10 : (int)GameTables.itemTable[energy + 7]) < 0) {
                            insufficientFunds = true;
                            break;
                        }
                        // Target side: items, skills with a positive field 0, and zero-value
                        // skills with field 11 of 1 or 2 go to the party; everything else goes to
                        // the enemies.
                        battleState = 2;
                        if (actionType == 8) {
                            enemySide = false;
                        } else if (GameTables.itemTable[energy] > 0) {
                            enemySide = false;
                        } else if (GameTables.itemTable[energy] == 0 && (GameTables.itemTable[energy + 11] == 1 || GameTables.itemTable[energy + 11] == 2)) {
                            enemySide = false;
                        } else {
                            enemySide = true;
                        }
                        // Starting target: the first enemy in state 5, or the first member in the
                        // state being cured, or else the acting member.
                        if (enemySide) {
                            level = BattleUnit.findMember(1, (byte)5);
                            actor = BattleUnit.getTeamUnit(1, level);
                        } else if (shopMode == 3 && GameTables.itemTable[energy + 10] != 0) {
                            if (GameTables.itemTable[energy + 10] == 1 && BattleUnit.teamAny(0, (byte)0)) {
                                level = BattleUnit.findMember(0, (byte)0);
                                actor = BattleUnit.getTeamUnit(0, level);
                            }
                            if (GameTables.itemTable[energy + 10] == 2 && BattleUnit.teamAny(0, (byte)1)) {
                                level = BattleUnit.findMember(0, (byte)1);
                                actor = BattleUnit.getTeamUnit(0, level);
                            }
                            if (GameTables.itemTable[energy + 10] == 3 && BattleUnit.teamAny(0, (byte)2)) {
                                level = BattleUnit.findMember(0, (byte)2);
                                actor = BattleUnit.getTeamUnit(0, level);
                            }
                        } else {
                            level = actingMember;
                            actor = BattleUnit.getTeamUnit(0, level);
                        }
                        setScene(6);
                        break;
                    }
                    // Back cancels to the field and resets the battle state.
                    if (!GameCanvas.consumeKey(16390)) break;
                    setScene(6);
                    battleState = 0;
                    hasSaved = false;
                    break;
                }
            }
        }
        return true;
    }

    static int counterC;

    /**
     * Frames before a held list key starts jumping; set to 10 when the system menu opens and to 15
     * after each move.
     */
    static int listRepeatDelay = 0;
    static int counterI;
    static int counterH;
    /**
     * Loading progress, incremented at the top of each updateScene call and replaced by
     * loadLevelStep's result in the loading scene; 110 ends it.
     */
    static int loadStage;
    static int counterJ;
    static int counterK;

    private void openUrl(String url, boolean keepHistory) {
        // A null address does nothing; otherwise TextLoader handles it on a new thread.
        if (url == null) {
            return;
        }
        new TextLoader(this, url, keepHistory).start();
    }

    void drawMenuPanel(Graphics g) {
        // The panel is 196 wide and maxHealth tall, centred: its top is hudY + 102 - maxHealth /
        // 2, and zd starts the rows so that the two labels are centred within it.
        hudX = GameCanvas.centerX - 85 - 6;
        hudY = GameCanvas.centerY - 105;
        int panelR = hudY + 102 - (maxHealth >> 1);
        int zd = panelR + ((maxHealth - g.getFont().getHeight() * menuLabels.length) >> 1);

        drawFramePanel(g, hudX, panelR, 196, maxHealth, true);
        for (int i = 0; i < menuLabels.length; i++) {
            // Rows show yesNoLabels, and the cursor row gets a filled bar.
            if (menuCursor == i) {
                g.setColor(11784621);
                g.fillRect(hudX + 5, zd + (5 + g.getFont().getHeight()) * i + 15, 186, g.getFont().getHeight());
            }
            g.setColor(0);
            g.drawString(yesNoLabels[i], hudX + 88 + 10, zd + (5 + g.getFont().getHeight()) * i + 15, Graphics.TOP | Graphics.HCENTER);
        }

        // The prompt line depends on the object's animationId: one line for a gold price, the
        // other for a purchase.
        if (BattleUnit.needsGold(BattleUnit.nearestEnemy.animationId)) {
            g.drawString(menuLabels[0], hudX + 88 + 10, zd - 15, Graphics.TOP | Graphics.HCENTER);
        } else if (BattleUnit.needsPurchase(BattleUnit.nearestEnemy.animationId)) {
            g.drawString(menuLabels[1], hudX + 88 + 10, zd - 15, Graphics.TOP | Graphics.HCENTER);
        }

        // Up (or the 2 key) and down (or the 8 key) wrap the cursor over the two rows.
        if ((GameCanvas.consumeKey(16384) || GameCanvas.consumeKey(50)) && --menuCursor < 0) {
            menuCursor = menuLabels.length - 1;
        }
        if ((GameCanvas.consumeKey(16385) || GameCanvas.consumeKey(56)) && ++menuCursor >= menuLabels.length) {
            menuCursor = 0;
        }
        if (GameCanvas.consumeKey(16390)) {
        }

        if (GameCanvas.consumeKey(16389) || GameCanvas.consumeKey(16388)) {
            switch (menuCursor) {
                case 0:
                    // Row 0: a gold object costs 500, and with less the money dialog opens in its
                    // place. A purchase object opens the purchase screen on item 15 until it is
                    // bought, then it is granted.
                    if (BattleUnit.needsGold(BattleUnit.nearestEnemy.animationId)) {
                        if (BattleUnit.gold < 500) {
                            insufficientFunds = true;
                            buyDialogOpen = true;
                            TileMap.initPending = true;
                            return;
                        }
                        BattleUnit.grantItem(BattleUnit.nearestEnemy);
                        BattleUnit.gold -= 500;
                        buyDialogOpen = false;
                    } else if (BattleUnit.needsPurchase(BattleUnit.nearestEnemy.animationId)) {
                        if (!isPurchased) {
                            PurchaseScreen.itemIndex = 15;
                            BattleScreen.setScene(18);
                            TileMap.initPending = true;
                        }
                        if (isPurchased) {
                            BattleUnit.grantItem(BattleUnit.nearestEnemy);
                        }
                        buyDialogOpen = false;
                    }
                    break;
                // Row 1 closes the panel and lets TileMap resume.
                case 1:
                    TileMap.initPending = true;
                    buyDialogOpen = false;
                    break;
                default:
                    return;
            }
        }
    }

    static void drawMoneyDialog(Graphics g) {
        int x = GameCanvas.centerX - 85;
        // The panel top is centred on centerY - 3, and the row block on the panel.
        int baseY = GameCanvas.centerY - 105 + 102 - (dialogWidth >> 1);
        int ze = baseY + ((dialogWidth - g.getFont().getHeight() * dialogLabels.length) >> 1);

        drawFramePanel(g, x - 25, baseY, dialogHeight, dialogWidth, true);
        for (int i = 0; i < dialogLabels.length; i++) {
            if (dialogOffset == i) {
                g.setColor(11784621);
                g.fillRect(5 + x, ze + (6 + g.getFont().getHeight()) * i + 20, 166, g.getFont().getHeight());
            }
            g.setColor(0);
            g.drawString(yesNoLabels[i], x + 88, ze + (6 + g.getFont().getHeight()) * i + 20, Graphics.TOP | Graphics.HCENTER);
        }
        g.drawString(dialogLabels[0], x + 88, ze - 30, Graphics.TOP | Graphics.HCENTER);
        g.drawString(dialogLabels[1], x + 88, ze - 30 + GameCanvas.font.getHeight(), Graphics.TOP | Graphics.HCENTER);

        // Up (or the 8 key) and down (or the 2 key) wrap over the two rows.
        if ((GameCanvas.consumeKey(16384) || GameCanvas.consumeKey(56)) && --dialogOffset < 0) {
            dialogOffset = dialogLabels.length - 1;
        }
        if ((GameCanvas.consumeKey(16385) || GameCanvas.consumeKey(50)) && ++dialogOffset >= dialogLabels.length) {
            dialogOffset = 0;
        }
        if (GameCanvas.consumeKey(16390)) {
        }
        // Row 0 opens the purchase screen on item 2 to buy gold, and row 1 just closes. Either way
        // both the dialog flag and the purchase panel flag are cleared.
        if (GameCanvas.consumeKey(16389) || GameCanvas.consumeKey(16388)) {
            switch (dialogOffset) {
                case 0:
                    PurchaseScreen.itemIndex = 2;
                    setScene(18);
                    break;
                case 1:
                    TileMap.initPending = true;
                    break;
                default:
                    break;
            }
            buyDialogOpen = false;
            insufficientFunds = false;
        }
    }

    static void drawSkillDialog(Graphics g) {
        // Revive prompt shown after the party is beaten.
        int x = GameCanvas.centerX - 110;
        int baseY = GameCanvas.centerY - 105 + 102 - (panelWidth >> 1);
        int ze = baseY + ((panelWidth - g.getFont().getHeight() * hintLabels.length) >> 1);

        drawFramePanel(g, x, baseY, panelMaxHeight, panelWidth, true);
        for (int i = 0; i < hintLabels.length; i++) {
            if (hoverRow == i) {
                g.setColor(11784621);
                g.fillRect(x + 10, ze + (5 + g.getFont().getHeight()) * i + 25, 201, g.getFont().getHeight());
            }
            g.setColor(0);
            g.drawString(confirmLabels[i], 88 + x + 22, ze + (5 + g.getFont().getHeight()) * i + 25, Graphics.TOP | Graphics.HCENTER);
        }
        g.drawString(hintLabels[0], 88 + x + 22, ze - 20, Graphics.TOP | Graphics.HCENTER);
        g.drawString(hintLabels[1], 88 + x + 22, ze - 20 + GameCanvas.font.getHeight(), Graphics.TOP | Graphics.HCENTER);

        if (GameCanvas.consumeKey(16384) && --hoverRow < 0) {
            hoverRow = hintLabels.length - 1;
        }
        if (GameCanvas.consumeKey(16385) && ++hoverRow >= hintLabels.length) {
            hoverRow = 0;
        }
        if (GameCanvas.consumeKey(16390)) {
        }
        // Row 0 heals the party. Row 1 ends the battle and fades with target -2, which scene 6
        // turns into the load prompt. Either answer sets isHelpOpen so the prompt is not shown
        // again.
        if (GameCanvas.consumeKey(16389) || GameCanvas.consumeKey(16388)) {
            switch (hoverRow) {
                case 0:
                    BattleUnit.healParty();
                    break;
                case 1:
                    BattleUnit.endBattle(true);
                    TileMap.startFade(-2);
                    dialogPending = true;
                    break;
                default:
                    break;
            }
            isHelpOpen = false;
            TileMap.initPending = true;
        }
    }

    public static void drawColoredText(Graphics g, String str, int y) {
        // 'r' and 'g' are colour markers, not printed characters
        int total = 0;
        int i = 0;
        // The first pass measures the printable characters with one pixel between them to centre
        // the line; markers add no width.
        while (i < str.length()) {
            if (str.charAt(i) == 'r') {
                i++;
            } else if (str.charAt(i) == 'g') {
                i++;
            } else {
                total += GameCanvas.font.charWidth(str.charAt(i)) + 1;
                i++;
            }
        }

        int x = (GameCanvas.screenWidth - total) >> 1;
        i = 0;
        int j = 0;
        while (j < str.length()) {
            // 'r' switches to red and 'g' to the second colour for the characters after it, and
            // the colour lasts until the next marker; a lowercase r or g can therefore not be
            // printed by this method.
            if (str.charAt(j) == 'r') {
                g.setColor(16711680);
                j++;
            } else if (str.charAt(j) == 'g') {
                g.setColor(726029);
                j++;
            } else {
                // Each character is drawn on its own with the outline, so the one-pixel gaps match
                // the measured total.
                drawOutlinedText(g, String.valueOf(str.charAt(j)), x + i, y, 13226929, g.getColor(), 20);
                i += GameCanvas.font.charWidth(str.charAt(j)) + 1;
                j++;
            }
        }
    }

    public static void startGame(int mode, int chapter) {
        modeCode = mode;

        // -3 starts fresh at the given chapter and falls through to the -1 case below.
        if (modeCode == -3) {
            BattleUnit.resetState();
            BattleUnit.taskList.removeAllElements();
            progress = chapter;
            modeCode = -1;
        } else if (modeCode == -2) {
            // -2 loads the slot, and saveBuffer entries 1 and 2 give the chapter and the level. A
            // failed load falls back to a fresh game at chapter 0.
            if (BattleUnit.loadGame(saveKeys[saveSlot], 2, 1, null)) {
                progress = BattleUnit.saveBuffer[1];
                currentLevel = BattleUnit.saveBuffer[2];
                BattleScreen.setScene(5);
            } else {
                BattleUnit.resetState();
                BattleUnit.taskList.removeAllElements();
                progress = 0;
                modeCode = -1;
            }
        }

        if (modeCode == -1) {
            // -1 loads the chapter's first level: a new game at chapter 0 uses chapterData[0][0].
            currentLevel = GameConstants.chapterData[progress][0];
            BattleScreen.setScene(5);
        }

        return;
    }

    public static void setScene(int scene) {
        changeScene(scene, 0);
    }

    public static void changeScene(int scene, int loadDir) {
        // Runs once, the first time the main menu is entered: it builds the menu sheets,
        // portraits, member sprites, icon sheet, cardMenu and dialogBox that the later screens
        // use.
        if (scene == 4 && menuSheet == null) {
            menuSheet = GameObject.createFinished(197, -1, 0, 0);

            spriteSheet = menuSheet.sheet;

            if (frameSheetFull == null) {
                frameSheetFull = GameObject.createFinished(196, 0, 0, 0);
            }
            if (menuSlotHighlight == null) {
                menuSlotHighlight = GameObject.createFinished(196, 2, 0, 0);
            }
            if (frameRegion == null) {
                frameRegion = frameSheetFull.sheet;
            }
            if (portraitA == null) {
                // Each portrait is found through GameObject.getTableByte and its image loaded.
                portraitA = sprites[GameObject.getTableByte(180)];
                loadImage(portraitA.imageIndex);
                portraitB = sprites[GameObject.getTableByte(181)];
                loadImage(portraitB.imageIndex);
                portraitC = sprites[GameObject.getTableByte(182)];
                loadImage(portraitC.imageIndex);
                portraitE = sprites[GameObject.getTableByte(183)];
                loadImage(portraitE.imageIndex);
                portraitD = sprites[GameObject.getTableByte(185)];
                loadImage(portraitD.imageIndex);
                portraitF = sprites[GameObject.getTableByte(184)];
                loadImage(portraitF.imageIndex);
                portraitG = sprites[GameObject.getTableByte(185)];
                loadImage(portraitG.imageIndex);
                portraitH = sprites[GameObject.getTableByte(186)];
                loadImage(portraitH.imageIndex);
            }
            if (cursorMemberSprite == null) {
                memberSpriteA = GameObject.createFinished(169, 0, 0, 0);
                cursorMemberSprite = GameObject.createFinished(169, 4, 0, 0);
                memberSpriteB = GameObject.createFinished(169, 0, 0, 0);
            }
            if (itemIcons == null) {
                itemIcons = sprites[GameObject.getTableByte(172)];
            }
            loadImage(itemIcons.imageIndex);

            // cardMenu is the shop list and also supplies showMenu's line height, so it must exist
            // before any dialog opens.
            cardMenu = new EquipItem(128, spriteSheet, fonts[1], GameCanvas.font);
            if (dialogBox == null) {
                dialogBox = new TextPager(20, 0, GameCanvas.font);
            }
        }

        switch (scene) {
            case 4:
                inSelection = false;
                inSubMenu = false;
                // Entering the menu closes the tabs and the system menu and plays sound 0.
                playSound(0, -1);
                if (shadowImage == null) {
                    shadowImage = GameCanvas.loadImage("/res/splash.png");
                }
                GameCanvas.hitRegions = hitRegionSets[0];
                break;
            case 5:
                // Loading a level first reloads the menu images, drops the menu background and
                // picks a tip.
                loadShopAssets();
                shadowImage = null;
                if (barFrame == null) {
                    Image loadingSheet = GameCanvas.loadImage("/res/loding.png");
                    barTile = Image.createImage(loadingSheet, 0, 0, 36, 54, 0);
                    barFrame = Image.createImage(loadingSheet, 35, 0, 152, 54, 0);
                    iconImage = Image.createImage(loadingSheet, 188, 0, 16, 56, 0);
                    barFill = Image.createImage(loadingSheet, 205, 0, 9, 56, 0);
                    loadingSheet = null;
                }
                hintLines = wrapText(GameConstants.tips[MathUtil.randomRange(0, GameConstants.tips.length - 1)]);
                System.gc();
                // -1 so the increment at the top of updateScene makes the first loading stage 0.
                loadStage = -1;
                break;
            case 6:
                GameCanvas.hitRegions = hitRegionSets[0];
                break;
            case 7:
                // Scene 7 is the system menu drawn inside scene 6: it resets list and text state,
                // sets currentScene to 6 and returns before the common tail, so keys are not
                // cleared.
                rebuildShopList = true;
                resetListCursor = true;
                memberIndex = 0;
                counterC = 0;
                listRepeatDelay = 10;
                textScrollX = 10;
                itemLabelText = "";
                GameCanvas.hitRegions = hitRegionSets[0];
                currentScene = 6;
                inSubMenu = true;
                counterH = 0;
                counterK = 0;
                counterJ = 0;
                TileMap.initPending = false;
                return;
            case 8:
            case 9:
                rebuildShopList = true;
                // Help and about remember the scene to return to.
                selectedIndex = currentScene;
                GameCanvas.hitRegions = hitRegionSets[0];
                break;
            case 12:
                // Scene 12 also sets rebuildShopList, then shares the rest of the setup with scenes
                // 11, 13 and 16.
                rebuildShopList = true;
                // fall through
            case 11:
            case 13:
            case 16:
                dialogPending = true;
                GameCanvas.hitRegions = hitRegionSets[0];
                break;
            case 14:
            case 15:
                counterI = 0;
                rebuildShopList = true;
                resetListCursor = true;
                break;
            case 18:
                // The purchase screen starts at step 0 with the description of
                // PurchaseScreen.itemIndex, split at '+'.
                selectedIndex = currentScene;
                PurchaseScreen.step = 0;
                MessageSender.clearState();
                PurchaseScreen.active = true;
                PurchaseScreen.textPager.setSeparatedText(PurchaseScreen.descriptions[PurchaseScreen.itemIndex], '+');
                break;
            case 19:
                selectedIndex = currentScene;
                // Coming from the load prompt forces loading.
                if (currentScene == 11) {
                    optionIndex = 1;
                }
                loadTimeRecords();
                GameCanvas.hitRegions = hitRegionSets[0];
                break;
            case 21:
                GameCanvas.hitRegions = hitRegionSets[0];
                break;
            case 24:
                selectedIndex = currentScene;
                break;
            default:
                break;
        }
        // Every other scene is set here, and pending keys are dropped so that a key from the old
        // scene is not read by the new one.
        currentScene = scene;
        GameCanvas.clearKeys();
    }

    /**
     * Moves listScroll on up/down or left/right (keyFlags 3 = both), wrapping within 0..6.
     */
    public void scrollSelection(int keyFlags) {
        listScroll = handleCursor(listScroll, 0, 7, keyFlags);
    }

    public static void drawShop(Graphics g, int index) {
        // listRect holds the list rectangle as x, y, width, height. On a 240x320 screen, text
        // pages get 10,35,220,255 and other pages get 10,65,220,120.
        listRect[0] = 0;
        listRect[1] = 0;
        listRect[2] = GameCanvas.screenWidth;
        listRect[3] = GameCanvas.screenHeight;

        if (index == 5 || index == 6) {
            listRect[0] += 10;
            listRect[1] += 35;
            listRect[2] -= 20;
            listRect[3] -= 65;
        } else {
            listRect[0] += 10;
            listRect[1] += 65;
            listRect[2] -= 20;
            listRect[3] -= 200;
        }

        // memberIndex picks whose MP the skill and item pages show.
        BattleUnit unit = BattleUnit.getTeamUnit(0, memberIndex);

        GameCanvas.setClipToScreen(g);
        drawWindow(g, true);

        switch (index) {
            case 0:
            case 1:
                // Pages 0 and 1 show both tab titles, with the current one in fonts[4].
                for (int p = 0; p < 2; p++) {
                    if (p == index) {
                        fonts[4].draw(mainCommands[p], g, 20 + p * 38, 25, 20);
                    } else {
                        fonts[0].draw(mainCommands[p], g, 20 + p * 38, 25, 20);
                    }
                }
                if (index == 0) {
                    fonts[0].draw("\u73b0\u6709\uff1a", g, 15, 60, 20);

                    // Owned count of the selected entry; cell 0 is a record offset, so dividing by
                    // 13 gives the id.
                    int selection = cardMenu.getSelectedIndex();
                    if (selection != -1) {
                        int itemData = cardMenu.getCell(selection, 0);
                        byte ownedCount = BattleUnit.itemCounts[itemData / 13];
                        fonts[1].draw(ownedCount + "", g, 15 + 30, 60, 20);
                    }
                }

                fonts[0].draw("\u91d1\u94b1\uff1a" + BattleUnit.gold, g, GameCanvas.screenWidth - 15, 60, 24);
                fonts[1].draw(BattleUnit.gold + "", g, GameCanvas.screenWidth - 15, 60, 24);
                break;
            case 2:
            case 3:
                fonts[0].draw("\u771f\u6c14\uff1a", g, 15, 60, 20);

                fonts[1].draw(unit.getStat(15) + "/" + unit.getStat(16), g, 15 + 30, 60, 20);
                fonts[0].draw(mainCommands[index], g, GameCanvas.centerX, 25, 17);
                break;
            case 4: {
                drawOutlinedText(g, mainCommands[index], GameCanvas.centerX, 25 - GameCanvas.font.getHeight(), 13226929, 726029, 17);

                fonts[0].draw("\u73b0\u6709\uff1a", g, 15, 60, 20);
                int selection = cardMenu.getSelectedIndex();
                if (selection != -1) {
                    int itemData = cardMenu.getCell(selection, 0);
                    byte ownedCount = BattleUnit.itemCounts[itemData / 13];
                    fonts[1].draw(ownedCount + "", g, 15 + 30, 60, 20);
                }

                fonts[0].draw("\u91d1\u94b1\uff1a" + BattleUnit.gold, g, GameCanvas.screenWidth - 15, 60, 24);
                fonts[1].draw(BattleUnit.gold + "", g, GameCanvas.screenWidth - 15, 60, 24);
                break;
            }
            case 5:
            case 6:
                if (index == 5) {
                    fonts[0].draw(mainCommands[index], g, GameCanvas.centerX, 25, 17);
                    break;
                }
                fonts[0].draw(mainCommands[index], g, GameCanvas.centerX, 25, 17);
                break;
            case 7: {
                drawOutlinedText(g, "\u795e\u5668\u5546\u5e97", GameCanvas.centerX, 25 - GameCanvas.font.getHeight(), 13226929, 726029, 17);

                fonts[0].draw("\u73b0\u6709\uff1a", g, 15, 60, 20);
                int selection = cardMenu.getSelectedIndex();
                if (selection != -1) {
                    int itemData = cardMenu.getCell(selection, 0);
                    byte ownedCount = BattleUnit.itemCounts[itemData / 13];
                    fonts[1].draw(ownedCount + "", g, 15 + 30, 60, 20);
                }

                fonts[0].draw("\u91d1\u94b1\uff1a" + BattleUnit.gold, g, GameCanvas.screenWidth - 15, 60, 24);
                fonts[1].draw(BattleUnit.gold + "", g, GameCanvas.screenWidth - 15, 60, 24);
                break;
            }
            default:
                break;
        }

        if (index != 5 && index != 6) {
            g.setColor(8692610);
            g.fillRect(5, GameCanvas.screenHeight - 100 - 21 - 5, GameCanvas.screenWidth - 10, 2);
        }

        // The list is rebuilt only once after rebuildShopList is set; later frames reuse it so the
        // cursor is kept.
        if (rebuildShopList) {
            rebuildShopList = false;
            buildShopList(listRect, index);
        }

        // Remembers the skill cursor per member type, so reopening the skill list returns to it.
        if (index == 2) {
            skillCursors[unit.typeId] = cardMenu.getSelectedIndex();
        }

        g.setColor(0);
        cardMenu.paint(g, false);

        if (index != 5 && index != 6) {
            // The scroll bar is drawn only when the list is longer than its box.
            if (cardMenu.scrollable) {
                drawScrollBar(spriteSheet, g, GameCanvas.screenWidth - 20, listRect[1] + 2, listRect[3] - 4, cardMenu.lineCount, cardMenu.getSelectedIndex());
            }

            drawItemLabel(g);
        }
    }

    /**
     * Fills cardMenu for the shop page index inside rect. Every item is added as a record offset
     * of id * 13 into itemTable.
     */
    public static void buildShopList(int[] rect, int index) {
        // Text pages use the whole rectangle; lists keep 20 pixels free at the bottom.
        int bottomMargin = 20;
        if (index == 5 || index == 6) {
            bottomMargin = 0;
        }
        cardMenu.setBoundsArray(rect, bottomMargin);

        cardMenu.reset();
        cardMenu.textMode = false;
        int i = 0;
        BattleUnit unit = BattleUnit.getTeamUnit(0, memberIndex);

        switch (index) {
            case 0:
                cardMenu.autoWrap = false;
                // Buy list: the item group for BattleUnit.shopIndex, shown with no count.
                for (i = 0; i < GameTables.townShopItems[BattleUnit.shopIndex].length; i++) {
                    cardMenu.addItem(GameTables.townShopItems[BattleUnit.shopIndex][i] * 13, -1, true);
                }
                break;
            case 1:
                System.out.println("CAI.money::" + BattleUnit.gold);
                cardMenu.autoWrap = false;
                // Sell list: held items except type 6, with their counts.
                for (i = 1; i < BattleUnit.itemCounts.length; i++) {
                    if (BattleUnit.itemCounts[i] > 0 && GameTables.itemTable[i * 13 + 6] != 6) {
                        cardMenu.addItem(i * 13, BattleUnit.itemCounts[i], true);
                    }
                }
                break;
            case 2:
                cardMenu.autoWrap = false;
                // stats[31] holds the number of skills, and the skill ids follow from
                // stats[32].
                for (i = 0; i < unit.stats[31]; i++) {
                    // Skills are added with a count of -2, shop stock with -1 and held items with
                    // their count.
                    cardMenu.addItem(unit.stats[32 + i] * 13, -2, true);
                }
                break;
            case 3:
                cardMenu.autoWrap = false;
                for (i = 0; i < BattleUnit.itemCounts.length; i++) {
                    if (BattleUnit.itemCounts[i] > 0 && GameTables.itemTable[i * 13 + 6] == 5) {
                        cardMenu.addItem(i * 13, BattleUnit.itemCounts[i], true);
                    }
                }
                break;
            case 4:
                cardMenu.autoWrap = false;
                for (i = 0; i < GameTables.battleShopItems.length; i++) {
                    cardMenu.addItem(GameTables.battleShopItems[i] * 13, -1, true);
                }
                break;
            case 5:
            case 6:
                cardMenu.textMode = true;
                cardMenu.alignFlags = 17;
                cardMenu.setWrapMode('+');
                // Page 5 uses textTable[0] and page 6 textTable[1], split at '+'.
                cardMenu.appendText(textTable[(index == 5) ? 0 : 1], false);
                break;
            case 7:
                cardMenu.autoWrap = false;
                // Page 7 lists stateCodes until PurchaseScreen.unlocked[2] is set, then
                // altStateCodes.
                if (!PurchaseScreen.unlocked[2]) {
                    for (i = 0; i < GameTables.stateCodes.length; i++) {
                        cardMenu.addItem(GameTables.stateCodes[i] * 13, -1, true);
                    }
                    break;
                }
                for (i = 0; i < GameTables.altStateCodes.length; i++) {
                    cardMenu.addItem(GameTables.altStateCodes[i] * 13, -1, true);
                }
                break;
            default:
                break;
        }
        cardMenu.finishList();

        // resetListCursor resets the cursor to the top (or the saved skill cursor on page 2);
        // otherwise the previous selection is kept.
        if (index != 5 && index != 6) {
            if (index == 2) {
                cardMenu.moveSelection(resetListCursor ? skillCursors[unit.typeId] : cardMenu.getSelectedIndex());
            } else {
                cardMenu.moveSelection(resetListCursor ? 0 : cardMenu.getSelectedIndex());
            }
            updateItemLabel(cardMenu, index);
        } else {
            // Text pages have no selection and start at the top.
            cardMenu.selectedIndex = -1;
            cardMenu.setScrollOffset(0);
        }
    }

    public static void scrollList(TextPager pager, int mode) {
        // A press moves the list once and sets the repeat delay to 15, so a held key waits before
        // updateCard starts jumping.
        if (GameCanvas.consumeKey(32768)) {
            pager.movePage(-1);
            listRepeatDelay = 15;
            textScrollX = 15;
            updateItemLabel(pager, mode);
        } else if (GameCanvas.consumeKey(32769)) {
            pager.movePage(1);
            listRepeatDelay = 15;
            textScrollX = 15;
            updateItemLabel(pager, mode);
        }
    }

    /**
     * A list's keys for one frame: a press moves one entry and a key still held after the repeat
     * delay moves four.
     */
    public static void updateCard(TextPager pager, int mode) {
        scrollList(pager, mode);
        // listRepeatDelay falls once per frame. When it drops below 0 a held key jumps four
        // entries and resets it to 15, i.e. one jump every 16 frames.
        if (--listRepeatDelay < 0) {
            handleNavKeys(pager);
        }
    }

    /** The help and about pages scroll while up or down is held. */
    public static void scrollTextPage(TextPager pager) {
        // 2 pixels per frame while the key is held.
        if (GameCanvas.isKeyHeld(32768)) {
            pager.scrollBy(-2);
        } else if (GameCanvas.isKeyHeld(32769)) {
            pager.scrollBy(2);
        }
    }

    /** The menu, icon and font images, which leaving a level may have unloaded. */
    static void loadShopAssets() {
        loadImage(spriteSheet.imageIndex);
        loadImage(itemIcons.imageIndex);
        for (int i = 0; i < fonts.length; i++) {
            loadImage(fonts[i].glyphSet.imageIndex);
        }
    }

    /** The party changed, so the leader's totals are worked out again on the next field frame. */
    static void refreshParty() {
        needsStats = true;
    }

    public static void handleNavKeys(TextPager pager) {
        if (GameCanvas.isKeyHeld(32768)) {
            pager.jumpBy(-4);
            listRepeatDelay = 15;
            textScrollX = 15;
        } else if (GameCanvas.isKeyHeld(32769)) {
            listRepeatDelay = 15;
            textScrollX = 15;
            pager.jumpBy(4);
        }
    }

    /** Resolve selected item index and label text (name or effect description). */
    public static void updateItemLabel(TextPager pager, int mode) {
        int i = pager.getSelectedIndex();
        if (i == -1) {
            itemLabelText = "";
            return;
        }

        // Cell 0 is the record offset of the entry.
        int selectedItem = pager.getCell(i, 0);

        short type = GameTables.itemTable[selectedItem + 6];

        // Mode 1 is the sell page, so sell prices are described.
        String desc = describeEffect(selectedItem, mode == 1);

        if (type == 0 || type == 1 || type == 2 || type == 3 || type == 4 || type == 7) {
            // Equipment (types 0 to 4) and type 7 add text field 5; when that field is -1 the
            // whole label becomes empty.
            desc = (GameTables.itemTable[selectedItem + 5] == -1)
                    ? ""
                    : (desc + " " + texts[GameTables.itemTable[selectedItem + 5]]);
        }

        // Append discount hint if needed
        if ((mode == 0 || mode == 4 || mode == 7) && !discountEnabled) {
            // Buy pages 0, 4 and 7 append a fixed note while discountEnabled is off.
            desc = desc + "(\u672a\u8d2d\u6253\u6298\u5361)";
        }

        itemLabelText = desc;
    }

    public static void drawItemLabel(Graphics g) {
        GameCanvas.setClipToScreen(g);
        drawScrollTextAt(g, itemLabelText, 10, GameCanvas.screenHeight - 120, GameCanvas.screenWidth - 20, 80, true);
    }

    // Opens a pre-defined menu by ID.
    public static void openCommandMenu(int menuIndex, int newScore, int titleTextId) {
        dialogTarget = newScore;
        int i = 0;
        // For menu 0 this gives messages[0] = actionNames[0] with code 4 and messages[1] =
        // actionNames[4] with code 0; i ends at 4, so i >> 1 makes 2 rows. Menu 2 has seven pairs,
        // storing codes 6, 7, 8, 12, 10, 9 and 11 at optionTargets 0 to 6, and the directional
        // menu reads them at its slot numbers 0, 1, 2, 3, 4 and 6.
        while (i < commandTable[menuIndex].length) {
            messages[i >> 1] = actionNames[commandTable[menuIndex][i]];
            optionTargets[i >> 1] = (byte)commandTable[menuIndex][i + 1];
            i += 2;
        }
        // titleTextId below 0 opens the menu without a title; the menu index becomes the dialog
        // kind, so menu 2 is drawn as the directional menu.
        showMenu(i >> 1, titleTextId >= 0 ? texts[titleTextId] : null, 0, menuIndex);
    }

    // Shows a dialog box with the given line count, title, and selection.
    // Positions the box centered on the screen.
    public static void showMenu(int count, String title, int defaultIndex, int state) {
        GameCanvas.clearKeys();
        dialogMenuIndex = state;
        dialogTitle = title;
        dialogRowCount = count;
        // Height is the rows plus a title row, times a line height, plus 15. A single row uses the
        // font height and more rows use cardMenu.lineHeight: 3 rows and a title at 20 pixels give
        // 95.
        if (dialogRowCount == 1) {
            layout[3] = (dialogRowCount + ((title != null) ? 1 : 0)) * GameCanvas.font.getHeight() + 15;
        } else {
            layout[3] = (dialogRowCount + ((title != null) ? 1 : 0)) * cardMenu.lineHeight + 15;
        }
        // Without a default selection the box spans the screen width; with one it is 160 wide.
        layout[2] = (defaultIndex < 0) ? GameCanvas.screenWidth : 160;
        layout[0] = GameCanvas.centerX - (layout[2] >> 1);
        layout[1] = GameCanvas.centerY - (layout[3] >> 1);
        layout[4] = 0;
        layout[5] = 0;
        // actionPending makes the scenes call updateAndDraw until clearPending; actionType -1
        // means nothing has been chosen yet.
        actionPending = true;
        highlightIndex = defaultIndex;
        actionType = -1;
        delay = 0;
        // Clearing this flag while the dialog is up is matched by clearPending setting it back to
        // true.
        TileMap.initPending = false;
    }

    // Shows a reward dialog for the given reward type.
    // Types: 0=exp, 1=gold, 2=item, 3=potential energy.
    public static void showReward(int index, int rewardType) {
        int messageCount = 0;

        switch (rewardType) {
            case 0: {
                BattleUnit member = BattleUnit.teams[0][index];
                dialogTitle = texts[member.getStat(8)];
                // Team experience is split evenly with integer division: 300 over three members
                // gives 100 each.
                int expGain = BattleUnit.dropResults[0] / BattleUnit.teamCounts[0];

                // Above the cap, or at it in hardMode, the share is banked and nothing is gained
                // now.
                if (member.stats[0] > BattleUnit.maxLevel) {
                    comboCounts[member.typeId] += expGain;
                    expGain = 0;
                } else if (member.stats[0] == BattleUnit.maxLevel && BattleUnit.hardMode) {
                    comboCounts[member.typeId] += expGain;
                    expGain = 0;
                }

                messageCount = 1;

                // Between the cap and 10 above it without hardMode, a gain that would pass the
                // cap's experience is banked, and the cap message replaces the gain line.
                if ((member.stats[0] >= BattleUnit.maxLevel && member.stats[0] < BattleUnit.maxLevel + 10 && member.stats[1] + expGain * expMultiplier > GameTables.levelExp[BattleUnit.maxLevel] && !BattleUnit.hardMode) || (member.stats[0] > BattleUnit.maxLevel && member.stats[0] < BattleUnit.maxLevel + 10 && !BattleUnit.hardMode)) {
                    comboCounts[member.typeId] += expGain;
                    messages[0] = "已级上限,右软键商城解除";
                    break;
                }

                // Otherwise the banked amount is added in and cleared before gaining.
                expGain += comboCounts[member.typeId];
                comboCounts[member.typeId] = 0;

                messages[0] = new StringBuffer().append("获得经验").append((expMultiplier == 2) ? new StringBuffer().append(expGain).append("*").append(expMultiplier).toString() : new StringBuffer().append(expGain).append("").toString()).append("点").toString();

                int oldLevel = member.stats[0];
                // Remembering potentialPoints before the gain lets reward type 3 show the difference as
                // newly earned potential.
                member.potentialBefore = member.potentialPoints;
                // The multiplier is applied at the gain; the text shows it as amount*2.
                int newLevel = member.gainExperience(expGain * expMultiplier);

                // gainExperience gives the new level, or 0 or less when no level was reached.
                if (newLevel > 0) {
                    messageCount++;
                    messages[1] = new StringBuffer().append("升级到").append(newLevel).append("级").toString();

                    // collectItems gives the skills learned between the two levels, ending at the
                    // first 0. Each becomes a line with its name between the r and g colour
                    // markers.
                    int[] learnedSkills = member.collectItems(oldLevel, newLevel);

                    if (learnedSkills != null && learnedSkills.length != 0) {
                        int j = 0;
                        int length = learnedSkills.length;
                        while (j < length && learnedSkills[j] != 0) {
                            messageCount++;
                            messages[j + 2] = (new StringBuffer()).append("学会技能:r").append(BattleScreen.getItemName(learnedSkills[j] * 13)).append("g").toString();
                            j++;
                        }
                    }
                }
                break;
            }

            case 1:
                dialogTitle = null;
                messageCount = 1;
                // Gold is shown and added at once.
                messages[0] = new StringBuffer().append("获得金钱").append(BattleUnit.dropResults[1]).append("").append("两").toString();
                BattleUnit.gold += BattleUnit.dropResults[1];
                break;

            case 2:
                dialogTitle = null;
                messageCount = 1;
                // Here index points into BattleUnit.dropResults at an (item id, count) pair, not at a team
                // slot.
                messages[0] = new StringBuffer().append("获得:").append(getItemName(BattleUnit.dropResults[index] * 13)).append("x").append(BattleUnit.dropResults[index + 1]).toString();
                BattleUnit.addItem(BattleUnit.dropResults[index], BattleUnit.dropResults[index + 1]);
                break;

            case 3: {
                dialogTitle = null;
                messageCount = 0;
                int teamSize = BattleUnit.teamCounts[0];

                for (int j = 0; j < teamSize; j++) {
                    // Potential earned is the difference from potentialBefore, saved at the
                    // experience step; only members who gained some get a line.
                    int diff = BattleUnit.getTeamUnit(0, j).potentialPoints - BattleUnit.getTeamUnit(0, j).potentialBefore;
                    if (diff > 0) {
                        messages[messageCount++] = new StringBuffer().append("r").append(texts[BattleUnit.getTeamUnit(0, j).getStat(8)]).append("g获得").append(diff).append("点潜能").toString();
                    }
                }

                // A closing hint line is always added, so this page has at least one row.
                messages[messageCount++] = "按r1键g可修炼内功";
                break;
            }
        }

        // All reward dialogs open with no selection and dialog kind -2.
        showMenu(messageCount, dialogTitle, -1, -2);
    }

    // Shows the task update dialog with a single pre-defined message.
    public static void showTaskText(int taskIndex) {
        dialogTitle = "任务更新";
        // Task t's title is texts[260 + t * 2], as in the task list.
        messages[0] = texts[260 + taskIndex * 2];
        showMenu(1, dialogTitle, -1, -1);
    }

    // Shows a simple one-line message dialog.
    public static void showMessage(String text) {
        messages[0] = text;
        // With no selection, confirm just closes it without applying an action.
        showMenu(1, null, -1, -1);
    }

    public static void showChoice(String title, String optionA, String optionB) {
        messages[0] = optionA;
        messages[1] = optionB;
        // Opens with row 0 selected.
        showMenu(2, title, 0, -1);
    }

    // -- Dialog box rendering --

    // Renders and handles input for the current dialog.
    // Two rendering modes:
    //   1. dialogMenuIndex == 2: directional menu around the centre.
    //   2. dialogMenuIndex != 2: simple text dialog box.
    // Key codes: 32768 up, 32769 down, 32770 left, 32771 right, 32772 confirm.
    public static void updateAndDraw(Graphics graphics) {
        GameCanvas.setClipToScreen(graphics);

        if (dialogMenuIndex == 2) {
            // In the directional menu, dialogTarget holds the team slot of the acting unit, and its
            // typeId picks which menuSlots entry keeps the cursor.
            BattleUnit unit = BattleUnit.getTeamUnit(0, dialogTarget);
            int cx = GameCanvas.centerX;
            int cy = GameCanvas.centerY - 40;

            // Background at cx, cy; the frame is drawn 76 pixels above it.
            frameRegion.drawSequence(graphics, 1, cx, cy, false);

            frameSheetFull.setPixelPosition(cx, cy - 76, false);
            frameSheetFull.draw(graphics);

            // Draw the highlight at the selected slot: 0=centre, 1=left, 2=below, 3=above, 4=right, 6=top.
            if (menuSlots[unit.typeId] == 0) {
                menuSlotHighlight.setPixelPosition(cx, cy, false);
                menuSlotHighlight.draw(graphics);
            } else if (menuSlots[unit.typeId] == 1) {
                menuSlotHighlight.setPixelPosition(cx - 50, cy - 6, false);
                menuSlotHighlight.draw(graphics);
            } else if (menuSlots[unit.typeId] == 2) {
                menuSlotHighlight.setPixelPosition(cx, cy + 45, false);
                menuSlotHighlight.draw(graphics);
            } else if (menuSlots[unit.typeId] == 3) {
                menuSlotHighlight.setPixelPosition(cx, cy - 50, false);
                menuSlotHighlight.draw(graphics);
            } else if (menuSlots[unit.typeId] == 4) {
                menuSlotHighlight.setPixelPosition(cx + 50, cy - 6, false);
                menuSlotHighlight.draw(graphics);
            } else if (menuSlots[unit.typeId] == 6) {
                menuSlotHighlight.setPixelPosition(cx, cy - 96, false);
                menuSlotHighlight.draw(graphics);
            }

            // Cyclic directional navigation in menu rendering.
            if (menuSlots[unit.typeId] == 0) {
                // From the centre, right goes to 4, left to 1, up to 3 and down to 2. From the
                // side slots, left and right pass through the centre and wrap. Up from 3 and down
                // from 2 reach 6, and from 6 up goes to 2 and down to 3.
                if (GameCanvas.consumeKey(32771)) {
                    menuSlots[unit.typeId] = 4;
                } else if (GameCanvas.consumeKey(32770)) {
                    menuSlots[unit.typeId] = 1;
                } else if (GameCanvas.consumeKey(32768)) {
                    menuSlots[unit.typeId] = 3;
                } else if (GameCanvas.consumeKey(32769)) {
                    menuSlots[unit.typeId] = 2;
                }
            } else if (menuSlots[unit.typeId] == 1) {
                if (GameCanvas.consumeKey(32771)) {
                    menuSlots[unit.typeId] = 0;
                } else if (GameCanvas.consumeKey(32770)) {
                    menuSlots[unit.typeId] = 4;
                } else if (GameCanvas.consumeKey(32768)) {
                    menuSlots[unit.typeId] = 3;
                } else if (GameCanvas.consumeKey(32769)) {
                    menuSlots[unit.typeId] = 2;
                }
            } else if (menuSlots[unit.typeId] == 4) {
                if (GameCanvas.consumeKey(32771)) {
                    menuSlots[unit.typeId] = 1;
                } else if (GameCanvas.consumeKey(32770)) {
                    menuSlots[unit.typeId] = 0;
                } else if (GameCanvas.consumeKey(32768)) {
                    menuSlots[unit.typeId] = 3;
                } else if (GameCanvas.consumeKey(32769)) {
                    menuSlots[unit.typeId] = 2;
                }
            } else if (menuSlots[unit.typeId] == 2) {
                if (GameCanvas.consumeKey(32771)) {
                    menuSlots[unit.typeId] = 4;
                } else if (GameCanvas.consumeKey(32770)) {
                    menuSlots[unit.typeId] = 1;
                } else if (GameCanvas.consumeKey(32768)) {
                    menuSlots[unit.typeId] = 0;
                } else if (GameCanvas.consumeKey(32769)) {
                    menuSlots[unit.typeId] = 6;
                }
            } else if (menuSlots[unit.typeId] == 3) {
                if (GameCanvas.consumeKey(32771)) {
                    menuSlots[unit.typeId] = 4;
                } else if (GameCanvas.consumeKey(32770)) {
                    menuSlots[unit.typeId] = 1;
                } else if (GameCanvas.consumeKey(32768)) {
                    menuSlots[unit.typeId] = 6;
                } else if (GameCanvas.consumeKey(32769)) {
                    menuSlots[unit.typeId] = 0;
                }
            } else if (menuSlots[unit.typeId] == 6) {
                if (GameCanvas.consumeKey(32768)) {
                    menuSlots[unit.typeId] = 2;
                } else if (GameCanvas.consumeKey(32769)) {
                    menuSlots[unit.typeId] = 3;
                }
            }

            // Confirm in menu rendering.
            if (GameCanvas.consumeKey(32772)) {
                // Confirm applies the code stored at the slot's index of optionTargets, then
                // closes the dialog.
                if (menuSlots[unit.typeId] >= 0) {
                    applySelection(optionTargets[menuSlots[unit.typeId]]);
                }
                clearPending();
            }

            return;
        }

        // Simple text dialog box rendering.
        drawFramePanel(graphics, layout[0], layout[1], layout[2], layout[3], false);
        // Copies the box's position and size before drawing its rows.
        System.arraycopy(layout, 0, savedBounds, 0, 4);

        int textX = savedBounds[0] + (savedBounds[2] >> 1);
        int textY = savedBounds[1] + 7;

        // Draw the header label.
        if (dialogTitle != null) {
            // The title is centred on the box's middle, one line above the rows.
            drawOutlinedText(graphics, dialogTitle, textX, textY, 13226929, 726029, 17);
            textY += cardMenu.lineHeight;
        }

        // Draw each option.
        graphics.setColor(0);

        for (int i = 0; i < dialogRowCount; i++) {
            if (highlightIndex == i) {
                graphics.setColor(12152111);
                graphics.fillRect(savedBounds[0] + 16, textY, savedBounds[2] - 32, GameCanvas.font.getHeight());
            }

            // drawColoredText centres each line on the screen, not within the box.
            drawColoredText(graphics, messages[i], textY);
            textY += cardMenu.lineHeight;
        }

        // Handle cursor navigation in simple list.
        if (highlightIndex >= 0) {
            // The cursor wraps over 0..dialogRowCount; the range is passed as given to wrapIndexRange.
            highlightIndex = handleCursor(highlightIndex, 0, dialogRowCount, 1); // mode 1: up/down only.
        }

        // Confirm in simple list.
        if (GameCanvas.consumeKey(32772)) {
            // While an event runs, confirm only closes the dialog.
            if (highlightIndex >= 0 && !BattleUnit.eventRunning) {
                applySelection(optionTargets[highlightIndex]);
            }
            clearPending();
        }
    }

    // Draws text with a one-pixel outline.
    public static void drawOutlinedText(Graphics graphics, String text, int x, int y, int outlineColor, int textColor, int anchor) {
        // The outline is the text drawn four times, one pixel off in each direction, with the text
        // itself drawn last on top.
        graphics.setColor(outlineColor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);

        graphics.setColor(textColor);
        graphics.drawString(text, x, y, anchor);
    }

    // Moves the cursor by one step on key input and keeps it within min and max.
    public static int handleCursor(int cursor, int min, int max, int flags) {
        int delta = 0;

        if ((flags & 1) != 0) {
            // Vertical: up/down keys.
            if (GameCanvas.consumeKey(32768)) {
                // Each accepted keypress sets helpTextX to 15.
                helpTextX = 15;
                delta = -1;
            } else if (GameCanvas.consumeKey(32769)) {
                helpTextX = 15;
                delta = 1;
            }
        }

        if ((flags & 2) != 0) {
            // Horizontal: left/right keys.
            if (GameCanvas.consumeKey(32770)) {
                helpTextX = 15;
                delta = -1;
            } else if (GameCanvas.consumeKey(32771)) {
                helpTextX = 15;
                delta = 1;
            }
        }

        // wrapIndexRange wraps the stepped value into min..max - 1, as scrollSelection's range of
        // 0 to 6 shows. Passing cursor 0 with the range -2..2 turns the result into a -1, 0 or +1
        // step, which paintBattle uses.
        return (delta != 0) ? MathUtil.wrapIndexRange(cursor + delta, min, max) : cursor;
    }

    // Applies the player's selection to the shop or game state.
    public static void applySelection(int actionCode) {
        actionType = actionCode;

        switch (actionCode) {
            case 4: {
                // Buy: pay the price and add one of the item.
                short cost = GameTables.itemTable[dialogTarget + 7];

                // Buying rechecks the gold at the discounted price: 500 costs 200 with the card.
                if ((discountEnabled ? (cost * 4) / 10 : (int)cost) <= BattleUnit.gold) {
                    BattleUnit.gold -= discountEnabled ? (cost * 4) / 10 : (int)cost;
                    BattleUnit.addItem(dialogTarget / 13, 1);
                }
                break;
            }

            case 5: {
                // Sell: add a fifth of the price as proceeds, remove item.
                short cost = GameTables.itemTable[dialogTarget + 7];

                // Both branches add a fifth: a price of 250 sells for 50.
                if (GameTables.itemTable[dialogTarget + 6] == 3) {
                    BattleUnit.gold += (cost / 5);
                } else {
                    BattleUnit.gold += (cost / 5);
                }

                // dialogTarget is a record offset, so dialogTarget / 13 gives the item id.
                BattleUnit.addItem(dialogTarget / 13, -1);
                break;
            }
        }

        // Code 0 is treated as no action and leaves rebuildShopList and resetListCursor unchanged.
        if (actionCode != 0) {
            rebuildShopList = true;
            resetListCursor = false;
        }
    }

    // Returns a record from the data table by index.
    // Maps to three arrays: ParseTable2.table, TableBase.emptyTable, TableExtension.emptyBlocks.
    public static short[] getRecord(int index) {
        // Indexes run through the three arrays in order: with lengths a and b, index a + 2 is
        // TableBase.records[2] and a + b + 1 is TableExtension.records[1].
        if (index < ParseTable2.records.length) {
            return ParseTable2.records[index];
        } else if (index < ParseTable2.records.length + TableBase.records.length) {
            return TableBase.records[index - ParseTable2.records.length];
        } else {
            return TableExtension.records[index - ParseTable2.records.length - TableBase.records.length];
        }
    }

    // Opens the full-screen paged text panel for the given record.
    // Each page takes five record entries: flags, frame, text index, unit id, event value.
    public static void openCharPanel(int recordIndex) {
        charPanelOpen = true;
        TileMap.initPending = false;
        charRecordIndex = recordIndex;
        recordOffset = 0;

        // Full-width box; layout[5] is the text area height, two lines plus 30.
        layout[0] = 6;
        layout[1] = 0;
        layout[2] = GameCanvas.screenWidth - 6;
        layout[3] = GameCanvas.screenHeight - 3;
        layout[4] = 0;
        layout[5] = cardMenu.lineHeight * 2 + 30;

        // When bit 1024 of a page's first entry is set, the portrait goes on the right.
        portraitOnLeft = (getRecord(charRecordIndex)[recordOffset] & 1024) == 0;
        // Two-line text area near the bottom, scrolling two lines per step.
        dialogBox.setBounds(layout[0] + 4, layout[3] - layout[5] + 10, layout[2] - 16, cardMenu.lineHeight * 2, 0);
        dialogBox.reset();
        dialogBox.scrollStep = dialogBox.lineHeight * 2;
        dialogBox.centerVertically = false;

        dialogBox.appendText(texts[getRecord(charRecordIndex)[2]], false);
        portraitOnLeft = (getRecord(charRecordIndex)[0] & 1024) == 0;

        // Entry 3 names a unit to activate for this page (-1 for none), and entry 4 is the view it
        // is given.
        if (getRecord(charRecordIndex)[recordOffset + 3] != -1) {
            BattleUnit pageUnit = (BattleUnit)BattleUnit.activate(getRecord(charRecordIndex)[recordOffset + 3]);

            if (pageUnit != null) {
                pageUnit.setView(173, getRecord(charRecordIndex)[recordOffset + 4], false, true);
            }
        }

        // The field's hit regions are saved and swapped for the panel's; closePanel restores them.
        GameCanvas.savedHitRegions = GameCanvas.hitRegions;
        GameCanvas.hitRegions = hitRegionSets[4];
    }

    // Draws the paged text panel and advances it on input.
    public static void drawCharPanel(Graphics graphics) {
        // A negative first entry means no portrait. Otherwise its low byte picks the portrait
        // sheet, with 4 and unlisted values using portraitA.
        if (getRecord(charRecordIndex)[recordOffset] >= 0) {
            Sprite iconSprite;

            switch (getRecord(charRecordIndex)[recordOffset] & 255) {
                case 0:
                    iconSprite = portraitA;
                    break;

                case 1:
                    iconSprite = portraitB;
                    break;

                case 2:
                    iconSprite = portraitC;
                    break;

                case 3:
                    iconSprite = portraitE;
                    break;

                case 5:
                    iconSprite = portraitF;
                    break;

                case 6:
                    iconSprite = portraitD;
                    break;

                case 7:
                    iconSprite = portraitH;
                    break;

                default:
                    iconSprite = portraitA;
                    break;
            }

            if (portraitOnLeft) {
                // Entry 1 is the sequence; on the right side the portrait is drawn flipped at the
                // right edge.
                iconSprite.drawSequence(graphics, getRecord(charRecordIndex)[recordOffset + 1], 0, GameCanvas.screenHeight - 80, false);
            } else {
                iconSprite.drawSequence(graphics, getRecord(charRecordIndex)[recordOffset + 1], GameCanvas.screenWidth, GameCanvas.screenHeight - 80, true);
            }
        }

        drawFramePanel(graphics, 0, GameCanvas.screenHeight - 80, GameCanvas.screenWidth, 80, true);

        graphics.setColor(0);
        dialogBox.paint(graphics, true);
        GameCanvas.setClipToScreen(graphics);

        // The more-indicator shows while text remains on the page or more pages follow.
        if (!dialogBox.isAtEnd() || recordOffset < getRecord(charRecordIndex).length - 5) {
            spriteSheet.drawSequence(graphics, 26, GameCanvas.centerX, GameCanvas.screenHeight - 3, false);
        }

        // Down or confirm scrolls the text. At its end the next five entries start a new page, and
        // after the last page the panel closes.
        if (GameCanvas.consumeKey(32769) || GameCanvas.consumeKey(32772)) {
            if (dialogBox.isAtEnd()) {
                if (recordOffset == getRecord(charRecordIndex).length - 5) {
                    closePanel();
                } else {
                    recordOffset += 5;
                    dialogBox.reset();
                    dialogBox.scrollStep = dialogBox.lineHeight * 2;
                    dialogBox.centerVertically = false;

                    portraitOnLeft = (getRecord(charRecordIndex)[recordOffset] & 1024) == 0;
                    layout[0] = 6;
                    layout[2] = GameCanvas.screenWidth - 6;
                    dialogBox.setBounds(layout[0] + 4, layout[3] - layout[5] + 10, layout[2] - 16, cardMenu.lineHeight * 2, 0);

                    dialogBox.appendText(texts[getRecord(charRecordIndex)[recordOffset + 2]], false);

                    if (getRecord(charRecordIndex)[recordOffset + 3] != -1) {
                        BattleUnit pageUnit = (BattleUnit)BattleUnit.activate(getRecord(charRecordIndex)[recordOffset + 3]);

                        if (pageUnit != null) {
                            pageUnit.setView(173, getRecord(charRecordIndex)[recordOffset + 4], false, true);
                        }
                    }
                }
            } else {
                dialogBox.scrollPages(1);
            }
        }
    }

    public static void closePanel() {
        charPanelOpen = false;
        TileMap.initPending = true;
        GameCanvas.hitRegions = GameCanvas.savedHitRegions;
    }

    // Sets the mode flag, passes it on to the tile map and resets the counters.
    public static void setBattleMode(boolean battleOn, int rewardSlot) {
        autoMode = battleOn;
        TileMap.setBattleMode(autoMode);
        cursorX = rewardSlot;
        battleState = 0;
        scrollOffset = 0;
    }

    public static void initSineTable() {
        sineTable = new short[360];
        // The loop is a difference-equation oscillator: sinSum/scale is sin scaled by 1024, and
        // cosSum falls by that value each step, so cosSum/scale tracks the cosine. Dividing
        // by 57 makes one step close to one degree.
        int scale = 57; // Roughly degrees per radian.
        int cosSum = 1024 * scale;
        int sinSum = 0;
        for (int angle = 0; angle < 360; ++angle) {
            // Step 0 stores 0 and leaves cosSum at 58368; sinSum then becomes 58368 / 57 = 1024,
            // so entry 1 is 1024 / 57 = 17, close to sin 1° × 1024 = 17.9.
            int step = sinSum / scale;
            sineTable[angle] = (short) step;
            cosSum -= step;
            sinSum += cosSum / scale;
        }
        // The drift of the integer steps is overridden at 180 and 270 so that those entries are
        // exact.
        sineTable[180] = 0;
        sineTable[270] = -1024;
    }

    public static int sinValue(int i) {
        // i must be 0 to 359.
        return sineTable[i];
    }

    public static short cosValue(int i) {
        // Cosine is the sine 90 degrees further on: cosValue(300) reads entry 30.
        return sineTable[(i + 90) % 360];
    }

    public static boolean hasSpecialEnemy() {
        // True if any team 1 unit has template flag bit 0; such battles refuse escape.
        for (int i = 0, n = BattleUnit.teamCounts[1]; i < n; ++i) {
            if (BattleUnit.getTeamUnit(1, i).hasFlag(0, 1)) {
                return true;
            }
        }
        return false;
    }
	static boolean isMustFailBattle = false;

	public static void paintBattle(Graphics g) {
		// Resolved before the switch from actingMember, so a state that reassigns actingUnit only
		// affects the status drawing later in this same call.
		BattleUnit actingUnit = BattleUnit.getTeamUnit(0, actingMember);

		// Each active enemy with HP gets a 20-pixel bar under it, filled hp * 18 / maxHp: 50 of
		// 200 gives 4 pixels.
		for (int n = 0; n < BattleUnit.teams[1].length; n++) {
			BattleUnit unit = BattleUnit.teams[1][n];
			if (unit != null && unit.isActive) {
				g.setColor(0);
				int hp = unit.getStat(10);
				int maxHp = unit.getStat(11);
				int baseX = unit.pixelX - TileMap.viewX - 10;
				int baseY = unit.pixelY - TileMap.viewY + 3;
				if (hp != 0) {
					g.drawRect(baseX, baseY, 20, 3);
					g.setColor(16711680);
					g.fillRect(baseX + 1, baseY + 1, hp * 18 / maxHp, 2);
				}
			}
		}

		// battleState advances one step per frame; dialogs opened here are drawn by updateScene
		// after this call returns.
		switch (battleState) {
			case 0:
				if (GameCanvas.consumeKey(32772)) {
					// The command menu (menu 2) opens titled with the member's name text.
					openCommandMenu(2, actingMember, actingUnit.getStat(8));
					battleState = 1;
				}
				break;
			case 1:
				// State 1 waits for the dialog to close, then acts on actionType; code 0 returns
				// to state 0.
				if (!actionPending)
					switch (actionType) {
						case 0:
							battleState = 0;
							break;
						case 6:
							// Attack: energy is 0, and the first enemy in state 5 becomes the
							// target.
							battleState = 2;
							energy = 0;
							enemySide = true;
							level = BattleUnit.findMember(1, (byte) 5);
							actor = BattleUnit.getTeamUnit(1, level);
							break;
						case 7:
						case 8:
							// Skills and items open the battle list scene; its confirm sets the
							// target and returns here in state 2.
							setScene(15);
							// Type 7 maps to shopMode 2 and type 8 to 3; both open scene 15
							// before a target is picked.
							shopMode = actionType != 7 ? 3 : 2;
							battleState = 0;
							break;
						case 9:
							// Defend ends this member's choice and moves on to the next member.
							actingUnit.defending = true;
							actingUnit = selectCharacter(false);
							break;
						case 10:
							System.out.println((new StringBuffer())
								.append("isMustFailBattle:::")
								.append(isMustFailBattle).toString());
							// Escape needs the battle to allow it, no enemy with template flag bit 0
							// (hasSpecialEnemy), no party member down (teamAny check 0), and a
							// passed rollChance(20). Otherwise the failure message shows and state 17
							// waits before handing over the turn.
							if (!isMustFailBattle && !hasSpecialEnemy()
								&& !BattleUnit.teamAny(0, (byte) 0) && rollChance(20)) {
								energy = 0;
								battleState = 8;
							} else {
								showMessage("\u9003\u8DD1\u5931\u8D25");
								battleState = 17;
							}
							break;
						case 11:
							System.out
								.println((new StringBuffer().append("COMMAND_MIE->isMustFailBattle:::")
									.append(isMustFailBattle).toString()));
							// Command 11 works only with the event flag and outside a must-fail
							// battle: it opens purchase item 16, flashes the map and prepares the
							// effect, and state 11 then finishes the battle.
							if (!isMustFailBattle && isEventFlagSet()) {
								PurchaseScreen.itemIndex = 16;
								setScene(18);
								battleState = 11;
								TileMap.startFlash(0xff0000);
								if (chargeEffect == null) {
									chargeEffect = GameObject.createFinished(165, -1, 0, 0);
									chargeEffect.setView(164, 1, false, true);
								}
							} else {
								showMessage("\u6B64\u6218\u6597\u4E0D\u53EF\u4F7F\u7528\u201C\u706D\u201D\u529F\u80FD");
								battleState = 0;
							}
							break;
						case 12:
							// Command 12 opens the battle shop page.
							setScene(15);
							shopMode = 4;
							battleState = 0;
							break;
					}
				break;
			case 2:
				// level is the cursor index and energy the record offset into itemTable. Offset
				// +6 holds the target kind (5 limits selection by a status, -2 means the whole
				// team), and +10 selects which unit state (0, 1 or 2) is eligible.
				int cursorDelta = handleCursor(0, -2, 2, 3);
				int cursorTeam = enemySide ? 1 : 0;
				if (cursorDelta != 0) {
					// For a cure, the cursor steps only among members in the cured state (0, 1 or
					// 2); otherwise it steps among units in state 5, falling back to the first
					// such unit.
					if (GameTables.itemTable[energy + 6] == 5 && GameTables.itemTable[energy + 10] != 0) {
						if (GameTables.itemTable[energy + 10] == 1 && BattleUnit.teamAny(0, (byte) 0)) {
							int idx = BattleUnit.nextMember(cursorTeam, level, (byte) 0, cursorDelta);
							if (idx != -1)
								level = idx;
							actor = BattleUnit.getTeamUnit(cursorTeam, level);
						}
						if (GameTables.itemTable[energy + 10] == 2 && BattleUnit.teamAny(0, (byte) 1)) {
							int idx = BattleUnit.nextMember(cursorTeam, level, (byte) 1, cursorDelta);
							if (idx != -1)
								level = idx;
							actor = BattleUnit.getTeamUnit(cursorTeam, level);
						}
						if (GameTables.itemTable[energy + 10] == 3 && BattleUnit.teamAny(0, (byte) 2)) {
							int idx = BattleUnit.nextMember(cursorTeam, level, (byte) 2, cursorDelta);
							if (idx != -1)
								level = idx;
							actor = BattleUnit.getTeamUnit(cursorTeam, level);
						}
					} else {
						int idx = BattleUnit.nextMember(cursorTeam, level, (byte) 5, cursorDelta);
						if (idx != -1)
							level = idx;
						else
							level = BattleUnit.findMember(cursorTeam, (byte) 5);
						actor = BattleUnit.getTeamUnit(cursorTeam, level);
					}
				}
				// Confirm applies the action. The acting unit's place is saved first, and for an
				// attack it moves 70 pixels right of its target.
				if (GameCanvas.consumeKey(32772) || GameCanvas.consumeKey(16389)) {
					battleState = 3;
					actingUnit.savePosition();
					if (actionType == 6)
						actingUnit.setPixelPosition(actor.pixelX + 70, actor.pixelY, false);
				} else if (GameCanvas.consumeKey(16390)) {
					// Back returns to the command state and restarts the banner.
					battleState = 0;
					hasSaved = false;
					helpTextX = 15;
				}
				break;
			case 3:
				hasSaved = false;
				BattleUnit targetUnit = actor;
				actingUnit.target = targetUnit;
				// Only a skill with a positive value and an item reach the stat changes after the switch.
				applyAction: {
					switch (actionType) {
						// Attack runs script 3 with no HP change set here.
						case 6:
							energy = 0;
							actingUnit.hpChange = 0;
							actingUnit.runScript(3);
							break applyAction;
						case 7:
							// A skill costs field 7 of stat 15. Field 11 of 1 or 2 applies a
							// status for field 5 turns to the target or, with field 6 of -2, to
							// the whole party. Otherwise a field 0 of 0 or less is a damage skill
							// run by script 2, and a positive one goes on to healing.
							actingUnit.addStat(15, -GameTables.itemTable[energy + 7]);
							short statusKind = GameTables.itemTable[energy + 11];
							if (statusKind != 1 && statusKind != 2) {
								if (GameTables.itemTable[energy] <= 0) {
									actingUnit.hpChange = GameTables.itemTable[energy];
									actingUnit.runScript(2);
									break applyAction;
								}
								break;
							}
							if (GameTables.itemTable[energy + 6] == -2) {
								for (int n = 0; n < BattleUnit.teamCounts[0]; n++)
									BattleUnit.teams[0][n].applyStatus(statusKind,
										(byte) GameTables.itemTable[energy + 5]);
								break applyAction;
							}
							targetUnit.applyStatus(statusKind, (byte) GameTables.itemTable[energy + 5]);
							break applyAction;
						case 8:
							break;
						default:
							break applyAction;
					}
					// An item is used up before its effect is applied.
					if (actionType == 8)
						BattleUnit.addItem(energy / 13, -1);
					actingUnit.runScript(1);
					actingUnit.waitTicks = 11;
					// Whole-side effect: every unit of the target side with HP gets a percent plus
					// flat gain, e.g. a stat 11 of 400 with 25% and 50 gives 150.
					if (GameTables.itemTable[energy + 6] == -2) {
						int team = enemySide ? 1 : 0;

						for (int n = 0; n < BattleUnit.teamCounts[team]; n++) {
							BattleUnit unit = BattleUnit.teams[team][n];
							if (unit.getStat(10) > 0) {
								if (unit != actingUnit) {
									unit.runScript(8);
								}
								unit.setView(161, 0, false, true);
								unit.waitTicks = 11;
								unit.hpChange = unit.getStat(11) * GameTables.itemTable[energy] / 100
									+ GameTables.itemTable[energy + 2];
								unit.lastTickResult = unit.getStat(16)
									* GameTables.itemTable[energy + 1] / 100 + GameTables.itemTable[energy + 3];
								unit.addStat(10, unit.hpChange);
								unit.addStat(15, unit.lastTickResult);
								System.out.println((new StringBuffer().append("HP::").append(unit.hpChange)
									.append(",,,,,MP:").append(unit.lastTickResult).toString()));
							}
						}
					} else {
						if (targetUnit != actingUnit) {
							targetUnit.waitTicks = 11;
							targetUnit.runScript(8);
						}
						// Offset +10 selects a cure: 1 runs heal, 2 clears stun and the 2 bit of
						// flags, 3 clears freeze and the 1 bit of flags. Any other value restores stats.
						if (GameTables.itemTable[energy + 10] == 1) {
							targetUnit.heal();
						} else if (GameTables.itemTable[energy + 10] == 2) {
							targetUnit.stunned = false;
							targetUnit.stunPower = 0;
							targetUnit.flags &= ~2;
						} else if (GameTables.itemTable[energy + 10] == 3) {
							targetUnit.frozen = false;
							targetUnit.freezePower = 0;
							targetUnit.flags &= -2;
						} else {
							// Plain restore: items add the flat fields 2 and 3 to the percent,
							// skills only the percent.
							targetUnit.setView(161, 0, false, true);
							targetUnit.waitTicks = 11;
							if (actionType == 8) {
								targetUnit.hpChange = targetUnit.getStat(11) * GameTables.itemTable[energy] / 100
									+ GameTables.itemTable[energy + 2];
								targetUnit.lastTickResult = targetUnit.getStat(16) * GameTables.itemTable[energy + 1]
									/ 100 + GameTables.itemTable[energy + 3];
								targetUnit.addStat(10, targetUnit.hpChange);
								targetUnit.addStat(15, targetUnit.lastTickResult);
								System.out.println(
									(new StringBuffer().append("battleTarget:HP::").append(targetUnit.hpChange)
										.append(",,,,,battleTarget:MP:").append(targetUnit.lastTickResult).toString()));
							} else {
								targetUnit.hpChange = targetUnit.getStat(11) * GameTables.itemTable[energy] / 100;
								targetUnit.lastTickResult = targetUnit.getStat(16) * GameTables.itemTable[energy + 1] / 100;
								targetUnit.addStat(10, targetUnit.hpChange);
								targetUnit.addStat(15, targetUnit.lastTickResult);
								System.out.println((new StringBuffer().append("\u6280\u80FD\u0074:HP::")
									.append(targetUnit.hpChange).append(",,,,,battleTarget:MP:").append(targetUnit.lastTickResult)
									.toString()));
							}
						}
					}
				}
				// Every path ends in state 4, which waits for the animation.
				battleState = 4;
				break;
			case 4:
				// Damage numbers are timed by the waitTicks of whoever is animating: the target
				// for damage, the acting unit for healing and items.
				if (GameTables.itemTable[energy + 6] == -2) {
					int team = enemySide ? 1 : 0;

					for (int n = 0; n < BattleUnit.teamCounts[team]; n++) {
						BattleUnit target = BattleUnit.teams[team][n];
						int frame = 0;
						if (actionType != 8 && GameTables.itemTable[energy] < 0)
							frame = actingUnit.target.waitTicks;
						else
							frame = actingUnit.waitTicks;
						drawDamageNumbers(g, target, frame);
					}
				} else {
					int frame = 0;
					if (actionType != 8
						&& (GameTables.itemTable[energy] < 0 || energy <= 0))
						frame = actingUnit.target.waitTicks;
					else
						frame = actingUnit.waitTicks;
					drawDamageNumbers(g, actingUnit.target, frame);
				}
				// When the turn is over the unit returns to its saved place. All enemies in state
				// 7 ends the battle with rewards; otherwise the next member acts.
				if (actingUnit.isTurnOver()) {
					actingUnit.setPixelPosition(actingUnit.savedX, actingUnit.savedY, false);
					if (BattleUnit.teamAll(1, (byte) 7)) {
						battleFinished = true;
						isMustFailBattle = false;
						startRewards();
					} else {
						actingUnit = selectCharacter(false);
					}
				}
				break;
			case 5:
				BattleUnit actingEnemy = BattleUnit.getTeamUnit(1, actingEnemyIndex);
				// Enemy turn: a skill runs script 2 in place, an attack runs script 3.
				if (enemyUsesSkill)
					actingEnemy.runScript(2);
				else
					actingEnemy.runScript(3);
				battleState = 6;
				break;
			case 6:
				actingEnemy = BattleUnit.getTeamUnit(1, actingEnemyIndex);
				BattleUnit target;
				// A skill hits every living party member, so numbers show over each of them.
				if (enemyUsesSkill) {
					target = null;
					for (int n = 0; n < BattleUnit.teamCounts[0]; n++) {
						target = BattleUnit.teams[0][n];
						if (target.getStat(10) > 0) {
							drawDamageNumbers(g, target, actingEnemy.target.waitTicks);
						}
					}
				} else {
					drawDamageNumbers(g, actingEnemy.target, actingEnemy.target.waitTicks);
				}
				if (actingEnemy.isTurnOver()) {
					actingEnemy.setPixelPosition(actingEnemy.savedX, actingEnemy.savedY, false);
					// With the whole party in state 7, a must-fail battle exits, the event flag
					// opens purchase item 8, and otherwise the revive prompt may show.
					if (BattleUnit.teamAll(0, (byte) 7)) {
						System.out
							.println((new StringBuffer().append("openPlot[9]:")
								.append(PurchaseScreen.unlocked[9]).toString()));
						battleFinished = false;
						if (isMustFailBattle) {
							exitBattle();
							isMustFailBattle = false;
						} else if (isEventFlagSet()) {
							PurchaseScreen.itemIndex = 8;
							setScene(18);
						} else if (isSoundFx && !isHelpOpen) {
							drawSkillDialog(g);
							if (isEventFlagSet())
								isSoundFx = false;
						}
						break;
					}
					// Next, the following enemy matching code 4 acts. When none is left and no
					// member matches code 4, a new enemy round starts; otherwise the party's turn
					// starts. Both of those paths tick statuses first.
					int nextEnemy = BattleUnit.nextMember(1, actingEnemyIndex, (byte) 4, 0);
					if (nextEnemy != -1) {
						actingEnemyIndex = nextEnemy;
						battleState = 100;
					} else if (BattleUnit.findMember(0, (byte) 4) == -1) {
						actingMember = 0;
						actingEnemyIndex = BattleUnit.findMember(1, (byte) 4);
						battleState = 100;
						tickStatusTimers(0);
						tickPoison(1);
					} else {
						battleState = 0;
						actingMember = BattleUnit.findMember(0, (byte) 4);
						actingUnit = BattleUnit.getTeamUnit(0, actingMember);
						BattleUnit.resetGuard(0);
						tickStatusTimers(0);
						tickPoison(1);
					}
					// Damage numbers of both teams are cleared once the turn passes on.
					BattleUnit.clearDamage(0);
					BattleUnit.clearDamage(1);
				}
				break;
			case 7:
				boolean done = false;
				// A reward page advances after 21 frames or on confirm; energy counts the frames.
				if (++energy > 20 || GameCanvas.consumeKey(32772)) {
					done = true;
					energy = 0;
				}
				// level steps through the reward pages: 0 per-unit experience and level-up, 1 gold
				// (dropResults[1]), 2 item drops (dropCount), 4 ends the battle. Pages with nothing
				// to show are skipped by adding more than one.
				switch (level) {
					// With no level-up, some gold and no drops: page 0 shows the gold and adds
					// one, and the done step adds another to reach 2. Page 2 finds no drops and
					// steps to 3, the done step makes it 4, and page 4 ends the battle.
					case 0:
						if (done) {
							// Each later party slot matching code 6 gets its own experience page;
							// done is cleared so the page number stays 0.
							int nextSlot = BattleUnit.nextMember(0, cursorX, (byte) 6, 0);
							if (nextSlot > cursorX) {
								cursorX = nextSlot;
								showReward(cursorX, 0);
								done = false;
							} else if (BattleUnit.leveledUp) {
								// Level-ups get the potential page before the gold page.
								showReward(0, 3);
							} else if (BattleUnit.dropResults[1] > 0) {
								showReward(cursorX, 1);
								level++;
							} else if (BattleUnit.dropCount > 0) {
								cursorX = 2;
								showReward(cursorX, 2);
								level += 2;
							} else {
								level += 3;
							}
						}
						break;
					case 1:
						if (done) {
							if (BattleUnit.dropResults[1] > 0) {
								showReward(cursorX, 1);
							} else if (BattleUnit.dropCount > 0) {
								cursorX = 2;
								showReward(cursorX, 2);
								level++;
							} else {
								level += 2;
							}
						}
						break;
					case 2:
						if (done) {
							if (BattleUnit.dropCount > 0) {
								cursorX = 2;
								showReward(cursorX, 2);
							} else {
								level++;
							}
						}
						break;
					case 3:
					default:
						break;
					case 4:
						// Page 4 closes the dialog and ends the battle as won.
						clearPending();
						BattleUnit.endBattle(true);
						BattleUnit.leveledUp = false;
						break;
				}
				if (done)
					level++;
				break;
			case 8:
				// Fleeing moves the party on each frame; after 16 frames (energy from 0 to past
				// 15) the battle ends.
				BattleUnit.moveTeam(0, 8, 0);
				if (++energy > 15)
					BattleUnit.endBattle(true);
				break;
			case 11:
				if (chargeEffect != null) {
					// The effect is drawn at three points around the leader.
					int effectX = BattleUnit.leader.pixelX - TileMap.viewX - 120;
					int effectY = BattleUnit.leader.pixelY - TileMap.viewY - 30;
					chargeEffect.render(g, effectX, effectY);
					chargeEffect.render(g, effectX + 50, effectY + 60);
					chargeEffect.render(g, effectX + 35, effectY + 110);
				}
				// After 11 frames the rewards start, every enemy is deactivated, the flash stops
				// and the effect is freed.
				if (endCounter++ > 9) {
					endCounter = 0;
					battleFinished = true;
					isMustFailBattle = false;
					startRewards();
					for (int l = 0; l < BattleUnit.teams[1].length; l++)
						if (BattleUnit.teams[1][l] != null)
							BattleUnit.teams[1][l].isActive = false;

					TileMap.stopFlash();
					BattleUnit.eventRunning = false;
					if (chargeEffect != null) {
						chargeEffect.release(true);
						chargeEffect = null;
					}
				}
				break;
			case 17:
				// After 8 frames the message closes and the turn passes on to the enemies.
				pauseCounter++;
				if (pauseCounter == 8) {
					pauseCounter = 0;
					clearPending();
					actingUnit = selectCharacter(true);
				}
				break;
			case 100:
				enemySide = false;
				BattleUnit enemy = BattleUnit.getTeamUnit(1, actingEnemyIndex);
				target = BattleUnit.randomAlive(0);
				enemy.target = target;
				// pickSkill decides whether the enemy uses a skill. One that does stays in place;
				// the others move to 50 pixels left of their target.
				enemyUsesSkill = enemy.pickSkill(actingEnemyIndex);
				enemy.savePosition();
				if (!enemyUsesSkill) {
					enemy.setPixelPosition(enemy.target.pixelX - 50, enemy.target.pixelY, true);
				}
				battleState = 5;
				break;
		}

		// Before the apply state, a marker (sequence 26) floats 50 pixels above the acting unit
		// or, in target selection, above the target or above every living unit of a whole-side
		// skill.
		if (battleState < 3 && autoMode)
			if (battleState == 0 || battleState == 1) {
				spriteSheet.drawSequence(g, 26, actingUnit.pixelX - TileMap.viewX,
					actingUnit.pixelY - TileMap.viewY - 50, false);
			} else {
				int team;
				BattleUnit unit;
				if (actionType == 6 || GameTables.itemTable[energy + 6] != -2) {
					spriteSheet.drawSequence(g, 26, actor.pixelX - TileMap.viewX,
						actor.pixelY - TileMap.viewY - 50, false);
				} else {
					team = enemySide ? 1 : 0;

					for (int n = 0; n < BattleUnit.teamCounts[team]; n++) {
						unit = BattleUnit.teams[team][n];
						if (unit.getStat(10) > 0) {
							spriteSheet.drawSequence(g, 26, unit.pixelX - TileMap.viewX,
								unit.pixelY - TileMap.viewY - 50, false);
						}
					}
				}
			}
		// Status panel along the bottom 80 pixels: enemy turns and rewards list the party, target
		// selection lists it with the skill banner, and the other states show only the acting
		// member.
		drawFramePanel(g, 0, GameCanvas.screenHeight - 80, GameCanvas.screenWidth,
			80, true);
		int n;
		BattleUnit member;
		switch (battleState) {
			case 5:
			case 6:
			case 7:
			case 8:
			case 11:
			case 17:
			case 100:
				for (n = 0; n < BattleUnit.teamCounts[0]; n++) {
					member = BattleUnit.teams[0][n];
					fonts[0].draw(texts[member.getStat(8)], g,
						16 + n * 75, GameCanvas.screenHeight - 53, 20);
					drawSelectionBar(g, 16 + n * 75,
						GameCanvas.screenHeight - 35, 50);
					for (int l = 0; l < 50; l++) {
						// Each bar is 50 columns, filled value * 50 / max.
						if (l < 50 * member.getStat(10) / member.getStat(11)) {
							spriteSheet.drawSequence(g, 34, 19 + l + n * 75,
								GameCanvas.screenHeight - 35 - 3, false);
						}
					}
					fonts[1].draw((new StringBuffer().append(member.getStat(10)).append("/")
						.append(member.getStat(11)).toString()), g, 48 + n * 75,
						GameCanvas.screenHeight - 46, 17);
					drawSelectionBar(g, 16 + n * 75,
						GameCanvas.screenHeight - 17, 50);
					for (int l = 0; l < 50; l++) {
						if (l < 50 * member.getStat(15) / member.getStat(16)) {
							spriteSheet.drawSequence(g, 33, 19 + l + n * 75,
								GameCanvas.screenHeight - 17 - 3, false);
						}
					}
					fonts[1].draw((new StringBuffer().append(member.getStat(15)).append("/")
						.append(member.getStat(16)).toString()), g, 48 + n * 75,
						GameCanvas.screenHeight - 28, 17);
				}
				break;
			case 2:
				for (n = 0; n < BattleUnit.teamCounts[0]; n++) {
					member = BattleUnit.teams[0][n];
					fonts[0].draw(texts[member.getStat(8)], g, 16 + n * 75,
						GameCanvas.screenHeight - 53, 20);
					drawSelectionBar(g, 16 + n * 75,
						GameCanvas.screenHeight - 35, 50);
					for (int l = 0; l < 50; l++) {
						if (l < 50 * member.getStat(10) / member.getStat(11)) {
							spriteSheet.drawSequence(g, 34, 19 + l + n * 75,
								GameCanvas.screenHeight - 35 - 3, false);
						}
					}
					fonts[1].draw((new StringBuffer().append(member.getStat(10)).append("/")
						.append(member.getStat(11)).toString()), g, 48 + n * 75,
						GameCanvas.screenHeight - 46, 17);
					drawSelectionBar(g, 16 + n * 75,
						GameCanvas.screenHeight - 17, 50);
					for (int l = 0; l < 50; l++) {
						if (l < 50 * member.getStat(15) / member.getStat(16)) {
							spriteSheet.drawSequence(g, 33, 19 + l + n * 75,
								GameCanvas.screenHeight - 17 - 3, false);
						}
					}
					fonts[1].draw((new StringBuffer().append(member.getStat(15)).append("/")
						.append(member.getStat(16)).toString()), g, 48 + n * 75,
						GameCanvas.screenHeight - 28, 17);
				}
				if (hasSaved) {
					drawFramePanel(g, 0, 0, GameCanvas.screenWidth, 30, false);
					g.setClip(8, 8, GameCanvas.screenWidth - 16, 20);
					// The banner scrolls left one pixel per frame and restarts at the right edge
					// once its text has passed out.
					helpTextWidth = g.getFont().stringWidth(describeEffect(energy, false));
					if (helpTextX-- + helpTextWidth < 0)
						helpTextX = GameCanvas.screenWidth - 8;
					drawOutlinedText(g, describeEffect(energy, false), helpTextX + 5, 7, 13226929,
						726029, 20);
					GameCanvas.setClipToScreen(g);
				}
				break;
			default:
				for (n = 0; n < BattleUnit.teamCounts[0]; n++) {
					if (actingMember == n) {
						member = BattleUnit.teams[0][n];
						// Portraits are drawn only on screens at least 208 wide, with member types
						// 0 to 3 mapped to four of the portraits.
						if (GameCanvas.screenWidth >= 208) {
							switch (member.typeId) {
								case 0:
									portraitA.drawSequence(g, member.getStat(9), 10,
										GameCanvas.screenHeight - 4, false);
									break;
								case 1:
									portraitB.drawSequence(g, member.getStat(9), 10,
										GameCanvas.screenHeight - 4, false);
									break;
								case 2:
									portraitC.drawSequence(g, member.getStat(9), 10,
										GameCanvas.screenHeight - 4, false);
									break;
								case 3:
									portraitH.drawSequence(g, member.getStat(9), 10,
										GameCanvas.screenHeight - 4, false);
									break;
							}

						}
						drawSelectionBar(g, 130, GameCanvas.screenHeight - 35,
							90);
						for (int l = 0; l < 90; l++) {
							// The acting member gets wider bars of 90 columns.
							if (l < 90 * member.getStat(10) / member.getStat(11)) {
								spriteSheet.drawSequence(g, 34, 133 + l,
									GameCanvas.screenHeight - 35 - 3, false);
							}
						}
						fonts[1].draw((new StringBuffer().append(member.getStat(10)).append("/")
							.append(member.getStat(11)).toString()), g,
							176, GameCanvas.screenHeight - 46, 17);
						drawSelectionBar(g, 130,
							GameCanvas.screenHeight - 17, 90);
						for (int l = 0; l < 90; l++) {
							if (l < 90 * member.getStat(15) / member.getStat(16)) {
								spriteSheet.drawSequence(g, 33, 133 + l,
									GameCanvas.screenHeight - 17 - 3, false);
							}
						}
						fonts[1].draw((new StringBuffer().append(member.getStat(15)).append("/")
							.append(member.getStat(16)).toString()), g,
							176,
							GameCanvas.screenHeight - 28, 17);
					}
				}

		}
	}



    // Builds the description line of the item or skill record that starts at index.
    public static String describeEffect(int index, boolean useDiscountPrice)
    {
        // Field 4 is the name and field 6 the kind, which decides the rest: equipment (0 to 4)
        // lists price and stats, consumables (5) their restore or cure, kinds 6 and 7 only the
        // price, and skills (-1 single, -2 whole side) their effect and their cost from field 7.
        String s = texts[GameTables.itemTable[(index + 4)]];
        switch (GameTables.itemTable[(index + 6)])
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                s += describePrice(index, useDiscountPrice);
                if (GameTables.itemTable[(index + 2)] > 0) {
                    s += " +\u653b" + GameTables.itemTable[(index + 2)];
                }
                if (GameTables.itemTable[(index + 3)] > 0) {
                    s += " +\u9632" + GameTables.itemTable[(index + 3)];
                }
                if (GameTables.itemTable[(index + 10)] > 0) {
                    s += " +\u66b4\u51fb\u7387" + GameTables.itemTable[(index + 10)];
                }
                if (GameTables.itemTable[(index + 11)] > 0) {
                    s += " +\u66b4\u51fb\u529b" + GameTables.itemTable[(index + 11)];
                }
                if (GameTables.itemTable[(index + 12)] > 0) {
                    s += " \u6240\u9700\u7b49\u7ea7:" + GameTables.itemTable[(index + 12)];
                }
                break;
            case 5:
                s += describePrice(index, useDiscountPrice);
                switch (GameTables.itemTable[(index + 10)])
                {
                    case 0:
                        // Restore text is the flat part plus the percent: field 2 of 50 with field
                        // 0 of 25 reads 50+25%, and a zero flat part is left out.
                        if (GameTables.itemTable[index] > 0) {
                            s += " \u6062\u590d\u8840\u6c14" + (GameTables.itemTable[(index + 2)] > 0 ? new StringBuffer().append(GameTables.itemTable[(index + 2)]).append("+").toString() : "") + GameTables.itemTable[index] + "%";
                        }
                        if (GameTables.itemTable[(index + 1)] > 0) {
                            s += " \u6062\u590d\u771f\u6c14" + (GameTables.itemTable[(index + 3)] > 0 ? new StringBuffer().append(GameTables.itemTable[(index + 3)]).append("+").toString() : "") + GameTables.itemTable[(index + 1)] + "%";
                        }

                        break;
                    case 1:
                        s += " \u89e3\u9664\u4eba\u7269\u6b7b\u4ea1\u72b6\u6001";
                        break;
                    case 2:
                        s += " \u89e3\u9664\u4eba\u7269\u4e2d\u6bd2\u72b6\u6001";
                        break;
                    case 3:
                        s += " \u89e3\u9664\u4eba\u7269\u660f\u7761\u72b6\u6001";
                }

                break;
            case 6:
            case 7:
                s += describePrice(index, useDiscountPrice);
                break;

            case -1:
                // Skill field 11: 0 heals or damages by the sign of field 0, 1 and 2 are buffs
                // lasting field 5 turns (2 when unset), and 3 and 4 are statuses where field 12 is
                // 1 for a pure status skill or 2 for damage plus the status, with field 10 as the
                // success rate.
                switch (GameTables.itemTable[(index + 11)])
                {
                    case 0:
                        if (GameTables.itemTable[index] > 0) {
                            s += " \u4f7f\u5df1\u65b9\u5355\u4f53\u52a0\u8840" + (GameTables.itemTable[(index + 9)] > 0 ? new StringBuffer().append(GameTables.itemTable[(index + 9)]).append("+").toString() : "") + GameTables.itemTable[index] + "%";
                        } else {
                            // Damage shows the absolute value: field 0 of -30 with a flat 20 reads
                            // 20+30%.
                            s += " \u4f7f\u5bf9\u65b9\u5355\u4f53\u4f24\u5bb3" + (GameTables.itemTable[(index + 9)] > 0 ? new StringBuffer().append(GameTables.itemTable[(index + 9)]).append("+").toString() : "") + (-GameTables.itemTable[index]) + "%";
                        }

                        break;
                    case 1:
                        s = s + " \u5df1\u65b9\u5355\u4f53\u589e\u5f3a\u653b\u51fb" + (GameTables.itemTable[(index + 5)] > 0 ? GameTables.itemTable[(index + 5)] : 2) + "\u56de\u5408";
                        break;
                    case 2:
                        s = s + " \u5df1\u65b9\u5355\u4f53\u589e\u5f3a\u9632\u5fa1" + (GameTables.itemTable[(index + 5)] > 0 ? GameTables.itemTable[(index + 5)] : 2) + "\u56de\u5408";
                        break;
                    case 3:
                        switch (GameTables.itemTable[(index + 12)])
                        {
                            case 1:
                                s = s + " \u4e13\u95e8\u6280\u80fd,\u4f7f\u5bf9\u65b9\u5355\u4f53\u4e2d\u6bd2" + (GameTables.itemTable[(index + 5)] > 0 ? GameTables.itemTable[(index + 5)] : 2) + "\u56de\u5408(\u6210\u529f\u7387" + GameTables.itemTable[(index + 10)] + "%)";
                                break;
                            case 2:
                                if (GameTables.itemTable[index] > 0) {
                                    s += " \u4f7f\u5df1\u65b9\u5355\u4f53\u52a0\u8840" + (GameTables.itemTable[(index + 9)] > 0 ? new StringBuffer().append(GameTables.itemTable[(index + 9)]).append("+").toString() : "") + GameTables.itemTable[index] + "%";
                                } else {
                                    s += " \u4f7f\u5bf9\u65b9\u5355\u4f53\u4f24\u5bb3" + (GameTables.itemTable[(index + 9)] > 0 ? new StringBuffer().append(GameTables.itemTable[(index + 9)]).append("+").toString() : "") + (-GameTables.itemTable[index]) + "%";
                                }

                                s = s + " \u9644\u52a0\u6280\u80fd,\u4f7f\u5bf9\u65b9\u5355\u4f53\u4e2d\u6bd2" + (GameTables.itemTable[(index + 5)] > 0 ? GameTables.itemTable[(index + 5)] : 2) + "\u56de\u5408(\u6210\u529f\u7387" + GameTables.itemTable[(index + 10)] + "%)";
                        }
                        break;
                    case 4:
                        switch (GameTables.itemTable[(index + 12)])
                        {
                            case 1:
                                s = s + " \u4e13\u95e8\u6280\u80fd,\u4f7f\u5bf9\u65b9\u5355\u4f53\u660f\u7761" + (GameTables.itemTable[(index + 5)] > 0 ? GameTables.itemTable[(index + 5)] : 2) + "\u56de\u5408(\u6210\u529f\u7387" + GameTables.itemTable[(index + 10)] + "%)";
                                break;
                            case 2:
                                if (GameTables.itemTable[index] > 0) {
                                    s += " \u4f7f\u5df1\u65b9\u5355\u4f53\u52a0\u8840" + (GameTables.itemTable[(index + 9)] > 0 ? new StringBuffer().append(GameTables.itemTable[(index + 9)]).append("+").toString() : "") + GameTables.itemTable[index] + "%";
                                } else {
                                    s += " \u4f7f\u5bf9\u65b9\u5355\u4f53\u4f24\u5bb3" + (GameTables.itemTable[(index + 9)] > 0 ? new StringBuffer().append(GameTables.itemTable[(index + 9)]).append("+").toString() : "") + (-GameTables.itemTable[index]) + "%";
                                }

                                s = s + " \u9644\u52a0\u6280\u80fd,\u4f7f\u5bf9\u65b9\u5355\u4f53\u660f\u7761" + (GameTables.itemTable[(index + 5)] > 0 ? GameTables.itemTable[(index + 5)] : 2) + "\u56de\u5408(\u6210\u529f\u7387" + GameTables.itemTable[(index + 10)] + "%)";
                        }
                        break;
                }
                s += " \u8017\u6c14" + GameTables.itemTable[(index + 7)];

                break;

            case -2:
                switch (GameTables.itemTable[(index + 11)])
                {
                    case 0:
                        if (GameTables.itemTable[index] > 0) {
                            s += " \u4f7f\u5df1\u65b9\u5168\u4f53\u52a0\u8840" + (GameTables.itemTable[(index + 9)] > 0 ? new StringBuffer().append(GameTables.itemTable[(index + 9)]).append("+").toString() : "") + GameTables.itemTable[index] + "%";
                        } else {
                            s += " \u4f7f\u5bf9\u65b9\u5168\u4f53\u4f24\u5bb3" + (GameTables.itemTable[(index + 9)] > 0 ? new StringBuffer().append(GameTables.itemTable[(index + 9)]).append("+").toString() : "") + (-GameTables.itemTable[index]) + "%";
                        }

                        break;
                    case 1:
                        s = s + " \u5df1\u65b9\u5168\u4f53\u589e\u5f3a\u653b\u51fb" + (GameTables.itemTable[(index + 5)] > 0 ? GameTables.itemTable[(index + 5)] : 2) + "\u56de\u5408";
                        break;
                    case 2:
                        s = s + " \u5df1\u65b9\u5168\u4f53\u589e\u5f3a\u9632\u5fa1" + (GameTables.itemTable[(index + 5)] > 0 ? GameTables.itemTable[(index + 5)] : 2) + "\u56de\u5408";
                        break;
                    case 3:
                        switch (GameTables.itemTable[(index + 12)])
                        {
                            case 1:
                                s = s + " \u4e13\u95e8\u6280\u80fd,\u4f7f\u5bf9\u65b9\u5168\u4f53\u4e2d\u6bd2" + (GameTables.itemTable[(index + 5)] > 0 ? GameTables.itemTable[(index + 5)] : 2) + "\u56de\u5408(\u6210\u529f\u7387" + GameTables.itemTable[(index + 10)] + "%)";
                                break;
                            case 2:
                                if (GameTables.itemTable[index] > 0) {
                                    s += " \u4f7f\u5df1\u65b9\u5168\u4f53\u52a0\u8840" + (GameTables.itemTable[(index + 9)] > 0 ? new StringBuffer().append(GameTables.itemTable[(index + 9)]).append("+").toString() : "") + GameTables.itemTable[index] + "%";
                                } else {
                                    s += " \u4f7f\u5bf9\u65b9\u5168\u4f53\u4f24\u5bb3" + (GameTables.itemTable[(index + 9)] > 0 ? new StringBuffer().append(GameTables.itemTable[(index + 9)]).append("+").toString() : "") + (-GameTables.itemTable[index]) + "%";
                                }

                                s = s + " \u9644\u52a0\u6280\u80fd,\u4f7f\u5bf9\u65b9\u5168\u4f53\u4e2d\u6bd2" + (GameTables.itemTable[(index + 5)] > 0 ? GameTables.itemTable[(index + 5)] : 2) + "\u56de\u5408(\u6210\u529f\u7387" + GameTables.itemTable[(index + 10)] + "%)";
                        }
                        break;
                    case 4:
                        switch (GameTables.itemTable[(index + 12)])
                        {
                            case 1:
                                s = s + " \u4e13\u95e8\u6280\u80fd,\u4f7f\u5bf9\u65b9\u5168\u4f53\u660f\u7761" + (GameTables.itemTable[(index + 5)] > 0 ? GameTables.itemTable[(index + 5)] : 2) + "\u56de\u5408(\u6210\u529f\u7387" + GameTables.itemTable[(index + 10)] + "%)";
                                break;
                            case 2:
                                if (GameTables.itemTable[index] > 0) {
                                    s += " \u4f7f\u5df1\u65b9\u5168\u4f53\u52a0\u8840" + (GameTables.itemTable[(index + 9)] > 0 ? new StringBuffer().append(GameTables.itemTable[(index + 9)]).append("+").toString() : "") + GameTables.itemTable[index] + "%";
                                } else {
                                    s += " \u4f7f\u5bf9\u65b9\u5168\u4f53\u4f24\u5bb3" + (GameTables.itemTable[(index + 9)] > 0 ? new StringBuffer().append(GameTables.itemTable[(index + 9)]).append("+").toString() : "") + (-GameTables.itemTable[index]) + "%";
                                }

                                s = s + " \u9644\u52a0\u6280\u80fd,\u4f7f\u5bf9\u65b9\u5168\u4f53\u660f\u7761" + (GameTables.itemTable[(index + 5)] > 0 ? GameTables.itemTable[(index + 5)] : 2) + "\u56de\u5408(\u6210\u529f\u7387" + GameTables.itemTable[(index + 10)] + "%)";
                        }
                        break;
                }
                s += " \u8017\u6c14" + GameTables.itemTable[(index + 7)];
        }
        return s;
    }

    public static String describePrice(int itemIndex, boolean useDiscountPrice)
    {
        String s = "";
        // Sell prices are a fifth of field 7, and both branches agree; otherwise the price and its
        // 40% discount price are listed, e.g. 500 and 200.
        if (useDiscountPrice)
        {
            if (GameTables.itemTable[(itemIndex + 6)] == 5) {
                s = s + " \u5356\u4ef7:" + GameTables.itemTable[(itemIndex + 7)] / 5;
            } else {
                s = s + " \u5356\u4ef7:" + GameTables.itemTable[(itemIndex + 7)] / 5;
            }
            System.out.println("s::\u5356\u51fa:" + s);
        }
        else
        {
            s = s + " \u4ef7\u683c:" + GameTables.itemTable[(itemIndex + 7)];
            s = s + " \u6253\u6298\u4ef7:" + GameTables.itemTable[(itemIndex + 7)] * 4 / 10;
        }
        return s;
    }

    /**
     * Sets TileMap.initPending so the next init step runs after the pending action is dropped.
     */
    public static void clearPending()
    {
        actionPending = false;
        TileMap.initPending = true;
    }


    public static void startRewards()
    {
        // Starts the reward state at page 0, with the first experience page shown at once.
        battleState = 7;
        energy = level = 0;
        cursorX = 0;
        BattleUnit.runTeamScript(0, 7);
        BattleUnit.rollDrops();
        showReward(cursorX, 0);
    }

    public static void exitBattle()
    {
        BattleUnit.runTeamScript(0, 10);
        level = energy = cursorX = 0;
        battleState = 8;
    }


    /**
     * Draws floating numbers above a unit. frame is the animation frame, not an amount.
     * Calls with a null unit or a frame of zero or less draw nothing.
     */
    public static void drawDamageNumbers(Graphics gc, BattleUnit u, int frame)
    {
        if (u == null) {
            return;
        }
        if (frame <= 0) {
            return;
        }
        int textX = u.pixelX - TileMap.viewX + (u.isPlayerSide ? -45 : -10);
        int textY = u.pixelY - TileMap.viewY - 50 + (frame >= 9 ? 500 : 0) - jumpTable[(BattleUnit.criticalHit ? 0 : frame < 9 ? frame : 0)];

        if (u.hpChange != 0) {
            // A positive hpChange uses the "j" prefix and font 3. A negative one shows its
            // absolute value with the "a" prefix.
            if (u.hpChange > 0)
            {
                String s = new StringBuffer().append("j").append(u.hpChange).toString();
                fonts[3].draw(s, gc, textX, textY, 20);
            }
            else if (u.hpChange < 0)
            {
                String s = new StringBuffer().append("a").append(-u.hpChange).toString();
                int textWidth = fonts[2].measure(s);
                fonts[(BattleUnit.criticalHit && frame % 3 == 0 ? 4 : 2)].draw(s, gc, textX + (textWidth >> 1), textY, 3);
            }

        }

        if (u.lastTickResult != 0)
        {
            String s;
            if (u.lastTickResult < 0) {
                s = new StringBuffer().append("a").append(-u.lastTickResult).toString();
            } else {
                s = new StringBuffer().append("j").append(u.lastTickResult).toString();
            }
            fonts[3].draw(s, gc, textX, textY + 30, 20);
        }
    }

    /**
     * Picks the next acting unit of team 0, unless endPartyTurn is set or none is left. In that
     * case team 1's turn is set up and statuses are ticked. The damage numbers of both teams are
     * cleared before the chosen unit is returned.
     */
    public static BattleUnit selectCharacter(boolean endPartyTurn)
    {
        int idx = BattleUnit.nextMember(0, actingMember, (byte)4, 0);
        if ((!endPartyTurn) && (idx != -1))
        {
            battleState = 0;
            actingMember = idx;
        }
        else
        {
            idx = BattleUnit.findMember(1, (byte)4);
            if (idx == -1)
            {
                actingMember = BattleUnit.findMember(0, (byte)4);
                battleState = 0;
                tickStatusTimers(1);
                tickPoison(0);
            }
            else
            {
                actingMember = 0;
                actingEnemyIndex = BattleUnit.findMember(1, (byte)4);
                battleState = 100;
                tickStatusTimers(1);
                tickPoison(0);
            }
        }
        BattleUnit.clearDamage(1);
        BattleUnit.clearDamage(0);
        return BattleUnit.getTeamUnit(0, actingMember);
    }

    // Counts down each timed status of the team and clears its flag bit once it runs out.
    public static void tickStatusTimers(int teamIdx)
    {
        for (int i = 0; i < BattleUnit.teamCounts[teamIdx]; i++)
        {
            BattleUnit u = BattleUnit.getTeamUnit(teamIdx, i);
            if ((u.frozen) && (--u.freezePower < 0))
            {
                u.frozen = false;
                u.effectMask &= -2;
            }
            if ((u.burning) && (--u.burnPower < 0))
            {
                u.burning = false;
                u.effectMask &= -9;
                u.firstEffect = true;
            }
            if ((u.poisoned) && (--u.poisonPower < 0))
            {
                u.poisoned = false;
                u.effectMask &= -5;
                u.firstEffect = true;
            }
        }
    }

    // While the status lasts, drains 3% of stats 15 and 10 every turn.
    public static void tickPoison(int teamIdx)
    {
        for (int i = 0; i < BattleUnit.teamCounts[teamIdx]; i++)
        {
            BattleUnit u = BattleUnit.getTeamUnit(teamIdx, i);
            if (u.stunned)
            {
                if (--u.stunPower >= 0)
                {
                    u.addStat(15, -u.getStat(15) * 3 / 100);
                    u.addStat(10, -u.getStat(10) * 3 / 100);
                }
                else
                {
                    u.stunned = false;
                    // -3 clears bit 1 of effectMask.
                    u.effectMask &= -3;
                }
            }
        }
    }

    public static void drawDialog(Graphics gc, String dialogText, String leftLabel, String rightLabel, boolean blackBackground)
    {
        if (dialogPending)
        {
            dialogPending = false;
            if (dialogBox == null) {
                dialogBox = new TextPager(20, 0, GameCanvas.font);
            }
            dialogBox.setBounds(10, 10, GameCanvas.screenWidth - 20, GameCanvas.screenHeight - dialogBox.lineHeight - 20, 10);

            dialogBox.reset();
            dialogBox.setAlignment(17);
            dialogBox.appendText(dialogText, false);
        }
        // When blackBackground is set, the screen is filled with black before the text is drawn.
        if (blackBackground) {
            fillRectColor(gc, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
        }
        gc.setColor(16777215);
        dialogBox.paint(gc, false);
        GameCanvas.setClipToScreen(gc);
        if (leftLabel != null) {
            drawOutlinedText(gc, leftLabel, 2, GameCanvas.screenHeight - dialogBox.lineHeight, 13226929, 726029, 20);
        }
        if (rightLabel != null) {
            drawOutlinedText(gc, rightLabel, GameCanvas.screenWidth - 2, GameCanvas.screenHeight - dialogBox.lineHeight, 13226929, 726029, 24);
        }
    }

    public static String getItemName(int itemIndex)
    {
        int name = (GameTables.itemTable[(itemIndex + 4)]);
        if (name == -1)
        {
            return "";
        }
        return texts[name];
    }

    public static String describeStats(int itemIndex)
    {
        StringBuffer sb = new StringBuffer(30);
        for (int i = 0; i < 4; i++)
        {
            int v = GameTables.itemTable[(itemIndex + i)];
            if (v != 0)
            {
                sb.append(labelGrid[0][i]);
                if (v > 0) {
                    sb.append("+");
                }
                sb.append(v);
                sb.append("  ");
            }
        }
        return sb.toString();
    }

    /**
     * The step is a sixteenth of the width, e.g. 240 gives 15 pixels per frame. wipeOffset
     * counts from 0.
     */
    public static void startTransition()
    {
        wipeOffset = 0;
        wipeStep = GameCanvas.screenWidth >> 4;
        TileMap.initPending = false;
    }

    // Slides alternating black stripes across the screen; the scene is swapped once they cover it.
    public static void drawTransition(Graphics gc)
    {
        wipeOffset += wipeStep;
        GameCanvas.setClipToScreen(gc);
        gc.setColor(0);
        for (int i = 0; i < (GameCanvas.screenHeight + 8) / 8; i++) {
            if ((i & 0x1) == 0) {
                // Even rows slide in from the left and odd rows from the right. The extra
                // wipeStep of width leaves no gap at the edge.
                gc.fillRect(wipeOffset - GameCanvas.screenWidth, i * 8, GameCanvas.screenWidth + wipeStep, 8);
            } else {
                gc.fillRect(GameCanvas.screenWidth - wipeOffset, i * 8, GameCanvas.screenWidth + wipeStep, 8);
            }
        }
        if (wipeOffset >= GameCanvas.screenWidth)
        {
            // wipeOffset moves in whole steps, so this window is hit on exactly one frame, the
            // one where the stripes first cover the screen. The unit is moved there, unseen.
            if (wipeOffset < GameCanvas.screenWidth + wipeStep)
                BattleUnit.encounterUnit.startEncounter();
            else if (wipeOffset >= GameCanvas.screenWidth * 2)
            {
                wipeOffset = -1;
                TileMap.initPending = true;
            }
        }
    }


    public static boolean rollChance(int percent)
    {
        int roll = BattleUnit.randomInt(100);
        if ((roll <= 0) || (roll >= percent)) {
            return false;
        }
        return true;
    }
}
