/*
 * Renders the most popular articles list. It fetches JSON from a fixed service for the current
 * wiki id and writes one link button per article. Each entry names its own wiki by id, so links
 * can point into other wikis. Entries whose wiki is not in WikiRepository are skipped.
 */
package net.galdevan.wiki.sections;

import org.json.JSONArray;
import org.json.JSONObject;

import net.galdevan.wiki.Downloader;
import net.galdevan.wiki.R;
import net.galdevan.wiki.WikiApplication;
import net.galdevan.wiki.data.WikiInfo;
import net.galdevan.wiki.data.WikiRepository;
import net.galdevan.wiki.page.PageData;
import net.galdevan.wiki.page.PageTitle;

public class PopularArticlesRenderer extends SectionRenderer {
    @Override
    public void renderSection(StringBuilder out, PageTitle title, PageData pageData, boolean isDrawer) {
        pageData.visibleTitle = WikiApplication.appContext.getString(R.string.article_most_popular);
        pageData.image ="http://assets.example/dice.png";
        beginSection(out);
        String url = "http://assets.example/popular.php?id="+title.getWiki().id;
        Downloader.DownloadRequest request=new Downloader.DownloadRequest(url);
        request.forceNetwork=true;
        request.skipSave=true;
        try {
            JSONObject json = Downloader.fetchJson(request).toBlocking().first();
            if (json.has("articles")) {
                JSONArray array=json.getJSONArray("articles");
                for (int i=0;i<array.length();i++) {
                    JSONObject article=array.getJSONObject(i);
                    WikiInfo articleWiki = WikiRepository.getWiki(article.getString("wikiid"));
                    if (articleWiki!=null) {
                        PageTitle articleTitle = new PageTitle(articleWiki, article.getString("title"));
                        // first is tied to index 0, so if the first entry is skipped, no button is
                        // marked first.
                        appendLinkButton(out, i==0, title, articleTitle.getDisplayTitle(), articleTitle.getUrl());
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // This sits outside the try, so the section is closed even when the fetch or parsing
        // fails.
        endSection(out);
    }
}
