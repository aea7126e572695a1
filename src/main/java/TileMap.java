/**
 * The level grid: tile words, tile flags, tile objects, the per-tile actor lists and the activity
 * counts around the camera.
 *
 * Every actor on the map is listed on the tile of its centre (centerX, centerY); a tile's list
 * starts at firstActorAt and goes on through nextActor, and id 0 ends it. An actor that takes part
 * in collision also holds a claim on one tile, the tile it stands on or the one its step heads
 * to; the claim adds the actor's layer bits to that tile's cellFlags, so other actors are blocked
 * there. A step claims its destination (claimTile), arriving moves the claim and the listing
 * together (moveActor), and cancelling a step (cancelStep) sets the base back to the centre
 * and moves the claim there, so the actor stays listed and claimed where it is.
 *
 * The map is cut into areas of the size given to the constructor. The renderer keeps a reference
 * on the area under the screen centre (addRef/removeRef), which raises cells[y][x] by one on every
 * tile of the 3 by 3 areas round it; GameWorld updates only actors on tiles whose count is above 0,
 * and spawns are refused on tiles at 0 or below.
 */
public final class TileMap {
    public int width;
    public int height;
    /**
     * Low byte: tile sprite index + 1 (0 empty). Bits 8-15: EventManager handler slot (0 none).
     * Bits 31 and 30: the sprite transform.
     */
    public int[][] tileIds;
    /** Tile object frame id + 1 per tile, 0 none; MapRenderer converts and drops it. */
    public short[][] cellData;
    /** Activity counts per tile, raised by addRef over the 3 by 3 areas round a referenced area. */
    public int[][] cells;

    /**
     * Terrain flag byte per tile: bits 0-5 collision (1 walkers, 2 raft, 4 sight, 8 projectiles,
     * 16 actors with flag 0x2, 32 walkers), bits 7-6 the same transform as bits 31-30 of the tile
     * word.
     */
    private byte[][] flags;
    /** Layer bits of the claims on each tile. */
    private byte[][] claims;
    /** First listed actor id per tile. */
    private int[][] heads;

    // Per actor id (ids stay below 256): next id on the same tile, the tile it is listed on
    // (-1 when off the map), the tile it claims (-1 none) and the bits of that claim.
    private int[] nextIds = new int[256];
    private int[] listX = new int[256];
    private int[] listY = new int[256];
    private int[] claimX = new int[256];
    private int[] claimY = new int[256];
    private byte[] claimBits = new byte[256];

    /** Area size in tiles. */
    private int areaWidth;
    private int areaHeight;

    /**
     * The two numbers are the size of an activity area in pixels, 192 by 256 being
     * 12 by 16 tiles.
     */
    public TileMap(int areaPixelsX, int areaPixelsY) {
        this.areaWidth = areaPixelsX >> 4;
        this.areaHeight = areaPixelsY >> 4;
        for (int i = 0; i < 256; i++) {
            listX[i] = -1;
            claimX[i] = -1;
        }
    }

