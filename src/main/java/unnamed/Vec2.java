package unnamed;

/**
 * An integer 2D vector in fixed point where 1024 is one unit.
 */
public final class Vec2 {
    /**
     * Coordinates are fixed point, so 1024 is one unit and 512 is half a unit.
     */
    public int x;
    public int y;

    // Scratch vectors shared by the game code.
    public static final Vec2 point = new Vec2();
    public static final Vec2 offset = new Vec2();
    public static final Vec2 center = new Vec2();
    public static final Vec2 range = new Vec2();
    public static final Vec2 scan = new Vec2();

    public Vec2() {
    }

    public Vec2(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void set(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void set(Vec2 v) {
        this.x = v.x;
        this.y = v.y;
    }

    /** This becomes a - b. */
    public void setDifference(Vec2 a, Vec2 b) {
        this.x = a.x - b.x;
        this.y = a.y - b.y;
    }

    /** This becomes the vector from (x, y) to this point. */
    public void setFrom(int x, int y) {
        this.x -= x;
        this.y -= y;
    }

    public void subtract(Vec2 v) {
        this.x -= v.x;
        this.y -= v.y;
    }

    public int length() {
        // The squares are taken in long because an int square overflows once a component passes
        // 46340, which is about 45 units.
        long squared = (long) x * x + (long) y * y;
        // The root is cut toward zero. For example, (3072, 4096) has length 5120.
        return (int) (long) Math.sqrt(squared);
    }

    /** Multiplies by f / 1024. */
    public void scale(int f) {
        // The shift rounds toward negative infinity, so scale(512) turns -3 into -2.
        this.x = (int) ((long) x * f >> 10);
        this.y = (int) ((long) y * f >> 10);
    }

    /** Divides by n in fixed point, so a vector divided by its length has length 1024. */
    public void divideBy(int n) {
        // An n of zero throws ArithmeticException. For example, (3072, 4096) divided by 5120 gives
        // (614, 819).
        this.x = (int) (((long) x << 10) / n);
        this.y = (int) (((long) y << 10) / n);
    }

    public void setLength(int newLength) {
        int length = length();
        // A zero vector has no direction, so it is left as it is rather than divided by zero.
        if (length > 0) {
            this.x = (int) ((long) x * newLength / length);
            this.y = (int) ((long) y * newLength / length);
        }
    }

    public void limitLength(int max) {
        if (length() > max) {
            setLength(max);
        }
    }

    /** Scales to length 1024. */
    public void normalize() {
        setLength(1024);
    }

    public int dot(Vec2 v) {
        return dotWith(v.x, v.y);
    }

    public int dotWith(int vx, int vy) {
        // The shift makes the dot product of two unit vectors come out as 1024.
        return (int) ((long) x * vx + (long) y * vy >> 10);
    }

    /** Adds v * s / 1024. */
    public void addScaled(Vec2 v, int s) {
        this.x += (int) ((long) v.x * s >> 10);
        this.y += (int) ((long) v.y * s >> 10);
    }
}
