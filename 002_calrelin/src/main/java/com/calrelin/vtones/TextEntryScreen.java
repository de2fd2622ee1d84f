/*
 * Opens an empty text box of up to 40 characters with one exit command supplied by the caller,
 * routes its commands to the midlet and makes it current at once.
 */
package com.calrelin.vtones;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class TextEntryScreen extends TextBox
{
    private final MIDlet midlet;
    private final Displayable previous;

    public TextEntryScreen(MIDlet midlet, Displayable previous, String title, Command exitCommand)
    {
        // Holds at most 40 characters; TextField.ANY accepts any text.
        super(title, "", 40, TextField.ANY);
        this.midlet = midlet;
        this.previous = previous;
        addCommand(exitCommand);
        // The cast throws ClassCastException unless the given MIDlet also implements
        // CommandListener.
        setCommandListener((CommandListener) midlet);
        Display.getDisplay(midlet).setCurrent(this);
    }
}
