/*
 * Draws every non-game screen as one state machine: the splash menu with Start, Help and Credits,
 * the level list, the help and credits text, the game-over score, and the animations between them.
 * A Timer calls tick every 50 ms. tick advances the square and loading animations and repaints,
 * while keyPressed switches state and moves menuIndex. paint, tick and keyPressed share state,
 * animStep, menuIndex, backgroundColor and the ball fields. When the loading animation ends, tick
 * hands the chosen level name and ball position to the driver and drops its own references.
 */
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A simple canvas used to display a 'menu' before the game starts.
 */
public final class MenuCanvas extends Canvas {
	
    /**
     * Cancelled and set to null once loading hands off to the game; no other code shown stops it.
     */
    public Timer timer;
	public Driver driver;
    /**
     * Driver.gameOver passes the number 3 directly, so GAME_OVER must keep that value.
     */
    private static final int STARTING = 4;
    private static final int LOADING = 5;
    private static final int MAIN_MENU = 2;
    private static final int ANIMATING = 1;
    private static final int GAME_OVER = 3;
    private static final int HELP = 6;
    private static final int HELP_ANIM = 7;
    private static final int HELP_CREDITS = 8;
    
    /**
     * Grows by 2 a tick during ANIMATING and HELP_ANIM; the outer square's half-side is animStep*8
     * pixels.
     */
    public int animStep = 0;
    /**
     * Blue normally and red for the help transition. During LOADING it is decremented by 15 each
     * tick, and 0x0000ff is 255 = 17*15, so it lands exactly on the 0 that tick checks for.
     */
    public int backgroundColor = 0x0000ff;
    public Image splashImage;
    /**
     * Used by both the splash menu (0 to 2) and the level list (0 to levelNames.length-1);
     * transitions reset it to 0.
     */
    public int menuIndex = 0;
    private String[] menuItems = new String[] {"Start Game", "Help"};
    /**
     * The selected entry is passed to Driver.loadGameScreen, which appends .mid to form a resource
     * name.
     */
    public String[] levelNames = new String[] {"Pathways", "Gymnopaedia"};
    public String[] instructions = new String[] {"INSTRUCTIONS: ", "", "Use Num pad to move",
                                                    "Press five to use shield", "Press * for 3D",
                                                    "Press # for 2D", "",
                                                    "Press Any Key To Start"};
    
    public String[] credits = new String[] {"Email: ", "info@games.example", "", "Sample", "Game", "Studio", "Copyright 2007"};
    
    private int state;
    /**
     * The loading ball's top-left corner and diameter; ballSize shrinks from 15 to 0 before the
     * hand-off.
     */
    public int ballX, ballY, ballSize = 15;
    
    public MenuCanvas(Driver driver)
    {
        this(driver, STARTING);
    }
    
    /**
     * state is one of the constants above and decides the first screen drawn.
     */
    public MenuCanvas(Driver driver, int state)
    {
        this.driver = driver;
        
        this.state = state;
        
        this.setFullScreenMode(true);
        
        timer = new Timer();
        
        startTimer();
    }
    
    private void startTimer()
    {
        Logger.logDebug("SplashScreen.start()");

        // When we enter this screen, start a timer so we can 
        // animate
        TimerTask tt = new TimerTask()
            {
                public final void run()
                {
                    tick();
                }
            };
            
        // The first run is immediate, then runs come at a fixed 50 ms rate, about 20 ticks a
        // second.
        timer.scheduleAtFixedRate(tt, 0, 50);
    }

