package com.calrelin.vtones;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The content of a ContentView: text wrapped to a width, with an optional image above it. The image
 * comes through AnimationPlayer, so an animation keeps arriving frame by frame and each frame asks
 * the owning screen to repaint until release stops it.
 */
class ContentRenderer implements ImageCallback {
    Midlet midlet;
    Repaintable owner;
    AnimationPlayer player;
    Font font;
    Vector lines = new Vector();
    int width;
    int spacing;
    Image image;
    int imageWidth;
    int imageHeight;
    boolean imageArrived = false;

    public ContentRenderer(Midlet midlet, Repaintable owner) {
        this.midlet = midlet;
        this.owner = owner;
    }

    /**
     * Returns the height in pixels: the image and the spacing below it, if there is an image, plus
     * one font height a line. The appended text follows the text directly.
     */
    public int layoutContent(byte[] textData, byte[] imageData, String appendedText, int width, int spacing) {
        this.width = width;
        this.spacing = spacing;
        this.font = this.midlet.deviceInfo.getBodyFont();
        String text = textData == null ? "" : new String(textData);
        if (appendedText != null) {
            text = text + appendedText;
        }
        this.wrap(text);
        int height = this.lines.size() * this.font.getHeight();
        if (imageData != null) {
            this.player = new AnimationPlayer(this.midlet, this, imageData);
            // The first frame is posted at once; its size fixes the layout.
            synchronized (this) {
                long until = System.currentTimeMillis() + 2000;
                while (!this.imageArrived && System.currentTimeMillis() < until) {
                    try {
                        this.wait(100);
                    } catch (InterruptedException e) {
                    }
                }
            }
            if (this.image != null) {
                height += this.imageHeight + this.spacing;
            }
        }
        return height;
    }

    /**
     * Breaks at newlines, and where a character would overflow the width, after the last space of
     * the line (or at the overflow when the line has none). A space at a break is dropped.
     */
    private void wrap(String text) {
        StringBuffer line = new StringBuffer();
        int lineWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '\r') {
                continue;
            }
            if (ch == '\t') {
                ch = ' ';
            }
            if (ch == '\n') {
                this.lines.addElement(line.toString());
                line = new StringBuffer();
                lineWidth = 0;
                continue;
            }
            int charWidth = this.font.charWidth(ch);
            if (lineWidth + charWidth > this.width && line.length() > 0) {
                String s = line.toString();
                int lastSpace = s.lastIndexOf(' ');
                line = new StringBuffer();
                lineWidth = 0;
                if (ch == ' ' || lastSpace < 0) {
                    this.lines.addElement(s);
                } else {
                    this.lines.addElement(s.substring(0, lastSpace));
                    line.append(s.substring(lastSpace + 1));
                    lineWidth = this.font.stringWidth(line.toString());
                }
                if (ch == ' ') {
                    continue;
                }
            }
            line.append(ch);
            lineWidth += charWidth;
        }
        if (line.length() > 0) {
            this.lines.addElement(line.toString());
        }
    }

    public void onImage(int id, Image image) {
        synchronized (this) {
            if (image != null) {
                if (this.image == null) {
                    this.imageWidth = image.getWidth();
                    this.imageHeight = image.getHeight();
                }
                this.image = image;
            }
            this.imageArrived = true;
            this.notify();
        }
        this.owner.requestRepaint();
    }

    /**
     * Draws the image centred in the width, then the lines below it.
     */
    public void draw(Graphics g, int x, int y, int color) {
        Image frame = this.image;
        if (frame != null) {
            g.drawImage(frame, x + (this.width - this.imageWidth) / 2, y, Graphics.TOP | Graphics.LEFT);
            y += this.imageHeight + this.spacing;
        }
        g.setFont(this.font);
        g.setColor(color);
        for (int i = 0; i < this.lines.size(); i++) {
            g.drawString((String) this.lines.elementAt(i), x, y, Graphics.TOP | Graphics.LEFT);
            y += this.font.getHeight();
        }
    }

    /**
     * Stops the animation; the last frame stays drawable.
     */
    public void release() {
        if (this.player != null) {
            this.player.stop();
        }
    }
}
