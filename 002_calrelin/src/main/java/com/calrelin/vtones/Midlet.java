/*
 * Runs a MIDP catalogue browser that shows server-provided folder pages, previews content items
 * and sends purchase requests. User commands in commandAction lead to sendRequest,
 * sendDownloadRequest or startPurchase, which build a URL and queue it on the DownloadQueue;
 * sendRequest can instead take a cached reply from the RecordCache. Replies come back through
 * onResponse and run on the UI thread in handleResponse, which turns them into list pages
 * (parseItems, updateList, the navigation stack) or into preview screens (handleContent). The busy
 * flag blocks further commands while a request is outstanding. Only one of listScreen and
 * previewScreen exists at a time, and a list can hold two adjacent 20-row pages joined together.
 */
package com.calrelin.vtones;

import com.calrelin.net.DownloadQueue;
import com.calrelin.net.ResponseListener;
import com.calrelin.util.Placeholder;
import com.calrelin.util.Utils;
import com.calrelin.vmsg.VMessage;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The Runnable side is used only through Display.callSerially, so that replies are processed on
 * the UI thread.
 */
public class Midlet extends MIDlet implements CommandListener, ResponseListener, Runnable {

    public boolean debugMode;

    protected Placeholder listDisplay = null;

    /**
     * Supplies the value and launchCount that every request sends as the ui and si parameters;
     * releaseResources saves it.
     */
    protected SettingsStore session = null;

    /** SMS billing disabled by the server configuration */
    boolean smsDisabled = false;

    /** SMS billing parameters received from the server */
    String smsCode = null;

    /**
     * This field, smsToken and smsCode are filled from the sS, sT and sC keys of a configuration
     * reply only when flag bit 2 is set.
     */
    String smsSecret = null;

    String smsToken = null;

    /** Text pattern to check if a purchase is blocked */
    String blockedText = "Valitettavasti liitty";

    /**
     * One catalogue row, parsed from an "_i" entry of a list reply. Type 0 rows are folders that
     * carry a subPath and keep id -1; other rows carry an id and a price in cents, which
     * showBillingPrompt prints as euros and cents.
     */
    static private class ListItem {
        int type;
        String subPath;
        String title;
        String subTitle;
        String prompt;
        int id;
        int price;
        boolean smsExtra;
        String sn;
        String smsSecret;
        String rowTitle;
        boolean sms;
    }

    /**
     * One entry on navStack per visited page. offset and total drive paging, selectedIndex
     * remembers the chosen row for when the user comes back, and background is read only for pages
     * at offset 0; an empty array there means no image.
     */
    static private class PageState {
        String path;
        String title;
        int selectedIndex;
        int count;
        int offset;
        int total;
        byte[] background;
    }

    /**
     * Measured once from the first ListScreen; 0 means not yet measured, which rebuildListView
     * uses as its first-run test.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * An application property, when present, replaces the default service URL. The commands are
     * created once here because commandAction tells them apart by identity.
     */
    public Midlet() {

        String newUrl = getAppProperty("X-CALRELIN-URL");
        if (newUrl != null) {
            baseUrl = newUrl;
        }

        midletDisplay = Display.getDisplay(this);
        session = new SettingsStore(this);

        backCommand = new Command("Takaisin", Command.BACK, 1);
        okCommand = new Command("OK", Command.OK, 1);
        subscribeCommand = new Command("Tilaa", Command.OK, 1);
        backToPreviewCommand = new Command("Takaisin", Command.BACK, 1);
        yesCommand = new Command("Kyllä", Command.OK, 1);
        noCommand = new Command("Ei", Command.BACK, 1);

        rebuildListView();

        netAllowed = Utils.supportsAdvanced();
        debugMode = Utils.supportsExtended();
    }

    /**
     * A failed check only stores a RefreshableForm in alertScreen and returns; nothing is thrown,
     * so the caller goes on after it.
     */
    public void assertTrue(boolean x, String message) {
        if (!x) {
            alertScreen = new RefreshableForm(this, listScreen, "DEBUG", "Assert failed: " + message);
        }
    }

    private byte[] backgroundImage;
    /**
     * Screens 96 pixels wide get the smaller image. screenWidth must already be measured by
     * rebuildListView, otherwise the larger image is chosen.
     */
    void loadBackgroundImage() {
        if (screenWidth == 96) {
            backgroundImage = Utils.readResource("/res/main-30.gif");
        } else {
            backgroundImage = Utils.readResource("/res/main-40.gif");
        }
    }

    /**
     * Set from Utils.supportsAdvanced. When false, download URLs carry ns=1 and detail previews
     * get stream id -1.
     */
    public boolean netAllowed;

    /** Base URL of the service interface */
    public String baseUrl = "http://wap.provider.example:81/vmc3e/smfFI/prog";

    private Display midletDisplay;

    /**
     * Null while a preview is shown, because showPreview drops it; rebuildListView creates it
     * again from the cached fields below.
     */
    private ListScreen listScreen;
    /**
     * Row titles of the whole visible list, which can span two adjacent 20-row pages;
     * listScrollPos is a row index in this combined list.
     */
    private Vector listItems;
    private String listTitle = "";
    private boolean hasNext;
    private boolean hasPrevious;
    private int listScrollPos;
    private int listScrollMode;
    /**
     * Last default images received for type 1 and type 10 items, used when a later reply has no
     * image of its own.
     */
    private byte[] midiImage;
    private byte[] toneImage;

