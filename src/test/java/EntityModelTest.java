import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level 0's actors as the game runs them, driven by keys: heroes 1-3 (types 0-2), guard 11, soldier
 * 12. Tiles are written x * 100 + y. The tests share the level; the one a hero dies in runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EntityModelTest {

    @BeforeClass
    public static void start() {
        Emulator.startToLevel();
        until("opening message", () -> !dialogs().isEmpty());
        resume();
        until("opening over", () -> Emulator.getInt("MapController.state") == 0 && selected() == 1 && idle(1)
                && at(1) == 608 && !(Boolean) Emulator.get("MapRenderer.fading"));
    }

    static void press(int key) {
        Emulator.press(key);
    }

    static void until(String what, Emulator.Condition condition) {
        Emulator.waitUntil(what, condition);
    }

    static int selected() {
        return Emulator.getInt("ActorRegistry.selected.id");
    }

    static Object actor(int id) {
        return Emulator.get("ActorRegistry.actors[" + id + "]");
    }

    static int get(Object actor, String field) {
        return ((Number) Emulator.field(actor, field)).intValue();
    }

    static int slot(Object actor, int i) {
        return ((byte[]) Emulator.field(actor, "slots"))[i];
    }

    static void put(Object object, String name, Object value) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(object, value);
    }

    static int at(int id) {
        return get(actor(id), "centerX") * 100 + get(actor(id), "centerY");
    }

    static boolean idle(int id) {
        return get(actor(id), "mode") == 0 && get(actor(id), "subX") == 8 && get(actor(id), "subY") == 8;
    }

    static Object map() {
        return Emulator.get("GameScreen2.world.session.map");
    }

    static Vector<?> dialogs() {
        return (Vector<?>) Emulator.get("GameScreen2.dialogs");
    }

    /** A message box stops the world's ticks, so actors may be placed; a key closes it. */
    static void pause() {
        Emulator.call("GameScreen2", "showMessage", "test");
        Emulator.sleep(200);
    }

    static void resume() {
        press('9');
        until("box closed", () -> dialogs().isEmpty());
    }

    /** Puts the actor on the tile, centred and idle (paused only). */
    static Object place(int id, int x, int y, int facing) throws Exception {
        Object actor = actor(id);
        Emulator.call(map(), "moveActor", actor, x, y);
        Emulator.call(map(), "alignToTile", actor);
        put(actor, "facing", (byte) facing);
        Emulator.call(actor, "setMode", 0);
        return actor;
    }

    static void select(int id) {
        for (int i = 0; i < 3 && selected() != id; i++) {
            press('0');
        }
        assertEquals(id, selected());
        Emulator.sleep(300);
    }

    static void step(int id, int key, int to) {
        press(key);
        until("step to " + to, () -> at(id) == to && idle(id));
    }

    /** The tiles the actor passes, for the given time or until stop holds. */
    static List<Integer> track(int id, int millis, Emulator.Condition stop) throws Exception {
        List<Integer> tiles = new ArrayList<>();
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Emulator.sleep(10)) {
            if (tiles.isEmpty() || tiles.get(tiles.size() - 1) != at(id)) {
                tiles.add(at(id));
            }
            if (stop.holds()) {
                break;
            }
        }
        return tiles;
    }

    static List<Object> ofType(int type) {
        List<Object> found = new ArrayList<>();
        for (int id = 1; id < 256; id++) {
            if (get(actor(id), "id") != 0 && get(actor(id), "type") == type) {
                found.add(actor(id));
            }
        }
        return found;
    }

    @Test
    public void bombBlastHitsBothSidesInItsSquareSparesSideZeroAndKillsTheGuardOnce() throws Exception {
        pause();
        Object bomber = place(3, 16, 13, 0);              // on the pickup (actor 10, side 0)
        resume();
        select(3);
        press('3');
        press('5');
        until("bomb", () -> Emulator.field(bomber, "child") != null);

        pause();
        place(3, 16, 11, 0);                               // 2 tiles off: outside radius 1
        Object hero = place(1, 15, 14, 1);                 // corner of the square: inside
        Object guard = place(11, 17, 13, 2);
        // Flag 0x100: each "died" event respawns the guard at its start while delayTicks > 0.
        put(guard, "flags", get(guard, "flags") | 0x100);
        Emulator.set("MapController", "delayTicks", 1000);
        resume();
        Emulator.display().keyPressed('5');                // sets it off
        until("hero hit, blinking", () -> get(hero, "hurtTimer") > 0);
        Emulator.display().keyReleased('5');
        until("guard freed", () -> get(guard, "id") == 0);
        Emulator.set("MapController", "delayTicks", 0);
        List<Object> respawns = ofType(21);
        assertEquals("one died event, one respawn", 1, respawns.size());
        assertEquals(1000, get(bomber, "health"));
        assertEquals(0, get(actor(9), "mode"));            // the enemy mine 2 tiles off
        assertEquals(0, get(actor(10), "mode"));
        assertEquals(2, slot(bomber, 2));                  // one charge per bomb
        pause();
        Emulator.call(map(), "removeFromMap", respawns.get(0));
        resume();
    }

    @Test
    public void calledSoldierStepsWithNoPathToTheSelfOpeningDoorAndThrough() throws Exception {
        pause();
        Object hero = place(1, 15, 8, 1);
        Object soldier = place(12, 20, 8, 3);             // room C: the closed door (18,7-9) leaves no path
        Object ai = Emulator.get("GameScreen2.world.session.behavior");
        List<Integer> walk = new ArrayList<>();
        // Called as a pursuing ally calls it (alertNearby), again each time it stops pursuing.
        for (long end = System.currentTimeMillis() + 20000; at(12) / 100 > 17 && System.currentTimeMillis() < end; ) {
            Emulator.call(ai, "setTarget", soldier, hero);
            resume();
            walk.addAll(track(12, 20000, () -> get(soldier, "aiState") != 1 || at(12) / 100 < 18));
            pause();
        }
        int column = at(12) / 100;
        put(soldier, "target", null);
        put(soldier, "aiState", 0);
        put(soldier, "waypointIndex", 0);                        // back on its patrol's first waypoint
        place(12, 20, 3, 2);
        place(1, 5, 8, 1);
        resume();
        // Its own claim on the tile it steps to does not stop it; next to the door, the door opens.
        assertEquals(walk.toString(), 17, column);
    }

    @Test
    public void heroesWalkTileByTileAreBlockedByWallsAnd0SwitchesHero() throws Exception {
        pause();
        place(1, 5, 8, 1);
        place(2, 2, 9, 1);
        place(3, 2, 7, 1);
        resume();
        select(1);
        for (int id : new int[] {2, 3, 1}) {
            press('0');
            assertEquals(id, selected());
        }
        Emulator.sleep(300);

        step(1, Emulator.LEFT, 408);                      // a tap: one tile
        // Held up: tile by tile to the wall of row 4 (pushed < 15 ticks: then hero t0 would hug it).
        Emulator.display().keyPressed(Emulator.UP);
        List<Integer> walk = track(1, 4000, () -> at(1) == 405);
        Emulator.sleep(300);
        Emulator.display().keyReleased(Emulator.UP);
        assertEquals(Arrays.asList(408, 407, 406, 405), walk);
        until("standing", () -> idle(1));
        assertEquals(405, at(1));

        press('0');
        Emulator.sleep(300);
        step(2, Emulator.RIGHT, 309);
        assertEquals(405, at(1));
    }

    @Test
    public void itemSlotKeysPickAnd5UsesSpeedLureAndArrowsAlongTheFacing() throws Exception {
        pause();
        Object hero = place(1, 4, 8, 1);
        Object archer = place(2, 2, 10, 1);
        resume();
        select(1);
        step(1, Emulator.RIGHT, 508);

        press('1');
        assertEquals(1, get(hero, "index"));
        press('5');
        until("speed", () -> get(hero, "speed") == 4);
        assertEquals(-1, slot(hero, 1));

        press('3');
        assertEquals(2, get(hero, "index"));
        int lures = slot(hero, 2);
        press('5');
        until("lure steered", () -> Emulator.getInt("ActorRegistry.selected.type") == 19);
        assertEquals(6, Emulator.getInt("ActorRegistry.selected.centerX"));   // ahead of the hero
        press('5');
        until("control back", () -> Emulator.get("ActorRegistry.selected") == hero);
        assertEquals(lures - 1, slot(hero, 2));

        select(2);
        step(2, Emulator.RIGHT, 310);
        press('7');
        assertEquals(3, get(archer, "index"));
        int arrows = slot(archer, 3);
        press('5');
        until("arrow", () -> !ofType(31).isEmpty());
        Object arrow = ofType(31).get(0);
        List<Integer> flight = track(get(arrow, "id"), 2000, () -> get(arrow, "mode") == 2);
        assertTrue(flight.toString(), flight.size() >= 3 && flight.get(0) % 100 == 10);
        for (int i = 1; i < flight.size(); i++) {
            assertEquals(flight.toString(), flight.get(i - 1) + 100, (int) flight.get(i));
        }
        until("arrow gone", () -> ofType(31).isEmpty());
        assertEquals(arrows - 1, slot(archer, 3));

        // a use command for no actor (id 0) is dropped
        Object command = Emulator.create("Message");
        put(command, "type", 0x40000000);
        put(command, "arg2", 3);
        Emulator.call(Emulator.get("GameScreen2.world.session.combat"), "handleCommand", command);
    }

    @Test
    public void lastRemoteBombKeepsItsSlotChosenSo5SetsItOff() throws Exception {
        pause();
        Object bomber = place(3, 8, 6, 1);
        ((byte[]) Emulator.field(bomber, "slots"))[2] = 1;   // the last bomb
        resume();
        select(3);
        press('3');
        press('5');
        until("bomb", () -> Emulator.field(bomber, "child") != null);
        Object bomb = Emulator.field(bomber, "child");
        Emulator.sleep(300);
        assertEquals(0, slot(bomber, 2));
        assertEquals(2, get(bomber, "index"));
        step(3, Emulator.DOWN, 807);
        step(3, Emulator.DOWN, 808);                       // out of the blast
        press('5');
        until("bomb gone", () -> Emulator.field(bomber, "child") == null && get(bomb, "id") == 0);
    }

    @Test
    public void rulesSidesAndPathFinderOnTheLevelMap() {
        // Sides: 0 neutral, 1 heroes, 2 enemies, 3 a hero's bomb or ball.
        int[][] pairs = {{1, 2}, {2, 1}, {3, 1}, {3, 2}, {1, 1}, {2, 2}, {0, 1}, {2, 0}};
        for (int i = 0; i < pairs.length; i++) {
            Object hostile = Emulator.call("Config", "areHostile", pairs[i][0], pairs[i][1]);
            assertEquals(Arrays.toString(pairs[i]), i < 4, hostile);
        }
        Object finder = Emulator.create("PathFinder", map());
        // The pool at (14..15, 5..6) lies between (14,4) and (14,7): the shortest way is west of it.
        int[][] path = (int[][]) Emulator.call(finder, "findPath", 14, 4, 14, 7, 1);
        assertArrayEquals(new int[][] {{13, 4}, {13, 5}, {13, 6}, {13, 7}, {14, 7}}, path);
        // (5,2) lies inside solid wall: no way in from the west room.
        assertNull(Emulator.call(finder, "findPath", 5, 8, 5, 2, 1));
    }

    @Test
    public void soldierPatrolsSeesAHeroChasesItRoundThePoolAndShootsItDead() throws Exception {
        select(1);
        pause();
        Object soldier = place(12, 20, 10, 2);
        put(soldier, "waypointIndex", 1);                        // heading for waypoint (20,12), then (21,12)
        resume();
        List<Integer> patrol = track(12, 3300, () -> false);
        assertEquals(Arrays.asList(2010, 2011, 2012, 2112), patrol.subList(0, 4));

        pause();
        place(12, 14, 4, 2);
        Object hero = place(2, 15, 7, 3);                 // in sight, beyond the pool
        put(hero, "health", 150);
        resume();
        until("seen", () -> Emulator.field(soldier, "target") == hero);
        // Both ways round the pool are shortest: either runs beside it to row 7, then it shoots.
        List<Integer> chase = track(12, 15000, () -> get(hero, "mode") == 2);
        assertEquals(1404, (int) chase.get(0));
        assertTrue(chase.toString(), chase.contains(1306) || chase.contains(1606));
        assertEquals(7, chase.get(chase.size() - 1) % 100);
        List<Integer> pool = Arrays.asList(1405, 1406, 1505, 1506);
        for (int i = 1; i < chase.size(); i++) {
            int move = Math.abs(chase.get(i) - chase.get(i - 1));
            assertTrue(chase.toString(), (move == 1 || move == 100) && !pool.contains(chase.get(i)));
        }
        assertEquals(0, get(hero, "health"));
        // A hurt hero is selected (the view follows it), so its death ends the game.
        assertSame(hero, Emulator.get("ActorRegistry.selected"));
        until("game over", () -> Emulator.getInt("GameScreen2.sceneId") == 2);
    }
}
