package unnamed;

/** The level whose one layer is laid over each level as layer 3, or -1. */
class LevelTable {
	/**
	 * One entry per level. Both are -1, so no level gets an overlay.
	 */
	static int[] overlayLevels = { -1, -1 };
}
