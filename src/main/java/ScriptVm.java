/*
 * Runs compiled script functions from a resource file on a stack machine. load reads the header,
 * function offsets and string table once. run then fetches a function's code through a cache of
 * 115 slots and interprets it instruction by instruction, using a 64-entry int stack and 512
 * variables that reset allocates, so reset must come before run. Each stack entry is either a
 * 16-bit number or a string reference tagged in its top byte. Native calls other than ids 0 and 1
 * go to callNative, which subclasses override to read arguments through getArg.
 */
import java.io.IOException;

public class ScriptVm {

    /**
     * Kept so loadFunction can reopen the file on each cache miss.
     */
    private String fileName;
    private int[] vars;
    private String[] strings;
    private int[] stack;
    protected int sp;
    private int[] funcOffsets;
    /**
     * Each slot holds one function's code; cacheKeys has that function's id or -1 when empty, and
     * cacheNext is the next slot to overwrite.
     */
    private int[][] funcCache;
    private int[] cacheKeys;
    private int cacheNext;
    private int funcCount;

    // Stack values with a non-zero top byte are string references, not numbers
    protected final short getArg(int n) throws ScriptException {
        if ((this.stack[this.sp + n] & 0xff000000) != 0x00000000) {
            throw new ScriptException(new StringBuffer().append("param").append(n).append(" should be number").toString());
        }
        // callNative has already lowered sp past the arguments, so after pushing 5 then 7 with two
        // arguments getArg(0) is 5 and getArg(1) is 7; the short cast turns 0xFFFE into -2.
        return (short) this.stack[this.sp + n];
    }

    public final void reset() {
        // New arrays, so every variable starts at zero and the stack is empty.
        this.vars = new int[512];
        this.stack = new int[64];
        this.sp = 0;
    }

    public final void load(String fileName) throws IOException {
        int i;
        DataStream stream;
        byte[] buf;
        int numStrings;
        int codeBufSize;
        stream = GameUtil.openStream(fileName);
        this.fileName = fileName;
        try {
            buf = new byte[4];
            stream.read(buf);
            // The file must start with a fixed four-byte signature.
            if (buf[0] != 0x50 || buf[1] != 0x41 || buf[2] != 0x50 || buf[3] != 0x50) {
                stream.close();
                throw new IOException("Invalid app file format.");
            }
            // Header order is string count, function count, then the largest code size.
            numStrings = stream.readInt();
            this.funcCount = stream.readInt();
            if (this.funcCount <= 0) {
                throw new IOException("Invalid code segment - no functions.");
            }
            codeBufSize = stream.readInt();
            this.funcCache = new int[115][];
            this.cacheKeys = new int[115];
            this.cacheNext = 0;
            for (i = 0; i < 115; i++) {
                // One extra entry per slot leaves room for the -1 end marker after the longest
                // function.
                this.funcCache[i] = new int[codeBufSize + 1];
                this.cacheKeys[i] = -1;
            }
            this.funcOffsets = new int[this.funcCount];
            for (i = 0; i < this.funcCount; i++) {
                this.funcOffsets[i] = stream.readInt();
            }
            this.strings = new String[numStrings];
            for (i = 0; i < numStrings; i++) {
                this.strings[i] = stream.readString();
            }
        } finally {
            stream.close();
        }
    }

    // Returns the cached code of a function, loading it into the next cache slot on a miss
    private int[] loadFunction(int fnId) {
        int i;
        int pos;
        int codeLen;
        DataStream stream;
        try {
            for (i = 0; i < 115; i++) {
                if (this.cacheKeys[i] == fnId) {
                    return this.funcCache[i];
                }
            }
        } catch (Exception exc) {
        }
        stream = GameUtil.openStream(this.fileName);
        try {
            stream.seek(this.funcOffsets[fnId]);
            codeLen = stream.readInt();
            for (pos = 0; pos < codeLen; pos++) {
                // A miss overwrites the slot at cacheNext, evicting whatever function it held in
                // round-robin order.
                this.funcCache[this.cacheNext][pos] = stream.readInt();
            }
            // The end marker that run's loop stops on.
            this.funcCache[this.cacheNext][pos] = -1;
            this.cacheKeys[this.cacheNext] = fnId;
            int[] result = this.funcCache[this.cacheNext];
            this.cacheNext++;
            if (this.cacheNext >= 115) {
                this.cacheNext = 0;
            }
            return result;
        } finally {
            stream.close();
        }
    }

