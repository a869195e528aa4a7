package unnamed;

import javax.microedition.lcdui.Graphics;

public class BattleScreen extends GameLoader {
	/**
	 * Must match the length of tabNames, because drawTabs indexes it directly.
	 */
	static final int SECTION_COUNT = 6; // 6 top tabs

	static GameObject effectSprite;
	static GameObject auxEffect;
	static GameObject fourthItem;

	static Sprite spriteSheet;
	static Sprite itemIcons;

	static int menuState2;
	static int activeTab;

	static String[] tabNames = { "角色", "内功", "装备", "物品", "任务", "商城" };

	static int blinkFrame;

	int frameCounter = 0; // selected item category row
	int[] cursors = new int[5]; // cursor position in each item category
	int selectedItem; // item id under the cursor

	boolean isDragging = false; // choosing who receives the selected item
	public int targetIndex;

	static boolean isVip = false;
	static boolean menuActive = true;

	// -------- Tab drawing --------
	public static void drawTabs(Graphics graphics) {
		// Tabs are 35 px apart starting at x = 20, so tab 5 sits at x = 195. The active tab uses
		// font 4.
		for (int tabIdx = 0; tabIdx < (BattleScreen.SECTION_COUNT); tabIdx++) {
			if (tabIdx == activeTab) {
				fonts[4].drawText(tabNames[tabIdx], graphics, 20 + 35 * tabIdx,
						25, Graphics.TOP | Graphics.LEFT);
			} else {
				fonts[0].drawText(tabNames[tabIdx], graphics, 20 + 35 * tabIdx,
						25, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/*
	 * Character panel: portrait, name, level, HP/MP/EXP bars, crit/attack/defence
	 */
	public static void drawPlayerPanel(Graphics graphics, int panelX, int panelY, boolean dameged,
			BattleUnit player, int pkar) {
		// --- Header row ---
		if (dameged) {
			fourthItem.setImage(player.unitId + 4, 1039);
			fourthItem.setPosition(panelX + 33, panelY + 50, false);
			fourthItem.draw(graphics);
		} else if (pkar == 0) {
			effectSprite.setImage(player.unitId, 1039);
			effectSprite.setPosition(panelX + 33, panelY + 50, false);
			effectSprite.draw(graphics);
		} else if (pkar == 1) {
			auxEffect.setImage(player.unitId, 1039);
			auxEffect.setPosition(panelX + 33, panelY + 50, false);
			auxEffect.draw(graphics);
		}
		fonts[0]
				.drawText(BattleScreen.texts[(player.getStat(8))], graphics,
						panelX + 7 + 25,
						panelY + 55 + (fonts[0].lineHeight()),
						Graphics.TOP | Graphics.HCENTER);

		// Player level
		if (player.getStat(0) >= 99) {
			player.setStat(0, 99);
		}
		fonts[0].drawText("等级" + player.getStat(0) + "级",
				graphics, panelX + 57, panelY + 10 + (fonts[0].lineHeight()),
				Graphics.TOP | Graphics.LEFT);
		fonts[1].drawText("" + player.getStat(0),
				graphics, panelX + 57 + 28, panelY + 12
						+ (fonts[1].lineHeight()), Graphics.TOP | Graphics.LEFT);

		// --- HP / MP / EXP / Crit / POW / DEF ---
		final int roleInfoGap = 18;
		fonts[0].drawText(
				"体力",
				graphics,
				panelX + 57,
				panelY
						+ 10
						+ roleInfoGap
						+ (fonts[0].lineHeight()),
				Graphics.TOP | Graphics.LEFT);
		fonts[1].drawText(
				player.getStat(10) + "/"
						+ player.getStat(11), graphics,
				panelX + 85, panelY + 12
						+ roleInfoGap + (fonts[1].lineHeight()),
				Graphics.TOP | Graphics.LEFT);
		// Bars are 62 one-pixel segments scaled by current over maximum. For example HP 50 of 200
		// gives 50 * 62 / 200 = 15 segments. Multiplying first keeps integer precision.
		int progressHP = ((player.getStat(10) * 62 / player
				.getStat(11)));
		for (int i = 0; i < 62; i++) {
			if (i < progressHP) {
				spriteSheet.drawSequence(graphics, (34), panelX
						+ 85
						+ i
						* 1, panelY + 12 + roleInfoGap
						+ (fonts[1].lineHeight())
						+ 3, false);
			}
		}
		// MP
		int roleInfoGap2 = 18 * 2;

		fonts[0].drawText(
				"真气",
				graphics,
				panelX + 57,
				panelY
						+ 10
						+ roleInfoGap2
						+ (fonts[0].lineHeight()),
				Graphics.TOP | Graphics.LEFT);
		fonts[1].drawText(
				player.getStat(15) + "/"
						+ player.getStat(16), graphics,
				panelX + 85, panelY + 12
						+ roleInfoGap2
						+ (fonts[1].lineHeight()),
				Graphics.TOP | Graphics.LEFT);
		progressHP = ((player.getStat(15) * 62 / player
				.getStat(16)));
		for (int i = 0; i < 62; i++) {
			if (i < progressHP) {
				spriteSheet.drawSequence(graphics, (33), panelX
						+ 85
						+ i
						* 1, panelY + 12 + roleInfoGap2
						+ (fonts[1].lineHeight())
						+ 3, false);
			}
		}
		// EXP
		int roleInfoGap3 = 18 * 3;
		fonts[0].drawText(
				"经验",
				graphics,
				panelX + 57,
				panelY
						+ 10
						+ roleInfoGap3
						+ (fonts[0].lineHeight()),
				Graphics.TOP | Graphics.LEFT);
		fonts[1].drawText(
				player.getStat(1) + "/"
						+ (player.getStat(0) >= GameTables.levelThresholds.length ? 0 : GameTables.levelThresholds[player.getStat(0)]), graphics,
				panelX + 85, panelY + 12
						+ roleInfoGap3
						+ (fonts[1].lineHeight()),
				Graphics.TOP | Graphics.LEFT);
		progressHP = ((player.getStat(1) * 62 / (player.getStat(0) >= GameTables.levelThresholds.length ? 0 : GameTables.levelThresholds[player.getStat(0)])));
		for (int i = 0; i < 62; i++) {
			if (i < progressHP) {
				spriteSheet.drawSequence(graphics, (32), panelX
						+ 85
						+ i
						* 1, panelY + 12 + roleInfoGap3
						+ (fonts[1].lineHeight())
						+ 3, false);
			}
		}

		// Crit (sum over the equipped items in slots 2, 4 and 6)
		fonts[0].drawText("暴击", graphics, panelX + 153, panelY
				+ 10 + (fonts[0].lineHeight()),
				Graphics.TOP | Graphics.LEFT);
		// Crit is field 11 of the items in stat slots 2, 4 and 6, that is weapon, accessory and
		// shoes.
		int critPower = GameTables.eventRecords[player.getStat(2)
				* 13 + 11]
				+ (GameTables.eventRecords[player.getStat(4)
						* 13 + 11])
				+ GameTables.eventRecords[player.getStat(6)
						* 13 + 11];
		fonts[1].drawText("" + critPower, graphics,
				panelX + 188, panelY + 13
						+ (fonts[1].lineHeight()), Graphics.TOP | Graphics.LEFT);

		fonts[0].drawText("攻击", graphics, panelX + 153, panelY
				+ 28 + (fonts[0].lineHeight()),
				Graphics.TOP | Graphics.LEFT);
		fonts[1].drawText("" + player.getStat(20),
				graphics, panelX + 188, panelY + 31
						+ (fonts[1].lineHeight()), Graphics.TOP | Graphics.LEFT);

		fonts[0].drawText("防御", graphics, panelX + 153, panelY
				+ 46 + (fonts[0].lineHeight()),
				Graphics.TOP | Graphics.LEFT);
		fonts[1].drawText("" + player.getStat(25),
				graphics, panelX + 188, panelY + 49
						+ (fonts[1].lineHeight()), Graphics.TOP | Graphics.LEFT);
		drawGold(graphics);

	}

	// -------- Panel background --------
	public static void fillRect(Graphics graphics, int x, int y, int w, int h) {
		// The previous colour is restored at the end so callers keep their own drawing colour.
		int saveColor = graphics.getColor();
		final int borderColor = 0xE0E6BD;
		final int lightEdge = 0xF7FBE3;
		final int midColor = 0xCAD7A8;
		final int innerInset = 3;
		// Outer border
		graphics.setColor(borderColor);
		// Three layers: a solid border, a lighter 1 px outline inset by 1, and the main fill inset
		// by 3. A 20x20 box gets an 18x18 outline at +1 and a 14x14 fill at +3.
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
		int[] offs = new int[(6)];
		// The counter runs 0 to 8 and resets once it has reached 8. On the frames where it is 0 or
		// 8 the brackets shift 3 px outward, which produces the blink.
		if (blinkFrame++ == 8) {
			blinkFrame = 0;
		}
		// offs[2] is used as the bracket width and offs[3] as the vertical offset of frame 0x0a.
		// The right-hand brackets are placed w - offs[2] from x.
		spriteSheet.computeBounds(offs, 0x0a);
		spriteSheet.drawSequence(
				graphics,
				0x0a,
				x + (blinkFrame % 8 == 0 ? bracketInset : 0),
				y + offs[(3)], false);
		spriteSheet.drawSequence(
				graphics,
				12,
				x + (blinkFrame % 8 == 0 ? bracketInset : 0),
				y + h, false);

		spriteSheet.drawSequence(graphics, 0x0b, x + w - offs[(2)] +
				(blinkFrame % 8 == 0 ? -bracketInset : 0), y + offs[(3)],
				false);

		spriteSheet.drawSequence(graphics, 13, x + w - offs[(2)] +
				(blinkFrame % 8 == 0 ? -bracketInset : 0), y + h, false);
		graphics = null;
	}

	/*
	 * Gold indicator at the bottom of the screen
	 */
	public static void drawGold(Graphics graphics) {
		final int goldY = GameCanvas.screenHeight - 4;

		spriteSheet.drawSequence(graphics, (21), 80, goldY, false);
		fonts[1].drawText("" + BattleUnit.gold, graphics, 100,
				goldY - 1, Graphics.TOP | Graphics.LEFT);
	}

	/*
	 * Footer confirm/back buttons
	 */
	public static void drawConfirmButtons(Graphics graphics, String left, String right,
			int width, int height) {
		final int margin = 0;
		int[] offs = new int[(6)];
		spriteSheet.computeBounds(offs, 0x09);
		// The buttons sit on the lower edge of a box of the given height centred on screen. With a
		// full-screen height this is the screen bottom; with height 220 on a 320 px screen it is
		// 320 - 50 = 270.
		int yyy = ((GameCanvas.screenHeight - 0) - ((GameCanvas.screenHeight - height) >> 1));
		int x1 = (GameCanvas.screenWidth - width) >> 1;
		int x2 = x1 + width;
		// A null or empty label hides that button entirely.
		if (left != null && !"".equals(left)) {
			spriteSheet.drawSequence(graphics, 0x09, x1 + margin, yyy, false);
			fonts[0].drawText(left, graphics, margin + x1 + 6, yyy - 4, Graphics.TOP | Graphics.LEFT);
		}
		if (right != null && !"".equals(right)) {
			spriteSheet.drawSequence(graphics, 0x09, x2 - margin - (offs[(2)]), yyy,
					false);
			fonts[0].drawText(right, graphics,
					x2 - margin - 6, yyy - 4, Graphics.TOP | Graphics.RIGHT);
		}
		offs = null;
		graphics = null;
	}

	public static void drawWindow(Graphics graphics, boolean withGold) {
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

	/**
	 * Index 0 is never counted. Only entries with a positive quantity and a type other than -1 are
	 * counted.
	 */
	public int countOwnedItems() {
		int count = 0;
		for (int i = 1; i < BattleUnit.taskData.length; i++) {
			if (BattleUnit.taskData[i] > 0 && typeOf(i) != -1) { // owned and has a valid type
				count++;
			}
		}
		return count;
	}

	/**
	 * Two modes share this method: while isDragging it draws the recipient picker and handles its
	 * keys, otherwise the item grid. Category lists are rebuilt from BattleUnit.taskData on every
	 * call, so they always match current holdings.
	 */
	public void drawItemScreen(Graphics graphics) {
		/* 物品界面 */
		int[][] str = new int[5][37];
		if (isDragging) {
			{// 窗口总高宽
				final int PW = 240, PH = 180;

				// 居中后的左上角
				final int PX = (GameCanvas.centerX) - (PW / 2);
				final int PY = (GameCanvas.centerY) - (PH / 2);
				fillRectColor(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0x304B30); // 背景纯色

				drawFramePanel(graphics, PX, PY, PW, PH, true);
				// 2) 底部确定/返回
				drawConfirmButtons(graphics, "确定", "返回", PW, PH + 40);

				// One row per member of team 0 at PY + 72 + 26 * i; null members are skipped but
				// still keep their row slot.
				for (int i = 0; i < (BattleUnit.teamCounts[(0)]); ++i) {
					BattleUnit n = BattleUnit.getTeamUnit((0), i);
					if (n == null) {
						continue;
					}
					int difference = 0;
					int difference2 = 0;
					int difference3 = 0;
					int difference4 = 0;
					// 与此人已装备的同类物品比较攻击、防御
					switch (GameTables.eventRecords[selectedItem * 13 + 6]) {
						case 0x00:
							// 武器
							if (GameTables.eventRecords[n.getStat(2) * 13 + 2] > GameTables.eventRecords[selectedItem * 13 + 2]) {
								// A code of 2 means the equipped item's value is higher, 1 means
								// the selected item's is higher; difference4 holds the absolute
								// attack gap. Equal values leave both at 0.
								difference3 = 2;
								difference4 = GameTables.eventRecords[n.getStat(2) * 13 + 2]
										- GameTables.eventRecords[selectedItem * 13 + 2];
							} else if (GameTables.eventRecords[n.getStat(2) * 13 + 2] < GameTables.eventRecords[selectedItem * 13 + 2]) {
								difference3 = 1;
								difference4 = (GameTables.eventRecords[selectedItem * 13 + 2]
										- GameTables.eventRecords[n.getStat(2) * 13 + 2]);
							}
							if (GameTables.eventRecords[n.getStat(2) * 13 + 3] > GameTables.eventRecords[selectedItem * 13 + 3]) {
								// The same 2/1 coding for defence, with the gap in difference2.
								difference = 2;
								difference2 = (GameTables.eventRecords[n.getStat(2) * 13 + 3]
										- GameTables.eventRecords[selectedItem * 13 + 3]);
							} else if (GameTables.eventRecords[n.getStat(2) * 13 + 3] < GameTables.eventRecords[selectedItem * 13 + 3]) {
								difference = 1;
								difference2 = (GameTables.eventRecords[selectedItem * 13 + 3]
										- GameTables.eventRecords[n.getStat(2) * 13 + 3]);
							}
							break;
						case 0x01: // 防具
						case 0x03: // 帽子
							int index = 0;
							if (GameTables.eventRecords[selectedItem * 13 + 6] == 0x01) {
								index = 3;
							} else {
								index = 5;
							}
							if (GameTables.eventRecords[n.getStat(index) * 13 + 2] > GameTables.eventRecords[selectedItem * 13 + 2]) {
								difference3 = 2;
								difference4 = GameTables.eventRecords[n.getStat(index) * 13 + 2]
										- GameTables.eventRecords[selectedItem * 13 + 2];
							} else if (GameTables.eventRecords[n.getStat(index) * 13 + 2] < GameTables.eventRecords[selectedItem * 13 + 2]) {
								difference3 = 1;
								difference4 = (GameTables.eventRecords[selectedItem * 13 + 2]
										- GameTables.eventRecords[n.getStat(index) * 13 + 2]);
							}
							if (GameTables.eventRecords[n.getStat(index) * 13 + 3] > GameTables.eventRecords[selectedItem * 13 + 3]) {
								difference = 2;
								difference2 = (GameTables.eventRecords[n.getStat(index) * 13 + 3]
										- GameTables.eventRecords[selectedItem * 13 + 3]);
							} else if (GameTables.eventRecords[n.getStat(index) * 13 + 3] < GameTables.eventRecords[selectedItem * 13 + 3]) {
								difference = 1;
								difference2 = (GameTables.eventRecords[selectedItem * 13 + 3]
										- GameTables.eventRecords[n.getStat(index) * 13 + 3]);
							}
							break;
						case 0x02: // 饰品
						case 0x04: // 鞋子
							if (GameTables.eventRecords[selectedItem * 13 + 6] == 0x02) {
								index = 4;
							} else {
								index = 6;
							}
							if (GameTables.eventRecords[n.getStat(index) * 13 + 2] > GameTables.eventRecords[selectedItem * 13 + 2]) {
								difference3 = 2;
								difference4 = GameTables.eventRecords[n.getStat(index) * 13 + 2]
										- GameTables.eventRecords[selectedItem * 13 + 2];
							} else if (GameTables.eventRecords[n.getStat(index) * 13 + 2] < GameTables.eventRecords[selectedItem * 13 + 2]) {
								difference3 = 1;
								difference4 = (GameTables.eventRecords[selectedItem * 13 + 2]
										- GameTables.eventRecords[n.getStat(index) * 13 + 2]);
							}
							if (GameTables.eventRecords[n.getStat(index) * 13 + 3] > GameTables.eventRecords[selectedItem * 13 + 3]) {
								difference = 2;
								difference2 = (GameTables.eventRecords[n.getStat(index) * 13 + 3]
										- GameTables.eventRecords[selectedItem * 13 + 3]);
							} else if (GameTables.eventRecords[n.getStat(index) * 13 + 3] < GameTables.eventRecords[selectedItem * 13 + 3]) {
								difference = 1;
								difference2 = (GameTables.eventRecords[selectedItem * 13 + 3]
										- GameTables.eventRecords[n.getStat(index) * 13 + 3]);
							}
							break;
						default:
							break;
					}
					if (i == targetIndex) {
						spriteSheet.drawSequence(graphics, (28), PX + 10, PY
								+ 72 + (26) * i, false);

						// Stats are drawn only when field 9 of the item passes checkCategory for
						// this unit's unitId.
						if (checkCategory(BattleUnit.getTeamUnit((0), targetIndex).unitId,
								GameTables.eventRecords[selectedItem * 13 + 9])) {
							graphics.setColor(0);
							drawBattleStats(graphics, PX - 5, PY, i, selectedItem, n);
						}
					}
					// 展示名字
					fonts[0].drawText(BattleScreen.texts[(n.getStat(8))],
							graphics, PX + 24, PY + 72 + (26)
									* i, 0);

				}
				// Separator lines are drawn for three rows regardless of team size.
				for (int i = 0; i < (3); ++i) {
					graphics.setColor(0x84A382);
					graphics.drawLine(
							PX + 24,
							PY + 72 + (26) * i + 1,
							PX + PW - 24,
							PY + 72 + (26) * i + 1);
				}
				fonts[0].drawText("给谁使用:", graphics, PX + 24, PY
						+ 32, 0);

				// 选择
				if (GameCanvas.consumeKey(16388) || GameCanvas.consumeKey(16389) || GameCanvas.consumeKey(53)) {
					// 卸下此人原有的同类装备，换上选中的物品
					switch (GameTables.eventRecords[selectedItem * 13 + 6]) {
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
							final int i = GameTables.eventRecords[selectedItem * 13 + 6];
							BattleUnit n = BattleUnit.getTeamUnit((0), targetIndex);
							// Read before the slot is cleared, so the old item can be returned to
							// the bag.
							int index = n.getStat(2 + i);
							// Both checks return before any stat or inventory change, so a refused
							// item leaves the unit and bag untouched and the picker stays open.
							// Field 12 is the required level.
							if (!checkCategory(n.unitId, GameTables.eventRecords[selectedItem * 13 + 9])) {
								// 不合适
								showMessage("请选择此人对应的装备");
								return;
							} else if (n.getStat(0) < GameTables.eventRecords[selectedItem * 13 + 12]) {
								showMessage("人物等级不够");
								return;
							}
							// Order matters: empty the slot, return the old item, recalculate,
							// then fit the new item and recalculate again, so each recalc sees a
							// consistent equipment set.
							BattleUnit.getTeamUnit((0), targetIndex).setStat(2 + i, (0));
							// index is the previously equipped item id and may be 0 for an empty
							// slot.
							BattleUnit.addItem(index, 1); // 将装备物品放回背包中
							BattleUnit.getTeamUnit((0), targetIndex).recalcStats(true);
							BattleUnit.getTeamUnit((0), targetIndex).setStat(2 + i, selectedItem);
							BattleUnit.addItem(selectedItem, -1); // 物品栏中移除该物品，并改变状态
							BattleUnit.getTeamUnit((0), targetIndex).recalcStats(true);
							// 若已经全部取出了
							if (BattleUnit.taskData[selectedItem] <= 0
									|| cursors[frameCounter] == str[frameCounter][36]) {
								// 换到当前列表的上一位置
								cursors[frameCounter]--;
								// Clamp so the cursor never goes negative when the list shrinks to
								// its first entry.
								if (cursors[frameCounter] < 0) {
									cursors[frameCounter] = 0;
								}
							}
							isDragging = false;
							break;
						default:
							break;
					}
				}
				if (GameCanvas.consumeKey(16384)) {
					// Up and down wrap through the team: with 3 members, 0 goes to 2 and 2 goes to
					// 0.
					targetIndex--;
					if (targetIndex < 0) {
						targetIndex = BattleUnit.teamCounts[(0)] - 1;
					}
				}
				if (GameCanvas.consumeKey(16385)) {
					targetIndex++;
					if (targetIndex > BattleUnit.teamCounts[(0)] - 1) {
						targetIndex = 0;
					}
				}
				if (GameCanvas.consumeKey(16390)) {
					// 取消
					isDragging = false;
				}
			}
		} else {
			drawWindow(graphics, true);
			drawTabs(graphics);
			final int startX = 27;
			final int startY = 50;

			// 物品格子：7行，每行12格
			for (int j = 0; j < (84); j++) {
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
			fonts[0].drawText("武",
					graphics, 10, startY + 2
							+ (fonts[0].lineHeight()),
					Graphics.TOP | Graphics.LEFT);
			// Labels follow the row mapping used below: weapons take rows 0 to 2, then one row
			// each for armour (row 3, +54), accessory (+72), hat (+90) and shoes (+108).
			fonts[0].drawText("防",
					graphics, 10, startY + 2 + 54
							+ (fonts[0].lineHeight()),
					Graphics.TOP | Graphics.LEFT);
			fonts[0].drawText("饰",
					graphics, 10, startY + 2 + 72
							+ (fonts[0].lineHeight()),
					Graphics.TOP | Graphics.LEFT);
			fonts[0].drawText("帽",
					graphics, 10, startY + 2 + 90
							+ (fonts[0].lineHeight()),
					Graphics.TOP | Graphics.LEFT);
			fonts[0].drawText("鞋",
					graphics, 10, startY + 2 + 108
							+ (fonts[0].lineHeight()),
					Graphics.TOP | Graphics.LEFT);

			// Index 0 is never listed. Each category row holds up to 36 ids in slots 0 to 35, and
			// slot 36 keeps the count.
			for (int i = 1; i < (BattleUnit.taskData).length; i++) {
				// 持有的物品按类型放入对应列表，[36] 存放个数
				if (BattleUnit.taskData[i] > 0) {
					if (isTypeZero(i)) {
						str[0][(36)]++;
						str[0][(str[0][(36)] - 1)] = i;
					} else if (isTypeOne(i)) {
						str[1][(36)]++;
						str[1][(str[1][(36)] - 1)] = i;
					} else if (isTypeTwo(i)) {
						str[2][(36)]++;
						str[2][(str[2][(36)] - 1)] = i;
					} else if (isTypeThree(i)) {
						str[3][(36)]++;
						str[3][(str[3][(36)] - 1)] = i;
					} else if (isTypeFour(i)) {
						str[4][(36)]++;
						str[4][(str[4][(36)] - 1)] = i;
					}
				}
			}
			// This skips at most one empty category per frame, so several empty categories in a
			// row are passed over across successive frames.
			if (frameCounter <= (4) && str[frameCounter][(36)] == 0) {
				frameCounter++;
			}
			if (frameCounter > (4)) {
				frameCounter = 0;
			}
			for (int i = 0; i < str.length; i++) {
				for (int j = 0; j < str[i][(36)]; ++j) {
					// Only the category under the cursor, and only while isVip is set, gets the
					// highlight, the description and the selectedItem update.
					if (frameCounter == i && isVip) {
						graphics.setColor(0);
						graphics.drawRect(
								startX - 1 + cursors[i] % 12 * 17,
								startY - 1 + (i < 1 ? i * 2 : i + 2) * 18 + cursors[i] / 12 * 18,
								17,
								17);
						// 显示物品名与描述
						graphics.drawString(
								texts[(GameTables.eventRecords[str[i][(cursors[i])] * 13 + 4])],
								12,
								startY + 126 + 10,
								Graphics.TOP | Graphics.LEFT);
						// The stat line depends on the category: weapons show attack, armour and
						// hats show defence, accessories and shoes show both. Every category also
						// shows crit (field 11) and crit rate (field 10).
						String description = "";
						switch (i) {
							case 0:
								description = description +
										("攻击:+" + GameTables.eventRecords[str[i][(cursors[i])]
										* 13 + 2]
										+ ","
										+ "暴击:+" + GameTables.eventRecords[str[i][(cursors[i])]
												* 13 + 11]
										+ ","
										+ "暴击率:+"
										+ GameTables.eventRecords[str[i][(cursors[i])]
												* 13 + 10]);
								break;
							case 1:
							case 3:
								description = description +
										("防御:+" + GameTables.eventRecords[str[i][(cursors[i])]
										* 13 + 3]
										+ ","
										+ "暴击:+" + GameTables.eventRecords[str[i][(cursors[i])]
												* 13 + 11]
										+ ","
										+ "暴击率:+"
										+ GameTables.eventRecords[str[i][(cursors[i])]
												* 13 + 10]);
								break;
							case 2:
							case 4:
								description = description +
										("攻击:+" + GameTables.eventRecords[str[i][(cursors[i])]
										* 13 + 2]
										+ ","
										+ "防御:+" + GameTables.eventRecords[str[i][(cursors[i])]
												* 13 + 3]
										+ ","
										+ "暴击:+" + GameTables.eventRecords[str[i][(cursors[i])]
												* 13 + 11]
										+ ","
										+ "暴击率:+"
										+ GameTables.eventRecords[str[i][(cursors[i])]
												* 13 + 10]);
								break;
							default:
								break;
						}

						description = description +
								"," + texts[(GameTables.eventRecords[str[i][(cursors[i])] * 13 + 5])];
						// Wrapped to screen width minus 20, with one font line per piece below the
						// name line.
						String[] results = TextUtils.wrapText(description + "  所需等级:"
								+ GameTables.eventRecords[str[i][(cursors[i])] * 13 + 12],
								GameCanvas.screenWidth - 20, GameCanvas.font);
						for (int k = 0; k < results.length; k++) {
							graphics.drawString(results[k],
									12, startY + 126 + 10
											+ (GameCanvas.font.getHeight() * (k + 1)),
									Graphics.TOP | Graphics.LEFT);
						}

						// Remembered so the picker and the equip step know which item was
						// confirmed.
						selectedItem = str[i][(cursors[i])];
					}

					itemIcons.drawSequence(graphics, GameTables.eventRecords[str[i][j] * 13 + 8],
							startX + 2 + 17
									* (j % 12),
							startY + 2 + (i < 1 ? i * 2 : i + 2) * 18
									+ ((j / 12) * 18), false);
					// 显示个数
					fonts[1].drawText(
							"" + BattleUnit.taskData[str[i][j]], graphics,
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

			if (isVip && !isDragging) {
				// 下一项
				if (GameCanvas.consumeKey(16385)) {
					frameCounter++;
					// Moving right skips empty categories and wraps past 4 back to 0. All cursors
					// reset so none points past a shorter list.
					while (frameCounter <= (4) && str[frameCounter][(36)] == 0) {
						frameCounter++;
					}
					if (frameCounter > (4)) {
						frameCounter = 0;
					}
					cursors[4] = cursors[3] = cursors[2] = cursors[1] = cursors[0] = 0;
				}
				if (GameCanvas.consumeKey(16384)) {
					frameCounter--;
					while (frameCounter >= 0 && str[frameCounter][(36)] == 0) {
						frameCounter--;
					}
					// Moving left past the first non-empty category leaves the grid and hands
					// input back to the menu.
					if (frameCounter < 0) {
						frameCounter = 0;
						isVip = false;
						menuActive = true;
					}
					cursors[4] = cursors[3] = cursors[2] = cursors[1] = cursors[0] = 0;
				}
				if (GameCanvas.consumeKey(16386)) {
					cursors[frameCounter]--;
					if (cursors[frameCounter] < 0) {
						// Left and right wrap inside the category: with 5 items, 0 goes to 4 and 4
						// goes to 0.
						cursors[frameCounter] = str[frameCounter][(36)] - 1;
					}
				}
				if (GameCanvas.consumeKey(16387)) {
					cursors[frameCounter]++;
					if (cursors[frameCounter] >= str[frameCounter][(36)]) {
						cursors[frameCounter] = 0;
					}
				}
				if (GameCanvas.consumeKey(16390)) {
					isVip = false;
					menuActive = true;
					cursors[4] = cursors[3] = cursors[2] = cursors[1] = cursors[0] = 0;
					frameCounter = 0;

				}
				// 是否使用这部分装备
				if (GameCanvas.consumeKey(16389) || GameCanvas.consumeKey(16388)) {
					// The picker opens only when the current category holds something, and always
					// starts on the first team member.
					if (str[frameCounter][(36)] > 0) {
						isDragging = true;
						targetIndex = 0;
					}
				}
			}
			// 金钱
			drawGold(graphics);
		}
	}

}
