package unnamed;

import javax.microedition.lcdui.Graphics;

// Dialog boxes, reward messages, the paged text panel and a sine table.
public class BattleScreen extends GameLoader {

    static SpriteAnimator frameSheetFull;

    // Highlight drawn over the selected slot of the directional menu.
    static SpriteAnimator frameSheetHalf;

    static Sprite spriteSheet;

    // Background of the directional menu.
    static Sprite frameRegion;

    static Sprite buttonRegionA;

    static Sprite armorIcon;

    static Sprite buttonRegionC;

    static Sprite buttonRegionD;

    static Sprite backgroundSheet;

    static Sprite buttonRegionF;

    static Sprite buttonRegionH;

    // Copy of the dialog bounds used while drawing.
    static int[] savedBounds = new int[6];

    // Text pager for the panel text.
    static TextPager dialogBox;

    // Item used for sizing dialog areas (uses rowHeight metric).
    static EquipItem cardMenu;

    // True when a dialog is displayed and awaiting input.
    public static boolean actionPending;

    // Title shown above the dialog's lines.
    static String currentHeroName;

    // Message text lines for each option row.
    static String[] messages = new String[8];

    // Action codes mapped to each option row in the dialog box.
    static byte[] optionTargets = new byte[8];

    // Item record offset or unit index the dialog acts on.
    static int score;

    // Number of visible option rows in the dialog box.
    static int lives;

    // Dialog kind; 2 selects the directional menu.
    static int menuState2;

    // Dialog box layout: x, y, width, height and two extra values.
    static int[] layout = new int[6];

    // Selected row, or -1 when the dialog has no selection.
    static int highlightIndex;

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
    static boolean isOver;

    static boolean autoMode;

    static int cursorX;

    static int battleState;

    static int currentScene2;

    // Set once an action has been chosen.
    static boolean actionTaken;

    static boolean canContinue;

    // Multiplier applied to experience gain.
    public static int expMultiplier = 1;

    // When true, shops charge 40% of the price.
    public static boolean discountEnabled = false;

    public static final String[] actionNames = {
        "购买", "卖出", "使用", "技能",
        "取消", "攻击", "逃跑", "防御"
    };

    // Pairs of (name index, action code) for each menu.
    static final short[][] commandTable = {
            {0, 4, 4, 0},
            {1, 5, 4, 0},
            {5, 6, 3, 7, 2, 8, 0, 12, 6, 10, 7, 9, 0, 11}
    };

    // Experience held back per unit slot while at the level cap.
    static int[] comboCounts = new int[4];

    // Selected slot of the directional menu per unit slot.
    static int[] comboTimers = new int[4];

    // Sine table scaled by 1024, one entry per degree.
    public static short[] actionCosts;

    static int bossMaxHp;

    // Opens a pre-defined menu by ID.
    public static void openCommandMenu(int menuIndex, int newScore, int targetSlot) {
        score = newScore;
        // commandTable rows hold pairs of (actionNames index, action code), so i >> 1 is the row
        // number and the row count after the loop is half the row length. Row 2 has 14 values,
        // giving 7 rows, which fits the 8-entry messages array.
        int i = 0;
        while (i < commandTable[menuIndex].length) {
            messages[i >> 1] = actionNames[commandTable[menuIndex][i]];
            optionTargets[i >> 1] = (byte)commandTable[menuIndex][i + 1];
            i += 2;
        }
        // targetSlot below 0 opens the menu without a title; the menu index becomes the dialog
        // kind, so menu 2 is drawn as the directional menu.
        showMenu(i >> 1, targetSlot >= 0 ? texts[targetSlot] : null, 0, menuIndex);
    }

