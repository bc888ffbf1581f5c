import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts GameMID in MicroEmulator's headless host, as the phone does, and drives its
 * canvas with the key codes GameScreen.keyPressed reads.
 */
public final class Phone {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    public static final int KEY_1 = 49, KEY_3 = 51, KEY_5 = 53;

    public interface Condition {
        boolean holds();
    }

    public static GameScreen game;

    /** Starts the MIDlet and waits for its canvas. */
    public static GameScreen start() {
        GameMID.instance = null;
        Headless.main(new String[] {"--appclassloader", "system", "GameMID"});
        waitFor("the canvas", 10000, () -> GameMID.instance != null && Display.getDisplay(GameMID.instance).getCurrent() instanceof GameScreen);
        game = (GameScreen) Display.getDisplay(GameMID.instance).getCurrent();
        return game;
    }

    /** Boots to the main menu, skipping the intro with the right soft key. */
    public static GameScreen startToMenu() {
        start();
        waitFor("the intro", 20000, () -> game.screenState == 2 && !game.transitioning);
        press(RIGHT_SOFT);
        waitFor("the main menu", 1500, () -> game.screenState == 4);
        return game;
    }

    /** Ends the game loop, as the exit row does, and waits until the MIDlet is destroyed. */
    public static void stop() {
        game.running = false;
        waitFor("the MIDlet to be destroyed", 5000, () -> destroyed());
    }

    public static boolean destroyed() {
        return MIDletBridge.getMIDletContext(GameMID.instance) == null;
    }

    public static void waitFor(String what, long millis, Condition condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(5);
        }
    }

    /**
     * Presses and releases a key between two ticks, and returns once the game loop has read it.
     */
    public static void press(int keyCode) {
        sleep(100);
        game.keyPressed(keyCode);
        waitFor("the key to be read", 2000, () -> !game.anyKeyHeld);
        game.keyReleased(keyCode);
    }

    /** Holds a key down until the condition holds, then releases it. */
    public static void holdUntil(int keyCode, String what, long millis, Condition condition) {
        sleep(100);
        game.keyPressed(keyCode);
        try {
            waitFor(what, millis, condition);
        } finally {
            game.keyReleased(keyCode);
        }
    }

    /** Waits out a few ticks of the game loop. */
    public static void ticks(int count) {
        sleep(count * 70L);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
