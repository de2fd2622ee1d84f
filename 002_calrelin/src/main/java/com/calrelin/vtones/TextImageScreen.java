/*
 * Draws an optional one-line header and an offscreen image buffer that an AnimationPlayer fills
 * frame by frame. Each onImage callback draws a frame into the buffer and requests a repaint.
 * paint then copies the buffer below the header and adds a message or footer. onReset stops the
 * player.
 */
package com.calrelin.vtones;

import com.calrelin.util.Utils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class TextImageScreen extends BaseScreen implements ImageCallback
{
    private String text = null;
    private AnimationPlayer painter = null;
    /**
     * Sized from Layout when the screen is created, so layout changes made later don't resize it.
     */
    private Image buffer = Image.createImage(Layout.imageBufferWidth, Layout.imageBufferHeight);

    public TextImageScreen(Midlet midlet, String text, byte[] imageData)
    {
        super(midlet);
        painter = new AnimationPlayer(midlet, this, imageData);
        // With the header turned off, text stays null and paint skips drawText.
        if (Layout.showHeader)
            this.text = text;
    }

    public void onImage(int frame, Image image)
    {
        Graphics g = buffer.getGraphics();
        // Only frame 0 clears the buffer; later frames draw over whatever is already there.
        if (frame == 0)
        {
            g.setColor(Colors.white);
            g.fillRect(0, Layout.topOffset, Layout.screenWidth, Layout.screenHeight);
        }
        if (image != null)
            g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
        repaint();
        
        System.gc();
    }

    public void refresh()
    {
        super.refresh();
    }

    protected void paint(Graphics g)
    {
        if (this.text != null)
            drawText(g);

        g.drawImage(buffer, 0, Layout.topOffset + Layout.imageGap, Graphics.TOP | Graphics.LEFT);

        if (!drawMessage(g))
            drawFooter(g, "Valitse",
                       "Takaisin",
                       Layout.warningColor, 0, Layout.currentFont);
    }

    protected void drawText(Graphics g)
    {
        g.setColor(Layout.textColor);
        Font font = Layout.textFont;
        g.setFont(font);

        // Truncated to one pixel less than the screen width, then centred by subtracting half the
        // measured width from the middle.
        String s = Utils.truncateText(text, Layout.screenWidth - 1, font);
        int textWidth = font.stringWidth(s);

        g.drawString(s, Layout.screenWidth / 2 - textWidth / 2, Layout.topOffset + 4, Graphics.TOP | Graphics.LEFT);
    }

    public void onReset()
    {
        super.onReset();
        painter.stop();
    }

    protected void onRight()
    {
        midlet.showNextItem();
    }

    protected void onDown()
    {
        midlet.showNextItem();
    }

}
