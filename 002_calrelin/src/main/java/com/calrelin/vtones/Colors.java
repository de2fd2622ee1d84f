/*
 * Packs 8-bit alpha, red, green and blue values into one ARGB int and defines the named colour
 * constants that Layout and the screens draw with.
 */
package com.calrelin.vtones;

public class Colors
{
    /**
     * Each component is shifted to its byte and masked, so only its low 8 bits count. For example,
     * argb(255, 0, 0, 255) gives 0xFF0000FF, which is a negative int because alpha fills the sign
     * bit.
     */
    public static int argb(int a, int r, int g, int b)
    {
        return 0 | ((b)&0xFF) | (((g << 8)&0xFF00)) | ((r << 16)&0xFF0000) | ((a << 24)&0xFF000000);
    }

    public static final int black = argb(255, 0, 0, 0);
    public static final int white = argb(255, 255, 255, 255);
    public static final int gray = argb(255, 100, 100, 100);
    public static final int red = argb(255, 255, 0, 0);
    public static final int green = argb(255, 0, 255, 0);
    public static final int blue = argb(255, 0, 0, 255);
    public static final int darkBlue = argb(100, 0, 0, 100);
    public static final int paleBlue = argb(255, 200, 200, 255);
    public static final int darkSlate = argb(255, 50, 50, 100);
    public static final int paleGreen = argb(255, 204, 255, 153);
    public static final int darkGreen = argb(255, 0, 78, 0);
    public static final int mediumGreen = argb(255, 0, 102, 0);
    public static final int translucentWhite = argb(150, 255, 255, 255);
    public static final int translucentDarkGreen = argb(150, 0, 78, 0);
    public static final int translucentMediumGreen = argb(200, 0, 102, 0);
    public static final int lightGray = argb(255, 240, 240, 240);
}
