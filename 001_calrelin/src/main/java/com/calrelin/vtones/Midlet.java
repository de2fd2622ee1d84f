/*
 * Runs a MIDP content-store client. It fetches directory listings and content items from a server
 * over HTTP, shows them in a paged list or a preview screen, plays audio samples, and places
 * orders over HTTP and optionally by SMS. Every request is built as a query URL and passed through
 * sendHttpRequest to a RequestWorker. The worker's answer arrives in onResponse, is stored in
 * volatile fields and handed to run through Display.callSerially, so handleResponse parses it on
 * the UI event thread; cached listings take the same route with a synthetic 200 code. A stack of
 * NavigationInfo records the directory history, and each ten-item page is merged with the
 * neighbouring page so the list and preview stepping can cross page boundaries. The
 * waitingForResponse flag gates user commands, and two Timer fields drive periodic refresh and
 * modal dialogs that block off the UI thread.
 */
package com.calrelin.vtones;

import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import com.calrelin.crypto.DataEncoder;
import com.calrelin.crypto.Md5Hasher;
import com.calrelin.net.RequestWorker;
import com.calrelin.net.ResponseListener;
import com.calrelin.sms.SmsSender;
import com.calrelin.util.DialogResult;
import com.calrelin.util.LogSink;
import com.calrelin.util.Logger;
import com.calrelin.util.Utils;
import com.calrelin.vmsg.VMessage;

/**
 * The MIDlet acts as response listener, log sink, command listener for the screens it creates, and
 * the Runnable passed to callSerially. listScreen and dataView are kept apart: showPreview drops
 * the list, and closePreview builds it again; getCurrentScreen returns whichever one is set.
 */
public class Midlet extends MIDlet implements ResponseListener, LogSink, CommandListener, Runnable {

	protected Logger logger = null;
	protected SettingsStore session = null;

	public ScreenLayout deviceInfo;
	public Display display;
	public OptionMenu optionMenu;
	public MidiPlayer audioPlayer;

	private ContentItem pendingAudioItem;
	private ContentItem queuedItem;
	private boolean needsSplash = true;
	/**
	 * Set to 1 before each callSerially(this) so run knows what to do; run handles no other value.
	 */
	private volatile int taskType;

	/**
	 * Default server endpoint. The constructor replaces it with the X-CALRELIN-URL application
	 * property when that is present, and replaceProgPath swaps its "/prog" segment for order and
	 * offer requests.
	 */
	public String serverUrl = "http://wap.vendor.example:81/tovmc4e/vmc/smf4/prog";

	/**
	 * Selection text sent with the current listing request. Batch loads and requestDownload reuse
	 * it so that paging keeps the same selection, and it is passed to the cache as part of the
	 * key; goBack clears it.
	 */
	private String sessionTag;
	private RecordCache contentCache;
	/**
	 * Counts the 0 codes the worker reports for the current request: the first retry shows one
	 * status text and later retries another. Every send resets it.
	 */
	private int retryCount;
	private String selectionData;
	private String pendingInput;
	private MenuItem pendingOffer;
	private int selectionIndex;
	private int offerNumber;
	private String offerCode;

	/**
	 * These three SMS fields come from the first menu response: bit 2 of "fl" switches SMS orders
	 * on and supplies the default number and the message prefix.
	 */
	boolean smsEnabled = false;
	String smsAddress = null;
	String smsPrefix = null;
	/**
	 * Substring searched for in the body of a 200 answer to an order; a match is treated like a
	 * 403 refusal. The server can replace it with its "sd" value.
	 */
	String blockedMessage = "Valitettavasti liitty";

	/**
	 * Null while a preview is shown; showPreview drops it and closePreview builds a fresh one.
	 */
	private ListScreen listScreen;
	/**
	 * The Vector shown in the list. It holds either the current page alone or the current page
	 * merged with the kept neighbour page (up to 20 entries), so its indices can differ from those
	 * of items; toAbsoluteIndex converts between them.
	 */
	private Vector itemList;
	private String listTitle;
	private byte[] splashImage;
	private boolean hasMoreAfter;
	private boolean hasMoreBefore;
	/**
	 * List position remembered while no list screen exists; preview stepping also advances this
	 * value.
	 */
	private int currentIndex;
	/**
	 * Position before the last preview step, restored when the input dialog of that step is
	 * cancelled.
	 */
	private int previousIndex;
	private int positionMode;
	/**
	 * Cleared after the first MIDI item request and the first real-audio item request of this run,
	 * so only those two requests carry fi=1.
	 */
	private boolean firstMidiFlag = true;
	private boolean firstAmrFlag = true;

	public BaseScreen dataView;
	public int volumeLevel = 50;

	public Displayable notificationView;
	public Displayable infoView;
	private TextInputDialog textDialog;
	private ContentItem pendingEntry;
	private int pendingMode;
	private String[] menuItems;
	private Command backCommand;
	private Command okCommand;
	private Command cancelCommand;
	private Command subscribeCommand;
	private Command previewBackCommand;
	private Command yesCommand;
	private Command noCommand;

	private volatile RequestWorker connection;
	/**
	 * -1 means no answer is pending. -3 is posted by retryLastRequest, -4 comes from a stopped
	 * worker, 0 means the worker is retrying, and any other value is an HTTP status code.
	 */
	private volatile int responseCode = -1;
	private volatile byte[] responseData;
	/**
	 * True when the current answer was loaded from RecordCache; such answers are not saved again
	 * and retryLastRequest leaves them alone.
	 */
	private boolean responseFromCache = false;
	/**
	 * True from sending a request until handleResponse finishes with it; most commands are ignored
	 * while it is set.
	 */
	private boolean waitingForResponse = false;
	/**
	 * Set only for order requests; while it is set the retry command does nothing.
	 */
	private boolean requestSent = false;
	private boolean wideAmr = false;
	private boolean colorSupported = false;
	/**
	 * 0 until the first successful listing or menu answer, 1 afterwards. Stage 0 changes the
	 * request format, the wait text and the error handling.
	 */
	private int stage = 0;

	/**
	 * Items of the page parsed last; previousItems holds the neighbouring page kept for merging.
	 */
	private ContentItem[] items;
	private ContentItem[] previousItems;
	private Stack historyStack = new Stack();
	SubscriptionRequest pendingSubscription = null;

	/**
	 * Type of the request in flight, read later by the response handler: 1 going back, 3 and 4
	 * next and previous batch, 5 order, 8 and 9 reloads, 10 and 11 polls. Item requests take the
	 * mode handed to requestItem.
	 */
	private int requestType;
	/**
	 * 2 marks a request whose traffic counts toward the auto-update data limit; 1 is used for a
	 * plain refresh of the current item.
	 */
	private int requestKind;
	/**
	 * Set when an offer request is sent with a variant. The next 200 answer clears it, and if that
	 * answer is a refusal it also drops the offer state.
	 */
	private boolean pendingExtraRequest = false;
	private int previousRequestType;
	/**
	 * Offset of the page held in previousItems, or -1 when no page is kept.
	 */
	private int previousIndexMark = -1;
	private boolean previousHasMore;
	private boolean previousHasPrevious;
	/**
	 * Type of the item opened last, or 0 after list navigation. 0 selects the "r" listing
	 * function, and 33 changes the order confirmation text.
	 */
	private int lastContentType = 0;

	int marketId;
	/**
	 * Auto-update allowance in kilobytes, taken from "mkr"; exceedsDataLimit compares
	 * bytesDownloaded against it.
	 */
	int dataLimitKb;
	/**
	 * Rough traffic estimates: each request adds its URL length plus 500, and each answer adds its
	 * body length plus 500.
	 */
	int bytesSent;
	int bytesDownloaded;

	Timer autoUpdateTimer;
	/**
	 * Set when RecordCache reported the entry as stale; a stale batch is not kept as
	 * previousItems.
	 */
	boolean cacheStale;
	/**
	 * Text for the share menu entry, taken from "Ss"; when it is null the entry is not offered.
	 */
	String sharingText;
	boolean sharingIncludesUser;

	/**
	 * URL and retry count of the last network send; delayed task 2 uses them to repeat it.
	 */
	private String lastUrl = null;
	private int lastRetries = 0;
	private boolean noContentFlag;

	/**
	 * Non-null while a delayed task is pending; scheduleDelayedTask drops new tasks until the
	 * pending one fires.
	 */
	Timer retryTimer = null;

	/**
	 * Reports a failed check with a debug alert on the current screen instead of throwing. It
	 * returns the condition so callers can carry on or branch on it.
	 */
	public boolean checkCondition(boolean cond) {
	
		if (!cond) {
			notificationView = new AlertDialog(this,
					getCurrentScreen(),
					"DEBUG",
					"System error V0099."
					);
		}
		
		return cond;
		
	}

	/**
	 * Same as checkCondition, but puts the given message into the alert text.
	 */
	public boolean assertCondition(boolean cond, String message) {
	
		if (!cond) {
			notificationView = new AlertDialog(this,
					getCurrentScreen(),
					"DEBUG",
					"Assert failed: "+message
					);
		}
		
		return cond;
		
	}

	public synchronized void logMessage(String s) {
		logError(s, null);
	}

	/**
	 * Forwards to the logger when one is set; otherwise prints to System.err, appending the
	 * throwable only when it is non-null.
	 */
	public synchronized void logError(String s, Throwable t) {

		if (logger != null) {
			logger.log(s, t);
		} else {
			System.err.println(t == null ? s : s + " " + t);
		}

	}


	/**
	 * getAppProperty reads the attribute from the application descriptor or manifest.
	 * commandAction compares commands by identity, so backCommand, cancelCommand and
	 * previewBackCommand must stay separate objects even though they share a label and a type.
	 */
	public Midlet() {

		String tempUrl = this.getAppProperty("X-CALRELIN-URL");
		if (tempUrl != null) {
			this.serverUrl = tempUrl;
		}

		backCommand = new Command("Takaisin", Command.BACK, 1);
		okCommand = new Command("OK", Command.OK, 1);
		cancelCommand = new Command("Takaisin", Command.BACK, 1);
		subscribeCommand = new Command("Tilaa", Command.OK, 1);
		previewBackCommand = new Command("Takaisin", Command.BACK, 1);
		yesCommand = new Command("Kyllä", Command.OK, 1);
		noCommand = new Command("Ei", Command.BACK, 1);

	}

	/**
	 * Picks the large or small splash by screen width: a 176-pixel-wide screen gets
	 * "/res/splashL.png" and a 128-pixel one gets "/res/splashS.png". It reads deviceInfo, so it
	 * only works once startApp has created it.
	 */
	void loadSplashImage() {

		StringBuffer s = new StringBuffer();
		s.append("/res/splash");

		if (deviceInfo.getScreenWidth() >= 176) {
			s.append("L");
		} else {
			s.append("S");
		}

		s.append(".png");

		splashImage = Utils.readResource(s.toString());

	}

