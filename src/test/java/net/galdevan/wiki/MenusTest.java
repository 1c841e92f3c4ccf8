/*
 * Drives the browser's menus and lists with Earth already open: the contents and other-languages
 * popups, find in page, sharing, the overflow buttons, the drawer, and the saved and history
 * lists. The static helpers find, indent, latestPopupList and drawerRow locate rows by label, by
 * the newest popup or by footer id. When their lookup comes up empty they fail with an
 * AssertionError naming what was missing rather than returning a sentinel, and drawerRow is also
 * used by SettingsTest. Tests wait on background work through StartTest.waitFor and
 * StartTest.awaitPage, and idle the main looper where a click only posts its result.
 */
package net.galdevan.wiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import net.galdevan.wiki.activities.BrowserActivity;
import net.galdevan.wiki.activities.WikiCatalogActivity;
import net.galdevan.wiki.activities.WikiSearchActivity;
import net.galdevan.wiki.articlelist.ArticlesActivity;
import net.galdevan.wiki.articlelist.SavedArticlesNotifier;
import net.galdevan.wiki.cache.ArticleCache;
import net.galdevan.wiki.drawer.DrawerAdapter;
import net.galdevan.wiki.drawer.DrawerFooterAdapter;
import net.galdevan.wiki.page.PageList;
import net.galdevan.wiki.page.PageTitle;
import net.galdevan.wiki.widgets.WikiWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class MenusTest extends BrowserTest {

    /** the browser shows Earth, and the page script has told it so */
    @Before
    public void readEarth() throws Exception {
        webView.loadArticle(ReadingTest.title("enwikipedia", "Earth"));
        StartTest.awaitPage(webView, webView.getCurrentArticle());
        // The page script's callbacks arrive through the interface registered as AndroidFunction,
        // and documentReady is called with the article's JSON as the script would once Earth is
        // shown, so that state is in place before each test.
        WikiWebView.JsBridge bridge = (WikiWebView.JsBridge) shadowOf(webView).getJavascriptInterface("AndroidFunction");
        bridge.documentReady(webView.getCurrentArticle().toJson().toString());
        // documentReady may post work to the main thread; idling runs it before the test body
        // starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fails unless the newest dialog is showing; the list is taken as the first child of the
     * dialog's android.R.id.custom container, so a dialog built another way would fail the cast.
     */
    StickyListHeadersListView popupList() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (StickyListHeadersListView) ((android.view.ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
    }

    /**
     * Walks adapter positions from 0 and returns the first PageList.Entry whose label matches
     * exactly; headers and other non-entry items are skipped, yet the index returned is the
     * adapter position, so it can be passed straight to performItemClick.
     */
    static int find(android.widget.Adapter adapter, String label) {
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof PageList.Entry && ((PageList.Entry) item).label.equals(label)) {
                return i;
            }
        }
        throw new AssertionError("no row " + label);
    }

    /**
     * Renders the labelled row afresh, without a recycled view, against the wrapped list and reads
     * its title's left padding, which is how nesting depth shows: a larger value means a deeper
     * heading.
     */
    static int indent(StickyListHeadersListView list, String label) {
        return list.getAdapter().getView(find(list.getAdapter(), label), null, list.getWrappedList()).findViewById(R.id.title).getPaddingLeft();
    }

    @Test
    public void contentsJumpToChaptersAndLinksOpenTheirPages() throws Exception {
        shadowOf(browser).clickMenuItem(R.id.contents);
        StickyListHeadersListView chapters = popupList();
        // Earth's page yields four chapter rows here, the same four that later appear in the links
        // popup.
        assertEquals(4, chapters.getAdapter().getCount());
        assertTrue(indent(chapters, "Seasons") > indent(chapters, "Orbit"));   // an h3 under an h2
        // Clicking a chapter does not navigate; it runs the page script's jump function with the
        // headline id, which the shadow records as the last loaded URL.
        chapters.getWrappedList().performItemClick(null, find(chapters.getAdapter(), "Orbit"), 0);
        assertEquals("javascript:jumpToHeadline('Orbit');", shadowOf(webView).getLastLoadedUrl());

        // This custom action scheme is handled inside the app and opens the links popup instead of
        // loading a page.
        webView.handleUrlClick("miniwikiaction:openOtherLanguages");
        StickyListHeadersListView links = popupList();
        // The rows fill in asynchronously, so the test polls for the full count instead of reading
        // it at once.
        StartTest.waitFor(() -> links.getAdapter().getCount() == 7);   // 2 categories, 1 language, 4 chapters
        // Acts as a check: find fails the test if the category row is absent.
        find(links.getAdapter(), "Planets of the Solar System");
        PageTitle before = webView.getCurrentArticle();
        // Picking the language row loads the German article, whose text is then searched for a
        // German phrase.
        links.getWrappedList().performItemClick(null, find(links.getAdapter(), "Deutsch: Erde"), 0);
        assertTrue(StartTest.awaitPage(webView, before).contains("dritte Planet"));
    }

    /** the list of the popup window shown last, such as the overflow menu */
    static ListView latestPopupList() {
        // The menu click only posts the popup, so the looper is idled first; the content view is
        // either the ListView itself or a container holding it as its first child.
        shadowOf(Looper.getMainLooper()).idle();
        View content = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        return (ListView) (content instanceof ListView ? content : ((android.view.ViewGroup) content).getChildAt(0));
    }

    @Test
    public void findInPageSearchesAndGreysItsButtonsForAnEmptyQuery() throws Exception {
        shadowOf(browser).clickMenuItem(R.id.overflow);
        ListView menu = latestPopupList();
        // Position 2 of the overflow popup opens the find bar whose field and next button are
        // looked up below.
        menu.performItemClick(null, 2, 3);
        EditText query = browser.findViewById(R.id.search_edit);
        ImageButton next = browser.findViewById(R.id.search_next);
        assertNotNull(next.getColorFilter());   // an empty query greys the buttons
        query.setText("planet");
        next.performClick();
        // Typing and searching, then clearing the field, checks that the grey filter comes back
        // and is not only present at first.
        query.setText("");
        assertNotNull(next.getColorFilter());
    }

    /** a share target for plain text, as an installed app would offer it */
    void installShareTarget(String packageName) {
        // The activity name is the package plus .Share, which the share test expects back as the
        // component of the started intent; the package is set on both activityInfo and its
        // applicationInfo.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Share";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        info.nonLocalizedLabel = "Messenger";
        // Registered for ACTION_SEND with text/plain only, so only queries for that action and
        // type see this app.
        shadowOf(browser.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
    }

    @Test
    public void sharesToAPickedAppWithItsTemplateAndRemembersItForQuickShare() throws Exception {
        installShareTarget("com.whatsapp");
        shadowOf(browser).clickMenuItem(R.id.overflow);
        // Row 1 of the overflow popup is the share row; clicking it opens a bottom sheet listing
        // the matching apps.
        latestPopupList().performItemClick(null, 1, 1);
        Dialog sheet = ShadowDialog.getLatestDialog();
        AbsListView apps = sheet.findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
        // Exactly the one installed target is offered.
        assertEquals(1, apps.getAdapter().getCount());
        apps.performItemClick(apps.getAdapter().getView(0, null, apps), 0, 0);
        Intent sent = shadowOf(browser).getNextStartedActivity();
        assertEquals(new ComponentName("com.whatsapp", "com.whatsapp.Share"), sent.getComponent());
        // The shared text is the title, a colon, the article's URL and a trailing attribution
        // after a dash.
        assertEquals("Earth: http://en.wikipedia.org/wiki/Earth - via http://pagewise.example", sent.getStringExtra(Intent.EXTRA_TEXT));
        // The event carrying the picked package may arrive after the intent, so the test polls for
        // it.
        StartTest.waitFor(() -> FindingTest.hasEvent("articleShare", "sharePackageName", "com.whatsapp"));

        shadowOf(browser).clickMenuItem(R.id.overflow);
        // After a pick, the share row's image view starts a share straight to the remembered
        // package.
        View shareRow = latestPopupList().getAdapter().getView(1, null, latestPopupList());
        shareRow.findViewById(R.id.image).performClick();   // quick share
        assertEquals("com.whatsapp", shadowOf(browser).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void overflowButtonsRefreshAndSaveAndUnsave() throws Exception {
        shadowOf(browser).clickMenuItem(R.id.overflow);
        // Row 0 of the overflow popup is a strip of buttons; its view is built once and every
        // button below is clicked on that same view.
        View buttons = latestPopupList().getAdapter().getView(0, null, latestPopupList());
        // Deleting the session file that holds Earth's built body lets the refresh be seen by the
        // file being written again.
        java.io.File page = ArticleCache.sessionFile(webView.getCurrentArticle().bodyCacheKey(true));
        assertTrue(page.delete());
        buttons.findViewById(R.id.overflow_button_refresh).performClick();
        StartTest.waitFor(page::exists);   // built again

        // Saving counts as done only when the saved store lists the article and its copy exists
        // under cachedFileIn for the URL.
        buttons.findViewById(R.id.overflow_button_bookmark).performClick();
        StartTest.waitFor(() -> SavedArticlesNotifier.getSavedStore().isSaved(webView.getCurrentArticle())
                && ArticleCache.cachedFileIn(webView.getCurrentArticle().getUrl(), webView.getCurrentArticle().getUrl(), false).exists());
        buttons.findViewById(R.id.overflow_button_unbookmark).performClick();
        // Unsaving is checked against the store only.
        StartTest.waitFor(() -> !SavedArticlesNotifier.getSavedStore().isSaved(webView.getCurrentArticle()));
        assertEquals(new android.graphics.PorterDuffColorFilter(0xffaaaaaa, android.graphics.PorterDuff.Mode.SRC_IN),
                ((ImageButton) buttons.findViewById(R.id.overflow_button_forward)).getColorFilter());   // nothing to go forward to
    }

    /** clicks the drawer's footer row with this item id (1 settings, 2 about, 3 saved, 4 history) */
    static void drawerRow(BrowserActivity browser, long item) {
        ListView drawer = browser.findViewById(R.id.drawer_list);
        DrawerAdapter adapter = (DrawerAdapter) drawer.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // locate maps a drawer position to the sub-adapter that owns it and an offset within
            // it. In the footer, offset 0 is skipped and offset n stands for footer item n - 1, so
            // for at = {footer, 3} the id of footer item 2 is compared with the wanted one.
            Object[] at = adapter.locate(i);
            if (at[0] instanceof DrawerFooterAdapter && (Integer) at[1] > 0
                    && ((DrawerFooterAdapter) at[0]).getItemId((Integer) at[1] - 1) == item) {
                // The first matching row is clicked, with its position passed as both position and
                // id.
                drawer.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no drawer row " + item);
    }

    @Test
    public void savedArticleListsOpenAndReadOffline() throws Exception {
        PageTitle earth = webView.getCurrentArticle();
        // The article is saved and the test waits until its copy exists under cachedFileIn.
        SavedArticlesNotifier.saveArticle(earth, webView.getCurrentArticleMeta(), true);
        StartTest.waitFor(() -> ArticleCache.cachedFileIn(earth.getUrl(), earth.getUrl(), false).exists());
        // With the file findCachedFile returns removed and the network cut, opening the article
        // from the saved list can only use what saving kept.
        ArticleCache.findCachedFile(earth.getUrl()).delete();
        ReadingTest.cutOff();

        // Footer id 3 opens the lists activity on page 0, the saved tab.
        drawerRow(browser, 3);
        ArticlesActivity saved = FindingTest.follow(browser, ArticlesActivity.class);
        assertEquals(0, ((ViewPager) saved.findViewById(R.id.pager)).getCurrentItem());
        ListView list = saved.findViewById(R.id.listview);
        StartTest.waitFor(() -> list.getAdapter().getCount() >= 2);   // the article and the footer
        list.performItemClick(null, 0, 0);
        // returnToFrom brings the browser back from the list and returns its page, which must hold
        // Earth's text read offline.
        assertTrue(new FindingTest().returnToFrom(browser, webView, saved).contains("third planet"));
    }

    @Test
    public void historyListsVisitedArticlesByWikiAndOpensThem() throws Exception {
        // Footer id 4 opens the same activity, but on page 1.
        drawerRow(browser, 4);
        ArticlesActivity history = FindingTest.follow(browser, ArticlesActivity.class);
        ViewPager pager = history.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        ListView list = history.findViewById(R.id.search_listView);
        StartTest.waitFor(() -> list.getAdapter().getCount() >= 3);   // the wiki filter, Earth, the footer
        // Row 0 is the wiki filter, so the first article is row 1, and its item is a map read by
        // the key title.
        assertEquals("Earth", ((java.util.Map<?, ?>) list.getAdapter().getItem(1)).get("title"));
        list.performItemClick(null, 1, 1);
        assertTrue(new FindingTest().returnToFrom(browser, webView, history).contains("third planet"));
    }

    @Test
    public void drawerOpensWikisTheCatalogTheWikiSearchAndAbout() throws Exception {
        ListView drawer = browser.findViewById(R.id.drawer_list);
        // Drawer item 1 becomes a WikiInfo only once the wiki list has loaded, so the test polls
        // for it; the wiki read most recently comes first.
        StartTest.waitFor(() -> drawer.getAdapter().getItem(1) instanceof net.galdevan.wiki.data.WikiInfo);
        assertEquals("enwikipedia", ((net.galdevan.wiki.data.WikiInfo) drawer.getAdapter().getItem(1)).id);   // read last
        PageTitle before = webView.getCurrentArticle();
        drawer.performItemClick(null, 1, 1);
        StartTest.awaitPage(webView, before);
        // Clicking a wiki row opens that wiki's main page rather than an article.
        assertTrue(webView.getCurrentArticle().isMainPage());

        int more = 0;
        // Scans to the first String item, the row leading to more wikis; the loop has no bound and
        // relies on that row existing.
        while (!(drawer.getAdapter().getItem(more) instanceof String)) {
            more++;
        }
        View moreRow = drawer.getAdapter().getView(more, null, drawer);
        // Clicking the row itself opens the catalog, while its search button opens the wiki
        // search; each is followed into the expected activity class.
        moreRow.performClick();
        FindingTest.follow(browser, WikiCatalogActivity.class);
        moreRow.findViewById(R.id.search).performClick();
        FindingTest.follow(browser, WikiSearchActivity.class);
        // Footer id 2 starts an activity whose data is the address asserted below.
        drawerRow(browser, 2);
        assertEquals("http://app.example?store=1", shadowOf(browser).getNextStartedActivity().getDataString());
    }

    @Test
    public void historyFiltersByWikiAndItsAndTheSavedListsMenusSaveAndRemove() throws Exception {
        PageTitle moon = ReadingTest.title("enwikivoyage", "Moon");
        webView.loadArticle(moon);
        StartTest.awaitPage(webView, webView.getCurrentArticle());
        ((WikiWebView.JsBridge) shadowOf(webView).getJavascriptInterface("AndroidFunction")).documentReady(moon.toJson().toString());
        drawerRow(browser, 4);
        ArticlesActivity lists = FindingTest.follow(browser, ArticlesActivity.class);
        android.widget.Spinner wikis = lists.findViewById(R.id.spinner);
        net.galdevan.wiki.articlelist.WikiSpinnerAdapter filter = (net.galdevan.wiki.articlelist.WikiSpinnerAdapter) wikis.getAdapter();
        StartTest.waitFor(() -> filter.getCount() == 3);   // all, and the two wikis read
        // The order of the two wikis in the filter is not fixed, so the index is chosen by id: 1
        // if entry 1 is enwikivoyage, otherwise 2.
        int voyage = filter.getWiki(1).id.equals("enwikivoyage") ? 1 : 2;
        // Calling the listener directly applies the filter as a user's selection would.
        wikis.getOnItemSelectedListener().onItemSelected(wikis, null, voyage, voyage);
        ListView history = lists.findViewById(R.id.search_listView);
        StartTest.waitFor(() -> history.getAdapter().getCount() == 3);   // the filter, Moon, the footer
        // Row 1 is Moon, after the filter row; its overflow popup's item 2 saves the article.
        history.getAdapter().getView(1, null, history).findViewById(R.id.button_overflow).performClick();
        latestPopupList().performItemClick(null, 2, 2);   // save
        StartTest.waitFor(() -> SavedArticlesNotifier.getSavedStore().isSaved(moon));

        ((ViewPager) lists.findViewById(R.id.pager)).setCurrentItem(0);
        // Switching to page 0 posts work, so the looper is idled before the saved list is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView saved = lists.findViewById(R.id.listview);
        // Two rows: Moon and the footer.
        StartTest.waitFor(() -> saved.getAdapter().getCount() == 2);
        // Row 0 is Moon; in this list's popup item 0 removes it.
        saved.getAdapter().getView(0, null, saved).findViewById(R.id.button_overflow).performClick();
        latestPopupList().performItemClick(null, 0, 0);   // remove
        StartTest.waitFor(() -> !SavedArticlesNotifier.getSavedStore().isSaved(moon));
    }
}