    // Shows a dialog box with the given line count, title, and selection.
    // Positions the box centered on the screen.
    public static void showMenu(int count, String title, int defaultIndex, int state) {
        GameCanvas.clearKeys();
        menuState2 = state;
        currentHeroName = title;
        lives = count;
        // A single line is sized by the font height and longer lists by rowHeight; a title adds
        // one more row. For example 3 lines with a title and rowHeight 20 give 4 * 20 + 15 = 95
        // pixels.
        if (lives == 1) {
            layout[3] = (lives + ((title != null) ? 1 : 0)) * GameCanvas.font.getHeight() + 15;
        } else {
            layout[3] = (lives + ((title != null) ? 1 : 0)) * cardMenu.rowHeight + 15;
        }
        // A dialog without a selection spans the whole screen width; a selectable list is a fixed
        // 160 pixels wide, centred.
        layout[2] = (defaultIndex < 0) ? GameCanvas.screenWidth : 160;
        layout[0] = GameCanvas.centerX - (layout[2] >> 1);
        layout[1] = GameCanvas.centerY - (layout[3] >> 1);
        layout[4] = 0;
        layout[5] = 0;
        actionPending = true;
        highlightIndex = defaultIndex;
        actionType = -1;
        delay = 0;
        // Clearing this flag while the dialog is up is matched by closePanel setting it back to
        // true.
        TileMap.initPending = false;
    }

    // Shows a reward dialog for the given reward type.
    // Types: 0=exp, 1=gold, 2=item, 3=potential energy.
    public static void showReward(int index, int rewardType) {
        int messageCount = 0;

        switch (rewardType) {
            case 0: {
                BattleUnit card = BattleUnit.teams[0][index];
                currentHeroName = texts[card.getStat(8)];
                // Battle experience is split evenly among the team; integer division drops the
                // remainder, and a team count of zero would throw.
                int expGain = BattleUnit.battleStats[0] / BattleUnit.teamCounts[0];

                // Experience above the cap is banked in comboCounts instead of applied, and is
                // added back once the unit can level again.
                if (card.stats[0] > BattleUnit.maxLevel) {
                    comboCounts[card.slotIndex] += expGain;
                    expGain = 0;
                } else if (card.stats[0] == BattleUnit.maxLevel && BattleUnit.hardMode) {
                    comboCounts[card.slotIndex] += expGain;
                    expGain = 0;
                }

                messageCount = 1;

                // At or above the cap, and below cap + 10, outside hard mode, a gain that would
                // pass the cap threshold is banked and the dialog only shows the cap message. The
                // break skips the level-up path, so no experience is applied.
                if ((card.stats[0] >= BattleUnit.maxLevel && card.stats[0] < BattleUnit.maxLevel + 10 && card.stats[1] + expGain * expMultiplier > GameTables.levelThresholds[BattleUnit.maxLevel] && !BattleUnit.hardMode) || (card.stats[0] > BattleUnit.maxLevel && card.stats[0] < BattleUnit.maxLevel + 10 && !BattleUnit.hardMode)) {
                    comboCounts[card.slotIndex] += expGain;
                    messages[0] = "已级上限,右软键商城解除";
                    break;
                }

                // Banked experience is released all at once and the bank is cleared, so it is
                // shown and applied in full together with this battle's gain.
                expGain += comboCounts[card.slotIndex];
                comboCounts[card.slotIndex] = 0;

                messages[0] = new StringBuffer().append("获得经验").append((expMultiplier == 2) ? new StringBuffer().append(expGain).append("*").append(expMultiplier).toString() : new StringBuffer().append(expGain).append("").toString()).append("点").toString();

                int oldLevel = card.stats[0];
                // Remembering kills before the gain lets reward type 3 show the difference as
                // newly earned potential.
                card.extraKills = card.kills;
                int newLevel = card.gainExperience(expGain * expMultiplier);

                if (newLevel > 0) {
                    messageCount++;
                    messages[1] = new StringBuffer().append("升级到").append(newLevel).append("级").toString();

                    int[] items = card.collectItems(oldLevel, newLevel);

                    if (items != null && items.length != 0) {
                        int j = 0;
                        int length = items.length;
                        // A zero entry ends the learned list early. Rows from index 2 on use
                        // messages, so more than 6 learned items would overrun the 8-entry array.
                        while (j < length && items[j] != 0) {
                            messageCount++;
                            // Item ids times 13 give the record offset, since each item record is
                            // 13 shorts long.
                            messages[j + 2] = (new StringBuffer()).append("学会技能:r").append(BattleScreen.getItemName(items[j] * 13)).append("g").toString();
                            j++;
                        }
                    }
                }
                break;
            }

            case 1:
                currentHeroName = null;
                messageCount = 1;
                messages[0] = new StringBuffer().append("获得金钱").append(BattleUnit.battleStats[1]).append("").append("两").toString();
                BattleUnit.gold += BattleUnit.battleStats[1];
                break;

            case 2:
                currentHeroName = null;
                messageCount = 1;
                // Here index points into battleStats at an (item id, count) pair, not at a team
                // slot.
                messages[0] = new StringBuffer().append("获得:").append(getItemName(BattleUnit.battleStats[index] * 13)).append("x").append(BattleUnit.battleStats[index + 1]).toString();
                BattleUnit.addItem(BattleUnit.battleStats[index], BattleUnit.battleStats[index + 1]);
                break;

            case 3: {
                currentHeroName = null;
                messageCount = 0;
                int teamSize = BattleUnit.teamCounts[0];

                for (int j = 0; j < teamSize; j++) {
                    int diff = BattleUnit.getTeamUnit(0, j).kills - BattleUnit.getTeamUnit(0, j).extraKills;
                    if (diff > 0) {
                        messages[messageCount++] = new StringBuffer().append("r").append(texts[BattleUnit.getTeamUnit(0, j).getStat(8)]).append("g获得").append(diff).append("点潜能").toString();
                    }
                }

                // The hint line is always added, so type 3 shows at least one row even when nobody
                // gained potential.
                messages[messageCount++] = "按r1键g可修炼内功";
                break;
            }
        }

        // -1 means no selection, so the box is full width and confirm only closes it.
        showMenu(messageCount, currentHeroName, -1, -2);
    }

