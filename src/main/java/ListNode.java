public final class ListNode {
	/**
	 * Package-level data node, chained through next.
	 */
	int originX;

	int originY;

	int count;
	ListNode next;

	int level;
}
