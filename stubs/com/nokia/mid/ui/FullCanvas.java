// Stand-in for the Nokia UI API's FullCanvas, which no package registry serves: a plain
// MIDP Canvas that switches to full-screen mode, the only part of it the game uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
