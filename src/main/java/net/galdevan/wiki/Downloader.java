/*
 * Fetches URLs for callers as RxJava observables or, in older code, as Android reply messages,
 * with a day cache in front. A request moves through numbered stages. fetchString or fetchJson set
 * stage 1 and dispatch it to the shared background executor, where it probes the cache. On a miss
 * it moves to stage 2 and goes to RequestExecutor, which downloads it and holds back a second
 * request for a URL already being fetched. Every stage change is published on the static events
 * observable, and deliverResult turns the saved file key or downloaded text into the shape the
 * request asked for.
 */
package net.galdevan.wiki;

import android.os.Message;

import okhttp3.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.galdevan.wiki.cache.ArticleCache;
import net.galdevan.wiki.color.FileUtils;
import net.galdevan.wiki.color.HttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observer;
import rx.functions.Action0;
import rx.subjects.ReplaySubject;
import rx.subjects.Subject;

public class Downloader {

    /**
     * Runs stage-2 downloads; one instance is shared by all requests.
     */
    private static RequestExecutor executor = new RequestExecutor();
    /**
     * Runs stage-1 cache probes on the application's single background thread, so probes run one
     * at a time in submission order.
     */
    private static ExecutorService workerExecutor = WikiApplication.backgroundExecutor;

    /**
     * Calling setChanged before each notify makes every call reach the observers;
     * java.util.Observable clears its changed flag on each notify and skips observers while it is
     * unset. Observers receive the DownloadRequest itself.
     */
    public static Observable events = new Observable() {
        @Override
        public synchronized void notifyObservers(Object data) {
            setChanged();
            super.notifyObservers(data);
        }
    };

    /**
     * One fetch: configuration fields set by the caller before fetching, plus stage and subject,
     * which are updated as it runs. It is the Runnable both executors run, and run picks the work
     * from the stage.
     */
    public static class DownloadRequest implements Runnable {

        public DownloadRequest() {
        }

        /**
         * Each constructor sets url to urls[0].
         */
        public DownloadRequest(String url) {
            String[] urls = {url};
            this.url = urls[0];
            this.urls = urls;
        }

        /**
         * An empty array throws ArrayIndexOutOfBoundsException here.
         */
        public DownloadRequest(String[] urls) {
            this.url = urls[0];
            this.urls = urls;
        }

        public DownloadRequest(String[] urls, Message reply) {
            this.url = urls[0];
            this.urls = urls;
            this.replyMessage = reply;
        }

        /** 1 = returns id, 2 = return string, 3 = return json object */
        public int resultType = 1;

        /** forces to download from the network without trying finding in cache first */
        public boolean forceNetwork = false;

        /** skip saving in the days cache, unless resultType is 1 */
        public boolean skipSave = false;

        /** the object which requested this; the download stops once it is gone */
        public WeakReference<Object> owner = null;

        /** 0 = created, 1 = probing in cache, 2 = probed or skipped, downloading, 3 = downloading, 4= result or error sent  */
        public int stage = 0;

        /** all urls, tried in order until one succeeds */
        public String[] urls;

        /** url (is just urls[0]) */
        public String url;

        /** cache directory or null */
        public String cacheDir = null;

        /** custom key to save in the cache dir or null */
        public String cacheKey = null;

        /** if set, receives the results */
        public Subject subject;

        /** requests with this flag are ordered differently in the executor queue */
        public boolean highPriority = false;

        /** results will be delivered to the handler that's attached to replyMessage.target. */
        @Deprecated
        public Message replyMessage;

        /** set stage and fire update event. */
        private void setStage(int stage) {
            // Observers are notified on whatever thread calls this, either the caller's thread or
            // an executor worker.
            this.stage = stage;
            events.notifyObservers(this);
        }

        /**
         * probes the cache and, if nothing is found there, hands the request over for downloading
         */
        private void queueDownload() {
            // A hit has already set stage 4 and delivered the key, so nothing is queued.
            if (loadFromCache()) {
                return;
            }
            // Stage 2 must be set before dispatch, which routes on it to the download executor.
            setStage(2);
            Downloader.dispatch(this);
        }

