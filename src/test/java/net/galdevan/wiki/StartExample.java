/*
 * Launches BrowserActivity from a launcher intent, waits for the first page and prints the toolbar
 * title, the provider address rebuilt from the shown article and the start of that HTML. It then
 * polls for the page's second part and draws the laid-out window into a bitmap saved as a PNG.
 */
package net.galdevan.wiki;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.Base64;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import java.io.FileOutputStream;

import net.galdevan.standin.StandIn;
import net.galdevan.wiki.activities.BrowserActivity;
import net.galdevan.wiki.page.PageTitle;
import net.galdevan.wiki.widgets.WikiWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start example (left out of the test command): starts the stand-in servers and the
 * launcher screen in Robolectric, prints what it shows and saves a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        StandIn.start();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, launch).setup().get();
        WikiWebView webView = activity.findViewById(R.id.webview);
        StartTest.awaitPage(webView, null);
        PageTitle shown = webView.getCurrentArticle();
        // the address WikiWebView loads for an article
        String loaded = "content://ArticleProvider/" + shown.bodyCacheKey(true) + "/"
                + Base64.encodeToString(shown.getUrl().getBytes(), Base64.URL_SAFE);
        System.out.println("title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        System.out.println("loaded: " + loaded);
        // Reading the address through the provider returns the built HTML; what is printed starts
        // at the body tag and is capped at 2500 characters.
        String page = StartTest.read(loaded);
        System.out.println("page: " + page.substring(page.indexOf("<body>"), Math.min(page.length(), page.indexOf("<body>") + 2500)));
        // the wiki's own main page comes as the page's second part, which the page script puts below the menu
        String second = null;
        // Polls for up to 20 seconds: a FileNotFoundException means the second part is not written
        // yet, and each round idles the main looper so posted work can go on.
        for (long end = System.currentTimeMillis() + 20000; second == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                second = StartTest.read("content://ArticleProvider/" + shown.bodyCacheKey(false));
            } catch (java.io.FileNotFoundException e) {
                Thread.sleep(100);
            }
        }
        System.out.println("second part: " + (second == null ? "(none yet)" : second.substring(0, Math.min(second.length(), 1500))));

        View screen = activity.getWindow().getDecorView();
        // The window is measured and laid out at exactly 1080×1920 before drawing, so the bitmap
        // of the same size receives a full frame.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // PNG is lossless, so the quality value has no effect; try-with-resources closes the file.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start.png");
    }
}
