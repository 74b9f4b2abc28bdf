/*
 * Runs the MIDlet. startApp loops a MIDI track from the jar and shows a MenuCanvas. loadGameScreen
 * frees that player and swaps in a GameScreen for the chosen level. gameOver restarts the music
 * and returns to a MenuCanvas in its game-over state. The menu reads score and highScore when it
 * draws.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class Driver extends MIDlet
{
    /**
     * loadGameScreen sets game and clears menu, and gameOver does the reverse; startApp treats
     * either being non-null as a resume.
     */
    public GameScreen game;
    public MenuCanvas menu;
    public Display getDisplay()
    {
        return Display.getDisplay(this);
    }
    
    
    /**
     * destroyApp runs before notifyDestroyed, so the player is released before the platform is
     * told the MIDlet has finished.
     */
    public void exitMIDlet()
    {
        getDisplay().setCurrent(null);
        destroyApp(true);
        notifyDestroyed();
    }
    
    public Player player;
    public int highScore;
    /**
     * -1 means no score yet: the game-over screen hides its Score line unless score is above -1.
     */
    public int score = -1;
    
    public void startApp()
    {
        // On a resume after pauseApp the platform calls this again: the music and the screen
        // shown then are kept.
        if (menu != null || game != null) return;
        
        try
        {
            player = Manager.createPlayer(getClass().getResourceAsStream("brazil.mid"), "audio/midi");
            player.prefetch();
            // -1 loops the track without end. If any step throws, the menu still appears, without
            // music.
            player.setLoopCount(-1);
            player.start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        
        menu = new MenuCanvas(this);
        
        getDisplay().setCurrent(menu);
    }
    
    public void pauseApp()
    {
        Logger.logDebug("Pausing!");
    }
    
    public void exitMidlet()
    {
        Logger.logDebug("Exiting!");
    }
    
    public void destroyApp(boolean unconditional)
    {
        Logger.logDebug("Destroying");
        try
        {
            if (player != null)
            {
                player.stop();
                player.deallocate();
                player.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public void gameOver()
    {
        if (score > highScore) highScore = score;
        
        try
        {
            player = Manager.createPlayer(getClass().getResourceAsStream("brazil.mid"), "audio/midi");
            player.prefetch();
            player.setLoopCount(-1);
            player.start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        
        // 3 is the value of MenuCanvas's GAME_OVER state.
        menu = new MenuCanvas(this, 3);
        
        getDisplay().setCurrent(menu);
        game = null;
    }
    
    public void loadGameScreen(String level)
    {
        loadGameScreen(level, 0, 0);
        
    }
    
    public void loadGameScreen(String level, int ballX, int ballY)
    {
        // The menu music is freed before the game is built. A null player throws here and is
        // caught, so the game still loads.
        try
        {
            player.stop();
            player.deallocate();
            player.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        player = null;
        
        try
        {
            // The level name becomes a resource name, e.g. Pathways gives Pathways.mid.
            game = new GameScreen(level + ".mid");
            game.driver = this;
            
            Display.getDisplay(this).setCurrent(game);
            
            // Dropping the menu and requesting a collection frees memory before the game starts.
            // An OutOfMemoryError in this block ends the MIDlet through fatalError.
            menu = null;
            System.gc();
            
            // Hands over the position where the loading ball stopped; the one-argument overload
            // passes 0, 0.
            game.playerX = ballX;
            game.playerY = ballY;
            
            Thread.sleep(500);
            
            game.start();
        }
        catch (OutOfMemoryError e)
        {
            fatalError("Out of Memory", new Exception("out of memroy"));
        }
        catch (InterruptedException e)
        {
            fatalError("Error Loading", e);
        }
    }
    
    /**
     * Reports the error and its cause, then ends the MIDlet.
     */
    public void fatalError(String message, Exception cause)
    {
        Logger.logInfo("Fatal error: " + message);
        cause.printStackTrace();
        exitMIDlet();
    }
}
