/**
 * Builds a queue of scripted game actions as packed 32-bit instruction words, then plays them back
 * one tick at a time. Each emit method stores an opcode in bits 24 to 29 with its operands in the
 * lower bits, records a start delay and advances size. step() walks the words from resumePos,
 * counts delays down, calls execute for each instruction that is due, and zeroes the words of
 * instructions that have finished. execute turns opcodes into actor, camera, map and sound changes
 * or into queued events. allocate must come before any emit, start before step does anything, and
 * setMapView and setWorld before the opcodes that use them run.
 */
public final class ScriptBuffer {
    /**
     * Used by opcode 2 for camera panning and by opcode 13 for tile objects.
     */
    private MapRenderer mapView;
    /**
     * Its map and combat objects are used by opcodes 13, 14, 15, 27 and 42.
     */
    private GameWorld world;
    /**
     * Countdown for opcode 3. A single field, so it holds the count of whichever wait started
     * last.
     */
    private int waitCount;
    /**
     * Set by opcodes 2 and 11, and cleared by opcode 4 or when the whole buffer finishes.
     */
    private boolean cameraHeld;
    private boolean running;
    /**
     * Instruction words, one per slot. A finished instruction has its words set to 0, which step
     * treats as skip.
     */
    private int[] code;
    /**
     * Bitset with one bit per code index (16 bytes give 128 bits, matching 128 code slots). A set
     * bit means execute has already been called for that instruction.
     */
    private byte[] flags;
    /**
     * Count of words written. Two-word instructions use two.
     */
    private int size;
    /**
     * Index where the next step begins. It only moves forward once every instruction in the
     * current group has finished.
     */
    private int resumePos;
    /**
     * Ticks left before the instruction at the same index may run. Entries for second words are
     * not decremented unless that word is reached as a standalone index.
     */
    private short[] delays;
    /**
     * Single shared instance; the constructor is private.
     */
    public static ScriptBuffer INSTANCE = new ScriptBuffer();

    private ScriptBuffer() {
    }

    /**
     * Gives fresh, zero-filled arrays but leaves size and resumePos as they are, so call it on a
     * buffer that is empty or has just been reset.
     */
    public final void allocate() {
        this.code = new int[128];
        this.flags = new byte[16];
        this.delays = new short[128];
        this.running = false;
    }

    /**
     * Drops the arrays, so allocate must be called again before any emit or step.
     */
    public final void reset() {
        this.code = null;
        this.flags = null;
        this.delays = null;
        this.cameraHeld = false;
        this.size = 0;
        this.resumePos = 0;
        this.running = false;
    }

    public final void setMapView(MapRenderer map) {
        this.mapView = map;
    }

    public final void setWorld(GameWorld world) {
        this.world = world;
    }

    /**
     * Opcode 1. arg1 is an actor id and arg2, arg3 a target tile x, y, each expected in 0..255
     * because they are ORed in unmasked. For example, (3, 10, 20) packs to 0x01030A14. flag sets
     * bit 31, which lets this instruction start in the same tick as the one before it.
     */
    public final void emitWalk(int arg1, int arg2, int arg3, boolean flag, short delay) {
        if (flag) {
            this.code[this.size] = 0x81000000 | arg1 << 16 | arg2 << 8 | arg3;
        } else {
            this.code[this.size] = 0x01000000 | arg1 << 16 | arg2 << 8 | arg3;
        }
        this.delays[this.size++] = delay;
    }

    /**
     * Opcode 16 on actor arg1. The flag variant carries bit 31.
     */
    public final void emitTurnOn(int arg1, boolean flag, short delay) {
        if (flag) {
            this.code[this.size] = 0x90000000 | arg1;
        } else {
            this.code[this.size] = 0x10000000 | arg1;
        }
        this.delays[this.size++] = delay;
    }

    /**
     * Opcode 17 on actor arg1.
     */
    public final void emitTurnOff(int arg1, boolean flag, short delay) {
        if (flag) {
            this.code[this.size] = 0x91000000 | arg1;
        } else {
            this.code[this.size] = 0x11000000 | arg1;
        }
        this.delays[this.size++] = delay;
    }

    /**
     * Opcode 2: arg1 is the pan speed and arg2, arg3 the destination tile.
     */
    public final void emitPan(int arg1, int arg2, int arg3, boolean flag, short delay) {
        if (flag) {
            this.code[this.size] = 0x82000000 | arg1 << 16 | arg2 << 8 | arg3;
        } else {
            this.code[this.size] = 0x02000000 | arg1 << 16 | arg2 << 8 | arg3;
        }
        this.delays[this.size++] = delay;
    }

    /**
     * Opcode 3 with a count in 0..255 in bits 16 to 23. It has no start delay of its own.
     */
    public final void emitWait(int arg1) {
        this.code[this.size] = 0x03000000 | arg1 << 16;
        this.delays[this.size++] = 0;
    }

    /**
     * Opcode 5: arg1 is the actor id in bits 16 to 23, and arg2 the facing value in the low byte.
     */
    public final void emitFace(int arg1, int arg2, boolean flag, short delay) {
        if (flag) {
            this.code[this.size] = 0x85000000 | arg1 << 16 | arg2;
        } else {
            this.code[this.size] = 0x05000000 | arg1 << 16 | arg2;
        }
        this.delays[this.size++] = delay;
    }

