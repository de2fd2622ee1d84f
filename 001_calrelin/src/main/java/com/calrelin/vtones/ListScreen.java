/*
 * Shows ContentItems as variable-height rows under an optional heading, over an optional splash
 * image, keeping selectedIndex and topIndex so the selected row stays within the list area. Keys
 * become shared Commands handed to the installed listener through fire. While midlet.hasPlayer()
 * is true, select and up/down fire subscribe and volume commands instead of moving. setItems
 * resets both indexes, setPosition places the selection by request mode, and ensureVisible fixes
 * topIndex by summing row heights against the list height.
 */
package com.calrelin.vtones;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.calrelin.util.KeyAction;
import com.calrelin.util.Utils;

/**
 * The folder list. Rows show a ContentItem: its icon, its title and, below it, its subtitle. The
 * screen hands its static commands to the listener Midlet sets. Two 10-row pages are shown as one
 * list; crossing between rows 9 and 10 tells Midlet to swap which half is current.
 */
class ListScreen extends BaseScreen {

    /**
     * fire passes these same static instances to the listener from every ListScreen, and none of
     * them is added to the screen here.
     */
    public static final Command openCommand = new Command("Valitse", Command.OK, 1);
    public static final Command menuCommand = new Command("Valinnat", Command.SCREEN, 1);
    public static final Command prevBatchCommand = new Command("Edelliset", Command.SCREEN, 1);
    public static final Command nextBatchCommand = new Command("Seuraavat", Command.SCREEN, 1);
    public static final Command volumeUpCommand = new Command("Kovemmalle", Command.SCREEN, 1);
    public static final Command volumeDownCommand = new Command("Hiljemmalle", Command.SCREEN, 1);
    public static final Command subscribePromptCommand = new Command("Tilaa", Command.OK, 1);
    /**
     * Fired only from keyPressed, on back while a status text is shown.
     */
    public static final Command retryCommand = new Command("Peru", Command.BACK, 1);

    static final String defaultEmptyText = "Ei l\u00f6ytynyt.";

    /**
     * While null, fire drops every command.
     */
    CommandListener commandListener;
    /**
     * May stay null; onSecondaryAction then fires nothing.
     */
    Command backCommand;
    Vector items;
    int totalCount;
    /**
     * hasMoreBefore and hasMoreAfter decide whether moving past the first or last row asks for
     * another batch.
     */
    boolean hasMoreBefore;
    boolean hasMoreAfter;
    /**
     * Gives the right soft key the "Poistu" label.
     */
    boolean isRootDirectory;
    String heading;
    String emptyText = defaultEmptyText;
    Image splashImage;
    /**
     * selectedIndex indexes items; after ensureVisible, topIndex, the first drawn row, is never
     * above it.
     */
    int selectedIndex = 0;
    int topIndex = 0;

    public ListScreen(Midlet midlet) {
        super(midlet);
    }

    /**
     * The text shown while the list is empty; null gives the default.
     */
    public void setEmptyText(String text) {
        this.emptyText = text == null ? defaultEmptyText : text;
        this.repaint();
    }

    public void setBackCommand(Command command) {
        this.backCommand = command;
    }

    public void setCommandListener(CommandListener listener) {
        this.commandListener = listener;
    }

    public void setItems(Vector items, int totalCount, boolean hasMoreBefore, boolean hasMoreAfter, boolean isRootDirectory) {
        // Keeps the given Vector itself, not a copy, and the next paint reads from it.
        this.items = items;
        this.totalCount = totalCount;
        this.hasMoreBefore = hasMoreBefore;
        this.hasMoreAfter = hasMoreAfter;
        this.isRootDirectory = isRootDirectory;
        // A new set of rows always starts with the first row selected and at the top.
        this.selectedIndex = 0;
        this.topIndex = 0;
        this.repaint();
    }

    public void setHeading(String heading) {
        this.heading = heading;
        this.repaint();
    }

    public void setSplashImage(byte[] data) {
        this.splashImage = Utils.createImage(data);
        this.repaint();
    }

