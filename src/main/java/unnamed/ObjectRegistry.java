package unnamed;

import java.util.Vector;

/** The units that are in play. */
class ObjectRegistry {
	/**
	 * add does not check for duplicates, and remove drops only the first equal element.
	 */
	static Vector units = new Vector();

	static void add(BattleUnit unit) {
		units.addElement(unit);
	}

	static void remove(BattleUnit unit) {
		units.removeElement(unit);
	}
}