    // these are one-offs
    private boolean firstRingtone = true;
    /**
     * Each flag is cleared by the first download request of its type (type 1 for firstRingtone,
     * type 10 for firstMidi), so only that first request carries fi=1.
     */
    private boolean firstMidi = true;

    /**
     * Creates a fresh ListScreen each time and replays the cached title, items, image and
     * selection onto it. The screen is measured and the layout chosen only on the first call:
     * compact layout for width 96, and a title offset for screens taller than 128.
     */
    protected void rebuildListView() {
        listScreen = new ListScreen(this);
        if (screenWidth == 0) {
            screenWidth = listScreen.getWidth();
            screenHeight = listScreen.getHeight();
            loadBackgroundImage();
            if (screenWidth == 96) {
                Layout.applyCompactLayout();
            } else if (screenHeight > 128) {
                Layout.setTitleOffset();
            }
            listScreen.setEmptyText("");
        }

        // The root is either no page yet or a page whose path is empty.
        boolean isRoot = navStack.empty() || ((PageState) navStack.peek()).path.equals("");
        listScreen.setCommand(backCommand);
        listScreen.setCommandListener(this);
        listScreen.setItems(listItems, hasPrevious, hasNext, isRoot);
        listScreen.setTitle(listTitle);
        listScreen.setImageData(backgroundImage);
        // The selection is restored only when there are rows to select.
        if (listItems != null) {
            listScreen.setSelection(listScrollPos, listScrollMode);
        }
    }

    /**
     * Values are cached so that rebuildListView can apply them to a later ListScreen; while a
     * preview is open they are only stored.
     */
    protected void setListContent(String title, Vector items, boolean prev, boolean next, boolean isRoot) {
        listTitle = title;
        listItems = items;
        hasPrevious = prev;
        hasNext = next;
        if (listScreen != null) {
            listScreen.setItems(listItems, hasPrevious, hasNext, isRoot);
            listScreen.setTitle(listTitle);
        }
    }

    /**
     * While the list is gone, this falls back to the row that showPreview saved into
     * listScrollPos.
     */
    protected int getCurrentIndex() {
        return listScreen != null ? listScreen.getSelection() : listScrollPos;
    }

    protected void setListScroll(int index, int mode) {
        listScrollPos = index;
        listScrollMode = mode;
        if (listScreen != null) {
            listScreen.setSelection(index, mode);
        }
    }

    /**
     * Created in startApp and set to null in releaseResources, so requests can only be sent
     * between those two calls.
     */
    private volatile DownloadQueue netConnection;
    private RecordCache responseCache;

    /**
     * -1 means no reply is waiting; 0 is handled as a failed attempt that shows a retry message
     * and keeps busy set.
     */
    private volatile int responseCode = -1;
    private volatile byte[] responseData;
    /**
     * True when the current reply came from responseCache, so parseItems does not write it back.
     */
    private boolean fromCache = false;

    /** Raised to true when an operation is in progress */
    private boolean busy = false;
    /**
     * Stays 0 until the first successful list reply; until then commandAction ignores input and
     * requests use f=c.
     */
    private int registered = 0;
    public Displayable alertScreen;
    public Displayable billingScreen;

    /**
     * currentItems is the page being read; savedItems is the adjacent page joined to it in the
     * list, with savedOffset -1 when there is none.
     */
    private ListItem[] currentItems;
    private ListItem[] savedItems;
    private volatile int savedOffset = -1;
    private Stack navStack = new Stack();
    PendingContent pendingContent = null;

    /**
     * Kind of the outstanding request: 0 opens an item, 1 goes back, 3 pages forward, 4 pages
     * backward, 5 purchases and 6 loads the next preview. handleResponse and parseItems branch on
     * it.
     */
    private int requestType;
    private int listMode;
    /**
     * Number of rows in listItems, which is one page or two joined pages.
     */
    private int listCount = 0;
    private int retryCount;
    private String lastSearchText;

    /**
     * 0 while moving through the list, which makes sendRequest use f=r; otherwise the type of the
     * opened item, which makes it use f=d and picks the purchase message for type 33.
     */
    private int sourceType = 0;

    public BaseScreen previewScreen;
    public int volumeLevel = 50;

    /**
     * Hold the item whose prompt is being answered, and its page, until okCommand passes the
     * entered text back to openItem.
     */
    private TextEntryScreen editBox;
    private ListItem pendingItem;
    private PageState pendingParent;

    private Command backCommand;
    private Command okCommand;
    private Command subscribeCommand;
    private Command backToPreviewCommand;
    private Command yesCommand;
    private Command noCommand;

    /**
     * The queue and cache are recreated on every start because pauseApp removes them, and so is
     * the list when pauseApp closed a preview. The initial request is only sent while still
     * unregistered.
     */
    public void startApp() {
        if (listScreen == null) {
            rebuildListView();
        }
        midletDisplay.setCurrent(listScreen);
        netConnection = new DownloadQueue();
        responseCache = new RecordCache(this);
        if (registered == 0) {
            sendRequest("", 0, 0, null);
        }
    }

    public void pauseApp() {
        releaseResources();
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        releaseResources();
    }

    public void exit() {
        releaseResources();
        notifyDestroyed();
    }

