/**
 * A script trigger from EventManager's pool, shared by the tiles and actors that list it.
 */
public final class PoolEntry {
    /** Slot in EventManager's pool, 1 to 63. */
    public int id;
    /**
     * The upper 10 bits must equal an event's route and kind bits; the low 22 bits are flags, of
     * which the event must share one (or both must be 0).
     */
    public int trigger;
    /** Script function run by EventManager.vm when the trigger fires. */
    public int script;
}
