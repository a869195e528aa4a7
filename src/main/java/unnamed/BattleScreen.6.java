package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Central scene state machine: updateScene draws the current scene and handles its key input, and
 * most screen state lives in statics shared with other screens.
 */
public class BattleScreen
extends Screen {
    public static String[] hintLines;
    static Image menuBackground;
    static Image barFrame;
    static Image barFill;
    static Image barTile;
    static EquipItem cardMenu;
    public static boolean actionPending;
    static int auxTimer;
    static int auxValue;
    static int actionType;
    static boolean charPanelOpen;
    static boolean autoMode;
    static int battleState;
    static int energy;
    static boolean enemySide;
    static int level;
    static Character actor;
    static int currentScene2;
    static int progress;
    static int selectedIndex;
    static int escapeMode;
    static int activeTab;
    static boolean actionTaken;
    static boolean needsRedraw;
    public static int gameState = 0;
    static int listScroll;
    public static final String[] mainMenuItems = {"\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u66f4\u591a\u7cbe\u5f69",
            "\u58f0\u97f3", "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa"};
    public static boolean inGame = false;
    static boolean inIntro = false;
    static boolean showOptions = false;
    static boolean scrolling = false;
    static int creditsTick = 0;
    static int difficulty = 1;
    static int fadeLevel = 0;
    static int fadeStep = 2;
    static boolean captionsActive = false;
    static byte lastCommandId = -1;
    static int columnWidth = 60;
    static int bottomBarHeight = 120;
    static int tileCount;
    static int bottomStep;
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
    // ARGB color of the translucent full-screen overlay
    static int overlayColor = -1728053248;
    public static short[][] spriteTable = new short[100][4];
    static boolean starsShown = false;
    // full-screen ARGB buffer drawn over the scene
    static int[] bonusTable;
    static boolean inSubMenu = false;
    static boolean inSelection = false;
    int buyCount;
    static int optionIndex;
    static int attrIndex = 0;
    public static int repeatDelay = 10;
    static int itemOffset;
    static int listCursor;
    static boolean buyPending = false;
    static boolean isVip = false;
    static boolean menuLocked = false;
    static boolean menuActive = true;
    static int focusIndex;
    public static byte flightState = -1;
    public static boolean hasShield = false;
    public static boolean continueRequested = false;
    public static boolean discountEnabled = false;
    static int[] paletteIndex;
    public static boolean isRegistered;
    public static boolean isPurchased;
    static boolean buyDialogOpen = false;
    static boolean insufficientFunds = false;
    static boolean hasSaved = false;
    static int lastSelected = -1;

    /**
     * Called once per frame. It always returns true, and it increments progress on every call
     * before the switch, whatever the scene.
     */
    public boolean updateScene(Graphics g2) {
        g2.setFont(GameCanvas.font);
        ++progress;
        switch (currentScene2) {
            case 16: {
                this.drawDialog(g2, "\u786e\u5b9a\u8fd4\u56de\u4e3b\u83dc\u5355\u5417\uff1f\u672a\u4fdd\u5b58\u7684\u6e38\u620f\u6570\u636e\u5c06\u4f1a\u4e22\u5931\u3002", "\u662f", "\u5426", true);
                if (GameCanvas.isKeyPressed(16389)) {
                    GameState.unload();
                    isVip = false;
                    buyPending = false;
                    menuActive = true;
                    setScene(4);
                    break;
                }
                if (!GameCanvas.isKeyPressed(16390)) break;
                setScene(6);
                break;
            }
            case 1: {
                fillRectColor(g2, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 16748544);
                g2.drawImage(shadowImage, GameCanvas.centerX, GameCanvas.centerY - (shadowImage.getHeight() >> 1), 17);
                // gameState is post-incremented, so the test sees the value before the increment.
                // Case 1 leaves after the counter passes 40, and case 2 keeps counting from there
                // until it passes 80.
                if (gameState++ <= 40) break;
                splashStep();
                currentScene2 = 2;
                break;
            }
            case 2: {
                fillRectColor(g2, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 16777215);
                g2.drawImage(titleImage, GameCanvas.centerX, GameCanvas.centerY - (titleImage.getHeight() >> 1), 17);
                if (gameState++ <= 80) break;
                setScene(13);
                break;
            }
            case 0: {
                currentScene2 = 1;
                break;
            }
            case 5: {
                System.out.println("levelId::" + levelId);
                // The result replaces the frame counter, which was already incremented at the top
                // of this method.
                progress = this.advanceLoading(levelId, progress);
                fillRectColor(g2, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
                // The clip width grows with progress. For example, progress 50 on a 240-wide
                // screen shows 50*240/100 = 120 pixels of tiles.
                g2.setClip(0, GameCanvas.screenHeight * 2 / 3 - 20, progress * GameCanvas.screenWidth / 100, barFill.getHeight());
                // Ceiling division, so the tiles cover the full width. For example, width 240 and
                // tile width 50 give 240/50 = 4 with a remainder, so 5 tiles are drawn.
                int fillNumber = GameCanvas.screenWidth % barTile.getWidth() == 0 ? GameCanvas.screenWidth / barTile.getWidth() : GameCanvas.screenWidth / barTile.getWidth() + 1;
                for (int col = 0; col < fillNumber; ++col) {
                    g2.drawImage(barTile, col * barTile.getWidth(), GameCanvas.screenHeight * 2 / 3 - 19, 20);
                }
                g2.drawImage(barFrame, GameCanvas.centerX, GameCanvas.screenHeight * 2 / 3 - 19, 17);
                GameCanvas.drawOverlay(g2);
                // The fill marker follows the right edge of the clipped bar, so it moves with
                // progress in the same way.
                g2.drawImage(barFill, progress * GameCanvas.screenWidth / 100, GameCanvas.screenHeight * 2 / 3 - 20, 17);
                g2.setColor(0);
                for (int line = 0; line < hintLines.length; ++line) {
                    this.drawColoredText(g2, hintLines[line], GameCanvas.screenHeight / 1 / 2 + 25 * line + 15 - 5);
                }
                // The loading scene ends only when advanceLoading returns exactly 110. Any other
                // value stays on this scene.
                if (progress != 110) break;
                GameState.reset();
                setScene(6);
                break;
            }
            case 18: {
                MessageBox.show(this);
                break;
            }
            case 11: {
                this.drawDialog(g2, "\u8bfb\u53d6\u4e0a\u6b21\u4fdd\u5b58\u7684\u6e38\u620f\u5417\uff1f", "\u662f", "\u5426", true);
                if (GameCanvas.isKeyPressed(16390)) {
                    setScene(4);
                    break;
                }
                if (!GameCanvas.isKeyPressed(16389)) break;
                setScene(19);
                break;
            }
            case 13: {
                this.drawDialog(g2, "\u662f\u5426\u5f00\u542f\u97f3\u4e50", "\u662f", "\u5426", true);
                // The splash images are dropped the first time this prompt runs. They are not
                // drawn again after scene 13.
                if (shadowImage != null) {
                    shadowImage = null;
                    titleImage = null;
                }
                if (GameCanvas.isKeyPressed(16390) || GameCanvas.isKeyPressed(32772)) {
                    soundEnabled = false;
                    setScene(4);
                    break;
                }
                if (!GameCanvas.isKeyPressed(16389)) break;
                soundEnabled = true;
                setScene(4);
                break;
            }
            case 12: {
                this.drawDialog(g2, "\u786e\u5b9a\u8981\u9000\u51fa\u5417\uff1f", "\u662f", "\u5426", true);
                if (GameCanvas.isKeyPressed(16390)) {
                    setScene(4);
                    break;
                }
                if (!GameCanvas.isKeyPressed(16389)) break;
                GameCanvas.stop();
                break;
            }
            case 4: {
                this.scrollSelection(3);
                g2.drawImage(menuBackground, GameCanvas.centerX, 0, 17);
                this.drawDots(g2);
                GameCanvas.drawOverlay(g2);
                String label = mainMenuItems[listScroll];
                if (listScroll == 3) {
                    label = label + (soundEnabled ? "\u5f00\u542f" : "\u5173\u95ed");
                }
                this.textPanels[0].drawText(label, g2, GameCanvas.centerX + 46, GameCanvas.screenHeight - 26, 17);
                if (!GameCanvas.isKeyPressed(32772)) break;
                switch (listScroll) {
                    case 0: {
                        Character.resetTraining();
                        Character.resetSkillSets();
                        handleSelection(-3, 0);
                        MessageBox.dismiss();
                        Character.autoTarget = true;
                        blendEnabled = false;
                        needsClear = true;
                        // flightState is always -1 after a new game. The earlier value only
                        // decides whether hasShield and continueRequested are set.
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
                        setScene(19);
                        // optionIndex 1 puts the records screen into its load mode. Scene 19 saves
                        // when the value is 0.
                        optionIndex = 1;
                        break;
                    }
                    case 3: {
                        // Flips the sound flag and tests the new value. Turning sound off calls
                        // resetOptions, and turning it on calls setEventState(5, -1).
                        if (!(soundEnabled = !soundEnabled)) {
                            this.resetOptions();
                            break;
                        }
                        this.setEventState(5, -1);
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
                        this.startTextTask("http://studio.example", false);
                    }
                }
                break;
            }
            case 19: {
                this.drawRecords(g2);
                if (GameCanvas.isKeyPressed(16388) || GameCanvas.isKeyPressed(16389)) {
                    if (optionIndex == 0) {
                        saveStrings[saveSlot] = this.readSlotName();
                        refreshSaves();
                        Character.saveTeams(saveKeys[saveSlot], 2);
                        loadSlot(saveKeys[saveSlot]);
                        Character.saveTasks(saveKeys[saveSlot]);
                    } else if (optionIndex == 1 && !saveStrings[saveSlot].equals("null")) {
                        deleteSlot(saveKeys[saveSlot]);
                        Character.loadTasks(saveKeys[saveSlot]);
                        handleSelection(-2, 0);
                        MessageBox.dismiss();
                        Character.autoTarget = true;
                        inSubMenu = false;
                    }
                }
                if (!GameCanvas.isKeyPressed(16390)) break;
                // Backing out of records goes back to play if it was opened from the in-game
                // submenu, and to the main menu otherwise.
                if (inSubMenu) {
                    setScene(6);
                    break;
                }
                setScene(4);
                break;
            }
            case 6: {
                int firstAliveCount;
                if (inSelection) {
                    if (MessageBox.hasPending && GameCanvas.isKeyPressed(32772)) {
                        clearPending();
                        MessageBox.hasPending = false;
                        MessageBox.pendingInfo = null;
                    }
                    this.drawTab(g2, activeTab);
                    if (menuActive && !menuLocked && !actionPending) {
                        if (GameCanvas.isKeyPressed(16386)) {
                            --activeTab;
                            // Tabs wrap around the range 0..5 in both directions. Changing tab
                            // resets the cursor, the offsets and both repeat counters.
                            if (activeTab < 0) {
                                activeTab = 5;
                            }
                            listCursor = 0;
                            itemOffset = 0;
                            focusIndex = 0;
                            attrIndex = 15;
                            repeatDelay = 15;
                        }
                        if (GameCanvas.isKeyPressed(16387)) {
                            if (++activeTab > 5) {
                                activeTab = 0;
                            }
                            listCursor = 0;
                            itemOffset = 0;
                            focusIndex = 0;
                            attrIndex = 15;
                            repeatDelay = 15;
                        }
                        if (GameCanvas.isKeyPressed(16385) || GameCanvas.isKeyPressed(16389) || GameCanvas.isKeyPressed(16388)) {
                            switch (activeTab) {
                                case 2: {
                                    // Confirming on tab 2 needs at least one owned item, and
                                    // confirming on tab 3 needs at least one usable item.
                                    // Otherwise the key press is ignored.
                                    firstAliveCount = countOwnedItems();
                                    if (firstAliveCount == 0) break;
                                    isVip = true;
                                    menuActive = false;
                                    break;
                                }
                                case 3: {
                                    firstAliveCount = this.countUsableItems();
                                    if (firstAliveCount <= 0) break;
                                    buyPending = true;
                                    menuActive = false;
                                    this.buyCount = 0;
                                }
                            }
                        }
                        if (GameCanvas.isKeyPressed(16390)) {
                            inSelection = false;
                            // Leaving the selection screen sets initPending, and the cursor and
                            // offset are reset so the next visit starts at the top.
                            GameState.initPending = true;
                            listCursor = 0;
                            itemOffset = 0;
                        }
                    }
                } else if (inSubMenu) {
                    if (actionPending) {
                        drawSystemMenu(g2);
                    } else {
                        drawSubMenu(g2);
                    }
                } else if (buyDialogOpen) {
                    if (insufficientFunds) {
                        drawMoneyDialog(g2);
                    } else {
                        this.drawMenuPanel(g2);
                    }
                } else if (!inIntro) {
                    // Keys are cleared every frame while a transition is running, so input cannot
                    // reach the field underneath.
                    if (lastSelected >= 0) {
                        GameCanvas.clearKeys();
                    }
                    if (blinkOn) {
                        Character.leader.flipped = !Character.leader.flipped;
                    }
                    GameState.renderFrame(g2);
                    if (lastCommandId != -1) {
                        switch (lastCommandId) {
                            case 0: {
                                // Letterbox opening: each frame the top bar grows by tileCount and
                                // the bottom bar by bottomStep until animPhase reaches
                                // columnWidth. After that, fixed bars of columnWidth and
                                // bottomBarHeight are drawn and drawing is clipped to the band
                                // between them.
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
                                // Same bars as case 0, but the growing branch runs only while
                                // animPhase is above columnWidth. At or below it, the fixed bars
                                // and the clip apply.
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
                        if (commandNames != null) {
                            for (firstAliveCount = 0; firstAliveCount < commandNames.length; ++firstAliveCount) {
                                // Caption y is screenHeight + i*25 - animTimer*animSpeed. A line
                                // is drawn only while it lies strictly between centerY and
                                // screenHeight. For example, height 320, line 2, timer 100 and
                                // speed 1 give y = 270.
                                if (GameCanvas.screenHeight + firstAliveCount * 25 - BattleScreen.animTimer * BattleScreen.animSpeed <= GameCanvas.centerY || GameCanvas.screenHeight + firstAliveCount * 25 - BattleScreen.animTimer * BattleScreen.animSpeed >= GameCanvas.screenHeight) continue;
                                g2.drawString(commandNames[firstAliveCount], GameCanvas.centerX, GameCanvas.screenHeight + firstAliveCount * 25 - BattleScreen.animTimer * BattleScreen.animSpeed, 17);
                            }
                        }
                        // Restores the letterbox clip after the caption area, so later drawing
                        // stays inside the middle band.
                        g2.setClip(0, columnWidth, GameCanvas.screenWidth, GameCanvas.screenHeight - columnWidth - bottomBarHeight);
                    }
                    if (scrolling) {
                        // The bars grow by fadeStep each frame until they reach 60 pixels, and the
                        // bottom bar is twice the height of the top bar. If fadeStep is negative,
                        // scrolling stops once fadeLevel drops below 0.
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
                            ++creditsTick;
                            g2.setColor(0);
                            g2.fillRect(0, 0, GameCanvas.screenWidth, 60);
                            g2.fillRect(0, GameCanvas.screenHeight - 120, GameCanvas.screenWidth, 120);
                            // The bar sizes here are fixed at 60 and 120 instead of columnWidth
                            // and bottomBarHeight.
                            g2.setClip(0, GameCanvas.screenHeight - 120 + 5, GameCanvas.screenWidth, 115);
                            g2.setColor(10462616);
                            if (commandNames != null) {
                                for (firstAliveCount = 0; firstAliveCount < commandNames.length; ++firstAliveCount) {
                                    // Credits scroll up by difficulty pixels per creditsTick. For
                                    // example, tick 100, difficulty 1 and line 0 on a 320-high
                                    // screen give y = 220. Off-screen lines are clipped rather
                                    // than skipped.
                                    g2.drawString(commandNames[firstAliveCount], GameCanvas.centerX, GameCanvas.screenHeight + firstAliveCount * 25 - creditsTick * difficulty, 17);
                                }
                            }
                            g2.setClip(0, 60, GameCanvas.screenWidth, GameCanvas.screenHeight - 60 - 120);
                        }
                    }
                    if (blendEnabled) {
                        if (bonusTable == null) {
                            // The buffer is filled only when it is first allocated. If the stars
                            // overlay allocated it first, the blend overlay draws the stars
                            // colour, and the reverse also holds.
                            bonusTable = new int[GameCanvas.screenWidth * GameCanvas.screenHeight];
                            for (firstAliveCount = 0; firstAliveCount < GameCanvas.screenWidth * GameCanvas.screenHeight; ++firstAliveCount) {
                                BattleScreen.bonusTable[firstAliveCount] = overlayColor;
                            }
                        }
                        // The final true means the alpha channel is honoured, so the overlay
                        // blends over the scene.
                        g2.drawRGB(bonusTable, 0, GameCanvas.screenWidth, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true);
                    } else if (!starsShown && bonusTable != null) {
                        bonusTable = null;
                    }
                    if (starsShown) {
                        if (bonusTable == null) {
                            bonusTable = new int[GameCanvas.screenWidth * GameCanvas.screenHeight];
                            for (firstAliveCount = 0; firstAliveCount < GameCanvas.screenWidth * GameCanvas.screenHeight; ++firstAliveCount) {
                                BattleScreen.bonusTable[firstAliveCount] = 1429209088;
                            }
                        }
                        g2.drawRGB(bonusTable, 0, GameCanvas.screenWidth, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true);
                        this.drawStars(g2);
                    } else {
                        if (spriteTable != null) {
                            // The sprite table is dropped whenever stars are off, on every such
                            // frame.
                            spriteTable = (short[][])null;
                        }
                        if (!blendEnabled && bonusTable != null) {
                            bonusTable = null;
                        }
                    }
                    if (charPanelOpen) {
                        this.drawCharPanel(g2);
                    }
                    if (autoMode) {
                        this.paintBattle(g2);
                    }
                    if (actionPending && !inIntro) {
                        drawSystemMenu(g2);
                    }
                    if (lastSelected >= 0) {
                        this.drawTransition(g2);
                    }
                    if (GameState.fading) {
                        starsShown = false;
                        GameState.unload();
                        // fadeStep picks the exit: values 0..levelCount-2 load that level, -2
                        // opens the load prompt, and anything else returns to the main menu with
                        // inGame cleared.
                        if (GameState.fadeStep >= 0 && GameState.fadeStep < levelCount - 1) {
                            levelId = GameState.fadeStep;
                            setScene(5);
                        } else if (GameState.fadeStep == -2) {
                            setScene(11);
                        } else {
                            inGame = false;
                            setScene(4);
                        }
                    } else if (!(autoMode || actionPending || Character.inBattle || starsShown)) {
                        // Leader stats and the equipment totals are computed once each time
                        // needsStats is set, not every frame.
                        if (needsStats) {
                            needsStats = false;
                            statStrength = Character.leader.getStat(20);
                            statAgility = Character.leader.getStat(25);
                            statVitality = Character.leader.getStat(11);
                            statSpirit = Character.leader.getStat(16);
                            // itemData is laid out in rows of 13 values. The row index is the item
                            // id, and offsets 10 and 11 are summed over the items in stats 2, 4
                            // and 6. For example, item 3 reads indexes 49 and 50.
                            costAttack = ItemTable.itemData[Character.leader.getStat(2) * 13 + 10] + ItemTable.itemData[Character.leader.getStat(4) * 13 + 10] + ItemTable.itemData[Character.leader.getStat(6) * 13 + 10];
                            costDefense = ItemTable.itemData[Character.leader.getStat(2) * 13 + 11] + ItemTable.itemData[Character.leader.getStat(4) * 13 + 11] + ItemTable.itemData[Character.leader.getStat(6) * 13 + 11];
                            costSpeed = ItemTable.itemData[Character.leader.getStat(2) * 13 + 11] + ItemTable.itemData[Character.leader.getStat(2) * 13 + 10] + ItemTable.itemData[Character.leader.getStat(2) * 13 + 2];
                        }
                        if (GameCanvas.isKeyPressed(16389)) {
                            setScene(7);
                            // paletteIndex starts as the identity mapping 0..n-1 over the shop
                            // labels each time a menu is opened from the field.
                            BattleScreen.paletteIndex = new int[shopLabels.length];
                            for (int slot = 0; slot < BattleScreen.paletteIndex.length; ++slot) {
                                BattleScreen.paletteIndex[slot] = slot;
                            }
                        } else if (GameCanvas.isKeyPressed(16390)) {
                            inSelection = true;
                            BattleScreen.paletteIndex = new int[shopLabels.length];
                            for (int slot = 0; slot < BattleScreen.paletteIndex.length; ++slot) {
                                BattleScreen.paletteIndex[slot] = slot;
                            }
                        } else if (GameCanvas.isKeyPressed(55)) {
                            inSelection = true;
                            BattleScreen.paletteIndex = new int[shopLabels.length];
                            for (int slot = 0; slot < BattleScreen.paletteIndex.length; ++slot) {
                                BattleScreen.paletteIndex[slot] = slot;
                            }
                            itemOffset = 0;
                            listCursor = 0;
                            focusIndex = 0;
                            activeTab = 4;
                        } else if (GameCanvas.isKeyPressed(49)) {
                            inSelection = true;
                            BattleScreen.paletteIndex = new int[shopLabels.length];
                            for (int slot = 0; slot < BattleScreen.paletteIndex.length; ++slot) {
                                BattleScreen.paletteIndex[slot] = slot;
                            }
                            itemOffset = 0;
                            listCursor = 0;
                            focusIndex = 0;
                            activeTab = 1;
                        } else if (GameCanvas.isKeyPressed(57)) {
                            inSelection = true;
                            BattleScreen.paletteIndex = new int[shopLabels.length];
                            for (int slot = 0; slot < BattleScreen.paletteIndex.length; ++slot) {
                                BattleScreen.paletteIndex[slot] = slot;
                            }
                            itemOffset = 0;
                            listCursor = 0;
                            focusIndex = 0;
                            activeTab = 5;
                        } else if (GameCanvas.isKeyPressed(42) && Character.leader.flying) {
                            System.out.println("\u98de\u884c\u98de\u884c\uff01:::" + flightState);
                            if (flightState == 1) {
                                // With flight unlocked, the landing picker opens only when getFlag
                                // returns -1. Any other value shows that level's flag name
                                // instead.
                                if (getFlag(levelId) != -1) {
                                    pendingDialog = false;
                                    showMessage(LevelData.flagNames[LevelData.flagIndex[levelId]]);
                                } else {
                                    pendingDialog = true;
                                    Character.leader.setState(9);
                                    flagSet = false;
                                    Character.leader.flipped = false;
                                    setScene(20);
                                }
                            } else if (flightState == -1) {
                                showMessage("\u5267\u60c5\u672a\u5f00\u542f\uff01");
                            } else {
                                showMessage("\u529f\u80fd\u672a\u5f00\u542f,\u5de6\u952e\u83dc\u5355\u8d2d\u4e70");
                            }
                        } else if (Character.nearestEnemy != null && (GameCanvas.isKeyPressed(32772) || Character.nearestEnemy.inRange(Character.moveDeltas))) {
                            switch (Character.nearestEnemy.typeId) {
                                case 174: {
                                    // Type 174 objects give their item only if the required
                                    // purchase or registration is present. Item ids of 93 and
                                    // above are never granted here.
                                    if (Character.isItemId(Character.nearestEnemy.itemId) && !isPurchased) {
                                        buyDialogOpen = true;
                                        GameState.initPending = false;
                                        break;
                                    }
                                    if (Character.isSkillId(Character.nearestEnemy.itemId) && !isPurchased && !isRegistered) {
                                        buyDialogOpen = true;
                                        GameState.initPending = false;
                                        break;
                                    }
                                    if (Character.nearestEnemy.itemId >= 93) break;
                                    Character.grantItem(Character.nearestEnemy);
                                    break;
                                }
                                default: {
                                    Character.leader.engage(Character.nearestEnemy);
                                    // Any other object type starts an engagement and opens the
                                    // character panel with that object's attack range.
                                    openCharPanel(Character.nearestEnemy.getAttackRange());
                                }
                            }
                        }
                    }
                    // The one-time clear runs after the frame was drawn, so it blanks that whole
                    // frame once.
                    if (needsClear) {
                        needsClear = false;
                        g2.setColor(0);
                        g2.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    }
                } else {
                    g2.setColor(0);
                    g2.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    // Intro text scrolls up 2 pixels per frame. cameraY picks the wrap rule: text
                    // shorter than the screen wraps back to the bottom after passing -horizonY,
                    // and longer text stops with its last line on screen.
                    this.cameraX -= 2;
                    switch (this.cameraY) {
                        case 0: {
                            if (backgroundImage != null) {
                                // With a background image, case 0 always clamps so the last line
                                // stays visible and never wraps.
                                if (cameraX < GameCanvas.screenHeight - commandNames.length * 25) {
                                    this.cameraX = GameCanvas.screenHeight - commandNames.length * 25;
                                }
                            } else if (cameraX < -horizonY) {
                                this.cameraX = GameCanvas.screenHeight;
                            }
                            if (showOptions) {
                                if (GameCanvas.isKeyPressed(16390)) {
                                    inIntro = false;
                                }
                                this.drawConfirmButtons(g2, null, "\u8df3\u8fc7", GameCanvas.screenWidth, GameCanvas.screenHeight);
                                break;
                            }
                            break;
                        }
                        case 1: {
                            if (commandNames.length * 25 < GameCanvas.screenHeight) {
                                if (cameraX < -horizonY) {
                                    this.cameraX = GameCanvas.screenHeight;
                                }
                            } else if (cameraX < GameCanvas.screenHeight - commandNames.length * 25) {
                                this.cameraX = GameCanvas.screenHeight - commandNames.length * 25;
                            }
                            if (showOptions) {
                                if (GameCanvas.isKeyPressed(16390)) {
                                    inIntro = false;
                                }
                                this.drawConfirmButtons(g2, null, "\u8df3\u8fc7", GameCanvas.screenWidth, GameCanvas.screenHeight);
                                break;
                            }
                            break;
                        }
                        case 2: {
                            if (commandNames.length * 25 < GameCanvas.screenHeight) {
                                if (cameraX < -horizonY) {
                                    this.cameraX = GameCanvas.screenHeight;
                                }
                            } else if (cameraX < GameCanvas.screenHeight - commandNames.length * 25) {
                                this.cameraX = GameCanvas.screenHeight - commandNames.length * 25;
                            }
                            if (showOptions) {
                                if (GameCanvas.isKeyPressed(16390)) {
                                    inIntro = false;
                                }
                                this.drawConfirmButtons(g2, null, "\u8df3\u8fc7", GameCanvas.screenWidth, GameCanvas.screenHeight);
                                break;
                            }
                            break;
                        }
                    }
                    if (commandNames != null) {
                        g2.setColor(10462616);
                        for (firstAliveCount = 0; firstAliveCount < commandNames.length; ++firstAliveCount) {
                            // Only lines whose base position lies within 0..screenHeight are
                            // drawn, each placed 35 pixels above that base.
                            if (cameraX + firstAliveCount * 25 > GameCanvas.screenHeight || cameraX + firstAliveCount * 25 < 0) continue;
                            g2.drawString(commandNames[firstAliveCount], GameCanvas.centerX, cameraX + firstAliveCount * 25 - 35, 17);
                        }
                    }
                    if (BattleScreen.backgroundImage != null) {
                        g2.setColor(0);
                        // The black band hides scrolled text behind the header image plus a
                        // 10-pixel margin above and below it.
                        g2.fillRect(0, 0, GameCanvas.screenWidth, BattleScreen.backgroundImage.getHeight() + 20);
                        g2.drawImage(BattleScreen.backgroundImage, GameCanvas.screenWidth / 2, BattleScreen.backgroundImage.getHeight() / 2 + 10, 3);
                        this.drawAxes(g2);
                    }
                }
                break;
            }
            case 20: {
                GameState.updateAndRender(g2);
                if (actionPending) {
                    drawSystemMenu(g2);
                }
                if (blendEnabled) {
                    if (bonusTable == null) {
                        bonusTable = new int[GameCanvas.screenWidth * GameCanvas.screenHeight];
                        for (int pixel = 0; pixel < GameCanvas.screenWidth * GameCanvas.screenHeight; ++pixel) {
                            BattleScreen.bonusTable[pixel] = overlayColor;
                        }
                    }
                    g2.drawRGB(bonusTable, 0, GameCanvas.screenWidth, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true);
                } else if (bonusTable != null) {
                    bonusTable = null;
                }
                if (GameCanvas.isKeyPressed(42)) {
                    // Landing is refused on tile 10 or inside the map area. Otherwise flight ends
                    // and play resumes in scene 6.
                    if (this.isTileAt(10) || this.isInMapArea()) {
                        pendingDialog = true;
                        showMessage("\u8bf7\u9009\u62e9\u6b63\u786e\u7684\u964d\u843d\u70b9.");
                        break;
                    }
                    pendingDialog = false;
                    flagSet = true;
                    Character.leader.setState(1);
                    Character.leader.flipped = true;
                    setScene(6);
                }
                break;
            }
            case 8: 
            case 9: {
                refreshCard(cardMenu);
                // Scene 8 draws shop page 5 and scene 9 draws page 6. Any of the three keys leaves
                // through changeScene with 3 or 4.
                drawShop(g2, currentScene2 == 8 ? 5 : 6);
                if (!GameCanvas.isKeyPressed(16389) && !GameCanvas.isKeyPressed(32772) && !GameCanvas.isKeyPressed(16390)) break;
                changeScene(selectedIndex, currentScene2 == 8 ? 3 : 4);
                break;
            }
            case 14: {
                drawShop(g2, escapeMode);
                if (insufficientFunds) {
                    drawMoneyDialog(g2);
                }
                if (actionPending) {
                    drawSystemMenu(g2);
                    break;
                }
                switch (escapeMode) {
                    case 0: 
                    case 1: {
                        if (GameCanvas.isKeyPressed(32772) || GameCanvas.isKeyPressed(16389)) {
                            int itemIndex = cardMenu.findItem(0);
                            // findItem results of 0 or below are not acted on. Mode 1 sells and
                            // mode 0 buys.
                            if (itemIndex > 0) {
                                if (escapeMode == 1) {
                                    this.purchase(1, itemIndex, ItemTable.itemData[itemIndex + 4]);
                                    break;
                                }
                                // The carried count of an item is stored per 13-value row and
                                // capped at 99.
                                if (Character.taskData[itemIndex / 13] >= 99) {
                                    showMessage("\u5305\u4e2d\u8be5\u7269\u54c1\u5df2\u6ee1");
                                    break;
                                }
                                // The discount charges 40% using integer division. For example, a
                                // price of 250 costs 250*4/10 = 100. The comparison is widened to
                                // long before it is checked against gold.
                                long cost = discountEnabled ? ItemTable.itemData[itemIndex + 7] * 4 / 10 : (long)ItemTable.itemData[itemIndex + 7];
                                if (cost <= (long)Character.gold) {
                                    this.purchase(0, itemIndex, ItemTable.itemData[itemIndex + 4]);
                                } else {
                                    insufficientFunds = true;
                                }
                                break;
                            }
                        }
                        if (insufficientFunds) break;
                        updateCard(cardMenu, escapeMode);
                        break;
                    }
                }
                // Left and right both advance the mode by one, and wrapIndexRange keeps it within
                // the range 0..2.
                if (!GameCanvas.isKeyPressed(16386) && !GameCanvas.isKeyPressed(16387)) {
                    if (GameCanvas.isKeyPressed(16390)) {
                        setScene(6);
                    }
                    break;
                }
                escapeMode = MathUtil.wrapIndexRange(escapeMode + 1, 0, 2);
                actionTaken = true;
                needsRedraw = true;
                break;
            }
            case 15: {
                drawShop(g2, escapeMode);
                if (insufficientFunds) {
                    drawMoneyDialog(g2);
                }
                if (actionPending) {
                    drawSystemMenu(g2);
                } else {
                    if (!insufficientFunds) {
                        updateCard(cardMenu, escapeMode);
                    }
                    if (GameCanvas.isKeyPressed(32772) || GameCanvas.isKeyPressed(16389)) {
                        if (escapeMode == 2) {
                            hasSaved = true;
                        }
                        // findItem result: a negative value means nothing is selected and resets
                        // battleState without acting.
                        energy = cardMenu.findItem(0);
                        if (energy < 0) {
                            battleState = 0;
                            break;
                        }
                        Character user = Character.getTeamUnit(0, playerSlot);
                        // Skills in mode 2 need stat 15 of the current unit to be at least the
                        // cost at offset 7.
                        if (escapeMode == 2 && user.getStat(15) < ItemTable.itemData[energy + 7]) {
                            showMessage("\u771f\u6c14\u4e0d\u8db3");
                            break;
                        }
                        // In mode 3, offset 10 of the item picks the status it cures: 1 dead, 2
                        // poisoned, 3 asleep. The item is refused if no team member is in that
                        // state.
                        if (escapeMode == 3 && ItemTable.itemData[energy + 10] != 0) {
                            if (ItemTable.itemData[energy + 10] == 1 && !Character.anyInState(0, (byte)0)) {
                                showMessage("\u65e0\u4eba\u6b7b\u4ea1");
                                break;
                            }
                            if (ItemTable.itemData[energy + 10] == 2 && !Character.anyInState(0, (byte)1)) {
                                showMessage("\u65e0\u4eba\u4e2d\u6bd2");
                                break;
                            }
                            if (ItemTable.itemData[energy + 10] == 3 && !Character.anyInState(0, (byte)2)) {
                                showMessage("\u65e0\u4eba\u660f\u7761");
                                break;
                            }
                        }
                        if (escapeMode == 2) {
                            actionType = 7;
                        } else if (escapeMode == 3) {
                            actionType = 8;
                        }
                        // Mode 4 buys one item at the same discounted price as in mode 0. It is
                        // blocked at 99 carried, and the dialog flag is set when gold is short.
                        if (escapeMode == 4 && Character.gold - (discountEnabled ? ItemTable.itemData[energy + 7] * 4 / 10 : (int)ItemTable.itemData[energy + 7]) >= 0) {
                            if (Character.taskData[energy / 13] >= 99) {
                                showMessage("\u5305\u4e2d\u8be5\u7269\u54c1\u5df2\u6ee1");
                                break;
                            }
                            Character.gold -= discountEnabled ? ItemTable.itemData[energy + 7] * 4 / 10 : (int)ItemTable.itemData[energy + 7];
                            Character.addItem(energy / 13, 1);
                            break;
                        }
                        if (escapeMode == 4 && Character.gold - (discountEnabled ? ItemTable.itemData[energy + 7] * 4 / 10 : (int)ItemTable.itemData[energy + 7]) < 0) {
                            insufficientFunds = true;
                            break;
                        }
                        // The target side depends on the item: cure items, items with a positive
                        // offset 0, and items whose offset 11 is 1 or 2 target allies. Everything
                        // else targets the first enemy in state 5.
                        battleState = 2;
                        if (actionType == 8) {
                            enemySide = false;
                        } else if (ItemTable.itemData[energy + 0] > 0) {
                            enemySide = false;
                        } else if (ItemTable.itemData[energy + 0] == 0 && (ItemTable.itemData[energy + 11] == 1 || ItemTable.itemData[energy + 11] == 2)) {
                            enemySide = false;
                        } else {
                            enemySide = true;
                        }
                        if (enemySide) {
                            level = Character.findUnitIndex(1, (byte)5);
                            actor = Character.getTeamUnit(1, level);
                        } else if (escapeMode == 3 && ItemTable.itemData[energy + 10] != 0) {
                            if (ItemTable.itemData[energy + 10] == 1 && Character.anyInState(0, (byte)0)) {
                                level = Character.findUnitIndex(0, (byte)0);
                                actor = Character.getTeamUnit(0, level);
                            }
                            if (ItemTable.itemData[energy + 10] == 2 && Character.anyInState(0, (byte)1)) {
                                level = Character.findUnitIndex(0, (byte)1);
                                actor = Character.getTeamUnit(0, level);
                            }
                            if (ItemTable.itemData[energy + 10] == 3 && Character.anyInState(0, (byte)2)) {
                                level = Character.findUnitIndex(0, (byte)2);
                                actor = Character.getTeamUnit(0, level);
                            }
                        } else {
                            // Other ally-side actions target the acting unit itself.
                            level = playerSlot;
                            actor = Character.getTeamUnit(0, level);
                        }
                        setScene(6);
                        break;
                    }
                    // Cancelling leaves without an action and clears both battleState and
                    // hasSaved.
                    if (!GameCanvas.isKeyPressed(16390)) break;
                    setScene(6);
                    battleState = 0;
                    hasSaved = false;
                    break;
                }
            }
        }
        return true;
    }
}
