/*
 * Checks the settings screen reached from the browser's drawer. Picks are stored in AppSettings,
 * shown as summaries, kept consistent with each other, reported back to the browser and applied to
 * built pages. The text size dialog stores only on OK, and the cache cleanup after start removes
 * stale folders. Each test starts StandIn and the browser through openSettings, which keeps the
 * browser in a field so later steps can return to it, and pick feeds values straight to a
 * preference's change listener.
 */
package net.galdevan.wiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.webkit.WebView;
import android.widget.SeekBar;

import java.io.File;

import net.galdevan.standin.StandIn;
import net.galdevan.wiki.activities.BrowserActivity;
import net.galdevan.wiki.articlelist.SavedArticlesNotifier;
import net.galdevan.wiki.cache.ArticleCache;
import net.galdevan.wiki.preferences.PreferencesActivity;
import net.galdevan.wiki.widgets.WikiWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Set by openSettings, null until it runs.
     */
    BrowserActivity browser;

    PreferencesActivity openSettings() throws Exception {
        StandIn.start();
        browser = StartTest.launch();
        // Footer id 1 opens the settings.
        MenusTest.drawerRow(browser, 1);
        return FindingTest.follow(browser, PreferencesActivity.class);
    }

    /** a pick in a list preference, as the list hands it on */
    static void pick(PreferencesActivity settings, String key, Object value) {
        Preference preference = settings.findPreference(key);
        // The listener checks and applies the value, but calling it directly leaves a
        // CheckBoxPreference's state unchanged, so an accepted boolean is also set on the box.
        if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value) && preference instanceof CheckBoxPreference) {
            ((CheckBoxPreference) preference).setChecked((Boolean) value);
        }
    }

    @Test
    public void settingsAreStoredShownAndAppliedByTheBrowser() throws Exception {
        PreferencesActivity settings = openSettings();
        pick(settings, "theme", "2");
        pick(settings, "linkColor", "blue");
        pick(settings, "statusBarBehavior", "3");
        pick(settings, "translucentNavBar", true);
        assertEquals(2, AppSettings.getThemeSetting());
        assertEquals("Dark", settings.findPreference("theme").getSummary());
        assertEquals("Blue", settings.findPreference("linkColor").getSummary());
        // Picking status bar behavior 3 also moved the action bar behavior to 1.
        assertEquals(1, AppSettings.getActionBarBehavior());   // a status bar that scrolls needs an action bar that does
        assertEquals("Hide when scrolling", settings.findPreference("actionBarBehavior").getSummary());
        assertTrue(AppSettings.isTranslucentNavBar());
        pick(settings, "actionBarBehavior", "0");
        assertEquals(0, AppSettings.getStatusBarBehavior());   // and one that stays falls back
        settings.finish();
        // Finishing after changes yields RESULT_FIRST_USER.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(settings).getResultCode());
        StartTest.waitFor(() -> FindingTest.hasEvent("setting", "value", "blue"));
        // The browser is given that result for the intent it started settings with, as if the
        // settings had returned to it.
        shadowOf(browser).receiveResult(shadowOf(browser).peekNextStartedActivityForResult().intent, Activity.RESULT_FIRST_USER, null);
        // A fresh settings screen reads its summaries from what was stored, including both bar
        // behaviors as settled by the last pick.
        PreferencesActivity reopened = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        assertEquals("Dark", reopened.findPreference("theme").getSummary());
        assertEquals("Show", reopened.findPreference("statusBarBehavior").getSummary());
        assertEquals("Show", reopened.findPreference("actionBarBehavior").getSummary());

        // A newly created browser builds pages with the stored dark theme and blue link color.
        BrowserActivity recreated = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        WikiWebView webView = recreated.findViewById(R.id.webview);
        StartTest.awaitPage(webView, null);
        webView.loadArticle(ReadingTest.title("enwikipedia", "Moon"));
        String page = StartTest.awaitPage(webView, webView.getCurrentArticle());
        assertTrue(page.contains("color:white; background:#121212;"));
        assertTrue(page.contains("a:link {\ncolor:#44bbee;"));
        assertFalse(page.contains("mediumblue"));   // turned into a light blue
    }

    @Test
    public void textSizeDialogPreviewsAndStoresOnlyOnOk() throws Exception {
        PreferencesActivity settings = openSettings();
        Preference size = settings.findPreference("fontsize");
        // The dialog opens on a posted step, so the looper is idled before it is fetched.
        size.getOnPreferenceClickListener().onPreferenceClick(size);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        SeekBar slider = dialog.findViewById(R.id.slider);
        ShadowWebView preview = shadowOf((WebView) dialog.findViewById(R.id.text));
        // Progress 39 previews as 20.0px; moving the slider reloads the preview's data.
        slider.setProgress(39);
        assertTrue(preview.getLastLoadDataWithBaseURL().data.contains("font-family: 'Roboto Slab', serif;font-size:20.0px"));
        // The font type button switches the preview from the serif face to sans-serif-light.
        dialog.findViewById(R.id.button_fonttype).performClick();
        assertTrue(preview.getLastLoadDataWithBaseURL().data.contains("font-family: sans-serif-light"));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel leaves the stored size at 16.0.
        assertEquals(16.0, AppSettings.getFontSize(), 0);

        size.getOnPreferenceClickListener().onPreferenceClick(size);
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.slider)).setProgress(39);
        dialog.findViewById(R.id.button_fonttype).performClick();
        // OK stores both changes: size 20.0 and font type 1.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(20.0, AppSettings.getFontSize(), 0);
        assertEquals(1, AppSettings.getFontType());
        assertFalse(dialog.isShowing());

        // a link in the preview closes the settings and the browser opens it
        shadowOf((WebView) dialog.findViewById(R.id.text)).getWebViewClient()
                .shouldOverrideUrlLoading(null, "http://en.m.wikipedia.org/wiki/Moon");
        assertTrue(settings.isFinishing());
        // Result code 3 tells the browser a link was chosen, unlike RESULT_FIRST_USER for plain
        // changes.
        assertEquals(3, shadowOf(settings).getResultCode());
        WikiWebView webView = browser.findViewById(R.id.webview);
        assertTrue(new FindingTest().returnToFrom(browser, webView, settings).contains("only natural satellite"));
    }

    @Test
    public void cleanupRemovesStaleFoldersAndUnsavedArticlesAfterStart() throws Exception {
        // Days since the epoch in UTC; for example 1,728,000,000,000 ms gives day 20,000, the
        // number day folders are named by.
        int today = (int) (System.currentTimeMillis() / (24 * 60 * 60 * 1000));
        // The cache root is two levels above a file in today's folder.
        File root = ArticleCache.todayFile("x").getParentFile().getParentFile();
        // Folders one day past keepDays, eleven days ahead, yesterday and a non-numeric one: the
        // checks below expect yesterday kept and the others cleared.
        File old = new File(root, "" + (today - ArticleCache.keepDays - 1));
        File ahead = new File(root, "" + (today + 11));
        File recent = new File(root, "" + (today - 1));
        File otherSession = new File(root, "an-earlier-session");
        for (File dir : new File[]{old, ahead, recent, otherSession}) {
            // mkdirs returning true proves none of them existed before.
            assertTrue(dir.mkdirs());
        }
        File session = ArticleCache.sessionDir();
        // A file created with fileIn and true for a URL that is not saved.
        File unsaved = ArticleCache.fileIn("http://en.wikipedia.org/wiki/Moon", "0123456789abcdef", true);
        assertTrue(unsaved.createNewFile());
        // Earth is saved with only its title so that its file in the same folder must survive
        // cleanup.
        SavedArticlesNotifier.getSavedStore().saveArticle(ReadingTest.title("enwikipedia", "Earth"), null, null, null);
        File saved = ArticleCache.fileIn(ReadingTest.title("enwikipedia", "Earth").getUrl(), "fedcba9876543210", true);
        assertTrue(saved.createNewFile());

        // ten seconds after the start; an earlier test's run may have taken the session folder first
        StartTest.waitFor(() -> !otherSession.exists() && !unsaved.getParentFile().exists());
        assertFalse(old.exists() && ahead.exists());        // one stale day a run, and an earlier test's run may take the other
        // Yesterday's folder, the current session folder and the saved article's file are kept.
        assertTrue(recent.exists() && session.exists() && saved.exists());
        // The unsaved file is not deleted but found again under its key in the day cache.
        assertTrue(ArticleCache.findFile("0123456789abcdef", false).exists());   // moved into the day cache
    }
}
