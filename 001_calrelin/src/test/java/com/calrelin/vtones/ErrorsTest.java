package com.calrelin.vtones;

import static com.calrelin.stubs.Emulator.*;
import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

public class ErrorsTest extends CornerTest {

    @Test
    public void backCancelsAWaitAFailureAsksToRetryAndResendsOrExits() throws Exception {
        open(corner());
        waitFor("Soittoäänet");
        server.stop();
        try (ServerSocket silent = new ServerSocket(port, 5, InetAddress.getLoopbackAddress())) {
            // takes the connection and never answers, until it is closed
            pick("Soittoäänet");
            waitFor("Hetkinen...");
            key(RIGHT_SOFT); // back while waiting cancels the request
            String list = waitFor("Valitse");
            assertFalse(list.contains("Hetkinen..."));
            assertTrue(list.contains("Hitit"));
        }
        pick("Hitit"); // the server is down: the retry question; yes sends the request again
        waitFor("Tilapäinen häiriö yhteydessä. Yritetäänkö uudelleen?");
        server.start(port);
        command("Kyllä");
        waitFor("Hitti 1");
        assertEquals("/tovmc4e/vmc/smf4/prog?f=r&n=hitit&ui=u1001&si=1", lastRequests(1).get(0));
        server.stop();
        key(RIGHT_SOFT); // the root comes from the record cache
        waitFor("Kuvat ja viestit");
        pick("Kuvat ja viestit");
        waitFor("Tilapäinen häiriö yhteydessä. Yritetäänkö uudelleen?");
        Object corner = midlet();
        command("Ei"); // no ends the application
        Thread.sleep(500);
        assertNotSame(corner, midlet());
    }
}
