/**
 * In-world map controller: handles player input on the map, scrolls the map
 * view to keep the selected actor visible and runs the targeting cursor.
 *
 * Values of {@code state}:
 *   0 — normal play: the D-pad steers the selected actor, other keys select
 *       quick-action slots, open the item menu or switch the selected actor.
 *   1 — a fade started by a message is in progress; input is ignored.
 *   5 — the targeting cursor is active: the player moves a cursor around the
 *       map and fires at the actors under it.
 */
public final class MapController {
    /**
     * World that this controller steps each tick and reads for its map, combat and recall. The
     * constructor also hands it to the ScriptBuffer singleton.
     */
    public GameWorld session;
    /**
     * Renderer built over session. Every camera move and every selector drawn goes through it.
     */
    public MapRenderer mapView;
    /**
     * Dead-zone box in screen pixels, set in loadMap as a 48-pixel square centred in the play
     * area. With playWidth 176, edgeMinX is (176-48)>>>1 = 64 and edgeMaxX is 112.
     * keepTargetVisible adds the camera position before it compares the actor's pixel position.
     */
    private int edgeMinX, edgeMaxX, edgeMinY, edgeMaxY;
    /**
     * Set by message 32 with arg2 0, and by selectNextActor for a type 0 actor in mode 8 or 9.
     * While true, the normal tick path skips keepTargetVisible.
     */
    private boolean scrollLocked;
    /**
     * Static, so it is shared by every MapController. Its values are listed in the class comment.
     */
    public static int state;
    /**
     * Countdown set by messages 8 and 16. tick decrements it only while it is positive and calls
     * stopAllSounds on the tick it reaches zero.
     */
    public static int delayTicks;
    /**
     * Counts in-view ticks in the mode 2 hero branch of tick. Only the constructor resets it.
     */
    private static int deathTicks;
    /**
     * Scroll speeds used when the selected actor is outside the view, in place of the actor's own
     * speed.
     */
    private static int panSpeedX = 32, panSpeedY = 32;
    // cursor targeting state
    private static int cameraX, cameraY, velocityX, velocityY, dragX, dragY;
    /**
     * The aim point wanders around the camera by pathX and pathY, in 1/256 pixel. It heads for
     * pathGoal in per-tick steps of pathStep.
     */
    private static int pathX, pathY, pathGoalX, pathGoalY, pathStepX, pathStepY;
    /**
     * Hop applied to the aim point. bounce is subtracted from Y. bouncePhase -1 is idle, 0 is the
     * first stage started by a shot, and 1 is the return that ends back at 0.
     */
    private static int bounce, bounceVelocity, bouncePhase;
    /**
     * Targeting owner, which gets flag 64, and the targeted actor. Message 2 sets both and
     * endTargeting clears them. The state 5 branch of tick dereferences both.
     */
    private static Actor activeEntity, targetEntity;
    /**
     * Facing of the targeted actor when targeting began; endTargeting restores it.
     */
    private static byte originalFacing;
    /**
     * Targeting anchor in 1/256 pixel. shotCooldown is the cooldown before the next shot.
     */
    private static int centerX, centerY, shotCooldown;
    /**
     * Copied from arg1 of message 2. Only mode 0 lets the player cancel or switch actor, needs
     * shots in slots[0] and credits damage to the shooter.
     */
    public static int targetingMode;
    /**
     * Point of the last shot in 1/256 pixel. -1 means no arrow animation is playing; it is reset
     * to -1 when the arrow animation finishes or targeting ends.
     */
    public static int destX = -1, destY = -1;

    /**
     * Resets the static counters and state, then builds the world and its renderer and registers
     * both with ScriptBuffer. Because these fields are static, a new instance also resets them for
     * any other instance.
     */
    public MapController() {
        delayTicks = 0;
        deathTicks = 0;
        state = 0;
        session = new GameWorld();
        mapView = new MapRenderer(session);
        ScriptBuffer.INSTANCE.setWorld(session);
        ScriptBuffer.INSTANCE.setMapView(mapView);
    }

    /**
     * Releases the loaded map, if there is one, and then the renderer.
     */
    public final void release() {
        if (session.map != null) {
            session.map.release();
        }
        mapView.release();
    }

