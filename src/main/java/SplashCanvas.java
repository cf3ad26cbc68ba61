/*
 * Shows a logo with a progress bar while run, on the thread MainMidlet starts, builds the
 * GameScreen. Each advanceProgress adds 20 to a bar from 0 to 100 and repaints at once, so five
 * calls, one from the constructor and four from run, fill it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas implements Runnable {
   public MainMidlet midlet;
   public Image logo;
   public int progress = 0;
   public boolean showLogo = true;
   public Thread thread;

   public SplashCanvas(MainMidlet m) {
      this.midlet = m;

      try {
         if (this.logo == null) {
            this.logo = Image.createImage("/CompanyLogo.i");
         }
      } catch (Exception e) {
      }

      this.advanceProgress();
   }

   public final void advanceProgress() {
      // Progress grows only while it is below 100, so in steps of 20 it stops at exactly 100.
      if (this.progress < 100) {
         this.progress += 20;
      }

      this.repaint();
      this.serviceRepaints();
   }

   public final void paint(Graphics g) {
      g.setColor(255, 255, 255);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      if (this.showLogo) {
         if (this.logo != null) {
            // Anchor 33 is HCENTER|BOTTOM; putting the bottom half the logo's height below the
            // middle centers the logo on the screen.
            g.drawImage(this.logo, this.getWidth() / 2, this.getHeight() / 2 + this.logo.getHeight() / 2, 33);
         }

         g.setColor(0, 0, 0);
         // The black frame is 104 wide and the white inside 102, so a full 100-pixel grey fill
         // leaves one white pixel on each side.
         g.fillRect(this.getWidth() / 2 - 52, this.getHeight() - 15, 104, 9);
         g.setColor(255, 255, 255);
         g.fillRect(this.getWidth() / 2 - 51, this.getHeight() - 14, 102, 7);
         g.setColor(155, 155, 155);
         g.fillRect(this.getWidth() / 2 - 50, this.getHeight() - 13, this.progress, 5);
      }
   }

   public final void run() {
      this.advanceProgress();

      try {
         Thread.sleep(1000L);
         this.repaint();
         this.serviceRepaints();
         Thread.sleep(1000L);
         this.repaint();
         this.serviceRepaints();
      } catch (Exception e) {
      }

      this.advanceProgress();
      // The game screen is built on this thread after the logo has shown for about two seconds.
      this.midlet.gameScreen = new GameScreen(this.midlet);
      this.midlet.gameScreen.setCommandListener(this.midlet);
      this.advanceProgress();
      this.midlet.gameScreen.switchScreenDelayed(11);
      this.advanceProgress();
      System.gc();
   }
}
