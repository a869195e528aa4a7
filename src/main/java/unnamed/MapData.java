package unnamed;

/** Where a new game puts the leader on each map: { 0, type, animation, x, y }. */
class MapData {
	/**
	 * Map 0 starts the leader at pixel (80, 120) with animation 2.
	 */
	static short[][] spawnPoints = { { 0, 0, 2, 80, 120 } };
}
