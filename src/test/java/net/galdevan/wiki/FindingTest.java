/*
 * Robolectric tests of finding content: the wiki catalog and its language switch, the launcher
 * shortcut the catalog returns, searching for wikis and for articles, a debug command that imports
 * a catalog, and dynamic shortcuts added after reading. Screens are chained the way the system
 * would chain them. follow builds the activity from the intent the current screen started, and
 * returnTo hands a finished screen's result back to the browser and waits for the loaded page.
 * Progress is awaited with StartTest.waitFor, and events are checked against those StandIn
 * records.
 */
package net.galdevan.wiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import net.galdevan.standin.StandIn;
import net.galdevan.wiki.activities.BrowserActivity;
import net.galdevan.wiki.activities.SearchActivity;
import net.galdevan.wiki.activities.WikiCatalogActivity;
import net.galdevan.wiki.activities.WikiSearchActivity;
import net.galdevan.wiki.data.WikiInfo;
import net.galdevan.wiki.data.WikiRepository;
import net.galdevan.wiki.page.PageTitle;
import net.galdevan.wiki.widgets.WikiWebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class FindingTest extends BrowserTest {

    /** starts the screen the browser asked for, as the system would */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        // Takes the next started intent from the shadow, so each call consumes one start, and the
        // assert fails when a different screen was started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs the new activity through create, start and resume with the intent the browser
        // sent.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** hands a finished screen's result back to the browser and waits for the page it names */
    String returnTo(Activity from) throws Exception {
        return returnToFrom(browser, webView, from);
    }

    String returnToFrom(BrowserActivity browser, WikiWebView webView, Activity from) throws Exception {
        ShadowActivity shadow = shadowOf(from);
        // The screen must have finished, since only then is its result final.
        assertTrue(from.isFinishing());
        // The current article is noted before the result is delivered and passed to awaitPage as
        // the page to wait past.
        PageTitle before = webView.getCurrentArticle();
        // The result is matched to the request the browser started for a result, as the system
        // does when the started screen finishes.
        shadowOf(browser).receiveResult(shadowOf(browser).peekNextStartedActivityForResult().intent,
                shadow.getResultCode(), shadow.getResultIntent());
        return StartTest.awaitPage(webView, before);
    }

    static void type(EditText field, String text, boolean submit) {
        field.requestFocus();
        field.setText(text);
        if (submit) {
            // Submitting is simulated as the keyboard's search action on the field.
            field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        }
        // Idling the main looper runs the work that the text change or the action posted, before
        // the caller looks at results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void catalogListsWikisByLanguageAndCategoryAndOpensAPick() throws Exception {
        webView.handleUrlClick("miniwikiaction:openWikiCatalog");
        WikiCatalogActivity catalog = follow(browser, WikiCatalogActivity.class);
        StickyListHeadersListView list = catalog.findViewById(R.id.sticky_listview);
        // Waits for three rows, one per English wiki, before checking their order.
        StartTest.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // categories in Categories.categoryOrder: reference, books, travel
        assertEquals("enwikipedia", ((JSONObject) list.getAdapter().getItem(0)).getString("id"));
        assertEquals("enwikiquote", ((JSONObject) list.getAdapter().getItem(1)).getString("id"));
        assertEquals("enwikivoyage", ((JSONObject) list.getAdapter().getItem(2)).getString("id"));
        list.getWrappedList().performItemClick(null, 3, 3);   // the footer below the rows opens nothing
        assertFalse(catalog.isFinishing());

        android.widget.Spinner languages = catalog.findViewById(R.id.spinner);
        // Waits until the spinner holds both languages. German is then picked by calling the
        // selection listener directly with position 1.
        StartTest.waitFor(() -> languages.getAdapter() != null && languages.getAdapter().getCount() == 2);
        // picks German (after English), as the spinner does
        languages.getOnItemSelectedListener().onItemSelected(languages, languages.getAdapter().getView(1, null, languages), 1, 1);
        // The wait ends only once the shown list is the German one, with two rows and dewikipedia
        // first.
        StartTest.waitFor(() -> {
            StickyListHeadersListView shown = shownList(catalog);
            return shown.getAdapter() != null && shown.getAdapter().getCount() == 2
                    && ((JSONObject) shown.getAdapter().getItem(0)).getString("id").equals("dewikipedia");
        });
        StickyListHeadersListView german = shownList(catalog);
        assertEquals(1, catalog.getSupportFragmentManager().getFragments().size());   // in place of the English one
        // Position 1 is the second German row, and the page the browser then loads must be that
        // wiki's main page.
        german.getWrappedList().performItemClick(null, 1, 1);
        assertTrue(returnTo(catalog).contains("Die freie Zitatsammlung"));
        // The browser's current article now belongs to the picked wiki.
        assertEquals("dewikiquote", webView.getCurrentArticle().getWiki().id);
        // The pick is also recorded as a wikiselect event carrying the wiki id.
        StartTest.waitFor(() -> hasEvent("wikiselect", "wikiid", "dewikiquote"));
    }

    /** the list of the catalog fragment added last */
    static StickyListHeadersListView shownList(WikiCatalogActivity catalog) {
        java.util.List<androidx.fragment.app.Fragment> fragments = catalog.getSupportFragmentManager().getFragments();
        // The last fragment in the manager is the one added most recently, which is the list on
        // screen.
        return fragments.get(fragments.size() - 1).getView().findViewById(R.id.sticky_listview);
    }

    static boolean hasEvent(String action, String key, String value) throws Exception {
        // Scans every recorded event for the given action together with a matching value under
        // key. optString gives empty text for missing fields, so events without them never match.
        for (JSONObject e : StandIn.start().events()) {
            if (e.optString("action").equals(action) && e.optString(key).equals(value)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void catalogForALauncherReturnsASearchShortcutWithTheWikisLogo() throws Exception {
        // ACTION_CREATE_SHORTCUT starts the catalog the way a launcher asks for a shortcut, so a
        // pick finishes it with a result instead of opening the wiki.
        WikiCatalogActivity catalog = Robolectric.buildActivity(WikiCatalogActivity.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        StickyListHeadersListView list = catalog.findViewById(R.id.sticky_listview);
        StartTest.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // Position 0 is enwikipedia, the first row of the list.
        list.getWrappedList().performItemClick(null, 0, 0);
        StartTest.waitFor(catalog::isFinishing);
        Intent result = shadowOf(catalog).getResultIntent();
        Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(SearchActivity.class.getName(), shortcut.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEARCH, shortcut.getAction());
        assertEquals("enwikipedia", shortcut.getStringExtra("wikiid"));
        assertNotNull(result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));

        // Starting the returned shortcut intent opens search for enwikipedia, and typing without
        // submitting asks only for suggestions.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, shortcut).setup().get();
        type(search.findViewById(R.id.search_edit), "Moo", false);
        ListView results = search.findViewById(R.id.listview);
        StartTest.waitFor(() -> results.getAdapter().getCount() == 2);   // the wiki's row and "Moon"
        results.performItemClick(null, 1, 1);
        Intent open = shadowOf(search).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), open.getComponent().getClassName());
        // Picking the suggestion opens the browser on the Moon article of that wiki.
        assertEquals("http://en.wikipedia.org/wiki/Moon", open.getDataString());
    }

    @Test
    public void wikiSearchFindsWikisBestMatchFirst() throws Exception {
        webView.handleUrlClick("miniwikiaction:openWikiCatalog");
        WikiCatalogActivity catalog = follow(browser, WikiCatalogActivity.class);
        StartTest.waitFor(() -> catalog.findViewById(R.id.spinner) != null);
        // Clicking menu item 4 must start WikiSearchActivity, as follow checks on the next line.
        shadowOf(catalog).clickMenuItem(4);
        WikiSearchActivity wikiSearch = follow(catalog, WikiSearchActivity.class);
        EditText field = wikiSearch.findViewById(R.id.search_edit);
        StickyListHeadersListView list = wikiSearch.findViewById(R.id.listview);
        type(field, "Wikiquote", false);
        // Waits for a real first row and two results for Wikiquote.
        StartTest.waitFor(() -> list.getAdapter().getItem(0) != null && list.getAdapter().getCount() == 2);
        assertEquals("enwikiquote", ((WikiInfo) list.getAdapter().getItem(0)).id);   // the system language first
        type(field, "nothing like it", false);
        StartTest.waitFor(() -> list.getAdapter().getItemViewType(0) == 3);   // the no-results row
        type(field, "travel", false);
        StartTest.waitFor(() -> list.getAdapter().getItem(0) != null);
        // Clicking the first travel result finishes the screen with an enwikivoyage article in its
        // result.
        list.getWrappedList().performItemClick(null, 0, 0);
        assertEquals("enwikivoyage", ((PageTitle) shadowOf(wikiSearch).getResultIntent().getSerializableExtra("article")).getWiki().id);
    }

    @Test
    public void articleSearchSuggestsFindsAndOpensAPick() throws Exception {
        webView.loadArticle(WikiRepository.getWiki("enwikipedia").openMainPage());   // searches the wiki being read
        // Waits for the main page, so the search screen is opened from enwikipedia.
        StartTest.awaitPage(webView, webView.getCurrentArticle());
        shadowOf(browser).clickMenuItem(R.id.search);
        SearchActivity search = follow(browser, SearchActivity.class);
        EditText field = search.findViewById(R.id.search_edit);
        ListView results = search.findViewById(R.id.listview);
        type(field, "Ea", false);
        // Typing without submitting yields suggestions, and Earth in row 1 shows that the
        // suggestion list came back.
        StartTest.waitFor(() -> results.getAdapter().getCount() == 2 && "Earth".equals(results.getAdapter().getItem(1)));
        // Submitting runs a full-text search, whose rows are JSON hits with a title and a snippet.
        type(field, "satellite", true);
        StartTest.waitFor(() -> results.getAdapter().getCount() == 3);   // Earth and Moon mention it
        JSONObject hit = (JSONObject) results.getAdapter().getItem(2);
        assertEquals("Moon", hit.getString("title"));
        assertTrue(hit.getString("snippet").contains("only natural satellite"));
        // Opening the hit sends it back to the browser, and the page loaded there must contain the
        // snippet's text.
        results.performItemClick(null, 2, 2);
        assertTrue(returnTo(search).contains("only natural satellite"));
        // The opened hit is also recorded as a searched event for the article.
        StartTest.waitFor(() -> hasEvent("searched", "article", "Moon"));
    }

    @Test
    public void debugCommandAndStartReplyImportANewCatalog() throws Exception {
        shadowOf(browser).clickMenuItem(R.id.search);
        SearchActivity search = follow(browser, SearchActivity.class);
        EditText field = search.findViewById(R.id.search_edit);
        type(field, "!debugcat", true);   // the first try starts the command thread, as its message says
        // The pause comes between the two tries, and the second try is the one expected to import
        // a catalog that contains enwiktionary.
        Thread.sleep(200);
        type(field, "!debugcat", true);
        StartTest.waitFor(() -> WikiRepository.getWiki("enwiktionary") != null);

        // Deleting the imported wiki and clearing the cache means the next wait proves that the
        // dispatched command brings it back.
        WikiRepository.getDatabase().getWritableDatabase().delete("wikis", "id = ?", new String[]{"enwiktionary"});
        WikiRepository.clearCache();
        // a command without options is passed over, and the one after it still runs
        CommandDispatcher.dispatch(new JSONObject("{\"commands\":[{\"action\":\"updatecatalog\"},"
                + "{\"action\":\"updatecatalog\",\"options\":{\"url\":\"http://service.example/debug.gz\"}}]}"));
        // enwiktionary reappears only if the second updatecatalog command, the one with a url
        // option, ran.
        StartTest.waitFor(() -> WikiRepository.getWiki("enwiktionary") != null);

        // a catalog file cut short leaves the catalog as it was
        byte[] catalog;
        // The same catalog file is downloaded and half of it is written to the cache directory,
        // giving an archive that ends too early.
        try (java.io.InputStream in = new java.net.URL("http://service.example/debug.gz").openStream()) {
            catalog = in.readAllBytes();
        }
        java.io.File cut = new java.io.File(browser.getCacheDir(), "cut.gz");
        java.nio.file.Files.write(cut.toPath(), java.util.Arrays.copyOf(catalog, catalog.length / 2));
        WikiRepository.getDatabase().importFile(cut);
        // The wiki imported earlier is still there after the failed import.
        assertNotNull(WikiRepository.getWiki("enwiktionary"));
    }

    @Test
    public void readingAnArticleAddsItsWikiToTheLauncherShortcuts() throws Exception {
        // The current article is noted so that awaitPage waits for the Moon page to replace it.
        PageTitle before = webView.getCurrentArticle();
        webView.loadArticle(WikiRepository.getWiki("enwikivoyage").articleByTitle("Moon"));
        StartTest.awaitPage(webView, before);
        // The page script's bridge is taken from the web view's shadow, and documentReady is
        // called with the article's JSON, as the page's script would do.
        WikiWebView.JsBridge bridge = (WikiWebView.JsBridge) shadowOf(webView).getJavascriptInterface("AndroidFunction");
        bridge.documentReady(webView.getCurrentArticle().toJson().toString());
        ShortcutManager shortcuts = browser.getSystemService(ShortcutManager.class);
        // Waits until the dynamic shortcuts include one whose id is shortcut: followed by the wiki
        // id.
        StartTest.waitFor(() -> shortcuts.getDynamicShortcuts().stream().anyMatch(s -> s.getId().equals("shortcut:enwikivoyage")));
    }
}
