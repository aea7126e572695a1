// Unit movement controller with collision detection
public final class UnitController {
    /**
     * Static, so the map passed to the most recently constructed controller is the one used by
     * every instance and by the static helpers.
     */
    private static TileMap targetMap;
    /**
     * Set or cleared each time a type 2 actor reaches a tile centre, and readable from outside
     * through this public field.
     */
    public static boolean mineNearby = false;
    /**
     * Target tile of the current move request. onEvent stores it before canMoveToTarget reads it.
     */
    private int targetX;
    private int targetY;

    public UnitController(TileMap map) {
        targetMap = map;
        // Constructing a controller clears mineNearby.
        mineNearby = false;
    }

    public final void onEvent(Message msg) {
        // Only the low 22 bits select the case, so higher bits in the type do not change the
        // handling.
        switch (msg.type & 4194303) {
        case 1: {
            Actor actor;
            // arg1 is the actor's registry id and arg2/arg3 are the target tile. The target is
            // stored even when the actor is skipped afterwards.
            this.targetX = msg.arg2;
            this.targetY = msg.arg3;
            // A null lookup or an actor in mode 2 ends the request.
            if ((actor = ActorRegistry.getActor(msg.arg1)) == null || actor.mode == 2) {
                break;
            }

            if (canMoveToTarget(actor)) {
                if (actor.type == 0) {
                    // For type 0, counter counts blocked attempts (see below), so a successful move
                    // restarts the count.
                    actor.counter = 0;
                }

                // A non-zero linkedId is the registry id of a linked actor, which is moved along
                // with this one.
                if (actor.linkedId != 0) {
                    Actor companion = ActorRegistry.getActor(actor.linkedId);

                    // The companion of a type 22 actor copies the actor's new base and switches to
                    // mode 1.
                    if (actor.type == 22) {
                        companion.baseX = actor.baseX;
                        companion.baseY = actor.baseY;
                        companion.setMode(1);
                    } 
                    else if (actor.type == 4 || actor.type == 5) {
                        // The companion's pending step is cancelled before its base is rewritten.
                        if (companion.baseX != actor.baseX || companion.baseY != actor.baseY) {
                            targetMap.cancelStep(companion);
                            companion.baseX = actor.baseX;
                            companion.baseY = actor.baseY;
                        }

                        // The companion's mode and speed are set only when it is not already in
                        // mode 4, so repeated requests do not reset it.
                        if (companion.mode != 4) {
                            companion.setMode(4);
                            companion.speed = actor.speed;
                        }
                    } 
                    else if ((actor.type == 1 && (companion.type == 6 || companion.type == 55 || companion.type == 56) 
                            || (actor.type == 6 || actor.type == 55 || actor.type == 56) && companion.type == 1)
                            && (companion.baseX != actor.centerX || companion.baseY != actor.centerY)) {
                        // The companion is sent to the tile the actor is on now (its centre), not
                        // to the target. A type 6, 55 or 56 companion then takes mode 1, and a
                        // type 1 companion takes mode 6. The condition skips all of this when the
                        // companion is already heading there.
                        targetMap.cancelStep(companion);
                        companion.baseX = actor.centerX;
                        companion.baseY = actor.centerY;
                        if (companion.type == 6 || companion.type == 55 || companion.type == 56) {
                            companion.setMode(1);
                        } else {
                            companion.setMode(6);
                        }
                    }
                }
            } else {
                // Movement blocked
                if (actor.subX == 8 && actor.subY == 8) {
                    // A refused move has effects only when the actor sits at its tile centre. Type
                    // 4 and 5 actors stop, and so does their companion.
                    if (actor.type == 4 || actor.type == 5) {
                        actor.setMode(0);
                        if (actor.linkedId != 0) {
                            Actor companion = ActorRegistry.getActor(actor.linkedId);
                            companion.setMode(0);
                        }
                    }
                    // After repeated blocked moves, step aside along the blocked area
                    else if (actor.type == 0 && actor.mode != 4) {
                        actor.counter++;
                        // Sidestepping starts on the 15th blocked attempt, and only when the
                        // target cell has both flag bits 1 and 4. counter is not reset here, so
                        // every later blocked attempt repeats the scan.
                        if (actor.counter >= 15 && (targetMap.cellFlags(this.targetX, this.targetY) & 5) == 5) {
                            int searchX = this.targetX;
                            int searchY = this.targetY;
                            int offsetDist = 1;

                            if (actor.facing == 0 || actor.facing == 2) {
                                // Facing vertically - scan horizontally
                                while(true) {
                                    // Left is tested before right at each distance, so an open or
                                    // edge cell on the left wins with mode 9. With target x 5,
                                    // cells 4 and 6 blocked and cell 3 open, the scan gives mode 9
                                    // at distance 2. The scan stops at a map edge at the latest.
                                    if (searchX - offsetDist < 0 || (targetMap.cellFlags(searchX - offsetDist, searchY) & 5) != 5) {
                                        actor.setMode(9);
                                        break;
                                    }

                                    if (searchX + offsetDist >= targetMap.width || (targetMap.cellFlags(searchX + offsetDist, searchY) & 5) != 5) {
                                        actor.setMode(8);
                                        break;
                                    }

                                    ++offsetDist;
                                }
                            } else {
                                // Facing horizontally - scan vertically
                                boolean decided = false;
                                // This loop runs while the upper cell is in range and blocked. An
                                // open or edge cell below gives mode 9. Leaving the loop because
                                // the upper side is open or off the map gives mode 8, so at equal
                                // distance the upper side wins.
                                while(searchY - offsetDist >= 0 && (targetMap.cellFlags(searchX, searchY - offsetDist) & 5) == 5) {
                                    if (searchY + offsetDist >= targetMap.height || (targetMap.cellFlags(searchX, searchY + offsetDist) & 5) != 5) {
                                        actor.setMode(9);
                                        decided = true;
                                        break;
                                    }

                                    ++offsetDist;
                                }

                                if (!decided) {
                                    actor.setMode(8);
                                }
                            }

                            // Queued after either choice, and carries the actor's facing.
                            EventQueue.enqueue(16777248, actor.facing, 0, 0);
                        }
                    }
                }
            }
            break;
        }
        case 2: {
            Actor actor;
            // Places the actor on the given tile at once: its pending step is cancelled, it is
            // centred on the tile, and any link is broken with mode 0.
            if ((actor = ActorRegistry.getActor(msg.arg1)) != null && actor.mode != 2) {
                targetMap.cancelStep(actor);
                targetMap.moveActor(actor, msg.arg2, msg.arg3);
                actor.subX = 8;
                actor.subY = 8;
                detachTarget(actor, 0);
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * Returns true when the actor may head for the target. A success may rewrite baseX/baseY, the
     * tile lists and the mode. Most refusals queue event 536870913 with the actor's id, which is passed
     * where the actor's own id is used elsewhere.
     */
    private boolean canMoveToTarget(Actor actor) {
        // Mode 4 refuses without queuing an event, and so does an unlinked type 4 or 5 actor.
        if (actor.mode == 4) {
            return false;
        }

        if ((actor.type == 4 || actor.type == 5) && actor.linkedId == 0) {
            return false;
        }

        if (this.targetX < 0 || this.targetX >= targetMap.width || this.targetY < 0 || this.targetY >= targetMap.height) {
            EventQueue.enqueue(536870913, actor.id, this.targetX, this.targetY);
            return false;
        }

        // A target equal to the current base succeeds without changing the actor.
        if (actor.baseX == this.targetX && actor.baseY == this.targetY) {
            return true;
        }

        // A type 22 actor in aiState 2 takes the target without any flag check or tile claim.
        if (actor.type == 22 && actor.aiState == 2) {
            actor.baseX = this.targetX;
            actor.baseY = this.targetY;
            actor.setMode(1);
            return true;
        }

        // Types 31, 24 and 37 skip this branch. They are checked against surfaceFlags at the end,
        // without cancelling a step or claiming the tile.
        if (actor.type != 31 && actor.type != 24 && actor.type != 37) {
            // The pending step is cancelled before the flag test, so it stays cancelled even when
            // the move is refused.
            targetMap.cancelStep(actor);
            byte flags = targetMap.cellFlags(this.targetX, this.targetY);
            // The tile counts as free when none of the actor's layer bits are set in the cell
            // flags.
            if ((actor.getLayer() & flags) == 0) {
                actor.baseX = this.targetX;
                actor.baseY = this.targetY;
                targetMap.claimTile(this.targetX, this.targetY, actor);
                if (actor.linkedId != 0) {
                    Actor companion = ActorRegistry.getActor(actor.linkedId);
                    if ((companion.type == 6 || companion.type == 55 || companion.type == 56) && actor.type == 1) {
                        actor.setMode(7);
                    } else if (companion.type != 4 && companion.type != 5) {
                        actor.setMode(1);
                    } else {
                        // detachTarget unlinks both sides and gives the actor mode 1, the same
                        // mode an unlinked actor gets.
                        detachTarget(actor, 1);
                    }
                } else {
                    actor.setMode(1);
                }
                return true;
            }

            // A blocked target can still be taken by a centred actor in the two cases below.
            if (actor.subX == 8 && actor.subY == 8) {
                if (actor.type == 1) {
                    // firstActorAt and nextActor walk the actors on a tile by id, and 0 ends the
                    // walk.
                    int actorIdx = targetMap.firstActorAt(this.targetX, this.targetY);
                    while (actorIdx != 0) {
                        Actor other = ActorRegistry.getActor(actorIdx);
                        if (other.type != 6 && other.type != 55 && other.type != 56) {
                            actorIdx = targetMap.nextActor(actorIdx);
                            continue;
                        }

                        // A type 1 actor that is already linked drops its old link first and turns
                        // toward the target: right gives facing 1, left 3, up (smaller y) 0 and
                        // down 2.
                        if (actor.linkedId != 0) {
                            detachTarget(actor, 0);
                            actor.subX = 8;
                            actor.subY = 8;
                            if (this.targetX > actor.centerX) {
                                actor.facing = 1;
                            } else if (this.targetX < actor.centerX) {
                                actor.facing = 3;
                            } else if (this.targetY < actor.centerY) {
                                actor.facing = 0;
                            } else if (this.targetY > actor.centerY) {
                                actor.facing = 2;
                            }
                        }

                        // The new link is made both ways and the partner takes the actor's speed.
                        // false is returned without queuing the refusal event.
                        actor.linkedId = actorIdx;
                        other.linkedId = actor.id;
                        actor.setMode(5);
                        other.speed = actor.speed;
                        return false;
                    }
                }

                // Any actor other than type 4 or 5 may enter a tile holding an unlinked type 4 or
                // 5 actor, regardless of the cell flags.
                if (actor.type != 4 && actor.type != 5) {
                    int actorIdx = targetMap.firstActorAt(this.targetX, this.targetY);
                    while (actorIdx != 0) {
                        Actor other = ActorRegistry.getActor(actorIdx);
                        if (other.type != 4 && other.type != 5 || other.linkedId != 0) {
                            actorIdx = targetMap.nextActor(actorIdx);
                            continue;
                        }

                        actor.baseX = this.targetX;
                        actor.baseY = this.targetY;
                        targetMap.claimTile(this.targetX, this.targetY, actor);
                        actor.setMode(1);
                        return true;
                    }
                }
            }

            EventQueue.enqueue(536870913, actor.id, this.targetX, this.targetY);
            return false;
        }

        // Only types 31, 24 and 37 reach this point, and they are tested against the surface flags
        // instead of the cell flags.
        if ((actor.getLayer() & targetMap.surfaceFlags(this.targetX, this.targetY)) == 0) {
            actor.baseX = this.targetX;
            actor.baseY = this.targetY;
            actor.setMode(1);
            return true;
        }

        EventQueue.enqueue(536870913, actor.id, this.targetX, this.targetY);
        return false;
    }

    /**
     * subX/subY are sub-tile offsets from 0 to 15, with 8 at the centre, and speed is the
     * per-tick step. While centerX/centerY differ from baseX/baseY, one axis advances per tick, x
     * first. The offset wraps at 16 to move the actor onto the next tile and fires sendStateEvent
     * when it passes 8. Starting from 8 at step 4, the values are 12, 0 (tile moved), 4, 8
     * (event).
     */
    public final void updateUnit(Actor actor) {
        boolean moving = true;
        if (actor.centerX < actor.baseX) {
            actor.subX += actor.speed;
            if (actor.subX >= 16) {
                actor.subX -= 16;
                // notifyMoved runs before moveActor, so its event carries the centre as it was
                // before that call.
                notifyMoved(actor);
                targetMap.moveActor(actor, actor.baseX, actor.baseY);
            } else if (actor.subX >= 8 && actor.subX - actor.speed < 8) {
                this.sendStateEvent(actor);
            }
        } else if (actor.centerX > actor.baseX) {
            actor.subX -= actor.speed;
            if (actor.subX < 0) {
                actor.subX += 16;
                notifyMoved(actor);
                targetMap.moveActor(actor, actor.baseX, actor.baseY);
            } else if (actor.subX <= 8 && actor.subX + actor.speed > 8) {
                this.sendStateEvent(actor);
            }
        } else if (actor.centerY < actor.baseY) {
            actor.subY += actor.speed;
            if (actor.subY >= 16) {
                actor.subY -= 16;
                notifyMoved(actor);
                targetMap.moveActor(actor, actor.baseX, actor.baseY);
            } else if (actor.subY >= 8 && actor.subY - actor.speed < 8) {
                this.sendStateEvent(actor);
            }
        } else if (actor.centerY > actor.baseY) {
            actor.subY -= actor.speed;
            if (actor.subY < 0) {
                actor.subY += 16;
                notifyMoved(actor);
                targetMap.moveActor(actor, actor.baseX, actor.baseY);
            } else if (actor.subY <= 8 && actor.subY + actor.speed > 8) {
                this.sendStateEvent(actor);
            }
        } else {
            moving = false;
        }

        // The method returns after a moving step, so the easing and mode updates below run only
        // once the centre equals the base.
        if (moving) {
            return;
        }

        // Ease the sub-tile offset back to the tile centre
        if (actor.subX < 8) {
            actor.subX += actor.speed;
            if (actor.subX > 8) {
                actor.subX = 8;
            }

            if (actor.subX == 8) {
                this.sendStateEvent(actor);
            }
        } else if (actor.subX > 8) {
            actor.subX -= actor.speed;
            if (actor.subX < 8) {
                actor.subX = 8;
            }

            if (actor.subX == 8) {
                this.sendStateEvent(actor);
            }
        }

        if (actor.subY < 8) {
            actor.subY += actor.speed;
            if (actor.subY > 8) {
                actor.subY = 8;
            }

            if (actor.subY == 8) {
                this.sendStateEvent(actor);
            }
        } else if (actor.subY > 8) {
            actor.subY -= actor.speed;
            if (actor.subY < 8) {
                actor.subY = 8;
            }

            if (actor.subY == 8) {
                this.sendStateEvent(actor);
            }
        }

        // Call setMode based on companion type when unit is back to standing position
        if (actor.subX == 8 && actor.subY == 8) {
            // This block runs on every call while the actor stays centred, so the mode is set
            // again each time.
            if (actor.linkedId == 0) {
                actor.setMode(0);
            } else {
                // A type 6, 55 or 56 actor first goes to mode 0, which the companion checks below
                // may then replace.
                if (actor.type == 6 || actor.type == 55 || actor.type == 56) {
                    actor.setMode(0);
                }

                Actor companion = ActorRegistry.getActor(actor.linkedId);
                if (companion.type == 6 || companion.type == 55 || companion.type == 56) {
                    actor.setMode(5);
                } else if ((companion.type == 4 || companion.type == 5) && actor.mode != 4) {
                    actor.setMode(0);
                }
            }
        }

    }

    /**
     * This breaks the link on both sides. Each speed is reset from baseSpeed, the companion
     * cancels its step in mode 0, and the actor takes the given mode. It does nothing
     * when the actor is unlinked.
     */
    public static void detachTarget(Actor actor, int mode) {
        if (actor.linkedId != 0) {
            Actor companion = ActorRegistry.getActor(actor.linkedId);
            companion.linkedId = 0;
            companion.speed = companion.baseSpeed;
            targetMap.cancelStep(companion);
            companion.setMode(0);
            actor.linkedId = 0;
            actor.speed = actor.baseSpeed;
            actor.setMode(mode);
        }
    }

    private static void notifyMoved(Actor actor) {
        switch(actor.type) {
        case 0:
            // The second argument packs centerX into the high 16 bits and centerY into the low
            // bits: tile (3, 5) gives 3 << 16 | 5 = 196613. Types not listed send nothing.
            EventQueue.enqueue(268435584, actor.id, actor.centerX << 16 | actor.centerY, 0);
            break;
        case 1:
            EventQueue.enqueue(268435712, actor.id, actor.centerX << 16 | actor.centerY, 0);
            break;
        case 2:
            EventQueue.enqueue(268435968, actor.id, actor.centerX << 16 | actor.centerY, 0);
            break;
        case 6:
        case 55:
        case 56:
            EventQueue.enqueue(268437504, actor.id, actor.centerX << 16 | actor.centerY, 0);
        }
    }

    private void sendStateEvent(Actor actor) {
        switch(actor.type) {
        case 0:
            // Types 0, 1 and 2 first link to a type 4 or 5 actor on the tile they have just
            // reached.
            attachToTarget(actor);
            EventQueue.enqueue(268435457, actor.id, actor.centerX << 16 | actor.centerY, 0);
            break;
        case 1:
            attachToTarget(actor);
            EventQueue.enqueue(268435458, actor.id, actor.centerX << 16 | actor.centerY, 0);
            break;
        case 2: {
            attachToTarget(actor);
            int x = actor.centerX;
            int y = actor.centerY;
            boolean nearMine = false;

            // Look for a type 26 actor on this tile or an orthogonally adjacent one
            search: {
                // The row pass covers x - 1 to x + 1 and the column pass covers y - 1 to y + 1.
                // The actor's own tile is therefore checked twice and diagonals are never checked.
                // The labelled break stops at the first type 26.
                for (int dx = -1; dx < 2; dx++) {
                    for (Actor checkActor = ActorRegistry.getActor(targetMap.firstActorAt(x + dx, y)); checkActor != null;
                            checkActor = ActorRegistry.getActor(targetMap.nextActor(checkActor.id))) {
                        if (checkActor.type == 26) {
                            nearMine = true;
                            break search;
                        }
                    }
                }

                for (int dy = -1; dy < 2; dy++) {
                    for (Actor checkActor = ActorRegistry.getActor(targetMap.firstActorAt(x, y + dy)); checkActor != null;
                            checkActor = ActorRegistry.getActor(targetMap.nextActor(checkActor.id))) {
                        if (checkActor.type == 26) {
                            nearMine = true;
                            break search;
                        }
                    }
                }
            }

            // Every centre event of a type 2 actor sets or clears mineNearby.
            if (nearMine) {
                mineNearby = true;
                // A find also restarts GameScreen2's highlightTick at 0.
                GameScreen2.highlightTick = 0;
            } else {
                mineNearby = false;
            }

            EventQueue.enqueue(268435460, actor.id, actor.centerX << 16 | actor.centerY, 0);
            break;
        }
        case 6:
        case 55:
        case 56:
            EventQueue.enqueue(268435472, actor.id, actor.centerX << 16 | actor.centerY, 0);
            break;
        case 35:
            int centerX = actor.centerX;
            int centerY = actor.centerY;
            // A radius of 2 covers a 5 by 5 square.
            int range = actor.radius;
            int startX = centerX - range;
            int startY = centerY - range;
            int endX = centerX + range;
            int endY = centerY + range;

            // Both bounds are inclusive, so a radius of 0 checks only the actor's own tile. Types
            // with no case here send no event.
            for(int x = startX; x <= endX; ++x) {
                for(int y = startY; y <= endY; ++y) {
                    Actor checkActor = ActorRegistry.getActor(targetMap.firstActorAt(x, y));
                    while (checkActor != null) {
                        // Only actors with flag 32, frame 4, the same team and type 21, 36 or
                        // 29 switch to frame 5.
                        if ((checkActor.flags & 32) != 0
                                && checkActor.frame == 4
                                && checkActor.team == actor.team
                                && (checkActor.type == 21 || checkActor.type == 36 || checkActor.type == 29)) {
                            checkActor.frame = 5;
                            // After the frame number changes, the matched actor's current frame
                            // object is restarted at 0.
                            checkActor.getCurrentFrame().setFrame(0);
                        }
                        checkActor = ActorRegistry.getActor(targetMap.nextActor(checkActor.id));
                    }
                }
            }
        }

    }

    /**
     * Unless the actor is already linked to a type 4 or 5, this links it to the first one on its
     * tile and cancels the actor's pending step.
     */
    private static void attachToTarget(Actor actor) {
        Actor companion;
        // Nothing changes when the current companion is already type 4 or 5. Otherwise the first
        // type 4 or 5 actor on the actor's tile is taken.
        if ((companion = ActorRegistry.getActor(actor.linkedId)) == null || companion.type != 4 && companion.type != 5) {
            int actorIdx = targetMap.firstActorAt(actor.centerX, actor.centerY);
            while (actorIdx != 0) {
                companion = ActorRegistry.getActor(actorIdx);
                if (companion.type != 4 && companion.type != 5) {
                    actorIdx = targetMap.nextActor(actorIdx);
                    continue;
                }

                if (actor.linkedId != companion.id) {
                    // An existing link to a different actor is broken first, with mode 0, so the
                    // old partner is unlinked as well.
                    detachTarget(actor, 0);
                }

                // Each actor holds the other's id, so this links both ways.
                companion.linkedId = actor.id;
                actor.linkedId = actorIdx;
                // After linking, the actor's own pending step is cancelled.
                targetMap.cancelStep(actor);
                return;
            }
        }

    }
}
