/*
 * Shows an implicit list of options in front of the screen it was opened from and becomes current
 * as soon as it is built. It listens to its own commands, so a pick or the back command goes back
 * to the midlet through onMenuItemSelected.
 */
package com.calrelin.vtones;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

class OptionMenu extends List implements CommandListener
{
	private final Midlet midlet;
	private final Displayable previous;
	private final Command backCommand;

	public OptionMenu(  Midlet midlet, Displayable previous, String title, String[] items )
	{
		super( title, List.IMPLICIT, items, null );
		this.midlet = midlet;
		
		this.previous = previous;

		backCommand = new Command( "Takaisin", Command.BACK, 1 );
		addCommand( backCommand );

		setCommandListener( this );
		midlet.display.setCurrent( this );
	}

	public void commandAction( Command c, Displayable d )
	{
		int nIndex = -1;

		// Any command other than SELECT_COMMAND reports index -1. The previous screen is restored
		// before the callback runs.
		if ( c == SELECT_COMMAND )
			nIndex = getSelectedIndex();

		midlet.display.setCurrent( previous );
		midlet.onMenuItemSelected( nIndex );
	}
}
