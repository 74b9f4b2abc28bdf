/*
 * Tests levels on a live Driver, sometimes letting the level's own timer run and waiting on its
 * fields with Host.waitFor, sometimes freezing it and calling update() by hand. They cover the
 * hand-over from menu music to the level song, how notes become sprites and shots, a song running
 * out into GAME OVER and the scores kept across games. They also cover the screen built with no
 * arguments.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs 6, 7, 9, 10 and 14: loading, playing and completing levels, and the default song. */
public class GameTest
{
    private Driver driver;

    @Before
    public void launch()
    {
        driver = Host.launch();
    }

    @After
    public void end()
    {
        Host.end(driver);
    }

    @Test
    public void loadingALevelStopsTheMenuMusicAndStartsTheGame()
    {
        // The menu's player is kept so the test can check that loading a level closed it, and not
        // just dropped it from driver.player.
        Player menuMusic = driver.player;
        final GameScreen game = Host.playLevel(driver, 0);

        assertEquals(Player.CLOSED, menuMusic.getState());
        assertNull(driver.player);
        assertSame(game, driver.getDisplay().getCurrent());
        assertEquals("Pathways.mid", game.songFile);
        // Pathways.mid holds 140 notes, boomerang.mid 50.
        assertEquals(140, game.timeline.getNoteCount());
        // pendingEvents is private, so it is read through reflection.
        assertEquals(50, ((Vector) Host.get(game, "pendingEvents")).size());
        assertNotNull(game.digitImages[9]);
        assertEquals(40, game.weaponLabel.getWidth());
        assertEquals("title", 10, game.effectTypes[0]);
        // The music has started and the frame count and the note index keep growing, which shows
        // that the level's timer is calling update().
        Host.waitFor("music", () -> game.musicPlayer.getState() == Player.STARTED);
        int frame = game.frame;
        Host.waitFor("ticks", () -> game.frame > frame + 3 && game.waveIndex > 0);
    }

    @Test
    public void notesDropSpritesByPitchAndChannelAndDrumsFireShots() throws Exception
    {
        GameScreen game = Host.frozenLevel(driver, 0);
        MidiParser song = game.timeline;
        // Rewinding the note index and moving the start 1100 ms into the past makes one update
        // spawn every note that falls before 1100 ms.
        game.waveIndex = 0;
        game.startTime = System.currentTimeMillis() - 1100;
        game.update();

        assertTrue(game.waveIndex > 5);
        int shots = 0, sprites = 0;
        for (int i = 0; i < game.waveIndex; i++)
        {
            assertTrue(song.getNoteTime(i) < 1100);
            if (song.getNoteChannel(i) == 9)
            {
                // Drum notes on channel 9 fire one shot at pitch 35 or 36 and two shots at any
                // other pitch.
                shots += song.getNotePitch(i) == 35 || song.getNotePitch(i) == 36 ? 1 : 2;
                continue;
            }
            sprites++;
            boolean found = false;
            for (int s = 0; s < game.spriteTypes.length; s++)
            {
                // Other notes drop a sprite whose type is the channel and whose x is pitch * 2 -
                // 35; pitch 60, for example, lands at x 85.
                found |= game.spriteTypes[s] == song.getNoteChannel(i) && game.spriteX[s] == song.getNotePitch(i) * 2 - 35;
            }
            assertTrue("sprite for note " + i, found);
        }
        // The update has to stop at the first note timed at 1100 ms or later, unless the song has
        // run out.
        assertTrue(game.waveIndex == song.getNoteCount() || song.getNoteTime(game.waveIndex) >= 1100);
        assertEquals(sprites, count(game.spriteTypes));
        assertEquals(shots, count(game.shotTypes));

        game.keyPressed('#');
        int[] rgb = Host.paint(game);
        // The flat view draws the sprites in slot order, so the last one is on top.
        int s = game.spriteCursor;
        // The sampled pixel lies 8 pixels in from the sprite's corner and must show the palette
        // colour of its type.
        assertEquals(GameScreen.palette[game.spriteTypes[s]], Host.pixel(game, rgb, game.spriteX[s] + 8, game.spriteY[s] + 8));
    }

    private static boolean contains(byte[] types, int type)
    {
        for (int i = 0; i < types.length; i++) if (types[i] == type) return true;
        return false;
    }

    private static int count(byte[] types)
    {
        int n = 0;
        // A value of -1 marks an empty slot.
        for (int i = 0; i < types.length; i++) if (types[i] != -1) n++;
        return n;
    }

    @Test
    public void theSongsEndCompletesTheLevelAndShowsTheScores()
    {
        final GameScreen game = Host.playLevel(driver, 0);
        // Sprites fall at x 37 and more, so the ship at the left edge is never hit.
        game.playerX = 0;
        // Mode 3 is the completed level, and effect 15 goes up with it.
        Host.waitFor("level complete", () -> game.mode == 3);
        assertTrue("Level Complete", contains(game.effectTypes, 15));
        Host.waitFor("game over", () -> driver.menu != null && Host.state(driver.menu) == Host.GAME_OVER);

        assertEquals(game.score, driver.score);
        assertEquals(game.score, driver.highScore);
        assertSame(driver.menu, driver.getDisplay().getCurrent());
        // GAME OVER restarts the menu music.
        assertEquals(Player.STARTED, driver.player.getState());
        MenuCanvas menu = driver.menu;
        int[] rgb = Host.paint(menu);
        for (int row = 0; row < 3; row++)
        {
            // Three lines, 20 pixels apart and starting 12 above the middle, must each hold some
            // red.
            assertTrue("GAME OVER, Score and High Score", Host.has(menu, rgb, 0, menu.getHeight() / 2 - 12 + 20 * row, menu.getWidth(), 12, 0xff0000));
        }
    }

    /** Ends a frozen game with the score through the loss of its last life. */
    private void loseWith(GameScreen game, int score)
    {
        game.score = score;
        game.lives = 1;
        // With one life and a shield of 10, a single hit ends the game.
        game.shield = 10;
        Host.hitShip(game);
        assertEquals(Host.GAME_OVER, Host.state(driver.menu));
    }

    @Test
    public void afterAGameAnyKeyLeadsToTheLevelMenuAndTheHighScoreKeepsTheBest() throws Exception
    {
        loseWith(Host.frozenLevel(driver, 0), 500);
        assertEquals(500, driver.highScore);
        MenuCanvas menu = driver.menu;
        // Any key from GAME OVER starts the animation that leads to the level menu.
        menu.keyPressed('1');
        assertEquals(Host.ANIMATING, Host.state(menu));

        GameScreen second = Host.frozenLevel(driver, 1);
        assertEquals("Gymnopaedia.mid", second.songFile);
        loseWith(second, 120);
        // A lower score replaces the score but leaves the high score of 500.
        assertEquals(120, driver.score);
        assertEquals(500, driver.highScore);
    }

    @Test
    public void theDefaultGameScreenPlaysAPlusTekno() throws Exception
    {
        GameScreen game = new GameScreen();
        assertEquals("APlusTekno.mid", game.songFile);
        assertEquals(164, game.timeline.getNoteCount());
        assertEquals(Player.PREFETCHED, game.musicPlayer.getState());
        // Host.end only closes the player of driver.game, so this screen closes its own player.
        game.musicPlayer.close();
    }
}
