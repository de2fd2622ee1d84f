/*
 * Runs one background thread that takes queued GET requests in arrival order, fetches each with a
 * new HttpFetcher, and hands the outcome to the request's ResponseListener. enqueue appends under
 * the object lock and notifies. run waits while the queue is empty, removes the head, then fetches
 * outside the lock so callers of enqueue are not held up. Attempts that end with a retryable code
 * are repeated after five seconds until retries run out. Once stop takes effect the loop ends, and
 * requests still queued are not delivered.
 */
package com.calrelin.net;

import java.util.Vector;

import javax.microedition.io.HttpConnection;

import com.calrelin.util.LogSink;

public class RequestWorker implements Runnable
{
    private Vector queue;
    private boolean firstAttempt;
    private LogSink listener;
    /**
     * Written by stop on a caller's thread and read by the worker, hence volatile.
     */
    private volatile boolean stopped;

    /**
     * Keeps ASCII digits and letters and percent-encodes every other byte of the default-charset
     * encoding as lowercase hex; for example, "a b" becomes "a%20b" and the byte 0x0a becomes
     * "%0a".
     */
    public static String urlEncode(String text)
    {
        StringBuffer buf = new StringBuffer();
        byte[] bytes = text.getBytes();
        for (int i = 0; i < bytes.length; i++)
        {
            if ((bytes[i] >= 48 && bytes[i] <= 57)
                || (bytes[i] >= 65 && bytes[i] <= 90)
                || (bytes[i] >= 97 && bytes[i] <= 122))
            {
                buf.append((char) bytes[i]);
            }
            else
            {
                // Masking with 0xff maps negative (non-ASCII) bytes to 128–255 so they encode as
                // two hex digits; values below 16 get the leading zero added next.
                String s = Integer.toHexString(bytes[i] & 0xff);
                if (s.length() == 1)
                    s = new StringBuffer().append("%0").append(s)
                        .toString();
                else
                    s = new StringBuffer().append("%").append(s)
                        .toString();
                buf.append(s);
            }
        }
        return new String(buf);
    }

    private static final class Request
    {
        ResponseListener callback;
        String url;
        /**
         * Decremented after each retryable failure; a request is tried at most max(1, retries)
         * times.
         */
        int retriesLeft;

        Request(ResponseListener callback, String url, int retriesLeft)
        {
            this.callback = callback;
            this.url = url;
            this.retriesLeft = retriesLeft;
        }
    }

    public RequestWorker(LogSink parent)
    {
        queue = new Vector();
        firstAttempt = true;
        stopped = false;
        listener = parent;
        // The thread starts inside the constructor, after every field has been set, so run may
        // begin before the constructor returns.
        new Thread(this).start();
    }

    public synchronized void enqueue(ResponseListener callback, String url, int retries)
    {
        queue.addElement(new Request(callback, url, retries));
        notify();
    }

    public void run()
    {
        while (!stopped)
        {
            Request r;
            HttpFetcher fetcher;
            byte[] data;
            synchronized (this)
            {
                for (;;)
                {
                    if (queue.size() == 0)
                    {
                        try
                        {
                            // wait releases the lock until enqueue or stop notifies; the loop then
                            // rechecks stopped and the queue.
                            wait();
                        }
                        catch (InterruptedException e) {}
                        if (stopped)
                            return;
                        continue;
                    }
                    r = (Request) queue.elementAt(0);
                    queue.removeElementAt(0);
                    break;
                }
            }
            int responseCode = -1;
            data = null;
            do
            {
                fetcher = new HttpFetcher(listener);
                // firstAttempt is true only for the very first fetch of this worker.
                data = fetcher.fetch(r.url, firstAttempt);
                if (firstAttempt)
                    firstAttempt = false;
                // A stop during the fetch discards its data and reports -4, which is never
                // retried.
                if (stopped)
                {
                    data = null;
                    responseCode = -4;
                }
                else
                    responseCode = fetcher.getResponseCode();
                // Retry transient failures after a pause, telling the callback each time
                if (responseCode != HttpConnection.HTTP_OK
                    && responseCode != HttpConnection.HTTP_FORBIDDEN
                    && responseCode != HttpConnection.HTTP_MOVED_TEMP
                    && responseCode != -2 && responseCode != -4
                    && --r.retriesLeft > 0)
                {
                    // Example with retries of 3: the first failure leaves 2 and the second leaves
                    // 1, and both retry; the third failure reaches 0 and the result is delivered.
                    // 200, 403, 302, -2 and -4 are final at once.
                    r.callback.onResponse(0, null);
                    try
                    {
                        Thread.sleep(5000L);
                    }
                    catch (Exception e) {}
                    // continue in this do-while jumps to its always-true condition, so the fetch
                    // repeats.
                    continue;
                }
                break;
            }
            while (true);
            // The final result is delivered once per dequeued request, on the worker thread and
            // outside the lock.
            r.callback.onResponse(responseCode, data);
        }
    }

    public void stop()
    {
        // The flag is set before the lock is taken, so a worker woken from wait sees it and
        // returns.
        stopped = true;
        synchronized (this)
        {
            notify();
        }
    }
}
