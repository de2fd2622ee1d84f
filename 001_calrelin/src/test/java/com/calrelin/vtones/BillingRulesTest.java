/*
 * Checks two rules apart from any screen. Md5Hasher must give the same lowercase hex as the
 * platform MD5 for every string length from 0 to 130. KeyAction must map soft key codes to menu,
 * back or select according to the microedition.platform property.
 */
package com.calrelin.vtones;

import static org.junit.Assert.*;

import com.calrelin.crypto.DataEncoder;
import com.calrelin.crypto.Md5Hasher;
import com.calrelin.util.KeyAction;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.Test;

/** The rules orders, offers and polls rest on: the MD5 token in hex, and what the soft keys mean. */
public class BillingRulesTest {

    @Test
    public void md5HexMatchesTheStandardAcrossBlockAndPaddingBoundaries() throws Exception {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Md5Hasher.md5Hex(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Hasher.md5Hex("abc"));
        StringBuilder s = new StringBuilder();
        // Lengths 0 to 130 cover the padding edges at 55/56 and 119/120 bytes and the block edges
        // at 64 and 128, so an error in length encoding or block chaining fails at a named length;
        // the string grows by one letter per step, cycling through the alphabet.
        for (int n = 0; n <= 130; n++, s.append((char) ('a' + n % 26))) {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(s.toString().getBytes("US-ASCII"));
            assertEquals("length " + n, String.format("%032x", new BigInteger(1, md5)), Md5Hasher.md5Hex(s.toString()));
        }
        // DataEncoder.encode must give two zero-padded lowercase hex digits per byte and read 0xab
        // and 0xff as unsigned.
        assertEquals("000f10abff", DataEncoder.encode(new byte[] {0, 15, 16, (byte) 0xab, (byte) 0xff}));
    }

    @Test
    public void softKeysFollowTheLabelsWithAndWithoutColourSupport() {
        System.clearProperty("microedition.platform"); // left Options, right back, select the action
        assertTrue(new KeyAction(null, -6).isMenu() && !new KeyAction(null, -6).isFire());
        assertTrue(new KeyAction(null, -7).isBack() && !new KeyAction(null, -7).isMenu());
        assertTrue(new KeyAction(null, -11).isBack());
        System.setProperty("microedition.platform", "SonyEricssonK750"); // left the action, right Options
        assertTrue(new KeyAction(null, -6).isFire() && !new KeyAction(null, -6).isMenu());
        assertTrue(new KeyAction(null, -7).isMenu() && !new KeyAction(null, -7).isBack());
        assertTrue(new KeyAction(null, -11).isBack());
        System.clearProperty("microedition.platform");
    }
}