    /**
     * Reads the level. Layout, big-endian, through DataStream:
     *   s16 width, s16 height
     *   width*height x s32 tile word, row by row (handler bits 8-15 are 0 here; see handlers)
     *   width*height x u8  terrain flags (bits 7-6 = transform, as bits 31-30 of the word)
     *   width*height x s16 tile object (frame id + 1, 0 none)
     *   u8 actor count, then per actor (its id is its allocation order, 1 for the first):
     *     u8 type, u8 x, u8 y, u8 facing (also homeFacing), u8 team,
     *     s16 health, u8 speed (baseSpeed = speed), s16 flags,
     *     u8 sightWidth, u8 calmDepth, u8 alertDepth,
     *     u8 radius (help), u8 range (leash, 0 none), u8 patrolKind (0-4),
     *     u8 waypointIndex (first waypoint), u8 patrolForward (0 backward), u8 aiState,
     *     s16 countdown, s16 secondCountdown, u8 target (file index + 1, 0 none),
     *     u8 solid (1: claims its tile at once),
     *     (here loadFrames runs, and overrides what it sets for the type)
     *     u8 n, n x (s8 x, s8 y) waypoints,
     *     u8 n, n x (u8 slot, u8 action index into Config.actions or 255 for none, s8 amount),
     *     u8 n, n x (s32 trigger, s16 script) handlers (from EventManager.allocate)
     *   u8 handler count, then per tile handler: u8 x, u8 y, s32 trigger, s16 script
     *     (the slot from EventManager.allocate goes into bits 8-15 of that tile's word)
     *   u8 selected, u8 slotA, u8 slotB, u8 slotC (file index + 1, 0 none)
     * Ids follow the allocation order, so EventManager.init and ActorRegistry.reset run first.
     */
    public final void load(String path) {
        DataStream s = ChunkLoader.open(path);
        width = s.readShort();
        height = s.readShort();
        tileIds = new int[height][width];
        flags = new byte[height][width];
        claims = new byte[height][width];
        cellData = new short[height][width];
        cells = new int[height][width];
        heads = new int[height][width];
        int x, y, i, n;
        for (y = 0; y < height; y++) {
            for (x = 0; x < width; x++) {
                tileIds[y][x] = s.readInt();
            }
        }
        for (y = 0; y < height; y++) {
            s.readFully(flags[y]);
        }
        for (y = 0; y < height; y++) {
            for (x = 0; x < width; x++) {
                cellData[y][x] = s.readShort();
            }
        }

        Actor[] loaded = new Actor[(s.readByte() & 255) + 1];
        int[] parents = new int[loaded.length];
        for (int k = 1; k < loaded.length; k++) {
            Actor a = loaded[k] = ActorRegistry.allocate();
            a.type = s.readByte() & 255;
            a.setPosition(s.readByte() & 255, s.readByte() & 255);
            a.facing = a.homeFacing = s.readByte();
            a.team = s.readByte() & 255;
            a.health = s.readShort();
            a.baseSpeed = a.speed = s.readByte() & 255;
            a.flags = s.readShort();
            a.sightWidth = s.readByte() & 255;
            a.calmDepth = s.readByte() & 255;
            a.alertDepth = s.readByte() & 255;
            a.radius = s.readByte() & 255;
            a.range = s.readByte() & 255;
            a.patrolKind = s.readByte() & 255;
            a.waypointIndex = s.readByte() & 255;
            a.patrolForward = s.readByte() != 0;
            a.aiState = s.readByte() & 255;
            a.countdown = s.readShort();
            a.secondCountdown = s.readShort();
            parents[k] = s.readByte() & 255;
            boolean solid = s.readByte() != 0;
            // After the fields, so that what it sets wins: hero health 1000 and slots, mine damage and radius.
            a.loadFrames();
            if ((n = s.readByte() & 255) > 0) {
                a.waypoints = new int[n][2];
                for (i = 0; i < n; i++) {
                    a.waypoints[i][0] = s.readByte();
                    a.waypoints[i][1] = s.readByte();
                }
            }
            n = s.readByte() & 255;
            for (i = 0; i < n; i++) {
                int slot = s.readByte() & 255;
                int action = s.readByte() & 255;
                if (action != 255) {
                    a.items[slot] = Config.actions[action];
                }
                a.slots[slot] = s.readByte();
            }
            if ((n = s.readByte() & 255) > 0) {
                a.handlers = new PoolEntry[n];
                for (i = 0; i < n; i++) {
                    PoolEntry entry = a.handlers[i] = EventManager.allocate();
                    entry.trigger = s.readInt();
                    entry.script = s.readShort();
                }
            }
            addActor(a);
            if (solid) {
                claimTile(a.centerX, a.centerY, a);
            }
        }
        for (int k = 1; k < loaded.length; k++) {
            loaded[k].target = loaded[parents[k]];
        }

        n = s.readByte() & 255;
        for (i = 0; i < n; i++) {
            x = s.readByte() & 255;
            y = s.readByte() & 255;
            PoolEntry entry = EventManager.allocate();
            entry.trigger = s.readInt();
            entry.script = s.readShort();
            tileIds[y][x] |= entry.id << 8;
        }

        ActorRegistry.selected = loaded[s.readByte() & 255];
        ActorRegistry.slotA = idOf(loaded[s.readByte() & 255]);
        ActorRegistry.slotB = idOf(loaded[s.readByte() & 255]);
        ActorRegistry.slotC = idOf(loaded[s.readByte() & 255]);
        s.close();
    }

    private static int idOf(Actor actor) {
        return actor == null ? 0 : actor.id;
    }

    /**
     * Releases the grids once the level is left (MapController.release).
     */
    public final void release() {
        tileIds = null;
        cellData = null;
        cells = null;
        flags = null;
        claims = null;
        heads = null;
    }

    // ---- per-tile actor lists

