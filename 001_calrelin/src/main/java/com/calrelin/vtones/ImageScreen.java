package com.calrelin.vtones;

/**
 * Wallpaper preview: the image on the whole screen, without a caption.
 */
class ImageScreen extends ContentPreview
{
	public ImageScreen( Midlet midlet, byte[] data )
	{
		super( midlet, null, data, true );
	}
}
