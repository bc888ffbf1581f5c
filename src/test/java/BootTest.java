/*
 * Checks the boot sequence: the splash, logo and intro reach the main menu by themselves, the
 * right soft key cuts the intro short, and the menu's exit row ends the game loop and destroys the
 * MIDlet. Teardown calls Phone.stop only while the MIDlet is still alive, since the exit test
 * destroys it itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class BootTest {

    private GameScreen game;

    @After
    public void stop() {
        if (!Phone.destroyed()) {
            Phone.stop();
        }
    }

    @Test
    public void splashLogoAndIntroLeadToTheMainMenuByThemselves() {
        game = Phone.start();
        // Samples every 5 ms and records each screenState only when it changes, so the list shows
        // order, not duration; the final add records the menu.
        List<Integer> seen = new ArrayList<Integer>();
        long end = System.currentTimeMillis() + 30000;
        while (game.screenState != 4 && System.currentTimeMillis() < end) {
            if (seen.isEmpty() || seen.get(seen.size() - 1) != game.screenState) {
                seen.add((int) game.screenState);
            }
            Phone.sleep(5);
        }
        seen.add((int) game.screenState);
        assertEquals(Arrays.asList(0, 1, 2, 4), seen);
    }

    @Test
    public void rightSoftKeySkipsTheIntro() {
        game = Phone.start();
        Phone.waitFor("the intro", 20000, () -> game.screenState == 2 && !game.transitioning);
        Phone.press(Phone.RIGHT_SOFT);
        // left alone, the intro scrolls for about four seconds
        Phone.waitFor("the main menu", 1500, () -> game.screenState == 4);
    }

    @Test
    public void exitRowEndsTheLoopAndDestroysTheMidlet() {
        game = Phone.startToMenu();
        Phone.press(Phone.UP);
        // UP from row 0 wraps to the last row, row 5, the exit.
        assertEquals(5, game.cursor);
        Phone.press(Phone.OK);
        Phone.waitFor("the MIDlet to be destroyed", 3000, () -> Phone.destroyed());
        assertFalse(game.running);
    }
}
