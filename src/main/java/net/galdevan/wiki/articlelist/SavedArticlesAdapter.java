/*
 * Shows the saved articles from the database as cards, backed by a cursor that is loaded off the
 * UI thread and swapped in when ready. Each notification from SavedArticlesNotifier reloads the
 * cursor, so saves and removals made elsewhere appear in the list. Row views come from
 * ArticleItemViews, and each row's overflow button opens a popup to remove, share or download that
 * article.
 */
package net.galdevan.wiki.articlelist;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.appcompat.widget.ListPopupWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import net.galdevan.wiki.AppSettings;
import net.galdevan.wiki.R;
import net.galdevan.wiki.cache.ArticleCache;
import net.galdevan.wiki.color.WeakObserver;
import net.galdevan.wiki.data.WikiInfo;
import net.galdevan.wiki.data.WikiRepository;
import net.galdevan.wiki.page.PageTitle;
import net.galdevan.wiki.share.ShareHelper;

public class SavedArticlesAdapter extends BaseAdapter implements Observer {

    public SavedArticlesAdapter(Activity activity, View rootView) {
        this.activity = activity;
        this.rootView = rootView;
        // Until this first load finishes, the cursor is null, so getCount reports 0 and getItem
        // returns null. The observer is registered through a WeakObserver wrapper rather than as
        // this adapter itself.
        new LoadCursorTask().execute();
        SavedArticlesNotifier.instance.addObserver(new WeakObserver(this));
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
    public long getItemId(int position) {
        if (cursor == null) {
            return -1;
        }
        // The id is column 0 of the querySaved row.
        cursor.moveToPosition(position);
        return cursor.getLong(0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = ArticleItemViews.createArticleView(activity);
        }
        Map<String,String> item = getItem(position);
        ArticleItemViews.bindArticle(activity, view, item, false);
        // A new listener is set on every bind, but it reads the item from the button's tag, which
        // bindArticle refreshes, so a recycled view never opens the menu for an older row. If the
        // row's wiki id no longer resolves, the button is hidden instead.
        view.findViewById(R.id.button_overflow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Map<String,String> item = (Map<String,String>) view.getTag();
                WikiInfo wiki=WikiRepository.getWiki(item.get("wikiid"));
                if (wiki!=null) {
                    PageTitle article = wiki.articleByTitle(item.get("title"));
                    showArticleMenu(view, article);
                } else {
                    view.setVisibility(View.GONE);
                }
            }
        });
        return view;
    }

    Activity activity;
    Cursor cursor=null;
    View rootView;

    @Override
    public void update(Observable observable, Object o) {
        new LoadCursorTask().execute();
    }

    private void showArticleMenu(View view, final PageTitle article) {
        // Whether the article file exists in the cache decides the third entry: refresh when it
        // exists, download when it does not.
        File cachedFile = ArticleCache.cachedFileIn(article.getUrl(), article.getUrl(), false);

        boolean isCached=cachedFile.exists();

        // The order of these entries fixes the positions checked below: 0 is remove, 1 is share, 2
        // is refresh or download. Reordering one requires reordering the other.
        List<Map<String,String>> list=new ArrayList<>();
        final ListPopupWindow popup = new ListPopupWindow(activity);
        {Map<String,String> m =new HashMap<>();
            m.put("title",activity.getString(R.string.save_remove));
            list.add(m);}
        {Map<String,String> m =new HashMap<>();
            m.put("title",activity.getString(R.string.share_article));
            list.add(m);}
        {Map<String,String> m =new HashMap<>();
            m.put("title",activity.getString(isCached? R.string.browsermenu_refresh: R.string.download));
            list.add(m);}

        SimpleAdapter ad = new SimpleAdapter(activity, list, R.layout.support_simple_spinner_dropdown_item, new String[]{"title"}, new int[]{android.R.id.text1});

        popup.setAnchorView(view);
        popup.setAdapter(ad);
        // The popup is 180 density-independent pixels wide, which is 360 pixels at density 2.0.
        popup.setContentWidth((int) (AppSettings.density*180));
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
                if (position == 0) {
                    SavedArticlesNotifier.removeArticle(article);
                    // The $1 placeholder in the message is replaced with the page name.
                    Toast.makeText(activity, activity.getString(R.string.save_removed).replace("$1",article.getPageName()), Toast.LENGTH_SHORT).show();
                }
                if (position == 1) {
                    ShareHelper.share(activity,article);
                }
                if (position == 2) {
                    SavedArticlesNotifier.prefetchArticle(article,true);
                }
                popup.dismiss();
            }
        });
        popup.show();
    }


    /**
     * The query runs off the UI thread. Only onPostExecute touches views and the cursor field,
     * and closes the cursor it replaces.
     */
    private class LoadCursorTask extends AsyncTask<Void, Void, Cursor> {

        @Override
        protected Cursor doInBackground(Void... voids) {
            return HistoryNotifier.getHistoryStore().querySaved();
        }

        @Override
        protected void onPostExecute(Cursor loaded) {
            Cursor previous = cursor;
            cursor = loaded;
            if (previous != null) {
                previous.close();
            }
            SavedArticlesAdapter.this.notifyDataSetChanged();
            // The root view must contain both no_content and listview. An empty result shows the
            // placeholder and hides the list; any other result shows the list.
            if (cursor.getCount()==0) {
                rootView.findViewById(R.id.no_content).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.listview).setVisibility(View.GONE);
            } else {
                rootView.findViewById(R.id.no_content).setVisibility(View.GONE);
                rootView.findViewById(R.id.listview).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public Map<String,String> getItem(int position) {
        // Returns null before the first load and for positions the cursor cannot reach, such as a
        // list footer. The keys are the ones bindArticle reads, taken from querySaved columns 1 to
        // 5.
        if (cursor==null) {
            return null;
        }
        if (!cursor.moveToPosition(position)) {
            return null;
        }
        HashMap<String,String> details=new HashMap<>();
        details.put("title",cursor.getString(1));
        details.put("wikiid",cursor.getString(2));
        details.put("visibleTitle",cursor.getString(3));
        details.put("image",cursor.getString(4));
        details.put("description",cursor.getString(5));
        return details;
    }

}
