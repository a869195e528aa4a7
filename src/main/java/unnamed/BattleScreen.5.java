package unnamed;

import javax.microedition.lcdui.Graphics;

public class BattleScreen extends ScreenBase {

    static SpriteSet effectSprite;
    static Sprite spriteSheet;
    public static boolean actionPending;
    static String currentHeroName;
    static String[] messages = new String[8];
    static int menuState2;

    static boolean inSelection = false;
    static int optionIndex;
    static int[] offsetsA = {42, 41, 40, 39};
    static int[] offsetsB = {-2, 54, -3, -56};
    static int[] offsetsC = {-56, -7, 57, -6};
    static int menuState = 0;

    static int[] dotPositions = {0, -27, 15, -21, 25, -9, 25, 8, 16, 21, 0, 27, -16, 22, -25, 9, -24, -9, -15, -21};
    static int attrIndex = 0;
    static final String[] statNames = {"血上限", "攻击力", "蓝上限", "防御力"};
    static final int[] statCaps = {5, 5, 5, 3};

    static Unit rngHelper = null;
    static int holdCounter;
    public static int repeatDelay = 10;
    static int itemOffset;
    static int listCursor;
    static boolean menuActive = true;
    static int focusIndex;
    public static int expMultiplier = 1;
    public static byte flightState = -1;
    public static boolean discountEnabled = false;
    static int[] paletteIndex;
    static boolean insufficientFunds = false;

