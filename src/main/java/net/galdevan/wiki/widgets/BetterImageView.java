/*
 * Image view that loads pictures by URL. It asks Downloader for them, then decodes the cached file
 * either as-is on an AsyncTask or in grayscale on a shared single thread. imageUrl holds the URL
 * still awaited and loadedUrl the one shown. Every result is matched against the cache key of
 * imageUrl, so results for a URL the view has since dropped are ignored. Handler message 1 means a
 * download finished and message 2 carries a finished grayscale bitmap.
 */
package net.galdevan.wiki.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.squareup.pollexor.ThumborUrlBuilder;
import net.galdevan.wiki.Downloader;
import net.galdevan.wiki.cache.ArticleCache;
import net.galdevan.wiki.color.BitmapDrawer;
import net.galdevan.wiki.color.DeviceUtils;
import net.galdevan.wiki.color.ImageLoader;

public class BetterImageView extends ImageView {

    /**
     * A single thread shared by all views, so grayscale conversions run one at a time and views
     * leave no threads behind.
     */
    static ExecutorService executor = Executors.newFixedThreadPool(1);

    /**
     * Read when a download finishes, not when the URL is set; true sends decoding through
     * GrayscaleLoadTask.
     */
    public boolean useGrayscale = false;
    /**
     * Set by setImageUrls and cleared whenever an image is shown or set directly, which makes
     * awaits reject any later results.
     */
    public String imageUrl = null;
    /**
     * setImageUrls returns early when its first URL equals this.
     */
    public String loadedUrl = null;
    /**
     * Created on the first fade and reused after that.
     */
    AlphaAnimation fadeIn = null;
    public boolean animateFade = false;

    public BetterImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BetterImageView(Context context) {
        super(context);
    }

