/*
 * Drives whole battles through Phone. Each test boots a new game past the pay gates, places the
 * player with Phone.enterMap and sets stats straight on the GameScreen so the outcome is fixed. It
 * then walks until a random battle starts and presses keys to choose skills or items. The asserts
 * cover rewards and the level-up, which skills a story step offers, the cap on the attack buff,
 * potion use from the item bar, defeat, enemy stats from a scripted roll, and the boss fight that
 * ends on the clear screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BattleTest {

    /**
     * Set fresh by boot before each test; stop ends the loop and fails the test if the game
     * printed stack traces from its own code.
     */
    private GameScreen game;

    @Before
    public void boot() {
        game = Phone.startBehindTheGates();
    }

    @After
    public void stop() {
        Phone.stop();
    }

    /** A row of open ground on the old man's field, away from its edges. */
    private void toField(int storyStep) {
        // Map 2 at (160, 272), facing right (direction 3); walkUntilBattle turns at x 128 and 352,
        // so the row must stay open between them.
        Phone.enterMap(2, 160, 272, 3, storyStep);
    }

    /** From the command bar, opens the skill list and moves to a row. */
    private void chooseSkill(int row) {
        // Panel 0 is the command bar; waiting for the transition to end as well makes the OK press
        // land after the battle screen has opened.
        Phone.waitFor("the player's turn", 10000, () -> game.battlePanel == 0 && !game.transitioning);
        Phone.press(Phone.OK);
        for (int i = 0; i < row; i++) {
            Phone.press(Phone.DOWN);
        }
    }

    @Test
    public void randomBattleWonGivesRewardsAndLevelsUp() {
        toField(4);
        // Attack and defence are set on the game so the fight does not depend on the new game's
        // starting stats.
        game.attack = 20;
        game.defense = 40;
        // Eleven points short of the threshold; the asserts below expect the win to reach it and
        // leave experience at exactly 0.
        game.experience = game.experienceNeeded - 11;
        int gold = game.gold;
        Phone.walkUntilBattle();
        // Read once the battle screen is up, so the wait below can spot the first blow by
        // comparing against it.
        int enemyHp = game.enemyHp;

        // before the old man's quest only the first skill is offered
        chooseSkill(1);
        // One DOWN still leaves the cursor on row 0, so at story step 4 the list holds a single
        // row.
        assertEquals(0, game.cursor);
        Phone.press(Phone.OK);
        // Ends as soon as the blow lands or the battle is over, whichever comes first.
        Phone.waitFor("the hit", 10000, () -> game.enemyHp < enemyHp || game.gameState != 2);
        Phone.attackUntilOver();

        // moveState 3 is the open dialog box, which must hold battleLog.
        Phone.waitFor("the rewards", 3000, () -> game.gameState == 1 && !game.transitioning && game.moveState == 3);
        assertEquals(game.battleLog, Phone.dialogText());
        assertTrue(game.gold > gold);
        assertEquals(0, game.experience);
        // After the level-up, attack and defence have each risen by one from 20 and 40, and HP is
        // full at the new maximum of 60.
        assertEquals(800, game.experienceNeeded);
        assertEquals(60, game.maxHp);
        assertEquals(60, game.hp);
        assertEquals(21, game.attack);
        assertEquals(41, game.defense);
    }

    @Test
    public void oldMansQuestOffersTheSecondSkill() {
        // Map 2 at (224, 240), facing up at story step 10; the asserts below check that item 10 in
        // the first slot is used up and that the level stays 1.
        Phone.enterMap(2, 224, 240, 0, 10);
        game.itemIds[0] = 10;
        game.itemCounts[0] = 1;
        game.potionCounts[0] = 1;
        Phone.press(Phone.OK);
        Phone.waitFor("the quest", 1000, () -> game.storyStep > 10);
        assertEquals(1, game.level);
        assertEquals(0, game.itemCounts[0]);

        toField(25);
        game.attack = 20;
        game.defense = 40;
        Phone.walkUntilBattle();
        // Two DOWN presses stop on row 1, so after the quest the list holds exactly two skills,
        // and selectedItem follows the cursor.
        chooseSkill(2);
        assertEquals(1, game.cursor);
        assertEquals(1, game.selectedItem);
        // Back to the basic attack before confirming, so that attackUntilOver can finish the
        // fight.
        Phone.press(Phone.UP);
        Phone.press(Phone.OK);
        Phone.attackUntilOver();
    }

    @Test
    public void buffRaisesTheBattleCopyAtMostThreeAboveTheBaseStat() {
        toField(25);
        // At level 5 the list holds six rows (it scrolls to row 5 below); row 3 is the buff.
        game.level = 5;
        game.attack = 15;
        game.defense = 40;
        Phone.walkUntilBattle();
        for (int use = 1; use <= 4; use++) {
            chooseSkill(3);
            Phone.press(Phone.OK);
            // battleAtk, the battle copy, gains one per use up to three: uses 1 to 4 give 16, 17,
            // 18 and 18.
            assertEquals(15 + Math.min(use, 3), game.battleAtk);
        }
        // six skills: the list scrolls down to the last one and back up to the first
        chooseSkill(5);
        assertEquals(5, game.selectedItem);
        for (int i = 0; i < 5; i++) {
            Phone.press(Phone.UP);
        }
        // Five UP presses from row 5 reach row 0 without wrapping, so the scrolled list scrolls
        // back too.
        assertEquals(0, game.selectedItem);
        Phone.press(Phone.OK);
        Phone.attackUntilOver();
        Phone.waitFor("the map", 3000, () -> game.gameState == 1 && !game.transitioning);
        // The base attack is still 15 after the battle, so the buff changed only battleAtk.
        assertEquals(15, game.attack);
    }

    @Test
    public void boughtPotionHealsAndLeavesBarAndInventoryOneLower() {
        // Map 7 at (80, 144), facing up; OK, OK, DOWN, OK, OK buys one potion of the second kind,
        // raising potionCounts[1] to 2, and two right soft presses leave.
        Phone.enterMap(7, 80, 144, 0, 4);
        game.gold = 100;
        Phone.press(Phone.OK);
        Phone.press(Phone.OK);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.OK);
        Phone.press(Phone.OK);
        assertEquals(2, game.potionCounts[1]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);

        toField(4);
        game.hp = 10;
        game.defense = 40;
        Phone.walkUntilBattle();
        Phone.waitFor("the player's turn", 10000, () -> game.battlePanel == 0);
        // RIGHT then OK opens panel 2, the item bar; the next OK uses its first entry.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.OK);
        assertEquals(2, game.battlePanel);
        Phone.press(Phone.OK);
        // The potion heals two thirds of 50: in integer division 2 * 50 / 3 is 33, so HP goes from
        // 10 to 43.
        assertEquals(10 + 2 * 50 / 3, game.hp);
        assertEquals(1, game.potionCounts[1]);
        // The first inventory slot holds item 11 with count 1, matching the one potion left in
        // potionCounts[1].
        assertEquals(11, game.itemIds[0]);
        assertEquals(1, game.itemCounts[0]);
    }

    @Test
    public void defeatShowsGameOverAndAnyKeyReturnsToTheMenu() {
        toField(4);
        // With 1 HP, the enemy's first blow ends the fight; state 3 is game over.
        game.hp = 1;
        Phone.walkUntilBattle();
        chooseSkill(0);
        Phone.press(Phone.OK);
        Phone.waitFor("game over", 15000, () -> game.gameState == 3 && !game.transitioning);
        // KEY_3 serves here as the "any key" that leaves the game over screen.
        Phone.press(Phone.KEY_3);
        Phone.waitFor("the main menu", 1000, () -> game.screenState == 4);
    }

    @Test
    public void strongEnemyStartsWithItsFullHpAndSurvivesAWeakBlow() {
        // Map 1 at (160, 160), facing right; holding RIGHT walks on until the scripted roll starts
        // a battle.
        Phone.enterMap(1, 160, 160, 3, 25);
        game.defense = 90;
        // the roll, then type 6 and level 2 + 3
        game.random = Phone.randomStartingWith(1, 6, 2);
        Phone.holdUntil(Phone.RIGHT, "the battle", 3000, () -> game.gameState == 2);
        assertEquals(6, game.enemyType);
        assertEquals(5, game.enemyLevel);
        // An enemy of type 6 at level 5 starts with 140 HP, as both current and maximum.
        assertEquals(140, game.enemyHp);
        assertEquals(140, game.enemyMaxHp);
        chooseSkill(0);
        Phone.press(Phone.OK);
        // Panel 4 is the enemy's turn; the wait also ends if the battle is over, which the asserts
        // below rule out.
        Phone.waitFor("the enemy's turn", 10000, () -> game.battlePanel == 4 || game.gameState != 2);
        assertEquals(2, game.gameState);
        // More than 100 HP is left after one blow from the new game's attack.
        assertTrue(game.enemyHp > 100);
    }

    @Test
    public void bossAtStepNinetyFiveLeadsToTheClearScreenAndComesBackInANewGame() {
        // Fights the boss twice: the first time it is beaten in battle and the clear screen is
        // left with KEY_5; the second time its HP is set to 1 first and the screen is left with
        // the right soft key. After the first round a new game is started so the boss map can be
        // entered again.
        for (int key : new int[] {Phone.KEY_5, Phone.RIGHT_SOFT}) {
            // the second round's blow of at most 6 * 5 - 30 leaves the boss exactly 0 HP
            game.attack = (byte) (key == Phone.KEY_5 ? 20 : 5);
            game.defense = 90;
            // Map 5 at story step 95 starts the boss battle on arrival, with no walking.
            Phone.enterMap(5, 160, 192, 1, 95);
            Phone.waitFor("the boss", 3000, () -> game.gameState == 2 && !game.transitioning);
            // The boss has 127 HP and 30 attack and defence, while battleAtk and battleDef copy
            // the player's stats when the fight starts.
            assertEquals(127, game.enemyHp);
            assertEquals(127, game.enemyMaxHp);
            assertEquals(game.attack, game.battleAtk);
            assertEquals(90, game.battleDef);
            assertEquals(30, game.battleEnemyAtk);
            assertEquals(30, game.battleEnemyDef);
            if (key == Phone.RIGHT_SOFT) {
                game.enemyHp = 1;
            }
            Phone.attackUntilOver();
            Phone.waitFor("the clear screen", 3000, () -> game.gameState == 4 && !game.transitioning);
            Phone.press(key);
            Phone.waitFor("the main menu", 1000, () -> game.screenState == 4);
            // the menu's own art (176 x 60) again, not the battle strip
            assertEquals(176, game.images[20].getWidth());
            if (key == Phone.KEY_5) {
                Phone.newGame();
            }
        }
    }
}
