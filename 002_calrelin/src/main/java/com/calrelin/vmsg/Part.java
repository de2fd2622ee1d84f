/*
 * Holds one parsed entry: its name, its type (0 integer, 1 string, 2 bytes) and its value bytes.
 */
package com.calrelin.vmsg;

class Part {

    private final VMessage owner;
    int type;
    String name;
    byte[] data;

    Part(VMessage owner) {
        this.owner = owner;
    }
}
