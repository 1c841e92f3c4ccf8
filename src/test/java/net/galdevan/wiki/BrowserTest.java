/*
 * Base for tests that need the browser screen. Before each test, StandIn.start is called,
 * StartTest.launch opens the browser, and its web view is kept for subclasses. After each test,
 * StandIn.start runs again.
 */
package net.galdevan.wiki;

import net.galdevan.standin.StandIn;
import net.galdevan.wiki.activities.BrowserActivity;
import net.galdevan.wiki.widgets.WikiWebView;

import org.junit.After;
import org.junit.Before;

/** the tests that start the launcher screen with the stand-in servers reachable */
public abstract class BrowserTest {

    BrowserActivity browser;
    WikiWebView webView;

    @Before
    public void startBrowser() throws Exception {
        StandIn.start();
        browser = StartTest.launch();
        webView = browser.findViewById(R.id.webview);
    }

    @After
    public void reachable() throws Exception {
        StandIn.start();
    }
}