    /**
     * Saves the session, resets any preview, stops the queue and deletes the response cache store,
     * so cached pages do not outlive a pause. startApp creates the queue and the cache again.
     */
    private void releaseResources() {
        session.save();
        if (previewScreen != null) {
            previewScreen.onReset();
            previewScreen = null;
        }
        if (netConnection != null) {
            netConnection.stop();
            netConnection = null;
        }
        if (responseCache != null) {
            responseCache.deleteStore();
            responseCache = null;
        }
    }

    private int currentItemIndex() {
        return resolveIndex(-1);
    }

    /**
     * Maps a row of the combined list to an index in currentItems. Two pages are joined when
     * listCount exceeds currentItems.length. If the current page follows the saved one, the first
     * 20 rows belong to the saved page, so row 25 maps to index 5; if it precedes the saved one,
     * rows map directly. A negative p uses the current selection.
     */
    private int resolveIndex(int p) {
        PageState current = (PageState) navStack.peek();
        int pos = p;
        if (pos < 0) {
            pos = getCurrentIndex();
        }
        int out = -1;
        if (listCount > currentItems.length) {
            if (current.offset == savedOffset + 20) {
                out = pos - 20;
            } else if (current.offset == savedOffset - 20) {
                out = pos;
            } else {
                assertTrue(false, "Invalid index");
            }
        } else {
            out = pos;
        }
        return out;
    }

    /**
     * Runs before parseItems replaces currentItems, while the stack top is still the old page. For
     * page-forward and page-backward replies the old page and its offset are kept so that
     * updateList can join the two; any other reply drops the pair.
     */
    private void saveListState() {
        listMode = requestType;
        if (requestType == 3 || requestType == 4) {
            savedItems = currentItems;
            savedOffset = ((PageState) navStack.peek()).offset;
        } else {
            savedItems = null;
            savedOffset = -1;
        }
        currentItems = null;
    }

    /**
     * Swaps which of the two joined pages is current, together with their offsets, so that
     * resolveIndex maps rows against the other page.
     */
    public void restoreListState(int mode) {
        listMode = mode;
        PageState current = (PageState) navStack.peek();
        ListItem[] tmp = currentItems;
        int offset = current.offset;
        currentItems = savedItems;
        current.offset = savedOffset;
        savedItems = tmp;
        savedOffset = offset;
    }

    public void showNextItem() {
        navigate(false);
    }

    /**
     * Moves the preview to the next downloadable item. With fromCurrentRow true the search starts at
     * listScrollPos itself, otherwise at the row after it. Folder rows (id not above 0) are
     * skipped. When nothing is left on this page, another page is requested if the total allows
     * it, otherwise the list is shown again.
     */
    public void navigate(boolean fromCurrentRow) {
        assertTrue(previewScreen != null, "Preview is not active");
        // Row 19 is the last row of a first 20-row page, so the joined pages are swapped before
        // the following rows are looked up.
        if (listCount > 20 && listScrollPos == 19) {
            restoreListState(3);
        }
        ListItem item = null;
        int index = resolveIndex(listScrollPos);
        // The pre-increment makes the first row checked listScrollPos itself when fromCurrentRow
        // is true, and listScrollPos + 1 otherwise; with listScrollPos 4 and false, the rows
        // checked are 5, 6 and so on.
        for (int i = listScrollPos + (fromCurrentRow ? -1 : 0); ++i < listCount;) {
            index = resolveIndex(i);
            if ((item = currentItems[index]).id > 0) {
                listScrollPos = i;
                break;
            }
            item = null;
        }
        if (item != null) {
            sendDownloadRequest(item.id, item.type, 6);
        } else {
            PageState current = (PageState) navStack.peek();
            // For example, offset 20 and total 45 give 40 < 45, so the next page is requested; its
            // reply later calls navigate(true) from handleResponse.
            if (current.offset + 20 < current.total) {
                pageForward();
            } else {
                showList();
                busy = false;
            }
        }
    }

    /**
     * Builds the purchase confirmation text from the item type and price in cents. 250 becomes
     * euros 2 and cents "50", giving "2,50"; 205 gives cents "5", which is padded to "05"; a price
     * of 0 prints as "0 €.". The form offers subscribeCommand and backToPreviewCommand, which
     * commandAction handles.
     */
    public void showBillingPrompt() {
        ListItem item = currentItems[currentItemIndex()];
        StringBuffer text = new StringBuffer();
        if (item.type == 2) {
            text.append("Tilaa taustakuva ");
            text.append(item.title);
        } else if (item.type == 30) {
            text.append("Tilaa animaatio ");
            text.append(item.title);
        } else if (item.type == 33) {
            text.append("Tilaa multimediaviesti ");
            text.append(item.title);
        } else if (item.type == 3) {
            text.append("Tilaa Java-peli ");
            text.append(item.title);
        } else if (item.type == 1 || item.type == 10) {
            text.append(item.type == 1 ? "Tilaa moniääninen soittoääni " : "Tilaa aito ääni ");
            // A non-empty subtitle goes before the title as "subtitle: title".
            if (item.subTitle.equals("")) {
                text.append(item.title);
            } else {
                text.append(item.subTitle);
                text.append(": ");
                text.append(item.title);
            }
        } else if (item.type == 100) {
            text.append("Vahvista tilaus: ");
        } else {
            assertTrue(false, "Unexpected file type");
        }
        // The type 100 text goes straight into the price without the lead-in used for the other
        // types.
        if (item.type != 100) {
            text.append(". Hinta ");
        }
        StringBuffer price = new StringBuffer();
        if (item.price == 0) {
            price.append("0 €.");
        } else {
            int euros = item.price / 100;
            String cents = Integer.toString(item.price % 100);
            price.append(euros);
            price.append(",");
            if (cents.length() == 1) {
                price.append('0');
            }
            price.append(cents);
            price.append(" €. Veloitetaan matkapuhelinlaskulla.");
        }
        text.append(price);
        billingScreen = new CommandForm(this, "Viihdekauppa", new String(text), subscribeCommand, backToPreviewCommand);
    }

