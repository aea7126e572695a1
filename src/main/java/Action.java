/**
 * One entry of Config.actions: an item a hero holds in a quick slot, or the fixed attack of an
 * enemy type. Actors share entries by reference and never change them.
 */
public final class Action {
    /** 1 speed, 2 lure, 3 hide, 4 arrow, 5 bomb, 6 mine, 7 blast at the target tile, 8 hook,
     *  9 guided ball, 10 special move, 11 blow at the own and facing cell. */
    public int kind;
    /** Health taken per hit; a hero has 1000. */
    public int damage;
    /** Tiles: flight from the spawn tile, blast radius, or the lure's pull radius. */
    public int range;
    /** Ticks the effect lasts (speed, hide, lure). */
    public int duration;
    /** Step in 1/16 tile per tick given to the actor or to what it spawns. */
    public int delta;
    /** Ticks before the slot may act again. */
    public int nextTicks;
    /** Animation ids of a spawned actor, [idle, move, end][facing 0 to 2]; -1 leaves one empty. */
    public int[][] layout;
    /** Width and depth of the area ahead in which an enemy fires at its target. */
    public int areaSize;
    public int areaRange;

    public Action(int kind, int damage, int range, int duration, int delta, int nextTicks,
            int[][] layout, int areaSize, int areaRange) {
        this.kind = kind;
        this.damage = damage;
        this.range = range;
        this.duration = duration;
        this.delta = delta;
        this.nextTicks = nextTicks;
        this.layout = layout;
        this.areaSize = areaSize;
        this.areaRange = areaRange;
    }
}
