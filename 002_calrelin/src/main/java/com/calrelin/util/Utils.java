/*
 * Static helpers for a MIDP handset: quiet closing of streams and connections, reading class-path
 * resources, probing the platform and profile properties to pick device behaviour, and small image
 * and text drawing aids. The device tests read microedition.platform or microedition.profiles on
 * every call and cache nothing. Some tests combine others, as supportsAdvanced and
 * supportsExtended do. Most helpers swallow exceptions and return null, false or -1 instead.
 */
package com.calrelin.util;

import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

public class Utils {

    /**
     * Accepts null and ignores close failures, as the other two close helpers do, so it can run in
     * a finally block without hiding an earlier exception.
     */
    public static void closeStream(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception e) {}
        }
    }

    public static void closeStream(OutputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception e) {}
        }
    }

    public static void closeConnection(Connection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {}
        }
    }

    /**
     * Reads the resource twice: first byte by byte to count its size, then again after reopening
     * to fill an array of exactly that size. A missing resource gives null, because the null
     * stream throws on the first read while data is still null. The lookup goes through Object's
     * class, so a path without a leading slash resolves inside Object's package.
     */
    public static byte[] readResource(String path) {
        byte[] data = null;
        InputStream inputStream = null;

        try {
            inputStream = new Object().getClass().getResourceAsStream(path);

            int size = 0;
            while (inputStream.read() >= 0) {
                size++;
            }
            inputStream.close();

            data = new byte[size];
            inputStream = new Object().getClass().getResourceAsStream(path);
            new DataInputStream(inputStream).readFully(data, 0, size);
        } catch (Exception e) {
        } finally {
            closeStream(inputStream);
        }

        return data;
    }

    /**
     * Returns -1 when getProperty throws, the FullCanvas class cannot be loaded or the platform
     * property is null. It returns 3 for the two listed platform prefixes and 4 for any other
     * platform where FullCanvas loads.
     */
    public static int getDeviceTier() {
        int tier = -1;
        String platform = "";
        Class fullCanvasClass = null;

        try {
            platform = System.getProperty("microedition.platform");
            fullCanvasClass = Class.forName("com.nokia.mid.ui.FullCanvas");
        } catch (Exception e) {
            // ignore
        }

        if (fullCanvasClass != null && platform != null) {
            if (platform.startsWith("Nokia3510i") || platform.startsWith("Nokia8910i")) {
                tier = 3;
            } else {
                tier = 4;
            }
        }

        return tier;
    }

    /**
     * Matching is by prefix, so any suffix after a listed model string still counts. Upper- and
     * lower-case spellings of one prefix are both listed because startsWith is case-sensitive.
     */
    public static boolean isLegacyNokia() {
        String platform = System.getProperty("microedition.platform");
        if (platform != null
                && (platform.startsWith("Nokia3100")
                || platform.startsWith("Nokia3200")
                || platform.startsWith("Nokia3300")
                || platform.startsWith("Nokia6220")
                || platform.startsWith("Nokia6810")
                || platform.startsWith("Nokia6820")
                || platform.startsWith("Nokia7200")
                || platform.startsWith("Nokia7250i")
                || platform.startsWith("Nokia7250I")
                || platform.startsWith("Nokia7600"))) {
            return true;
        }
        return false;
    }

    /**
     * Both prefixes also appear in isLegacyNokia, so true here means true there as well.
     */
    public static boolean isNokiaLimited() {
        String platform = System.getProperty("microedition.platform");
        if (platform != null
                && (platform.startsWith("Nokia3300")
                || platform.startsWith("Nokia7600"))) {
            return true;
        }
        return false;
    }

    public static boolean supportsMidp2() {
        String profiles = System.getProperty("microedition.profiles");
        // A substring test, so any profile list that mentions MIDP-2.0 counts.
        if (profiles.indexOf("MIDP-2.0") >= 0) {
            return true;
        }
        return false;
    }

    public static boolean supportsAdvanced() {
        return supportsMidp2() || isNokiaLimited();
    }

    public static boolean supportsExtended() {
        return supportsMidp2() || isLegacyNokia();
    }

    /**
     * True only on tier 4 handsets whose small plain system font is exactly 9 pixels tall.
     * BaseScreen and ListScreen add 3 pixels of line spacing when it holds.
     */
    public static boolean hasSmallFont() {
        if (getDeviceTier() == 4) {
            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                    Font.SIZE_SMALL);
            if (9 == font.getHeight()) {
                return true;
            }
        }
        return false;
    }

    public static void turnOnLights() {
        // Only runs when getDeviceTier found the FullCanvas class, so the DeviceControl call is
        // skipped wherever that test fails.
        if (getDeviceTier() >= 0) {
            DeviceControl.setLights(0, 100);
        }
    }

    /**
     * Returns null for null data and for bytes the platform cannot decode, rather than throwing.
     */
    public static Image createImage(byte[] data) {
        if (data == null) {
            return null;
        }

        Image image = null;
        try {
            image = Image.createImage(data, 0, data.length);
        } catch (Exception e) {}

        return image;
    }

    /**
     * Returns text unchanged if it fits. Otherwise it grows a prefix until the prefix plus ...
     * would pass maxWidth and keeps one character less. With 5-pixel characters, a 15-pixel
     * ellipsis and maxWidth 40, a ten-character text overflows first at i = 6 (30 + 15), giving
     * five characters plus ..., exactly 40 pixels.
     */
    public static String truncateText(String text, int maxWidth, Font font) {
        if (font.stringWidth(text) <= maxWidth) {
            return text;
        }

        int ellipsisWidth = font.stringWidth("...");

        for (int i = 1; i <= text.length(); i++) {
            if (font.substringWidth(text, 0, i) + ellipsisWidth > maxWidth) {
                StringBuffer buffer = new StringBuffer(i + 2);
                buffer.append(text.substring(0, i - 1));
                buffer.append("...");
                return buffer.toString();
            }
        }

        return null;
    }

    /**
     * Reads a UTF-8 text resource; null when it is missing.
     */
    public static String loadText(String path) {
        byte[] data = readResource(path);
        if (data == null) {
            return null;
        }
        try {
            return new String(data, "UTF-8");
        } catch (Exception e) {
            return new String(data);
        }
    }

    /**
     * Draws the source shifted by -x, -y into a new mutable image of the requested size. The
     * region starting at (x, y) lands at the origin, and everything outside it is clipped.
     */
    public static Image cropImage(Image image, int x, int y, int width, int height) {
        Image cropped = Image.createImage(width, height);
        cropped.getGraphics().drawImage(image, -x, -y, Graphics.TOP | Graphics.LEFT);
        return cropped;
    }

    /**
     * Offset that centres something of size inner in size outer; negative when it is larger.
     */
    public static int centerOffset(int inner, int outer) {
        // Integer division truncates toward zero: inner 10 in outer 25 gives 7, and inner 25 in
        // outer 10 gives -7.
        return (outer - inner) / 2;
    }

    public static boolean isWideAmrSupported() {
        try {
            // A null protocol asks for the content types of every protocol. Catching Throwable
            // also turns errors, such as a class that cannot be loaded, into false.
            String[] types = Manager.getSupportedContentTypes(null);
            for (int i = 0; types != null && i < types.length; i++) {
                if ("audio/amr-wb".equals(types[i])) {
                    return true;
                }
            }
        } catch (Throwable t) {}
        return false;
    }

    /**
     * Sony Ericsson handsets put the action on the left soft key and Options on the right, and
     * have a back key of their own.
     */
    public static boolean hasColor() {
        String platform = System.getProperty("microedition.platform");
        return platform != null && platform.startsWith("SonyEricsson");
    }

    /**
     * A handset that names its platform gets a User-Agent built from that name.
     */
    public static boolean shouldOverrideUserAgent() {
        String platform = System.getProperty("microedition.platform");
        return platform != null && !platform.equals("");
    }

    /**
     * A player that lost the audio device (a call, an alarm) is not resumed, so the list comes
     * back on every handset.
     */
    public static boolean stopOnDeviceUnavailable() {
        return true;
    }

    /**
     * MidiPlayer checks the first END_OF_MEDIA against the player state, which stays STARTED
     * while loops remain, so counting every loop end is not needed on any handset.
     */
    public static boolean reportsEachLoopEnd() {
        return false;
    }

    /**
     * The screens draw their own soft key labels on every handset.
     */
    public static boolean shouldHideSoftKeys() {
        return false;
    }
}
