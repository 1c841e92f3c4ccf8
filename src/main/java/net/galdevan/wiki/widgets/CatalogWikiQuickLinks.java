/*
 * Fills a row with square wiki logo cells sized to the view's width, and rebuilds it from onLayout
 * whenever that width changes. Clicking a logo returns the wiki's homepage to the host activity
 * and finishes it. When more wikis exist than cells, the last cell becomes a dots button that
 * opens WikiCatalogActivity.
 */
package net.galdevan.wiki.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

import net.galdevan.wiki.AppSettings;
import net.galdevan.wiki.R;
import net.galdevan.wiki.activities.WikiCatalogActivity;
import net.galdevan.wiki.data.WikiInfo;
import net.galdevan.wiki.data.WikiRepository;

public class CatalogWikiQuickLinks extends LinearLayout {
    String wikiTitle = null;
    String wikiLanguage = null;
    Activity host = null;
    List<WikiInfo> wikis = null;
    /**
     * Shared by every instance, so a view not yet laid out can reserve the height that the last
     * laid-out one used.
     */
    static int lastCellSize = -1;

    public CatalogWikiQuickLinks(Context context) {
        super(context);
    }

    public CatalogWikiQuickLinks(Context context, AttributeSet attrs) {
        super(context, attrs);
        layoutLinks();
    }

    public CatalogWikiQuickLinks(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        layoutLinks();
    }

    public CatalogWikiQuickLinks(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        layoutLinks();
    }

    /**
     * Lets layoutLinks skip rebuilding while the width stays the same.
     */
    int lastWidth = -1;

    private void layoutLinks() {
        // A width below 5 is treated as not yet measured.
        if (getWidth() < 5) {
            if (lastCellSize > -1) {
                setMinimumHeight(lastCellSize);
            }
            return;
        }
        if (lastWidth == getWidth()) return;
        lastWidth = getWidth();
        int minSize = AppSettings.isTablet ? 90 : 60;
        int condensedWidth = (int) (minSize * AppSettings.density);
        // Example: width 1080 and density 3 on a phone give 180 px minimum, 6 cells of 180. Width
        // 1000 gives 5 cells of 200. A width below the minimum still gets one cell.
        int itemCount = Math.max(1, getWidth() / condensedWidth);
        int avgSize = getWidth() / itemCount;
        setMinimumHeight(avgSize);
        lastCellSize = avgSize;

        final int padding = (int) (8 * AppSettings.density);
        int logoSize = lastCellSize - padding - padding;
        // Views are removed before the empty check, so an empty list leaves no cells but keeps the
        // minimum height.
        this.removeAllViews();
        if (wikis == null || wikis.isEmpty()) {
            return;
        }
        int added = 0;

        for (final WikiInfo info : wikis) {
            BetterImageView view = new BetterImageView(getContext());
            view.setPadding(padding, padding, padding, padding);
            // A wiki with neither a custom icon nor a logo gets no cell and does not count toward
            // the limit.
            if (info.customIcon != null || info.logo != null) {
                String image = info.customIcon != null ? info.customIcon : info.logo;
                view.loadSizedImage(image, logoSize, logoSize);
                this.addView(view, lastCellSize, lastCellSize);
                // The click handler reads the id back from the tag and reloads the wiki through
                // WikiRepository before returning its homepage as the "article" extra.
                view.setTag(info.id);
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View currentView) {
                        String id = (String) currentView.getTag();
                        if (id == null) return;
                        WikiInfo wiki = WikiRepository.getWiki(id);
                        if (wiki == null) {
                            return;
                        }
                        Intent intent = new Intent();
                        intent.putExtra("article", wiki.openHomepage());
                        host.setResult(Activity.RESULT_OK, intent);
                        host.finish();
                    }
                });
                added++;
                // Once added reaches itemCount, this cell becomes the dots button with request
                // code 104. With 5 cells, four logos show and the fifth slot shows dots.
                // setImageResource clears imageUrl, so the logo already requested for this cell is
                // dropped when it arrives.
                if (added > itemCount - 1) {
                    view.setImageResource(R.drawable.navbar_dots_horizontal);
                    view.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View currentView) {
                            Intent intent = WikiCatalogActivity.newIntent(host, wikiTitle, wikiLanguage);
                            host.startActivityForResult(intent, 104);
                        }
                    });
                    return;
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        layoutLinks();
    }
}