    /**
     * Paid items (price above 0) use a different service path: the first "/prog" found after the
     * start of baseUrl is replaced by "/sg3". The URL carries f=b, the item id and the session
     * values.
     */
    private void startPurchase() {
        ListItem item = currentItems[currentItemIndex()];
        int id = item.id;
        String gi = null;
        if (smsDisabled && item.sms) {
            assertTrue(false, "SMS billing is disabled.");
        }
        StringBuffer url = new StringBuffer(baseUrl);
        if (item.price > 0) {
            String str = new String(url);
            int k = str.indexOf("/prog");
            if (k > 0) {
                url.delete(k, k + "/prog".length());
                url.insert(k, "/sg3");
            }
        }
        url.append("?");
        url.append("f");
        url.append("=");
        url.append("b");
        url.append("&");
        url.append("i");
        url.append("=");
        url.append(id);
        url.append("&");
        url.append("ui");
        url.append("=");
        url.append(session.value);
        url.append("&");
        url.append("si");
        url.append("=");
        url.append(session.launchCount);
        if (gi != null) {
            url.append("&");
            url.append("gi");
            url.append("=");
            url.append(gi);
        }
        String request = new String(url);
        // Type 5 makes handleResponse treat the reply as a purchase result and search its body for
        // blockedText.
        requestType = 5;
        retryCount = 0;
        previewScreen.setMessage("Hetkinen...");
        busy = true;
        netConnection.enqueue(this, request, 3);
    }

    /**
     * Input is ignored while busy or before registration, so only one request is outstanding at a
     * time.
     */
    public void commandAction(Command c, Displayable d) {
        if (busy || registered == 0) {
            return;
        }
        if (c == ListScreen.selectCommand) {
            int index = currentItemIndex();
            ListItem item = currentItems[index];
            PageState current = (PageState) navStack.peek();
            // The chosen row is stored in the page so that parseItems can select it again when the
            // user comes back to this page.
            current.selectedIndex = index;
            openItem(item, current, null);
        } else if (c == ListScreen.previousCommand) {
            pageBackward();
        } else if (c == ListScreen.nextCommand) {
            pageForward();
        } else if (c == backCommand) {
            goBack();
        } else if (c == okCommand) {
            midletDisplay.setCurrent(listScreen);
            // Passing the entered text makes openItem skip the prompt this time.
            openItem(pendingItem, pendingParent, editBox.getString());
            editBox = null;
            pendingItem = null;
            pendingParent = null;
        } else if (c == subscribeCommand) {
            billingScreen = null;
            midletDisplay.setCurrent(previewScreen);
            startPurchase();
        } else if (c == backToPreviewCommand) {
            billingScreen = null;
            midletDisplay.setCurrent(previewScreen);
        } else if (c == yesCommand) {
            exit();
        } else if (c == noCommand) {
            billingScreen = null;
            assertTrue(previewScreen != null, "Preview does not exist");
            midletDisplay.setCurrent(previewScreen);
        }
    }

    /**
     * Moves forward by 20 rows, clamping past the end to total - 20: offset 40 with total 55 gives
     * 60, which becomes 35. The last search text is sent again so that search results page
     * correctly.
     */
    private void pageForward() {
        PageState current = (PageState) navStack.peek();
        int offset = current.offset + 20;
        if (offset >= current.total) {
            offset = current.total - 20;
        }
        sourceType = 0;
        sendRequest(current.path, offset, 3, lastSearchText);
    }

    /**
     * Moves back by 20 rows, clamped at offset 0.
     */
    private void pageBackward() {
        PageState current = (PageState) navStack.peek();
        int offset = current.offset - 20;
        if (offset < 0) {
            offset = 0;
        }
        sourceType = 0;
        sendRequest(current.path, offset, 4, lastSearchText);
    }

    /**
     * Items with a prompt first open a text entry screen. Folders (id below 0) request their child
     * path, so parent "a" with subPath "b" gives "a/b", and a root parent gives "b". Other items
     * are downloaded for preview with request type 0.
     */
    private void openItem(ListItem item, PageState parent, String searchText) {
        if (searchText == null && item.prompt != null) {
            pendingItem = item;
            pendingParent = parent;
            editBox = new TextEntryScreen(this, listScreen, item.prompt, okCommand);
            return;
        }
        sourceType = item.type;
        if (item.id < 0) {
            StringBuffer path = new StringBuffer();
            if (!parent.path.equals("")) {
                path.append(parent.path);
                path.append('/');
            }
            path.append(item.subPath);
            sendRequest(new String(path), 0, 0, searchText);
        } else {
            sendDownloadRequest(item.id, item.type, 0);
        }
    }

