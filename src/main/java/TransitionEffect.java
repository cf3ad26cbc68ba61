/*
 * Draws a screen transition as a sprite that advances its frame on each update over an area whose
 * left, top, width and height sit in tick, cycles, sheetX and sheetY. layer picks the pattern:
 * vertical strips, bands, a square grid, a pie wedge, black bars from top and bottom, or by
 * default top-anchored bands. Direction 0 shrinks the covered parts as frames pass and other
 * directions grow them. Each part is filled with a grey that fades with the frame or, when filled
 * is false, drawn as a clipped piece of the given image centered on the area. configure sets all
 * this and resets; update reports when the last run ends.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TransitionEffect extends Sprite {
   /**
    * 0 shrinks the covered area frame by frame and hides the effect after its final run; other
    * values grow it.
    */
   public int direction;
   /**
    * Chooses grey fill over image pieces; reset picks it at random, and draw forces it when no
    * image is passed.
    */
   public boolean filled;

   /**
    * Returns 1 only when the final run reaches its last frame. With speed 2, the first pass drops
    * it to 1 and restarts, and the second drops it to 0 and returns 1; later calls do nothing
    * while speed is 0. A negative speed is never decremented, so the effect repeats without end.
    */
   public final int update() {
      if (!this.hidden && this.speed != 0) {
         this.advanceFrame();
         if (this.frame == this.frameCount - 1) {
            if (this.speed <= 0 || --this.speed != 0) {
               this.reset();
               return 0;
            }

            if (this.direction == 0) {
               // A shrinking effect leaves nothing drawn afterwards, while a growing one stays on
               // its last frame.
               this.hidden = true;
            }

            return 1;
         }
      }

      return 0;
   }

   public final void draw(Graphics g, Image img) {
      if (!this.hidden) {
         if (img == null) {
            this.filled = true;
         }

         int fillColor = 0;
         // With frameCount 0 the grey is skipped, avoiding a division by zero, and the colour
         // stays black.
         if ((this.layer == 5 || this.filled) && this.frameCount != 0) {
            // grey level fading with the frame, repeated into every byte of the color
            fillColor = fillColor | ((this.direction == 0 ? (this.frameCount - (this.frame + 1)) * 127 / this.frameCount : (this.frame + 1) * 127 / this.frameCount) << 24) | ((this.direction == 0 ? (this.frameCount - (this.frame + 1)) * 127 / this.frameCount : (this.frame + 1) * 127 / this.frameCount) << 16) | ((this.direction == 0 ? (this.frameCount - (this.frame + 1)) * 127 / this.frameCount : (this.frame + 1) * 127 / this.frameCount) << 8) | (this.direction == 0 ? (this.frameCount - (this.frame + 1)) * 127 / this.frameCount : (this.frame + 1) * 127 / this.frameCount);
         }

         // With frameCount 8 at frame 0, direction 1 gives 1 * 127 / 8 = 15, colour 0x0F0F0F0F,
         // and direction 0 gives 7 * 127 / 8 = 111; setColor ignores the top byte.
         g.setColor(fillColor);
         int i;
         switch(this.layer) {
         // Strips start every frameCount pixels across the area and are frameCount - frame wide
         // when shrinking or frame + 1 when growing. Anchor 3 centers the image on the area, so
         // each clip shows its own slice.
         case 1:
            g.setColor(fillColor);

            for(i = this.tick; i < this.tick + this.sheetX; i += this.frameCount) {
               if (this.direction == 0) {
                  if (this.filled) {
                     g.fillRect(i, this.cycles, this.frameCount - this.frame, this.sheetY);
                  } else {
                     g.setClip(i, this.cycles, this.frameCount - this.frame, this.sheetY);
                     g.drawImage(img, (this.sheetX >> 1) + this.tick, (this.sheetY >> 1) + this.cycles, 3);
                  }
               } else if (this.filled) {
                  g.fillRect(i, this.cycles, this.frame + 1, this.sheetY);
               } else {
                  g.setClip(i, this.cycles, this.frame + 1, this.sheetY);
                  g.drawImage(img, (this.sheetX >> 1) + this.tick, (this.sheetY >> 1) + this.cycles, 3);
               }
            }
            break;
         // Bands whose covered part sits low in each band: with frameCount 8 at frame 2, shrinking
         // covers rows 3 through 8 counted from each band's top.
         case 2:
            g.setColor(fillColor);

            for(i = this.cycles; i < this.cycles + this.sheetY; i += this.frameCount) {
               if (this.direction == 0) {
                  if (this.filled) {
                     g.fillRect(this.tick, i + (this.frame + 1), this.sheetX, this.frameCount - this.frame);
                  } else {
                     g.setClip(this.tick, i + (this.frame + 1), this.sheetX, this.frameCount - this.frame);
                     g.drawImage(img, (this.sheetX >> 1) + this.tick, (this.sheetY >> 1) + this.cycles, 3);
                  }
               } else if (this.filled) {
                  g.fillRect(this.tick, i + (this.frameCount - this.frame), this.sheetX, this.frame + 1);
               } else {
                  g.setClip(this.tick, i + (this.frameCount - this.frame), this.sheetX, this.frame + 1);
                  g.drawImage(img, (this.sheetX >> 1) + this.tick, (this.sheetY >> 1) + this.cycles, 3);
               }
            }
            break;
         // Like the vertical strips, but the covered part is pushed right within each strip by
         // frame + 1 when shrinking or frameCount - frame when growing.
         case 3:
            g.setColor(fillColor);

            for(i = this.tick; i < this.tick + this.sheetX; i += this.frameCount) {
               if (this.direction == 0) {
                  if (this.filled) {
                     g.fillRect(i + (this.frame + 1), this.cycles, this.frameCount - this.frame, this.sheetY);
                  } else {
                     g.setClip(i + (this.frame + 1), this.cycles, this.frameCount - this.frame, this.sheetY);
                     g.drawImage(img, (this.sheetX >> 1) + this.tick, (this.sheetY >> 1) + this.cycles, 3);
                  }
               } else if (this.filled) {
                  g.fillRect(i + (this.frameCount - this.frame), this.cycles, this.frame + 1, this.sheetY);
               } else {
                  g.setClip(i + (this.frameCount - this.frame), this.cycles, this.frame + 1, this.sheetY);
                  g.drawImage(img, (this.sheetX >> 1) + this.tick, (this.sheetY >> 1) + this.cycles, 3);
               }
            }
            break;
         // Squares start every 2 * frameCount pixels; with frameCount 4, shrinking squares are 8,
         // 6, 4 and then 2 pixels on a side.
         case 4:
            g.setColor(fillColor);

            for(i = this.tick; i < this.tick + this.sheetX; i += 2 * this.frameCount) {
               for(int j = this.cycles; j < this.cycles + this.sheetY; j += 2 * this.frameCount) {
                  if (this.direction == 0) {
                     if (this.filled) {
                        g.fillRect(i, j, 2 * (this.frameCount - this.frame), 2 * (this.frameCount - this.frame));
                     } else {
                        g.setClip(i, j, 2 * (this.frameCount - this.frame), 2 * (this.frameCount - this.frame));
                        g.drawImage(img, (this.sheetX >> 1) + this.tick, (this.sheetY >> 1) + this.cycles, 3);
                     }
                  } else if (this.filled) {
                     g.fillRect(i, j, 2 * (this.frame + 1), 2 * (this.frame + 1));
                  } else {
                     g.setClip(i, j, 2 * (this.frame + 1), 2 * (this.frame + 1));
                     g.drawImage(img, (this.sheetX >> 1) + this.tick, (this.sheetY >> 1) + this.cycles, 3);
                  }
               }
            }
            break;
         case 5:
            g.setColor(fillColor);
            // With frameCount 8 at frame 1 the angle is 2 * 360 / 8 = 90 degrees.
            int sAngle = (this.frame + 1) * 360 / this.frameCount;
            g.setClip(this.tick, this.cycles, this.sheetX, this.sheetY);
            if (this.direction == 0) {
               // The ellipse is twice the area's size and centered on it, so the wedge reaches
               // every corner of the clip. From 90 degrees, at the top, a negative sweep runs
               // clockwise: growing fills sAngle degrees and shrinking fills the other 360 -
               // sAngle.
               g.fillArc(this.tick - (this.sheetX >> 1), this.cycles - (this.sheetY >> 1), 2 * this.sheetX, 2 * this.sheetY, 90 - sAngle, -(360 - sAngle));
            } else {
               g.fillArc(this.tick - (this.sheetX >> 1), this.cycles - (this.sheetY >> 1), 2 * this.sheetX, 2 * this.sheetY, 90, -sAngle);
            }

            // With no image the clip stays on the effect's area.
            if (img != null) {
               g.setClip(0, 0, img.getWidth(), img.getHeight());
            }
            break;
         // Shrinking bars lose 16 pixels per frame, while growing bars are 18 pixels per frame
         // tall, so at frame 3 each growing bar is 54 tall.
         case 6:
            g.setColor(0, 0, 0);
            g.setClip(this.tick, this.cycles, this.sheetX, this.sheetY);
            if (this.direction == 0) {
               g.fillRect(this.tick, this.cycles, this.sheetX, (this.sheetY >> 1) - this.frame * 16);
               g.fillRect(this.tick, this.sheetY - (8 - this.frame) * 16, this.sheetX, (8 - this.frame) * 16);
            } else {
               g.fillRect(this.tick, this.cycles, this.sheetX, this.frame * 18);
               g.fillRect(this.tick, this.sheetY - this.frame * 18, this.sheetX, this.frame * 18);
            }

            g.setClip(0, 0, this.width, this.height);
            break;
         // Layer 0 and any unlisted layer: bands every frameCount rows, covered from each band's
         // top.
         default:
            g.setColor(fillColor);

            for(i = this.cycles; i < this.cycles + this.sheetY; i += this.frameCount) {
               if (this.direction == 0) {
                  if (this.filled) {
                     g.fillRect(this.tick, i, this.sheetX, this.frameCount - this.frame);
                  } else {
                     g.setClip(this.tick, i, this.sheetX, this.frameCount - this.frame);
                     g.drawImage(img, (this.sheetX >> 1) + this.tick, (this.sheetY >> 1) + this.cycles, 3);
                  }
               } else if (this.filled) {
                  g.fillRect(this.tick, i, this.sheetX, this.frame + 1);
               } else {
                  g.setClip(this.tick, i, this.sheetX, this.frame + 1);
                  g.drawImage(img, (this.sheetX >> 1) + this.tick, (this.sheetY >> 1) + this.cycles, 3);
               }
            }
         }

      }
   }

   public final void reset() {
      this.frame = 0;
      // Each run picks grey fill or image pieces with even odds.
      this.filled = RandomUtil.nextRandom(2) == 0;
      this.hidden = false;
   }

   /**
    * The priority argument becomes direction and duration becomes the run count held in speed;
    * reset then starts the first run visible at frame 0.
    */
   public final void configure(int tick, int cycles, int sheetX, int sheetY, int frameCount, int priority, int layer, int duration) {
      this.frameStep = 1;
      this.frameTimer = 1;
      this.frameDelay = 1;
      this.tick = tick;
      this.cycles = cycles;
      this.sheetX = sheetX;
      this.sheetY = sheetY;
      this.frameCount = frameCount;
      this.direction = priority;
      this.layer = layer;
      this.speed = duration;
      this.reset();
   }
}
