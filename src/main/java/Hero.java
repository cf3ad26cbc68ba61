/*
 * Holds the player sprite's nine shared frame images and steps its animation, walk and stun blink
 * once per update call. loadFrames fills the static frameImages array from packed pixel resources
 * and whole images, building only slots that are still null, and releaseFrames empties those slots
 * again. update moves the hero by its offset, snaps it onto the column GameScreen.slotIndex * 34
 * when a walk reaches or overshoots it, and counts down the shared stunFrames, handing input back
 * to GameScreen when the stun ends.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Hero extends Sprite {
   public static Image[] frameImages;
   public boolean walking = false;
   /**
    * Shared stun countdown: zero means not stunned, above one makes the hero blink on each update,
    * and one ends the stun on the next update.
    */
   public static int stunFrames = 0;

   public Hero() {
   }

   public Hero(int x, int y, int width, int height, int frameCount) {
      // Starts on frame 0 with frameImages, so loadFrames must run first.
      super(0, 1, 5, frameCount, x, y, 0, 0, 12, width, height, 0);
      this.setFrames(frameImages);
   }

   public static final void loadFrames() throws IOException {
      byte[] palette = PngBuilder.readResource("/Close.p");
      byte[] runPixels = PngBuilder.readResource("/Run.d");
      byte[] closePixels = PngBuilder.readResource("/Close.d");
      // The array is allocated once and then reused, so calling loadFrames again after
      // releaseFrames rebuilds only the empty slots.
      if (frameImages == null) {
         frameImages = new Image[9];
      }

      // Slot layout: 0 standing, 1 to 6 built from pixel data, 7 win, 8 stun.
      for(int i = 0; i < 9; ++i) {
         if (i == 0) {
            if (frameImages[i] == null) {
               frameImages[i] = Image.createImage("/Stand.i");
            }
         } else if (i < 3) {
            if (frameImages[i] == null) {
               // Frames 1-2 and 3-4 are the two run frames, as drawn and mirrored (orientation 4);
               // 5-6 are the two close frames.
               frameImages[i] = PngBuilder.buildImage(31, 36, 17, runPixels, palette, 0, 0, i - 1, 0);
            }
         } else if (i < 5) {
            if (frameImages[i] == null) {
               frameImages[i] = PngBuilder.buildImage(31, 36, 17, runPixels, palette, 0, 4, i - 3, 0);
            }
         } else if (i < 7) {
            if (frameImages[i] == null) {
               frameImages[i] = PngBuilder.buildImage(26, 34, 17, closePixels, palette, 0, 0, i - 5, 0);
            }
         } else if (i == 7) {
            if (frameImages[i] == null) {
               frameImages[i] = Image.createImage("/win.i");
            }
         } else if (frameImages[i] == null) {
            frameImages[i] = Image.createImage("/Stun.i");
         }
      }

   }

   public final int update() {
      // Target column in pixels, 34 per slot; for slot 2 the hero stops at x = 68.
      int column = GameScreen.slotIndex * 34;
      if (stunFrames == 0) {
         int nextX = this.x + this.offsetX;
         int nextY = this.y + this.offsetY;
         // alternate between the two frames of the current animation
         if (this.frame == 1) {
            this.frame = 2;
         } else if (this.frame == 2) {
            this.frame = 1;
         } else if (this.frame == 3) {
            this.frame = 4;
         } else if (this.frame == 4) {
            this.frame = 3;
         } else if (this.frame == 5) {
            // Frame 5 moves to 6, which then stays put, so the close animation holds on its last
            // frame.
            this.frame = 6;
         }

         // A walk stops once it reaches or passes the target column, but only after 35 frames
         // and while the game is not over.
         if (this.walking && !GameScreen.gameOver && GameScreen.frameCounter >= 35) {
            if (nextX >= column && GameScreen.movingRight) {
               // Clamping to the column keeps an overshoot from leaving the hero between slots.
               nextX = column;
               this.frame = 0;
               this.setOffset(0, 0);
               this.walking = false;
               GameScreen.movingRight = false;
            }

            if (nextX <= column && GameScreen.movingLeft) {
               nextX = column;
               this.frame = 0;
               this.setOffset(0, 0);
               this.walking = false;
               GameScreen.movingLeft = false;
            }
         }

         this.setPosition(nextX, nextY);
      } else if (stunFrames > 1) {
         --stunFrames;
         // blink while stunned
         if (!this.hidden) {
            this.hidden = true;
         } else {
            this.hidden = false;
         }
      } else {
         // Reached when stunFrames is one, or below zero: the stun ends, the hero is shown again
         // and takes the run frame for the direction still flagged, or the standing frame.
         stunFrames = 0;
         this.hidden = false;
         if (GameScreen.movingLeft) {
            this.frame = 1;
         } else if (GameScreen.movingRight) {
            this.frame = 3;
         } else {
            this.frame = 0;
         }

         GameScreen.inputEnabled = true;
      }

      return 0;
   }

   /**
    * Clears the shared array's entries but keeps the array itself; frameImages is not checked for
    * null, so loadFrames must have run first.
    */
   public final void releaseFrames() {
      for(int i = 0; i < 9; ++i) {
         if (frameImages[i] != null) {
            frameImages[i] = null;
         }
      }

   }
}
