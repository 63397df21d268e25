/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: drawPixels for 16-bit
 * ARGB 4444 pixels, turned into an RGB image and drawn with Graphics.drawImage (MicroEmulator's
 * drawRGB heeds neither the translation nor the clip). Written for this project.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectGraphics {
    /** 16-bit pixels with 4 bits each of alpha, red, green and blue. */
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * Draws w x h pixels read from pixels[offset + row * scanlength + column], cut to the clip;
     * only the 4444 format and no manipulation are supported. Without transparency alpha is
     * ignored.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int w, int h, int manipulation, int format) {
        // Other formats and any manipulation throw here, unlike the Nokia API, which also supports
        // other formats and flips or rotations.
        if (format != TYPE_USHORT_4444_ARGB || manipulation != 0) {
            throw new IllegalArgumentException();
        }
        int left = Math.max(x, graphics.getClipX());
        int top = Math.max(y, graphics.getClipY());
        int right = Math.min(x + w, graphics.getClipX() + graphics.getClipWidth());
        int bottom = Math.min(y + h, graphics.getClipY() + graphics.getClipHeight());
        if (right <= left || bottom <= top) {
            return;
        }
        int width = right - left;
        int[] rgb = new int[width * (bottom - top)];
        for (int row = top; row < bottom; row++) {
            for (int col = left; col < right; col++) {
                int p = pixels[offset + (row - y) * scanlength + col - x] & 0xFFFF;
                int a = transparency ? (p >> 12) & 0xF : 0xF;
                int r = (p >> 8) & 0xF;
                int g = (p >> 4) & 0xF;
                int b = p & 0xF;
                rgb[(row - top) * width + col - left] = (a * 17) << 24 | (r * 17) << 16 | (g * 17) << 8 | b * 17;
            }
        }
        graphics.drawImage(Image.createRGBImage(rgb, width, bottom - top, transparency), left, top,
                Graphics.TOP | Graphics.LEFT);
    }
}
