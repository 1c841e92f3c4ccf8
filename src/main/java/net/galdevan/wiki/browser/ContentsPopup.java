/*
 * Builds and shows a dialog that lists a page's sections under sticky headers. Unless simple mode
 * is set, the links and search sections come first, then the chapters section, and each is bound
 * to the same PageData before it is added to one adapter. Tapping an entry either scrolls the web
 * view to an in-page headline or passes the url to the web view's link handling, and then closes
 * the dialog. While the dialog is open it watches the page list and closes itself once the list
 * has no entries.
 */
package net.galdevan.wiki.browser;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import java.util.Observable;
import java.util.Observer;

import net.galdevan.wiki.AppSettings;
import net.galdevan.wiki.R;
import net.galdevan.wiki.color.UiUtils;
import net.galdevan.wiki.sections.ChaptersSection;
import net.galdevan.wiki.sections.LinksSection;
import net.galdevan.wiki.sections.SearchSection;
import net.galdevan.wiki.sections.SectionAdapter;
import net.galdevan.wiki.sections.SectionItem;
import net.galdevan.wiki.page.PageData;
import net.galdevan.wiki.page.PageList;
import net.galdevan.wiki.widgets.WikiWebView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ContentsPopup {

	Activity activity;
	WikiWebView webView;
	/**
	 * When true, show adds only the chapters section to the list.
	 */
	boolean simpleMode = false;
	MaterialDialog dialog;
	SectionAdapter adapter;

	public ContentsPopup(Activity activity, WikiWebView webView, boolean simpleOnly) {
		this.activity = activity;
		this.webView = webView;
		this.simpleMode = simpleOnly;
	}

	public void show(final PageData data) {
		MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);

        // A new adapter is built on every show call, replacing the field.
        adapter = new SectionAdapter();

        // The order of addSection calls sets the order in the list: links, search, then chapters.
        if (!simpleMode) {
	        SectionItem links = new LinksSection(activity);
	        links.bind(data);
	        adapter.addSection(links);

	        SearchSection searchSection = new SearchSection(activity);
	        searchSection.bind(data);
	        adapter.addSection(searchSection);
        }

        ChaptersSection chaptersSection = new ChaptersSection(activity);
        chaptersSection.bind(data);
        adapter.addSection(chaptersSection);

        StickyListHeadersListView listView = new StickyListHeadersListView(activity);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // The cast expects each row the adapter returns to be a PageList.Entry or null; a
                // null item still closes the dialog.
                final PageList.Entry item = (PageList.Entry) adapter.getItem(position);
                if (item != null) {
                    String url = item.url;
                    // An anchor url such as "#intro" scrolls the web view to the headline "intro"
                    // instead of loading a page.
                    if (url.startsWith("#")) {
                        webView.jumpToHeadline(url.substring(1));
                    } else {
                        webView.handleUrlClick(url);
                    }
                }
                dialog.dismiss();
            }
        });

        listView.setOnStickyHeaderOffsetChangedListener(new StickyListHeadersListView.OnStickyHeaderOffsetChangedListener(){
            @Override
            public void onStickyHeaderOffsetChanged(StickyListHeadersListView l, View header, int offset) {
                TextView title = (TextView)header.findViewById(R.id.title);
                // Without a title view, or below API 14, the header is left as it is.
                if (title != null && Build.VERSION.SDK_INT >= 14) {
                    int headerColor = UiUtils.getThemeAttribute(header.getContext(), R.attr.drawerBackgroundColor);
                    if (offset == 0) {
                        title.setAlpha(1);
                        header.setBackgroundColor(headerColor);
                    } else {
                        // The title fades over 60% of the header height. With a 50 px header the
                        // divisor is 30, so an offset of 15 gives x = 0.5 and alpha 0.5, and
                        // offsets of 30 or more clamp alpha to 0.
                        float x = offset / ((float)header.getHeight() * 0.6f);
                        title.setAlpha(Math.max(0, 1 - x));
                        header.setBackgroundColor(headerColor);
                    }
                }
            }
        });

        listView.setDividerHeight(0);
        // False keeps MaterialDialog from wrapping the list in a scroll view, because the list
        // view scrolls itself.
        builder.customView(listView, false);
        builder.theme(AppSettings.isDarkTheme() ? Theme.DARK : Theme.LIGHT);
        if (AppSettings.isDarkTheme()) builder.backgroundColor(0xff333333);
        builder.autoDismiss(true);
        // With autoDismiss set, pressing this close button dismisses the dialog without its own
        // handler.
        if (!AppSettings.hideCloseButtons()) builder.negativeText(R.string.close);
        // The click listener and the closer read the dialog field, so it must be assigned before
        // the dialog is shown or the observer is added.
        dialog = builder.build();
        dialog.show();

        final Observer closer = new Observer(){
            @Override
            public void update(Observable o, Object arg) {
                // The closer runs on every page-list notification but closes the dialog only once
                // no entries remain.
                if (!data.pageList.hasEntries()) {
                    dialog.dismiss();
                }
            }
        };
        data.pageList.addObserver(closer);
        // Once closed, neither the dialog nor its sections follow the page list any longer.
        final SectionAdapter shownAdapter = adapter;
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                data.pageList.deleteObserver(closer);
                shownAdapter.release();
            }
        });
	}

}
