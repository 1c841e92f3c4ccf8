/*
 * Binds to a page and, while its page list is loading and has no kind-3 entries yet, asks the wiki
 * api for the page's categories. Each category is added as a link entry. Failures are ignored,
 * because the completion action does nothing.
 */
package net.galdevan.wiki.sections;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONObject;

import net.galdevan.wiki.R;
import net.galdevan.wiki.data.WikiInfo;
import net.galdevan.wiki.page.PageData;

import rx.functions.Action1;
import rx.functions.Actions;

/**
 * The page's category links (kind 3): from the page's script config, else, when the page list
 * asks for them, from the wiki's api.
 */
public class LinksSection extends SectionItem {

    public LinksSection(Activity activity) {
        super(activity);
    }

    @Override
    protected int kind() {
        return 3;
    }

    @Override
    public String getTitle() {
        return activity.getString(R.string.toc_categories);
    }

    @Override
    public void bind(final PageData data) {
        super.bind(data);
        // Returns early unless the list is loading and still lacks kind-3 entries, so the api is
        // only asked when the page supplied no categories of its own so far.
        if (!data.pageList.loading || data.pageList.hasEntriesOfType(3)) {
            return;
        }
        final WikiInfo wiki = data.title.getWiki();
        loadPages(wiki.categoryUrl(data.title.getTargetTitle()), new Action1<JSONObject>() {
            @Override
            public void call(JSONObject page) {
                JSONArray categories = page.optJSONArray("categories");
                for (int i = 0; categories != null && i < categories.length(); i++) {
                    String title = categories.optJSONObject(i).optString("title");
                    // The label drops everything up to the first colon, so a title of
                    // Category:Moons shows as Moons while the link keeps the full title. A title
                    // without a colon has indexOf -1 and is shown whole.
                    data.pageList.addLinkEntry(title.substring(title.indexOf(':') + 1), wiki.articleByTitle(title));
                }
            }
        }, Actions.empty());
    }
}
