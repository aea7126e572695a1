/**
 * Fixed game tables: sides, the action table, the targeting cursor's motion and the per-level
 * view tables. Camera and cursor values are in 1/256 pixel; actor speeds in 1/16 tile (one
 * pixel) per tick.
 */
public final class Config {
    /** Side of enemies a lure pulls. Sides: 0 neutral, 1 heroes, 2 enemies, 3 thrown charges. */
    public static final int pullableTeam = 2;
    /** Side of an actor a script spawns against a given target. */
    public static final int effectTeam = 2;
    /** Side of a hero's bomb and guided ball: hostile to both other sides. */
    public static final int projectileTeam = 3;
    /** Side a convertible soldier (type 36, placed as an enemy) joins when a script turns it. */
    public static final int convertedTeam = 1;

    /** Start speeds of the soldier (type 29) and the orb (type 37) a script spawns. */
    public static final int soldierSpeed = 2;
    public static final int orbSpeed = 4;

    // Targeting cursor: drag per tick while a key is held, top speed, and the friction at top
    // speed; speeds under maxVelocity / friction get no friction and snap to 0.
    public static final int dragStep = 128;
    public static final int maxVelocity = 1024;
    public static final int friction = 128;
    public static final int stopThreshold = 8;
    /** Full size of the box round the target the cursor's camera stays in. */
    public static final int clampWidth = 160 << 8;
    public static final int clampHeight = 128 << 8;
    /** The wander offset draws a new goal once within scrollRange / 2 of the last one. */
    public static final int scrollRange = 512;
    /** Hop of the cursor after a shot: start speed, slowing per tick, fastest fall, rise back. */
    public static final int bounceStart = 768;
    public static final int bounceDecay = 256;
    public static final int bounceLimit = 768;
    public static final int bounceGravity = 512;
    /** Ticks between two shots. */
    public static final int shotDelay = 15;
    /** Pixels per tick the view pans after the cursor. */
    public static final int panSpeed = 8;
    /**
     * Boxes (full width and height) round the target, nearest first; the first one holding the
     * camera picks the wander goal's size and speed, and the last entry of those serves outside
     * every box.
     */
    public static final int[] boxWidths = { 32 << 8, 96 << 8 };
    public static final int[] boxHeights = { 32 << 8, 96 << 8 };
    public static final int[] sizes = { 4 << 8, 8 << 8, 16 << 8 };
    public static final int[] speeds = { 64, 128, 256 };

    /** Sound number n (1-based) plays sound id soundIds[n - 1]; -1 plays nothing. */
    public static final int[] soundIds = new int[27];

    // Per level: the map's extra tile layers, and the regions (x, y, width, height per four
    // ints) where those layers scroll behind the map, with the layer ids each region draws.
    // Level 0 has none, so the view draws a blank background.
    public static final int[][] mapLayers = { {} };
    public static final int[][] selectRects = { {} };
    public static final int[][] viewRects = { {} };
    public static final int[][][] selectorTiles = { {} };

    /** Bolt up, right and down while it stands or flies, then a poof. */
    private static final int[][] BOLT = { { 520, 521, 522 }, { 520, 521, 522 }, { 528, 528, 528 } };

    /**
     * Items and enemy attacks. Script op 20 and the level file give heroes items by index (a null
     * entry gives sniper shots); loadFrames binds [8] to map mines (type 26), [10] to explosives
     * (28, 55, 56) and [11] to [14] to the turret (38), soldier (29), convertible soldier (36) and
     * type 40. Fields: kind, damage, range, duration, delta, nextTicks, layout, areaSize, areaRange.
     */
    public static final Action[] actions = {
        null,
        new Action(1, 0, 0, 100, 4, 20, null, 0, 0),
        new Action(2, 0, 2, 150, 0, 10, null, 0, 0),
        new Action(3, 0, 0, 100, 0, 20, null, 0, 0),
        new Action(4, 250, 6, 0, 8, 10, BOLT, 0, 0),
        new Action(5, 500, 1, 0, 0, 10, layout(526, 526, 527), 0, 0),
        new Action(6, 500, 1, 0, 0, 10, layout(525, 525, 527), 0, 0),
        new Action(7, 300, 0, 0, 0, 40, layout(527, 527, 528), 5, 5),
        new Action(6, 500, 1, 0, 0, 10, layout(525, 525, 527), 0, 0),
        new Action(9, 1000, 0, 0, 4, 10, layout(523, 523, 528), 0, 0),
        new Action(5, 500, 1, 0, 0, 10, layout(526, 526, 527), 0, 0),
        new Action(4, 50, 6, 0, 8, 30, BOLT, 1, 6),
        new Action(4, 40, 5, 0, 8, 25, BOLT, 1, 4),
        new Action(4, 40, 5, 0, 8, 25, BOLT, 1, 4),
        new Action(7, 300, 0, 0, 0, 50, layout(527, 527, 528), 5, 5),
        new Action(8, 0, 5, 0, 8, 10, layout(524, 524, 528), 0, 0),
        new Action(10, 0, 0, 0, 0, 20, BOLT, 0, 0),
        new Action(11, 200, 0, 0, 0, 20, null, 0, 0)
    };

    static {
        for (int i = 0; i < soundIds.length; i++) {
            soundIds[i] = i + 1;
        }
    }

    /** One animation per row, the same for every facing. */
    private static int[][] layout(int idle, int move, int end) {
        return new int[][] { { idle, idle, idle }, { move, move, move }, { end, end, end } };
    }

    /** Neutral actors (side 0) neither attack nor are attacked. */
    public static boolean areHostile(int side, int other) {
        return side != other && side != 0 && other != 0;
    }

    public static boolean isSameGroup(int side, int other) {
        return side == other;
    }
}
