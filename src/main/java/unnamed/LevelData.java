package unnamed;

/** Why flight is refused on a level: noFlightMessages[noFlightMessageIndex[level]]. */
class LevelData {
	static String[] noFlightMessages = { "\u6b64\u5904\u4e0d\u80fd\u98de\u884c" };
	/**
	 * One entry per level, and both levels use message 0.
	 */
	static int[] noFlightMessageIndex = { 0, 0 };
}
