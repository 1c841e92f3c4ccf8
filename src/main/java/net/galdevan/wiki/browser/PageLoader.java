/*
 * Loads wiki pages on a shared thread pool and hands the rendered HTML back through callbacks.
 * load and prefetch wrap a request in a FetchTask, add it to activeTasks and queue it; load
 * creates the pool, so it must run before prefetch. A FetchTask renders built-in section pages
 * itself, or else streams the page from a cache file or a download into an HtmlContentParser that
 * calls its PageCallback. MessageCallback turns those calls into cached HTML and Android Messages,
 * while CacheCallback only saves metadata and images.
 */
package net.galdevan.wiki.browser;

import android.os.Message;

import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.galdevan.wiki.Downloader;
import net.galdevan.wiki.WikiApplication;
import net.galdevan.wiki.articlelist.SavedArticlesNotifier;
import net.galdevan.wiki.cache.ArticleCache;
import net.galdevan.wiki.color.CountingTeeInputStream;
import net.galdevan.wiki.color.DeviceUtils;
import net.galdevan.wiki.color.FileUtils;
import net.galdevan.wiki.color.HttpClient;
import net.galdevan.wiki.html.HtmlContentParser;
import net.galdevan.wiki.page.PageData;
import net.galdevan.wiki.page.PageTitle;
import net.galdevan.wiki.sections.HistoryRenderer;
import net.galdevan.wiki.sections.MainMenuRenderer;
import net.galdevan.wiki.sections.PopularArticlesRenderer;
import net.galdevan.wiki.sections.RandomArticlesRenderer;
import net.galdevan.wiki.sections.SectionRenderer;

public class PageLoader {

    /**
     * A plain `java.util.Observable` drops `notifyObservers` calls unless `setChanged` was called
     * first. Calling it here, under the lock that two pool threads notifying at once share, means
     * every notification reaches the observers.
     */
    public static Observable observers = new Observable() {
        public synchronized void notifyObservers(Object arg) {
            setChanged();
            super.notifyObservers(arg);
        }
    };
    /**
     * Holds each task from submission until it reaches DONE, so activeTaskCount counts both queued
     * and running tasks; the synchronized wrapper lets pool threads remove while callers add.
     */
    public static Set<FetchTask> activeTasks = Collections.synchronizedSet(new HashSet<FetchTask>());

    /**
     * state moves from LOADING to DONE, passing FETCHING only when a download starts. forceReload
     * skips the cache file and always downloads.
     */
    public static class FetchTask implements Runnable {
        public PageTitle request = null;
        PageData result = null;
        public boolean forceReload = false;
        public int state = 0;
        public boolean cacheOnly = false;
        PageCallback callback;

        public FetchTask(PageTitle request, PageData result, PageCallback callback) {
            this.request = request;
            this.result = result;
            this.callback = callback;
        }

        /**
         * Observers get the task as argument on the worker thread, and on DONE they hear it before
         * the task leaves activeTasks, so activeTaskCount still includes it during that
         * notification.
         */
        private void setState(int i) {
            this.state = i;
            observers.notifyObservers(this);
            if (i == PageLoader.DONE) {
                activeTasks.remove(this);
            }
        }

