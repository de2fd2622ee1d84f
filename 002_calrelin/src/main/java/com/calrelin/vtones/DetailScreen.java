package com.calrelin.vtones;

import com.calrelin.util.Utils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows an image or a plain background, then subtitle and title, each wrapped into at most two
 * rows. A melody plays while the screen is shown.
 */
class DetailScreen extends BaseScreen
{
    private String title;
    private String subtitle;

    private byte[] image;

    private byte[] melodyData;
    private int melodySize;
    private String melodyFormat;
    private Object player;
    
    public DetailScreen(Midlet midlet, String title, String subtitle, byte[] melodyData, byte[] image, int melodySize, String melodyFormat)
    {
        super(midlet);

        // Title and subtitle must not be null, because trim is called on them here.
        this.title = title.trim();
        this.subtitle = subtitle.trim();
        this.melodySize = melodySize;
        this.image = image;
        this.melodyData = melodyData;
        this.melodyFormat = melodyFormat;
    }

    public void refresh()
    {
        super.refresh();

        // Playback starts when melody data is given or the size is positive.
        if (melodyData != null || melodySize > 0)
        {
            try
            {
              // Failures to create or start the player are ignored, and the screen is still shown.
              player = new MidiPlayer(midlet, melodyData, melodySize, melodyFormat);
              ((MidiPlayer) player).startPlayback();
            }
            catch (Exception e) { }
            // The data is released after the first refresh. Later refreshes start a player again
            // only if melodySize is positive.
            melodyData = null;
        }
    }

    protected void paint(Graphics g)
    {

        // The image is decoded on every paint and then dropped.
        Image image = Utils.createImage(this.image);
        if (image != null)
        {
            g.setColor(Colors.white);
            g.fillRect(0, Layout.topOffset, Layout.screenWidth, Layout.screenHeight);
            g.drawImage(image, 0, Layout.topOffset, Graphics.TOP | Graphics.LEFT);
            image = null;
        }
        else
        {
            g.setColor(Layout.hintBackground);
            g.fillRect(0, Layout.topOffset, Layout.screenWidth, Layout.screenHeight);
        }

        Font font = Layout.listFont;
        int lineHeight = font.getHeight() + lineSpacing;

        g.setFont(font);
        g.setColor(Layout.hintColor);

        int drawWidth = Layout.screenWidth - (Layout.textPadding * 2);

        String part1, part2;
        String[] parts = new String[2];

        int y = Layout.topOffset + Layout.textTopGap;
        // With a subtitle, its one or two rows come first, then textLineGap, then the title.
        if (!subtitle.equals(""))
        {
            int linesDrawn = 1;            
            wrapText(subtitle, drawWidth, font, parts);
            part1 = parts[0];
            part2 = parts[1];

            g.drawString(part1, Layout.screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);


            if (part2 != null)
            {
                g.drawString(part2, Layout.screenWidth / 2, y + lineHeight, Graphics.TOP | Graphics.HCENTER);
                linesDrawn++;
            }
            // Example: a subtitle of two rows moves y down by 2 * lineHeight + textLineGap.
            y += linesDrawn * lineHeight + Layout.textLineGap;
            wrapText(title, drawWidth, font, parts);
            part1 = parts[0];
            part2 = parts[1];
            g.drawString(part1, Layout.screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);

            if (part2 != null)
            {
                y += lineHeight;
                g.drawString(part2, Layout.screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
            }
        }
        else
        {
            // Without a subtitle, the title is moved down one line instead.
            y += lineHeight;
            
            wrapText(title, drawWidth, font, parts);
            part1 = parts[0];
            part2 = parts[1];

            g.drawString(part1, Layout.screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);

            if (part2 != null)
            {
                y += lineHeight;
                g.drawString(part2, Layout.screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
            }
        }

        if (!drawMessage(g))
            drawFooter(g, "Valitse", "Takaisin", Layout.cursorColor, 0, Layout.noteFont);
    }

    /**
     * Splits text into at most two rows. Row one is the longest prefix, ending before a space,
     * that fits the width. Row two is the rest, truncated to fit. Results are returned in parts[0]
     * and parts[1].
     */
    private void wrapText(String text, int drawWidth, Font font, String[] parts)
    {
        String part1 = null;
        String part2 = null;

        String s = text;

        // Text that fits goes on one row, and parts[1] is null.
        if (font.stringWidth(s) > drawWidth)
        {

            while (true)
            {
                // Drops the last word on each pass until the prefix fits or no space is left.
                int pos = s.lastIndexOf(' ');
                if (pos < 0)
                {
                    break;
                }
                else
                {
                    s = s.substring(0, pos);
                    int spaceWidth = font.stringWidth(s);

                    if (spaceWidth <= drawWidth)
                    {
                        part1 = s;
                        break;
                    }
                }
            }

            // When no word boundary fits, or the prefix is empty, the whole text is truncated onto
            // a single row.
            if (part1 == null || part1.length() == 0)
            {
                //not sliced
                s = text;
                s = Utils.truncateText(s, drawWidth, font);
                part1 = s;
                part2 = null;
            }
            else
            {
                //remainder goes to the second row

                s = text.substring(part1.length() + 1);
                // The remainder starts after the space that ended row one.
                s = Utils.truncateText(s, drawWidth, font);
                part2 = s;
            }
        }
        else
        {
            part1 = s;
            part2 = null;
        }

        parts[0] = part1;
        parts[1] = part2;
    }

    public void onReset()
    {
        super.onReset();

        // Releases the player when the screen is reset.
        if (player != null)
        {
            ((MidiPlayer) player).release();
            player = null;
        }
    }

    /**
     * Returns true when the key was consumed. While a melody plays, down and up change the volume
     * by 10. Without a player, down goes to the next page and up is not handled. Right goes to the
     * next page but still returns false.
     */
    protected boolean handleKey(int keyCode)
    {
        int action = getGameAction(keyCode);
        if (action == DOWN)
        {

            if (player != null)
                ((MidiPlayer) player).changeVolume(-10);
            else
                midlet.showNextPage();
            return true;
        }
        else if (action == UP)
        {
            if (player != null)
            {
                ((MidiPlayer) player).changeVolume(10);
                return true;
            }
        }
        else if (action == RIGHT)
        {
            midlet.showNextPage();
        }

        return false;
    }

}