	/**
	 * Builds a new ListScreen from the remembered fields; closePreview relies on this to restore
	 * the list after a preview dropped it. The splash is loaded only on the first call, with empty
	 * text, so only the splash shows until the first answer arrives.
	 */
	protected void showContentList() {
	
		listScreen = new ListScreen(this);

		if (needsSplash) {
			loadSplashImage();
			listScreen.setEmptyText("");
			needsSplash = false;
		}

		listScreen.setBackCommand(backCommand);
		listScreen.setCommandListener(this);
		boolean isRootDirectory = false;

		// The list counts as root when there is no history yet or when the top entry has the empty
		// path.
		if (historyStack.empty() || ((NavigationInfo) historyStack.peek()).path.equals("")) {
			isRootDirectory = true;
		}

		int totalCount = 0;

		if (!historyStack.empty()) {
			totalCount = ((NavigationInfo) historyStack
					.peek()).totalCount;
		}

		listScreen.setItems(itemList, totalCount,
				hasMoreBefore, hasMoreAfter, isRootDirectory);
		listScreen.setHeading(listTitle);
		listScreen.setSplashImage(splashImage);

		// The position is applied only when there is content; an empty directory leaves the list
		// at its default position.
		if (itemList != null) {
			listScreen.setPosition(currentIndex, positionMode);
		}

	}

	/**
	 * Keeps the data in fields even when no list screen exists, so showContentList can rebuild the
	 * list after a preview.
	 */
	protected void updateContentList(String title, Vector v, int totalCount,
			boolean hasMoreBefore, boolean hasMoreAfter,
			boolean isRootDir) {

		listTitle = title;
		itemList = v;
		this.hasMoreBefore = hasMoreBefore;
		this.hasMoreAfter = hasMoreAfter;

		if (listScreen != null) {
			listScreen.setItems(itemList, totalCount,
					this.hasMoreBefore, this.hasMoreAfter, isRootDir);
			listScreen.setHeading(listTitle);
		}

	}

	/**
	 * While a preview is shown listScreen is null, so the remembered currentIndex stands in for
	 * the list position.
	 */
	protected int getListPosition() {

		int curIdx = 0;

		if (listScreen != null) {
			curIdx = listScreen.getPosition();
		} else {
			curIdx = currentIndex;
		}

		return curIdx;

	}

	/**
	 * Records the position and mode so that a list rebuilt later starts at the same entry.
	 */
	protected void setListPosition(int index, int mode) {
	
		currentIndex = index;
		positionMode = mode;

		if (listScreen != null) {
			listScreen.setPosition(index, mode);
		}
		
	}

	/**
	 * Order matters here. deviceInfo must exist before showContentList loads the splash. The list
	 * screen, worker and cache must exist before the first request, because requestContentList
	 * shows its wait text on the current screen and reads the cache. After pauseApp has released
	 * the worker and the cache, a resumed start recreates them and only restarts the auto-update
	 * timer instead of fetching again.
	 */
	public void startApp() {

		this.display = Display.getDisplay(this);
		wideAmr = Utils.isWideAmrSupported();
		colorSupported = Utils.hasColor();

		deviceInfo = ScreenLayout.create(this);
		session = new SettingsStore(this);

		showContentList();
		display.setCurrent(listScreen);

		connection = new RequestWorker(this);
		contentCache = new RecordCache(this);

		if (stage == 0) {
			requestContentList("", 0, 0, null);
		} else if (!historyStack.empty()) {
			scheduleAutoUpdate();
		}

	}

	public void pauseApp() {
		releaseResources();
	}