        @Override
        public void run() {
            setState(PageLoader.LOADING);

            // The parser's state is registered under the request before any content is read, as
            // load did with the bare result.
            final HtmlContentParser contentParser = new HtmlContentParser(request, result, callback);
            PageData.putCached(request, contentParser.state);

            // The section name is the text after the first colon. Example:
            // "MiniWiki:RandomArticles" picks RandomArticlesRenderer,
            // "EveryWiki:ArticleRevisions/42" picks HistoryRenderer, and "MiniWiki:Foo" gets no
            // renderer, so status 4 and empty HTML. The main page enters here unless the wiki's
            // main page is "MiniWiki:Main", and always gets the main menu.
            if (request.getTitle().startsWith("MiniWiki:") ||
                request.getTitle().startsWith("EveryWiki:") || (request.isMainPage() && ! request.getWiki().mainPage.equals("MiniWiki:Main"))) {
                boolean isMainPage = request.isMainPage();
                String sectionName = request.isMainPage() ? "" : request.getTitle().substring(request.getTitle().indexOf(":") + 1);
                if (!isMainPage) {
                    result.namespace = -4242;
                }
                StringBuilder html = new StringBuilder();
                SectionRenderer renderer;
                if (request.isMainPage() || sectionName.equals("Main")) {
                    renderer = new MainMenuRenderer();
                } else if (sectionName.equals("RandomArticles")) {
                    renderer = new RandomArticlesRenderer();
                } else if (sectionName.equals("PopularArticles")) {
                    renderer = new PopularArticlesRenderer();
                } else if (sectionName.startsWith("ArticleRevisions/")) {
                    renderer = new HistoryRenderer();
                } else {
                    renderer = null;
                }
                if (renderer == null) {
                    result.setStatus(4);
                } else {
                    result.setStatus(1);
                    renderer.renderSection(html, request, result, isMainPage);
                }
                callback.onContent(html, !isMainPage);
                // Sections other than the main page end here: status 3, onDone and DONE, with no
                // file read and no cache notification. The main page's menu instead becomes the
                // parser's output, and the method goes on to read or fetch the page.
                if (! isMainPage) {
                    result.setStatus(3);
                    callback.onDone();
                    setState(PageLoader.DONE);
                    return;
                } else {
                    contentParser.setOutput(html);
                }
            }

            // read the page from its cache file, or download it
            File targetFile;
            // Saved pages read the copy in the article's folder from
            // `cachedFileIn`, while others use `findCachedFile`.
            if (! result.isSaved) {
                // The flag is only raised here, never cleared; it also picks where a download is
                // stored, and MessageCallback.onDone reads it to save the article.
                result.isSaved = SavedArticlesNotifier.getSavedStore().isSaved(request);
            }
            if (result.isSaved) {
                targetFile = ArticleCache.cachedFileIn(request.getUrl(), request.getUrl(), true);
            } else {
                targetFile = ArticleCache.findCachedFile(request.getUrl());
            }
            // Example: an existing file with forceReload off is parsed; a null or missing file, or
            // forceReload on, goes to the network.
            final boolean renderCacheFile = targetFile != null && targetFile.exists() && ! forceReload;
            boolean success = false;
            StringBuilder lastError = null;
            int triesLimit = 3;
            int tries = 0;
            // The cache file is read once, with no retries. If opening or closing it fails, only
            // the stack trace is printed.
            if (renderCacheFile) {
                try (FileInputStream is = new FileInputStream(targetFile)) {
                    long fileLen = targetFile.length();
                    CountingTeeInputStream inputStream = new CountingTeeInputStream(is, fileLen, null);
                    success = renderStream(contentParser, inputStream, request);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                setState(PageLoader.FETCHING);

                // A successful download is moved here: to the found cache file for unsaved pages,
                // or to the article's file for saved ones.
                File pageFile;
                if (!result.isSaved) {
                    pageFile = targetFile;
                } else {
                    pageFile = ArticleCache.cachedFileIn(request.getUrl(), request.getUrl(), true);
                }
                // 1 and 4 are retried
                int errorStatus = 1;
                // Trace: an IOException sets 4, then after a 3 s wait a second try succeeds and
                // sets 0, ending the loop. Three IOExceptions in a row use up triesLimit and leave
                // 4. Codes 2, 3 and 5 end the loop at once.
                while (tries < triesLimit && (errorStatus == 1 || errorStatus == 4)) {
                    if (tries > 0) {
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                        }
                    }
                    ++ tries;
                    // try-with-resources closes the response on every path, including the continue
                    // below.
                    try (Response response = HttpClient.client().newCall(HttpClient.request(request.getUrl()).build()).execute()) {
                        // The body is written to a ".temp" file named by the URL's hash key. It
                        // replaces `pageFile` only after the parser succeeds, so a failed or
                        // partial download never overwrites the previous copy.
                        final File tempFile = ArticleCache.todayFile(ArticleCache.hashKey(request.getUrl()) + ".temp");
                        // A missing temp file still uses up one of the three tries.
                        if (tempFile == null) {
                            errorStatus = 1;
                            lastError = null;
                            continue;
                        }
                        try (FileOutputStream outputStream = new FileOutputStream(tempFile)) {
                            InputStream inputStream = response.body().byteStream();
                            ResponseBody body = response.body();
                            long total = body.contentLength();
                            CountingTeeInputStream counter = new CountingTeeInputStream(inputStream, total, outputStream);
                            // Parsing runs while the body streams in, with the tee writing the
                            // same bytes to the temp file; OkHttp reports contentLength as -1 when
                            // the server sends no length.
                            success = renderStream(contentParser, counter, request);
                        }
                        if (success) {
                            // Without a cache folder at the start, the page's cache file is looked
                            // up again now that the temp file has one.
                            if (pageFile == null) {
                                pageFile = ArticleCache.findCachedFile(request.getUrl());
                            }
                            pageFile.delete();
                            tempFile.renameTo(pageFile);
                            errorStatus = 0;
                        } else {
                            errorStatus = 2;
                        }
                        lastError = null;
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        lastError = null;
                        errorStatus = 3;
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        lastError = new StringBuilder(e.toString());
                        errorStatus = 5;
                    } catch (IOException e) {
                        e.printStackTrace();
                        lastError = new StringBuilder(e.toString());
                        errorStatus = 4;
                    } catch (Exception e) {
                        e.printStackTrace();
                        lastError = new StringBuilder(e.toString());
                        // Any other exception gets code 1 and is retried like a missing temp file.
                        errorStatus = 1;
                    }
                }
                // The error code is stored in the page data. A nonzero error code is what makes
                // `MessageCallback` build error pages. The error goes through `onContent` if the
                // first reply is still outstanding, otherwise through `onRendered`.
                if (errorStatus != 0) {
                    result.setStatus(4);
                    result.setErrorCode(errorStatus);
                    if (callback.isPending()) {
                        callback.onContent(lastError, true);
                    } else {
                        callback.onRendered(null, lastError);
                    }
                }
            }
            // Cache observers hear the URL after cache reads and downloads, whether they succeeded
            // or not.
            ArticleCache.changes.notifyObservers(request.getUrl());
            setState(PageLoader.DONE);
        }

