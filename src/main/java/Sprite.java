import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** This class contains the super-class for all sprites (objects that are drawn as layers)
 *  It also contains all the getters/setters etc for the objects    */

public class Sprite {

    public int x, y, width, height, layer, offsetX, offsetY, tick, cycles;
    public boolean hidden;
    public int speed;

    public int frame, frameCount, frameStep, frameDelay, frameTimer;
    public Image[] frames;
    public int sheetX; //for bonus items
    public int sheetY; //for bonus items
    public int kind;

    public Sprite() {
        hidden = false;
        speed = 1;
    }

    public Sprite(int frame, int frameStep, int frameDelay, int frameCount,
            int x, int y, int translateX, int translateY, int layer,
                  int animX,int animY, int kind){
        hidden = false;
        this.x = x;
        this.y = y;
        this.offsetX = translateX;
        this.offsetY = translateY;
        this.frame = frame;
        this.frameCount = frameCount;
        this.frameStep = frameStep;
        this.frameDelay = frameDelay;
        this.frameTimer = frameDelay;
        this.layer = layer;
        this.tick = 0;
        this.cycles = 0;
        
        this.sheetX = animX;
        this.sheetY = animY;
        this.kind = kind;
        this.speed = 1;
    }
    
    /*
     *  Varibles and methods for sprite-based animation
     */
    
    //stores the array of frames and takes the width/height from the first one
    public final void setFrames(Image[] f) {
        this.frames = f;
        width = f[0].getWidth();
        height = f[0].getHeight();
    }
    
    /**
     * Advances one frame to target (forward or backwards) and wraps if end or
     * beginning has been reached
     */
    public final void advanceFrame() {
        // A frameDelay of zero or less freezes the animation.
        if (frameDelay > 0 && --frameTimer <= 0) {
            frameTimer = frameDelay;
            frame += (frameStep);
            /* Check for loop at beginning/end */
            if (frame >= frameCount) {
                // Wrapping assumes frameStep moves by at most frameCount, otherwise frame can
                // leave range.
                frame = 0;
            } else {
                if (frame < 0) {
                    frame = frameCount-1;
                }
            }
        }
    }  
    
    /** overridden by subclasses */
    public int update(){return 0;}

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void setOffset(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /** draws itself on the canvas if not set to hidden */
    public final void draw(Graphics g) {
        if (!hidden) {
            // Anchor 20 is TOP | LEFT, so x and y are the upper-left corner.
            g.drawImage(frames[frame], x, y, 20);
        }
    }

    /** collision check using rectangle overlap; a sprite never collides with itself */
    public final boolean collidesWith(Sprite sprite) {
        if (sprite != this) {
            return overlaps(sprite.x, sprite.y, sprite.width, sprite.height);
        }
        return false;
    }

    public final boolean overlaps(int x1, int y1, int w1, int h1) {
        // Edges that only touch do not count as overlap because the comparisons are strict.
        if (x1 < x + width && x < x1 + w1 && y1 < y + height && y < y1 + h1) {
            return true;
        }
        return false;
    }
}
