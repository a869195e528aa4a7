package unnamed;

import javax.microedition.lcdui.Graphics;

public class BattleScreen extends GameLoader {
   static Sprite spriteSheet;
   static Sprite itemIcons;
   static EquipItem cardMenu;
   public static boolean actionPending;
   static int menuState2;
   static boolean autoMode;
   static boolean actionTaken;
   static boolean canContinue;
   static boolean inSubMenu = false;
   int buyCount;
   boolean isSelecting = false;
   static int optionIndex;
   static boolean inSpecialMode = false;
   static int attrIndex = 0;
   public static int repeatDelay = 10;
   static int itemOffset;
   static int listCursor;
   public int targetIndex;
   static boolean buyPending = false;
   static boolean menuActive = true;
   public static byte flightState = -1;
   public static boolean discountEnabled = false;
   static boolean insufficientFunds = false;

   public void drawBattleStats(Graphics graphics, int x, int y, int row, int itemId, BattleUnit battleUnit) {
      String prefix = "";
      int offset = 0;
      // getStatDiff returns equipped minus candidate, so a negative diff is shown as a rise and a
      // positive one as a fall.
      int diff = this.getStatDiff(battleUnit, itemId, 2);
      String attackText;
      if (diff < 0) {
         attackText = prefix + "攻升" + -diff;
      } else if (diff > 0) {
         attackText = prefix + "攻降" + diff;
      } else {
         attackText = prefix + "攻不变";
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

      graphics.drawString(statsText, x + 80, y + 56 + 25 * row, 20);
   }

   // Difference between the stat of the item currently equipped in the item's slot and the given item.
   public int getStatDiff(BattleUnit battleUnit, int itemId, int statIndex) {
      short slot = GameTables.eventRecords[itemId * 13 + 6];
      return GameTables.eventRecords[battleUnit.getStat(2 + slot) * 13 + statIndex]
              - GameTables.eventRecords[itemId * 13 + statIndex];
   }

   /**
    * Only items whose field 6 is 5 or 6 appear in this menu; type 6 is listed but refused on
    * confirm further down.
    */
   public boolean isUsableItem(int itemId) {
      return GameTables.eventRecords[itemId * 13 + 6] != 6 && GameTables.eventRecords[itemId * 13 + 6] != 5 ? false
              : true;
   }

   public int countUsableItems() {
      int i;
      int count = 0;

      // Index 0 of taskData is never counted, so item id 0 is never listed. The same test is
      // repeated in drawItemMenu, and the two must stay in step or the usable array is sized
      // wrong.
      for(i = 1; i < BattleUnit.taskData.length; ++i) {
         if (BattleUnit.taskData[i] > 0 && this.isUsableItem(i)) {
            ++count;
         }
      }

      return count;
   }

   public void drawItemMenu(Graphics graphics) {
      Object selection = null;
      // usable maps grid position to item id, and buyCount indexes into it. The array is rebuilt
      // every frame, so a stack that reaches zero drops out and the items after it shift down one
      // place.
      int[] usable = new int[this.countUsableItems()];
      int count = 0;

      for(int i = 1; i < BattleUnit.taskData.length; ++i) {
         if (BattleUnit.taskData[i] > 0 && this.isUsableItem(i)) {
            usable[count++] = i;
         }
      }

      if (this.isSelecting) {
         int panelWidth = 170;
         int panelHeight = 180;
         int panelX = GameCanvas.centerX - panelWidth / 2;
         int panelY = GameCanvas.centerY - panelHeight / 2;
         fillRectColor(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 3164976);
         drawFramePanel(graphics, panelX, panelY, panelWidth, panelHeight, true);
         drawConfirmButtons(graphics, "确定", "返回", panelWidth, panelHeight + 40);
         // When this field is -2, every party row is highlighted, not just the one at targetIndex.
         boolean highlightAll = GameTables.eventRecords[this.buyCount + 6] == -2;

         for(int row = 0; row < BattleUnit.teamCounts[0]; ++row) {
            BattleUnit battleUnit = BattleUnit.getTeamUnit(0, row);
            if (battleUnit != null) {
               if (row == this.targetIndex || highlightAll) {
                  spriteSheet.drawSequence(graphics, 28, panelX + 10, panelY + 72 + 26 * row, false);
               }

               textRenderers[0].drawText(texts[battleUnit.getStat(8)], graphics, panelX + 24, panelY + 72 + 26 * row, 0);
               drawSelectionBar(graphics, panelX + 85, panelY + 63 + 9 + 26 * row, 50);
               drawSelectionBar(graphics, panelX + 85, panelY + 62 + 26 * row, 50);

               for(int step = 0; step < 50; ++step) {
                  // Both bars are 50 pixels wide, so the fill is current * 50 / max. For example,
                  // 120 of 300 draws 20 steps. Integer division rounds down, so any value under
                  // max / 50 shows as empty.
                  if (step < battleUnit.getStat(10) * 50 / battleUnit.getStat(11)) {
                     spriteSheet.drawSequence(graphics, 34, panelX + 85 + 3 + step, panelY + 59 + 26 * row, false);
                  }

                  if (step < battleUnit.getStat(15) * 50 / battleUnit.getStat(16)) {
                     spriteSheet.drawSequence(graphics, 33, panelX + 85 + 3 + step, panelY + 60 + 9 + 26 * row, false);
                  }
               }
            }
         }

         // Only three separator lines are drawn, which fits the 26-pixel rows for a party of up to
         // three.
         for(int i = 0; i < 3; ++i) {
            graphics.setColor(8692610);
            graphics.drawLine(panelX + 24, panelY + 73 + 26 * i, panelX + panelWidth - 24, panelY + 73 + 26 * i);
         }

         textRenderers[0].drawText("给谁使用：", graphics, panelX + 24, panelY + 32, 0);
         if (GameCanvas.consumeKey(16390)) {
            this.isSelecting = false;
         }

         if (GameCanvas.consumeKey(16384)) {
            // Target selection wraps at both ends over teamCounts[0] entries.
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
            // The item is taken from the stack before the effect is applied, and the usable array
            // is not rebuilt until the next frame.
            --BattleUnit.taskData[usable[this.buyCount]];
            int maxHp = BattleUnit.getTeamUnit(0, this.targetIndex).getStat(11);
            // Restored amount is a percentage of the maximum plus a flat amount. Field 0 is the HP
            // percent and field 2 the flat HP; fields 1 and 3 are the same for MP. For example,
            // with max 200, 10% and 30 flat, the gain is 200 * 10 / 100 + 30 = 50.
            int hpGain = maxHp * GameTables.eventRecords[usable[this.buyCount] * 13 + 0]
                    / 100
                    + GameTables.eventRecords[usable[this.buyCount] * 13 + 0 + 2];
            System.out.println("hp::" + maxHp + ",基数：" + GameTables.eventRecords[usable[this.buyCount]
                    * 13 + 0 + 2]);
            int maxMp = BattleUnit.getTeamUnit(0, this.targetIndex).getStat(16);
            int mpGain = maxMp * GameTables.eventRecords[usable[this.buyCount] * 13 + 1]
                    / 100
                    + GameTables.eventRecords[usable[this.buyCount] * 13 + 1 + 2];
            System.out.println("hp::" + maxHp + ",基数：" + GameTables.eventRecords[usable[this.buyCount]
                    * 13 + 1 + 2]);
            System.out.println("addhp:" + hpGain + ",,addmp::" + mpGain);
            BattleUnit.getTeamUnit(0, this.targetIndex).addStat(10, hpGain);
            BattleUnit.getTeamUnit(0, this.targetIndex).addStat(15, mpGain);
            // Moves the cursor back when the last stack in the list is used up. If no usable items
            // remain, it leaves the item menu and returns control to the outer menu.
            if (BattleUnit.taskData[usable[this.buyCount]] <= 0 && this.buyCount == this.countUsableItems()) {
               --this.buyCount;
               if (this.buyCount < 0) {
                  this.isSelecting = false;
                  buyPending = false;
                  menuActive = true;
               }
            }

            this.isSelecting = false;
         }
      } else {
         drawWindow(graphics, true);
         drawTabs(graphics);
         int gridY = 50;
         int gridX = 10;

         // The background grid is 13 columns by 3 rows, 17 pixels apart across and 21 pixels down.
         // Slot k is drawn at column k % 13 and row k / 13, so more than 39 usable items would be
         // drawn below the grid.
         for(int i = 0; i < 39; ++i) {
            graphics.setColor(8692610);
            graphics.fillRect(gridX + i % 13 * 17, gridY + i / 13 * 21, 16, 16);
            graphics.setColor(13293480);
            graphics.fillRect(gridX + 1 + i % 13 * 17, gridY + 1 + i / 13 * 21, 14, 14);
         }

         for(int slot = 0; slot < usable.length; ++slot) {
            if (slot == this.buyCount && buyPending) {
               graphics.setColor(0);
               graphics.drawRect(gridX - 1 + this.buyCount % 13 * 17, this.buyCount
                       / 13 * 21 + gridY - 1, 17, 17);
               graphics.drawString(texts[GameTables.eventRecords[usable[this.buyCount] * 13
                       + 4]], gridX + 2, gridY + 63 + 10, 20);
               String description = "";
               // Type 5 items build their description from the effect fields, with the price
               // (field 7) put first. Other types use the text entry named in field 5.
               if (GameTables.eventRecords[usable[this.buyCount] * 13 + 6] == 5) {
                  short cureType = GameTables.eventRecords[usable[this.buyCount] * 13 + 10];
                  // Field 10 selects the effect: 0 restores HP and MP, and 1 to 3 clear a status.
                  // Any other value adds nothing beyond the price.
                  switch(cureType) {
                     case 0:
                        if (GameTables.eventRecords[usable[this.buyCount] * 13 + 0] > 0) {
                           description = description + " 恢复血气"
                                   + GameTables.eventRecords[usable[this.buyCount] * 13 + 0 + 2] + "+"
                                   + GameTables.eventRecords[usable[this.buyCount] * 13 + 0] + "%";
                        }

                        if (GameTables.eventRecords[usable[this.buyCount] * 13 + 1] > 0) {
                           description = description + " 恢复真气"
                                   + GameTables.eventRecords[usable[this.buyCount] * 13 + 1 + 2] + "+"
                                   + GameTables.eventRecords[usable[this.buyCount] * 13 + 1] + "%";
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

                  description = "价格:" + GameTables.eventRecords[usable[this.buyCount] * 13 + 7] + description;
               } else {
                  description = description + texts[GameTables.eventRecords[usable[this.buyCount] * 13 + 5]];
               }

               String[] lines = TextUtils.wrapText(description, GameCanvas.screenWidth - (gridX + 2) * 2, GameCanvas.font);

               for(int line = 0; line < lines.length; ++line) {
                  int lineNumber = line + 1;
                  graphics.drawString(lines[line], gridX + 2, gridY + 63 + 10 + GameCanvas.font.getHeight() * lineNumber, 20);
               }
            }

            itemIcons.drawSequence(graphics, GameTables.eventRecords[usable[slot] * 13 + 8], gridX + 2 + 17 * (slot % 13), gridY + 2 + 21 * (slot / 13), false);
            textRenderers[1].drawText(new StringBuffer().append("").append(BattleUnit.taskData[usable[slot]]).toString(), graphics, gridX + 14 + 17 * (slot % 13), gridY + 2 + 12 + 21 * (slot / 13), 24);
         }

         graphics.setColor(8692610);
         graphics.fillRect(5, gridY + 63 + 5, GameCanvas.screenWidth - 10, 2);
         if (buyPending) {
            if (GameCanvas.consumeKey(16386)) {
               // The cursor wraps over the current number of usable items. If there are none, the
               // count minus one leaves buyCount at -1.
               --this.buyCount;
               if (this.buyCount < 0) {
                  this.buyCount = this.countUsableItems() - 1;
               }
            }

            if (GameCanvas.consumeKey(16387)) {
               ++this.buyCount;
               if (this.buyCount > this.countUsableItems() - 1) {
                  this.buyCount = 0;
               }
            }

            if (GameCanvas.consumeKey(16384) || GameCanvas.consumeKey(16390)) {
               buyPending = false;
               menuActive = true;
            }

            if (GameCanvas.consumeKey(16389) || GameCanvas.consumeKey(16388)) {
               // Type 6 items cannot be used here. Items with a nonzero field 10 are refused
               // outside battle, so only plain HP and MP restoratives reach the target picker.
               if (GameTables.eventRecords[usable[this.buyCount] * 13 + 6] == 6) {
                  showMessage("特殊物品,不能使用");
               } else if (GameTables.eventRecords[usable[this.buyCount] * 13 + 10] != 0) {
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
      if (!inSpecialMode) {
         drawWindow(graphics, true);
         textRenderers[0].drawText("系统", graphics, GameCanvas.centerX, 25, 17);

         for(int index = 0; index < optionLabels.length; ++index) {
            String label = optionLabels[index];
            // Option 2 is the sound toggle, so its label gets the current on or off state added.
            if (index == 2) {
               label = label + (soundOn ? "开启" : "关闭");
            }

            textRenderers[0].drawText(label, graphics, GameCanvas.centerX, 80 + 20 * index, 17);
            if (index == optionIndex) {
               int[] bounds = new int[6];
               spriteSheet.computeBounds(bounds, 27);
               // The left marker is offset by its own width from the bounds, so both markers sit
               // 30 pixels from centre.
               spriteSheet.drawSequence(graphics, 27, GameCanvas.centerX - 30 - bounds[2], 80 + 20 * index, false);
               spriteSheet.drawSequence(graphics, 28, GameCanvas.centerX + 30, 80 + 20 * index, false);
            }
         }

         drawGold(graphics);
         if (GameCanvas.consumeKey(16389)) {
            switch(optionIndex) {
               case 0:
               case 1:
                  setScene(19);
                  break;
               case 2:
                  soundOn = !soundOn;
                  if (!soundOn) {
                     stopMusic();
                     break;
                  }

                  // Turning sound back on does not start music while autoMode is set.
                  if (autoMode) {
                     break;
                  }

                  playMusic();
                  break;
               case 3:
                  GameData.targetMode = 0;
                  setScene(18);
                  break;
               case 4:
                  actionTaken = true;
                  canContinue = true;
                  inSpecialMode = true;
                  break;
               case 5:
                  // flightState is -1 before the story unlocks this option and 1 once flight is
                  // owned. Either case shows a message and returns early, which skips the key
                  // handling below for this frame.
                  if (flightState == -1) {
                     showMessage("还未开启剧情");
                     return;
                  }

                  if (flightState == 1) {
                     showMessage("您已经获得了飞行");
                     return;
                  }

                  GameData.targetMode = 5;
                  setScene(18);
                  break;
               case 6:
                  setScene(8);
                  break;
               case 7:
                  setScene(16);
            }
         }

         // Backing out is blocked while actionPending is set.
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
               updateMenu(cardMenu, 7);
            }

            if (!GameCanvas.consumeKey(32772) && !GameCanvas.consumeKey(16389)) {
               if (GameCanvas.consumeKey(16390)) {
                  inSpecialMode = false;
               }
            } else {
               // offset of the selected item's record in the item table
               int record = cardMenu.getSelection(0);
               // With the discount the price is 40%, truncated. For example, a price of 25 becomes
               // 25 * 4 / 10 = 10.
               if (BattleUnit.gold - (discountEnabled ? GameTables.eventRecords[record + 7] * 4 / 10 : (int)GameTables.eventRecords[record + 7]) > 0) {
                  // A bag stack holds at most 99; at 99 the purchase is refused and no gold is
                  // taken.
                  if (BattleUnit.taskData[record / 13] >= 99) {
                     showMessage("包中该物品已满");
                  } else {
                     BattleUnit.gold -= discountEnabled ? GameTables.eventRecords[record + 7] * 4 / 10 : (int)GameTables.eventRecords[record + 7];
                     BattleUnit.addItem(record / 13, 1);
                  }
               } else if (BattleUnit.gold - (discountEnabled ? GameTables.eventRecords[record + 7] * 4 / 10 : (int)GameTables.eventRecords[record + 7]) < 0) {
                  insufficientFunds = true;
               }
            }
         }
      }

   }

   public static boolean isEventFlagSet() {
      return GameData.flags[9];
   }

   public static void drawScrollBar(Sprite sprite, Graphics graphics, int x, int y, int height, int total, int position) {
      int[] capBounds = new int[6];
      sprite.computeBounds(capBounds, 22);
      sprite.drawSequence(graphics, 22, x, y + capBounds[3], false);
      sprite.drawSequence(graphics, 24, x, y + height, false);
      int[] bounds = new int[6];
      sprite.computeBounds(bounds, 23);

      // The track is tiled one pixel per step between the two caps.
      for(int i = 0; i < height - 2 * capBounds[3]; ++i) {
         sprite.drawSequence(graphics, 23, x, y + capBounds[3] + bounds[3] + i, false);
      }

      int thumbOffset = position;
      // Position is capped at total, then scaled across the track length minus the thumb height.
      if (thumbOffset >= total) {
         thumbOffset = total;
      }

      sprite.computeBounds(bounds, 25);
      // For example, a 100-pixel track with 8-pixel caps and a 10-pixel thumb leaves 74 pixels;
      // position 3 of total 4 gives 3 * 74 / 3 = 74, the bottom.
      thumbOffset = thumbOffset * (height - 2 * capBounds[3] - bounds[3]) / (total - 1);
      sprite.drawSequence(graphics, 25, x, y + capBounds[3] + bounds[3] + thumbOffset, false);
   }

   public static void drawListMenu(Graphics graphics) {
      drawWindow(graphics, true);
      drawTabs(graphics);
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
            // Task names and descriptions come in pairs of text entries from 260 upward: entry 260
            // + 2n is the name and 261 + 2n the description.
            graphics.drawString(texts[260 + 2 * Integer.parseInt(BattleUnit.taskList.elementAt(entry).toString())], left + 3, top + 23 * row, 36);
         }

         ++row;
      }

      graphics.setColor(8692610);
      graphics.fillRect(5, top - 10 + 69, GameCanvas.screenWidth - 10, 2);
      graphics.setColor(0);
      // The description is drawn only when the cursor row holds an entry, which covers an empty
      // list and a short final page.
      if (BattleUnit.taskList.size() > 0 && itemOffset + listCursor < BattleUnit.taskList.size()) {
         drawScrollTextPlus(graphics, texts[261 + 2 * Integer.parseInt(BattleUnit.taskList.elementAt(itemOffset + listCursor).toString())], 10, GameCanvas.screenHeight - 190, GameCanvas.screenWidth - 20, 160, true);
      }

      // The window shows three rows. Moving past the top row scrolls itemOffset instead, and it
      // never goes below 0.
      if (GameCanvas.consumeKey(16384)) {
         // Each list move sets attrIndex and repeatDelay to 15.
         attrIndex = 15;
         repeatDelay = 15;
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
         attrIndex = 15;
         repeatDelay = 15;
         if (listCursor == 2) {
            ++itemOffset;
            // itemOffset is kept at or below size minus 3, so the last page stays full. With fewer
            // than three tasks it stays at 0.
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

         // The cursor is kept on an existing entry; for an empty list it rests at 0.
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
      drawFramePanel(graphics, 10, y, GameCanvas.screenWidth - 20, GameCanvas.font.getHeight() * 2 + 10, false);
      graphics.setColor(0);
      String text = "";
      short attack = GameTables.eventRecords[itemId * 13 + 2];
      if (attack != 0) {
         text = text + "攻击:+" + attack + " ";
      }

      short defense = GameTables.eventRecords[itemId * 13 + 3];
      // Both branches add the same defense text, so defense is shown whenever it is nonzero. The
      // same holds for the crit rate below.
      if (defense != 0 && attack != 0) {
         text = text + "防御:+" + defense + " ";
      } else if (defense != 0) {
         text = text + "防御:+" + defense + " ";
      }

      short critPower = GameTables.eventRecords[itemId * 13 + 11];
      if (critPower != 0) {
         text = text + "暴击力:+" + critPower + " ";
      }

      // Field 10 is shown here as crit rate and field 11 as crit power. For consumables, field 10
      // is read as the cure type instead.
      short critRate = GameTables.eventRecords[itemId * 13 + 10];
      if (critRate != 0 && defense != 0) {
         text = text + "暴击率:+" + critRate + " ";
      } else if (critRate != 0) {
         text = text + "暴击率:+" + critRate + " ";
      }

      drawScrollTextPlus(graphics, text, 15, y + 10, GameCanvas.screenWidth - 40, GameCanvas.font.getHeight() + 20, false);
   }

}
