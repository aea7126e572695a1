/*
 * Binds the script interpreter to the game. init loads the current level's script file and
 * prepares the shared ScriptBuffer. callNative then turns each native call a script makes into one
 * command recorded in that buffer. Arguments come off the interpreter stack through getArg as
 * signed shorts, and values used as flags become booleans by testing for non-zero.
 */
import java.io.IOException;

public final class NativeVm extends ScriptVm {

	/**
	 * Static, so shared by all instances; native 13 reads both instead of taking them from the
	 * stack.
	 */
	public static int ownerId;
	public static int sourceId;

	// Once per map load, before the map is read: the level's script file is "/" + level + ".app".
	public final void init() {
		// Reset comes before load so variables and stack start empty for the new level; a failed
		// load is only printed, and the buffer is still prepared.
		reset();
		try {
			load(new StringBuffer().append("/").append(GameScreen2.currentLevel).append(".app").toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The buffer is cleared and reallocated only after the script file has been read.
		ScriptBuffer.INSTANCE.reset();
		ScriptBuffer.INSTANCE.allocate();
	}

	public final void playSound(int id) {
		// The id is narrowed to a byte, so 200 becomes -56; the second value is always 1.
		GameScreen2.queueSound((byte) id, (byte) 1);
	}

	protected final void callNative(int id, int argCount) throws ScriptException {
		// All arguments are dropped first so getArg(0) reads the first one pushed; no result is
		// pushed back for any id handled here.
		this.sp -= argCount;

		switch( id ) {
			case 2:
				// The middle argument becomes a flag: 0 is false, any other value true.
				ScriptBuffer.INSTANCE.emitTurnOn(getArg(0), getArg(1) != 0, getArg(2));
				return;
			case 3:
				ScriptBuffer.INSTANCE.emitTurnOff(getArg(0), getArg(1) != 0, getArg(2));
				return;
			case 6:
				ScriptBuffer.INSTANCE.emitFace(getArg(0), getArg(1), getArg(2) != 0, getArg(3));
				return;
			case 14:
				ScriptBuffer.INSTANCE.emitUseSlot(getArg(0), getArg(1), getArg(2) != 0, getArg(3));
				return;
			case 35:
				ScriptBuffer.INSTANCE.emitTransition(getArg(0) != 0);
				return;
			case 42:
				ScriptBuffer.INSTANCE.emitLevelComplete();
				return;
			case 47:
				ScriptBuffer.INSTANCE.emitPlaySound(getArg(0), getArg(1));
				return;
			case 44:
				ScriptBuffer.INSTANCE.emitLetterboxOff();
				return;
			case 39:
				ScriptBuffer.INSTANCE.emitAlarm(getArg(0));
				return;
			case 37:
				ScriptBuffer.INSTANCE.emitStartTargeting(getArg(0), getArg(1));
				return;
			case 41:
				ScriptBuffer.INSTANCE.emitReleaseCamera();
				return;
			case 43:
				ScriptBuffer.INSTANCE.emitLetterboxOn();
				return;
			case 40:
				ScriptBuffer.INSTANCE.emitStopAlarm();
				return;
			case 30:
				ScriptBuffer.INSTANCE.emitWait(getArg(0));
				return;
			case 31:
				ScriptBuffer.INSTANCE.emitKill(getArg(0));
				return;
			case 34:
				ScriptBuffer.INSTANCE.emitRunScript(getArg(0), getArg(1));
				return;
			case 33:
				ScriptBuffer.INSTANCE.emitSelectActor(getArg(0), getArg(1));
				return;
			case 48:
				ScriptBuffer.INSTANCE.emitStopSounds();
				return;
			case 17:
				ScriptBuffer.INSTANCE.emitArm(getArg(0), getArg(1));
				return;
			case 18:
				ScriptBuffer.INSTANCE.emitDisarm(getArg(0), getArg(1));
				return;
			case 32:
				ScriptBuffer.INSTANCE.emitActivate(getArg(0));
				return;
			case 12:
				ScriptBuffer.INSTANCE.emitShake(getArg(0), getArg(1), getArg(2), getArg(3));
				return;
			case 11:
				ScriptBuffer.INSTANCE.emitPairDelay(getArg(0), getArg(1), getArg(2));
				return;
			case 46:
				ScriptBuffer.INSTANCE.emitGameOver(getArg(0));
				return;
			case 38:
				// All six arguments pass through unchanged as shorts.
				ScriptBuffer.INSTANCE.emitSixArgs(getArg(0), getArg(1), getArg(2), getArg(3), getArg(4), getArg(5));
				return;
			case 45:
				// Takes no arguments and calls start instead of emitting a command.
				ScriptBuffer.INSTANCE.start();
				return;
			case 7:
				ScriptBuffer.INSTANCE.emitPan(getArg(0), getArg(1), getArg(2), getArg(3) != 0, getArg(4));
				return;
			case 5:
				ScriptBuffer.INSTANCE.emitWalk(getArg(0), getArg(1), getArg(2), getArg(3) != 0, getArg(4));
				return;
			case 20:
				ScriptBuffer.INSTANCE.emitExplode(getArg(0), getArg(1));
				return;
			case 4:
				// Seven arguments, of which the fourth, fifth and sixth are flags.
				ScriptBuffer.INSTANCE.emitTileAnimation(getArg(0), getArg(1), getArg(2), getArg(3) != 0, getArg(4) != 0, getArg(5) != 0, getArg(6));
				return;
			case 23:
				ScriptBuffer.INSTANCE.emitAddCollision(getArg(0), getArg(1), getArg(2), getArg(3) != 0);
				return;
			case 9:
				ScriptBuffer.INSTANCE.emitCloseDoor(getArg(0), getArg(1) != 0, getArg(2));
				return;
			case 16:
				ScriptBuffer.INSTANCE.emitFreeze(getArg(0), getArg(1));
				return;
			case 29:
				ScriptBuffer.INSTANCE.emitShowMessage(getArg(0));
				return;
			case 36:
				ScriptBuffer.INSTANCE.emitGiveItem(getArg(0), getArg(1), getArg(2));
				return;
			case 22:
				ScriptBuffer.INSTANCE.emitWake(getArg(0), getArg(1));
				return;
			case 24:
				ScriptBuffer.INSTANCE.emitRemoveCollision(getArg(0), getArg(1), getArg(2), getArg(3) != 0);
				return;
			case 8:
				ScriptBuffer.INSTANCE.emitOpenDoor(getArg(0), getArg(1) != 0, getArg(2));
				return;
			case 15:
				ScriptBuffer.INSTANCE.emitMoveOnto(getArg(0), getArg(1));
				return;
			case 21:
				ScriptBuffer.INSTANCE.emitVibrate(getArg(0));
				return;
			case 13:
				// The two middle values come from sourceId and ownerId, not from the stack, so they
				// must be set before the script calls this.
				ScriptBuffer.INSTANCE.emitTripleDelay(getArg(0), sourceId, ownerId, getArg(1));
				return;
			case 10:
				ScriptBuffer.INSTANCE.emitSetFrameOne(getArg(0), getArg(1) != 0, getArg(2));
				return;
			case 25:
				ScriptBuffer.INSTANCE.emitTeleport(getArg(0), getArg(1), getArg(2), getArg(3) != 0);
				return;
			case 26:
				ScriptBuffer.INSTANCE.emitSpawn(getArg(0), getArg(1), getArg(2), getArg(3), getArg(4));
				return;
			case 28:
				ScriptBuffer.INSTANCE.emitSixRaw(getArg(0), getArg(1), getArg(2), getArg(3), getArg(4), getArg(5));
				return;
			case 27:
				ScriptBuffer.INSTANCE.emitTitledDialog(getArg(0), getArg(1), getArg(2));
				return;
			case 19:
				ScriptBuffer.INSTANCE.emitSpeech(getArg(0), getArg(1));
				return;
			default:
				// Unknown ids only lose their arguments; ids 0 and 1 never get here because run
				// handles them itself.
				return;
		}
	}

}
