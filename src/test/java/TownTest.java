/*
 * JUnit tests that play the game by simulated phone key presses and then check fields of the
 * running GameScreen. Each test boots the game behind the gates and enters map 7 at (80, 144) with
 * story step 4. It then sets gold and inventory slots directly before pressing keys. The buy and
 * continueGame helpers repeat the shop and main-menu key sequences. The tests cover buying and
 * selling in the shop, and the pause-menu save as restored by continue.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TownTest {

    private GameScreen game;

    @Before
    public void boot() {
        game = Phone.startBehindTheGates();
    }

    @After
    public void stop() {
        Phone.stop();
    }

    /** At the shop keeper: buys the listed rows (0 small potion, 3 attack elixir) and leaves. */
    private void buy(int... rows) {
        Phone.press(Phone.OK);
        Phone.press(Phone.OK);
        for (int row : rows) {
            while (game.cursor < row) {
                Phone.press(Phone.DOWN);
            }
            Phone.press(Phone.OK);
        }
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, game.moveState);
    }

    @Test
    public void shopBuysWithEnoughGoldAndSellsAtTheShownPrice() {
        Phone.enterMap(7, 80, 144, 0, 4);
        // Slots 0 and 1 are filled, so the bought item lands in slot 2. Twenty gold covers exactly
        // one purchase, which leaves 0 and makes the second OK buy nothing.
        game.gold = 20;
        game.itemIds[0] = 11;
        game.itemCounts[0] = 1;
        game.potionCounts[1] = 1;
        game.itemIds[1] = 3;
        game.itemCounts[1] = 1;

        Phone.press(Phone.OK);
        assertEquals(4, game.moveState);
        Phone.press(Phone.OK);
        assertEquals(1, game.shopMode);
        Phone.press(Phone.OK);
        assertEquals(0, game.gold);
        assertEquals(10, game.itemIds[2]);
        assertEquals(1, game.itemCounts[2]);
        Phone.press(Phone.OK);
        assertEquals(0, game.gold);
        assertEquals(1, game.itemCounts[2]);

        // the right soft key backs out of the shop without pausing
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, game.shopMode);
        assertFalse(game.menuOpen);
        // DOWN picks the sell entry. Selling slot 0 (id 11) earns 5, for 25 gold, and also clears
        // potion bar entry 1. The next sale adds 1, for 26.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.OK);
        assertEquals(2, game.shopMode);
        Phone.press(Phone.OK);
        assertEquals(25, game.gold);
        assertEquals(-1, game.itemIds[0]);
        assertEquals(0, game.potionCounts[1]);
        Phone.press(Phone.OK);
        assertEquals(26, game.gold);

        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, game.shopMode);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, game.moveState);
        assertFalse(game.menuOpen);
    }

    private void continueGame() {
        Phone.pauseToMainMenu();
        Phone.press(Phone.DOWN);
        assertEquals(1, game.cursor);
        Phone.press(Phone.OK);
        // Cursor row 1 is continue. The wait ends once the map screen is shown in play and no
        // transition is running.
        Phone.waitFor("the map", 5000, () -> game.screenState == 5 && game.gameState == 1 && !game.transitioning);
    }

    @Test
    public void pauseMenuSavesAndContinueRestoresTheGame() throws Exception {
        Phone.enterMap(7, 80, 144, 0, 4);
        game.gold = 640;
        // The 640 gold drops to 620 here. That is the amount checked after continue, so it is what
        // the save holds.
        buy(0);
        // one potion id in two slots, as a sale and a later buy leave it
        game.itemIds[1] = 10;
        game.itemCounts[1] = 1;
        game.maxHp = 60;

        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(game.menuOpen);
        Phone.press(Phone.LEFT_SOFT);
        assertFalse(game.menuOpen);
        Phone.press(Phone.RIGHT_SOFT);
        // From the reopened pause menu, DOWN then LEFT_SOFT saves. The check is subState 1 and one
        // record in band_save.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(1, game.subState);
        RecordStore store = RecordStore.openRecordStore("band_save", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(game.menuOpen);

        // These purchases spend all 620 gold after the save. Continue must therefore bring back
        // the saved state, not this one.
        buy(0, 3);
        assertEquals(0, game.gold);
        assertEquals(2, game.potionCounts[0]);
        continueGame();
        assertEquals(7, game.mapId);
        assertEquals(80, game.playerX);
        assertEquals(144, game.playerY);
        assertEquals(4, game.storyStep);
        assertEquals(620, game.gold);
        assertEquals(6, game.attack);
        assertEquals(10, game.itemIds[0]);
        assertEquals(1, game.itemCounts[0]);
        assertArrayEquals(new byte[] {2, 0, 0}, game.potionCounts);

        // a new game empties the potion bar with the slots
        Phone.pauseToMainMenu();
        Phone.newGame();
        assertEquals(-1, game.itemIds[0]);
        assertArrayEquals(new byte[] {0, 0, 0}, game.potionCounts);
        // The new game resets max HP to 50. Continue then shows 60, so starting a new game leaves
        // the save untouched.
        assertEquals(50, game.maxHp);
        // and leaving it continues with the saved max HP
        continueGame();
        assertEquals(60, game.maxHp);

        // Switching the display to another Form takes the game off screen. The game must then open
        // its pause menu within one second.
        Display.getDisplay(GameMID.instance).setCurrent(new Form("call"));
        Phone.waitFor("the pause menu", 1000, () -> game.menuOpen);
    }
}
