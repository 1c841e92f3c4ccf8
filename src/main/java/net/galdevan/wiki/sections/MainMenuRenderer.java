/*
 * Renders the wiki's main menu. It titles the page with the wiki name and description, then writes
 * buttons for the main page, random and popular articles, about, and the wiki catalog. Outside the
 * drawer, the about and catalog buttons get their own section; in the drawer, everything shares
 * one section.
 */
package net.galdevan.wiki.sections;

import net.galdevan.wiki.R;
import net.galdevan.wiki.WikiApplication;
import net.galdevan.wiki.data.WikiInfo;
import net.galdevan.wiki.data.WikiRepository;
import net.galdevan.wiki.page.PageData;
import net.galdevan.wiki.page.PageTitle;

public class MainMenuRenderer extends SectionRenderer {

    @Override
    public void renderSection(StringBuilder out, PageTitle title, PageData pageData, boolean isDrawer) {
        WikiInfo wiki=title.getWiki();
        pageData.visibleTitle=wiki.name;
        beginSection(out);
        if (wiki.description!=null)
            pageData.subtitle=wiki.description;
        if (!isDrawer) {
            {
                // The label comes from the main page of the same-language Wikipedia entry in the
                // repository, but the link goes to this wiki's own main page.
                WikiInfo enwiki=WikiRepository.getWiki(wiki.language+"wikipedia");
                appendLinkButton(out, true, title, enwiki.openMainPage().getDisplayTitle(), wiki.openMainPage().getUrl());
            }
        }
        // Marked first, like the main page button, so it is drawn without a box shadow.
        appendButton(out, true, title, pageData, WikiApplication.appContext.getString(R.string.article_random), wiki.articleByTitle("EveryWiki:RandomArticles").getUrl(), null,false, true, null);
        if (wiki.supportsPopularArticles)
            appendButton(out, false, title, pageData, WikiApplication.appContext.getString(R.string.article_most_popular), wiki.articleByTitle("EveryWiki:PopularArticles").getUrl(), null,false, true, null);
        if (!isDrawer){
            endSection(out);
            beginSection(out);
        }
            appendButton(out, false, title, pageData, WikiApplication.appContext.getString(R.string.browsermenu_about2).replace("$1", "EveryWiki"), "http://app.example?store=1", null,false, true, null);
            appendButton(out, false, title, pageData, WikiApplication.appContext.getString(R.string.catalog_title), "miniwikiaction:openWikiCatalog", null,false, true, null);
        endSection(out);
    }
}
