/*
 * Static helpers for window and theme setup: they enlarge a view's touch area, set window flags
 * and the status bar color, measure the screen in pixels and dp, resolve theme attributes, pick
 * the activity theme and find the toolbar. Most of them read AppSettings at call time, so the
 * result follows whatever settings are current.
 */
package net.galdevan.wiki.color;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;

import net.galdevan.wiki.AppSettings;
import net.galdevan.wiki.R;
import net.galdevan.wiki.WikiApplication;

public class UiUtils {

    // Enlarges the touch area of element by the given amount of dp, relative to container
    public static TouchDelegate expandTouchArea(final View element, View container, int dp) {
        int offx = 0;
        int offy = 0;
        ViewParent p = null;
        // Sums the left and top of every View ancestor between element and container, excluding
        // container itself, which turns the element's parent-relative hit rect into container
        // coordinates; if container is not an ancestor, the walk runs up to the root.
        do {
            if (p!=null && p instanceof View) {
                offx+=((View)p).getLeft();
                offy+=((View)p).getTop();
            }

            if (p==null)
                p = element.getParent();
            else
                p = p.getParent();
        }
        while (p != null && p != container);

        // e.g. 10 dp at density 2.0 gives 20 px.
        int pixels = (int) (dp * AppSettings.density);

        Rect rect = new Rect();
        element.getHitRect(rect);
        // Shifts the rect by the offset and grows it by pixels on each side, e.g. top 10, bottom
        // 50, offy 30 and pixels 20 give top 20 and bottom 100.
        rect.top-=(pixels-offy); rect.bottom+=(pixels+offy);
        rect.left-=(pixels-offx); rect.right+=(pixels+offx);

        // The delegate is only returned; the caller must install it on container for it to take
        // effect.
        return new TouchDelegate(rect, element);
    }

    public static void setTranslucentNavigation(Activity activity, boolean animated) {
        if (AppSettings.isTranslucentNavBar())
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        else
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    }

    public static int getScreenWidth() {
        Display display = ((WindowManager) WikiApplication.appContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        int width;
        // From API 17 the real display size is used, which does not subtract system decorations;
        // earlier versions use the metrics width.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Point realSize = new Point();
            display.getRealSize(realSize);
            width = realSize.x;
        } else {
            width = dm.widthPixels;
        }
        return width;
    }

    public static int getThemeAttribute(Context context, int id) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(id, value, true);
        // Returns the raw data of the resolved value, such as a packed color for a color
        // attribute.
        return value.data;
    }

    public static int getScreenWidthDp() {
        // Truncates toward zero, e.g. 1080 px at density 2.625 gives 411.4, returned as 411.
        return (int)((double) getScreenWidth()/AppSettings.density);
    }


    public static void applyWindowStyle(Activity activity, boolean fullscreenLegacy) {
        if (AppSettings.isFullscreen())
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // On API 21+ the window draws its own system bar backgrounds, and the status bar gets
        // opaque black in the dark theme and a fixed color otherwise; fullscreenLegacy only
        // matters below 21.
        if (Build.VERSION.SDK_INT >= 21) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            if (AppSettings.isDarkTheme())
                activity.getWindow().setStatusBarColor(0xFF000000);
            else
                activity.getWindow().setStatusBarColor(0xFF5D4037);
        } else if (AppSettings.isTranslucentStatusSupported() && fullscreenLegacy) {
            if (Build.VERSION.SDK_INT >= 21) {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            } else {
                activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        } else {
            // Removes any translucent status flag left by an earlier call when the legacy mode
            // does not apply.
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    public static View getToolbar(Window window) {
        // Returns null when the decor view holds no view with the toolbar id.
        return window.getDecorView().findViewById(R.id.toolbar);
    }

    public static void applyTheme(Activity activity) {
        // setTheme only affects views inflated afterwards, so this must run before the activity
        // sets its content; night mode 2 picks dark, 3 picks black, and any other value picks
        // light.
        final int theme = AppSettings.getNightMode(activity);

        System.out.println("flotest: nighttest: UiUtils: setTheme(): theme="+theme);
        if (theme == 2)
            activity.setTheme(R.style.Theme_MiniWikiDark);
        else if (theme == 3)
            activity.setTheme(R.style.Theme_MiniWikiBlack);
        else
            activity.setTheme(R.style.Theme_MiniWikiLight);
    }
}
