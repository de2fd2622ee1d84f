/*
 * Starts the Midlet, checks the registration request and the root screen, follows the user id the
 * server gave into a later request, then exits and reads that id back from the settings record
 * store.
 */
package com.calrelin.vtones;

import static com.calrelin.stubs.Emulator.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest extends ShopTest {

    @Test
    public void registersShowsTheRootAndKeepsTheUserIdOnExit() throws Exception {
        open(shop());
        String root = waitFor("Soittoäänet");
        assertTrue(root.contains("Hae kappaletta") && root.contains("Poistu"));
        // The first request registers with an empty ui; the server answers with u1001, the id it
        // gives its first new user.
        assertEquals(Arrays.asList("/vmc3e/smfFI/prog?f=c&v=310&ui=&si=1"), server.requests());
        pick("Kuvat ja viestit");
        waitFor("Kesäilta");
        assertEquals("/vmc3e/smfFI/prog?f=r&n=kuvat&ui=u1001&si=1", lastRequests(1).get(0));
        key(RIGHT_SOFT); // back to the root, then out
        waitFor("Poistu");
        Object shop = midlet();
        key(RIGHT_SOFT);
        // On the root the right soft key leaves, so midlet() no longer returns the same object.
        assertNotSame(shop, midlet());
        RecordStore rs = RecordStore.openRecordStore("settings", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        assertEquals(1, in.readInt());
        assertEquals("u1001", in.readUTF());
    }
}
