/*
 * Puts the game on a full-screen canvas and passes each paint, key press, key release and size
 * change to Graphics2, pausing the game whenever the canvas is hidden from view.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's full-screen canvas; everything is handed on to Graphics2.
 */
public final class GameCanvas extends Canvas {
    public GameCanvas() {
        setFullScreenMode(true);
    }

    protected void paint(Graphics g) {
        Graphics2.render(g);
    }

    protected void keyPressed(int keyCode) {
        Graphics2.handleKey(keyCode);
    }

    protected void keyReleased(int keyCode) {
        Graphics2.releaseKey(keyCode);
    }

    protected void sizeChanged(int w, int h) {
        Graphics2.applySize(w, h);
    }

    protected void hideNotify() {
        Graphics2.pauseGame();
    }
}
