/*
 * Drives the drawer list of wikis. A background task loads every wiki from WikiRepository and
 * keeps the selected wiki at the top, and one extra "more" row follows the list. The loading state
 * is on from construction until the first load finishes. No load starts until enableRefresh has
 * been called; after that, refresh and setSelected reload the list. Wiki rows show a name and a
 * Thumbor-resized icon. A tap on the more row opens the wiki catalog, and its search button or a
 * long press opens the search screen.
 */
package net.galdevan.wiki.drawer;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;

import net.galdevan.wiki.AppSettings;
import net.galdevan.wiki.R;
import net.galdevan.wiki.activities.WikiCatalogActivity;
import net.galdevan.wiki.activities.WikiSearchActivity;
import net.galdevan.wiki.adapters.BaseDrawerAdapter;
import net.galdevan.wiki.color.ImageLoader;
import net.galdevan.wiki.data.WikiInfo;
import net.galdevan.wiki.data.WikiRepository;
import net.galdevan.wiki.page.PageTitle;
import net.galdevan.wiki.widgets.BetterImageView;

import com.squareup.pollexor.ThumborUrlBuilder;

public class WikiListAdapter extends BaseDrawerAdapter {
    private Activity activity;
    private List<WikiInfo> wikis;
    /**
     * The wiki kept at position 0 after each load. If nothing has been chosen, it is set to the
     * first loaded wiki.
     */
    private WikiInfo selected=null;
    /**
     * Gates refresh: it stays false until enableRefresh, so refresh and setSelected load nothing
     * before then.
     */
    private boolean refreshPending=false;

    public WikiListAdapter(Activity activity) {
        this.activity = activity;

        setLoading(true);
    }

    @Override
     public int getCount() {
        // One row per wiki plus the trailing more row, so 5 wikis give 6 rows. With no wikis the
        // base adapter decides the count.
        if (wikis != null && wikis.size()>0)
            return wikis.size()+1;
        return super.getCount();
    }

    @Override
    public Object getItem(int position) {
        if (wikis == null || wikis.size()==0)
            return null;
        // The position equal to the list size is the more row, returned as its label string.
        // getView tells the two row kinds apart by that String type.
        if (position==wikis.size()) {
            return activity.getString(R.string.misc_moredotdot);
        }
        return wikis.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item=getItem(position);
        boolean isMore=item instanceof String;
        View view;
        if (isMore)
            view = activity.getLayoutInflater().inflate(R.layout.drawer_more, parent, false);
        else
            view = activity.getLayoutInflater().inflate(R.layout.drawer_item, parent, false);
        TextView title=(TextView)view.findViewById(R.id.title);
        if (AppSettings.largeText) {
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        }
        BetterImageView image=(BetterImageView)view.findViewById(R.id.image);
        // No wikis are loaded yet, so the base adapter renders the row.
        if (item==null)
            return super.getView(position, convertView, parent);
        if (isMore) {
            title.setText((String)item);
            image.setImageResource(R.drawable.navbar_dots_horizontal);
            ImageButton launchSearchButton = (ImageButton) view.findViewById(R.id.search);
            if (AppSettings.isDarkTheme()) {
                image.setColorFilter(0xffaaaaaa);
                launchSearchButton.setColorFilter(0xffaaaaaa);
            }
            else {
                image.setColorFilter(0xff555555);
                launchSearchButton.setColorFilter(0xff555555);
            }
            launchSearchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent searchIntent = WikiSearchActivity.newIntent(activity);
                    // 156 is the request code for the search screen, used by both the button and
                    // the long press. The result comes back through the activity's
                    // onActivityResult.
                    activity.startActivityForResult(searchIntent, 156);
                }
            });
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    Intent searchIntent = WikiSearchActivity.newIntent(activity);
                    activity.startActivityForResult(searchIntent, 156);
                    return true;
                }
            });
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent catalogIntent = WikiCatalogActivity.newIntent(activity);
                    // newIntent may return null, in which case the tap does nothing.
                    if (catalogIntent != null) {
                        activity.startActivityForResult(catalogIntent, 104);
                    }
                }
            });
        }
        else {
            WikiInfo info = (WikiInfo) item;
            title.setText(info.getDisplayName(false));
            String iconUrl = info.getIconUrl();
            if (iconUrl != null) {
                image.setVisibility(View.VISIBLE);
                ThumborUrlBuilder builder = ImageLoader.getInstance().buildImage(iconUrl);
                // Requests a 32dp square, for example 64 by 64 pixels at density 2.
                builder.resize((int) (32 * AppSettings.density), (int) (32 * AppSettings.density));
                builder.smart();
                if (Build.VERSION.SDK_INT>=18) {
                    builder.filter(new String[]{ThumborUrlBuilder.format(ThumborUrlBuilder.ImageFormat.WEBP)});
                }
                // The Thumbor URL is listed first and the raw icon URL second.
                image.setImageUrls(new String[]{builder.toUrl(), iconUrl});
            } else {
                image.setVisibility(View.GONE);
            }
        }
        return view;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private class LoadWikisTask extends AsyncTask<Void,Void,List<WikiInfo>> {
        @Override
        protected List<WikiInfo> doInBackground(Void... voids) {
            return WikiRepository.getAllWikis();
        }

        @Override
        protected void onPostExecute(List<WikiInfo> loaded) {
            // A null result keeps the previous list, but loading is still switched off and the
            // list is redrawn.
            if (loaded!=null) {
                wikis = loaded;
                if (selected==null) {
                    if (loaded.size()>0)
                        selected=loaded.get(0);
                }
                else {
                    // Removes every entry for the selected wiki, then reinserts it at index 0, so
                    // it appears once and first. For example, [A, B, C] with B selected becomes
                    // [B, A, C].
                    for (Iterator<WikiInfo> iterator=wikis.iterator();iterator.hasNext();)
                        if (iterator.next().isSameWiki(selected))
                            iterator.remove();
                    wikis.add(0,selected);
                }
            }
            setLoading(false);
            notifyDataSetChanged();
        }
    }

    private void reload() {
        if (wikis == null || wikis.size() == 0)
            setLoading(true);
        new LoadWikisTask().execute();
    }

    public void refresh() {
        if (refreshPending) {
            reload();
        }
    }

    public void enableRefresh() {
        refreshPending=true;
        refresh();
    }

    public PageTitle getHomepage(int pos) {
        // Positions are offset by one: pos 1 opens the first wiki's homepage, and pos equal to the
        // list size opens the last. 0 or any value outside that range gives null.
        if (wikis!=null && pos>0 && pos<=wikis.size())
            return wikis.get(pos-1).openHomepage();
        return null;
    }

    public void setSelected(WikiInfo info) {
        // A wiki equal to the current one by isSameWiki is ignored. Otherwise it becomes selected
        // and the list reloads, if refresh is enabled, to move it to the top.
        if (selected==null || !selected.isSameWiki(info)) {
            selected=info;
            refresh();
        }
    }

    @Override
    public View createSpacerView(View convertView, ViewGroup parent) {
        View view=new View(activity);
        // An 8dp blank view, for example 24 pixels tall at density 3.
        view.setMinimumHeight((int)(8* AppSettings.density));
        return view;
    }
}
