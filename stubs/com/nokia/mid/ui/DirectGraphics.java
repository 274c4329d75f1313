// A small stand-in for the Nokia UI API, which no registry serves: only what the game uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** Draws images flipped and rotated, through MIDP's Graphics.drawRegion. */
public final class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;

    /** Sprite transforms by [mirror * 4 + clockwise quarter turns]. */
    private static final int[] TRANSFORMS = {
        Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270,
        Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270
    };

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Draws img with the manipulation: FLIP_HORIZONTAL and/or FLIP_VERTICAL, applied first, OR'ed
     * with a counter-clockwise rotation of 0, 90, 180 or 270 degrees. The anchor places the result.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        // A vertical flip is a mirror (horizontal flip) followed by a half turn.
        int mirror = 0, turns = 0;
        if ((manipulation & FLIP_HORIZONTAL) != 0) mirror ^= 1;
        if ((manipulation & FLIP_VERTICAL) != 0) { mirror ^= 1; turns += 2; }
        // Nokia rotates counter-clockwise, Sprite's TRANS_ROT* clockwise.
        turns += 4 - (manipulation & 0x1FFF) % 360 / 90;
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), TRANSFORMS[mirror * 4 + turns % 4], x, y, anchor);
    }
}
