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
    private int melodyId;
    private String melodyFormat;
    private MidiPlayer player;
    
    public DetailScreen(Midlet midlet, String title, String subtitle, byte[] melodyData, byte[] image, int melodyId, String melodyFormat)
    {
        super(midlet);

        // Title and subtitle must not be null, because trim is called on them here.
        this.title = title.trim();
        this.subtitle = subtitle.trim();
        this.melodyId = melodyId;
        this.image = image;
        this.melodyData = melodyData;
        this.melodyFormat = melodyFormat;
    }

    public void refresh()
    {
        super.refresh();

        // Playback starts when melody data is given or the id is positive.
        if (melodyData != null || melodyId > 0)
        {
            try
            {
              // Failures to create or start the player are ignored, and the screen is still shown.
              player = new MidiPlayer(midlet, melodyData, melodyId, melodyFormat);
              player.startPlayback();
            }
            catch (Exception e) { }
            // The data is released after the first refresh. Later refreshes start a player again
            // only if melodyId is positive.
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

        String line1, line2;
        String[] lines = new String[2];

        int y = Layout.topOffset + Layout.textTopGap;
        // With a subtitle, its one or two rows come first, then textLineGap, then the title.
        if (!subtitle.equals(""))
        {
            int linesDrawn = 1;            
            wrapText(subtitle, drawWidth, font, lines);
            line1 = lines[0];
            line2 = lines[1];

            g.drawString(line1, Layout.screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);


            if (line2 != null)
            {
                g.drawString(line2, Layout.screenWidth / 2, y + lineHeight, Graphics.TOP | Graphics.HCENTER);
                linesDrawn++;
            }
            // Example: a subtitle of two rows moves y down by 2 * lineHeight + textLineGap.
            y += linesDrawn * lineHeight + Layout.textLineGap;
            wrapText(title, drawWidth, font, lines);
            line1 = lines[0];
            line2 = lines[1];
            g.drawString(line1, Layout.screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);

            if (line2 != null)
            {
                y += lineHeight;
                g.drawString(line2, Layout.screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
            }
        }
        else
        {
            // Without a subtitle, the title is moved down one line instead.
            y += lineHeight;
            
            wrapText(title, drawWidth, font, lines);
            line1 = lines[0];
            line2 = lines[1];

            g.drawString(line1, Layout.screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);

            if (line2 != null)
            {
                y += lineHeight;
                g.drawString(line2, Layout.screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
            }
        }

        if (!drawMessage(g))
            drawFooter(g, "Valitse", "Takaisin", Layout.cursorColor, 0, Layout.noteFont);
    }

    /**
     * Splits text into at most two rows. Row one is the longest prefix, ending before a space,
     * that fits the width. Row two is the rest, truncated to fit. Results are returned in lines[0]
     * and lines[1].
     */
    private void wrapText(String text, int drawWidth, Font font, String[] lines)
    {
        String line1 = null;
        String line2 = null;

        String s = text;

        // Text that fits goes on one row, and lines[1] is null.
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
                        line1 = s;
                        break;
                    }
                }
            }

            // When no word boundary fits, or the prefix is empty, the whole text is truncated onto
            // a single row.
            if (line1 == null || line1.length() == 0)
            {
                //not sliced
                line1 = Utils.truncateText(text, drawWidth, font);
                line2 = null;
            }
            else
            {
                //remainder goes to the second row

                // The remainder starts after the space that ended row one.
                line2 = Utils.truncateText(text.substring(line1.length() + 1), drawWidth, font);
            }
        }
        else
        {
            line1 = s;
            line2 = null;
        }

        lines[0] = line1;
        lines[1] = line2;
    }

    public void onReset()
    {
        super.onReset();

        // Releases the player when the screen is reset.
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    /**
     * Returns true when the key was consumed. While a melody plays, down and up change the volume
     * by 10. Without a player, down goes to the next item and up is not handled. Right goes to the
     * next item but still returns false.
     */
    protected boolean handleKey(int keyCode)
    {
        int action = getGameAction(keyCode);
        if (action == DOWN)
        {

            if (player != null)
                player.changeVolume(-10);
            else
                midlet.showNextItem();
            return true;
        }
        else if (action == UP)
        {
            if (player != null)
            {
                player.changeVolume(10);
                return true;
            }
        }
        else if (action == RIGHT)
        {
            midlet.showNextItem();
        }

        return false;
    }

}
