/*
 * Scrollable screen that lays out text, image and optional menu payloads with ContentRenderer and
 * draws them between a title and the soft keys. The constructor only stores its inputs. activate()
 * parses the menu, lays out the content, frees the raw data and starts any refresh timer, so it
 * must run before paint or deactivate. scrollOffset counts rows of getScrollStep pixels, and paint
 * shifts the renderer by that amount. Soft key labels and the primary, options and back actions
 * are chosen from the menu first, then from the item or select mode, and lastly from the
 * BaseScreen defaults.
 */
package com.calrelin.vtones;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.calrelin.util.Utils;

class ContentView extends BaseScreen implements Repaintable {

    /**
     * Drawn by drawTitle; activate() replaces it with the menu's title when the menu has one.
     */
    String title;
    ContentRenderer renderer;

    /**
     * Pixel heights set in activate(): contentHeight is what the renderer laid out, and viewHeight
     * is the visible band between the title bar and the soft key row.
     */
    int contentHeight;
    int viewHeight;

    // Scroll position in rows; zero at the top, negative when scrolled down
    int scrollOffset = 0;

    /**
     * Raw inputs for the layout. activate() releases textData and imageData once the content has
     * been laid out. menuBytes is kept.
     */
    byte[] textData;
    byte[] imageData;
    byte[] menuBytes;

    /**
     * Laid out with the text and then released along with it.
     */
    String appendedText;
    /**
     * Left soft key label in select mode; Valitse is shown when this is null.
     */
    String defaultLabel;

    /**
     * Parsed from menuBytes in activate(); stays null when no menu bytes were given.
     */
    MenuData menu = null;
    /**
     * Supplies the action label, refreshSeconds and url that drive the primary action, the options
     * and the refresh timer.
     */
    SubscriptionRequest item;

    /**
     * Also serves as isCommandsEnabled(), turning on both soft key commands.
     */
    boolean selectMode;
    /**
     * The pending refresh timer, or null; it is touched only in the two synchronized timer
     * methods.
     */
    Timer timer;

    /**
     * Only stores the inputs; parsing and layout wait for activate(). defaultLabel is set only from
     * a non-null item's actionLabel, otherwise it stays null.
     */
    public ContentView(Midlet midlet, String title, boolean selectMode, byte[] textData, byte[] imageData, byte[] menuBytes, String appendedText, SubscriptionRequest item) {
        super(midlet);
        this.title = title;
        this.selectMode = selectMode;
        this.textData = textData;
        this.imageData = imageData;
        this.menuBytes = menuBytes;
        this.appendedText = appendedText;
        this.item = item;
        if (item != null) {
            this.defaultLabel = this.item.actionLabel;
        }
    }

    protected boolean isCommandsEnabled() {
        return this.selectMode;
    }

    /**
     * The options label appears when the menu has entries, when the item can refresh or open a
     * URL, or when select mode is on.
     */
    protected boolean hasRightCommand() {
        if ((this.menu != null && this.menu.items.entries.size() > 0) || (this.item != null && (this.item.refreshSeconds > 0 || this.item.url != null)) || this.isCommandsEnabled()) {
            return true;
        }
        return false;
    }

    /**
     * Matches hasRightCommand, except that a menu counts only when it has exactly one entry. That
     * is the case where paint shows the entry's label on the left and fire acts on it.
     */
    protected boolean hasLeftCommand() {
        if ((this.menu != null && this.menu.items.entries.size() == 1) || (this.item != null && (this.item.refreshSeconds > 0 || this.item.url != null)) || this.isCommandsEnabled()) {
            return true;
        }
        return false;
    }

    public void activate() {
        // The menu is parsed first so that its flags and title are available further down.
        if (this.menuBytes != null) {
            this.menu = new MenuData();
            this.menu.parse(this.menuBytes, this.midlet);
        }
        this.renderer = new ContentRenderer(this.midlet, this);
        // The wrap width is the screen width less the cell padding, the scroll bar width
        // (getItemGap) and the text left offset.
        this.contentHeight = this.renderer.layoutContent(this.textData, this.imageData, this.appendedText, this.layout.getWidth() - this.layout.getCellPadding() - this.layout.getItemGap() - this.layout.getTextLeft(), this.layout.getItemSpacing());
        this.textData = null;
        this.imageData = null;
        this.appendedText = null;
        // For example, a height of 266 minus a 28 px title bar, a 2 px top margin and a 22 px soft
        // key row leaves 214 px.
        this.viewHeight = this.layout.getHeight() - (this.layout.getTitleBarHeight() + this.layout.getTopMargin() + this.measureHeight(this.layout.getSoftKeyFont()));
        if (this.menu != null) {
            // This has to follow the two heights above, because scrollToEnd compares them.
            if ((this.menu.flags & 1) != 0) {
                this.scrollToEnd();
            }
            if (this.menu.title != null) {
                this.title = this.menu.title;
            }
        }
        // Starts the refresh timer only when the item asks for one.
        this.scheduleTimeout();
    }

    /**
     * Repaintable callback; the renderer is given this view in activate().
     */
    public void requestRepaint() {
        this.repaint();
    }

