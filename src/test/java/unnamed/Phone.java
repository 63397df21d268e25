package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.app.Headless;

/**
 * Starts the game's MIDlet headless in this JVM (once: the start-up canvas runs once per JVM) and
 * drives it with key codes the way a player does.
 */
final class Phone {
    /**
     * The soft keys have negative codes. Moving and firing use the number-pad digits 2, 8, 4, 6
     * and 5.
     */
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int UP = '2';
    static final int DOWN = '8';
    static final int LEFT = '4';
    static final int RIGHT = '6';
    static final int FIRE = '5';

    private static boolean started;

    private Phone() {}

    /**
     * All tests in a JVM share this one game, so state carries over between them. The synchronized
     * flag keeps two callers from both starting it.
     */
    static synchronized void start() {
        if (!started) {
            started = true;
            // The JAD file supplies the MIDlet's properties. The system class loader makes the
            // game's static fields the same ones the tests read.
            Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "target/garden.jad",
                "com.xendex.BEEzzz.BEEzzz2D"});
        }
    }

    /** Starts the program and answers the start-up questions: English, no sound. */
    static void toMainMenu() {
        start();
        waitFor("language menu", () -> GameMain.getCurrentItem() == 19);
        press(FIRE);
        // FIRE is pressed until the sound question shows, passing any screens in between.
        waitFor("sound question", () -> {
            if (GameMain.getCurrentItem() == 18) {
                return true;
            }
            press(FIRE);
            return false;
        });
        // The second line of the sound question is no sound.
        press(DOWN);
        press(FIRE);
        waitFor("main menu", () -> GameMain.getCurrentItem() == 0 && GameMain.getScreenState() == 1);
    }

    /** Starts a round from the main menu and closes the two start tutorials. */
    static void toRound() {
        press(FIRE);
        waitFor("tutorial", () -> GameMain.getCurrentItem() == 20);
        // Each frame is played separately so every tutorial dialog gets closed. It stops once a
        // round runs with no menu over it.
        waitFor("round", () -> {
            play(1);
            return GameMain.getScreenState() == 2 && !(Boolean) get(HandsOnCanvas.class, "menuActive");
        });
    }

    /** Plays on for the given frames, closing each tutorial dialog that opens. */
    static void play(int frames) {
        // Counting drawn frames rather than time gives the same play on a slow machine.
        int end = Graphics2.getFrameCount() + frames;
        while (Graphics2.getFrameCount() < end) {
            // Item 20 on screen state 1 is a tutorial dialog, and the left soft key closes it.
            if (GameMain.getCurrentItem() == 20 && GameMain.getScreenState() == 1) {
                press(SOFT_LEFT);
            }
            frames(1);
        }
    }

    /** A key held for a frame and let go. */
    static void press(int key) {
        hold(key, 1);
    }

    /**
     * The key goes in just after a frame was drawn, while the game loop sleeps, as a key from the
     * phone's event thread would most of the time.
     */
    static void hold(int key, int frames) {
        // Waiting one frame first makes the key arrive right after a frame was drawn.
        frames(1);
        Graphics2.handleKey(key);
        frames(frames);
        Graphics2.releaseKey(key);
        // The frame after the release lets the game see it before the next key arrives.
        frames(1);
    }

    /** Goes to menu line i, counting down from the first line. */
    static void choose(int line) {
        // DOWN is pressed until the selection reaches the line. After 30 presses the line counts
        // as absent, for example because it is hidden.
        for (int i = 0; getInt(GameMain.class, "selectedIndex") != line; i++) {
            if (i > 30) {
                throw new AssertionError("no line " + line + " in menu " + GameMain.getCurrentItem());
            }
            press(DOWN);
        }
        press(FIRE);
    }

    static void frames(int n) {
        int end = Graphics2.getFrameCount() + n;
        // The frame count advances on the game's own loop, so this waits by polling.
        waitFor(n + " frames", () -> Graphics2.getFrameCount() >= end);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) {
        // Each wait has 30 seconds of wall time. The failure message gives the start-up and menu
        // state to show where play stopped.
        long end = System.currentTimeMillis() + 30000;
        try {
            while (!condition.holds()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what + ": boot " + get(HandsOnCanvas.class, "bootState")
                        + ", start-up " + get(HandsOnCanvas.class, "elapsedMs") + " ms, frame " + Graphics2.getFrameCount()
                        + ", phase " + get(GameMain.class, "phase") + ", menu " + GameMain.getCurrentItem());
                }
                // Sleeping 1 ms lets the game thread run between checks.
                Thread.sleep(1);
            }
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Object get(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // The null target means only static fields can be read.
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int getInt(Class<?> type, String name) {
        // Number covers byte, short and int fields alike.
        return ((Number) get(type, name)).intValue();
    }

    static void set(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object call(Class<?> type, String name, Object... args) {
        for (Method method : type.getDeclaredMethods()) {
            // Methods are matched by name and argument count only, so the first overload with that
            // count wins. A null target limits this to static methods.
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                try {
                    return method.invoke(null, args);
                } catch (ReflectiveOperationException e) {
                    // The exception the game method threw is unwrapped so the failure shows it.
                    throw new AssertionError(e.getCause() != null ? e.getCause() : e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }
}
