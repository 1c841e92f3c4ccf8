/*
 * Runs server-sent commands and catalog imports on one lazily started background looper thread.
 * dispatch takes each entry of a JSON object's "commands" array and either posts it to that
 * thread's handler or, before the handler exists, parks it in pendingCommands and starts the
 * thread, which then replays the parked list. An "updatecatalog" command or requestCatalog
 * downloads a catalog through Downloader with the reply aimed back at the same handler. A reply
 * carrying a cache id makes the looper thread import that file into the repository database. The
 * thread, handler and pending list are static and shared by all callers.
 */
package net.galdevan.wiki;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import net.galdevan.wiki.cache.ArticleCache;
import net.galdevan.wiki.data.WikiRepository;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CommandDispatcher runs the commands of a json object's "commands" array on its own looper thread
 */
public class CommandDispatcher {
    /**
     * Commands that arrived before the handler existed; also the lock that orders dispatch against
     * the replay on the looper thread.
     */
    private static List<JSONObject> pendingCommands = new LinkedList<JSONObject>();

    /**
     * Set once and never cleared, so at most one looper thread is ever started.
     */
    private static Thread thread;

    /**
     * Assigned on the looper thread and read without a lock by requestCatalog, so it stays null
     * until that thread has run Looper.prepare and built it.
     */
    private static Handler handler;

    /**
     * Message codes: 1 carries a command JSONObject, 2 carries a catalog download reply.
     */
    private static int commandWhat = 1;
    private static int catalogWhat = 2;

    /**
     * synchronized so two first callers cannot both see thread as null and start two loopers;
     * later calls return at once.
     */
    private static synchronized void startThread() {
        if (thread != null) {
            return;
        }
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Must come before new Handler(), since the no-argument constructor binds to the
                // current thread's looper.
                Looper.prepare();

                handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.what == commandWhat) {
                            handleCommand((JSONObject)msg.obj);
                        }

                        // arg1 is the result type that Downloader.deliverResult writes; 1 means
                        // obj is the cache key of the saved download. For example, a catalog
                        // fetched with the default resultType 1 arrives as arg1 1 with its hash
                        // key, which findFile turns back into a file.
                        if (msg.what == catalogWhat && msg.arg1 == 1) {
                            File file = ArticleCache.findFile((String)msg.obj, false);
                            if (file != null && file.exists()) {
                                WikiRepository.getDatabase().importFile(file);
                            }
                        }
                    }
                };

                // dispatch adds to pendingCommands under the same lock while it finds no handler
                synchronized (pendingCommands) {
                    // Replays parked commands in arrival order; the messages sent here are queued
                    // and only handled once Looper.loop starts below.
                    for (JSONObject json: pendingCommands) {
                        handler.obtainMessage(commandWhat, json).sendToTarget();
                    }
                }

                Looper.loop();
            }
        });
        thread.start();
    }

    /**
     * A null object, one without "commands", or a malformed array is dropped silently; entries
     * before a bad one have already been sent.
     */
    public static void dispatch(JSONObject json) {
        if (json == null) {
            return;
        }
        if (json.has("commands")) {
            try {
                JSONArray arr = json.getJSONArray("commands");
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject command = arr.getJSONObject(i);

                    // Because the handler check and the parking happen under one lock, a command
                    // is either parked before the replay reads the list or sees the handler
                    // already set.
                    synchronized (pendingCommands) {
                        if (handler != null) {
                            Message msg = new Message();
                            msg.what = commandWhat;
                            msg.obj = command;
                            handler.sendMessage(msg);
                        } else {
                            pendingCommands.add(command);
                            startThread();
                        }
                    }
                }
            } catch (JSONException e) { /* ignore */ }
        }
    }

    /**
     * Runs on the looper thread. Only "updatecatalog" with an options object holding "url" acts;
     * unknown actions, missing keys and parse errors are ignored. The reply comes back to this
     * same handler as message code 2.
     */
    private static void handleCommand(JSONObject command) {
        try {
            String action = command.getString("action");
            JSONObject options = null;
            if (command.has("options")) {
                options = command.getJSONObject("options");
            }

            if (action.equals("updatecatalog") && options != null) {
                String url = options.getString("url");
                final Downloader.DownloadRequest request = new Downloader.DownloadRequest(url);
                // Skips the cache probe, so the catalog is always fetched again.
                request.forceNetwork = true;
                request.replyMessage = handler.obtainMessage(catalogWhat);
                Downloader.fetchString(request);
            }
        } catch (JSONException e) { /** ignore */ }
    }

    /** sends a request for a new catalog */
    public static boolean requestCatalog(String url) {
        // Returns false without queueing anything while the looper is not yet up; the first call
        // only starts it, and the caller must retry.
        if (handler == null) {
            startThread();
            return false;
        }

        final Downloader.DownloadRequest request = new Downloader.DownloadRequest(url);
        request.forceNetwork = true;
        request.replyMessage = handler.obtainMessage(catalogWhat);
        Downloader.fetchString(request);
        return true;
    }
}
