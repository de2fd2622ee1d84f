package com.calrelin.vtones;

/**
 * ScreenLayout variant that only lowers the height to 128 and the small gap to 3.
 */
public class SmallLayout extends ScreenLayout {
    SmallLayout(Midlet midlet) {
        super(midlet);
    }

    int getHeight() {
        return 128;
    }

    int getSmallGap() {
        return 3;
    }
}
