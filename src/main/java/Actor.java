/**
 * An animated entity. type chooses its image table in loadFrames, and frame and facing together
 * pick the image that getCurrentFrame returns.
 */
public final class Actor {
    public int waypointIndex;
    public boolean patrolForward;
    public int type;
    public int id;
    public int countdown;
    public int secondCountdown;
    public int counter;
    public int hurtTimer;
    /**
     * getPixelX scales this coordinate by 16, and getDirection compares targets against it.
     * setPosition writes the same value into startX, homeX and baseX, but nothing in this class
     * keeps those equal afterwards.
     */
    public int centerX;
    public int centerY;
    public int baseX;
    public int baseY;
    /**
     * The offset added after scaling in getPixelX. setPosition sets it to 8 and reset clears it to
     * 0. An actor that is reset but not placed again therefore reports centerX * 16 exactly:
     * centerX 3 gives 48 rather than 56.
     */
    public int subX;
    public int subY;
    public int baseSpeed;
    public int speed;
    public int startX;
    public int startY;
    /**
     * In this class only setPosition and reset write these, so they hold the last point given to
     * setPosition, or 0 after reset.
     */
    public int homeX;
    public int homeY;
    /**
     * Set to 1000 by loadFrames for types 0 to 2 only. Otherwise it is 0 after reset.
     */
    public int health;
    public int linkedId;
    public Actor target;
    public Actor child;
    public int aiState;
    public PoolEntry[] handlers;
    public int team;
    public int sightWidth;
    public int calmDepth;
    public int alertDepth;
    public int range;
    /**
     * Left at 0 by reset. loadFrames fills it for types 26, 28, 55 and 56 from the range of action
     * 8 (type 26) or action 10 (the other three). Every other type keeps whatever value it already
     * held.
     */
    public int radius;
    /**
     * Direction 0 to 3 as set by getDirection: 1 for greater x, 3 for smaller x, 2 for greater
     * y, 0 for smaller y. Only 0 to 2 have their own image column.
     */
    public byte facing;
    /**
     * In this class only reset writes it, clearing it to 0.
     */
    public byte homeFacing;

	/**
	 * getLayer tests only bit 0x2 of this, and only for types that have no layer case of their
	 * own. A set bit gives 49 and a clear bit gives 33.
	 */
	public int flags;
	/**
	 * The last argument passed to setMode. It is written even when the guard in setMode leaves
	 * frame alone, so mode and frame can disagree, for example a type 6 actor with mode 2 and
	 * frame 0.
	 */
	public int mode;
	/**
	 * The row of frames that getCurrentFrame draws. setMode only produces 0 to 10. getCurrentFrame
	 * checks just the upper bound, so a negative value written directly reaches the array index
	 * and throws ArrayIndexOutOfBoundsException.
	 */
	public int frame;
	/**
	 * Indexed [frame][facing column]. Row and column counts vary by type, and cells loadFrames
	 * does not fill stay null.
	 */
	public AnimatedImage[][] frames;
	/**
	 * Action slots. loadFrames gives types 0 to 2 four null slots, and gives types 29, 36, 38 and
	 * 40 one filled slot through assignSlot. Other types keep what they had, which is null after
	 * reset. Each time, ticks and slots are built with the same length as this array.
	 */
	public Action[] items;
	public int[] ticks;
	public byte[] slots;
	/**
	 * The slot of items that setMode reads for mode 3 on types 1 and 2. It must lie within items
	 * and point at a non-null entry, or the read of kind throws.
	 */
	public int index;
	public int[][] path;
	public int patrolKind;
	public int[][] waypoints;
	public int pathIndex;
	/**
	 * Filled together with radius by loadFrames for types 26, 28, 55 and 56, from the damage of
	 * the same action entry. Other types keep their current value, which is 0 after reset.
	 */
	public int damage;
    
    /**
     * Only waypointIndex and patrolForward are set explicitly. All other fields keep the Java defaults of 0,
     * false and null.
     */
    public Actor() {
        this.waypointIndex = 0;
        this.patrolForward = true;
    }
    
    /**
     * Returns every field listed to its starting value. waypointIndex is 0, patrolForward is true and
     * everything else is zero or null. This matches a freshly built actor, and it also drops the
     * image table, so loadFrames must run again before drawing.
     */
    public final void reset() {
		this.type = 0;
		this.id = 0;
		this.flags = 0;
		this.mode = 0;
		this.frame = 0;
		// Until loadFrames runs again, getCurrentFrame throws NullPointerException on
		// frames.length. rewindLastFrames does the same for types 6, 9 and 10.
		this.frames = null;
		// While items is null, setMode(3) on a type 1 or type 2 actor throws, until loadFrames
		// allocates the four slots again.
		this.items = null;
		this.ticks = null;
		this.slots = null;
		this.index = 0;
		this.path = null;
		this.pathIndex = 0;
		this.patrolKind = 0;
		this.waypoints = null;
		this.waypointIndex = 0;
		this.patrolForward = true;
		this.hurtTimer = 0;
		this.countdown = 0;
		this.secondCountdown = 0;
		this.counter = 0;
		this.centerX = 0;
		this.centerY = 0;
		this.baseX = 0;
		this.baseY = 0;
		this.subX = 0;
		this.subY = 0;
		this.baseSpeed = 0;
		this.speed = 0;
		this.startX = 0;
		this.startY = 0;
		this.homeX = 0;
		this.homeY = 0;
		this.health = 0;
		this.linkedId = 0;
		this.target = null;
		this.child = null;
		this.aiState = 0;
		this.handlers = null;
		this.team = 0;
		this.sightWidth = 0;
		this.calmDepth = 0;
		this.alertDepth = 0;
		this.range = 0;
		this.radius = 0;
		this.damage = 0;
		this.facing = 0;
		this.homeFacing = 0;
	}
    
	/**
	 * Places the actor at one point for every coordinate pair, so center, start, home and base
	 * all agree. It also sets the 8 offset that getPixelX and getPixelY add.
	 */
	public final void setPosition(int x, int y) {
		this.centerX = x;
		this.centerY = y;
		this.startX = x;
		this.startY = y;
		this.homeX = x;
		this.homeY = y;
		this.baseX = x;
		this.baseY = y;
		this.subX = 8;
		this.subY = 8;
	}

    /**
     * True for types 0, 1 and 2. These are the only types loadFrames gives four action slots and a
     * health of 1000.
     */
    public final boolean isHero() {
        if (this.type == 0 || this.type == 1 || this.type == 2) {
            return true;
        }
        return false;
    }
    
    /**
     * centerX is scaled by 16 and then offset by subX. For example, centerX 3 with the subX of 8
     * set by setPosition gives 48 + 8 = 56.
     */
    public final int getPixelX() {
        return (this.centerX << 4) + subX;
    }
    
