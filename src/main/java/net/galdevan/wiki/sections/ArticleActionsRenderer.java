/*
 * Renders the article footer as a section of action buttons: other languages, revision history,
 * the license when the wiki has one, and opening the page in the browser. The history button
 * points at a virtual EveryWiki:ArticleRevisions/ title, which HistoryRenderer parses back into
 * the article name.
 */
package net.galdevan.wiki.sections;

import net.galdevan.wiki.R;
import net.galdevan.wiki.WikiApplication;
import net.galdevan.wiki.data.WikiInfo;
import net.galdevan.wiki.page.PageData;
import net.galdevan.wiki.page.PageTitle;

public class ArticleActionsRenderer extends SectionRenderer {

    @Override
    public void renderSection(StringBuilder out, PageTitle title, PageData pageData, boolean isDrawer) {
        WikiInfo wiki=title.getWiki();
        beginSection(out);
        // Passes showChevron false, so this button is written with display:none. It carries the
        // miniwiki-footer-other-languages class.
        appendButton(out, true, title, pageData, WikiApplication.appContext.getString(R.string.toc_other_languages), "miniwikiaction:openOtherLanguages", "http://assets.example/images/languages3.png",true, false, "miniwiki-footer-other-languages");
        String virtualTitle="EveryWiki:ArticleRevisions/"+title.getTitle();
        String url = wiki.articleUrl(virtualTitle);
        appendButton(out, false, title, pageData, WikiApplication.appContext.getString(R.string.article_history),
                url, "http://assets.example/images/history2.png",true, true, null);
        // Skipped when either license field is missing or the license is the literal "none".
        if (wiki.licenseUrl!=null && wiki.license!=null && !wiki.license.equals("none")) {
            appendButton(out, false, title, pageData, WikiApplication.appContext.getString(R.string.article_license),
                    wiki.licenseUrl, "http://assets.example/images/license3.png",true, true, null);
        }
        appendButton(out, false, title, pageData, WikiApplication.appContext.getString(R.string.open_in_browser),
                title.getUrl()+"#enforceexternal", "http://assets.example/images/browser.png",true, true, null);
        endSection(out);
    }
}
