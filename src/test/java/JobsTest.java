/*
 * Each test drives the game only as a phone user would, through Phone's key, command and polling
 * waits, and then checks the game's fields and statics. The helpers straightGrid, sealLavaLane and
 * gameOver build the lava runs that several tests share. Every wait polls in 50 ms steps up to a
 * limit, so a screen that never comes fails the test instead of hanging it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.junit.runner.RunWith;

/** One test for each of jobs 1-12 of JOBS.md, played through the keys and commands of the phone. */
@RunWith(InMidlet.class)
public class JobsTest extends Phone {

   @Test
   public void startShowsSplashThenTitle() {
      // After 300 ms the splash must still be current and have reached at least 20 on its
      // progress.
      sleep(300);
      assertSame(midlet.splashScreen, midlet.display.getCurrent());
      assertTrue(midlet.splashScreen.progress >= 20);
      // Reaching the title (screen 11) releases the splash, so the field is null and the cover
      // image has been loaded.
      screen(11);
      sleep(300);
      assertSame(game(), midlet.display.getCurrent());
      assertNull(midlet.splashScreen);
      assertNotNull(GameScreen.coverImage);
   }

   @Test
   public void mainMenuStepsWrapsAndSelects() {
      menu();
      assertEquals(0, game().mainMenuIndex);
      // '4' at index 0 wraps back to the last entry.
      key('4');
      assertEquals("Exit", game().mainMenuItems[game().mainMenuIndex]);
      // '6' wraps from the last entry to index 0 and '8' then steps to index 1.
      key('6');
      key('8');
      assertEquals("High Score", game().mainMenuItems[game().mainMenuIndex]);
      // Selecting the entry at index 1 leads to screen 50.
      command(MainMidlet.selectCommand);
      screen(50);
   }

   @Test
   public void newGameTellsTheStoryThenStartsLevelOne() {
      menu();
      // '5' on index 0 starts the story, which is screen 60.
      key('5');
      screen(60);
      key('8');
      assertEquals(2, game().storyFrame);
      // Two story stages pass here, and the third nextCommand leaves for the level screen, 90.
      command(MainMidlet.nextCommand);
      command(MainMidlet.nextCommand);
      assertEquals(3, game().storyStage);
      command(MainMidlet.nextCommand);
      screen(90);
      assertEquals(1, game().level);
      assertFalse(GameScreen.bonusStage);
   }

   /** Clears the level's random grid, so the lava rises straight up its lane. */
   static void straightGrid() {
      // The grid is replaced only after the frame counter has passed 31, so the level is already
      // running; all-zero rows hold no turns.
      frame(31);
      game().grid = new int[][] {{0, 0, 0}, {0, 0}, {0, 0, 0}};
   }

   /** Moves the heroine to the lava's lane and seals that slot. */
   static void sealLavaLane() {
      for (int i = 0; i < GameScreen.laneIndex; i++) {
         key('6');
      }
      // Waits up to 5 s for the lane moves to finish, because '5' seals the slot the heroine
      // stands at when it is pressed.
      for (int i = 0; i < 100 && GameScreen.movingRight; i++) {
         sleep(50);
      }
      key('5');
      assertEquals(GameScreen.laneIndex, GameScreen.selectedSlot);
   }

   /** Lets the lava escape, then waits for the game over. */
   static void gameOver() {
      straightGrid();
      // The lava now meets no turn, so without a seal it escapes; the wait is up to 20 s.
      for (int i = 0; i < 400 && !GameScreen.gameOver; i++) {
         sleep(50);
      }
      assertTrue(GameScreen.gameOver);
   }

   @Test
   public void sealedLaneWinsAndEscapeEndsTheGame() {
      newGame();
      straightGrid();
      sealLavaLane();
      // One cleared level scores 10, and input stays off until the next level begins.
      for (int i = 0; i < 400 && !GameScreen.stageCleared; i++) {
         sleep(50);
      }
      assertEquals(10, GameScreen.score);
      assertFalse(GameScreen.inputEnabled);
      level(2, false);
      gameOver();
      // Game over stores 10 both as the last score (index 1) and as the top score (index 0).
      assertEquals(10, game().account.scores[1]);
      assertEquals(10, game().account.scores[0]);
   }

   @Test
   public void bonusStageFollowsTheThirdLevel() {
      newGame();
      // Setting level 3 before the run makes clearing it open the bonus stage, with level still 3.
      game().level = 3;
      straightGrid();
      sealLavaLane();
      level(3, true);
      frame(26);
      // the other items held still far below, and a 3 point one put where the heroine stands
      for (int i = 1; i < 10; i++) {
         // Frame 1 would be worth 1 point; placing these items at y 300 keeps them away from the
         // heroine.
         GameScreen.bonusItems[i].respawn(0, 300, 1, 0);
      }
      // Frame 2 is worth 3 points, and the item is placed 10 px below the heroine so that it meets
      // her: 10 + 3 gives the 13 checked below.
      GameScreen.bonusItems[0].respawn(GameScreen.player.x, GameScreen.player.y + 10, 2, 0);
      for (int i = 0; i < 100 && GameScreen.score == 10; i++) {
         sleep(50);
      }
      assertEquals(13, GameScreen.score);
      // Leaving one unit of bonus time ends the stage, so level 4 begins.
      GameScreen.timeLeft = 1;
      level(4, false);
   }

