/**
 * Per-tick behaviour and message handling for actors on a TileMap. Directions are 0 up (y-1), 1
 * right (x+1), 2 down (y+1) and 3 left (x-1).
 */
public final class UnitBehavior {
    /**
     * Tile map that supplies actor chains per tile, cell flags, collisions and the cells array;
     * every movement, search and line-of-sight check in this class reads it.
     */
    private TileMap grid;
    /**
     * Plans the tile lists stored in Actor.path, both for pursuit in setTarget and for the walk
     * home in enterReturnState; a null result means no path was found.
     */
    private PathFinder pathFinder;

    public UnitBehavior(TileMap grid) {
        this.grid = grid;
        // The path finder is built over the same grid instance, so planned paths and the direct
        // steps of tryMoveX and tryMoveY see the same tiles.
        this.pathFinder = new PathFinder(this.grid);
    }

    // ==== State tick ====

    public final void updateActor(Actor unit) {
        // Actors in mode 2 get no tick at all. Type 6 actors are not ticked here either; they are
        // only read by the countIncoming methods that steer types 4 and 5.
        if (unit.mode == 2 || unit.type == 6) return;

        // Actors flagged with 0x20 only advance their animation state
        if ((unit.flags & 0x20) != 0) {
            // Only types 36, 29 and 21 have animation steps here. Any other flagged type simply
            // returns each tick until something else clears 0x20.
            switch (unit.type) {
                case 36:
                case 29:
                case 21:
                    // Frame changes wait for the current animation to finish, so frame 6 plays to
                    // its end and then becomes 4. Frame 5 clears 0x20 and goes back to frame 0, so
                    // the next tick runs the normal logic below.
                    if (unit.getCurrentFrame().isFinished()) {
                        switch (unit.frame) {
                            // Frame 4 is left as it is, so an actor on frame 4 stays flagged and
                            // frozen in this branch.
                            case 4:
                                break;
                            case 5:
                                unit.flags &= ~0x20;
                                unit.frame = 0;
                                break;
                            case 6:
                                unit.frame = 4;
                                break;
                        }
                    }
                    break;
            }
            return;
        }

        switch (unit.type) {
            case 19: {
                // The event is queued on every tick the actor spends on frame 4, not just once.
                if (unit.frame == 4) {
                    EventQueue.enqueue(1073741824, unit.id, 0, 0);
                }
                return;
            }

            case 25:
            case 26: {
                // team values are compared as sides through Config.areHostile. The first
                // actor on the tile is read without a null check, so the tile must hold at least
                // one actor.
                Actor other = ActorRegistry.getActor(grid.firstActorAt(unit.centerX, unit.centerY));
                // Set to true when the chain walk meets a hostile hero, type 29 or type 35 actor,
                // and false when the chain runs out.
                boolean found;
                while (true) {
                    // The current actor is tested before moving on, so the first actor on the
                    // tile, which may be this unit itself, is checked too.
                    if ((other.isHero()
                            || other.type == 29
                            || other.type == 35)
                            && Config.areHostile(unit.team, other.team)) {
                        found = true;
                        break;
                    }
                    // nextActor follows the tile's chain; at its end getActor yields null, which
                    // ends the search without a match.
                    if ((other = ActorRegistry.getActor(grid.nextActor(other.id))) == null) {
                        found = false;
                        break;
                    }
                }
                if (found) {
                    // As long as a matching actor stays on the tile, the event is queued again on
                    // each tick.
                    EventQueue.enqueue(1073741824, unit.id, 0, 0);
                }
                return;
            }

            case 38: {
                // secondCountdown is a pause countdown; handleMessage sets it to 100 while it pauses the
                // animation on frame 1. When the countdown runs out the animation resumes, and
                // frame 0 returns only after that animation finishes.
                if (unit.secondCountdown > 0) {
                    // The decrement comes before the test, so a countdown of 100 resumes the
                    // animation on the 100th tick and returns without further work on that tick.
                    if (--unit.secondCountdown <= 0) {
                        unit.getCurrentFrame().resume();
                    }
                    return;
                }
                // While the animation that resumed on frame 1 is still playing, the actor does
                // nothing else.
                if (unit.frame != 0) {
                    if (unit.getCurrentFrame().isFinished()) {
                        unit.frame = 0;
                    }
                    return;
                }
            }
            // fall through

            case 40: {
                // Type 38 reaches this point only on frame 0 with secondCountdown spent. Any actor here
                // whose aiState is not 4 drops into the search below.
                if (unit.aiState == 4) {
                    // findNearestTarget keeps the current target when it is still valid and
                    // visible, so this only switches to a different actor when the old one has
                    // been lost.
                    Actor nearest = findNearestTarget(unit, unit.calmDepth, false);
                    if (nearest != null) {
                        unit.target = nearest;
                        // The attack result is not checked; in this hold state the actor never
                        // moves after its target.
                        tryAttack(unit);
                        return;
                    }
                    // target must be set whenever aiState is 4. Once target is in mode 2,
                    // facing returns to homeFacing and the state goes back to 0.
                    if (unit.target.mode == 2) {
                        unit.facing = unit.homeFacing;
                        unit.aiState = 0;
                    }
                    return;
                }
            }
            // fall through

            case 36: {
                // Clearing target first stops findNearestTarget from keeping the old target, which
                // forces a fresh search of the area.
                unit.target = null;
                // The search uses calmDepth, the same depth used in idle and while returning.
                unit.target = findNearestTarget(unit, unit.calmDepth, false);
                if (unit.target != null) {
                    // Whether or not an attack fires, these types return without reaching the
                    // state machine below, so they never walk toward a target.
                    tryAttack(unit);
                }
                return;
            }

            case 37:
                // Unlike the cases that return, this one continues into the AI state
                // machine below.
                if (unit.target != null && MapController.delayTicks == 0 && (unit.flags & 0x100) != 0) {
                    // Both flag values given by spawnActor, 274 and 258, include 0x100. Once
                    // delayTicks reaches 0, such a type 37 drops its target, and state 1 below
                    // then treats it as lost.
                    unit.target = null;
                }
                break;

            case 39: {
                // Type 39 queues its event every tick and takes no other action here.
                EventQueue.enqueue(1073741824, unit.id, 0, 0);
                return;
            }

            case 22: {
                // State 2 is the return leg for this type. linkedId holds the registry index of
                // the carried actor, set in handleMessage. The leg ends when that actor, or this
                // one when it carries nothing, sits on child's tile.
                if (unit.aiState == 2) {
                    // A linkedId of 0 means nothing is carried; 0 is also the index that ends tile
                    // chains, so it never names a real actor.
                    if (unit.linkedId != 0) {
                        Actor carried = ActorRegistry.getActor(unit.linkedId);

                        // Only the carried actor's tile is compared with child, so the carrier
                        // itself may still be one tile behind.
                        if (carried.centerX != unit.child.centerX || carried.centerY != unit.child.centerY) {
                            // not there yet, keep shooting below
                        } else {
                            grid.alignToTile(carried);
                            // The position is packed as x in the upper 16 bits and y in the lower
                            // ones, so child tile (3, 5) gives 196613. Masked by handleMessage,
                            // this type lands on case 2.
                            EventQueue.enqueue(268435458, unit.child.id, (unit.child.centerX << 16) | unit.child.centerY, 0);
                            // In both finishing branches the carrier ends in mode 2 and the shared
                            // chainActor slot is cleared, so no stale reference to it remains.
                            unit.setMode(2);
                            ActorRegistry.chainActor = null;
                            grid.alignToTile(unit);
                            return;
                        }
                    } else if (unit.centerX == unit.child.centerX && unit.centerY == unit.child.centerY) {
                        unit.setMode(2);
                        ActorRegistry.chainActor = null;
                        grid.alignToTile(unit);
                        return;
                    }

                    // tile behind the actor
                    byte opposite = (byte) ((unit.facing + 2) & 3);
                    int tx = unit.centerX;
                    int ty = unit.centerY;
                    switch (opposite) {
                        case 0:
                            ty--;
                            break;
                        case 1:
                            tx++;
                            break;
                        case 2:
                            ty++;
                            break;
                        case 3:
                            tx--;
                            break;
                    }
                    // The tile is passed unpacked in arg2 and arg3. When linkedId is set, the
                    // carried actor receives the same event with the same tile, so both actors get
                    // the same step each tick.
                    EventQueue.enqueue(-2147483647, unit.id, tx, ty);
                    if (unit.linkedId != 0) {
                        EventQueue.enqueue(-2147483647, unit.linkedId, tx, ty);
                    }
                    return;
                }

                // On the outward leg, leaving the range box around home starts the return leg,
                // state 2, on the next tick.
                if (exceedsRange(unit)) {
                    unit.aiState = 2;
                    grid.alignToTile(unit);
                    return;
                }
                // The actor keeps heading in its current facing and queues its event on each tick
                // of the outward leg.
                GameWorld.steerActor(unit, unit.facing);
                EventQueue.enqueue(1073741824, unit.id, 0, 0);
                return;
            }

            case 31: {
                // Type 31 has no return leg; leaving its range simply ends it in mode 2.
                if (exceedsRange(unit)) {
                    unit.setMode(2);
                    grid.alignToTile(unit);
                    return;
                }
                GameWorld.steerActor(unit, unit.facing);
                EventQueue.enqueue(1073741824, unit.id, 0, 0);
                return;
            }

            case 24: {
                // Type 24 has no range check, so it keeps moving along its facing until a message
                // or another handler changes it.
                GameWorld.steerActor(unit, unit.facing);
                EventQueue.enqueue(1073741824, unit.id, 0, 0);
                return;
            }

            case 4:
            case 5: {
                Actor self = unit;
                UnitBehavior ai = this;
                // Holds the chosen direction in the mode 0 branch; it starts at 0 and is only used
                // once a balance is non-zero.
                byte turn = 0;

                // A linkedId of 0 keeps this actor inert.
                if (self.linkedId == 0) {
                    return;
                }

                // In mode 0 the actor may pick any of the four directions. Otherwise it may only
                // turn onto the crossing axis, and only near a tile centre.
                if (self.mode == 0) {
                    // Each count is the number of type 6 actors on frame 2 in the same row or
                    // column that face this tile and are within their own range of it.
                    int inFromLeft = ai.countIncomingFromWest(self.centerX, self.centerY);
                    int inFromRight = ai.countIncomingFromEast(self.centerX, self.centerY);
                    int inFromTop = ai.countIncomingFromNorth(self.centerX, self.centerY);
                    int inFromBottom = ai.countIncomingFromSouth(self.centerX, self.centerY);

                    // A positive balance means more come from the west than from the east. For
                    // example, 2 from the west and 1 from the east give 1.
                    int eastWestBalance = inFromLeft - inFromRight;
                    int northSouthBalance = inFromTop - inFromBottom;

                    // With no net pressure on either axis, the actor does not move on this tick.
                    if (eastWestBalance == 0 && northSouthBalance == 0) {
                        return;
                    }
                    // The comparison is strict, so ties go to the north-south axis. Balances of 1
                    // and -1 give facing 0 (up), because northSouthBalance is -1.
                    if (Math.abs(eastWestBalance) > Math.abs(northSouthBalance)) {
                        turn = eastWestBalance > 0 ? (byte) 1 : (byte) 3;
                    } else {
                        turn = northSouthBalance > 0 ? (byte) 2 : (byte) 0;
                    }
                    // The new facing is stored and used for the same tick's step.
                    self.facing = turn;
                    GameWorld.steerActor(self, turn);
                    return;
                }

                // turn only when centred on the tile (offset 8)
                if (self.facing != 3 && self.facing != 1) {
                    // While moving up or down (facing 0 or 2), only east-west pressure can turn
                    // the actor, and the other way round. This branch can therefore only switch
                    // axis, never reverse.
                    int eastWestBalance = ai.countIncomingFromWest(self.centerX, self.centerY) - ai
                            .countIncomingFromEast(self.centerX, self.centerY);
                    if (eastWestBalance != 0) {
                        // The actor turns only within speed of the centre offset, then snaps to 8
                        // so the new axis starts exactly centred. With speed 2, a subY from 6 to
                        // 10 qualifies.
                        if (Math.abs(self.subY - 8) > self.speed) {
                            // When the actor is outside the window it returns without steering, so
                            // it stands still until it passes near the centre.
                            return;
                        }
                        self.subY = 8;
                        // A positive balance turns the actor to 1 (right) and a negative one to 3
                        // (left), matching the mode 0 rule.
                        self.facing = eastWestBalance > 0 ? (byte) 1 : (byte) 3;
                    }
                } else {
                    int northSouthBalance = ai.countIncomingFromNorth(self.centerX, self.centerY) - ai
                            .countIncomingFromSouth(self.centerX, self.centerY);
                    if (northSouthBalance != 0) {
                        // The same window applies on the x offset when moving sideways. With speed
                        // 3, subX values from 5 to 11 qualify.
                        if (Math.abs(self.subX - 8) > self.speed) {
                            return;
                        }
                        self.subX = 8;
                        self.facing = northSouthBalance > 0 ? (byte) 2 : (byte) 0;
                    }
                }

                // The actor steps in its facing every tick here, whether or not the facing just
                // changed.
                GameWorld.steerActor(self, self.facing);
                return;
            }

            case 41: {
                // The event is queued on each tick where the animation shows its first frame.
                if (unit.getCurrentFrame().frameIndex() == 0) {
                    EventQueue.enqueue(1073741824, unit.id, 0, 0);
                }
                // Reaching the last animation frame ends the actor. With 5 frames, that happens at
                // frameIndex 4, so the actor lives for exactly one play-through.
                if (unit.getCurrentFrame().frameIndex() == unit.getCurrentFrame().frameCount() - 1) {
                    unit.setMode(2);
                }
                return;
            }

            default:
                break;
        }

        // aiState is the state: 0 idle or patrol, 1 pursue, 2 return home, 3 wait, 4 hold
        // until target is in mode 2, and 5 a countdown after first contact.
        switch (unit.aiState) {
            // Type 37 and every type that reaches the default case land here.
            case 0: { // idle
                Actor self = unit;
                UnitBehavior ai = this;

                // When a target is found, alertNearby also reaches this actor itself if its type
                // is not excluded and its radius is 0 or more, because its own tile is inside the
                // scanned square. setTarget then moves it into state 1.
                self.target = ai.findNearestTarget(self, self.calmDepth, false);
                if (self.target != null) {
                    ai.alertNearby(self);
                } else {
                    if (self.patrolKind == 4) {
                        // Waypoint coordinates are bytes; masking with 0xFF reads them as 0 to
                        // 255, so tiles above 127 work.
                        if (self.centerX != (self.waypoints[self.waypointIndex][0] & 0xFF)
                                || self.centerY != (self.waypoints[self.waypointIndex][1] & 0xFF)) {
                            // not yet on the current waypoint
                            GameWorld.steerActor(self, self.facing);
                        } else {
                            // On arrival the actor is aligned first, so the next leg starts from
                            // the tile centre.
                            ai.grid.alignToTile(self);
                            // The index only advances in mode 0, so an actor in another mode waits
                            // on the waypoint.
                            if (self.mode == 0) {
                                // advance to the next waypoint, wrapping around
                                if (self.patrolForward) {
                                    // With 3 waypoints, moving forward from index 2 wraps to 0;
                                    // moving backward from 0 wraps to 2.
                                    self.waypointIndex++;
                                    if (self.waypointIndex == self.waypoints.length) {
                                        self.waypointIndex = 0;
                                    }
                                } else {
                                    self.waypointIndex--;
                                    if (self.waypointIndex < 0) {
                                        self.waypointIndex = self.waypoints.length - 1;
                                    }
                                }
                                // The first step toward the new waypoint is taken on the same
                                // tick.
                                GameWorld.steerActor(self, self.getDirection(
                                        self.waypoints[self.waypointIndex][0] & 0xFF,
                                        self.waypoints[self.waypointIndex][1] & 0xFF));
                            }
                        }
                    } else if (ai.exceedsRange(self)) {
                        // Actors not on a waypoint patrol that stray outside their range box head
                        // home.
                        ai.enterReturnState(self);
                    } else if (self.patrolKind != 0) {
                        // patrolKind 0 stands still. Other kinds walk along their facing, and
                        // handleMessage case 1 turns them when they are blocked.
                        GameWorld.steerActor(self, self.facing);
                    }
                }
            }
            break;

            case 1: { // pursue target
                Actor self = unit;
                UnitBehavior ai = this;
                // Pursuit continues only inside the range box and with a target. Otherwise the
                // else branch below drops the target.
                if (!ai.exceedsRange(self) && self.target != null) {
                    // A target on frame 6 counts as gone, the same as one in mode 2.
                    if ((self.target.mode == 2 || self.target.frame == 6)) {
                        self.target = null;
                        if (self.type == 37) {
                            EventQueue.enqueue(1073741824, self.id, 0, 0);
                            GameWorld.steerActor(self, self.facing);
                        } else {
                            ai.enterReturnState(self);
                        }
                        return;
                    }

                    // Allies in range are called onto the target on every pursuing tick; those
                    // already in state 1 are skipped by alertNearby.
                    ai.alertNearby(self);

                    if (self.type == 21) {
                        // The result is discarded. For a type 21 actor not yet in state 5, a
                        // visible target makes this call run enterAlertState, which switches it to
                        // state 5.
                        ai.findNearestTarget(self, self.alertDepth, false);
                    }

                    // The order is: attack if possible, else follow the stored path, else step
                    // directly, and only then plan a new path.
                    if (ai.tryAttack(self)) {
                        return;
                    }

                    // followPath claims the tick as long as path entries remain, so a direct step
                    // is only tried once the path is used up or missing.
                    if (followPath(self)) {
                        return;
                    }

                    // The direct step is retried each tick before any replanning, so a new path is
                    // only searched when both axes toward the target are blocked.
                    if (ai.tryMoveTowards(self, self.target.centerX, self.target.centerY)) {
                        return;
                    }

                    // A null path puts the actor into waiting, or for type 37 just keeps it moving
                    // ahead. pathIndex restarts at the first path entry.
                    self.path = ai.pathFinder.findPath(self.centerX, self.centerY, self.target.centerX,
                            self.target.centerY, self.getLayer());
                    self.pathIndex = 0;

                    if (self.path == null) {
                        if (self.type == 37) {
                            GameWorld.steerActor(self, self.facing);
                        } else {
                            // Waiting clears target, so the actor stops pursuing until a search
                            // finds it again.
                            ai.enterWaitState(self);
                        }
                    }
                } else {
                    // Reached when the actor is out of range or has no target.
                    self.target = null;
                    if (self.type == 37) {
                        EventQueue.enqueue(1073741824, self.id, 0, 0);
                        GameWorld.steerActor(self, self.facing);
                    } else {
                        ai.enterReturnState(self);
                    }
                }
            }
            break;

            case 2: { // travel back to the home tile
                Actor self = unit;
                UnitBehavior ai = this;
                // Outside the range box no search happens, so target keeps whatever it already
                // holds.
                if (!ai.exceedsRange(self)) {
                    self.target = ai.findNearestTarget(self, self.calmDepth, false);
                }
                // A target seen on the way home triggers alertNearby, which can move this actor
                // back into pursuit as in idle.
                if (self.target != null) {
                    ai.alertNearby(self);
                    return;
                }

                // The path planned by enterReturnState is followed first; when it is null or used
                // up, the actor steps straight toward home.
                if (followPath(self)) {
                    return;
                }

                if (ai.tryMoveTowards(self, self.homeX, self.homeY)) {
                    return;
                }

                // This is reached only when both direct steps toward home are blocked or the actor
                // is already there.
                if (self.centerX == self.homeX && self.centerY == self.homeY) {
                    // home reached
                    self.facing = self.homeFacing;
                    // resetState drops the path and target, and waypointIndex restarts at 0 so a
                    // patrol begins again from its first waypoint.
                    resetState(self);
                    self.waypointIndex = 0;
                } else {
                    // stuck: make the current tile the new home
                    self.homeX = self.centerX;
                    self.homeY = self.centerY;
                    resetState(self);
                    self.waypointIndex = 0;
                    // A waypoint patrol that got stuck loses its route and becomes a turn-around
                    // patrol, which reverses on being blocked.
                    if (self.patrolKind == 4) {
                        self.patrolKind = 3;
                    }
                }
            }
            break;

            case 3: { // wait, wandering in random open directions
                Actor self = unit;
                UnitBehavior ai = this;
                // counter counts down from the value of 20 to 40 set in enterWaitState. A new
                // direction is picked on multiples of 10: for a start of 31, that happens at 30,
                // 20 and 10.
                if (--self.counter <= 0) {
                    ai.enterReturnState(self);
                    return;
                }

                // Only the facing changes here; this branch itself never steers the actor.
                if (self.counter % 10 == 0) {
                    int openNorth = 0;
                    int openSouth = 0;
                    int openWest = 0;
                    int openEast = 0;
                    // Cell flag bit 4 is the same bit that hasClearLine treats as blocking sight.
                    if ((ai.grid.cellFlags(self.centerX, self.centerY - 1) & 4) == 0) {
                        openNorth = 1;
                    }
                    if ((ai.grid.cellFlags(self.centerX, self.centerY + 1) & 4) == 0) {
                        openSouth = 1;
                    }
                    if ((ai.grid.cellFlags(self.centerX - 1, self.centerY) & 4) == 0) {
                        openWest = 1;
                    }
                    if ((ai.grid.cellFlags(self.centerX + 1, self.centerY) & 4) == 0) {
                        openEast = 1;
                    }

                    int exit = openNorth + openSouth + openWest + openEast;
                    byte dir;
                    if (exit != 0) {
                        // The roll picks among the open sides in the order north, south, west,
                        // east. With only north and east open, exit is 2: a roll of 1 gives 0
                        // (up), and a roll of 2 passes the three earlier sums of 1 and gives 1
                        // (right).
                        int roll = GameScreen2.randomRange(1, exit);
                        if (roll <= openNorth) {
                            dir = 0;
                        } else if (roll <= openNorth + openSouth) {
                            dir = 2;
                        } else if (roll <= openNorth + openSouth + openWest) {
                            dir = 3;
                        } else {
                            dir = 1;
                        }
                    } else {
                        // When every neighbour is blocked, the actor faces right.
                        dir = 1;
                    }
                    self.facing = dir;
                }
                // A search runs every waiting tick, so spotting a target ends the wait early
                // through alertNearby.
                self.target = ai.findNearestTarget(self, self.alertDepth, false);
                if (self.target != null) {
                    ai.alertNearby(self);
                }
            }
            break;

            case 4: {
                Actor self = unit;
                UnitBehavior ai = this;
                Actor nearest;

                // A newly found target replaces the stored one; otherwise target must be non-null
                // for the mode check below.
                if ((nearest = ai.findNearestTarget(self, self.calmDepth, false)) != null) {
                    self.target = nearest;
                    ai.alertNearby(self);
                } else if (self.target.mode == 2) {
                    if (self.type == 37) {
                        // For type 37, setTarget with null clears target and sets state 1, where
                        // the missing target then leads to the type 37 branch.
                        ai.setTarget(self, null);
                    } else {
                        ai.enterReturnState(self);
                    }
                }
            }
            break;

            case 5: {
                Actor self = unit;
                UnitBehavior ai = this;
                Actor nearest;

                // countdown counts down from the 200 set by enterAlertState. At zero the actor
                // returns to idle on frame 0.
                if (--self.countdown <= 0) {
                    // Frame 3, set by enterAlertState, is replaced by 0 when the countdown ends.
                    self.frame = 0;
                    resetState(self);
                    return;
                }

                // When nothing is found, the old target is kept, and allies are still alerted onto
                // it every tick.
                if ((nearest = ai.findNearestTarget(self, self.alertDepth, false)) != null) {
                    self.target = nearest;
                }
                ai.alertNearby(self);
            }
            break;

            default:
                break;
        }
    }

