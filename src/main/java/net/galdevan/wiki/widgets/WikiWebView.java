/*
 * Shows wiki articles in a WebView and drives their loading through a chain of Handler messages.
 * loadArticle asks PageLoader for the body, and the ready message points the view at a content
 * URL. The page's script then reports back through the JsBridge, and only after that do
 * currentArticle and its meta data settle, followed by image downloads and the remaining part of
 * the body. Image positions come from the script, are queued by Y coordinate, and are fetched
 * through Downloader once they come near the visible area. Link clicks are routed to internal
 * articles or external apps, and a touch listener pins the horizontal position during vertical
 * scrolls.
 */
package net.galdevan.wiki.widgets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.TreeMap;

import net.galdevan.wiki.AppSettings;
import net.galdevan.wiki.Downloader;
import net.galdevan.wiki.articlelist.HistoryNotifier;
import net.galdevan.wiki.browser.PageLoader;
import net.galdevan.wiki.color.ActionBarScrollHider;
import net.galdevan.wiki.color.CacheSettings;
import net.galdevan.wiki.color.WeakObserver;
import net.galdevan.wiki.data.WikiRepository;
import net.galdevan.wiki.page.PageData;
import net.galdevan.wiki.page.PageTitle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebView used to display wiki articles (with Javascript enabled).
 */
@SuppressLint("SetJavaScriptEnabled")
public class WikiWebView extends WebView {

    // prefix of the article content provider URLs
    private static final String CONTENT_URL = "content://ArticleProvider/";

    // message codes of messageHandler
    private static final int MSG_IMAGE_URL_AVAILABLE = 1;
    private static final int MSG_READY_TO_LOAD_ARTICLE = 3;
    private static final int MSG_REMAINING_PART_LOADED = 4;
    private static final int MSG_ARTICLE_META_LOADED = 5;
    private static final int MSG_PAGE_LOAD_READY = 6;
    private static final int MSG_SCHEDULE_QUEUED_IMAGE_LOAD = 8;

    // current article. When null, no page is loaded.
    private PageTitle currentArticle = null;

    // meta data of current article (might be NULL if not loaded yet)
    private PageData currentArticleMeta = null;

    // article currently being asynchronously loaded
    private PageTitle pendingArticle = null;

    // night mode setting the pending article was loaded with
    private int nightMode = -1;

    // meta-data currently being loaded into the view
    private PageData pendingArticleMeta = null;

    // listener that watches WikiWebView activities
    private ArticleChangeListener articleChangeListener = null;

    /**
     * Both constructors call init, which installs the clients, the script bridge and the touch
     * listener.
     */
    public WikiWebView(Context context) {
        super(context);
        init();
    }

    /**
     * Accepts meta data only when it belongs to the article now shown, so a late reply for an
     * earlier article is dropped. Once the data is accepted, processImageQueue can run, since it
     * returns early while currentArticleMeta is null, and the article is recorded in history.
     */
    private void setArticleMetaData(PageData meta) {
        if (meta == null) return;
        if (currentArticle == null || !currentArticle.isSameTitle(meta.title)) return;
        currentArticleMeta = meta;
        if (articleChangeListener != null) articleChangeListener.onArticleMetaLoaded(currentArticle, meta);
        processImageQueue();
        HistoryNotifier.addArticle(currentArticle, meta);
        // arg1 0 is the value the MSG_REMAINING_PART_LOADED case requires, and obj carries the
        // title so the handler can drop the message if another article has loaded in the meantime.
        if (meta.secondPartRendered) {
            // there's remaining stuff to be loaded
            Message msg = messageHandler.obtainMessage(MSG_REMAINING_PART_LOADED);
            msg.arg1 = 0;
            msg.obj = currentArticle;
            msg.sendToTarget();
        }
    }

    public PageTitle getCurrentArticle() {
        return currentArticle;
    }

    public PageData getCurrentArticleMeta() {
        return currentArticleMeta;
    }

