// A small stand-in for the Nokia UI API, which no registry serves: only what the game uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/** A Canvas that fills the whole screen. */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
