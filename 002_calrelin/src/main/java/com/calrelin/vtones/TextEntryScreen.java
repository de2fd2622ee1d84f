package com.calrelin.vtones;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

public class TextEntryScreen extends TextBox
{
    private final MIDlet midlet;
    private final Displayable previous;

    public TextEntryScreen(MIDlet midlet, Displayable previous, String title, Command exitCommand)
    {
        // Holds at most 40 characters; constraint 0 is TextBox.ANY, so any text is accepted.
        super(title, "", 40, 0);
        this.midlet = midlet;
        this.previous = previous;
        addCommand(exitCommand);
        // The cast throws ClassCastException here unless the MIDlet also implements
        // CommandListener.
        setCommandListener((CommandListener) midlet);
        // The screen shows itself as soon as it is constructed.
        Display.getDisplay(midlet).setCurrent(this);
    }
}
