package com.calrelin.vtones;

import static com.calrelin.stubs.Emulator.*;
import static org.junit.Assert.*;

import com.calrelin.stubs.SoundCard;

import org.junit.Test;

public class RingtoneTest extends CornerTest {

    static int volume() {
        return (Integer) field(midlet(), "pageSize");
    }

    @Test
    public void theTonePlaysInTheListChangesVolumeStopsOnBackAndIsOrdered() throws Exception {
        open(corner());
        waitFor("Soittoäänet");
        pick("Soittoäänet");
        waitFor("Kesäpäivä");
        long played = SoundCard.bytesPlayed();
        pick("Kesäpäivä");
        waitFor("Tilaa");
        assertTrue(lastRequests(1).get(0).startsWith("/tovmc4e/vmc/smf4/prog?f=d&i=101&li="));
        assertTrue(lastRequests(1).get(0).endsWith("&lo=0&fi=1&ui=u1001&si=1"));
        Thread.sleep(1500);
        assertTrue(SoundCard.bytesPlayed() > played);
        key(UP);
        assertEquals(60, volume());
        key(DOWN);
        key(DOWN);
        assertEquals(40, volume());
        Object player = field(field(midlet(), "audioPlayer"), "player");
        assertEquals(400, invoke(player, "getState")); // STARTED
        key(RIGHT_SOFT); // back stops the tone and stays in the list
        assertNull(field(midlet(), "audioPlayer"));
        assertEquals(0, invoke(player, "getState")); // CLOSED
        assertEquals("Kesäpäivä", selectedRow());
        key(DOWN);
        key(SELECT);
        waitFor("Tilaa");
        assertTrue(lastRequests(1).get(0).matches(".*f=d&i=102&li=\\d+&lo=1&ui=u1001&si=1"));
        key(SELECT); // select orders the tone that plays
        waitFor("Tilaa moniääninen soittoääni Talvi-ilta. Hinta 2,50 €. Veloitetaan matkapuhelinlaskulla.");
        command("Tilaa");
        waitFor("matkapuhelintasi ei pystytty tunnistamaan");
        assertTrue(lastRequests(1).get(0).startsWith("/tovmc4e/vmc/smf4/sg3?f=b&i=102&ui=u1001&si=1"));
        assertNull(field(midlet(), "audioPlayer"));
    }
}
