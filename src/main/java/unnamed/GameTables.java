package unnamed;

/**
 * The game's record tables. Items and skills share itemTable, 13 shorts an id: 0-3 bonuses or
 * restore percentages (for skills: 1 screen-effect bits, 2 effect id, 3 action id), 4 name text,
 * 5 description text or status power, 6 kind, 7 price or MP
 * cost, 8 icon sequence, 9 category or amount, 10 crit rate or status chance, 11 crit power or
 * status kind, 12 required level.
 */
interface GameTables {
	/**
	 * Each id takes 13 shorts, so id n starts at n * 13. The herb, id 4, starts at 52, with its
	 * name text at 56 and its price (field 7) at 59, which is 50. For skills, field 7 is the MP
	 * cost: slash, id 10, costs 5, so 30 MP leaves 25 and 2 MP is not enough. Id 0 has -1 for its
	 * name and description, so it is never listed.
	 */
	short[] itemTable = {
		0, 0, 0, 0, -1, -1, -1, 0, 0, 0, 0, 0, 0, // 0 nothing
		0, 0, 8, 0, 10, 11, 0, 100, 4, 0, 5, 10, 1, // 1 wooden sword
		0, 0, 30, 0, 12, 13, 0, 600, 5, 0, 10, 20, 10, // 2 iron sword, level 10
		0, 0, 0, 6, 14, 15, 1, 150, 14, 0, 0, 0, 1, // 3 cloth armour
		30, 0, 20, 0, 16, 17, 5, 50, 30, 0, 0, 0, 0, // 4 healing herb
		50, 0, 0, 0, 18, 19, 5, 200, 31, 0, 1, 0, 0, // 5 revival pill, cures the fallen
		0, 0, 0, 0, 20, 21, 5, 40, 32, 0, 2, 0, 0, // 6 antidote, cures poison
		0, 0, 0, 0, 22, 23, 6, 0, 33, 0, 0, 0, 0, // 7 old token, special
		0, 30, 0, 10, 24, 25, 5, 60, 34, 0, 0, 0, 0, // 8 mana tea
		0, 0, 12, 4, 34, 35, 2, 900, 21, 0, 10, 10, 1, // 9 relic ring
		0, 1, 158, 0, 30, 31, -1, 5, 46, 0, 0, 0, 0, // 10 skill: slash
		30, 0, 10, 0, 32, 33, -1, 8, 46, 0, 0, 0, 0, // 11 skill: mending
	};
	/** Unit templates: stats 0-29, then flags at 30, then (level, skill id) pairs. */
	int[][] unitTemplates = {
		// 0 hero: level 1, name 1, HP 100 + 16/8 a level, MP 30, attack 20, defence 15
		{ 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 100, 16, 0, 0, 0, 30, 8, 0, 0, 0, 20, 8, 0, 0, 0, 15, 8, 0, 0 },
		null, null, null,
		// 4 field wolf: its pack comes from enemyGroups[0]
		{ 2, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 60, 8, 0, 0, 0, 0, 0, 0, 0, 0, 15, 8, 0, 0, 0, 10, 8, 0, 0 },
		null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
		null, null, null, null, null, null, null, null,
		// 30 wolf and 31 bandit in battle: stat 1 is the drop table
		{ 2, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 60, 8, 0, 0, 0, 0, 0, 0, 0, 0, 15, 8, 0, 0, 0, 10, 8, 0, 0 },
		{ 3, 1, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 80, 8, 0, 0, 0, 0, 0, 0, 0, 0, 18, 8, 0, 0, 0, 12, 8, 0, 0 },
	};
	/** Experience needed to leave each level. */
	int[] levelExp = { 0, 20, 40, 80, 160, 320, 640, 1280, 2560, 5120, 10240 };
	/** Field encounter type 4+n: {min type, max type, max extra}, or a formation padded with -1. */
	int[][] enemyGroups = { { 30, 31, 2 } };
	/** Per enemy: exp, gold, then (low roll, item id, high roll) triples. */
	short[][] dropTables = { { 10, 20, 0, 4, 15 }, { 15, 30, 0, 6, 31 } };
	/** Event ids that need the confirm key outside a running script. */
	int[] confirmEventIds = { 1, 2 };
	/** What a pickup grants: an item id, or minus a fifth of the gold it gives (-20 gives 100). */
	short[] chestRewards = { 0, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2 };
	String[] imagePaths = {};
	/** Texts of the story intro scroll (script op 32); '+' starts a new line. */
	String[] storyTexts = { "\u5468\u95e8\u60e8\u906d\u8840\u6d17\uff0c\u53ea\u56e0\u795e\u5668\u6708\u5f71\u91cd\u73b0\u6c5f\u6e56\u3002+\u5e78\u514d\u9047\u96be\u7684\u5468\u95e8\u72ec\u5b50\u62c5\u8d77\u590d\u4ec7\u91cd\u4efb\u72ec\u95ef\u6c5f\u6e56\uff0c\u662f\u8981\u9752\u6885\u7af9\u9a6c\u7684\u8c6a\u60c5\u4fa0\u5973\uff0c\u8fd8\u662f\u4e00\u89c1\u949f\u60c5\u7684\u5ba2\u6808\u8001\u677f\uff0c\u6211\u4eec\u62ed\u76ee\u4ee5\u5f85\u3002" };
	/** Item ids on sale in each town shop. */
	int[][] townShopItems = { { 1, 3, 4, 6, 8 } };
	/** Item ids of the battle shop, and of the artifact shop with and without its extra stock. */
	int[] battleShopItems = { 4, 5, 6, 8 };
	int[] stateCodes = { 9 };
	int[] altStateCodes = { 9, 2 };
}
