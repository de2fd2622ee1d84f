/*
 * Shows one image full screen. Each paint clears the area below topOffset to white, decodes the
 * stored bytes, draws them at the top left, then adds either the pending message or a footer.
 * Right and down both move on to the next item.
 */
package com.calrelin.vtones;

import com.calrelin.util.Utils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class ImageScreen extends BaseScreen
{
    private byte[] imageData;

    public ImageScreen(Midlet midlet, byte[] imageData)
    {
        super(midlet);
        this.imageData = imageData;
    }

    public void refresh()
    {
        super.refresh();
    }

    protected void paint(Graphics g)
    {
        g.setColor(Colors.white);
        g.fillRect(0, Layout.topOffset, Layout.screenWidth, Layout.screenHeight);
        
        // The bytes are decoded again on every repaint, so only the raw data is held between
        // paints.
        Image image = Utils.createImage(imageData);
        if (image != null)
        {
            g.drawImage(image, 0, Layout.topOffset, Graphics.TOP | Graphics.LEFT);
            image = null;
        }

        if (!drawMessage(g))
            drawFooter(g, "Valitse", "Takaisin", Layout.errorColor, 0, null);
    }

    /**
     * Right and down both go to the next item.
     */
    protected void onRight()
    {
        midlet.showNextItem();
    }

    protected void onDown()
    {
        midlet.showNextItem();
    }

}