    /**
     * Opcode 6: selects actor arg1 when it exists.
     */
    public final void emitSelectActor(int arg1, short delay) {
        this.code[this.size] = 0x06000000 | arg1 << 16;
        this.delays[this.size++] = delay;
    }

    /**
     * Opcode 4: clears cameraHeld and finishes at once.
     */
    public final void emitReleaseCamera() {
        this.code[this.size] = 0x04000000;
        this.delays[this.size++] = 0;
    }

    /**
     * Opcode 7. arg2 goes to bits 16 to 23 and arg1 to the low 16 bits, so arg1 above 0xFFFF would
     * overwrite arg2.
     */
    public final void emitSpeech(int arg1, int arg2) {
        this.code[this.size] = 0x07000000 | arg2 << 16 | arg1;
        this.delays[this.size++] = 0;
    }

    /**
     * Opcode 8: queues an event carrying the three bytes, with no start delay.
     */
    public final void emitTeleport(int arg1, int arg2, int arg3, boolean flag) {
        if (flag) {
            this.code[this.size] = 0x88000000 | arg1 << 16 | arg2 << 8 | arg3;
        } else {
            this.code[this.size] = 0x08000000 | arg1 << 16 | arg2 << 8 | arg3;
        }
        this.delays[this.size++] = 0;
    }

    /**
     * Opcode 9: finishes at once. It queues its event only if none of slots A, B, C holds an actor
     * in mode 2.
     */
    public final void emitLevelComplete() {
        this.code[this.size] = 0x09000000;
        this.delays[this.size++] = 0;
    }

    /**
     * Opcode 28 with no operands.
     */
    public final void emitGameOver(short delay) {
        this.code[this.size] = 0x1c000000;
        this.delays[this.size++] = delay;
    }

    /**
     * Opcode 30. arg2 is masked to a byte and read back signed, so -1 travels as 0xFF and returns
     * as -1.
     */
    public final void emitUseSlot(int arg1, int arg2, boolean flag, short delay) {
        if (flag) {
            this.code[this.size] = 0x9e000000 | arg1 << 8 | (arg2 & 0xff);
        } else {
            this.code[this.size] = 0x1e000000 | arg1 << 8 | (arg2 & 0xff);
        }
        this.delays[this.size++] = delay;
    }

    /**
     * Opcode 29. value is masked to a byte and read back as a signed byte.
     */
    public final void emitRunScript(int value, short delay) {
        this.code[this.size] = 0x1d000000 | (value & 0xff);
        this.delays[this.size++] = delay;
    }

    // two-word instruction: the second word carries the full operand
    public final void emitTitledDialog(int arg1, int arg2, short delay) {
        // Bit 30 marks two words. execute passes the low 16 bits of this word and the whole second
        // word to the event.
        this.code[this.size] = 0x5f000000 | arg1;
        this.delays[this.size++] = delay;
        this.code[this.size] = arg2;
        this.delays[this.size++] = 0;
    }

    /**
     * Opcode 32. arg1 is read back as a signed byte and arg2 as unsigned.
     */
    public final void emitStartTargeting(int arg1, int arg2) {
        this.code[this.size] = 0x20000000 | (arg2 & 0xff) << 8 | (arg1 & 0xff);
        this.delays[this.size++] = 0;
    }

    /**
     * Opcode 10: queues an event with the low byte arg1.
     */
    public final void emitOpenDoor(int arg1, boolean flag, short delay) {
        if (flag) {
            this.code[this.size] = 0x8a000000 | arg1;
        } else {
            this.code[this.size] = 0x0a000000 | arg1;
        }
        this.delays[this.size++] = delay;
    }

    /**
     * Opcode 21: queues an event with the low byte arg1.
     */
    public final void emitCloseDoor(int arg1, boolean flag, short delay) {
        if (flag) {
            this.code[this.size] = 0x95000000 | arg1;
        } else {
            this.code[this.size] = 0x15000000 | arg1;
        }
        this.delays[this.size++] = delay;
    }

    /**
     * Opcode 22: sets the frame of actor arg1 to 1.
     */
    public final void emitSetFrameOne(int arg1, boolean flag, short delay) {
        if (flag) {
            this.code[this.size] = 0x96000000 | arg1;
        } else {
            this.code[this.size] = 0x16000000 | arg1;
        }
        this.delays[this.size++] = delay;
    }

    /**
     * Opcode 23: three bytes passed straight to a queued event.
     */
    public final void emitTripleDelay(int arg1, int arg2, int arg3, short delay) {
        this.code[this.size] = 0x17000000 | arg1 << 16 | arg2 << 8 | arg3;
        this.delays[this.size++] = delay;
    }

    /**
     * Opcode 11. The event gets arg1 << 16 | arg2, and cameraHeld is set.
     */
    public final void emitPairDelay(int arg1, int arg2, short delay) {
        this.code[this.size] = 0x0b000000 | arg1 << 8 | arg2;
        this.delays[this.size++] = delay;
    }