        private boolean renderStream(HtmlContentParser contentParser, InputStream inputStream, final PageTitle request) {
            return contentParser.parse(inputStream);
        }
    }

    /**
     * run uses isPending to choose between onContent and onRendered for an error, so an
     * implementation that returns false gets errors only through onRendered.
     */
    public static interface PageCallback {
        void onDone();

        void onRendered(StringBuilder content, StringBuilder html);

        void onContent(StringBuilder content, boolean isFinalUpdate);

        boolean isPending();
    }

    /**
     * Each Message is sent at most once: after sendToTarget its field is set to null, which also
     * turns isPending false. Later onContent or onRendered calls still cache pages but reply to no
     * one.
     */
    public static class MessageCallback implements PageCallback {
        PageTitle request;
        PageData result;
        public Message successMessage;
        public Message replyMessage;
        public Message doneMessage;

        public MessageCallback(PageTitle request, PageData result, Message replyMessage, Message successMessage, Message doneMessage) {
            this.request = request;
            this.result = result;
            this.replyMessage = replyMessage;
            this.successMessage = successMessage;
            this.doneMessage = doneMessage;
        }

        @Override
        public void onContent(StringBuilder body, boolean isFinalUpdate) {
            // Error code 0 means no fetch error, so the normal page is built. Either page is cached
            // under `bodyCacheKey(true)` before the reply goes out.
            if (result.errorCode == 0) {
                StringBuilder content = new ArticleHtmlBuilder().buildPage(request, result, body, null, ! isFinalUpdate);
                ArticleCache.saveStringBuilder(request.bodyCacheKey(true), content);
            } else {
                StringBuilder content = new ArticleHtmlBuilder().buildErrorPage(WikiApplication.appContext, request, result, body, true);
                ArticleCache.saveStringBuilder(request.bodyCacheKey(true), content);
            }
            if (replyMessage != null) {
                // arg1 carries the error code, 0 for a normal page, so the receiver can tell an
                // error page from an article.
                replyMessage.arg1 = result.errorCode;
                replyMessage.obj = request;
                replyMessage.sendToTarget();
                replyMessage = null;
            }
        }

        @Override
        public boolean isPending() {
            return replyMessage != null;
        }

        @Override
        public void onRendered(StringBuilder body, StringBuilder html) {
            // Acts only until the success message has gone out. The false key holds the rendered
            // HTML or the error page, and with neither an error nor HTML its session file is
            // deleted. arg1 is 0 even for an error page.
            if (successMessage != null) {
                if (result.errorCode != 0) {
                    StringBuilder content = new ArticleHtmlBuilder().buildErrorPage(WikiApplication.appContext, request, result, html, false);
                    ArticleCache.saveStringBuilder(request.bodyCacheKey(false), content);
                } else {
                    if (html != null) {
                        ArticleCache.saveStringBuilder(request.bodyCacheKey(false), html);
                    } else {
                        ArticleCache.deleteSessionFile(request.bodyCacheKey(false));
                    }
                }
                successMessage.arg1 = 0;
                successMessage.obj = request;
                successMessage.sendToTarget();
                successMessage = null;

                // The page under the true key is rebuilt with the rendered HTML only after the
                // success message has been sent.
                if (body != null) {
                    StringBuilder content = new ArticleHtmlBuilder().buildPage(request, result, body, html, false);
                    ArticleCache.saveStringBuilder(request.bodyCacheKey(true), content);
                }

            }
        }

