package unnamed;

/** A chunk of the script table that BattleUnit.getTemplate joins with the others, in order. */
class CodeTable2 {
	static short[][] shortTable = {};
}
