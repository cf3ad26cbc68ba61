/*
 * Checks the rules behind the jobs by calling the game's methods directly, after quiet() has
 * stopped the game's timer so that nothing moves between the steps. The lava, bonus and transition
 * tests step the running GameScreen themselves. The others build SortedDrawList, Sprite,
 * PngBuilder, SaveData and TransitionEffect objects alone and check them against values traced by
 * hand.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules that the jobs rest on, stepped by hand with the game's timer stopped. */
@RunWith(InMidlet.class)
public class RulesTest extends Phone {

   static void lavaFrom(GameScreen game, int lane, int[][] grid, int sealed) {
      // Resets the level, then starts the lava and the heroine in one lane and seals the given
      // slot; advanceLava is called up to 100 times, stopping at the first clear or game over.
      game.resetLevel();
      game.grid = grid;
      GameScreen.laneIndex = lane;
      GameScreen.lavaLane = lane;
      game.lavaX = GameScreen.laneX[lane];
      GameScreen.selectedSlot = sealed;
      for (int i = 0; i < 100 && !GameScreen.stageCleared && !GameScreen.gameOver; i++) {
         game.advanceLava();
      }
   }

   @Test
   public void lavaFollowsThePipesToTheSealedSlotOrEscapes() {
      GameScreen game = quiet();
      game.changeScreen(90);
      // lane 0 turns right into lane 1 on the bottom row, lane 1 into lane 2 on the fourth
      lavaFrom(game, 0, new int[][] {{1, 0, 0}, {0, 1}, {0, 0, 0}}, 2);
      assertTrue(GameScreen.stageCleared);
      assertFalse(GameScreen.gameOver);
      assertEquals(10, GameScreen.score);
      assertEquals(2, GameScreen.lavaLane);
      // indexOf > 0 also requires that neither mark stands at the very start of solutionMoves.
      assertTrue(game.solutionMoves.indexOf("a5") > 0 && game.solutionMoves.indexOf("d5") > 0);
      // lane 3 turns left into lane 2 on the bottom row, and escapes there past the sealed lane 3
      lavaFrom(game, 3, new int[][] {{0, 0, 0}, {0, 0}, {1, 0, 0}}, 3);
      assertTrue(GameScreen.gameOver);
      assertFalse(GameScreen.stageCleared);
      assertEquals(2, GameScreen.lavaLane);
      assertTrue(game.solutionMoves.indexOf("a6") > 0 && game.solutionMoves.indexOf("a7") > 0);
      // The game over stores the earlier 10 as the last score, which a fresh SaveData reads back.
      assertEquals(10, new SaveData("1", "").scores[1]);
   }

   @Test
   public void bonusItemsScoreOneThreeOrSixOrStun() {
      GameScreen game = quiet();
      game.changeScreen(90);
      // These statics put the game into a running bonus stage with time left.
      GameScreen.bonusStage = true;
      GameScreen.frameCounter = 30;
      GameScreen.timeLeft = 10;
      Hero hero = GameScreen.player;
      BonusItem item = GameScreen.bonusItems[0];
      // Indexed by the item's frame: frame 1 is worth 1, frame 2 is worth 3 and frame 3 is worth
      // 6.
      int[] points = {0, 1, 3, 6};
      for (int frame = 1; frame < 4; frame++) {
         GameScreen.score = 0;
         // Placed 10 px below the heroine, so a single update finds the hit.
         item.respawn(hero.x, hero.y + 10, frame, 0);
         item.update();
         assertEquals(points[frame], GameScreen.score);
      }
      // Frame 0 stuns instead: 7 stun frames, the heroine's frame 8, and input turned off.
      item.respawn(hero.x, hero.y + 10, 0, 0);
      item.update();
      assertEquals(7, Hero.stunFrames);
      assertEquals(8, hero.frame);
      assertFalse(GameScreen.inputEnabled);
      // a stunned heroine scores nothing
      GameScreen.score = 0;
      item.respawn(hero.x, hero.y + 10, 3, 0);
      item.update();
      assertEquals(0, GameScreen.score);
      // Seven heroine updates count the stun down, which gives input and visibility back.
      for (int i = 0; i < 7; i++) {
         hero.update();
      }
      assertTrue(GameScreen.inputEnabled);
      assertFalse(hero.hidden);
   }

   @Test
   public void drawListKeepsLayerOrderWithEqualLayersAfter() {
      SortedDrawList list = new SortedDrawList();
      Sprite first = null;
      Sprite second = null;
      // 5 appears twice; the first 5 is kept in first and the second in second.
      int[] layers = {5, 1, 9, 5, 3};
      for (int i = 0; i < layers.length; i++) {
         Sprite sprite = new Sprite();
         sprite.layer = layers[i];
         list.insertSorted(sprite);
         if (i == 0) {
            first = sprite;
         } else if (i == 3) {
            second = sprite;
         }
      }
      int[] sorted = {1, 3, 5, 5, 9};
      for (int i = 0; i < sorted.length; i++) {
         assertEquals(sorted[i], ((Sprite) list.elementAt(i)).layer);
      }
      // Equal layers keep their insertion order: the earlier 5 lands at index 2 and the later one
      // at index 3.
      assertSame(first, list.elementAt(2));
      assertSame(second, list.elementAt(3));
   }

