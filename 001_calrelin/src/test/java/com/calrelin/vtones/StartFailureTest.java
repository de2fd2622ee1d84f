/*
 * Starts the application against a port where nothing listens, and checks that the connection
 * message shows and that "Poistu" exits.
 */
package com.calrelin.vtones;

import static com.calrelin.stubs.Emulator.*;
import static org.junit.Assert.*;

import java.net.ServerSocket;

import org.junit.Test;

public class StartFailureTest {

    @Test
    public void noServerAtStartShowsTheMessageAndExits() throws Exception {
        int port;
        // Port 0 makes the system pick a free port; closing the socket at once leaves nothing
        // listening on it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        start("http://localhost:" + port + "/tovmc4e/vmc/smf4/prog");
        waitFor("Palvelinyhteys ei muodostunut. Tarkista yhteysasetuksesi.");
        Object corner = midlet();
        command("Poistu");
        Thread.sleep(500);
        assertNotSame(corner, midlet());
    }
}
