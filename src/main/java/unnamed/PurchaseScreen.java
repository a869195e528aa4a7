package unnamed;

/**
 * State of the purchase screen (scene 18), which MessageBox runs, and the purchase and story
 * flags that no game save holds.
 */
class PurchaseScreen {
	private static final String FEE = "+资费2元,是否发送短信购买?";
	private static final String OTHER = "开启游戏内容" + FEE;
	/** What is being bought, an index into descriptions. */
	static int itemIndex;
	/**
	 * Story flags ("openPlot"): [9] is set once the trial part is over, [2] adds artifact shop
	 * stock. BattleUnit calls the same array choiceEnabled.
	 */
	static boolean[] unlocked = new boolean[32], choiceEnabled = unlocked;
	/** 0 while asking, 1 while waiting for the answer. */
	static int step;
	static boolean active;
	/** Given by script op 1025 with the purchase; nothing reads it. */
	static int dialogSource;
	/** Whether the last purchase was paid; script ops 1029-1031 branch on it. */
	static boolean dialogOpen;
	/**
	 * Indexed by itemIndex, which MessageBox.finish switches on. The OTHER entries (4, 7, 9,
	 * 11-14) have no effect there.
	 */
	static String[] descriptions = {
		"获取游戏币10000两" + FEE,
		"全部人物等级提升3级" + FEE,
		"金钱不足,获取游戏币10000两" + FEE,
		"经验掉落为原来的2倍" + FEE,
		OTHER,
		"获得飞行,实现不遇敌" + FEE,
		"获得打折卡,支付金币时打4折" + FEE,
		OTHER,
		"复活全部人物,继续战斗" + FEE,
		OTHER,
		"解除40级等级上限(满级99级)" + FEE,
		OTHER, OTHER, OTHER, OTHER,
		"永久开启所有宝箱" + FEE,
		"使用\"灭\"消灭全部敌人" + FEE };
	static TextPager textPager = new TextPager(20, 0, GameCanvas.font);

	static {
		// The height leaves one lineHeight plus a margin free for the confirm and back labels that
		// MessageBox draws at the bottom.
		textPager.setBounds(10, 10, GameCanvas.screenWidth - 20, GameCanvas.screenHeight - textPager.lineHeight - 20, 10);
	}

	/** Stores the flags; MessageBox.dismiss reads them back on new game and load. */
	static void refreshDialog() {
		int n = unlocked.length;
		// The layout is n flag bytes, then flight, exp multiplier, purchased, discount and hard
		// mode. MessageBox.dismiss reads back the same order.
		byte[] b = new byte[n + 5];
		for (int i = 0; i < n; i++) {
			b[i] = (byte) (unlocked[i] ? 1 : 0);
		}
		b[n] = BattleScreen.flightState;
		b[n + 1] = (byte) BattleScreen.expMultiplier;
		b[n + 2] = (byte) (BattleScreen.isPurchased ? 1 : 0);
		b[n + 3] = (byte) (BattleScreen.discountEnabled ? 1 : 0);
		b[n + 4] = (byte) (BattleUnit.hardMode ? 1 : 0);
		GameCanvas.accessRecord("XLMKZSMS", true, 1, b, 0, b.length);
	}
}
