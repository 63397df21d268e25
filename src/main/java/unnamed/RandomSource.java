package unnamed;

import java.util.Random;

/**
 * The seeded random numbers of level building and flower placement.
 */
public final class RandomSource {
    /**
     * One shared generator; the same seed repeats the same numbers.
     */
    private static final Random random = new Random();

    private RandomSource() {}

    public static void seed(long seed) {
        random.setSeed(seed);
    }

    /** A number in lo..hi-1; lo when the range is empty. */
    public static int nextInt(int lo, int hi) {
        // This guard matters because Random.nextInt throws IllegalArgumentException for a bound of
        // 0 or less.
        if (hi <= lo) {
            return lo;
        }
        return lo + random.nextInt(hi - lo);
    }
}
