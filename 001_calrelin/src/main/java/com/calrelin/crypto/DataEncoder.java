/*
 * Turns a byte array into lower-case hex text, two characters a byte; encode only delegates to
 * encodeHex.
 */
package com.calrelin.crypto;

/**
 * Writes bytes as lower-case hex, two digits a byte.
 */
public class DataEncoder
{
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static String encodeHex(byte[] data)
    {
        StringBuffer buf = new StringBuffer(data.length * 2);
        for (int i = 0; i < data.length; i++)
        {
            // Masking after the shift drops sign extension: byte 0xA5 gives high nibble 10 ('a')
            // and low nibble 5, so "a5".
            buf.append(HEX[(data[i] >> 4) & 0x0f]);
            buf.append(HEX[data[i] & 0x0f]);
        }
        return buf.toString();
    }

    public static String encode(byte[] data)
    {
        return encodeHex(data);
    }
}
