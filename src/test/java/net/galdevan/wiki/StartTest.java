package net.galdevan.wiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.InputStream;
import java.util.Scanner;

import net.galdevan.wiki.activities.BrowserActivity;
import net.galdevan.wiki.page.PageTitle;
import net.galdevan.wiki.widgets.WikiWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Idles the main looper until the WebView shows another load than before, at most ten
     * seconds, and returns the built page that content://ArticleProvider/ serves for it.
     */
    static String awaitPage(WikiWebView webView, PageTitle before) throws Exception {
        // Wall-clock limit; each pass idles the main looper first, so main-thread work posted in
        // the meantime runs before the check.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            PageTitle shown = webView.getCurrentArticle();
            // Identity, not equality: a new PageTitle object counts as a new load even for the
            // same title, and with before null any shown article is enough.
            if (shown != null && shown != before) {
                return read("content://ArticleProvider/" + shown.bodyCacheKey(true));
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no page was shown");
    }

    static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            // The condition is tested before the first idle, so one that is already true returns
            // at once; otherwise the test fails with "timed out" after 20 seconds.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    static String read(String url) throws Exception {
        InputStream in = WikiApplication.appContext.getContentResolver().openInputStream(Uri.parse(url));
        // The \\A delimiter matches only at the start of the input, so next() returns the whole
        // stream as one token; an empty stream gives "".
        try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    /** starts the launcher screen from its launcher intent and waits for its first page */
    static BrowserActivity launch() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, launch).setup().get();
        awaitPage(browser.findViewById(R.id.webview), null);
        return browser;
    }

    @Test
    public void freshStartBuildsTheDefaultWikisMainMenu() throws Exception {
        WikiWebView webView = launch().findViewById(R.id.webview);
        String page = read("content://ArticleProvider/" + webView.getCurrentArticle().bodyCacheKey(true));
        assertTrue(webView.getCurrentArticle().isMainPage());
        assertEquals("enwikipedia", webView.getCurrentArticle().getWiki().id);
        assertTrue(page.contains("Random articles"));
        assertTrue(page.contains("Popular articles"));
        assertTrue(page.contains("miniwikiaction:openWikiCatalog"));
        assertTrue(page.contains("http://app.example?store=1"));
        assertTrue(read("content://ArticleProvider/assets/js_wiki").contains("function remainingPartLoaded"));
    }
}
