package net.galdevan.wiki.sections;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

import net.galdevan.wiki.Downloader;
import net.galdevan.wiki.R;
import net.galdevan.wiki.page.PageData;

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
        data.pageList.initial = false;
        Downloader.DownloadRequest request = new Downloader.DownloadRequest(data.title.getWiki().langLinksUrl(data.title.getTargetTitle()));
        request.forceNetwork = true;
        request.skipSave = true;
        Downloader.fetchJson(request).subscribe(new Action1<JSONObject>() {
            @Override
            public void call(JSONObject json) {
                JSONObject pages = json.optJSONObject("query") == null ? null : json.optJSONObject("query").optJSONObject("pages");
                for (Iterator<String> it = pages == null ? null : pages.keys(); it != null && it.hasNext(); ) {
                    JSONArray links = pages.optJSONObject(it.next()).optJSONArray("langlinks");
                    for (int i = 0; links != null && i < links.length(); i++) {
                        JSONObject link = links.optJSONObject(i);
                        data.pageList.addTextEntry(link.optString("url"), link.optString("langname") + ": " + link.optString("*"));
                    }
                }
                data.pageList.markFinished();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                data.pageList.markFinished();
            }
        });
    }
}