    /**
     * Opcode 33. Bit 0 selects which fade level the instruction waits for.
     */
    public final void emitTransition(boolean flag) {
        this.code[this.size] = 0x21000000 | (flag ? 1 : 0);
        this.delays[this.size++] = 0;
    }

    /**
     * Opcode 34, two words. execute rebuilds arg1 << 24 | arg3 << 16 | arg4 << 8 | arg5 and passes
     * arg2 as a signed byte. For example, (1, 2, 3, 4, 5) gives 0x01030405 and 2.
     */
    public final void emitSpawn(int arg1, int arg2, int arg3, int arg4, int arg5) {
        this.code[this.size] = 0x62000000 | arg1 << 8 | arg3;
        this.delays[this.size++] = 0;
        this.code[this.size] = arg4 << 16 | arg5 << 8 | arg2;
        this.delays[this.size++] = 0;
    }

    /**
     * Opcode 39. arg2 is the actor id and arg1 the byte forwarded to the event.
     */
    public final void emitMoveOnto(int arg1, int arg2) {
        this.code[this.size] = 0x27000000 | arg1 << 8 | arg2;
        this.delays[this.size++] = 0;
    }

    /**
     * Opcode 35. Up to 24 bits of arg1 reach the event.
     */
    public final void emitAlarm(int arg1) {
        this.code[this.size] = 0x23000000 | arg1;
        this.delays[this.size++] = 0;
    }

    /**
     * Opcode 36 with no operands.
     */
    public final void emitStopAlarm() {
        this.code[this.size] = 0x24000000;
        this.delays[this.size++] = 0;
    }

    /**
     * Opcode 37, two words. The event receives the second word whole, and arg6 << 8 | arg5 as its
     * last value.
     */
    public final void emitSixArgs(int arg1, int arg2, int arg3, int arg4, int arg5, int arg6) {
        this.code[this.size] = 0x65000000 | arg6 << 8 | arg5;
        this.delays[this.size++] = 0;
        this.code[this.size] = arg4 << 24 | arg3 << 16 | arg2 << 8 | arg1;
        this.delays[this.size++] = 0;
    }

    /**
     * Opcode 38 on actor arg1.
     */
    public final void emitWake(int arg1, short delay) {
        this.code[this.size] = 0x26000000 | arg1;
        this.delays[this.size++] = delay;
    }

    /**
     * Opcode 44 on actor arg1.
     */
    public final void emitFreeze(int arg1, short delay) {
        this.code[this.size] = 0x2c000000 | arg1;
        this.delays[this.size++] = delay;
    }

    /**
     * Opcode 40: clears actor flag 0x40.
     */
    public final void emitArm(int arg1, short delay) {
        this.code[this.size] = 0x28000000 | arg1;
        this.delays[this.size++] = delay;
    }

    /**
     * Opcode 41: sets actor flag 0x40.
     */
    public final void emitDisarm(int arg1, short delay) {
        this.code[this.size] = 0x29000000 | arg1;
        this.delays[this.size++] = delay;
    }

    /**
     * Opcode 42: explodes actor arg1 and empties whichever hero slot holds that id.
     */
    public final void emitExplode(int arg1, short delay) {
        this.code[this.size] = 0x2a000000 | arg1;
        this.delays[this.size++] = delay;
    }

    /**
     * Opcode 12: three bytes passed to a queued event.
     */
    public final void emitShake(int arg1, int arg2, int arg3, short delay) {
        this.code[this.size] = 0x0c000000 | arg1 << 16 | arg2 << 8 | arg3;
        this.delays[this.size++] = delay;
    }

    /**
     * Opcode 43: vibration value in the low byte.
     */
    public final void emitVibrate(int arg1) {
        this.code[this.size] = 0x2b000000 | arg1;
        this.delays[this.size++] = 0;
    }

    /**
     * Opcode 45. arg1 is the sound id and arg2 is masked to a byte; both are read back as signed
     * bytes.
     */
    public final void emitPlaySound(int arg1, short arg2) {
        this.code[this.size] = 0x2d000000 | arg1 << 8 | (arg2 & 0xff);
        this.delays[this.size++] = 0;
    }

    public final void emitStopSounds() {
        this.code[this.size] = 0x2e000000;
        this.delays[this.size++] = 0;
    }

    /**
     * Opcode 14. arg3 should be given as 0..255; execute reads it as a signed byte, so 0x80 to
     * 0xFF arrive negative.
     */
    public final void emitAddCollision(int arg1, int arg2, int arg3, boolean flag) {
        if (flag) {
            this.code[this.size] = 0x8e000000 | arg1 << 16 | arg2 << 8 | arg3;
        } else {
            this.code[this.size] = 0x0e000000 | arg1 << 16 | arg2 << 8 | arg3;
        }
        this.delays[this.size++] = 0;
    }

    /**
     * Opcode 15, the same layout as opcode 14.
     */
    public final void emitRemoveCollision(int arg1, int arg2, int arg3, boolean flag) {
        if (flag) {
            this.code[this.size] = 0x8f000000 | arg1 << 16 | arg2 << 8 | arg3;
        } else {
            this.code[this.size] = 0x0f000000 | arg1 << 16 | arg2 << 8 | arg3;
        }
        this.delays[this.size++] = 0;
    }

