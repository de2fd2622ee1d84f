package com.calrelin.vtones;

import com.calrelin.util.LogSink;
import com.calrelin.vmsg.MessageReader;

public class ItemData {

    int price;
    int duration;
    String category;
    String artist;
    String trackTitle;
    String albumTitle;
    boolean explicit;
    String typeText;
    int kind;
    LogSink resources;

    /**
     * Keys are case-sensitive, so "s"/"S" and "t"/"T" are separate fields. explicit is true only
     * when "E" equals 1.
     */
    void parse(byte[] data, LogSink logSink) {
        this.resources = logSink;
        MessageReader reader = new MessageReader(data);
        this.price = reader.getInt("p");
        this.duration = reader.getInt("b");
        this.category = reader.getString("c");
        this.artist = reader.getString("s");
        this.trackTitle = reader.getString("T");
        this.albumTitle = reader.getString("S");
        this.explicit = reader.getInt("E") == 1;
        this.typeText = reader.getString("t");
        this.kind = reader.getInt("ty");
    }
}
