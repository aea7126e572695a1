/**
 * The fixed pool of every actor of the level. An actor's id is its slot, 1 to 255, kept in its
 * id field while the slot is in use; slot 0 is never handed out, so id 0 ends a tile chain.
 */
public final class ActorRegistry {
    /** Every slot holds an actor; a free one has id 0. */
    public static Actor[] actors = new Actor[256];
    /** The actor the keys steer. */
    public static Actor selected;
    /** Ids of the three heroes of the party, 0 for none. */
    public static int slotA;
    public static int slotB;
    public static int slotC;
    /** The hook in flight, drawn with its chain back to its owner. */
    public static Actor chainActor;
    /** Set for a slot whose actor was off the map at the last sweep. */
    private static boolean[] offMap = new boolean[256];
    private static int[] area = new int[4];

    static {
        for (int i = 0; i < actors.length; i++) {
            actors[i] = new Actor();
            actors[i].mode = 2;
        }
    }

    public static Actor getActor(int id) {
        if (id == 0) {
            return null;
        }
        return actors[id];
    }

    /**
     * Hands out the lowest free slot with its actor reset, or null when all are in use.
     */
    public static Actor allocate() {
        for (int i = 1; i < actors.length; i++) {
            if (actors[i].id == 0) {
                actors[i].reset();
                actors[i].id = i;
                offMap[i] = false;
                return actors[i];
            }
        }
        return null;
    }

    /**
     * The tiles ahead of the actor along its facing, as x, y, width and height: width tiles
     * across, centred on the actor's row or column, and depth tiles deep starting next to it.
     * The area may reach off the map. The array is reused by the next call.
     */
    public static int[] areaFor(Actor actor, int width, int depth) {
        int side = (width - 1) >> 1;
        switch (actor.facing) {
            case 1:
                area[0] = actor.centerX + 1;
                area[1] = actor.centerY - side;
                area[2] = depth;
                area[3] = width;
                break;
            case 2:
                area[0] = actor.centerX - side;
                area[1] = actor.centerY + 1;
                area[2] = width;
                area[3] = depth;
                break;
            case 3:
                area[0] = actor.centerX - depth;
                area[1] = actor.centerY - side;
                area[2] = depth;
                area[3] = width;
                break;
            default:
                area[0] = actor.centerX - side;
                area[1] = actor.centerY - depth;
                area[2] = width;
                area[3] = depth;
                break;
        }
        return area;
    }

    /**
     * Frees every slot before a level loads.
     */
    public static void reset() {
        for (int i = 1; i < actors.length; i++) {
            free(i);
        }
        selected = null;
        slotA = 0;
        slotB = 0;
        slotC = 0;
        chainActor = null;
    }

    /**
     * Runs once a tick after the world update. A slot is freed once its actor has been off every
     * tile chain at two sweeps in a row: the world takes a finished actor off the map as it
     * queues its death events, and those are dispatched before the next sweep, while the actor
     * still holds its id and fields.
     */
    public static void sweep() {
        TileMap map = GameScreen2.world.session.map;
        for (int i = 1; i < actors.length; i++) {
            Actor actor = actors[i];
            if (actor.id == 0) {
                continue;
            }
            if (isListed(map, actor)) {
                offMap[i] = false;
            } else if (offMap[i]) {
                free(i);
            } else {
                offMap[i] = true;
            }
        }
    }

    /**
     * A free slot holds a reset actor in mode 2, so an id or link still naming it reads as a
     * removed actor.
     */
    private static void free(int i) {
        actors[i].reset();
        actors[i].mode = 2;
        offMap[i] = false;
    }

    /**
     * Every actor on the map is listed on the tile of its centre.
     */
    private static boolean isListed(TileMap map, Actor actor) {
        for (int id = map.firstActorAt(actor.centerX, actor.centerY); id != 0; id = map.nextActor(id)) {
            if (id == actor.id) {
                return true;
            }
        }
        return false;
    }
}
