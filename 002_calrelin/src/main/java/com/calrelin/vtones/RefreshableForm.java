/*
 * Shows a titled message form with one back command that it handles itself. Going back restores
 * the saved displayable, clears the midlet's alertScreen, then calls showMainScreen, so the main
 * screen is requested right after the previous one is set.
 */
package com.calrelin.vtones;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

class RefreshableForm extends Form implements CommandListener
{

    private final Midlet midlet;
    private final Displayable previous;

    private final Command backCommand;

    public RefreshableForm(Midlet midlet, Displayable previous, String title, String message)
    {
        super(title);
        this.midlet = midlet;
        this.previous = previous;

        append(message);

        backCommand = new Command("Takaisin", Command.BACK, 1);

        addCommand(backCommand);

        setCommandListener(this);

        Display.getDisplay(midlet).setCurrent(this);
    }

    public void commandAction(Command c, Displayable d)
    {
        // Only the back command created in the constructor is matched, by identity; any other
        // command is ignored.
        if (c == backCommand)
            returnToPrevious();
    }

    public void returnToPrevious()
    {
        Display.getDisplay(midlet).setCurrent(previous);
        midlet.alertScreen = null;
        midlet.showMainScreen();
    }
}
