package unnamed;

/** A chunk of the dialog record table that BattleScreen.getRecord joins with the others, in order. */
class TableExtension {
	/**
	 * Empty, so it adds no records and later chunks keep their indices.
	 */
	static short[][] records = {};
}
