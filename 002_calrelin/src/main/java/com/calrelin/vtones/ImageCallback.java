/*
 * Callback interface for receiving an Image tagged with an integer id.
 */
package com.calrelin.vtones;

import javax.microedition.lcdui.Image;

public interface ImageCallback {

    public void onImage(int id, Image image);
}