    /**
     * Mode is the request that brought the rows: 1 (back to the parent) centres the row, 4 (the
     * previous batch) puts it at the top, 3 and 6 (the next batch or item) scroll only as far as
     * needed, and any other mode starts from the top.
     */
    public void setPosition(int index, int mode) {
        // Clamps into range: with 5 rows, index 7 becomes 4; with no rows, it becomes -1 and then
        // 0.
        int count = this.getItemCount();
        if (index >= count) {
            index = count - 1;
        }
        if (index < 0) {
            index = 0;
        }
        this.selectedIndex = index;
        if (mode == 1) {
            // Moves topIndex up while the rows from topIndex-1 to the selection fit in half the
            // list height plus half the selected row. Example: list 200, rows 30, index 5: the
            // limit is 115, rows 4..5 make 60, rows 3..5 make 90, rows 2..5 make 120, so topIndex
            // stops at 3.
            this.topIndex = index;
            while (this.topIndex > 0 && this.getRowsHeight(this.topIndex - 1, index) <= (this.getListHeight() + this.getRowHeight(index)) / 2) {
                this.topIndex--;
            }
        } else if (mode == 4) {
            // The selected row becomes the first drawn row; ensureVisible leaves it there.
            this.topIndex = index;
        } else if (mode != 3 && mode != 6) {
            this.topIndex = 0;
        }
        this.ensureVisible();
        this.repaint();
    }

    public int getPosition() {
        return this.selectedIndex;
    }

    int getItemCount() {
        return this.items == null ? 0 : this.items.size();
    }

    Font getTitleFont() {
        return this.layout.getBodyFont();
    }

    Font getSubtitleFont() {
        return this.layout.getSmallFont();
    }

    int getListTop() {
        // The list starts right under the title bar when a heading is set, otherwise at the top of
        // the screen.
        return this.heading == null ? 0 : this.layout.getTitleBarHeight();
    }

    int getListHeight() {
        // The space left after the list top and one soft key row.
        return this.layout.getHeight() - this.getListTop() - this.measureHeight(this.layout.getSoftKeyFont());
    }

    String getSubtitle(ContentItem item) {
        // The second row line comes only from a non-empty address.
        if (item.address != null && item.address.length() > 0) {
            return item.address;
        }
        return null;
    }

    /**
     * Example: title font 16, subtitle font 12 and an icon 32 high give max(28, 32) = 32, plus
     * rowPadding and 2.
     */
    int getRowHeight(int index) {
        ContentItem item = (ContentItem) this.items.elementAt(index);
        int textHeight = this.getTitleFont().getHeight();
        if (this.getSubtitle(item) != null) {
            textHeight += this.getSubtitleFont().getHeight();
        }
        if (item.icon != null && item.icon.getHeight() > textHeight) {
            textHeight = item.icon.getHeight();
        }
        // The extra 2 pairs with drawRow starting text 1 + rowPadding / 2 below the row top, so
        // the padding is split between top and bottom.
        return textHeight + this.rowPadding + 2;
    }

    /**
     * Both ends are included; when from is greater than to, the sum is 0.
     */
    int getRowsHeight(int from, int to) {
        int height = 0;
        for (int i = from; i <= to; i++) {
            height += this.getRowHeight(i);
        }
        return height;
    }

    private void ensureVisible() {
        // First brings topIndex up to a selection above it, then pushes it down until the rows
        // from topIndex to the selection fit. It stops at the selection even when that one row is
        // taller than the list. Example: list 100, rows 30, top 0, selected 4: 150, 120, then 90,
        // so topIndex becomes 2.
        if (this.selectedIndex < this.topIndex) {
            this.topIndex = this.selectedIndex;
        }
        while (this.topIndex < this.selectedIndex && this.getRowsHeight(this.topIndex, this.selectedIndex) > this.getListHeight()) {
            this.topIndex++;
        }
    }

