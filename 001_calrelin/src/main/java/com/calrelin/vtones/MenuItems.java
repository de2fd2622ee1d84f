package com.calrelin.vtones;

import java.util.Vector;

import com.calrelin.util.LogSink;
import com.calrelin.vmsg.VMessage;

/**
 * The offer menu of a content view: "n" entries under "_0".."_{n-1}", the back label "b" and the
 * flags "f".
 */
public class MenuItems {
    Vector entries = new Vector();
    String backLabel;
    int flags;
    LogSink logSink;

    void parse(byte[] data, LogSink logSink) {
        this.logSink = logSink;
        if (data == null) {
            return;
        }
        VMessage reader = new VMessage(data);
        this.backLabel = reader.getString("b");
        this.flags = reader.getInt("f");
        int count = reader.getInt("n");
        for (int i = 0; i < count; i++) {
            MenuItem item = new MenuItem();
            item.parse(reader.getBytes("_" + i), logSink);
            this.entries.addElement(item);
        }
    }
}