    /**
     * Time of the last scroll change in milliseconds; queueImageLoad compares it with the current
     * time to hold back image loads while the user is scrolling.
     */
    private long lastScrollTime;
    @Override
    public void onScrollChanged(int l, int t, int ol, int ot) {
        super.onScrollChanged(l, t, ol, ot);
        // scrollDirection is -1 from ACTION_DOWN until the first scroll change classifies the
        // gesture as 1 for vertical only, 2 for horizontal only or 3 for both. After ACTION_UP it
        // is -2, so scroll changes from a fling leave it unchanged.
        if (scrollDirection == -1) {
            if (t != ot && l != ol) scrollDirection = 3;
            else if (t != ot) scrollDirection = 1;
            else if (l != ol) scrollDirection = 2;
        }
        if (actionBarHideController != null) actionBarHideController.onScrollChanged(t);
        lastScrollTime = System.currentTimeMillis();
        // Every scroll step gives the queued images a new chance, because the window they must
        // fall into moves with getScrollY.
        processImageQueue();
    }


    /**
     * A "listener" interface. See setArticleChangeListener()
     */
    public interface ArticleChangeListener {
        public void onArticleMetaLoaded(PageTitle title, PageData meta);
        public void onArticleLoading(PageTitle title, PageData meta);
        public void onArticleReady(PageTitle title);
        void onActionRequested(String action);
    }

    /**
     * Sets the article change listener. You can listen to loaded articles by calling this.
     */
    public void setArticleChangeListener(ArticleChangeListener listener) {
        articleChangeListener = listener;
    }

    // key of the currently displayed article, used as owner of image downloads
    private String articleId = null;
    // list of URLs that are pending on the "queue" (a TreeMap where key is the Y coordinate of the image,
    // so that we can process them sorted by Y coordinate)
    private TreeMap<Long,String> pendingImages = new TreeMap<Long,String>();

