/*
 * Builds the revision history page for an article. It recovers the article name from the virtual
 * title, sets the page headers, fetches up to 100 revisions from the wiki's MediaWiki API, and
 * writes one HTML block per revision with its date, user and edit summary. The fetch blocks the
 * calling thread until the JSON arrives. Any failure is printed, and the output keeps whatever was
 * already appended.
 */
package net.galdevan.wiki.sections;

import android.text.format.Time;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;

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

public class HistoryRenderer extends SectionRenderer {
    @Override
    public void renderSection(StringBuilder out, PageTitle title, PageData pageData, boolean isDrawer) {
        WikiInfo wiki=title.getWiki();
        pageData.visibleTitle = WikiApplication.appContext.getString(R.string.article_history);
        // Keeps everything after the first slash, so "EveryWiki:ArticleRevisions/A/B" gives "A/B".
        // With no slash, indexOf returns -1 and the whole title is kept.
        String main=title.getTitle().substring(title.getTitle().indexOf("/")+1);
        pageData.subtitle = PageTitle.toDisplayTitle(main);
        pageData.headerTitle=wiki.visibleArticleUrl(main);
        try {
            // Without formatversion=2 the API returns pages as an object keyed by page id, which
            // is why the keys are iterated below.
            String url=wiki.api + "?action=query&prop=revisions&titles="+ URLEncoder.encode(main, "utf-8") + "&rvlimit=100&rvprop="+ URLEncoder.encode("timestamp|user|comment|ids", "utf-8") +"&format=json";
            JSONObject json = Downloader.fetchJson(new Downloader.DownloadRequest(url)).toBlocking().first();
            if (json.has("query") && json.getJSONObject("query").has("pages")) {
                JSONObject pages=json.getJSONObject("query").getJSONObject("pages");
                // Only the first returned page is shown
                Iterator<String> iterator = pages.keys();
                if (iterator.hasNext()) {
                    JSONObject page = pages.getJSONObject(iterator.next());
                    if (page.has("revisions")) {
                        JSONArray revisions=page.getJSONArray("revisions");
                        for (int i=0;i<revisions.length();i++) {
                            JSONObject revision=revisions.getJSONObject(i);
                            out.append("<div style='word-wrap: break-word; background:"+(AppSettings.isDarkTheme() ? "#222222" : "#eeeeee")+"; margin-bottom:8px'>");
                            out.append("<div style='background:"+(AppSettings.isDarkTheme() ? "#333333" : "#e5e5e5")+"; padding:4px; padding-left:8px;'>");
                            try {
                                // The date links to the revision by its revid, with the same
                                // #enforceexternal fragment that the browser button uses.
                                StringBuilder link = new StringBuilder().append("<a href='"+wiki.script+"?title=" + URLEncoder.encode(main,"utf-8")+"&oldid="+revision.getString("revid")+"#enforceexternal'>");
                                Time time = new Time();
                                time.parse3339(revision.getString("timestamp"));
                                Date date=new Date();
                                // toMillis(true) ignores the parsed daylight-saving flag. The date
                                // is then formatted with the device's default locale.
                                date.setTime(time.toMillis(true));
                                out.append(link.append("<b>"+DateFormat.getDateTimeInstance().format(date)+"</b>").append("</a>"));
                            } catch (Exception ex) {
                                // If parsing or formatting fails, the raw timestamp is shown
                                // escaped and without a link.
                                out.append("<b>"+HtmlEscaper.escape(revision.getString("timestamp"))+"</b>");
                            }
                            out.append("</div>");
                            out.append("<div style='padding:4px; padding-left:8px; padding-bottom:8px'>");
                            // optString gives an empty string for a missing user or comment, so a
                            // missing field produces an empty link or summary instead of an
                            // exception.
                            out.append("<a style='font-size:90%' href='" + wiki.articleUrl("User:" + HtmlEscaper.escape(revision.optString("user"))) + "'>");
                            out.append(HtmlEscaper.escape(revision.optString("user"))+"</a>:");
                            out.append("<div style='font-size:80%; line-height:110%'>"+HtmlEscaper.escape(revision.optString("comment"))+"</div>");
                            out.append("</div>");
                            out.append("</div>");
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
