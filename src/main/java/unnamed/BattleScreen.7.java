package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScreen extends GameLoader {

    static int counterC;

    static int counterB = 0;

    public static String[] hintLines;

    static GameObject menuSheet;
    static GameObject effectSprite;
    static GameObject auxEffect;
    static GameObject fourthItem;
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

    static TextPager dialogBox;
    static EquipItem cardMenu;

    static boolean dialogPending;

    static String playerName;
    static int counterI;
    static int counterH;
    static int commandCount;
    static int modeCode;

    static int currentScene2;
    static int progress;
    static int loadStage;
    static int selectedIndex;
    static int counterJ;
    static int counterK;
    public static int repeatDelay = 10;

    static boolean actionTaken;
    static boolean canContinue;
    static int listScroll;
    static boolean inSubMenu = false;
    static boolean inSelection = false;
    int frameCounter = 0;

    static int optionIndex;

    public static boolean discountEnabled = false;

    public int hudX, hudY;

    static boolean buyDialogOpen = false;
    int maxHealth;
    String[] menuLabels;
    static String[] yesNoLabels = {"\u662f", "\u5426"};
    int menuCursor;
    static boolean insufficientFunds = false;
    static int dialogWidth = 120;
    static int dialogHeight = 220;
    static String[] dialogLabels = {"\u91d1\u94b1\u4e0d\u8db3",
            "\u662f\u5426\u53d1\u9001\u77ed\u4fe1\u8d2d\u4e70\u91d1\u94b1\uff1f"};
    static int dialogOffset;
    static boolean isHelpOpen = false;
    static int panelWidth = 120;
    static int panelMaxHeight = 220;
    static String[] hintLabels = {"\u8bd5\u73a9\u9636\u6bb5\u53ef\u4ee5\u968f\u610f\u4f7f",
            "\u7528\u590d\u6d3b\u529f\u80fd\uff0c\u662f\u5426\u4f7f\u7528\uff1f"};
    static String[] confirmLabels = {"\u662f", "\u5426"};
    static int hoverRow;
    static int charColor = 0;

    static String[] mainCommands = {"\u4e70\u5165", "\u5356\u51fa", "\u6280\u80fd", "\u4f7f\u7528", "\u6218\u6597\u5546\u5e97",
            "\u5e2e\u52a9", "\u5173\u4e8e"};

    static int[] comboLevels = new int[4];

    public static short[] actionCosts;

    private void startTextTask(String text, boolean keepHistory) {
        String value = text;
        if (value == null) {
            return;
        }
        new TextLoader(this, value, keepHistory).start();
    }

    /**
     * Draws the yes/no box shown while the active unit needs reviving, and handles its keys in the
     * same call.
     */
    void drawMenuPanel(Graphics g) {
        hudX = GameCanvas.centerX - 85 - 6;
        hudY = GameCanvas.centerY - 105;
        // Centres a panel of height maxHealth on hudY + 102; for example maxHealth 100 puts its
        // top at hudY + 52.
        int panelR = hudY + 102 - (maxHealth >> 1);
        // Centres the label rows inside the panel: the spare height left after the rows is split
        // evenly above and below.
        int zd = panelR + ((maxHealth - g.getFont().getHeight() * menuLabels.length) >> 1);

        drawFramePanel(g, hudX, panelR, 196, maxHealth, true);
        for (int i = 0; i < menuLabels.length; i++) {
            if (menuCursor == i) {
                g.setColor(11784621);
                g.fillRect(hudX + 5, zd + (5 + g.getFont().getHeight()) * i + 15, 186, g.getFont().getHeight());
            }
            g.setColor(0);
            // Row text comes from yesNoLabels, so menuLabels must have no more entries than
            // yesNoLabels.
            g.drawString(yesNoLabels[i], hudX + 88 + 10, zd + (5 + g.getFont().getHeight()) * i + 15, 17);
        }

        if (BattleUnit.needsGold(BattleUnit.activeUnit.unitId)) {
            g.drawString(menuLabels[0], hudX + 88 + 10, zd - 15, 17);
        } else if (BattleUnit.needsPurchase(BattleUnit.activeUnit.unitId)) {
            g.drawString(menuLabels[1], hudX + 88 + 10, zd - 15, 17);
        }

        // Moving the cursor wraps around at both ends, so menuCursor always stays within 0 ..
        // menuLabels.length - 1.
        if ((GameCanvas.isPressed(16384) || GameCanvas.isPressed(50)) && --menuCursor < 0) {
            menuCursor = menuLabels.length - 1;
        }
        if ((GameCanvas.isPressed(16385) || GameCanvas.isPressed(56)) && ++menuCursor >= menuLabels.length) {
            menuCursor = 0;
        }
        if (GameCanvas.isPressed(16390)) {
        }

        if (GameCanvas.isPressed(16389) || GameCanvas.isPressed(16388)) {
            switch (menuCursor) {
                case 0:
                    if (BattleUnit.needsGold(BattleUnit.activeUnit.unitId)) {
                        // Money is checked before anything is spent, so this path never takes
                        // money below zero; on a shortfall the box stays open with
                        // insufficientFunds set, and the money dialog appears.
                        if (BattleUnit.money < 500) {
                            insufficientFunds = true;
                            buyDialogOpen = true;
                            GameState.needsRefresh = true;
                            return;
                        }
                        // The revive runs before the 500 is deducted; both happen in the same
                        // call, so no frame ever sees only one of them.
                        BattleUnit.revive(BattleUnit.activeUnit);
                        BattleUnit.money -= 500;
                        buyDialogOpen = false;
                    } else if (BattleUnit.needsPurchase(BattleUnit.activeUnit.unitId)) {
                        // purchased is checked a second time after the scene change, so the revive
                        // only happens once the purchase has been recorded.
                        if (!BattleUnit.purchased) {
                            PurchaseScreen.itemIndex = 15;
                            BattleScreen.setScene(18);
                            GameState.needsRefresh = true;
                        }
                        if (BattleUnit.purchased) {
                            BattleUnit.revive(BattleUnit.activeUnit);
                        }
                        buyDialogOpen = false;
                    }
                    break;
                case 1:
                    GameState.needsRefresh = true;
                    buyDialogOpen = false;
                    break;
                default:
                    return;
            }
        }
    }

    /**
     * Dialog shown when the player cannot afford the revive; confirming the first row opens the
     * purchase scene, the second row just closes it.
     */
    static void drawMoneyDialog(Graphics g) {
        int x = GameCanvas.centerX - 85;
        int baseY = GameCanvas.centerY - 105 + 102 - (dialogWidth >> 1);
        // Same centring rule as drawMenuPanel, using dialogWidth as the panel height.
        int ze = baseY + ((dialogWidth - g.getFont().getHeight() * dialogLabels.length) >> 1);

        drawFramePanel(g, x - 25, baseY, dialogHeight, dialogWidth, true);
        for (int i = 0; i < dialogLabels.length; i++) {
            if (dialogOffset == i) {
                g.setColor(11784621);
                g.fillRect(5 + x, ze + (6 + g.getFont().getHeight()) * i + 20, 166, g.getFont().getHeight());
            }
            g.setColor(0);
            g.drawString(yesNoLabels[i], x + 88, ze + (6 + g.getFont().getHeight()) * i + 20, 17);
        }
        g.drawString(dialogLabels[0], x + 88, ze - 30, 17);
        g.drawString(dialogLabels[1], x + 88, ze - 30 + GameCanvas.font.getHeight(), 17);

        if ((GameCanvas.isPressed(16384) || GameCanvas.isPressed(56)) && --dialogOffset < 0) {
            dialogOffset = dialogLabels.length - 1;
        }
        if ((GameCanvas.isPressed(16385) || GameCanvas.isPressed(50)) && ++dialogOffset >= dialogLabels.length) {
            dialogOffset = 0;
        }
        if (GameCanvas.isPressed(16390)) {
        }
        // Any confirm, whichever row is picked, clears both buyDialogOpen and insufficientFunds,
        // so the dialog cannot reopen by itself on the next frame.
        if (GameCanvas.isPressed(16389) || GameCanvas.isPressed(16388)) {
            switch (dialogOffset) {
                case 0:
                    PurchaseScreen.itemIndex = 2;
                    setScene(18);
                    break;
                case 1:
                    GameState.needsRefresh = true;
                    break;
                default:
                    break;
            }
            buyDialogOpen = false;
            insufficientFunds = false;
        }
    }

    /**
     * Yes/no dialog for the revive hint: the first row uses a revive, the second ends the battle
     * and changes game state.
     */
    static void drawSkillDialog(Graphics g) {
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
            g.drawString(confirmLabels[i], 88 + x + 22, ze + (5 + g.getFont().getHeight()) * i + 25, 17);
        }
        g.drawString(hintLabels[0], 88 + x + 22, ze - 20, 17);
        g.drawString(hintLabels[1], 88 + x + 22, ze - 20 + GameCanvas.font.getHeight(), 17);

        if (GameCanvas.isPressed(16384) && --hoverRow < 0) {
            hoverRow = hintLabels.length - 1;
        }
        if (GameCanvas.isPressed(16385) && ++hoverRow >= hintLabels.length) {
            hoverRow = 0;
        }
        if (GameCanvas.isPressed(16390)) {
        }
        // Confirming always closes the dialog and requests a redraw, whichever row was chosen.
        if (GameCanvas.isPressed(16389) || GameCanvas.isPressed(16388)) {
            switch (hoverRow) {
                case 0:
                    BattleUnit.useRevive();
                    break;
                case 1:
                    BattleUnit.finishBattle(true);
                    GameState.changeState(-2);
                    dialogPending = true;
                    break;
                default:
                    break;
            }
            isHelpOpen = false;
            GameState.needsRefresh = true;
        }
    }

    /**
     * Draws str centred on the screen, where 'r' and 'g' switch the colour for every following
     * character and are never drawn themselves.
     */
    public static void drawColoredText(Graphics g, String str, int y) {
        // 'r' and 'g' are colour markers, not printed characters
        int total = 0;
        int i = 0;
        // First pass measures the printed width only: each visible character counts its font width
        // plus 1 pixel of spacing, and marker characters add nothing.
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

        // Example: three visible characters 6 pixels wide give total 21, so on a 240-pixel screen
        // x = (240 - 21) >> 1 = 109.
        int x = (GameCanvas.screenWidth - total) >> 1;
        i = 0;
        int j = 0;
        // Second pass must step through the string exactly like the first, or the centring
        // computed above no longer matches what is drawn.
        while (j < str.length()) {
            if (str.charAt(j) == 'r') {
                g.setColor(16711680);
                j++;
            } else if (str.charAt(j) == 'g') {
                g.setColor(726029);
                j++;
            } else {
                // The colour set by the last marker stays on g until another marker appears, so
                // text before any marker uses whatever colour g already had.
                charColor = g.getColor();
                drawOutlinedText(g, String.valueOf(str.charAt(j)), x + i, y, 13226929, charColor, 20);
                i += GameCanvas.font.charWidth(str.charAt(j)) + 1;
                j++;
            }
        }
    }

    /**
     * i picks the start mode: -3 starts fresh at chapter j, -2 loads the saved record, and -1
     * starts at the chapter already held in progress.
     */
    public static void handleSelection(int i, int j) {
        modeCode = i;

        if (modeCode == -3) {
            BattleUnit.resetState();
            BattleUnit.eventQueue.removeAllElements();
            progress = j;
            modeCode = -1;
        } else if (modeCode == -2) {
            // When loading succeeds, modeCode stays -2, so the chapter-start block below is
            // skipped and the saved scene is kept.
            if (BattleUnit.loadRecord(saveKeys[counterG], 2, 1, null)) {
                progress = BattleUnit.loadedData[1];
                currentScene = BattleUnit.loadedData[2];
                BattleScreen.setScene(5);
            } else {
                // If loading fails, the state is reset and play starts from chapter 0, the same as
                // a fresh start.
                BattleUnit.resetState();
                BattleUnit.eventQueue.removeAllElements();
                progress = 0;
                modeCode = -1;
            }
        }

        if (modeCode == -1) {
            // progress must be a valid row of chapterData here, or the lookup fails.
            currentScene = GameConstants.chapterData[progress][0];
            BattleScreen.setScene(5);
        }

        return;
    }

    public static void setScene(int m) {
        changeScene(m, 0);
    }

    /**
     * m is the scene to enter. Each case prepares that scene, then currentScene2 records it and
     * pending keys are cleared.
     */
    public static void changeScene(int m, int loadDir) {
        // Menu resources load only on the first entry to scene 4; menuSheet being non-null marks
        // them as loaded.
        if (m == 4 && menuSheet == null) {
            menuSheet = GameObject.createFinished(197, -1, 0, 0);

            spriteSheet = menuSheet.sprite;

            if (frameSheetFull == null) {
                frameSheetFull = GameObject.createFinished(196, 0, 0, 0);
            }
            if (frameSheetHalf == null) {
                frameSheetHalf = GameObject.createFinished(196, 2, 0, 0);
            }
            if (frameRegion == null) {
                frameRegion = frameSheetFull.sprite;
            }
            if (buttonRegionA == null) {
                buttonRegionA = entries[GameObject.getTableByte(180)];
                loadImage(buttonRegionA.imageIndex);
                armorIcon = entries[GameObject.getTableByte(181)];
                loadImage(armorIcon.imageIndex);
                buttonRegionC = entries[GameObject.getTableByte(182)];
                loadImage(buttonRegionC.imageIndex);
                backgroundSheet = entries[GameObject.getTableByte(183)];
                loadImage(backgroundSheet.imageIndex);
                buttonRegionD = entries[GameObject.getTableByte(185)];
                loadImage(buttonRegionD.imageIndex);
                buttonRegionF = entries[GameObject.getTableByte(184)];
                loadImage(buttonRegionF.imageIndex);
                buttonRegionG = entries[GameObject.getTableByte(185)];
                loadImage(buttonRegionG.imageIndex);
                buttonRegionH = entries[GameObject.getTableByte(186)];
                loadImage(buttonRegionH.imageIndex);
            }
            if (fourthItem == null) {
                effectSprite = GameObject.createFinished(169, 0, 0, 0);
                fourthItem = GameObject.createFinished(169, 4, 0, 0);
                auxEffect = GameObject.createFinished(169, 0, 0, 0);
            }
            if (itemIcons == null) {
                itemIcons = entries[GameObject.getTableByte(172)];
            }
            loadImage(itemIcons.imageIndex);

            // cardMenu is built only inside this one-time block, so scene 4 must be entered before
            // any shop scene uses it.
            cardMenu = new EquipItem(128, spriteSheet, tasks[1], GameCanvas.font);
            if (dialogBox == null) {
                dialogBox = new TextPager(20, 0, GameCanvas.font);
            }
        }

        switch (m) {
            case 4:
                inSelection = false;
                inSubMenu = false;
                playSound(0, -1);
                if (shadowImage == null) {
                    shadowImage = GameCanvas.loadImage("/res/splash.png");
                }
                GameCanvas.hitRegions = actionData[0];
                break;
            case 5:
                // shadowImage is dropped before garbage collection so the splash image memory can
                // be reclaimed while loading.
                loadShopAssets();
                shadowImage = null;
                if (barFrame == null) {
                    Image loadImage = GameCanvas.loadImage("/res/loding.png");
                    // The four parts are cut from one image at fixed pixel offsets, after which
                    // the source reference is released.
                    barTile = Image.createImage(loadImage, 0, 0, 36, 54, 0);
                    barFrame = Image.createImage(loadImage, 35, 0, 152, 54, 0);
                    iconImage = Image.createImage(loadImage, 188, 0, 16, 56, 0);
                    barFill = Image.createImage(loadImage, 205, 0, 9, 56, 0);
                    loadImage = null;
                }
                hintLines = wrapText(GameConstants.tips[MathUtil.randomRange(0, GameConstants.tips.length - 1)]);
                System.gc();
                loadStage = -1;
                break;
            case 6:
                GameCanvas.hitRegions = actionData[0];
                break;
            case 7:
                actionTaken = true;
                canContinue = true;
                // Scene 7 returns early: currentScene2 is set to 6 instead of 7 and keys are not
                // cleared.
                memberIndex = 0;
                counterC = 0;
                counterB = 10;
                repeatDelay = 10;
                playerName = "";
                GameCanvas.hitRegions = actionData[0];
                currentScene2 = 6;
                inSubMenu = true;
                counterH = 0;
                counterK = 0;
                counterJ = 0;
                GameState.needsRefresh = false;
                return;
            case 8:
            case 9:
                actionTaken = true;
                // selectedIndex holds the scene being left, read before currentScene2 is
                // overwritten below.
                selectedIndex = currentScene2;
                GameCanvas.hitRegions = actionData[0];
                break;
            case 12:
                // Scene 12 also sets actionTaken, then shares the rest of the setup with scenes
                // 11, 13 and 16.
                actionTaken = true;
                // fall through
            case 11:
            case 13:
            case 16:
                dialogPending = true;
                GameCanvas.hitRegions = actionData[0];
                break;
            case 14:
            case 15:
                counterI = 0;
                actionTaken = true;
                canContinue = true;
                break;
            case 18:
                selectedIndex = currentScene2;
                PurchaseScreen.step = 0;
                MessageSender.clearState();
                PurchaseScreen.active = true;
                // The purchase description uses '+' as its line separator.
                PurchaseScreen.textPager.setSeparatedText(PurchaseScreen.descriptions[PurchaseScreen.itemIndex], '+');
                break;
            case 19:
                selectedIndex = currentScene2;
                if (currentScene2 == 11) {
                    optionIndex = 1;
                }
                loadBattleAssets();
                GameCanvas.hitRegions = actionData[0];
                break;
            case 21:
                GameCanvas.hitRegions = actionData[0];
                break;
            case 24:
                selectedIndex = currentScene2;
                break;
            default:
                break;
        }
        currentScene2 = m;
        GameCanvas.clearKeys();
    }

    /**
     * Moves listScroll by delta, passing 0 and 7 as the limits.
     */
    public void scrollSelection(int delta) {
        listScroll = stepInRange(listScroll, 0, 7, delta);
    }

    /**
     * index picks the shop page: 0 buy, 1 sell, 2 skills, 3 use, 4 and 7 item shops, 5 and 6 plain
     * text pages.
     */
    public static void drawShop(Graphics g, int index) {
        // levelCounts2 holds the list rectangle as x, y, width, height. On a 240x320 screen, text
        // pages get 10,35,220,255 and other pages get 10,65,220,120.
        levelCounts2[0] = 0;
        levelCounts2[1] = 0;
        levelCounts2[2] = GameCanvas.screenWidth;
        levelCounts2[3] = GameCanvas.screenHeight;

        if (index == 5 || index == 6) {
            levelCounts2[0] += 10;
            levelCounts2[1] += 35;
            levelCounts2[2] -= 20;
            levelCounts2[3] -= 65;
        } else {
            levelCounts2[0] += 10;
            levelCounts2[1] += 65;
            levelCounts2[2] -= 20;
            levelCounts2[3] -= 200;
        }

        BattleUnit unit = BattleUnit.getTeamUnit(0, memberIndex);

        GameCanvas.setClipToScreen(g);
        drawWindow(g, true);

        switch (index) {
            case 0:
            case 1:
                for (int p = 0; p < 2; p++) {
                    if (p == index) {
                        tasks[4].draw(mainCommands[p], g, 20 + p * 38, 25, 20);
                    } else {
                        tasks[0].draw(mainCommands[p], g, 20 + p * 38, 25, 20);
                    }
                }
                if (index == 0) {
                    tasks[0].draw("\u73b0\u6709\uff1a", g, 15, 60, 20);

                    int selection = cardMenu.getSelection();
                    if (selection != -1) {
                        int itemData = cardMenu.getItemData(selection, 0);
                        // List entries store record offsets (id * 13), so dividing by 13 gets back
                        // the inventory slot.
                        byte suitCount = BattleUnit.inventory[itemData / 13];
                        tasks[1].draw(suitCount + "", g, 15 + 30, 60, 20);
                    }
                }

                tasks[0].draw("\u91d1\u94b1\uff1a" + BattleUnit.money, g, GameCanvas.screenWidth - 15, 60, 24);
                tasks[1].draw(BattleUnit.money + "", g, GameCanvas.screenWidth - 15, 60, 24);
                break;
            case 2:
            case 3:
                tasks[0].draw("\u771f\u6c14\uff1a", g, 15, 60, 20);

                tasks[1].draw(unit.getStat(15) + "/" + unit.getStat(16), g, 15 + 30, 60, 20);
                tasks[0].draw(mainCommands[index], g, GameCanvas.centerX, 25, 17);
                break;
            case 4: {
                drawOutlinedText(g, mainCommands[index], GameCanvas.centerX, 25 - GameCanvas.font.getHeight(), 13226929, 726029, 17);

                tasks[0].draw("\u73b0\u6709\uff1a", g, 15, 60, 20);
                int selection = cardMenu.getSelection();
                if (selection != -1) {
                    int itemData = cardMenu.getItemData(selection, 0);
                    byte suitCount = BattleUnit.inventory[itemData / 13];
                    tasks[1].draw(suitCount + "", g, 15 + 30, 60, 20);
                }

                tasks[0].draw("\u91d1\u94b1\uff1a" + BattleUnit.money, g, GameCanvas.screenWidth - 15, 60, 24);
                tasks[1].draw(BattleUnit.money + "", g, GameCanvas.screenWidth - 15, 60, 24);
                break;
            }
            case 5:
            case 6:
                if (index == 5) {
                    tasks[0].draw(mainCommands[index], g, GameCanvas.centerX, 25, 17);
                    break;
                }
                tasks[0].draw(mainCommands[index], g, GameCanvas.centerX, 25, 17);
                break;
            case 7: {
                drawOutlinedText(g, "\u795e\u5668\u5546\u5e97", GameCanvas.centerX, 25 - GameCanvas.font.getHeight(), 13226929, 726029, 17);

                tasks[0].draw("\u73b0\u6709\uff1a", g, 15, 60, 20);
                int selection = cardMenu.getSelection();
                if (selection != -1) {
                    int itemData = cardMenu.getItemData(selection, 0);
                    byte suitCount = BattleUnit.inventory[itemData / 13];
                    tasks[1].draw(suitCount + "", g, 15 + 30, 60, 20);
                }

                tasks[0].draw("\u91d1\u94b1\uff1a" + BattleUnit.money, g, GameCanvas.screenWidth - 15, 60, 24);
                tasks[1].draw(BattleUnit.money + "", g, GameCanvas.screenWidth - 15, 60, 24);
                break;
            }
            default:
                break;
        }

        if (index != 5 && index != 6) {
            g.setColor(8692610);
            g.fillRect(5, GameCanvas.screenHeight - 100 - 21 - 5, GameCanvas.screenWidth - 10, 2);
        }

        // The list is rebuilt only once after actionTaken is set; later frames reuse it so the
        // cursor is kept.
        if (actionTaken) {
            actionTaken = false;
            buildShopList(levelCounts2, index);
        }

        // Remembers the skill cursor for each party member so it can be restored when the skills
        // page is rebuilt.
        if (index == 2) {
            comboLevels[unit.partyIndex] = cardMenu.getSelection();
        }

        g.setColor(0);
        cardMenu.paint(g, false);

        if (index != 5 && index != 6) {
            if (cardMenu.hasOverflow) {
                drawScrollBar(spriteSheet, g, GameCanvas.screenWidth - 20, levelCounts2[1] + 2, levelCounts2[3] - 4, cardMenu.itemCount, cardMenu.getSelection());
            }

            drawItemLabel(g);
        }
    }

    /**
     * Fills cardMenu for the shop page index inside rect. Every item is added as a record offset
     * of id * 13 into eventRecords.
     */
    public static void buildShopList(int[] rect, int index) {
        int bottomMargin = 20;
        if (index == 5 || index == 6) {
            bottomMargin = 0;
        }
        cardMenu.setBounds(rect, bottomMargin);

        cardMenu.reset();
        cardMenu.textMode = false;
        int i = 0;
        BattleUnit unit = BattleUnit.getTeamUnit(0, memberIndex);

        switch (index) {
            case 0:
                cardMenu.autoWrap = false;
                // Buy list: the item group for the current shopLevel, shown with no count.
                for (i = 0; i < GameTables.groupIds[BattleUnit.shopLevel].length; i++) {
                    cardMenu.addItem(GameTables.groupIds[BattleUnit.shopLevel][i] * 13, -1, true);
                }
                break;
            case 1:
                System.out.println("CAI.money::" + BattleUnit.money);
                cardMenu.autoWrap = false;
                // Sell list starts at slot 1, so slot 0 is never listed; items of record type 6
                // are left out.
                for (i = 1; i < BattleUnit.inventory.length; i++) {
                    if (BattleUnit.inventory[i] > 0 && GameTables.eventRecords[i * 13 + 6] != 6) {
                        cardMenu.addItem(i * 13, BattleUnit.inventory[i], true);
                    }
                }
                break;
            case 2:
                cardMenu.autoWrap = false;
                // attributes[31] holds the number of skills, and the skill ids follow from
                // attributes[32].
                for (i = 0; i < unit.attributes[31]; i++) {
                    cardMenu.addItem(unit.attributes[32 + i] * 13, -2, true);
                }
                break;
            case 3:
                cardMenu.autoWrap = false;
                // Use list: only owned items of record type 5.
                for (i = 0; i < BattleUnit.inventory.length; i++) {
                    if (BattleUnit.inventory[i] > 0 && GameTables.eventRecords[i * 13 + 6] == 5) {
                        cardMenu.addItem(i * 13, BattleUnit.inventory[i], true);
                    }
                }
                break;
            case 4:
                cardMenu.autoWrap = false;
                for (i = 0; i < GameTables.idRange.length; i++) {
                    cardMenu.addItem(GameTables.idRange[i] * 13, -1, true);
                }
                break;
            case 5:
            case 6:
                cardMenu.textMode = true;
                cardMenu.anchor = 17;
                cardMenu.setSeparator('+');
                cardMenu.setText(textTable[(index == 5) ? 0 : 1], false);
                break;
            case 7:
                cardMenu.autoWrap = false;
                // Which item set is shown depends on whether unlocked[2] has been set.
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

        // canContinue resets the cursor to the top (or the saved skill cursor on page 2);
        // otherwise the previous selection is kept.
        if (index != 5 && index != 6) {
            if (index == 2) {
                cardMenu.select(canContinue ? comboLevels[unit.partyIndex] : cardMenu.getSelection());
            } else {
                cardMenu.select(canContinue ? 0 : cardMenu.getSelection());
            }
            updateItemLabel(cardMenu, index);
        } else {
            // Text pages have no cursor and always start scrolled to the top.
            cardMenu.cursor = -1;
            cardMenu.scrollTo(0);
        }
    }

    /**
     * Moves one step per key press and sets the repeat delay to 15 before refreshing the label.
     */
    public static void scrollList(TextPager pager, int mode) {
        if (GameCanvas.isPressed(32768)) {
            pager.moveBy(-1);
            counterB = 15;
            repeatDelay = 15;
            updateItemLabel(pager, mode);
        } else if (GameCanvas.isPressed(32769)) {
            pager.moveBy(1);
            counterB = 15;
            repeatDelay = 15;
            updateItemLabel(pager, mode);
        }
    }

    /**
     * Held keys move four entries at a time.
     */
    public static void handleNavKeys(TextPager pager) {
        if (GameCanvas.isHeld(32768)) {
            pager.jumpBy(-4);
            counterB = 15;
            repeatDelay = 15;
        } else if (GameCanvas.isHeld(32769)) {
            counterB = 15;
            repeatDelay = 15;
            pager.jumpBy(4);
        }
    }

    /** Resolve selected item index and label text (name or effect description). */
    public static void updateItemLabel(TextPager pager, int mode) {
        // With nothing selected the label is cleared, so an empty list shows no text.
        int i = pager.getSelection();
        if (i == -1) {
            playerName = "";
            return;
        }

        int selectedItem = pager.getItemData(i, 0);

        short type = GameTables.eventRecords[selectedItem + 6];

        String desc = describeEffect(selectedItem, mode == 1);

        // For these record types, field 5 is a text index; -1 clears the whole description,
        // including the effect text.
        if (type == 0 || type == 1 || type == 2 || type == 3 || type == 4 || type == 7) {
            desc = (GameTables.eventRecords[selectedItem + 5] == -1)
                    ? ""
                    : (desc + " " + texts[GameTables.eventRecords[selectedItem + 5]]);
        }

        // Append discount hint if needed
        if ((mode == 0 || mode == 4 || mode == 7) && !discountEnabled) {
            // Only the buying pages (0, 4, 7) add this hint, and only while discountEnabled is
            // false.
            desc = desc + "(\u672a\u8d2d\u6253\u6298\u5361)";
        }

        playerName = desc;
    }

    public static void drawItemLabel(Graphics g) {
        GameCanvas.setClipToScreen(g);
        drawScrollTextAt(g, playerName, 10, GameCanvas.screenHeight - 120, GameCanvas.screenWidth - 20, 80, true);
    }
}
