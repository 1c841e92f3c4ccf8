/*
 * Static utilities with no shared state. They give an MD5 hex digest of text, ask the system
 * ActivityManager whether the device is low on RAM, look up a value in an array while tolerating
 * null, and resolve relative addresses against an article's or a wiki's base address with
 * java.net.URL.
 */
package net.galdevan.wiki.color;

import android.app.ActivityManager;
import android.content.Context;

import java.net.URL;
import java.security.MessageDigest;

import net.galdevan.wiki.WikiApplication;
import net.galdevan.wiki.data.WikiInfo;
import net.galdevan.wiki.page.PageTitle;

public class DeviceUtils {

    /** the MD5 digest of the text as 32 hex digits */
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                // Masking with 0xff turns the signed byte into 0..255, so negative bytes still
                // print as two hex digits; -1 becomes ff.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Every Java platform is required to support both MD5 and UTF-8, so the checked
            // exceptions are rethrown unchecked instead of being passed to callers.
            throw new IllegalStateException(e);
        }
    }

    public static boolean isLowEndDevice() {
        ActivityManager am = (ActivityManager) WikiApplication.appContext.getSystemService(Context.ACTIVITY_SERVICE);
        // When the system service is unavailable the device is not treated as low end.
        return am != null && am.isLowRamDevice();
    }

    public static boolean arrayContains(String[] array, String value) {
        if (array == null || value == null) {
            return false;
        }
        for (String s : array) {
            // The known non-null value goes first, so null entries in the array are passed over
            // without an exception.
            if (value.equals(s)) {
                return true;
            }
        }
        return false;
    }

    /** makes a relative or protocol-relative address absolute against the article's address */
    public static String resolveUrl(String url, PageTitle article) {
        return resolve(url, article.getUrl());
    }

    /** makes a relative or protocol-relative address absolute against the wiki's article base */
    public static String resolveUrl(String url, WikiInfo wiki) {
        return resolve(url, wiki.articleBase);
    }

    private static String resolve(String url, String base) {
        if (url == null) {
            return null;
        }
        try {
            // The base's protocol fills in addresses that start with //, and relative paths are
            // resolved against the base's directory. Absolute addresses come back unchanged.
            return new URL(new URL(base), url).toString();
        } catch (Exception e) {
            // A malformed base or address falls back to the input as given, so non-null input
            // always yields a string.
            return url;
        }
    }
}
