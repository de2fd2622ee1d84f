/*
 * Exercises RecordCache directly over an in-memory record store, plus the request URL encoder.
 * Entries are saved with a key, an offset, a max age in seconds (0 for none) and optional text,
 * and a load has to match key, offset and text. The tests age entries by moving their private
 * timestamp back through reflection instead of waiting.
 */
package com.calrelin.vtones;

import static org.junit.Assert.*;

import com.calrelin.net.RequestWorker;
import com.calrelin.stubs.Emulator;
import com.calrelin.util.DialogResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The record cache's match, expiry and ring of 50; the URL encoding of request values. */
public class CacheRulesTest {

    /**
     * Loads through the given DialogResult, which records whether a miss came from expiry, and
     * turns the bytes into text, or null on a miss.
     */
    static String load(RecordCache cache, String key, int offset, String extra, DialogResult expired) {
        byte[] b = cache.load(key, offset, extra, expired);
        return b == null ? null : new String(b);
    }

    /**
     * Moves one entry's timestamp back by millis; entry is its index in the entries vector, which
     * here follows save order.
     */
    static void age(RecordCache cache, int entry, long millis) throws Exception {
        Object e = cache.entries.elementAt(entry);
        java.lang.reflect.Field f = e.getClass().getDeclaredField("timestamp");
        f.setAccessible(true);
        f.setLong(e, f.getLong(e) - millis);
    }

    @Test
    public void matchesOnKeyOffsetAndTextAndExpiresAfterItsMaxAge() throws Exception {
        Emulator.memoryRms();
        RecordCache cache = new RecordCache(null);
        DialogResult r = new DialogResult();
        cache.save("hitit", 0, 0, null, "a".getBytes());
        cache.save("hitit", 10, 0, null, "b".getBytes());
        cache.save("haku", 0, 0, "kesä", "c".getBytes());
        cache.save("soittoaanet", 0, 300, null, "d".getBytes());
        cache.save("soittoaanet", 10, 300, null, "e".getBytes());
        assertEquals("b", load(cache, "hitit", 10, null, r));
        assertEquals("c", load(cache, "haku", 0, "kesä", r));
        // Text takes part in the match: the same key and offset with no text is a miss.
        assertNull(load(cache, "haku", 0, null, r));
        assertNull(load(cache, "hitit", 20, null, r));
        age(cache, 0, 3600000); // no max age: kept
        age(cache, 3, 299000);
        assertEquals("a", load(cache, "hitit", 0, null, r));
        assertEquals("d", load(cache, "soittoaanet", 0, null, r));
        assertFalse(r.stale);
        age(cache, 3, 2000); // past 300 s: gone, with the folder's other pages
        assertNull(load(cache, "soittoaanet", 0, null, r));
        assertTrue(r.stale);
        // Expiry dropped both soittoaanet pages and set stale on the first load, so 3 of the 5
        // entries remain; a fresh DialogResult keeps this second load apart from that flag.
        assertNull(load(cache, "soittoaanet", 10, null, new DialogResult()));
        assertEquals(3, cache.entries.size());
    }

    @Test
    public void keepsTheLast50AndAKeyAfterOthersAreDropped() throws Exception {
        Emulator.memoryRms();
        RecordCache cache = new RecordCache(null);
        DialogResult r = new DialogResult();
        // 52 saves into a ring of 50 push out the two oldest, k0 and k1.
        for (int i = 0; i < 52; i++) {
            cache.save("k" + i, 0, 0, null, ("v" + i).getBytes());
        }
        assertNull(load(cache, "k1", 0, null, r));
        assertEquals("v2", load(cache, "k2", 0, null, r));
        cache.removeEntries("k2"); // as on expiry: the ring then refills
        for (int i = 52; i < 55; i++) {
            cache.save("k" + i, 0, 0, null, ("v" + i).getBytes());
        }
        List<String> kept = new ArrayList<>();
        for (int i = 0; i < 55; i++) {
            String v = load(cache, "k" + i, 0, null, r);
            assertTrue("k" + i + " gave " + v, v == null || v.equals("v" + i));
            if (v != null) {
                kept.add(v);
            }
        }
        // The removal freed one slot, and the three later saves filled it and pushed out two more,
        // so exactly 50 remain, the newest among them.
        assertEquals(50, kept.size());
        assertTrue(kept.containsAll(Arrays.asList("v52", "v53", "v54", "v51", "v49")));
        cache.open(); // as on a full store: emptied, and the ring starts again
        assertEquals(0, cache.store.getNumRecords());
        for (int i = 0; i < 51; i++) {
            cache.save("n" + i, 0, 0, null, ("w" + i).getBytes());
        }
        assertNull(load(cache, "n0", 0, null, r)); // the oldest goes first
        assertEquals("w1", load(cache, "n1", 0, null, r));
    }

    @Test
    public void urlEncodingKeepsLettersAndDigitsOnly() {
        // Everything but letters and digits becomes %xx in lowercase hex of its UTF-8 bytes: ä
        // gives two escapes, and space, -, ., _, newline, & and = give one each.
        assertEquals("Kes%c3%a4%20ok%2d1%2e%5f%0a%26%3d", RequestWorker.urlEncode("Kesä ok-1._\n&="));
    }
}
