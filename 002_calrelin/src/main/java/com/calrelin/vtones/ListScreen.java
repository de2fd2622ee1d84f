/*
 * Full-screen list of strings with an optional background image, a centred title, a highlighted
 * selection row and a footer with labels and an arrow for more rows or pages. The owner supplies
 * items and paging flags through setItems. User choices return as Command callbacks to the
 * listener from setCommandListener: selectCommand, previousCommand, nextCommand, or the command
 * from setCommand for key -7. selectedIndex and topIndex drive both painting and key handling, and
 * ensureVisible keeps the selection inside the visibleRows window that starts at topIndex.
 */
package com.calrelin.vtones;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import com.calrelin.util.Utils;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class ListScreen extends FullCanvas {

    int freeMemory;
    /**
     * hasPrevious and hasNext mark pages beyond this list. They add footer arrows and make moving
     * past the first or last row send previousCommand or nextCommand.
     */
    boolean hasPrevious;
    boolean hasNext;
    Midlet midlet;
    String message;
    Vector items;
    int selectedIndex = 0;
    int topIndex = 0;
    int lineSpacing = 0;
    String title;
    /**
     * Raw image bytes, kept only while Settings.imagesDisabled is set so that paint can decode
     * them again each time.
     */
    byte[] imageData;
    Image image;
    CommandListener commandListener;
    String emptyText = "Ei löytynyt.";

    /**
     * All three commands share the same empty label, type and priority, so the listener can tell
     * them apart only by reference.
     */
    public static final Command selectCommand = new Command("", Command.OK, 1);
    public static final Command previousCommand = new Command("", Command.OK, 1);
    public static final Command nextCommand = new Command("", Command.OK, 1);

    /**
     * Sent to the listener on key -7; with no command or no listener, that key does nothing.
     */
    Command command;
    /**
     * Snapshot of the previous list's size, selection and top row, taken by setItems before it
     * resets them.
     */
    int savedItemCount = 0;
    int savedSelectedIndex = 0;
    int savedTopIndex = 0;
    boolean useExitLabel = false;

    public ListScreen(Midlet midlet) {
        this.midlet = midlet;

        if (Utils.hasSmallFont()) {
            lineSpacing = 3;
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    protected void paint(Graphics g) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int y = 0;
        int i = 0;
        int color = 0;
        boolean isEmpty = true;
        Font font = null;
        int lineHeight = 0;
        boolean released = false;

        // With no decoded image, imageData is decoded for this paint only and cleared after
        // drawing, so each such paint decodes again.
        if (image == null) {
            released = true;
            image = Utils.createImage(imageData);
        }

        // A missing or undecodable image falls through to a plain background fill.
        if (image != null) {
            dg.setARGBColor(Colors.white);
            g.fillRect(0, Layout.topOffset, Layout.screenWidth,
                    Layout.screenHeight);
            g.drawImage(image, 0, Layout.topOffset, Graphics.TOP | Graphics.LEFT);
            if (released) {
                image = null;
            }
        } else {
            dg.setARGBColor(Layout.backgroundColor);
            g.fillRect(0, Layout.topOffset, Layout.screenWidth,
                    Layout.screenHeight);
        }

        if (title != null) {
            drawTitle(g, dg);
        }

        font = Layout.titleFont;
        lineHeight = font.getHeight() + lineSpacing;
        g.setFont(font);
        y = Layout.topOffset + Layout.rowHeight;

        // Draws at most visibleRows items starting at topIndex, each lineHeight + 1 pixels below
        // the last, beginning one rowHeight below the top.
        for (i = topIndex; i < topIndex + Layout.visibleRows && items != null
                && i < items.size(); i++) {
            isEmpty = false;
            color = Layout.primaryTextColor;

            // The highlight reaches cursorStep pixels above the text and scrollOffset pixels below
            // the line.
            if (i == selectedIndex) {
                dg.setARGBColor(Layout.dimOverlayColor);
                g.fillRect(0,
                        y - Layout.cursorStep,
                        Layout.screenWidth,
                        lineHeight + Layout.cursorStep + Layout.scrollOffset);
                color = Layout.highlightColor;
            }

            dg.setARGBColor(color);
            g.drawString((String) items.elementAt(i), 1, y, Graphics.TOP
                    | Graphics.LEFT);
            y += lineHeight + 1;
        }

        // isEmpty stays true when items is null or holds nothing from topIndex on, and then
        // emptyText is drawn.
        if (isEmpty) {
            g.setColor(Layout.primaryTextColor);
            g.drawString(emptyText, Layout.emptyTextX, Layout.topOffset
                    + Layout.emptyTextY, Graphics.TOP | Graphics.LEFT);
        }

        // While a message is set, its band replaces the footer.
        if (!drawMessage(g, dg)) {
            drawFooter(g, dg);
        }
    }

    protected void drawTitle(Graphics g, DirectGraphics dg) {
        dg.setARGBColor(Layout.selectionColor);
        Font font = Layout.titleFont;
        g.setFont(font);

        // The title is cut to fit minorGap pixels less than the screen width, then centred on that
        // cut width.
        String displayTitle = Utils.truncateText(title,
                Layout.screenWidth - Layout.minorGap, font);
        int titleWidth = font.stringWidth(displayTitle);

        g.drawString(displayTitle,
                Layout.screenWidth / 2 - titleWidth / 2,
                Layout.topOffset + Layout.majorGap,
                Graphics.TOP | Graphics.LEFT);
    }

    protected boolean drawMessage(Graphics g, DirectGraphics dg) {
        if (message == null) {
            return false;
        }

        Font font = Layout.labelFont;
        g.setFont(font);
        int lineHeight = font.getHeight() + lineSpacing;

        g.setColor(Layout.borderColor);
        // The band starts marginX pixels above the bottom text line and extends past the bottom
        // edge.
        g.fillRect(0, Layout.topOffset + Layout.screenHeight - lineHeight
                - Layout.marginX - 0, Layout.screenWidth, Layout.screenHeight);

        int y = Layout.topOffset + Layout.screenHeight - lineHeight - 0;
        int x = 1;
        g.setColor(Layout.shadowColor);
        g.drawString(message, x, y, Graphics.TOP | Graphics.LEFT);
        return true;
    }

    protected void drawFooter(Graphics g, DirectGraphics dg) {
        int color = Layout.focusColor;
        Font font = Layout.captionFont;
        int lineHeight = font.getHeight() + lineSpacing;
        g.setFont(font);
        dg.setARGBColor(color);

        int y = Layout.topOffset + Layout.screenHeight - lineHeight - 0;
        int leftX = 1;
        // useExitLabel chooses Poistu or Takaisin, and the chosen word's width places it one pixel
        // from the right edge.
        int exitWidth = font.stringWidth(useExitLabel ? "Poistu" : "Takaisin");
        int rightX = Layout.screenWidth - exitWidth - 1;

        // Valitse appears only when there is a list, matching keyPressed, which ignores the
        // selection keys when items is null.
        if (items != null) {
            g.drawString("Valitse", leftX, y, Graphics.TOP | Graphics.LEFT);
        }

        g.drawString(useExitLabel ? "Poistu" : "Takaisin", rightX, y,
                Graphics.TOP | Graphics.LEFT);

        int totalItems = items == null ? 0 : items.size();
        // Up is possible when rows are hidden above or an earlier page exists, down when rows are
        // hidden below or a later page exists. Mode 3 means both, 2 down only and 1 up only, so
        // topIndex 0, 8 items, 5 visible rows and no pages gives mode 2.
        boolean canScrollUp = topIndex != 0 || hasPrevious;
        boolean canScrollDown = topIndex + Layout.visibleRows < totalItems || hasNext;

        int arrowY = y + (lineHeight - 9) / 2;
        int arrowMode = 0;

        if (canScrollDown && canScrollUp) {
            arrowMode = 3;
        } else if (canScrollDown) {
            arrowMode = 2;
        } else if (canScrollUp) {
            arrowMode = 1;
        } else {
            arrowMode = 0;
        }

        if (arrowMode != 0) {
            drawArrow(g, dg, Layout.screenWidth / 2 - 4, arrowY, arrowMode, color);
        }
    }

    /**
     * Draws row by row in the same way as BaseScreen.drawArrow, but uses the low step tables and
     * sets the colour through DirectGraphics.
     */
    void drawArrow(Graphics g, DirectGraphics dg, int x, int y, int style, int color) {
        dg.setARGBColor(color);
        int[] steps = null;

        switch (style) {
            case 1:
                steps = Layout.lowAscendingSteps;
                break;
            case 2:
                steps = Layout.lowDescendingSteps;
                break;
            case 3:
                steps = Layout.lowSymmetricSteps;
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
        int gameAction = 0;
        int targetIndex = -1;

        if (message != null) {
            return;
        }

        gameAction = getGameAction(keyCode);

        // Key -7 is checked before the items test, so it works on an empty screen.
        if (keyCode == -7) {
            if (commandListener != null && command != null) {
                commandListener.commandAction(command, this);
            }
        } else if (items == null) {
            return;
        } else {
            // Keys -6, -10 and -5 all send selectCommand without changing the selection.
            if (keyCode == -6 || keyCode == -10 || keyCode == -5) {
                if (commandListener != null) {
                    commandListener.commandAction(selectCommand, this);
                }
                return;
            } else if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
                if (gameAction == Canvas.UP) {
                    targetIndex = selectedIndex - 1;

                    // Moving above the first row never changes the selection; it sends
                    // previousCommand only when hasPrevious is set.
                    if (targetIndex < 0) {
                        if (hasPrevious) {
                            commandListener.commandAction(previousCommand, this);
                        }
                        return;
                    }

                    // On lists longer than 20 items, stepping from row 20 to 19 calls
                    // midlet.restoreListState(4), and stepping from 19 to 20 calls
                    // restoreListState(3). Both calls happen before selectedIndex changes.
                    if (items.size() > 20 && targetIndex == 19) {
                        midlet.restoreListState(4);
                    }
                } else if (gameAction == Canvas.DOWN) {
                    targetIndex = selectedIndex + 1;

                    if (targetIndex >= items.size()) {
                        if (hasNext) {
                            commandListener.commandAction(nextCommand, this);
                        }
                        return;
                    }

                    if (items.size() > 20 && targetIndex == 20) {
                        midlet.restoreListState(3);
                    }
                }

                // The selection moves one row, the window scrolls only if needed, and the paint
                // finishes before the method returns.
                selectedIndex = targetIndex;
                ensureVisible();
                repaint();
                serviceRepaints();
            }
        }
    }

    /**
     * Scrolls as little as needed. With 5 visible rows and topIndex 0, selecting row 5 sets
     * topIndex to 1; a selection above topIndex becomes the top row.
     */
    private void ensureVisible() {
        if (selectedIndex < topIndex) {
            topIndex = selectedIndex;
        } else if (selectedIndex >= topIndex + Layout.visibleRows) {
            topIndex = selectedIndex - Layout.visibleRows + 1;
        }
    }

    /**
     * Takes a memory reading first. When Settings.imagesDisabled is set, the bytes are kept for
     * paint to decode each time; otherwise they are decoded once and dropped. A decode failure
     * leaves image null, and paint then shows the plain background.
     */
    public void setImageData(byte[] data) {
        imageData = data;
        freeMemory = MemoryMonitor.checkMemory();

        if (Settings.imagesDisabled) {
            image = null;
        } else {
            image = Utils.createImage(imageData);
            imageData = null;
        }
    }

    /**
     * null restores the default text.
     */
    public void setEmptyText(String text) {
        if (text == null) {
            emptyText = "Ei löytynyt.";
        } else {
            emptyText = text;
        }
    }

    public void setCommand(Command cmd) {
        command = cmd;
    }

    public void setCommandListener(CommandListener listener) {
        commandListener = listener;
    }

    /**
     * Mode 1 centres the selection when the list is longer than visibleRows. Mode 4 puts it on the
     * top row, modes 3 and 6 keep the current topIndex, and any other mode scrolls to the top.
     * ensureVisible then pulls the selection into view. With 5 rows, 20 items and index 10, mode 1
     * gives topIndex 10 - 2 = 8.
     */
    public void setSelection(int index, int mode) {
        selectedIndex = index;

        switch (mode) {
            case 1:
                if (selectedIndex <= 0 || items == null || items.size() <= Layout.visibleRows) {
                    topIndex = 0;
                } else {
                    topIndex = selectedIndex - Layout.visibleRows / 2;
                    if (topIndex < 0) {
                        topIndex = 0;
                    }
                }
                break;
            case 3:
            case 6:
                break;
            case 4:
                topIndex = selectedIndex;
                break;
            default:
                topIndex = 0;
                break;
        }

        ensureVisible();
        repaint();
        serviceRepaints();
    }

    public int getSelection() {
        return selectedIndex;
    }

    public void setMessage(String msg) {
        message = msg;
        repaint();
        serviceRepaints();
    }

    /**
     * Replaces the list without repainting and resets selection and scroll to the first row. A
     * null list shows emptyText and turns off the selection keys.
     */
    public void setItems(Vector list, boolean hasPrev, boolean hasNxt, boolean useExit) {
        savedItemCount = list != null ? list.size() : 0;
        savedSelectedIndex = selectedIndex;
        savedTopIndex = topIndex;

        items = list;
        hasPrevious = hasPrev;
        hasNext = hasNxt;
        useExitLabel = useExit;

        selectedIndex = 0;
        topIndex = 0;
        freeMemory = MemoryMonitor.checkMemory();
    }

    protected void showNotify() {
    }

    protected void hideNotify() {
    }
}