    // Shows the task update dialog with a single pre-defined message.
    public static void showTaskText(int taskIndex) {
        currentHeroName = "任务更新";
        // Task texts sit two entries apart starting at 260.
        messages[0] = texts[260 + taskIndex * 2];
        showMenu(1, currentHeroName, -1, -1);
    }

    // Shows a simple one-line message dialog.
    public static void showMessage(String text) {
        messages[0] = text;
        showMenu(1, null, -1, -1);
    }

    public static void showChoice(String title, String optionA, String optionB) {
        messages[0] = optionA;
        messages[1] = optionB;
        showMenu(2, title, 0, -1);
    }

    // -- Dialog box rendering --

    // Renders and handles input for the current dialog.
    // Two rendering modes:
    //   1. menuState2 == 2: directional menu around the centre.
    //   2. menuState2 != 2: simple text dialog box.
    // Key codes: 32768 up, 32769 down, 32770 left, 32771 right, 32772 confirm.
    public static void updateAndDraw(Graphics graphics) {
        GameCanvas.setClipToScreen(graphics);

        if (menuState2 == 2) {
            // In the directional menu, score holds the team slot of the acting unit, and its slot
            // index picks which comboTimers entry keeps the cursor.
            BattleUnit unit = BattleUnit.getTeamUnit(0, score);
            int cx = GameCanvas.centerX;
            int cy = GameCanvas.centerY - 40;

            frameRegion.drawSequence(graphics, 1, cx, cy, false);

            frameSheetFull.setPixelPosition(cx, cy - 76, false);
            frameSheetFull.draw(graphics);

            // Draw the highlight at the selected slot: 0=centre, 1=left, 2=below, 3=above, 4=right, 6=top.
            if (comboTimers[unit.slotIndex] == 0) {
                frameSheetHalf.setPixelPosition(cx, cy, false);
                frameSheetHalf.draw(graphics);
            } else if (comboTimers[unit.slotIndex] == 1) {
                frameSheetHalf.setPixelPosition(cx - 50, cy - 6, false);
                frameSheetHalf.draw(graphics);
            } else if (comboTimers[unit.slotIndex] == 2) {
                frameSheetHalf.setPixelPosition(cx, cy + 45, false);
                frameSheetHalf.draw(graphics);
            } else if (comboTimers[unit.slotIndex] == 3) {
                frameSheetHalf.setPixelPosition(cx, cy - 50, false);
                frameSheetHalf.draw(graphics);
            } else if (comboTimers[unit.slotIndex] == 4) {
                frameSheetHalf.setPixelPosition(cx + 50, cy - 6, false);
                frameSheetHalf.draw(graphics);
            } else if (comboTimers[unit.slotIndex] == 6) {
                frameSheetHalf.setPixelPosition(cx, cy - 96, false);
                frameSheetHalf.draw(graphics);
            }

            // Cyclic directional navigation in menu rendering.
            if (comboTimers[unit.slotIndex] == 0) {
                if (GameCanvas.consumeKey(32771)) {
                    comboTimers[unit.slotIndex] = 4;
                } else if (GameCanvas.consumeKey(32770)) {
                    comboTimers[unit.slotIndex] = 1;
                } else if (GameCanvas.consumeKey(32768)) {
                    comboTimers[unit.slotIndex] = 3;
                } else if (GameCanvas.consumeKey(32769)) {
                    comboTimers[unit.slotIndex] = 2;
                }
            } else if (comboTimers[unit.slotIndex] == 1) {
                if (GameCanvas.consumeKey(32771)) {
                    comboTimers[unit.slotIndex] = 0;
                } else if (GameCanvas.consumeKey(32770)) {
                    comboTimers[unit.slotIndex] = 4;
                } else if (GameCanvas.consumeKey(32768)) {
                    comboTimers[unit.slotIndex] = 3;
                } else if (GameCanvas.consumeKey(32769)) {
                    comboTimers[unit.slotIndex] = 2;
                }
            } else if (comboTimers[unit.slotIndex] == 4) {
                if (GameCanvas.consumeKey(32771)) {
                    comboTimers[unit.slotIndex] = 1;
                } else if (GameCanvas.consumeKey(32770)) {
                    comboTimers[unit.slotIndex] = 0;
                } else if (GameCanvas.consumeKey(32768)) {
                    comboTimers[unit.slotIndex] = 3;
                } else if (GameCanvas.consumeKey(32769)) {
                    comboTimers[unit.slotIndex] = 2;
                }
            } else if (comboTimers[unit.slotIndex] == 2) {
                if (GameCanvas.consumeKey(32771)) {
                    comboTimers[unit.slotIndex] = 4;
                } else if (GameCanvas.consumeKey(32770)) {
                    comboTimers[unit.slotIndex] = 1;
                } else if (GameCanvas.consumeKey(32768)) {
                    comboTimers[unit.slotIndex] = 0;
                } else if (GameCanvas.consumeKey(32769)) {
                    comboTimers[unit.slotIndex] = 6;
                }
            } else if (comboTimers[unit.slotIndex] == 3) {
                if (GameCanvas.consumeKey(32771)) {
                    comboTimers[unit.slotIndex] = 4;
                } else if (GameCanvas.consumeKey(32770)) {
                    comboTimers[unit.slotIndex] = 1;
                } else if (GameCanvas.consumeKey(32768)) {
                    comboTimers[unit.slotIndex] = 6;
                } else if (GameCanvas.consumeKey(32769)) {
                    comboTimers[unit.slotIndex] = 0;
                }
            } else if (comboTimers[unit.slotIndex] == 6) {
                if (GameCanvas.consumeKey(32768)) {
                    comboTimers[unit.slotIndex] = 2;
                } else if (GameCanvas.consumeKey(32769)) {
                    comboTimers[unit.slotIndex] = 3;
                }
            }

            // Confirm in menu rendering.
            if (GameCanvas.consumeKey(32772)) {
                if (comboTimers[unit.slotIndex] >= 0) {
                    // The slot value indexes optionTargets directly, so each reachable slot 0 to 4
                    // and 6 must have a matching code.
                    applySelection(optionTargets[comboTimers[unit.slotIndex]]);
                }
                clearPending();
            }

            return;
        }

        // Simple text dialog box rendering.
        drawFramePanel(graphics, layout[0], layout[1], layout[2], layout[3], false);
        // Only the first four layout values (x, y, width, height) are copied for drawing.
        System.arraycopy(layout, 0, savedBounds, 0, 4);

        int textX = savedBounds[0] + (savedBounds[2] >> 1);
        int textY = savedBounds[1] + 7;

        // Draw the header label.
        if (currentHeroName != null) {
            drawOutlinedText(graphics, currentHeroName, textX, textY, 13226929, 726029, 17);
            textY += cardMenu.rowHeight;
        }

        // Draw each option.
        graphics.setColor(0);

        for (int i = 0; i < lives; i++) {
            if (highlightIndex == i) {
                graphics.setColor(12152111);
                graphics.fillRect(savedBounds[0] + 16, textY, savedBounds[2] - 32, GameCanvas.font.getHeight());
            }

            drawColoredText(graphics, messages[i], textY);
            textY += cardMenu.rowHeight;
        }

        // Handle cursor navigation in simple list.
        if (highlightIndex >= 0) {
            // The cursor wraps over 0..lives; the range is passed as given to wrapIndexRange.
            highlightIndex = handleCursor(highlightIndex, 0, lives, 1); // mode 1: up/down only.
        }

        // Confirm in simple list.
        if (GameCanvas.consumeKey(32772)) {
            // During battle confirming closes the dialog without applying any action.
            if (highlightIndex >= 0 && !BattleUnit.inBattle) {
                applySelection(optionTargets[highlightIndex]);
            }
            clearPending();
        }
    }

