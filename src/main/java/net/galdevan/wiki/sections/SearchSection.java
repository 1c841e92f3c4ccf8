/*
 * Binds to a page and, on the first bind of its page list, loads the article's language links from
 * the wiki api. Each link becomes a text entry with the link's address and a label of the language
 * name and title. The page list is then marked finished, whether the load worked or not.
 */
package net.galdevan.wiki.sections;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONObject;

import net.galdevan.wiki.R;
import net.galdevan.wiki.page.PageData;

import rx.functions.Action0;
import rx.functions.Action1;

/**
 * The page list's text entries (kind 2): the article in other languages, loaded from the wiki's
 * api (WikiInfo.langLinksUrl) when the section is first shown.
 */
public class SearchSection extends SectionItem {

    public SearchSection(Activity activity) {
        super(activity);
    }

    @Override
    protected int kind() {
        return 2;
    }

    @Override
    public String getTitle() {
        return activity.getString(R.string.toc_other_languages);
    }

    @Override
    public void bind(final PageData data) {
        super.bind(data);
        if (!data.pageList.initial) {
            return;
        }
        // The flag is cleared before the request starts, so binding again while the load is under
        // way does not start a second request.
        data.pageList.initial = false;
        loadPages(data.title.getWiki().langLinksUrl(data.title.getTargetTitle()), new Action1<JSONObject>() {
            @Override
            public void call(JSONObject page) {
                JSONArray links = page.optJSONArray("langlinks");
                for (int i = 0; links != null && i < links.length(); i++) {
                    JSONObject link = links.optJSONObject(i);
                    // A link with langname German and * Mond gets the label "German: Mond".
                    data.pageList.addTextEntry(link.optString("url"), link.optString("langname") + ": " + link.optString("*"));
                }
            }
        }, new Action0() {
            @Override
            public void call() {
                // loadPages calls done after success and after failure alike, so the page list is
                // always marked finished.
                data.pageList.markFinished();
            }
        });
    }
}
