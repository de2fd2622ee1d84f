/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui): hands out a DirectGraphics that draws through
 * the MIDP Graphics it wraps. MIDP's Graphics has no alpha, so the colour's alpha byte is dropped.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void setARGBColor(int argbColor) {
                g.setColor(argbColor & 0xFFFFFF);
            }
        };
    }
}
