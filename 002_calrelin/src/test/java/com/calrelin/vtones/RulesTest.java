/*
 * Checks the rules 002's screens rely on without running the Midlet: VMessage decoding of
 * hand-built bytes, PathMatcher's parent and child tests, RecordCache's ring of ten answers, and
 * JadInfo's description text.
 */
package com.calrelin.vtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calrelin.stubs.Emulator;
import com.calrelin.vmsg.VMessage;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** The rules 002's jobs rest on. */
public class RulesTest {

    /**
     * Writes one entry as ContentServer's Msg does, with a one-byte length before a string or
     * bytes value; an int gets no length, since the bytes given already are its varint. One length
     * byte fits only lengths under 128, where the varint is that single byte.
     */
    private static void entry(ByteArrayOutputStream out, int type, String name, byte[] value) {
        out.write(type);
        out.write(name.length());
        out.write(name.getBytes(), 0, name.length());
        if (type != 0) {
            out.write(value.length);
        }
        out.write(value, 0, value.length);
    }

    @Test
    public void vmessageReadsEachTypeAndStopsAtABrokenEntry() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 0x82 has its high bit set, so its 2 is followed by the 44 of 0x2C: 2 * 128 + 44 = 300.
        entry(out, 0, "N", new byte[] {(byte) 0x82, 0x2C}); // 300 as a two-byte varint
        entry(out, 0, "o", new byte[] {0});
        entry(out, 1, "ti", "Hitti".getBytes());
        entry(out, 2, "d1", new byte[] {1, 2, 3});
        entry(out, 1, "e", new byte[0]);
        out.write(1); // a string entry whose name runs past the end
        out.write(9);
        out.write('x');
        VMessage v = new VMessage(out.toByteArray());
        assertEquals(300, v.getInt("N"));
        assertEquals(0, v.getInt("o"));
        assertEquals("Hitti", v.getString("ti"));
        assertArrayEquals(new byte[] {1, 2, 3}, v.getBytes("d1"));
        // An empty string entry reads as "", not as the null given for a missing name.
        assertEquals("", v.getString("e"));
        // missing names and other types give -1 / null
        assertEquals(-1, v.getInt("ti"));
        assertNull(v.getString("d1"));
        assertNull(v.getBytes("N"));
        // The cut-off entry at the end is not read, though every entry before it is.
        assertNull(v.getString("x"));
        assertEquals(-1, v.getInt("missing"));
    }

    @Test
    public void pathMatcherTellsChildFromParent() {
        // isRootOf holds only for a direct child: "" covers one segment but not "a/b", and "a"
        // must be followed by a slash, so "ab/c" and "a" itself fail.
        assertTrue(PathMatcher.isRootOf("", "Soittoaanet"));
        assertFalse(PathMatcher.isRootOf("", "a/b"));
        assertTrue(PathMatcher.isRootOf("a", "a/b"));
        assertFalse(PathMatcher.isRootOf("a", "ab/c"));
        assertFalse(PathMatcher.isRootOf("a", "a"));
        // The sub-path comes first; swapping the arguments fails.
        assertTrue(PathMatcher.isSubPathOf("a/b", "a"));
        assertTrue(PathMatcher.isSubPathOf("a", ""));
        assertFalse(PathMatcher.isSubPathOf("a", "a/b"));
    }

    @Test
    public void recordCacheKeepsTheLastTenAnswers() {
        Emulator.memoryRms();
        RecordCache cache = new RecordCache(null);
        for (int i = 0; i < 10; i++) {
            cache.writeRecord("a", i * 20, null, new byte[] {(byte) i});
        }
        cache.writeRecord("a", 0, "x", new byte[] {10}); // the 11th takes the oldest slot
        // Ten writes filled the ring, so the eleventh replaced the first, offset 0 with null.
        assertNull(cache.readRecord("a", 0, null));
        // The third argument is part of the key: "x" and "y" at the same name and offset are
        // separate entries.
        assertArrayEquals(new byte[] {10}, cache.readRecord("a", 0, "x"));
        assertNull(cache.readRecord("a", 0, "y"));
        assertArrayEquals(new byte[] {1}, cache.readRecord("a", 20, null));
        assertArrayEquals(new byte[] {9}, cache.readRecord("a", 180, null));
        assertNull(cache.readRecord("b", 20, null));
        cache.openStore(); // as on a full store: emptied, and the ring starts again
        assertNull(cache.readRecord("a", 20, null));
        cache.writeRecord("b", 0, null, new byte[] {11});
        assertArrayEquals(new byte[] {11}, cache.readRecord("b", 0, null));
    }

    @Test
    public void jadInfoDescribesVendorSizeAndPrice() {
        JadInfo jad = new JadInfo("MIDlet-Name: Peli\r\nmidlet-vendor: Pelitalo\r\nMIDlet-Jar-Size: 2047\r\n".getBytes());
        assertEquals("Peli", jad.name);
        // The lower-case midlet-vendor key is still found; 2047 bytes shows as 1 Kt, so the size
        // is rounded down, and the price 1205 is in cents, shown as 12,05.
        assertEquals("\n\nValmistaja: Pelitalo\nKoko: n.1 Kt\nHinta 12,05 \u20ac. Veloitetaan matkapuhelinlaskulla.",
                jad.buildDescription(1205));
        // A cents part of 50 keeps its trailing zero.
        assertTrue(jad.buildDescription(1250).endsWith("Hinta 12,50 \u20ac. Veloitetaan matkapuhelinlaskulla."));
        // A zero price drops the billing sentence.
        assertTrue(jad.buildDescription(0).endsWith("Hinta 0 \u20ac."));
        // "key:value" without a space is not read
        assertEquals(0, new JadInfo("MIDlet-Jar-Size:5".getBytes()).jarSize);
    }
}
