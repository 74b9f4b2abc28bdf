/*
 * Tests the ship's controls and the rules of play on level 0, which Host.frozenLevel leaves with
 * its ticks stopped, its tables empty and the ship at x 80, y 150. Each test sets GameScreen
 * fields or fills sprite and shot slots, calls update() once per tick itself, and then reads the
 * public fields. The setup launches a fresh Driver for every test, and the teardown cancels
 * whatever timers and music are still running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Job 8, the controls, and the rules of play, on a loaded level whose ticks the test runs. */
public class GameRulesTest
{
    private Driver driver;
    private GameScreen game;

    @Before
    public void load() throws Exception
    {
        driver = Host.launch();
        game = Host.frozenLevel(driver, 0);
    }

    @After
    public void end()
    {
        Host.end(driver);
    }

    @Test
    public void numberKeysAndArrowsSteerInEightDirections()
    {
        // Each row is a key code, the expected dx and the expected dy; the digits follow the
        // keypad layout, so '1' gives (-1, -1) and '9' gives (1, 1), while codes -1 to -4 steer
        // along a single axis.
        int[][] keys = {{'1', -1, -1}, {'2', 0, -1}, {'3', 1, -1}, {'4', -1, 0}, {'6', 1, 0}, {'7', -1, 1},
            {'8', 0, 1}, {'9', 1, 1}, {-1, 0, -1}, {-2, 0, 1}, {-3, -1, 0}, {-4, 1, 0}};
        for (int[] key : keys)
        {
            game.keyPressed(key[0]);
            assertEquals("dx of key " + key[0], key[1], game.playerDX);
            assertEquals("dy of key " + key[0], key[2], game.playerDY);
            assertTrue(game.moving);
            // Releasing the key must clear moving, so each row is checked on its own and nothing
            // carries over into the next key.
            game.keyReleased(key[0]);
            assertFalse(game.moving);
        }

        // Code -4 gives dx 1, and one tick moves the ship from x 80 to 81, so the ship travels one
        // pixel per tick.
        game.keyPressed(-4);
        game.update();
        assertEquals(81, game.playerX);
        // '1' is pressed without releasing -4 and replaces its direction: x goes 81 to 80 and y
        // goes 150 to 149.
        game.keyPressed('1');
        game.update();
        assertEquals(80, game.playerX);
        assertEquals(149, game.playerY);
        game.keyPressed('x');
        // The assertion checks only that dx plus dy is 0 after a key missing from the table.
        assertEquals("an unmapped key only stops the ship", 0, game.playerDX + game.playerDY);
    }

    @Test
    public void shieldDrainsTheHullAndKeysCycleWeaponAndView()
    {
        // Both '5' and -5 raise the shield, and each is held for one tick before release.
        for (int key : new int[] {'5', -5})
        {
            game.keyPressed(key);
            assertTrue(game.firing);
            game.update();
            game.keyReleased(key);
            assertFalse(game.firing);
        }
        // After those two ticks with the shield up, the hull stands at 48.
        assertEquals(48, game.hull);
        game.hull = 0;
        game.keyPressed('5');
        assertFalse("no shield with an empty hull", game.firing);

        // The weapon changes on the release of '0', not on the press, going 1, 2, 3, 4 and then
        // wrapping to 0, so the level starts at 0.
        for (int level : new int[] {1, 2, 3, 4, 0})
        {
            game.keyReleased('0');
            assertEquals(level, game.weaponLevel);
        }
        game.keyPressed('#');
        assertEquals(1, game.viewMode);
        game.keyPressed('*');
        assertEquals(2, game.viewMode);
    }

    @Test
    public void aSpriteOnTheShipCostsShieldUnlessImmuneOrShielded()
    {
        // The first hit takes the shield to 40, starts the immunity count at -16 and removes the
        // sprite.
        Host.hitShip(game);
        assertEquals(40, game.shield);
        assertEquals(-16, game.hitTimer);
        assertEquals(-1, game.spriteTypes[0]);

        Host.hitShip(game);
        assertEquals("immune", 40, game.shield);
        assertEquals("the sprite stays while immune", 1, game.spriteTypes[0]);

        // With immunity cleared and the shield up, a hit costs no shield but still removes the
        // sprite.
        game.hitTimer = 0;
        game.firing = true;
        Host.hitShip(game);
        assertEquals("shielded", 40, game.shield);
        assertEquals(-1, game.spriteTypes[0]);
    }

