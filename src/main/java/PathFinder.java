/**
 * Four scratch nodes are reused for every expansion, one per neighbour, and nodes[0] also seeds
 * the start.
 */
public final class PathFinder {
    private TileMap map;
    private int targetX;
    private int targetY;
    private SlotPool openList;
    private ListNode[] nodes;

    public PathFinder(TileMap map) {
        this.map = map;
        openList = new SlotPool();
        nodes = new ListNode[4];
        for (int i = 0; i < 4; i++) {
            nodes[i] = new ListNode();
        }
    }

    // A* search over the tile grid; returns the steps as (x, y) pairs, or null when no path exists
    public final int[][] findPath(int startX, int startY, int targetX, int targetY, int blockMask) {
        int[][] path = null;
        int pathLen = 0;
        ListNode node = null;
        ListNode child = null;
        ListNode childPtr = null;
        this.targetX = targetX;
        this.targetY = targetY;
        openList.clear();
        // Field y carries the column (checked against width and targetX) and x the row; every
        // comparison below keeps that pairing.
        nodes[0].y = startX;
        nodes[0].x = startY;
        nodes[0].z = 0;
        // n is steps taken plus Manhattan distance: from (2, 3) to (5, 1) the start gets 0 + 3 + 2
        // = 5.
        nodes[0].n = Math.abs(startX - this.targetX) + Math.abs(startY - this.targetY);
        nodes[0].next = null;
        openList.add(nodes[0]);
        while (openList.hasItems()) {
            int bestIdx = openList.findOldest();
            node = openList.getAt(bestIdx);
            if (node == null) {
                break;
            }
            openList.remove(bestIdx);
            // z counts steps, so the path has z pairs, excludes the start, and is filled from the
            // end by walking parents; a start equal to the target yields an empty array, not null.
            if (node.y == targetX && node.x == targetY) {
                pathLen = node.z;
                path = new int[pathLen][2];
                for (int i = pathLen - 1; i >= 0; i--) {
                    path[i][0] = node.y;
                    path[i][1] = node.x;
                    node = node.next;
                }
                break;
            }
            int numChildren = 0;
            if (node.y > 0) {
                nodes[numChildren].y = node.y - 1;
                nodes[numChildren].x = node.x;
                nodes[numChildren].z = node.z + 1;
                nodes[numChildren].n = nodes[numChildren].z + Math.abs(nodes[numChildren].y - this.targetX) + Math
                        .abs(nodes[numChildren].x - this.targetY);
                nodes[numChildren].next = node;
                numChildren++;
            }
            if (node.x > 0) {
                nodes[numChildren].y = node.y;
                nodes[numChildren].x = node.x - 1;
                nodes[numChildren].z = node.z + 1;
                nodes[numChildren].n = nodes[numChildren].z + Math.abs(nodes[numChildren].y - this.targetX) + Math
                        .abs(nodes[numChildren].x - this.targetY);
                nodes[numChildren].next = node;
                numChildren++;
            }
            // Neighbours stay inside 0..width-1 and 0..height-1.
            if (node.y < this.map.width - 1) {
                nodes[numChildren].y = node.y + 1;
                nodes[numChildren].x = node.x;
                nodes[numChildren].z = node.z + 1;
                nodes[numChildren].n = nodes[numChildren].z + Math.abs(nodes[numChildren].y - this.targetX) + Math
                        .abs(nodes[numChildren].x - this.targetY);
                nodes[numChildren].next = node;
                numChildren++;
            }
            if (node.x < this.map.height - 1) {
                nodes[numChildren].y = node.y;
                nodes[numChildren].x = node.x + 1;
                nodes[numChildren].z = node.z + 1;
                nodes[numChildren].n = nodes[numChildren].z + Math.abs(nodes[numChildren].y - this.targetX) + Math
                        .abs(nodes[numChildren].x - this.targetY);
                nodes[numChildren].next = node;
                numChildren++;
            }
            for (int i2 = numChildren - 1; i2 >= 0; i2--) {
                child = nodes[i2];
                // The target tile is accepted even when its flags match blockMask; any other tile
                // must have none of those bits.
                if (openList.find(child, false) == null
                        && ((child.y == targetX && child.x == targetY)
                                || (map.cellFlags(child.y, child.x) & blockMask) == 0)) {
                    childPtr = openList.find(child, true);
                    if (childPtr != null) {
                        // Only a strictly lower estimate replaces the stored cost and parent; a
                        // tie keeps the earlier route.
                        if (child.n < childPtr.n) {
                            childPtr.n = child.n;
                            childPtr.z = child.z;
                            childPtr.next = child.next;
                        }
                    } else {
                        openList.add(child);
                    }
                }
            }
        }
        // Null when the open list empties before the target is taken from it.
        return path;
    }
}
