/*
 * Sends one text message to a number through the Wireless Messaging API and reports the outcome as
 * a boolean instead of passing errors on.
 */
package com.calrelin.sms;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends one text message through the Wireless Messaging API.
 */
public class SmsSender
{
    public boolean send(String number, String text)
    {
        MessageConnection conn = null;
        boolean sent = false;
        try
        {
            String address = "sms://" + number;
            conn = (MessageConnection) Connector.open(address);
            TextMessage message = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE, address);
            message.setPayloadText(text);
            conn.send(message);
            // Reached only after conn.send returns, so true means the platform accepted the
            // message.
            sent = true;
        }
        catch (Throwable t)
        {
            sent = false;
        }
        finally
        {
            // The connection is closed whether or not sending worked, and errors from close are
            // ignored.
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (Exception e)
                {
                }
            }
        }
        return sent;
    }
}