    /**
     * Reads the entry under the top by popping and pushing back, which leaves the stack unchanged;
     * parseItems adjusts the stack when the parent page arrives. With only one page on the stack,
     * or none, the application exits.
     */
    private void goBack() {
        lastSearchText = null;
        if (navStack.empty()) {
            exit();
            return;
        }
        PageState next = null;
        PageState current = (PageState) navStack.pop();
        if (!navStack.empty()) {
            next = (PageState) navStack.peek();
        }
        navStack.push(current);
        if (next == null) {
            exit();
        } else {
            sourceType = 0;
            sendRequest(next.path, next.offset, 1, null);
        }
    }

    /**
     * Builds a list request. Unregistered clients send f=c&v=310; otherwise f=r while browsing and
     * f=d after an item was opened. n, o and s are added only for a non-empty path, and o only for
     * a positive offset. For example, path "a/b" at offset 20 gives ?f=r&n=a%2Fb&o=20&ui=…&si=…. A
     * cache hit is replayed as an HTTP_OK reply through callSerially, so it goes through the same
     * handleResponse path.
     */
    private void sendRequest(String path, int offset, int action, String searchText) {
        boolean refresh = sourceType == 0;
        requestType = action;
        StringBuffer url = new StringBuffer(baseUrl);
        if (registered == 0) {
            url.append("?");
            url.append("f");
            url.append("=");
            url.append("c");
            url.append("&");
            url.append("v");
            url.append("=");
            url.append("310");
        } else {
            url.append("?");
            url.append("f");
            url.append("=");
            url.append(refresh ? "r" : "d");
        }
        if (!path.equals("")) {
            url.append("&");
            url.append("n");
            url.append("=");
            url.append(DownloadQueue.urlEncode(path));
            if (offset > 0) {
                url.append("&");
                url.append("o");
                url.append("=");
                url.append(offset);
            }
            if (searchText != null) {
                url.append("&");
                url.append("s");
                url.append("=");
                url.append(DownloadQueue.urlEncode(searchText));
            }
        }
        url.append("&");
        url.append("ui");
        url.append("=");
        url.append(session.value);
        url.append("&");
        url.append("si");
        url.append("=");
        url.append(session.launchCount);
        // Set before the cache lookup so that parseItems writes a fresh reply under the same path,
        // offset and search key.
        lastSearchText = searchText;
        String request = new String(url);
        byte[] cachedResponse = responseCache.readRecord(path, offset, searchText);
        busy = true;
        if (cachedResponse != null) {
            fromCache = true;
            responseCode = HttpConnection.HTTP_OK;
            responseData = cachedResponse;
            pendingAction = 1;
            if (previewScreen != null) {
                previewScreen.setMessage("Hetkinen...");
            } else {
                listScreen.setMessage("Hetkinen...");
            }
            midletDisplay.callSerially(this);
        } else {
            fromCache = false;
            if (registered == 0) {
                listScreen.setMessage("Yhteys muodostuu...");
            } else {
                if (previewScreen != null) {
                    previewScreen.setMessage("Hetkinen...");
                } else {
                    listScreen.setMessage("Hetkinen...");
                }
            }
            retryCount = 0;
            netConnection.enqueue(this, request, 3);
        }
    }

    /**
     * The parameter shadows the field and is copied into it below. Type 6 means a preview is on
     * screen, so the waiting message goes there instead of to the list.
     */
    private void sendDownloadRequest(int id, int type, int requestType) {
        boolean notify = false;
        StringBuffer url = new StringBuffer(baseUrl);
        url.append("?");
        url.append("f");
        url.append("=");
        url.append("d");
        url.append("&");
        url.append("i");
        url.append("=");
        url.append(id);
        if (!netAllowed) {
            url.append("&");
            url.append("ns");
            url.append("=1");
        }
        if (type == 1 && firstRingtone) {
            firstRingtone = false;
            notify = true;
        } else if (type == 10 && firstMidi) {
            firstMidi = false;
            notify = true;
        }
        if (notify) {
            url.append("&");
            url.append("fi");
            url.append("=1");
        }
        url.append("&");
        url.append("ui");
        url.append("=");
        url.append(session.value);
        url.append("&");
        url.append("si");
        url.append("=");
        url.append(session.launchCount);
        String request = new String(url);
        this.requestType = requestType;
        retryCount = 0;
        if (requestType == 6) {
            previewScreen.setMessage("Hetkinen...");
        } else {
            listScreen.setMessage("Hetkinen...");
        }
        busy = true;
        netConnection.enqueue(this, request, 3);
    }

    /**
     * 1 is the only value set here; run dispatches on it.
     */
    private volatile int pendingAction;
    /**
     * Stores the reply in volatile fields and hands processing to the UI thread via callSerially,
     * so that screens are changed only there.
     */
    public void onResponse(int code, byte[] data) {
        Utils.turnOnLights();
        responseCode = code;
        responseData = data;
        pendingAction = 1;
        midletDisplay.callSerially(this);
    }

    public void run() {
        switch (pendingAction) {
        case 1:
            handleResponse();
            break;
        default:
            assertTrue(false, "Invalid function");
        }
    }

