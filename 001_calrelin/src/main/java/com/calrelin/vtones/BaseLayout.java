/*
 * Supplies fixed pixel sizes, counts and font choices to ScreenLayout for a 208 by 208 screen, and
 * takes every font from ScreenLayout's getMainFont, getMinorFont or getStrongFont. Subclasses such
 * as PortraitLayout and LandscapeLayout override only the getters whose values differ and inherit
 * the rest from here.
 */
package com.calrelin.vtones;

import javax.microedition.lcdui.Font;

public class BaseLayout extends ScreenLayout
{
	public BaseLayout( Midlet midlet )
	{
		super( midlet );
	}

	int getWidth() { return 208; }
	int getHeight() { return 208; }
	int getLineGap() { return 42; }
	int getTopMargin() { return 36; }
	int getSmallGap() { return 4; }
	int getIconSize() { return 21; }
	int getBorderWidth() { return 2; }
	int getStrokeWidth() { return 1; }
	int getBottomMargin() { return 48; }
	int getMaxItems() { return 52; }
	int getOffsetX() { return 0; }
	/**
	 * Title, body and button text share the main font, so changing getMainFont changes all three
	 * together.
	 */
	Font getTitleFont() { return getMainFont(); }
	Font getBodyFont() { return getMainFont(); }
	Font getSmallFont() { return getMinorFont(); }
	int getStartIndex() { return 0; }
	int getMarginSide() { return 6; }
	Font getLabelFont() { return getStrongFont(); }
	int getSpacing() { return 2; }
	Font getMenuFont() { return getStrongFont(); }
	int getPadding() { return 4; }
	int getRowOffset() { return 0; }
	int getDefaultIndex() { return -1; }
	Font getButtonFont() { return getMainFont(); }
	int getTitlePadding() { return 0; }
	int getScrollStep() { return 16; }
	int getCellPadding() { return 6; }
	int getTitleBarHeight() { return 28; }
	int getBarWidth() { return 2; }
	Font getHeadingFont() { return getStrongFont(); }
	Font getInfoFont() { return getStrongFont(); }
	int getItemGap() { return 4; }
	int getTextLeft() { return 2; }
	int getOrigin() { return 0; }
}
