package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class BattleTest extends Harness {
	@BeforeClass
	public static void newGame() throws Exception {
		toTitle();
		BattleScreen.listScroll = 0;
		press(32772);
		runUntil(6, 400);
		frames(3);
	}

	static void dump(String what) {
		System.out.println(what + ": scene " + BattleScreen.currentScene2 + " bstate " + BattleScreen.battleState + " auto " + BattleScreen.autoMode + " inBattle " + BattleUnit.inBattle + " team0 " + BattleUnit.teamCounts[0] + " team1 " + BattleUnit.teamCounts[1]
			+ " pend " + BattleScreen.actionPending + " ms2 " + BattleScreen.menuState2 + " init " + TileMap.initPending + " trans " + BattleScreen.lastSelected + " esc " + BattleScreen.escapeMode);
		for (int t = 0; t < 2; t++) for (int i = 0; i < BattleUnit.teamCounts[t]; i++) { BattleUnit u = BattleUnit.teams[t][i]; System.out.println("   t" + t + " " + u.typeId + " hp " + u.stats[10] + "/" + u.stats[11] + " mp " + u.stats[15] + " beh " + u.behavior + " @" + u.pixelX + "," + u.pixelY + " act " + u.isActive + " wait " + u.waitTicks); }
	}

	@Test
	public void explore() {
		BattleUnit.leader.setPixelPosition(200, 262, true);
		for (int i = 0; i < 60 && BattleScreen.lastSelected < 0 && !BattleScreen.autoMode; i++) frames(1);
		dump("contact");
		for (int i = 0; i < 80 && !BattleScreen.autoMode; i++) frames(1);
		frames(30);
		dump("battle");
		press(32772); dump("ok");
		press(32772); dump("ok2");
		for (int i = 0; i < 10; i++) { frames(10); dump("f"); }
		press(32772); dump("ok3");
		for (int i = 0; i < 10; i++) { frames(10); dump("g"); }
	}
}
