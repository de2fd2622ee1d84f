/*
 * Text entry screen that starts empty, accepts up to 320 characters under the given constraints
 * and makes itself current as soon as it is built.
 */
package com.calrelin.vtones;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public class TextInputDialog extends TextBox {

    private final Midlet midlet;
    private final Displayable previous;

    public TextInputDialog(Midlet midlet, Displayable previous, String title, Command okCommand, Command cancelCommand, int constraints) {
        super(title, "", 320, constraints);
        this.midlet = midlet;
        this.previous = previous;
        this.addCommand(okCommand);
        this.addCommand(cancelCommand);
        // Commands are delivered to the midlet, which must therefore implement CommandListener;
        // this class handles none itself.
        this.setCommandListener(midlet);
        midlet.display.setCurrent(this);
    }
}