    /**
     * Runs one frame. It steps the world, the scripts and the camera, then follow-scrolls, then
     * counts down delayTicks, and last handles input for the current state. The special case below
     * is checked first.
     */
    public final void tick() {
        // While the selected actor is in mode 2 and a hero, neither the world nor the scripts are
        // stepped; only the camera moves.
        if (ActorRegistry.selected.mode == 2 && ActorRegistry.selected.isHero()) {
            mapView.updateCamera();
            // A fade still running from message 1 is closed here, because message 4 may never
            // arrive while the world is frozen.
            if (MapController.state == 1) {
                MapController.state = 0;
                GameScreen2.resetSlotState();
                MapRenderer.startFade(false);
            }
            // In view, the tick counts toward the queued event. Out of view, the camera is pulled
            // back to the actor.
            if (!isOutsideView()) {
                // After 40 such ticks in view, 0x02000001 is queued on every further such tick and
                // routed to the engine event handler.
                if (++deathTicks > 40) {
                    EventQueue.enqueue(33554433, 0, 0, 0);
                    return;
                }
            } else {
                keepTargetVisible();
            }
            return;
        }

        // World and scripts step before the camera updates, so follow scrolling sees this tick's
        // positions.
        session.update();
        ScriptBuffer.INSTANCE.step();
        mapView.updateCamera();

        // Follow scrolling is skipped while a script holds the camera, while scrolling is locked, and during
        // targeting, which drives the camera through setTargetCenter.
        if (!ScriptBuffer.INSTANCE.isCameraHeld() && !scrollLocked && MapController.state != 5) {
            keepTargetVisible();
        }

        // Example: message 8 with arg1 3 stops all sounds on the third non-frozen tick after it.
        if (MapController.delayTicks > 0 && --MapController.delayTicks == 0) {
            GameScreen2.stopAllSounds();
        }

        switch (MapController.state) {
            // Normal play: D-pad steering, the action key, slot keys, the item menu and actor
            // switching.
            case 0:
                // Only the first held key counts, and each one maps to a trySteer direction.
                if (GameScreen2.isKeyHeld(65552)) {
                    trySteer((byte) 3);
                } else if (GameScreen2.isKeyHeld(16388)) {
                    trySteer((byte) 0);
                } else if (GameScreen2.isKeyHeld(131136)) {
                    trySteer((byte) 1);
                } else if (GameScreen2.isKeyHeld(33024)) {
                    trySteer((byte) 2);
                } else if (GameScreen2.isKeyPressed(262176)) {
                    // Action key: interacts with nearby handlers, uses the selected item slot, or
                    // acts on the actor's current mode.
                    Actor actor = ActorRegistry.selected;
                    GameWorld world = session;

                    // A type 19 actor stops, goes to mode 3 and passes selection to its child.
                    // Nothing else in this press happens.
                    if (actor.type == 19) {
                        world.map.cancelStep(actor);
                        actor.setMode(3);
                        GameScreen2.queueSound((byte) 10, (byte) 1);
                        ActorRegistry.selected = actor.child;
                        return;
                    }

                    // A hero's press resets the world tick count, and frame 3 drops back to 0.
                    if (actor.isHero()) {
                        GameWorld.tickCount = 0;
                        if (actor.frame == 3) {
                            actor.frame = 0;
                        }
                    }

                    // Mode 0 looks for an interaction and then an item. Mode 5 detaches, mode 11
                    // charges up, and every other mode ignores the press.
                    switch (actor.mode) {
                        case 0:
                            int mask;

                            // The trigger bit to look for depends on the actor type: 0 gives 2, 1
                            // gives 4, 2 gives 8. Other types cannot interact.
                            switch (actor.type) {
                                case 0:
                                    mask = 2;
                                    break;
                                case 1:
                                    mask = 4;
                                    break;
                                case 2:
                                    mask = 8;
                                    break;
                                default:
                                    return;
                            }

                            int[] area;

                            // areaFor yields x, y, width and height of an area. Every occupant
                            // of every cell in it is visited through the nextActor(id) chain.
                            for (int cellX = (area = ActorRegistry.areaFor(actor, 3, 1))[0]; cellX < area[0] + area[2]; ++cellX) {
                                for (int cellY = area[1]; cellY < area[1] + area[3]; ++cellY) {
                                    for (Actor occupant = ActorRegistry.getActor(world.map.firstActorAt(cellX, cellY));
                                         occupant != null; occupant = ActorRegistry.getActor(world.map.nextActor(occupant.id))) {

                                        // Occupants flagged 32, or with no handlers, are skipped.
                                        if ((occupant.flags & 32) != 0 || occupant.handlers == null) {
                                            continue;
                                        }

                                        for (int effectIndex = 0; effectIndex < occupant.handlers.length; ++effectIndex) {
                                            // A handler matches when its trigger has bit 0x4000000
                                            // and the actor's mask bit. The first match ends the
                                            // search, so one press fires at most one interaction.
                                            if ((occupant.handlers[effectIndex].trigger & 0x4000000) != 0 && (occupant.handlers[effectIndex].trigger & mask) != 0) {
                                                // Frame 6 is advanced to 7 with its countdown
                                                // cleared, and setMode is called again with the same
                                                // mode.
                                                if (actor.frame == 6) {
                                                    actor.secondCountdown = 0;
                                                    ++actor.frame;
                                                    actor.setMode(actor.mode);
                                                }

                                                // The type's high bits are 0x04000000, which no case
                                                // in EventQueue.dispatchAll routes. Only
                                                // EventManager.handleEvent sees this event, with the
                                                // occupant id in arg1 and the actor id in arg2.
                                                EventQueue.enqueue(0x4000000 | mask, occupant.id, actor.id, 0);
                                                return;
                                            }
                                        }
                                    }
                                }
                            }

                            // No handler matched, so the selected item slot is tried. Index 0 or
                            // no items means there is nothing to use.
                            if (actor.items == null || actor.index == 0) {
                                return;
                            }

                            // Kind 5 items act through the child. The command goes to the combat
                            // subsystem with the child's id and the slot index.
                            if (actor.items[actor.index].kind == 5
                                    && actor.child != null) {
                                EventQueue.enqueue(1073741824,
                                        actor.child.id, actor.index, 0);
                                return;
                            }

                            // Any other item is used only when its slot is filled and its ticks
                            // have run down to zero or below.
                            if (actor.slots[actor.index] != 0
                                    && actor.ticks[actor.index] <= 0) {
                                EventQueue.enqueue(1073741824, actor.id, actor.index, 0);
                                return;
                            }

                            return;
                        case 5:
                            UnitController.detachTarget(actor, 0);
                            break;
                        case 11:
                            // Each press adds 100. From 0 it takes 10 presses to reach 1000, where
                            // the value is capped and the target switches to mode 2.
                            actor.health += 100;
                            if (actor.health < 1000) {
                                return;
                            }

                            // Capped at 1000, the actor goes to mode 10.
                            actor.mode = 10;
                            actor.health = 1000;
                            actor.target.setMode(2);
                            break;
                        default:
                            return;
                    }
                } else {
                    Actor target;

                    // Slot selection keys.
                    if (GameScreen2.isKeyPressed(138)) {
                        // A selected actor that is not a hero passes the slot choice to its child, and a
                        // null child ignores the press.
                        if (!(target = ActorRegistry.selected).isHero()) {
                            target = target.child;
                        }

                        if (target != null) {
                            int slot;

                            // Which key in the group is pressed picks the slot; anything else in
                            // the group picks slot 3.
                            if (GameScreen2.isKeyPressed(2)) {
                                slot = 1;
                            } else if (GameScreen2.isKeyPressed(8)) {
                                slot = 2;
                            } else {
                                slot = 3;
                            }

                            // An empty slot, or a target in mode 3, ignores the press. Otherwise
                            // the slot is selected and the blink timer restarts.
                            if (target.slots[slot] != 0 && target.mode != 3) {
                                target.index = slot;
                                GameScreen2.resetSlotState();
                                GameScreen2.blinkTicks = GameScreen2.blinkDuration;
                            }
                        }
                    } else if (GameScreen2.isKeyPressed(8192)) {
                        // Item menu key. The slot state is always reset, but scene 23 opens only
                        // when hasActiveItems is set and the slot owner is not in mode 3.
                        GameScreen2.resetSlotState();
                        if (GameScreen2.hasActiveItems) {
                            if (!(target = ActorRegistry.selected).isHero()) {
                                target = target.child;
                            }

                            // found marks a selection that cannot be used: index 0, or a selected
                            // slot that is empty. Example: index 2 with slots[2] == 0 sets found,
                            // and selectNextSlot(true) moves on before the menu shows.
                            int found = target.index == 0 ? 1 : 0;

                            for (int slot = 1; slot < 4; ++slot) {
                                if (target.slots[slot] == 0 && target.index == slot) {
                                    found = 1;
                                    break;
                                }
                            }
                            if (target.mode != 3) {
                                if (found != 0) {
                                    GameScreen2.selectNextSlot(true);
                                }
                                GameScreen2.setScene(23);
                            }
                        }
                    } else {
                        if (GameScreen2.isKeyPressed(2048)) {
                            if (GameScreen2.vibrateFlag) {
                                return;
                            }
                        } else if (GameScreen2.isKeyPressed(1024)) {
                            if (GameScreen2.vibrateFlag) {
                                return;
                            }
                        } else if (GameScreen2.isKeyPressed(1)) {
                            // Cycles the selected actor.
                            selectNextActor();
                        }

                        return;
                    }

                    return;
                }

            case 1:
                return;
            // Targeting: input moves a cursor with inertia inside a box around the target, the aim
            // point wanders and hops, and the action key fires.
            case 5:
                // Only targetingMode 0 lets the player switch actor or cancel targeting here.
                if (targetingMode == 0) {
                    boolean selectionChanged = false;

                    if (GameScreen2.isKeyPressed(1)) {
                        selectionChanged = selectNextActor();
                    }

                    if (GameScreen2.isKeyPressed(8192) || selectionChanged) {
                        endTargeting();
                        return;
                    }
                }

                // One held direction sets one axis of drag per tick, up and left negative. The
                // drag is added to the velocity below.
                if (GameScreen2.isKeyHeld(131136)) {
                    dragX = Config.dragStep;
                } else if (GameScreen2.isKeyHeld(65552)) {
                    dragX = -Config.dragStep;
                } else if (GameScreen2.isKeyHeld(16388)) {
                    dragY = -Config.dragStep;
                } else if (GameScreen2.isKeyHeld(33024)) {
                    dragY = Config.dragStep;
                } else {
                    // With no direction held, drag stops, and only then can the action key fire.
                    dragX = 0;
                    dragY = 0;
                    if (GameScreen2.isKeyPressed(262176)) {
                        // slots[0] counts shots. Zero blocks firing in targetingMode 0, and a negative
                        // value is never decremented, so it never runs out.
                        if (shotCooldown <= 0 && (targetingMode != 0 || activeEntity.slots[0] != 0)) {
                            // Same point that render draws the selector at: the camera plus the
                            // wander, minus the hop.
                            destX = cameraX + pathX;
                            destY = cameraY + pathY - bounce;
                            // One of the arrow images is chosen at random and restarted from frame
                            // 0, and the arrow block near the end of this case plays it.
                            MapRenderer.arrowIndex = GameScreen2.randomRange(0, 2);
                            MapRenderer.arrowImages[MapRenderer.arrowIndex].setFrame(0);

                            // Back to whole pixels, the units of getPixelX and the frame bounds.
                            int hitX = destX >> 8;
                            int hitY = destY >> 8;

                            // Index 0 is skipped. Every actor hit takes 1000 damage, so one shot
                            // can hit several.
                            for (int idx = 1; idx < ActorRegistry.actors.length; ++idx) {
                                Actor other = ActorRegistry.actors[idx];
                                AnimatedImage frame;

                                // An actor is hit only when it is in another group, has a current
                                // frame and is not type 17 or 18.
                                if (!Config.isSameGroup(activeEntity.team, other.team) && other.frames != null && (frame = other.getCurrentFrame()) != null && other.type != 18 && other.type != 17) {
                                    short[] bounds = frame.getBounds();
                                    int otherX = other.getPixelX();
                                    int otherY = other.getPixelY();

                                    // bounds holds min x, min y, max x and max y offsets from the
                                    // actor's pixel position. The minimums are inclusive and the
                                    // maximums exclusive.
                                    if (hitX >= otherX + bounds[0] && hitX < otherX + bounds[2] && hitY >= otherY + bounds[1] && hitY < otherY + bounds[3]) {
                                        // In targetingMode 0 the damage is credited to the shooter;
                                        // otherwise it has no source.
                                        if (targetingMode == 0) {
                                            this.session.combat.damage(activeEntity, other, 1000);
                                        } else {
                                            this.session.combat.damage(null, other, 1000);
                                        }
                                    }
                                }
                            }

                            // A shot starts the hop over from phase 0.
                            bouncePhase = 0;
                            bounceVelocity = Config.bounceStart;
                            // Decremented only when positive, in every targetingMode.
                            if (activeEntity.slots[0] > 0) {
                                activeEntity.slots[0]--;
                            }

                            // shotCooldown blocks the next shot for shotDelay ticks. The target
                            // replays frame 2 from the start, and a different sound plays when the
                            // shot is refused.
                            shotCooldown = Config.shotDelay;
                            targetEntity.frame = 2;
                            targetEntity.getCurrentFrame().setFrame(0);
                            GameScreen2.queueSound((byte) 8, (byte) 1);
                        } else {
                            GameScreen2.queueSound((byte) 2, (byte) 1);
                        }
                    }
                }

                // Friction opposes the clamped velocity in proportion to it. Example with friction
                // 8 and maxVelocity 64: vx 32 gives fricX 8 * -32 / 64 = -4.
                int vx = GameScreen2.clamp(velocityX + dragX, -Config.maxVelocity, Config.maxVelocity);
                int vy = GameScreen2.clamp(velocityY + dragY, -Config.maxVelocity, Config.maxVelocity);
                int fricX = Config.friction * -vx / Config.maxVelocity;
                int fricY = Config.friction * -vy / Config.maxVelocity;
                // The new velocity is the old one plus drag and friction, clamped to ±maxVelocity.
                // Any result strictly between -stopThreshold and stopThreshold snaps to 0, so the
                // cursor comes to rest instead of creeping.
                if ((velocityX = GameScreen2.clamp(velocityX += dragX + fricX, -Config.maxVelocity,
                        Config.maxVelocity)) > 0) {
                    if (velocityX < Config.stopThreshold) {
                        velocityX = 0;
                    }
                } else if (velocityX != 0 && velocityX > -Config.stopThreshold) {
                    velocityX = 0;
                }

                if ((velocityY = GameScreen2.clamp(velocityY += dragY + fricY, -Config.maxVelocity,
                        Config.maxVelocity)) > 0) {
                    if (velocityY < Config.stopThreshold) {
                        velocityY = 0;
                    }
                } else if (velocityY != 0 && velocityY > -Config.stopThreshold) {
                    velocityY = 0;
                }

                int targetX;

                // The cursor cannot leave the clampWidth box around the target. Reaching its edge
                // stops movement on that axis.
                if ((targetX = cameraX + velocityX) < centerX - Config.clampWidth / 2) {
                    targetX = centerX - Config.clampWidth / 2;
                    velocityX = 0;
                    dragX = 0;
                } else if (targetX > centerX + Config.clampWidth / 2) {
                    targetX = centerX + Config.clampWidth / 2;
                    velocityX = 0;
                    dragX = 0;
                }

                // width << 12 is width * 16 * 256, the map width in 1/256 pixel with the 16-pixel
                // tiles implied by the >> 4 conversions in trySteer.
                cameraX = GameScreen2.clamp(targetX, 0, this.session.map.width << 12);
                int targetY;

                if ((targetY = cameraY + velocityY) < centerY - Config.clampHeight / 2) {
                    targetY = centerY - Config.clampHeight / 2;
                    velocityY = 0;
                    dragY = 0;
                } else if (targetY > centerY + Config.clampHeight / 2) {
                    targetY = centerY + Config.clampHeight / 2;
                    velocityY = 0;
                    dragY = 0;
                }

                cameraY = GameScreen2.clamp(targetY, 0, this.session.map.height << 12);
                // The quadrant is split along the diagonals. Example: cursor straight below the
                // centre (dx 0, dy 100) makes both sums positive and gives facing 2. Straight
                // right (dx 100, dy 0) gives 1, above gives 0 and left gives 3. These match the
                // offsets applied in message 2.
                int dxCenter = cameraX - centerX;
                int dyCenter;
                int dyMinusDx = (dyCenter = cameraY - centerY) - dxCenter;
                int dyPlusDx = dyCenter + dxCenter;
                if (dyMinusDx > 0) {
                    if (dyPlusDx > 0) {
                        targetEntity.facing = 2;
                    } else {
                        targetEntity.facing = 3;
                    }
                } else if (dyPlusDx > 0) {
                    targetEntity.facing = 1;
                } else {
                    targetEntity.facing = 0;
                }

                // A new wander goal is picked only once the wander is within scrollRange/2 of the
                // current goal.
                if (pathX > pathGoalX - Config.scrollRange / 2 && pathX <= pathGoalX + Config.scrollRange / 2
                        && pathY > pathGoalY - Config.scrollRange / 2 && pathY <= pathGoalY + Config.scrollRange / 2) {
                    int shape;

                    // Picks the first box from boxWidths and boxHeights that holds the camera.
                    // If none does, shape equals boxWidths.length, so sizes and speeds need one
                    // more entry than those arrays.
                    for (shape = 0; shape < Config.boxWidths.length && (cameraX < centerX - (Config.boxWidths[shape] >> 1) || cameraX > centerX + (Config.boxWidths[shape] >> 1) || cameraY < centerY - (Config.boxHeights[shape] >> 1) || cameraY > centerY + (Config.boxHeights[shape] >> 1)); shape++) {
                    }

                    // The further the cursor is from the centre, the higher the shape index, which
                    // picks that entry of sizes and speeds.
                    pathGoalX = GameScreen2.randomRange(-(Config.sizes[shape] >> 1), Config.sizes[shape] >> 1);
                    pathGoalY = GameScreen2.randomRange(-(Config.sizes[shape] >> 1), Config.sizes[shape] >> 1);
                    // The step is speeds[shape] along the direction to the goal, with approxHypot
                    // as the length. Example: dx 30, dy 40, length 50 and speed 10 give a step of
                    // 6, 8.
                    int dxPath = pathGoalX - pathX;
                    int dyPath = pathGoalY - pathY;
                    int dist = GameScreen2.approxHypot(dxPath, dyPath);
                    pathStepX = Config.speeds[shape] * dxPath / dist;
                    pathStepY = Config.speeds[shape] * dyPath / dist;
                }

                // The wander moves every tick, whether or not a new goal was chosen.
                pathX += pathStepX;
                pathY += pathStepY;
                switch (bouncePhase) {
                    // Phase 0 keeps lowering bounceVelocity by bounceDecay, with a floor of
                    // -bounceLimit, and switches to phase 1 once bounce goes below 0.
                    case 0:
                        if ((bounceVelocity -= Config.bounceDecay) < -Config.bounceLimit) {
                            bounceVelocity = -Config.bounceLimit;
                        }

                        if ((bounce += bounceVelocity) < 0) {
                            bouncePhase = 1;
                        }
                        break;
                    // Phase 1 adds bounceGravity each tick until bounce turns positive. Then it
                    // snaps to 0 and goes idle.
                    case 1:
                        bounceVelocity += Config.bounceGravity;
                        if ((bounce += bounceVelocity) > 0) {
                            bounceVelocity = 0;
                            bounce = 0;
                            bouncePhase = -1;
                        }
                        break;
                }

                // The bounce is subtracted before the shift, so the view centre follows the hop in
                // whole pixels.
                mapView.setTargetCenter(cameraX >> 8, cameraY - bounce >> 8, Config.panSpeed,
                        Config.panSpeed);
                if (destX >= 0 && destY >= 0) {
                    MapRenderer.arrowImages[MapRenderer.arrowIndex].nextFrame();
                    if (MapRenderer.arrowImages[MapRenderer.arrowIndex].isFinished()) {
                        destX = -1;
                        destY = -1;
                    }
                }

                // When the shot animation in frame 2 finishes, the target returns to its aiming
                // frame 1.
                if (targetEntity.frame == 2 && targetEntity.getCurrentFrame().isFinished()) {
                    targetEntity.frame = 1;
                }

                // While cooling down, the inactive selector animates and the tick returns.
                // Otherwise the active selector animates.
                if (shotCooldown > 0) {
                    --shotCooldown;
                    MapRenderer.altSelectorImage.nextFrame();
                    return;
                } else {
                    MapRenderer.selectorImage.nextFrame();
                }
                break;
        }
    }

