/*
 * Runs the bonus-stage pickups: each item rises by offsetY per update, reacts to touching the
 * player with a stun or a score gain, and respawn sends it to a random lane, height, frame and
 * speed. loadFrames must run before any item is constructed, because the constructor hands the
 * shared frameImages to setFrames, which reads the first image's size. clearFrames empties those
 * images so the next loadFrames rebuilds them.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class BonusItem extends Sprite {

    public static Image[] frameImages;
    public static Random random = new Random();

    public BonusItem() {
    }

    /**
     * frameCount 1 and frameDelay 0 keep advanceFrame from changing the frame, kind 3 enables the
     * respawn at the top in update, and sheetY is the base for respawn heights.
     */
    public BonusItem(int x, int y, int width, int sheetY, int frame, int offsetY) {
        super(frame, 0, 0, 1, x, y, 0, offsetY, 15, width, sheetY, 3);
        this.setFrames(frameImages);
    }

    public static final void loadFrames()
            throws IOException {
        byte[] palette = PngBuilder.readResource("/Bonusitems.p");
        byte[] pixels = PngBuilder.readResource("/Bonusitems.d");
        if (frameImages == null) {
            frameImages = new Image[4];
        }
        // Only empty slots are built, so repeated calls reuse images until clearFrames runs; each
        // is an 11 by 12 frame i from a 20-entry palette with palette entry 0 transparent.
        for (int i = 0; i < 4; i++) {
            if (frameImages[i] == null) {
                frameImages[i] = PngBuilder.buildImage(11, 12, 20, pixels, palette, 0, 0, i, 0);
            }
        }
    }

    public final void respawn(int x, int y, int frame, int offset) {
        this.x = x;
        this.y = y;
        offsetY = offset;
        this.frame = frame;
    }

    public final int update() {
        int nx = x;
        int ny = y;

        if (GameScreen.frameCounter > 23 && GameScreen.bonusStage) {
            ny -= offsetY;


            setPosition(nx, ny);
            // cycles stays 0, so an item respawns once it rises past y 0, but only while more than
            // 3 time units remain; new speeds fall in 4..13 and new heights in sheetY..sheetY+39.
            if (kind == 3 && ny < cycles && GameScreen.timeLeft > 3) {

                int newx = GameScreen.laneX[Math.abs(random.nextInt()) % 4] + 5;
                int newy = sheetY + (Math.abs(random.nextInt()) % 40);
                int newframe = Math.abs(random.nextInt()) % 4;
                int newoffset = 4 + Math.abs(random.nextInt()) % 10;

                respawn(newx, newy, newframe, newoffset);
            }

            boolean touched = collidesWith(GameScreen.player);
            if (GameScreen.timeLeft <= 0) {
                touched = false;
            }
            if (touched) {


                if (frame == 0) {
                    // frame 0 stuns the player and disables input
                    Hero.stunFrames = 7;
                    GameScreen.player.frame = 8;
                    GameScreen.inputEnabled = false;
                    int newx = GameScreen.laneX[Math.abs(random.nextInt()) % 4] + 5;
                    int newy = sheetY + (Math.abs(random.nextInt()) % 40);
                    int newframe = Math.abs(random.nextInt()) % 4;
                    int newoffset = 4 + Math.abs(random.nextInt()) % 10;
                    respawn(newx, newy, newframe, newoffset);
                }



                // A frame-0 touch has just set stunFrames to 7, so it scores nothing, and a
                // scoring item touched while the player is stunned is neither counted nor
                // respawned. Example: touching frame 3 while not stunned adds 6.
                if (Hero.stunFrames == 0) {
                    //check bonus type and move to new random position

                    switch (frame) {
                        case 1:
                            GameScreen.score += 1;
                            break;
                        case 2:
                            GameScreen.score += 3;
                            break;
                        case 3:
                            GameScreen.score += 6;
                            break;
                        default:
                            break;
                    }

                    int newx = GameScreen.laneX[Math.abs(random.nextInt()) % 4] + 5;
                    int newy = sheetY + (Math.abs(random.nextInt()) % 40);
                    int newframe = Math.abs(random.nextInt()) % 4;
                    int newoffset = 4 + Math.abs(random.nextInt()) % 10;
                    respawn(newx, newy, newframe, newoffset);
                }





            }
            // this hides the bonus item when the bonus stage times out
            if (GameScreen.frameCounter > 24) {
                if (GameScreen.timeLeft == 0) {
                    hidden = true;
                } else {
                    hidden = false;
                }
            }
        }


        // Always 0, so SpriteList.removeDone never removes the item.
        return 0;
    }

    public final void clearFrames() {
        for (int j = 0; j < 4; j++) {
            if (frameImages[j] != null) {
                frameImages[j] = null;
            }
        }
    }
}
