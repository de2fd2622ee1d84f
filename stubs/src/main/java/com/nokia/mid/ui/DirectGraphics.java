/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui): the extended graphics of a canvas. Only the
 * member that the MIDlets call.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {

    void setARGBColor(int argbColor);
}