        private void download() {
            // The key hashes url, that is urls[0], even while fallback urls are fetched, so every
            // url saves under one cache name.
            String key = ArticleCache.hashKey(url);
            setStage(3);
            // later urls are still tried after an error; it goes out once all of them have failed
            Exception error = null;

            for (int i = 0; i < urls.length; i++) {
                String requestUrl = urls[i];
                // A request whose owner has been collected ends at stage 4 without delivering
                // anything or calling onError.
                if (owner != null && owner.get() == null) {
                    setStage(4);
                    return;
                }

                // Rechecked before each url, so a file that another request saved meanwhile, such
                // as one from a held-back duplicate, is delivered from the cache instead of being
                // fetched again.
                if (loadFromCache()) {
                    return;
                }

                InputStream inputStream;

                // the bytes are decoded once complete, so a character split between reads stays whole
                ByteArrayOutputStream textBytes = null;
                FileOutputStream output = null;
                try (Response response = HttpClient.client().newCall(HttpClient.request(requestUrl).build())
                        .execute()) {
                    // Only 200 counts; any other code closes the body and falls through to the
                    // next url without recording an error.
                    if (response.code() == 200) {
                        inputStream = response.body().byteStream();
                        // create buffers
                        if (resultType == 2 || resultType == 3) {
                            textBytes = new ByteArrayOutputStream();
                        }
                        File file = null;
                        // The file is always written for resultType 1, and for text results only
                        // when skipSave is false; StatsTracker's replies (resultType 3 with
                        // skipSave) therefore stay in memory only.
                        if (resultType == 1 || !skipSave) {
                            // Written under a .temp name and renamed only after the whole body has
                            // arrived, so a failed transfer never leaves a file under the real
                            // key.
                            file = ArticleCache.todayFile(key + ".temp");
                            if (file != null) {
                                output = new FileOutputStream(file);
                            }
                        }

                        // Each chunk is copied to both sinks as it arrives, so the file and the
                        // text see identical bytes.
                        byte[] buffer = new byte[1024];
                        while (true) {
                            int bufferLength = inputStream.read(buffer);
                            if (bufferLength == -1) {
                                break;
                            }
                            if (output != null) {
                                output.write(buffer, 0, bufferLength);
                            }
                            if (textBytes != null) {
                                textBytes.write(buffer, 0, bufferLength);
                            }
                        }

                        if (output != null) {
                            output.close();
                        }
                        if (file != null) {
                            File to = ArticleCache.findFileIn(cacheDir, key);
                            file.renameTo(to);
                        }
                        inputStream.close();

                        // Stage 4 is published before the result is delivered.
                        setStage(4);
                        // Text results are delivered as type 2 even for resultType 3, because
                        // deliverResult does the JSON parsing; otherwise the caller gets the hash
                        // key as type 1.
                        if (textBytes != null) {
                            deliverResult(this, 2, textBytes.toString("UTF-8"), true);
                        } else {
                            deliverResult(this, 1, key, true);
                        }
                        return;
                    } else {
                        response.body().close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    error = e;
                    // Closes the partly written temp file, which stays under its .temp name.
                    if (output != null) {
                        try {
                            output.close();
                        } catch (IOException closing) {
                        }
                    }
                }
            }

            // Reached only when every url failed. A subject gets the last exception or, if no url
            // threw but none returned 200, a generic IOException; replyMessage callers get
            // nothing.
            if (subject != null) {
                subject.onError(error != null ? error : new IOException("couldn't load, maybe not code 200 or whatever"));
            }

            setStage(4);
        }

        /**
         * loadFromCache is called by either the request thread or the downloader thread
         * @return true if sucessfully loaded from cache
         */
        private boolean loadFromCache() {
            // forceNetwork skips the probe both at stage 1 and in the per-url recheck in download.
            if (forceNetwork) {
                return false;
            }
            String key = ArticleCache.hashKey(url);
            File file = ArticleCache.findOrCreateFile(key);

            File cachedFileFromCacheDir = null;
            // With cacheDir set, a copy already in that directory is first copied into the day
            // cache, so later probes find it even without cacheDir.
            if (cacheDir != null) {
                if (!file.exists()) {
                    cachedFileFromCacheDir = ArticleCache.fileIn(cacheDir, key, false);
                    if (cachedFileFromCacheDir.exists()) {
                        try {
                            FileUtils.copyFile(cachedFileFromCacheDir, file);
                        } catch (IOException e) {
                            // a partial copy is no cached result
                            file.delete();
                        }
                    }
                }
            }

            if (file.exists()) {
                setStage(4);
                // downloaded is true only when the day-cache file existed before this probe; a
                // copy from cacheDir keeps deliverResult from migrating a cacheKey.
                deliverResult(this, 1, key, (cachedFileFromCacheDir == null));
                return true;
            }

            return false;
        }

        @Override
        public void run() {
            // Stage 1 runs on the background executor and stage 2 on RequestExecutor; any other
            // stage, such as 4 after a finished request, throws.
            if (stage == 1) {
                queueDownload();
            } else if (stage == 2) {
                download();
            } else {
                throw new Error("invalid stage");
            }
        }
    }