    /**
     * Undoes what message 2 set up: clears flag 64 on the owner, restores the target's frame and
     * facing, and drops both references and the arrow.
     */
    private static void endTargeting() {
        state = 0;
        GameScreen2.resetSlotState();
        activeEntity.flags &= -65;
        targetEntity.frame = 0;
        targetEntity.facing = originalFacing;
        activeEntity = null;
        targetEntity = null;
        destX = -1;
        destY = -1;
    }

    /**
     * The selector style mirrors the firing condition in tick: it is inactive while cooling down,
     * or while out of shots in targetingMode 0.
     */
    public final void render() {
        // Draws the map, then the targeting selector at the same aim point that tick fires at.
        mapView.render();
        if (state == 5) {
            if (shotCooldown > 0 || targetingMode == 0 && activeEntity.slots[0] == 0) {
                mapView.drawSelector(GameScreen2.screenGraphics, cameraX + pathX >> 8, cameraY + pathY - bounce >> 8, false);
            } else {
                mapView.drawSelector(GameScreen2.screenGraphics, cameraX + pathX >> 8, cameraY + pathY - bounce >> 8, true);
            }
        }
    }

    /**
     * Loads map mapIndex into the world: "/3_0.map" for index 3. The renderer is then loaded and
     * centred on the selected actor, and the dead zone is set from the play area size.
     */
    public final void loadMap(int mapIndex) {
        EventManager.init(session.map);
        ActorRegistry.reset();
        session.map.load(new StringBuffer().append("/").append(mapIndex).append("_0.map").toString());
        GameWorld.tickCount = 0;
        System.gc();

        this.mapView.load();
        this.mapView.moveToTile(ActorRegistry.selected.centerX, ActorRegistry.selected.centerY);
        this.mapView.setScrollSpeedX(ActorRegistry.selected.speed);
        this.mapView.setScrollSpeedY(ActorRegistry.selected.speed);

        // >>> binds after the subtraction, so this is (playWidth - 48) / 2 for a non-negative
        // difference.
        edgeMinX = GameScreen2.playWidth - 48 >>> 1;
        edgeMaxX = edgeMinX + 48;

        edgeMinY = GameScreen2.playHeight - 48 >>> 1;
        edgeMaxY = edgeMinY + 48;

        System.gc();
    }

