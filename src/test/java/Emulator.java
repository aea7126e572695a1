/*
 * Launches MicroEmulator's headless host on GameMidlet with in-memory record stores and app.jad's
 * properties, then keeps the MIDlet's class loader, which every reflective helper uses to resolve
 * game class names, so start must run before type, get, set, call or create. Key helpers push
 * codes into the emulator's DisplayAccess with fixed pauses, and waitUntil polls a condition until
 * it holds or its deadline passes. get walks static fields, instance fields and array indices
 * along a path; the other helpers set fields, call methods and build objects by name.
 */
import java.awt.image.BufferedImage;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the game's MIDlet in-process under MicroEmulator's headless host (one per test JVM) and
 * drives it: keys go in through the emulator's display, state is read by reflection through the
 * MIDlet's own class loader, since the emulator loads the game classes itself.
 */
final class Emulator {
    /**
     * The named keys use these negative codes, while keypad digits go through the same press and
     * hold methods as their character codes, such as '5'.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    private static ClassLoader loader;

    static void start() {
        Headless.main(new String[] {"--rms", "memory", "--propertiesjad", "app.jad", "--logCallLocation", "false",
                "GameMidlet"});
        // type() hands this loader to Class.forName, so game classes can only be looked up once
        // start has run.
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    /** Starts the game, answers the sound question with "off" and waits for the intro scene. */
    static void startToIntro() {
        start();
        // stateOfLogo gives -1 for any screen other than GameScreen, so the wait goes on until
        // that screen reports state 2.
        waitUntil("sound question", () -> stateOfLogo() == 2);
        press(RIGHT_SOFT);
        waitUntil("game canvas", () -> "GameCanvas".equals(current()));
        // The constants come first in these equals calls because get returns null while any part
        // of a path is unset, and null then reads as not ready.
        waitUntil("intro", () -> Boolean.FALSE.equals(get("GameCanvas.showingSplash"))
                && Integer.valueOf(0).equals(get("GameScreen2.sceneId")) && get("GameScreen2.screenGraphics") != null);
    }

    private static int stateOfLogo() {
        Object screen = display().getCurrent();
        return screen != null && screen.getClass().getName().equals("GameScreen") ? (Integer) field(screen, "state") : -1;
    }

    /** Starts the game and the level from the intro, then waits for the opening to hand over control. */
    static void startToLevel() {
        startToIntro();
        sleep(400);
        press('5');
        waitUntil("level", () -> Integer.valueOf(1).equals(get("GameScreen2.sceneId")));
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static String current() {
        Object displayable = display().getCurrent();
        return displayable == null ? null : displayable.getClass().getName();
    }

    /**
     * Each press keeps the key down 120 ms and waits another 120 ms after release, so a call takes
     * at least 240 ms and back-to-back presses never overlap.
     */
    static void press(int code) {
        display().keyPressed(code);
        sleep(120);
        display().keyReleased(code);
        sleep(120);
    }

    static void hold(int code, int millis) {
        display().keyPressed(code);
        sleep(millis);
        display().keyReleased(code);
        sleep(120);
    }

    static BufferedImage screen() {
        return (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * The deadline is 20 s after the call. The condition is tested before the deadline check, so
     * one that holds on the last poll still passes. Any exception from the condition, such as a
     * NullPointerException from getInt on an unset path, counts as not yet. Timing out throws an
     * AssertionError, which JUnit reports as a failed test.
     */
    static void waitUntil(String what, Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (Exception e) {
                // not there yet
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(50);
        }
    }

    static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static Class<?> type(String name) {
        try {
            // Passing true runs the class's static initializers inside the emulator's loader.
            return Class.forName(name, true, loader);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Follows a path such as "ActorRegistry.actors[1].centerX": a game class, then fields and array
     * indices. Null anywhere along the path gives null.
     */
    static Object get(String path) {
        // For "ActorRegistry.actors[1].centerX" the parts are ActorRegistry, actors[1] and
        // centerX: the first step reads the static field actors, the inner loop takes element 1
        // with Array.get, and the next step reads centerX on that element. Several indices in one
        // part, as in a[1][2], are taken in turn. A path that is only a class name gives null.
        String[] parts = path.split("\\.");
        Object value = null;
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i];
            int bracket = part.indexOf('[');
            String name = bracket < 0 ? part : part.substring(0, bracket);
            value = i == 1 ? staticField(type(parts[0]), name) : field(value, name);
            while (bracket >= 0 && value != null) {
                int end = part.indexOf(']', bracket);
                value = Array.get(value, Integer.parseInt(part.substring(bracket + 1, end)));
                bracket = part.indexOf('[', end);
            }
            if (value == null) {
                return null;
            }
        }
        return value;
    }

    static int getInt(String path) {
        // A null path result throws a NullPointerException here, which waitUntil treats as not
        // ready.
        return ((Number) get(path)).intValue();
    }

    static Object staticField(Class<?> type, String name) {
        try {
            // Only the named class is searched, not its superclasses as in field.
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Object field(Object object, String name) {
        // Walks from the object's own class up through its superclasses, so the nearest
        // declaration of the name wins; any other reflection error stops the walk at once.
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        throw new RuntimeException("no field " + name);
    }

    static void set(String className, String name, Object value) {
        try {
            Field field = type(className).getDeclaredField(name);
            field.setAccessible(true);
            // The null receiver requires a static field; Field.set unwraps a boxed value such as
            // an Integer for a primitive field.
            field.set(null, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls a static method (or, with a target object, an instance method) by name and argument count. */
    static Object call(Object target, String name, Object... args) {
        // A String target is read as a class name and gives a static call, so a String can never
        // be the receiver. Methods match on name and parameter count only, the class before its
        // superclasses, and anything the method throws comes back wrapped in a RuntimeException.
        Class<?> type = target instanceof String ? type((String) target) : target.getClass();
        for (Class<?> t = type; t != null; t = t.getSuperclass()) {
            for (Method method : t.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                    try {
                        method.setAccessible(true);
                        return method.invoke(target instanceof String ? null : target, args);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new RuntimeException("no method " + name);
    }

    /** Creates an instance of a game class through its public constructor with these arguments. */
    static Object create(String className, Object... args) {
        // Any declared constructor is a candidate: the first with the right parameter count is
        // made accessible and invoked.
        for (java.lang.reflect.Constructor<?> constructor : type(className).getDeclaredConstructors()) {
            if (constructor.getParameterTypes().length == args.length) {
                try {
                    constructor.setAccessible(true);
                    return constructor.newInstance(args);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new RuntimeException("no constructor for " + className);
    }
}
