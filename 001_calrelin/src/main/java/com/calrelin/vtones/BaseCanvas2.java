package com.calrelin.vtones;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

class BaseCanvas2 extends Canvas
{
	/**
	 * Paints nothing; any subclass that draws must override this.
	 */
	protected void paint( Graphics g )
	{
	}
}
