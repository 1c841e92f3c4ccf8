/*
 * Renders a random articles page. It asks the wiki's MediaWiki API for ten random main-namespace
 * pages with short extracts, writes each one as a card with its title and plain-text summary, and
 * ends with a more link to miniwikiaction:reload. The request blocks until the JSON arrives. Any
 * failure is printed, and the cards already written stay.
 */
package net.galdevan.wiki.sections;

import android.text.Html;
import android.util.TypedValue;

import java.net.URLEncoder;

import net.galdevan.wiki.AppSettings;
import net.galdevan.wiki.Downloader;
import net.galdevan.wiki.R;
import net.galdevan.wiki.WikiApplication;
import net.galdevan.wiki.color.HtmlEscaper;
import net.galdevan.wiki.data.WikiInfo;
import net.galdevan.wiki.page.PageData;
import net.galdevan.wiki.page.PageTitle;

import org.json.JSONArray;
import org.json.JSONObject;

public class RandomArticlesRenderer extends SectionRenderer {
    @Override
    public void renderSection(StringBuilder out, PageTitle title, PageData pageData, boolean isDrawer) {
        WikiInfo wiki=title.getWiki();
        pageData.visibleTitle = WikiApplication.appContext.getString(R.string.article_random);
        pageData.image ="http://assets.example/dice.png";
        try {
            String url=wiki.api + "?action=query&generator=random&prop="+URLEncoder.encode("extracts|description|info|pageimages", "utf-8");
            // formatversion=2 makes the API return pages as an array, which is read with
            // getJSONArray below. exchars=100 trims each intro extract to about 100 characters.
            url+="&format=jsonfm&formatversion=2&grnlimit=10&grnnamespace=0&exchars=100&exlimit=max&exintro=true&format=json";
            Downloader.DownloadRequest request = new Downloader.DownloadRequest(url);
            request.forceNetwork=true;
            request.skipSave=true;
            JSONObject json = Downloader.fetchJson(request).toBlocking().first();
            if (json.has("query") && json.getJSONObject("query").has("pages")) {
                JSONArray pages=json.getJSONObject("query").getJSONArray("pages");
                for (int i=0;i<pages.length();i++) {
                    JSONObject page=pages.getJSONObject(i);
                    PageTitle pageTitle = new PageTitle(title.getWiki(), page.getString("title"));
                    JSONObject thumbnail=page.optJSONObject("thumbnail");
                    String image=null;
                    if (thumbnail!=null)
                        image=thumbnail.optString("source");
                    String description=null;
                    if (page.has("extract"))
                        description= HtmlEscaper.escape(Html.fromHtml(page.getString("extract")).toString());
                    StringBuilder card = new StringBuilder();
                    // Dividing by density before the SP conversion leaves only the font scale. For
                    // example, density 2 with font scale 1.3 gives 17/2 × 2.6 = 22 px; at font
                    // scale 1 the result is 17 px.
                    card.append("<span style='font-size:"+(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,17f/ AppSettings.density, WikiApplication.appContext.getResources().getDisplayMetrics())+"px;'>");
                    card.append(pageTitle.getDisplayTitle());
                    card.append("</span>");
                    if (description!=null) {
                        card.append("<br><small style='font-size:"+(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,13f/ AppSettings.density, WikiApplication.appContext.getResources().getDisplayMetrics())+"px'>");
                        card.append(description);
                        card.append("</small>");
                    }
                    appendCard(out, card.toString());
                }
                // Written only when the response had pages.
                appendLinkButton(out, false, title, WikiApplication.appContext.getString(R.string.misc_moredotdot), "miniwikiaction:reload");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
