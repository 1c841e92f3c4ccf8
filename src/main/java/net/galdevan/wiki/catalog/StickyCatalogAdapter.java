/*
 * Turns a catalog of wikis grouped into sections into one flat list with a sticky header per
 * section. Every position is mapped to a section and an index within it through the running end
 * offsets, and getItem, getHeaderId, getHeaderView and getPageAt all go through that mapping. Each
 * row shows the wiki's name and, when it has an icon or logo, an image resized through a Thumbor
 * URL.
 */
package net.galdevan.wiki.catalog;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import net.galdevan.wiki.AppSettings;
import net.galdevan.wiki.R;
import net.galdevan.wiki.color.ImageLoader;
import net.galdevan.wiki.data.Categories;
import net.galdevan.wiki.data.WikiRepository;
import net.galdevan.wiki.page.PageTitle;
import net.galdevan.wiki.widgets.BetterImageView;

import com.squareup.pollexor.ThumborUrlBuilder;

import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Adapter over data.wikis, an array of sections, shown as one flat list. data.offsets holds the
 * running end position of each section, and data.categories names each section.
 */
public class StickyCatalogAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    /**
     * The list's context supplies the strings for the section names.
     */
    StickyListHeadersListView listView;
    WikiRepository.PageData data;
    Context context;

    public StickyCatalogAdapter(Context context, StickyListHeadersListView listView, WikiRepository.PageData data) {
        this.listView = listView;
        this.context = context;
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * Returns the first section whose end offset exceeds position, or -1 past the end. With
     * offsets {3, 7}, position 2 gives 0, position 5 gives 1 and position 7 gives -1.
     */
    private int sectionForPosition(int position) {
        if (data.offsets == null) return -1;
        int section = -1;
        for (int i = 0; i < data.offsets.length; i++) {
            if (position < data.offsets[i]) {
                section = i;
                break;
            }
        }
        return section;
    }

    @Override
    public long getHeaderId(int position) {
        // The section index doubles as the header id, so all rows of one section share a header.
        return sectionForPosition(position);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent){
        if(convertView==null){
            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = li.inflate(R.layout.drawer_headline, null);
        }
        int section = sectionForPosition(position);
        TextView textView = (TextView)convertView.findViewById(R.id.title);
        // categories is indexed by the same section number as offsets.
        textView.setText(Categories.categoryName(listView.getContext(), data.categories[section]));
        return convertView;
    }

    /**
     * Opens the wiki named by the row's "id" field and returns its home page; null when the row
     * lacks that field.
     */
    public PageTitle getPageAt(int position) {
        JSONObject item = (JSONObject) getItem(position);
        try {
            return WikiRepository.getWiki(item.getString("id")).openHomepage();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns {section, index within section}. With offsets {3, 7}, position 5 gives {1, 5 - 3} =
     * {1, 2}, while a position in section 0 keeps its own value as the index.
     */
    public int[] getSectionPosition(int position) {
        if (data.offsets == null) return null;
        int section = sectionForPosition(position);
        if (section == -1) return null;
        return new int[] {
                section,
                (section == 0) ? position : position - data.offsets[section-1]
        };
    }

    @Override
    public int getCount() {
        if (data.offsets == null || data.wikis == null
                || data.offsets.length == 0 || data.wikis.length == 0) {
            return 0;
        }
        // The last running offset is the total row count, e.g. 7 for {3, 7}.
        return data.offsets[data.offsets.length-1];
    }

    @Override
    public Object getItem(int position) {
        int[] section = getSectionPosition(position);
        // wikis is indexed in the same two steps: section first, then the row inside it.
        return data.wikis[section[0]][section[1]];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView==null){
            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = li.inflate(R.layout.listitem_wiki, null);
        }

        JSONObject item = (JSONObject) getItem(position);

        try {
            TextView textView = (TextView) convertView.findViewById(R.id.title);
            textView.setText(item.getString("name"));

            textView = (TextView) convertView.findViewById(R.id.description);
            // Catalog rows have no description, and hiding the view also clears any text a
            // recycled view showed.
            textView.setVisibility(View.GONE);

            BetterImageView imageView = (BetterImageView)convertView.findViewById(R.id.image);
            // Rows with neither field hide the image and return early, so no image request is made
            // for them.
            if (item.optString("icon", null) != null || item.optString("logo", null) != null) {
                imageView.setVisibility(View.VISIBLE);
                imageView.animateFade = true;
            } else {
                imageView.setVisibility(View.GONE);
                return convertView;
            }
            String iconUrl;

            // icon is preferred over logo when both are present.
            if (item.optString("icon", null) != null) {
                iconUrl = item.getString("icon");
            } else {
                iconUrl = item.getString("logo");
            }
            if (iconUrl != null) {

                try {
                    ThumborUrlBuilder builder = ImageLoader.getInstance().buildImage(iconUrl);
                    // The size is given in dp and scaled by screen density; at density 2.0 that is
                    // 112 by 92 pixels.
                    builder.resize((int) (56 * AppSettings.density), (int) (46 * AppSettings.density));
                    builder.smart();
                    // WebP output is requested only from Jelly Bean MR2 on; older devices get the
                    // default format.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        builder.filter(new String[]{ThumborUrlBuilder.format(ThumborUrlBuilder.ImageFormat.WEBP)});
                    }

                    // The resized URL goes first and the original icon URL second.
                    imageView.setImageUrls(new String[] {
                            builder.toUrl(),
                            iconUrl
                    });
                } catch (Exception e) {
                    // no request for this row: the recycled view drops the previous row's image
                    imageView.setImageResource(android.R.color.transparent);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }

}
