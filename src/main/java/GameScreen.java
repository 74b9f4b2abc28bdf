/*
 * Runs a music-driven shooter on a MIDP Canvas. A MIDI file is parsed into timed notes, and a
 * java.util.Timer calls update() every 60 ms; update() hands each note whose time has passed to
 * onMidiEvent, where drum notes fire the player's shots and other notes spawn enemy sprites.
 * Sprites, shots and effects each live in sets of parallel fixed-size arrays, and a type of -1
 * marks a free slot. update() moves, collides and expires these objects, and paint() draws them in
 * a flat or a projected perspective view, then the HUD. start() must follow construction, and
 * endGame() stops the timer and music, passes the score to the driver and nulls the tables.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * The GameScreen is basically the main game. It extends the J2ME Canvas,
 * and implements the PlayerListener.
 */

public final class GameScreen extends Canvas implements PlayerListener {

    /**
     * Game mode. 1 adds side-wall effects every second tick. 2 builds the formation in start() and
     * routes non-drum notes to formation ships. levelComplete() sets it to 3.
     */
    public int mode = 1;

    /**
     * Sprite table of 60 slots, indexed in step with the other sprite arrays; -1 is free. Types
     * below 16 are note sprites coloured from palette by channel, 32 to 34 are the formation base,
     * its ships and their shots, 65 is a wall, and 100 to 115 are powerups.
     */
    public byte spriteTypes[];

    public int spriteX[];

    public int spriteY[];

    public int spriteWidth[];

    public int spriteHeight[];

    /**
     * In update() only powerups read this: it counts up from 0 and decides whether the powerup
     * rises or falls.
     */
    public int spriteTimer[];

    /**
     * Links a note sprite to the previous sprite on the same channel; onMidiEvent writes -2 into
     * the older sprite once the chain is broken.
     */
    public int spriteChain[];

    /**
     * Slot indices of the ten formation ships, or -1 where addSprite found no free slot; only
     * filled when mode is 2.
     */
    public int formationIds[];

    /**
     * Recomputed from waveIndex on every non-idle tick and used as a fallback sprite colour in the
     * flat view.
     */
    public int waveColor = 0xFF0000;

    /**
     * drawFlatView alternates this between yellow and white each frame; the message effects
     * restore it after drawing in blue.
     */
    public int textColor;

    /**
     * Counts every shot-on-sprite hit for the whole game; hits 15, 31, 47 and so on turn the
     * target into a powerup instead of scoring.
     */
    private int hitCount = 0;

    /**
     * Shot table of 22 slots; -1 is free and 1 to 5 select the dot pattern that spawnShot picked.
     */
    public byte shotTypes[];

    public int shotX[];

    public int shotY[];

    /**
     * Pixels added to shotX each tick; shotDY does the same for shotY, and a negative value moves
     * a shot up the screen.
     */
    public int shotDX[];

    public int shotDY[];

    public int shotWidth[];

    public int shotHeight[];

    /**
     * Ticks left before the shot expires. Also selects the drawn dot size: below 5 gives 1 px,
     * below 10 gives 2 px, otherwise 3 px.
     */
    public int shotLife[];

    /**
     * Scratch value set for each shot slot inside drawFlatView just before that slot is drawn.
     */
    public int shotSize;

    /**
     * Effect table of 50 slots; -1 is free. update() writes the death message straight into slot
     * 0, replacing whatever effect is there.
     */
    public byte effectTypes[];

    public int effectX[];

    public int effectY[];

    /**
     * Countdown in ticks. For type 2 it also sets the drawn size, so the burst shrinks as it
     * counts down.
     */
    public int effectTime[];

    /**
     * Top-left corner of the ship; update() clamps it so the ship stays fully inside the canvas.
     */
    public int playerX = 0;

    public int playerY = 0;

    public int playerWidth = 16;

    public int playerHeight = 16;

    /**
     * Direction of travel, each -1, 0 or 1, set by keyPressed. update() applies it several times
     * per tick depending on speed.
     */
    public int playerDX = 0;

    public int playerDY = 0;

    /**
     * Negative while the ship is recovering from a hit: set to -16 and raised by one each tick, so
     * the ship ignores enemy contact for 16 ticks.
     */
    public int hitTimer = 0;

    /**
     * Also the pixel width of the shield bar outline drawn by paint().
     */
    public int maxShield = 50;

    public int lives = 3;

    /**
     * Starts equal to maxShield because Java runs field initialisers in declaration order and
     * maxShield is declared first; hull relies on maxHull the same way.
     */
    public int shield = maxShield;

    public int maxHull = 50;

    public int hull = maxHull;

    /**
     * Ranges from 0 to 4. It selects the shot shape in spawnShot and the digit shown in the HUD.
     */
    public int weaponLevel = 0;

    /**
     * Grows by 1 per tick while a direction key is held and drops by 3 when released. update()
     * moves the ship speed/10 + 1 steps per tick.
     */
    public int speed = 0;

    public int maxSpeed = 50;

    /**
     * While true, update() drains one hull point per tick, and enemies the ship touches are
     * destroyed without damage.
     */
    public boolean firing = false;

    public boolean moving = false;

    /**
     * Flipped on every kick-drum note; when true, the flat view outlines the ship in white.
     */
    public boolean dropping = false;

    /**
     * Flipped on every snare note; when true, the aim box in the flat view is drawn dark green.
     */
    public boolean spreadShot = false;

    public int score;

    /**
     * Wall-clock millisecond base from which note times are measured in update().
     */
    public long startTime;

    public MidiParser timeline;

    public Random random;

    /**
     * start() moves startTime back by 30 ms for each unit here, so notes that early are due at
     * once.
     */
    private int startOffset = 0;

    /**
     * For each channel below 16, the slot of the newest note sprite. Java fills the array with
     * zeros, so every channel begins by pointing at slot 0.
     */
    private int lastSpriteByType[] = new int[16];

    public Driver driver;

    /**
     * Index of the next note to dispatch. It only grows while the game runs, and start() resets
     * it.
     */
    public int waveIndex;

    public Player musicPlayer;

    /**
     * Tick counter incremented by update(); it drives the sway of the vanishing point, blinking
     * and spawn cadence.
     */
    public int frame = 0;

    /**
     * java.util.Timer runs its tasks on one background thread, so update() runs apart from the
     * thread that calls paint() and key events, while both read and write these fields.
     */
    public Timer timer;

    /**
     * True when the previous tick finished more than 60 seconds ago; idle ticks skip new
     * background effects, and the flat view then hides the effect layer.
     */
    public boolean idle = false;

    /**
     * Flat-view background colour. Kick notes add 5 up to 0xFF and each tick subtracts 1 down to
     * 2, so it stays a shade of blue.
     */
    private int flashColor = 0x000000;

    /**
     * Holds the note vector the parser exposed after the first parse in the constructor; endGame
     * empties it.
     */
    private Vector pendingEvents;
    
    public Image stripImage;
    /**
     * Images 0 to 9, each an 8x8 digit cut from the text strip in the constructor.
     */
    public Image[] digitImages;
    public Image livesLabel;
    public Image scoreLabel;
    public Image weaponLabel;
    
    /**
     * Resource name of the song; it is also printed in the title text.
     */
    public String songFile;

    // 1 for the flat view, 2 for the perspective view (default)
    public int viewMode = 2;
    
