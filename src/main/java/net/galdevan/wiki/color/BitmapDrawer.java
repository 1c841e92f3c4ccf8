/*
 * Static helpers for image handling that share no state. They convert between RGB and CIE Lab with
 * the lightness on a 0..255 scale, and work out fetch and display sizes for an image tag from
 * ImageSizeParser and AppSettings. They also undo the HTML ampersand entity in addresses and draw
 * into new ARGB_8888 bitmaps, either tinting a bitmap and fitting it inside insets or cropping it
 * with rounded corners. Each call returns a fresh array, string or bitmap.
 */
package net.galdevan.wiki.color;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Pair;

import androidx.core.graphics.ColorUtils;

import net.galdevan.wiki.AppSettings;

import org.xml.sax.Attributes;

public class BitmapDrawer {

    /** CIE Lab with the lightness scaled to 0..255 (a and b as they are) */
    public static double[] rgbToLab(int r, int g, int b) {
        double[] lab = new double[3];
        ColorUtils.RGBToLAB(r, g, b, lab);
        // ColorUtils gives L on 0..100, and multiplying by 2.55 maps 100 to 255, so a mid grey of
        // L 50 becomes 127.5.
        lab[0] = lab[0] * 2.55;
        return lab;
    }

    public static int labToRgb(double[] lab) {
        // Undoes the 2.55 scaling of rgbToLab. The min keeps anything above 255 from reaching
        // ColorUtils as a lightness over 100.
        return ColorUtils.LABToColor(Math.min(100, lab[0] / 2.55), lab[1], lab[2]);
    }

    /**
     * The sizes of an image tag: [0] the width in device pixels to fetch (-1 without a width),
     * [1] the height in device pixels to fetch (-1 without one), [2] the width to show in CSS
     * pixels, at most AppSettings.contentWidth, [3] the height to show scaled along, or -1.
     */
    public static int[] imageSizes(Attributes attrs) {
        Pair<Double, Double> size = ImageSizeParser.parseSize(attrs);
        int[] result = {-1, -1, -1, -1};
        // Without a width no size can be worked out, so all four entries stay -1 even when a
        // height was parsed.
        if (size.first == null) {
            return result;
        }
        double width = size.first;
        // Example: a 1200-wide tag with contentWidth 360 and density 2 gives shown 360, result[0]
        // 720 and result[2] 360.
        double shown = Math.min(width, AppSettings.contentWidth);
        result[0] = (int) Math.ceil(shown * AppSettings.density);
        result[2] = (int) shown;
        // The height is scaled by the same ratio as the width, and the width > 0 check keeps the
        // division from hitting zero. With a height of 800 in the example above, 800*360/1200 =
        // 240, so result[3] is 240 and result[1] is ceil(480) = 480.
        if (size.second != null && width > 0) {
            result[1] = (int) Math.ceil(size.second * shown / width * AppSettings.density);
            result[3] = (int) Math.round(size.second * shown / width);
        }
        return result;
    }

    /** an address as written in HTML, with its entity for '&' undone */
    public static String decodeUrl(String url) {
        return url == null ? null : url.replace("&amp;", "&");
    }

    /**
     * Draws the bitmap, tinted with color, into the middle of a new width x height bitmap, inside
     * the given insets; the background is filled with the paint first when one is given.
     */
    public static Bitmap drawCentered(Bitmap bitmap, int color, Paint background, int width, int height,
                                      int left, int top, int right, int bottom) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        if (background != null) {
            canvas.drawRect(0, 0, width, height, background);
        }
        if (bitmap != null) {
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            // SRC_IN keeps the bitmap's alpha and replaces its colours with color, so the bitmap
            // acts as a mask for a single-coloured shape.
            paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            int boxW = width - left - right, boxH = height - top - bottom;
            // The smaller of the two scales wins, so the whole bitmap fits the inner box with its
            // aspect ratio kept. A 100x50 bitmap in a 200x200 box scales by 2 to 200x100, and the
            // next lines place it 50 below the top inset.
            float scale = Math.min((float) boxW / bitmap.getWidth(), (float) boxH / bitmap.getHeight());
            float w = bitmap.getWidth() * scale, h = bitmap.getHeight() * scale;
            float x = left + (boxW - w) / 2, y = top + (boxH - h) / 2;
            canvas.drawBitmap(bitmap, null, new RectF(x, y, x + w, y + h), paint);
        }
        return result;
    }

    /** the given part of the bitmap with its corners rounded by radius pixels */
    public static Bitmap roundedCrop(Bitmap bitmap, int radius, int x, int y, int width, int height) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The rounded rectangle is drawn first and serves as the mask. With SRC_IN the bitmap then
        // shows only where that mask has coverage, so the corners outside it stay transparent.
        canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The source rect picks the region of the given size at x,y, and it is copied 1:1 into the
        // result.
        canvas.drawBitmap(bitmap, new Rect(x, y, x + width, y + height), new Rect(0, 0, width, height), paint);
        return result;
    }
}
