/*
 * Decodes a flat binary message into a list of named entries and answers typed lookups by name.
 * Each entry is a type byte, a name-length byte, the name bytes and then a value. For type 0 the
 * value is a varint kept as its raw bytes; for types 1 and 2 it is a varint byte count followed by
 * that many bytes. readVarint returns its decoded value through the lastVarint field, so
 * parseEntry and getInt read that field straight after calling it.
 */
package com.calrelin.vmsg;

import java.util.Vector;

public class VMessage {

    private int lastVarint = 0;
    private Vector parts;

    public VMessage(byte[] data) {
        int offset = 0;
        int partLength = 0;
        parts = new Vector();

        int totalLength = data.length;

        // Parsing stops at the first truncated or unknown entry and keeps the entries before it.
        // Empty data yields no entries because the first parseEntry fails its bounds check.
        do {
            Part part = new Part(this);
            partLength = parseEntry(data, offset, part);
            if (partLength <= 0) {
                return;
            }
            parts.addElement(part);
            offset += partLength;
        } while (offset < totalLength);
    }

    private int unsignedByte(byte b) {
        return b & 0xFF;
    }

    /**
     * Returns the entry's total size in bytes, or 0 when the entry is truncated or has an unknown
     * type. Type 1 with a one-byte name, a one-byte length varint holding 3 and three data bytes
     * gives 2 + 1 + 1 + 3 = 7.
     */
    private int parseEntry(byte[] data, int offset, Part part) {
        int type = 0;
        int nameLength = 0;
        int valueLength = 0;
        int varintSize = 0;
        int dataLength = 0;

        if (offset < 0 || offset + 2 > data.length) {
            return 0;
        }

        type = unsignedByte(data[offset + 0]);
        nameLength = unsignedByte(data[offset + 1]);

        if (nameLength > data.length - offset - 2) {
            return 0;
        }

        if (0 == type) {
            // An integer entry keeps its raw varint bytes as the value
            varintSize = readVarint(data, offset + 2 + nameLength);
            if (varintSize <= 0) {
                return 0;
            }
            valueLength = varintSize;
            part.type = 0;
            part.name = new String(data, offset + 2, nameLength);
            part.data = new byte[valueLength];
            System.arraycopy(data, offset + 2 + nameLength, part.data, 0, valueLength);
            // valueLength already equals varintSize here, so returning early keeps the varint from
            // being counted twice in the sum at the end.
            return 2 + nameLength + valueLength;
        } else if (1 == type || 2 == type) {
            varintSize = readVarint(data, offset + 2 + nameLength);
            dataLength = lastVarint;
            if (varintSize <= 0 || dataLength < 0) {
                return 0;
            }
            // Rejects a declared length larger than the bytes left after the header, the name and
            // the length varint.
            if (dataLength > data.length - offset - 2 - nameLength - varintSize) {
                return 0;
            }
            valueLength = dataLength;
            part.type = type;
            part.name = new String(data, offset + 2, nameLength);
            part.data = new byte[valueLength];
            System.arraycopy(data, offset + 2 + nameLength + varintSize, part.data, 0, valueLength);
        } else {
            return 0;
        }

        return 2 + nameLength + varintSize + valueLength;
    }

    /**
     * Returns the first entry with that name, so a later duplicate is never found. A null or empty
     * name gives null.
     */
    private Part findEntry(String name) {
        Part part = null;
        int count = 0;
        int i = 0;

        if (name == null || name.length() == 0) {
            return null;
        }

        count = parts.size();

        for (i = 0; i < count; i++) {
            part = (Part) parts.elementAt(i);
            if (part.name.equals(name)) {
                return part;
            }
        }

        return null;
    }

    /**
     * Returns -1 when the entry is missing, is not type 0 or holds a varint that cannot be read.
     * Otherwise it decodes the stored raw bytes again.
     */
    public int getInt(String name) {
        Part part = findEntry(name);
        if (part == null) {
            return -1;
        }
        if (0 != part.type) {
            return -1;
        }
        if (readVarint(part.data, 0) <= 0) {
            return -1;
        }
        return lastVarint;
    }

    public String getString(String name) {
        Part part = findEntry(name);
        if (part == null) {
            return null;
        }
        if (1 != part.type) {
            return null;
        }
        // Decodes the bytes with the platform default charset.
        return new String(part.data);
    }

    public byte[] getBytes(String name) {
        Part part = findEntry(name);
        if (part == null) {
            return null;
        }
        if (2 != part.type) {
            return null;
        }
        return part.data;
    }

    /**
     * Reads big-endian base-128 groups: the first byte carries the most significant seven bits,
     * and a set high bit means another byte follows. Returns the number of bytes consumed and
     * leaves the value in lastVarint, or returns 0 when the data ends or more than five bytes
     * would be needed. Bytes 0x81 0x05 give 1, then (1 << 7) | 5 = 133, and return 2.
     */
    private int readVarint(byte[] data, int offset) {
        lastVarint = 0;
        int i = 0;
        int value = 0;
        int continuationBit = 0;

        for (;;) {
            if (i >= 5) {
                return 0;
            }

            if (offset + i >= data.length) {
                return 0;
            }

            value = data[offset + i++];
            continuationBit = (value & 0x80) == 0x80 ? 1 : 0;

            if (1 == i) {
                lastVarint = (value & 0x7F);
            } else {
                lastVarint = (lastVarint << 7) | (value & 0x7F);
            }

            if (0 == continuationBit) {
                return i;
            }
        }
    }
}