    /**
     * Sixteen colours indexed by sprite type, which for note sprites equals the MIDI channel; wall
     * effects index it with slot & 0x0F.
     */
    public static final int[] palette = {
        0x0000FF, 0xFF0000, 0x0000FF, 0xFF0099,
        0x00FF99, 0xFFFFFF, 0xFF9900, 0x9999FF,
        0x999999, 0x3366FF, 0xFF3366, 0x66FF33,
        0xCC6666, 0xCC66CC, 0x6666CC, 0x66CC66
    };

    /**
     * Set by start() and cleared by endGame(); update(), drawFlatView() and playerUpdate() do
     * nothing useful while it is false.
     */
    private boolean running = false;
    /**
     * Slot where onMidiEvent last placed a note sprite. The next search starts one past it, so new
     * sprites cycle round the table.
     */
    public int spriteCursor = 0;

    /**
     * Uses the default song resource.
     */
    public GameScreen() {
        this("APlusTekno.mid");
    }

    /**
     * Loads the MIDI note timelines and the music player, cuts the HUD images
     * out of the text strip and sets up the sprite, bullet and effect tables.
     **/
    public GameScreen(String songFile) {

        super();
        try {

            // One parser object reads two resources in turn: first a fixed file whose notes feed
            // pendingEvents, then the song file itself.
            timeline = new MidiParser();
            this.songFile = songFile;
            
            Logger.logDebug("Opening " + this.songFile);

            // Switched on before the title position is taken from getWidth() and getHeight()
            // further down.
            setFullScreenMode(true);
            InputStream is = this.getClass().getResourceAsStream("boomerang.mid");
            timeline.load(is);
            timeline.parse();
            // Keeps a reference to the notes from the first parse, before the parser is loaded
            // with the song.
            pendingEvents = timeline.notes;

            is = this.getClass().getResourceAsStream(this.songFile);
            timeline.load(is);

            // The player gets its own stream of the song resource instead of sharing the one
            // handed to the parser.
            musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(
                this.songFile), "audio/midi");
            // Prefetching acquires the player's resources now, so the start() call scheduled later
            // has less work to do.
            musicPlayer.prefetch();
            // Registers this screen so playerUpdate() learns when the song ends, which ends the
            // level.
            musicPlayer.addPlayerListener(this);

            timeline.parse();
            timeline.clear();
            System.gc();

            // The strip is one 8-pixel-high row: ten 8-pixel digits fill x 0 to 79, the score
            // label sits at 80 to 119, the lives label at 120 to 159, and the weapon label runs
            // from 160 to the strip's right edge.
            if (stripImage == null) {
                Image strip = Image.createImage("/textStrip2.png");
                digitImages = new Image[10];
                for (int i = 0; i < digitImages.length; i++) {
                    digitImages[i] = Image.createImage(strip, i * 8, 0, 8, 8, Sprite.TRANS_NONE);
                }
                scoreLabel = Image.createImage(strip, 80, 0, 40, 8, Sprite.TRANS_NONE);
                livesLabel = Image.createImage(strip, 120, 0, 40, 8, Sprite.TRANS_NONE);
                weaponLabel = Image.createImage(strip, 160, 0, strip.getWidth() - 160, 8, Sprite.TRANS_NONE);
            }
            
            System.gc();

            random = new Random();
            
            timer = new Timer();

            // Every table starts with all types at -1, and the add methods look for that value
            // when searching for a free slot.
            spriteTypes = new byte[60];
            for (int x = 0; x < spriteTypes.length; x++) {
                spriteTypes[x] = -1;
            }
            spriteX = new int[60];
            spriteY = new int[60];
            spriteWidth = new int[60];
            spriteHeight = new int[60];
            spriteTimer = new int[60];
            spriteChain = new int[60];

            shotTypes = new byte[22];
            for (int x = 0; x < shotTypes.length; x++) {
                shotTypes[x] = -1;
            }
            shotX = new int[22];
            shotY = new int[22];
            shotDX = new int[22];
            shotDY = new int[22];
            shotLife = new int[22];
            shotHeight = new int[22];
            shotWidth = new int[22];

            effectTypes = new byte[50];
            effectX = new int[50];
            effectY = new int[50];
            effectTime = new int[50];
            for (int x = 0; x < effectTypes.length; x++) {
                effectTypes[x] = -1;
            }
            // Slot 0 starts as the title text at the screen centre, counted down from 80 ticks by
            // update().
            effectTypes[0] = 10;
            effectX[0] = getWidth() / 2;
            effectY[0] = getHeight() / 2;
            effectTime[0] = 80;
        }
        catch (java.io.IOException e) {
            // All three failures go to the driver's fatal-error handler with a label naming the
            // kind of exception.
            driver.fatalError("IOException",e);
        }
        catch (javax.microedition.media.MediaException e){
            driver.fatalError("Media Exception",e);
        }
        catch (Exception e) {
            driver.fatalError("Unknown Exception",e);
        }

    }
    
    /**
     * Draws the perspective view: effects, sprites, bullets and the player's ship,
     * projected toward a vanishing point that sways with the frame count.
     */
    
    private void drawWorld(Graphics g){
        
        // Perspective view. The horizon is the line y = 20 and a game y value acts as depth: an
        // object at depth d is drawn on the row 20 + d, spread across 2*d pixels centred on the
        // vanishing point.
        int w = this.getWidth();
        int h = this.getHeight();
        
        g.setColor(0x000000);
        g.fillRect(0, 0, w, h);
        g.setColor(0xFF0000);
        // Triangle wave between 0 and 32 over 256 frames. Frame 0 gives 32, frame 128 gives |32 -
        // 32| = 0, and frame 256 wraps back to 32.
        int sway = 32 - ((frame >> 2) % 64);
        if (sway < 0) {
            sway *= -1;
        }
        // The vanishing point sits at 60% of the width plus the sway; with w = 240 it moves
        // between x = 144 and x = 176.
        int xOffset = (w* 6) / 10 + sway;
        g.drawLine(0, 20, w, 20);
        
        for (int x = 0 ; x < 16; x++) {
            g.setColor (palette[x]);
        }
        
        for (int x = 0; x < effectTypes.length; x++) {
            switch (effectTypes[x]) {
                case 1:
                    g.setColor(0x333333);
                    // A star becomes a dim horizontal line as wide as the span at its depth, so it
                    // widens as it falls toward the viewer.
                    int dist = effectY[x];
                    g.fillRect(xOffset - dist, 20 + dist, 2 * dist, 1);
                break;
                case 2:
                    g.setColor(0xFF0000);
                    dist = effectY[x] * 2;
                    // dist is twice effectY and is then halved, so the burst sits at depth
                    // effectY. Its width k scales with effectTime and shrinks as the countdown
                    // runs.
                    int vy = 20 + dist * 5 / 10;
                    int vx = xOffset - dist * 5 / 10;
                    vx += 2 * dist * 5 / 10 * effectX[x] / w;
                    int k = 2 * dist * 5 / 10 * (effectTime[x] * 2) / w;
                    // Height grows from 1 px near the horizon to about 11 px at the bottom of the
                    // screen.
                    int z = 1 +  effectY[x] * 10 / h;
                    g.drawRect(vx, vy - z, k, z);

                break;
                case 10:
                    g.drawString("Battle Of " + this.songFile,
                        effectX[x], effectY[x], Graphics.BASELINE | Graphics.HCENTER);
                break;
                case 11:
                     g.setColor(0x00FF00);
                     g.drawString("Death For You",
                                 getWidth() / 2, getHeight() / 2, Graphics.BASELINE | Graphics.HCENTER);
                break;
                case 12:
                    g.setColor(0xFF);
                    g.drawString("Shields Refueled", effectX[x], effectY[x], Graphics.BASELINE | Graphics.HCENTER);
                    g.setColor(textColor);
                break;
                case 13:
                    g.setColor(0xFF);
                    g.drawString("Weapons Upgrade", effectX[x], effectY[x], Graphics.BASELINE | Graphics.HCENTER);
                    g.setColor(textColor);
                break;
                case 14:
                    g.setColor(0xFF);
                    g.drawString("Hitpoints Restored", effectX[x], effectY[x], Graphics.BASELINE | Graphics.HCENTER);
                    g.setColor(textColor);
                break;
                case 15:
                     g.setColor(0x00FF00);
                     g.drawString("Demo Version",
                                 w / 2, h -45, Graphics.BASELINE | Graphics.HCENTER);
                    g.drawString("Level Complete",
                                effectX[x], effectY[x], Graphics.BASELINE | Graphics.HCENTER);
                break;
                // Side walls are outlined in a colour picked by slot; their size grows with depth
                // at 20/w of the span wide and 20/h of the depth high.
                case 65:
                    g.setColor(palette[x & 0x0F]);
                    dist = effectY[x];
                    vy = 20 + dist;
                    vx = xOffset - dist;
                    vx +=  (2 * dist) * (effectX[x]) / w;
                    g.drawRect(vx, vy - dist * 20 / h, 2 * dist * 20 / w, dist * 20 / h);
                break;
            }
        }
        
        // Walks from the last slot to the first, so sprites in lower slots are painted last and
        // end up on top.
        for (int x = spriteTypes.length - 1; x >= 0; x--) {
            if (spriteTypes[x] != -1) {
                
                // Worked example with w = 240 and h = 320: a sprite at y 100, x 60, 16x16 has its
                // base on row 120, its left edge at xOffset - 100 + 200*60/240 = xOffset - 50, a
                // width of 200*16/240 = 13 and a height of 100*16/320 = 5.
                int dist = spriteY[x];
                int yCoord = 20 + dist;
                int xCoord = xOffset - dist;
                xCoord +=  (2 * dist) * (spriteX[x]) / w;
                int width = (2 * dist) * (spriteWidth[x]) / w;
                int height = dist * spriteHeight[x] / h;
                if (spriteTypes[x] < 16) {
                    g.setColor(palette[spriteTypes[x]]);
                    // Note sprites that are still near the horizon also light a 4-pixel marker in
                    // the top band, placed 6 px further right for each higher channel number.
                    if (spriteY[x] < 10) {
                        g.fillRect(xOffset - 60 + (spriteTypes[x] * 6), 0, 4, 20);
                    }
                    g.fillRect(xCoord, yCoord - height, width, height);
                    g.drawLine(xCoord - width / 10, yCoord, xCoord + width * 11 / 10, yCoord);
                } else if (spriteTypes[x] == 65) {
                    g.setColor(0x0000FF);
                    g.fillRect(xCoord, yCoord - height, width, height);
                } else if (spriteTypes[x] >= 100 && spriteTypes[x] <= 116) {
                    // Draw a powerup
                    g.drawArc(xCoord, yCoord - height, width, height, 0, 360);
                }
            }
        }
        g.setColor(0x0000FF);
        
        // Shots use the same projection as sprites and all share one blue colour.
        for (int x = 0; x < shotTypes.length; x++) {
            if (shotTypes[x] != -1) {
                int dist = shotY[x];
                
                int yCoord = 20 + dist;
                int xCoord = xOffset - dist;
                xCoord +=  2 * dist * (shotX[x]) / getWidth();
                int width = 2 * dist * (shotWidth[x]) / getWidth();
                int height = dist * shotHeight[x] / getHeight();
                
                g.fillRect(xCoord, yCoord - height, width, height);
                
            }
        }
        
        // Blue while firing and green otherwise. After a hit the colour fades from red toward
        // green: hitTimer -8 gives 0x888800 and -1 gives 0x11FF00.
        if (hitTimer >= 0) {
            if (firing) {
                g.setColor(0xFF);
            } else {
                g.setColor(0x0000FF00);
            }
        } else {
            g.setColor(hitTimer * -1 * 0x110000 + (16 + hitTimer) * 0x1100);
        }
        // Doubling playerY and then halving it leaves the ship at depth playerY, so it shares the
        // projection of the other objects.
        int dist = playerY * 2;
        int yCoord = 20 + dist * 5 / 10;
        int xCoord = xOffset - dist * 5 / 10;
        xCoord +=  (2 * dist * 5 / 10) * playerX / getWidth();
        int width = (2 * dist * 5 / 10) * playerWidth / getWidth();
        int height = dist * 5 / 10 * playerHeight / getHeight();
        g.fillRect(xCoord, yCoord - height, width, height);
        
        // The ship's tip is projected 10 pixels further ahead
        dist = (playerY - 10) * 2;
        // The tip is drawn half the body's height above the body, and two green lines join it to
        // the body's top corners.
        int tipX = xOffset - dist * 5 / 10;
        tipX +=  (2 * dist * 5 / 10) * (playerX + playerWidth / 2) / getWidth();
        int yCoord2 = yCoord - height * 3 / 2;
        
        g.setColor(0x00FF00);
        g.drawLine(tipX, yCoord2, xCoord, yCoord - height);
        g.drawLine(tipX, yCoord2, xCoord + width, yCoord - height);
        
        
    }
    
    /**
     * Draws the active view, then the shield and hull bars, the score,
     * the weapon level and the lives
     *
     * @param g The graphics to draw on
     */
    
    public final void paint(Graphics g) {
        // Values other than 1 and 2 draw no playfield, only the HUD below.
        if (viewMode == 1) {
            drawFlatView(g);
        }
        if (viewMode == 2) {
            drawWorld(g);
        }
        // Bar widths equal the current shield and hull in pixels; the outlines show the maximum of
        // each.
        g.setColor(0x00FF00);
        g.fillRect(0, 5, shield, 10);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 20, hull, 10);
        g.drawRect(0, 5, maxShield, 10);
        g.drawRect(0, 20, maxHull, 10);
        
        // The score label is right-aligned 60 px from the right edge, and the digits fill the last
        // 64 px from the right.
        int x = getWidth() - 60;
        g.drawImage(scoreLabel, x, 5, Graphics.TOP | Graphics.RIGHT);
        int num = score;
        x += 60;
        // Always eight digits, ones first, each 8 px left of the one before. A score of 1234 shows
        // 00001234, and scores above eight digits lose their high digits.
        for (int i = 7; i >= 0; i--) {
            int digit = num % 10;
            num = num / 10;
            x -= 8;
            g.drawImage(digitImages[digit], x, 5, Graphics.TOP | Graphics.LEFT);
        }
        
        // The weapon label is right-anchored at x 50 and the digit left-anchored there, so the two
        // meet at that x; level 0 shows nothing.
        if (weaponLevel > 0) {
            g.drawImage(weaponLabel, 50, 50, Graphics.TOP | Graphics.RIGHT);
            if (weaponLevel < digitImages.length) {
                g.drawImage(digitImages[weaponLevel], 50, 50, Graphics.TOP | Graphics.LEFT);
            }
        }
        // The lives digit is drawn only while lives is below 10, the number of digit images.
        g.drawImage(livesLabel, 0, 35, Graphics.TOP | Graphics.LEFT);
        if (lives < digitImages.length) {
            g.drawImage(digitImages[lives], 40, 35, Graphics.TOP | Graphics.RIGHT);
        } 
    }

    private void drawFlatView(Graphics g) {
        try {
            // Before start() and after endGame() the flat view is just a black screen.
            if (!running) {
                g.setColor(0x0);
                g.fillRect(0, 0, getWidth(), getHeight());
                return;
            }

            // The background is flashColor, which kick drums brighten and update() dims.
            g.setColor(flashColor);
            g.fillRect(0, 0, getWidth(), getHeight());
            if (frame % 2 == 0) {
                textColor = 0xFFFF00;
            } else {
                textColor = 0xFFFFFF;
            }
            g.setColor(textColor);

            // The whole effect layer, title and message texts included, is hidden while idle.
            if (!idle) {
                // Stars are single pixels and bursts are squares whose side is their countdown, so
                // they shrink away.
                for (int x = effectTypes.length - 1; x >= 0; x--) {
                    switch (effectTypes[x]) {
                        case 1:
                            g.setColor(textColor);
                            g.fillRect(effectX[x],effectY[x],1,1);
                        break;
                        case 2:
                            g.drawRect(effectX[x], effectY[x], effectTime[x], effectTime[x]);
                        break;
                        case 10:
                            g.drawString("Battle Of " + this.songFile,
                                effectX[x], effectY[x], Graphics.BASELINE | Graphics.HCENTER);
                        break;
                        case 11:
                             g.drawString("Death For You",
                                         effectX[x], effectY[x], Graphics.BASELINE | Graphics.HCENTER);
                        break;
                        case 12:
                            g.setColor(0xFF);
                            g.drawString("Shields Refueled", effectX[x], effectY[x], Graphics.BASELINE | Graphics.HCENTER);
                            g.setColor(textColor);
                        break;
                        case 13:
                            g.setColor(0xFF);
                            g.drawString("Weapons Upgrade", effectX[x], effectY[x], Graphics.BASELINE | Graphics.HCENTER);
                            g.setColor(textColor);
                        break;
                        case 14:
                            g.setColor(0xFF);
                            g.drawString("Hitpoints Restored", effectX[x], effectY[x], Graphics.BASELINE | Graphics.HCENTER);
                            g.setColor(textColor);
                        break;
                        case 15:
                             g.drawString("Demo Version",
                                         getWidth() / 2, getHeight() - 45, Graphics.BASELINE | Graphics.HCENTER);
                            g.drawString("Level Complete",
                                        effectX[x], effectY[x], Graphics.BASELINE | Graphics.HCENTER);
                        break;
                        case 65:
                            g.setColor(palette[x & 0x0F]);
                            g.drawRect(effectX[x],effectY[x],10,10);
                        break;
                    }
                }
            }

            // The flat view draws sprites at their raw coordinates with no projection.
            for (int x = 0; x < spriteTypes.length; x++) {
                if (spriteTypes[x] != -1) {
                    if (spriteTypes[x] < 16) {
                        g.setColor(palette[spriteTypes[x]]);
                        g.fillRect(spriteX[x], spriteY[x], spriteWidth[x], spriteHeight[x]);
                    } else if (spriteTypes[x] >= 100) {// Some kind of power up
                        g.setColor(0x00FF00);
                        g.drawArc(spriteX[x], spriteY[x], spriteWidth[x], spriteHeight[x], 0, 360);
                    } else if (spriteTypes[x] == 65) {
                        g.setColor(0xFF);
                        g.fillRect(spriteX[x], spriteY[x], spriteWidth[x], spriteHeight[x]);
                        Logger.logDebug("Painting Wall!");
                    } else {
                        g.setColor(waveColor);
                    }

                }
            }

            g.setColor(0xFFFFFF);
            // Each pattern draws dots 5 px apart, which matches the box spawnShot gives it: two
            // dots span 8 px and four span 18 px.
            for (int x = 0; x < shotTypes.length; x++) {
                if (shotLife[x] < 5) {
                    shotSize = 1;
                } else if (shotLife[x] < 10) {
                    shotSize = 2;
                } else {
                    shotSize = 3;
                }
                switch (shotTypes[x]) {
                    case 1:
                        g.fillRect(shotX[x], shotY[x], shotSize, shotSize);
                        break;
                    case 2:
                        g.fillRect(shotX[x], shotY[x], shotSize, shotSize);
                        g.fillRect(shotX[x] + 3 + 2, shotY[x], shotSize, shotSize);
                        break;
                    case 3:
                        g.fillRect(shotX[x], shotY[x], shotSize, shotSize);
                        g.fillRect(shotX[x], shotY[x] + 3 + 2, shotSize, shotSize);
                        break;
                    case 4:
                        g.fillRect(shotX[x], shotY[x], shotSize, shotSize);
                        g.fillRect(shotX[x] + 3 + 2, shotY[x], shotSize, shotSize);
                        g.fillRect(shotX[x] + 10, shotY[x], shotSize, shotSize);
                        g.fillRect(shotX[x] + 15, shotY[x], shotSize, shotSize);
                        break;
                    case 5:
                        g.fillRect(shotX[x], shotY[x], shotSize, shotSize);
                        g.fillRect(shotX[x], shotY[x] + 3 + 2, shotSize, shotSize);
                        g.fillRect(shotX[x], shotY[x] + 10, shotSize, shotSize);
                        g.fillRect(shotX[x], shotY[x] + 15, shotSize, shotSize);
                        break;
                }
            }
            if (hitTimer >= 0) {
                if (firing) {
                    g.setColor(0xFF);
                } else {
                    g.setColor(0x0000FF00);
                }
            } else {
                g.setColor(hitTimer * -1 * 0x110000 + (16 + hitTimer) * 0x1100);
            }
            // The ship is a filled triangle with its apex at the top centre of the ship's box.
            g.fillTriangle(playerX, playerY + playerHeight, playerX + playerWidth,
            playerY + playerHeight, playerX + playerWidth / 2, playerY);
            g.setColor(0xFFFFFF);
            if (dropping) {
                g.drawLine(playerX, playerY +  playerHeight, playerX + playerWidth / 2, playerY);
                g.drawLine(playerX, playerY +  playerHeight, playerX + playerWidth, playerY + playerHeight);
                g.drawLine(playerX + playerWidth, playerY +  playerHeight, playerX + playerWidth / 2, playerY);
            }
            // The aim box is a ninth of the ship, offset in the direction of travel: playerDX -1,
            // 0 and 1 give offsets of 0, a third and two thirds of playerWidth.
            int aimX = playerX + ((1 + playerDX) * playerWidth) / 3;
            int aimY = playerY + ((1 + playerDY) * playerHeight) / 3;
            if (spreadShot) {
                g.setColor(0x006600);
            }
            // The aim box blinks, drawn as an outline on one tick in three and filled on the other
            // two.
            if (frame % 3 == 1) {
                g.drawRect(aimX, aimY, playerWidth / 3, playerHeight / 3);
            } else {
                g.fillRect(aimX, aimY, playerWidth / 3, playerHeight / 3);
            }
            g.setColor(0xFFFFFF);
        } catch(Exception e) {
            driver.fatalError("Died in paint",e);
        }
    }

    /**
     * Starts the game: schedules the tick timer and the music, and resets
     * the player's movement and the note position
     *
     **/
    
    public final void start() {
        Logger.logDebug("GameScreen.start()");
        Logger.logDebug("Total Memory: " + Runtime.getRuntime().totalMemory());
        Logger.logDebug("Free Memory: " + Runtime.getRuntime().freeMemory());

        // Set before the tasks are scheduled, because update() returns at once while running is
        // false.
        running = true;
        // With startOffset 0 note times count from this call; each unit of offset makes notes 30
        // ms earlier due.
        startTime = System.currentTimeMillis() - (startOffset * 30);
        waveIndex = 0;
        
        // Game ticks run at a fixed rate: first after 30 ms, then every 60 ms on the timer's
        // thread.
        TimerTask updateTask =
        new TimerTask() {
            public void run() {
                update();
            }
        };
        timer.scheduleAtFixedRate(updateTask, 30, 60);

        // Music starts once, 30 ms after this call, close to the first tick, so note times line up
        // with the sound.
        TimerTask playTask =
        new TimerTask() {
            public void run() {
                try {
                    musicPlayer.start();
                } catch (MediaException e) {
                    e.printStackTrace();
                }

            }
        };
        timer.schedule(playTask, 30);

        // Clears the direction, frame counter and note index so a run starts from rest at the
        // first note.
        playerDX = 0;
        playerDY = 0;
        frame = 0;
        waveIndex = 0;
        // The formation exists only in mode 2; onMidiEvent reads formationIds only in that mode.
        if (mode == 2) {
            spawnFormation();
        }
    }

    /**
     * Fills the first free effect slot. When all 50 are in use the effect is dropped without
     * notice.
     */
    private void addEffect(byte type, int x, int y, int time) {
        for (int i = 0; i < effectTypes.length; i++) {
            if(effectTypes[i] == -1) {
                effectTypes[i] = type;
                effectX[i] = x;
                effectY[i] = y;
                effectTime[i] = time;
                return;
            }
         }
    }

    /**
     * Fills the first free sprite slot and returns its index, or -1 when all 60 are in use, so
     * callers must check before using the result as an index.
     */
    private int addSprite(byte type, int x, int y, int width, int height, int time) {
        Logger.logDebug("AddSprite: " + type + "::" + x + "::" + y);
        for (int i = 0; i < spriteTypes.length; i++) {
            if(spriteTypes[i] == -1) {
                spriteTypes[i] = type;
                spriteX[i] = x;
                spriteY[i] = y;
                spriteWidth[i] = width;
                spriteHeight[i] = height;
                spriteTimer[i] = time;
                return i;
            }

        }
        return -1;
    }

    /**
     * This fills one free slot of the shot tables with a shot whose shape depends on weaponLevel
     * and on whether it moves vertically. It does nothing when all 22 slots are in use.
     */
    private void spawnShot(int x, int y, int dx, int dy) {
        for (int i = 0; i < shotTypes.length; i++) {
            if (shotTypes[i] == -1) {
                // Horizontal shots (dy 0) get vertical patterns and the others get horizontal
                // ones, and higher levels get wider patterns. The x is moved left by 3 or 6 so the
                // wider pattern sits around the firing point.
                switch (weaponLevel) {
                    case 0:
                        shotX[i] = x;
                        shotY[i] = y;
                        shotTypes[i] = 1;
                        shotWidth[i] = 3;
                        shotHeight[i] = 3;
                    break;
                    case 1:
                        if (dy == 0) {
                            shotX[i] = x;
                            shotY[i] = y;
                            shotTypes[i] = 1;
                            shotWidth[i] = 3;
                            shotHeight[i] = 3;
                        } else {
                            shotX[i] = x - 3;
                            shotY[i] = y;
                            shotTypes[i] = 2;
                            shotWidth[i] = 8;
                            shotHeight[i] = 3;
                        }
                    break;
                    case 2:
                        if (dy == 0) {
                            shotX[i] = x;
                            shotY[i] = y;
                            shotTypes[i] = 3;
                            shotWidth[i] = 3;
                            shotHeight[i] = 8;
                        } else {
                            shotX[i] = x - 3;
                            shotY[i] = y;
                            shotTypes[i] = 2;
                            shotWidth[i] = 8;
                            shotHeight[i] = 3;
                        }
                    break;
                    case 3:
                        if (dy == 0) {
                            shotX[i] = x;
                            shotY[i] = y;
                            shotTypes[i] = 3;
                            shotWidth[i] = 3;
                            shotHeight[i] = 8;
                        } else {
                            shotX[i] = x - 6;
                            shotY[i] = y;
                            shotTypes[i] = 4;
                            shotWidth[i] = 18;
                            shotHeight[i] = 3;
                        }
                    break;
                    case 4:
                        if (dy == 0) {
                            shotX[i] = x;
                            shotY[i] = y;
                            shotTypes[i] = 5;
                            shotWidth[i] = 3;
                            shotHeight[i] = 18;
                        } else {
                            shotX[i] = x - 6;
                            shotY[i] = y;
                            shotTypes[i] = 4;
                            shotWidth[i] = 18;
                            shotHeight[i] = 3;
                        }
                    break;
                }
                // These are set even when weaponLevel is outside 0 to 4, but the type then stays
                // -1 and the slot is still treated as free.
                shotDX[i] = dx;
                shotDY[i] = dy;
                // Higher weapon levels last longer: level 0 lives 25 ticks and level 4 lives 33.
                shotLife[i] = 25 + weaponLevel * 2;
                return;
            }
        }
    }

    /**
     * Called when a level is completed. Sets the mode to 3, which is demo completion
     *
     **/

    private void levelComplete() {
        // The completion banner lives 150 ticks; update() calls endGame() when this effect's
        // countdown reaches 0.
        addEffect((byte)15, getWidth() / 2,  getHeight() / 2, 150);
        mode = 3;
    }

    /**
     * Spawns a formation. A linear array of ships (10) that move back and forth on the
     * top of the screen.
     *
     **/
    
    private void spawnFormation() {
        // The base is one 108x50 block at the top; spriteTimer values set here are not read by
        // update() for these types.
        addSprite((byte)32, 58, 0, 108, 50, 160);
        formationIds = new int[10];
        for (int x = 0; x < formationIds.length; x++) {
            // Ten ships sit 10 px apart starting at x 58 on row 50. The index of ship i is stored
            // so a note on channel i can make it shoot.
            formationIds[x] = addSprite((byte)33, 58 + x * 10, 50, 8, 10, 50);
        }
    }

    /**
     * Notifies the program of any MIDI events that arrive. Drum notes fire the player's
     * weapons. Other notes make the matching formation ship shoot in formation mode, or
     * else spawn a falling sprite whose X position follows the pitch.
     *
     * @param pitch The pitch of the note that was just hit
     * @param channel The channel the note is part of
     */
    
    private void onMidiEvent (int pitch, int channel) {
        
        // Channel 9 is the General MIDI percussion channel: pitches 35 and 36 are bass drums, 38
        // and 40 snares, and 39 a hand clap.
        if (channel == 9) {
            switch (pitch) {
                case 35:
                case 36:
                    // Each kick brightens the flat-view background by 5 in the blue channel, up to
                    // 0xFF.
                    flashColor += 5;
                    if (flashColor > 0xFF) {
                        flashColor = 0xFF;
                    }
                    // The kick fires one shot straight up at 4 px per tick from the middle of the
                    // ship's top edge.
                    spawnShot(playerX + playerWidth * 5 / 10, playerY, 0, -4);
                    dropping = !dropping;

                break;
                case 38:
                case 40:
                    // Snares fire a pair of shots sideways at 3 px per tick from both flanks, 6 px
                    // below the ship's top.
                    spawnShot(playerX, playerY + 6, -3, 0);
                    spawnShot(playerX + playerWidth, playerY + 6, 3, 0);
                    spreadShot = !spreadShot;
                break;
                case 39:
                    // The clap fires a pair of shots diagonally up and out from the two top
                    // corners.
                    spawnShot(playerX, playerY, -3, -3);
                    spawnShot(playerX + playerWidth, playerY, 3, -3);
                break;
            }
        } else if (mode == 2 && channel < formationIds.length) {
            if (formationIds[channel] != -1) {
                addSprite((byte)34, spriteX[formationIds[channel]], spriteY[formationIds[channel]], 8, 8, 15);
            }
        } else {
            
            // Round-robin search that starts one past the last used slot and tries each of the 60
            // slots at most once; a note is dropped when none is free.
            int cursor = spriteCursor;
            for (int x = 0; x < spriteTypes.length; x++) {
                cursor = (cursor + 1) % spriteTypes.length;
                if (spriteTypes[cursor] == -1) {
                    spriteCursor = cursor;
                    spriteTypes[cursor] = (byte)channel;
                    // Higher notes land further right: pitch 60 gives x = 60*2 - 35 = 85 and pitch
                    // 100 gives 165.
                    spriteX[cursor] = pitch * 2 - 35;
                    spriteY[cursor] = 0;
                    spriteWidth[cursor] = 16;
                    spriteHeight[cursor] = 16;
                    spriteTimer[cursor] = 15;
                    if (spriteTypes[cursor] < 16) {
                        // If the channel's previous sprite is still above row 50 the new sprite
                        // links back to it; otherwise the old one is marked -2.
                        if (lastSpriteByType[spriteTypes[cursor]] >= 0) {
                            if (spriteY[lastSpriteByType[spriteTypes[cursor]]] < 50) {
                                spriteChain[cursor] = lastSpriteByType[spriteTypes[cursor]];
                            } else {
                                spriteChain[lastSpriteByType[spriteTypes[cursor]]] = -2;
                            }
                        }
                        lastSpriteByType[spriteTypes[cursor]] = cursor;
                    }
                    return;
                }
            }
        }
    }
    
    /**
     * Axis-aligned box test with touching edges counting as overlap: a box at y 0 with height 16
     * overlaps one at y 16 because 16 < 16 is false. Arguments come in y, x, height, width order.
     */
    private boolean overlaps(int y1,int x1,int h1,int w1,int y2,int x2,int h2,int w2) {
        boxBottom = y1 + h1;
        boxRight = x1 + w1;
        boxTop = y1;
        boxLeft = x1;
        
        // The first box is stored before any early return so that overlapsShot can reuse it.
        if (boxRight < x2) {
            return false;
        }
        
        otherRight = x2 + w2;
        if (boxLeft > otherRight) {
            return false;
        }
        
        if (boxBottom < y2) {
            return false;
        }
        
        otherBottom = y2 + h2;
        if (boxTop > otherBottom) {
            return false;
        }
        
        return true;
    }
    
    // Tests against the box stored by the last overlaps() call
    private boolean overlapsShot(int y2,int x2,int h2,int w2) {
        // Same inclusive edge tests as overlaps, but the first box is the one overlaps stored.
        if (boxRight < x2) {
            return false;
        }
        
        int shotRight = x2 + w2;
        if (boxLeft > shotRight) {
            return false;
        }
        
        if (boxBottom < y2) {
            return false;
        }
        
        int shotBottom = y2 + h2;
        if (boxTop > shotBottom) {
            return false;
        }
        
        return true;
    }
    
    /**
     * The box fields are shared state: overlaps() sets boxTop, boxBottom, boxLeft and boxRight
     * before any early return, and overlapsShot() tests against whatever box the last overlaps()
     * call stored. Calling overlapsShot() without a prior overlaps() tests a stale box.
     */
    public int boxTop;
    public int boxBottom;
    public int otherBottom;
    public int boxLeft;
    public int boxRight;
    public int otherRight;
    
    public long lastTickTime;
    /**
     * One game tick. It resolves ship collisions and powerups, then shot hits, then due notes,
     * then moves shots, sprites and the ship, spawns background effects and ages effects, and
     * repaints last. It returns at once after endGame() because the tables it reads are then null.
     */
    public final void update() {
        // On the very first tick lastTickTime is still 0, so that tick counts as idle.
        if (System.currentTimeMillis() - lastTickTime > 1000 * 60) {
            idle = true;
        } else {
            idle = false;
        }
        if (!running) {
            return;
        }
        try {
            frame++;
            // Firing costs one hull point per tick; once the hull is empty firing switches off,
            // and keyPressed will not turn it back on.
            if (firing && hull > 0) {
                hull--;
            } else {
                firing = false;
            }

            if (hitTimer < 0) {
                hitTimer++;
            }

            // The overlaps call in this condition also stores the sprite's box, which the shot
            // loop further down tests against.
            for (int x = spriteTypes.length - 1; x >= 0; x--) {
                if (spriteTypes[x] != -1 && overlaps(spriteY[x], spriteX[x], spriteHeight[x], spriteWidth[x], playerY, playerX, playerHeight, playerWidth)) {
                    // Powerups 100 to 115 are picked up even while recovering from a hit, and are
                    // removed once used.
                    if (spriteTypes[x] >= 100 && spriteTypes[x] < 116) {

                        Logger.logDebug("Powerup: " + spriteTypes[x]);
                        // Which powerup a sprite becomes depends on its slot (100 + slot & 15):
                        // remainders 0 to 4 restore shield, 5 and 6 restore hull, and 7 to 15
                        // raise the weapon.
                        switch (spriteTypes[x]) {
                        case 100:
                        case 101:
                        case 102:
                        case 103:
                        case 104:
                            shield += 25;
                            addEffect((byte)14, spriteX[x], spriteY[x], 25);
                            if (shield > maxShield) {
                               shield = maxShield;
                            }
                        break;
                        case 105:
                        case 106:
                            hull += 25;
                            addEffect((byte)12, spriteX[x], spriteY[x], 25);
                             if (hull > maxHull) {
                               hull = maxHull;
                            }
                        break;
                        // The weapon level stops at 4, the highest shape spawnShot handles.
                        default:
                            weaponLevel++;
                            if (weaponLevel > 4) {
                               weaponLevel = 4;
                            }
                            addEffect((byte)13, spriteX[x], spriteY[x], 25);
                        break;
                        }

                        spriteTypes[x] = -1;
                        continue;
                    }
                    // During the recovery window an enemy passes through the ship and stays alive.
                    if (hitTimer < 0) {
                        continue;
                    }
                    // A touching enemy is always destroyed. While firing this costs nothing;
                    // otherwise the ship loses 10 shield and gets 16 ticks of recovery.
                    spriteTypes[x] = -1;
                    if (!firing) {
                        hitTimer = -16;
                        shield -= 10;
                        // At 0 shield the ship loses a life, and both bars refill to their
                        // maximum. The death message takes effect slot 0 for 80 ticks.
                        if (shield <= 0) {
                           effectTypes[0] = 11;
                           effectX[0] = getWidth() / 2;
                           effectY[0] = getHeight() / 2;
                           effectTime[0] = 80;
                           shield = maxShield;
                           hull = maxHull;
                           lives = lives - 1;
                           // endGame() nulls the tables, so the tick must stop right here.
                           if (lives == 0) {
                               endGame();
                               return;
                            }
                        }
                        continue;
                    }
                }
                // Only types below 64 can be shot, which leaves walls and powerups alone; at most
                // one shot is used up per sprite per tick.
                if (spriteTypes[x] != -1 && spriteTypes[x] < 64) {
                    for (int i = shotTypes.length - 1; i >= 0; i--) {
                        if (shotTypes[i] != -1) {
                            if (overlapsShot(shotY[i], shotX[i], shotHeight[i], shotWidth[i])) {
                                shotTypes[i] = -1;
                                hitCount = hitCount + 1;
                                // Example: the 15th hit gives 15 % 16 == 15. The sprite becomes a
                                // 32x32 powerup shifted 16 px right, and its timer starts at 0 for
                                // the rise-then-fall motion.
                                if (hitCount % 16 == 15) {
                                     // Every 16th hit turns the sprite into a powerup
                                     spriteTypes[x] = (byte)(100 + (x & 0x0F));
                                     Logger.logDebug("Adding Powerup: " + spriteTypes[x]);
                                     spriteWidth[x] = 32;
                                     spriteHeight[x] = 32;
                                     spriteX[x] += 16;
                                     spriteTimer[x] = 0;
                                } else {
                                    // A normal hit scores 10 and leaves a burst whose countdown
                                    // starts at the sprite's width, 12 px above it.
                                    score += 10;
                                    addEffect((byte)2, spriteX[x], spriteY[x] - 12, spriteWidth[x]);
                                    spriteTypes[x] = -1;
                                }
                                break;
                            }
                        }
                    }
                }
            }
            // The flash fades by 1 per tick and never falls below 2.
            flashColor--;
            if (flashColor < 2) {
                flashColor = 2;
            }

            long curTime = System.currentTimeMillis() - startTime;
            // Dispatches every note due by now, in order, so a slow tick catches up on all the
            // notes it missed.
            while (timeline.getNoteCount() > waveIndex && timeline.getNoteTime(waveIndex) < curTime) {
                int pitch = timeline.getNotePitch(waveIndex);
                onMidiEvent(pitch, timeline.getNoteChannel(waveIndex));
                waveIndex = waveIndex + 1;
            }

            // Shots expire when they leave the band 16 px inside the side edges, leave the screen
            // vertically, or run out of life.
            for (int x = shotTypes.length - 1; x >= 0; x--) {
                if (shotTypes[x] != -1) {
                    shotX[x] += shotDX[x];
                    shotY[x] += shotDY[x];
                    shotLife[x] = shotLife[x] - 1;
                    if (shotX[x] < 16 || shotX[x] > getWidth() - 16) {
                        shotTypes[x] = -1;
                    }
                    if (shotY[x] < 0 || shotY[x] > getHeight()) {
                        shotTypes[x] = -1;
                    }
                    if (shotLife[x] < 0) {
                        shotTypes[x] = -1;
                    }
                }
            }

            // Sprites below the bottom edge are freed. Walls fall 12 px per tick, and the
            // formation base and ships drift 1 px every 10th frame, right for 64 frames and then
            // left for 64.
            for (int x = spriteTypes.length - 1; x >= 0; x--) {
                if (spriteTypes[x] != -1) {
                    if (spriteY[x] > getHeight()) {
                        spriteTypes[x] = -1;
                    } else if (spriteTypes[x] == 65 || spriteTypes[x] == 66) {
                        spriteY[x] += 12;
                    } else if (spriteTypes[x] == 32) {
                        if ((frame % 10) == 0) {
                            if ((frame % 128) < 64) {
                                spriteX[x]++;
                            } else {
                                spriteX[x]--;
                            }
                        }
                    } else if (spriteTypes[x] >= 33 && spriteTypes[x] <= 49) {
                            if ((frame % 10) == 0) {
                            if ((frame % 128) < 64) {
                                spriteX[x]++;
                            } else {
                                spriteX[x]--;
                            }
                        }
                    } else if (spriteTypes[x] >= 100 && spriteTypes[x] <= 116) {
                         // Powerups rise 1 px per tick for their first 49 ticks, then fall 4 px
                         // per tick.
                         spriteTimer[x] = spriteTimer[x] + 1;
                         if (spriteTimer[x] < 50) {
                             spriteY[x]--;
                         } else {
                             spriteY[x] += 4;
                         }
                     } else {
                        if (spriteY[x] > 10 && spriteChain[x] >= 0 && spriteTypes[x] == -3) {
                            if (spriteX[x] < playerX) {
                                spriteX[x]++;
                            } else {
                                spriteX[x]--;
                            }
                        }
                        // Note sprites and formation shots fall 6 px per tick.
                        spriteY[x] += 6;
                    }
                }
            }

            // The ship glides after a key is released: from speed 50 it loses 3 per tick and still
            // moves on 16 more ticks, until speed goes below 2, which sets it to 2 and clears the
            // direction.
            if (moving) {
                speed ++;
            } else {
                speed -= 3;
            }
            // The ship takes speed/10 + 1 steps per tick: speed 2 gives 1 step, 25 gives 3 and 50
            // gives 6.
            for (int x = 0; x <= speed; x+=10) {
                playerX += playerDX;
                playerY += playerDY;
            }
            if (speed < 2) {
                speed = 2;
                playerDX = 0;
                playerDY = 0;
            }

            if (speed > maxSpeed) {
                speed = maxSpeed;
            }

            // Clamping comes after the move, so the ship can't end a tick off-screen.
            if (playerX < 0) {
                playerX = 0;
            }
            if (playerY < 0) {
                playerY = 0;
            }
            if (playerX > getWidth() - playerWidth) {
                playerX = getWidth() - playerWidth;
            }
            if (playerY > getHeight() - playerHeight) {
                playerY = getHeight() - playerHeight;
            }

            if (!idle) {
                // waveIndex % 16 is always below 16, so this adds 0 to 240 to the blue part:
                // waveIndex 37 gives 0xFF0050.
                int colorDelta = waveIndex % 16;
                if (colorDelta < 16) {
                    waveColor = 0xFF0000 + 16 * colorDelta;
                } else {
                    waveColor = 0xFF0000 + 16 * (32 - colorDelta);
                }
                
                // Every 4th tick a star appears just above the top edge, 1 to 31 px up. nextInt()
                // can be negative and % keeps the sign, so x spans 16 ± (width - 33).
                if ((frame & 0x03)  == 0) {
                    addEffect((byte)1, 16 + random.nextInt() % (getWidth() - 32),
                                random.nextInt() % 16 - 16, 0);
                }
                // In mode 1 a pair of wall effects, 8 px in from each side, starts above the top
                // every second tick.
                if (frame % 2 == 0 && mode == 1) {
                    random.nextInt();
                    addEffect((byte)65, 0, -16, 8);
                    addEffect((byte)65, getWidth() - 8, -16, 8);
                }
            }

            // Stars and walls fall 8 px per tick and are freed past the bottom. Bursts count down,
            // drift one pixel down and right on every even count, and are freed at 0. All other
            // effects, the messages included, just count down.
            for (int x = effectTypes.length - 1; x >= 0; x--) {
                if (effectTypes[x] == 1) {
                    effectY[x] += 8;
                    if (effectY[x] > getHeight()) {
                        effectTypes[x] = -1;
                    }
                } else if (effectTypes[x] == 65) {
                    effectY[x] += 8;
                    if (effectY[x] > getHeight()) {
                        effectTypes[x] = -1;
                    }
                }  else if (effectTypes[x] == 2) {
                    effectTime[x]--;
                    if (effectTime[x] % 2 == 0) {
                        effectX[x]++;
                        effectY[x]++;
                    }
                    if (effectTime[x] == 0) {
                        effectTypes[x] = -1;
                    }
                } else {
                    // Reaching exactly 0 frees the slot; the level-complete banner instead ends
                    // the game.
                    effectTime[x]--;
                    if (effectTime[x] == 0) {
                        if (effectTypes[x] == 15) {
                            // Demo complete
                            endGame();
                            return;
                        }
                        effectTypes[x] = -1;
                    }
                }

            }
            // A repaint is requested only if the previous tick ended under 100 ms ago, so the
            // first tick and any tick after a long pause skip drawing.
            if (System.currentTimeMillis() - lastTickTime < 100) {
                repaint();
            }
            // Stamped last, so the idle and repaint checks of the next tick measure from the end
            // of this one.
            lastTickTime = System.currentTimeMillis();
        } catch (Exception e) {
            if (!running) {
                Logger.logDebug("Threading issue");
            }
            // Any exception in a tick goes to the driver as fatal; the extra log line marks one
            // that happened after the game stopped.
            driver.fatalError("Died in tick", e);
        }
    }

    /**
     * Notifies program of a keypress event
     *
     * @param keyCode The code of the pressed key
     */
    
    public final void keyPressed(int keyCode) {
            Logger.logDebug("Down: " + keyCode);
            // Every press, fire and view keys included, first clears the direction, so only the
            // latest key steers.
            playerDX = 0;
            playerDY = 0;
            switch (keyCode) {
                case -1:
                case KEY_NUM2:
                    playerDY = -1;
                    moving = true;
                    break;
                case -2:
                case KEY_NUM8:
                    playerDY = 1;
                    moving = true;
                    break;
                case -3:
                case KEY_NUM4:
                    playerDX = -1;
                    moving = true;
                    break;
                case -4:
                case KEY_NUM6:
                    playerDX = 1;
                    moving = true;
                    break;
                case KEY_NUM1:
                    playerDX = -1;
                    playerDY = -1;
                    moving = true;
                    break;
                case KEY_NUM3:
                    playerDX = 1;
                    playerDY = -1;
                    moving = true;
                    break;
                case KEY_NUM7:
                    playerDX = -1;
                    playerDY = 1;
                    moving = true;
                    break;
                case KEY_NUM9:
                    playerDX = 1;
                    playerDY = 1;
                    moving = true;
                    break;
                // Fire only starts while some hull is left, since firing drains the hull in
                // update().
                case -5:
                case KEY_NUM5:
                    if (hull > 0) {
                        firing = true;
                    }
                break;
                // Pound switches to the flat view and star to the perspective view; paint() picks
                // the view each frame.
                case KEY_POUND:
                    viewMode = 1;
                break;
                case KEY_STAR:
                    viewMode = 2;
                break;
            }
    }
    
    /**
     * Notifies program when a key is released
     *
     * @param keyCode The code of the released key
     */
    
    public final void keyReleased(int keyCode) {
            Logger.logDebug("Re;eased" + keyCode);
            // Releasing any direction key stops acceleration, but the direction stays set until
            // speed decays in update().
            switch (keyCode) {
                case -1:
                case KEY_NUM2:
                    moving = false;
                    break;
                case -2:
                case KEY_NUM8:
                    moving = false;
                    break;
                case -3:
                case KEY_NUM4:
                    moving = false;
                    break;
                case -4:
                case KEY_NUM6:
                    moving = false;
                    break;
                case KEY_NUM1:
                    moving = false;
                    break;
                case KEY_NUM3:
                    moving = false;
                    break;
                case -5:
                case KEY_NUM5:
                    firing = false;
                    break;
                case KEY_NUM7:
                    moving = false;
                    break;
                case KEY_NUM9:
                    moving = false;
                    break;
                // Key 0 cycles the weapon level 0, 1, 2, 3, 4 and back to 0.
                case KEY_NUM0:
                    weaponLevel++;
                    weaponLevel %= 5;
                    break;
            }
    }

    /**
     * Music player listener. When the song ends, the level is complete.
     *
     * @param player The player calling the listener
     * @param event The event type
     * @param eventData The data of the event
     */
    
    public final void playerUpdate(Player player, String event, Object eventData) {
        Logger.logDebug("Player Update: " + event);
        // Events that arrive after endGame() are ignored.
        if (!running) {
            return;
        }
        if (event.equals("endOfMedia")) {
            try {
                // The stream for the next player is opened before the finished one is released and
                // closed.
                InputStream is = this.getClass().getResourceAsStream("boomerang.mid");
                player.deallocate();
                player.close();
                musicPlayer = Manager.createPlayer(is, "audio/midi");
                musicPlayer.prefetch();
                // The replacement player is prefetched and set to play once, but this method does
                // not start it.
                musicPlayer.setLoopCount(1);
                musicPlayer.addPlayerListener(this);
                // The end of the song ends the level: this posts the banner whose expiry in
                // update() calls endGame().
                levelComplete();
            } catch (Exception e) {
                driver.fatalError("MediaException", e);
            }
        }
    }
    
    /**
     * Cancels timer and unloads everything
     */
    
    private void endGame() {
        Logger.logDebug("Game Over");
        
        // Cancelling the timer schedules no further ticks, and clearing running makes any tick
        // already under way return early.
        timer.cancel();
        running = false;
        
        try {
            // Stop failures are only printed, so the shutdown carries on.
            musicPlayer.stop();
            musicPlayer.deallocate();
            musicPlayer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The score goes to the driver before gameOver() is called.
        driver.score = score;

        driver.gameOver();
        try {
            // Waits a second before nulling the tables, giving other threads time to leave code
            // that still reads them.
            Thread.sleep(1000);
            Thread.yield();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Drops references to the driver, player, parser notes and every game table; after this
        // the screen can't be started again.
        driver = null;
        musicPlayer = null;
        timeline.notes.removeAllElements();
        timeline.notes = null;
        timeline = null;
        songFile = null;
        random = null;
        spriteTypes = null;
        spriteX = null;
        spriteY = null;
        spriteWidth = null;
        spriteHeight = null;
        spriteTimer = null;
        pendingEvents.removeAllElements();
        pendingEvents = null;
        effectTypes = null;
        effectX = null;
        effectY = null;
        effectTime = null;
        shotX = null;
        shotY = null;
        shotDX = null;
        shotDY = null;
        shotLife = null;
        shotHeight = null;
        shotWidth = null;
        shotTypes = null;
    }

}
