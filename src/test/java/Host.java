import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts Driver in MicroEmulator's headless host, waits on it, paints its canvases
 * and ends what a test left running.
 */
final class Host
{
    // MenuCanvas states, as MenuCanvas numbers them.
    static final int ANIMATING = 1, MAIN_MENU = 2, GAME_OVER = 3, STARTING = 4, HELP = 6,
            HELP_ANIM = 7, HELP_CREDITS = 8;

    /** Starts a new Driver through the host and waits until its start screen is shown. */
    static Driver launch()
    {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Driver"});
        final Driver driver = (Driver) MIDletBridge.getCurrentMIDlet();
        waitFor("start screen shown", () -> driver.getDisplay().getCurrent() == driver.menu);
        return driver;
    }

    /** Stops the timers and music that a test left running. */
    static void end(Driver driver)
    {
        if (driver == null) return;
        if (driver.menu != null && driver.menu.timer != null) driver.menu.timer.cancel();
        GameScreen game = driver.game;
        if (game != null && game.timer != null)
        {
            game.timer.cancel();
            game.musicPlayer.close();
        }
    }

    static void waitFor(String what, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out waiting for: " + what, System.currentTimeMillis() < end);
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    static int state(MenuCanvas menu)
    {
        return (Integer) get(menu, "state");
    }

    static Object get(Object target, String name)
    {
        try
        {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    /** Paints the canvas into an image and returns its pixels as 0xRRGGBB, row by row. */
    static int[] paint(Canvas canvas)
    {
        int w = canvas.getWidth(), h = canvas.getHeight();
        Image image = Image.createImage(w, h);
        if (canvas instanceof MenuCanvas) ((MenuCanvas) canvas).paint(image.getGraphics());
        else ((GameScreen) canvas).paint(image.getGraphics());
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; i++) rgb[i] &= 0xffffff;
        return rgb;
    }

    static int pixel(Canvas canvas, int[] rgb, int x, int y)
    {
        return rgb[y * canvas.getWidth() + x];
    }

    /** True when some pixel of the rectangle has the colour. */
    static boolean has(Canvas canvas, int[] rgb, int x, int y, int w, int h, int color)
    {
        for (int j = y; j < y + h; j++)
            for (int i = x; i < x + w; i++)
                if (pixel(canvas, rgb, i, j) == color) return true;
        return false;
    }

    /**
     * From the start screen or GAME OVER: select leads to the level menu, where the level is
     * chosen and selected; returns the game once its ticks run.
     */
    static GameScreen playLevel(final Driver driver, int level)
    {
        final MenuCanvas menu = driver.menu;
        menu.keyPressed(-5);
        waitFor("level menu", () -> state(menu) == MAIN_MENU);
        for (int i = 0; i < level; i++) menu.keyPressed(-2);
        menu.keyPressed(-5);
        waitFor("game running", () -> driver.game != null && driver.game.frame > 0);
        return driver.game;
    }

    /**
     * A loaded level whose ticks are stopped, whose music is stopped and whose remaining notes are
     * skipped, with empty sprite, shot and effect tables, so a test can call update() itself.
     */
    static GameScreen frozenLevel(Driver driver, int level) throws Exception
    {
        GameScreen game = playLevel(driver, level);
        game.timer.cancel();
        Thread.sleep(100);
        game.musicPlayer.stop();
        game.waveIndex = game.timeline.getNoteCount();
        java.util.Arrays.fill(game.spriteTypes, (byte) -1);
        java.util.Arrays.fill(game.shotTypes, (byte) -1);
        java.util.Arrays.fill(game.effectTypes, (byte) -1);
        game.spriteCursor = 0;
        game.playerX = 80;
        game.playerY = 150;
        return game;
    }

    /** Puts a 16x16 sprite of the type into the slot. */
    static void sprite(GameScreen game, int slot, int type, int x, int y)
    {
        game.spriteX[slot] = x;
        game.spriteY[slot] = y;
        game.spriteWidth[slot] = 16;
        game.spriteHeight[slot] = 16;
        game.spriteTypes[slot] = (byte) type;
    }

    /** One tick in which a sprite of channel 1 lands on the ship. */
    static void hitShip(GameScreen game)
    {
        sprite(game, 0, 1, game.playerX, game.playerY);
        game.update();
    }
}