        @Override
        public void onDone() {
            // Saved pages queue their images at normal priority; doneMessage carries the PageData
            // itself rather than the request.
            if (result.isSaved) {
                queueImages(request, result, false);
                SavedArticlesNotifier.saveArticle(request, result, false);
            }
            if (doneMessage != null) {
                doneMessage.obj = result;
                doneMessage.sendToTarget();
            }
        }
    }

    /**
     * Used by prefetch. isPending is false, so run sends download errors to onRendered, which
     * ignores them. Only onDone acts, queueing images at high priority and storing the visible
     * title, image and description in the saved store.
     */
    public static class CacheCallback implements PageCallback {
        PageTitle request;
        PageData result;

        public CacheCallback(PageTitle request, PageData result) {
            this.request = request;
            this.result = result;
        }


        @Override
        public void onContent(StringBuilder body, boolean isFinalUpdate) {
            // do nothing; not interested
        }

        @Override
        public boolean isPending() {
            return false;
        }

        @Override
        public void onRendered(StringBuilder body, StringBuilder html) {
            // do nothing; not interested
        }

        @Override
        public void onDone() {
            queueImages(request, result, true);
            SavedArticlesNotifier.getSavedStore().saveArticle(request, result.visibleTitle, result.image, result.description);
        }
    }

    /**
     * The map is locked while it is iterated, keeping out other threads that lock it. Each entry
     * becomes one download keyed by the page URL, and a null map queues nothing.
     */
    private static void queueImages(PageTitle request, PageData result, boolean highPriority) {
        final Map<String, String[]> imageSources = result.getImageSources();
        if (imageSources != null) {
            synchronized (imageSources) {
                for (Map.Entry<String, String[]> entry : imageSources.entrySet()) {
                    final Downloader.DownloadRequest downloadRequest = new Downloader.DownloadRequest(entry.getValue());
                    downloadRequest.cacheKey = request.getUrl();
                    downloadRequest.highPriority = highPriority;
                    Downloader.fetchString(downloadRequest);
                }
            }
        }
    }

    public static int activeTaskCount() {
        return activeTasks.size();
    }

    /**
     * Created only by load, with 2 threads on low-end devices and 5 otherwise; prefetch and
     * PrefetchTask use it as it stands.
     */
    private static ExecutorService executor;

    /**
     * If a cached copy exists and `force` is off, it is copied into the article's folder. Only a dirty page
     * then stops after queueing its images. A clean page or a failed copy falls through to a full
     * fetch, which reads the article's file when present.
     */
    private static class PrefetchTask implements Runnable {
        PageTitle request = null;
        boolean force = false;

        public PrefetchTask(PageTitle request) {
            this.request = request;
        }

        @Override
        public void run() {
            final File savedFile = ArticleCache.cachedFileIn(request.getUrl(), request.getUrl(), true);
            final File cachedFile = ArticleCache.findCachedFile(request.getUrl());
            // With force on, the copy is skipped, and the FetchTask below downloads because
            // forceReload bypasses the article's file.
            if (cachedFile.exists() && ! force) {
                PageData data = PageData.load(request);
                // just copy the file into the article's folder
                try {
                    FileUtils.copyFile(cachedFile, savedFile);
                    if (data != null && data.dirty) {
                        queueImages(request, data, true);
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            PageData result = new PageData(request);
            CacheCallback callback = new CacheCallback(request, result);
            FetchTask task = new FetchTask(request, result, callback);
            task.forceReload = force;
            task.cacheOnly = true;
            // `isSaved` makes the `FetchTask` use the article's file and the saved store.
            result.isSaved = true;

            // The task is counted before it is queued, and it runs on the same pool as this
            // PrefetchTask.
            activeTasks.add(task);
            executor.execute(task);
        }
    }

    public static void prefetch(PageTitle request, boolean force) {
        PrefetchTask ft = new PrefetchTask(request);
        ft.force = force;
        executor.execute(ft);
    }

    /**
     * Returns the PageData at once; a pool thread fills it in, and progress arrives through the
     * two Messages. No done message is passed, so onDone only saves saved pages and queues their
     * images.
     */
    public static PageData load(PageTitle request, Message replyMessage, Message successMessage, boolean force) {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(DeviceUtils.isLowEndDevice() ? 2 : 5);
        }
        PageData result = new PageData(request);
        PageData.putCached(request, result);
        PageCallback callback = new MessageCallback(request, result, replyMessage, successMessage, null);
        FetchTask ft = new FetchTask(request, result, callback);
        ft.forceReload = force;
        activeTasks.add(ft);
        executor.execute(ft);
        return result;
    }

    /**
     * Task states in the order run sets them: LOADING 1, then FETCHING 2 for downloads, then DONE
     * 3.
     */
    public static final int DONE = 3;
    public static final int LOADING = 1;
    public static final int FETCHING = 2;

}
