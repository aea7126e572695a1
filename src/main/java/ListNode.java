public final class ListNode {
	/**
	 * Package-level data node, chained through next.
	 */
	int z;

	int x;

	int y;
	ListNode next;

	int n;
}