    // State 0: pick a hero, 1: pick a training type, 2: confirm spending points or gold.
    public static void drawUpgradeMenu(Graphics gfx) {
        drawWindow(gfx, false);
        drawTabs(gfx);
        int[] bounds = new int[6];
        spriteSheet.computeBounds(bounds, 38);
        int spriteX = MainCanvas.centerX + 25;
        int spriteY = 55 + (bounds[3] >> 1);
        int sepY = 55 + bounds[3];
        spriteSheet.drawSequence(gfx, 38, spriteX, spriteY, false);
        gfx.setColor(8692610);
        gfx.fillRect(5, sepY + 5, MainCanvas.screenWidth - 10, 2);
        drawGold(gfx);
        rngHelper = Unit.getTeamUnit(0, holdCounter);
        String text = texts[rngHelper.getStat(8)];
        drawFrame(gfx, 15, 48, 50, 170);
        for (int i = 0; i < Unit.teamCounts[0]; i++) {
            if (i == holdCounter) {
                drawCursorBlink(gfx, 15, 55 + i * 53, 50, 50);
            }
            textRenderers[0].drawText(texts[Unit.getTeamUnit(0, i).getStat(8)], gfx, 20, 100 + i * 52, 20);
            effectSprite.sprite.drawSequence(gfx, 8 + Unit.getTeamUnit(0, i).faceFrame, 38, 80 + i * 52, false);
        }
        drawProgressDots(gfx, spriteX, spriteY, rngHelper);
        if (menuState == 0) {
            gfx.setColor(0);
            String[] wrappedText0 = TextUtils.wrapText(text + ":天运" + rngHelper.trainLevels[0] + "层, 内元" + rngHelper.trainLevels[2] + "层, 阳极" + rngHelper.trainLevels[1] + "层, 阴聚" + rngHelper.trainLevels[3] + "层", MainCanvas.screenWidth - 20, MainCanvas.font);
            for (int i = 0; i < wrappedText0.length; i++) {
                gfx.drawString(wrappedText0[i], 10, sepY + 10 + i * MainCanvas.font.getHeight(), 20);
            }
            drawTextLine(gfx, "上下键可选择主角,确定键可查看内功系统", 10, MainCanvas.screenHeight - 50, MainCanvas.screenWidth - 20, 20);
            if (MainCanvas.consumeKey(16389) || MainCanvas.consumeKey(16388)) {
                menuState = 1;
                menuActive = false;
                repeatDelay = 10;
            }
            if (MainCanvas.consumeKey(16385)) {
                holdCounter++;
                if (holdCounter >= Unit.teamCounts[0]) {
                    holdCounter = 0;
                }
                repeatDelay = 10;
            }
            if (MainCanvas.consumeKey(16384)) {
                holdCounter--;
                if (holdCounter < 0) {
                    holdCounter = Unit.teamCounts[0] - 1;
                }
                repeatDelay = 10;
            }
        } else if (menuState == 1) {
            // pendingKills is used here as the training type index 0..3, and it selects the
            // matching entry of offsetsA, offsetsB and offsetsC.
            spriteSheet.drawSequence(gfx, offsetsA[rngHelper.pendingKills], spriteX + offsetsB[rngHelper.pendingKills], spriteY + offsetsC[rngHelper.pendingKills], false);
            gfx.setColor(0);
            // Each training type i uses attrNames[i * 2] for its name, and its per-level bonus is
            // statCaps[i] percent.
            String detail = text + ":" + attrNames[rngHelper.pendingKills * 2] + "->" + rngHelper.trainLevels[rngHelper.pendingKills] + "层,每层能提升" + statNames[rngHelper.pendingKills] + statCaps[rngHelper.pendingKills] + "%";
            if (rngHelper.trainLevels[rngHelper.pendingKills] > 0) {
                // The total bonus is level times the per-level rate, for example 4 levels of
                // attack at 5% give 20%.
                detail = detail + "共提升了" + (rngHelper.trainLevels[rngHelper.pendingKills] * statCaps[rngHelper.pendingKills]) + "%";
            }
            String[] wrappedText0 = TextUtils.wrapText(detail, MainCanvas.screenWidth - 20, MainCanvas.font);
            for (int i = 0; i < wrappedText0.length; i++) {
                gfx.drawString(wrappedText0[i], 10, sepY + 10 + i * MainCanvas.font.getHeight(), 20);
            }
            drawTextLine(gfx, "左右键可选择类型,确定键可分配点数", 10, MainCanvas.screenHeight - 50, MainCanvas.screenWidth - 20, 20);
            if (MainCanvas.consumeKey(16390)) {
                menuState = 0;
                menuActive = true;
                // The type index is reset on leaving, so the next hero opens on the first training
                // type.
                rngHelper.pendingKills = 0;
            }
            if (MainCanvas.consumeKey(16388) || MainCanvas.consumeKey(16389)) {
                // Levels run 0..10, so a type at level 10 cannot be trained and the confirm state
                // is never entered for it.
                if (rngHelper.trainLevels[rngHelper.pendingKills] > 9) {
                    showMessage(attrNames[rngHelper.pendingKills * 2] + "已经满级");
                    return;
                }
                menuState = 2;
            }
            if (MainCanvas.consumeKey(16386)) {
                repeatDelay = 10;
                rngHelper.pendingKills--;
                if (rngHelper.pendingKills < 0) {
                    // Left and right wrap around the four types, so the index always stays within
                    // offsetsA.length.
                    rngHelper.pendingKills = offsetsA.length - 1;
                }
            }
            if (MainCanvas.consumeKey(16387)) {
                repeatDelay = 10;
                rngHelper.pendingKills++;
                if (rngHelper.pendingKills > offsetsA.length - 1) {
                    rngHelper.pendingKills = 0;
                }
            }
        } else if (menuState == 2) {
            int width = MainCanvas.screenWidth;
            int height = 180;
            int px = MainCanvas.centerX - (width >> 1);
            int py = MainCanvas.centerY - (height >> 1);
            fillRectColor(gfx, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, 3164976);
            drawFramePanel(gfx, px, py, width, height, true);
            drawConfirmButtons(gfx, "确定", "返回", MainCanvas.screenWidth, height + 40);
            String currentLevelTexts = "";
            // Missing potential points are paid with 3000 gold each.
            if (rngHelper.kills >= costTable[rngHelper.trainLevels[rngHelper.pendingKills]]) {
                currentLevelTexts = currentLevelTexts + "将使用" + costTable[rngHelper.trainLevels[rngHelper.pendingKills]] + "点潜能";
                currentLevelTexts = currentLevelTexts + "+提升" + attrNames[rngHelper.pendingKills * 2] + "至" + (rngHelper.trainLevels[rngHelper.pendingKills] + 1) + "级";
                currentLevelTexts = currentLevelTexts + "+现有潜能" + rngHelper.kills + "点";
            } else if (rngHelper.kills > 0) {
                // Gold covers only the shortfall: with a cost of 5 and 2 points held, the price is
                // (5 - 2) * 3000 = 9000 gold.
                currentLevelTexts = currentLevelTexts + "潜能点不足,将使用" + rngHelper.kills + "点潜能和" + ((costTable[rngHelper.trainLevels[rngHelper.pendingKills]] - rngHelper.kills) * 3000) + "金币";
                currentLevelTexts = currentLevelTexts + "+提升" + attrNames[rngHelper.pendingKills * 2] + "至" + (rngHelper.trainLevels[rngHelper.pendingKills] + 1) + "级";
                currentLevelTexts = currentLevelTexts + "+现有潜能" + rngHelper.kills + "点,金币" + Unit.gold;
            } else {
                // With no points at all, the whole cost is paid in gold, so a cost of 4 shows 4 *
                // 3000 = 12000 gold.
                currentLevelTexts = currentLevelTexts + "潜能点不足,将使用" + (costTable[rngHelper.trainLevels[rngHelper.pendingKills]] * 3000) + "金币";
                currentLevelTexts = currentLevelTexts + "+提升" + attrNames[rngHelper.pendingKills * 2] + "至" + (rngHelper.trainLevels[rngHelper.pendingKills] + 1) + "级";
                currentLevelTexts = currentLevelTexts + "+现有金币" + Unit.gold;
            }
            drawScrollTextPlus(gfx, currentLevelTexts, px + 10, py + 50, width - 20, height - 60, true);
            if (insufficientFunds) {
                drawFundsWarning(gfx);
            }
            if (MainCanvas.consumeKey(16390)) {
                menuState = 1;
                repeatDelay = 10;
            }
            if (MainCanvas.consumeKey(16389) || MainCanvas.consumeKey(16389)) {
                // The same three cases are tested here as in the text above, so the shown price
                // and the amount charged stay the same.
                if (rngHelper.kills >= costTable[rngHelper.trainLevels[rngHelper.pendingKills]]) {
                    rngHelper.kills -= costTable[rngHelper.trainLevels[rngHelper.pendingKills]];
                } else if (rngHelper.kills > 0) {
                    // On a shortfall nothing is deducted and the level stays unchanged; the
                    // warning flag is only set here and is not cleared in this method.
                    if (Unit.gold < (costTable[rngHelper.trainLevels[rngHelper.pendingKills]] - rngHelper.kills) * 3000) {
                        insufficientFunds = true;
                        return;
                    } else {
                        Unit.gold -= (costTable[rngHelper.trainLevels[rngHelper.pendingKills]] - rngHelper.kills) * 3000;
                        // Mixed payment uses up every potential point, so kills ends at zero
                        // rather than going negative.
                        rngHelper.kills = 0;
                    }
                } else if (Unit.gold < costTable[rngHelper.trainLevels[rngHelper.pendingKills]] * 3000) {
                    insufficientFunds = true;
                    return;
                } else {
                    Unit.gold -= costTable[rngHelper.trainLevels[rngHelper.pendingKills]] * 3000;
                }
                menuState = 1;
                repeatDelay = 10;
                // The level is raised only after payment succeeds, and the cost index is read
                // before the increment, so the charge matches the level shown.
                rngHelper.trainLevels[rngHelper.pendingKills]++;
                // Stats are recalculated on the first unit of team 0 whichever hero is selected,
                // so the new training level only counts once recalcStats applies it.
                Unit.teams[0][0].recalcStats(true);
            }
        }
    }