    /**
     * soundNumber is 1-based, so 1 plays soundIds[0]. Entries of -1 are silent, and exceptions
     * thrown while playing are printed and otherwise ignored.
     */
    public static void playSound(int soundNumber) {
        if (soundNumber - 1 < Config.soundIds.length) {
            try {
                if (Config.soundIds[soundNumber - 1] != -1) {
                    EventManager.vm.playSound(Config.soundIds[soundNumber - 1]);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The low 22 bits choose the action. The high bits were already used by EventQueue for
     * routing.
     */
    public final void handleMessage(Message message) {
        switch (message.type & 0x3fffff) {
            // Starts a fade and puts the controller in state 1, where input is ignored until
            // message 4 or the frozen-tick path ends it.
            case 1:
                state = 1;
                GameScreen2.resetSlotState();
                MapRenderer.startFade(true);
                return;
            // Starts targeting: arg1 is the targeting mode and arg2 the id of the targeted actor.
            case 2:
                Actor owner;

                // The targeting owner is the selected actor, or its child when the selected one is
                // not a hero.
                if (!(owner = ActorRegistry.selected).isHero()) {
                    owner = owner.child;
                }

                Actor subject = ActorRegistry.getActor(message.arg2);

                state = 5;
                GameScreen2.resetSlotState();
                owner.flags |= 64;
                activeEntity = owner;
                subject.frame = 1;
                targetEntity = subject;
                originalFacing = subject.facing;
                targetingMode = message.arg1;
                shotCooldown = 0;
                // The centre is kept in 1/256 pixel so that velocity and wander can move in
                // fractions of a pixel.
                centerX = subject.getPixelX() << 8;
                centerY = subject.getPixelY() << 8;
                velocityX = 0;
                velocityY = 0;
                dragX = 0;
                dragY = 0;
                cameraX = centerX;
                cameraY = centerY;
                // The cursor starts ahead of the target's facing by 51/256 of half the box.
                // Example: clampHeight 200 with facing 0 moves it up by 100 * 51 >> 8 = 19.
                switch (originalFacing) {
                    case 0:
                        cameraY -= Config.clampHeight / 2 * 51 >> 8;
                        break;
                    case 1:
                        cameraX += Config.clampWidth / 2 * 51 >> 8;
                        break;
                    case 2:
                        cameraY += Config.clampHeight / 2 * 51 >> 8;
                        break;
                    case 3:
                        cameraX -= Config.clampWidth / 2 * 51 >> 8;
                        break;
                }

                pathX = 0;
                pathY = 0;
                pathGoalX = 0;
                pathGoalY = 0;
                pathStepX = 0;
                pathStepY = 0;
                // Phase -1 keeps the hop idle until the first shot.
                bouncePhase = -1;
                bounce = 0;
                bounceVelocity = 0;
                destX = -1;
                destY = -1;
                return;
            // Ends a fade. state is reset only when it is 1, so a fade ending during targeting
            // leaves state 5 alone.
            case 4:
                if (state == 1) {
                    state = 0;
                }

                GameScreen2.resetSlotState();
                MapRenderer.startFade(false);
                return;
            // Plays sound 14 and stops all sounds after arg1 ticks.
            case 8:
                GameScreen2.queueSound((byte) 14, (byte) -1);
                MapController.delayTicks = message.arg1;
                return;
            case 16:
                // All sounds stop on the next tick that reaches the delay countdown.
                MapController.delayTicks = 1;
                return;
            case 32:
                // A non-zero arg2 only unlocks scrolling. Zero aligns the camera toward direction
                // arg1 and locks it.
                if (message.arg2 != 0) {
                    scrollLocked = false;
                    return;
                }

                alignCamera(message.arg1);
                scrollLocked = true;
                return;
            case 64:
                if (state == 1) {
                    // During a fade the switch is queued again. enqueue fills the other array, so
                    // it is retried on the next dispatchAll and not within this one.
                    EventQueue.enqueue(message.type, message.arg1, message.arg2, message.arg3);
                    return;
                }

                // No switch happens while the selected actor is in mode 2. Targeting in targetingMode 0
                // is cancelled first; other modes refuse the switch.
                if (ActorRegistry.selected.mode != 2) {
                    if (state == 5) {
                        if (targetingMode != 0) {
                            return;
                        }

                        endTargeting();
                    }

                    // A type 19 actor is recalled before selection leaves it.
                    if (ActorRegistry.selected.type == 19) {
                        session.recall(ActorRegistry.selected);
                    }

                    ActorRegistry.selected = ActorRegistry.getActor(message.arg1);
                    GameScreen2.resetSlotState();
                }
        }
    }

    /**
     * Direction 0 is up, 1 right, 2 down and 3 left, judged by which view edge is checked. The
     * actor is steered only while it is in view, not in mode 4, and not already on that edge's
     * tile.
     */
    private void trySteer(byte direction) {
        if (isOutsideView() || ActorRegistry.selected.mode == 4) {
            return;
        }

        switch (direction) {
            case 0:
                // Camera pixels are turned into tiles with >> 4, to compare with the actor's tile
                // centre.
                if (ActorRegistry.selected.centerY <= mapView.getCameraY() >> 4) {
                    return;
                }
                break;
            case 1:
                if (ActorRegistry.selected.centerX >= mapView.getCameraX() + GameScreen2.playWidth - 1 >> 4) {
                    return;
                }
                break;
            case 2:
                if (ActorRegistry.selected.centerY >= mapView.getCameraY() + GameScreen2.playHeight - 1 >> 4) {
                    return;
                }
                break;
            case 3:
                if (ActorRegistry.selected.centerX <= mapView.getCameraX() >> 4) {
                    return;
                }
                break;
            default:
                return;
        }

        GameWorld.steerActor(ActorRegistry.selected, direction);
    }

    /**
     * Cycles selection from slotA to slotB to slotC and back. If the next slot is unusable it
     * skips to the one after; for example, from slotB it tries slotC, then slotA. Returns true
     * only when the selection changed.
     */
    private boolean selectNextActor() {
        if (ActorRegistry.selected.type == 19) {
            session.recall(ActorRegistry.selected);
        }

        // Nothing changes while the selected actor is in mode 2, so targeting stays active.
        if (ActorRegistry.selected == null || ActorRegistry.selected.mode == 2) {
            return false;
        }

        Actor found;

        if (ActorRegistry.selected.id == ActorRegistry.slotA) {
            found = findEntity(ActorRegistry.slotB, ActorRegistry.slotC);
        } else if (ActorRegistry.selected.id == ActorRegistry.slotB) {
            found = findEntity(ActorRegistry.slotC, ActorRegistry.slotA);
        } else {
            found = findEntity(ActorRegistry.slotA, ActorRegistry.slotB);
        }

        if (found != null) {
            // Flag 1 marks the selected actor, so it moves from the old actor to the new one.
            ActorRegistry.selected.flags &= -2;
            found.flags |= 1;
            ActorRegistry.selected = found;
            // A type 0 actor in mode 8 or 9 gets the camera aligned to its facing, is centred on
            // the other axis, and scrolling is locked.
            if (found.type == 0 && (ActorRegistry.selected.mode == 9 || ActorRegistry.selected.mode == 8)) {
                alignCamera(found.facing);
                // Facing 1 or 3 aligns horizontally, so the vertical axis is centred. Facing 0 or
                // 2 centres horizontally.
                if (ActorRegistry.selected.facing != 0 && ActorRegistry.selected.facing != 2) {
                    mapView.setVerticalTarget(ActorRegistry.selected.getPixelY() - (GameScreen2.playHeight >> 1) - mapView.cameraY, panSpeedY);
                } else {
                    mapView.setHorizontalTarget(ActorRegistry.selected.getPixelX() - (GameScreen2.playWidth >> 1) - mapView.cameraX, panSpeedX);
                }

                scrollLocked = true;
            } else {
                scrollLocked = false;
            }

            GameScreen2.resetSlotState();
            return true;
        }

        return false;
    }

    /**
     * Returns the actor with id firstId unless it is missing or flagged 32. Otherwise it returns the
     * actor with id secondId under the same rule, or null.
     */
    private static Actor findEntity(int firstId, int secondId) {
        Actor found;

        // When the first actor is missing or flagged 32, found becomes the second actor. That is
        // null when missing, and flagged 32 turns it into null.
        if (((found = ActorRegistry.getActor(firstId)) == null || (found.flags & 32) != 0) && ((found = ActorRegistry.getActor(secondId)) != null && (found.flags & 32) != 0)) {
            found = null;
        }
        return found;
    }

    private boolean isOutsideView() {
        // Compares in tiles. Example: cameraX 160 and playWidth 176 keep centerX from 160 >> 4 =
        // 10 to 335 >> 4 = 20 in view.
        if (ActorRegistry.selected.centerX < mapView.getCameraX() >> 4 || ActorRegistry.selected.centerY < mapView.getCameraY() >> 4 || ActorRegistry.selected.centerX > mapView.getCameraX() + GameScreen2.playWidth - 1 >> 4 || ActorRegistry.selected.centerY > mapView.getCameraY() + GameScreen2.playHeight - 1 >> 4) {
            return true;
        }

        return false;
    }

    /**
     * Out of view, the camera recentres at pan speed. Otherwise it nudges 16 pixels whenever the
     * actor reaches the dead zone edge.
     */
    private void keepTargetVisible() {
        if (isOutsideView()) {
            mapView.setTargetCenter(ActorRegistry.selected.getPixelX(), ActorRegistry.selected.getPixelY(),
                    panSpeedX, panSpeedY);
            return;
        }

        // Both axes use the actor's speed.
        if (mapView.getScrollSpeedX() != ActorRegistry.selected.speed) {
            mapView.setScrollSpeedX(ActorRegistry.selected.speed);
        }

        if (mapView.getScrollSpeedY() != ActorRegistry.selected.speed) {
            mapView.setScrollSpeedY(ActorRegistry.selected.speed);
        }

        // Example: cameraX 0 and edgeMinX 64 mean an actor at pixel x 64 or less pans the camera
        // 16 pixels left.
        if (ActorRegistry.selected.getPixelX() <= edgeMinX + mapView.getCameraX()) {
            mapView.setHorizontalTarget(-16, ActorRegistry.selected.speed);
        } else if (ActorRegistry.selected.getPixelX() >= edgeMaxX + mapView.getCameraX()) {
            mapView.setHorizontalTarget(16, ActorRegistry.selected.speed);
        }

        if (ActorRegistry.selected.getPixelY() <= edgeMinY + mapView.getCameraY()) {
            mapView.setVerticalTarget(-16, ActorRegistry.selected.speed);
        } else if (ActorRegistry.selected.getPixelY() >= edgeMaxY + mapView.getCameraY()) {
            mapView.setVerticalTarget(16, ActorRegistry.selected.speed);
        }
    }

    /**
     * Offsets are relative to the current camera and zero when the actor sits 16 pixels above the
     * bottom (0), 16 from the left (1), 32 below the top (2) or 16 from the right (3). Pan speed
     * is used when the actor is out of view; other directions do nothing.
     */
    private void alignCamera(int direction) {
        switch (direction) {
            case 0:
                // Example: pixelY 300, cameraY 100 and playHeight 208 give 300 + 16 - 100 - 208 =
                // 8, so the camera moves down 8.
                int offset =
                        ActorRegistry.selected.getPixelY() + 16 - mapView.cameraY - GameScreen2.playHeight;
                mapView.setVerticalTarget(offset, isOutsideView() ? panSpeedY : ActorRegistry.selected.speed);
                break;
            case 1:
                offset = ActorRegistry.selected.getPixelX() - mapView.cameraX - 16;
                mapView.setHorizontalTarget(offset, isOutsideView() ? panSpeedX : ActorRegistry.selected.speed);
                break;
            case 2:
                offset = ActorRegistry.selected.getPixelY() - mapView.cameraY - 32;
                mapView.setVerticalTarget(offset, isOutsideView() ? panSpeedY : ActorRegistry.selected.speed);
                break;
            case 3:
                offset = ActorRegistry.selected.getPixelX() + 16 - mapView.cameraX - GameScreen2.playWidth;
                mapView.setHorizontalTarget(offset, isOutsideView() ? panSpeedX : ActorRegistry.selected.speed);
                break;
        }
    }
}
