/*
 * Shows a message form with a single back command whose choice restores the previous screen,
 * clears the midlet's notificationView and then ends the application through exitApp. The
 * constructor makes the form current itself, so constructing it is enough to display it and no
 * separate show call is needed.
 */
package com.calrelin.vtones;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

class AlertDialog extends Form implements CommandListener
{
	private final Midlet midlet;
	private final Displayable previous;
	private final Command exitCommand;

	public AlertDialog( Midlet midlet, Displayable previous, String title, String msg )
	{
		super( title );
		this.midlet = midlet;
		
		this.previous = previous;

		append( msg );

		exitCommand = new Command( "Poistu", Command.BACK, 1 );
		addCommand( exitCommand );

		setCommandListener( this );
		// Registering the listener before showing means the back command works as soon as the form
		// appears.
		midlet.display.setCurrent( this );
	}

	public void commandAction( Command c, Displayable d )
	{
		if ( c == exitCommand )
			close();
	}

	/**
	 * Restores the previous screen and clears notificationView like ErrorDialog.close, but also calls
	 * exitApp, ending the application.
	 */
	public void close()
	{
		midlet.display.setCurrent( previous );
		midlet.notificationView = null;
		midlet.exitApp();
	}
}
