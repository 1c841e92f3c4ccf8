/*
 * Escapes text with Android's TextUtils.htmlEncode so it can go into generated HTML.
 */
package net.galdevan.wiki.color;

import android.text.TextUtils;

public class HtmlEscaper {

    /** escapes text for HTML content and quoted attribute values; null gives "" */
    public static String escape(String text) {
        return text == null ? "" : TextUtils.htmlEncode(text);
    }
}
