/*
 * Tests walking and talking on the map after a new game with the first pay gate marked passed and
 * the guide's dialog run through to story step 4. tap holds a direction only until a walk starts
 * and then waits for it to end, so one tap moves one 16-pixel tile. The tests cover held walking
 * against a wall and the scrolling camera, an exit and a door that load other maps, talking with
 * OK, the old man's story steps, the quest hint key and the status screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MapPlayTest {

    private GameScreen game;

    @Before
    public void boot() {
        game = Phone.startToMenu();
        // Set before newGame so that play goes on past step 4, where StoryStartTest shows the pay
        // prompt at progress 0.
        GameScreen.smsProgress = 1;
        Phone.newGame();
        Phone.passGuideDialog();
    }

    @After
    public void stop() {
        Phone.stop();
    }

    /** A short tap walks one tile; the walk ends on the tile grid. */
    private void tap(int key) {
        Phone.holdUntil(key, "a walk", 1000, () -> game.moving);
        Phone.waitFor("the walk to end", 1000, () -> !game.moving && !game.transitioning);
    }

    @Test
    public void heldDirectionWalksTileByTileUntilAWall() {
        // One tap moves the player 16 pixels left from the start at (112, 64).
        tap(Phone.LEFT);
        assertEquals(96, game.playerX);
        assertEquals(64, game.playerY);
        Phone.holdUntil(Phone.LEFT, "the west wall", 3000, () -> game.playerX == 16);
        // Four more ticks with the key released show that the wall at x 16 holds the player.
        Phone.ticks(4);
        assertEquals(16, game.playerX);

        Phone.enterMap(5, 160, 192, 3, 4);
        int cameraX = GameScreen.cameraX;
        tap(Phone.RIGHT);
        assertEquals(176, game.playerX);
        // On map 5 the camera follows the player, so one tile to the right scrolls it by 16 as
        // well.
        assertEquals(cameraX + 16, GameScreen.cameraX);
    }

    @Test
    public void exitsLoadTheMapTheyName() {
        Phone.enterMap(9, 48, 176, 1, 4);
        // The exit below (48, 176) on map 9 leads to map 5 at (48, 272), where layer 1 holds 2 on
        // the tile above the arrival.
        Phone.holdUntil(Phone.DOWN, "the exit", 2000, () -> game.transitioning);
        Phone.waitFor("the walk to end", 3000, () -> !game.moving && !game.transitioning);
        assertEquals(5, game.mapId);
        assertEquals(48, game.playerX);
        assertEquals(272, game.playerY);
        assertEquals(2, GameScreen.tileMap.tileAt((byte) 1, 48, 240));

        // a faced door opens on the first tick the player stands still in front of it
        Phone.holdUntil(Phone.UP, "the door", 2000, () -> game.playerY == 256 && !game.moving);
        Phone.waitFor("map 9", 3000, () -> game.mapId == 9 && !game.transitioning);
        assertEquals(48, game.playerX);
        assertEquals(176, game.playerY);
        // Back on map 9, layer 1 holds 1 on the tile below the arrival.
        assertEquals(1, GameScreen.tileMap.tileAt((byte) 1, 48, 192));

        // an exit taken on a tick whose battle roll succeeds starts no battle
        Phone.enterMap(1, 48, 384, 2, 4);
        // The first rolls return 1; the wait ends on either a battle or the finished walk, so the
        // assert shows which one happened.
        game.random = Phone.randomStartingWith(1, 1, 1);
        Phone.holdUntil(Phone.LEFT, "the exit", 2000, () -> game.transitioning);
        Phone.waitFor("the walk to end", 3000, () -> game.gameState == 2 || !game.moving && !game.transitioning);
        assertEquals(1, game.gameState);
        assertEquals(2, game.mapId);
        assertEquals(0, GameScreen.tileMap.tileAt((byte) 1, 224, 224));
    }

    @Test
    public void okTalksToTheFacedNpcAndTheOldManMovesTheStoryOn() {
        // OK at the start opens the dialog box, moveState 3, with chatLines[5].
        Phone.press(Phone.OK);
        assertEquals(3, game.moveState);
        assertEquals(game.chatLines[5], Phone.dialogText());
        Phone.closeDialog();

        // the press that starts the scene shows its first line; the next press steps it
        Phone.enterMap(2, 224, 240, 0, 4);
        Phone.press(Phone.OK);
        // The old man's scene runs in moveState 2 and moves the story from step 4 to 5, showing
        // guideText[5].
        Phone.waitFor("the old man's dialog", 1000, () -> game.moveState == 2);
        assertEquals(5, game.storyStep);
        assertEquals(game.guideText[5], Phone.dialogText());
        Phone.press(Phone.OK);
        assertEquals(6, game.storyStep);
    }

    @Test
    public void questHintAndStatusScreen() {
        // At step 4, KEY_1 shows questHints[0] in the dialog box.
        Phone.press(Phone.KEY_1);
        assertEquals(3, game.moveState);
        assertEquals(game.questHints[0], Phone.dialogText());
        Phone.closeDialog();
        // KEY_3 opens the status screen (inMenu); after three ticks OK closes it again.
        Phone.press(Phone.KEY_3);
        assertTrue(game.inMenu);
        Phone.ticks(3);
        Phone.press(Phone.OK);
        assertFalse(game.inMenu);
    }
}
