/*
 * Builds a titled form that shows one message with exit and back commands. It sends every command
 * event to the midlet and makes itself the current display as soon as it is constructed.
 */
package com.calrelin.vtones;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

class CommandForm extends Form
{
    private final Midlet midlet;

    public CommandForm(Midlet midlet, String title, String message, Command exitCommand, Command backCommand)
    {
        super(title);
        this.midlet = midlet;

        append(message);
        addCommand(exitCommand);
        addCommand(backCommand);

        setCommandListener(midlet);

        Display.getDisplay(midlet).setCurrent(this);
    }

}