    /**
     * Opcode 20. arg1 is the actor, arg2 the action index and arg3 a signed amount, masked so
     * negatives keep the opcode intact.
     */
    public final void emitGiveItem(int arg1, int arg2, int arg3) {
        this.code[this.size] = 0x14000000 | arg1 << 16 | arg2 << 8 | (arg3 & 0xff);
        this.delays[this.size++] = 0;
    }

    /**
     * Opcode 18.
     */
    public final void emitLetterboxOn() {
        this.code[this.size] = 0x12000000;
        this.delays[this.size++] = 0;
    }

    /**
     * Opcode 19.
     */
    public final void emitLetterboxOff() {
        this.code[this.size] = 0x13000000;
        this.delays[this.size++] = 0;
    }

    /**
     * Opcode 25. Up to 24 bits of arg1 reach the event.
     */
    public final void emitShowMessage(int arg1) {
        this.code[this.size] = 0x19000000 | arg1;
        this.delays[this.size++] = 0;
    }

    /**
     * Opcode 26: sets actor arg1 to mode 2.
     */
    public final void emitKill(int arg1) {
        this.code[this.size] = 0x1a000000 | arg1;
        this.delays[this.size++] = 0;
    }

    /**
     * Opcode 27: a type-specific action on actor arg1.
     */
    public final void emitActivate(int arg1) {
        this.code[this.size] = 0x1b000000 | arg1;
        this.delays[this.size++] = 0;
    }

    /**
     * Opcode 13, two words: tile (x, y) goes in the first word. The second holds sprite frameId,
     * looping as 0x100 and forward as bit 0. chained is the chain bit. The second word gets no delay
     * entry.
     */
    public final void emitTileAnimation(int x, int y, int frameId, boolean looping, boolean forward, boolean chained, short delay) {
        if (chained) {
            this.code[this.size] = 0xcd000000 | x << 16 | y << 8;
        } else {
            this.code[this.size] = 0x4d000000 | x << 16 | y << 8;
        }
        this.delays[this.size++] = delay;
        this.code[this.size++] = frameId << 16 | (looping ? 0x100 : 0) | (forward ? 1 : 0);
    }

    /**
     * Opcode 24, two words. Each argument is masked to a byte; execute passes arg1 << 8 | arg2,
     * arg3 << 8 | arg4 and arg5 << 8 | arg6.
     */
    public final void emitSixRaw(int arg1, int arg2, int arg3, int arg4, int arg5, int arg6) {
        this.code[this.size] = 0x58000000 | (arg1 & 0xff) << 8 | (arg2 & 0xff);
        this.delays[this.size++] = 0;
        this.code[this.size] = (arg3 & 0xff) << 24 | (arg4 & 0xff) << 16 | (arg5 & 0xff) << 8 | (arg6 & 0xff);
        this.delays[this.size++] = 0;
    }

    public final boolean isCameraHeld() {
        return this.cameraHeld;
    }

    /**
     * step returns at once until this has been called.
     */
    public final void start() {
        this.running = true;
    }

    // Bit 0x80000000 chains an instruction to the next one, bit 0x40000000 marks a two-word
    // instruction; the flags bitset records which instructions have already been started.
    public final void step() {
        // Nothing runs until start().
        if (!this.running) {
            return;
        }
        // With no words written, playback simply ends.
        if (this.size <= 0) {
            this.running = false;
            return;
        }
        // Stays true only if every instruction reached this tick finishes. Otherwise resumePos
        // stays put and the same group is re-entered next tick.
        boolean allDone = true;
        int i = this.resumePos;
        do {
            // Each word index has its own bit in flags. While that bit is clear, execute is told
            // this is the first call.
            int byteIndex = i >> 3;
            int bitIndex = i & 7;
            // A zero word belongs to a finished instruction. continue jumps to the loop test, so
            // it is passed over without ending the group.
            if (this.code[i] == 0) {
                i++;
                continue;
            }
            // Delays count down once per tick, and the instruction runs on the tick its count
            // reaches zero. With a delay of 3, ticks 1 and 2 leave 2 and 1 and skip it, and tick 3
            // runs it. A delay of 1 runs on the first tick.
            if (this.delays[i] > 0) {
                this.delays[i]--;
                if (this.delays[i] > 0) {
                    // Steps over both words of a two-word instruction, so its operand word is
                    // never taken as an opcode.
                    if ((this.code[i] & 0x40000000) != 0) {
                        i += 2;
                    } else {
                        i++;
                    }
                    allDone = false;
                    continue;
                }
            }
            boolean done;
            if ((this.code[i] & 0x40000000) != 0) {
                done = this.execute(this.code[i], this.code[i + 1], (this.flags[byteIndex] >> bitIndex & 1) == 0);
                if (done) {
                    // Both words are cleared, and i is left on the second word so the chain test
                    // below looks past the instruction.
                    this.code[i] = 0;
                    i++;
                    this.code[i] = 0;
                } else {
                    allDone = false;
                }
            } else {
                done = this.execute(this.code[i], 0, (this.flags[byteIndex] >> bitIndex & 1) == 0);
                if (done) {
                    this.code[i] = 0;
                } else {
                    allDone = false;
                }
            }
            // Marked after execute, so the first call sees first = true and every later call sees
            // false.
            this.flags[byteIndex] |= 1 << bitIndex;
            // Bit 31 on the following word lets that instruction start in this same tick. Without
            // it, the group ends here. For example, a walk followed by a pan emitted with flag
            // true both start together.
            if ((this.code[++i] & 0x80000000) == 0) break;
        } while (i < this.size);

        if (allDone) {
            // The last word was reached with everything finished. State and flags are cleared so
            // new emits start again at index 0.
            if (i == this.size) {
                this.cameraHeld = false;
                this.running = false;
                this.size = 0;
                this.resumePos = 0;
                for (int j = 0; j < this.flags.length; j++) {
                    this.flags[j] = 0;
                }
            } else {
                // The next tick starts with the group that begins at i. All words before it have
                // finished.
                this.resumePos = i;
            }
        }
    }