    /**
     * A reply code of 0 only shows a retry message and leaves busy set. Codes 403 and 302 count as
     * blocked, and so does a 200 purchase reply whose body contains blockedText. Other OK replies
     * are parsed as a VMessage: m == 0 carries configuration, and ms == 0 means a list page rather
     * than content.
     */
    private void handleResponse() {
        boolean preview = previewScreen != null;
        if (responseCode == 0) {
            ++retryCount;
            String message = retryCount == 1 ? "Uusi yritys..." : "Uusi yritys......";
            if (preview) {
                previewScreen.setMessage(message);
            } else {
                listScreen.setMessage(message);
            }
        } else {
            int listResponse = 0;
            boolean blocked = responseCode == 403 || responseCode == 302;
            if (!blocked && responseCode == 200 && requestType == 5 && blockedText != null) {
                String tmp = new String(responseData);
                blocked = tmp.indexOf(blockedText) >= 0;
            }
            if (blocked) {
                alertScreen = new ReturnForm(this, previewScreen, "Viihdekauppa", "Et voi tehdä tilausta, koska liittymässäsi on viihdepalveluiden esto.");
            } else if (responseCode == HttpConnection.HTTP_OK) {
                VMessage v = new VMessage(responseData);
                int status = v.getInt("s");
                int configLevel = v.getInt("m");
                int messageType = v.getInt("ms");
                if (requestType == 5) {
                    if (pendingContent != null) {
                        replacePreview(new TextPageScreen(this, pendingContent.title, false, pendingContent.data3, pendingContent.data4, null, null));
                    } else {
                        String str = v.getString("m1");
                        if (str == null) {
                            if (status != 0) {
                                str = "Et voi tehdä tilausta, koska matkapuhelintasi ei pystytty tunnistamaan. Yritä myöhemmin uudestaan.";
                            } else {
                                str = sourceType == 33 ? "Tilaus on lähetetty. Multimediaviesti lähetetään puhelimeesi."
                                        : "Tilaus on lähetetty. Saat latauslinkin palveluviestinä. Avaa viesti ja valitse \"Lataa\". Tilaus laskutetaan onnistuneen latauksen jälkeen.";
                            }
                        }
                        alertScreen = new ReturnForm(this, previewScreen, "Viihdekauppa", str);
                    }
                } else {
                    assertTrue(status == 0, "System error V0001");
                    if (registered < 1) {
                        registered = 1;
                        listScreen.setEmptyText(null);
                    }
                    if (configLevel == 0) {
                        String str = v.getString("m1");
                        if (str != null) {
                            alertScreen = new RefreshableForm(this, listScreen, "Viihdekauppa", str);
                            // Returning here leaves busy set and the reply fields uncleared;
                            // showMainScreen ends the wait.
                            return;
                        }
                        str = v.getString("ui");
                        if (str != null) {
                            session.value = str;
                        }
                        int flags = v.getInt("fl");
                        assertTrue(flags >= 0, "Configuration error (FLAGS)");
                        // Bit 2 of the flags brings the SMS parameters along with it.
                        if ((flags & 2) != 0) {
                            smsDisabled = true;
                            smsCode = v.getString("sC");
                            smsSecret = v.getString("sS");
                            smsToken = v.getString("sT");
                        }
                        str = v.getString("sd");
                        if (str != null) {
                            blockedText = str;
                        }
                    }
                    if (messageType == 0) {
                        listResponse = 1;
                        saveListState();
                        int selection = parseItems(v);
                        updateList();
                        if (requestType != 3 && requestType != 4) {
                            PageState current = (PageState) navStack.peek();
                            // A page's own background replaces the current image, and an empty
                            // array clears it. Going back to the root page loads the default image
                            // again.
                            if (current.background != null) {
                                if (current.background.length == 0) {
                                    backgroundImage = null;
                                } else {
                                    backgroundImage = current.background;
                                }
                                assertTrue(listScreen != null, "List is null");
                                listScreen.setImageData(backgroundImage);
                            } else if (requestType == 1 && current.path.equals("")) {
                                loadBackgroundImage();
                                assertTrue(listScreen != null, "List is null");
                                listScreen.setImageData(backgroundImage);
                            }
                        }
                        // The request type is passed as the scroll mode, so a paged list can
                        // position the row differently from a newly opened one.
                        setListScroll(selection, requestType);
                    } else {
                        handleContent(v);
                    }
                }
            } else {
                alertScreen = new RefreshableForm(this, listScreen, "Viihdekauppa", "Tilapäinen häiriö. Ei yhteyttä palvelimeen.");
            }
            // Cleared so that a later callSerially cannot parse the same reply twice.
            responseData = null;
            responseCode = -1;
            // listResponse 1 marks a list response. If it arrived while a preview was open, as when
            // navigate pages forward, navigate(true) continues from the restored row of the new
            // page.
            if (preview) {
                if (listResponse == 0) {
                    // A type 100 purchase reply has already replaced the preview with the pending
                    // content page, so only the pending state is cleared.
                    if (pendingContent != null) {
                        pendingContent = null;
                        busy = false;
                    } else {
                        previewScreen.setMessage(null);
                        busy = false;
                    }
                } else {
                    navigate(true);
                }
            } else {
                if (listScreen != null) {
                    listScreen.setMessage(null);
                }
                busy = false;
            }
            System.gc();
        }
    }

