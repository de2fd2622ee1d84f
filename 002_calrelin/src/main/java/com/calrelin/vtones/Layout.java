/*
 * Holds the screen geometry, fonts, colours and step tables that screens share as static state.
 * The non-final ints start with values for a 128 by 128 display. applyCompactLayout overwrites
 * many of them for a 96 by 65 display, and setTitleOffset moves content down. Either must run
 * before screens read these fields, or the screens won't reflect the change.
 */
package com.calrelin.vtones;

import javax.microedition.lcdui.Font;

public class Layout
{
    /**
     * Tables of odd step widths padded with zeros, where the ascending and descending forms mirror
     * each other. The low and high variants below refer to these same arrays, so changing an
     * element changes every alias.
     */
    public static final int[] ascendingSteps = new int[]{1, 3, 5, 7, 9, 0, 0, 0, 0};
    public static final int[] descendingSteps = new int[]{0, 0, 0, 0, 9, 7, 5, 3, 1};
    public static final int[] symmetricSteps = new int[]{1, 3, 5, 7, 0, 7, 5, 3, 1};
    public static final int[] wideAscendingSteps = new int[]{1, 3, 5, 7, 9, 11, 0, 0, 0, 0, 0};
    public static final int[] wideDescendingSteps = new int[]{0, 0, 0, 0, 0, 11, 9, 7, 5, 3, 1};
    public static final int[] wideSymmetricSteps = new int[]{1, 3, 5, 7, 9, 0, 9, 7, 5, 3, 1};

    public static int screenWidth = 128;
    public static int screenHeight = 128 ;
    public static int topOffset = 0;

    // Standard fonts
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    // Standard colors

    public static final int primaryTextColor = Colors.black;
    public static final int backgroundColor = Colors.white;
    /**
     * This colour is non-final because applyCompactLayout replaces it with translucentMediumGreen,
     * raising alpha from 150 to 200.
     */
    public static int dimOverlayColor = Colors.translucentDarkGreen;

    public static final int highlightColor = Colors.white;
    public static final int selectionColor = Colors.paleGreen;
    public static final int focusColor = Colors.paleGreen;
    public static final int shadowColor = Colors.black;
    public static final int borderColor = Colors.white;

    public static final Font titleFont = smallFont;
    public static int visibleRows = 7;
    public static int rowHeight = 20;
    public static int minorGap = 1;
    public static int majorGap = 3;

    public static final Font subFont = smallFont;
    public static int cursorStep = 2;
    public static int scrollOffset = -2;
    public static int marginX = 2;

    public static final Font labelFont = smallFont;
    public static final Font captionFont = smallFont;

    public static final int[] lowAscendingSteps = ascendingSteps;
    public static final int[] lowDescendingSteps = descendingSteps;
    public static final int[] lowSymmetricSteps = symmetricSteps;

    public static int emptyTextX = 40;
    public static int emptyTextY = 40;

    public static final int titleColor = Colors.black;
    public static final int dividerColor = Colors.white;

    public static int scrollStep = 1;
    public static int pageSize = 2;

    public static final Font buttonFont = smallFont;

    public static final Font plainFont = defaultFont;

    public static final int[] highAscendingSteps = ascendingSteps;
    public static final int[] highDescendingSteps = descendingSteps;
    public static final int[] highSymmetricSteps = symmetricSteps;

    public static final int hintColor = Colors.black;
    public static final int hintBackground = Colors.white;
    /**
     * When text is wrapped, textPadding is taken off both sides of the screen width. textTopGap is
     * the distance of the first text row below topOffset, and textLineGap separates the subtitle
     * block from the title.
     */
    public static int textPadding = 1;
    public static int textTopGap = 30;
    public static int textLineGap = 3;

    public static final Font listFont = smallFont;
    public static final int cursorColor = Colors.white;
    public static final Font noteFont = smallFont;

    public static final int errorColor = Colors.black;
    public static final int warningColor = Colors.black;

    /**
     * imageGap is how far TextImageScreen draws its image buffer below topOffset. The buffer size
     * fields are read once, when each such screen is created.
     */
    public static int imageGap = 17;
    public static int imageBufferWidth = 128;
    public static int imageBufferHeight = 96;

    /**
     * TextImageScreen uses currentFont as its footer font, and showHeader decides whether it keeps
     * its header text.
     */
    public static Font currentFont = smallFont;
    public static boolean showHeader = true;

    public static final Font textFont = smallFont;
    public static final int textColor = Colors.black;

    public static final Font detailFont = smallFont;

    public static final int outlineColor = Colors.black;
    public static final int accentColor = Colors.mediumGreen;
    public static final int accentBackground = Colors.white;
    public static final int accentColorAlt = Colors.mediumGreen;

    public static int headerHeight = 18;
    public static int textScrollStep = 20;
    public static int headerGap = 1;
    public static int footerGap = 3;

    public static final Font helpFont = smallFont;

    public static final Font footerFont = smallFont;

    /**
     * In TextLayout, imageTextGap separates an image from the text below it, and maxLength limits
     * how far back a space is searched when a broken word moves to the next row.
     */
    public static int imageTextGap = 2;
    public static int maxLength = 100;

    /**
     * Sets a fixed 16-pixel top offset; nothing in this class sets it back to 0.
     */
    public static void setTitleOffset()
    {
       topOffset = 16;
    }

    /**
     * Switches to a 96 by 65 screen with smaller gaps, fewer rows, the medium font and no header.
     * It writes shared statics, so it must run before screens and image buffers are built. Some
     * assignments keep the existing value, for example minorGap, headerGap, scrollStep and
     * maxLength.
     */
    public static void applyCompactLayout()
    {
        screenWidth = 96;
        screenHeight = 65;

        dimOverlayColor = Colors.translucentMediumGreen;

        visibleRows = 4;
        rowHeight = 13;
        emptyTextX = 20;
        emptyTextY = 20;
        minorGap = 1;

        cursorStep = 1;
        scrollOffset = 0;
        marginX = 1;

        textTopGap = 14;
        textLineGap = 2;

        headerHeight = 11;
        textScrollStep = 10;
        headerGap = 1;
        footerGap = 1;

        imageGap = 0;
        imageBufferWidth = 96;
        imageBufferHeight = 65;

        currentFont = defaultFont;
        showHeader = false;
        imageTextGap = 1;
        pageSize = 1;
        scrollStep = 1;
        majorGap = 1;
        maxLength = 100;
    }
}
