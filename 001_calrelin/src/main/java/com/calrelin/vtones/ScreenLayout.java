package com.calrelin.vtones;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

/**
 * Screen metrics, in pixels, that every screen reads through its layout field. This class takes
 * them from the screen as a full-screen canvas measures it; the subclasses fix them for one screen
 * size. A metric that a subclass sets under another name (getIconSize, getTextSpacing, getOffsetX,
 * getRowOffset, getMarginSide, getSmallGap and the font roles such as getLabelFont) reaches the screens through the
 * getter they read.
 */
public class ScreenLayout {
    Midlet midlet;
    int screenWidth;
    int screenHeight;

    public ScreenLayout(Midlet midlet) {
        this.midlet = midlet;
        Canvas canvas = new MeasuringCanvas();
        canvas.setFullScreenMode(true);
        this.screenWidth = canvas.getWidth();
        this.screenHeight = canvas.getHeight();
    }

    /**
     * Returns the layout made for the measured screen size, or the plain layout for any other size.
     */
    public static ScreenLayout create(Midlet midlet) {
        ScreenLayout measured = new ScreenLayout(midlet);
        ScreenLayout[] sized = new ScreenLayout[] { new BaseLayout(midlet), new DefaultLayout(midlet), new PortraitLayout(midlet), new LandscapeLayout(midlet), new SmallLayout(midlet) };
        for (int i = 0; i < sized.length; i++) {
            if (sized[i].getWidth() == measured.getWidth() && sized[i].getHeight() == measured.getHeight()) {
                return sized[i];
            }
        }
        return measured;
    }

    int getWidth() {
        return this.screenWidth;
    }

    int getHeight() {
        return this.screenHeight;
    }

    int getScreenWidth() {
        return this.getWidth();
    }

    boolean isFullScreen() {
        return true;
    }

    /**
     * Font size follows the screen: small below 176 pixels wide, medium from there on.
     */
    int getFontSize() {
        return this.getWidth() < 176 ? Font.SIZE_SMALL : Font.SIZE_MEDIUM;
    }

    Font getMainFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, this.getFontSize());
    }

    Font getStrongFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, this.getFontSize());
    }

    Font getMinorFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    Font getPrimaryFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }

    Font getSecondaryFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    Font getTitleFont() {
        return this.getMainFont();
    }

    Font getBodyFont() {
        return this.getMainFont();
    }

    Font getSmallFont() {
        return this.getMinorFont();
    }

    Font getLabelFont() {
        return this.getStrongFont();
    }

    Font getMenuFont() {
        return this.getStrongFont();
    }

    Font getButtonFont() {
        return this.getMainFont();
    }

    Font getHeadingFont() {
        return this.getStrongFont();
    }

    Font getInfoFont() {
        return this.getStrongFont();
    }

    Font getSoftKeyFont() {
        return this.getLabelFont();
    }

    Font getPreviewSoftKeyFont() {
        return this.getMenuFont();
    }

    Font getCaptionFont() {
        return this.getTitleFont();
    }

    int getIconSize() {
        return this.getWidth() / 8;
    }

    int getIconWidth() {
        return this.getIconSize();
    }

    int getIconHeight() {
        return this.getIconSize();
    }

    /**
     * Height of the title band above the content.
     */
    int getTitleBarHeight() {
        return this.getButtonFont().getHeight() + 2 * this.getTitlePadding();
    }

    int getTopMargin() {
        return 0;
    }

    int getTitlePadding() {
        return 2;
    }

    int getOffsetX() {
        return 2;
    }

    int getTitleX() {
        return this.getOffsetX();
    }

    boolean isTitleCentered() {
        return true;
    }

    int getTextLeft() {
        return 2;
    }

    int getTextIndent() {
        return 2;
    }

    int getCellPadding() {
        return 2;
    }

    int getItemGap() {
        return 4;
    }

    int getTextSpacing() {
        return 2;
    }

    int getItemSpacing() {
        return this.getTextSpacing();
    }

    /**
     * One scroll step: a line of the main font.
     */
    int getScrollStep() {
        return this.getMainFont().getHeight();
    }

    int getRowPadding() {
        return 2;
    }

    int getOrigin() {
        return 0;
    }

    int getStatusBarPadding() {
        return 2;
    }

    int getSoftKeyGap() {
        return 2;
    }

    int getSoftKeyIndent() {
        return 2;
    }

    boolean isCaptionShown() {
        return true;
    }

    int getRowOffset() {
        return 2;
    }

    int getCaptionTop() {
        return this.getRowOffset();
    }

    int getMarginSide() {
        return 4;
    }

    int getCaptionMargin() {
        return this.getMarginSide();
    }

    int getSmallGap() {
        return 4;
    }

    /**
     * A preview's image area starts below the caption and ends above the soft key row.
     */
    int getContentTop() {
        if (!this.isCaptionShown()) {
            return 0;
        }
        return this.getCaptionTop() + this.getCaptionFont().getHeight() + this.getSmallGap();
    }

    int getContentWidth() {
        return this.getWidth();
    }

    int getContentHeight() {
        return this.getHeight() - this.getContentTop() - (this.getPreviewSoftKeyFont().getHeight() + this.getRowPadding() + this.getSoftKeyGap());
    }
}