    public final void paint(Graphics g)
    {
        switch (state)
        {
            // Falls through, so both transitions draw the same squares. The screen is not cleared;
            // each frame's squares are larger and cover the previous frame's.
            case ANIMATING:
                // Square expanding
            case HELP_ANIM:
                g.setColor(0xffff00);
                
                // At animStep 10 the three squares are 160, 140 and 120 pixels wide, leaving a
                // 10-pixel yellow ring and a 10-pixel black ring.
                g.fillRect(((super.getWidth() / 2) - animStep * 8), ((super.getHeight() / 2) - animStep * 8), (animStep*16), (animStep*16));
                
                g.setColor(0x000000);
                
                g.fillRect(((super.getWidth() / 2) - animStep * 7), ((super.getHeight() / 2) - animStep * 7), (animStep*14), (animStep*14));
                
                g.setColor(backgroundColor);
                
                g.fillRect(((super.getWidth() / 2) - animStep * 6), ((super.getHeight() / 2) - animStep * 6), (animStep*12), (animStep*12));                
                
                
                break;
                
            case MAIN_MENU:
                g.setColor(backgroundColor);
                g.fillRect(0, 0, super.getWidth(), super.getHeight());
                
                g.setColor(0x000000);
                
                g.drawString("TECHNO DESTROYER", (super.getWidth() / 2), 10, (Graphics.TOP | Graphics.HCENTER));
                
                // Draw selection box first
                g.setColor(0xff0000);
                // The box top is 68+20*menuIndex, 2 pixels above the matching label row at
                // 70+20*i, and it spans from 10% to 90% of the width.
                g.fillRect(super.getWidth() / 10, 68+(menuIndex*20), super.getWidth()*8/10, 20);
                
                g.setColor(0x9999ff);
                g.drawRect(super.getWidth() / 10, 68+(menuIndex*20), super.getWidth()*8/10, 20);
                
                g.setColor(0x000000);
                g.drawString("Choose Level", (super.getWidth() / 2), 50, (Graphics.BASELINE | Graphics.HCENTER));
                
                g.setColor(0xffffff);
                
                for (int i = 0; i < levelNames.length; i++)
                {
                    g.drawString(levelNames[i], (super.getWidth() / 2 - 30), 70+(20*i), (Graphics.TOP | Graphics.LEFT));
                }
                
                g.setColor(0xffff00);
                // With two levels this sits at 110+40 = 150, 40 pixels below the last label's row.
                g.drawString("Demo Version", (super.getWidth() / 2 - 30), 110+(20*levelNames.length), (Graphics.TOP | Graphics.LEFT));
                
                
                g.setColor(0x00ff00);
                // keyPressed starts the loading ball at these same coordinates, so it begins where
                // this marker was drawn.
                g.fillArc(super.getWidth() / 2 - 55, 70+(menuIndex*20), 15, 15, 0, 360);
                
                g.setColor(0xffffff);
                g.drawArc(super.getWidth() / 2 - 55, 70+(menuIndex*20), 15, 15, 0, 360);
                break;
                
            case GAME_OVER:
                g.setColor(0x000000);
                g.fillRect(0, 0, super.getWidth(), super.getHeight());
                
                g.setColor(0xff0000);
                g.drawString("Demo Version", (super.getWidth() / 2), 20, (Graphics.BASELINE | Graphics.HCENTER));
                g.drawString("GAME OVER", (super.getWidth() / 2), (super.getHeight() / 2), (Graphics.BASELINE | Graphics.HCENTER));
                
                if (driver.score > -1)
                {
                    g.drawString("Score: " + driver.score, (super.getWidth() / 2), (super.getHeight() / 2) + 20, (Graphics.BASELINE | Graphics.HCENTER));
                }
                g.drawString("High Score: " + driver.highScore, (super.getWidth() / 2), (super.getHeight() / 2) + 40, (Graphics.BASELINE | Graphics.HCENTER));
                
                break;
                
            case STARTING:
                g.setColor(0x000000);
                g.fillRect(0, 0, super.getWidth(), super.getHeight());
                
                try
                {
                    // The image is loaded once and cached. If loading throws, nothing is assigned
                    // and the drawImage in the same try is skipped, so the next paint tries again.
                    if (splashImage == null)
                    {
                        splashImage = Image.createImage("/MobileTDSplash.png");
                    }
                    g.drawImage(splashImage, (super.getWidth() / 2), 0, (Graphics.TOP | Graphics.HCENTER));
                }
                catch (IOException e)
                {
                }
                
                g.setColor(0x00ff00);
                // The marker's y, 120+20*menuIndex, matches the three item rows at 120, 140 and
                // 160.
                g.fillArc(super.getWidth() / 2 - 55, 120+(menuIndex*20), 15, 15, 0, 360);
                
                g.setColor(0xffffff);
                g.drawArc(super.getWidth() / 2 - 55, 120+(menuIndex*20), 15, 15, 0, 360);
                
                g.drawString("Start", (super.getWidth() / 2), 120, (Graphics.TOP | Graphics.LEFT));
                g.drawString("Help", (super.getWidth() / 2), 140, (Graphics.TOP | Graphics.LEFT));
                g.drawString("Credits", (super.getWidth() / 2), 160, (Graphics.TOP | Graphics.LEFT));
                
                break;
                
            case HELP:
                g.setColor(backgroundColor);
                g.fillRect(0, 0, super.getWidth(), super.getHeight());
                
                g.setColor(0xffffff);
                
                for (int i = 0; i < instructions.length; i++)
                {
                    g.drawString(instructions[i], (super.getWidth() / 2), 10+(15*i), (Graphics.TOP | Graphics.HCENTER));
                }                
                
                break;
            
            case LOADING:
                g.setColor(backgroundColor);
                g.fillRect(0, 0, super.getWidth(), super.getHeight());
                
                // Adds green to the fading blue: 0x0000ff gives cyan 0x00ffff, which turns to pure
                // green as the background reaches 0.
                g.setColor(0x00ff00 | (backgroundColor));
                // Adding 15-ballSize moves the left edge right as the ball shrinks while its top
                // stays put; at ballSize 5 a 5-pixel circle is drawn at ballX+10.
                g.fillArc(ballX + (15-ballSize), ballY, ballSize, ballSize, 0, 360);
                
                g.drawString("L o a d i n g", (super.getWidth() / 2), 25, (Graphics.BASELINE | Graphics.HCENTER));
                break;
                
            case HELP_CREDITS:
                g.setColor(0x000000);
                g.fillRect(0, 0, super.getWidth(), super.getHeight());
                
                g.setColor(0xffffff);
                
                for (int i = 0; i < credits.length; i++)
                {
                    g.drawString(credits[i], (super.getWidth() / 2), 10+(15*i), (Graphics.TOP | Graphics.HCENTER));
                }                                
                
                break;
        }
    }
    
