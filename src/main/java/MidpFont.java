/*
 * Draws bitmap text from three glyph-sheet images onto GameScreen.bufferGraphics. charIndex turns
 * a character into a cell number on a sheet laid out ten cells per row, charWidth gives the
 * advance for each font, and measureText adds those advances up. drawText measures the string
 * first to place it left of, centered on or right of x. It then draws each glyph by clipping to
 * one cell and shifting the whole sheet so that this cell lands at the pen position. When drawing,
 * font 1 is small, 2 is medium and any other value is large.
 */
import javax.microedition.lcdui.Image;

public final class MidpFont {
   public static Image smallFont;
   public static Image mediumFont;
   public static Image largeFont;
   /**
    * These are cell sizes on the sheets; the advance from charWidth can be smaller, as with the
    * small font, whose cells are 7 wide while most glyphs advance 5.
    */
   public static int smallCharWidth = 7;
   public static int smallCharHeight = 7;
   public static int mediumCharWidth = 7;
   public static int mediumCharHeight = 9;
   public static int largeCharWidth = 9;
   public static int largeCharHeight = 10;

   /**
    * Example: measureText("Hi!", 1) is 5 + 3 + 3 = 11.
    */
   public static final int measureText(String str, int font) {
      int textWidth = 0;

      for(int i = 0; i < str.length(); ++i) {
         textWidth += charWidth(str.charAt(i), font);
      }

      return textWidth;
   }

   public static final void drawText(String str, int x, int y, int font, int align) {
      // Align 2 starts one pixel further left before right-aligning.
      if (align == 2) {
         --x;
      }

      int startX = x;
      int charIndex = 0;
      int offsetX = 0;

      for(charIndex = 0; charIndex < str.length(); ++charIndex) {
         offsetX += charWidth(str.charAt(charIndex), font);
      }

      // align: 0 left, 1 centered, otherwise right
      if (align == 1) {
         // Centering "Hi!" in font 1 at x = 64 gives a start of 64 - 11 / 2 = 59.
         x = startX - offsetX / 2;
      } else if (align != 0) {
         x = startX - offsetX;
      }

      for(charIndex = 0; charIndex < str.length(); ++charIndex) {
         char ch = str.charAt(charIndex);
         int charPos = charIndex(ch);
         int charSpacing = charWidth(str.charAt(charIndex), font);
         // glyph sheets hold 10 glyphs per row
         int charRow = charPos / 10;
         if (font == 1) {
            GameScreen.bufferGraphics.setClip(x, y, smallCharWidth, smallCharHeight);
            // Anchor 20 is TOP|LEFT; for 'M' (cell 12, row 1, column 2) in the small font the
            // sheet is drawn at x - 14, y - 7, so only that cell shows through the clip.
            GameScreen.bufferGraphics.drawImage(smallFont, x - (charPos - 10 * charRow) * smallCharWidth, y - smallCharHeight * charRow, 20);
         } else if (font == 2) {
            GameScreen.bufferGraphics.setClip(x, y, mediumCharWidth, mediumCharHeight);
            GameScreen.bufferGraphics.drawImage(mediumFont, x - (charPos - 10 * charRow) * mediumCharWidth, y - mediumCharHeight * charRow, 20);
         } else {
            GameScreen.bufferGraphics.setClip(x, y, largeCharWidth, largeCharHeight);
            GameScreen.bufferGraphics.drawImage(largeFont, x - (charPos - 10 * charRow) * largeCharWidth, y - largeCharHeight * charRow, 20);
         }

         x += charSpacing;
      }

      // Drops the per-glyph clip, resetting it to a 128 by 128 area at the origin.
      GameScreen.bufferGraphics.setClip(0, 0, 128, 128);
   }

   /**
    * Checks run from narrow punctuation, to brackets and comma, to the thin letters and the digit
    * 1, to the wide glyphs; every other character gets the font's default advance, for example 5
    * in the small font, and an unknown font gives 0.
    */
   public static final int charWidth(char ch, int font) {
      if (font == 1) {
         if (ch != ':' && ch != '.' && ch != '\'' && ch != '!') {
            if (ch != '[' && ch != ']' && ch != ',') {
               return ch != 'I' && ch != 'J' && ch != '1' && ch != 'i' && ch != 'j' ? (ch != 'M' && ch != 'W' && ch != 'm' && ch != 'w' && ch != '/' && ch != '@' && ch != '*' && ch != '#' ? 5 : 7) : 3;
            } else {
               return 4;
            }
         } else {
            return 3;
         }
      } else if (font == 2) {
         if (ch != ':' && ch != '.' && ch != '\'' && ch != '!') {
            if (ch != '[' && ch != ']' && ch != ',') {
               return ch != 'I' && ch != 'J' && ch != '1' && ch != 'i' && ch != 'j' ? (ch != 'M' && ch != 'W' && ch != 'm' && ch != 'w' && ch != '/' && ch != '@' && ch != '*' && ch != '#' ? 6 : 7) : 5;
            } else {
               return 4;
            }
         } else {
            return 3;
         }
      } else if (font == 3) {
         if (ch != ':' && ch != '.' && ch != '\'' && ch != '!') {
            if (ch != '[' && ch != ']' && ch != ',') {
               return ch != 'I' && ch != 'J' && ch != '1' && ch != 'i' && ch != 'j' ? (ch != 'M' && ch != 'W' && ch != 'm' && ch != 'w' && ch != '/' && ch != '@' && ch != '*' && ch != '#' ? 8 : 9) : 6;
            } else {
               return 5;
            }
         } else {
            return 4;
         }
      } else {
         return 0;
      }
   }

   /**
    * Case is ignored, so 'a' and 'A' both map to cell 0; '5' gives 53 - 49 + 26 = 30, both quote
    * marks share 43, and any unlisted character, space included, gets 50.
    */
   public static final int charIndex(char ch) {
      if (ch >= 'A' && ch <= 'Z') {
         return ch - 65;
      } else if (ch >= 'a' && ch <= 'z') {
         return ch - 97;
      } else if (ch >= '1' && ch <= '9') {
         return ch - 49 + 26;
      } else if (ch == '0') {
         return 35;
      } else if (ch == ':') {
         return 36;
      } else if (ch == '-') {
         return 37;
      } else if (ch == '(') {
         return 38;
      } else if (ch == ')') {
         return 39;
      } else if (ch == '.') {
         return 40;
      } else if (ch == '/') {
         return 41;
      } else if (ch == '&') {
         return 42;
      } else if (ch == '"' || ch == '\'') {
         return 43;
      } else if (ch == '@') {
         return 44;
      } else if (ch == '!') {
         return 45;
      } else if (ch == ',') {
         return 46;
      } else if (ch == '?') {
         return 47;
      } else if (ch == '*') {
         return 48;
      } else {
         return ch == '#' ? 49 : 50;
      }
   }

   static {
      // The sheets load once with the class; a failed load leaves its field null and is not
      // reported.
      try {
         smallFont = Image.createImage("/SmallChars.i");
         mediumFont = Image.createImage("/MediumChars.i");
         largeFont = Image.createImage("/LargeChars.i");
      } catch (Exception e) {
      }

   }
}
