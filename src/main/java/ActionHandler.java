/**
 * Applies actor behaviour and stored commands on a tile map, finding the actors in each cell by
 * walking the map's per-cell actor chains. handleCommand looks up the actor named by message.arg1.
 * For some actor types it runs a built-in effect over nearby cells and returns. For every other
 * type it runs the Action stored at index message.arg2 of the actor's items, updating that slot's
 * ticks and remaining uses. Area and single-cell effects go through explodeAt and attackAt, and
 * both end in damage, which either queues an event for certain target types or lowers health and
 * sets mode 2 at zero; spawnEntity creates and places new actors for commands.
 */
public final class ActionHandler {

    /**
     * Shared by every method for cell flags, cell actor chains, step cancelling and adding spawned
     * actors; only the constructor assigns it.
     */
    private TileMap map;

    public ActionHandler(TileMap map) {
        this.map = map;
    }

    public final void handleCommand(Message message) {
        Actor actor;
        if ((actor = ActorRegistry.getActor(message.arg1)) != null) {
            // An actor in mode 2 does nothing at all: it runs neither its type behaviour nor a
            // stored command.
            if (actor.mode == 2) {
                return;
            }
            // Each type handled here returns from inside the switch. Any other type goes on to run
            // the command stored in message.arg2.
            switch (actor.type) {
                // Scans the square of side 2*radius+1 around the actor's centre; radius 2 at
                // centre (10,10) covers x and y from 8 to 12, which is 25 cells. Each qualifying
                // actor found is set to aiState 4 and mode 0, has its step cancelled, is turned
                // toward this actor and gets this actor as its target.
                case 19: {
                    int minX = actor.centerX - actor.radius;
                    int maxX = actor.centerX + actor.radius;
                    int minY = actor.centerY - actor.radius;
                    int maxY = actor.centerY + actor.radius;
                    for (int x = minX; x <= maxX; x++) {
                        for (int y = minY; y <= maxY; y++) {
                            // A cell's actors form a chain: firstActorAt gives the first id,
                            // nextActor gives the id after a given one, and the walk ends when
                            // getActor returns null for the id.
                            for (Actor other = ActorRegistry.getActor(this.map.firstActorAt(x, y)); other != null;
                                    other = ActorRegistry.getActor(this.map.nextActor(other.id))) {
                                // An actor that already has a target is skipped, as is one with
                                // flag 0x20, one in mode 2 or one of the listed types, so each
                                // qualifying actor is claimed only while its target is still null.
                                if (other.team == Config.pullableTeam && other.mode != 2
                                        && other.type != 31 && other.type != 28 && other.type != 55
                                        && other.type != 56 && other.type != 26 && other.type != 17
                                        && other.type != 18 && other.type != 36 && other.type != 39
                                        && other.type != 41 && other.type != 16
                                        && other.target == null
                                        && (other.flags & 0x20) == 0) {
                                    other.aiState = 4;
                                    other.setMode(0);
                                    this.map.cancelStep(other);
                                    // Facing follows the larger of the horizontal and vertical
                                    // gaps between the scanned cell and the centre, and equal gaps
                                    // take the vertical branch. Example: cell (12,11) against
                                    // centre (10,10) gives gaps 2 and 1, so the horizontal branch
                                    // runs and an actor at x 12 gets facing 3, because 10 is not
                                    // greater than 12.
                                    if (Math.abs(x - actor.centerX) > Math.abs(y - actor.centerY)) {
                                        other.facing = actor.centerX > other.centerX ? (byte) 1 : (byte) 3;
                                    } else {
                                        other.facing = actor.centerY > other.centerY ? (byte) 2 : (byte) 0;
                                    }
                                    other.target = actor;
                                }
                            }
                        }
                    }
                    return;
                }
                case 22: {
                    // The actor's own cell is read without a null check, so it must list at least
                    // one actor. Only the first other actor that is neither a hero nor dead gets
                    // the event.
                    Actor other = ActorRegistry.getActor(this.map.firstActorAt(actor.centerX, actor.centerY));
                    do {
                        if (other.id != actor.id && !other.isHero() && other.mode != 2) {
                            EventQueue.enqueue(536870914, actor.id, other.id, 0);
                            return;
                        }
                    } while ((other = ActorRegistry.getActor(this.map.nextActor(other.id))) != null);
                    return;
                }
                case 24:
                case 37: {
                    // The centre cell is tried first and the base cell only when the centre hit
                    // nothing, because || stops at the first true. A hit in either cell moves the
                    // actor to mode 2 and cancels its step.
                    if (attackAt(actor, actor.damage, actor.centerX, actor.centerY, false)
                            || attackAt(actor, actor.damage, actor.baseX, actor.baseY, false)) {
                        actor.setMode(2);
                        this.map.cancelStep(actor);
                    }
                    return;
                }
                case 25:
                case 26:
                case 41: {
                    // Every actor in the square that passes the checks below takes actor.damage,
                    // and several actors sharing one cell are all hit; radius 0 covers just the
                    // centre cell.
                    int maxX = actor.centerX + actor.radius;
                    int maxY = actor.centerY + actor.radius;
                    for (int x = actor.centerX - actor.radius; x <= maxX; x++) {
                        for (int y = actor.centerY - actor.radius; y <= maxY; y++) {
                            Actor other = ActorRegistry.getActor(this.map.firstActorAt(x, y));
                            while (other != null) {
                                if (other.id != actor.id
                                        && other.type != 31
                                        && other.type != 24
                                        && other.type != 37
                                        && other.type != 17
                                        && other.type != 18
                                        && other.type != 21
                                        && other.team != 0) {
                                    damage(actor, other, actor.damage);
                                }
                                other = ActorRegistry.getActor(this.map.nextActor(other.id));
                            }
                        }
                    }
                    // Only types 25 and 26 queue sound 18, clear flag 0x40 and switch to mode 2
                    // after the pass; type 41 keeps its mode and flags.
                    if (actor.type != 41) {
                        GameScreen2.queueSound((byte) 18, (byte) 1);
                        actor.flags &= ~0x40;
                        actor.setMode(2);
                    }
                    return;
                }
                case 27: {
                    // Runs the same area damage as types 28, 55 and 56.
                    explodeAt(actor);
                    // For a type 27 made by spawnEntity kind 5, child is the spawning actor, and
                    // that actor's child points back at this one, so this line drops that back
                    // link. actor.child must be non-null here.
                    actor.child.child = null;
                    return;
                }
                case 28:
                case 55:
                case 56: {
                    explodeAt(actor);
                    return;
                }
                case 31: {
                    // Like types 24 and 37, but a hit counts only when the hit cell also has flag
                    // 8. If the centre part fails as a whole, including a hit on a centre cell
                    // without flag 8, the base cell is still attacked, so one call can damage
                    // actors in both cells.
                    if ((attackAt(actor, actor.damage, actor.centerX, actor.centerY, false)
                            && (this.map.cellFlags(actor.centerX, actor.centerY) & 8) != 0)
                            || (attackAt(actor, actor.damage, actor.baseX, actor.baseY, false)
                                    && (this.map.cellFlags(actor.baseX, actor.baseY) & 8) != 0)) {
                        actor.setMode(2);
                        this.map.cancelStep(actor);
                    }
                    return;
                }
                case 39: {
                    // Every hero in mode other than 2 on the actor's own cell is caught: its step
                    // is cancelled, it is set to mode 11 at sub-position 8,8 with speed 0, and it
                    // and this actor point at each other through target.
                    boolean caught = false;
                    for (Actor other = ActorRegistry.getActor(this.map.firstActorAt(actor.centerX, actor.centerY)); other != null;
                            other = ActorRegistry.getActor(this.map.nextActor(other.id))) {
                        if (other.isHero() && other.mode != 2) {
                            caught = true;
                            this.map.cancelStep(other);
                            if (other.linkedId != 0) {
                                UnitController.detachTarget(other, 0);
                            }
                            other.frame = 0;
                            other.subX = 8;
                            other.subY = 8;
                            other.mode = 11;
                            other.speed = 0;
                            other.target = actor;
                            // With several actors caught, actor.target ends up on the last one.
                            actor.target = other;
                            // Heroes caught before this actor reaches mode 3 take 500; while it is
                            // in mode 3 they take actor.damage instead.
                            if (actor.mode != 3) {
                                damage(actor, other, 500);
                            } else {
                                damage(actor, other, actor.damage);
                            }
                        }
                    }
                    // The switch to mode 3 happens on the first call that catches anyone and
                    // restarts the current frame at 0; later calls already in mode 3 leave mode
                    // and frame alone.
                    if (actor.mode != 3 && caught) {
                        actor.flags &= ~0x40;
                        actor.setMode(3);
                        actor.getCurrentFrame().setFrame(0);
                    }
                    return;
                }
                default:
                    break;
            }
        } else {
            return;
        }
        // Only types not handled by the switch above reach here. message.arg2 indexes items, ticks
        // and slots alike, so it must be valid for all three arrays.
        Action command = actor.items[message.arg2];
        actor.ticks[message.arg2] = command.nextTicks;
        // A positive slot count loses one use per command. A count already at 0 stays 0 and does
        // not go negative, and the command still runs.
        if (actor.slots[message.arg2] > 0) {
            actor.slots[message.arg2]--;
        }
        switch (command.kind) {
            case 1: {
                actor.countdown = command.duration;
                actor.speed = command.delta;
                GameScreen2.queueSound((byte) 15, (byte) 1);
                break;
            }
            case 2: {
                // The step is cancelled even when allocate returns null and nothing is spawned.
                this.map.cancelStep(actor);
                Actor spawned;
                if ((spawned = ActorRegistry.allocate()) != null) {
                    // The new type 19 actor is tied to this actor through child and is placed on
                    // the first neighbouring cell whose flags have bit 0x1 clear. The facing
                    // direction is tried first, then the two sides, then behind. If all four are
                    // blocked, or the facing is outside 0 to 3, it goes on the actor's own cell.
                    spawned.type = 19;
                    spawned.loadFrames();
                    spawned.child = actor;
                    spawned.setMode(0);
                    // place next to the actor, preferring its facing direction
                    switch (actor.facing) {
                        // Example: facing 0 at (5,5) tries (5,4), then (6,5), then (4,5), then
                        // (5,6), and falls back to (5,5).
                        case 0: {
                            if ((this.map.cellFlags(actor.centerX, actor.centerY - 1) & 1) == 0) {
                                spawned.setPosition(actor.centerX, actor.centerY - 1);
                            } else if ((this.map.cellFlags(actor.centerX + 1, actor.centerY) & 1) == 0) {
                                spawned.setPosition(actor.centerX + 1, actor.centerY);
                            } else if ((this.map.cellFlags(actor.centerX - 1, actor.centerY) & 1) == 0) {
                                spawned.setPosition(actor.centerX - 1, actor.centerY);
                            } else if ((this.map.cellFlags(actor.centerX, actor.centerY + 1) & 1) == 0) {
                                spawned.setPosition(actor.centerX, actor.centerY + 1);
                            } else {
                                spawned.setPosition(actor.centerX, actor.centerY);
                            }
                            break;
                        }
                        case 1: {
                            if ((this.map.cellFlags(actor.centerX + 1, actor.centerY) & 1) == 0) {
                                spawned.setPosition(actor.centerX + 1, actor.centerY);
                            } else if ((this.map.cellFlags(actor.centerX, actor.centerY + 1) & 1) == 0) {
                                spawned.setPosition(actor.centerX, actor.centerY + 1);
                            } else if ((this.map.cellFlags(actor.centerX, actor.centerY - 1) & 1) == 0) {
                                spawned.setPosition(actor.centerX, actor.centerY - 1);
                            } else if ((this.map.cellFlags(actor.centerX - 1, actor.centerY) & 1) == 0) {
                                spawned.setPosition(actor.centerX - 1, actor.centerY);
                            } else {
                                spawned.setPosition(actor.centerX, actor.centerY);
                            }
                            break;
                        }
                        case 2: {
                            if ((this.map.cellFlags(actor.centerX, actor.centerY + 1) & 1) == 0) {
                                spawned.setPosition(actor.centerX, actor.centerY + 1);
                            } else if ((this.map.cellFlags(actor.centerX - 1, actor.centerY) & 1) == 0) {
                                spawned.setPosition(actor.centerX - 1, actor.centerY);
                            } else if ((this.map.cellFlags(actor.centerX + 1, actor.centerY) & 1) == 0) {
                                spawned.setPosition(actor.centerX + 1, actor.centerY);
                            } else if ((this.map.cellFlags(actor.centerX, actor.centerY - 1) & 1) == 0) {
                                spawned.setPosition(actor.centerX, actor.centerY - 1);
                            } else {
                                spawned.setPosition(actor.centerX, actor.centerY);
                            }
                            break;
                        }
                        case 3: {
                            if ((this.map.cellFlags(actor.centerX - 1, actor.centerY) & 1) == 0) {
                                spawned.setPosition(actor.centerX - 1, actor.centerY);
                            } else if ((this.map.cellFlags(actor.centerX, actor.centerY - 1) & 1) == 0) {
                                spawned.setPosition(actor.centerX, actor.centerY - 1);
                            } else if ((this.map.cellFlags(actor.centerX, actor.centerY + 1) & 1) == 0) {
                                spawned.setPosition(actor.centerX, actor.centerY + 1);
                            } else if ((this.map.cellFlags(actor.centerX + 1, actor.centerY) & 1) == 0) {
                                spawned.setPosition(actor.centerX + 1, actor.centerY);
                            } else {
                                spawned.setPosition(actor.centerX, actor.centerY);
                            }
                            break;
                        }
                        default: {
                            spawned.setPosition(actor.centerX, actor.centerY);
                            break;
                        }
                    }
                    spawned.team = 0;
                    // Countdown and radius are read from the item at actor.index, not from
                    // command, so they depend on which index the actor holds at this moment.
                    spawned.countdown = actor.items[actor.index].duration;
                    spawned.radius = actor.items[actor.index].range;
                    spawned.speed = 4;
                    this.map.addActor(spawned);
                    // The new actor replaces whatever was in ActorRegistry.selected.
                    ActorRegistry.selected = spawned;
                }
                break;
            }
            case 3: {
                actor.secondCountdown = command.duration;
                // Frame 6 is also read in attackAt, which skips any type 0 actor whose frame is 6.
                actor.frame = 6;
                GameScreen2.queueSound((byte) 26, (byte) 1);
                break;
            }
            // Kinds 5 and 6 only queue sound 9 here; the rest of their handling is shared with kinds
            // 4, 8, 9 and 10.
            case 5:
            case 6: {
                GameScreen2.queueSound((byte) 9, (byte) 1);
                // falls through
            }
            case 4:
            case 8:
            case 9:
            case 10: {
                // These kinds enter mode 3 and restart the current frame. Being in mode 3 also
                // stops the slot check at the end of this method from running.
                actor.setMode(3);
                actor.getCurrentFrame().setFrame(0);
                this.map.cancelStep(actor);
                break;
            }
            // message.arg3 must hold the target cell, and x must fit in 15 bits because >> keeps
            // the sign. For example, 0x00050003 gives x 5 and y 3.
            case 7: {
                // Unlike kinds 4 to 6 and 8 to 10, kind 7 leaves the mode unchanged, so the slot
                // check at the end can still run.
                actor.getCurrentFrame().setFrame(0);
                this.map.cancelStep(actor);
                // target cell is packed as x in the high 16 bits, y in the low 16 bits
                spawnEntity(actor, command, message.arg3 >> 16, message.arg3 & 0xffff);
                break;
            }
            case 11: {
                actor.setMode(3);
                actor.getCurrentFrame().setFrame(0);
                this.map.cancelStep(actor);
                if (actor != null) {
                    // Kind 11 attacks the actor's own cell and then the single neighbour in its
                    // facing direction, each through attackAt with command.damage, so at most one
                    // actor per cell is damaged. A facing outside 0 to 3 attacks only the own
                    // cell.
                    attackAt(actor, command.damage, actor.centerX, actor.centerY, false);
                    switch (actor.facing) {
                        case 0: {
                            attackAt(actor, command.damage, actor.centerX, actor.centerY - 1, false);
                            break;
                        }
                        case 1: {
                            attackAt(actor, command.damage, actor.centerX + 1, actor.centerY, false);
                            break;
                        }
                        case 2: {
                            attackAt(actor, command.damage, actor.centerX, actor.centerY + 1, false);
                            break;
                        }
                        case 3: {
                            attackAt(actor, command.damage, actor.centerX - 1, actor.centerY, false);
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            }
            default:
                break;
        }
        // When the actor is not in mode 3 and this slot has no uses left,
        // GameScreen2.selectNextSlot(true) is asked to move on. Slot state is reset and the blink
        // timer restarted only if that call returns true.
        if (actor.mode != 3 && actor.slots[message.arg2] == 0) {
            if (GameScreen2.selectNextSlot(true)) {
                GameScreen2.resetSlotState();
                GameScreen2.blinkTicks = GameScreen2.blinkDuration;
            }
        }
    }

    /**
     * Damages every actor in the square of side 2*radius+1 around the actor, except types 17 and
     * 18 and team 0, using actor.damage. It then sets mode 2, clears flag 0x40, and queues sound
     * 18 and event 134217744 with 10, 5, 5. The exploding actor is not excluded by id. If it is
     * listed in a scanned cell with a non-zero team, damage sees its type (27, 28, 55 or 56 when
     * called from handleCommand) and queues event 1073741824 for it. That happens because mode 2
     * is set only after the scan.
     */
    void explodeAt(Actor actor) {
        int maxX = actor.centerX + actor.radius;
        int maxY = actor.centerY + actor.radius;
        for (int x = actor.centerX - actor.radius; x <= maxX; x++) {
            for (int y = actor.centerY - actor.radius; y <= maxY; y++) {
                for (Actor other = ActorRegistry.getActor(this.map.firstActorAt(x, y)); other != null;
                        other = ActorRegistry.getActor(this.map.nextActor(other.id))) {
                    if (other.type != 17 && other.type != 18 && other.team != 0) {
                        damage(actor, other, actor.damage);
                    }
                }
            }
        }
        actor.setMode(2);
        actor.flags &= ~0x40;
        GameScreen2.queueSound((byte) 18, (byte) 1);
        EventQueue.enqueue(134217744, 10, 5, 5);
    }

    /**
     * Walks the actor chain of cell (x, y) and damages only the first actor that is not skipped
     * and is hostile to the attacker by Config.areHostile. Returns true exactly when such an actor
     * was damaged. Skipped are the attacker itself, types 17, 18, 25, 26, 27, 28 and 31, anything
     * with flag 0x40, and a type 0 actor on frame 6.
     */
    private boolean attackAt(Actor actor, int amount, int x, int y, boolean flag) {
        boolean hit = false;
        Actor other = ActorRegistry.getActor(map.firstActorAt(x, y));
        while (other != null) {
            if (other.id == actor.id || other.type == 31
                    || other.type == 28
                    || other.type == 26 || other.type == 27
                    || other.type == 25 || other.type == 17
                    || other.type == 18
                    || (other.flags & 0x40) != 0
                    || (other.type == 0 && other.frame == 6)) {
                other = ActorRegistry.getActor(map.nextActor(other.id));
                continue;
            }
            // Actors that are not hostile are passed over, so a friendly actor earlier in the
            // chain does not shield a hostile one behind it.
            if (Config.areHostile(actor.team, other.team)) {
                damage(actor, other, amount);
                hit = true;
                break;
            }
            other = ActorRegistry.getActor(map.nextActor(other.id));
        }
        return hit;
    }

    /**
     * A target in mode 2 is ignored, and source may be null. Targets of type 38, 25, 26, 27, 28,
     * 55 or 56 never lose health here. Type 38 queues event 536870914 with the source id, and the
     * others queue event 1073741824 with their own id. Any other target loses amount from its
     * health.
     */
    public final void damage(Actor source, Actor target, int amount) {
        if (target.mode == 2) {
            return;
        }
        if (target.type == 38) {
            EventQueue.enqueue(536870914, source == null ? 0 : source.id, target.id, 0);
            return;
        }
        if (target.type == 26 || target.type == 25) {
            EventQueue.enqueue(1073741824, target.id, 0, 0);
            return;
        }
        if (target.type == 27 || target.type == 28 || target.type == 55 || target.type == 56) {
            EventQueue.enqueue(1073741824, target.id, 0, 0);
            return;
        }
        // This is queued before the health change, so a hero target gets it even on a killing
        // hit.
        if (target.isHero()) {
            EventQueue.enqueue(16777280, target.id, 0, 0);
        }
        // Example: health 30 and amount 50 gives -20, which is clamped to 0 and moves the target
        // to mode 2 with its step cancelled. Health 30 and amount 10 leaves 20, and the survivor
        // branch runs.
        target.health -= amount;
        if (target.health <= 0) {
            target.health = 0;
            target.setMode(2);
            map.cancelStep(target);
        } else {
            // The hurt timer is set to 4 only when it has run out, so hits that land while it is
            // still positive do not extend it.
            if (target.hurtTimer <= 0) {
                target.hurtTimer = 4;
            }
            if (target.isHero()) {
                // Only the hero held in ActorRegistry.selected starts the screen flash.
                if (target == ActorRegistry.selected) {
                    GameScreen2.flashTimer = GameScreen2.flashDuration;
                }
            } else {
                // A survivor that is not a hero queues event 536870914 with the source id, or 0 when source
                // is null.
                EventQueue.enqueue(536870914, source == null ? 0 : source.id, target.id, 0);
            }
        }
    }

    /**
     * Types 5 and 6 spawn on the actor's own cell, type 7 at the given x and y, and all others one
     * cell in the facing direction. Returns false when that step leaves the map, when the cell's
     * activity count is 0 or below, when it is an empty flag-8 cell, or when no actor can be
     * allocated.
     */
    public final boolean spawnEntity(Actor actor, Action command, int x, int y) {
        // Example: kind 4 with facing 1 at (9,3) on a map of width 10 returns false, because 9 is
        // width - 1. At (8,3) it targets (9,3).
        switch (command.kind) {
            case 5:
            case 6: {
                x = actor.centerX;
                y = actor.centerY;
                break;
            }
            case 7: {
                break;
            }
            default: {
                x = actor.centerX;
                y = actor.centerY;
                switch (actor.facing) {
                    case 0: {
                        if (y > 0) {
                            --y;
                            break;
                        }
                        return false;
                    }
                    case 1: {
                        if (x < this.map.width - 1) {
                            ++x;
                            break;
                        }
                        return false;
                    }
                    case 2: {
                        if (y < this.map.height - 1) {
                            ++y;
                            break;
                        }
                        return false;
                    }
                    case 3: {
                        if (x > 0) {
                            --x;
                            break;
                        }
                        return false;
                    }
                    default:
                        break;
                }
                break;
            }
        }
        // An activity count of 0 or below rejects the spawn before any actor is allocated.
        if (this.map.cells[y][x] <= 0) {
            return false;
        }
        if ((this.map.cellFlags(x, y) & 8) != 0 && this.map.firstActorAt(x, y) == 0) {
            return false;
        }

        Actor spawned;
        if ((spawned = ActorRegistry.allocate()) != null) {
            // Position, owner, speed, range and facing are set, and the actor is added to the map,
            // before the switch below fills in its type, mode and team.
            spawned.setPosition(x, y);
            spawned.child = actor;
            spawned.speed = command.delta;
            spawned.range = command.range;
            spawned.facing = actor.facing;
            this.map.addActor(spawned);
            // Kinds 5 and 9 take Config.projectileTeam, kind 8 takes team 0, and kinds 4, 6 and 7
            // take the spawner's team. Kind 5 also points actor.child at the new actor, kind 8
            // stores it in ActorRegistry.chainActor, and kind 9 makes it ActorRegistry.selected.
            // Any other kind, such as 10, keeps whatever type, mode, team and damage allocate
            // returned.
            switch (command.kind) {
                case 4: {
                    spawned.type = 31;
                    spawned.mode = 1;
                    spawned.team = actor.team;
                    spawned.damage = command.damage;
                    break;
                }
                case 5: {
                    spawned.type = 27;
                    spawned.mode = 0;
                    spawned.team = Config.projectileTeam;
                    spawned.damage = command.damage;
                    spawned.radius = command.range;
                    actor.child = spawned;
                    break;
                }
                case 6: {
                    spawned.type = 25;
                    spawned.mode = 0;
                    spawned.team = actor.team;
                    spawned.damage = command.damage;
                    spawned.radius = command.range;
                    break;
                }
                case 7: {
                    spawned.type = 41;
                    spawned.mode = 0;
                    spawned.team = actor.team;
                    spawned.damage = command.damage;
                    spawned.radius = 0;
                    break;
                }
                case 8: {
                    spawned.type = 22;
                    spawned.mode = 1;
                    spawned.team = 0;
                    ActorRegistry.chainActor = spawned;
                    break;
                }
                case 9: {
                    spawned.type = 24;
                    spawned.mode = 1;
                    spawned.team = Config.projectileTeam;
                    spawned.damage = command.damage;
                    spawned.homeFacing = spawned.facing;
                    ActorRegistry.selected = spawned;
                    break;
                }
                default:
                    break;
            }
            // command.layout must be at least 3 by 3. An entry of -1 leaves that frame null. Any
            // other entry is opened from GameAssets.spriteSet, with the second argument true for
            // rows 0 and 1 and false for row 2.
            int[][] layout = command.layout;
            spawned.frames = new AnimatedImage[3][3];
            for (int i = 0; i < 3; ++i) {
                for (int j = 0; j < 3; ++j) {
                    if (layout[i][j] == -1) {
                        continue;
                    }
                    spawned.frames[i][j] = GameAssets.spriteSet.openFrame(layout[i][j],
                            i != 2);
                }
            }
            return true;
        }
        // Reached only when ActorRegistry.allocate has no actor to give, in which case nothing is
        // placed.
        return false;
    }
}