    public final void run(int fnId) throws ScriptException {
        ScriptVm vm = this;
        int[] code = vm.loadFunction(fnId);
        int pc = 0;
        boolean running = true;
        // Execution ends at the end marker or at opcode 18.
        while (code[pc] != -1 && running) {
            int instr = code[pc++];
            int operand = instr & 0xffff;
            // The opcode is in the top byte, the operand in the low 16 bits
            switch (instr >> 24) {
                case 0:
                    // The operand is at most 0xFFFF, so the top byte stays zero and the value
                    // counts as a number.
                    vm.stack[vm.sp++] = operand;
                    break;
                case 1:
                    // Tags the value as a string reference whose low 16 bits index the string
                    // table.
                    vm.stack[vm.sp++] = 0x1000000 | operand;
                    break;
                case 2:
                    vm.stack[vm.sp++] = vm.vars[operand];
                    break;
                case 3:
                    // Comparisons read both operands as signed shorts, replace them with 1 or 0,
                    // and leave one entry fewer on the stack.
                    short a = (short) vm.stack[vm.sp - 2];
                    short b = (short) vm.stack[vm.sp - 1];
                    vm.stack[vm.sp - 2] = (a < b ? 1 : 0);
                    vm.sp--;
                    break;
                case 4:
                    a = (short) vm.stack[vm.sp - 2];
                    b = (short) vm.stack[vm.sp - 1];
                    vm.stack[vm.sp - 2] = (a > b ? 1 : 0);
                    vm.sp--;
                    break;
                case 5:
                    a = (short) vm.stack[vm.sp - 2];
                    b = (short) vm.stack[vm.sp - 1];
                    vm.stack[vm.sp - 2] = (a <= b ? 1 : 0);
                    vm.sp--;
                    break;
                case 6:
                    a = (short) vm.stack[vm.sp - 2];
                    b = (short) vm.stack[vm.sp - 1];
                    vm.stack[vm.sp - 2] = (a >= b ? 1 : 0);
                    vm.sp--;
                    break;
                case 7:
                    a = (short) vm.stack[vm.sp - 2];
                    b = (short) vm.stack[vm.sp - 1];
                    vm.stack[vm.sp - 2] = (a != b ? 1 : 0);
                    vm.sp--;
                    break;
                case 8:
                    a = (short) vm.stack[vm.sp - 2];
                    b = (short) vm.stack[vm.sp - 1];
                    vm.stack[vm.sp - 2] = (a == b ? 1 : 0);
                    vm.sp--;
                    break;
                case 9:
                    a = (short) vm.stack[vm.sp - 2];
                    b = (short) vm.stack[vm.sp - 1];
                    // Results are cut to 16 bits so they stay numbers: 3 - 5 gives 0xFFFE, read
                    // back as -2, and 30000 + 30000 wraps to -5536.
                    vm.stack[vm.sp - 2] = (a + b) & 0xFFFF;
                    vm.sp--;
                    break;
                case 10:
                    a = (short) vm.stack[vm.sp - 2];
                    b = (short) vm.stack[vm.sp - 1];
                    vm.stack[vm.sp - 2] = (a - b) & 0xFFFF;
                    vm.sp--;
                    break;
                case 11:
                    a = (short) vm.stack[vm.sp - 2];
                    b = (short) vm.stack[vm.sp - 1];
                    vm.stack[vm.sp - 2] = (a * b) & 0xFFFF;
                    vm.sp--;
                    break;
                case 12:
                    a = (short) vm.stack[vm.sp - 2];
                    b = (short) vm.stack[vm.sp - 1];
                    // A zero divisor throws Java's ArithmeticException rather than a
                    // ScriptException.
                    vm.stack[vm.sp - 2] = (a / b) & 0xFFFF;
                    vm.sp--;
                    break;
                case 13:
                    a = (short) vm.stack[vm.sp - 1];
                    vm.stack[vm.sp - 1] = (-a) & 0xFFFF;
                    break;
                case 14:
                    a = (short) vm.stack[vm.sp - 1];
                    vm.stack[vm.sp - 1] = (a == 0 ? 1 : 0);
                    break;
                case 15:
                    vm.sp--;
                    break;
                case 16:
                    vm.sp--;
                    // Pops the top value into the variable named by the operand.
                    vm.vars[operand] = vm.stack[vm.sp];
                    break;
                case 17:
                    // Native calls pack the id in bits 16 to 23, the argument count in bits 8 to
                    // 15 and the number of result slots in bits 0 to 7.
                    int nativeId = (instr >> 16) & 0xff;
                    int argc = (instr >> 8) & 0xff;
                    int pushCount = instr & 0xff;
                    switch (nativeId) {
                        case 0:
                            String output = "";
                            vm.sp -= argc;
                            for (int i = 0; i < argc; i++) {
                                // Numbers print as signed shorts; tagged entries print the string
                                // their low 16 bits index.
                                if ((vm.stack[vm.sp + i] & 0xff000000) == 0x00000000) {
                                    output = new StringBuffer().append(output).append((short) vm.stack[vm.sp + i]).toString();
                                } else {
                                    output = new StringBuffer().append(output).append(vm.strings[vm.stack[vm.sp + i] & 0xffff]).toString();
                                }
                            }
                            System.out.println(output);
                            // Print leaves pushCount zeros as its result.
                            vm.pushZeros(pushCount);
                            break;
                        case 1:
                            // mod reads signed shorts, as the arithmetic ops do, and needs at least
                            // two arguments; extras are dropped.
                            vm.sp -= argc;
                            if (argc < 2) {
                                throw new ScriptException(new StringBuffer().append("Invalid param num for mod() - ").append(argc).toString());
                            }
                            vm.pushValue(pushCount, ((short) vm.stack[vm.sp] % (short) vm.stack[vm.sp + 1]) & 0xFFFF);
                            break;
                        default:
                            // Other ids get the argument count and must drop those entries
                            // themselves.
                            vm.callNative(nativeId, argc);
                            break;
                    }
                    break;
                case 18:
                    running = false;
                    break;
                case 19:
                    // Pops the condition and jumps when its low 16 bits are zero; the offset is
                    // the signed low half of the instruction, counted from the following one, so
                    // -5 at pc 10 lands on 6.
                    if ((vm.stack[--vm.sp] & 0xffff) == 0) {
                        pc += (short) instr;
                    }
                    break;
                case 20:
                    if ((vm.stack[--vm.sp] & 0xffff) != 0) {
                        pc += (short) instr;
                    }
                    break;
                case 21:
                    pc += (short) instr;
                    break;
                case 22:
                    // Opcodes 22 and 23 test the top value without popping it.
                    if ((vm.stack[vm.sp - 1] & 0xffff) == 0) {
                        pc += (short) instr;
                    }
                    break;
                case 23:
                    if ((vm.stack[vm.sp - 1] & 0xffff) != 0) {
                        pc += (short) instr;
                    }
                    break;
                default:
                    // An instruction with its top bit set gives a negative opcode from the signed
                    // shift and also lands here.
                    throw new ScriptException(new StringBuffer().append("Unknown opcode - 0x").append(Integer.toHexString(instr)).toString());

            }
        }
    }

    protected void callNative(int id, int argCount) throws ScriptException {
        // The base version only discards the arguments and pushes nothing.
        this.sp -= argCount;
    }

    private void pushZeros(int count) {
        while (count-- > 0) {
            this.stack[this.sp++] = 0;
        }
    }

    // Pushes pushCount slots, the last one holding the value
    private void pushValue(int pushCount, int value) {
        // pushCount 0 pushes nothing; 3 pushes 0, 0 and then the value.
        if (pushCount > 0) {
            while (pushCount-- > 1) {
                this.stack[this.sp++] = 0;
            }
            this.stack[this.sp++] = value;
        }
    }

    public final void dispose() {
        // After this, reset and load must run again before run.
        this.vars = null;
        this.strings = null;
        this.stack = null;
        this.funcOffsets = null;
        if (this.funcCache != null) {
            for (int i = 0; i < this.funcCache.length; i++) {
                this.funcCache[i] = null;
            }
            this.funcCache = null;
        }
        this.cacheKeys = null;
    }
}
