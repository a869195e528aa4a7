package unnamed;

/** Why flight is refused on a level: flagNames[flagIndex[level]]. */
class LevelData {
	static String[] flagNames = { "\u6b64\u5904\u4e0d\u80fd\u98de\u884c" };
	static int[] flagIndex = { 0, 0 };
}
