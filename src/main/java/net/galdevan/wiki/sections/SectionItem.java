package net.galdevan.wiki.sections;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import net.galdevan.wiki.page.PageData;
import net.galdevan.wiki.page.PageList;

/**
 * One section of the contents popup: the page list's entries of one kind under a title. It
 * follows the page list, so entries that arrive later show up.
 */
public abstract class SectionItem implements Observer {

    protected final Activity activity;
    protected PageData data;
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
        return entries == null ? new ArrayList<PageList.Entry>() : new ArrayList<>(entries);
    }

    @Override
    public void update(Observable observable, Object arg) {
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
