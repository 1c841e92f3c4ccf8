/*
 * A contents section whose header shows the page's title: the visible title through
 * PageTitle.toDisplayTitle when the page has one, otherwise the title's own display form.
 */
package net.galdevan.wiki.sections;

import android.app.Activity;

import net.galdevan.wiki.page.PageTitle;

/** the page's headings (kind 1), under the page's title */
public class ChaptersSection extends SectionItem {

    public ChaptersSection(Activity activity) {
        super(activity);
    }

    @Override
    protected int kind() {
        return 1;
    }

    @Override
    public String getTitle() {
        return data.visibleTitle != null ? PageTitle.toDisplayTitle(data.visibleTitle) : data.title.getDisplayTitle();
    }
}