    protected void paint(Graphics g) {
        super.paint(g);
        // The whole screen is cleared before every redraw.
        g.setColor(ColorScheme.colorBackground);
        g.fillRect(0, 0, this.layout.getWidth(), this.layout.getHeight());
        if (this.title != null) {
            this.drawTitle(g);
        }
        int savedClipWidth = g.getClipWidth();
        int savedClipHeight = g.getClipHeight();
        // Clips to the content band so that scrolled content cannot draw over the title or the
        // soft keys.
        g.setClip(this.layout.getCellPadding(), this.layout.getTitleBarHeight(), this.layout.getWidth(), this.viewHeight);
        // Each scroll step moves the content by getScrollStep pixels. A negative offset shifts it
        // upward.
        g.translate(0, this.scrollOffset * this.layout.getScrollStep());
        this.renderer.draw(g, this.layout.getCellPadding(), this.layout.getTitleBarHeight(), ColorScheme.colorText);
        // Subtracting the current translation returns it to zero before the clip is restored.
        g.translate(0, -g.getTranslateY());
        g.setClip(0, 0, savedClipWidth, savedClipHeight);
        // When a status footer is drawn, it takes the place of the soft keys.
        if (!this.drawStatusBar(g)) {
            String softKeyLeft = null;
            String softKeyRight = null;
            if (this.menu != null) {
                // With a single menu entry, its label becomes the left soft key; the right label
                // always comes from the menu's back label.
                if (this.menu.items.entries.size() == 1) {
                    softKeyLeft = ((MenuItem)this.menu.items.entries.elementAt(0)).label;
                }
                softKeyRight = this.menu.items.backLabel;
            } else if (this.selectMode) {
                if (this.defaultLabel != null) {
                    softKeyLeft = this.defaultLabel;
                } else {
                    softKeyLeft = "Valitse";
                }
            } else if (this.item != null) {
                if (this.item.refreshSeconds > 0) {
                    softKeyLeft = "P\u00e4ivit\u00e4";
                } else if (this.item.url != null) {
                    softKeyLeft = "Soita";
                }
            }
            this.drawSoftKeys(g, softKeyLeft, softKeyRight, ColorScheme.colorSoftKeyText, this.layout.getSoftKeyFont(), null);
        }
        this.drawScrollBar(g);
    }

    /**
     * The title is cut to fit the width less getTitleX, then drawn in the button font at y
     * getTitlePadding, either centered or at getTitleX.
     */
    protected void drawTitle(Graphics g) {
        g.setColor(ColorScheme.colorTitle);
        Font font = this.layout.getButtonFont();
        g.setFont(font);
        String displayTitle = Utils.truncateText(this.title, (this.layout.getWidth() - this.layout.getTitleX()), font);
        int textWidth = font.stringWidth(displayTitle);
        if (this.layout.isTitleCentered()) {
            // For example, a width of 240 and text 100 px wide give x = 120 - 50 = 70.
            int centeredX = this.layout.getWidth() / 2 - textWidth / 2;
            g.drawString(displayTitle, centeredX, this.layout.getTitlePadding(), Graphics.LEFT | Graphics.TOP);
        } else {
            g.drawString(displayTitle, this.layout.getTitleX(), this.layout.getTitlePadding(), Graphics.LEFT | Graphics.TOP);
        }
    }

    protected void drawScrollBar(Graphics g) {
        // getItemGap is both the bar width and the width taken from the content, so zero means no
        // bar.
        if (this.layout.getItemGap() == 0) {
            return;
        }
        // No bar is drawn when all the content fits.
        if (this.contentHeight <= this.viewHeight) {
            return;
        }
        int barX = this.layout.getWidth() - this.layout.getItemGap();
        int barWidth = this.layout.getItemGap();
        int barY = this.layout.getTitleBarHeight();
        int barHeight = this.viewHeight;
        g.setColor(ColorScheme.colorScrollTrack);
        g.fillRect(barX, barY, barWidth, barHeight);
        // The thumb is exactly one scroll step tall.
        int thumbSize = this.layout.getScrollStep();
        // Scaled by 100 before dividing to keep integer precision; the left-to-right order
        // matters. Example: content 400, view 200, scrollStep 10, offset -5, bar 200, thumb 10 gives
        // 5000/200=25, then 25*190/100=47.
        int thumbPosition = -100 * this.scrollOffset * this.layout.getScrollStep() / (this.contentHeight - this.viewHeight) * (barHeight - thumbSize) / 100;
        thumbPosition += barY;
        // Clamps the thumb so it never runs past the bottom of the bar.
        int overflow = thumbPosition + thumbSize - (barY + barHeight);
        if (overflow > 0) {
            thumbPosition -= overflow;
        }
        g.setColor(ColorScheme.colorScrollThumb);
        g.fillRect(barX, thumbPosition, barWidth, thumbSize);
    }

    /**
     * The offset starts at 0 and scrolling down only makes it more negative, so 0 means the top.
     */
    private boolean isAtTop() {
        return this.scrollOffset >= 0;
    }

