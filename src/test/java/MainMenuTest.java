/*
 * Checks main menu navigation after a fresh boot with no save: the cursor wraps at both ends and
 * skips the Continue row. The credits, sound and publisher rows each open their screen (states 7,
 * 8 and 9) and return to the menu with the right soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MainMenuTest {

    private GameScreen game;

    @Before
    public void boot() {
        game = Phone.startToMenu();
    }

    @After
    public void stop() {
        Phone.stop();
    }

    @Test
    public void cursorWrapsAndSkipsContinueWithoutASave() {
        assertEquals(0, game.cursor);
        Phone.press(Phone.DOWN);
        // DOWN from row 0 lands on row 2, skipping row 1.
        assertEquals(2, game.cursor);
        Phone.press(Phone.UP);
        assertEquals(0, game.cursor);
        Phone.press(Phone.UP);
        assertEquals(5, game.cursor);
        Phone.press(Phone.DOWN);
        assertEquals(0, game.cursor);
    }

    @Test
    public void helpSoundAndPublisherScreensOpenAndReturn() {
        // Each DOWN below starts from the row chosen before, so the three screens are rows in
        // order after the first row.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.OK);
        Phone.waitFor("the credits", 1000, () -> game.screenState == 7);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the menu", 1000, () -> game.screenState == 4);

        Phone.press(Phone.DOWN);
        Phone.press(Phone.OK);
        Phone.waitFor("the sound screen", 1000, () -> game.screenState == 8);
        // RIGHT turns sound on and LEFT turns it off.
        Phone.press(Phone.RIGHT);
        assertTrue(game.soundOn);
        Phone.press(Phone.LEFT);
        assertFalse(game.soundOn);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the menu", 1000, () -> game.screenState == 4);

        Phone.press(Phone.DOWN);
        Phone.press(Phone.OK);
        Phone.waitFor("the publisher screen", 1000, () -> game.screenState == 9);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the menu", 1000, () -> game.screenState == 4);
    }
}
