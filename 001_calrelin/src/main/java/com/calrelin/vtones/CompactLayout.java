/*
 * Fixed pixel metrics for a compact ScreenLayout. Its zero row padding means measureHeight in
 * BaseScreen yields the font height plus a soft key gap of 4. Text, soft key and margin indents
 * are 2 px, and the origin, row offset and text spacing are 4 px.
 */
package com.calrelin.vtones;

public class CompactLayout extends ScreenLayout {
    public CompactLayout(Midlet midlet) {
        super(midlet);
    }

    int getRowPadding() {
        return 0;
    }

    int getRowHeight() {
        return 24;
    }

    int getLineCount() {
        return 3;
    }

    int getIconGap() {
        return 2;
    }

    int getDefaultIndex() {
        return -1;
    }

    int getMinWidth() {
        return 2;
    }

    int getRowOffset() {
        return 4;
    }

    int getMarginX() {
        return 2;
    }

    int getTextSpacing() {
        return 4;
    }

    int getTextIndent() {
        return 2;
    }

    int getOrigin() {
        return 4;
    }

    int getSoftKeyIndent() {
        return 2;
    }

    int getSoftKeyGap() {
        return 4;
    }
}