    public final void handleMessage(Message message) {
        // Only the low 22 bits select the handler and the higher bits are ignored, so 268435458
        // masks to 2 and -2147483647 masks to 1.
        switch (message.type & 0x3fffff) {
            case 1: {
                UnitBehavior ai = this;
                // arg1 is the registry index of the actor the message concerns.
                Actor source = ActorRegistry.getActor(message.arg1);

                if (source.mode == 2) {
                    return;
                }

                // The listed types ignore this message completely.
                switch (source.type) {
                    case 0:
                    case 1:
                    case 2:
                    case 4:
                    case 5:
                    case 6:
                    case 55:
                    case 56:
                        break;
                    case 22:
                        // Type 22 starts its return leg, which updateActor runs as state 2.
                        source.aiState = 2;
                        break;
                    case 24:
                    case 31:
                    case 37: {
                        // These three types end in mode 2 on this message.
                        source.setMode(2);
                    }
                    break;
                    default: {
                        switch (source.aiState) {
                            case 0: {
                                Actor self = source;
                                // arg2 and arg3 give the tile that blocked the actor.
                                int destTileX = message.arg2;
                                int destTileY = message.arg3;
                                int nextX = self.centerX,
                                        nextY = self.centerY;

                                // The tile ahead is computed with the same direction table as
                                // everywhere else: 0 is y-1, 1 is x+1, 2 is y+1 and 3 is x-1.
                                switch (self.facing) {
                                    case 0:
                                        nextY--;
                                        break;
                                    case 1:
                                        nextX++;
                                        break;
                                    case 2:
                                        nextY++;
                                        break;
                                    case 3:
                                        nextX--;
                                        break;
                                }

                                // only react when blocked on the tile straight ahead
                                if (nextX != destTileX || nextY != destTileY) {
                                    break;
                                }
                                // patrolKind selects the reaction: 4 reverses along the waypoints, 3
                                // turns around, 2 turns right, 1 turns left and 0 keeps the
                                // current facing.
                                switch (self.patrolKind) {
                                    case 4: {
                                        // walk the waypoint list the other way round
                                        if (self.patrolForward) {
                                            self.waypointIndex--;
                                            if (self.waypointIndex < 0) {
                                                self.waypointIndex = self.waypoints.length - 1;
                                            }
                                        } else {
                                            self.waypointIndex++;
                                            if (self.waypointIndex == self.waypoints.length) {
                                                self.waypointIndex = 0;
                                            }
                                        }

                                        self.facing = self.getDirection(self.waypoints[self.waypointIndex][0] & 0xFF,
                                                self.waypoints[self.waypointIndex][1] & 0xFF);
                                        // Flipping patrolForward makes the idle patrol keep stepping
                                        // through the list in the new order.
                                        self.patrolForward = !self.patrolForward;
                                        break;
                                    }
                                    case 3:
                                        // Adding 2 and masking with 3 reverses the facing, for
                                        // example from 0 (up) to 2 (down).
                                        self.facing = (byte) ((self.facing + 2) & 3);
                                        break;
                                    case 2:
                                        // This turns clockwise through 0, 1, 2, 3, so facing 3
                                        // wraps to 0.
                                        self.facing++;
                                        if (self.facing > 3) {
                                            self.facing = 0;
                                        }
                                        break;
                                    case 1:
                                        // facing is a signed byte, so stepping down from 0 gives
                                        // -1, which the check wraps to 3.
                                        self.facing--;
                                        if (self.facing < 0) {
                                            self.facing = 3;
                                        }
                                        break;
                                    case 0:
                                        break;
                                }
                            }
                            break;

                            case 1:
                                // Calling setTarget with the same target plans a fresh path from
                                // the current tile and restarts pathIndex.
                                ai.setTarget(source, source.target);
                                break;

                            case 2:
                                // A blocked actor that is heading home plans a new path from where
                                // it stands.
                                ai.enterReturnState(source);
                                break;
                        }
                    }
                    break;
                }
            }
            break;

            case 2: {
                UnitBehavior ai = this;
                Actor source = ActorRegistry.getActor(message.arg1);
                // arg1 names the acting actor and arg2 the one it acts on.
                Actor target = ActorRegistry.getActor(message.arg2);

                // The message is ignored when the second actor is in mode 2, is of type 7, 8 or
                // 37, is animating under flag 0x20, or is a hero.
                if (target.type == 8 || target.type == 7
                        || target.mode == 2
                        || target.type == 37
                        || (target.flags & 0x20) != 0
                        || target.isHero()) {
                    return;
                }

                // A type 22 source always starts its return leg. It puts types 21 and 29 into
                // waiting and takes hold of the listed types.
                if (source.type == 22) {
                    switch (target.type) {
                        case 21:
                        case 29:
                            if ((target.flags & 0x20) == 0) {
                                ai.enterWaitState(target);
                            }
                            break;
                        case 23:
                        case 30:
                        case 32:
                        case 33:
                        case 34:
                        case 42:
                        case 43:
                        case 50:
                            // The carried actor is stored by registry index and takes the
                            // carrier's speed.
                            source.linkedId = target.id;
                            target.speed = source.speed;
                            break;
                    }
                    // The carrier is aligned before turning back, so the return leg starts from a
                    // tile centre.
                    ai.grid.alignToTile(source);

                    source.aiState = 2;
                    return;
                }

                // A type 38 actor not on frame 1 only freezes its animation here. A second message
                // while on frame 1 falls through to the reactions below.
                if (target.type == 38 && target.frame != 1) {
                    target.frame = 1;
                    target.getCurrentFrame().setFrame(0);
                    target.getCurrentFrame().pause();
                    target.secondCountdown = 100;
                    return;
                }

                // Sources of these types make the affected actor wait instead of pursuing.
                if (source.type == 31 ||
                        source.type == 27 ||
                        source.type == 25)
                {
                    ai.enterWaitState(target);
                    return;
                }

                // If the source is already in mode 2, the affected actor goes home rather than
                // chasing it.
                if (source.mode == 2) {
                    ai.enterReturnState(target);
                    return;
                }

                // In every other case the affected actor pursues the source, planning a path to
                // it.
                ai.setTarget(target, source);
            }
            break;

            case 4: {
                UnitBehavior ai = this;
                Actor target = ActorRegistry.getActor(message.arg1);

                // Only types 9 and 10 respond. For both, the same tiles are checked for occupants
                // and then marked in the grid.
                switch (target.type) {
                    case 9: {
                        if (target.frame != 4) {
                            if (!ai.hasAdjacentOccupant(target)) {
                                // markBlocked adds collision 13 for type 9 and 1 for type 10 on
                                // the covered tiles.
                                ai.markBlocked(target);

                                // Type 9 moves straight to frame 4. updateActor skips type 9 and
                                // frame 4 has no step in updateGate, so it stays there until case
                                // 8 resets it to 0.
                                target.frame = 4;
                            } else {
                                // retry later while the doorway is occupied
                                EventQueue.enqueue(message.type, message.arg1, message.arg2, message.arg3);
                            }
                        }
                    }
                    break;
                    case 10: {
                        // Type 10 reacts only when it is not already on frame 0 or 3.
                        if (target.frame != 0 && target.frame != 3) {
                            if (!ai.hasAdjacentOccupant(target)) {
                                ai.markBlocked(target);
                                target.frame = 3;
                                AnimatedImage anim = target.getCurrentFrame();
                                // The animation is set to its last frame, and updateGate changes
                                // frame 3 to 0 once the animation reports it is finished.
                                anim.setFrame(anim.frameCount() - 1);
                            } else {
                                // retry later while the doorway is occupied
                                EventQueue.enqueue(message.type, message.arg1, message.arg2, message.arg3);
                            }
                        }
                    }
                    break;
                }
            }
            break;

            case 8: {
                Actor target = ActorRegistry.getActor(message.arg1);

                switch (target.type) {
                    case 9: {
                        // Only a type 9 on frame 4 goes back to frame 0, with sound 3.
                        if (target.frame == 4) {
                            target.frame = 0;
                            GameScreen2.queueSound((byte) 3, (byte) 1);
                        }
                    }
                    break;

                    case 10: {
                        if (target.frame == 0) {
                            // From frame 0 the animation starts at index 0. From frame 3 it keeps
                            // the current index, so the switch to frame 2 continues from the same
                            // point.
                            target.frame = 2;
                            GameScreen2.queueSound((byte) 27, (byte) 1);

                            target.getCurrentFrame().setFrame(0);
                        } else if (target.frame == 3) {
                            // The index is read before frame changes and then applied to the
                            // animation fetched after the change.
                            int frameIndex = target.getCurrentFrame().frameIndex();

                            target.frame = 2;
                            GameScreen2.queueSound((byte) 27, (byte) 1);

                            target.getCurrentFrame().setFrame(frameIndex);
                        }
                    }
                    break;
                }
            }
            break;

            case 16: {
                UnitBehavior ai = this;
                Actor source = ActorRegistry.getActor(message.arg1);

                switch (source.type) {
                    case 39: {
                        // target must be set on a type 39 actor.
                        Actor bindTarget = source.target;
                        // The bound actor goes back to mode 0, restores its speed and drops its
                        // target.
                        bindTarget.setMode(0);
                        // baseSpeed holds the value that speed is restored to.
                        bindTarget.speed = bindTarget.baseSpeed;
                        bindTarget.target = null;
                    }
                    break;

                    case 35: {
                        // The area is a square of side 2*radius+1 around the source, so radius 2
                        // gives 5 by 5 tiles.
                        int minX = source.centerX - source.radius;
                        int minY = source.centerY - source.radius;
                        int maxX = source.centerX + source.radius;
                        int maxY = source.centerY + source.radius;

                        for (int x = minX; x <= maxX; x++) {
                            for (int y = minY; y <= maxY; y++) {
                                // Every actor in each tile's chain is checked, not just the first
                                // one.
                                for (Actor target = ActorRegistry.getActor(ai.grid.firstActorAt(x, y)); target != null;
                                        target = ActorRegistry.getActor(ai.grid.nextActor(target.id))) {
                                    // Actors with the same team that are not already under
                                    // 0x20 start frame 6, which updateActor plays once and then
                                    // holds on frame 4.
                                    if ((target.flags & 0x20) == 0
                                            && target.team == source.team) {
                                        switch (target.type) {
                                            case 36:
                                            case 29:
                                            case 21:
                                                target.frame = 6;
                                                target.getCurrentFrame().setFrame(0);
                                                target.flags |= 0x20;
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                }

                // Sources flagged 0x100 respawn at their start tile while delayTicks is still
                // positive. The new actor has the same type and takes its team and target from the
                // source.
                if ((source.flags & 0x100) != 0) {
                    if (MapController.delayTicks > 0) {
                        ai.spawnActor(source, null, source.type, source.startX, source.startY);
                    }
                }
            }
            break;

            case 32: {
                // arg1 packs: owner id (bits 24-31), type, x, y
                UnitBehavior ai = this;
                // The unsigned shift keeps the owner index in 0 to 255 even when bit 31 is set.
                // For example, arg1 = (3<<24)|(29<<16)|(10<<8)|4 gives owner 3, type 29 and tile
                // (10, 4).
                Actor source = ActorRegistry.getActor(message.arg1 >>> 24);
                Actor target = ActorRegistry.getActor(message.arg2);
                // Masking with 0xFF after each shift strips any higher bits, so each field ranges
                // from 0 to 255.
                int type = (message.arg1 >> 16) & 0xFF;
                int posX = (message.arg1 >> 8) & 0xFF;
                int posY = message.arg1 & 0xFF;
                // With a target given, spawnActor uses Config.effectTeam rather than the owner's
                // team.
                ai.spawnActor(source, target, type, posX, posY);
            }
            break;

            default:
                break;
        }
    }

    /**
     * Calls same-side actors within radius tiles onto unit's target. It skips actors already
     * pursuing (state 1), type 21 in state 5, actors in mode 2 or under 0x20, and the listed
     * types.
     */
    private void alertNearby(Actor unit) {
        Actor ally;
        int minY, maxX, maxY, x, y;
        // Actors of these types never call others, so pursuit by them stays solitary.
        if (unit.type == 37 || unit.type == 17 || unit.type == 18) {
            return;
        }

        // The scanned square has side 2*radius+1 around the caller, so radius 1 covers 3 by 3
        // tiles, including the caller's own tile.
        minY = unit.centerY - unit.radius;
        maxX = unit.centerX + unit.radius;
        maxY = unit.centerY + unit.radius;

        for (x = unit.centerX - unit.radius; x <= maxX; x++) {
            for (y = minY; y <= maxY; y++) {
                ally = ActorRegistry.getActor(grid.firstActorAt(x, y));
                while (ally != null) {
                    // Allies already in state 1 are skipped, so an actor already pursuing keeps
                    // its current path and target.
                    if (ally.team == unit.team
                            && ally.mode != 2 && ally.type != 28 && ally.type != 55 && ally.type != 56 && ally.type != 26 && ally.type != 31
                            && ally.type != 17 && ally.type != 18
                            && ally.type != 36
                            && ally.type != 38
                            && ally.type != 40
                            && ally.aiState != 1 && (ally.flags & 0x20) == 0) {
                        // A type 21 ally in state 5 keeps its own alert state and target.
                        if (ally.type != 21 || ally.aiState != 5) {
                            // Each call runs the path finder once for the ally, so large radii
                            // with many allies mean many path searches in one tick.
                            setTarget(ally, unit.target);
                        }
                    }
                    // The chain is followed through nextActor until getActor yields null.
                    ally = ActorRegistry.getActor(grid.nextActor(ally.id));
                }
            }
        }
    }

    private static boolean exceedsRange(Actor actor) {
        // a range of 0 or less means unlimited
        if (actor.range <= 0) {
            return false;
        }
        // The box is square: with range 5, the actor stays in range while both offsets from home
        // are at most 4; an offset of 5 on either axis exceeds it.
        if (Math.abs(actor.centerX - actor.homeX) < actor.range && Math.abs(actor.centerY - actor.homeY) < actor.range) {
            return false;
        }
        return true;
    }

    private boolean tryAttack(Actor unit) {
        // Type 37 queues its event and reports no attack, so pursuit goes on to movement on the
        // same tick.
        if (unit.type == 37) {
            EventQueue.enqueue(1073741824, unit.id, 0, 0);
            return false;
        }

        if (unit.items == null) {
            return false;
        }

        // A positive ticks[0] or an empty first slot blocks the attack; only slot 0 is ever used
        // here.
        if (unit.ticks[0] > 0 || unit.items[0] == null) {
            return false;
        }

        Action act = unit.items[0];
        // The returned array is read as [x, y, width, height], with the end exclusive. Area [4, 6,
        // 3, 2] accepts x from 4 to 6 and y from 6 to 7.
        int[] pos = ActorRegistry.areaFor(unit, act.areaSize, act.areaRange);
        if (unit.target.centerX < pos[0] || unit.target.centerX >= (pos[0] + pos[2])
                || unit.target.centerY < pos[1] || unit.target.centerY >= (pos[1] + pos[3])) {
            return false;
        }

        if (!hasClearLine(unit, unit.target)) {
            return false;
        }

        // Kinds other than 4 and 7 queue nothing, but the method still reports an attack and the
        // caller stops for that tick.
        switch (act.kind) {
            case 4: {
                EventQueue.enqueue(1073741824, unit.id, 0, 0);
            }
            break;
            case 7: {
                int targetX = unit.target.centerX;
                int targetY = unit.target.centerY;
                // The target tile is packed into arg3 as x<<16 | y, the same layout the type 22
                // return uses.
                EventQueue.enqueue(1073741824, unit.id, 0, (targetX << 16) | targetY);
            }
            break;

        }

        return true;
    }

    /**
     * The actor is aligned first so the wandering starts on a tile centre. Waiting lasts between
     * 20 and 40 ticks, counted in counter.
     */
    private void enterWaitState(Actor actor) {
        // The target is cleared, so findNearestTarget in state 3 starts a fresh search.
        grid.alignToTile(actor);
        actor.aiState = 3;
        actor.target = null;
        // counter is read by state 3, which returns home when it runs out.
        actor.counter = GameScreen2.randomRange(20, 40);
    }

    /**
     * Puts the actor into state 5 for 200 ticks on frame 3, with the given target.
     */
    private void enterAlertState(Actor actor, Actor target) {
        grid.alignToTile(actor);
        actor.aiState = 5;
        actor.frame = 3;
        // mode is written directly here rather than through setMode.
        actor.mode = 0;
        // The target is set directly without planning a path; state 5 never moves the actor.
        actor.target = target;
        actor.countdown = 200;
    }

    /**
     * Sets state 2, the walk home, and plans a path to homeX/homeY.
     */
    private void enterReturnState(Actor unit) {
        grid.alignToTile(unit);
        unit.aiState = 2;
        unit.target = null;
        // The path may be null; state 2 then steps directly toward home with tryMoveTowards.
        unit.path = pathFinder.findPath(unit.centerX, unit.centerY, unit.homeX, unit.homeY,
                unit.getLayer());
        unit.pathIndex = 0;
    }

    private void setTarget(Actor unit, Actor target) {
        // A null actor is ignored, so callers may pass the result of a lookup unchecked.
        if (unit == null) {
            return;
        }
        // A null target changes only type 37 actors, which clear target and enter state 1. Any
        // other actor keeps its state and target unchanged.
        if (target == null) {
            if (unit.type == 37) {
                unit.target = null;
                unit.aiState = 1;
            }
            return;
        }

        // The path is planned before the state changes; a null path still leaves the actor in
        // state 1, where direct steps and replanning take over.
        unit.path = pathFinder.findPath(unit.centerX, unit.centerY, target.centerX, target.centerY,
                unit.getLayer());
        unit.aiState = 1;
        unit.target = target;
        unit.pathIndex = 0;
    }

    private static void resetState(Actor unit) {
        unit.aiState = 0;
        unit.target = null;
        // Clearing the path stops followPath from steering the actor along an old route.
        unit.path = null;
        unit.pathIndex = 0;
    }

    /**
     * path holds [x, y] tiles, and pathIndex indexes the next one. Reaching a tile advances the
     * index without moving on that tick.
     */
    private static boolean followPath(Actor unit) {
        // A path of 3 tiles gives pathIndex 0, 1 and 2. Once the index reaches 3 this returns
        // false, and the caller falls back to direct steering.
        if (unit.path == null || unit.pathIndex >= unit.path.length) {
            return false;
        }
        // A tile that has been reached is consumed without moving, so each path tile costs one
        // extra tick.
        if (unit.centerX == unit.path[unit.pathIndex][0] && unit.centerY == unit.path[unit.pathIndex][1]) {
            unit.pathIndex++;
        } else {
            // The actor steers toward the next path tile, which is normally adjacent to its
            // current tile.
            GameWorld.steerActor(unit, unit.getDirection(unit.path[unit.pathIndex][0],
                    unit.path[unit.pathIndex][1]));
        }
        return true;
    }

    private boolean tryMoveX(Actor unit, int targetColumn) {
        // A tile is passable when none of its cell flag bits match the actor's layer bits. This
        // cellFlags overload also receives the actor itself.
        if (unit.centerX < targetColumn
                && (unit.getLayer()
                & grid.cellFlags(unit.centerX + 1, unit.centerY, unit)) == 0) {
            GameWorld.steerActor(unit, (byte) 1);
            return true;
        } else if (unit.centerX > targetColumn
                && (unit.getLayer()
                & grid.cellFlags(unit.centerX - 1, unit.centerY, unit)) == 0) {
            GameWorld.steerActor(unit, (byte) 3);
            return true;
        }
        // False when the actor is already in the target column or the neighbouring tile toward it
        // is blocked.
        return false;
    }

    private boolean tryMoveY(Actor unit, int targetRow) {
        if (unit.centerY < targetRow
                && (unit.getLayer()
                & grid.cellFlags(unit.centerX, unit.centerY + 1, unit)) == 0) {
            GameWorld.steerActor(unit, (byte) 2);
            return true;
        } else if (unit.centerY > targetRow
                && (unit.getLayer()
                & grid.cellFlags(unit.centerX, unit.centerY - 1, unit)) == 0) {
            GameWorld.steerActor(unit, (byte) 0);
            return true;
        }
        return false;
    }

    private boolean tryMoveTowards(Actor unit, int targetColumn, int targetRow) {
        boolean moved;
        // pick the axis order at random
        if (GameScreen2.randomRange(1, 10) <= 5) {
            moved = tryMoveX(unit, targetColumn) || tryMoveY(unit, targetRow);
        } else {
            moved = tryMoveY(unit, targetRow) || tryMoveX(unit, targetColumn);
        }
        if (!moved) {
            // A blocked actor still turns to face the target tile, which later facing-based code
            // uses.
            unit.facing = unit.getDirection(targetColumn, targetRow);
        }
        return moved;
    }

    /**
     * Index 0 ends the tile chain. The first other hero not in frame 6 counts as a hit:
     * self is set to mode 2 and events are queued, the second one only when the actor hit is not
     * the player.
     */
    private Actor findActorAt(final Actor self, final int x, final int y) {
        int actorIndex = grid.firstActorAt(x, y);
        // The chain is walked by index, so a self entry in the chain is skipped rather than ending
        // the walk.
        while (actorIndex != 0) {
            if (actorIndex != self.id) {
                final Actor actor = ActorRegistry.getActor(actorIndex);

                if (actor.isHero() && actor.frame != 6) {
                    // A hit ends the looking actor itself, so each type 17 or 18 actor reports at
                    // most one hero before it is gone.
                    EventQueue.enqueue(67108865, self.id, 0, 0);
                    self.setMode(2);

                    if (actor.id != ActorRegistry.selected.id) {
                        // The hit hero gets a second event only when it is not
                        // ActorRegistry.selected.
                        EventQueue.enqueue(16777280, actor.id, 0, 0);
                    }

                    return actor;
                }
            }

            actorIndex = grid.nextActor(actorIndex);
        }

        return null;
    }

    private Actor findNearestTarget(Actor self, int range, boolean scanAll) {
        // Types 17 and 18 use a line scan and return before the area search, so the range and
        // scanAll arguments do not affect them.
        if (self.type == 17 || self.type == 18) {
            // scan a line across the actor, plus the tile it is moving into once past the tile centre
            final int sight = (self.sightWidth - 1) >> 1;
            boolean secondary = false;

            // An actor moving up or down scans a horizontal line, and one moving sideways scans a
            // vertical line.
            if (self.facing != 3 && self.facing != 1) {
                if (self.baseY > self.centerY) {
                    // subY is the sub-tile offset, with the centre at 8. The next tile is scanned
                    // only once the actor has passed the centre heading toward it.
                    secondary = self.subY > 8;
                } else if (self.baseY < self.centerY) {
                    secondary = self.subY < 8;
                }
                int lastX = self.centerX + sight;
                for (int x = self.centerX - sight; x <= lastX; x++) {
                    Actor result = findActorAt(self, x, self.centerY);
                    if (result != null) {
                        return result;
                    }
                    if (secondary) {
                        // The second row checked is baseY, scanned at each x of the line alongside
                        // the centre row.
                        result = findActorAt(self, x, self.baseY);
                        if (result != null) {
                            return result;
                        }
                    }
                }
            } else {
                if (self.baseX > self.centerX) {
                    secondary = self.subX > 8;
                } else if (self.baseX < self.centerX) {
                    secondary = self.subX < 8;
                }
                int lastY = self.centerY + sight;
                for (int y = self.centerY - sight; y <= lastY; y++) {
                    Actor result = findActorAt(self, self.centerX, y);
                    if (result != null) {
                        return result;
                    }
                    if (secondary) {
                        // For sideways movement the extra tiles lie in column baseX at each y of
                        // the line.
                        result = findActorAt(self, self.baseX, y);
                        if (result != null) {
                            return result;
                        }
                    }
                }
            }
            return null;
        }

        Actor oldTarget;
        Actor targetActor;
        int nearestDist, dist;
        Actor nearestActor;
        int minX, minY, maxX, maxY;

        // The area is read as [x, y, width, height] with an exclusive end, the same layout
        // tryAttack uses.
        int[] area = ActorRegistry.areaFor(self, self.sightWidth, range);
        minX = area[0];
        minY = area[1];
        maxX = area[0] + area[2];
        maxY = area[1] + area[3];

        // a. keep the current target while it is still valid and visible
        if ((oldTarget = self.target) != null
                && oldTarget.type != 19
                && oldTarget.mode != 2 && oldTarget.frame != 6
                && oldTarget.centerX >= minX && oldTarget.centerX < maxX
                && oldTarget.centerY >= minY && oldTarget.centerY < maxY
                && hasClearLine(self, oldTarget)) {
            // Type 21 enters state 5 on first contact. Once in state 5 it is not reset again, so
            // its countdown keeps running.
            if (self.type == 21
                    && self.aiState != 5) {
                enterAlertState(self, oldTarget);
                // The event goes to this actor, and a second one goes to the spotted hero unless
                // it is ActorRegistry.selected.
                EventQueue.enqueue(67108865, self.id, 0, 0);

                if (oldTarget.isHero() && oldTarget.id != ActorRegistry.selected.id) {
                    EventQueue.enqueue(16777280, oldTarget.id, 0, 0);
                }
            }
            return oldTarget;
        }

        // b. search the area for the closest visible hostile actor
        nearestDist = 0xffff;
        nearestActor = null;

        for (int i = minX; i < maxX; i++) {
            for (int j = minY; j < maxY; j++) {
                for (targetActor = ActorRegistry.getActor(grid.firstActorAt(i, j)); targetActor != null;
                        targetActor = ActorRegistry.getActor(grid.nextActor(targetActor.id))) {
                    // Actors flagged 0x40, actors in mode 2, actors on frame 6 and the listed
                    // types are never chosen as targets.
                    if (Config.areHostile(targetActor.team, self.team)
                            && (targetActor.flags & 0x40) == 0
                            && targetActor.mode != 2
                            && targetActor.type != 31
                            && targetActor.type != 25
                            && targetActor.type != 26
                            && targetActor.type != 27
                            && targetActor.type != 24
                            && targetActor.frame != 6
                            && hasClearLine(self, targetActor)) {

                        // The distance is Manhattan: offsets of 2 and 3 give 5.
                        dist = Math.abs(self.centerX - targetActor.centerX) + Math.abs(self.centerY - targetActor.centerY);
                        if (dist < nearestDist) {
                            nearestDist = dist;
                            nearestActor = targetActor;
                        }
                    }
                }
            }
        }

        if (nearestActor != null) {
            // This repeats the first-contact handling of the kept-target branch for a newly found
            // target.
            if (self.type == 21 && self.aiState != 5) {
                enterAlertState(self, nearestActor);

                EventQueue.enqueue(67108865, self.id, 0, 0);

                if (nearestActor.isHero() && nearestActor.id != ActorRegistry.selected.id) {
                    EventQueue.enqueue(16777280, nearestActor.id, 0, 0);
                }
            }
        }

        return nearestActor;
    }

    private boolean hasClearLine(Actor from, Actor to) {
        int dy = to.centerY - from.centerY;
        int dx = to.centerX - from.centerX;
        int mapX, mapY, maxY, incR, incD;
        // In the horizontal case only the tiles strictly between the two actors are checked. From
        // x 2 to x 6 that is 3, 4 and 5; actors on the same tile get true.
        if (dy == 0) {
            mapY = from.centerY;
            incR = dx > 0 ? from.centerX + 1 : to.centerX + 1;
            incD = dx > 0 ? to.centerX : from.centerX;
            for (mapX = incR; mapX < incD; mapX++) {
                if ((grid.cellFlags(mapX, mapY) & 4) != 0) {
                    return false;
                }
            }
            return true;
        }
        if (dx == 0) {
            // In the vertical case the tiles between are checked in increasing y. From y 6 to y 2
            // that is 3, 4 and 5.
            if (dy > 0) {
                incD = from.centerY + 1;
                maxY = to.centerY;
            } else {
                incD = to.centerY + 1;
                maxY = from.centerY;
            }
            mapX = from.centerX;
            for (mapY = incD; mapY < maxY; mapY++) {
                if ((grid.cellFlags(mapX, mapY) & 4) != 0) {
                    return false;
                }
            }
        } else {
            // step along x, filling in every y crossed on the way
            int beginX, finalX, beginY, incY, roughY;
            // Columns are always walked from left to right. beginY starts at the left endpoint's
            // row, and incY is the direction y moves as x grows.
            if (dx > 0) {
                beginX = from.centerX;
                finalX = to.centerX;
                beginY = from.centerY;
                incY = dy > 0 ? 1 : -1;
            } else {
                beginX = to.centerX;
                finalX = from.centerX;
                beginY = to.centerY;
                incY = dy > 0 ? -1 : 1;
            }
            for (mapX = beginX; mapX <= finalX; mapX++) {
                // roughY is the line's row at column mapX, using integer division. From (0,0) to
                // (4,2) the columns 0 to 4 give rows 0, 0, 1, 1 and 2, and here both endpoint
                // tiles are checked as well.
                roughY = (dy * (mapX - to.centerX) + dx * to.centerY) / dx;
                // Every row between the previous column's row and this one is checked, so a steep
                // line never skips a wall.
                while (beginY != roughY) {
                    beginY += incY;
                    if ((grid.cellFlags(mapX, beginY) & 4) != 0) {
                        return false;
                    }
                }
                if ((grid.cellFlags(mapX, roughY) & 4) != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    private int countIncomingFromWest(int x, int y) {
        int count = 0;
        int actorIndex;
        Actor unit;

        // Only the first actor in each tile's chain is considered. With x 5, a type 6 at column 2
        // facing right with range 4 counts, because 5 - 2 = 3 is less than 4.
        for (int col = 0; col < x; col++) {
            actorIndex = grid.firstActorAt(col, y);
            if (actorIndex != 0) {
                unit = ActorRegistry.getActor(actorIndex);
                if (unit.type == 6 && unit.frame == 2 && unit.facing == 1 && x - col < unit.range) {
                    count++;
                }
            }
        }

        return count;
    }

    private int countIncomingFromEast(int x, int y) {
        int count = 0;
        int actorIndex;

        // The row is scanned east of x up to the grid's width; only actors facing 3 (left) toward
        // x count.
        for (int col = x + 1; col < grid.width; col++) {
            actorIndex = grid.firstActorAt(col, y);
            if (actorIndex != 0) {
                Actor unit = ActorRegistry.getActor(actorIndex);
                if (unit.type == 6 && unit.frame == 2 && unit.facing == 3 && col - x < unit.range) {
                    count++;
                }
            }
        }
        return count;
    }

    private int countIncomingFromNorth(int x, int y) {
        int count = 0;
        int actorIndex;

        // Rows above y are scanned, and only actors facing 2 (down) toward y count.
        for (int row = 0; row < y; row++) {
            actorIndex = grid.firstActorAt(x, row);
            if (actorIndex != 0) {
                Actor unit = ActorRegistry.getActor(actorIndex);
                if (unit.type == 6 && unit.frame == 2 && unit.facing == 2 && y - row < unit.range) {
                    count++;
                }
            }
        }
        return count;
    }

    private int countIncomingFromSouth(int x, int y) {
        int count = 0;
        int actorIndex;

        // Rows below y up to the grid's height are scanned, and only actors facing 0 (up) count.
        for (int row = y + 1; row < grid.height; row++) {
            actorIndex = grid.firstActorAt(x, row);
            if (actorIndex != 0) {
                Actor unit = ActorRegistry.getActor(actorIndex);
                if (unit.type == 6 && unit.frame == 2 && unit.facing == 0 && row - y < unit.range) {
                    count++;
                }
            }
        }
        return count;
    }

    private boolean hasAdjacentOccupant(Actor door) {
        int row;
        int col;
        int actorIndex;
        // For facing 0 or 2 the covered tiles are columns centerX to centerX+2 on its row;
        // otherwise they are rows centerY+1 to centerY+3 in its column. markBlocked and updateGate
        // use the same tiles.
        if (door.facing != 3 && door.facing != 1) {
            col = door.centerX + 2;
            while (col >= door.centerX) {
                actorIndex = grid.firstActorAt(col, door.centerY);

                // When the actor itself heads a tile's chain, only the next entry is looked at.
                if (actorIndex == door.id) {
                    actorIndex = grid.nextActor(actorIndex);
                }

                if (actorIndex != 0) {
                    return true;
                }

                col--;
            }
        } else {
            row = door.centerY + 3;
            while (row > door.centerY) {
                actorIndex = grid.firstActorAt(door.centerX, row);

                if (actorIndex == door.id) {
                    actorIndex = grid.nextActor(actorIndex);
                }

                if (actorIndex != 0) {
                    return true;
                }

                row--;
            }
        }
        return false;
    }

    private void markBlocked(Actor door) {
        int col, row;

        // Type 9 blocks with collision value 13 and any other type with 1.
        byte collision = (byte) (door.type == 9 ? 13 : 1);

        if (door.facing != 3 && door.facing != 1) {
            for (col = door.centerX + 2; col >= door.centerX; col--) {
                grid.addCollision(col, door.centerY, collision);
            }
        } else {
            for (row = door.centerY + 3; row > door.centerY; row--) {
                grid.addCollision(door.centerX, row, collision);
            }
        }
    }

    private boolean hasObstacleAhead(Actor door) {
        int baseX = door.centerX;
        int baseY = door.centerY;
        int row, col, actorIndex;
        Actor unit;

        // The checked area is 3 by 3. For facing 1 or 3 it spans x centerX-1 to centerX+1 and y
        // centerY+1 to centerY+3; otherwise x centerX to centerX+2 and y centerY-1 to centerY+1.
        if (door.facing == 3 || door.facing == 1) {
            baseX--;
            baseY++;
        } else {
            baseY--;
        }

        row = baseY + 2;
        while (row >= baseY) {
            col = baseX + 2;
            while (col >= baseX) {
                for (actorIndex = grid.firstActorAt(col, row); actorIndex != 0; actorIndex = grid.nextActor(actorIndex)) {
                    unit = ActorRegistry.getActor(actorIndex);

                    // Any actor of a type other than 9 or 10 in the area counts as an obstacle.
                    if (unit.type != 9 && unit.type != 10)
                    {
                        return true;
                    }
                }

                col--;
            }

            row--;
        }
        return false;
    }

    public final void updateGate(Actor door) {

        // Frame 2 becomes 1 once its animation finishes, and frame 3 becomes 0. Case 3 falls
        // through to default, so the type 9 check below sees the new frame in the same call.
        switch (door.frame) {
            case 2:
                if (door.getCurrentFrame().isFinished()) {
                    door.frame = 1;

                    // clear the blocking tiles once fully open
                    if (door.facing != 3 && door.facing != 1)
                    {
                        int col = door.centerX + 2;
                        while (col >= door.centerX) {
                            // Collision value 13 is removed from the same tiles that markBlocked
                            // marks.
                            grid.removeCollision(col, door.centerY, (byte) 13);
                            col--;
                        }
                    } else
                    {
                        int row = door.centerY + 3;
                        while (row > door.centerY) {
                            grid.removeCollision(door.centerX, row, (byte) 13);
                            row--;
                        }
                    }
                }
                break;

            case 3:
                if (door.getCurrentFrame().isFinished()) {
                    door.frame = 0;
                }

            default:
                break;
        }

        // Type 9 reacts to its area on its own: it starts frame 2 when something stands there on
        // frame 0 or 3, and it closes from frame 1 when the area is empty.
        if (door.type == 9) {

            switch (door.frame) {
                case 0:
                    if (hasObstacleAhead(door)) {
                        door.frame = 2;
                        GameScreen2.queueSound((byte) 23, (byte) 1);

                        // On frame 0 the animation restarts from index 0, and the method returns
                        // at once with the sound queued.
                        door.getCurrentFrame().setFrame(0);
                        return;
                    }
                    break;

                case 1:
                    if (!hasObstacleAhead(door)) {
                        // The tiles are marked before closing starts, so nothing can walk in while
                        // frame 3 plays.
                        markBlocked(door);

                        door.frame = 3;
                        AnimatedImage anim = door.getCurrentFrame();
                        // Closing starts at the last animation frame, the same as in handleMessage
                        // case 4.
                        anim.setFrame(anim.frameCount() - 1);
                    }
                    break;

                case 3:
                    if (hasObstacleAhead(door)) {
                        // A gate that is closing reopens from its current animation index, so it
                        // turns back without jumping.
                        final int frameIndex = door.getCurrentFrame().frameIndex();

                        door.frame = 2;
                        GameScreen2.queueSound((byte) 23, (byte) 1);

                        door.getCurrentFrame().setFrame(frameIndex);
                        return;
                    }
                    break;
            }
        }
    }

    /**
     * True once any actor on the tile is a hero or of type 6, 29, 35, 55 or 56. The tile must hold
     * at least one actor, because the first one is read without a null check.
     */
    public final boolean isPressed(Actor actor) {
        Actor targetActor = ActorRegistry.getActor(grid.firstActorAt(actor.centerX, actor.centerY));

        // The loop stops at the first qualifying actor; each non-qualifying one moves the walk to
        // the next actor in the chain.
        while (!targetActor.isHero()
                && targetActor.type != 6
                && targetActor.type != 29 && targetActor.type != 35 && targetActor.type != 55
                && targetActor.type != 56) {
            targetActor = ActorRegistry.getActor(grid.nextActor(targetActor.id));

            if (targetActor == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Frame 0 waits for another actor on the tile, frame 1 plays, frame 2 holds (type 7 counts its
     * countdown down) and frame 3 plays and then reloads countdown from secondCountdown.
     */
    public final void updateTimer(Actor timer) {
        Actor targetActor;

        switch (timer.frame) {
            case 0:
            {
                // fire once another actor shares the tile
                targetActor = ActorRegistry.getActor(grid.firstActorAt(timer.centerX, timer.centerY));
                do {
                    if (targetActor.id != timer.id) {
                        // The event is queued on every frame 0 tick while the tile is shared. This
                        // method never leaves frame 0 itself.
                        EventQueue.enqueue(67108865, timer.id, 0, 0);
                        break;
                    }

                    targetActor = ActorRegistry.getActor(grid.nextActor(timer.id));
                } while (targetActor != null);
            }
            break;
            case 1:
                if (timer.getCurrentFrame().isFinished()) {
                    // Frame 1 changes to 2 once its animation finishes.
                    timer.frame = 2;
                }
                break;
            case 2:
                if (timer.type == 7) {
                    // Only type 7 counts down. Other types stay on frame 2 until something else
                    // changes their frame.
                    if (--timer.countdown <= 0) {
                        timer.frame = 3;

                        timer.getCurrentFrame().setFrame(0);
                    }
                }
                break;
            case 3:
                if (timer.getCurrentFrame().isFinished()) {
                    timer.frame = 0;
                    // countdown is reloaded from secondCountdown, so each round of frame 2 lasts
                    // that many ticks.
                    timer.countdown = timer.secondCountdown;
                }
                break;
        }
    }

    /**
     * Spawns an actor of the given type at tile (x, y). Nothing spawns where cells is 0 or less,
     * or when neither owner nor target is given.
     */
    private void spawnActor(Actor owner, Actor target, int type, int x, int y) {

        // cells is indexed row first.
        if (grid.cells[y][x] <= 0) {
            return;
        }

        // At least one of owner and target is needed, because team and target are taken from one
        // of them.
        if (owner == null && target == null) {
            return;
        }

        Actor spawned = ActorRegistry.allocate();
        // When allocate yields null the spawn is dropped.
        if (spawned == null) {
            return;
        }

        if (target != null) {
            spawned.target = target;
            // With a target given, the spawned actor gets Config.effectTeam and ignores the
            // owner's team.
            spawned.team = Config.effectTeam;
        } else {
            spawned.target = owner.target;
            spawned.team = owner.team;
        }

        spawned.type = type;
        spawned.setPosition(x, y);
        // type and position are set before loadFrames is called.
        spawned.loadFrames();

        // For types other than 37 a null target leaves the actor in its default state; a type 37
        // with a null target enters state 1.
        setTarget(spawned, spawned.target);

        switch (type) {
            case 29:
                // Both flag values include 0x100, which updateActor and handleMessage case 16 test
                // on spawned actors.
                spawned.flags = 274;
                spawned.baseSpeed = Config.soldierSpeed;
                spawned.health = 1000;
                spawned.sightWidth = 3;
                spawned.calmDepth = 5;
                spawned.alertDepth = 7;
                break;
            case 37:
                spawned.flags = 258;
                spawned.baseSpeed = Config.orbSpeed;
                spawned.damage = 1000;
                break;
        }

        // speed starts equal to baseSpeed for every type, including those the switch leaves alone.
        spawned.speed = spawned.baseSpeed;
        // New actors face 2 (down), which is also their homeFacing.
        spawned.facing = 2;
        spawned.homeFacing = 2;

        // The actor is added to the grid only after every field is set.
        grid.addActor(spawned);
    }

}
