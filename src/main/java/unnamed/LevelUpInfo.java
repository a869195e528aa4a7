package unnamed;

/** What the last level-up brought, for the report that the mall page shows. */
class LevelUpInfo {
	static TextPanel panel;
	/**
	 * Set by MessageBox.finish from the leader only, after the three-level purchase.
	 */
	static int newLevel;
	/** Skill ids learned, ended by 0. */
	static int[] learnedSkills;
	static Object levelUpData;
}