    /**
     * Builds the preview for the selected row; the reply's type t must match that row's type. If a
     * preview is already open, as during navigate, the new one replaces it; otherwise the list is
     * swapped for it.
     */
    private void handleContent(VMessage v) {
        pendingContent = null;
        ListItem item = currentItems[currentItemIndex()];
        int type = v.getInt("t");
        assertTrue(type == item.type, "Unexpected file type");
        BaseScreen preview = null;
        boolean updateMode = false;
        if (previewScreen != null) {
            assertTrue(listScreen == null, "List is not null");
            updateMode = true;
        }
        if (type == 80) {
            String title = v.getString("ti");
            byte[] data1 = v.getBytes("d1");
            byte[] data2 = v.getBytes("d2");
            preview = new TextPageScreen(this, title, false, data1, data2, null, null);
        } else if (type == 100) {
            String title = v.getString("ti");
            byte[] data1 = v.getBytes("d1");
            byte[] data2 = v.getBytes("d2");
            // Type 100 keeps d3 and d4 so that a later purchase reply can show them as a page.
            PendingContent p = pendingContent = new PendingContent();
            pendingContent.title = title;
            p.action = v.getString("ac");
            p.confirm = v.getInt("co") == 1;
            p.data3 = v.getBytes("d3");
            p.data4 = v.getBytes("d4");
            preview = new TextPageScreen(this, title, true, data1, data2, null, p.action);
        } else if (type == 1 || type == 10) {
            // midi is true for type 1. The last default image ("d3") of each kind is kept, so a
            // message without "d3" reuses it. It serves as the fallback for a missing "d2" image,
            // before the list background.
            boolean midi = type == 1;
            int streamId = v.getInt("id");
            byte[] melody = v.getBytes("d1");
            byte[] image = v.getBytes("d2");
            byte[] defaultImage = v.getBytes("d3");
            if (defaultImage != null) {
                if (midi) {
                    midiImage = defaultImage;
                } else {
                    toneImage = defaultImage;
                }
            }
            if (image == null) {
                image = midi ? midiImage : toneImage;
            }
            if (image == null) {
                image = backgroundImage;
            }
            // Type 1 is always audio/midi; type 10 uses the mi key and falls back to audio/amr.
            String mimeType = midi ? "audio/midi" : v.getString("mi");
            if (mimeType == null) {
                mimeType = "audio/amr";
            }
            // A stream id is passed only for type 1 when netAllowed is set; otherwise -1 is
            // passed.
            preview = new DetailScreen(this, item.title, item.subTitle, melody, image, midi && netAllowed ? streamId : -1, mimeType);
        } else if (type == 2) {
            byte[] data1 = v.getBytes("d1");
            preview = new ImageScreen(this, data1);
        } else if (type == 30) {
            byte[] data2 = v.getBytes("d2");
            preview = new TextImageScreen(this, item.title, data2);
        } else if (type == 33) {
            String title = v.getString("ti");
            byte[] data2 = v.getBytes("d2");
            byte[] data3 = v.getBytes("d3");
            // Without a d3 text, type 33 falls back to an image screen with the row title.
            if (data3 == null) {
                preview = new TextImageScreen(this, item.title, data2);
            } else {
                preview = new TextPageScreen(this, title, true, data3, data2, null, null);
            }
        } else if (type == 3) {
            String title = v.getString("ti");
            int price = v.getInt("pr");
            byte[] data2 = v.getBytes("d2");
            byte[] data3 = v.getBytes("d3");
            byte[] data4 = v.getBytes("d4");
            // The d2 bytes are read by JadInfo, which returns a description text that includes the
            // price.
            String message = new JadInfo(data2).buildDescription(price);
            preview = new TextPageScreen(this, title, true, data3, data4, message, null);
        } else {
            assertTrue(false, "Unknown content");
        }
        if (updateMode) {
            replacePreview(preview);
        } else {
            showPreview(preview);
        }
    }

    /**
     * Builds a PageState from the keys n, o, N, d and dt, caches a fresh reply, updates navStack
     * and fills currentItems. The return value is the row to select.
     */
    private int parseItems(VMessage v) {
        pendingContent = null;
        int selection = 0;
        PageState page = new PageState();
        page.count = countEntries(v, v.getInt("n"));
        page.offset = v.getInt("o");
        page.total = v.getInt("N");
        page.path = v.getString("d");
        page.title = v.getString("dt");
        if (page.offset == 0) {
            page.background = v.getBytes("bg");
        }
        if (!fromCache) {
            responseCache.writeRecord(page.path, page.offset, lastSearchText, responseData);
        }
        if (!navStack.empty()) {
            // When this test matches, two entries are popped and the new page is pushed, and the
            // selectedIndex of the second popped page is reused; it falls back to 0 if the new
            // page has fewer rows.
            if (PathMatcher.isSubPathOf(((PageState) navStack.peek()).path, page.path)) {
                navStack.pop();
                PageState oldPage = (PageState) navStack.pop();
                selection = oldPage.selectedIndex;
                if (selection >= page.count) {
                    selection = 0;
                }
                navStack.push(page);
            } else if (PathMatcher.isRootOf(((PageState) navStack.peek()).path, page.path)) {
                navStack.push(page);
                selection = 0;
            } else if (page.path.equals("")) {
                // An empty path starts the stack again with the root page.
                navStack = new Stack();
                navStack.push(page);
                selection = 0;
            } else {
                // Any other reply replaces the top page. A forward page comes after 20 saved rows,
                // so row 20 is its first row; a backward page comes before the saved page, so row
                // 19 is its last row.
                navStack.pop();
                navStack.push(page);
                if (requestType == 3) {
                    selection = 20;
                } else if (requestType == 4) {
                    selection = 19;
                } else {
                    selection = 0;
                }
            }
        } else {
            navStack.push(page);
        }
        currentItems = new ListItem[page.count];
        System.gc();
        for (int i = 0; i < page.count; ++i) {
            ListItem item = new ListItem();
            byte[] entry = v.getBytes("_" + i);
            VMessage m = new VMessage(entry);
            item.type = m.getInt("t");
            // -1 marks folder rows; only non-folder rows read an id and a price.
            item.id = -1;
            if (item.type == 0) {
                item.subPath = m.getString("n");
            } else {
                item.id = m.getInt("id");
                item.price = m.getInt("pr");
            }
            item.title = m.getString("ti");
            item.subTitle = m.getString("st");
            item.rowTitle = m.getString("sh");
            // An empty rowTitle makes itemTitle fall back to the full title.
            if (item.rowTitle == null) {
                item.rowTitle = "";
            }
            item.prompt = m.getString("ip");
            // sU == 1 marks an item that has SMS billing parameters.
            if (m.getInt("sU") == 1) {
                item.sms = true;
                item.sn = m.getString("sT");
                item.smsSecret = m.getString("sS");
                item.smsExtra = m.getInt("sX") == 1;
            }
            currentItems[i] = item;
            System.gc();
        }
        return selection;
    }