    /**
     * Same scaling as getPixelX. For example, centerY 2 with subY 8 gives 32 + 8 = 40.
     */
    public final int getPixelY() {
        return (this.centerY << 4) + subY;
    }
    /**
     * Returns a fixed layer number by type: 0 for types 17, 18 and 20, 2 for type 4, and 8 for
     * types 22, 24, 31 and 37. Every other type goes to default, which reads flags. For example,
     * type 5 with flags 0x6 gives 0x6 & 0x2 = 2, which is nonzero, so the result is 49. With flags
     * 0x5 the test gives 0, so the result is 33.
     */
    public final int getLayer() {
        int n = 0;
        switch (this.type) {
            default: {
                // Only bit 0x2 matters. The other bits of flags never change the result, and the
                // layer is 16 higher when this bit is set.
                if ((this.flags & 0x2) != 0x0) {
                    n = 49;
                }else {
					n = 33;
				}
                break;
            }
            case 17:
            case 18:
            case 20: {
                n = 0;
                break;
            }
            case 4: {
                n = 2;
                break;
            }
            case 22:
            case 24:
            case 31:
            case 37: {
                n = 8;
                break;
            }
        }
        return n;
    }

    /**
     * Returns the facing toward (x, y). A difference in x always wins over y. For example, from
     * (5,5) the target (7,2) gives 1 and (5,2) gives 0. The same point keeps the current facing.
     */
    public final byte getDirection(final int x, final int y) {
        byte facing;
        if (x > this.centerX) {
            facing = 1;
        } else if (x < this.centerX) {
            facing = 3;
        } else {
			facing = this.facing;
			if (y > this.centerY) {
				facing = 2;
			} else if (y < this.centerY) {
				facing = 0;
			}
		}
        return facing;
    }

    /**
     * Precondition: frames is non-null, so loadFrames must have run for a type it handles. Returns
     * null when frame is at or past the row count, or when the chosen cell was never filled.
     */
    public final AnimatedImage getCurrentFrame() {
        // facing 3 uses the images of facing 1
        byte facing = (this.facing == 3) ? 1 : this.facing;
        
        // Only the upper bound is checked. With type 2's seven rows, frame 9 from setMode(5)
        // returns null here instead of throwing.
        if (this.frame < this.frames.length) {
			// Rows narrower than the facing fall back to column 0. With type 13's two columns,
			// facing 2 gives 2 > 1, so column 0 is used, while facing 1, or facing 3 already
			// turned into 1, stays at column 1. The fallback tests width only. In a three-column
			// row with an empty column 0, as for type 12, facing 0 still returns null.
			if (facing > this.frames[this.frame].length - 1) {
				facing = 0;
			}
			return this.frames[this.frame][facing];
		}
		return null;
    }
    
    /**
     * Maps a mode to an animation row. The mode is stored even when the frame is left alone. A
     * frame chosen here that is at or past the type's row count makes getCurrentFrame return null.
     * For example, frame 10 exists only in type 1's 11-row table.
     */
    public final void setMode(final int n) {
		// Type 6 never has its frame changed here. A type 0 actor already on row 6 also stays
		// there, because the test is on the current frame: after setMode(6), every later call only
		// updates mode. Only a direct write to frame, or reset, moves it off row 6.
		if (!(this.type == 6 || (this.type == 0 && this.frame == 6))) {
			// Modes not listed here, such as 10 or negative values, leave frame as it is.
			switch (n) {
			// Modes 0 and 4 share row 0, and modes 7 and 8 share row 5.
			case 0: case 4:
				this.frame = 0;
				break;
			case 1:
				this.frame = 1;
				break;
			case 2:
				this.frame = 2;
				break;
			case 6:
				this.frame = 6;
				break;
			case 7: case 8:
				this.frame = 5;
				break;
			case 9:
				this.frame = 4;
				break;
			case 5:
				// Row 9 is chosen only when the current frame is 5, which modes 7 and 8 set. For
				// example, setMode(7) then setMode(5) gives frame 5 and then 9. A second
				// setMode(5) sees 9, not 5, and so gives 10. Both rows exist for type 1, and row 9
				// also exists in type 36's ten rows.
				if (this.frame == 5) {
					this.frame = 9;
				}else {
					this.frame = 10;
				}
				break;
			case 3:
				// Type 1 picks the row from the kind of the selected action: kind 4 gives 4, kind
				// 10 gives 8 and kind 8 gives 7. Any other kind leaves frame unchanged rather than
				// setting it to 3. This needs items and items[index] to be non-null, so loadFrames
				// and a filled slot must come first.
				if (this.type == 1) {
					switch (items[index].kind) {
					case 4:
						frame = 4;
						break;
					case 10:
						frame = 8;
						break;
					case 8:
						frame = 7;
						break;
					}
				} else if (this.type == 2) {
					// Type 2 uses its own kinds: 5 gives row 4, 9 gives row 6 and 6 gives row 5.
					// All three rows are filled in type 2's table. Any other kind keeps the
					// current frame.
					switch (items[index].kind) {
					case 5:
						frame = 4;
						break;
					case 9:
						frame = 6;
						break;
					case 6:
						frame = 5;
						break;
					}
				} else {
					// Every other type shows row 3 for mode 3, whatever items holds, and never
					// reads items here.
					frame = 3;
				}
				break;
			}
		}
		// Stored last and unconditionally, including when the guard or an unknown mode left frame
		// unchanged.
		this.mode = n;
    }
    