    // Scrolls the text leftwards inside the clip area, restarting from the right edge.
    public static void drawTextLine(Graphics gfx, String text, int x, int y, int width, int height) {
        gfx.setClip(x, y, width, height);
        int savedColor = gfx.getColor();
        gfx.setColor(0);
        int textWidth = MainCanvas.font.stringWidth(text);
        // repeatDelay is the current x offset of the text. Once the text has scrolled fully off
        // the left edge it restarts at the right edge of the clip, and setting it to 10 elsewhere
        // restarts the scroll near the left.
        if (--repeatDelay + textWidth < 0) {
            repeatDelay = width;
        }
        gfx.drawString(text, x + repeatDelay, y, 20);
        gfx.setColor(savedColor);
        // The clip is reset to the full screen so later drawing is not cut to this line.
        MainCanvas.setClipToScreen(gfx);
    }

    public static void drawProgressDots(Graphics gfx, int x, int y, Unit unit) {
        // At most ten dots are drawn, and dotPositions holds ten x,y pairs as offsets from the
        // centre sprite.
        for (int i = 0; i < unit.trainLevels[unit.pendingKills] && unit.trainLevels[unit.pendingKills] <= 10; i++) {
            spriteSheet.drawSequence(gfx, 35, x + dotPositions[i * 2], y + dotPositions[i * 2 + 1], false);
        }
        // The next-level marker is drawn only below level 10, because index 10 would read past the
        // ten pairs in dotPositions.
        if (unit.trainLevels[unit.pendingKills] < 10) {
            spriteSheet.drawSequence(gfx, 36, x + dotPositions[unit.trainLevels[unit.pendingKills] * 2], y + dotPositions[unit.trainLevels[unit.pendingKills] * 2 + 1], false);
        }
    }