    /**
     * Requests the sized variant first, with the plain url as fallback. The WEBP format filter is
     * added only on JELLY_BEAN_MR2 and above.
     */
    public void loadSizedImage(String url, int width, int height) {
        ThumborUrlBuilder builder = ImageLoader.getInstance().buildImage(url);
        builder.resize(width, height);
        builder.smart();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            builder.filter(new String[]{ThumborUrlBuilder.format(ThumborUrlBuilder.ImageFormat.WEBP)});
        }
        setImageUrls(new String[]{builder.toUrl(), url});
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Clearing both fields drops any load still pending for an earlier URL.
        imageUrl = null;
        loadedUrl = null;
        super.setImageBitmap(bm);
    }

    @Override
    public void setImageResource(int resId) {
        loadedUrl = null;
        imageUrl = null;
        super.setImageResource(resId);
    }

    public void setImageUrl(String url) {
        setImageUrls(new String[]{url});
    }

    public void setImageUrls(String[] urls) {
        if (loadedUrl != null && loadedUrl.equals(urls[0])) {
            return;
        }
        // Blanks the view while the download runs; super is called directly because the override
        // would clear the fields.
        super.setImageResource(android.R.color.transparent);
        loadedUrl = null;
        imageUrl = urls[0];
        // Message 1 returns to handler, which reads arg1 as success when it is 1 and obj as the
        // cache key.
        Downloader.DownloadRequest request = new Downloader.DownloadRequest(urls, handler.obtainMessage(1));
        request.owner = new WeakReference<>(imageUrl);
        Downloader.fetchString(request);
    }

    /**
     * Unlike setImageBitmap, this records url as loadedUrl, so a repeated setImageUrls call for it
     * is skipped.
     */
    public void showBitmap(Bitmap bitmap, String url) {
        imageUrl = null;
        loadedUrl = url;
        super.setImageBitmap(bitmap);
    }

    /** whether cacheKey is the cache key of the URL still awaited */
    private boolean awaits(String cacheKey) {
        return imageUrl != null && ArticleCache.hashKey(imageUrl).equals(cacheKey);
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // loaded
                    if (msg.arg1 != 1) {
                        return;
                    }
                    String cacheKey = (String) msg.obj;
                    if (awaits(cacheKey)) {
                        // Grayscale results come back as message 2 from the shared thread. A plain
                        // decode uses an AsyncTask that applies the bitmap itself in
                        // onPostExecute.
                        if (useGrayscale) {
                            GrayscaleLoadTask task = new GrayscaleLoadTask(cacheKey, handler.obtainMessage(2));
                            executor.execute(task);
                        } else {
                            new BitmapLoadTask(BetterImageView.this, cacheKey).execute();
                        }
                    }
                    break;
                case 2:
                    // loading done; dropped when the view has been given another URL meanwhile
                    if (!awaits(msg.getData().getString("url"))) {
                        return;
                    }
                    Bitmap image = (Bitmap) msg.obj;
                    // setImageBitmap clears loadedUrl, so after a grayscale image a call with the
                    // same URL downloads and decodes again.
                    setImageBitmap(image);
                    break;
            }
        }
    };

    private static class GrayscaleLoadTask implements Runnable {
        String cacheKey;
        Message message;

        public GrayscaleLoadTask(String cacheKey, Message message) {
            this.cacheKey = cacheKey;
            this.message = message;
        }

        @Override
        public void run() {
            // Draws the decoded file through a zero-saturation color matrix onto white, so
            // transparent pixels turn white, then passes the result to BitmapDrawer.roundedCrop
            // over its full bounds. Nothing is sent when the file is missing or can't be decoded,
            // which leaves the view blank.
            File fl = ArticleCache.findOrCreateFile(cacheKey);
            if (fl.exists()) {
                Bitmap orig = BitmapFactory.decodeFile(fl.getAbsolutePath());
                // createBitmap needs a non-null config, and getConfig can return null for some
                // decoded images.
                if (orig != null && orig.getWidth() > 0 && orig.getConfig() != null) {
                    Bitmap bmpGrayscale = Bitmap.createBitmap(orig.getWidth(), orig.getHeight(), orig.getConfig());
                    Canvas canvasDest = new Canvas(bmpGrayscale);
                    canvasDest.drawColor(0xFFFFFFFF);
                    Paint paint = new Paint();
                    ColorMatrix matrix = new ColorMatrix();
                    matrix.setSaturation(0);
                    ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(matrix);
                    paint.setColorFilter(colorFilter);
                    canvasDest.drawBitmap(orig, 0, 0, paint);
                    Bitmap bmResult = BitmapDrawer.roundedCrop(bmpGrayscale, 6, 0, 0, bmpGrayscale.getWidth(), bmpGrayscale.getHeight());
                    message.obj = bmResult;
                    // The key travels in the message's Bundle because obj already carries the
                    // bitmap.
                    message.getData().putString("url", cacheKey);
                    message.sendToTarget();
                }
            }
        }
    }

    private static class BitmapLoadTask extends AsyncTask<Void, Void, Bitmap> {
        BetterImageView view;
        String cacheKey;

        public BitmapLoadTask(BetterImageView view, String cacheKey) {
            this.cacheKey = cacheKey;
            this.view = view;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            File f = ArticleCache.findOrCreateFile(this.cacheKey);
            if (f.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                return bitmap;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Checked on the main thread after decoding, so a view given another URL in the
            // meantime ignores this bitmap.
            if (this.view.awaits(this.cacheKey)) {
                view.loadedUrl = view.imageUrl;
                view.showBitmap(bitmap, view.loadedUrl);
                // Fades in from transparent to opaque over 200 ms, only when animateFade is set
                // and the device is not low-end.
                if (!view.animateFade || DeviceUtils.isLowEndDevice()) return;
                if (view.fadeIn == null) {
                    view.fadeIn = new AlphaAnimation(0.0f, 1.0f);
                    view.fadeIn.setDuration(200);
                }
                view.startAnimation(view.fadeIn);
            }
        }
    }
}
