package com.calrelin.vtones;

import static com.calrelin.stubs.Emulator.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class BrowseTest extends ShopTest {

    static void down(int times) {
        for (int i = 0; i < times; i++) {
            key(DOWN);
        }
    }

    static int rows() {
        return ((Vector<?>) field(current(), "items")).size();
    }

    @Test
    public void pagesTwentyRowsBothWaysAndGoesBack() throws Exception {
        open(shop());
        waitFor("Hitit");
        pick("Hitit");
        waitFor("Hitti 7");
        assertEquals(20, rows());
        down(20); // past row 19: the next 20 rows join the list
        waitFor("Hitti 21");
        assertTrue(lastRequests(1).get(0).startsWith("/vmc3e/smfFI/prog?f=r&n=hitit&o=20&"));
        assertEquals(40, rows());
        assertEquals("Hitti 21", selectedRow());
        down(20); // the last 5 rows follow rows 21..40
        waitFor("Hitti 41");
        assertTrue(lastRequests(1).get(0).contains("&o=40&"));
        assertEquals(25, rows());
        assertEquals("Hitti 41", selectedRow());
        int asked = server.requests().size();
        for (int i = 0; i < 21; i++) { // up past the top: rows 1..20 again, from the cache
            key(UP);
        }
        waitFor("Hitti 20");
        assertEquals(40, rows());
        assertEquals("Hitti 20", selectedRow());
        key(RIGHT_SOFT); // back to the root, from the cache, on the row left
        waitFor("Poistu");
        assertEquals("Hitit", selectedRow());
        assertEquals(asked, server.requests().size());
    }
}
