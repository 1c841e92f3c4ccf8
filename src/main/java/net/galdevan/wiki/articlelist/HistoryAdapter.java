/*
 * Feeds the history list from a database cursor and offers actions on each row. The cursor is
 * loaded off the main thread by CursorLoadTask at construction, whenever setWiki changes the
 * filter, and whenever HistoryNotifier reports a change; it is swapped in on the main thread.
 * getItem turns the cursor row at a position into a map of title, wiki id, visible title, image
 * and description. getView binds that map to a row view, and the overflow menu uses it to remove,
 * share or save the article.
 */
package net.galdevan.wiki.articlelist;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.appcompat.widget.ListPopupWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import net.galdevan.wiki.AppSettings;
import net.galdevan.wiki.R;
import net.galdevan.wiki.color.WeakObserver;
import net.galdevan.wiki.data.WikiInfo;
import net.galdevan.wiki.data.WikiRepository;
import net.galdevan.wiki.page.PageTitle;
import net.galdevan.wiki.share.ShareHelper;

/**
* List adapter for the article history
*/
public class HistoryAdapter extends BaseAdapter implements Observer {
    /**
     * Used to build row views, the popup menu and toasts.
     */
    Activity activity;
    /**
     * Null until the first load finishes; while null, the list reports no rows and getItem returns
     * null.
     */
    Cursor cursor = null;
    /**
     * Wiki whose history is shown; when null, the history query gets a null wiki id.
     */
    WikiInfo wiki = null;

    /**
     * The first load is asynchronous, so a new adapter has zero rows until onPostExecute runs.
     */
    public HistoryAdapter(Activity activity) {
        this.activity = activity;
        reloadCursor();
        // Every later change announced through HistoryNotifier reaches update, which reloads the
        // cursor.
        HistoryNotifier.instance.addObserver(new WeakObserver(this));
    }

    @Override
    public int getCount() {
        if (cursor == null) {
            return 0;
        } else {
            return cursor.getCount();
        }
    }

    @Override
    public long getItemId(int i) {
        // Column 0 of the history query is the row id. The cursor position is moved on each call,
        // so getItemId and getItem share one cursor position.
        if (cursor == null) {
            return -1;
        } else {
            cursor.moveToPosition(i);
            return cursor.getLong(0);
        }
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        // Row views are recycled; a new one is built only when the list has none to reuse.
        if (convertView == null) {
            convertView = ArticleItemViews.createArticleView(activity);
        }

        Map<String, String> map = getItem(i);
        ArticleItemViews.bindArticle(activity, convertView, map, true);
        ImageButton overflowBtn = (ImageButton) convertView.findViewById(R.id.button_overflow);
        // A new listener is set on every bind. It reads the row's map from the clicked button's
        // tag, not the map captured in this call.
        overflowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Map<String, String> map = (Map<String, String>) view.getTag();
                // The wiki is looked up again on each click, so an entry whose wiki id is no
                // longer known takes the else branch.
                WikiInfo wiki = WikiRepository.getWiki(map.get("wikiid"));
                if (wiki != null) {
                    PageTitle title = wiki.articleByTitle(map.get("title"));
                    showOverflowMenu(view, title, map);
                } else {
                    // Wiki is unknown: hide the button and remove the entry from history
                    view.setVisibility(View.GONE);
                    HistoryNotifier.removeArticle(map.get("title"), map.get("wikiid"));
                }
            }
        });
        return convertView;
    }

    @Override
    public void update(Observable observable, Object o) {
        // HistoryNotifier notifies only after its store call has returned, so this new query sees
        // the change.
        new CursorLoadTask().execute();
    }

    /**
     * The list keeps showing the old rows until the new cursor arrives.
     */
    public void setWiki(WikiInfo wiki) {
        this.wiki = wiki;
        reloadCursor();
    }

    @Override
    public Map<String, String> getItem(int i) {
        if (cursor == null) {
            return null;
        }
        // A position outside the cursor yields null; callers such as HistoryFragment check for it.
        if (!cursor.moveToPosition(i)) {
            return null;
        }

        // Columns 1 to 5 map to the keys below, and a new map is built on each call.
        HashMap<String, String> map = new HashMap<>();
        map.put("title",  cursor.getString(1));
        map.put("wikiid", cursor.getString(2));
        map.put("visibleTitle", cursor.getString(3));
        map.put("image", cursor.getString(4));
        map.put("description", cursor.getString(5));
        return map;
    }

    private void reloadCursor() {
        new CursorLoadTask().execute();
    }

    /**
     * Loads are not cancelled. Each one swaps in its own cursor when it finishes, so the last load
     * to finish decides what is shown.
     */
    private class CursorLoadTask extends AsyncTask<Void, Void, Cursor> {
        @Override
        protected Cursor doInBackground(Void... params) {
            return HistoryNotifier.getHistoryStore().queryHistory(wiki == null ? null : wiki.id);
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            // Runs on the main thread, so the cursor is swapped and the list refreshed together;
            // the previous one is closed then.
            Cursor previous = HistoryAdapter.this.cursor;
            HistoryAdapter.this.cursor = cursor;
            notifyDataSetChanged();
            if (previous != null) {
                previous.close();
            }
        }
    }

    /**
     * Menu positions are fixed: 0 removes the article from history, 1 shares it, 2 saves it. The
     * save entry is added only when the article is not yet saved, so position 2 exists only then.
     */
    private void showOverflowMenu(View anchorView, final PageTitle article, final Map<String, String> map) {
        final ListPopupWindow listPopupWindow = new ListPopupWindow(activity);
        List<Map<String, String>> items = new ArrayList<>();
        Map<String,String> mi = new HashMap<>();
        mi.put("title", activity.getString(R.string.save_remove));
        items.add(mi);

        mi = new HashMap<>();
        mi.put("title", activity.getString(R.string.share_article));
        items.add(mi);

        if (!SavedArticlesNotifier.getSavedStore().isSaved(article)) {
            mi = new HashMap<>();
            mi.put("title", activity.getString(R.string.save_action));
            items.add(mi);
        }

        SimpleAdapter adapter = new SimpleAdapter(activity, items, R.layout.support_simple_spinner_dropdown_item, new String[] { "title" }, new int[] { android.R.id.text1 });

        listPopupWindow.setAnchorView(anchorView);
        listPopupWindow.setAdapter(adapter);
        // Width is 180 density units converted to pixels; for example, density 2.0 gives 360 px.
        listPopupWindow.setContentWidth((int) (180 * AppSettings.density));

        listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (i==0) {
                    HistoryNotifier.removeArticle(article);
                }
                if (i==1) {
                    ShareHelper.share(activity, article);
                }
                if (i==2) {
                    // The row map supplies the display fields, and the final true asks for a
                    // prefetch after saving.
                    SavedArticlesNotifier.saveArticle(article, map.get("visibleTitle"), map.get("image"), map.get("description"), true);
                    Toast.makeText(activity, R.string.save_saving, Toast.LENGTH_SHORT).show();
                }
                // The popup closes after any choice.
                listPopupWindow.dismiss();
            }
        });
        listPopupWindow.show();
    }

}
