/*
 * Portrait sizes for a 240 by 320 screen; any getter not overridden here keeps its BaseLayout
 * value.
 */
package com.calrelin.vtones;

public class PortraitLayout extends BaseLayout
{
	public PortraitLayout( Midlet midlet )	{ super( midlet ); }

	int getWidth() { return 240; }
	int getHeight() { return 320; }

	int getSmallGap() { return 6; }
	/**
	 * Portrait icons are 35 pixels, larger than the base 21.
	 */
	int getIconSize() { return 35; }
	int getCellPadding() { return 2; }
	int getTitleBarHeight() { return 28; }

	int getOffsetX() { return 5; }
	int getTitlePadding() { return 5; }
	int getRowOffset() { return 5; }
	int getOrigin() { return 5; }
	int getTrailingGap() { return 5; }
	int getBarWidth() { return 5; }
	int getLeadingGap() { return 5; }
}
