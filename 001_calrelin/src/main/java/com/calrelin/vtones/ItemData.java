/*
 * Decodes an item payload with VMessage into flat fields read under fixed keys. Each parse call
 * replaces every field, and the given log sink is stored alongside the decoded values.
 */
package com.calrelin.vtones;

import com.calrelin.util.LogSink;
import com.calrelin.vmsg.VMessage;

public class ItemData {

    int variant;
    int type;
    String codeParam;
    String address;
    String text;
    String albumTitle;
    boolean external;
    String textParam;
    int serviceType;
    LogSink logSink;

    /**
     * Keys are case-sensitive, so "s"/"S" and "t"/"T" are separate fields. external is true only
     * when "E" equals 1.
     */
    void parse(byte[] data, LogSink logSink) {
        this.logSink = logSink;
        VMessage reader = new VMessage(data);
        this.variant = reader.getInt("p");
        this.type = reader.getInt("b");
        this.codeParam = reader.getString("c");
        this.address = reader.getString("s");
        this.text = reader.getString("T");
        this.albumTitle = reader.getString("S");
        // Any other value of "E", including whatever getInt yields for an absent key, leaves
        // external false.
        this.external = reader.getInt("E") == 1;
        this.textParam = reader.getString("t");
        this.serviceType = reader.getInt("ty");
    }
}