    // Draws text with a one-pixel outline.
    public static void drawOutlinedText(Graphics graphics, String text, int x, int y, int fillColor, int outlineColor, int anchor) {
        graphics.setColor(fillColor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);

        graphics.setColor(outlineColor);
        graphics.drawString(text, x, y, anchor);
    }

    // Moves the cursor by one step on key input and keeps it within min and max.
    public static int handleCursor(int cursor, int min, int max, int flags) {
        int delta = 0;

        if ((flags & 1) != 0) {
            // Vertical: up/down keys.
            if (GameCanvas.consumeKey(32768)) {
                // Each accepted keypress sets bossMaxHp to 15.
                bossMaxHp = 15;
                delta = -1;
            } else if (GameCanvas.consumeKey(32769)) {
                bossMaxHp = 15;
                delta = 1;
            }
        }

        if ((flags & 2) != 0) {
            // Horizontal: left/right keys.
            if (GameCanvas.consumeKey(32770)) {
                bossMaxHp = 15;
                delta = -1;
            } else if (GameCanvas.consumeKey(32771)) {
                bossMaxHp = 15;
                delta = 1;
            }
        }

        return (delta != 0) ? MathUtil.wrapIndexRange(cursor + delta, min, max) : cursor;
    }

    // Applies the player's selection to the shop or game state.
    public static void applySelection(int actionCode) {
        actionType = actionCode;

        switch (actionCode) {
            case 4: {
                // Buy: pay the price and add one of the item.
                short cost = GameTables.eventRecords[score + 7];

                // The 40% price uses integer division, so a cost of 12 becomes 48 / 10 = 4. The
                // same expression is checked and then charged, so gold never goes below zero here.
                if ((discountEnabled ? (cost * 4) / 10 : (int)cost) <= BattleUnit.gold) {
                    BattleUnit.gold -= discountEnabled ? (cost * 4) / 10 : (int)cost;
                    BattleUnit.addItem(score / 13, 1);
                }
                break;
            }

            case 5: {
                // Sell: add a fifth of the price as proceeds, remove item.
                short cost = GameTables.eventRecords[score + 7];

                // Both branches give a fifth of the price, rounded down; a cost of 12 sells for 2.
                if (GameTables.eventRecords[score + 6] == 3) {
                    BattleUnit.gold += (cost / 5);
                } else {
                    BattleUnit.gold += (cost / 5);
                }

                // score is a record offset, so score / 13 gives the item id.
                BattleUnit.addItem(score / 13, -1);
                break;
            }
        }

        // Code 0 is treated as no action and leaves actionTaken and canContinue unchanged.
        if (actionCode != 0) {
            actionTaken = true;
            canContinue = false;
        }
    }

