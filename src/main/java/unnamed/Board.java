package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The ground of a level: gently rolling hills over a world of size x 2 size tile cells of 200 px,
 * with a 20 px border around them. Screen y is world y / 2 lifted by the ground height.
 */
public final class Board {
    /** World pixels between two height points. */
    private static final int STEP = 256;

    /** Top of the world and its height, in fixed point. */
    public int worldTop;
    public int worldHeight;
    /** Top and bottom of what may be seen, in screen pixels. */
    public int viewTop;
    public int viewBottom;
    private int width;
    private long seed;
    private int size;
    private int hills;
    private int columns;
    private int[] heights;

    public void clear() {
        heights = null;
        worldTop = 0;
        worldHeight = 0;
        viewTop = 0;
        viewBottom = 0;
    }

    public void setSeed(int seed) {
        this.seed = seed;
    }

    /** size: tile cells across (the world is twice as high); hills: greatest ground height. */
    public void setRange(int size, int hills) {
        this.size = size;
        this.hills = hills;
    }

    public void build() {
        // The width is 200 px a cell plus 20 px on each side: size 3 gives 640.
        width = size * 200 + 40;
        // The world is twice as high as wide: size 3 gives 1280.
        int height = size * 400 + 80;
        worldTop = 0;
        // Fixed point with 10 fraction bits: 1280 << 10 = 1310720.
        worldHeight = height << 10;
        // The view reaches up to the greatest ground height and down to half the world height
        // (screen y is world y / 2), each with a 16 px margin.
        viewTop = -hills - 16;
        viewBottom = (height >> 1) + 16;
        // One height point every STEP px, plus 2 so the point after the last cell exists: width
        // 640 gives 640 / 256 + 2 = 4.
        columns = width / STEP + 2;
        int pointRows = height / STEP + 2;
        heights = new int[columns * pointRows];
        // The same seed always builds the same hills.
        Random random = new Random(seed);
        for (int i = 0; i < heights.length; i++) {
            // Heights run from 0 to hills, both included.
            heights[i] = random.nextInt(hills + 1);
        }
    }

    /** The world width in pixels plus 32 px, which loadLevel and Matrix.isInView take off. */
    public int getPaddedWidth() {
        return width + 32;
    }

    /** Ground height in pixels under the world point (x, y), given in fixed point. */
    public int tileAt(int x, int y) {
        // The clamp keeps cx + 1 and cy + 1 inside the grid: px is at most (columns - 1) * STEP -
        // 1, so cx is at most columns - 2.
        int px = Graphics2.clampInt(x >> 10, 0, (columns - 1) * STEP - 1);
        int py = Graphics2.clampInt(y >> 10, 0, (heights.length / columns - 1) * STEP - 1);
        int cx = px / STEP;
        int cy = py / STEP;
        int fx = px % STEP;
        int fy = py % STEP;
        int i = cy * columns + cx;
        // Bilinear blend of the four surrounding points. With corners 0 and 8 and fx = 64, top = 8
        // * 64 = 512, and the division below gives 512 * 256 / 65536 = 2.
        int top = heights[i] * (STEP - fx) + heights[i + 1] * fx;
        int bottom = heights[i + columns] * (STEP - fx) + heights[i + columns + 1] * fx;
        // Integer division rounds the height down.
        return (top * (STEP - fy) + bottom * fy) / (STEP * STEP);
    }

    /** Draws the ground seen from the offset, in bands coloured by their height. */
    void draw(Graphics g, int offsetX, int offsetY, int w, int h) {
        g.setColor(0x2F5A1E);
        g.fillRect(offsetX, offsetY, w, h);
        int band = STEP >> 2;
        // Bands are STEP / 4 = 64 world px apart.
        for (int y = 0; y < (worldHeight >> 10); y += band) {
            for (int x = 0; x < width; x += band) {
                int ground = tileAt(x << 10, y << 10);
                // Screen y is world y / 2 raised by the ground height.
                int top = (y >> 1) - ground;
                // Only bands that overlap the view are filled.
                if (x + band > offsetX && x < offsetX + w && top + band > offsetY && top < offsetY + h) {
                    // Higher ground is lighter: ground 0 gives 0x60, and hills gives just under
                    // 0xC0.
                    int shade = 0x60 + ground * 0x60 / (hills + 1);
                    // Red is a third of the shade, green the full shade and blue a quarter.
                    g.setColor(shade / 3 << 16 | shade << 8 | shade / 4);
                    // Rows land 32 screen px apart; the 2 extra px overlap the next row.
                    g.fillRect(x, top, band, (band >> 1) + 2);
                }
            }
        }
    }
}