    /**
     * Routes a clicked link. Links starting with 'miniwikiaction:' go to the listener with that
     * 15-character prefix cut off, and content URLs are resolved by their path through the current
     * wiki. Other links are tried as short wiki URLs and then against the repository, unless they
     * end in '#enforceexternal'. Anything still unresolved opens in an external app, and a
     * resolved title loads in this view.
     */
    public void handleUrlClick(String url) {
        if (url.startsWith("miniwikiaction:")) {
            // forward the action to the listener
            if (articleChangeListener != null) {
                articleChangeListener.onActionRequested(url.substring(15));
            }
        } else {
            PageTitle title = null;
            if (url.startsWith("content://")) {
                try {
                    URI uri = new URI(url);
                    String articleName = uri.getPath();
                    if (currentArticle == null) Toast.makeText(getContext(), "article object is null", Toast.LENGTH_SHORT).show();
                    else title = currentArticle.getWiki().articleFromFullUrl(articleName);
                } catch (URISyntaxException e) {
                }
            }
            if (!url.endsWith("#enforceexternal")) {
                if (title == null) title = currentArticle.getWiki().articleFromShortUrl(url);
                if (title == null) title = WikiRepository.resolveArticle(url);
            }
            if (title == null) {
                // The marker only forces the external path, so it is removed before the URL is
                // handed on; for example 'page#enforceexternal' becomes 'page'.
                url = url.replace("#enforceexternal", "");
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    getContext().startActivity(i);
                } catch (Exception ex) {
                    Toast.makeText(getContext(), "error opening external url", Toast.LENGTH_SHORT).show();
                }
            }
            if (title != null) {
                loadArticle(title);
            }
        }
    }

    /** Handler for messages from the loaders and the Javascript bridge */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The Handler is built with no Looper argument, so it is bound to the thread that
            // creates the view, and every case below runs there, including work posted from the
            // script bridge thread.
            switch (msg.what) {
            case MSG_IMAGE_URL_AVAILABLE:
                // Only arg1 == 1 is acted on. On API 14 and later the page is told at once, while
                // older versions go through the scroll-aware queue.
                if (msg.arg1 == 1) {
                    String url = (String)msg.obj;
                    if (Build.VERSION.SDK_INT >= 14) loadCachedImage(url);
                    else queueImageLoad(url);
                }
                break;
                case MSG_SCHEDULE_QUEUED_IMAGE_LOAD:
                    // The flag is cleared first so that queueImageLoad may schedule another pass
                    // if images remain.
                    imageLoadScheduled = false;
                    queueImageLoad(null);
                    break;
            case MSG_PAGE_LOAD_READY:
                PageTitle loadTitle = (PageTitle)msg.obj;
                // The page itself has now reported this title, so it becomes the current article.
                currentArticle = loadTitle;
                // did we already have meta data?
                if (pendingArticleMeta != null && pendingArticleMeta.title.isSameTitle(loadTitle)) {
                    setArticleMetaData(pendingArticleMeta);
                } else {
                    // we don't have the meta data... must load
                    currentArticleMeta = null;
                    PageData.loadAsync(loadTitle, messageHandler.obtainMessage(MSG_ARTICLE_META_LOADED));
                }
                if (articleChangeListener != null) articleChangeListener.onArticleReady(loadTitle);
                break;
            case MSG_ARTICLE_META_LOADED:
                PageData meta = (PageData)msg.obj;
                // we have meta data!
                currentArticleMeta = meta;
                setArticleMetaData(currentArticleMeta);
                break;
            case MSG_READY_TO_LOAD_ARTICLE:
                final PageTitle readyToLoadTitle = (PageTitle)msg.obj;
                if (!readyToLoadTitle.isSameTitle(pendingArticle)) break; // not the one we asked
                currentArticle = readyToLoadTitle;
                // The URL is CONTENT_URL followed by the body cache key and the article URL in
                // URL-safe Base64. onReceivedError reads the Base64 part back as the second path
                // segment.
                final String contentUrl = CONTENT_URL + currentArticle.bodyCacheKey(true) +
                        "/" + Base64.encodeToString(currentArticle.getUrl().getBytes(), Base64.URL_SAFE);
                loadUrlNative(contentUrl);
                break;
                case MSG_REMAINING_PART_LOADED: {
                        // Messages with a nonzero arg1 are ignored, and so is one whose title is
                        // no longer the current article.
                        if (msg.arg1 != 0) break;
                        PageTitle forTitle = (PageTitle)msg.obj;
                        if (forTitle == null || !forTitle.isSameTitle(currentArticle)) break; // for a previous article, ignore
                        String remainingFileName = forTitle.bodyCacheKey(false);
                        // The file name is first stored in a page variable and then passed to
                        // remainingPartLoaded. Both go through jsStringLiteral, so the name cannot
                        // end the script string early.
                        loadUrl("javascript:var remainingPartFileName=" + jsStringLiteral(remainingFileName) + ";");
                        loadUrl("javascript:remainingPartLoaded(" + jsStringLiteral(remainingFileName) + ");");
                    }
                    break;
            }
        }
    };

    // image queue: mechanism to queue image load requests from the web page so that
    // we only load them when they are more visible
    private boolean imageLoadScheduled = false;

    /**
     * pendingUrls holds image URLs not yet sent to the page. deferredUrls holds those sent during
     * the last pass; they return to pendingUrls if scrolling resumes within 300 ms, so they are
     * sent again once scrolling stops.
     */
    private List<String> pendingUrls = null;
    private List<String> deferredUrls = null;

    /**
     * Adds url, if any, and then decides what to do. Within 300 ms of a scroll the deferred URLs
     * go back to the pending list; otherwise they are dropped. After more than 500 ms without
     * scrolling, every pending URL is sent to the page at once, while between 300 and 500 ms
     * nothing is sent. While anything remains, another pass is scheduled in 200 ms, and
     * imageLoadScheduled keeps only one pass waiting. For example, a URL queued 100 ms after a
     * scroll misses the passes at 300 and 500 ms and loads at 700 ms.
     */
    private synchronized void queueImageLoad(String url) {
        if (url != null) {
            if (pendingUrls == null) pendingUrls = new ArrayList<String>(10);
            synchronized (pendingUrls) {
                pendingUrls.add(url);
            }
        }

        /* we will load the pending ones if we haven't scrolled in a while */
        boolean scrollingFast = false;
        long now = System.currentTimeMillis();
        if (now - lastScrollTime < 300) scrollingFast = true;
        if (scrollingFast) {
            if (deferredUrls != null && !deferredUrls.isEmpty()) {
                synchronized (pendingUrls) {
                    pendingUrls.addAll(deferredUrls);
                }
                deferredUrls.clear();
            }
        } else {
            if (deferredUrls != null) deferredUrls.clear();
        }

        if (now - lastScrollTime > 500 && pendingUrls != null && !pendingUrls.isEmpty()) {
            if (deferredUrls == null) deferredUrls = new ArrayList<String>(10);
            synchronized (pendingUrls) {
                for (String u : pendingUrls) {
                    loadCachedImage(u);
                    deferredUrls.add(u);
                }
                pendingUrls.clear();
            }

        }

        // if still images remaining to load, schedule an image queue load in the future (200ms)
        if ((pendingUrls != null && !pendingUrls.isEmpty()) || (deferredUrls != null && !deferredUrls.isEmpty())) {
            if (!imageLoadScheduled) {
                imageLoadScheduled = true;
                messageHandler.sendEmptyMessageDelayed(MSG_SCHEDULE_QUEUED_IMAGE_LOAD, 200);
            }
        }
    }

    // asks the page to load the image from the cache
    private void loadCachedImage(String url) {
        // The second argument tells the page whether the cached-image app setting is on.
        loadUrl("javascript:loadImageFromCache(" + jsStringLiteral(url) + "," + (AppSettings.cachedImageOption() ? "true" : "false") + ")");
    }

    // builds a single-quoted Javascript string literal, escaping every character outside [A-Za-z0-9._-]
    private static String jsStringLiteral(String s) {
        // String.valueOf turns null into the text "null", so a null argument yields the literal
        // 'null' rather than an exception.
        String value = String.valueOf(s);
        StringBuilder sb = new StringBuilder(value.length() + 2);
        sb.append('\'');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '.' || c == '_' || c == '-') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        sb.append('\'');
        return sb.toString();
    }

    public void loadUrlNative(String url) {
        super.loadUrl(url);
    }

    int scrollDirection = -1;

    /**
     * Drains pendingImages in ascending Y order and starts a download for each file name whose
     * sources the meta data lists. It stops at the first image that lies ten preload units or more
     * below the top of the visible area when the cache mode asks to defer. For example, a scrollY
     * of 2000 and a unit of 100 stop the loop at Y 3000, and entries from there on stay queued for
     * a later scroll.
     */
    private void processImageQueue() {
        if (currentArticleMeta == null) return;
        if (pendingImages.isEmpty()) return;

        int cacheSetting = CacheSettings.getCacheMode();
        long fromY = getScrollY();

        for (;;) {
            Long firstY;
            String fileName;
            // The lock covers only peeking and removing, because scheduleImageLoad adds entries
            // from the script bridge thread; the download itself starts outside the lock.
            synchronized (pendingImages) {
                try {
                    // firstKey throws on an empty map, which ends the loop once the queue is
                    // drained.
                    firstY = pendingImages.firstKey();
                } catch (Exception ex) {
                    break;
                }
                fileName = pendingImages.get(firstY);
                if (fileName == null || (firstY >= fromY + AppSettings.preloadDistanceUnit*10 && AppSettings.shouldDeferImageLoad(cacheSetting))) {
                    break;
                }

                pendingImages.remove(firstY);
            }
            String[] urls = currentArticleMeta.getImageSources().get(fileName);
            // File names with no listed sources leave the queue without a download.
            if (urls != null) {
                Message msg = messageHandler.obtainMessage(MSG_IMAGE_URL_AVAILABLE);
                msg.obj = fileName;
                Downloader.DownloadRequest req = new Downloader.DownloadRequest(urls, msg);
                // The request carries articleId, set in documentReady, as its owner and the
                // current article URL as its cache directory.
                req.owner = new WeakReference<>(articleId);
                req.cacheDir = currentArticle != null ? currentArticle.getUrl() : null;
                Downloader.fetchString(req);
            }
        }
    }

    /**
     * Holds the last value computed by getTopBarsHeight in density-independent units. It is
     * static, so every instance shares it, and it stays 32 until the page first asks.
     */
    public static int topBarsHeight = 32;

    public class JsBridge {
        @JavascriptInterface
        public void documentReady(String pageTitleJson) {
            try {
                PageTitle title = PageTitle.fromJson(new JSONObject(pageTitleJson));
                AppSettings.setCurrentWiki(title.getWiki());
                if (articleId == null || !articleId.equals(title.metaCacheKey())) {
                    // new article
                    articleId = new String(title.metaCacheKey());
                }
                Message msg = messageHandler.obtainMessage(MSG_PAGE_LOAD_READY);
                msg.obj = title;
                msg.sendToTarget();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public int getTopBarsHeight() {
            // Reports the action bar height plus the status bar height when the status bar is
            // overlaid, converted from pixels by dividing by the density and truncating; for
            // example 168 + 72 px at density 3 gives 80.
            if (systemWindowFitter == null) return 0;
            int h = 0;
            h += systemWindowFitter.getActionBarHeight();
            if (AppSettings.isStatusBarOverlaid()) h += systemWindowFitter.getLastKnownStatusBarHeight();
            return topBarsHeight = (int)(h / AppSettings.density);
        }

        @JavascriptInterface
        public boolean hasOtherLanguages() {
            // Returns false until meta data with a page list has arrived.
            if (currentArticleMeta == null || currentArticleMeta.pageList == null) return false;
            return currentArticleMeta.pageList.hasEntries();
        }

        @JavascriptInterface
        public void loadImageByHandle(String fileName, long y) {
            if (fileName != null && currentArticle != null) {
                scheduleImageLoad(fileName, true, (long)(y *AppSettings.density));
            }
        }

    }

    private ActionBarScrollHider actionBarHideController = null;
    public void setActionBarHideController(ActionBarScrollHider ctrl) {
        actionBarHideController = ctrl;
    }

    private void scheduleImageLoad(String url, boolean onscreen, long y) {
        // find the next slot for this image
        synchronized (pendingImages) {
            // Each image is keyed by its Y plus the first free offset, so images at the same
            // height all stay queued; with Y 100 and keys 100 and 101 taken, the new image goes
            // under 102.
            long slot = 0;
            for (slot = 0; ; ++slot) {
                if (!pendingImages.containsKey(slot + y)) break;
            }
            pendingImages.put(slot + y, url);
        }
        processImageQueue();
    }

    SystemWindowFitter systemWindowFitter = null;

    // kept here so that the weakly referenced observer stays alive
    private Observer systemBarsObserver = null;

    public void setSystemWindowFitter(SystemWindowFitter fitter) {
        systemWindowFitter = fitter;
        // Each change of the system bars runs the page's systemBarsChanged function.
        systemBarsObserver = new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                loadUrl("javascript:systemBarsChanged()");
            }
        };
        fitter.changeObservable.addObserver(new WeakObserver(systemBarsObserver));
    }


    public class WikiChromeClient extends WebChromeClient {

        public WikiChromeClient(WikiWebView view) {
        }

        @Override
        public boolean onConsoleMessage (ConsoleMessage consoleMessage) {
            // Returning true marks every console message as handled.
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
        }
    }

    private String lastErrorUrl = null;

    public class WikiViewClient extends WebViewClient {

        public WikiViewClient(WikiWebView view) {
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // one time only!!
            if (lastErrorUrl != null && failingUrl.equals(lastErrorUrl)) return;
            lastErrorUrl = failingUrl;
            Uri uri = Uri.parse(failingUrl);
            if (uri == null) return;
            // Takes the second path segment as the URL-safe Base64 form of an article URL, its
            // place in the content URLs built for MSG_READY_TO_LOAD_ARTICLE, and loads the article
            // it resolves to. A segment that fails to decode or resolve is ignored.
            List<String> segments = uri.getPathSegments();
            if (segments.size() >= 2) {
                String candidate = segments.get(1);
                if (candidate != null) {
                    try {
                        PageTitle t = WikiRepository.resolveArticle(new String(
                                Base64.decode(candidate, Base64.URL_SAFE)));
                        if (t != null) loadArticle(t);
                    } catch (Exception e) {}
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true in both cases keeps the WebView from navigating by itself, and clicks
            // made before any article is current are ignored.
            if (currentArticle == null) return true;
            handleUrlClick(url);
            return true;
        }

    }

    private WikiViewClient webViewClient;
    private WikiChromeClient chromeClient;

    public void init() {

        // clearCache(true) empties the WebView cache, disk files included, every time a view is
        // built, and the bridge is exposed to page scripts as AndroidFunction.
        webViewClient = new WikiViewClient(this);

        setWebViewClient(webViewClient);

        getSettings().setJavaScriptEnabled(true);
        setHorizontalScrollBarEnabled(false);
        setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        chromeClient = new WikiChromeClient(this);

        setWebChromeClient(chromeClient);

        addJavascriptInterface(new JsBridge(), "AndroidFunction");
        if (Build.VERSION.SDK_INT >= 16) {
            getSettings().setAllowUniversalAccessFromFileURLs(true);
        }
        clearCache(true);

        // The x-pinning listener is installed from API 19 on, or from API 16 when scroll lock is
        // enabled in the settings.
        if (Build.VERSION.SDK_INT >= 19 || (Build.VERSION.SDK_INT >= 16 && AppSettings.isScrollLockEnabled())) {
            // keeps the x coordinate fixed while scrolling vertically
            setOnTouchListener(new OnTouchListener() {
                float lastXFromDown = -1;
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            lastXFromDown = event.getX();
                            event.getY();
                            scrollDirection = -1;
                            break;
                        case MotionEvent.ACTION_MOVE:
                        case MotionEvent.ACTION_CANCEL:
                            if (scrollDirection == 1) {
                                // While the gesture is vertical, each move is rewritten to the x
                                // of the down event so the page cannot drift sideways; for example
                                // a drag from x 200 to 230 is delivered at 200.
                                event.setLocation(lastXFromDown, event.getY());
                            } else if (scrollDirection == -1) {
                                // Until the direction is known, the reference x follows the
                                // finger.
                                lastXFromDown = event.getX();
                                event.getY();
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            scrollDirection = -2;
                            break;
                    }
                    // Returning false lets the WebView handle the possibly adjusted event as
                    // usual.
                    return false;
                }
            });
        }
        // Remote debugging of the page is turned on only for debuggable builds on KitKat or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

    }

    public WikiWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    // reloads the article if the night mode setting changed
    public boolean reloadIfNecessary() {
        System.out.println("flotest: nighttest: WikiWebView: reloadIfNecessary()");
        // nightMode is recorded in loadArticle and starts at -1, so this returns true whenever the
        // current setting differs from the one used for the last load, even when no article exists
        // and reloadArticle does nothing.
        final int newNightMode = AppSettings.getNightMode((Activity)getContext());
        if (newNightMode != nightMode) {
            System.out.println("flotest: nighttest: WikiWebView: reloadIfNecessary(): it is necessary!");
            reloadArticle(false);
            return true;
        }
        return false;
    }

    public void loadArticle(PageTitle title, boolean noCacheForBody) {
        System.out.println("flotest: nighttest: WikiWebView: loadArticle()");
        if (title == null) return;
        // A different object for the current title that carries a section only scrolls to that
        // headline. The same object, as reloadArticle passes it, or a title without a section
        // always reloads.
        if (currentArticle != null && title != currentArticle && currentArticle.isSameTitle(title) && title.section != null) {
            jumpToHeadline(title.section);
        } else {
            pendingArticle = title;
            nightMode = AppSettings.getNightMode((Activity)getContext());
            // PageLoader receives both follow-up messages and may return meta data at once, which
            // is kept as pendingArticleMeta for MSG_PAGE_LOAD_READY. pendingArticle decides which
            // ready message is accepted, so an older request that completes later is ignored.
            pendingArticleMeta = PageLoader.load(title, messageHandler.obtainMessage(MSG_READY_TO_LOAD_ARTICLE),
                    messageHandler.obtainMessage(MSG_REMAINING_PART_LOADED), noCacheForBody);
            if (articleChangeListener != null) articleChangeListener.onArticleLoading(title, pendingArticleMeta);
        }
    }

    public void loadArticle(PageTitle title) {
        // Titles without a wiki are rejected here, and the cached body is allowed.
        if (title == null || title.getWiki() == null) return;
        loadArticle(title, false);
    }

    public void reloadArticle(boolean force) {
        // force is passed as noCacheForBody, and with no current article nothing happens.
        if (currentArticle != null) {
            loadArticle(currentArticle, force);
        }
    }

    public void jumpToHeadline(String headline) {
        // The headline passes through jsStringLiteral, so quotes or other characters in it cannot
        // end the script string.
        loadUrl("javascript:jumpToHeadline(" + jsStringLiteral(headline) + ");");
    }

}
