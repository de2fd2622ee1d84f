package com.calrelin.vtones;

/**
 * Lets a helper ask the screen that owns it to repaint.
 */
public interface Repaintable {
    void requestRepaint();
}
