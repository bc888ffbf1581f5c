import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Random;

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

    // what the game prints to System.err once it has started
    private static final ByteArrayOutputStream errors = new ByteArrayOutputStream();

    /** Starts the MIDlet and waits for its canvas. */
    public static GameScreen start() {
        GameMID.instance = null;
        Headless.main(new String[] {"--appclassloader", "system", "GameMID"});
        waitFor("the canvas", 10000, () -> GameMID.instance != null && Display.getDisplay(GameMID.instance).getCurrent() instanceof GameScreen);
        game = (GameScreen) Display.getDisplay(GameMID.instance).getCurrent();
        errors.reset();
        System.setErr(new PrintStream(errors, true));
        return game;
    }

    /** Boots to the main menu, skipping the intro with the right soft key. */
    public static GameScreen startToMenu() {
        start();
        waitFor("the intro", 20000, () -> game.screenState == 2 && !game.transitioning);
        press(RIGHT_SOFT);
        waitFor("the main menu", 3000, () -> game.screenState == 4);
        return game;
    }

    /** Boots and starts a new game with the three pay gates already passed, as after paying. */
    public static GameScreen startBehindTheGates() {
        startToMenu();
        GameScreen.smsProgress = 3;
        newGame();
        return game;
    }

    /** Ends the game loop, as the exit row does, and waits until the MIDlet is destroyed. */
    public static void stop() {
        game.running = false;
        waitFor("the MIDlet to be destroyed", 5000, () -> destroyed());
        if (!gameErrors().isEmpty()) {
            throw new AssertionError("the game printed exceptions:\n" + gameErrors());
        }
    }

    /** Stack trace lines from the game's own code printed since it started, such as drawScene's. */
    public static String gameErrors() {
        StringBuilder lines = new StringBuilder();
        for (String line : errors.toString().split("\n")) {
            if (line.contains("at GameScreen") || line.contains("at TileMap") || line.contains("at SpriteLayer")) {
                lines.append(line).append('\n');
            }
        }
        return lines.toString();
    }

    /** The dialog box's text, without the padding line. */
    public static String dialogText() {
        return String.join("", game.dialogLines).trim();
    }

    public static boolean destroyed() {
        return MIDletBridge.getMIDletContext(GameMID.instance) == null;
    }

    /** Starts a new game from the main menu's first row and waits for the map after the chapter title. */
    public static void newGame() {
        press(OK);
        waitFor("the chapter title", 5000, () -> game.gameState == 6 && !game.transitioning);
        press(OK);
        waitFor("the map", 1000, () -> game.gameState == 1);
    }

    /** Opens the pause menu on the map and chooses "主菜单", its last row. */
    public static void pauseToMainMenu() {
        press(RIGHT_SOFT);
        press(UP);
        press(LEFT_SOFT);
        waitFor("the main menu", 1000, () -> game.screenState == 4);
    }

    /** Steps through the guide's dialog (story steps 0 to 3) with OK. */
    public static void passGuideDialog() {
        for (int i = 0; i < 20 && game.storyStep < 4; i++) {
            press(OK);
        }
        waitFor("story step 4", 1000, () -> game.storyStep == 4);
    }

    /**
     * Moves the player as an exit does: the screen closes, the fields change while it is closed,
     * and the map loads as the transition goes on. The camera centres on the player within the map.
     */
    public static void enterMap(int mapId, int x, int y, int direction, int storyStep) {
        game.transitionStyle = 0;
        game.transitioning = true;
        ticks(2);
        game.mapId = (byte) mapId;
        game.playerX = x;
        game.playerY = y;
        game.moveDirection = (byte) direction;
        game.moveState = 0;
        game.moving = false;
        boolean oneScreen = mapId == 7 || mapId == 9;
        GameScreen.cameraX = oneScreen ? 0 : Math.max(0, Math.min(x - 80, 480 - 176));
        GameScreen.cameraY = oneScreen ? 0 : Math.max(0, Math.min(y - 96, 480 - 220));
        game.storyStep = storyStep;
        game.dialogIndex = storyStep;
        waitFor("the map " + mapId, 5000, () -> !game.transitioning);
    }

    /** Walks back and forth along a row of a field map until a random battle starts. */
    public static void walkUntilBattle() {
        long end = System.currentTimeMillis() + 60000;
        while (game.gameState != 2) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no random battle");
            }
            int key = game.playerX < 240 ? RIGHT : LEFT;
            int turnAt = key == RIGHT ? 352 : 128;
            holdUntil(key, "a battle or the turn", 10000, () -> game.gameState == 2 || game.playerX == turnAt);
        }
        waitFor("the battle screen", 3000, () -> !game.transitioning);
    }

    /** Chooses the first skill, the basic attack, until the battle ends. */
    public static void attackUntilOver() {
        while (game.gameState == 2) {
            waitFor("the player's turn", 10000, () -> game.gameState != 2 || (game.battlePanel == 0 && !game.transitioning));
            if (game.gameState == 2) {
                press(OK);
                press(OK);
                waitFor("the attack", 1000, () -> game.battlePanel != 1);
            }
        }
    }

    /** A Random whose nextInt() gives these values first, for the game's next rolls. */
    public static Random randomStartingWith(int... values) {
        return new Random() {
            private int next;

            @Override
            public int nextInt() {
                return next < values.length ? values[next++] : super.nextInt();
            }
        };
    }

    /** Presses OK until the dialog box closes. */
    public static void closeDialog() {
        waitFor("the dialog", 3000, () -> !game.transitioning && game.moveState == 3);
        for (int i = 0; i < 20 && game.moveState == 3; i++) {
            press(OK);
        }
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
