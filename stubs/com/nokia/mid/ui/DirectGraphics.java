// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves; a phone has the real one.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Only drawImage here; Nokia's interface declares many more methods.
 */
public interface DirectGraphics {
    /**
     * manipulation 0, 90, 180 or 270 turns the image that many degrees counter-clockwise.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
