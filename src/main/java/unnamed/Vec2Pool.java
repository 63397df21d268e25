/*
 * Lends vectors from a fixed stack of 16 slots, each created on first use of its slot and reused
 * afterwards.
 */
package unnamed;

/**
 * Reusable vectors: obtain takes one, release gives it back, last taken first returned.
 */
public final class Vec2Pool {
    private static final Vec2[] pool = new Vec2[16];
    private static int used;

    private Vec2Pool() {}

    public static Vec2 obtain() {
        return obtain(0, 0);
    }

    public static Vec2 obtain(Vec2 v) {
        return obtain(v.x, v.y);
    }

    public static Vec2 obtain(int x, int y) {
        if (pool[used] == null) {
            pool[used] = new Vec2();
        }
        Vec2 v = pool[used++];
        v.set(x, y);
        return v;
    }

    public static void release(Vec2 v) {
        // Only the most recently obtained vector is given back; any other vector leaves the count
        // as it is.
        if (used > 0 && pool[used - 1] == v) {
            used--;
        }
    }

    public static void reset() {
        used = 0;
    }
}
