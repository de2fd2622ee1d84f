/*
 * Abstract full-screen canvas with the behaviour its screens share: a message band, a footer with
 * two labels and a scroll arrow, and key routing. keyPressed ignores every key while a message is
 * set. Otherwise key codes -6 and -5 open the billing prompt and -7 calls goBack. Any other key
 * goes first to handleKey, then by game action to the onUp, onDown, onLeft and onRight hooks,
 * which do nothing here.
 */
package com.calrelin.vtones;

import com.nokia.mid.ui.FullCanvas;
import com.calrelin.util.Utils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

abstract class BaseScreen extends FullCanvas {

    Midlet midlet;
    String message;
    int lineSpacing = 0;
    int freeMemory;
    /**
     * drawFooter sets this when it gets no left label, and nothing in this class clears it. From
     * then on, keys -6 and -5 no longer open the billing prompt.
     */
    boolean leftDisabled = false;

    public BaseScreen(Midlet midlet) {
        this.midlet = midlet;
        if (Utils.hasSmallFont()) {
            this.lineSpacing = 3;
        }
    }

    /**
     * Takes a memory reading, then repaints and waits for the paint to finish.
     */
    public void refresh() {
        freeMemory = MemoryMonitor.checkMemory();
        repaint();
        serviceRepaints();
    }

    protected boolean drawMessage(Graphics g) {
        if (message == null) {
            return false;
        }

        Font font = Layout.buttonFont;
        g.setFont(font);
        int lineHeight = font.getHeight() + lineSpacing;

        g.setColor(Layout.dividerColor);
        // The band starts pageSize pixels above the message text, which sits one line height plus
        // scrollStep above the bottom. Its height of screenHeight reaches past the bottom edge.
        g.fillRect(0, Layout.topOffset + Layout.screenHeight - lineHeight
                - Layout.pageSize - Layout.scrollStep,
                Layout.screenWidth, Layout.screenHeight);

        int y = Layout.topOffset + Layout.screenHeight - lineHeight - Layout.scrollStep;
        int x = 1;
        g.setColor(Layout.titleColor);
        g.drawString(message, x, y, Graphics.TOP | Graphics.LEFT);
        return true;
    }

    protected int getLineHeight(Font font) {
        if (font == null) {
            font = Layout.plainFont;
        }
        return font.getHeight() + lineSpacing;
    }

    protected void drawFooter(Graphics g, String leftLabel, String rightLabel,
            int color, int arrowMode, Font font) {
        if (font == null) {
            font = Layout.plainFont;
        }
        int lineHeight = font.getHeight() + lineSpacing;
        g.setFont(font);
        g.setColor(color);

        int y = Layout.topOffset + Layout.screenHeight - lineHeight - 0;
        int leftX = 1;
        // The right label starts where the word Takaisin would end one pixel from the right edge,
        // whatever the label's own width.
        int rightX = Layout.screenWidth - font.stringWidth("Takaisin") - 1;

        if (leftLabel != null) {
            g.drawString(leftLabel, leftX, y, Graphics.TOP | Graphics.LEFT);
        } else {
            leftDisabled = true;
        }

        g.drawString(rightLabel, rightX, y, Graphics.TOP | Graphics.LEFT);

        if (arrowMode != 0) {
            // Centres the 9-pixel-tall arrow on the text line, so lineHeight 15 gives an offset of
            // 3. Subtracting 4 from half the width centres its 9-pixel width.
            int arrowY = y + (lineHeight - 9) / 2;
            drawArrow(g, Layout.screenWidth / 2 - 4, arrowY, arrowMode, color);
        }
    }

    /**
     * Style 1, 2 or 3 picks a width table with an entry for each of nine rows. Row i gets a
     * horizontal run of steps[i] pixels centred in a 9-pixel box, so a run of 3 starts 3 pixels
     * in.
     */
    void drawArrow(Graphics g, int x, int y, int style, int color) {
        g.setColor(color);
        int[] steps = null;

        switch (style) {
            case 1:
                steps = Layout.highAscendingSteps;
                break;
            case 2:
                steps = Layout.highDescendingSteps;
                break;
            case 3:
                steps = Layout.highSymmetricSteps;
                break;
        }

        for (int i = 0; i < 9; i++) {
            int step = steps[i];
            if (step > 0) {
                g.fillRect(x + (9 - step) / 2, y + i, step, 1);
            }
        }
    }

    protected void keyPressed(int keyCode) {
        if (message != null) {
            return;
        }

        if (!leftDisabled && (keyCode == -6 || keyCode == -5)) {
            midlet.showBillingPrompt();
            return;
        }

        if (keyCode == -7) {
            goBack();
            return;
        }

        int gameAction = getGameAction(keyCode);

        // handleKey runs after the soft keys and before the game-action hooks, so a subclass that
        // returns true stops the default arrow handling.
        if (handleKey(keyCode)) {
            return;
        }

        if (gameAction == Canvas.UP) {
            onUp();
        } else if (gameAction == Canvas.DOWN) {
            onDown();
        } else if (gameAction == Canvas.LEFT) {
            onLeft();
        } else if (gameAction == Canvas.RIGHT) {
            onRight();
        }
    }

    protected boolean handleKey(int keyCode) {
        return false;
    }

    /**
     * A non-null message both draws the band and blocks every key until it is set back to null.
     */
    public void setMessage(String msg) {
        message = msg;
        repaint();
        serviceRepaints();
    }

    public void goBack() {
        midlet.showList();
    }

    public void onReset() {
    }

    protected void onUp() {
    }

    protected void onDown() {
    }

    protected void onRight() {
    }

    protected void onLeft() {
    }
}
