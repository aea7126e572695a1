import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level 0 as tools/gen_level.py writes it, loaded and played in the running game: what the file
 * holds, a wall, the lever's door, the trigger plate and the door that opens by itself. The tests
 * run in name order, each going on from where the hero of the one before stands.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
    private static final String MAP = "GameScreen2.world.session.map.";

    @BeforeClass
    public static void startLevel() {
        Emulator.startToLevel();
        // The opening's message holds the world still until a key.
        Emulator.waitUntil("opening message", () -> dialogs().size() == 1);
    }

    @Test
    public void a_loadGivesTheActorsFlagsAndHandlersOfTheFile() {
        assertEquals(24, Emulator.getInt(MAP + "width"));
        assertEquals(16, Emulator.getInt(MAP + "height"));
        // type, x, y of actors 1..12 in file order; no 13th
        int[][] actors = {{0, 3, 8}, {1, 2, 9}, {2, 2, 7}, {10, 10, 6}, {9, 18, 6}, {14, 8, 4}, {44, 12, 2},
                {6, 14, 10}, {26, 14, 12}, {23, 16, 13}, {21, 16, 3}, {29, 20, 3}};
        for (int i = 0; i < actors.length; i++) {
            String a = "ActorRegistry.actors[" + (i + 1) + "].";
            assertArrayEquals("actor " + (i + 1), actors[i], new int[] {Emulator.getInt(a + "type"),
                    Emulator.getInt(a + "centerX"), Emulator.getInt(a + "centerY")});
        }
        assertEquals(0, Emulator.getInt("ActorRegistry.actors[13].id"));
        assertSame(Emulator.get("ActorRegistry.actors[1]"), Emulator.get("ActorRegistry.selected"));
        assertArrayEquals(new int[] {1, 2, 3}, new int[] {Emulator.getInt("ActorRegistry.slotA"),
                Emulator.getInt("ActorRegistry.slotB"), Emulator.getInt("ActorRegistry.slotC")});

        // items: counts per slot, and the Config.actions entries
        assertArrayEquals(new byte[] {3, -1, 3, 2}, (byte[]) Emulator.get("ActorRegistry.actors[1].slots"));
        assertSame(Emulator.get("Config.actions[4]"), Emulator.get("ActorRegistry.actors[2].items[3]"));
        assertEquals(5, Emulator.getInt("ActorRegistry.actors[2].slots[3]"));
        // the guard's and the patrol's AI fields
        assertArrayEquals(new int[] {2, 2, 100, 6}, new int[] {Emulator.getInt("ActorRegistry.actors[11].facing"),
                Emulator.getInt("ActorRegistry.actors[11].team"), Emulator.getInt("ActorRegistry.actors[11].health"),
                Emulator.getInt("ActorRegistry.actors[11].range")});
        assertEquals(4, Emulator.getInt("ActorRegistry.actors[12].patrolKind"));
        assertArrayEquals(new int[][] {{20, 3}, {20, 12}, {21, 12}, {21, 3}},
                (int[][]) Emulator.get("ActorRegistry.actors[12].waypoints"));

        // terrain flags: wall, water, floor, the two closed doors
        assertArrayEquals(new int[] {63, 33, 0, 1, 13}, new int[] {flags(6, 4), flags(14, 5), flags(5, 8),
                flags(10, 8), flags(18, 8)});

        // tile handlers: slots 5 (plate) and 6 (exit) in bits 8-15 of the word, sprite index + 1 below
        assertArrayEquals(new int[] {0x504, 0x605, 0x001, 0x002}, new int[] {tileWord(11, 8), tileWord(22, 8),
                tileWord(12, 8), tileWord(0, 0)});
        assertArrayEquals(new int[] {0x10000007, 1, 0x10000007, 6}, new int[] {
                Emulator.getInt("EventManager.pool[5].trigger"), Emulator.getInt("EventManager.pool[5].script"),
                Emulator.getInt("EventManager.pool[6].trigger"), Emulator.getInt("EventManager.pool[6].script")});
        // actor handlers: lever, post, pickup, guard -> functions 3, 5, 2, 4, in pool slots 1-4
        int[][] effects = {{6, 1, 0x0400000E, 3}, {7, 2, 0x0400000E, 5}, {10, 3, 0x10000007, 2}, {11, 4, 0x04000001, 4}};
        for (int[] e : effects) {
            String entry = "ActorRegistry.actors[" + e[0] + "].handlers[0].";
            assertArrayEquals("actor " + e[0], new int[] {e[1], e[2], e[3]}, new int[] {Emulator.getInt(entry + "id"),
                    Emulator.getInt(entry + "trigger"), Emulator.getInt(entry + "script")});
        }
    }

    @Test
    public void b_walkIntoAWallStops() {
        Emulator.press('5');
        Emulator.waitUntil("control after the opening", () -> Emulator.getInt("MapController.state") == 0
                && !(Boolean) Emulator.field(Emulator.get("ScriptBuffer.INSTANCE"), "running"));
        assertArrayEquals(new int[] {6, 8}, heroTile());
        // Up from (6,8): three floor tiles, then the wall row; two seconds would carry it five tiles.
        Emulator.hold(Emulator.UP, 2000);
        Emulator.sleep(300);
        assertArrayEquals(new int[] {6, 5}, heroTile());
        assertEquals(0, Emulator.getInt("ActorRegistry.selected.facing"));
    }

    @Test
    public void c_usingTheLeverOpensTheScriptDoor() {
        walk(Emulator.RIGHT, 8, 5);
        Emulator.press(Emulator.UP);
        Emulator.press('5');
        // function 3: the door starts opening (frame 2), then its message holds the world until a key
        Emulator.waitUntil("message", () -> dialogs().size() > 0);
        assertEquals("A DOOR OPENS.", dialog()[2]);
        assertEquals(2, Emulator.getInt("ActorRegistry.actors[4].frame"));
        Emulator.press('5');
        Emulator.waitUntil("door 4 open", () -> Emulator.getInt("ActorRegistry.actors[4].frame") == 1);
        assertArrayEquals(new int[] {0, 0, 0}, new int[] {flags(10, 7), flags(10, 8), flags(10, 9)});
    }

    @Test
    public void d_steppingOnThePlateRunsItsScript() {
        walk(Emulator.DOWN, 8, 8);
        walk(Emulator.RIGHT, 11, 8);
        Emulator.waitUntil("speech", () -> dialogs().size() > 0);
        // function 1: a speech box by hero 1 (style 1, at the bottom of the view), then a titled box
        assertArrayEquals(new Object[] {1, null, "QUIET NOW.^THE GUARDS ARE CLOSE."}, dialog());
        Emulator.sleep(200);
        int bottom = Emulator.getInt("GameScreen2.playHeight");
        assertEquals(0x302010, Emulator.screen().getRGB(9, bottom - 6) & 0xFFFFFF);
        Emulator.press('5');
        Emulator.waitUntil("hint", () -> dialogs().size() > 0 && "HINT".equals(dialog()[1]));
        Emulator.press('5');
        Emulator.waitUntil("boxes closed", () -> dialogs().isEmpty());
    }

    @Test
    public void e_theDoorNearAHeroOpensAndClosesAfter() {
        walk(Emulator.RIGHT, 17, 8);
        Emulator.waitUntil("door 9 open", () -> Emulator.getInt("ActorRegistry.actors[5].frame") == 1);
        assertArrayEquals(new int[] {0, 0, 0}, new int[] {flags(18, 7), flags(18, 8), flags(18, 9)});
        walk(Emulator.LEFT, 15, 8);
        Emulator.waitUntil("door 9 closed", () -> Emulator.getInt("ActorRegistry.actors[5].frame") == 0);
        assertArrayEquals(new int[] {13, 13, 13}, new int[] {flags(18, 7), flags(18, 8), flags(18, 9)});
    }

    /** Holds the key until the selected hero's centre reaches (x, y). */
    static void walk(int key, int x, int y) {
        Emulator.display().keyPressed(key);
        try {
            Emulator.waitUntil("hero at " + x + "," + y, () -> heroTile()[0] == x && heroTile()[1] == y);
        } finally {
            Emulator.display().keyReleased(key);
        }
        Emulator.sleep(200);
    }

    static int[] heroTile() {
        return new int[] {Emulator.getInt("ActorRegistry.selected.centerX"), Emulator.getInt("ActorRegistry.selected.centerY")};
    }

    static Vector<?> dialogs() {
        return (Vector<?>) Emulator.get("GameScreen2.dialogs");
    }

    /** The box on screen: style, title, body. */
    static Object[] dialog() {
        return (Object[]) dialogs().elementAt(0);
    }

    // TileMap's terrain flags (read as a field: a method called by reflection more than about 15
    // times fails under the emulator's class loader)
    private static int flags(int x, int y) {
        return Emulator.getInt(MAP + "flags[" + y + "][" + x + "]");
    }

    private static int tileWord(int x, int y) {
        return Emulator.getInt(MAP + "tileIds[" + y + "][" + x + "]");
    }
}
