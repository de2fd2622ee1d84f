/*
 * Searches the shop through its prompt row twice and checks the rows shown and the s parameter
 * sent: "talvi" goes as typed, and the ä of "kesä" goes as its percent-encoded UTF-8 bytes.
 */
package com.calrelin.vtones;

import static com.calrelin.stubs.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class PromptTest extends ShopTest {

    @Test
    public void promptRowSendsTheEnteredText() throws Exception {
        open(shop());
        waitFor("Hae kappaletta");
        pick("Hae kappaletta");
        waitFor("Kappaleen nimi:");
        type("talvi");
        command("OK");
        String found = waitFor("Talvi-ilta");
        // The search keeps only rows whose title or subtitle holds the text, so a row without it
        // must not be listed.
        assertFalse(found.contains("Meren kohina"));
        assertTrue(lastRequests(1).get(0).startsWith("/vmc3e/smfFI/prog?f=r&n=haku&s=talvi&"));
        key(RIGHT_SOFT);
        waitFor("Poistu");
        pick("Hae kappaletta");
        waitFor("Kappaleen nimi:");
        type("kesä"); // each byte of the ä is sent
        command("OK");
        waitFor("Kesäpäivä");
        assertTrue(lastRequests(1).get(0).startsWith("/vmc3e/smfFI/prog?f=r&n=haku&s=kes%c3%a4&"));
    }
}
