/*
 * Runs the game on one 128×128 canvas: a timer task ticks every 83 ms, advances frameCounter and
 * the current screen's state and requests repaints, while paint draws the screen chosen by
 * screenId into an off-screen buffer and copies it out. Screen changes end in switchScreenDelayed,
 * directly or after a startTransition fade, and it calls changeScreen from a short thread to free
 * images and load the next screen's. In play, advanceLava moves the lava one step per paint,
 * turning only at filled grid cells, and logs each step for drawSolution. run() does the HTTP
 * requests on a worker thread, abandoned when networkThread changes.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable {
    /**
     * Supplies the display, application properties, the shared commands, the splash screen, and
     * the login and invite forms used by the high-score and menu screens.
     */
    public MainMidlet midlet;
    /**
     * Holds scores[0] (shown as highest) and scores[1] (last score), plus uid, phoneNumber,
     * password and timestamp; created on the title screen and saved after a game over and after
     * every network reply.
     */
    public SaveData account;

    /**
     * Fade overlay advanced once per tick; when update() returns 1 the tick reads direction: 0
     * means a fade-in finished and input is re-enabled, any other value is the screen id passed to
     * switchScreenDelayed.
     */
    public TransitionEffect transition = new TransitionEffect();

    /**
     * Created once per GameScreen and scheduled at a fixed 83 ms period, so one tick is roughly
     * 1/12 s; all frame-based timings below count these ticks.
     */
    public Timer timer;
    /**
     * Selects both the tick logic and the paint routine: 90 play, 11 press-any-key, 12 main menu,
     * 31 loading, 33 network status, 41 help, 42 about, 50 high score, 60 story, 43 ending, 20
     * exit logo; 30 is a placeholder during a switch that the tick skips.
     */
    public int screenId;
    /**
     * Incremented by resetLevel at the start of each level; level % 3 == 0 sends a cleared level
     * to the bonus stage and level % 10 below 6 picks the empty starting grid.
     */
    public byte level;
    /**
     * While true the tick skips its game logic; on the play screen it also stops advanceLava and
     * makes paintGame draw the black top and bottom bars.
     */
    public boolean suspended;
    /**
     * 0 while playing, 1 while the pause menu is open, 2 after hideNotify paused the game;
     * handleGameKey and paintGame branch on it.
     */
    public byte menuState;
    /**
     * Direction of the black bars in paintGame: true grows them towards a closed screen, false
     * shrinks them back open.
     */
    public boolean fadingOut;
    /**
     * Current main-menu item, 0 to 6 with wrap-around in handleMenuKey.
     */
    public byte mainMenuIndex;
    /**
     * Current pause-menu item, wrapped over pauseMenuItems.length in handleGameKey.
     */
    public byte pauseIndex;

    /**
     * Built when the menu screen is entered; item 2 is the sound label, rewritten whenever sound
     * is toggled.
     */
    public String[] mainMenuItems;
    public String[] pauseMenuItems;

    /**
     * Highlighted entry, 0 to 2, in the game-over options box on the high-score screen.
     */
    public byte optionIndex;
    /**
     * showingOptions shows that options box; menuCommandsSet makes paintHighScore add its commands
     * only on the first paint after entering the screen.
     */
    public boolean showingOptions, menuCommandsSet;

    // Help / about.
    public String[] helpLines;
    /**
     * Vertical scroll of the help text in pixels: 0 at the top and only negative after that,
     * changed in steps of 72, which is six 12-pixel lines.
     */
    public static int helpScrollY;

    //Game.
    public static int goodScoreLimit;

    // Variable.
    public static int frameCounter;
    /**
     * Height of each of the two black bars drawn while the game is suspended, moved in steps of 16
     * between 0 and 64, where the bars meet in the middle.
     */
    public static int fadeHeight;
    /**
     * slotIndex is the player's column, 0 to 3; pieceCount is how many cells randomizeGrid
     * changes; countdown runs the level-cleared and game-over delays from 60.
     */
    public static int score, slotIndex, pieceCount, countdown;
    /**
     * Scratch row and column picked by randomizeGrid.
     */
    public int tmpRow, tmpCol;

    /**
     * tileIndex numbers a pipe for drawPipe; laneIndex is the column the lava starts in and
     * lavaLane the column it is in now; levelBase is level rounded down to a multiple of 5;
     * selectedSlot is the sealed column or -1.
     */
    public static int tileIndex, laneIndex, lavaLane, levelBase, gameOverY, selectedSlot;
    /**
     * storyStage runs 1 to 3 through the story pages, endingStage 1 to 2 through the ending pages,
     * and storyFrame picks the first or second caption on a page.
     */
    public byte storyStage, endingStage, storyFrame;
    /**
     * lavaX and lavaY are the lava head's position; tileWidth is 18; sendFlag is sent as f= with a
     * score upload and drops to 0 after a ranking reply.
     */
    public int lavaX, lavaY, tileWidth, sendFlag;
    /**
     * Scratch values for placing bonus items; timeLeft counts the bonus stage down from 20, and
     * bravoTimer holds the Bravo banner for 20 ticks after it.
     */
    public static int spawnX, spawnY, spawnFrame, spawnSpeed, timeLeft, bravoTimer;
    /**
     * Row heights of the play field, filled in changeScreen(90): five turn rows and laneY[5], the
     * top edge the lava must reach.
     */
    public static int[] laneY;
    /**
     * X position of each of the 4 columns, 34 pixels apart, filled in changeScreen(90).
     */
    public static int[] laneX;

    /**
     * Filled pipe cells: first index is the gap between column n and n+1, second the height level
     * in that gap; gaps 0 and 2 have three levels (rows a, c, e) and gap 1 only two (rows b, d).
     */
    public int[][] grid;
    /**
     * Created on the title screen and used for grid rolls, the lava start column and bonus-item
     * placement.
     */
    public Random random;

    // Recorded lava path, replayed by drawSolution().
    public String solutionMoves;
    /**
     * Caption of the current story or final ending page, chosen in paintStory and paintEnding and
     * drawn by drawWrappedText.
     */
    public String storyText;
    /**
     * Caption of the first ending page, chosen in changeScreen(43) from the score.
     */
    public String endingText;

    // Flags.
    public static boolean gameOver, movingLeft, movingRight, inputEnabled, redrawBackground, stageCleared, redrawGrid, bonusStage, fadeOutPending, storyPending, endingPending;

    /**
     * Player sprite, created once per game in changeScreen(90) and dropped by releaseResources.
     */
    public static Hero player;
    /**
     * Sprite list drawn in paintGame; holds the player and the ten bonus items.
     */
    public static SpriteList spriteGroup;

    // Object pool for the animated bonus items — 10 reusable slots.
    public static BonusItem[] bonusItems;

    // Graphics.
    public static Image bufferImage, coverImage, pipeImage, gameOverImage, frameImage, storyImage, endingImage, endingArtImage;
    /**
     * Play-field images are loaded in changeScreen(90); the others are loaded on entering the
     * screen that draws them and freed by releaseResources on the next switch.
     */
    public static Image shineImage, overlayImage, companyLogo, companyLogo1, companyLogo2;
    public static Image background, topBackground, bottomBackground, bottomLava;
    public static Image[] arrowImages, lavaFrames;
    /**
     * Graphics of the 128×128 back buffer; every paint routine draws here and paint copies the
     * result to the screen.
     */
    public static Graphics bufferGraphics;

    // Sound.
    public static SoundPlayer introMusic, backgroundMusic, winMusic, loseMusic, startMusic;

    public GameScreen(MainMidlet _midlet) {
        midlet = _midlet;

        // The buffer is static, so it is made only by the first GameScreen and shared by any later
        // one.
        if (bufferGraphics == null) {
            bufferImage = Image.createImage(128, 128);
            bufferGraphics = bufferImage.getGraphics();
        }
        if (timer == null) {
            timer = new Timer();
            // Fixed-period tick from the timer thread: it advances per-screen timing and requests
            // repaints, while the drawing and the lava movement happen in paint.
            timer.schedule(new TimerTask() {
                public final void run() {
                    // Screen 30 marks a switch in progress, so no timing runs until changeScreen
                    // sets the new id.
                    if (suspended != true && screenId != 30) {
                        frameCounter++;
                        // Wraps frameCounter to 49 instead of 0, so the intro banner (ticks 9 to
                        // 25) and the grid roll at tick 31 do not fire a second time in a long
                        // level.
                        if (frameCounter == 9999)
                            frameCounter = 49;
                        // Asks for garbage collection every 100 ticks, about every 8 seconds.
                        if ((frameCounter % 100) == 0) {
                            System.gc();
                        }

                        if (screenId == 90) {
                            if (gameOver != true) {
                                // frameCounter is reset to 0 by resetLevel, so the grid roll
                                // happens exactly at tick 31 of each normal level, and redrawGrid
                                // makes the next paint draw the new pipes.
                                if ((frameCounter == 31) && bonusStage == false) {
                                    randomizeGrid();
                                    redrawGrid = true;
                                }

                                // Bonus stage: from tick 24 timeLeft drops by one every 9 ticks,
                                // so 20 units last about 180 ticks (about 15 seconds); at 0 the
                                // stage counts as cleared.
                                if (bonusStage == true) {
                                    if (frameCounter > 23) {
                                        if (timeLeft > 0) {
                                            if (frameCounter % 9 == 0) {
                                                timeLeft--;
                                            }
                                        } else {
                                            timeLeft = 0;
                                            stageCleared = true;
                                        }
                                    }
                                    // After clearing, bravoTimer counts 20 down to 1 with input
                                    // off, then resetLevel starts the next numbered level.
                                    if (stageCleared && bravoTimer > 0) {
                                        bravoTimer--;
                                        inputEnabled = false;
                                        if (bravoTimer == 1) {
                                            bravoTimer = 0;
                                            resetLevel();
                                        }
                                    }
                                } else {
                                    // Normal level cleared: countdown runs from 60 down to 40, 20
                                    // ticks of Bravo banner, then picks the next stage; for
                                    // example clearing level 3 (3 % 3 == 0) starts the bonus
                                    // stage, and its end moves on to level 4.
                                    if (stageCleared && countdown > 39) {
                                        countdown--;
                                        if (countdown == 40) {
                                            countdown = 0;
                                            if ((level % 3) == 0) {
                                                startBonusStage();
                                            } else {
                                                resetLevel();
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Game over: countdown is still 60 from resetLevel here, so
                                // startMusic plays once on the first game-over tick when sound is
                                // on.
                                if (introMusic.audioAvailable && countdown == 60) {
                                    startMusic.playLooped(1);
                                }
                                // About 59 ticks later input comes back and a fade to the ending
                                // screen starts.
                                if (countdown > 0) {
                                    countdown--;
                                    if (countdown == 1) {
                                        inputEnabled = true;
                                        countdown = 0;
                                        startTransition(43);
                                    }
                                }
                            }
                            // Runs on every play tick, even after game over, before the repaint.
                            spriteGroup.removeDone();
                            repaint();
                        } else if (((screenId == 50) || (screenId == 60) || (screenId == 43))) {
                            repaint();
                        } else if (((screenId == 12) || (screenId == 42) || (screenId == 41) || (screenId == 11))) {
                            if (inputEnabled) {
                                if (frameCounter % 5 == 0) {
                                    repaint();
                                }
                            } else {
                                repaint();
                            }
                        } else if (screenId == 31) {
                            // While loading, the splash screen, if the midlet still holds it, is
                            // repainted as well.
                            if (midlet.splashScreen != null) {
                                midlet.splashScreen.repaint();
                            }
                            repaint();
                        } else if (screenId == 20) {
                            // The exit logo adds a second increment per tick, so frameCounter
                            // passes 60 after about 30 ticks (about 2.5 seconds) and the midlet is
                            // destroyed.
                            frameCounter++;
                            if (frameCounter > 60) {
                                midlet.destroyApp(false);
                                midlet.notifyDestroyed();
                            }
                            repaint();
                        }
                    } else if (screenId == 90) {
                        repaint();
                    }

                    // The network status screen repaints even while suspended, so replies from
                    // run() appear.
                    if (screenId == 33) {
                        repaint();
                    }

                    // The fade advances every tick whatever the screen or suspension.
                    if (transition.update() == 1) {
                        if (transition.direction == 0) {
                            if (screenId == 90) {
                                fadingOut = false;
                            }
                            frameCounter = 0;
                            inputEnabled = true;
                        } else {
                            // No switch is started from the loading screen.
                            if (screenId != 31) {
                                switchScreenDelayed(transition.direction);
                            }
                        }
                    }
                }

                // Rolls the level's pipes on tick 31: for level % 10 from 0 to 5 it fills 2 to 4
                // cells of the empty grid, otherwise it clears 8 - pieceCount cells of the full
                // grid, with pieceCount 4 to 8, leaving 4 to 8 pipes. A pick of an already changed
                // cell or of cell (1, 2), which does not exist because gap 1 has only two levels,
                // is retried by stepping i back. Since there are 8 valid cells and at most 4
                // changes, the retries end.
                public final void randomizeGrid() {
                    if (((level % 10) >= 0) && ((level % 10) < 6)) {
                        pieceCount = 2 + (Math.abs(random.nextInt()) % 3);
                        for (int i = 0; i < pieceCount; i++) {
                            tmpRow = Math.abs(random.nextInt()) % 3;
                            tmpCol = Math.abs(random.nextInt()) % 3;
                            if (tmpRow == 1 && tmpCol == 2) {
                                i--;
                            } else {
                                if (grid[tmpRow][tmpCol] == 0) {
                                    grid[tmpRow][tmpCol] = 1;
                                } else {
                                    i--;
                                }
                            }
                        }
                    } else {
                        pieceCount = 4 + (Math.abs(random.nextInt()) % 5);
                        for (int i = 0; i < 8 - pieceCount; i++) {
                            tmpRow = Math.abs(random.nextInt()) % 3;
                            tmpCol = Math.abs(random.nextInt()) % 3;
                            if (tmpRow == 1 && tmpCol == 2) {
                                i--;
                            } else {
                                if (grid[tmpRow][tmpCol] == 1) {
                                    grid[tmpRow][tmpCol] = 0;
                                } else {
                                    i--;
                                }
                            }
                        }
                    }
                }
            }, 0, 83);
        }

        // Marks the next score upload with f=1 until a ranking reply clears it.
        sendFlag = 1;

        // Five players at half volume; introMusic.audioAvailable is also read as the sound on/off
        // switch for all of them.
        introMusic = new SoundPlayer("/Introduction.mid", "audio/midi");
        introMusic.setVolume(50);
        backgroundMusic = new SoundPlayer("/Background.mid", "audio/midi");
        backgroundMusic.setVolume(50);
        winMusic = new SoundPlayer("/MissionAccomplished.mid", "audio/midi");
        winMusic.setVolume(50);
        loseMusic = new SoundPlayer("/GameOver.mid", "audio/midi");
        loseMusic.setVolume(50);
        startMusic = new SoundPlayer("/LevelStart.mid", "audio/midi");
        startMusic.setVolume(50);
    }

    public final void paint(Graphics g) {
        // Paint routines change the clip, so it is reset before each frame.
        bufferGraphics.setClip(0, 0, 128, 128);

        // Each routine draws only into the buffer; the play screen relies on the buffer keeping
        // its content between frames, since the lava trail is added one step at a time.
        if (screenId == 90) {
            paintGame();
        } else if ((screenId == 11) || screenId == 12) {
            paintTitle();
        } else if ((screenId == 31) || screenId == 33) {
            paintLoading();
        } else if ((screenId == 42) || screenId == 41) {
            paintHelp();
        } else if (screenId == 60) {
            paintStory();
        } else if (screenId == 50) {
            paintHighScore();
        } else if (screenId == 20) {
            paintLogo();
        } else if (screenId == 43) {
            paintEnding();
        }

        // Draw the transition overlay if active.
        if (screenId != 31) {
            // The fade overlay is drawn over every screen except loading.
            transition.draw(bufferGraphics, background);
        }

        bufferGraphics.setClip(0, 0, 128, 128);
        bufferGraphics.setColor(0x000000);
        // A one-pixel black frame is drawn last so it stays on top of every screen.
        bufferGraphics.drawRect(0, 0, 127, 127);

        // Paint the buffer to the main graphics.
        g.drawImage(bufferImage, 0, 0, 0);
    }

    /**
     * Outside play, or after game over, returning to the screen resumes the tick; during play the
     * game stays suspended in pause state 2 until the player picks resume.
     */
    public final void showNotify() {
        if (screenId != 90 || gameOver == true) {
            suspended = false;
        }
        if (screenId == 90 && introMusic.audioAvailable) {
            // Play music restarts on return, provided sound is on.
            backgroundMusic.playLooped(100);
        }
        repaint();
    }

    /**
     * Losing the screen suspends the tick on every screen and, for play, sets pause state 2 with
     * fully closed bars (64) and stops the music.
     */
    public final void hideNotify() {
        suspended = true;
        fadingOut = true;
        menuState = 2;
        fadeHeight = 64;
        inputEnabled = true;
        repaint();
        backgroundMusic.stop();
    }

    /**
     * All keys are ignored while inputEnabled is false, which covers fades, level ends and game
     * over.
     */
    public final void keyPressed(int keyCode) {
        if (inputEnabled) {
            if (screenId == 90) {
                handleGameKey(keyCode);
            } else if (screenId == 11 || screenId == 12) {
                handleMenuKey(keyCode);
            } else if (screenId == 50) {
                handleHighScoreKey(keyCode);
            } else if ((screenId == 42) || (screenId == 41) || (screenId == 60) || (screenId == 43)) {
                handleHelpKey(keyCode);
            } else if (screenId == 33) {
                // Cancel on the network screen drops networkThread, so the running request returns
                // at its next identity check, then goes back to the menu for an invite or to the
                // high score otherwise.
                if (keyCode == -7) {
                    networkThread = null;
                    if (requestType == REQUEST_INVITE) {
                        switchScreenDelayed(12);
                    } else {
                        switchScreenDelayed(50);
                    }
                }
            }
        }
    }

    /**
     * Only play handles held keys, so holding left or right keeps stepping between columns.
     */
    public final void keyRepeated(int keyCode) {
        if (screenId == 90) {
            handleGameKey(keyCode);
        }
    }

    public final void keyReleased(int keyCode) {
        if (screenId == 90) {
            handleKeyReleaseEvent(keyCode);
        }
    }

    /**
     * Starts the next level: level is incremented here, so a new game that sets level to 0 begins
     * at level 1.
     */
    public final void resetLevel() {
        menuState = 0;
        optionIndex = 0;

        redrawGrid = false;
        movingLeft = movingRight = false;
        inputEnabled = true;
        pieceCount = 0;
        redrawBackground = true;
        fadeHeight = 0;
        gameOver = false;
        level++;
        stageCleared = false;
        bonusStage = false;
        solutionMoves = "";
        countdown = 60;
        // levelBase shortens the wait before the lava starts: level 7 gives ((7 - 1) / 5) * 5 = 5,
        // level 23 gives 20; paintGame caps it at 20.
        levelBase = ((level - 1) / 5) * 5;
        player.frame = 0;
        player.y = 5;

        // Lava starts in a random column at y 116, just below the first turn row.
        laneIndex = Math.abs(random.nextInt()) % 4;
        lavaLane = laneIndex;
        lavaX = laneX[lavaLane];
        lavaY = 116;
        // No column is sealed at the start of a level.
        selectedSlot = -1;

        // Levels with level % 10 from 0 to 5 start with no pipes and gain some in randomizeGrid; 6
        // to 9 start full and lose some. Gap 1 gets only two levels, matching the grid layout.
        if ((level % 10) < 6) {
            grid = new int[][] { {0, 0, 0}, {0, 0}, {0, 0, 0}};
        } else {
            grid = new int[][] { {1, 1, 1}, {1, 1}, {1, 1, 1}};
        }

        System.gc();
        suspended = false;
        fadingOut = false;
        // Restarts the level timeline: banner on ticks 9 to 25, grid roll on 31, keys from 32,
        // lava source drawn after 45.
        frameCounter = 0;
    }

    /**
     * The bonus stage resets all 10 pooled bonus items to random lanes below the screen (y 128 to
     * 167), with a random frame 0 to 3 and speed 4 to 13, and hides them. No new objects are
     * created.
     */
    public final void startBonusStage() {
        bonusStage = true;
        menuState = 0;
        movingLeft = movingRight = false;
        inputEnabled = true;
        fadeHeight = 0;
        player.frame = 0;
        player.y = 5;
        // With a 9-tick step in the timer task, 20 time units last about 180 ticks.
        timeLeft = 20;
        suspended = false;
        fadingOut = false;
        bravoTimer = 20;
        stageCleared = false;
        // Clears the recorded path, so a pause during the bonus stage has no old trail to replay.
        solutionMoves = "";

        for (int i = 0; i < 10; i++) {
            spawnX = laneX[Math.abs(random.nextInt()) % 4] + 5;
            spawnY = 128 + (Math.abs(random.nextInt()) % 40);
            spawnFrame = Math.abs(random.nextInt()) % 4;
            spawnSpeed = 4 + (Math.abs(random.nextInt()) % 10);
            bonusItems[i].respawn(spawnX, spawnY, spawnFrame, spawnSpeed);
            bonusItems[i].hidden = true;
        }

        System.gc();
        frameCounter = 0;
    }

    /**
     * Fills helpLines for About (42) or Help (41); any other id leaves it unchanged. Empty strings
     * mark a section break: paintHelp draws the line after one as a heading.
     */
    public final void loadHelpText(int helpType) {
        if (helpType == 42) // About
        {
            helpLines = new String[] {"", "Developed by:", "Lumen Games", "www.lumengames.example"};
        } else if (helpType == 41) // Help
        {
            helpLines = new String[] {"Meet Samantha", "Fortuna, a woman", "of curious intrigue.", "Fortunate indeed,",
                                     "she has recently", "been informed of", "a strange volcanic", "structure deep",
                                     "within Mount", "Kavutah. Never one", "for a moment's", "hesitation at the",
                                     "thought of a new", "geological", "discovery, her", "journey to Mount",
                                     "Kavutah begins.", "Deep inside", "however, she finds", "herself trapped",
                                     "inside by magma", "flows as Kavutah", "chooses that moment", "to erupt!",
                                     "", "Key Config", "Key 4 - Move left.", "Key 6 - Move right.",
                                     "Key 5 - Seal", "    volcano hole.", "Seal the volcano",
                                     "traps quickly to", "survive. Be sure", "to watch the",
                                     "direction of the", "lava flow!"};

        }
    }

    /**
     * Moves the lava head one step and draws that step into the buffer, which is never cleared
     * between frames, so the trail builds up. A row is matched when lavaY is within 5 pixels of
     * laneY[0] to laneY[4]; there the lava turns sideways only if the grid cell in the gap next to
     * it is filled, otherwise it keeps rising 5 pixels. Every step is also appended to
     * solutionMoves: a row letter a to e before a turn code, and '1' for a plain rise.
     */
    public final void advanceLava() {
        // Row a (laneY[0] = 108) matches y 104 to 112; from the start at 116 the first step falls
        // through to the final branch and rises to 111, which matches here.
        if (lavaY > (laneY[0] - 5) && lavaY < (laneY[0] + 5)) {
            // On rows a, c and e, columns 0 and 2 can turn right into gaps 0 and 2, and columns 1
            // and 3 turn left into the gap on their left.
            if (lavaLane == 0 || lavaLane == 2) {
                if (isCellFilled(lavaLane, 0)) {
                    // Rightward run, example from column 0 (laneX 7): the turn tile at 7 moves x
                    // to 22, straight pieces at 22, 27, 32 and 37 move it to 42, and since 42 is
                    // not below laneX[1] = 41 the climb tile moves the head into column 1.
                    if (lavaX < laneX[lavaLane + 1]) {
                        if (lavaX == laneX[lavaLane]) {
                            lavaLane = drawLavaTile(laneY[0], true, lavaLane, false);
                            lavaX += 15;

                            solutionMoves += "a4";
                        } else {
                            drawLava(lavaX, laneY[0], 2);
                            lavaX += 5;

                            solutionMoves += "a2";
                        }
                    } else {
                        // Climbing resets x to the new column and sets y 16 above the row, 92 for
                        // row a, which is row b's height, so the next step is tested at row b.
                        lavaLane = drawLavaTile(laneY[0], true, lavaLane, true);
                        lavaX = laneX[lavaLane];
                        lavaY = laneY[0] - 16;

                        solutionMoves += "a5";
                    }
                } else {
                    drawLava(lavaX, lavaY, 1);
                    lavaY -= 5;

                    solutionMoves += "1";
                }
            } else if (lavaLane == 1 || lavaLane == 3) {
                // Leftward run uses the gap on the left, numbered lavaLane - 1.
                if (isCellFilled(lavaLane - 1, 0)) {
                    // Example from column 1 (laneX 41): the turn tile moves x to 25, straight
                    // pieces at 25 and 20 move it to 15, and 15 is not beyond laneX[0] + 9 = 16,
                    // so the last piece and the climb tile move the head into column 0.
                    if (lavaX > (laneX[lavaLane - 1] + (tileWidth / 2))) {
                        if (lavaX == laneX[lavaLane]) {
                            lavaLane = drawLavaTile(laneY[0], false, lavaLane, false);
                            lavaX -= 16;

                            solutionMoves += "a6";
                        } else {
                            drawLava(lavaX, laneY[0], 3);
                            lavaX -= 5;

                            solutionMoves += "a3";
                        }
                    } else {
                        // The last straight piece is drawn before the climb and logged as a bare
                        // '3', which drawSolution replays at the row height set by the earlier
                        // letter.
                        drawLava(lavaX, laneY[0], 3);
                        solutionMoves += "3";
                        lavaLane = drawLavaTile(laneY[0], false, lavaLane, true);
                        lavaX = laneX[lavaLane];
                        lavaY = laneY[0] - 16;

                        solutionMoves += "a7";
                    }
                } else {
                    drawLava(lavaX, lavaY, 1);
                    lavaY -= 5;

                    solutionMoves += "1";
                }
            }
        } else if (lavaY > (laneY[1] - 5) && lavaY < (laneY[1] + 5)) {
            // On rows b and d only the middle gap exists: column 1 turns right, column 2 turns
            // left, and columns 0 and 3 keep rising.
            if (lavaLane == 1) {
                if (isCellFilled(lavaLane, 0)) {
                    if (lavaX < laneX[lavaLane + 1]) {
                        if (lavaX == laneX[lavaLane]) {
                            lavaLane = drawLavaTile(laneY[1], true, lavaLane, false);
                            lavaX += 15;

                            solutionMoves += "b4";
                        } else {
                            drawLava(lavaX, laneY[1], 2);
                            lavaX += 5;

                            solutionMoves += "b2";
                        }
                    } else {
                        lavaLane = drawLavaTile(laneY[1], true, lavaLane, true);
                        lavaX = laneX[lavaLane];
                        lavaY = laneY[1] - 16;

                        solutionMoves += "b5";
                    }
                } else {
                    drawLava(lavaX, lavaY, 1);
                    lavaY -= 5;

                    solutionMoves += "1";
                }
            } else if (lavaLane == 2) {
                if (isCellFilled(lavaLane - 1, 0)) {
                    if (lavaX > (laneX[lavaLane - 1] + (tileWidth / 2))) {
                        if (lavaX == laneX[lavaLane]) {
                            lavaLane = drawLavaTile(laneY[1], false, lavaLane, false);
                            lavaX -= 16;

                            solutionMoves += "b6";
                        } else {
                            drawLava(lavaX, laneY[1], 3);
                            lavaX -= 5;

                            solutionMoves += "b3";
                        }
                    } else {
                        drawLava(lavaX, laneY[1], 3);
                        solutionMoves += "3";
                        lavaLane = drawLavaTile(laneY[1], false, lavaLane, true);
                        lavaX = laneX[lavaLane];
                        lavaY = laneY[1] - 16;

                        solutionMoves += "b7";
                    }
                } else {
                    drawLava(lavaX, lavaY, 1);
                    lavaY -= 5;

                    solutionMoves += "1";
                }
            } else {
                drawLava(lavaX, lavaY, 1);
                lavaY -= 5;

                solutionMoves += "1";
            }
        } else if (lavaY > (laneY[2] - 5) && lavaY < (laneY[2] + 5)) {
            if (lavaLane == 0 || lavaLane == 2) {
                if (isCellFilled(lavaLane, 1)) {
                    if (lavaX < laneX[lavaLane + 1]) {
                        if (lavaX == laneX[lavaLane]) {
                            lavaLane = drawLavaTile(laneY[2], true, lavaLane, false);
                            lavaX += 15;

                            solutionMoves += "c4";
                        } else {
                            drawLava(lavaX, laneY[2], 2);
                            lavaX += 5;

                            solutionMoves += "c2";
                        }
                    } else {
                        lavaLane = drawLavaTile(laneY[2], true, lavaLane, true);
                        lavaX = laneX[lavaLane];
                        lavaY = laneY[2] - 16;

                        solutionMoves += "c5";
                    }
                } else {
                    drawLava(lavaX, lavaY, 1);
                    lavaY -= 5;

                    solutionMoves += "1";
                }
            } else if (lavaLane == 1 || lavaLane == 3) {
                if (isCellFilled(lavaLane - 1, 1)) {
                    if (lavaX > (laneX[lavaLane - 1] + (tileWidth / 2))) {
                        if (lavaX == laneX[lavaLane]) {
                            lavaLane = drawLavaTile(laneY[2], false, lavaLane, false);
                            lavaX -= 16;

                            solutionMoves += "c6";
                        } else {
                            drawLava(lavaX, laneY[2], 3);
                            lavaX -= 5;

                            solutionMoves += "c3";
                        }
                    } else {
                        drawLava(lavaX, laneY[2], 3);
                        solutionMoves += "3";
                        lavaLane = drawLavaTile(laneY[2], false, lavaLane, true);
                        lavaX = laneX[lavaLane];
                        lavaY = laneY[2] - 16;

                        solutionMoves += "c7";
                    }
                } else {
                    drawLava(lavaX, lavaY, 1);
                    lavaY -= 5;

                    solutionMoves += "1";
                }
            }
        } else if (lavaY > (laneY[3] - 5) && lavaY < (laneY[3] + 5)) {
            if (lavaLane == 1) {
                if (isCellFilled(lavaLane, 1)) {
                    if (lavaX < laneX[lavaLane + 1]) {
                        if (lavaX == laneX[lavaLane]) {
                            lavaLane = drawLavaTile(laneY[3], true, lavaLane, false);
                            lavaX += 15;

                            solutionMoves += "d4";
                        } else {
                            drawLava(lavaX, laneY[3], 2);
                            lavaX += 5;

                            solutionMoves += "d2";
                        }
                    } else {
                        lavaLane = drawLavaTile(laneY[3], true, lavaLane, true);
                        lavaX = laneX[lavaLane];
                        lavaY = laneY[3] - 16;

                        solutionMoves += "d5";
                    }
                } else {
                    drawLava(lavaX, lavaY, 1);
                    lavaY -= 5;

                    solutionMoves += "1";
                }
            } else if (lavaLane == 2) {
                if (isCellFilled(lavaLane - 1, 1)) {
                    if (lavaX > (laneX[lavaLane - 1] + (tileWidth / 2))) {
                        if (lavaX == laneX[lavaLane]) {
                            lavaLane = drawLavaTile(laneY[3], false, lavaLane, false);
                            lavaX -= 16;

                            solutionMoves += "d6";
                        } else {
                            drawLava(lavaX, laneY[3], 3);
                            lavaX -= 5;

                            solutionMoves += "d3";
                        }
                    } else {
                        drawLava(lavaX, laneY[3], 3);
                        solutionMoves += "3";
                        lavaLane = drawLavaTile(laneY[3], false, lavaLane, true);
                        lavaX = laneX[lavaLane];
                        lavaY = laneY[3] - 16;

                        solutionMoves += "d7";
                    }
                } else {
                    drawLava(lavaX, lavaY, 1);
                    lavaY -= 5;

                    solutionMoves += "1";
                }
            } else {
                drawLava(lavaX, lavaY, 1);
                lavaY -= 5;

                solutionMoves += "1";
            }
        } else if (lavaY > (laneY[4] - 5) && lavaY < (laneY[4] + 5)) {
            if (lavaLane == 0 || lavaLane == 2) {
                if (isCellFilled(lavaLane, 2)) {
                    if (lavaX < laneX[lavaLane + 1]) {
                        if (lavaX == laneX[lavaLane]) {
                            lavaLane = drawLavaTile(laneY[4], true, lavaLane, false);
                            lavaX += 15;

                            solutionMoves += "e4";
                        } else {
                            drawLava(lavaX, laneY[4], 2);
                            lavaX += 5;

                            solutionMoves += "e2";
                        }
                    } else {
                        lavaLane = drawLavaTile(laneY[4], true, lavaLane, true);
                        lavaX = laneX[lavaLane];
                        lavaY = laneY[4] - 16;

                        solutionMoves += "e5";
                    }
                } else {
                    drawLava(lavaX, lavaY, 1);
                    lavaY -= 5;

                    solutionMoves += "1";
                }
            } else if (lavaLane == 1 || lavaLane == 3) {
                if (isCellFilled(lavaLane - 1, 2)) {
                    if (lavaX > (laneX[lavaLane - 1] + (tileWidth / 2))) {
                        if (lavaX == laneX[lavaLane]) {
                            lavaLane = drawLavaTile(laneY[4], false, lavaLane, false);
                            lavaX -= 16;

                            solutionMoves += "e6";
                        } else {
                            drawLava(lavaX, laneY[4], 3);
                            lavaX -= 5;

                            solutionMoves += "e3";
                        }
                    } else {
                        drawLava(lavaX, laneY[4], 3);
                        solutionMoves += "3";
                        lavaLane = drawLavaTile(laneY[4], false, lavaLane, true);
                        lavaX = laneX[lavaLane];
                        lavaY = laneY[4] - 16;

                        solutionMoves += "e7";
                    }
                } else {
                    drawLava(lavaX, lavaY, 1);
                    lavaY -= 5;

                    solutionMoves += "1";
                }
            }
        } else if (lavaY < laneY[5]) {
            if (stageCleared == false) {
                // Sealing the column the lava comes up in clears the level: the player sprite is
                // raised, 10 points are added and input stops; the tick then moves on after its
                // countdown.
                if (selectedSlot == lavaLane) {
                    drawLava(lavaX, lavaY, 1);
                    player.x++;
                    player.y -= 5;
                    player.frame = 7;
                    stageCleared = true;
                    score += 10;
                    inputEnabled = false;
                } else {
                    // Any other column ends the game; the first time, y is pulled to 37 so the
                    // final piece sits just under the top edge, and the last score is saved.
                    if (gameOver != true) {
                        lavaY = laneY[5] - 4;
                    }
                    drawLava(lavaX, lavaY, 1);
                    lavaY -= 5;
                    solutionMoves += "1";
                    gameOver = true;
                    inputEnabled = false;
                    account.save(score, 0, account.uid, account.phoneNumber, account.password);
                }
            }
        } else {
            // Between rows the lava rises 5 pixels per step; once the level is cleared it stops
            // moving.
            if (stageCleared == false) {
                drawLava(lavaX, lavaY, 1);
                lavaY -= 5;
                solutionMoves += "1";
            }
        }
    }

    /**
     * row is the gap index and col the height level, as laid out in grid.
     */
    public final boolean isCellFilled(int row, int col) {
        if (grid[row][col] == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Puts screenId on the placeholder 30 so the tick and paint do nothing screen-specific, or on
     * the loading screen 31 for play and the title, whose loads take longer. The net effect also
     * leaves suspended false, so the next screen's tick runs.
     */
    public final void switchScreenDelayed(final int nextScreen) {
        suspended = true;
        screenId = 30;
        suspended = false;
        if ((nextScreen == 90) || (nextScreen == 11)) screenId = 31;

        // The screen is built on a separate thread after a 50 ms pause, 1050 ms when entering
        // play, so the key or timer thread that asked for it returns first.
        new Thread() {
            public int target;

            {
                target = nextScreen;
            }

            public final void run() {
                try {
                    if (target == 90) {
                        Thread.sleep(1000);
                    }
                    Thread.sleep(50);
                } catch (Exception e) {
                }
                changeScreen(target);
            }
        }.start();
    }

    /**
     * Starts a fade, after which the tick moves to nextScreen. Game, ending and story screens use
     * effect 6 (closing bars), the others effect 3 (bands). Input stays off until it ends.
     */
    public final void startTransition(int nextScreen) {
        inputEnabled = false;
        if (nextScreen == 90 || nextScreen == 43 || nextScreen == 60) {
            transition.configure(0, 0, 128, 128, 8, nextScreen, 6, 1);
        } else {
            transition.configure(0, 0, 128, 128, 8, nextScreen, 3, 1);
        }
    }

    /**
     * Clears every command and releases shared images, then loads what the new screen needs;
     * screenId is set only at the end, so the tick and paint see the new screen only after its
     * setup.
     */
    public final void changeScreen(int nextScreen) {
        clearCommands();
        releaseResources();

        if (nextScreen == 90) {
            frameCounter = 0;
            // Pause-menu labels; item 1 shows the current sound state.
            pauseMenuItems = new String[] {"Restart", "Sound On", "Main Menu", "Exit"};
            if (!introMusic.audioAvailable) {
                pauseMenuItems[1] = "Sound Off";
            }
            // gameOver still being set means "Resume level" was chosen after game over. The
            // level is decremented so resetLevel replays the same level, though the score is still
            // reset to 0. Otherwise a new game starts from level 1.
            if (!gameOver) {
                level = 0;
            } else {
                level--;
                gameOver = false;
            }
            mainMenuIndex = 0;

            score = 0;
            // The ending counts as good above 200; advanceLava adds 10 per cleared level, so from
            // that source alone 21 clears are needed.
            goodScoreLimit = 200;
            gameOverY = 0;
            tileWidth = 18;
            slotIndex = 0;
            // Columns start at x 7 and are 34 pixels apart; the five turn rows are 16 pixels apart
            // from 108 up to 44, and 41 is the top edge and the top of the play field.
            laneX = new int[] {7, 41, 75, 109};
            laneY = new int[] {108, 92, 76, 60, 44, 41};
            showingOptions = false;
            endingStage = 1;

            // All play images load in one try, so a failure leaves the rest of them null.
            try {
                if (bottomBackground == null) bottomBackground = Image.createImage("/BottomBackground.i");
                if (topBackground == null) topBackground = Image.createImage("/TopBackground.i");
                Hero.loadFrames();
                if (lavaFrames == null) {
                    lavaFrames = new Image[8];
                    // Frame 0 is the animated source at the bottom; frames 1 to 3 are straight
                    // pieces (up, right, left) and 4 to 7 the turn tiles (start right, climb
                    // right, start left, climb left), as used by advanceLava and drawLavaTile.
                    byte[] pal = PngBuilder.readResource("/Lava.p");
                    byte[] lavaData = PngBuilder.readResource("/Lava.d");
                    byte[] turnData = PngBuilder.readResource("/Lrlavaturn.d");
                    lavaFrames[0] = Image.createImage("/LavaOut.i");
                    lavaFrames[1] = PngBuilder.buildImage(13, 12, 5, lavaData, pal, 0, 0, 0, 0);
                    lavaFrames[2] = PngBuilder.buildImage(13, 12, 5, lavaData, pal, 0, 1, 0, 0);
                    lavaFrames[3] = PngBuilder.buildImage(13, 12, 5, lavaData, pal, 0, 3, 0, 0);
                    lavaFrames[4] = PngBuilder.buildImage(20, 13, 5, turnData, pal, 0, 0, 0, 0);
                    lavaFrames[5] = PngBuilder.buildImage(20, 13, 5, turnData, pal, 0, 5, 0, 0);
                    lavaFrames[6] = PngBuilder.buildImage(20, 13, 5, turnData, pal, 0, 4, 0, 0);
                    lavaFrames[7] = PngBuilder.buildImage(20, 13, 5, turnData, pal, 0, 3, 0, 0);
                }
                if (bottomLava == null) bottomLava = Image.createImage("/BottomLava.i");
                if (pipeImage == null) pipeImage = Image.createImage("/Pipe.i");
                if (frameImage == null) frameImage = Image.createImage("/Frame.i");
                if (gameOverImage == null) gameOverImage = Image.createImage("/gameoverbg.i");
                BonusItem.loadFrames();
            } catch (Exception e) {
            }

            // releaseResources normally nulls these first, so each game usually gets a new list
            // and player.
            if (spriteGroup == null) spriteGroup = new SpriteList();

            if (player == null) {
                player = new Hero(0, 5, 128, 128, 9);
                spriteGroup.add(player);
            }

            // A fresh pool of 10 bonus items is made on every game start. releaseResources, which
            // runs first, drops the old pool.
            bonusItems = new BonusItem[10];
            for (int i = 0; i < 10; i++) {
                spawnX = laneX[Math.abs(random.nextInt()) % 4] + 5;
                spawnY = 128 + (Math.abs(random.nextInt()) % 40);
                spawnFrame = Math.abs(random.nextInt()) % 4;
                spawnSpeed = 4 + (Math.abs(random.nextInt()) % 10);
                bonusItems[i] = new BonusItem(spawnX, spawnY, 128, 128, spawnFrame, spawnSpeed);
                spriteGroup.add(bonusItems[i]);
            }

            // The intro stops and play music starts only when sound is on; resetLevel then sets up
            // level 1, or replays the last level when resuming after a game over.
            introMusic.stop();
            if (introMusic.audioAvailable) backgroundMusic.playLooped(100);
            resetLevel();
            addCommand(MainMidlet.optionCommand);
        } else if (nextScreen == 11) {
            inputEnabled = true;
            // Title screen setup: builds the random source and the account from the gid and uid
            // application properties, with an empty uid if that fails.
            random = new Random();
            try {
                Thread.sleep(30);
            } catch (Exception exception) {
            }
            String gid = "";
            String uid = null;
            try {
                gid = midlet.getAppProperty("gid");
                uid = midlet.getAppProperty("uid");
                account = new SaveData(gid, uid);
            } catch (Exception e) {
                account = new SaveData(gid, "");
            }

            try {
                Thread.sleep(30);
            } catch (Exception exception) {
            }

            try {
                if (coverImage == null) {
                    coverImage = Image.createImage("/Cover.i");
                }
            } catch (Exception exception) {
                System.out.println("Image not found\n" + exception);
            }

            try {
                Thread.sleep(30);
            } catch (Exception exception) {
            }

            introMusic.playLooped(1);
            frameCounter = 0;

            // The canvas replaces the splash screen on the display, and the splash is dropped so
            // its logo can be freed.
            midlet.display.setCurrent(midlet.gameScreen);
            midlet.splashScreen.logo = null;
            midlet.splashScreen = null;
        } else if (nextScreen == 12) {
            // Main menu: clears game-over state and sets storyStage to 1, so New Game starts the
            // story from its first page.
            gameOver = false;
            showingOptions = false;
            fadeHeight = 0;
            storyStage = 1;
            // Restarts the intro only when returning to the menu from another screen; on the first
            // arrival mainMenuItems is still null and the title screen already started it.
            if (introMusic.audioAvailable && mainMenuItems != null) introMusic.playLooped(1);

            mainMenuItems = new String[] {"New Game", "High Score", "Sound On", "About", "Help", "Invite", "Exit"};
            if (!introMusic.audioAvailable) {
                mainMenuItems[2] = "Sound Off";
            } else {
                mainMenuItems[2] = "Sound On";
            }

            try {
                if (coverImage == null) {
                    coverImage = Image.createImage("/Cover.i");
                }
                // Arrow images are kept across screens, since releaseResources does not release
                // them, and are reused by the pause menu, help and story.
                if (arrowImages == null) {
                    arrowImages = new Image[4];
                    byte[] pal = PngBuilder.readResource("/LRUD.p");
                    byte[] lrud = PngBuilder.readResource("/LRUD.d");
                    arrowImages[0] = PngBuilder.buildImage(7, 7, 6, lrud, pal, 0, 0, 0, 0); // Up.
                    arrowImages[1] = PngBuilder.buildImage(7, 7, 6, lrud, pal, 0, 2, 0, 0); // Down.
                    arrowImages[2] = PngBuilder.buildImage(7, 7, 6, lrud, pal, 0, 1, 0, 0); // Right.
                    arrowImages[3] = PngBuilder.buildImage(7, 7, 6, lrud, pal, 0, 3, 0, 0); // Left.
                }
            } catch (Exception exception) {
                System.out.println("Image not found\n" + exception);
            }

            frameCounter = 0;
            addCommand(MainMidlet.selectCommand);
        } else if ((nextScreen == 42) || (nextScreen == 41) || (nextScreen == 50)) {
            // Forces paintHighScore to add its upload and back commands on first paint; help and
            // about get theirs here.
            menuCommandsSet = false;
            if (nextScreen != 50) {
                loadHelpText(nextScreen);
                addCommand(MainMidlet.blankCommand);
                addCommand(MainMidlet.backCommand);
            }

            helpScrollY = 0;

            try {
                if (background == null) background = Image.createImage("/Aboutbg.i");
            } catch (Exception e) {
            }
            frameCounter = 0;
        } else if (nextScreen == 33) {
            // Replacing networkThread makes any older run() return at its next identity check.
            networkThread = null;
            networkThread = new Thread(this);
            networkThread.start();
        } else if (nextScreen == 60) {
            // Story screen starts on the first page's first caption.
            storyFrame = 1;
            try {
                if (storyImage == null) {
                    storyImage = Image.createImage("/Story1.i");
                }
            } catch (Exception exception) {
            }
            addCommand(MainMidlet.skipCommand);
            addCommand(MainMidlet.nextCommand);
        } else if (nextScreen == 20) {
            introMusic.stop();

            try {
                if (companyLogo == null) {
                    companyLogo = Image.createImage("/CompanyLogo.i");
                }

                if (companyLogo1 == null) {
                    companyLogo1 = Image.createImage("/CompanyLogo1.i");
                }

                if (companyLogo2 == null) {
                    companyLogo2 = Image.createImage("/CompanyLogo2.i");
                }
            } catch (Exception exception) {
            }
            frameCounter = 0;
        } else if (nextScreen == 43) {
            storyFrame = 1;
            // The finished game's score becomes the last score shown on the high-score screen and
            // sent in the next upload.
            account.scores[1] = score;
            backgroundMusic.stop();
            try {
                if (endingImage == null) {
                    endingImage = Image.createImage("/Ending.i");
                }
            } catch (Exception exception) {
            }
            // Score at or below goodScoreLimit picks the losing art, music and caption; above it
            // the winning ones plus the shine overlay.
            if (score <= goodScoreLimit) {
                if (introMusic.audioAvailable) loseMusic.playLooped(1);
                try {
                    if (endingArtImage == null) {
                        endingArtImage = Image.createImage("/Ending2.i");
                    }
                } catch (Exception exception) {
                }
                endingText = "Looks like I'm trapped in here...";
            } else {
                if (introMusic.audioAvailable) winMusic.playLooped(1);
                try {
                    if (endingArtImage == null) {
                        endingArtImage = Image.createImage("/Ending1.i");
                    }
                    if (shineImage == null) {
                        shineImage = Image.createImage("/shine.i");
                    }
                } catch (Exception exception) {
                }
                endingText = "Looks like I'm still in one piece. That was close!";
            }
            addCommand(MainMidlet.blankCommand);
            addCommand(MainMidlet.nextCommand);
        }

        // Every screen except the title and play starts with a fade-in whose direction 0
        // re-enables input when it ends.
        if ((nextScreen != 11) && (nextScreen != 90)) {
            transition.configure(0, 0, 128, 128, 8, 0, transition.layer, 1);
        }

        screenId = nextScreen;
        repaint();
        serviceRepaints();
        System.gc();
    }

    /**
     * Drops the shared image and sprite references so the next screen can load into free memory.
     * The whole body sits in one try, so an exception (for example player or bonusItems still null
     * before the first game) silently skips every release after that point.
     */
    public final void releaseResources() {
        try {
            if (background != null) {
                background = null;
            }

            if (topBackground != null) {
                topBackground = null;
            }

            if (bottomBackground != null) {
                bottomBackground = null;
            }

            if (gameOverImage != null) {
                gameOverImage = null;
            }

            if (bottomLava != null) {
                bottomLava = null;
            }

            if (pipeImage != null) {
                pipeImage = null;
            }

            if (frameImage != null) {
                frameImage = null;
            }

            if (coverImage != null) {
                coverImage = null;
            }

            if (helpLines != null) {
                helpLines = null;
            }

            if (storyImage != null) {
                storyImage = null;
            }

            if (endingImage != null) {
                endingImage = null;
            }

            if (endingArtImage != null) {
                endingArtImage = null;
            }

            if (overlayImage != null) {
                overlayImage = null;
            }

            if (shineImage != null) {
                shineImage = null;
            }

            // Runs before the null check, so on the first switch, before any player exists, it
            // ends the release early as described above.
            player.releaseFrames();

            if (player != null) {
                player = null;
            }

            // Release the pooled bonus items and their frames.
            for (int i = 0; i < 10; i++) {
                bonusItems[i].clearFrames();
                bonusItems[i] = null;
            }

            if (spriteGroup != null) {
                spriteGroup = null;
            }
        } catch (Exception e) {
        }

        System.gc();
    }

    /**
     * Removes every command that any screen adds, so each screen starts with only the commands its
     * own setup adds.
     */
    public final void clearCommands() {
        removeCommand(MainMidlet.optionCommand);
        removeCommand(MainMidlet.cancelExitCommand);
        removeCommand(MainMidlet.backCommand);
        removeCommand(MainMidlet.selectCommand);
        removeCommand(MainMidlet.blankCommand);
        removeCommand(MainMidlet.nextCommand);
        removeCommand(MainMidlet.skipCommand);
        removeCommand(MainMidlet.uploadCommand);
        removeCommand(midlet.cancelCommand);
        removeCommand(midlet.inviteCommand);
        removeCommand(MainMidlet.resumeCommand);
    }

    /**
     * Bonus stage redraws the whole screen each frame; normal play draws incrementally: the field
     * below y 41 is repainted only when redrawBackground or redrawGrid is set, advanceLava adds
     * one lava piece, and only the top bar with the score and sprites is redrawn every frame.
     */
    public final void paintGame() {
        if (gameOver == false) {
            if (bonusStage == true) {
                bufferGraphics.setClip(0, 0, 128, 128);

                bufferGraphics.drawImage(topBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                bufferGraphics.drawImage(bottomBackground, 0, 41, Graphics.TOP | Graphics.LEFT);
                MidpFont.drawText("Score : " + score, 3, 2, 1, 0);
                MidpFont.drawText("Time : " + timeLeft, 125, 2, 1, 2);

                spriteGroup.drawAll(bufferGraphics);

                bufferGraphics.drawImage(bottomLava, 0, 124, Graphics.TOP | Graphics.LEFT);

                bufferGraphics.setClip(0, 0, 128, 128);

                // Bonus banner shows on ticks 9 to 25, with Start from tick 13, and not while the
                // pause bars are closing.
                if (frameCounter <= 25 && fadingOut != true) {
                    if (frameCounter > 8) {
                        bufferGraphics.drawImage(frameImage, 64, 45, Graphics.TOP | Graphics.HCENTER);
                        MidpFont.drawText("Bonus Stage", 64, 54, 2, 1);
                    }

                    if (frameCounter > 12) {
                        MidpFont.drawText("Start !", 64, 66, 3, 1);
                    }
                }

                if (stageCleared && bravoTimer > 0) {
                    MidpFont.drawText("Bravo!", 64, 64, 3, 1);
                }

                // Last three time units flash in the middle on every 5th tick.
                if (timeLeft <= 3 && timeLeft > 0) {
                    if (frameCounter % 5 == 0) {
                        MidpFont.drawText("" + timeLeft, 64, 30, 3, 1);
                    }
                }
            } else {
                if (redrawBackground == true) {
                    // Clip keeps the field redraw below the top bar.
                    bufferGraphics.setClip(0, 41, 128, 87);

                    bufferGraphics.drawImage(bottomBackground, 0, 41, Graphics.TOP | Graphics.LEFT);
                    bufferGraphics.drawImage(bottomLava, 0, 124, Graphics.TOP | Graphics.LEFT);
                }

                if (redrawGrid == true) {
                    for (int row = 0; row < grid.length; row++) {
                        for (int col = 0; col < grid[row].length; col++) {
                            if (grid[row][col] == 1) {
                                // Converts grid position to drawPipe's index: gap 2, level 1 gives
                                // 2 + 1 + 1 × 3 = 6.
                                tileIndex = row + 1 + col * 3;
                                drawPipe(tileIndex);
                            }
                        }
                    }
                    redrawBackground = false;
                    redrawGrid = false;
                }

                if (frameCounter <= 25 && fadingOut != true) {
                    if (frameCounter > 8) {
                        bufferGraphics.drawImage(frameImage, 64, 45, Graphics.TOP | Graphics.HCENTER);
                        MidpFont.drawText("Level " + level, 64, 54, 2, 1);
                    }

                    if (frameCounter > 12) {
                        MidpFont.drawText("Start !", 64, 66, 3, 1);
                    }
                }

                // After tick 45 the source under the start column animates: the 26×12 clip shows
                // the image at offset 0 on even ticks and -26 on odd ticks, so two 26-pixel halves
                // alternate.
                if (frameCounter > 45) {
                    bufferGraphics.setClip(laneX[laneIndex] - 8, 114, 26, 12);

                    bufferGraphics.drawImage(lavaFrames[0], laneX[laneIndex] - 8 + ((frameCounter % 2) * -26), 114, Graphics.TOP | Graphics.LEFT);
                    bufferGraphics.setClip(0, 0, 128, 128);
                }

                // Lava waits 66 ticks minus levelBase, capped at 20: levels 1 to 5 start at tick
                // 67, level 12 (levelBase 10) at 57, level 21 and later at 47.
                if (suspended != true && frameCounter > 66 - ((levelBase > 20) ? 20 : levelBase)) {
                    advanceLava();
                }

                if (stageCleared && countdown > 39) {
                    MidpFont.drawText("Bravo!", 64, 64, 3, 1);
                }

                // Top bar is redrawn every frame, covering any sprite trail above y 41.
                bufferGraphics.setClip(0, 0, 128, 41);

                bufferGraphics.drawImage(topBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                MidpFont.drawText("Score : " + score, 3, 2, 1, 0);

                spriteGroup.drawAll(bufferGraphics);

                bufferGraphics.setClip(0, 0, 128, 128);
            }

            // After a pause the bars covered the field; frameCounter stays frozen while suspended,
            // so the repair fits the phase the level was paused in: background only up to tick 31,
            // field and pipes up to 45, and afterwards drawSolution also replays the lava trail.
            if (fadeOutPending == true && bonusStage == false) {
                if (frameCounter > 31) {
                    if (frameCounter <= 45) {
                        redrawBackground = true;
                        redrawGrid = true;
                    } else {
                        drawSolution();
                    }
                } else {
                    redrawBackground = true;
                }
            }

            // Bars move 16 pixels per paint: closing 0, 16, 32, 48, 64; opening back to 0, then
            // one more paint takes fadeHeight below 0, which ends the suspension and the repair.
            if (suspended) {
                if (fadingOut && fadeHeight < 64) {
                    fadeHeight += 16;
                } else if (!fadingOut && fadeHeight > 0) {
                    fadeHeight -= 16;
                } else if (fadeHeight <= 0) {
                    fadeHeight -= 16;
                    if (fadeHeight < 0) {
                        suspended = false;
                        fadeOutPending = false;
                    }
                }

                bufferGraphics.setColor(0x000000);
                bufferGraphics.fillRect(0, 0, 128, fadeHeight);

                bufferGraphics.fillRect(0, 128 - fadeHeight, 128, fadeHeight);
            }

            // Pause menu shows only the selected item, flanked by the left and right arrows.
            if (menuState == 1) {
                bufferGraphics.drawImage(arrowImages[3], 10, 66, Graphics.TOP | Graphics.LEFT);
                bufferGraphics.drawImage(arrowImages[2], 118, 66, Graphics.TOP | Graphics.RIGHT);

                for (int i=0; i<pauseMenuItems.length; i++) {
                    if (i == pauseIndex) {
                        MidpFont.drawText(pauseMenuItems[i], 64, 64, 3, 1);
                    }
                }
            } else if (menuState == 2) {
                // Pause state 2 returns before anything else is drawn; commands are reset on every
                // paint so only resume shows.
                clearCommands();
                MidpFont.drawText("Pause", 64, 64, 2, 1);

                addCommand(MainMidlet.resumeCommand);
                return;
            }
        } else {
            // After game over the lava keeps moving for the first four paints, while gameOverY is
            // 0, 6, 12 and 18.
            if (suspended != true && frameCounter > 66 - ((levelBase > 20) ? 20 : levelBase) && gameOverY < 20) {
                advanceLava();
            }

            // The game-over panel slides down 6 pixels per paint over a yellow fill, reaching past
            // 108 after 19 paints; then Game Over flashes on 2 of every 5 ticks.
            if (gameOverY <= 108) {
                bufferGraphics.drawImage(gameOverImage, 64, gameOverY, Graphics.TOP | Graphics.HCENTER);

                bufferGraphics.setColor(0xFFF810);
                bufferGraphics.fillRect(0, 0, 128, gameOverY);

                gameOverY += 6;
                inputEnabled = false;

            } else {
                if (frameCounter % 5 == 0 || frameCounter % 5 == 1) {
                    MidpFont.drawText("Game Over", 64, 64, 3, 1);
                } else {
                    bufferGraphics.setColor(0xFFF810);
                    bufferGraphics.fillRect(0, 54, 128, 30);
                }
            }
        }
    }

    public final void paintTitle() {
        if (coverImage != null) {
            bufferGraphics.drawImage(coverImage, 64, 0, Graphics.TOP | Graphics.HCENTER);
        }

        // Press Any Key blinks on for 5 of every 10 ticks.
        if (screenId == 11) // Press any key.
        {
            if (frameCounter % 10 < 5) {
                MidpFont.drawText("Press Any Key", 64, 105, 1, 1);
            }
        } else {
            // Shows only the selected menu item, with blinking arrows around it once they are
            // loaded.
            MidpFont.drawText(mainMenuItems[mainMenuIndex], 64, 105, 3, 1);

            bufferGraphics.setClip(0, 0, 128, 128);

            if (frameCounter % 10 < 5 && arrowImages != null) {
                bufferGraphics.drawImage(arrowImages[3], 15, 107, Graphics.TOP | Graphics.RIGHT);
                bufferGraphics.drawImage(arrowImages[2], 113, 107, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public final void paintHighScore() {
        bufferGraphics.drawImage(background, 64, 0, Graphics.TOP | Graphics.HCENTER);

        MidpFont.drawText("High Score", 64, 10, 3, 1);

        MidpFont.drawText("Highest Score", 64, 35, 2, 1);
        MidpFont.drawText("" + account.scores[0], 64, 48, 2, 1);

        MidpFont.drawText("Last Score", 64, 65, 3, 1);

        if (frameCounter % 10 < 5) {
            MidpFont.drawText("" + account.scores[1], 64, 78, 3, 1);
        }

        // Game-over options box drawn over the scores; the highlighted entry uses style 3.
        if (showingOptions == true) {
            bufferGraphics.setColor(0xFFF810);
            bufferGraphics.fillRect(8, 28, 112, 64);
            bufferGraphics.setColor(0x000000);
            bufferGraphics.fillRect(10, 30, 108, 60);

            MidpFont.drawText("Back to main", 64, 35, (optionIndex == 0) ? 3 : 2, 1);

            MidpFont.drawText("Resume level", 64, 55, (optionIndex == 1) ? 3 : 2, 1);

            MidpFont.drawText("Restart game", 64, 75, (optionIndex == 2) ? 3 : 2, 1);
        } else if (menuCommandsSet == false) {
            clearCommands();
            addCommand(MainMidlet.uploadCommand);
            addCommand(MainMidlet.backCommand);
            menuCommandsSet = true;
        }
    }

    public final void paintHelp() {
        bufferGraphics.drawImage(background, 64, 0, Graphics.TOP | Graphics.HCENTER);

        if (screenId == 42) {
            MidpFont.drawText("About", 64, 10, 3, 1);
        } else {
            MidpFont.drawText("Help", 64, 10, 3, 1);
        }

        int i = (-helpScrollY / 12) + 7;

        if (i > helpLines.length) i = helpLines.length;

        for (int j = -helpScrollY / 12; j < i; j++) {
            if (j == 0) {
                MidpFont.drawText(helpLines[j], 12, 27 + (12 * j) + helpScrollY, ((screenId == 42) ? 3 : 2), 0);
            } else {
                // Line after an empty one is a heading: drawn at x 8, 3 pixels higher and in the
                // other style.
                if (helpLines[j - 1].equals("")) {
                    MidpFont.drawText(helpLines[j], 8, 25 + (12 * j) + helpScrollY - 1, ((screenId == 42) ? 2 : 3), 0);
                } else {
                    MidpFont.drawText(helpLines[j], 12, 27 + (12 * j) + helpScrollY, ((screenId == 42) ? 3 : 2), 0);
                }
            }
        }

        // Up arrow only when scrolled; down arrow only while lines remain below the visible seven.
        if (helpScrollY < 0) {
            bufferGraphics.drawImage(arrowImages[0], 68, 126, Graphics.BOTTOM | Graphics.LEFT);
        }

        if (6 - (helpScrollY / 12) < helpLines.length - 1) {
            bufferGraphics.drawImage(arrowImages[1], 60, 126, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    public final void paintStory() {
        bufferGraphics.setColor(0x000000);
        // Clears the caption area under the picture on each frame.
        bufferGraphics.fillRect(0, 66, 128, 62);

        // Set by handleHelpKey when a page advances; the page's picture is loaded once here and
        // the first caption shown again.
        if (storyPending == true) {
            storyFrame = 1;
            if (storyStage == 2) {
                storyImage = null;
                try {
                    storyImage = Image.createImage("/Story2.i");
                } catch (Exception exception) {
                }
            } else if (storyStage == 3) {
                storyImage = null;
                try {
                    storyImage = Image.createImage("/Story3.i");
                } catch (Exception exception) {
                }
            }

            storyPending = false;
        }

        if (storyStage == 1) {
            bufferGraphics.drawImage(storyImage, 64, 0, Graphics.TOP | Graphics.HCENTER);

            // storyFrame 1 is the first caption, with a down arrow bobbing 1 pixel; any higher
            // value, reached with the down key, shows the second caption.
            if (storyFrame == 1) {
                storyText = "All arrangements have been made.";
                bufferGraphics.drawImage(arrowImages[1], 62, 126 - ((frameCounter % 4) / 2), Graphics.BOTTOM | Graphics.LEFT);
            } else {
                storyText = "It's about time, I was getting restless.";
            }

            drawWrappedText(storyText);
        } else if (storyStage == 2) {
            bufferGraphics.drawImage(storyImage, 64, 0, Graphics.TOP | Graphics.HCENTER);

            if (storyFrame == 1) {
                storyText = "if the coordinates are correct, this should be the place.";
                bufferGraphics.drawImage(arrowImages[1], 62, 126 - ((frameCounter % 4) / 2), Graphics.BOTTOM | Graphics.LEFT);
            } else {
                storyText = "This is gonna be a climb, but it's worth it!";
            }

            drawWrappedText(storyText);
        } else
        // storyStage == 3.
        {
            if (storyFrame == 1) {
                if (storyImage != null) bufferGraphics.drawImage(storyImage, 64, 0, Graphics.TOP | Graphics.HCENTER);
                storyText = "What's this? A shield of some sort?";
                bufferGraphics.drawImage(arrowImages[1], 62, 126 - ((frameCounter % 4) / 2), Graphics.BOTTOM | Graphics.LEFT);
            } else {
                // Last caption of page 3 shakes the picture by a pixel each tick.
                if (storyImage != null) bufferGraphics.drawImage(storyImage, 64 + ((frameCounter % 2) * -1), 0 - ((frameCounter % 4) / 2) * -1, Graphics.TOP | Graphics.HCENTER);
                storyText = "The ground's shaking! What the...";
            }

            drawWrappedText(storyText);
        }
    }

    public final void paintLoading() {
        // Fill the screen with black to hide the background.
        bufferGraphics.setColor(0x000000);
        bufferGraphics.fillRect(0, 0, 128, 128);

        if (screenId == 31) {
            String str = "Please wait ...";

            MidpFont.drawText("Loading", 64, 59, 2, 1);

            // Animates the dots: the text keeps its first 12 characters plus (frameCounter % 12) /
            // 3 dots, so tick 7 shows two; x is centred on the full string so the text does not
            // shift.
            MidpFont.drawText(str.substring(0, (str.length() - 3) + (frameCounter % 12) / 3), 64 - (MidpFont.measureText(str, 1) / 2), 74, 1, 0);
        }

        if (screenId == 33) {
            // Network status: title at y 34, detail at 52 (hidden for the phone request) and the
            // message wrapped below from y 70, 12 higher for the phone request.
            MidpFont.drawText(statusTitle, 63, 64 - ((screenId == 31) ? 0 : 30), (screenId == 31) ? 2 : 1, 1);

            if (requestType != REQUEST_POST_PHONE) {
                MidpFont.drawText(statusDetail, 63, 52, 1, 1);
            }

            try {
                String str = statusMessage;
                int length = str.length();
                int yOffset = 0;

                int i = MidpFont.smallCharHeight + 3;
                // Breaks the message at the last space at or before 20 characters ahead; any
                // exception ends the drawing for this frame.
                for (int pointer = 0; pointer < length;) {
                    if ((pointer + 20) < length) {
                        int lastIndex = str.lastIndexOf(' ', ((pointer + 20)));
                        MidpFont.drawText(str.substring(pointer, lastIndex), 63, 70 + yOffset - (requestType == REQUEST_POST_PHONE ? 12 : 0), 1, 1);

                        pointer = lastIndex + 1;
                        yOffset += i;
                    } else {
                        MidpFont.drawText(str.substring(pointer), 63, 70 + yOffset - (requestType == REQUEST_POST_PHONE ? 12 : 0), 1, 1);

                        pointer = length;
                    }
                }
            } catch (Exception e) {
            }

            // Added on every paint of this screen, so cancel stays available while run() works.
            addCommand(MainMidlet.blankCommand);
            addCommand(MainMidlet.cancelExitCommand);
        }
    }

    public final void paintLogo() {
        bufferGraphics.setColor(0xFFFFFF);
        bufferGraphics.fillRect(0, 0, 128, 128);

        bufferGraphics.drawImage(companyLogo, 64, 64, Graphics.VCENTER | Graphics.HCENTER);
    }

    public final void paintEnding() {
        // Page 1 is the score-dependent art and caption, page 2 the common final picture; past
        // page 2 the game moves to the high-score screen.
        if (endingStage == 1 || endingStage == 2) {
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 78, 128, 50);
            if (endingStage == 1) {
                bufferGraphics.drawImage(endingArtImage, 64, 0, Graphics.TOP | Graphics.HCENTER);
                if (score > goodScoreLimit) {
                    // Good ending: the shine cycles over 11 ticks at three positions, ticks 0 to
                    // 1, 2 to 3 and 4 to 7, then stays hidden for ticks 8 to 10.
                    if ((frameCounter % 11) < 2) {
                        bufferGraphics.drawImage(shineImage, 13, 15, Graphics.TOP | Graphics.HCENTER);
                    } else if ((frameCounter % 11) < 4) {
                        bufferGraphics.drawImage(shineImage, 14, 9, Graphics.TOP | Graphics.HCENTER);
                    }else if ((frameCounter % 11) < 8) {
                        bufferGraphics.drawImage(shineImage, 18, 6, Graphics.TOP | Graphics.HCENTER);
                    }
                }

                drawWrappedText(endingText);
            } else {
                bufferGraphics.drawImage(endingImage, 64, 0, Graphics.TOP | Graphics.HCENTER);
                if (storyFrame == 1) {
                    storyText = "I can't wait for the next adventure! Rock on!";
                }

                drawWrappedText(storyText);
            }
        } else {
            // switchScreenDelayed sets screenId to 30 at once, so this runs only on one paint.
            switchScreenDelayed(50);
        }

        // Set by the right soft key in handleHelpKey; reloads the final picture and resets to the
        // first caption.
        if (endingPending == true && endingStage < 3) {
            storyFrame = 1;
            endingImage = null;
            try {
                endingImage = Image.createImage("/Ending.i");
            } catch (Exception exception) {
            }

            endingPending = false;
        }
    }

    /**
     * Wraps text into lines of up to about 20 characters from y 78, spaced by the small font
     * height plus 3. It breaks at the last space at or before pointer + 20; without one it breaks
     * after the last '@', which stays in the line. Example: "All arrangements have been made." (32
     * characters) breaks at the space at index 16, giving "All arrangements" and "have been
     * made.".
     */
    public final void drawWrappedText(String text) {
        String str = text;
        int length = str.length();
        int yOffset = 0;

        int i = MidpFont.smallCharHeight + 3;
        for (int pointer = 0; pointer < length;) {
            if ((pointer + 20) < length) {
                int lastIndex = str.lastIndexOf(' ', ((pointer + 20)));
                if (lastIndex < pointer) {
                    lastIndex = str.lastIndexOf('@', ((pointer + 20)));
                    MidpFont.drawText(str.substring(pointer, lastIndex + 1), 10, 78 + yOffset, 1, 0);
                } else {
                    MidpFont.drawText(str.substring(pointer, lastIndex), 10, 78 + yOffset, 1, 0);
                }

                pointer = lastIndex + 1;
                yOffset += i;
            } else {
                MidpFont.drawText(str.substring(pointer), 10, 78 + yOffset, 1, 0);
                pointer = length;
            }
        }
    }

    /**
     * Maps a pipe index to its spot: x 29, 64 or 97 for gaps 0, 1 and 2 and the row height of its
     * level; index 8 is absent like grid cell (1, 2), and any unmapped index leaves (0, 0).
     */
    public final void drawPipe(int index) {
        int pipeX = 0, pipeY = 0;

        switch (index) {
        case 1:
            pipeX = 29;
            pipeY = laneY[0];
            break;
        case 2:
            pipeX = 64;
            pipeY = laneY[1];
            break;
        case 3:
            pipeX = 97;
            pipeY = laneY[0];
            break;
        case 4:
            pipeX = 29;
            pipeY = laneY[2];
            break;
        case 5:
            pipeX = 64;
            pipeY = laneY[3];
            break;
        case 6:
            pipeX = 97;
            pipeY = laneY[2];
            break;
        case 7:
            pipeX = 29;
            pipeY = laneY[4];
            break;
        case 9:
            pipeX = 97;
            pipeY = laneY[4];
            break;
        }

        bufferGraphics.drawImage(pipeImage, pipeX, pipeY, Graphics.TOP | Graphics.HCENTER);
    }

    public final void drawLava(int x, int y, int frame) {
        // Clip stops lava pieces from drawing over the bottom strip; the clip is left set, so
        // later drawing resets it.
        bufferGraphics.setClip(0, 0, 128, 120);
        bufferGraphics.drawImage(lavaFrames[frame], x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a turn tile and returns the column the lava is in afterwards: turns keep vc, a right
     * climb returns vc + 1 and a left climb vc - 1, which advanceLava stores in lavaLane. Climb
     * tiles sit 9 pixels above the row and a left turn 9 pixels left of its column.
     */
    public final int drawLavaTile(int y, boolean turnRight, int vc, boolean climb) {
        if (turnRight) {
            if (climb == false) {
                bufferGraphics.drawImage(lavaFrames[4], laneX[vc], y, Graphics.TOP | Graphics.LEFT);
            } else {
                vc++;
                bufferGraphics.drawImage(lavaFrames[5], laneX[vc], y - 9, Graphics.TOP | Graphics.LEFT);
            }

            return vc;
        }

        if (climb == false) {
            bufferGraphics.drawImage(lavaFrames[6], laneX[vc] - 9, y, Graphics.TOP | Graphics.LEFT);
        } else {
            vc--;
            bufferGraphics.drawImage(lavaFrames[7], laneX[vc], y - 9, Graphics.TOP | Graphics.LEFT);
        }

        return vc;
    }

    // Redraws the play field and replays the recorded lava path.
    public final void drawSolution() {
        // Rebuilds the field from scratch: background, pipes and source, then replays
        // solutionMoves from the start column at y 116, the same start as resetLevel. The replay
        // matches the live path because grid and laneIndex do not change within a level.
        bufferGraphics.setClip(0, 41, 128, 87);

        bufferGraphics.drawImage(bottomBackground, 0, 41, Graphics.TOP | Graphics.LEFT);
        bufferGraphics.drawImage(bottomLava, 0, 124, Graphics.TOP | Graphics.LEFT);

        for (int row = 0; row < grid.length; row++) {
            for (int col = 0; col < grid[row].length; col++) {
                if (grid[row][col] == 1) {
                    tileIndex = row + 1 + col * 3;
                    drawPipe(tileIndex);
                }
            }
        }

        int length = solutionMoves.length();

        bufferGraphics.setClip(laneX[laneIndex] - 8, 114, 26, 12);

        bufferGraphics.drawImage(lavaFrames[0], laneX[laneIndex] - 8 + ((frameCounter % 2) * -26), 114, Graphics.TOP | Graphics.LEFT);
        bufferGraphics.setClip(0, 0, 128, 128);

        int x = laneX[laneIndex];
        int y = 116;
        int vc = laneIndex;

        for (int i = 0; i < length; i++) {
            char c = solutionMoves.charAt(i);

            // Letters set y to a row height; '1' to '3' draw a piece and move 5 pixels; '4' and
            // '6' draw a turn and shift x by 15 or -16; '5' and '7' draw a climb, change column,
            // and rise 16 pixels, all as advanceLava did.
            switch (c) {
            case 'a':
                y = laneY[0];
                break;
            case 'b':
                y = laneY[1];
                break;
            case 'c':
                y = laneY[2];
                break;
            case 'd':
                y = laneY[3];
                break;
            case 'e':
                y = laneY[4];
                break;
            case '2':
                drawLava(x, y, 2);
                x += 5;
                break;
            case '1':
                drawLava(x, y, 1);
                y -= 5;
                break;
            case '3':
                drawLava(x, y, 3);
                x -= 5;
                break;
            case '4':
                drawLavaTile(y, true, vc, false);
                x += 15;
                break;
            case '6':
                drawLavaTile(y, false, vc, false);
                x -= 16;
                break;
            case '5':
                drawLavaTile(y, true, vc, true);
                vc++;
                x = laneX[vc];
                y -= 16;
                break;
            case '7':
                drawLavaTile(y, false, vc, true);
                vc--;
                x = laneX[vc];
                y -= 16;
                break;
            }
        }
    }

    public final void handleMenuKey(int keyCode) {
        int gameAction = 0;

        // Codes -6 and -7 are handled by value and not passed to getGameAction.
        if ((keyCode == -6) || (keyCode == -7))
            ;
        else {
            gameAction = getGameAction(keyCode);
        }

        // On the press-any-key screen every key fades to the main menu.
        if (screenId == 11) {
            startTransition(12);
        } else {
            if ((gameAction == Canvas.FIRE) || (keyCode == '5') || (keyCode == -6)) {
                // Items follow mainMenuItems: 0 story then game, 1 high score, 2 sound toggle, 3
                // about, 4 help, 5 invite, 6 exit through the logo screen.
                if (mainMenuIndex == 0) {
                    startTransition(60);
                } else if (mainMenuIndex == 1) {
                    startTransition(50);
                } else if (mainMenuIndex == 2) {
                    // Sound is switched through introMusic.audioAvailable, which the other
                    // players' start calls also check.
                    if (introMusic.audioAvailable) {
                        mainMenuItems[2] = "Sound Off";
                        introMusic.stop();
                        introMusic.audioAvailable = false;
                    } else {
                        mainMenuItems[2] = "Sound On";
                        introMusic.audioAvailable = true;
                        introMusic.playLooped(1);
                    }
                } else if (mainMenuIndex == 3) {
                    startTransition(42);
                } else if (mainMenuIndex == 4) {
                    startTransition(41);
                } else if (mainMenuIndex == 5) {
                    midlet.showInvite();
                } else {
                    switchScreenDelayed(20);
                }
            } else if ((gameAction == Canvas.UP) || (keyCode == '2') || (gameAction == Canvas.LEFT) || (keyCode == '4')) {
                // The menu has 7 items, and both ends wrap.
                mainMenuIndex--;

                // From item 0, up or left wraps to item 6.
                if (mainMenuIndex < 0) {
                    mainMenuIndex = 6;
                }

                repaint();
            } else if ((gameAction == Canvas.RIGHT) || (keyCode == '6') || (gameAction == Canvas.DOWN) || (keyCode == '8')) {
                mainMenuIndex++;

                if (mainMenuIndex > 6) {
                    mainMenuIndex = 0;
                }

                repaint();
            }
        }
    }

    public final void handleHighScoreKey(int keyCode) {
        int gameAction = 0;

        // The left soft key uploads the last score: with a uid from an earlier login straight away,
        // otherwise through the login form, for the phone number first and then the password.
        if (keyCode == -6 && showingOptions != true) {
            if (!account.uid.equals("")) {
                requestType = REQUEST_GET_RANKING;
                switchScreenDelayed(33);
            } else {
                midlet.showLogin(account.phoneNumber.equals("") ? REQUEST_POST_PHONE : REQUEST_VALIDATE_PASS);
            }
            return;
        }

        // The right soft key after a game over opens the options box instead of leaving; otherwise
        // it fades back to the menu.
        if (keyCode == -7) {
            if (showingOptions != true) {
                if (gameOver == true) {
                    clearCommands();
                    showingOptions = true;
                    addCommand(MainMidlet.selectCommand);
                    return;
                } else {
                    startTransition(12);
                }
            } else {
                return;
            }
        }

        if (showingOptions == true) {
            if ((keyCode == -6) || (keyCode == -7))
                ;
            else {
                gameAction = getGameAction(keyCode);
            }

            if ((gameAction == Canvas.UP) || (keyCode == '2')) {
                optionIndex--;

                // Options wrap between 0 and 2 in both directions.
                if (optionIndex < 0) {
                    optionIndex = 2;
                    return;
                }
            } else if ((gameAction == Canvas.DOWN) || (keyCode == '8')) {
                optionIndex++;

                if (optionIndex > 2) {
                    optionIndex = 0;
                    return;
                }
            } else if ((gameAction == Canvas.FIRE) || (keyCode == '5') || (keyCode == -6)) {
                if (optionIndex == 0) {
                    startTransition(12);
                } else if (optionIndex == 1) {
                    // Resume keeps gameOver set so changeScreen(90) replays the same level.
                    // Restart clears it first.
                    switchScreenDelayed(90);
                } else {
                    gameOver = false;
                    switchScreenDelayed(90);
                }
            }
        }
    }

    public final void handleHelpKey(int keyCode) {
        int gameAction = 0;


        // Ending: the right soft key advances a page and flags paintEnding to reload; down moves
        // between captions 2 and 3, which paintEnding treats as the second caption.
        if (screenId == 43) {
            if (keyCode == -7) {
                endingPending = true;
                endingStage++;
                return;
            }
            if ((keyCode == -6) || (keyCode == -7))
                ;
            else {
                gameAction = getGameAction(keyCode);
            }
            if ((gameAction == Canvas.DOWN) || (keyCode == '8')) {
                storyFrame++;
                if (storyFrame > 3) {
                    storyFrame = 2;
                    return;
                }
            }
        } else if (screenId == 60) {
            // Story: the right soft key moves from page 1 to 2 and from 2 to 3, where the skip
            // command is removed; on page 3 it starts the game. The left soft key skips to the
            // game from pages 1 and 2.
            if (keyCode == -7) {
                if ((storyStage >= 1) && (storyStage < 3)) {
                    storyPending = true;
                    storyStage++;
                    if (storyStage == 3) {
                        clearCommands();
                        addCommand(MainMidlet.blankCommand);
                        addCommand(MainMidlet.nextCommand);
                        return;
                    }
                } else if (storyStage == 3) {
                    switchScreenDelayed(90);
                    return;
                }
            } else if (keyCode == -6) {
                if ((storyStage >= 1) && (storyStage < 3)) {
                    switchScreenDelayed(90);
                    return;
                }
            } else {
                if ((keyCode == -6) || (keyCode == -7))
                    ;
                else {
                    gameAction = getGameAction(keyCode);
                }

                // Down keeps storyFrame between 5 and 6, which paintStory treats as the second
                // caption.
                if ((gameAction == Canvas.DOWN) || (keyCode == '8')) {
                    storyFrame++;
                    if (storyFrame > 6) {
                        storyFrame = 5;
                        return;
                    }
                }
            }
        } else {
            if (keyCode == -7 && ((screenId == 42) || (screenId == 41))) {
                startTransition(12);
                return;
            }
            if ((keyCode == -6) || (keyCode == -7))
                ;
            else {
                gameAction = getGameAction(keyCode);
            }

            if ((gameAction == Canvas.DOWN) || (keyCode == '8')) {
                // Scrolls down 6 lines while lines remain: with 20 lines helpScrollY goes 0, -72,
                // -144, -216 and stops, since 7 + 18 = 25 is not below 20.
                if ((7 - (helpScrollY / 12)) < helpLines.length) {
                    helpScrollY -= 72;
                }
            } else if ((gameAction == Canvas.UP) || (keyCode == '2')) {
                if (helpScrollY < 0) {
                    helpScrollY += 72;
                }
            }

            repaint();
            serviceRepaints();
        }
    }

    public final void handleGameKey(int keyCode) {
        int gameAction = 0;

        // Playing: the left soft key opens the pause menu (not after game over) with the bars
        // closing and the tick suspended.
        if (menuState == 0) {
            if (keyCode == -6 && gameOver != true) {
                clearCommands();
                fadeHeight = 0;
                fadingOut = true;
                menuState = 1;
                suspended = true;

                pauseIndex = 0;
                repaint();
                serviceRepaints();

                addCommand(MainMidlet.selectCommand);
                addCommand(MainMidlet.cancelExitCommand);
                return;
            }

            // Moves are taken after tick 31 of a level, or tick 26 of a bonus stage, so the intro
            // banner plays out first.
            if ((gameOver != true && menuState == 0 && frameCounter > 31) || (menuState == 0 && bonusStage && frameCounter > 26)) {
                gameAction = 0;

                if ((keyCode == -6) || (keyCode == -7))
                    ;
                else {
                    gameAction = getGameAction(keyCode);
                }

                if (inputEnabled) {
                    if ((gameAction == Canvas.LEFT) || (keyCode == '4')) {
                        // Left and right step slotIndex within 0 to 3, start the player walking
                        // and lift any seal.
                        if (slotIndex > 0 && slotIndex <= 3) {
                            player.y = 5;
                            player.frame = 1;
                            player.setOffset(-6, 0);
                            movingLeft = true;
                            movingRight = false;
                            player.walking = true;
                            slotIndex--;
                            selectedSlot = -1;
                        }
                    } else if ((gameAction == Canvas.RIGHT) || (keyCode == '6')) {
                        if (slotIndex >= 0 && slotIndex < 3) {
                            player.y = 5;
                            player.frame = 3;
                            player.setOffset(6, 0);
                            movingRight = true;
                            movingLeft = false;
                            player.walking = true;
                            slotIndex++;
                            selectedSlot = -1;
                        }
                    } else if ((gameAction == Canvas.FIRE) || (keyCode == '5')) {
                        // Fire toggles a seal in normal levels: with one set it lifts it;
                        // otherwise, when not walking, it places the player at slotIndex × 34,
                        // plus 2 for slots 2 and 3 (slot 3 gives 104), and seals that column for
                        // advanceLava's check.
                        if (bonusStage != true) {
                            if (selectedSlot != -1) {
                                player.y = 5;
                                player.frame = 0;
                                selectedSlot = -1;
                            } else {
                                if (movingRight != true && movingLeft != true) {
                                    if (slotIndex < 2) {
                                        player.x = slotIndex * 34;
                                    } else {
                                        player.x = (slotIndex * 34) + 2;
                                    }
                                    player.y = 7;
                                    player.frame = 5;
                                    selectedSlot = slotIndex;
                                }
                            }
                        }
                    }
                }
            }
        } else if (menuState == 1) {
            gameAction = 0;

            if ((keyCode == -6) ||
                (keyCode == -7))
                ;
            else {
                gameAction = getGameAction(keyCode);
            }

            // The right soft key closes the pause menu and sets fadeOutPending, so paintGame
            // repairs the field as the bars open.
            if (keyCode == -7) {
                clearCommands();
                fadingOut = false;
                menuState = 0;
                pauseIndex = 0;
                fadeOutPending = true;
                addCommand(MainMidlet.optionCommand);
            } else {
                if ((gameAction == Canvas.FIRE) || (keyCode == '5') || (keyCode == -6)) {
                    // Restart goes through changeScreen(90) with gameOver false, so a new game
                    // starts at level 1; Main Menu and Exit stop the music first.
                    if (pauseIndex == 0) {
                        switchScreenDelayed(90);
                        pauseIndex = 0;
                    } else if (pauseIndex == 1) {
                        // Toggles sound and both sound labels together, so the menu and pause menu
                        // agree.
                        if (introMusic.audioAvailable) {
                            mainMenuItems[2] = "Sound Off";
                            pauseMenuItems[1] = "Sound Off";
                            backgroundMusic.stop();
                            introMusic.audioAvailable = false;
                        } else {
                            mainMenuItems[2] = "Sound On";
                            pauseMenuItems[1] = "Sound On";
                            introMusic.audioAvailable = true;
                            backgroundMusic.playLooped(100);
                        }
                    } else if (pauseIndex == 2) {
                        backgroundMusic.stop();
                        startTransition(12);
                    } else {
                        backgroundMusic.stop();
                        switchScreenDelayed(20);
                    }
                } else if ((gameAction == Canvas.UP) || (keyCode == '2') || (gameAction == Canvas.LEFT) || (keyCode == '4')) {
                    pauseIndex--;

                    if (pauseIndex < 0) {
                        pauseIndex = (byte)(pauseMenuItems.length - 1);
                    }

                    repaint();
                } else if ((gameAction == Canvas.RIGHT) || (keyCode == '6') || (gameAction == Canvas.DOWN) || (keyCode == '8')) {
                    pauseIndex++;

                    if (pauseIndex > (pauseMenuItems.length - 1)) {
                        pauseIndex = 0;
                    }

                    repaint();
                }
            }
        } else if (menuState == 2) {
            // Pause state 2 (after hideNotify): the left soft key resumes with a field repair and
            // the right one exits through the logo screen.
            clearCommands();

            if (keyCode == -6) {
                fadingOut = false;
                menuState = 0;
                fadeOutPending = true;

                // Input stays off if the level had already ended before the pause.
                if (stageCleared || gameOver == true) inputEnabled = false;

                addCommand(MainMidlet.optionCommand);
            } else if (keyCode == -7) {
                switchScreenDelayed(20);
            }
        }
    }

    public final void handleKeyReleaseEvent(int keyCode) {
        int gameAction = 0;

        if ((keyCode == -6) || (keyCode == -7))
            ;
        else {
            gameAction = getGameAction(keyCode);
        }
    }

    /**
     * Set when a request fails; run() then clears stored login data for the phone and password
     * steps and waits longer before leaving.
     */
    public boolean connectionFailed;
    /**
     * Thread currently allowed to finish a request; any other thread running run() returns at its
     * next identity check.
     */
    public Thread networkThread;
    /**
     * Title, detail and message drawn by paintLoading on the network screen.
     */
    public String statusTitle = "";
    public String statusDetail = "";
    public String statusMessage = "";

    /**
     * Request kinds: send the phone number, check the password, send the score and get the
     * ranking, send an invite.
     */
    private static final int REQUEST_POST_PHONE = 1;
    private static final int REQUEST_VALIDATE_PASS = 2;
    private static final int REQUEST_GET_RANKING = 3;
    private static final int REQUEST_INVITE = 4;
    /**
     * Picks the URL and form body in run(); set to the ranking request from the high-score screen
     * and to the ranking request after a successful password check.
     */
    public int requestType = REQUEST_POST_PHONE;

    /**
     * Runs one HTTP POST for requestType on its own thread, shows progress in the status strings,
     * and parses a reply of the form number|message. After a pause it either chains the ranking
     * request after a verified password or switches back to the menu or the high-score screen.
     */
    public final void run() {
        statusTitle = "Connecting...";
        statusDetail = statusMessage = "";

        repaint();
        connectionFailed = false;

        Thread currentThread = Thread.currentThread();
        String urlName = "";

        String fields = "";

        try {
            // Invites use the url2 property, all other requests url.
            if (requestType == REQUEST_INVITE) {
                urlName = midlet.getAppProperty("url2");
            } else {
                urlName = midlet.getAppProperty("url");
            }

            if (requestType == REQUEST_POST_PHONE) {
                fields = "pn=" + account.phoneNumber;
            } else if (requestType == REQUEST_VALIDATE_PASS) {
                fields = "pn=" + account.phoneNumber + "&pw=" + account.password + "&gid=" + midlet.getAppProperty("gid");
            } else if (requestType == REQUEST_INVITE) {
                fields = "m=Event&c=FInvite&gid=" + midlet.getAppProperty("gid") + "&uid=" + account.uid +
                    "&fhp=" + midlet.friendPhone + "&msg=" + midlet.inviteMessage;
            } else {
                // Score request sends the platform name, uid, gid, the stored timestamp, the last
                // score and sendFlag.
                fields = "pm=" + System.getProperty("microedition.platform") + "&uid=" + account.uid + "&gid=" + midlet.getAppProperty("gid") + "&vc=" + account.timestamp + "&sc=" + account.scores[1] + "&f=" + sendFlag;
            }
        } catch (Exception any) {
            statusTitle = "Authentication Failed";

            try {
                statusMessage = midlet.getAppProperty("email");
            } catch (Exception exception) {
            }
            repaint();
            connectionFailed = true;

        }

        if (connectionFailed != true) {
            HttpConnection currentConnection = null;
            OutputStream outputStream = null;
            InputStream inputStream = null;
            try {
                currentConnection = (HttpConnection)Connector.open(urlName);
                currentConnection.setRequestMethod("POST");
                currentConnection.setRequestProperty("IF-Modified-Since", "20 Nov 2001 16:33:19 GMT");
                currentConnection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
                currentConnection.setRequestProperty("Content-Language", "en-US");
                currentConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                // Checked after each blocking step: a cancel or a newer request leaves this thread
                // without touching the screen.
                if (currentThread != networkThread) {
                    return;
                }

                try {
                    outputStream = currentConnection.openOutputStream();
                    if (currentThread != networkThread) {
                        return;
                    }

                    if (fields != null) {
                        outputStream.write(fields.getBytes());
                    }
                } catch (IOException exception) {
                    // Rethrows write errors so the outer catch shows one connection error.
                    throw new IOException("Connection error.");
                } finally {
                    try {
                        if (outputStream != null) {
                            outputStream.close();
                        }

                        outputStream = null;
                    } catch (IOException exception) {
                    } finally {
                        outputStream = null;
                    }
                }

                if (currentThread != networkThread) {
                    return;
                }

                int responseCode = currentConnection.getResponseCode();

                if (responseCode == 200) {
                    statusTitle = "Retrieving data...";
                    repaint();
                    inputStream = currentConnection.openInputStream();

                    if (currentThread != networkThread) {
                        return;
                    }

                    if (inputStream != null) {
                        try {
                            StringBuffer bufferedString = new StringBuffer();
                            int read;

                            // Reads the whole reply byte by byte, each byte becoming one char.
                            while ((read = inputStream.read()) != -1) {
                                bufferedString.append((char)read);
                            }

                            if (requestType == REQUEST_GET_RANKING) {
                                sendFlag = 0;
                            }

                            String status = bufferedString.toString();
                            int token = 0;
                            try {
                                // Splits the reply at the first '|': "12|text" gives status "12"
                                // and message "text"; without a '|' the whole reply is the status.
                                if ((token = status.indexOf('|')) != -1) {
                                    status = bufferedString.toString().substring(0, token);
                                    statusMessage = bufferedString.toString().substring(token + 1);
                                }
                            } catch (Exception e) {
                                System.out.println("Data passing error!!!");
                            }

                            // A status that is not a number throws, and the catch below reports a
                            // failed retrieval.
                            int ranking = Integer.parseInt(status);
                            // 0 means rejected: stored phone number and password are cleared so
                            // the next upload starts the login again.
                            if (ranking == 0) {
                                account.phoneNumber = "";
                                account.password = "";

                                if (requestType == REQUEST_POST_PHONE) {
                                    statusTitle = "Invalid phone number";
                                } else {
                                    statusTitle = "Authentication Failed";
                                }

                                try {
                                    statusMessage = midlet.getAppProperty("email");
                                } catch (Exception e) {
                                }
                                connectionFailed = true;
                            } else if (ranking > 100) {
                                statusTitle = "Your Ranking:";

                                statusDetail = "over 100";
                            } else {
                                if (requestType == REQUEST_POST_PHONE) {
                                    statusTitle = "Successfully send";

                                    statusMessage = "You will receive a password via SMS shortly.  Once you  get your password, try uploading your score again.";
                                } else if (requestType == REQUEST_VALIDATE_PASS) {
                                    statusTitle = "Successfully verified";

                                    statusDetail = "Please wait...";

                                    // A verified password returns the uid in the message part,
                                    // which later score uploads send.
                                    account.uid = statusMessage;
                                } else if (requestType == REQUEST_GET_RANKING) {
                                    statusTitle = "Your Ranking:";

                                    statusDetail = status.toString();
                                } else if (requestType == REQUEST_INVITE) {
                                    statusTitle = "Successfully invite";

                                    statusMessage = "You have successfully invite your friend, your will receive a invite message.";
                                }
                            }

                            // Saves after every parsed reply; the second argument is 1 only after
                            // a successful ranking reply.
                            account.save(account.scores[1],
                                    ((requestType == REQUEST_GET_RANKING) && (ranking != 0)) ? 1 : 0,
                                    account.uid,
                                    account.phoneNumber,
                                    account.password);
                        } catch (Exception exception) {
                            statusTitle = "Failed to retrive data.";

                            try {
                                statusMessage = midlet.getAppProperty("email");
                            } catch (Exception e) {
                            }

                            connectionFailed = true;
                        }

                        repaint();
                    } else {
                        statusTitle = "Connection error.";

                        try {
                            statusMessage = midlet.getAppProperty("email");
                        } catch (Exception e) {
                        }

                        connectionFailed = true;
                    }
                } else {
                    statusTitle = "Connection error.";

                    try {
                        statusMessage = midlet.getAppProperty("email");
                    } catch (Exception e) {
                    }

                    connectionFailed = true;
                }
            } catch (Exception exception0) {
                statusTitle = "Connection error.";

                try {
                    statusMessage = midlet.getAppProperty("email");
                } catch (Exception e) {
                }

                connectionFailed = true;
            } finally {
                try {
                    if (currentConnection != null) {
                        currentConnection.close();
                    }

                    if (inputStream != null) {
                        inputStream.close();
                    }

                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (Exception e0) {
                }
            }

            repaint();
        }

        if (currentThread != networkThread) {
            return;
        }

        // Failed phone or password steps clear the stored login too, including failures before any
        // reply.
        if (connectionFailed && requestType < REQUEST_GET_RANKING) {
            account.phoneNumber = "";
            account.password = "";
            account.save(account.scores[1],
                    0,
                    account.uid,
                    account.phoneNumber,
                    account.password);
        }

        // Leaves the message up for 3 seconds by default, 10 after a failed phone request, 5 after
        // a failed password check, and not at all after a verified one, so the ranking request
        // follows at once.
        int sleepTime = 3000;

        if (requestType == REQUEST_POST_PHONE && connectionFailed) {
            sleepTime = 10000;
        } else if (requestType == REQUEST_VALIDATE_PASS) {
            if (connectionFailed)
                sleepTime = 5000;
            else
                sleepTime = 0;
        }

        try {
            Thread.sleep(sleepTime);
        } catch (Exception exception) {
        }

        if (currentThread != networkThread) {
            return;
        }

        // A verified password chains straight into the score upload on a new thread; other
        // requests end on the menu (invite) or the high-score screen.
        if ((requestType == REQUEST_VALIDATE_PASS) && !connectionFailed) {
            requestType = REQUEST_GET_RANKING;
            networkThread = null;
            networkThread = new Thread(this);
            networkThread.start();
        } else {
            if (requestType == REQUEST_INVITE) {
                switchScreenDelayed(12);
            } else {
                switchScreenDelayed(50);
            }
        }
        System.gc();
    }
}