   @Test
   public void spritesThatOnlyTouchDoNotOverlap() {
      Sprite sprite = new Sprite();
      // Covers x and y from 10 up to but not including 20.
      sprite.setPosition(10, 10);
      sprite.width = 10;
      sprite.height = 10;
      // Overlaps by one pixel at 19,19; a box starting at 20, or one ending at 10, only touches
      // the edge.
      assertTrue(sprite.overlaps(19, 19, 5, 5));
      assertFalse(sprite.overlaps(20, 10, 5, 5));
      assertFalse(sprite.overlaps(10, 20, 5, 5));
      assertFalse(sprite.overlaps(5, 5, 5, 5));
      // Even a sprite tested against itself reports no collision.
      assertFalse(sprite.collidesWith(sprite));
   }

   static void assertPixels(Image image, int[] expected) {
      // Reads the whole image row by row but compares only the first expected.length pixels.
      int[] rgb = new int[expected.length];
      image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
      for (int i = 0; i < expected.length; i++) {
         // a transparent pixel is any colour with alpha 0
         assertEquals("pixel " + i, expected[i], (rgb[i] >>> 24) == 0 ? 0 : rgb[i]);
      }
   }

   @Test
   public void pngBuilderDecodesWithItsPaletteAndTransparentEntryZero() {
      // Entry 0 comes out transparent whatever its bytes; the expected pixels show entries 1 and 2
      // as red and blue.
      byte[] palette = {9, 9, 9, -1, 0, 0, 0, 0, -1};
      // two frames of 3x2 pixels
      byte[] pixels = {0, 1, 2, 2, 1, 0, 1, 1, 1, 2, 2, 2};
      int red = 0xFFFF0000;
      int blue = 0xFF0000FF;
      Image plain = PngBuilder.buildImage(3, 2, 3, pixels, palette, 0, 0, 0, 0);
      assertEquals(3, plain.getWidth());
      assertPixels(plain, new int[] {0, red, blue, blue, red, 0});
      // With 4 in place of 0, each row comes out mirrored: 0,1,2 becomes 2,1,0.
      assertPixels(PngBuilder.buildImage(3, 2, 3, pixels, palette, 0, 4, 0, 0), new int[] {blue, red, 0, 0, red, blue});
      // With 1 the image turns a quarter counter-clockwise, to 2 wide by 3 high: output row r is
      // source column 2 − r read from the top.
      Image turned = PngBuilder.buildImage(3, 2, 3, pixels, palette, 0, 1, 0, 0);
      assertEquals(2, turned.getWidth());
      assertPixels(turned, new int[] {blue, 0, red, red, 0, blue});
      // The 1 after it selects the second frame, bytes 6 to 11.
      assertPixels(PngBuilder.buildImage(3, 2, 3, pixels, palette, 0, 0, 1, 0), new int[] {red, red, red, blue, blue, blue});
   }

   @Test
   public void saveDataKeepsTopAndLastScoreAcrossARestart() {
      SaveData first = new SaveData("test", "");
      // Two saves, 30 then 20: the top score stays 30 and the last score becomes 20.
      first.save(30, 0, "", "5551234", "");
      first.save(20, 0, "", "5551234", "");
      SaveData again = new SaveData("test", "");
      assertEquals(30, again.scores[0]);
      assertEquals(20, again.scores[1]);
      assertEquals("5551234", again.phoneNumber);
   }

   @Test
   public void transitionEndsOnItsLastFrameAndSwitchesScreen() {
      TransitionEffect effect = new TransitionEffect();
      effect.configure(0, 0, 128, 128, 8, 42, 3, 2);
      int updates = 1;
      // Counts the updates until one returns nonzero; 14 includes that final update.
      while (effect.update() == 0 && updates < 100) {
         updates++;
      }
      assertEquals(14, updates);
      // This configuration stays visible when it ends, whereas the one ending in 1 below hides
      // after seven updates.
      assertFalse(effect.hidden);
      effect.configure(0, 0, 128, 128, 8, 0, 3, 1);
      for (int i = 0; i < 7; i++) {
         effect.update();
      }
      assertTrue(effect.hidden);
      // the arc needs no image: it is filled grey, a sweep clockwise from the top
      Image area = Image.createImage(128, 128);
      effect.configure(0, 0, 128, 128, 8, 1, 5, 1);
      effect.draw(area.getGraphics(), null);
      int[] rgb = new int[1];
      // Point 70,10 lies just right of the top centre of the 128-pixel square; the mask drops
      // alpha.
      area.getRGB(rgb, 0, 1, 70, 10, 1, 1);
      assertEquals(0x0F0F0F, rgb[0] & 0xFFFFFF);
      screen(11);
      // A transition turns input off until its target screen, 42, takes keys, and by then the
      // effect is hidden.
      game().startTransition(42);
      assertFalse(GameScreen.inputEnabled);
      screen(42);
      assertTrue(game().transition.hidden);
   }
}
