/*
 * Tests the menu canvas: the looping music at launch, the three rows of the start screen, help,
 * credits and the level menu with its loading animation. Each test presses keys on the canvas,
 * reads its private state through Host, and paints it into a pixel array to find the marker, the
 * text and the background colours. Start screen rows begin at y 120 and level menu rows at y 70,
 * 20 pixels apart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs 1 to 5: launch, the start screen, help, credits and the level menu. */
public class MenuTest
{
    private Driver driver;
    private MenuCanvas menu;

    @Before
    public void launch()
    {
        driver = Host.launch();
        menu = driver.menu;
    }

    @After
    public void end()
    {
        Host.end(driver);
    }

    /** The green marker is drawn on the row of the given option. */
    private boolean markerOn(int row, int top)
    {
        int[] rgb = Host.paint(menu);
        // The marker pixel sits at half the width minus 48, 7 pixels below the row's top; row 1 of
        // the start screen, for example, is read at y 147.
        return Host.pixel(menu, rgb, menu.getWidth() / 2 - 48, top + 7 + row * 20) == 0x00ff00;
    }

    @Test
    public void launchPlaysTheTuneInALoopAndShowsTheStartScreen()
    {
        assertEquals(Player.STARTED, driver.player.getState());
        // A loop count of -1 makes the tune repeat without end.
        assertEquals(-1, Host.get(driver.player, "iLoopCount"));
        assertSame(menu, driver.getDisplay().getCurrent());
        assertEquals(Host.STARTING, Host.state(menu));

        int[] rgb = Host.paint(menu);
        assertNotNull("splash loaded", menu.splashImage);
        assertTrue(markerOn(0, 120));
        int x = menu.getWidth() / 2;
        for (int row = 0; row < 3; row++)
        {
            // Each row needs some white in a 40 by 15 box starting at the middle of the screen.
            assertTrue("text on row " + row, Host.has(menu, rgb, x, 120 + row * 20, 40, 15, 0xffffff));
        }
        assertEquals(0x000000, Host.pixel(menu, rgb, 5, menu.getHeight() - 5));
    }

    @Test
    public void markerMovesOverTheThreeRowsAndStopsAtTheEnds()
    {
        // '8' moves down like -2, so this goes from row 0 to row 1, the two -2 presses stop at row
        // 2, and '2' and the two -1 presses come back and stop at row 0.
        menu.keyPressed('8');
        assertTrue(markerOn(1, 120));
        menu.keyPressed(-2);
        menu.keyPressed(-2);
        assertEquals(2, menu.menuIndex);
        assertTrue(markerOn(2, 120));
        menu.keyPressed('2');
        menu.keyPressed(-1);
        menu.keyPressed(-1);
        assertEquals(0, menu.menuIndex);
        assertTrue(markerOn(0, 120));
        menu.keyPressed('3');
        assertEquals("an unmapped key does nothing", Host.STARTING, Host.state(menu));
    }

    @Test
    public void helpShowsTheRedSquareThenInstructionsThenLeadsToTheLevelMenu()
    {
        // Selecting row 1 opens help with a red background; it switches to the instructions by
        // itself.
        menu.keyPressed(-2);
        menu.keyPressed(-5);
        assertEquals(Host.HELP_ANIM, Host.state(menu));
        assertEquals(0xff0000, menu.backgroundColor);
        Host.waitFor("instructions", () -> Host.state(menu) == Host.HELP);
        int[] rgb = Host.paint(menu);
        assertEquals(0xff0000, Host.pixel(menu, rgb, 2, 2));
        assertTrue(Host.has(menu, rgb, 0, 10, menu.getWidth(), 15, 0xffffff));

        // Any key leaves help for the blue loading animation, which then shows the level menu.
        menu.keyPressed('7');
        assertEquals(Host.ANIMATING, Host.state(menu));
        assertEquals(0x0000ff, menu.backgroundColor);
        Host.waitFor("level menu", () -> Host.state(menu) == Host.MAIN_MENU);
    }

    @Test
    public void creditsShowAndAnyKeyReturnsToTheStartScreen()
    {
        // Selecting row 2 shows the credits with no marker, and any key goes back to the start
        // screen with the marker reset to row 0.
        menu.keyPressed(-2);
        menu.keyPressed(-2);
        menu.keyPressed(-5);
        assertEquals(Host.HELP_CREDITS, Host.state(menu));
        int[] rgb = Host.paint(menu);
        assertTrue(Host.has(menu, rgb, 0, 10, menu.getWidth(), 15, 0xffffff));
        assertFalse("no marker", Host.has(menu, rgb, 0, 0, menu.getWidth(), menu.getHeight(), 0x00ff00));

        menu.keyPressed('9');
        assertEquals(Host.STARTING, Host.state(menu));
        assertEquals(0, menu.menuIndex);
    }

    @Test
    public void levelMenuChoosesALevelAndRunsTheLoadingAnimation()
    {
        menu.keyPressed(-5);
        assertEquals(Host.ANIMATING, Host.state(menu));
        // The yellow square has appeared once the animation has reached step 10.
        Host.waitFor("yellow square", () -> menu.animStep >= 10);
        int[] rgb = Host.paint(menu);
        assertTrue(Host.has(menu, rgb, 0, 0, menu.getWidth(), menu.getHeight(), 0xffff00));
        Host.waitFor("level menu", () -> Host.state(menu) == Host.MAIN_MENU);

        menu.keyPressed(-1);
        assertEquals(0, menu.menuIndex);
        // -2 and then '8' leave the marker on row 1, so the level menu stops after its second row.
        menu.keyPressed(-2);
        menu.keyPressed('8');
        assertEquals(1, menu.menuIndex);
        rgb = Host.paint(menu);
        // The red bar lies on the second level's row at y 90, while y 75 on the first row stays
        // blue.
        assertEquals("bar on the second level", 0xff0000, Host.pixel(menu, rgb, menu.getWidth() / 2 + 40, 90));
        assertEquals(0x0000ff, Host.pixel(menu, rgb, menu.getWidth() / 2 + 40, 75));
        assertTrue(markerOn(1, 70));
        menu.keyPressed(-1);
        assertEquals(0, menu.menuIndex);

        // Selecting a level fades the background to black, moves the ball down and right, and
        // shrinks it to 0 by the time the game exists.
        menu.keyPressed(-5);
        int ballX = menu.ballX, ballY = menu.ballY;
        Host.waitFor("blue fades", () -> menu.backgroundColor == 0);
        assertTrue("ball moved", menu.ballX > ballX && menu.ballY > ballY);
        Host.waitFor("ball shrinks", () -> menu.ballSize < 15);
        Host.waitFor("level loads", () -> driver.game != null);
        assertEquals(0, menu.ballSize);
    }
}
