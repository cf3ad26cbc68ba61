/*
 * Returns non-negative pseudo-random ints below a bound from one lazily seeded generator.
 */
import java.util.Random;

public final class RandomUtil {
   private static Random random;

   public static final int nextRandom(int range) {
      if (random == null) {
         random = new Random(System.currentTimeMillis());
      }

      // Range must be positive; zero divides by zero.
      return (random.nextInt() & 0x7FFFFFFF) % range;
   }
}