    protected void paint(Graphics g) {
        super.paint(g);
        int width = this.layout.getWidth();
        g.setColor(ColorScheme.colorBackground);
        g.fillRect(0, 0, width, this.layout.getHeight());
        if (this.splashImage != null) {
            g.drawImage(this.splashImage, Utils.centerOffset(this.splashImage.getWidth(), width), Utils.centerOffset(this.splashImage.getHeight(), this.layout.getHeight()), Graphics.TOP | Graphics.LEFT);
        }
        if (this.heading != null) {
            this.drawHeading(g);
        }
        int y = this.getListTop();
        int bottom = y + this.getListHeight();
        int count = this.getItemCount();
        // A row cut by the bottom edge stays out of the soft key row.
        g.setClip(0, y, width, this.getListHeight());
        // Drawing stops at the last row or once y reaches the bottom, so only rows that can show
        // are drawn.
        for (int i = this.topIndex; i < count && y < bottom; i++) {
            int rowHeight = this.getRowHeight(i);
            this.drawRow(g, (ContentItem) this.items.elementAt(i), y, rowHeight, i == this.selectedIndex);
            y += rowHeight;
        }
        // Resets to the full screen for the empty text, soft keys and status bar.
        g.setClip(0, 0, width, this.layout.getHeight());
        if (count == 0) {
            Font font = this.getTitleFont();
            g.setFont(font);
            g.setColor(ColorScheme.colorText);
            // Drawn itemGap pixels below the list top, at the text indent.
            g.drawString(this.emptyText, this.layout.getTextLeft(), this.getListTop() + this.layout.getItemGap(), Graphics.LEFT | Graphics.TOP);
        }
        // A status bar takes the place of the soft keys.
        if (!this.drawStatusBar(g)) {
            String softKeyLeft = null;
            // Matches hasLeftCommand: a label shows whenever the left key does something.
            if (this.midlet.hasPlayer()) {
                softKeyLeft = "Tilaa";
            } else if (count > 0) {
                softKeyLeft = "Valitse";
            }
            this.drawSoftKeys(g, softKeyLeft, this.isRootDirectory ? "Poistu" : null, ColorScheme.colorSoftKeyText, this.layout.getSoftKeyFont(), null);
        }
    }

    protected void drawHeading(Graphics g) {
        Font font = this.layout.getButtonFont();
        g.setFont(font);
        g.setColor(ColorScheme.colorTitle);
        // Trimmed to the width right of titleX even when it is then centred.
        String text = Utils.truncateText(this.heading, this.layout.getWidth() - this.layout.getTitleX(), font);
        int x = this.layout.getTitleX();
        if (this.layout.isTitleCentered()) {
            x = Utils.centerOffset(font.stringWidth(text), this.layout.getWidth());
        }
        g.drawString(text, x, this.layout.getTitlePadding(), Graphics.LEFT | Graphics.TOP);
        g.setColor(ColorScheme.colorDivider);
        // The divider is the last pixel row of the title bar, just above the list.
        g.drawLine(0, this.getListTop() - 1, this.layout.getWidth(), this.getListTop() - 1);
    }

    protected void drawRow(Graphics g, ContentItem item, int y, int rowHeight, boolean selected) {
        int width = this.layout.getWidth();
        int textColor = ColorScheme.colorText;
        if (selected) {
            g.setColor(ColorScheme.colorSelectedRowBackground);
            g.fillRect(0, y, width, rowHeight);
            textColor = ColorScheme.colorSelectedRowText;
        }
        int x = this.layout.getTextLeft();
        if (item.icon != null) {
            // The icon is centred vertically in the row, and the text then starts past it plus the
            // cell padding.
            g.drawImage(item.icon, x, y + Utils.centerOffset(item.icon.getHeight(), rowHeight), Graphics.LEFT | Graphics.TOP);
            x += item.icon.getWidth() + this.layout.getCellPadding();
        }
        // The itemGap strip at the right edge stays free of text.
        int textWidth = width - x - this.layout.getItemGap();
        int textY = y + 1 + this.rowPadding / 2;
        // subtitle, when set, replaces title on the first line; the second line is the address
        // from getSubtitle.
        String title = item.subtitle != null ? item.subtitle : item.title;
        g.setColor(textColor);
        if (title != null) {
            g.setFont(this.getTitleFont());
            g.drawString(Utils.truncateText(title, textWidth, this.getTitleFont()), x, textY, Graphics.LEFT | Graphics.TOP);
        }
        String subtitle = this.getSubtitle(item);
        if (subtitle != null) {
            g.setFont(this.getSubtitleFont());
            // The second line sits one title-font height below the first.
            g.drawString(Utils.truncateText(subtitle, textWidth, this.getSubtitleFont()), x, textY + this.getTitleFont().getHeight(), Graphics.LEFT | Graphics.TOP);
        }
    }

