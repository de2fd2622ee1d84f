/*
 * Hashes the string's bytes in the platform default charset with a fresh Md5Digest and returns
 * DataEncoder.encodeHex of the 16-byte result.
 */
package com.calrelin.crypto;

public class Md5Hasher
{
    public static String md5Hex(String input)
    {
        byte[] bytes = input.getBytes();
        byte[] result = new byte[16];
        Md5Digest digest = new Md5Digest();
        digest.updateBytes(bytes, 0, bytes.length);
        digest.digest(result, 0);
        return DataEncoder.encodeHex(result);
    }
}
