/*
 * Drives a wiki search list that shows a single tip, loading or no-results row, or else the found
 * wikis grouped under sticky headers by language. search records the query, clears the list for
 * queries that are too short, or starts a repository search whose results are applied on the main
 * thread only if that query is still current. getCount, getItemViewType and getItem all read the
 * same three fields, loading, results and query, to decide which state is shown.
 */
package net.galdevan.wiki.catalog;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import net.galdevan.wiki.AppSettings;
import net.galdevan.wiki.R;
import net.galdevan.wiki.data.WikiInfo;
import net.galdevan.wiki.data.WikiRepository;
import net.galdevan.wiki.widgets.BetterImageView;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class WikiSearchAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    /**
     * null means no search has finished for the current query; an empty list means one finished
     * and found nothing.
     */
    List<WikiInfo> results = null;
    boolean loading = false;
    /**
     * The latest text passed to search, used to drop answers to older queries.
     */
    String query = "";
    Activity activity;

    public WikiSearchAdapter(Activity activity) {
        this.activity = activity;
    }

    public void search(final String text, boolean startWithSingleCharacter) {
        this.query = text;
        // Unless startWithSingleCharacter is set, text under three characters or equal to "wiki"
        // in any case is not searched: "ab" clears the list, while "ab" with the flag set starts a
        // search.
        if (text == null || text.length() == 0 || (!startWithSingleCharacter && (text.length() < 3 || text.equalsIgnoreCase("wiki")))) {
            loading = false;
            results = null;
            notifyDataSetChanged();
            return;
        }
        // Notifying before the request shows the loading row at once.
        loading = true;
        notifyDataSetChanged();
        WikiRepository.searchWikis(text)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<WikiInfo>>() {
                    @Override
                    public void call(List<WikiInfo> wikiInfos) {
                        // text is the query this request was made for; if search has been called
                        // again since, the answer is stale and is dropped.
                        if (query == null || !text.equals(query)) {
                            // do not override with old results if a new query is performed
                        }
                        else {
                            results = wikiInfos;
                            loading = false;
                            notifyDataSetChanged();
                        }
                    }
                });
    }

    @Override
    public int getCount() {
        // Single-row states are loading, no results, and the tip when the query is empty. A short
        // non-empty query such as "ab" without the flag leaves results null and gives 0 rows.
        if (loading) return 1;
        if (results != null && results.isEmpty()) return 1;
        if (results == null && (query == null || query.length() == 0)) return 1;
        return results == null ? 0 : results.size();
    }

    /**
     * Types are 1 for a wiki row, 2 for loading, 3 for no results and 4 for the tip.
     */
    @Override
    public int getItemViewType(int position) {
        if (loading == false && results == null) {
            return 4;
        }
        if (loading) {
            return 2;
        }
        if (results != null && results.isEmpty()) {
            // no results
            return 3;
        } else
            return 1;
    }

    @Override
    public int getViewTypeCount() {
        // 5 because view types must lie below this count and the highest one used is 4.
        return 5;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {

        int type = getItemViewType(position);
        if (type == 2) {
            if (v == null) {
                LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = li.inflate(R.layout.listitem_waiting_animation, parent, false);
            }
        } else if (type == 3) {
            // no results
            if (v == null) {
                LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = li.inflate(R.layout.search_no_results, parent, false);
            }
            TextView titleView = (TextView)v.findViewById(R.id.title);
            titleView.setText(R.string.search_no_results_wikis);
        } else if (type == 4) {
            // tip
            if (v == null) {
                LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = li.inflate(R.layout.listitem_message, parent, false);
            }
            TextView titleView = (TextView)v.findViewById(R.id.text);
            titleView.setText(R.string.catalog_enter_term);


        } else if (type == 1) {
            if (v == null) {
                LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = li.inflate(R.layout.listitem_wiki, parent, false);
            }

            WikiInfo entry = getItem(position);

            String title = entry == null ? "" : entry.name;
            TextView titleView = (TextView)v.findViewById(R.id.title);
            titleView.setText(title);

            View descriptionView = v.findViewById(R.id.description);
            descriptionView.setVisibility(View.GONE);

            BetterImageView imageView = (BetterImageView)v.findViewById(R.id.image);
            if (imageView != null) {
                String url = entry.getIconUrl();

                if (url != null) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.loadSizedImage(url, (int) (60 * AppSettings.density), (int) (50 * AppSettings.density));
                } else {
                    imageView.setVisibility(View.GONE);
                }
            }

        }

        return v;
    }

    @Override
    public WikiInfo getItem(int pos) {
        // Null for every placeholder row, which getHeaderId and getHeaderView use to tell those
        // rows from wiki rows.
        if (loading) return null;
        if (results == null || results.isEmpty()) return null;
        return results.get(pos);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        WikiInfo e = getItem(position);
        // Placeholder rows get an empty plain View as header, wiki rows a headline; the chosen
        // type is kept in the view's tag.
        int viewType = e == null ? 1 : 2;
        // A recycled header of the other kind is replaced rather than reused.
        if (convertView == null || ((Integer)convertView.getTag()).intValue() != viewType) {
            if (viewType == 2) {
                LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = li.inflate(R.layout.drawer_headline, parent, false);
            } else {
                convertView = new View(parent.getContext());
            }
            convertView.setTag(viewType);
        }
        if (e != null) {
            TextView textView = (TextView) convertView.findViewById(R.id.title);
            // The header text is the language's display name in the default locale, such as
            // "French" for "fr" on an English device.
            textView.setText(new Locale(e.language).getDisplayLanguage());
        }
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        WikiInfo e = getItem(position);
        if (e == null) return 0;
        // Rows of one language share a header because their ids match, and placeholder rows all
        // share id 0.
        return e.language.hashCode();
    }
}
