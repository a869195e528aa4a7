package unnamed;

import javax.microedition.lcdui.Graphics;

public class BattleScreen extends Screen
{
    static String[][] labelGrid = {
            {"[ ", "] ", "{ ", "} "}
            , {"\u6b66\u5668", "\u76d4\u7532", "\u5750\u9a91"}
    };
    static int[] jumpTable = {0, 18, 18, 24, 24, 18, 30, 16, 0};

    public static boolean actionPending;
    static boolean dialogPending;
    static TextBox dialogBox;
    static Layer spriteSheet;
    static Layer backgroundSheet;
    static int battleState;
    static int level;
    static int energy;
    static int lastHover;
    static int lastSelected = -1;

    static int cursorX;
    static int menuState2;
    static int selectedIndex2;


    // Builds the description line of the item or skill record that starts at index.
    public static String describeEffect(int index, boolean useDiscountPrice)
    {
        String s = texts[GameData.itemData[(index + 4)]];
        switch (GameData.itemData[(index + 6)])
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                s += describePrice(index, useDiscountPrice);
                // Each bonus is printed only when it is positive, so zero or negative fields are
                // left off the line.
                if (GameData.itemData[(index + 2)] > 0) {
                    s += " +\u653b" + GameData.itemData[(index + 2)];
                }
                if (GameData.itemData[(index + 3)] > 0) {
                    s += " +\u9632" + GameData.itemData[(index + 3)];
                }
                if (GameData.itemData[(index + 10)] > 0) {
                    s += " +\u66b4\u51fb\u7387" + GameData.itemData[(index + 10)];
                }
                if (GameData.itemData[(index + 11)] > 0) {
                    s += " +\u66b4\u51fb\u529b" + GameData.itemData[(index + 11)];
                }
                if (GameData.itemData[(index + 12)] > 0) {
                    s += " \u6240\u9700\u7b49\u7ea7:" + GameData.itemData[(index + 12)];
                }
                break;
            case 5:
                s += describePrice(index, useDiscountPrice);
                // For type 5, offset 10 picks the effect kind. It is not a bonus here as it is for
                // types 0 to 4.
                switch (GameData.itemData[(index + 10)])
                {
                    case 0:
                        if (GameData.itemData[(index + 0)] > 0) {
                            // A positive offset 2 or 3 is shown as a flat amount before the
                            // percent, e.g. 50 and 20 give "50+20%".
                            s += " \u6062\u590d\u8840\u6c14" + (GameData.itemData[(index + 2)] > 0 ? new StringBuffer().append(GameData.itemData[(index + 2)]).append("+").toString() : "") + GameData.itemData[(index + 0)] + "%";
                        }
                        if (GameData.itemData[(index + 1)] > 0) {
                            s += " \u6062\u590d\u771f\u6c14" + (GameData.itemData[(index + 3)] > 0 ? new StringBuffer().append(GameData.itemData[(index + 3)]).append("+").toString() : "") + GameData.itemData[(index + 1)] + "%";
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

            // For skills, offset 11 picks the effect kind, and offset 7 is the cost appended at
            // the end instead of a price.
            case -1:
                switch (GameData.itemData[(index + 11)])
                {
                    case 0:
                        // A positive offset 0 is a heal percent. Otherwise it is damage and is
                        // shown negated, so -30 prints as 30%.
                        if (GameData.itemData[(index + 0)] > 0) {
                            s += " \u4f7f\u5df1\u65b9\u5355\u4f53\u52a0\u8840" + (GameData.itemData[(index + 9)] > 0 ? new StringBuffer().append(GameData.itemData[(index + 9)]).append("+").toString() : "") + GameData.itemData[(index + 0)] + "%";
                        } else {
                            s += " \u4f7f\u5bf9\u65b9\u5355\u4f53\u4f24\u5bb3" + (GameData.itemData[(index + 9)] > 0 ? new StringBuffer().append(GameData.itemData[(index + 9)]).append("+").toString() : "") + (-GameData.itemData[(index + 0)]) + "%";
                        }

                        break;
                    case 1:
                        // A duration of zero or less at offset 5 is shown as 2 turns.
                        s = s + " \u5df1\u65b9\u5355\u4f53\u589e\u5f3a\u653b\u51fb" + (GameData.itemData[(index + 5)] > 0 ? GameData.itemData[(index + 5)] : 2) + "\u56de\u5408";
                        break;
                    case 2:
                        s = s + " \u5df1\u65b9\u5355\u4f53\u589e\u5f3a\u9632\u5fa1" + (GameData.itemData[(index + 5)] > 0 ? GameData.itemData[(index + 5)] : 2) + "\u56de\u5408";
                        break;
                    case 3:
                        // Offset 12 picks between the standalone form (1) and the form that adds
                        // damage or heal text first (2). Other values add nothing but the cost.
                        switch (GameData.itemData[(index + 12)])
                        {
                            case 1:
                                // Offset 10 is printed as the success percent of the status.
                                s = s + " \u4e13\u95e8\u6280\u80fd,\u4f7f\u5bf9\u65b9\u5355\u4f53\u4e2d\u6bd2" + (GameData.itemData[(index + 5)] > 0 ? GameData.itemData[(index + 5)] : 2) + "\u56de\u5408(\u6210\u529f\u7387" + GameData.itemData[(index + 10)] + "%)";
                                break;
                            case 2:
                                if (GameData.itemData[(index + 0)] > 0) {
                                    s += " \u4f7f\u5df1\u65b9\u5355\u4f53\u52a0\u8840" + (GameData.itemData[(index + 9)] > 0 ? new StringBuffer().append(GameData.itemData[(index + 9)]).append("+").toString() : "") + GameData.itemData[(index + 0)] + "%";
                                } else {
                                    s += " \u4f7f\u5bf9\u65b9\u5355\u4f53\u4f24\u5bb3" + (GameData.itemData[(index + 9)] > 0 ? new StringBuffer().append(GameData.itemData[(index + 9)]).append("+").toString() : "") + (-GameData.itemData[(index + 0)]) + "%";
                                }

                                s = s + " \u9644\u52a0\u6280\u80fd,\u4f7f\u5bf9\u65b9\u5355\u4f53\u4e2d\u6bd2" + (GameData.itemData[(index + 5)] > 0 ? GameData.itemData[(index + 5)] : 2) + "\u56de\u5408(\u6210\u529f\u7387" + GameData.itemData[(index + 10)] + "%)";
                        }
                        break;
                    case 4:
                        switch (GameData.itemData[(index + 12)])
                        {
                            case 1:
                                s = s + " \u4e13\u95e8\u6280\u80fd,\u4f7f\u5bf9\u65b9\u5355\u4f53\u660f\u7761" + (GameData.itemData[(index + 5)] > 0 ? GameData.itemData[(index + 5)] : 2) + "\u56de\u5408(\u6210\u529f\u7387" + GameData.itemData[(index + 10)] + "%)";
                                break;
                            case 2:
                                if (GameData.itemData[(index + 0)] > 0) {
                                    s += " \u4f7f\u5df1\u65b9\u5355\u4f53\u52a0\u8840" + (GameData.itemData[(index + 9)] > 0 ? new StringBuffer().append(GameData.itemData[(index + 9)]).append("+").toString() : "") + GameData.itemData[(index + 0)] + "%";
                                } else {
                                    s += " \u4f7f\u5bf9\u65b9\u5355\u4f53\u4f24\u5bb3" + (GameData.itemData[(index + 9)] > 0 ? new StringBuffer().append(GameData.itemData[(index + 9)]).append("+").toString() : "") + (-GameData.itemData[(index + 0)]) + "%";
                                }

                                s = s + " \u9644\u52a0\u6280\u80fd,\u4f7f\u5bf9\u65b9\u5355\u4f53\u660f\u7761" + (GameData.itemData[(index + 5)] > 0 ? GameData.itemData[(index + 5)] : 2) + "\u56de\u5408(\u6210\u529f\u7387" + GameData.itemData[(index + 10)] + "%)";
                        }
                        break;
                }
                s += " \u8017\u6c14" + GameData.itemData[(index + 7)];

                break;

            case -2:
                switch (GameData.itemData[(index + 11)])
                {
                    case 0:
                        if (GameData.itemData[(index + 0)] > 0) {
                            s += " \u4f7f\u5df1\u65b9\u5168\u4f53\u52a0\u8840" + (GameData.itemData[(index + 9)] > 0 ? new StringBuffer().append(GameData.itemData[(index + 9)]).append("+").toString() : "") + GameData.itemData[(index + 0)] + "%";
                        } else {
                            s += " \u4f7f\u5bf9\u65b9\u5168\u4f53\u4f24\u5bb3" + (GameData.itemData[(index + 9)] > 0 ? new StringBuffer().append(GameData.itemData[(index + 9)]).append("+").toString() : "") + (-GameData.itemData[(index + 0)]) + "%";
                        }

                        break;
                    case 1:
                        s = s + " \u5df1\u65b9\u5168\u4f53\u589e\u5f3a\u653b\u51fb" + (GameData.itemData[(index + 5)] > 0 ? GameData.itemData[(index + 5)] : 2) + "\u56de\u5408";
                        break;
                    case 2:
                        s = s + " \u5df1\u65b9\u5168\u4f53\u589e\u5f3a\u9632\u5fa1" + (GameData.itemData[(index + 5)] > 0 ? GameData.itemData[(index + 5)] : 2) + "\u56de\u5408";
                        break;
                    case 3:
                        switch (GameData.itemData[(index + 12)])
                        {
                            case 1:
                                s = s + " \u4e13\u95e8\u6280\u80fd,\u4f7f\u5bf9\u65b9\u5168\u4f53\u4e2d\u6bd2" + (GameData.itemData[(index + 5)] > 0 ? GameData.itemData[(index + 5)] : 2) + "\u56de\u5408(\u6210\u529f\u7387" + GameData.itemData[(index + 10)] + "%)";
                                break;
                            case 2:
                                if (GameData.itemData[(index + 0)] > 0) {
                                    s += " \u4f7f\u5df1\u65b9\u5168\u4f53\u52a0\u8840" + (GameData.itemData[(index + 9)] > 0 ? new StringBuffer().append(GameData.itemData[(index + 9)]).append("+").toString() : "") + GameData.itemData[(index + 0)] + "%";
                                } else {
                                    s += " \u4f7f\u5bf9\u65b9\u5168\u4f53\u4f24\u5bb3" + (GameData.itemData[(index + 9)] > 0 ? new StringBuffer().append(GameData.itemData[(index + 9)]).append("+").toString() : "") + (-GameData.itemData[(index + 0)]) + "%";
                                }

                                s = s + " \u9644\u52a0\u6280\u80fd,\u4f7f\u5bf9\u65b9\u5168\u4f53\u4e2d\u6bd2" + (GameData.itemData[(index + 5)] > 0 ? GameData.itemData[(index + 5)] : 2) + "\u56de\u5408(\u6210\u529f\u7387" + GameData.itemData[(index + 10)] + "%)";
                        }
                        break;
                    case 4:
                        switch (GameData.itemData[(index + 12)])
                        {
                            case 1:
                                s = s + " \u4e13\u95e8\u6280\u80fd,\u4f7f\u5bf9\u65b9\u5168\u4f53\u660f\u7761" + (GameData.itemData[(index + 5)] > 0 ? GameData.itemData[(index + 5)] : 2) + "\u56de\u5408(\u6210\u529f\u7387" + GameData.itemData[(index + 10)] + "%)";
                                break;
                            case 2:
                                if (GameData.itemData[(index + 0)] > 0) {
                                    s += " \u4f7f\u5df1\u65b9\u5168\u4f53\u52a0\u8840" + (GameData.itemData[(index + 9)] > 0 ? new StringBuffer().append(GameData.itemData[(index + 9)]).append("+").toString() : "") + GameData.itemData[(index + 0)] + "%";
                                } else {
                                    s += " \u4f7f\u5bf9\u65b9\u5168\u4f53\u4f24\u5bb3" + (GameData.itemData[(index + 9)] > 0 ? new StringBuffer().append(GameData.itemData[(index + 9)]).append("+").toString() : "") + (-GameData.itemData[(index + 0)]) + "%";
                                }

                                s = s + " \u9644\u52a0\u6280\u80fd,\u4f7f\u5bf9\u65b9\u5168\u4f53\u660f\u7761" + (GameData.itemData[(index + 5)] > 0 ? GameData.itemData[(index + 5)] : 2) + "\u56de\u5408(\u6210\u529f\u7387" + GameData.itemData[(index + 10)] + "%)";
                        }
                        break;
                }
                s += " \u8017\u6c14" + GameData.itemData[(index + 7)];
        }
        return s;
    }

    /**
     * Builds the price part of an item line from offset 7.
     */
    public static String describePrice(int itemIndex, boolean useDiscountPrice)
    {
        String s = "";
        if (useDiscountPrice)
        {
            // Both branches give the same result, a fifth of the price, e.g. 100 gives 20.
            if (GameData.itemData[(itemIndex + 6)] == 5) {
                s = s + " \u5356\u4ef7:" + GameData.itemData[(itemIndex + 7)] / 5;
            } else {
                s = s + " \u5356\u4ef7:" + GameData.itemData[(itemIndex + 7)] / 5;
            }
            System.out.println("s::\u5356\u51fa:" + s);
        }
        else
        {
            s = s + " \u4ef7\u683c:" + GameData.itemData[(itemIndex + 7)];
            // Multiplying before dividing keeps precision: 15 gives 6 here, while 15 / 10 * 4
            // would give 4.
            s = s + " \u6253\u6298\u4ef7:" + GameData.itemData[(itemIndex + 7)] * 4 / 10;
        }
        return s;
    }

    /**
     * Sets GameState.initPending so the next init step runs after the pending action is dropped.
     */
    public static void clearPending()
    {
        actionPending = false;
        GameState.initPending = true;
    }


    /**
     * Resets the counters and enters battle state 7 before the team script and stats are applied,
     * so the reward is shown for column 0.
     */
    public static void enterBattle()
    {
        battleState = 7;
        energy = level = 0;
        cursorX = 0;
        BattleUnit.applyTeamScript(0, 7);
        BattleUnit.computeBattleStats();
        showReward(cursorX, 0);
    }

    /**
     * Units are ticked before the counters are zeroed, and state 8 marks the exit.
     */
    public static void exitBattle()
    {
        BattleUnit.tickAllUnits();
        level = energy = cursorX = 0;
        battleState = 8;
    }


    /**
     * Draws floating numbers above a unit. Here damage is the animation frame, not an amount.
     * Calls with a null unit or a frame of zero or less draw nothing.
     */
    public static void drawDamageNumbers(Graphics gc, BattleUnit u, int damage)
    {
        if (u == null) {
            return;
        }
        if (damage <= 0) {
            return;
        }
        // Player-side numbers sit further left (-45) than the other side (-10).
        int textX = u.pixelX - GameState.viewX + (u.isPlayerSide ? -45 : -10);
        // Frames 1 to 8 lift the text by jumpTable values, which makes it bounce. From frame 9 on,
        // the text is pushed 500 pixels down, off screen. A critical hit always uses index 0, so
        // its text does not move.
        int textY = u.pixelY - GameState.viewY - 50 + (damage >= 9 ? 500 : 0) - jumpTable[(BattleUnit.criticalHit ? 0 : damage < 9 ? damage % 9 : 0)];

        if (u.damageDealt != 0) {
            // A positive damageDealt uses the "j" prefix and font 3. A negative one shows its
            // absolute value with the "a" prefix.
            if (u.damageDealt > 0)
            {
                String s = new StringBuffer().append("j").append(u.damageDealt).toString();
                fontSet[3].drawString(s, gc, textX, textY, 20);
            }
            else if (u.damageDealt < 0)
            {
                String s = new StringBuffer().append("a").append(-u.damageDealt).toString();
                // The width is measured with font 2 even when font 4 draws the text.
                int xOffset = fontSet[2].stringWidth(s);
                // On a critical hit, every third frame switches to font 4, so the number flashes.
                fontSet[(BattleUnit.criticalHit && damage % 3 == 0 ? 4 : 2)].drawString(s, gc, textX + (xOffset >> 1), textY, 3);
            }

        }

        // The tick result is drawn 30 pixels below the damage line, so both can show at once.
        if (u.lastTickResult != 0)
        {
            String s;
            if (u.lastTickResult < 0) {
                s = new StringBuffer().append("a").append(-u.lastTickResult).toString();
            } else {
                s = new StringBuffer().append("j").append(u.lastTickResult).toString();
            }
            fontSet[3].drawString(s, gc, textX, textY + 30, 20);
        }
    }

    /**
     * Picks the next acting unit of team 0, unless keepSelected is set or none is left. In that
     * case team 1's turn is set up: statuses are ticked and positions are reset before the chosen
     * unit is returned.
     */
    public static BattleUnit selectCharacter(boolean keepSelected)
    {
        int idx = BattleUnit.scanTeam(0, selectedUnit, (byte)4, 0);
        if ((!keepSelected) && (idx != -1))
        {
            battleState = 0;
            selectedUnit = idx;
        }
        else
        {
            idx = BattleUnit.findUnitIndex(1, (byte)4);
            // If team 1 has no unit, battle state 0 continues with team 0. Otherwise state 100
            // hands the turn to team 1.
            if (idx == -1)
            {
                selectedUnit = BattleUnit.findUnitIndex(0, (byte)4);
                battleState = 0;
                tickStatusTimers(1);
                tickPoison(0);
            }
            else
            {
                selectedUnit = 0;
                selectedIndex2 = BattleUnit.findUnitIndex(1, (byte)4);
                battleState = 100;
                tickStatusTimers(1);
                tickPoison(0);
            }
        }
        BattleUnit.resetPositions(1);
        BattleUnit.resetPositions(0);
        return BattleUnit.getTeamUnit(0, selectedUnit);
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
                // The masks clear single bits: -2 clears bit 0, -9 clears bit 3 and -5 clears bit
                // 2.
                u.stateFlags &= -2;
            }
            if ((u.burning) && (--u.burnPower < 0))
            {
                u.burning = false;
                u.stateFlags &= -9;
                u.effectChanged = true;
            }
            if ((u.poisoned) && (--u.poisonPower < 0))
            {
                u.poisoned = false;
                u.stateFlags &= -5;
                u.effectChanged = true;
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
                    // Integer division drains nothing while a stat is below 34, e.g. 33 * 3 / 100
                    // is 0.
                    u.addStat(15, -u.getStat(15) * 3 / 100);
                    u.addStat(10, -u.getStat(10) * 3 / 100);
                }
                else
                {
                    u.stunned = false;
                    // -3 clears bit 1 of stateFlags.
                    u.stateFlags &= -3;
                }
            }
        }
    }

    /**
     * The box is created once and laid out only while dialogPending is set. The first call must
     * therefore have dialogPending true, or dialogBox is still null when it is painted.
     */
    public static void drawDialog(Graphics gc, String dialogText, String leftLabel, String rightLabel, boolean substitute0)
    {
        if (dialogPending)
        {
            dialogPending = false;
            if (dialogBox == null) {
                dialogBox = new TextBox(20, 0, MainCanvas.font);
            }
            dialogBox.setBounds(10, 10, MainCanvas.screenWidth - 20, MainCanvas.screenHeight - dialogBox.lineHeight - 20, 10);

            dialogBox.clear();
            dialogBox.setAnchor(17);
            dialogBox.setText(dialogText, false);
        }
        // When substitute0 is set, the screen is filled with black before the text is drawn.
        if (substitute0) {
            fillRectColor(gc, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, 0);
        }
        // 16777215 is 0xFFFFFF, white.
        gc.setColor(16777215);
        dialogBox.paint(gc, false);
        MainCanvas.resetClip(gc);
        if (leftLabel != null) {
            drawOutlinedText(gc, leftLabel, 2, MainCanvas.screenHeight - dialogBox.lineHeight, 13226929, 726029, 20);
        }
        if (rightLabel != null) {
            drawOutlinedText(gc, rightLabel, MainCanvas.screenWidth - 2, MainCanvas.screenHeight - dialogBox.lineHeight, 13226929, 726029, 24);
        }
    }

    /**
     * A name index of -1 means the record has no name and gives an empty string.
     */
    public static String getItemName(int itemIndex)
    {
        int name = (GameData.itemData[(itemIndex + 4)]);
        if (name == -1)
        {
            return "";
        }
        return texts[name];
    }

    /**
     * Lists the nonzero values among the first four fields, each prefixed by its label from
     * labelGrid[0]. Positive values get an explicit "+".
     */
    public static String describeStats(int itemIndex)
    {
        StringBuffer sb = new StringBuffer(30);
        for (int i = 0; i < 4; i++)
        {
            int v = GameData.itemData[(itemIndex + i)];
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
     * The step is a sixteenth of the width, e.g. 240 gives 15 pixels per frame. lastSelected
     * counts from 0.
     */
    public static void startTransition()
    {
        lastSelected = 0;
        lastHover = MainCanvas.screenWidth >> 4;
        GameState.initPending = false;
    }

    // Slides alternating black stripes across the screen; the scene is swapped once they cover it.
    public static void drawTransition(Graphics gc)
    {
        lastSelected += lastHover;
        MainCanvas.resetClip(gc);
        gc.setColor(0);
        // Adding 8 before dividing covers a partly visible last row, e.g. a height of 320 gives 41
        // rows.
        for (int i = 0; i < (MainCanvas.screenHeight + 8) / 8; i++) {
            if ((i & 0x1) == 0) {
                // Even rows slide in from the left and odd rows from the right. The extra
                // lastHover of width leaves no gap at the edge.
                gc.fillRect(lastSelected - MainCanvas.screenWidth, i * 8, MainCanvas.screenWidth + lastHover, 8);
            } else {
                gc.fillRect(MainCanvas.screenWidth - lastSelected, i * 8, MainCanvas.screenWidth + lastHover, 8);
            }
        }
        if (lastSelected >= MainCanvas.screenWidth)
        {
            // lastSelected moves in whole steps, so this window is hit on exactly one frame, the
            // one where the stripes first cover the screen. The unit is moved there, unseen.
            if (lastSelected < MainCanvas.screenWidth + lastHover)
                BattleUnit.activeUnit.moveToAlly();
            else if (lastSelected >= MainCanvas.screenWidth * 2)
            {
                lastSelected = -1;
                GameState.initPending = true;
            }
        }
    }


    /**
     * Returns true only when 0 < roll < percent, so a roll of 0 always fails and a percent of 1 or
     * less never succeeds.
     */
    public static boolean rollChance(int percent)
    {
        int roll = BattleUnit.randomInt(100);
        if ((roll <= 0) || (roll >= percent)) {
            return false;
        }
        return true;
    }
}
