package unnamed;

/**
 * The game's record tables. Items and skills share eventRecords, 13 shorts an id: 0-3 bonuses or
 * restore percentages, 4 name text, 5 description text or status power, 6 kind, 7 price or MP
 * cost, 8 icon sequence, 9 category or amount, 10 crit rate or status chance, 11 crit power or
 * status kind, 12 required level.
 */
interface GameTables {
	short[] eventRecords = {};
	/** Unit templates: stats 0-29, then flags at 30, then (level, skill id) pairs. */
	int[][] itemRecords = {};
	/** Experience needed to leave each level. */
	int[] levelExp = {};
	/** Field encounter type 4+n: {min type, max type, max extra}, or a formation padded with -1. */
	int[][] enemyGroups = {};
	/** Per enemy: exp, gold, then (low roll, item id, high roll) triples. */
	short[][] dropTables = {};
	/** Event ids that need the confirm key outside a running script. */
	int[] flagIds = {};
	/** What a pickup grants: an item id, or a negative gold amount. */
	short[] attributeCodes = {};
	String[] imagePaths = {};
	String[] storyTexts = {};
	/** Item ids on sale in each town shop. */
	int[][] groupIds = {};
	/** Item ids of the battle shop, and of the artifact shop with and without its extra stock. */
	int[] idRange = {};
	int[] stateCodes = {};
	int[] altStateCodes = {};
}
