package com.calrelin.vtones;

import com.calrelin.util.LogSink;
import com.calrelin.vmsg.VMessage;

/**
 * One offer of a menu: the label shown, the input prompt title (null when the offer asks for no
 * input), the input constraint flags and the offer itself, read from its own message "o".
 */
public class MenuItem {
    String label;
    String title;
    int flags;
    ItemData offer;

    void parse(byte[] data, LogSink logSink) {
        VMessage reader = new VMessage(data);
        this.label = reader.getString("l");
        this.title = reader.getString("t");
        this.flags = reader.getInt("f");
        byte[] offerData = reader.getBytes("o");
        if (offerData != null) {
            this.offer = new ItemData();
            this.offer.parse(offerData, logSink);
        }
    }
}