    // Returns a record from the data table by index.
    // Maps to three arrays: ParseTable2.table, TableBase.emptyTable, TableExtension.emptyBlocks.
    public static short[] getRecord(int index) {
        // The three tables make one index space; an index past all three throws an array index
        // exception.
        if (index < ParseTable2.table.length) {
            return ParseTable2.table[index];
        } else if (index >= ParseTable2.table.length && index < ParseTable2.table.length + TableBase.emptyTable.length) {
            return TableBase.emptyTable[index - ParseTable2.table.length];
        } else {
            return TableExtension.emptyBlocks[index - ParseTable2.table.length - TableBase.emptyTable.length];
        }
    }

    // Opens the full-screen paged text panel for the given record.
    // Each page takes five record entries: flags, frame, text index, unit id, event value.
    public static void openCharPanel(int recordIndex) {
        charPanelOpen = true;
        TileMap.initPending = false;
        charRecordIndex = recordIndex;
        recordOffset = 0;

        layout[0] = 6;
        layout[1] = 0;
        layout[2] = GameCanvas.screenWidth - 6;
        layout[3] = GameCanvas.screenHeight - 3;
        layout[4] = 0;
        layout[5] = cardMenu.rowHeight * 2 + 30;

        // Bit 1024 of a page's flag entry clear means the portrait is drawn on the left.
        isOver = (getRecord(charRecordIndex)[recordOffset] & 1024) == 0;
        dialogBox.setBounds(layout[0] + 4, layout[3] - layout[5] + 10, layout[2] - 16, cardMenu.rowHeight * 2, 0);
        dialogBox.reset();
        dialogBox.scrollStep = dialogBox.lineHeight * 2;
        dialogBox.centerVertically = false;

        // The first page's text is read from entry 2 directly; this only matches recordOffset + 2
        // because recordOffset was just reset to 0.
        dialogBox.appendText(texts[getRecord(charRecordIndex)[2]], false);
        isOver = (getRecord(charRecordIndex)[0] & 1024) == 0;

        if (getRecord(charRecordIndex)[recordOffset + 3] != -1) {
            BattleUnit bossUnit = (BattleUnit)BattleUnit.getById(getRecord(charRecordIndex)[recordOffset + 3]);

            if (bossUnit != null) {
                // Event 173 is applied to the unit named by the page, with the page's event value,
                // each time a page opens.
                bossUnit.applyEvent(173, getRecord(charRecordIndex)[recordOffset + 4], false, true);
            }
        }

        // Hit regions are swapped for the panel's own set; closePanel puts the saved set back.
        GameCanvas.tileRegions = GameCanvas.hitRegions;
        GameCanvas.hitRegions = actionData[4];
    }

