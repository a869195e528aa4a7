package unnamed;

/** Constants of the scenes, sounds and chapters. */
interface GameConstants {
	/** Byte size of each sound in /res/snd. */
	int[] soundLengths = { 34, 34, 34, 34, 34, 34 };
	/** Music of each level, -1 for none. */
	int[] sceneSounds = { -1, -1 };
	/** Name of each level, shown in save captions. */
	String[] sceneNames = { "\u6751\u843d", "\u5c71\u6d1e" };
	/** [chapter][0] is the chapter's first level. */
	int[][] chapterData = { { 0 } };
	/** One more than the last level a fade may load; see BattleScreen's fade handling. */
	int levelCount = 3;
	/** Potential points that each internal-power level costs, from level 0 to 9. */
	int[] costTable = { 1, 1, 2, 2, 3, 3, 4, 4, 5, 5 };
	/** Hints shown while a level loads. */
	String[] tips = { "\u6309*\u952e\u53ef\u4ee5\u98de\u884c" };
}
