import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Command;

import org.junit.Assert;

/** What the tests inside the MIDlet share: the started MainMidlet, the phone's keys, waits and the score server stand-in. */
public class Phone {
   public static MainMidlet midlet;
   public static int port;
   public static Process server;
   public static BufferedReader serverOutput;

   public static GameScreen game() {
      return midlet.gameScreen;
   }

   /**
    * The key code is the character itself. keyPressed runs on the test's thread.
    */
   public static void key(int keyCode) {
      midlet.gameScreen.keyPressed(keyCode);
   }

   public static void command(Command command) {
      // Commands reach the MIDlet as if sent from the screen now showing.
      midlet.commandAction(command, midlet.display.getCurrent());
   }

   /**
    * An interrupt ends the wait early and is otherwise ignored.
    */
   public static void sleep(int ms) {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException e) {
      }
   }

   /** Waits up to 20 s until the game shows the screen and takes keys. */
   public static void screen(int screenId) {
      for (int i = 0; i < 400; i++) {
         // A screen counts only once input is enabled, so a transition that is still running does
         // not pass.
         if (midlet.gameScreen != null && midlet.gameScreen.screenId == screenId && GameScreen.inputEnabled) {
            return;
         }
         sleep(50);
      }
      Assert.fail("screen " + screenId + " not reached; at " + (midlet.gameScreen == null ? -1 : midlet.gameScreen.screenId));
   }

   /** Waits up to 20 s until the game's timer has passed the frame. */
   public static void frame(int frameCounter) {
      for (int i = 0; i < 400 && GameScreen.frameCounter <= frameCounter; i++) {
         sleep(50);
      }
      Assert.assertTrue("frame " + frameCounter, GameScreen.frameCounter > frameCounter);
   }

   /** Waits up to 20 s until the level, or the bonus stage after it, has begun. */
   public static void level(int level, boolean bonusStage) {
      for (int i = 0; i < 400; i++) {
         // A frame counter under 20 tells a level that has just begun from one running for a
         // while. A wait that starts after its frame 20 fails.
         if (midlet.gameScreen.level == level && GameScreen.bonusStage == bonusStage && GameScreen.frameCounter < 20) {
            return;
         }
         sleep(50);
      }
      Assert.fail("level " + level + " not begun");
   }

   public static void menu() {
      screen(11);
      // '1' leaves the title for the main menu, screen 12.
      key('1');
      screen(12);
   }

   /** From the title to the first level, skipping the story. */
   public static void newGame() {
      menu();
      key('5');
      screen(60);
      command(MainMidlet.skipCommand);
      screen(90);
   }

   /** Title screen, then the game's timer stopped, so that a test steps the game's parts itself. */
   public static GameScreen quiet() {
      screen(11);
      game().timer.cancel();
      // The pause gives a tick already under way time to finish before the test steps the game.
      sleep(100);
      return game();
   }

   /** Starts the stand-in score server on the JAD's port, as the README does. */
   public static void startServer() throws Exception {
      server = new ProcessBuilder("java", "stubs/ScoreServer.java", "" + port).redirectErrorStream(true).start();
      serverOutput = new BufferedReader(new InputStreamReader(server.getInputStream()));
      // Reading the banner blocks until the server has bound the port, so requests made after this
      // reach it.
      Assert.assertTrue(serverOutput.readLine().startsWith("Score server"));
   }

   public static void stop() {
      if (server != null) {
         server.destroy();
      }
      midlet.destroyApp(true);
   }
}
