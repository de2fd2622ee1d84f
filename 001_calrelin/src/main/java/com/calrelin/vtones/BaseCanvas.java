/*
 * Abstract canvas contract: subclasses show a status message and repaint on refresh.
 */
package com.calrelin.vtones;

import javax.microedition.lcdui.Canvas;

public abstract class BaseCanvas extends Canvas {
    abstract void setStatus(String title);

    abstract void refresh();
}
