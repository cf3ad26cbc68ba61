public final class SpriteList extends SortedDrawList {

   // removes every sprite whose update result has the lowest bit set
   public final void removeDone() {
      int i = 0;
      // The index only advances when nothing is removed, because removal shifts the next element
      // into slot i.
      while(i < this.size()) {
         try {
            Sprite sprite = (Sprite)this.elementAt(i);
            if((sprite.update() & 1) == 1) {
               this.removeElementAt(i);
            } else {
               ++i;
            }
         } catch (Exception e) {
            ++i;
         }
      }

   }
}
