/**
 * Routes game events to scripts held by pool entries, all run on one shared NativeVm. init must be
 * called first with the map: it creates the VM and a pool whose slots 1 to 63 are handed out in
 * order by allocate, with slot 0 left null. handleEvent splits a message into an event type and
 * flags and picks the actor, tile entry or tile actors that may react. It then goes through
 * dispatchTo to invoke, which runs the first entry whose trigger matches after setting
 * NativeVm.ownerId to the acting actor. For tile events, a successful run then settles the modes
 * of the source actor and any actor linked to it.
 */
public final class EventManager {
    public static NativeVm vm;
    private static TileMap map;
    /**
     * Slot 0 stays null, so a tile whose handler slot is 0 selects no entry.
     */
    private static PoolEntry[] pool;
    /**
     * Next free slot. Entries are never given back, so at most 63 allocations succeed until init
     * runs again.
     */
    private static int poolIndex;

    public static void init(TileMap map) {
        EventManager.map = map;
        (vm = new NativeVm()).init();
        pool = new PoolEntry[64];
        pool[0] = null;

        for(int i = 1; i < 64; ++i) {
            pool[i] = new PoolEntry();
        }

        poolIndex = 1;
    }

    public static PoolEntry allocate() {
        PoolEntry entry = null;
        if (poolIndex < 64) {
            (entry = pool[poolIndex]).id = poolIndex++;
            return entry;
        } else {
            // Returns null once all 63 slots are used.
            return null;
        }
    }

    // the upper 10 bits of a message type select the event, the lower 22 bits carry flags
    public static void handleEvent(Message message) {
        int type = message.type & -4194304;
        int flags = message.type & 4194303;
        switch(type) {
            case 67108864: {
                // Flag bits 1-3 make arg2 the new NativeVm.sourceId.
                if ((message.type & 4194303 & 14) != 0) {
                    NativeVm.sourceId = message.arg2;
                }

                // The actor from arg1 is passed on without a null check, and dispatchTo reads its
                // fields.
                dispatchTo(type, flags, ActorRegistry.getActor(message.arg1));
                return;
            }
            case 268435456: {
                // Here arg1 is both the new sourceId and the actor that the tile loop below passes
                // over.
                NativeVm.sourceId = message.arg1;
                // arg2 packs x into the upper 16 bits and y into the lower 16.
                int x = message.arg2 >>> 16;
                int y = message.arg2 & 65535;
                int sourceId = message.arg1;
                // the tile's handler slot is stored in bits 8-15 of the tile value
                int handlerSlot;
                // Coordinates outside the map fall back to slot 0, whose pool entry is null.
                if (x >= 0 && x < map.width && y >= 0 && y < map.height) {
                    handlerSlot = map.tileIds[y][x] >>> 8 & 255;
                } else {
                    handlerSlot = 0;
                }

                boolean handled;
                PoolEntry entry;
                // The tile's own entry runs first, with owner id 0. Actors are asked only when
                // that entry is absent or does not match.
                if ((entry = pool[handlerSlot]) != null && invoke(type, flags, entry, 0)) {
                    handled = true;
                } else {
                    handled = false;
                    // offer the event to the other actors on that tile
                    for(Actor candidate = ActorRegistry.getActor(map.firstActorAt(x, y)); candidate != null && (sourceId == candidate.id || !(handled = dispatchTo(type, flags, candidate))); candidate = ActorRegistry.getActor(map.nextActor(candidate.id))) {
                    }
                }

                // The actor named by message.arg1 must exist here. Types 6, 55 and 56 are
                // handled as one group when deciding which of the pair gets state 0 or 5.
                if (handled && (flags & 127) != 0) {
                    Actor actor = ActorRegistry.getActor(message.arg1);
                    if (actor.linkedId != 0) {
                        Actor linked = ActorRegistry.getActor(actor.linkedId);
                        map.cancelStep(linked);
                        // Example: a source of type 3 linked to a type 55 actor sets the partner
                        // to mode 0 and the source to 5, unless the source is in mode 2. Two
                        // actors outside the group only lose the partner's step.
                        if (actor.type != 6 && actor.type != 55 && actor.type != 56) {
                            if (linked.type == 6 || linked.type == 55 || linked.type == 56) {
                                linked.setMode(0);
                                map.cancelStep(actor);
                                if (actor.mode != 2) {
                                    actor.setMode(5);
                                }
                            }
                        } else {
                            map.cancelStep(actor);
                            actor.setMode(0);
                            if (linked.mode != 2) {
                                linked.setMode(5);
                            }
                        }
                    } else {
                        // Without a link only the source actor is settled: its step is cancelled
                        // and it returns to mode 0, unless it is in mode 2.
                        map.cancelStep(actor);
                        if (actor.mode != 2) {
                            actor.setMode(0);
                        }
                    }
                }

                return;
            }
            case 536870912: {
                // Only the exact flag value 2 is dispatched, to the actor given in arg2.
                if ((message.type & 4194303) == 2) {
                    dispatchTo(type, flags, ActorRegistry.getActor(message.arg2));
                }

                return;
            }
            default:
                return;
        }
    }

    /**
     * Tries the actor's handlers in array order and stops at the first one that runs; an actor
     * with no handlers gives false. Types 7, 8 and 14 react only while frame is 0. On success they
     * set frame to 1 and call setFrame(0) on the current frame object, so they answer only once
     * until something sets frame back to 0.
     */
    private static boolean dispatchTo(int type, int flags, Actor actor) {
        int i;
        if (actor.handlers != null) {
            switch(actor.type) {
                case 7:
                case 8:
                case 14:
                    if (actor.frame == 0) {
                        for(i = 0; i < actor.handlers.length; ++i) {
                            if (invoke(type, flags, actor.handlers[i], actor.id)) {
                                actor.frame = 1;
                                actor.getCurrentFrame().setFrame(0);
                                return true;
                            }
                        }
                    }
                    break;
                case 46:
                    for(i = 0; i < actor.handlers.length; ++i) {
                        if (invoke(type, flags, actor.handlers[i], actor.id)) {
                            return true;
                        }
                    }
                    break;
                default:
                    for(i = 0; i < actor.handlers.length; ++i) {
                        if (invoke(type, flags, actor.handlers[i], actor.id)) {
                            return true;
                        }
                    }
            }
        }

        return false;
    }

    private static boolean invoke(int type, int flags, PoolEntry entry, int actorId) {
        // The upper 10 bits of the trigger must equal the event type. Then either both flag sets
        // are empty or they share at least one bit. Example: trigger flags 6 match event flags 2
        // or 4, but not 1.
        if (type == (entry.trigger & -4194304)) {
            if (flags == 0 && (entry.trigger & 4194303) == 0 || (flags & entry.trigger & 4194303) != 0) {
                try {
                    NativeVm.ownerId = actorId;
                    vm.run(entry.script);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return false;
        } else {
            return false;
        }
    }
}
