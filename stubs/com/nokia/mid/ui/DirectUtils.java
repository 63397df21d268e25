/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: only the member the game
 * calls, written for this project.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {
    private DirectUtils() {}

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
