/*
 * DownloadQueue's worker calls this with an HTTP status and body, or with (0, null) before a
 * retry.
 */
package com.calrelin.net;

public interface ResponseListener {

    public void onResponse(int responseCode, byte[] data);
}