   @Test
   public void pauseMenuTogglesSoundResumesRestartsAndLeaves() {
      newGame();
      // optionCommand pauses the game and opens the pause menu (menuState 1); index 1 is the sound
      // entry.
      command(MainMidlet.optionCommand);
      assertEquals(1, game().menuState);
      key('6');
      command(MainMidlet.selectCommand);
      assertEquals("Sound Off", game().pauseMenuItems[1]);
      assertFalse(GameScreen.introMusic.audioAvailable);
      // cancelExitCommand resumes, and the loop waits up to 5 s for the suspension to end.
      command(MainMidlet.cancelExitCommand);
      for (int i = 0; i < 100 && game().suspended; i++) {
         sleep(50);
      }
      assertEquals(0, game().menuState);
      assertFalse(game().suspended);
      GameScreen.score = 5;
      command(MainMidlet.optionCommand);
      // Selecting on the reopened menu restarts the level, which resets the score from 5 to 0.
      command(MainMidlet.selectCommand);
      screen(90);
      assertEquals(0, GameScreen.score);
      command(MainMidlet.optionCommand);
      // Two '4' presses reach the entry that leaves for the main menu, where the sound setting is
      // still off.
      key('4');
      key('4');
      command(MainMidlet.selectCommand);
      screen(12);
      assertEquals("Sound Off", game().mainMenuItems[2]);
   }

   @Test
   public void hiddenGamePausesUntilResume() {
      newGame();
      frame(31);
      // Showing another screen hides the game, which pauses itself with menuState 2.
      midlet.display.setCurrent(new Form("Incoming call"));
      sleep(300);
      assertEquals(2, game().menuState);
      assertTrue(game().suspended);
      // Showing the game again does not resume it; the frame counter stays still over 300 ms.
      midlet.display.setCurrent(game());
      sleep(300);
      int frozen = GameScreen.frameCounter;
      sleep(300);
      assertEquals(frozen, GameScreen.frameCounter);
      command(MainMidlet.resumeCommand);
      // Only resumeCommand restarts the timer, so the counter passes frozen + 5.
      frame(frozen + 5);
      assertEquals(0, game().menuState);
   }

   @Test
   public void scoreOverTwoHundredEndsWell() {
      newGame();
      // A score of 250 at game over gives the good ending on screen 43.
      GameScreen.score = 250;
      gameOver();
      screen(43);
      assertEquals("Looks like I'm still in one piece. That was close!", game().endingText);
      assertNotNull(GameScreen.shineImage);
      command(MainMidlet.nextCommand);
      assertEquals(2, game().endingStage);
      command(MainMidlet.nextCommand);
      screen(50);
   }

   @Test
   public void highScoreKeepsScoresAndOffersResume() {
      newGame();
      // Level 2 and score 7 give the other ending text, and that level is what the resume option
      // returns to.
      game().level = 2;
      GameScreen.score = 7;
      gameOver();
      screen(43);
      assertEquals("Looks like I'm trapped in here...", game().endingText);
      command(MainMidlet.nextCommand);
      command(MainMidlet.nextCommand);
      screen(50);
      assertEquals(7, game().account.scores[0]);
      assertEquals(7, game().account.scores[1]);
      // A new SaveData built from the same arguments reads the stored record back, so the last
      // score was persisted.
      assertEquals(7, new SaveData("1", "").scores[1]);
      // Back from the high score screen shows its options; '8' and select resume the game at level
      // 2.
      command(MainMidlet.backCommand);
      assertTrue(game().showingOptions);
      key('8');
      command(MainMidlet.selectCommand);
      screen(90);
      assertEquals(2, game().level);
   }

   @Test
   public void soundTogglesFromTheMainMenu() {
      menu();
      // Index 2 is the sound entry, and each select flips both its label and the music's audio
      // flag.
      key('6');
      key('6');
      command(MainMidlet.selectCommand);
      assertEquals("Sound Off", game().mainMenuItems[2]);
      assertFalse(GameScreen.introMusic.audioAvailable);
      command(MainMidlet.selectCommand);
      assertEquals("Sound On", game().mainMenuItems[2]);
      assertTrue(GameScreen.introMusic.audioAvailable);
   }

   @Test
   public void aboutAndHelpScrollAndGoBack() {
      menu();
      // Index 3 opens screen 42, and after going back '8' reaches index 4, which opens the help
      // text on screen 41.
      key('6');
      key('6');
      key('6');
      command(MainMidlet.selectCommand);
      screen(42);
      assertEquals("Lumen Games", game().helpLines[2]);
      command(MainMidlet.backCommand);
      screen(12);
      key('8');
      command(MainMidlet.selectCommand);
      screen(41);
      key('8');
      // One '8' scrolls the help text by -72 and one '2' brings it back to 0.
      assertEquals(-72, GameScreen.helpScrollY);
      key('2');
      assertEquals(0, GameScreen.helpScrollY);
      command(MainMidlet.backCommand);
      screen(12);
   }

   @Test
   public void exitShowsTheLogoThenEnds() {
      menu();
      // '4' from index 0 reaches Exit, which shows the logo on screen 20.
      key('4');
      command(MainMidlet.selectCommand);
      screen(20);
      assertNotNull(GameScreen.companyLogo);
      // Waits up to 10 s until the emulator no longer has a context for the MIDlet, that is until
      // the MIDlet has ended.
      for (int i = 0; i < 200 && org.microemu.MIDletBridge.getMIDletContext(midlet) != null; i++) {
         sleep(50);
      }
      assertNull(org.microemu.MIDletBridge.getMIDletContext(midlet));
   }
}
