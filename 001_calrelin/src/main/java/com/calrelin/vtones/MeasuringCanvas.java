package com.calrelin.vtones;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** An empty canvas that ScreenLayout sets to full-screen mode only to measure the screen. */
class MeasuringCanvas extends Canvas
{
	/**
	 * Paints nothing; any subclass that draws must override this.
	 */
	protected void paint( Graphics g )
	{
	}
}
