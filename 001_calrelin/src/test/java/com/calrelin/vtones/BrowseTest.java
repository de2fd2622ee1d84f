/*
 * Drives the midlet through a paged folder and the content cache end to end. Each request brings
 * ten rows, and scrolling past either end of the list loads the next or previous ten while two
 * pages stay on screen. Pages already fetched come from the cache. A folder with a max age is
 * fetched again once its cached copy is older than that.
 */
package com.calrelin.vtones;

import static com.calrelin.stubs.Emulator.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class BrowseTest extends CornerTest {

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            key(key);
        }
    }

    @Test
    public void pagesTenRowsInPairsBothWaysAndGoesBack() throws Exception {
        open(corner());
        waitFor("Hitit");
        pick("Hitit");
        waitFor("Hitti 7");
        assertEquals("/tovmc4e/vmc/smf4/prog?f=r&n=hitit&ui=u1001&si=1", lastRequests(1).get(0));
        assertEquals(10, rows().size());
        press(DOWN, 10); // past row 10: rows 11..20 join the list
        waitFor("Hitti 11");
        assertEquals("/tovmc4e/vmc/smf4/prog?f=r&n=hitit&o=10&ui=u1001&si=1", lastRequests(1).get(0));
        assertEquals(20, rows().size());
        assertEquals("Hitti 11", selectedRow());
        press(DOWN, 10); // rows 21..30 follow rows 11..20
        waitFor("Hitti 21");
        assertTrue(lastRequests(1).get(0).contains("&o=20&"));
        assertEquals(Arrays.asList("Hitti 11", "Hitti 30"), Arrays.asList(rows().get(0), rows().get(19)));
        assertEquals("Hitti 21", selectedRow());
        // Request count before scrolling back up; the later asserts count only the requests made
        // after this point.
        int asked = server.requests().size();
        press(UP, 11); // up past the top: rows 1..10 again, from the cache
        waitFor("Hitti 10");
        assertEquals(Arrays.asList("Hitti 1", "Hitti 20"), Arrays.asList(rows().get(0), rows().get(19)));
        assertEquals("Hitti 10", selectedRow());
        key(SELECT); // the row opened is the one the cursor is on, across the halves
        // A fixed pause lets the open request reach the server, since no label appears to wait
        // for.
        Thread.sleep(300);
        assertTrue(lastRequests(1).get(0).contains("f=d&i=210&"));
        key(RIGHT_SOFT); // back stops the tone
        key(RIGHT_SOFT); // back to the root, from the cache, on the row left
        waitFor("Poistu");
        assertEquals("Hitit", selectedRow());
        // Exactly one request since the count was taken, the open, so the page of rows 1..10 and
        // the root both came from the cache.
        assertEquals(asked + 1, server.requests().size());
        pick("Soittoäänet"); // rt=300: kept for 300 s, then asked again
        waitFor("Kesäpäivä");
        key(RIGHT_SOFT);
        waitFor("Poistu");
        pick("Soittoäänet");
        waitFor("Kesäpäivä");
        assertEquals(asked + 2, server.requests().size());
        // Backdates the cached soittoaanet entry by 301 s, past its 300 s max age, so the next
        // open must fetch again without the test waiting five minutes.
        for (Object entry : (Vector<?>) field(field(midlet(), "contentCache"), "entries")) {
            if (field(entry, "key").equals("soittoaanet")) {
                Field f = entry.getClass().getDeclaredField("timestamp");
                f.setAccessible(true);
                f.setLong(entry, f.getLong(entry) - 301000);
            }
        }
        key(RIGHT_SOFT);
        waitFor("Poistu");
        pick("Soittoäänet");
        waitFor("Kesäpäivä");
        assertEquals(asked + 3, server.requests().size());
        assertEquals("/tovmc4e/vmc/smf4/prog?f=r&n=soittoaanet&ui=u1001&si=1", lastRequests(1).get(0));
    }
}
