/*
 * Plays one level through its scenes in order, with intro 0, play 1, game over 2, level complete 3
 * and item menu 23, and each test starts from the state the previous one leaves. Keys go through
 * Emulator's display, and state is read through reflected paths such as the scene number, the
 * dialog list and the key bit fields. whilePaused lets a test change the world from the test
 * thread under a message box, and awaitControl marks when the player steers again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * GameScreen2's scenes driven by keys through GameCanvas, in one emulator: the methods run in name
 * order, each taking the game on from where the one before left it. Quit to the exit screen is
 * StartChainTest's.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameScreenTest {
    /** MapController's masks for 2/UP, 4/LEFT, 6/RIGHT, 8/DOWN and 5/FIRE. */
    private static final int[] MASKS = {16388, 65552, 131136, 33024, 262176};

    @BeforeClass
    public static void start() {
        // Stops at the intro so that the first test can start the level itself.
        Emulator.startToIntro();
    }

    private static int scene() {
        return Emulator.getInt("GameScreen2.sceneId");
    }

    private static int dialogs() {
        return ((Vector<?>) Emulator.get("GameScreen2.dialogs")).size();
    }

    /** Waits for the opening to hand over control, closing its message box on the way. */
    private static void toPlay() {
        // After a restart the opening shows its message box again, and '5' closes it before
        // control is awaited.
        Emulator.waitUntil("opening message", () -> scene() == 1 && dialogs() > 0);
        Emulator.press('5');
        awaitControl();
    }

    /** Waits until the opening's script has run out and the player steers. */
    private static void awaitControl() {
        // All three must hold: no box open, MapController back in state 0 and no script entries
        // queued.
        Emulator.waitUntil("control", () -> dialogs() == 0 && Emulator.getInt("MapController.state") == 0
                && Emulator.getInt("ScriptBuffer.INSTANCE.size") == 0);
    }

    /** Stops the world with a message box, lets the current tick end, runs the change, closes the box. */
    private static void whilePaused(Runnable change) {
        Emulator.call("GameScreen2", "showMessage", "paused");
        Emulator.sleep(200);
        change.run();
        Emulator.press('5');
    }

    @Test
    public void a_keyStartsTheLevelFromTheIntro() {
        assertEquals(0, scene());
        assertNull(Emulator.get("GameScreen2.world"));
        Emulator.sleep(400);
        Emulator.press('5');
        Emulator.waitUntil("play", () -> scene() == 1);
        assertNotNull(Emulator.get("GameScreen2.world"));
        assertEquals(1, Emulator.getInt("ActorRegistry.selected.id"));
    }

    @Test
    public void b_dialogHoldsTheWorldUntilAKeyClosesIt() {
        Emulator.waitUntil("opening message", () -> dialogs() > 0);
        Object[] box = (Object[]) ((Vector<?>) Emulator.get("GameScreen2.dialogs")).elementAt(0);
        // Element 2 of the box array holds its text, which must equal the game's text 0.
        assertEquals(Emulator.call("GameScreen2", "getText", 0), box[2]);
        int ticks = Emulator.getInt("GameWorld.tickCount");
        Emulator.sleep(500);
        // A tick count unchanged after 500 ms shows that the open box halts the world.
        assertEquals("world ticked under the dialog", ticks, Emulator.getInt("GameWorld.tickCount"));
        Emulator.press('5');
        Emulator.waitUntil("dialog closed, world ticking",
                () -> dialogs() == 0 && Emulator.getInt("GameWorld.tickCount") > ticks);
    }

    /** Holds a key; per mask "H" if held and "P" if pressed in a tick, else "-". */
    private static String bits(int code) {
        Emulator.display().keyPressed(code);
        Emulator.waitUntil("held " + code, () -> Emulator.getInt("GameScreen2.heldKeys") != 0);
        int held = Emulator.getInt("GameScreen2.heldKeys");
        int pressed = 0;
        // The pressed bits may show for one tick only, so they are polled every millisecond for up
        // to a second.
        for (long end = System.currentTimeMillis() + 1000; pressed == 0 && System.currentTimeMillis() < end;) {
            pressed = Emulator.getInt("GameScreen2.pressedKeys");
            Emulator.sleep(1);
        }
        Emulator.display().keyReleased(code);
        // Both fields must clear before returning, so the next call starts with no bits left over.
        Emulator.waitUntil("released " + code, () -> Emulator.getInt("GameScreen2.heldKeys") == 0
                && Emulator.getInt("GameScreen2.pressedKeys") == 0);
        StringBuilder s = new StringBuilder();
        for (int mask : MASKS) {
            s.append((held & mask) != 0 ? 'H' : '-').append((pressed & mask) != 0 ? 'P' : '-').append(' ');
        }
        return s.toString();
    }

    @Test
    public void c_dpadReachesTheKeypadBits() {
        awaitControl();
        int[][] pairs = {{Emulator.UP, '2'}, {Emulator.LEFT, '4'}, {Emulator.RIGHT, '6'}, {Emulator.DOWN, '8'},
                {Emulator.FIRE, '5'}};
        for (int i = 0; i < pairs.length; i++) {
            // For i = 2 this is "-- -- " + "HP " + "-- -- ", so only the RIGHT mask reads held and
            // pressed; a d-pad key and its digit must give the same string.
            String expected = "-- -- -- -- -- ".substring(0, i * 3) + "HP " + "-- -- -- -- -- ".substring(i * 3 + 3);
            assertEquals("d-pad " + pairs[i][0], expected, bits(pairs[i][0]));
            assertEquals("key " + (char) pairs[i][1], expected, bits(pairs[i][1]));
        }
    }

    @Test
    public void d_itemMenuOpensPicksAndClosesWithoutChange() {
        awaitControl();
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitUntil("item menu", () -> scene() == 23);
        // DOWN moves the menu cursor off the current slot and '5' takes it, so the index must
        // change to a slot whose count is not 0.
        int first = Emulator.getInt("ActorRegistry.actors[1].index");
        Emulator.press(Emulator.DOWN);
        Emulator.press('5');
        Emulator.waitUntil("play", () -> scene() == 1);
        int picked = Emulator.getInt("ActorRegistry.actors[1].index");
        assertNotEquals("5 picks the slot under the cursor", first, picked);
        assertNotEquals(0, Emulator.getInt("ActorRegistry.actors[1].slots[" + picked + "]"));

        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitUntil("item menu", () -> scene() == 23);
        Emulator.press(Emulator.DOWN);
        assertNotEquals(picked, Emulator.getInt("GameScreen2.menuSlot"));
        // The cursor has moved, but RIGHT_SOFT leaves the menu without applying it.
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitUntil("play", () -> scene() == 1);
        assertEquals("back keeps the chosen slot", picked, Emulator.getInt("ActorRegistry.actors[1].index"));
    }

    @Test
    public void e_lostHeroGivesGameOverAndFiveRetries() {
        Object world = Emulator.get("GameScreen2.world");
        Object hero = Emulator.get("ActorRegistry.selected");
        // Damage of 1000 with no source, dealt to the selected hero while the box holds the world,
        // leads to game over.
        whilePaused(() -> Emulator.call(Emulator.get("GameScreen2.world.session.combat"), "damage", null, hero, 1000));
        Emulator.waitUntil("game over", () -> scene() == 2);
        assertEquals(2, Emulator.getInt("ActorRegistry.actors[1].mode"));
        Emulator.press('5');
        // A new world object marks the restart, after which the hero has 1000 health and stands in
        // column 3 again.
        Emulator.waitUntil("level restarted", () -> scene() == 1 && Emulator.get("GameScreen2.world") != world);
        assertNotEquals(2, Emulator.getInt("ActorRegistry.actors[1].mode"));
        assertEquals(1000, Emulator.getInt("ActorRegistry.actors[1].health"));
        assertEquals(3, Emulator.getInt("ActorRegistry.actors[1].centerX"));
    }

    @Test
    public void f_levelCompleteReturnsToTheIntro() {
        toPlay();
        // Script 6 runs while paused and must bring the complete scene; '5' there returns to the
        // intro, where the world is null as before test a.
        whilePaused(() -> Emulator.call("GameScreen2", "runScript", 6));
        Emulator.waitUntil("level complete", () -> scene() == 3);
        Emulator.press('5');
        Emulator.waitUntil("intro", () -> scene() == 0);
        assertNull(Emulator.get("GameScreen2.world"));
    }
}
