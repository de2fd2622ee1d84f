/*
 * Computes an MD5 digest by gathering sixteen 32-bit words of input and folding each full block
 * into four chaining registers. The base class passes in one little-endian word at a time through
 * processBlock, which runs transform once sixteen words are present. finish then calls
 * processLength and transform to close the last block. digest writes the registers out as a
 * 16-byte result and resets, so one instance can hash one message after another. The words array
 * and wordIndex are shared by these methods and are zeroed after every transform.
 */
package com.calrelin.crypto;

public class Md5Digest
    extends MessageDigestBase
{
    /**
     * Sixteen-word block being filled. Words between the padding word and index 14 are never
     * written directly, so the padding relies on transform and reset zeroing it.
     */
    private int[] words;
    /**
     * Next free slot in words, from 0 to 16; reaching 16 triggers transform.
     */
    private int wordIndex;
    /**
     * Chaining registers carried from block to block: reset loads the MD5 initial values, and
     * transform adds each block's result into them.
     */
    private int regA;
    private int regB;
    private int regC;
    private int regD;

    protected void processBlock(byte[] data, int offset)
    {
        // Packs four bytes little-endian, so bytes 0x01,0x02,0x03,0x04 give the word 0x04030201;
        // the caller must supply four readable bytes from offset.
        words[wordIndex++] = (data[offset] & 0xff)
            | ((data[offset + 1] & 0xff) << 8)
            | ((data[offset + 2] & 0xff) << 16)
            | ((data[offset + 3] & 0xff) << 24);

        if (wordIndex == 16)
        {
            transform();
        }
    }

    protected void processLength(long bitLen)
    {
        // Words 14 and 15 hold the length, so a padding word at index 14 leaves no room: the block
        // is transformed with zero length slots and the length goes into a fresh zeroed block.
        // Example: 56 message bytes fill 14 words, the padding word makes wordIndex 15, and an
        // extra block is processed.
        if (wordIndex > 14)
        {
            transform();
        }
        // The low 32 bits of the bit count go in word 14 and the high 32 bits in word 15; for a
        // 3-byte message bitLen is 24, giving words[14]=24 and words[15]=0.
        words[14] = (int) (bitLen & 0xffffffff);
        words[15] = (int) (bitLen >>> 32);
    }

    /**
     * Writes value into buffer at offset, least significant byte first.
     */
    private void writeIntLE(int value, byte[] buffer, int offset)
    {
        buffer[offset++] = (byte) value;
        buffer[offset++] = (byte) (value >>> 8);
        buffer[offset++] = (byte) (value >>> 16);
        buffer[offset++] = (byte) (value >>> 24);
    }

    public Md5Digest()
    {
        words = new int[16];
        reset();
    }

    /**
     * The buffer needs 16 bytes from offset, and that count is returned; the reset at the end
     * means later updates start a new message.
     */
    public int digest(byte[] buffer, int offset)
    {
        finish();
        writeIntLE(regA, buffer, offset);
        writeIntLE(regB, buffer, offset + 4);
        writeIntLE(regC, buffer, offset + 8);
        writeIntLE(regD, buffer, offset + 12);
        reset();
        return 16;
    }

    public void reset()
    {
        super.reset();
        regA = 0x67452301;
        regB = 0xefcdab89;
        regC = 0x98badcfe;
        regD = 0x10325476;
        wordIndex = 0;
        for (int i = 0; i != words.length; i++)
        {
            words[i] = 0;
        }
    }

    private int rotateLeft(int x, int bits)
    {
        // Valid for shift counts 1 to 31; every call in transform uses a count from 4 to 23.
        return (x << bits) | (x >>> (32 - bits));
    }

    private int roundF(int a, int b, int c)
    {
        return (a & b) | ((~a) & c);
    }

    private int roundG(int a, int b, int c)
    {
        return (a & c) | (b & (~c));
    }

    private int roundH(int a, int b, int c)
    {
        return a ^ b ^ c;
    }

    private int roundI(int a, int b, int c)
    {
        return b ^ (a | (~c));
    }

    protected void transform()
    {
        // Works on local copies so the registers keep the previous chaining value until all 64
        // steps finish, then each local is added to its register.
        int a = regA;
        int b = regB;
        int c = regC;
        int d = regD;

        // Each step adds a round function of three registers, one message word and a constant to
        // the fourth, rotates, then adds the next register. The four groups of sixteen use roundF,
        // roundG, roundH and roundI, each with its own word order and rotation amounts, and int
        // addition wraps modulo 2^32.
        a = rotateLeft(a + roundF(b, c, d) + words[0] + 0xd76aa478, 7) + b;
        d = rotateLeft(d + roundF(a, b, c) + words[1] + 0xe8c7b756, 12) + a;
        c = rotateLeft(c + roundF(d, a, b) + words[2] + 0x242070db, 17) + d;
        b = rotateLeft(b + roundF(c, d, a) + words[3] + 0xc1bdceee, 22) + c;
        a = rotateLeft(a + roundF(b, c, d) + words[4] + 0xf57c0faf, 7) + b;
        d = rotateLeft(d + roundF(a, b, c) + words[5] + 0x4787c62a, 12) + a;
        c = rotateLeft(c + roundF(d, a, b) + words[6] + 0xa8304613, 17) + d;
        b = rotateLeft(b + roundF(c, d, a) + words[7] + 0xfd469501, 22) + c;
        a = rotateLeft(a + roundF(b, c, d) + words[8] + 0x698098d8, 7) + b;
        d = rotateLeft(d + roundF(a, b, c) + words[9] + 0x8b44f7af, 12) + a;
        c = rotateLeft(c + roundF(d, a, b) + words[10] + 0xffff5bb1, 17) + d;
        b = rotateLeft(b + roundF(c, d, a) + words[11] + 0x895cd7be, 22) + c;
        a = rotateLeft(a + roundF(b, c, d) + words[12] + 0x6b901122, 7) + b;
        d = rotateLeft(d + roundF(a, b, c) + words[13] + 0xfd987193, 12) + a;
        c = rotateLeft(c + roundF(d, a, b) + words[14] + 0xa679438e, 17) + d;
        b = rotateLeft(b + roundF(c, d, a) + words[15] + 0x49b40821, 22) + c;

        a = rotateLeft(a + roundG(b, c, d) + words[1] + 0xf61e2562, 5) + b;
        d = rotateLeft(d + roundG(a, b, c) + words[6] + 0xc040b340, 9) + a;
        c = rotateLeft(c + roundG(d, a, b) + words[11] + 0x265e5a51, 14) + d;
        b = rotateLeft(b + roundG(c, d, a) + words[0] + 0xe9b6c7aa, 20) + c;
        a = rotateLeft(a + roundG(b, c, d) + words[5] + 0xd62f105d, 5) + b;
        d = rotateLeft(d + roundG(a, b, c) + words[10] + 0x02441453, 9) + a;
        c = rotateLeft(c + roundG(d, a, b) + words[15] + 0xd8a1e681, 14) + d;
        b = rotateLeft(b + roundG(c, d, a) + words[4] + 0xe7d3fbc8, 20) + c;
        a = rotateLeft(a + roundG(b, c, d) + words[9] + 0x21e1cde6, 5) + b;
        d = rotateLeft(d + roundG(a, b, c) + words[14] + 0xc33707d6, 9) + a;
        c = rotateLeft(c + roundG(d, a, b) + words[3] + 0xf4d50d87, 14) + d;
        b = rotateLeft(b + roundG(c, d, a) + words[8] + 0x455a14ed, 20) + c;
        a = rotateLeft(a + roundG(b, c, d) + words[13] + 0xa9e3e905, 5) + b;
        d = rotateLeft(d + roundG(a, b, c) + words[2] + 0xfcefa3f8, 9) + a;
        c = rotateLeft(c + roundG(d, a, b) + words[7] + 0x676f02d9, 14) + d;
        b = rotateLeft(b + roundG(c, d, a) + words[12] + 0x8d2a4c8a, 20) + c;

        a = rotateLeft(a + roundH(b, c, d) + words[5] + 0xfffa3942, 4) + b;
        d = rotateLeft(d + roundH(a, b, c) + words[8] + 0x8771f681, 11) + a;
        c = rotateLeft(c + roundH(d, a, b) + words[11] + 0x6d9d6122, 16) + d;
        b = rotateLeft(b + roundH(c, d, a) + words[14] + 0xfde5380c, 23) + c;
        a = rotateLeft(a + roundH(b, c, d) + words[1] + 0xa4beea44, 4) + b;
        d = rotateLeft(d + roundH(a, b, c) + words[4] + 0x4bdecfa9, 11) + a;
        c = rotateLeft(c + roundH(d, a, b) + words[7] + 0xf6bb4b60, 16) + d;
        b = rotateLeft(b + roundH(c, d, a) + words[10] + 0xbebfbc70, 23) + c;
        a = rotateLeft(a + roundH(b, c, d) + words[13] + 0x289b7ec6, 4) + b;
        d = rotateLeft(d + roundH(a, b, c) + words[0] + 0xeaa127fa, 11) + a;
        c = rotateLeft(c + roundH(d, a, b) + words[3] + 0xd4ef3085, 16) + d;
        b = rotateLeft(b + roundH(c, d, a) + words[6] + 0x04881d05, 23) + c;
        a = rotateLeft(a + roundH(b, c, d) + words[9] + 0xd9d4d039, 4) + b;
        d = rotateLeft(d + roundH(a, b, c) + words[12] + 0xe6db99e5, 11) + a;
        c = rotateLeft(c + roundH(d, a, b) + words[15] + 0x1fa27cf8, 16) + d;
        b = rotateLeft(b + roundH(c, d, a) + words[2] + 0xc4ac5665, 23) + c;

        a = rotateLeft(a + roundI(b, c, d) + words[0] + 0xf4292244, 6) + b;
        d = rotateLeft(d + roundI(a, b, c) + words[7] + 0x432aff97, 10) + a;
        c = rotateLeft(c + roundI(d, a, b) + words[14] + 0xab9423a7, 15) + d;
        b = rotateLeft(b + roundI(c, d, a) + words[5] + 0xfc93a039, 21) + c;
        a = rotateLeft(a + roundI(b, c, d) + words[12] + 0x655b59c3, 6) + b;
        d = rotateLeft(d + roundI(a, b, c) + words[3] + 0x8f0ccc92, 10) + a;
        c = rotateLeft(c + roundI(d, a, b) + words[10] + 0xffeff47d, 15) + d;
        b = rotateLeft(b + roundI(c, d, a) + words[1] + 0x85845dd1, 21) + c;
        a = rotateLeft(a + roundI(b, c, d) + words[8] + 0x6fa87e4f, 6) + b;
        d = rotateLeft(d + roundI(a, b, c) + words[15] + 0xfe2ce6e0, 10) + a;
        c = rotateLeft(c + roundI(d, a, b) + words[6] + 0xa3014314, 15) + d;
        b = rotateLeft(b + roundI(c, d, a) + words[13] + 0x4e0811a1, 21) + c;
        a = rotateLeft(a + roundI(b, c, d) + words[4] + 0xf7537e82, 6) + b;
        d = rotateLeft(d + roundI(a, b, c) + words[11] + 0xbd3af235, 10) + a;
        c = rotateLeft(c + roundI(d, a, b) + words[2] + 0x2ad7d2bb, 15) + d;
        b = rotateLeft(b + roundI(c, d, a) + words[9] + 0xeb86d391, 21) + c;

        regA += a;
        regB += b;
        regC += c;
        regD += d;
        // Clearing the block here lets the padding and processLength treat every unwritten word as
        // zero.
        wordIndex = 0;
        for (int i = 0; i != words.length; i++)
        {
            words[i] = 0;
        }
    }
}
