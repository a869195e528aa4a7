package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Runs the purchase screen (scene 18): shows the description, sends the purchase through
 * MessageSender, applies it when paid and returns to the scene it came from.
 */
class MessageBox {
	/** The answer of the last purchase, shown as a note until OK is pressed. */
	static boolean hasPending;
	static String pendingInfo;

	static void show(Graphics g) {
		BattleScreen.fillRectColor(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
		if (PurchaseScreen.step == 0) {
			g.setColor(16777215);
			PurchaseScreen.textPager.paint(g, false);
			GameCanvas.setClipToScreen(g);
			int y = GameCanvas.screenHeight - PurchaseScreen.textPager.lineHeight;
			BattleScreen.drawOutlinedText(g, "确定", 2, y, 13226929, 726029, 20);
			BattleScreen.drawOutlinedText(g, "返回", GameCanvas.screenWidth - 2, y, 13226929, 726029, 24);
			// Either confirm code sends the purchase, and 16390 backs out without paying.
			if (GameCanvas.consumeKey(16389) || GameCanvas.consumeKey(32772)) {
				MessageSender.send();
				// Step 1 no longer reads these keys, so the purchase is sent only once.
				PurchaseScreen.step = 1;
			} else if (GameCanvas.consumeKey(16390)) {
				finish(false, null);
			}
		} else {
			BattleScreen.drawOutlinedText(g, "短信发送中...", GameCanvas.centerX, GameCanvas.centerY, 13226929, 726029, 17);
			// An answer of 0 means still waiting. Any value other than 1 counts as refused.
			if (MessageSender.answer != 0) {
				boolean paid = MessageSender.answer == 1;
				finish(paid, paid ? "购买成功" : "购买失败");
			}
		}
	}

	/** Applies the purchase only when paid; a refused revive or "灭" is undone. */
	static void finish(boolean paid, String note) {
		PurchaseScreen.active = false;
		PurchaseScreen.dialogOpen = paid;
		BattleScreen.setScene(BattleScreen.selectedIndex);
		int item = PurchaseScreen.itemIndex;
		if (paid) {
			switch (item) {
				case 0:
				case 2:
					BattleUnit.gold += 10000;
					break;
				case 1:
					// Every member gains the exp for 3 levels; the mall reports the leader's.
					for (int i = 0; i < BattleUnit.teamCounts[0]; i++) {
						BattleUnit u = BattleUnit.teams[0][i];
						int lv = u.stats[0];
						// The sum is what is missing to reach lv + 3. For example, at level 1 with
						// stats[1] at 5: 20 + 40 + 80 - 5 = 135.
						int exp = -u.stats[1];
						// The loop stops at maxLevel, so near the cap fewer than 3 levels and less
						// exp are given.
						for (int l = lv; l < lv + 3 && l < BattleUnit.maxLevel; l++) {
							exp += GameTables.levelExp[l];
						}
						u.gainExperience(exp);
						// collectItems gets the old and the new level. Its result is kept only for
						// the leader.
						int[] learned = u.collectItems(lv, u.stats[0]);
						if (i == 0) {
							LevelUpInfo.newLevel = u.stats[0];
							LevelUpInfo.learnedSkills = learned;
						}
					}
					break;
				case 3:
					BattleScreen.expMultiplier = 2;
					break;
				case 5:
					BattleScreen.flightState = 1;
					break;
				case 6:
					BattleScreen.discountEnabled = true;
					break;
				case 8:
					BattleUnit.healParty();
					break;
				case 10:
					BattleUnit.hardMode = true;
					BattleUnit.maxLevel = 99;
					break;
				case 15:
					BattleScreen.isPurchased = true;
					break;
			}
			PurchaseScreen.refreshDialog();
		} else if (item == 8) {
			BattleUnit.endBattle(false);
		} else if (item == 16) {
			BattleScreen.battleState = 0;
			TileMap.stopFlash();
		}
		if (note != null) {
			BattleScreen.showMessage(pendingInfo = note);
			hasPending = true;
		}
	}

	/** On new game and load: drops the note and reads back the flags refreshDialog stored. */
	static void dismiss() {
		hasPending = false;
		pendingInfo = null;
		// The layout must match refreshDialog: n flag bytes, then flight, exp multiplier,
		// purchased, discount and hard mode.
		int n = PurchaseScreen.unlocked.length;
		byte[] b = new byte[n + 5];
		// The flags are read only when the record returns bytes; otherwise the current values
		// stay.
		if (GameCanvas.accessRecord("XLMKZSMS", false, 1, b, 0, b.length) > 0) {
			for (int i = 0; i < n; i++) {
				PurchaseScreen.unlocked[i] = b[i] != 0;
			}
			BattleScreen.flightState = b[n];
			BattleScreen.expMultiplier = b[n + 1];
			BattleScreen.isPurchased = b[n + 2] != 0;
			BattleScreen.discountEnabled = b[n + 3] != 0;
			// hardMode is assigned in the condition. maxLevel is only ever raised here, never
			// lowered.
			if (BattleUnit.hardMode = b[n + 4] != 0) {
				BattleUnit.maxLevel = 99;
			}
		}
	}
}
