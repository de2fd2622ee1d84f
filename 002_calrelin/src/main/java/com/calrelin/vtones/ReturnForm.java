/*
 * Shows a titled message form with a back command that the form handles itself. Going back only
 * restores the saved displayable and clears the midlet's alertScreen, with no further navigation.
 */
package com.calrelin.vtones;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

class ReturnForm extends Form implements CommandListener
{

    private final Midlet midlet;
    private final Displayable previous;

    private final Command backCommand;

    public ReturnForm(Midlet midlet, Displayable previous, String title, String message)
    {
        super(title);
        this.midlet = midlet;
        this.previous = previous;

        append(message);

        // A new Command is made for each form, and commandAction compares against this instance by
        // reference.
        backCommand = new Command("Takaisin", Command.BACK, 1);

        addCommand(backCommand);

        setCommandListener(this);

        Display.getDisplay(midlet).setCurrent(this);
    }

    public void commandAction(Command c, Displayable d)
    {
        if (c == backCommand)
            returnToPrevious();
    }

    public void returnToPrevious()
    {
        Display.getDisplay(midlet).setCurrent(previous);
        midlet.alertScreen = null;
    }
}
