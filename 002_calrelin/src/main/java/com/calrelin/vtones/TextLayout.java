/*
 * Word-wraps text to a pixel width and stores the rows, with an optional image, for later drawing.
 * layoutText must run first: it splits the text, measures the image and returns the total height.
 * drawText then draws the image centred above the rows. The image stays decoded only when
 * Settings.imagesDisabled was false at layout time; otherwise drawText decodes it on each call and
 * drops it afterwards.
 */
package com.calrelin.vtones;

import com.calrelin.util.Utils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class TextLayout
{
    Midlet midlet;
    int width;//text box size
    int totalHeight;//text box size

    Font font;
    String text;
    byte[] imageData;
    int imageWidth;
    int imageHeight;
    Image image;

    String[] lines;//text split into lines
    int lineCount;//number of lines
    /**
     * Three extra pixels per row when Utils.hasSmallFont returns true, used by both layout and
     * drawing.
     */
    int lineExtra = 0;

    public TextLayout(Midlet midlet)
    {
      this.midlet=midlet;

      if (Utils.hasSmallFont())
      {
        lineExtra = 3;
      }
    }

    /**
     * Returns the total height in pixels: image height plus imageTextGap plus line count times line
     * height. Without an image it is just the text height.
     */
    public int layoutText(byte[] textData, byte[] imageData, String suffix, int width, Font font)
    {
        this.text = new String(textData);
        // The suffix is appended directly, with no separator.
        if (suffix != null)
            this.text = this.text + suffix;
        this.imageData = imageData;
        this.width = width;
        this.font = font;

        // The row table starts with 40 slots and grows in steps of 40, copying the filled rows. It
        // grows when only one free slot is left, which keeps room for the final partial row.
        this.lines = new String[40];
        int linesPerTable = 1;

        StringBuffer curLine = new StringBuffer(width);
        int curLineWidth = 0;

        int curLineCount = 0;

        for (int i = 0; i < text.length(); i++)
        {
            char ch = text.charAt(i);

            if (ch == '\r')
            {
                continue;
            }

            if (ch == '\t')
            {
                ch = ' ';
            }
            int chWidth = font.charWidth(ch);

            boolean nextLine = false;

            // A newline, or a character that would overflow the width, ends the current row. The
            // overflowing character then starts the next row or is dropped.
            if (ch == '\n' || (curLineWidth + chWidth > width))
            {
                nextLine = true;
            }

            if (nextLine)
            {
                //grow line table
                if (curLineCount >= lines.length - 1)
                {
                    linesPerTable++;

                    String[] newLineTable = new String[linesPerTable * 40];
                    System.arraycopy(lines, 0, newLineTable, 0, curLineCount);
                    lines = newLineTable;
                    System.gc();
                }

                lines[curLineCount++] = new String(curLine);
                curLine = new StringBuffer(width);
                curLineWidth = 0;

                boolean skipChar = false;
                if (ch == ' ' || ch == '\n')
                {
                    skipChar = true;
                }
                else
                {
                    String s = lines[curLineCount - 1];
                    int lastSpace = s.lastIndexOf(' ');
                    // Moves the last word to the new row when a space lies within the last
                    // maxLength characters. For example, the row "hello wor" overflowing at 'l'
                    // becomes "hello", and the next row starts "worl". Without a space, the word
                    // is split mid-word.
                    if (lastSpace >= 0 && (lastSpace >= s.length() - Layout.maxLength))
                    {
                        String left = s.substring(0, lastSpace);
                        String right = s.substring(lastSpace + 1);

                        lines[curLineCount - 1] = left;
                        curLine.append(right);
                        curLineWidth = font.stringWidth(right);
                    }
                }
                if (skipChar)
                    continue;//space or newline is dropped at the break
            }

            curLine.append(ch);
            curLineWidth += chWidth;
        }

        // Text ending in a newline adds no empty final row.
        if (curLine.length() > 0)
            lines[curLineCount++] = new String(curLine);

        lineCount = curLineCount;

        System.gc();

        int lineHeight = font.getHeight() + lineExtra;
        int textHeight = lineHeight * lineCount;

        image = Utils.createImage(imageData);
        if (image != null)
        {
            imageWidth = image.getWidth();
            imageHeight = image.getHeight();

            // The height includes the image even when it is dropped below, because drawText
            // decodes it again when needed.
            totalHeight = imageHeight + Layout.imageTextGap + textHeight;

            if (Settings.imagesDisabled)
                image = null;
        }
        else
            totalHeight = textHeight;

        return totalHeight;
    }

    public void drawText(Graphics g, int x, int y, int textColor)
    {
        boolean dispose = false;

        if (image == null)
        {
            image = Utils.createImage(imageData);
            dispose = true;
        }

        if (image != null)
        {
            // Centres the image in the layout width; for example, width 120 and an image 80 wide
            // give x + 20.
            int imgX = x + (width - imageWidth) / 2;
            g.drawImage(image, imgX, y, Graphics.TOP | Graphics.LEFT);

            y += imageHeight + Layout.imageTextGap;

            // An image decoded only for this call is released afterwards, while one kept from
            // layout time stays.
            if (dispose)
                image = null;
        }

        int lineHeight = font.getHeight() + lineExtra;
        g.setFont(font);
        g.setColor(textColor);

        for (int i = 0; i < lineCount; i++)
        {
            g.drawString(lines[i], x, y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight;
        }
    }
}
