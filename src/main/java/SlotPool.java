/**
 * Holds up to 100 preallocated ListNode objects, copying each added node into the next unused slot
 * and marking it live or removed. findBest picks the live slot with the lowest estimate, find
 * looks up a node by row and column among live or removed slots, and clear empties the pool by
 * resetting both counters.
 */
public final class SlotPool {

    private int liveCount = 0;         // number of live slots
    private int slotCount = 0;         // number of slots used so far
    private byte[] states = new byte[100];  // slot states: 1 live, 2 removed
    /**
     * Nodes are created once and reused. add copies fields into them, so the caller's node is
     * never stored.
     */
    private ListNode[] items = new ListNode[100];

    public SlotPool() {
        for (int i = 0; i < 100; i++) {
            items[i] = new ListNode();
        }
    }

    /**
     * Returns false once 100 adds have happened since the last clear, even if some were removed,
     * because removed slots are not reused.
     */
    public final boolean add(ListNode item) {
        if (slotCount == items.length) {
            return false; // pool full
        }
        items[slotCount].estimate = item.estimate;
        items[slotCount].parent = item.parent;
        items[slotCount].steps = item.steps;
        items[slotCount].row = item.row;
        items[slotCount].column = item.column;
        states[slotCount] = 1; // live
        liveCount++;
        slotCount++;
        return true;
    }

    /**
     * The state is not checked first, so index must name a live slot for liveCount to match the
     * live states.
     */
    public final void remove(int index) {
        states[index] = 2; // removed
        liveCount--;
    }

    public final ListNode find(ListNode item, boolean searchLive) {
        int wantedState = searchLive ? 1 : 2;
        for (int i = 0; i < slotCount; i++) {
            // Matches on row and column only, and the first match in slot order wins.
            if (states[i] == wantedState
                    && items[i].row == item.row
                    && items[i].column == item.column) {
                return items[i];
            }
        }
        return null;
    }

    public final ListNode getAt(int index) {
        if (index >= 0 && index < 100) {
            return items[index];
        }
        return null;
    }

    /**
     * Returns the live slot with the smallest estimate, or -1 when none are live. On equal
     * estimates the lower index wins, because only a strictly smaller one replaces it.
     */
    public final int findBest() {
        if (!hasItems()) {
            return -1;
        }
        int bestIndex = -1;
        for (int i = 0; i < slotCount; i++) {
            if (states[i] == 1
                    && (bestIndex == -1
                    || items[i].estimate < items[bestIndex].estimate)) {
                bestIndex = i;
            }
        }
        return bestIndex;
    }

    public final boolean hasItems() {
        return liveCount != 0;
    }

    /**
     * states keeps its old values, but add writes each slot's state before slotCount passes it, so
     * find and findBest never read a stale state.
     */
    public final void clear() {
        slotCount = 0;
        liveCount = 0;
    }
}
