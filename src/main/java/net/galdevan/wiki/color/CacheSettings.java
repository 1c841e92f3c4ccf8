/*
 * Reads the cache mode from the app's preferences, falling back to 1 when none is stored.
 */
package net.galdevan.wiki.color;

import net.galdevan.wiki.AppSettings;

/**
 * The cache mode: 0 keeps everything (no clean-up), 1 cleans up and loads images as they come into
 * view, 2 cleans up and loads every image of a page at once.
 */
public class CacheSettings {

    public static int getCacheMode() {
        return AppSettings.prefs.getInt("cacheMode", 1);
    }
}
