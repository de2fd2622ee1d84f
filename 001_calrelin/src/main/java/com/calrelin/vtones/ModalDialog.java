/*
 * Shows a blocking Form and returns the user's choice to the calling thread. Constructing a
 * ModalDialog builds one of four inner forms chosen by formType, and each form makes itself
 * current right away. showAndWait then starts a helper thread that waits on the dialog's monitor
 * and joins it, so the caller blocks until a form's commandAction sets finished and notifies.
 * result is true only for a confirming command. The SMS form also copies its two fields so that
 * the seven-argument showDialog can return them through DialogResult.
 */
package com.calrelin.vtones;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import com.calrelin.util.DialogResult;

class ModalDialog implements Runnable {
    /**
     * Reset to false by showAndWait and set to true only by a confirming command.
     */
    public boolean result = false;

    private Midlet midlet;
    private String caption;
    private String message;
    private Form form;
    private String phoneNumber;
    /**
     * Filled only when the SMS form's send command is chosen.
     */
    private String smsText;

    /**
     * OK-type commands confirm and BACK-type commands cancel; each form tells them apart by
     * identity, not by label.
     */
    private Command yesCommand = new Command("Kyllä", Command.OK, 1);
    private Command noCommand = new Command("Ei", Command.BACK, 1);
    private Command okCommand = new Command("OK", Command.OK, 1);
    private Command cancelCommand = new Command("Peru", Command.BACK, 1);

    /**
     * Once true it stays true, so a ModalDialog serves a single showing; a later run() would
     * return at once.
     */
    boolean finished = false;

    public ModalDialog(Midlet midlet, String caption, String message, int formType) {
        this.midlet = midlet;
        this.caption = caption;
        this.message = message;
        // Type 1 is a yes/no confirmation, type 2 an OK/cancel confirmation, type 3 SMS input and
        // type 4 a message with a lone OK. Each form gets this dialog as its listener, so it
        // notifies the same monitor that run() waits on.
        if (formType == 1) {
            this.form = new ConfirmationForm(this, this.yesCommand, this.noCommand);
        } else if (formType == 2) {
            this.form = new ConfirmationForm(this, this.okCommand, this.cancelCommand);
        } else if (formType == 3) {
            this.form = new SmsInputForm(this, this.okCommand, this.cancelCommand);
        } else if (formType == 4) {
            this.form = new SingleCommandForm(this, this.okCommand);
        } else {
            midlet.assertCondition(false, "Unknown form type");
        }
    }

    /**
     * The loop exits on finished, not on the wakeup itself. finished is checked under the monitor
     * that the forms notify on, so a command cannot slip in between the check and the wait.
     * Interrupts are ignored.
     */
    public void run() {
        synchronized (this) {
            while (!this.finished) {
                try {
                    this.wait();
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    public boolean showAndWait() {
        // The result is reset before waiting so that a cancelled dialog reports false.
        this.result = false;
        Thread thread = new Thread(this);
        thread.start();
        try {
            // Blocks the calling thread until the helper's wait loop ends.
            thread.join();
        } catch (Exception ignored) {
        }
        return this.result;
    }

    /**
     * Whatever the result, the given screen is made current again once the dialog closes.
     */
    public static boolean showDialog(Midlet midlet, Displayable returnScreen, String caption, String message, int formType) {
        ModalDialog dialog = new ModalDialog(midlet, caption, message, formType);
        boolean result = dialog.showAndWait();
        midlet.display.setCurrent(returnScreen);
        return result;
    }

    public static boolean showDialog(Midlet midlet, Displayable returnScreen, String caption, String message, int formType, DialogResult phoneNumberOut, DialogResult smsTextOut) {
        ModalDialog dialog = new ModalDialog(midlet, caption, message, formType);
        boolean result = dialog.showAndWait();
        midlet.display.setCurrent(returnScreen);
        // The outputs are written only on confirm; on cancel they keep their earlier values.
        if (result) {
            phoneNumberOut.value = dialog.phoneNumber;
            smsTextOut.value = dialog.smsText;
        }
        return result;
    }

    /**
     * Message form with one command, where any command counts as confirmation.
     */
    class SingleCommandForm extends Form implements CommandListener {

        private Runnable listener;
        private Command command;

        public SingleCommandForm(Runnable listener, Command command) {
            super(ModalDialog.this.caption);
            this.listener = listener;
            this.command = command;
            this.append(ModalDialog.this.message);
            this.addCommand(command);
            this.setCommandListener(this);
            ModalDialog.this.midlet.display.setCurrent(this);
        }

        public void commandAction(Command cmd, Displayable displayable) {
            // Ignores commands that arrive after the dialog has finished.
            if (ModalDialog.this.finished) {
                return;
            }
            ModalDialog.this.result = true;
            ModalDialog.this.finished = true;
            synchronized (this.listener) {
                this.listener.notify();
            }
        }
    }

    class ConfirmationForm extends Form implements CommandListener {

        private Runnable listener;
        private Command confirmCommand;
        private Command cancelCommand;

        public ConfirmationForm(Runnable listener, Command confirmCommand, Command cancelCommand) {
            super(ModalDialog.this.caption);
            this.listener = listener;
            this.confirmCommand = confirmCommand;
            this.cancelCommand = cancelCommand;
            this.append(ModalDialog.this.message);
            this.addCommand(confirmCommand);
            this.addCommand(cancelCommand);
            this.setCommandListener(this);
            ModalDialog.this.midlet.display.setCurrent(this);
        }

        /**
         * Only the confirm command sets result; cancel still finishes and wakes the waiter.
         */
        public void commandAction(Command cmd, Displayable displayable) {
            if (ModalDialog.this.finished) {
                return;
            }
            if (cmd == this.confirmCommand) {
                ModalDialog.this.result = true;
            }
            ModalDialog.this.finished = true;
            synchronized (this.listener) {
                this.listener.notify();
            }
        }
    }

    /**
     * Form with a phone number field of up to 20 characters and a message field of up to 160
     * characters, prefilled with the dialog's message.
     */
    class SmsInputForm extends Form implements CommandListener {

        private Runnable listener;
        private Command sendCommand;
        private Command cancelCommand;
        private TextField phoneField;
        private TextField messageField;

        public SmsInputForm(Runnable listener, Command sendCommand, Command cancelCommand) {
            super(ModalDialog.this.caption);
            this.listener = listener;
            this.sendCommand = sendCommand;
            this.cancelCommand = cancelCommand;
            this.phoneField = new TextField("Puhelinnumero:", "", 20, TextField.PHONENUMBER);
            this.append(this.phoneField);
            this.messageField = new TextField("Tekstiviesti:", ModalDialog.this.message, 160, TextField.ANY);
            this.append(this.messageField);
            this.addCommand(sendCommand);
            this.addCommand(cancelCommand);
            this.setCommandListener(this);
            ModalDialog.this.midlet.display.setCurrent(this);
        }

        public void commandAction(Command cmd, Displayable displayable) {
            if (ModalDialog.this.finished) {
                return;
            }
            // The texts are read only on send, so cancel leaves phoneNumber and smsText null.
            if (cmd == this.sendCommand) {
                ModalDialog.this.phoneNumber = this.phoneField.getString();
                ModalDialog.this.smsText = this.messageField.getString();
                ModalDialog.this.result = true;
            }
            ModalDialog.this.finished = true;
            synchronized (this.listener) {
                this.listener.notify();
            }
        }
    }
}
