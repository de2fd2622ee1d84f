/*
 * Collects input bytes into 4-byte words for a subclass and counts every byte so that finish can
 * append the bit length. Each completed word goes to processBlock, and finish pads the message,
 * then calls processLength and transform in that order. reset clears only the counters kept here,
 * so a subclass's own reset calls super.reset.
 */
package com.calrelin.crypto;

public abstract class MessageDigestBase
{
    private long byteCount;
    private byte[] buffer = new byte[4];
    private int bufferPos = 0;

    protected MessageDigestBase()
    {
    }

    public void updateByte(byte b)
    {
        buffer[bufferPos++] = b;
        if (bufferPos == buffer.length)
        {
            processBlock(buffer, 0);
            bufferPos = 0;
        }
        ++byteCount;
    }

    public void updateBytes(byte[] data, int offset, int length)
    {
        // Drain pending bytes buffer
        while (bufferPos != 0 && length > 0)
        {
            updateByte(data[offset]);
            ++offset;
            --length;
        }

        // Process whole words directly from the input
        while (length > buffer.length)
        {
            // The test is > rather than >= so that 1 to 4 bytes are left for the byte-wise loop;
            // for example, 10 bytes with an empty buffer send two words here and two bytes through
            // updateByte.
            processBlock(data, offset);
            offset += buffer.length;
            length -= buffer.length;
            byteCount += buffer.length;
        }

        // Process remaining bytes
        while (length > 0)
        {
            updateByte(data[offset]);
            ++offset;
            --length;
        }
    }

    public void finish()
    {
        // Taken before padding so only message bytes count: a byteCount of 3 gives a bitLen of 24.
        long bitLen = byteCount << 3;

        // Append '1' bit (padding)
        updateByte((byte) 0x80);

        // Pad with zeroes until the word is complete
        while (bufferPos != 0)
            updateByte((byte) 0);

        processLength(bitLen);
        transform();
    }

    public void reset()
    {
        byteCount = 0;
        bufferPos = 0;
        for (int i = 0; i < buffer.length; i++)
            buffer[i] = 0;
    }

    protected abstract void processBlock(byte[] data, int offset);

    protected abstract void processLength(long bitLen);

    protected abstract void transform();
}
