import java.io.IOException;

/**
 * Every argument is read through getArg as a signed short, so a string reference passed to a
 * native throws ScriptException.
 */
public final class NativeVm extends ScriptVm {

	public static int ownerId;
	public static int sourceId;

	// Once per map load, before the map is read: the level's script file is "/" + level + ".app".
	public final void init() {
		reset();
		try {
			load(new StringBuffer().append("/").append(GameScreen2.currentLevel).append(".app").toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
		ScriptBuffer.INSTANCE.reset();
		ScriptBuffer.INSTANCE.allocate();
	}

	public final void playSound(int id) {
		GameScreen2.queueSound((byte) id, (byte) 1);
	}

	protected final void callNative(int op, int n) throws ScriptException {
		// sp drops first so getArg(0) is the earliest pushed argument; nothing is pushed back,
		// whatever push count the instruction carried.
		this.sp -= n;

		switch( op ) {
			case 2:
				// Flag arguments are true for any non-zero number.
				ScriptBuffer.INSTANCE.emitSingleFlagged(getArg(0), getArg(1) != 0, getArg(2));
				return;
			case 3:
				ScriptBuffer.INSTANCE.emitSingleFlaggedAlt(getArg(0), getArg(1) != 0, getArg(2));
				return;
			case 6:
				ScriptBuffer.INSTANCE.emitPairFlagged(getArg(0), getArg(1), getArg(2) != 0, getArg(3));
				return;
			case 14:
				ScriptBuffer.INSTANCE.emitPairFlaggedAlt(getArg(0), getArg(1), getArg(2) != 0, getArg(3));
				return;
			case 35:
				ScriptBuffer.INSTANCE.emitBoolOp(getArg(0) != 0);
				return;
			case 42:
				ScriptBuffer.INSTANCE.emitOpNine();
				return;
			case 47:
				ScriptBuffer.INSTANCE.emitByteShort(getArg(0), getArg(1));
				return;
			case 44:
				ScriptBuffer.INSTANCE.emitOpH();
				return;
			case 39:
				ScriptBuffer.INSTANCE.emitIntOne(getArg(0));
				return;
			case 37:
				ScriptBuffer.INSTANCE.emitIntPairAlt(getArg(0), getArg(1));
				return;
			case 41:
				ScriptBuffer.INSTANCE.emitNop();
				return;
			case 43:
				ScriptBuffer.INSTANCE.emitOpG();
				return;
			case 40:
				ScriptBuffer.INSTANCE.emitOpE();
				return;
			case 30:
				// Casts to int keep the sign: 0xFFFF arrives as -1.
				ScriptBuffer.INSTANCE.emitIntOp((int) getArg(0));
				return;
			case 31:
				ScriptBuffer.INSTANCE.emitIntE(getArg(0));
				return;
			case 34:
				ScriptBuffer.INSTANCE.emitByteDelay((int) getArg(0), getArg(1));
				return;
			case 33:
				ScriptBuffer.INSTANCE.emitIntDelay((int) getArg(0), getArg(1));
				return;
			case 48:
				ScriptBuffer.INSTANCE.emitOpF();
				return;
			case 17:
				ScriptBuffer.INSTANCE.emitIntDelayE(getArg(0), getArg(1));
				return;
			case 18:
				ScriptBuffer.INSTANCE.emitIntDelayF(getArg(0), getArg(1));
				return;
			case 32:
				ScriptBuffer.INSTANCE.emitIntF(getArg(0));
				return;
			case 12:
				ScriptBuffer.INSTANCE.emitTripleDelayAlt(getArg(0), getArg(1), getArg(2), getArg(3));
				return;
			case 11:
				ScriptBuffer.INSTANCE.emitPairDelay(getArg(0), getArg(1), getArg(2));
				return;
			case 46:
				ScriptBuffer.INSTANCE.emitDelayOnly(getArg(0));
				return;
			case 38:
				ScriptBuffer.INSTANCE.emitSixArgs(getArg(0), getArg(1), getArg(2), getArg(3), getArg(4), getArg(5));
				return;
			case 45:
				ScriptBuffer.INSTANCE.start();
				return;
			case 7:
				ScriptBuffer.INSTANCE.emitTripleFlaggedAlt(getArg(0), getArg(1), getArg(2), getArg(3) != 0, getArg(4));
				return;
			case 5:
				ScriptBuffer.INSTANCE.emitTripleFlagged(getArg(0), getArg(1), getArg(2), getArg(3) != 0, getArg(4));
				return;
			case 20:
				ScriptBuffer.INSTANCE.emitIntDelayG(getArg(0), getArg(1));
				return;
			case 4:
				ScriptBuffer.INSTANCE.emitBranchFlags(getArg(0), getArg(1), getArg(2), getArg(3) != 0, getArg(4) != 0, getArg(5) != 0, getArg(6));
				return;
			case 23:
				ScriptBuffer.INSTANCE.emitTripleNoDelayAlt(getArg(0), getArg(1), getArg(2), getArg(3) != 0);
				return;
			case 9:
				ScriptBuffer.INSTANCE.emitSingleFlaggedD(getArg(0), getArg(1) != 0, getArg(2));
				return;
			case 16:
				ScriptBuffer.INSTANCE.emitIntDelayD(getArg(0), getArg(1));
				return;
			case 29:
				ScriptBuffer.INSTANCE.emitIntD(getArg(0));
				return;
			case 36:
				ScriptBuffer.INSTANCE.emitTripleRaw(getArg(0), getArg(1), getArg(2));
				return;
			case 22:
				ScriptBuffer.INSTANCE.emitIntC((int) getArg(0), getArg(1));
				return;
			case 24:
				ScriptBuffer.INSTANCE.emitTripleNoDelayC(getArg(0), getArg(1), getArg(2), getArg(3) != 0);
				return;
			case 8:
				ScriptBuffer.INSTANCE.emitSingleFlaggedC(getArg(0), getArg(1) != 0, getArg(2));
				return;
			case 15:
				ScriptBuffer.INSTANCE.emitIntPairC(getArg(0), getArg(1));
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
				ScriptBuffer.INSTANCE.emitSingleFlaggedE(getArg(0), getArg(1) != 0, getArg(2));
				return;
			case 25:
				ScriptBuffer.INSTANCE.emitTripleNoDelay(getArg(0), getArg(1), getArg(2), getArg(3) != 0);
				return;
			case 26:
				ScriptBuffer.INSTANCE.emitFiveArgs(getArg(0), getArg(1), getArg(2), getArg(3), getArg(4));
				return;
			case 28:
				ScriptBuffer.INSTANCE.emitSixRaw(getArg(0), getArg(1), getArg(2), getArg(3), getArg(4), getArg(5));
				return;
			case 27:
				ScriptBuffer.INSTANCE.emitIntWord((int) getArg(0), (int) getArg(1), getArg(2));
				return;
			case 19:
				ScriptBuffer.INSTANCE.emitIntPairOp(getArg(0), getArg(1));
				return;
			// Unknown ids drop their arguments silently, unlike unknown opcodes in run, which
			// throw.
			default:
				return;
		}
	}

}
