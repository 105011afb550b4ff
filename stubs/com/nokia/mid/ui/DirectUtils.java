// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves:
// hands out a DirectGraphics that mirrors pictures through MIDP 2.0's drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            // This stub reads only the two flip bits, whereas Nokia's DirectGraphics also applies
            // rotation values passed in manipulation.
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                int transform = Sprite.TRANS_NONE;
                boolean h = (manipulation & FLIP_HORIZONTAL) != 0;
                boolean v = (manipulation & FLIP_VERTICAL) != 0;
                if (h && v) {
                    transform = Sprite.TRANS_ROT180;
                } else if (h) {
                    transform = Sprite.TRANS_MIRROR;
                } else if (v) {
                    transform = Sprite.TRANS_MIRROR_ROT180;
                }
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
