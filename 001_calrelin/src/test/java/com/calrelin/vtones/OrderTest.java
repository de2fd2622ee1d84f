package com.calrelin.vtones;

import static com.calrelin.stubs.Emulator.*;
import static org.junit.Assert.*;

import com.calrelin.stubs.ContentServer;

import java.io.File;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

public class OrderTest extends CornerTest {

    static volatile boolean paid;

    /** Orders the tone playing in the list: select shows the price prompt, "Tilaa" sends, the answer shows. */
    static void order(String tone, String prompt, String answer) throws InterruptedException {
        pick(tone);
        waitFor("Tilaa");
        key(SELECT);
        waitFor(prompt);
        command("Tilaa");
        waitFor(answer);
        command("Takaisin");
        waitFor("Valitse"); // the list answers keys again: its soft keys show and the cursor moves
        int row = selected();
        key(row == 0 ? DOWN : UP);
        assertNotEquals(row, selected());
    }

    @Test
    public void ordersUnpaidPaidBySmsBlockedAndConfirmed() throws Exception {
        open(new ContentServer("/tovmc4e/vmc/smf4/", 10, new File("../stubs/catalogue.txt")) {
            protected boolean paid(String itemId) {
                return paid;
            }
        });
        waitFor("Soittoäänet");
        pick("Soittoäänet");
        waitFor("Kesäpäivä");
        order("Kesäpäivä", "Tilaa moniääninen soittoääni Sävel Oy: Kesäpäivä. Hinta 1,99 €. Veloitetaan matkapuhelinlaskulla.",
                "Et voi tehdä tilausta, koska matkapuhelintasi ei pystytty tunnistamaan.");
        assertEquals("/tovmc4e/vmc/smf4/sg3?f=b&i=101&ui=u1001&si=1", lastRequests(1).get(0));
        paid = true;
        // billed by SMS: prefix and keyword, an MD5 token, the item id; the token goes out as gi
        order("Tekstiviestisävel", "Hinta 3,05 €", "Tilaus on lähetetty. Saat latauslinkin palveluviestinä.");
        String[] sms = Connection.OUTBOX.get(Connection.OUTBOX.size() - 1);
        assertEquals("sms://+358401234567", sms[0]);
        assertTrue(sms[1], sms[1].matches("TCSAVEL [0-9a-f]{32} 105 J"));
        assertEquals("/tovmc4e/vmc/smf4/sg3?f=b&i=105&ui=u1001&si=1&gi=" + sms[1].split(" ")[1], lastRequests(1).get(0));
        order("Estetty sävel", "Hinta 1,99 €", "Et voi tehdä tilausta, koska liittymässäsi on viihdepalveluiden esto.");
        assertEquals("/tovmc4e/vmc/smf4/sg3?f=b&i=104&ui=u1001&si=1", lastRequests(1).get(0));
        assertEquals(1, Connection.OUTBOX.size());
        key(RIGHT_SOFT);
        waitFor("Uutiskirje");
        pick("Uutiskirje"); // type 100: select confirms, free, on /prog; its d3 text is shown
        waitFor("Tilaa viikoittainen uutiskirje.");
        assertTrue(screen().contains("Vahvista"));
        key(SELECT);
        waitFor("Vahvista tilaus: 0 €.");
        command("Tilaa");
        waitFor("Uutiskirje tilattu. Kiitos!");
        assertEquals("/tovmc4e/vmc/smf4/prog?f=b&i=501&ui=u1001&si=1", lastRequests(1).get(0));
    }
}
