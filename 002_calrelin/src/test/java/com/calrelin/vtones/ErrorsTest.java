/*
 * With the server stopped, a request shows a retry status and then an error. Once the server is
 * restarted, an item with a server message shows that message, and the list loads again.
 */
package com.calrelin.vtones;

import static com.calrelin.stubs.Emulator.*;

import org.junit.Test;

public class ErrorsTest extends ShopTest {

    @Test
    public void serverDownThenAServerMessage() throws Exception {
        open(shop());
        waitFor("Hitit");
        server.stop();
        pick("Hitit");
        waitFor("Uusi yritys...");
        waitFor("Tilapäinen häiriö. Ei yhteyttä palvelimeen.");
        command("Takaisin");
        waitFor("Soittoäänet");
        server.start(port);
        pick("Huoltotiedote");
        waitFor("Palvelu on huollossa klo 2-4.");
        command("Takaisin");
        waitFor("Soittoäänet");
        pick("Hitit"); // the list works on
        waitFor("Hitti 7");
    }
}
