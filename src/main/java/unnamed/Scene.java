/*
 * Draws its layers into a clipped viewport of the screen, moving the origin so the world point at
 * the offset lands on the viewport's top-left corner; setViewport and setOffset hold the state
 * that draw reads.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Layers drawn into a viewport, seen from an offset in world pixels.
 */
public final class Scene {
    public final Board[] layers = new Board[1];
    private int viewX;
    private int viewY;
    private int viewWidth;
    private int viewHeight;
    private int offsetX;
    private int offsetY;

    public void setLayer(int i, Board layer) {
        layers[i] = layer;
    }

    public void setViewport(int x, int y, int w, int h) {
        viewX = x;
        viewY = y;
        viewWidth = w;
        viewHeight = h;
    }

    public void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    public void reset() {
        setOffset(0, 0);
    }

    public void draw(Graphics g) {
        g.setClip(viewX, viewY, viewWidth, viewHeight);
        g.translate(viewX - offsetX, viewY - offsetY);
        for (int i = 0; i < layers.length; i++) {
            if (layers[i] != null) {
                layers[i].draw(g, offsetX, offsetY, viewWidth, viewHeight);
            }
        }
        // Undoes the translation made above, giving the caller its origin back; the clip stays set
        // to the viewport.
        g.translate(offsetX - viewX, offsetY - viewY);
    }
}
