public final class ListNode {
	/**
	 * A path-search node: its tile, the steps from the start, the estimate and the node it was
	 * reached from.
	 */
	int steps;

	int row;

	int column;
	ListNode parent;

	int estimate;
}
