public final class GameWorld {

	// data members
	public TileMap map;
	public UnitController controller;
	public ActionHandler combat;
	public UnitBehavior behavior;
	
	/** Current game tick. */
	public static int tickCount = 0;
	
	
	/**
	 * Creates a new game world.
	 */
	public GameWorld()
	{
		map = new TileMap(192, 256);
		
		controller = new UnitController(map);
		
		combat = new ActionHandler(map);
		
		behavior = new UnitBehavior(map);
		
		// tickCount is static, so creating a world restarts it for every world.
		tickCount = 0;
	}
	
	
	/**
	 * Updates all actors in the game world once per tick.
	 */
	public final void update()
	{
		++tickCount;
		
		UnitBehavior move = behavior;
		TileMap theMap = map;
		
		// Update each actor in the map.
		
		// 遊戲畫面從右下方開始向左上方開始
		
		for (int j = theMap.cells.length - 1; j >= 0; j--)
		{
			for (int i = theMap.cells[j].length - 1; i >= 0; i--)
			{
			// If map tile is empty, skip it.
			if (theMap.cells[j][i] <= 0) continue;
			
			// Iterate over each actor in the tile.
			int actorIndex = theMap.firstActorAt(i, j);
			while (actorIndex != 0)
			{
				// Get the actor and go to the next one while we're at it.
				
				Actor actor = ActorRegistry.getActor(actorIndex);
				// The next actor is fetched before this one is updated, because the update may
				// remove it from or re-add it to the map and change its links.
				actorIndex = theMap.nextActor(actorIndex);
				
				// If the actor has already been updated this tick...
				// (happens if the actor moves to another cell)
				// skip it.
				
				if ((actor.flags & 0x80) != 0)
					continue;
				
				// Flag the actor.
				
				actor.flags |= 0x80;
				
				// Update the actor depending on its type and current state.
				
				if (actor.type == 0)
				{
					// For type 0, countdown and secondCountdown act as countdowns, each firing once on reaching
					// zero. This type then continues into the common processing below.
					if (actor.countdown > 0)
					{
						if ((--actor.countdown) <= 0)
						{
							actor.speed = actor.baseSpeed;
							GameScreen2.queueSound((byte) 16, (byte) 1);
						}
					}
					
					if (actor.secondCountdown > 0)
					{
						if ((--actor.secondCountdown) <= 0)
						{
							++actor.frame;
							
							actor.setMode(actor.mode);
							
							GameScreen2.queueSound((byte) 24, (byte) 1);
						}
					}
				}
				
				else
				
				if (actor.type == 6)
				{
					// Type 6 also falls through to the common processing, while the types below
					// continue and skip it.
					switch (actor.frame)
					{
						case 1:
							if (actor.getCurrentFrame().isFinished())
								actor.frame = 2;
							break;

						case 3:
							if (actor.getCurrentFrame().isFinished())
								actor.frame = 0;
							break;
					}
				}
				else if (actor.type == 7
					|| actor.type == 8)
				{
					move.updateTimer(actor);
					continue;
				}
				else if (actor.type == 9
					|| actor.type == 10)
				{
					move.updateGate(actor);
					continue;
				}
				else if (actor.type == 14
					|| actor.type == 46)
				{
					if (actor.type == 14)
					{
						switch (actor.frame)
						{
							case 1:
								if (actor.getCurrentFrame().isFinished())
									actor.frame = 2;
							break;
						}
					}
					else
					switch (actor.frame)
					{
						case 0:
							if (move.isPressed(actor))
							{
								actor.frame = 1;
								actor.getCurrentFrame().setFrame(0);
							}
						break;

						case 1:
							if (actor.getCurrentFrame().isFinished())
								actor.frame = 2;
						break;

						case 2:
							if (!move.isPressed(actor))
							{
								actor.frame = 3;
								actor.getCurrentFrame().setFrame(0);
							}
						break;

						case 3:
							if (actor.getCurrentFrame().isFinished())
								actor.frame = 0;
						break;
					}

					continue;
				}
				else if (actor.type == 44)
				{
					continue;
				}
				else if (actor.type == 45)
				{
					switch (actor.frame)
					{
						case 1:
							if (actor.getCurrentFrame().isFinished())
								actor.frame = 2;
						break;
						
						case 3:
							if (actor.getCurrentFrame().isFinished())
								actor.frame = 0;
							
						break;
					}
					continue;
				}

				if (actor.ticks != null)
				for (int slot = 0; slot < actor.ticks.length; slot++)
				{
					if (actor.ticks[slot] > 0) --actor.ticks[slot];
				}
				
				if (actor.hurtTimer > 0) --actor.hurtTimer;
				
				if (actor.isHero())
				{
					// health stops counting at 1000.
					if (actor.health < 1000) ++actor.health;
				
					// After 100 idle ticks the actor occasionally plays frame 3.
					if (actor.mode == 0 && MapController.state != 1
							&& tickCount > 100)
					{
						switch (actor.frame)
						{
						case 0:
							// chance of transferring to frame 3
							if (GameScreen2
									.randomRange(1, 1000) < 10)
							{
								actor.frame = 3;
								actor.getCurrentFrame().setFrame(0);
							}
							break;

						case 3:
							if (actor.getCurrentFrame().isFinished())
								actor.frame = 0;

							break;
						}
					}
				}
				
				else // update actor movement
				move.updateActor(actor);
				
				
				// Only modes 1, 4, 6 and 7 reach controller.updateUnit. Mode 1 reaches it only if the
				// actor's step was not cancelled.
				switch (actor.mode)
				{
				case 1:
					// A type 19 actor's step is cancelled when it heads 15 or more units from its child's
					// center on either axis.
					if (actor.type == 19
						&& (Math.abs(actor.baseX - actor.child.centerX) >= 15
							|| Math.abs(actor.baseY - actor.child.centerY) >= 15))
					{
						map.cancelStep(actor);
						continue;
					}
				break;

				case 2:
				{
					UnitController.detachTarget(actor, 2);
					AnimatedImage animation;
					// A mode 2 actor waits until its animation has finished and it is not a hero,
					// then is taken off the map.
					if ((animation = actor.getCurrentFrame()) != null && !animation.isFinished() || actor.isHero())
						continue;

					if (actor.type == 24)
					{
						if (actor.child.mode == 10)
							(ActorRegistry.selected = actor.child).setMode(0);
						else if (actor.child.mode == 2)
							ActorRegistry.selected = actor.child;
					}
					else if (actor.type == 22)
					{
						if (actor.child.mode == 10)
							actor.child.setMode(0);
					}
					else
					{
						EventQueue.enqueue(67108928, actor.id, 0, 0);
						EventQueue.enqueue(536870928, actor.id, 0, 0);
					}
					map.removeFromMap(actor);
					continue;
				}
				
				case 3:
					if (actor.type == 19)
					{
						if (actor.frame == 3)
						{
							if (actor.getCurrentFrame().isFinished())
								actor.frame = 4;
							
						}
						else if ((--actor.countdown) <= 0)
								actor.setMode(2);	
						
						continue;
					}
				
				if (actor.getCurrentFrame().isFinished())
				{
					if (actor.type == 39)
					{
					actor.frame = 1;
						continue;
					}
					
					// Case 4 falls into 5 and 6, and case 8 falls into 9, so the queued sound is
					// added on top of the shared action.
					switch (actor.items[actor.index].kind)
					{
						case 4:
						if (actor.type == 1)
						{
						GameScreen2.queueSound((byte) 17, (byte) 1);
						}
						// falls through
						
					case 5:
					case 6:
						actor.setMode(0);
						combat.spawnEntity(actor, actor.items[actor.index], 0, 0);
						break;
						
					case 8:
						GameScreen2.queueSound((byte) 20, (byte) 1);
						// falls through

					case 9:
						if (combat.spawnEntity(actor, actor.items[actor.index], 0, 0))
							actor.setMode(10);
						
						else actor.setMode(0);
						
						break;

					case 10:
					GameScreen2.startPlayerMove(actor);
					actor.setMode(0);
					GameScreen2.queueSound((byte) 19, (byte) 1);
					
					break;
				
					default:
						actor.setMode(0);
					}
				
					if (actor.slots[actor.index] == 0 && GameScreen2.selectNextSlot(true))
					{
						GameScreen2.resetSlotState();
						GameScreen2.blinkTicks = GameScreen2.blinkDuration;
					}
				}
				
				continue;
			case 4:
			case 6:
			case 7:
				break;

			default:
				continue;
			}

			controller.updateUnit(actor);
		}
			}
		}

		// Unflag each actor so we can update them again next tick.
		
		for (int j = theMap.cells.length - 1; j >= 0; j--)
			for (int i = theMap.cells[j].length - 1; i >= 0; i--)
				if (theMap.cells[j][i] > 0)
				{
					// Flags are cleared in a separate pass. Clearing them during the update loop
					// would let an actor that moved to a later cell run twice.
					for (int k = theMap.firstActorAt(i, j); k != 0; k = theMap
							.nextActor(k))
					{
						Actor a = ActorRegistry.getActor(k);
						if (a != null)
							a.flags &= ~0x80;
					}
				}
		
		ActorRegistry.sweep();
	}
	
	
	/**
	 * Moves an actor one step in the given direction by queuing a move event.
	 * @param actor Actor to move.
	 * @param dir Direction (0=N, 1=E, 2=S, 3=W).
	 */
	public static void steerActor(Actor actor, byte dir)
	{
		if (actor == null || actor.mode == 2) return;

		// A hero that is not reversing may only move when near the cell center.
		if (actor.isHero()
			&& dir != (byte) (actor.facing + 2 & 3))
		{
			// This resets the global tick count, which restarts the 100-tick idle delay in update.
			GameWorld.tickCount = 0;
			if (Math.abs(actor.subY - 8) > actor.speed
					|| Math.abs(actor.subX - 8) > actor.speed)
					return;
		}
		
		if (actor.type == 24) actor.facing = dir;
		int moveX = actor.centerX;
		int moveY = actor.centerY;

		switch (dir)
		{
		case 0:
			--moveY;
			// In modes 5, 6 and 7, moving in the facing direction advances two cells instead of
			// one.
			if ((actor.mode == 5
					|| actor.mode == 7 || actor.mode == 6)
					&& dir == actor.facing) --moveY;
			break;

		case 1:
			++moveX;
			if ((actor.mode == 5
					|| actor.mode == 7 || actor.mode == 6)
					&& dir == actor.facing) ++moveX;
			break;

		case 2:
			++moveY;
			if ((actor.mode == 5
					|| actor.mode == 7 || actor.mode == 6)
					&& dir == actor.facing) ++moveY;
			break;

		case 3:
			--moveX;
			if ((actor.mode == 5
					|| actor.mode == 7 || actor.mode == 6)
					&& dir == actor.facing) --moveX;
			break;
		}

		switch (actor.mode)
		{
		case 0:
			actor.facing = dir;
		EventQueue.enqueue(-2147483647, actor.id, moveX, moveY);
		break;

		case 1:
			// Mode 1 accepts only forward or reverse; sideways input is ignored.
			if (dir == actor.facing || dir == (byte) (actor.facing + 2 & 3))
			{
				actor.facing = dir;
				
				EventQueue.enqueue(-2147483647, actor.id, moveX, moveY);
			}
			break;

		case 5:
				
				if (dir == actor.facing)
				{ 
				
					EventQueue.enqueue(-2147483647, actor.linkedId, moveX, moveY);
					GameScreen2.queueSound((byte) 5, (byte) 1);
				}
				else
				
				if (dir == (byte) (actor.facing + 2 & 3))
				{
				// Reverse direction
				EventQueue.enqueue(-2147483647, actor.id, moveX, moveY);
				
				GameScreen2.queueSound((byte) 5, (byte) 1);
				}
				else
				{
				UnitController.detachTarget(actor, 0);
				
								
				actor.facing = dir;
				EventQueue.enqueue(-2147483647, actor.id, moveX, moveY);
				}
				
							break;

		case 6:
		case 7:
			
			if (dir == actor.facing)
				
				EventQueue.enqueue(-2147483647, actor.linkedId, moveX, moveY);
			
				else if (dir == (byte) (actor.facing + 2 & 3))
			EventQueue.enqueue(-2147483647, actor.id, moveX, moveY);
		break;
			
		
			
		case 8:
	
		case 9:
				
			// In modes 8 and 9, a turn drops the actor back to mode 0, and input in the same
			// direction is ignored.
			if (dir != actor.facing)
			{
				actor.setMode(0);
				actor.facing = dir;
				EventQueue.enqueue(-2147483647, actor.id, moveX, moveY);
				EventQueue.enqueue(16777248, 0, 1, 0);
			}
			break;
		}
	}
	
	
	/**
	 * Gives a charge back to slot 2 of the actor's child (at most 3),
	 * takes the actor off the map and selects the child.
	 * @param actor Actor taken back to its child.
	 */
	public final void recall(Actor actor)
	{
		Actor child = actor.child;
		
		// Nothing to do without a child, or when the child is in mode 2.
		if (child == null || child.mode == 2) return;
		
		// The counter is capped at 3.
		if (++(child.slots[2]) > 3) child.slots[2] = 3;
		
		map.cancelStep(actor);
		map.removeFromMap(actor);
		ActorRegistry.selected = child;
	}
}
