/*
 * Shared base for full-screen canvases. It reads layout metrics from the midlet, draws a status
 * footer and soft key labels, and turns key presses into actions. keyPressed is the single entry
 * point for input, and subclasses override hooks such as onPrimaryAction, onSecondaryAction,
 * showOptions, onCustomKey and the scroll and arrow handlers rather than handling keys themselves.
 * While statusText is set, the footer replaces normal input. After deactivate(), every key except
 * the status back key is ignored.
 */
package com.calrelin.vtones;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.calrelin.util.KeyAction;
import com.calrelin.util.Utils;

abstract class BaseScreen extends BaseCanvas {

    Midlet midlet;
    /**
     * Device layout taken from midlet.deviceInfo; all positions, gaps and fonts below come from
     * it.
     */
    ScreenLayout layout;
    /**
     * Non-null while a status message is shown; setStatus sets it and repaints, and keyPressed
     * then only reacts to back.
     */
    String statusText;

    /**
     * Both initial values are replaced from the layout in the constructor.
     */
    int rowPadding = 0;
    boolean fullScreen = true;
    boolean dirty = false;
    /**
     * Set by deactivate() and never cleared in this class; keyPressed then drops all input except
     * the status back key.
     */
    boolean deactivated = false;

    public BaseScreen(Midlet midlet) {
        this.midlet = midlet;
        this.layout = midlet.deviceInfo;
        this.rowPadding = layout.getRowPadding();
        this.fullScreen = layout.isFullScreen();
        this.setFullScreenMode(this.fullScreen);
    }

    /**
     * Only repaints here; ContentView overrides it to parse and lay out its content.
     */
    public void activate() {
        this.repaint();
    }

    /**
     * No-op hook; ContentView overrides it to start its refresh timer.
     */
    public void scheduleTimeout() {
    }

    /**
     * Default for both command checks: hasLeftCommand gates the fire key in keyPressed, and
     * hasRightCommand decides whether the options label is drawn.
     */
    protected boolean isCommandsEnabled() {
        return true;
    }

    protected boolean hasLeftCommand() {
        return this.isCommandsEnabled();
    }

    protected boolean hasRightCommand() {
        return this.isCommandsEnabled();
    }

    protected void paint(Graphics g) {
    }

    /**
     * Returns false when no status is set, so the caller draws soft keys instead. Footer height is
     * the heading font height plus rowPadding. For example, font 16 and padding 2 give 18, so on a
     * 266 px screen with origin 5 the text top sits at 243, and the fill starts a further
     * getStatusBarPadding above that.
     */
    protected boolean drawStatusBar(Graphics g) {
        if (this.statusText == null) {
            return false;
        }
        Font font = this.layout.getHeadingFont();
        g.setFont(font);
        int footerHeight = font.getHeight() + this.rowPadding;
        g.setColor(ColorScheme.colorFooterBackground);
        g.fillRect(0, this.layout.getHeight() - footerHeight - this.layout.getStatusBarPadding() - this.layout.getOrigin(), this.layout.getWidth(), this.layout.getHeight());
        int alignY = this.layout.getHeight() - footerHeight - this.layout.getOrigin();
        int alignX = this.layout.getTextIndent();
        g.setColor(ColorScheme.colorFooterText);
        g.drawString(this.statusText, alignX, alignY, Graphics.LEFT | Graphics.TOP);
        // Without colour support and with no request pending, "Peru" is drawn right-aligned beside
        // the status text, using the soft key indent and gap.
        if (!this.midlet.isColorSupported() && !this.midlet.isRequestPending()) {
            g.setColor(ColorScheme.colorHint);
            String peru = "Peru";
            int peruY = this.layout.getHeight() - footerHeight - this.layout.getSoftKeyGap();
            g.drawString(peru, this.layout.getWidth() - font.stringWidth(peru) - this.layout.getSoftKeyIndent(), peruY, Graphics.LEFT | Graphics.TOP);
        }
        return true;
    }

    /**
     * Height reserved for one soft key row; a null font means the info font. For example, font 14,
     * rowPadding 0 and soft key gap 4 give 18.
     */
    protected int measureHeight(Font font) {
        if (font == null) {
            font = this.layout.getInfoFont();
        }
        return font.getHeight() + this.rowPadding + this.layout.getSoftKeyGap();
    }

