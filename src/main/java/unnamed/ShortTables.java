package unnamed;

/** A chunk of the script table that BattleUnit.getEventScript joins with the others, in order. */
class ShortTables {
	/**
	 * Empty, so it adds no scripts and the ids of later chunks stay as they are.
	 */
	static short[][] scripts = {};
}