	public void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
		releaseResources();
	}

	public void exitApp() {
		releaseResources();
		notifyDestroyed();
	}

	/**
	 * Shared by pause, destroy and exit. The timers are stopped first so no tick fires into a
	 * stopped worker. The cache store is deleted, so cached listings do not survive a pause.
	 * session is used without a check, which holds once startApp has run.
	 */
	private void releaseResources() {
	
		if (retryTimer != null) {
			retryTimer.cancel();
		}
		cancelAutoUpdate();

		stopPlayer();
		session.save();

		if (dataView != null) {
			dataView.deactivate();
			dataView = null;
		}

		if (connection != null) {
			connection.stop();
			connection = null;
		}

		if (contentCache != null) {
			contentCache.deleteStore();
			contentCache = null;
		}
	
	}

	/*
	 * Palauttaa valitun listarivin indeksin items-taulukossa.
	 */
	private int getCurrentItemIndex() {
		return toAbsoluteIndex(-1);
	}

	/*
	 * Muuntaa listan indeksin items-taulukon indeksiksi. Negatiivinen arvo
	 * tarkoittaa listan nykyistä sijaintia.
	 */
	private int toAbsoluteIndex(int i) {
	
		// java.util.Stack.peek throws EmptyStackException on an empty history, so this needs at
		// least one parsed listing.
		NavigationInfo ni = (NavigationInfo) historyStack.peek();

		if (i < 0) {
			i = getListPosition();
		}

		int index = -1;

		// A list longer than items means two pages are merged. With the kept page at offset 20 and
		// the current page at 30, the kept page comes first, so list position 13 maps to items[3].
		// With the kept page at 40 and the current page at 30, the current page comes first and
		// positions map unchanged.
		if (itemList.size() > items.length) {

			if (ni.offset == previousIndexMark + 10) {
				index = i - 10;
			} else if (ni.offset == previousIndexMark - 10) {
				index = i;
			} else {
				assertCondition(false, "Invalid index");
			}

		} else {
			index = i;
		}

		return index;
	
	}

	/**
	 * Called just before a new listing is parsed. After a batch load (3 or 4) from a source that
	 * is not stale, the outgoing page is kept with its offset and flags so buildContentList can
	 * merge it with the new page; otherwise nothing is kept. items is cleared because
	 * parseContentList replaces it.
	 */
	private void saveNavigationState() {
	
		previousRequestType = requestType;

		if ((requestType == 3 || requestType == 4) && !cacheStale) {

			previousItems = items;

			NavigationInfo ni = (NavigationInfo) historyStack.peek();
			previousIndexMark = ni.offset;
			previousHasMore = ni.hasMore;
			previousHasPrevious = ni.hasPrevious;

		} else {
			previousItems = null;
			previousIndexMark = -1;
			previousHasMore = false;
			previousHasPrevious = false;
		}

		items = null;
	
	}

	/**
	 * Swaps the current page and the kept page, including the offset and the more/previous flags
	 * stored in the top history entry. This lets indices on the other half of a merged list
	 * resolve into items; a second call restores the original state.
	 */
	public void restoreNavigationState(int pageRequestType) {
	
		previousRequestType = pageRequestType;

		NavigationInfo ni = (NavigationInfo) historyStack.peek();

		ContentItem[] currentItems = items;
		int oldIndexMark = ni.offset;
		boolean oldHasMore = ni.hasMore;
		boolean oldHasPrevious = ni.hasPrevious;

		items = previousItems;
		ni.offset = previousIndexMark;
		ni.hasMore = previousHasMore;
		ni.hasPrevious = previousHasPrevious;

		previousItems = currentItems;
		previousIndexMark = oldIndexMark;
		previousHasMore = oldHasMore;
		previousHasPrevious = oldHasPrevious;
	
	}

	public void goToNextPage() {
		goNextItem(false);
	}

	/**
	 * Steps the preview to the next playable entry, meaning one with a positive id (folders carry
	 * -1). afterBatchLoad is true when handleResponse calls back after a page loaded while the
	 * preview was open. The position then already points at the first new entry, so the search
	 * starts at that entry rather than after it: a next batch sets the position to 10, i drops to
	 * 9, and the loop checks entry 10 first.
	 */
	public void goNextItem(boolean afterBatchLoad) {

		assertCondition(dataView != null, "Preview is not active");

		NavigationInfo ni = (NavigationInfo) historyStack.peek();

		logMessage("MORE: " + ni.hasMore + ", PREV: " + ni.hasPrevious);

		// With no later playable entry on screen and no more pages on the server, stepping forward
		// simply closes the preview.
		if (!afterBatchLoad && !hasNextItem() && !ni.hasMore) {
			closePreview();
			return;
		}

		// Moving from entry 9 to entry 10 of a merged 20-entry list crosses into the other page,
		// so the pages are swapped first.
		if (!afterBatchLoad && itemList.size() > 10 && currentIndex == 9) {
			restoreNavigationState(3);
		}

		int i = currentIndex;
		int itemIndex = toAbsoluteIndex(i);

		if (afterBatchLoad) {
			i--;
		}

		ContentItem item = null;

		for (int limit = itemList.size(); i + 1 < limit; ++i) {
		
			itemIndex = toAbsoluteIndex(i + 1);
			item = items[itemIndex];

			// Entries without a positive id are skipped.
			if (item.duration > 0) {
				break;
			}

			item = null;
		
		}

		if (item != null) {
		
			previousIndex = currentIndex;
			currentIndex = i + 1;

			// Audio entries are remembered so that, when the sample arrives, handleContentMessage
			// can store the item as queuedItem for the order prompt.
			if (item.position == 1
					|| item.position == 10) {
				pendingAudioItem = item;
			}

			openItem(item, 6, null);
		
		} else if (((NavigationInfo) historyStack.peek()).hasMore) {
			// The answer comes back through handleResponse, which sees the preview still open and
			// calls goNextItem(true) to continue.
			loadNextBatch();
		} else {
			closePreview();
			waitingForResponse = false;
		}
	
	}

	public void goToPreviousPage() {
		goPreviousItem(false);
	}


	/**
	 * Mirrors goNextItem. With afterBatchLoad, the loop's pre-decrement starts at the current
	 * entry: a previous batch sets the position to 9, i becomes 10, and entry 9 is checked first.
	 */
	public void goPreviousItem(boolean afterBatchLoad) {
	
		assertCondition(dataView != null, "Preview is not active");

		NavigationInfo ni = (NavigationInfo) historyStack.peek();

		if (!hasPreviousItem() && !ni.hasPrevious) {
			closePreview();
			return;
		}

		// Moving from entry 10 back to entry 9 crosses the page boundary of a merged list.
		if (itemList.size() > 10 && currentIndex == 10) {
			restoreNavigationState(4);
		}

		int i = currentIndex;
		int itemIndex = toAbsoluteIndex(i);

		if (afterBatchLoad) {
			i++;
		}

		ContentItem item = null;

		while (--i >= 0) {
		
			itemIndex = toAbsoluteIndex(i);
			item = items[itemIndex];

			if (item.duration > 0) {
				break;
			}

			item = null;
		
		}

		if (item != null) {
		
			previousIndex = currentIndex;
			currentIndex = i;

			if (item.position == 1
					|| item.position == 10) {
				pendingAudioItem = item;
			}

			openItem(item, 7, null);
		
		} else if (((NavigationInfo) historyStack.peek()).hasPrevious) {
			loadPreviousBatch();
		} else {
			closePreview();
		}
	
	}

	/**
	 * Builds the order confirmation form in infoView. The item is the one whose audio is playing
	 * when a player exists, otherwise the selected list entry. The label depends on the type code,
	 * and type 100 gets only a confirmation prefix without the price wording.
	 */
	public void showSubscribePrompt() {
	
		ContentItem item = null;

		if (hasPlayer()) {
			item = queuedItem;
		} else {
			item = items[getCurrentItemIndex()];
		}

		StringBuffer info = new StringBuffer();

		if (item.position == 2) {

			info.append("Tilaa taustakuva ");
			info.append(item.subtitle);

		} else if (item.position == 36
				|| item.position == 37) {

			info.append("Tilaa teema ");
			info.append(item.subtitle);

		} else if (item.position == 20) {

			info.append("Tilaa video ");
			info.append(item.subtitle);

		} else if (item.position == 30) {

			info.append("Tilaa animaatio ");
			info.append(item.subtitle);

		} else if (item.position == 33) {

			info.append("Tilaa multimediaviesti ");
			info.append(item.subtitle);

		} else if (item.position == 3) {

			info.append("Tilaa Java-peli ");
			info.append(item.subtitle);

		} else if (item.position == 4) {

			info.append("Tilaa Java-sovellus ");
			info.append(item.subtitle);

		} else if (item.position == 1 
				|| item.position == 10) {

			if (item.position == 1) {
				info.append("Tilaa moniääninen soittoääni ");	
			} else {
				info.append("Tilaa aito ääni ");
			}

			if (item.address.equals("")) {
				info.append(item.subtitle);
			} else {
				info.append(item.address);
				info.append(": ");
				info.append(item.subtitle);
			}

		} else if (item.position == 100) {

			info.append("Vahvista tilaus: ");

		} else {
			assertCondition(false, "Unexpected file type");
		}

		if (item.position != 100) {
			info.append(". Hinta ");
		}

		StringBuffer number = new StringBuffer();
		int price = item.price;

		// Prices are in cents. 250 gives "2,50", and 105 gives "1,05" because a one-digit
		// remainder is padded with a zero. 0 gives a zero price without the billing sentence.
		if (price == 0) {
			number.append("0 €.");
		} else {
		
			int major = price / 100;
			int minor = price % 100;
			String cents = Integer.toString(minor);

			number.append(major);
			number.append(",");

			if (cents.length() == 1) {
				number.append('0');
			}

			number.append(cents);

			number.append(" €. Veloitetaan matkapuhelinlaskulla.");
		
		}

		info.append(number);

		infoView = new CommandForm(
				this,
				"Tone Corner",
				new String(info),
				subscribeCommand, previewBackCommand
				);
		
	}

	/**
	 * Places an order for the prompted item. For an item the listing flagged for SMS ordering,
	 * while SMS is on, a text message goes out first. The order is then confirmed over HTTP with
	 * function "b", the item id, the user id and the launch count.
	 */
	private void sendSubscription() {
	
		ContentItem item = null;

		if (hasPlayer()) {
			item = queuedItem;
		} else {
			item = items[getCurrentItemIndex()];
		}

		int itemId = item.duration;
		String generatedId = null;

		if (smsEnabled && item.favorite) {

			String number = null;
			
			// The item's own number takes precedence over the default from the menu answer; with
			// neither, the order stops with an error dialog.
			if (item.name != null && !item.name.equals("")) {
				number = item.name;
			} else {
				number = smsAddress;
			}

			if (number == null) {
			
				notificationView = new ErrorDialog(this,
						dataView, "Tone Corner",
						"Palveluvirhe.");
						
				return;
			
			}

			// A one-off identifier: the MD5 hex digest of the user id and the current time. It
			// goes into both the SMS and the gi parameter so the two can be matched.
			generatedId = Md5Hasher.md5Hex(new StringBuffer()
					.append(session.value).append(System.currentTimeMillis())
					.toString());

			StringBuffer messageText = new StringBuffer();

			// For external SMS the message is the item's configured text as is. Otherwise it is
			// the prefix, the item text, the identifier, the item id and a trailing " J": prefix
			// "ABC", empty item text and id 123 give "ABC <identifier> 123 J".
			if (item.selected) {
				assertCondition(item.artist != null,
						"Configuration error (EXTERNAL SMS)");
				messageText.append(item.artist);
			} else {
			
				messageText.append(smsPrefix);
			
				if (item.artist != null && !item.artist.equals("")) {
					messageText.append(item.artist);
				}
			
				if (messageText.length() > 0) {
					messageText.append(" ");
				}
			
				messageText.append(generatedId);
				messageText.append(" ");
				messageText.append(itemId);
				messageText.append(" J");
			
			}

			if (!sendSms(number, new String(
					messageText))) {
				notificationView = new ErrorDialog(this,
						dataView,
						"Tone Corner",
						"Tilaus epäonnistui.");

				return;
			}

			// An external confirm-type order (type 100) is complete with the SMS unless the
			// pending offer asks for confirmation, in which case the HTTP step follows.
			if (item.position == 100 && item.selected
					&& !pendingSubscription.confirm) {
				return;
			}
		}

		StringBuffer urlBuffer = new StringBuffer(serverUrl);

		// Priced items are sent to a different server path.
		if (item.price > 0) {
			replaceProgPath(urlBuffer, "/sg3");
		}

		urlBuffer.append("?").append("f").append("=").append("b");
		urlBuffer.append("&").append("i").append("=").append(itemId);
		urlBuffer.append("&").append("ui").append("=").append(session.value);
		urlBuffer.append("&").append("si").append("=").append(
				session.launchCount);

		if (generatedId != null) {
			urlBuffer.append("&").append("gi").append("=").append(generatedId);
		}

		String requestUrl = new String(urlBuffer);
		requestType = 5;

		if (hasPlayer()) {
			stopPlayer();
		}

		showWaitMessage("Hetkinen...");
		waitingForResponse = true;
		// requestSent makes the retry command a no-op while the order is in flight.
		requestSent = true;

		sendHttpRequest(requestUrl, 1);

	}

	/**
	 * Dispatches commands by identity. Volume keys act even during a request; the other commands
	 * need an idle state and a completed first load.
	 */
	public void commandAction(Command command, Displayable displayable) {

		// During a request the retry command cancels it through retryLastRequest, except when the
		// request is an order.
		if (waitingForResponse && command == ListScreen.retryCommand) {
		
			if (!requestSent) {
				retryLastRequest();
			}
		
			return;
		
		}

		if (hasPlayer()) {

			if (command == ListScreen.volumeUpCommand) {

				audioPlayer.adjustVolume(10);
				listScreen.refresh();
				
				return;
			
			} else if (command == ListScreen.volumeDownCommand) {
			
				audioPlayer.adjustVolume(-10);
				listScreen.refresh();
				
				return;
			
			}
		
		}

		// komentoja ei käsitellä pyynnön ollessa kesken
		if (!waitingForResponse && stage != 0) {

			// Clearing this here means an audio item is remembered only by the open and step
			// paths, which set it again.
			pendingAudioItem = null;

			if (command == backCommand) {
			
				// Back first stops a playing sample and stays in the list; only when no player
				// exists does it navigate up.
				if (hasPlayer()) {
					stopPlayer();
					listScreen.refresh();
				} else {
					goBack();
				}
			
				return;
			
			} else if (command == ListScreen.menuCommand) {
				showMainMenu(null);
			} else if (command == ListScreen.openCommand) {

				int idx = getCurrentItemIndex();
				ContentItem item = items[idx];

				NavigationInfo ni = (NavigationInfo) historyStack
						.peek();
				// Stored in the history entry so that returning to this directory selects the same
				// entry again.
				ni.selectedIndex = idx;

				if (item.position == 1
						|| item.position == 10) {
					pendingAudioItem = item;
				}

				openItem(item, 0, null);
			
			} else if (command == ListScreen.subscribePromptCommand) {
				showSubscribePrompt();
			} else if (command == ListScreen.prevBatchCommand) {
				loadPreviousBatch();
			} else if (command == ListScreen.nextBatchCommand) {
				loadNextBatch();

			} else if (command == okCommand) {
			
				this.display
						.setCurrent(getCurrentScreen());
			
				// Only showOfferDialog sets pendingInput, so it tells which flow opened the text
				// dialog; the typed text is sent back into that flow.
				if (pendingInput != null) {

					showOfferDialog(
							this.offerCode,
							this.selectionIndex,
							this.offerNumber,
							this.pendingOffer,
							textDialog.getString()
							);

				} else {

					openItem(
							this.pendingEntry,
							this.pendingMode,
							textDialog.getString()
							);

				}
			
				pendingInput = null;
				textDialog = null;
				pendingEntry = null;
			
			} else if (command == cancelCommand) {
			
				this.display
						.setCurrent(getCurrentScreen());
			
				getCurrentScreen().refresh();
			
				// Cancelling the input for a preview step undoes the position change that
				// goNextItem or goPreviousItem already made.
				if (pendingInput == null
						&& (this.pendingMode == 6 || this.pendingMode == 7)) {
					this.currentIndex = this.previousIndex;
				}
			
				pendingInput = null;
				textDialog = null;
				pendingEntry = null;

			} else if (command == subscribeCommand) {
			
				infoView = null;
				this.display
						.setCurrent(getCurrentScreen());
			
				getCurrentScreen().refresh();
			
				sendSubscription();
			
			} else if (command == previewBackCommand) {
			
				infoView = null;
				this.display
						.setCurrent(getCurrentScreen());
			
				getCurrentScreen().refresh();
			
			} else if (command == yesCommand) {
				exitApp();
			} else if (command == noCommand) {

				infoView = null;
				assertCondition(dataView != null, "Preview does not exist");
				this.display.setCurrent(dataView);

				getCurrentScreen().refresh();

			}
		
		}
		
	}

	/*
	 * Haetaan hakemiston seuraavat 10 kohdetta.
	 */
	private void loadNextBatch() {
	
		NavigationInfo ni = (NavigationInfo) historyStack.peek();

		int offset = ni.offset + 10;

		// Clamped so the last page is full. Offset 10 in a total of 25 asks for 20, while offset
		// 20 would give 30 and is pulled back to 15.
		if (offset >= ni.totalCount) {
			offset = ni.totalCount - 10;
		}

		lastContentType = 0;
		requestContentList(ni.path, offset, 3, sessionTag);

	}

	/*
	 * Haetaan hakemiston edelliset 10 kohdetta.
	 */
	private void loadPreviousBatch() {
	
		NavigationInfo ni = (NavigationInfo) historyStack.peek();

		int offset = ni.offset - 10;

		// Offset 5 would give -5, so the request asks for 0.
		if (offset < 0) {
			offset = 0;
		}

		lastContentType = 0;
		requestContentList(ni.path, offset, 4, sessionTag);

	}

	/**
	 * Opens a folder or an item. An item carrying a prompt (genre) first shows a text dialog,
	 * whose OK command calls back here with the typed text. A folder (negative id) requests a
	 * child listing whose path is the parent path plus "/" and the title: "a" and "b" give "a/b",
	 * and at the root the path is just "b". Other items go to requestItem, with the typed text
	 * kept in selectionData.
	 */
	private void openItem(ContentItem item, int requestType, String selectionData) {
	
		/*
		 * Ei ole syötteen lähetystä. Avataan syötteen kysymys, joka
		 * lähetetään pyyntöön "s"-parametrina.
		 */
		
		if (selectionData == null && item.genre != null) {
		
			pendingEntry = item;
			pendingMode = requestType;
			
			textDialog = new TextInputDialog(this, listScreen,
					item.genre, okCommand, cancelCommand,
					TextField.ANY);
		} else {

			NavigationInfo ni = (NavigationInfo) historyStack.peek();
			offerCode = null;
			lastContentType = item.position;

			if (item.duration < 0) {
			
				int offset = 0;
				StringBuffer pathBuffer = new StringBuffer();
				
				if (!ni.path.equals("")) {
					pathBuffer.append(ni.path);
					pathBuffer.append('/');
				}
			
				pathBuffer.append(item.title);
				String path = new String(pathBuffer);
			
				requestContentList(path, offset, pendingMode,
						selectionData);
			
			} else {
			
				this.selectionData = selectionData;
				requestItem(item, pendingMode, 0);
			
			}
		
		}
		
	}

	/**
	 * Back navigation. The top entry is popped only to look at its parent and is then pushed back,
	 * because parseContentList replaces the entries when the parent listing arrives. At the root,
	 * a delayed task asks whether to exit.
	 */
	private void goBack() {

		sessionTag = null;

		if (historyStack.empty()) {
		
			exitApp();
			return;
		
		}

		NavigationInfo previousInfo = null;
		NavigationInfo currentInfo = (NavigationInfo) historyStack.pop();

		if (!historyStack.empty()) {
			previousInfo = (NavigationInfo) historyStack.peek();
		}

		historyStack.push(currentInfo);

		if (previousInfo == null) {
			scheduleDelayedTask(1);
		} else {
			lastContentType = 0;
			requestContentList(previousInfo.path, previousInfo.offset,
					1, null);
		}

	}

	/**
	 * Builds a listing URL and serves it from RecordCache when possible. At stage 0 the request
	 * uses function "c" with a version number; later requests use "r" while lastContentType is 0
	 * and "d" otherwise. An empty path and a zero offset are left out of the query. A cache hit is
	 * delivered as a 200 answer through callSerially, the same route as a network answer, so
	 * handleResponse needs no separate path.
	 */
	private void requestContentList(String requestPath, int offset, int requestType, String selectionData) {

		boolean isDynamicOnly = lastContentType == 0;
		this.requestType = requestType;
		requestKind = 0;

		StringBuffer urlBuffer = new StringBuffer(serverUrl);

		if (stage == 0) {
		
			urlBuffer.append("?").append("f").append("=");
			urlBuffer.append("c").append("&").append("v")
					.append("=").append("436");
		
		} else {
		
			urlBuffer.append("?").append("f").append("=");
			urlBuffer.append(isDynamicOnly ? "r" : "d");
		
		}

		if (!requestPath.equals("")) {
			urlBuffer.append("&").append("n").append("=").append(
					RequestWorker.urlEncode(requestPath));
		}

		if (offset > 0) {
			urlBuffer.append("&").append("o").append("=")
					.append(offset);
		}

		if (selectionData != null) {
			urlBuffer.append("&").append("s").append("=").append(
					RequestWorker.urlEncode(selectionData));
		}

		urlBuffer.append("&").append("ui").append("=").append(session.value);
		urlBuffer.append("&").append("si").append("=").append(
				session.launchCount);

		// Kept for paging and caching within this directory.
		sessionTag = selectionData;
		String sendUrl = new String(urlBuffer);
		cacheStale = false;
		DialogResult cacheStatus = new DialogResult();
		byte[] cachedResponse = contentCache.load(requestPath, offset,
				selectionData, cacheStatus);

		if (cacheStatus.stale) {
			cacheStale = true;
		}

		waitingForResponse = true;

		if (cachedResponse != null) {
		
			responseFromCache = true;
			responseCode = HttpConnection.HTTP_OK;
			responseData = cachedResponse;
			taskType = 1;

			showWaitMessage("Hetkinen...");
			display.callSerially(this);
		
		} else {

			responseFromCache = false;
			// Both stages use one retry; only the wait text differs, and the first load shows a
			// connection message.
			int retries = 0;

			if (stage != 0) {
			
				retries = 1;
				showWaitMessage("Hetkinen...");
			
			} else {
			
				retries = 1;
				showWaitMessage("Yhteys muodostuu...");
			
			}

			retryCount = 0;
			sendHttpRequest(sendUrl, retries);
		
		}

	}

	/*
	 * Kohdetyyppiset pyynnöt käsitellään tässä.
	 */
	private void requestItem(ContentItem item, int mode, int kind) {

		// The offer state set by showOfferDialog applies only to a type-200 item.
		MenuItem offerInfo = pendingOffer;
		ItemData offer = null;

		if (item.position == 200
				&& offerInfo != null && offerInfo.offer != null) {
			offer = offerInfo.offer;
		}

		String smsToken = null;

		// An offer of type 3 is ordered by SMS first when SMS is on. External offers send their
		// text as is. Other offers send the prefix, the text, a fresh MD5 identifier, 0 and " J",
		// and the identifier is repeated in the gi parameter.
		if (offer != null
				&& offer.type == 3
				&& smsEnabled) {

			StringBuffer messageBuffer = new StringBuffer();

			if (offer.external) {
				messageBuffer.append(offer.text);
			} else {
			
				smsToken = Md5Hasher.md5Hex(new StringBuffer()
						.append(session.value).append(
								System.currentTimeMillis()).toString());

				messageBuffer.append(smsPrefix);
				messageBuffer.append(offer.text);

				if (messageBuffer.length() > 0) {
					messageBuffer.append(" ");
				}

				messageBuffer.append(smsToken);
				messageBuffer.append(" ");
				messageBuffer.append(0);
				messageBuffer.append(" J");
			
			}

			String messageText = new String(messageBuffer);
			String number = null;

			// An empty offer address falls back to the default SMS number.
			if (pendingOffer.offer.address.length() != 0) {
				number = pendingOffer.offer.address;
			} else {
				number = smsAddress;
			}

			if (!sendSms(number, messageText)) {
			
				notificationView = new ErrorDialog(this,
						dataView, "Tone Corner",
						"Tilaus epäonnistui.");
						
				return;
			
			}
		
		}

		requestKind = kind;
		responseFromCache = false;
		StringBuffer urlBuffer = new StringBuffer(serverUrl);

		// Offers with a variant go to one of two other server paths. They also mark the next
		// answer as an extra request, so a refusal can reset the offer state.
		if (offer != null && offer.variant > 0) {

			pendingExtraRequest = true;

			if (offer.serviceType == 1) {
				replaceProgPath(urlBuffer, "/sg3");
			} else {
				replaceProgPath(urlBuffer, "/sg2");
			}

		}

		urlBuffer.append("?").append("f").append("=").append("d");

		// Offer parameters are sent only after showOfferDialog set a code: sc carries the code and
		// se carries the selection index prefixed with "s".
		if (item.position == 200
				&& offerCode != null) {

			urlBuffer.append("&").append("sc")
					.append("=").append(
							RequestWorker.urlEncode(offerCode));

			urlBuffer.append("&").append("se").append("=s")
					.append(selectionIndex);

			urlBuffer.append("&").append("No").append("=")
					.append(offerNumber);

			if (offer != null) {
			
				urlBuffer.append("&").append("Vp").append("=")
						.append(offer.variant);

				urlBuffer.append("&").append("Vb").append("=")
						.append(offer.type);

				urlBuffer.append("&").append("Vc").append("=")
					.append(RequestWorker.urlEncode(offer.codeParam));

				urlBuffer.append("&").append("Vt").append("=")
					.append(RequestWorker.urlEncode(offer.textParam));

				if (smsToken != null) {
					urlBuffer.append("&").append("gi")
							.append("=").append(smsToken);
				}
			
			}
		
		}

		urlBuffer.append("&").append("i").append("=")
			.append(item.duration);
		urlBuffer.append("&").append("li").append("=")
			.append(item.rating);
		urlBuffer.append("&").append("lo").append("=")
			.append(item.count);

		// Only the first MIDI item request and the first real-audio item request after start carry
		// fi=1.
		boolean isFirstItem = false;
		
		if (item.position == 1
				&& firstMidiFlag) {

			isFirstItem = true;
			firstMidiFlag = false;
		} else if (item.position == 10
				&& firstAmrFlag) {

			isFirstItem = true;
			firstAmrFlag = false;
		}

		if (isFirstItem) {
		
			urlBuffer.append("&").append("fi").append("=1");
			
		}

		urlBuffer.append("&").append("ui").append("=")
				.append(session.value);
		urlBuffer.append("&").append("si").append("=")
				.append(session.launchCount);

		if (selectionData != null) {
		
			urlBuffer.append("&").append("s").append("=")
					.append(RequestWorker.urlEncode(selectionData));

		}

		String requestUrl = new String(urlBuffer);
		// Set after the URL is built, so the byte counting in sendHttpRequest sees the new type.
		requestType = mode;

		retryCount = 0;
		showWaitMessage("Hetkinen...");
		waitingForResponse = true;
		sendHttpRequest(requestUrl, 1);
		
	}

	/*
	 * RequestWorker kutsuu tätä, kun vastaus tai virhekoodi on saatu.
	 */
	public void onResponse(int responseCode, byte[] responseData) {
	
		// a stopped worker's answer is dropped before it can overwrite the next request's answer
		if (responseCode == -4) {
			return;
		}

		// This runs on the worker's thread. The answer is stored in volatile fields and handed to
		// run on the event thread, so UI objects are touched only there; a second answer arriving
		// before run executes overwrites the first.
		Utils.turnOnLights();

		this.responseCode = responseCode;
		this.responseData = responseData;
		taskType = 1;
		display.callSerially(this);
		
	}

	/*
	 * display.callSerially(midlet) suorittaa Midlet.run()-metodin, kun vastaus
	 * on saatu.
	 */
	public void run() {
	
		switch (taskType) {

		case 1:
			handleResponse();
			break;

		default:
			assertCondition(false, "Invalid function");
			break;
		
		}
		
	}

	/**
	 * Processes the answer stored by onResponse or by a cache hit. Pseudo-codes are filtered
	 * first. 200, 403 and 302 are parsed or reported as refusals, and other codes open retry or
	 * error dialogs. At the end the answer fields are cleared and the busy state is released,
	 * unless a follow-up request was sent.
	 */
	private void handleResponse() {
	
		if (responseData != null) {

			// Each answer counts its body length plus 500 bytes; polls, reloads and kind-2
			// requests also count toward the data limit.
			int size = responseData.length + 500;

			bytesSent += size;

			if (requestType == 11 || requestType == 10 || requestType == 9 || requestKind == 2) {
				bytesDownloaded += size;
			}
		}

		// A -3 that arrives after the request has already finished is a late cancel and is
		// ignored.
		if (responseCode == -3 && !waitingForResponse) {
			return;
		}

		// -2 before the first load has succeeded ends the application.
		if (stage < 1 && responseCode == -2) {
			exitApp();
			return;
		}

		assertCondition(waitingForResponse, "System error V0002");

		// 0 means the worker is retrying; only the status text changes, and the request stays
		// pending.
		if (responseCode == 0) {
		
			retryCount++;

			showWaitMessage(retryCount == 1 ? "Uusi yritys..."
					: "Uusi yritys......");

			return;
		
		}

		boolean previewWasShowing = isPreviewShowing();
		boolean contentUpdated = false;
		boolean followUpRequestSent = false;
		boolean overPort = false;

		// -3 skips all parsing and drops straight to the reset below, which ends the cancelled
		// request.
		if (responseCode != -3) {

			if (responseCode == 200 || responseCode == 403
					|| responseCode == 302) {
			
				boolean accessDenied = false;
			
				// 403 and 302 count as a refusal. A 200 answer to an order or an extra request is
				// also a refusal when its body contains blockedMessage.
				if (responseCode == 403 || responseCode == 302) {
					accessDenied = true;
				} else if ((requestType == 5 || pendingExtraRequest) && blockedMessage != null && new String(responseData).indexOf(blockedMessage) >= 0) {
					accessDenied = true;
				}

				if (pendingExtraRequest) {
				
					if (accessDenied) {
						
						offerCode = null;
						pendingInput = null;
						pendingOffer = null;
						selectionData = null;
						
					}
					
					pendingExtraRequest = false;
				
				}

				if (accessDenied) {
					notificationView = new ErrorDialog(
							this,
							getCurrentScreen(),
							"Tone Corner",
							"Et voi tehdä tilausta, koska liittymässäsi on viihdepalveluiden esto."
							);
				} else {
				
					// the live view stays active through its content poll (10), whose timer goes on
					if (previewWasShowing && !requestSent && requestType != 10) {
						dataView.deactivate();
					}

					// The answer is a key-value VMessage: "s" is an error flag, an "m" of zero
					// marks a menu/config block, and "ms" selects a listing (0) or another message
					// kind.
					VMessage reader = new VMessage(responseData);
					int errorFlag = reader.getInt("s");
					int menuFlag = reader.getInt("m");
					int messageType = reader.getInt("ms");

					if (requestType == 5) {
					
						// After a confirm-type offer, the order answer shows the stored
						// confirmation content; otherwise the server text or a default text is
						// shown.
						if (pendingSubscription != null
								&& pendingSubscription.type == 100) {

							replacePreview(new ContentView(
									this,
									pendingSubscription.title,
									false,
									pendingSubscription.data,
									pendingSubscription.extra,
									null,
									null,
									null
									));

						} else {
						
							String text = reader
									.getString("m1");

							if (text == null) {
							
								if (errorFlag != 0) {
									text = "Et voi tehdä tilausta, koska matkapuhelintasi ei pystytty tunnistamaan. Yritä myöhemmin uudestaan.";
								} else {

									text = this.lastContentType == 33 ? "Tilaus on lähetetty. Multimediaviesti lähetetään puhelimeesi."
											: "Tilaus on lähetetty. Saat latauslinkin palveluviestinä. Avaa viesti ja valitse \"Lataa\". Tilaus laskutetaan onnistuneen latauksen jälkeen.";

								}
							
							}

							notificationView = new ErrorDialog(this,
									getCurrentScreen(),
									"Tone Corner", text);
						
						}
					
					} else {
					
						// The first answer that is not an order ends stage 0 and removes the
						// empty-list text shown with the splash.
						if (stage < 1) {
						
							stage = 1;
							listScreen.setEmptyText(null);
						
						}

						if (menuFlag == 0) {
						
							String text = reader
									.getString("m1");

							// A server message is shown as an alert, and processing stops here.
							if (text != null) {
							
								notificationView = new AlertDialog(this,
										listScreen,
										"Tone Corner", text);
										
								return;
							
							}

							String userId = reader
									.getString("ui");

							if (userId != null) {
								session.value = userId;
							}

							// Bit 2 of the flags enables SMS ordering.
							int flags = reader.getInt("fl");
							assertCondition(flags >= 0,
									"Configuration error (FLAGS)");

							if ((flags & 2) != 0) {
							
								smsEnabled = true;
								smsAddress = reader.getString("sS");
								smsPrefix = reader.getString("sT");

							}

							String blockMsg = reader
									.getString("sd");

							if (blockMsg != null) {
								blockedMessage = blockMsg;
							}

							// "mkr" sets the data limit in kilobytes; "Ss" and "Sa" set the share
							// text and whether the user id is appended to it.
							marketId = reader.getInt("mkt");
							dataLimitKb = reader
									.getInt("mkr");
							sharingText = reader
									.getString("Ss");
							sharingIncludesUser = 1 == reader
									.getInt("Sa");

						}

						// Message types 3 and 4 report an update check. With the error flag set,
						// type 3 fetches the directory again and type 4 fetches the current item
						// with kind 2; without it, the auto-update timer is rearmed.
						if (messageType == 3) {
						
							if (errorFlag != 0) {
							
								followUpRequestSent = true;
								requestDownload(false);
							
							} else {
								scheduleAutoUpdate();
							}
						
						} else if (messageType == 4) {
						
							if (errorFlag != 0) {
							
								followUpRequestSent = true;
								sendCurrentRequest(2);
							
							} else {
								scheduleAutoUpdate();
							}
						
						} else if (messageType == 1
								&& errorFlag == 1) {
						
							// Type 1 with flag 1 closes any preview, drops the directory's cached
							// pages and reloads it from offset 0 as type 8.
							followUpRequestSent = true;
						
							if (previewWasShowing) {
								closePreview();
							}
						
							requestDownload(true);
						
						} else {
						
							if (messageType == 0) {
							
								assertCondition(errorFlag == 0,
										"System error V0001");
								// vp=1 makes an open preview close instead of continuing to the
								// next entry.
								overPort = 1 == reader.getInt("vp");
								contentUpdated = true;
								// The outgoing page must be saved before parsing replaces items,
								// so buildContentList can merge the two.
								saveNavigationState();
								int selection = parseContentList(reader);
								buildContentList();

								// Only a new directory, not a batch, stops the player and changes
								// the background. An empty "bg" clears it and a non-empty one
								// replaces it; with no "bg", going back to the root restores the
								// default splash.
								if (requestType != 3 
										&& requestType != 4) {
								
									stopPlayer();
									NavigationInfo ni = (NavigationInfo) historyStack.peek();

									if (ni.background != null) {
									
										if (ni.background.length == 0) {
											splashImage = null;
										} else {
											splashImage = ni.background;
										}

										if (listScreen != null) {
											listScreen.setSplashImage(splashImage);
										}
									
									} else {
									
										if (requestType == 1
												&& ni.path.equals("")) {
										
											loadSplashImage();
										
											assertCondition(
													listScreen != null,
													"List is null");
										
											listScreen
													.setSplashImage(splashImage);
										}
									
									}
								
								}

								// The selection from parseContentList becomes the list position
								// (10 after a next batch, for example); the request type is passed
								// on as the position mode.
								setListPosition(selection, requestType);
								scheduleAutoUpdate();
							
							} else {
							
								assertCondition(errorFlag == 0,
										"System error V0001");

								stopPlayer();
								handleContentMessage(reader);
							
							}
						
						}
					
					}
				
				}
			
			} else {
			
				// For other codes: after the first load, the user is asked whether to retry.
				// During the first load, an unreachable session triggers delayed task 3; otherwise
				// an error alert is shown.
				if (stage >= 1) {
				
					scheduleDelayedTask(2);
				
				} else if (stage < 1 && !session.reachable) {
				
					scheduleDelayedTask(3);
				
				} else {
				
					notificationView = new AlertDialog(
							this,
							getCurrentScreen(),
							"Tone Corner",
							stage < 1 ? "Palvelinyhteys ei muodostunut. Jos ongelma jatkuu, tarkista yhteysasetuksesi."
									: "Tilapäinen häiriö. Ei yhteyttä palvelimeen."
							);
				
				}
			
				return;
			
			}
		
		}

		responseData = null;
		responseCode = -1;

		// A listing that arrived during preview stepping continues the step into the new page,
		// unless vp was set.
		if (previewWasShowing) {
		
			if (contentUpdated) {

				logMessage("Directory data received while preview active, busy: " + waitingForResponse);

				if (overPort) {
					logMessage("Coming via port");
					closePreview();
					waitingForResponse = false;
				} else {
					logMessage("Going to next content");
					goNextItem(true);
				}

			} else if (pendingSubscription == null
					|| pendingSubscription.type != 100) {

				// When a follow-up request went out, the busy flag stays set for it.
				if (followUpRequestSent) {
					requestSent = false;
					return;
				}

				showWaitMessage(null);
				waitingForResponse = false;

			} else {
				// After a confirm-type order, the pending offer is dropped.
				pendingSubscription = null;
				waitingForResponse = false;
			}

		} else {

			if (followUpRequestSent) {
				requestSent = false;
				return;
			}

			showWaitMessage(null);
			waitingForResponse = false;

		}

		requestSent = false;

	}

	/**
	 * Turns a content answer into a preview screen or an audio player, by the file type in "t".
	 * Each type reads its title and data from fixed keys. A new preview replaces an open one, and
	 * an audio answer closes an open preview and plays over the list.
	 */
	private void handleContentMessage(VMessage reader) {
	
		pendingSubscription = null;
		noContentFlag = false;

		int fileType = reader.getInt("t");
		boolean hasPreview = false;

		if (dataView != null) {
		
			assertCondition(listScreen == null, "List is not null");
			hasPreview = true;
		
		}

		BaseScreen preview = null;

		// Type 80 keeps the refresh seconds, delay flag, URL and data hash in pendingSubscription
		// for polling by autoAdvance.
		if (fileType == 80) {

			String title = reader.getString("ti");
			byte[] image = reader.getBytes("d1");
			byte[] imageAlt = reader.getBytes("d2");
			selectionData = null;

			pendingSubscription = new SubscriptionRequest();
			pendingSubscription.id = reader.getInt("id");
			pendingSubscription.type = fileType;
			pendingSubscription.title = title;
			pendingSubscription.refreshSeconds = reader
					.getInt("rf");
			pendingSubscription.delayed = reader
					.getInt("dy") == 1;
			pendingSubscription.url = reader.getString("ur");
			pendingSubscription.dataHash = reader
					.getBytes("dh");

			preview = new ContentView(
					this,
					title,
					false,
					image,
					imageAlt,
					null,
					null,
					pendingSubscription
					);

		} else if (fileType == 100) {

			// Type 100 keeps its confirmation data (d3 and d4) for display after the order
			// succeeds, along with its action label and confirm flag.
			String title = reader.getString("ti");
			byte[] image = reader.getBytes("d1");
			byte[] imageAlt = reader.getBytes("d2");

			pendingSubscription = new SubscriptionRequest();
			pendingSubscription.id = reader.getInt("id");
			pendingSubscription.type = fileType;
			pendingSubscription.title = title;
			pendingSubscription.actionLabel = reader.getString("ac");
			pendingSubscription.confirm = reader.getInt("co") == 1;
			pendingSubscription.data = reader.getBytes("d3");
			pendingSubscription.extra = reader.getBytes("d4");

			preview = new ContentView(
					this,
					title,
					true,
					image,
					imageAlt,
					null,
					null,
					pendingSubscription
					);

		} else if (fileType == 1
				|| fileType == 10) {

			// d4 is preferred over d1; with neither, the order prompt is shown instead of playing.
			byte[] audioData = reader.getBytes("d4");
			if (audioData == null) {
				audioData = reader.getBytes("d1");
			}

			if (audioData == null) {
			
				noContentFlag = true;
				showSubscribePrompt();
			
			} else {
			
				String audioFormat = null;
	
				if (fileType == 1) {
					audioFormat = "audio/midi";
				} else {
				
					// Real audio uses the server's MIME type when one is given, otherwise
					// wide-band or narrow-band AMR depending on device support.
					audioFormat = reader.getString("mi");
	
					if (audioFormat == null) {
					
						if (wideAmr) {
							audioFormat = "audio/amr-wb";
						} else {
							audioFormat = "audio/amr";
						}
	
					}
				}

				try {
				
					// The remembered list item becomes queuedItem, so order prompts refer to what
					// is playing. Any player failure drops the player again.
					queuedItem = pendingAudioItem;
					pendingAudioItem = null;
					
					if (audioPlayer != null) {
						audioPlayer.stop();
					}
					
					audioPlayer = new MidiPlayer(this, audioData, 0, audioFormat);
					audioPlayer.play();
				
				} catch (Exception e) {
					stopPlayer();
				
				}
			
			}
		
		} else if (fileType == 2) {

			byte[] image = reader.getBytes("d4");
			if (image == null) {
				image = reader.getBytes("d1");
			}

			preview = new ImageScreen(this, image);

		} else if (fileType == 30) {

			String title = reader.getString("ti");
			byte[] image = reader.getBytes("d2");

			preview = new ContentPreview(this, title, image, false);

		} else if (fileType == 36
				|| fileType == 37) {

			String title = reader.getString("ti");
			byte[] image = reader.getBytes("d3");

			preview = new ContentPreview(this, title, image, true);

		} else if (fileType == 20) {

			String title = reader.getString("ti");
			byte[] image = reader.getBytes("d2");
			byte[] imageAlt = reader.getBytes("d3");

			preview = new ContentView(
					this,
					title,
					true,
					imageAlt,
					image,
					null,
					null,
					null
					);

		} else if (fileType == 33) {

			String title = reader.getString("ti");
			byte[] image = reader.getBytes("d2");
			byte[] imageAlt = reader.getBytes("d3");

			if (imageAlt != null) {

				preview = new ContentView(
						this,
						title,
						true,
						imageAlt,
						image,
						null,
						null,
						null
						);

			} else {
				preview = new ContentPreview(this, title, image, false);
			}

		} else if (fileType == 3
				|| fileType == 4) {

			String title = reader.getString("ti");
			
			int price = reader.getInt("pr");
			byte[] jadData = reader.getBytes("d2");
			byte[] infoText = reader.getBytes("d3");
			byte[] questionText = reader.getBytes("d4");

			// Games and applications show a description built from their JAD data and price.
			String description = new JadInfo(jadData).buildDescription(price);
			
			preview = new ContentView(this, title, true, infoText, questionText, null, description, null);

		} else if (fileType == 200) {

			pendingSubscription = new SubscriptionRequest();
			pendingSubscription.id = reader.getInt("id");
			pendingSubscription.type = 200;

			String title = reader.getString("ti");
			byte[] image = reader.getBytes("d1");
			byte[] imageAlt = reader.getBytes("d2");
			byte[] data = reader.getBytes("d3");

			// A new offer starts with no code, input or selection left over from before.
			offerCode = null;
			pendingInput = null;
			pendingOffer = null;
			selectionData = null;

			preview = new ContentView(this, title, false, image, imageAlt,
					data, null, null);

		} else {

			assertCondition(false, "Unknown content");

		}

		// With a player running, an open preview is closed so the list is shown. Missing audio
		// rebuilds the list beneath the order prompt.
		if (hasPlayer()) {
			if (hasPreview) {
				closePreview();
			}
		} else if (noContentFlag) {
			if (hasPreview) {
				closePreviewAndRefresh();
			}
		} else if (preview != null) {
			if (hasPreview) {
				replacePreview(preview);
			} else {
				showPreview(preview);
			}
		}
	
	}

	// Puretaan hakemiston sisältö ja päivitetään navigointipino.
	private int parseContentList(VMessage reader) {
	
		pendingSubscription = null;

		int selectionIndex = 0;
		NavigationInfo ni = new NavigationInfo();

		// The listing header holds the item count, offset and total for paging, the path and
		// title, the more/previous flags, and the auto-update settings.
		ni.itemCount = reader.getInt("n");
		ni.offset = reader.getInt("o");
		ni.totalCount = reader.getInt("N");
		ni.path = reader.getString("d");
		ni.title = reader.getString("dt");
		ni.hasMore = reader.getInt("M") == 1;
		ni.hasPrevious = reader.getInt("P") == 1;

		logMessage("MORE: " + ni.hasMore + ", PREV: " + ni.hasPrevious);

		ni.loadIndex = reader.getInt("lI");

		// A positive load index stamps the time of arrival.
		if (ni.loadIndex > 0) {
			ni.timestamp = System.currentTimeMillis();
		}

		ni.refreshSeconds = reader.getInt("rt");
		ni.autoRefresh = reader.getInt("ar") == 1;
		ni.timeoutSeconds = reader.getInt("to");

		// The background image is read only for the first page.
		if (ni.offset == 0) {
			ni.background = reader.getBytes("bg");
		}

		// Network answers are stored under their path, offset and selection, together with the
		// refresh seconds.
		if (!responseFromCache) {
			contentCache.save(ni.path, ni.offset, ni.refreshSeconds,
					sessionTag, responseData);
		}

		if (!historyStack.empty()) {

			// Going back up, as after goBack: the top entry and its parent are popped, and the new
			// entry takes the parent's place. The parent's saved selection is reused unless it no
			// longer fits; a saved index of 12 in an 8-item listing becomes 0.
			if (PathMatcher.isSubPathOf(((NavigationInfo) historyStack.peek()).path, ni.path)) {
			
				historyStack.pop();

				NavigationInfo previousInfo = (NavigationInfo) historyStack.pop();
				selectionIndex = previousInfo.selectedIndex;

				if (selectionIndex >= ni.itemCount) {
					selectionIndex = 0;
				}

				historyStack.push(ni);
			
			} else if (PathMatcher.isRootOf(((NavigationInfo) historyStack.peek()).path, ni.path)) {
			
				// Going into a subfolder pushes a new level that starts at the first entry.
				historyStack.push(ni);
				selectionIndex = 0;
			
			} else {
			
				// Same directory (a page, reload or refresh): the top entry is replaced but keeps
				// its timing settings. The selection lands on the new page inside the merged list:
				// 10 is the first new entry after a next batch, and 9 is the last new entry before
				// the kept page.
				NavigationInfo previousInfo = (NavigationInfo) historyStack
						.peek();

				ni.timestamp = previousInfo.timestamp;
				ni.loadIndex = previousInfo.loadIndex;
				ni.refreshSeconds = previousInfo.refreshSeconds;
				ni.autoRefresh = previousInfo.autoRefresh;
				ni.timeoutSeconds = previousInfo.timeoutSeconds;

				historyStack.pop();
				historyStack.push(ni);

				if (requestType == 3) {
					selectionIndex = 10;
				} else if (requestType == 4) {
					selectionIndex = 9;
				} else {
					selectionIndex = 0;
				}
			
			}
		
		} else { // Sovelluksen käynnistys
			historyStack.push(ni);
		}

		// Each entry is a nested VMessage under "_0", "_1" and so on. Type 0 is a folder with a
		// name and id -1; other types carry an id, a price and two load values. A missing "sh"
		// becomes "".
		items = new ContentItem[ni.itemCount];

		for (int i = 0; i < ni.itemCount; ++i) {

			ContentItem item = new ContentItem();

			byte[] itemData = reader.getBytes("_" + i);
			VMessage itemReader = new VMessage(itemData);

			item.position = itemReader.getInt("t");
			item.duration = -1;

			if (item.position == 0) {
				item.title = itemReader.getString("n");
			} else {

				item.duration = itemReader.getInt("id");
				item.price = itemReader.getInt("pr");
				item.rating = itemReader.getInt("lI");
				item.count = itemReader.getInt("lO");

			}

			item.subtitle = itemReader.getString("ti");
			item.address = itemReader.getString("st");
			item.ringtone = itemReader.getString("sh");

			if (item.ringtone == null) {
				item.ringtone = "";
			}	

			item.genre = itemReader.getString("ip");

			// sU=1 marks an entry for SMS ordering, with its own text, number and external flag.
			if (itemReader.getInt("sU") == 1) {

				item.favorite = true;
				item.artist = itemReader.getString("sT");
				item.name = itemReader.getString("sS");
				item.selected = itemReader.getInt("sX") == 1;

			}

			items[i] = item;
		
		}

		// Optional icons sit under "_i", one per entry. An icon that does not fit the layout's
		// icon size is cropped around its centre: a 40x40 image cut to 32x32 starts at 4,4.
		byte[] imageData = reader.getBytes("_i");

		if (imageData != null) {
		
			VMessage iconReader = new VMessage(imageData);
			Image image = null;
			int iconCount = iconReader.getInt("n");

			assertCondition(iconCount == ni.itemCount, "Invalid number of icons");

			for (int i = 0; i < iconCount; ++i) {
			
				image = Utils.createImage(iconReader.getBytes("i" + i));

				if (image != null) {
				
					if (image.getWidth() <= deviceInfo.getIconWidth()
							&& image.getHeight() <= deviceInfo.getIconHeight()) {

						items[i].icon = image;

					} else {
					
						int x = (image.getWidth() - deviceInfo.getIconWidth()) / 2;
						int y = (image.getHeight() - deviceInfo.getIconHeight()) / 2;

						items[i].icon = Utils.cropImage(image, x, y,
								deviceInfo.getIconWidth(),
								deviceInfo.getIconHeight());
					
					}
				
				}
			
			}
		
		}

		return selectionIndex;
		
	}

	/**
	 * Builds the list Vector from items and the kept page. A kept page ten before the current one
	 * goes in front, and a kept page ten after goes behind, giving up to 20 entries. With the kept
	 * page at offset 0 and the current page at offset 10, holding 10 of 20 entries, both flags end
	 * false and the list holds entries 0 to 19.
	 */
	private void buildContentList() {
	
		NavigationInfo ni = (NavigationInfo) historyStack.peek();

		boolean isRootDirectory = false;

		if (ni.path.equals("")) {
		
			isRootDirectory = true;
			listTitle = "Tone Corner";
		
		} else {
		
			listTitle = ni.title;
		
		}

		int length = items.length;

		// An empty directory shows a null list.
		if (length == 0) {
			updateContentList(listTitle, null, 0, false, false, isRootDirectory);
		} else {

			itemList = new Vector();
			boolean hasMoreBefore = true;
			boolean hasMoreAfter = true;

			if (ni.offset == previousIndexMark + 10) {

				if (previousIndexMark == 0) {
					hasMoreBefore = false;
				}

				for (int i = 0; i < 10; i++) {
					itemList.addElement(previousItems[i]);
				}

			}

			for (int i = 0; i < length; ++i) {

				if (ni.offset == 0) {
					hasMoreBefore = false;
				}

				if (ni.offset + ni.itemCount == ni.totalCount) {
					hasMoreAfter = false;
				}

				itemList.addElement(items[i]);
			
			}

			if (ni.offset == previousIndexMark - 10) {

				if (previousIndexMark + ni.itemCount == ni.totalCount) {
					hasMoreAfter = false;
				}

				length = previousItems.length;

				for (int i = 0; i < length; i++) {
					itemList.addElement(previousItems[i]);
				}

			}

			updateContentList(listTitle, itemList, ni.totalCount,
					hasMoreBefore, hasMoreAfter, isRootDirectory);
		
		}
	
	}

	/**
	 * Only the preview or the list exists at a time, so the list position is saved in currentIndex
	 * and the list is dropped.
	 */
	public void showPreview(BaseScreen p) {
	
		assertCondition(dataView == null, "preview is not null");
		assertCondition(listScreen != null, "list is null");
		assertCondition(p != null, "p is null");

		currentIndex = listScreen.getPosition();
		listScreen = null;

		dataView = p;
		display.setCurrent(dataView);
		dataView.activate();
	
	}

	/**
	 * Rebuilds the list from the saved state and shows it; with no history left, the application
	 * exits instead.
	 */
	public synchronized void closePreview() {
	
		assertCondition(dataView != null, "preview is null");
		assertCondition(listScreen == null, "list is not null");

		dataView.deactivate();
		dataView = null;

		if (historyStack.empty()) {
		
			exitApp();
			return;
		
		}

		showContentList();

		display.setCurrent(listScreen);
		listScreen.refresh();
	
	}


	/**
	 * Like closePreview, but it only rebuilds the list: it does not call setCurrent or refresh,
	 * and it has no empty-history check.
	 */
	public synchronized void closePreviewAndRefresh() {
	
		assertCondition(dataView != null, "preview is null");
		assertCondition(listScreen == null, "list is not null");

		dataView.deactivate();
		dataView = null;

		showContentList();		
	
	}

	/**
	 * Needs an open preview; the old one is deactivated before the new one becomes current.
	 */
	private void replacePreview(BaseScreen p) {
	
		dataView.deactivate();
		dataView = p;
		display.setCurrent(dataView);
		dataView.activate();
	
	}

	/**
	 * Returns whether SmsSender reported success.
	 */
	boolean sendSms(String aNumber, String aMessageBody) {
		boolean result = false;
		result = new SmsSender().send(aNumber, aMessageBody);
		return result;
	}

	boolean hasPlayer() {
		return audioPlayer != null;
	}

	void returnToList() {
		stopPlayer();
		listScreen.refresh();
	}

	/**
	 * Also forgets queuedItem, which showSubscribePrompt and sendSubscription read while a player
	 * exists.
	 */
	void stopPlayer() {
	
		if (hasPlayer()) {
			audioPlayer.stop();
			audioPlayer = null;
		}

		queuedItem = null;
	
	}

	/**
	 * Cancels the pending network request; during the first load it exits instead. A cache answer
	 * is already queued and is left alone. The -3 code is posted for handleResponse, and the
	 * worker is replaced so later requests go to a fresh one.
	 */
	void retryLastRequest() {
	
		if (stage < 1) {
			exitApp();
			return;
		}

		if (responseFromCache) {
			return;
		}

		Utils.turnOnLights();
		responseCode = -3;
		responseData = null;
		taskType = 1;
		
		display.callSerially(this);

		if (connection != null) {
			connection.stop();
		}

		connection = new RequestWorker(this);
	
	}

	public void showTerminatedNotice() {
	
		notificationView = new AlertDialog(this, listScreen, "Tone Corner",
				"Toiminto keskeytyi. Sovellus suljetaan. Voit käynnistää sovelluksen heti uudestaan.");
		
	}

	/**
	 * Returns the preview when one is open, otherwise the list.
	 */
	private BaseScreen getCurrentScreen() {

		if (dataView != null) {
			return dataView;
		}

		assertCondition(listScreen != null, "Preview and list both null");

		return listScreen;
		
	}

	private boolean isPreviewShowing() {
		return dataView != null;
	}

	private void showWaitMessage(String status) {
		getCurrentScreen().setStatus(status);
	}

	/**
	 * Without entries, builds the default menu: "Avaa", the optional "Kerro kaverille", "Ohjeet",
	 * "Sovellustiedot" and "Poistu", so four or five items.
	 */
	public void showMainMenu(String[] entries) {

		if (entries != null) {
			menuItems = entries;
		} else {

			int i = 0;
			int size = 3;
			size += 1;

			if (sharingText != null) {
				size += 1;
			}

			menuItems = new String[size];

			menuItems[i++] = "Avaa";

			if (sharingText != null) {
				menuItems[i++] = "Kerro kaverille";
			}

			menuItems[i++] = "Ohjeet";
			menuItems[i++] = "Sovellustiedot";
			menuItems[i++] = "Poistu";

		}

		optionMenu = new OptionMenu(this, getCurrentScreen(), "", menuItems);
		
	}

	/**
	 * Called with the chosen index, which is negative when the menu was dismissed. While a preview
	 * is shown the index goes to the preview; otherwise the entry's title picks the action.
	 */
	void onMenuItemSelected(int index) {
	
		optionMenu = null;
		String title = null;

		if (index >= 0) {
			title = menuItems[index];
			menuItems = null;
		}

		if (title == null) {
			return;
		}

		if (isPreviewShowing()) {
			dataView.onSelect(index);
		} else {
		
			if (title.equals("Poistu")) {
				exitApp();
			} else if (title.equals("Kerro kaverille")) {
				scheduleDelayedTask(4);
			} else if (title.equals("Ohjeet")) {
			
				String text = Utils.loadText("/res/help.txt");
				notificationView = new ErrorDialog(this,
						getCurrentScreen(),
						"Tone Corner", text);
						
			} else if (title.equals("Sovellustiedot")) {
			
				notificationView = new ErrorDialog(this,
						getCurrentScreen(),
						"Tone Corner",
						"Tone Corner 4.36");
						
			} else if (title.equals("Avaa")) {
				// The open entry reuses the list command path.
				commandAction(ListScreen.openCommand, listScreen);
			} else if (title.equals("Tilaa")) {
				showSubscribePrompt();
			}

		}
		
	}

	/**
	 * Two-step offer flow. A pending offer with a prompt and no input yet opens a text dialog,
	 * whose OK command returns here with the text. Otherwise the text becomes selectionData and
	 * the offer is requested, using the selected entry if it is an offer (type 200) or else a
	 * synthetic item built from pendingSubscription.
	 */
	public void showOfferDialog(String offerCode, int selIdx, int number, MenuItem pending, String input) {
	
		if (waitingForResponse) {
			return;
		}

		this.offerCode = offerCode;
		selectionIndex = selIdx;
		offerNumber = number;
		pendingOffer = pending;

		if (pending != null && pending.title != null && input == null) {
		
			pendingInput = pending.title;
			int inputFlags = pending.flags;
			int constraints = 0;

			// Flag bits map to TextField constraints: 1 password, 2 numeric, 4 phone number, 8
			// e-mail, so flags 3 give PASSWORD|NUMERIC.
			if ((inputFlags & 1) != 0) {
				constraints = constraints | TextField.PASSWORD;
			}

			if ((inputFlags & 2) != 0) {
				constraints = constraints | TextField.NUMERIC;
			}

			if ((inputFlags & 4) != 0) {
				constraints = constraints | TextField.PHONENUMBER;	
			}

			if ((inputFlags & 8) != 0) {
				constraints = constraints | TextField.EMAILADDR;
			}
			
			textDialog = new TextInputDialog(this, dataView,
					pending.title, okCommand, cancelCommand,
					constraints);

		} else {

			selectionData = input;
			ContentItem item = null;

			if (!historyStack.empty()) {

				ContentItem current = items[getCurrentItemIndex()];

				if (current.position == 200) {
					item = current;
				}

			}

			if (item == null) {
			
				item = new ContentItem();
				checkCondition(pendingSubscription != null);
				item.duration = pendingSubscription.id;
				item.position = pendingSubscription.type;

			}

			// Makes the next listing request use the "d" function.
			lastContentType = 200;
			requestItem(item, 0, 0);
		
		}
		
	}

	/*
	 * Ajastetaan hakemiston automaattinen päivitys, jos palvelin on sen
	 * määritellyt.
	 */
	synchronized void scheduleAutoUpdate() {
	
		NavigationInfo ni = (NavigationInfo) historyStack.peek();

		// Jos automaattisten päivitysten parametrejä ei ole olemassa, metodin
		// suoritus päättyy tähän.
		if (ni.refreshSeconds <= 0 || ni.autoRefresh == false) {
			return;
		}

		// Ensin aina peruutetaan mahdollinen vanha ajastin, jotta vältytään
		// moninkertaiselta päivitykseltä.
		cancelAutoUpdate();

		TimerTask task = new TimerTask() {

			public void run() {
				onAutoUpdateTick();
			}

		};

		// The timer fires once: a tick sends one poll, and either the answer or a busy tick rearms
		// it. The delay is in milliseconds, so an rt of 30 gives 30000.
		autoUpdateTimer = new Timer();

		// Määritetään, montako sekuntia on ajastimen liipaisuun
		autoUpdateTimer.schedule(task, ni.refreshSeconds * 1000);
	
	}

	/**
	 * Drops the directory's cached pages and reloads it from offset 0 with the current selection.
	 * ignoreCache chooses type 8; otherwise type 9 is used, which counts toward the data limit.
	 */
	void requestDownload(boolean ignoreCache) {
	
		NavigationInfo ni = (NavigationInfo) historyStack.peek();
		contentCache.removeEntries(ni.path);

		requestContentList(ni.path, 0, ignoreCache ? 8 : 9, sessionTag);
	
	}

	synchronized void cancelAutoUpdate() {
	
		if (autoUpdateTimer != null) {
		
			autoUpdateTimer.cancel();
			autoUpdateTimer = null;
		
		}
		
	}

	/**
	 * Runs on the auto-update timer thread.
	 */
	void onAutoUpdateTick() {
	
		NavigationInfo ni = (NavigationInfo) historyStack.peek();

		// Jos automaattisten päivitysten parametrejä ei ole olemassa,
		// suoritus päättyy tähän.
		if (ni.refreshSeconds <= 0 || ni.autoRefresh == false) {
			return;
		}

		/*
		 * Jos pyyntö on kesken tai esikatselu on auki, ajastetaan
		 * päivitys uudelleen.
		 */
		if (waitingForResponse || dataView != null || hasPlayer()) {
			scheduleAutoUpdate();
			return;
		}

		if (exceedsDataLimit()) {
		 	return;
		}

		// The poll sends the entry's timeout value as the id, plus its load index, as request type
		// 11.
		sendPollRequest(ni.timeoutSeconds, ni.loadIndex, null);
	
	}

	public void openPlatformUrl(String platformUrl) {
		
		if (platformUrl.startsWith("phone://")) {
			platformUrl = new StringBuffer().append("tel:").append(platformUrl.substring(8)).toString();
		}

		try {
			platformRequest(platformUrl);	
		} catch (Exception e) {}
		
	}

	/**
	 * Scans the visible list after the current position for an entry with a positive id.
	 */
	boolean hasNextItem() {
	
		boolean result = false;

		for (int i = getListPosition() + 1; i < itemList.size(); ++i) {
		
			ContentItem item = (ContentItem) itemList.elementAt(i);

			if (item.duration > 0) {
			
				result = true;
				break;
			
			}
		
		}

		return result;
	
	}

	boolean hasPreviousItem() {
	
		boolean result = false;

		for (int i = getListPosition() - 1; i >= 0; --i) {
		
			ContentItem item = (ContentItem) itemList.elementAt(i);

			if (item.duration > 0) {
			
				result = true;
				break;
			
			}
		
		}

		return result;
	
	}

	/**
	 * Requests the current item again with kind 1.
	 */
	void refreshCurrentItem() {
		sendCurrentRequest(1);
	}

	/**
	 * Refresh step for a live (type 80) preview, skipped while busy or over the data limit. A
	 * delayed item is fetched again with kind 2; otherwise it is polled with its data hash and the
	 * preview arms its timeout.
	 */
	void autoAdvance() {
	
		checkCondition(dataView != null);

		if (waitingForResponse) {
			return;
		}

		if (exceedsDataLimit()) {
			return;
		}

		 ContentItem item = getCurrentContentItem();
		 checkCondition(item.position == 80);
		 checkCondition(pendingSubscription != null);
		 checkCondition(pendingSubscription.refreshSeconds > 0);

		 if (pendingSubscription.delayed) {
			 sendCurrentRequest(2);
		 } else {

			 sendPollRequest(item.duration, 0,
			 pendingSubscription.dataHash);

			 dataView.scheduleTimeout();

		 }

	}

	/**
	 * Poll request. With a data hash it uses function "po" and request type 10; without one it
	 * uses "p", the load index and type 11. Unlike listing requests it sends no user id or launch
	 * count.
	 */
	void sendPollRequest(int itemId, int loadIndex, byte[] dataHash) {
	
		boolean hasDataHash = dataHash != null;
		requestType = hasDataHash ? 10 : 11;
		requestKind = 0;

		StringBuffer urlBuffer = new StringBuffer(serverUrl);

		urlBuffer.append("?").append("f").append("=");
		urlBuffer.append(hasDataHash ? "po" : "p");
		urlBuffer.append("&").append("i").append("=");
		urlBuffer.append(itemId);

		if (hasDataHash) {
			urlBuffer.append("&").append("dh").append("=");
			urlBuffer.append(DataEncoder.encode(dataHash));
		} else {
			urlBuffer.append("&").append("li").append("=");
			urlBuffer.append(loadIndex);
		}

		if (selectionData != null) {
			urlBuffer.append("&").append("s").append("=");
			urlBuffer.append(RequestWorker.urlEncode(selectionData));
		}

		String requestUrl = new String(urlBuffer);

		showWaitMessage("Hetkinen...");
		waitingForResponse = true;
		sendHttpRequest(requestUrl, 1);
	
	}

	void sendCurrentRequest(int requestKind) {
		requestItem(getCurrentContentItem(), 0, requestKind);
	}

	/**
	 * Compares the download estimate with the limit; an "mkr" of 100 allows 102400 bytes. Past the
	 * limit the counter restarts and a modal dialog asks whether to continue, and a true result
	 * means stop. With a zero limit, every check reaches the dialog.
	 */
	boolean exceedsDataLimit() {
	
		if (bytesDownloaded < dataLimitKb * 1024) {
			return false;
		}

		bytesDownloaded = 0;

		return !ModalDialog.showDialog(
				this,
				getCurrentScreen(),
				"Tone Corner",
				"Automaattipäivitys lopetettiin. Jatketaanko?",
				1
				);
				
	}

	/**
	 * Reads the list Vector by currentIndex, not items.
	 */
	ContentItem getCurrentContentItem() {
		return (ContentItem) itemList.elementAt(currentIndex);
	}

	/**
	 * Absolute position in the directory: the page offset plus the index in items, so offset 20
	 * with an entry mapping to 3 gives 23.
	 */
	public int getAbsoluteIndexOf(int itemIndex) {
		return ((NavigationInfo) historyStack.peek()).offset + toAbsoluteIndex(itemIndex);
	}

	public boolean isRequestPending() {
		return requestSent;
	}

	public boolean isAmrWideband() {
		return wideAmr;
	}

	public boolean isColorSupported() {
		return colorSupported;
	}

	/**
	 * Runs a task once, after 10 ms, on a Timer thread. While one is pending, new requests are
	 * dropped. The timer is cleared before the task runs, so the task may schedule another.
	 */
	void scheduleDelayedTask(final int taskId) {
	
		if (retryTimer != null) {
			return;
		}

		retryTimer = new Timer();

		TimerTask task = new TimerTask() {

			public void run() {

				retryTimer.cancel();
				retryTimer = null;

				runDelayedTask(taskId);

			}
			
		};

		// Tehtävä ajetaan ajastimen säikeessä, jotta dialogi voi odottaa käyttäjän valintaa.
		retryTimer.schedule(task, 10L);
		
	}

	/**
	 * Task 1 asks whether to exit, 2 offers to resend, 3 offers an SMS during a failed first load,
	 * and 4 shares the application by SMS.
	 */
	void runDelayedTask(int taskId) {
	
		switch (taskId) {

		case 1:
		
			boolean confirm = ModalDialog.showDialog(this, getCurrentScreen(),
					"Tone Corner", "Haluatko poistua sovelluksesta?", 1);
		
			if (confirm) {
				exitApp();
			}
		
			break;

		case 2:
		
			boolean retry = ModalDialog.showDialog(this,
					getCurrentScreen(),
					"Tone Corner", "Tilapäinen häiriö yhteydessä. Yritetäänkö uudelleen?",
					1);
		
			if (!retry) {
		
				exitApp();
				break;
			
			}

			// Resends straight to the worker, skipping sendHttpRequest, so the traffic is not
			// counted again and the busy state of the failed request carries over.
			connection.enqueue(this, lastUrl, lastRetries);	
		
			break;

		case 3:
		
			// The number and text of this SMS come from StringConstants. If either is missing, or
			// the user declines, or sending fails, the connection error alert is shown.
			String number = StringConstants.textSelect;
			String message = StringConstants.textBack;
			
			if (number != null && message != null
					&& ModalDialog.showDialog(
							this,
							getCurrentScreen(),
							"Tone Corner",
							StringConstants.textOptions,
							1
							)
					&& sendSms(number, message)) {
			
				notificationView = new AlertDialog(this,
						getCurrentScreen(),
						"Tone Corner",
						StringConstants.textOk);
				
				break;
			
			}
			
			notificationView = new AlertDialog(this,
					getCurrentScreen(),
					"Tone Corner",
					"Palvelinyhteys ei muodostunut. Tarkista yhteysasetuksesi.");
		
			break;

		case 4:
		
			// The share text, optionally followed by the user id, is shown in a dialog that
			// returns a number and a message; nothing is sent when either is empty.
			String text = sharingText;

			if (sharingIncludesUser) {
				text = new StringBuffer().append(text).append(
						session.value).toString();
			}

			DialogResult phoneNumber = new DialogResult();
			DialogResult smsText = new DialogResult();

			boolean sendConfirmed = ModalDialog.showDialog(
							this, getCurrentScreen(),
							"Tone Corner", text,
							3, phoneNumber,
							smsText);

			if (sendConfirmed) {
			
				if (!"".equals(phoneNumber.value)
						&& !"".equals(smsText.value)
						&& !sendSms(phoneNumber.value, smsText.value)) {
				
					notificationView = new ErrorDialog(this,
							getCurrentScreen(),
							"Tone Corner", "Lähetys epäonnistui.");
				
				}
			
			}
		
			break;

		default:
			assertCondition(false, "Unknown task");
		break;
		
		}
		
	}

	// Korvataan urlin /prog polku uudella polulla.
	void replaceProgPath(StringBuffer b, String newContent) {
	
		// Only the first "/prog" is replaced, and only when it is past position 0; without one the
		// URL is left as is. Callers run this before the query is appended, so a path ending in
		// "/prog" ends in "/sg3" afterwards.
		int startIndex = b.toString().indexOf("/prog");

		if (startIndex > 0) {
			b.delete(startIndex, startIndex + "/prog".length());
			b.insert(startIndex, newContent);
		}
	
	}

	// Lasketaan siirretyn datan määrä ja lähetetään pyyntö.
	private void sendHttpRequest(String sendUrl, int retries) {
	
		// The cost estimate is the URL length plus 500, so a 120-character URL counts 620. Polls,
		// reloads and kind-2 requests also count toward the data limit.
		int increment = sendUrl.length() + 500;
		bytesSent += increment;

		if (requestType == 11
				|| requestType == 10
				|| requestType == 9 || requestKind == 2) {
			bytesDownloaded += increment;
		}

		retryCount = 0;
		// Remembered for a resend through delayed task 2.
		lastUrl = sendUrl;
		lastRetries = retries;
		connection.enqueue(this, sendUrl, retries);
	
	}

	/**
	 * One directory level in historyStack, where the top entry is the directory on show. It holds
	 * the paging window (offset, itemCount, totalCount, hasMore, hasPrevious), the selection to
	 * restore on return, the auto-update settings and the first page's background.
	 */
	private class NavigationInfo {
	
		String path;
		String title;
		int selectedIndex;
		int itemCount;
		int offset;
		int totalCount;
		boolean hasMore;
		boolean hasPrevious;
		long timestamp;
		int loadIndex;
		int refreshSeconds;
		boolean autoRefresh;
		int timeoutSeconds;
		byte[] background;
		
	}
	
}
