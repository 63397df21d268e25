package unnamed;

import com.xendex.BEEzzz.BEEzzz2D;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Small helpers, the language presets and the trial and feature flags.
 */
public final class MathUtil {
    /** Codes of the shipped languages, in the order of the language menu. */
    public static final String[] presets = {"en", "de"};

    /**
     * The trial switch: on in every start of the program. No property, setting, date or key turns
     * it off.
     */
    static boolean trial = true;

    /**
     * Set once by initialize and cleared only by resetSave.
     */
    private static boolean saveFound;

    private MathUtil() {}

    /** Notes whether settings were stored before this start. */
    public static void initialize() {
        // readRecord gives null both when store 0 has no record and when reading fails.
        saveFound = Matrix.readRecord(0, false) != null;
    }

    public static boolean isMusicOn() {
        // Music follows the trial flag.
        return trial;
    }

    public static boolean hasSave() {
        return saveFound;
    }

    public static void resetSave() {
        saveFound = false;
    }

    public static boolean hasVibration() {
        // vibrate(0) stops any vibration and returns false when the device cannot vibrate, so it
        // serves as a probe.
        return Display.getDisplay(BEEzzz2D.instance).vibrate(0);
    }

    /** Whether level i exists. */
    public static boolean levelExists(int i) {
        // Levels are the rows of table 55; a negative i counts as existing.
        return i < Matrix.rowCount(55);
    }

    /** The preset index of the LANGUAGE application property, or -1. */
    public static int getPresetIndex() {
        // A missing property gives null, which matches no preset, so the result is -1.
        String code = GameMain.getAppProperty("LANGUAGE");
        for (int i = 0; i < presets.length; i++) {
            if (presets[i].equals(code)) {
                return i;
            }
        }
        return -1;
    }

    /** Ends the program after an internal error. */
    public static void abort() {
        Graphics2.running = false;
    }

    public static void verify(String s) {
        if (s == null || s.length() == 0) {
            abort();
        }
    }

    /**
     * The angle of (x, y) in 1024ths of a turn, measured so that Graphics2.sineLookup of it has
     * the sign and size of x and cosLookup those of y.
     */
    public static int atan2Angle(int x, int y) {
        int ax = Math.abs(x);
        int ay = Math.abs(y);
        int lo = 0;
        // Binary search over the first quarter turn, 0 to 256, for the smallest angle where sin *
        // ay is no longer below cos * ax. For (0, 0) it ends at 0.
        int hi = 256;
        // sin(a) * ay - cos(a) * ax rises with a over the first quarter
        while (lo < hi) {
            int mid = (lo + hi) >> 1;
            // The products are taken in long so they cannot overflow int.
            if ((long) Graphics2.sineLookup(mid) * ay < (long) Graphics2.cosLookup(mid) * ax) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        // The quarter-turn angle is folded into the quadrant given by the signs of x and y.
        if (x >= 0) {
            return y >= 0 ? lo : 512 - lo;
        }
        // The & 1023 turns 1024 into 0 when lo is 0.
        return y >= 0 ? (1024 - lo) & 1023 : 512 + lo;
    }

    /** At least min. */
    public static int atLeast(int min, int value) {
        return value < min ? min : value;
    }

    /** Clamped to lo..hi-1. */
    public static int clampValue(int value, int lo, int hi) {
        if (value < lo) {
            return lo;
        }
        // hi itself is excluded: clampValue(10, 0, 10) gives 9.
        return value >= hi ? hi - 1 : value;
    }

    /** Wrapped into lo..hi. */
    public static int wrapValue(int value, int lo, int hi) {
        // Both ends are included. wrapValue(-1, 0, 3): span 4, offset -1, result 3. Java's % keeps
        // the sign of the dividend, so a negative offset is moved up by span.
        int span = hi - lo + 1;
        int offset = (value - lo) % span;
        return lo + (offset < 0 ? offset + span : offset);
    }

    /** The text in the outline colour one pixel around, then in its colour on top. */
    public static void drawOutlinedText(Graphics g, String s, int x, int y, int anchor, int color, int outline) {
        g.setColor(outline);
        // Four copies shifted one pixel left, right, up and down; the diagonals are not drawn.
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }
}