    void fire(Command command) {
        // A missing listener or a null command, such as an unset backCommand, does nothing.
        if (this.commandListener != null && command != null) {
            this.commandListener.commandAction(command, this);
        }
    }

    /**
     * While a status text shows, back asks the listener to retry and every other key is ignored.
     */
    protected void keyPressed(int keyCode) {
        if (this.statusText != null) {
            // Keys are read through KeyAction, so back here is the back key or, on devices without
            // colour, the right soft key.
            if (new KeyAction(this, keyCode).isBack()) {
                this.fire(retryCommand);
            }
            return;
        }
        super.keyPressed(keyCode);
    }

    protected boolean hasLeftCommand() {
        // The same test paint uses for the left soft key label.
        return this.midlet.hasPlayer() || this.getItemCount() > 0;
    }

    /**
     * Select orders the tone that plays, otherwise opens the selected row.
     */
    protected void onPrimaryAction() {
        if (this.midlet.hasPlayer()) {
            // With a player, select fires the subscribe command and never opens a row.
            this.fire(subscribePromptCommand);
        } else {
            this.fire(openCommand);
        }
    }

    protected void onSecondaryAction() {
        // backCommand can be null, and fire then ignores it.
        this.fire(this.backCommand);
    }

    protected void showOptions() {
        // Options is left entirely to the listener.
        this.fire(menuCommand);
    }

    /**
     * Up and down set the volume while a tone plays; otherwise they move the selection, asking for
     * the previous or next batch past the first or last row.
     */
    protected void scrollUp() {
        if (this.midlet.hasPlayer()) {
            this.fire(volumeUpCommand);
            return;
        }
        if (this.getItemCount() == 0) {
            return;
        }
        int target = this.selectedIndex - 1;
        // On the first row the selection stays where it is; the previous batch is asked for only
        // when hasMoreBefore is set.
        if (target < 0) {
            if (this.hasMoreBefore) {
                this.fire(prevBatchCommand);
            }
            return;
        }
        // Moving from row 10 to row 9 of a list longer than 10 rows calls
        // restoreNavigationState(4), the value setPosition treats as the previous batch, before
        // the selection moves.
        if (this.getItemCount() > 10 && target == 9) {
            this.midlet.restoreNavigationState(4);
        }
        this.selectedIndex = target;
        this.ensureVisible();
        this.repaint();
    }

    protected void scrollDown() {
        if (this.midlet.hasPlayer()) {
            this.fire(volumeDownCommand);
            return;
        }
        if (this.getItemCount() == 0) {
            return;
        }
        int target = this.selectedIndex + 1;
        // On the last row the selection stays where it is; the next batch is asked for only when
        // hasMoreAfter is set.
        if (target >= this.getItemCount()) {
            if (this.hasMoreAfter) {
                this.fire(nextBatchCommand);
            }
            return;
        }
        // Moving from row 9 to row 10 calls restoreNavigationState(3), the value setPosition
        // treats as the next batch.
        if (this.getItemCount() > 10 && target == 10) {
            this.midlet.restoreNavigationState(3);
        }
        this.selectedIndex = target;
        this.ensureVisible();
        this.repaint();
    }

    /**
     * Left and right page previews, not the list.
     */
    protected void onLeftKey() {
    }

    /**
     * Empty like onLeftKey, so the right key has no effect on this screen.
     */
    protected void onRightKey() {
    }
}
