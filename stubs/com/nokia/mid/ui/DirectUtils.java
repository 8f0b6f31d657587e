/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: getDirectGraphics wraps a
 * MIDP 2.0 Graphics, drawing images mirrored with drawRegion and ARGB pixels as an RGB image.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {
    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
                        transform(manipulation), x, y, anchor);
            }

            // The format is ignored and every pixel read as ARGB; Nokia's API also takes other
            // formats.
            public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format) {
                int[] out = new int[width * height];
                boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
                boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int to = (flipV ? height - 1 - row : row) * width
                                + (flipH ? width - 1 - col : col);
                        out[to] = pixels[offset + row * scanlength + col];
                    }
                }
                // An image is clipped by the surface as well as by the clip, as the phone clips.
                g.drawImage(Image.createRGBImage(out, width, height, transparency), x, y,
                        Graphics.TOP | Graphics.LEFT);
            }
        };
    }

    private static int transform(int manipulation) {
        boolean flipH = (manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & DirectGraphics.FLIP_VERTICAL) != 0;
        if (flipH && flipV) {
            return Sprite.TRANS_ROT180;
        }
        return flipH ? Sprite.TRANS_MIRROR : flipV ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE;
    }
}
