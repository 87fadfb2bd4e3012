// Stand-in for the Nokia UI API's DirectUtils, which no registry serves; a phone has the real one.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    /**
     * Hands drawing on to MIDP 2.0's drawRegion, whose transforms turn clockwise: 90 degrees
     * counter-clockwise is TRANS_ROT270.
     */
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                // Other values, Nokia's flip flags included, draw unturned; the real class flips.
                int transform = Sprite.TRANS_NONE;
                if (manipulation == 90) {
                    transform = Sprite.TRANS_ROT270;
                } else if (manipulation == 180) {
                    transform = Sprite.TRANS_ROT180;
                } else if (manipulation == 270) {
                    transform = Sprite.TRANS_ROT90;
                }
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
