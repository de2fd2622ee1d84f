/*
 * Takes the three offers of a type 200 item, each through the item's menu: one that asks for a
 * name, a paid one sent to /sg3, and one ordered by SMS. Each case checks the request the server
 * received. The SMS case also checks the outbox, and that the message's token comes back in the
 * request as gi.
 */
package com.calrelin.vtones;

import static com.calrelin.stubs.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

public class OfferTest extends CornerTest {

    /** Opens the type 200 item and takes an offer from its menu under Valinnat. */
    static void offer(String label) throws InterruptedException {
        pick("Kuukauden tarjous");
        waitFor("Kaksi soittoääntä yhden");
        key(LEFT_SOFT);
        choose(label);
    }

    @Test
    public void takesOffersWithInputBilledAndBySms() throws Exception {
        open(corner());
        waitFor("Soittoäänet");
        pick("Teemat, videot ja tarjoukset");
        waitFor("Kuukauden tarjous");
        offer("Osallistu arvontaan");
        waitFor("Nimesi:");
        type("Matti Meikäläinen");
        command("OK");
        waitFor("vastaanotettu: Matti");
        // The expected prefix carries the offer's own fields (sc, se, No, Vp, Vb, Vc, Vt) ahead of
        // the item id; the match stops at li=, so its value is not checked.
        String sent = "/tovmc4e/vmc/smf4/prog?f=d&sc=Kuukauden%20tarjous&se=s1&No=3&Vp=0&Vb=2&Vc=ARVONTA&Vt=Arvonta&i=701&li=";
        assertTrue(lastRequests(1).get(0), lastRequests(1).get(0).startsWith(sent));
        // The typed name is sent last, URL-encoded as UTF-8, so ä becomes %c3%a4.
        assertTrue(lastRequests(1).get(0).endsWith("&lo=2&ui=u1001&si=1&s=Matti%20Meik%c3%a4l%c3%a4inen"));
        key(RIGHT_SOFT);
        waitFor("Aallot");
        offer("Tilaa tarjous"); // a paid offer (Vp 1, ty 1) goes to /sg3, which bills nothing here
        waitFor("Tarjousta KK2 ei voitu");
        assertTrue(lastRequests(1).get(0).startsWith(
                "/tovmc4e/vmc/smf4/sg3?f=d&sc=Kuukauden%20tarjous&se=s0&No=3&Vp=1&Vb=1&Vc=KK2&Vt=Tarjous&i=701&"));
        key(RIGHT_SOFT);
        waitFor("Aallot");
        offer("Tilaa tekstiviestillä"); // type 3: an SMS with prefix, keyword, token and 0, then the request with gi
        waitFor("Tarjous SMS1");
        assertEquals(1, Connection.OUTBOX.size());
        String[] sms = Connection.OUTBOX.get(0);
        assertEquals("sms://+358401234567", sms[0]);
        // Only the shape of the body is checked: prefix and keyword, a 32-digit hex token, 0 and
        // J.
        assertTrue(sms[1], sms[1].matches("TCTARJOUS [0-9a-f]{32} 0 J"));
        // The token is the second word of the SMS actually sent, so the request is matched against
        // that exact value.
        assertTrue(lastRequests(1).get(0).startsWith("/tovmc4e/vmc/smf4/prog?f=d&sc=Kuukauden%20tarjous&se=s2&No=3"
                + "&Vp=0&Vb=3&Vc=SMS1&Vt=SMS&gi=" + sms[1].split(" ")[1] + "&i=701&"));
    }
}
