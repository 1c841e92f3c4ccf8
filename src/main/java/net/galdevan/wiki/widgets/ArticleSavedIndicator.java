package net.galdevan.wiki.widgets;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

import net.galdevan.wiki.AppSettings;
import net.galdevan.wiki.R;
import net.galdevan.wiki.WikiApplication;
import net.galdevan.wiki.cache.ArticleCache;
import net.galdevan.wiki.color.WeakObserver;

/**
 * Icon that is shown only when the bound article is saved. The file check runs on the background
 * executor, and its result is applied on the UI thread through the handler.
 */
public class ArticleSavedIndicator extends ImageView implements Observer {
    /**
     * URL still waiting for a check result. It is volatile because background tasks read it, and
     * it is cleared once a result is applied so that repeated results are ignored.
     */
    volatile String pendingUrl = null;
    String url = null;
    boolean subscribed = false;
    int mode = 0;

    public ArticleSavedIndicator(Context context) {
        super(context);
    }

    public ArticleSavedIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArticleSavedIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Rebinding the same URL does nothing. The cache observer is registered only once per view.
     * The icon stays hidden until a check reports that the file exists.
     */
    public void bind(Activity activity, String url, int mode) {
        if (this.url != null) {
            if (this.url.equals(url)) return;
        }
        if (!subscribed) {
            subscribed = true;
            ArticleCache.changes.addObserver(new WeakObserver(this));
        }
        this.mode = mode;
        setImageResource(R.drawable.articlecard_saved);
        if (AppSettings.isDarkTheme()) {
            setColorFilter(0xffaaaaaa);
        } else {
            setColorFilter(0xff777777);
        }
        this.url = url;
        this.pendingUrl = url;
        setVisibility(GONE);
        WikiApplication.backgroundExecutor.execute(
                new SavedCheckTask(this, handler.obtainMessage(1), this.mode)
        );
    }

    /**
     * The argument is taken as the URL that changed, and only a change to the bound URL
     * triggers a recheck.
     */
    @Override
    public void update(final Observable observable, Object o) {
        String url = (String) o;
        if (this.url != null && url.equals(this.url)) {
            this.pendingUrl = this.url;
            WikiApplication.backgroundExecutor.execute(
                    new SavedCheckTask(this, handler.obtainMessage(1), this.mode)
            );
        }
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // Drops results for a URL that a later bind has replaced or that has already
                // been applied.
                if (((String) msg.obj).equals(ArticleSavedIndicator.this.pendingUrl)) {
                    ArticleSavedIndicator.this.pendingUrl = null;
                    if (msg.arg1 == 1) {
                        setVisibility(VISIBLE);
                    } else {
                        setVisibility(GONE);
                    }
                }
            }
        }
    };

    private static class SavedCheckTask implements Runnable {
        ArticleSavedIndicator indicator;
        int mode;
        Message message;

        public SavedCheckTask(ArticleSavedIndicator indicator, Message message, int mode) {
            this.indicator = indicator;
            this.mode = mode;
            this.message = message;
        }

        @Override
        public void run() {
            // The URL is read when the task runs, not when it is queued, so a task queued before
            // a rebind checks the newer URL.
            String url = this.indicator.pendingUrl;
            if (url == null) return;
            File file = null;

            // Mode 1 tries the hashed-key file and falls back to fileIn; mode 2 uses cachedFileIn.
            // Any other mode leaves file null, which is reported as not saved.
            if (this.mode == 1) {
                String cacheKey = ArticleCache.hashKey(url);
                file = ArticleCache.findFile(cacheKey, false);
                if (!file.exists()) {
                    file = ArticleCache.fileIn(url, cacheKey, false);
                }
            }
            if (this.mode == 2) {
                file = ArticleCache.cachedFileIn(url, url, false);
            }

            // only report if the indicator still waits for this URL
            String currentUrl = this.indicator.pendingUrl;
            if (currentUrl != null && currentUrl.equals(url)) {
                message.obj = url;
                message.arg1 = file != null && file.exists() ? 1 : 0;
                message.sendToTarget();
            }
        }
    }
}
