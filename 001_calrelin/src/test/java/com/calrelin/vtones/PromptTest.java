/*
 * Checks that a prompt row sends the typed text as s, URL-encoded as UTF-8, and lists the results.
 * Cancelling the prompt returns to the list on the same row without sending a request.
 */
package com.calrelin.vtones;

import static com.calrelin.stubs.Emulator.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class PromptTest extends CornerTest {

    @Test
    public void aPromptRowSendsItsTextAsS() throws Exception {
        open(corner());
        waitFor("Hae kappaletta");
        pick("Hae kappaletta");
        waitFor("Kappaleen nimi:");
        type("kesä");
        command("OK");
        waitFor("Hakutulokset");
        assertEquals("/tovmc4e/vmc/smf4/prog?f=r&n=haku&s=kes%c3%a4&ui=u1001&si=1", lastRequests(1).get(0));
        assertEquals(Arrays.asList("Kesäpäivä"), rows());
        key(RIGHT_SOFT);
        waitFor("Poistu");
        pick("Hae kappaletta"); // a cancelled prompt leaves the list as it was
        waitFor("Kappaleen nimi:");
        command("Takaisin");
        waitFor("Poistu");
        assertEquals("Hae kappaletta", selectedRow());
        // One request at start and one for the search; the cancelled prompt added none.
        assertEquals(2, server.requests().size());
    }
}