    // Draws the paged text panel and advances it on input.
    public static void drawCharPanel(Graphics graphics) {
        // A negative flag entry means the page has no portrait.
        if (getRecord(charRecordIndex)[recordOffset] >= 0) {
            Sprite iconSprite;

            switch (getRecord(charRecordIndex)[recordOffset] & 255) {
                case 0:
                    iconSprite = buttonRegionA;
                    break;

                case 1:
                    iconSprite = armorIcon;
                    break;

                case 2:
                    iconSprite = buttonRegionC;
                    break;

                case 3:
                    iconSprite = backgroundSheet;
                    break;

                case 5:
                    iconSprite = buttonRegionF;
                    break;

                case 6:
                    iconSprite = buttonRegionD;
                    break;

                case 7:
                    iconSprite = buttonRegionH;
                    break;

                default:
                    iconSprite = buttonRegionA;
                    break;
            }

            if (isOver) {
                iconSprite.drawSequence(graphics, getRecord(charRecordIndex)[recordOffset + 1], 0, GameCanvas.screenHeight - 80, false);
            } else {
                iconSprite.drawSequence(graphics, getRecord(charRecordIndex)[recordOffset + 1], GameCanvas.screenWidth, GameCanvas.screenHeight - 80, true);
            }
        }

        drawFramePanel(graphics, 0, GameCanvas.screenHeight - 80, GameCanvas.screenWidth, 80, true);

        graphics.setColor(0);
        dialogBox.paint(graphics, true);
        GameCanvas.setClipToScreen(graphics);

        // The more-text arrow shows while text remains on this page or more pages follow.
        if (!dialogBox.isAtEnd() || recordOffset < getRecord(charRecordIndex).length - 5) {
            spriteSheet.drawSequence(graphics, 26, GameCanvas.centerX, GameCanvas.screenHeight - 3, false);
        }

        // consumeKey short-circuits, so when down is consumed the confirm key is left for a later
        // frame.
        if (GameCanvas.consumeKey(32769) || GameCanvas.consumeKey(32772)) {
            if (dialogBox.isAtEnd()) {
                // The record is taken as whole pages of 5; a length not a multiple of 5 never
                // matches here and would read past the end.
                if (recordOffset == getRecord(charRecordIndex).length - 5) {
                    closePanel();
                } else {
                    recordOffset += 5;
                    dialogBox.reset();
                    dialogBox.scrollStep = dialogBox.lineHeight * 2;
                    dialogBox.centerVertically = false;

                    isOver = (getRecord(charRecordIndex)[recordOffset] & 1024) == 0;
                    // Only the horizontal bounds are reset; the height values are kept from
                    // openCharPanel.
                    layout[0] = 6;
                    layout[2] = GameCanvas.screenWidth - 6;
                    dialogBox.setBounds(layout[0] + 4, layout[3] - layout[5] + 10, layout[2] - 16, cardMenu.rowHeight * 2, 0);

                    dialogBox.appendText(texts[getRecord(charRecordIndex)[recordOffset + 2]], false);

                    if (getRecord(charRecordIndex)[recordOffset + 3] != -1) {
                        BattleUnit rewardUnit = (BattleUnit)BattleUnit.getById(getRecord(charRecordIndex)[recordOffset + 3]);

                        if (rewardUnit != null) {
                            rewardUnit.applyEvent(173, getRecord(charRecordIndex)[recordOffset + 4], false, true);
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
        GameCanvas.hitRegions = GameCanvas.tileRegions;
    }

    // Sets the mode flag, passes it on to the tile map and resets the counters.
    public static void setAutoMode(boolean autoOn, int width) {
        autoMode = autoOn;
        TileMap.setDarkMode(autoMode);
        cursorX = width;
        battleState = 0;
        scrollOffset = 0;
    }

    public static void initSineTable() {
        actionCosts = new short[360];
        // The loop is a difference-equation oscillator: accum/scale is sin scaled by 1024, and
        // remainder falls by that value each step, so remainder/scale tracks the cosine. Dividing
        // by 57 makes one step close to one degree.
        int scale = 57; // Roughly degrees per radian.
        int remainder = 1024 * scale;
        int accum = 0;
        for (int angle = 0; angle < 360; ++angle) {
            int step = accum / scale;
            actionCosts[angle] = (short) step;
            remainder -= step;
            accum += remainder / scale;
        }
        // Integer rounding drifts over the sweep, so the two axis crossings that matter most are
        // pinned to their exact values; angle 0 already starts at 0 and 90 is left as computed.
        actionCosts[180] = 0;
        actionCosts[270] = -1024;
    }

    /**
     * Index must already be in 0..359; there is no wrapping here.
     */
    public static int sinValue(int i) {
        return actionCosts[i];
    }

    public static short cosValue(int i) {
        // Cosine is read as sine shifted by 90 degrees; the modulo keeps the index in 0..359 only
        // for inputs of 0 or more, since a negative i gives a negative remainder.
        int shifted = (i + 90) % 360;
        return actionCosts[shifted];
    }

    public static boolean hasPendingLevelUp() {
        // Checks the second team; returns on the first unit with the flag set.
        for (int i = 0, n = BattleUnit.teamCounts[1]; i < n; ++i) {
            if (BattleUnit.getTeamUnit(1, i).hasFlag(0, 1)) {
                return true;
            }
        }
        return false;
    }
}
