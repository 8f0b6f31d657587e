import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the built MIDlet jar in MicroEmulator with no window, as the phone does: the game's classes
 * come from the emulator's MIDlet class loader, so they see their own resources. Keys go to the
 * canvas as the device's key codes; the game's state is read from its static fields.
 */
final class Phone {
    /**
     * These are the key codes the canvas receives for the arrows, fire and soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * The jar must be built before the tests run.
     */
    static final File JAR = new File("target/gloft-tosp.jar");

    final MIDlet midlet;
    final ClassLoader loader;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
        // Every lookup goes through this loader, so reads and writes reach the game's own statics
        // and no other copy.
        this.loader = midlet.getClass().getClassLoader();
    }

    /** Starts GloftTOSP: a fresh class loader gives it fresh statics; the record store stays. */
    static Phone start() throws Exception {
        // The MIDlet running now is remembered, so a leftover from an earlier start is not taken
        // for the new one.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        List<String> args = new ArrayList<String>();
        // Records are kept in files, as on the phone, so they outlive the MIDlet.
        args.add("--rms");
        args.add("file");
        args.add(JAR.getAbsolutePath());
        Headless.main(args.toArray(new String[0]));
        long until = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < until) {
            MIDlet now = MIDletBridge.getCurrentMIDlet();
            if (now != null && now != before && now.getClass().getName().equals("GloftTOSP")) {
                Phone phone = new Phone(now);
                // The MIDlet counts as started only once its canvas field is set. The loop polls
                // for up to 10 seconds.
                if (phone.get("GloftTOSP", "canvas") != null) {
                    return phone;
                }
            }
            Thread.sleep(20);
        }
        throw new IllegalStateException("GloftTOSP did not start");
    }

    /** Deletes the emulator's record stores, so a test starts with no saved progress. */
    static void clearRecords() {
        // This removes the whole .microemulator folder under the user's home, not only the record
        // stores.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    private static void delete(File file) {
        File[] inside = file.listFiles();
        if (inside != null) {
            for (File f : inside) {
                delete(f);
            }
        }
        // The contents are deleted first, because a folder must be empty before it can be deleted.
        file.delete();
    }

    /** Starts the game, takes it to the main menu with sound off and ends its loop there. */
    static Phone halted() throws Exception {
        Phone phone = start().toMenu(false);
        phone.halt();
        return phone;
    }

    /** Ends the game loop and waits until the emulator has destroyed the MIDlet. */
    void halt() throws Exception {
        set("GameCanvas", "running", Boolean.FALSE);
        // The wait gives up after 5 seconds without failing.
        long until = System.currentTimeMillis() + 5000;
        while (MIDletBridge.getCurrentMIDlet() == midlet && System.currentTimeMillis() < until) {
            Thread.sleep(10);
        }
    }

    /** Calls a static method of the game's class with int, boolean and object arguments. */
    Object call(String cls, String name, Object... args) throws Exception {
        return callIn(type(cls), null, name, args);
    }

    /** Calls a method of one of the game's objects, as call does. */
    Object callOn(Object target, String name, Object... args) throws Exception {
        return callIn(target.getClass(), target, name, args);
    }

    private Object callIn(Class<?> cls, Object target, String name, Object... args) throws Exception {
        // This takes the first declared method with a matching name and argument count, so
        // overloads of the same arity are not told apart and inherited methods are not found.
        // invoke unboxes primitive arguments.
        for (Method m : cls.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(cls.getName() + "." + name);
    }

    Class<?> type(String name) throws Exception {
        // Passing true runs the class's static initializers if it is not yet loaded.
        return Class.forName(name, true, loader);
    }

    Object get(String cls, String field) throws Exception {
        Field f = type(cls).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    int num(String cls, String field) throws Exception {
        return ((Number) get(cls, field)).intValue();
    }

    void set(String cls, String field, Object value) throws Exception {
        Field f = type(cls).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    Object field(Object target, String field) throws Exception {
        // getDeclaredField on the runtime class finds no field that a superclass declares.
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(target);
    }

    void setField(Object target, String field, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    /**
     * Waits for the sound prompt, answers it and waits for the main menu; one more frame lets
     * the menu's setup (setState sets gameState first) finish.
     */
    Phone toMenu(boolean sound) throws Exception {
        await(29, 30);
        // LEFT_SOFT answers yes to sound and RIGHT_SOFT answers no.
        press(sound ? LEFT_SOFT : RIGHT_SOFT);
        await(5, 30);
        frames(1);
        return this;
    }

    /** From the main menu: new game, the story skipped, the first hero, into play. */
    Phone toPlay() throws Exception {
        // Row 0 is new game.
        while (num("GameCanvas", "menuSel") != 0) {
            press(DOWN);
        }
        press(FIRE);
        // The confirmation (29) appears only when progress is saved.
        if (state() == 29) {
            press(LEFT_SOFT);
        }
        await(18, 10);
        press(RIGHT_SOFT);
        await(16, 10);
        press(RIGHT_SOFT);
        await(3, 10);
        press(FIRE);
        await(11, 20);
        frames(75);
        return this;
    }

    int state() throws Exception {
        return num("GameCanvas", "gameState");
    }

    /** Presses and releases one key, as a short press on the keypad. */
    void press(int key) throws Exception {
        // The press and the release each get two frames, so updateKeys sees them in separate
        // frames.
        hold(key);
        frames(2);
        release(key);
        frames(2);
    }

    void hold(int key) throws Exception {
        key("keyPressed", key);
    }

    void release(int key) throws Exception {
        key("keyReleased", key);
    }

    private void key(String name, int key) throws Exception {
        Object canvas = get("GloftTOSP", "canvas");
        // The key event goes to the canvas as if the device sent it.
        Method m = type("GameCanvas").getDeclaredMethod(name, int.class);
        m.setAccessible(true);
        m.invoke(canvas, key);
    }

    /** Waits for the game loop to run n frames (80 ms each at least). */
    void frames(int n) throws Exception {
        // frameStart changes once a frame, so each change counts as one frame seen.
        long last = ((Long) get("GameCanvas", "frameStart")).longValue();
        // Each frame is allowed 200 ms plus 2 seconds overall. On timeout the method returns
        // without failing.
        long until = System.currentTimeMillis() + 200L * n + 2000;
        for (int seen = 0; seen < n && System.currentTimeMillis() < until; Thread.sleep(5)) {
            long now = ((Long) get("GameCanvas", "frameStart")).longValue();
            if (now != last) {
                last = now;
                seen++;
            }
        }
    }

    /** Waits until the game reaches the state, or fails after the given number of seconds. */
    void await(int gameState, int seconds) throws Exception {
        // Unlike frames, this throws on timeout and names the state the game was in.
        long until = System.currentTimeMillis() + seconds * 1000L;
        while (state() != gameState) {
            if (System.currentTimeMillis() > until) {
                throw new AssertionError("state " + state() + ", waited for " + gameState);
            }
            Thread.sleep(10);
        }
    }
}