    /**
     * Builds a fresh image table sized for the type, taking each cell from
     * GameAssets.spriteSet.openFrame. For some types it also fills items, ticks, slots, health,
     * damage or radius. Types with no case, such as 3, 5, 22, 24, 25, 27, 31 and 41, change
     * nothing, so frames stays null after reset and getCurrentFrame throws. Each call allocates
     * new arrays, so calling it again on a hero replaces items with four empty slots.
     */
    public final void loadFrames() {
        switch (this.type) {
            case 0x0: {
                // Type 0 fills all 24 cells of its 8 by 3 table, so frames 0 to 7 draw in every
                // facing. Rows 2, 3 and 6 use one image for all three columns. setMode(5) gives
                // row 9 or 10, which is past these eight rows, so getCurrentFrame returns null.
                this.frames = new AnimatedImage[8][3];
                this.frames[0][0] = GameAssets.spriteSet.openFrame(13, true);
                this.frames[0][1] = GameAssets.spriteSet.openFrame(14, true);
                this.frames[0][2] = GameAssets.spriteSet.openFrame(12, true);
                this.frames[3][0] = GameAssets.spriteSet.openFrame(21, false);
                this.frames[3][1] = GameAssets.spriteSet.openFrame(21, false);
                this.frames[3][2] = GameAssets.spriteSet.openFrame(21, false);
                this.frames[1][0] = GameAssets.spriteSet.openFrame(17, true);
                this.frames[1][1] = GameAssets.spriteSet.openFrame(18, true);
                this.frames[1][2] = GameAssets.spriteSet.openFrame(16, true);
                this.frames[2][0] = GameAssets.spriteSet.openFrame(22, true);
                this.frames[2][1] = GameAssets.spriteSet.openFrame(22, true);
                this.frames[2][2] = GameAssets.spriteSet.openFrame(22, true);
                this.frames[4][0] = GameAssets.spriteSet.openFrame(0, true);
                this.frames[4][1] = GameAssets.spriteSet.openFrame(4, true);
                this.frames[4][2] = GameAssets.spriteSet.openFrame(13, true);
                this.frames[5][0] = GameAssets.spriteSet.openFrame(1, true);
                this.frames[5][1] = GameAssets.spriteSet.openFrame(5, true);
                this.frames[5][2] = GameAssets.spriteSet.openFrame(13, true);
                this.frames[6][0] = GameAssets.spriteSet.openFrame(20, true);
                this.frames[6][1] = GameAssets.spriteSet.openFrame(20, true);
                this.frames[6][2] = GameAssets.spriteSet.openFrame(20, true);
                this.frames[7][0] = GameAssets.spriteSet.openFrame(7, false);
                this.frames[7][1] = GameAssets.spriteSet.openFrame(8, false);
                this.frames[7][2] = GameAssets.spriteSet.openFrame(6, false);
                // Only types 0 to 2 get four parallel action slots and health 1000. These are
                // the types isHero accepts.
                this.items = new Action[4];
                this.ticks = new int[4];
                this.slots = new byte[4];
                this.health = 1000;
                return;
            }
            case 0x1: {
                // Type 1 is the one table whose rows cover every frame setMode can produce, 0
                // through 10. All 33 cells are filled, so no mode leaves it without an image.
                this.frames = new AnimatedImage[11][3];
                this.frames[0][0] = GameAssets.spriteSet.openFrame(24, true);
                this.frames[0][1] = GameAssets.spriteSet.openFrame(25, true);
                this.frames[0][2] = GameAssets.spriteSet.openFrame(23, true);
                this.frames[3][0] = GameAssets.spriteSet.openFrame(59, false);
                this.frames[3][1] = GameAssets.spriteSet.openFrame(59, false);
                this.frames[3][2] = GameAssets.spriteSet.openFrame(59, false);
                this.frames[1][0] = GameAssets.spriteSet.openFrame(28, true);
                this.frames[1][1] = GameAssets.spriteSet.openFrame(29, true);
                this.frames[1][2] = GameAssets.spriteSet.openFrame(27, true);
                this.frames[2][0] = GameAssets.spriteSet.openFrame(60, true);
                this.frames[2][1] = GameAssets.spriteSet.openFrame(60, true);
                this.frames[2][2] = GameAssets.spriteSet.openFrame(60, true);
                this.frames[6][0] = GameAssets.spriteSet.openFrame(34, true);
                this.frames[6][1] = GameAssets.spriteSet.openFrame(32, true);
                this.frames[6][2] = GameAssets.spriteSet.openFrame(31, true);
                this.frames[10][0] = GameAssets.spriteSet.openFrame(54, true);
                this.frames[10][1] = GameAssets.spriteSet.openFrame(52, true);
                this.frames[10][2] = GameAssets.spriteSet.openFrame(51, true);
                this.frames[5][0] = GameAssets.spriteSet.openFrame(38, true);
                this.frames[5][1] = GameAssets.spriteSet.openFrame(36, true);
                this.frames[5][2] = GameAssets.spriteSet.openFrame(35, true);
                this.frames[9][0] = GameAssets.spriteSet.openFrame(58, true);
                this.frames[9][1] = GameAssets.spriteSet.openFrame(56, true);
                this.frames[9][2] = GameAssets.spriteSet.openFrame(55, true);
                this.frames[4][0] = GameAssets.spriteSet.openFrame(42, false);
                this.frames[4][1] = GameAssets.spriteSet.openFrame(40, false);
                this.frames[4][2] = GameAssets.spriteSet.openFrame(39, false);
                this.frames[7][0] = GameAssets.spriteSet.openFrame(50, false);
                this.frames[7][1] = GameAssets.spriteSet.openFrame(49, false);
                this.frames[7][2] = GameAssets.spriteSet.openFrame(47, false);
                this.frames[8][0] = GameAssets.spriteSet.openFrame(46, false);
                this.frames[8][1] = GameAssets.spriteSet.openFrame(45, false);
                this.frames[8][2] = GameAssets.spriteSet.openFrame(43, false);
                this.items = new Action[4];
                this.ticks = new int[4];
                this.slots = new byte[4];
                this.health = 1000;
                return;
            }
            case 0x2: {
                // Type 2 has seven rows, all filled. Its mode 3 rows 4, 5 and 6 exist, but mode 5
                // picks row 9 or 10 and so draws nothing.
                this.frames = new AnimatedImage[7][3];
                this.frames[0][0] = GameAssets.spriteSet.openFrame(62, true);
                this.frames[0][1] = GameAssets.spriteSet.openFrame(63, true);
                this.frames[0][2] = GameAssets.spriteSet.openFrame(61, true);
                this.frames[3][0] = GameAssets.spriteSet.openFrame(93, false);
                this.frames[3][1] = GameAssets.spriteSet.openFrame(93, false);
                this.frames[3][2] = GameAssets.spriteSet.openFrame(93, false);
                this.frames[1][0] = GameAssets.spriteSet.openFrame(66, true);
                this.frames[1][1] = GameAssets.spriteSet.openFrame(67, true);
                this.frames[1][2] = GameAssets.spriteSet.openFrame(65, true);
                this.frames[2][0] = GameAssets.spriteSet.openFrame(94, true);
                this.frames[2][1] = GameAssets.spriteSet.openFrame(94, true);
                this.frames[2][2] = GameAssets.spriteSet.openFrame(94, true);
                this.frames[4][0] = GameAssets.spriteSet.openFrame(72, false);
                this.frames[4][1] = GameAssets.spriteSet.openFrame(70, false);
                this.frames[4][2] = GameAssets.spriteSet.openFrame(69, false);
                this.frames[5][0] = GameAssets.spriteSet.openFrame(76, false);
                this.frames[5][1] = GameAssets.spriteSet.openFrame(74, false);
                this.frames[5][2] = GameAssets.spriteSet.openFrame(73, false);
                this.frames[6][0] = GameAssets.spriteSet.openFrame(80, false);
                this.frames[6][1] = GameAssets.spriteSet.openFrame(78, false);
                this.frames[6][2] = GameAssets.spriteSet.openFrame(77, false);
                this.items = new Action[4];
                this.ticks = new int[4];
                this.slots = new byte[4];
                this.health = 1000;
                return;
            }
            case 0x4: {
                // Type 4 has only rows 0 and 1. Row 0 shows the same image in all three columns,
                // so facing only changes row 1.
                this.frames = new AnimatedImage[2][3];
                this.frames[0][0] = GameAssets.spriteSet.openFrame(396, true);
                this.frames[0][1] = GameAssets.spriteSet.openFrame(396, true);
                this.frames[0][2] = GameAssets.spriteSet.openFrame(396, true);
                this.frames[1][0] = GameAssets.spriteSet.openFrame(392, true);
                this.frames[1][1] = GameAssets.spriteSet.openFrame(394, true);
                this.frames[1][2] = GameAssets.spriteSet.openFrame(391, true);
                return;
            }
            case 0x6: {
                // setMode never moves a type 6 frame, so which of these four rows shows depends on
                // writes made directly to frame. Row 3 is the row rewindLastFrames steps, and it
                // repeats the image ids of row 1. Row 1 itself is not touched by that method.
                this.frames = new AnimatedImage[4][3];
                this.frames[0][0] = GameAssets.spriteSet.openFrame(276, true);
                this.frames[0][1] = GameAssets.spriteSet.openFrame(278, true);
                this.frames[0][2] = GameAssets.spriteSet.openFrame(275, true);
                this.frames[1][0] = GameAssets.spriteSet.openFrame(272, false);
                this.frames[1][1] = GameAssets.spriteSet.openFrame(273, false);
                this.frames[1][2] = GameAssets.spriteSet.openFrame(271, false);
                this.frames[2][0] = GameAssets.spriteSet.openFrame(268, true);
                this.frames[2][1] = GameAssets.spriteSet.openFrame(269, true);
                this.frames[2][2] = GameAssets.spriteSet.openFrame(267, true);
                this.frames[3][0] = GameAssets.spriteSet.openFrame(272, false);
                this.frames[3][1] = GameAssets.spriteSet.openFrame(273, false);
                this.frames[3][2] = GameAssets.spriteSet.openFrame(271, false);
                return;
            }
            case 0x7: {
                // Single-column types draw the same image in every direction, because
                // getCurrentFrame clamps the facing to 0.
                this.frames = new AnimatedImage[4][1];
                this.frames[0][0] = GameAssets.spriteSet.openFrame(420, true);
                this.frames[1][0] = GameAssets.spriteSet.openFrame(421, false);
                this.frames[2][0] = GameAssets.spriteSet.openFrame(419, true);
                this.frames[3][0] = GameAssets.spriteSet.openFrame(422, false);
                return;
            }
            case 0x8: {
                // Type 8 uses the same images as the first three rows of type 7 but has no row 3,
                // so frame 3 returns null for this type.
                this.frames = new AnimatedImage[3][1];
                this.frames[0][0] = GameAssets.spriteSet.openFrame(420, true);
                this.frames[1][0] = GameAssets.spriteSet.openFrame(421, false);
                this.frames[2][0] = GameAssets.spriteSet.openFrame(419, true);
                return;
            }
            case 0x9: {
                // Type 9 fills all 15 cells. Columns 0 and 2 share images in every row, so only
                // facing 1, and facing 3 through the mapping to 1, looks different. Rows 2 and 3
                // hold the same image ids, and row 3 is the row rewindLastFrames steps.
                this.frames = new AnimatedImage[5][3];
                this.frames[4][0] = GameAssets.spriteSet.openFrame(298, true);
                this.frames[4][1] = GameAssets.spriteSet.openFrame(301, true);
                this.frames[4][2] = GameAssets.spriteSet.openFrame(298, true);
                this.frames[0][0] = GameAssets.spriteSet.openFrame(307, true);
                this.frames[0][1] = GameAssets.spriteSet.openFrame(308, true);
                this.frames[0][2] = GameAssets.spriteSet.openFrame(307, true);
                this.frames[1][0] = GameAssets.spriteSet.openFrame(300, true);
                this.frames[1][1] = GameAssets.spriteSet.openFrame(303, true);
                this.frames[1][2] = GameAssets.spriteSet.openFrame(300, true);
                this.frames[2][0] = GameAssets.spriteSet.openFrame(299, false);
                this.frames[2][1] = GameAssets.spriteSet.openFrame(302, false);
                this.frames[2][2] = GameAssets.spriteSet.openFrame(299, false);
                this.frames[3][0] = GameAssets.spriteSet.openFrame(299, false);
                this.frames[3][1] = GameAssets.spriteSet.openFrame(302, false);
                this.frames[3][2] = GameAssets.spriteSet.openFrame(299, false);
                return;
            }
            case 0xa: {
                // Type 10 has the same layout as type 9 in four rows: columns 0 and 2 match, rows
                // 2 and 3 repeat ids, and rewindLastFrames steps row 3.
                this.frames = new AnimatedImage[4][3];
                this.frames[0][0] = GameAssets.spriteSet.openFrame(309, true);
                this.frames[0][1] = GameAssets.spriteSet.openFrame(311, true);
                this.frames[0][2] = GameAssets.spriteSet.openFrame(309, true);
                this.frames[1][0] = GameAssets.spriteSet.openFrame(314, true);
                this.frames[1][1] = GameAssets.spriteSet.openFrame(313, true);
                this.frames[1][2] = GameAssets.spriteSet.openFrame(314, true);
                this.frames[2][0] = GameAssets.spriteSet.openFrame(310, false);
                this.frames[2][1] = GameAssets.spriteSet.openFrame(312, false);
                this.frames[2][2] = GameAssets.spriteSet.openFrame(310, false);
                this.frames[3][0] = GameAssets.spriteSet.openFrame(310, false);
                this.frames[3][1] = GameAssets.spriteSet.openFrame(312, false);
                this.frames[3][2] = GameAssets.spriteSet.openFrame(310, false);
                return;
            }
            case 0xb: {
                // Two single-column rows with different images, so frames 0 and 1 differ while
                // facing has no effect.
                this.frames = new AnimatedImage[2][1];
                this.frames[0][0] = GameAssets.spriteSet.openFrame(405, true);
                this.frames[1][0] = GameAssets.spriteSet.openFrame(406, true);
                return;
            }
            case 0xc: {
                // Column 0 stays empty. Because the row has three columns, getCurrentFrame does
                // not fall back for facing 0 and returns null. Facing 1 or 3 draws column 1, and
                // facing 2 draws column 2. Types 16, 51, 52 and 53 leave column 0 empty in the
                // same way.
                this.frames = new AnimatedImage[2][3];
                this.frames[0][1] = GameAssets.spriteSet.openFrame(341, true);
                this.frames[0][2] = GameAssets.spriteSet.openFrame(338, true);
                this.frames[1][1] = GameAssets.spriteSet.openFrame(343, true);
                this.frames[1][2] = GameAssets.spriteSet.openFrame(339, true);
                return;
            }
            case 0xd: {
                // Two columns only: facing 2 falls back to column 0 and facing 3 becomes 1.
                // Facings 0 and 2 therefore share column 0, and facings 1 and 3 share column 1.
                this.frames = new AnimatedImage[2][2];
                this.frames[0][0] = GameAssets.spriteSet.openFrame(304, true);
                this.frames[0][1] = GameAssets.spriteSet.openFrame(305, true);
                this.frames[1][0] = GameAssets.spriteSet.openFrame(315, true);
                this.frames[1][1] = GameAssets.spriteSet.openFrame(316, true);
                return;
            }
            case 0xe: {
                // Type 14 uses the same images as rows 0 to 2 of type 46, without that type's row
                // 3.
                this.frames = new AnimatedImage[3][1];
                this.frames[0][0] = GameAssets.spriteSet.openFrame(286, true);
                this.frames[1][0] = GameAssets.spriteSet.openFrame(287, false);
                this.frames[2][0] = GameAssets.spriteSet.openFrame(288, true);
                return;
            }
            case 0xf: {
                this.frames = new AnimatedImage[2][3];
                this.frames[0][0] = GameAssets.spriteSet.openFrame(407, true);
                this.frames[0][1] = GameAssets.spriteSet.openFrame(407, true);
                this.frames[0][2] = GameAssets.spriteSet.openFrame(407, true);
                this.frames[1][0] = GameAssets.spriteSet.openFrame(408, true);
                this.frames[1][1] = GameAssets.spriteSet.openFrame(408, true);
                this.frames[1][2] = GameAssets.spriteSet.openFrame(408, true);
                return;
            }
            case 0x10: {
                // Column 0 is empty in all three rows, so facing 0 gets null at every frame. Row 2
                // uses image 266, which types 26, 28, 55 and 56 also place in row 2.
                this.frames = new AnimatedImage[3][3];
                this.frames[0][1] = GameAssets.spriteSet.openFrame(320, true);
                this.frames[0][2] = GameAssets.spriteSet.openFrame(321, true);
                this.frames[1][1] = GameAssets.spriteSet.openFrame(324, true);
                this.frames[1][2] = GameAssets.spriteSet.openFrame(322, true);
                this.frames[2][1] = GameAssets.spriteSet.openFrame(266, false);
                this.frames[2][2] = GameAssets.spriteSet.openFrame(266, false);
                return;
            }
            case 0x11: {
                this.frames = new AnimatedImage[2][3];
                this.frames[0][0] = GameAssets.spriteSet.openFrame(359, true);
                this.frames[0][1] = GameAssets.spriteSet.openFrame(361, true);
                this.frames[0][2] = GameAssets.spriteSet.openFrame(359, true);
                this.frames[1][0] = GameAssets.spriteSet.openFrame(359, true);
                this.frames[1][1] = GameAssets.spriteSet.openFrame(361, true);
                this.frames[1][2] = GameAssets.spriteSet.openFrame(359, true);
                return;
            }
            case 0x12: {
                this.frames = new AnimatedImage[2][3];
                this.frames[0][0] = GameAssets.spriteSet.openFrame(360, true);
                this.frames[0][1] = GameAssets.spriteSet.openFrame(362, true);
                this.frames[0][2] = GameAssets.spriteSet.openFrame(360, true);
                this.frames[1][0] = GameAssets.spriteSet.openFrame(360, true);
                this.frames[1][1] = GameAssets.spriteSet.openFrame(362, true);
                this.frames[1][2] = GameAssets.spriteSet.openFrame(360, true);
                return;
            }
            case 0x13: {
                // Every row repeats one image across its columns, and rows 0 and 1 are identical,
                // so only frames 2, 3 and 4 look different from frame 0.
                this.frames = new AnimatedImage[5][3];
                this.frames[0][0] = GameAssets.spriteSet.openFrame(254, true);
                this.frames[0][1] = GameAssets.spriteSet.openFrame(254, true);
                this.frames[0][2] = GameAssets.spriteSet.openFrame(254, true);
                this.frames[1][0] = GameAssets.spriteSet.openFrame(254, true);
                this.frames[1][1] = GameAssets.spriteSet.openFrame(254, true);
                this.frames[1][2] = GameAssets.spriteSet.openFrame(254, true);
                this.frames[3][0] = GameAssets.spriteSet.openFrame(250, false);
                this.frames[3][1] = GameAssets.spriteSet.openFrame(250, false);
                this.frames[3][2] = GameAssets.spriteSet.openFrame(250, false);
                this.frames[4][0] = GameAssets.spriteSet.openFrame(251, true);
                this.frames[4][1] = GameAssets.spriteSet.openFrame(251, true);
                this.frames[4][2] = GameAssets.spriteSet.openFrame(251, true);
                this.frames[2][0] = GameAssets.spriteSet.openFrame(265, false);
                this.frames[2][1] = GameAssets.spriteSet.openFrame(265, false);
                this.frames[2][2] = GameAssets.spriteSet.openFrame(265, false);
                return;
            }
            case 0x14: {
                this.frames = new AnimatedImage[2][3];
                this.frames[0][0] = GameAssets.spriteSet.openFrame(510, true);
                this.frames[0][1] = GameAssets.spriteSet.openFrame(510, true);
                this.frames[0][2] = GameAssets.spriteSet.openFrame(510, true);
                this.frames[1][0] = GameAssets.spriteSet.openFrame(510, true);
                this.frames[1][1] = GameAssets.spriteSet.openFrame(510, true);
                this.frames[1][2] = GameAssets.spriteSet.openFrame(510, true);
                return;
            }
            case 0x15: {
                // Seven rows of three. Row 2 uses image 445 in every column, the same as row 2 of
                // types 29, 35, 36 and 37.
                this.frames = new AnimatedImage[7][3];
                this.frames[0][0] = GameAssets.spriteSet.openFrame(96, true);
                this.frames[0][1] = GameAssets.spriteSet.openFrame(97, true);
                this.frames[0][2] = GameAssets.spriteSet.openFrame(95, true);
                this.frames[1][0] = GameAssets.spriteSet.openFrame(100, true);
                this.frames[1][1] = GameAssets.spriteSet.openFrame(101, true);
                this.frames[1][2] = GameAssets.spriteSet.openFrame(99, true);
                this.frames[3][0] = GameAssets.spriteSet.openFrame(104, true);
                this.frames[3][1] = GameAssets.spriteSet.openFrame(105, true);
                this.frames[3][2] = GameAssets.spriteSet.openFrame(103, true);
                this.frames[2][0] = GameAssets.spriteSet.openFrame(445, false);
                this.frames[2][1] = GameAssets.spriteSet.openFrame(445, false);
                this.frames[2][2] = GameAssets.spriteSet.openFrame(445, false);
                this.frames[4][0] = GameAssets.spriteSet.openFrame(110, true);
                this.frames[4][1] = GameAssets.spriteSet.openFrame(109, true);
                this.frames[4][2] = GameAssets.spriteSet.openFrame(107, true);
                this.frames[5][0] = GameAssets.spriteSet.openFrame(114, false);
                this.frames[5][1] = GameAssets.spriteSet.openFrame(112, false);
                this.frames[5][2] = GameAssets.spriteSet.openFrame(111, false);
                this.frames[6][0] = GameAssets.spriteSet.openFrame(118, false);
                this.frames[6][1] = GameAssets.spriteSet.openFrame(116, false);
                this.frames[6][2] = GameAssets.spriteSet.openFrame(115, false);
                return;
            }
            case 0x17: {
                // Types 23, 30, 32, 33, 34, 42 and 43 each repeat one image in both rows of a
                // single column. Neither mode nor facing changes what they draw, as long as frame
                // stays 0 or 1.
                this.frames = new AnimatedImage[2][1];
                this.frames[0][0] = GameAssets.spriteSet.openFrame(233, true);
                this.frames[1][0] = GameAssets.spriteSet.openFrame(233, true);
                return;
            }
            case 0x1a: {
                // Row 1 is never filled, so setMode(1) leaves this single-column type with no
                // image. Rows 0 and 2 draw.
                this.frames = new AnimatedImage[3][1];
                this.frames[0][0] = GameAssets.spriteSet.openFrame(249, true);
                this.frames[2][0] = GameAssets.spriteSet.openFrame(266, false);
                // Damage and radius are copied from the action table when the images load. Later
                // edits to that entry do not reach this actor.
                this.damage = Config.actions[8].damage;
                this.radius = Config.actions[8].range;
                return;
            }
            case 0x1c: {
                // Same layout as type 26, but damage and radius are copied from action 10 instead
                // of action 8.
                this.frames = new AnimatedImage[3][1];
                this.frames[0][0] = GameAssets.spriteSet.openFrame(255, true);
                this.frames[2][0] = GameAssets.spriteSet.openFrame(266, false);
                this.damage = Config.actions[10].damage;
                this.radius = Config.actions[10].range;
                return;
            }
            case 0x1d: {
                // Seven full rows, plus one action slot taken from entry 12 by assignSlot. Unlike
                // types 0 to 2, this type does not get health here.
                this.frames = new AnimatedImage[7][3];
                this.frames[0][0] = GameAssets.spriteSet.openFrame(162, true);
                this.frames[0][1] = GameAssets.spriteSet.openFrame(163, true);
                this.frames[0][2] = GameAssets.spriteSet.openFrame(161, true);
                this.frames[1][0] = GameAssets.spriteSet.openFrame(166, true);
                this.frames[1][1] = GameAssets.spriteSet.openFrame(167, true);
                this.frames[1][2] = GameAssets.spriteSet.openFrame(165, true);
                this.frames[3][0] = GameAssets.spriteSet.openFrame(170, false);
                this.frames[3][1] = GameAssets.spriteSet.openFrame(171, false);
                this.frames[3][2] = GameAssets.spriteSet.openFrame(169, false);
                this.frames[2][0] = GameAssets.spriteSet.openFrame(445, false);
                this.frames[2][1] = GameAssets.spriteSet.openFrame(445, false);
                this.frames[2][2] = GameAssets.spriteSet.openFrame(445, false);
                this.frames[4][0] = GameAssets.spriteSet.openFrame(174, true);
                this.frames[4][1] = GameAssets.spriteSet.openFrame(175, true);
                this.frames[4][2] = GameAssets.spriteSet.openFrame(173, true);
                this.frames[5][0] = GameAssets.spriteSet.openFrame(178, false);
                this.frames[5][1] = GameAssets.spriteSet.openFrame(179, false);
                this.frames[5][2] = GameAssets.spriteSet.openFrame(177, false);
                this.frames[6][0] = GameAssets.spriteSet.openFrame(182, false);
                this.frames[6][1] = GameAssets.spriteSet.openFrame(183, false);
                this.frames[6][2] = GameAssets.spriteSet.openFrame(181, false);
                this.assignSlot(12);
                return;
            }
            case 0x1e: {
                this.frames = new AnimatedImage[2][1];
                this.frames[0][0] = GameAssets.spriteSet.openFrame(236, true);
                this.frames[1][0] = GameAssets.spriteSet.openFrame(236, true);
                return;
            }
            case 0x20: {
                this.frames = new AnimatedImage[2][1];
                this.frames[0][0] = GameAssets.spriteSet.openFrame(230, true);
                this.frames[1][0] = GameAssets.spriteSet.openFrame(230, true);
                return;
            }
            case 0x21: {
                this.frames = new AnimatedImage[2][1];
                this.frames[0][0] = GameAssets.spriteSet.openFrame(237, true);
                this.frames[1][0] = GameAssets.spriteSet.openFrame(237, true);
                return;
            }
            case 0x22: {
                this.frames = new AnimatedImage[2][1];
                this.frames[0][0] = GameAssets.spriteSet.openFrame(238, true);
                this.frames[1][0] = GameAssets.spriteSet.openFrame(238, true);
                return;
            }
            case 0x23: {
                this.frames = new AnimatedImage[3][3];
                this.frames[0][0] = GameAssets.spriteSet.openFrame(225, true);
                this.frames[0][1] = GameAssets.spriteSet.openFrame(226, true);
                this.frames[0][2] = GameAssets.spriteSet.openFrame(225, true);
                this.frames[1][0] = GameAssets.spriteSet.openFrame(222, true);
                this.frames[1][1] = GameAssets.spriteSet.openFrame(224, true);
                this.frames[1][2] = GameAssets.spriteSet.openFrame(222, true);
                this.frames[2][0] = GameAssets.spriteSet.openFrame(445, false);
                this.frames[2][1] = GameAssets.spriteSet.openFrame(445, false);
                this.frames[2][2] = GameAssets.spriteSet.openFrame(445, false);
                return;
            }
            case 0x24: {
                // Ten rows, but row 1 is never filled, so setMode(1) gives no image for this type.
                // Row 9 from mode 5 does exist here. Rows 5 and 6 repeat the same images.
                this.frames = new AnimatedImage[10][3];
                this.frames[0][0] = GameAssets.spriteSet.openFrame(135, true);
                this.frames[0][1] = GameAssets.spriteSet.openFrame(141, true);
                this.frames[0][2] = GameAssets.spriteSet.openFrame(134, true);
                this.frames[3][0] = GameAssets.spriteSet.openFrame(139, false);
                this.frames[3][1] = GameAssets.spriteSet.openFrame(138, false);
                this.frames[3][2] = GameAssets.spriteSet.openFrame(137, false);
                this.frames[2][0] = GameAssets.spriteSet.openFrame(445, false);
                this.frames[2][1] = GameAssets.spriteSet.openFrame(445, false);
                this.frames[2][2] = GameAssets.spriteSet.openFrame(445, false);
                this.frames[4][0] = GameAssets.spriteSet.openFrame(143, true);
                this.frames[4][1] = GameAssets.spriteSet.openFrame(145, true);
                this.frames[4][2] = GameAssets.spriteSet.openFrame(131, true);
                this.frames[5][0] = GameAssets.spriteSet.openFrame(148, false);
                this.frames[5][1] = GameAssets.spriteSet.openFrame(150, false);
                this.frames[5][2] = GameAssets.spriteSet.openFrame(132, false);
                this.frames[6][0] = GameAssets.spriteSet.openFrame(148, false);
                this.frames[6][1] = GameAssets.spriteSet.openFrame(150, false);
                this.frames[6][2] = GameAssets.spriteSet.openFrame(132, false);
                this.frames[7][0] = GameAssets.spriteSet.openFrame(147, false);
                this.frames[7][1] = GameAssets.spriteSet.openFrame(146, false);
                this.frames[7][2] = GameAssets.spriteSet.openFrame(133, false);
                this.frames[8][0] = GameAssets.spriteSet.openFrame(122, true);
                this.frames[8][1] = GameAssets.spriteSet.openFrame(128, true);
                this.frames[8][2] = GameAssets.spriteSet.openFrame(119, true);
                this.frames[9][0] = GameAssets.spriteSet.openFrame(126, false);
                this.frames[9][1] = GameAssets.spriteSet.openFrame(125, false);
                this.frames[9][2] = GameAssets.spriteSet.openFrame(123, false);
                this.assignSlot(13);
                return;
            }
            case 0x25: {
                this.frames = new AnimatedImage[3][3];
                this.frames[0][0] = GameAssets.spriteSet.openFrame(156, true);
                this.frames[0][1] = GameAssets.spriteSet.openFrame(157, true);
                this.frames[0][2] = GameAssets.spriteSet.openFrame(155, true);
                this.frames[1][0] = GameAssets.spriteSet.openFrame(156, true);
                this.frames[1][1] = GameAssets.spriteSet.openFrame(157, true);
                this.frames[1][2] = GameAssets.spriteSet.openFrame(155, true);
                this.frames[2][0] = GameAssets.spriteSet.openFrame(445, false);
                this.frames[2][1] = GameAssets.spriteSet.openFrame(445, false);
                this.frames[2][2] = GameAssets.spriteSet.openFrame(445, false);
                return;
            }
            case 0x26: {
                // Two rows and one action slot from entry 11. Modes that need row 2 or higher draw
                // nothing.
                this.frames = new AnimatedImage[2][3];
                this.frames[0][0] = GameAssets.spriteSet.openFrame(192, true);
                this.frames[0][1] = GameAssets.spriteSet.openFrame(191, true);
                this.frames[0][2] = GameAssets.spriteSet.openFrame(189, true);
                this.frames[1][0] = GameAssets.spriteSet.openFrame(196, false);
                this.frames[1][1] = GameAssets.spriteSet.openFrame(195, false);
                this.frames[1][2] = GameAssets.spriteSet.openFrame(193, false);
                this.assignSlot(11);
                return;
            }
            case 0x27: {
                // Row 0 is empty. At frame 0, the value after reset, getCurrentFrame returns null
                // until setMode or a direct write moves the frame to 1, 2 or 3.
                this.frames = new AnimatedImage[4][1];
                this.frames[1][0] = GameAssets.spriteSet.openFrame(207, true);
                this.frames[3][0] = GameAssets.spriteSet.openFrame(206, false);
                this.frames[2][0] = GameAssets.spriteSet.openFrame(208, false);
                return;
            }
            case 0x28: {
                // Rows 1 and 2 are empty, so only frames 0 and 3 draw. This type gets one action
                // slot from entry 14.
                this.frames = new AnimatedImage[4][3];
                this.frames[0][0] = GameAssets.spriteSet.openFrame(210, true);
                this.frames[0][1] = GameAssets.spriteSet.openFrame(211, true);
                this.frames[0][2] = GameAssets.spriteSet.openFrame(209, true);
                this.frames[3][0] = GameAssets.spriteSet.openFrame(214, false);
                this.frames[3][1] = GameAssets.spriteSet.openFrame(215, false);
                this.frames[3][2] = GameAssets.spriteSet.openFrame(213, false);
                this.assignSlot(14);
                return;
            }
            case 0x2a: {
                this.frames = new AnimatedImage[2][1];
                this.frames[0][0] = GameAssets.spriteSet.openFrame(235, true);
                this.frames[1][0] = GameAssets.spriteSet.openFrame(235, true);
                return;
            }
            case 0x2b: {
                this.frames = new AnimatedImage[2][1];
                this.frames[0][0] = GameAssets.spriteSet.openFrame(234, true);
                this.frames[1][0] = GameAssets.spriteSet.openFrame(234, true);
                return;
            }
            case 0x2c: {
                // All nine cells are filled, with a different image in each column of each row.
                this.frames = new AnimatedImage[3][3];
                this.frames[0][0] = GameAssets.spriteSet.openFrame(90, true);
                this.frames[0][1] = GameAssets.spriteSet.openFrame(91, true);
                this.frames[0][2] = GameAssets.spriteSet.openFrame(89, true);
                this.frames[1][0] = GameAssets.spriteSet.openFrame(87, true);
                this.frames[1][1] = GameAssets.spriteSet.openFrame(83, true);
                this.frames[1][2] = GameAssets.spriteSet.openFrame(81, true);
                this.frames[2][0] = GameAssets.spriteSet.openFrame(88, false);
                this.frames[2][1] = GameAssets.spriteSet.openFrame(84, false);
                this.frames[2][2] = GameAssets.spriteSet.openFrame(82, false);
                return;
            }
            case 0x2d: {
                this.frames = new AnimatedImage[4][1];
                this.frames[0][0] = GameAssets.spriteSet.openFrame(397, true);
                this.frames[1][0] = GameAssets.spriteSet.openFrame(399, false);
                this.frames[2][0] = GameAssets.spriteSet.openFrame(398, true);
                this.frames[3][0] = GameAssets.spriteSet.openFrame(400, false);
                return;
            }
            case 0x2e: {
                this.frames = new AnimatedImage[4][1];
                this.frames[0][0] = GameAssets.spriteSet.openFrame(286, true);
                this.frames[1][0] = GameAssets.spriteSet.openFrame(287, false);
                this.frames[2][0] = GameAssets.spriteSet.openFrame(288, true);
                this.frames[3][0] = GameAssets.spriteSet.openFrame(289, false);
                return;
            }
            case 0x2f: {
                this.frames = new AnimatedImage[2][3];
                this.frames[0][0] = GameAssets.spriteSet.openFrame(162, true);
                this.frames[0][1] = GameAssets.spriteSet.openFrame(163, true);
                this.frames[0][2] = GameAssets.spriteSet.openFrame(161, true);
                this.frames[1][0] = GameAssets.spriteSet.openFrame(162, true);
                this.frames[1][1] = GameAssets.spriteSet.openFrame(163, true);
                this.frames[1][2] = GameAssets.spriteSet.openFrame(161, true);
                return;
            }
            case 0x30: {
                // Only column 1 is filled, so only facings 1 and 3 draw. Facings 0 and 2 hit an
                // empty cell in a row three columns wide and get null. Types 49 and 54 follow the
                // same pattern.
                this.frames = new AnimatedImage[2][3];
                this.frames[0][1] = GameAssets.spriteSet.openFrame(600, true);
                this.frames[1][1] = GameAssets.spriteSet.openFrame(600, true);
                return;
            }
            case 0x31: {
                this.frames = new AnimatedImage[2][3];
                this.frames[0][1] = GameAssets.spriteSet.openFrame(597, true);
                this.frames[1][1] = GameAssets.spriteSet.openFrame(597, true);
                return;
            }
            case 0x32: {
                // Only column 0 is filled. Facing 0 draws, while facings 1, 2 and 3 return null
                // because the row is three columns wide and no fallback applies.
                this.frames = new AnimatedImage[2][3];
                this.frames[0][0] = GameAssets.spriteSet.openFrame(228, true);
                this.frames[1][0] = GameAssets.spriteSet.openFrame(228, true);
                return;
            }
            case 0x33: {
                this.frames = new AnimatedImage[2][3];
                this.frames[0][1] = GameAssets.spriteSet.openFrame(427, true);
                this.frames[0][2] = GameAssets.spriteSet.openFrame(425, true);
                this.frames[1][1] = GameAssets.spriteSet.openFrame(429, true);
                this.frames[1][2] = GameAssets.spriteSet.openFrame(426, true);
                return;
            }
            case 0x34: {
                this.frames = new AnimatedImage[2][3];
                this.frames[0][1] = GameAssets.spriteSet.openFrame(439, true);
                this.frames[0][2] = GameAssets.spriteSet.openFrame(437, true);
                this.frames[1][1] = GameAssets.spriteSet.openFrame(441, true);
                this.frames[1][2] = GameAssets.spriteSet.openFrame(438, true);
                return;
            }
            case 0x35: {
                this.frames = new AnimatedImage[2][3];
                this.frames[0][1] = GameAssets.spriteSet.openFrame(433, true);
                this.frames[0][2] = GameAssets.spriteSet.openFrame(431, true);
                this.frames[1][1] = GameAssets.spriteSet.openFrame(435, true);
                this.frames[1][2] = GameAssets.spriteSet.openFrame(432, true);
                break;
            }
            case 0x36: {
                this.frames = new AnimatedImage[2][3];
                this.frames[0][1] = GameAssets.spriteSet.openFrame(601, true);
                this.frames[1][1] = GameAssets.spriteSet.openFrame(601, true);
                return;
            }
            case 0x37: {
                // Like type 28, this type takes damage and radius from action 10, and row 2 again
                // uses image 266. Type 56 below differs only in the image for rows 0 and 1.
                this.frames = new AnimatedImage[3][3];
                this.frames[0][0] = GameAssets.spriteSet.openFrame(617, true);
                this.frames[0][1] = GameAssets.spriteSet.openFrame(617, true);
                this.frames[0][2] = GameAssets.spriteSet.openFrame(617, true);
                this.frames[1][0] = GameAssets.spriteSet.openFrame(617, true);
                this.frames[1][1] = GameAssets.spriteSet.openFrame(617, true);
                this.frames[1][2] = GameAssets.spriteSet.openFrame(617, true);
                this.frames[2][0] = GameAssets.spriteSet.openFrame(266, false);
                this.frames[2][1] = GameAssets.spriteSet.openFrame(266, false);
                this.frames[2][2] = GameAssets.spriteSet.openFrame(266, false);
                this.damage = Config.actions[10].damage;
                this.radius = Config.actions[10].range;
                return;
            }
            case 0x38: {
                this.frames = new AnimatedImage[3][3];
                this.frames[0][0] = GameAssets.spriteSet.openFrame(618, true);
                this.frames[0][1] = GameAssets.spriteSet.openFrame(618, true);
                this.frames[0][2] = GameAssets.spriteSet.openFrame(618, true);
                this.frames[1][0] = GameAssets.spriteSet.openFrame(618, true);
                this.frames[1][1] = GameAssets.spriteSet.openFrame(618, true);
                this.frames[1][2] = GameAssets.spriteSet.openFrame(618, true);
                this.frames[2][0] = GameAssets.spriteSet.openFrame(266, false);
                this.frames[2][1] = GameAssets.spriteSet.openFrame(266, false);
                this.frames[2][2] = GameAssets.spriteSet.openFrame(266, false);
                this.damage = Config.actions[10].damage;
                this.radius = Config.actions[10].range;
                return;
            }
        }
    }

