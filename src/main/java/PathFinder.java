/**
 * Finds a shortest four-way route across a TileMap grid with A*, scoring each cell by steps taken
 * plus Manhattan distance to the target. findPath seeds a SlotPool open list with the start,
 * repeatedly removes its best entry, and expands up to four in-bounds neighbours held in four
 * ListNode objects made once in the constructor. The map, target and open list are instance state,
 * so one PathFinder serves one search at a time.
 */
public final class PathFinder {
    private TileMap map;
    private int targetX;
    private int targetY;
    private SlotPool openList;
    /**
     * At most four neighbours exist per cell, so four scratch nodes are enough.
     */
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
        // Stays null unless the target is removed from the open list.
        int[][] path = null;
        int pathLen = 0;
        ListNode node = null;
        ListNode child = null;
        ListNode openEntry = null;
        this.targetX = targetX;
        this.targetY = targetY;
        // Cleared so entries from an earlier search cannot take part.
        openList.clear();
        nodes[0].column = startX;
        nodes[0].row = startY;
        nodes[0].steps = 0;
        // The estimate is steps taken plus Manhattan distance: from (2, 3) to (5, 1) the start gets
        // 0 + 3 + 2 = 5.
        nodes[0].estimate = Math.abs(startX - this.targetX) + Math.abs(startY - this.targetY);
        nodes[0].parent = null;
        openList.add(nodes[0]);
        while (openList.hasItems()) {
            int bestIdx = openList.findBest();
            node = openList.getAt(bestIdx);
            // A null best entry ends the search, which then returns null.
            if (node == null) {
                break;
            }
            openList.remove(bestIdx);
            // The path has one pair per step, excludes the start, and is filled from the end by
            // walking parents; a start equal to the target yields an empty array, not null.
            if (node.column == targetX && node.row == targetY) {
                // For (2, 3) to (4, 3) steps is 2: slot 1 gets (4, 3), then its parent (3, 3)
                // fills slot 0.
                pathLen = node.steps;
                path = new int[pathLen][2];
                for (int i = pathLen - 1; i >= 0; i--) {
                    path[i][0] = node.column;
                    path[i][1] = node.row;
                    node = node.parent;
                }
                break;
            }
            // Neighbours are built left, up, right, down, skipping map edges; at (0, 0) only right
            // and down exist, so numChildren is 2.
            int numChildren = 0;
            if (node.column > 0) {
                nodes[numChildren].column = node.column - 1;
                nodes[numChildren].row = node.row;
                nodes[numChildren].steps = node.steps + 1;
                nodes[numChildren].estimate = nodes[numChildren].steps + Math.abs(nodes[numChildren].column - this.targetX) + Math
                        .abs(nodes[numChildren].row - this.targetY);
                nodes[numChildren].parent = node;
                numChildren++;
            }
            if (node.row > 0) {
                nodes[numChildren].column = node.column;
                nodes[numChildren].row = node.row - 1;
                nodes[numChildren].steps = node.steps + 1;
                nodes[numChildren].estimate = nodes[numChildren].steps + Math.abs(nodes[numChildren].column - this.targetX) + Math
                        .abs(nodes[numChildren].row - this.targetY);
                nodes[numChildren].parent = node;
                numChildren++;
            }
            if (node.column < this.map.width - 1) {
                nodes[numChildren].column = node.column + 1;
                nodes[numChildren].row = node.row;
                nodes[numChildren].steps = node.steps + 1;
                nodes[numChildren].estimate = nodes[numChildren].steps + Math.abs(nodes[numChildren].column - this.targetX) + Math
                        .abs(nodes[numChildren].row - this.targetY);
                nodes[numChildren].parent = node;
                numChildren++;
            }
            if (node.row < this.map.height - 1) {
                nodes[numChildren].column = node.column;
                nodes[numChildren].row = node.row + 1;
                nodes[numChildren].steps = node.steps + 1;
                nodes[numChildren].estimate = nodes[numChildren].steps + Math.abs(nodes[numChildren].column - this.targetX) + Math
                        .abs(nodes[numChildren].row - this.targetY);
                nodes[numChildren].parent = node;
                numChildren++;
            }
            // Neighbours are handled from the last built to the first.
            for (int i = numChildren - 1; i >= 0; i--) {
                child = nodes[i];
                // The target cell is admitted whatever its flags; any other cell only when none of
                // its flag bits are in blockMask, so with mask 0x3 flags 0x4 pass and 0x2 do not.
                if (openList.find(child, false) == null
                        && ((child.column == targetX && child.row == targetY)
                                || (map.cellFlags(child.column, child.row) & blockMask) == 0)) {
                    openEntry = openList.find(child, true);
                    if (openEntry != null) {
                        // Only a strictly lower estimate replaces the entry; the distance term is
                        // equal for the same cell, so this means fewer steps.
                        if (child.estimate < openEntry.estimate) {
                            openEntry.estimate = child.estimate;
                            openEntry.steps = child.steps;
                            openEntry.parent = child.parent;
                        }
                    } else {
                        openList.add(child);
                    }
                }
            }
        }
        // Null when the open list runs out before the target is reached.
        return path;
    }
}
