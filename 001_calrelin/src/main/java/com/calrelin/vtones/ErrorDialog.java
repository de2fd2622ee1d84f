/*
 * Shows a message form with a single back command that returns to the previous screen and clears
 * the midlet's notificationView, while the application keeps running. The constructor makes the
 * form current itself, so constructing it is all that is needed to display it.
 */
package com.calrelin.vtones;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

class ErrorDialog extends Form implements CommandListener
{
	private final Midlet midlet;
	private final Displayable previous;
	private final Command backCommand;

	public ErrorDialog( Midlet midlet, Displayable previous, String title, String msg )
	{
		super( title );
		this.midlet = midlet;
		
		this.previous = previous;

		append( msg );

		backCommand = new Command( "Takaisin", Command.BACK, 1 );
		addCommand( backCommand );

		setCommandListener( this );
		// The previous screen is stored before this call so that close can return to it.
		midlet.display.setCurrent( this );
	}

	public void commandAction( Command c, Displayable d )
	{
		if ( c == backCommand )
			close();
	}

	/**
	 * Returns to the previous screen and clears notificationView; unlike AlertDialog.close, the
	 * application keeps running.
	 */
	public void close()
	{
		midlet.display.setCurrent( previous );
		midlet.notificationView = null;
	}
}
