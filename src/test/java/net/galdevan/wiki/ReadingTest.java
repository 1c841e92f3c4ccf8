/*
 * Reads articles through WikiWebView against StandIn and checks the HTML built for them. It covers
 * article text and trimming, history, images served through the content provider, reading from the
 * cache after the network is cut, link routing across wikis and out of the app, generated
 * EveryWiki pages, download fallback and rebuilding on a theme change. Each test follows title,
 * then open, then optionally documentReady: resolve a PageTitle, load it and take the built page,
 * then report readiness as the page script would. title and cutOff are also used by MenusTest.
 */
package net.galdevan.wiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.galdevan.standin.StandIn;
import net.galdevan.wiki.articlelist.HistoryNotifier;
import net.galdevan.wiki.cache.ArticleCache;
import net.galdevan.wiki.color.HttpClient;
import net.galdevan.wiki.data.WikiRepository;
import net.galdevan.wiki.page.PageTitle;
import net.galdevan.wiki.widgets.WikiWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReadingTest extends BrowserTest {

    /** sends http:// requests nowhere, on new connections too */
    static void cutOff() {
        StandIn.unreachable();
        // Evicting the client's pooled connections means no request can reuse a connection opened
        // before the cut.
        HttpClient.client().connectionPool().evictAll();
    }

    static PageTitle title(String wiki, String name) {
        // The wiki is looked up by id and the name passed as given, so a fragment such as
        // #Exploration stays part of it.
        return WikiRepository.getWiki(wiki).articleByTitle(name);
    }

    String open(PageTitle title) throws Exception {
        // The article shown before loading goes to awaitPage, which returns the HTML of the page
        // that was built.
        PageTitle before = webView.getCurrentArticle();
        webView.loadArticle(title);
        return StartTest.awaitPage(webView, before);
    }

    /** what the page script does once a page has loaded */
    WikiWebView.JsBridge documentReady() {
        WikiWebView.JsBridge bridge = (WikiWebView.JsBridge) shadowOf(webView).getJavascriptInterface("AndroidFunction");
        bridge.documentReady(webView.getCurrentArticle().toJson().toString());
        // Idling runs whatever documentReady posted before the bridge is handed back for further
        // calls.
        shadowOf(Looper.getMainLooper()).idle();
        return bridge;
    }

    @Test
    public void readsAnArticleWithItsImagesAndHistoryThenFromTheCache() throws Exception {
        String page = open(title("enwikipedia", "Earth"));
        assertTrue(page.contains("is the third planet from the Sun"));
        assertTrue(page.contains("id=\"Orbit\"") && page.contains("id=\"Gallery\""));
        assertTrue(page.contains("font-size:85%; padding: 4px;"));   // the collapsed infobox
        assertTrue(page.contains("class='mwe-math-fallback-image-inline'"));
        assertFalse(page.contains("Navigation box") || page.contains("[edit]"));
        // Thumbnails carry a hex hash in data-image; the first one is captured here and later used
        // as the image handle.
        Matcher thumb = Pattern.compile("class='thumbimage' data-image=\"([0-9a-f]+)\"").matcher(page);
        assertTrue(thumb.find());
        assertTrue(page.contains("display:block;width:"));

        WikiWebView.JsBridge bridge = documentReady();
        StartTest.waitFor(() -> {
            Cursor c = HistoryNotifier.getHistoryStore().queryHistory("enwikipedia");
            // The newest history row must have the title in column 1 and the first sentence at the
            // start of column 5; the cursor is closed on every poll.
            boolean found = c.moveToFirst() && c.getString(1).equals("Earth") && c.getString(5).startsWith("Earth is the third planet");
            c.close();
            return found;
        });

        String hash = thumb.group(1);
        bridge.loadImageByHandle(hash, 0);
        // The image comes back through loadImageFromCache with the same hash; String.valueOf turns
        // a missing URL into text so polling does not throw before it arrives.
        StartTest.waitFor(() -> String.valueOf(shadowOf(webView).getLastLoadedUrl()).startsWith("javascript:loadImageFromCache('" + hash));
        // The image is then readable from the provider, and PNG data carries the letters PNG in
        // its header.
        assertTrue(StartTest.read("content://ArticleProvider/image/" + hash).contains("PNG"));

        open(title("enwikipedia", "Moon"));
        cutOff();
        // With the network cut, reopening Earth after Moon can only succeed from the cache.
        assertTrue(open(title("enwikipedia", "Earth")).contains("is the third planet from the Sun"));
    }

    @Test
    public void aMissingTitleShowsTheWikisPageAndAnUnreachableWikiTheError() throws Exception {
        String missing = open(title("enwikipedia", "No_such_thing"));
        assertTrue(missing.contains("does not have an article with this exact name"));
        cutOff();
        // After the cut, a German article never read before has no cached copy, so the error page
        // shows the I/O message and the exception class.
        String error = open(title("dewikipedia", "Erde"));
        assertTrue(error.contains("Error: " + browser.getString(R.string.loaderror_io)));
        assertTrue(error.contains("java.net.ConnectException"));
    }

    @Test
    public void followsArticleLinksIntoThisAndOtherWikisAndSendsOthersOut() throws Exception {
        open(title("enwikipedia", "Earth"));
        // A link into the same wiki opens in place.
        webView.handleUrlClick("http://en.wikipedia.org/wiki/Moon");
        assertTrue(StartTest.awaitPage(webView, webView.getCurrentArticle()).contains("only natural satellite"));
        webView.handleUrlClick("http://en.wikivoyage.org/wiki/Moon");
        // A link into another wiki also opens in the app and switches the current wiki.
        assertTrue(StartTest.awaitPage(webView, webView.getCurrentArticle()).contains("Pack oxygen"));
        assertEquals("enwikivoyage", webView.getCurrentArticle().getWiki().id);

        // A link outside the wikis is handed to another app with ACTION_VIEW.
        webView.handleUrlClick("https://www.nasa.gov/earth");
        Intent out = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://www.nasa.gov/earth", out.getDataString());
        // The #enforceexternal fragment sends even a wiki link out, and is dropped from the
        // address passed on.
        webView.handleUrlClick("http://en.wikivoyage.org/wiki/Moon#enforceexternal");
        assertEquals("http://en.wikivoyage.org/wiki/Moon", shadowOf(browser).getNextStartedActivity().getDataString());
    }

    @Test
    public void buildsRandomPopularAndRevisionPages() throws Exception {
        String random = open(title("enwikipedia", "EveryWiki:RandomArticles"));
        assertTrue(random.contains("miniwiki_card") && random.contains("Moon"));
        // Earth is read before the popular list so that list has an entry.
        open(title("enwikipedia", "Earth"));
        assertTrue(open(title("enwikipedia", "EveryWiki:PopularArticles")).contains(">Earth<"));
        String revisions = open(title("enwikipedia", "EveryWiki:ArticleRevisions/Earth"));
        assertTrue(revisions.contains("Alice") && revisions.contains("Expanded the orbit section"));
        assertTrue(revisions.contains("Dan") && revisions.contains("Added the gallery"));   // after a hidden comment
        // Each arrow is three bytes in UTF-8, so a read boundary can fall inside one; the whole
        // run must still come out intact.
        String arrows = new String(new char[400]).replace("\0", "\u2192");   // 1200 bytes, read in parts
        assertTrue(open(title("dewikipedia", "EveryWiki:ArticleRevisions/Erde")).contains(arrows));
    }

    @Test
    public void aDownloadFallsBackToItsNextAddress() throws Exception {
        // The first address has no host and cannot be fetched, so the request moves on to the
        // second; toBlocking().first() waits for the cache key it emits.
        String key = Downloader.fetchString(new Downloader.DownloadRequest(new String[]{"http://", "http://en.wikipedia.org/wiki/Moon"}))
                .toBlocking().first();
        assertTrue(new String(java.nio.file.Files.readAllBytes(ArticleCache.findFile(key, false).toPath()), "UTF-8").contains("natural satellite"));
    }

    @Test
    public void aThemeChangeRebuildsAnArticleOpenedAtAHeading() throws Exception {
        PageTitle moon = title("enwikipedia", "Moon#Exploration");
        open(moon);
        // The dark theme is set after the page was built.
        AppSettings.setThemeSetting(2);
        // The body is now stale, so a rebuild is reported; once the file under bodyCacheKey(true)
        // has the dark background, a second call finds nothing to do.
        assertTrue(webView.reloadIfNecessary());
        StartTest.waitFor(() -> StartTest.read("content://ArticleProvider/" + moon.bodyCacheKey(true)).contains("background:#121212;"));
        assertFalse(webView.reloadIfNecessary());
    }
}
