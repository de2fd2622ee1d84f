/*
 * Performs one HTTP GET and returns the body bytes, or null for a non-200 status, an exception or
 * a zero-length body. It records an outcome code that the caller reads afterwards through
 * getResponseCode. That code is the HTTP status when one was received, -2 after a
 * SecurityException, and -1 after any other exception, including a body cut short. responseCode is
 * instance state that each fetch overwrites.
 */
package com.calrelin.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import com.calrelin.util.LogSink;
import com.calrelin.util.Utils;

class HttpFetcher
{
    /**
     * Stays -1 until a fetch records a status or a failure code.
     */
    private int responseCode = -1;
    private LogSink callback;

    public HttpFetcher(LogSink callback)
    {
        this.callback = callback;
    }

    public int getResponseCode()
    {
        return responseCode;
    }

    public byte[] fetch(String url, boolean firstAttempt)
    {
        HttpConnection conn = null;
        InputStream inputStream = null;
        byte[] data = null;
        boolean ok = true;
        try
        {
            conn = (HttpConnection) Connector.open(url);
            String currentUA = conn.getRequestProperty("User-Agent");
            // The agent header is replaced when Utils requests it, when the connection has none,
            // or when it starts with UNTRUSTED/. For example, a platform of "X1" gives "X1/VMC
            // Profile/MIDP-2.0".
            if (Utils.shouldOverrideUserAgent() || currentUA == null
                || currentUA.startsWith("UNTRUSTED/"))
            {
                StringBuffer ua = new StringBuffer(32);
                String platform = null;

                // Any exception here leaves platform null, which, like an empty value, falls back
                // to Unknown/1.0.
                try
                {
                    platform = System.getProperty("microedition.platform");
                }
                catch (Exception e)
                {
                }

                if ( platform != null && !platform.equals("") )
                    ua.append(platform);
                else
                    ua.append("Unknown/1.0");

                ua.append("/VMC Profile/MIDP-2.0");
                conn.setRequestProperty("User-Agent", ua.toString());
            }
            conn.setRequestMethod(HttpConnection.GET);
            ok = (conn.getResponseCode() == HttpConnection.HTTP_OK);
            responseCode = conn.getResponseCode();
            // MicroEmulator's openInputStream throws on an error status (403, 404, ...), which
            // would hide that status.
            if (!ok)
                return null;
            inputStream = conn.openInputStream();
            // A length of -1 means unknown and is read to end of stream below; a zero length
            // leaves data null, so a 200 response with no body also yields null.
            int length = (int) conn.getLength();
            if (length != 0)
            {
                if (length > 0)
                {
                    data = new byte[length];
                    int offset = 0;
                    do
                    {
                        // read may return fewer bytes than asked for, so the loop repeats until
                        // length bytes arrive; a stream that ends early throws and is reported as
                        // -1.
                        int read =
                            inputStream.read(data, offset, length - offset);
                        if (read <= 0)
                            throw new IOException("EOF");
                        offset += read;
                    }
                    while (offset < length);
                }
                else
                {
                    // Unknown length: read until end of stream
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    int i;
                    while ((i = inputStream.read()) != -1)
                        buf.write(i);
                    data = buf.toByteArray();
                    Utils.closeStream(buf);
                }
            }
        }
        catch (SecurityException e)
        {
            // Sets a permission refusal apart from other failures; RequestWorker does not retry
            // -2.
            responseCode = -2;
            ok = false;
        }
        catch (Exception e)
        {
            responseCode = -1;
            ok = false;
        }
        finally
        {
            // Runs on every path, including the early return for a non-200 status.
            Utils.closeStream(inputStream);
            Utils.closeConnection(conn);
        }
        return (ok ? data : null);
    }
}