    @Test
    public void aLostShieldCostsALifeAndTheLastLifeEndsTheGame()
    {
        // A hit on a shield of 10 costs a life, which leaves 2 here, refills shield and hull, and
        // puts effect 11 into slot 0.
        game.shield = 10;
        game.hull = 3;
        game.score = 70;
        Host.hitShip(game);
        assertEquals(2, game.lives);
        assertEquals(game.maxShield, game.shield);
        assertEquals(game.maxHull, game.hull);
        assertEquals("Death For You", 11, game.effectTypes[0]);

        // On the last life the hit switches the menu to GAME OVER and hands the score of 70 on as
        // both score and high score.
        game.lives = 1;
        game.shield = 10;
        game.hitTimer = 0;
        Host.hitShip(game);
        assertEquals(Host.GAME_OVER, Host.state(driver.menu));
        assertEquals(70, driver.score);
        assertEquals(70, driver.highScore);
    }

    /** Puts a shot of the type into slot 0. */
    private void shot(int type, int x, int y, int width, int height)
    {
        game.shotX[0] = x;
        game.shotY[0] = y;
        game.shotWidth[0] = width;
        game.shotHeight[0] = height;
        // A life of 20 is enough for the shot to last through the single tick each test runs.
        game.shotLife[0] = 20;
        game.shotTypes[0] = (byte) type;
    }

    @Test
    public void shotsThatHitScoreTenAndEverySixteenthHitLeavesAPowerUp()
    {
        for (int hit = 1; hit <= 16; hit++)
        {
            // The sprite covers x 40 to 55 and y 60 to 75, so the 3x3 shot at 45, 65 lies inside
            // it, and every round consumes the shot.
            Host.sprite(game, 5, 2, 40, 60);
            shot(1, 45, 65, 3, 3);
            game.update();
            assertEquals(-1, game.shotTypes[0]);
            // The fifteenth hit scores nothing and turns the sprite into power-up 105, leaving the
            // score at 140; the sixteenth then scores and brings it to 150.
            if (hit == 15)
            {
                assertEquals(105, game.spriteTypes[5]);
                assertEquals(140, game.score);
            }
            else
            {
                assertEquals(-1, game.spriteTypes[5]);
                assertEquals(hit < 15 ? hit * 10 : 150, game.score);
            }
        }
    }

    @Test
    public void aWideShotHitsWithItsFarEndAndNothingBelowIt()
    {
        // Four dots in a row, 18 wide and 3 high, as weapon level 3 fires them sideways.
        shot(4, 42, 100, 18, 3);
        // This sprite spans x 56 to 71 and y 90 to 105, and the shot spans x 42 to 59 and y 100 to
        // 102, so they overlap at x 56 to 59.
        Host.sprite(game, 7, 3, 56, 90);
        // This sprite starts at y 110, below the shot's last row at 102, so it is left standing.
        Host.sprite(game, 8, 3, 40, 110);
        game.update();
        assertEquals("the far dot hits", -1, game.spriteTypes[7]);
        assertEquals(10, game.score);
        assertEquals("below the shot", 3, game.spriteTypes[8]);
    }

    @Test
    public void powerUpsRestoreShieldHullOrWeapon()
    {
        // Type 100 adds 25 to the shield (10 becomes 35), and type 104 fills it to the maximum.
        game.shield = 10;
        Host.sprite(game, 0, 100, game.playerX, game.playerY);
        game.update();
        assertEquals(35, game.shield);
        Host.sprite(game, 0, 104, game.playerX, game.playerY);
        game.update();
        assertEquals(game.maxShield, game.shield);

        game.hull = 40;
        Host.sprite(game, 0, 106, game.playerX, game.playerY);
        game.update();
        assertEquals(game.maxHull, game.hull);

        // Type 115 raises the weapon from 3 to 4, and a second one at 4 leaves the level unchanged
        // while still being used up.
        game.weaponLevel = 3;
        for (int i = 0; i < 2; i++)
        {
            Host.sprite(game, 0, 115, game.playerX, game.playerY);
            game.update();
            assertEquals(4, game.weaponLevel);
            assertEquals(-1, game.spriteTypes[0]);
        }
    }
}
