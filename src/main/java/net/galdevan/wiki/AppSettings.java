package net.galdevan.wiki;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import java.util.Locale;

import net.galdevan.wiki.browser.ArticleHtmlBuilder;
import net.galdevan.wiki.color.FontStyles;
import net.galdevan.wiki.data.WikiInfo;

import rx.subjects.ReplaySubject;

/**
 * The app's settings, kept in the default SharedPreferences, and the screen metrics; set up by
 * init from WikiApplication.onCreate.
 */
public class AppSettings {

    /** Sent by awaitReady; the observable completes once init has run. */
    public static class SettingsEvent {
    }

    public static SharedPreferences prefs;

    public static float density = 1;
    public static double displayScale = 1;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int screenWidthDp = 0;
    /** width in CSS pixels that article content may take inside the page margins */
    public static int contentWidth = 0;
    public static int preloadDistanceUnit = 100;
    public static boolean isTablet = false;
    public static boolean largeLayout = false;
    public static boolean largeText = false;
    public static String appVersion = "";
    public static boolean splashEnabled = true;
    public static boolean resetWikiDatabase = false;
    public static Intent pendingStartup = null;

    private static int themeSetting = 1;
    private static WikiInfo currentWiki = null;
    private static final ReplaySubject<SettingsEvent> ready = ReplaySubject.create();

    public static void init(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        applyTheme();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Configuration config = context.getResources().getConfiguration();
        density = metrics.density;
        displayScale = config.fontScale;
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        screenWidthDp = (int) (screenWidth / density);
        isTablet = config.smallestScreenWidthDp >= 600;
        largeLayout = isTablet;
        largeText = config.fontScale > 1.1f;
        contentWidth = screenWidthDp - 2 * ArticleHtmlBuilder.getSpacing();
        preloadDistanceUnit = (int) (100 * density);
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        ready.onCompleted();
    }

    public static rx.Observable<SettingsEvent> awaitReady() {
        return ready.asObservable();
    }

    // ---- theme: 1 light, 2 dark, 3 black, 100 automatic (follows the system's night mode)

    /** reads the stored theme setting again */
    public static void applyTheme() {
        themeSetting = prefs.getInt("theme", 1);
    }

    public static int getThemeSetting() {
        return themeSetting;
    }

    public static void setThemeSetting(int theme) {
        prefs.edit().putInt("theme", theme).apply();
        themeSetting = theme;
    }

    private static int themeFor(Configuration config) {
        if (themeSetting != 100) {
            return themeSetting;
        }
        return (config.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES ? 2 : 1;
    }

    /** the theme an activity shows: 1 light, 2 dark or 3 black */
    public static int getNightMode(Activity activity) {
        return themeFor(activity.getResources().getConfiguration());
    }

    public static int getThemeMode() {
        return themeFor(WikiApplication.appContext.getResources().getConfiguration());
    }

    public static boolean isDarkTheme() {
        return getThemeMode() != 1;
    }

    // ---- text

    public static double getFontSize() {
        return prefs.getFloat("fontsize", 16f);
    }

    public static void setFontSize(double size) {
        prefs.edit().putFloat("fontsize", (float) size).apply();
    }

    /** font codes of FontStyles */
    public static int getFontType() {
        return prefs.getInt("fonttype", FontStyles.getDefaultFont());
    }

    public static void setFontType(int fontType) {
        prefs.edit().putInt("fonttype", fontType).apply();
    }

    /** link colour: "brown", "blue" or "none" */
    public static String getColorScheme() {
        return prefs.getString("linkColor", "brown");
    }

    public static void setLinkColor(String color) {
        prefs.edit().putString("linkColor", color).apply();
    }

    // ---- languages

    public static String systemLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String systemCountry() {
        return Locale.getDefault().getCountry();
    }

    /** the language chosen in the catalog, at first the system's */
    public static String getLanguage() {
        return prefs.getString("language", systemLanguage());
    }

    public static void setLanguage(String code) {
        prefs.edit().putString("language", code).apply();
    }

    public static void setCurrentWiki(WikiInfo wiki) {
        currentWiki = wiki;
    }

    /** the language of the wiki being read, else the chosen one */
    public static String currentLanguage() {
        WikiInfo wiki = currentWiki;
        return wiki != null && wiki.language != null ? wiki.language : getLanguage();
    }

    // ---- status bar: 0 show, 1 hide, 2 translucent, 3 hide when scrolling; action bar: 0 show, 1 hide when scrolling

    public static int getStatusBarBehavior() {
        return prefs.getInt("statusBarBehavior", 0);
    }

    public static void setStatusBarBehavior(int behavior) {
        prefs.edit().putInt("statusBarBehavior", behavior).apply();
    }

    /** the behaviour to fall back to when the chosen one needs an action bar that scrolls */
    public static int getFallbackStatusBarBehavior() {
        return 0;
    }

    public static int getActionBarBehavior() {
        return prefs.getInt("actionBarBehavior", 0);
    }

    public static void setActionBarBehavior(int behavior) {
        prefs.edit().putInt("actionBarBehavior", behavior).apply();
    }

    public static boolean hasActionBar() {
        return true;
    }

    public static boolean isStatusBarBehaviorHidden() {
        return Build.VERSION.SDK_INT < 16;
    }

    public static boolean isStatusBarScrollSupported() {
        return Build.VERSION.SDK_INT >= 16;
    }

    public static boolean isTranslucentStatusSupported() {
        return Build.VERSION.SDK_INT >= 19;
    }

    public static boolean isTranslucentNavBarSupported() {
        return Build.VERSION.SDK_INT >= 19;
    }

    public static boolean isFullscreen() {
        return getStatusBarBehavior() == 1;
    }

    public static boolean keepStatusBarVisible() {
        return getStatusBarBehavior() == 0;
    }

    public static boolean hideStatusBarOnScroll() {
        return getStatusBarBehavior() == 3;
    }

    public static boolean fadeActionBar() {
        return getStatusBarBehavior() == 2;
    }

    /** the page is laid out under the status bar */
    public static boolean isStatusBarOverlaid() {
        return getStatusBarBehavior() == 2 || getStatusBarBehavior() == 3;
    }

    public static boolean autoHideActionBar() {
        return getActionBarBehavior() == 1;
    }

    public static boolean overlayActionBar() {
        return autoHideActionBar() || isStatusBarOverlaid();
    }

    public static boolean isTranslucentNavBar() {
        return prefs.getBoolean("translucentNavBar", false);
    }

    public static void setTranslucentNavBar(boolean translucent) {
        prefs.edit().putBoolean("translucentNavBar", translucent).apply();
    }

    public static boolean isLayoutBehindSystemBars() {
        return isStatusBarOverlaid() || isTranslucentNavBar();
    }

    public static boolean isScrollLockEnabled() {
        return prefs.getBoolean("scrollLock", true);
    }

    public static boolean hideCloseButtons() {
        return prefs.getBoolean("hideCloseButtons", false);
    }

    // ---- images

    /** whether images shown from the cache fade in */
    public static boolean cachedImageOption() {
        return !net.galdevan.wiki.color.DeviceUtils.isLowEndDevice();
    }

    /** images far below the visible part wait, unless the cache mode preloads everything (2) */
    public static boolean shouldDeferImageLoad(int cacheSetting) {
        return cacheSetting != 2;
    }
}
