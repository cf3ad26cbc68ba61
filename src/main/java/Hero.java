import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Hero extends Sprite {
   public static Image[] frames2;
   public boolean attacking = false;
   public static int pauseFrames = 0;

   public Hero() {
   }

   public Hero(int x, int y, int width, int height, int z) {
      // Starts on frame 0 with frames2, so loadFrames must run first.
      super(0, 1, 5, z, x, y, 0, 0, 12, width, height, 0);
      this.setFrames(frames2);
   }

   public static final void loadFrames() throws IOException {
      byte[] closeMask = PngBuilder.readResource("/Close.p");
      byte[] runPalette = PngBuilder.readResource("/Run.d");
      byte[] closePalette = PngBuilder.readResource("/Close.d");
      // Frames already built are kept, so calling it again only fills the gaps.
      if (frames2 == null) {
         frames2 = new Image[9];
      }

      for(int i = 0; i < 9; ++i) {
         if (i == 0) {
            if (frames2[i] == null) {
               frames2[i] = Image.createImage("/Stand.i");
            }
         } else if (i < 3) {
            if (frames2[i] == null) {
               // Frames 1-2 and 3-4 are two run pairs from one sheet at rows 0 and 4; 5-6 use the
               // close palette.
               frames2[i] = PngBuilder.buildImage(31, 36, 17, runPalette, closeMask, 0, 0, i - 1, 0);
            }
         } else if (i < 5) {
            if (frames2[i] == null) {
               frames2[i] = PngBuilder.buildImage(31, 36, 17, runPalette, closeMask, 0, 4, i - 3, 0);
            }
         } else if (i < 7) {
            if (frames2[i] == null) {
               frames2[i] = PngBuilder.buildImage(26, 34, 17, closePalette, closeMask, 0, 0, i - 5, 0);
            }
         } else if (i == 7) {
            if (frames2[i] == null) {
               frames2[i] = Image.createImage("/win.i");
            }
         } else if (frames2[i] == null) {
            frames2[i] = Image.createImage("/Stun.i");
         }
      }

   }

   public final int update() {
      int lifeDelta = 0;
      // The target x is the slot index times 34 pixels.
      int column = GameScreen.slotIndex * 34;
      int currentX = this.x;
      int currentY = this.y;
      if (pauseFrames == 0) {
         int nextX = currentX + this.offsetX;
         int nextY = currentY + this.offsetY;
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
            this.frame = 6;
         }

         // An attack stops once it reaches or passes the target column, but only after 35 frames
         // and while no piece is locked.
         if (this.attacking && !GameScreen.gameOver && GameScreen.frameCounter >= 35) {
            if (nextX >= column && GameScreen.movingRight) {
               nextX = column;
               this.frame = 0;
               this.setOffset(0, 0);
               this.attacking = false;
               GameScreen.movingRight = false;
            }

            if (nextX <= column && GameScreen.movingLeft) {
               nextX = column;
               this.frame = 0;
               this.setOffset(0, 0);
               this.attacking = false;
               GameScreen.movingLeft = false;
            }
         }

         this.setPosition(nextX, nextY);
      } else if (pauseFrames > 1) {
         --pauseFrames;
         // blink while paused
         if (!this.hidden) {
            this.hidden = true;
         } else {
            this.hidden = false;
         }
      } else {
         pauseFrames = 0;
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

   public final void releaseFrames() {
      for(int i = 0; i < 9; ++i) {
         if (frames2[i] != null) {
            frames2[i] = null;
         }
      }

   }
}
