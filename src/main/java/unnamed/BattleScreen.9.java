package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Battle screen state machine: paintBattle both advances battleState by one step per call and
 * draws the frame, so every state transition happens inside painting.
 */
public class BattleScreen extends GameLoader {
	static GameObject effectSprite;
	static GameObject auxEffect;
	static GameObject chargeEffect;
	static Sprite spriteSheet;
	static Sprite buttonRegionA;
	static Sprite armorIcon;
	static Sprite buttonRegionC;
	static Sprite buttonRegionH;
	static Sprite backgroundSheet;
	static int[] levelCounts2 = new int[4];
	public static boolean actionPending;
	static int menuState2;
	static int actionType;
	static boolean autoMode;
	static int cursorX;
	static int battleState;
	static int energy;
	static boolean enemySide;
	static int level;
	static BattleUnit actor;
	static int commandCount;
	static int currentScene2;
	static int selectedIndex2;
	static int escapeMode;
	static boolean canContinue;
	static byte lastCommandId = -1;
	static int columnWidth = 60;
	static int bottomBarHeight = 120;
	static int overlayColor = -1728053248;
	static boolean isHelpOpen = false;
	static boolean hasSaved = false;
	public static short[] actionCosts;
	static boolean isSoundFx = true;
	static boolean isMustFailBattle = false;
	static boolean battleFinished = false;
	static int pauseCounter = 0;
	static int endCounter = 0;
	static boolean isBossFight = false;
	static int bossHp;
	static int bossMaxHp;
	static String[][] labelGrid = {{"[ ", "] ", "{ ", "} "}, {"\u6b66\u5668", "\u76d4\u7532", "\u5750\u9a91"}};

