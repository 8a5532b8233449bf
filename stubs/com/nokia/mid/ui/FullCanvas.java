// Stand-in for Nokia's FullCanvas (Nokia UI API, served by no registry): a plain MIDP 2.0
// canvas that asks for the whole display.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * This accepts commands, unlike Nokia's FullCanvas, whose addCommand throws IllegalStateException.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