    /**
     * Runs one instruction word (plus its second word, if any) and returns true once it has
     * finished. Opcodes without a case return false and stay pending.
     */
    private boolean execute(int word1, int word2, boolean first) {
        // The mask drops bits 30 and 31, so 0xCD000000 yields 13, just as 0x0D000000 would.
        int opCode = word1 >> 24 & 0x3F;
        Actor actor = null;
        boolean complete = false;
        switch (opCode) {
            case 1:
                int x = word1 >> 8 & 0xFF;
                int y = word1 & 0xFF;
                actor = ActorRegistry.getActor(word1 >> 16 & 0xFF);
                // An actor in mode 2 leaves the walk unfinished. Otherwise it finishes only when
                // the actor's tile matches the target and its sub-position is 8, 8, and each other
                // call steers it one more step.
                if (actor.mode != 2) {
                    if (actor.centerX == x && actor.centerY == y) {
                        if (actor.subX == 8 && actor.subY == 8) {
                            complete = true;
                        }
                    } else {
                        GameWorld.steerActor(actor, actor.getDirection(x, y));
                    }
                }
                break;
            case 2:
                if (first) {
                    int destX = word1 >> 8 & 0xFF;
                    int destY = word1 & 0xFF;
                    int speed = word1 >> 16 & 0xFF;
                    // Tile coordinates are scaled by 16, so tile (5, 3) becomes (80, 48).
                    this.mapView.setTargetCenter(destX << 4, destY << 4, speed, speed);
                    this.cameraHeld = true;
                } else if (this.mapView.isAtTarget()) {
                    complete = true;
                }
                break;
            case 3:
                // A count of N finishes on the (N+1)th call. With N = 3: set, 2, 1, 0.
                if (first) {
                    this.waitCount = word1 >> 16 & 0xFF;
                } else if (--this.waitCount <= 0) {
                    complete = true;
                }
                break;
            case 4:
                // Releases the camera held by opcodes 2 or 11 without waiting.
                this.cameraHeld = false;
                complete = true;
                break;
            case 5:
                actor = ActorRegistry.getActor(word1 >> 16 & 0xFF);
                if (actor.mode != 2) {
                    actor.facing = (byte) (word1 & 0xFF);
                }
                complete = true;
                break;
            case 6:
                actor = ActorRegistry.getActor(word1 >> 16 & 0xFF);
                // A missing actor changes nothing, but the instruction still finishes.
                if (actor != null) {
                    ActorRegistry.selected = actor;
                    GameScreen2.resetSlotState();
                }
                complete = true;
                break;
            case 7:
                EventQueue.enqueue(134217736, word1 >> 16 & 0xFF, word1 & 0xFFFF, 0);
                complete = true;
                break;
            case 8:
                EventQueue.enqueue(-2147483646, word1 >> 16 & 0xFF, word1 >> 8 & 0xFF, word1 & 0xFF);
                complete = true;
                break;
            case 9:
                // Finishes in every branch. The event is queued only when no slot actor is in mode
                // 2.
                actor = ActorRegistry.getActor(ActorRegistry.slotA);
                if (actor != null && actor.mode == 2) {
                    complete = true;
                } else {
                    actor = ActorRegistry.getActor(ActorRegistry.slotB);
                    if (actor != null && actor.mode == 2) {
                        complete = true;
                    } else {
                        actor = ActorRegistry.getActor(ActorRegistry.slotC);
                        if (actor != null && actor.mode == 2) {
                            complete = true;
                        } else {
                            EventQueue.enqueue(33554434, 0, 0, 0);
                            complete = true;
                        }
                    }
                }
                break;
            case 10:
                EventQueue.enqueue(536870920, word1 & 0xFF, 0, 0);
                complete = true;
                break;
            case 11:
                EventQueue.enqueue(134217730, ((word1 >> 8 & 0xFF) << 16) | (word1 & 0xFF), 0, 0);
                // This finishes at once, but cameraHeld stays set.
                this.cameraHeld = true;
                complete = true;
                break;
            case 12:
                EventQueue.enqueue(134217744, word1 >> 16 & 0xFF, word1 >> 8 & 0xFF, word1 & 0xFF);
                complete = true;
                break;
            case 13:
                x = word1 >>> 16 & 0xFF;
                y = word1 >>> 8 & 0xFF;
                int spriteId = word2 >>> 16 & 0xFFFF;
                boolean looping = (word2 >>> 8 & 0xFF) != 0;
                boolean forward = (word2 & 0xFF) != 0;
                // Replace the sprite at the tile, or add one when replaceTileObject returns a negative
                // value.
                if (first) {
                    if (this.mapView.replaceTileObject(x, y, spriteId, looping, forward) < 0) {
                        this.mapView.addTileObject(x, y, spriteId, looping, forward);
                    }
                } else {
                    // Rows are map.width cells long, as MapRenderer lays out tileIndexMap. The
                    // instruction finishes once that tile's animation has finished.
                    short tileIndex = MapRenderer.tileIndexMap[y * this.world.map.width + x];
                    if (MapRenderer.tileImages[tileIndex].isFinished()) {
                        complete = true;
                    }
                }
                break;
            case 14:
                this.world.map.addCollision(word1 >> 16 & 0xFF, word1 >> 8 & 0xFF, (byte) word1);
                complete = true;
                break;
            case 15:
                this.world.map.removeCollision(word1 >> 16 & 0xFF, word1 >> 8 & 0xFF, (byte) word1);
                complete = true;
                break;
            case 16:
                actor = ActorRegistry.getActor(word1 & 0xFF);
                // Frame 0 restarts the frame-1 animation from its start. Frame 3 switches to frame
                // 1 at the same index, so the animation does not jump. Other frames are left
                // alone.
                if (actor.frame == 0) {
                    actor.frame = 1;
                    actor.getCurrentFrame().setFrame(0);
                } else if (actor.frame == 3) {
                    int frameIdx = actor.getCurrentFrame().frameIndex();
                    actor.frame = 1;
                    actor.getCurrentFrame().setFrame(frameIdx);
                }
                complete = true;
                break;
            case 17:
                actor = ActorRegistry.getActor(word1 & 0xFF);
                // Mirror of opcode 16: frame 2 restarts into 3, and frame 1 switches to 3 keeping
                // its index.
                if (actor.frame == 2) {
                    actor.frame = 3;
                    actor.getCurrentFrame().setFrame(0);
                } else if (actor.frame == 1) {
                    int frameIdx = actor.getCurrentFrame().frameIndex();
                    actor.frame = 3;
                    actor.getCurrentFrame().setFrame(frameIdx);
                }
                complete = true;
                break;
            case 18:
                EventQueue.enqueue(16777217, 0, 0, 0);
                complete = true;
                break;
            case 19:
                EventQueue.enqueue(16777220, 0, 0, 0);
                complete = true;
                break;
            case 20:
                actor = ActorRegistry.getActor(word1 >> 16 & 0xFF);
                byte amount = (byte) word1;
                int actionIndex = word1 >> 8 & 0xFF;
                Actor a = actor;
                Action action = Config.actions[actionIndex];
                int itemSlot = 0;
                int maxStack = 0;
                boolean emptyInventory = true;
                // Checked before any change, so "empty" means slots 1 to 3 were all zero before
                // this grant.
                for (int i = 1; i < 4; i++) {
                    if (a.slots[i] != 0) {
                        emptyInventory = false;
                        break;
                    }
                }
                // The actor type and action kind choose the slot and its cap. Pairs not listed
                // leave itemSlot 0 and maxStack 0.
                if (action != null) {
                    switch (a.type) {
                        case 0:
                            switch (action.kind) {
                                case 1:
                                    itemSlot = 1;
                                    break;
                                case 2:
                                    itemSlot = 2;
                                    maxStack = 3;
                                    break;
                                case 3:
                                    itemSlot = 3;
                                    maxStack = 2;
                            }
                            break;
                        case 1:
                            switch (action.kind) {
                                case 4:
                                    itemSlot = 3;
                                    maxStack = 10;
                                    break;
                                case 8:
                                    itemSlot = 2;
                                    break;
                                case 10:
                                    itemSlot = 1;
                            }
                            break;
                        case 2:
                            switch (action.kind) {
                                case 5:
                                    itemSlot = 2;
                                    maxStack = 3;
                                    break;
                                case 6:
                                    itemSlot = 1;
                                    maxStack = 3;
                                    break;
                                case 9:
                                    itemSlot = 3;
                                    maxStack = 3;
                            }
                    }
                    // The action is recorded only into an empty items entry. An existing one is
                    // kept.
                    if (itemSlot > 0 && a.items[itemSlot] == null) {
                        a.items[itemSlot] = Config.actions[actionIndex];
                    }
                } else {
                    // Without an action, the count goes to slot 0, with caps of 3 for type 0 and
                    // 20 for type 2.
                    switch (a.type) {
                        case 0:
                            maxStack = 3;
                            break;
                        case 2:
                            maxStack = 20;
                    }
                }
                // A negative amount is stored as-is rather than added, and the dialog shows no
                // count.
                if (amount < 0) {
                    a.slots[itemSlot] = amount;
                    // The text index is 9 + type * 4 + slot. For example, type 0 in slot 2 reads
                    // text 11.
                    GameScreen2.openDialog(0, null, GameScreen2.getText(9 + ((a.type << 2) + itemSlot)), -1, -1);
                } else {
                    // Positive amounts are clamped to the cap. For type 0 and kind 2 (slot 2, cap
                    // 3), holding 2 and adding 5 adds 1, and the dialog ends in " X1". With a cap
                    // of 0 and an empty slot, the amount becomes 0, so only the items entry
                    // changes.
                    if (a.slots[itemSlot] + amount > maxStack) {
                        amount = (byte) (maxStack - a.slots[itemSlot]);
                    }
                    if (amount != 0) {
                        a.slots[itemSlot] += amount;
                        GameScreen2.openDialog(0, null, "" + GameScreen2.getText(9 + ((a.type << 2) + itemSlot)) + " X" + amount, -1, -1);
                    } else {
                        // Leaving here skips the first-item selection below.
                        complete = true;
                        break;
                    }
                }
                // For the first item, select it. The slot display is refreshed only if this actor
                // is the focused one, or the focused actor's child when that one is not a hero.
                if (itemSlot != 0 && emptyInventory) {
                    a.index = itemSlot;
                    a = ActorRegistry.selected;
                    if (!a.isHero()) {
                        a = a.child;
                    }
                    if (a == actor) {
                        GameScreen2.resetSlotState();
                        GameScreen2.blinkTicks = GameScreen2.blinkDuration;
                    }
                }
                complete = true;
                break;
            case 21:
                EventQueue.enqueue(536870916, word1 & 0xFF, 0, 0);
                complete = true;
                break;
            case 22:
                ActorRegistry.getActor(word1 & 0xFF).frame = 1;
                complete = true;
                break;
            case 23:
                EventQueue.enqueue(33554436, word1 >> 16 & 0xFF, word1 >> 8 & 0xFF, word1 & 0xFF);
                complete = true;
                break;
            case 24:
                EventQueue.enqueue(134217732, word1 & 0xFFFF, word2 >> 16 & 0xFFFF, word2 & 0xFFFF);
                complete = true;
                break;
            case 25:
                EventQueue.enqueue(134217729, word1 & 0xFFFFFF, 0, 0);
                complete = true;
                break;
            case 26:
                actor = ActorRegistry.getActor(word1 & 0xFF);
                // A missing actor, or one already in mode 2, is left alone, and the instruction
                // still finishes.
                if (actor != null && actor.mode != 2) {
                    // Types 17 and 18 queue sound 12 only on the change into mode 2.
                    actor.setMode(2);
                    if (actor.type == 18 || actor.type == 17) {
                        GameScreen2.queueSound((byte) 12, (byte) 1);
                    }
                }
                complete = true;
                break;
            case 27:
                actor = ActorRegistry.getActor(word1 & 0xFF);
                switch (actor.type) {
                    case 7:
                    case 8:
                        // These types advance only from frame 0, restarting frame 1 from its
                        // start.
                        if (actor.frame == 0) {
                            actor.frame = 1;
                            actor.getCurrentFrame().setFrame(0);
                        }
                        break;
                    case 26:
                        // Falls through, so type 26 also explodes like type 28.
                        UnitController.mineNearby = false;
                    case 28:
                        this.world.combat.explodeAt(actor);
                        break;
                    case 36:
                        // The team check makes the conversion run only once. The frame sets are
                        // swapped in pairs (3 and 9, 0 and 8, 5 and 7), and frame 5 plays from its
                        // start.
                        if (actor.team != Config.convertedTeam) {
                            actor.team = Config.convertedTeam;
                            swapFrameSets(actor, 3, 9);
                            swapFrameSets(actor, 0, 8);
                            swapFrameSets(actor, 5, 7);
                            actor.flags |= 0x20;
                            actor.frame = 5;
                            actor.getCurrentFrame().setFrame(0);
                            actor.target = null;
                        }
                        break;
                    case 45:
                        // Toggles between frames 1 and 3. Any other frame keeps its value, but its
                        // animation is still restarted.
                        switch (actor.frame) {
                            case 0:
                            case 3:
                                actor.frame = 1;
                                break;
                            case 1:
                            case 2:
                                actor.frame = 3;
                                break;
                        }
                        actor.getCurrentFrame().setFrame(0);
                        break;
                    default:
                        actor.frame = 1;
                }
                complete = true;
                break;
            case 28:
                EventQueue.enqueue(33554433, 0, 0, 0);
                complete = true;
                break;
            case 29:
                EventQueue.enqueue(134217760, (byte) word1, 0, 0);
                complete = true;
                break;
            case 30:
                EventQueue.enqueue(1073741824, word1 >> 8 & 0xFF, (byte) word1, 0);
                complete = true;
                break;
            case 31:
                EventQueue.enqueue(134217792, word1 & 0xFFFF, word2, 0);
                complete = true;
                break;
            case 32:
                EventQueue.enqueue(16777218, (byte) word1, word1 >> 8 & 0xFF, 0);
                complete = true;
                break;
            case 33:
                if (first) {
                    // Bit 0 selects the transition. Later calls wait for screenFade to reach 0
                    // when the bit is set, or 15 when it is clear.
                    GameScreen2.setTransitionState(word1 & 1, -1);
                } else {
                    if ((word1 & 1) != 0) {
                        complete = GameScreen2.screenFade == 0;
                    } else {
                        complete = GameScreen2.screenFade == 15;
                    }
                }
                break;
            case 34:
                EventQueue.enqueue(536870944, word1 << 16 | word2 >> 8, (byte) word2, 0);
                complete = true;
                break;
            case 35:
                EventQueue.enqueue(16777224, word1 & 0xFFFFFF, 0, 0);
                complete = true;
                break;
            case 36:
                EventQueue.enqueue(16777232, 0, 0, 0);
                complete = true;
                break;
            case 37:
                EventQueue.enqueue(33554440, word2, 0, word1 & 0xFFFF);
                complete = true;
                break;
            case 38:
                actor = ActorRegistry.getActor(word1 & 0xFF);
                // Only acts while flag 0x20 is set and the actor is not in mode 2. Types 21, 29
                // and 36 play frame 5 and keep the flag, while other types just clear it.
                if (actor.mode != 2 && (actor.flags & 0x20) != 0) {
                    switch (actor.type) {
                        case 21:
                        case 29:
                        case 36:
                            actor.frame = 5;
                            actor.getCurrentFrame().setFrame(0);
                            break;
                        default:
                            actor.flags &= ~0x20;
                    }
                }
                complete = true;
                break;
            case 39:
                actor = ActorRegistry.getActor(word1 & 0xFF);
                // Uses the same event code as opcode 8, taking the tile from the actor's current
                // center instead of from operands.
                EventQueue.enqueue(-2147483646, word1 >> 8 & 0xFF, actor.centerX, actor.centerY);
                complete = true;
                break;
            case 40:
                actor = ActorRegistry.getActor(word1 & 0xFF);
                if (actor.mode != 2) {
                    // Types 17 and 18 also queue sound 11 when this flag is cleared.
                    actor.flags &= ~0x40;
                    if (actor.type == 18 || actor.type == 17) {
                        GameScreen2.queueSound((byte) 11, (byte) 1);
                    }
                }
                complete = true;
                break;
            case 41:
                actor = ActorRegistry.getActor(word1 & 0xFF);
                if (actor.mode != 2) {
                    actor.flags |= 0x40;
                }
                complete = true;
                break;
            case 42:
                int slotId = word1 & 0xFF;
                actor = ActorRegistry.getActor(slotId);
                // The explosion happens even when the id is in none of the slots. In that case, no
                // slot changes.
                this.world.combat.explodeAt(actor);
                // Before clearing the slot, move focus off it when the focused actor's id names
                // it, preferring the other slots in the order A, B, C.
                if (slotId == ActorRegistry.slotA) {
                    if (ActorRegistry.selected.id == slotId) {
                        ActorRegistry.selected = ActorRegistry.getActor(ActorRegistry.slotB != 0 ? ActorRegistry.slotB : ActorRegistry.slotC);
                    }
                    ActorRegistry.slotA = 0;
                } else if (slotId == ActorRegistry.slotB) {
                    if (ActorRegistry.selected.id == slotId) {
                        ActorRegistry.selected = ActorRegistry.getActor(ActorRegistry.slotA != 0 ? ActorRegistry.slotA : ActorRegistry.slotC);
                    }
                    ActorRegistry.slotB = 0;
                } else if (slotId == ActorRegistry.slotC) {
                    if (ActorRegistry.selected.id == slotId) {
                        ActorRegistry.selected = ActorRegistry.getActor(ActorRegistry.slotA != 0 ? ActorRegistry.slotA : ActorRegistry.slotB);
                    }
                    ActorRegistry.slotC = 0;
                }
                complete = true;
                break;
            case 43:
                GameScreen2.vibrate(word1 & 0xFF);
                complete = true;
                break;
            case 44:
                actor = ActorRegistry.getActor(word1 & 0xFF);
                // The opposite of opcode 38. It acts only while flag 0x20 is clear, plays frame 6
                // for types 21, 29 and 36, and then sets the flag for any type.
                if (actor.mode != 2 && (actor.flags & 0x20) == 0) {
                    switch (actor.type) {
                        case 21:
                        case 29:
                        case 36:
                            actor.frame = 6;
                            actor.getCurrentFrame().setFrame(0);
                    }
                    actor.flags |= 0x20;
                }
                complete = true;
                break;
            case 45:
                // The high operand byte becomes a signed byte, because the cast drops the opcode
                // bits above it.
                GameScreen2.queueSound((byte) (word1 >> 8), (byte) word1);
                complete = true;
                break;
            case 46:
                GameScreen2.stopAllSounds();
                complete = true;
        }
        return complete;
    }

    /**
     * Swaps two entries of the actor's frames array in place. Calling it twice with the same pair
     * restores the original order.
     */
    private static void swapFrameSets(Actor actor, int a, int b) {
        AnimatedImage[] temp = actor.frames[a];
        actor.frames[a] = actor.frames[b];
        actor.frames[b] = temp;
    }
}
