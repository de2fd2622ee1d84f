/*
 * Checks the first start: a single config request with an empty user id, the root list, and the
 * splash image. It also checks the session and settings the midlet took from the answer, the exit
 * question with both answers, and the session saved on exit.
 */
package com.calrelin.vtones;

import static com.calrelin.stubs.Emulator.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest extends CornerTest {

    @Test
    public void registersTakesTheConfigAndKeepsTheSessionOnExit() throws Exception {
        open(corner());
        String root = waitFor("Soittoäänet");
        assertTrue(root.contains("Tone Corner") && root.contains("Teemat, videot ja tarjoukset") && root.contains("Poistu"));
        // So far the only request is f=c with version 436 and an empty ui.
        assertEquals(Arrays.asList("/tovmc4e/vmc/smf4/prog?f=c&v=436&ui=&si=1"), server.requests());
        Object corner = midlet();
        assertNotNull(field(current(), "splashImage"));
        assertEquals("u1001", field(field(corner, "session"), "value"));
        // Reads the configured values from the midlet by reflection, in the same order as the
        // expected list above.
        assertEquals(Arrays.asList(true, "+358401234567", "TC", "Valitettavasti liittymäsi ei salli tilausta", 200,
                "Kokeile Tone Corneria! Tunnus: ", true),
                Arrays.asList(field(corner, "smsEnabled"), field(corner, "smsAddress"), field(corner, "smsPrefix"),
                        field(corner, "blockedMessage"), field(corner, "dataLimitKb"), field(corner, "sharingText"),
                        field(corner, "sharingIncludesUser")));
        key(RIGHT_SOFT); // back at the root asks first
        waitFor("Haluatko poistua sovelluksesta?");
        command("Ei");
        waitFor("Soittoäänet");
        key(RIGHT_SOFT);
        waitFor("Haluatko poistua sovelluksesta?");
        command("Kyllä");
        Thread.sleep(500);
        assertNotSame(corner, midlet());
        // The first record of the "settings" store starts with the int 1 followed by the user id
        // as UTF, and is read back in that order.
        RecordStore rs = RecordStore.openRecordStore("settings", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        assertEquals(1, in.readInt());
        assertEquals("u1001", in.readUTF());
    }
}
