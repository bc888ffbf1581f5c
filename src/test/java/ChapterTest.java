/*
 * Tests what follows a chapter end: the next chapter's title and then the map, or the brick
 * minigame that comes after step 66. passChapterEnd places the player on map 5 at the given story
 * step, waits for the chapter-end state 5 until counter reaches 54, and presses OK. The step
 * decides which state comes next, and the minigame tests then play the paddle or shorten the
 * board.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ChapterTest {

    private GameScreen game;

    @Before
    public void boot() {
        game = Phone.startBehindTheGates();
    }

    @After
    public void stop() {
        Phone.stop();
    }

    /** Runs the chapter-end bars of the step and presses a key once they are closed. */
    private void passChapterEnd(int storyStep) {
        Phone.enterMap(5, 160, 192, 1, storyStep);
        Phone.waitFor("the chapter end", 2000, () -> game.gameState == 5);
        // counter reaching 54 marks the bars as fully closed.
        Phone.waitFor("the closed bars", 5000, () -> game.counter == 54);
        Phone.press(Phone.OK);
    }

    @Test
    public void chapterEndShowsTheNextTitleThenTheMap() {
        passChapterEnd(24);
        // Step 24 leads to the title, state 6, for chapter 1; the next OK returns to the map at
        // step 25.
        assertEquals(6, game.gameState);
        assertEquals(1, game.chapterIndex);
        Phone.press(Phone.OK);
        assertEquals(1, game.gameState);
        assertEquals(25, game.storyStep);
    }

    @Test
    public void minigamePaddleStaysOnTheBoardAndThreeLostBallsEndIt() {
        passChapterEnd(66);
        // Step 66 leads instead to the minigame, state 7, at step 67.
        assertEquals(7, game.gameState);
        assertEquals(67, game.storyStep);
        // ballX[49] is the paddle and ballX[48] the ball; the paddle stops at areaX on the left
        // and 32 short of the right edge. Three more ticks show that it stays at each stop.
        Phone.holdUntil(Phone.LEFT, "the left edge", 3000, () -> game.ballX[49] == game.areaX);
        Phone.ticks(3);
        assertEquals(game.areaX, game.ballX[49]);
        Phone.holdUntil(Phone.RIGHT, "the right edge", 3000, () -> game.ballX[49] == game.areaX + game.areaWidth - 32);
        Phone.ticks(3);
        assertEquals(game.areaX + game.areaWidth - 32, game.ballX[49]);

        // keep the paddle away from the ball
        long end = System.currentTimeMillis() + 60000;
        while (game.gameState == 7 && System.currentTimeMillis() < end) {
            // Moves the paddle toward the half away from the ball and holds until the ball crosses
            // the middle or the game ends.
            int key = game.ballX[48] < game.areaX + game.areaWidth / 2 ? Phone.RIGHT : Phone.LEFT;
            Phone.holdUntil(key, "the ball to cross", 10000, () -> game.gameState != 7
                    || (game.ballX[48] < game.areaX + game.areaWidth / 2) != (key == Phone.RIGHT));
        }
        // Three lost balls leave no lives and lead to game over, state 3.
        assertEquals(0, game.lives);
        assertEquals(3, game.gameState);
    }

    @Test
    public void breakingTheLastBrickMovesTheStoryToTheChapterEnd() {
        passChapterEnd(66);
        // the board as it stands with one brick left, the first in the ball's way
        for (int i = 0; i < 48; i++) {
            // Entries 0 to 47 are bricks; only brick 44 is kept alive.
            game.ballAlive[i] = i == 44;
        }
        Phone.waitFor("the last brick", 10000, () -> game.storyStep == 68);
        // Step 68 brings back the chapter end, state 5.
        assertEquals(5, game.gameState);
    }
}
