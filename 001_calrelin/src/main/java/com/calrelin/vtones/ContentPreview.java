/*
 * Shows an image that an AnimationPlayer builds from the given bytes, drawn into an off-screen
 * buffer sized either to the whole screen or to the content area under an optional caption. The
 * player is handed this object as its ImageCallback, and onImage paints each image it delivers
 * centred in the buffer and then repaints. In whole-screen mode a key press switches to the
 * content-area size and restarts the player instead of acting as a normal key, and deactivate
 * stops the player.
 */
package com.calrelin.vtones;

import com.calrelin.util.Utils;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class ContentPreview extends BaseScreen implements ImageCallback
{
	private String text = null;
	private AnimationPlayer imageLoader = null;
	private byte[] data = null;
	private boolean wholeScreen = false;

	private Image image = null;

	public ContentPreview( Midlet midlet, String text, byte[] data, boolean wholeScreen )
	{
		super( midlet );

		// When the layout hides captions, text stays null and paint skips drawCaption.
		if ( layout.isCaptionShown() ) this.text = text;

		this.wholeScreen = wholeScreen;

		if ( wholeScreen )
			image = Image.createImage( layout.getWidth(), layout.getHeight() );
		else
			image = Image.createImage( layout.getContentWidth(), layout.getContentHeight() );

		this.data = data;
		imageLoader = new AnimationPlayer( midlet, this, data );
	}

	public void onImage( int imageIndex, Image image )
	{
		Graphics g = this.image.getGraphics();

		// Index 0 clears the buffer to white so the first image does not show over whatever was
		// there before.
		if ( imageIndex == 0 )
		{
			g.setColor( Colors.white );
			g.fillRect( 0, 0, this.image.getWidth(), this.image.getHeight() );
		}

		if ( image != null )
			g.drawImage( image, Utils.centerOffset( image.getWidth(), this.image.getWidth() ), Utils.centerOffset( image.getHeight(), this.image.getHeight() ), Graphics.TOP | Graphics.LEFT );

		repaint();
	}

	public void activate() { }

	protected void paint( Graphics g )
	{
		super.paint( g );

		g.setColor( Colors.white );
		g.fillRect( 0, 0, layout.getWidth(), layout.getHeight() );

		if ( text != null )
		if ( wholeScreen == false )
			drawCaption( g );

		int dy = 0;

		// A content-area buffer starts below the caption area; a whole-screen buffer is drawn at
		// the top.
		if ( wholeScreen == false ) dy = layout.getContentTop();

		g.drawImage( image, 0, dy, Graphics.TOP | Graphics.LEFT );

		// Soft keys appear only outside whole-screen mode, and only when drawStatusBar returns
		// false.
		if ( !drawStatusBar( g ) )
		if ( wholeScreen == false )
			drawSoftKeys( g, "Valitse", null, ColorScheme.colorMenu, layout.getPreviewSoftKeyFont(), null );
	}

	protected void drawCaption( Graphics g )
	{
		g.setColor( ColorScheme.colorCaption );
		Font font = layout.getCaptionFont();
		g.setFont( font );

		String s = Utils.truncateText( text, layout.getWidth() - layout.getCaptionMargin(), font );

		int textWidth = font.stringWidth( s );

		// Centres the caption: on a 208-pixel screen with text 100 pixels wide, dx is 104 - 50 =
		// 54.
		int dx = (layout.getWidth() / 2) - (textWidth / 2);
		g.drawString( s, dx, layout.getCaptionTop(), Graphics.TOP | Graphics.LEFT );
	}

	protected void keyPressed( int keyCode )
	{
		if ( wholeScreen != false )
		{
			wholeScreen = false;
			// The new buffer is created before the new player so its images land in the
			// content-sized buffer; the old player is stopped so it no longer draws.
			image = Image.createImage( layout.getContentWidth(), layout.getContentHeight() );
			imageLoader.stop();
			imageLoader = new AnimationPlayer( midlet, this, data );
		}
		else
		{
			super.keyPressed( keyCode );
		}
	}

	public void deactivate()
	{
		super.deactivate();

		imageLoader.stop();
	}
}