    /**
     * With colour support, the given label goes left and Options right. Without it, Options goes
     * left, back right and the given label in the center. centerFont applies only to the center label.
     */
    protected void drawSoftKeys(Graphics g, String softKeyLeft, String softKeyRight, int color, Font font, Font centerFont) {
        if (Utils.shouldHideSoftKeys()) {
            return;
        }
        if (font == null) {
            font = this.layout.getInfoFont();
        }
        // All labels sit one row plus the soft key gap above the bottom edge, so the left, right
        // and center labels share one y.
        int rowHeight = font.getHeight() + this.rowPadding;
        g.setFont(font);
        g.setColor(color);
        String leftSoftKeyLabel = null;
        String rightSoftKeyLabel = null;
        String centerSoftKeyLabel = null;
        if (this.midlet.isColorSupported()) {
            leftSoftKeyLabel = softKeyLeft;
            if (this.hasRightCommand()) {
                rightSoftKeyLabel = "Valinnat";
            }
        } else {
            if (this.hasRightCommand()) {
                leftSoftKeyLabel = "Valinnat";
            }
            // A given softKeyRight replaces the default Takaisin label, but only without colour
            // support; in colour mode it is ignored.
            if (softKeyRight != null) {
                rightSoftKeyLabel = softKeyRight;
            } else {
                rightSoftKeyLabel = "Takaisin";
            }
            centerSoftKeyLabel = softKeyLeft;
        }
        int softKeyY = this.layout.getHeight() - rowHeight - this.layout.getSoftKeyGap();
        if (leftSoftKeyLabel != null) {
            g.drawString(leftSoftKeyLabel, this.layout.getSoftKeyIndent(), softKeyY, Graphics.LEFT | Graphics.TOP);
        }
        if (rightSoftKeyLabel != null) {
            // The right label is right-aligned by measuring its width in the current font.
            g.drawString(rightSoftKeyLabel, this.layout.getWidth() - font.stringWidth(rightSoftKeyLabel) - this.layout.getSoftKeyIndent(), softKeyY, Graphics.LEFT | Graphics.TOP);
        }
        if (centerSoftKeyLabel != null) {
            if (centerFont != null) {
                g.setFont(centerFont);
            }
            g.drawString(centerSoftKeyLabel, this.layout.getWidth() / 2, this.layout.getHeight() - rowHeight - this.layout.getSoftKeyGap(), Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Order matters: fire, back and menu are tested before onCustomKey. A subclass can claim any
     * other key ahead of the arrow handlers, but it cannot take over those three.
     */
    protected void keyPressed(int keyCode) {
        KeyAction keyAction = new KeyAction(this, keyCode);
        if (this.statusText != null) {
            // While a status is shown, back retries the last request and every other key is
            // swallowed, even after deactivate().
            if (keyAction.isBack()) {
                this.midlet.retryLastRequest();
            }
            return;
        }
        if (this.deactivated) {
            return;
        }
        if (keyAction.isFire()) {
            // Fire does nothing unless a left command exists.
            if (this.hasLeftCommand()) {
                this.onPrimaryAction();
            }
        } else if (keyAction.isBack()) {
            this.onSecondaryAction();
        } else if (keyAction.isMenu()) {
            this.showOptions();
        } else if (this.onCustomKey(keyCode)) {
            // handled by the subclass
        } else if (keyAction.isUp()) {
            this.scrollUp();
        } else if (keyAction.isDown()) {
            this.scrollDown();
        } else if (keyAction.isLeft()) {
            this.onLeftKey();
        } else if (keyAction.isRight()) {
            this.onRightKey();
        }
    }

    /**
     * showOptions here offers the single entry Tilaa, so index 0 is the only expected selection.
     */
    protected void onSelect(int itemIndex) {
        if (this.isCommandsEnabled()) {
            this.midlet.assertCondition(itemIndex == 0, "Unexpected selection");
            this.onPrimaryAction();
        }
    }

    /**
     * Default primary action; subclasses fall back to it when they have no action of their own.
     */
    protected void onPrimaryAction() {
        this.midlet.showSubscribePrompt();
    }

    protected void showOptions() {
        if (this.isCommandsEnabled()) {
            this.midlet.showMainMenu(new String[] { "Tilaa" });
        }
    }

    protected boolean onCustomKey(int keyCode) {
        return false;
    }

    public void setStatus(String statusText) {
        this.statusText = statusText;
        this.repaint();
    }

    public void refresh() {
        this.repaint();
    }

    /**
     * Default back action closes the preview through the midlet.
     */
    protected void onSecondaryAction() {
        this.midlet.closePreview();
    }

    public void deactivate() {
        this.deactivated = true;
    }

    /**
     * The scroll hooks do nothing here; ContentView implements them.
     */
    protected void scrollUp() {
    }

    protected void scrollDown() {
    }

    /**
     * The left and right arrows page through the midlet unless a subclass overrides these methods
     * or claims the key in onCustomKey.
     */
    protected void onRightKey() {
        this.midlet.goToNextPage();
    }

    protected void onLeftKey() {
        this.midlet.goToPreviousPage();
    }
}
