// Stand-in for the Nokia UI API's FullCanvas, which no registry serves; a phone has the real one.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A Canvas that fills the whole screen, so the soft keys reach keyPressed as -6, -7 and -5.
 */
public abstract class FullCanvas extends Canvas {
    /**
     * addCommand is accepted here; Nokia's FullCanvas throws IllegalStateException.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