    /**
     * Only types 6, 9 and 10 are handled, and only row 3. loadFrames fills all three columns of
     * that row for those types, so it must have run first. Each image is updated, and then set to
     * one less than the frame it reports after that update.
     */
    public final void rewindLastFrames() {
        // Cases 10, 6 and 9 run the same loop over row 3. Any other type returns without touching
        // frames.
        switch (this.type) {
            case 0xa: {
                for (int i = 0; i < 3; ++i) {
                    this.frames[3][i].nextFrame();
                    // frameIndex is read after nextFrame. If it reports 4 after the step, setFrame
                    // gets 3. If it reports 0, setFrame gets -1, and what happens then is up to
                    // AnimatedImage.
                    this.frames[3][i].setFrame(this.frames[3][i].frameIndex() - 1);
                }
                return;
            }
            case 0x6: {
                for (int i = 0; i < 3; ++i) {
                    this.frames[3][i].nextFrame();
                    this.frames[3][i].setFrame(this.frames[3][i].frameIndex() - 1);
                }
                return;
            }
            case 0x9: {
                for (int i = 0; i < 3; ++i) {
                    this.frames[3][i].nextFrame();
                    this.frames[3][i].setFrame(this.frames[3][i].frameIndex() - 1);
                }
                break;
            }
        }
    }
    
    /**
     * Gives the actor one action slot holding a reference to Config.actions[actionIndex], not a
     * copy. Later changes to that entry's fields show through items[0], unlike damage and radius,
     * which loadFrames copies. It is called only from loadFrames, after the frames are built, for
     * types 29, 36, 38 and 40, and it replaces any earlier items, ticks and slots.
     */
    private void assignSlot(final int actionIndex) {
        this.items = new Action[1];
        this.items[0] = Config.actions[actionIndex];
        this.ticks = new int[1];
        this.ticks[0] = 0;
        this.slots = new byte[1];
        // This is the one entry set away from its default. By contrast, the four-slot arrays
        // loadFrames gives heroes start at 0.
        this.slots[0] = -1;
    }
}
