/*
 * Checks the MIDlet's lifecycle: pausing, destroying, exiting, resuming during a level, and ending
 * when a tick throws. Standard output and error are sent into a buffer once the launch is done, so
 * the tests can search the log text, and both streams are put back before the timers are stopped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Jobs 11 and 12: pause, destroy and exit, and the end of the MIDlet on a fatal error. */
public class LifecycleTest
{
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private PrintStream out, err;
    private Driver driver;

    @Before
    public void capture()
    {
        driver = Host.launch();
        out = System.out;
        err = System.err;
        // The streams flush on every write, so the text is already in the buffer when the
        // assertions read it.
        System.setOut(new PrintStream(output, true));
        System.setErr(new PrintStream(output, true));
    }

    @After
    public void restore()
    {
        System.setOut(out);
        System.setErr(err);
        Host.end(driver);
    }

    @Test
    public void pauseIsLoggedAndExitReleasesTheMusicAndEndsTheMIDlet()
    {
        driver.pauseApp();
        assertTrue(output.toString().contains("Pausing!"));

        Player music = driver.player;
        driver.destroyApp(true);
        assertEquals(Player.CLOSED, music.getState());
        // destroyApp closes the menu music but leaves the MIDlet current; only exitMIDlet removes
        // it.
        assertSame("destroyApp alone leaves the MIDlet running", driver, MIDletBridge.getCurrentMIDlet());

        driver.exitMIDlet();
        assertNotSame(driver, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void aResumeKeepsTheRunningGame() throws Exception
    {
        GameScreen game = Host.playLevel(driver, 0);
        // Going through MIDletAccess runs the emulator's pause and resume path instead of calling
        // Driver directly.
        MIDletAccess access = MIDletBridge.getMIDletAccess(driver);
        access.pauseApp();
        access.startApp();
        assertSame(game, driver.getDisplay().getCurrent());
        assertNull("no menu music over the level", driver.player);
    }

    @Test
    public void anErrorInATickIsReportedAndEndsTheMIDlet() throws Exception
    {
        GameScreen game = Host.frozenLevel(driver, 0);
        // Emptying the note table makes the next update throw a NullPointerException, which must
        // be logged with "Died in tick" and must end the MIDlet.
        game.timeline.notes = null;
        game.update();

        assertTrue(output.toString().contains("Died in tick"));
        assertTrue(output.toString().contains("NullPointerException"));
        assertNotSame(driver, MIDletBridge.getCurrentMIDlet());
    }
}
