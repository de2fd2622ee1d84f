/*
 * Fixed geometry for a 240 by 266 pixel screen with 5 px gaps, indents and offsets. The cell
 * padding and row padding are 2 px, rows are 35 px high and the title bar is 28 px. Fonts come
 * from the primary and secondary fonts provided by BaseLayout.
 */
package com.calrelin.vtones;

import javax.microedition.lcdui.Font;

public class DefaultLayout extends BaseLayout {
    public DefaultLayout(Midlet midlet) {
        super(midlet);
    }

    int getWidth() {
        return 240;
    }

    int getHeight() {
        return 266;
    }

    int getSmallGap() {
        return 5;
    }

    int getRowHeight() {
        return 35;
    }

    int getRowPadding() {
        return 2;
    }

    Font getTitleFont() {
        return getPrimaryFont();
    }

    Font getBodyFont() {
        return getPrimaryFont();
    }

    Font getSmallFont() {
        return this.getSecondaryFont();
    }

    Font getLabelFont() {
        return getPrimaryFont();
    }

    /**
     * The heading and small fonts use the secondary font, and every other font getter here returns
     * the primary one.
     */
    Font getHeadingFont() {
        return this.getSecondaryFont();
    }

    Font getButtonFont() {
        return getPrimaryFont();
    }

    Font getInfoFont() {
        return getPrimaryFont();
    }

    int getCellPadding() {
        return 2;
    }

    int getTitleBarHeight() {
        return 28;
    }

    int getOffsetX() {
        return 5;
    }

    int getTitlePadding() {
        return 5;
    }

    int getRowOffset() {
        return 5;
    }

    int getOrigin() {
        return 5;
    }

    int getTextSpacing() {
        return 5;
    }

    int getSoftKeyIndent() {
        return 5;
    }
}
