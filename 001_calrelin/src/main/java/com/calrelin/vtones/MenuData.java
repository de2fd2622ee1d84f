/*
 * Decodes a menu payload: subject, flags and title are read directly, and ContentView treats bit
 * value 1 of flags as scroll-to-end.
 */
package com.calrelin.vtones;

import com.calrelin.util.LogSink;
import com.calrelin.vmsg.VMessage;

public class MenuData {
    String title;
    LogSink logSink;
    String subject;
    MenuItems items;
    int flags;

    void parse(byte[] data, LogSink logSink) {
        this.logSink = logSink;
        VMessage reader = new VMessage(data);
        this.subject = reader.getString("s");
        this.flags = reader.getInt("f");
        this.title = reader.getString("t");
        // The nested "_m" bytes are parsed by a fresh MenuItems on every call.
        byte[] menuData = reader.getBytes("_m");
        this.items = new MenuItems();
        this.items.parse(menuData, logSink);
    }
}
