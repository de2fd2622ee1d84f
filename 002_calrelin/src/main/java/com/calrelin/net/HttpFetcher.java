/*
 * Performs one blocking HTTP GET, reads the whole body into a byte array and records the status
 * for getResponseCode. A body comes back only for status 200 with a non-empty body. Any exception
 * sets the code to -1 and gives null. The finally block closes the stream and the connection on
 * every path, including the early return for a non-200 status.
 */
package com.calrelin.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import com.calrelin.util.Utils;

class HttpFetcher {

    /**
     * Holds -1 until download reads a status, and is set back to -1 when download fails with an
     * exception.
     */
    private int responseCode = -1;

    public int getResponseCode() {
        return responseCode;
    }

    public byte[] download(String url, boolean isFirst) {
        HttpConnection connection = null;
        InputStream inputStream = null;
        byte[] data = null;
        boolean success = true;

        try {
            connection = (HttpConnection) Connector.open(url);
            String ua = connection.getRequestProperty("User-Agent");

            // A User-Agent is set only when none exists or the current one begins with UNTRUSTED/.
            // It is the platform name or a fixed fallback, then /VMC and the profile, so platform
            // ABC on a MIDP-2.0 handset gives ABC/VMC Profile/MIDP-2.0.
            if (ua == null || ua.startsWith("UNTRUSTED/")) {
                StringBuffer sb = new StringBuffer(32);
                String platform = null;
                try {
                    platform = System.getProperty("microedition.platform");
                } catch (Exception e) {}
                if (platform != null && !platform.equals("")) {
                    sb.append(platform);
                } else if (Utils.getDeviceTier() > 0) {
                    sb.append("Nokia0000/1.0");
                } else {
                    sb.append("Unknown/1.0");
                }
                sb.append("/VMC");
                if (Utils.supportsMidp2()) {
                    sb.append(" Profile/MIDP-2.0");
                } else {
                    sb.append(" Profile/MIDP-1.0");
                }
                connection.setRequestProperty("User-Agent", sb.toString());
            }

            connection.setRequestMethod("GET");

            // The pause comes before the status is requested. An interrupt during the sleep is
            // caught below and counts as a failed download with code -1.
            if (isFirst) {
                Thread.sleep(1000);
            }

            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                success = false;
            }

            responseCode = connection.getResponseCode();
            // Only a 200 body is used, and MicroEmulator's openInputStream throws on an error status
            // (403, 404, ...), which would hide that status.
            if (!success) {
                return null;
            }
            inputStream = connection.openInputStream();
            int contentLength = (int) connection.getLength();

            // A length of 0 leaves data null, so a 200 with an empty body still returns null while
            // getResponseCode reports 200.
            if (contentLength != 0) {
                if (contentLength > 0) {
                    data = new byte[contentLength];
                    int totalRead = 0;
                    int bytesRead;
                    do {
                        // read may return fewer bytes than asked for, so this loops. A stream that
                        // ends early throws, and the download fails.
                        bytesRead = inputStream.read(data, totalRead, contentLength - totalRead);
                        if (bytesRead <= 0) {
                            throw new IOException("EOF");
                        }
                        totalRead += bytesRead;
                    } while (totalRead < contentLength);
                } else {
                    // getLength gives -1 when the length is unknown, so bytes are read one at a
                    // time until the end of the stream.
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    int b;
                    while ((b = inputStream.read()) != -1) {
                        bos.write(b);
                    }
                    data = bos.toByteArray();
                    Utils.closeStream(bos);
                }
            }
        } catch (Exception e) {
            success = false;
            responseCode = -1;
        } finally {
            Utils.closeStream(inputStream);
            Utils.closeConnection(connection);
        }

        return success ? data : null;
    }
}
