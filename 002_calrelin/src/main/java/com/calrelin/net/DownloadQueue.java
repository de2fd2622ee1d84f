/*
 * Runs HTTP GET requests one at a time, in enqueue order, on a worker thread that the constructor
 * starts. enqueue and run share the request Vector under the object's monitor, and notify wakes
 * the waiting worker. Each attempt uses a new HttpFetcher. Status 200, 403 and 302 go to the
 * listener at once; any other outcome is retried after a five-second pause until the request's
 * attempt count runs out.
 */
package com.calrelin.net;

import java.util.Vector;

import javax.microedition.io.HttpConnection;

public class DownloadQueue implements Runnable {

    private Vector queue;
    private volatile boolean stopped;
    /**
     * Only the worker thread touches this. It is true until the first download, and that download
     * alone gets the fetcher's one-second pause.
     */
    private boolean firstAttempt;

    private static class Request {
        ResponseListener listener;
        String url;
        int attempts;
    }

    /**
     * Percent-encodes the platform-default bytes of input. Only ASCII letters and digits are kept;
     * every other byte becomes % plus two lowercase hex digits, so a space gives %20 and byte 0x0A
     * gives %0a.
     */
    public static String urlEncode(String input) {
        StringBuffer buffer = new StringBuffer();
        byte[] bytes = input.getBytes();
        int length = bytes.length;

        for (int i = 0; i < length; i++) {
            if ((bytes[i] >= '0' && bytes[i] <= '9')
                    || (bytes[i] >= 'A' && bytes[i] <= 'Z')
                    || (bytes[i] >= 'a' && bytes[i] <= 'z')) {
                buffer.append((char) bytes[i]);
            } else {
                String hex = Integer.toHexString(bytes[i] & 0xFF);
                if (hex.length() == 1) {
                    hex = "%0" + hex;
                } else {
                    hex = "%" + hex;
                }
                buffer.append(hex);
            }
        }

        return new String(buffer);
    }

    public DownloadQueue() {
        firstAttempt = true;
        stopped = false;
        queue = new Vector();
        Thread thread = new Thread(this);
        thread.start();
    }

    public synchronized void enqueue(ResponseListener listener, String url, int retries) {
        Request request = new Request();
        request.listener = listener;
        request.url = url;
        request.attempts = retries;
        queue.addElement(request);
        notify();
    }

    public void run() {
        while (!stopped) {
            Request request = null;

            synchronized (this) {
                // Loops around wait so that a wake-up with an empty queue goes back to waiting,
                // while stop's notify makes the worker return.
                while (true) {
                    if (queue.size() != 0) {
                        request = (Request) queue.elementAt(0);
                        queue.removeElementAt(0);
                        break;
                    }
                    try {
                        wait();
                    } catch (InterruptedException e) {}
                    if (stopped) {
                        return;
                    }
                }
            }

            while (true) {
                HttpFetcher fetcher = new HttpFetcher();
                byte[] data = fetcher.download(request.url, firstAttempt);

                if (firstAttempt) {
                    firstAttempt = false;
                }

                int responseCode = fetcher.getResponseCode();

                if (responseCode == HttpConnection.HTTP_OK
                        || responseCode == HttpConnection.HTTP_FORBIDDEN
                        || responseCode == HttpConnection.HTTP_MOVED_TEMP) {
                    request.listener.onResponse(responseCode, data);
                    break;
                } else if (--request.attempts <= 0) {
                    request.listener.onResponse(responseCode, data);
                    break;
                } else {
                    request.listener.onResponse(0, null);
                    try {
                        Thread.sleep(5000);
                    } catch (Exception e) {}
                }
            }
        }
    }

    /**
     * The flag is set before notify so a waiting worker sees it and returns. A worker busy
     * downloading finishes that request, retries included, and then exits without running the
     * requests still queued.
     */
    public void stop() {
        stopped = true;
        synchronized (this) {
            notify();
        }
    }
}
