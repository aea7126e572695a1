/**
 * A fixed pool of 100 slots filled in order. Removed slots are only marked and are not reused
 * until clear(), so add() fails after 100 adds even if some were removed.
 */
public final class SlotPool {

    private int liveCount = 0;         // number of live slots
    private int slotCount = 0;         // number of slots used so far
    private byte[] states = new byte[100];  // slot states: 1 live, 2 removed
    private ListNode[] items = new ListNode[100];

    public SlotPool() {
        for (int i = 0; i < 100; i++) {
            items[i] = new ListNode();
        }
    }

    public final boolean add(ListNode item) {
        if (slotCount == items.length) {
            return false; // pool full
        }
        // Fields are copied into the pool's own node; item itself is not kept.
        items[slotCount].n = item.n;
        items[slotCount].next = item.next;
        items[slotCount].z = item.z;
        items[slotCount].x = item.x;
        items[slotCount].y = item.y;
        states[slotCount] = 1; // live
        liveCount++;
        slotCount++;
        return true;
    }

    public final void remove(int index) {
        states[index] = 2; // removed
        liveCount--;
    }

    public final ListNode find(ListNode item, boolean searchLive) {
        int wantedState = searchLive ? 1 : 2;
        for (int i = 0; i < slotCount; i++) {
            // Matches on x and y only, and the first match in slot order wins.
            if (states[i] == wantedState
                    && items[i].x == item.x
                    && items[i].y == item.y) {
                return items[i];
            }
        }
        return null;
    }

    public final ListNode getAt(int index) {
        // The bounds check uses capacity, not slotCount, so unused and removed slots are returned
        // too.
        if (index >= 0 && index < 100) {
            return items[index];
        }
        return null;
    }

    public final int findOldest() {
        if (!hasItems()) {
            return -1;
        }
        int oldestIndex = -1;
        for (int i = 0; i < slotCount; i++) {
            if (states[i] == 1
                    && (oldestIndex == -1
                    || items[i].n < items[oldestIndex].n)) {
                oldestIndex = i;
            }
        }
        return oldestIndex;
    }

    public final boolean hasItems() {
        return liveCount != 0;
    }

    public final void clear() {
        slotCount = 0;
        liveCount = 0;
    }
}
