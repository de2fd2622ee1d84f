/*
 * Callback that receives a loaded image together with its integer id.
 */
package com.calrelin.vtones;

import javax.microedition.lcdui.Image;

public interface ImageListener {
    void updateImage(int imageId, Image image);
}