    /** First actor id listed on the tile, 0 when none or off the map. */
    public final int firstActorAt(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            return 0;
        }
        return heads[y][x];
    }

    /** Next actor id on the same tile, 0 at the end. */
    public final int nextActor(int id) {
        return nextIds[id];
    }

    /**
     * Lists a new actor on the tile of its centre. It claims no tile until it steps.
     */
    public final void addActor(Actor actor) {
        link(actor.id, actor.centerX, actor.centerY);
    }

    /**
     * Takes the actor off the map: it leaves its tile's list and drops its claim.
     */
    public final void removeFromMap(Actor actor) {
        link(actor.id, -1, -1);
        claim(actor, -1, -1, false);
    }

    /**
     * Cancels a pending step: the base goes back to the centre and a claim moves back there. The
     * actor stays listed.
     */
    public final void cancelStep(Actor actor) {
        actor.baseX = actor.centerX;
        actor.baseY = actor.centerY;
        claim(actor, actor.centerX, actor.centerY, false);
    }

    /**
     * Claims the step's destination; the caller has set baseX/baseY to it.
     */
    public final void claimTile(int x, int y, Actor actor) {
        claim(actor, x, y, true);
    }

    /**
     * Puts the actor onto the tile: it is listed there, its centre and base become (x, y) and a
     * claim moves along.
     */
    public final void moveActor(Actor actor, int x, int y) {
        actor.centerX = actor.baseX = x;
        actor.centerY = actor.baseY = y;
        link(actor.id, x, y);
        claim(actor, x, y, false);
    }

    /**
     * Cancels the step and centres the actor on its tile.
     */
    public final void alignToTile(Actor actor) {
        cancelStep(actor);
        actor.subX = 8;
        actor.subY = 8;
    }

    // Unlinks id from the list it is on and, for x >= 0, puts it at the head of (x, y)'s list.
    private void link(int id, int x, int y) {
        if (listX[id] >= 0) {
            int at = heads[listY[id]][listX[id]];
            if (at == id) {
                heads[listY[id]][listX[id]] = nextIds[id];
            } else {
                while (nextIds[at] != id) {
                    at = nextIds[at];
                }
                nextIds[at] = nextIds[id];
            }
        }
        nextIds[id] = 0;
        listX[id] = x;
        listY[id] = y;
        if (x >= 0) {
            nextIds[id] = heads[y][x];
            heads[y][x] = id;
        }
    }

    // Moves the actor's claim to (x, y), or drops it for x < 0. Without create only an existing
    // claim moves. The tile left behind keeps the bits of the claims still on it.
    private void claim(Actor actor, int x, int y, boolean create) {
        int id = actor.id;
        int oldX = claimX[id];
        int oldY = claimY[id];
        if (oldX < 0 && !create) {
            return;
        }
        claimX[id] = x;
        claimY[id] = y;
        if (oldX >= 0) {
            claims[oldY][oldX] = claimsAt(oldX, oldY, id);
        }
        if (x >= 0) {
            claimBits[id] = (byte) actor.getLayer();
            claims[y][x] |= claimBits[id];
        }
    }

    // ---- flags

    /**
     * Terrain flags with the bits of the claims on the tile. Off the map every bit is set.
     */
    public final byte cellFlags(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            return (byte) -1;
        }
        return (byte) (flags[y][x] | claims[y][x]);
    }

    /**
     * cellFlags without the actor's own claim, which must not block its own step.
     */
    public final byte cellFlags(int x, int y, Actor self) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            return (byte) -1;
        }
        return (byte) (flags[y][x] | claimsAt(x, y, self.id));
    }

    // The bits of the claims on the tile, all but the one of actor id skip.
    private byte claimsAt(int x, int y, int skip) {
        byte bits = 0;
        for (int i = 0; i < 256; i++) {
            if (i != skip && claimX[i] == x && claimY[i] == y) {
                bits |= claimBits[i];
            }
        }
        return bits;
    }

    /**
     * The terrain flag byte alone (actors ignored); bits 7-6 hold the tile's transform.
     */
    public final int surfaceFlags(int x, int y) {
        return flags[y][x] & 255;
    }

    public final void addCollision(int x, int y, byte bits) {
        flags[y][x] |= bits;
    }

    public final void removeCollision(int x, int y, byte bits) {
        flags[y][x] &= ~bits;
    }

    // ---- activity areas

    /** The area column holding tile column x. */
    public final int areaXAt(int x) {
        return x / areaWidth;
    }

    /** The area row holding tile row y. */
    public final int areaYAt(int y) {
        return y / areaHeight;
    }

    public final void addRef(int areaX, int areaY) {
        count(areaX, areaY, 1);
    }

    public final void removeRef(int areaX, int areaY) {
        count(areaX, areaY, -1);
    }

    // Adds delta to cells on every map tile of the 3 by 3 areas round (areaX, areaY).
    private void count(int areaX, int areaY, int delta) {
        int left = (areaX - 1) * areaWidth;
        int top = (areaY - 1) * areaHeight;
        for (int y = top < 0 ? 0 : top; y < top + 3 * areaHeight && y < height; y++) {
            for (int x = left < 0 ? 0 : left; x < left + 3 * areaWidth && x < width; x++) {
                cells[y][x] += delta;
            }
        }
    }

    /** First actor id listed in the area, 0 when none. */
    public final int headAt(int areaX, int areaY) {
        return scanArea(areaX, areaY, 0);
    }

    /** Next actor id in the same area as id, 0 at the end (and for an actor off the map). */
    public final int next(int id) {
        if (nextIds[id] != 0) {
            return nextIds[id];
        }
        int x = listX[id];
        int y = listY[id];
        if (x < 0) {
            return 0;
        }
        return scanArea(x / areaWidth, y / areaHeight, (y % areaHeight) * areaWidth + x % areaWidth + 1);
    }

    // The head of the first non-empty tile of the area, from the tile with index from on, counted
    // row by row inside the area.
    private int scanArea(int areaX, int areaY, int from) {
        if (areaX < 0 || areaY < 0) {
            return 0;
        }
        for (int i = from; i < areaWidth * areaHeight; i++) {
            int x = areaX * areaWidth + i % areaWidth;
            int y = areaY * areaHeight + i / areaWidth;
            if (x < width && y < height && heads[y][x] != 0) {
                return heads[y][x];
            }
        }
        return 0;
    }
}
