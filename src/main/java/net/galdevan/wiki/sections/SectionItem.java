/*
 * Base class for one contents-popup section bound to a PageData. bind stores the data and
 * registers the section as an Observer of its page list, and getEntries returns a copy of that
 * list's entries of the subclass's kind. When the page list notifies, update moves to the UI
 * thread and refreshes the SectionAdapter that addSection set. loadPages gives subclasses a shared
 * way to run an api query and walk through its pages.
 */
package net.galdevan.wiki.sections;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import net.galdevan.wiki.Downloader;
import net.galdevan.wiki.page.PageData;
import net.galdevan.wiki.page.PageList;

import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;

/**
 * One section of the contents popup: the page list's entries of one kind under a title. It
 * follows the page list, so entries that arrive later show up.
 */
public abstract class SectionItem implements Observer {

    protected final Activity activity;
    protected PageData data;
    /**
     * Package-private, set only by SectionAdapter.addSection and null until then.
     */
    SectionAdapter adapter;

    public SectionItem(Activity activity) {
        this.activity = activity;
    }

    /** the kind of PageList entries this section lists */
    protected abstract int kind();

    public abstract String getTitle();

    public void bind(PageData data) {
        this.data = data;
        data.pageList.addObserver(this);
    }

    public List<PageList.Entry> getEntries() {
        List<PageList.Entry> entries = data == null ? null : data.pageList.getEntries(kind());
        // Returns a new list on every call, and an empty one when unbound or when the page list
        // has nothing of this kind. Callers therefore never get null and can keep the result while
        // the page list changes.
        return entries == null ? new ArrayList<PageList.Entry>() : new ArrayList<>(entries);
    }

    /** downloads an api query and hands on each of its pages, then calls done, also on failure */
    protected static void loadPages(String url, final Action1<JSONObject> page, final Action0 done) {
        Downloader.DownloadRequest request = new Downloader.DownloadRequest(url);
        request.forceNetwork = true;
        request.skipSave = true;
        // observeOn the main thread makes the page and done callbacks run on the UI thread, where
        // they may touch the page list and views.
        Downloader.fetchJson(request).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<JSONObject>() {
            @Override
            public void call(JSONObject json) {
                // When the query or pages object is missing there is no iterator, so no page is
                // handed on but done still runs.
                JSONObject pages = json.optJSONObject("query") == null ? null : json.optJSONObject("query").optJSONObject("pages");
                for (Iterator<String> it = pages == null ? null : pages.keys(); it != null && it.hasNext(); ) {
                    page.call(pages.optJSONObject(it.next()));
                }
                done.call();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // The error itself is dropped, and done still runs so callers can finish their
                // state.
                done.call();
            }
        });
    }

    @Override
    public void update(Observable observable, Object arg) {
        // Observable calls update on the notifying thread, and notifyDataSetChanged belongs on the
        // UI thread, so the refresh is posted there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }
}
