/*
 * Orders from the preview screen against a server whose paid answer the test switches: an unpaid
 * order, a paid one, one the operator blocks, and a free confirm item ordered on /prog. The order
 * helper opens the form with the left soft key, checks its price text, sends with "Tilaa" and
 * waits for the answer.
 */
package com.calrelin.vtones;

import static com.calrelin.stubs.Emulator.*;
import static org.junit.Assert.*;

import com.calrelin.stubs.ContentServer;

import java.io.File;

import org.junit.Test;

public class OrderTest extends ShopTest {

    /**
     * Read by the server's paid override; volatile, so the value the test thread sets is seen
     * there.
     */
    static volatile boolean paid;

    /** Orders from the preview open on the screen: the price prompt, "Tilaa", then the answer. */
    static void order(String prompt, String answer) throws InterruptedException {
        key(LEFT_SOFT);
        String form = waitFor("Viihdekauppa");
        assertTrue(form, form.contains(prompt));
        command("Tilaa");
        waitFor(answer);
    }

    @Test
    public void ordersUnpaidPaidAndBlocked() throws Exception {
        // The anonymous server answers each billing check with paid, so an order made before it is
        // set fails identification.
        open(new ContentServer("/vmc3e/smfFI/", 20, new File("../stubs/catalogue.txt")) {
            protected boolean paid(String itemId) {
                return paid;
            }
        });
        waitFor("Soittoäänet");
        pick("Soittoäänet");
        waitFor("Meren kohina");
        pick("Meren kohina");
        waitFor("Aidot äänet");
        order("Tilaa aito ääni Aidot äänet: Meren kohina. Hinta 2,05 €. Veloitetaan matkapuhelinlaskulla.",
                "Et voi tehdä tilausta, koska matkapuhelintasi ei pystytty tunnistamaan.");
        assertTrue(lastRequests(1).get(0).startsWith("/vmc3e/smfFI/sg3?f=b&i=103&ui=u1001&si=1"));
        command("Takaisin");
        waitFor("Aidot äänet");
        paid = true;
        // With paid set, the same tone's order goes through; only part of the prompt is matched
        // here.
        order("Hinta 2,05 €", "Tilaus on lähetetty. Saat latauslinkin palveluviestinä.");
        command("Takaisin");
        key(RIGHT); // Estetty sävel: the operator blocks it
        waitFor("Estetty sävel");
        order("Estetty sävel", "liittymässäsi on viihdepalveluiden esto");
        assertTrue(lastRequests(1).get(0).startsWith("/vmc3e/smfFI/sg3?f=b&i=104&"));
        command("Takaisin");
        // Two backs: from the preview to the list, then from the list to the root.
        key(RIGHT_SOFT);
        key(RIGHT_SOFT);
        waitFor("Poistu");
        pick("Uutiskirje"); // a confirm item, free: ordered on /prog, its answer shown
        waitFor("Vahvista");
        order("Vahvista tilaus: 0 €.", "Uutiskirje tilattu. Kiitos!");
        // The confirm item's order goes to /prog, not /sg3.
        assertTrue(lastRequests(1).get(0).startsWith("/vmc3e/smfFI/prog?f=b&i=501&"));
    }
}