    private boolean isAtBottom() {
        // The bottom is reached once the shift covers the overflow. For example, content 400, view
        // 200 and step 10 stop at offset -20.
        if (this.scrollOffset * this.layout.getScrollStep() <= -(this.contentHeight - this.viewHeight)) {
            return true;
        }
        return false;
    }

    private void scrollToEnd() {
        if (this.contentHeight <= this.viewHeight) {
            return;
        }
        // One row past the quotient so the last partial row is shown. Example: overflow 95,
        // scrollStep 10 gives -(1+9) = -10, which is 100 px.
        this.scrollOffset = -(1 + (this.contentHeight - this.viewHeight) / this.layout.getScrollStep());
    }

    protected void scrollUp() {
        if (isAtTop()) {
            return;
        }
        // Moves one row per key press, then repaints.
        this.scrollOffset += 1;
        this.repaint();
    }

    protected void scrollDown() {
        if (isAtBottom()) {
            return;
        }
        this.scrollOffset -= 1;
        this.repaint();
    }

    /**
     * Stops any pending refresh timer. renderer exists only after activate(), so activate() must
     * have run first.
     */
    public void deactivate() {
        super.deactivate();
        this.cancelTimer();
        this.renderer.release();
    }

    protected void onSelect(int itemIndex) {
        if (this.menu != null) {
            // Options are listed in reverse order of the menu entries
            int reversedIndex = this.menu.items.entries.size() - 1 - itemIndex;
            MenuItem selectedItem = (MenuItem)this.menu.items.entries.elementAt(reversedIndex);
            this.midlet.showOfferDialog(this.menu.subject, reversedIndex, this.menu.items.entries.size(), selectedItem, null);
        } else if (itemIndex == 0 && this.item != null) {
            this.onPrimaryAction();
        } else {
            // Calls BaseScreen's primary action directly, bypassing this class's override.
            super.onPrimaryAction();
        }
    }

    /**
     * When bit value 1 is set in the menu items' flags, back opens the offer dialog with no entry
     * (-1, -1) instead of closing the preview.
     */
    protected void onSecondaryAction() {
        if (this.menu != null && (this.menu.items.flags & 1) != 0) {
            this.midlet.showOfferDialog(this.menu.subject, -1, -1, null, null);
        } else {
            super.onSecondaryAction();
        }
    }

    protected void onPrimaryAction() {
        if (this.menu != null) {
            // The menu path always offers the first entry.
            MenuItem firstItem = (MenuItem)this.menu.items.entries.elementAt(0);
            this.midlet.showOfferDialog(this.menu.subject, 0, this.menu.items.entries.size(), firstItem, null);
        } else if (this.item != null && (this.item.refreshSeconds > 0 || this.item.url != null)) {
            // Refresh takes precedence over the URL, matching the label shown by paint; an item
            // with neither (a type 100 confirmation) is ordered as in select mode.
            if (this.item.refreshSeconds > 0) {
                this.midlet.refreshCurrentItem();
            } else if (this.item.url != null) {
                this.midlet.openPlatformUrl(this.item.url);
            }
        } else {
            super.onPrimaryAction();
        }
    }

    protected void showOptions() {
        if (this.menu != null) {
            int menuItemCount = this.menu.items.entries.size();
            if (menuItemCount > 0) {
                String[] menuLabels = new String[menuItemCount];
                for (int i = 0; i < menuItemCount; i++) {
                    // Labels are stored in reverse so that onSelect's reversal maps back. For
                    // example, with three entries, entry 0 is listed last at index 2, and
                    // selecting 2 gives reversedIndex 0.
                    menuLabels[menuItemCount - 1 - i] = ((MenuItem)this.menu.items.entries.elementAt(i)).label;
                }
                this.midlet.showMainMenu(menuLabels);
            }
        } else if (this.item != null && (this.item.refreshSeconds > 0 || this.item.url != null)) {
            String optionLabel = null;
            if (this.item.refreshSeconds > 0) {
                optionLabel = "P\u00e4ivit\u00e4";
            } else if (this.item.url != null) {
                optionLabel = "Soita";
            }
            if (optionLabel != null) {
                this.midlet.showMainMenu(new String[] { optionLabel });
            }
        } else {
            super.showOptions();
        }
    }

    /**
     * Runs only for refresh periods of 1 to 86399 seconds, and any earlier timer is cancelled
     * first, so at most one task is pending. For example, 30 seconds schedules a single run after
     * 30000 ms.
     */
    public synchronized void scheduleTimeout() {
        if (this.item == null || this.item.refreshSeconds <= 0 || this.item.refreshSeconds >= 86400) {
            return;
        }
        this.cancelTimer();
        TimerTask timerTask = new TimerTask() {
            public void run() {
                ContentView.this.onTimeout();
            }
        };
        this.timer = new Timer();
        this.timer.schedule(timerTask, 1000 * this.item.refreshSeconds);
    }

    /**
     * Shares the monitor with scheduleTimeout, so cancelling and rescheduling cannot interleave.
     */
    synchronized void cancelTimer() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    /**
     * Runs on the Timer's own thread, not the UI thread, and hands control to the midlet.
     */
    void onTimeout() {
        this.midlet.autoAdvance();
    }
}
