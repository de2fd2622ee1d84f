/*
 * Drives the options menu through the emulator: it checks the five entries in their order, opens
 * help and about and returns from each, sends the sharing text by SMS, opens the selected row and
 * exits. The static open helper reaches any entry from a screen that shows "Valinnat". The until
 * helper polls a condition until it holds or five seconds pass.
 */
package com.calrelin.vtones;

import static com.calrelin.stubs.Emulator.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

public class MainMenuTest extends CornerTest {

    /**
     * Waits for "Valinnat" first, so the left soft key opens the menu rather than landing on a
     * screen without it; choose then takes the entry by its text.
     */
    static void open(String entry) throws InterruptedException {
        waitFor("Valinnat");
        key(LEFT_SOFT);
        choose(entry);
    }

    static void until(java.util.function.BooleanSupplier ok) throws InterruptedException {
        // Checks the condition every 50 ms and fails the test once five seconds pass without it
        // holding.
        for (long end = System.currentTimeMillis() + 5000; !ok.getAsBoolean(); Thread.sleep(50)) {
            assertTrue(System.currentTimeMillis() < end);
        }
    }

    @Test
    public void opensTellsAFriendShowsHelpAndAboutAndExits() throws Exception {
        open(corner());
        waitFor("Soittoäänet");
        key(LEFT_SOFT);
        List list = menu();
        assertEquals(Arrays.asList("Avaa", "Kerro kaverille", "Ohjeet", "Sovellustiedot", "Poistu"),
                Arrays.asList(list.getString(0), list.getString(1), list.getString(2), list.getString(3), list.getString(4)));
        choose("Ohjeet");
        waitFor("Selaa kansioita ylös- ja alas-näppäimillä");
        command("Takaisin");
        open("Sovellustiedot");
        waitFor("Tone Corner 4.36");
        command("Takaisin");
        open("Kerro kaverille"); // the sharing text with the user id, sent by SMS to the number typed
        // The form is read only once it holds both fields, so the asserts below do not run while
        // the screen is still being built.
        until(() -> current() instanceof Form && ((Form) current()).size() == 2);
        Form form = (Form) current();
        assertEquals("Kokeile Tone Corneria! Tunnus: u1001", ((TextField) form.get(1)).getString());
        // Field 0 takes the recipient number; field 1 keeps the prefilled sharing text checked
        // just above.
        onEventThread(() -> ((TextField) form.get(0)).setString("+358409876543"));
        command("OK");
        // Waits until the form has closed and the SMS outbox has an entry, whose first element is
        // the address and second the body.
        until(() -> !(current() instanceof Form) && !Connection.OUTBOX.isEmpty());
        assertEquals(Arrays.asList("sms://+358409876543", "Kokeile Tone Corneria! Tunnus: u1001"),
                Arrays.asList(Connection.OUTBOX.get(0)));
        open("Avaa"); // opens the selected row
        waitFor("Kesäpäivä");
        key(RIGHT_SOFT);
        Object corner = midlet();
        open("Poistu");
        Thread.sleep(500);
        // Exit leaves the emulator with a different midlet instance than the one captured before
        // it.
        assertNotSame(corner, midlet());
    }
}
