/*
 * Stands in for the phone's SMS sending (microemu-jsr-120's class of this name, which MicroEmulator
 * loads for "sms://" URLs, returns null for every call). Ahead of microemu-jsr-120 on the class
 * path, it keeps each sent text message's address and text in OUTBOX and prints it.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

    /** Sent messages, each {address, text}, in the order sent. */
    public static final List<String[]> OUTBOX = Collections.synchronizedList(new ArrayList<String[]>());

    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        address = name;
        return this;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String to) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only text messages: " + type);
        }
        Text m = new Text();
        m.address = to;
        return m;
    }

    public int numberOfSegments(Message m) {
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("no messages to receive");
    }

    public void send(Message m) throws IOException {
        if (address == null) {
            throw new IOException("closed");
        }
        Text t = (Text) m;
        if (t.address == null || t.text == null) {
            throw new IllegalArgumentException("address and text needed");
        }
        OUTBOX.add(new String[] {t.address, t.text});
        System.out.println("SMS to " + t.address + ": " + t.text);
    }

    public void setMessageListener(MessageListener l) {
    }

    public void close() {
        address = null;
    }

    static class Text implements TextMessage {
        String address;
        String text;

        public String getAddress() {
            return address;
        }

        public void setAddress(String a) {
            address = a;
        }

        public Date getTimestamp() {
            return null;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String t) {
            text = t;
        }
    }
}
