import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The script system: level 0's opening and its handlers run through NativeVm and ScriptBuffer in the
 * running game (in name order, the hero going on from where the test before left it), and the VM's
 * own ops and natives on a small script of the "PAPP" format.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {
    private static final int PUSH = 0, LOAD = 2, LT = 3, GT = 4, LE = 5, GE = 6, NE = 7, EQ = 8, ADD = 9, SUB = 10,
            MUL = 11, DIV = 12, NEG = 13, NOT = 14, STORE = 16, CALL = 17 << 24, END = 18, JZ = 19, JNZ = 20, JMP = 21,
            JZ_KEEP = 22, JNZ_KEEP = 23;

    @BeforeClass
    public static void startLevel() {
        Emulator.startToLevel();
    }

    @Test
    public void a_openingWalksHeroOneToItsTileThenGivesControl() {
        Emulator.waitUntil("opening message", () -> LevelTest.dialogs().size() == 1);
        assertEquals("REACH THE EXIT^KEEP YOUR TEAM ALIVE", LevelTest.dialog()[2]);
        assertEquals(1, Emulator.getInt("MapController.state"));
        assertArrayEquals(new int[] {3, 8}, LevelTest.heroTile());
        int startCamera = Emulator.getInt("GameScreen2.world.mapView.cameraX");
        int[] maxCamera = {startCamera};
        Emulator.press('5');
        Emulator.waitUntil("control", () -> {
            maxCamera[0] = Math.max(maxCamera[0], Emulator.getInt("GameScreen2.world.mapView.cameraX"));
            return Emulator.getInt("MapController.state") == 0 && !running();
        });
        // the camera looked at room B (tile 12) and came back
        assertTrue("camera panned right", maxCamera[0] > startCamera + 64);
        assertEquals(startCamera, Emulator.getInt("GameScreen2.world.mapView.cameraX"));
        assertArrayEquals(new int[] {6, 8}, LevelTest.heroTile());
        assertSame(Emulator.get("ActorRegistry.actors[1]"), Emulator.get("ActorRegistry.selected"));
    }

    @Test
    public void b_reachingThePickupGivesItsItemOnce() {
        // function 3 run as the game runs its scripts opens the way into room B
        Emulator.call("GameScreen2", "runScript", 3);
        Emulator.waitUntil("door message", () -> LevelTest.dialogs().size() > 0);
        Emulator.press('5');
        Emulator.waitUntil("door 4 open", () -> Emulator.getInt("ActorRegistry.actors[4].frame") == 1);
        LevelTest.walk(Emulator.DOWN, 6, 9);
        LevelTest.walk(Emulator.RIGHT, 16, 9);
        assertEquals(5, Emulator.getInt("ActorRegistry.actors[2].slots[3]"));
        LevelTest.walk(Emulator.DOWN, 16, 13);
        // the pickup's handler runs function 2: hero 2 gets five arrows, and the notice shows
        Emulator.waitUntil("notice", () -> LevelTest.dialogs().size() > 0);
        assertEquals("ARROW X5", LevelTest.dialog()[2]);
        assertEquals(10, Emulator.getInt("ActorRegistry.actors[2].slots[3]"));
        Emulator.press('5');
        LevelTest.walk(Emulator.UP, 16, 12);
        LevelTest.walk(Emulator.DOWN, 16, 13);
        Emulator.sleep(300);
        assertEquals(10, Emulator.getInt("ActorRegistry.actors[2].slots[3]"));
        assertTrue(LevelTest.dialogs().isEmpty());
    }

    @Test
    public void c_reachingTheExitCompletesTheLevel() {
        LevelTest.walk(Emulator.UP, 16, 9);
        LevelTest.walk(Emulator.RIGHT, 22, 9);
        assertEquals(1, Emulator.getInt("GameScreen2.sceneId"));
        LevelTest.walk(Emulator.UP, 22, 8);
        Emulator.waitUntil("level complete", () -> Emulator.getInt("GameScreen2.sceneId") == 3);
    }

    @Test
    public void d_vmBranchCompareVariableAndNativeOps() throws Exception {
        int[][] functions = {
            // 0 comparisons on signed shorts: -1 < 1, -32768 > 32767 false, 5 <= 5, -2 >= -1 false, 7 != 7, 3 == 3
            {w(PUSH, -1), w(PUSH, 1), w(LT, 0), w(STORE, 0), w(PUSH, 0x8000), w(PUSH, 0x7FFF), w(GT, 0), w(STORE, 1),
                w(PUSH, 5), w(PUSH, 5), w(LE, 0), w(STORE, 2), w(PUSH, -2), w(PUSH, -1), w(GE, 0), w(STORE, 3),
                w(PUSH, 7), w(PUSH, 7), w(NE, 0), w(STORE, 4), w(PUSH, 3), w(PUSH, 3), w(EQ, 0), w(STORE, 5)},
            // 1 jumps, relative to the next word: jz taken skips v10, jz not taken sets v11, jnz taken skips v12,
            // jmp skips v13, the keeping jumps leave their value for v14, end stops before v16
            {w(PUSH, 0), w(JZ, 2), w(PUSH, 1), w(STORE, 10), w(PUSH, 1), w(JZ, 2), w(PUSH, 2), w(STORE, 11),
                w(PUSH, 3), w(JNZ, 2), w(PUSH, 4), w(STORE, 12), w(JMP, 2), w(PUSH, 5), w(STORE, 13),
                w(PUSH, 6), w(JNZ_KEEP, 1), w(PUSH, 7), w(JZ_KEEP, 0), w(STORE, 14), w(PUSH, 8), w(STORE, 15),
                w(END, 0), w(PUSH, 9), w(STORE, 16)},
            // 2 arithmetic kept to 16 bits: 30000 + 30000, read back as negative; 0 - 1; 300 * 300; -7 / 2; -5; !0;
            // native mod(-7, 3); native 37 with mode -1 and actor 5; a loop counting v27 up to 5 with a backward jnz
            {w(PUSH, 30000), w(PUSH, 30000), w(ADD, 0), w(STORE, 20), w(LOAD, 20), w(PUSH, 0), w(LT, 0), w(STORE, 21),
                w(PUSH, 0), w(PUSH, 1), w(SUB, 0), w(STORE, 22), w(PUSH, 300), w(PUSH, 300), w(MUL, 0), w(STORE, 23),
                w(PUSH, -7), w(PUSH, 2), w(DIV, 0), w(STORE, 24), w(PUSH, 5), w(NEG, 0), w(STORE, 25),
                w(PUSH, 0), w(NOT, 0), w(STORE, 26), w(PUSH, -7), w(PUSH, 3), CALL | 1 << 16 | 2 << 8 | 1, w(STORE, 28),
                w(PUSH, -1), w(PUSH, 5), CALL | 37 << 16 | 2 << 8,
                w(LOAD, 27), w(PUSH, 1), w(ADD, 0), w(STORE, 27), w(LOAD, 27), w(PUSH, 5), w(LT, 0), w(JNZ, -8)},
            // 3 an unknown opcode
            {w(PUSH, 1), 0x7F000000},
        };
        writeApp("/vmtest.app", functions);
        ScriptVm vm = new NativeVm();
        ScriptBuffer.INSTANCE.allocate();
        vm.reset();
        vm.load("/vmtest.app");
        for (int fn = 0; fn < 3; fn++) {
            vm.run(fn);
        }
        int[] vars = (int[]) Emulator.field(vm, "vars");
        assertArrayEquals(new int[] {1, 0, 1, 0, 0, 1}, slice(vars, 0, 6));
        assertArrayEquals(new int[] {0, 2, 0, 0, 6, 8, 0}, slice(vars, 10, 17));
        assertArrayEquals(new int[] {60000, 1, 0xFFFF, 90000 & 0xFFFF, 0xFFFD, 0xFFFB, 1, 5, 0xFFFF}, slice(vars, 20, 29));
        // opcode 32 keeps its opcode and reads the mode back as a signed byte
        assertEquals(0x200005FF, ((int[]) Emulator.field(ScriptBuffer.INSTANCE, "code"))[0]);
        try {
            vm.run(3);
            fail("unknown opcode ran");
        } catch (ScriptException e) {
            assertEquals("Unknown opcode - 0x7f000000", e.getMessage());
        }
    }

    private static boolean running() {
        return (Boolean) Emulator.field(Emulator.get("ScriptBuffer.INSTANCE"), "running");
    }

    private static int w(int op, int arg) {
        return op << 24 | arg & 0xFFFF;
    }

    private static int[] slice(int[] a, int from, int to) {
        return java.util.Arrays.copyOfRange(a, from, to);
    }

    /**
     * Writes a script as ScriptVm.load reads it ("PAPP", string count, function count, longest code,
     * offsets, then per function its length and words) beside the test classes, where this class
     * loader's copy of the game classes finds it (the emulator's own loader sees only the game's).
     */
    private static void writeApp(String name, int[][] functions) throws Exception {
        File dir = new File(ScriptTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File file = new File(dir, name);
        file.deleteOnExit();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("PAPP");
            out.writeInt(0);
            out.writeInt(functions.length);
            int longest = 0;
            for (int[] f : functions) {
                longest = Math.max(longest, f.length);
            }
            out.writeInt(longest);
            int offset = 16 + 4 * functions.length;
            for (int[] f : functions) {
                out.writeInt(offset);
                offset += 4 + 4 * f.length;
            }
            for (int[] f : functions) {
                out.writeInt(f.length);
                for (int word : f) {
                    out.writeInt(word);
                }
            }
        }
    }
}
