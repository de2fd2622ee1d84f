/*
 * Holds colour constants packed as 32-bit ARGB integers by a single packing helper.
 */
package com.calrelin.vtones;

public class Colors
{
	/**
	 * Each channel is shifted into its own byte and masked, so only the low 8 bits of each
	 * argument count: argb(255, 0, 0x99, 0x33) gives 0xFF009933, while argb(255, 256, 0, 0) gives
	 * 0xFF000000 because 256 shifted by 16 is masked away.
	 */
	public static int argb( int alpha, int red, int green, int blue ) { return (blue & 0xFF) | ((green << 8) & 0xFF00) | ((red << 16) & 0xFF0000) | ((alpha << 24) & 0xFF000000); }

	public static final int black = argb( 255, 0, 0, 0 );
	public static final int white = argb( 255, 255, 255, 255 );
	public static final int darkGray = argb( 255, 100, 100, 100 );

	public static final int red = argb( 255, 255, 0, 0 );
	public static final int green = argb( 255, 0, 255, 0 );
	public static final int blue = argb( 255, 0, 0, 255 );
	/**
	 * Unlike the opaque colours above, purple has an alpha of 100 rather than 255.
	 */
	public static final int purple = argb( 100, 0, 0, 100 );
	public static final int paleBlue = argb( 255, 200, 200, 255 );
	public static final int darkBlue = argb( 255, 50, 50, 100 );
	/**
	 * The translucent constants differ from their opaque counterparts only in having an alpha
	 * below 255.
	 */
	public static final int translucentWhite = argb( 150, 255, 255, 255 );

	public static final int lightGray = argb( 255, 200, 200, 200 );
	public static final int paleGray = argb( 255, 240, 240, 240 );

	public static final int mediumGreen = argb( 255, 0, 0x99, 0x33 );
	public static final int paleGreen = argb( 255, 204, 255, 0x99 );
	public static final int darkGreen = argb( 255, 0, 0x4E, 0 );
	public static final int deepGreen = argb( 255, 0, 0x66, 0 );
	public static final int translucentDarkGreen = argb( 150, 0, 0x4E, 0 );
	public static final int translucentGreen = argb( 200, 0, 0x66, 0 );
	public static final int orange = argb( 255, 255, 0x42, 0 );
	public static final int translucentOrange = argb( 75, 255, 0x42, 0 );
	public static final int translucentYellow = argb( 191, 255, 255, 0x33 );
}
