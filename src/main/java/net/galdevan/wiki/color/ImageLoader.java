/*
 * Holds a single Thumbor address builder, created once when the class loads and shared by every
 * caller of getInstance.
 */
package net.galdevan.wiki.color;

import com.squareup.pollexor.Thumbor;

/**
 * The Thumbor image service that builds resized and filtered image addresses.
 */
public class ImageLoader {

    private static final Thumbor thumbor = Thumbor.create("http://thumbor.example");

    public static Thumbor getInstance() {
        return thumbor;
    }
}
