import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class SortedDrawList extends Vector {
   public SortedDrawList() {
      // Starts with room for 20 sprites and grows by 5.
      super(20, 5);
   }

   public final void drawAll(Graphics g) {
      for(int i = 0; i < this.size(); ++i) {
         try {
            ((Sprite)this.elementAt(i)).draw(g);
         } catch (Exception e) {
         }
      }

   }

   // binary search for the insertion point by layer, keeping the list ordered
   public final int insertSorted(Sprite s) {
      int begin = 0;
      int end = this.size();
      int mid = 0;
      int layer = s.layer;
      // Starting above s.layer means an empty list inserts at 0.
      int midVal = s.layer + 1;

      while(end > begin) {
         mid = (begin + end) / 2;
         midVal = ((Sprite)this.elementAt(mid)).layer;
         if (layer < midVal) {
            end = mid;
         } else {
            begin = mid + 1;
         }
      }

      // Equal layers go after the last match, so a new sprite paints above all others on its layer.
      if (layer >= midVal) {
         ++mid;
      }

      this.insertElementAt(s, mid);
      return mid;
   }
}