    public static void drawSelectionBar(Graphics gfx, int x, int y, int width) {
        int oldColor = gfx.getColor();
        gfx.setColor(0);
        gfx.drawRect(x + 2, y - 6, width + 1, 3);
        gfx.setColor(oldColor);
    }

    public int typeOf(int slot) {
        // Each item entry spans 13 values, and value 6 of an entry holds its type; any value
        // outside 0..4 gives -1.
        if (ItemTable.entries[slot * 13 + 6] == 0) {
            return 0;
        }
        if (ItemTable.entries[slot * 13 + 6] == 1) {
            return 1;
        }
        if (ItemTable.entries[slot * 13 + 6] == 2) {
            return 2;
        }
        if (ItemTable.entries[slot * 13 + 6] == 3) {
            return 3;
        }
        if (ItemTable.entries[slot * 13 + 6] == 4) {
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
        switch (index) {
            case 0: {
                // While an action is pending every tab except tab 4 shows the pending panel
                // instead of its own content.
                if (actionPending) {
                    drawPendingPanel(gfx);
                    break;
                } else {
                    drawFirstTab(gfx);
                    break;
                }
            }
            case 1: {
                if (actionPending) {
                    drawPendingPanel(gfx);
                    break;
                } else {
                    BattleScreen.drawUpgradeMenu(gfx);
                    break;
                }
            }
            case 2: {
                if (actionPending) {
                    drawPendingPanel(gfx);
                    break;
                } else {
                    drawThirdTab(gfx);
                    break;
                }
            }
            case 3: {
                if (actionPending) {
                    drawPendingPanel(gfx);
                    break;
                } else {
                    drawFourthTab(gfx);
                    break;
                }
            }
            case 4: {
                drawFifthTab(gfx);
                break;
            }
            case 5: {
                if (actionPending) {
                    drawPendingPanel(gfx);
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
        textRenderers[0].drawText(recordTitles[optionIndex], gfx, MainCanvas.centerX, 25, 17);
        int recordCount = saveStrings.length;
        for (int i = 0; i < recordCount; i++) {
            drawFrame(gfx, 15, 50 + 80 * i, MainCanvas.screenWidth - 30, 70);
            gfx.setColor(0);
            // Empty save slots hold the literal text "null" rather than a null reference.
            if (!saveStrings[i].equals("null")) {
                // A saved record holds two lines separated by "t".
                int sep = saveStrings[i].indexOf("t");
                drawOutlinedText(gfx, saveStrings[i].substring(0, sep), 22, 40 + 80 * i + 20, 13226929, 726029, 20);
                drawOutlinedText(gfx, saveStrings[i].substring(sep + 1), 22, 40 + 80 * i + 40, 13226929, 726029, 20);
            } else {
                // The placeholder is centred horizontally, with anchor 17 meaning top and
                // horizontal centre.
                drawOutlinedText(gfx, "暂无记录", MainCanvas.centerX, 30 + 80 * i + (80 - MainCanvas.font.getHeight() >> 1) + 10 + 2, 13226929, 726029, 17);
            }
            if (i == recordIndex) {
                drawCursorBlink(gfx, 15, 50 + 80 * i, MainCanvas.screenWidth - 30, 70);
            }
        }
        if (MainCanvas.consumeKey(16384)) {
            recordIndex--;
            if (recordIndex < 0) {
                recordIndex = recordCount - 1;
            }
        }
        if (MainCanvas.consumeKey(16385)) {
            recordIndex++;
            if (recordIndex > recordCount - 1) {
                recordIndex = 0;
            }
        }
    }

    // Moves the cursor through a list showing at most eight rows, scrolling at the edges.
    public void moveSelection(boolean p1) {
        if (MainCanvas.consumeKey(16384)) {
            // Each key press refreshes both delay counters, so the scrolling help text restarts
            // after a move.
            attrIndex = 20;
            repeatDelay = 20;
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
            if (p1) {
                // The focused index is absolute, meaning the window offset plus the visible row.
                focusIndex = itemOffset + listCursor;
            }
        }
        if (MainCanvas.consumeKey(16385)) {
            attrIndex = 20;
            repeatDelay = 20;
            // The window scrolls down only when the cursor is already on row 7, the last of eight
            // visible rows.
            if (listCursor == 7) {
                itemOffset++;
                // The offset is capped at length - 8 and never falls below zero, so a list of 10
                // entries scrolls to an offset of at most 2.
                if (itemOffset > paletteIndex.length - 7 - 1) {
                    itemOffset = paletteIndex.length - 7 - 1;
                    if (itemOffset < 0) {
                        itemOffset = 0;
                    }
                }
            }
            listCursor++;
            if (listCursor > 7) {
                listCursor = 7;
            }
            // A list shorter than eight rows keeps the cursor on its last entry, or on row 0 when
            // the list is empty.
            if (listCursor > paletteIndex.length - 1) {
                listCursor = paletteIndex.length - 1;
                if (listCursor < 0) {
                    listCursor = 0;
                }
            }
            if (p1) {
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
        while (i < paletteIndex.length) {
            if (i == listCursor) {
                gfx.setColor(13293480);
                gfx.fillRect(xx, startY + spacing * i - MainCanvas.font.getHeight(), MainCanvas.screenWidth - xx * 2, MainCanvas.font.getHeight() + 2);
            }
            gfx.setColor(8692610);
            gfx.drawLine(xx, startY + spacing * i, MainCanvas.screenWidth - (xx + 1), startY + spacing * i);
            i++;
        }
        int row = 0;
        gfx.setColor(0);
        i = 0;
        while (i < paletteIndex.length) {
            gfx.drawString(shopLabels[paletteIndex[i]], xx + 3, startY + spacing * row, 36);
            ++i;
            ++row;
        }
        gfx.setColor(8692610);
        gfx.fillRect(5, startY - 10 + spacing * paletteIndex.length, MainCanvas.screenWidth - 10, 2);
        // The description is looked up through the absolute position, offset plus cursor, and
        // paletteIndex maps that position to a text entry.
        String text = bonusTexts[paletteIndex[listCursor + itemOffset]] + ".";
        switch (listCursor + itemOffset) {
            case 1: {
                // Level-up purchases add 3 levels, so the cap texts appear both at the cap and
                // within 3 levels of it.
                if (Unit.teams[0][0].stats[0] == Unit.maxLevel && Unit.hardMode) {
                    text = "您已经满级,无需再获取";
                    break;
                } else {
                    if (Unit.teams[0][0].stats[0] == Unit.maxLevel && !Unit.hardMode) {
                        text = "您已达到40级等级上限,无法继续获取等级,请先到商城中解除等级上限(满级为99级)";
                        break;
                    }
                    if (Unit.teams[0][0].stats[0] + 3 > Unit.maxLevel && Unit.hardMode) {
                        text = "本游戏满级为99级,您的等级已接近上限,无需再获取等级";
                        break;
                    } else if (Unit.teams[0][0].stats[0] + 3 > Unit.maxLevel && !Unit.hardMode) {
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
                if (Unit.hardMode) {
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
        drawScrollTextPlus(gfx, text, 10, MainCanvas.screenHeight - 120, MainCanvas.screenWidth - 20, 90, true);
        // The level-up report is built once, because the flag is cleared right after. Row 0 shows
        // the level and each learned skill fills the next row until a 0 entry ends the list.
        if (GameState.levelUpPending) {
            int cursor = 0;
            currentHeroName = texts[Unit.teams[0][0].getStat(8)];
            messages[cursor] = "恭喜升级到" + GameState.newLevel + "级";
            ++cursor;
            if (GameState.learnedSkills != null && GameState.learnedSkills.length != 0) {
                int length = GameState.learnedSkills.length;
                i = 0;
                while (i < length) {
                    if (GameState.learnedSkills[i] == 0) {
                        break;
                    } else {
                        ++cursor;
                        // Skill ids are scaled by 13 to reach the start of their item entry.
                        messages[i + 1] = "学会技能:" + getItemName(GameState.learnedSkills[i] * 13);
                    }
                    ++i;
                }
            }
            GameState.levelUpPending = false;
            if (GameState.levelUpData != null) {
                GameState.levelUpData = null;
            }
            showMenu(cursor, currentHeroName, -1, -2);
        }
        moveSelection(true);
        if (MainCanvas.consumeKey(16390)) {
            inSelection = false;
        }
        if (MainCanvas.consumeKey(16389)) {
            // Cases where the feature is already owned or unavailable exit the switch early, so
            // scene 18 is opened only for a purchase that can still be made.
            switch (focusIndex) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5: {
                    if (focusIndex == 0) {
                        GameState.purchaseId = 0;
                    }
                    if (focusIndex == 2) {
                        if (expMultiplier == 2) {
                            break;
                        }
                        GameState.purchaseId = 3;
                    }
                    if (focusIndex == 3) {
                        if (Unit.hardMode) {
                            break;
                        }
                        GameState.purchaseId = 10;
                    }
                    if (focusIndex == 4) {
                        // Flight can be bought only when flightState is 0. The value -1 means the
                        // story has not unlocked it yet and 1 means it is already owned.
                        if (flightState != 0) {
                            break;
                        }
                        GameState.purchaseId = 5;
                    }
                    if (focusIndex == 1) {
                        if (Unit.teams[0][0].stats[0] == Unit.maxLevel) {
                            break;
                        }
                        // This repeats the level-cap check from the description so that a purchase
                        // of 3 levels never passes maxLevel.
                        if (Unit.teams[0][0].stats[0] + 3 > Unit.maxLevel) {
                            break;
                        }
                        GameState.purchaseId = 1;
                    }
                    if (focusIndex == 5) {
                        if (discountEnabled) {
                            break;
                        }
                        GameState.purchaseId = 6;
                    }
                    setScene(18);
                    break;
                }
            }
        }
        drawGold(gfx);
    }

    static boolean isTileAt(int tile) {
        // Pixel positions are shifted right by 4 to give tile coordinates, so tiles are 16 pixels
        // wide.
        return TileMap.tileAt(0, Unit.leader.pixelX >> 4, Unit.leader.pixelY >> 4) == tile;
    }

    static boolean isInMapArea() {
        return TileMap.hasTriggerAt(Unit.leader.location);
    }

    static byte getFlag(int flag) {
        return FlagTable.flags[flag];
    }
}