    /**
     * Counts consecutive "_i" entries up to n. With n = 5 and "_3" missing, the result is 3, so a
     * short reply never makes parseItems read past its entries.
     */
    private static int countEntries(VMessage v, int n) {
        int i = 0;
        while (i < n && v.getBytes("_" + i) != null) {
            ++i;
        }
        return i;
    }

    private String itemTitle(ListItem item) {
        return item.rowTitle.equals("") ? item.title : item.rowTitle;
    }

    /**
     * Joins the saved page before the current one after a forward page, or after it after a
     * backward page. For savedOffset 0, offset 20, count 13 and total 33: rows 0–19 come from the
     * saved page and rows 20–32 from the current one, prev is false because savedOffset is 0, next
     * is false because 20 + 13 = 33, and listCount is 33.
     */
    private void updateList() {
        PageState current = (PageState) navStack.peek();
        boolean isRoot = false;
        if (current.path.equals("")) {
            isRoot = true;
            listTitle = "";
        } else {
            listTitle = current.title;
        }
        int itemsSize = currentItems.length;
        // An empty page clears the list rows, and listCount becomes 0.
        if (itemsSize == 0) {
            setListContent(listTitle, null, false, false, isRoot);
            listCount = 0;
            return;
        }
        listItems = new Vector();
        boolean prev = true;
        boolean next = true;
        if (current.offset == savedOffset + 20) {
            if (savedOffset == 0) {
                prev = false;
            }
            for (int i = 0; i < 20; ++i) {
                listItems.addElement(itemTitle(savedItems[i]));
            }
        }
        for (int i = 0; i < itemsSize; ++i) {
            if (current.offset == 0) {
                prev = false;
            }
            if (current.offset + current.count == current.total) {
                next = false;
            }
            listItems.addElement(itemTitle(currentItems[i]));
        }
        if (current.offset == savedOffset - 20) {
            if (savedOffset + current.count == current.total) {
                next = false;
            }
            for (int i = 0; i < savedItems.length; ++i) {
                listItems.addElement(itemTitle(savedItems[i]));
            }
        }
        setListContent(listTitle, listItems, prev, next, isRoot);
        listCount = listItems.size();
    }

    /**
     * Saves the selection into listScrollPos and drops the list, so that only the preview exists;
     * showList rebuilds the list from the cached fields.
     */
    public void showPreview(BaseScreen screen) {
        assertTrue(previewScreen == null, "preview is not null");
        assertTrue(listScreen != null, "list is null");
        assertTrue(screen != null, "p is null");
        listScrollPos = listScreen.getSelection();
        listScreen = null;
        previewScreen = screen;
        Display.getDisplay(this).setCurrent(previewScreen);
        System.gc();
        previewScreen.refresh();
    }

    /**
     * Resets the preview before dropping it, then rebuilds the list and shows it.
     */
    public synchronized void showList() {
        assertTrue(previewScreen != null, "preview is null");
        assertTrue(listScreen == null, "list is not null");
        previewScreen.onReset();
        previewScreen = null;
        System.gc();
        rebuildListView();
        Display.getDisplay(this).setCurrent(listScreen);
    }

    /**
     * Brings the catalogue list back, closing the preview if one is open. A server message stops
     * the handling of its response before the wait ends, so the wait is ended here.
     */
    public void showMainScreen() {
        if (previewScreen != null) {
            showList();
        } else {
            Display.getDisplay(this).setCurrent(listScreen);
        }
        listScreen.setMessage(null);
        busy = false;
    }

    /**
     * Swaps one preview for another; the list stays null.
     */
    private void replacePreview(BaseScreen screen) {
        previewScreen.onReset();
        previewScreen = screen;
        Display.getDisplay(this).setCurrent(previewScreen);
        System.gc();
        previewScreen.refresh();
    }

    /**
     * Content from a type 100 reply: the title, d3 and d4 are shown after a purchase reply, while
     * action and confirm are stored along with them.
     */
    private static class PendingContent {
        String title;
        String action;
        boolean confirm;
        byte[] data3;
        byte[] data4;
    }
}