	/**
	 * Runs once per frame. The first switch handles input and turn flow for the current
	 * battleState; the second switch draws the bottom status panel, whose layout depends on the
	 * state reached this frame.
	 */
	public static void paintBattle(Graphics g) {
		Object text3 = null;
		// Resolved before the switch from spareCounter, so a state that reassigns battleTmp only
		// affects the status drawing later in this same call.
		BattleUnit battleTmp = BattleUnit.getTeamUnit(0, spareCounter);

		// Enemy HP bars: a 20x3 outline with an inner fill up to 18 pixels wide. Example: 30 of 60
		// HP gives 30*18/60 = 9 pixels. Units at zero HP get no bar.
		for (int n = 0; n < BattleUnit.teams[1].length; n++) {
			BattleUnit battle = BattleUnit.teams[1][n];
			if (battle != null && battle.active) {
				g.setColor(0);
				int battlePer = battle.getStat(10);
				int battleLifePer = battle.getStat(11);
				int baseX = battle.pixelX - TileMap.viewX - 10;
				int baseY = battle.pixelY - TileMap.viewY + 3;
				if (battlePer != 0) {
					g.drawRect(baseX, baseY, 20, 3);
					g.setColor(16711680);
					// Integer division truncates, so any HP below maxHP/18 draws a zero-width
					// fill. A zero max HP would throw here.
					g.fillRect(baseX + 1, baseY + 1, battlePer * 18 / battleLifePer, 2);
				}
			}
		}

		// States: 0 waits for the confirm key, 1 dispatches the chosen command, 2 picks a target,
		// 3 applies the action, 4 plays it out, 5/6/100 run the enemy turn, 7 shows rewards, 8
		// runs the escape, 11 runs the special finish, 17 pauses after a failed escape.
		switch (battleState) {
			case 0:
				if (GameCanvas.consumeKey(32772)) {
					openCommandMenu(2, spareCounter, battleTmp.getStat(8));
					battleState = 1;
				}
				break;
			case 1: // '\001'
				// actionPending holds state 1 until the command menu has produced actionType;
				// nothing advances while it is set.
				if (!actionPending)
					switch (actionType) {
						case 0: // '\0'
							battleState = 0;
							break;
						case 6: // '\006'
							battleState = 2;
							energy = 0;
							enemySide = true;
							// Cursor starts on the first enemy unit matching unit state 5, and
							// actor follows the cursor index stored in level.
							level = BattleUnit.findUnitIndex(1, (byte) 5);
							actor = BattleUnit.getTeamUnit(1, level);
							break;
						case 7: // '\007'
						case 8: // '\b'
							setScene(15);
							// Type 7 maps to escapeMode 2 and type 8 to 3; both open scene 15
							// before a target is picked.
							escapeMode = actionType != 7 ? 3 : 2;
							battleState = 0;
							break;
						case 9: // '\t'
							battleTmp.canAct = true;
							battleTmp = selectCharacter(false);
							break;
						case 10: // '\n'
							System.out.println((new StringBuffer())
								.append("isMustFailBattle:::")
								.append(isMustFailBattle).toString());
							// Escape needs the battle to allow it, no pending level-up, no player
							// unit in state 0, and a passed rollChance(20). Otherwise the failure
							// message shows and state 17 waits before handing over the turn.
							if (!isMustFailBattle && !hasPendingLevelUp()
								&& !BattleUnit.anyInState(0, (byte) 0) && rollChance(20)) {
								energy = 0;
								battleState = 8;
							} else {
								showMessage("\u9003\u8DD1\u5931\u8D25");
								battleState = 17;
							}
							break;
						case 11: // '\013'
							System.out
								.println((new StringBuffer().append("COMMAND_MIE->isMustFailBattle:::")
									.append(isMustFailBattle).toString()));
							// This command only works when the battle is not forced to fail and
							// the event flag is set; otherwise it shows a message and returns to
							// state 0.
							if (!isMustFailBattle && isEventFlagSet()) {
								GameData.state = 16;
								setScene(18);
								battleState = 11;
								TileMap.startFlash(0xff0000);
								// The effect object is created once and kept until state 11
								// releases it.
								if (chargeEffect == null) {
									chargeEffect = GameObject.createFinished(165, -1, 0, 0);
									chargeEffect.setView(164, 1, false, true);
								}
							} else {
								showMessage("\u6B64\u6218\u6597\u4E0D\u53EF\u4F7F\u7528\u201C\u706D\u201D\u529F\u80FD");
								battleState = 0;
							}
							break;
						case 12: // '\f'
							setScene(15);
							escapeMode = 4;
							battleState = 0;
							break;
					}
				break;
			case 2: // '\002'
				// level is the cursor index and energy the record offset into eventRecords. Offset
				// +6 holds the target kind (5 limits selection by a status, -2 means the whole
				// team), and +10 selects which unit state (0, 1 or 2) is eligible.
				int cursorDelta = handleCursor(0, -2, 2, 3);
				int cursorTeam = enemySide ? 1 : 0;
				if (cursorDelta != 0) {
					// For status-limited records the cursor moves only when some player unit is in
					// the matching state, and it stays put if scanTeam finds no other match.
					if (GameTables.eventRecords[energy + 6] == 5 && GameTables.eventRecords[energy + 10] != 0) {
						if (GameTables.eventRecords[energy + 10] == 1 && BattleUnit.anyInState(0, (byte) 0)) {
							int idx = BattleUnit.scanTeam(cursorTeam, level, (byte) 0, cursorDelta);
							if (idx != -1)
								level = idx;
							actor = BattleUnit.getTeamUnit(cursorTeam, level);
						}
						if (GameTables.eventRecords[energy + 10] == 2 && BattleUnit.anyInState(0, (byte) 1)) {
							int idx = BattleUnit.scanTeam(cursorTeam, level, (byte) 1, cursorDelta);
							if (idx != -1)
								level = idx;
							actor = BattleUnit.getTeamUnit(cursorTeam, level);
						}
						if (GameTables.eventRecords[energy + 10] == 3 && BattleUnit.anyInState(0, (byte) 2)) {
							int idx = BattleUnit.scanTeam(cursorTeam, level, (byte) 2, cursorDelta);
							if (idx != -1)
								level = idx;
							actor = BattleUnit.getTeamUnit(cursorTeam, level);
						}
					} else {
						// Plain targeting wraps: if no unit in state 5 lies in the cursor
						// direction, it falls back to the first such unit.
						int idx = BattleUnit.scanTeam(cursorTeam, level, (byte) 5, cursorDelta);
						if (idx != -1)
							level = idx;
						else
							level = BattleUnit.findUnitIndex(cursorTeam, (byte) 5);
						actor = BattleUnit.getTeamUnit(cursorTeam, level);
					}
				}
				if (GameCanvas.consumeKey(32772) || GameCanvas.consumeKey(16389)) {
					battleState = 3;
					// Save the actor's home position before any move so state 4 can return it
					// there. For type 6 the actor stands 70 pixels to the right of the target.
					battleTmp.saveHome();
					if (actionType == 6)
						battleTmp.setPosition(actor.pixelX + 70, actor.pixelY, false);
				} else if (GameCanvas.consumeKey(16390)) {
					battleState = 0;
					hasSaved = false;
					// Reset the scroll position of the top help line, which restarts from x = 15
					// on the next visit to state 2.
					bossMaxHp = 15;
				}
				break;
			case 3: // '\003'
				hasSaved = false;
				BattleUnit aTmp = actor;
				battleTmp.target = aTmp;
				// Only a skill with a positive value and an item reach the stat changes after the switch.
				applyAction: {
					switch (actionType) {
						case 6: // '\006'
							energy = 0;
							battleTmp.damageDealt = 0;
							battleTmp.runScript(3);
							break applyAction;
						case 7: // '\007'
							// Spend the cost at offset +7 as a negative change to stat 15 before
							// any effect is applied.
							battleTmp.addStat(15, -GameTables.eventRecords[energy + 7]);
							short s2 = GameTables.eventRecords[energy + 11];
							// Effect codes 1 and 2 apply a status instead of HP/MP changes. A
							// non-positive value at offset +0 takes the attack path with that
							// value as damage.
							if (s2 != 1 && s2 != 2) {
								if (GameTables.eventRecords[energy + 0] <= 0) {
									battleTmp.damageDealt = GameTables.eventRecords[energy + 0];
									battleTmp.runScript(2);
									break applyAction;
								}
								break;
							}
							// A target kind of -2 applies the status to every player unit, up to
							// teamCounts[0].
							if (GameTables.eventRecords[energy + 6] == -2) {
								for (int n = 0; n < BattleUnit.teamCounts[0]; n++)
									BattleUnit.teams[0][n].applyEffect(s2,
										(byte) GameTables.eventRecords[energy + 5]);
								break applyAction;
							}
							aTmp.applyEffect(s2, (byte) GameTables.eventRecords[energy + 5]);
							break applyAction;
						case 8: // '\b'
							break;
						default:
							break applyAction;
					}
					if (actionType == 8)
						BattleUnit.addItem(energy / 13, -1);
					battleTmp.runScript(1);
					battleTmp.waitTicks = 11;
					if (GameTables.eventRecords[energy + 6] == -2) {
						int team2 = enemySide ? 1 : 0;

						for (int n = 0; n < BattleUnit.teamCounts[team2]; n++) {
							BattleUnit battle = BattleUnit.teams[team2][n];
							// Whole-team effects skip units at 0 HP, so defeated units are not
							// healed or revived.
							if (battle.getStat(10) > 0) {
								if (battle != battleTmp) {
									battle.runScript(8);
								}
								battle.setState(161, 0, false, true);
								battle.waitTicks = 11;
								// Change = max*pct/100 + flat, with pct at offset +0/+1 and the
								// flat amount at +2/+3. Example: max HP 200, pct 25, flat 10 gives
								// 60.
								battle.damageDealt = battle.getStat(11) * GameTables.eventRecords[energy + 0] / 100
									+ GameTables.eventRecords[energy + 0 + 2];
								battle.lastTickResult = battle.getStat(16)
									* GameTables.eventRecords[energy + 1] / 100 + GameTables.eventRecords[energy + 1 + 2];
								battle.addStat(10, battle.damageDealt);
								battle.addStat(15, battle.lastTickResult);
								System.out.println((new StringBuffer().append("HP::").append(battle.damageDealt)
									.append(",,,,,MP:").append(battle.lastTickResult).toString()));
							}
						}
					} else {
						if (aTmp != battleTmp) {
							aTmp.waitTicks = 11;
							aTmp.runScript(8);
						}
						// Offset +10 selects a cure: 1 runs tickSelf, 2 clears stun and flag bit
						// 2, 3 clears freeze and flag bit 1. Any other value restores stats.
						if (GameTables.eventRecords[energy + 10] == 1) {
							aTmp.tickSelf();
						} else if (GameTables.eventRecords[energy + 10] == 2) {
							aTmp.stunned = false;
							aTmp.stunPower = 0;
							aTmp.flags &= ~2;
						} else if (GameTables.eventRecords[energy + 10] == 3) {
							aTmp.frozen = false;
							aTmp.freezePower = 0;
							aTmp.flags &= -2;
						} else {
							aTmp.setState(161, 0, false, true);
							aTmp.waitTicks = 11;
							if (actionType == 8) {
								aTmp.damageDealt = aTmp.getStat(11) * GameTables.eventRecords[energy + 0] / 100
									+ GameTables.eventRecords[energy + 0 + 2];
								aTmp.lastTickResult = aTmp.getStat(16) * GameTables.eventRecords[energy + 1]
									/ 100 + GameTables.eventRecords[energy + 1 + 2];
								aTmp.addStat(10, aTmp.damageDealt);
								aTmp.addStat(15, aTmp.lastTickResult);
								System.out.println(
									(new StringBuffer().append("battleTarget:HP::").append(aTmp.damageDealt)
										.append(",,,,,battleTarget:MP:").append(aTmp.lastTickResult).toString()));
							} else {
								// Skills use only the percentage part; the flat part at +2/+3
								// applies to items alone.
								aTmp.damageDealt = aTmp.getStat(11) * GameTables.eventRecords[energy + 0] / 100;
								aTmp.lastTickResult = aTmp.getStat(16) * GameTables.eventRecords[energy + 1] / 100;
								aTmp.addStat(10, aTmp.damageDealt);
								aTmp.addStat(15, aTmp.lastTickResult);
								System.out.println((new StringBuffer().append("\u6280\u80FD\u0074:HP::")
									.append(aTmp.damageDealt).append(",,,,,battleTarget:MP:").append(aTmp.lastTickResult)
									.toString()));
							}
						}
					}
				}
				battleState = 4;
				break;
			case 4: // '\004'
				if (GameTables.eventRecords[energy + 6] == -2) {
					int team = enemySide ? 1 : 0;

					for (int n = 0; n < BattleUnit.teamCounts[team]; n++) {
						BattleUnit target = BattleUnit.teams[team][n];
						int mask = 0;
						// The wait counter from the target drives the numbers for attacks
						// (negative value), and the one from the actor drives them otherwise.
						if (actionType != 8 && GameTables.eventRecords[energy + 0] < 0)
							mask = battleTmp.target.waitTicks;
						else
							mask = battleTmp.waitTicks;
						drawDamageNumbers(g, target, mask);
					}
				} else {
					int mask = 0;
					if (actionType != 8
						&& (GameTables.eventRecords[energy + 0] < 0 || energy <= 0))
						mask = battleTmp.target.waitTicks;
					else
						mask = battleTmp.waitTicks;
					drawDamageNumbers(g, battleTmp.target, mask);
				}
				if (battleTmp.finished);
				// When the actor's turn is done it returns home. If every enemy meets condition 7
				// the battle ends; otherwise the next character is selected.
				if (battleTmp.isTurnDone()) {
					battleTmp.setPosition(battleTmp.savedX, battleTmp.savedY, false);
					if (BattleUnit.checkTeamCondition(1, (byte) 7)) {
						battleFinished = true;
						isMustFailBattle = false;
						enterBattle();
					} else {
						battleTmp = selectCharacter(false);
					}
				}
				break;
			case 5: // '\005'
				BattleUnit unit2 = BattleUnit.getTeamUnit(1, selectedIndex2);
				if (isBossFight)
					unit2.runScript(2);
				else
					unit2.runScript(3);
				battleState = 6;
				break;
			case 6: // '\006'
				unit2 = BattleUnit.getTeamUnit(1, selectedIndex2);
				BattleUnit target;
				// A boss attack hits every living player unit, so damage numbers are drawn for
				// each of them.
				if (isBossFight) {
					target = null;
					for (int n = 0; n < BattleUnit.teamCounts[0]; n++) {
						target = BattleUnit.teams[0][n];
						if (target.getStat(10) > 0) {
							drawDamageNumbers(g, target, unit2.target.waitTicks);
						}
					}
				} else {
					drawDamageNumbers(g, unit2.target, unit2.target.waitTicks);
				}
				if (unit2.finished);
				if (unit2.isTurnDone()) {
					unit2.setPosition(unit2.savedX, unit2.savedY, false);
					// If every player unit meets condition 7 the battle is lost. A forced-fail
					// battle exits, the event flag opens scene 18, and otherwise a tip is shown
					// once.
					if (BattleUnit.checkTeamCondition(0, (byte) 7)) {
						System.out
							.println((new StringBuffer().append("openPlot[9]:")
								.append(GameData.counts[9]).toString()));
						battleFinished = false;
						if (isMustFailBattle) {
							exitBattle();
							isMustFailBattle = false;
						} else if (isEventFlagSet()) {
							GameData.state = 8;
							setScene(18);
						} else if (isSoundFx && !isHelpOpen) {
							showBattleTip(g);
							if (isEventFlagSet())
								isSoundFx = false;
						}
						break;
					}
					// The next enemy still able to act takes its turn. If none is left and no
					// player can act either, a new round starts with enemies. Otherwise control
					// returns to the players and status and poison timers tick.
					int v2 = BattleUnit.scanTeam(1, selectedIndex2, (byte) 4, 0);
					if (v2 != -1) {
						selectedIndex2 = v2;
						battleState = 100;
					} else if (BattleUnit.findUnitIndex(0, (byte) 4) == -1) {
						spareCounter = 0;
						selectedIndex2 = BattleUnit.findUnitIndex(1, (byte) 4);
						battleState = 100;
						tickStatusTimers(0);
						tickPoison(1);
					} else {
						battleState = 0;
						spareCounter = BattleUnit.findUnitIndex(0, (byte) 4);
						battleTmp = BattleUnit.getTeamUnit(0, spareCounter);
						BattleUnit.clearMoved(0);
						tickStatusTimers(0);
						tickPoison(1);
					}
					BattleUnit.resetPositions(0);
					BattleUnit.resetPositions(1);
				}
				break;
			case 7: // '\007'
				boolean done = false;
				// Each reward page advances after 20 frames or on the confirm key. energy is
				// reused here as the frame counter.
				if (++energy > 20 || GameCanvas.consumeKey(32772)) {
					done = true;
					energy = 0;
				}
				// level steps through the reward pages: 0 per-unit rewards and level-up, 1 stat 1,
				// 2 stat count, 4 ends the battle. Pages with nothing to show are skipped by
				// adding more than one.
				switch (level) {
					case 0: // '\0'
						if (done) {
							int v0 = BattleUnit.scanTeam(0, cursorX, (byte) 6, 0);
							if (v0 > cursorX) {
								cursorX = v0;
								showReward(cursorX, 0);
								done = false;
							} else if (BattleUnit.levelUp) {
								showReward(0, 3);
							} else if (BattleUnit.battleStats[1] > 0) {
								showReward(cursorX, 1);
								level++;
							} else if (BattleUnit.statCount > 0) {
								cursorX = 2;
								showReward(cursorX, 2);
								level += 2;
							} else {
								level += 3;
							}
						}
						break;
					case 1: // '\001'
						if (done) {
							if (BattleUnit.battleStats[1] > 0) {
								showReward(cursorX, 1);
							} else if (BattleUnit.statCount > 0) {
								cursorX = 2;
								showReward(cursorX, 2);
								level++;
							} else {
								level += 2;
							}
						}
						break;
					case 2: // '\002'
						if (done) {
							if (BattleUnit.statCount > 0) {
								cursorX = 2;
								showReward(cursorX, 2);
							} else {
								level++;
							}
						}
						break;
					case 3: // '\003'
					default:
						break;
					case 4: // '\004'
						clearPending();
						BattleUnit.finishBattle(true);
						BattleUnit.levelUp = false;
						break;
				}
				if (done)
					level++;
				break;
			case 8: // '\b'
				BattleUnit.moveTeam(0, 8, 0);
				// The escape animation moves the team for 16 frames, then ends the battle.
				if (++energy > 15)
					BattleUnit.finishBattle(true);
				break;
			case 11: // '\013'
				if (chargeEffect != null) {
					int i = BattleUnit.leader.pixelX - TileMap.viewX - 60 * 2;
					int j = BattleUnit.leader.pixelY - TileMap.viewY - 60 / 2;
					chargeEffect.render(g, i, j);
					chargeEffect.render(g, i + 50, j + 60);
					chargeEffect.render(g, i + 35, j + 60 + 50);
				}
				// The finish effect lasts 11 frames, then the enemies are deactivated and the
				// flash and effect are released.
				if (endCounter++ > 9) {
					endCounter = 0;
					battleFinished = true;
					isMustFailBattle = false;
					enterBattle();
					for (int l = 0; l < BattleUnit.teams[1].length; l++)
						if (BattleUnit.teams[1][l] != null)
							BattleUnit.teams[1][l].active = false;

					TileMap.stopFlash();
					BattleUnit.battleActive = false;
					if (chargeEffect != null) {
						chargeEffect.release(true);
						chargeEffect = null;
					}
				}
				break;
			case 17: // '\021'
				pauseCounter++;
				// Failed escapes wait 8 frames before the next character's turn.
				if (pauseCounter == 8) {
					pauseCounter = 0;
					clearPending();
					battleTmp = selectCharacter(true);
				}
				break;
			case 100: // 'd'
				enemySide = false;
				BattleUnit enemy = BattleUnit.getTeamUnit(1, selectedIndex2);
				target = BattleUnit.pickRandomUnit(0);
				enemy.target = target;
				// trySkillTargets decides boss mode. A boss stays in place; other enemies move to
				// 50 pixels left of their target.
				isBossFight = enemy.trySkillTargets(selectedIndex2);
				enemy.saveHome();
				if (!isBossFight) {
					enemy.setPosition(enemy.target.pixelX - 50, enemy.target.pixelY, true);
				}
				battleState = 5;
				break;
		}

		// In auto mode a marker is drawn over the acting unit in states 0-1, and over the target
		// or, for whole-team actions, over each living unit in state 2.
		if (battleState < 3 && autoMode)
			if (battleState == 0 || battleState == 1) {
				spriteSheet.drawSequence(g, 26, battleTmp.pixelX - TileMap.viewX,
					battleTmp.pixelY - TileMap.viewY - 50, false);
			} else {
				int team;
				BattleUnit tmp2;
				if (actionType == 6 || GameTables.eventRecords[energy + 6] != -2) {
					spriteSheet.drawSequence(g, 26, actor.pixelX - TileMap.viewX,
						actor.pixelY - TileMap.viewY - 50, false);
				} else {
					team = enemySide ? 1 : 0;

					for (int n = 0; n < BattleUnit.teamCounts[team]; n++) {
						tmp2 = BattleUnit.teams[team][n];
						if (tmp2.getStat(10) > 0) {
							spriteSheet.drawSequence(g, 26, tmp2.pixelX - TileMap.viewX,
								tmp2.pixelY - TileMap.viewY - 50, false);
						}
					}
				}
			}
		drawFramePanel(g, 0, GameCanvas.screenHeight - 80, GameCanvas.screenWidth,
			80, true);
		int n;
		BattleUnit aTmp2;
		switch (battleState) {
			case 5:
			case 6:
			case 7:
			case 8:
			case 11:
			case 17:
			case 100:
				for (n = 0; n < BattleUnit.teamCounts[0]; n++) {
					aTmp2 = BattleUnit.teams[0][n];
					tasks[0].drawString(texts[aTmp2.getStat(8)], g,
						16 + n * 75, GameCanvas.screenHeight - 53, 20);
					drawSelectionBar(g, 16 + n * 75,
						GameCanvas.screenHeight - 35, 50);
					// Bars are 50 one-pixel segments. Example: 30 of 120 HP lights 12. A zero max
					// stat would throw.
					for (int l = 0; l < 50; l++) {
						if (l < 50 * aTmp2.getStat(10) / aTmp2.getStat(11)) {
							spriteSheet.drawSequence(g, 34, 19 + 1 * l + n * 75,
								GameCanvas.screenHeight - 35 - 3, false);
						}
					}
					tasks[1].drawString((new StringBuffer().append(aTmp2.getStat(10)).append("/")
						.append(aTmp2.getStat(11)).toString()), g, 48 + n * 75,
						GameCanvas.screenHeight - 46, 17);
					drawSelectionBar(g, 16 + n * 75,
						GameCanvas.screenHeight - 17, 50);
					for (int l = 0; l < 50; l++) {
						if (l < 50 * aTmp2.getStat(15) / aTmp2.getStat(16)) {
							spriteSheet.drawSequence(g, 33, 19 + 1 * l + n * 75,
								GameCanvas.screenHeight - 17 - 3, false);
						}
					}
					tasks[1].drawString((new StringBuffer().append(aTmp2.getStat(15)).append("/")
						.append(aTmp2.getStat(16)).toString()), g, 48 + n * 75,
						GameCanvas.screenHeight - 28, 17);
				}
				break;
			case 2:
				for (n = 0; n < BattleUnit.teamCounts[0]; n++) {
					aTmp2 = BattleUnit.teams[0][n];
					tasks[0].drawString(texts[aTmp2.getStat(8)], g, 16 + n * 75,
						GameCanvas.screenHeight - 53, 20);
					drawSelectionBar(g, 16 + n * 75,
						GameCanvas.screenHeight - 35, 50);
					for (int l = 0; l < 50; l++) {
						if (l < 50 * aTmp2.getStat(10) / aTmp2.getStat(11)) {
							spriteSheet.drawSequence(g, 34, 19 + 1 * l + n * 75,
								GameCanvas.screenHeight - 35 - 3, false);
						}
					}
					tasks[1].drawString((new StringBuffer().append(aTmp2.getStat(10)).append("/")
						.append(aTmp2.getStat(11)).toString()), g, 48 + n * 75,
						GameCanvas.screenHeight - 46, 17);
					drawSelectionBar(g, 16 + n * 75,
						GameCanvas.screenHeight - 17, 50);
					for (int l = 0; l < 50; l++) {
						if (l < 50 * aTmp2.getStat(15) / aTmp2.getStat(16)) {
							spriteSheet.drawSequence(g, 33, 19 + 1 * l + n * 75,
								GameCanvas.screenHeight - 17 - 3, false);
						}
					}
					tasks[1].drawString((new StringBuffer().append(aTmp2.getStat(15)).append("/")
						.append(aTmp2.getStat(16)).toString()), g, 48 + n * 75,
						GameCanvas.screenHeight - 28, 17);
				}
				if (hasSaved) {
					drawFramePanel(g, 0, 0, GameCanvas.screenWidth, 30, false);
					g.setClip(8, 8, GameCanvas.screenWidth - 16, 20);
					// Scrolling help text moves one pixel left each frame and wraps to the right
					// edge once fully off screen.
					bossHp = g.getFont().stringWidth(describeEffect(energy, false));
					if (bossMaxHp-- + bossHp < 0)
						bossMaxHp = GameCanvas.screenWidth - 8;
					drawOutlinedText(g, describeEffect(energy, false), bossMaxHp + 5, 7, 13226929,
						726029, 20);
					GameCanvas.setClipToScreen(g);
				}
				break;
			default:
				for (n = 0; n < BattleUnit.teamCounts[0]; n++) {
					if (spareCounter == n) {
						aTmp2 = BattleUnit.teams[0][n];
						// Portraits are drawn only on screens at least 208 pixels wide.
						if (GameCanvas.screenWidth >= 208) {
							switch (aTmp2.portraitType) {
								case 0: // '\0'
									buttonRegionA.drawSequence(g, aTmp2.getStat(9), 10,
										GameCanvas.screenHeight - 4, false);
									break;
								case 1: // '\001'
									armorIcon.drawSequence(g, aTmp2.getStat(9), 10,
										GameCanvas.screenHeight - 4, false);
									break;
								case 2: // '\002'
									buttonRegionC.drawSequence(g, aTmp2.getStat(9), 10,
										GameCanvas.screenHeight - 4, false);
									break;
								case 3: // '\003'
									buttonRegionH.drawSequence(g, aTmp2.getStat(9), 10,
										GameCanvas.screenHeight - 4, false);
									break;
							}

						}
						drawSelectionBar(g, 130, GameCanvas.screenHeight - 35,
							90);
						for (int l = 0; l < 90; l++) {
							if (l < 90 * aTmp2.getStat(10) / aTmp2.getStat(11)) {
								spriteSheet.drawSequence(g, 34, 133 + 1 * l,
									GameCanvas.screenHeight - 35 - 3, false);
							}
						}
						tasks[1].drawString((new StringBuffer().append(aTmp2.getStat(10)).append("/")
							.append(aTmp2.getStat(11)).toString()), g,
							176, GameCanvas.screenHeight - 46, 17);
						drawSelectionBar(g, 130,
							GameCanvas.screenHeight - 17, 90);
						for (int l = 0; l < 90; l++) {
							if (l < 90 * aTmp2.getStat(15) / aTmp2.getStat(16)) {
								spriteSheet.drawSequence(g, 33, 133 + 1 * l,
									GameCanvas.screenHeight - 17 - 3, false);
							}
						}
						tasks[1].drawString((new StringBuffer().append(aTmp2.getStat(15)).append("/")
							.append(aTmp2.getStat(16)).toString()), g,
							176,
							GameCanvas.screenHeight - 28, 17);
					}
				}

		}
	}

}
