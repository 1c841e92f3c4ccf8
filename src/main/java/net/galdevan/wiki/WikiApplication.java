/*
 * Holds process-wide state set up when the application starts. This covers the application
 * context, the single-threaded background executor that Downloader and StatsTracker share, and the
 * article-cache session id that activities save to and restore from their state bundles. onCreate
 * initialises settings and schedules a cache cleanup.
 */
package net.galdevan.wiki;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewConfiguration;

import net.galdevan.wiki.cache.ArticleCache;

import java.lang.reflect.Field;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class WikiApplication extends Application {

    public static Context appContext;

    /**
     * One thread serves every user, so a slow task delays every later one.
     */
    public static ScheduledExecutorService backgroundExecutor = Executors.newSingleThreadScheduledExecutor();

    /**
     * A null bundle or a missing id keeps the current session id; the key must match the one
     * saveSession writes.
     */
    public static void restoreSession(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            String id =	savedInstanceState.getString("app_sessionid");
            if (id != null) {
                ArticleCache.setSessionId(id);
            }
        }
    }

    public static void saveSession(Bundle outState) {
        outState.putString("app_sessionid", ArticleCache.sessionId());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, since AppSettings.init and later users such as DebugCommands' toasts read
        // this static context.
        appContext = getApplicationContext();

        AppSettings.init(appContext);
        System.setProperty("http.maxConnections", "20");

        if (Build.VERSION.SDK_INT >= 11) {
            try {
                // Clears the private sHasPermanentMenuKey field on the ViewConfiguration by
                // reflection; if the field is absent or inaccessible, the exception is swallowed
                // and nothing changes.
                ViewConfiguration config = ViewConfiguration.get(this);
                Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
                if(menuKeyField != null) {
                    menuKeyField.setAccessible(true);
                    menuKeyField.setBoolean(config, false);
                }
            } catch (Exception ex) {
                // Ignore
            }
        }

        ArticleCache.scheduleCleanup(false);

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
