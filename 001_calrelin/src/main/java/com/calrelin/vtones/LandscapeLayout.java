package com.calrelin.vtones;

/**
 * Landscape sizes. Any getter not overridden here keeps its BaseLayout value, and isFullScreen
 * reports false.
 */
public class LandscapeLayout extends BaseLayout
{
	public LandscapeLayout( Midlet midlet ) { super( midlet ); }

	int getWidth() { return 523; }
	int getHeight() { return 168; }
	boolean isFullScreen() { return false; }

	int getSmallGap() { return 3; }
	int getMarginSide() { return 4; }
	int getBorderWidth() { return 10; }
	int getBottomMargin() { return 68; }
	
	int getMaxItems() { return 72; }
}
