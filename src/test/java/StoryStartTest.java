/*
 * Tests the start of the story and the first pay gate, with the paid flag held false around each
 * test. A new game shows chapter 0's title, then the guide's dialog on map 9, where OK steps
 * storyStep from 0 to 4. At step 4 the pay prompt, state 9, appears. Its left soft key returns to
 * the menu while Verifier reports no payment; once it does, play goes on and smsProgress becomes
 * 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class StoryStartTest {

    private GameScreen game;

    @Before
    public void boot() {
        game = Phone.startToMenu();
        Verifier.setPaid(false);
        // smsProgress is static and outlives a test, so it is reset here.
        GameScreen.smsProgress = 0;
    }

    @After
    public void stop() {
        // Reset again afterwards, since Verifier's paid state also outlives the test.
        Verifier.setPaid(false);
        Phone.stop();
    }

    @Test
    public void newGameShowsChapterTitleThenGuideDialogOnMapNine() {
        Phone.press(Phone.OK);
        Phone.waitFor("the chapter title", 5000, () -> game.gameState == 6 && !game.transitioning);
        assertEquals(0, game.chapterIndex);
        Phone.press(Phone.OK);
        Phone.waitFor("the guide's dialog", 1000, () -> game.gameState == 1 && game.moveState == 2);
        assertEquals(9, game.mapId);
        assertNotNull(GameScreen.tileMap);
        // Layer 1 of map 9 holds 0 on the tile just above the player's start at (112, 64).
        assertEquals(0, GameScreen.tileMap.tileAt((byte) 1, 112, 48));
        for (int step = 0; step < 4; step++) {
            assertEquals(step, game.storyStep);
            final int next = step + 1;
            // Up to ten presses per step, since one step may take several presses.
            for (int i = 0; i < 10 && game.storyStep == step; i++) {
                Phone.press(Phone.OK);
            }
            Phone.waitFor("story step " + next, 1000, () -> game.storyStep == next);
        }
    }

    @Test
    public void payGateRefusesUnpaidAndGoesOnWhenPaid() {
        Phone.newGame();
        Phone.passGuideDialog();
        Phone.waitFor("the pay prompt", 1000, () -> game.gameState == 9);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the main menu", 1000, () -> game.screenState == 4);
        // Refusing leaves smsProgress at 0.
        assertEquals(0, GameScreen.smsProgress);

        Phone.newGame();
        Phone.passGuideDialog();
        Phone.waitFor("the pay prompt", 1000, () -> game.gameState == 9);
        Verifier.setPaid(true);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("play", 1000, () -> game.gameState == 1);
        assertEquals(1, GameScreen.smsProgress);
        // Three ticks later the story is still at step 4 on the map, so the prompt does not come
        // back.
        Phone.ticks(3);
        assertEquals(4, game.storyStep);
        assertEquals(1, game.gameState);

        // the main menu reads "Sms_save" back on every frame
        Phone.pauseToMainMenu();
        // Cleared in memory only; the wait passes once the menu reads the stored 1 back.
        GameScreen.smsProgress = 0;
        Phone.waitFor("the stored progress", 1000, () -> GameScreen.smsProgress == 1);
    }
}
