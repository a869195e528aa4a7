package unnamed;

/** A chunk of the script table that BattleUnit.getEventScript joins with the others, in order. */
class ScriptTable2 {
	/**
	 * The ids 0-2 hold only while every chunk joined ahead of this one stays empty.
	 */
	static short[][] scripts = {
		// 0, village start: the story intro (no picture, story text 0, wrap rule 0, skippable),
		// then the hero learns slash and mending, the elder gets dialog 0
		{ 32, -1, 0, 0, 1, 29, 0, 10, 29, 0, 11, 22, 2, 0, 25, 0, 1, -1 },
		// 1, the elder's gift when he is first talked to (OK key): dialog 1, 100 gold, task 0, two herbs
		{ 5, 1, 24, 0, 100, 9, 0, 24, 4, 2, 25, 1, 1, -1 },
		// 2, the merchant (OK key): flight, flying allowed over the village, shop 0
		{ 1036, 1007, 0, -1, 42, 0, 26 },
	};
}
