/*
 * Shows a scrollable page of laid-out text and an optional image under a centered title, with a
 * two-button footer. refresh must run before paint, since it builds the TextLayout, measures the
 * content and view heights and drops the source data. The up and down keys move scrollOffset, and
 * paint shifts the drawing by scrollOffset times Layout.textScrollStep pixels inside a clip below
 * the header.
 */
package com.calrelin.vtones;

import com.calrelin.util.Utils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class TextPageScreen extends BaseScreen {

	String title = null;
	boolean showFooter;
	int contentHeight;
	int viewHeight;
	int scrollOffset = 0;

	byte[] textData = null;
	byte[] imageData = null;
	String extraText = null;
	String label = null;

	TextLayout textLayout = null;

	public TextPageScreen(Midlet m, String title, boolean showFooter,
			byte[] textData, byte[] imageData, String extraText, String label) {
		super(m);
		this.title = title;
		this.showFooter = showFooter;

		this.textData = textData;
		this.imageData = imageData;
		this.extraText = extraText;
		this.label = label;

	}

	public void refresh() {
		freeMemory = MemoryMonitor.checkMemory();

		textLayout = new TextLayout(midlet);

		// Returns the total laid-out height in pixels, which is compared with viewHeight to decide
		// whether scrolling is possible.
		contentHeight = textLayout.layoutText(
				// data
				textData,
				imageData,
				// extraText
				extraText,
				// wrap
				Layout.screenWidth - 1,
				// font
				Layout.detailFont);
		textData = null;
		imageData = null;
		extraText = null;

		// The view is the space left after the header, a one-pixel gap and one footer-font line.
		viewHeight = Layout.screenHeight
				- (Layout.headerHeight + 1 + getLineHeight(Layout.footerFont));

		super.refresh();
	}

	protected void paint(Graphics g) {

		g.setColor(Layout.accentBackground);
		g.fillRect(0, Layout.topOffset, Layout.screenWidth, Layout.screenHeight);

		if (title != null) {
			drawTitle(g);
		}

		// remember device clip
		int w = g.getClipWidth();
		int h = g.getClipHeight();

		// clip tight
		g.setClip(1, Layout.topOffset + Layout.headerHeight, Layout.screenWidth,
				viewHeight);

		// paint items
		g.translate(
				0 /* offset.x */,
				scrollOffset * Layout.textScrollStep /* offset.y */);

		// draw text content
		textLayout.drawText(g, 1, Layout.topOffset + Layout.headerHeight,
				Layout.outlineColor);

		// scrollOffset is zero or negative, so -3 with a step of 20 drew the text 60 px higher.
		// Negating the current y translation puts the origin back at screen coordinates for the
		// footer.
		g.translate(0 /* -offset.x */, -g.getTranslateY() /* offset.y */);

		// restore device clip
		g.setClip(0, 0, w, h);

		// A true result skips the scroll arrows and the footer.
		if (drawMessage(g)) {
			return;
		}

		// scroll indicator: 0 none, 1 up only, 2 down only, 3 both
		int arrowMode = 0;
		// Arrows appear only when the content is taller than the view. At the top, only the down
		// arrow shows.
		if (contentHeight > viewHeight) {
			if (isAtTop()) {
				arrowMode = 2;
			} else if (isAtBottom()) {
				arrowMode = 1;
			} else {
				arrowMode = 3;
			}
		}

		String leftButton = null;
		if (showFooter) {
			if (label != null) {
				leftButton = label;
			} else {
				leftButton = "Tilaa";
			}
		}
		drawFooter(g, leftButton, "Takaisin", Layout.accentColorAlt,
				arrowMode, Layout.footerFont);
	}

	protected void drawTitle(Graphics g) {
		// title bar
		g.setColor(Layout.accentColor);
		Font f = Layout.helpFont;
		g.setFont(f);

		String s = Utils.truncateText(title, Layout.screenWidth - Layout.headerGap,
				f);
		int w = f.stringWidth(s);
		// Centers the truncated title: on a 176-px screen, a 60-px string starts at x 58.
		g.drawString(s, Layout.screenWidth / 2 - w / 2,
				Layout.topOffset + Layout.footerGap, Graphics.TOP | Graphics.LEFT);
	}

	private boolean isAtTop() {
		if (scrollOffset == 0)
			return true;
		return false;
	}

	private boolean isAtBottom() {
		// scrollOffset only moves down from 0, one textScrollStep per step; e.g. content 300, view
		// 200, step 20 reaches bottom at offset -5.
		if (scrollOffset * Layout.textScrollStep <= -(contentHeight - viewHeight))
			return true;
		return false;
	}

	protected void onRight() {
		midlet.showNextItem();
	}

	protected void onUp() {
		if (isAtTop()) {
			return;
		}
		// Moving back toward zero scrolls up, and isAtTop stops it at 0.
		scrollOffset += 1;
		repaint();
	}

	protected void onDown() {
		if (isAtBottom()) {
			return;
		}
		scrollOffset -= 1;
		repaint();
	}
}