    public final void keyPressed(int keyVal)
    {
        // Most branches do not repaint, because the next tick repaints within 50 ms.
        switch (state)
        {
                
            // HELP_ANIM and LOADING have no case either, so keys are ignored during every
            // animation.
            case ANIMATING:
                break;
                
            case GAME_OVER:
            // "Press Any Key To Start" on the help screen leads through the blue transition to the
            // level list, not back to the splash menu.
            case HELP:
                animStep = 0;
                menuIndex = 0;
                backgroundColor = 0x0000ff;
                
                state = ANIMATING;
                break;
            
            case MAIN_MENU:
                // Raw key codes: -1 up, -2 down, -5 select
                switch (keyVal)
                {
                    case -1:
                    case '2':
                        menuIndex--;
                        if (menuIndex < 0) menuIndex = 0;
                        break;
                        
                    case -2:
                    case '8':
                        menuIndex++;
                        // The clamp keeps menuIndex a valid index into levelNames for the hand-off
                        // in tick.
                        if (menuIndex >= levelNames.length) menuIndex = levelNames.length - 1;
                        break;
                        
                    case -5:
                    case '5':
                        state = LOADING;
                        ballX = super.getWidth() / 2 - 55;
                        ballY = 70+(menuIndex*20);
                        // Resetting to blue makes the 15-per-tick countdown reach exactly 0.
                        backgroundColor = 0x0000ff;
                        break;
                }
                break;
                
            case STARTING:
                // Any key in this state resets the transition so it grows from nothing.
                animStep = 0;
                
                switch (keyVal)
                {
                    case -1:
                    case '2':
                        menuIndex--;
                        if (menuIndex < 0) menuIndex = 0;
                        break;
                        
                    case -2:
                    case '8':
                        menuIndex++;
                        // Three items, so the index stops at 2.
                        if (menuIndex == 3) menuIndex = 2;
                        break;
                        
                    case -5:
                    case '5':
                        
                        // 0 opens the level list through the blue transition, 1 opens help through
                        // a red one, and 2 shows credits at once.
                        switch(menuIndex)
                        {
                            case 0:
                                state = ANIMATING;
                                break;
                                
                            case 1:
                                backgroundColor = 0xff0000;
                                
                                state = HELP_ANIM;
                                break;
                                
                            case 2:
                                state = HELP_CREDITS;
                                break;
                        }
                        
                        
                        break;
                }
                
                this.repaint();
                
                break;
                
            case HELP_CREDITS:
                state = STARTING;
                // Returning to the splash menu puts the marker back on Start.
                menuIndex = 0;
                
                break;
        }
    }
    
    public final void tick()
    {
        switch (state)
        {
            case HELP_ANIM:
            case ANIMATING:
                animStep += 2;
                
                // For a 176-pixel-wide screen this needs animStep 30 (180 > 176), i.e. 15 ticks,
                // about 750 ms.
                if (animStep*6 > super.getWidth())
                {
                    if (state == ANIMATING) state = MAIN_MENU;
                    if (state == HELP_ANIM) state = HELP;
                }
                
                break;
                
            case LOADING:
                // The fade takes 17 ticks, then the ball shrinks over 15 more, and the hand-off
                // runs on the tick after that, about 33 ticks or 1.65 s.
                if (backgroundColor == 0)
                {
                    if (ballSize > 0) ballSize--;
                    else
                    {
                        // Cancelling first stops further ticks. loadGameScreen, including its 500
                        // ms sleep and game start, runs on this timer's thread.
                        timer.cancel();
                        driver.loadGameScreen(levelNames[menuIndex], ballX, ballY);
                        // The driver has already replaced this canvas, so its image, timer, names
                        // and driver reference are released.
                        splashImage = null;
                        timer = null;
                        levelNames = null;
                        driver = null; 
                    }
                }
                else
                {
                    backgroundColor -= 15;
                    
                    // Both tests use the ball centre (+7). On a 176-pixel-wide screen with
                    // menuIndex 0, the ball moves from (33, 70) to (67, 121) over the 17 fading
                    // ticks, short of both limits.
                    if (ballX + 7 < super.getWidth() / 2)
                    {
                        ballX += 2;
                    }
                    
                    if (ballY + 7 < super.getWidth() * 3 / 4)
                    {
                        ballY += 3;
                    }
                }
                
                break;
        }
        
        // The repaint runs on every tick, whatever the state, which keeps key changes visible.
        this.repaint();
    }
}