    /**
     * Resets the request to stage 1 and gives it a new ReplaySubject, so a result delivered before
     * anyone subscribes is still replayed. With a replyMessage the fetch starts at once; otherwise
     * each subscription dispatches it. resultType is left as the caller set it, default 1, so the
     * emitted item is then a cache key rather than text.
     */
    public static rx.Observable<String> fetchString (final DownloadRequest request) {
        request.stage = 1;
        request.subject = ReplaySubject.create();
        if (request.replyMessage != null) {
            dispatch(request);
        }

        return request.subject
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        dispatch(request);
                    }
                })
                .asObservable();
    }

    /**
     * Like fetchString, but forces resultType 3 so the subject emits a parsed JSONObject, taken
     * either from downloaded text or from the cached file.
     */
    public static rx.Observable<JSONObject> fetchJson(final DownloadRequest request) {
        request.stage = 1;
        request.subject = ReplaySubject.create();
        request.resultType = 3;

        if (request.replyMessage != null) {
            dispatch(request);
        }

        return request.subject
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        dispatch(request);
                    }
                })
                .asObservable();
    }

    /**
     * hands the request to the executor for its stage: 1 = cache probe, 2 = download
     */
    private static void dispatch(DownloadRequest request) {
        // Observers see the request before it is queued, with the stage it is about to run.
        events.notifyObservers(request);
        if (request.stage == 1) {
            workerExecutor.execute(request);
        } else if (request.stage == 2) {
            executor.execute(request);
        } else {
            throw new Error("Downloader: executeRequest: invalid stage");
        }
    }


    /**
     * sends the result to replyMessage and/or the subject. For resultType 3 the payload is parsed as a json
     * object. Method is called by the worker threads.
     */
    protected static void deliverResult(DownloadRequest request, int resultType, String payload, boolean downloaded) {
        // resultType is what was produced (1 for a cache key, 2 for text); request.resultType is
        // what was asked for.
        if (request.replyMessage != null) {
            request.replyMessage.arg1 = resultType;
            // The reply's arg1 ends as 3 with a JSONObject when text for a JSON request parses; if
            // it does not, arg1 stays 2 and obj gets the raw text below.
            if (resultType == 2 && request.resultType == 3) {
                try {
                    JSONObject json = new JSONObject(payload);
                    request.replyMessage.obj = json;
                    request.replyMessage.arg1 = 3;
                } catch (JSONException e) {
                    /* nothing to do here. ignore. */
                }
            }

            // obj is filled only when still empty, so a parsed object set above is not
            // overwritten.
            if (request.replyMessage.obj == null) {
                request.replyMessage.obj = payload;
            }
            request.replyMessage.sendToTarget();

        }

        /** subject */
        Observer observer = request.subject;
        if (observer != null) {

            // For a JSON request the subject gets at most one parsed object and then completes.
            if (request.resultType == 3) {
                if (resultType == 2) {
                    try {
                        JSONObject json = new JSONObject(payload);
                        request.subject.onNext(json);
                    } catch (JSONException e) {
                        request.subject.onError(e);
                    }
                } else if (resultType == 1) {
                    // A key result for a JSON request reads the day-cache file; if that file is
                    // gone, only onCompleted reaches the subscriber.
                    File file = ArticleCache.findOrCreateFile(payload);
                    if (file != null && file.exists()) {
                        JSONObject json = FileUtils.readJsonFile(file);
                        request.subject.onNext(json);
                    } else {
                        System.out.println("devtest: json: result_cacheid: file in daycache not found: " + payload);
                    }
                } else {
                    System.out.println("devtest: json: result type not handled: " + resultType);
                }
                System.out.println("devtest: json: completed");
                request.subject.onCompleted();
            } else if (request.resultType == 1) {
                // A key request only ever emits a key; any other produced type is logged and the
                // subject just completes.
                if (resultType == 1) {
                    System.out.println("devtest: cacheid: send onNext: " + payload);
                    request.subject.onNext(payload);
                } else {
                    System.out.println("devtest: cache_id: cache_id: result type not handled: " + resultType);
                }
                System.out.println("devtest: cacheid: completed");
                request.subject.onCompleted();
            } else if (request.resultType == 2) {
                if (resultType == 2) {
                    observer.onNext(payload);
                } else {
                    System.out.println("devtest: result_string: result type not handled: " + resultType);
                }
                System.out.println("devtest: result_string: completed");
                request.subject.onCompleted();
            }
        }

        // Only after a real download does a request with cacheKey hand cacheKey and url to
        // ArticleCache.migrateFile.
        if (downloaded && request.cacheKey != null) {
            ArticleCache.migrateFile(request.cacheKey, request.url);
        }
    }

    /**
     * Executor that holds back requests for a url that is already being fetched
     * and runs them once the running request is done.
     * */
    private static class RequestExecutor extends ThreadPoolExecutor {
        public RequestExecutor() {
            // Core 1 and max 16, but with an unbounded PriorityBlockingQueue a ThreadPoolExecutor
            // adds threads beyond the core only when the queue refuses, which never happens, so
            // downloads run on one thread at a time; 20 is only the initial capacity.
            super(
                1, // minimum number of threads
                16, // maximum number of threads
                15L, // value for setKeepAliveTime, in seconds
                TimeUnit.SECONDS,

                new PriorityBlockingQueue<Runnable>(20, new Comparator<Runnable>() {
                    @Override
                    public int compare(Runnable lhs, Runnable rhs) {
                        // The casts rely on every queued runnable being a DownloadRequest, which
                        // execute enforces.
                        DownloadRequest l = (DownloadRequest) lhs;
                        DownloadRequest r = (DownloadRequest) rhs;
                        // Equal priorities compare as 0, and PriorityBlockingQueue gives no FIFO
                        // order among equal elements.
                        if (l.highPriority == r.highPriority) {
                            return 0;
                        }
                        // the queue serves the smallest first, so high priority ranks smaller
                        return (l.highPriority ? -1 : 1);
                    }
                })
            );
            // Lets the single core thread exit after 15 idle seconds; the next execute starts a
            // new one.
            allowCoreThreadTimeOut(true);
        }

        /**
         * used to determine if the key is already currently being fetched. if so, a new request will be appended
         * to the appropriate queue to reduce network calls. It and pending are used under the executor's lock,
         * so a request is either queued before afterExecute looks or finds its url no longer active.
         */
        private Set<String> activeUrls = new HashSet<String>();

        /**
         * queues, mapped by url
         */
        HashMap<String, ArrayList<DownloadRequest>> pending;

        /**
         * Both collections are touched only in synchronized methods of this executor. Returns null
         * when create is false and no queue exists; with create, the map and a one-slot list are
         * made on demand.
         */
        private synchronized ArrayList<DownloadRequest> queueFor(String key, boolean create) {
            if (pending == null) {
                if (create == false) {
                    return null;
                }
                pending = new HashMap<String, ArrayList<DownloadRequest>>();
            }
            ArrayList<DownloadRequest> q = pending.get(key);
            if (q == null && create == true) {
                q = new ArrayList<DownloadRequest>(1);
                pending.put(key, q);
            }
            return q;
        }

        /**
         * Runs on the worker thread just before run and marks the url active, so execute holds
         * back later requests for it until afterExecute.
         */
        @Override
        protected synchronized void beforeExecute(Thread t, Runnable runnable) {
            if (runnable instanceof DownloadRequest) {
                DownloadRequest request = (DownloadRequest) runnable;
                activeUrls.add(request.url);
            }
        }

        @Override
        protected synchronized void afterExecute(Runnable runnable, Throwable throwable) {
            if (runnable instanceof DownloadRequest) {
                DownloadRequest request = (DownloadRequest) runnable;

                // The url is removed before the next waiter is released, so execute(next) below
                // passes straight to the pool instead of being queued again.
                activeUrls.remove(request.url);

                /** run the first request with the same url */
                List<DownloadRequest> list = queueFor(request.url, false);
                if (list != null && list.size() > 0) {
                    // Waiters leave in arrival order; only one is released per finished request,
                    // and its own finish releases the next.
                    DownloadRequest next = list.remove(0);
                    if (list.size() == 0) {
                        pending.remove(request.url);
                    }
                    // next still has stage 2 and, unless forceNetwork is set, rechecks the cache
                    // first in download, so it usually delivers the file the finished request
                    // saved.
                    execute(next);
                }
            }
        }

        /**
         * Also reached from afterExecute for released waiters; anything other than a
         * DownloadRequest throws Error.
         */
        @Override
        public synchronized void execute(Runnable runnable) {
            if (runnable instanceof DownloadRequest == false) {
                throw new Error("EveryWiki: Downloader: tried to execute something that isnt a Request");
            }

            DownloadRequest request = (DownloadRequest) runnable;
            // For two requests for the same url, the first is passed on and becomes active only
            // once a worker starts it. A second one arriving after that waits in pending, but if
            // both arrive before the first starts, both go to the pool.
            if (activeUrls.contains(request.url)) {
                /** there is another request running for this url, enqueue request */
                enqueue(request);
                return;
            }

            /** send to the real execute function */
            super.execute(runnable);
        }

        /** the request will be inserted into the queue */
        private void enqueue(DownloadRequest request) {
            // Creates the url's list on first use; this is called under execute's lock.
            ArrayList<DownloadRequest> queue = queueFor(request.url, true);
            queue.add(request);
        }

    }

}
