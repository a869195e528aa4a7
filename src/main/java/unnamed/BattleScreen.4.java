package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Team, equipment and skill screen. The two sub-screens and their list positions live in statics,
 * so their state lasts from one paint to the next and is shared by every instance.
 */
public class BattleScreen extends Screen {

    static Sprite spriteSheet;
    static Sprite itemIcons;

    static int menuState2 = 0;
    static String[] equipTabs = {"装备", "技能"};
    static int attrIndex = 0;
    public static int repeatDelay = 10;
    static boolean isBusy = false;
    static boolean isReady = false;
    static int itemOffset = 0;
    static int listCursor = 0;
    public int targetIndex;
    /**
     * Set only while painting the member list, so the equipment and skill views always work on
     * whichever member last held the cursor.
     */
    BattleUnit helperRng = null;   // currently selected team member
    static boolean hasDoubleExp = false;
    static int activeTab2 = 1;

    // =========================
    // 队伍成员选择、装备与技能界面
    // =========================
    public void paintEquipScreen(Graphics graphics) {
        // Running vertical offset. It moves down by 45 and later by 146 as each section is laid
        // out.
        int i1 = 0;
        // hasDoubleExp picks the view. While it is false the member list is shown; keys 16388 or
        // 16389 set it, and key 16390 in the other view clears it.
        if (!hasDoubleExp) {
            // 显示队伍成员
            drawWindow(graphics, true);
            drawTabs(graphics);

            i1 += 45;
            int i2 = 0;
            // Each member gets a 78-pixel frame on an 80-pixel pitch starting at y 50. Member 2,
            // for example, starts at 210.
            for (int i3 = 0; i3 < BattleUnit.teamCounts[0]; i3++) {
                drawFrame(graphics, 10, 50 + 80 * i3, GameCanvas.screenWidth - 20, 78);
                BattleUnit ar1 = BattleUnit.getTeamUnit(0, i3);
                if (i3 == cursor) {
                    drawPlayerPanel(graphics, 1, i1 + 80 * i3, true, ar1, -1);
                    drawCursorBlink(graphics, 10, 50 + 80 * i3, GameCanvas.screenWidth - 20, 78);
                    helperRng = ar1;
                } else {
                    // i2 counts only the members without the cursor, so the panels that are not
                    // highlighted are numbered 0, 1, … in order.
                    int i4 = i2++;
                    drawPlayerPanel(graphics, 1, i1 + 80 * i3, false, ar1, i4);
                }
            }
            // The cursor wraps around at both ends. Moving it resets the list position so the next
            // view opens at the top.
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
                hasDoubleExp = true;
            }

        } else {
            // 显示装备/技能
            if (activeTab2 == 1) {
                // 显示装备
                drawWindow(graphics, true);
                // isBusy switches between the five equipped slots and the list of items that can
                // go into the chosen slot.
                if (!isBusy) {
                    for (int i2 = 1; i2 <= 2; i2++) {
                        if (i2 == activeTab2) {
                            tasks[4].drawText(equipTabs[i2 - 1], graphics, 20 + (38 * (i2 - 1)), 25, 20);
                        } else {
                            tasks[0].drawText(equipTabs[i2 - 1], graphics, 20 + (38 * (i2 - 1)), 25, 20);
                        }
                    }
                    i1 += 45;
                    // getStat(8) indexes texts and is drawn as the member's heading.
                    tasks[0].drawText(texts[helperRng.getStat(8)], graphics, GameCanvas.centerX, i1 + tasks[0].getHeight(), 17);
                    graphics.setColor(8692610);
                    graphics.fillRect(5, i1 + 5 + tasks[0].getHeight(), GameCanvas.screenWidth - 10, 2);
                    // Five slot rows on a 23-pixel pitch. Only the row under listCursor gets the
                    // filled highlight.
                    for (int i2 = 0; i2 < 5; i2++) {
                        if (i2 == listCursor) {
                            graphics.setColor(13293480);
                            graphics.fillRect(67, i1 + 30 + 23 * i2 - 2, GameCanvas.screenWidth - 134 + 30, GameCanvas.font.getHeight() + 2);
                        }
                        graphics.setColor(8692610);
                        graphics.drawLine(67, i1 + 49 + 23 * i2, GameCanvas.screenWidth - 68 + 30, i1 + 49 + 23 * i2);
                    }
                    for (int i2 = 0; i2 < 5; i2++) {
                        graphics.setColor(8692610);
                        graphics.fillRect(33, i1 + 31 + (i2 * 23), 20, 20);
                        graphics.setColor(13293480);
                        graphics.fillRect(34, i1 + 32 + (i2 * 23), 18, 18);
                    }
                    // One fixed icon frame per slot row. The y values step by 23 to match the row
                    // pitch.
                    itemIcons.drawSequence(graphics, 4, 37, i1 + 35, false);
                    itemIcons.drawSequence(graphics, 14, 37, i1 + 35 + 23, false);
                    itemIcons.drawSequence(graphics, 21, 37, i1 + 35 + 46, false);
                    itemIcons.drawSequence(graphics, 24, 37, i1 + 35 + 69, false);
                    itemIcons.drawSequence(graphics, 30, 37, i1 + 35 + 92, false);
                    int i2 = 0;
                    graphics.setColor(0);
                    for (int i3 = 0; i3 < 5; i3++) {
                        // Item records are 13 shorts each, and field 4 is the name index. Slot i
                        // holds the item in stat 2+i; item 3, for example, has its name at index
                        // 43. A value of -1 is drawn as an empty name.
                        short s1 = ItemTable2.eventRecords[(helperRng.getStat(2 + i3) * 13) + 4];
                        graphics.drawString(s1 == -1 ? "" : texts[s1], 67, i1 + 49 + 23 * i3, 36);
                    }
                    // The selected slot's name index also serves as its empty check, so the bonus
                    // text below is built only for a filled slot.
                    short s1 = ItemTable2.eventRecords[(helperRng.getStat(2 + listCursor) * 13) + 4];
                    i1 += 146;
                    graphics.setColor(8692610);
                    graphics.fillRect(5, i1 + tasks[0].getHeight(), GameCanvas.screenWidth - 10, 2);
                    if (s1 != -1) {
                        graphics.setColor(0);
                        String s2 = "";
                        // Which fields are listed depends on the slot. Slot 0 shows fields 2, 11
                        // and 10; slots 1 and 3 show 3, 11 and 10; slots 2 and 4 show 2, 3, 11 and
                        // 10. A zero field is left out.
                        switch (listCursor) {
                            case 0: {
                                short s3 = ItemTable2.eventRecords[(helperRng.getStat(2 + listCursor) * 13) + 2];
                                if (s3 != 0) {
                                    s2 = s2 + "攻击:+" + s3 + " ";
                                }
                                short s4 = ItemTable2.eventRecords[(helperRng.getStat(2 + listCursor) * 13) + 11];
                                if (s4 != 0) {
                                    s2 = s2 + "暴击:+" + s4 + " ";
                                }
                                short s5 = ItemTable2.eventRecords[(helperRng.getStat(2 + listCursor) * 13) + 10];
                                if (s5 != 0) {
                                    s2 = s2 + "暴击率：+" + s5 + "";
                                }
                                break;
                            }
                            case 1:
                            case 3: {
                                short s3 = ItemTable2.eventRecords[(helperRng.getStat(2 + listCursor) * 13) + 3];
                                if (s3 != 0) {
                                    s2 = s2 + "防御:+" + s3 + " ";
                                }

                                short s4 = ItemTable2.eventRecords[(helperRng.getStat(2 + listCursor) * 13) + 11];
                                if (s4 != 0) {
                                    s2 = s2 + "暴击:+" + s4 + " ";
                                }

                                short s5 = ItemTable2.eventRecords[(helperRng.getStat(2 + listCursor) * 13) + 10];
                                if (s5 != 0) {
                                    s2 = s2 + "暴击率：+" + s5 + "";
                                }
                                break;
                            }
                            case 2:
                            case 4: {
                                short s3 = ItemTable2.eventRecords[(helperRng.getStat(2 + listCursor) * 13) + 2];
                                if (s3 != 0) {
                                    s2 = s2 + "攻击:+" + s3 + " ";
                                }
                                short s4 = ItemTable2.eventRecords[(helperRng.getStat(2 + listCursor) * 13) + 3];
                                if (s4 != 0) {
                                    s2 = s2 + "防御:+" + s4 + " ";
                                }
                                short s5 = ItemTable2.eventRecords[(helperRng.getStat(2 + listCursor) * 13) + 11];
                                if (s5 != 0) {
                                    s2 = s2 + "暴击:+" + s5 + " ";
                                }
                                short s6 = ItemTable2.eventRecords[(helperRng.getStat(2 + listCursor) * 13) + 10];
                                if (s6 != 0) {
                                    s2 = s2 + "暴击率：+" + s6 + "%";
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        // The text scrolls inside an 80-pixel box, and '@' forces a line break.
                        drawScrollTextAt(graphics, s2, 10, GameCanvas.screenHeight - 115, GameCanvas.screenWidth - 20, 80, true);

                    }
                    // In the slot view the cursor clamps to 0–4 instead of wrapping. Each press
                    // also reloads attrIndex and repeatDelay.
                    if (GameCanvas.consumeKey(16384)) {
                        attrIndex = 20;
                        repeatDelay = 20;
                        listCursor--;
                        if (listCursor < 0) {
                            listCursor = 0;
                        }
                    }
                    if (GameCanvas.consumeKey(16385)) {
                        attrIndex = 20;
                        repeatDelay = 20;
                        listCursor++;
                        if (listCursor > 4) {
                            listCursor = 4;
                        }
                    }
                    // Opening a slot loads the matching items with refreshPanel(member, slot) and
                    // starts that list at its top.
                    if (GameCanvas.consumeKey(16388) || GameCanvas.consumeKey(16389)) {
                        isBusy = true;
                        refreshPanel(helperRng, listCursor);
                        itemOffset = 0;
                        listCursor = 0;
                    }
                } else {
                    // The number of list rows that fit below the header and above the detail area,
                    // at font height plus 4 each. The loops draw i2+1 rows.
                    int i2 = (GameCanvas.screenHeight - 160) / (GameCanvas.font.getHeight() + 4);
                    drawOutlinedText(graphics, "装备列表", GameCanvas.centerX, 25 - GameCanvas.font.getHeight(), 13226929, 726029, 17);
                    if (this.selectedIds != null && this.selectedIds.length > 0) {
                        // Draws rows itemOffset through itemOffset+i2. Indices past the end of
                        // selectedIds are skipped, so a short list draws fewer rows.
                        for (int i3 = itemOffset; i3 < i2 + itemOffset + 1; i3++) {
                            if (i3 < this.selectedIds.length) {
                                if (itemOffset + listCursor == i3) {
                                    graphics.setColor(13293480);
                                    graphics.fillRect(10, 50 + (GameCanvas.font.getHeight() + 4) * (i3 - itemOffset), GameCanvas.screenWidth - 20, GameCanvas.font.getHeight() + 4);
                                }

                                graphics.setColor(0);
                                String itemName = texts[ItemTable2.eventRecords[this.selectedIds[i3] * 13 + 4]];

                                // taskData holds the count carried for each item id. A count of 0
                                // or less leaves out the "x n" label.
                                byte count = BattleUnit.taskData[this.selectedIds[i3]];
                                if (count > 0) {
                                    graphics.drawString("x " + count + " ", GameCanvas.screenWidth - 10, 50 + (GameCanvas.font.getHeight() + 4) * (i3 - itemOffset) + 3, 24);
                                }

                                graphics.drawString(itemName, 10, 50 + (GameCanvas.font.getHeight() + 4) * (i3 - itemOffset) + 2, 0);
                                graphics.setColor(8692610);
                                graphics.drawLine(10, 50 + (GameCanvas.font.getHeight() + 4) * (i3 - itemOffset + 1) - 2, GameCanvas.screenWidth - 11, 50 + (GameCanvas.font.getHeight() + 4) * (i3 - itemOffset + 1) - 2);
                            }
                        }
                    }
                    for (int i3 = itemOffset; i3 < i2 + itemOffset + 1; i3++) {
                        if (i3 < this.selectedIds.length && itemOffset + listCursor == i3) {
                            drawItemDetail(graphics, 60 + (GameCanvas.font.getHeight() + 4) * (i3 - itemOffset + 1), this.selectedIds[i3]);
                        }
                    }
                    // Equipping needs a non-empty list. The member's stat 0 must reach the item's
                    // field 12, or a message is shown and this frame ends early.
                    if ((GameCanvas.consumeKey(16388) || GameCanvas.consumeKey(16389)) && this.selectedIds != null && this.selectedIds.length > 0) {
                        if (helperRng.getStat(0) < ItemTable2.eventRecords[(this.selectedIds[listCursor + itemOffset] * 13) + 12]) {
                            showMessage("等级不够,无法装备");
                            return;
                        }
                        // 先卸下旧的装备
                        BattleUnit.addItem(helperRng.getStat(2 + ItemTable2.eventRecords[(this.selectedIds[listCursor + itemOffset] * 13) + 6]), 1);
                        // 再装备新的
                        int i3 = this.selectedIds[listCursor + itemOffset];
                        // The old item is returned to the pack before the new one is taken out.
                        // Field 6 of the new item names the slot, so the same slot is swapped.
                        BattleUnit.addItem(i3, -1);
                        // 设置装备
                        helperRng.setStat(2 + ItemTable2.eventRecords[(this.selectedIds[listCursor + itemOffset] * 13) + 6], i3);
                        // 重新计算属性
                        helperRng.recalcStats(true);
                        // The list is rebuilt after the swap, because the counts have changed. The
                        // cursor is then pulled back if the list got shorter.
                        refreshPanel(helperRng, ItemTable2.eventRecords[(this.selectedIds[listCursor + itemOffset] * 13) + 6]);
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
                    // Moving up from the first visible row scrolls the window instead. Both values
                    // clamp at 0.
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
                        // Moving down from the last visible row scrolls, and the offset is capped
                        // so the window never runs past the end of the list. listCursor is then
                        // clamped to both the window and the list length.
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
            // Skill tab. isReady selects the pop-up that chooses a target.
            if (activeTab2 == 2) {
                if (isReady) {
                    int i2 = 170;
                    int i3 = 180;
                    int i4 = GameCanvas.centerX - i2 / 2;
                    int i5 = GameCanvas.centerY - i3 / 2;
                    fillRectColor(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 3164976);
                    drawFramePanel(graphics, i4, i5, i2, i3, true);
                    drawConfirmButtons(graphics, "确定", "返回", i2, i3 + 40);
                    // Field 6 equal to -2 marks a skill that hits every member, so every row gets
                    // the marker.
                    boolean allTargets = ItemTable2.eventRecords[this.selectedIds[listCursor + itemOffset] + 6] == -2;
                    for (int i6 = 0; i6 < BattleUnit.teamCounts[0]; i6++) {
                        BattleUnit ar1 = BattleUnit.getTeamUnit(0, i6);
                        if (ar1 != null) {
                            if (i6 == this.targetIndex || allTargets) {
                                spriteSheet.drawSequence(graphics, 28, i4 + 10, i5 + 72 + 26 * i6, false);
                            }
                            tasks[0].drawText(texts[ar1.getStat(8)], graphics, i4 + 24, i5 + 72 + 26 * i6, 0);
                            drawSelectionBar(graphics, i4 + 85, i5 + 63 + 9 + 26 * i6, 50);
                            drawSelectionBar(graphics, i4 + 85, i5 + 62 + 26 * i6, 50);
                            for (int i7 = 0; i7 < 50; i7++) {
                                // Bars are 50 pixels wide. Stat 10 out of 11 fills one and stat 15
                                // out of 16 fills the other; for example, 30 of 120 lights 12
                                // pixels.
                                if (i7 < ar1.getStat(10) * 50 / ar1.getStat(11)) {
                                    spriteSheet.drawSequence(graphics, 34, i4 + 85 + 3 + i7, i5 + 59 + 26 * i6, false);
                                }
                                if (i7 < ar1.getStat(15) * 50 / ar1.getStat(16)) {
                                    spriteSheet.drawSequence(graphics, 33, i4 + 85 + 3 + i7, i5 + 60 + 9 + 26 * i6, false);
                                }
                            }
                        }
                    }
                    for (int i6 = 0; i6 < 3; i6++) {
                        graphics.setColor(8692610);
                        graphics.drawLine(i4 + 24, i5 + 73 + 26 * i6, i4 + i2 - 24, i5 + 73 + 26 * i6);
                    }
                    tasks[0].drawText("给谁使用:", graphics, i4 + 24, i5 + 32, 0);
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
                    // The cost is field 7. It must be positive and no more than the user's stat
                    // 15. When it cannot be paid nothing happens and the pop-up stays open.
                    if (GameCanvas.consumeKey(16389) || GameCanvas.consumeKey(16388) || GameCanvas.consumeKey(53)) {
                        short s1 = ItemTable2.eventRecords[this.selectedIds[listCursor + itemOffset] + 7];
                        if (helperRng.getStat(15) >= s1 && s1 > 0) {
                            helperRng.addStat(15, -s1);
                            // The amount restored is the percentage in field 0 of stat 11, taken
                            // from the chosen target and given to everyone when the skill hits
                            // all. For example, 25% of 400 gives 100.
                            int i6 = BattleUnit.getTeamUnit(0, targetIndex).getStat(11) * ItemTable2.eventRecords[this.selectedIds[listCursor + itemOffset]] / 100;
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
                        if (i2 == activeTab2) {
                            tasks[4].drawText(equipTabs[i2 - 1], graphics, 20 + (38 * (i2 - 1)), 25, 20);
                        } else {
                            tasks[0].drawText(equipTabs[i2 - 1], graphics, 20 + (38 * (i2 - 1)), 25, 20);
                        }
                    }
                    // The skill list is rebuilt on every frame while this view is shown.
                    refreshPanel(helperRng);
                    int i2 = 40;
                    String s1 = helperRng.getStat(15) + "/" + helperRng.getStat(16);
                    tasks[1].drawText(s1, graphics, GameCanvas.screenWidth - 10, i2 + 19, 24);
                    tasks[0].drawText("真气：", graphics, 22, i2 + 22, 0);
                    drawSelectionBar(graphics, 60, i2 + 5 + 15, 90);
                    for (int i3 = 0; i3 < 90; i3++) {
                        // The 90-pixel bar shows stat 15 out of stat 16.
                        if (i3 < (90 * helperRng.getStat(15)) / helperRng.getStat(16)) {
                            spriteSheet.drawSequence(graphics, 33, 63 + 1 * i3, i2 + 17, false);
                        }
                    }
                    graphics.setColor(8692610);
                    graphics.fillRect(5, i2 + 10 + tasks[0].getHeight(), GameCanvas.screenWidth - 10, 2);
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
                    // Three visible rows starting at itemOffset. Missing entries leave their row
                    // empty but still advance it.
                    for (int i3 = itemOffset; i3 < itemOffset + 3; i3++) {
                        if (i3 < this.selectedIds.length) {
                            graphics.drawString(texts[ItemTable2.eventRecords[this.selectedIds[i3] + 4]], 67, i2 + 49 + 24 * offset, 36);
                        }
                        offset++;
                    }
                    i2 += 100;
                    graphics.setColor(8692610);
                    graphics.fillRect(5, i2 + tasks[0].getHeight(), GameCanvas.screenWidth - 10, 2);
                    graphics.setColor(0);
                    String s2 = "耗真气:" + ItemTable2.eventRecords[this.selectedIds[listCursor + itemOffset] + 7];
                    String s3 = s2;
                    // Field 6 equal to -1 is labelled single-target. Any other value gets the
                    // all-members label.
                    String s4  = s3 + (ItemTable2.eventRecords[this.selectedIds[listCursor + itemOffset] + 6] == -1 ? "单体加血气" : "全体加血气") + ItemTable2.eventRecords[this.selectedIds[listCursor + itemOffset] + 0] + "%";
                    // 逐字绘制，超出宽度时换行
                    int i7 = 0;
                    int i8 =0;

                    // Characters are drawn one at a time. When the running width passes a multiple
                    // of the usable width, the line count goes up and x wraps back to the margin.
                    for(int i9 = 0; i9 < s4.length(); ++i9) {
                        graphics.drawString(String.valueOf(s4.charAt(i9)), 23 + i8 % (GameCanvas.screenWidth - 46), i2 + 20 + i7 * GameCanvas.font.getHeight(), 20);
                        i8 += GameCanvas.font.charWidth(s4.charAt(i9));
                        if (i8 % (GameCanvas.screenWidth - 46) < GameCanvas.font.charWidth(s4.charAt(i9))) {
                            ++i7;
                        }
                    }
                    // Confirming opens the target pop-up, starting at member 0.
                    if (GameCanvas.consumeKey(16388) || GameCanvas.consumeKey(16389)) {
                        isReady = true;
                        targetIndex = 0;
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
                        listCursor++;
                        if (listCursor > 2) {
                            listCursor = 2;
                        }
                        if (listCursor > this.selectedIds.length - 1) {
                            listCursor = this.selectedIds.length - 1;
                        }
                        // Reaching row 2 scrolls the window by one. The offset is capped at
                        // length-3 so three rows stay filled.
                        if (listCursor == 2) {
                            itemOffset++;
                            if (itemOffset > this.selectedIds.length - 3) {
                                itemOffset = this.selectedIds.length - 3;
                            }
                        }
                    }
                }
            }
            // Switching tabs or leaving works only when neither the item list nor the pop-up is
            // open. The tabs wrap between 1 and 2, and leaving returns to the member list.
            if (!isBusy && !isReady) {
                if (GameCanvas.consumeKey(16386)) {
                    attrIndex = 15;
                    repeatDelay = 15;
                    activeTab2--;
                    if (activeTab2 < 1) {
                        activeTab2 = 2;
                    }
                    itemOffset = 0;
                    listCursor = 0;
                }
                if (GameCanvas.consumeKey(16387)) {
                    attrIndex = 15;
                    repeatDelay = 15;
                    activeTab2++;
                    if (activeTab2 > 2) {
                        activeTab2 = 1;
                    }
                    itemOffset = 0;
                    listCursor = 0;
                }
                if (GameCanvas.consumeKey(16390)) {
                    itemOffset = 0;
                    listCursor = 0;
                    hasDoubleExp = false;
                }
            }
        }
    }

    /**
     * Draws wrapped text clipped to the box, with '+' as the break when splitOnPlus is set. Text
     * taller than the box scrolls up one pixel per call through the shared attrIndex, then
     * restarts near the bottom. Text that fits resets attrIndex to 0.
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
            if (2 + lines.length * graphics.getFont().getHeight() > height) {
                attrIndex--;
                if (2 + lines.length * graphics.getFont().getHeight() + attrIndex < 0) {
                    attrIndex = height - graphics.getFont().getHeight();
                }
            } else {
                attrIndex = 0;
            }
            graphics.setColor(0);
            for (int i = 0; i < lines.length; i++) {
                // Only lines that overlap the box at the current scroll position are drawn.
                if ((i + 1) * graphics.getFont().getHeight() + attrIndex > 0 && i * graphics.getFont().getHeight() + attrIndex < height) {
                    graphics.drawString(lines[i], x + 2, y + 2 + i * graphics.getFont().getHeight() + attrIndex, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // Restores the full-screen clip so later drawing is not cut to this box.
        GameCanvas.setClipToScreen(graphics);
    }

    /**
     * Same as drawScrollTextPlus, but breaks on '@'. Because both share attrIndex, switching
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
            if (2 + lines.length * graphics.getFont().getHeight() > height) {
                attrIndex--;
                if (2 + lines.length * graphics.getFont().getHeight() + attrIndex < 0) {
                    attrIndex = height - graphics.getFont().getHeight();
                }
            } else {
                attrIndex = 0;
            }
            graphics.setColor(0);
            for (int i = 0; i < lines.length; i++) {
                if ((i + 1) * graphics.getFont().getHeight() + attrIndex > 0 && i * graphics.getFont().getHeight() + attrIndex < height) {
                    graphics.drawString(lines[i], x + 2, y + 2 + i * graphics.getFont().getHeight() + attrIndex, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        GameCanvas.setClipToScreen(graphics);
    }

}
