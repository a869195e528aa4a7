package unnamed;

/** A chunk of the dialog record table that BattleScreen.getRecord joins with the others, in order. */
class ParseTable2 {
	/**
	 * Each page is five shorts, with the shown text id at offset 2: 4 then 5 for the elder.
	 */
	static short[][] records = {
		// 0, the elder: two pages
		{ 0, 0, 4, -1, 0, 1024, 0, 5, -1, 0 },
		// 1, the elder's gift: two pages
		{ 0, 0, 6, -1, 0, 1024, 0, 7, -1, 0 },
	};
}
